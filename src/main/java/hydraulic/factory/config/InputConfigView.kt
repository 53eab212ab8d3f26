/*
 * Presents one input section of a Typesafe Config as typed properties, each delegated to a
 * provider that holds the wrapped config.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

class InputConfigView(obj: Config) {
    val from: String? by OptStringPropertyProvider<Any?, Any?>(true, obj)
    val content: String? by OptPropertyProvider<Any?, Any?>(false, obj)
    val to: String? by OptStringAltPropertyProvider<Any?, Any?>(true, obj)
    val remap: List<String>? by OptStringListPropertyProvider<Any?, Any?>(true, obj)

    val extract: Int? by OptAndConvertPropertyProvider<Any?, Any?>(obj, OptAndConvertType().type) { InputConfigViewExtractClosure(it as ConfigValue) }

    /**
     * Read once, when the object is built, because preread is true; a null read becomes an empty
     * map.
     */
    val httpHeaders: Map<String, String> by OptOrPropertyProvider(true, obj, emptyMap())
}
