package app.inject;

import app.sectioncover.SectionCoverView;
import tasks.TaskInjectors;

/**
 * Lists ApplicationInjector, the type HiltApplicationBase.inject casts the component to.
 */
public abstract class SingletonComponentBase implements xh.a_2.a_3, dagger.hilt.android.internal.managers.b_2.b_3, di.a_2, ApplicationInjector, SectionCoverView.SubscribeClientProvider, TaskInjectors.HelperEntry {
}
