import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 5, job 3: a death costs a life; the level restarts while lives remain, else the game ends. */
public class LoseTest {
    /** Drops the player from the top of level 2's open shaft (column 21) to the ground floor. */
    private static Actor longFall(GameScreen s) {
        Actor p = s.actors[0];
        p.x = 430;
        p.y = 30;
        Play.run(s, 30);
        return p;
    }

    /** Ticks until the level starts again or the start menu opens. */
    private static void waitOut(GameScreen s, Actor dead) {
        for (int i = 0; i < 80 && s.actors[0] == dead && s.state == 1; ++i) {
            Play.run(s, 1);
        }
    }

    @Test
    public void aDeadlyFallCostsALifeAndRestartsTheLevel() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        Play.level(s, 2);
        assertEquals(3, Play.frame(s).rects(0xff4080, 8).size());
        long before = System.currentTimeMillis();
        Actor p = longFall(s);
        assertFalse(p.alive);
        assertEquals("death animation", 21, p.anim);
        assertEquals(1, s.deathCause);
        assertTrue(s.deathTime >= before);
        assertEquals(2, s.lives);
        assertEquals("the HUD shows the lives left", 2, Play.frame(s).rects(0xff4080, 8).size());
        waitOut(s, p);
        Actor again = s.actors[0];
        assertNotSame("level started again", p, again);
        assertEquals(1, s.state);
        assertEquals(2, s.lives);
        assertTrue(again.alive);
        assertEquals(50, again.x);
        assertFalse(s.gameOver);
    }

    @Test
    public void theLastLifeEndsTheGameInTheStartMenu() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        Play.level(s, 2);
        for (int life = 3; life > 0; --life) {
            assertEquals(1, s.state);
            Actor p = longFall(s);
            assertEquals(life - 1, s.lives);
            waitOut(s, p);
        }
        assertEquals("start menu", 0, s.state);
        Play.Frame f = Play.frame(s);
        assertTrue(f.shows("Новая игра"));
        assertFalse("nothing to resume", f.shows("Продолжить"));
        assertFalse(s.levelLoaded);
    }

    @Test
    public void theAlarmsGameOverEndsTheGameWithLivesLeft() throws Exception {
        GameScreen s = Play.atList();
        Actor p = Play.newGame(s);
        s.gameOver = true; // what raiseAlarm sets once alarmSeconds have passed
        waitOut(s, p);
        assertEquals(0, s.state);
        assertEquals(3, s.lives);
        assertFalse(Play.frame(s).shows("Продолжить"));
    }
}
