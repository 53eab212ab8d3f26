/*
 * Builds a cached directory tree by placing a list of imports into the task's shell directory.
 * Subclasses supply the imports through calculateImports, often from input definitions. The same
 * list drives the dependencies, the cache key and the build. Downloads and `task:` URLs bring in
 * dependency tasks, while file, jrt and mvn sources carry a metadata fingerprint in their text.
 */
package hydraulic.factory.config

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.tasks.InvalidDependency
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** Assembles a directory tree from its imports: files, directories, downloads, other tasks' results and archives. */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
abstract class AbstractLayoutTreeTask(private val build: Build, version: Int) : CachedTreeTask(build, version) {
    /** [url] placed at [to]; [task] is the task that yields it, for downloads and `task:` inputs. */
    inner class Import(val url: URI, val to: String, val remapSpec: List<String>?, val extractTimes: Int?, val task: BuildTask?) {
        /** Local sources carry a hash of their paths, sizes and times, so edits rerun the task. */
        private val fingerprint = localSource()?.takeIf { it.exists() }?.let { source -> Shell.at(build.originDirectory).use { it.hash(source, "fingerprint-metadata") } }

        /**
         * Only file, jrt and mvn URLs map to a path on this machine; an mvn path must already
         * exist in the local Maven repository.
         */
        private fun localSource(): Path? = when (url.scheme) {
            "file", "jrt" -> Paths.get(url)
            "mvn" -> {
                // Needs at least three colon-separated parts, and any extra ones are ignored;
                // mvn:com.example:lib:1.0 gives ~/.m2/repository/com/example/lib/1.0/lib-1.0.jar.
                val (group, artifact, version) = url.schemeSpecificPart.split(':')
                Paths.get(System.getProperty("user.home"), ".m2", "repository", *group.split('.').toTypedArray(), artifact, version, "$artifact-$version.jar")
                    .also { UserError.verify(it.exists(), "$url isn't in the local Maven repository: $it doesn't exist.") }
            }
            else -> null
        }

        /**
         * Read at build time, after the dependencies have run. For task:gen/out/a.txt it gives
         * out/a.txt inside gen's path result, and downloads give the downloaded file.
         */
        val source: Path
            get() = when (url.scheme) {
                "task" -> ((task as BuildTaskWithResult<*>).result as? Path ?: throw InvalidDependency(task))
                    .resolve(url.schemeSpecificPart.substringAfter('/', ""))
                in DownloadTask.supportedProtocols -> (task as DownloadTask).result
                else -> localSource()!!
            }

        /**
         * One line with the destination, fingerprint and extraction count, then each remap rule on
         * an indented line.
         */
        override fun toString() = buildString {
            append(url)
            if (to.isNotBlank()) append(" -> ").append(to)
            fingerprint?.let { append(" [").append(it).append(']') }
            extractTimes?.let { append(" extract=").append(it) }
            remapSpec?.forEach { append("\n  ").append(it) }
        }
    }

    abstract fun calculateImports(): List<Import>

    /**
     * Computed once, on first use; calling the abstract method during construction would run
     * before subclass fields are set.
     */
    private val imports by lazy { calculateImports() }

    /**
     * A definition may expand to several URLs. Each download URL gets its own DownloadTask, and a
     * `task:` URL looks up the named task, which must yield a result.
     */
    fun importFromInputDefinitions(definitions: List<InputDefinition>): List<Import> = definitions.flatMap { definition ->
        definition.expandToURLs(build.originDirectory).map { url ->
            val task = when (url.scheme) {
                in DownloadTask.supportedProtocols -> DownloadTask(build, url, httpHeaders = definition.httpHeaders)
                "task" -> build.taskByName(url.schemeSpecificPart.substringBefore('/')).also { if (it !is BuildTaskWithResult<*>) throw InvalidDependency(it) }
                else -> null
            }
            Import(url, definition.to, definition.remapSpec, definition.extractTimes, task)
        }
    }

    fun remapSpecFromList(list: List<String>?): Shell.RemapSpec? = list?.let { Shell.RemapSpec(it) }

    override val dependencies: TaskDependencies get() = TaskDependencies(imports.mapNotNull { it.task })

    override val cacheKey: String get() = imports.joinToString("\n", transform = AbstractLayoutTreeTaskCacheKeyClosure)

    /** Places each import: a file at `to` (a blank `to` or one ending in `/` keeps its name), a directory's contents in `to`, an archive extracted into `to`. */
    override fun build(shell: Shell) {
        for (anImport in imports) {
            val src = anImport.source
            val dest = shell.dir().resolve(anImport.to)
            val mime = AbstractLayoutTreeTaskMaybeExtractArchiveMimeClosure(src)()
            // Without an explicit count, a regular file whose detected type mentions zip or tar is
            // extracted once; anything else is copied.
            val times = anImport.extractTimes ?: if (src.isRegularFile() && ("zip" in mime || "tar" in mime)) 1 else 0
            when {
                times > 0 -> {
                    // Extraction works in a scratch directory that is deleted even when extraction
                    // throws.
                    val scratch = createTempDirectory("layout-")
                    try {
                        Shell.at(scratch).use { AbstractLayoutTreeTaskMaybeExtractArchiveClosure(AtomicReference(times), it, AtomicReference(src), anImport, this, dest.createDirectories())() }
                    } finally {
                        scratch.deleteRecursively()
                    }
                }
                // Copies the directory's contents into dest, not the directory itself, replacing
                // files that already exist.
                src.isDirectory() -> Files.walk(src).use { paths ->
                    paths.forEach { path ->
                        val target = dest.resolve(src.relativize(path).toString())
                        if (path.isDirectory()) target.createDirectories() else Files.copy(path, target, REPLACE_EXISTING, COPY_ATTRIBUTES)
                    }
                }
                else -> {
                    // With to = "lib/", a.jar lands at lib/a.jar; with to = "lib/x.jar" it is
                    // copied under that name.
                    val target = if (anImport.to.isBlank() || anImport.to.endsWith("/")) dest.resolve(src.fileName.toString()) else dest
                    target.parent.createDirectories()
                    Files.copy(src, target, REPLACE_EXISTING, COPY_ATTRIBUTES)
                }
            }
        }
    }
}
