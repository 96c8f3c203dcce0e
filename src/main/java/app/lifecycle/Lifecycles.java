package app.lifecycle;

import io.reactivex.rxjava3.core.Observable;
import java.util.Objects;

import io.reactivex.rxjava3.functions.Predicate;

public class Lifecycles {
    /**
     * Binds the given source to a lifecycle.
     *
     * @param lifecycle The sequence of events which indicate when the binding should stop emitting.
     */
    public static <T, R> LifecycleTransformer<T> create(Observable<R> lifecycle) {
        return new LifecycleTransformer<T>(lifecycle);
    }

    /**
     * Binds the given source to a sequence of specific events which should stop the emission of items
     * from the source.
     *
     * @param lifecycle The sequence of events which indicate when the binding should stop emitting.
     * @param event The event which should signal the emission to stop.
     */
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(Observable<R> lifecycle,
            R event) {
        // Both arguments are checked before the filter is built.
        Objects.requireNonNull(lifecycle, "lifecycle == null");
        Objects.requireNonNull(event, "event == null");
        return create(filterEvent(lifecycle, event));
    }

    private static <R> Observable<R> filterEvent(Observable<R> lifecycle, R event) {
        return lifecycle.filter(new Predicate<R>() {
            @Override
            public boolean test(R value) {
                // Compares with equals, so an equal but distinct event instance also matches.
                return value.equals(event);
            }
        });
    }

}
