/*
 * Wraps the Google Identity password sign-in and password-saving flows, plus credential deletion
 * through the older Credentials client, behind callbacks for an activity. Retrieval and saving
 * each run in two stages: a Play services task yields a pending intent that is launched for a
 * result, and the host must later pass that result to handleActivityResult. handleActivityResult
 * matches the stored request code and fires the stored listener or callback. The pending request
 * codes and callbacks are the only state shared between the stages. They are reset to -1 and null
 * once a result is handled or launching fails. Deletion finishes through its own task listener.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.startup.SignInManager
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.auth.api.identity.SignInPassword
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import flipboard.util.FlipLogger

class SmartLockHelper(activity: FragmentActivity) {
    /**
     * -1 means no flow of that kind is pending; each field is set just before launching its intent
     * and cleared after the result or failure, so handleActivityResult can tell which flow a code
     * belongs to.
     */
    private var signInRequestCode = -1
    private var saveRequestCode = -1

    private var resultListener: ResultListener? = null
    private var onSaveComplete: (() -> Unit)? = null

    private val credentialsClient by lazy { Credentials.getClient(activity) }
    private val signInClient by lazy { Identity.getSignInClient(activity) }
    /**
     * Built lazily once and reused for every retrieval; it asks only for saved passwords.
     */
    private val signInRequest by lazy {
        BeginSignInRequest.builder().apply {
            setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions.builder()
                    .setSupported(true)
                    .build()
            )
            // With auto-select off, the system shows its chooser instead of picking a lone saved
            // credential on its own.
            setAutoSelectEnabled(false)
        }.build()
    }

    interface ResultListener {
        fun onSuccess(credential: SignInManager.UserCredential)
        fun onFailure()
    }

    /**
     * Listener and code are stored only after beginSignIn succeeds, so a failed task reports
     * through onRetrieveCredentialFailure without touching shared state; the activity-scoped
     * listeners are dropped once that activity stops.
     */
    fun startCredentialRetrieval(activity: Activity, requestCode: Int, resultListener: ResultListener) {
        signInClient.beginSignIn(signInRequest)
            .addOnSuccessListener(activity) { result ->
                try {
                    // Stored before launching so handleActivityResult can find them when the
                    // chooser returns.
                    this.resultListener = resultListener
                    signInRequestCode = requestCode

                    activity.startIntentSenderForResult(result.pendingIntent.intentSender, signInRequestCode, null, 0, 0, 0)
                } catch (e: IntentSender.SendIntentException) {
                    logDebug("retrieve credential startIntentSenderForResult exception", e)

                    // Rolls the stored state back so a later result carrying this code is not
                    // treated as a retrieval, then reports failure directly.
                    this.resultListener = null
                    signInRequestCode = -1
                    resultListener.onFailure()
                }
            }
            .addOnFailureListener(activity) { ex ->
                onRetrieveCredentialFailure(resultListener, ex)
            }
    }

    /**
     * Follows the same two stages as retrieval; the callback takes no success flag and runs once,
     * after the save UI returns, or at once if the save task fails or its intent cannot be
     * launched.
     */
    fun saveCredential(activity: Activity, email: String, password: String, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        Identity.getCredentialSavingClient(activity)
            .savePassword(
                SavePasswordRequest.builder().apply {
                    setSignInPassword(SignInPassword(email, password))
                }.build()
            )
            .addOnSuccessListener(activity) { result ->
                try {
                    onSaveComplete = onCredentialSaveComplete
                    saveRequestCode = requestCode

                    activity.startIntentSenderForResult(result.pendingIntent.intentSender, saveRequestCode, null, 0, 0, 0)
                    // Logged once the save UI has been launched, before the user has answered it.
                    logDebug("save credential success (for id: $email)")
                } catch (e: IntentSender.SendIntentException) {
                    logDebug("save credential startIntentSenderForResult exception", e)

                    onSaveComplete = null
                    saveRequestCode = -1
                    onCredentialSaveComplete()
                }
            }
            .addOnFailureListener(activity) { ex ->
                onSaveCredentialFailure(onCredentialSaveComplete, ex)
            }
    }

    /**
     * The credential is built from the id alone; the callback receives task.isSuccessful, and with
     * a null callback only the log line is written.
     */
    fun deleteCredential(usernameOrEmail: String, callback: ((Boolean) -> Unit)? = null) {
        val credential = Credential.Builder(usernameOrEmail).build()

        credentialsClient.delete(credential)
            .addOnCompleteListener { task ->
                onDeleteCredentialComplete(callback, usernameOrEmail, task)
            }
    }

    /**
     * @return true if requestCode matched saveRequestCode or signInRequestCode and handled; otherwise, false.
     */
    fun handleActivityResult(requestCode: Int, data: Intent?): Boolean {
        // Branch values are the current fields, so a code matches only the flow that stored it;
        // the sign-in branch is tested first.
        when (requestCode) {
            signInRequestCode -> {
                try {
                    val signInCredential = signInClient.getSignInCredentialFromIntent(data)
                    val password = signInCredential.password
                    // Only password credentials are passed on; a credential with a null password
                    // is reported as a failure.
                    if (password != null) {
                        logDebug("retrieve credential success (for id: ${signInCredential.id})")
                        resultListener?.onSuccess(
                            SignInManager.UserCredential(
                                signInCredential.id,
                                signInCredential.displayName,
                                password,
                                null,
                                true,
                                true
                            )
                        )
                    } else {
                        resultListener?.onFailure()
                    }
                } catch (e: ApiException) {
                    // Reading the credential from the result intent failed, so the listener gets a
                    // failure.
                    resultListener?.onFailure()
                }

                // Cleared on every outcome, so each retrieval delivers at most one callback.
                resultListener = null
                signInRequestCode = -1
            }
            saveRequestCode -> {
                // Save operation completed.
                onSaveComplete?.invoke()
                onSaveComplete = null
                saveRequestCode = -1
            }
            else -> return false
        }

        return true
    }

    companion object {
        private val logger = FlipLogger.create("SmartLock")

        // Writes a debug line when the SmartLock logger is enabled; the main logger uses the bare tag.
        private fun logDebug(message: String, throwable: Throwable? = null) {
            if (logger.isEnabled) {
                val tag = if (logger === FlipLogger.main) FlipLogger.defaultTag else FlipLogger.defaultTag + ": " + logger.name
                if (throwable != null) {
                    Log.d(tag, message, throwable)
                } else {
                    Log.d(tag, message)
                }
            }
        }

        private fun onSaveCredentialFailure(onCredentialSaveComplete: () -> Unit, ex: Exception) {
            logDebug("save credential failure", ex)
            onCredentialSaveComplete()
        }

        private fun onRetrieveCredentialFailure(resultListener: ResultListener, ex: Exception) {
            logDebug("retrieve credential failure", ex)
            resultListener.onFailure()
        }

        private fun onDeleteCredentialComplete(callback: ((Boolean) -> Unit)?, usernameOrEmail: String, task: Task<Void>) {
            logDebug("delete credential (for id: $usernameOrEmail), success? ${task.isSuccessful}")
            callback?.invoke(task.isSuccessful)
        }
    }
}
