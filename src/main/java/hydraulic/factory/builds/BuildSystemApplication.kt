package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.types.progress.Progress
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import java.util.Stack
import picocli.CommandLine.Command
import picocli.CommandLine.IParameterConsumer
import picocli.CommandLine.Model.ArgSpec
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

/** A command line build tool: options, the [Build], and the `make` command. */
@Command(mixinStandardHelpOptions = true)
abstract class BuildSystemApplication : Closeable {
    private val home = Paths.get(System.getProperty("user.home"))

    /**
     * defaultValue makes picocli set the path even without -f.
     */
    @Option(names = ["-f", "--file"], description = ["The build file."], defaultValue = "build.conf")
    var buildFile: Path = Paths.get("build.conf")

    @Option(names = ["--cache-dir"], description = ["Where task outputs are cached."])
    var cacheDir: Path = home.resolve(".cache/factory")

    @Option(names = ["--data-dir"], description = ["Where tasks do their work."])
    var dataDir: Path = home.resolve(".local/share/factory")

    @Option(names = ["--conf-dir"], description = ["Where defaults.conf is looked for."])
    var confDir: Path = home.resolve(".config/factory")

    @Option(names = ["--untrusted"], description = ["Ignores the tasks and command includes of the build file."])
    var untrustedBuildFile = false

    val pathToConfiguration: Path get() = confDir

    /**
     * Absolute, so that parent is the build file's directory even for a bare name such as
     * build.conf, whose parent is otherwise null.
     */
    val buildFilePathOrDefault: Path get() = buildFile.toAbsolutePath()

    /** Prints the reports that carry a message. */
    var progressTracker = Progress.Consumer { report -> report.message?.let { System.err.println(it) } }

    /**
     * Set by init; reading it earlier throws.
     */
    lateinit var build: Build

    protected open val invokableTasks: Set<BuildTask> get() = emptySet()

    /** The failure of the last command. */
    var exception: Throwable? = null
        private set

    /** Runs after the command line is parsed and before the command. */
    open fun init() {
        listOf(cacheDir, dataDir, confDir).forEach { it.createDirectories() }
        // The lambda delays reading invokableTasks until Build first needs the tasks.
        build = Build(cacheDir, dataDir, buildFilePathOrDefault.parent, "factory", progressTracker) { invokableTasks }
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    @Command(name = "make", description = ["Builds a task after its dependencies."])
    fun make(
        @Option(names = ["--rerun"], arity = "0..1", paramLabel = "local|all", parameterConsumer = RerunConsumer::class,
            description = ["Reruns the task (local) or every cached task (all) instead of using the cache."]) rerun: Build.Rerun?,
        @Option(names = ["--output-dir"], defaultValue = "output", description = ["Where the task's output is copied."]) outputDir: Path,
        @Parameters(paramLabel = "TASK") taskName: String
    ) {
        try {
            val task = build.taskByName(taskName)
            build.make(task, rerun)
            // When the task isn't Gettable or has no path, there is nothing to copy.
            val output = (task as? Gettable)?.pathToGet ?: return
            outputDir.createDirectories()
            // A directory's contents merge into outputDir, overwriting files; a single file is
            // copied into it under its own name.
            if (output.isDirectory()) output.copyToRecursively(outputDir, followLinks = false, overwrite = true)
            else Files.copy(output, outputDir.resolve(output.fileName), REPLACE_EXISTING)
        } catch (e: Exception) {
            // The failure is recorded, then rethrown so picocli still reports it.
            exception = e
            throw e
        }
    }

    override fun close() = Unit

    /** Takes the value of `--rerun` only when it's one, so that `make --rerun TASK` reruns TASK. */
    class RerunConsumer : IParameterConsumer {
        override fun consumeParameters(args: Stack<String>, argSpec: ArgSpec, commandSpec: CommandSpec) {
            // The next argument is taken only if it is `local` or `all`. Otherwise, as in `make
            // --rerun TASK` or a bare `--rerun`, it is left alone and the value defaults to local.
            val value = if (args.isNotEmpty() && Build.Rerun.values().any { it.name == args.peek() }) args.pop() else "local"
            argSpec.setValue(Build.Rerun.valueOf(value))
        }
    }

    companion object {
        /** The running application. */
        @JvmField
        var app: BuildSystemApplication? = null
    }
}
