package app.lifecycle;

import kh.a_2;
import wk.h_2;
import wk.j_2;
import wk.k_2;
import wk.l_2;
import wk.o_2;
import wk.p_2;
import wk.s_2;
import wk.w_2;
import wk.x_2;

/**
 * @param <T> The type handled by the transformer.
 */
public final class LifecycleTransformer<T> implements p_2<T, T>, x_2<T, T>,
        k_2<T, T> {

    /**
     * Equality, hashing and every adapter method rely on this observable alone.
     */
    final l_2<?> observable;

    /**
     * Package-private, so instances come from the Lifecycles factory methods.
     */
    LifecycleTransformer(l_2<?> observable) {
        a_2.a(observable, "observable == null");
        this.observable = observable;
    }

    @Override
    public o_2<T> a(l_2<T> upstream) {
        return upstream.A0(observable);
    }

    @Override
    public j_2<T> b(h_2<T> upstream) {
        return upstream.j(observable.M());
    }

    @Override
    public w_2<T> c(s_2<T> upstream) {
        return upstream.o(observable.N());
    }

    /**
     * Equal whenever both wrap equal observables, whatever T is.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        @SuppressWarnings("unchecked")
                LifecycleTransformer<T> that = (LifecycleTransformer<T>) o;

        return observable.equals(that.observable);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the observable.
        return observable.hashCode();
    }

    @Override
    public String toString() {
        return "LifecycleTransformer{"
                + "observable="
                + observable
                + '}';
    }

}
