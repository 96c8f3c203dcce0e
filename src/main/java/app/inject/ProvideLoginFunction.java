/*
 * Returns the module's login launcher as a four-argument function whose last argument is a Boolean
 * callback.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import android.content.Context;

public final class ProvideLoginFunction {
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Function4<Context, String, String, Function1<? super Boolean, Unit>, Unit> provide() {
    // The raw Function4 cast bypasses generic checking, so the callback's parameter type is not
    // verified at runtime.
    return (Function4) Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLoginLauncher());
  }
}
