package app.trial;

/**
 * Adds no members and only narrows the Suspendable type.
 */
public interface SuspendableHandler extends Suspendable {
}
