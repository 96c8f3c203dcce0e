/*
 * Implements every DialogListener callback as a no-op, so a subclass overrides only the events it
 * needs.
 */
package dialogs;

import androidx.fragment.app.DialogFragment;

public abstract class DialogListenerAdapter implements DialogListener {
    @Override
    public void onPositive(DialogFragment dialog) {}

    @Override
    public void onNegative(DialogFragment dialog) {}

    /**
     * The int is the tapped row index from AlertDialogFragment's lists.
     */
    @Override
    public void onItemClick(DialogFragment dialog, int item) {}

    @Override
    public void onCancel(DialogFragment dialog) {}

    @Override
    public void onDismiss(DialogFragment dialog) {}

    @Override
    public void onNeutral(DialogFragment dialog) {}
}
