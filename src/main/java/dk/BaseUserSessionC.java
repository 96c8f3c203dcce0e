package dk;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable source: keeps listeners and tells each of them about updates.
 *
 * @param <T> the source (the subclass itself)
 * @param <M> the kind of update
 * @param <A> extra data of the update
 */
public class BaseUserSessionC<T, M, A> {
    private final CopyOnWriteArrayList<SectionListener<T, M, A>> listeners = new CopyOnWriteArrayList<>();

    public void callback(SectionListener<T, M, A> listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSyncCallback(SectionListener<T, M, A> listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public void notifySyncCallbacks(M message, A arg) {
        for (SectionListener<T, M, A> listener : listeners) {
            listener.onSectionUpdate((T) this, message, arg);
        }
    }
}
