/*
 * Returns a possibly null string captured when the delegate was built; every read yields that same
 * value.
 */
package hydraulic.factory.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringAltPrereadValue<T, V>(val value: String?) : ReadOnlyProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = value
}
