package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Stand-in for AndroidX Media's MediaBrowserCompat (not served here): it never connects to the
 * media service, so onConnected is never called.
 */
public final class MediaBrowserCompat {
    public MediaBrowserCompat(Context context, ComponentName serviceComponent, ConnectionCallback callback, Bundle rootHints) {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public MediaSessionCompat.Token getSessionToken() {
        throw new IllegalStateException("not connected");
    }

    public static class ConnectionCallback {
        public void onConnected() {
        }
    }
}
