/*
 * Keeps one user's session: accounts, followed and pending sections, magazines and the
 * server-synced UserState, each loaded from and written to local tables (userstate, accounts,
 * sections, magazines) through DatabaseHandler callbacks. Local edits are wrapped in StateChange
 * objects and passed to applyStateChange, which runs them under lock, rebuilds syncingState from
 * the section list and arms a TimerTask that sends it through putUserState. Downloads go the other
 * way: syncDown and refreshUserInfo fetch server state, and applyServerState rebuilds the section
 * list from it. The constructor must load accounts before sections, since private sections without
 * an account are dropped, and listeners learn of changes through the static updates relay and
 * syncStateEvents.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.flipboard.data.models.ValidSectionLink;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import retrofit2.Response;

import dk.BaseUserSessionC;
import dk.ObjectPool;
import dk.SectionListener;
import dk.StringFormatter;

import flipboard.gui.board.BoardActionsKt;
import flipboard.io.FavoritesManager;
import flipboard.io.SectionCache;
import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import app.messaging.MessageRelay;
import app.messaging.NoOpConsumer;
import app.messaging.TypedMessageRelay;

import app.inject.InMobiUnifiedIds;

import kotlin.jvm.functions.Function1;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.startup.CrashReporter;
import app.startup.OnboardingPrefs;
import app.startup.SignInManager;
import app.startup.StringUtil;
import app.startup.ValueCallback;

import res.StringIds;

import qi.AccountSync;

import json.JsonUtil;
import json.TypeToken;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * The synchronized (lock) blocks cover the handoff of syncingState, syncTimer and syncNeededTime
 * between applyStateChangeWithDelay, scheduleSync, putUserState and the timer thread; sections is
 * a CopyOnWriteArrayList, so a loop over it walks a snapshot while other code edits it.
 */
public class UserSession extends BaseUserSessionC<UserSession, UserSession.SyncState, Object> {
    /**
     * Shared by every session; each message sent here carries the session it came from, such as
     * SectionRequest, UserSettings or ActivityRequest.
     */
    public static final MessageRelay<ServiceRequest> updates = new MessageRelay<>();

    /**
     * Timer task for holding back on syncing state until all outstanding changes are known.
     */
    TimerTask syncTimer;

    /**
     * The current unsynced (but locally applied) state, if any.
     */
    public UserState syncingState;
    /**
     * The current user state.
     */
    UserState userState;
    /**
     * When we last attempted to kick off a state change.
     */
    long syncNeededTime;

    /**
     * Null or "0" means no server user id yet; hasUid and isValid test both, and setUserId accepts
     * a new value only from that state.
     */
    public String uid;

    /**
     * Message type of the itemActions relay, tagging a feed item with the ItemAction taken on it.
     */
    public static class ItemActionEvent extends TypedMessageRelay.TypedMessage<ItemAction> {
        public final FeedItem item;
        public ItemActionEvent(ItemAction type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }

    /**
     * Sent by hideItem and, when a URL is newly hidden, by hideSourceUrl; stringId selects the
     * text from StringIds.
     */
    public static class ItemHiddenEvent extends MuteEvent {
        public final FeedItem item;
        public ItemHiddenEvent(FeedItem item, int stringId) {
            super(MuteReason.ITEM_HIDDEN, stringId);
            this.item = item;
        }
    }

    /**
     * Sent by muteAuthors and muteSourceDomain through postRunnable, with no item attached.
     */
    public static class SourceMutedEvent extends MuteEvent {
        public SourceMutedEvent(int stringId) {
            super(MuteReason.SOURCE_MUTED, stringId);
        }
    }

    /**
     * Base of the two mute messages on muteEvents: the MuteReason is the relay's type tag and
     * stringId a StringIds value for the text to show.
     */
    @Deprecated
    public static abstract class MuteEvent extends TypedMessageRelay.TypedMessage<MuteEvent.MuteReason> {
        public enum MuteReason {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }
        public final int stringId;
        public MuteEvent(MuteReason type, int stringId) {
            super(type);
            this.stringId = stringId;
        }
    }

    public enum ItemAction {
        FLAGGED_ITEM, DISINTEREST, OFF_TOPIC, REPORT_PAYWALL, MUTED_ITEM, UNMUTED_SOURCE,
    }

    /**
     * setSyncState broadcasts every value; SYNC_STARTED marks a running syncDown, and SYNC_FAILED
     * or SYNC_SUCCEEDED end it and unregister the sync callbacks.
     */
    public enum SyncState {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED;
    }

    /**
     * A local edit run by applyStateChange under lock; it returns true only if something changed,
     * since false makes applyStateChange skip building and scheduling a push, while its
     * early-return path passes the result through unchanged.
     */
    public interface StateChange {
        boolean run();
    }

    public static final FlipLogger log = FlipLogger.getLog("service");
    final FlipboardManager flipboardManager;
    /**
     * Pool of reusable MutedAuthor probes for isItemMuted, which obtains one per call and recycles
     * it when its checks finish.
     */
    private ObjectPool<Class> classPool = new ObjectPool<>(1, 3);
    public int unreadNotificationCount;
    /**
     * a list of {@link Magazine} objects owned by this user.
     */
    List<Magazine> magazines;
    /**
     * Magazines the user contributes to but does not own; filled by loadMagazines or
     * fetchMagazines and null before either runs.
     */
    List<Magazine> contributorMagazines;
    public boolean privateProfile;
    /**
     * This user's notifications section.
     */
    private Section homeSection;
    /**
     * This user's "Activity" section.
     */
    private Section activitySection;
    /**
     * This user's notifications content section.
     */
    private Section contentSection;
    /**
     * Cover Stories special magazine
     */
    Section coverStoriesSection;
    /**
     * When true, applyStateChangeWithDelay no longer returns early for a blocked sync or a missing
     * uid and goes on to build and schedule a push; applyingServerState still returns early.
     */
    public boolean syncPaused = false;
    /**
     * Receives every value passed to setSyncState, SYNC_STARTED included.
     */
    public final MessageRelay<SyncState> syncStateEvents = new MessageRelay<>();
    /**
     * True once the special sections have been created.
     */
    private boolean sectionsInitialized = false;
    /**
     * The current list of sections.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections created on demand that are not in the user's list.
     */
    private final List<Section> pendingSections = new CopyOnWriteArrayList<>();
    /**
     * Monitor for the sync handoff; Java monitors are reentrant, so a StateChange that itself
     * calls applyStateChange (removeAllSections does) does not deadlock.
     */
    final Object lock = new Object();
    /**
     * Has this session been logged out?
     */
    public final boolean isLoggedOut() {
        // Logged out here means no account with service "flipboard" is loaded, so a session with a
        // uid but no such account still counts as logged out.
        return findAccount("flipboard") == null;
    }
    /**
     * The current active accounts, mapped by service and user id.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);
    /**
     * Magazine requests in flight: fetchMagazines starts only when it can swap 0 for 2, and each
     * of its two callbacks decrements the count once.
     */
    AtomicInteger pendingMagazineFetches = new AtomicInteger();
    /**
     * Set in the constructor to SYNC_SUCCEEDED when a stored UserState loaded, else SYNC_FAILED;
     * syncDown reads it to avoid overlapping downloads.
     */
    private SyncState syncState;

    public final TypedMessageRelay<ItemActionEvent, ItemAction> itemActions = new TypedMessageRelay<>();
    public final TypedMessageRelay<MuteEvent, MuteEvent.MuteReason> muteEvents = new TypedMessageRelay<>();
    /**
     * Guarded by synchronizing on the list itself; setSyncState empties it after SYNC_FAILED or
     * SYNC_SUCCEEDED, so each callback hears one sync end.
     */
    private final ArrayList<SectionListener<UserSession, SyncState, Object>> syncCallbacks = new ArrayList<>();
    /**
     * Cache for getRecommendedBoards, set only from results whose isValid() is true and reset by
     * clearRecommendedBoards.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * Milliseconds; stored in the userstate lastRefresh column as whole seconds and read back
     * multiplied by 1000.
     */
    long lastRefreshTime;
    /**
     * Start time of the last refreshUserInfo request; shouldRefreshNotifications needs 120000 ms
     * to have passed since it.
     */
    private long userInfoRequestTime;
    private SharedPreferences prefs;
    /**
     * True only while applyServerState rebuilds the section list, so the removeSection and
     * insertSection calls it makes apply their edits without scheduling a push back to the server.
     */
    private boolean applyingServerState;

    public UserSession(String uid) {
        flipboardManager = FlipboardManager.getInstance2();
        prefs = flipboardManager.getPreferences();

        // A real uid is reported to Crashlytics; a null, empty or "0" uid sets the Crashlytics
        // user id to the empty string instead.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        } else {
            FirebaseCrashlytics.getInstance().setUserId("");
        }

        this.uid = uid;

        // Order matters: the userstate row must exist before loadUserState reads it, and accounts
        // must be loaded before loadSections, which drops private sections whose service has no
        // account; magazines load on an io thread.
        ensureUserStateRow();
        loadUserState();
        loadAccounts();
        loadMagazinesMaybeAsync(true);
        loadSections();
        if (syncNeededTime > 0) {
            // This user has a pending sync, so reprocess it now
            applyStateChange(null);
        }
        // A stored UserState counts as the last successful sync.
        syncState = hasState() ? SyncState.SYNC_SUCCEEDED : SyncState.SYNC_FAILED;
        // Special sections are built here only when a "flipboard" account was loaded; the getters
        // build them later on demand for any uid.
        if (!isLoggedOut()) {
            ensureSpecialSections();
        }

