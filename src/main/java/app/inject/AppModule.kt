/*
 * AppModule gathers provider functions that adapt the app's global state, configuration and
 * Android APIs into plain lambdas, interface objects and repositories for other modules. Most
 * providers return lambdas that read FlipboardManager.instance only when they are invoked, not
 * when they are built, so each call sees the current user, accounts and config. Several
 * repositories are thin wrappers built around a passed-in FlapApi. provideFlipboardManager builds
 * the manager itself. The lambdas depend on FlipboardManager.instance being usable by the time
 * they run.
 */
package app.inject

import app.feed.item.SourceService
import meldetor.ui.PixelfedRepository
import usage.UsageTracker
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import app.reporting.ExceptionReporter
import app.startup.BranchDeepLinkHandler
import app.startup.CrashReporter
import app.startup.IntentNavigator
import com.flipboard.evsafen.CustomFeedRepository
import com.flipboard.evsafen.SectionMapper
import com.flipboard.branch.BranchLinkHandler
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.ValidSectionLink
import config.AppInfo
import config.AppInfoImpl
import config.ServerConfig
import config.ServerConfigImpl
import util.PendingIntentCompat
import util.findActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ArgumentPage
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R as CoreR
import flipboard.gui.board.GalleNexHelper
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.ConfigManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAndRatePrompts
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import flipboard.util.SocialActions
import login.CredentialStore
import mastodon.MastodonRepository
import network.FlapApi
import okhttp3.Interceptor
import preferences.UserPreferences
import app.inject.ServiceDisplayNameProvider
import app.prefs.SharedPrefsStore
import user.UserRepository

object AppModule {

    /**
     * The list is re-read on every call, so holders of the lambda see mutes added after it was
     * created.
     */
    fun provideMutedAuthors(): () -> List<String> = {
        FlipboardManager.instance.user.mutedAuthors
    }

    /**
     * The first name is the first space-separated token of userName, so "Ana Ruiz" gives "Ana" and
     * an empty name gives "". The body format receives the topic title three times and then the
     * link, so the placeholders in the string resource must follow that order.
     */
    fun provideInviteIntent(context: Context): (String, BranchProperties) -> Intent = { branchUrl, branchProperties ->
        val firstName = branchProperties.userName.split(" ")[0]
        val topicName = branchProperties.sectionTitle
        val inviteText = context.getString(CoreR.string.invite_friend_to_topic_body).format(
            topicName,
            topicName,
            topicName,
            branchUrl
        )
        val inviteSubject = context.getString(CoreR.string.invite_friend_to_topic_subject).format(
            firstName,
            topicName
        )
        val shareIntent: Intent
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, inviteText)
        intent.putExtra(Intent.EXTRA_SUBJECT, inviteSubject)
        intent.type = "text/plain"

