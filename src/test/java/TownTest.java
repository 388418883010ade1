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
        // Sub level 0 is the town; (7,8) is where its grid in MakePack puts the '@' start.
        assertEquals(0, Play.intOf("MainCanvas", "subLevelIndex"));
        assertEquals(7, Play.heroX());
        assertEquals(8, Play.heroY());
        assertEquals("hearts of armour 0", 2, Play.heroInt("hp"));
        // cameraX is read before walking; walking left to column 2 must lower it.
        int cameraX = Play.intOf("GameLevel", "cameraX");
        Play.walk('4', 2, 8000);
        assertTrue("the view follows the hero", Play.intOf("GameLevel", "cameraX") < cameraX);
    }

    static String label(int i) { return ((String[]) GameDriver.getStatic("GameLevel", "labels"))[i]; }
    /**
     * The 150 ms sleep gives the dialog time to show its text before it is read.
     */
    static String dialogText() { GameDriver.sleep(150); return (String) GameDriver.get(GameDriver.getStatic("MainCanvas", "textBox"), "text"); }

    /** Pixels the hero walks left in a while, from where he stands. */
    static int stride(char key) {
        // pixelX is fixed point (Play shifts it right by 8 to get pixels); only two strides are
        // compared, so the scale cancels, and Math.abs fits either direction.
        int x = Play.heroInt("pixelX");
        GameDriver.hold(key);
        GameDriver.sleep(450);
        GameDriver.release(key);
        return Math.abs(Play.heroInt("pixelX") - x);
    }

    @Test public void wallsAndClosedGateStopSlowGroundSlows() {
        Play.newGameInTown();
        // Column 0 is wall, so walking left toward it ends in column 1; walk's result is not
        // checked, the column is.
        Play.walk('4', 0, 3000);
        assertEquals("the wall stops him", 1, Play.heroX());
        Play.goTo(6, 1);
        // Below the shut gate at (6,0), walking up stops in row 1.
        Play.walk('2', 0, 1500);
        assertEquals("the closed gate stops him", 1, Play.heroY());
        // (4,7) lies in the slow ground at columns 2..4, rows 6..7; (9,8) is plain floor.
        Play.goTo(4, 7);
        int slow = stride('4');
        Play.goTo(9, 8);
        int normal = stride('4');
        // Slow must stay under 80% of normal: strides of 300 and 400 give 3000 < 3200 and pass.
        assertTrue("slow " + slow + " normal " + normal, slow * 10 < normal * 8);
    }

    @Test public void talkToChatAndQuestVillagers() {
        Play.newGameInTown();
        Play.goTo(10, 3);
        // Below the chat villager at (10,2), a tap up and '5' start talking to unit 2; the first
        // line is label 8, his name label 7, and talking again gives label 9.
        Play.faceAndAct('2');
        assertEquals(2, Play.heroInt("talkPartner"));
        assertEquals(label(8), dialogText());
        assertEquals(label(7), label(Play.num(Play.unit(2), "nameIndex")));
        GameDriver.press('5');
        Play.faceAndAct('2');
        assertEquals(label(9), dialogText());
        GameDriver.press('5');
        Play.goTo(2, 3);
        // Below the quest villager at (2,2); his mark is 2 before he has spoken.
        assertEquals("mark over the quest villager", 2, Play.num(Play.unit(1), "statusIconType"));
        Play.faceAndAct('2');
        assertEquals(label(5), dialogText());
        GameDriver.press('5');
        // Once the dialog closes, talkPartner is back to 127, no partner; trigger 0 has opened the
        // gate, whose frame 1 is open, and quest step 1 is taken.
        assertTrue(GameDriver.waitUntil(() -> Play.heroInt("talkPartner") == 127, 2000));
        assertEquals("the gate opens", 1, Play.num(Play.tile(6, 0), "frameIndex"));
        assertEquals(1, Play.intOf("MainCanvas", "questStepTaken"));
        GameDriver.sleep(100);
        assertEquals("the mark shows the step is taken", 3, Play.num(Play.unit(1), "statusIconType"));
    }

    @Test public void readTheSign() {
        Play.newGameInTown();
        Play.goTo(5, 5);
        Play.goTo(3, 5);
        Play.faceAndAct('2');
        // messageIndex 10 is the sign's label; closing the dialog sets it back to -1.
        assertEquals(10, Play.heroInt("messageIndex"));
        assertEquals(label(10), dialogText());
        GameDriver.press('5');
        assertEquals(-1, Play.heroInt("messageIndex"));
    }

    @Test public void shopBuysAndSells() {
        Play.newGameInTown();
        GameDriver.set(Play.hero(), "gold", (short) 100);
        Play.goTo(9, 8);
        // The counter is at (9,6); holding up from (9,8) walks into it, and the shop opens through
        // the backpackOpen flag.
        GameDriver.hold('2');
        assertTrue("the counter opens the shop", GameDriver.waitUntil(() -> (Boolean) GameDriver.get(Play.hero(), "backpackOpen"), 3000));
        GameDriver.release('2');
        GameDriver.press('5');                                   // 购买
        for (int i = 0; i < 2; i++) GameDriver.press('6');       // weapons, armour, bows
        assertEquals(2, Play.intOf("MainCanvas", "menuState"));
        // canSelect takes tab 2 and an entry: with 100 gold entry 0 is affordable, entry 1 at 150
        // is not.
        assertTrue((Boolean) GameDriver.callStatic("MainCanvas", "canSelect", 2, 0, 0));
        assertFalse("150 is more than the gold", (Boolean) GameDriver.callStatic("MainCanvas", "canSelect", 2, 1, 0));
        // One '5' picks the entry and the next confirms; gold falls from 100 to 20, a cost of 80,
        // and arrows[0] becomes 1.
        GameDriver.press('5');
        GameDriver.press('5');
        assertEquals(20, Play.heroInt("gold"));
        assertEquals(1, ((byte[]) GameDriver.get(Play.hero(), "arrows"))[0]);
        // Back, down to the sell entry, across to the same tab, and two '5' sell it for 40, half
        // of 80: 20 + 40 = 60.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press('8');
        GameDriver.press('5');                                   // 卖出
        GameDriver.press('6');
        GameDriver.press('6');
        GameDriver.press('5');
        GameDriver.press('5');
        assertEquals("sold for half", 60, Play.heroInt("gold"));
        assertEquals(0, ((byte[]) GameDriver.get(Play.hero(), "arrows"))[0]);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertFalse("back steps out", (Boolean) GameDriver.get(Play.hero(), "backpackOpen"));
    }

    @Test public void backpackEquipsAndDrinks() {
        Play.newGameInTown();
        Object hero = Play.hero();
        ((byte[]) GameDriver.get(hero, "weapons"))[2] = 1;
        ((byte[]) GameDriver.get(hero, "armors"))[1] = 1;
        ((byte[]) GameDriver.get(hero, "arrows"))[1] = 3;
        ((byte[]) GameDriver.get(hero, "potions"))[0] = 2;
        ((byte[]) GameDriver.get(hero, "scrolls"))[2] = 1;
        // hp starts at 1 so the heart the potion gives can be seen.
        GameDriver.set(hero, "hp", (byte) 1);
        String[] fields = {"weaponIndex", "armorIndex", "arrowIndex", "potionIndex", "scrollIndex"};
        int[] chosen = {2, 1, 1, 0, 2};
        // For each category, '3' opens the backpack, one '6' per tab reaches it, and two '5' use
        // the seeded item and close the backpack; the equipped index must match the slot seeded
        // above.
        for (int category = 0; category < 5; category++) {
            GameDriver.press('3');
            assertTrue((Boolean) GameDriver.get(hero, "backpackOpen"));
            for (int i = 0; i < category; i++) GameDriver.press('6');
            GameDriver.press('5');
            GameDriver.press('5');
            assertFalse((Boolean) GameDriver.get(hero, "backpackOpen"));
            assertEquals(fields[category], chosen[category], Play.heroInt(fields[category]));
        }
        assertEquals("the HUD shows the scroll", 4, Play.heroInt("category"));
        assertEquals("armour 1 holds 3 hearts, the potion gave one", 2, Play.heroInt("hp"));
        assertEquals("one potion used up", 1, ((byte[]) GameDriver.get(hero, "potions"))[0]);
    }

    @Test public void pauseRestartQuitAndHide() {
        Play.newGameInTown();
        GameDriver.press('#');
        assertTrue(Play.flag("MainCanvas", "menuOpen"));
        int x = Play.heroInt("pixelX");
        GameDriver.hold('4');
        GameDriver.sleep(300);
        GameDriver.release('4');
        assertEquals("paused", x, Play.heroInt("pixelX"));
        GameDriver.press('#');
        assertFalse(Play.flag("MainCanvas", "menuOpen"));
        Play.walk('4', 4, 3000);
        // The soft key opens a menu whose first entry restarts the chapter; the hero is then back
        // at column 7.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press('5');                                   // 重新开始
        Play.awaitMap();
        assertTrue(GameDriver.waitUntil(() -> Play.heroX() == 7, 3000));
        GameDriver.press('5');                                   // the story dialog of a new game again
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameDriver.midlet());
        Object canvas = GameDriver.getStatic("MainCanvas", "instance");
        // Showing another Displayable, as an incoming call would, pauses MainCanvas and drops its
        // player.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        assertTrue(GameDriver.waitUntil(() -> Play.flag("MainCanvas", "paused"), 2000));
        assertNull(GameDriver.getStatic("MainCanvas", "player"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        assertTrue("pause dialog up", GameDriver.waitUntil(() -> Play.flag("MainCanvas", "menuOpen"), 2000));
        // '#' closes that dialog; then the soft-key menu's second entry quits to the main menu.
        GameDriver.press('#');
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press('8');
        GameDriver.press('5');                                   // 退出游戏
        assertTrue(GameDriver.waitUntil(() -> Play.at(2, 0), 10000));
    }

    @Test public void rainFallsOnSomeVisits() {
        Play.newGameInTown();
        boolean rain = false, dry = false;
        // Up to 12 visits, ending early once both a rainy and a dry one are seen; weather type 1
        // is rain with 25 particles.
        for (int visit = 0; visit < 12 && !(rain && dry); visit++) {
            if (Play.intOf("GameLevel", "weatherType") == 1) {
                rain = true;
                assertEquals(25, Play.intOf("GameLevel", "particleCount"));
            } else dry = true;
            GameDriver.press(GameDriver.SOFT_LEFT);
            GameDriver.press('5');                               // 重新开始 loads the town again
            // Waiting for screenPhase to return to 0 first keeps awaitMap from accepting the old,
            // still loaded map; this wait's result is not checked.
            GameDriver.waitUntil(() -> Play.intOf("MainCanvas", "screenPhase") == 0, 2000);
            Play.awaitMap();
        }
        assertTrue(rain && dry);
    }
}
