package app.inject;

import android.content.Context;

public final class ProvideContextStringSupplier implements vl.a_2 {
  /**
   * Forwards the context to the module's account name lookup, then through ei.b_2.c.
   */
  public static im.a_2<String> provide(Context context) {
    return ei.b_2.c(AppModule.INSTANCE.getAccountName(context));
  }
}
