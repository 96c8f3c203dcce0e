package app.inject;

public final class ProvideStringSupplier implements vl.a_2 {
  /**
   * Supplies the community guidelines URL supplier from the shared module instance.
   */
  public static im.a_2<String> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getCommunityGuidelinesUrl());
  }
}
