/*
 * Guesses a file's MIME type from its path, falling back to application/octet-stream when probing
 * returns null.
 */
package hydraulic.factory.config

import java.nio.file.Files
import java.nio.file.Path

internal class AbstractLayoutTreeTaskMaybeExtractArchiveMimeClosure(val src: Path) : () -> String {
    override fun invoke(): String = Files.probeContentType(src) ?: "application/octet-stream"
}
