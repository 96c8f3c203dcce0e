/*
 * An IllegalStateException subtype that only passes its detail message to the superclass.
 */
package app.lifecycle;

public class OutsideLifecycleException extends IllegalStateException {
    public OutsideLifecycleException(String detailMessage) {
        super(detailMessage);
    }
}
