import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The screen and the game loop: each tick reads the keys, runs the menus or the
 * level, and draws into a back buffer that paint() shows.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 50 ms a tick gives 20 ticks a second; tick counts elsewhere, such as the 60 game-over ticks
     * and the shakes, assume this.
     */
    private static final int TICK = 50;                         // milliseconds
    private static final String SAVE_STORE = "save";
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270
    };
    private static final int[] MINIMAP = {0, 70, 110, 100, 100};

    public static AnimationData[] sprites;
    public static int partCount;
    public static TileMap map;
    public static LevelObject cameraTarget;
    public static byte[] kindFlags = new byte[1];
    public static LevelObject[] entities;
    public static int entityCount;
    public static short[] entityOrder;
    public static AnimationData spriteSet;
    public static AnimationData effectLayer;
    public static int projectileSpriteIndex = 3;
    public static boolean hudVisible;
    public static boolean hasSaveData;
    public static byte shopLevel;
    public static int loadProgress;
    public static int hintIndex;
    public static Vector collectedEntries = new Vector();
    public static String[] entryTexts;
    /** Holds the route scripts while one waits for an actor's animation or walk. */
    public static boolean locked;
    public static int resumePos;
    public static int resumeStep;

    private static volatile boolean running;
    private static short[][][] level;
    private static int[] settings = new int[64];
    private static Vector tileEdits = new Vector();
    /**
     * menus[depth] is the menu on top, 0 being the level itself; depth -1 means none is open.
     */
    private static int[] menus = new int[16];                   // the menus open, as MainMenu stacks them
    private static int depth = -1;
    private static int loadStep;
    private static boolean continuing;
    private static int overTicks;
    private static int wipe = 240;                              // the level's opening wipe, 240 = done
    private static int flashTicks;
    private static int flashColour;
    private static int shakeAmount;
    private static int shakeTicks;
    private static byte[] script;
    private static int scriptPos;
    private static boolean scriptDone;
    private static int menuResult;
    private static LevelObject menuActor;
    /**
     * Everything draws into this 240×320 back buffer; paint only copies it to the screen.
     */
    private final Image buffer = Image.createImage(240, 320);
    private final Image levelShot = Image.createImage(240, 320);
    private boolean levelShown;

    public GameCanvas() {
        setFullScreenMode(true);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        // Loading happens on the game thread, so the constructor returns at once.
        init();
        Graphics g = this.buffer.getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            if (menus[depth] == 0) {
                drawLevel(g);
                this.levelShown = true;
            } else if (menus[0] == 0) {
                // the level stands still under its menus: keep its last picture
                if (this.levelShown) {
                    // Copies the level's last frame once, when the first menu opens over it, since
                    // the menus then draw over the buffer.
                    this.levelShot.getGraphics().drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    this.levelShown = false;
                }
                g.drawImage(this.levelShot, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                fillBackground(g, 0);
            }
            // Drawing may have changed the clip, and the menus need the whole screen.
            g.setClip(0, 0, 240, 320);
            MainMenu.paintMenu(g);
            repaint();
            // serviceRepaints waits for paint, so the buffer is not drawn into while it is being
            // shown.
            serviceRepaints();
            long wait = TICK - (System.currentTimeMillis() - start);
            try {
                // Sleeps what is left of the 50 ms, and at least 1 ms even after a slow tick, so
                // other threads get to run.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        SoundManager.pauseMusic();
    }

    protected void showNotify() {
        SoundManager.resumeMusic();
    }

    protected void keyPressed(int keyCode) {
        KeyState.keyDown(keyBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyState.keyUp(keyBit(keyCode));
    }

    /**
     * Each key gets its own bit so held keys combine; unlisted codes give 0.
     */
    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                return 1;
            case KEY_NUM8:
            case -2:
                return 2;
            case KEY_NUM4:
            case -3:
                return 4;
            case KEY_NUM6:
            case -4:
                return 8;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case -5:
                return 128;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case KEY_NUM5:
                return 16384;
            case -8:
                return 32768;
            default:
                return 0;
        }
    }

    /** Loads the tables, sprites and UI, then opens the main menu. */
    private static void init() {
        SoundManager.initEffects();
        SoundManager.enableSound();
        SkillDef.loadSkills();
        Goods.loadGoodsData();
        Item.loadItems();
        PlayerState.loadData();
        SkillTreeState.loadTrees();
        try {
            String[][][] texts = (String[][][]) TableLoader.load(openResource("entry")).getEntry("entry_text").getValue();
            // Two strings per entry: texts[i][0][0] at 2i and texts[i][1][0] at 2i+1.
            entryTexts = new String[texts.length << 1];
            for (int i = 0; i < texts.length; i++) {
                entryTexts[i << 1] = texts[i][0][0];
                entryTexts[(i << 1) + 1] = texts[i][1][0];
            }
            level = (short[][][]) TableLoader.load(openResource("level")).getEntry("level_0").getValue();
            loadSprites();
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                hasSaveData |= SAVE_STORE.equals(stores[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainMenu.loadResources();
        MainMenu.loadAllImages();
        openMainMenu();
    }

    /**
     * Reads the sprites (resmap7.bin: short count, then each AnimationData) and the
     * parts they use from resmap6.bin, whose header holds the part count and the
     * offset of the part table.
     */
    private static void loadSprites() throws Exception {
        DataInputStream in = openResource("resmap6.bin");
        in.readByte();
        partCount = in.readInt();
        int partTable = in.readInt();
        // One bit per part, 64 to a long: 130 parts need 130 / 64 + 1 = 3 longs.
        long[] used = new long[partCount / 64 + 1];
        DataInputStream spriteFile = openResource("resmap7.bin");
        sprites = new AnimationData[spriteFile.readShort()];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = AnimationData.load(spriteFile);
            // Only parts that some sprite marks as used are read below; the others stay null.
            sprites[i].markUsedParts(used);
        }
        spriteFile.close();
        spriteSet = effectLayer = sprites[2];
        TileMap.parts = new Part[partCount];
        AnimationData.setParts(TileMap.parts);
        // The header read so far is 9 bytes (a byte and two ints), so this reaches the offset
        // table.
        in.skipBytes(partTable - 9);
        // There are partCount + 1 offsets, so part n spans offsets[n + 1] - offsets[n] bytes.
        int[] offsets = new int[partCount + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readInt();
        }
        for (int n = 0; n < partCount; n++) {
            if ((used[n / 64] & 1L << n % 64) != 0L) {
                // Part.load must consume exactly its part's bytes, as later skips count from the
                // stream position.
                TileMap.parts[n] = Part.load(in);
            } else {
                in.skipBytes(offsets[n + 1] - offsets[n]);
            }
        }
        in.close();
    }

    public static DataInputStream openResource(String name) {
        // The leading slash looks the name up from the classpath root.
        return new DataInputStream(GameCanvas.class.getResourceAsStream("/" + name));
    }

    public static void cleanup() {
        running = false;
        SoundManager.stopMusic();
    }

    private static void push(int menu) {
        MainMenu.pushMenu(menu);
        // menus and the MainMenu stack must stay in step: every push and pop changes both.
        menus[++depth] = menu;
    }

    private static void pop() {
        MainMenu.popMenu();
        depth--;
    }

    private static void openMainMenu() {
        MainMenu.startIntroAnimation();
        push(1);
        SoundManager.stopMusic();
        SoundManager.playTrack(3, true);
    }

    private static void tick() {
        KeyState.update();
        // Loading takes over whole ticks until loadStep returns to 0.
        if (loadStep > 0) {
            loadLevel();
            return;
        }
        int menu = menus[depth];
        if (menu == 0) {
            updateLevel();
            return;
        }
        int result = MainMenu.updateMenu();
        switch (menu) {
            case 1:
                // 6 starts a fresh level and 8 one read from the save; 9 quits the application.
                if (result == 6 || result == 8) {
                    startLoading(result == 8);
                } else if (result == 9) {
                    CMIDlet.instance.destroyApp(true);
                    CMIDlet.instance.notifyDestroyed();
                }
                break;
            case 2:
                if (result == 3) {
                    depth--;                                    // the game menu closes itself
                }
                break;
            case 10:
                if (result == 3 || result == 1) {
                    pop();
                } else if (result == 5) {
                    // Closes menu 10 and the level under it before the main menu opens.
                    pop();
                    pop();
                    openMainMenu();
                }
                break;
            default:
                // a menu opened by a route: its result resumes the route
                if (result > 0 && result != 11) {
                    pop();
                    menuResult = result;
                    menuActor.waiting = false;
                }
                break;
        }
    }

    private static void startLoading(boolean fromSave) {
        pop();
        MainMenu.stopIntroAnimation();
        SoundManager.stopMusic();
        continuing = fromSave;
        hintIndex = MathUtil.random(HintTexts.hintTexts.length);
        loadProgress = 0;
        push(3);
        // loadLevel runs from the next tick, one step a tick.
        loadStep = 1;
    }

    /** One loading step a tick, so that the loading screen shows its progress. */
    private static void loadLevel() {
        // The post-increment runs steps 1, 2 and 3; on the fourth tick the default resets loadStep
        // and swaps the loading menu for the level.
        switch (loadStep++) {
            case 1:
                DrawQueue.reset();
                ScrollEffect.clear();
                PlayerState.clearInventory();
                PlayerState.hotkeyGoods1 = null;
                PlayerState.hotkeyGoods2 = null;
                collectedEntries.removeAllElements();
                tileEdits.removeAllElements();
                // A fresh settings array, so a new game does not inherit the previous one's.
                settings = new int[64];
                shopLevel = 0;
                locked = false;
                overTicks = 0;
                map = TileMap.load(0);
                loadProgress = 40;
                break;
            case 2:
                createActors();
                loadProgress = 80;
                break;
            case 3:
                if (continuing) {
                    // Must follow createActors: the save is read over the actors just made, in
                    // their order.
                    loadGame();
                }
                loadProgress = 100;
                break;
            default:
                loadStep = 0;
                // wipe rises 24 a tick from 0, so the opening wipe takes 10 ticks.
                wipe = 0;
                pop();
                push(0);
                SoundManager.playTrack(1, true);
                break;
        }
    }

    /**
     * Makes the level's objects from its rows: column 0 holds the properties
     * (props[0]: 0 fighter, 1 passive trigger, 2 timed effect, 3 scroll layer),
     * the other columns its route scripts.
     */
    private static void createActors() {
        entities = new LevelObject[level.length];
        entityOrder = new short[level.length];
        entityCount = 0;
        for (int i = 0; i < level.length; i++) {
            // Copies the row so that changes to an actor's props never alter the level table used
            // by the next load.
            short[] props = new short[level[i][0].length];
            System.arraycopy(level[i][0], 0, props, 0, props.length);
            LevelObject actor;
            switch (props[0]) {
                case 0:
                    actor = props[17] == 1 ? new Hero() : new Enemy();
                    break;
                case 1:
                    actor = new PassiveActor(props[1]);
                    break;
                case 2:
                    actor = new TimedEffect();
                    break;
                default:
                    ScrollEffect.addSorted(props);
                    continue;
            }
            if (level[i].length > 1) {
                // Routes are copied too, as findScript and finishScript rewrite route[0].
                actor.routes = new byte[level[i].length - 1][];
                for (int r = 0; r < actor.routes.length; r++) {
                    actor.routes[r] = new byte[level[i][r + 1].length];
                    for (int b = 0; b < actor.routes[r].length; b++) {
                        actor.routes[r][b] = (byte) level[i][r + 1][b];
                    }
                }
            }
            actor.setProperties(props);
            if (actor instanceof Hero) {
                Hero.current = (Hero) actor;
                cameraTarget = actor;
                MainMenu.setPlayerData(Hero.current);
            }
        }
    }

    public static void registerActor(LevelObject actor) {
        // Ids in props[1] index entities, so they must be below the level's row count; entityOrder
        // keeps registration order for updating, drawing and saving.
        entities[actor.props[1]] = actor;
        entityOrder[entityCount++] = actor.props[1];
    }

    public static LevelObject entityById(int id) {
        return id >= 0 && id < entities.length ? entities[id] : null;
    }

    public static Actor getActor(int id) {
        LevelObject actor = entityById(id);
        return actor instanceof Actor ? (Actor) actor : null;
    }

    private static void updateLevel() {
        if (KeyState.isPressed(4096)) {
            KeyState.clearInput();
            push(10);
            return;
        }
        if (KeyState.isPressed(8192)) {
            KeyState.clearInput();
            push(2);
            return;
        }
        Hero.current.handleInput();
        for (int i = 0; i < entityCount; i++) {
            LevelObject actor = entities[entityOrder[i]];
            if (!actor.hasFlag(256)) {
                actor.advance();
            }
        }
        Projectile.updateAll();
        if (Hero.current.hasFlag(256)) {
            // the hero has fallen: the fail track, then the main menu
            if (overTicks++ == 0) {
                SoundManager.stopMusic();
                SoundManager.playTrack(6, false);
            } else if (overTicks > 60) {
                // Pops the level; overTicks is reset by the next loadLevel.
                pop();
                openMainMenu();
            }
        }
    }

    private static void drawLevel(Graphics g) {
        int shake = 0;
        if (shakeTicks > 0) {
            shakeTicks--;
            // The offset flips sign every tick: amount 4 shakes +4, -4, +4 and so on.
            shake = (shakeTicks & 1) == 0 ? shakeAmount : -shakeAmount;
        }
        g.translate(shake, 0);
        fillBackground(g, 0x203850);
        ScrollEffect.paint(g, 0);
        DrawQueue.clearQueue();
        map.drawLayers(g, Camera.getX(), Camera.getY());
        for (int i = 0; i < entityCount; i++) {
            LevelObject actor = entities[entityOrder[i]];
            if (actor instanceof Actor && actor.hasFlag(16)) {
                DrawQueue.enqueue(actor.props[1], (byte) 0, actor.props[8], actor.props[9], (short) 1);
            }
        }
        Projectile.renderAll();
        SpriteEffect.renderAll();
        DrawQueue.flush(g);
        ScrollEffect.paint(g, 1);
        // Undone before the flash, wipe and HUD, so those do not shake.
        g.translate(-shake, 0);
        // Flashes on alternate ticks: showNotice(8, ...) fills the screen on counts 6, 4, 2 and 0,
        // which is four frames.
        if (flashTicks > 0 && (--flashTicks & 1) == 0) {
            fillBackground(g, flashColour);
        }
        g.setClip(0, 0, 240, 320);
        if (wipe < 240) {
            MainMenu.drawFadeOverlay(g, wipe, true);
            wipe += 24;
        }
        MainMenu.paintBackground(g);
        if (hudVisible) {
            MainMenu.drawAboutIcon(g, MINIMAP, (byte) 1, (byte) 1);
        }
    }

    /** A screen flash of the colour on every other tick; the game's flashes are all at full strength (100). */
    public static void showNotice(int ticks, int percent, int colour) {
        flashTicks = ticks;
        flashColour = colour;
    }

    /** Shakes the level by amount pixels for ticks ticks; (0, 0) stops it. */
    public static void setShake(int amount, int ticks) {
        shakeAmount = amount;
        shakeTicks = ticks;
    }

    public static void fillBackground(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 240, 320);
    }

    /** Draws a region of an image; transform 0 none, 1 rot90, 2 rot180, 3 rot270, 4 mirror, 5 mirror+rot180, 6 mirror+rot90, 7 mirror+rot270. */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h, int dx, int dy, int anchor, int transform) {
        // transform must be 0..7 or the array lookup throws.
        g.drawRegion(image, x, y, w, h, TRANSFORMS[transform], dx, dy, anchor);
    }

    /** Setting 43 is the HUD mode: 0 full, 3 icons only. */
    public static int getSetting(int index) {
        return settings[index];
    }

    /*
     * Route scripts. A route is a byte array: route[0] is its trigger, then come
     * its operations. Triggers: 0 once when the level starts; 1 whenever the hero
     * steps into the actor's trigger box (props 10..13); 2 the first time the hero
     * steps into it; 3 a trigger 1 waiting for the hero to step out; -1 done.
     * Operations, a code byte and its arguments:
     *   1 n              wait n ticks
     *   2 m              open menu m and wait for its result
     *   3 r k            skip the next k bytes unless the last menu result was r
     *   4                end
     *   5 id a n         actor id plays animation a n times; wait for it
     *   6 id xh xl a f   actor id walks home to x = xh * 256 + xl with walking
     *                    animation a, then faces f; wait for it
     *   7 id a n         timed effect id runs animation a n times, then ends the wait
     *   8 i v            setting i = v
     *   9 e              add collectible entry e, once
     *   10 l c r v       set the map tile of layer l at column c, row r to v
     *   11               save the game
     *   12 n             the soul shop sells shop n
     * A paused route resumes at resumePos; resumeStep is 0, as every operation
     * pauses after its last byte.
     */
    public static boolean isScriptBusy() {
        return locked;
    }

    public static int findScript(LevelObject actor) {
        boolean inside = actor.collidesWith(Hero.current);
        for (int i = 0; i < actor.routes.length; i++) {
            byte[] route = actor.routes[i];
            // The first route whose trigger matches wins, so later routes are not checked that
            // call, and a trigger-3 route past it is not re-armed then.
            if (route[0] == 0 || (route[0] == 2 && inside)) {
                return i;
            }
            if (route[0] == 1 && inside) {
                // Marking it 3 keeps it from firing again until the hero has stepped out.
                route[0] = 3;
                return i;
            }
            if (route[0] == 3 && !inside) {
                route[0] = 1;
            }
        }
        return -1;
    }

    public static void loadScript(LevelObject actor, byte[] route) {
        script = route;
        scriptPos = 1;
    }

    public static void resumeScript(LevelObject actor, byte[] route, int pos, int step) {
        script = route;
        scriptPos = pos + step;
        runScript(actor);
    }

    public static void runScript(LevelObject actor) {
        byte[] s = script;
        while (true) {
            switch (s[scriptPos++]) {
                case 1:
                    actor.waitTicks = s[scriptPos++];
                    pause();
                    return;
                case 2:
                    menuActor = actor;
                    actor.waitTicks = 0;
                    if (menus[depth] == 0) {
                        KeyState.clearInput();
                    }
                    push(s[scriptPos++]);
                    pause();
                    return;
                case 3:
                    if (menuResult != s[scriptPos++]) {
                        // scriptPos sits on k: a mismatch adds k, and the increment below steps
                        // past k itself, so "3 r 2 x y" skips x and y on a mismatch.
                        scriptPos += s[scriptPos];
                    }
                    scriptPos++;
                    break;
                case 5:
                    locked = true;
                    // Java evaluates arguments left to right, so id, a and n are read in order.
                    entityById(s[scriptPos++]).attach(actor, s[scriptPos++], s[scriptPos++], true);
                    actor.waitTicks = 1;
                    pause();
                    return;
                case 6:
                    locked = true;
                    // xl is masked because bytes are signed: xh 1, xl -56 gives 256 + 200 = 456; f
                    // is passed before a, both read in place and passed over by += 2.
                    entityById(s[scriptPos++]).setup((short) (s[scriptPos++] << 8 | s[scriptPos++] & 255), (short) 0, s[scriptPos + 1], s[scriptPos], false, actor);
                    scriptPos += 2;
                    actor.waitTicks = 1;
                    pause();
                    return;
                case 7:
                    entityById(s[scriptPos++]).attach(actor, s[scriptPos++], s[scriptPos++], false);
                    actor.waitTicks = 0;
                    pause();
                    return;
                case 8:
                    // Index and value are signed bytes, so only values -128..127 can be set.
                    settings[s[scriptPos++]] = s[scriptPos++];
                    break;
                case 9:
                    addEntry(s[scriptPos++]);
                    break;
                case 10:
                    byte[] edit = {s[scriptPos++], s[scriptPos++], s[scriptPos++], s[scriptPos++]};
                    map.setTile(edit[0], edit[1], edit[2], edit[3]);
                    // Kept so that saveGame can write the edit and loadGame replay it.
                    tileEdits.addElement(edit);
                    break;
                case 11:
                    saveGame();
                    break;
                case 12:
                    shopLevel = s[scriptPos++];
                    break;
                default:
                    // Operation 4 and any unknown code end the route.
                    scriptDone = true;
                    return;
            }
        }
    }

    private static void pause() {
        scriptDone = false;
        resumePos = scriptPos;
        resumeStep = 0;
    }

    public static boolean isScriptDone() {
        return scriptDone;
    }

    /** A route has ended: a once-only trigger is spent. */
    public static void finishScript(LevelObject actor) {
        // Triggers 1 and 3 stay live, so those routes can run again.
        if (script[0] == 0 || script[0] == 2) {
            script[0] = -1;
        }
    }

    private static void addEntry(int entry) {
        for (int i = 0; i < collectedEntries.size(); i++) {
            if (((int[]) collectedEntries.elementAt(i))[0] == entry) {
                return;
            }
        }
        collectedEntries.addElement(new int[]{entry});
    }

    /** Writes every actor, the bag, the entries, the settings and the map's changes to the record store. */
    private static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order here must match loadGame read for read.
            for (int i = 0; i < entityCount; i++) {
                entities[entityOrder[i]].save(out);
            }
            PlayerState.save(out);
            out.writeInt(collectedEntries.size());
            for (int i = 0; i < collectedEntries.size(); i++) {
                out.writeInt(((int[]) collectedEntries.elementAt(i))[0]);
            }
            MathUtil.writeInts(settings, out);
            out.writeByte(shopLevel);
            MathUtil.writeByteArrays(toArrays(tileEdits), out);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                // A new store's first record gets id 1, so later saves overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            // Reached only when the save succeeded; errors are printed and the game goes on.
            hasSaveData = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][] toArrays(Vector vector) {
        byte[][] arrays = new byte[vector.size()][];
        vector.copyInto(arrays);
        return arrays;
    }

    /** Reads the saved game over the level just made. */
    private static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // getRecord returns a copy of the data, so the store can close before parsing.
            store.closeRecordStore();
            // Actors are read in the order of the level just made, which must match the order they
            // were saved in.
            for (int i = 0; i < entityCount; i++) {
                entities[entityOrder[i]].load(in);
            }
            PlayerState.load(in);
            for (int n = in.readInt(); n > 0; n--) {
                addEntry(in.readInt());
            }
            settings = MathUtil.readInts(in);
            shopLevel = in.readByte();
            byte[][] edits = MathUtil.readByteArrays(in);
            for (int i = 0; i < edits.length; i++) {
                map.setTile(edits[i][0], edits[i][1], edits[i][2], edits[i][3]);
                // Re-added so that the next save keeps these edits.
                tileEdits.addElement(edits[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
