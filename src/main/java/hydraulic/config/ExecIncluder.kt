/*
 * Lets a HOCON `include` pull in config text that a shell command prints. An include starting with
 * `#!` runs the rest as a command in the given directory, joins its output lines and parses them
 * with the including file's parse options. Untrusted files are refused such includes, and every
 * other include goes to the fallback includer.
 */
package hydraulic.config

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import hydraulic.shell.Shell
import java.nio.file.Path

/** Includes the output of a command for `include "#!command args"`, run in [directory]; other includes go to the fallback. */
class ExecIncluder(
    private val directory: Path,
    private val untrusted: Boolean,
    private val fallback: ConfigIncluder? = null
) : ConfigIncluder {
    /**
     * The config library calls this to chain its default includer; the new instance keeps the
     * directory and the trust setting.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = ExecIncluder(directory, untrusted, fallback)

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (!what.startsWith("#!"))
            // With no fallback, an ordinary include fails here instead of being skipped.
            return checkNotNull(fallback) { "No includer for $what" }.include(context, what)
        if (untrusted) throw Disabled(what)
        val output = Shell.at(directory).use { it.invoke<List<String>>(what.removePrefix("#!")) }
        return ConfigFactory.parseString(output.joinToString("\n"), context.parseOptions()).root()
    }

    class Disabled(include: String) :
        RuntimeException("The build file includes the output of '${include.removePrefix("#!")}', which isn't run for an untrusted build file.")
}
