package hydraulic.factory.utils.testing

internal object SmokeTestToolsAssertGoldenTreeClosure2x1 : () -> String {
    override fun invoke() = "The tree matches the golden file."
}
