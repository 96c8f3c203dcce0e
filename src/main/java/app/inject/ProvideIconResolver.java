package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ProvideIconResolver {
  /**
   * Forwards the context to the module's avatar provider, then through Preconditions.checkNotNullFromProvides.
   */
  public static Function2<String, Integer, Drawable> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAvatarDrawable(context));
  }
}
