/*
 * Flag that always reports set and never cleared, and serves as its own FlagSource.
 */
package app.trial;

public final class ConstantTrueFlag extends BaseFlag implements FlagSource {
    @Override
    public final ConstantTrueFlag getFlag() {
        return this;
    }

    @Override
    public final boolean isSet() {
        return true;
    }

    @Override
    public final boolean isCleared() {
        return false;
    }
}
