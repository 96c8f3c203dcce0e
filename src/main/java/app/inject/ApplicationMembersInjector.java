package app.inject;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.AppService;

public final class ApplicationMembersInjector {
  /**
   * Assigns the field directly, so FlipboardApplication must leave it non-private.
   */
  public static void injectDataService(FlipboardApplication instance, AppService dataService) {
    instance.dataService = dataService;
  }

  /**
   * The given function ends up in networkConfigInitializationFunc, despite the parameter name.
   */
  public static void injectCrashHandler(FlipboardApplication instance,
      im.l_2<Application, wl.l0_2> crashHandler) {
    instance.networkConfigInitializationFunc = crashHandler;
  }
}
