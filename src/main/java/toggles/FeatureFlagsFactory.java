package toggles;

import android.content.Context;

import features.FeatureFlags;

public final class FeatureFlagsFactory {
    /**
     * The feature flags are one object over the global settings, so the context is not needed.
     */
    public static FeatureFlags provide(Context context) {
        return FeatureFlags.INSTANCE;
    }
}
