/*
 * Reads the Play install referrer once and turns its query parameters into app state.
 * readInstallReferrer waits on the RxBus for the first Ready event, then connectReferrerClient
 * opens the referrer service and passes a non-blank referrer string to handleReferrer.
 * handleReferrer may lengthen a flipit link, whose outcome UrlLengthenSuccess or UrlLengthenError
 * pushes to LengthenUrlSubject. It also submits an attribution usage event and writes campaign
 * data to global preferences. A no-backup preference flag, set after a successful connection,
 * stops the whole sequence on later calls.
 */
package flipboard.service

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.messaging.NoOpConsumer
import reactive.RxBus
import util.RxUtils
import subjects.LengthenUrlSubject
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit

object InstallReferrerHelper {

    /**
     * Holds the RxBus subscription from readInstallReferrer until the first Ready event, when
     * ReferrerDoneHandler disposes and clears it.
     */
    private var subscription: Disposable? = null
    private val log = FlipLogger.createLogger("install_referrer")
    /**
     * One hour, 3,600,000 ms; a flipit link is only lengthened if the install began no longer ago
     * than this.
     */
    private val REFERRER_WINDOW_MS = TimeUnit.HOURS.toMillis(1)

    private fun connectReferrerClient(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() {}

            // Only an OK response reads the referrer, sets the read flag and ends the connection;
            // any other code leaves the flag unset, so a later readInstallReferrer call tries
            // again.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    if (log.isEnabled) {
                        Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "InstallReferrer connected")
                    }

                    val installReferrerResponse = referrerClient.installReferrer

                    // The service reports seconds, but handleReferrer compares against
                    // System.currentTimeMillis, so convert first.
                    val timestampMs = TimeUnit.SECONDS.toMillis(installReferrerResponse.installBeginTimestampSeconds)
                    val referrerUrl = installReferrerResponse.installReferrer
                    if (!referrerUrl.isNullOrBlank()) {
                        handleReferrer(referrerUrl, timestampMs)
                    }

                    // Set even when the referrer was blank, so an install with no referrer is also
                    // not read again.
                    SettingsPrefs.getGlobalNoBackupSharedPrefs().edit { putBoolean("pref_install_referrer_is_read", true) }
                    referrerClient.endConnection()
                }
            }
        })
    }

    private fun handleReferrer(referrer: String, timestampMs: Long) {
        if (log.isEnabled) {
            Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "query string: $referrer")
        }

        // Prefix a URL so that the referrer is parsed as its query string
        ("https://play.google.com/store/apps/details?" + referrer).toHttpUrlOrNull()?.let {
            val now = System.currentTimeMillis()
            // Example: install began at 1,000,000 ms, so any now up to 4,600,000 ms is inside the
            // window; a zero timestamp puts the window at the epoch and the check fails.
            val inReferrerWindow = (now <= timestampMs + REFERRER_WINDOW_MS)
            val contentUrl = it.queryParameter("flipit")

            if (inReferrerWindow && !contentUrl.isNullOrBlank()) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "links.example URL: $contentUrl")
                }

                // The no-op consumer only keeps the request alive; results reach
                // LengthenUrlSubject through UrlLengthenSuccess and UrlLengthenError.
                FlipboardManager.instance.flapClient.lengthenUrl(contentUrl).apply {
                    RxUtils.applySchedulers(this)
                        .doOnNext(UrlLengthenSuccess)
                        .doOnError(UrlLengthenError)
                        .subscribe(NoOpConsumer())
                }
            }

            val campaign = it.queryParameter("utm_campaign")
            val referringApp = it.queryParameter("utm_source")
            val referringMethod = it.queryParameter("utm_medium")

            // Any exception while building or submitting the event is swallowed so the preference
            // writes below still run.
            try {
                val event = UsageEvent.create(
                    UsageEvent.EventAction.install_attribution,
                    UsageEvent.EventCategory.app
                )
                event.set(UsageEvent.CommonEventData.target_id, campaign)
                event.set(UsageEvent.CommonEventData.type, it.queryParameter("utm_content"))
                event.set(UsageEvent.CommonEventData.item_type, it.queryParameter("utm_term"))
                event.set(UsageEvent.CommonEventData.source, referringApp)
                event.set(UsageEvent.CommonEventData.method, referringMethod)
                event.set(UsageEvent.CommonEventData.url, contentUrl)
                event.submit()
            } catch (ignored: Exception) {}

            // A seneca medium replaces the stored installed_version with the utm_source value,
            // after FlipboardManager clears the previous one.
            if (referringMethod == "seneca" && !referringApp.isNullOrBlank()) {
                FlipboardManager.instance.clearInstalledVersion()
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    putString("installed_version", referringApp)
                }
            }

            // campaign is written for every parsed referrer, and a null utm_campaign removes the
            // key as SharedPreferences putString does; from_briefing is only ever set to true
            // here.
            SettingsPrefs.getGlobalSharedPrefs().edit {
                if (referringApp == "briefing") {
                    putBoolean("from_briefing", true)
                }
                putString("campaign", campaign)
            }

        }
    }

    /**
     * Returns at once once the referrer has been processed; otherwise the connection is deferred
     * until RxBus emits Ready.
     */
    fun readInstallReferrer(context: Context) {
        if (SettingsPrefs.getGlobalNoBackupSharedPrefs().getBoolean("pref_install_referrer_is_read", false)) {
            // We read and processed the referrer URL.
            // Stop here so that we don't lengthen a short URL more than once.
            return
        }

        subscription = RxBus.observe()
            .filter(SuccessFilter)
            .doOnNext(ReferrerDoneHandler(context))
            .subscribeWith(NoOpConsumer())
    }

    private object SuccessFilter : Predicate<RxBus.Event> {
        override fun test(it: RxBus.Event) = it is RxBus.Event.Ready
    }

    /**
     * Runs on the first Ready event: starts the referrer connection, then disposes the
     * subscription so later Ready events are ignored.
     */
    private class ReferrerDoneHandler(private val context: Context) : Consumer<RxBus.Event> {
        override fun accept(it: RxBus.Event) {
            connectReferrerClient(context)
            subscription?.dispose()
            subscription = null
        }
    }

    /**
     * Stores the response's toString form, then emits it and completes LengthenUrlSubject, so
     * subscribers see a single lengthened URL.
     */
    private object UrlLengthenSuccess : Consumer<LengthenURLResponse> {
        override fun accept(it: LengthenURLResponse) {
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "lengthen URL response: $it")
            }

            SettingsPrefs.getGlobalSharedPrefs().edit {
                putString("key_playstore_flipit_redirect", it.toString())
            }

            LengthenUrlSubject.subject.onNext(it)
            LengthenUrlSubject.subject.onComplete()
        }
    }

    /**
     * Forwards the lengthening failure to LengthenUrlSubject as its terminal error.
     */
    private object UrlLengthenError : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            LengthenUrlSubject.subject.onError(it)
        }
    }
}
