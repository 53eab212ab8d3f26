/*
 * Returns the value converted when the delegate was built on every read, without consulting the
 * config again.
 */
package hydraulic.factory.config

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptAndConvertValue<T, V>(
    private val converted: Any?,
) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = converted
}
