/*
 * Shows the first-launch cover screen, logs enter and exit usage events, and sends the user onward
 * when continue is tapped. onCreate builds the view, counts app views through the event bus, reads
 * navigation extras and, when asked, listens for a lengthened referral URL that LengthenUrlHandler
 * may open. onResume logs entry and cancels the reminder alarm, and onDestroy reschedules it while
 * first launch is still pending.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.ViewModelLazy
import flipboard.gui.DiscoverHintView
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import app.startup.FirstLaunchManager
import util.bindToActivity
import subjects.LengthenUrlSubject
import util.observeOnMain
import util.subscribeOnIo

class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {
    /**
     * Created on first access to viewModel, scoped to this activity's store and default factory,
     * with no custom extras.
     */
    private val viewModel: FirstLaunchCoverViewModel by ViewModelLazy(FirstLaunchCoverViewModel::class, ViewModelStoreProvider(this), DefaultViewModelFactoryProvider(this), CreationExtrasProvider(null, this))

    /**
     * Computed once on first use, so the category stays fixed even if isBranchEnabled changes
     * later.
     */
    private val eventCategory by lazy(EventCategoryProvider(this))

    private var navFrom: String? = null
    private var partnerId: String? = null

    override fun getScreenName() = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        interceptTouches = false

        val discoverHintView = DiscoverHintView(this).apply {
            continueButton.setOnClickListener {
                submitExitAndNavigate()
            }
        }
        setContentView(discoverHintView)

        // Counts app views while this screen is shown
        EventBus.getInstance()
                .filter { it is EventBus.Message.ActivityMessage && it.activity == this }
                .doOnNext(ViewCountIncrementer)
                .bindToActivity(this)
                .subscribe()

        val intent = intent
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationClicked()
            // Cleared after handling so later reads of this intent object don't report the
            // notification click again.
            intent.removeExtra("extra_from_reminder_notification")
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Responses are timed from here, and LengthenUrlHandler ignores any that arrive more
            // than 2000 ms later.
            val startTime = SystemClock.elapsedRealtime()
            // Errors go to IgnoreErrorConsumer in both doOnError and subscribe, so a failure ends
            // the stream without raising an unhandled error.
            LengthenUrlSubject.lengthenUrlResponses
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext(LengthenUrlHandler(startTime, this))
                    .doOnError(IgnoreErrorConsumer)
                    .bindToActivity(this)
                    .subscribe({ }, IgnoreErrorConsumer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Checked on destroy, so leaving before first launch completes schedules a reminder, which
        // the next onResume cancels.
        if (FlipboardManager.instance.isDoFirstLaunch())
            FirstLaunchReminderReceiver.scheduleReminder(this)
    }

    override fun onResume() {
        super.onResume()

        FirstLaunchManager.showStartupDialogs(this)
        FirstLaunchReminderReceiver.cancelAlarm(this)

        // This is the count that ViewCountIncrementer raises for each matching activity message,
        // read as 0 when nothing is stored.
        val viewCount = SettingsPrefs.getGlobalSharedPrefs().getInt("app_view_count", 0)

        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            set(UsageEvent.CommonEventData.view_count, viewCount)
            submit()
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", viewCount)
        })
    }

    private fun submitExitAndNavigate() {
        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.success, 1)
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            submit()
        }

        // A pending lengthened URL takes priority over the topic picker, and a null navFrom is
        // passed as an empty string.
        if (LengthenUrlSubject.hasPendingUrl())
            LengthenUrlSubject.openPendingUrl(this, navFrom ?: "")
        else
            TopicPickerActivity.start(this)
    }

    private class EventCategoryProvider(
            private val activity: FirstLaunchCoverActivity
    ) : Function0<UsageEvent.EventCategory> {
        /**
         * Reads the view model at first use, so the category reflects readiness at that moment.
         */
        override fun invoke() = if (activity.viewModel.isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
    }
}
