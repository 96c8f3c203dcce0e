/*
 * Abstract app-wide component type joining Hilt's singleton-level entry points with the
 * Application injector, the section cover subscribe-client provider and the task helper entry.
 */
package app.inject;

import app.sectioncover.SectionCoverView;
import tasks.TaskInjectors;

public abstract class SingletonComponentBase implements dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint, dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent, ApplicationInjector, SectionCoverView.SubscribeClientProvider, TaskInjectors.HelperEntry {
}
