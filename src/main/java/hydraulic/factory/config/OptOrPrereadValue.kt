/*
 * Returns a non-null value supplied at construction on every read, never touching the config.
 */
package hydraulic.factory.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptOrPrereadValue<T, V>(val value: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any = value
}
