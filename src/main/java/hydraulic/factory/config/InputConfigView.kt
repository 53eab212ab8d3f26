package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

class InputConfigView(obj: Config) {
    val from: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure<Any?, Any?>(true, obj)
    val content: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptClosure<Any?, Any?>(false, obj)
    val to: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure2<Any?, Any?>(true, obj)
    val remap: List<String>? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure3<Any?, Any?>(true, obj)

    val extract: Int? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptAndConvertClosure2<Any?, Any?>(obj, InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptAndConvertClosure().type) { InputDefinitionCompanionFromConfigObjectInputConfigViewExtractClosure2(it as ConfigValue) }

    val httpHeaders: Map<String, String> by OptOrPropertyProvider(true, obj, emptyMap())
}
