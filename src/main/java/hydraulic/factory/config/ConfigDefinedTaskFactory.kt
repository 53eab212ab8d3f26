/*
 * Resolves the class named by a task config's `by` key and instantiates it reflectively. The `by`
 * value is tried first as a class name, then as a short kebab-case name turned into a `...Task`
 * class looked up in each registered package. The class must have a public one-argument
 * constructor that accepts a ConfigDefinedTask. fromGroup calls from once for each object-valued
 * entry, using the entry key as the CLI name. A package can only be registered once its class
 * loader has defined it.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.utils.error.UserError
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import org.tinylog.kotlin.Logger

/**
 * Creates a build task from a config snippet. Any of the tasks that can be created in this way
 * have a constructor that accepts a [ConfigDefinedTask] configuration object as a parameter.
 */
class ConfigDefinedTaskFactory(private val build: Build,
                               classLoader: ClassLoader? = null,
                               private val defaultTask: Class<BuildTask>? = null) {
    /**
     * Falls back to the loader that loaded this factory when none is passed.
     */
    private val classLoader = classLoader ?: this::class.java.classLoader
    private val packages = HashSet<Package>()


    init {
        val pkg = "hydraulic.factory.config.tasks"
        // Loading a class from the package makes the loader define it; without this,
        // getDefinedPackage below could return null.
        Class.forName(pkg + ".ExecTask")
        addScannedPackage(pkg)
    }


    fun addScannedPackage(name: String) {
        // Fails with IllegalArgumentException for a package the loader hasn't defined yet. The set
        // ignores duplicates.
        packages += requireNotNull(classLoader.getDefinedPackage(name)) { "Package $name not yet loaded." }
    }


    fun fromGroup(config: Config): List<BuildTask> {
        // Scalar or list entries are skipped. Each object entry's key becomes that task's CLI
        // name.
        return config.root().entries
                .filter { it.value.valueType() == ConfigValueType.OBJECT }
                .map {
                    from(it.key, (it.value as ConfigObject).toConfig())
                }
    }

    fun from(cliName: String, config: Config): BuildTask {
        try {
            // Used when the snippet has no `by` key.
            var cls: Class<out BuildTask>? = defaultTask

            if (config.hasPath("by")) {
                val by = config.getString("by")

                try {
                    // First, see if it's a fully qualified class name
                    cls = Class.forName(by, true, classLoader).asSubclass(BuildTask::class.java)
                } catch (_: ClassNotFoundException) {
                    // Otherwise, turn the by value, e.g. 'jib', into a class name, e.g. 'JibTask'
                    val className = "$by-task".splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE)
                    // Then, search the configured packages for that class name
                    for (pkg in packages) {
                        // HashSet iteration order is unspecified, so if two packages hold the same
                        // class name, whichever comes first wins.
                        val candidate = "${pkg.name}.$className"
                        try {
                            // asSubclass throws ClassCastException for a class that isn't a
                            // BuildTask, and only ClassNotFoundException is caught here.
                            cls = Class.forName(candidate, true, classLoader).asSubclass(BuildTask::class.java)
                            Logger.trace { "Searching for task class for $by, found $candidate" }
                            break
                        } catch (_: ClassNotFoundException) {
                            Logger.trace { "Searching for task class for $by, didn't find $candidate" }
                        }
                    }

                    // When nothing matched, cls still holds defaultTask, so this error is raised
                    // only when no default was given.
                    if (cls == null) {
                        throw UserError("Class name $className not found in any configured package (tried ${packages.joinToString()})")
                    }
                }
            }

            // Reached with null only when there is neither a `by` key nor a default task.
            if (cls == null) throw UserError("The 'by' key is missing in the task definition for $cliName")

            // cls.constructors lists public constructors only. The match needs exactly one
            // parameter whose declared type is ConfigDefinedTask or a supertype of it.
            @Suppress("UNCHECKED_CAST")
            val constructor = cls.constructors.firstOrNull { it.parameterCount == 1 && ConfigDefinedTask::class.java.isAssignableFrom(it.parameterTypes[0]) } as? Constructor<BuildTask>
                    ?: throw IllegalStateException("Task ${cls.name} doesn't have a compatible constructor - not meant to be config defined?")

            return constructor.newInstance(ConfigDefinedTask(build, cliName, config))
        } catch (ex: InvocationTargetException) {
            // Reflection wraps anything the constructor throws, so rethrowing the cause lets a
            // UserError from a task surface unchanged.
            throw ex.cause!!
        }
    }
}
