package app.inject;

import com.flipboard.evsafen.CustomFeedRepository;
import network.FlapApi;

public final class ProvideEvsafenComponent implements vl.a_2 {
  /**
   * Passes the FlapApi endpoints unchanged to the module's evsafen factory.
   */
  public static CustomFeedRepository provide(FlapApi endpoints) {
    return ei.b_2.c(AppModule.INSTANCE.createEvsafen(endpoints));
  }
}
