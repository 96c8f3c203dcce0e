/*
 * Cuts off an Observable, Single or Maybe when a shared lifecycle Observable emits. One
 * transformer serves all three stream types through compose. Equality and hashing depend only on
 * that lifecycle Observable, so two transformers built over the same lifecycle compare equal.
 */
package app.lifecycle;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;
import java.util.Objects;

/**
 * @param <T> The type handled by the transformer.
 */
public final class LifecycleTransformer<T> implements ObservableTransformer<T, T>, SingleTransformer<T, T>,
        MaybeTransformer<T, T> {

    /**
     * Any item emitted here ends each bound stream. It is set once in the constructor and is never
     * null.
     */
    final Observable<?> observable;

    LifecycleTransformer(Observable<?> observable) {
        Objects.requireNonNull(observable, "observable == null");
        this.observable = observable;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // The upstream completes normally, with no error, as soon as the lifecycle emits.
        return upstream.takeUntil(observable);
    }

    @Override
    public MaybeSource<T> apply(Maybe<T> upstream) {
        // firstElement reduces the lifecycle to its first item, so the Maybe completes empty when
        // the lifecycle first emits.
        return upstream.takeUntil(observable.firstElement());
    }

    @Override
    public SingleSource<T> apply(Single<T> upstream) {
        // A Single cannot complete empty, so when the lifecycle emits, takeUntil signals a
        // CancellationException. A lifecycle that completes without emitting makes firstOrError
        // fail with a NoSuchElementException, which also errors the Single.
        return upstream.takeUntil(observable.firstOrError());
    }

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

        // The lifecycle's equals decides the result. The type parameter plays no part, because it
        // is erased at runtime.
        return observable.equals(that.observable);
    }

    @Override
    public int hashCode() {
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
