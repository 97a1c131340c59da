/*
 * Loads the equipment tables once into static arrays, then builds each item by id from the name
 * table and answers stat lookups from the property table. loadItems must run before create or
 * getProperty, because both index those arrays by the item's id, which is its row.
 */
import java.io.DataInputStream;

/**
 * A piece of equipment; its id is also the equipment slot it fills.
 */
public final class Item extends Entity {
    private static String[][][] itemNames;          // name, description
    private static short[][][] itemProperties;      // attack, defence, HP, MP, dodge, crit, soul bonus %, exp bonus %
    public final int id;
    public final String name;
    public final String description;

    public static void loadItems() {
        try {
            DataInputStream in = GameCanvas.openResource("item");
            DataTable table = TableLoader.load(in);
            itemNames = (String[][][]) table.getEntry("item_name").getValue();
            itemProperties = (short[][][]) table.getEntry("item_property").getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Item create(int id) {
        // A negative id yields null rather than an item.
        return id < 0 ? null : new Item(id);
    }

    private Item(int id) {
        this.id = id;
        // Column 0 holds the name and column 1 the description; each column keeps its text as
        // value 0.
        this.name = itemNames[id][0][0];
        this.description = itemNames[id][1][0];
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getId() {
        return this.id;
    }

    public final short getProperty(int property, int unused) {
        // Reads value 0 of column property in this item's row; any property outside 0..7 gives -1.
        return property >= 0 && property < 8 ? itemProperties[this.id][property][0] : -1;
    }
}