        // The chooser reports the picked target to InviteBroadcastReceiver.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The three-argument createChooser with an IntentSender exists from API 22, which is
            // what the strict greater-than-LOLLIPOP check selects. This explicit intent is what
            // gets broadcast once the user picks a target.
            val receiverIntent = Intent(
                context,
                InviteBroadcastReceiver::class.java
            )
            // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its
            // extras, so repeated invites reuse one registration.
            val flags = PendingIntentCompat.flags(
                PendingIntent.FLAG_UPDATE_CURRENT,
                true
            )
            // The fixed request code makes every invite resolve to the same PendingIntent rather
            // than creating a new one each time.
            val pendingShareIntent = PendingIntent.getBroadcast(
                context,
                100110,
                receiverIntent,
                flags
            )
            shareIntent = Intent.createChooser(
                intent,
                null,
                pendingShareIntent.intentSender
            )
        } else {
            // On older versions the chooser has no callback, so the receiver is never told which
            // target was chosen.
            shareIntent = Intent.createChooser(intent, null)
        }
        shareIntent
    }

    /**
     * Non-null text and url are joined by a newline: text null and url "u" gives "u", and both
     * null gives "". The share always goes through the application context, not the caller's.
     */
    fun provideShareText(): (String?, String?, String?) -> Unit = { title, text, url ->
        SocialActions.shareText(FlipboardManager.instance.appContext, title, listOfNotNull(text, url).joinToString("\n"), null)
    }

    /**
     * A null navFrom becomes "app_launch". Logged-in users go to the home screen and everyone else
     * goes to the launch flow.
     */
    fun provideAppLauncher(context: Context): (String?) -> Unit = { navFrom ->
        val intent = if (FlipboardManager.instance.isLoggedIn) {
            IntentNavigator.homeIntent(context, navFrom ?: "app_launch")
        } else {
            LaunchActivity.createIntent(context, navFrom ?: "app_launch")
        }
        context.startActivity(intent)
    }

    /**
     * Both values are written as given, nulls included, account id first.
     */
    fun provideCredentialsSetter(): (String?, String?) -> Unit = { accountId, source ->
        CredentialStore.setAccountId(accountId)
        CredentialStore.setAccountSource(source)
    }

    /**
     * The version and flag values are fixed literals. Only the device fields come from Build.
     */
    fun provideAppInfo(): AppInfo =
        AppInfoImpl(
            applicationId = "flipboard",
            versionName = "4.3.18",
            versionCode = 5387,
            androidRelease = Build.VERSION.RELEASE,
            androidSdkVersion = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            dbEncryptionEnabled = false,
            debug = false
        )

    fun provideIsServiceLoggedIn(): (String) -> Boolean = { service ->
        FlipboardManager.instance.user.isServiceLoggedIn(service)
    }

    /**
     * The event is built only when the item can be found in the section. Otherwise null is
     * returned and no usage event is created.
     */
    fun provideUsageEventFactory(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent? =
        { eventCategory, eventAction, itemId, sectionId ->
            val section = FlipboardManager.instance.user.getSectionById(sectionId)
            val item = section.findItemByIdOrDefault(itemId)
            if (item != null) {
                UsageTracker.createEvent(
                    eventCategory,
                    eventAction,
                    section,
                    item,
                    item.service
                )
            } else {
                null
            }
        }

    fun provideCommunityGuidelinesUrl(): () -> String = {
        ConfigManager.getConfig().communityGuidelinesURLString
    }

    /**
     * Entries that GalleNexHelper cannot convert are dropped by mapNotNull rather than failing the
     * whole list.
     */
    fun provideContributorMagazines(): () -> List<Magazine> = {
        FlipboardManager.instance.user.contributorMagazines
            .mapNotNull { GalleNexHelper.toBoardMagazine(it) }
    }

    /**
     * Yields null when there is no "flipboard" account or it has no user.
     */
    fun provideUserEmail(): () -> String? = {
        FlipboardManager.instance.user.getAccount("flipboard")?.user?.email
    }

    /**
     * The == true comparison turns any missing account, user or flag into false.
     */
    fun provideIsEmailConfirmed(): () -> Boolean = {
        FlipboardManager.instance.user
            .getAccount("flipboard")
            ?.user
            ?.confirmedEmail == true
    }

    fun provideCustomFeedRepository(flapService: FlapApi): CustomFeedRepository =
        CustomFeedRepository(flapService)

    /**
     * Stored settings are read from the given SharedPreferences, with defaultServerUrl as the
     * fallback server.
     */
    fun provideServerConfig(settingsSharedPrefs: SharedPreferences): ServerConfig =
        ServerConfigImpl(
            sharedPreferences = settingsSharedPrefs,
            defaultServerUrl = "https://api.example"
        )

    fun provideServiceDisplayNameProvider(): ServiceDisplayNameProvider =
        object : ServiceDisplayNameProvider {
            // Returns null when no config service matches the id.
            override fun displayNameFor(serviceId: String): String? {
                return FlipboardManager.instance.getConfigServiceById(serviceId)?.displayName()
            }
        }

    fun provideExceptionReporter(): ExceptionReporter =
        object : ExceptionReporter {
            // The code string is forwarded unchanged to CrashReporter along with the throwable.
            override fun reportException(throwable: Throwable, code: String) {
                CrashReporter.reportThrowable(throwable, code)
            }
        }

    fun provideMastodonRepository(flapService: FlapApi): MastodonRepository =
        MastodonRepository(flapService)

    fun provideMagazines(): () -> List<Magazine> = {
        FlipboardManager.instance.user.magazines
            .mapNotNull { GalleNexHelper.toBoardMagazine(it) }
    }

    /**
     * The update is posted only when the section, the item and its socialActivityId all exist.
     * Otherwise the call does nothing. The bus receives a one-entry map from activity id to item.
     */
    fun provideSocialActivityUpdater(): (String, String) -> Unit = { sectionId, itemId ->
        val flipboard = FlipboardManager.instance
        val section = flipboard.user.findSectionById(sectionId)
        val item = section?.findItemByIdOrDefault(itemId)
        val socialActivityId = item?.socialActivityId
        if (item != null && socialActivityId != null) {
            FlipboardManager.instance.socialActivityBus.post(mapOf(socialActivityId to item))
        }
    }

    fun providePixelfedRepository(flapService: FlapApi): PixelfedRepository =
        PixelfedRepository(flapService)

    /**
     * The factory picks the launcher implementation from the link type before opening it.
     */
    fun provideSectionLauncher(): (Context, ValidSectionLink, String) -> Unit = { context, sectionLink, navFrom ->
        SectionLauncher.Factory.create(sectionLink).open(context, navFrom)
    }

    /**
     * Nothing happens, and onResult is never invoked, unless the context resolves to a
     * FlipboardActivity. The "flipboard" service uses AccountLoginActivity, and every other
     * service uses the service-specific login from SocialActions.
     */
    fun provideLoginLauncher(): (Context, String, String, (Boolean) -> Unit) -> Unit =
        { context, service, navFrom, onResult ->
            (context.findActivity() as? FlipboardActivity)
                ?.let { activity ->
                    if (service == SourceService.flipboard.name) {
                        AccountLoginActivity.startForResult(
                            activity,
                            navFrom,
                            ArgumentPage(null)
                        ) {
                            // Only the success flag of the activity result is passed back.
                            onResult(it.isSuccessful)
                        }
                    } else if (activity is FlipboardActivity) {
                        SocialActions.showLoginForService(
                            activity,
                            FlipboardManager.instance.getConfigService(service),
                            object : SocialActions.LoginObserver {
                                // The ConfigService argument is ignored. Only the boolean reaches
                                // the caller.
                                override fun onLoginResult(success: Boolean, cService: ConfigService) {
                                    onResult(success)
                                }
                            })
                    }
                }
        }

    /**
     * The same SharedPrefsStore object is returned on every call.
     */
    fun provideUserPreferences(): UserPreferences = SharedPrefsStore

    fun provideSectionMapper(): SectionMapper = SectionMapper()

    /**
     * The sync is fire-and-forget: success and error are only logged, and callers get no result.
     */
    fun provideUserSync(): () -> Unit = {
        FlipboardManager.instance.user.syncUser(object : FlapClient.FlapCallback<Any?> {
            override fun onError(message: String?) {
                FlipLogger.internal.error("Error syncing user: $message")
            }

            override fun onSuccess(result: Any?) {
                FlipLogger.internal.debug("User synced: $result")
            }
        })
    }

    /**
     * The confirm-email dialog appears only when the context resolves to a FlipboardActivity and
     * the flipboard account has an email. Otherwise the call silently does nothing. The account,
     * from, reason and navFrom values are passed through unchanged.
     */
    fun provideReportSubmitter(): (Context, String?, String?, String, String) -> Unit =
        { context, account, from, reason, navFrom ->
            (context.findActivity() as? FlipboardActivity)
                ?.let { activity ->
                    FlipboardManager.instance.user
                        .getAccount(SourceService.flipboard.name)
                        ?.user?.email?.let { email ->
                            UpdateAndRatePrompts.showConfirmEmailDialog(
                                activity as? FlipboardActivity ?: return@let,
                                account,
                                from,
                                email,
                                reason,
                                navFrom
                            )
                        }
                }
        }

    fun provideBranchLinkHandler(): BranchLinkHandler = BranchDeepLinkHandler

    /**
     * Null when the user has no account for that service id.
     */
    fun provideAccountProfileImageUrl(): (String) -> String? = { serviceId ->
        FlipboardManager.instance.user.getAccount(serviceId)?.profileImageUrl
    }

    /**
     * Falls back to the localized default user name when there is no flipboard account or it has
     * no name.
     */
    fun provideAccountName(context: Context): () -> String = {
        FlipboardManager.instance.user
            .getAccount("flipboard")
            ?.name
            ?: context.getString(CoreR.string.default_user_name)
    }

    fun provideAvatarDrawable(context: Context): (String, Int) -> Drawable = { name, size ->
        AvatarDrawables.createAvatarDrawable(context, name, size)
    }

    /**
     * Handler() with no arguments binds to the calling thread's Looper and throws if that thread
     * has none. The current thread is also recorded as caller, so this must run on the thread the
     * manager treats as main.
     */
    fun provideFlipboardManager(
        appContext: Context,
        networkInterceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: UserRepository
    ): FlipboardManager {
        val enableStrictMode: Boolean = FlipboardManager.traceEnabled
        return FlipboardManager(
            context = appContext,
            mainHandler = Handler(),
            caller = Thread.currentThread(),
            networkInterceptors = networkInterceptors,
            branchProvider = branchProvider,
            userRepository = userRepository
        )
    }
}
