/*
 * Injects the home carousel activity's dependencies once its context becomes available: it casts
 * itself to a Hilt generated component manager, takes the generated component as a
 * HomeCarouselInjector and passes itself in as the HomeCarouselActivity.
 */
package flipboard.gui.board;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import flipboard.activities.BaseActivity;

public abstract class HomeCarouselActivityBase extends BaseActivity {
    private boolean injected8 = false;

    HomeCarouselActivityBase() {
        _init();
    }

    private void _init() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                injectDependencies();
            }
        });
    }

    @Override
    protected void injectDependencies() {
        // The flag makes injection run at most once, even if injectDependencies is called again
        // after the context listener has run.
        if (!injected8) {
            injected8 = true;
            ((HomeCarouselInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent())
                .inject((HomeCarouselActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
