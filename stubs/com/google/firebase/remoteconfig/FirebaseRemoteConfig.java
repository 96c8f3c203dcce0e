// Stand-in for Firebase Remote Config (not served by Maven Central): only the members the app
// calls. It answers like a config service that can't be reached: fetches fail and no key has a
// value, so the app's own defaults apply.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> fetch() {
        return Task.failed(new java.io.IOException("remote config service unreachable"));
    }

    public Task<Boolean> activate() {
        return Task.failed(new IllegalStateException("no fetched config to activate"));
    }

    public String getString(String key) {
        return "";
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }

    public java.util.Set<String> getKeysByPrefix(String prefix) {
        return java.util.Collections.emptySet();
    }
}
