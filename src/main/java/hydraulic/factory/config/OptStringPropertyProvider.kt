/*
 * Builds the delegate for an optional string property, choosing by the preread flag between
 * reading once now and reading on every access. Both branches derive the config path from the
 * property name with leading underscores removed and kebab casing applied, so "_user" maps like
 * "user".
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptStringPropertyProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(
        thisRef: Any?, property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String?> {
        return when {
            // Reading here makes a failing lookup surface while the owning object initializes, not
            // later at first access.
            preread -> OptStringPrereadValue<T, D>(
                config.read<String?>(
                    property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE),
                    OptStringPrereadType().type
                )
            )

            else -> OptStringReader<T, D>(
                config,
                property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE),
            )
        }
    }
}
