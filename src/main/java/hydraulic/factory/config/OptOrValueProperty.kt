/*
 * Delegate that reads its path from the config on every access and returns the given default
 * whenever that read yields null.
 */
package hydraulic.factory.config

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptOrValueProperty<V : Any>(
 private val config: Config,
 private val path: String,
 private val default: V
) : ReadOnlyProperty<Any?, V> {
	override fun getValue(thisRef: Any?, property: KProperty<*>): V {
		val value: V? = config.read(path, OptOrValuePropertyType().type)
		return value ?: default
	}
}
