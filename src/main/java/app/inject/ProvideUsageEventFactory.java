/*
 * Returns the module's factory that builds a UsageEvent from a category, an action and two
 * strings, rejecting null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function4;

import flipboard.toolbox.usage.UsageEvent;

public final class ProvideUsageEventFactory {
  public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUsageEventFactory());
  }
}