        // Cause clearOldItemStorage to run if it previously has not
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            // The flag is written before the job is queued, so a run that fails is not repeated on
            // a later start.
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance2().subscribeRunnableIo(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Adds a section to the followed list unless one matching isSameSection is already there, in
     * which case that existing section is returned and nothing else happens. Otherwise it inserts
     * through a StateChange, writes a new sections row, caches the section, sends SectionRequest,
     * then either renumbers through reorderSections (pushUpdate) or sends UserSettings (sync
     * only). Callers detect a real insert by comparing the returned section with the one passed
     * in, as applyServerState does.
     */
    private Section insertSection(final Section section, final int position, final boolean pushUpdate, final boolean trackUsage, final boolean sync, final String navFrom, final String adSectionIdentifier, final String method, final boolean stripMethodPrefix) {
        log.debug("requesting addSection for section %s, for index %d", section.getTitle(), position);
        for (Section existing : sections) {
            if (existing.isSameSection(section)) {
                return existing;
            }
        }
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int index;
                // Index rules: cover stories goes to 0; a positive position is used as given and
                // must not exceed the list size, or add throws IndexOutOfBoundsException; -2 means
                // the end; any other value of 0 or less means 1. With 5 sections, -2 gives 5 and
                // -1 gives 1.
                if (section == coverStoriesSection) {
                    index = 0;
                } else {
                    index = position;
                    if (index <= 0) {
                        // -2 appends to the end, any other non-positive index goes right after cover stories
                        if (index == -2) {
                            index = sections.size();
                        } else {
                            index = 1;
                        }
                    }
                    // Non-cover sections start marked as loading, as loadSections does for stored
                    // ones.
                    section.setLoading(true);
                }
                sections.add(index, section);
                section.setPosition(index);
                return true;
            }
        });
        // The row is written with the position just set; insertRow's result goes to setSortKey,
        // and the usage event and log run only when getDatabaseId() is not negative afterwards.
        flipboardManager.runTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("pos", section.getPosition());
                values.put("descriptor", JsonUtil.toJson(section.getTocSectionForEdit()));
                section.setSortKey(insertRow(values));
                if (section.getDatabaseId() >= 0) {
                    if (trackUsage) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, StringUtil.clean(section.getRemoteId()));
                        // With stripMethodPrefix false the method string is logged unchanged.
                        event.set(UsageEvent.CommonEventData.method, stripMethodPrefix ? StringUtil.clean(method) : method);
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        // ad_id is set only for a positive number offset.
                        if (section.getNumberOffset() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getNumberOffset());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getSubtitle());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getCustomTitle());
                        event.submit(true);
                        AdManager.logAdMetricSimple(adSectionIdentifier, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getDatabaseId(), section.getMeta());
                }
            }
        });
        // The cache and listeners hear of the section before any renumbering or sync message.
        SectionCache.put(section, true);
        updates.send(new SectionRequest(this, section));
        // With pushUpdate, reorderSections renumbers every position and receives sync as
        // userVisible; without it, only a sync request produces a UserSettings message.
        if (pushUpdate) {
            reorderSections(sections, sync);
        } else if (sync) {
            updates.send(new UserSettings(this));
        }
        // Content is fetched right away only for a synced add of an unloaded, non-cover section by
        // a user with a uid.
        if (sync && !section.isLoaded() && !section.isCoverStories() && hasUid()) {
            FlipboardManager.getInstance2().fetchSectionsForPotential(Collections.singletonList(section));
        }
        return section;
    }

    /**
     * For a section with a special header, marks the author as followed at once, announces it with
     * SectionRequest and, when the TOC entry has a userid, asks the server to follow that user on
     * an io thread; a reply with success false is thrown inside doOnNext so it reaches onError,
     * which puts back the earlier flag and announces again. With or without the header, the
     * section is then added through addSection.
     */
    public Section followSectionAuthor(final Section section, final boolean trackUsage, final boolean sync, final String navFrom, final String adSectionIdentifier, final Ad ad, final String method) {
        // Captured before the change below so onError can restore it.
        final boolean origFollow;
        if (section != null && section.hasSpecialHeader()) {
            origFollow = section.getTocSectionForEdit().isFollowingAuthor();
            if (section.getTocSectionForEdit().userid != null) {
                List<String> userids = Collections.singletonList(section.getTocSectionForEdit().userid);
                FlipboardManager.getInstance2().getFlapClient().getApi().followUser(userids, section.getService(), null)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Consumer<FlapObjectResult>() {
                            @Override
                            public void accept(FlapObjectResult response) {
                                if (!response.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        })
                        .subscribe(new NoOpConsumer<FlapObjectResult>() {
                            @Override
                            public void onError(Throwable e) {
                                section.getTocSectionForEdit().setFollowingAuthor(origFollow);
                                UserSession.updates.send(new SectionRequest(UserSession.this, section));
                            }

                            @Override
                            public void onComplete() {
                                UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                        .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                        .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2())
                                        .set(UsageEvent.CommonEventData.type, section.getFeedType())
                                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                        .submit();

                                AdManager.logAdMetricSimple(adSectionIdentifier, ad, true, false);
                            }
                        });
            }

            // Set on this thread right after the request is subscribed on the io scheduler,
            // without waiting for its answer.
            section.getTocSectionForEdit().setFollowingAuthor(true);
            updates.send(new SectionRequest(this, section));
        }

        return addSection(section, trackUsage, sync, navFrom, adSectionIdentifier, method);
    }

    /**
     * Same call as followSectionAuthor with the section moved last, so the map step in
     * followSectionAsync can pass the item it receives.
     */
    private Section followSectionAuthorInBackground(boolean trackUsage, boolean sync, String navFrom, String adSectionIdentifier, Ad ad, String method, Section section) {
        return followSectionAuthor(section, trackUsage, sync, navFrom, adSectionIdentifier, ad, method);
    }

    /**
     * A null callback is allowed; the section passed may be an existing one returned instead of
     * the one requested.
     */
    private static void notifySectionCallback(Function1<Section, Unit> callback, Section section) {
        if (callback != null) {
            callback.invoke(section);
        }
    }

    /**
     * Creates a userstate row holding only the uid when none exists, so later updateRows calls on
     * "uid = ?" have a row to hit; skipped without a uid.
     */
    private void ensureUserStateRow() {
        if (!hasUid()) {
            return;
        }
        flipboardManager.runTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                runQuery("select uid from userstate where uid = ?", uid);
                if (!cursor.moveToNext()) {
                    ContentValues v = new ContentValues();
                    v.put("uid", uid);
                    insertRow(v);
                    log.info("created userstate for uid=%s", uid);
                }
            }
        });
    }

    /**
     * Reads the userstate row into userState, syncNeededTime and lastRefreshTime; without a row
     * all three keep their current values.
     */
    private void loadUserState() {
        if (!hasUid()) {
            return;
        }
        flipboardManager.runTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                runQuery("SELECT * FROM userstate where uid = ?", uid);
                if (cursor.moveToNext()) {
                    log.info("cursor count: %d", cursor.getCount());
                    // A null state blob leaves userState null, so hasState() stays false for a
                    // freshly created row.
                    byte[] bytes = getBlob("state");
                    if (bytes != null) {
                        userState = JsonUtil.fromJson(bytes, UserState.class);
                    }
                    // A non-zero syncNeeded means a change was applied locally but never pushed.
                    // The constructor calls applyStateChange(null) once accounts and sections are
                    // loaded, which rebuilds the pending state and schedules it.
                    syncNeededTime = getInt("syncNeeded") * 1000L;
                    // The 1000L widens the product to long; an int product would overflow once the
                    // stored value passes 2147483 seconds.
                    lastRefreshTime = getInt("lastRefresh") * 1000L;
                    log.info("last refresh: %s", new Date(lastRefreshTime));
                }
            }
        });
        // Push defaults are applied only when a stored state exists.
        if (userState != null) {
            log.info("Revision %d", userState.getRevision());
            flipboardManager.applyPushDefaults(this);
        } else {
            log.info("No existing user state for: %s", uid);
        }
    }

    /**
     * Builds one Account per accounts row for this uid, keyed by service and user id; a later row
     * with the same key replaces the earlier one in the map. Each loaded account also updates the
     * crash reporting user.
     */
    void loadAccounts() {
        flipboardManager.runTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                runQuery("SELECT * FROM ACCOUNTS where uid = ?", uid);
                while (cursor.moveToNext()) {
                    Account account = new Account(UserSession.this, this);
                    accounts.put(account.getServiceAndUserId(), account);
                    updateCrashlyticsUser(account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", accounts.size());
    }

    /**
     * Search order: notifications, activity and content specials (built on demand when a uid
     * exists), then followed sections, then pending sections, then favorites; the first exact
     * remote id match wins and a null id returns null.
     */
    private Section findLoadedSection(String sectionIdentifier) {
        if (sectionIdentifier != null) {
            Section special = getHomeSection();
            if (special != null && sectionIdentifier.equals(special.getRemoteId())) {
                return special;
            }
            special = getActivitySection();
            if (special != null && sectionIdentifier.equals(special.getRemoteId())) {
                return special;
            }
            special = getContentSection();
            if (special != null && sectionIdentifier.equals(special.getRemoteId())) {
                return special;
            }

            for (Section section : sections) {
                if (sectionIdentifier.equals(section.getRemoteId())) {
                    return section;
                }
            }
            for (Section section : pendingSections) {
                if (sectionIdentifier.equals(section.getRemoteId())) {
                    return section;
                }
            }
            return FavoritesManager.findSection(sectionIdentifier);
        }
        return null;
    }

    /**
     * Checks accounts for the given service and returns the user's userService object.
     *
     * @param service the service identifier for which to find the user.
     * @return the user service object for the service, or null.
     */
    private UserService findUserService(String service) {
        // Iterates a ConcurrentHashMap, whose order is unspecified, so with two accounts on one
        // service either may be returned; the service match ignores case.
        for (Account account : accounts.values()) {
            if (account != null) {
                UserService u = account.getUser();
                if (u != null) {
                    String currentService = u.getService();
                    if (currentService != null) {
                        if (currentService.equalsIgnoreCase(service)) {
                            return u;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Passes only private sections whose content service equals the given one, followed sections
     * first; service must not be null.
     */
    private void forEachSectionOfService(String service, ValueCallback<Section> callback) {
        for (Section section : sections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                callback.accept(section);
            }
        }
        for (Section section : pendingSections) {
            if (section.isPrivate() && service.equals(section.getContentService2())) {
                callback.accept(section);
            }
        }
    }

    /**
     * removes an account from the database AND the current account object list.
     */
    public void removeAccounts(final List<Account> accounts) {
        // Each account is deleted by its row id, dropped from the map by its service and user id
        // key, and announced with its own BaseUserSessionA message; an empty list changes nothing.
        flipboardManager.runTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                String[] args = new String[1];
                for (Account account : accounts) {
                    args[0] = String.valueOf(account.getId());
                    log.info("removing account: %s", account);
                    deleteSingleRow("id = ?", args);

                    // The parameter hides the field, so the map is reached through
                    // UserSession.this.
                    UserSession.this.accounts.remove(account.getServiceAndUserId());
                    clearCrashlyticsUser(account);

                    updates.send(new BaseUserSessionA(UserSession.this));
                }
            }
        });
    }

    /**
     * Refuses cover stories. The StateChange removes the section found by indexOf and may log an
     * unsubscribe event; if it is absent the change returns false. Only when applyStateChange
     * reports success are the row deleted, the cache entry dropped, positions renumbered or
     * UserSettings sent, the sort key zeroed and a SectionRequest sent.
     */
    private boolean removeSection(final Section section, final boolean pushUpdate,
                                  final boolean trackStateChange, final String navFrom, final String method) {
        if (section == coverStoriesSection) {
            return false;
        }
        boolean bool = applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int idx = sections.indexOf(section);
                if (idx < 0) {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
                sections.remove(idx);
                section.setLoading(false);

                log.debug("removed section: %s", section);
                if (trackStateChange) {
                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2());
                    event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                    event.set(UsageEvent.CommonEventData.type, section.getFeedType());
                    if (section.getNumberOffset() > 0) {
                        event.set(UsageEvent.CommonEventData.ad_id, section.getNumberOffset());
                    }
                    event.set(UsageEvent.CommonEventData.ad_type, section.getSubtitle());
                    event.set(UsageEvent.CommonEventData.referring_section_id, section.getCustomTitle());
                    if (method != null) {
                        event.set(UsageEvent.CommonEventData.method, method);
                    }
                    event.submit();
                }
                return true;
            }
        });
        if (bool) {
            flipboardManager.runTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void initialize() {
                    String[] args = {String.valueOf(section.getDatabaseId())};
                    deleteSingleRow("id = ?", args);
                }
            });
            SectionCache.remove(section);

            // pushUpdate renumbers the remaining sections with userVisible true; otherwise
            // listeners only get UserSettings.
            if (pushUpdate) {
                reorderSections(sections, true);
            } else {
                updates.send(new UserSettings(this));
            }
            section.setSortKey(0);
            updates.send(new SectionRequest(this, section));
        }
        return bool;
    }

    /**
     * Builds new notifications, activity and content sections on each call, replacing earlier
     * ones, all on service "flipboard" and marked stale; the getters call it once through
     * sectionsInitialized, while the constructor, setUserId and resetSections call it directly.
     */
    private void ensureSpecialSections() {
        homeSection = new Section(Section.NOTIFICATIONS_PATH, null, null, "flipboard", null, false);
        homeSection.setStale(true);

        activitySection = new Section("auth/flipboard/curator/notifications/tab/activity", null, null, "flipboard", null, false);
        activitySection.setStale(true);

        contentSection = new Section("auth/flipboard/curator/notifications/tab/content", null, null, "flipboard", null, false);
        contentSection.setStale(true);

        sectionsInitialized = true;
    }

    /**
     * Acts only for "flipboard" accounts: sets the username custom key, then looks the "flipboard"
     * account up again in the map and passes its user's email to the unified id helper.
     */
    private void updateCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getScreenname());
            Account flipboardAccount = findAccount("flipboard");
            if (flipboardAccount != null) {
                UserService userService = flipboardAccount.getUser();
                if (userService != null) {
                    InMobiUnifiedIds.pushEmailToInMobi(userService.getEmail());
                }
            }
        }
    }

    /**
     * Counterpart of updateCrashlyticsUser for removal: clears the username key and resets the
     * unified ids, only for "flipboard" accounts.
     */
    private void clearCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
            InMobiUnifiedIds.resetUnifiedIds();
        }
    }

    /**
     * Tests in order: the source URL among hidden URLs; then, when includeAuthors is set, the
     * item's own author fields, the author section link's fields, and the source domain among
     * muted domains. userState must be non-null; isItemHiddenOrMuted checks that before calling.
     */
    private boolean isItemMuted(FeedItem items, boolean includeAuthors) {
        boolean result = false;
        if (items.getSourceURL() != null && userState.isHiddenURL(items.getSourceURL())) {
            result = true;
        } else if (includeAuthors) {
            // A null from the pool means a new probe; either way it is recycled once the checks
            // finish.
            UserState.MutedAuthor mutedAuthor = classPool.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (mutedAuthor == null) {
                mutedAuthor = new UserState.MutedAuthor();
            }

            mutedAuthor.authorID = items.getUserid();
            mutedAuthor.authorUsername = items.getAuthorUsername();
            mutedAuthor.authorDisplayName = items.getAuthorDisplayName();
            mutedAuthor.serviceName = items.getService();
            if (userState.isAuthorMuted(mutedAuthor)) {
                result = true;
            } else {
                // The link's fields overwrite the probe only when a link exists; without one, the
                // muted-domain test decides.
                FeedSectionLink fl = items.getAuthorSectionLink();
                if (fl != null) {
                    mutedAuthor.authorID = fl.userID;
                    mutedAuthor.authorUsername = fl.authorUsername;
                    mutedAuthor.authorDisplayName = fl.authorDisplayName;
                    mutedAuthor.serviceName = fl.service;
                }

                if (fl != null && userState.isAuthorMuted(mutedAuthor)) {
                    result = true;
                } else {
                    result = items.getSourceDomain() != null && userState.state != null
                            && userState.state.data != null &&
                            userState.state.data.mutedSourceDomains.contains(items.getSourceDomain());
                }
            }
            classPool.recycle(UserState.MutedAuthor.class, mutedAuthor);
        }

        return result;
    }

    /**
     * Whether state changes of a logged out user are kept from syncing.
     */
    public final boolean isSyncBlocked() {
        // Only logged-out users can be blocked, and then only while the manager does not allow
        // syncing.
        return isLoggedOut() &&
                !FlipboardManager.getInstance2().isSyncAllowed();
    }

    /**
     * Pending sections of the service are just dropped from pendingSections; followed ones go
     * through removeSection with renumbering and no usage event. Both lists are collected first,
     * then edited.
     */
    public void removeSectionsOfService(final String service) {
        final List<Section> keepers = new ArrayList<>();
        final List<Section> removers = new ArrayList<>();
        forEachSectionOfService(service, new ValueCallback<Section>() {
            @Override
            public void accept(Section section) {
                if (pendingSections.contains(section)) {
                    removers.add(section);
                } else {
                    keepers.add(section);
                }
            }
        });
        for (Section section : removers) {
            pendingSections.remove(section);
        }
        for (Section section : keepers) {
            removeSection(section, true, false, null, null);
        }
    }

    /**
     * An item counts as hidden when it, its primary item or the item from findOriginal is muted,
     * or, recursively, the item it refers to; a referring item returns that answer without the
     * group test. A group is hidden only if every child is: with children [muted, muted, visible]
     * it is not, and with an empty child list it is. Without a userState only the group test
     * applies, so a plain item is never hidden then.
     */
    public boolean isItemHiddenOrMuted(FeedItem item, boolean includeAuthors) {
        if (userState != null) {
            boolean shouldHide = isItemMuted(item, includeAuthors);
            if (shouldHide) {
                return true;
            }

            if (item.getPrimaryItem() != item) {
                shouldHide = isItemMuted(item.getPrimaryItem(), includeAuthors);
                if (shouldHide) {
                    return true;
                }
            }

            if (item.findOriginal() != item) {
                shouldHide = isItemMuted(item.findOriginal(), includeAuthors);
                if (shouldHide) {
                    return true;
                }
            }

            FeedItem referredItem = item.getRefersTo();
            if (referredItem != null) {
                return isItemHiddenOrMuted(referredItem, includeAuthors);
            }
        }
        List<FeedItem> children = item.getItems();
        if (item.isGroup() && children != null) {
            for (FeedItem child : children) {
                if (!isItemHiddenOrMuted(child, includeAuthors)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the first section of each remote id and removes later ones; the loop walks a
     * CopyOnWriteArrayList snapshot, so removing during it is allowed.
     */
    public void removeDuplicateSections() {
        Set<String> seen = new HashSet<>();
        for (Section section : sections) {
            if (!seen.add(section.getRemoteId())) {
                removeSection(section, true, false, null, null);
            }
        }
    }

    /**
     * Only when a push is pending: restarts its timer with 100 ms, replacing the current delay.
     */
    public void requestSyncSoon() {
        if (syncingState != null) {
            scheduleSync(100);
        }
    }

    /**
     * No duplicate check; the getOrCreate methods call it only after findSection found nothing.
     */
    public void addPendingSection(Section section) {
        pendingSections.add(section);
    }

    /**
     * Compares only the author id, unlike isItemMuted, which also passes name and service fields.
     */
    public boolean isAuthorMuted(String authorId) {
        if (authorId != null && userState != null && userState.state != null && userState.state.data != null) {
            for (UserState.MutedAuthor mutedAuthor : userState.state.data.getMutedAuthors()) {
                if (authorId.equals(mutedAuthor.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No lower bound: decrementing from 0 stores -1.
     */
    public void adjustLocalFlipCount(boolean increment) {
        int localFlipCount = prefs.getInt("local_flip_count", 0);
        prefs.edit().putInt("local_flip_count", increment ? localFlipCount + 1 : localFlipCount - 1).apply();
        updates.send(new BaseUserSessionB(this));
    }

    /**
     * Registers the callback and hands it straight to the inherited callback method while holding
     * the list's monitor.
     */
    public void addSyncCallback(SectionListener<UserSession, SyncState, Object> callback) {
        synchronized (syncCallbacks) {
            syncCallbacks.add(callback);
            callback(callback);
        }
    }

    public boolean hasAccount(String service) {
        return findAccount(service) != null;
    }

    /**
     * Same scheme as adjustLocalFlipCount on the local_like_count key, also with no lower bound.
     */
    public void adjustLocalLikeCount(boolean increment) {
        int localFlipCount = prefs.getInt("local_like_count", 0);
        prefs.edit().putInt("local_like_count", increment ? localFlipCount + 1 : localFlipCount - 1).apply();
        updates.send(new BaseUserSessionB(this));
    }

    /**
     * True only for a followable section whose magazine target matches one of the user's own
     * magazines authored by uid; with magazines not loaded, findMagazineByTarget starts a fetch
     * and this returns false.
     */
    public boolean isOwnedMagazineSection(Section section) {
        boolean curatorFollowedMagazineSection = section.isFollowable();
        if (!curatorFollowedMagazineSection) {
            return false;
        }

        boolean hasFlippedIntoOwnedMagazine = false;
        Magazine magazine = findMagazineByTarget(section.getMeta().getMagazineTarget());
        if (magazine != null && uid.equals(magazine.author.userid)) {
            hasFlippedIntoOwnedMagazine = true;
        }

        return hasFlippedIntoOwnedMagazine;
    }

    /**
     * Puts the new object at the index of the first magazine with the same target; with no match
     * the list is unchanged, yet ActivityRequest is still sent. magazines must already be loaded.
     */
    public void replaceMagazine(Magazine magazine) {
        int numMags = magazines.size();
        for (int i = 0; i < numMags; i++) {
            if (magazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, magazine);
                break;
            }
        }
        updates.send(new ActivityRequest(this));
    }

    /**
     * A missing state or a different revision starts syncDown with no callback.
     */
    public void checkRevision(int targetRevision) {
        if (userState == null || targetRevision != userState.getRevision()) {
            log.info("revision mismatch: syncing");
            syncUserState();
        }
    }

    /**
     * Puts the id in its "auth/" form before comparing with contributor magazine ids: "abc" is
     * compared as "auth/abc".
     */
    public boolean isContributorSection(Section section) {
        if (contributorMagazines != null) {
            String remoteId = section.getRemoteId();
            if (!remoteId.startsWith("auth/")) {
                remoteId = "auth/" + remoteId;
            }
            for (Magazine mag : contributorMagazines) {
                if (mag.remoteid.equals(remoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores whole seconds: 12345 ms is written as 12.
     */
    public void updateLastRefreshTime() {
        lastRefreshTime = System.currentTimeMillis();
        flipboardManager.runTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues v = new ContentValues();
                v.put("lastRefresh", lastRefreshTime / 1000);
                updateRows(v, "uid = ?", new String[]{uid});
            }
        });
    }

    /**
     * With null, forces a refresh of every non-"flipboard" section whose service has an account;
     * with an account, of each private section on that account's service.
     */
    void refreshSectionsForAccount(Account account) {
        for (Section section : sections) {
            if (account == null) {
                if (!"flipboard".equals(section.getContentService2()) && hasAccount(section.getContentService2())) {
                    section.setForceRefresh(true);
                }
            } else if (section.isPrivate() && section.getContentService2().equals(account.getService())) {
                section.setForceRefresh(true);
            }
        }
    }

    /**
     * Exact match on magazine target; entries with a null target are skipped.
     */
    public boolean isContributorMagazineTarget(String magazineTarget) {
        if (contributorMagazines != null) {
            for (Magazine mag : contributorMagazines) {
                if (mag.magazineTarget != null && mag.magazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refuses while a push is pending, reporting onError at once. Otherwise fetches user info for
     * the current revision on an io thread; a non-empty answer updates privacy, accounts,
     * magazines and state, and saves statistics when they differ. The callback hears onSuccess
     * even for an empty answer.
     */
    public void refreshUserInfo(final FlapClient.FlapCallback callback) {
        if (syncingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }
        userInfoRequestTime = System.currentTimeMillis();
        FlipboardManager.getInstance2().getFlapClient().getApi().getUserInfo(getRevisionOrDefault())
                .subscribeOn(Schedulers.io())
                .subscribe(new NoOpConsumer<UserInfo>() {
                    @Override
                    public void onNext(UserInfo response) {
                        UserInfo info = response.get();
                        if (!info.empty()) {
                            privateProfile = info.privateProfile;
                            updateServices(info.myServices);
                            setMagazines(info.magazines);
                            applyServerState(new UserState(info));
                            UserStatistics statistics = info.userState;
                            // Statistics are compared after applyServerState, which may already
                            // have replaced userState with the server copy.
                            if (statistics != null && userState != null && !statistics.equals(userState.statistics)) {
                                userState.statistics = info.userState;
                                saveUserState();
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        FlipLogger.main.debug("failure: %s", e.getMessage());
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                });
    }

    /**
     * On an io thread, sends the pending state at once instead of waiting for the timer, which
     * putUserState cancels; with nothing pending and this not the current user, the manager
     * switches to this session.
     */
    public void pushPendingState() {
        flipboardManager.subscribeRunnableIo(new Runnable() {
            @Override
            public void run() {
                if (syncingState != null) {
                    pushState(syncingState);
                } else if (!uid.equals(flipboardManager.getCurrentUser().uid)) {
                    flipboardManager.switchUser(UserSession.this);
                }
            }
        });
    }

    /**
     * Runs followSectionAuthor on an io thread and hands the resulting section to the callback on
     * the main thread.
     */
    public void followSectionAsync(final Section section, final boolean trackUsage, final boolean sync, final String navFrom, final String adSectionIdentifier, final Ad ad, final String method, final Function1<Section, Unit> callback) {
        Observable.just(section)
                .subscribeOn(Schedulers.io())
                .map(section1 -> followSectionAuthorInBackground(trackUsage, sync, navFrom, adSectionIdentifier, ad, method, section1))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(section1 -> {
                    notifySectionCallback(callback, section1);
                })
                .subscribe();
    }

    /**
     * Pushes after 5000 ms without further changes; each new change restarts that wait.
     */
    public boolean applyStateChange(final StateChange change) {
        return applyStateChangeWithDelay(change, 5000);
    }

    /**
     * Steps: run the change (null counts as a change, used to replay or force a push); return the
     * change's result unsynced when sync is blocked or there is no uid (unless syncPaused) or
     * while applyServerState runs; return false for a change that did nothing; otherwise rebuild
     * syncingState, stamp syncNeededTime and, if online, arm the timer and record syncNeeded in
     * the database. Offline, the state stays pending in memory only and true is returned.
     */
    public boolean applyStateChangeWithDelay(final StateChange change, long delay) {
        synchronized (lock) {
            boolean success = change == null || change.run();

            if ((!syncPaused && (isSyncBlocked() || !hasUid())) || applyingServerState) {
                return success;
            } else if (!success) {
                // this state change does nothing.
                return false;
            }

            // With one section or none nothing is pushed: the count is logged and false returned
            // even though the change ran.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return false;
            }

            // A state change occurred, so push the updated state.
            syncingState = createUserState();
            syncNeededTime = System.currentTimeMillis();
            // Cover stories is left out of the pushed TOC; applyServerState numbers server
            // sections from 1, leaving index 0 to it.
            for (Section section : sections) {
                if (section != coverStoriesSection) {
                    syncingState.addSection(section.getTocSection());
                }
            }
            boolean connected = FlipboardManager.getInstance2().getNetworkManager().isConnected();
            if (connected) {
                scheduleSync(delay);
            } else {
                return true;
            }
        }
        // Runs outside the lock and records the stamp in seconds, so the constructor can replay an
        // unpushed change after a restart.
        flipboardManager.runTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues v = new ContentValues();
                v.put("syncNeeded", syncNeededTime / 1000);
                updateRows(v, "uid = ?", new String[]{uid});
            }
        });
        return true;
    }

    /**
     * Reschedules a syncing operation if there is one.
     *
     * @param delay The amount of time in ms to wait for stuff to settle down
     */
    private void scheduleSync(long delay) {
        // Cancels any armed timer before arming a new one, so a burst of changes yields one push:
        // three changes one second apart with a 5000 ms delay push once, about five seconds after
        // the last. A timer that fires offline does nothing and the state stays pending for
        // requestSyncSoon, pushPendingState or the next change.
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
            if (syncingState == null) {
                // Nothing to sync.
                return;
            }
            syncTimer = new TimerTask() {
                @Override
                public void run() {
                    boolean connected = FlipboardManager.getInstance2().getNetworkManager().isConnected();
                    if (!connected) {
                        return;
                    }
                    synchronized (lock) {
                        // Verify that this timer firing is still the official one.
                        if (this != syncTimer) {
                            return;
                        }
                        syncTimer = null;
                        // Move the current state into this thread and clear out
                        // the class' reference of it so that it's not in play.
                        final UserState localCopy = syncingState;
                        syncingState = null;
                        // The database syncNeeded column is written from syncNeededTime, 0 unless
                        // a newer change came in, when a successful putUserState calls
                        // saveUserState.
                        syncNeededTime = 0;
                        // Push the state to the server.
                        pushState(localCopy);
                    }
                }
            };
            // A TimerTask runs on its timer's thread, which is why run takes the lock itself.
            flipboardManager.getTimer().schedule(syncTimer, delay);
        }
    }

    public String getAccountUsername(String service) {
        Account account = findAccount(service);
        return account != null ? account.getScreenname() : null;
    }

    /**
     * Upserts the account keyed by service and user id. A known account takes over the stored row
     * id and meta and is written only when that meta is marked modified or the accounts differ;
     * otherwise it returns before clearing the modified flag or touching crash reporting. A new
     * account gets a row, enters the map, is announced with AccountUserSession and forces a
     * refresh of its private sections. Saving a "flipboard" account also starts AccountSync.
     */
    public void saveAccount(final Account account) {
        flipboardManager.runTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues values = new ContentValues();
                Account previousAccount = accounts.get(account.getServiceAndUserId());
                values.put("uid", uid);
                values.put("descriptor", JsonUtil.toJson(account.getUser()));
                // Clear out old columns in the accounts table.
                values.put("service", (byte[]) null);
                // The metaData value was taken from the incoming account's meta, before setMeta
                // below swaps in the previous account's meta.
                values.put("serviceId", (byte[]) null);
                values.put("name", (byte[]) null);
                values.put("screenName", (byte[]) null);
                values.put("email", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("profile", (byte[]) null);
                values.put("metaData", JsonUtil.toJson(account.getMeta()));
                if (previousAccount != null) {
                    account.setAccountId(previousAccount.getId());
                    account.setMeta(previousAccount.getMeta());
                    if (account.getMeta().modified || !previousAccount.equals(account)) {
                        updateRows(values, "id = ?", new String[]{String.valueOf(previousAccount.getId())});
                        log.info("Updated account: %s:%s", account.getService(), previousAccount.getId());
                        accounts.put(account.getServiceAndUserId(), account);
                    } else {
                        return;
                    }
                } else {
                    account.setAccountId(insertRow(values));
                    if (account.getId() >= 0) {
                        log.debug("added account: %s", account);
                    }
                    accounts.put(account.getServiceAndUserId(), account);
                    updates.send(new AccountUserSession(UserSession.this, account));
                    refreshSectionsForAccount(account);
                }
                // Clear out the meta modified bit
                account.getMeta().modified = false;

                updateCrashlyticsUser(account);

                if ("flipboard".equals(account.getService())) {
                    AccountSync.sync();
                }
            }
        });
    }

    /**
     * Subscribing is what sends the request built by putUserState; results are handled inside
     * putUserState.
     */
    private void pushState(UserState state) {
        putUserState(state).subscribe(new NoOpConsumer<>());
    }

    /**
     * First account whose service equals the given string exactly, in the map's unspecified order;
     * null when none.
     */
    public Account findAccount(String service) {
        for (Account account : accounts.values()) {
            String currentService = account.getService();
            if (currentService != null && currentService.equals(service)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Clears the section cache, then inside one StateChange removes sections from the last index
     * down so the remaining indexes stay valid; removeSection refuses cover stories, which stays.
     * Each nested removeSection re-enters applyStateChange under the same lock.
     */
    public void removeAllSections() {
        SectionCache.clear();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Remove all sections; removeSection keeps the cover stories section.
                int idx = sections.size();
                while (--idx >= 0) {
                    removeSection(sections.get(idx), true, false, null, null);
                }

                // Even if no columns were removed, this still modified the
                // state (in a pointless way) so report success.
                return true;
            }
        });
    }

    /**
     * @return a combined list of all of this user's Magazines and contributor/collaborator magazines in a list.
     */
    public List<Magazine> getAllMagazines() {
        // A new list on each call, own magazines first; either part is skipped while null.
        List<Magazine> ret = new ArrayList<>();
        // add local magazines
        if (magazines != null) {
            ret.addAll(magazines);
        }
        // add user's contributor magazines
        if (contributorMagazines != null) {
            ret.addAll(contributorMagazines);
        }
        return ret;
    }

    /**
     * @return the user's currently fetched List of Magazines.
     */
    public List<Magazine> getMagazines() {
        // Not loaded and a uid present: starts a fetch and returns an empty immutable list; not
        // loaded without a uid returns null.
        if (magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        } else {
            return magazines;
        }
    }

    /**
     * @return the user's currently fetched List of Contributor Magazines.
     */
    public List<Magazine> getContributorMagazines() {
        // Null until loaded.
        return contributorMagazines;
    }

    /**
     * Sets the pinned item of the given profile target to an empty id; a null target fails at once
     * on the caller's thread, otherwise the callback runs on the main thread with the outcome
     * taken from the response's success flag.
     */
    public void sendProfileUpdate(String profileUrl, final ResultCallback callback) {
        if (profileUrl == null) {
            callback.onFailure();
            return;
        }

        flipboardManager.getFlapClient().getApi().setMagazinePinnedItem(profileUrl, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpConsumer<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse baseResponse) {
                        if (baseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                        super.onNext(baseResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure();
                        super.onError(e);
                    }
                });
    }

    public interface ResultCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * Pins magazineFeedItemID in magazineTarget with the same flow as sendProfileUpdate, failing
     * at once when either id is null.
     */
    public void sendAuthorUpdate(String magazineTarget, String magazineFeedItemID, final ResultCallback callback) {
        if (magazineTarget == null || magazineFeedItemID == null) {
            callback.onFailure();
            return;
        }

        flipboardManager.getFlapClient().getApi().setMagazinePinnedItem(magazineTarget, magazineFeedItemID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpConsumer<FlipboardBaseResponse>() {
                    @Override
                    public void onNext(FlipboardBaseResponse baseResponse) {
                        if (baseResponse.success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                        super.onNext(baseResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure();
                        super.onError(e);
                    }
                });
    }

    /**
     * Unlike findMagazineByTarget it starts no fetch; null while magazines are not loaded.
     */
    public Magazine findMagazine(String magazineTarget) {
        if (magazines == null) {
            return null; // not loaded yet
        }
        for (Magazine m : magazines) {
            if (m.magazineTarget.equals(magazineTarget)) {
                return m;
            }
        }
        return null;
    }

    /**
     * A null target returns null without fetching; unloaded magazines trigger fetchMagazines and a
     * null answer for this call.
     */
    public Magazine findMagazineByTarget(String magazineTarget) {
        if (magazineTarget == null) {
            return null;
        }
        if (magazines != null) {
            for (Magazine mag : magazines) {
                if (mag.magazineTarget.equals(magazineTarget)) {
                    return mag;
                }
            }
            return null;
        } else {
            fetchMagazines();
            return null;
        }
    }

    /**
     * Searches own, then contributor magazines by remote id.
     */
    public Magazine findMagazineByRemoteId(String magId) {
        for (Magazine mag : getAllMagazines()) {
            if (mag.remoteid.equals(magId)) {
                return mag;
            }
        }
        return null;
    }

    /**
     * Replaces the given magazine in the user's magazines and sends the edit.
     *
     * @param magazine the {@link Magazine} object to replace, unique by {@link Magazine#magazineTarget}.
     * @param callback receives the result of the edit.
     */
    public void updateMagazine(Magazine magazine, FlapClient.FlapCallback<Map<String, Object>> callback) {
        // The local list changes first, then the edit is sent through the cache helper, which
        // reports to the callback.
        replaceMagazine(magazine);
        flipboardManager.getCacheHelper().editMagazine(this, magazine, callback);
    }

    /**
     * A null list is ignored, keeping the current one.
     */
    public void setMagazines(List<Magazine> magazines) {
        setMagazinesIfPresent(magazines, false);
    }

    /**
     * Prepends only to a loaded list; before loading, the magazine is dropped and no
     * MagazineRequest is sent.
     */
    public void addMagazine(Magazine magazine) {
        if (magazines != null) {
            magazines.add(0, magazine);
            updates.send(new MagazineRequest(this, magazine.remoteid));
        }
    }

    /**
     * clearIfAbsent true lets a null list replace the current one.
     */
    public void setMagazinesIfPresent(List<Magazine> magazines, boolean clearIfAbsent) {
        if (clearIfAbsent || magazines != null) {
            this.magazines = magazines;
        }
    }

    /**
     * Fetches own and contributor magazines in parallel for the current user's uid, which need not
     * be this session's. Only one pair runs at a time because the compare-and-set from 0 to 2
     * fails while any request is in flight. Each success saves its list and sends ActivityRequest
     * if it brought the count to 0; a failure only decrements, so if own succeeds and contributor
     * then fails, no ActivityRequest is sent.
     */
    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", pendingMagazineFetches);
        if (isLoggedOut()) {
            return;
        }
        if (!pendingMagazineFetches.compareAndSet(0, 2)) {
            return;
        }
        FlipboardManager.getInstance2().getFlapClient().getApi().getMagazines(FlipboardManager.getInstance2().getCurrentUser().uid)
                .subscribeOn(Schedulers.io())
                .subscribe(new NoOpConsumer<MagazineListResult>() {
                    @Override
                    public void onNext(MagazineListResult magazineListResult) {
                        // A null list becomes a mutable ArrayList so addMagazine and
                        // replaceMagazine can edit it.
                        magazines = magazineListResult.magazines;
                        if (magazines == null) {
                            magazines = new ArrayList<>();
                        }
                        saveMagazines(magazines, false);
                        if (pendingMagazineFetches.decrementAndGet() == 0) {
                            updates.send(new ActivityRequest(UserSession.this));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        pendingMagazineFetches.decrementAndGet();
                        log.debug("failure fetching magazines: %s", e);
                    }
                });

        FlipboardManager.getInstance2().getFlapClient().getApi().getContributorMagazines(FlipboardManager.getInstance2().getCurrentUser().uid)
                .subscribeOn(Schedulers.io())
                .subscribe(new NoOpConsumer<MagazineListResult>() {
                    @Override
                    public void onNext(MagazineListResult magazineListResult) {
                        contributorMagazines = magazineListResult.magazines;
                        // The contributor fallback is an immutable empty list.
                        if (contributorMagazines == null) {
                            contributorMagazines = Collections.emptyList();
                        }
                        saveMagazines(contributorMagazines, true);
                        if (pendingMagazineFetches.decrementAndGet() == 0) {
                            updates.send(new ActivityRequest(UserSession.this));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        pendingMagazineFetches.decrementAndGet();
                        log.debug("failure fetching contributor magazines: %s", e);
                    }
                });
    }

    /**
     * Reconciles accounts with the server's service list: keys built as service:userid are
     * compared with the map keys, unmatched accounts are removed, and each fetched service whose
     * stored user for that service (case-insensitive) is missing or differs is saved as a new
     * Account. A null list removes every account.
     */
    public void updateServices(List<UserService> services) {
        Set<String> keepers = new HashSet<>(30);
        if (services != null) {
            for (UserService userService : services) {
                keepers.add(userService.getService() + ":" + userService.getUserid());
            }
        }

        List<Account> toRemove = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> account : accounts.entrySet()) {
            if (!keepers.contains(account.getKey())) {
                toRemove.add(account.getValue());
            }
        }
        removeAccounts(toRemove);
        if (services != null) {
            for (UserService fetchedService : services) {
                UserService currentService = findUserService(fetchedService.getService());
                if (currentService == null || !currentService.equals(fetchedService)) {
                    saveAccount(new Account(this, fetchedService));
                }
            }
        }
    }

    /**
     * @return this user's notifications section, or null without a uid.
     */
    public Section getHomeSection() {
        // The first call for a uid builds all three special sections; later calls return the same
        // objects until ensureSpecialSections runs again.
        if (hasUid()) {
            // Create the special sections if that has not happened yet.
            if (!sectionsInitialized) {
                ensureSpecialSections();
            }
            return homeSection;
        }
        return null;
    }

    /**
     * Returns false without a userState, so nothing is pushed; otherwise the value is written into
     * the state data and a push scheduled.
     */
    public void setProminenceOverride(final String prominence) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState == null) {
                    return false;
                } else {
                    userState.state.data.prominenceOverrideType = prominence;
                    return true;
                }
            }
        });
    }

    public Map<String, Boolean> getPushSettings() {
        if (userState != null) {
            return userState.getPushNotificationSettings();
        }
        return null;
    }

    /**
     * A missing userState makes the change report false and skips the push.
     */
    public void setPushSettings(final Map<String, Boolean> settings) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState == null) {
                    return false;
                } else {
                    userState.setPushNotificationSettings(settings);
                    return true;
                }
            }
        });
    }

    public String getRateMeReply() {
        if (userState != null && userState.state != null && userState.state.data != null) {
            return userState.state.data.rateMeReply;
        } else {
            return null;
        }
    }

    /**
     * Writes and pushes only when the state data exists.
     */
    public void setRateMeReply(final String rateMeReply) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean isPresent = userState != null && userState.state != null && userState.state.data != null;
                if (isPresent) {
                    userState.state.data.rateMeReply = rateMeReply;
                }
                return isPresent;
            }
        });
    }

    /**
     * One entry per muted author, in the state's order, null ids included.
     */
    public List<String> getMutedAuthorIds() {
        List<String> mutedAuthorIds = new ArrayList<>();
        if (userState != null && userState.state != null && userState.state.data != null) {
            userState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor author : userState.state.data.getMutedAuthors()) {
                mutedAuthorIds.add(author.authorID);
            }
        }
        return mutedAuthorIds;
    }

    /**
     * Broadcasts the state on syncStateEvents and to the callbacks; on SYNC_FAILED or
     * SYNC_SUCCEEDED each callback is also unregistered through removeSyncCallback and the list
     * cleared, so a syncDown callback hears SYNC_STARTED and then one end.
     */
    void setSyncState(SyncState state) {
        syncState = state;
        syncStateEvents.send(state);

        notifySyncCallbacks(state, null);

        if (state == SyncState.SYNC_FAILED || state == SyncState.SYNC_SUCCEEDED) {
            synchronized (syncCallbacks) {
                for (SectionListener<UserSession, SyncState, Object> callback : syncCallbacks) {
                    removeSyncCallback(callback);
                }
                syncCallbacks.clear();
            }
        }
    }

    /**
     * Cancels the armed timer, since a cancelled TimerTask never runs, then returns the request;
     * nothing is sent until it is subscribed, as pushState does.
     */
    public Observable<UserState> putUserState(final UserState state) {
        synchronized (lock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        }

        return FlipboardManager.getInstance2().getFlapClient().putState(state)
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState response) {
                        // A server-assigned user id is adopted only when the session has none.
                        if (response.userid > 0 && !hasUid()) {
                            setUserId(String.valueOf(response.userid));
                        }
                        // On success the pushed state becomes the local one with the server's
                        // revision, is saved with the current syncNeededTime, and SYNC_SUCCEEDED
                        // is sent. On failure refreshUserInfo pulls the server copy; if another
                        // change is pending by then, refreshUserInfo reports an error at once and
                        // SYNC_FAILED follows.
                        if (response.success) {
                            userState = state;
                            log.info("put state succeeded: revision %s => %s", state.state.revision, response.revision);
                            userState.state.revision = response.revision;
                            saveUserState();
                            setSyncState(SyncState.SYNC_SUCCEEDED);

                            // Correct for discrepancy in section positions.
                            int i = sections.size();
                            // Renumbers every section to its list index: positions [0, 2, 3]
                            // become [0, 1, 2].
                            while (--i >= 0) {
                                Section section = sections.get(i);
                                if (section.getPosition() != i) {
                                    section.setPosition(i);
                                }
                            }
                        } else {
                            log.info("put state failed: %s", response);
                            refreshUserInfo(new FlapClient.FlapCallback() {
                                @Override
                                public void onSuccess(Object response) {
                                    setSyncState(SyncState.SYNC_SUCCEEDED);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    setSyncState(SyncState.SYNC_FAILED);
                                }
                            });
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.info("PutState failure: %s", throwable);
                        setSyncState(SyncState.SYNC_FAILED);
                    }
                });
    }

    /**
     * An equal count sends nothing.
     */
    public void setUnreadNotificationCount(int unreadNotificationCount) {
        if (unreadNotificationCount != this.unreadNotificationCount) {
            this.unreadNotificationCount = unreadNotificationCount;
            updates.send(new SessionRequest(this));
        }
    }

    /**
     * Sets the uid once: "0" throws, a different uid on a session that has one throws, the same
     * uid does nothing. A first uid is reported to Crashlytics, written into every section row,
     * made current, given a userstate row and saved state, and used to build the special sections
     * and load the unread count.
     */
    public void setUserId(final String uid) {
        if (uid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (hasUid()) {
            if (!this.uid.equals(uid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", uid, this.uid));
            }
            return;
        }
        this.uid = uid;

        FirebaseCrashlytics.getInstance().setUserId(uid);

        // Update the uids for existing sections.
        flipboardManager.runTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                String[] idargs = new String[1];
                for (Section section : sections) {
                    idargs[0] = String.valueOf(section.getDatabaseId());
                    if (updateRows(values, "id = ?", idargs)) {
                        log.info("update user for section %s", section.getTitle());
                    } else {
                        log.error("failed to update section uid: %s", uid);
                    }
                }
            }
        });

        flipboardManager.setCurrentUser(this);
        ensureUserStateRow();
        saveUserState();
        ensureSpecialSections();

        refreshUnreadCount();

        // Activation is tracked only when the onboarding state is 0.
        if (OnboardingPrefs.getOnboardingState() == 0) {
            SignInManager.trackActivation("firstlaunch");
        }
    }

    public void refreshUnreadCount() {
        // Don't refresh it if there's no current user.
        if (getHomeSection() == null) {
            return;
        }
        // The count is read for the notifications section's remote id on an io thread and
        // announced with SessionRequest; failures are only logged.
        FlipboardManager.getInstance2().getFlapClient().getApi().getUnreadCount("flipboard")
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UnreadNotificationsResponse>() {
                    @Override
                    public void accept(UnreadNotificationsResponse unreadNotificationsResponse) {
                        unreadNotificationCount = unreadNotificationsResponse.getUnreadCount(homeSection.getRemoteId());
                        updates.send(new SessionRequest(UserSession.this));
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        FlipLogger.main.info("Error updating notification count: %s", throwable.getMessage());
                    }
                })
                .subscribe(new NoOpConsumer<>());
    }

    public Section getActivitySection() {
        // Same lazy build as getHomeSection.
        if (hasUid()) {
            // Create the special sections if that has not happened yet.
            if (!sectionsInitialized) {
                ensureSpecialSections();
            }
            return activitySection;
        }
        return null;
    }

    public Section getContentSection() {
        // Same lazy build as getHomeSection.
        if (hasUid()) {
            // Create the special sections if that has not happened yet.
            if (!sectionsInitialized) {
                ensureSpecialSections();
            }
            return contentSection;
        }
        return null;
    }

    /**
     * Replaces all stored magazines of one kind for this uid: rows with the matching contributor
     * flag are deleted, then one row per magazine is inserted as JSON. An empty list only deletes;
     * a missing table only logs.
     */
    public void saveMagazines(final List<Magazine> mags, final boolean isContributor) {
        FlipboardManager.getInstance2().queryTable("magazines", new DatabaseHandler() {
            @Override
            protected void initialize() {
                if (tableExists("magazines")) {
                    deleteRows("uid = ? AND contributor = ?", new String[]{uid, isContributor ? "1" : "0"});
                    final int N = mags.size();
                    for (int i = 0; i < N; i++) {
                        Magazine mag = mags.get(i);
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        values.put("contributor", isContributor);
                        values.put("descriptor", JsonUtil.toJson(mag));
                        insertRow(values);
                    }
                } else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    /**
     * Returns true, and records the refresh time, only when at least timeBetweenSyncs ms passed
     * since the last refresh and the network is connected and not metered; it fetches nothing
     * itself. With a 60000 ms interval and 45000 ms elapsed it logs 45 sec and returns false.
     */
    public boolean refreshCoverStories(final long timeBetweenSyncs) {
        long now = System.currentTimeMillis();
        long lastRefresh = lastRefreshTime;
        if (now - lastRefresh < timeBetweenSyncs) {
            log.info("not performing refresh cover stories: only %,d sec since last", (now - lastRefresh) / 1000);
            return false;
        }
        boolean connected = FlipboardManager.getInstance2().getNetworkManager().isConnected();
        if (!connected) {
            log.info("network not connected");
            return false;
        }
        if (FlipboardManager.getInstance2().getNetworkManager().isMetered()) {
            return false;
        }
        updateLastRefreshTime();
        return true;
    }

    /**
     * True with a loaded state, an unmetered network and at least 120000 ms since the last user
     * info request.
     */
    public boolean shouldRefreshNotifications(long now) {
        return hasState()
                && !FlipboardManager.getInstance2().getNetworkManager().isMetered()
                && now - userInfoRequestTime >= 120000;
    }

    /**
     * A null source URL does nothing. The hidden event is sent, and a push scheduled, only when
     * addHiddenURL reports the URL was newly added.
     */
    public void hideSourceUrl(final FeedItem feedItem) {
        final String sourceUrl = feedItem.getSourceURL();
        if (sourceUrl != null) {
            applyStateChange(new StateChange() {
                @Override
                public boolean run() {
                    boolean addedHiddenUrl = userState != null && userState.addHiddenURL(sourceUrl);
                    if (addedHiddenUrl) {
                        muteEvents.send(new ItemHiddenEvent(feedItem, StringIds.contentHidden));
                    }
                    return addedHiddenUrl;
                }
            });
        }
    }

    /**
     * Logs the mute usage event first, then mutes one author built from the link, its title used
     * as the display name.
     */
    public void muteAuthor(FeedSectionLink link) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, link.remoteid)
                .set(UsageEvent.CommonEventData.type, link.feedType).submit();
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = link.userID;
        mutedAuthor.authorUsername = link.username;
        mutedAuthor.authorDisplayName = link.title;
        mutedAuthor.serviceName = link.service;
        muteAuthors(Collections.singletonList(mutedAuthor));
    }

    /**
     * Finds a section by its identifier, also trying it with the "auth/" prefix added or removed.
     */
    public Section findSection(String sectionIdentifier) {
        // The 5-character "auth/" prefix is toggled for the second try: "auth/abc" falls back to
        // "abc", and "abc" to "auth/abc".
        if (sectionIdentifier != null) {
            Section section = findLoadedSection(sectionIdentifier);
            return section == null
                    ? findLoadedSection(sectionIdentifier.startsWith("auth/") ? sectionIdentifier.substring(5) : "auth/" + sectionIdentifier)
                    : section;
        }
        return null;
    }

    /**
     * A new section goes to pendingSections, not the followed list, so later lookups return the
     * same object.
     */
    public Section getOrCreateSectionFromLink(ValidSectionLink item) {
        Section section = findSection(item.getRemoteid());
        if (section == null) {
            section = new Section(item.getRemoteid(), item.getFeedType(), item.getTitle(), item.getService(), null,
                    false);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Shorthand for a public "flipboard" section known only by its remote id.
     */
    public Section getOrCreateSection(String remoteId) {
        return getOrCreateSectionFromParts(remoteId, null, null, "flipboard", null, false);
    }

    public Section getOrCreateSectionFromParts(String remoteId, String title, String subtitle, String service, String serviceId, boolean privateSection) {
        Section section = findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, title, subtitle, service, serviceId, privateSection);
            addPendingSection(section);
        }
        return section;
    }

    public Section getOrCreateSectionFromFeedLink(FeedSectionLink feedSectionLink) {
        Section section = findSection(feedSectionLink.remoteid);
        if (section == null) {
            section = new Section(feedSectionLink);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Every section's TOC item is refreshed whether or not anything was unmuted.
     */
    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        FlipLogger.main.debug("Usage, unmute authors: %s", authors);
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    return userState.unmuteAuthors(authors);
                }
                FlipLogger.main.warn("Can't unmute user, currentState is null");
                return false;
            }
        });
        invalidateSections();
    }

    /**
     * Only announces; nothing is recorded in userState and nothing is pushed.
     */
    public void hideItem(FeedItem feedItem) {
        muteEvents.send(new ItemHiddenEvent(feedItem, StringIds.itemHidden));
    }

    /**
     * Removes the section first, then, for a special header, clears the author-follow flag at once
     * and asks the server to unfollow on service "flipboard", restoring the earlier flag on an
     * error or unsuccessful reply. Topic board cleanup and the ad metric run only if the removal
     * succeeded, and that result is returned.
     */
    public boolean unfollowSectionAndAuthor(final Section section, final boolean trackUsage, final String navFrom, final String adSectionIdentifier, Ad ad, final String method) {
        boolean success = removeSection(section, true, trackUsage, navFrom, method);
        if (section.hasSpecialHeader()) {
            final boolean origFollow = section.isFollowingAuthor();
            List<String> userids = Collections.singletonList(section.getTocSectionForEdit().userid);
            FlipboardManager.getInstance2().getFlapClient().getApi().unfollowUser(userids, "flipboard", null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult response) {
                            if (!response.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    })
                    .subscribe(new NoOpConsumer<FlapObjectResult>() {
                        @Override
                        public void onError(Throwable e) {
                            section.getTocSectionForEdit().setFollowingAuthor(origFollow);
                            updates.send(new SectionRequest(UserSession.this, section));
                        }
                    });

            section.getTocSectionForEdit().setFollowingAuthor(false);
            updates.send(new SectionRequest(this, section));
        }
        if (success) {
            if (section.isTopic()) {
                BoardActionsKt.deleteBoardsForTopic(section, "follow_button");
            }
            AdManager.logAdMetricSimple(adSectionIdentifier, ad, true, false);
        }
        return success;
    }

    /**
     * Passes sectionIsFollowed on as trackUsage, with no method.
     */
    public boolean unfollowSection(Section section, boolean sectionIsFollowed, String navFrom, String adSectionIdentifier, Ad ad) {
        return unfollowSectionAndAuthor(section, sectionIsFollowed, navFrom, adSectionIdentifier, ad, null);
    }

    /**
     * Goes through addSectionAtEnd with stripMethodPrefix true.
     */
    public Section addSection(Section section, boolean userVisible, boolean sync, String navFrom, String adSectionIdentifier, String method) {
        return addSectionAtEnd(section, userVisible, sync, navFrom, adSectionIdentifier, method, true);
    }

    /**
     * A non-positive position follows insertSection's rules; a positive one must not exceed the
     * list size.
     */
    public Section addSectionAt(Section section, int position, boolean userVisible, boolean sync, String navFrom, String adSectionIdentifier, String method) {
        return insertSection(section, position, true, userVisible, sync, navFrom, adSectionIdentifier, method, true);
    }

    /**
     * Passes position -1, which insertSection turns into index 1, right after cover stories.
     */
    public Section addSectionAtEnd(Section section, boolean userVisible, boolean sync, String navFrom, String adSectionIdentifier, String method, boolean stripMethodPrefix) {
        return insertSection(section, -1, true, userVisible, sync, navFrom, adSectionIdentifier, method, stripMethodPrefix);
    }

    public void clearRecommendedBoards() {
        recommendedBoards = null;
        updates.send(new RecommendedBoardsCleared(this));
    }

    /**
     * Downloads the first-launch TOC, a map from locale to default sections, and adds each section
     * on the main thread. The locale falls back from the full name to the language to "en":
     * "fr_CA" tries "fr_CA", then "fr", then "en". Only the last add passes sync true, so only it
     * can trigger insertSection's content fetch or a UserSettings message when positions did not
     * change. Errors go to CrashReporter.
     */
    public void fetchFirstLaunchFeed() {
        FlipboardManager.getInstance2().getFlapClient().fetchFile("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) {
                        // Throwing here turns a non-200 reply into onError before the body is
                        // parsed.
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> responseBodyResponse) {
                        TypeToken<Map<String, ArrayList<DefaultSectionInfo>>> typeToken = new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                        };
                        return JsonUtil.fromJsonType(responseBodyResponse.body().byteStream(), typeToken);
                    }
                })
                .subscribe(new NoOpConsumer<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> dictionary) {
                        String deviceLanguage = Locale.getDefault().toString();
                        String shortLanguage = Locale.getDefault().getLanguage();
                        if (!dictionary.containsKey(deviceLanguage)) {
                            if (dictionary.containsKey(shortLanguage)) {
                                deviceLanguage = shortLanguage;
                            } else {
                                deviceLanguage = "en";
                            }
                        }
                        ArrayList<DefaultSectionInfo> sections = dictionary.get(deviceLanguage);
                        for (int i = 0; i < sections.size(); i++) {
                            DefaultSectionInfo info = sections.get(i);
                            Section section = new Section(info.remoteid, null, info.title, "flipboard", info.imageURL, false);
                            // the last section we add should force a change in the ui.
                            boolean lastSection = i == sections.size() - 1;
                            addSection(section, true, lastSection, "default_toc", null, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashReporter.reportThrowable(e, null);
                    }
                });
    }

    public boolean hasUid() {
        return uid != null && !uid.equals("0");
    }

    public boolean hasSections() {
        return sections != null && sections.isEmpty() != true;
    }

    public String describe() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n",
                uid, sections.size(), accounts.size(), accounts);
    }

    /**
     * -1 stands for no local state; syncDown and refreshUserInfo send it as the revision.
     */
    public int getRevisionOrDefault() {
        return userState == null ? -1 : userState.getRevision();
    }

    /**
     * Reconciles with a downloaded state. A null state is reported and dropped; an equal revision
     * only refreshes service sections; an unmodified state with a lower revision only adopts that
     * revision; a state without TOC sections is reported and dropped. Otherwise the server state
     * replaces userState, is saved with syncNeededTime 0, local sections absent from the server
     * list are removed, and each server section is inserted or moved to position 1, 2, 3 and so
     * on.
     */
    void applyServerState(final UserState serverState) {
        if (serverState.state == null) {
            CrashReporter.reportThrowable(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        int localRevision = getRevisionOrDefault();
        if (serverState.getRevision() == localRevision) {
            log.info("sync not required: revision %d", localRevision);
            refreshSectionsForAccount(null);
            return;
        }

        if (serverState.state.unmodified && serverState.getRevision() < localRevision) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", localRevision, serverState.getRevision());
            CrashReporter.reportThrowable(new IllegalStateException("State is unmodified, but the revision is different"), null);
            userState.state.revision = serverState.state.revision;
            return;
        }

        if (serverState.state.data == null || serverState.state.data.tocSections == null || serverState.state.data.tocSections.isEmpty()) {
            CrashReporter.reportThrowable(new IllegalStateException("State from the server is not acceptable"), JsonUtil.toJsonString(serverState));
            return;
        }

        userState = serverState; // now the server version matches
        syncNeededTime = 0;
        saveUserState();
        Set<String> serverSections = new HashSet<>();
        for (TocSection s : serverState.state.data.tocSections) {
            serverSections.add(s.remoteid);
        }
        log.info("sync: server sections: %s", serverSections);
        if (serverSections.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", serverState);
            return;
        }
        // Set before the edits and reset in finally, so an exception does not leave pushes
        // disabled.
        applyingServerState = true;
        FlipboardManager manager = FlipboardManager.getInstance2();
        try {
            // delete local sections that are not in server state
            for (int i = sections.size() - 1; i >= 0; i--) {
                Section section = sections.get(i);
                if (serverSections.contains(section.getRemoteId()) || serverSections.contains(section.getRemoteId())) {
                    log.info("keep section %s", section);
                    continue;
                }
                removeSection(section, false, false, null, null);
            }

            int ix = 1;

            // make each section correct (from server)
            boolean didChange = false;
            boolean didAdd = false;
            for (TocSection serverSection : serverState.state.data.tocSections) {
                // insertSection returns the existing match when there is one, so identity with
                // candidate tells a new section from a kept one. Example: server [A, B] with local
                // [cover, B, A] keeps both; A moves from 2 to 1 and B from 1 to 2, each saved, and
                // sortSections reorders the list to [cover, A, B].
                Section candidate = new Section(serverSection);
                Section newSection = insertSection(candidate, ix, false, false, false, null, null, null, true);
                boolean added = newSection == candidate;
                didAdd |= added;
                if (newSection.getPosition() != ix) {
                    newSection.setPosition(ix);
                    saveSection(newSection);
                    didChange = true;
                }
                if (added) {
                    // this section was just added. fetch it eventually.
                    newSection.setForceRefresh(true);
                }
                ix++;
            }
            // A moved position needs a sort, while an added section already sits at its index;
            // either case sends UserSettings.
            if (didChange) {
                sortSections();
                updates.send(new UserSettings(this));
            } else if (didAdd) {
                updates.send(new UserSettings(this));
            }

            if (didAdd) {
                // Fetch the sections eventually.
                FlipboardManager.getInstance2().fetchSectionsForPotential(sections);
            }
            // Push defaults are applied to the adopted state before the flag is reset.
            manager.applyPushDefaults(this);
        } finally {
            applyingServerState = false;
        }
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]",
                uid, sections.size(), accounts.size());
    }

    /**
     * Replaces the first section matching newSection by isSameSection at the same index, logging
     * an unsubscribe for the old one and a subscribe for the new one; with no match it is inserted
     * at index 1. A match on cover stories at index 0 is not removed, so insertSection finds it
     * and returns the existing section instead.
     */
    public Section updateSection(Section newSection, String navFrom) {
        Section oldSection = null;
        int index = 0;
        for (Section section : sections) {
            if (section.isSameSection(newSection)) {
                oldSection = section;
                break;
            } else {
                index++;
            }
        }
        if (oldSection != null) {
            removeSection(oldSection, false, true, navFrom, null);
        }
        return insertSection(
                newSection,
                oldSection == null ? -1 : index,
                true, true, true, navFrom, null, null, true);
    }

    /**
     * Loads this user's current magazines from the local database, replacing the current
     * magazines.
     */
    void loadMagazines() {
        // Reads synchronously, own magazines before contributor ones and each group by row id,
        // then replaces both fields; a missing table leaves both as empty lists.
        final List<Magazine> loadedMagazines = new ArrayList<>();
        final List<Magazine> loadedContributorMagazines = new ArrayList<>();

        flipboardManager.queryTable("magazines", new DatabaseHandler() {
            @Override
            public void initialize() {
                if (tableExists("magazines")) {
                    runQuery("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        boolean contributor = getBoolean("contributor");
                        if (contributor) {
                            loadedContributorMagazines.add(magazine);
                        } else {
                            loadedMagazines.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        magazines = loadedMagazines;
        contributorMagazines = loadedContributorMagazines;
        log.debug("Loaded " + magazines.size() + " magazines and " + contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * The async path runs on an io thread and sends ActivityRequest after loading; the synchronous
     * path sends nothing.
     */
    void loadMagazinesMaybeAsync(boolean async) {
        if (async) {
            FlipboardManager.getInstance2().subscribeRunnableIo(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    updates.send(new ActivityRequest(UserSession.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    public UserState createUserState() {
        // Long.parseLong throws NumberFormatException for a null or non-numeric uid;
        // applyStateChangeWithDelay returns before this without a uid unless syncPaused is set.
        return new UserState(Long.parseLong(uid), userState);
    }

    public void syncUserState() {
        syncDown(null);
    }

    public boolean hasState() {
        return userState != null;
    }

    /**
     * Removes the magazine from the own list and unfollows its section if followed;
     * ActivityRequest is sent even when no magazine matched.
     */
    public void removeMagazine(String target) {
        Magazine magazine = findMagazine(target);
        if (magazine != null) {
            magazines.remove(magazine);
            Section section = findSection(magazine.remoteid);
            if (section != null && removeSection(section, true, true, null, null)) {
                log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        updates.send(new ActivityRequest(this));
    }

    /**
     * Rebuilds the followed list from this uid's rows: the first cover stories row wins and later
     * ones are skipped, private sections with no account for their service are set aside for
     * deletion, and the rest are marked loading. Then cover stories is created if missing, the
     * list sorted, cover stories forced to index 0 if needed, set-aside rows deleted and
     * UserSettings sent.
     */
    void loadSections() {
        final List<Section> bogusSections = new ArrayList<>();
        final FlipboardManager flipboardManager = FlipboardManager.getInstance2();

        flipboardManager.runTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                runQuery("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);
                while (cursor.moveToNext()) {
                    Section newSection = Section.fromDescriptor(this);
                    if (newSection != null) {
                        if (newSection.isCoverStories()) {
                            if (coverStoriesSection != null) {
                                continue;
                            }
                            coverStoriesSection = newSection;
                        } else {
                            if (newSection.isPrivate() && !hasAccount(newSection.getContentService2())) {
                                bogusSections.add(newSection);
                                continue;
                            }
                        }
                        if (!newSection.isCoverStories()) {
                            newSection.setLoading(true);
                        }
                        sections.add(newSection);
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStoriesSection);

        // A missing cover stories section is created here and added from an io thread through
        // addSection, which writes its row and schedules a push.
        if (coverStoriesSection == null) {
            coverStoriesSection = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance2().subscribeRunnableIo(new Runnable() {
                @Override
                public void run() {
                    addSection(coverStoriesSection, false, true, null, null, null);
                }
            });
            coverStoriesSection.setForceRefresh(true);
        }
        sortSections();
        // In case there's something wrong with the sort keys, force the cover
        // stories section back to the top.
        if (coverStoriesSection.getPosition() != 0) {
            // remove returns false when the section is not in the list yet; either way it is
            // placed at 0 and every section renumbered 0 to n-1.
            sections.remove(coverStoriesSection);
            sections.add(0, coverStoriesSection);
            int position = 0;
            for (Section section : sections) {
                section.setPosition(position++);
            }
        }

        // Delete private sections whose account is missing.
        if (bogusSections.size() > 0) {
            flipboardManager.runTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void initialize() {
                    for (Section bad : bogusSections) {
                        String[] args = new String[1];
                        args[0] = String.valueOf(bad.getDatabaseId());
                        deleteSingleRow("id = ?", args);
                    }
                }
            });
            // After deleting, a null change rebuilds the pending state from the sections that
            // remain.
            applyStateChange(null);
        }

        updates.send(new UserSettings(this));
    }

    public Section getCoverStoriesSection() {
        return coverStoriesSection;
    }

    /**
     * Refreshes each followed section's TOC item after mute changes.
     */
    void invalidateSections() {
        for (Section section : sections) {
            section.refreshTocItem();
        }
    }

    /**
     * Sorts by position into a new CopyOnWriteArrayList and swaps it into the field; Arrays.sort
     * on objects is stable, so equal positions keep their order. Code still holding the old list
     * keeps the unsorted one.
     */
    void sortSections() {
        if (sections.size() <= 1) {
            return;
        }
        Section[] arr = new Section[sections.size()];
        sections.toArray(arr);
        Arrays.sort(arr, new Comparator<Section>() {
            @Override
            public int compare(Section one, Section two) {
                return one.getPosition() - two.getPosition();
            }
        });
        sections = new CopyOnWriteArrayList<>(arr);
    }

    /**
     * Syncs down from the flipboard server. Will call {@code cb} when a sync call fails or succeeds.
     */
    public void syncDown(SectionListener<UserSession, SyncState, Object> cb) {
        // The callback is registered before any check, so it hears an early SYNC_FAILED too. A
        // pending push or a missing uid fails at once; while a download runs, the callback waits
        // for that download's end. The response then decides: unsuccessful is thrown to doOnError;
        // empty replays local state as a push if one exists; a server revision below the local one
        // pushes local state; otherwise applyServerState runs, followed by SYNC_SUCCEEDED.
        if (cb != null) {
            addSyncCallback(cb);
        }
        if (syncingState != null) {
            setSyncState(SyncState.SYNC_FAILED);
            return;
        } else if (!hasUid()) {
            setSyncState(SyncState.SYNC_FAILED);
            return;
        }

        if (syncState == SyncState.SYNC_STARTED) {
            FlipLogger.main.debug("Not doing a down sync: one is already running");
            return;
        }
        setSyncState(SyncState.SYNC_STARTED);

        FlipboardManager.getInstance2().getFlapClient()
                .getApi()
                .getUserState(userState == null ? -1 : userState.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<UserState>() {
                    @Override
                    public void accept(UserState response) {
                        if (!response.success) {
                            throw new RuntimeException(response.errormessage);
                        }
                        if (response.empty()) {
                            if (userState != null) {
                                applyStateChange(null); // schedules an eventual sync.
                            }
                        } else if (response.getRevision() < getRevisionOrDefault()) {
                            // Server is behind the client. Sync state to the server
                            applyStateChange(null);
                        } else {
                            applyServerState(response);
                        }
                        setSyncState(SyncState.SYNC_SUCCEEDED);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.info("GetState failure: %s", throwable);
                        setSyncState(SyncState.SYNC_FAILED);
                    }
                })
                .subscribe(new NoOpConsumer<UserState>());
    }

    public final boolean hasFlipboardEmail() {
        Account a = findAccount("flipboard");
        return a != null && a.getEmail() != null;
    }

    public final boolean hasConfirmedEmail() {
        Account a = findAccount("flipboard");
        return a != null && a.getUser().getConfirmedEmail();
    }

    /**
     * Returns the cached boards when present; otherwise fetches on an io thread, delivers on the
     * main thread and caches a valid result for later calls.
     */
    public Observable<RecommendedBoards> getRecommendedBoards() {
        final RecommendedBoards boards = recommendedBoards;
        if (boards == null) {
            return FlipboardManager.getInstance2().getFlapClient().getApi().getRecommendedBoards()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Consumer<RecommendedBoards>() {
                        @Override
                        public void accept(RecommendedBoards result) {
                            if (result.isValid()) {
                                recommendedBoards = result;
                            }
                        }
                    });
        } else {
            return Observable.just(boards);
        }
    }

    /**
     * Updates this uid's row with the JSON state and syncNeeded in seconds, inserting a row with
     * the uid when no row was updated; skipped without a uid.
     */
    void saveUserState() {
        if (!hasUid()) {
            return;
        }
        flipboardManager.runTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues v = new ContentValues();
                v.put("state", JsonUtil.toJson(userState));
                v.put("syncNeeded", syncNeededTime / 1000);
                if (updateRows(v, "uid = ?", new String[]{uid})) {
                    log.debug("updated user state in db");
                } else {
                    v.put("uid", uid);
                    insertRow(v);
                    log.debug("inserted user state in db");
                }
            }
        });
    }

    /**
     * Updates the section cache, then writes the TOC descriptor and position into the section's
     * row while nulling legacy columns. The meta modified flag is cleared as the values are built,
     * before the update runs, and the log line appears only when a row was updated.
     */
    public void saveSection(final Section section) {
        final long startTime = System.currentTimeMillis();
        SectionCache.update(section);
        flipboardManager.queryTable("sections", new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues values = new ContentValues();
                values.put("descriptor", JsonUtil.toJson(section.getTocSectionForEdit()));
                values.put("pos", section.getPosition());
                section.getMeta().setModified(false);
                // Clear out old columns
                values.put("items", (byte[]) null);
                values.put("sectionId", (byte[]) null);
                values.put("title", (byte[]) null);
                values.put("service", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("remoteId", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("private", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("tocItem", (byte[]) null);
                values.put("metaData", (byte[]) null);
                if (updateRows(values, "id = ?", new String[]{String.valueOf(section.getDatabaseId())})) {
                    log.info("Saved section %s, %s items: %,d ms",
                            section.getTitle(), section.getItems().size(), System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    /**
     * With skipCover, caller indexes count from the first non-cover section and are shifted by
     * one: (0, 2) becomes (1, 3). Any index that ends up 0 is refused, keeping cover stories
     * first. The move runs later on an io thread through SectionMoveTask, so true means queued,
     * not moved.
     */
    public boolean moveSection(int index, int swapIndex, boolean skipCover) {
        if (skipCover) {
            index = (index >= 0 ? index + 1 : index);
            swapIndex = (swapIndex >= 0 ? swapIndex + 1 : swapIndex);
        }

        // Make sure both views aren't the cover story column.
        if (index == 0 || swapIndex == 0) {
            return false;
        }

        FlipboardManager.getInstance2().subscribeRunnableIo(new SectionMoveTask(this, index, swapIndex));
        return true;
    }

    /**
     * Renumbers positions to follow list order, from 0 when the first entry is cover stories and
     * from 1 otherwise: [cover at 0, B at 3, C at 1] sets B to 1 and C to 2. If any position
     * changed, the list is sorted, a push scheduled, UserSettings sent, and after 1000 ms
     * SectionReorderTask writes only the changed rows. An empty list does nothing; with no change,
     * userVisible still sends UserSettings.
     */
    public void reorderSections(final List<Section> remainingSections, final boolean userVisible) {
        if (remainingSections.size() == 0) {
            return;
        }
        final List<Section> changedSections = new ArrayList<>();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // applyStateChange runs this before any of its early returns, so changedSections
                // is filled when the checks below read it.
                Section coverSection = remainingSections.get(0);
                int sectionOffset = coverSection.isCoverStories() ? 0 : 1;
                int sectionPosition = sectionOffset;
                for (Section section : remainingSections) {
                    if (section.getPosition() != sectionPosition) {
                        section.setPosition(sectionPosition);
                        changedSections.add(section);
                    }
                    sectionPosition++;
                }

                if (changedSections.size() > 0) {
                    sortSections();
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (changedSections.size() > 0) {
            updates.send(new UserSettings(this));
            log.info("Syncing state: %d moved", changedSections.size());
            // Submit an async state operation to update the database with
            // new positions.
            flipboardManager.scheduleDelayedRunnable(1000, new SectionReorderTask(this, changedSections));
        } else if (userVisible) {
            updates.send(new UserSettings(this));
        }
    }

    /**
     * Nulls the items column in every row of the sections table, for all users, by passing no
     * where clause; zero rows affected, as with an empty table, only logs a warning.
     */
    public void clearOldItemStorage() {
        flipboardManager.queryTable("sections", new DatabaseHandler() {
            @Override
            public void initialize() {
                ContentValues v = new ContentValues();
                v.put("items", (byte[]) null);
                int rowsAffected = database.update(tableName, v, null, null);
                if (rowsAffected < 1) {
                    FlipLogger.main.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Mute a list of authors.
     */
    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        // The TOC items are refreshed and the muted event posted through postRunnable whether or
        // not the change succeeded.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    return userState.muteAuthors(authors);
                }
                FlipLogger.main.warn("Can't mute user, currentState is null");
                return false;
            }
        });
        invalidateSections();
        FlipboardManager.getInstance2().postRunnable(new Runnable() {
            @Override
            public void run() {
                muteEvents.send(new SourceMutedEvent(StringIds.contentHidden));
            }
        });
    }

    /**
     * The change reports success whenever the state data exists, even for an already muted domain,
     * so a push is scheduled then too; the events are posted regardless.
     */
    public void muteSourceDomain(final String domain) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean canMuteSource = userState != null && userState.state != null && userState.state.data != null;
                if (canMuteSource && !userState.state.data.mutedSourceDomains.contains(domain)) {
                    userState.state.data.mutedSourceDomains.add(domain);
                }
                return canMuteSource;
            }
        });
        FlipboardManager.getInstance2().postRunnable(new Runnable() {
            @Override
            public void run() {
                muteEvents.send(new SourceMutedEvent(StringIds.contentHidden));
                updates.send(new UserScopedTask(UserSession.this));
            }
        });
    }

    /**
     * removeAll drops each listed domain that is present; success depends only on the state data
     * existing.
     */
    public void unmuteSourceDomains(final List<String> domains) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean canUnmuteSourceDomain = userState != null && userState.state != null && userState.state.data != null;
                if (canUnmuteSourceDomain) {
                    userState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return canUnmuteSourceDomain;
            }
        });
    }

    // ---- The names callers use ----

    /**
     * A user without a Flipboard account (see isLoggedOut).
     */
    public boolean isAnonymous() {
        return isLoggedOut();
    }

    /**
     * A user who came to the app from Briefing (the install referrer says so).
     */
    public boolean isBriefingUser() {
        return SettingsPrefs.INSTANCE.getGlobalSharedPrefs().getBoolean("from_briefing", false);
    }

    public Section getSectionById(String sectionId) {
        return findSection(sectionId);
    }

    public Section findSectionById(String sectionId) {
        return findSection(sectionId);
    }

    public Section followSection(Section section, boolean trackUsage, boolean sync, String navFrom, String adSectionIdentifier, Ad ad, String method) {
        return followSectionAuthor(section, trackUsage, sync, navFrom, adSectionIdentifier, ad, method);
    }

    public Account getAccount(String service) {
        return findAccount(service);
    }

    public Section getSection(String sectionId) {
        return findSection(sectionId);
    }

    /**
     * The user's section with this id, or a new one (not added to the user's sections) built from
     * the given values.
     */
    public Section getSection(String sectionId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        // Unlike getOrCreateSectionFromParts it is not kept in pendingSections, so a second call
        // builds another object.
        Section section = findSection(sectionId);
        return section != null ? section : new Section(sectionId, feedType, title, service, imageUrl, isPrivate);
    }

    public boolean containsSection(String sectionId) {
        return findSection(sectionId) != null;
    }

    /**
     * True also for special, pending and favorite sections, and for the other "auth/" form of the
     * id.
     */
    public boolean containsSection(Section section) {
        return findSection(section.getRemoteId()) != null;
    }

    public boolean isLoggedIn() {
        return !isLoggedOut();
    }

    public boolean isSignedIn() {
        return !isLoggedOut();
    }

    /**
     * A logged-out user can read but not act (comment, like, flip).
     */
    public boolean isReadOnly() {
        return isLoggedOut();
    }

    public boolean shouldSkipSync() {
        return isSyncBlocked();
    }

    public Section getCoverSection() {
        return getCoverStoriesSection();
    }

    public Section getCoverStories() {
        return getCoverStoriesSection();
    }

    /**
     * An empty state until one has been synced from the server, so callers can read it as always there.
     */
    public UserState getUserState() {
        // Without a state, a fresh empty UserState is built on each call and not stored, so edits
        // made to it are lost.
        return userState != null ? userState : new UserState(0, null);
    }

    /**
     * A tester of early builds: the server config lists the user among its debug users.
     */
    public boolean isFleaUser() {
        return ConfigProvider.getConfigSetting().getDebugUsers().contains(uid);
    }

    /** The user has a Flipboard user id (uid "0" is the logged-out user). */
    public boolean isValid() {
        return uid != null && !"0".equals(uid);
    }

    /** The id consent is stored under: the user's uid ("0" when logged out). */
    public String getConsentId() {
        return uid;
    }

    /** The stream of updates sent on {@link #updates}. */
    public static Observable<ServiceRequest> getUpdates() {
        return updates.getStream();
    }

    /** Follows a section, syncing it with the server; no method is logged. */
    public Section followSection(Section section, boolean trackUsage, String navFrom, String adSectionIdentifier, Ad ad) {
        // Syncs and logs no method.
        return followSection(section, trackUsage, true, navFrom, adSectionIdentifier, ad, null);
    }

    /** Whether the user chose to keep their followers count off their profile (a setting in the user prefs). */
    public boolean hideFollowersCount() {
        return SettingsPrefs.INSTANCE.getGlobalUserSharedPrefs().getBoolean("hide_followers_count", false);
    }

    /**
     * The ids of the authors the user muted.
     */
    public List<String> getMutedAuthors() {
        List<String> ids = new ArrayList<>();
        if (userState != null && userState.state != null && userState.state.data != null) {
            for (UserState.MutedAuthor mutedAuthor : userState.state.data.getMutedAuthors()) {
                ids.add(mutedAuthor.authorID);
            }
        }
        return ids;
    }

    public boolean isServiceLoggedIn(String service) {
        return hasAccount(service);
    }

    /**
     * Reads the user's info from the server again.
     */
    public void syncUser(FlapClient.FlapCallback<Object> callback) {
        refreshUserInfo(callback);
    }

    /**
     * After the user picks another edition, the cover stories are fetched again for it.
     */
    public void onEditionChanged() {
        // A zero interval skips only the time throttle; the connection and metered checks still
        // apply, and a passing check records the refresh time before cover stories is fetched
        // again.
        if (refreshCoverStories(0) && coverStoriesSection != null) {
            coverStoriesSection.setForceRefresh(true);
            flipboardManager.fetchSectionsForPotential(Collections.singletonList(coverStoriesSection));
        }
    }

    public boolean isProfilePublic() {
        return !privateProfile;
    }

    /** Whether section tiles show the briefing images of sections (Briefing builds only). */
    public boolean showsBriefingImages() {
        return flipboardManager.isBriefingPlus();
    }

    /**
     * Makes the special sections (notifications, activity, content) anew, each stale so its first
     * use refreshes it.
     */
    public void resetSections() {
        ensureSpecialSections();
    }

    /**
     * The section first launch opens on: the cover stories.
     */
    public Section getDefaultSection() {
        return getCoverStoriesSection();
    }

    /**
     * Whether the user has a premium subscription. This client keeps no subscription state, so no
     * user counts as premium and premium bundles stay marked as such.
     */
    public boolean isPremiumUser() {
        return false;
    }

    /**
     * Whether the user has flipped anything yet (kept in the preferences).
     */
    public boolean hasFlipped() {
        return prefs.getBoolean("has_flipped", false);
    }

    public void setHasFlipped(boolean flipped) {
        prefs.edit().putBoolean("has_flipped", flipped).apply();
    }

    /** Service user ids this user blocked while the app runs (v1/social/block); their comments are hidden. */
    private final java.util.Set<String> blockedUserIds = new java.util.HashSet<>();

    /**
     * Blocked ids live only in this session's memory; null ids are never stored or matched.
     */
    public boolean isBlocked(String userId) {
        return userId != null && blockedUserIds.contains(userId);
    }

    public void setBlocked(String userId) {
        if (userId != null) {
            blockedUserIds.add(userId);
        }
    }
}
