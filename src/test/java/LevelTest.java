import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * There is no fixed order here, so each test must leave the hero and map as it found them.
 */
public class LevelTest {
    private static final int FLOOR = 271;
    private static int progressSeen;

    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        // FIRE on the main menu starts the game. While menu 3 is on top, loadProgress is sampled
        // every 5 ms and the highest value seen is kept.
        Play.tap(Play.FIRE);
        Play.waitFor(() -> Play.menu() == 3, 3000);
        while (Play.menu() == 3) {
            progressSeen = Math.max(progressSeen, GameCanvas.loadProgress);
            Thread.sleep(5);
        }
        // The level starts once the director's first route reads -1.
        Play.waitFor(() -> Play.menu() == 0 && GameCanvas.entityById(Play.DIRECTOR).routes[0][0] == -1, 15000);
    }

    private static Hero hero() {
        return Hero.current;
    }

    /** Keeps the enemies far away and the hero standing at x. */
    @Before
    public void place() throws Exception {
        // Only x is moved, so the enemies keep their state.
        GameCanvas.entityById(Play.ENEMY_A).props[8] = 600;
        GameCanvas.entityById(Play.ENEMY_B).props[8] = 620;
        Play.waitFor(() -> hero().props[3] == 0, 5000);
        hero().setPosition((short) 300, (short) FLOOR);
        Play.ticks(2);
    }

    @Test
    public void loadingShowsProgressAndAHintThenTheLevelStarts() throws Exception {
        // Sampling can miss steps, so only a lower bound is asserted.
        assertTrue(progressSeen >= 40);
        assertTrue(GameCanvas.hintIndex >= 0 && GameCanvas.hintIndex < HintTexts.hintTexts.length);
        assertEquals(0, Play.menu());
    }

    @Test
    public void theLevelHasItsMapActorsAndLayers() throws Exception {
        assertTrue(GameCanvas.map.isBlocked((short) 3, (short) 17));
        assertEquals(3, GameCanvas.map.getTerrain(5, 100));
        assertTrue(GameCanvas.entityById(Play.HERO) instanceof Hero);
        assertTrue(GameCanvas.entityById(Play.ENEMY_A) instanceof Enemy);
        assertTrue(GameCanvas.entityById(Play.NPC) instanceof PassiveActor);
        assertTrue(GameCanvas.entityById(Play.TIMER) instanceof TimedEffect);
        assertEquals(2, ((java.util.Vector) Play.get(ScrollEffect.class, "effects")).size());
        assertEquals(1, hero().extraData[9]);
        assertTrue(hero().extraData[1] > 0 && hero().extraData[2] == hero().extraData[1]);
    }

    @Test
    public void heroWalksRightWhileSixIsDownAndStopsWhenItComesUp() throws Exception {
        int x = hero().props[8];
        Play.down('6');
        Play.ticks(6);
        Play.up('6');
        Play.waitFor(() -> hero().props[3] == 0, 2000);
        assertTrue(hero().props[8] > x + 8);
        int stopped = hero().props[8];
        Play.ticks(4);
        assertEquals(stopped, hero().props[8]);
        // props[15] follows the last walk direction: 1 after '6', 0 after '4'.
        assertEquals(1, hero().props[15]);
    }

    @Test
    public void cameraFollowsTheHeroInsideTheMapAndTheWallStopsHim() throws Exception {
        // The expected values fit centring on the 240-wide screen: 300 − 120 = 180. At 600 the
        // camera stops at 400, and near the left wall it stops at 0.
        assertEquals(180, Camera.getX());
        hero().props[8] = 600;
        Play.ticks(2);
        assertEquals(400, Camera.getX());
        hero().props[8] = 30;
        Play.down('4');
        Play.ticks(12);
        Play.up('4');
        // The wall holds the hero at x 16 or more.
        assertTrue(hero().props[8] >= 16 && hero().props[8] < 30);
        assertEquals(0, hero().props[15]);
        assertEquals(0, Camera.getX());
    }

    @Test
    public void jumpLeavesTheFloorAndLandsBackOnIt() throws Exception {
        Play.tap('2');
        Play.waitFor(() -> hero().props[9] < FLOOR - 40, 2000);
        Play.waitFor(() -> hero().props[9] == FLOOR && hero().props[3] == 0, 3000);
    }

    @Test
    public void fiveAttacksWithThePrimarySkill() throws Exception {
        Play.tap('5');
        assertEquals(6, hero().props[3]);
        assertEquals(18, hero().props[7]);
    }

    @Test
    public void holdingADirectionWhileStandingDashes() throws Exception {
        Play.tap('5');
        Play.down('4');
        Play.waitFor(() -> hero().props[3] == 4, 3000);
        int x = hero().props[8];
        Play.ticks(2);
        Play.up('4');
        // A dash covers at least 10 pixels in two ticks.
        assertTrue(hero().props[8] <= x - 10);
    }

    @Test
    public void chargingLongEnoughReleasesTheFlashStrikeElseAnAttack() throws Exception {
        Play.down('8');
        Play.ticks(6);
        assertTrue(hero().charging);
        Play.up('8');
        Play.waitFor(() -> hero().props[3] == 6, 1000);
        assertEquals(18, hero().props[7]);
        Play.waitFor(() -> hero().props[3] == 0, 3000);
        Play.down('8');
        // A 6-tick hold gives the plain attack; a 36-tick hold gives props[3] 24 and props[7] 28.
        Play.ticks(36);
        Play.up('8');
        Play.waitFor(() -> hero().props[3] == 24, 1000);
        assertEquals(28, hero().props[7]);
    }

    @Test
    public void attackingInTheAirStrikesDownOrDashesAtATargetAhead() throws Exception {
        Play.tap('2');
        Play.waitFor(() -> hero().props[3] == 9, 1000);
        Play.tap('5');
        assertEquals(7, hero().props[3]);
        assertEquals(21, hero().props[7]);
        Play.waitFor(() -> hero().props[3] == 0, 3000);
        Play.tap('2');
        Play.waitFor(() -> hero().props[3] == 9, 1000);
        // A target 80 pixels ahead at the hero's own height turns the air attack into a dash.
        GameCanvas.entityById(Play.ENEMY_A).setPosition((short) (hero().props[8] + 80), hero().props[9]);
        Play.tap('5');
        assertEquals(22, hero().props[3]);
        Play.waitFor(() -> hero().props[3] == 7, 1000);
    }

    @Test
    public void skillKeysSpendMpOnlyWhenItSuffices() throws Exception {
        int mp = hero().extraData[4];
        Play.tap('1');
        // '1' costs 10. With only 5 left, nothing is spent and the hero stays at props[3] 0.
        assertEquals(mp - 10, hero().extraData[4]);
        assertEquals(22, hero().props[7]);
        Play.waitFor(() -> hero().props[3] == 0, 3000);
        hero().extraData[4] = 5;
        Play.tap('1');
        assertEquals(5, hero().extraData[4]);
        assertEquals(0, hero().props[3]);
        hero().extraData[4] = hero().extraData[3];
    }

    @Test
    public void starKeyUsesItsGoodsUntilTheyRunOut() throws Exception {
        PlayerState.addGoods(Goods.create(0));
        PlayerState.hotkeyGoods1 = PlayerState.getGoodsArray()[0];
        hero().extraData[2] = 10;
        Play.tap('*');
        // Goods 0 adds 50 hp (10 → 60). Using the last one clears the star-key slot.
        assertEquals(60, hero().extraData[2]);
        assertNull(PlayerState.hotkeyGoods1);
        assertEquals(0, PlayerState.countGoods(0));
        hero().extraData[2] = hero().extraData[1];
    }

    @Test
    public void zeroTogglesTheMinimap() throws Exception {
        Play.tap('0');
        assertTrue(GameCanvas.hudVisible);
        Play.tap('0');
        assertFalse(GameCanvas.hudVisible);
    }

    @Test
    public void hudHpBarEmptiesWithTheHp() throws Exception {
        int[] bar = ((int[][]) Play.get(MainMenu.class, "hudRects"))[1];
        hero().extraData[2] = hero().extraData[1] / 4;
        Play.ticks(3);
        // Samples 2 pixels inside each end of the bar on its middle row; bar holds x, y, width and
        // height at 1 to 4.
        int left = Play.pixel(bar[1] + 2, bar[2] + bar[4] / 2);
        int right = Play.pixel(bar[1] + bar[3] - 2, bar[2] + bar[4] / 2);
        // Restored before asserting, so a failed check does not leave the hero at a quarter hp.
        hero().extraData[2] = hero().extraData[1];
        assertEquals(0, right);
        assertTrue(left != 0);
    }

    @Test
    public void aTopLayerTileSetOnTheMapBlocksAndAnActorSnapsOntoTheNearestAbove() throws Exception {
        LevelObject npc = GameCanvas.entityById(Play.NPC);
        // The returned index is row × 40 + column: 14 × 40 + 7 = 567.
        assertEquals(14 * 40 + 7, GameCanvas.map.setTile((byte) 2, 7, 14, (byte) 2));
        assertTrue(GameCanvas.map.isBlocked((short) 7, (short) 14));
        // y 245 lies inside tile row 15. Snapping lands on 14 × 16 − 1 = 223, the last pixel above
        // the tile set in row 14.
        npc.setPosition((short) 120, (short) (15 * 16 + 5));
        npc.snapToGround();
        int y = npc.props[9];
        // The map and NPC are restored before asserting so later tests see the original floor.
        GameCanvas.map.setTile((byte) 2, 7, 14, (byte) 0);
        npc.setPosition((short) 120, (short) FLOOR);
        assertEquals(14 * 16 - 1, y);
    }
}
