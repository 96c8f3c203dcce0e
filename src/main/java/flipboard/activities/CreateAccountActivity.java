/*
 * Forwards straight to AccountLoginActivity and shows no screen of its own. navFrom is "briefing"
 * for a briefing-initiated save, otherwise the caller's extra_nav_from. The login's result code is
 * passed back to the caller before this activity finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

@Deprecated
public class CreateAccountActivity extends BaseActivity {
    @Override
    public String getScreenName() {
        return "create_account";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expect the nav_from of the screen initiating a sign-up.
        final Intent data = getIntent();
        final boolean isMagazineSave = data.getBooleanExtra("extra_initialized_from_briefing", false);
        String navFrom = isMagazineSave ? "briefing" : data.getStringExtra("extra_nav_from");
        AccountLoginActivity.startForResult(this, navFrom, null, false, false, isMagazineSave, false, false, false, 9946, new Function1<LoginResult, Unit>() {
            @Override
            public Unit invoke(LoginResult loginResult) {
                // Relays the login result code so the caller's result handling sees it unchanged.
                setResult(loginResult.getResultCode());
                finish();
                return null;
            }
        });
    }
}
