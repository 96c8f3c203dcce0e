/*
 * Shared base for the dialog fragments here. It keeps the message, listener and outside-touch flag
 * that subclasses read when they build their dialog, and it forwards cancel and dismiss events to
 * the listener. Instances are retained across activity recreation, so values set before showing
 * survive a rotation. Showing and dismissing both check for the UI thread, and dismiss always uses
 * the state-loss variant.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.startup.CrashReporter;
import common.UiUtils;

import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;

/**
 * Base dialog fragment that uses the dialog listener interface along with
 * facilities like {@link #showIfActive(flipboard.activities.FlipboardActivity, String)}.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Package-private, so subclasses in this package read and write these fields directly.
     */
    String message;
    DialogListener listener;
    boolean cancelableOnTouchOutside = true;
    /**
     * True between onAttach and onDetach.
     */
    protected boolean attached;

    public BaseDialogFragment() {
        super();
        // Retaining the instance keeps these fields across configuration changes instead of
        // recreating the fragment empty.
        setRetainInstance(true);
    }

    public void setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
    }

    public void setMessage(int resId) {
        this.message = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Skips showing when the activity is null or reports its fragments as not resumed.
     */
    public void showIfActive(FlipboardActivity activity, String tag) {
        if (activity != null && activity.isFragmentsResumed()) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public void dismiss() {
        // Routing through the state-loss variant lets dismiss run after the activity has saved its
        // state without throwing.
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Must run on the UI thread. The host must be a FlipboardActivity or the cast fails. A detached
        // fragment is left as it is.
        UiUtils.checkUiThread("FLDialogFragment:dismissAllowingStateLoss");
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        if (activity != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Context context) {
        attached = true;
        super.onAttach(context);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            // A cancel also leads the framework to dismiss, so a listener can receive both
            // onCancel and onDismiss.
            listener.onCancel(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // On a retained fragment the dialog is torn down with the view during recreation. Clearing
        // its dismiss listener first keeps that teardown from reaching onDismiss and the listener
        // as if the user had closed the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        UiUtils.checkUiThread("FLDialogFragment:show");
        // A RuntimeException from showing is swallowed. It is reported only when manager.isStateSaved()
        // returns false.
        try {
            super.show(manager, tag);
        } catch (RuntimeException re) {
            if (!manager.isStateSaved()) {
                CrashReporter.reportThrowable(re, null);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity started through this fragment gets this boolean extra set to true.
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivity(intent);
    }
    public String getMessage() {
        return message;
    }

    public DialogListener getListener() {
        return listener;
    }
}
