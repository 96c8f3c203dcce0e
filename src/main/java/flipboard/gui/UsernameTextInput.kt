/*
 * Validates a username field as the user types and checks that the name is available on the
 * server. validate() runs the local rules and any cached server answer, shows either helper text
 * or an error, and stores the result in hasValidInput. Each text change runs validate() and
 * onStateChanged at once. Names that match the allowed pattern are also sent, after a 500 ms
 * pause, to a server check whose answer is cached in checkResponse, and validation runs again.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.google.android.material.textfield.TextInputLayout
import util.observeOnMain
import helpers.subscribeOnBackground
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import res.StringIds
import app.messaging.NoOpConsumer
import app.rx.TextWatcherObservable

/**
 * Username field that validates its input locally and checks its availability with the server.
 */
class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {

    /**
     * Read-only from outside; it changes only inside validate(), which is followed by an
     * onStateChanged call.
     */
    var hasValidInput = true
        private set
    /**
     * Last successful server answer; validate() uses it only while the field text still equals its
     * username.
     */
    private var checkResponse: CheckUsernameResponse? = null
    /**
     * Changing this re-runs validation and notifies listeners, because it decides whether an empty
     * field is valid.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }
    var onStateChanged: () -> Unit = {}

    /**
     * Positive results, and the neutral "checking" message through showDefaultMessage, appear as
     * helper text with the error cleared; failures appear as an error with the helper text
     * cleared.
     */
    private fun showStatus(checked: Boolean, messageResId: Int, showDefaultMessage: Boolean = false) {
        if (showDefaultMessage || checked) {
            setHelperText(context.getString(messageResId))
            setError(null)
        } else {
            helperText = null
            error = context.getString(messageResId)
        }
    }

    private fun validate(): Boolean {
        val username = editText?.text?.toString() ?: ""
        hasValidInput = when {
            // The account's current screenname is checked first, so it is valid without any local
            // or server check.
            username == FlipboardManager.instance.user.getAccount("flipboard")?.screenname -> {
                showStatus(true, StringIds.username_is_current)
                true
            }
            username.isEmpty() -> {
                if (allowEmptyInput) {
                    showStatus(true, StringIds.username_optional)
                    true
                } else {
                    showStatus(false, StringIds.username_required)
                    false
                }
            }
            // Length is checked before the pattern, so "ab" reports too short rather than invalid
            // characters.
            username.length < 3 -> {
                showStatus(false, StringIds.username_too_short)
                false
            }
            username.length > 15 -> {
                showStatus(false, StringIds.username_too_long)
                false
            }
            !isValidFormat(username) -> {
                showStatus(false, StringIds.username_invalid_characters)
                false
            }
            checkResponse != null && username == checkResponse!!.username -> {
                if (checkResponse!!.available) {
                    showStatus(true, StringIds.username_available)
                    true
                } else {
                    showStatus(false, StringIds.username_taken)
                    false
                }
            }
            else -> {
                // A name with a valid format that has no matching server answer yet counts as
                // invalid until a response arrives.
                showStatus(false, StringIds.username_checking, true)
                false
            }
        }
        return hasValidInput
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        editText?.apply {
            // This assignment replaces any other imeOptions flags set on the edit text.
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII

            TextWatcherObservable.textChanges(this)
                    .doOnNext {
                        validate()
                        onStateChanged()
                    }
                    .filter { isValidFormat(it) }
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .flatMap { input ->
                        FlipboardManager.instance.flapClient
                                .api
                                .checkUsername("$input")
                                .onErrorComplete()
                                .subscribeOnBackground()
                                .observeOnMain()
                                .filter { response -> text.toString() == response.username }
                                .doOnNext { response ->
                                    if (response.success) {
                                        // Failed responses are not cached, but validate() still
                                        // runs and reports the last known state.
                                        checkResponse = response
                                    }
                                    validate()
                                    onStateChanged()
                                }
                    }
                    .subscribe(NoOpConsumer<Any>())
        }
    }

    companion object {

        /**
         * Matches 3 to 15 letters, digits or underscores: "a_b" matches, while "a b" and "ab" do
         * not.
         */
        private val usernamePattern = "[a-zA-Z0-9_]{3,15}".toPattern()

        private fun isValidFormat(input: CharSequence): Boolean {
            return !input.isBlank() && usernamePattern.matcher(input).matches()
        }

        private val usernamePartialPattern = "[a-zA-Z0-9_]{1,15}".toPattern()
    }
}
