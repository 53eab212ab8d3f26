/*
 * Builds the delegate for a map-valued config property. The config key is the property name in
 * kebab case, and a default is used when nothing is read.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrPropertyProvider(
 private val preread: Boolean,
 private val config: Config,
 private val default: Map<String, String>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<String, String>>> {
	override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Map<String, String>> {
		val name = property.name.trimStart('_') // Leading underscores are not part of the config key
		val kebabName = name.toCasingStyle(CasingStyle.KEBAB_CASE)
		
		// With preread, the read and fallback happen once, when the delegate is provided;
		// otherwise OptOrValueProperty repeats them on every get.
		if (preread) {
			val value: Map<String, String> = config.read(kebabName, OptOrPrereadType().type) ?: default
			@Suppress("UNCHECKED_CAST")
			return OptOrPrereadValue<Any?, Any?>(value) as ReadOnlyProperty<Any?, Map<String, String>>
		}
		
		return OptOrValueProperty(config, kebabName, default)
	}
}
