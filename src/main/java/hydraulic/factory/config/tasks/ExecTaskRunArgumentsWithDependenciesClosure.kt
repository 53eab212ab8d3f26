/*
 * Turns a run's command string into its arguments: it splits the string with quoting, keeps each
 * piece's text, expands group tokens, then passes every token through the task's in-tree path
 * detection.
 */
package hydraulic.factory.config.tasks

import hydraulic.kotlin.utils.text.splitQuoted

internal class ExecTaskRunArgumentsWithDependenciesClosure(private val run: ExecTask.Run,
                                                            private val task: ExecTask) : () -> Sequence<ExecTask.Argument> {

    /**
     * The result is a Sequence, so these mapping steps run only when a caller iterates it.
     */
    override fun invoke(): Sequence<ExecTask.Argument> =

            run.cmd
                    .splitQuoted()
                    .map { it.first }

                    // Tokens starting with "..." name argument groups and expand to several arguments.
                    .flatMap { token ->
                        if (token.startsWith("...")) run.expandArgGroupToken(token, run.config) else listOf(token)
                    }

                    .map { task.detectInTreePath(it) }
}
