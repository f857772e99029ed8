/*
 * Checks level 2's lift by placing actors with WorldKit, pressing keys and ticking until the car's
 * travel returns to 0. level2 first moves the guard out of the way, and ride loops over ticks
 * because the car moves during painting. The tests cover riding between the two stops, calling the
 * car with fire while its cooldown queues the call, a route guard riding on its own, and death
 * when pinned between lift tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4, lifts (l2: car at column 11, stops with floors at rows 22 and 16, y 439 and 319). */
public class LiftTest {

    /** Paints (the car moves in paint) with ticks between until the car stops. */
    private static void ride(GameScreen s, Elevator lift) {
        // travel 0 means the car stands still; 20 ticks is the cap.
        for (int i = 0; i < 20 && lift.travel != 0; ++i) {
            WorldKit.run(s, 1);
        }
    }

    /** l2 with its guard shut in the room behind the closed door, away from the shaft. */
    private static GameScreen level2() throws Exception {
        GameScreen s = WorldKit.load(2);
        // x 60 on y 319 puts the guard in the room away from the shaft.
        WorldKit.place(s.actors[1], 60, 319);
        return s;
    }

    @Test
    public void upAndDownInTheCarRideOneStopAtATime() throws Exception {
        GameScreen s = level2();
        Elevator lift = s.lifts[0];
        Actor p = s.actors[0];
        // x 220 is column 11 at 20 pixels a column, on the lower stop at y 439.
        WorldKit.place(p, 220, 439);
        WorldKit.run(s, 1);
        WorldKit.hold(s, WorldKit.DOWN, 1);
        assertEquals("no stop below the lowest", 0, lift.travel);
        WorldKit.hold(s, WorldKit.UP, 1);
        assertTrue("moving up", lift.travel > 0);
        assertTrue("riding", p.hidden);
        ride(s, lift);
        assertEquals(319, lift.y);
        assertEquals(319, p.y);
        assertFalse(p.hidden);
        assertTrue("the camera keeps the rider in view", p.y - s.cameraY > 0 && p.y - s.cameraY < 320);
        WorldKit.run(s, 3);
        assertEquals("stands on the upper floor", 319, p.y);
        WorldKit.hold(s, WorldKit.UP, 1);
        assertEquals("no stop above the upper one", 0, lift.travel);
        WorldKit.run(s, 20);
        assertEquals(319, p.y);
        // With the level 240 pixels wide, the loop below checks on every tick that the car stays
        // on screen as it goes down.
        s.levelWidth = 240; // as on a map of 12 columns by 24 rows
        WorldKit.hold(s, WorldKit.DOWN, 1);
        for (int i = 0; i < 20 && lift.travel != 0; ++i) {
            WorldKit.run(s, 1);
            assertTrue("the camera follows the car down", lift.y - s.cameraY > 0 && lift.y - s.cameraY <= 320);
        }
        assertEquals(439, lift.y);
        assertEquals(439, p.y);
        WorldKit.hold(s, WorldKit.UP, 1);
        ride(s, lift);
        assertEquals("the stops survive a round trip", 319, lift.y);
    }

    @Test
    public void fireAtTheCallTileCallsTheLiftQueuedUntilTheCooldownHasPassed() throws Exception {
        GameScreen s = level2();
        Elevator lift = s.lifts[0];
        Actor p = s.actors[0];
        // On the upper floor left of the shaft, facing its call tile (10,15).
        WorldKit.place(p, 190, 319);
        p.facingRight = true;
        WorldKit.run(s, 1);
        WorldKit.hold(s, WorldKit.FIRE, 1);
        // Loading the level starts the cooldown, so a call made straight away is kept in pending
        // instead of moving the car.
        assertEquals("within the cooldown after loading: queued", 0, lift.travel);
        assertNotNull(lift.pending);
        WorldKit.run(s, 3);
        assertEquals(0, lift.travel);
        // Moving lastTime back past the cooldown lets the next tick serve the queued call.
        lift.lastTime = s.now - lift.cooldown - 1;
        WorldKit.run(s, 1);
        assertNull(lift.pending);
        assertTrue("comes up to the caller's floor", lift.travel > 0);
        ride(s, lift);
        assertEquals(319, lift.y);
        // x still 190 shows that the caller stayed outside the car.
        assertEquals("the caller did not ride", 190, p.x);
        assertEquals(319, p.y);
        assertFalse(p.hidden);
    }

    @Test
    public void aRouteGuardCallsAndRidesTheLift() throws Exception {
        GameScreen s = WorldKit.load(2);
        Actor g = s.actors[1];
        Elevator lift = s.lifts[0];
        boolean rode = false;
        long end = System.currentTimeMillis() + 20000;
        // Loops in real time, up to 20 s with 20 ms pauses, until guard and car are both at y 439
        // after a hidden ride downward.
        while (System.currentTimeMillis() < end && !(g.y == 439 && lift.y == 439 && rode)) {
            if (g.aiPhase == 0) {
                g.lastThinkTime = 0;
            }
            WorldKit.run(s, 1);
            // Being hidden while travel is below 0 counts as riding down.
            rode |= g.hidden && lift.travel < 0;
            Thread.sleep(20);
        }
        assertTrue("rode down hidden in the car", rode);
        assertEquals(439, g.y);
        assertEquals(439, lift.y);
        assertTrue(g.alive);
    }

    @Test
    public void aPlayerPinnedBetweenLiftTilesIsPulledToTheLiftAndDies() throws Exception {
        GameScreen s = WorldKit.load(2);
        Actor p = s.actors[0];
        // Both sides and the cell below carry flag 9 = 1 (tile type 6), as under a lift car.
        for (int row = 19; row <= 20; ++row) {
            // tileMap is indexed by column, then row.
            s.tileMap[10][row] = 6;
            s.tileMap[11][row] = 6;
        }
        // x 212 lies in column 10 (x 200 to 219).
        WorldKit.place(p, 212, 399);
        WorldKit.run(s, 1);
        assertFalse(p.alive);
        assertEquals(21, p.anim);
        // Pulled to x 220, where column 11 of the lift starts.
        assertEquals(220, p.x);
        // A pinned death is cause 2 and costs a life, leaving 2 of 3.
        assertEquals(2, s.deathCause);
        assertEquals(2, s.lives);
    }
}
