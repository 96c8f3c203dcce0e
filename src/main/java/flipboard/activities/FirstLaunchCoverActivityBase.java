package flipboard.activities;

import android.content.Context;

import e.ContextReadyListener;

public abstract class FirstLaunchCoverActivityBase extends BaseActivity {
  private boolean injected3 = false;

  /**
   * Injection is hooked to the point where a context first becomes available.
   */
  FirstLaunchCoverActivityBase() {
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
   * Runs the cover-activity injection at most once, even if called again.
   */
  @Override
  protected void injectIfNeeded() {
    if (!injected3) {
      injected3 = true;
      ((flipboard.activities.FirstLaunchCoverInjector) ((di.ComponentHolder) di.Casts.cast(this)).generatedComponent()).inject((flipboard.activities.FirstLaunchCoverActivity) di.Casts.cast(this));
    }
  }
}
