/*
 * Defines the contract for a build step that runs against a Shell, plus default metadata derived
 * from the implementing class's simple name. That name, with any trailing "Task" removed, feeds
 * cliName, displayName and the resource-bundle key used by description, so renaming a class
 * changes all three. Dependencies and extraData are looked up per instance through
 * BuildTaskInternalData, and displayName appends the DISPLAY_LABEL value from extraData when one
 * is present.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.shell.Shell
import java.util.ResourceBundle

interface BuildTask {
  fun build(shell: Shell)

  val usesNetwork: Boolean get() = false
  val usesConsole: Boolean get() = false

  val dependencies: TaskDependencies
    get() = BuildTaskInternalData[this].autoDeps

  val unavailability: Unavailable?
    get() = null

  private fun getClassNameWithoutTaskSuffix(): String = this::class.java.simpleName.removeSuffix("Task")

  val cliName: String
    get() = getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.KEBAB_CASE)

  open class Unavailable(val reason: String) {
    override fun toString() = reason
  }

  class DisabledByConfiguration @JvmOverloads constructor(
    val key: String,
    message: String = "Disabled by configuration key $key"
  ) : Unavailable(message)

  val extraData: Map<String, Any>
    get() = BuildTaskInternalData[this].userKeys

  fun description(translations: ResourceBundle?): String? =
    translations?.let {
      val key = "tasks." + getClassNameWithoutTaskSuffix() + ".description"
      // The key is built from the class name, so CompileTask reads "tasks.Compile.description"; a
      // missing key or a null bundle gives null rather than throwing.
      if (it.containsKey(key)) it.getString(key)
      else null
    }

  val displayName: String get() =
    getClassNameWithoutTaskSuffix().toCasingStyle(CasingStyle.NATURAL_TITLE_CASE).let { name ->
      extraData[DISPLAY_LABEL]?.let { "$name $it" } ?: name
    }

  companion object {
    const val DISPLAY_LABEL = "display-label"
  }

}
