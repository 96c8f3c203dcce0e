package flipboard.service;

import android.net.Uri;

import java.util.List;

import flipboard.model.AdHints;
import flipboard.model.Author;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.Note;
import flipboard.model.TocSection;
import json.BaseModel;

/**
 * A section of Flipboard the user can open or follow: a magazine, topic, board, profile,
 * community or one of the service feeds. It is identified by its remote id; {@link #getTocSection()}
 * holds what the user's table of contents stores about it, and {@link #meta} what the server sent
 * about it with its feed.
 * <p>
 * This first part holds the identity, the table-of-contents entry, the metadata and the checks on
 * them; the items, paging state, follow state and events come with the classes they need.
 */
public class Section {
    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";
    public static final String NOTIFICATIONS_PATH = "auth/flipboard/curator/notifications";
    private static final String USER_PATH_PREFIX = "flipboard/user%2F";

    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_BOARD = "board";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_COMMUNITY = "community";

    private TocSection tocSection;
    public final Meta meta = new Meta();

    /**
     * What the server tells about a section along with its feed (the "metadata" of a section
     * feed), kept with the section.
     */
    public static class Meta extends BaseModel {
        public String authorDisplayName;
        public String authorUsername;
        public String authorDescription;
        public Image authorImage;
        public String sourceURL;
        public String magazineTarget;
        public String joinTarget;
        public boolean magazineContributorsCanInviteOthers;
        public boolean dynamicFeed;
        public boolean isMember;
        public boolean canShare = true;
        public boolean videoIcon;
        public boolean numbered;
        public AdHints adHints;
        public Note reason;
        public Note reasonSimple;
        public Image mastheadLogoLight;
        public Image mastheadLogoDark;
        public Image mastHeadAvatarLight;
        public Author sponsoredAuthor;
        public FeedSectionLink profileSectionLink;
        public String briefingSectionImageUrl;
        /**
         * Remote id of the topic a board was built around.
         */
        public String rootTopic;
        public List<String> selectedShareTargets;
        public long lastShownFollowDiscoveryTimeMillis;
        /**
         * Display styles the server gives the section (privateProfile, sharedWithYou, ...).
         */
        public List<String> styles;
        /**
         * The text to show when the section has no items, if the server gives one.
         */
        public String noItemsText;
        /**
         * Set when the metadata changed and needs saving.
         */
        public transient boolean modified;

        public AdHints getAdHints() {
            return adHints;
        }

        public String getRootTopic() {
            return rootTopic;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getMagazineTarget() {
            return magazineTarget;
        }

        public boolean getVideoIcon() {
            return videoIcon;
        }

        public Author getSponsoredAuthor() {
            return sponsoredAuthor;
        }

        public void setAuthorDisplayName(String authorDisplayName) {
            this.authorDisplayName = authorDisplayName;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }
    }

    /**
     * Progress of a section update, as section listeners hear it.
     */
    public enum UpdateState {
        IN_PROGRESS, END_UPDATE, EXCEPTION
    }

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    public Section(String remoteId, String feedType, String title, String service, String imageURL, boolean isPrivate) {
        tocSection = new TocSection(remoteId);
        tocSection.feedType = feedType;
        tocSection.title = title;
        tocSection.service = service;
        tocSection.imageURL = imageURL;
        tocSection._private = isPrivate;
    }

    public Section(FeedSectionLink link) {
        this(link.remoteid, link.feedType, link.title, link.service, link.imageURL, link._private);
        tocSection.description = link.description;
        tocSection.userid = link.userID;
        tocSection.image = link.image;
        meta.authorDisplayName = link.authorDisplayName;
        meta.authorUsername = link.authorUsername;
        meta.authorImage = link.authorImage;
        meta.sourceURL = link.sourceURL;
    }

    public Section(FirstRunSection firstRunSection, String title) {
        this(firstRunSection.remoteid, firstRunSection.feedType, title, "flipboard", firstRunSection.imageURL, false);
    }

    public TocSection getTocSection() {
        return tocSection;
    }

    /**
     * The table-of-contents entry, for a caller that changes it.
     */
    public TocSection getTocSectionForEdit() {
        return tocSection;
    }

    public Meta getMeta() {
        return meta;
    }

    public Meta getSectionMeta() {
        return meta;
    }

    public String getRemoteId() {
        return tocSection.remoteid;
    }

    public String getTitle() {
        return tocSection.title;
    }

    public void setTitle(String title) {
        tocSection.title = title;
    }

    public String getFeedType() {
        return tocSection.feedType;
    }

    public String getService() {
        return tocSection.service;
    }

    public String getImageUrl() {
        return tocSection.imageURL;
    }

    public Image getTileImage() {
        return tocSection.image;
    }

    public boolean isPrivate() {
        return tocSection._private;
    }

    public String getBoardId() {
        return tocSection.boardId;
    }

