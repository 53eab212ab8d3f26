/*
 * Holds an already converted value and returns it, cast unchecked to V, on every property read.
 */
package hydraulic.factory.config.tasks

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
class ConvertedValueDelegate<T, V>(private val converted: Any) : ReadOnlyProperty<Any?, V> {
	override fun getValue(thisRef: Any?, property: KProperty<*>): V = converted as V
}
