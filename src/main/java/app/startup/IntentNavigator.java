/*
 * Static helpers that build or start intents for the app's screens, choosing the target by device
 * form with the shared manager's tablet checks. A few only return an intent and leave starting it
 * to the caller (firstLaunchIntent, detailIntent, homeIntent); most build the intent and start it
 * on the given context at once. Item openers change shared state before launching:
 * startItemForResultWithOptions caches and marks the item read, and openFeedItem caches the item
 * and may register a pending section. startFlipCompose either starts the legacy compose activity
 * or shows a dialog whose callbacks record flips and report back through the caller's result
 * listener.
 */
package app.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.flipboard.data.models.Magazine;

import flipboard.activities.DetailActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.gui.CustomToast;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.MagazineUiHelper;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;

import usage.UsageTracker;
import res.AnimIds;
import res.StringIds;
import app.zentafen.ZentaFenDialog;
import app.zentafen.FlipListener;
import app.settings.FeatureSettingsFragment;

public class IntentNavigator {
    /**
     * Tablets get the topic picker and phones the cover screen. navFrom is attached only when it
     * is non-null.
     */
    public static Intent firstLaunchIntent(Context packageContext, String navFrom) {
        Intent intent;
        if (FlipboardManager.getInstance2().isTabletMode()) {
            intent = new Intent(packageContext, TopicPickerActivity.class);
        } else {
            intent = new Intent(packageContext, FirstLaunchCoverActivity.class);
        }
        if (navFrom != null) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        // NEW_TASK lets this intent be started from a non-activity context. CLEAR_TOP drops any
        // activities stacked above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent detailIntent(Context packageContext, String feedItemId, String sectionId, String navFrom) {
        return detailIntentWithOptions(packageContext, feedItemId, sectionId, navFrom, false);
    }

    /**
     * Each string extra is added only when TextUtils.isEmpty is false, so a null or empty value
     * leaves the extra absent rather than empty. The social-card flag is put only when it is true.
     */
    public static Intent detailIntentWithOptions(Context packageContext, String feedItemId, String sectionId, String navFrom, boolean showInfoCard) {
        Intent intent = new Intent(packageContext, DetailActivity.class);
        if (!TextUtils.isEmpty(sectionId)) {
            intent.putExtra("sid", sectionId);
        }
        if (!TextUtils.isEmpty(feedItemId)) {
            intent.putExtra("extra_current_item", feedItemId);
        }
        if (!TextUtils.isEmpty(navFrom)) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        if (showInfoCard) {
            intent.putExtra("extra_open_social_card", true);
        }
        return intent;
    }

