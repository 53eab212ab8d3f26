package hydraulic.factory.config

import com.typesafe.config.Config

class InputConfigView(obj: Config) {
    val from: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure(true, obj)
    val content: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptClosure(false, obj)
    val to: String? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure2(true, obj)
    val remap: List<String>? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptDefaultClosure3(true, obj)

    val extract: Int? by InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptAndConvertClosure2(obj, InputDefinitionCompanionFromConfigObjectInputConfigViewSpecialInlinedOptAndConvertClosure().type, InputDefinitionCompanionFromConfigObjectInputConfigViewExtractClosure2)

    val httpHeaders: Map<String, String> by OptOrPropertyProvider(true, obj, emptyMap())
}
