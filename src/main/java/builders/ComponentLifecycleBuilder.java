/*
 * Hilt view-model component builder mapped onto setter-named methods: the savedStateHandle and
 * viewModelLifecycle defaults forward to setSavedStateHandle and setComponent, so an
 * implementation supplies only those two setters and build().
 */
package builders;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

public interface ComponentLifecycleBuilder extends ViewModelComponentBuilder {

    ComponentLifecycleBuilder setComponent(ViewModelLifecycle component);

    ComponentLifecycleBuilder setSavedStateHandle(SavedStateHandle lifecycleOwner);

    ViewModelComponent build();

    @Override
    default ComponentLifecycleBuilder savedStateHandle(SavedStateHandle handle) {
        return setSavedStateHandle(handle);
    }

    /**
     * Like the handle default, this returns the setter's result, so calls stay chainable.
     */
    @Override
    default ComponentLifecycleBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
        return setComponent(lifecycle);
    }
}
