import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules under the jobs, without the emulator. */
public class RulesTest {
    @Test
    public void anglesMatchTheirProjectionsInEveryQuadrant() {
        int[] angles = {0, 30, 90, 135, 200, 270, 315};
        for (int i = 0; i < angles.length; i++) {
            int a = angles[i];
            int found = MathUtil.angleTo(MathUtil.projectX(1000, a), MathUtil.projectY(1000, a));
            // The check allows a 1-degree error either way. The ">= 359" branch accepts a wrap,
            // such as 0 coming back as 359.
            assertTrue(a + " -> " + found, Math.abs(found - a) <= 1 || Math.abs(found - a) >= 359);
        }
        // tan works in units where 4096 means 1, so tan(45) may differ from 4096 by up to 4.
        assertEquals(4096, MathUtil.tan(45), 4);
        // This is a 3-4-5 triangle: 60 and -80 give 100.
        assertEquals(100, MathUtil.distance(60, -80));
    }

    @Test
    public void firstReadyPicksTheFirstConfiguredSkillOrNone() {
        // The index of the first nonzero entry is returned, here 2. -1 means every entry is 0.
        assertEquals(2, MathUtil.firstReady(new int[]{0, 0, 5, 3}));
        assertEquals(-1, MathUtil.firstReady(new int[]{0, 0, 0, 0}));
    }

    @Test
    public void boxesMeetAtTheirEdges() {
        short[] box = {0, 0, 10, 10};
        // Edges are inclusive: boxes meeting only at (10, 10) overlap, a gap of one does not.
        assertTrue(MathUtil.overlaps(box, new short[]{10, 10, 20, 20}));
        assertFalse(MathUtil.overlaps(box, new short[]{11, 0, 20, 10}));
        assertTrue(MathUtil.containsPoint(10, 0, 0, 0, 10, 10));
        assertFalse(MathUtil.containsPoint(5, 11, 0, 0, 10, 10));
        MathUtil.translate(box, 5, -5);
        // translate moves both corners, as {0,0,10,10} by (5,-5) gives {5,-5,15,5}.
        assertArrayEquals(new short[]{5, -5, 15, 5}, box);
    }

    @Test
    public void savedArraysReadBackWithTheirNulls() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null array must read back as null and an empty one as length 0. 70000 checks ints are
        // not cut to shorts. The final read of -1 shows nothing extra was written.
        MathUtil.writeShorts(new short[]{-1, 300}, out);
        MathUtil.writeShorts(null, out);
        MathUtil.writeInts(new int[]{70000}, out);
        MathUtil.writeByteArrays(new byte[][]{{1, 2}, null, {}}, out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[]{-1, 300}, MathUtil.readShorts(in));
        assertNull(MathUtil.readShorts(in));
        assertArrayEquals(new int[]{70000}, MathUtil.readInts(in));
        byte[][] arrays = MathUtil.readByteArrays(in);
        assertArrayEquals(new byte[]{1, 2}, arrays[0]);
        assertNull(arrays[1]);
        assertEquals(0, arrays[2].length);
        assertEquals(-1, in.read());
    }

    @Test
    public void keysArePressedOnceDownWhileHeldAndHeldAfterAWhile() {
        KeyState.keyDown(8);
        // A key is pressed only on the first update after going down.
        KeyState.update();
        assertTrue(KeyState.isPressed(8) && KeyState.isDown(8) && !KeyState.isHeld(8));
        KeyState.update();
        assertFalse(KeyState.isPressed(8));
        assertTrue(KeyState.isDown(8));
        // After this loop the key has been down for 7 updates, enough to count as held.
        for (int i = 0; i < 6; i++) {
            KeyState.update();
        }
        assertTrue(KeyState.isHeld(8));
        KeyState.clearInput();
        assertFalse(KeyState.isDown(8));
        KeyState.keyUp(8);
        KeyState.update();
        assertFalse(KeyState.isDown(8) || KeyState.isHeld(8));
        // A key going down and up between updates still counts as one press.
        KeyState.keyDown(4);
        KeyState.keyUp(4);
        KeyState.update();
        assertTrue(KeyState.isPressed(4));
        KeyState.update();
        assertFalse(KeyState.isPressed(4) || KeyState.isDown(4));
    }

    @Test
    public void goodsOfOneKindStackAndLeaveTheBagWhenUsedUp() {
        // Goods data must be loaded before create. The bag is cleared so earlier tests do not
        // count.
        Goods.loadGoodsData();
        PlayerState.clearInventory();
        PlayerState.addGoods(Goods.create(1));
        PlayerState.addGoods(Goods.create(1));
        PlayerState.addGoods(Goods.create(3));
        assertEquals(2, PlayerState.getGoodsArray().length);
        assertEquals(2, PlayerState.countGoods(1));
        PlayerState.removeGoods(1, 1);
        assertEquals(1, PlayerState.countGoods(1));
        // Removing more than are left empties the kind and drops its entry.
        PlayerState.removeGoods(1, 5);
        assertEquals(0, PlayerState.countGoods(1));
        assertEquals(1, PlayerState.getGoodsArray().length);
        assertNull(Goods.create(-1));
    }

    @Test
    public void spritesLoadAlikeFromAStreamThatGivesOneByteARead() throws Exception {
        DataInputStream whole = GameCanvas.openResource("resmap7.bin");
        // This stream gives at most one byte per read, so load must not expect one read to fill a
        // buffer.
        DataInputStream slow = new DataInputStream(new FilterInputStream(GameCanvas.class.getResourceAsStream("/resmap7.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        int count = whole.readShort();
        assertEquals(count, slow.readShort());
        for (int i = 0; i < count; i++) {
            AnimationData expected = AnimationData.load(whole);
            AnimationData found = AnimationData.load(slow);
            assertArrayEquals((short[]) Play.read(expected, "frameStarts"), (short[]) Play.read(found, "frameStarts"));
            assertArrayEquals((byte[]) Play.read(expected, "spriteTable"), (byte[]) Play.read(found, "spriteTable"));
        }
    }

    @Test
    public void aSkillTreeNodeNamesItsTaughtSkillsButNotTheirPadding() throws Exception {
        // Skills load first because the description looks names up by id.
        SkillDef.loadSkills();
        SkillTreeState.loadTrees();
        short[][][][] trees = (short[][][][]) Play.get(SkillTreeState.class, "treeData");
        // The -1 after skill 4 is padding and must add no name.
        trees[0][2][7] = new short[]{4, -1};
        String text = SkillTreeState.create(null, (byte) 0).describe(2);
        assertTrue(text, text.endsWith("\u4e60\u5f97 \u201c" + SkillDef.getNameById(4) + "\u201d"));
    }
}
