/*
 * Checks level loading, the player's movement and physics, the loss of lives and the continue
 * action. WorldKit starts a level as the menus do, holds keys across ticked and painted frames,
 * and reads colours from the returned image. Positions are pixels: cells are 20 pixels square, and
 * an actor's y is its feet, one pixel above the row it stands on, so y 239 rests on row 12.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 3: levels start and run, the player moves through them (keys, tick, paint). */
public class WorldTest {

    /**
     * These are the fill colours of the player, a guard and a girl, sampled 10 pixels above an
     * actor's feet.
     */
    private static final int PLAYER = 0x3c78ff, GUARD = 0xdc2828, GIRL = 0xff82c8;

    @Test
    public void startGameLoadsTheChosenLevelWithEveryoneOnScreen() throws Exception {
        // Level 2 is a 24 by 24 map. The player starts at (50,439), actor 1 is a guard of type 3,
        // and there are three girls and one lift.
        GameScreen s = WorldKit.load(2);
        assertEquals(1, s.state);
        assertEquals(24, s.columns);
        assertEquals(24, s.rows);
        Actor p = s.actors[0], g = s.actors[1];
        assertEquals(50, p.x);
        assertEquals(439, p.y);
        assertEquals(3, g.type);
        assertEquals(3, s.enemyCount);
        assertEquals(1, s.liftCount);
        // Once a frame has been painted, each figure's screen pixel is its map position minus the
        // camera.
        Image im = WorldKit.run(s, 1);
        int cx = s.cameraX, cy = s.cameraY;
        assertEquals(PLAYER, WorldKit.rgb(im, p.x - cx, p.y - cy - 10));
        assertEquals(GUARD, WorldKit.rgb(im, g.x - cx, g.y - cy - 10));
        Enemy girl = s.enemies[0];
        assertEquals(GIRL, WorldKit.rgb(im, girl.x - cx, girl.y - cy - 10));
    }

    @Test
    public void playerWalksBothWaysStopsAtTheWallJumpsFallsAndLands() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor p = s.actors[0];
        // Five frames of RIGHT take the player past x 60 from the start x of 50.
        WorldKit.hold(s, WorldKit.RIGHT, 5);
        assertTrue("walks right", p.x > 60);
        // Column 0 is wall, so after 40 frames left the player rests with x between 20 and 39, and
        // five more frames leave x unchanged.
        WorldKit.hold(s, WorldKit.LEFT, 40);
        short atWall = p.x;
        WorldKit.hold(s, WorldKit.LEFT, 5);
        assertEquals("stops at the wall", atWall, p.x);
        assertTrue("left wall is column 0", atWall >= 20 && atWall < 40);
        assertEquals(239, p.y);

        // UP held for one frame starts a jump. Three frames later the player is more than a cell
        // higher, and after 20 more frames has landed with velocityY reading 1.
        s.keyPressed(WorldKit.UP);
        WorldKit.run(s, 1);
        s.keyReleased(WorldKit.UP);
        WorldKit.run(s, 3);
        assertTrue("jumps", p.y < 239 - 20);
        WorldKit.run(s, 20);
        assertEquals("lands", 239, p.y);
        assertEquals(1, p.velocityY);

