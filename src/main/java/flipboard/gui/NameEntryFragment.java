/*
 * Fragment that asks for a name and accepts it only when FlipboardManager reports a pin for it. An
 * accepted name is saved as "last_used", and the fragment then finishes its host and starts
 * activityClass with a fade. Submission comes from the button or the Enter key. If the fragment is
 * destroyed without a successful submit, a quit broadcast is sent.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import dk.StringUtils;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.service.FlipboardManager;

import res.LayoutIds;
import res.ViewIds;

public class NameEntryFragment extends BaseFragment {

    /**
     * This is public and mutable, so the launch target can be replaced before submit runs. It
     * defaults to LaunchActivity.
     */
    public static Class<? extends Activity> activityClass = LaunchActivity.class;

    public static Fragment newInstance() {
        return new NameEntryFragment();
    }

    private FLEditText nameInput;
    private boolean launched;

    public void submit() {
        final String name = String.valueOf(nameInput.getText());
        final FlipboardActivity activity = getHostActivity();
        if (activity!= null && FlipboardManager.getInstance2().hasPin(name)) {
            // apply stores the name without waiting for the write to finish.
            FlipboardManager.getInstance2().getPreferences().edit().putString("last_used", name).apply();

            CustomToast.showToastOnActivity(activity, "Nicely done");
            // Set before finish so that onDestroy, which follows the finish, skips the quit
            // broadcast.
            launched = true;
            activity.finish();
            activity.startActivity(new Intent(activity, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Replaces the default transition for this finish-and-start with a fade.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            CustomToast.showToastOnActivity(activity, "That's not valid");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resizes the window for the keyboard and shows it immediately, so the name field can be
        // typed into at once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.name_entry_fragment, container, false);
        nameInput = (FLEditText) view.findViewById(ViewIds.name_entry_input);
        view.findViewById(ViewIds.name_entry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only a key-down Enter is consumed. Key-up and other keys fall through, so one
                // press submits once.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_ENTER) {
                        submit();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a valid submit sets launched.
        if (!launched) {
            FlipboardManager.getInstance2().sendQuitBroadcast();
        }
    }
}
