/*
 * Declares the single hook through which the application object receives its injected fields.
 */
package app.inject;

import flipboard.app.FlipboardApplication;

public interface ApplicationInjector {
  void inject(FlipboardApplication target);
}
