/*
 * Returns the module's share-text function, which takes three strings, and fails with a
 * NullPointerException on null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ProvideFourArgFunction {
  public static Function3<String, String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideShareText());
  }
}
