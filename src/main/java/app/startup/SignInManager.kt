/*
 * Drives sign-in, account creation, magic-link login and sign-out against the flap API, and
 * reports each outcome to a ResultListener and to usage, Firebase and Adjust analytics. Each entry
 * point builds an RxJava request, applies RxUtils schedulers and subscribes with a NoOpConsumer,
 * so results travel only through doOnNext and doOnError side effects. A successful response saves
 * server experiments, installs or updates FlipboardManager.instance.currentUser, and ends in
 * onSignedIn. A failure ends in notifyError, which submits a display_error event and then calls
 * the listener on the main thread. Password and service logins can first push pending user state
 * through upsyncBeforeSignIn.
 */
package app.startup

import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import core.R
import app.experiments.ExperimentsManager
import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.messaging.NoOpConsumer
import io.reactivex.rxjava3.core.Observable
import util.RxUtils

object SignInManager {

    /**
     * Each constant's name is reported as the "method" value in Firebase events and as target_id
     * in display_error events. serviceFromIdentifier never returns flipboard; only the email,
     * password and magic-link paths use it.
     */
    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    /**
     * Callbacks are always dispatched through runOnMainThread by notifyError or onSignedIn, never
     * directly from the Rx chain.
     */
    interface ResultListener {
        fun onError3(error: String?, userCredential: UserCredential?)
        fun onSuccess(serviceIdentifier: SignInMethod, isSignIn: Boolean, credential: UserCredential?)
    }

    /**
     * In this file, smartLockUsed is true exactly when smartLockIdToken is non-null, and
     * savedCredential is always false. onSignedIn reads both flags to fill the
     * smart_lock_usage_type field.
     */
    class UserCredential(val email: String, val username: String?, val password: String,
                         val smartLockIdToken: String?, val smartLockUsed: Boolean, val savedCredential: Boolean)

    @JvmStatic
    fun trackActivation(navFrom: String) {
        /**
         * A Branch-enabled build files the event under branch_firstlaunch instead of firstlaunch.
         */
        val category = if (FlipboardManager.instance.isBranchEnabled) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
        val event = UsageEvent.create(UsageEvent.EventAction.activated, category)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)

        // Each attribution value is reported once, then cleared
        val attribution = DeepLinkAttribution
        val method = attribution.method
        if (method != null) {
            event.set(UsageEvent.CommonEventData.method, method)
            attribution.method = null
        }

        val sectionIdentifier = attribution.sectionId
        if (sectionIdentifier != null) {
            event.set(UsageEvent.CommonEventData.section_id, sectionIdentifier)
            attribution.sectionId = null
        }

        val referUrl = attribution.referUrl
        if (referUrl != null) {
            event.set(UsageEvent.CommonEventData.refer_url, referUrl)
            attribution.referUrl = null
        }

        val originalUrl = attribution.url
        if (originalUrl != null) {
            event.set(UsageEvent.CommonEventData.url, originalUrl)
            attribution.url = null
        }

        /**
         * The Adjust tracker fields are set unconditionally, even when they are null, unlike the
         * attribution fields above.
         */
        event.set(UsageEvent.CommonEventData.tracker_token, AdjustTracker.token)
        event.set(UsageEvent.CommonEventData.ad_campaign, AdjustTracker.adCampaign)
        event.set(UsageEvent.CommonEventData.ad_group, AdjustTracker.adGroup)
        event.submit()

        OnboardingPrefs.setOnboardingState(3)

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", bundle)

        val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * When the build is Briefing Plus and the current session holds a syncingState, it pauses sync
     * and returns putUserState(state).flatMap { observable }. The login request then runs only
     * after the state upload emits. In every other case the observable is returned unchanged.
     */
    private fun upsyncBeforeSignIn(observable: Observable<UserInfo>): Observable<UserInfo> {
        var result = observable

        if (FlipboardManager.instance.isBriefingPlus) {
            // Push the pending user state before the sign-in request runs
            val session = FlipboardManager.instance.currentUser
            // The lambda returns true as the result of applyStateChange.
            session.applyStateChange {
                session.syncPaused = true
                true
            }

            session.syncingState?.let {
                // The pending state is cleared before the upload starts, so it is pushed at most
                // once even if the sign-in is retried. If the upload fails, it is reported to
                // CrashReporter and not re-queued.
                session.syncingState = null
                result = session.putUserState(it).doOnError { t ->
                    CrashReporter.reportThrowable(
                            RuntimeException("Error upsyncing state before creating an account", t))
                }.flatMap { observable }
            }
        }

        return result
    }

