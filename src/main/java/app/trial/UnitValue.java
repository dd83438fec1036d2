package app.trial;

import kotlin.Unit;

/** Kotlin's Unit under the name Java callers use. */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
