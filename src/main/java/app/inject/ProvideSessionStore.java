/*
 * Returns the module's ExceptionReporter. Dagger's Preconditions check turns a null result into a
 * NullPointerException.
 */
package app.inject;

import dagger.internal.Preconditions;

import app.reporting.ExceptionReporter;

public final class ProvideSessionStore {
  public static ExceptionReporter provide() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideExceptionReporter());
  }
}
