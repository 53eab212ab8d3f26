/*
 * Renders a run as one command line: substituted arguments, then default redirections unless the
 * last argument already redirects, all joined by spaces.
 */
package hydraulic.factory.config.tasks

internal class ExecTaskRunExpandedCommandClosure(private val run: ExecTask.Run,
                                                  private val task: ExecTask) : () -> String {

    override fun invoke(): String {
        val list = run.argumentsWithDependencies.map { argWithDependency -> argWithDependency.maybeSubstitute() }.toMutableList()
        // An explicit final redirection takes precedence over the defaults, and last() needs at
        // least one argument.
        if (!list.last().startsWith('>')) {
            if (!run.usesConsole) list += ">log:debug"

            if (task.redirectStdoutTo != null) list += ">>${task.redirectStdoutTo}"

            if (task.redirectStderrTo != null) list += "2>>${task.redirectStderrTo}"
        }

        return list.joinToString(separator = " ") { if (it.contains(' ')) "'$it'" else it }
    }
}
