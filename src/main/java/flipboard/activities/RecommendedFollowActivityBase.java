/*
 * Triggers injection for the recommended-follow activity once a context is available: the
 * constructor's listener calls inject(), which casts the Hilt component to
 * RecommendedFollowInjector and injects this RecommendedFollowActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class RecommendedFollowActivityBase extends BaseActivity {
  private boolean injected5 = false;

  RecommendedFollowActivityBase() {
    registerInjectionListener();
  }

  private void registerInjectionListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context v) {
        inject();
      }
    });
  }

  @Override
  protected void inject() {
    // injected5 makes every call after the first a no-op, so injection runs at most once.
    if (!injected5) {
      injected5 = true;
      ((RecommendedFollowInjector) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((flipboard.activities.RecommendedFollowActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
