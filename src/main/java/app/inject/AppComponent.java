/*
 * Wires the application's object graph by hand and hands it out through four nested scopes:
 * application, retained activity, activity with its fragments, and view model.
 * AppComponent.builder().build() creates AppComponentImpl, which holds app-wide singletons as
 * DoubleCheck-wrapped SwitchingProviders that are only built on their first get().
 * retainedComponentBuilder() leads to ActivityRetainedCImpl, then through ActivityCBuilder to
 * BranchCImpl, then through FragmentCBuilder to FragmentCImpl. Each inner scope keeps references
 * to the outer ones and reads their provider fields directly. View models are built per
 * ViewModelCImpl from an 18-entry map keyed by class name.
 */
package app.inject;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import meldetor.ui.MeldeTorInstanceSelectorFragment;
import meldetor.MeldeTorViewModelKey;
import meldetor.ui.PixelfedRepository;

import retrofit2.Converter;

import builders.ActivityBuilder;
import builders.ComponentLifecycleBuilder;
import builders.FragmentBuilder;
import builders.ResultBuilder;

import com.flipboard.evsafen.CustomFeedRepository;
import com.flipboard.evsafen.CustomFeedViewModel;
import com.flipboard.evsafen.CustomFeedViewModelKey;
import com.flipboard.branch.BranchLinkHandler;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchProvider;
import com.flipboard.branch.BranchViewModel;
import com.flipboard.branch.BranchViewModelKey;
import com.flipboard.commentary.CommentaryRepository;
import com.flipboard.commentary.CommentaryViewModel;
import com.flipboard.commentary.FlipsCommentaryViewModel;
import com.flipboard.commentary.LikesCommentaryViewModel;
import com.flipboard.data.models.BranchProperties;
import com.flipboard.external.MeldeTorInstanceSelectorViewModel;
import com.flipboard.flip_compose.viewmodel.ZentaFenViewModel;
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel;
import com.flipboard.mentions.MentionsViewModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.commentary.CommentaryFactory;
import commentary.CommentaryViewModelKey;
import commentary.FlipsCommentaryViewModelKey;
import commentary.LikesCommentaryViewModelKey;

import config.LocaleProvider;
import config.ConfigCacheFactory;
import config.AppConfigProvider;
import config.DisplayConfigProvider;
import config.ConfigValuesFactory;
import config.ContributorSource;
import config.ContributorSourceFactory;
import config.ErrorReporter;
import config.ErrorReporterFactory;
import config.ServerConfig;
import config.RemoteConfig;
import config.RemoteConfigFactory;

import app.mastodon.connect.MastodonConnectFragment;
import connect.MastodonConnectInjector;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import core.ApplicationInterceptors;
import core.ContributorInterceptor;
import core.CrashHandlerProvider;
import core.HttpClientFactory;
import core.InterceptorSet;
import core.NetworkInterceptors;

import app.zentafen.ZentaFenDialog;
import zentafen.ZentaFenDialogInjector;

import app.gallenex.GalleNexDialog;
import gallenex.GalleNexViewModelKey;

import javax.inject.Provider;

import features.FeatureFlags;

import network.FlapApi;
import flap.FlapApiFactory;
import flap.FlapInterceptorFactory;
import network.FlapNetworkModule;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.AccountLoginViewModelKey;
import flipboard.activities.BaseActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FirstLaunchCoverViewModelKey;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.LaunchViewModelKey;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedFollowViewModelKey;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelKey;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.TopicPickerViewModelKey;
import flipboard.app.FlipboardApplication;
import flipboard.galleNex.GalleNexViewModel;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModel;
import flipboard.gui.MagazineInfoViewModelKey;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeViewModelKey;
import flipboard.service.FlipboardManager;

import flipcompose.FlippingPage;
import flipcompose.ZentaFenViewModelKey;
import flipcompose.MagazinePickerViewModelKey;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import mastodon.MastodonRepository;

import app.mentions.MentionsRepository;
import app.mentions.MentionsRepositoryFactory;
import mentions.MentionsViewModelKey;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import magazines.MagazineRepository;

import user.UserRepository;
import session.SessionStoreFactory;
import session.UserInfoProviderFactory;
import user.UserInfoProvider;

import app.settings.MagazineSubscriptionFragment;
import settings.MagazineSubscriptionInjector;
import app.settings.PushNotificationsFragment;
import settings.PushNotificationsInjector;

import storage.DataStoreProvider;
import storage.PreferencesProvider;
import storage.SecureStoreProvider;

import subscribe.NetworkModule;
import coremagazine.CoreMagazineRepository;
import subscribe.SubscribeClientFactory;

import toggles.FeatureFlagsFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dependency graph of the application, with builders for the retained, activity, view-model and fragment scopes.
 */
public final class AppComponent {

    /**
     * Creates a builder for the application graph.
     *
     * @return builder
     */
    public static Builder builder() {
        // Each call returns a new builder, so two graphs built this way share no singletons.
        return new Builder();
    }

    /**
     * Builder of the application graph.
     */
    public static final class Builder {

        /**
         * Only applicationModule has a setter, so build() always creates this and the other two
         * modules with their no-arg constructors.
         */
        private BranchFactory sessionModule;

