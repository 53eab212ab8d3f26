/*
 * Loads the build file and defaults.conf into a BuildConfigFile whose view C is produced by
 * converters supplied by subclasses. It exposes that view and the tasks the file defines. The
 * loaded file is cached until refreshConfig clears it. The task set is built lazily from the first
 * load only, so a refresh does not rebuild it. The json command loads its own fresh copy,
 * bypassing the cache.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigUtilities
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.progress.IgnoreProgress
import java.nio.file.Path
import picocli.CommandLine

/** Base class for [BuildSystemApplication] implementations. */
@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class ConfiguredBuildSystemApplication<out C : BaseConfigView> : BuildSystemApplication() {
    /**
     * These pairs are copied into the loader only when a BuildConfigFile is created, so they take
     * effect only if set before the first load.
     */
    @CommandLine.Option(names = ["-K", "--key"], description = ["Adds additional keys to the build file that override those in the file."], paramLabel = "key=value", hideParamSyntax = true)
    var extraKeys = mutableMapOf<String, String>()

    private var _buildConfigFile: BuildConfigFile<C>? = null

    /**
     * Handed to constructConfigDefinedTasks as extra packages to search.
     */
    protected open val configDefinedTaskPackages: Set<String> = emptySet()


    /**
     * Evaluated once, so a later refreshConfig does not rebuild the task set.
     */
    private val configDefinedTasks by lazy {
        buildConfigFile.constructConfigDefinedTasks(build, configDefinedTaskPackages)
    }


    /**
     * Converters that turn a loaded [Config], together with its [ConfigOrigin], into the configuration view.
     */
    protected abstract val configViewConverters: List<(Config, ConfigOrigin) -> @UnsafeVariance C>

    /** The path of the defaults file, `defaults.conf` in the configuration directory. */
    open val defaultsPath: Path get() = pathToConfiguration.resolve("defaults.conf")

    /** Override this to customize the [VersionedConfigFileLoader]. */
    protected open fun VersionedConfigFileLoader<@UnsafeVariance C>.customizeConfigLoader() {}

    /**
     * Loads with progress tracking on first access and keeps the result until refreshConfig.
     */
    private val buildConfigFile: BuildConfigFile<C>
        get() {
            if (_buildConfigFile == null)
                _buildConfigFile = createBuildConfigFile(track = true)

            return _buildConfigFile!!
        }

    protected fun refreshConfig() {
        // The next read of buildConfigFile or config creates a new BuildConfigFile.
        _buildConfigFile = null
    }

    /**
     * track picks between the app's progressTracker and IgnoreProgress.
     */
    protected open fun createBuildConfigFile(track: Boolean): BuildConfigFile<@UnsafeVariance C> {
        return BuildConfigFile(buildFilePathOrDefault,
            defaultsPath,
            configViewConverters) {

            untrusted = untrustedBuildFile
            extraKeys.putAll(this@ConfiguredBuildSystemApplication.extraKeys)
            tracker = if (track) progressTracker else IgnoreProgress
            // Runs after the settings above, so overrides can change them.
            customizeConfigLoader()
        }
    }

    protected override val invokableTasks: Set<BuildTask> get() = configDefinedTasks

    /** The configuration corresponding to the entire file. */
    val config: C get() = buildConfigFile.view


    /**
     * Builds an uncached file, tracking progress only when a console is attached, and prints the
     * redacted config as JSON.
     */
    @CommandLine.Command(name = "json", description = ["Render the configuration to plain JSON."])
    fun json() {
        val json = ConfigUtilities.getJson(createBuildConfigFile(track = System.console() != null).result.redactedConfig)

        println(json)
    }
}
