package builders;

import androidx.fragment.app.Fragment;

import components.FragmentComponent;

public interface FragmentBuilder {

    /**
     * Returns the builder, so the fragment can be set in a chain before build.
     */
    FragmentBuilder setFragment(Fragment fragment);

    FragmentComponent build();
}
