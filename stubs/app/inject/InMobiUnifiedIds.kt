package app.inject

/**
 * Stand-in for the InMobi unified ids (InMobi SDK not served here): only the members the app
 * calls. InMobi is unavailable, so no email is handed on and there are no ids to send.
 */
class InMobiUnifiedIds private constructor() {
    /** The unified ids as sent to flint; none without InMobi. */
    val unifiedIdsStringForFlint2: String?
        get() = null

    companion object {
        @JvmStatic
        val instance = InMobiUnifiedIds()

        @JvmStatic
        fun pushEmailToInMobi(email: String?) {
        }

        @JvmStatic
        fun resetUnifiedIds() {
        }
    }
}
