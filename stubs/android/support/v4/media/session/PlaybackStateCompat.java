package android.support.v4.media.session;

/**
 * Stand-in for AndroidX Media's PlaybackStateCompat (not served here): the state and the actions
 * the app names.
 */
public final class PlaybackStateCompat {
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_BUFFERING = 6;
    public static final long ACTION_PLAY_FROM_URI = 1L << 13;
    public static final long ACTION_PREPARE_FROM_URI = 1L << 17;

    private final int state;

    public PlaybackStateCompat(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
