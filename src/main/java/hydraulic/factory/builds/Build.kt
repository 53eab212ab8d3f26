package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.impl.BuildTaskInternalData.Companion.calculatedUnavailability
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.createDirectories

/** Builds tasks after their dependencies, each once; cached tasks go through the disk cache under [cacheDir]. */
class Build(
    cacheDir: Path,
    private val dataDir: Path,
    /** The build file's directory. */
    val originDirectory: Path,
    /** The HTTP user agent. */
    val buildToolName: String,
    private val progressTracker: Progress.Consumer,
    invokableTasks: () -> Set<BuildTask>
) {
    val cache = DiskCache(cacheDir)
    /**
     * Tasks are created on the first lookup, not at construction.
     */
    private val tasks by lazy(invokableTasks)
    /**
     * Built tasks are tracked by identity, so a task shared by several targets is built once per
     * Build.
     */
    private val built = Collections.newSetFromMap(IdentityHashMap<BuildTask, Boolean>())

    fun taskByName(name: String): BuildTask = tasks.firstOrNull { it.cliName == name }
        ?: throw UserError("There is no task named '$name'. Tasks: " + tasks.sortedBy { it.cliName }.joinToString("; ") { "${it.cliName} (${it.description(null)})" })

    /**
     * Builds [target] after its dependencies, unless it's unavailable: then its dependency tree is printed. Optional
     * dependencies on unavailable tasks are dropped first. [rerun] is `local` to rerun the target itself, `all` to
     * rerun every cached task.
     */
    fun make(target: BuildTask, rerun: Rerun?) {
        buildOrder(target) // refuses a cycle, which calculating the unavailability would never leave
        if (target.calculatedUnavailability() != null) {
            // Starts at 0; the closure adds one per distinct unavailable task.
            val unavailable = AtomicReference<Int?>(0)
            val tree = ASCIITreeNode(dependencyTree(target))
            // A fresh identity map per render, so counting starts from empty.
            tree.transform(BuildSystemDependencyTreeToANSITreeClosure(IdentityHashMap(), unavailable))
            print(tree.render())
            throw UserError("${target.cliName} can't be built: ${unavailable.get()} task(s) in its dependency tree are unavailable.")
        }
        // Dependencies come first, and tasks built by an earlier make are skipped.
        for (task in buildOrder(target).filter { it !in built }) {
            (task as? Progress.Trackable)?.trackProgressWith(progressTracker)
            // `all` reruns every cached task; `local` reruns only the target, and its dependencies
            // load from the cache.
            if (task is CachedBuildTask<*>) task.load(cacheKeyOf(task), rerun == Rerun.all || (rerun == Rerun.local && task === target))
            else Shell.at(Files.createTempDirectory(dataDir.resolve("tasks").createDirectories(), task.cliName)).use {
                task.build(it.trackProgressWith(progressTracker))
            }
            built += task
        }
    }

    @Suppress("EnumEntryName")
    enum class Rerun { local, all }

    /** The tasks under [target] in dependency order, ending with it. */
    private fun buildOrder(target: BuildTask): List<BuildTask> {
        val order = ArrayList<BuildTask>()
        // path is the chain from the target; a task found on it again closes a cycle. For example,
        // a -> b -> a is reported as "a -> b -> a".
        fun visit(task: BuildTask, path: List<BuildTask>) {
            if (path.any { it === task })
                throw UserError("Dependency cycle: " + (path.dropWhile { it !== task } + task).joinToString(" -> ") { it.cliName })
            // Finished tasks are skipped by identity, so a shared dependency appears once.
            if (order.any { it === task }) return
            task.dependencies.forEach { visit(it, path + task) }
            order += task
        }
        visit(target, emptyList())
        return order
    }

    /** The task's class, version and key, and the summaries of the dependencies that have one, so a changed input reruns it. */
    private fun cacheKeyOf(task: CachedBuildTask<*>) = buildString {
        // A new class or version changes the key, so old entries aren't reused.
        appendLine("${task.javaClass.name} version ${task.version}")
        appendLine(task.cacheKey)
        // Only Summarizable dependencies contribute, in dependency order.
        task.dependencies.filterIsInstance<Summarizable>().forEach { appendLine(task.internal_summarizeDependency(it)) }
    }

    /** The dependency tree under [task]. */
    private fun dependencyTree(task: BuildTask): TaskNode = TaskNode(BuildNode(task), task.dependencies.map { dependencyTree(it) })
}
