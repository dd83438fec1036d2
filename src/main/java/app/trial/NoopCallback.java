package app.trial;

public final class NoopCallback implements CallerFrame3 {
    public static final NoopCallback INSTANCE = new NoopCallback();

    @Override
    public Object invoke(Object value, ContinuationCallback continuation) {
        return UnitValue.INSTANCE;
    }
}
