/*
 * Hooks dependency injection for the account login activity into context availability: the
 * constructor registers a listener, and once a context exists inject() asks the Hilt component,
 * used as a CommonActivityInjector, to populate this AccountLoginActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class AccountLoginActivityBase extends BaseActivity {
  private boolean injected2 = false;

  AccountLoginActivityBase() {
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
    // The flag keeps injection to one pass per instance.
    if (!injected2) {
      injected2 = true;
      ((CommonActivityInjector) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((flipboard.activities.AccountLoginActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }
}
