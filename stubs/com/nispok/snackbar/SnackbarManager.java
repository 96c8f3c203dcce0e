package com.nispok.snackbar;

/**
 * Stand-in for the nispok snackbar library (not served here): shows one snackbar at a time; a
 * new one replaces the one on screen.
 */
public final class SnackbarManager {
    private static Snackbar current;

    private SnackbarManager() {
    }

    public static void show(Snackbar snackbar) {
        Snackbar previous = current;
        current = snackbar;
        if (previous != null) {
            previous.dismissByReplace();
        }
        snackbar.show(previous != null);
    }
}
