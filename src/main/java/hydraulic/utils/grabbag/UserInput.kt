/*
 * Turns a user-given input into URIs: a URL as is, a plain path as one file URI, or a glob as the
 * sorted files it matches, failing with a UserError when none match.
 */
package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory

object UserInput {
    /**
     * Needs two or more characters before the colon, so a drive path like C:\x is treated as a
     * path.
     */
    private val urlScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")
    private const val GLOB_CHARACTERS = "*?[{"

    /** A spec with a URL scheme is that URL; otherwise a path against [baseDir], a glob giving the sorted matching files. */
    @JvmStatic
    fun lazyInputToURLs(baseDir: Path?, spec: String): List<URI> {
        if (urlScheme.containsMatchIn(spec)) return try {
            listOf(URI(spec))
        } catch (e: URISyntaxException) {
            throw UserError("$spec isn't a valid URL: ${e.message}", e)
        }
        // A null baseDir means the working directory; an absolute spec ignores it.
        val path = (baseDir ?: Paths.get("")).resolve(spec).toAbsolutePath().normalize()
        if (spec.none { it in GLOB_CHARACTERS }) return listOf(path.toUri())
        val root = generateSequence(path) { it.parent }.first { p -> p.toString().none { it in GLOB_CHARACTERS } }
        // The glob is the whole absolute path, so it is matched against full walked paths.
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$path")
        // A missing root gives no matches instead of a walk error.
        val matches = if (!root.isDirectory()) emptyList() else Files.walk(root).use { files ->
            files.filter { matcher.matches(it) }.sorted().map { it.toUri() }.toList()
        }
        UserError.verify(matches.isNotEmpty(), "No files match $spec in ${baseDir ?: Paths.get("").toAbsolutePath()}.")
        return matches
    }
}
