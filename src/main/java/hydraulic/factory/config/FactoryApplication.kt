package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.utils.error.UserError
import kotlin.system.exitProcess
import picocli.CommandLine

/** The factory command line: a build file's config-defined tasks, with no schema beyond [BaseConfigView]. */
@CommandLine.Command(name = "factory", description = ["Builds the tasks that a HOCON build file defines."])
class FactoryApplication : ConfiguredBuildSystemApplication<BaseConfigView>() {
    /**
     * Build files are read with the base view only, so no converter adds task-specific keys to it.
     */
    override val configViewConverters: List<(Config, ConfigOrigin) -> BaseConfigView> = listOf(::BaseConfigView)

    companion object {
        @JvmStatic
        fun main(args: Array<String>): Unit = exitProcess(execute(*args))

        /** Runs a command line as [main] does: a UserError or config error prints one line. Gives the exit code. */
        fun execute(vararg args: String): Int {
            val app = FactoryApplication()
            // Set before picocli parses anything, so code that reads BuildSystemApplication.app
            // during init sees this instance.
            BuildSystemApplication.app = app
            // use closes the app once execution ends, even when the exception handler has turned a
            // failure into exit code 1.
            return app.use {
                // init runs inside the execution strategy, so it runs only after the arguments
                // parse successfully.
                CommandLine(app)
                    .setExecutionStrategy { app.init(); CommandLine.RunLast().execute(it) }
                    .setExecutionExceptionHandler { e, _, _ ->
                        if (e is UserError || e is ConfigException) System.err.println(e.message) else e.printStackTrace()
                        // Any exception thrown while executing gives exit code 1.
                        1
                    }
                    .execute(*args)
            }
        }
    }
}
