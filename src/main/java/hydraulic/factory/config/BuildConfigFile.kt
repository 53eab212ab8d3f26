/*
 * Loads a versioned build config from a build file plus user defaults, converts loader failures
 * into UserErrors, and exposes the resulting view. All loading happens during construction. The
 * constructor seeds loader settings, runs the caller's customization, checks the file, and then
 * loads. result and view are set only if loading succeeds. constructConfigDefinedTasks later reads
 * the view's tasks section and the loader's untrusted flag.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ExecIncluder
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.assertExists
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import org.tinylog.kotlin.Logger

class BuildConfigFile<C : BaseConfigView>(
    buildFile: Path,
    userDefaultsPath: Path,
    converters: List<(Config, ConfigOrigin) -> C>,
    customization: VersionedConfigFileLoader<C>.() -> Unit
) {
    private val loader = VersionedConfigFileLoader<C>()
    val result: VersionedConfigFileLoader.Result<C>
    val view: C

    init {
        // If the app.dir property is unset, the key gets the literal text "null".
        loader.extraKeys["internal.resources-dir"] =
            System.getProperty("app.dir") ?: "null"
        loader.unimportantKeys += "internal"
        loader.addMissingSchemaVersion = true
        // Customization runs after the defaults above, so it can override them, and before load,
        // so its settings take effect.
        customization(loader)

        // This local is declared outside the try so the try can assign it once while every catch
        // rethrows, and the val fields are assigned only after it.
        @Suppress("LocalVariableName")
        val _result: VersionedConfigFileLoader.Result<C>
        try {
            assertExists(buildFile)
            UserError.verify(
                buildFile.isRegularFile() && buildFile.isReadable(),
                "Build config $buildFile isn't readable."
            )

            _result = try {
                loader.load(converters, buildFile, arrayOf(userDefaultsPath))
            } catch(e: UsingKeyFromFutureSchemaException) {
                throw UserError(
                    "Using the config key `${e.newKey}` requires you to set " +
                            "`${loader.schemaVersionKey}` to ${e.addedInVersion} or above."
                )
            }
        } catch (e: UserError) {
            // UserErrors, including those from the readability checks, pass through unchanged;
            // schema and exec-include failures are wrapped instead.
            throw e
        } catch (e: VersionedConfigFileLoader.SchemaException) {
            throw UserError(e)
        } catch (e: ExecIncluder.Disabled) {
            throw UserError(e)
        }

        result = _result
        view = result.view
    }

    /** Collects the tasks defined in the `tasks` section of the config. */
    fun constructConfigDefinedTasks(build: Build, userDefinedTaskPackages: Set<String>): Set<BuildTask> {
        // With no tasks path, the method returns no tasks and prints no warning.
        if (!view.outerConfig.hasPath("tasks")) return emptySet()

        val taskFactory = ConfigDefinedTaskFactory(build)
        userDefinedTaskPackages.forEach { taskFactory.addScannedPackage(it) }
        val tasks = view.outerConfig.getConfig("tasks")
        val cdts = taskFactory.fromGroup(tasks)

        // Tasks are built before this check, so the warning can report their count even though
        // none are returned.
        if (loader.untrusted) {
            PrintUtils.printWarning("Build has ${cdts.size} config defined task(s) which will be ignored due to the --untrusted flag.")
            return emptySet()
        }

        Logger.debug { "There are ${cdts.size} config defined task(s):\n${cdts.bulletedList { it.cliName }}" }

        return cdts.toSet()
    }
}
