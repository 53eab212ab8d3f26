/*
 * Describes a JDK and detects one from a directory that holds a release file, either directly or
 * under Contents/Home. Machine and version come from the release file's OS fields, or else from
 * jmod describe on java.base.jmod; module names come from the jmods directory.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries

interface JDK : Gettable {
  val path: Path?

  val bundleRoot: Path?
    get() {
      // Only a macOS path ending in Contents/Home has a bundle root two levels up, so
      // /a/x.jdk/Contents/Home gives /a/x.jdk.
      val path = path ?: return null
      if (machine.os == OperatingSystems.macOS) {
        if (path.endsWith(Paths.get("Contents", "Home"))) {
          return path.resolve("..").resolve("..").normalize()
        }
      }
      return null
    }


  val javaVersion: Runtime.Version

  val implementor: String?
  val implementorVersion: String?

  val modulesForLinking: List<String>

  val source: String?


  val machine: Machine

  companion object {
    @JvmStatic
    fun detect(path: Path): JDK {

      val releaseFile = Paths.get("release")
      val home =
          if (path.resolve(releaseFile).isReadable()) path
          else if (path.resolve("Contents").resolve("Home").let { (it / releaseFile).isReadable() }) (path / "Contents" / "Home")
          else throw IllegalArgumentException("No JDK found because the file '$releaseFile' wasn't located.")

      val file = JDKReleaseFile.parseJDK(home)

      val modulesDir = home / "jmods"

      val (machine, version) = when {
        file?.osArch != null && file.osName != null -> {
          // The parts are joined with dots and lowercased: Linux, x86_64 and musl give
          // linux.x86_64.musl.
          var os = "${file.osName}.${file.osArch}"
          val libc = file.libc
          if (libc != null && libc != "default") {
            os += ".$libc"
          }
          Machine.parse(os.lowercase()) to file.javaVersion
        }

        modulesDir.exists() -> try {
          val baseJMod = modulesDir / "java.base.jmod"
          require(baseJMod.exists()) {
            "$baseJMod does not exist, bad JDK build"
          }

          val describe = Shell.at(Path.of(".")).use { sh ->
            sh.invoke<List<String>>(listOf("jmod", "describe", baseJMod.toString()))
          }
          val version = Runtime.Version.parse(describe.single { it.startsWith("java.base@") }.split('@')[1])
          val os =
              describe.single { it.startsWith("platform ") }.split(' ')[1].split('-').let { "${it[0]}.${it[1]}" }
                  .lowercase()
          Machine.parse(os) to version
        } catch (ex: IllegalArgumentException) {
          throw ex
        } catch (ex: IllegalStateException) {
          throw ex
        } catch (ex: Exception) {
          throw IllegalArgumentException("Directory does not seem to contain readable jmods", ex)
        }

        else -> throw IllegalArgumentException(
          "Attempt to find a JDK in $home failed, release file does not contain os name/arch and jmods not present."
        )
      }

      val jmods = if (modulesDir.exists()) {
        // java.base.jmod gives java.base, and with no jmods directory the list is empty.
        modulesDir.listDirectoryEntries("*.jmod").map { it.fileName.toString().removeSuffix(".jmod") }
      } else {
        emptyList()
      }

      return DetectedJDK(home, version, file, jmods, machine, path)
    }

  }
}
