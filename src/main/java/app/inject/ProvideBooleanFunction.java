package app.inject;

public final class ProvideBooleanFunction implements vl.a_2 {
  /**
   * Supplies the module's logged-in check function, keyed by a String argument.
   */
  public static im.l_2<String, Boolean> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getServiceLoggedInCheck());
  }
}
