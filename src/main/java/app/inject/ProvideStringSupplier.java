/*
 * Returns the module's supplier of the community guidelines URL, rejecting a null supplier.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

public final class ProvideStringSupplier {
  public static Function0<String> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCommunityGuidelinesUrl());
  }
}
