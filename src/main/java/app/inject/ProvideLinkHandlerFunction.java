package app.inject;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

public final class ProvideLinkHandlerFunction implements vl.a_2 {
  /**
   * Supplies the module's section link opener taking context, link and a string.
   */
  public static im.q_2<Context, ValidSectionLink, String, wl.l0_2> provide() {
    return ei.b_2.c(AppModule.INSTANCE.getSectionLinkOpener());
  }
}
