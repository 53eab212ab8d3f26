/*
 * Loads a build file into a typed view chosen by its schema version. Keys from the command line
 * take precedence over the file, and the file over each existing defaults file, in array order.
 * The merged config is resolved before the version is read. A missing version picks the newest
 * converter, the last in the list. The result pairs the view with a copy of the config that lacks
 * the unimportant subtrees.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigOriginFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import hydraulic.progress.IgnoreProgress
import hydraulic.types.progress.Progress
import java.nio.file.Path
import kotlin.io.path.exists

/** Loads a HOCON build file whose schema version picks the converter that makes its view. */
class VersionedConfigFileLoader<C> {
    /** Keys set over those of the file, such as those given with `-K`. */
    val extraKeys = mutableMapOf<String, String>()

    /** Subtrees left out of [Result.redactedConfig]. */
    val unimportantKeys = mutableSetOf<String>()
    /**
     * When set, a file without a version gets the chosen one written into its config, so the
     * redacted config records it.
     */
    var addMissingSchemaVersion = false

    /** When set, `include "#!command"` is refused. */
    var untrusted = false
    var tracker: Progress.Consumer = IgnoreProgress
    var schemaVersionKey = "schema-version"

    class Result<C>(val view: C, val redactedConfig: Config)

    class SchemaException(message: String) : Exception(message)

    fun load(converters: List<(Config, ConfigOrigin) -> C>, buildFile: Path, defaultsFiles: Array<Path>): Result<C> {
        val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder(buildFile.toAbsolutePath().parent, untrusted))
        var config = ConfigFactory.parseMap(extraKeys, "command line keys")
            .withFallback(ConfigFactory.parseFile(buildFile.toFile(), options))
        for (defaults in defaultsFiles.filter { it.exists() })
            config = config.withFallback(ConfigFactory.parseFile(defaults.toFile()))
        /**
         * Resolving after all layers are merged lets substitutions refer to keys from any of them.
         */
        config = config.resolve()

        /**
         * With three converters and no version key, version is 3 and converter index 2 is used.
         */
        val version = if (config.hasPath(schemaVersionKey)) config.getInt(schemaVersionKey) else converters.size
        if (version !in 1..converters.size)
            throw SchemaException("$schemaVersionKey is $version but must be between 1 and ${converters.size}.")
        if (addMissingSchemaVersion && !config.hasPath(schemaVersionKey))
            config = config.withValue(schemaVersionKey, ConfigValueFactory.fromAnyRef(version))

        val view = converters[version - 1](config, ConfigOriginFactory.newFile(buildFile.toString()))
        return Result(view, unimportantKeys.fold(config) { c, key -> c.withoutPath(key) })
    }
}