    public static void openProfile(Context context, String navFrom) {
        Intent intent;
        // Phones go through the home carousel with a profile target. Other devices open
        // TabletTocActivity with the profile action and clear anything stacked above it.
        if (FlipboardManager.getInstance2().isNotTablet()) {
            intent = HomeCarouselActivity.navIntentWithTarget(context, navFrom, new HomeCarouselActivity.NavTarget.Profile());
        } else {
            intent = TabletTocActivity.Launcher.createIntent(context, TabletTocActivity.Action.OPEN_PROFILE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public static void openTilesPage(Activity context, String navFrom) {
        Intent intent;
        // Uses the same phone/tablet split as openProfile, with the TOC target on phones and the
        // tiles-page action on tablets.
        if (FlipboardManager.getInstance2().isNotTablet()) {
            intent = HomeCarouselActivity.navIntentWithTarget(context, navFrom, new HomeCarouselActivity.NavTarget.TocTarget());
        } else {
            intent = TabletTocActivity.Launcher.createIntent(context, TabletTocActivity.Action.OPEN_TILES_PAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        context.startActivity(intent);
    }

    /**
     * The item is stored under the section in FeedItemCache first, so the cache holds it even when
     * it is already read or cannot be read. The manager's read marking runs only for a readable,
     * unread item.
     */
    private static void markItemRead(FeedItem item, Section section) {
        FeedItemCache.putItemInSection(section, item);
        if (item.getCanRead() && !item.isRead()) {
            FlipboardManager.getInstance2().markItemRead(section, item);
            FlipboardManager.getInstance2().markItemRead(section, null);
        }
    }

    /**
     * Both service-list openers need a non-null service for its id. This one passes navFrom under
     * the page key; openServiceItem passes the item's toString() form and its title instead.
     */
    public static void openServiceList(Context context, ConfigService service, String navFrom, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_pagekey", navFrom);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceItem(Context context, ConfigService service, SectionListItem item) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_section_list_item", item.toString());
        intent.putExtra("key_title", item.getTitle());
        context.startActivity(intent);
    }

    public static void openSectionFragment(Context context, String sectionId, String navFrom) {
        // Like the other GenericFragmentActivity openers, this passes a fixed integer code (16
        // here) to createIntent and then adds the fragment's extras, here the section id.
        Intent intent = GenericFragmentActivity.createIntent(context, null, 16, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    public static void openGenericFragment(Context context, String title, String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title, 12, navFrom));
    }

    public static void startFlipCompose(final FlipboardActivity activity, Section section, int requestCode, final FlipboardActivity.ActivityResultListener resultListener) {
        // The remote id is read once, and both branches and the dialog callbacks capture it.
        final String remoteId = section.getRemoteId();

        // With the legacy flag set, compose runs as an activity, and its result reaches
        // resultListener through startActivityWithCallback under the caller's request code.
        if (FeatureSettingsFragment.isLegacyFlipUi()) {
            Intent intent = new Intent(activity, FlipComposeActivity.class);
            intent.putExtra("remoteId", remoteId);
            FeedSectionLink sectionLink = section.getMeta().getProfileSectionLink();
            // The profile link extra is added only when the section meta has one.
            if (sectionLink != null) {
                intent.putExtra("sectionLink", sectionLink.sourceURL);
            }
            activity.startActivityWithCallback(intent, requestCode, resultListener);
        } else {
            // Otherwise the dialog drives the flip through the listener below; onDismissed does
            // nothing.
            ZentaFenDialog.Companion.newInstance(section.getService(), remoteId, new FlipListener() {

                @Override
                public void onDismissed() {
                }

                @Override
                public void onGalleNex(final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> clickHandler) {
                    // The click handler runs only when the callback reports request code 1338 with
                    // RESULT_OK. It receives the new magazine id from the "magazine_id" extra.
                    MagazineUiHelper.showGalleNexOptions(activity, false, "flip_compose", remoteId, new FlipboardActivity.ActivityResultListener() {
                        @Override
                        public void onActivityResult2(int requestCode, int resultCode, Intent data) {
                            handleResult(clickHandler, requestCode, resultCode, data);
                        }

                        private void handleResult(final kotlin.jvm.functions.Function1<? super String, kotlin.Unit> clickHandler, int requestCode, int resultCode, final Intent data) {
                            if (requestCode == 1338 && resultCode == Activity.RESULT_OK)
                                clickHandler.invoke(data.getStringExtra("magazine_id"));
                        }
                    });
                }

                @Override
                public void onMagazinesSelected(List<Magazine> magazines, boolean reportedIncorrectCategory, int currentCategoryPos) {
                    // For each chosen magazine, this records it as recent, logs a flip event typed
                    // private or public from its visibility string, and shows a toast with its
                    // title.
                    for (Magazine currentMagazine : magazines) {
                        flipboard.io.RecentMagazines.add(currentMagazine.getRemoteId());
                        // number_items is the size of the user's whole magazine list when the
                        // event is submitted, not the number of magazines selected.
                        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                                .set(UsageEvent.CommonEventData.type, "private".equals(currentMagazine.getVisibility()) ? UsageEvent.EventDataType.private_mag : UsageEvent.EventDataType.public_mag)
                                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance2().getCurrentUser().getAllMagazines().size())
                                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                                .submit(true);
                        // The toast text is flip_magazine_toast with the magazine title
                        // substituted through String.format.
                        CustomToast.showErrorToastOnActivity(activity, String.format(activity.getString(StringIds.flip_magazine_toast), currentMagazine.getTitle()));
                    }
                    // Called once after the loop, even for an empty list, with the caller's
                    // request code, RESULT_OK and null data. Listeners must therefore not expect
                    // an Intent on this path.
                    resultListener.onActivityResult2(requestCode, Activity.RESULT_OK, null);
                }
            }).show(activity.getSupportFragmentManager(), "flip_compose");
        }
    }

    public static void openUrlFragment(Context context, String title, String url, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, navFrom);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    /**
     * Tablet mode opens the user's cover-stories section directly; phones go to the carousel's
     * home target.
     */
    public static void openHomeSection(Context context, String navFrom) {
        if (FlipboardManager.getInstance2().isTabletMode()) {
            SectionLauncher.fromSection(FlipboardManager.getInstance2().getCurrentUser().getCoverStoriesSection()).open(context, navFrom);
        } else {
            context.startActivity(HomeCarouselActivity.navIntentWithTarget(context, navFrom, new HomeCarouselActivity.NavTarget.Home()));
        }
    }

    public static void startItemForResult(Activity activity, FeedItem item, Section section, Intent intent, int requestCode) {
        startItemForResultWithOptions(activity, item, section, intent, requestCode, null);
    }

    public static void startItemForResultWithOptions(Activity activity, FeedItem item, Section section, Intent intent, int requestCode, Bundle options) {
        // The read marking happens before the launch, so it stays in place even if
        // startActivityForResult throws.
        markItemRead(item, section);
        // When the host activity's launched flag is false, that value is carried into the new
        // intent as an extra; for any other activity the extra is left out.
        if (activity instanceof FlipboardActivity && !((FlipboardActivity) activity).launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false);
        }
        activity.startActivityForResult(intent, requestCode, options);
    }

    public static void openAdDetail(Context context, String originalUrl, Ad ad, Section section) {
        // Reuses detailIntent with no item id, so the detail screen gets the section's remote id
        // (only when a section is given), the nav source "advertisement", the ad's id and type,
        // and the URL to open. ad must be non-null.
        context.startActivity(detailIntent(context, null, section != null ? section.getRemoteId() : null, "advertisement")
                .putExtra("extra_referring_ad_id", ad.ad_id)
                .putExtra("extra_referring_ad_type", ad.ad_type)
                .putExtra("detail_open_url", originalUrl));
    }

    public static void openTitledFragment(Context context, String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(StringIds.talk), 15, navFrom));
    }

