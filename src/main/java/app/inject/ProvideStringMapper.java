package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function1;

public final class ProvideStringMapper {
  /**
   * Static entry point that hands back the module's account token through Preconditions.checkNotNullFromProvides.
   */
  public static Function1<String, String> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAccountProfileImageUrl());
  }
}
