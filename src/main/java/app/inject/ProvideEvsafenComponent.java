package app.inject;

import dagger.internal.Preconditions;

import com.flipboard.evsafen.CustomFeedRepository;
import network.FlapApi;

public final class ProvideEvsafenComponent {
  /**
   * Passes the FlapApi endpoints unchanged to the module's evsafen factory.
   */
  public static CustomFeedRepository provide(FlapApi endpoints) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCustomFeedRepository(endpoints));
  }
}
