package flipboard.activities;

import android.content.Context;

import e.b_2;

/**
 * Injects the SectionActivity once its context is available.
 */
public abstract class SectionInjectingActivity extends BaseActivity {
    private boolean injected = false;

    /**
     * The listener is registered at construction so it is in place before the context becomes
     * available.
     */
    SectionInjectingActivity() {
        super();
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                SectionInjectingActivity.this.inject();
            }
        });
    }

    /**
     * Runs once; the injected object must be a SectionActivity, or the cast throws.
     */
    @Override protected void inject() {
        if (!injected) {
            injected = true;
            ((SectionActivityCallback) ((di.c_2) di.e_2.a(this)).y()).inject((SectionActivity) di.e_2.a(this));
        }
    }
}
