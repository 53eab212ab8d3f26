/*
 * Holds values read from the `release` properties file in a JDK home.
 */
package hydraulic.factory.jvm

import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.reader

/** The values of a JDK's `release` file. */
class JDKReleaseFile(
    val javaVersion: Runtime.Version,
    val osName: String?,
    val osArch: String?,
    val libc: String?,
    val implementor: String?,
    val implementorVersion: String?,
    val source: String?
) {
    companion object {
        /** Reads `release` in [home]; null when it can't be read or has no JAVA_VERSION. */
        @JvmStatic
        fun parseJDK(home: Path): JDKReleaseFile? {
            // A missing or unreadable file yields null rather than an error.
            val properties = try {
                Properties().apply { home.resolve("release").reader().use { load(it) } }
            } catch (e: java.io.IOException) {
                return null
            }
            // Values are trimmed and stripped of surrounding quotes, so JAVA_VERSION="17.0.2"
            // gives 17.0.2; a missing key gives null.
            fun value(key: String) = properties.getProperty(key)?.trim()?.removeSurrounding("\"")
            // A version that Runtime.Version can't parse also yields null.
            val version = value("JAVA_VERSION")?.let { runCatching { Runtime.Version.parse(it) }.getOrNull() } ?: return null
            return JDKReleaseFile(version, value("OS_NAME"), value("OS_ARCH"), value("LIBC"), value("IMPLEMENTOR"), value("IMPLEMENTOR_VERSION"), value("SOURCE"))
        }
    }
}
