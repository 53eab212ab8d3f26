/*
 * Runs a config-defined command through an ExecTask and caches its result as a tree, keyed by
 * text. The key text lists the configured key entries, where "auto" expands to the existing files
 * in the command's arguments. It then appends the ExecTask's summary. On a cache hit, loadFrom
 * replays the captured stdout and stderr files instead of rerunning the command.
 */
package hydraulic.factory.config.tasks

import hydraulic.config.optOr
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.readText

class CachedExecTask private constructor(
    private val delegate: ConfigDefinedTask,
    val execTask: ExecTask,
) : CachedTreeTask(delegate.build), BuildTask by execTask {

    constructor(delegate: ConfigDefinedTask) : this(delegate, ExecTask(delegate, "stdout", "stderr"))

    init {
        execTask.changeWorkingDirectory = false
    }

    /**
     * Defaults to ["auto"]; an empty list drops the config-derived section and leaves only the
     * commands.
     */
    val key: List<String> by delegate.config.optOr(listOf("auto"))

    override fun toString() = delegate.toString()

    // Existing files named in the key are fingerprinted, so changes to them produce a different key.
    override val cacheKey by lazy {
        // Relative key entries resolve against the directory that holds the config file.
        Shell.at(
            Paths.get(delegate.config.origin().filename()).parent
        ).use { shell ->
            buildString {
                if (key.isNotEmpty()) {
                    appendLine()
                    appendLine("## Config-derived cache key")
                    appendLine()
                    (key.flatMap {
                        if (it == "auto") execTask.existingFilesInArguments.map { it.toAbsolutePath().toString() }
                        else listOf(it)
                    }.parallelStream().map {
                        // Any failure falls back to the bare entry, e.g. "in.txt" stays "in.txt"
                        // instead of becoming "in.txt [hash]".
                        runCatching {
                            val path = shell.path(it)
                            if (shell.exists(path)) it + " [" + shell.hash(
                                path,
                                "fingerprint-metadata"
                            ) + "]" else it
                        }.getOrNull() ?: it
                    }.toList()).forEach {
                        appendLine(it)
                    }
                    appendLine()
                }
                appendLine("## Commands")
                appendLine()
                append(execTask.summarize())
            }
        }
    }

    /**
     * Returns the entry unchanged; missing output files are skipped silently.
     */
    override fun loadFrom(cacheEntry: Path): Path {
        cacheEntry.resolve("stdout").also {
            if (Files.exists(it)) println(it.readText())
        }
        cacheEntry.resolve("stderr").also {
            if (Files.exists(it)) System.err.println(it.readText())
        }
        return cacheEntry
    }

}
