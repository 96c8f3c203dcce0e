/*
 * Returns the module's ServiceDisplayNameProvider, throwing a NullPointerException if the module
 * returns null.
 */
package app.inject;

import dagger.internal.Preconditions;

public final class ProvideRemoteConfig {
  public static ServiceDisplayNameProvider provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceDisplayNameProvider());
  }
}
