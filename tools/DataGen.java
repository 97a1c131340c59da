import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads into the directory given as the first argument:
 * tables (role, skill, item, goods, shop, st, entry, level), sounds, gplus/exit.png,
 * resmap13.bin (UI images), resmap14.bin (UI layout), resmap6.bin (map, tile sets, parts)
 * and resmap7.bin (sprites). Run: java tools/DataGen.java <outDir>.
 * All numbers are big-endian (DataOutputStream), strings are writeUTF, art is one-colour PNG.
 */
class DataGen {
    static File outDir;

    public static void main(String[] args) throws IOException {
        outDir = new File(args.length > 0 ? args[0] : "target/classes");
        writeTables();
        writeLevel();
        writeSounds();
        // gplus/exit.png: the 240 x 320 exit screen
        file("gplus/exit.png", o -> o.write(png(240, 320, 0x101820)));
        writeUiImages();
        writeUiLayout();
        writeMap();
        writeSprites();
    }

    // ---------------------------------------------------------------- byte helpers

    interface Body { void write(DataOutputStream o) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        body.write(o);
        o.flush();
        return buf.toByteArray();
    }

    static void file(String name, Body body) throws IOException {
        File f = new File(outDir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes(body));
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- tables

    // Table file: short entryCount; per entry: UTF name, byte type (0 short values,
    // 1 String values), short rows; per row: short columns; per column: short valueCount,
    // then the values (short or UTF). A value is [row][column][values].
    static void table(String file, Object... nameThenArray) throws IOException {
        file(file, o -> {
            o.writeShort(nameThenArray.length / 2);
            for (int i = 0; i < nameThenArray.length; i += 2) {
                o.writeUTF((String) nameThenArray[i]);
                boolean text = nameThenArray[i + 1] instanceof String[][][];
                Object[] rows = (Object[]) nameThenArray[i + 1];
                o.writeByte(text ? 1 : 0);
                o.writeShort(rows.length);
                for (Object row : rows) {
                    Object[] cols = (Object[]) row;
                    o.writeShort(cols.length);
                    for (Object col : cols) {
                        if (text) {
                            String[] v = (String[]) col;
                            o.writeShort(v.length);
                            for (String s : v) o.writeUTF(s);
                        } else {
                            int[] v = (int[]) col;
                            o.writeShort(v.length);
                            for (int s : v) o.writeShort(s);
                        }
                    }
                }
            }
        });
    }

    /** A row of short columns: an Integer is a one-value column, an int[] a value list. */
    static int[][] R(Object... cols) {
        int[][] row = new int[cols.length][];
        for (int i = 0; i < cols.length; i++)
            row[i] = cols[i] instanceof int[] ? (int[]) cols[i] : new int[] {(Integer) cols[i]};
        return row;
    }

    /** A value list (one column holding several values). */
    static int[] L(int... v) { return v; }

    /** A row of String columns, one value each. */
    static String[][] S(String... cols) {
        String[][] row = new String[cols.length][];
        for (int i = 0; i < cols.length; i++) row[i] = new String[] {cols[i]};
        return row;
    }

    static void writeTables() throws IOException {
        // role: name; properties (col 6 primary/secondary skill, 7 slot skills, 8 start level,
        // 9 start equipment); level table rows 0..10: attack, defence, HP, MP, dodge, crit,
        // exp threshold (cumulative), skills learned. Levels 0 and 1 share the base stats,
        // then +6 attack, +2 defence, +40 HP, +20 MP per level; dodge and crit stay 0.
        int[] threshold = {0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 32767};
        int[][][] levels = new int[11][][];
        for (int lv = 0; lv <= 10; lv++) {
            int k = Math.max(0, lv - 1);
            levels[lv] = R(20 + 6 * k, 5 + 2 * k, 200 + 40 * k, 100 + 20 * k, 0, 0,
                    threshold[lv], L(lv == 2 ? 3 : -1));
        }
        table("role",
                "role_name", new String[][][] {S("魂剑士")},
                "role_property", new int[][][] {R(0, 0, 0, 0, 0, 0, L(0, 1), L(2), 1, L(0, 1))},
                "role_levelup_0", levels);

        // skill: [name][description]; properties: power bonus, 0, 0, MP cost, 0, animation,
        // skill slot (-1 none), 0.
        table("skill",
                "skill_name", new String[][][] {
                    S("普通攻击", "五连斩的起手式，按住攻击键可接续。"),
                    S("空中斩", "空中向下劈砍。"),
                    S("裂地斩", "劈开大地，击飞敌人。"),
                    S("旋风斩", "旋身连斩周围敌人。"),
                    S("天雷引", "召唤天雷轰击全屏。"),
                    S("魂爆", "燃魂爆发，重创敌人。"),
                    S("妖爪", "妖兽的利爪。")},
                "skill_property", new int[][][] {
                    R(0, 0, 0, 0, 0, 18, -1, 0),
                    R(2, 0, 0, 0, 0, 21, -1, 0),
                    R(10, 0, 0, 10, 0, 22, 0, 0),
                    R(15, 0, 0, 15, 0, 23, 1, 0),
                    R(20, 0, 0, 20, 0, 24, 2, 0),
                    R(30, 0, 0, 30, 0, 25, 3, 0),
                    R(5, 0, 0, 0, 0, 18, -1, 0)}); // enemy skill: anim 18 of the enemy sprite

        // item (equipment, id = slot): [name][description]; properties: attack, defence,
        // HP, MP, dodge, crit, soul bonus %, exp bonus %.
        table("item",
                "item_name", new String[][][] {
                    S("青铜剑", "青铜铸成的长剑，攻击+5。"),
                    S("布甲", "粗布缝制的护甲，防御+3。"),
                    S("皮盔", "兽皮制成的头盔，生命+20。"),
                    S("护腕", "刻有符文的护腕，气力+10。"),
                    S("轻靴", "轻便的皮靴，闪避+20。"),
                    S("狼牙坠", "狼牙串成的挂坠，暴击+20。"),
                    S("魂玉", "吸纳魂魄的玉石，获得魂+10%。"),
                    S("慧石", "开启灵智的奇石，获得经验+10%。"),
                    S("铁戒", "朴素的铁戒指，攻击+3。"),
                    S("玉佩", "温润的玉佩，生命+30。"),
                    S("披风", "御寒的披风，防御+2。"),
                    S("腰带", "结实的腰带，气力+20。")},
                "item_property", new int[][][] {
                    R(5, 0, 0, 0, 0, 0, 0, 0),
                    R(0, 3, 0, 0, 0, 0, 0, 0),
                    R(0, 0, 20, 0, 0, 0, 0, 0),
                    R(0, 0, 0, 10, 0, 0, 0, 0),
                    R(0, 0, 0, 0, 20, 0, 0, 0),
                    R(0, 0, 0, 0, 0, 20, 0, 0),
                    R(0, 0, 0, 0, 0, 0, 10, 0),
                    R(0, 0, 0, 0, 0, 0, 0, 10),
                    R(3, 0, 0, 0, 0, 0, 0, 0),
                    R(0, 0, 30, 0, 0, 0, 0, 0),
                    R(0, 2, 0, 0, 0, 0, 0, 0),
                    R(0, 0, 0, 20, 0, 0, 0, 0)});

        // goods: [name][description]; properties: 10 columns, col 4 = {type, value} pairs
        // (2 HP, 3 MP; negative value = percent of the maximum), col 9 = price in souls.
        table("goods",
                "goods_name", new String[][][] {
                    S("小还魂丹", "恢复50点生命。"),
                    S("小聚气丹", "恢复30点气力。"),
                    S("大还魂丹", "恢复一半生命。"),
                    S("大聚气丹", "恢复一半气力。")},
                "goods_property", new int[][][] {
                    R(0, 0, 0, 0, L(2, 50), 0, 0, 0, 0, 20),
                    R(0, 0, 0, 0, L(3, 30), 0, 0, 0, 0, 20),
                    R(0, 0, 0, 0, L(2, -50), 0, 0, 0, 0, 50),
                    R(0, 0, 0, 0, L(3, -50), 0, 0, 0, 0, 50)});

        // shop: one shop; col 0 goods ids, col 1 item ids ({-1} = none).
        table("shop",
                "shop_data", new int[][][] {R(L(0, 1, 2, 3), L(-1))},
                "shop_name", new String[][][] {S("魂之商店")});

        // st: skill tree 0, 12 nodes on a 2 x 6 grid (node = row * 6 + col). Columns 0..5
        // bonus attack, defence, HP, MP, dodge, crit; 6 {0}; 7 skills taught; 8 neighbour
        // + 1 to the left, right, up, down (own index + 1 where there is none); 9 cost.
        int[][] nodes = { // attack, defence, HP, MP, dodge, crit, skill taught, cost
            {2, 0, 0, 0, 0, 0, -1, 0}, {5, 0, 0, 0, 0, 0, -1, 30}, {0, 0, 0, 0, 0, 0, 4, 60},
            {0, 0, 0, 0, 0, 50, -1, 80}, {0, 0, 0, 0, 0, 0, 5, 100}, {0, 0, 100, 0, 0, 0, -1, 150},
            {0, 2, 0, 0, 0, 0, -1, 0}, {0, 0, 50, 0, 0, 0, -1, 30}, {0, 0, 0, 30, 0, 0, -1, 60},
            {0, 0, 0, 0, 50, 0, -1, 80}, {10, 0, 0, 0, 0, 0, -1, 100}, {0, 10, 0, 0, 0, 0, -1, 150}};
        int[][][] tree = new int[12][][];
        for (int n = 0; n < 12; n++) {
            int r = n / 6, c = n % 6;
            int[] v = nodes[n];
            int[] links = {(c > 0 ? n - 1 : n) + 1, (c < 5 ? n + 1 : n) + 1,
                           (r > 0 ? n - 6 : n) + 1, (r < 1 ? n + 6 : n) + 1};
            tree[n] = R(v[0], v[1], v[2], v[3], v[4], v[5], 0, L(v[6]), links, v[7]);
        }
        table("st", "skill_tree_0", tree);

        // entry: collectible texts, [title][text].
        table("entry", "entry_text", new String[][][] {
            S("金之魂", "传说中创世神遗落的金之魂，蕴含着无尽的力量。"),
            S("木之心", "木之尊神的心核碎片。")});
    }

    // ---------------------------------------------------------------- level

    /** A level-object property list of 41 shorts from (index, value) pairs; unset = 0, skill ids -1. */
    static int[] P(int... indexValue) {
        int[] p = new int[41];
        p[25] = p[27] = p[29] = p[31] = -1;
        for (int i = 0; i < indexValue.length; i += 2) p[indexValue[i]] = indexValue[i + 1];
        return p;
    }

    /** A level row: column 0 the properties, then the route scripts (byte values). */
    static int[][] obj(int[] props, int[]... routes) {
        props[5] = routes.length > 0 ? 0 : -1; // route set
        int[][] row = new int[1 + routes.length][];
        row[0] = props;
        System.arraycopy(routes, 0, row, 1, routes.length);
        return row;
    }

    // level: table "level_0", one row per level object (column 0 = 41 properties, columns
    // 1.. = route scripts). Property indexes: 0 class, 1 id, 2 flags, 5 route set, 6 sprite,
    // 7 anim, 8 x, 9 y (feet), 10..13 trigger box, 15 facing/order, 16 scroll mode,
    // 17 hero flag/scroll layer, 18 role/scroll step, 19 attack/scroll period, 20 defence,
    // 21 scroll entry, 22 scroll reverse, 23 HP, 24 MP, 25..32 (skill, value) x 4,
    // 33 orbs, 34 exp, 35 exp bonus, 36 skill %, 37 skill range, 38 close range,
    // 39 skill cooldown, 40 close-attack %. The floor surface is y 271.
    static void writeLevel() throws IOException {
        table("level", "level_0", new int[][][] {
            // hero
            obj(P(0, 0, 1, 0, 2, 24, 6, 0, 7, 0, 8, 40, 9, 271, 15, 1, 17, 1, 18, 0)),
            // enemy A: close attacks only
            obj(P(0, 0, 1, 1, 2, 24, 6, 1, 7, 0, 8, 380, 9, 271, 15, 0, 17, 0, 19, 30, 20, 2,
                  23, 60, 24, 0, 33, 3, 34, 60, 36, 0, 37, 0, 38, 40, 39, 30, 40, 20)),
            // enemy B: also the claw skill (skill 6)
            obj(P(0, 0, 1, 2, 2, 24, 6, 1, 7, 0, 8, 460, 9, 271, 15, 0, 17, 0, 19, 30, 20, 2,
                  23, 90, 24, 0, 25, 6, 26, 1, 33, 4, 34, 80, 36, 30, 37, 150, 38, 40, 39, 40, 40, 20)),
            // NPC (passive trigger)
            obj(P(0, 1, 1, 3, 2, 0, 6, -1, 8, 120, 9, 271, 10, 104, 11, 200, 12, 136, 13, 272),
                L(1, 12, 0, 2, 5, 3, 12, 2, 2, 18, 3, 14, 2, 2, 7, 4)),
            // save point
            obj(P(0, 1, 1, 4, 2, 0, 6, -1, 8, 216, 9, 271, 10, 200, 11, 200, 12, 232, 13, 272),
                L(1, 2, 13, 3, 12, 1, 11, 4)),
            // collectible
            obj(P(0, 1, 1, 5, 2, 0, 6, -1, 8, 552, 9, 271, 10, 540, 11, 200, 12, 572, 13, 272),
                L(2, 9, 0, 10, 1, 34, 14, -1, 4)),
            // timer (timed effect)
            obj(P(0, 2, 1, 6, 2, 0, 6, 5, 7, 0, 8, 0, 9, 0)),
            // director (passive, runs the opening script)
            obj(P(0, 1, 1, 7, 2, 0, 6, -1),
                L(0, 8, 43, 3, 1, 5, 5, 0, 0, 2, 6, 1, 1, 84, 2, 0, 7, 6, 0, 10, 8, 43, 0, 4)),
            // scroll layers: sprite 4, anim = layer picture
            obj(P(0, 3, 1, -1, 6, 4, 7, 0, 9, 120, 15, 0, 16, 2, 17, 0, 18, 2, 19, 120, 21, 0, 22, 0)),
            obj(P(0, 3, 1, -1, 6, 4, 7, 1, 9, 250, 15, 1, 16, 1, 17, 1, 18, -1, 19, 160, 21, 0, 22, 0))});
    }

    // ---------------------------------------------------------------- sounds

    // *.mid: Standard MIDI File, format 0, one track, division 96; the track holds a tempo
    // event and, after 4 beats of silence, end-of-track. jian.wav: 8 kHz 8-bit mono PCM,
    // 100 samples of silence. quantou.mp3: an empty ID3v2 tag (a placeholder nothing plays).
    static void writeSounds() throws IOException {
        for (String name : new String[] {"hun-3", "yewai", "xuemai-2", "piantou", "zhandou", "win", "fail"}) {
            file(name + ".mid", o -> {
                o.writeBytes("MThd");
                o.writeInt(6);
                o.writeShort(0);  // format 0
                o.writeShort(1);  // one track
                o.writeShort(96); // ticks per quarter note
                byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us
                                (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};             // +384 ticks: end
                o.writeBytes("MTrk");
                o.writeInt(track.length);
                o.write(track);
            });
        }
        file("jian.wav", o -> {
            int samples = 100;
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + samples));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeShort(Short.reverseBytes((short) 1));    // PCM
            o.writeShort(Short.reverseBytes((short) 1));    // mono
            o.writeInt(Integer.reverseBytes(8000));         // sample rate
            o.writeInt(Integer.reverseBytes(8000));         // byte rate
            o.writeShort(Short.reverseBytes((short) 1));    // block align
            o.writeShort(Short.reverseBytes((short) 8));    // bits per sample
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) o.writeByte(0x80); // unsigned 8-bit silence
        });
        file("quantou.mp3", o -> o.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}));
    }

    // ---------------------------------------------------------------- UI images

    static final int[] UI_COLOURS = {
        0x506080, // 0 panel grey-blue
        0x203050, // 1 intro / main-menu animation (only groups (0,10) and (0,11) use it)
        0xC03030, // 2 red
        0xE0B040, // 3 gold
        0xE8E8D8, // 4 light
    };

    // resmap13.bin: short imageCount, short imageCount, then per image: short index,
    // int length, PNG bytes. Every image is 240 x 320 so any layout region fits.
    static void writeUiImages() throws IOException {
        file("resmap13.bin", o -> {
            o.writeShort(UI_COLOURS.length);
            o.writeShort(UI_COLOURS.length);
            for (int i = 0; i < UI_COLOURS.length; i++) {
                byte[] p = png(240, 320, UI_COLOURS[i]);
                o.writeShort(i);
                o.writeInt(p.length);
                o.write(p);
            }
        });
    }

    // ---------------------------------------------------------------- UI layout

    static final List<int[]> spriteIndex = new ArrayList<>();          // sprite index entries
    static final Map<String, Integer> spriteIds = new HashMap<>();     // entry -> its index
    static final TreeMap<Integer, List<int[]>> layout = new TreeMap<>(); // key -> triples
    static int originX = 120, originY = 160; // screen point the next item is drawn/placed around

    static int indexEntry(int... v) {
        return spriteIds.computeIfAbsent(Arrays.toString(v), k -> {
            spriteIndex.add(v);
            return spriteIndex.size() - 1;
        });
    }

    /** Layout rectangle with top-left (x, y) on the screen, size w x h. */
    static int[] rect(int x, int y, int w, int h) {
        return new int[] {indexEntry(-1, 0, 0, 0, w, h), x + w / 2 - originX, y + h / 2 - originY};
    }

    /** Image region (w x h from the image's corner) whose centre is (dx, dy) from the draw point. */
    static int[] at(int image, int w, int h, int dx, int dy) {
        return new int[] {indexEntry(image, 0, 0, w, h), dx, dy};
    }

    /** Image region drawn with its top-left at screen position (x, y). */
    static int[] pic(int image, int x, int y, int w, int h) {
        return at(image, w, h, x + w / 2 - originX, y + h / 2 - originY);
    }

    /** Image region centred on the draw point (icons drawn into a rect). */
    static int[] icon(int image, int w, int h) { return at(image, w, h, 0, 0); }

    /** Image region whose top-left is the draw point (glyphs, frame borders). */
    static int[] corner(int image, int w, int h) { return at(image, w, h, w / 2, h / 2); }

    static void item(int group, int sub, int index, int[]... triples) {
        layout.put(group << 16 | sub << 8 | index, List.of(triples));
    }

    static void origin(int x, int y) { originX = x; originY = y; }

    static void buildLayout() {
        // group 0: main menu, help, loading, intro
        item(0, 0, 0, pic(0, 0, 0, 240, 320), rect(60, 250, 120, 24));
        for (int i = 0; i < 7; i++) item(0, 2, i, icon(3, 120, 24));          // item labels
        item(0, 3, 0, at(0, 16, 320, -8, 160));                               // fade edge, left of x
        item(0, 3, 1, at(0, 16, 320, 8, 160));                                // fade edge, right of x
        item(0, 7, 0, rect(20, 8, 200, 20), rect(8, 30, 224, 262), rect(16, 38, 208, 246),
                rect(212, 38, 16, 16), rect(212, 272, 16, 16));               // help panel
        item(0, 7, 1, icon(2, 12, 8));                                        // up arrow
        item(0, 7, 2, icon(2, 12, 8));                                        // down arrow
        item(0, 8, 0, rect(20, 280, 200, 10), rect(104, 140, 32, 32), rect(16, 200, 208, 60));
        item(0, 8, 1, icon(0, 200, 10));                                      // bar back
        item(0, 8, 2, icon(2, 200, 10));                                      // bar fill
        for (int i = 0; i < 4; i++) item(0, 9, i, icon(4, 8 + 4 * i, 8 + 4 * i)); // loading anim
        for (int i = 0; i < 6; i++) item(0, 10, i, pic(1, 0, 0, 240, 320));   // intro frames
        for (int i = 0; i < 4; i++) item(0, 11, i, pic(1, 0, 0, 240, 320));   // menu animation

        // group 1: HUD and game menus
        List<int[]> hud = new ArrayList<>(List.of(pic(0, 0, 0, 240, 40),
                rect(4, 4, 32, 32),                                           // 0 portrait
                rect(40, 6, 80, 6), rect(40, 16, 80, 6), rect(40, 26, 80, 6), // 1..3 HP, MP, EXP
                rect(200, 4, 16, 16), rect(220, 4, 16, 16),                   // 4, 5 icons
                rect(4, 292, 24, 24), rect(212, 292, 24, 24)));               // 6 *, 7 # goods
        for (int i = 0; i < 4; i++) hud.add(rect(60 + 30 * i, 292, 24, 24));  // 8..11 skill slots
        hud.addAll(List.of(rect(100, 270, 40, 8),                             // 12 charge gauge
                rect(170, 48, 20, 20), rect(194, 48, 40, 20)));               // 13, 14 hit counter
        item(1, 0, 0, hud.toArray(new int[0][]));
        item(1, 0, 1, icon(4, 16, 16));                                       // sound icon
        item(1, 0, 2, icon(4, 16, 16));                                       // music icon
        item(1, 0, 3, icon(3, 32, 32));                                       // portrait
        for (int i = 0; i < 4; i++) item(1, 0, 4 + i, icon(2, 10 * (i + 1), 8)); // charge levels

        // game menu: content area (10,55,220,230), five tabs, name and value label spots
        List<int[]> menu = new ArrayList<>(List.of(pic(0, 0, 0, 240, 320), rect(10, 55, 220, 230)));
        for (int i = 0; i < 5; i++) menu.add(rect(10 + 44 * i, 20, 40, 30));
        menu.addAll(List.of(rect(10, 290, 100, 24), rect(130, 290, 100, 24)));
        item(1, 1, 0, menu.toArray(new int[0][]));
        for (int i = 1; i < 5; i++) item(1, 1, i, pic(0, 0, 0, 240, 320));

        // the tab panels are drawn and placed around the content area's centre
        origin(120, 170);
        int[] panel = icon(4, 220, 230), whole = rect(10, 55, 220, 230);
        item(1, 2, 0, panel, whole,                                           // status
                rect(20, 70, 90, 14), rect(120, 74, 100, 6),                  // HP text, bar
                rect(20, 92, 90, 14), rect(120, 96, 100, 6),                  // MP
                rect(20, 114, 90, 14), rect(120, 118, 100, 6),                // EXP
                rect(20, 150, 90, 14), rect(120, 150, 90, 14),                // attack, defence
                rect(20, 172, 90, 14), rect(120, 172, 90, 14),                // crit, dodge
                rect(20, 200, 90, 14));                                       // level
        List<int[]> tree = new ArrayList<>(List.of(panel, whole));
        for (int n = 0; n < 12; n++) tree.add(rect(22 + 34 * (n % 6), 80 + 50 * (n / 6), 24, 24));
        tree.addAll(List.of(rect(20, 190, 200, 14), rect(20, 210, 200, 20), rect(20, 235, 200, 45)));
        item(1, 3, 0, tree.toArray(new int[0][]));                            // skill tree
        item(1, 3, 1, icon(0, 24, 24));                                       // locked node
        item(1, 3, 2, icon(3, 24, 24));                                       // unlocked node
        List<int[]> bag = new ArrayList<>(List.of(panel, whole));
        for (int i = 0; i < 4; i++) bag.add(rect(20, 70 + 26 * i, 180, 24));
        bag.addAll(List.of(rect(206, 70, 10, 100), rect(20, 180, 200, 95)));
        item(1, 4, 0, bag.toArray(new int[0][]));                             // bag / entries
        item(1, 4, 1, icon(2, 180, 24));                                      // list cursor
        List<int[]> equip = new ArrayList<>(List.of(panel, whole));
        for (int s = 0; s < 12; s++) equip.add(rect(34 + 46 * (s % 4), 70 + 42 * (s / 4), 32, 32));
        equip.addAll(List.of(rect(20, 200, 200, 20), rect(20, 225, 200, 55)));
        item(1, 5, 0, equip.toArray(new int[0][]));                           // equipment
        for (int s = 0; s < 12; s++) {
            item(1, 5, 1 + 2 * s, icon(3, 32, 32));                           // slot owned
            item(1, 5, 2 + 2 * s, icon(0, 32, 32));                           // slot empty
        }
        item(1, 8, 2, icon(0, 140, 110), rect(60, 128, 120, 26), rect(60, 160, 120, 26),
                rect(60, 192, 120, 26));                                      // use-choice
        origin(120, 160);

        for (int i = 0; i < 5; i++) item(1, 6, i, icon(3, 40, 30));           // tab labels
        item(1, 7, 0, pic(0, 50, 90, 140, 170), rect(60, 100, 120, 30), rect(60, 140, 120, 30),
                rect(60, 180, 120, 30), rect(60, 220, 120, 30));              // system menu
        item(1, 8, 0, icon(0, 16, 16));
        item(1, 8, 1, icon(4, 16, 16));
        item(1, 9, 0, pic(0, 20, 140, 200, 40), rect(20, 140, 200, 40));      // dialog
        item(1, 10, 0, icon(2, 24, 24));                                      // hit icon
        for (int i = 0; i < 12; i++) item(1, 11, i, icon(i < 8 ? 2 : 3, 24, 24)); // goods icons
        for (int i = 0; i < 5; i++) item(1, 12, i, icon(i < 4 ? 4 : 0, 24, 24)); // slots, MP short
        List<int[]> shop = new ArrayList<>(List.of(pic(0, 0, 0, 240, 320), rect(20, 20, 100, 16)));
        for (int i = 0; i < 8; i++) shop.add(rect(34 + 46 * (i % 4), 60 + 46 * (i / 4), 32, 32));
        shop.addAll(List.of(rect(20, 170, 200, 20), rect(20, 195, 200, 20), rect(20, 220, 200, 60),
                rect(150, 20, 70, 16), rect(10, 290, 100, 24), rect(130, 290, 100, 24)));
        item(1, 13, 0, shop.toArray(new int[0][]));                           // soul shop
        item(1, 14, 0, icon(3, 100, 24));                                     // name label
        item(1, 14, 1, icon(4, 100, 24));                                     // value label

        // group 3: boxes the canvas draws; each also gets 3 rects (text, name, portrait)
        // so MainMenu.getRectOfSprite works on any of them
        int[][] box = {pic(0, 0, 240, 240, 80), rect(10, 250, 220, 60), rect(10, 226, 80, 20),
                       rect(180, 186, 56, 56)};
        item(3, 0, 0, box);
        item(3, 0, 1, box);
        item(3, 1, 0, box);
        item(3, 2, 0, box);
        item(3, 3, 0, rect(20, 100, 200, 120), rect(30, 110, 180, 30), rect(30, 146, 180, 30),
                rect(30, 182, 180, 30));

        // group 5: scene (25 = wheel centre, 26 = list centre), wheel, list, confirm
        List<int[]> scene = new ArrayList<>();
        for (int i = 0; i < 25; i++) scene.add(rect(8 + 46 * (i % 5), 8 + 40 * (i / 5), 40, 30));
        scene.addAll(List.of(rect(104, 154, 32, 32), rect(100, 140, 40, 40)));
        item(5, 0, 0, scene.toArray(new int[0][]));
        origin(120, 170);
        for (int f = 0; f < 3; f++) { // wheel opens: buttons up, left, down, right at radius r
            int r = 20 + 10 * f;
            item(5, 2, f, icon(0, 40 + 30 * f, 40 + 30 * f), rect(108, 158 - r, 24, 24),
                    rect(108 - r, 158, 24, 24), rect(108, 158 + r, 24, 24), rect(108 + r, 158, 24, 24));
        }
        origin(120, 160);
        for (int f = 0; f < 4; f++) // list opens: rows 0..3, scroll bar, description
            item(5, 3, f, icon(0, 200, 60 + 50 * f), rect(30, 70, 170, 24), rect(30, 96, 170, 24),
                    rect(30, 122, 170, 24), rect(30, 148, 170, 24), rect(204, 70, 10, 100),
                    rect(30, 180, 180, 70));
        item(5, 5, 0, pic(0, 40, 110, 160, 100), rect(50, 120, 140, 30), rect(50, 170, 60, 28),
                rect(130, 170, 60, 28));                                      // confirm
        item(5, 7, 0, icon(2, 28, 28));                                       // wheel highlight
        item(5, 7, 1, icon(2, 32, 32));
        item(5, 8, 0, icon(4, 20, 20));                                       // wheel mark
        for (int i = 0; i < 8; i++) item(5, 9, i, icon(i < 4 ? 4 : 3, 24, 10)); // wheel labels

        // group 6: eight digit styles, glyphs '0'..'9', '/', '+', '-' (size = the style's metrics)
        int[][] glyph = {{7, 7}, {5, 7}, {7, 10}, {4, 5}, {4, 5}, {10, 14}, {10, 14}, {16, 17}};
        for (int s = 0; s < 8; s++)
            for (int c = 0; c < 13; c++) item(6, s, c, corner(s == 6 ? 2 : s == 7 ? 3 : 4, glyph[s][0], glyph[s][1]));

        // group 7: text frame border: 4 corners 4x4, horizontal edge 28x3, vertical edge 3x22
        for (int i = 0; i < 4; i++) item(7, 0, i, corner(3, 4, 4));
        item(7, 0, 4, corner(3, 28, 3));
        item(7, 0, 5, corner(3, 3, 22));

        // group 9: menu cursor trail; group 10: minimap with the hero spot, marker frames
        for (int i = 0; i < 3; i++) item(9, 0, i, icon(4, 6, 6));
        item(10, 0, 0, icon(0, 100, 100), rect(90, 170, 6, 6));
        item(10, 1, 0, icon(2, 8, 8));
        item(10, 1, 1, icon(2, 6, 6));
    }

    // resmap14.bin: short spriteIndexCount; per entry: short len, len shorts
    // ({image, x, y, w, h} drawn region, or {-1, 0, 0, 0, w, h} layout rect); then
    // short groupCount; per group: short subCount; per sub: short itemCount; per item:
    // short len, len shorts = triples (entry, dx, dy), (dx, dy) = centre relative to the
    // point the item is drawn at (the screen centre for whole-screen items).
    static void writeUiLayout() throws IOException {
        buildLayout();
        int groups = (layout.lastKey() >> 16) + 1;
        file("resmap14.bin", o -> {
            o.writeShort(spriteIndex.size());
            for (int[] e : spriteIndex) {
                o.writeShort(e.length);
                for (int v : e) o.writeShort(v);
            }
            o.writeShort(groups);
            for (int g = 0; g < groups; g++) {
                int subs = 0;
                for (int key : layout.keySet()) if (key >> 16 == g) subs = Math.max(subs, (key >> 8 & 255) + 1);
                o.writeShort(subs);
                for (int s = 0; s < subs; s++) {
                    int count = 0;
                    while (layout.containsKey(g << 16 | s << 8 | count)) count++;
                    if (layout.subMap(g << 16 | s << 8, g << 16 | (s + 1) << 8).size() != count)
                        throw new IllegalStateException("gap in layout items " + g + "," + s);
                    o.writeShort(count);
                    for (int i = 0; i < count; i++) {
                        List<int[]> triples = layout.get(g << 16 | s << 8 | i);
                        o.writeShort(3 * triples.size());
                        for (int[] t : triples) for (int v : t) o.writeShort(v);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- map and parts

    /** Parts (global ids): image w, h, colour, then frames {x, y, w, h} in the image. */
    static final int[][] PARTS = {
        {24, 48, 0x3050E0, 0, 0, 24, 48},                              // 0 hero
        {24, 48, 0xE03030, 0, 0, 24, 48},                              // 1 enemy
        {32, 32, 0xF0E040, 0, 0, 32, 32},                              // 2 effects
        {8, 8, 0x40E0E0, 0, 0, 8, 8},                                  // 3 soul orb
        {160, 120, 0x204828, 0, 0, 120, 100, 0, 0, 160, 40},           // 4 scroll layers
        {16, 32, 0x806040, 0, 0, 16, 16, 0, 16, 16, 16},               // 5 tiles: floor, wall
        {48, 48, 0x909090, 0, 0, 24, 48, 24, 0, 16, 16, 24, 16, 16, 16}, // 6 NPC, save, collectible
        {2, 2, 0x000000, 0, 0, 2, 2},                                  // 7 timer
    };

    /** A table of byte count, int[count+1] offsets (relative to the table's end), then the blobs. */
    static void section(DataOutputStream o, boolean withCount, byte[]... blobs) throws IOException {
        if (withCount) o.writeByte(blobs.length);
        int offset = 0;
        o.writeInt(0);
        for (byte[] b : blobs) o.writeInt(offset += b.length);
        for (byte[] b : blobs) o.write(b);
    }

    // resmap6.bin:
    //   byte 1; int partCount; int partsOffset (absolute offset of the part offset table)
    //   byte mapCount; int[mapCount+1] offsets; maps: byte cols, rows, tileW, tileH,
    //     groundSet, topSet; byte[cols*rows] ground (tile), object (object), top (terrain
    //     0 empty, 1 solid, 2 floor) layers
    //   byte groundSetCount; int[] offsets; sets: byte partCount, short[] part ids,
    //     short variantCount(0) per part, byte frameCount + {partId, frameInPart},
    //     byte tileCount + {frameIndex, transform}
    //   byte topSetCount; int[] offsets; sets: as above but the frames are followed by
    //     byte objectCount + per object byte pieces + {frameIndex, transform, dx, dy}
    //   int[partCount+1] part offsets; parts: short frameCount, frames {x, y, w, h} as
    //     shorts, int pngLength, PNG bytes
    static void writeMap() throws IOException {
        int cols = 40, rows = 20;
        byte[] map = bytes(o -> {
            o.write(new byte[] {(byte) cols, (byte) rows, 16, 16, 0, 0});
            byte[] ground = new byte[cols * rows], objects = new byte[cols * rows], top = new byte[cols * rows];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    top[i] = (byte) (r >= 17 ? 2 : c == 0 || c == cols - 1 ? 1 : 0);
                    ground[i] = (byte) (top[i] == 2 ? 0 : top[i] == 1 ? 1 : -1);
                    objects[i] = -1;
                }
            }
            objects[14 * cols + 7] = 0;   // NPC figure
            objects[14 * cols + 13] = 1;  // save point
            objects[14 * cols + 34] = 2;  // collectible
            o.write(ground);
            o.write(objects);
            o.write(top);
        });
        byte[] groundSet = bytes(o -> {
            o.writeByte(1);
            o.writeShort(5);                        // part 5: tiles
            o.writeShort(0);
            o.write(new byte[] {2, 5, 0, 5, 1});    // frames: part 5 frame 0 (floor), 1 (wall)
            o.write(new byte[] {2, 0, 0, 1, 0});    // tiles 0, 1 -> frames 0, 1, no transform
        });
        byte[] topSet = bytes(o -> {
            o.writeByte(1);
            o.writeShort(6);                        // part 6: map objects
            o.writeShort(0);
            o.write(new byte[] {3, 6, 0, 6, 1, 6, 2});
            o.writeByte(3);                         // objects, drawn from the cell's top-left
            o.write(new byte[] {1, 0, 0, -4, 0});   // NPC 24x48 centred on x 120, feet on 272
            o.write(new byte[] {1, 1, 0, 0, 32});   // save point 16x16 on the floor
            o.write(new byte[] {1, 2, 0, 0, 32});   // collectible 16x16 on the floor
        });
        byte[][] parts = new byte[PARTS.length][];
        for (int p = 0; p < PARTS.length; p++) {
            int[] d = PARTS[p];
            parts[p] = bytes(o -> {
                o.writeShort((d.length - 3) / 4);
                for (int i = 3; i < d.length; i++) o.writeShort(d[i]);
                byte[] image = png(d[0], d[1], d[2]);
                o.writeInt(image.length);
                o.write(image);
            });
        }
        byte[] sets = bytes(o -> {
            section(o, true, map);
            section(o, true, groundSet);
            section(o, true, topSet);
        });
        file("resmap6.bin", o -> {
            o.writeByte(1);
            o.writeInt(PARTS.length);
            o.writeInt(9 + sets.length);            // the header is 9 bytes
            o.write(sets);
            section(o, false, parts);
        });
    }

    // ---------------------------------------------------------------- sprites

    static final int[][] BOX_A = {{-10, -44, 10, 0}, {-4, -4, 4, 4}, {0, 0, 0, 0}}; // body; 2 none
    static final int[][] BOX_B = {{0, 0, 0, 0}, {0, -44, 44, 0}, {-20, -60, 90, 0}}; // attack

    /*
     * Animations are written "shiftX shiftY | frames" (127 = keep the current value).
     * Frames are comma separated: "NxD" = N frames of D ticks, or "D" one frame of D ticks,
     * either followed by m<mode> s<shift> k<kind> e<entry> (all 0 when left out).
     */
    static final String[] HERO = {
        "0 0 | 1x4",                                          // 0 idle
        "4 0 | 1x1",                                          // 1 walk start
        "4 0 | 2x2",                                          // 2 walk
        "0 0 | 1x1",                                          // 3
        "0 0 | 1x1",                                          // 4 stop
        "10 0 | 2x2",                                         // 5 dash
        "127 0 | 1x1",                                        // 6 jump start
        "127 12 | 1x2",                                       // 7 rise
        "127 127 | 1x2",                                      // 8 fall start
        "127 127 | 1x2",                                      // 9 fall
        "0 0 | 1x2",                                          // 10 land
        "0 0 | 2x2",                                          // 11 hurt
        "0 0 | 2x2",                                          // 12 hurt
        "-3 8 | 1x2",                                         // 13 knocked up
        "127 127 | 1x2",                                      // 14 falling
        "0 0 | 2x3 e3",                                       // 15 down, no body box
        "0 0 | 2x3 e3",                                       // 16 get up, no body box
        "0 0 | 2x4 e3",                                       // 17 dying, no body box
        "0 0 | 2, 2 m1 k1 e1, 3 m8, 1 m10, 1 m9, 2 m1 k2 e1, 2", // 18 attack combo
        "0 0 | 1x1",                                          // 19 afterimage
        "0 0 | 1x1",                                          // 20 afterimage
        "127 0 | 1, 2 m2 k2 e1, 2",                           // 21 air attack
        "0 0 | 1, 1 m5, 2 m1 k3 e2 s7, 2 s8",                 // 22 skill 1 (shake)
        "0 0 | 1, 2 m1 k1 e2, 2 m6, 1",                       // 23 skill 2
        "0 0 | 1, 2 m7 s1, 2 m2 k3 e2, 1",                    // 24 skill 3
        "0 0 | 1, 2 s3, 2 m1 k3 e2, 2 s4",                    // 25 skill 4
        "0 0 | 1x1",                                          // 26
        "0 0 | 1x2",                                          // 27 charging
        "8 0 | 1, 1 s2, 2 m1 k3 e2, 2",                       // 28 flash strike
    };

    static final String[] ENEMY = {
        "0 0 | 1x4",                                          // 0 idle
        "0 0 | 1x1",                                          // 1
        "2 0 | 2x3",                                          // 2 walk
        "0 0 | 2, 2, 2 m1 k1 e1, 2",                          // 3 close attack
        "0 0 | 1x1", "0 0 | 1x1", "0 0 | 1x1", "0 0 | 1x1",   // 4..7
        "0 0 | 1x1", "0 0 | 1x1", "0 0 | 1x1",                // 8..10
        "0 0 | 2x2",                                          // 11 hurt
        "0 0 | 2x2",                                          // 12 hurt
        "-2 6 | 1x2",                                         // 13 knocked up
        "127 127 | 1x2",                                      // 14 falling
        "0 0 | 2x3 e3",                                       // 15 down, no body box
        "0 0 | 2x3 e3",                                       // 16 get up, no body box
        "0 0 | 2x3 e3",                                       // 17 dying, no body box
        "0 0 | 2, 2 s1, 2 m2 k3 e2, 2",                       // 18 claw skill
    };

    static final String[] EFFECTS = {
        "0 0 | 1x1", "0 0 | 1x1", "0 0 | 3x1" /* 2 hit spark */, "0 0 | 1x1", "0 0 | 1x1",
        "0 0 | 1x1", "0 0 | 1x1", "0 0 | 1x1", "0 0 | 4x2" /* 8 level up */};

    /** Parses one animation into its shift {x, y} and frames {duration, mode, shift, kind, entry}. */
    static List<int[]> parseAnim(String text, int entryCount) {
        String[] halves = text.split("\\|");
        String[] shift = halves[0].trim().split(" +");
        List<int[]> out = new ArrayList<>();
        out.add(new int[] {Integer.parseInt(shift[0]), Integer.parseInt(shift[1])});
        for (String frame : halves[1].split(",")) {
            String[] tok = frame.trim().split(" +");
            String[] nd = tok[0].split("x");
            int n = nd.length == 2 ? Integer.parseInt(nd[0]) : 1;
            int[] f = {Integer.parseInt(nd[nd.length - 1]), 0, 0, 0, 0};
            for (int t = 1; t < tok.length; t++)
                f[" mske".indexOf(tok[t].charAt(0))] = Integer.parseInt(tok[t].substring(1));
            boolean trigger = f[1] != 0 || f[2] != 0;
            if (f[0] < 1 || f[0] > 31 || f[4] >= entryCount || (trigger && out.size() == 1))
                throw new IllegalArgumentException("bad frame '" + frame + "' in " + text);
            for (int i = 0; i < n; i++) out.add(f.clone());
        }
        return out;
    }

    /**
     * One sprite of a single part: frameTable lists the part's frames used; each entry is
     * {frameTableIndex, x, y, boxA, boxB} with (x, y) the piece's top-left from the feet.
     */
    static void sprite(DataOutputStream o, int part, int[] frameTable, int[][] entries, String... anims)
            throws IOException {
        o.writeShort(1);                          // parts
        o.writeShort(part);
        o.writeShort(0);                          // alternatives per part
        o.writeByte(0);                           // variants per part
        o.writeShort(frameTable.length);
        for (int f : frameTable) o.writeInt(part << 16 | f);
        o.writeShort(entries.length);
        for (int[] e : entries) o.write(new byte[] {(byte) e[3], (byte) e[4]});
        for (int[] e : entries) o.writeByte(1);   // one piece per entry
        for (int i = 0; i <= entries.length; i++) o.writeShort(i);
        o.writeShort(entries.length);             // pieces
        for (int[] e : entries) o.writeInt(e[0] << 18 | (e[1] & 511) << 9 | (e[2] & 511));
        List<List<int[]>> parsed = new ArrayList<>();
        for (String a : anims) parsed.add(parseAnim(a, entries.length));
        o.writeShort(anims.length);
        for (int a = 0; a < anims.length; a++) o.writeByte(a);                        // shift ids
        for (List<int[]> a : parsed) o.writeByte(a.size() - 1);                       // frame counts
        int start = 0;
        for (List<int[]> a : parsed) { o.writeShort(start); start += 2 * (a.size() - 1); }
        o.writeShort(start);
        o.writeShort(start / 2);                  // total frames
        for (List<int[]> a : parsed) {
            for (int[] f : a.subList(1, a.size())) {
                o.writeShort(f[0] << 10 | f[4]);
                o.writeShort(f[1] << 12 | f[2] << 8 | f[3]);
            }
        }
        o.writeShort(BOX_A.length);
        o.writeShort(BOX_B.length);
        for (int[] b : BOX_A) for (int v : b) o.writeShort(v);
        for (int[] b : BOX_B) for (int v : b) o.writeShort(v);
        o.writeShort(anims.length);               // shift table: {x, y, 0, 0, 0} per anim
        for (List<int[]> a : parsed) o.write(new byte[] {(byte) a.get(0)[0], (byte) a.get(0)[1], 0, 0, 0});
    }

    // resmap7.bin: short spriteCount, then per sprite (AnimationData.load):
    //   short partCount, short[] part ids, short altCount(0) per part, byte variantCount(0)
    //   per part; short frameTableSize, int[] (partId << 16 | frameInPart); short entryCount,
    //   byte[2*n] {boxA, boxB}, byte[n] piece counts, short[n+1] first pieces; short
    //   pieceCount, int[] (transform << 28 | frameTableIndex << 18 | (x & 511) << 9 | (y & 511));
    //   short animCount, byte[] shift ids, byte[] frame counts, short[animCount+1] starts
    //   (in shorts); short totalFrames, per frame short (duration << 10 | entry) and short
    //   (mode << 12 | shift << 8 | variant << 4 | kind); short boxACount, boxBCount, boxes
    //   {x1, y1, x2, y2}; short shiftCount, byte[5] {shiftX, shiftY, 0, 0, 0} each.
    static void writeSprites() throws IOException {
        int[][] fighter = {{0, -12, -48, 0, 0}, {0, -12, -48, 0, 1}, {0, -12, -48, 0, 2}, {0, -12, -48, 2, 0}};
        file("resmap7.bin", o -> {
            o.writeShort(6);
            sprite(o, 0, new int[] {0}, fighter, HERO);                                  // 0 hero
            sprite(o, 1, new int[] {0}, fighter, ENEMY);                                 // 1 enemy
            sprite(o, 2, new int[] {0}, new int[][] {{0, -16, -32, 1, 0}}, EFFECTS);     // 2 effects
            sprite(o, 3, new int[] {0}, new int[][] {{0, -4, -4, 1, 0}}, "0 0 | 1x1", "0 0 | 1x1"); // 3 orb
            sprite(o, 4, new int[] {0, 1}, new int[][] {{0, 0, 0, 1, 0}, {1, 0, 0, 1, 0}},
                    "0 0 | 1x1", "0 0 | 1x1 e1");                                        // 4 scroll layers
            sprite(o, 7, new int[] {0}, new int[][] {{0, -1, -2, 1, 0}}, "0 0 | 1x1");   // 5 timer
        });
    }
}
