/*
 * Retained fragment that shows a LoadingDialog built from the inherited message and a close-button
 * flag; updateMessage also pushes new text into a dialog that is already showing.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A simple fragment that presents {@link LoadingDialog} as its dialog.
 */
public class LoadingDialogFragment extends BaseDialogFragment {
    private boolean closeButtonVisible;

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    public void setShowCloseButton(boolean b) {
        this.closeButtonVisible = b;
    }

    public void updateMessage(String message) {
        this.message = message;
        LoadingDialog dialog = (LoadingDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LoadingDialog dialog = new LoadingDialog(getActivity(), message);
        if (closeButtonVisible) {
            dialog.showCloseButton();
        }
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }
}
