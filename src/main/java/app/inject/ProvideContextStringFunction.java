/*
 * Gives the context to the module's app launcher and returns the resulting string-consuming
 * function, rejecting a null result.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.content.Context;

public final class ProvideContextStringFunction {
  public static Function1<String, Unit> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAppLauncher(context));
  }
}
