/*
 * Forwards to AccountLoginActivity and passes its result code back to whoever started this
 * activity, finishing once the login callback fires.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.functions.Function1;


import kotlin.Unit;

@Deprecated
public class LoginActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "login";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        boolean isOnboarding = i.getBooleanExtra("extra_initialized_from_briefing", false);
        // Launches from onboarding always report "briefing" as the navigation source and ignore
        // extra_nav_from.
        String navFrom = isOnboarding ? "briefing" : i.getStringExtra("extra_nav_from");
        AccountLoginActivity.startForResult(this,
                navFrom,
                null,
                true,
                false,
                isOnboarding,
                false,
                false,
                false,
                9946,
                new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        // Copies the login's result code as this activity's own result; returning
                        // null satisfies the Function1 signature, whose return type is Unit.
                        LoginActivity.this.setResult(loginResult.getResultCode());
                        LoginActivity.this.finish();
                        return null;
                    }
                });
    }

}
