package app.trial;

/** A map whose keys and values are read by index. */
public abstract class MapContainer {
    public abstract Object keyAt(int index);

    public abstract Object valueAt(int index);
}
