/*
 * Loads levels 1 and 2 through WorldKit and ticks guards one frame at a time to check their modes,
 * what they see, and the chase that ends in an alarm. Tests control timing by writing
 * lastThinkTime: 0 or an old value makes the next tick think, and a time a minute ahead holds
 * thinking off. facingGuard provides the shared setup of a player near level 1's guard 2, with
 * that guard's turning held off.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 4, guards: their modes, sight, the chase and the alarm. */
public class GuardTest {

    @Test
    public void modeZeroStandsAndTurnsEveryTurnInterval() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor g = s.actors[2];
        assertEquals(0, g.mode);
        boolean facing = g.facingRight;
        short x = g.x;
        WorldKit.run(s, 1);
        // The first think turns the guard at once.
        assertEquals("first think turns", !facing, g.facingRight);
        WorldKit.run(s, 5);
        assertEquals("then waits turnInterval (4 s)", !facing, g.facingRight);
        // turnInterval counts tenths of a second: 4 s is 40, times 100 gives 4000 ms, and one more
        // ms makes the interval due.
        g.lastThinkTime = s.now - g.turnInterval * 100 - 1;
        WorldKit.run(s, 1);
        assertEquals(facing, g.facingRight);
        assertEquals("stands", x, g.x);
    }

    @Test
    public void modeOnePatrolsToPointsShortOfTheEdgeWithoutFalling() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor g = s.actors[1];
        assertEquals(1, g.mode);
        int minX = g.x, maxX = g.x;
        for (int i = 0; i < 300; ++i) {
            // Forcing a think whenever aiPhase is 0 keeps the patrol from pausing, so 300 ticks
            // cover a lot of walking.
            if (g.aiPhase == 0) {
                g.lastThinkTime = 0;
            }
            WorldKit.run(s, 1);
            minX = Math.min(minX, g.x);
            maxX = Math.max(maxX, g.x);
            // y stays at 159 on every tick, so the guard never dropped off its floor.
            assertEquals("stays on the upper floor", 159, g.y);
        }
        assertTrue("walked", maxX - minX > 20);
        // upper floor right of the gap (cols 16-18) up to the wall (col 31)
        assertTrue("short of the gap", minX >= 380);
        // The wall at column 31 starts at x 620, and the guard must stay at least 8 pixels short
        // of it.
        assertTrue("short of the wall", maxX <= 620 - 8);
        assertTrue(g.alive);
    }

    @Test
    public void routeGuardWalksToItsNextRoutePoint() throws Exception {
        GameScreen s = WorldKit.load(2);
        Actor g = s.actors[1];
        assertEquals(13, g.mode);
        WorldKit.run(s, 1);
        // Mode 13 becomes 14 once the guard stands at its route point.
        assertEquals("at point 3 (160,320): on to point 4", 14, g.mode);
        WorldKit.run(s, 1);
        assertEquals(220, g.targetX);
        assertTrue(g.facingRight);
        short x = g.x;
        WorldKit.run(s, 10);
        assertTrue("walks toward x 220", g.x > x);
        assertTrue(g.x <= 220);
    }

    @Test
    public void aDistractedGuardWaitsInModeTwoThenGoesBack() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor g = s.actors[1];
        g.distracted = true;
        WorldKit.run(s, 1);
        assertEquals(2, g.mode);
        assertEquals(1, g.returnMode);
        short x = g.x;
        WorldKit.run(s, 10);
        assertEquals("waits (3 s for type 2)", 2, g.mode);
        assertEquals(x, g.x);
        // A think that is due now ends the wait and restores returnMode 1.
        g.lastThinkTime = s.now - 1;
        WorldKit.run(s, 1);
        assertEquals(1, g.mode);
    }

    /** l1 guard 2 (type 1, mode 0) at x 590 facing left; the player on its floor at x. */
    private static GameScreen facingGuard(int px, int py) throws Exception {
        GameScreen s = WorldKit.load(1);
        WorldKit.place(s.actors[0], px, py);
        // Thinking is held off for a minute so the guard keeps facing left while the player is
        // placed.
        s.actors[2].lastThinkTime = System.currentTimeMillis() + 60000;
        s.actors[2].facingRight = false;
        WorldKit.run(s, 1);
        return s;
    }

    @Test
    public void aGuardSeesOnlyAlongItsFloorInFrontWithGroundBetween() throws Exception {
        // Three places the guard must not notice: behind it at 610, farther left at 450, and at y
        // 205, off its floor line.
        int[][] unseen = {{610, 239}, {450, 239}, {550, 205}};
        for (int[] at : unseen) {
            GameScreen s = facingGuard(at[0], at[1]);
            String where = "player at " + at[0] + "," + at[1];
            assertNull(where, s.actors[0].emote);
            assertEquals(where, 0, s.actors[2].mode);
        }
        GameScreen s = facingGuard(550, 239);
        Actor p = s.actors[0], g = s.actors[2];
        // Seen at 550, the player gets emote 5 and the guard emote 2, and the guard switches to
        // mode 1.
        assertEquals(5, p.emoteId);
        assertSame(s.emoteImages[4], p.emote);
        assertEquals(2, g.emoteId);
        assertSame(s.emoteImages[1], g.emote);
        assertEquals(1, g.mode);
    }

    @Test
    public void aGuardChasesReachesThePlayerAndTheAlarmEndsTheGameOnTime() throws Exception {
        GameScreen s = facingGuard(550, 239);
        Actor g = s.actors[2];
        // Thinking on every tick lets the guard close in quickly; the loop stops once the alarm is
        // on, at most 40 ticks.
        g.lastThinkTime = 0;
        Image im = null;
        for (int i = 0; i < 40 && !s.alarmOn; ++i) {
            im = WorldKit.run(s, 1);
        }
        assertTrue("alarm", s.alarmOn);
        assertTrue("reached", Math.abs(g.x - 550) < 16);
        assertTrue("shake", s.shakeOffset != 0);
        // Samples the HUD 64 pixels in from the right edge (4 plus 60) and 6 down.
        assertEquals("HUD alarm bar", 0xff0000, WorldKit.rgb(im, 240 - 4 - 60, 6));
        for (int i = 0; i < 60; ++i) {
            g.lastThinkTime = 0;
            WorldKit.run(s, 1);
        }
        assertFalse("not before alarmSeconds", s.gameOver);
        assertTrue(g.chasing);
        // The guard checks again whenever it is next beside the player (thinkInterval skipped).
        s.alarmStart = s.now - s.alarmSeconds * 1000L - 1;
        for (int i = 0; i < 60 && !s.gameOver; ++i) {
            g.lastThinkTime = 0;
            WorldKit.run(s, 1);
        }
        assertTrue(s.gameOver);
        assertEquals("!!!!!!!!!!!!", s.statusText);
    }
}
