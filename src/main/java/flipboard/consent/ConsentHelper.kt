/*
 * Runs the consent flow of the consent-management library for a FlipboardActivity. It builds the
 * library config once and creates a library instance per request. It turns library callbacks into
 * dialogs, an InMobi consent update and a signal on consentBus. tryRetrieveConsentStatus loads the
 * consent message and tryShowConsentPrivacyManager opens the privacy manager; each checks its
 * guard flag, sets it, then calls buildConsentLib, which wires createCallbacks and a lifecycle
 * observer. The flags loadingMessage and showingPrivacyManager are shared across all instances and
 * are cleared on dismiss, finish, error, activity destroy, or when the activity is not resumed as
 * the UI arrives. The consent properties query the library's stored data on every read, so they
 * reflect the last saved result.
 */
package flipboard.consent

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.inmobi.sdk.InMobiSdk
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.spConsentLibLazy
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.campaignApplies
import com.sourcepoint.cmplibrary.util.clearAllData
import com.sourcepoint.cmplibrary.util.userConsents
import app.settings.InternalToolsFragment
import dialogs.BaseDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger
import app.startup.CrashReporter
import app.messaging.MessageRelay
import org.json.JSONObject
import viewdialog.ViewDialogFragment

object ConsentHelper {
    private val log = FlipLogger.createLogger("consent", false)

    /**
     * Built once, when the object is first used, so the brand and the internal-tools staging and
     * campaign switches are read at that moment; toggling them later does not change this config.
     * Only campaigns whose switch is on are added, so with both off the config has no campaigns.
     */
    private val spConfig: SpConfig = config {
        addAccountId(1142)
        addPropertyId(if (FlipboardManager.instance.isBriefingBrand) 29608 else 29607)
        addPropertyName(if (FlipboardManager.instance.isBriefingBrand) "YOUR_SP_ALT_PROPERTY_NAME" else "YOUR_SP_PROPERTY_NAME")
        addCampaignsEnv(if (InternalToolsFragment.isStagingConsentEnvironment) CampaignsEnv.STAGE else CampaignsEnv.PUBLIC)
        if (InternalToolsFragment.isCcpaConsentEnabled) {
            addCampaign(CampaignType.CCPA)
        }
        if (InternalToolsFragment.isGdprConsentEnabled) {
            addCampaign(CampaignType.GDPR)
        }
    }

    /**
     * Each time consent becomes ready it receives an empty string; the payload carries nothing, so
     * only the emission itself has meaning.
     */
    val consentBus: MessageRelay<String> = MessageRelay()

