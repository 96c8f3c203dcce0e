/*
 * Returns the module's report submitter, a function of a Context and four strings that returns
 * Unit, and rejects null.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.Unit;
import kotlin.jvm.functions.Function5;

import android.content.Context;

public final class ProvideFiveArgFunction {
  public static Function5<Context, String, String, String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReportSubmitter());
  }
}
