package hydraulic.factory.tasks

import java.nio.file.Path

/** A task whose output `make` copies into the output directory. */
interface Gettable {
    /**
     * For cached tasks this is the cache entry directory, set while loading.
     */
    val pathToGet: Path
}
