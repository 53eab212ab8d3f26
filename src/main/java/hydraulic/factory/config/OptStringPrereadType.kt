package hydraulic.factory.config

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/** Captures the [String] type for reflective config reads. */
class OptStringPrereadType : TypeHolder<String, Type>()
