package app.inject;

public final class ProvideBooleanSupplier implements vl.a_2 {
  /**
   * Supplies the module's email confirmed flag as a Boolean supplier.
   */
  public static im.a_2<Boolean> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getEmailConfirmed());
  }
}
