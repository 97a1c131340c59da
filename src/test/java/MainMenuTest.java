import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix the order; g ends the MIDlet, so it must run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    private static int selected() throws Exception {
        return (Integer) Play.get(MainMenu.class, "selectedItem");
    }

    private static void select(int item) throws Exception {
        // The selection wraps round, so any index from 0 to 5 is reached by tapping RIGHT.
        while (selected() != item) {
            Play.tap(Play.RIGHT);
        }
    }

    private static boolean open(String flag) throws Exception {
        return (Boolean) Play.get(MainMenu.class, flag);
    }

    @Test
    public void aCanvasLoadsTheGameAndOpensTheMainMenu() throws Exception {
        assertEquals(1, Play.menu());
        assertEquals(6, GameCanvas.sprites.length);
        assertNotNull(GameCanvas.entryTexts);
        assertTrue(SoundManager.isEnabled());
    }

    @Test
    public void bLeftAndRightMoveTheSelectionRound() throws Exception {
        select(0);
        Play.tap(Play.LEFT);
        // LEFT from 0 wraps to 5. After RIGHT back to 0, '6' acts as RIGHT and gives 1.
        assertEquals(5, selected());
        Play.tap(Play.RIGHT);
        Play.tap('6');
        assertEquals(1, selected());
    }

    @Test
    public void cSoundTogglesOffAndOn() throws Exception {
        select(2);
        Play.tap(Play.FIRE);
        assertFalse(SoundManager.isEnabled());
        // '5' acts as FIRE.
        Play.tap('5');
        assertTrue(SoundManager.isEnabled());
    }

    @Test
    public void dHelpScrollsWhileDownIsHeldAndTheRightSoftKeyClosesIt() throws Exception {
        select(3);
        Play.tap(Play.FIRE);
        assertTrue(open("helpOpen"));
        Play.down(Play.DOWN);
        Play.ticks(20);
        Play.up(Play.DOWN);
        int scrolled = (Integer) Play.get(MainMenu.class, "pressHoldCounter");
        // Holding DOWN drives pressHoldCounter below zero; holding '2' moves it back up.
        assertTrue(scrolled < 0);
        Play.down('2');
        Play.ticks(20);
        Play.up('2');
        assertTrue((Integer) Play.get(MainMenu.class, "pressHoldCounter") > scrolled);
        Play.tap(Play.SOFT_RIGHT);
        assertFalse(open("helpOpen"));
    }

    @Test
    public void eAboutOpensAndCloses() throws Exception {
        select(4);
        Play.tap(Play.FIRE);
        assertTrue(open("aboutOpen"));
        Play.tap(Play.SOFT_RIGHT);
        assertFalse(open("aboutOpen"));
    }

    @Test
    public void fContinueWithoutASaveSaysSo() throws Exception {
        select(1);
        Play.tap(Play.FIRE);
        // A fresh JVM holds no save, so the menu stays at 1 under the message.
        assertTrue(open("saveMissingOpen"));
        assertEquals(1, Play.menu());
        Play.tap(Play.SOFT_RIGHT);
        assertFalse(open("saveMissingOpen"));
    }

    @Test
    public void gExitGoesBackOnTheRightSoftKeyAndEndsTheMidletOnTheLeft() throws Exception {
        select(5);
        Play.tap(Play.FIRE);
        assertTrue(open("exitOpen"));
        Play.tap(Play.SOFT_RIGHT);
        assertFalse(open("exitOpen"));
        // Reopens the exit prompt; SOFT_LEFT confirms it.
        Play.tap(Play.FIRE);
        Play.tap(Play.SOFT_LEFT);
        Play.waitFor(() -> CMIDlet.screen == null, 3000);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != CMIDlet.instance);
    }
}
