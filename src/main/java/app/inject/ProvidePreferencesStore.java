/*
 * Builds the ServerConfig from the app's SharedPreferences through the shared module. A null
 * result throws a NullPointerException.
 */
package app.inject;

import dagger.internal.Preconditions;

import android.content.SharedPreferences;

import config.ServerConfig;

public final class ProvidePreferencesStore {
  public static ServerConfig provide(SharedPreferences appPreferences) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServerConfig(appPreferences));
  }
}
