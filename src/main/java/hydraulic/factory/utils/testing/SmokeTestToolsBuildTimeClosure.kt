/*
 * Builds the message reporting how long a task's build took.
 */
package hydraulic.factory.utils.testing

internal class SmokeTestToolsBuildTimeClosure(private val task: String, private val fileNameBase: String, private val millis: Long) : () -> String {
    override fun invoke() = "Built $task from $fileNameBase.conf in $millis ms"
}
