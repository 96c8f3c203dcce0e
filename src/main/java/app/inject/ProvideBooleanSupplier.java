/*
 * Returns the module's Boolean supplier for email confirmation, and rejects null with a
 * NullPointerException.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

public final class ProvideBooleanSupplier {
  public static Function0<Boolean> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIsEmailConfirmed());
  }
}
