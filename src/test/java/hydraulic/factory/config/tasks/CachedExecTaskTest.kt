/*
 * Tests cached-exec tasks through make. The count task counts the lines of input.txt, prints
 * "counted" and appends a line to runs.log, which sits outside any output. So runs() counts real
 * executions, while "counted" can also come from output replayed from the cache. The tests also
 * cover an exec task reading a file inside count's entry, and a failing command.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.config.factory
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CachedExecTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, not an initialized val, because it reads dir, which JUnit sets only after the
     * instance is built.
     */
    private val conf get() = """
        tasks {
          count { by = cached-exec, commands = "sh -c 'wc -l < input.txt > lines.txt; echo counted; echo ran >> $dir/runs.log'" }
          copy { by = exec, commands = "cp count/lines.txt copied.txt" }
          broken { by = cached-exec, commands = "sh -c 'echo partial > part.txt; exit 2'" }
        }
    """.trimIndent()

    /**
     * Extra flags go before --output-dir, so the result always lands at dir/out/lines.txt.
     */
    private fun count(vararg flags: String) = factory(dir, conf, "make", *flags, "--output-dir", "$dir/out", "count")

    private fun runs() = dir.resolve("runs.log").readLines().size

    @Test
    fun `a cached-exec task runs once per input, replaying its output from the cache`() {
        dir.resolve("input.txt").writeText("a\nb\nc\n")
        val first = count()
        assertEquals(0, first.exitCode, first.err)
        assertTrue("counted" in first.out)
        assertEquals("3", dir.resolve("out/lines.txt").readText().trim())

        // Same input as before, so the output is replayed: "counted" still appears, but runs.log
        // keeps one line.
        val hit = count()
        assertTrue("counted" in hit.out)
        assertEquals(1, runs())

        // Appending a fourth line changes the input, so the command runs again (runs 2) and counts
        // 4.
        dir.resolve("input.txt").appendText("d\n")
        count()
        assertEquals(2, runs())
        assertEquals("4", dir.resolve("out/lines.txt").readText().trim())

        // --rerun=local forces a run even though the input is unchanged, taking runs to 3.
        count("--rerun=local")
        assertEquals(3, runs())
    }

    @Test
    fun `an exec task reads a path inside a cached-exec task's entry`() {
        dir.resolve("input.txt").writeText("a\n")
        // copy reads count/lines.txt, so make must build count first and resolve that path into
        // count's entry.
        assertEquals(0, factory(dir, conf, "make", "copy").exitCode)
        assertEquals("1", dir.resolve("copied.txt").readText().trim())
    }

    @Test
    fun `a failed command leaves no cache entry`() {
        assertEquals(1, factory(dir, conf, "make", "broken").exitCode)
        // The command wrote part.txt before exiting with 2, yet the cache folder must be missing
        // or empty.
        assertTrue(!dir.resolve("cache").exists() || dir.resolve("cache").listDirectoryEntries().isEmpty())
    }
}
