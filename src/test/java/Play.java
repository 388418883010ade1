// Test support: the player's steps through OpalQuest's screens (menu, chapter map, town), on top of GameDriver.
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

/**
 * Reads and drives the game by class and field names through GameDriver, so a renamed field fails
 * only when a test runs.
 */
public final class Play {
    static int intOf(String cls, String field) { return ((Number) GameDriver.getStatic(cls, field)).intValue(); }
    static boolean flag(String cls, String field) { return (Boolean) GameDriver.getStatic(cls, field); }
    static Object hero() { return GameDriver.getStatic("GameLevel", "player"); }
    static int heroInt(String field) { return ((Number) GameDriver.get(hero(), field)).intValue(); }
    static int num(Object o, String field) { return ((Number) GameDriver.get(o, field)).intValue(); }
    static Object unit(int i) { return ((Object[]) GameDriver.getStatic("TileMap", "units"))[i]; }
    /**
     * Tiles are stored row by row: index x + y * mapWidth.
     */
    static Object tile(int x, int y) { return ((Object[]) GameDriver.getStatic("TileMap", "tiles"))[x + y * intOf("TileMap", "mapWidth")]; }

    /** True when MainCanvas shows screen `screen` (2 menu, 3 play, 4 ending) with menu state `menu`. */
    static boolean at(int screen, int menu) {
        // screenPhase 0 means the screen is still loading; titleShown must be false, so the title
        // has been left.
        return intOf("MainCanvas", "screenId") == screen && intOf("MainCanvas", "screenPhase") != 0
            && !flag("MainCanvas", "titleShown") && intOf("MainCanvas", "menuState") == menu;
    }

    /** From a fresh start through splash, logo and title to the main menu. */
    static void toMainMenu(boolean keepStore) {
        GameDriver.start(keepStore);
        // 30 s covers splash, logo and title, which come one after another before the first key
        // counts.
        assertTrue("title", GameDriver.waitUntil(() -> GameDriver.getStatic("MainCanvas", "instance") != null
            && intOf("MainCanvas", "screenId") == 2 && intOf("MainCanvas", "screenPhase") != 0
            && flag("MainCanvas", "titleShown"), 30000));
        GameDriver.press('5');
        assertTrue("main menu", GameDriver.waitUntil(() -> at(2, 0), 5000));
    }

    /** Moves the main menu's cursor to an entry and chooses it. */
    static void choose(int entry) {
        while (intOf("MainCanvas", "menuCursor") < entry) GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        // Choosing entry n always leads to menuState n + 1; the loop above only moves down, so the
        // cursor must start at or above the entry.
        assertTrue(GameDriver.waitUntil(() -> intOf("MainCanvas", "menuState") == entry + 1, 2000));
    }

    /** Waits until a map is loaded and played (screen 3, loading done). */
    static void awaitMap() {
        assertTrue("map loaded", GameDriver.waitUntil(() -> intOf("MainCanvas", "screenId") == 3
            && intOf("MainCanvas", "screenPhase") != 0 && hero() != null, 20000));
    }

    /** 开始游戏, picks the chapter on the chapter map (cursor starts on the saved one) and waits for its map. */
    static void enterChapter(int chapter) {
        // On the chapter map UP raises menuCursor and DOWN lowers it, the reverse of the main
        // menu.
        choose(0);
        while (intOf("MainCanvas", "menuCursor") < chapter) GameDriver.press(GameDriver.UP);
        while (intOf("MainCanvas", "menuCursor") > chapter) GameDriver.press(GameDriver.DOWN);
        GameDriver.press('5');
        awaitMap();
    }

    /** New game: enters chapter 1's town and closes the story dialog with fire. */
    static void newGameInTown() {
        toMainMenu(false);
        enterChapter(0);
        // A new game opens with the story dialog, which keeps GameLevel paused until fire closes
        // it.
        assertTrue("story dialog", flag("GameLevel", "paused"));
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> !flag("GameLevel", "paused"), 2000));
    }

    static int heroX() { return heroInt("tileIndex") % intOf("TileMap", "mapWidth"); }
    static int heroY() { return heroInt("tileIndex") / intOf("TileMap", "mapWidth"); }

    /** Holds a direction key until the hero stands well inside column x (keys 4/6) or row y (keys 2/8), or a time runs out. */
    static boolean walk(char key, int target, long timeoutMs) {
        boolean horizontal = key == '4' || key == '6';
        GameDriver.hold(key);
        // pixelX and pixelY hold pixels times 256. Across, he must stand within 3 px of the tile's
        // middle: pixelX 0x7800 is 120 px, column 7, offset 8. Along y, his feet must be in the
        // lower part of the tile, offset 9 to 15.
        boolean ok = GameDriver.waitUntil(() -> horizontal
            ? heroX() == target && Math.abs((heroInt("pixelX") >> 8) % 16 - 8) <= 3
            : heroY() == target && (heroInt("pixelY") >> 8) % 16 >= 9, timeoutMs);
        // The key is released even on timeout, so it is never held into the next step.
        GameDriver.release(key);
        return ok;
    }

    static int px() { return heroInt("pixelX") >> 8; }
    static int py() { return heroInt("pixelY") >> 8; }

    /** Holds a direction key until the hero's pixel x (4/6) or feet y (2/8) is within 2 of target. */
    static void go(char key, int target) {
        boolean across = key == '4' || key == '6';
        int sign = key == '6' || key == '8' ? 1 : -1;
        IntSupplier pos = () -> across ? px() : py();
        GameDriver.hold(key);
        // sign turns the gap around so one test serves both directions; it also holds once he has
        // run past the target.
        boolean ok = GameDriver.waitUntil(() -> (target - pos.getAsInt()) * sign <= 2, 8000);
        GameDriver.release(key);
        assertTrue("walk " + key + " to " + target + ", at " + pos.getAsInt(), ok);
    }

    /** Walks to the middle of tile (x, y), first along the row, then along the column: he fits through one-tile doorways. */
    static void goTo(int x, int y) {
        // The middle of the tile in x and the feet line in y: tile (9, 8) gives (152, 139).
        int tx = x * 16 + 8, ty = y * 16 + 11;
        // Row first, then column, so he comes at one-tile doorways straight; y gets a tolerance of
        // 4, x of 2, as go stops within 2.
        if (Math.abs(px() - tx) > 2) go(px() < tx ? '6' : '4', tx);
        if (Math.abs(py() - ty) > 4) go(py() < ty ? '8' : '2', ty);
    }

    /** Turns toward a direction with a short tap, then strikes, talks or reads with 5. */
    static void faceAndAct(char key) {
        // A 40 ms hold is enough to turn him toward the key before fire acts on the tile he faces.
        GameDriver.hold(key);
        GameDriver.sleep(40);
        GameDriver.release(key);
        GameDriver.press('5');
    }
}
