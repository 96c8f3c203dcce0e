package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/**
 * Stand-in for the nispok snackbar library (not served here): told when the snackbar's action
 * is tapped.
 */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
