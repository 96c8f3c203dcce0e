package app.inject;

import android.content.Context;

public final class ProvideLoginFunction implements vl.a_2 {
  public static im.r_2<Context, String, String, im.l_2<Boolean, wl.l0_2>, wl.l0_2> provide() {
    // Supplies the module's login launcher; its last argument receives a Boolean.
    return ei.b_2.c(AppModule.INSTANCE.getLoginLauncher());
  }
}
