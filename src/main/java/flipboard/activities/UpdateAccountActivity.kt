/*
 * Lets the signed-in user edit the name, username, bio, avatar and private-profile setting of
 * their "flipboard" account. onCreate fills the fields from that account and routes each edit to
 * updateSaveButtonState. That method validates the fields and enables or greys out the action-bar
 * save button. Saving sends the trimmed values through updateUserProfile, copies them onto the
 * local account object on success and closes the screen, or shows an error toast on failure. The
 * privacy switch works on its own, through a dialog that runs its own update.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import dialogs.LoadingDialog
import util.getColorCompat
import util.getThemeColor
import util.observeOnMain
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindActivityView
import flipboard.gui.lazyInteger
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAndRatePrompts
import res.R
import app.startup.IntentNavigator
import util.bindToActivity

class UpdateAccountActivity : BaseActivity() {
    private val nameEditText: EditText by bindActivityView(R.id.account_name)
    private val usernameEditText: EditText by bindActivityView(R.id.account_username)
    private val bioEditText: EditText by bindActivityView(R.id.account_bio)
    private val nameTextInput: TextInputLayout by bindActivityView(R.id.account_name_input)
    private val usernameTextInput: UsernameTextInput by bindActivityView(R.id.account_username_input)
    private val bioTextInput: TextInputLayout by bindActivityView(R.id.account_bio_input)
    private val privateToggleContainer: View by bindActivityView(R.id.account_private_toggle_container)
    private val privateToggleSwitch: CompoundButton by bindActivityView(R.id.account_private_toggle)
    private val actionBarButton: TextView by bindActivityView(R.id.action_bar_button)

    /**
     * These limits are resolved from integer resources on first use, and the validators compare
     * raw text lengths against them.
     */
    private val nameMaxLength: Int by lazyInteger(R.integer.name_max_length)
    private val bioMaxLength: Int by lazyInteger(R.integer.bio_max_length)

    /**
     * Assigned in onCreate only after the account lookup succeeds; it supplies the avatar URL sent
     * on save.
     */
    private lateinit var avatarChooserComponent: AvatarPicker

    /**
     * Validates the value in the bio text input field; displays an error if it's invalid.
     *
     * @return True if validation passed, false if failed.
     */
    private fun validateBio(): Boolean {
        // The untrimmed length is checked, so leading and trailing spaces count toward the limit
        // even though onSaveClicked trims them before sending.
        return if (bioEditText.text.length > bioMaxLength) {
            bioTextInput.error = getString(R.string.account_value_is_too_long_message)
            false
        } else {
            bioTextInput.error = null
            true
        }
    }

    /**
     * Validates the value in the name text input field; displays an error if it's invalid.
     *
     * @return True if validation passed, false if failed.
     */
    private fun validateName(): Boolean {
        // The blank check comes first, so a whitespace-only name always gets the valid-name
        // message, even one longer than nameMaxLength.
        return when {
            nameEditText.text.isBlank() -> {
                nameTextInput.error = getString(R.string.account_please_enter_valid_name_message)
                false
            }
            nameEditText.text.length > nameMaxLength -> {
                nameTextInput.error = getString(R.string.account_value_is_too_long_message)
                false
            }
            else -> {
                nameTextInput.error = null
                true
            }
        }
    }

    private fun onSaveClicked() {
        // The save click is ignored while the manager reports isTouchActive.
        if (FlipboardManager.instance.isTouchActive) {
            return
        }

        // Trimming happens here, after validation has already run on the untrimmed text.
        val fullName = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val username = usernameEditText.text.toString().trim()

        val avatarUrl = avatarChooserComponent.avatarUrl

        // Cancelling only dismisses the dialog; the update request keeps running and its
        // completion or error handler still runs.
        val progress = LoadingDialog(this@UpdateAccountActivity, R.string.saving)
        progress.setOnCancelListener { dialog ->
            dismissDialogSafely(dialog)
        }
        showDialogSafely(progress)
        FlipboardManager.instance
                .updateUserProfile(fullName, avatarUrl, bio, username)
                .observeOnMain()
                .doOnComplete {
                    // Copies the sent values onto the in-memory account object. If that account is
                    // gone by now, the copy is skipped and the screen still closes.
                    val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
                    if (account != null) {
                        account.screenname = username
                        account.name = fullName
                        account.user.description = bio
                        account.profileImageUrl = avatarUrl
                    }

                    dismissDialogSafely(progress)

                    finish()
                    onAfterBackPressed()
                }
                .doOnError {
                    dismissDialogSafely(progress)
                    // Connectivity is checked when the error arrives, so an offline failure gets
                    // its own message and every other failure gets the generic sign-up error.
                    val toastMessage = if (!FlipboardManager.instance.networkManager.isConnected) {
                        getString(R.string.no_connectivity_message)
                    } else {
                        getString(R.string.account_sign_up_message_error)
                    }
                    toastHelper.showError(toastMessage)
                }
                .bindToActivity(this)
                .subscribe()
    }

    override fun getScreenName(): String = "account_update"

    /**
     * Update the state of the save button in the action bar.
     */
    fun updateSaveButtonState() {
        // && short-circuits, so when the name fails the bio is not validated and keeps whatever
        // error it showed before. Username validity comes from UsernameTextInput's own
        // hasValidInput.
        val allEntriesValid = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = allEntriesValid
        // An enabled button uses the theme's brandRed attribute, while a disabled one uses the
        // fixed gray_medium color.
        val actionBarTextColor = if (allEntriesValid) {
            getThemeColor(this@UpdateAccountActivity, R.attr.brandRed)
        } else {
            getColorCompat(this@UpdateAccountActivity, R.color.gray_medium)
        }
        actionBarButton.setTextColor(actionBarTextColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have finished the activity; stopping here avoids inflating
        // the layout and binding views for a closing screen.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.activity_flipboard_account_update)

        // Every switch change goes through the privacy dialog. Both controls stay disabled while
        // the update runs and are re-enabled when it ends, and cancelling flips the switch back.
        privateToggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            UpdateAndRatePrompts.showProfilePrivacyDialog(this,
                    isChecked,
                    onUpdateBegin = {
                        privateToggleContainer.isEnabled = false
                        privateToggleSwitch.isEnabled = false
                    },
                    onUpdateEnd = {
                        privateToggleContainer.isEnabled = true
                        privateToggleSwitch.isEnabled = true
                    },
                    onUpdateCancel = {
                        privateToggleSwitch.toggle()
                    })
        }

        actionBarButton.setOnClickListener {
            onSaveClicked()
        }

        // Tapping anywhere on the row flips the switch, which then fires the change listener
        // above.
        privateToggleContainer.setOnClickListener {
            privateToggleSwitch.toggle()
        }

        // With no "flipboard" account there is nothing to edit, so the screen closes before any
        // field is filled or the avatar picker is created.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard") ?: run {
            finish()
            return
        }

        val avatarUploadSubtitle = findViewById<TextView>(R.id.update_account_avatar_subtitle)
        // The subtitle text is underlined through its paint instead of through styled text.
        avatarUploadSubtitle.paint?.apply {
            isUnderlineText = true
        }

        avatarChooserComponent = AvatarPicker(this, findViewById(R.id.update_account_avatar), avatarUploadSubtitle)

        // The text is set before the watcher is attached, so filling the field does not call
        // updateSaveButtonState.
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(text: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(account.screenname)
        // Username checks are left to UsernameTextInput, which reports state changes through this
        // callback instead of a text watcher.
        usernameTextInput.onStateChanged = {
            updateSaveButtonState()
        }

        bioEditText.setText(account.user.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(text: Editable) {
                updateSaveButtonState()
            }
        })

        privateToggleSwitch.isChecked = FlipboardManager.instance.currentUser.privateProfile

        // Opens the configured account-help URL after resolveUserString has processed it, passing
        // "profile" as the last argument.
        findViewById<View>(R.id.account_help).setOnClickListener {
            IntentNavigator.openUrlFragment(
                    this@UpdateAccountActivity,
                    null,
                    FlipboardManager.instance.resolveUserString(ConfigManager.config.getAccountHelpURLString()),
                    "profile")
        }
    }
}
