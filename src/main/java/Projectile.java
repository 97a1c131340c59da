/*
 * Reusable homing projectiles taken from a fixed pool of 16. spawn claims a free entry at a source
 * actor, and updateAll moves each active one through three states. It first flies outward on a
 * path that slows, then homes in on Hero.current with rising speed. Once close, it waits for its
 * animation to settle, then adds 10 souls to the hero and returns to the pool. updateAll and
 * renderAll queue active entries for drawing by pool index, and drawOne draws a single entry.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends LevelObject
{
    private int angle;
    private int range;
    private int ticks;
    private boolean inUse;
    /**
     * All 16 instances are created once, when the class loads, and are reused through inUse.
     */
    private static Projectile[] pool = new Projectile[16];

    static {
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = new Projectile();
        }
    }

    private Projectile() {
    }

    /**
     * Claims the first free pool entry, or returns null when all 16 are in use. The start angle
     * points from the hero toward the source, with y negated and offset by random(30) - 30, and
     * range starts at 16. props is a fresh 16-slot array filled here rather than through
     * setProperties: the source position, flags 8 and 16 and frame 1.
     */
    public static Projectile spawn(final LevelObject source) {
        Projectile free = null;
        for (int i = 0; i < pool.length; ++i) {
            if (!pool[i].inUse) {
                free = Projectile.pool[i];
                Projectile.pool[i].inUse = true;
                break;
            }
        }
        if (free == null) {
            return null;
        }
        free.angle = MathUtil.angleTo(source.props[8] - Hero.current.props[8], -(source.props[9] - Hero.current.props[9])) + MathUtil.random(30) - 30;
        free.range = 16;
        free.ticks = 0;
        (free.props = new short[16])[8] = source.props[8];
        free.props[9] = source.props[9];
        free.setFlags(8);
        free.setFlags(16);
        final short[] props = free.props;
        final int frameSlot = 7;
        ++props[frameSlot];
        return free;
    }

    /**
     * inUse is checked again after update, so an entry released in state 2 is not queued for
     * drawing.
     */
    public static void updateAll() {
        for (int i = 0; i < Projectile.pool.length; ++i) {
            if (Projectile.pool[i].inUse) {
                Projectile.pool[i].update(Projectile.pool[i].props[3]);
                if (Projectile.pool[i].inUse) {
                    DrawQueue.enqueue((short)i, (byte)4, Projectile.pool[i].props[8], Projectile.pool[i].props[9], (short)1);
                }
            }
        }
    }

    /**
     * Queues active entries without updating them.
     */
    public static void renderAll() {
        for (int i = 0; i < Projectile.pool.length; ++i) {
            if (Projectile.pool[i].inUse && Projectile.pool[i].inUse) {
                DrawQueue.enqueue((short)i, (byte)4, Projectile.pool[i].props[8], Projectile.pool[i].props[9], (short)1);
            }
        }
    }

    public static void drawOne(final Graphics graphics, final int i) {
        final int sx = Projectile.pool[i].props[8] - Camera.getX();
        // Drawn 16 pixels above its position, relative to the camera.
        final int sy = Projectile.pool[i].props[9] - Camera.getY() - 16;
        Projectile.pool[i].draw(graphics, sx, sy);
    }

    @Override
    public final boolean update(final short mode) {
        ++this.ticks;
        switch (mode) {
            case 0: {
                // fly outward, slowing down until the range runs out
                final Projectile self = this;
                self.moveToward(self.angle, self.range);
                final Projectile current = self;
                --current.range;
                if (current.range < 0) {
                    current.setState((short)1);
                }
                return true;
            }
            case 1: {
                // home in on the hero, speeding up
                final Projectile self = this;
                // The angle is recomputed toward the hero each tick, and range grows by 1 until it
                // reaches 24. Within a distance of 16 the shot switches to state 2 with frame 0.
                self.angle = MathUtil.angleTo(Hero.current.props[8] - self.props[8], -(Hero.current.props[9] - self.props[9]));
                self.moveToward(self.angle, self.range);
                if (self.range < 24) {
                    ++self.range;
                }
                if (MathUtil.distance(Hero.current.props[8] - self.props[8], Hero.current.props[9] - self.props[9]) < 16) {
                    self.setState((short)2);
                    final short[] props = self.props;
                    final int frameSlot = 7;
                    props[frameSlot] = 0;
                }
                return true;
            }
            case 2: {
                final Projectile self = this;
                // Release waits for isStill, which needs dirs back at zero; draw advances them
                // through advanceFrame.
                if (self.isStill()) {
                    Hero.current.addSouls(10);
                    self.inUse = false;
                    self.clearFlags(16);
                    self.clearFlags(8);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final byte mapDir(final short dir) {
        return 0;
    }

    @Override
    public final short mapAnim(final short anim) {
        return 0;
    }

    @Override
    public final void init() {
    }

    @Override
    public final AnimationData getSprite() {
        // Every projectile uses the sprite at GameCanvas.projectileSpriteIndex instead of
        // props[6].
        return GameCanvas.sprites[GameCanvas.projectileSpriteIndex];
    }
}
