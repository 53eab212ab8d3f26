package hydraulic.factory.tasks.cached

import java.nio.file.Path

/** Something whose output is kept in a disk cache entry, under a key made of [version] and [cacheKey]. */
interface DiskCacheable<T> {
    /**
     * CachedBuildTask requires this to be at least 1.
     */
    val version: Int
    val cacheKey: String

    /** Builds the result from a complete cache entry. */
    fun loadFrom(cacheEntry: Path): T
}
