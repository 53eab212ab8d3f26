/*
 * Builds the delegate for an optional string-list property, using the preread flag to choose
 * between reading once now and reading on each access. Both branches turn the property name into
 * the config path by stripping leading underscores and applying kebab casing, so "_hosts" and
 * "hosts" share one path.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringListPropertyProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>?>> {

    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>,
    ): ReadOnlyProperty<Any?, List<String>?> {
        return when {
            // Reading here ties any lookup failure to object initialization; the reader branch
            // defers it until the property is first read.
            preread -> OptStringListPrereadValue<T, D>(
                config.read<List<String>?>(
                    property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE),
                    OptStringListPrereadType().type
                )
            )

            else -> OptStringListReader<T, D>(
                config,
                property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE),
            )
        }
    }
}
