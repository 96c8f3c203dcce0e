/*
 * Triggers dependency injection for the first-launch cover activity once it has a context: the
 * constructor registers a listener whose callback runs inject(), which casts the Hilt component to
 * FirstLaunchCoverInjector and injects this FirstLaunchCoverActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class FirstLaunchCoverActivityBase extends BaseActivity {
  private boolean injected3 = false;

  FirstLaunchCoverActivityBase() {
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
    // Only the first call injects; later calls return at once.
    if (!injected3) {
      injected3 = true;
      ((flipboard.activities.FirstLaunchCoverInjector) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((flipboard.activities.FirstLaunchCoverActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
