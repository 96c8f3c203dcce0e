/*
 * Injects a SectionActivity's dependencies through the component the activity itself exposes. The
 * injection is triggered by a context-available listener that the constructor registers. androidx
 * dispatches that listener at the start of ComponentActivity.onCreate, so fields are filled before
 * any subclass code that runs after super.onCreate.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Injects the SectionActivity once its context is available.
 */
public abstract class SectionInjectingActivity extends BaseActivity {
    private boolean injected = false;

    SectionInjectingActivity() {
        super();
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                SectionInjectingActivity.this.inject();
            }
        });
    }

    @Override protected void inject() {
        // The flag limits injection to one run even if inject() is called again.
        if (!injected) {
            injected = true;
            ((SectionActivityCallback) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((SectionActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }
}
