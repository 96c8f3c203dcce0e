package app.inject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.flipboard.branch.BranchProvider;
import com.flipboard.data.models.BranchProperties;
import app.reporting.ExceptionReporter;

public final class ProvideBranchLinkHandler implements vl.a_2 {
  /**
   * All five arguments go unchanged to the factory; this class holds no state of its own.
   */
  public static BranchProvider provide(BranchFactory factory, Context context,
      SharedPreferences appPreferences, ExceptionReporter reporter,
      im.p_2<String, BranchProperties, Intent> shareIntent) {
    return ei.b_2.c(factory.createBranch(context, appPreferences, reporter, shareIntent));
  }
}
