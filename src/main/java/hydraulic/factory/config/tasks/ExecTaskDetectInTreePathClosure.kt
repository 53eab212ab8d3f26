/*
 * Builds, only when invoked, a one-line message about a dependency found automatically: the
 * verified task and the path, then the task and inner path where it was found.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult

import java.nio.file.Path

internal class ExecTaskDetectInTreePathClosure(
        private val verifiedFoundTask: BuildTaskWithResult<Path>,
        private val path: Path, private val foundTask: BuildTask,
        private val pathInsideTask: String) : () -> String {

    override fun invoke(): String =
            "Automatic dependency on ${verifiedFoundTask.cliName}: $path  " +
                    "[${foundTask.cliName} / $pathInsideTask]"
}
