package vl;

/**
 * Marks a class written in the form of a Dagger-generated factory: a holder of static provide/create
 * methods that the hand-written components call directly. The project's own name for what the
 * generated code implements as dagger.internal.Factory; these holders have no instance get(), so
 * the type carries no members.
 */
public interface GeneratedFactory {
}
