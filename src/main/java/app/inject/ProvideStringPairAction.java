/*
 * Returns the module's social activity updater, an action on two strings, and throws if the module
 * returns null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProvideStringPairAction {
  public static Function2<String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSocialActivityUpdater());
  }
}
