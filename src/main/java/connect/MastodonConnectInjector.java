package connect;

import app.mastodon.connect.MastodonConnectFragment;
import flipboard.service.FlipboardManager;

public final class MastodonConnectInjector {
    /**
     * The fragment has no field for the manager: it reads FlipboardManager.instance itself, so
     * there is nothing to set.
     */
    public static void inject(MastodonConnectFragment instance, FlipboardManager flipboardManager) {
    }
}
