/*
 * Hilt activity-component builder whose activity() default forwards to setActivity, so an
 * implementation supplies only setActivity and build().
 */
package builders;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

public interface ActivityBuilder extends ActivityComponentBuilder {

    ActivityBuilder setActivity(Activity activity);

    ActivityComponent build();

    @Override
    default ActivityBuilder activity(Activity activity) {
        return setActivity(activity);
    }
}
