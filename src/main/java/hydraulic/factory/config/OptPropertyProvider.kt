/*
 * Supplies read-only string delegates whose config key is the property name with leading
 * underscores removed and converted to kebab case. With preread set, the value is read once when
 * the delegate is created; otherwise each property access reads the config again.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * When preread is true, take a snapshot of the configuration setting, instead of reading from
 * the live config.
 */
class OptPropertyProvider<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String?> {
        val settingKey = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val value = config.read<String>(settingKey)
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> config.read(settingKey) }
        }
    }
}
