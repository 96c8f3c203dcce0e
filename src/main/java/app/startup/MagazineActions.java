package app.startup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import flipboard.activities.FlipboardActivity;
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
        // The magazine is removed from the local user only after the server confirms the delete.
        // On error the local list is left unchanged.
        final FlipboardManager fm = FlipboardManager.getInstance2();
        fm.getCacheHelper().deleteMagazine(fm.getCurrentUser(), magazineId, new FlapClient.FlapCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.debug("magazine deleted %s", result);
                fm.getCurrentUser().removeMagazine(magazineId);
                // Posting a profile request lets profile listeners refresh after the removal.
                UserSession.updates.post(new ProfileRequest(FlipboardManager.getInstance2().getCurrentUser()));
            }

            @Override
            public void onError(String error) {
                // The toast is shown through the main-thread runner because it touches the UI.
                FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
                    public void run() {
                        MagazineUiHelper.showErrorToast(context);
                    }
                });
                log.debug("deleting magazine failed %s", error);
            }
        });
    }

    public static String loadResizedPath(Activity activity, String contentIdentifier) {
        // Fast connections get the larger size budget.
        int maxSize = FlipboardManager.getInstance2().getNetworkManager().isFastConnection()
                ? 2097152 : 589824;

        try {
            return downscaleImage(activity, contentIdentifier, maxSize);
        } catch (IOException e) {
            FlipLogger.main.warnThrowable(e);
            // Callers must handle null when downscaling fails.
            return null;
        }
    }

    public static void followMagazine(Magazine magazine, FlapClient.FlapCallback<Map<String, Object>> callback) {
        // A null item promotes the whole magazine rather than a single item.
        FlipboardManager.getInstance2().getCacheHelper().promoteToCover(FlipboardManager.getInstance2().getCurrentUser(), magazine.magazineTarget, null, callback);
    }

    /**
     * Adds @param feedItem to the magazine targeted by @param section.
     */
    public static void addItemToMagazine(Section section, FeedItem feedItem, FlapClient.FlapCallback<Map<String, Object>> callback) {
        FlipboardManager fm = FlipboardManager.getInstance2();
        fm.getCacheHelper().promoteToCover(fm.getCurrentUser(), section.getMeta().getMagazineTarget(), feedItem, callback);
    }

    public static void removeItemFromMagazine(Section section, FeedItem feedItem, FlapClient.FlapCallback<Map<String, Object>> callback) {
        FlipboardManager fm = FlipboardManager.getInstance2();
        String magazineTarget = section.getMeta().getMagazineTarget();
        // Removal needs a resolved target and a user who owns the section or wrote the item.
        // Otherwise this only logs, and the callback is never called.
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
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > maxSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + contentIdentifier);
        }
        File file = File.createTempFile("upload", ".jpg", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        return file.getAbsolutePath();
    }

    /** Logs an invite-contributor share of a magazine (the tap, and later the chosen target). */
    public static void submitEmailShare(UsageEvent.EventAction action, String remoteId, String partnerId, String inviteLink, String navFrom) {
        UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.magazine);
        event.set(UsageEvent.CommonEventData.section_id, remoteId);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.url, inviteLink);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.submit();
    }
}
