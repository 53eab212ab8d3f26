/*
 * Reads an optional string at the stored path on every access and caches nothing, so each get
 * repeats the lookup with a freshly built OptStringAltReaderType as target.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringAltReader<T, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? =
        config.read(path, OptStringAltReaderType().type)
}
