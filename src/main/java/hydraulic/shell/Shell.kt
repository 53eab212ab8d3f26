/*
 * Runs processes and file work against a mutable current directory that relative names resolve
 * against. A Shell is made only through at, which makes that directory absolute, normalized and
 * existing; cd moves it, and the block form of cd restores it even if the block throws. The
 * reified invoke operators call runCommand, which parses quotes and redirects, and decide whether
 * stdout is captured as lines. unzip reads an archive twice through readArchive, first to find a
 * common root and then to write entries, following extractOptions. wget follows wgetOptions and
 * reports to progressTracker.
 */
package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.lang.ProcessBuilder.Redirect
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.tinylog.kotlin.Logger

/** Runs programs and file operations relative to a current directory, as a shell script would. */
class Shell private constructor(private var directory: Path) : Closeable, Progress.Trackable {
    /**
     * Until trackProgressWith is called, reports from wget go nowhere.
     */
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    /**
     * Returns Shell rather than Trackable so calls can chain on Shell members.
     */
    override fun trackProgressWith(consumer: Progress.Consumer): Shell {
        progressTracker = consumer
        return this
    }

    fun dir(): Path = directory

    /**
     * A member extension, usable only where a Shell is in scope; it resolves against the receiver
     * path, not the current directory.
     */
    operator fun Path.div(name: String): Path = resolve(name)

    /**
     * An absolute s replaces directory entirely, e.g. "/tmp/x" stays /tmp/x.
     */
    fun path(s: String): Path = directory.resolve(s)

    /**
     * Unlike path, the argument is used as given, so a relative path is checked against the
     * process working directory.
     */
    fun exists(path: Path) = Files.exists(path)

    /**
     * Sorted so the order doesn't depend on what the file system lists first.
     */
    fun ls(): List<Path> = directory.listDirectoryEntries().sorted()

    /** Changes into [name], creating it if needed. */
    fun cd(name: String): Path {
        // createDirectories returns the path, so this both makes and enters it; it throws if the
        // name exists as a file.
        directory = path(name).createDirectories()
        return directory
    }

    /** Runs [block] inside [name] and comes back afterwards. */
    fun cd(name: String, block: () -> Unit): Path {
        // Saved before cd so the finally restores it whether block returns or throws; the inner
        // directory is still returned.
        val previous = directory
        try {
            return cd(name).also { block() }
        } finally {
            directory = previous
        }
    }

    /**
     * Overwrites any existing file; writeText doesn't create missing parent directories.
     */
    fun write(name: String, text: String): Path = path(name).also { it.writeText(text) }

    /**
     * Runs [commandLine] in [dir]. Unquoted `>log:debug`, `>>FILE` and `2>>FILE` redirect the output; without a stdout
     * redirect the program uses the console. Gives the lines of stdout for `List<String>`.
     */
    inline operator fun <reified T> invoke(commandLine: String): T {
        // Captures only when the caller asks for List; for Unit the empty list is dropped and Unit
        // is returned.
        val lines = runCommand(commandLine, T::class == List::class)
        return (if (T::class == Unit::class) Unit else lines) as T
    }

    /** Runs the program and arguments of [args] as they are, with no quoting or redirects; results as for a command line. */
    inline operator fun <reified T> invoke(args: List<String>): T {
        // The joined string serves only for logging and errors; with argList no parsing happens,
        // so a token like >>x reaches the program literally.
        val lines = runCommand(args.joinToString(" "), T::class == List::class, args)
        return (if (T::class == Unit::class) Unit else lines) as T
    }

