package app.inject;

import android.content.SharedPreferences;

import analytics.PreferencesStore;

public final class ProvidePreferencesStore implements vl.a_2 {
  /**
   * Passes the app preferences unchanged to the module's server config factory.
   */
  public static PreferencesStore provide(SharedPreferences appPreferences) {
    return ei.b_2.c(AppModule.INSTANCE.createServerConfig(appPreferences));
  }
}
