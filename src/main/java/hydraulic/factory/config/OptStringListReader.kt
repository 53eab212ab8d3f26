/*
 * Reads an optional string list at the stored path on every access and keeps no copy, so each get
 * repeats the lookup with a new OptStringListReaderType as target.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringListReader<T, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, List<String>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<String>? =
        config.read(path, OptStringListReaderType().type)
}
