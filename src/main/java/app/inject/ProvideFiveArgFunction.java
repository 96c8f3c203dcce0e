package app.inject;

import android.content.Context;

public final class ProvideFiveArgFunction implements vl.a_2 {
  /**
   * Supplies the module's report submitter, taking a context and four strings.
   */
  public static im.s_2<Context, String, String, String, String, wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getReportSubmitter());
  }
}
