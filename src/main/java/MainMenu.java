/*
 * Runs the menu screens, the in-game HUD and the sprite layout system, all through static state.
 * loadResources reads the sprite tables from resmap14.bin and sizes the image table from
 * resmap13.bin; images are decoded later, on demand. Layout rectangles hidden in sprite frames are
 * cached so text and widgets can be placed by index. pushMenu and popMenu keep a stack of menu ids
 * and call enterMenu and leaveMenu to build and release each menu's state. Each tick the caller
 * runs updateMenu, which reads keys and returns a result code, then paintMenu, which draws every
 * stacked menu plus a cursor gliding toward the rect last passed to setCameraTarget.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu
{
    /**
     * Decoded images indexed by image number. loadResources only sizes the array from the
     * resmap13.bin header. loadImagesFromFile fills slots on demand, and unloadSpriteImages nulls
     * them so they can be loaded again.
     */
    private static Image images[];
    
    /**
     * Each entry is {image number, source x, source y, width, height, optional transform}. A
     * negative image number marks a layout rectangle: drawSprite skips it, and loadResources turns
     * it into a cached rect.
     */
    private static short spriteIndex[][];
    
    /**
     * Indexed [group][sub][frame]. Each frame is a flat run of triples (spriteIndex entry, dx,
     * dy), with offsets measured from the frame's centre. A packKey value addresses one frame.
     */
    private static short spriteGroups[][][][];
    
    /**
     * Maps the decimal string of a packed frame key to an int[n][5] of {marker value, x, y, w, h}
     * in layout coordinates centred on (120,160). Frames with no marker entries get no key, so
     * getSpriteRects returns null for them.
     */
    private static Hashtable spriteCache;
    /**
     * Rect covering the whole 240x320 area. drawMenuIcon draws at its midpoint (120,160), the same
     * origin the layout rects use, so sprites land exactly where they were laid out.
     */
    private static int state[] = {
        0, 0, 0, 240, 320
    };
    /**
     * Menu that was active before the latest push or pop. popMenu passes it to leaveMenu.
     */
    private static int prevMenuId;
    private static int menuId;
    /**
     * Holds open menu ids from index 0 up to menuDepth. pushMenu does no bounds check, so no more
     * than 15 menus may be open at once.
     */
    private static int menuStack[] = new int[15];
    /**
     * -1 means the stack is empty. paintMenu draws indices 0..menuDepth.
     */
    private static int menuDepth = -1;
    /**
     * Scratch rect shared by the paint and update code. drawGlyphsAligned's alignment modes 1 and
     * 2 read it directly, so it must hold the target rect whenever those modes are used.
     */
    private static int currentRect[] = new int[5];
    /**
     * Scratch rect array, usually the layout of the frame being painted.
     */
    private static int currentRects[][];
    /**
     * Packed frame keys for the main-menu background, the row of item-label sprites and the two
     * fade-edge sprites.
     */
    private static int bgMenuId = packKey(0, 0, 0);
    private static int titleRow = packKey(0, 2, 0);
    private static int bgTopRow = packKey(0, 3, 0);
    private static int bgBottomRow = packKey(0, 3, 1);
    /**
     * The intro and menu loops are group 0 subs 10 and 11, the same subs that startIntroAnimation
     * loads and stopIntroAnimation unloads.
     */
    private static int introAnimId = packKey(0, 10, 0);
    private static int menuAnimId = packKey(0, 11, 0);
    private static int loadingAnimId = packKey(0, 9, 0);
    /**
     * Only the length of this array is read here, to wrap the main-menu selection. The visible
     * labels come from the sprite frames that follow titleRow.
     */
    private static String mainItems[] = {
        "\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u58F0\u97F3 \u5F00", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"
    };
    /**
     * Index into the six main-menu entries. Left and right wrap it.
     */
    private static int selectedItem;
    /**
     * Overlay flags for menus 1 and 10. updateMenu tests them in a fixed order, and an open
     * overlay takes all input until it is closed.
     */
    private static boolean helpOpen;
    private static boolean aboutOpen;
    private static boolean exitOpen;
    private static boolean saveMissingOpen;
    /**
     * Full-screen image shown under the exit prompt. It is loaded on entering menu 1 and dropped
     * on leaving it.
     */
    private static Image exitImage = null;
    /**
     * Frame counter: first for the intro animation, then for the looping menu animation (kept in
     * range by a modulo).
     */
    private static int animFrame;
    /**
     * True while the one-shot intro animation plays. Menu input is ignored during it.
     */
    private static boolean introActive;
    /**
     * Layout rects of the main-menu background frame; entry 0 positions the selected item's label
     * sprite.
     */
    private static int menuRects[][];
    private static final int helpPanelId = packKey(0, 7, 0);
    private static final int arrowUpId = packKey(0, 7, 1);
    private static final int arrowDownId = packKey(0, 7, 2);
    /**
     * Vertical text offset in the help panel, in pixels. It is always 0 or negative, and more
     * negative values show text further down.
     */
    private static int pressHoldCounter;
    private static int continueMenuId = packKey(1, 1, 0);
    private static int soundMenuId = packKey(1, 7, 0);
    /**
     * Base key for the five tab icons; tab i uses itemBaseId + i.
     */
    private static int itemBaseId = packKey(1, 6, 0);
    private static int equipMenuId = packKey(1, 2, 0);
    private static int skillMenuId = packKey(1, 3, 0);
    private static int statMenuId = packKey(1, 4, 0);
    private static int shopMenuId = packKey(1, 5, 0);
    /**
     * The about-list menu (20) reuses the layout frame of statMenuId.
     */
    private static int aboutMenuId = statMenuId;
    private static int skillShopMenuId = packKey(1, 13, 0);
    private static int slotIconBase = packKey(1, 12, 0);
    private static int itemIconBase = packKey(1, 11, 0);
    private static int itemSlotBase = packKey(1, 11, 8);
    private static int nameLabelId = packKey(1, 14, 0);
    private static int valueLabelId = packKey(1, 14, 1);
    /**
     * Tab-strip state in resetScroll layout: [0] selected tab, [1] tab count, [2] orientation.
     */
    private static byte choiceState[] = new byte[3];
    /**
     * Maps a tab position to its content kind. Kinds 0..4 open menus 17, 15, 21, 20 and 14, so the
     * first tab (kind 4) shows the stats menu 14.
     */
    private static final byte equipState[] = {
        4, 0, 2, 1, 3
    };
    private static int equipRects[][];
    private static int statRects[][];
    private static int skillRects[][];
    private static int bagRects[][];
    private static int shopRects[][];
    private static int aboutRects[][];
    /**
     * True while key input goes to the current tab's content instead of switching tabs.
     */
    private static boolean inChoiceMode;
    /**
     * Centre of the tab frame rect equipRects[0], set on entering menu 2. The content menus anchor
     * their layouts here through getSpriteRectsAt, and it stays -1 until menu 2 has been entered.
     */
    private static int cursorX = -1;
    private static int cursorY = -1;
    /**
     * Rect at which each content menu draws its background sprite; set to equipRects[0] on
     * entering menu 2.
     */
    private static int cursorRect[] = new int[5];
    /**
     * Each shop slot i uses two sprites: iconFrameBase + 2i when filled and + 2i + 1 when empty.
     */
    private static final int iconFrameBase = packKey(1, 5, 1);
    /**
     * Grid state in initGridState layout for the twelve-slot shop.
     */
    private static int shopState[] = new int[8];
    private static Item shopEntries[];
    /**
     * Title and text of the entry under the cursor, shared by the shop, bag, unlock and skill
     * menus.
     */
    private static String detailTitle;
    /**
     * True after an item is used. updateBagMenu then ignores input until paintBagMenu's message
     * times out.
     */
    private static boolean useDone;
    private static boolean useMode;
    private static String useItemName;
    /**
     * Scroll state for the bag list, in initScroll layout.
     */
    private static byte bagState[] = new byte[9];
    private static String bagNames[];
    private static String bagCounts[];
    private static Goods bagItems[];
    /**
     * Selection state of the use / hotkey submenu, whose options are the three choiceLabels.
     */
    private static byte bagChoice[] = new byte[3];
    private static int bagChoiceRects[][];
    private static final int choiceRectBase = packKey(1, 8, 2);
    private static final String choiceLabels[] = {
        "\u4F7F\u7528", "\u8BBE\u4E3A*\u952E\u4F7F\u7528", "\u8BBE\u4E3A#\u952E\u4F7F\u7528"
    };
    private static byte aboutState[] = new byte[9];
    private static String aboutTitles[];
    private static String aboutTexts[];
    private static Entity skillItems[];
    private static int skillSlotRects[][];
    /**
     * Result flags of a skill purchase. While either is set, menu 18 ignores input and its paint
     * shows the matching message.
     */
    private static boolean purchaseDone;
    private static boolean soulShortfall;
    private static String gainedMessage;
    /**
     * Grid state for the eight-slot skill shop.
     */
    private static int skillState[] = new int[8];
    private static Goods selectedSkill;
    /**
     * Result flags of an unlock attempt. While any is set, updateUnlockMenu returns early and
     * paintUnlockMenu shows the matching message.
     */
    private static boolean costShortfall;
    private static boolean unlockOk;
    private static boolean unlockLocked;
    private static SkillTreeState unlockTable;
    private static final int lockedIconBase = packKey(1, 3, 1);
    private static final int unlockedIconBase = packKey(1, 3, 2);
    /**
     * Index of the highlighted unlock slot. Skill rect 1 + unlockIndex marks where the cursor
     * goes.
     */
    private static int unlockIndex;
    private static final int loadingMenuId = packKey(0, 8, 0);
    private static final int progressBackId = packKey(0, 8, 1);
    private static final int progressFillId = packKey(0, 8, 2);
    /**
     * Frame index of the loading animation, wrapped after each paint.
     */
    private static int loadingFrame;
    private static int progressPercent;
    private static int progressRects[][];
    public static final int KEY_BASE_A = packKey(3, 0, 0);
    public static final int KEY_BASE_B = packKey(3, 0, 1);
    public static final int KEY_C = packKey(3, 1, 0);
    public static final int KEY_D = packKey(3, 2, 0);
    public static final int KEY_E = packKey(3, 3, 0);
    private static int sceneTopId = packKey(5, 0, 0);
    private static int portraitId = packKey(5, 2, 0);
    private static int portraitFrameId = packKey(5, 3, 0);
    private static int wheelIconBase = packKey(5, 7, 0);
    private static int wheelMarkBase = packKey(5, 8, 0);
    private static int wheelLabelBase = packKey(5, 9, 0);
    private static int dialogId = packKey(1, 9, 0);
    /**
     * Wheel selection in resetScroll layout; [0] is the slot (0..3) chosen by the four direction
     * codes.
     */
    private static byte wheelState[] = new byte[3];
    /**
     * Maps a wheel slot to the case that decides updateMenu's return value.
     */
    private static final byte wheelOrder[] = { 0, 3, 1, 4 };
    /**
     * Frame of the wheel opening animation. Slot input is accepted only once it reaches the last
     * frame.
     */
    private static int wheelSpin;
    /**
     * Free-running counter that animates the selected wheel icon.
     */
    private static int wheelPhase = 0;
    private static final int confirmMenuId = packKey(5, 5, 0);
    private static byte confirmState[] = new byte[3];
    private static String confirmLabels[] = {
        "\u662F", "\u5426"
    };
    /**
     * Opening and closing animation flags of menu 7. The portrait frame is drawn at
     * portraitFrameId + scrollCounter.
     */
    private static boolean scrollUpActive;
    private static boolean scrollDownActive;
    /**
     * Frame count of the portrait-frame animation, read on entering menu 7.
     */
    private static int scrollLimit;
    private static final String menuLabels[] = {
        "\u7EE7\u7EED\u6E38\u620F", "\u58F0\u97F3", "\u5E2E\u52A9", "\u8FD4\u56DE\u4E3B\u83DC\u5355"
    };
    /**
     * Selection state for the four-entry pause menu (10), vertical orientation.
     */
    private static byte mainState[] = new byte[3];
    /**
     * Animation frame counter for menus 6 and 7; counts down while opening and up while closing.
     */
    private static int scrollCounter;
    /**
     * Hero whose extraData the stats menu and HUD read; set by setPlayerData, which must run
     * before either is painted.
     */
    private static Hero playerData;
    private static boolean bagScrollActive;
    private static byte bagScrollState[] = new byte[9];
    /**
     * Message flags for menus 6 and 7. In menu 6 either flag blocks input until its message times
     * out.
     */
    private static boolean lowPowerFlag;
    private static boolean noTargetFlag;

    private static String detailText;

    /**
     * Frame counter shared by every drawMessage call. Code that starts a message resets it to 0.
     */
    private static int messageTimer;

    private static final int hudMenuId;

    private static final int hudBarIcon;

    private static final int hudSoundOn;

    private static final int hudMusicIcon;

    private static final int hudChargeBase;

    private static final int hudHintIcon;

    private static int hudRects[][];

    private static final int digitsStyle0;

    private static final int digitsStyle1;

    private static final int digitsStyle2;

    private static final int digitsStyle3;

    private static final int digitsStyle4;

    private static final int digitsStyle5;

    private static final int digitsStyle6;

    private static final int digitsStyle7;

    /**
     * Characters the digit sprites can draw. A character's index here is its sprite offset within
     * a digit style.
     */
    private static final char glyphChars[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '+', 
        '-'
    };

    /**
     * Per digit style {advance width, glyph height}. drawCenteredText steps by the first value,
     * and drawGlyphsAligned centres with both.
     */
    private static final int glyphMetrics[][] = {
        {
            7, 7
        }, {
            5, 7
        }, {
            7, 10
        }, {
            4, 5
        }, {
            4, 5
        }, {
            10, 14
        }, {
            10, 14
        }, {
            16, 17
        }
    };

    private static final int frameBorderBase;

    private static final int scrollArrowBase;

    /**
     * Tiling steps and edge sizes for drawRichTextFrame, which reads only row 0.
     */
    private static final int frameSlices[][] = {
        {
            4, 4, 28, 3, 3, 22
        }, {
            3, 3, 29, 3, 3, 13
        }
    };

    /**
     * Base key of the cursor trail sprites; trail point j uses cameraTrailBase + j.
     */
    private static final int cameraTrailBase;

    /**
     * Current cursor position. paintMenu moves it each frame toward targetX/targetY.
     */
    private static int cameraX;

    private static int cameraY;

    private static int targetX;

    private static int targetY;

    /**
     * Per-frame step along the cursor's path, 30 pixels long, computed by setCameraTarget.
     */
    private static int stepX;

    private static int stepY;

    private static int cameraAngle;

    /**
     * Recent cursor positions, newest at index 0. paintMenu shifts them along each frame.
     */
    private static int cameraTrail[][];
    
    /**
     * Turns the cursor drawing on. Entering menu 1 clears it and leaving menu 1 sets it.
     */
    public static boolean cameraActive;

    private static int aboutIconBase;

    private static int aboutFrameBase;

    private static int aboutFrameIndex;

    // list state: [0] row on page, [1] page, [2] page count, [3] page size,
    // [4] rows on last page, [8] row offset while scrolling
    private static void initScroll(byte list[], int i, int j, int total, 
            int byte1)
    {
        // Page count is ceil(items / page size). The last-page row count becomes the full page
        // size when the division is exact. [5] and [6] store the extra arguments, so updateBagMenu
        // can rebuild a list with the same settings.
        list[0] = 0;
        list[8] = 0;
        list[1] = 0;
        // Example: 10 items with 4 per page give 3 pages, with 2 rows on the last.
        list[2] = (byte)(i / j);
        if(i % j != 0)
            list[2]++;
        list[3] = (byte)j;
        list[4] = (byte)(i % j);
        if(i != 0 && i % j == 0)
            list[4] = list[3];
        list[5] = (byte)total;
        list[6] = (byte)byte1;
        list[7] = 1;
    }

    /**
     * Gives the list's item count back from the page fields, (pages - 1) * page size + last-page
     * rows: 10 items at 4 per page give 2 * 4 + 2 = 10. An empty list gives 0.
     */
    private static int scrollIndex(byte list[])
    {
        if(list[2] == 0)
            return 0;
        else
            return (list[2] - 1) * list[3] + list[4];
    }

    /**
     * Code 2 steps forward and code 1 steps back, both returning -3 (code 1 returns -3 even on an
     * empty list). Masks 0x4080 or 4096 return -1 and mask 40960 returns -2; movement takes
     * precedence. Otherwise 0 is returned.
     */
    private static int handleScrollInput(byte list[])
    {
        int i = 0;
        if(KeyState.isPressed(2))
        {
            advanceScroll(list);
            i = -3;
        } else
        if(KeyState.isPressed(1))
        {
            if(list[2] > 0)
            {
                // Stepping back from item 0 wraps to the last item. Otherwise a step back past the
                // window's top row slides the window up one item.
                list[0]--;
                if(scrollOffset(list) < 0)
                {
                    list[1] = (byte)(list[2] - 1);
                    if(list[2] == 1)
                    {
                        // A single page has no sliding window, so the cursor row is just the last
                        // item's row.
                        list[0] = (byte)((list[1] == list[2] - 1 ? list[4] : list[3]) - 1);
                        list[8] = 0;
                    } else
                    {
                        list[0] = (byte)(list[3] - 1);
                        // Puts the window on the last items. With 10 items at 4 per page: page 2,
                        // row 3, offset (9 - 8) - 3 = -2, so the window starts at 6 and the cursor
                        // sits on item 9.
                        list[8] = (byte)((scrollIndex(list) - 1 - list[3] * list[1]) - list[0]);
                    }
                } else
                if(list[0] < 0)
                {
                    // Keeps the cursor on the top row and pulls the window up. When the offset
                    // reaches minus a page, it is folded into the page number: page 1 with offset
                    // -4 becomes page 0 with offset 0.
                    list[0]++;
                    list[8]--;
                    if(list[8] <= -list[3])
                    {
                        list[1]--;
                        list[8] = 0;
                    }
                }
            }
            i = -3;
        } else
        if(KeyState.isPressed(0x4080) || KeyState.isPressed(4096))
            i = -1;
        else
        if(KeyState.isPressed(40960))
            i = -2;
        return i;
    }

    /**
     * Moves the cursor one item forward. Past the last item it wraps to the top. Past the bottom
     * row it stays on that row while the window slides down one item, and a positive offset is
     * folded into the next page.
     */
    private static final int advanceScroll(byte list[])
    {
        if(list[2] <= 0)
            return 0;
        list[0]++;
        // Example with 10 items at 4 per page: on item 3 (page 0, row 3) the next step gives page
        // 1 and offset -3, a window starting at 1, and the cursor on item 4.
        if(scrollOffset(list) > scrollIndex(list) - 1)
        {
            list[0] = 0;
            list[1] = 0;
            list[8] = 0;
        } else
        if(list[0] > list[3] - 1)
        {
            list[0] = (byte)(list[3] - 1);
            list[8]++;
            if(list[8] > 0)
            {
                list[1]++;
                list[8] = (byte)(-list[3] + 1);
            }
        }
        return 0;
    }

    /**
     * Absolute index of the highlighted item. The window's first item is page * page size +
     * offset, and the cursor row is added to it.
     */
    private static int scrollOffset(byte list[])
    {
        return list[1] * list[3] + list[0] + list[8];
    }

    /**
     * Draws up to one page of entries starting at the window's first item, stopping at the item
     * count. The highlighted row gets sprite i (unless -1) and colour i2; the others get colour
     * j2. Each string is centred horizontally in its rect, and the font's height centres it
     * vertically. Parameters after j2 are not read.
     */
    private static void drawScrollList(Graphics g, byte list[], String s[], int ai[][], int i, 
            int j, int k1, int l1, int i2, int j2, int k2, int l2, 
            boolean flag)
    {
        if(list[2] <= 0)
            return;
        byte byte1 = list[1];
        byte byte2 = list[3];
        int i1 = 0;
        g.setFont(UiFonts.smallFont);
        for(int j1 = 0; j1 < list[3]; j1++)
        {
            if((i1 = byte2 * byte1 + list[8] + j1) >= scrollIndex(list))
                break;
            if(j1 == list[0])
            {
                if(i != -1)
                    drawSpriteAt(g, i, ai[j1]);
                if(i2 != -1)
                    g.setColor(i2);
            } else
            if(j2 != -1)
                g.setColor(j2);
            int k = ai[j1][2] + (ai[j1][4] - g.getFont().getHeight()) / 2;
            int byte3 = ai[j1][1] + ai[j1][3] / 2;
            g.drawString(s[i1], byte3, k, 17);
        }

    }

    /**
     * Draws the scrollbar with a black fill and a white outline and thumb.
     */
    private static final void drawIconAt(Graphics g, int total, int k1, int l1[])
    {
        drawIconProgress(g, total, k1, l1, 0, 0xffffff);
    }

    /**
     * Fills and outlines rect j, then draws a thumb of height h / total at offset index * h /
     * total. Example: 10 items, index 3, height 80 put an 8-pixel thumb 24 pixels down. With one
     * item the thumb fills the rect, and with none only the frame is drawn. i1 and j1 are not
     * read.
     */
    private static final void drawIconProgress(Graphics g, int total, int i, int j[], 
            int i1, int j1)
    {
        drawRectFill(g, j, 0);
        drawRectOutline(g, j, 0xffffff);
        if(total <= 0)
            return;
        int k = j[1];
        int l = j[2];
        if(total != 1)
            l += (i * j[4]) / total;
        fillRectColor(g, k, l, j[3], j[4] / total, 0xffffff);
    }

    /**
     * Choice state: [0] selection, [1] option count, [2] orientation. Orientation 0 moves with
     * codes 4 and 8; orientation 1 moves with codes 1 and 2.
     */
    private static void resetScroll(byte choice[], int i, int j)
    {
        choice[0] = 0;
        choice[1] = (byte)i;
        choice[2] = (byte)j;
    }

    /**
     * Moves the selection with wrap-around and returns -3. With 3 options, stepping back from 0
     * gives 2. Mask 0x4080 then overrides the result with -1 and mask 40960 with -2. With zero
     * options the selection never moves.
     */
    private static int handleChoiceInput(byte choice[])
    {
        int i = 0;
        if(choice[1] > 0)
        {
            if(choice[2] == 0 && KeyState.isPressed(4) || choice[2] == 1 && KeyState.isPressed(1))
            {
                choice[0] = --choice[0] >= 0 ? choice[0] : (byte)(choice[1] - 1);
                i = -3;
            }
            if(choice[2] == 0 && KeyState.isPressed(8) || choice[2] == 1 && KeyState.isPressed(2))
            {
                choice[0] = ++choice[0] <= choice[1] - 1 ? choice[0] : 0;
                i = -3;
            }
        }
        if(KeyState.isPressed(0x4080))
            i = -1;
        else
        if(KeyState.isPressed(40960))
            i = -2;
        return i;
    }

    /**
     * Grid state: [0] cursor cell, [1] total cells, [3] visible rows, [4] columns (fixed at 4),
     * [2] visible cells (rows * 4), [5] first visible cell. Twelve cells in three rows give 12
     * visible cells, so the window never scrolls. The last argument is not read.
     */
    private static final void initGridState(int ai[], int i, int j, int i2)
    {
        ai[0] = 0;
        ai[1] = i;
        ai[3] = j;
        ai[4] = 4;
        ai[2] = j << 2;
        ai[5] = 0;
        ai[6] = 0;
        ai[7] = -1;
    }

    /**
     * Codes 1 and 2 move a whole row (4 cells); codes 4 and 8 move one cell. A move to a negative
     * cell or past the last cell is undone. A move outside the visible window scrolls it one row.
     * From cell 10 of 12, a row down gives 14, which is past cell 11, so the cursor stays at 10.
     * The returned codes match handleScrollInput.
     */
    private static final int handleGridInput(int ai[])
    {
        int i = 0;
        int j = ai[0];
        if(KeyState.isPressed(1))
        {
            j -= ai[4];
            i = -3;
        } else
        if(KeyState.isPressed(2))
        {
            j += ai[4];
            i = -3;
        } else
        if(KeyState.isPressed(4))
        {
            j--;
            i = -3;
        } else
        if(KeyState.isPressed(8))
        {
            j++;
            i = -3;
        }
        if(j < ai[5])
        {
            if(j < 0)
                j = ai[0];
            else
                ai[5] -= ai[4];
        } else
        if(j > (ai[5] + ai[2]) - 1)
            if(j > ai[1] - 1)
                j = ai[0];
            else
                ai[5] += ai[4];
        ai[0] = j;
        if(KeyState.isPressed(0x4080) || KeyState.isPressed(4096))
            i = -1;
        else
        if(KeyState.isPressed(40960))
            i = -2;
        return i;
    }

    /**
     * Must run before any other method here, since every lookup reads the arrays it fills.
     * Exceptions while reading are ignored, which leaves later arrays unset.
     */
    public static void loadResources()
    {
        try
        {
            DataInputStream datainputstream = GameCanvas.openResource("resmap14.bin");
            // resmap14.bin holds a count of index entries, each with its own length and shorts,
            // then the nested group, sub and frame arrays, each level length-prefixed.
            int k = datainputstream.readShort();
            spriteIndex = new short[k][];
            for(int l = 0; l < spriteIndex.length; l++)
            {
                spriteIndex[l] = new short[datainputstream.readShort()];
                for(int l2 = 0; l2 < spriteIndex[l].length; l2++)
                    spriteIndex[l][l2] = datainputstream.readShort();

            }

            int i = datainputstream.readShort();
            spriteGroups = new short[i][][][];
            for(int i1 = 0; i1 < spriteGroups.length; i1++)
            {
                spriteGroups[i1] = new short[datainputstream.readShort()][][];
                for(int i2 = 0; i2 < spriteGroups[i1].length; i2++)
                {
                    spriteGroups[i1][i2] = new short[datainputstream.readShort()][];
                    for(int j2 = 0; j2 < spriteGroups[i1][i2].length; j2++)
                    {
                        spriteGroups[i1][i2][j2] = new short[datainputstream.readShort()];
                        for(int k2 = 0; k2 < spriteGroups[i1][i2][j2].length; k2++)
                            spriteGroups[i1][i2][j2][k2] = datainputstream.readShort();

                    }

                }

            }

            datainputstream.close();
            datainputstream = GameCanvas.openResource("resmap13.bin");
            // Only the image count is read here; the images are decoded later by
            // loadImagesFromFile.
            int j = datainputstream.readShort();
            images = new Image[j];
            datainputstream.close();
        }
        catch(Exception e)
        {
        }
        menuId = -1;
        prevMenuId = -1;
        // Resets the menu stack to empty so pushMenu starts from depth -1.
        for(int i3 = menuStack.length - 1; i3 >= 0; i3--)
            menuStack[i3] = -1;

        spriteCache = new Hashtable();
        Hashtable hashtable = new Hashtable();
        // Collects the index entries with a negative first value, the layout markers, keyed by
        // their entry number as a string.
        for(int j3 = 0; j3 < spriteIndex.length; j3++)
            if(spriteIndex[j3][0] < 0)
                hashtable.put(String.valueOf(j3), spriteIndex[j3]);

        if(hashtable.size() != 0)
        {
            for(int k3 = 0; k3 < spriteGroups.length; k3++)
            {
                for(int l3 = 0; l3 < spriteGroups[k3].length; l3++)
                {
                    for(int i4 = 0; i4 < spriteGroups[k3][l3].length; i4++)
                    {
                        Vector vector = new Vector();
                        // A frame stores triples, so its length / 3 is the number of parts to
                        // scan.
                        int j4 = spriteGroups[k3][l3][i4].length / 3;
                        if(j4 == 0)
                            j4 = 1;
                        for(int k4 = 0; k4 < j4; k4++)
                        {
                            String s = String.valueOf(spriteGroups[k3][l3][i4][k4 * 3]);
                            if(hashtable.containsKey(s))
                            {
                                short aword0[] = (short[])hashtable.get(s);
                                short word0 = aword0[0];
                                short word2 = aword0[4];
                                short word3 = aword0[5];
                                short word4 = spriteGroups[k3][l3][i4][k4 * 3 + 1];
                                short word5 = spriteGroups[k3][l3][i4][k4 * 3 + 2];
                                // The rect keeps the marker's first value and size, and moves the
                                // part's centre (dx, dy) to a top-left corner around the (120,160)
                                // origin. A 40x20 marker at (10, -5) gives x = 10 - 20 + 120 = 110
                                // and y = -5 - 10 + 160 = 145.
                                vector.addElement(new int[] {
                                    word0, (word4 - (word2 >> 1)) + 120, (word5 - (word3 >> 1)) + 160, word2, word3
                                });
                            }
                        }

                        if(vector.size() != 0)
                        {
                            int ai[][] = new int[vector.size()][5];
                            int i5 = 0;
                            for(int j5 = 0; j5 < ai.length; j5++)
                                ai[j5] = (int[])vector.elementAt(i5++);

                            // Uses the same bit layout as packKey, so a packed frame key finds its
                            // rects directly.
                            spriteCache.put(String.valueOf((k3 << 16 | l3 << 8) | i4), ai);
                        }
                    }

                }

            }

        }
    }

    /**
     * Requests every image referenced by any frame, since -1 works as a wildcard in
     * loadSpriteImages.
     */
    public static void loadAllImages()
    {
        loadSpriteImages(-1, -1, -1);
    }

    /**
     * The file has a skipped short, an entry count, then entries of (image number, byte length,
     * bytes). Images listed in ai and not yet loaded are decoded; all other bytes are skipped. A
     * null ai loads every entry, and read errors are ignored.
     */
    private static void loadImagesFromFile(String s, int ai[])
    {
        try
        {
            DataInputStream datainputstream = GameCanvas.openResource(s);
            datainputstream.readShort();
            short word0 = datainputstream.readShort();
            for(int i = 0; i < word0; i++)
            {
                short word1 = datainputstream.readShort();
                int j = datainputstream.readInt();
                boolean flag = false;
                if(ai != null)
                {
                    for(int l = 0; l < ai.length; l++)
                        if(ai[l] == word1)
                        {
                            flag = true;
                            break;
                        }

                } else
                {
                    flag = true;
                }
                if(flag && images[word1] == null)
                {
                    byte abyte0[] = new byte[j];
                    datainputstream.readFully(abyte0);
                    images[word1] = Image.createImage(abyte0, 0, abyte0.length);
                } else
                {
                    datainputstream.skipBytes(j);
                }
            }

            datainputstream.close();
        }
        catch(Exception e) { }
    }

    /**
     * Gathers the image numbers used by frames of group i and sub j (-1 matches any), leaving out
     * marker entries and images already loaded. A number may be listed twice; that is harmless,
     * because the loader only tests membership. k is not read.
     */
    private static void loadSpriteImages(int i, int j, int k)
    {
        Vector vector = new Vector();
        for(int j2 = 0; j2 < spriteGroups.length; j2++)
        {
            if(j2 != i && i != -1)
                continue;
            short aword0[][][] = spriteGroups[j2];
            for(int k2 = 0; k2 < aword0.length; k2++)
            {
                if(k2 != j && j != -1)
                    continue;
                short aword1[][] = aword0[k2];
                for(int l2 = 0; l2 < aword1.length; l2++)
                {
                    short aword2[] = aword1[l2];
                    for(int j3 = 0; j3 < aword2.length; j3 += 3)
                    {
                        short word0 = aword2[j3];
                        short word1;
                        if((word1 = spriteIndex[word0][0]) >= 0 && images[word1] == null)
                            vector.addElement(new int[] {
                                word1
                            });
                    }

                }

            }

        }

        int ai[] = new int[vector.size()];
        for(int i3 = 0; i3 < ai.length; i3++)
            ai[i3] = ((int[])vector.elementAt(i3))[0];

        loadImagesFromFile("resmap13.bin", ai);
    }

    /**
     * Nulls the images used by subs of group 0 (sub j, or every sub when j is -1), so
     * startIntroAnimation can load them again.
     */
    private static void unloadSpriteImages(int i, int j, int k)
    {
        for(int j2 = 0; j2 < spriteGroups.length; j2++)
        {
            if(j2 != 0)
                continue;
            short aword0[][][] = spriteGroups[j2];
            for(int k2 = 0; k2 < aword0.length; k2++)
            {
                if(k2 != j && j != -1)
                    continue;
                short aword1[][] = aword0[k2];
                for(int l2 = 0; l2 < aword1.length; l2++)
                {
                    short aword2[] = aword1[l2];
                    for(int j3 = 0; j3 < aword2.length; j3 += 3)
                    {
                        short word0 = aword2[j3];
                        short word1;
                        if((word1 = spriteIndex[word0][0]) >= 0 && images[word1] != null)
                            images[word1] = null;
                    }

                }

            }

        }

    }

    /**
     * Number of frames under the key's group and sub, used as an animation length; the frame byte
     * of the key is ignored.
     */
    private static int spriteCount(int i)
    {
        return spriteGroups[i >> 16 & 0xff][i >> 8 & 0xff].length;
    }

    private static int[][] getSpriteRects(int i)
    {
        return (int[][])spriteCache.get(String.valueOf(i));
    }

    /**
     * Copies the cached rects of frame i and moves them from the (120,160) origin to be centred on
     * (j, k). Element 0 of each copy stays 0, and the frame must have cached rects.
     */
    private static int[][] getSpriteRectsAt(int i, int j, int k)
    {
        int ai[][] = (int[][])spriteCache.get(String.valueOf(i));
        int ai1[][] = new int[ai.length][5];
        for(int l = 0; l < ai1.length; l++)
        {
            ai1[l][1] = ai[l][1] + (j - 120);
            ai1[l][2] = ai[l][2] + (k - 160);
            ai1[l][3] = ai[l][3];
            ai1[l][4] = ai[l][4];
        }

        return ai1;
    }

    /**
     * Draws every image part of the frame so that each part's centre sits at (j + dx, k + dy).
     * Marker entries are stepped over, and entry value 5, if present, is passed as the drawing
     * transform.
     */
    private static void drawSprite(Graphics g, int i, int j, int k)
    {
        short aword0[] = spriteGroups[i >> 16 & 0xff][i >> 8 & 0xff][i & 0xff];
        short aword1[] = null;
        short word0 = 0;
        int i2 = 0;
        for(int l2 = aword0.length; i2 < l2;)
        {
            short word1 = aword0[i2++];
            aword1 = spriteIndex[word1];
            if(aword1[0] < 0)
            {
                i2++;
                i2++;
            } else
            {
                if(aword1.length > 5)
                    word0 = aword1[5];
                else
                    word0 = 0;
                int i3 = aword0[i2++];
                int j3 = aword0[i2++];
                // Subtracting half the part's size turns its centre into the top-left corner
                // needed by the TOP|LEFT anchor (0x14).
                GameCanvas.drawImageRegion(g, images[aword1[0]], aword1[1], aword1[2], aword1[3], aword1[4], j + i3 - (aword1[3] >> 1), k + j3 - (aword1[4] >> 1), 0x14, word0);
            }
        }

    }

    /**
     * Draws frame i centred on the middle of rect j.
     */
    private static void drawSpriteAt(Graphics g, int i, int j[])
    {
        drawSprite(g, i, j[1] + (j[3] >> 1), j[2] + (j[4] >> 1));
    }

    private static void drawMenuIcon(Graphics g, int i)
    {
        drawSpriteAt(g, i, state);
    }

    /**
     * Draws s in the box (j, k, l, i1), moved down by i pixels and clipped to the box. It returns
     * the height it used. k1 >= 0 cuts s to that many characters. Each '&' ends a line without
     * being drawn, and a line also breaks before the character that would make it wider than l.
     * Lines are one pixel further apart than the font height.
     */
    private static int drawWrappedText(Graphics g, String s, int i, int j, int k, int l, int i1, int j1, int k1)
    {
        String s1 = null;
        int l1 = 0;
        int i2 = j;
        int j2 = k;
        int k2 = 0;
        int l2 = 0;
        if(k1 >= 0 && k1 < s.length())
            s = s.substring(0, k1);
        for(int j3 = 0; j3 < s.length(); j3++)
        {
            l1 += g.getFont().charWidth(s.charAt(j3));
            if(s.charAt(j3) == '&')
            {
                s1 = s.substring(l2, (j3 - 1) + 1);
                l2 = j3 + 1;
                l1 = 0;
            } else
            if(l1 > l)
            {
                // Steps back one character so the character that overflowed starts the next line;
                // the loop's increment visits it again.
                j3--;
                s1 = s.substring(l2, j3 + 1);
                l1 = 0;
                l2 = j3 + 1;
            } else
            if(j3 == s.length() - 1)
            {
                s1 = s.substring(l2, j3 + 1);
                l1 = 0;
            }
            if(s1 != null)
            {
                g.setClip(j, k, l, i1);
                // Anchor 17 (HCENTER|TOP) first moves x to the box centre, then falls through to
                // draw like 20 (LEFT|TOP). Any other anchor draws nothing but still advances the
                // line position.
                switch(j1)
                {
                case 17: 
                    i2 = j + l / 2;
                case 20: 
                    g.drawString(s1, i2, j2 + i, j1);
                    break;
                }
                j2 += g.getFont().getHeight() + 1;
                k2 = j2;
                s1 = null;
                // After each line the clip is reset to the full 240x320 area, not to the clip in
                // force before the call.
                g.setClip(0, 0, 240, 320);
            }
        }

        return k2 - k;
    }

    public static int drawTextLine(Graphics g, String s, int i, int j, int k, int l, int i1, int j1)
    {
        return drawWrappedText(g, s, i, j, k, l, i1, j1, -1);
    }

    private static int drawTextInRect(Graphics g, String s, int i, int j[], int k)
    {
        return drawTextLine(g, s, i, j[1], j[2], j[3], j[4], k);
    }

    private static int drawTextRect(Graphics g, String s, int i, int j[], int k, int l)
    {
        return drawWrappedText(g, s, 0, j[1], j[2], j[3], j[4], 0x14, -1);
    }

    /**
     * Despite its name, draws the string left to right starting at x = i with digit sprites of
     * style k. Characters outside glyphChars are drawn in red with the font. Each character
     * advances by the style's glyph width.
     */
    public static final void drawCenteredText(Graphics g, String s, int i, int j, int k)
    {
        int l = 0;
        int i1 = s.length();
        int j1 = i;
        for(int k1 = 0; k1 < i1; k1++)
        {
            char c = s.charAt(k1);
            int l1 = -1;
            for(int i2 = 0; i2 < glyphChars.length; i2++)
            {
                if(c != glyphChars[i2])
                    continue;
                switch(k)
                {
                case 0:
                    l1 = digitsStyle0 + i2;
                    break;

                case 1:
                    l1 = digitsStyle1 + i2;
                    break;

                case 2:
                    l1 = digitsStyle2 + i2;
                    break;

                case 3:
                    l1 = digitsStyle3 + i2;
                    break;

                case 4:
                    l1 = digitsStyle4 + i2;
                    break;

                case 5:
                    l1 = digitsStyle5 + i2;
                    break;

                case 6:
                    l1 = digitsStyle6 + i2;
                    break;

                case 7:
                    l1 = digitsStyle7 + i2;
                    break;
                }
            }

            if(l1 >= 0)
                drawSprite(g, l1, j1, j);
            else
            {
                g.setColor(0xff0000);
                g.drawChar(c, j1, j, 17);
            }
            j1 += glyphMetrics[k][l];
        }

    }

    /**
     * Centres the glyph string in rect ai using the style's width and height. Example: style 0
     * (advance 7), "12/30" in a 60-wide rect starts at x + (60 - 35) / 2 = x + 12. Mode 1 aligns
     * left and mode 2 aligns right, both against currentRect rather than ai.
     */
    private static void drawGlyphsAligned(Graphics g, String s, int ai[], int i, int j)
    {
        int k = s.length();
        int l = ai[2] + (ai[4] - glyphMetrics[i][1]) / 2;
        int i1 = ai[1] + (ai[3] - glyphMetrics[i][0] * k) / 2;
        switch(j)
        {
        case 1:
            i1 = currentRect[1];
            break;

        case 2:
            i1 = (currentRect[1] + currentRect[3]) - glyphMetrics[i][0] * k;
            break;
        }
        drawCenteredText(g, s, i1, l, i);
    }

    /**
     * Handles one tick of input for the top menu and returns a code for the caller: 0 when nothing
     * happened, other values as each case returns them, and -1 for menu ids without a case.
     */
    public static int updateMenu()
    {
        switch(menuId)
        {
        case 0:
            return 0;

        case 1:
            animFrame++;
            
            // The intro plays once without looping. When its frame count is reached, the menu
            // animation takes over from frame 0.
            if(introActive)
            {
                if(animFrame >= spriteCount(introAnimId))
                {
                    animFrame = spriteCount(introAnimId) - 1;
                    introActive = false;
                    animFrame = 0;
                }
                return 0;
            }
            animFrame %= spriteCount(menuAnimId);
            if(exitOpen)
            {
                if(KeyState.isPressed(4096))
                {
                    KeyState.clearInput();
                    return 9;
                }
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    exitOpen = false;
                }
                return 0;
            }
            if(aboutOpen)
            {
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    aboutOpen = false;
                }
                return 0;
            }
            if(helpOpen)
            {
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    helpOpen = false;
                }
                return 0;
            }
            if(saveMissingOpen)
            {
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    saveMissingOpen = false;
                }
                return 0;
            }
            if(KeyState.isPressed(4))
            {
                KeyState.clearInput();
                selectedItem--;
                if(selectedItem < 0)
                    selectedItem = mainItems.length - 1;
            }
            if(KeyState.isPressed(8))
            {
                KeyState.clearInput();
                selectedItem++;
                if(selectedItem >= mainItems.length)
                    selectedItem = 0;
            }
            // Mask 0x5080 activates the selection. New game returns 6, continue returns 8 (only
            // when save data exists; otherwise a notice opens), and exit opens a prompt that
            // returns 9 when confirmed with mask 4096.
            if(KeyState.isPressed(0x5080))
            {
                KeyState.clearInput();
                switch(selectedItem)
                {
                case 0:
                    return 6;

                case 1:
                    if(GameCanvas.hasSaveData)
                        return 8;
                    saveMissingOpen = true;
                    break;

                case 2:
                    if(SoundManager.isEnabled())
                    {
                        SoundManager.disableSound();
                        SoundManager.refreshMusic();
                    } else
                    {
                        SoundManager.enableSound();
                        SoundManager.playEffect(1);
                        SoundManager.refreshMusic();
                    }
                    break;

                case 3:
                    helpOpen = true;
                    pressHoldCounter = 0;
                    break;

                case 4:
                    aboutOpen = true;
                    pressHoldCounter = 0;
                    break;

                case 5:
                    exitOpen = true;
                    break;
                }
            }
            return 0;

        case 2:
            // While a tab's content has input, its update method runs. A return of 1 hands input
            // back to the tab strip and moves the cursor back onto the current tab.
            if(inChoiceMode)
            {
                int j = 0;
                switch(equipState[choiceState[0]])
                {
                case 0:
                    j = updateUnlockMenu();
                    break;

                case 1:
                    j = updateShopMenu();
                    break;

                case 2:
                    j = updateBagMenu();
                    break;

                case 3:
                    j = updateAboutMenu();
                    break;
                }
                if(j == 1)
                {
                    inChoiceMode = false;
                    currentRect = equipRects[choiceState[0] + 1];
                    setCameraTarget((currentRect[1] + currentRect[3]) - 2, (currentRect[2] + currentRect[4]) - 2, false);
                }
                return 0;
            }
            // Holds the previous tab before handleChoiceInput changes it, so the old content menu
            // can be left before the new one is entered.
            byte byte0 = choiceState[0];
            switch(handleChoiceInput(choiceState))
            {
            case -3:
                KeyState.clearInput();
                currentRect = equipRects[choiceState[0] + 1];
                setCameraTarget((currentRect[1] + currentRect[3]) - 2, (currentRect[2] + currentRect[4]) - 2, false);
                switch(equipState[byte0])
                {
                case 0:
                    leaveMenu(17);
                    break;

                case 1:
                    leaveMenu(15);
                    break;

                case 2:
                    leaveMenu(21);
                    break;

                case 3:
                    leaveMenu(20);
                    break;

                case 4:
                    leaveMenu(14);
                    break;
                }
                switch(equipState[choiceState[0]])
                {
                case 0:
                    enterMenu(17);
                    break;

                case 1:
                    enterMenu(15);
                    break;

                case 2:
                    enterMenu(21);
                    break;

                case 3:
                    enterMenu(20);
                    break;

                case 4:
                    enterMenu(14);
                    break;
                }
                break;

            case -2:
                KeyState.clearInput();
                popMenu();
                return 3;

            // Activating a tab gives input to its content, except for the stats tab (kind 4),
            // which has no input of its own.
            case -1:
                KeyState.clearInput();
                switch(equipState[choiceState[0]])
                {
                case 0:
                case 1:
                case 2:
                case 3:
                    inChoiceMode = true;
                    break;
                }
                break;
            }
            return 0;

        case 3:
            return 0;

        case 4:
            return 0;

        case 5:
            // While the wheel opening animation plays, this case returns -1 each tick. Afterwards
            // codes 1, 4, 2 and 8 pick slots 0 to 3, and mask 0x4080 returns the code given by
            // wheelOrder for the chosen slot.
            if(wheelSpin < spriteCount(portraitId) - 1)
            {
                wheelSpin++;
            } else
            if(KeyState.isPressed(1))
            {
                KeyState.clearInput();
                wheelState[0] = 0;
            } else
            if(KeyState.isPressed(4))
            {
                KeyState.clearInput();
                wheelState[0] = 1;
            } else
            if(KeyState.isPressed(2))
            {
                KeyState.clearInput();
                wheelState[0] = 2;
            } else
            if(KeyState.isPressed(8))
            {
                KeyState.clearInput();
                wheelState[0] = 3;
            } else
            if(KeyState.isPressed(0x4080))
            {
                KeyState.clearInput();
                byte byte1 = wheelState[0];
                switch(wheelOrder[byte1])
                {
                case 0:
                    return 12;

                case 1:
                    return 14;

                case 2:
                    return 13;

                case 3:
                    return 15;

                case 4:
                    return 16;
                }
            }
            return -1;

        case 6:
            if(!noTargetFlag && !lowPowerFlag)
            {
                // Once closing starts, the counter is already 0, so the next tick returns 1.
                if(bagScrollActive)
                {
                    if(++scrollCounter >= 0)
                    {
                        scrollCounter = -1;
                        bagScrollActive = false;
                        return 1;
                    }
                    return 0;
                }
                switch(handleScrollInput(bagScrollState))
                {
                case -3:
                    KeyState.clearInput();
                    break;

                case -2:
                    KeyState.clearInput();
                    bagScrollActive = true;
                    scrollCounter = 0;
                    return 11;

                case -1:
                    KeyState.clearInput();
                    break;
                }
            }
            return 0;

        case 7:
            if(!noTargetFlag)
            {
                // While opening, scrollCounter counts down to 0 through the frames. While closing,
                // it counts up and returns 1 on reaching the last frame. Starting the close
                // returns 11.
                if(scrollUpActive)
                {
                    if(--scrollCounter < 0)
                    {
                        scrollUpActive = false;
                        scrollCounter = 0;
                    }
                    return 0;
                }
                if(scrollDownActive)
                {
                    if(++scrollCounter > scrollLimit - 1)
                    {
                        scrollDownActive = false;
                        return 1;
                    }
                    return 0;
                }
                switch(handleScrollInput(bagState))
                {
                case -3:
                    KeyState.clearInput();
                    break;

                case -2:
                    KeyState.clearInput();
                    scrollDownActive = true;
                    scrollCounter = 0;
                    return 11;

                case -1:
                    KeyState.clearInput();
                    break;
                }
            }
            return 0;

        case 10:
            if(helpOpen)
            {
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    helpOpen = false;
                }
                return 0;
            }
            if(exitOpen)
            {
                if(KeyState.isPressed(4096))
                {
                    KeyState.clearInput();
                    exitOpen = false;
                    return 5;
                }
                if(KeyState.isPressed(40960))
                {
                    KeyState.clearInput();
                    exitOpen = false;
                }
                return 0;
            }
            int k = handleChoiceInput(mainState);
            // Mask 4096 works as activation here as well.
            if(KeyState.isPressed(4096))
                k = -1;
            // Entry 0 returns 3. The others act in place and return 10. Cancel returns 1.
            if(k == -1)
            {
                KeyState.clearInput();
                switch(mainState[0])
                {
                case 0:
                    return 3;

                case 1:
                    if(SoundManager.isEnabled())
                        SoundManager.disableSound();
                    else
                    {
                        SoundManager.enableSound();
                        SoundManager.playEffect(1);
                    }
                    break;

                case 2:
                    helpOpen = true;
                    pressHoldCounter = 0;
                    break;

                case 3:
                    exitOpen = true;
                    break;
                }
                return 10;
            }
            if(k == -2)
            {
                KeyState.clearInput();
                return 1;
            }
            if(k == -3)
            {
                currentRects = getSpriteRects(soundMenuId);
                currentRect = currentRects[mainState[0]];
                setCameraTarget(currentRect[1] + currentRect[3] / 2, (currentRect[2] + currentRect[4]) - 2, false);
            }
            return 0;

        case 11:
            return 0;

        case 12:
            return 0;

        case 13:
            // Returns 12 when the first option is confirmed and 13 for the second; 0 otherwise.
            int l = handleChoiceInput(confirmState);
            if(l == -1)
            {
                KeyState.clearInput();
                if(confirmState[0] == 0)
                    return 12;
                return 13;
            } else
            {
                return 0;
            }

        case 14:
            return 0;

        case 15:
            return updateShopMenu();

        case 17:
            return updateUnlockMenu();

        case 18:
            // Input is blocked while a purchase message is shown. Moving the cursor updates the
            // detail text from the slot's entity; a slot with no item clears it.
            if(!soulShortfall && !purchaseDone)
                switch(handleGridInput(skillState))
                {
                case -3:
                    KeyState.clearInput();
                    currentRect = skillSlotRects[skillState[0] + 1];
                    int slot = skillState[0];
                    if(slot < skillItems.length)
                    {
                        detailTitle = skillItems[slot].getName();
                        detailText = skillItems[slot].getDescription();
                        selectedSkill = (Goods)skillItems[slot];
                    } else
                    {
                        detailTitle = "";
                        detailText = "";
                        selectedSkill = null;
                    }
                    setCameraTarget((currentRect[1] + currentRect[3]) - 8, (currentRect[2] + currentRect[4]) - 8, false);
                    break;

                case -2:
                    KeyState.clearInput();
                    return 1;

                case -1:
                    KeyState.clearInput();
                    if(selectedSkill != null)
                    {
                        // Buying costs the skill's property 9, taken from extraData[12]. Without
                        // enough, a message opens and nothing changes.
                        if(Hero.current.extraData[12] >= selectedSkill.getProperty(9, 0))
                        {
                            Hero.current.extraData[12] -= selectedSkill.getProperty(9, 0);
                            PlayerState.addGoods(Goods.create(selectedSkill.id));
                            purchaseDone = true;
                            gainedMessage = "\u83b7\u5f97\u4e00\u4e2a" + selectedSkill.name;
                            messageTimer = 0;
                            break;
                        }
                        soulShortfall = true;
                    }
                    break;
                }
            return 0;

        case 20:
            return updateAboutMenu();

        case 21:
            return updateBagMenu();
        }
        return -1;
    }

    /**
     * Paints each stacked menu from the bottom up, so lower menus show beneath the top one, then
     * draws and moves the cursor.
     */
    public static void paintMenu(Graphics g)
    {
        for(int i = 0; i <= menuDepth; i++)
            paintMenuState(g, menuStack[i]);

        if(cameraActive)
        {
            // Draws the oldest trail point first, so the newest sprite ends up on top.
            for(int j = cameraTrail.length - 1; j >= 0; j--)
                drawSprite(g, cameraTrailBase + j, cameraTrail[j][0], cameraTrail[j][1]);

            int distance = MathUtil.distance(targetX - cameraX, targetY - cameraY);
            if(distance > 0)
            {
                // Within 30 pixels of the target, which is one step length, the cursor snaps there
                // so it never overshoots.
                if(distance <= 30)
                {
                    cameraX = targetX;
                    cameraY = targetY;
                } else
                {
                    cameraX += stepX;
                    cameraY += stepY;
                }
            }
            // Shifts the history one place toward the end before storing the new position in slot
            // 0.
            for(int k = cameraTrail.length - 1; k >= 0; k--)
                if(k - 1 >= 0)
                {
                    cameraTrail[k][0] = cameraTrail[k - 1][0];
                    cameraTrail[k][1] = cameraTrail[k - 1][1];
                }

            cameraTrail[0][0] = cameraX;
            cameraTrail[0][1] = cameraY;
        }
    }

    /**
     * If the menu is already on the stack, the stack is cut back to it. The menus above are
     * dropped without leaveMenu being called for them. Otherwise the menu is pushed. enterMenu
     * runs in both cases.
     */
    public static void pushMenu(int i)
    {
        boolean flag = false;
        for(int j = 0; j <= menuDepth; j++)
            if(menuStack[j] == i)
            {
                flag = true;
                menuDepth = j;
                menuId = menuStack[menuDepth];
                if(menuDepth > 0)
                    prevMenuId = menuStack[menuDepth - 1];
                else
                    prevMenuId = -1;
                break;
            }

        if(!flag)
        {
            prevMenuId = menuId;
            menuId = i;
            menuDepth++;
            menuStack[menuDepth] = menuId;
        }
        enterMenu(menuId);
    }

    /**
     * Pops the top menu, clamps depth at -1 when the stack empties, and calls leaveMenu for the
     * popped menu.
     */
    public static void popMenu()
    {
        prevMenuId = menuId;
        menuDepth--;
        if(menuDepth >= 0)
        {
            menuId = menuStack[menuDepth];
        } else
        {
            menuId = -1;
            if(menuDepth < -1)
                menuDepth = -1;
        }
        leaveMenu(prevMenuId);
    }

    private static void drawRectFill(Graphics g, int ai[], int i)
    {
        fillRectColor(g, ai[1], ai[2], ai[3], ai[4], i);
    }

    /**
     * Restores the caller's colour after filling.
     */
    private static void fillRectColor(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = g.getColor();
        g.setColor(i1);
        g.fillRect(i, j, k, l);
        g.setColor(j1);
    }

    private static void drawRectOutline(Graphics g, int ai[], int i)
    {
        int j = ai[1];
        int k = ai[2];
        int l = ai[3];
        int i1 = ai[4];
        int j1 = i;
        int k1 = i1;
        int l1 = l;
        int i2 = k;
        int j2 = j;
        int k2 = g.getColor();
        g.setColor(j1);
        // A drawRect of width w covers w + 1 pixels, so one is taken off each size to keep the
        // outline inside the rect.
        g.drawRect(j2, i2, l1 - 1, k1 - 1);
        g.setColor(k2);
    }

    /**
     * Builds the state a menu needs before it is painted. The content menus 14, 15, 17, 20 and 21
     * lay out around cursorX and cursorY, so menu 2 must have been entered first.
     */
    private static void enterMenu(int i)
    {
        switch(i)
        {
        case 0:
            break;
          
        case 15:
            shopRects = getSpriteRectsAt(shopMenuId, cursorX, cursorY);
            initGridState(shopState, 12, 3, 4);
            shopEntries = PlayerState.getItemSlots();
            refreshDetail();
            break;

        case 21:
            detailTitle = "";
            detailText = "";
            bagRects = getSpriteRectsAt(statMenuId, cursorX, cursorY);
            buildBagList();
            // Four rows per page; the extra arguments are stored for rebuilding after an item is
            // used.
            initScroll(bagState, bagItems.length, 4, -1, 1);
            resetScroll(bagChoice, choiceLabels.length, 1);
            bagChoiceRects = getSpriteRectsAt(choiceRectBase, cursorX, cursorY);
            break;

        case 17:
            skillRects = getSpriteRectsAt(skillMenuId, cursorX, cursorY);
            unlockTable = PlayerState.skillTree;
            unlockIndex = 0;
            refreshUnlock();
            break;

        case 5:
            resetScroll(wheelState, wheelOrder.length, 0);
            wheelState[0] = 0;
            wheelSpin = 0;
            break;

        case 14:
            statRects = getSpriteRectsAt(equipMenuId, cursorX, cursorY);
            break;

        case 18:
            skillItems = PlayerState.getShopItems(GameCanvas.shopLevel);
            initGridState(skillState, 8, 2, 4);
            int j = skillState[0];
            if(j < skillItems.length)
            {
                detailTitle = skillItems[j].getName();
                detailText = skillItems[j].getDescription();
                selectedSkill = (Goods)skillItems[j];
            } else
            {
                detailTitle = "";
                detailText = "";
                selectedSkill = null;
            }
            skillSlotRects = getSpriteRects(skillShopMenuId);
            currentRect = skillSlotRects[skillState[0] + 1];
            setCameraTarget((currentRect[1] + currentRect[3]) - 8, (currentRect[2] + currentRect[4]) - 8, true);
            break;

        case 7:
            scrollLimit = spriteCount(portraitFrameId);
            scrollUpActive = true;
            scrollCounter = scrollLimit - 1;
            bagItems = PlayerState.getGoodsArray();
            bagNames = new String[bagItems.length];
            for(int k = 0; k < bagItems.length; k++)
                bagNames[k] = bagItems[k].name + "x" + bagItems[k].count;

            initScroll(bagState, bagItems.length, 4, -1, 1);
            break;

        case 1:
            selectedItem = 0;
            aboutOpen = false;
            helpOpen = false;
            if(exitImage == null)
                exitImage = MathUtil.loadImage("gplus/exit");
            introActive = true;
            animFrame = 0;
            menuRects = getSpriteRects(bgMenuId);
            cameraActive = false;
            break;

        case 2:
            inChoiceMode = false;
            resetScroll(choiceState, equipState.length, 0);
            equipRects = getSpriteRects(continueMenuId);
            currentRect = equipRects[0];
            cursorX = currentRect[1] + currentRect[3] / 2;
            cursorY = currentRect[2] + currentRect[4] / 2;
            cursorRect = equipRects[0];
            // The first tab is the stats kind, so its content is entered right away. The cursor
            // then snaps to tab 1 without gliding.
            enterMenu(14);
            currentRect = equipRects[1];
            setCameraTarget((currentRect[1] + currentRect[3]) - 2, (currentRect[2] + currentRect[4]) - 2, true);
            break;

        case 10:
            resetScroll(mainState, menuLabels.length, 1);
            currentRects = getSpriteRects(soundMenuId);
            currentRect = currentRects[mainState[0]];
            setCameraTarget(currentRect[1] + currentRect[3] / 2, (currentRect[2] + currentRect[4]) - 2, false);
            break;

        case 13:
            resetScroll(confirmState, 2, 0);
            break;

        case 3:
            loadingFrame = 0;
            progressRects = getSpriteRects(loadingMenuId);
            break;

        case 20:
            buildAboutList();
            break;
        case 6:
            scrollCounter = 0;
            break;

        case 4:
        case 11:
        case 12:
        default:
            break;
        }
    }

    /**
     * Drops the layout arrays a menu built. Leaving the main menu also releases the exit image and
     * turns the cursor on.
     */
    private static void leaveMenu(int i)
    {
        switch(i)
        {
        case 0:
            break;

        case 1:
            exitImage = null;
            menuRects = null;
            cameraActive = true;
            break;

        case 2:
            equipRects = null;
            break;

        case 14:
            statRects = null;
            break;

        case 17:
            skillRects = null;
            break;

        case 21:
            bagRects = null;
            bagChoiceRects = null;
            break;

        case 15:
            shopRects = null;
            break;

        case 20:
            aboutRects = null;
            break;
        case 3:
            progressRects = null;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 12:
        case 13:
        default:
            break;
        }
    }

    /**
     * Draws one menu. The tab menu (2) recurses to paint the content of the selected tab.
     */
    private static void paintMenuState(Graphics g, int i)
    {
        switch(i)
        {
        case 0:
            return;

        case 1:
        {
            GameCanvas.fillBackground(g, 0);
            if(introActive)
            {
                drawMenuIcon(g, introAnimId + animFrame);
                break;
            }
            drawMenuIcon(g, menuAnimId + animFrame);
            drawMenuIcon(g, bgMenuId);
            currentRect = (currentRects = menuRects)[0];
            g.setColor(0xffffff);
            int k = -1;
            // Picks the label sprite for the selected item. The sound item has two sprites, chosen
            // by the current sound state.
            switch(selectedItem)
            {
            case 0:
                k = titleRow;
                break;

            case 1:
                k = titleRow + 1;
                break;

            case 2:
                if(SoundManager.isEnabled())
                    k = titleRow + 2;
                else
                    k = titleRow + 3;
                break;

            case 3:
                k = titleRow + 4;
                break;

            case 4:
                k = titleRow + 5;
                break;

            case 5:
                k = titleRow + 6;
                break;
            }
            drawSpriteAt(g, k, currentRect);
            if(helpOpen)
                drawHelpPanel(g, "\u5e2e\u52a9", "\u3010\u5267\u60c5\u6897\u6982\u3011&\u521b\u4e16\u4e4b\u59cb\uff0c\u91d1\uff0c\u6728\uff0c\u6c34\uff0c\u706b\uff0c\u571f\uff0c\u4e94\u884c\u5143\u7d20\u6e10\u6e10\u5316\u51fa\u5177\u6709\u610f\u8bc6\u7684\u201c\u5143\u7075\u201d\uff0c\u6210\u4e3a\u4e94\u5927\u5c0a\u795e\u3002\u67d0\u65e5\uff0c\u6728\uff0c\u6c34\uff0c\u706b\uff0c\u571f\u56db\u4f4d\u5c0a\u795e\u7a81\u7136\u8054\u5408\u8d77\u6765\u653b\u6253\u521b\u4e16\u795e\uff0c\u521b\u4e16\u4e4b\u795e\u906d\u53d7\u91cd\u521b\uff0c\u56db\u5c0a\u795e\u91cd\u4f24\u9003\u79bb\uff0c\u800c\u540e\u8eb2\u5165\u201c\u4e94\u5143\u4e4b\u754c\u201d\u3002\u201c\u5e7b\u91d1\u5c0a\u795e\u201d\u8d1f\u8d23\u524d\u53bb\u8ffd\u8ba8\u9003\u79bb\u7684\u56db\u4f4d\u5c0a\u795e\uff0c\u6614\u65e5\u4e4b\u53cb\uff0c\u5982\u4eca\u4e3a\u654c\uff01\u7136\u800c\uff0c\u4e8b\u60c5\u7684\u771f\u76f8\u5374\u975e\u5982\u6b64\u2026\u2026&\u3010\u57fa\u672c\u64cd\u4f5c\u3011&\u79fb\u52a8&  \u5bfc\u822a\u952e\u6216\u8005\u6570\u5b57\u952e4/6&\u653b\u51fb&  \u5bfc\u822a\u4e2d\u95f4\u952e\u6216\u8005\u6570\u5b575\u952e&\u8df3\u8dc3&\u6309\u65b9\u5411\u952e\u4e0a\u952e\u6216\u8005\u6570\u5b572\u952e&\u5c0f\u5730\u56fe&  \u6570\u5b570\u952e&\u5176\u5b83&  \u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u3002&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002", 0x14);
            if(aboutOpen)
                drawHelpPanel(g, "\u5173\u4E8E", "", 0x11);
            if(exitOpen)
            {
                GameCanvas.fillBackground(g, 0);
                if(exitImage != null)
                    g.drawImage(exitImage, 0, 0, 0);
            }
            if(saveMissingOpen)
            {
                GameCanvas.fillBackground(g, 0xf4e7cb);
                g.setColor(0);
                g.drawString("\u6CA1\u6709\u6709\u6548\u7684\u5B58\u6863", 120, 160 - g.getFont().getHeight() / 2, 17);
                g.drawString("\u8FD4\u56DE", 240, 320, 40);
            }
            return;
        }

        case 2:
            drawMenuIcon(g, continueMenuId + choiceState[0]);
            currentRects = equipRects;
            // Draws the five tab icons in rects 1 to 5; rects 6 and 7 carry the two label sprites.
            for(int i1 = 0; i1 < equipState.length; i1++)
            {
                currentRect = currentRects[i1 + 1];
                drawSpriteAt(g, itemBaseId + i1, currentRect);
            }

            switch(equipState[choiceState[0]])
            {
            case 0:
                paintMenuState(g, 17);
                break;

            case 1:
                paintMenuState(g, 15);
                break;

            case 2:
                paintMenuState(g, 21);
                break;

            case 3:
                paintMenuState(g, 20);
                break;

            case 4:
                paintMenuState(g, 14);
                break;
            }
            currentRect = (currentRects = equipRects)[6];
            drawSpriteAt(g, nameLabelId, currentRect);
            currentRect = currentRects[7];
            drawSpriteAt(g, valueLabelId, currentRect);
            return;

        case 3:
        {
            progressPercent = GameCanvas.loadProgress;
            currentRect = (currentRects = progressRects)[0];
            // Clips the fill sprite to the loaded share of the bar: 50% of a 200-wide rect shows
            // 100 pixels.
            int j1 = (progressPercent * currentRect[3]) / 100;
            drawSpriteAt(g, progressBackId, currentRect);
            g.setClip(currentRect[1], currentRect[2], j1, currentRect[4]);
            drawSpriteAt(g, progressFillId, currentRect);
            g.setClip(0, 0, 240, 320);
            currentRect = currentRects[1];
            // Advances the animation after drawing. The modulo below keeps the next index in
            // range.
            drawSpriteAt(g, loadingAnimId + loadingFrame++, currentRect);
            currentRect = currentRects[2];
            g.setColor(0xffffff);
            drawTextInRect(g, HintTexts.hintTexts[GameCanvas.hintIndex], 0, currentRect, 0x11);
            loadingFrame %= spriteCount(loadingAnimId);
            return;
        }

        case 4:
            return;

        case 5:
        {
            // The wheel is centred on scene rect 25. Its slot rects come from the current opening
            // frame, so the slots follow the animation.
            currentRects = getSpriteRects(sceneTopId);
            currentRect = currentRects[25];
            int k = currentRect[1] + currentRect[3] / 2;
            int k1 = currentRect[2] + currentRect[4] / 2;
            drawSprite(g, portraitId, k, k1);
            currentRects = getSpriteRectsAt(portraitId + wheelSpin, k, k1);
            int ai[][] = {
                currentRects[0], currentRects[1], currentRects[2], currentRects[3]
            };
            for(int l1 = 0; l1 < ai.length; l1++)
            {
                currentRect = ai[l1];
                // The selected slot shows an animated icon and the label sprite 4 above its plain
                // one.
                if(wheelState[0] == l1)
                {
                    drawSpriteAt(g, wheelIconBase + wheelPhase++ % spriteCount(wheelIconBase), currentRect);
                    drawSpriteAt(g, wheelLabelBase + l1 + 4, currentRect);
                } else
                {
                    drawSpriteAt(g, wheelMarkBase, currentRect);
                    drawSpriteAt(g, wheelLabelBase + l1, currentRect);
                }
            }

            return;
        }

        case 6:
        {
            int ai0[];
            // The portrait frame is centred on scene rect 26, and rects 0 to 3 of the current
            // frame hold the list rows.
            currentRects = getSpriteRects(sceneTopId);
            int i2 = (ai0 = currentRects[26])[1] + ai0[3] / 2;
            int l2 = ai0[2] + ai0[4] / 2;
            drawSprite(g, portraitFrameId + scrollCounter, i2, l2);
            currentRects = getSpriteRectsAt(portraitFrameId + scrollCounter, i2, l2);
            int ai[][] = {
                currentRects[0], currentRects[1], currentRects[2], currentRects[3]
            };
            drawScrollList(g, bagScrollState, null, ai, -1, -1, -1, -1, 0xff0000, 0xffffff, 0, 0, true);
            int ai1[] = currentRects[4];
            drawIconAt(g, scrollIndex(bagScrollState), scrollOffset(bagScrollState), ai1);
            int ai2[] = currentRects[5];
            detailText = "";
            g.setColor(0xffffff);
            drawTextInRect(g, detailText, 0, ai2, 0x14);
            if(noTargetFlag)
                noTargetFlag = !drawMessage(g, "\u6CA1\u6709\u53EF\u7528\u76EE\u6807\uFF01", 10);
            if(lowPowerFlag)
                lowPowerFlag = !drawMessage(g, "\u6C14\u529B\u4E0D\u8DB3\uFF01", 10);
            return;
        }

        case 7:
        {
            currentRects = getSpriteRects(sceneTopId);
            currentRect = currentRects[26];
            int k2 = currentRect[1] + currentRect[3] / 2;
            int i4 = currentRect[2] + currentRect[4] / 2;
            drawSprite(g, portraitFrameId + scrollCounter, k2, i4);
            currentRects = getSpriteRectsAt(portraitFrameId + scrollCounter, k2, i4);
            int ai[][] = {
                currentRects[0], currentRects[1], currentRects[2], currentRects[3]
            };
            drawScrollList(g, bagState, bagNames, ai, -1, -1, -1, -1, 0xff0000, 0xffffff, 0, 0, true);
            currentRect = currentRects[4];
            drawIconAt(g, bagNames.length, scrollOffset(bagState), currentRect);
            currentRect = currentRects[5];
            int k1 = scrollOffset(bagState);
            detailText = "";
            Goods lk;
            // Shows the description of the highlighted item; an out-of-range index leaves the text
            // empty.
            if(bagItems != null && k1 < bagItems.length && (lk = bagItems[k1]) != null)
                detailText = lk.description;
            g.setColor(0xffffff);
            drawTextInRect(g, detailText, 0, currentRect, 0x14);
            if(noTargetFlag)
                noTargetFlag = !drawMessage(g, "\u6CA1\u6709\u53EF\u7528\u76EE\u6807\uFF01", 10);
            return;
        }

        case 10:
            GameCanvas.fillBackground(g, 0xf4e7cb);
            drawMenuIcon(g, soundMenuId);
            currentRects = getSpriteRects(soundMenuId);
            for(int j2 = 0; j2 < menuLabels.length; j2++)
            {
                if(j2 == mainState[0])
                    g.setColor(0xff0000);
                else
                    g.setColor(0);
                currentRect = currentRects[j2];
                String s = menuLabels[j2];
                if(j2 == 1)
                    s = SoundManager.isEnabled() ? "\u58F0\u97F3 \u5F00" : "\u58F0\u97F3 \u5173";
                g.drawString(s, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
            }

            if(helpOpen)
                drawHelpPanel(g, "\u5e2e\u52a9", "\u3010\u5267\u60c5\u6897\u6982\u3011&\u521b\u4e16\u4e4b\u59cb\uff0c\u91d1\uff0c\u6728\uff0c\u6c34\uff0c\u706b\uff0c\u571f\uff0c\u4e94\u884c\u5143\u7d20\u6e10\u6e10\u5316\u51fa\u5177\u6709\u610f\u8bc6\u7684\u201c\u5143\u7075\u201d\uff0c\u6210\u4e3a\u4e94\u5927\u5c0a\u795e\u3002\u67d0\u65e5\uff0c\u6728\uff0c\u6c34\uff0c\u706b\uff0c\u571f\u56db\u4f4d\u5c0a\u795e\u7a81\u7136\u8054\u5408\u8d77\u6765\u653b\u6253\u521b\u4e16\u795e\uff0c\u521b\u4e16\u4e4b\u795e\u906d\u53d7\u91cd\u521b\uff0c\u56db\u5c0a\u795e\u91cd\u4f24\u9003\u79bb\uff0c\u800c\u540e\u8eb2\u5165\u201c\u4e94\u5143\u4e4b\u754c\u201d\u3002\u201c\u5e7b\u91d1\u5c0a\u795e\u201d\u8d1f\u8d23\u524d\u53bb\u8ffd\u8ba8\u9003\u79bb\u7684\u56db\u4f4d\u5c0a\u795e\uff0c\u6614\u65e5\u4e4b\u53cb\uff0c\u5982\u4eca\u4e3a\u654c\uff01\u7136\u800c\uff0c\u4e8b\u60c5\u7684\u771f\u76f8\u5374\u975e\u5982\u6b64\u2026\u2026&\u3010\u57fa\u672c\u64cd\u4f5c\u3011&\u79fb\u52a8&  \u5bfc\u822a\u952e\u6216\u8005\u6570\u5b57\u952e4/6&\u653b\u51fb&  \u5bfc\u822a\u4e2d\u95f4\u952e\u6216\u8005\u6570\u5b575\u952e&\u8df3\u8dc3&\u6309\u65b9\u5411\u952e\u4e0a\u952e\u6216\u8005\u6570\u5b572\u952e&\u5c0f\u5730\u56fe&  \u6570\u5b570\u952e&\u5176\u5b83&  \u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u3002&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002", 0x14);
            if(exitOpen)
            {
                GameCanvas.fillBackground(g, 0xf4e7cb);
                g.setColor(0);
                // Anchors 65 (BASELINE|HCENTER) and 17 (TOP|HCENTER) put the two lines just above
                // and below y = 160.
                g.drawString("\u786E\u8BA4\u8FD4\u56DE\u4E3B\u83DC\u5355\u5417\uFF1F", 120, 160, 65);
                g.drawString("\u672A\u4FDD\u5B58\u7684\u8FDB\u5EA6\u5C06\u4E22\u5931\uFF01", 120, 160, 17);
                g.drawString("\u786E\u5B9A", 0, 320, 36);
                g.drawString("\u8FD4\u56DE", 240, 320, 40);
            }
            return;

        case 11:
            return;

        case 12:
            return;

        case 13:
            drawMenuIcon(g, confirmMenuId);
            currentRect = (currentRects = getSpriteRects(confirmMenuId))[0];
            drawRectFill(g, currentRect, 0);
            drawRectOutline(g, currentRect, 0xffffff);
            g.setColor(0xffffff);
            g.drawString("\u786E\u5B9A\u5417\uFF1F", currentRect[1] + currentRect[3] / 2, currentRect[2] - (currentRect[4] - g.getFont().getHeight()) / 2, 20);
            for(int k2 = 0; k2 < 2; k2++)
            {
                currentRect = currentRects[k2 + 1];
                drawRectFill(g, currentRect, 0);
                drawRectOutline(g, currentRect, 0xffffff);
                int l1 = 0xffffff;
                if(k2 == confirmState[0])
                    l1 = 0xff0000;
                g.setColor(l1);
                g.drawString(confirmLabels[k2], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
            }

            return;

        case 14:
        {
            drawSpriteAt(g, equipMenuId, cursorRect);
            currentRect = (currentRects = statRects)[1];
            drawGlyphsAligned(g, playerData.extraData[2] + "/" + playerData.extraData[1], currentRect, 0, 0);
            // Blacks out the unfilled part of the bar. With current 30 of 120 in an 80-wide rect,
            // 20 pixels stay visible and 60 are covered. The maximum must be non-zero, as it is
            // the divisor.
            int l4 = ((currentRect = currentRects[2])[3] * playerData.extraData[2]) / playerData.extraData[1];
            fillRectColor(g, currentRect[1] + l4, currentRect[2], currentRect[3] - l4, currentRect[4], 0);
            currentRect = currentRects[3];
            drawGlyphsAligned(g, playerData.extraData[4] + "/" + playerData.extraData[3], currentRect, 0, 0);
            l4 = ((currentRect = currentRects[4])[3] * playerData.extraData[4]) / playerData.extraData[3];
            fillRectColor(g, currentRect[1] + l4, currentRect[2], currentRect[3] - l4, currentRect[4], 0);
            currentRect = currentRects[5];
            // The third bar subtracts extraData[15] from both the current and the maximum value
            // before taking the ratio.
            drawGlyphsAligned(g, (playerData.extraData[10] - playerData.extraData[15]) + "/" + (playerData.extraData[11] - playerData.extraData[15]), currentRect, 0, 0);
            l4 = ((currentRect = currentRects[6])[3] * (playerData.extraData[10] - playerData.extraData[15])) / (playerData.extraData[11] - playerData.extraData[15]);
            fillRectColor(g, currentRect[1] + l4, currentRect[2], currentRect[3] - l4, currentRect[4], 0);
            currentRect = currentRects[7];
            drawGlyphsAligned(g, playerData.extraData[5] + "", currentRect, 0, 0);
            currentRect = currentRects[8];
            drawGlyphsAligned(g, playerData.extraData[6] + "", currentRect, 0, 0);
            currentRect = currentRects[9];
            drawGlyphsAligned(g, playerData.extraData[7] + "", currentRect, 0, 0);
            currentRect = currentRects[10];
            drawGlyphsAligned(g, playerData.extraData[8] + "", currentRect, 0, 0);
            currentRect = currentRects[11];
            drawGlyphsAligned(g, playerData.extraData[9] + "", currentRect, 0, 0);
            return;
        }

        case 15:
            paintShopMenu(g);
            return;

        case 17:
            paintUnlockMenu(g);
            return;

        case 18:
            paintSkillMenu(g);
            break;

        case 20:
        {
            drawSpriteAt(g, aboutMenuId, cursorRect);
            currentRects = aboutRects;
            int ai[][] = {
                currentRects[1], currentRects[2], currentRects[3], currentRects[4]
            };
            drawScrollList(g, aboutState, aboutTitles, ai, -1, -1, -1, -1, 0xff0000, 0, 0, 0, true);
            currentRect = currentRects[5];
            drawIconProgress(g, scrollIndex(aboutState), scrollOffset(aboutState), currentRect, 0, 0xffffff);
            // The text pane shows the text of the highlighted entry, and only when entries exist.
            if(aboutTexts.length > 0)
            {
                g.setColor(0);
                currentRect = currentRects[6];
                drawTextRect(g, aboutTexts[scrollOffset(aboutState)], 0, currentRect, 0x14, -1);
            }
            return;
        }

        case 21:
            paintBagMenu(g);
            return;

        default:
            break;
        }
    }

    /**
     * Packs group, sub and frame into one key of 8-bit fields, the same layout loadResources uses
     * for its cache.
     */
    private static int packKey(int i, int j, int k)
    {
        return i << 16 | j << 8 | k;
    }

    /**
     * Draws a full-screen panel with a title, a framed box and text scrolled by pressHoldCounter.
     * Held code 1 scrolls toward the start and held code 2 toward the end, 2 pixels a frame.
     * Example: 300 pixels of text in a 200-pixel box let the offset range from -100 to 0.
     */
    private static void drawHelpPanel(Graphics g, String s, String s1, int i)
    {
        GameCanvas.fillBackground(g, 0xf4e7cb);
        currentRect = (currentRects = getSpriteRects(helpPanelId))[0];
        g.setColor(0);
        if(s != null)
            g.drawString(s, currentRect[1] + (currentRect[3] >> 1), currentRect[2], 17);
        currentRect = currentRects[1];
        drawRichTextFrame(g, currentRect);
        currentRect = currentRects[2];
        g.setColor(0);
        int k = drawTextInRect(g, s1, pressHoldCounter, currentRect, i);
        if(KeyState.isHeld(1))
        {
            pressHoldCounter += 2;
            if(pressHoldCounter > 0)
                pressHoldCounter = 0;
        } else
        if(KeyState.isHeld(2))
        {
            pressHoldCounter -= 2;
            if(k < currentRect[4])
                pressHoldCounter = 0;
            else
            if(pressHoldCounter < currentRect[4] - k)
                pressHoldCounter = currentRect[4] - k;
        }
        // An offset above (box height - text height) means more text below, so the down arrow
        // shows. A negative offset means text above, so the up arrow shows.
        if(pressHoldCounter > currentRect[4] - k)
        {
            currentRect = currentRects[4];
            drawSpriteAt(g, arrowDownId, currentRect);
        }
        if(pressHoldCounter < 0)
        {
            currentRect = currentRects[3];
            drawSpriteAt(g, arrowUpId, currentRect);
        }
        g.setColor(0);
        g.drawString("\u8FD4\u56DE", 240, 320, 40);
    }

    /**
     * Tiles the edge sprites along the rect's sides at the frameSlices steps, then draws the four
     * corners. Everything is clipped to the rect, and the caller's clip is restored afterwards.
     */
    private static void drawRichTextFrame(Graphics g, int ai[])
    {
        int l = g.getClipX();
        int j1 = g.getClipY();
        int k1 = g.getClipWidth();
        int l1 = g.getClipHeight();
        g.setClip(ai[1], ai[2], ai[3], ai[4]);
        int i = frameBorderBase;
        for(int i1 = ai[1]; i1 < ai[1] + ai[3]; i1 += frameSlices[0][2])
        {
            drawSprite(g, i + 4, i1, ai[2]);
            drawSprite(g, i + 4, i1, (ai[2] + ai[4]) - frameSlices[0][3]);
        }

        for(int j = ai[2]; j < ai[2] + ai[4]; j += frameSlices[0][5])
        {
            drawSprite(g, i + 5, ai[1], j);
            drawSprite(g, i + 5, (ai[1] + ai[3]) - frameSlices[0][4], j);
        }

        drawSprite(g, i, ai[1], ai[2]);
        drawSprite(g, i + 1, (ai[1] + ai[3]) - frameSlices[0][0], ai[2]);
        drawSprite(g, i + 2, ai[1], (ai[2] + ai[4]) - frameSlices[0][1]);
        drawSprite(g, i + 3, (ai[1] + ai[3]) - frameSlices[0][0], (ai[2] + ai[4]) - frameSlices[0][1]);
        g.setClip(l, j1, k1, l1);
    }

    /**
     * Draws an edge sprite at x = i and blacks out the area on one side of it: to the right when
     * flag is set, to the left otherwise. Moving i across the screen makes a wipe.
     */
    public static void drawFadeOverlay(Graphics g, int i, boolean flag)
    {
        int j = bgTopRow;
        if(!flag)
            j = bgBottomRow;
        drawSprite(g, j, i, 0);
        g.setColor(0);
        if(flag)
            g.fillRect(i, 0, 240, 320);
        else
            g.fillRect(0, 0, i, 320);
    }

    /**
     * An empty shop slot shows a fixed placeholder title and no text.
     */
    private static void refreshDetail()
    {
        if(shopEntries[shopState[0]] == null)
        {
            detailTitle = "\u5C1A\u672A\u83B7\u5F97";
            detailText = "";
        } else
        {
            detailTitle = shopEntries[shopState[0]].name;
            detailText = shopEntries[shopState[0]].description;
        }
    }

    /**
     * Returns 1 when cancelled, otherwise 0. The cursor target is refreshed every tick, even
     * without input.
     */
    private static int updateShopMenu()
    {
        int i = 0;
        int j = handleGridInput(shopState);
        currentRect = shopRects[1 + shopState[0]];
        setCameraTarget((currentRect[1] + currentRect[3]) - 2, (currentRect[2] + currentRect[4]) - 2, false);
        switch(j)
        {
        case -3:
                KeyState.clearInput();
                refreshDetail();
                break;

        case -2:
                KeyState.clearInput();
                return 1;

        case -1:
                KeyState.clearInput();
                break;
        }
        return i;
    }

    private static void paintShopMenu(Graphics g)
    {
        drawSpriteAt(g, shopMenuId, cursorRect);
        currentRects = shopRects;
        for(int i = 0; i < shopEntries.length; i++)
        {
            currentRect = currentRects[i + 1];
            if(shopEntries[i] == null)
                drawSpriteAt(g, iconFrameBase + (i << 1) + 1, currentRect);
            else
                drawSpriteAt(g, iconFrameBase + (i << 1), currentRect);
        }

        currentRect = currentRects[13];
        MathUtil.drawOutlinedText(g, detailTitle, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 0x11, 0xffffff, 0);
        currentRect = currentRects[14];
        g.setColor(0);
        drawTextInRect(g, detailText, 0, currentRect, 0x14);
    }

    /**
     * Rebuilds the names and counts from the current goods, so call it after anything that changes
     * the goods.
     */
    private static void buildBagList()
    {
        bagItems = PlayerState.getGoodsArray();
        bagNames = new String[bagItems.length];
        bagCounts = new String[bagItems.length];
        for(int i = 0; i < bagItems.length; i++)
        {
            bagNames[i] = bagItems[i].name + "x" + bagItems[i].count;
            bagCounts[i] = bagItems[i].getProperty(7, 0) + "";
        }

    }

    private static int updateBagMenu()
    {
        // In the use submenu, option 0 uses the highlighted item and options 1 and 2 assign it to
        // a hotkey. Cancel closes the submenu.
        if(useMode)
        {
            int k = handleChoiceInput(bagChoice);
            Goods lk = bagItems[scrollOffset(bagState)];
            switch(k)
            {
            case -2:
                useMode = false;
                break;

            case -1:
                switch(bagChoice[0])
                {
                case 0:
                    Hero.current.applyEffects(lk);
                    PlayerState.removeGoods(lk.id, 1);
                    buildBagList();
                    // Rebuilds the list and walks the cursor back to its old index, capped at the
                    // new last item. Example: on index 5 of 6, when that item runs out, 5 items
                    // remain and 4 steps land on index 4.
                    byte[] t = bagState;
                    int total = bagItems.length;
                    int j = scrollOffset(t);
                    initScroll(t, total, t[3], t[5], t[6]);
                    for(int l = 0; l < j && l < scrollIndex(t) - 1; l++)
                        advanceScroll(t);

                    useDone = true;
                    useItemName = lk.name;
                    messageTimer = 0;
                    useMode = false;
                    break;

                case 1:
                    PlayerState.hotkeyGoods1 = lk;
                    useMode = false;
                    break;

                case 2:
                    PlayerState.hotkeyGoods2 = lk;
                    useMode = false;
                    break;
                }
                break;
            }
            return 0;
        }
        if(useDone)
            return 0;
        if(bagItems.length > 0)
        {
            detailTitle = bagItems[scrollOffset(bagState)].name;
            detailText = bagItems[scrollOffset(bagState)].description;
        } else
        {
            detailTitle = "";
            detailText = "";
        }
        int i = handleScrollInput(bagState);
        currentRect = bagRects[1 + bagState[0]];
        setCameraTarget((currentRect[1] + currentRect[3]) - 2, (currentRect[2] + currentRect[4]) - 2, false);
        switch(i)
        {
        case -3:
            KeyState.clearInput();
            break;

        case -2:
            KeyState.clearInput();
            return 1;

        case -1:
            KeyState.clearInput();
            // The use submenu opens only when the list has entries.
            if(scrollIndex(bagState) > 0)
                useMode = true;
            break;
        }
        return 0;
    }

    private static void paintBagMenu(Graphics g)
    {
        drawSpriteAt(g, statMenuId, cursorRect);
        currentRects = bagRects;
        int[][] ai = {
            currentRects[1], currentRects[2], currentRects[3], currentRects[4]
        };
        drawScrollList(g, bagState, bagNames, ai, statMenuId + 1, -1, -1, -1, 0, 0, 0, 0, true);
        currentRect = currentRects[5];
        drawIconAt(g, scrollIndex(bagState), scrollOffset(bagState), currentRect);
        currentRect = currentRects[6];
        g.setColor(0);
        drawTextInRect(g, detailText, 0, currentRect, 0x14);
        if(useMode)
        {
            drawSpriteAt(g, choiceRectBase, cursorRect);
            currentRects = bagChoiceRects;
            for(int i = 0; i < choiceLabels.length; i++)
            {
                currentRect = currentRects[i];
                if(i == bagChoice[0])
                    g.setColor(0xff0000);
                else
                    g.setColor(0xffffff);
                g.drawString(choiceLabels[i], currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 17);
            }

        }
        if(useDone)
            useDone = !drawMessage(g, "\u4F7F\u7528\u4E86" + useItemName, 15);
    }

    /**
     * Each collected entry's first int n selects title entryTexts[2n] and text entryTexts[2n + 1].
     */
    private static void buildAboutList()
    {
        aboutRects = getSpriteRectsAt(aboutMenuId, cursorX, cursorY);
        aboutTitles = new String[GameCanvas.collectedEntries.size()];
        aboutTexts = new String[GameCanvas.collectedEntries.size()];
        int j = 0;
        int l;
        for(Enumeration enumeration = GameCanvas.collectedEntries.elements(); enumeration.hasMoreElements();)
        {
            l = ((int[])enumeration.nextElement())[0];
            aboutTitles[j] = GameCanvas.entryTexts[l << 1];
            aboutTexts[j] = GameCanvas.entryTexts[(l << 1) + 1];
            j++;
        }

        initScroll(aboutState, aboutTitles.length, 4, -1, 1);
    }

    /**
     * Returns 1 when cancelled. Like the shop, it re-targets the cursor every tick.
     */
    private static int updateAboutMenu()
    {
        int i = 0;
        switch(handleScrollInput(aboutState))
        {
        case -2:
            i = 1;
        }
        currentRect = aboutRects[1 + aboutState[0]];
        setCameraTarget((currentRect[1] + currentRect[3]) - 5, (currentRect[2] + currentRect[4]) - 5, false);
        return i;
    }

    private static void refreshUnlock()
    {
        if(unlockTable.isLocked(unlockIndex))
            detailTitle = "\u672A\u89E3\u9501";
        else
            detailTitle = "\u5DF2\u89E3\u9501";
        detailText = unlockTable.describe(unlockIndex);
    }

    private static int updateUnlockMenu()
    {
        if(unlockOk)
            return 0;
        if(costShortfall)
            return 0;
        if(unlockLocked)
            return 0;
        // Each direction code asks the unlock table for the next index (codes 1, 2, 4, 8 pass 2,
        // 3, 0, 1).
        if(KeyState.isPressed(1))
        {
            KeyState.clearInput();
            unlockIndex = unlockTable.getPrerequisite(unlockIndex, 2);
            refreshUnlock();
        } else
        if(KeyState.isPressed(2))
        {
            KeyState.clearInput();
            unlockIndex = unlockTable.getPrerequisite(unlockIndex, 3);
            refreshUnlock();
        } else
        if(KeyState.isPressed(4))
        {
            KeyState.clearInput();
            unlockIndex = unlockTable.getPrerequisite(unlockIndex, 0);
            refreshUnlock();
        } else
        if(KeyState.isPressed(8))
        {
            KeyState.clearInput();
            unlockIndex = unlockTable.getPrerequisite(unlockIndex, 1);
            refreshUnlock();
        } else
        if(KeyState.isPressed(0x4080))
        {
            KeyState.clearInput();
            // A locked slot that can be unlocked costs getCost from extraData[12]. Each outcome
            // sets a message flag, and the shared message timer restarts.
            if(unlockTable.isLocked(unlockIndex))
                if(unlockTable.canUnlock(unlockIndex))
                {
                    if(Hero.current.extraData[12] >= unlockTable.getCost(unlockIndex, (byte) 9))
                    {
                        Hero.current.extraData[12] -= unlockTable.getCost(unlockIndex, (byte) 9);
                        unlockTable.unlock(unlockIndex);
                        unlockOk = true;
                    } else
                    {
                        costShortfall = true;
                    }
                } else
                {
                    unlockLocked = true;
                }
            messageTimer = 0;
        } else
        if(KeyState.isPressed(40960))
        {
            KeyState.clearInput();
            return 1;
        }
        currentRect = skillRects[1 + unlockIndex];
        setCameraTarget(currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2, false);
        return 0;
    }

    private static void paintUnlockMenu(Graphics g)
    {
        drawSpriteAt(g, skillMenuId, cursorRect);
        currentRects = skillRects;
        // Only the first twelve table entries have slots here, in rects 1 to 12.
        for(int i = 1; i <= 12; i++)
            if(PlayerState.skillTree.isLocked(i - 1))
                drawSpriteAt(g, unlockedIconBase, currentRects[i]);
            else
                drawSpriteAt(g, lockedIconBase, currentRects[i]);

        currentRect = currentRects[13];
        drawGlyphsAligned(g, Hero.current.extraData[12] + "", currentRect, 7, 0);
        currentRect = currentRects[14];
        MathUtil.drawOutlinedText(g, detailTitle, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - g.getFont().getHeight()) / 2, 0x11, 0xffffff, 0);
        currentRect = currentRects[15];
        g.setColor(0);
        drawTextInRect(g, detailText, 0, currentRect, 0x14);
        if(unlockOk)
            unlockOk = !drawMessage(g, "\u89e3\u9501\u6210\u529f\uff01", 5);
        if(costShortfall)
            costShortfall = !drawMessage(g, "\u9b42\u6570\u4e0d\u8db3\uff01", 5);
        if(unlockLocked)
            unlockLocked = !drawMessage(g, "\u5c1a\u65e0\u6cd5\u89e3\u9501\uff01", 5);
    }

    private static void paintSkillMenu(Graphics g)
    {
        currentRects = skillSlotRects;
        drawMenuIcon(g, skillShopMenuId);
        currentRect = currentRects[0];
        drawGlyphsAligned(g, Hero.current.extraData[12] + "", currentRect, 7, 0);
        currentRect = currentRects[9];
        MathUtil.drawOutlinedText(g, detailTitle, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - g.getFont().getHeight() / 2, 0x11, 0xffffff, 0);
        currentRect = currentRects[10];
        if(selectedSkill != null)
            MathUtil.drawOutlinedText(g, "\u9700" + selectedSkill.getProperty(9, 0) + "\u9b42", currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - g.getFont().getHeight() / 2, 0x11, 0xffff00, 0);
        currentRect = currentRects[11];
        g.setColor(0);
        drawTextInRect(g, detailText, 0, currentRect, 0x14);
        currentRect = currentRects[12];
        if(selectedSkill != null)
        {
            int i = PlayerState.countGoods(selectedSkill.id);
            drawGlyphsAligned(g, i + "", currentRect, 2, 1);
        }
        currentRect = currentRects[13];
        drawSpriteAt(g, nameLabelId, currentRect);
        currentRect = currentRects[14];
        drawSpriteAt(g, valueLabelId, currentRect);
        // Each skill's sprite is chosen by its id, placed in slot rects 1 and up.
        for(int j = 0; j < skillItems.length; j++)
        {
            currentRect = currentRects[j + 1];
            drawSpriteAt(g, itemSlotBase + skillItems[j].getId(), currentRect);
        }

        if(purchaseDone)
            purchaseDone = !drawMessage(g, gainedMessage, 5);
        if(soulShortfall)
            soulShortfall = !drawMessage(g, "\u6ca1\u6709\u8db3\u591f\u7684\u9b42\uff01", 5);
    }

    public static final void drawMenuBackground(Graphics g, int i)
    {
        drawMenuIcon(g, i);
    }

    /**
     * Returns rect 1 or 2 for those arguments, rect 0 for 0 or 3, and null for any other value.
     */
    public static final int[] getRectOfSprite(int i, int j)
    {
        int ai[][] = getSpriteRects(i);
        switch(j)
        {
        case 1:
            return ai[1];

        case 2:
            return ai[2];

        case 0:
        case 3:
            return ai[0];
        }
        return null;
    }

    public static final int[][] getMenuRects()
    {
        int ai[][] = getSpriteRects(KEY_E);
        return new int[][] {
            ai[1], ai[2], ai[3]
        };
    }

    public static void setPlayerData(Hero obj)
    {
        playerData = obj;
    }

    /**
     * Draws a message box and reports when it has been shown long enough. The timer is compared
     * before it is incremented, so with i = 5 the seventh call returns true. Callers reset
     * messageTimer when they start a message.
     */
    private static boolean drawMessage(Graphics g, String s, int i)
    {
        drawMenuIcon(g, dialogId);
        currentRect = getSpriteRects(dialogId)[0];
        MathUtil.drawOutlinedText(g, s, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - g.getFont().getHeight() / 2, 17, 0xffffff, 0);
        if(messageTimer++ > i)
            return true;
        return false;
    }

    /**
     * Draws the in-game HUD. Setting 43 equal to 0 shows the full HUD, and 0 or 3 shows the two
     * icons in rects 4 and 5. The HUD layout is looked up once and kept.
     */
    public static void paintBackground(Graphics g)
    {
        if(hudRects == null)
            hudRects = getSpriteRects(hudMenuId);
        currentRects = hudRects;
        if(GameCanvas.getSetting(43) == 0)
        {
            drawMenuIcon(g, hudMenuId);
            currentRect = currentRects[1];
            int j = (currentRect[3] * playerData.extraData[2]) / playerData.extraData[1];
            fillRectColor(g, currentRect[1] + j, currentRect[2], currentRect[3] - j, currentRect[4], 0);
            currentRect = currentRects[2];
            j = (currentRect[3] * playerData.extraData[4]) / playerData.extraData[3];
            fillRectColor(g, currentRect[1] + j, currentRect[2], currentRect[3] - j, currentRect[4], 0);
            currentRect = currentRects[3];
            j = (currentRect[3] * (playerData.extraData[10] - playerData.extraData[15])) / (playerData.extraData[11] - playerData.extraData[15]);
            fillRectColor(g, currentRect[1] + j, currentRect[2], currentRect[3] - j, currentRect[4], 0);
            currentRect = currentRects[0];
            drawSpriteAt(g, hudBarIcon, currentRect);
            if(Hero.current.charging)
            {
                currentRect = currentRects[12];
                int j2 = 0;
                // The charge sprite steps up after 500, 1000 and 1500 ms of charging, giving
                // frames 0 to 3.
                long l = System.currentTimeMillis() - Hero.current.chargeStartTime;
                if(l > 500L)
                    j2 = 1;
                if(l > 1000L)
                    j2 = 2;
                if(l > 1500L)
                    j2 = 3;
                drawSpriteAt(g, hudChargeBase + j2, currentRect);
            }
            if(Hero.current.hitCount > 0)
            {
                currentRect = currentRects[13];
                drawSpriteAt(g, hudHintIcon, currentRect);
                currentRect = currentRects[14];
                drawGlyphsAligned(g, Hero.current.hitCount + "", currentRect, 7, 2);
            }
            for(int k = 0; k < Hero.current.slots.length; k++)
                if(Hero.current.slots[k] != null)
                {
                    currentRect = currentRects[k + 8];
                    drawSpriteAt(g, slotIconBase + k, currentRect);
                    // Adds an overlay on a slot whose property 3 is more than extraData[4].
                    if(Hero.current.extraData[4] < Hero.current.slots[k].getProperty(3, 0))
                        drawSpriteAt(g, slotIconBase + 4, currentRect);
                }

            if(PlayerState.hotkeyGoods1 != null)
            {
                currentRect = currentRects[6];
                drawSpriteAt(g, itemIconBase + PlayerState.hotkeyGoods1.id, currentRect);
                // The count is drawn 10 pixels in from the icon's bottom-right corner.
                drawCenteredText(g, PlayerState.hotkeyGoods1.count + "", (currentRect[1] + currentRect[3]) - 10, (currentRect[2] + currentRect[4]) - 10, 2);
            }
            if(PlayerState.hotkeyGoods2 != null)
            {
                currentRect = currentRects[7];
                drawSpriteAt(g, itemIconBase + PlayerState.hotkeyGoods2.id, currentRect);
                drawCenteredText(g, PlayerState.hotkeyGoods2.count + "", (currentRect[1] + currentRect[3]) - 10, (currentRect[2] + currentRect[4]) - 10, 2);
            }
        }
        if(GameCanvas.getSetting(43) == 0 || GameCanvas.getSetting(43) == 3)
        {
            currentRect = currentRects[4];
            drawSpriteAt(g, hudSoundOn, currentRect);
            currentRect = currentRects[5];
            drawSpriteAt(g, hudMusicIcon, currentRect);
        }
    }

    /**
     * Sets where the cursor heads. With flag set it jumps there and the whole trail collapses onto
     * it. Otherwise a 30-pixel step toward the target is computed for paintMenu. Nothing happens
     * if the cursor is already at the target.
     */
    private static void setCameraTarget(int i, int j, boolean flag)
    {
        if(cameraX == i && cameraY == j)
            return;
        if(flag)
        {
            targetX = i;
            cameraX = targetX;
            targetY = j;
            cameraY = targetY;
            for(int k = 0; k < cameraTrail.length; k++)
            {
                cameraTrail[k][0] = cameraX;
                cameraTrail[k][1] = cameraY;
            }

        } else
        {
            targetX = i;
            targetY = j;
            cameraAngle = MathUtil.angleTo(targetX - cameraX, targetY - cameraY);
            stepX = MathUtil.projectX(30, cameraAngle);
            stepY = MathUtil.projectY(30, cameraAngle);
        }
    }

    /**
     * byte0 and byte1 are 1-based: frame byte0 - 1 of aboutIconBase is shifted so its rect byte1 -
     * 1 is centred in ai, and is drawn clipped to ai. An animated overlay frame is then drawn at
     * the layout origin, still clipped to ai.
     */
    public static void drawAboutIcon(Graphics g, int ai[], byte byte0, byte byte1)
    {
        int i = ai[1] + ai[3] / 2;
        int j = ai[2] + ai[4] / 2;
        byte0 = (byte)(byte0 - 1);
        byte1 = (byte)(byte1 - 1);
        int ai1[][] = getSpriteRects(aboutIconBase + byte0);
        int k = ai1[byte1][1] + ai1[byte1][3] / 2;
        int l = ai1[byte1][2] + ai1[byte1][4] / 2;
        int k1 = i - (k - 120);
        int l1 = j - (l - 160);
        g.setClip(ai[1], ai[2], ai[3], ai[4]);
        drawSprite(g, aboutIconBase + byte0, k1, l1);
        aboutFrameIndex = ++aboutFrameIndex % spriteCount(aboutFrameBase);
        drawSprite(g, aboutFrameBase + aboutFrameIndex, 120, 160);
        g.setClip(0, 0, 240, 320);
    }

    public static void startIntroAnimation()
    {
        loadSpriteImages(0, 10, -1);
        loadSpriteImages(0, 11, -1);
    }
    
    public static void stopIntroAnimation()
    {
        unloadSpriteImages(0, 10, -1);
        unloadSpriteImages(0, 11, -1);
    }

    /**
     * Fills the final keys, which are all packKey values, and gives the cursor trail three points.
     */
    static
    {
        hudMenuId = packKey(1, 0, 0);
        hudBarIcon = packKey(1, 0, 3);
        hudSoundOn = packKey(1, 0, 1);
        hudMusicIcon = packKey(1, 0, 2);
        hudChargeBase = packKey(1, 0, 4);
        hudHintIcon = packKey(1, 10, 0);
        digitsStyle0 = packKey(6, 0, 0);
        digitsStyle1 = packKey(6, 1, 0);
        digitsStyle2 = packKey(6, 2, 0);
        digitsStyle3 = packKey(6, 3, 0);
        digitsStyle4 = packKey(6, 4, 0);
        digitsStyle5 = packKey(6, 5, 0);
        digitsStyle6 = packKey(6, 6, 0);
        digitsStyle7 = packKey(6, 7, 0);
        frameBorderBase = packKey(7, 0, 0);
        scrollArrowBase = packKey(7, 1, 0);
        cameraTrailBase = packKey(9, 0, 0);
        cameraTrail = new int[3][2];
        cameraActive = false;
        aboutIconBase = packKey(10, 0, 0);
        aboutFrameBase = packKey(10, 1, 0);
    }
}
