/*
 * Tests JDK.detect on the running JVM's home and on homes built in a temporary folder. It checks
 * the version, machine, modules for linking and bundle root. The expected machine strings take the
 * host to be Linux with glibc, with the CPU name taken from cpu.
 */
package hydraulic.factory.jvm

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JDKTest {
    @TempDir
    lateinit var dir: Path

    private val javaHome = Paths.get(System.getProperty("java.home"))
    /**
     * os.arch values x86_64 and amd64 both map to amd64, and aarch64 maps to itself; any other
     * value gives null.
     */
    private val cpu = mapOf("aarch64" to "aarch64", "amd64" to "amd64", "x86_64" to "amd64")[System.getProperty("os.arch")]

    @Test
    fun `detect reads this machine's JDK from its release file`() {
        val jdk = JDK.detect(javaHome)
        // Only the feature release is compared, for example 21 out of 21.0.1.
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals("linux.$cpu.glibc", jdk.machine.toString())
        // For a home that is not inside a bundle, the path to fetch is the home itself, and
        // bundleRoot stays null.
        assertEquals(javaHome, jdk.pathToGet)
        assertTrue("java.base" in jdk.modulesForLinking, jdk.modulesForLinking.toString())
        assertNull(jdk.bundleRoot)
    }

    @Test
    fun `without the OS in the release file, detect reads the jmods`() {
        // The second home contains a space and an apostrophe in its path.
        for (home in listOf(dir.resolve("jdk"), dir.resolve("it's a jdk"))) {
            // The release file says 17 and has no OS_NAME or OS_ARCH, yet the version and machine
            // must match the running JVM. That can only come from the copied java.base.jmod.
            home.createDirectories().resolve("release").writeText("JAVA_VERSION=\"17\"\n")
            Files.copy(javaHome.resolve("jmods/java.base.jmod"), home.resolve("jmods").createDirectories().resolve("java.base.jmod"))
            val jdk = JDK.detect(home)
            assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
            assertEquals("linux.$cpu.glibc", jdk.machine.toString())
            // Only java.base.jmod was copied, so the module list is exactly that one.
            assertEquals(listOf("java.base"), jdk.modulesForLinking)
        }
    }

    @Test
    fun `a folder without a release file is no JDK`() {
        // A new temporary folder has no release file.
        assertThrows(IllegalArgumentException::class.java) { JDK.detect(dir) }
    }

    @Test
    fun `a macOS bundle's Contents-Home layout gives its bundle root`() {
        // The same Contents/Home layout is tried with OS_NAME Darwin and Linux. detect is given
        // the bundle folder, not the home, and only Darwin yields a bundleRoot.
        for ((os, bundle) in listOf("Darwin" to "mac.app", "Linux" to "linux.app")) {
            val home = dir.resolve("$bundle/Contents/Home").createDirectories()
            home.resolve("release").writeText("JAVA_VERSION=\"21.0.1\"\nOS_NAME=\"$os\"\nOS_ARCH=\"arm64\"\n")
            val jdk = JDK.detect(dir.resolve(bundle))
            assertEquals(if (os == "Darwin") dir.resolve(bundle) else null, jdk.bundleRoot)
        }
    }
}
