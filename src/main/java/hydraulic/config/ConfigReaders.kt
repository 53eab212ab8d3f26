package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigUtil
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

object ConfigReaders {
    /** The value at [key] as [type], or null when it's absent or null. */
    @JvmStatic
    fun read(config: Config, key: String, type: Type): Any? {
        // Absent keys and keys set to null both read as null, so delegates can fall back to a
        // default.
        if (!config.hasPathOrNull(key) || config.getIsNull(key)) return null
        // Strips wildcards so that a captured java.util.List<? extends java.lang.String> matches
        // java.util.List<java.lang.String>.
        return when (val name = type.typeName.replace("? extends ", "")) {
            "java.lang.String" -> config.getString(key)
            "java.lang.Boolean", "boolean" -> config.getBoolean(key)
            "java.lang.Integer", "int" -> config.getInt(key)
            "java.util.List<java.lang.String>" -> config.getStringList(key)
            "java.util.Map<java.lang.String, java.lang.String>" -> config.getObject(key).mapValues { it.value.unwrapped().toString() }
            "java.util.Map<java.lang.String, java.util.List<java.lang.String>>" ->
                config.getObject(key).keys.associateWith { config.getStringList(ConfigUtil.joinPath(key, it)) }
            "com.typesafe.config.ConfigValue" -> config.getValue(key)
            "java.util.List<com.typesafe.config.ConfigValue>" -> config.getList(key).toList()
            else -> throw IllegalArgumentException("Can't read config values of type $name")
        }
    }
}

/**
 * The cast is unchecked: a value whose type doesn't match T only fails where it is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Config.read(path: String, type: Type): T = ConfigReaders.read(this, path, type) as T

/**
 * The anonymous TypeHolder subclass carries T's generic arguments, such as List<String>, into the
 * untyped read.
 */
inline fun <reified T> Config.read(path: String): T = read(path, object : TypeHolder<T, Type>() {}.type)

/** The config key of a property: its name without leading underscores, in kebab case. */
@PublishedApi
internal fun keyOf(propertyName: String) = propertyName.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

/** Reads the property's key, or null; with [preread] the value is read once, when the property is declared. */
inline fun <reified T> Config.opt(preread: Boolean = false): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> {
    // The type is taken once per delegate provider, not on each read.
    val type = object : TypeHolder<T, Type>() {}.type
    return PropertyDelegateProvider { _, property ->
        val key = keyOf(property.name)
        // With preread, a missing conversion fails when the property is declared; otherwise each
        // access reads the config again.
        if (preread) {
            val value = read<T?>(key, type)
            ReadOnlyProperty { _, _ -> value }
        } else ReadOnlyProperty { _, _ -> read<T?>(key, type) }
    }
}

/** Reads the property's key, or [default] when it's absent. */
inline fun <reified T> Config.optOr(default: T): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    val type = object : TypeHolder<T, Type>() {}.type
    return PropertyDelegateProvider { _, property ->
        val key = keyOf(property.name)
        // The default also replaces a key set to null, because read returns null for both cases.
        ReadOnlyProperty { _, _ -> read<T?>(key, type) ?: default }
    }
}
