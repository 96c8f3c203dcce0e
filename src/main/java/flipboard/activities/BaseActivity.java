package flipboard.activities;

/**
 * Base of the activities that take injected members. Subclasses that inject override
 * {@link #inject()} or {@link #injectDependencies()} and call it once their context is available.
 */
public abstract class BaseActivity extends FlipboardActivity {

    /** Injects this activity's members; activities without injected members keep this no-op. */
    protected void inject() {
    }

    /** Injects dependencies the activity needs before its views are built; a no-op by default. */
    protected void injectDependencies() {
    }
}
