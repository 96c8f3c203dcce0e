/*
 * Abstract base type that gathers, in one declaration, Hilt's activity-level component contracts
 * and the app's activity-scoped injector and callback interfaces.
 */
package app.inject;

import com.flipboard.branch.BranchInjector;
import flipboard.activities.ActivityInjector;
import flipboard.activities.CommonActivityInjector;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.LaunchInjector;
import flipboard.activities.LocalTvActivityInjector;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.SectionActivityCallback;
import flipboard.activities.TopicPickerInjector;
import flipboard.gui.board.HomeCarouselInjector;

/**
 * It declares no members of its own. A concrete subclass must supply every method of the listed
 * interfaces, and any object of this type can be cast to each of them.
 */
public abstract class ActivityComponentBase implements BranchInjector, dagger.hilt.android.components.ActivityComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint, dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent, CommonActivityInjector, FirstLaunchCoverInjector, ActivityInjector, LocalTvActivityInjector, LaunchInjector, RecommendedFollowInjector, SectionActivityCallback, TopicPickerInjector, HomeCarouselInjector {
}
