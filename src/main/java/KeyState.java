/**
 * The key state, read once a tick. Key bits: 1 up/2, 2 down/8, 4 left/4, 8 right/6,
 * 16 key 0, 32/64/256/512 skill keys 1/3/7/9, 128 FIRE, 16384 key 5, 1024 *, 2048 #,
 * 4096 left soft key, 8192 right soft key, 32768 clear.
 */
public final class KeyState {
    /** Ticks a key must stay down before it counts as held. */
    private static final int HOLD_TICKS = 6;

    private static int down;        // keys down now, from the key events
    private static int hits;        // keys that went down since the last tick
    private static int pressed;     // went down this tick
    private static int current;     // down this tick
    private static final int[] heldTicks = new int[16];

    private KeyState() {
    }

    public static synchronized void keyDown(int bits) {
        down |= bits;
        hits |= bits;
    }

    public static synchronized void keyUp(int bits) {
        down &= ~bits;
    }

    /** Takes the key events of the last tick. */
    public static synchronized void update() {
        pressed = hits;
        current = down | hits;
        hits = 0;
        for (int i = 0; i < heldTicks.length; i++) {
            heldTicks[i] = (current & 1 << i) != 0 ? heldTicks[i] + 1 : 0;
        }
    }

    /** A key of the mask went down this tick. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** A key of the mask is down this tick. */
    public static boolean isDown(int mask) {
        return (current & mask) != 0;
    }

    /** A key of the mask has been down for a while. */
    public static boolean isHeld(int mask) {
        for (int i = 0; i < heldTicks.length; i++) {
            if ((mask & 1 << i) != 0 && heldTicks[i] > HOLD_TICKS) {
                return true;
            }
        }
        return false;
    }

    /** Forgets this tick's keys, so that one press is handled once. */
    public static synchronized void clearInput() {
        pressed = 0;
        current = 0;
        hits = 0;
    }
}
