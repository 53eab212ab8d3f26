/*
 * A JDK found on disk, whose home is its path; implementor, implementor version and source come
 * from its release file, and are null when that file wasn't read.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import java.nio.file.Path

/** The JDK that [JDK.detect] finds at [home], given as [pathToGet]. */
internal class DetectedJDK(
    home: Path,
    override val javaVersion: Runtime.Version,
    file: JDKReleaseFile?,
    override val modulesForLinking: List<String>,
    override val machine: Machine,
    override val pathToGet: Path
) : JDK {
    override val path: Path = home
    override val implementor = file?.implementor
    override val implementorVersion = file?.implementorVersion
    override val source = file?.source
}
