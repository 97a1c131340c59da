import javax.microedition.lcdui.Graphics;

/**
 * An animation effect (hit sparks, level-up): played attached to an actor, or
 * spawned at a screen position into a pool that is drawn through DrawQueue.
 */
public final class SpriteEffect {
    /**
     * Eight slots. When all are taken, spawn drops the effect, and a slot frees only when draw
     * sees its effect finish.
     */
    private static final SpriteEffect[] pool = new SpriteEffect[8];
    private final AnimationData sprite;
    private final int anim;
    private int loops;
    private final boolean loop;
    private final short[] frame = new short[2];
    private int x;
    private int y;
    private int depth;

    public SpriteEffect(AnimationData sprite, int anim, int loops, boolean loop) {
        this.sprite = sprite;
        this.anim = anim;
        this.loops = loops;
        this.loop = loop;
    }

    /** Draws this tick of the effect at (x, y); true once its loops have played. */
    public final boolean render(Graphics g, int x, int y, int depth, boolean flip) {
        // The current frame is drawn before advancing, so the first call shows frame 0.
        this.sprite.drawFrame(g, this.anim, this.frame[0], x, y, flip);
        this.sprite.advanceFrame((short) this.anim, this.frame);
        // A looping effect never finishes. Otherwise loops drops by one each time both frame
        // entries wrap to zero, so loops of 0 or 1 ends at the first wrap.
        return this.frame[0] == 0 && this.frame[1] == 0 && !this.loop && --this.loops <= 0;
    }

    /** Starts an effect at a screen position. */
    public static void spawn(AnimationData sprite, int anim, int x, int y, int depth, int loops, boolean loop) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                pool[i] = new SpriteEffect(sprite, anim, loops, loop);
                pool[i].x = x;
                pool[i].y = y;
                pool[i].depth = depth;
                return;
            }
        }
    }

    /** Queues every running effect of the pool. */
    public static void renderAll() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                // Queued under its pool index, the id that draw takes. Coordinates outside the
                // short range wrap.
                DrawQueue.enqueue((short) i, (byte) 3, (short) pool[i].x, (short) pool[i].y, (short) pool[i].depth);
            }
        }
    }

    public static void draw(Graphics g, int id) {
        SpriteEffect effect = pool[id];
        // An empty slot is skipped; the slot is cleared on the tick its effect reports done.
        if (effect != null && effect.render(g, effect.x, effect.y, effect.depth, false)) {
            pool[id] = null;
        }
    }
}
