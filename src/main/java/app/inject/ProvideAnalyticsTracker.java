/*
 * Static provider that returns the module's AppInfo and throws a NullPointerException if the
 * module yields null.
 */
package app.inject;

import dagger.internal.Preconditions;

import config.AppInfo;

public final class ProvideAnalyticsTracker {
  public static AppInfo provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppInfo());
  }
}
