package app.inject;

import flipboard.toolbox.usage.UsageEvent;

public final class ProvideUsageEventFactory implements vl.a_2 {
  /**
   * Supplies the module's usage event factory, taking category, action and two strings.
   */
  public static im.r_2<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getUsageEventFactory());
  }
}
