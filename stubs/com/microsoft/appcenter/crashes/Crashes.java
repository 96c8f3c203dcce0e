// Stand-in for App Center Crashes (not served by Maven Central): only the members the app calls.
// The listener is kept, but with no reachable service no crash report is ever sent to it.
package com.microsoft.appcenter.crashes;

public final class Crashes {
    private static CrashesListener listener;

    private Crashes() {
    }

    public static void setListener(CrashesListener crashesListener) {
        listener = crashesListener;
    }
}
