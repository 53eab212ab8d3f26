package hydraulic.utils.error

/** An error caused by the user's input, such as the build file: the application prints its message without a stack trace. */
open class UserError : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
    /**
     * Reuses the cause's message, so the user sees it unchanged.
     */
    constructor(cause: Throwable) : super(cause.message, cause)

    companion object {
        @JvmStatic
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
