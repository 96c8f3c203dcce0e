/*
 * Builds the change-email screen from an inflated layout and keeps its submit button in step with
 * live checks on the fields. Per-field watchers write error messages into the TextInputLayouts,
 * and a shared watcher added after them calls canSubmit, which reads those errors, to enable or
 * disable the button. The button and the keyboard's done or enter action both lead to submit,
 * which calls updateAccount. On success the user's services are refreshed and, when Smart Lock is
 * present and both the old and new emails are known, the stored credential is swapped before the
 * activity finishes. On failure the button is restored.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import app.login.GoogleSignInProvider
import app.login.SmartLockHelper
import app.messaging.NoOpConsumer
import util.RxUtils
import util.RxUtils.applyIoSchedulers
import util.RxUtils.toMainThread

/**
 * Presenter for the change-email screen. It shows the current email, validates the new email and
 * password as they are typed, and sends both through the updateAccount call on submit.
 */
class ChangeEmailPage(private val activity: FlipboardActivity) : GenericActivity.GenericPresenter {
    private val title = activity.getString(R.string.change_email)
    private val tag = "change_email"
    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailText = contentView.findViewById<TextView>(R.id.change_email_current)
    private val newEmailLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_new_input_layout)
    private val newEmailText = contentView.findViewById<TextView>(R.id.change_email_new)
    private val passwordLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_password_input_layout)
    private val passwordText = contentView.findViewById<TextView>(R.id.change_email_password)
    private val submitButton = contentView.findViewById<IconButton>(R.id.change_email_button)
    private val disabledBackgroundColor = RxUtils.getColor(activity, R.color.light_grey)
    private val enabledBackgroundColor = RxUtils.getColor(activity, R.color.brand_red)
    private val enabledTextColor = RxUtils.getColor(activity, R.color.white)
    private val disabledTextColor = RxUtils.getColor(activity, R.color.white_70)
    /**
     * Email of the "flipboard" account, read once at construction and null when there is no such
     * account; the new-email check compares against it, so re-entering the current address counts
     * as an error.
     */
    private val accountEmail: String?
    private val smartLockHelper: SmartLockHelper?

    init {
        // The helper exists only when Google sign-in is available, so every later use of it is
        // null-guarded.
        smartLockHelper = if (GoogleSignInProvider.isAvailable(activity)) SmartLockHelper(activity) else null
        accountEmail = FlipboardManager.instance.currentUser.findAccount("flipboard")?.email
        currentEmailText.text = accountEmail
        val missingEmailMessage = activity.getString(R.string.error_required_field)
        val invalidEmailMessage = activity.getString(R.string.error_invalid_email)

        newEmailText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val email = editable.toString()
                // The first matching case wins: "" gets the required-field message, "abc" the
                // invalid message, and an address equal to accountEmail also gets the invalid
                // message even though its format is valid.
                newEmailLayout.error = when {
                    email.isBlank() -> missingEmailMessage
                    !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> invalidEmailMessage
                    email == accountEmail -> invalidEmailMessage
                    else -> null
                }
            }
        })

        passwordText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val password = editable.toString()
                // A blank password reuses the required-field message that was fetched for the
                // email field.
                passwordLayout.error = if (password.isBlank()) missingEmailMessage else null
            }
        })

        val textChangeHandler = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateButtonState(canSubmit())
            }
        }
        // These are added after the per-field watchers, so each field's error is already updated
        // when canSubmit reads it.
        newEmailText.addTextChangedListener(textChangeHandler)
        passwordText.addTextChangedListener(textChangeHandler)
        // The event is null for plain IME actions, hence the null check; returning true consumes
        // the action, and false leaves default handling when the form cannot be submitted.
        newEmailText.setOnEditorActionListener { v, actionId, event ->
            if (canSubmit() && (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                submit()
                return@setOnEditorActionListener true
            }
            false
        }
        passwordText.setOnEditorActionListener { v, actionId, event ->
            if (canSubmit() && (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                submit()
                return@setOnEditorActionListener true
            }
            false
        }
        submitButton.setOnClickListener { submit() }
        // Both fields start empty, so the button starts disabled.
        updateButtonState(false)
    }

    override fun getView() = contentView

    override fun getTitle() = title

    override fun getPresenterName() = tag

    /**
     * Any result is passed on to the Smart Lock helper when it exists; any filtering by request
     * code happens inside the helper.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        smartLockHelper?.apply {
            handleActivityResult(requestCode, data)
        }
    }

    /**
     * Blank checks are needed besides the error checks, because an error stays null until its
     * field's watcher has run.
     */
    private fun canSubmit() = !newEmailText.text.isBlank() && !passwordText.text.isBlank() && newEmailLayout.error == null && passwordLayout.error == null

    private fun submit() {
        // Keyboard submissions reach this method too, so this check applies the button's clickable
        // state to them as well.
        if (!submitButton.isClickable) {
            return
        }
        RxUtils.hideKeyboard(contentView)
        // The loading state stays on success, because the activity finishes; only the failure
        // paths call showContent.
        submitButton.showLoading(activity.getString(R.string.generic_loading))
        // The password is captured here so that the same text is saved to Smart Lock after the
        // account update.
        val password = passwordText.text.toString()
        FlipboardManager.instance.flapClient.api.updateAccount(newEmailText.text.toString(), password)
                .toMainThread()
                .applyIoSchedulers()
                .doOnNext {
                    if (it.success) {
                        val flipboardManager = FlipboardManager.instance
                        // Refreshing services first means findAccount below returns the account
                        // with the new email.
                        flipboardManager.currentUser.updateServices(it.myServices)
                        val flipboardAccount = flipboardManager.currentUser.findAccount("flipboard")
                        val newFlipboardEmail = flipboardAccount?.email
                        // Replace the saved Smart Lock credential with the new email before closing
                        if (smartLockHelper != null && !accountEmail.isNullOrBlank() && !newFlipboardEmail.isNullOrBlank()) {
                            // The activity finishes from both the delete and the save callbacks,
                            // so it closes whether or not the delete succeeds.
                            smartLockHelper.deleteCredential(accountEmail) { success ->
                                if (success) {
                                    smartLockHelper.saveCredential(activity, newFlipboardEmail, password, 3000) {
                                        activity.finish()
                                    }
                                } else {
                                    activity.finish()
                                }
                            }
                            // Returning here skips the immediate finish, so the activity stays
                            // open until the credential callbacks run.
                            return@doOnNext
                        }
                        activity.finish()
                    } else {
                        // Being offline takes precedence over the server text; for example, when
                        // connected with a blank errormessage, the generic retry string is shown.
                        val error = when {
                            !FlipboardManager.instance.networkManager.isConnected -> activity.getString(R.string.error_no_connection)
                            it.errormessage.isNullOrBlank() -> activity.getString(R.string.generic_retry_error)
                            else -> it.errormessage
                        }
                        activity.toastHelper.showToast(error)
                        submitButton.showContent()
                    }
                }
                .doOnError {
                    // Errors in the stream only restore the button; no toast is shown on this
                    // path.
                    submitButton.showContent()
                }
                .subscribe(NoOpConsumer())
    }

    /**
     * Sets the enabled flag and picks the text and background tint colors for that state.
     */
    private fun updateButtonState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }
}
