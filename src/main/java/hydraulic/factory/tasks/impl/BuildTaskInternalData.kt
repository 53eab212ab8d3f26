package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import java.util.WeakHashMap
import org.tinylog.Logger

/**
 * extra information that builds keep about build tasks, for example when they have unavailable dependency subgraphs.
 */
class BuildTaskInternalData(val buildTask: BuildTask) {
    /**
     * arbitrary keyed values attached to this build task
     */
    val userKeys by lazy {
        // Created on first use. It is the map behind [BuildTask.extraData].
        mutableMapOf<String, Any>()
    }

    val autoDeps by lazy { AutoDependencies(buildTask) }
    var determinedUnavailability: BuildTask.Unavailable? = null
    var unavailabilityWasCalculated = false

    /**
     * calculates which dependency subgraphs are unavailable and why, breaking optional dependencies on them. the first of the unavailabilities is stored and returned
     */
    fun calculateUnavailability(): BuildTask.Unavailable? {
        // The result is computed once. Later calls return it even if dependency fields have
        // changed since.
        if (unavailabilityWasCalculated)
            return determinedUnavailability

        // Each dependency's own calculated unavailability is used, else its declared one. The
        // first non-null found is stored before any are dropped.
        buildTask.dependencies.mapNotNull { unavailableDep ->
            val unavailability = unavailableDep.calculatedUnavailability()
            if (determinedUnavailability == null) determinedUnavailability = unavailability
            (unavailableDep to unavailability).takeIf { unavailability != null }
        }.toMutableList().apply {
            listIterator().apply {
                while (hasNext()) {
                    // break every optional reference to the unavailable dependency; if any exist, it no longer counts
                    val (unavailableDep, unavailability) = next()

                    // Matches fields by exact runtime class that are optional, i.e. not final.
                    val handles = dependencyHandles(buildTask).filter { (clazz, isOptionalDep, _) ->
                        clazz == unavailableDep.javaClass && isOptionalDep
                    }.map { it.third }

                    handles.forEach { varHandle ->
                        val target = varHandle.get(buildTask) as BuildTask?
                        if (target == unavailableDep) {
                            Logger.debug { "Breaking optional dependency on unavailable subgraph: ${buildTask.displayName} -> ${target!!.displayName}: $unavailability" }
                            varHandle.set(buildTask, null)
                        }
                    }

                    // An unavailable dependency with matching optional fields no longer counts
                    // against this task.
                    if (handles.isNotEmpty())
                        remove()
                }
            }

            // The task becomes available only when every unavailable dependency was optional.
            // Otherwise the first unavailability found is kept.
            if (isEmpty())
                determinedUnavailability = null
        }
        unavailabilityWasCalculated = true

        return determinedUnavailability
    }

    companion object {
        /**
         * Weak keys let the data go away with its task. All access is synchronized on the map.
         */
        private val map = WeakHashMap<BuildTask, BuildTaskInternalData>()

        /**
         * @return the associated [BuildTaskInternalData] object for the given [forTask], creating one if needed
         */
        operator fun get(forTask: BuildTask) = synchronized(map) {
            map.getOrPut(forTask, { BuildTaskInternalData(forTask) })
        }

        /**
         * Unavailability from dependencies takes precedence over the task's declared
         * [BuildTask.unavailability].
         */
        fun BuildTask.calculatedUnavailability() = get(this).calculateUnavailability() ?: unavailability
    }
}
