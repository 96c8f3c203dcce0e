package flipboard.activities;

/**
 * Injection contract of the activities without an injector of their own.
 */
public interface CommonActivityInjector {
    void inject(FlipboardActivity activity);

    void inject(AccountLoginActivity activity);
}
