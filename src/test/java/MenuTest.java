/*
 * Walks the start menu and its sub-screens by pressing keys through Play and reading the texts of
 * the painted frame. The cursor skips entries hidden by flags (levels, resume, more games) and
 * wraps past either end, so each key sequence depends on which entries are visible. Some actions
 * reach EmuHarness: more games records a platform request, and exit or a successful request clears
 * running. Tests set running to true first so that this change can be seen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 2, jobs 1 to 7: the start menu "st0" as GameScreen carries out its actions. */
public class MenuTest {
    /**
     * Expected address for the more-games request and for the text shown when the request fails.
     */
    private static final String URL = "http://localhost/games";

    @Test
    public void soundQuestionLeadsToListAndStartsMenuMusicOnlyWithSound() throws Exception {
        GameScreen s = Play.fresh();
        assertEquals(Arrays.asList("Со звуком", "Без звука"), Play.frame(s).texts);
        Play.press(s, Play.FIRE); // the cursor starts on "without sound"
        assertFalse(GameScreen.soundEnabled);
        // Track maxSounds is the menu music, started only with sound on.
        assertFalse(Play.started(GameScreen.maxSounds));
        assertTrue(Play.frame(s).shows("Новая игра"));

        s = Play.fresh();
        // UP moves the cursor from "without sound" to "with sound".
        Play.press(s, Play.UP, Play.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(GameScreen.maxSounds, Music.currentTrack);
        assertTrue("/mm.mid started", Play.started(GameScreen.maxSounds));
        assertTrue(Play.frame(s).shows("Новая игра"));
    }

    @Test
    public void listWrapsAndSkipsEntriesHiddenByTheFlags() throws Exception {
        GameScreen s = Play.atList();
        // Remembered so the end of the test can show that no request was made.
        int requests = EmuHarness.platformRequests.size();
        // No level reached, no game loaded: the level list and resume are hidden.
        assertEquals(Arrays.asList("Новая игра", "Другие игры", "Настройки", "Помощь"), Play.frame(s).texts);
        Play.press(s, Play.DOWN, Play.DOWN, Play.FIRE); // 0 -> 3 -> 4, the options
        assertTrue(Play.frame(s).shows("Музыка"));
        Play.press(s, Play.SOFT_RIGHT); // back
        Play.press(s, Play.UP, Play.UP, Play.UP, Play.UP, Play.UP); // 4 -> 3 -> 0 -> wraps to 7 -> 6 -> 5
        Play.press(s, Play.FIRE);
        assertTrue("help opened", Play.frame(s).shows("Что делать"));
        // Fire closes the help.
        Play.press(s, Play.FIRE);

        // With a game loaded, a level reached and no URL, back in the start menu from the pause menu.
        s = Play.atList();
        // With hasUrl false, "more games" is hidden too.
        s.hasUrl = false;
        Play.newGame(s);
        Play.press(s, Play.SOFT_LEFT, Play.UP, Play.UP, Play.FIRE, Play.FIRE); // "main menu", yes
        assertEquals(0, s.state);
        assertEquals(Arrays.asList("Новая игра", "Уровни", "Продолжить", "Настройки"), Play.frame(s).texts);
        Play.press(s, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE); // 1, 2, then 4: "more games" is skipped
        assertTrue(Play.frame(s).shows("Музыка"));
        // The request count is unchanged, so no URL was requested.
        assertEquals(requests, EmuHarness.platformRequests.size());
    }

    @Test
    public void optionsToggleEachSettingWithItsStateWord() throws Exception {
        GameScreen s = Play.atList();
        // Entries 1 and 2 are hidden, so two DOWN presses go from 0 to 3 to 4, the options.
        Play.press(s, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(Arrays.asList("Музыка: выкл", "Вибрация: вкл", "Диалоги: вкл", "Назад"), Play.frame(s).texts);
        Play.press(s, Play.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertTrue(Play.started(GameScreen.maxSounds));
        assertTrue(Play.frame(s).shows("Музыка: вкл"));
        Play.press(s, Play.FIRE);
        assertFalse(GameScreen.soundEnabled);
        assertFalse("music stops", Play.started(GameScreen.maxSounds));
        // DOWN to vibration and toggle it, then DOWN to dialogs and toggle them.
        Play.press(s, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE);
        assertFalse(GameScreen.vibrateEnabled);
        assertFalse(s.dialogEnabled);
        assertEquals(Arrays.asList("Музыка: выкл", "Вибрация: выкл", "Диалоги: выкл", "Назад"), Play.frame(s).texts);
        // The fourth line, "back", returns to the list.
        Play.press(s, Play.DOWN, Play.FIRE);
        assertTrue(Play.frame(s).shows("Новая игра"));
    }

    @Test
    public void helpAndAboutShowTheirWrappedTextAndScroll() throws Exception {
        GameScreen s = Play.atList();
        Play.press(s, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE); // entry 5
        Play.Frame f = Play.frame(s);
        assertTrue(f.shows("Помощь"));
        assertTrue(f.shows("Что делать"));
        assertFalse(f.shows("пауза"));
        // Every wrapped line must fit within the screen minus both margins and 20 pixels for the
        // scroll bar.
        int width = 240 - 2 * s.margin - 20; // beside the scroll bar
        for (String line : f.texts) {
            assertTrue(line, s.font.stringWidth(line) <= width);
        }
        // RIGHT on every tenth step and DOWN otherwise, with the frame painted after each press.
        for (int i = 0; i < 60; ++i) {
            Play.press(s, i % 10 == 0 ? Play.RIGHT : Play.DOWN);
            f = Play.frame(s);
        }
        // Twenty more frames are painted without a key before the end of the text is checked.
        for (int i = 0; i < 20; ++i) {
            f = Play.frame(s);
        }
        assertFalse("scrolled off", f.shows("Что делать"));
        assertTrue("the end in view", f.shows("пауза."));
        for (int i = 0; i < 60; ++i) {
            Play.press(s, i % 10 == 0 ? Play.LEFT : Play.UP);
            f = Play.frame(s);
        }
        assertTrue("back at the top", f.shows("Что делать"));
        Play.press(s, Play.FIRE);
        assertTrue(Play.frame(s).shows("Новая игра"));

        // From help's entry 5, one DOWN reaches entry 6.
        Play.press(s, Play.DOWN, Play.FIRE); // entry 6
        f = Play.frame(s);
        assertTrue(f.shows("Игра для мобильного"));
        assertTrue(f.shows("Спасибо, что играли!"));
        // After fire the frame still shows the "Об игре" title but no longer the thanks line.
        Play.press(s, Play.FIRE);
        f = Play.frame(s);
        assertTrue(f.shows("Об игре"));
        assertFalse(f.shows("Спасибо, что играли!"));
    }

    @Test
    public void moreGamesRequestsTheUrlAndShowsItWhereTheRequestFails() throws Exception {
        GameScreen s = Play.atList();
        EmuHarness.platformRequests.clear();
        // Making the request throw leads the game to show the URL on screen instead.
        EmuHarness.throwOnRequest = true;
        try {
            Play.press(s, Play.DOWN, Play.FIRE);
        } finally {
            EmuHarness.throwOnRequest = false;
        }
        assertEquals(Arrays.asList(URL), EmuHarness.platformRequests);
        Play.Frame f = Play.frame(s);
        assertTrue(f.shows("Больше игр"));
        assertTrue(f.shows(URL));
        Play.press(s, Play.FIRE);
        assertTrue(Play.frame(s).shows("Новая игра"));

        // Set to true so that the successful request clearing it can be observed.
        s.running = true;
        Play.press(s, Play.FIRE); // the cursor is back on "more games"; the request succeeds
        assertEquals(Arrays.asList(URL, URL), EmuHarness.platformRequests);
        assertFalse("the game stops", s.running);
        assertFalse(Play.frame(s).shows("Больше игр"));
    }

    @Test
    public void newGameAndExitAskFirst() throws Exception {
        GameScreen s = Play.atList();
        Play.press(s, Play.FIRE);
        assertEquals(Arrays.asList("Новая игра?", "Да", "Нет"), Play.frame(s).texts);
        Play.press(s, Play.DOWN, Play.FIRE); // no
        assertTrue(Play.frame(s).shows("Новая игра"));
        assertEquals(0, s.state);
        Play.press(s, Play.FIRE, Play.FIRE); // yes: no ending texts, so straight on
        assertEquals(1, s.state);
        assertEquals(1, s.levelNo);
        assertEquals(3, s.lives);
        // gameState 1 waits for a key; any key, here DOWN, sets it back to 0.
        assertEquals("waits for a key", 1, s.gameState);
        Play.Frame f = Play.frame(s);
        assertTrue(f.shows("Уровень 1"));
        assertTrue("the goal", f.shows(SaveTest.firstWord(s)));
        Play.press(s, Play.DOWN);
        assertEquals(0, s.gameState);

        s = Play.atList();
        s.running = true;
        Play.press(s, Play.UP, Play.FIRE); // wraps to exit
        assertEquals(Arrays.asList("Выход?", "Да", "Нет"), Play.frame(s).texts);
        Play.press(s, Play.DOWN, Play.FIRE);
        assertTrue(s.running);
        assertTrue("the list shows the entry the cursor is back on", Play.frame(s).shows("Выход"));
        // Fire on exit, then fire on "yes".
        Play.press(s, Play.FIRE, Play.FIRE);
        assertFalse("end", s.running);
    }

    @Test
    public void rightSoftKeyEntersTheLastEntry() throws Exception {
        GameScreen s = Play.atList();
        Play.press(s, Play.DOWN, Play.DOWN, Play.FIRE, Play.SOFT_RIGHT); // options, then "back"
        assertTrue(Play.frame(s).shows("Новая игра"));
        // From the list, the right soft key goes to the last entry, exit, and opens its question.
        Play.press(s, Play.SOFT_RIGHT);
        assertEquals("exit's question", Arrays.asList("Выход?", "Да", "Нет"), Play.frame(s).texts);
        Play.press(s, Play.SOFT_RIGHT); // "no"
        assertTrue(s.running);
        assertTrue("the list shows the entry the cursor is back on", Play.frame(s).shows("Выход"));
    }
}
