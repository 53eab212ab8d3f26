/*
 * Holds one progress message as an immutable value.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

data class ProgressReport(override val message: String?) : Progress {
    /**
     * Already immutable, so it returns itself rather than a copy.
     */
    override fun immutableReport() = this

    fun withMessage(message: String?) = copy(message = message)
}
