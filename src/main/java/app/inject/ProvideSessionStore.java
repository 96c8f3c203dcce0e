package app.inject;

import app.reporting.ExceptionReporter;

public final class ProvideSessionStore implements vl.a_2 {
  /**
   * Returns the module's error reporter, typed as an ExceptionReporter.
   */
  public static ExceptionReporter provide() {
    return ei.b_2.c(AppModule.INSTANCE.getErrorReporter());
  }
}
