// Stand-in for Google Smart Lock / Identity sign-in (Play services auth, not served here): only the members the app calls.
// Sign-in is unavailable: every task fails with an ApiException.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class SavePasswordResult {
    public PendingIntent getPendingIntent() {
        return null;
    }
}
