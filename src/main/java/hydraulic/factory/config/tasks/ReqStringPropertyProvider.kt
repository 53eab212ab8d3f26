/*
 * Supplies a String property delegate for a required config key derived from the property name.
 * The value is read once, when the delegate is provided, so a missing key fails at that point
 * rather than on first access.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqStringPropertyProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // The config key is the property name without leading underscores, in kebab case.
        val kebab = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        // A null read becomes ConfigException.Missing, which carries the config's origin and the
        // kebab-case key.
        return (ConfigReaders.read(config, kebab, object : TypeHolder<String, Type>() {}.type)
                ?: throw ConfigException.Missing(config.origin(), kebab)).let { value ->
            ReadOnlyProperty { _, _ -> value as String }
        }
    }
}
