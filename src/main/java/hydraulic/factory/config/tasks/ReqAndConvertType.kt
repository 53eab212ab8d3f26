package hydraulic.factory.config.tasks

import com.typesafe.config.ConfigValue

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

/**
 * A [TypeHolder] for the target type
 */
@Suppress("unused")
class ReqAndConvertType: TypeHolder<ConfigValue, Type>()
