package app.inject;

import analytics.AnalyticsTracker;

public final class ProvideAnalyticsTracker implements vl.a_2 {
  /**
   * Returns the module's app info, typed here as an AnalyticsTracker.
   */
  public static AnalyticsTracker provide() {
    return ei.b_2.c(AppModule.INSTANCE.getAppInfo());
  }
}
