package app.inject;

public final class ProvideUserEmailSupplier implements vl.a_2 {
  /**
   * Supplies the module's user email supplier, passed through ei.b_2.c.
   */
  public static im.a_2<String> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getUserEmail());
  }
}
