import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fighting entity with HP/MP, animation frame triggers and floating damage numbers.
 */

public abstract class Actor extends LevelObject {

    /**
     * Each entry is {value, frames shown so far}; drawFloatTexts advances the second slot and
     * drops the entry when it reaches 10.
     */
    private Vector floatTexts = new Vector();

    protected SpriteEffect effect;

    /** Handles a trigger value read from the current animation frame. */
    protected abstract void onTrigger(byte kind, byte key);

    public final void setup(short homeX, short subGroup, short homeFacing, short walkAnim,
                            boolean enabled, LevelObject parent) {
        super.setup(homeX, subGroup, homeFacing, walkAnim, enabled, parent);
        setState((short)19);
        playAnim(walkAnim, props[15]);
    }

    /** Walks back towards the home x (this.homeX), then returns to state 0. */
    public final void walkHome() {
        // Defaults to direction 1 when at or left of home and switches to 0 when right of it.
        // Closer than shiftX snaps x onto homeX so the final step cannot overshoot.
        int newDir = 1;
        if (this.props[8] < this.homeX) {
            if (this.homeX - this.props[8] < this.shiftX) {
                this.props[8] = this.homeX;
            }
        } else if (this.props[8] > this.homeX) {
            newDir = 0;
            if (this.props[8] - this.homeX < this.shiftX) {
                this.props[8] = this.homeX;
            }
        }

        // The animation restarts only when the direction changes, not on every tick.
        if (newDir != this.props[15]) {
            this.setMode((short)newDir);
            this.playAnim((short)this.currentAnim, this.props[15]);
        }

        // On arrival: face homeFacing, go to state 0 and play animation 0, then clear the global
        // lock.
        if (this.homeX == this.props[8]) {
            this.setMode(this.homeFacing);
            this.setState((short)0);
            this.playAnim((short)0, this.props[15]);
            GameCanvas.locked = false;
        }

    }

    public final void attach(LevelObject target, int animIdx, int frame, boolean shake) {
        super.attach(target, animIdx, frame, shake);
        setState((short)20);
        playAnim((short)animIdx, this.props[15]);
    }

    /** Counts down finished animation loops; at zero releases the lock and optionally returns to state 0. */
    public final void countAnimLoops() {
        AnimationData anim;
        // countdown drops only on the last tick of the animation, so it counts whole passes; a
        // countdown already at 0 does nothing. Example: countdown 2 releases the lock at the end
        // of the second pass.
        if ((anim = GameCanvas.sprites[this.props[6]]).isLastFrame(this.props[7], this.dirs) && this.countdown > 0 && --this.countdown <= 0) {
            GameCanvas.locked = false;
            if (this.loop) {
                this.setState((short)0);
                this.playAnim((short)0, this.props[15]);
            }
        }

    }

    public final void addFloatText(int value) {
        this.floatTexts.addElement(new int[]{value, 0});
    }

    /** Draws each floating number a step higher per frame and drops it after 10 frames. */
    public final void drawFloatTexts(Graphics g) {
        for (int idx = 0; idx < this.floatTexts.size(); ++idx) {
            int[] ft = (int[]) this.floatTexts.elementAt(idx);
            int val = ft[0];
            int phase = ft[1];
            int color = val >= 0 ? 5 : 6;
            // Rises 8 pixels per frame from 80 above the actor: phase 3 draws 104 above.
            // Non-negative values use colour 5, negatives colour 6.
            MainMenu.drawCenteredText(g, val + "", this.props[8] - Camera.getX(),
                    this.props[9] - Camera.getY() - 80 - (phase << 3), color);
            ++phase;
            // A new array is put back at the same index so order is kept. On expiry the following
            // entry moves into idx, and --idx keeps it from being skipped.
            this.floatTexts.removeElementAt(idx);
            if (phase < 10) {
                this.floatTexts.insertElementAt(new int[]{val, phase}, idx);
            } else {
                --idx;
            }
        }
    }

    /** Reads a trigger value of the current animation frame; -1 if not on its first tick. */
    protected final byte readFrameTrigger(byte kind) {
        AnimationData anim;
        if ((anim = this.getSprite()) == null) return -1;
        byte result = -1;
        switch (kind) {
            case 0:
                result = (byte)anim.getPartMode(this.props[7], this.dirs[0]);
                break;
            case 1:
                result = (byte)anim.getPartShift(this.props[7], this.dirs[0]);
                break;
            case 2:
            case 3:
                result = (byte)anim.getPartVariant(this.props[7], this.dirs[0]);
                break;
            default:
                break;
        }
        // dirs[1] is the tick within the frame, so a trigger is seen once per frame, not once per
        // tick.
        if (this.dirs[1] != 0) result = -1;
        return result;
    }

    /** Fires the triggers of the current animation frame. */
    protected final void fireFrameTriggers() {
        // On every other tick both calls pass -1, so onTrigger has to accept -1.
        this.onTrigger((byte)0, this.readFrameTrigger((byte)0));
        this.onTrigger((byte)1, this.readFrameTrigger((byte)1));
    }

    /** Attack power used for damage calculation. */
    protected int getPower() {
        return this.extraData[5];
    }

    /** Adjusts HP, clamped to 0..max. */
    protected final void changeHp(int delta) {
        // extraData[1] is the cap for extraData[2]. Example: HP 5 with delta -8 stays at 0.
        this.extraData[2] += delta;
        if (this.extraData[2] < 0) {
            this.extraData[2] = 0;
        } else if (this.extraData[2] > this.extraData[1]) {
            this.extraData[2] = this.extraData[1];
        }
    }

    /** Adjusts MP, clamped to 0..max. */
    protected final void changeMp(int delta) {
        this.extraData[4] += delta;
        if (this.extraData[4] < 0) {
            this.extraData[4] = 0;
        } else if (this.extraData[4] > this.extraData[3]) {
            this.extraData[4] = this.extraData[3];
        }
    }

}
