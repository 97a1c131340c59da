import java.util.Hashtable;

/**
 * The named tables of one table file; each value is a short[][][] or a
 * String[][][] indexed [row][column][value].
 */
public final class DataTable {
    private final Hashtable entries = new Hashtable();

    public final Entry getEntry(String name) {
        return (Entry) this.entries.get(name);
    }

    final void put(String name, Object value) {
        this.entries.put(name, new Entry(value));
    }

    public static final class Entry {
        private final Object value;

        private Entry(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
