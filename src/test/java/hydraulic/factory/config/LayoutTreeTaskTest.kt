/*
 * Builds layout-tree tasks end to end, checking golden-tree comparison, nested and remapped
 * archive extraction, refusal of inputs naming nothing, and downloads from a local HTTP server.
 * Archives are made on the fly by zip, and serve runs a one-file server for the length of a test.
 * Most tests go through factory, so results are read from exit codes, stderr and files under the
 * temp directory. The mirror test instead drives Build and DownloadTask directly.
 */
package hydraulic.factory.config

import com.sun.net.httpserver.HttpServer
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.factory.utils.testing.SmokeTestTools
import hydraulic.progress.IgnoreProgress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LayoutTreeTaskTest {
    @TempDir
    lateinit var dir: Path

    private val tools = SmokeTestTools(FactoryApplication::class.java) {}

    @Test
    fun `a layout-tree task assembles globbed files, inline content and another task's result`() {
        // The test passes if building and checking against the golden file doesn't throw.
        tools.buildAndCheck("smoke", dir, "tree")
    }

    @Test
    fun `a tree that differs from its golden file fails with a unified diff`() {
        // The build output is reused, and only the golden file is changed.
        val output = tools.buildAndCheck("smoke", dir, "tree")
        val golden = dir.resolve("changed.golden.txt")
        // Renaming hello.txt to bye.txt makes a single line differ from the real tree.
        golden.writeText(tools.resource("smoke.golden.txt").readText().replace("hello.txt", "bye.txt"))
        val error = assertThrows(AssertionError::class.java) {
            tools.checkTree("smoke", output, golden.toString(), SmokeTestTools.GoldenTreeAnnotate.POSIX)
        }
        assertTrue("@@ -3,4 +3,4 @@" in error.message!! && "-  bye.txt  [rw-r--r--]\n+  hello.txt  [rw-r--r--]" in error.message!!, error.message)
    }

    /**
     * Entries are written in the given order, and the path is returned so calls can nest.
     */
    private fun zip(path: Path, vararg entries: Pair<String, ByteArray>): Path {
        ZipOutputStream(path.outputStream()).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
            }
        }
        return path
    }

    @Test
    fun `archives are extracted the given number of times, skipping a single root and applying remap rules`() {
        val inner = zip(dir.resolve("inner.zip"), "lib-1.0/a.jar" to "jar".toByteArray(), "lib-1.0/README.md" to "doc".toByteArray())
        val middle = zip(dir.resolve("middle.zip"), "inner.zip" to inner.readBytes())
        // outer.zip holds middle.zip, which holds inner.zip, which holds two files under lib-1.0.
        zip(dir.resolve("outer.zip"), "middle.zip" to middle.readBytes())
        // The first input drops Markdown through remap, the second unpacks three levels, and the
        // third copies the archive unchanged.
        val run = factory(dir, """
            tasks.tree {
              by = layout-tree
              inputs = [
                { from = "inner.zip", to = "lib/", remap = [ "-**/*.md" ] },
                { from = "outer.zip", to = "deep/", extract = 3 },
                { from = "inner.zip", to = "kept/", extract = false }
              ]
            }
        """.trimIndent(), "make", "tree", "--output-dir", "$dir/out")
        assertEquals(0, run.exitCode, run.err)
        // a.jar sits right under lib/, so the single lib-1.0 root was skipped.
        assertEquals("jar", dir.resolve("out/lib/a.jar").readText())
        assertFalse(dir.resolve("out/lib/README.md").exists())
        // README.md survives under deep/, because the remap rule belongs only to the first input.
        assertTrue(dir.resolve("out/deep/README.md").exists())
        // extract = false keeps the archive whole.
        assertTrue(dir.resolve("out/kept/inner.zip").exists())
    }

    @Test
    fun `inputs that name nothing are refused`() {
        // A glob matching no file is expected to be refused.
        val noMatch = factory(dir, "tasks.tree { by = layout-tree, inputs = [ \"src/*.zzz\" ] }", "make", "tree")
        assertTrue("No files match src/*.zzz" in noMatch.err, noMatch.err)
        // An object input with only to is expected to be refused.
        val noSource = factory(dir, "tasks.tree { by = layout-tree, inputs = [ { to = x } ] }", "make", "tree")
        assertTrue("An input object must have either a 'from' or 'content' key." in noSource.err, noSource.err)
    }

    private fun serve(block: (String) -> Unit) {
        // Port 0 lets the system choose a free port, read back through address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only paths under /tool.sh are served; any other path, such as /missing/tool.sh, gets a
        // 404.
        server.createContext("/tool.sh") { exchange ->
            val body = "echo tool\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}")
        } finally {
            // stop(0) closes at once without waiting for exchanges.
            server.stop(0)
        }
    }

    @Test
    fun `a download whose hash fragment doesn't match is refused`() = serve { base ->
        val run = factory(dir, "tasks.tree { by = layout-tree, inputs = [ \"$base/tool.sh#00ff -> bin/\" ] }", "make", "tree")
        // The fragment 00ff is the expected hash, which the served body's digest can't equal.
        assertEquals(1, run.exitCode)
        // The message must start with the URL and the expected value, followed by the actual
        // digest.
        assertTrue(run.err.startsWith("Hash mismatch for $base/tool.sh#00ff - expected 00ff but got "), run.err)
    }

    @Test
    fun `a failed download is fetched from its mirror`() = serve { base ->
        val build = Build(dir.resolve("cache"), dir.resolve("data"), dir, "factory", IgnoreProgress) { emptySet() }
        // The first URL gets a 404, so with tryInOrder the download must fall back to the mirror.
        val download = DownloadTask(build, URI("$base/missing/tool.sh"), listOf(URI("$base/tool.sh")), tryInOrder = true)
        build.make(download, null)
        // The result holds the mirror's body.
        assertEquals("echo tool\n", download.result.readText())
    }
}
