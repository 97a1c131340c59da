/*
 * Wraps one skill's name and description, taken from static tables that loadSkills fills from the
 * "skill" resource. loadSkills must run before any constructor or getNameById call, since both
 * index those tables.
 */
import java.io.DataInputStream;

public final class SkillDef extends Entity {
    private int skillId;
    private String name;
    public final String description;

    private static DataTable loader;
    private static String[][][] names;                              //name, description
    private static short[][][] properties;


    public SkillDef(int index) {
        this.skillId = index;
        // Index 0 of a skill's entry holds the name and index 1 the description, each read from
        // its first string.
        name = names[index][0][0];
        description = names[index][1][0];
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final int getSkillId() {
        return skillId;
    }

    public final short getProperty(int type, int v) {
        // Types 0 through 7 return the first value of that property row for this skill; any other
        // type gives -1.
        if (type >= 0 && type < 8)
            return properties[skillId][type][0];
        return -1;
    }

    public final int getId() {
        return skillId;
    }

    public static void loadSkills() {
        try {
            DataInputStream inputStream = GameCanvas.openResource("skill");
            SkillDef.loader = TableLoader.load(inputStream);
            SkillDef.names = (String[][][]) SkillDef.loader.getEntry("skill_name").getValue();
            SkillDef.properties = (short[][][]) SkillDef.loader.getEntry("skill_property").getValue();
        } catch (Exception e) {
            // A failed load is only printed; the tables keep their earlier values, null if never
            // loaded.
            e.printStackTrace();
        }
    }

    public static String getNameById(int id) {
        return SkillDef.names[id][0][0];
    }
}
