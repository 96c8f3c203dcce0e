/*
 * Returns the module's String-to-Boolean function for the logged-in service check, and throws if
 * the module returns null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function1;

public final class ProvideBooleanFunction {
  public static Function1<String, Boolean> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIsServiceLoggedIn());
  }
}