    /**
     * Published so the inline invoke operators can call it from callers' code.
     */
    @PublishedApi
    internal fun runCommand(commandLine: String, captureStdout: Boolean, argList: List<String>? = null): List<String> {
        // Copied so parsed tokens can be appended without touching the caller's list; empty when a
        // command line is parsed.
        val args = ArrayList(argList.orEmpty())
        val stdoutFiles = ArrayList<Path>()
        var stderrFile: Path? = null
        var logStdout = false
        // A quoted token is always an argument, even if it looks like a redirect. For example, ls
        // -l >>out.txt 2>>err.txt gives args [ls, -l], appends stdout to out.txt and stderr to
        // err.txt. A later 2>> replaces an earlier one, while every >> file gets the output.
        if (argList == null) for ((token, quoted) in commandLine.splitQuoted()) when {
            quoted -> args += token
            token == ">log:debug" -> logStdout = true
            token.startsWith("2>>") -> stderrFile = path(token.drop(3))
            token.startsWith(">>") -> stdoutFiles.add(path(token.drop(2)))
            else -> args += token
        }
        Logger.debug { "Running in $directory: $commandLine" }
        // Stderr goes to the console unless 2>> named a file, which is created if absent and
        // appended to.
        val builder = ProcessBuilder(args).directory(directory.toFile())
            .redirectError(stderrFile?.let { Redirect.appendTo(it.toFile()) } ?: Redirect.INHERIT)
        // Any consumer of stdout forces a pipe; otherwise the child shares the console's stdout
        // and stdin, so interactive programs still work.
        val piped = captureStdout || logStdout || stdoutFiles.isNotEmpty()
        if (!piped) builder.redirectOutput(Redirect.INHERIT).redirectInput(Redirect.INHERIT)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            // An unstartable program, such as a missing executable, becomes a UserError naming the
            // command line.
            throw UserError("Couldn't run $commandLine: ${e.message}", e)
        }
        val lines = ArrayList<String>()
        if (piped) {
            // Closing the child's stdin at once gives it end-of-file instead of leaving it waiting
            // for input.
            process.outputStream.close()
            // CREATE with APPEND adds to an existing file instead of truncating it.
            val writers = stdoutFiles.map { Files.newBufferedWriter(it, CREATE, APPEND) }
            try {
                // Stdout is drained before waitFor, so a full pipe can't stall the child.
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (logStdout) Logger.debug(line)
                    writers.forEach { it.appendLine(line) }
                    if (captureStdout) lines += line
                }
            } finally {
                // Closed even if reading fails, so the lines already read are flushed to the
                // files.
                writers.forEach { it.close() }
            }
        }
        // A nonzero exit throws after the output was already logged or written; captured lines are
        // then not returned.
        val exitCode = process.waitFor()
        if (exitCode != 0) throw UserError("Command failed with exit code $exitCode: $commandLine")
        return lines
    }

    /** `fingerprint`: SHA-256 over a file, or a tree's relative paths and contents; `fingerprint-metadata`: over paths, sizes and modification times. */
    fun hash(path: Path, algorithm: String): String {
        require(algorithm == "fingerprint" || algorithm == "fingerprint-metadata") { "Unknown hash algorithm $algorithm" }
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting makes the digest independent of walk order. The root itself is left out, and a
        // single file is hashed under an empty relative name.
        val files = if (path.isDirectory()) Files.walk(path).use { s -> s.filter { it != path }.sorted().toList() } else listOf(path)
        for (file in files) {
            // The NUL separates each name from what follows. Directories and other non-regular
            // entries add only their name, so an empty directory still changes the result.
            digest.update((path.relativize(file).toString() + "\u0000").toByteArray())
            if (!file.isRegularFile()) continue
            // fingerprint-metadata uses size and modification time in milliseconds instead of
            // contents, so it avoids reading files but changes when a file is touched.
            if (algorithm == "fingerprint") digest.updateWith(file)
            else digest.update("${Files.size(file)} ${file.getLastModifiedTime().toMillis()}\u0000".toByteArray())
        }
        // Lowercase hex of the 32-byte digest, so 64 characters.
        return HexFormat.of().formatHex(digest.digest())
    }

    /**
     * Unlike hash, only the file's bytes go in, so this equals the plain SHA-256 of the file.
     */
    fun sha256(path: Path): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").apply { updateWith(path) }.digest())

    /**
     * The digest sees every byte through a stream that discards it, so the file is never held in
     * memory.
     */
    private fun MessageDigest.updateWith(file: Path) = file.inputStream().use { it.copyTo(DigestOutputStream(java.io.OutputStream.nullOutputStream(), this)) }

    /** A user extended attribute of [path], or null when it's absent. */
    fun xattr(path: Path, name: String): String? {
        val view = Files.getFileAttributeView(path, UserDefinedFileAttributeView::class.java)
        // An absent name gives null rather than the exception that read would throw.
        if (name !in view.list()) return null
        // Sized to the attribute's current length, so array() holds exactly the value's bytes.
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        return String(buffer.array(), Charsets.UTF_8)
    }

    fun xattr(path: Path, name: String, value: String) {
        // Replaces any existing value, stored as UTF-8 to match how the one-argument xattr decodes
        // it.
        Files.getFileAttributeView(path, UserDefinedFileAttributeView::class.java).write(name, Charsets.UTF_8.encode(value))
    }

    /**
     * Read on each wget call, so changes affect later downloads.
     */
    class WgetOptions {
        var userAgent: String? = null
        val headers = mutableMapOf<String, String>()
    }

    /**
     * Shared by all wget calls on this Shell.
     */
    val wgetOptions = WgetOptions()

    /**
     * Subclasses IOException, so code catching IOException also catches a bad status.
     */
    class HttpException(val url: URI, val statusCode: Int) : IOException("HTTP status $statusCode from $url")

    /** Downloads [url] into [dir], named after the last segment of its path. */
    fun wget(url: URI, dir: Path): Path {
        val target = dir.resolve(url.path.substringAfterLast('/').ifEmpty { "index.html" })
        progressTracker.accept(ProgressReport("Downloading $url"))
        // Rebuilt from scheme and scheme-specific part with a null fragment, so a #fragment isn't
        // sent to the server.
        val request = HttpRequest.newBuilder(URI(url.scheme, url.schemeSpecificPart, null)).apply {
            wgetOptions.userAgent?.let { header("User-Agent", it) }
            wgetOptions.headers.forEach { (key, value) -> header(key, value) }
        }.build()
        // A new client per call; NORMAL follows redirects except from HTTPS to HTTP.
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        // The body is written to target before the status is known.
        val status = client.send(request, HttpResponse.BodyHandlers.ofFile(target)).statusCode()
        // A failed response's body was already saved, so it is deleted before throwing.
        if (status !in 200..299) {
            Files.deleteIfExists(target)
            throw HttpException(url, status)
        }
        progressTracker.accept(ProgressReport("Downloaded $url"))
        return target
    }

    /**
     * Rules applied in order to an archive's relative paths, the last that matches deciding: `-GLOB` drops, `GLOB`
     * keeps, `FROM -> TO` keeps and renames (a FROM ending in a double star and a TO ending in `/` move a folder's
     * contents). A path no rule matches is kept.
     */
    class RemapSpec(val rules: List<String>) {
        fun remap(path: String): String? {
            // Starts as the path itself, so a path no rule matches is kept.
            var result: String? = path
            // Every rule is tested against the original path, never against an earlier rule's
            // result, so the last matching rule wins, even over a drop.
            for (rule in rules) {
                // The leading - is stripped before splitting, so a drop rule with an arrow still
                // parses, and its TO is ignored.
                val (from, to) = rule.removePrefix("-").splitArrow()
                val matchers = listOf(from, from.removePrefix("**/")).map { FileSystems.getDefault().getPathMatcher("glob:$it") }
                if (matchers.none { it.matches(Paths.get(path)) }) continue
                result = when {
                    rule.startsWith("-") -> null
                    to == null -> path
                    from.endsWith("/**") && to.endsWith("/") -> to + path.removePrefix(from.removeSuffix("**"))
                    to.endsWith("/") -> to + path.substringAfterLast('/')
                    else -> to
                }
            }
            return result
        }
    }

    /**
     * Read by every unzip call, so set it before extracting.
     */
    class ExtractOptions {
        var skipSingleRoot = false
        var remapSpec: RemapSpec? = null
    }

    val extractOptions = ExtractOptions()

    /**
     * A common view of zip and tar entries; only tar symlinks get a linkTarget.
     */
    private class ArchiveEntry(val name: String, val isDirectory: Boolean, val mode: Int, val linkTarget: String?)

    fun unzip(archive: Path, dest: String) = unzip(archive, path(dest))

    /** Extracts a zip, tar or tar.gz archive into [dest], keeping POSIX modes and following [extractOptions]. */
    fun unzip(archive: Path, dest: Path) {
        // The first pass only collects names, to decide whether everything sits under one
        // top-level folder.
        val names = ArrayList<String>()
        readArchive(archive) { entry, _ -> names += entry.name }
        // For example, lib-1.0/a.jar and lib-1.0/README.md give root lib-1.0 when skipSingleRoot
        // is set. A lone a.txt gives no root, because it lacks a following slash.
        val root = names.map { it.substringBefore('/') }.distinct().singleOrNull()
            ?.takeIf { root -> extractOptions.skipSingleRoot && names.all { it.startsWith("$root/") } }
        val remapSpec = extractOptions.remapSpec
        // readArchive opens a fresh stream on each call, so entries come again in the same order.
        readArchive(archive) { entry, input ->
            val name = entry.name.removePrefix(root?.let { "$it/" } ?: "").removeSuffix("/")
            // The root's own entry becomes empty and is skipped. With remap rules, directory
            // entries are skipped too, and folders come only from files' parents.
            if (name.isEmpty() || (entry.isDirectory && remapSpec != null)) return@readArchive
            // Remapping applies to files only; a null remap drops the entry.
            val target = dest.resolve(if (remapSpec == null || entry.isDirectory) name else remapSpec.remap(name) ?: return@readArchive)
            if (entry.isDirectory) {
                target.createDirectories()
                return@readArchive
            }
            // Needed because no directory entry need precede a file, and with remap rules none are
            // created.
            target.parent.createDirectories()
            if (entry.linkTarget != null) {
                // createSymbolicLink fails if anything is already at target; the stored link text
                // is kept as is, relative or absolute.
                Files.deleteIfExists(target)
                Files.createSymbolicLink(target, Paths.get(entry.linkTarget))
                return@readArchive
            }
            // Copies the current entry's bytes; REPLACE_EXISTING lets a repeated extraction
            // overwrite.
            Files.copy(input, target, REPLACE_EXISTING)
            // A mode with no permission bits means none were stored, so the default permissions
            // stay.
            if (entry.mode and 0x1ff != 0)
                // The enum runs OWNER_READ to OTHERS_EXECUTE, matching bits 8 down to 0, e.g. mode
                // 0755 gives rwxr-xr-x.
                Files.setPosixFilePermissions(target, PosixFilePermission.values().filterIndexed { i, _ -> entry.mode and (1 shl (8 - i)) != 0 }.toSet())
        }
    }

    private fun readArchive(archive: Path, action: (ArchiveEntry, InputStream) -> Unit) {
        // The first two bytes pick the format: PK for zip, the gzip magic for tar.gz, and anything
        // else is read as plain tar.
        val magic = archive.inputStream().use { it.readNBytes(2) }
        if (magic.contentEquals(byteArrayOf(0x50, 0x4b))) {
            ZipFile.builder().setPath(archive).get().use { zip ->
                for (entry in zip.entries) zip.getInputStream(entry).use {
                    // A leading ./ is stripped so root detection and remap see the same names for
                    // zip and tar.
                    action(ArchiveEntry(entry.name.removePrefix("./"), entry.isDirectory, entry.unixMode, null), it)
                }
            }
            return
        }
        // Closed through the tar stream's use block.
        val raw = archive.inputStream().buffered()
        val stream = if (magic.contentEquals(byteArrayOf(0x1f, 0x8b.toByte()))) GzipCompressorInputStream(raw) else raw
        TarArchiveInputStream(stream).use { tar ->
            generateSequence { tar.nextEntry }.forEach { entry ->
                action(ArchiveEntry(entry.name.removePrefix("./"), entry.isDirectory, entry.mode, entry.linkName.takeIf { entry.isSymbolicLink }), tar)
            }
        }
    }

    /**
     * Returning null prints an entry without brackets.
     */
    fun interface TreeAnnotator {
        fun annotate(path: Path): String?
    }

    fun annotateWithNothing() = TreeAnnotator { null }

    /**
     * With NOFOLLOW_LINKS a symlink's own attributes are read, not its target's.
     */
    fun annotateWithPosix() = TreeAnnotator { PosixFilePermissions.toString(Files.getPosixFilePermissions(it, NOFOLLOW_LINKS)) }

    /**
     * Only regular files are hashed; symlinks and directories get no annotation.
     */
    fun annotateWithFingerprints() = TreeAnnotator { if (it.isRegularFile(NOFOLLOW_LINKS)) sha256(it) else null }

    fun annotateWithMetadata() = TreeAnnotator {
        val permissions = annotateWithPosix().annotate(it)
        // For example, "12 bytes, rw-r--r--" for a file, and just the permissions otherwise.
        if (it.isRegularFile(NOFOLLOW_LINKS)) "${Files.size(it)} bytes, $permissions" else permissions
    }

    /** An indented listing of the tree under [path], a directory's name ending in `/`, each entry followed by its annotation. */
    fun tree(path: Path, followLinks: Boolean, annotator: TreeAnnotator): String = buildString {
        fun walk(dir: Path, indent: String) {
            // Sorted by name so the output is stable for comparison with a golden file.
            for (entry in dir.listDirectoryEntries().sortedBy { it.fileName.toString() }) {
                // Without followLinks, a link to a directory is a leaf and isn't descended into.
                val isDirectory = if (followLinks) entry.isDirectory() else entry.isDirectory(NOFOLLOW_LINKS)
                // A line reads like "  hello.txt  [rw-r--r--]".
                append(indent).append(entry.fileName).append(if (isDirectory) "/" else "")
                annotator.annotate(entry)?.let { append("  [").append(it).append(']') }
                appendLine()
                // Each level adds two spaces of indent.
                if (isDirectory) walk(entry, "$indent  ")
            }
        }
        walk(path, "")
    }

    /** Sets the permissions of [path] (and all under it if [recursive]); an empty string leaves that kind as it is. */
    fun chmod(path: Path, filePermissions: String, directoryPermissions: String, recursive: Boolean) {
        // Files.walk includes path itself, so the root is changed too.
        val paths = if (recursive) Files.walk(path).use { it.toList() } else listOf(path)
        for (p in paths) {
            // A symlink to a directory counts as a file here and gets filePermissions.
            val permissions = if (p.isDirectory(NOFOLLOW_LINKS)) directoryPermissions else filePermissions
            // fromString takes nine characters such as rwxr-xr-x.
            if (permissions.isNotEmpty()) Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(permissions))
        }
    }

    /** A unified diff from [expected] to [actual]. */
    fun diff(expected: Path, actual: Path): String {
        val from = expected.readLines()
        val to = actual.readLines()
        // Three lines of context around each change; the header lines name the two paths.
        return UnifiedDiffUtils.generateUnifiedDiff(expected.toString(), actual.toString(), from, DiffUtils.diff(from, to), 3).joinToString("\n")
    }

    /**
     * Nothing to release; close exists so a Shell can sit in a use block.
     */
    override fun close() = Unit

    companion object {
        /**
         * The only way to make a Shell; the directory is made absolute and created if missing.
         */
        @JvmStatic
        fun at(dir: Path) = Shell(dir.toAbsolutePath().normalize().createDirectories())
    }
}
