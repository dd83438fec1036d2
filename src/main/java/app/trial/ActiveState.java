/*
 * Shared singleton state marker whose text form is "Active".
 */
package app.trial;

public final class ActiveState implements StateMarker {
    public static final ActiveState ACTIVE = new ActiveState();

    @Override
    public final String toString() {
        return "Active";
    }
}
