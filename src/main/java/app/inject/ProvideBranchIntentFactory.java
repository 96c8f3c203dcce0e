package app.inject;

import android.content.Context;
import android.content.Intent;

import com.flipboard.data.models.BranchProperties;

public final class ProvideBranchIntentFactory implements vl.a_2 {
  /**
   * Builds the invite share intent function for the given context via the module.
   */
  public static im.p_2<String, BranchProperties, Intent> provide(Context context) {
    return ei.b_2.c(AppModule.INSTANCE.getInviteShareIntent(context));
  }
}
