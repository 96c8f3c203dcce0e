package flipboard.service

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.flipboard.branch.BranchProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Interceptor
import java.util.Timer
import user.UserRepository

/**
 * The app-wide manager. AppModule.provideFlipboardManager builds the one instance on the main
 * thread when the application is injected, and the constructor publishes it as [instance], so
 * every later FlipboardManager.instance read sees it.
 *
 * [caller] is the thread the manager was built on, the main thread, and [mainHandler] is bound to
 * its Looper: work handed to the run/post methods below ends up there.
 */
class FlipboardManager(
    context: Context,
    val mainHandler: Handler,
    private val caller: Thread,
    val networkInterceptors: List<Interceptor>,
    val branchProvider: BranchProvider,
) {
    /**
     * Which home screen later launches open: the carousel on phones, the table of contents on
     * tablets.
     */
    enum class HomeStyle {
        HOME_CAROUSEL,
        TABLET_TOC,
    }

    val appContext: Context = context.applicationContext ?: context

    val applicationContext: Context
        get() = appContext

    fun getApplicationContext2(): Context = appContext

    val appResources: Resources
        get() = appContext.resources

    val resources: Resources
        get() = appContext.resources

    fun getAssetManager(): AssetManager = appContext.assets

    /**
     * The global settings file, the one FlipboardApplication and SettingsPrefs read as
     * "flipboard_settings".
     */
    val preferences: SharedPreferences
        @JvmName("preferences") get() = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPreferences(): SharedPreferences = preferences

    val sharedPreferences: SharedPreferences
        get() = preferences

    /** Shared timer for delayed background work (section syncs, remote file refreshes). */
    private val sharedTimer: Timer by lazy { Timer("flipboard-timer", true) }

    fun getTimer(): Timer = sharedTimer

    // ---- Device ----

    /** A tablet is a device whose smallest screen width is at least 600dp. */
    fun isTablet(): Boolean = appResources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    val isTabletMode: Boolean
        get() = isTablet()

    val isNotTablet: Boolean
        @JvmName("isNotTabletValue") get() = !isTabletMode

    fun isNotTablet(): Boolean = isNotTablet

    /** Extra-large screens (720dp and up) lay out more pages ahead. */
    val isLargeScreen: Boolean
        get() = (appResources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE

    val isTvDevice: Boolean
        get() {
            val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }

    /** The device idiom the server's config and requests are keyed by. */
    val deviceType: String
        get() = if (isTabletMode) "atablet" else "aphone"

    val tocOrHome: HomeStyle
        @JvmName("tocOrHome") get() = if (isTabletMode) HomeStyle.TABLET_TOC else HomeStyle.HOME_CAROUSEL

    fun getTocOrHome(): HomeStyle = tocOrHome

    fun getDisplayDensityFactor(): Float = appResources.displayMetrics.density

    fun getScreenWidth(): Int = appResources.displayMetrics.widthPixels

    fun getScreenHeight(): Int = appResources.displayMetrics.heightPixels

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    // ---- App version ----

    val versionName: String by lazy {
        try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    val bundleId: String
        get() = appContext.packageName

    /**
     * Turns a dotted version such as "4.3.12" into a number that orders versions: each of the
     * first four parts takes three digits (4.3.12 becomes 4_003_012_000). A part that doesn't start
     * with digits counts as 0, and a missing part as 0.
     */
    fun parseVersionCode(version: String): Long {
        val parts = version.trim().split('.')
        var code = 0L
        for (i in 0 until VERSION_PARTS) {
            val digits = parts.getOrNull(i)?.trim()?.takeWhile { it.isDigit() }.orEmpty()
            val part = if (digits.isEmpty()) 0L else digits.take(3).toLong()
            code = code * 1000 + part
        }
        return code
    }

    // ---- Launch state ----

    /** How many times the app process has started, this start included. */
    val launchCount: Int = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1
        @JvmName("launchCount") get

    fun getLaunchCount(): Int = launchCount

    /**
     * True until the first-launch flow has been completed (by signing in or by picking topics),
     * after which [clearFirstLaunch] stores that it is done.
     */
    val isDoFirstLaunch: Boolean
        @JvmName("isDoFirstLaunchValue") get() = preferences.getBoolean(KEY_DO_FIRST_LAUNCH, true)

    fun isDoFirstLaunch(): Boolean = isDoFirstLaunch

    fun isFirstLaunch(): Boolean = isDoFirstLaunch

    fun clearFirstLaunch() {
        preferences.edit().putBoolean(KEY_DO_FIRST_LAUNCH, false).apply()
    }

    /** Where the current launch came from (app icon, widget, link...), read once by usage tracking. */
    @set:JvmName("assignSourceName")
    var sourceName: String? = null

    fun setSourceName(name: String?) {
        sourceName = name
    }

    /** The link or version the current launch came with, read once by usage tracking. */
    @set:JvmName("assignSourceVersion")
    var sourceVersion: String? = null

    fun setSourceVersion(version: String?) {
        sourceVersion = version
    }

    /** Set once an activity of this process has resumed. */
    @Volatile
    var activityResumed: Boolean = false

    // ---- Notifications ----

    val isPushEnabled: Boolean
        get() = NotificationManagerCompat.from(appContext).areNotificationsEnabled()

    // ---- Typefaces ----

    val normalTypeface: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val lightTypeface: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val mediumTypeface: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val boldTypeface: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val normalBoldTypeface: Typeface = Typeface.create(normalTypeface, Typeface.BOLD)
    val blackTypeface: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    val boldSerifTypeface: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

    val bold: Typeface
        get() = boldTypeface

    /** Names as layouts give them (fontweight attributes); an unknown name gets the normal face. */
    fun getTypefaceByName(name: String?): Typeface = when (name) {
        "light" -> lightTypeface
        "medium" -> mediumTypeface
        "bold" -> boldTypeface
        "normalBold", "normal_bold" -> normalBoldTypeface
        "black", "heavy" -> blackTypeface
        "serif_bold", "boldSerif" -> boldSerifTypeface
        else -> normalTypeface
    }

    // ---- Threads ----

    private fun isOnMainThread(): Boolean = Thread.currentThread() === caller

    /** Runs [block] right away on the main thread, or posts it there from any other thread. */
    fun runOnMainThread(block: () -> Unit) {
        if (isOnMainThread()) block() else mainHandler.post(block)
    }

    fun runOnMainThreadNow(runnable: Runnable) {
        if (isOnMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    /** Always posts, so [block] runs after the current main-thread work even when called there. */
    fun postToMainThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun postToMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postToMainThreadRunnable(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postRunnable(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postDelayedFunction(delayMillis: Long = DEFAULT_POST_DELAY_MS, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMillis)
    }

    fun postDelayedRunnable(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /** Runs [block] on the shared timer's background thread after [delayMillis]. */
    fun scheduleDelayed(delayMillis: Long, block: () -> Unit) {
        scheduleDelayedRunnable(delayMillis, Runnable(block))
    }

    fun scheduleDelayedRunnable(delayMillis: Long, runnable: Runnable) {
        sharedTimer.schedule(object : java.util.TimerTask() {
            override fun run() {
                runnable.run()
            }
        }, delayMillis)
    }

    /** Runs [block] on an IO thread; a failure is logged, not rethrown. */
    fun subscribeFunctionIo(block: () -> Unit): Disposable = subscribeRunnableIo(Runnable(block))

    fun subscribeRunnableIo(runnable: Runnable): Disposable =
        Completable.fromRunnable(runnable)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Log.w(TAG, "background task failed", it) })

    init {
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply()
        instance = this
    }

    companion object {
        private const val KEY_PUSH_DEFAULTS_UID = "push_defaults_uid"
        private const val TAG = "FlipboardManager"
        private const val PREFS_NAME = "flipboard_settings"
        private const val KEY_DO_FIRST_LAUNCH = "do_first_launch"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val TABLET_MIN_WIDTH_DP = 600
        private const val VERSION_PARTS = 4
        private const val DEFAULT_POST_DELAY_MS = 1000L
        private const val USERS_DATABASE_VERSION = 10
        private const val DYNAMIC_STRINGS_FILE = "dynamicStrings.json"

        /** Set by the constructor; reading it before the application built the manager throws. */
        @JvmStatic
        lateinit var instance: FlipboardManager

        @JvmStatic
        fun getInstance2(): FlipboardManager = instance

        @JvmStatic
        fun peekInstance(): FlipboardManager = instance

        /** Extra tracing (strict mode, timing logs) is for debug builds only. */
        @JvmField
        var traceEnabled: Boolean = false

        /** Barnes & Noble Nook devices get updates through their own store. */
        @JvmStatic
        val isBarnesDevice: Boolean
            get() = "BarnesAndNoble".equals(Build.MANUFACTURER, ignoreCase = true) ||
                    "B&N".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    // ---- Logging, network state, remote files ----

    val logger: flipboard.util.FlipLogger by lazy { flipboard.util.FlipLogger.getLogger("flipboard") }


    /** How long a downloaded remote file stays fresh before it is fetched again: 6 hours. */
    fun getRefetchBackgroundDuration(): Long = 6 * 60 * 60 * 1000L

    /** The directory remote files (config.json, services.json...) are cached in. */
    fun getSharedDirectory(): java.io.File =
        java.io.File(appContext.filesDir, "shared").apply { mkdirs() }

    private val remoteFiles = HashMap<String, RemoteFile>()

    /**
     * The one RemoteFile of [name]; the first call creates it and starts its first update check.
     */
    fun getRemoteCache(name: String): RemoteFile {
        var created = false
        val remoteFile = synchronized(remoteFiles) {
            remoteFiles.getOrPut(name) {
                created = true
                RemoteFile(name)
            }
        }
        if (created) {
            remoteFile.checkForUpdate()
        }
        return remoteFile
    }

    /**
     * The key a remote file's local copy is stored under: its name with the language, the locale
     * and the app version, so a change of any of them gives a new copy.
     */
    fun remoteFileKey(name: String): String =
        name + "-" + java.util.Locale.getDefault().language + "-" + java.util.Locale.getDefault() + "-" + versionName

    /**
     * Conditional download of a server file (v1/static/NAME) with its validators (If-None-Match,
     * If-Modified-Since). The Flap client sets it when it is built; until then a fetch fails, and
     * RemoteFile keeps its cached or bundled copy and retries later.
     */
    @Volatile
    var remoteFileFetcher: ((name: String, eTag: String?, lastModified: String?) -> io.reactivex.rxjava3.core.Observable<retrofit2.Response<okhttp3.ResponseBody>>)? = null

    fun fetchRemoteFile(name: String, eTag: String?, lastModified: String?): io.reactivex.rxjava3.core.Observable<retrofit2.Response<okhttp3.ResponseBody>> =
        remoteFileFetcher?.invoke(name, eTag, lastModified)
            ?: io.reactivex.rxjava3.core.Observable.error(java.io.IOException("no client for server files yet: $name"))
    // ---- User store (udid, tuuid, current user id) ----

    /** The form the application graph calls: the primary constructor, then the user store kept. */
    constructor(
        context: Context,
        mainHandler: Handler,
        caller: Thread,
        networkInterceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: user.UserRepository,
    ) : this(context, mainHandler, caller, networkInterceptors, branchProvider) {
        userStore = userRepository
    }

    private var userStore: user.UserRepository? = null

    /** The user store; a manager built without one makes it over the global preferences. */
    val userRepository: user.UserRepository
        @Synchronized get() = userStore ?: UserRepository(appContext, preferences).also { userStore = it }

    /** The id of this install the server knows it by. */
    val udid: String
        get() = userRepository.udid

    /** The tracking id of this install. */
    val tuuid: String
        get() = userRepository.tuuid

    /** The app's HTTP client and connection state; built on first use with [networkInterceptors]. */
    val networkManager: NetworkManager by lazy { NetworkManager(appContext, networkInterceptors) }

    /** The app version and device model that FlapClient sends with its requests. */
    val appInfo: AppInfo by lazy { AppInfo(versionName) }

    /** The swipe gesture being tracked now (app.startup.SwipeTracker registers itself on touch down). */
    @Volatile
    var currentTouch: Any? = null

    /** The current server config (ConfigManager.getConfig()). */
    fun fetchConfigSetting(): flipboard.model.ConfigSetting = ConfigManager.getConfig()

    // ---- The users database and session helpers (svc) ----

    /** The Briefing+ build of the app (its package name says so). */
    val isBriefingPlus: Boolean
        get() = appContext.packageName.contains("briefing")

    /** Whether state changes of a logged-out user may sync; a setting can block them. */
    fun isSyncAllowed(): Boolean = !preferences.getBoolean("block_logged_out_sync", false)

    /** Asks the sections that have not been loaded yet to fetch, off the main thread. */
    fun fetchSectionsForPotential(sections: List<Section>) {
        subscribeFunctionIo {
            for (section in sections) {
                if (!section.isLoaded()) {
                    section.postItemEvent(Section.SectionItemEvent.FetchTriggered())
                }
            }
        }
    }

    private val usersDatabase: UsersDatabaseHelper by lazy {
        UsersDatabaseHelper(
            USERS_DATABASE_VERSION,
            "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor BOOL, descriptor BLOB)",
            appContext
        )
    }

    /**
     * Runs [handler] on [table] of the users database in one transaction; [write] opens the
     * database for writing. The handler's cursor is closed afterwards.
     */
    fun runTransaction(table: String, write: Boolean, handler: DatabaseHandler) {
        synchronized(usersDatabase) {
            val db = if (write) usersDatabase.writableDatabase else usersDatabase.readableDatabase
            db.beginTransaction()
            try {
                handler.database = db
                handler.tableName = table
                handler.initialize()
                db.setTransactionSuccessful()
            } finally {
                handler.closeCursor()
                db.endTransaction()
            }
        }
    }

    /** Runs [handler] on [table] of the users database, for reading and writing. */
    fun queryTable(table: String, handler: DatabaseHandler) = runTransaction(table, true, handler)

    // ---- Dynamic strings (dynamicStrings.json) ----

    @Volatile
    private var dynamicStrings: Map<String, Any?>? = null
    private val dynamicStringsRequested = java.util.concurrent.atomic.AtomicBoolean()

    /** The remote files made so far, by name. */
    fun configMap(): Map<String, Any> = synchronized(remoteFiles) { HashMap<String, Any>(remoteFiles) }

    fun setDynamicStrings(strings: Map<String, Any?>?) {
        dynamicStrings = strings
    }

    /**
     * The server's text for [key] in the current language; the key itself while there is none.
     * The first call starts loading the strings.
     */
    fun translateString(key: String?): String? {
        if (key == null) {
            return null
        }
        if (dynamicStringsRequested.compareAndSet(false, true)) {
            // Each delivery of the file loads it; a newly fetched one (updated) parses all languages
            // again rather than reading the per-language copy of the old one.
            getRemoteCache(DYNAMIC_STRINGS_FILE).addListener(object : RemoteFile.Listener {
                override fun onContents(name: String, contents: ByteArray, updated: Boolean) {
                    subscribeFunctionIo { LocalizedStringsLoader(this@FlipboardManager, name, updated, contents).invoke() }
                }

                override fun onError(message: String) = Unit
            })
        }
        return dynamicStrings?.get(key) as? String ?: key
    }
    /** Dynamic home lives in the home carousel; a TOC home leaves no room for it. */
    fun blocksDynamicHome(): Boolean = tocOrHome != HomeStyle.HOME_CAROUSEL

    /** The app's analytics. */
    val firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics by lazy {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(appContext)
    }

    /** True while a relogin prompt is up, so a second one is not shown. */
    @Volatile
    var isReloggingIn: Boolean = false

    /** The configuration of the service [serviceId]; a bare one carrying only the id when it isn't listed. */
    fun getConfigService(serviceId: String?): flipboard.model.ConfigService =
        ConfigServiceRegistry.servicesById[serviceId] ?: flipboard.model.ConfigService().apply { id = serviceId }

    /** Whether the user asked not to be tracked for ads (setting "pref_key_do_not_track"). */
    fun isDoNotTrackEnabled(): Boolean = preferences.getBoolean("pref_key_do_not_track", false)

    /** Whether the user closed the first-launch flow without finishing it ("first_launch_dismissed"). */
    fun isFirstLaunchDismissed(): Boolean = preferences.getBoolean("first_launch_dismissed", false)
    /** Files issue reports; the server is the "jira_base_url" preference, or the default one. */
    val jiraManager: flipboard.jira.JiraManager by lazy {
        flipboard.jira.JiraManager(
            okhttp3.OkHttpClient(),
            preferences.getString("jira_base_url", null) ?: flipboard.jira.JiraManager.DEFAULT_BASE_URL
        )
    }

    /** The configuration of the service whose site is [domain]; null when none is listed. */
    fun getConfigServiceFromDomain(domain: String?): flipboard.model.ConfigService? = ConfigServiceRegistry.servicesByDomain[domain]

    /** Whether services.json lists the service [serviceId]. */
    fun hasConfigService(serviceId: String?): Boolean = ConfigServiceRegistry.servicesById.containsKey(serviceId)

    /** Plays audio items and reports what is playing; one controller for the whole app. */
    val httpClient: audio.playback.PlaybackController by lazy { audio.playback.PlaybackController(appContext) }
// Members of flipboard.service.FlipboardManager (class body, near the end) that need
// UserSession and FlapClient, which are still pending. Append them to the class when the
// UserSession/FlapClient cluster comes off pending.txt, together with this line in the companion:
//        private const val KEY_PUSH_DEFAULTS_UID = "push_defaults_uid"

    @Volatile
    private var session: UserSession? = null

    /**
     * The session of the signed-in user ("0" while nobody is); made on first use for the user id
     * the user store keeps. Setting it stores the new user's id.
     */
    var currentUser: UserSession
        get() = session ?: synchronized(this) {
            session ?: UserSession(userRepository.currentUserId).also { session = it }
        }
        set(value) {
            session = value
            userRepository.setCurrentUserId(value.uid)
        }

    val user: UserSession
        get() = currentUser

    /** Makes [newUser] the current user. */
    fun switchUser(newUser: UserSession) {
        currentUser = newUser
    }

    /** The client of the flap server (base URL from FlapBaseUrlOverrides, read when it is built). */
    val flapClient: FlapClient by lazy { FlapClient(appContext) }

    init {
        // Server files (RemoteFile) are fetched through the flap client, built on the first fetch.
        remoteFileFetcher = { name, eTag, lastModified -> flapClient.fetchFile(name, eTag, lastModified) }
    }

    fun getCacheHelper(): FlapClient = flapClient

    /** Sets the push notification defaults of [user] once its state is known. */
    fun applyPushDefaults(user: UserSession) {
        if (!preferences.contains(KEY_PUSH_DEFAULTS_UID) || preferences.getString(KEY_PUSH_DEFAULTS_UID, null) != user.uid) {
            preferences.edit().putString(KEY_PUSH_DEFAULTS_UID, user.uid).putBoolean("enable_notifications", true).apply()
        }
    }


    /** Crash details: the last screens, items and network requests, for crash reports. */
    val crashInfo: flipboard.model.CrashInfo by lazy { flipboard.model.CrashInfo() }

    /** Records the API requests made (ApiTrackingInterceptor). */
    val requestLogTracker: flipboard.model.CrashInfo
        get() = crashInfo

    /** Records the ad requests made (AdRequests). */
    val networkTracker: flipboard.model.CrashInfo
        get() = crashInfo

    /** Calls the tracking URLs of ads. */
    val trackingUrlSender: TrackingUrlSender by lazy { TrackingUrlSender() }

    /** The social activity (likes, comments, shares) of items, fetched and kept for a while. */
    val activityCache: PersistentCache by lazy { PersistentCache() }

    /** Items the user read that the server hasn't been told of yet, by id. */
    val unreadItems: MutableMap<String, flipboard.model.FeedItem> = java.util.concurrent.ConcurrentHashMap()

    /** Set while a mark-read request is out. */
    val markingReadFlag = java.util.concurrent.atomic.AtomicBoolean()

    /**
     * Notes [item] of [section] as read; with a null item the noted items are sent to the server
     * for the section, one request at a time (MarkReadCallback sends what was noted meanwhile).
     */
    fun markItemRead(section: Section, item: flipboard.model.FeedItem?) {
        if (item != null) {
            item.id?.let { unreadItems[it] = item }
            return
        }
        if (unreadItems.isEmpty() || !markingReadFlag.compareAndSet(false, true)) {
            return
        }
        val items = ArrayList(unreadItems.values)
        flapClient.markItemsRead(currentUser, section.remoteId, section.service, items, MarkReadCallback(items, this, section))
    }
    /** Whether Branch (deep links, install attribution) is set up for this run. */
    val isBranchEnabled: Boolean
        get() = branchProvider.isReady()

    /** True while this run is still the first-launch session; cleared once activation is tracked. */
    private var sessionFlag = true

    fun setSessionFlag(flag: Boolean) {
        sessionFlag = flag
    }

    /**
     * Makes the user of [userInfo] (or the user nested in it) the current one, loads its magazines
     * and favorites, and syncs it down; [cb] gets the sync result.
     */
    fun loginUser(userInfo: flipboard.model.UserInfo, cb: dk.SectionListener<UserSession, UserSession.SyncState, Any>) {
        val actualUserInfo = userInfo.userInfo ?: userInfo
        val userSession = UserSession(actualUserInfo.userid)
        userSession.updateServices(actualUserInfo.myServices)
        userSession.magazines = actualUserInfo.magazines
        currentUser = userSession
        userSession.fetchMagazines()
        flipboard.io.FavoritesManager.loadFavorites().subscribe(app.messaging.NoOpConsumer())
        userSession.syncDown(cb)
    }
    /** False on screens too small for the layouts (smallest width under 320dp). */
    fun isScreenOk(): Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 320

    /** True when the topics shown (the content guide language) are in the device's language. */
    val isTopicLocaleMatch: Boolean
        get() = ContentGuideSettings.contentGuideLanguage == java.util.Locale.getDefault().language
    /** The small (32px) icon of the service [serviceId], or null when none is configured. */
    fun getServiceIconUrl(serviceId: String?): String? = serviceId?.let { getConfigService(it).icon32URL }
    /**
     * Signs the current user out: tells the server, makes an anonymous user ("0") current and
     * sets up the signed-out state (default sections) through SignInManager.
     */
    fun logoutUser(context: android.content.Context) {
        flapClient.api.logout()
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe({}, {})
        currentUser = UserSession("0")
        app.startup.SignInManager.signOut(false, "signout")
    }
    /** The ad debug tools are on (the GAM debug menu setting): ad reports then always attach their screenshot and toast. */
    val isTouchSwiping: Boolean
        get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)

    /** Which of the two Amazon TAM slots is asked for bids (a stored switch, off by default). */
    fun useAlternateAmazonSlot(): Boolean = preferences.getBoolean("use_alternate_amazon_slot", false)

    /** Samsung's foldable phones (Galaxy Z Fold, models SM-F9xx). */
    val isSamsungFold: Boolean
        get() = android.os.Build.MANUFACTURER.equals("samsung", ignoreCase = true) && android.os.Build.MODEL.startsWith("SM-F9")

    /** The app's screen in front: the newest live activity; null when none is open. */
    val currentActivity: flipboard.activities.FlipboardActivity?
        get() = flipboard.activities.FlipboardActivity.getNewestLiveActivity()

    /** The Briefing brand of the app (the Briefing+ build). */
    val isBriefingBrand: Boolean
        get() = isBriefingPlus
    /** Whether a user is signed in (not the logged-out user "0"). */
    val isLoggedIn: Boolean
        get() = currentUser.isLoggedIn()

    /** The configuration of the service [serviceId]; null when services.json doesn't list it. */
    fun getConfigServiceById(serviceId: String?): flipboard.model.ConfigService? = ConfigServiceRegistry.servicesById[serviceId]

    /** Items whose social activity (likes, comments, shares) changed, by social activity id. */
    val socialActivityBus: SectionEventBus<Map<String, flipboard.model.FeedItem>> = SectionEventBus()

    /** The device, for crash reports: maker, model, Android release and API level. */
    fun describeHardware(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /** The screen, for crash reports: size in pixels, density and smallest width. */
    fun describeDisplay(): String {
        val metrics = appContext.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels} ${metrics.densityDpi}dpi sw${appContext.resources.configuration.smallestScreenWidthDp}dp"
    }

    /**
     * Logs the user out (a logged-out session, user "0", takes the current one's place) and
     * relaunches the app from its launcher activity on a cleared task.
     */
    fun logoutAndRestart(activity: android.app.Activity?) {
        currentUser = UserSession("0")
        setSessionFlag(false)
        val context: Context = activity ?: appContext
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(launch)
        activity?.finish()
    }

    /** The build's version code, shown after the version name in settings. */
    val minorVersionCode: Long by lazy {
        try {
            androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(appContext.packageManager.getPackageInfo(appContext.packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    /**
     * True on a restricted device profile where accounts can't be changed: sign-in and account
     * rows are left out there.
     */
    fun isRestrictedMode(): Boolean {
        val userManager = appContext.getSystemService(Context.USER_SERVICE) as? android.os.UserManager ?: return false
        return userManager.userRestrictions.getBoolean(android.os.UserManager.DISALLOW_MODIFY_ACCOUNTS, false)
    }

    /** The sections picked during first launch (topic picker), added to the user's sections when it finishes. */
    val firstRunSections: MutableSet<flipboard.model.FirstRunSection> = java.util.LinkedHashSet()
    /** The typeface of an ad overlay's font: [type] "serif" or sans-serif, at [weight] ("light", "medium", "bold" or normal). */
    fun getTypefaceByWeight(weight: String, type: String): Typeface {
        val family = if (type.equals("serif", ignoreCase = true)) "serif" else "sans-serif"
        return when (weight.lowercase()) {
            "light" -> Typeface.create("$family-light", Typeface.NORMAL)
            "medium" -> Typeface.create("$family-medium", Typeface.NORMAL)
            "bold" -> Typeface.create(family, Typeface.BOLD)
            else -> Typeface.create(family, Typeface.NORMAL)
        }
    }


    /** Forgets the stored installed version, before the install referrer stores the one it names. */
    fun clearInstalledVersion() {
        SettingsPrefs.getGlobalSharedPrefs().edit().remove("installed_version").apply()
    }

    init {
        // Services are set up: waiting work (such as reading the install referrer) may start.
        reactive.RxBus.post(reactive.RxBus.Event.Ready)
    }
    /** Set while a flip or swipe gesture is under way; taps that land meanwhile are ignored. */
    @Volatile
    var isTouchActive: Boolean = false

    /** The Branch invite link for [properties] as intents to start; null when Branch is not set up. */
    suspend fun branchLinkFlow(context: Context, properties: com.flipboard.data.models.BranchProperties): kotlinx.coroutines.flow.Flow<android.content.Intent>? =
        if (isBranchEnabled) branchProvider.buildInviteIntent(context, properties) else null

    /** Fetches the items with the social activity [ids] on the io thread and hands each one the server returns to [onItem]; errors are dropped. */
    fun fetchItemsById(ids: List<String>, onItem: (flipboard.model.FeedItem) -> Unit) {
        flapClient.api.getActivity(ids)
            .subscribeOn(Schedulers.io())
            .subscribe({ result -> result.items.mapNotNull { it.item }.forEach(onItem) }, { })
    }

    /** Less-like-this feedback (topics, boards) is kept per account, so anonymous users get none. */
    fun isLessLikeThisEnabled(): Boolean = !currentUser.isAnonymous()

    /** Boards (Smart Magazines) belong to an account, so anonymous users have none. */
    fun isBoardsEnabled(): Boolean = !currentUser.isAnonymous()
    /** True when [name] has a pin stored in the preferences (key "pin_" + name), so NameEntryFragment lets it in. */
    fun hasPin(name: String): Boolean = name.isNotBlank() && preferences.contains("pin_$name")

    /** Tells the app's own receivers that the user left without entering (action flipboard.app.QUIT). */
    fun sendQuitBroadcast() {
        appContext.sendBroadcast(android.content.Intent("flipboard.app.QUIT").setPackage(appContext.packageName))
    }

    /** The RemoteFile of [name] with [listener] added: it gets the contents now when ready, and again on each update. */
    fun fetchDynamicResource(name: String, listener: RemoteFile.Listener): RemoteFile =
        getRemoteCache(name).also { it.addListener(listener) }

    /**
     * Fetches the activity of the magazines with these social ids (their follower metrics among it)
     * and hands it to [onResult]; with no ids it gets an empty result. A failed request is dropped.
     */
    fun fetchMagazines(socialIds: List<String>, onResult: (flipboard.model.CommentaryResult<flipboard.model.FeedItem>) -> Unit) {
        if (socialIds.isEmpty()) {
            onResult(flipboard.model.CommentaryResult())
            return
        }
        flapClient.api.getActivity(socialIds).subscribeOn(Schedulers.io()).subscribe({ onResult(it) }, { })
    }

    /** Saves the user's name, avatar and bio (and [username]) on the server; emits the server's answer. */
    fun updateUserProfile(realName: String?, imageUrl: String?, description: String?, username: String?): io.reactivex.rxjava3.core.Observable<flipboard.model.UserInfo> =
        flapClient.api.updateProfileDetails(realName, imageUrl, description, username, false)
            .subscribeOn(Schedulers.io())

    /** Whether the user can mute authors: only a signed-in user keeps a mute list. */
    val isMuteAvailable: Boolean
        get() = currentUser.isLoggedIn

    /** [text] (a config url) with the current user's id put in for its "{uid}" placeholder. */
    fun resolveUserString(text: String): String = text.replace("{uid}", currentUser.uid ?: "")

    /** Who the current user is, as an issue report sends it (user_info.json). */
    val userInfo: Map<String, Any?>
        get() = mapOf("uid" to currentUser.uid, "logged_in" to currentUser.isLoggedIn, "private_profile" to currentUser.privateProfile)

    /** Set while the layout density can't be changed, so section toolbars don't offer the density setting. */
    var isDensityLocked = false
}
