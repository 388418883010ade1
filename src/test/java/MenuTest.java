// The start and the main menu's jobs, each played from the splash with key presses.
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    /**
     * GameDriver keeps the running game in static state, so each test stops it here and the next
     * start is a fresh launch.
     */
    @After public void tearDown() { GameDriver.stop(); }

    /**
     * One launch is driven against time limits: splash within 5 s, logo dismissed within 15 s,
     * title within 10 s, then key presses on the menu.
     */
    @Test public void startShowsSplashLogoTitleThenMenu() {
        GameDriver.start();
        assertTrue("splash", GameDriver.waitUntil(() -> "SplashCanvas".equals(GameDriver.currentName()), 5000));
        assertTrue("logo", GameDriver.waitUntil(() -> GameDriver.getStatic("MainCanvas", "instance") != null
            && !(Boolean) GameDriver.getStatic("MainCanvas", "showLogo"), 15000));
        assertEquals("Ver. 1.0.0", GameDriver.getStatic("MainCanvas", "versionText"));
        // The title counts as up once screenPhase has left 0 and titleShown is set; Play.at needs
        // titleShown false, so the '5' below is what leaves the title.
        assertTrue("title", GameDriver.waitUntil(() -> Play.intOf("MainCanvas", "screenPhase") != 0
            && (Boolean) GameDriver.getStatic("MainCanvas", "titleShown"), 10000));
        GameDriver.press('5');
        assertTrue("menu", GameDriver.waitUntil(() -> Play.at(2, 0), 5000));
        // drawSplash is called directly on the Graphics of an 8x8 off-screen image; the closing
        // check that problems() is empty covers this call too.
        GameDriver.callStatic("MainCanvas", "drawSplash", javax.microedition.lcdui.Image.createImage(8, 8).getGraphics());   // a loading screen after the title
        // From cursor 0, '8' and DOWN each move one entry down, giving 2; '2' then moves one up,
        // giving 1.
        GameDriver.press('8');
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, Play.intOf("MainCanvas", "menuCursor"));
        GameDriver.press('2');
        assertEquals(1, Play.intOf("MainCanvas", "menuCursor"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }

    @Test public void startGameOpensChapterMapAndBackReturns() {
        Play.toMainMenu(false);
        Play.choose(0);
        // On the chapter map menuCursor holds the chapter; with a fresh store it starts on the
        // first, 0.
        assertEquals(0, Play.intOf("MainCanvas", "menuCursor"));
        GameDriver.sleep(600);                                   // the spot blinks on the first chapter
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> Play.at(2, 0), 2000));
    }

    @Test public void settingsChangeVolumeVibrationResetAndPersist() {
        Play.toMainMenu(false);
        assertEquals(2, Play.intOf("MainCanvas", "musicVolume"));     // 50% on a new phone
        // Entry 1 opens the settings, menu state 2, with the cursor on the volume row.
        Play.choose(1);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, Play.intOf("MainCanvas", "musicVolume"));
        assertNotNull("Theme playing", GameDriver.getStatic("MainCanvas", "player"));
        // Each '4' lowers the volume a step, from 3 to 0 in three presses; at 0 the theme's player
        // is gone.
        for (int i = 0; i < 3; i++) GameDriver.press('4');
        assertEquals(0, Play.intOf("MainCanvas", "musicVolume"));
        assertNull("Theme stopped at off", GameDriver.getStatic("MainCanvas", "player"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.getStatic("MainCanvas", "vibrationOn"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');                                   // one language: greyed, nothing opens
        assertEquals(2, Play.intOf("MainCanvas", "menuState"));
        GameDriver.press(GameDriver.DOWN);
        // On the reset row, the save byte at reachedLevelOffset is set to 3 so the reset has
        // something to clear.
        GameDriver.callStatic("GameData", "setSaveByte", 3, ((Number) GameDriver.getStatic("GameData", "reachedLevelOffset")).intValue());
        GameDriver.press('5');
        assertEquals("reset asks to confirm", 7, Play.intOf("MainCanvas", "menuState"));
        // The second '5' confirms; the screen returns to the settings and the byte reads 0.
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> Play.intOf("MainCanvas", "menuState") == 2, 2000));
        assertEquals("the save is reset", 0, ((Number) GameDriver.callStatic("GameData", "getSaveByte",
            ((Number) GameDriver.getStatic("GameData", "reachedLevelOffset")).intValue())).intValue());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> Play.at(2, 0), 2000));
        // Restarting with keepStore true keeps the record store, so volume 0 and vibration off
        // must come back from it.
        GameDriver.stop();
        Play.toMainMenu(true);
        assertEquals(0, Play.intOf("MainCanvas", "musicVolume"));
        assertFalse((Boolean) GameDriver.getStatic("MainCanvas", "vibrationOn"));
    }

    @Test public void helpShowsStoryAndScrolls() {
        Play.toMainMenu(false);
        // Help is entry 2; its textBox scrolls one line per DOWN or UP, read after a short sleep:
        // two DOWNs give 2, one UP gives 1.
        Play.choose(2);
        GameDriver.sleep(200);
        Object text = GameDriver.getStatic("MainCanvas", "textBox");
        assertTrue(((String) GameDriver.get(text, "text")).contains("[5 / \u786e\u8ba4]"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.sleep(100);
        assertEquals(2, ((Number) GameDriver.get(text, "scrollLine")).intValue());
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(100);
        assertEquals(1, ((Number) GameDriver.get(text, "scrollLine")).intValue());
    }

    @Test public void aboutShowsCredits() {
        Play.toMainMenu(false);
        // About is entry 3; its text must start with the game's title.
        Play.choose(3);
        GameDriver.sleep(200);
        assertTrue(((String) GameDriver.get(GameDriver.getStatic("MainCanvas", "textBox"), "text")).startsWith("Opal's Quest"));
    }

    @Test public void quitAsksThenEndsTheMidlet() {
        Play.toMainMenu(false);
        // Quit is entry 4 and asks first; '5' answers yes and the MIDlet must stop within 10 s.
        Play.choose(4);
        GameDriver.sleep(200);
        assertEquals("\u60f3\u9000\u51fa\u5417\uff1f", GameDriver.get(GameDriver.getStatic("MainCanvas", "textBox"), "text"));
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> !GameDriver.isRunning(), 10000));
    }
}
