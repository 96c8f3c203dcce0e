package app.inject;

import mastodon.MastodonRepository;
import network.FlapApi;

public final class ProvideCacheStore implements vl.a_2 {
  /**
   * Passes the FlapApi endpoints unchanged to the module's Flap repository factory.
   */
  public static MastodonRepository provide(FlapApi endpoints) {
    return ei.b_2.c(AppModule.INSTANCE.createFlapRepository(endpoints));
  }
}
