/*
 * A config-defined task that runs shell commands and takes its dependencies from the commands'
 * arguments. The `commands` key holds a string, an object with `cmd`, or a list of either, and
 * each Run falls back to the task's config. Arguments that refer to another task become
 * dependencies, and existing files beside the build file are made absolute. Commands run in order,
 * by default in the build file's directory.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.read
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

/** Runs the commands of the `commands` key; stdout and stderr are appended to the redirect files if given. */
class ExecTask(
    private val delegate: ConfigDefinedTask,
    val redirectStdoutTo: String?,
    val redirectStderrTo: String?
) : BuildTask by delegate, Summarizable {
    constructor(delegate: ConfigDefinedTask) : this(delegate, null, null)

    /** True: commands run in the build file's directory; false: in the directory of the shell given to [build]. */
    var changeWorkingDirectory = true

    /**
     * A single value is treated as a one-item list.
     */
    private val commands: List<Run> by ReqAndConvertPropertyProvider<Any?, Any?>(
        delegate.config, ReqAndConvertType().type
    ) { value ->
        val items = if ((value as ConfigValue).valueType() == ConfigValueType.LIST) (value as ConfigList).toList() else listOf(value)
        items.map { item ->
            when (item.valueType()) {
                // atKey makes the string the cmd, so every other key comes from the task's config.
                ConfigValueType.STRING -> Run(item.atKey("cmd").withFallback(delegate.config))
                ConfigValueType.OBJECT -> Run((item as ConfigObject).toConfig().withFallback(delegate.config))
                else -> throw IllegalArgumentException("A command must be a string or an object with a cmd key.")
            }
        }
    }

    /** One command; its config falls back to the task's. */
    inner class Run(val config: Config) {
        val cmd: String by ReqStringPropertyProvider(config)
        val usesConsole: Boolean by OptOrBooleanPropertyProvider(true, config, false)

        /** `...NAME`: the list of strings at NAME, or the lists of the object at NAME one after another. */
        fun expandArgGroupToken(token: String, config: Config): List<String> {
            val name = token.removePrefix("...")
            // For {a=[x], b=[y, z]}, the token contributes x, y and z in the map's value order;
            // otherwise NAME must hold a list of strings.
            return if (config.getValue(name).valueType() == ConfigValueType.OBJECT)
                config.read<Map<String, List<String>>>(name, ExecTaskRunArgGroupObjectType().type).values.flatten()
            else config.read(name, ExecTaskRunArgGroupListType().type)
        }

        val argumentsWithDependencies: List<Argument> by lazy { ExecTaskRunArgumentsWithDependenciesClosure(this, this@ExecTask)().toList() }

        val expandedCommand: String get() = ExecTaskRunExpandedCommandClosure(this, this@ExecTask)()
    }

    /**
     * An argument, or the [words] of one holding spaces. One whose path part names another [task] stands for that
     * path inside the task's result; one naming an existing [file] beside the build file is made absolute.
     */
    inner class Argument(
        val text: String,
        private val prefix: String = "",
        val task: BuildTask? = null,
        private val pathInsideTask: String = "",
        val file: Path? = null,
        val words: List<Argument> = emptyList()
    ) {
        fun maybeSubstitute(): String {
            // A multi-word argument substitutes each word and rejoins them with single spaces.
            if (words.isNotEmpty()) return words.joinToString(" ") { it.maybeSubstitute() }
            val task = task ?: return text
            val result = ExecTaskVerifyTaskYieldsAPathResultTypeClosure(task as BuildTaskWithResult<*>) as? Path ?: throw InvalidDependency(task)
            // A prefix such as "out=" stays in front of the absolute path inside the task's
            // result.
            val replacement = prefix + result.resolve(pathInsideTask).toAbsolutePath()
            Logger.debug(ExecTaskArgumentMaybeSubstituteClosure(text, replacement))
            return replacement
        }
    }

    /**
     * Classifies one argument. A spaced argument is split and each word classified; text up to the
     * first "=" is kept as a prefix, and the rest is tested as a relative path. If its first
     * segment names another task, it points inside that task's result, so gen/out/a.txt gives
     * pathInsideTask out/a.txt. Otherwise a path that exists under the build file's directory is
     * made absolute, and anything else stays as written.
     */
    fun detectInTreePath(arg: String): Argument {
        if (' ' in arg) return Argument(arg, words = arg.split(' ').map { detectInTreePath(it) })
        val prefix = if ('=' in arg) arg.substringBefore('=') + "=" else ""
        val pathPart = arg.removePrefix(prefix)
        val path = try {
            Paths.get(pathPart)
        } catch (e: InvalidPathException) {
            Logger.debug(ExecTaskDetectInTreePathInvalidPathClosure(pathPart))
            return Argument(arg)
        }
        // Empty and absolute paths can name neither a task nor a file beside the build file.
        if (pathPart.isEmpty() || path.isAbsolute) return Argument(arg)
        val first = path.getName(0).toString()
        // A segment naming this task itself stays plain text, so a task never depends on itself;
        // an unknown name isn't an error.
        val foundTask = if (first == cliName) null else try {
            delegate.build.taskByName(first)
        } catch (e: UserError) {
            null
        }
        if (foundTask != null) {
            @Suppress("UNCHECKED_CAST")
            val verifiedFoundTask = foundTask as? BuildTaskWithResult<Path> ?: throw InvalidDependency(foundTask)
            val pathInsideTask = if (path.nameCount > 1) path.subpath(1, path.nameCount).toString() else ""
            Logger.debug(ExecTaskDetectInTreePathClosure(verifiedFoundTask, path, foundTask, pathInsideTask))
            return Argument(arg, prefix, foundTask, pathInsideTask)
        }
        val file = delegate.build.originDirectory.resolve(path).normalize()
        return if (Files.exists(file)) Argument(prefix + file, file = file) else Argument(arg)
    }

    /**
     * Flattened to single words, so the task and file of every word count.
     */
    private val arguments by lazy { commands.flatMap { it.argumentsWithDependencies }.flatMap { it.words.ifEmpty { listOf(it) } } }

    val existingFilesInArguments: List<Path> get() = arguments.mapNotNull { it.file }

    override val usesConsole: Boolean get() = commands.any { it.usesConsole }

    /**
     * A task named in several arguments counts as one dependency.
     */
    override val dependencies: TaskDependencies get() = TaskDependencies(arguments.mapNotNull { it.task }.distinct())

    override fun summarize(): String = commands.joinToString("\n", transform = ExecTaskSummarizeClosure)

    override fun build(shell: Shell) {
        // A shell opened here is closed after the commands, while the caller's shell is left open.
        val workingShell = if (changeWorkingDirectory) Shell.at(delegate.build.originDirectory).trackProgressWith(shell.progressTracker) else shell
        try {
            // Commands run one after another, and the first that throws stops the rest.
            for (run in commands) workingShell.invoke<Unit>(run.expandedCommand)
        } finally {
            if (workingShell !== shell) workingShell.close()
        }
    }

    override fun toString() = delegate.toString()
}
