/*
 * Base for level actors whose state lives mostly in the short array props: flags in slot 2, state
 * in 3, sprite in 6, frame in 7, position in 8 and 9, hit box in 10 to 13, mode in 15. props must
 * be set before the other methods run, normally by setProperties. advance then runs the actor's
 * route scripts through GameCanvas and calls the subclass update. The move, bounds and draw
 * methods read and write those same slots. Subclasses supply init, update, mapAnim and mapDir.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class LevelObject
{
    public short[] props;
    /**
     * Index into GameCanvas.kindFlags, tested by matchesKind.
     */
    public short kind;
    public int[] extraData;
    protected short lastX;
    protected short lastY;
    protected short mode;
    private short startX;
    private short startY;
    public short age;
    /**
     * Two-slot frame state: slot 0 picks the frame part used for boxes and drawing. setFrame
     * zeroes both slots, and isStill checks for that zeroed state.
     */
    public short[] dirs;
    public short homeX;
    public short homeFacing;
    public byte chosenSkill;
    private short[] hitBox;
    private int phase;
    protected int countdown;
    protected boolean loop;
    protected byte currentAnim;
    protected byte defaultAnim;
    public byte[][] altRoutes;
    /**
     * Script data per route; advance runs routes[routeIndex].
     */
    public byte[][] routes;
    public byte[] mask;
    /**
     * Set to -1 when no route script is running; otherwise the index of the route being executed.
     */
    private int routeIndex;
    /**
     * targetX and targetY hold the resume position and step that GameCanvas returns for a paused
     * script, and -1 when nothing is pending.
     */
    private int targetX;
    private int targetY;
    /**
     * While waiting is true, advance counts waitTicks down and clears waiting at zero. A wait that
     * starts at zero lasts until another object clears waiting, as TimedEffect does for its
     * parent.
     */
    public int waitTicks;
    public short cooldown;
    public boolean waiting;
    protected LevelObject parent;
    private short sequence;
    /**
     * Static, so every instance shares it; moveSteps uses it as its loop counter.
     */
    private static int remainingSteps;
    /**
     * Frame state for drawWithSprite, kept apart from dirs.
     */
    private short[] spriteBounds;
    public static boolean animateOnDraw;
    protected short shiftX;
    protected short shiftY;
    /**
     * stepCooldown lowers shiftY by decay once every interval calls.
     */
    public static byte decay;
    public static byte interval;
    private int ticker;

    public LevelObject() {
        super();
        this.age = 0;
        this.dirs = new short[2];
        this.hitBox = new short[4];
        this.phase = -1;
        this.currentAnim = -1;
        this.defaultAnim = -1;
        this.routeIndex = -1;
        this.targetX = -1;
        this.targetY = -1;
        this.cooldown = 0;
        this.spriteBounds = new short[2];
    }

    /**
     * True when any bit of flag is set in this kind's entry of GameCanvas.kindFlags.
     */
    public final boolean matchesKind(final int flag) {
        final byte flags = GameCanvas.kindFlags[this.kind];
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The cast to short means only the low 16 bits of flag can reach props[2].
     */
    public final void setFlags(final int flag) {
        this.props[2] |= (short)flag;
    }

    public final void clearFlags(final int flag) {
        this.props[2] &= (short)(~flag);
    }

    /**
     * True if any bit of flag is set, so hasFlag(3) holds when either bit 1 or bit 2 is set.
     */
    public final boolean hasFlag(final int flag) {
        if ((this.props[2] & flag) == 0x0) {
            return false;
        }
        return true;
    }

    /**
     * Adopts the given array itself as props, clears the state slot and registers the actor before
     * calling init, so init already sees props. Mode comes from slot 15 only when the array has
     * more than 15 entries, else 0. The initial animation is mapDir of slot 7 and becomes both the
     * default and the current one.
     */
    public final void setProperties(final short[] props) {
        this.props = props;
        this.props[3] = 0;
        GameCanvas.registerActor(this);
        this.lastX = this.props[8];
        this.lastY = this.props[9];
        this.init();
        if (this.props.length > 15) {
            this.mode = this.props[15];
        }
        else {
            this.mode = 0;
        }
        final byte mapDir = this.mapDir(this.props[7]);
        this.defaultAnim = mapDir;
        this.currentAnim = mapDir;
    }

    public void onLoad() {
    }

    public void onReset() {
    }

    /**
     * Copies slots 10 to 13 into one reused array, so an earlier result held by a caller is
     * overwritten by the next call.
     */
    public final short[] getHitBox() {
        this.hitBox[0] = this.props[10];
        this.hitBox[1] = this.props[11];
        this.hitBox[2] = this.props[12];
        this.hitBox[3] = this.props[13];
        return this.hitBox;
    }

    /**
     * The base version records parent, countdown and loop and ignores index; TimedEffect builds on
     * it.
     */
    public void attach(final LevelObject parent, final int index, final int countdown, final boolean loop) {
        this.countdown = countdown;
        this.loop = loop;
        this.parent = parent;
    }

    public void walkHome() {
    }

    public void setup(final short homeX, final short subGroup, final short homeFacing, final short walkAnim, final boolean enabled, final LevelObject parent) {
        this.parent = parent;
        this.homeX = homeX;
        this.homeFacing = homeFacing;
    }

    public final void setPhase(final int phase) {
        if (this.phase != phase) {
            this.phase = phase;
        }
    }

    public abstract void init();

    /**
     * Resets age so the new state counts its ticks from zero; advance increments age on every
     * tick.
     */
    public void setState(final short state) {
        this.props[3] = state;
        this.age = 0;
    }

    /**
     * Needs props to have at least 16 entries. It writes slot 15 only; the mode field keeps the
     * value set by setProperties.
     */
    public final void setMode(final short mode) {
        this.props[15] = mode;
    }

    /**
     * mapAnim turns the animation index into a frame id, and a negative result leaves everything
     * untouched. Otherwise currentAnim keeps the index and setFrame stores the id in slot 7. The
     * sprite's width and height for that frame then become shiftX and shiftY.
     */
    public void playAnim(final short animIndex, final short variant) {
        final short animId;
        if ((animId = this.mapAnim(animIndex)) >= 0) {
            this.currentAnim = (byte)animIndex;
            this.setFrame(animId);
            final LevelObject self = this;
            if (self.getSprite() != null) {
                final short spriteW = (short)self.getSprite().getSpriteWidth(self.props[7]);
                final short spriteH = (short)self.getSprite().getSpriteHeight(self.props[7]);
                // 127 marks "no shift" for this frame
                if (spriteW != 127) {
                    self.shiftX = spriteW;
                }
                if (spriteH != 127) {
                    self.shiftY = spriteH;
                }
            }
        }
    }

    public abstract short mapAnim(final short anim);

    public abstract byte mapDir(final short dir);

    /**
     * Setting dirs back to 0, 0 makes isStill true until the sprite advances them.
     */
    public void setFrame(final short frame) {
        this.props[7] = frame;
        this.dirs[1] = 0;
        this.dirs[0] = 0;
    }

    /**
     * Returns null for a negative slot 6 or an empty table entry. Any exception during the lookup
     * is printed and also yields null, because sprite is still unset at that point.
     */
    public AnimationData getSprite() {
        AnimationData sprite = null;
        try {
            short animId;
            final short spriteIndex = animId = this.props[6];
            if (spriteIndex < 0) {
                return null;
            }
            if ((sprite = GameCanvas.sprites[animId]) != null) {
                return sprite;
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return sprite;
        }
    }

    public final boolean isStill() {
        if (this.dirs[0] == 0 && this.dirs[1] == 0) {
            return true;
        }
        return false;
    }

    public final void setPosition(final short x, final short y) {
        this.props[8] = (short)x;
        this.props[9] = (short)y;
    }

    /**
     * Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value gives -1. For 0 to 3 this
     * matches the minus-x, plus-x, minus-y and plus-y directions of moveSteps.
     */
    public static final byte opposite(final int dir) {
        switch (dir) {
            case 0: {
                return 1;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 7;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 5;
            }
            case 7: {
                return 4;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Reads part type 2 of the current frame and of part dirs[0] directly from GameCanvas.sprites,
     * so props[6] must index a loaded sprite. In modes 0, 4 and 6, bounds[0] and bounds[2] both
     * drop by the absolute value of their sum: -4 and 10 sum to 6 and become -10 and 4. The box is
     * then passed with the position to MathUtil.translate.
     */
    public final short[] getCollisionBox() {
        final short spriteIndex = this.props[6];
        final short frame = this.props[7];
        final short part = this.dirs[0];
        final short posX = this.props[8];
        final short posY = this.props[9];
        final short originX = posX;
        final short partIndex = part;
        final short anim = frame;
        final short sprId = spriteIndex;
        final LevelObject self = this;
        final short[] bounds = GameCanvas.sprites[sprId].getFrameParts((byte)2, anim, partIndex);
        // mirrored modes flip the box around the origin
        if (self.props[15] == 0 || self.props[15] == 4 || self.props[15] == 6) {
            short width;
            if ((width = (short)(bounds[0] + bounds[2])) < 0) {
                width = (short)(-width);
            }
            bounds[0] -= width;
            bounds[2] -= width;
        }
        MathUtil.translate(bounds, originX, posY);
        return bounds;
    }

    /**
     * Same steps as getCollisionBox but with part type 1; inRect and moveToward call this one.
     */
    public final short[] getBounds() {
        final short[] bounds = GameCanvas.sprites[this.props[6]].getFrameParts((byte)1, this.props[7], this.dirs[0]);
        // mirrored modes flip the box around the origin
        if (this.props[15] == 0 || this.props[15] == 4 || this.props[15] == 6) {
            short width;
            if ((width = (short)(bounds[0] + bounds[2])) < 0) {
                width = (short)(-width);
            }
            bounds[0] -= width;
            bounds[2] -= width;
        }
        MathUtil.translate(bounds, this.props[8], this.props[9]);
        return bounds;
    }

    /**
     * Requires getSprite to return a sprite; reports the layer of the current frame part.
     */
    public final int getHitKind() {
        return this.getSprite().getPartLayer(this.props[7], this.dirs[0]);
    }

    /**
     * Only the other actor's position point is tested against this hit box, not the other actor's
     * own box.
     */
    public boolean collidesWith(final LevelObject other) {
        final short[] hitBox = this.getHitBox();
        return MathUtil.containsPoint(other.props[8], other.props[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }

    /**
     * Moves in steps of at most 4 along an axis direction, stopping at terrain
     * or at the camera bounds when this actor is the camera target.
     * Returns the distance actually moved.
     */
    public final int moveSteps(final short dir, final int distance) {
        // startX and startY hold the probe point for each chunk, while x and y keep the last
        // accepted position.
        final short originX = this.props[8];
        this.startX = originX;
        final short firstX = originX;
        final short originY = this.props[9];
        this.startY = originY;
        short x = firstX;
        short y = originY;
        LevelObject.remainingSteps = distance;
        int total = 0;
        // Each pass takes a chunk of at most 4, so a distance of 10 gives 4, 4 and 2. A chunk
        // either moves in full or, if blocked, not at all, and a blocked chunk ends the loop. With
        // terrain at the second probe the call returns 4.
        while (LevelObject.remainingSteps > 0) {
            int blocked = 0;
            int step;
            if (LevelObject.remainingSteps > 4) {
                final int maxStep = 4;
                LevelObject.remainingSteps -= maxStep;
                step = maxStep;
            }
            else {
                step = LevelObject.remainingSteps;
                LevelObject.remainingSteps = 0;
            }
            final int probeStep = step;
            final short direction = dir;
            final LevelObject self = this;
            // The probe starts from the last accepted point and steps the chunk along one axis; a
            // dir outside 0 to 3 probes the current point.
            switch (direction) {
                case 0: {
                    final short prevX;
                    x = (prevX = self.startX);
                    self.startX = (short)(prevX - probeStep);
                    break;
                }
                case 1: {
                    final short prevX;
                    x = (prevX = self.startX);
                    self.startX = (short)(prevX + probeStep);
                    break;
                }
                case 2: {
                    final short prevY;
                    y = (prevY = self.startY);
                    self.startY = (short)(prevY - probeStep);
                    break;
                }
                case 3: {
                    final short prevY;
                    y = (prevY = self.startY);
                    self.startY = (short)(prevY + probeStep);
                    break;
                }
            }
            // Nonzero terrain at the probe blocks the whole chunk and reports the top tile of
            // layer 2 and the direction to onEvent. onEvent runs before the shared remainingSteps
            // is read again.
            if (GameCanvas.map.getTerrain(this.startX, this.startY) != 0) {
                final int stepCopy = step;
                if (step > 0) {
                    blocked = stepCopy;
                }
                this.onEvent((byte)GameCanvas.map.getTopTile((byte)2, this.startX, this.startY, true), (byte)dir);
            }
            // Only the camera target is also kept inside the camera bounds.
            if (this == GameCanvas.cameraTarget) {
                final short[] cameraBounds = Camera.getBounds();
                if (!MathUtil.containsPoint(this.startX, this.startY, cameraBounds[0], cameraBounds[1], cameraBounds[2], cameraBounds[3])) {
                    final int stepCopy = step;
                    if (step > blocked) {
                        blocked = stepCopy;
                    }
                }
            }
            // moved is either the full chunk or 0.
            final int moved = step -= blocked;
            switch (dir) {
                case 0: {
                    x -= (short)moved;
                    break;
                }
                case 1: {
                    x += (short)moved;
                    break;
                }
                case 2: {
                    y -= (short)moved;
                    break;
                }
                case 3: {
                    y += (short)moved;
                    break;
                }
            }
            total += moved;
            this.startX = x;
            this.startY = y;
            if (blocked > 0) {
                LevelObject.remainingSteps = 0;
            }
        }
        // The result is written back even when nothing moved; a distance of 0 or less skips the
        // loop and returns 0.
        this.props[8] = x;
        this.props[9] = y;
        return total;
    }

    /**
     * Moves along the given angle in fixed-point steps, following the line
     * through the start position.
     */
    public final int moveToward(final int angle, final int distance) {
        // projectY is negated, so a positive projection lowers y.
        final int dx = MathUtil.projectX(distance, angle);
        final int dy = -MathUtil.projectY(distance, angle);
        final short originX = this.props[8];
        final short originY = this.props[9];
        int x = originX;
        int y = originY;
        int endX = originX;
        int endY = originY;
        int steps;
        int stepX;
        int stepY;
        // Short moves take a single step; longer ones take one step per 4 units of the larger
        // axis. For dx 20 and dy -6 that is 5 steps, with stepX = (5120/5)>>8 = 4 and stepY =
        // (-1536/5)>>8 = -2, the shift rounding the negative value down.
        if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
            steps = 1;
            stepX = dx;
            stepY = dy;
        }
        else {
            steps = ((Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 8) / 4 >> 8;
            stepX = (dx << 8) / steps >> 8;
            stepY = (dy << 8) / steps >> 8;
        }
        for (int i = 0; i < steps; ++i) {
            try {
                // The axis with the larger step advances directly. The other coordinate is
                // recomputed from the line through the start point, with tan scaled by 4096 as the
                // shifts show, so rounding does not build up. At 90 and 270 degrees the line
                // formula is skipped.
                if (Math.abs(stepX) >= Math.abs(stepY)) {
                    x += stepX;
                    if (angle != 90 && angle != 270) {
                        y = (-(x - originX) * MathUtil.tan(angle) >> 12) + originY;
                    }
                }
                else {
                    y += stepY;
                    if (angle != 90 && angle != 270) {
                        x = ((-(y - originY) << 16) / MathUtil.tan(angle) >> 4) + originX;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.getBounds();
            endX = x;
            endY = y;
        }
        // The int positions are cast to short when stored.
        this.setPosition((short)endX, (short)endY);
        return 0;
    }

    /**
     * False when rect or the bounds are null; otherwise checks the two with MathUtil.overlaps.
     */
    public final boolean inRect(final short[] rect) {
        final short[] bounds = this.getBounds();
        final short[] other = rect;
        if (rect != null && bounds != null) {
            if (MathUtil.overlaps(bounds, other)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The field order must match load exactly: props, extraData, waiting, waitTicks, routeIndex,
     * target position, routes, sequence.
     */
    public void save(final DataOutputStream out) throws IOException {
        MathUtil.writeShorts(this.props, out);
        MathUtil.writeInts(this.extraData, out);
        out.writeBoolean(this.waiting);
        out.writeInt(this.waitTicks);
        out.writeInt(this.routeIndex);
        out.writeInt(this.targetX);
        out.writeInt(this.targetY);
        MathUtil.writeByteArrays(this.routes, out);
        out.writeShort(this.sequence);
        Log.debug(new StringBuffer().append("actor ").append(this.props[1]).append(" save.").toString());
    }

    /**
     * Replaces props with a new array read from the stream without calling setProperties, so
     * registration and init are not repeated.
     */
    public void load(final DataInputStream in) throws IOException {
        this.props = MathUtil.readShorts(in);
        this.extraData = MathUtil.readInts(in);
        this.waiting = in.readBoolean();
        this.waitTicks = in.readInt();
        this.routeIndex = in.readInt();
        this.targetX = in.readInt();
        this.targetY = in.readInt();
        this.routes = MathUtil.readByteArrays(in);
        this.sequence = in.readShort();
        Log.debug(new StringBuffer().append("actor ").append(this.props[1]).append(" parse.").toString());
    }

    /**
     * Scripts run only when slot 5 is not negative and GameCanvas reports no busy script. A
     * waiting actor only counts down. An idle one, with routeIndex and targetX at -1, asks
     * findScript for a route and runs it, while one with a saved resume point continues from it.
     * An unfinished script stores its resume position and step and sets waiting; a finished one
     * clears routeIndex and calls finishScript. update runs on every tick regardless.
     */
    public final boolean advance() {
        ++this.age;
        final LevelObject self = this;
        if (self.props[5] >= 0 && !GameCanvas.isScriptBusy()) {
            if (self.waiting) {
                if (self.waitTicks > 0) {
                    --self.waitTicks;
                    if (self.waitTicks <= 0) {
                        self.waiting = false;
                    }
                }
            }
            else if (self.routeIndex == -1 && self.targetX == -1) {
                final int script;
                if ((script = GameCanvas.findScript(self)) >= 0) {
                    self.routeIndex = script;
                    GameCanvas.loadScript(self, self.routes[script]);
                    GameCanvas.runScript(self);
                    if (!GameCanvas.isScriptDone()) {
                        self.waiting = true;
                        self.targetX = GameCanvas.resumePos;
                        self.targetY = GameCanvas.resumeStep;
                    }
                    else {
                        self.routeIndex = -1;
                        GameCanvas.finishScript(self);
                    }
                }
            }
            else {
                // targetX and targetY are cleared first, so they stay -1 unless the script pauses
                // again.
                GameCanvas.resumeScript(self, self.routes[self.routeIndex], self.targetX, self.targetY);
                self.targetX = -1;
                self.targetY = -1;
                if (!GameCanvas.isScriptDone()) {
                    self.waiting = true;
                    self.targetX = GameCanvas.resumePos;
                    self.targetY = GameCanvas.resumeStep;
                }
                else {
                    self.routeIndex = -1;
                    GameCanvas.finishScript(self);
                }
            }
        }
        if (this.update(this.props[3])) {
            return true;
        }
        return false;
    }

    public abstract boolean update(final short state);

    public void handleInput() {
    }

    /**
     * spriteBounds is advanced as this sprite's frame state before drawing. The frame is drawn
     * relative to the camera, 60 pixels above the actor's y, with the last flag false.
     */
    public final void drawWithSprite(final Graphics graphics, final AnimationData animData, final short frame) {
        animData.advanceFrame(frame, this.spriteBounds);
        animData.drawFrame(graphics, frame, this.spriteBounds[0], this.props[8] - Camera.getX(), this.props[9] - Camera.getY() - 60, false);
    }

    /**
     * Kinds with flag 32 draw through drawWithVariants and others through drawFrame. The last flag
     * is true in modes 0, 4 and 6, the same modes in which the boxes are mirrored.
     */
    public void draw(final Graphics graphics, final int x, final int y) {
        final AnimationData sprite = this.getSprite();
        try {
            if (!this.matchesKind(32)) {
                try {
                    sprite.drawFrame(graphics, this.props[7], this.dirs[0], x, y, this.props[15] == 0 || this.props[15] == 4 || this.props[15] == 6);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                sprite.drawWithVariants(graphics, this.props[7], this.dirs[0], x, y, this.props[15] == 0 || this.props[15] == 4 || this.props[15] == 6, null);
            }
            // The loop body runs at most once. With animateOnDraw on, flag 512 clear, a
            // non-negative frame and a sprite present, dirs are passed to advanceFrame after
            // drawing.
            if (LevelObject.animateOnDraw) {
                final LevelObject self = this;
                while (!self.hasFlag(512)) {
                    final short frame;
                    if ((frame = self.props[7]) < 0) {
                        break;
                    }
                    final AnimationData frameSprite;
                    if ((frameSprite = self.getSprite()) != null) {
                        frameSprite.advanceFrame(frame, self.dirs);
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * The incremented ticker is compared with interval using ==. With the defaults of 1, shiftY
     * falls by 1 on every call; an interval of 3 would lower it once every three calls.
     */
    protected final void stepCooldown() {
        if (++this.ticker == LevelObject.interval) {
            this.shiftY -= LevelObject.decay;
            this.ticker = 0;
        }
    }

    protected void onEvent(final byte tile, final byte dir) {
    }

    /**
     * Searches outward from the actor's tile row, checking i rows below before i rows above, and
     * places y one pixel above the first blocked tile. With tiles 16 high, y 40 is row 2, and a
     * blocked row 4 gives y 63. If no blocked tile is found within getRowCount rows, the position
     * is unchanged.
     */
    public final void snapToGround() {
        final LevelObject self = this;
        final short column = (short)(self.props[8] / GameCanvas.map.getTileWidth());
        final LevelObject current = this;
        final short row = (short)(current.props[9] / GameCanvas.map.getTileHeight());
        for (int i = 0; i < GameCanvas.map.getRowCount(); ++i) {
            if (GameCanvas.map.isBlocked(column, (short)(row + i))) {
                final LevelObject below = this;
                below.setPosition(below.props[8], (short)((row + i) * GameCanvas.map.getTileHeight() - 1));
                break;
            }
            if (GameCanvas.map.isBlocked(column, (short)(row - i))) {
                final LevelObject above = this;
                above.setPosition(above.props[8], (short)((row - i) * GameCanvas.map.getTileHeight() - 1));
                break;
            }
        }
    }

    /**
     * Samples the tile one pixel right of and below the position. After snapToGround sets y to 63,
     * y + 1 = 64 falls in the blocked row 4, so the actor is not airborne.
     */
    public final boolean isAirborne() {
        final int column;
        if (GameCanvas.map.isBlocked((short)(column = (this.props[8] + 1) / GameCanvas.map.getTileWidth()), (short)((this.props[9] + 1) / GameCanvas.map.getTileHeight()))) {
            return false;
        }
        return true;
    }

    static {
        // Defaults: frames advance when drawn, and stepCooldown lowers shiftY by 1 on every call.
        LevelObject.animateOnDraw = true;
        LevelObject.decay = 1;
        LevelObject.interval = 1;
    }
}
