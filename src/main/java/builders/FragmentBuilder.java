/*
 * Hilt fragment-component builder whose fragment() default forwards to setFragment, so an
 * implementation supplies only setFragment and build().
 */
package builders;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;

public interface FragmentBuilder extends FragmentComponentBuilder {

    FragmentBuilder setFragment(Fragment fragment);

    FragmentComponent build();

    @Override
    default FragmentBuilder fragment(Fragment fragment) {
        return setFragment(fragment);
    }
}
