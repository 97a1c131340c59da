import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests share one game; z leaves the level for the main menu, so it must run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        Play.newGame();
    }

    private static Hero hero() {
        return Hero.current;
    }

    @Before
    public void place() throws Exception {
        Play.waitFor(() -> Play.menu() == 0 && hero().props[3] == 0, 5000);
        hero().setPosition((short) 300, (short) 271);
        GameCanvas.entityById(Play.ENEMY_A).props[8] = 600;
        GameCanvas.entityById(Play.ENEMY_B).props[8] = 620;
        Play.ticks(2);
    }

    private static Object get(String name) throws Exception {
        return Play.get(MainMenu.class, name);
    }

    private static int row() throws Exception {
        return ((byte[]) get("mainState"))[0];
    }

    /** Opens the game menu on a tab (0 status, 1 skill tree, 2 bag, 3 equipment, 4 entries). */
    private static void tab(int tab, boolean enter) throws Exception {
        // SOFT_RIGHT in the level opens the game menu, menu 2, on tab 0.
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(2, Play.menu());
        for (int i = 0; i < tab; i++) {
            Play.tap(Play.RIGHT);
        }
        assertEquals(tab, ((byte[]) get("choiceState"))[0]);
        if (enter) {
            Play.tap(Play.FIRE);
            assertTrue((Boolean) get("inChoiceMode"));
        }
    }

    private static void waitMessage(String flag) throws Exception {
        // Fails if the message flag is still set after 3 s.
        Play.waitFor(() -> !(Boolean) get(flag), 3000);
    }

    @Test
    public void aSystemMenuMovesTogglesSoundShowsHelpAndReturnsToTheGame() throws Exception {
        Play.tap(Play.SOFT_LEFT);
        // SOFT_LEFT opens the system menu, menu 10.
        assertEquals(10, Play.menu());
        short enemyX = GameCanvas.entityById(Play.ENEMY_A).props[8];
        Play.tap(Play.DOWN);
        assertEquals(1, row());
        Play.tap(Play.FIRE);
        assertFalse(SoundManager.isEnabled());
        Play.tap('5');
        assertTrue(SoundManager.isEnabled());
        Play.tap('8');
        Play.tap(Play.FIRE);
        assertTrue((Boolean) get("helpOpen"));
        Play.tap(Play.SOFT_RIGHT);
        assertFalse((Boolean) get("helpOpen"));
        assertEquals(10, Play.menu());
        // The enemy has not moved while the menu was open, so the level is held still.
        assertEquals(enemyX, GameCanvas.entityById(Play.ENEMY_A).props[8]);
        // Two UPs from row 2 return to row 0, where FIRE resumes the game.
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertEquals(0, Play.menu());
        Play.tap(Play.SOFT_LEFT);
        // SOFT_RIGHT closes the system menu without choosing a row.
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
    }

    @Test
    public void bGameMenuMovesBetweenTabsAndCloses() throws Exception {
        tab(4, false);
        Play.tap(Play.RIGHT);
        // Tabs wrap both ways: RIGHT from 4 gives 0, LEFT from 0 gives 4.
        assertEquals(0, ((byte[]) get("choiceState"))[0]);
        Play.tap(Play.LEFT);
        assertEquals(4, ((byte[]) get("choiceState"))[0]);
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
    }

    @Test
    public void cStatusTabShowsTheHerosHp() throws Exception {
        hero().extraData[2] = hero().extraData[1] / 4;
        tab(0, false);
        Play.ticks(2);
        // Same end-of-bar sampling as the HUD test, on the status tab's hp bar.
        int[] bar = ((int[][]) get("statRects"))[2];
        int left = Play.pixel(bar[1] + 2, bar[2] + bar[4] / 2);
        int right = Play.pixel(bar[1] + bar[3] - 2, bar[2] + bar[4] / 2);
        // Closed and hp restored before asserting, so a failure leaves the level usable.
        Play.tap(Play.SOFT_RIGHT);
        hero().extraData[2] = hero().extraData[1];
        assertEquals(0, right);
        assertTrue(left != 0);
    }

    @Test
    public void dSkillTreeUnlocksNodesForSoulsAlongThePrerequisites() throws Exception {
        hero().extraData[12] = 0;
        int attack = hero().extraData[5];
        tab(1, true);
        Play.tap(Play.RIGHT);
        assertEquals(1, (int) (Integer) get("unlockIndex"));
        Play.tap(Play.FIRE);
        // With 0 souls, node 1 is refused with the shortfall message and nothing changes.
        assertTrue((Boolean) get("costShortfall"));
        waitMessage("costShortfall");
        hero().extraData[12] = 100;
        Play.tap(Play.FIRE);
        assertTrue((Boolean) get("unlockOk"));
        // Node 1 costs 30 souls (100 → 70) and adds 5 to extraData[5].
        assertEquals(70, hero().extraData[12]);
        assertEquals(attack + 5, hero().extraData[5]);
        waitMessage("unlockOk");
        Play.tap(Play.RIGHT);
        Play.tap(Play.RIGHT);
        assertEquals(3, (int) (Integer) get("unlockIndex"));
        Play.tap(Play.FIRE);
        // Node 3 stays locked before node 2, and the souls are untouched.
        assertTrue((Boolean) get("unlockLocked"));
        assertEquals(70, hero().extraData[12]);
        waitMessage("unlockLocked");
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        // Node 2 costs 60 (70 → 10) and fills slots[2].
        assertEquals(10, hero().extraData[12]);
        assertNotNull(hero().slots[2]);
        waitMessage("unlockOk");
        // The first SOFT_RIGHT leaves the tab; the second closes the menu.
        Play.tap(Play.SOFT_RIGHT);
        assertFalse((Boolean) get("inChoiceMode"));
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
    }

    @Test
    public void eEquipmentTabNamesTheItemsInTheSlots() throws Exception {
        tab(3, true);
        assertEquals("青铜剑", get("detailTitle"));
        Play.tap(Play.RIGHT);
        assertEquals("布甲", get("detailTitle"));
        Play.tap(Play.RIGHT);
        // The third slot holds nothing and shows the empty-slot text.
        assertEquals("尚未获得", get("detailTitle"));
        Play.tap(Play.SOFT_RIGHT);
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
    }

    @Test
    public void fBagUsesGoodsAndSetsThemOnTheStarKey() throws Exception {
        PlayerState.addGoods(Goods.create(0));
        PlayerState.addGoods(Goods.create(0));
        hero().extraData[2] = 10;
        tab(2, true);
        assertEquals("恢复50点生命。", get("detailText"));
        Play.tap(Play.FIRE);
        assertTrue((Boolean) get("useMode"));
        Play.tap(Play.FIRE);
        // Using one of the two goods adds 50 hp (10 → 60) and leaves one.
        assertEquals(60, hero().extraData[2]);
        assertEquals(1, PlayerState.countGoods(0));
        waitMessage("useDone");
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        // FIRE, DOWN, FIRE puts the remaining goods on the star key.
        Play.tap(Play.FIRE);
        assertEquals(0, PlayerState.hotkeyGoods1.id);
        Play.tap(Play.FIRE);
        Play.tap(Play.UP);
        // FIRE, UP, FIRE uses the last one, emptying both the bag and the list of names.
        Play.tap(Play.FIRE);
        assertEquals(0, PlayerState.getGoodsArray().length);
        assertEquals(0, ((String[]) get("bagNames")).length);
        waitMessage("useDone");
        Play.tap(Play.SOFT_RIGHT);
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
        hero().extraData[2] = hero().extraData[1];
    }

    @Test
    public void gEntriesTabListsTheCollectedEntriesAndItsCursorFollowsTheRowOnThePage() throws Exception {
        // Entry {1} is expected to list one title and entryTexts[3].
        GameCanvas.collectedEntries.addElement(new int[]{1});
        tab(4, true);
        assertArrayEquals(new String[]{"木之心"}, (String[]) get("aboutTitles"));
        assertArrayEquals(new String[]{GameCanvas.entryTexts[3]}, (String[]) get("aboutTexts"));
        Play.tap(Play.SOFT_RIGHT);
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
        // Five entries in all, so four DOWN taps reach row 4.
        for (int i = 0; i < 4; i++) {
            GameCanvas.collectedEntries.addElement(new int[]{0});
        }
        tab(4, true);
        for (int i = 0; i < 4; i++) {
            Play.tap(Play.DOWN);
        }
        int[] lastRow = ((int[][]) get("aboutRects"))[4];
        // The cursor targets 5 pixels inside the bottom-right corner of that row.
        assertEquals(lastRow[1] + lastRow[3] - 5, (int) (Integer) get("targetX"));
        assertEquals(lastRow[2] + lastRow[4] - 5, (int) (Integer) get("targetY"));
        Play.tap(Play.SOFT_RIGHT);
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
    }

    @Test
    public void zReturningToTheMainMenuAsksFirst() throws Exception {
        Play.tap(Play.SOFT_LEFT);
        // UP from row 0 wraps to row 3.
        Play.tap(Play.UP);
        assertEquals(3, row());
        Play.tap(Play.FIRE);
        assertTrue((Boolean) get("exitOpen"));
        Play.tap(Play.SOFT_RIGHT);
        assertFalse((Boolean) get("exitOpen"));
        // Cancelling keeps the system menu open; FIRE then reopens the prompt and SOFT_LEFT
        // confirms.
        assertEquals(10, Play.menu());
        Play.tap(Play.FIRE);
        Play.tap(Play.SOFT_LEFT);
        assertEquals(1, Play.menu());
    }
}
