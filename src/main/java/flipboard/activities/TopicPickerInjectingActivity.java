/*
 * Injects a TopicPickerActivity's dependencies through the component the activity exposes. The
 * injection is started by a context-available listener that the constructor registers. androidx
 * runs that listener at the start of ComponentActivity.onCreate, so injected fields are ready
 * before subclass code that follows super.onCreate.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Injects the TopicPickerActivity once its context is available.
 */
public abstract class TopicPickerInjectingActivity extends BaseActivity {
    private boolean injected = false;

    TopicPickerInjectingActivity() {
        super();
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                TopicPickerInjectingActivity.this.inject();
            }
        });
    }

    @Override protected void inject() {
        // The flag keeps injection to a single run if inject() is called again.
        if (!injected) {
            injected = true;
            ((TopicPickerInjector) ((dagger.hilt.internal.GeneratedComponentManager<?>) dagger.hilt.internal.UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((TopicPickerActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }
}
