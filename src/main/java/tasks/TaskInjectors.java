package tasks;

import network.FlapApi;

/**
 * Entry points of the application graph that background tasks read.
 */
public final class TaskInjectors {
    private TaskInjectors() {
    }

    /**
     * Gives the app's web API client.
     */
    public interface HelperEntry {
        FlapApi getAppServices();
    }
}
