package app.inject;

public final class ProvideStringMapper implements vl.a_2 {
  /**
   * Static entry point that hands back the module's account token through ei.b_2.c.
   */
  public static im.l_2<String, String> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getAccountToken());
  }
}
