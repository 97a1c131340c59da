/*
 * Parses a table file into a DataTable: each named table is read into both a short and a String
 * three-level array, and the type byte picks which one is stored. The stream is closed once every
 * table is read.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a table file:
 * short tableCount; per table: UTF name, byte type (0 shorts, 1 strings), short rows;
 * per row: short columns; per column: short valueCount and the values.
 */
public final class TableLoader {
    private TableLoader() {
    }

    public static DataTable load(DataInputStream in) throws IOException {
        DataTable table = new DataTable();
        for (int n = in.readShort(); n > 0; n--) {
            String name = in.readUTF();
            // Any type byte other than 1 is read as shorts.
            boolean text = in.readByte() == 1;
            int rows = in.readShort();
            // Both arrays are allocated for every table so one loop serves either type; the unused
            // one is dropped at put.
            short[][][] shorts = new short[rows][][];
            String[][][] strings = new String[rows][][];
            for (int row = 0; row < rows; row++) {
                int columns = in.readShort();
                shorts[row] = new short[columns][];
                strings[row] = new String[columns][];
                for (int column = 0; column < columns; column++) {
                    int count = in.readShort();
                    shorts[row][column] = new short[count];
                    strings[row][column] = new String[count];
                    for (int v = 0; v < count; v++) {
                        if (text) {
                            strings[row][column][v] = in.readUTF();
                        } else {
                            shorts[row][column][v] = in.readShort();
                        }
                    }
                }
            }
            // A later table with the same name replaces the earlier one in the DataTable.
            table.put(name, text ? (Object) strings : shorts);
        }
        // Callers must not use the stream afterwards; an exception thrown earlier skips this
        // close.
        in.close();
        return table;
    }
}
