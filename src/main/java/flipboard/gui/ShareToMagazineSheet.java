/*
 * Builds a bottom-sheet view with a mention-aware message box and a magazine picker, and posts the
 * item into whichever magazine is chosen. Picking a magazine in the presenter calls share. So does
 * a MagazineRequest from UserSession updates whose id matches one of the user's magazines. For a
 * local image, share first uploads it through StoragePermissionGate and then calls itself again
 * with the uploaded URL. After that it either creates the dummy magazine via galleNex or posts the
 * status directly. sourceUrl and localImage are the state this upload step rewrites.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.GalleNexHelper;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.service.ServiceRequest;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.messaging.NoOpConsumer;
import app.messaging.ObservableBinder;
import app.startup.FlipboardUiUtils;
import app.startup.StringPair;

import dk.CollectionUtils;

import kotlin.jvm.functions.Function1;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import json.JsonUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Function;

/**
 * Creates the sheet that users can then select a magazine from to "Flip" an article into.
 */
public class ShareToMagazineSheet {

    private final Section section;
    private final FeedItem item;
    private final View view;
    final FlipboardActivity activity;
    /**
     * Starts as the item's source URL. After a local image upload it holds the uploaded image's
     * URL.
     */
    private String sourceUrl;

    private final String sourceTitle;
    private boolean isPublic;
    private DismissListener dismissListener;
    /**
     * True only for image items whose URL is not http or https, such as a file path. It is cleared
     * after upload so share does not upload twice.
     */
    private boolean localImage;
    private FLMentionEditText mentionEditText;
    /**
     * Optional; when set, it is notified each time the message box is clicked or gains focus.
     */
    private ShareCompleteListener shareListener;

    public ShareToMagazineSheet(final FlipboardActivity activity, Section section, final FeedItem item, String realDefaultText, String sourceTitle, DismissListener dismissListener, boolean isPublic) {
        final LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflated against the activity's bottom sheet layout only for layout params; it is not
        // attached here, and getView exposes it.
        this.view = inflater.inflate(LayoutIds.share_to_magazine_sheet, activity.getBottomSheetLayout(), false);
        LinearLayout listContainer = (LinearLayout) view.findViewById(ViewIds.magazine_list_container);
        mentionEditText = (FLMentionEditText)view.findViewById(ViewIds.mention_edit_text);
        this.activity = activity;
        this.section = section;
        this.item = item;
        this.sourceTitle = sourceTitle;
        this.isPublic = isPublic;
        this.mentionEditText.setupMentions(activity,"flipboard", null);
        this.mentionEditText.setText(realDefaultText);

        this.dismissListener = dismissListener;

        sourceUrl = item.getSourceURL();
        // URLUtil.isNetworkUrl accepts only http and https, so a path like /sdcard/a.jpg marks the
        // image as local.
        localImage = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);


