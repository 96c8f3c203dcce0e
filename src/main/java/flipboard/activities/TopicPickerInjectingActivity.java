package flipboard.activities;

import android.content.Context;

import e.b_2;

/**
 * Injects the TopicPickerActivity once its context is available.
 */
public abstract class TopicPickerInjectingActivity extends BaseActivity {
    private boolean injected = false;

    /**
     * The listener is registered at construction so it is in place before the context becomes
     * available.
     */
    TopicPickerInjectingActivity() {
        super();
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                TopicPickerInjectingActivity.this.inject();
            }
        });
    }

    /**
     * Runs once; the injected object must be a TopicPickerActivity, or the cast throws.
     */
    @Override protected void inject() {
        if (!injected) {
            injected = true;
            ((TopicPickerInjector) ((di.c_2) di.e_2.a(this)).y()).inject((TopicPickerActivity) di.e_2.a(this));
        }
    }
}
