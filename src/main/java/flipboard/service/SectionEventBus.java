package flipboard.service;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The stream of events a {@link Section} (or all sections together) sends: what is posted reaches
 * every observer subscribed at that time. Callers read the stream under several names
 * ({@link #events()}, {@link #observe()}, {@link #asObservable()}, {@link #observable()}), which
 * are the same stream.
 *
 * @param <T> the event type
 */
public class SectionEventBus<T> {
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    /**
     * Sends an event to the current observers.
     */
    public void post(T event) {
        subject.onNext(event);
    }

    public Observable<T> events() {
        return subject;
    }

    public Observable<T> observe() {
        return subject;
    }

    public Observable<T> asObservable() {
        return subject;
    }

    public Observable<T> observable() {
        return subject;
    }

    public Observable<T> getObservable() {
        return subject;
    }

    /**
     * The stream shared among its subscribers (one upstream subscription for all of them).
     */
    public Observable<T> share() {
        return subject.share();
    }

    public boolean hasObservers() {
        return subject.hasObservers();
    }
}
