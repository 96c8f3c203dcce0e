package builders;

import androidx.lifecycle.m0_2;

import core.Component;

import components.ComponentLifecycleComponent;

public interface ComponentLifecycleBuilder {

    /**
     * Both setters return the builder, so they can be chained before build.
     */
    ComponentLifecycleBuilder setComponent(Component component);

    ComponentLifecycleBuilder setLifecycleOwner(m0_2 lifecycleOwner);

    ComponentLifecycleComponent build();
}
