// A chapter's town, played from a new game: HUD and story, walking, talking, the sign, shop, backpack, pause, weather.
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TownTest {
    @After public void tearDown() { GameDriver.stop(); }

    @Test public void enterChapterShowsTownHudAndStory() {
        Play.toMainMenu(false);
        Play.enterChapter(0);
        assertTrue("story dialog of a new game", Play.flag("GameLevel", "paused"));
        GameDriver.press('5');
        assertTrue(GameDriver.waitUntil(() -> !Play.flag("GameLevel", "paused"), 2000));
        assertEquals(0, Play.intOf("MainCanvas", "subLevelIndex"));
        assertEquals(7, Play.heroX());
        assertEquals(8, Play.heroY());
        assertEquals("hearts of armour 0", 2, Play.heroInt("hp"));
        int cameraX = Play.intOf("GameLevel", "cameraX");
        Play.walk('4', 2, 8000);
        assertTrue("the view follows the hero", Play.intOf("GameLevel", "cameraX") < cameraX);
    }
}