    /**
     * Shared by the email and magic-link flows, both of which treat the result as a sign-in
     * (isSignIn true).
     */
    private fun handleUserInfo(userInfo: UserInfo, credential: UserCredential?, resultListener: ResultListener) {
        if (userInfo.success) {
            ExperimentsManager.saveServerExperiments(userInfo.experiments)
            // If the response nests a userInfo object, that object supplies the identity;
            // otherwise the top-level response is used.
            val actualUserInfo = userInfo.userInfo ?: userInfo

            val userSession = UserSession(actualUserInfo.userid)
            userSession.updateServices(actualUserInfo.myServices)
            userSession.magazines = actualUserInfo.magazines
            // The new session must be installed as currentUser before fetchMagazines and syncDown,
            // because those calls go through FlipboardManager.instance.currentUser.
            FlipboardManager.instance.currentUser = userSession
            FlipboardManager.instance.currentUser.fetchMagazines()
            FavoritesManager.loadFavorites().subscribe(NoOpConsumer())
            FlipboardManager.instance.currentUser.syncDown { session, syncState, body ->
                onSyncComplete(resultListener, credential, session, syncState, body)
            }
        } else {
            // The codes 1102 and 1107 set accountExists, which decides both the message and
            // whether the credential is passed back to the listener.
            val accountExists = (userInfo.errorcode == 1102) ||
                    (userInfo.errorcode == 1107)
            val loginError = if (accountExists) {
                userInfo.loginDetails
            } else {
                null
            }
            // For example, errorcode 1102 with loginDetails.error 3111 shows the server's
            // errormessage. Code 1102 with any other detail shows uname_exists_signin_error. Code
            // 500 shows failed_signup_generic_message with a null credential.
            val attachedPassword = accountExists && loginError?.error == 3111
            val message = if (accountExists) {
                if (attachedPassword) {
                    userInfo.errormessage
                } else {
                    FlipboardManager.instance.appContext.getString(R.string.uname_exists_signin_error)
                }
            } else {
                FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
            }

            notifyError(resultListener, SignInMethod.flipboard, message, userInfo.errorcode.toString(), true,
                    if (accountExists) credential else null)
        }
    }

    /**
     * Only the terminal states SYNC_FAILED and SYNC_SUCCEEDED finish sign-in, so a failed sync
     * still counts as signed in. The session and body arguments are ignored.
     */
    private fun onSyncComplete(resultListener: ResultListener, credential: UserCredential?, session: UserSession,
                               syncState: UserSession.SyncState, body: Any?) {
        if (syncState == UserSession.SyncState.SYNC_FAILED || syncState == UserSession.SyncState.SYNC_SUCCEEDED) {
            FlipboardManager.instance.clearFirstLaunch()
            onSignedIn(resultListener, SignInMethod.flipboard, true, credential)
        }
    }

    @JvmStatic
    fun hasPendingAccountDetails() =
            FlipboardManager.instance.currentUser.isLoggedOut ||
            FlipboardManager.instance.preferences.getBoolean("pref_pending_account_details", false)

    fun notifyError(resultListener: ResultListener, method: SignInMethod, message: String?, type: String?,
                            isSignIn: Boolean, credential: UserCredential? = null) {
        // The display_error event is submitted on the calling thread before the listener is
        // notified.
        trackDisplayError(type, method, isSignIn)

        FlipboardManager.instance.runOnMainThread {
            resultListener.onError3(message, credential)
        }
    }

