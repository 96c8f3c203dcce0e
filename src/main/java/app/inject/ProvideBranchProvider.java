package app.inject;

import com.flipboard.branch.BranchProviderFactory;

public final class ProvideBranchProvider implements vl.a_2 {
  /**
   * Returns the module's branch provider factory, passed through ei.b_2.c.
   */
  public static BranchProviderFactory provide() {
    return ei.b_2.c(AppModule.INSTANCE.getBranchProvider());
  }
}
