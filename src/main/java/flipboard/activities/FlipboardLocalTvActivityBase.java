package flipboard.activities;

import android.content.Context;

import e.ContextReadyListener;

public abstract class FlipboardLocalTvActivityBase extends BaseActivity {
  private boolean injected4 = false;

  /**
   * Injection is hooked to the point where a context first becomes available.
   */
  FlipboardLocalTvActivityBase() {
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
   * Runs the local TV injection at most once, even if called again.
   */
  @Override
  protected void injectIfNeeded() {
    if (!injected4) {
      injected4 = true;
      ((flipboard.activities.LocalTvActivityInjector) ((di.ComponentHolder) di.Casts.cast(this)).generatedComponent()).injectLocalTvActivity((flipboard.activities.FlipboardLocalTvActivity) di.Casts.cast(this));
    }
  }
}
