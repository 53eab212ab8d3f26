/*
 * Builds a progress message naming the task, its conf file and, when given, the machine.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine

internal class SmokeTestToolsBuildClosure(private val task: String, private val fileNameBase: String, private val machine: Machine?) : () -> String {
    /**
     * With a null machine the suffix is dropped, e.g. "Building tree from smoke.conf".
     */
    override fun invoke() = "Building $task from $fileNameBase.conf" + (machine?.let { " for $it" } ?: "")
}
