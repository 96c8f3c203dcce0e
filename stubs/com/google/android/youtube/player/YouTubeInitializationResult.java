package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API (not served here): why a player could not be made.
 * Here the YouTube service is always missing, which the user cannot fix from the app.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** No dialog can help here. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}
