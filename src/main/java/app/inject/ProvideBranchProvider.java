package app.inject;

import dagger.internal.Preconditions;

import com.flipboard.branch.BranchLinkHandler;

public final class ProvideBranchProvider {
  /**
   * Returns the module's branch provider factory, passed through Preconditions.checkNotNullFromProvides.
   */
  public static BranchLinkHandler provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBranchLinkHandler());
  }
}
