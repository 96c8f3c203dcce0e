package app.inject;

public final class ProvideStringPairAction implements vl.a_2 {
  /**
   * Supplies the module's social activity updater, which takes two String arguments.
   */
  public static im.p_2<String, String, wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getSocialActivityUpdater());
  }
}
