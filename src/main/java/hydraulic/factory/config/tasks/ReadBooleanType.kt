package hydraulic.factory.config.tasks

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

/**
 * A [TypeHolder] for the target type
 */
@Suppress("unused")
class ReadBooleanType: TypeHolder<Boolean, Type>()
