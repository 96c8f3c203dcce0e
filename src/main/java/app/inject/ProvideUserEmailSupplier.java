package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

public final class ProvideUserEmailSupplier {
  /**
   * Supplies the module's user email supplier, passed through Preconditions.checkNotNullFromProvides.
   */
  public static Function0<String> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserEmail());
  }
}
