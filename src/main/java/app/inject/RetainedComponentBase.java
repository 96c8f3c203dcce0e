package app.inject;

/**
 * Declares no members; concrete subclasses must satisfy each listed interface.
 */
public abstract class RetainedComponentBase implements wh.b_2, dagger.hilt.android.internal.managers.a_2.a_3, dagger.hilt.android.internal.managers.b_2.d_2, di.a_2 {
}
