package gallenex;

import app.gallenex.GalleNexDialog;

/**
 * Injection contract of the create-magazine dialog.
 */
public interface GalleNexInjector {
    void inject(GalleNexDialog dialog);
}
