/*
 * A suspending function that ignores both arguments and returns the shared unit value at once.
 */
package app.trial;

public final class NoopCallback implements SuspendingFunction {
    public static final NoopCallback INSTANCE = new NoopCallback();

    @Override
    public Object invoke(Object value, ContinuationCallback continuation) {
        return UnitValue.INSTANCE;
    }
}
