/*
 * Joins layout-tree building from AbstractLayoutTreeTask with the remaining BuildTask members
 * delegated to a config-defined task, and takes imports from the config's "inputs" definitions.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

/** A layout tree task that takes its identity and settings from a config-defined task. */
class LayoutTreeTask(private val delegate: ConfigDefinedTask) : AbstractLayoutTreeTask(delegate.build, 1), BuildTask by delegate {
	/**
	 * Both supertypes supply build and dependencies, so Kotlin needs explicit overrides; these
	 * pick the layout-tree versions over the delegate's.
	 */
	override fun build(shell: Shell) = super<AbstractLayoutTreeTask>.build(shell)

	override val dependencies: TaskDependencies
		get() = super<AbstractLayoutTreeTask>.dependencies

	override fun calculateImports() =
		importFromInputDefinitions(InputDefinition.fromConfig("inputs", delegate.config))
}
