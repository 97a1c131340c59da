import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All tests share one game and the same two enemies. The letter prefixes fix the order, and z runs
 * last because it ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Every actor is placed at this y; jumps and knock-ups are measured against it.
     */
    private static final int FLOOR = 271;
    private static Enemy a;
    private static Enemy b;

    @BeforeClass
    public static void start() throws Exception {
        Play.boot();
        Play.newGame();
        a = (Enemy) GameCanvas.entityById(Play.ENEMY_A);
        b = (Enemy) GameCanvas.entityById(Play.ENEMY_B);
    }

    private static Hero hero() {
        return Hero.current;
    }

    /** The hero stands at 400 facing right; the enemies wait far away. */
    @Before
    public void place() throws Exception {
        // Waits until the previous test's action has ended and the level is back on top.
        Play.waitFor(() -> hero().props[3] == 0 && Play.menu() == 0, 5000);
        hero().setPosition((short) 400, (short) FLOOR);
        hero().setMode((short) 1);
        // Refills extraData[2], which the tests read as hp, so earlier damage never decides a
        // kill.
        hero().extraData[2] = hero().extraData[1];
        rest(a, 600);
        rest(b, 620);
        Play.ticks(2);
    }

    private static void rest(Enemy enemy, int x) {
        enemy.setPosition((short) x, (short) FLOOR);
        enemy.setState((short) 0);
        enemy.playAnim((short) 0, enemy.props[15]);
        enemy.extraData[2] = enemy.extraData[1];
        // Undoes what a test wrote into extraData[15].
        enemy.extraData[15] = enemy.props[36];
    }

    /**
     * Reads the private text list by reflection; its size shows whether a hit queued floating
     * text.
     */
    private static int floats(Actor actor) throws Exception {
        java.lang.reflect.Field f = Actor.class.getDeclaredField("floatTexts");
        f.setAccessible(true);
        return ((Vector) f.get(actor)).size();
    }

    @Test
    public void aEnemyWalksToTheHeroAndStrikesPowerMinusDefence() throws Exception {
        b.extraData[15] = 0; // B's skill reaches the hero from afar
        a.setPosition((short) 520, (short) FLOOR);
        // Passes once A has walked left of 500, i.e. towards the hero.
        Play.waitFor(() -> a.props[8] < 500, 3000);
        assertEquals(0, a.props[15]);
        int hp = hero().extraData[2];
        Play.waitFor(() -> hero().extraData[2] < hp, 8000);
        // Damage is the attacker's extraData[5] minus the defender's extraData[6], e.g. 12 − 4 = 8
        // hp lost.
        assertEquals(a.extraData[5] - hero().extraData[6], hp - hero().extraData[2]);
        assertTrue(floats(hero()) > 0);
    }

    @Test
    public void bHeroStrikeHitsEveryEnemyInReachAndNoOther() throws Exception {
        a.setPosition((short) 430, (short) FLOOR);
        // A stands ahead of the hero, who faces right, and B behind, so only A is in reach.
        b.setPosition((short) 380, (short) FLOOR);
        int hpA = a.extraData[2];
        int hpB = b.extraData[2];
        Play.tap('5');
        Play.waitFor(() -> a.extraData[2] < hpA, 2000);
        assertEquals(hero().extraData[5] - a.extraData[6], hpA - a.extraData[2]);
        assertEquals(hpB, b.extraData[2]);
        assertEquals(13, a.props[3]);
        assertTrue(hero().hitCount > 0);
        assertTrue(floats(a) > 0);
    }

    @Test
    public void cCritsDoubleDodgesAvoidAndDamageIsAtLeastOne() throws Exception {
        // A value of 1000 is taken to make every strike critical; the critical hit deals twice
        // extraData[5] minus defence.
        hero().extraData[7] = 1000;
        a.setPosition((short) 430, (short) FLOOR);
        int hp = a.extraData[2];
        Play.tap('5');
        Play.waitFor(() -> a.extraData[2] < hp, 2000);
        hero().extraData[7] = 0;
        assertEquals(2 * hero().extraData[5] - a.extraData[6], hp - a.extraData[2]);

        // Waits until the previous strike has played out before striking again.
        Play.waitFor(() -> hero().props[3] == 0 && a.props[3] != 13, 3000);
        // Defence far above power must still cost one hp, e.g. 10 − 500 clamps to 1.
        a.extraData[6] = 500;
        int hp2 = a.extraData[2];
        Play.tap('5');
        Play.waitFor(() -> a.extraData[2] < hp2, 2000);
        assertEquals(1, hp2 - a.extraData[2]);
        a.extraData[6] = 2;

        // A value of 1000 is taken to make the hero dodge every blow from A, so his hp stays
        // unchanged.
        hero().extraData[8] = 1000;
        int heroHp = hero().extraData[2];
        a.setPosition((short) 420, (short) FLOOR);
        Play.waitFor(() -> a.props[7] == 3, 5000);
        Play.ticks(8);
        hero().extraData[8] = 0;
        assertEquals(heroHp, hero().extraData[2]);
    }

    @Test
    public void dKnockUpSkillThrowsTheEnemyUpAndItGetsUpAfterLanding() throws Exception {
        a.setPosition((short) 430, (short) FLOOR);
        a.extraData[2] = a.extraData[1];
        Play.tap('1');
        Play.waitFor(() -> a.props[3] == 14, 2000);
        assertTrue((Integer) get(GameCanvas.class, "shakeTicks") > 0);
        // Passes once A is lifted more than 10 pixels above the floor.
        Play.waitFor(() -> a.props[9] < FLOOR - 10, 2000);
        Play.waitFor(() -> a.props[3] == 16, 3000);
        Play.waitFor(() -> a.props[3] == 0 || a.props[3] == 3, 3000);
        // The shake must have stopped by the time A is back on its feet.
        assertEquals(0, (int) (Integer) get(GameCanvas.class, "shakeTicks"));
    }

    @Test
    public void eScreenSkillSpawnsAnEffectAndFlashes() throws Exception {
        hero().extraData[4] = hero().extraData[3];
        // Nodes 1 and 2 are unlocked before '7' is tapped.
        PlayerState.skillTree.unlock(1);
        PlayerState.skillTree.unlock(2);
        Play.tap('7');
        Play.waitFor(() -> (Integer) get(GameCanvas.class, "flashTicks") > 0, 2000);
        // The private pool is scanned for any running effect.
        Object[] pool = (Object[]) get(SpriteEffect.class, "pool");
        boolean spawned = false;
        for (int i = 0; i < pool.length; i++) {
            spawned |= pool[i] != null;
        }
        assertTrue(spawned);
    }

    @Test
    public void fKilledEnemyDropsSoulOrbsThatFlyToTheHeroAndGivesExpToTheNextLevel() throws Exception {
        hero().extraData[10] = 90;
        int souls = hero().extraData[12];
        int attack = hero().extraData[5];
        a.setPosition((short) 430, (short) FLOOR);
        // One strike kills A.
        a.extraData[2] = 1;
        Play.tap('5');
        Play.waitFor(() -> a.hasFlag(256), 5000);
        // Starting at 90, the kill has to raise extraData[10] to 150 and extraData[9] to 2.
        assertEquals(150, hero().extraData[10]);
        assertEquals(2, hero().extraData[9]);
        assertTrue(hero().extraData[5] > attack);
        // The level-up refills hp to its maximum.
        assertEquals(hero().extraData[1], hero().extraData[2]);
        assertNotNull(hero().slots[1]);
        // 3 × 10 = 30 more souls arrive only once the orbs reach the hero, hence the wait.
        Play.waitFor(() -> hero().extraData[12] == souls + 3 * 10, 5000);
    }

    @Test
    public void gEnemyUsesItsSkillInRangeThenWaitsItsCooldown() throws Exception {
        b.extraData[15] = 100;
        b.setPosition((short) 490, (short) FLOOR);
        Play.waitFor(() -> b.props[7] == 18, 8000);
        Play.waitFor(() -> b.props[7] != 18 || (Integer) Play.read(b, "skillDelay") > 0, 3000);
        Play.ticks(1);
        // Set right after the skill is used, while skillDelay is still above 20.
        b.extraData[15] = 30;
        assertTrue(b.props[7] != 18);
        assertTrue((Integer) Play.read(b, "skillDelay") > 20);
        // For twenty ticks B must stay out of props[7] 18 while its delay runs.
        for (int i = 0; i < 20; i++) {
            Play.ticks(1);
            assertTrue(b.props[7] != 18);
        }
    }

    @Test
    public void zHeroFelledAgainstTheWallByBothEnemiesEndsTheGameInTheMainMenu() throws Exception {
        // x 16 is where the wall stops the hero, so he cannot back away.
        hero().setPosition((short) 16, (short) FLOOR);
        rest(a, 50);
        rest(b, 60);
        // With hp at 1, any blow fells him.
        hero().extraData[2] = 1;
        Play.waitFor(() -> hero().hasFlag(128), 8000);
        Play.waitFor(() -> hero().hasFlag(256), 5000);
        Play.waitFor(() -> (Integer) get(GameCanvas.class, "overTicks") > 0, 1000);
        Play.waitFor(() -> Play.menu() == 1, 6000);
    }

    private static Object get(Class c, String name) throws Exception {
        return Play.get(c, name);
    }
}
