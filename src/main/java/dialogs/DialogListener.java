package dialogs;

import androidx.fragment.app.DialogFragment;

public interface DialogListener {
    /**
     * Implement this in order to receive events from {@link AlertDialogFragment}.
     *
     * @param dialog fragment that called the listener
     */
    void onPositive(DialogFragment dialog);

    void onNegative(DialogFragment dialog);

    /**
     * If you're using options list
     */
    void onItemClick(DialogFragment dialog, int id);

    /**
     * called when user hits back button to dismiss dialog
     */
    void onCancel(DialogFragment dialog);

    /**
     * Also follows onCancel.
     */
    void onDismiss(DialogFragment dialog);

    void onNeutral(DialogFragment dialog);
}
