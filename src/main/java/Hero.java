/*
 * Drives the player-controlled actor. handleInput reads KeyState into pendingAction and facing,
 * and update acts on those values through a numbered state machine whose state is checked as
 * props[3]; a state advances when input arrives, the facing changes, or isStill reports true.
 * Skills live in primarySlot, secondarySlot and the four-entry slots array: tryUseSlot copies one
 * into activeSkill, and getPower reads it. Frame triggers reach onTrigger, which opens and closes
 * a follow-up input window and calls strikeNearby for hit detection. recalcStats rebuilds the
 * extraData stats, and save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 英雄精灵类
 */
public final class Hero extends Actor {

    public static Hero current;

    // 当前使用的技能
    private SkillDef activeSkill;
    /**
     * Action code chosen by handleInput and consumed by update: 1 and 2 come from direction keys,
     * 3 from key 1, 4 from mask 16512, 5 to 8 from the four skill keys (set only after the slot
     * cost is paid), and 9 from key 2; 0 means nothing pending.
     */
    private byte pendingAction;
    /**
     * Wanted direction, 0 or 1, compared with props[15] in update. Direction 0 looks toward
     * smaller x and 1 toward larger x, as the dash clamp and hasNearbyTarget's side test show.
     */
    private byte facing;
    /**
     * Set by handleInput when key 2 goes down in state 0; state 23 measures the hold from this
     * time.
     */
    public long chargeStartTime;
    /**
     * True while state 23 runs; setState clears it when leaving that state.
     */
    public boolean charging;

    // 残影的历史坐标，每项为 {x, y}
    private short[][] history = new short[3][2];
    //攻击技能
    protected SkillDef primarySlot;
    protected SkillDef secondarySlot;
    // 四个技能栏
    protected SkillDef[] slots = new SkillDef[4];

    /**
     * Only written and read as one byte by save and load, so values outside -128 to 127 do not
     * survive a round trip.
     */
    private int savedValue;
    /**
     * Reused buffer of up to ten enemies hit by the last strikeNearby call, read by trigger code
     * 6.
     */
    private Enemy[] targets;
    /**
     * Incremented once per enemy struck; update resets it to 0 when more than 2000 ms pass after
     * the last hit.
     */
    public int hitCount;
    private long lastHitTime;
    /**
     * Follow-up window flags: guarding is opened by trigger 8 and closed by trigger 9 or setFrame,
     * strikeDone records a press during the window, and finishing (trigger 10) makes that press
     * jump the animation forward.
     */
    protected boolean guarding;
    private boolean strikeDone;
    private boolean finishing;
    /**
     * Position of the nearest candidate found by hasNearbyTarget; state 22 moves toward
     * dashTargetX.
     */
    private int dashTargetX;
    private int dashTargetY;

    /**
     * Checked before the base call, so when props[3] is 23 the charge flag is dropped. After the
     * call, states 4 and 22 fill every trail entry with the current props[8] and props[9], so
     * draw's afterimages start at the hero rather than at stale coordinates.
     */
    public final void setState(short kind) {
        switch (props[3]) {
            case 23: {
                charging = false;
                break;
            }
        }
        super.setState(kind);
        switch (props[3]) {
            case 4:
            case 22: {
                for (int i = 0; i < history.length; ++i) {
                    history[i][0] = props[8];
                    history[i][1] = props[9];
                }
                break;
            }
        }
    }

