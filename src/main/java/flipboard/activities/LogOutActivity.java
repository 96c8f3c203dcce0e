/*
 * Asks the user to confirm signing out and reports the answer as the activity result. The result
 * is RESULT_CANCELED unless the user confirms, in which case it becomes RESULT_OK and the logout
 * call follows. Any dismissal of the dialog finishes the activity.
 */
package flipboard.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dk.StringFormatter;

import flipboard.service.FlipboardManager;

import res.StringIds;

import dialogs.AlertDialogFragment;
import dialogs.DialogListenerAdapter;

public class LogOutActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the dialog opens, so backing out or cancelling returns canceled.
        setResult(Activity.RESULT_CANCELED);

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(StringFormatter.format(getString(StringIds.signOutTitleFormat), "Flipboard"));
        dialog.setPositiveText(StringIds.signOutConfirmButton);
        dialog.setNegativeText(StringIds.cancelButton);
        dialog.setMessage(StringIds.signOutMessage);
        dialog.setListener(new DialogListenerAdapter() {
            @Override
            public void onPositive(DialogFragment dialog) {
                // The result is set before dismiss, because dismissing calls onDismiss, which
                // finishes the activity.
                LogOutActivity.this.setResult(Activity.RESULT_OK);
                dialog.dismiss();
                FlipboardManager.getInstance().logoutUser(LogOutActivity.this);
            }

            @Override
            public void onDismiss(DialogFragment dialog) {
                super.onDismiss(dialog);
                LogOutActivity.this.finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "sign_out");
    }
}
