// The course of the game, played from the start: finishing a chapter, saving and continuing, the ending.
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class CourseTest {
    /**
     * The chapter's win text shown in the win dialog; the first test compares the dialog's label
     * against it.
     */
    static final String WIN_1 = "你清除了洞穴里的\n怪物，继续\n前进吧！";   // chapter 1's win text (tools/MakePack.java)

    /**
     * Each test starts its own MIDlet; stopping here keeps one test's game from running on into
     * the next.
     */
    @After public void tearDown() { GameDriver.stop(); }

    static int mc(String field) { return Play.intOf("MainCanvas", field); }

    /** Holds a key until cond holds (or 10 s pass), then releases it. */
    static void holdUntil(char key, BooleanSupplier cond, String what) {
        GameDriver.hold(key);
        boolean ok = GameDriver.waitUntil(cond, 10000);
        // The key is released before the assertion, so a timeout never leaves it held for the
        // steps that follow.
        GameDriver.release(key);
        assertTrue(what, ok);
    }

    /** True once a map other than the one of hero `before` is loaded and played. */
    static boolean newMap(Object before) { return Play.hero() != before && mc("screenId") == 3 && mc("screenPhase") != 0; }

    /** Walks with a key into a transition tile until map `map` is loaded and played. */
    static void enter(char key, int map) {
        // Taken before the key goes down, so the wait compares against the hero of the map being
        // left; a loaded map brings a new hero object.
        Object before = Play.hero();
        holdUntil(key, () -> newMap(before) && mc("subLevelIndex") == map, "into map " + map);
    }

    /** From the town's start: talk to the quest villager (5 to talk, 5 to close), the gate opens; walk through it. */
    static void takeQuestAndEnterDungeon() {
        Play.walk('2', 3, 8000);                              // up first: the sign (3,4) stops a hero walking up column 2
        Play.walk('4', 2, 8000);
        Play.faceAndAct('2');
        // A talkPartner of 127 is what these tests read as no dialog; after the press the wait
        // checks it returns to 127 once the dialog closes.
        assertTrue("quest dialog", GameDriver.waitUntil(() -> Play.heroInt("talkPartner") != 127, 2000));
        GameDriver.press('5');
        assertTrue("quest step taken", GameDriver.waitUntil(() -> mc("questStepTaken") == 1 && Play.heroInt("talkPartner") == 127, 2000));
        Play.goTo(6, 3);
        enter('2', 1);
    }

    /** Slays the map's monsters with the game's Unit.applyHit (the dungeon tests fight). Few calls: after 15 reflective
     *  calls of one method the JDK generates an accessor that the MIDlet class loader can't load (NoClassDefFoundError). */
    static void slayMonsters() {
        // Units of kind 0 or 1 are skipped; only kinds above 1 are struck.
        for (Object u : (Object[]) GameDriver.getStatic("TileMap", "units"))
            for (int i = 0; ((Number) GameDriver.get(u, "kind")).intValue() > 1 && (Boolean) GameDriver.get(u, "alive"); i++) {
                // At most three hits per unit, which keeps the applyHit calls of one run well
                // below the 15 that trigger the accessor.
                assertTrue("monster slain", i < 3);
                GameDriver.call(Play.hero(), "applyHit", u, 0, 9, 1);
                // The wait's result is ignored: the loop condition reads alive again, and the hit
                // count fails the test if it stays set.
                GameDriver.waitUntil(() -> !(Boolean) GameDriver.get(u, "alive"), 1500);
            }
    }

    /** The left soft key's menu: 退出游戏 quits to the main menu (saving through MainCanvas.endGameplay). */
    static void quitToMenu() {
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> Play.flag("MainCanvas", "subMenuOpen"), 2000));
        // One step down from the first entry reaches the quit entry.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        // Up to 10 s, because quitting saves before the main menu shows.
        assertTrue("main menu", GameDriver.waitUntil(() -> Play.at(2, 0), 10000));
    }

    /** Main menu entry 开始游戏 opens the chapter map; returns its cursor's chapter. */
    static int openChapterMap() {
        while (mc("menuCursor") > 0) GameDriver.press(GameDriver.UP);   // Play.choose only moves down
        Play.choose(0);
        // The chapter map reuses menuCursor, so its value is the chapter index, 0 being chapter 1.
        return mc("menuCursor");
    }

    /** The cursor after n presses of a key (on the chapter map up goes to later chapters). */
    static int cursorAfter(int key, int n) {
        for (int i = 0; i < n; i++) GameDriver.press(key);
        return mc("menuCursor");
    }

    @Test public void finishingAChapterStartsTheNextAndOpensItOnTheChapterMap() {
        Play.newGameInTown();
        takeQuestAndEnterDungeon();
        slayMonsters();
        // The key stays held until GameLevel reaches state 2, the chapter's win dialog.
        holdUntil('4', () -> Play.intOf("GameLevel", "state") == 2, "leaving by the exit ends the chapter");
        Object[] labels = (Object[]) GameDriver.getStatic("GameLevel", "labels");
        assertEquals("恭喜 with the world's win text", WIN_1, labels[Play.intOf("GameLevel", "winLabelIndex")]);
        Object before = Play.hero();
        GameDriver.press('5');
        // The next chapter loads with a new hero; 20 s allows for the load.
        assertTrue(GameDriver.waitUntil(() -> newMap(before), 20000));
        // levelIndex counts chapters from 0, so 1 is chapter 2.
        assertEquals(1, mc("levelIndex"));
        assertEquals("the next chapter starts in its town", 0, mc("subLevelIndex"));
        quitToMenu();
        assertEquals("the chapter map starts on chapter 2", 1, openChapterMap());
        // Down twice from chapter 2 stops at chapter 1: the cursor never goes below 0.
        assertEquals(0, cursorAfter(GameDriver.DOWN, 2));
        // Up three times from index 0 stops at index 1, the highest chapter reached so far.
        assertEquals("chapter 2 but not beyond", 1, cursorAfter(GameDriver.UP, 3));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        Play.awaitMap();
        assertEquals(0, mc("levelIndex"));
        assertTrue("a finished chapter is played without its quest", Play.flag("MainCanvas", "chapterFinished"));
        // Tile 6 of the 14-wide town is (6,0), the gate: 6 + 0 * 14.
        Object gate = ((Object[]) GameDriver.getStatic("TileMap", "tiles"))[6];
        assertEquals("its gate stands open", 1, ((Number) GameDriver.get(gate, "frameIndex")).intValue());
    }

    /** Hearts, gold, equipment: "hp=2 gold=20 ... weapons=[0, 0, 0, 0] ...". */
    static String kit() {
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"hp", "gold", "weaponIndex", "armorIndex", "weapons", "armors"}) {
            Object v = GameDriver.get(Play.hero(), f);
            // Arrays are spelled out because a byte[]'s toString shows its identity, which would
            // make two equal kits differ after a reload.
            s.append(f).append('=').append(v instanceof byte[] ? Arrays.toString((byte[]) v) : v).append(' ');
        }
        return s.toString();
    }

    /** Bow arrows, potions, scrolls: the spare items loseRandomItem may take one of. */
    static byte[] spares() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // A fixed order, so slot i names the same item before and after the reload.
        for (String f : new String[] {"arrows", "potions", "scrolls"}) { byte[] b = (byte[]) GameDriver.get(Play.hero(), f); all.write(b, 0, b.length); }
        return all.toByteArray();
    }

    @Test public void quittingSavesAndStartGameContinuesAtTheSavedMap() {
        Play.newGameInTown();
        takeQuestAndEnterDungeon();
        for (int round = 0; round < 2; round++) {            // twice: gold, key, arrows, potion, scroll on (4..8,10), out and in again
            assertTrue(Play.walk('6', 8, 8000));
            enter('4', 0);
            assertEquals("back at the gate", 6, Play.heroX());
            Play.goTo(6, 1);
            enter('2', 1);
        }
        String kit = kit();
        byte[] spares = spares();
        // 10 gold per pile, taken once on each of two passes: 2 * 10 = 20.
        assertEquals("gold picked up twice", 20, Play.heroInt("gold"));
        assertFalse("no map change since entering", Play.flag("MainCanvas", "mapChanged"));
        quitToMenu();
        // stop ends the MIDlet but keeps the record stores, so the save written on quitting is
        // read on the next start.
        GameDriver.stop();
        Play.toMainMenu(true);
        assertEquals("the chapter map starts on the saved chapter", 0, openChapterMap());
        GameDriver.press('5');
        Play.awaitMap();
        assertEquals("saved map", 1, mc("subLevelIndex"));
        assertEquals("quest step", 0, mc("questStep"));
        assertEquals("quest step taken", 1, mc("questStepTaken"));
        assertFalse(Play.flag("MainCanvas", "chapterFinished"));
        assertEquals("hearts, gold, equipment", kit, kit());
        byte[] now = spares();
        int lost = 0;
        for (int i = 0; i < now.length; i++) {
            // && binds tighter than ||: a slot keeps its count or loses one, and may lose one only
            // if it held at least 2; 2 -> 1 passes, 1 -> 0 fails.
            assertTrue("slot " + i + ": " + spares[i] + " -> " + now[i], now[i] == spares[i] || now[i] == spares[i] - 1 && spares[i] > 1);
            lost += spares[i] - now[i];
        }
        // Summed over all slots, exactly one item is gone.
        assertEquals("quitting in the middle of a map costs one spare item", 1, lost);
    }

    @Test public void finishingTheFourthChapterShowsTheEndingThenAboutShowsIt() {
        Play.toMainMenu(false);
        // Each pair is a value and the GameData field naming its save offset; chapters count from
        // 0, so 3 is chapter 4 and sub-level 1 is its dungeon.
        for (String[] b : new String[][] {{"reachedLevelOffset", "3"}, {"levelIndexOffset", "3"}, {"subLevelIndexOffset", "1"}, {"questStepOffset", "0"}, {"questStepTakenOffset", "1"}})
            GameDriver.callStatic("GameData", "setSaveByte", Integer.parseInt(b[1]), Play.intOf("GameData", b[0]));
        GameDriver.callStatic("GameData", "saveGame");       // chapter 4 reached, its quest taken, saved in its dungeon
        GameDriver.stop();
        Play.toMainMenu(true);
        assertEquals(3, openChapterMap());
        GameDriver.press('5');
        Play.awaitMap();
        assertEquals(1, mc("subLevelIndex"));
        slayMonsters();
        holdUntil('4', () -> mc("screenId") == 4 && mc("screenPhase") != 0, "the ending");
        Object text = GameDriver.getStatic("MainCanvas", "textBox");
        // The text box is read only after its scroll setup has run.
        assertTrue(GameDriver.waitUntil(() -> !Play.flag("MainCanvas", "needsScrollInit"), 2000));
        assertEquals(((String[]) GameDriver.getStatic("GameData", "winText"))[0], GameDriver.get(text, "text"));
        assertEquals(8, mc("scrollSpeed"));
        GameDriver.press(GameDriver.UP);
        // Up doubles the speed, 8 -> 16; down brings it back to 8.
        assertEquals("up speeds the text up", 16, mc("scrollSpeed"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(8, mc("scrollSpeed"));
        GameDriver.press('5');
        assertTrue("fire returns to the main menu", GameDriver.waitUntil(() -> Play.at(2, 0), 10000));
        Play.choose(3);
        assertTrue("关于 plays the ending", GameDriver.waitUntil(() -> !Play.flag("MainCanvas", "needsScrollInit"), 2000));
        GameDriver.press(GameDriver.UP);
        assertEquals("关于 plays the ending", 16, mc("scrollSpeed"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitUntil(() -> Play.at(2, 0), 2000));
        assertEquals(3, openChapterMap());
        // Up three times from chapter 4 stays at index 3.
        assertEquals("the chapter map stays within the four chapters", 3, cursorAfter(GameDriver.UP, 3));
    }
}
