/*
 * Edit text that validates a username and reports the outcome through helper text and its color.
 * validateInput walks ordered checks: the signed-in account's own screen name, emptiness, length 3
 * to 15, allowed characters, then whether the stored CheckUsernameResponse matches the current
 * text and says it is available. Each result is kept in isValidInput. Changing allowEmptyInput
 * revalidates first and then fires onStateChanged, so listeners see the new state.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import res.ColorIds
import res.StringIds
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

class UsernameField
@JvmOverloads protected constructor(
        context: Context? = null,
        attrs: AttributeSet? = null
) : FLEditText(context, attrs) {
    // Colors are resolved lazily on first use, because they need the view's context.
    private val redColor by lazyColorForView(ColorIds.errorRed)
    private val grayColor by lazyColorForView(ColorIds.gray)
    private val colorGray: Int
        get() = grayColor
    private val colorRed: Int
        get() = redColor

    // The setter revalidates before notifying, so onStateChanged listeners read the updated helper
    // text.
    var allowEmptyInput = false
        set(value) {
            field = value
            validateInput()
            onStateChanged.invoke()
        }

    private var usernameResponse: CheckUsernameResponse? = null

    private var isValidInput = false

    var onStateChanged: () -> Unit = {}

    companion object {
        /**
         * Full match of 3 to 15 letters, digits or underscores: 'ab_1' passes, while 'ab' and
         * 'a-b1' fail.
         */
        private val USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        /**
         * Same character set from length 1, exposed to callers through partialPattern.
         */
        private val PARTIAL_USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        val partialPattern: Pattern
            get() = PARTIAL_USERNAME_PATTERN

        private fun isValidUsername(username: CharSequence) = !username.isBlank() && USERNAME_PATTERN.matcher(username).matches()
    }

    override fun validateInput(): Boolean {
        val input = text.toString()
        val response = usernameResponse
        // The first matching branch decides, so the own-name check comes before the length checks
        // and the response checks only run on well-formed input.
        return when {
            // current user
            input == FlipboardManager.instance.currentUser.getAccount("flipboard")?.screenname -> {
                setError(true, StringIds.usernameCurrent)
                true
            }
            // empty
            input.isEmpty() -> {
                if (allowEmptyInput) {
                    setError(true, StringIds.usernameOptional)
                    true
                } else {
                    setError(false, StringIds.usernameRequired)
                    false
                }
            }
            // too short
            input.length < 3 -> {
                setError(false, StringIds.usernameTooShort)
                false
            }
            // too long
            input.length > 15 -> {
                setError(false, StringIds.usernameTooLong)
                false
            }
            // invalid characters
            !isValidUsername(input) -> {
                setError(false, StringIds.usernameInvalidCharacters)
                false
            }
            // input differs from the checked username
            input != response?.username -> {
                setError(false, StringIds.usernameChecking, colorGray)
                false
            }
            // username is not available
            !response!!.available -> {
                setError(false, StringIds.usernameUnavailable)
                false
            }
            else -> {
                setError(true, StringIds.usernameAvailable)
                true
            }
        }.apply { isValidInput = this }
    }

    private fun setError(isSuccess: Boolean, helperTextRes: Int, colorRes: Int? = null) {
        setHelperText(context.getString(helperTextRes))
        // An explicit color wins; otherwise success uses gray and failure uses red.
        setHelperTextColor(colorRes ?: if (isSuccess) colorGray else colorRed)
    }
}
