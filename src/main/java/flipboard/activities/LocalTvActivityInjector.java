/*
 * Injection contract that FlipboardLocalTvActivityBase casts its Hilt component to.
 */
package flipboard.activities;

public interface LocalTvActivityInjector {
    void injectLocalTvActivity(FlipboardLocalTvActivity activity);
}
