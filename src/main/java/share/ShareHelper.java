/*
 * Shares a feed item to the app chosen by the caller's intent. share() seeds a SharePackage with
 * the item id and source URL, shortens links on an IO thread and builds the share text. It then
 * switches to the main thread, picks one of three launch paths by the target's package and submits
 * a usage event. One SharePackage object is changed by every stage, including both concurrent
 * shortening requests. A failed shortening returns the package as it was, so sharing goes on with
 * the source URL. Nothing runs until the returned Observable is subscribed.
 */
package share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import dk.CollectionUtils;
import dk.StringFormatter;
import dk.StringUtils;

import app.startup.FeedTextUtilsKtKt;
import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.CustomToast;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Locale;

import usage.UsageTracker;

import res.StringIds;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

public final class ShareHelper {

    /**
     * Chooses a template in a fixed order. Magazine, topic and profile sections come first and
     * need a section link; then comes an item that is itself a section, then an item with or
     * without a title. The section is read only when shortenedSectionLink is non-null, so a null
     * section is allowed only with a null link.
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortenedUrl, String shortenedSectionLink, boolean hasImage) {
        // Both null and empty values trigger the fallback.
        if (TextUtils.isEmpty(shortenedUrl)) {
            // Fall back on source URL if share URL couldn't be constructed
            shortenedUrl = item.getSourceURL();
        }
        // An attached image removes the title from every template; for example, an article with a
        // title and an image gets SHARE_ITEM rather than SHARE_ITEM_WITH_TITLE.
        boolean hasTitle = !hasImage && item.getTitle() != null;
        // Private magazines and profiles skip the section link; topics have no privacy check.
        if (shortenedSectionLink != null && section.isMagazine() && !section.isPrivate()) {
            if (hasTitle) {
                return StringFormatter.format(activity.getString(StringIds.SHARE_MAGAZINE_WITH_TITLE), item.getTitle(), shortenedUrl, section.getTitle(), shortenedSectionLink);
            } else {
                return StringFormatter.format(activity.getString(StringIds.SHARE_MAGAZINE), shortenedUrl, section.getTitle(), shortenedSectionLink);
            }
        } else if (shortenedSectionLink != null && section.isTopic()) {
            if (hasTitle) {
                return StringFormatter.format(activity.getString(StringIds.SHARE_TOPIC_WITH_TITLE), item.getTitle(), shortenedUrl, section.getTitle(), shortenedSectionLink);
            } else {
                return StringFormatter.format(activity.getString(StringIds.SHARE_TOPIC), shortenedUrl, section.getTitle(), shortenedSectionLink);
            }
        } else if (shortenedSectionLink != null && section.isProfile() && !section.isPrivate()) {
            if (hasTitle) {
                return StringFormatter.format(activity.getString(StringIds.SHARE_PROFILE_WITH_TITLE), item.getTitle(), shortenedUrl, section.getTitle(), shortenedSectionLink);
            } else {
                return StringFormatter.format(activity.getString(StringIds.SHARE_PROFILE), shortenedUrl, section.getTitle(), shortenedSectionLink);
            }
        } else if (item.isSection()) {
            // A section item gets a header built from its feed type and title, with an empty
            // description and the unshortened source URL, ignoring shortenedUrl.
            return buildShareHeader(activity,
                    item.getSection() != null ? item.getSection().feedType : item.getFeedType(),
                    item.getTitle() != null ? item.getTitle() : "", "", item.getSourceURL(), "\n");
        } else if (hasTitle) {
            return StringFormatter.format(activity.getString(StringIds.SHARE_ITEM_WITH_TITLE), item.getTitle(), shortenedUrl);
        } else {
            return StringFormatter.format(activity.getString(StringIds.SHARE_ITEM), shortenedUrl);
        }
    }

    /**
     * Joins label, title, description and url, with each text part followed by the separator.
     * Example: feedType "magazine", title "Cats", an empty description, url "u" and separator "\n"
     * give the magazine label, two newlines, "Cats\n", then "u". Unknown or empty feed types add
     * no label.
     */
    private static String buildShareHeader(Activity activity, String feedType, String title, String description, String url, String lineSeparator) {
        int feedTypeLabel = 0;
        // The emptiness check also guards the string switch, which would throw on null.
        if (!TextUtils.isEmpty(feedType)) {
            switch (feedType) {
                case "magazine":
                    feedTypeLabel = StringIds.MAGAZINE_TYPE_LABEL;
                    break;
                case "bundle":
                    feedTypeLabel = StringIds.BUNDLE_TYPE_LABEL;
                    break;
                case "topic":
                    feedTypeLabel = StringIds.TOPIC_TYPE_LABEL;
                    break;
                case "profile":
                    feedTypeLabel = StringIds.PROFILE_TYPE_LABEL;
                    break;
            }
        }

        String ret = "";
        // 0 stands for no label, since 0 is never a valid Android resource id.
        if (feedTypeLabel != 0) {
            ret = activity.getString(feedTypeLabel) + lineSeparator + lineSeparator;
        }
        if (!TextUtils.isEmpty(title)) {
            ret += title + lineSeparator;
        }
        if (!TextUtils.isEmpty(description)) {
            ret += description + lineSeparator;
        }
        // The url always ends the text, with no separator after it.
        ret += url;
        return ret;
    }

