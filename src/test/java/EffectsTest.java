/*
 * Checks level 1's visual effects by loading it through WorldKit, running ticks and searching
 * painted frames for pixels of a given colour inside screen rectangles. Each rectangle is a world
 * position minus cameraX and cameraY. Ripples are reached by moving the player into the pool, dust
 * by holding DOWN, and emotes by delaying a guard's next think or by moving expiry times into the
 * past.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 4: water ripples, dust particles and timed emotes over actors and girls. */
public class EffectsTest {

    /**
     * Colours searched for by WorldKit.shows.
     */
    private static final int RIPPLE = 0xc0e0ff, DUST = 0xa09080;

    @Test
    public void theWaterSurfaceAroundASwimmerIsDrawnAcrossThePool() throws Exception {
        GameScreen s = WorldKit.load(1);
        Image im = WorldKit.run(s, 1);
        // The whole 240 by 320 screen is searched.
        assertFalse("no ripples on dry land", WorldKit.shows(im, 0, 0, 239, 319, RIPPLE));
        Actor p = s.actors[0];
        WorldKit.place(p, 250, 239);
        // Ticks until the player's surface value reaches 3, giving up after 60 ticks.
        for (int i = 0; i < 60 && p.surface != 3; ++i) {
            WorldKit.run(s, 1);
        }
        im = WorldKit.run(s, 1);
        assertEquals(12, s.waterColumn);
        assertEquals(12, s.waterRow);
        assertEquals("the pool's surface reaches 2 columns each side", 3, s.waterWidth);
        // Row 12 at 20 pixels a row puts the surface at world y 240, shifted by the camera.
        int top = 12 * 20 - s.cameraY, cx = s.cameraX;
        // Column 12 with two columns each side spans columns 10 to 14, world x 200 to 299: ripples
        // at both ends, none at 180-199 or 300-319.
        assertTrue(WorldKit.shows(im, 200 - cx, top, 205 - cx, top + 3, RIPPLE));
        assertTrue(WorldKit.shows(im, 294 - cx, top, 299 - cx, top + 3, RIPPLE));
        assertFalse(WorldKit.shows(im, 180 - cx, top, 199 - cx, top + 3, RIPPLE));
        assertFalse(WorldKit.shows(im, 300 - cx, top, 319 - cx, top + 3, RIPPLE));
    }

    @Test
    public void dustShowsForEightFramesWhileParticlesAreAllowed() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor p = s.actors[0];
        WorldKit.run(s, 1);
        Image im = WorldKit.hold(s, WorldKit.DOWN, 1);
        // The dust box sits around the player's feet, 10 pixels below p.y.
        int x = p.x - s.cameraX, y = p.y + 10 - s.cameraY;
        assertTrue(WorldKit.shows(im, x - 8, y - 8, x + 8, y + 2, DUST));
        // Eight more ticks are enough for the dust to disappear.
        im = WorldKit.run(s, 8);
        assertFalse("gone after its ticks", WorldKit.shows(im, x - 8, y - 8, x + 8, y + 2, DUST));
        // With particleCount 0 no particles are allowed, so holding DOWN again draws no dust
        // anywhere.
        s.particleCount = 0;
        im = WorldKit.hold(s, WorldKit.DOWN, 1);
        assertFalse(WorldKit.shows(im, 0, 0, 239, 319, DUST));
    }

    @Test
    public void emotesOverActorsAndGirlsShowUntilTheyExpire() throws Exception {
        GameScreen s = WorldKit.load(1);
        Actor p = s.actors[0], g = s.actors[2];
        // Seen by guard 2 (facing left at x 590): the player shows emote 5 (1.5 s).
        WorldKit.place(p, 550, 239);
        // Moving the guard's next think a minute ahead stops it from turning away before it sees
        // the player.
        g.lastThinkTime = System.currentTimeMillis() + 60000;
        g.facingRight = false;
        WorldKit.run(s, 12);
        Image im = EmuHarness.paint(s);
        int x = p.x - s.cameraX, head = p.y - p.height - s.cameraY;
        int seen = 0x00c8ff;
        assertTrue(WorldKit.shows(im, x - 20, head - 20, x + 20, head, seen));
        assertTrue(p.emoteEndTime - s.now <= 1500);
        // An expiry in the past is cleared by the next paint, so the paint after that shows no
        // emote.
        p.emoteEndTime = s.now - 1;
        EmuHarness.paint(s);
        assertNull(p.emote);
        im = EmuHarness.paint(s);
        assertFalse(WorldKit.shows(im, x - 20, head - 20, x + 20, head, seen));

        // A girl's icon (5 s by default) bobs over her head until its time is up.
        Enemy girl = s.enemies[1];
        girl.setImage(3);
        // setImage without a duration sets the expiry to 5000 ms after now.
        assertEquals(s.now + 5000, girl.imageExpireTime);
        im = EmuHarness.paint(s);
        int gx = girl.x - s.cameraX, gy = girl.y - s.cameraY;
        assertTrue(WorldKit.shows(im, gx - 20, gy - 70, gx + 20, gy, 0xffa000));
        girl.imageExpireTime = s.now - 1;
        // The first paint clears the expired icon and the second is the one checked.
        EmuHarness.paint(s);
        im = EmuHarness.paint(s);
        assertNull(girl.image);
        assertFalse(WorldKit.shows(im, gx - 20, gy - 70, gx + 20, gy, 0xffa000));
    }
}