    public static void openCuratorLikes(Context context, String userId, String navFrom) {
        SectionLauncher launcher;
        FlipboardManager serviceManager = FlipboardManager.getInstance2();
        String service;
        // Compares the current user's uid with userId. The user's own likes use the authenticated
        // path; anyone else's append their id after an encoded slash, so id 42 ends the path with
        // "%2F42".
        if (serviceManager.getCurrentUser().uid.equals(userId)) {
            service = "auth/flipboard/curator%2Flikes";
        } else {
            service = "flipboard/curator%2Flikes%2F" + userId;
        }
        // Only the path and the localized likes title are passed; feed type, service and image
        // stay null.
        launcher = SectionLauncher.fromSectionInfo(service, null, context.getString(StringIds.user_likes_title), null, null);
        launcher.open(context, navFrom);
    }

    public static void openSectionInfo(Context context, Section section, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getTitle(), 10, navFrom);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    public static void openMagazine(Context context, flipboard.model.Magazine magazine, String navFrom) {
        // Dummy magazines open a generic fragment with only their title. Others launch their
        // section from the stored remote id, feed type, title, service and image URL.
        if (magazine.isDummyMagazine) {
            openGenericFragment(context, magazine.title, navFrom);
        } else {
            SectionLauncher launcher = SectionLauncher.fromSectionInfo(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL);
            launcher.open(context, navFrom);
        }
    }

    public static void openNotifications(Context context, String navFrom) {
        Section section = FlipboardManager.getInstance2().getCurrentUser().getHomeSection();
        // Refreshes the home section first when the user has one. Tablets then go to the TOC
        // notifications action and phones to the carousel notifications target.
        if (section != null) {
            FeedUpdater.refreshSection(section, false, false);
        }
        Intent intent;
        if (FlipboardManager.getInstance2().isTabletMode()) {
            intent = TabletTocActivity.Launcher.createIntent(context, TabletTocActivity.Action.OPEN_NOTIFICATIONS);
        } else {
            intent = HomeCarouselActivity.navIntentWithTarget(context, navFrom, new HomeCarouselActivity.NavTarget.Notifications());
        }
        context.startActivity(intent);
    }

    public static void openHome(Context context, String navFrom) {
        Intent intent = LaunchActivity.createIntent(context, navFrom);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openFeedItem(Activity activity, final FeedItem item, String navFrom) {
        // The item is cached with no section before any branch runs.
        FeedItemCache.INSTANCE.putItem(null, item);
        // A section item with at least one link opens its first link; a video opens through
        // VideoIntents; everything else goes to the detail screen.
        if (item.isSection() && item.getSectionLinks() != null && item.getSectionLinks().size() > 0) {
            SectionLauncher.fromFeedLink(item.getSectionLinks().get(0)).open(activity, navFrom);
        } else {
            if (item.isVideo()) {
                VideoIntents.openVideo(activity, null, null, null, item, item.getVideoUrl(), navFrom, true, false, null);
            } else {
                // A section is built around the item and added as pending when the user has none
                // with that remote id. detailIntent then carries that id together with the item
                // id.
                Section section = new Section(item);
                if (FlipboardManager.getInstance2().getCurrentUser().findSection(section.getRemoteId()) == null) {
                    FlipboardManager.getInstance2().getCurrentUser().addPendingSection(section);
                }
                activity.startActivity(detailIntent(activity, item.getId(), section.getRemoteId(), navFrom));
            }
        }
    }

    public static void openUserProfile(Context context, String userId, String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(StringIds.profile_title), 5, navFrom);
        intent.putExtra("extra_user_id", userId);
        context.startActivity(intent);
    }

    public static void openFragmentWithTransition(Activity activity, String navFrom) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, navFrom));
        // This call must follow startActivity so the slide-up animation applies to this launch.
        activity.overridePendingTransition(AnimIds.push_in_from_bottom, AnimIds.push_out_to_bottom);
    }

    /**
     * The home screen for a signed-in user: the carousel home on phones, the tablet TOC otherwise.
     */
    public static Intent homeIntent(Context context, String navFrom) {
        if (FlipboardManager.getInstance2().isNotTablet()) {
            return HomeCarouselActivity.navIntentWithTarget(context, navFrom, new HomeCarouselActivity.NavTarget.Home());
        }
        // Passes no action to the tablet launcher, unlike openProfile and openNotifications, and
        // adds CLEAR_TOP as they do.
        Intent intent = TabletTocActivity.Launcher.createIntent(context, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
