/*
 * Hilt activity-retained component builder that only redeclares build(), which returns the
 * ActivityRetainedComponent.
 */
package builders;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;

public interface ResultBuilder extends ActivityRetainedComponentBuilder {

    ActivityRetainedComponent build();
}
