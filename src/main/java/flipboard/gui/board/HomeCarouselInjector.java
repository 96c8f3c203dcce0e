package flipboard.gui.board;

/** Injector interface for {@link HomeCarouselActivity}. */
public interface HomeCarouselInjector {
    /**
     * Called from HomeCarouselActivityBase.injectDependencies, which the flag there limits to one
     * call per activity.
     */
    void inject(HomeCarouselActivity activity);
}
