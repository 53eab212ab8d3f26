/*
 * Prints a message to standard error, prefixed with "Warning: ".
 */
package hydraulic.app.printables

object PrintUtils {
    @JvmStatic
    fun printWarning(message: String) = System.err.println("Warning: $message")
}
