package app.inject;

import remoteconfig.RemoteConfig;

public final class ProvideRemoteConfig implements vl.a_2 {
  /**
   * Returns the module's service display name provider, typed as RemoteConfig.
   */
  public static RemoteConfig provide() {
    return ei.b_2.c(AppModule.INSTANCE.getServiceDisplayNameProvider());
  }
}
