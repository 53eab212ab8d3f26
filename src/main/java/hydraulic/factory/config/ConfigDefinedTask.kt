/*
 * Represents a task declared in the config's tasks section; running it does nothing. Its display
 * name and description both prefer the optional description key. Otherwise the display name is
 * derived from cliName, and the description points to where the task is defined in the config.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import hydraulic.config.opt
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.shell.Shell
import java.nio.file.Paths
import java.util.ResourceBundle
import kotlin.io.path.relativeToOrSelf

class ConfigDefinedTask(val build: Build, override val cliName: String, val config: Config) : BuildTask {
    private val description: String? by config.opt(preread = true)
    private val origin = config.origin()

    /**
     * For example, kebab-case "package-app" is re-cased into natural-case words, while names
     * containing a dot or slash are kept as they are.
     */
    override val displayName = description ?:
        if ('.' !in cliName && '/' !in cliName) cliName.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.NATURAL_CASE)
        else cliName

    override fun description(translations: ResourceBundle?): String? {
        if (description != null) return description

        val fname = origin.filename()
        val line = origin.lineNumber()
        // lineNumber is -1 when it is unknown, and in that case the generic text is returned.
        if (fname != null && line != -1) {
            val path = Paths.get(fname)
            return "Task defined at ${path.relativeToOrSelf(build.originDirectory)}:$line"
        }

        return "Config-defined task"
    }

    /** [BuildTask.build] */
    override fun build(shell: Shell) {
    }

    override fun toString() = "$cliName: ${description(null)}"
}
