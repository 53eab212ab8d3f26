/*
 * Extracts an import's archive into a destination, first unwrapping layers of archives nested
 * inside it. Each pass unzips the current archive into a new nested-i directory and replaces
 * finalSrc with the single item found there. The shared times and finalSrc references carry the
 * pass count and the current archive into this step. Only the innermost archive gets the
 * skip-single-root and remap options before it is unzipped into dest.
 */
package hydraulic.factory.config

import hydraulic.factory.config.AbstractLayoutTreeTask.Import
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

internal class AbstractLayoutTreeTaskMaybeExtractArchiveClosure(
    val times: AtomicReference<Int?>,
    val shell: Shell,
    val finalSrc: AtomicReference<Path?>,
    val anImport: Import,
    val task: AbstractLayoutTreeTask,
    val dest: Path
) : () -> Unit {
    override fun invoke() {
        // subtract one time because the final archive will be handled by
        // the bottom part of this function (e.g. applying import options)
        for (i in 0 until (times.get()!! - 1)) {
            shell.unzip(finalSrc.get()!!, shell.cd("nested-$i"))
            val items = shell.ls()
            // For example, times 3 runs two passes, nested-0 and nested-1. If a pass yields zero
            // or several items, a UserError lists what was found.
            finalSrc.set(items.singleOrNull() ?: throw UserError(
                """
                            Input archive ${finalSrc.get()!!.fileName} was requested to be extracted ${
                    when (times.get()) {
                        1 -> "once"
                        2 -> "twice"
                        else -> "${times.get()} times"
                    }
                } but didn't contain a single embedded archive.
                            Please note that remap specs only apply to the final extracted archive.
                             
                            Found inside: ${items.joinToString()}
                        """.trimIndent()
            ))
        }
        // These options are set after the loop, just before the final unzip, so the remap spec
        // targets the innermost archive.
        shell.extractOptions.apply {
            skipSingleRoot = true
            remapSpec = task.remapSpecFromList(anImport.remapSpec)
        }
        // When times is 1 the loop is skipped, so finalSrc must already point at a file.
        assertIsFile(finalSrc.get()!!)
        shell.unzip(finalSrc.get()!!, dest)
    }
}
