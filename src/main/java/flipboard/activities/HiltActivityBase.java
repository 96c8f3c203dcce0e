/*
 * Base for Hilt-managed activities: it lazily creates one ActivityComponentManager per instance,
 * exposes its component through generatedComponent(), and injects this FlipboardActivity through
 * ActivityInjector once the activity's context becomes available. It also wraps the default
 * ViewModel factory with Hilt's activity factory.
 */
package flipboard.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import androidx.activity.contextaware.OnContextAvailableListener;

abstract class HiltActivityBase extends AppCompatActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
  private final Object lock = new Object();

  /**
   * Volatile so the double-checked read in getComponentManager sees a fully built manager from
   * other threads.
   */
  private volatile ActivityComponentManager componentManager;

  private boolean injected = false;

  HiltActivityBase() {
    registerInjectionListener();
  }

  private void registerInjectionListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context v) {
        injectIfNeeded();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  public final ActivityComponentManager getComponentManager() {
    // The first check skips the lock once the manager exists; the second, under the lock, stops
    // two threads from each creating one.
    if (componentManager == null) {
      synchronized (lock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  protected void injectIfNeeded() {
    // Set before injecting, so a second callback does nothing.
    if (!injected) {
      injected = true;
      ((ActivityInjector) generatedComponent()).injectActivity((flipboard.activities.FlipboardActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory(
      ) {
    return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
