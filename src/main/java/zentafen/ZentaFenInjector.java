package zentafen;

import app.zentafen.ZentaFenDialog;

/**
 * Injection contract of the flip composer dialog.
 */
public interface ZentaFenInjector {
    void inject(ZentaFenDialog dialog);
}
