/*
 * Runs a build application in-process as a smoke test and compares what it produces against a
 * golden text file. `build` creates the application reflectively and hands it arguments that point
 * at data, cache and conf directories under a per-class test directory. It then runs one task
 * through picocli and returns that task's result. `buildAndCheck` finds the produced file and
 * unpacks zip, msix or deb archives into an "unpacked" directory. It then renders that tree
 * through a `Shell` with the chosen annotation and throws with a diff when the text differs.
 * Resources are looked up as filesystem paths first, then on the classpath.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.text.toUNIXLineEndings
import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.system.measureTimeMillis
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * `modifyApp` runs on each new application instance after `init` and before the command executes,
 * so tests can adjust an initialized app before the task runs.
 */
class SmokeTestTools <out T: BuildSystemApplication> (
    private val appUnderTest: Class<out T>,
    testDirectory: Path? = null,
    private val modifyApp: (T.() -> Unit),
) {

    /**
     * Uses the explicit directory or else the "testDirectory" system property, then a subdirectory
     * named after the app class's simple name, created at construction. Instances for the same app
     * class therefore share data, cache and conf directories.
     */
    private val testDirectory: Path = (testDirectory ?: Paths.get(getTestDirectoryProperty())).resolve(appUnderTest.simpleName).run { Files.createDirectories(this) }
    private val dataDirectory: Path = this.testDirectory.resolve("data")
    private val cacheDirectory: Path = this.testDirectory.resolve("cache")
    private val confDirectory: Path = this.testDirectory.resolve("conf")

    /**
     * Only evaluated when no directory is passed; a missing property throws
     * `IllegalStateException`.
     */
    private fun getTestDirectoryProperty(): String = checkNotNull(System.getProperty("testDirectory")) { "No testDirectory system property set" }

    enum class GoldenTreeAnnotate {
        NONE, POSIX, FINGERPRINT, METADATA
    }

    /**
     * Defaults to `POSIX` annotation, unlike `checkTree`, which defaults to `NONE`. Returns the
     * path actually compared, which for archives is the unpacked directory rather than the
     * archive.
     */
    @JvmOverloads
    fun buildAndCheck(
        fileNameBase: String,
        output: Path,
        task: String,
        machine: Machine? = null,
        extraConfigKeys: Map<String, String> = emptyMap(),
        extraFlags: List<String> = emptyList(),
        goldenFile: String = "$fileNameBase.golden.txt",
        treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.POSIX,

    ): Path {
        val path: Path = buildAndCopyOut(
            fileNameBase, output, task, machine, extraConfigKeys, extraFlags
        )
        checkTree (fileNameBase,path,goldenFile,treeAnnotator)
        return path
    }

    /**
     * Compares an existing directory with a golden file without running a build.
     */
    fun checkTree(
        fileNameBase: String,
        path: Path,
        goldenFile: String = "$fileNameBase.golden.txt",
        treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.NONE,

    ) {
        assertGoldenTree(resource(goldenFile), path, fileNameBase, treeAnnotator)
    }


    private fun buildAndCopyOut(
        fileNameBase: String,
        tmp: Path,
        task: String,
        machine: Machine?,
        extraConfigKeys: Map<String, String>,
        extraFlags: List<String>,
    ): Path {
        val (o, _, t) = build<Any>(
            fileNameBase,
            task,
            tmp,
            machine,
            extraConfigKeys,
            extraFlags
        )
        // Picks the task result if it is a `Path` to an existing regular file, else the result's
        // `pathToGet`, else the task's own `pathToGet`, else throws. A result that is a directory
        // `Path` falls through to the `Gettable` checks.
        val path: Path = o  //if a task returns a typed value, try to use that

            ?.let{if(it is Path && Files.isRegularFile(it)) it else null}
            ?: (o as? Gettable)?.pathToGet
            ?: (t as? Gettable)?.pathToGet
            ?: throw IllegalStateException ("Attempt to build and copy out a task that doesn't return a path or gettable: $t")
        return when {
            // Suffix checks are case-sensitive. Archives are unzipped into tmp/unpacked, through
            // `Shell.unzip` on Windows and the external unzip command elsewhere; the shell's
            // current directory, the unpacked one, is returned.
            path.fileName.toString().let { it.endsWith(".zip") || it.endsWith(".msix")} -> {
                Shell.at(tmp).use {
                    unpacked: Shell ->
                    unpacked.cd("unpacked")
                    if (CurrentOperatingSystem.isRunningOnWindows()) unpacked.unzip(path, ".") else unpacked.invoke<Unit>("unzip $path >log:debug")
                    unpacked.dir()
                }
            }

            // The deb is extracted by the closure inside a subdirectory named after the file minus
            // ".deb", so the golden tree includes that directory name. The directory is then set
            // to rwxr-xr-x.
            path.fileName.toString().endsWith(".deb") -> {
                Shell.at(tmp).use {
                    unpacked: Shell ->
                    unpacked.cd("unpacked")
                    val unpackedDir = unpacked.cd(path.fileName.toString().removeSuffix(".deb")) {
                        SmokeTestToolsBuildAndCopyOutClosure(unpacked, path)()
                    }
                    unpacked.chmod(unpackedDir, "", "rwxr-xr-x", false)
                    unpacked.dir()
                }
            }

            else -> path
        }
    }


    /**
     * Every call constructs a fresh app through its no-argument constructor. The argument order
     * is: optional machine key, the three directories, extra -K keys, -f with the conf resource,
     * extra flags, then make with the output dir and task. For example, `extraConfigKeys` {"a" to
     * "b"} adds "-Ka=b" after the conf dir.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R> build (
        fileNameBase: String,
        task: String,
        outputDir: Path,
        machine: Machine?,
        extraConfigKeys: Map<String, String> = emptyMap(),
        extraFlags: List<String> = emptyList(),

    ): BuildResult<R>
    {
        Logger.info(SmokeTestToolsBuildClosure(task, fileNameBase, machine))
        // Filled by picocli's exception handler, which then reports exit code 1.
        var exception: Throwable? = null
        val app: T
        val t = measureTimeMillis {
            app = appUnderTest.getConstructor().newInstance()
            cacheDirectory.createDirectories()
            dataDirectory.createDirectories()
            confDirectory.createDirectories()
            val args = arrayOf(
                *(machine?.run { arrayOf("-Kapp.machines=$this") } ?: emptyArray()),
                "--data-dir", dataDirectory.toString(),
                "--cache-dir", cacheDirectory.toString(),
                "--conf-dir", confDirectory.toString(),
                *(extraConfigKeys.map { (k, v) -> "-K$k=$v" }.toTypedArray()),
                "-f", resource("$fileNameBase.conf").absolutePathString(),
                *(extraFlags.toTypedArray()),
                "make", "--rerun=local",
                "--output-dir", outputDir.toString(),
                task,
            )
            // Publish the instance through the application's static "app" field.
            app.javaClass.getField("app").set(null, app)
            // `use` closes the app once the command returns; the strategy runs `init` and
            // `modifyApp` before `RunLast` executes the last parsed subcommand.
            val ret: Int = app.use {
                    app ->
                CommandLine(app)
                    .setExecutionStrategy {
                        app.init()
                        app.modifyApp()
                        CommandLine.RunLast().execute(it)
                    }
                    .setExecutionExceptionHandler {
                            thrown, _, _ ->
                        exception = thrown
                        1
                    }
                    .execute(*args)
            }
            // Without a handled exception, a non-zero code falls back to `app.exception`, and if
            // that is null too the check fails as a usage error. With a handled exception, the
            // code must be non-zero.
            if (exception == null) {
                if (ret != 0) exception = app.exception
                if (exception == null) {
                    check(ret == 0) {
                        "Usage error: check stderr.\ncheck(ret == 0) { \"Usage error: check stderr.\" }\n      |   |\n      |   ${
                            ret == 0
                        }\n      $ret"
                    }
                }
            } else {
                check(ret != 0) {
                    "Assertion failed\ncheck(ret != 0)\n      |   |\n      |   ${
                        ret != 0
                    }\n      $ret"
                }
            }
        }
        Logger.info(SmokeTestToolsBuildTimeClosure(task, fileNameBase, t))
        // Captured exceptions are rethrown only after the timing line is logged; failures raised
        // by the checks inside the timed block skip that log.
        exception?.let {
            throw it
        }
        // Reads the task from `app.build` after the app was closed. Tasks that are not
        // `BuildTaskWithResult` give a null `obj`, and the cast to the erased `R` is unchecked, so
        // a type mismatch only surfaces in the caller.
        val buildTask = app.build.taskByName(task)
        return BuildResult(
            (buildTask as? BuildTaskWithResult<*>)?.result as? R,
            app.build,
            buildTask
        )
    }

    data class BuildResult<T>(
        val obj: T?,
        val build: Build,
        val task: BuildTask,
    )


    /**
     * Expected text is trimmed with `trimIndent` and `trim` and has backslashes turned into
     * forward slashes. Actual text gets UNIX line endings and `trim`. A `base` that is not a
     * directory, or is empty, fails before any comparison.
     */
    private fun assertGoldenTree(treeOutput: Path, base: Path, name: String, annotateMode: GoldenTreeAnnotate) {
       val expected = treeOutput.readText().trimIndent().trim().replace('\\', '/')
        check(base.isDirectory()) {
            "Assertion failed\ncheck(base.isDirectory())\n      |    |\n      |    ${
                base.isDirectory()
            }\n      $base"
        }
        if (base.listDirectoryEntries().isEmpty()) throw Exception("No files were generated to compare to golden tree.")

        Shell.at(Path.of(".")).use {
            it.chmod(base,"","rwxr-xr-x", false)
            val actual = it.tree(
                base, false,
                when (annotateMode) {
                    GoldenTreeAnnotate.NONE -> it.annotateWithNothing()
                    GoldenTreeAnnotate.POSIX -> CustomPosixTreeAnnotator(it.annotateWithPosix())
                    GoldenTreeAnnotate.FINGERPRINT -> it.annotateWithFingerprints()
                    GoldenTreeAnnotate.METADATA -> it.annotateWithMetadata()
                }
            ).toUNIXLineEndings().trim()
            if (expected != actual) {
                // The actual tree is written to "$name.actual.txt" through a shell rooted at the
                // working directory, and its diff against the golden file goes into the error.
                val diff = it.diff(treeOutput, it.write("$name.actual.txt",actual))
                throw AssertionError("""
                    |Actual tree did not match golden tree.
                    |
                    |$diff
                    """.trimMargin()
                )
            }
            Logger.info(SmokeTestToolsAssertGoldenTreeClosure)
        }
    }

    /**
     * Symlinks are annotated with their target text instead of delegated annotations. A target
     * starting with "c:\" in any case loses its first two characters, so "C:\app\bin" becomes
     * "/app/bin"; other paths go to the delegate.
     */
    private class CustomPosixTreeAnnotator(private val delegate: Shell.TreeAnnotator) : Shell.TreeAnnotator {
        override fun annotate(path: Path): String? {
            return if (path.isSymbolicLink()) {
                Files.readSymbolicLink(path)
                    .toString()
                    .let { if (it.lowercase().startsWith("c:\\")) it.drop(2) else it }
                    .replace('\\', '/')
                        } else delegate.annotate(path)
        }
    }

    /**
     * An existing path relative to the working directory wins; otherwise the classpath is searched
     * with a leading slash added, so "x.conf" becomes "/x.conf". Failing both, it throws "Resource
     * not found".
     */
    fun resource(res: String): Path = (
        Paths.get(res).let { if (Files.exists(it)) it else null
        } ?: javaClass.getResource(if (res.startsWith('/')) res else "/$res")?.let { Paths.get(it.toURI()) }
            ?: error("Resource not found: $res")
        )
}
