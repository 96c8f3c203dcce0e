package com.flipboard.branch;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;

/**
 * Joins BranchLaunchActivity to the app's Hilt components, as LaunchActivityBase joins the launch
 * activity: it owns the activity component, injects the activity once its context is ready and
 * gives its view models the Hilt factory.
 */
public abstract class BranchLaunchActivityBase extends ComponentActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
  private final ActivityComponentManager componentManager = new ActivityComponentManager(this);

  BranchLaunchActivityBase() {
    addOnContextAvailableListener((Context context) ->
        ((BranchInjector) generatedComponent()).inject((BranchLaunchActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)));
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
