/*
 * Maps an ExecTask.Run to its expanded command string.
 */
package hydraulic.factory.config.tasks

internal object ExecTaskSummarizeClosure: (ExecTask.Run) -> String {
  override fun invoke(line: ExecTask.Run) = line.expandedCommand
}
