package app.inject;

public final class ProvideVoidSupplier implements vl.a_2 {
  /**
   * Supplies the module's user sync action as a supplier.
   */
  public static im.a_2<wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getUserSyncAction());
  }
}
