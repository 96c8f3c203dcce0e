/*
 * Injection contract that receives a SectionActivity to fill its dependencies.
 */
package flipboard.activities;

public interface SectionActivityCallback {
    void inject(SectionActivity activity);
}
