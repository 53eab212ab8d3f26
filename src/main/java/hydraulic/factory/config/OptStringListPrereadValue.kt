/*
 * Returns a possibly null string list captured when the delegate was built; every read yields that
 * same list reference.
 */
package hydraulic.factory.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringListPrereadValue<T, V>(val value: List<String>?) : ReadOnlyProperty<Any?, List<String>?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): List<String>? = value
}