        // Into the two-row pit (cols 23-26): a short fall lands alive on its floor.
        WorldKit.place(p, 450, 239);
        // From column 22, walking right drops into the pit, and the player lands on its floor at y
        // 279, two rows below, without losing a life.
        WorldKit.hold(s, WorldKit.RIGHT, 15);
        WorldKit.run(s, 20);
        assertEquals(279, p.y);
        assertTrue(p.x > 460 && p.x < 540);
        assertTrue(p.alive);
        assertEquals(3, s.lives);
    }

    @Test
    public void playerClimbsTheLadderHangsAndSwims() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor p = s.actors[0];
        // x 120 is in column 6, inside the ladder, which starts at x 100. Holding UP grabs it:
        // surface 1, animation 15.
        WorldKit.place(p, 120, 239);
        WorldKit.run(s, 1);
        WorldKit.hold(s, WorldKit.UP, 3);
        assertEquals("on the ladder", 1, p.surface);
        assertEquals(15, p.anim);
        s.keyPressed(WorldKit.UP);
        // Climbing runs for up to 60 frames, until the player leaves the ladder at the upper
        // floor, y 159, above row 8.
        for (int i = 0; i < 60 && p.surface == 1; ++i) {
            WorldKit.run(s, 1);
        }
        s.keyReleased(WorldKit.UP);
        WorldKit.run(s, 5);
        assertEquals("up on the upper floor", 159, p.y);
        assertEquals(0, p.surface);
        // DOWN grabs the ladder again, and 60 frames of DOWN bring the player back to y 239.
        WorldKit.hold(s, WorldKit.DOWN, 3);
        assertEquals(1, p.surface);
        assertTrue(p.y > 159);
        WorldKit.hold(s, WorldKit.DOWN, 60);
        assertEquals("back down", 239, p.y);

        // Hang bar (cols 10-15, rows 3-4) over the upper floor: jump to it, move along it.
        WorldKit.place(p, 250, 159);
        // Two frames let the player settle before the jump. Ten frames after it the player hangs
        // (surface 2, animation 17), and moving right keeps y the same.
        WorldKit.run(s, 2);
        s.keyPressed(WorldKit.UP);
        WorldKit.run(s, 1);
        s.keyReleased(WorldKit.UP);
        WorldKit.run(s, 10);
        assertEquals("hanging", 2, p.surface);
        assertEquals(17, p.anim);
        short hangY = p.y, hangX = p.x;
        WorldKit.hold(s, WorldKit.RIGHT, 5);
        assertTrue("moves along the bar", p.x > hangX);
        assertEquals(hangY, p.y);

        // The pool (cols 10-14, rows 12-14): walk in from the left floor, swim, jump out left.
        s = WorldKit.load(1);
        p = s.actors[0];
        // x 185 is in column 9, just left of the pool. Walking right with up to 60 extra frames
        // ends in the water, with surface 3 and y below the floor.
        WorldKit.place(p, 185, 239);
        WorldKit.hold(s, WorldKit.RIGHT, 9);
        for (int i = 0; i < 60 && p.surface != 3; ++i) {
            WorldKit.run(s, 1);
        }
        assertEquals("swimming", 3, p.surface);
        assertEquals(11, p.anim);
        assertTrue(p.y > 239);
        // UP and LEFT pressed together leave the water within one frame. LEFT then stays held for
        // 15 more frames so the player lands left of the pool.
        s.keyPressed(WorldKit.UP);
        s.keyPressed(WorldKit.LEFT);
        WorldKit.run(s, 1);
        s.keyReleased(WorldKit.UP);
        assertEquals("jumped out", 0, p.surface);
        WorldKit.run(s, 15);
        s.keyReleased(WorldKit.LEFT);
        WorldKit.run(s, 10);
        assertEquals("on the floor left of the pool", 239, p.y);
        assertTrue(p.x < 200);
        assertEquals(0, p.surface);
    }

    @Test
    public void aLongFallKillsAndCostsALife() throws Exception {
        GameScreen s = WorldKit.load(2);
        Actor p = s.actors[0];
        // The right end of the ledge (row 6, cols 15-20); cols 21-22 drop to the floor at row 22.
        WorldKit.place(p, 410, 119);
        // From x 410, six frames right walk off the ledge. The fall from y 119 to the floor at 439
        // is long enough to kill: alive is cleared, death cause 1, animation 21, and lives drop
        // from 3 to 2.
        WorldKit.hold(s, WorldKit.RIGHT, 6);
        WorldKit.run(s, 30);
        assertEquals(439, p.y);
        assertFalse(p.alive);
        assertEquals(1, s.deathCause);
        assertEquals(21, p.anim);
        assertEquals(2, s.lives);
    }

    @Test
    public void continueStartsTheSavedLevel() throws Exception {
        // saveProgress stores level 2. A new GameScreen opens on the start menu, and "continue"
        // loads that level with the player at its start spot.
        GameScreen s = EmuHarness.screen();
        s.levelNo = 2;
        s.saveProgress();
        GameScreen restarted = new GameScreen();
        assertEquals(0, restarted.state);
        restarted.carryOut("continue");
        assertEquals(1, restarted.state);
        assertEquals(2, restarted.levelNo);
        assertEquals(24, restarted.columns);
        assertEquals(50, restarted.actors[0].x);
        assertEquals(439, restarted.actors[0].y);
    }
}
