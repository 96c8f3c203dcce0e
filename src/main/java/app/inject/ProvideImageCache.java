package app.inject;

import preferences.UserPreferences;

public final class ProvideImageCache implements vl.a_2 {
  public static UserPreferences provide() {
    // Returns the module's default provider, typed here as UserPreferences.
    return ei.b_2.c(AppModule.INSTANCE.getDefaultProvider());
  }
}
