/*
 * Checks that the settings, the unlocked level and the current level are stored and read back by a
 * freshly built GameScreen, and that winning a level unlocks the next one. Play.restart builds a
 * new canvas that reads the saved record, but the static settings must first be reset by hand so
 * that what is read back comes from storage. The win tests catch the target girl through
 * catchTarget, step through the won dialog with timed fire presses, and then check the level, the
 * unlock and the drawn goal text.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 2, job 8, and issue 5, job 2: settings and progress are saved, and winning unlocks levels. */
public class SaveTest {
    /** Catches level's target girl with presses; the won dialog is then open. */
    private static void catchTarget(GameScreen s) {
        // The target is the level's first entry in targets. After placing the player beside her,
        // up to 30 fire frames are tried, and the loop stops once she is caught, so a missed catch
        // still ends.
        Enemy girl = s.enemies[s.targets[0]];
        Play.besideGirl(s, s.targets[0]);
        for (int i = 0; i < 30 && !girl.caught; ++i) {
            Play.fire(s);
        }
    }

    static String firstWord(GameScreen s) {
        // The goal text is trimmed and its first space-separated word is returned, so Frame.shows
        // can find the goal by substring.
        return s.goalInfo.trim().split(" ")[0];
    }

    @Test
    public void settingsAndLevelSurviveARestart() throws Exception {
        GameScreen s = Play.atList();
        // These presses open the settings list and toggle each of its three entries once.
        Play.press(s, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
        GameScreen.soundEnabled = false; // a new JVM starts with the defaults
        GameScreen.vibrateEnabled = true;
        GameScreen r = Play.restart();
        assertTrue(GameScreen.soundEnabled);
        assertFalse(GameScreen.vibrateEnabled);
        assertFalse(r.dialogEnabled);
        // No game has been started yet, so nothing is unlocked.
        assertEquals(0, r.unlockedLevel);
        Play.press(r, Play.UP, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE);
        // The reopened settings list shows the values that were read back.
        assertEquals(Arrays.asList("Музыка: вкл", "Вибрация: выкл", "Диалоги: выкл", "Назад"), Play.frame(r).texts);

        Play.press(r, Play.SOFT_RIGHT, Play.UP, Play.UP, Play.FIRE, Play.FIRE); // back, new game, yes
        assertEquals(1, r.state);
        r = Play.restart();
        // Starting a new game alone saves level 1 as unlocked and current.
        assertEquals("new game unlocks level 1", 1, r.unlockedLevel);
        assertEquals(1, r.levelNo);
    }

    @Test
    public void winningOpensTheFaceDialogThenTheNextLevelUnlockedAndSaved() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        catchTarget(s);
        // With dialogs on, the catch opens the won dialog, and the face shown is loaded at the
        // width of the first girl's portrait image.
        assertEquals("won dialog", 3, s.gameState);
        assertEquals(5, s.dialogId);
        assertNotNull("her face", s.faceImage);
        assertEquals(s.faceImage.getWidth(), javax.microedition.lcdui.Image.createImage("/im_fase_girl_1.png").getWidth());
        Play.Frame f = Play.frame(s);
        assertTrue("the goal", f.shows(firstWord(s)));
        assertFalse("the face replaces the title", f.shows("Уровень 1"));
        // The first press comes five frames after the dialog opened and is ignored. The second
        // comes twelve frames after it and is accepted.
        Play.run(s, 5);
        Play.fire(s);
        assertEquals("fire needs more than 10 ticks", 3, s.gameState);
        Play.run(s, 6);
        Play.fire(s);
        // Accepting the dialog moves to level 2, saves it as unlocked, and waits for a key before
        // play resumes.
        assertEquals(2, s.levelNo);
        assertEquals(2, s.unlockedLevel);
        assertEquals("the next level waits for a key", 1, s.gameState);
        f = Play.frame(s);
        assertTrue(f.shows("Уровень 2"));
        assertTrue(f.shows(firstWord(s)));

        GameScreen r = Play.restart();
        assertEquals(2, r.unlockedLevel);
        assertEquals(2, r.levelNo);
        Play.press(r, Play.FIRE, Play.FIRE); // the list's cursor starts on the level list
        // The level list holds only the unlocked levels 1 and 2, plus a back entry.
        assertEquals(Arrays.asList("Уровень 1", "Уровень 2", "Назад"), Play.frame(r).texts);
        Play.press(r, Play.FIRE); // the cursor is on the saved level
        assertEquals(1, r.state);
        assertEquals(2, r.levelNo);
        // Level 2's map has 24 columns, so the saved level really was loaded.
        assertEquals(24, r.columns);
    }

    @Test
    public void withDialogsOffTheWonDialogIsSkipped() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        // The dialogs setting is flipped from its default of on to off before the catch.
        s.carryOut("dialog_on_of");
        catchTarget(s);
        // One frame later the next level is already running and no face was loaded.
        Play.run(s, 1);
        assertEquals(2, s.levelNo);
        assertNull(s.faceImage);
    }

    @Test
    public void afterTheLastLevelTheEndingScrollsByItselfInTheStartMenu() throws Exception {
        GameScreen s = Play.atList();
        Play.newGame(s);
        Play.level(s, 2);
        catchTarget(s);
        // Eleven frames pass the dialog's tick limit, so the next fire press is accepted.
        Play.run(s, 11);
        Play.fire(s);
        // Winning the last level sets finished, returns to the start menu and unloads the level.
        assertTrue(s.finished);
        assertEquals(0, s.state);
        assertFalse(s.levelLoaded);
        assertFalse("starts on blank lines", Play.frame(s).shows("Спасибо"));
        Play.press(s, Play.DOWN, Play.DOWN, Play.UP); // keys do not scroll it
        boolean shown = false;
        // This loop only paints and never ticks. It allows up to 300 paints for the closing line
        // to scroll into view.
        for (int i = 0; i < 300 && !shown; ++i) {
            shown = Play.frame(s).shows("Спасибо, что играли!");
        }
        assertTrue("the ending scrolled into view", shown);
        Play.press(s, Play.FIRE);
        assertFalse(s.finished);
        // FIRE clears finished, and the start menu now has no resume entry.
        assertEquals(Arrays.asList("Новая игра", "Уровни", "Другие игры", "Настройки"), Play.frame(s).texts);
    }
}
