package zentafen;

import app.zentafen.ZentaFenDialog;
import features.FeatureFlags;
import kotlin.jvm.functions.Function0;

public final class ZentaFenDialogInjector {
    /**
     * The dialog has no flags field: it reads FeatureFlags itself, so there is nothing to set.
     */
    public static void injectFlags(ZentaFenDialog instance, FeatureFlags flags) {
    }

    /**
     * Sets the supplier of the signed-in user's email.
     */
    public static void injectStrings(ZentaFenDialog instance, Function0<String> getEmailCurrentUser) {
        instance.getEmailCurrentUser = getEmailCurrentUser;
    }
}
