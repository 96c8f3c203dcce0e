/*
 * Application base that builds the app's component when it is first requested and injects the
 * FlipboardApplication once, in onCreate. The component manager holds a supplier that creates
 * AppComponent with an application-context module bound to this instance, and generatedComponent
 * delegates to that manager.
 */
package app.inject;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import flipboard.app.FlipboardApplication;

public abstract class HiltApplicationBase extends Application implements GeneratedComponentManager<Object> {
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return AppComponent.builder()
          .applicationModule(new ApplicationContextModule(HiltApplicationBase.this))
          .build();
    }
  });

  public final ApplicationComponentManager getComponentManager() {
    return componentManager;
  }

  /**
   * Guards inject so that repeated calls, for example from a subclass, inject only once.
   */
  private boolean injected = false;

  protected void inject() {
    if (!injected) {
      injected = true;
      ((ApplicationInjector) generatedComponent()).inject((FlipboardApplication) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public void onCreate() {
    // Injection runs before super.onCreate so that the fields are set before the superclass
    // startup code runs.
    this.inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }
}