    private fun buildConsentLib(activity: FlipboardActivity, restoring: Boolean): SpConsentLib {
        val spConsentLib by spConsentLibLazy {
            spConfig = ConsentHelper.spConfig
            // A consent ID of "0" counts as no user, and then authId is left unset.
            val consentId = FlipboardManager.instance.currentUser.consentId.takeIf { it != "0" }
            if (consentId != null) {
                authId = consentId
            }
            this.activity = activity
            // The restoring flag passes through to onUIReady, where it decides whether the phone
            // bottom sheet can be cancelled.
            spClient = createCallbacks(activity, restoring)
        }

        // On destroy the observer removes itself, disposes this library instance and clears both
        // guard flags, so a flow that never finished cannot block the next request from another
        // activity.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "dispose SpConsentLib")
                }
                spConsentLib.dispose()
                loadingMessage = false
                showingPrivacyManager = false
            }
        })
        return spConsentLib
    }

    private fun createCallbacks(activity: FlipboardActivity, restoring: Boolean): SpClient {
        // The progress dialog appears as soon as the callbacks are created and is dismissed in
        // onConsentReady, onUIReady or onError.
        activity.createProgressDialogBuilder().setCancelable(true).show()
        // onUIReady stores the presenter it creates here, one kind for phones and one for tablets,
        // so that onUIFinished can dismiss whichever exists.
        var internalMessagePresenterRef: CancelableBottomSheetDialog? = null
        var bottomSheetMessagePresenterRef: BaseDialogFragment? = null
        return object : SpClient {
            override fun onConsentReady(consent: SPConsents) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onConsentReady] >>")
                }
                activity.dismissProgressDialog()

                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "   CCPA applies: $isCcpaApplicable, consent: $ccpaConsent"
                    )
                }
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "   GDPR applies: $isGdprApplicable, consent: $gdprConsent"
                    )
                }

                // Example: GDPR applies and the stored GDPR string is non-empty, giving
                // gdpr_consent_available true, gdpr_consent set to that string and gdpr "1"; with
                // no string stored, gdpr_consent is omitted and the flag is false.
                val inMobiConsent = JSONObject().apply {
                    put("gdpr_consent_available", gdprConsent != null)
                    gdprConsent?.let {
                        put("gdpr_consent", it)
                    }
                    put("gdpr", if (isGdprApplicable) "1" else "0")
                }
                InMobiSdk.updateGDPRConsent(inMobiConsent)
                // Signals listeners after InMobi has been updated, so anything reacting to the
                // signal sees the ad SDK already holding the new consent.
                consentBus.send("")
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "<< [onConsentReady]")
                }
            }

            override fun onNoIntentActivitiesFound(url: String) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onNoIntentActivitiesFound]")
                }
            }

            override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[onAction] action type: ${consentAction.actionType.name}"
                    )
                }
                return consentAction
            }

            override fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onNativeMessageReady]")
                }
            }

            override fun onUIReady(view: View) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onUIReady]")
                }
                activity.dismissProgressDialog()
                // When the activity's fragments are not resumed, the view is dropped and both
                // guard flags are reset, so a later entry point may request the message again.
                if (!activity.isFragmentsResumed) {
                    loadingMessage = false
                    showingPrivacyManager = false
                    return
                }
                if (FlipboardManager.instance.isNotTablet) {
                    // -1 is MATCH_PARENT. The height equals the activity content height, and peek
                    // height is set to the same value, so the sheet opens fully expanded and
                    // cannot be dragged.
                    view.layoutParams = ViewGroup.LayoutParams(-1, activity.contentView.height)
                    view.setBackgroundColor(0)
                    val dialog = CancelableBottomSheetDialog(activity, ni.R.style.ConsentBottomSheetDialogTheme)
                    dialog.setContentView(view)
                    dialog.setDraggable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    // Cancelable only when restoring is true, which tryShowConsentPrivacyManager
                    // passes; the message loaded by tryRetrieveConsentStatus cannot be dismissed
                    // this way.
                    dialog.setCancelable(restoring)
                    dialog.behavior.setPeekHeight(activity.contentView.height)
                    // Any dismissal of the sheet clears the guard flags, so the next request is
                    // not skipped.
                    dialog.setOnDismissListener {
                        loadingMessage = false
                        showingPrivacyManager = false
                    }
                    internalMessagePresenterRef = dialog
                    internalMessagePresenterRef?.show()
                } else {
                    // On tablets the view fills a dialog fragment that can never be cancelled by
                    // the user; its dismiss listener clears the same flags as the phone path.
                    view.layoutParams = ViewGroup.LayoutParams(-1, -1)
                    view.setBackgroundColor(0)
                    val bottomSheetMessagePresenter = ViewDialogFragment(view)
                    bottomSheetMessagePresenter.setCancelable(false)
                    bottomSheetMessagePresenter.setCanceledOnTouchOutside(false)
                    bottomSheetMessagePresenter.setDialogListener(object : DialogListenerAdapter() {
                        override fun onDismiss(dialog: androidx.fragment.app.DialogFragment) {
                            loadingMessage = false
                            showingPrivacyManager = false
                        }
                    })
                    bottomSheetMessagePresenterRef = bottomSheetMessagePresenter
                    bottomSheetMessagePresenterRef?.show(activity.supportFragmentManager, "consent")
                }
            }

            override fun onUIFinished(view: View) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onUIFinished]")
                }
                // After dismissing the presenter, the view is detached from its parent because an
                // Android view can have only one parent, which leaves the library free to attach
                // it again.
                internalMessagePresenterRef?.dismiss()
                bottomSheetMessagePresenterRef?.dismiss()
                (view.parent as? ViewGroup)?.removeView(view)
            }

            override fun onSpFinished(sPConsents: SPConsents) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "[onSpFinished]")
                }
                // The flow is complete, so both guards are released.
                loadingMessage = false
                showingPrivacyManager = false
            }

            override fun onError(error: Throwable) {
                // Dismissing the dialog is posted to the main thread, since this callback does not
                // touch the UI directly.
                FlipboardManager.instance.runOnMainThread { activity.dismissProgressDialog() }
                // The flags are read here, before they are reset below. Example: loadingMessage
                // true gives "SourcePoint library failed to load when showing message". The
                // message case wins if both flags are set, and with neither set, the base text is
                // used alone.
                val errorMessage = buildString {
                    append("SourcePoint library failed to load")
                    if (loadingMessage) {
                        append(" when showing message")
                    } else if (showingPrivacyManager) {
                        append(" when showing privacy manager")
                    }
                }
                if (log.isEnabled) {
                    Log.d(
                        if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                        "[onError] $errorMessage",
                        error
                    )
                }
                CrashReporter.reportThrowable(error, errorMessage)
                loadingMessage = false
                showingPrivacyManager = false
            }
        }
    }

    // Guard against loading the consent message or the privacy manager twice
    private var loadingMessage = false

    private var showingPrivacyManager = false

    /**
     * Clears the library's stored data, then removes four CCPA keys from the default shared
     * preferences; after this, isConsentRequired reads false until a new flow stores consent.
     */
    fun clearAllConsentData(context: Context) {
        log.debug("[clearAllConsentData]")
        clearAllData(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit {
            remove("sp.ccpa.authId")
            remove("sp.ccpa.metaData")
            remove("sp.ccpa.ccpaApplies")
            remove("sp.ccpa.userConsent")
        }
    }

    // True once any CCPA or GDPR consent data is stored
    private val isConsentRequired: Boolean
        get() = isCcpaApplicable || ccpaConsent != null || isGdprApplicable || gdprConsent != null

    /**
     * Reads the stored library state on each access, so it is false until a flow has saved
     * campaign data.
     */
    val isCcpaApplicable: Boolean
        get() = campaignApplies(FlipboardManager.instance.appContext, CampaignType.CCPA)

    /**
     * An empty stored string is mapped to null, so "" counts the same as no consent.
     */
    val ccpaConsent: String?
        get() = userConsents(FlipboardManager.instance.appContext).ccpa?.consent?.uspstring?.ifEmpty { null }

    val isGdprApplicable: Boolean
        get() = campaignApplies(FlipboardManager.instance.appContext, CampaignType.GDPR)

    val gdprConsent: String?
        get() = userConsents(FlipboardManager.instance.appContext).gdpr?.consent?.euconsent?.ifEmpty { null }

    /**
     * && binds tighter than ||. Example: with the CCPA switch on, CCPA applying and no CCPA
     * string, isConsentRequired is true but the inner test fails, so the result is false. With the
     * switch off, the result is always true.
     */
    fun getCcpaConsentOk() = !InternalToolsFragment.isCcpaConsentEnabled || isConsentRequired && !(isCcpaApplicable && ccpaConsent == null)

    /**
     * Same rule as getCcpaConsentOk, applied to GDPR.
     */
    val isGdprConsentOk: Boolean
        get() = !InternalToolsFragment.isGdprConsentEnabled || isConsentRequired && !(isGdprApplicable && gdprConsent == null)

    /**
     * True when at least one campaign switch is on but no consent data has been stored yet.
     */
    fun shouldWaitForConsent(): Boolean {
        return (InternalToolsFragment.isCcpaConsentEnabled || InternalToolsFragment.isGdprConsentEnabled) && !isConsentRequired
    }

    @JvmStatic
    fun tryRetrieveConsentStatus(flipboardActivity: FlipboardActivity, restoring: Boolean = false): Boolean {
        val simpleName = flipboardActivity::class.java.simpleName
        if (!InternalToolsFragment.isGdprConsentEnabled && !InternalToolsFragment.isCcpaConsentEnabled) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (consent disabled)"
                )
            }
            return false
        }
        // restoring bypasses the already-stored check, so a stored consent can be loaded again.
        if (!restoring && isConsentRequired) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (consent status already retrieved)"
                )
            }
            return false
        }
        if (loadingMessage) {
            if (log.isEnabled) {
                Log.d(
                    if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                    "[tryRetrieveConsentStatus] entry point: $simpleName, skipping (already loading message)"
                )
            }
            return false
        }
        // The flag is set before the library is built, so a second call arriving during the load
        // is skipped.
        loadingMessage = true
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}",
                "[tryRetrieveConsentStatus] entry point: $simpleName, loading message, has Pagefold user ID: ${FlipboardManager.instance.currentUser.isValid()}"
            )
        }
        // Built with restoring false, so the phone sheet for this message is not cancelable.
        val consentLib = buildConsentLib(flipboardActivity, false)
        val consentId = FlipboardManager.instance.currentUser.consentId
        // "0" is sent as null, matching the authId rule in buildConsentLib.
        consentLib.loadMessage(consentId.takeIf { it != "0" })
        return true
    }

    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        // Only the privacy-manager guard is checked here; a message load in progress does not
        // block this call.
        if (showingPrivacyManager) {
            log.debug("[tryShowConsentPrivacyManager] skipping (already showing privacy manager)")
            return
        }

        var consentType: CampaignType
        // CCPA is checked first, so when both campaigns apply, the CCPA privacy manager is shown.
        when {
            InternalToolsFragment.isCcpaConsentEnabled && isCcpaApplicable -> consentType = CampaignType.CCPA
            InternalToolsFragment.isGdprConsentEnabled && isGdprApplicable -> consentType = CampaignType.GDPR
            else -> {
                log.debug("[tryShowConsentPrivacyManager] skipping (consent not needed)")
                return
            }
        }
        // Cleared again by the dismiss listeners, onSpFinished, onError or activity destroy.
        showingPrivacyManager = true
        log.debug("[tryShowConsentPrivacyManager] loading privacy manager for ${consentType.name}")
        val consentLib = buildConsentLib(activity, true)
        // The when has no else branch, so it must cover every CampaignType value.
        val messageId = when (consentType) {
            // The privacy manager message ID is chosen by campaign and by brand, giving four
            // possible IDs.
            CampaignType.CCPA -> if (FlipboardManager.instance.isBriefingBrand) "758439" else "758436"
            CampaignType.GDPR -> if (FlipboardManager.instance.isBriefingBrand) "758440" else "758457"
        }
        // Opens the privacy manager on the purposes tab for the chosen campaign.
        consentLib.loadPrivacyManager(messageId, PMTab.PURPOSES, consentType)
    }
}
