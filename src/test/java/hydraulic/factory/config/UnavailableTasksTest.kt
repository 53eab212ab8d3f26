/*
 * Checks how make treats a task that its configuration disables: when another task needs it, make
 * fails after printing the dependency tree, and when the dependency is optional, make drops it and
 * builds the task. All three task classes delegate to their ConfigDefinedTask. DisabledTask
 * overrides only unavailability. The other two hold a DisabledTask in a property and build their
 * dependencies with AutoDependencies(this). The tests expect a non-null val to count as required,
 * and a nullable var to be set to null when its task is unavailable.
 */
package hydraulic.factory.config

import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.impl.AutoDependencies
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An application's task that its configuration has turned off. */
class DisabledTask(config: ConfigDefinedTask) : BuildTask by config {
    /**
     * Make shows this key in the tree, as "[Disabled by configuration key some.key]".
     */
    override val unavailability get() = BuildTask.DisabledByConfiguration("some.key")
}

/**
 * Copies the caller's build and config under the name "disabled-part", which make prints in the
 * tree as "Disabled part".
 */
private fun disabledPart(config: ConfigDefinedTask) = DisabledTask(ConfigDefinedTask(config.build, "disabled-part", config.config))

class NeedsDisabledTask(config: ConfigDefinedTask) : BuildTask by config {
    val disabled = disabledPart(config)
    override val dependencies: TaskDependencies get() = AutoDependencies(this)
}

class MayUseDisabledTask(config: ConfigDefinedTask) : BuildTask by config {
    /**
     * Declared as a nullable var, so the second test can check that make set it to null instead of
     * failing.
     */
    var disabled: DisabledTask? = disabledPart(config)
    override val dependencies: TaskDependencies get() = AutoDependencies(this)
}

class UnavailableTasksTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Task classes are named by fully qualified name, so these classes must stay in this package.
     */
    private val conf = """
        tasks {
          needs { by = hydraulic.factory.config.NeedsDisabledTask }
          may { by = hydraulic.factory.config.MayUseDisabledTask }
        }
    """.trimIndent()

    @Test
    fun `make prints the dependency tree of an unavailable task and fails`() {
        val run = factory(dir, conf, "make", "needs")
        assertEquals(1, run.exitCode)
        // The requested task heads the tree, and each unavailable dependency is indented under it
        // with ✘ and its reason.
        assertEquals("Needs\n  ✘ Disabled part  [Disabled by configuration key some.key]\n", run.out)
        assertEquals("needs can't be built: 1 task(s) in its dependency tree are unavailable.", run.err.trim())
    }

    @Test
    fun `an optional dependency on an unavailable task is dropped and the task builds`() {
        val run = factory(dir, conf, "make", "may")
        assertEquals(0, run.exitCode, run.err)
        // Relies on factory leaving the finished application in BuildSystemApplication.app.
        assertNull((BuildSystemApplication.app!!.build.taskByName("may") as MayUseDisabledTask).disabled)
        assertTrue(run.out.isEmpty())
    }
}
