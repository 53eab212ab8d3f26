/*
 * Empty TypeHolder subclass whose fixed arguments, ConfigValue and Type, stay visible to
 * reflection through its generic superclass.
 */
package hydraulic.factory.config

import com.typesafe.config.ConfigValue

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptAndConvertType : TypeHolder<ConfigValue, Type>()
