/*
 * Returns the module's user-sync action, a no-argument function returning Unit, and rejects a null
 * result.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProvideVoidSupplier {
  public static Function0<Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserSync());
  }
}
