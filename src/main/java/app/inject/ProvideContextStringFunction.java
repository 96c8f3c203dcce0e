package app.inject;

import android.content.Context;

public final class ProvideContextStringFunction implements vl.a_2 {
  /**
   * Supplies the launch intent starter bound to the given context.
   */
  public static im.l_2<String, wl.l0_2> provide(Context context) {
    return ei.b_2.c(AppModule.INSTANCE.getLaunchIntentStarter(context));
  }
}
