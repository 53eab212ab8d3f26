/*
 * Function object returning any task's result untyped, as Any?, which may be null.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTaskWithResult

internal object ExecTaskVerifyTaskYieldsAPathResultTypeClosure : (BuildTaskWithResult<*>) -> Any? {
	override fun invoke(task: BuildTaskWithResult<*>): Any? = task.result
}
