package app.inject;

public final class ProvideTwoStringAction implements vl.a_2 {
  /**
   * Supplies the module's credentials saver, which takes two String arguments.
   */
  public static im.p_2<String, String, wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getCredentialsSaver());
  }
}
