// Stand-in for Microsoft App Center (not served by Maven Central): only the members the app calls.
// It answers like a service that can't be reached: starting does nothing and no report is sent.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    private AppCenter() {
    }

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
