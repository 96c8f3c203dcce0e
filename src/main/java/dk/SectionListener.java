package dk;

/**
 * Listener told of updates of an observable source (a section, a user session).
 *
 * @param <T> the source
 * @param <M> the kind of update
 * @param <A> extra data of the update
 */
public interface SectionListener<T, M, A> {
    void onSectionUpdate(T source, M message, A arg);
}
