/*
 * Passes the FlapApi endpoints to the module to obtain the PixelfedRepository, and throws if it is
 * null.
 */
package app.inject;

import dagger.internal.Preconditions;

import meldetor.ui.PixelfedRepository;
import network.FlapApi;

public final class ProvideImageLoader {
  public static PixelfedRepository provide(FlapApi endpoints) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePixelfedRepository(endpoints));
  }
}
