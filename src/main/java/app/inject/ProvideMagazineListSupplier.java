/*
 * Returns the module's supplier of contributor magazines as a List, throwing a
 * NullPointerException when the module returns null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

import com.flipboard.data.models.Magazine;
import java.util.List;

public final class ProvideMagazineListSupplier {
  public static Function0<List<Magazine>> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideContributorMagazines());
  }
}
