package android.support.v4.media.session;

/**
 * Stand-in for AndroidX Media's MediaSessionCompat (not served here): only its token type.
 */
public final class MediaSessionCompat {
    private MediaSessionCompat() {
    }

    public static final class Token {
    }
}