    /**
     * The user id of the section's owner, when the server named one.
     */
    public String getUserId() {
        return tocSection.userid;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    public String getAuthorName() {
        return meta.authorDisplayName;
    }

    public boolean isType(String feedType) {
        return feedType.equals(tocSection.feedType);
    }

    public boolean isMagazine() {
        return isType(FEED_TYPE_MAGAZINE);
    }

    public boolean isTopic() {
        return isType(FEED_TYPE_TOPIC);
    }

    public boolean isBoard() {
        return isType(FEED_TYPE_BOARD);
    }

    public boolean isProfile() {
        return isType(FEED_TYPE_PROFILE);
    }

    public boolean isCommunity() {
        return isType(FEED_TYPE_COMMUNITY);
    }

    /**
     * A board the user put together without a topic at its root.
     */
    public boolean isBoardWithoutRoot() {
        return isBoard() && meta.rootTopic == null && tocSection.rootTopic == null;
    }

    public boolean isCoverStories() {
        return isSameRemoteId(COVER_STORIES_ID, getRemoteId());
    }

    public boolean isSameSection(Section other) {
        return other != null && isSameRemoteId(getRemoteId(), other.getRemoteId());
    }

    public boolean matchesLink(FeedSectionLink link) {
        return link != null && isSameRemoteId(getRemoteId(), link.remoteid);
    }

    /**
     * Remote ids name the same section when they are equal once the "auth/" prefix of signed-in
     * feeds is dropped and percent-escapes are decoded: "auth/flipboard/coverstories" is
     * "flipboard/coverstories", and "flipboard/user%2F42" is "flipboard/user/42". Null matches
     * nothing.
     */
    public static boolean isSameRemoteId(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return first.equals(second) || normalizeRemoteId(first).equals(normalizeRemoteId(second));
    }

    public static boolean matchesRemoteId(String first, String second) {
        return isSameRemoteId(first, second);
    }

    /**
     * Topic ids compare like remote ids, ignoring case ("Travel" and "travel" are one topic).
     */
    public static boolean topicIdsMatch(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        return normalizeRemoteId(first).equalsIgnoreCase(normalizeRemoteId(second));
    }

    private static String normalizeRemoteId(String remoteId) {
        String id = remoteId.startsWith("auth/") ? remoteId.substring("auth/".length()) : remoteId;
        return Uri.decode(id);
    }

    /**
     * The remote id of a user's profile section.
     */
    public static String remoteIdForUser(String userId) {
        return USER_PATH_PREFIX + userId;
    }

    public static String remoteIdOf(String userId) {
        return remoteIdForUser(userId);
    }

    public static Section forUserId(String userId) {
        return new Section(remoteIdForUser(userId), FEED_TYPE_PROFILE, null, "flipboard", null, false);
    }

    @Override
    public String toString() {
        return "Section[" + getRemoteId() + ": " + getTitle() + "]";
    }

    // ---- Events ----

    /**
     * What happens to sections as a whole (saved, updated, contributors loaded), heard by every
     * view showing a section through {@link #eventBus}.
     */
    public abstract static class SectionEvent {
        public final Section section;

        protected SectionEvent(Section section) {
            this.section = section;
        }

        /**
         * The section was saved (followed, joined or changed by the user).
         */
        public static class SectionSaved extends SectionEvent {
            public SectionSaved(Section section) {
                super(section);
            }
        }

        /**
         * The section's table-of-contents entry or metadata changed.
         */
        public static class SectionUpdated extends SectionEvent {
            public SectionUpdated(Section section) {
                super(section);
            }
        }

        /**
         * The contributors of a magazine section were loaded.
         */
        public static class ContributorsLoaded extends SectionEvent {
            public ContributorsLoaded(Section section) {
                super(section);
            }
        }
    }

    /**
     * Steps of fetching a section's items, sent on the section's {@link #getStateEvents()}.
     */
    public abstract static class SectionItemEvent {
        /**
         * A fetch was asked for (by the user or a refresh), before it starts.
         */
        public static class FetchTriggered extends SectionItemEvent {
        }

        /**
         * The section was entered and would fetch if it needed to.
         */
        public static class FetchStartedIfNeeded extends SectionItemEvent {
        }

        public static class FetchStarted extends SectionItemEvent {
            /**
             * True when the fetch adds a further page rather than replacing the items.
             */
            public final boolean isLoadMore;

            public FetchStarted(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        public static class FetchEnded extends SectionItemEvent {
            public final boolean isLoadMore;

            public FetchEnded(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        public static class FetchFailed extends SectionItemEvent {
            public final Throwable error;

            public FetchFailed(Throwable error) {
                this.error = error;
            }
        }

        /**
         * The section's items are being replaced by a refresh.
         */
        public static class ItemsRefreshed extends SectionItemEvent {
        }

        /**
         * The id of the item a section opened on (for example from a link) is known.
         */
        public static class ItemIdReady extends SectionItemEvent {
            public final String itemId;

            public ItemIdReady(String itemId) {
                this.itemId = itemId;
            }
        }

        /**
         * An item of the feed arrived (isLoadMore for an item of a further page).
         */
        public static class ItemEmitted extends SectionItemEvent {
            public final flipboard.model.FeedItem item;
            public final boolean isLoadMore;

            public ItemEmitted(flipboard.model.FeedItem item, boolean isLoadMore) {
                this.item = item;
                this.isLoadMore = isLoadMore;
            }
        }
    }

    /**
     * Steps of loading a section's feed, as the feed views hear them through the section's
     * {@link #getEventBus()}.
     */
    public abstract static class Event {
        public static class Started extends Event {
            public final boolean isLoadMore;

            public Started(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        /**
         * The section's metadata changed.
         */
        public static class MetaUpdated extends Event {
        }

        public static class Finished extends Event {
        }

        public static class Failed extends Event {
            public final Throwable error;

            public Failed(Throwable error) {
                this.error = error;
            }
        }

        /**
         * One item of the feed arrived.
         */
        public static class ItemReceived extends Event {
            public final flipboard.model.FeedItem item;

            public ItemReceived(flipboard.model.FeedItem item) {
                this.item = item;
            }
        }

        /**
         * The ads served with the section's feed changed.
         */
        public static class AdsUpdated extends Event {
            public final java.util.List<flipboard.model.Ad> ads;

            public AdsUpdated(java.util.List<flipboard.model.Ad> ads) {
                this.ads = ads;
            }
        }
    }

    /**
     * Events of all sections; the same bus under each name its listeners use.
     */
    public static final SectionEventBus<SectionEvent> eventBus = new SectionEventBus<>();
    public static final SectionEventBus<SectionEvent> sectionEvents = eventBus;
    public static final SectionEventBus<SectionEvent> sectionEventBus = eventBus;
    public static final SectionEventBus<SectionEvent> events = eventBus;

    public static SectionEventBus<SectionEvent> eventBus() {
        return eventBus;
    }

    private final SectionEventBus<SectionItemEvent> itemEvents = new SectionEventBus<>();
    private final SectionEventBus<Event> feedEvents = new SectionEventBus<>();
    /**
     * The feed events since the last {@link Event.Started} that began a full load, so a view that
     * comes back to the section can replay them.
     */
    private final java.util.List<Event> cachedFeedEvents = new java.util.ArrayList<>();

    /**
     * The fetch steps of this section.
     */
    public SectionEventBus<SectionItemEvent> getStateEvents() {
        return itemEvents;
    }

    public SectionEventBus<SectionItemEvent> getItemEventBus() {
        return itemEvents;
    }

    /**
     * The feed events of this section.
     */
    public SectionEventBus<Event> getEventBus() {
        return feedEvents;
    }

    /**
     * Sends a fetch step to this section's listeners.
     */
    public void postItemEvent(SectionItemEvent event) {
        itemEvents.post(event);
    }

    /**
     * Sends a feed event to this section's listeners and keeps it for {@link #cachedEvents()}; a
     * full (not load-more) start drops what was kept before.
     */
    public void postEvent(Event event) {
        synchronized (cachedFeedEvents) {
            if (event instanceof Event.Started && !((Event.Started) event).isLoadMore) {
                cachedFeedEvents.clear();
            }
            cachedFeedEvents.add(event);
        }
        feedEvents.post(event);
    }

    /**
     * The feed events of the last load, in order.
     */
    public io.reactivex.rxjava3.core.Observable<Event> cachedEvents() {
        java.util.List<Event> copy;
        synchronized (cachedFeedEvents) {
            copy = new java.util.ArrayList<>(cachedFeedEvents);
        }
        return io.reactivex.rxjava3.core.Observable.fromIterable(copy);
    }

    // ---- Place in the user's table of contents ----

    private int position = -1;
    private int databaseId = -1;

    /**
     * Index of the section in the user's list of sections.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Row id of the section in the user's database, or a negative number when it isn't stored.
     */
    public int getDatabaseId() {
        return databaseId;
    }

    /**
     * Stores the row id the database gave the section (0 once it is removed).
     */
    public void setSortKey(int databaseId) {
        this.databaseId = databaseId;
    }

    // ---- How the section was opened ----

    private String customTitle;
    private String subtitle;
    private int numberOffset;
    private String overrideRemoteId;

    /**
     * A title shown instead of the section's own, set by whoever opened it.
     */
    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Where numbering of the section's items starts, for numbered sections opened part way.
     */
    public int getNumberOffset() {
        return numberOffset;
    }

    public void setNumberOffset(int numberOffset) {
        this.numberOffset = numberOffset;
    }

    /**
     * The remote id to fetch instead of the section's own (a link can point a section at another
     * feed).
     */
    public String getOverrideRemoteId() {
        return overrideRemoteId;
    }

    public void setOverrideRemoteId(String overrideRemoteId) {
        this.overrideRemoteId = overrideRemoteId;
    }

    /**
     * The id that names this section in requests and logs: its remote id.
     */
    public String getSectionIdentifier() {
        return getRemoteId();
    }

    public String getSectionId() {
        return getRemoteId();
    }

    // ---- Follow state ----

    private boolean followingAuthor;

    /**
     * Whether the signed-in user follows the section (it stands in their table of contents).
     */
    public boolean isFollowed() {
        return isInUserToc();
    }

    public boolean isFollowing() {
        return isInUserToc();
    }

    public boolean isInUserToc() {
        return FlipboardManager.getInstance().getCurrentUser().sections.stream().anyMatch(this::isSameSection);
    }

    /**
     * Whether the user follows the author of a profile-like section.
     */
    public boolean isFollowingAuthor() {
        return followingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.followingAuthor = followingAuthor;
    }

    /**
     * Cover stories, topics and boards are feeds the user can personalize.
     */
    public boolean shouldPersonalize() {
        return isCoverStories() || isTopic() || isBoard();
    }

    public boolean getShouldPersonalize() {
        return shouldPersonalize();
    }

    /**
     * A dynamic feed the server builds for the day, shown under its author's name.
     */
    public boolean isDynamicToday() {
        return meta.dynamicFeed;
    }

    public boolean isDynamicFeedToday() {
        return isDynamicToday();
    }

    // ---- Paging and update state ----

    private boolean loading;
    private boolean fetching;
    private boolean forceRefresh;
    private boolean stale;
    private boolean eof;
    private String pageKey;
    private long lastUpdateTime;
    /**
     * Set when the user asked for the refresh (pulled to refresh, tapped reload).
     */
    public boolean actionRefresh;

    /**
     * Whether the section still needs its first load.
     */
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoaded() {
        return !loading;
    }

    /**
     * Whether a fetch of the section's items is running.
     */
    public boolean isFetching() {
        return fetching;
    }

    /**
     * Marks a fetch begun: the section's listeners hear {@link SectionItemEvent.FetchStarted} and
     * {@link Event.Started}.
     */
    public void fetchStarted(boolean loadMore) {
        fetching = true;
        postItemEvent(new SectionItemEvent.FetchStarted(loadMore));
        postEvent(new Event.Started(loadMore));
    }

    /**
     * Marks a fetch done: the page key of the next page (null when there is none, which is the end
     * of the feed) is kept and the listeners hear the end.
     */
    public void fetchEnded(boolean loadMore, String nextPageKey) {
        fetching = false;
        loading = false;
        lastFetchError = null;
        forceRefresh = false;
        stale = false;
        actionRefresh = false;
        pageKey = nextPageKey;
        eof = nextPageKey == null;
        lastUpdateTime = System.currentTimeMillis();
        postItemEvent(new SectionItemEvent.FetchEnded(loadMore));
        postEvent(new Event.Finished());
    }

    /**
     * Marks a fetch failed; the section keeps what it had, and {@link #hasError()} tells of the
     * failure until a fetch ends well.
     */
    public void fetchFailed(Throwable error) {
        fetching = false;
        actionRefresh = false;
        lastFetchError = error;
        postItemEvent(new SectionItemEvent.FetchFailed(error));
        postEvent(new Event.Failed(error));
    }

    /**
     * Asks for a fetch: the next update fetches from the first page, and the listeners hear
     * {@link SectionItemEvent.FetchTriggered}.
     */
    public void requestRefresh(boolean fromUser) {
        actionRefresh = fromUser;
        forceRefresh = true;
        postItemEvent(new SectionItemEvent.FetchTriggered());
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * Makes the next update fetch the section again even when what it holds is recent.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public boolean isStale() {
        return stale;
    }

    /**
     * Marks what the section holds as out of date, so it is fetched again on next use.
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }

    /**
     * Whether the last fetch reached the end of the feed (no further page).
     */
    public boolean isEOF() {
        return eof;
    }

    public void setEOF(boolean eof) {
        this.eof = eof;
    }

    /**
     * The key the server gave for the next page of the feed; null before the first fetch and at
     * the end.
     */
    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * A further page can be fetched: none is being fetched and the end wasn't reached.
     */
    public boolean canFetchMore() {
        return !fetching && !eof;
    }

    /**
     * Time of the last successful fetch, in milliseconds; 0 makes the section due for an update.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLastUpdateTime2(int lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    // ---- Built from other models ----

    /**
     * A section for an entry of the content drawer.
     */
    public Section(flipboard.model.ContentDrawerListItemSection item) {
        this(String.valueOf(item.remoteid), null, item.getTitle(), item.getService(), item.imageURL, item._private);
        tocSection.description = item.description;
    }

    /**
     * A section the app's configuration lists (guide, spotlight).
     */
    public Section(flipboard.model.ConfigSection configSection) {
        this(String.valueOf(configSection.remoteid), configSection.feedType, configSection.getTitle(), configSection.getService(),
                configSection.imageURL, configSection._private);
        tocSection.description = configSection.description;
        tocSection.userid = configSection.userid;
        tocSection.image = configSection.image;
        meta.videoIcon = configSection.videoIcon;
        if (configSection.author != null) {
            meta.authorDisplayName = configSection.author.authorDisplayName;
            meta.authorUsername = configSection.author.authorUsername;
            meta.authorImage = configSection.author.authorImage;
        }
    }

    /**
     * A section for a search result.
     */
    public Section(flipboard.model.SearchResultItem item) {
        this(String.valueOf(item.remoteid), item.feedType, item.getTitle(), item.getService(), item.imageURL, item._private);
        tocSection.description = item.description;
        tocSection.userid = item.userid;
    }

    private static final String USERNAME_PATH_PREFIX = "flipboard/username%2F";

    /**
     * The profile section of the user with this username.
     */
    public static Section forUsername(String username) {
        return new Section(USERNAME_PATH_PREFIX + username, FEED_TYPE_PROFILE, null, "flipboard", null, false);
    }

    // ---- More about the section ----

    private Throwable lastFetchError;
    private boolean blockedAuthor;
    private flipboard.model.AdMetricValues adMetrics;
    private final io.reactivex.rxjava3.subjects.BehaviorSubject<String> pinnedItem =
            io.reactivex.rxjava3.subjects.BehaviorSubject.createDefault("");

    /**
     * Whether the last fetch failed (and none succeeded since).
     */
    public boolean hasError() {
        return lastFetchError != null;
    }

    public Throwable getLastFetchError() {
        return lastFetchError;
    }

    public String getDescription() {
        return tocSection.description;
    }

    public Image getImage() {
        return tocSection.image;
    }

    /**
     * The topic a board or topic section was built around, as the table of contents stores it.
     */
    public flipboard.model.TopicInfo getRootTopic() {
        return tocSection.rootTopic;
    }

    public boolean isCoverStory() {
        return isCoverStories();
    }

    public boolean isTopicSection() {
        return isTopic();
    }

    /**
     * A topic section that is itself the root of its topic (no other root topic is named).
     */
    public boolean isRootTopicSection() {
        return meta.rootTopic == null || isSameRemoteId(meta.rootTopic, getRemoteId());
    }

    /**
     * A magazine anyone can see.
     */
    public boolean isPublicMagazine() {
        return isMagazine() && !isPrivate();
    }

    /**
     * The service whose account the section's content comes from.
     */
    public String getContentService2() {
        return getService();
    }

    /**
     * Whether the section belongs to the user with this id.
     */
    public boolean isOwnerId(String userId) {
        return userId != null && userId.equals(tocSection.userid);
    }

    /**
     * Whether the user blocked the author of this (profile) section.
     */
    public boolean isBlockedAuthor() {
        return blockedAuthor;
    }

    public void setBlockingAuthor(boolean blockedAuthor) {
        this.blockedAuthor = blockedAuthor;
    }

    /**
     * The ad metric urls of the ad the section was opened from, reported on follow and unfollow.
     */
    public flipboard.model.AdMetricValues getAdMetrics() {
        return adMetrics;
    }

    public void setAdMetrics(flipboard.model.AdMetricValues adMetrics) {
        this.adMetrics = adMetrics;
    }

    /**
     * Id of the item pinned to the top of the section, or null.
     */
    public String getPinnedItemId() {
        String id = pinnedItem.getValue();
        return id == null || id.isEmpty() ? null : id;
    }

    public void setPinnedItemId(String itemId) {
        pinnedItem.onNext(itemId == null ? "" : itemId);
    }

    public void resetPinnedItem() {
        pinnedItem.onNext("");
    }

    /**
     * Whether the item with this id is the pinned one, now and on each change, while the view is
     * attached to its window.
     */
    public io.reactivex.rxjava3.core.Observable<Boolean> observePinned(final android.view.View view, final String itemId) {
        io.reactivex.rxjava3.core.Observable<Object> detached = io.reactivex.rxjava3.core.Observable.create(emitter -> {
            android.view.View.OnAttachStateChangeListener listener = new android.view.View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(android.view.View v) {
                }

                @Override
                public void onViewDetachedFromWindow(android.view.View v) {
                    emitter.onNext(v);
                }
            };
            view.addOnAttachStateChangeListener(listener);
            emitter.setCancellable(() -> view.removeOnAttachStateChangeListener(listener));
        });
        return pinnedItem.map(id -> !id.isEmpty() && id.equals(itemId)).distinctUntilChanged().takeUntil(detached);
    }

    /**
     * Whether this section has the given remote id (compared as {@link #isSameRemoteId} does).
     */
    public boolean matchesRemoteId(String remoteId) {
        return isSameRemoteId(getRemoteId(), remoteId);
    }

    /**
     * A section for a checked link: its remote id, feed type, title, service, image and privacy,
     * with the description, owner and author username the link names.
     */
    public static Section fromValidLink(com.flipboard.data.models.ValidSectionLink link) {
        Section section = new Section(link.getRemoteid(), link.getFeedType(), link.getTitle(),
                link.getService() != null ? link.getService() : "flipboard", link.getImageUrl(), link.isPrivate());
        section.tocSection.description = link.getDescription();
        section.tocSection.userid = link.getUserID();
        section.meta.authorUsername = link.getUsername();
        return section;
    }

    /**
     * A link to this section, as the navigation code opens sections.
     */
    public com.flipboard.data.models.ValidSectionLink toValidSectionLink() {
        return new com.flipboard.data.models.ValidSectionLink(getRemoteId(), getTitle(), getService(), null, getFeedType(),
                tocSection.description, isPrivate(), null, meta.authorUsername, tocSection.userid, getImageUrl(), null, null,
                null, null);
    }
    // ---- Used by UserSession ----

    private final java.util.List<flipboard.model.FeedItem> items = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The section's items as last loaded.
     */
    public java.util.List<flipboard.model.FeedItem> getItems() {
        return items;
    }

    /**
     * Profile sections show their author in a header, and following them follows the author.
     */
    public boolean hasSpecialHeader() {
        return isProfile();
    }

    /**
     * A magazine the user can follow: it names its magazine target.
     */
    public boolean isFollowable() {
        return isMagazine() && meta.magazineTarget != null;
    }

    /**
     * The partner id sent with usage events: the id of the section's owner.
     */
    public String getPartnerId2() {
        return tocSection.userid;
    }

    /**
     * Tells the section's listeners that its table-of-contents entry changed.
     */
    public void refreshTocItem() {
        meta.modified = true;
    }

    /**
     * A section from a row of the sections table: its descriptor JSON, row id and position; null
     * when the row has no descriptor.
     */
    public static Section fromDescriptor(DatabaseHandler handler) {
        TocSection tocSection = json.JsonUtil.fromJson(handler.getBlob("descriptor"), TocSection.class);
        if (tocSection == null) {
            return null;
        }
        Section section = new Section(tocSection);
        section.setSortKey(handler.getInt("id"));
        section.setPosition(handler.getInt("pos"));
        return section;
    }

    /**
     * The item with this id among the section's items, else the one FeedItemCache holds for this
     * section; null when neither has it.
     */
    public flipboard.model.FeedItem findItemByIdOrDefault(String itemId) {
        if (itemId == null) {
            return null;
        }
        for (flipboard.model.FeedItem item : getItems()) {
            if (itemId.equals(item.getId())) {
                return item;
            }
        }
        return FeedItemCache.get(getRemoteId(), itemId);
    }

    /**
     * The first of the section's items that has an image, or null; its image stands for the
     * section in tiles and source lists.
     */
    public flipboard.model.FeedItem getPrimaryItem() {
        for (flipboard.model.FeedItem item : getItems()) {
            if (item.getAvailableImage() != null) {
                return item;
            }
        }
        return null;
    }

    /** The tile image of the topic this section was built around, or null. */
    public Image getTopicImage2() {
        flipboard.model.TopicInfo rootTopic = getRootTopic();
        return rootTopic != null ? rootTopic.tileImage : null;
    }

    /** The id the server knows this favorite by, when it differs from remoteId (today feeds). */
    private String queryText;

    /** Set when the section was opened from a Branch deep link. */
    private boolean fromBranchDeepLink;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    /** The id favorites requests use for this section. */
    public String getFavoriteKey() {
        return queryText != null ? queryText : getRemoteId();
    }

    public boolean isFromBranchDeepLink() {
        return fromBranchDeepLink;
    }

    public void setFromBranchDeepLink(boolean fromBranchDeepLink) {
        this.fromBranchDeepLink = fromBranchDeepLink;
    }

    /** Set on sections the user has on the home carousel. */
    private boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** Layout settings for the scrolling feed that the server sent with this section, or null. */
    public flipboard.model.NglFeedConfig nglFeedConfig;

    public flipboard.model.NglFeedConfig getNglFeedConfig() {
        return nglFeedConfig;
    }

    /** A premium bundle of sections, whose feed shows package headers instead of attribution. */
    public boolean isBundle() {
        return isType("bundle");
    }

    /** An edition section, whose feed footer offers the edition actions. */
    public boolean isEditionSection() {
        return isType("edition");
    }

    /** A section of items the user liked. */
    public boolean isLikes() {
        return isType("likes");
    }

    /** A profile section, whose feed starts with the profile header. */
    public boolean isPrivateProfileVisible() {
        return isProfile() && !isBlockedAuthor();
    }

    /** Whether the current user hid this item or muted its source or author. */
    public boolean isMuted(flipboard.model.FeedItem item) {
        return item != null && FlipboardManager.getInstance().getCurrentUser().isItemHiddenOrMuted(item, !isProfile());
    }

    /**
     * One of the user's own special sections: home (cover stories), activity or notification content.
     */
    public boolean isSpecial() {
        UserSession user = FlipboardManager.getInstance2().getCurrentUser();
        return isCoverStories() || this == user.getHomeSection() || this == user.getActivitySection() || this == user.getContentSection();
    }

    /** The items loaded so far (the same list as {@link #getItems()}). */
    public java.util.List<flipboard.model.FeedItem> getItemsLoaded() {
        return getItems();
    }

    private final java.util.Map<dk.SectionListener<Section, UpdateState, Object>, io.reactivex.rxjava3.disposables.Disposable> updateListeners =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Tells the listener of this section's updates: IN_PROGRESS (true) when a load starts,
     * END_UPDATE when it finishes, EXCEPTION with the error when it fails.
     */
    public void addListener(final dk.SectionListener<Section, UpdateState, Object> listener) {
        removeListener(listener);
        updateListeners.put(listener, feedEvents.events().subscribe(event -> {
            if (event instanceof Event.Started) {
                listener.onSectionUpdate(this, UpdateState.IN_PROGRESS, Boolean.TRUE);
            } else if (event instanceof Event.Finished) {
                listener.onSectionUpdate(this, UpdateState.END_UPDATE, null);
            } else if (event instanceof Event.Failed) {
                listener.onSectionUpdate(this, UpdateState.EXCEPTION, ((Event.Failed) event).error);
            }
        }));
    }

    public void removeListener(dk.SectionListener<Section, UpdateState, Object> listener) {
        io.reactivex.rxjava3.disposables.Disposable subscription = updateListeners.remove(listener);
        if (subscription != null) {
            subscription.dispose();
        }
    }
    /** The sidebar groups sent with the section's feed (none until some are given); observers get the latest list. */
    private final io.reactivex.rxjava3.subjects.BehaviorSubject<List<flipboard.model.SidebarGroup>> sidebarGroups =
            io.reactivex.rxjava3.subjects.BehaviorSubject.createDefault(new java.util.ArrayList<flipboard.model.SidebarGroup>());

    public io.reactivex.rxjava3.core.Observable<List<flipboard.model.SidebarGroup>> getSidebarGroupsObservable() {
        return sidebarGroups;
    }

    public io.reactivex.rxjava3.core.Observable<List<flipboard.model.SidebarGroup>> getSidebarGroups() {
        return sidebarGroups;
    }

    public void setSidebarGroups(List<flipboard.model.SidebarGroup> groups) {
        sidebarGroups.onNext(groups != null ? groups : new java.util.ArrayList<flipboard.model.SidebarGroup>());
    }

    /** Extra values a launcher attaches to the section (for example from a deep link). */
    private java.util.Map<String, Object> extras;

    public java.util.Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(java.util.Map<String, Object> extras) {
        this.extras = extras;
    }

    /** Adds the items that are not in the section yet (compared by id), keeping their order. */
    public void addItemsUnique(List<flipboard.model.FeedItem> newItems) {
        for (flipboard.model.FeedItem item : newItems) {
            boolean present = false;
            for (flipboard.model.FeedItem existing : items) {
                if (existing == item || (item.getId() != null && item.getId().equals(existing.getId()))) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                items.add(item);
            }
        }
    }

    /** Whether the section (a magazine or profile) belongs to this user. */
    public boolean isOwnedBy(UserSession user) {
        return user != null && isOwnerId(user.uid);
    }

    /** The items loaded so far, as one list emitted once. */
    public io.reactivex.rxjava3.core.Observable<java.util.List<flipboard.model.FeedItem>> getExistingItemsObservable() {
        return io.reactivex.rxjava3.core.Observable.just(new java.util.ArrayList<>(getItems()));
    }

    /**
     * Whether the user can add (follow) this section: every section but the user's own profile.
     */
    public boolean canAddToFlipboard(UserSession user) {
        return !(isProfile() && user.uid != null && user.uid.equals(tocSection.userid));
    }

    /**
     * A one-off section holding item, for showing a status item (and its thread) on its own.
     */
    public Section(flipboard.model.FeedItem item, flipboard.model.FeedItem primaryItem) {
        this(primaryItem.getId(), null, primaryItem.getTitle(), primaryItem.getService(), null, false);
        getItems().add(item);
    }

    /**
     * Marks whether a fetch of the section's items is running, without telling the listeners.
     */
    public void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    /** Whether the server gave the section this display style. */
    public boolean hasStyle(String style) {
        return meta.styles != null && meta.styles.contains(style);
    }

    /** Whether the section has items and the user muted or hid every one of them. */
    public boolean allItemsMuted() {
        java.util.List<flipboard.model.FeedItem> items = getItems();
        if (items.isEmpty()) {
            return false;
        }
        for (flipboard.model.FeedItem item : items) {
            if (!isMuted(item)) {
                return false;
            }
        }
        return true;
    }

    /** The server's text for an empty section, or null. */
    public String getNoItemsText() {
        return meta.noItemsText;
    }
    /** The contributors of a magazine section, once loaded; null before that. */
    public List<flipboard.model.Commentary> contributors;

    /** Sends the sidebar groups again, so views built from them (and the section's layout) are redone. */
    public void refreshSidebar() {
        List<flipboard.model.SidebarGroup> groups = sidebarGroups.getValue();
        sidebarGroups.onNext(groups != null ? groups : new java.util.ArrayList<flipboard.model.SidebarGroup>());
    }

    /** The section an item was served from (its sectionID), titled after the item. */
    public Section(flipboard.model.FeedItem item) {
        this(item.getSectionID(), null, item.getTitle(), item.getService() != null ? item.getService() : "flipboard", null, false);
    }

    /** Whether the user may post to this section: its owner or one of its contributors. */
    public boolean canUserEdit(UserSession user) {
        return isOwnedBy(user) || user.isContributorSection(this);
    }

    /** The magazine's contributors as commentary entries of their users; null until loaded. */
    public List<flipboard.model.Commentary> getContributors() {
        return contributors;
    }

    /**
     * Fetches the contributors of this magazine and sends {@link SectionEvent.ContributorsLoaded}
     * when they are in. Does nothing for a section without a magazine target; a failed request
     * keeps the previous list.
     */
    public void loadContributors() {
        final String magazineTarget = meta.magazineTarget;
        if (magazineTarget == null) {
            return;
        }
        FlipboardManager.getInstance().getFlapClient().getApi().getMagazineContributors(magazineTarget)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(response -> {
                    List<flipboard.model.Commentary> list = new java.util.ArrayList<>();
                    if (response.contributors != null) {
                        for (flipboard.model.FeedSection contributor : response.contributors) {
                            flipboard.model.Commentary commentary = new flipboard.model.Commentary();
                            commentary.setUserid(contributor.userid);
                            commentary.setService(contributor.service);
                            commentary.setAuthorUsername(contributor.authorUsername);
                            commentary.setAuthorDisplayName(contributor.authorDisplayName != null ? contributor.authorDisplayName : contributor.title);
                            commentary.setAuthorDescription(contributor.authorDescription);
                            commentary.setAuthorImage(contributor.authorImage != null ? contributor.authorImage : contributor.image);
                            list.add(commentary);
                        }
                    }
                    contributors = list;
                    eventBus.post(new SectionEvent.ContributorsLoaded(this));
                }, error -> {
                });
    }

    /** The nearest item after {@code item} in {@link #getItems()} whose type is {@code type}, or null. */
    public flipboard.model.FeedItem getNextItem(flipboard.model.FeedItem item, String type) {
        java.util.List<flipboard.model.FeedItem> list = getItems();
        for (int i = list.indexOf(item) + 1; i > 0 && i < list.size(); i++) {
            if (type.equals(list.get(i).getType())) {
                return list.get(i);
            }
        }
        return null;
    }

    /** The nearest item before {@code item} in {@link #getItems()} whose type is {@code type}, or null. */
    public flipboard.model.FeedItem getPrevItem(flipboard.model.FeedItem item, String type) {
        java.util.List<flipboard.model.FeedItem> list = getItems();
        for (int i = list.indexOf(item) - 1; i >= 0; i--) {
            if (type.equals(list.get(i).getType())) {
                return list.get(i);
            }
        }
        return null;
    }

    /** The metric of {@code type} (e.g. "follower") from the sidebar groups, again each time they change. */
    public io.reactivex.rxjava3.core.Observable<flipboard.model.Metric> observeMetrics(final String type) {
        return sidebarGroups.concatMap(groups -> {
            for (flipboard.model.SidebarGroup group : groups) {
                if (group.metrics != null) {
                    for (flipboard.model.Metric metric : group.metrics) {
                        if (type.equals(metric.type)) {
                            return io.reactivex.rxjava3.core.Observable.just(metric);
                        }
                    }
                }
            }
            return io.reactivex.rxjava3.core.Observable.<flipboard.model.Metric>empty();
        });
    }

    /** A blocked author's profile: its feed shows only the profile header. */
    public boolean isHeaderOnlySection() {
        return isProfile() && isBlockedAuthor();
    }

    /** Whether an empty magazine may offer the current user to invite contributors. */
    public boolean canShowInvite() {
        return isMagazine() && (isOwnedBy(FlipboardManager.getInstance().getCurrentUser()) || meta.magazineContributorsCanInviteOthers);
    }

    /** The section's cover item (its first "sectionCover" item), or null. */
    public flipboard.model.FeedItem getCoverItem() {
        for (flipboard.model.FeedItem item : getItems()) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    /** A collection of fixed slots (its items are curated, not recommended), which shows no reasons. */
    public boolean isSlotCollection() {
        return isType("slotCollection");
    }

    /** Items fetched for the section and waiting to be inserted among its items (such as similar articles). */
    private final java.util.List<flipboard.model.FeedItem> queuedItems = new java.util.concurrent.CopyOnWriteArrayList<>();

    public java.util.List<flipboard.model.FeedItem> getQueuedItems() {
        return queuedItems;
    }

    /**
     * A one-off section built around items it was given (it has no feed type), so there is nothing
     * to fetch or refresh.
     */
    public boolean isStatic() {
        return getFeedType() == null && !getItems().isEmpty();
    }

    /** Whether personalizing the section needs at least one topic picked: a board without a root topic has no other content. */
    public boolean requiresTopics() {
        return isBoardWithoutRoot();
    }

    /** Whether topic search results end with the "search for more topics" footer: all but the For You section. */
    public boolean isSearchFooterEnabled() {
        return !isCoverStories();
    }

    /** True for a profile, or a magazine that no one but its owner contributes to. */
    public boolean hasSingleAuthor() {
        return isProfile() || (isMagazine() && (contributors == null || contributors.size() <= 1));
    }

    /**
     * Asks the server to remove contributor from this magazine; the contributor leaves the local
     * list only once the server agrees, so after a failure the list still holds them.
     */
    public void removeContributor(final flipboard.model.Commentary contributor, final FlapClient.FlapCallback<java.util.Map<String, Object>> callback) {
        FlipboardManager.getInstance().getFlapClient().removeContributor(meta.magazineTarget, contributor.getUserid(), new FlapClient.FlapCallback<java.util.Map<String, Object>>() {
            @Override
            public void onSuccess(java.util.Map<String, Object> result) {
                if (contributors != null) {
                    contributors.remove(contributor);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /** Whether the section shows items handed to it rather than a feed to fetch: it has items but no feed type. */
    public boolean isFromItemState() {
        return getFeedType() == null && !getItems().isEmpty();
    }
    // ---- Paginator support ----

    /**
     * The end of the feed was reached and no fetch runs, so no further items will come.
     */
    public boolean isExhausted() {
        return eof && !fetching;
    }

    /**
     * Keeps the section's items in FeedItemCache, so a page restored later finds them by id.
     */
    public void persistItems() {
        for (flipboard.model.FeedItem item : items) {
            FeedItemCache.putItemInSection(this, item);
        }
    }

    /**
     * Puts back items kept with {@link #persistItems()} when the section has none loaded.
     * The items live in memory with the section, so there is nothing to read otherwise.
     */
    public void loadCachedItems() {
        if (items.isEmpty()) {
            setLoading(true);
        }
    }

    /**
     * Whether a view can be built from the items the section holds instead of fetching: it has
     * items, and they are neither stale nor due for a refresh.
     */
    public boolean shouldUseCachedItems() {
        return !items.isEmpty() && !stale && !forceRefresh;
    }

    /**
     * The items the section holds, replayed as the events of a fetch: started, each item, ended.
     */
    public io.reactivex.rxjava3.core.Observable<SectionItemEvent> cachedItemEvents() {
        java.util.List<SectionItemEvent> events = new java.util.ArrayList<>();
        events.add(new SectionItemEvent.FetchStarted(false));
        for (flipboard.model.FeedItem item : items) {
            events.add(new SectionItemEvent.ItemEmitted(item, false));
        }
        events.add(new SectionItemEvent.FetchEnded(false));
        return io.reactivex.rxjava3.core.Observable.fromIterable(events);
    }

    /**
     * Numbered sections lay out one page at a time, so each page follows the numbering of the
     * page before it.
     */
    public boolean isSingleStepPaging() {
        return meta.numbered;
    }

    /**
     * Whether the server asks for a gradient under the header on the first page.
     */
    public boolean showsHeaderGradient() {
        return hasStyle("headerGradient");
    }

    /**
     * Whether the end of the feed offers a tap to load it again: sections with a feed to fetch.
     */
    public boolean supportsTapToReload() {
        return getFeedType() != null;
    }
}
