package mastodonconnect;

import app.mastodon.connect.MastodonConnectFragment;

/**
 * Injection contract of the Mastodon connect fragment.
 */
public interface MastodonInjector {
    void inject(MastodonConnectFragment fragment);
}
