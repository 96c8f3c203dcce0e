/*
 * Returns the module's UserPreferences instance, throwing a NullPointerException if the module
 * yields null.
 */
package app.inject;

import dagger.internal.Preconditions;

import preferences.UserPreferences;

public final class ProvideImageCache {
  public static UserPreferences provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserPreferences());
  }
}
