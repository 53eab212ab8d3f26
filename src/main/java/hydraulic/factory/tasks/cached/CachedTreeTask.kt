package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import java.nio.file.Path

/** A cached task whose result is the directory tree it builds. */
abstract class CachedTreeTask(build: Build, version: Int = 1) : CachedBuildTask<Path>(build, version) {
    /**
     * The result is the entry directory itself, with nothing parsed.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry
}
