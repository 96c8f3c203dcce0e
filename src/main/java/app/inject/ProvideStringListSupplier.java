package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

import java.util.List;

public final class ProvideStringListSupplier {
  /**
   * Supplies the muted author list from the shared module through Preconditions.checkNotNullFromProvides.
   */
  public static Function0<List<String>> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMutedAuthors());
  }
}
