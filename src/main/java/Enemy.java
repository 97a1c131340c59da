/*
 * Runs a computer-controlled fighter that faces the hero, picks an action each tick and steps
 * through a numbered state machine tied to its animations. update first ranks a pending action: a
 * ready skill comes first, then a close-range reaction, then the default. It then applies shiftX
 * and shiftY movement, fires the current frame's triggers and dispatches on the given state; most
 * states wait for isStill before acting on the chosen action. Frame triggers of kind 0 test the
 * hero's bounds against this collision box and hit it, while onHit does the reverse, subtracting
 * damage and picking a hurt state. init must run before update, because it allocates extraData,
 * which onLoad fills from props.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Computer-controlled fighter that faces and approaches the hero
 * and uses up to four skills.
 */
public class Enemy extends Actor {

    /** Action chosen this tick: 1 default, 2 use skill, 3 close-range reaction. */
    private byte pendingAction;

    /** Facing direction towards the hero (0 or 1) */
    private short facing;

    /** Ticks left before a skill may be chosen again */
    private int skillDelay;

    /** Skill definitions (up to 4 skills) */
    private SkillDef[] skills = new SkillDef[4];

    /** Per-skill values handed to MathUtil.firstReady */
    private int[] skillCooldowns = new int[4];

    /** Per-tick logic: picks the next action, then runs the given state. */
    public final boolean update(short state) {
        // skillDelay is reloaded from extraData[17] when a skill state settles, and it blocks new
        // skill choices until it reaches zero.
        if (skillDelay > 0) {
            skillDelay--;
        }

        LevelObject hero = Hero.current;
        pendingAction = 0;
        // The facing is 1 when the hero has a larger x and 0 otherwise, including when both x
        // values are equal.
        if (props[8] < hero.props[8]) {
            facing = 1;
        } else {
            facing = 0;
        }
        int distance = MathUtil.distance(hero.props[8] - props[8], hero.props[9] - props[9]);
        if (skillDelay <= 0 && state != 6) { // the cooldown starts as the skill ends
            // extraData[16] is the skill range and extraData[15] the chance; both are copied from
            // props in onLoad.
            if (MathUtil.distance(hero.props[8] - props[8], hero.props[9] - props[9]) < extraData[16]
                    && MathUtil.chance(extraData[15])) {
                // A negative result from firstReady means no skill is chosen, so pendingAction
                // stays unset.
                chosenSkill = (byte) MathUtil.firstReady(skillCooldowns);
                if (chosenSkill >= 0) {
                    // Each assignment keeps an earlier nonzero choice, so priority runs: skill (2)
                    // first, then close reaction (3), then default (1).
                    pendingAction = pendingAction != 0 ? pendingAction : (byte) 2;
                }
            }
        }

        if (distance < extraData[18]) {
            // Inside 16 units the reaction always happens; from 16 up to extraData[18] it happens
            // only when the props[40] chance succeeds.
            if (distance < 16) {
                pendingAction = pendingAction != 0 ? pendingAction : (byte) 3;
            } else if (MathUtil.chance(props[40])) {
                pendingAction = pendingAction != 0 ? pendingAction : (byte) 3;
            }
        }

        pendingAction = pendingAction != 0 ? pendingAction : (byte) 1;
        // A positive shiftX moves along the facing and a negative one moves the opposite way by
        // its magnitude; onHit's shiftX of -1 pushes the enemy back one unit per tick.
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

        // Triggers fire every tick in every state, before the state logic below.
        fireFrameTriggers();

        switch (state) {
            case 0:
                if (isStill()) {
                    // Turns towards the hero and restarts the current animation in the new
                    // direction before acting.
                    if (facing != props[15]) {
                        setMode(facing);
                        playAnim((short) currentAnim, props[15]);
                    }
                    switch (pendingAction) {
                        case 1:
                            setState((short) 3);
                            playAnim((short) 2, props[15]);
                            break;
                        case 2:
                            // Entering state 6 also excludes new skill picks until that state
                            // settles, because of the state != 6 test above.
                            playSkill(chosenSkill);
                            setState((short) 6);
                            break;
                        case 3:
                            setState((short) 21);
                            playAnim((short) 3, props[15]);
                            break;
                        default:
                            break;
                    }
                }
                // Every handled state returns true; only an unknown state returns false.
                return true;
            case 1:
                return true;
            case 3:
                if (isStill()) {
                    if (facing != props[15]) {
                        setMode(facing);
                        playAnim((short) currentAnim, props[15]);
                    }
                    switch (pendingAction) {
                        case 0:
                            setState((short) 0);
                            playAnim((short) 0, props[15]);
                            break;
                        case 2:
                            playSkill(chosenSkill);
                            setState((short) 6);
                            break;
                        case 3:
                            setState((short) 21);
                            playAnim((short) 3, props[15]);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            case 6:
                if (isStill()) {
                    skillDelay = extraData[17];
                    // The cooldown is taken from extraData[17], which onLoad copies from
                    // props[39].
                    if (facing != props[15]) {
                        setMode(facing);
                        playAnim((short) currentAnim, props[15]);
                    }
                    switch (pendingAction) {
                        case 0:
                            setState((short) 0);
                            playAnim((short) 0, props[15]);
                            break;
                        case 1:
                            setState((short) 3);
                            playAnim((short) 2, props[15]);
                            break;
                        case 2:
                            playSkill(chosenSkill);
                            setState((short) 6);
                            break;
                        case 3:
                            setState((short) 21);
                            playAnim((short) 3, props[15]);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            case 13:
                // Besides isStill, this state also waits until age exceeds 1.
                if (isStill() && age > 1) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            case 14:
                stepCooldown();
                // The knock-up stays in 14 while shiftY is positive, then switches to state 15
                // with animation 14.
                if (shiftY <= 0) {
                    setState((short) 15);
                    playAnim((short) 14, props[15]);
                }
                return true;
            case 15:
                stepCooldown();
                return true;
            case 16:
                if (isStill()) {
                    // onHit sets flag 128 when HP reaches zero, so a dead enemy goes to state 18
                    // and a live one to 17.
                    if (hasFlag(128)) {
                        setState((short) 18);
                        playAnim((short) 17, props[15]);
                    } else {
                        setState((short) 17);
                        playAnim((short) 16, props[15]);
                    }
                }
                return true;
            case 17:
                if (isStill()) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            case 18:
                if (isStill()) {
                    // Death handling: sets flag 256, clears flags 128, 16 and 8, and spawns
                    // extraData[12] projectiles (copied from props[33]).
                    setFlags(256);
                    clearFlags(128);
                    clearFlags(16);
                    clearFlags(8);
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                    for (int i = 0; i < extraData[12]; i++) {
                        Projectile.spawn(this);
                    }
                    // reward experience and level the hero up once it passes the next threshold
                    Hero receiver = Hero.current;
                    int exp = extraData[13];
                    // The gain is exp plus a percentage bonus: exp 50 with bonus 20 gives 50 * 20
                    // / 100 + 50 = 60, and integer division truncates.
                    receiver.extraData[10] += exp * receiver.extraData[14] / 100 + exp;
                    int newLevel;
                    // A negative extraData[0] yields -1, so no level-up follows.
                    if (receiver.extraData[0] < 0) {
                        newLevel = -1;
                    } else {
                        int lv;
                        // Climbs from the current level while the total exceeds that level's
                        // threshold. At level 3, with thresholds of 100 for level 3 and 200 for
                        // level 4 and a total of 150, the loop stops at 4.
                        for (lv = receiver.extraData[9]; receiver.extraData[10] > PlayerState.getLevelUpValue(receiver.extraData[0], lv, 6); lv++) {
                        }
                        newLevel = lv;
                    }
                    if (newLevel > receiver.extraData[9]) {
                        PlayerState.applyRoleLevel(receiver, newLevel);
                        // Plays effect 8 at 120, 160 as the level-up notice.
                        SpriteEffect.spawn(GameCanvas.effectLayer, (short) 8, (short) 120, (short) 160, (short) 99, 1, false);
                    }
                }
                return true;
            case 19:
                // Actor.setup enters state 19 after placing the actor.
                walkHome();
                return true;
            case 20:
                // Actor.attach enters state 20.
                countAnimLoops();
                return true;
            case 21:
                if (isStill()) {
                    if (facing != props[15]) {
                        setMode(facing);
                        playAnim((short) currentAnim, props[15]);
                    }
                    switch (pendingAction) {
                        case 0:
                            setState((short) 0);
                            playAnim((short) 0, props[15]);
                            break;
                        case 1:
                            setState((short) 3);
                            playAnim((short) 2, props[15]);
                            break;
                        case 2:
                            playSkill(chosenSkill);
                            setState((short) 6);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            case 22:
                if (isStill() && age > 1) {
                    setState((short) 0);
                    playAnim((short) 0, props[15]);
                }
                return true;
            case 23:
                if (isStill() && age > 1) {
                    setState((short) 15);
                    playAnim((short) 14, props[15]);
                }
                return true;
            default:
                return false;
        }
    }

    /** Plays the animation configured for the given skill. */
    private void playSkill(byte skill) {
        // Property 5 of the skill holds the animation to play.
        playAnim(this.skills[skill].getProperty(5, 0), this.props[15]);
    }

    protected final void onEvent(byte kind, byte x) {
        switch (kind) {
            case 2:
                // Reacts only to event kind 2 with value 3, and only when props[3] is 14 or 15.
                if (x == 3 && (this.props[3] == 15 || this.props[3] == 14)) {
                    setState((short)16);
                    playAnim((short)15, this.props[15]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Directions and animation ids pass through unchanged for this class.
     */
    public final byte mapDir(short x) {
        return (byte)x;
    }

    public final short mapAnim(short action) {
        return action;
    }

    /** Allocates the runtime stats and creates the configured skills. */
    public final void init() {
        // Holds 19 slots; onLoad fills indices 1 to 18.
        this.extraData = new int[19];
        // When props[17] is 1, onLoad and the skill setup are skipped, leaving extraData all zero.
        if (this.props[17] != 1) {
            this.onLoad();
            if (this.props[25] >= 0) {
                // A negative id in props leaves that skill slot null and its cooldown value at 0.
                this.skills[0] = new SkillDef(this.props[25]);
                this.skillCooldowns[0] = this.props[26];
            }

            if (this.props[27] >= 0) {
                this.skills[1] = new SkillDef(this.props[27]);
                this.skillCooldowns[1] = this.props[28];
            }

            if (this.props[29] >= 0) {
                this.skills[2] = new SkillDef(this.props[29]);
                this.skillCooldowns[2] = this.props[30];
            }

            if (this.props[31] >= 0) {
                this.skills[3] = new SkillDef(this.props[31]);
                this.skillCooldowns[3] = this.props[32];
            }

        }
    }

    /** Resets state, position and runtime stats from the configuration. */
    public final void onLoad() {
        setState((short)22);
        setMode(mode);
        playAnim((short) defaultAnim, props[15]);
        props[8] = lastX;
        props[9] = lastY;
        // Current and maximum HP share props[23] and MP shares props[24]; power goes in slot 5,
        // read by getPower, and defense in slot 6, read by onHit.
        extraData[2] = extraData[1] = props[23];
        extraData[4] = extraData[3] = props[24];
        extraData[5] = props[19];
        extraData[6] = props[20];
        extraData[8] = 0;
        extraData[7] = 0;
        extraData[10] = 0;
        extraData[11] = 0;
        extraData[15] = props[36];
        extraData[14] = props[35];
        extraData[13] = props[34];
        extraData[12] = props[33];
        extraData[17] = props[39];
        extraData[15] = props[36];
        extraData[16] = props[37];
        extraData[18] = props[38];
    }

    /** Hits the hero when its bounds overlap this entity's collision box. */
    private boolean tryAttack() {
        // Only attacks while the hero has flag 8.
        if (Hero.current != null && Hero.current.hasFlag(8)) {
            Hero hero = Hero.current;
            short[] bounds;
            // A successful roll against hero.extraData[8] out of 1000 skips the hit, as do bounds
            // whose two corners are equal.
            if (!MathUtil.roll(hero.extraData[8], 1000)
                    && ((bounds = hero.getBounds())[0] != bounds[2] || bounds[1] != bounds[3])
                    && MathUtil.overlaps(getCollisionBox(), bounds)) {
                hero.onHit(this);
                return true;
            }
        }

        return false;
    }

    /** Called when hit: damage = attacker power - defense (at least 1). */
    protected void onHit(Actor attacker) {
        int rawDamage = attacker.getPower();
        // With power 12 and defense 5 the damage is 7; with defense 15 it clamps to 1.
        int n = rawDamage - extraData[6];
        if (n <= 0) {
            n = 1;
        }
        changeHp(-n);
        // The negative value makes drawFloatTexts use color 6.
        addFloatText(-n);
        short hitKind = (short) attacker.getHitKind();

        if (this.extraData[2] <= 0) {
            // Flag 128 marks death; control then falls through to state 14, and states 16 and 18
            // later finish the death.
            setFlags(128);
        } else {
            // An airborne hit of kind 1 or 2 enters state 23 with shiftX -1; kind 3 enters state
            // 14; any other kind leaves the state unchanged.
            if (isAirborne()) {
                switch (hitKind) {
                    case 1:
                    case 2:
                        setState((short)23);
                        playAnim((short)14, props[15]);
                        shiftX = -1;
                        shiftY = 0;
                        return;
                    case 3:
                        setState((short)14);
                        playAnim((short)13, props[15]);
                        break;
                    default:
                        break;
                }
                return;
            }
            // On the ground, kinds 1 and 2 flinch into state 13 with animation 11 or 12, kind 3
            // falls through to state 14, and other kinds change nothing.
            switch (hitKind) {
                case 1:
                    setState((short)13);
                    playAnim((short)11, props[15]);
                    return;
                case 2:
                    setState((short)13);
                    playAnim((short)12, props[15]);
                    return;
                case 3:
                    break;
                default:
                    return;
            }
        }
        setState((short)14);
        playAnim((short)13, props[15]);
    }

    protected final void onTrigger(byte kind, byte x) {
        if (kind == 0) {
            // Kind 0 values 1 and 2 both try to hit the hero; any other value, including -1 from
            // readFrameTrigger, does nothing.
            switch (x) {
                case 1:
                    tryAttack();
                    return;
                case 2:
                    tryAttack();
                    break;
                default:
                    break;
            }
            return;
        }
        if (kind == 1) {
            switch (x) {
                // Values 1 to 4 differ only in the first and last showNotice arguments.
                case 1:
                    GameCanvas.showNotice(8, 100, 0);
                    return;
                case 2:
                    GameCanvas.showNotice(16, 100, 0);
                    return;
                case 3:
                    GameCanvas.showNotice(8, 100, 16777215);
                    return;
                case 4:
                    GameCanvas.showNotice(16, 100, 16777215);
                    break;
                case 7:
                    // Value 7 starts the shake and value 8 stops it.
                    GameCanvas.setShake(4, 10000);
                    return;
                case 8:
                    GameCanvas.setShake(0, 0);
                    return;
                default:
                    break;
            }
        }
    }

    /** Draws the entity, an attached effect if any, and the floating texts. */
    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);
        if (this.effect != null) {
            // For props[0] equal to 19, the effect is drawn 96 units higher.
            int i = props[0] == 19 ? -96 : 0;
            // A true result from render ends the effect; a facing of 0 is passed as the flip flag.
            if (this.effect.render(g, x, y + i, props[4], props[15] == 0)) {
                this.effect = null;
            }
        }
        // Floating numbers are drawn last, so they appear above the body and the effect.
        drawFloatTexts(g);
    }
}
