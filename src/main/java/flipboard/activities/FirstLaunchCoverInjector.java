/*
 * Declares the one method through which a FirstLaunchCoverActivity gets its dependencies injected.
 */
package flipboard.activities;

public interface FirstLaunchCoverInjector {
    /**
     * Injects the activity.
     */
    void inject(FirstLaunchCoverActivity activity);
}
