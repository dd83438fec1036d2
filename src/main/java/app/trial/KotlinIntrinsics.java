/*
 * Static helpers for Java callers: a null check, null-aware equality, and a reader that walks a
 * font's table directory to slice one metadata block out of a mapped font.
 */
package app.trial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public final class KotlinIntrinsics {
    private KotlinIntrinsics() {
    }

    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null is never equal to a non-null.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Finds the font's 'meta' table and returns its 'Emji' data, the emoji metadata list.
     * Throws IOException when either is missing.
     */
    public static ByteBuffer readMetadata(MappedByteBuffer font) throws IOException {
        // The duplicate gets its own position and limit, so setting them below leaves the caller's
        // buffer untouched.
        ByteBuffer buf = font.duplicate();
        // The table count is read as an unsigned 16-bit value at offset 4. Table records start at
        // offset 12 and are 16 bytes each, so record 2 begins at 12 + 32 = 44.
        int tables = buf.getShort(4) & 0xFFFF;
        for (int i = 0; i < tables; i++) {
            int entry = 12 + 16 * i;
            if (buf.getInt(entry) == 0x6D657461) {
                // Offset 8 in a table record holds the table's absolute offset in the font.
                int meta = buf.getInt(entry + 8);
                int maps = buf.getInt(meta + 12);
                for (int j = 0; j < maps; j++) {
                    // Map records start 16 bytes into the table and are 12 bytes each. In each
                    // record, +4 is the data offset relative to the table and +8 is its length.
                    int map = meta + 16 + 12 * j;
                    if (buf.getInt(map) == 0x456D6A69) {
                        buf.position(meta + buf.getInt(map + 4));
                        buf.limit(buf.position() + buf.getInt(map + 8));
                        // The slice holds exactly the matched bytes and begins at index 0.
                        return buf.slice();
                    }
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
