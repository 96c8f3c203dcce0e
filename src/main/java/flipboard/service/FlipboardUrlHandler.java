package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.Toast;


import com.adjust.sdk.Adjust;

import dk.CollectionUtils;
import util.HtmlUtils;
import dk.StringFormatter;

import features.FeatureFlags;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ArgumentPage;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.galleNex.CreateCustomMagazineActivity;
import flipboard.gui.CustomToast;
import flipboard.gui.board.GalleNexHelper;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.startup.BriefingIntents;
import app.startup.IntentNavigator;
import app.startup.LengthenedUrlHelper;
import app.startup.SignInManager;

import notification.NotificationHelper;

import app.messaging.NoOpConsumer;

import res.StringIds;

import okhttp3.HttpUrl;

/**
 * This activity handles flipboard url links.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Public entry for callers inside the app. It treats the link as opened while the app is
     * likely already in front, and never as opened from Seneca.
     */
    public static boolean handleUrl(Context context, Uri uri, String navFrom, Intent localIntent) {
        // A false result means nothing was started, so the caller must pick its own fallback.
        return handleUrlWithOptions(context, uri, navFrom, localIntent, true, false);
    }

    /**
     * Handles supported Flipboard URLs by opening the appropriate Activity.
     *
     * @param launchedByFlipboard
     *          true if Flipboard is likely to be in the foreground already when a URL is opened.
     */
    private static boolean handleUrlWithOptions(final Context context, Uri uri, final String navFrom, final Intent localIntent,
                                                final boolean launchedByFlipboard, final boolean openedFromSeneca) {
        // Opaque URIs are rejected before any query lookup, because Android's
        // Uri.getQueryParameter throws UnsupportedOperationException on them. A null uri still
        // goes on, so the intent checks and the host-less branch can run.
        if (uri != null && (!uri.isHierarchical())) {
            return false;
        }

        if (uri != null) {
            // Records the full link text on the shared manager, whatever branch later handles it.
            FlipboardManager.getInstance().setSourceVersion(uri.toString());
        }

        //Log
        FlipLogger.log(FlipLogger.Level.DEBUG, "Handle url, app user id is %s, url is %s",
                FlipLogger.mask(5,
                        FlipboardManager.getInstance().getCurrentUser().uid), uri);
        // A link carrying adjust_reftag logs a deep-link usage event marked as existing_user.
        // Routing is unchanged.
        if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, uri.toString())
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                    .submit();
        }

        // System intents are checked before the link, and each one returns true. A matching action
        // therefore wins even if the intent also carries data.
        if (localIntent != null) {
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(localIntent.getAction())) {
                // Search needs the app past first launch. Until then the user gets a toast and
                // LaunchActivity instead of search results.
                if (!FlipboardManager.getInstance().isDoFirstLaunch()) {
                    SearchPhoneActivity.startWithQuery(context, localIntent.getStringExtra("query"));
                } else {
                    Toast.makeText(context, StringFormatter.format(context.getString(StringIds.search_unavailable_format),
                                    context.getString(StringIds.search_unavailable_argument)),
                            Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(context, LaunchActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing LaunchActivity on top
                    // of the task rather than stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                }
                return true;
            }

            // The system's data-usage entry point opens the reduce-data-usage settings screen.
            if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(localIntent.getAction())) {
                FLPreferenceActivity.start(context, FLPreferenceActivity.TargetScreen.ReduceDataUsage);
                return true;
            }

            // ACTION_MAIN with the notification-preferences category comes from the system's
            // per-app notification settings link.
            if (Intent.ACTION_MAIN.equals(localIntent.getAction()) &&
                    localIntent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                FLPreferenceActivity.start(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                return true;
            }
        }

        // Host-less links, including a null uri, never reach host routing. A non-empty
        // confirmedEmailAddress query value goes to LaunchActivity. Anything else opens
        // notifications, and the method reports true.
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            if (uri != null) {
                String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                if (!CollectionUtils.isEmpty(confirmedEmailAddress)) {
                    Intent intent = LaunchActivity.createIntent(context, navFrom);
                    // CLEAR_TOP drops activities above an existing LaunchActivity so it receives
                    // the confirmed address.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    context.startActivity(intent);
                    return true;
                }
            }

            // Opening notifications is posted to the main thread rather than run inline, and true
            // is returned before it runs.
            FlipboardManager.getInstance().postToMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    IntentNavigator.openNotifications(context, navFrom);
                }
            });
            return true;
        }
        String host = uri.getHost();
        // endsWith matches the bare domain and any subdomain. Each branch below, except the detail
        // branch, returns before the flip.it and scheme checks.
        if (host != null && host.endsWith("flipboard.com")) {
            String path = uri.getPath();
            // Hosts starting with accounts return false, so onCreate falls back to LaunchActivity.
            if (host.startsWith("accounts")) {
                // accounts links are not handled here
                return false;
            } else if (path.startsWith(context.getString(StringIds.share_path_prefix))) {
                // The shared link text comes from the url query value. If it is absent, the share
                // screen gets a null EXTRA_TEXT.
                String url = uri.getQueryParameter("url");
                Intent shareIntent = new Intent(context, ShareActivity.class);
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                // utm_source=email tags the share as coming from email. Every other value, or
                // none, tags it as detail.
                if ("email".equals(uri.getQueryParameter("utm_source"))) {
                    shareIntent.putExtra("flipboard.extra.navigating.from", "email");
                } else {
                    shareIntent.putExtra("flipboard.extra.navigating.from", "detail");
                }
                shareIntent.putExtra("flipboard.extra.refer.url", uri.toString());
                context.startActivity(shareIntent);
                return true;
            } else if (path.startsWith(context.getString(StringIds.detail_path_prefix)) || path.startsWith(context.getString(StringIds.detail_path_prefix_secondary))) { //Detail page url
                String sectionUrl = uri.getQueryParameter("section_url");
                if (sectionUrl != null) {
                    sectionUrl = uri.getQueryParameter("section_url");
                    FlipLogger.getLog("urlhandler").debug("section_url: %s", sectionUrl);
                    String campaign = uri.getQueryParameter("utm_medium");
                    String part = uri.getQueryParameter("part");
                    String position = uri.getQueryParameter("position");
                    String subPart = uri.getQueryParameter("sub_part");

                    // targetId joins part, position and sub_part with slashes, skipping nulls. For
                    // example, part=top, position=3, sub_part=2 gives top/3/2. Position 3 alone
                    // gives /3.
                    StringBuilder targetId = new StringBuilder();
                    if (part != null) {
                        targetId.append(part);
                    }
                    if (position != null) {
                        targetId.append("/").append(position);
                    }
                    if (subPart != null) {
                        targetId.append("/").append(subPart);
                    }
                    UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification);
                    eventLog.set(UsageEvent.CommonEventData.type, campaign)
                            .set(UsageEvent.CommonEventData.target_id, targetId.toString())
                            .set(UsageEvent.CommonEventData.url, sectionUrl)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();
                    if (sectionUrl.startsWith("flipboard://")) {
                        return handleUrlWithOptions(context, Uri.parse(sectionUrl), navFrom, localIntent, launchedByFlipboard, openedFromSeneca);
                    }
                }
            } else if (path.startsWith(context.getString(StringIds.profile_path_prefix))) {
                IntentNavigator.openProfile(context, navFrom);
                return true;
            } else if (path.startsWith(context.getString(StringIds.account_path_prefix))) {
                // First launch opens the home carousel, anonymous users get their profile, and
                // signed-in users get the account update screen.
                if (FlipboardManager.getInstance().isDoFirstLaunch()) {
                    context.startActivity(HomeCarouselActivity.navIntent(context, navFrom));
                } else if (FlipboardManager.getInstance().getCurrentUser().isAnonymous()) {
                    IntentNavigator.openProfile(context, navFrom);
                } else {
                    context.startActivity(new Intent(context, UpdateAccountActivity.class));
                }
                return true;
            } else if (path.startsWith(context.getString(StringIds.login_path_prefix)) && FlipboardManager.getInstance().getCurrentUser().isAnonymous()) {
                // Marks the session source as login_link before starting login with the email and
                // token query values.
                FlipboardManager.getInstance().setSourceName("login_link");
                AccountLoginActivity.startWithLoginToken(context, uri.getQueryParameter("email"), uri.getQueryParameter("token"));
                return true;
            } else if (path.startsWith(context.getString(StringIds.email_redirect_path_prefix)) && uri.getQueryParameter("web_url") != null) {
                String campaign = uri.getQueryParameter("utm_medium");

                String part = uri.getQueryParameter("part");
                String position = uri.getQueryParameter("position");
                String subPart = uri.getQueryParameter("sub_part");

                StringBuilder targetId = new StringBuilder();
                if (part != null) {
                    targetId.append(part);
                }
                if (position != null) {
                    targetId.append("/").append(position);
                }
                if (subPart != null) {
                    targetId.append("/").append(subPart);
                }
                UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification);
                // The usage event records the wrapping email link. uri is reassigned only after
                // submit, so the event never sees web_url.
                eventLog.set(UsageEvent.CommonEventData.type, campaign)
                        .set(UsageEvent.CommonEventData.target_id, targetId.toString())
                        .set(UsageEvent.CommonEventData.url, uri)
                        .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                        .submit();
                // The destination is opened with ACTION_VIEW, so the system picks the app that
                // shows it, for example a browser.
                uri = Uri.parse(uri.getQueryParameter("web_url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            } else {
                String itemUrl = uri.getQueryParameter("item_url");
                // The whole link is URL-encoded into a resolve section id and opened. With
                // item_url present, this section is marked single_item_back and the item's own
                // resolve section is opened after it. The item then sits on top and back returns
                // to the section.
                SectionLauncher.fromSectionId("resolve/flipboard/url/" + HtmlUtils.urlEncode(uri.toString())).open(context, itemUrl != null ? "single_item_back" : navFrom);
                if (itemUrl != null) {
                    // item_url is appended to the section id as it came from the query, without
                    // encoding.
                    SectionLauncher.fromSectionId("resolve/flipboard/url/" + itemUrl).open(context, navFrom);
                }
                return true;
            }
        }

        // handle flip.it links
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            // Returns true at once, before the short link is known to resolve. A failure shows a
            // toast only and never reaches the onCreate fallback.
            resolveShortLink(context, uri.toString(), navFrom, localIntent);
            return true;
        } else if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
            return handleFlipboardAction(host, context, uri, navFrom, localIntent, launchedByFlipboard, openedFromSeneca);
        } else {
            // Any other scheme or host is logged and reported as unhandled.
            FlipLogger.main.warn("not a flipboard:// scheme; %s", uri);
        }
        return false;
    }

    /**
     * Adds a magazine to the user's account and shows a Toast indicating the result.
     * @param context
     *      Context where the Toast is displayed
     * @param uri
     *      The original Uri of the magazine
     */
    public static boolean addSectionFromUri(Context context, Uri uri) {
        // Follows the section named by the link path and confirms with a toast. Returns false only
        // for a path too short to hold an id.
        boolean success = false;
        FlipLogger.getLog("urlhandler").info("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        // A path of "/" or an empty path carries no section id.
        if (path.length() <= 1) {
            FlipLogger.main.warn("Bad flipboard URI: uri=%s", uri);
            return success;
        }
        // A path of /abc gives the section id abc.
        String sectionId = path.substring(1); // skip leading /
        Section section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);

        // If we already have this section, don't do anything
        if (section == null) {
            section = new Section(sectionId, null, uri.getQueryParameter("title"), "flipboard",
                    uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));

            String navFrom = uri.getQueryParameter("from");
            if (navFrom == null) {
                // The follow is attributed to the from query value, or app_link when it is absent.
                navFrom = "app_link";
            }
            FlipboardManager.getInstance().getCurrentUser().followSection(section, true, true, navFrom, null, null, null);
        }

        // The toast needs a FlipboardActivity. Other contexts still get true with no visible
        // message.
        if (context instanceof FlipboardActivity) {
            CustomToast.showToastOnActivity((FlipboardActivity) context, context.getResources().getString(StringIds.section_added_message));
        }
        success = true;
        return success;
    }

    /**
     * Expands a flip.it link through the flap client's lengthenUrl. The request runs on the RxJava
     * IO scheduler and the result is handled on the Android main thread, so both the navigation
     * and the toast run on the UI thread.
     */
    private static void resolveShortLink(final Context context, final String urlToResolve, final String navFrom, final Intent localIntent) {
        FlipboardManager.getInstance().getFlapClient().lengthenUrl(urlToResolve).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new NoOpConsumer<LengthenURLResponse>() {
            @Override
            public void onNext(LengthenURLResponse response) {
                // A response without a lengthened URL is sent through onError, so it shows the
                // same toast as a network failure.
                if (LengthenedUrlHelper.hasLengthenedUrl(response)) {
                    // The lengthened URL is opened with the original navFrom and local intent, so
                    // the source attribution carries over.
                    LengthenedUrlHelper.openLengthenedUrl(context, response.result, navFrom, localIntent);
                } else {
                    onError(new RuntimeException());
                }
            }

            @Override
            public void onError(Throwable e) {
                CustomToast shortUrlToast = new CustomToast(context);
                shortUrlToast.setText(StringIds.short_link_error_message);
                shortUrlToast.show();
            }
        });
    }

    /**
     * Handles an action from a deep link for flipboard:// scheme.
     *
     * @param action The deep link destination.
     * @param context The entity initiating the action.
     * @param uri The deep link uri.
     * @param navFrom Where this action is navigating from.
     * @param localIntent
     *          Optional Intent (normally from a deep link) to customize what happens.
     * @param launchedByFlipboard
     *          true if the user is likely to be in Flipboard already, or false if they are certainly not
     * @param openedFromSeneca
     *          whether the link was opened from Seneca
     *
     * @return true if the action was handled.
     */
    private static boolean handleFlipboardAction(String action, final Context context, Uri uri,
                                                 final String navFrom, final Intent localIntent,
                                                 final boolean launchedByFlipboard, final boolean openedFromSeneca) {
        // Lowercasing makes action names case-insensitive, so showSection and SHOWSECTION both
        // match. A break lands on the final return true, and each explicit return false marks the
        // link as unhandled.
        switch (action.toLowerCase()) {
            case "openurl":
                String url = uri.getQueryParameter("url");
                // Without a url query value, nothing is opened.
                if (url == null) {
                    return false;
                }
                Intent openInBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(openInBrowserIntent);
                break;
            case "showtoc": {
                // This cast, and the ones in later cases, need the caller to pass an Activity as
                // the context.
                IntentNavigator.openTilesPage((Activity) context, navFrom);
            }
            break;
            case "shownotificationsettings":
                FLPreferenceActivity.start(context, FLPreferenceActivity.TargetScreen.PushNotifications);
                break;
            case "addsection": {
                // Returns the result of addSectionFromUri directly, so the final return true is
                // skipped.
                return addSectionFromUri(context, uri);
            }
            case "showfindpassion":
            case "showtopicpicker":
                // The topic picker only opens on phones. On tablets it reports unhandled so the
                // caller can fall back.
                if (FlipboardManager.getInstance().isNotTablet()) {
                    TopicPickerActivity.Companion.start(context);
                }else {
                    return false;
                }
                break;
            case "showcreategroupmagazine":
                final String rootTopicId = uri.getQueryParameter("rootTopicId");
                String title = uri.getQueryParameter("title");

                // The origin section comes only from the local intent extra. When it is missing,
                // home is opened first so the group magazine creator is shown above it.
                String originSectionId = localIntent != null ? localIntent.getStringExtra("extra_origin_section_id") : null;
                if (originSectionId == null) {
                    IntentNavigator.openHomeSection(context, navFrom);
                }

                // rootTopicId and title come from the link query. The remaining arguments are
                // passed as given.
                GalleNexHelper.INSTANCE.showGalleNex(
                        (Activity) context,
                        CreateCustomMagazineActivity.MagazineType.GroupMagazine,
                        false,
                        navFrom,
                        1338,
                        rootTopicId,
                        title,
                        originSectionId,
                        null,
                        null);
                break;
            case "showverifyemail":
                // Flags the verify-email request before opening the profile that shows it.
                ConfirmEmailHeaderView.onVerifyEmailRequested();
                IntentNavigator.openProfile((Activity) context, navFrom);
                break;
            case "showprofile":
                // Briefing users go to their briefing screen. Otherwise, users still in first
                // launch go to the first-launch flow, and others to their profile.
                if (FlipboardManager.getInstance().getCurrentUser().isBriefingUser()) {
                    BriefingIntents.openBriefing(context, navFrom, "briefing_plus_show_profile");
                } else if (FlipboardManager.getInstance().isDoFirstLaunch()) {
                    context.startActivity(IntentNavigator.firstLaunchIntent(context, navFrom));
                } else {
                    IntentNavigator.openProfile((Activity) context, navFrom);
                }
                break;
            case "showfriendfinder":
                // Opens the current user's own profile, always attributed to app_link rather than
                // navFrom.
                IntentNavigator.openUserProfile(context, FlipboardManager.getInstance().getCurrentUser().uid, "app_link");
                break;
            case "showaccount":
                // flipboard://showaccount/<service id>?url=<url>
                String configUrl = uri.getQueryParameter("url");
                // Every check below must pass: a parseable url value, a path segment, and a
                // configured service for the url's host whose id equals that segment. For example,
                // a path of /Foo is compared as foo. Any failed check returns false.
                if (configUrl != null && !configUrl.isEmpty()) {
                    HttpUrl parsedUrl = HttpUrl.parse(configUrl.trim());
                    if (parsedUrl != null) {
                        String path = uri.getPath();
                        if (path != null && path.length() > 1) {
                            String serviceTypeInPath = path.substring(1).toLowerCase();
                            ConfigService configService = FlipboardManager.getInstance().getConfigServiceFromDomain(parsedUrl.host());
                            if (configService != null && serviceTypeInPath.equals(configService.id)) {
                                IntentNavigator.openUrlFragment(context, null, parsedUrl.toString(), "app_link");
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case "showconnectsocial":
                if (FlipboardManager.getInstance().isNotTablet()) {
                    // The title, two integers and navFrom are passed as given to the generic
                    // fragment host. Tablets get the tiles page instead.
                    context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(StringIds.connect_social_title),
                            2, navFrom, 1));
                } else {
                    IntentNavigator.openTilesPage((Activity) context, navFrom);
                }
                break;
            case "showsettings":
                FLPreferenceActivity.start(context);
                break;
            case "enablengl":
                // Turns on the ngl feature flag and shows no screen.
                FeatureFlags.setNglEnabled(Boolean.TRUE);
                break;
            case "showsignup":
                // During first launch that has not been dismissed, the first-launch flow is shown
                // instead. The break skips the account options below.
                if (FlipboardManager.getInstance().isDoFirstLaunch() && !FlipboardManager.getInstance().isFirstLaunchDismissed()) {
                    context.startActivity(IntentNavigator.firstLaunchIntent(context, navFrom));
                    break;
                }

                if (FlipboardManager.getInstance().getCurrentUser().isBriefingUser()) {
                    BriefingIntents.openBriefing(context, "push_notification", "briefing_plus_show_sign_up");
                } else if (SignInManager.isAccountLoginEnabled()) {
                    AccountLoginActivity.start(context, false, false, "push_notification",
                            new ArgumentPage(null));
                } else {
                    IntentNavigator.openHome(context, navFrom);
                }
                break;
            case "showsignin":
                String service = uri.getQueryParameter("service");

                // Without a service name there is nothing to sign into, so the link is unhandled.
                if (service == null) {
                    FlipLogger.main.warn("No service launching sign in activity: uri=%s", uri);
                    return false;
                }

                // Only the text true, in any case, sets subscribe. The extra is added only then,
                // not set to false otherwise.
                boolean subscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));

                Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                loginIntent.putExtra("service", service);
                String loginOrigin = uri.getQueryParameter("from");
                // The login origin defaults to the fixed usageSocialLoginOriginUrl when from is
                // absent.
                loginIntent.putExtra("extra_usage_login_opened_from", loginOrigin == null
                        ? "usageSocialLoginOriginUrl" : loginOrigin);
                if (subscribe) {
                    loginIntent.putExtra("subscribe", true);
                }
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    loginIntent.putExtra("extra_query_parameter_token", token);
                }
                context.startActivity(loginIntent);
                break;
            case "showhomefeed":
                // Briefing users see their briefing instead of the home feed.
                if (FlipboardManager.getInstance().getCurrentUser().isBriefingUser()) {
                    BriefingIntents.openBriefing(context, "app_link", "briefing_plus_show_home_feed");
                } else {
                    IntentNavigator.openHomeSection(context, navFrom);
                }
                break;
            case "showcontentguide":
                IntentNavigator.openFragmentWithTransition((Activity) context, navFrom);
                break;
            case "showsection":
                FlipLogger.getLog("urlhandler").info("Launching section from flipboard:// link: " + uri);
                FlipLogger.log(FlipLogger.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                // The path holds the section id after its leading slash. A path of one character
                // or fewer is rejected.
                String path = uri.getPath();
                String apiPartner;
                if (path.length() <= 1) {
                    FlipLogger.main.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }

                String back = uri.getQueryParameter("back");
                String sectionId = path.substring(1); // skip leading /
                String remoteId = null;
                // getPath returns the decoded path, so an encoded question mark shows up here. For
                // example, /auth/abc%3Fx=1 gives sectionId auth/abc and remoteId auth/abc?x=1.
                int braceLocation = sectionId.indexOf('?');
                if (braceLocation != -1) {
                    remoteId = sectionId;
                    sectionId = remoteId.substring(0, braceLocation);
                }

                String feedType = uri.getQueryParameter("feedType");
                // An existing section is reused. Otherwise a new one is registered as pending on
                // the current user.
                Section section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);
                boolean isFromApiProvider = false;

                if (section == null) {
                    // title is the local declared in the group-magazine case. It is reset here
                    // because a switch shares one scope, and that case's assignment never runs on
                    // this path.
                    title = null;
                    if (localIntent != null) {
                        // A section_title extra from the local intent takes priority over the
                        // title query value.
                        title = localIntent.getStringExtra("section_title");
                    }
                    if (title == null) {
                        title = uri.getQueryParameter("title");
                    }
                    section = new Section(sectionId, feedType, title, "flipboard",
                            uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getCurrentUser().addPendingSection(section);
                }
                if (remoteId != null) {
                    // The full id including the query part becomes the remote id, and the last
                    // update time is zeroed on the section.
                    section.setOverrideRemoteId(remoteId);
                    section.setLastUpdateTime2(0);
                }
                apiPartner = null;
                if (localIntent != null) {
                    // Partner data comes from the local intent extras. With a partner name, the
                    // launch flag is set only for one specific partner at apiVersion 2, and the
                    // source is still marked as flipboard_data_lib.
                    apiPartner = localIntent.getStringExtra("apiPartner");
                    int apiVersion = localIntent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        if (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                            isFromApiProvider = true;
                        }
                        FlipboardManager.getInstance().setSourceName("flipboard_data_lib");
                    } else {
                        // With no partner extra, the flag depends on whether the section id
                        // contains sstreamitem.
                        isFromApiProvider = sectionId.indexOf("sstreamitem") >= 0;
                    }
                    FlipLogger.log(FlipLogger.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                }
                if (apiPartner == null) {
                    // If no partner came from the intent, the from query value is checked. Only
                    // samsung_my_magazine sets the flag and the data-lib source name.
                    apiPartner = uri.getQueryParameter("from");
                    if (apiPartner != null && apiPartner.equals("samsung_my_magazine")) {
                        isFromApiProvider = true;
                        FlipboardManager.getInstance().setSourceName("flipboard_data_lib");
                    }
                }
                if (back != null) {
                    // The back section opens first, so the requested section stacks on top of it.
                    SectionLauncher.fromSectionId(back).open(context, "single_item_back");
                }

                // Final copies are needed because the anonymous Function1 below can only capture
                // effectively final locals.
                final boolean launchedFromSamsung = isFromApiProvider;
                final boolean finalOpenedFromSeneca = openedFromSeneca;
                final boolean openSocialCard = uri.getBooleanQueryParameter("openSocialCard", false);
                // The callback adds launch extras to the section intent. A back value also counts
                // as launched by Flipboard.
                SectionLauncher.fromSection(section).start(context, navFrom, null, null, null, false, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", finalOpenedFromSeneca);
                        intent.putExtra("extra_launched_from_samsung", launchedFromSamsung);
                        intent.putExtra("launched_by_flipboard_activity", launchedByFlipboard || back != null);
                        intent.putExtra("extra_open_social_card", openSocialCard);
                        return null;
                    }
                });
                if (FlipboardManager.getInstance().isDoFirstLaunch()) {
                    FlipLogger.log(FlipLogger.Level.DEBUG, "Handle url: opened section but still in first launch mode");
                    // commit writes the preference synchronously, so a first-launch screen reading
                    // it afterwards sees the smartlink flag.
                    FlipboardManager.getInstance().getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                break;
            case "showflipboardtvhome":
                FlipboardTvActivity.start(context);
                break;
            case "showsearch":
                // tab may be null. Phones open the carousel at the content guide with it, and
                // tablets open explore with it as the target group.
                final String tabId = uri.getQueryParameter("tab");
                if (FlipboardManager.getInstance().isNotTablet()) {
                    context.startActivity(HomeCarouselActivity.navIntentWithTarget(context,
                            navFrom, new HomeCarouselActivity.NavTarget.ContentGuide(tabId)));
                }else {
                    Intent exploreIntent = TabletTocActivity.Launcher.createIntent(context, TabletTocActivity.Action.OPEN_EXPLORE);
                    // CLEAR_TOP reuses an existing tablet TOC activity rather than stacking
                    // another.
                    exploreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    exploreIntent.putExtra("extra_content_guide_target_group_id", tabId);
                    context.startActivity(exploreIntent);
                }
                break;
            case "showlikes": {
                // A navFrom query value overrides the app_link attribution.
                String navFromOverride = uri.getQueryParameter("navFrom");
                IntentNavigator.openCuratorLikes(context, FlipboardManager.getInstance().getCurrentUser().uid,
                        navFromOverride != null ? navFromOverride : "app_link");
            }
            break;
            default:
                // Unknown actions report unhandled, which sends onCreate to its LaunchActivity
                // fallback.
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent senecaIntent = getIntent();
        // The same launching intent is read twice. Only the opened_from_seneca flag is taken from
        // this first read.
        boolean openedFromSeneca = senecaIntent.getBooleanExtra("opened_from_seneca", false);
        Intent intent = getIntent();
        Uri uri = intent.getData();

        String navFrom;
        // navFrom is chosen in priority order: push notification, then a from query value, then
        // utm_source=email, then the flipboard_nav_from extra, and finally external_link.
        BaseBundle notificationBundle = intent.getBundleExtra("extra_notification_usage");
        if (notificationBundle != null) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usageEvent.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key in the notification bundle is copied onto the usage event unchanged.
            for (String key : notificationBundle.keySet()) {
                usageEvent.set(key, notificationBundle.get(key));
            }
            long timeReceived = notificationBundle.getLong("timeReceived", 0L);
            // Time spent is the time from receipt to this click. A notification received at 1000
            // and clicked at 4000 records 3000 ms. A missing or zero timeReceived skips it.
            if (timeReceived > 0L) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            usageEvent.submit();
            navFrom = "push_notification";
            FlipboardManager.getInstance().setSourceName("push_notification");
            // Removes the tapped notification. A missing id extra passes -1.
            NotificationHelper.cancel(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setSourceName("flipboard_data_lib");
        } else if (uri != null) {
            String utm_source = uri.getQueryParameter("utm_source");
            if ("email".equals(utm_source)) {
                navFrom = "email";
                FlipboardManager.getInstance().setSourceName("email");
            } else {
                navFrom = intent.getStringExtra("flipboard_nav_from");
                if (navFrom == null) {
                    navFrom = "external_link";
                }
                FlipboardManager.getInstance().setSourceName(navFrom);
            }
        } else {

            navFrom = intent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstance().setSourceName(navFrom);
        }

        boolean handled = handleUrlWithOptions(this, uri, navFrom, intent,
                uri != null && "flipboard".equals(uri.getScheme()) && Boolean.parseBoolean(uri.getQueryParameter("internal")),
                openedFromSeneca);
        if (!handled) {
            // Unhandled links still open the app at LaunchActivity, with CLEAR_TOP reusing an
            // existing instance.
            Intent i = LaunchActivity.createIntent(this, navFrom);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }else {
            // Only handled links are reported to the Adjust SDK for deep-link attribution.
            Adjust.appWillOpenUrl(uri, this);
        }
        // Always finishes, whether or not the link was handled.
        finish();
    }
}
