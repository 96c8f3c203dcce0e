package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/**
 * Stand-in for the nispok snackbar library (not served here): the steps of a snackbar's life.
 * The *ByReplace steps are those of a snackbar shown or dismissed in place of another.
 */
public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShowByReplace(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissByReplace(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
