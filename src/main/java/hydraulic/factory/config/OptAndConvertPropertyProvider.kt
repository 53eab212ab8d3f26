/*
 * Reads one config entry when a delegated property is created, passes any non-null result through
 * convert, and wraps it in an OptAndConvertValue that returns it on every read. Lookup and
 * conversion both run inside provideDelegate, so a bad entry fails when the owning object
 * initializes the property.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptAndConvertPropertyProvider<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int?>> {

    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Int?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val opt = config.read<Any?>(name, type)
        val value = opt?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                // A conversion exception with no message still gets text, e.g. "port failed
                // validation (IllegalArgumentException)", and is rethrown as BadValue naming the
                // path, with the original exception as cause.
                val msg = e.message ?: "$name failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(name, msg, e)
            }
        }
        return OptAndConvertValue<T, D>(value) as ReadOnlyProperty<Any?, Int?>
    }
}
