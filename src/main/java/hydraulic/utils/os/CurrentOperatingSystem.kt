/*
 * Tells whether the os.name property names a Windows system.
 */
package hydraulic.utils.os

object CurrentOperatingSystem {
    @JvmStatic
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
