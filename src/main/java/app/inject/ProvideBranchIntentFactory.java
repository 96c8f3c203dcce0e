/*
 * Hands the context to the module's invite-intent factory and returns the resulting function,
 * which maps a string and BranchProperties to an Intent. A null result throws.
 */
package app.inject;

import dagger.internal.Preconditions;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.content.Intent;

import com.flipboard.data.models.BranchProperties;

public final class ProvideBranchIntentFactory {
  public static Function2<String, BranchProperties, Intent> provide(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideInviteIntent(context));
  }
}
