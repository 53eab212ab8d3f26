package hydraulic.factory.builds

/** Something whose summary goes into the cache keys of the tasks that depend on it. */
interface Summarizable {
    /**
     * The text becomes part of dependents' cache keys, so text that changes between runs reruns
     * them.
     */
    fun summarize(): String
}
