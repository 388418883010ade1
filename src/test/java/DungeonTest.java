// The dungeon (map 1), played from a new game: travel, fights, death, pick-ups, contraptions, using items.
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Each test builds its own game with toDungeon, and tearDown stops it, so no game state carries
 * from one test to the next; the helpers read and set the game's fields by name through
 * GameDriver.
 */
public class DungeonTest {
    @After public void tearDown() { GameDriver.stop(); }

    /**
     * Fails the test with the message what if cond is still false after ms milliseconds; a null
     * what gives an assertion without a message.
     */
    static void await(String what, BooleanSupplier cond, long ms) { assertTrue(what, GameDriver.waitUntil(cond, ms)); }
    static boolean is(Object o, String field) { return (Boolean) GameDriver.get(o, field); }
    /**
     * The shift drops the low 8 bits of the position, so a pixelX of 2688 gives pixel 10.
     */
    static int px(Object u) { return Play.num(u, "pixelX") >> 8; }
    static int py(Object u) { return Play.num(u, "pixelY") >> 8; }
    /** Hero's count of a pick-up: a field, or slot 0 of an item array. */
    static int count(String field) {
        Object v = GameDriver.get(Play.hero(), field);
        // For an item array only slot 0 counts, so items in the other slots are ignored.
        return v instanceof byte[] ? ((byte[]) v)[0] : ((Number) v).intValue();
    }
    /** Pixel distance (larger axis) between the hero and a unit. */
    static int reach(Object u) { return Math.max(Math.abs(px(u) - px(Play.hero())), Math.abs(py(u) - py(Play.hero()))); }

    /** An object of a kind in play (stage 0/1) on tile (x, y); when y < 0, one shot by unit x (it ignores its shooter). */
    static Object actor(int kind, int x, int y) {
        // Returns the first match in TileMap.objects, or null. Stage 2 or above is how a taken or
        // broken object shows in these tests. Tiles are numbered x + y * 16 for the dungeon's
        // 16-wide map, so (4,10) is 164.
        for (Object a : (Object[]) GameDriver.getStatic("TileMap", "objects"))
            if (Play.num(a, "kind") == kind && Play.num(a, "stage") < 2
                && (y < 0 ? Play.num(a, "shooterIndex") == x : Play.num(a, "tileIndex") == x + y * 16)) return a;
        return null;
    }

    static void awaitMap(int map) {
        // Besides the index, the map width must match (14 for map 0, 16 for any other) and
        // screenPhase must be non-zero before the map counts as played; the wait gives up after 20
        // s.
        await("map " + map, () -> Play.intOf("MainCanvas", "subLevelIndex") == map
            && Play.intOf("TileMap", "mapWidth") == (map == 0 ? 14 : 16) && Play.intOf("MainCanvas", "screenPhase") != 0, 20000);
    }

    /** Walks into something that stops the hero (crate, chest) for a moment. */
    static void bump(char key) { GameDriver.hold(key); GameDriver.sleep(300); GameDriver.release(key); }

    /** New game, the quest villager opens the gate, through it to the dungeon's start (3,10). */
    static void toDungeon() {
        Play.newGameInTown();
        Play.goTo(2, 3);
        Play.faceAndAct('2');
        await("quest dialog", () -> Play.heroInt("talkPartner") == 1, 2000);
        GameDriver.press('5');
        await("gate opens", () -> Play.num(Play.tile(6, 0), "frameIndex") == 1, 2000);
        Play.goTo(6, 1);
        // The hero keeps walking up from (6,1) into the open gate until map 1 is loaded; the key
        // is released only after that.
        GameDriver.hold('2');
        awaitMap(1);
        GameDriver.release('2');
        assertEquals(3 + 10 * 16, Play.heroInt("tileIndex"));
    }

    /** Backpack (3): category to the right, choose its first item, confirm. */
    static void choose(int category) {
        GameDriver.press('3');
        await("backpack", () -> is(Play.hero(), "backpackOpen"), 2000);
        // Each '6' moves the backpack one category to the right, and "55" then chooses and
        // confirms. The assertion checks that the hero really switched to that category.
        for (int i = 0; i < category; i++) GameDriver.press('6');
        GameDriver.type("55");
        await(null, () -> !is(Play.hero(), "backpackOpen"), 2000);
        assertEquals(category, Play.heroInt("category"));
    }

