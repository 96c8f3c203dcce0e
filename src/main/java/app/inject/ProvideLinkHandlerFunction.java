/*
 * Returns the module's section launcher, a function taking a Context, a ValidSectionLink and a
 * string. A null result throws a NullPointerException.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

public final class ProvideLinkHandlerFunction {
  public static Function3<Context, ValidSectionLink, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSectionLauncher());
  }
}
