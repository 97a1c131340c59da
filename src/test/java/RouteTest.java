import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Methods run in name order on one shared game, so each name's letter prefix fixes the sequence.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {
    private static final int FLOOR = 271;
    private static boolean iconsOnlyHud;
    private static boolean waitedTicks;
    private static boolean heroPlayed;
    private static boolean enemyWalked;
    private static boolean timerRan;
    private static int enemyHome;

    /** Starts a new game and watches the opening route run. */
    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        Play.tap(Play.FIRE);
        Play.waitFor(() -> Play.menu() == 0, 5000);
        LevelObject director = GameCanvas.entityById(Play.DIRECTOR);
        // The polling stops when the director's first route entry becomes -1. Each flag is ORed in
        // because its condition may hold only between polls.
        while (director.routes[0][0] != -1) {
            iconsOnlyHud |= GameCanvas.getSetting(43) == 3;
            waitedTicks |= director.waiting && director.waitTicks > 1;
            heroPlayed |= Hero.current.props[3] == 20;
            LevelObject enemy = GameCanvas.entityById(Play.ENEMY_A);
            if (enemy.props[3] == 19) {
                enemyWalked = true;
            } else if (enemyWalked && enemyHome == 0) {
                enemyHome = enemy.props[8];
            }
            timerRan |= GameCanvas.entityById(Play.TIMER).props[3] == 1 && director.waiting;
            // States shorter than one 5 ms poll can be missed.
            Thread.sleep(5);
        }
    }

    private static Hero hero() {
        return Hero.current;
    }

    @Before
    public void place() throws Exception {
        // Each test waits until no menu is open and the hero's props[3] is 0. The enemies'
        // props[8] is reset to 600 and 620 so no test inherits changes made by another.
        Play.waitFor(() -> Play.menu() == 0 && hero().props[3] == 0, 5000);
        GameCanvas.entityById(Play.ENEMY_A).props[8] = 600;
        GameCanvas.entityById(Play.ENEMY_B).props[8] = 620;
    }

    /** Walks the hero from x towards the left until the menu opens. */
    private static void walkLeftFrom(int x, int menu) throws Exception {
        hero().setPosition((short) x, (short) FLOOR);
        // The key is held until the given menu opens, then released so later taps start with it
        // up.
        Play.down('4');
        Play.waitFor(() -> Play.menu() == menu, 3000);
        Play.up('4');
    }

    private static void spin() throws Exception {
        // Keys are tapped only after MainMenu's wheelSpin reaches 2.
        Play.waitFor(() -> (Integer) Play.get(MainMenu.class, "wheelSpin") >= 2, 2000);
    }

    @Test
    public void aOpeningRouteWaitsForTicksAnimationWalkAndTimerAndSetsTheHud() throws Exception {
        assertTrue(iconsOnlyHud);
        assertTrue(waitedTicks);
        assertTrue(heroPlayed);
        assertTrue(enemyWalked);
        assertTrue(timerRan);
        // Setting 43 was seen at 3 during the route and must be back to 0 afterwards.
        assertEquals(0, GameCanvas.getSetting(43));
        assertEquals(340, enemyHome);
        assertTrue(!GameCanvas.locked);
    }

    @Test
    public void bNpcWheelLeadsToTheSoulShopWhereSoulsBuyGoods() throws Exception {
        walkLeftFrom(160, 5);
        spin();
        Play.tap(Play.FIRE);
        assertEquals(18, Play.menu());
        // 10 souls is below the price. A later purchase takes 100 down to 80, so the good costs
        // 20.
        hero().extraData[12] = 10;
        Play.tap(Play.FIRE);
        assertTrue((Boolean) Play.get(MainMenu.class, "soulShortfall"));
        // The next FIRE is sent only after the shortfall notice has cleared.
        Play.waitFor(() -> !(Boolean) Play.get(MainMenu.class, "soulShortfall"), 3000);
        hero().extraData[12] = 100;
        Play.tap(Play.FIRE);
        assertEquals(80, hero().extraData[12]);
        assertEquals(1, PlayerState.countGoods(0));
        assertEquals("获得一个小还魂丹", Play.get(MainMenu.class, "gainedMessage"));
        Play.waitFor(() -> !(Boolean) Play.get(MainMenu.class, "purchaseDone"), 3000);
        Play.tap(Play.RIGHT);
        assertEquals("小聚气丹", Play.get(MainMenu.class, "detailTitle"));
        Play.tap(Play.SOFT_RIGHT);
        assertEquals(0, Play.menu());
        // Ten more ticks check that the closed shop does not reopen.
        Play.ticks(10);
        assertEquals(0, Play.menu());
    }

    @Test
    public void cNpcWheelLeadsToTheGoodsListAndAway() throws Exception {
        // One good is added so the list has an entry to move onto.
        PlayerState.addGoods(Goods.create(1));
        walkLeftFrom(160, 5);
        spin();
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(7, Play.menu());
        // Names are read only after the scroll-up has finished.
        Play.waitFor(() -> !(Boolean) Play.get(MainMenu.class, "scrollUpActive"), 2000);
        String[] names = (String[]) Play.get(MainMenu.class, "bagNames");
        assertEquals(PlayerState.getGoodsArray().length, names.length);
        Play.tap(Play.DOWN);
        assertEquals(1, ((byte[]) Play.get(MainMenu.class, "bagState"))[0]);
        Play.tap(Play.SOFT_RIGHT);
        Play.waitFor(() -> Play.menu() == 0, 3000);

        walkLeftFrom(160, 5);
        spin();
        // On the second visit, LEFT then FIRE picks the wheel entry that returns to no menu.
        Play.tap(Play.LEFT);
        Play.tap(Play.FIRE);
        assertEquals(0, Play.menu());
    }

    @Test
    public void dCollectibleAddsItsEntryOnceAndLeavesTheMap() throws Exception {
        hero().setPosition((short) 556, (short) FLOOR);
        Play.waitFor(() -> GameCanvas.collectedEntries.size() == 1, 2000);
        assertEquals(0, ((int[]) GameCanvas.collectedEntries.elementAt(0))[0]);
        java.lang.reflect.Field objects = TileMap.class.getDeclaredField("objectLayer");
        objects.setAccessible(true);
        // Index 14 * 40 + 34 = 594 is cell (34, 14) of a 40-wide layer. -1 there shows the object
        // is gone.
        assertEquals(-1, ((byte[]) objects.get(GameCanvas.map))[14 * 40 + 34]);
        // Stepping off and back on must not add the entry a second time.
        hero().setPosition((short) 500, (short) FLOOR);
        Play.ticks(3);
        hero().setPosition((short) 556, (short) FLOOR);
        Play.ticks(5);
        assertEquals(1, GameCanvas.collectedEntries.size());
    }

    @Test
    public void eARouteOpensTheEmptyListMenuWhichShowsAndCloses() throws Exception {
        byte[][] routes = GameCanvas.entityById(Play.NPC).routes;
        // The NPC's routes are swapped for one route and restored at the end for later tests.
        GameCanvas.entityById(Play.NPC).routes = new byte[][]{{1, 2, 6, 4}};
        walkLeftFrom(160, 6);
        Play.ticks(3);
        Play.tap(Play.SOFT_RIGHT);
        Play.waitFor(() -> Play.menu() == 0, 2000);
        GameCanvas.entityById(Play.NPC).routes = routes;
    }
}
