/*
 * Draws horizontally tiled background strips and scrolls them. addSorted builds an effect from a
 * short property row and keeps the shared static list ordered by its order value. paint walks that
 * list each frame, draws the strips of the requested layer across a 240-pixel-wide span, then
 * moves each strip's offset. Mode 1 moves it by a fixed step; mode 2 moves it by how far the
 * camera or a tracked actor has moved. advance wraps the offset so the copies keep covering the
 * span, and it relies on repeatCount, which paint sets before calling it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollEffect {
    private int entryId;
    private int step;
    private int period;
    private int phase;
    private int baseY;
    private int imageIndex;
    private int frame;
    private int order;
    private int mode;
    private int layer;
    private int offset;
    private int repeatCount;
    private short[] cursor = new short[2];
    private boolean reverse;   //Else: positive

    private static Vector effects = new Vector();
    /**
     * -1 means no position has been recorded yet, so the first mode-2 paint only stores a
     * baseline.
     */
    private int lastTick = -1;
    /**
     * Mode-2 movement that has not yet been turned into offset because it is smaller than step.
     */
    private int accumulator;

    private ScrollEffect() {
    }

    //Creates an effect from its property row and inserts it, keeping the list sorted by order
    public static void addSorted(short[] property) {
        ScrollEffect effect = new ScrollEffect();
        effect.step = property[18];
        effect.period = property[19];
        effect.phase = 0;
        effect.baseY = property[9];
        effect.imageIndex = property[6];
        effect.frame = property[7];
        effect.mode = property[16];
        effect.layer = property[17];
        effect.order = property[15];
        effect.entryId = property[21];
        // Only the value 1 in column 22 turns reverse on.
        effect.reverse = property[22] == 1 ? true : false;

        int position = 0;
        boolean inserted = false;
        for (Enumeration e = effects.elements(); e.hasMoreElements(); ) {
            ScrollEffect cur = (ScrollEffect) e.nextElement();
            // Strict less-than places a new effect after any with the same order, so equal orders
            // paint in insertion order.
            if (effect.order < cur.order) {
                effects.insertElementAt(effect, position);
                inserted = true;
                break;
            }
            position++;
        }
        if (!inserted) {
            effects.addElement(effect);
        }
    }

    public static void clear() {
        effects.removeAllElements();
    }

    public static void paint(Graphics g, int currentLayer) {
        for (Enumeration e = effects.elements(); e.hasMoreElements(); ) {
            ScrollEffect effect = (ScrollEffect) e.nextElement();
            // Effects of other layers, or with a negative image index, are neither drawn nor
            // advanced.
            if (effect.layer != currentLayer || effect.imageIndex < 0) {
                continue;
            }
            AnimationData animData = GameCanvas.sprites[effect.imageIndex];
            // The copy count fills 240 pixels plus one spare copy for scrolling; e.g. period 100
            // gives 2 + 1 + 1 = 4 copies at offset, offset+100, offset+200 and offset+300.
            effect.repeatCount = 240 / effect.period + (240 % effect.period > 0 ? 1 : 0) + 1;
            for (int i = 0; i < effect.repeatCount; i++) {
                animData.drawFrame(g, effect.frame, effect.cursor[0], 0 + effect.period * i + effect.offset, effect.baseY - Camera.getY(), false);
                // The cursor moves on after each copy, so successive copies draw with successive
                // cursor values.
                animData.advanceFrame((short) effect.frame, effect.cursor);
            }
            switch (effect.mode) {
                case 1:
                    effect.advance(effect.step);
                    break;
                case 2: {
                    int playerRole = 0;
                    Actor riderEntry = null;
                    if (effect.entryId == 0) {
                        playerRole = 1;
                    } else {
                        riderEntry = GameCanvas.getActor(effect.entryId);
                    }

                    if (riderEntry == null && playerRole == 0) {
                        break;
                    }
                    if (effect.lastTick < 0) {
                        // The first reading only records the position. entryId 0 follows the
                        // camera X and any other id follows that actor's props[8]; a missing actor
                        // stops tracking.
                        effect.lastTick = (int) (playerRole != 0 ? Camera.getX() : riderEntry.props[8]);
                        break;
                    }
                    int tick = (int) (playerRole != 0 ? Camera.getX() : riderEntry.props[8]);
                    int delta = tick - effect.lastTick;
                    effect.lastTick = tick;
                    effect.accumulator += delta;
                    if (effect.step >= 0) {
                        // With a positive step, each whole multiple of step moves the offset one
                        // unit and the signed remainder stays; e.g. step 4 and accumulator 10
                        // advance by 2 (or -2 when reverse), leaving 2.
                        if (Math.abs(effect.accumulator) >= effect.step) {
                            effect.advance(effect.reverse ? -effect.accumulator / effect.step : effect.accumulator / effect.step);
                            effect.accumulator %= effect.step;
                        }
                    } else {
                        // A negative step acts as a multiplier: step -3 with 5 accumulated
                        // advances by 15 and clears the accumulator.
                        effect.advance(effect.reverse ? -effect.accumulator * -effect.step : effect.accumulator * -effect.step);
                        effect.accumulator = 0;
                    }
                    break;
                }
            }
        }
    }

    private void advance(int step) {
        offset += step;
        // Forward scroll: once offset passes 0 it is pulled back into (-period, 0]; e.g. period
        // 100 and offset 30 become -70.
        if (step >= 0) {
            if (offset > 0) {
                offset = offset % period - period;
            }
        } else {
            // Backward scroll: if the last copy's right edge falls inside 240, offset moves right
            // by whole periods; e.g. period 100, 4 copies and offset -200 give edge 200, then 240
            // - 40 + 100 - 400 = -100, edge 300.
            int extremeRight = offset + repeatCount * period;
            if (extremeRight < 240) {
                offset = 240 - (240 - extremeRight) % period + period - repeatCount * period;
            }
        }
    }
}
