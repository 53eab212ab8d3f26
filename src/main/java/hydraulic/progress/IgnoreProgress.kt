/*
 * Supplies a progress consumer that discards every report.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

/** Drops every report. */
object IgnoreProgress : Progress.Consumer {
    /**
     * Discarding is the default, so code can report without checking for a tracker.
     */
    override fun accept(report: Progress) = Unit
}
