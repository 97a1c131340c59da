import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a needs no save yet, b writes one, and c needs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static final int FLOOR = 271;

    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        Play.newGame();
    }

    private static Hero hero() {
        return Hero.current;
    }

    private static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no record store exists.
        return stores != null && java.util.Arrays.asList(stores).contains("save");
    }

    /** Walks the hero left into the save point, which asks with the confirm menu. */
    private static void toSavePoint() throws Exception {
        Play.waitFor(() -> Play.menu() == 0 && hero().props[3] == 0, 5000);
        // The enemies are reset as in RouteTest before walking to the save point.
        GameCanvas.entityById(Play.ENEMY_A).props[8] = 600;
        GameCanvas.entityById(Play.ENEMY_B).props[8] = 620;
        hero().setPosition((short) 250, (short) FLOOR);
        Play.ticks(2);
        Play.down('4');
        Play.waitFor(() -> Play.menu() == 13, 3000);
        Play.up('4');
    }

    /** System menu "return to the main menu", confirmed. */
    private static void quitToMainMenu() throws Exception {
        Play.tap(Play.SOFT_LEFT);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        Play.tap(Play.SOFT_LEFT);
        Play.mainMenu();
    }

    @Test
    public void aSavePointAnsweredNoWritesNothing() throws Exception {
        toSavePoint();
        Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        assertEquals(0, Play.menu());
        assertFalse(saved());
        assertFalse(GameCanvas.hasSaveData);
    }

    @Test
    public void bSavedGameContinuesFromTheMainMenuAsItWas() throws Exception {
        // Level, a good, a skill and an entry are set before saving, so each can be checked after
        // loading.
        PlayerState.applyRoleLevel(hero(), 2);
        PlayerState.addGoods(Goods.create(2));
        PlayerState.skillTree.unlock(1);
        GameCanvas.collectedEntries.addElement(new int[]{1});
        toSavePoint();
        hero().extraData[12] = 123;
        hero().extraData[2] = 150;
        Play.tap(Play.FIRE);
        assertEquals(0, Play.menu());
        assertTrue(saved());
        int x = hero().props[8];

        // This is zeroed after saving, so reading 123 after the load proves it came from the save.
        hero().extraData[12] = 0;
        quitToMainMenu();
        Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        Play.waitFor(() -> Play.menu() == 0, 5000);
        assertEquals(123, hero().extraData[12]);
        assertEquals(150, hero().extraData[2]);
        // 2 comes from applyRoleLevel(hero(), 2).
        assertEquals(2, hero().extraData[9]);
        assertEquals(x, hero().props[8]);
        assertEquals(1, PlayerState.countGoods(2));
        assertFalse(PlayerState.skillTree.isLocked(1));
        assertEquals(1, ((int[]) GameCanvas.collectedEntries.elementAt(0))[0]);
        Play.ticks(10);
        assertEquals(0, Play.menu());
    }

    @Test
    public void cStartFindsTheSave() throws Exception {
        quitToMainMenu();
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        Play.tap(Play.SOFT_LEFT);
        Play.waitFor(() -> CMIDlet.screen == null, 3000);
        // The flag is cleared before the MIDlet restarts, so only the start-up check can set it
        // again.
        GameCanvas.hasSaveData = false;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Play.waitFor(() -> GameCanvas.hasSaveData, 10000);
        Play.mainMenu();
    }
}