    /**
     * Returns true for states it handles fully; states 14 to 18 do their work but break out to
     * return false, and unknown states return false. Movement from shiftX and shiftY is applied
     * before any state logic on every call.
     */
    public final boolean update(short kind) {
        // Combo reset: with lastHitTime at 10000 ms, a call at 12001 ms clears hitCount.
        if (System.currentTimeMillis() - lastHitTime > 2000L) {
            hitCount = 0;
        }
        if (guarding) {
            // Only the first press in an open window counts. With finishing set, dirs[0] is moved
            // to the first part, from the current dirs[0] onward, whose part mode is 9, and
            // dirs[1] restarts at 0; if no such part exists partIndex stays -1.
            if (KeyState.isPressed(16512) && !strikeDone) {
                strikeDone = true;
                if (finishing) {
                    int partIndex = -1;
                    AnimationData sprite = getSprite();
                    for (int i = dirs[0]; i < sprite.getLoopCount(props[7]); ++i) {
                        if (sprite.getPartMode(props[7], i) == 9) {
                            partIndex = i;
                            break;
                        }
                    }
                    dirs[0] = (short) partIndex;
                    dirs[1] = 0;
                }
            }
        }
        // Positive shiftX moves along props[15] and negative shiftX moves the opposite way; shiftY
        // uses direction 2 for positive and 3 for negative values.
        if (shiftX > 0) {
            moveSteps(props[15], shiftX);
        } else if (shiftX < 0) {
            moveSteps((short) LevelObject.opposite(props[15]), -shiftX);
        }
        if (shiftY > 0) {
            moveSteps((short) 2, shiftY);
        } else if (shiftY < 0) {
            moveSteps((short) 3, -shiftY);
        }
        fireFrameTriggers();
        switch (kind) {
            // Idle state. A facing change calls setMode and replays the current animation toward
            // the new side before any pending action is handled.
            case 0: {
                if (facing != props[15]) {
                    setMode((short) facing);
                    playAnim((short) currentAnim, (short) facing);
                }
                switch (pendingAction) {
                    case 1: {
                        setState((short) 2);
                        playAnim((short) 1, props[15]);
                        break;
                    }
                    case 2: {
                        setState((short) 4);
                        playAnim((short) 5, props[15]);
                        break;
                    }
                    case 3: {
                        setState((short) 8);
                        playAnim((short) 6, props[15]);
                        break;
                    }
                    case 4: {
                        // Action 4 maps to slot 0, the primary skill; state 6 is entered even when
                        // tryUseSlot finds no skill.
                        tryUseSlot((byte) 0);
                        setState((short) 6);
                        break;
                    }
                    case 6: {
                        // Action 6 uses slot number 2, which tryUseSlot maps to slots[1], matching
                        // handleInput, where action 6 is charged against slots[1]'s cost. Likewise
                        // 5 uses slots[0], 7 uses slots[2] and 8 uses slots[3].
                        tryUseSlot((byte) 2);
                        setState((short) 6);
                        break;
                    }
                    case 5: {
                        tryUseSlot((byte) 1);
                        setState((short) 6);
                        break;
                    }
                    case 7: {
                        tryUseSlot((byte) 3);
                        setState((short) 6);
                        break;
                    }
                    case 9: {
                        // Action 9 starts the charge; handleInput keeps pendingAction at 9 while
                        // key 2 stays down in state 23.
                        setState((short) 23);
                        playAnim((short) 27, props[15]);
                        break;
                    }
                    case 8: {
                        tryUseSlot((byte) 4);
                        setState((short) 6);
                        break;
                    }
                }
                return true;
            }
            case 1: {
                return true;
            }
            // States 2, 4, 5, 7, 8, 12, 17, 24 and 25 each wait for isStill and then chain to a
            // fixed next state and animation.
            case 2: {
                if (isStill()) {
                    setState((short) 3);
                    playAnim((short) 2, props[15]);
                }
                return true;
            }
            // handleInput leaves pendingAction at 0 in state 3 once no direction key is down, so
            // releasing the keys or turning around ends this state through state 5; action 3
            // switches to state 9.
            case 3: {
                if (facing != props[15]) {
                    setState((short) 5);
                    playAnim((short) 4, props[15]);
                }
                switch (pendingAction) {
                    case 0: {
                        setState((short) 5);
                        playAnim((short) 4, props[15]);
                        break;
                    }
                    case 3: {
                        setState((short) 9);
                        playAnim((short) 7, props[15]);
                        break;
                    }
                }
                return true;
            }
            case 4: {
                if (isStill()) {
                    setState((short) 5);
                    playAnim((short) 4, props[15]);
                }
                return true;
            }
            case 5: {
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            }
            // Turning during a skill cancels it back to idle. Otherwise key 1 (action 3) leads to
            // state 9, and the skill returns to idle once its animation finishes.
            case 6: {
                if (facing != props[15]) {
                    setMode((short) facing);
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                switch (pendingAction) {
                    case 3: {
                        setState((short) 9);
                        playAnim((short) 7, props[15]);
                        break;
                    }
                    default: {
                        if (isStill()) {
                            setState((short) 0);
                            playAnim((short) 0, props[15]);
                        }
                        break;
                    }
                }
                return true;
            }
            case 7: {
                if (isStill()) {
                    setState((short) 11);
                    playAnim((short) 9, props[15]);
                }
                return true;
            }
            case 8: {
                if (isStill()) {
                    setState((short) 9);
                    playAnim((short) 7, props[15]);
                }
                return true;
            }
            // Action 4 here dashes into state 22 when hasNearbyTarget finds a target at a suitable
            // range; otherwise it fires the secondary skill (slot 5) in state 7. The state moves
            // on to 10 once shiftY reaches 0.
            case 9: {
                switch (pendingAction) {
                    case 4: {
                        if (hasNearbyTarget()) {
                            setState((short) 22);
                            playAnim((short) 5, props[15]);
                        } else {
                            tryUseSlot((byte) 5);
                            setState((short) 7);
                        }
                        break;
                    }
                }
                stepCooldown();
                if (shiftY == 0) {
                    setState((short) 10);
                    playAnim((short) 8, props[15]);
                }
                return true;
            }
            case 10: {
                if (facing != props[15]) {
                    setMode((short) facing);
                    playAnim((short) currentAnim, props[15]);
                }
                switch (pendingAction) {
                    case 4: {
                        if (hasNearbyTarget()) {
                            setState((short) 22);
                            playAnim((short) 5, props[15]);
                        } else {
                            tryUseSlot((byte) 5);
                            setState((short) 7);
                        }
                        break;
                    }
                }
                stepCooldown();
                if (isStill()) {
                    setState((short) 11);
                    playAnim((short) 9, props[15]);
                }
                return true;
            }
            // State 11 has no exit of its own: onEvent type 2 code 3 moves it to 12.
            case 11: {
                if (facing != props[15]) {
                    setMode((short) facing);
                    playAnim((short) currentAnim, props[15]);
                }
                switch (pendingAction) {
                    case 4: {
                        if (hasNearbyTarget()) {
                            setState((short) 22);
                            playAnim((short) 5, props[15]);
                        } else {
                            tryUseSlot((byte) 5);
                            setState((short) 7);
                        }
                        break;
                    }
                }
                stepCooldown();
                return true;
            }
            case 12: {
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            }
            case 13: {
                // Besides a finished animation, age must exceed 1 before the state returns to
                // idle.
                if (isStill() && age > 1) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            }
            // States 14 and 15 leave only through onEvent type 2 code 3, which leads to state 16;
            // state 14 passes to 15 when shiftY is no longer positive.
            case 14: {
                stepCooldown();
                if (shiftY <= 0) {
                    setState((short) 15);
                    playAnim((short) 14, props[15]);
                }
                break;
            }
            case 15: {
                stepCooldown();
                break;
            }
            case 16: {
                if (isStill()) {

                    // Flag 128 is set by onHit when extraData[2] drops to 0 or below, and it
                    // chooses the 18 branch over 17.
                    if (hasFlag(128)) {
                        setState((short) 18);
                        playAnim((short) 17, props[15]);
                    } else {
                        setState((short) 17);
                        playAnim((short) 16, props[15]);
                    }
                }
                break;
            }
            case 17: {
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                break;
            }
            case 18: {
                if (isStill()) {
                    // Leaves the defeat path: flag 256 is set, flags 128, 16 and 8 are cleared,
                    // and the hero returns to idle.
                    setFlags(256);
                    clearFlags(128);
                    clearFlags(16);
                    clearFlags(8);
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                break;
            }
            case 19: {
                walkHome();
                return true;
            }
            case 20: {
                countAnimLoops();
                return true;
            }
            //技能奔跑
            case 22: {
                // The clamp stops overshoot: if the step leaves x at 120 while facing 1 with
                // target 115, x is set to 115. The equality test then ends the dash with the
                // secondary skill.
                moveSteps(props[15], 20);
                if (props[15] == 0 && props[8] < dashTargetX) {
                    props[8] = (short) dashTargetX;
                } else if (props[15] == 1 && props[8] > dashTargetX) {
                    props[8] = (short) dashTargetX;
                }
                if (props[8] == dashTargetX) {
                    setState((short) 7);
                    tryUseSlot((byte) 5);
                }
                return true;
            }
            case 23: {
                // On release (action 0) a hold of more than 1500 ms since chargeStartTime gives
                // state 24 with animation 28; a shorter hold, such as 900 ms, fires the primary
                // skill in state 6 instead.
                charging = true;
                switch (pendingAction) {
                    case 0: {
                        if (System.currentTimeMillis() - chargeStartTime > 1500L) {
                            setState((short) 24);
                            playAnim((short) 28, props[15]);
                            break;
                        }
                        setState((short) 6);
                        tryUseSlot((byte) 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return true;
            }
            case 24: {
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            }
            case 25: {
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            }
            default: {
                return false;
            }
        }
        // Reached only from states 14 to 18, which break out of the switch.
        return false;
    }

    /**
     * Slot 0 is primarySlot, 1 to 4 are slots[0] to slots[3], and 5 is secondarySlot; any other
     * value leaves skill null. When no skill is found, activeSkill keeps its previous value and
     * false is returned; otherwise the skill's property 5 is played as the animation.
     */
    private boolean tryUseSlot(byte slot) {
        SkillDef skill = null;
        //取得技能
        switch (slot) {
            case 0: {
                skill = primarySlot;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                skill = slots[slot - (byte) 1];
                break;
            }
            case 5: {
                skill = secondarySlot;
                break;
            }

        }

        if (skill == null) {
            return false;
        }
        activeSkill = skill;
        playAnim(skill.getProperty(5, 0), props[15]);
        return true;
    }

    /**
     * Base power is extraData[5] plus the active skill's property 0, doubled when
     * MathUtil.roll(extraData[7], 1000) succeeds: 30 plus 20 gives 50, or 100 on success.
     */
    protected final int getPower() {
        int power = extraData[5] + activeSkill.getProperty(0, 0);
        if (MathUtil.roll(extraData[7], 1000)) {
            return power << 1;
        }
        return power;
    }

    public final byte mapDir(short dir) {
        return (byte) dir;
    }

    /**
     * A frame change closes any open follow-up window, so guarding and finishing never carry over
     * into another frame.
     */
    public final void setFrame(short frame) {
        super.setFrame(frame);
        guarding = false;
        finishing = false;
    }

    public final short mapAnim(short anim) {
        return anim;
    }

    /**
     * props[17] equal to 1 loads the role through PlayerState; any other non-zero value seeds the
     * stats from props, with each max-and-current pair ([1] and [2], [3] and [4]) starting full; 0
     * leaves all sixteen entries at 0.
     */
    public final void init() {
        extraData = new int[16];
        if (props[17] == 1) {
            PlayerState.loadRole(this);
        } else if (props[17] != 0) {
            extraData[1] = extraData[2] = props[23];
            extraData[3] = extraData[4] = props[24];
            extraData[5] = props[19];
            extraData[6] = props[20];
            extraData[8] = 10;
            extraData[7] = 10;
            extraData[10] = 0;
            extraData[11] = 100;
        }
    }

    /**
     * pendingAction and facing are reset on every call, so an action lasts only until the next
     * call. Which keys count depends on the current state in props[3].
     */
    public final void handleInput() {
        pendingAction = 0;
        facing = (byte) props[15];
        switch (props[3]) {
            case 0: {
                // The if-else chain gives held direction keys priority over presses, and presses
                // over keys that are only down; key 1 counts only when no direction key matched.
                if (KeyState.isHeld(4)) {
                    facing = 0;
                    pendingAction = 2;
                } else if (KeyState.isHeld(8)) {
                    facing = 1;
                    pendingAction = 2;
                } else if (KeyState.isPressed(4)) {
                    facing = 0;
                } else if (KeyState.isPressed(8)) {
                    facing = 1;
                } else if (KeyState.isDown(4)) {
                    facing = 0;
                    pendingAction = 1;
                } else if (KeyState.isDown(8)) {
                    facing = 1;
                    pendingAction = 1;
                } else if (KeyState.isPressed(1)) {
                    pendingAction = 3;
                }
                // These later checks override the chain: key 2 gives 9, then mask 16512 replaces
                // it with 4.
                if (KeyState.isDown(2)) {
                    pendingAction = 9;
                    chargeStartTime = System.currentTimeMillis();
                }
                if (KeyState.isPressed(16512)) {
                    pendingAction = 4;
                }
                // Each skill key pays the slot's property 3 cost out of extraData[4] before it
                // sets its action: 12 with cost 10 leaves 2 and sets 5. The break after the first
                // pressed key means at most one cost is paid per call. An empty slot, or too
                // little extraData[4], leaves the earlier action in place.
                if (KeyState.isPressed(32)) {
                    if (slots[0] != null && extraData[4] >= slots[0].getProperty(3, 0)) {
                        extraData[4] -= slots[0].getProperty(3, 0);
                        pendingAction = 5;
                    }
                    break;
                }
                if (KeyState.isPressed(64)) {
                    if (slots[1] != null && extraData[4] >= slots[1].getProperty(3, 0)) {
                        extraData[4] -= slots[1].getProperty(3, 0);
                        pendingAction = 6;
                    }
                    break;
                }
                if (KeyState.isPressed(256)) {
                    if (slots[2] != null && extraData[4] >= slots[2].getProperty(3, 0)) {
                        extraData[4] -= slots[2].getProperty(3, 0);
                        pendingAction = 7;
                    }
                    break;
                }
                if (KeyState.isPressed(512) && slots[3] != null && extraData[4] >= slots[3].getProperty(3, 0)) {
                    extraData[4] -= slots[3].getProperty(3, 0);
                    pendingAction = 8;
                }
                break;
            }
            case 3: {
                if (KeyState.isDown(4)) {
                    facing = 0;
                    pendingAction = 1;
                }
                if (KeyState.isDown(8)) {
                    facing = 1;
                    pendingAction = 1;
                }
                if (KeyState.isPressed(4)) {
                    facing = 0;
                }
                if (KeyState.isPressed(8)) {
                    facing = 1;
                }
                if (KeyState.isPressed(1)) {
                    pendingAction = 3;
                }
                break;
            }
            // In states 10 and 11 a direction key that is down sets shiftX to 5 only when it is 0,
            // so existing movement is not restarted.
            case 10:
            case 11: {
                if (KeyState.isPressed(16512)) {
                    pendingAction = 4;
                }
                if (KeyState.isPressed(4)) {
                    facing = 0;
                }
                if (KeyState.isPressed(8)) {
                    facing = 1;
                }
                if (KeyState.isDown(4)) {
                    facing = 0;
                    if (shiftX == 0) {
                        shiftX = 5;
                    }
                }
                if (KeyState.isDown(8)) {
                    facing = 1;
                    if (shiftX == 0) {
                        shiftX = 5;
                    }
                }
                break;
            }
            case 23: {
                if (KeyState.isDown(2)) {
                    pendingAction = 9;
                }
                break;
            }
            case 9: {
                if (KeyState.isPressed(16512)) {
                    pendingAction = 4;
                }
                break;
            }
            case 6: {
                if (KeyState.isPressed(1)) {
                    pendingAction = 3;
                }
                break;
            }
            case 4: {
                if (KeyState.isPressed(16512)) {
                    pendingAction = 4;
                }
                break;
            }
        }
        // Input is cleared before the HUD is toggled, so the same press does not reach other keys.
        if (KeyState.isPressed(16)) {
            KeyState.clearInput();
            GameCanvas.hudVisible = !GameCanvas.hudVisible;
        }
        // Each item hotkey applies the item's effects and removes one copy; the hotkey is emptied
        // once the count is 0 or less after the removal.
        if (KeyState.isPressed(1024) && PlayerState.hotkeyGoods1 != null) {
            applyEffects(PlayerState.hotkeyGoods1);
            PlayerState.removeGoods(PlayerState.hotkeyGoods1.id, 1);
            if (PlayerState.hotkeyGoods1.count <= 0) {
                PlayerState.hotkeyGoods1 = null;
            }
        }
        if (KeyState.isPressed(2048) && PlayerState.hotkeyGoods2 != null) {
            applyEffects(PlayerState.hotkeyGoods2);
            PlayerState.removeGoods(PlayerState.hotkeyGoods2.id, 1);
            if (PlayerState.hotkeyGoods2.count <= 0) {
                PlayerState.hotkeyGoods2 = null;
            }
        }
    }

    /**
     * Only type 2 with code 3 is handled: it moves state 11 to 12 and states 14 or 15 to 16; every
     * other event is ignored.
     */
    protected final void onEvent(byte type, byte code) {
        switch (type) {
            case 2: {
                if (code == 3) {
                    if (props[3] == 11) {
                        setState((short) 12);
                        playAnim((short) 10, props[15]);
                    } else if (props[3] == 15 || props[3] == 14) {
                        setState((short) 16);
                        playAnim((short) 15, props[15]);
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * In states 4 and 22 the trail shifts by one entry per call: history [A,B,C] with the hero at
     * P becomes [B,C,P]. Only the first two entries are drawn, using frames 20 and 19 and mirrored
     * when props[15] is 0; entries at (0,0) are skipped. The newest entry matches the hero that
     * super.draw paints.
     */
    public final void draw(Graphics graphics, int x, int y) {
        AnimationData sprite;
        sprite = getSprite();
        switch (props[3]) {
            case 4:
            case 22: {
                // 历史坐标依次后移，最新坐标放在最后一项
                short prevX = -1;
                short prevY = -1;
                for (int i = history.length - 1; i >= 0; --i) {
                    if (i == history.length - 1) {
                        prevX = history[i][0];
                        prevY = history[i][1];
                        history[i][0] = props[8];
                        history[i][1] = props[9];
                        continue;
                    }
                    short oldX = history[i][0];
                    short oldY = history[i][1];
                    history[i][0] = prevX;
                    history[i][1] = prevY;
                    prevX = oldX;
                    prevY = oldY;
                }
                for (int i = 0; i < history.length - 1; ++i) {
                    int trailX = history[i][0];
                    int trailY = history[i][1];
                    if (trailX == 0 && trailY == 0) {
                        continue;
                    }
                    sprite.drawFrame(graphics, 20 - i, 0, trailX - Camera.getX(), trailY - Camera.getY(), props[15] == 0);
                }
                break;
            }
        }
        super.draw(graphics, x, y);
        // The effect is dropped as soon as render returns true.
        if (effect != null && effect.render(graphics, x, y, props[4], props[15] == 0)) {
            effect = null;
        }
        drawFloatTexts(graphics);
    }

    /**
     * The skill's property 6 names its slot; a negative index or a null skill changes nothing, and
     * an occupied slot is replaced.
     */
    public final void setSlot(SkillDef skill) {
        if (skill == null) {
            return;
        }
        short slotIndex;
        if ((slotIndex = skill.getProperty(6, 0)) < 0) {
            return;
        }
        slots[slotIndex] = skill;
    }

    /**
     * Each of six stats starts from PlayerState.getLevelUpValue for level extraData[0]. Positive
     * item values add directly, zero or negative ones add to a percent, and the skill tree adds a
     * flat bonus at the stat index plus a percent at index+7. Then value grows by
     * |value*percent/100|. Example: base 100, items +20 and -10, tree +5 and -5: 125 with percent
     * -15 gives -18 after truncation, so 143.
     */
    public final void recalcStats() {
        // 正值为固定加成，负值累计为百分比加成
        int value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 2);
        int percent = 0;
        Item[] items = PlayerState.getItemSlots();
        Item item;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(2, 0) > 0) {
                    value += item.getProperty(2, 0);
                    continue;
                }
                percent += item.getProperty(2, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[2];
            percent += PlayerState.skillTree.bonuses[9];
        }
        // The absolute value means a negative percent still raises the stat.
        value += Math.abs(value * percent / 100);
        extraData[1] = value;
        // Current values are clamped to the new maximum so a lowered maximum never leaves them
        // above it.
        if (extraData[2] > value) {
            extraData[2] = value;
        }

        value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 3);
        percent = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(3, 0) > 0) {
                    value += item.getProperty(3, 0);
                    continue;
                }
                percent += item.getProperty(3, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[3];
            percent += PlayerState.skillTree.bonuses[10];
        }
        value += Math.abs(value * percent / 100);
        extraData[3] = value;
        if (extraData[4] > value) {
            extraData[4] = value;
        }

        value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 0);
        percent = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(0, 0) > 0) {
                    value += item.getProperty(0, 0);
                    continue;
                }
                percent += item.getProperty(0, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[0];
            percent += PlayerState.skillTree.bonuses[7];
        }
        value += Math.abs(value * percent / 100);
        extraData[5] = value;

        value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 1);
        percent = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(1, 0) > 0) {
                    value += item.getProperty(1, 0);
                    continue;
                }
                percent += item.getProperty(1, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[1];
            percent += PlayerState.skillTree.bonuses[8];
        }
        value += Math.abs(value * percent / 100);
        extraData[6] = value;

        value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 4);
        percent = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(4, 0) > 0) {
                    value += item.getProperty(4, 0);
                    continue;
                }
                percent += item.getProperty(4, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[4];
            percent += PlayerState.skillTree.bonuses[11];
        }
        value += Math.abs(value * percent / 100);
        extraData[8] = value;

        value = PlayerState.getLevelUpValue(extraData[0], extraData[9], 5);
        percent = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                if (item.getProperty(5, 0) > 0) {
                    value += item.getProperty(5, 0);
                    continue;
                }
                percent += item.getProperty(5, 0);
            }
        }
        if (PlayerState.skillTree != null) {
            value += PlayerState.skillTree.bonuses[5];
            percent += PlayerState.skillTree.bonuses[12];
        }
        value += Math.abs(value * percent / 100);
        extraData[7] = value;

        // extraData[13] sums property 6 of every item, negatives included; addSouls reads it as a
        // percent.
        value = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null) {
                value += item.getProperty(6, 0);
            }
        }
        extraData[13] = value;

        // extraData[14] counts only positive property 7 values.
        value = 0;
        for (int i = 0; i < items.length; ++i) {
            if ((item = items[i]) != null && item.getProperty(7, 0) > 0) {
                value += item.getProperty(7, 0);
            }
        }
        extraData[14] = value;
    }

    /**
     * Type 0 codes come from the hero's own animation frames: 1 and 2 strike, 5 to 7 start sprite
     * effects, and 8 to 10 drive the follow-up window. Type 1 codes show notices or start and stop
     * screen shake.
     */
    protected final void onTrigger(byte type, byte code) {
        if (type == 0) {
            switch (code) {
                case 6: {
                    // Code 6 puts an effect on each enemy recorded by the last strikeNearby call
                    // that still has flag 8.
                    for (int i = 0; i < targets.length; ++i) {
                        Enemy enemy;
                        if ((enemy = targets[i]) != null && enemy.hasFlag(8)) {
                            enemy.effect = new SpriteEffect(GameCanvas.spriteSet, mapAnim((byte) 2), 1, false);
                        }
                    }
                    break;
                }
                case 5: {
                    effect = new SpriteEffect(GameCanvas.spriteSet, mapAnim((byte) 2), 1, false);
                    break;
                }
                case 7: {
                    SpriteEffect.spawn(GameCanvas.spriteSet, mapAnim((byte) 2), (short) 120, (short) 160, (short) 1, 1, false);
                    break;
                }
                case 3:
                case 4: {
                    break;
                }
                case 8: {
                    guarding = true;
                    strikeDone = false;
                    finishing = false;
                    break;
                }
                case 9: {
                    guarding = false;
                    if (!strikeDone) {
                        // A window that closes without a press sends dirs[0] and dirs[1] back to
                        // 0, while a press during finishing has already moved dirs[0] forward in
                        // update.
                        dirs[0] = 0;
                        dirs[1] = 0;
                    }
                    break;
                }
                case 10: {
                    finishing = true;
                    break;
                }
                case 1: {
                    strikeNearby();
                    break;
                }
                case 2: {
                    strikeNearby();
                    break;
                }
            }
        } else if (type == 1) {
            switch (code) {
                case 3: {
                    GameCanvas.showNotice(8, 100, 16777215);
                    break;
                }
                case 1: {
                    GameCanvas.showNotice(8, 100, 0);
                    break;
                }
                case 4: {
                    GameCanvas.showNotice(16, 100, 16777215);
                    break;
                }
                case 2: {
                    GameCanvas.showNotice(16, 100, 0);
                    break;
                }
                case 7: {
                    GameCanvas.setShake(4, 10000);
                    break;
                }
                case 8: {
                    GameCanvas.setShake(0, 0);
                    break;
                }
            }
        }
    }

    /**
     * targets is cleared each call rather than reallocated. Enemies with flag 8 whose bounds are
     * not a single point and overlap getCollisionBox are struck. Every overlapping enemy gets
     * onHit and counts toward hitCount, but only the first ten are recorded.
     */
    private boolean strikeNearby() {
        boolean hit = false;
        int count = 0;
        if (targets == null) {
            targets = new Enemy[10];
        } else {
            for (int i = 0; i < targets.length; ++i) {
                targets[i] = null;
            }
        }
        LevelObject entity;
        for (int i = 0; i < GameCanvas.entities.length; ++i) {
            if ((entity = GameCanvas.entities[i]) != null && entity.hasFlag(8) && (entity instanceof Enemy)) {
                Enemy enemy = (Enemy) entity;
                short[] box;
                if (((box = enemy.getBounds())[0] != box[2] || box[1] != box[3]) && MathUtil.overlaps(getCollisionBox(), box)) {
                    if (count < targets.length) {
                        targets[count++] = enemy;
                    }
                    enemy.onHit(this);
                    hit = true;
                    hitCount++;
                    lastHitTime = System.currentTimeMillis();
                }
            }
        }
        return hit;
    }

    /**
     * Damage is the attacker's power minus extraData[6], with a floor of 1: power 50 against 60
     * deals 1.
     */
    public final void onHit(Actor attacker) {
        int damage = attacker.getPower();
        if ((damage -= extraData[6]) <= 0) {
            damage = 1;
        }
        changeHp(-damage);
        addFloatText(-damage);
        // A hero at 0 HP or below gets flag 128 and goes to state 14, as an airborne hero does. On
        // the ground, hit kinds 1 and 2 give state 13, kind 3 gives state 14, and any other kind
        // leaves the state unchanged.
        if (extraData[2] <= 0) {
            setFlags(128);
        } else if (!isAirborne()) {
            switch ((short) attacker.getHitKind()) {
                case 1: {
                    setState((short) 13);
                    playAnim((short) 11, props[15]);
                    return;
                }
                case 2: {
                    setState((short) 13);
                    playAnim((short) 12, props[15]);
                    return;
                }
                case 3: {
                    break;
                }
                default: {
                    return;
                }
            }
        }
        setState((short) 14);
        playAnim((short) 13, props[15]);
    }

    /**
     * Candidates are other airborne actors with flag 8 on the facing side and within 20
     * vertically. The nearest one by horizontal distance sets dashTargetX and dashTargetY even
     * when the result is false. True only for a nearest distance above 30 and below 120: distances
     * 25 and 80 give 25 and false.
     */
    private boolean hasNearbyTarget() {
        int nearest = 1000;
        for (int i = 0; i < GameCanvas.entityCount; ++i) {
            LevelObject entity;
            if ((entity = GameCanvas.entityById(GameCanvas.entityOrder[i])) != null && entity != this && entity instanceof Actor && entity.hasFlag(8) && entity.isAirborne() && (entity.props[8] >= props[8] || props[15] != 1) && (entity.props[8] <= props[8] || props[15] != 0) && Math.abs(entity.props[9] - props[9]) < 20) {
                int distance;
                if ((distance = Math.abs(entity.props[8] - props[8])) < nearest) {
                    nearest = distance;
                    dashTargetX = entity.props[8];
                    dashTargetY = entity.props[9];
                }
            }
        }
        return nearest > 30 && nearest < 120;
    }

    /**
     * Bonus is amount*extraData[13]/100 added to amount: 50 with 20 percent adds 60.
     */
    public final void addSouls(int amount) {
        extraData[12] += amount * extraData[13] / 100 + amount;
    }

    /**
     * Types 2 and 3 restore HP and MP. A positive value is an absolute amount; a zero or negative
     * one is that percent of the maximum, extraData[1] or extraData[3]: -25 with a maximum of 400
     * gives 100.
     */
    public final void applyEffects(Goods goods) {
        // 效果表为 {类型, 数值} 成对排列，负数值按最大值的百分比计算
        short[] effects = goods.getPropertyRow(4);
        for (int i = 0; i < effects.length; ++i) {
            switch (effects[i]) {
                case 3: {
                    if (effects[i + 1] > 0) {
                        changeMp(effects[i + 1]);
                    } else {
                        changeMp(Math.abs(extraData[3] * effects[i + 1] / 100));
                    }
                    ++i;
                    break;
                }
                case 2: {
                    if (effects[i + 1] > 0) {
                        changeHp(effects[i + 1]);
                    } else {
                        changeHp(Math.abs(extraData[1] * effects[i + 1] / 100));
                    }
                    ++i;
                    break;
                }
            }
        }
    }

    /**
     * Write order: base data, slots flag, length and ids (-1 for empty), primary id, secondary id,
     * savedValue, skill tree flag and data. load reads in the same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        if (slots == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            stream.writeShort(slots.length);
            for (int i = 0; i < slots.length; ++i) {
                if (slots[i] != null) {
                    stream.writeShort(slots[i].getSkillId());
                    continue;
                }
                stream.writeShort(-1);
            }
        }
        if (primarySlot == null) {
            stream.writeShort(-1);
        } else {
            stream.writeShort(primarySlot.getSkillId());
        }
        if (secondarySlot == null) {
            stream.writeShort(-1);
        } else {
            stream.writeShort(secondarySlot.getSkillId());
        }
        stream.writeByte(savedValue);
        if (PlayerState.skillTree != null) {
            stream.writeBoolean(true);
            PlayerState.skillTree.save(stream);
        } else {
            stream.writeBoolean(false);
        }
    }

    /**
     * The slots array is replaced with one of the saved length, and each skill is rebuilt from its
     * id. A skill tree is created fresh before its data is read; when the flag is false,
     * PlayerState.skillTree is left as it was.
     */
    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);

        if (stream.readBoolean()) {
            short count;
            SkillDef skill;
            slots = new SkillDef[count = stream.readShort()];
            for (int i = 0; i < count; ++i) {
                short skillId;
                if ((skillId = stream.readShort()) >= 0) {
                    skill = new SkillDef(skillId);
                    slots[i] = skill;
                    continue;
                }
                slots[i] = null;
            }
        }
        short primaryId;
        if ((primaryId = stream.readShort()) == -1) {
            primarySlot = null;
        } else {
            primarySlot = new SkillDef(primaryId);
        }
        short secondaryId;
        if ((secondaryId = stream.readShort()) == -1) {
            secondarySlot = null;
        } else {
            secondarySlot = new SkillDef(secondaryId);
        }
        savedValue = stream.readByte();
        if (stream.readBoolean()) {
            PlayerState.skillTree = SkillTreeState.create(this, (byte) 0);
            PlayerState.skillTree.load(stream);
        }
    }
}
