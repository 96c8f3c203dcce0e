package builders;

import android.app.Activity;

import components.ActivityComponent;

public interface ActivityBuilder {

    /**
     * Returns the builder, so the activity can be set in a chain before build.
     */
    ActivityBuilder setActivity(Activity activity);

    ActivityComponent build();
}
