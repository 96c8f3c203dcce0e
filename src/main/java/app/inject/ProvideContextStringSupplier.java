package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function0;

import android.content.Context;

public final class ProvideContextStringSupplier {
  /**
   * Forwards the context to the module's account name lookup, then through Preconditions.checkNotNullFromProvides.
   */
  public static Function0<String> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAccountName(context));
  }
}
