/*
 * User error whose message names the task by cliName and its runtime class's simple name, saying
 * tasks of that type yield no path.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError

class InvalidDependency(foundTask: BuildTask): UserError(
  "Automatic argument dependency on ${foundTask.cliName} can't be satisfied " +
          "as tasks of type ${foundTask.javaClass.simpleName} don't yield a path."
)
