/*
 * Supplies the fixed message reported when a tree matches its golden file.
 */
package hydraulic.factory.utils.testing

internal object SmokeTestToolsAssertGoldenTreeClosure : () -> String {
    override fun invoke() = "The tree matches the golden file."
}
