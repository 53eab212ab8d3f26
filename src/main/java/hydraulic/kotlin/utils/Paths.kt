/*
 * Small path checks: two fail with a UserError, and one reads a directory's sole entry.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/**
 * Reports through UserError, so a missing path is treated as a user mistake with a one-line
 * message.
 */
fun assertExists(path: Path) = UserError.verify(path.exists(), "$path doesn't exist.")

/**
 * Fails for directories, and also for a missing path.
 */
fun assertIsFile(path: Path) = UserError.verify(path.isRegularFile(), "$path isn't a file.")

/** The one entry of a directory. */
fun Path.getSingleEntry(): Path = listDirectoryEntries().singleOrNull()
    ?: throw IllegalStateException("$this should hold exactly one entry but holds ${Files.list(this).use { it.count() }}.")
