package app.inject;

import meldetor.ui.PixelfedRepository;
import network.FlapApi;

public final class ProvideImageLoader implements vl.a_2 {
  /**
   * Passes the FlapApi endpoints unchanged to the module's feed service factory.
   */
  public static PixelfedRepository provide(FlapApi endpoints) {
    return ei.b_2.c(AppModule.INSTANCE.createFeedService(endpoints));
  }
}
