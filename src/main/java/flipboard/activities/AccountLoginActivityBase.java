package flipboard.activities;

import android.content.Context;

import e.ContextReadyListener;

public abstract class AccountLoginActivityBase extends BaseActivity {
  private boolean injected2 = false;

  /**
   * Injection is hooked to the point where a context first becomes available.
   */
  AccountLoginActivityBase() {
    registerInjectionListener();
  }

  private void registerInjectionListener() {
    addOnContextAvailableListener(new ContextReadyListener() {
      @Override
      public void onContextReady(Context v) {
        injectIfNeeded();
      }
    });
  }

  /**
   * Runs the login-specific injection at most once, even if called again.
   */
  @Override
  protected void injectIfNeeded() {
    if (!injected2) {
      injected2 = true;
      ((AccountLoginActivityInjector) ((di.ComponentHolder) di.Casts.cast(this)).generatedComponent()).inject((flipboard.activities.AccountLoginActivity) di.Casts.cast(this));
    }
  }
}
