/*
 * Static setters that write dependencies straight into fields of a FlipboardApplication instance.
 * Each one takes the target and one value and assigns it without checks.
 */
package app.inject;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ApplicationMembersInjector {
  public static void injectDataService(FlipboardApplication instance, FlipboardManager dataService) {
    instance.flipboardService = dataService;
  }

  /**
   * The crashHandler argument is stored in networkConfigInitializationFunc.
   */
  public static void injectCrashHandler(FlipboardApplication instance,
      Function1<Application, Unit> crashHandler) {
    instance.networkConfigInitializationFunc = crashHandler;
  }
}
