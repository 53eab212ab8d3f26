package hydraulic.factory.config

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** What a command line printed, and its exit code. */
data class Outcome(val exitCode: Int, val out: String, val err: String)

/** Writes [buildConf] into [dir] and runs [args] on it as `main` does, with cache, data and conf dirs inside [dir]. */
fun factory(dir: Path, buildConf: String?, vararg args: String): Outcome {
    /**
     * Null writes nothing, leaving build.conf absent.
     */
    buildConf?.let { dir.createDirectories().resolve("build.conf").writeText(it) }
    val (out, err) = ByteArrayOutputStream() to ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    /**
     * System.out and System.err are process-wide, so calls must not overlap. The finally block
     * restores them even on a throw.
     */
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    val exitCode = try {
        // The fixed flags come first and keep the cache, data and conf dirs inside dir.
        FactoryApplication.execute(
            "-f", "$dir/build.conf", "--cache-dir", "$dir/cache", "--data-dir", "$dir/data", "--conf-dir", "$dir/conf", *args
        )
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
    return Outcome(exitCode, out.toString(), err.toString())
}
