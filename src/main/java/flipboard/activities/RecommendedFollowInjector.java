/*
 * Declares the one method through which a RecommendedFollowActivity gets its dependencies
 * injected.
 */
package flipboard.activities;

public interface RecommendedFollowInjector {
    /**
     * Injects the activity.
     */
    void inject(RecommendedFollowActivity activity);
}
