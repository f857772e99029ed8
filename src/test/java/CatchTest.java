/*
 * Drives the running game through Play to check catching a girl: fire beside her starts a catch,
 * each further press widens the bar that bar() reads from the painted frame, and either enough
 * presses finish the catch or moving away ends it early. Sound, vibration and Music.vibrateUntil
 * are static, so each test sets them before acting instead of relying on earlier tests. Every test
 * follows the same order: the list, a new game, the player placed beside a girl, then fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5, jobs 1 and 5: catching a girl, the catch bar, her sound, vibration and release. */
public class CatchTest {
    /**
     * Colours of the bar's fill and of its back, searched in the frame at a size of 4.
     */
    private static final int BAR = 0xff4080, BAR_BACK = 0x400000;

    /** Width of the filled catch bar in the frame, -1 without a bar. */
    private static int bar(GameScreen s) {
        Play.Frame f = Play.frame(s);
        // Without the back rectangle there is no bar, and -1 is returned before the fill is looked
        // up.
        if (f.rects(BAR_BACK, 4).isEmpty()) {
            return -1;
        }
        // Element 2 of the first fill rectangle found is read as its width.
        return f.rects(BAR, 4).get(0)[2];
    }

    @Test
    public void fireBesideGirlStartsACatchThatPressesFeedUntilSheIsCaught() throws Exception {
        GameScreen s = Play.atList();
        // Both flags are static and outlive the test, so they are set here rather than taken from
        // whatever test ran before.
        GameScreen.soundEnabled = true;
        GameScreen.vibrateEnabled = true;
        Play.newGame(s);
        Actor p = Play.besideGirl(s, 2); // not the target
        Enemy girl = s.enemies[2];
        // Starting at 3 makes the later check of 15 show that the catch changed her points.
        girl.points = 3;
        // Cleared so that the later check of a value above 0 can only pass if this catch vibrated.
        Music.vibrateUntil = 0;
        assertEquals(-1, bar(s));

        Play.fire(s);
        assertEquals("catch animation", 23, p.anim);
        assertTrue(girl.held);
        // stats[0] is 1 after this start and 2 by the end of the test, once she is caught.
        assertEquals(1, s.stats[0]);
        assertEquals("her sound", 2, Music.currentTrack);
        assertTrue(Play.started(2));
        assertTrue("vibrated", Music.vibrateUntil > 0);
        assertTrue("the setting stays", GameScreen.vibrateEnabled);
        int first = bar(s);
        // 24 is taken as the full bar width; the first fill must be narrower.
        assertTrue(first >= 0 && first < 24);

        Play.fire(s);
        assertTrue("a press feeds the bar", bar(s) > first);
        // At most 30 more presses, and the loop stops as soon as caught is set.
        for (int i = 0; i < 30 && !girl.caught; ++i) {
            Play.fire(s);
        }
        assertTrue("caught: she loses her marker", girl.caught);
        assertFalse(girl.held);
        assertEquals(15, girl.points);
        assertSame(s.emoteImages[6], girl.image);
        assertSame(s.emoteImages[0], p.emote);
        assertEquals("not the target: play goes on", 0, s.gameState);
        // Two ticks let the bar leave the frame.
        Play.run(s, 2);
        assertEquals("bar gone", -1, bar(s));
        assertEquals(2, s.stats[0]);
    }

    @Test
    public void walkingAwayReleasesHerWithTheEmotesForHowFarTheCatchGot() throws Exception {
        GameScreen s = Play.atList();
        Actor p = Play.newGame(s);
        Play.besideGirl(s, 2);
        Enemy girl = s.enemies[2];
        Play.fire(s);
        Play.press(s, Play.RIGHT);
        Play.run(s, 1);
        assertFalse(girl.held);
        assertFalse(girl.caught);
        assertNotEquals(23, p.anim);
        // The fill never reached three quarters, so the player gets emote 9 and the girl emote 8.
        assertSame("short of three quarters", s.emoteImages[9], p.emote);
        assertSame(s.emoteImages[8], girl.image);
        Play.run(s, 2);
        assertEquals(-1, bar(s));

        // She shows an icon now, so canCatch refuses her.
        int stats = s.stats[0];
        Play.besideGirl(s, 2);
        Play.fire(s);
        assertNotEquals(23, p.anim);
        assertFalse(girl.held);
        assertEquals(stats, s.stats[0]);

        // Past three quarters of her catchTime, another girl.
        Play.besideGirl(s, 0);
        girl = s.enemies[0];
        Play.fire(s);
        int filled = bar(s);
        // Presses until the fill reaches 19 of 24 pixels, just past three quarters (18), capped at
        // 30 presses.
        for (int i = 0; i < 30 && filled < 19; ++i) {
            Play.fire(s);
            filled = bar(s);
        }
        // Still below 24, so moving away ends the catch before she is caught, this time with
        // emotes 10 and 2.
        assertTrue(filled >= 19 && filled < 24);
        Play.press(s, Play.LEFT);
        Play.run(s, 1);
        assertFalse(girl.held);
        assertFalse(girl.caught);
        assertSame(s.emoteImages[10], p.emote);
        assertSame(s.emoteImages[2], girl.image);
        // gameState 0 means play goes on, as in the first test.
        assertEquals(0, s.gameState);
    }

    @Test
    public void withMusicAndVibrationOffACatchIsSilentAndStill() throws Exception {
        GameScreen s = Play.atList(); // "without sound"
        // The flag is static and may still be true from an earlier test, so it is switched off
        // here.
        GameScreen.vibrateEnabled = false;
        Actor p = Play.newGame(s);
        Play.besideGirl(s, 2);
        Music.vibrateUntil = 0;
        Play.fire(s);
        Play.fire(s);
        // The catch itself runs; only its sound and vibration are missing.
        assertEquals(23, p.anim);
        assertFalse("no sound", Play.started(2));
        assertEquals("no vibration", 0, Music.vibrateUntil);
        assertFalse(GameScreen.vibrateEnabled);
    }
}
