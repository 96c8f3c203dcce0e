package app.inject;

/**
 * Declares no members; concrete subclasses must satisfy each listed interface.
 */
public abstract class ViewModelComponentBase implements wh.d_2, ai.d_2.b_2, di.a_2 {
}
