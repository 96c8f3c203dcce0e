package flipboard.activities;

/**
 * Injection contract that takes a LaunchActivity and injects that activity.
 */
public interface LaunchInjector {
    /**
     * Injects the activity.
     */
    void inject(LaunchActivity activity);
}
