package flipboard.gui;

import androidx.fragment.app.Fragment;

import dialogs.LoadingDialogFragment;
import flipboard.activities.FlipboardActivity;
import io.reactivex.rxjava3.core.ObservableTransformer;

/**
 * Builds the loading dialog an activity shows while work runs: show() shows it at once, build()
 * gives a transformer that shows it while the observable it is composed into runs.
 */
public class ProgressDialogBuilder {
    /** Tag of the dialog's fragment, so dismissProgressDialog finds it. */
    public static final String TAG = "progress_dialog";

    private final FlipboardActivity activity;
    private String message;
    private boolean cancelable;
    private boolean dismissOnError = true;

    public ProgressDialogBuilder(FlipboardActivity activity) {
        this.activity = activity;
    }

    public ProgressDialogBuilder setMessage(int resId) {
        message = activity.getString(resId);
        return this;
    }

    public ProgressDialogBuilder setMessageRes(int resId) {
        return setMessage(resId);
    }

    public ProgressDialogBuilder message(int resId) {
        return setMessage(resId);
    }

    public ProgressDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ProgressDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    /** The dialog spins either way; kept for the callers that ask. */
    public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
        return this;
    }

    /** Whether an error dismisses the dialog of build(); true unless set. */
    public ProgressDialogBuilder dismissOnError(boolean dismissOnError) {
        this.dismissOnError = dismissOnError;
        return this;
    }

    /** Shows the dialog now, when the activity can still show fragments. */
    public void show() {
        if (!activity.isFragmentsResumed()) {
            return;
        }
        LoadingDialogFragment dialog = new LoadingDialogFragment();
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.setCancelable(cancelable);
        dialog.showNow(activity.getSupportFragmentManager(), TAG);
    }

    /** Shows the dialog on subscribe and dismisses it when the stream ends or is disposed. */
    public <T> ObservableTransformer<T, T> build() {
        return upstream -> upstream
            .doOnSubscribe(disposable -> show())
            .doOnError(error -> {
                if (dismissOnError) {
                    dismiss(activity);
                }
            })
            .doOnComplete(() -> dismiss(activity))
            .doOnDispose(() -> dismiss(activity));
    }

    /** Dismisses the activity's progress dialog, if one shows. */
    public static void dismiss(FlipboardActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (dialog instanceof LoadingDialogFragment) {
            ((LoadingDialogFragment) dialog).dismissAllowingStateLoss();
        }
    }
}
