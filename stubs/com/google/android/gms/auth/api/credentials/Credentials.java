// Stand-in for Google Smart Lock / Identity sign-in (Play services auth, not served here): only the members the app calls.
// Sign-in is unavailable: every task fails with an ApiException.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public final class Credentials {
    public static CredentialsClient getClient(Activity activity) {
        return new CredentialsClient();
    }
}
