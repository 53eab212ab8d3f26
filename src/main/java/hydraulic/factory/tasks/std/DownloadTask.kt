/*
 * Fetches a single file either by decoding a base64 data URL or by downloading over HTTP from the
 * main URL and its mirrors. For data URLs, build() writes the decoded bytes to a file named "data"
 * in the shell's current directory. Otherwise download() tries each URL in turn, moving on only
 * after HTTP or IO failures. build() then checks any URL fragment as an expected SHA-256 hash. The
 * task result is the single entry in the task's output tree.
 */
package hydraulic.factory.tasks.std

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.shell.Shell.HttpException
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale

/**
 * downloads a file from an internet location, trying mirrors in shuffled order unless [tryInOrder] is set; also supports base64 data URLs
 */
open class DownloadTask(
    build: Build,
    val url: URI,
    val mirrors: List<URI> = emptyList(),
    /**
     * when true, [mirrors] will be used in order instead of shuffled
     */
    val tryInOrder: Boolean = false,
    /**
     * HTTP headers to set when contacting the server
     */
    val httpHeaders: Map<String, String> = emptyMap()
) : CachedTreeTask(build, 1) {
    /**
     * the data scheme switches the display name, progress text and build() over to the base64
     * path.
     */
    private val isDataURL = url.scheme == "data"

    private val userAgent = build.buildToolName

    private val fileName get() = url.path.substringAfterLast('/')

    override val displayName get() = if (isDataURL) "Write Base64 to disk" else "Download $fileName"

    /**
     * the fragment is part of the URL string, so a different expected hash gives a different cache
     * key.
     */
    override val cacheKey get() = url.toString()

    override val progressReportBase: Progress
        get() = ProgressReport(if (isDataURL) "Writing Base64 to disk" else "Downloading $fileName")

    override val usesNetwork get() = true

    public override fun build(shell: Shell) {
        if (isDataURL) {
            val errorMessage = "URL is not valid base64: ${url.toString().truncate(20)}"

            val bytes = try {
                // uses the URL-safe base64 alphabet; malformed input raises
                // IllegalArgumentException, which is turned into a UserError, while other errors
                // propagate unchanged.
                Base64.getUrlDecoder().decode(url.schemeSpecificPart)
            } catch (e: Throwable) {
                when (e) {
                    is UserError -> throw e
                    is IllegalArgumentException -> throw UserError(errorMessage, e)
                    else -> throw e
                }
            }

            val resultFile = with(shell) { dir() / "data" }
            Files.write(resultFile, bytes)
            return
        }

        val result = download(shell)

        val fragment = url.fragment
        if (fragment != null) {
            // only the text before the first ';' counts, and both sides are lowercased, so
            // "#ABCD;x" matches a computed hash of "abcd".
            val expectedHash = fragment.lowercase(Locale.ROOT).substringBefore(';')
            val hash = shell.sha256(result)
            if (expectedHash != hash.lowercase(Locale.ROOT))
                throw UserError(
                    "Hash mismatch for $url - expected $expectedHash but got $hash. The presence of the hash indicates that this file wasn't expected to change, so you should investigate carefully to rule out a compromised server."
                )
        }
    }

    private fun download(shell: Shell): Path {
        val urls = listOf(url) + mirrors
        // when shuffled, the primary URL is not guaranteed to be tried first.
        val urlsMaybeShuffled = if (tryInOrder) urls else urls.shuffled()

        for (url in urlsMaybeShuffled)
            try {
                // forward progress reports to the current tracker without their message
                val currentTracker = shell.progressTracker
                // the tracker is captured before it is replaced, so the new callback forwards to
                // the previous one.
                shell.trackProgressWith { report -> currentTracker.accept(report.immutableReport().withMessage(null)) }
                shell.wgetOptions.userAgent = userAgent
                for ((key, value) in httpHeaders)
                    shell.wgetOptions.headers[key] = value
                return shell.wget(url, shell.dir())
            } catch (e: Exception) {
                // only HttpException and IOException move on to the next URL; any other failure
                // aborts at once.
                when (e) {
                    is HttpException, is IOException -> {}
                    else -> throw e
                }

                // a failure on the last candidate ends the loop with a UserError carrying the
                // cause.
                if (url == urlsMaybeShuffled.last())
                    throw UserError("Download failed for $url", e)

                PrintUtils.printWarning("Download failed, retrying with an alternative URL: $url")
            }

        // the URL list always holds at least the main URL, so the loop either returns or throws
        // before reaching here.
        error("Unreachable")
    }

    override val result: Path get() = super.result.getSingleEntry()

    companion object {
        @JvmStatic
        val supportedProtocols = setOf("http", "https", "data")
    }
}
