/*
 * Shows and dismisses the app's standard dialog fragments (authenticating, loading, error) on a
 * FlipboardActivity, each found by a fixed fragment tag. The public methods return at once for a
 * null activity and post the fragment work through FlipboardManager's runOnMainThreadNow. The
 * posted code checks isResumed again, because the activity may have paused by the time it runs.
 * The tag lets later calls find an existing dialog: the loading and authenticating methods skip a
 * duplicate, and dismissDialogAsync closes a dialog by its tag.
 */
package flipboard.service;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.BaseDialogFragment;
import dialogs.DialogListenerAdapter;
import dialogs.LoadingDialogFragment;

import flipboard.activities.FlipboardActivity;

import res.StringIds;

public class DialogHelper {
    static void dismissDialog(FlipboardActivity flipboardActivity, String tag) {
        // The cast assumes the tag belongs to a DialogFragment; an unknown tag gives null and
        // nothing happens. Unlike dismissDialogAsync, this runs on the caller's thread with no
        // resumed check.
        DialogFragment dialogFragment = (DialogFragment) flipboardActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    public static void dismissDialogAsync(final FlipboardActivity flipboardActivity, final String tag) {
        if (flipboardActivity == null) {
            return;
        }
        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                // The fragment manager is touched only while the activity is resumed, so a dismiss
                // requested while paused is dropped.
                if (flipboardActivity.isResumed()) {
                    DialogFragment dialogFragment = (DialogFragment) flipboardActivity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                }
            }
        });
    }

    private static boolean isDialogShowing(FlipboardActivity flipboardActivity, String tag) {
        // False for a paused activity even if the fragment exists, so the show methods go ahead
        // and rely on the resumed check inside their runnable.
        return flipboardActivity != null && flipboardActivity.isResumed() && (flipboardActivity.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    public static void showAuthenticating(final FlipboardActivity flipboardActivity) {
        if (flipboardActivity == null || isDialogShowing(flipboardActivity, "authenticating")) {
            return;
        }
        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                if (flipboardActivity.isResumed()) {
                    BaseDialogFragment loadingDialogFragment = new LoadingDialogFragment();
                    loadingDialogFragment.setMessage(StringIds.authenticatingMessage);
                    // Same tag that isDialogShowing checks and that callers pass to
                    // dismissDialogAsync.
                    loadingDialogFragment.show(flipboardActivity.getSupportFragmentManager(), "authenticating");
                }
            }
        });
    }

    public static void showError(final FlipboardActivity flipboardActivity, final String title, final String message, final boolean finishOnDismiss) {
        if (flipboardActivity == null) {
            return;
        }
        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                if (flipboardActivity.isResumed()) {
                    // Replaces any error dialog already shown, so at most one stays open under
                    // this tag.
                    DialogHelper.dismissDialog(flipboardActivity, "error");
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                    alertDialogFragment.setTitle(title);
                    alertDialogFragment.setMessage(message);
                    alertDialogFragment.setPositiveText(StringIds.okButton);
                    alertDialogFragment.setListener(new DialogListenerAdapter() {
                        @Override
                        public void onDismiss(DialogFragment dialogFragment) {
                            super.onDismiss(dialogFragment);
                            // With finishOnDismiss set, dismissing the dialog in any way finishes its host
                            // activity.
                            if (finishOnDismiss) {
                                Activity activity = dialogFragment.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                    alertDialogFragment.show(flipboardActivity.getSupportFragmentManager(), "error");
                }
            }
        });
    }

    public static void showLoading(final FlipboardActivity flipboardActivity) {
        if (flipboardActivity == null || isDialogShowing(flipboardActivity, "loading")) {
            return;
        }
        FlipboardManager.getInstance2().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                BaseDialogFragment loadingDialogFragment = new LoadingDialogFragment();
                if (flipboardActivity.isResumed()) {
                    // Outside touches do not dismiss the loading dialog; showAuthenticating leaves
                    // this setting as the fragment has it.
                    loadingDialogFragment.setCancelableOnTouchOutside(false);
                    loadingDialogFragment.setMessage(StringIds.loadingMessage);
                    loadingDialogFragment.show(flipboardActivity.getSupportFragmentManager(), "loading");
                }
            }
        });
    }
}
