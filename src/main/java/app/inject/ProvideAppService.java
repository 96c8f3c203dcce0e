package app.inject;

import android.content.Context;

import com.flipboard.branch.BranchProvider;
import config.ConfigStore;
import flipboard.service.AppService;
import interceptors.NetworkInterceptor;
import java.util.List;

public final class ProvideAppService implements vl.a_2 {
  /**
   * Context, interceptor list, branch provider and config store are passed unchanged to the
   * module.
   */
  public static AppService provide(Context context,
      List<NetworkInterceptor> networkInterceptors, BranchProvider app, ConfigStore store) {
    return ei.b_2.c(AppModule.INSTANCE.createAppService(context, networkInterceptors, app, store));
  }
}
