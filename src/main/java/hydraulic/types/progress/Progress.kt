package hydraulic.types.progress

import hydraulic.progress.ProgressReport

/** A report of how some work is going. */
interface Progress {
    val message: String?

    fun immutableReport(): ProgressReport

    /** Something that sends progress reports to a [Consumer]. */
    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }

    /**
     * A fun interface, so a lambda can serve as a consumer.
     */
    fun interface Consumer {
        fun accept(report: Progress)
    }
}
