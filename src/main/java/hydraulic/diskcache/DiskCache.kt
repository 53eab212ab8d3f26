package hydraulic.diskcache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isDirectory

/** Directories under [root], one per key, each holding only what the block that filled it wrote. */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class DiskCache(val root: Path) {
    class Entry(val directory: Path)

    /**
     * SHA-256 turns any key into a 64-character hex name that is valid as a directory.
     */
    private fun directoryFor(key: String): Path = root.createDirectories()
        .resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray())))

    /** The complete entry for [key], unless [rerun]; otherwise [block] fills a fresh directory that becomes the entry. */
    fun get(key: String, rerun: Boolean, block: (Path) -> Unit): Entry {
        val directory = directoryFor(key)
        /**
         * For get, entries appear only through the move below, so an existing directory counts as
         * complete.
         */
        if (!rerun && directory.isDirectory()) return Entry(directory)
        /**
         * The scratch directory sits under root, keeping the move on one file system, which
         * ATOMIC_MOVE needs.
         */
        val scratch = Files.createTempDirectory(root, ".new-")
        try {
            block(scratch)
        } catch (e: Throwable) {
            scratch.deleteRecursively()
            throw e
        }
        /**
         * An atomic move can't replace a non-empty directory, so the old entry is removed first.
         */
        if (directory.isDirectory()) directory.deleteRecursively()
        Files.move(scratch, directory, ATOMIC_MOVE)
        return Entry(directory)
    }

    /** Runs [block] on the entry's directory in place, emptied first if [rerun]. */
    fun edit(key: String, rerun: Boolean, block: (Path) -> Unit): Entry {
        val directory = directoryFor(key)
        // Changes are made in place, so a failing block leaves whatever it wrote.
        if (rerun && directory.isDirectory()) directory.deleteRecursively()
        block(directory.createDirectories())
        return Entry(directory)
    }
}
