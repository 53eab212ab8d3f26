/*
 * Runs the whole command line through factory, checking what json prints and the one-line errors
 * and exit codes given for bad build files.
 */
package hydraulic.factory.config

import com.typesafe.config.ConfigFactory
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigLoadingTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `json prints the build file with -K keys over it and defaults under it`() {
        // Defaults come from conf/defaults.conf under the test directory, passed as --conf-dir.
        dir.resolve("conf").createDirectories().resolve("defaults.conf").writeText("app.vendor = acme\napp.name = default")
        // The -K value must win over the file's app.name, and app.title's substitution must see
        // it.
        val run = factory(dir, "app.name = file\napp.title = \${app.name}", "-Kapp.name=demo", "json")
        assertEquals(0, run.exitCode, run.err)
        val json = ConfigFactory.parseString(run.out)
        assertEquals("demo", json.getString("app.name"))
        assertEquals("demo", json.getString("app.title"))
        // vendor comes only from the defaults, showing they sit under the file.
        assertEquals("acme", json.getString("app.vendor"))
        // schema-version appears in the output though the build file never sets it.
        assertEquals(1, json.getInt("schema-version"))
    }

    @Test
    fun `a missing build file ends with one line and exit code 1`() {
        // A null buildConf writes no file.
        val run = factory(dir, null, "json")
        assertEquals(1, run.exitCode)
        // The error must be just the message, naming the full build.conf path.
        assertEquals("$dir/build.conf doesn't exist.", run.err.trim())
    }

    @Test
    fun `a schema version outside the converters is refused`() {
        val run = factory(dir, "schema-version = 2", "json")
        assertEquals(1, run.exitCode)
        // The allowed range is printed with its bounds, here both 1.
        assertEquals("schema-version is 2 but must be between 1 and 1.", run.err.trim())
    }

    @Test
    fun `a #! include adds the command's keys unless the build file is untrusted`() {
        // The include's text, after #!, is a shell command whose output line is expected as a key.
        val conf = "include \"#!sh -c 'echo from-command = 42'\""
        assertEquals(42, ConfigFactory.parseString(factory(dir, conf, "json").out).getInt("from-command"))
        val untrusted = factory(dir, conf, "--untrusted", "json")
        assertEquals(1, untrusted.exitCode)
        // Exactly one line, so the refusal comes without a stack trace.
        assertEquals(1, untrusted.err.trim().lines().size)
        assertTrue("isn't run for an untrusted build file" in untrusted.err, untrusted.err)
    }
}