    /** Waits for the monster to come within reach, turns to it and strikes: hit flash, damage, pushed away. */
    static void strike(Object m, int damage) {
        // Waits out the mark of any earlier hit, so the final check sees only this strike.
        await(null, () -> !is(m, "marked"), 2000);
        int hp = Play.num(m, "hp");
        // This is a one-slot array so the lambda can record the distance at the moment of the
        // strike, which is the baseline for the push-back check.
        int[] before = {0};
        await("struck", () -> {
            // Beyond 17 pixels the monster is out of reach; polling goes on until the 15 s limit.
            if (reach(m) > 17) return false;
            before[0] = reach(m);
            int dx = px(m) - px(Play.hero()), dy = py(m) - py(Play.hero());
            // Takes the larger axis. For example, dx = 10 and dy = -15 gives '2' (up), because
            // |dy| is larger and the monster is above.
            char key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? '6' : '4') : (dy > 0 ? '8' : '2');
            // The hero's state is mapped to an index of "4628": state 1 gives 0, which matches
            // '4'. If the hero already faces that way, fire alone strikes; otherwise faceAndAct
            // turns first.
            if ("4628".indexOf(key) != (Play.heroInt("state") + 3) % 4) Play.faceAndAct(key);
            else GameDriver.press('5');
            return is(m, "marked");
        }, 15000);
        // Hit points never go below 0, so a strike worth more than the monster has left must bring
        // it to exactly 0.
        await("damage", () -> Play.num(m, "hp") == Math.max(0, hp - damage), 1000);
        // The monster must end up at least 10 pixels further away than at the moment of the hit.
        await("pushed back", () -> reach(m) >= before[0] + 10, 1000);
    }

    @Test public void gateToDungeonPauseShowsItsNameExitBackToTown() {
        toDungeon();
        // '#' opens the pause menu and a second '#' closes it. The menu shows the map's name
        // label.
        GameDriver.press(GameDriver.POUND);
        assertTrue(Play.flag("MainCanvas", "menuOpen"));
        assertEquals("\u5e7d\u6697\u6d1e\u7a74", ((String[]) GameDriver.getStatic("GameLevel", "labels"))[Play.intOf("TileMap", "nameLabel")]);
        GameDriver.press(GameDriver.POUND);
        assertFalse(Play.flag("MainCanvas", "menuOpen"));
        GameDriver.hold('4');
        awaitMap(0);
        GameDriver.release('4');
        // The town map is 14 tiles wide, so the tile beside the gate at (6,1) is 20.
        assertEquals("beside the gate", 6 + 1 * 14, Play.heroInt("tileIndex"));
        assertEquals("still open", 1, Play.num(Play.tile(6, 0), "frameIndex"));
    }

    @Test public void strikesWeaponDamageChaserPatrollerArcherTouchesAndDrops() {
        toDungeon();
        Object hero = Play.hero(), goblin = Play.unit(1), rat = Play.unit(2);
        GameDriver.set(hero, "armorIndex", (byte) 3);                // armour a new game cannot afford: 5 hearts
        GameDriver.set(hero, "hp", (byte) 5);
        Play.goTo(9, 10);
        // The rat patrols between (14,5) and (11,5). The hero waits at two places while it walks.
        await("the rat walks to (14,5)", () -> Play.num(rat, "tileIndex") == 14 + 5 * 16, 7000);
        Play.goTo(9, 3);
        await("and back to (11,5)", () -> Play.num(rat, "tileIndex") == 11 + 5 * 16, 7000);
        Play.goTo(10, 1);
        assertEquals("the goblin stays home", 13 + 2 * 16, Play.num(goblin, "tileIndex"));
        Play.goTo(11, 1);                                                 // in its sight; the wall behind keeps him there
        await("it chases", () -> px(goblin) < 13 * 16, 3000);
        int hp = Play.heroInt("hp");
        await("its touch costs a heart", () -> Play.heroInt("hp") == hp - 1, 5000);
        // The damage table is indexed by weaponIndex, so each strike is checked against the entry
        // for the weapon held at that moment.
        byte[] weapon = (byte[]) GameDriver.getStatic("GameData", "damageTable");
        strike(goblin, weapon[0]);
        GameDriver.set(hero, "weaponIndex", (byte) 1);               // a sword a new game cannot afford
        strike(goblin, weapon[1]);
        await("slain", () -> !is(goblin, "alive"), 2000);
        int at = Play.num(goblin, "tileIndex");
        // The tile index is turned back into coordinates. For example, tile 45 gives (13,2).
        Object drop = actor(0, at % 16, at / 16);
        assertNotNull("drops its gold where it died", drop);
        assertEquals(20, Play.num(drop, "value"));
        int hearts = Play.heroInt("hp");
        Play.goTo(10, 7);                                                 // in the archer's row
        // An arrow is kind 10 and y = -1 selects it by shooter, here unit 3.
        await("the archer shoots", () -> actor(10, 3, -1) != null, 3000);
        await("an arrow costs a heart", () -> Play.heroInt("hp") < hearts, 4000);
    }

    @Test public void noHeartsLeftLosesAndFireReloadsTheMap() {
        toDungeon();
        Object hero = Play.hero();
        // A new game has 2 hearts, so staying on the spikes uses them up and state 3 follows.
        Play.goTo(3, 9);                                                  // stays on the spikes
        await("lose dialog", () -> Play.intOf("GameLevel", "state") == 3, 5000);
        assertEquals(0, Play.num(hero, "hp"));
        assertEquals("\u53ef\u60dc", GameDriver.callStatic("GameData", "localize", GameDriver.getStatic("GameData", "loseLabel")));
        assertTrue(((String[]) GameDriver.getStatic("GameLevel", "labels"))[Play.intOf("GameLevel", "loseLabelIndex")].startsWith("\u4f60\u5012\u4e0b\u4e86"));
        GameDriver.press('5');
        // Fire rebuilds the map with a new hero object, so a changed hero reference shows the
        // reload.
        await("reloaded", () -> Play.hero() != hero && Play.intOf("MainCanvas", "screenPhase") != 0, 20000);
        assertEquals(1, Play.intOf("MainCanvas", "subLevelIndex"));
        assertEquals(0, Play.intOf("GameLevel", "state"));
        assertEquals("back at the start", 3 + 10 * 16, Play.heroInt("tileIndex"));
        assertEquals("hearts restored", 2, Play.heroInt("hp"));
    }

    @Test public void pickUpsFillGoldKeysArrowsPotionsScrolls() {
        toDungeon();
        String[] counts = {"gold", "keys", "arrows", "potions", "scrolls"};   // arrows, potion, scroll: slot 0
        // The pick-ups lie in a row at (4..8,10), in the order of these kinds. Gold adds 10 and
        // each of the others adds 1.
        int[] kinds = {0, 1, 4, 5, 6}, expected = {10, 1, 1, 1, 1};
        for (int i = 0; i < counts.length; i++) {
            Object item = actor(kinds[i], 4 + i, 10);
            assertEquals(0, count(counts[i]));
            Play.goTo(4 + i, 10);
            String c = counts[i];
            int n = expected[i];
            await(c, () -> count(c) == n, 1000);
            assertTrue("taken", Play.num(item, "stage") >= 2);
        }
    }

    @Test public void crateChestPlateDoorKeyDoorSpikesTrap() {
        toDungeon();
        Play.goTo(3, 9);
        // The spikes take the first of the 2 hearts; the trap at the end takes the last, which is
        // why that check expects 0.
        await("spikes hurt", () -> Play.heroInt("hp") == 1, 1000);
        Play.goTo(3, 10);
        Play.goTo(9, 10);                                                 // takes the key on the way
        Object crate = actor(7, 10, 10);
        Play.faceAndAct('6');
        await("the crate breaks", () -> Play.num(crate, "stage") >= 2, 1000);
        Play.goTo(9, 4);
        Play.goTo(4, 4);
        GameDriver.hold('8');
        await("the key opens the door", () -> Play.heroY() == 6, 3000);
        GameDriver.release('8');
        assertEquals(1, Play.num(Play.tile(4, 5), "frameIndex"));
        assertEquals("key used up", 0, Play.heroInt("keys"));
        Play.goTo(4, 4);
        Object block = actor(7, 2, 2);
        // Walking right from (1,2) pushes the block at (2,2) along the row onto the plate at
        // (5,2), which opens the door at (8,2).
        Play.goTo(1, 2);
        GameDriver.hold('6');
        await("block on the plate opens the door", () -> Play.num(Play.tile(8, 2), "frameIndex") == 1, 5000);
        GameDriver.release('6');
        assertEquals("on the plate", 5 + 2 * 16, Play.num(block, "tileIndex"));
        Play.goTo(4, 3);
        Play.goTo(8, 3);
        Object chest = actor(8, 8, 1);
        int gold = Play.heroInt("gold");
        bump('2');                                                   // up into the doorway
        GameDriver.press('5');
        await("the chest opens", () -> is(chest, "opened"), 1000);
        await("30 gold", () -> Play.heroInt("gold") == gold + 30, 2000);
        Play.goTo(8, 3);
        Play.goTo(9, 9);
        Play.goTo(4, 9);
        await("the trap hurts", () -> Play.heroInt("hp") == 0, 3000);
    }

    @Test public void zeroShootsTheChosenBowAndBurstsTheChosenScroll() {
        toDungeon();
        Play.goTo(8, 10);                                                 // takes arrows and scroll on the way
        // Category 2 holds the bow, and the walk has just picked up its arrows.
        choose(2);
        Play.faceAndAct('2');                                        // 0 held through a strike up: it flies all the same
        GameDriver.hold('0');
        GameDriver.sleep(300);
        GameDriver.release('0');
        // Shooter index 0 is the hero. The single arrow is used up by the shot.
        Object arrow = actor(10, 0, -1);
        assertNotNull("an arrow from the hero", arrow);
        assertEquals(0, count("arrows"));
        int x = Play.num(arrow, "posX"), y = Play.num(arrow, "posY");
        // Positions carry 8 fraction bits, so 16 << 8 is one 16-pixel tile of travel.
        await("it flies", () -> Math.abs(Play.num(arrow, "posX") - x) + Math.abs(Play.num(arrow, "posY") - y) > 16 << 8, 1000);
        choose(4);
        Play.goTo(9, 3);
        Play.goTo(10, 2);
        Play.goTo(11, 2);
        Object goblin = Play.unit(1);
        await("the goblin comes", () -> reach(goblin) <= 30, 5000);
        GameDriver.press('0');
        // A burst is kind 11, shot by the hero.
        assertNotNull("a burst from the hero", actor(11, 0, -1));
        assertEquals(0, count("scrolls"));
        await("it hurts the goblin", () -> Play.num(goblin, "hp") < 3, 2000);
    }
}
