/*
 * Creates the BranchProvider by calling createBranch on the supplied factory rather than the
 * shared module. It forwards the context, app preferences, exception reporter and share-intent
 * function in that order. A null result throws a NullPointerException through Dagger's
 * Preconditions.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.flipboard.branch.BranchProvider;
import com.flipboard.data.models.BranchProperties;
import app.reporting.ExceptionReporter;

public final class ProvideBranchLinkHandler {
  public static BranchProvider provide(BranchFactory factory, Context context,
      SharedPreferences appPreferences, ExceptionReporter reporter,
      Function2<String, BranchProperties, Intent> shareIntent) {
    return Preconditions.checkNotNullFromProvides(factory.createBranch(context, appPreferences, reporter, shareIntent));
  }
}
