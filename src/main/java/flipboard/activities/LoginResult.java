package flipboard.activities;

import android.app.Activity;

/**
 * What the sign-in screen gave back to the screen that opened it: its activity result code.
 */
public class LoginResult {
    private final int resultCode;

    public LoginResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** True when the user signed in or created an account. */
    public boolean isSuccessful() {
        return resultCode == Activity.RESULT_OK;
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public boolean isResultOk() {
        return isSuccessful();
    }
}
