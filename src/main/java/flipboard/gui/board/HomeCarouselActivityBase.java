package flipboard.gui.board;

import android.content.Context;

import di.Casts;
import di.ComponentHolder;

import e.ContextAvailableListener;

import flipboard.activities.BaseActivity;

/**
 * Injection is registered in the constructor so it runs once a context is available; the flag
 * makes every later call do nothing.
 */
public abstract class HomeCarouselActivityBase extends BaseActivity {
    private boolean injected8 = false;

    HomeCarouselActivityBase() {
        _init();
    }

    private void _init() {
        addOnContextAvailableListener(new ContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                injectDependencies();
            }
        });
    }

    @Override
    protected void injectDependencies() {
        // Requires this to be a HomeCarouselActivity whose component implements
        // HomeCarouselInjector, or the casts fail.
        if (!injected8) {
            injected8 = true;
            ((HomeCarouselInjector) ((ComponentHolder) Casts.unchecked(this)).getComponent())
                .inject((HomeCarouselActivity) Casts.unchecked(this));
        }
    }
}
