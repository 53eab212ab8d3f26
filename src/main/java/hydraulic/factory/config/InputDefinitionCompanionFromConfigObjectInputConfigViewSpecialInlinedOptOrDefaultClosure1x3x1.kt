package hydraulic.factory.config

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptOrDefaultClosure1x3x1 : TypeHolder<Map<String, String>, Type>()
