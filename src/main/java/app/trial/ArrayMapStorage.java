package app.trial;

/** Keys and values side by side in one array (key i at 2i, its value at 2i + 1). */
public class ArrayMapStorage extends MapContainer {
    public Object[] array;
    public int size;

    public ArrayMapStorage(Object... keysAndValues) {
        array = keysAndValues.clone();
        size = array.length / 2;
    }

    @Override
    public Object keyAt(int index) {
        return array[index << 1];
    }

    @Override
    public Object valueAt(int index) {
        return array[(index << 1) + 1];
    }

    public Object setValueAt(int index, Object value) {
        Object old = array[(index << 1) + 1];
        array[(index << 1) + 1] = value;
        return old;
    }

    /** Removes entry index; later entries move down one place. */
    public void removeAt(int index) {
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
    }
}
