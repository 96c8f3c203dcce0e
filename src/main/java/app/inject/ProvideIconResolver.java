package app.inject;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ProvideIconResolver implements vl.a_2 {
  /**
   * Forwards the context to the module's avatar provider, then through ei.b_2.c.
   */
  public static im.p_2<String, Integer, Drawable> provide(Context context) {
    return ei.b_2.c(AppModule.INSTANCE.getAvatarProvider(context));
  }
}
