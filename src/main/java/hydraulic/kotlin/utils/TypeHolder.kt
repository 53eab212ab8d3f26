package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures the type argument [T] of a subclass, for reflective reads; [R] is the kind of type it yields. */
open class TypeHolder<T, R> {
    /**
     * Only works in a subclass whose direct superclass is TypeHolder with concrete arguments, e.g.
     * object : TypeHolder<List<String>, Any>() {}. A plain instance fails this cast.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