        private ApplicationContextModule applicationModule;

        private FlapNetworkModule uiModule;

        private NetworkModule networkModule;

        /**
         * Sets the application module.
         *
         * @param applicationModule application module
         * @return this for chaining
         */
        public Builder applicationModule(ApplicationContextModule applicationModule) {
            // Rejecting null here makes the NullPointerException point at the caller that passed
            // it, not at build().
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        /**
         * Builds the graph; modules that were not set are created with defaults.
         *
         * @return component
         */
        public SingletonComponentBase build() {
            // Throws IllegalStateException when applicationModule was never set, because every
            // Context lookup in the graph reads it.
            Preconditions.checkBuilderRequirement(applicationModule, ApplicationContextModule.class);
            if (uiModule == null) {
                this.uiModule = new FlapNetworkModule();
            }
            if (sessionModule == null) {
                this.sessionModule = new BranchFactory();
            }
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            // The argument order is (application, ui, session, network), which differs from the
            // field order above.
            return new AppComponentImpl(applicationModule, uiModule, sessionModule, networkModule);
        }

        private Builder() {
        }
    }

    /**
     * Application scope: each singleton is created at most once per instance through DoubleCheck,
     * while the helper methods below build a new object on every call.
     */
    private static final class AppComponentImpl extends SingletonComponentBase {

        /**
         * The binding a field yields is fixed by the id it gets in initialize(), not by its name;
         * function2Provider uses id 0 and yields a FlipboardManager, function3Provider uses id 7
         * and yields the OkHttpClient.
         */
        private Provider<List<Interceptor>> interceptors;

        private Provider<SharedPreferences> provideSettingsProvider;

        /**
         * Id 2, a BranchProvider; this is the dependency most view models below share.
         */
        private Provider<BranchProvider> function1Provider;

        private Provider<SharedPreferences> provideDefaultSharedPrefsProvider;

        private Provider<UserRepository> function0Provider;

        private Provider<FlipboardManager> function2Provider;

        private Provider<CoreMagazineRepository> function2Provider2;

        private Provider<List<Interceptor>> listProvider;

        /**
         * Id 7; built from listProvider and interceptors, so both interceptor lists are created
         * before the first client.
         */
        private Provider<OkHttpClient> function3Provider;

        private Provider<ServerConfig> preferencesStoreProvider;

        private Provider<AppConfigProvider> function1Provider2;

        private Provider<SharedPreferences> provide;

        private Provider<RemoteConfig> provideProvider;

        private Provider<DisplayConfigProvider> function1Provider3;

        private Provider<ErrorReporter> provideProvider2;

        private Provider<LocaleProvider> function0Provider2;

        private Provider<UserInfoProvider> function3Provider2;

        private Provider<ContributorSource> function2Provider3;

        private Provider<FeatureFlags> features;

        private Provider<BranchLinkHandler> provideProvider4;

        private Provider<CommentaryRepository> function4Provider;

        private Provider<MagazineRepository> sectionStoreProvider;

        private Provider<MentionsRepository> mentionsRepository;

        /**
         * Handed to every SwitchingProvider so that its get() can reach the sibling provider
         * fields and modules.
         */
        private final AppComponentImpl self;

        private final ApplicationContextModule appModule;

        private final BranchFactory sessionModule;

        private final NetworkModule networkModule;

        private final FlapNetworkModule uiModule;

        /**
         * Only fields are set here and nothing is built; the first object is created by the first
         * get() or getAppServices() call.
         */
        AppComponentImpl(final ApplicationContextModule appModuleParam,
                         final FlapNetworkModule uiModuleParam,
                         final BranchFactory sessionModuleParam,
                         final NetworkModule networkModuleParam) {
            this.self = this;
            this.appModule = appModuleParam;
            this.sessionModule = sessionModuleParam;
            this.networkModule = networkModuleParam;
            this.uiModule = uiModuleParam;
            // Must run after the module fields are stored, because the providers read appModule,
            // sessionModule and networkModule when they build.
            initialize(appModuleParam, uiModuleParam, sessionModuleParam, networkModuleParam);
        }

        /**
         * Calls getAppServices() again, so every custom feed view model gets a repository over a
         * newly assembled API.
         */
        private CustomFeedRepository createEvsaFen() {
            return ProvideEvsafenComponent.provide(getAppServices());
        }

