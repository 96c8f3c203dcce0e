package app.inject;

public final class ProvideFourArgFunction implements vl.a_2 {
  /**
   * Supplies the module's share launcher, which takes three String arguments.
   */
  public static im.q_2<String, String, String, wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getShareLauncher());
  }
}
