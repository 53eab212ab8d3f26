package hydraulic.factory.utils.testing

import hydraulic.shell.Shell
import java.nio.file.Path

/** Unpacks a .deb into the shell's directory. */
internal class SmokeTestToolsBuildAndCopyOutClosure(private val shell: Shell, private val debPath: Path) : () -> Unit {
    /**
     * Single quotes keep the path one literal argument even with spaces; dpkg-deb's output goes to
     * the debug log.
     */
    override fun invoke() = shell.invoke<Unit>("dpkg-deb -x '$debPath' . >log:debug")
}