        /**
         * No get() runs here, so the order of assignment does not need to follow dependencies;
         * every field only has to be set before the first get().
         */
        private void initialize(final ApplicationContextModule appModuleParam, final FlapNetworkModule uiModuleParam,
                final BranchFactory sessionModuleParam, final NetworkModule networkModuleParam) {
            this.interceptors = DoubleCheck.provider(new SwitchingProvider<>(self, 1));
            this.provideSettingsProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 3));
            this.function1Provider = DoubleCheck.provider(new SwitchingProvider<>(self, 2));
            this.provideDefaultSharedPrefsProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 5));
            this.function0Provider = DoubleCheck.provider(new SwitchingProvider<>(self, 4));
            // Id 0 depends on ids 1, 2 and 4, so its first get() also creates the interceptor
            // list, the BranchProvider and the UserRepository.
            this.function2Provider = DoubleCheck.provider(new SwitchingProvider<>(self, 0));
            this.function2Provider2 = DoubleCheck.provider(new SwitchingProvider<>(self, 6));
            this.listProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 8));
            this.function3Provider = DoubleCheck.provider(new SwitchingProvider<>(self, 7));
            this.preferencesStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 9));
            this.function1Provider2 = DoubleCheck.provider(new SwitchingProvider<>(self, 10));
            this.provide = DoubleCheck.provider(new SwitchingProvider<>(self, 13));
            this.provideProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 12));
            this.function1Provider3 = DoubleCheck.provider(new SwitchingProvider<>(self, 11));
            this.provideProvider2 = DoubleCheck.provider(new SwitchingProvider<>(self, 15));
            this.function0Provider2 = DoubleCheck.provider(new SwitchingProvider<>(self, 14));
            this.function3Provider2 = DoubleCheck.provider(new SwitchingProvider<>(self, 16));
            this.function2Provider3 = DoubleCheck.provider(new SwitchingProvider<>(self, 17));
            this.features = DoubleCheck.provider(new SwitchingProvider<>(self, 18));
            this.provideProvider4 = DoubleCheck.provider(new SwitchingProvider<>(self, 19));
            this.function4Provider = DoubleCheck.provider(new SwitchingProvider<>(self, 20));
            // Case 21 itself returns a new MagazineRepository on each call; this DoubleCheck
            // wrapper is what makes all MagazineInfoViewModels share one.
            this.sectionStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(self, 21));
            this.mentionsRepository = DoubleCheck.provider(new SwitchingProvider<>(self, 22));
        }

        /**
         * The first call to function2Provider.get() runs case 0, which pulls in cases 1, 2 (and
         * with it 3), and 4 (and with it 5) before the manager exists.
         */
        private FlipboardApplication injectApplication(FlipboardApplication instance) {
            ApplicationMembersInjector.injectDataService(instance, this.function2Provider.get());
            // The crash handler is not cached by this graph; each injection asks
            // CrashHandlerProvider again.
            ApplicationMembersInjector.injectCrashHandler(instance, CrashHandlerProvider.provide());
            return instance;
        }

        /**
         * Not cached: each MeldeTor selector view model causes a new getAppServices() call.
         */
        private MastodonRepository provideMastodonRepository() {
            return ProvideCacheStore.provide(getAppServices());
        }

        /**
         * Each of these four helpers reads the application Context from appModule and builds a new
         * function object on every call.
         */
        private Function0<String> provideTitleFormatter() {
            return ProvideContextStringSupplier.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
        }

        private Function1<String, Unit> branchLinkBuilder() {
            return ProvideContextStringFunction.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
        }

        private Function2<String, BranchProperties, Intent> provideUrlResolver() {
            return ProvideBranchIntentFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
        }

        private Function2<String, Integer, Drawable> provideIntentFactory() {
            return ProvideIconResolver.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appModule));
        }

        /**
         * The five inputs are shared singletons, yet FlapInterceptorFactory.create runs again on
         * each call, once per getAppServices().
         */
        private Interceptor interceptorsForFlap() {
            return FlapInterceptorFactory.create(uiModule, this.function1Provider2.get(), this.function1Provider3.get(),
                    this.function0Provider2.get(), this.preferencesStoreProvider.get(), this.function3Provider2.get());
        }

        /**
         * Takes the same config, locale and user-info singletons as interceptorsForFlap() plus the
         * contributor source (id 17), passed in a different order.
         */
        private Interceptor contributorInterceptor() {
            return ContributorInterceptor.create(this.function1Provider2.get(), this.function0Provider2.get(),
                    this.function1Provider3.get(), this.function2Provider3.get(), this.function3Provider2.get());
        }

        /**
         * A one-element set holding the converter factory from InterceptorSet.provide().
         */
        private Set<Converter.Factory> provideInterceptorSet() {
            return ImmutableSet.of(InterceptorSet.provide());
        }

        private PixelfedRepository buildUserRepository() {
            return ProvideImageLoader.provide(getAppServices());
        }

        /**
         * Not cached: each call builds a new interceptor pair and converter set and calls
         * FlapApiFactory.create again, reusing only the shared HTTP client and preferences store.
         */
        @Override
        public FlapApi getAppServices() {
            return FlapApiFactory.create(uiModule, this.function3Provider.get(), this.preferencesStoreProvider.get(),
                    interceptorsForFlap(), contributorInterceptor(), provideInterceptorSet());
        }

        @Override
        public Set<Boolean> getDisableFragmentGetContextFix() {
            // Contributes no entries; an immutable empty set is returned on every call.
            return ImmutableSet.of();
        }

        @Override
        public CoreMagazineRepository getSubscribeClient() {
            // The first call runs case 6, which in turn calls getAppServices(); that API is then
            // kept inside the cached client.
            return this.function2Provider2.get();
        }

        @Override
        public void inject(final FlipboardApplication app) {
            // Sets the data service and crash handler on the given application object.
            injectApplication(app);
        }

        @Override
        public ResultBuilder retainedComponentBuilder() {
            // Each call returns a builder for a new retained scope that shares this application
            // scope.
            return new ActivityRetainedCBuilder(self);
        }

        /**
         * Builds the binding for one id on each get(). Case 21, for example, returns a new
         * MagazineRepository every time. Whether a value is shared therefore depends only on the
         * Memo.once wrapper applied in initialize().
         */
        private static final class SwitchingProvider<T> implements Provider<T> {

            private final AppComponentImpl appComponentImpl;

            private final int id;

            /**
             * The id chooses the case in get(); an id with no case only fails when get() is first
             * called.
             */
            SwitchingProvider(AppComponentImpl appComponentImpl, int id) {
                this.appComponentImpl = appComponentImpl;
                this.id = id;
            }

            /**
             * Creates the binding registered under this provider's id.
             */
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Dependencies are read through the component's fields at call time, so a case may
                // reach a provider assigned later in initialize().
                switch (id) {
                    case 0:
                        // All three inputs come from cached providers, so a rebuilt manager would
                        // reuse the same interceptors, BranchProvider and UserRepository.
                        return (T) ProvideAppService.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule),
                                appComponentImpl.interceptors.get(), appComponentImpl.function1Provider.get(),
                                appComponentImpl.function0Provider.get());

                    case 1:
                        return (T) NetworkInterceptors.provide();

                    case 2:
                        // The session store and URL resolver are fetched fresh, while the settings
                        // preferences are the shared id 3 instance.
                        return (T) ProvideBranchLinkHandler.provide(appComponentImpl.sessionModule,
                                ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule),
                                appComponentImpl.provideSettingsProvider.get(), ProvideSessionStore.provide(),
                                appComponentImpl.provideUrlResolver());

                    case 3:
                        return (T) PreferencesProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

                    case 4:
                        // The data-store preferences come from id 5, which is separate from the
                        // settings preferences of id 3.
                        return (T) SessionStoreFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule),
                                appComponentImpl.provideDefaultSharedPrefsProvider.get(), "");

                    case 5:
                        return (T) DataStoreProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

                    case 6:
                        // Captures a new API from getAppServices(); because function2Provider2 is
                        // cached, that API lives as long as this graph.
                        return (T) SubscribeClientFactory.provide(appComponentImpl.networkModule, appComponentImpl.getAppServices());

                    case 7:
                        // Network interceptors (id 1) and application interceptors (id 8) go to
                        // the client separately, and the id 1 list also feeds case 0.
                        return (T) HttpClientFactory.provide(appComponentImpl.listProvider.get(), appComponentImpl.interceptors.get());

                    case 8:
                        return (T) ApplicationInterceptors.provide();

                    case 9:
                        // Wraps the settings preferences from id 3, so the preferences store and
                        // that store read the same preferences object.
                        return (T) ProvidePreferencesStore.provide(appComponentImpl.provideSettingsProvider.get());

                    case 10:
                        return (T) ProvideAnalyticsTracker.provide();

                    case 11:
                        return (T) ConfigValuesFactory.provide(appComponentImpl.provideProvider.get());

                    case 12:
                        // First get() chains through ids 10, 3 and 13; id 11 (function1Provider3)
                        // is built on top of this value.
                        return (T) RemoteConfigFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule),
                                appComponentImpl.function1Provider2.get(), appComponentImpl.provideSettingsProvider.get(),
                                appComponentImpl.provide.get());

                    case 13:
                        return (T) SecureStoreProvider.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

                    case 14:
                        // Depends on id 15, which reads the settings preferences of id 3.
                        return (T) ConfigCacheFactory.provide(appComponentImpl.provideProvider2.get());

                    case 15:
                        return (T) ErrorReporterFactory.provide(appComponentImpl.provideSettingsProvider.get());

                    case 16:
                        // Built from the UserRepository of id 4, so user info and session data
                        // come from one repository.
                        return (T) UserInfoProviderFactory.provide(appComponentImpl.function0Provider.get());

                    case 17:
                        return (T) ContributorSourceFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule),
                                appComponentImpl.function1Provider2.get());

                    case 18:
                        return (T) FeatureFlagsFactory.provide(ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));

                    case 19:
                        return (T) ProvideBranchProvider.provide();

                    case 20:
                        // Captures a new API from getAppServices(); the commentary repository is
                        // cached, so each commentary view model shares it.
                        return (T) CommentaryFactory.INSTANCE.create(appComponentImpl.getAppServices(),
                                ProvideStringListSupplier.provide(), ProvideUsageEventFactory.provide(),
                                ProvideSessionStore.provide());

                    case 21:
                        // A plain constructor call; sharing comes only from the DoubleCheck on
                        // sectionStoreProvider.
                        return (T) new MagazineRepository();

                    case 22:
                        // Cached through the mentionsRepository field, so every MentionsViewModel
                        // gets the same repository.
                        return (T) MentionsRepositoryFactory.INSTANCE.create(appComponentImpl.getAppServices());

                    default:
                        // Reached only when an id outside 0 to 22 was registered in initialize().
                        throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * Retained scope: holds only the retained lifecycle and creates activity scopes over the same
     * application scope.
     */
    private static final class ActivityRetainedCImpl extends RetainedComponentBase {

        private Provider<ActivityRetainedLifecycle> provideProvider;

        private final ActivityRetainedCImpl self = this;

        private final AppComponentImpl appComponentImpl;

        private ActivityRetainedCImpl(AppComponentImpl appComponentImpl) {
            this.appComponentImpl = appComponentImpl;
            initialize();
        }

        private void initialize() {
            // Cached so that repeated getActivityRetainedLifecycle() calls on one retained scope
            // return the same lifecycle.
            this.provideProvider = DoubleCheck.provider(new RetainedProvider<>(appComponentImpl, self, 0));
        }

        @Override
        public ActivityBuilder activityComponentBuilder() {
            // Each call returns a new builder; every activity scope it builds shares this retained
            // scope.
            return new ActivityCBuilder(this.appComponentImpl, self);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return this.provideProvider.get();
        }

        /**
         * Same id dispatch as SwitchingProvider but with a single binding, id 0.
         */
        private static final class RetainedProvider<T> implements Provider<T> {

            private final AppComponentImpl appComponentImpl;

            private final ActivityRetainedCImpl activityRetainedImpl;

            private final int id;

            RetainedProvider(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl, int id) {
                this.appComponentImpl = appComponentImpl;
                this.activityRetainedImpl = activityRetainedImpl;
                this.id = id;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                switch (id) {
                    case 0:
                        // The lifecycle is created through Hilt's retained-lifecycle factory the
                        // first time the cached wrapper is asked.
                        return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

                    default:
                        throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * View-model scope: providers are not wrapped in DoubleCheck, so each get() constructs a new
     * view model from the application singletons.
     */
    private static final class ViewModelCImpl extends ViewModelComponentBase {

        /**
         * Raw type, unlike the others, so it goes into the view-model map without a cast; the same
         * holds for topicPickerViewModel.
         */
        private Provider accountLoginViewModel;

        private Provider<MeldeTorInstanceSelectorViewModel> meldeTorViewModel;

        private Provider<BranchViewModel> branchViewModel;

        private Provider<CommentaryViewModel> commentaryViewModel;

        private Provider<ZentaFenViewModel> zentaFenViewModel;

        private Provider<GalleNexViewModel> galleNexViewModel;

        private Provider<CustomFeedViewModel> customFeedViewModel;

        private Provider<FirstLaunchCoverViewModel> firstLaunchCoverViewModel;

        private Provider<FlipsCommentaryViewModel> flipsCommentaryViewModel;

        private Provider<HomeCarouselActivity.HomeViewModel> homeViewModel;

        private Provider<LaunchViewModel> launchViewModel;

        private Provider<LikesCommentaryViewModel> likesCommentaryViewModel;

        private Provider<MagazineInfoViewModel> magazineInfoViewModel;

        private Provider<MagazinePickerViewModel> magazinePickerViewModel;

        private Provider<MentionsViewModel> mentionsViewModel;

        private Provider<RecommendedFollowViewModel> recommendedFollowViewModel;

        private Provider<SectionFeedViewModel> sectionFeedViewModel;

        private Provider topicPickerViewModel;

        private final ViewModelCImpl self = this;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        /**
         * The saved-state handle and lifecycle are passed on to initializeViewModels(), which does
         * not hand them to any provider.
         */
        private ViewModelCImpl(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl,
                SavedStateHandle savedStateHandle, ViewModelLifecycle savedStateOwnerParam) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
            initializeViewModels(savedStateHandle, savedStateOwnerParam);
        }

        /**
         * Ids 0 to 17 match the cases in ViewModelProvider.get() and follow the alphabetical order
         * of the map keys in getHiltViewModelMap().
         */
        private void initializeViewModels(final SavedStateHandle savedStateHandle, final ViewModelLifecycle savedStateOwnerParam) {
            // The id must equal the case that builds this class in ViewModelProvider.get(); a
            // mismatch would map a key to the wrong view model.
            this.accountLoginViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 0);
            this.meldeTorViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 1);
            this.branchViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 2);
            this.commentaryViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 3);
            this.zentaFenViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 4);
            this.galleNexViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 5);
            this.customFeedViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 6);
            this.firstLaunchCoverViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 7);
            this.flipsCommentaryViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 8);
            this.homeViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 9);
            this.launchViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 10);
            this.likesCommentaryViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 11);
            this.magazineInfoViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 12);
            this.magazinePickerViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 13);
            this.mentionsViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 14);
            this.recommendedFollowViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 15);
            this.sectionFeedViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 16);
            this.topicPickerViewModel = new ViewModelProvider<>(this.appComponentImpl, this.activityRetainedImpl, self, 17);
        }

        /**
         * View-model providers keyed by the view-model class name.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
            // A new map is built on each call; Guava's builder throws IllegalArgumentException at
            // build() if two entries share a key, so each class name must appear once.
            return ImmutableMap.<String, Provider<ViewModel>>builderWithExpectedSize(18)
                    .put("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", this.accountLoginViewModel)
                    .put("com.flipboard.external.MeldeTorInstanceSelectorViewModel", (Provider) this.meldeTorViewModel)
                    .put("com.flipboard.branch.BranchViewModel", (Provider) this.branchViewModel)
                    .put("com.flipboard.commentary.CommentaryViewModel", (Provider) this.commentaryViewModel)
                    .put("com.flipboard.flip_compose.viewmodel.ZentaFenViewModel", (Provider) this.zentaFenViewModel)
                    .put("flipboard.galleNex.GalleNexViewModel", (Provider) this.galleNexViewModel)
                    .put("com.flipboard.evsafen.CustomFeedViewModel", (Provider) this.customFeedViewModel)
                    .put("flipboard.activities.FirstLaunchCoverViewModel", (Provider) this.firstLaunchCoverViewModel)
                    .put("com.flipboard.commentary.FlipsCommentaryViewModel", (Provider) this.flipsCommentaryViewModel)
                    .put("flipboard.gui.board.HomeCarouselActivity$HomeViewModel", (Provider) this.homeViewModel)
                    .put("flipboard.activities.LaunchViewModel", (Provider) this.launchViewModel)
                    .put("com.flipboard.commentary.LikesCommentaryViewModel", (Provider) this.likesCommentaryViewModel)
                    .put("flipboard.gui.MagazineInfoViewModel", (Provider) this.magazineInfoViewModel)
                    .put("com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel", (Provider) this.magazinePickerViewModel)
                    .put("com.flipboard.mentions.MentionsViewModel", (Provider) this.mentionsViewModel)
                    .put("flipboard.activities.RecommendedFollowViewModel", (Provider) this.recommendedFollowViewModel)
                    .put("flipboard.activities.SectionFeedViewModel", (Provider) this.sectionFeedViewModel)
                    .put("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", this.topicPickerViewModel)
                    .build();
        }

        /**
         * Creates view models on demand; the id, set in initializeViewModels(), picks the
         * constructor.
         */
        private static final class ViewModelProvider<T> implements Provider<T> {

            private final AppComponentImpl appComponentImpl;

            private final ActivityRetainedCImpl activityRetainedImpl;

            private final ViewModelCImpl viewModelCImpl;

            private final int id;

            ViewModelProvider(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl, ViewModelCImpl viewModelCImpl, int id) {
                this.appComponentImpl = appComponentImpl;
                this.activityRetainedImpl = activityRetainedImpl;
                this.viewModelCImpl = viewModelCImpl;
                this.id = id;
            }

            /**
             * Creates the view model registered under this provider's id.
             */
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                // Most cases take application singletons via get(); cases 1, 4, 6, 13 and 22 also
                // trigger a new getAppServices() call, directly or through a helper.
                switch (id) {
                    case 0:
                        // Built through a factory method with the shared BranchProvider, so the
                        // result type is fixed only by the raw provider's key.
                        return (T) AccountLoginViewModelFactory.newInstance(appComponentImpl.function1Provider.get());

                    case 1:
                        // Both repositories are new per view model, each over its own newly
                        // assembled API.
                        return (T) new MeldeTorInstanceSelectorViewModel(appComponentImpl.provideMastodonRepository(),
                                appComponentImpl.buildUserRepository());

                    case 2:
                        // Shares the BranchProvider and the link handler (id 19) with
                        // LaunchViewModel, while the link builder function is new.
                        return (T) new BranchViewModel(appComponentImpl.function1Provider.get(), appComponentImpl.provideProvider4.get(),
                                appComponentImpl.branchLinkBuilder(), ProvideTwoStringAction.provide());

                    case 3:
                        // Uses the cached commentary repository (id 20) and UserRepository (id 4);
                        // the nine function arguments are fetched fresh.
                        return (T) new CommentaryViewModel(appComponentImpl.function4Provider.get(), appComponentImpl.function0Provider.get(),
                                ProvideStringPairAction.provide(), ProvideLinkHandlerFunction.provide(), ProvideBooleanFunction.provide(),
                                ProvideLoginFunction.provide(), ProvideBooleanSupplier.provide(), ProvideFiveArgFunction.provide(),
                                ProvideFourArgFunction.provide(), ProvideUsageEventFactory.provide(), ProvideStringSupplier.provide());

                    case 4:
                        // Gets a new FlippingPage and a new API, together with the shared
                        // UserRepository and user-info provider.
                        return (T) new ZentaFenViewModel(appComponentImpl.getAppServices(), new FlippingPage(),
                                appComponentImpl.provideTitleFormatter(), ProvideStringMapper.provide(), appComponentImpl.function0Provider.get(),
                                ProvideBooleanSupplier.provide(), appComponentImpl.function3Provider2.get(), ProvideSessionStore.provide());

                    case 5:
                        return (T) new GalleNexViewModel(appComponentImpl.provideTitleFormatter(), ProvideStringMapper.provide(),
                                appComponentImpl.provideIntentFactory());

                    case 6:
                        // createEvsaFen() builds a new repository, and with it a new API, for this
                        // view model.
                        return (T) new CustomFeedViewModel(appComponentImpl.createEvsaFen(), ProvideEvsafenFactory.provide());

                    case 7:
                        return (T) new FirstLaunchCoverViewModel(appComponentImpl.function1Provider.get());

                    case 8:
                        return (T) new FlipsCommentaryViewModel(appComponentImpl.function4Provider.get());

                    case 9:
                        return (T) new HomeCarouselActivity.HomeViewModel(appComponentImpl.function1Provider.get());

                    case 10:
                        return (T) new LaunchViewModel(appComponentImpl.function1Provider.get(), appComponentImpl.provideProvider4.get());

                    case 11:
                        return (T) new LikesCommentaryViewModel(appComponentImpl.function4Provider.get());

                    case 12:
                        // Shares the cached MagazineRepository (id 21) and the cached subscribe
                        // client (id 6) with the other view models and fragments.
                        return (T) new MagazineInfoViewModel(appComponentImpl.sectionStoreProvider.get(),
                                appComponentImpl.function2Provider2.get(), ProvideLinkHandlerFunction.provide());

                    case 13:
                        return (T) new MagazinePickerViewModel(appComponentImpl.getAppServices(), ProvideUserMagazinesSupplier.provide(),
                                ProvideMagazineListSupplier.provide(), appComponentImpl.function3Provider2.get(), ProvideImageCache.provide());

                    case 14:
                        return (T) new MentionsViewModel(appComponentImpl.mentionsRepository.get());

                    case 15:
                        return (T) new RecommendedFollowViewModel(appComponentImpl.function1Provider.get());

                    case 16:
                        // The second argument is the same manager that was injected into the
                        // application.
                        return (T) new SectionFeedViewModel(appComponentImpl.function1Provider.get(), appComponentImpl.function2Provider.get());

                    case 17:
                        return (T) TopicPickerViewModelFactory.create(appComponentImpl.function1Provider.get());

                    default:
                        // Reached only when an id outside 0 to 17 was registered in
                        // initializeViewModels().
                        throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * Activity scope: stores the outer scopes and exposes the view-model keys and fragment
     * builder; the Activity passed to the constructor is not stored.
     */
    private static final class BranchCImpl extends ActivityComponentBase {

        private final BranchCImpl self = this;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Pairs this scope's key set with a new ViewModelCBuilder, which needs a saved-state
            // handle and lifecycle set before build().
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getInjectedClasses(), new ViewModelCBuilder(this.appComponentImpl, this.activityRetainedImpl));
        }

        /**
         * This method and the other inject methods of this class have empty bodies, so activities
         * get no fields set by this scope.
         */
        @Override
        public void inject(HomeCarouselActivity instance) {
        }

        @Override
        public void inject(BranchLaunchActivity instance) {
        }

        @Override
        public void inject(TopicPickerActivity instance) {
        }

        @Override
        public void inject(FirstLaunchCoverActivity instance) {
        }

        @Override
        public void inject(SectionActivity instance) {
        }

        @Override
        public void injectLocalTvActivity(FlipboardLocalTvActivity instance) {
        }

        @Override
        public void injectActivity(FlipboardActivity instance) {
        }

        @Override
        public void inject(FlipboardActivity instance) {
        }

        @Override
        public void inject(AccountLoginActivity instance) {
        }

        @Override
        public void inject(LaunchActivity instance) {
        }

        @Override
        public void inject(RecommendedFollowActivity instance) {
        }

        @Override
        public FragmentBuilder fragmentComponentBuilder() {
            // Each fragment scope it builds reuses this activity scope, so fragments see the same
            // view-model keys.
            return new FragmentCBuilder(this.appComponentImpl, this.activityRetainedImpl, self);
        }

        /**
         * Keys of the view models this activity scope can create.
         */
        public Set<String> getInjectedClasses() {
            // ImmutableSet.of takes six elements and then an array of the other twelve, giving 18
            // keys; a repeated key would be kept once, silently.
            return ImmutableSet.of(AccountLoginViewModelKey.getViewModelKey(), MeldeTorViewModelKey.getViewModelKey(),
                    BranchViewModelKey.getViewModelKey(), CommentaryViewModelKey.getViewModelKey(),
                    ZentaFenViewModelKey.getViewModelKey(), GalleNexViewModelKey.getViewModelKey(),
                    new String[]{CustomFeedViewModelKey.getViewModelKey(), FirstLaunchCoverViewModelKey.getViewModelKey(),
                    FlipsCommentaryViewModelKey.getViewModelKey(), HomeViewModelKey.getViewModelKey(),
                    LaunchViewModelKey.getViewModelKey(), LikesCommentaryViewModelKey.getViewModelKey(),
                    MagazineInfoViewModelKey.getViewModelKey(), MagazinePickerViewModelKey.getViewModelKey(),
                    MentionsViewModelKey.getViewModelKey(), RecommendedFollowViewModelKey.getViewModelKey(),
                    SectionFeedViewModelKey.key(), TopicPickerViewModelKey.getViewModelKey()});
        }

        /**
         * The activity parameter is accepted to satisfy the builder contract and is not stored.
         */
        private BranchCImpl(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl, Activity activityParam) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }
    }

    /**
     * Fragment scope: injects a few fragments and dialogs from application singletons and reuses
     * the activity's view-model factory.
     */
    private static final class FragmentCImpl extends FragmentComponentBase {

        private final FragmentCImpl self = this;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        private final BranchCImpl branchCImpl;

        private ZentaFenDialog injectZentaFenDialog(ZentaFenDialog instance) {
            // Flags come from the cached id 18 provider, so every dialog sees the same
            // FeatureFlags object.
            ZentaFenDialogInjector.injectFlags(instance, appComponentImpl.features.get());
            ZentaFenDialogInjector.injectStrings(instance, ProvideUserEmailSupplier.provide());
            return instance;
        }

        private PushNotificationsFragment injectPushNotificationsFragment(final PushNotificationsFragment instance) {
            // Push-notification and magazine-subscription fragments both get the one cached
            // subscribe client (id 6).
            PushNotificationsInjector.inject(instance, appComponentImpl.function2Provider2.get());
            return instance;
        }

        private MastodonConnectFragment injectMastodonConnectFragment(final MastodonConnectFragment instance) {
            // Gets the same manager (id 0) that was injected into the application.
            MastodonConnectInjector.inject(instance, appComponentImpl.function2Provider.get());
            return instance;
        }

        private MagazineSubscriptionFragment injectMagazineSubscriptionFragment(final MagazineSubscriptionFragment instance) {
            MagazineSubscriptionInjector.inject(instance, appComponentImpl.function2Provider2.get());
            return instance;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Delegates so that fragment-level view models use the same key set and builder logic
            // as the hosting activity.
            return branchCImpl.getHiltInternalFactoryFactory();
        }

        @Override
        public void inject(PushNotificationsFragment instance) {
            injectPushNotificationsFragment(instance);
        }

        /**
         * No fields are set on these dialogs and fragments by this scope.
         */
        @Override
        public void inject(MagazineInfoDialog instance) {
        }

        @Override
        public void inject(ZentaFenDialog instance) {
            injectZentaFenDialog(instance);
        }

        @Override
        public void inject(MeldeTorInstanceSelectorFragment instance) {
        }

        @Override
        public void inject(GalleNexDialog instance) {
        }

        @Override
        public void inject(MagazineSubscriptionFragment instance) {
            injectMagazineSubscriptionFragment(instance);
        }

        @Override
        public void inject(MastodonConnectFragment instance) {
            injectMastodonConnectFragment(instance);
        }

        /**
         * The fragment is only checked by the builder; this scope keeps the outer scopes alone.
         */
        private FragmentCImpl(final AppComponentImpl appComponentImpl,
                final ActivityRetainedCImpl activityRetainedImpl,
                final BranchCImpl branchCImpl,
                final Fragment fragmentParam) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
            this.branchCImpl = branchCImpl;
        }
    }

    /**
     * Collects the saved-state handle and view-model lifecycle, both required before build().
     */
    private static final class ViewModelCBuilder implements ComponentLifecycleBuilder {

        private SavedStateHandle savedStateHandle;

        private ViewModelLifecycle component;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        @Override
        public ViewModelComponentBase build() {
            // Throws IllegalStateException if setSavedStateHandle was never called; the next line
            // does the same for setComponent.
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(component, ViewModelLifecycle.class);
            return new ViewModelCImpl(appComponentImpl, activityRetainedImpl, savedStateHandle, component);
        }

        @Override
        public ViewModelCBuilder setSavedStateHandle(SavedStateHandle savedStateHandle) {
            // Null is rejected here with NullPointerException, so a later build() sees only values
            // that passed this check.
            this.savedStateHandle = Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelCBuilder setComponent(ViewModelLifecycle component) {
            this.component = Preconditions.checkNotNull(component);
            return this;
        }

        private ViewModelCBuilder(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }
    }

    /**
     * Builds a fragment scope under a fixed activity scope; setFragment must be called first.
     */
    private static final class FragmentCBuilder implements FragmentBuilder {

        private Fragment fragment;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        private final BranchCImpl branchCImpl;

        @Override
        public FragmentComponentBase build() {
            // Throws IllegalStateException when no fragment was set.
            Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            return new FragmentCImpl(appComponentImpl, activityRetainedImpl, branchCImpl, fragment);
        }

        @Override
        public FragmentCBuilder setFragment(Fragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        private FragmentCBuilder(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl, BranchCImpl branchCImpl) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
            this.branchCImpl = branchCImpl;
        }
    }

    /**
     * Builds activity scopes; setActivity must be called before build().
     */
    private static final class ActivityCBuilder implements ActivityBuilder {

        private Activity activity;

        private final AppComponentImpl appComponentImpl;

        private final ActivityRetainedCImpl activityRetainedImpl;

        @Override
        public ActivityCBuilder setActivity(Activity activity) {
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponentBase build() {
            // Throws IllegalStateException when no activity was set; each build creates a new
            // activity scope.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new BranchCImpl(appComponentImpl, activityRetainedImpl, activity);
        }

        private ActivityCBuilder(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedImpl) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedImpl = activityRetainedImpl;
        }
    }

    /**
     * Needs no inputs besides the application scope, so build() can be called right away.
     */
    private static final class ActivityRetainedCBuilder implements ResultBuilder {

        private final AppComponentImpl appComponentImpl;

        @Override
        public RetainedComponentBase build() {
            // Each build creates a new retained scope with its own cached lifecycle.
            return new ActivityRetainedCImpl(appComponentImpl);
        }

        private ActivityRetainedCBuilder(AppComponentImpl appComponentImpl) {
            this.appComponentImpl = appComponentImpl;
        }
    }
}
