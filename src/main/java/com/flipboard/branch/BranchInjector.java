package com.flipboard.branch;

/**
 * Injection contract that takes a BranchLaunchActivity and injects that activity.
 */
public interface BranchInjector {
    void inject(BranchLaunchActivity activity);
}
