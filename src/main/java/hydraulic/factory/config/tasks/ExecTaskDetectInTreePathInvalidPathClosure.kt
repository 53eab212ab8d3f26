/*
 * Function object that builds, on demand, a message about an argument that could not be parsed as
 * a path.
 */
package hydraulic.factory.config.tasks

internal class ExecTaskDetectInTreePathInvalidPathClosure(private val pathPart: String) : () -> String {
	override fun invoke() = "Caught exception trying to parse argument string '$pathPart' as path, ignoring"
}
