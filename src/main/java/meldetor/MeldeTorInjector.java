package meldetor;

import meldetor.ui.MeldeTorInstanceSelectorFragment;

/**
 * Injection contract of the instance selector fragment.
 */
public interface MeldeTorInjector {
    void inject(MeldeTorInstanceSelectorFragment fragment);
}