        // section may be null, and the presenter then gets a null remote id.
        String sectionRemoteId = section != null? section.getRemoteId() : null;
        // The presenter calls back with the tapped magazine. Function1 must return Unit, and null
        // is returned here.
        FlipUIPresenter presenter = new FlipUIPresenter(activity, sectionRemoteId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                share(magazine);
                return null;
            }
        });

        listContainer.addView(presenter.getRecyclerView());

        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shareListener != null) {
                    shareListener.onComplete();
                }
            }
        });

        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Fires only when focus is gained, not when it is lost.
                if(shareListener != null && b) {
                    shareListener.onComplete();
                }
            }
        });

        UserSession.getUpdates()
                .compose(ObservableBinder.bind(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpConsumer<ServiceRequest>() {
                    @Override
                    public void onNext(ServiceRequest request) {
                        super.onNext(request);

                        // The returned id is matched against the current user's magazines. Only
                        // the first match is shared, and an id with no match is ignored.
                        if(request instanceof MagazineRequest) {
                            String cameBackId = ((MagazineRequest) request).getMagazineRemoteId();
                            Iterator<Magazine> magIter = FlipboardManager.getInstance2().getCurrentUser().getAllMagazines().iterator();
                            Magazine curMag;
                            while(magIter.hasNext()) {
                                curMag = magIter.next();
                                if(curMag.remoteid.equals(cameBackId)) {
                                    share(curMag);
                                    return;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends the compose request for this single magazine on the io scheduler. The map step, still
     * off the main thread, turns a false success flag into an exception. On success it refreshes
     * the magazine's section if the user has one, raises the local flip count and submits the
     * usage event. On the main thread, onNext only logs the ad flip metric when the item has an ad
     * with metric values. onError shows an offline or a generic toast, chosen by connectivity.
     */
    private static void postStatusWithMentions(final String message,
                                               final Magazine magazine,
                                               String sourceURL,
                                               String sourceRemoteId,
                                               List<MentionLink> mentions,
                                               final UsageEvent usageEvent,
                                               final FeedItem item) {
        FlipboardManager instance = FlipboardManager.getInstance2();
        instance.getFlapClient().getApi()
                .compose(message, magazine.service, sourceURL, sourceRemoteId, Collections.singletonList(magazine.magazineTarget), mentions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> flapObjectResult) {
                        if (!flapObjectResult.success) {
                            // Thrown inside map so Rx sends it to onError below, and the success
                            // side effects that follow are skipped.
                            throw new RuntimeException("Flap returned false");
                        }

                        final Section magazineSection = FlipboardManager.getInstance2().getCurrentUser().findSection(magazine.remoteid);

                        if(magazineSection != null) {
                            FeedUpdater.refreshSection(magazineSection, false, false);
                        }

                        FlipboardManager.getInstance2().getCurrentUser().adjustLocalFlipCount(true);

                        if(usageEvent != null) {
                            usageEvent.submit(true);
                        }

                        return flapObjectResult;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NoOpConsumer<FlapObjectResult<String>>() {
                    @Override
                    public void onNext(FlapObjectResult<String> flapObjectResult) {
                        Ad flintAd = item.getFlintAd();
                        if (flintAd != null) {
                            AdMetricValues metricValues = flintAd.getMetricValues();
                            if (metricValues != null) {
                                AdManager.logAdMetricSimple(metricValues.getFlip(), flintAd, true, false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Context context = FlipboardManager.getInstance2().getAppContext();
                        String errorMessage;
                        CustomToast customToast = new CustomToast(context);
                        if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
                            errorMessage = context.getString(StringIds.error_offline);
                        } else {
                            errorMessage = context.getString(StringIds.error_generic);
                        }
                        customToast.showPrimary(errorMessage);
                    }
                });
    }

    /**
     * Creates the magazine behind a dummy entry from its title, visibility and link, then shares
     * into the magazine that comes back. On success the response's "magazine" map is converted to
     * JSON and back into a Magazine. The result is logged, added to the current user and shared on
     * the main thread. If the map is missing or the conversion yields null, nothing happens.
     * Errors show an offline or a generic toast on the main thread.
     */
    private void galleNex(final Magazine magazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance2();
        FlapClient.FlapCallback<Map<String, Object>> callback = new FlapClient.FlapCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> json) {
                Map<String, Object> magDict = CollectionUtils.getMap(json, "magazine");
                if (magDict != null) {
                    final Magazine createdMagazine = JsonUtil.fromJson(JsonUtil.toJson(magDict), Magazine.class);
                    if (createdMagazine != null) {
                        logMagazineOpened(createdMagazine, sourceTitle);
                        flipboardManager.getCurrentUser().addMagazine(createdMagazine);

                        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the isPublic value the sheet was constructed with.
                                shareToMagazine(createdMagazine, isPublic);
                            }
                        });
                    }
                }

            }

            @Override
            public void onError(String errorMessage) {
                flipboardManager.runOnMainThreadNow(new Runnable() {
                    @Override
                    public void run() {
                        String text;
                        if (!FlipboardManager.getInstance2().getNetworkManager().isConnected()) {
                            text = activity.getString(StringIds.error_offline);
                        } else {
                            text = activity.getString(StringIds.error_generic);
                        }
                        activity.getToastHelper().showPrimary(text);
                    }
                });
            }
        };

        Map<?, ?> link = magazine.link;
        // The link is passed as its toString form, or as null when the magazine has none.
        String url = link != null ? link.toString() : null;
        flipboardManager.getCacheHelper().galleNex(flipboardManager.getCurrentUser(), magazine.title, null, magazine.magazineVisibility, null, url, callback);
    }

    /**
     * The permission result goes to StoragePermissionGate, which reserves an upload URL and pairs
     * it with a resized file path. That pair is then uploaded. A denied permission reaches the
     * subscriber as a SecurityException.
     */
    private Observable<FlapObjectResult<String>> uploadLocalImage(final String path) {
        // Request storage permission if we don't have it, then upload the image.
        return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            .flatMap(new StoragePermissionGate(this, path))
            .flatMap(new Function<StringPair, Observable<FlapObjectResult<String>>>() {
                @Override
                public Observable<FlapObjectResult<String>> apply(StringPair stringPair) {
                    return FlipboardManager.getInstance2().getFlapClient().uploadImage(stringPair);
                }
            });
    }

    // Sends the usage event for a magazine created from this sheet while flipping sourceTitle.
    private static void logMagazineOpened(Magazine magazine, String sourceTitle) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        event.set(UsageEvent.CommonEventData.magazine_id, magazine.magazineTarget);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.source, sourceTitle);
        event.submit();
    }

    /* package */ void shareToMagazine(final Magazine magazine, boolean isPublic) {
        // Reads the stripped message and the mentions from the edit box. It then builds the flip
        // usage event, recording whether a message exists and how many mentions there are, and
        // posts the status. The "flipped into" toast appears as soon as the post is sent, before
        // its result arrives. A failure later shows a separate error toast.
        List<MentionLink> mentions = mentionEditText.getMentions();
        String message = mentionEditText.getStrippedText();
        String sectionRemoteId = section == null ? null : section.getRemoteId();

        UsageEvent flipUsageEvent = GalleNexHelper.INSTANCE.zentaFenUsageEventForModel(magazine, isPublic, section, item, sourceTitle, (message.length() > 0), mentions.size());
        // Flip it!
        postStatusWithMentions(message, magazine, sourceUrl, sectionRemoteId, mentions, flipUsageEvent, item);
        CustomToast.showToastOnActivity(activity, String.format(activity.getString(StringIds.flipped_into_format), magazine.title));
    }

    /**
     * For a local image, this uploads the image first under a progress dialog and then calls
     * itself again. The second pass takes the normal branch. Otherwise a dummy magazine goes
     * through galleNex and a real one is posted directly. The dismiss listener then runs on the
     * main thread.
     */
    void share(final Magazine magazine) {
        if (localImage) {
            uploadLocalImage(sourceUrl)
                .compose(ObservableBinder.bind(view))
                .compose(activity.createProgressDialogBuilder()
                    .build())
                .subscribe(new NoOpConsumer<FlapObjectResult<String>>() {
                    @Override
                    public void onNext(FlapObjectResult<String> flapObjectResult) {
                        // Re-entry point: sourceUrl now holds the uploaded URL and localImage is
                        // false, so the recursive call posts instead of uploading again.
                        sourceUrl = flapObjectResult.result;
                        localImage = false;
                        share(magazine);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // StoragePermissionGate throws this when the storage permission is denied.
                        // Other failures, including a failed URL reservation, fall to the generic
                        // toast.
                        if (e instanceof SecurityException) {
                            // Permission denied!
                            new MaterialAlertDialogBuilder(activity).setTitle(StringIds.storage_permission_title)
                                .setMessage(StringIds.storage_permission_message)
                                .setNegativeButton(StringIds.cancel, (di, which) -> {
                                    cancelClicked(di, which);
                                })
                                .setPositiveButton(StringIds.open_settings, (di, which) -> {
                                    openSettingsClicked(di, which);
                                })
                                .show();
                        } else {
                            CustomToast.showToastOnActivity(activity, activity.getResources().getString(StringIds.error_generic));
                        }
                    }

                    private void openSettingsClicked(final DialogInterface di, final int which) {
                        di.dismiss();
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        final PackageManager packageManager = activity.getPackageManager();
                        // Settings opens only if some activity resolves the intent. startActivity
                        // would throw ActivityNotFoundException if none did.
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (!list.isEmpty()) {
                            activity.startActivity(intent);
                        }
                    }

                    private void cancelClicked(final DialogInterface di, final int which) {
                        di.dismiss();
                        // Cancel closes the whole sheet through the dismiss listener, not just
                        // this dialog.
                        dismissListener.onDismiss();
                    }
                });

        } else {
            if (magazine.isDummyMagazine) {
                galleNex(magazine);
            } else {
                shareToMagazine(magazine, isPublic);
            }
            // Dismissal is posted as soon as galleNex or shareToMagazine returns, so it does not
            // wait for their network results.
            FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
                @Override
                public void run() {
                    dismissListener.onDismiss();
                }
            });
        }
    }

    /**
     * Called when the sheet should close: after a share starts, or when the permission dialog is
     * cancelled.
     */
    public interface DismissListener {
        void onDismiss();
    }

    public View getView() {
        return view;
    }

    /**
     * Replaces any earlier listener. Passing null stops the message-box notifications.
     */
    public void setShareListener(ShareCompleteListener listener) {
        this.shareListener = listener;
    }

    /**
     * Notified when the message box is clicked or focused.
     */
    public interface ShareCompleteListener {
        void onComplete();
    }
}
