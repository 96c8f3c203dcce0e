package common;

import android.os.Looper;

/**
 * Checks for code that must run on the main (UI) thread.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /**
     * Throws when called off the main thread. The tag names the caller, e.g.
     * "FLDialogFragment:show", and is part of the message.
     */
    public static void checkUiThread(String tag) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(tag + " must be called on the main thread, was called on "
                    + Thread.currentThread().getName());
        }
    }
}
