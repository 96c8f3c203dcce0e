/*
 * Presenter for a change-password screen that inflates its own layout and checks two password
 * fields as the user types. Text watchers set an error on each field, then enable the update
 * button only when both fields are non-blank and have no error. Submitting, by button or by
 * keyboard Done or Enter, calls the changePassword API and handles the reply. On success it hides
 * the keyboard and, when Smart Lock exists and the Flipboard account has a screen name, replaces
 * the stored credential before finishing the activity. On failure it shows an error toast and
 * restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import util.RxUtils
import app.login.GoogleSignInProvider
import app.login.SmartLockHelper
import app.messaging.NoOpConsumer
import res.R

class UpdatePasswordPage(private val activity: FlipboardActivity) : GenericActivity.GenericPresenter {
    private val presenterTitle: String = activity.getString(R.string.update_password)
    /**
     * Inflated with no parent, so the root's layout attributes take effect only once something
     * attaches the view returned by getView.
     */
    @SuppressLint("InflateParams")
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

    override fun getPresenterName() = "update_password"

    override fun getTitle() = presenterTitle

    override fun getView() = view

    /**
     * These lookups need view to be declared above them, because Kotlin runs property initializers
     * and the init block in source order.
     */
    private val existingPasswordLayout: TextInputLayout = view.findViewById(R.id.update_password_existing_input_layout)
    private val existingPasswordEditText: EditText = view.findViewById(R.id.update_password_existing)

    private val newPasswordLayout: TextInputLayout = view.findViewById(R.id.update_password_new_input_layout)
    private val newPasswordEditText: EditText = view.findViewById(R.id.update_password_new)

    private val updateButton: IconButton = view.findViewById(R.id.update_password_button)
    /**
     * Resolved once at construction and reused on every setSubmitEnabled call.
     */
    private val disabledButtonTint: Int = RxUtils.resolveColor(activity, R.color.button_disabled_background)
    private val enabledButtonTint: Int = RxUtils.resolveColor(activity, R.color.button_enabled_background)
    private val enabledTextColor: Int = RxUtils.resolveColor(activity, R.color.button_enabled_text)
    private val disabledTextColor: Int = RxUtils.resolveColor(activity, R.color.button_disabled_text)

    /**
     * Null when GoogleSignInProvider reports it unavailable; all credential work below is then
     * skipped.
     */
    private val smartLock =
            if (GoogleSignInProvider.isAvailable(activity))
                SmartLockHelper(activity)
            else
                null

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only Smart Lock receives results; with no helper the result is dropped.
        smartLock?.handleActivityResult(requestCode, data)
    }

    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Acts on IME Done or an Enter key event, and only when neither field shows an error.
        // Returning false leaves the action unconsumed, so the default editor handling runs. The
        // button state is checked later by submitPasswordChange.
        val handled = (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) &&
                (existingPasswordLayout.error == null && newPasswordLayout.error == null)
        if (handled) {
            submitPasswordChange()
        }
        return handled
    }

    private fun handleButtonClick(v: View) {
        submitPasswordChange()
    }

    private fun submitPasswordChange() {
        // Submits only while the button is enabled and clickable. The button shows a loading state
        // until the request answers.
        if (updateButton.isEnabled && updateButton.isClickable) {
            updateButton.showLoading(activity.getString(R.string.updating_password))

            val flapClient = FlipboardManager.instance.flapClient
            // Captured before the request so the same value is saved to Smart Lock after success.
            val newPassword: String = newPasswordEditText.text.toString()
            val flapObservable = flapClient.api
                    .changePassword(existingPasswordEditText.text.toString(), newPassword)
            // The chain does nothing until subscribe below; NoOpConsumer takes the items, so all
            // handling sits in doOnNext and doOnError.
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(flapObservable))
                .doOnNext { response ->
                    if (response.success) {
                        RxUtils.hideKeyboard(newPasswordEditText)

                        val user = FlipboardManager.instance.currentUser.getAccount("flipboard")
                        // Smart Lock is updated only when there is both a helper and a screen
                        // name; otherwise the activity finishes at once.
                        if (user?.screenName != null && smartLock != null) {
                            smartLock.deleteCredential(user.screenName) { success ->
                                val username = if (success) user.screenName else user.email
                                // The activity finishes only after the save callback runs.
                                smartLock.saveCredential(activity, username, newPassword, InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT) { activity.finish() }
                            }
                        } else {
                            activity.finish()
                        }
                    } else {
                        val error = response.errormessage
                        val networkManager = FlipboardManager.instance.networkManager
                        // Being offline takes priority over any server message. When online, a
                        // null or blank errormessage falls back to the generic update error.
                        val errorMessage = if (!networkManager.isConnected) {
                            activity.getString(R.string.network_unavailable)
                        } else {
                            if (error == null || error.isBlank()) activity.getString(R.string.update_password_error) else error
                        }

                        activity.toastHelper.showError(errorMessage)
                        // Restores the button so the user can try again.
                        updateButton.showContent()
                    }
                }
                .doOnError {
                    // On a thrown error the button is restored without a toast.
                    updateButton.showContent()
                }
                .subscribe(NoOpConsumer())
        }
    }

    init {
        val mustNotBeEmpty: String? = activity.getString(R.string.field_required)
        // The minimum length is formatted into the message once, while the length check below
        // reads the config again on each edit.
        val smallerPassString: String? = activity.getString(R.string.password_too_short, ConfigManager.config.passwordMinLength)

        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password: String = s.toString()
                // Whitespace-only input counts as empty.
                existingPasswordLayout.error = if (password.isBlank()) {
                    mustNotBeEmpty
                } else {
                    null
                }
            }
        })
        
        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password: String = s.toString()
                newPasswordLayout.error = when {
                    password.isBlank() -> mustNotBeEmpty
                    // If passwordMinLength is 6, "abc12" (5 characters) gets the too-short
                    // message. A blank value gets the required-field message first.
                    password.length < ConfigManager.config.passwordMinLength -> smallerPassString
                    else -> null
                }
            }
        })

        // Registered after the per-field watchers, so on each change the errors are already
        // updated when this watcher reads them.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val isContentEnabled = !existingPasswordEditText.text.isBlank()
                        && !newPasswordEditText.text.isBlank()

                setSubmitEnabled(isContentEnabled && existingPasswordLayout.error == null
                        && newPasswordLayout.error == null)
            }
        }
        existingPasswordEditText.addTextChangedListener(textWatcher)
        newPasswordEditText.addTextChangedListener(textWatcher)

        val actionListener = TextView.OnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        existingPasswordEditText.setOnEditorActionListener(actionListener)
        newPasswordEditText.setOnEditorActionListener(actionListener)
        updateButton.setOnClickListener({ this.handleButtonClick(it) })

        // Starts disabled because the watchers fire only on edits, not for the initially empty
        // fields.
        setSubmitEnabled(false)
    }

    /**
     * Only isEnabled changes the button's behaviour; the text and tint colours are set by hand to
     * match it.
     */
    private fun setSubmitEnabled(enable: Boolean) {
        updateButton.isEnabled = enable
        if (enable) {
            updateButton.setTextColor(enabledTextColor)
            updateButton.setBackgroundTintColor(enabledButtonTint)
        } else {
            updateButton.setTextColor(disabledTextColor)
            updateButton.setBackgroundTintColor(disabledButtonTint)
        }
    }
}
