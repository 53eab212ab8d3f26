/*
 * Holds the reflected type Map<String, String> for config property reads.
 */
package hydraulic.factory.config

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptOrValuePropertyType : TypeHolder<Map<String, String>, Type>()
