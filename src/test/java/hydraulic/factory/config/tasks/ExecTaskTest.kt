/*
 * Runs exec and cached-exec tasks from one configuration through make. It checks that commands run
 * in the build file's folder and that argument groups expand. It also checks the single error line
 * given for an unknown task, a path into a task that yields none, a failing command and a
 * dependency cycle.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.config.factory
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExecTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * In touch, "...names" expands to a.flag b.flag, and "...more" expands x then y, giving c.flag
     * d.flag. bad asks for a path inside greet, an exec task. ping and pong read each other's
     * output.
     */
    private val conf = """
        tasks {
          greet { by = exec, commands = [ "mkdir -p out", "sh -c 'echo hello > out/greeting.txt'" ] }
          touch {
            by = exec
            names = [ "a.flag", "b.flag" ]
            more { x = [ "c.flag" ], y = [ "d.flag" ] }
            commands = [ { cmd = "touch ...names ...more" } ]
          }
          bad { by = exec, commands = "ls greet/x" }
          fail { by = exec, commands = "sh -c 'exit 3'" }
          ping { by = cached-exec, commands = "cat pong/x" }
          pong { by = cached-exec, commands = "cat ping/x" }
        }
    """.trimIndent()

    @Test
    fun `make runs the commands of an exec task in the build file's directory`() {
        val run = factory(dir, conf, "make", "greet")
        assertEquals(0, run.exitCode, run.err)
        // The relative folder out resolves against dir, because make runs commands there.
        assertEquals("hello\n", dir.resolve("out/greeting.txt").readText())
    }

    @Test
    fun `argument groups expand a list, or an object of lists one after another`() {
        assertEquals(0, factory(dir, conf, "make", "touch").exitCode)
        assertTrue(listOf("a", "b", "c", "d").all { dir.resolve("$it.flag").exists() })
    }

    @Test
    fun `an unknown task ends with one line listing the tasks`() {
        val run = factory(dir, conf, "make", "nosuch")
        assertEquals(1, run.exitCode)
        // The whole error must fit on one line, however many tasks are listed.
        assertEquals(1, run.err.trim().lines().size, run.err)
        assertTrue("greet (Task defined at build.conf:2)" in run.err, run.err)
    }

    @Test
    fun `a path inside a task that yields no path is an InvalidDependency`() {
        val run = factory(dir, conf, "make", "bad")
        assertEquals(1, run.exitCode)
        assertTrue("dependency on greet can't be satisfied as tasks of type ExecTask don't yield a path" in run.err, run.err)
    }

    @Test
    fun `a failing command fails make, naming the command and its exit code`() {
        val run = factory(dir, conf, "make", "fail")
        assertEquals(1, run.exitCode)
        // The message quotes the command as written in the configuration, together with its exit
        // code.
        assertTrue("Command failed with exit code 3: sh -c 'exit 3'" in run.err, run.err)
    }

    @Test
    fun `a dependency cycle is refused`() {
        val run = factory(dir, conf, "make", "ping")
        assertEquals(1, run.exitCode)
        // The cycle is printed from the requested task back round to it.
        assertTrue("Dependency cycle: ping -> pong -> ping" in run.err, run.err)
    }
}
