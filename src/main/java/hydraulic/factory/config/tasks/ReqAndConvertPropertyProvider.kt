/*
 * Reads a required config value for a delegated property, converts it once when the delegate is
 * created, and wraps the result so later reads return it. Missing values and converter failures
 * become Typesafe Config exceptions.
 */
package hydraulic.factory.config.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertPropertyProvider<T, D>(private val config: Config, private val type: Type, private val convert: (Any) -> Any) :
	PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<ExecTask.Run>>> {
	/**
	 * Leading underscores are stripped before kebab-casing, so _fooBar and fooBar read the same
	 * key.
	 */
	override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<ExecTask.Run>> = property.name.replace("^_+".toRegex(), "").toCasingStyle(CasingStyle.KEBAB_CASE).let { key ->
		config.read<Any?>(key, type)?.let { rawValue: Any ->
			try {
				convert(rawValue)
			} catch (e: Exception) {
				// Converter failures become BadValue with the value's origin; a missing or null
				// value falls through to Missing at the config's origin.
				throw ConfigException.BadValue(
					config.getValue(key).origin(),
					key,
					e.message ?: "$key failed validation (${e.javaClass.simpleName})",
					e
				)
			}
		} ?: throw ConfigException.Missing(config.origin(), key)
	}.let { ConvertedValueDelegate<Any?, List<ExecTask.Run>>(it) }
}
