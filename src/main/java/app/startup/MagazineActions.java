/*
 * Static operations on the user's magazines and sections: deleting, following, adding or removing
 * items, editing, inviting contributors, downscaling an image for upload, and submitting the
 * matching usage events. Server calls go through the shared manager's cache helper with callbacks.
 * A successful delete also removes the magazine locally and posts a profile request. Deletion can
 * take two steps: a confirmation dialog whose positive button calls deleteMagazine again with
 * confirm false, then the request itself, which logs an edit event with success 1 or 0 only when a
 * section is passed.
 */
package app.startup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;
import dk.StringFormatter;
import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.galleNex.CreateCustomMagazineActivity;
import flipboard.gui.board.MagazineEditEventsKt;
import flipboard.gui.section.SectionLauncher;
import flipboard.io.SectionResponse;
import flipboard.model.TocSection;
import flipboard.util.SocialActions;
import app.gallenex.GalleNexDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import res.StringIds;
import flipboard.gui.board.MagazineUiHelper;
import flipboard.model.FeedItem;
import flipboard.gui.MagazineInfoDialog;
import flipboard.model.Magazine;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.ProfileRequest;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MagazineActions {
    public static final FlipLogger log = FlipLogger.main;

    /**
     * Deletes the magazine with the given id and removes it from the current user.
     *
     * @param context the activity used to show an error toast if a problem occurs
     */
    public static void deleteMagazine(final FlipboardActivity context, final String magazineId) {
        // No section is passed, so this delete sends no usage event.
        deleteMagazine(context, magazineId, null, null, null);
    }

    public static void deleteMagazine(final FlipboardActivity context, final String magazineId, final Section section, final UsageEvent.MethodEventData navMethod, final String navFrom) {
        final FlipboardManager fm = FlipboardManager.getInstance2();
        // The request is asynchronous. The user's magazine list changes only in onSuccess, after
        // the server accepts the delete.
        fm.getCacheHelper().deleteMagazine(fm.getCurrentUser(), magazineId, new FlapClient.FlapCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.debug("magazine deleted %s", result);
                // The magazine is removed locally before a ProfileRequest for the current user is
                // posted to UserSession.updates.
                fm.getCurrentUser().removeMagazine(magazineId);
                UserSession.updates.post(new ProfileRequest(FlipboardManager.getInstance2().getCurrentUser()));
                if (section != null) {
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1);
                }
            }

            @Override
            public void onError(String error) {
                // The toast is shown through runOnMainThreadNow rather than directly from the
                // callback; the log and the failure event follow it.
                FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
                    public void run() {
                        MagazineUiHelper.showErrorToast(context);
                    }
                });
                log.debug("deleting magazine failed %s", error);
                if (section != null) {
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0);
                }
            }
        });
    }

    public static String loadResizedPath(Activity activity, String contentIdentifier) {
        // These are pixel-count caps: 2097152 (2048 × 1024) on a fast connection, 589824 (768 ×
        // 768) otherwise.
        int maxSize = FlipboardManager.getInstance2().getNetworkManager().isFastConnection()
                ? 2097152 : 589824;

        try {
            return downscaleImage(activity, contentIdentifier, maxSize);
        } catch (IOException e) {
            FlipLogger.main.warnThrowable(e);
            return null;
        }
    }

    public static void followMagazine(Magazine magazine, FlapClient.FlapCallback<Map<String, Object>> callback) {
        // Following passes the magazine's target with a null item, while addItemToMagazine passes
        // an item; both go through promoteToCover.
        FlipboardManager.getInstance2().getCacheHelper().promoteToCover(FlipboardManager.getInstance2().getCurrentUser(), magazine.magazineTarget, null, callback);
    }

    /**
     * Adds @param feedItem to the magazine targeted by @param section.
     */
    public static void addItemToMagazine(Section section, FeedItem feedItem, FlapClient.FlapCallback<Map<String, Object>> callback) {
        FlipboardManager fm = FlipboardManager.getInstance2();
        // The target comes from the section meta, not from the section's remote id.
        fm.getCacheHelper().promoteToCover(fm.getCurrentUser(), section.getMeta().getMagazineTarget(), feedItem, callback);
    }

    public static void removeItemFromMagazine(Section section, FeedItem feedItem, FlapClient.FlapCallback<Map<String, Object>> callback) {
        FlipboardManager fm = FlipboardManager.getInstance2();
        String magazineTarget = section.getMeta().getMagazineTarget();
        // Removal needs a magazine target and either section ownership or item authorship by the
        // current user. Otherwise the method logs and returns without calling callback, so the
        // caller gets neither success nor error.
        if (magazineTarget == null || !(section.isOwnedBy(fm.getCurrentUser()) || feedItem.isAuthor(fm.getCurrentUser()))) {
            FlipLogger.main.error("can't remove item %s from magazine %s", feedItem.getTitle(), magazineTarget);
            return;
        }
        fm.getCacheHelper().removeItemFromMagazine(fm.getCurrentUser(), magazineTarget, feedItem, callback);
    }

    /**
     * The magazine's menu: its info dialog, from which it can be followed, edited, shared or
     * deleted.
     */
    public static void showMagazineMenu(FlipboardActivity activity, Section section, Magazine magazine, UsageEvent.MethodEventData navMethod, String navFrom) {
        MagazineInfoDialog.Factory.create(section).show(activity.getSupportFragmentManager(), "magazine_info");
    }

    /**
     * Decodes the image at contentIdentifier (a content uri or a file path) at the largest power of
     * two reduction that keeps it under maxSize pixels, and writes it as a JPEG to the cache
     * directory. Returns the written file's path.
     */
    private static String downscaleImage(Activity activity, String contentIdentifier, int maxSize) throws IOException {
        Uri uri = contentIdentifier.startsWith("/") ? Uri.fromFile(new File(contentIdentifier)) : Uri.parse(contentIdentifier);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the dimensions and decodes no pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // try-with-resources closes the stream; it is reopened below because this decode
            // consumed it.
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        // The sample size doubles until the reduced pixel count fits the cap, and the long cast
        // keeps the product from overflowing int. For 4000 × 3000 with cap 2097152: 12,000,000 and
        // then 3,000,000 are too large, and 1000 × 750 = 750,000 fits, giving 4. Cap 589824 takes
        // one more step to 8. If the bounds decode failed, both sizes are -1, the product 1 fits,
        // and sampleSize stays 1.
        while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > maxSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // A null bitmap means the full decode failed. It becomes an IOException, so
        // loadResizedPath returns null.
        if (bitmap == null) {
            throw new IOException("cannot decode " + contentIdentifier);
        }
        // createTempFile picks a unique upload*.jpg name in the cache directory; nothing here
        // deletes the file.
        File file = File.createTempFile("upload", ".jpg", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes JPEG at quality 85; try-with-resources closes the stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        return file.getAbsolutePath();
    }

    /** Logs an invite-contributor share of a magazine (the tap, and later the chosen target). */
    public static void submitEmailShare(UsageEvent.EventAction action, String remoteId, String partnerId, String inviteLink, String navFrom) {
        // The action tells the tap apart from the later target choice. All four fields go into one
        // event in the magazine category.
        UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.magazine);
        event.set(UsageEvent.CommonEventData.section_id, remoteId);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.url, inviteLink);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit();
    }

    /**
     * Waits for an add-to-home or remove-from-home request: logs the usage event with success 1 or
     * 0, and shows an error toast when the request fails.
     */
    public static void handleSectionResponse(Observable<SectionResponse> response, final FlipboardActivity activity, final String from, final Section section, final UsageEvent.EventDataType type, final UsageEvent.MethodEventData navMethod, final String navFrom) {
        // observeOn moves both handlers to the main thread, where the error toast then runs. Only
        // the error path logs and shows a toast.
        response.observeOn(AndroidSchedulers.mainThread()).subscribe(
                result -> submitAddToHomeUsage(section, type, navMethod, navFrom, 1),
                error -> {
                    log.debug("%s failed from %s: %s", type, from, error);
                    submitAddToHomeUsage(section, type, navMethod, navFrom, 0);
                    MagazineUiHelper.showErrorToast(activity);
                });
    }

    /** Logs adding a section to (or removing it from) the home carousel; success is 1 or 0. */
    public static void submitAddToHomeUsage(Section section, UsageEvent.EventDataType type, UsageEvent.MethodEventData navMethod, String navFrom, int success) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section);
        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
        event.set(UsageEvent.CommonEventData.type, type);
        event.set(UsageEvent.CommonEventData.method, navMethod);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.success, success);
        event.submit();
    }

    /** Asks for confirmation, then deletes the magazine behind the section. */
    public static void showDeleteMagazineDialog(final FlipboardActivity activity, final Section section, final UsageEvent.MethodEventData navMethod, final String navFrom) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(StringIds.delete_magazine_title);
        // The message is delete_magazine_message formatted with the section title.
        dialog.setMessage(StringFormatter.format(activity.getString(StringIds.delete_magazine_message), section.getTitle()));
        dialog.setPositiveText(StringIds.delete_button);
        dialog.setNegativeText(StringIds.cancel_button);
        dialog.setListener(new DialogListenerAdapter() {
            @Override
            public void onPositive(DialogFragment fragment) {
                // Passing confirm false skips reopening this dialog and goes straight to the
                // delete request.
                deleteMagazine(activity, section, false, navMethod, navFrom);
            }
        });
        dialog.showIfActive(activity, "delete_magazine");
    }

    /** Deletes the section's magazine, after a confirmation dialog when confirm is true. */
    public static void deleteMagazine(FlipboardActivity activity, Section section, boolean confirm, UsageEvent.MethodEventData navMethod, String navFrom) {
        if (confirm) {
            showDeleteMagazineDialog(activity, section, navMethod, navFrom);
            return;
        }
        String magazineTarget = section.getMeta().getMagazineTarget();
        // Falls back to the section's remote id when the meta has no magazine target. Passing the
        // section makes the delete send its edit events.
        deleteMagazine(activity, magazineTarget != null ? magazineTarget : section.getRemoteId(), section, navMethod, navFrom);
    }

    public static void submitMagazineEditEvent(Section section, UsageEvent.EventDataType type, UsageEvent.MethodEventData navMethod, String navFrom, int success) {
        // Delegates to the Kotlin helper of the same name.
        MagazineEditEventsKt.submitMagazineEditEvent(section, type, navMethod, navFrom, success);
    }

    /** Opens the edit dialog for one of the user's magazines. */
    public static void editMagazine(Magazine magazine, FlipboardActivity activity, FlipboardActivity.ActivityResultListener listener, String navFrom) {
        // Reuses the user's existing section for the magazine when there is one. Otherwise it
        // builds one from the magazine's fields, with the last argument set to the negation of
        // isMagazineVisible().
        Section section = FlipboardManager.getInstance2().getCurrentUser().findSection(magazine.remoteid);
        if (section == null) {
            section = new Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, !magazine.isMagazineVisible());
        }
        // The dialog always gets overflow_menu as the method, whatever the caller.
        GalleNexDialog.Companion.newInstanceFromSection(section, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom, listener)
                .show(activity.getSupportFragmentManager(), "edit_magazine");
    }

    /** Opens the board creator, with the board rooted at rootTopicId. */
    public static void openBoardCustomization(FlipboardActivity activity, boolean addToHome, String navFrom, String rootTopicId) {
        CreateCustomMagazineActivity.Companion.startWithListener(activity, CreateCustomMagazineActivity.MagazineType.Board, addToHome, navFrom, 0,
                rootTopicId, null, null, null, null, null);
    }

    /** Logs a board creation; success is 1 or 0, title is the new board's title when known. */
    public static void submitBoardCreateUsage(String type, int success, String navFrom) {
        // This overload has no title, so magazine_name is set to null.
        submitBoardCreateUsage(type, success, navFrom, null);
    }

    public static void submitBoardCreateUsage(String type, int success, String navFrom, String title) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        event.set(UsageEvent.CommonEventData.type, type);
        event.set(UsageEvent.CommonEventData.success, success);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.magazine_name, title);
        event.submit();
    }

    /** Logs a section (board) creation; success is 1 or 0, board is the created section when known. */
    public static void submitSectionEvent(String type, int success, String navFrom) {
        // This overload has no board, so section_id is left unset.
        submitSectionEvent(type, success, navFrom, null);
    }

    public static void submitSectionEvent(String type, int success, String navFrom, TocSection board) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section);
        event.set(UsageEvent.CommonEventData.type, type);
        event.set(UsageEvent.CommonEventData.success, success);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        if (board != null) {
            event.set(UsageEvent.CommonEventData.section_id, board.remoteid);
        }
        event.submit();
    }

    /** Invites contributors to the magazine through the share chooser. */
    public static void openMagazineInvite(Magazine magazine, FlipboardActivity activity, String previousLocationLink, String navFrom) {
        if (!(activity instanceof FlipboardActivity)) {
            return;
        }
        // An empty author name is used when the author or its display name is missing.
        String authorName = magazine.author != null && magazine.author.authorDisplayName != null ? magazine.author.authorDisplayName : "";
        // The link is the "url" entry of the magazine's link map, converted with String.valueOf;
        // without that entry, the remote id is used. The same value is passed as both link
        // arguments.
        String magazineLink = magazine.link != null && magazine.link.get("url") != null ? String.valueOf(magazine.link.get("url")) : magazine.remoteid;
        SocialActions.inviteContributor((FlipboardActivity) activity, authorName, magazine.title, magazineLink, magazineLink, magazine.remoteid, previousLocationLink, navFrom);
    }

    /** Opens the magazine's own feed. */
    public static void openMagazineView(FlipboardActivity activity, Section section) {
        // Opens with NAV_FROM_MAGAZINE_CREATE as the nav source, the same value that
        // submitMagazineViewEvent logs.
        SectionLauncher.fromSection(section).open(activity, UsageEvent.NAV_FROM_MAGAZINE_CREATE);
    }

    public static void submitMagazineViewEvent(Section section) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.magazine);
        event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
        event.set(UsageEvent.CommonEventData.nav_from, UsageEvent.NAV_FROM_MAGAZINE_CREATE);
        event.submit();
    }

    /**
     * Invites contributors to the magazine of the section (one the user owns or contributes to)
     * through the share chooser, as openMagazineInvite does. rootTopicId is the topic of the board
     * just associated with it, if any.
     */
    public static void addSectionToMagazine(FlipboardActivity activity, Section section, String rootTopicId, String navFrom) {
        if (rootTopicId != null) {
            // The root topic is written to the section meta before the lookup and stays set even
            // when no magazine is found.
            section.getMeta().rootTopic = rootTopicId;
        }
        Magazine magazine = FlipboardManager.getInstance2().getCurrentUser().findMagazineByRemoteId(section.getRemoteId());
        // Nothing is opened unless the current user has a magazine with the section's remote id.
        if (magazine != null) {
            openMagazineInvite(magazine, activity, null, navFrom);
        }
    }
}
