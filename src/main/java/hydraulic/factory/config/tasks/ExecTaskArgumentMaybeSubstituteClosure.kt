/*
 * Function object that builds a message naming an argument and its replacement only when invoked.
 */
package hydraulic.factory.config.tasks

internal class ExecTaskArgumentMaybeSubstituteClosure(
	private val argument: String,
	private val replacement: String
) : () -> String {
	override fun invoke() = "Replacing argument '$argument' with '$replacement"
}
