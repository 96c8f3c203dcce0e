/*
 * Triggers injection for the local TV activity once a context is available: the listener
 * registered in the constructor calls inject(), which hands this FlipboardLocalTvActivity to the
 * Hilt component's LocalTvActivityInjector.injectLocalTvActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class FlipboardLocalTvActivityBase extends BaseActivity {
  private boolean injected4 = false;

  FlipboardLocalTvActivityBase() {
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
    // Guarded by injected4 so the component injects at most once per instance.
    if (!injected4) {
      injected4 = true;
      ((flipboard.activities.LocalTvActivityInjector) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).injectLocalTvActivity((flipboard.activities.FlipboardLocalTvActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
