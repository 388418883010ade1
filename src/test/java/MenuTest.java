// The start and the main menu's jobs, each played from the splash with key presses.
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    static int intOf(String cls, String field) { return ((Number) GameDriver.getStatic(cls, field)).intValue(); }

    static boolean at(int screen, int menu) {
        return intOf("MainCanvas", "screenId") == screen && intOf("MainCanvas", "screenPhase") != 0
            && !(Boolean) GameDriver.getStatic("MainCanvas", "titleShown") && intOf("MainCanvas", "menuState") == menu;
    }

    /** From a fresh start through splash, logo and title to the main menu; returns once the menu takes keys. */
    static void toMainMenu(boolean keepStore) {
        GameDriver.start(keepStore);
        assertTrue("title", GameDriver.waitUntil(() -> GameDriver.getStatic("MainCanvas", "instance") != null
            && intOf("MainCanvas", "screenId") == 2 && intOf("MainCanvas", "screenPhase") != 0
            && (Boolean) GameDriver.getStatic("MainCanvas", "titleShown"), 30000));
        GameDriver.press('5');
        assertTrue("main menu", GameDriver.waitUntil(() -> at(2, 0), 5000));
    }

    /** Moves the main menu's cursor to an entry and chooses it. */
    static void choose(int entry) {
        while (intOf("MainCanvas", "menuCursor") < entry) GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> intOf("MainCanvas", "menuState") == entry + 1, 2000));
    }

    @After public void tearDown() { GameDriver.stop(); }

    @Test public void startShowsSplashLogoTitleThenMenu() {
        GameDriver.start();
        assertTrue("splash", GameDriver.waitUntil(() -> "SplashCanvas".equals(GameDriver.currentName()), 5000));
        assertTrue("logo", GameDriver.waitUntil(() -> GameDriver.getStatic("MainCanvas", "instance") != null
            && !(Boolean) GameDriver.getStatic("MainCanvas", "showLogo"), 15000));
        assertEquals("Ver. 1.0.0", GameDriver.getStatic("MainCanvas", "versionText"));
        assertTrue("title", GameDriver.waitUntil(() -> intOf("MainCanvas", "screenPhase") != 0
            && (Boolean) GameDriver.getStatic("MainCanvas", "titleShown"), 10000));
        GameDriver.press('5');
        assertTrue("menu", GameDriver.waitUntil(() -> at(2, 0), 5000));
        GameDriver.press('8');
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, intOf("MainCanvas", "menuCursor"));
        GameDriver.press('2');
        assertEquals(1, intOf("MainCanvas", "menuCursor"));
        assertTrue(GameDriver.problems().toString(), GameDriver.problems().isEmpty());
    }

    @Test public void startGameOpensChapterMapAndBackReturns() {
        toMainMenu(false);
        choose(0);
        assertEquals(0, intOf("MainCanvas", "menuCursor"));
        GameDriver.sleep(600);                                   // the spot blinks on the first chapter
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> at(2, 0), 2000));
    }

    @Test public void settingsChangeVolumeVibrationResetAndPersist() {
        toMainMenu(false);
        assertEquals(2, intOf("MainCanvas", "musicIndex"));     // 50% on a new phone
        choose(1);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(3, intOf("MainCanvas", "musicIndex"));
        assertNotNull("Theme playing", GameDriver.getStatic("MainCanvas", "player"));
        for (int i = 0; i < 3; i++) GameDriver.press('4');
        assertEquals(0, intOf("MainCanvas", "musicIndex"));
        assertNull("Theme stopped at off", GameDriver.getStatic("MainCanvas", "player"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.getStatic("MainCanvas", "vibrationOn"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');                                   // one language: greyed, nothing opens
        assertEquals(2, intOf("MainCanvas", "menuState"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.callStatic("GameData", "setSaveByte", 3, ((Number) GameDriver.getStatic("GameData", "mpOffset")).intValue());
        GameDriver.press('5');
        assertEquals("reset asks to confirm", 7, intOf("MainCanvas", "menuState"));
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> intOf("MainCanvas", "menuState") == 2, 2000));
        assertEquals("the save is reset", 0, ((Number) GameDriver.callStatic("GameData", "getSaveByte",
            ((Number) GameDriver.getStatic("GameData", "mpOffset")).intValue())).intValue());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> at(2, 0), 2000));
        GameDriver.stop();
        toMainMenu(true);
        assertEquals(0, intOf("MainCanvas", "musicIndex"));
        assertFalse((Boolean) GameDriver.getStatic("MainCanvas", "vibrationOn"));
    }

    @Test public void helpShowsStoryAndScrolls() {
        toMainMenu(false);
        choose(2);
        GameDriver.sleep(200);
        Object text = GameDriver.getStatic("MainCanvas", "heroState");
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
        toMainMenu(false);
        choose(3);
        GameDriver.sleep(200);
        assertTrue(((String) GameDriver.get(GameDriver.getStatic("MainCanvas", "heroState"), "text")).startsWith("Opal's Quest"));
    }

    @Test public void quitAsksThenEndsTheMidlet() {
        toMainMenu(false);
        choose(4);
        GameDriver.sleep(200);
        assertEquals("\u60f3\u9000\u51fa\u5417\uff1f", GameDriver.get(GameDriver.getStatic("MainCanvas", "heroState"), "text"));
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> !GameDriver.isRunning(), 10000));
    }
}
