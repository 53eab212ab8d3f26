/*
 * Turns an input's extract setting into an integer count: a boolean gives 1 or 0, a number is
 * truncated by toInt, and any other value type throws.
 */
package hydraulic.factory.config

import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

internal object InputConfigViewExtractClosure : (ConfigValue) -> Int {
    override fun invoke(value: ConfigValue): Int =
        when (value.valueType()) {
            ConfigValueType.BOOLEAN -> {
                if (value.unwrapped() as Boolean) 1 else 0
            }
            ConfigValueType.NUMBER -> {
                (value.unwrapped() as Number).toInt()
            }
            else -> {
                throw Exception("The extract property of an input must be a boolean or number.")
            }
        }
}
