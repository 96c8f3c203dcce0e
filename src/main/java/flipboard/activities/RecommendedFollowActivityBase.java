package flipboard.activities;

import android.content.Context;

import e.ContextReadyListener;

public abstract class RecommendedFollowActivityBase extends BaseActivity {
  private boolean injected5 = false;

  /**
   * Injection is hooked to the point where a context first becomes available.
   */
  RecommendedFollowActivityBase() {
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
   * Runs the recommended-follow injection at most once, even if called again.
   */
  @Override
  protected void injectIfNeeded() {
    if (!injected5) {
      injected5 = true;
      ((RecommendedFollowInjector) ((di.ComponentHolder) di.Casts.cast(this)).generatedComponent()).inject((flipboard.activities.RecommendedFollowActivity) di.Casts.cast(this));
    }
  }
}
