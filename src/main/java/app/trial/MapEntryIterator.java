/*
 * Walks an array-backed map by position and also serves as its own Map.Entry. next() returns the
 * iterator itself, and the entry methods read and write the container slot at the current index.
 * An entry kept from earlier therefore shows whatever position the iterator is at now. Every entry
 * method throws until next() has been called, and again after remove(). equals and hashCode follow
 * the Map.Entry contract on the current key and value.
 */
package app.trial;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public final ArrayMapStorage container;
    public boolean entryValid;
    public int endIndex;
    public int index;

    public MapEntryIterator(ArrayMapStorage arrayMapStorage) {
        this.container = arrayMapStorage;
        // endIndex is the last valid position; it is set here and lowered on each remove. index -1
        // means next() has not been called yet.
        this.endIndex = arrayMapStorage.size - 1;
        this.index = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z;
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Object key = entry.getKey();
        int i = this.index;
        MapContainer map = this.container;
        // Both the key and the value are compared with the container's at the current index, and
        // either mismatch gives false.
        if (!KotlinIntrinsics.areEqual(key, map.keyAt(i))) {
            return false;
        }
        z = KotlinIntrinsics.areEqual(entry.getValue(), map.valueAt(this.index));
        return z;
    }

    @Override
    public final Object getKey() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return container.keyAt(index);
    }

    @Override
    public final Object getValue() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return container.valueAt(index);
    }

    @Override
    public final boolean hasNext() {
        return index < endIndex;
    }

    @Override
    public final int hashCode() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        int hashCode = 0;
        int i = this.index;
        MapContainer map = this.container;
        Object key = map.keyAt(i);
        // A null key or value counts as 0, so the result is keyHash XOR valueHash, as Map.Entry
        // requires.
        int hashCode2 = key != null ? key.hashCode() : 0;
        Object value = map.valueAt(this.index);
        if (value != null) {
            hashCode = value.hashCode();
        }
        return hashCode2 ^ hashCode;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // entryValid gates every entry method. It turns on here and off in remove, so calling
        // remove twice in a row throws.
        index++;
        entryValid = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!entryValid) {
            throw new IllegalStateException();
        }
        container.removeAt(index);
        // Stepping both counters back keeps hasNext and the following next() in line with the
        // smaller container. With size 3, after next() at index 0 and then remove(), index is -1
        // and endIndex is 1, so next() reads position 0 again.
        index--;
        endIndex--;
        entryValid = false;
    }

    @Override
    public final Object setValue(Object obj) {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return container.setValueAt(index, obj);
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
