/*
 * Derives a task's CLI name from its type, the same way BuildTask.cliName does.
 */
@file:JvmName("BuildTaskKt")

package hydraulic.factory.tasks

import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

inline fun <reified T : BuildTask> taskName():String {
  return T::class.simpleName!!.removeSuffix("Task").toCasingStyle(CasingStyle.KEBAB_CASE)
}
