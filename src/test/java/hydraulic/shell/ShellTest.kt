/*
 * Tests Shell opened on a folder: how commands are split on quotes, how unquoted >> and 2>> append
 * output to files, and how invoke returns typed results. It also checks that RemapSpec rules apply
 * in order with the last match deciding, and which changes alter each hash mode.
 */
package hydraulic.shell

import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShellTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `quoted arguments stay whole and unquoted redirects append stdout and stderr to files`() {
        // use closes the shell before the files are read, after the block.
        Shell.at(dir).use { shell ->
            shell.invoke<Unit>("sh -c 'echo out; echo err >&2' >>o.txt 2>>e.txt")
            // The quoted >>not-a-redirect is an echo argument, so it ends up as text in o.txt.
            shell.invoke<Unit>("echo '>>not-a-redirect' >>o.txt")
            // A List<String> result gives one element per output line, and "a b" stays one
            // argument.
            assertEquals(listOf("a b", "c"), shell.invoke<List<String>>("printf '%s\\n' \"a b\" c"))
        }
        assertEquals("out\n>>not-a-redirect\n", dir.resolve("o.txt").readText())
        assertEquals("err\n", dir.resolve("e.txt").readText())
    }

    @Test
    fun `remap rules apply in order, the last match deciding`() {
        // A leading "-" excludes, a bare pattern includes, and "pattern -> dir/" moves a match. A
        // path matched by no rule is kept unchanged.
        val spec = Shell.RemapSpec(listOf("-**/*.md", "docs/keep.md", "bin/** -> tools/", "a.txt -> renamed/"))
        assertNull(spec.remap("README.md"))
        assertNull(spec.remap("docs/x.md"))
        assertEquals("docs/keep.md", spec.remap("docs/keep.md"))
        // The part matched by ** is kept under the target: bin/x/run becomes tools/x/run.
        assertEquals("tools/x/run", spec.remap("bin/x/run"))
        // A single file keeps its name under the target folder.
        assertEquals("renamed/a.txt", spec.remap("a.txt"))
        assertEquals("other/b.txt", spec.remap("other/b.txt"))
    }

    @Test
    fun `a fingerprint follows contents, a metadata fingerprint follows sizes and times`() {
        Shell.at(dir).use { shell ->
            val file = dir.resolve("f").apply { writeText("a") }
            // Both hashes are taken before anything changes.
            val (contents, metadata) = shell.hash(dir, "fingerprint") to shell.hash(dir, "fingerprint-metadata")
            // Only the modification time changes, so the contents hash stays the same and the
            // metadata hash changes.
            file.toFile().setLastModified(0)
            assertEquals(contents, shell.hash(dir, "fingerprint"))
            assertNotEquals(metadata, shell.hash(dir, "fingerprint-metadata"))
            // "b" has the same size as "a", yet the contents hash must still change.
            file.writeText("b")
            assertNotEquals(contents, shell.hash(dir, "fingerprint"))
        }
    }
}
