/*
 * Checks the in-game pause menu that the left soft key opens, and the start menu's resume entry,
 * by driving a headless GameScreen with Play's key presses, ticks and recorded frames. Each test
 * first builds a first start answered without sound, begins a new game, and then asserts on
 * GameScreen.state: 0 is the start menu, 1 is play and 2 is the pause menu. The sound and
 * vibration settings are static fields, so Play.fresh resets them before every test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 5, jobs 4 and 5: the pause menu "st1" over the game, and the start menu's resume. */
public class PauseTest {
    @Test
    public void leftSoftKeyPausesAndResumeGoesOn() throws Exception {
        GameScreen s = Play.atList();
        Actor p = Play.newGame(s);
        Play.press(s, Play.SOFT_LEFT);
        assertEquals(2, s.state);
        Play.Frame f = Play.frame(s);
        // Music reads off because atList answered the sound question without sound, and vibration
        // reads on from fresh's defaults.
        assertEquals(Arrays.asList("Продолжить", "Музыка: выкл", "Вибрация: вкл", "Диалоги: вкл"), f.texts);
        short x = p.x;
        // RIGHT is held through five ticked frames while paused, yet x must not change.
        s.keyPressed(Play.RIGHT);
        Play.run(s, 5);
        assertEquals("the level stands still", x, p.x);
        s.keyReleased(Play.RIGHT);
        // FIRE on the first entry resumes play. The same actors[0] object proves that the level
        // was not rebuilt.
        Play.press(s, Play.FIRE);
        assertEquals(1, s.state);
        assertSame(p, s.actors[0]);
        s.keyPressed(Play.RIGHT);
        Play.run(s, 5);
        s.keyReleased(Play.RIGHT);
        assertTrue("plays on", p.x > x);
    }

    @Test
    public void pauseMenuTogglesTheSettingsWithTheirStateWords() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        // Each DOWN then FIRE moves to the next setting and flips it, so music goes off to on,
        // vibration on to off and dialogs on to off.
        Play.press(s, Play.SOFT_LEFT, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertFalse(GameScreen.vibrateEnabled);
        assertFalse(s.dialogEnabled);
        assertEquals(Arrays.asList("Продолжить", "Музыка: вкл", "Вибрация: выкл", "Диалоги: выкл"), Play.frame(s).texts);
        // Music is now on, but while paused the track at index maxSounds in Music.players, the one
        // the start menu plays, must stay stopped.
        assertFalse("no menu music over the game", Play.started(GameScreen.maxSounds));
        assertEquals(2, s.state);
    }

    @Test
    public void restartAsksFirstThenStartsTheLevelAgain() throws Exception {
        GameScreen s = Play.atList();
        Actor p = Play.newGame(s);
        // Four DOWNs from the resume entry reach the restart entry, which asks before acting.
        Play.press(s, Play.SOFT_LEFT, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(Arrays.asList("Заново?", "Да", "Нет"), Play.frame(s).texts);
        Play.press(s, Play.FIRE); // "no" is the default
        assertEquals(2, s.state);
        assertTrue("the list shows the entry the cursor is back on", Play.frame(s).shows("Заново"));
        // FIRE opens the question again, UP moves to yes, and FIRE confirms it.
        Play.press(s, Play.FIRE, Play.UP, Play.FIRE);
        assertEquals(1, s.state);
        // A new actor at the start x of 50 and lives back at 3 show that the level was built
        // again.
        assertNotSame(p, s.actors[0]);
        assertEquals(50, s.actors[0].x);
        assertEquals(3, s.lives);
    }

    @Test
    public void startMenuFromPausePlaysMenuMusicAndItsResumeReturnsToTheGame() throws Exception {
        GameScreen s = Play.atList();
        Actor p = Play.newGame(s);
        p.x = 90;
        Play.press(s, Play.SOFT_LEFT, Play.DOWN, Play.FIRE); // music on
        Play.press(s, Play.UP, Play.UP, Play.UP, Play.FIRE); // 1 -> 0 -> wraps to 6 -> 5
        assertEquals(Arrays.asList("Главное меню?", "Да", "Нет"), Play.frame(s).texts);
        // On this question a single FIRE leaves for the start menu, where restart's question kept
        // the pause.
        Play.press(s, Play.FIRE);
        assertEquals(0, s.state);
        assertTrue("menu music", Play.started(GameScreen.maxSounds));
        assertEquals(Arrays.asList("Новая игра", "Уровни", "Продолжить", "Другие игры"), Play.frame(s).texts);
        Play.press(s, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(1, s.state);
        // The same actor, still at the x of 90 set before pausing, shows that resume keeps the
        // game as it was.
        assertSame("the same game", p, s.actors[0]);
        assertEquals(90, p.x);
        // One more frame stays in play, so no pause is left pending after the resume.
        Play.run(s, 1);
        assertEquals(1, s.state);
    }

    @Test
    public void exitAsksFirstThenEnds() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        // UP from the first entry wraps to the last one, exit.
        Play.press(s, Play.SOFT_LEFT, Play.UP, Play.FIRE);
        assertEquals(Arrays.asList("Выход?", "Да", "Нет"), Play.frame(s).texts);
        assertTrue(s.running);
        // Confirming clears running.
        Play.press(s, Play.FIRE);
        assertFalse(s.running);
    }
}
