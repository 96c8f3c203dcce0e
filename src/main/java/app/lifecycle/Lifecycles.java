package app.lifecycle;

import kh.a_2;
import wk.l_2;

import zk.h_2;

public class Lifecycles {
    /**
     * Binds the given source to a lifecycle.
     *
     * @param lifecycle The sequence of events which indicate when the binding should stop emitting.
     */
    public static <T, R> LifecycleTransformer<T> create(l_2<R> lifecycle) {
        return new LifecycleTransformer<T>(lifecycle);
    }

    /**
     * Binds the given source to a sequence of specific events which should stop the emission of items
     * from the source.
     *
     * @param lifecycle The sequence of events which indicate when the binding should stop emitting.
     * @param event The event which should signal the emission to stop.
     */
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(l_2<R> lifecycle,
            R event) {
        // Both arguments are checked before the filter is built.
        a_2.a(lifecycle, "lifecycle == null");
        a_2.a(event, "event == null");
        return create(filterEvent(lifecycle, event));
    }

    private static <R> l_2<R> filterEvent(l_2<R> lifecycle, R event) {
        return lifecycle.L(new h_2<R>() {
            @Override
            public boolean test(R value) {
                // Compares with equals, so an equal but distinct event instance also matches.
                return value.equals(event);
            }
        });
    }

}