    /**
     * Fill and launch intent for sharing.
     */
    public static Observable<?> share(final FlipboardActivity activity, final Section section, final FeedItem item,
                                      final Intent intent, final String navFrom,
                                      final boolean promoted) {
        final SharePackage sp = new SharePackage();
        sp.id = item.getIdString();
        sp.sourceURL = item.getSourceURL();
        // Only the id and source URL are seeded here, and later stages fill in the links and text.
        // Shortening and text building run on an IO thread; observeOn then moves the activity
        // launch and event submission to the main thread.
        return Observable.just(sp)
                .subscribeOn(Schedulers.io())
                .flatMap(shortenLinks(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(SharePackage sharePackage) {
                        // hasImage decides whether the title is left out of the text.
                        boolean hasImage = sharePackage.imageUri != null;
                        sharePackage.text = ShareHelper.buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, hasImage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(final SharePackage sharePackage) {
                        // The intent must name an explicit component, and a null component throws
                        // here; its package alone decides the path.
                        final String packageName = intent.getComponent().getPackageName();
                        // Two packages get dedicated intents built from sharePackage.text. Every
                        // other target gets the caller's intent, filled by fillShareIntent with
                        // its own subject and text.
                        switch (packageName) {
                            case "com.whatsapp":
                                ShareHelper.shareViaWhatsApp(activity, sharePackage);
                                break;

                            case "com.google.android.apps.messaging":
                            case "com.google.android.talk":
                            case "com.android.mms":
                                ShareHelper.shareViaSms(activity, sharePackage, packageName);
                                break;

                            default:
                                ShareHelper.fillShareIntent(intent, sharePackage, activity, item);
                                break;
                        }
                        // track events
                        UsageEvent shareEvent = UsageTracker.createEvent(
                                item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, packageName);
                        // For a section item, the nested section's remote id is recorded under the
                        // method key.
                        if (item.isSection() && item.getSection() != null) {
                            shareEvent.set(UsageEvent.CommonEventData.method, item.getSection().remoteid);
                        }
                        if (promoted) {
                            shareEvent.set(UsageEvent.CommonEventData.promoted, true);
                        }
                        shareEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        shareEvent.submit(true);
                    }
                });
    }

    /**
     * Shares the item to the activity the user picked in the share sheet. The flipping action bar
     * plays no part in an outside share, so the share is never counted as promoted.
     */
    public static Observable<?> shareToActivity(FlipboardActivity activity, Section section, FeedItem item,
                                                Intent intent, String navFrom, boolean skipFlippingActionBar) {
        return share(activity, section, item, intent, navFrom, false);
    }

    /**
     * Sends the section's remote id, title and image URL, and stores the returned permalink in
     * sectionUrl of the shared package; other fields are left as they were.
     */
    static Observable<SharePackage> shortenSectionLink(Section section, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getFlapClient()
                .getApi().shortenSection(section.getRemoteId(), section.getTitle(), section.getImageUrl(), null, null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenSectionResponse shortenSectionResponse) {
                        sharePackage.sectionUrl = shortenSectionResponse.getPermalink();
                        return sharePackage;
                    }
                });
    }

    static Observable<SharePackage> shortenItemLink(final FlipboardActivity activity,
                                                          final SharePackage sharePackage, final FeedItem item) {
        // Non-section items use the endpoint that returns both a direct article link and a preview
        // link. Neither branch sets its own scheduler, so the request runs on whatever thread
        // subscribes, which in share is the IO thread.
        if (!item.isSection()) {
            return FlipboardManager.getInstance().getFlapClient()
                    .getApi().shortenUrlMultipleLinks(sharePackage.sourceURL, item.getId())
                    .map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                        @Override
                        public SharePackage apply(ShortenURLMultipleLinkResponse resp) {
                            sharePackage.shortURL = resp.getArticleDirectLink();
                            sharePackage.shortFlipboardPreviewUrl = resp.getArticlePreviewLink();
                            return sharePackage;
                        }
                    });
        }

        // Section items use the single-link endpoint, which fills only shortURL.
        return FlipboardManager.getInstance().getFlapClient()
                .getApi().shortenUrl(sharePackage.sourceURL, null)
                .map(new Function<ShortenURLResponse, SharePackage>() {
                    @Override
                    public SharePackage apply(ShortenURLResponse resp) {
                        sharePackage.shortURL = resp.result;
                        return sharePackage;
                    }
                });
    }

    /**
     * Fills and starts the caller's intent: a subject from the item kind, a body shaped for mail
     * or plain text, and for mail an app download link plus any image. It reads shortURL and
     * shortFlipboardPreviewUrl but not sharePackage.text, and falls back to the source URL when no
     * short link came back.
     */
    static void fillShareIntent(Intent shareIntent, SharePackage sharePackage, FlipboardActivity activity, FeedItem item) {
        String subject = null;
        String feedItemSubject = null;
        String shortenedUrl = sharePackage.shortURL;
        String shortFlipboardPreviewUrl = sharePackage.shortFlipboardPreviewUrl;
        if (shortenedUrl == null) {
            // Fall back on item source URL if no shared URL
            shortenedUrl = item.getSourceURL();
        }

        // The target opens as a separate document in recents rather than inside this task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Status items get a formatted subject built from author and service. Other kinds get a
        // localized label prefix, and a plain article gets no subject at all.
        if (item.isStatus()) {
            String statusText = activity.getString(StringIds.SHARE_STATUS_FORMAT);
            String displayName = item.getAuthorDisplayName();
            String serviceName = FeedTextUtilsKtKt.normalized(item.getService());

            // The service name is compared case-insensitively and picks one of two labels for the
            // same format.
            if ("twitter".equalsIgnoreCase(serviceName)) {
                statusText = StringFormatter.format(statusText, activity.getString(StringIds.SHARE_STATUS_TWITTER), displayName, serviceName);
            } else {
                statusText = StringFormatter.format(statusText, activity.getString(StringIds.SHARE_STATUS_OTHER), displayName, serviceName);
            }
            subject = statusText;
        } else {
            feedItemSubject = item.getTitle();
            // An empty title keeps the formats from printing "null".
            if (feedItemSubject == null) {
                feedItemSubject = "";
            }
            if (item.isPost()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringIds.SHARE_POST_LABEL), feedItemSubject);
            } else if (item.isVideo()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringIds.SHARE_VIDEO_LABEL), feedItemSubject);
            } else if (item.isImage()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringIds.SHARE_IMAGE_LABEL), feedItemSubject);
            } else if (item.isAlbum()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringIds.SHARE_ALBUM_LABEL), feedItemSubject);
            } else if (item.isAudio()) {
                subject = StringFormatter.format("%s: %s", activity.getString(StringIds.SHARE_AUDIO_LABEL), feedItemSubject);
            } else if (item.isSection()) {
                subject = StringFormatter.format(activity.getString(StringIds.SHARE_SECTION_LABEL), feedItemSubject);
            }
        }
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Compose the share text
        String text;
        boolean html = false;
        // Any target whose component string contains "mail" in lower case is treated as a mail
        // client and takes the HTML path, even when the item has no excerpt.
        if (shareIntent.getComponent().toString().toLowerCase(Locale.US).contains("mail")) {
            html = true;
            text = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(text)) {
                shareIntent.setType("text/html");
                text = text.replaceAll(String.valueOf('\u00AD'), ""); // remove Unicode soft hyphens
                // Example: a 450-character excerpt becomes its first 297 characters plus "...",
                // exactly 300 characters.
                if (text.length() > 300) {
                    text = StringFormatter.format("%s...", text.substring(0, 297));
                }
            } else {
                text = null;
            }
        } else {
            // Non-mail targets get the plain text for a status and the title for anything else.
            if (item.isStatus()) {
                text = item.getPlainText();
            } else {
                text = item.getTitle();
            }
            if (shareIntent.getComponent().toString().toLowerCase(Locale.US).contains("samsung.android.messaging") &&
                    subject != null && text != null && text.equals(item.getTitle()) && subject.contains(text)) {
                // Remove the title if it ends up duplicating the subject.
                text = null;
            }
            // text/plain is set even when text ends up null, because the link is added below.
            shareIntent.setType("text/plain");
        }

        // Prefers the nested section's feed type, the same rule used in buildShareText.
        String feedType = item.isSection() && item.getSection() != null ? item.getSection().feedType : item.getFeedType();

        // There are three outcomes: empty text becomes the link alone, text without any URL gets
        // the link appended, and text that already holds a URL is kept as it is.
        if (TextUtils.isEmpty(text)) {
            if (html) {
                // No text, just link
                if (item.isSection()) {
                    text = buildShareHeader(activity, feedType, feedItemSubject, item.getDescription(), shortenedUrl, "<br />");
                } else {
                    // The URL serves as both the href and the visible label.
                    text = StringFormatter.format("<a href=%s>%s</a>", shortenedUrl, shortenedUrl);
                }
            } else {
                text = shortenedUrl;
            }
        } else if (StringUtils.getUrlsFromText(text, 0).isEmpty()) {
            if (html) {
                if (item.isSection()) {
                    text = buildShareHeader(activity, feedType, feedItemSubject, item.getDescription(), shortenedUrl, "<br />");
                } else if (shortFlipboardPreviewUrl == null) {
                    // The preview link is added only when the multiple-link endpoint returned one.
                    text = StringFormatter.format("%s<br/><br/>%s<br/><a href=%s>%s</a>",
                            text,
                            activity.getString(StringIds.READ_ON_WEB_LABEL), shortenedUrl, shortenedUrl);
                } else {
                    text = StringFormatter.format("%s<br/><br/>%s<br/><a href=%s>%s</a><br/><br/>%s<br/><a href=%s>%s</a>",
                            text,
                            activity.getString(StringIds.READ_ON_WEB_LABEL), shortenedUrl, shortenedUrl,
                            activity.getString(StringIds.PREVIEW_LABEL), shortFlipboardPreviewUrl,
                            shortFlipboardPreviewUrl);
                }
            } else {
                // Example: the title "Headline" gives "Headline", a blank line, then the short
                // link.
                text = StringFormatter.format("%s\n\n%s", text, shortenedUrl);
            }
        }

        if (html) {
            String downloadAppLink;
            // The download link is picked by kind: the bundle feed type first, then any other
            // section item, then a plain item.
            if ("bundle".equals(feedType)) {
                downloadAppLink = ConfigProvider.getConfigSetting().getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                downloadAppLink = ConfigProvider.getConfigSetting().getAppDownloadUrlForShareMagazine();
            } else {
                downloadAppLink = ConfigProvider.getConfigSetting().getAppDownloadUrlForShareItem();
            }
            // Html.fromHtml turns the markup into styled text, so the extra holds a Spanned rather
            // than a String.
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(StringFormatter.format("%s<br/><br/>%s",
                            text,
                            StringFormatter.format(activity.getString(StringIds.DOWNLOAD_APP_FORMAT), downloadAppLink) + "<br />" + downloadAppLink)));
            // Images go out only on the mail path; the plain path ignores imageUri.
            if (sharePackage.imageUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                shareIntent.setType("image/jpeg");
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // An ActivityNotFoundException here is thrown inside doOnNext, so it reaches the
        // subscriber as onError.
        activity.startActivity(shareIntent);
    }

    /**
     * A null packageName leaves the intent open to any app that handles ACTION_SEND; share always
     * passes one of the three messaging packages.
     */
    static void shareViaSms(Activity activity, SharePackage sharePackage, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (packageName != null) {
            shareIntent.setPackage(packageName);
        }
        // Set the message in both extras.
        shareIntent.putExtra("sms_body", sharePackage.text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        // Lets the receiving app read the image content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(shareIntent);
    }

    /**
     * Builds the same intent shape as shareViaSms but pinned to one package; if that app is
     * missing, a toast is shown instead of the exception being thrown.
     */
    static void shareViaWhatsApp(Activity activity, SharePackage sharePackage) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);

        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            new CustomToast(activity, "WhatsApp is not installed.").show();
        }
    }

    /**
     * Returns the flatMap step of share. Every failure handler returns the package unchanged, so a
     * failed request leaves its link fields null and the text builders fall back to the source
     * URL.
     */
    public static Function<SharePackage, Observable<SharePackage>> shortenLinks(final FlipboardActivity activity,
                                                                                 final Section section, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sharePackage) {
                Function<Throwable, SharePackage> onError = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sharePackage;
                    }
                };

                // With a section, both requests race through merge and take(1), which keeps the
                // first emission and disposes of the other request. The package then carries only
                // the fields written so far; for example, a section link that arrives first leaves
                // shortURL null. An error counts as the first emission, since onErrorReturn turns
                // it into one.
                if (item.isSection()) {
                    // Section items need no network call, because the source URL doubles as the
                    // short link.
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else if (section == null) {
                    // Without a section, only the item link is requested.
                    return shortenItemLink(activity, sharePackage, item).onErrorReturn(onError);
                } else {
                    // Take the first one that finishes.
                    return Observable.merge(
                            shortenSectionLink(section, sharePackage).onErrorReturn(onError),
                            shortenItemLink(activity, sharePackage, item).onErrorReturn(onError))
                            .take(1);
                }
            }
        };
    }
}
