/*
 * Tracks which nodes of a hero's skill tree are unlocked and the stat bonuses gathered from them.
 * loadTrees reads the node table from the "st" resource into a static array that every instance
 * indexes by treeType, so it must run before create. Per node, columns 0 to 6 hold stat values,
 * column 7 skill ids to grant, column 8 one-based prerequisites and column 9 the cost. unlock
 * applies a node's values to bonuses, hands its skills to the owning Hero and asks it to
 * recalculate; save and load write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillTreeState {

    /**
     * Written by save and restored by load; no other shown code reads it.
     */
    private int selected = -1;

    private boolean[] locked;

    /**
     * Slots 0 to 6 sum the positive node values per column; slots 7 to 13 sum the non-positive
     * ones for the same columns.
     */
    public int[] bonuses = new int[14];

    private Hero owner;

    private byte treeType;

    private static short[][][][] treeData;

    public static void loadTrees() {
        try {
            DataInputStream dis = GameCanvas.openResource("st");
            DataTable loader = TableLoader.load(dis);
            // There is room for three trees, but only slot 0 is filled here.
            SkillTreeState.treeData = new short[3][][][];
            SkillTreeState.treeData[0] = (short[][][]) loader.getEntry("skill_tree_0").getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SkillTreeState create(Hero owner, byte treeType) {
        // only tree 0 is loaded, so the requested type is not used
        SkillTreeState state = new SkillTreeState(owner, (byte) 0);

        for (int i = 0; i < state.locked.length; i++) //number of nodes
            state.locked[i] = true;

        for (int i = 0; i < state.bonuses.length; i++)
            state.bonuses[i] = 0;

        return state;
    }

    private SkillTreeState(Hero owner, byte treeType) {
        this.owner = owner;
        this.treeType = treeType;
        // One lock flag per node row of the chosen tree.
        this.locked = new boolean[SkillTreeState.treeData[treeType].length];
    }

    public final short getCost(int treeIndex, byte type) {
        // The cost is the first value of column 9.
        return SkillTreeState.treeData[treeType][treeIndex][9][0];
    }

    public final boolean isLocked(int treeIndex) {
        return locked[treeIndex];
    }

    public final boolean canUnlock(int treeIndex) {
        // An already unlocked node cannot be unlocked again.
        if (!locked[treeIndex])
            return false;
        // One unlocked prerequisite among the first four slots is enough. Slots that read 0 in the
        // table become -1 and are ignored, so a node with no prerequisites never passes.
        for (int i = 0; i < 4; i++) {
            int prereq = getPrerequisite(treeIndex, i);
            if (prereq >= 0 && !locked[prereq])
                return true;
        }
        return false;
    }

    public final void unlock(int treeIndex) {
        // The early return keeps an unlocked node from adding its bonuses twice.
        if (!locked[treeIndex]) return;

        locked[treeIndex] = false;
        // E.g. a column 0 value of 5 adds to bonuses[0] and a value of -3 adds to bonuses[7]; 0
        // adds nothing either way.
        if (SkillTreeState.treeData[treeType][treeIndex][0][0] > 0)
            bonuses[0] = bonuses[0] + SkillTreeState.treeData[treeType][treeIndex][0][0];
        else
            bonuses[7] = bonuses[7] + SkillTreeState.treeData[treeType][treeIndex][0][0];

        if (SkillTreeState.treeData[treeType][treeIndex][1][0] > 0)
            bonuses[1] += SkillTreeState.treeData[treeType][treeIndex][1][0];
        else
            bonuses[8] += SkillTreeState.treeData[treeType][treeIndex][1][0];

        if (SkillTreeState.treeData[treeType][treeIndex][2][0] > 0)
            bonuses[2] += SkillTreeState.treeData[treeType][treeIndex][2][0];
        else
            bonuses[9] += SkillTreeState.treeData[treeType][treeIndex][2][0];

        if (SkillTreeState.treeData[treeType][treeIndex][3][0] > 0)
            bonuses[3] += SkillTreeState.treeData[treeType][treeIndex][3][0];
        else
            bonuses[10] += SkillTreeState.treeData[treeType][treeIndex][3][0];

        if (SkillTreeState.treeData[treeType][treeIndex][4][0] > 0)
            bonuses[4] += SkillTreeState.treeData[treeType][treeIndex][4][0];
        else
            bonuses[11] += SkillTreeState.treeData[treeType][treeIndex][4][0];

        if (SkillTreeState.treeData[treeType][treeIndex][5][0] > 0)
            bonuses[5] += SkillTreeState.treeData[treeType][treeIndex][5][0];
        else
            bonuses[12] += SkillTreeState.treeData[treeType][treeIndex][5][0];

        if (SkillTreeState.treeData[treeType][treeIndex][6][0] > 0)
            bonuses[6] += SkillTreeState.treeData[treeType][treeIndex][6][0];
        else
            bonuses[13] += SkillTreeState.treeData[treeType][treeIndex][6][0];

        // Negative ids in column 7 are empty slots; every other id becomes a new SkillDef set on
        // the owner.
        for (int i = 0; i < SkillTreeState.treeData[treeType][treeIndex][7].length; i++) {
            short learnedSkill = SkillTreeState.treeData[treeType][treeIndex][7][i];
            if (learnedSkill >= 0) {
                SkillDef skillDef = new SkillDef(learnedSkill);
                owner.setSlot(skillDef);
            }
        }
        // Recalculation comes after all bonuses and skills are applied, so the owner sees the
        // whole node at once.
        owner.recalcStats();
    }

    public final int getPrerequisite(int treeIndex, int i) {
        // Table values are one-based; subtracting 1 turns a stored 0 into -1 for an empty slot.
        return SkillTreeState.treeData[treeType][treeIndex][8][i] - 1;
    }

    public final String describe(int index) {
        short cost = SkillTreeState.treeData[treeType][index][9][0];
        // The prefix depends on the lock state, with the cost shown only for locked nodes; each
        // positive value from columns 0 to 5 is then appended.
        String desc = locked[index] ? "\u9700" + cost + "\u9b42" : "\u5df2\u89e3\u9501";

        short atkBonus = SkillTreeState.treeData[treeType][index][0][0];

        if (atkBonus > 0) desc += "\uff0c\u653b\u51fb+" + atkBonus;

        short defBonus = SkillTreeState.treeData[treeType][index][1][0];

        if (defBonus > 0) desc += "\uff0c\u9632\u5fa1+" + defBonus;

        short hpBonus = SkillTreeState.treeData[treeType][index][2][0];

        if (hpBonus > 0) desc += "\uff0c\u751f\u547d+" + hpBonus;

        short qiBonus = SkillTreeState.treeData[treeType][index][3][0];

        if (qiBonus > 0) desc += "\uff0c\u6c14\u529b+" + qiBonus;

        short dodgeBonus = SkillTreeState.treeData[treeType][index][4][0];

        if (dodgeBonus > 0) desc += "\uff0c\u95ea\u907f+" + dodgeBonus;

        short critBonus = SkillTreeState.treeData[treeType][index][5][0];

        if (critBonus > 0) desc += "\uff0c\u66b4\u51fb+" + critBonus;

        short[] learnedSkills = SkillTreeState.treeData[treeType][index][7];
        // Skill names are listed only when the first id is valid; later negative ids are skipped.
        if ((learnedSkills.length > 0) && (learnedSkills[0] >= 0)) {
            desc += "\uff0c\u4e60\u5f97 ";
            for (int j = 0; j < learnedSkills.length; j++)
                if (learnedSkills[j] >= 0)
                    desc += "“" + SkillDef.getNameById(learnedSkills[j]) + "”";

        }
        return desc;

    }

    public final void save(DataOutputStream dos) throws IOException {
        // Layout: tree type byte, node count short, selected int, one boolean per node, bonus
        // count int, then each bonus int.
        dos.writeByte(treeType);
        dos.writeShort((short) locked.length);

        dos.writeInt(selected);
        for (int i = 0; i < locked.length; i++)
            dos.writeBoolean(locked[i]);

        dos.writeInt(bonuses.length);

        for (int i = 0; i < bonuses.length; i++)
            dos.writeInt(bonuses[i]);
    }

    public final void load(DataInputStream dis) throws IOException {
        treeType = dis.readByte();

        // Arrays are rebuilt from the stored counts, so the stream must have been written by save.
        locked = new boolean[dis.readShort()];

        selected = dis.readInt();
        for (int i = 0; i < locked.length; i++)
            locked[i] = dis.readBoolean();

        int nLength = dis.readInt();
        bonuses = new int[nLength];

        for (int i = 0; i < bonuses.length; i++)
            bonuses[i] = dis.readInt();

    }
}
