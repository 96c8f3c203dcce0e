/*
 * Builds the FlipboardManager by passing the context, the network interceptor list, the Branch
 * provider and the user repository unchanged to the shared module. If the module returns null,
 * Dagger's Preconditions check throws a NullPointerException.
 */
package app.inject;

import dagger.internal.Preconditions;

import android.content.Context;

import com.flipboard.branch.BranchProvider;
import flipboard.service.FlipboardManager;
import java.util.List;
import okhttp3.Interceptor;
import user.UserRepository;

public final class ProvideAppService {
  public static FlipboardManager provide(Context context,
      List<Interceptor> networkInterceptors, BranchProvider app, UserRepository store) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlipboardManager(context, networkInterceptors, app, store));
  }
}
