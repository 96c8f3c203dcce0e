package android.support.v4.media.session;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Stand-in for AndroidX Media's MediaControllerCompat (not served here): no session answers, so
 * there is no metadata or playback state and the transport controls do nothing.
 */
public final class MediaControllerCompat {
    private final TransportControls transportControls = new TransportControls();

    public MediaControllerCompat(Context context, MediaSessionCompat.Token sessionToken) {
    }

    public void registerCallback(Callback callback) {
    }

    public MediaMetadataCompat getMetadata() {
        return null;
    }

    public PlaybackStateCompat getPlaybackState() {
        return null;
    }

    public TransportControls getTransportControls() {
        return transportControls;
    }

    public abstract static class Callback {
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
        }

        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }
    }

    public static class TransportControls {
        public void play() {
        }

        public void stop() {
        }

        public void playFromUri(Uri uri, Bundle extras) {
        }
    }
}
