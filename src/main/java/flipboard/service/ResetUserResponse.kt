/*
 * A response holding an optional action string. It means reset-user only when that string is
 * exactly "resetUser".
 */
package flipboard.service

data class ResetUserResponse(private val action: String?) {
    val isResetUser: Boolean
        get() = action == "resetUser"
}
