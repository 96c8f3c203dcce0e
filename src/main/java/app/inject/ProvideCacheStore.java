/*
 * Passes the FlapApi endpoints to the module to build the MastodonRepository, and throws if the
 * result is null.
 */
package app.inject;

import dagger.internal.Preconditions;

import mastodon.MastodonRepository;
import network.FlapApi;

public final class ProvideCacheStore {
  public static MastodonRepository provide(FlapApi endpoints) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMastodonRepository(endpoints));
  }
}
