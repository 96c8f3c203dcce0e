package app.startup;

/**
 * ValueCallback receives a single value.
 *
 * @param <A> the type of the value
 */
public interface ValueCallback<A> {
    /**
     * It has a single method, so a lambda can implement it.
     */
    void accept(A value);
}
