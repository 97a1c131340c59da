import java.lang.reflect.Field;

import com.letang.channel.LTSMS;

/**
 * Boots the game in MicroEmulator without a window and plays it through its keys.
 * Each test class runs in a JVM of its own, so each starts at the main menu.
 */
public final class Play {
    /**
     * These negative codes go to keyPressed as they are. Digit keys are passed as their chars,
     * e.g. '5' is 53, as MIDP numbers them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Level actors by id. */
    public static final int HERO = 0, ENEMY_A = 1, ENEMY_B = 2, NPC = 3, SAVE_POINT = 4, COLLECTIBLE = 5, TIMER = 6, DIRECTOR = 7;

    private Play() {
    }

    /** Starts the MIDlet with billing answering paid, and waits for the main menu after its intro. */
    public static void boot() throws Exception {
        // Must be set before the MIDlet starts so billing answers paid.
        LTSMS.setPaid(true);
        // The resizable device is set to 240 × 320, the size the pixel and camera checks assume.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "CMIDlet"});
        mainMenu();
    }

    /** Waits for the main menu, after its intro animation. */
    public static void mainMenu() throws Exception {
        waitFor(() -> menu() == 1 && !(Boolean) get(MainMenu.class, "introActive"), 10000);
    }

    public static void ticks(int n) throws InterruptedException {
        // A tick is taken as 50 ms of wall time; nothing is synchronised with the game loop.
        Thread.sleep(50L * n);
    }

    /** Presses and releases a key within one tick. */
    public static void tap(int key) throws InterruptedException {
        CMIDlet.screen.keyPressed(key);
        CMIDlet.screen.keyReleased(key);
        // Waits 3 ticks so the game can act on the key before the caller checks.
        ticks(3);
    }

    public static void down(int key) {
        CMIDlet.screen.keyPressed(key);
    }

    public static void up(int key) {
        CMIDlet.screen.keyReleased(key);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; fails after ms milliseconds. */
    public static void waitFor(Condition condition, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even with ms 0, and polled every 20 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // Thrown as AssertionError, so JUnit reports a failure rather than an error.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The menu on top: 0 the level, 1 the main menu, ... */
    public static int menu() throws Exception {
        int depth = (Integer) get(GameCanvas.class, "depth");
        // A depth below zero means no menu and gives -1.
        return depth < 0 ? -1 : ((int[]) get(GameCanvas.class, "menus"))[depth];
    }

    public static Object get(Class c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only, and getDeclaredField does not search superclasses.
        return field.get(null);
    }

    public static Object read(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class.
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    /** The colour on the game's screen at (x, y). */
    public static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) read(CMIDlet.screen, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so black reads as 0.
        return rgb[0] & 0xffffff;
    }

    /** Main menu "new game": waits for the level and for its opening route to end. */
    public static void newGame() throws Exception {
        // FIRE acts on the current selection, expected here to be new game.
        tap(FIRE);
        waitFor(() -> menu() == 0 && GameCanvas.entityById(DIRECTOR).routes[0][0] == -1, 15000);
    }
}
