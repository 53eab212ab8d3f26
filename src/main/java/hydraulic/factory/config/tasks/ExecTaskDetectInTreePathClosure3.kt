package hydraulic.factory.config.tasks

internal class ExecTaskDetectInTreePathClosure3(private val pathPart: String) : () -> String {
	override fun invoke() = "Caught exception trying to parse argument string '$pathPart' as path, ignoring"
}
