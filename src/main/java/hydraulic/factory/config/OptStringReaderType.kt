/*
 * Empty TypeHolder subclass whose type property supplies the String? target for OptStringReader on
 * each read.
 */
package hydraulic.factory.config

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptStringReaderType : TypeHolder<String?, Type>()