    private fun onSignedIn(resultListener: ResultListener, method: SignInMethod, isSignIn: Boolean,
                           credential: UserCredential?) {
        // isSignIn picks the Firebase event name: true gives logged_in, and false gives
        // created_account.
        val eventName = if (isSignIn) "logged_in" else "created_account"
        val bundle = Bundle()
        bundle.putString("method", method.name)
        // The smart_lock_usage_type field is present only when Smart Lock was used. Its value is
        // "saved_credential" or "sign_in_hint", depending on savedCredential.
        if (credential?.smartLockUsed == true) {
            bundle.putString("smart_lock_usage_type",
                    if (credential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(eventName, bundle)
        FlipboardManager.instance.runOnMainThread {
            resultListener.onSuccess(method, isSignIn, credential)
        }
    }

    fun logInWithPassword(usernameOrEmail: String, password: String, username: String?, smartLockIdToken: String?,
                          resultListener: ResultListener) {
        val service: String
        // The service name sent to login depends only on whether the build is Briefing Plus.
        if (FlipboardManager.instance.isBriefingPlus) {
            service = "briefing_plus"
        } else {
            service = "flipboard"
        }

        val userInfoObservable = FlipboardManager.instance.flapClient.api.login(usernameOrEmail, username, password, null, service, smartLockIdToken)
        val finalObservable = RxUtils.applySchedulers(userInfoObservable)
                .doOnNext { userInfo ->
                    if (userInfo.success) {
                        ExperimentsManager.saveServerExperiments(userInfo.experiments)

                        // If the response nests a userInfo object, that object supplies the
                        // userid, services and magazines.
                        val actualUserInfo = userInfo.userInfo ?: userInfo
                        val userId = actualUserInfo.userid
                        // When a different user logs in, a fresh session replaces currentUser, and
                        // services and magazines are applied only after its sync reaches a
                        // terminal state. When the same user logs in again, the existing session
                        // is updated immediately.
                        if (userId != FlipboardManager.instance.currentUser.uid) {
                            val session = UserSession(userId)
                            // The callback reads FlipboardManager.instance.currentUser when it
                            // runs rather than using the local session, so it updates whatever
                            // session is current at that moment.
                            session.syncDown { _, it, _ ->
                                if (it == UserSession.SyncState.SYNC_FAILED || it == UserSession.SyncState.SYNC_SUCCEEDED) {
                                    val userSession = FlipboardManager.instance.currentUser
                                    userSession.updateServices(actualUserInfo.myServices)
                                    userSession.magazines = actualUserInfo.magazines
                                    val cred = UserCredential(usernameOrEmail, username, password, smartLockIdToken,
                                            smartLockIdToken != null, false)
                                    // userInfo.hasToc is passed as the isSignIn argument, so it
                                    // decides between the logged_in and created_account events.
                                    onSignedIn(resultListener, SignInMethod.flipboard, userInfo.hasToc, cred)
                                }
                            }
                            FlipboardManager.instance.currentUser = session
                        } else {
                            val userSession = FlipboardManager.instance.currentUser
                            userSession.updateServices(actualUserInfo.myServices)
                            userSession.magazines = actualUserInfo.magazines
                            val cred = UserCredential(usernameOrEmail, username, password, smartLockIdToken, smartLockIdToken != null, false)
                            onSignedIn(resultListener, SignInMethod.flipboard, userInfo.hasToc, cred)
                        }
                    } else {
                        // A server-side failure passes the server's errormessage with a null type.
                        // A thrown error passes a null message.
                        notifyError(resultListener, SignInMethod.flipboard, userInfo.errormessage, null, false)
                    }
                }
                .doOnError { _ -> notifyError(resultListener, SignInMethod.flipboard, null, null, false) }

        // The upsync wraps the whole chain. An upload error therefore stops the login request from
        // being subscribed and never reaches the doOnError above.
        upsyncBeforeSignIn(finalObservable).subscribe(NoOpConsumer())
    }

    fun logInWithService(serviceIdentifier: String, token: String, firstName: String?, lastName: String?,
                         isSignIn: Boolean, resultListener: ResultListener) {
        // An unsupported identifier throws IllegalArgumentException to the caller here, before any
        // token check or listener callback.
        val method = serviceFromIdentifier(serviceIdentifier)
        // A blank token, such as "" or "  ", is reported as empty_token without making any
        // request.
        if (token.isBlank()) {
            notifyError(resultListener, method, null, UsageEvent.EventDataType.empty_token.name, isSignIn)
            return
        }

        val userInfoObservable = if (isSignIn) {
            FlipboardManager.instance.flapClient.api.loginWithService(serviceIdentifier, token, firstName, lastName)
        } else {
            FlipboardManager.instance.flapClient.api.createAccountWithService(serviceIdentifier, token, firstName, lastName)
        }

        // The upsync sits inside the scheduled chain here. A failed state upload therefore reaches
        // this doOnError, and the login request is skipped.
        RxUtils.applySchedulers(upsyncBeforeSignIn(userInfoObservable)).doOnNext { userInfo ->
            if (userInfo == null) {
                notifyError(resultListener, method, "Unexpected null response from flap", "empty_flap_response", isSignIn)
            } else if (userInfo.success) {
                ExperimentsManager.saveServerExperiments(userInfo.experiments)
                // clearFirstLaunch runs only for sign-in, not for account creation. As in the
                // password flow, hasToc supplies the isSignIn flag.
                FlipboardManager.instance.loginUser(userInfo) { _, _, _ ->
                    if (isSignIn) {
                        FlipboardManager.instance.clearFirstLaunch()
                    }
                    onSignedIn(resultListener, method, userInfo.hasToc, null)
                }
            } else {
                notifyError(resultListener, method, userInfo.errormessage, userInfo.errorcode.toString(), isSignIn)
            }
        }.doOnError { throwable ->
            notifyError(resultListener, method, throwable.message, throwable.message, isSignIn)
        }.subscribe(NoOpConsumer())
    }

    fun signIn(usernameOrEmail: String, password: String, smartLockIdToken: String?, createAccount: Boolean,
               resultListener: ResultListener) {
        // Username is left null; a non-null Smart Lock token marks the credential as Smart
        // Lock-used.
        val credential = UserCredential(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        signInWithCredential(credential, createAccount, resultListener)
    }

    fun signInWithCredential(userCredential: UserCredential, createAccount: Boolean,
                             resultListener: ResultListener) {
        RxUtils.applySchedulers(FlipboardManager.instance.flapClient.api
                .loginWithEmail(userCredential.email, userCredential.password,
                        if (createAccount) true else null))
                .doOnNext { result -> handleUserInfo(result, userCredential, resultListener) }
                .doOnError {
                    // When the device is offline, the listener gets connect_failure_message; any
                    // other error gets the generic signup failure string.
                    val message = if (!FlipboardManager.instance.networkManager.isConnected) {
                        FlipboardManager.instance.appContext.getString(R.string.connect_failure_message)
                    } else {
                        FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
                    }

                    notifyError(resultListener, SignInMethod.flipboard, message, null, true)
                }
                .subscribe(NoOpConsumer())
    }

    fun signInWithMagicLink(email: String, token: String, resultListener: ResultListener) {
        // Passes a null credential, so even when the account already exists the listener gets no
        // credential back.
        RxUtils.applySchedulers(FlipboardManager.instance.flapClient.api.loginWithMagicLink(email, token))
                .doOnNext { result -> handleUserInfo(result, null, resultListener) }
                .doOnError {
                    val message = if (!FlipboardManager.instance.networkManager.isConnected) {
                        FlipboardManager.instance.appContext.getString(R.string.connect_failure_message)
                    } else {
                        FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
                    }

                    notifyError(resultListener, SignInMethod.flipboard, message, null, true)
                }
                .subscribe(NoOpConsumer())
    }

    /**
     * Maps only the four third-party identifiers; "googleplus" becomes google. Any other value,
     * including "flipboard", throws.
     */
    fun serviceFromIdentifier(serviceIdentifier: String) =
            when (serviceIdentifier) {
                "twitter" -> SignInMethod.twitter
                "facebook" -> SignInMethod.facebook
                "googleplus" -> SignInMethod.google
                "samsung" -> SignInMethod.samsung
                else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
            }

    /**
     * onRequestFinish receives null on success and a message string on failure. That includes
     * network errors, which are mapped to the offline or generic string.
     */
    fun requestMagicLink(email: String, onRequestFinish: (String?) -> Unit) {
        RxUtils.applyRequestPolicy(RxUtils.applySchedulers(FlipboardManager.instance.flapClient.api.requestMagicLink(email)))
                .doOnNext { result ->
                    if (result.success) {
                        onRequestFinish.invoke(null)
                    } else {
                        val userExists = (result.errorcode == 1102) ||
                                (result.errorcode == 1107)
                        val errorMessage = if (userExists) {
                            FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
                        } else {
                            FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
                        }
                        onRequestFinish.invoke(errorMessage)
                    }
                }
                .doOnError {
                    val message = if (!FlipboardManager.instance.networkManager.isConnected) {
                        FlipboardManager.instance.appContext.getString(R.string.connect_failure_message)
                    } else {
                        FlipboardManager.instance.appContext.getString(R.string.failed_signup_generic_message)
                    }
                    onRequestFinish.invoke(message)
                }
                .subscribe(NoOpConsumer())
    }

    fun trackDisplayError(type: String?, signInMethod: SignInMethod, isSignIn: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        // target_id carries the SignInMethod constant itself, and nav_from records "signin" or
        // "signup" from isSignIn.
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup")
        usageEvent.submit()
    }

    fun signOut(silent: Boolean, navFrom: String) {
        // A silent sign-out skips activation tracking, the onboarding state change and default
        // sections. The first-launch, session-flag and preference cleanup below always runs.
        if (!silent) {
            if (FlipboardManager.instance.isBriefingPlus) {
                trackActivation(navFrom)
            } else {
                OnboardingPrefs.setOnboardingState(3)
            }
            FirstLaunchManager.addDefaultSections()
        }

        FlipboardManager.instance.apply {
            clearFirstLaunch()
            setSessionFlag(false)
            // apply() writes the removal of key_playstore_flipit_redirect asynchronously.
            preferences.edit().remove("key_playstore_flipit_redirect").apply()
        }
    }

    /** Whether sign-in opens AccountLoginActivity; this build has no other sign-in screen. */
    @JvmStatic
    fun isAccountLoginEnabled(): Boolean = true
}
