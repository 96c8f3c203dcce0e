package com.comscore;

import android.content.Context;

/**
 * Stand-in for the Comscore Analytics SDK (not served here): only the members the app calls.
 * Nothing is measured or sent.
 */
public final class Analytics {
    private static final Configuration CONFIGURATION = new Configuration();

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return CONFIGURATION;
    }

    public static void start(Context context) {
    }
}
