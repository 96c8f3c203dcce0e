/*
 * Injection contract that HiltActivityBase casts its component to, filling a FlipboardActivity.
 */
package flipboard.activities;

public interface ActivityInjector {
    void injectActivity(FlipboardActivity activity);
}
