/*
 * Checks the girls (Enemy) on level 1 through rendered pixels and positions. It covers the marker
 * drawn over each girl, how she is drawn facing left, where she lands, and that she moves to a new
 * spot only while out of view. Colours are compared as 24-bit RGB values read through
 * WorldKit.rgb. Girl 0 is the target in these asserts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import java.lang.reflect.Field;

import org.junit.Test;

/** Issue 4, girls (Enemy) on l1: markers, landing, moving only while out of view. */
public class WorldGirlsTest {

    /**
     * These are the target's marker, the other girls' marker and the girls' body fill.
     */
    private static final int TARGET_MARK = 0xffd700, MARK = 0xfafaa0, GIRL = 0xff82c8;

    /**
     * The search box is 41 by 21 pixels, centred on her x and lying 30 to 50 pixels above her
     * feet, in screen coordinates.
     */
    private static boolean marked(GameScreen s, Image im, Enemy girl, int colour) {
        int x = girl.x - s.cameraX, y = girl.y - s.cameraY;
        return WorldKit.shows(im, x - 20, y - 50, x + 20, y - 30, colour);
    }

    @Test
    public void theTargetGirlCarriesHerOwnMarker() throws Exception {
        GameScreen s = WorldKit.load(1);
        assertEquals(0, s.targets[0]);
        Image im = WorldKit.run(s, 1);
        assertTrue(marked(s, im, s.enemies[0], TARGET_MARK));
        assertFalse(marked(s, im, s.enemies[0], MARK));
        assertTrue(marked(s, im, s.enemies[2], MARK));
        assertFalse(marked(s, im, s.enemies[2], TARGET_MARK));
        // Once she is caught, her marker is no longer drawn.
        s.enemies[0].caught = true;
        im = WorldKit.run(s, 1);
        assertFalse("a caught girl has no marker", marked(s, im, s.enemies[0], TARGET_MARK));
    }

    /** Girl 2 painted facing one way: her body's pixels (sheet s2's colour) within 50 of her x. */
    private static int bodyPixels(GameScreen s, boolean facingLeft) throws Exception {
        Enemy girl = s.enemies[2];
        girl.frameDelay = 100; // one frame for both paints
        // facingLeft is private, so it is set by reflection.
        Field facing = Enemy.class.getDeclaredField("facingLeft");
        facing.setAccessible(true);
        facing.setBoolean(girl, facingLeft);
        Image im = WorldKit.run(s, 1);
        int count = 0, x = girl.x - s.cameraX, y = girl.y - s.cameraY;
        // The count covers a 101 by 81 pixel box running from 50 pixels either side of her x up to
        // 80 pixels above her feet.
        for (int px = x - 50; px <= x + 50; ++px) {
            for (int py = y - 80; py <= y; ++py) {
                count += WorldKit.rgb(im, px, py) == GIRL ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aGirlFacingLeftDrawsTheSamePartsMirrored() throws Exception {
        GameScreen s = WorldKit.load(1);
        int right = bodyPixels(s, false);
        assertTrue(right > 0);
        // Mirroring must paint exactly as many body pixels as facing right.
        assertEquals(right, bodyPixels(s, true));
    }

    @Test
    public void aGirlFallsToTheGroundOrOntoAPlatform() throws Exception {
        GameScreen s = WorldKit.load(1);
        Enemy floor = s.enemies[2], bench = s.enemies[1];
        // Starting at y 200, reset drops her to y 239, the last pixel above the lower floor's row
        // 12, which begins at y 240.
        floor.y = 200;
        floor.reset();
        assertEquals("on the lower floor", 239, floor.y);
        // Starting at y 205, she lands at y 219, above the bench's row 11, which begins at y 220.
        // The support value there is 6.
        bench.y = 205;
        bench.reset();
        assertEquals("on the bench (cols 20-22, row 11)", 219, bench.y);
        assertEquals(6, s.supportAt(bench.x, bench.y + 1, -1));
        // Five frames later both girls are still where they landed.
        WorldKit.run(s, 5);
        assertEquals(239, floor.y);
        assertEquals(219, bench.y);
    }

    @Test
    public void girlsMoveToANewSpotOnlyWhileOutOfView() throws Exception {
        GameScreen s = WorldKit.load(1);
        Enemy inView = s.enemies[0], seenThenLeft = s.enemies[3];
        Actor player = s.actors[0];
        short startX = player.x;
        // The player goes below girl 3, so she is seen (painted), then back to the start.
        player.x = seenThenLeft.x;
        WorldKit.run(s, 30);
        // After 30 frames she is within the 40-pixel view margin, so she has been seen.
        assertTrue(s.isInView(seenThenLeft.x, seenThenLeft.y, (short) 40));
        player.x = startX;
        WorldKit.run(s, 30);
        short seenX = inView.x, leftX = seenThenLeft.x;
        // The game loop for 7 s with the camera at x 0 to 240.
        long end = System.currentTimeMillis() + 7000;
        // The move waits on wall-clock time, so the loop runs for 7 real seconds, sleeping 50 ms
        // per frame.
        while (System.currentTimeMillis() < end) {
            WorldKit.run(s, 1);
            Thread.sleep(50);
        }
        assertTrue(s.isInView(inView.x, inView.y, (short) 40));
        // Girl 0 stayed in view for the whole time and so never moved.
        assertEquals("a girl in view stays", seenX, inView.x);
        assertTrue("a girl out of view moves after 5.5 s", seenThenLeft.x != leftX);
    }
}
