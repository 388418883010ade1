import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds OpalQuest's resources (placeholder art, one small world per chapter).
 *
 * Usage: java tools/MakePack.java <outDir>      (run by Maven in generate-resources)
 *
 * Writes into outDir:
 *   o.bin        the resource pack read by GameData.loadResources: 229 entries in the order of
 *                GameData.resourceNames, each a big-endian int length and the bytes.
 *                0..3 worlds (GameLevel), 4..191 UTF-8 texts, 192 MIDI, 193..228 PNGs.
 *   Splash.dat   the encrypted splash image (SplashCanvas.readEncryptedResource / decryptPayload)
 *   splash.png   shown while loading (MainCanvas.drawSplash)
 *   Core.png     logo shown after four seconds (MainCanvas.loadCoreImage)
 *   SoftKeys.png three soft-key labels side by side (MainCanvas.drawSoftKeys)
 *
 * All art is a blank placeholder: flat colours, one per image or one per cell on sheets.
 */
public class MakePack {

    // ====================================================================================
    //  The resource table: must mirror GameData.resourceNames (same order, 229 entries)
    // ====================================================================================
    static final String[] RES = {
        "w1", "w2", "w3", "w4", "EL1_00_0", "EW1_00_0", "EW1_01_0", "S1_00_00_0",
        "S1_00_01_0", "S1_00_02_0", "S1_00_03_0", "S1_00_04_0", "S1_01_00_0", "S1_01_01_0", "S1_01_02_0", "S1_01_03_0",
        "S1_01_04_0", "S1_01_05_0", "S1_01_06_0", "S1_01_07_0", "S1_01_08_0", "S1_01_09_0", "S1_01_10_0", "S1_01_11_0",
        "S1_02_00_0", "S1_03_00_0", "S2_00_00_0", "S2_02_00_0", "S2_03_00_0", "S2_03_01_0", "S2_03_02_0", "S2_03_03_0",
        "S2_04_00_0", "S2_04_01_0", "S2_05_00_0", "S2_07_00_0", "S2_09_00_0", "S2_09_01_0", "S2_09_02_0", "S2_09_03_0",
        "S3_00_00_0", "S3_01_00_0", "S3_01_01_0", "S3_03_00_0", "S3_03_01_0", "S3_06_00_0", "S3_07_00_0", "S4_00_00_0",
        "S4_01_00_0", "S4_02_00_0", "S4_03_00_0", "S4_03_01_0", "S4_03_02_0", "S4_05_00_0", "S4_05_01_0", "S4_05_02_0",
        "S4_05_03_0", "S4_05_04_0", "S4_07_00_0", "S4_07_01_0", "S4_07_02_0", "S4_07_03_0", "S4_09_00_0", "S4_09_01_0",
        "S4_10_00_0", "T1_00_00_0", "T1_00_01_0", "T1_00_02_0", "T1_00_03_0", "T1_00_04_0", "T1_00_05_0", "T1_00_06_0",
        "T1_00_07_0", "T1_00_08_0", "T1_00_09_0", "T1_00_10_0", "T1_00_11_0", "T1_01_00_0", "T1_05_00_0", "T1_07_00_0",
        "T2_00_00_0", "T2_00_01_0", "T2_00_02_0", "T2_00_03_0", "T2_00_04_0", "T2_00_05_0", "T2_00_06_0", "T2_00_07_0",
        "T2_00_08_0", "T2_00_09_0", "T2_02_00_0", "T2_03_00_0", "T2_06_00_0", "T2_08_00_0", "T2_09_00_0", "T3_00_00_0",
        "T3_00_01_0", "T3_00_02_0", "T3_00_03_0", "T3_00_04_0", "T3_00_05_0", "T3_00_06_0", "T3_00_07_0", "T3_00_08_0",
        "T3_00_09_0", "T3_01_00_0", "T4_00_00_0", "T4_00_01_0", "T4_00_02_0", "T4_00_03_0", "T4_00_04_0", "T4_00_05_0",
        "T4_00_06_0", "T4_00_07_0", "T4_00_08_0", "T4_00_09_0", "T4_00_10_0", "T4_00_11_0", "T4_10_00_0", "TC0_00_0",
        "TC0_01_0", "TC0_02_0", "TC0_03_0", "TC0_04_0", "TC0_05_0", "TC0_06_0", "TC0_07_0", "TC0_08_0",
        "TC0_09_0", "TC1_00_0", "TC1_01_0", "TC1_02_0", "TC1_03_0", "TC1_04_0", "TC1_05_0", "TC1_06_0",
        "TC1_07_0", "TC1_08_0", "TC2_00_0", "TC2_01_0", "TC2_02_0", "TC2_03_0", "TC2_04_0", "TC2_05_0",
        "TC2_06_0", "TC2_07_0", "TC3_00_0", "TC3_01_0", "TC3_02_0", "TC4_00_0", "TC4_01_0", "TC4_02_0",
        "TC4_03_0", "TM1_00_0", "TM1_01_0", "TM1_02_0", "TM1_03_0", "TM1_04_0", "TM1_05_0", "TM1_06_0",
        "TM1_07_0", "TM1_08_0", "TM2_00_0", "TM2_01_0", "TM2_02_0", "TM2_03_0", "TM2_04_0", "TM2_05_0",
        "TM2_06_0", "TM2_07_0", "TM2_08_0", "TM2_09_0", "TM3_00_0", "TM3_01_0", "TM3_02_0", "TM3_03_0",
        "TM3_04_0", "TM3_05_0", "TM3_06_0", "TM3_07_0", "TM3_08_0", "TM4_00_0", "TM4_01_0", "TM4_02_0",
        "TM4_03_0", "TM4_04_0", "TM4_05_0", "TM4_06_0", "TM4_07_0", "TM4_08_0", "TM4_09_0", "TM4_10_0",
        "Theme", "\u4ecb\u7ecd", "MBack", "MMap", "Tiles04", "Tiles05", "Tiles06", "Tiles07",
        "Tiles08", "Tiles01", "Tiles02", "Tiles03", "\u83ab\u83f2\u65af\u6258", "Items", "HItems", "Opal",
        "Goblin", "\u9ed1\u5996\u7cbe", "\u4e0d\u6b7b\u7684", "\u517d\u4eba", "\u9aa8\u67b6", "\u4f8f\u5112", "Pnj04", "Pnj05",
        "Pnj06", "Pnj07", "Pnj08", "\u745f\u5170\u82b1", "Pnj01", "Pnj02", "Pnj03", "Rat",
        "\u7b56\u7f57\u90e8", "MSpot", "HBack", "Xplode", "\u9634\u5f71",
    };

    /**
     * Looks a name up in RES by linear search; an unknown name stops the build instead of writing
     * an entry at a wrong index.
     */
    static int res(String name) {
        for (int i = 0; i < RES.length; i++) if (RES[i].equals(name)) return i;
        throw new IllegalArgumentException("no resource named " + name);
    }

    // ====================================================================================
    //  Placeholder images
    // ====================================================================================

    /** A flat-colour image (ARGB, alpha from the colour's top byte). */
    static BufferedImage flat(int w, int h, int argb) {
        // TYPE_INT_ARGB keeps the top byte as alpha, so a colour like 0x80000000 stays half
        // transparent in the PNG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    /** A sheet of cw x ch cells, cell i (row-major) in colours[i % colours.length]. */
    static BufferedImage cells(int cols, int rows, int cw, int ch, int[] colours) {
        BufferedImage img = new BufferedImage(cols * cw, rows * ch, BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                // Colours repeat when there are fewer than cells: cell i takes colours[i %
                // length].
                int col = colours[(r * cols + c) % colours.length];
                for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) img.setRGB(c * cw + x, r * ch + y, col);
            }
        return img;
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when it has no writer; that becomes an error, so an
            // image never enters the pack empty.
            if (!ImageIO.write(img, "png", out)) throw new IOException("no PNG writer");
            return out.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked so png can be used inside expressions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Alpha is always 0xFF: fully opaque.
     */
    static int rgb(int r, int g, int b) { return 0xFF000000 | r << 16 | g << 8 | b; }

    // --- Tile sheets (196..203): 8 x 2 cells of 16x16; the cell numbers below are used by TILE_TYPES.
    static final int C_FLOOR = 0, C_WALL = 1, C_DOOR_SHUT = 2, C_DOOR_OPEN = 3, C_WATER = 4, C_SPIKES = 5,
            C_TRAP_OFF = 6, C_TRAP_ON = 7, C_MUD = 8, C_COUNTER = 9, C_SIGN = 10, C_PLATE_UP = 11,
            C_PLATE_DOWN = 12, C_EXIT = 13;
    /**
     * 8 x 2 cells of 16 px: each tile sheet is 128 x 32.
     */
    static final int TILE_COLS = 8, TILE_ROWS = 2, TILE = 16;

    /** One tile sheet; {@code shade} tints floor and wall so each chapter's sheets differ a little. */
    static BufferedImage tileSheet(int shade) {
        // Cells 14 and 15 have no name; they are filled so every cell has a colour.
        int[] c = new int[TILE_COLS * TILE_ROWS];
        // shade runs 0, 12, ... 84 across the eight sheets: floor red 150 to 234, wall green 60 to
        // 102, all below 256.
        c[C_FLOOR] = rgb(150 + shade, 130, 90);       // sand floor
        c[C_WALL] = rgb(70, 60 + shade / 2, 60);      // dark stone wall
        c[C_DOOR_SHUT] = rgb(140, 70, 20);            // brown door, shut
        c[C_DOOR_OPEN] = rgb(40, 25, 10);             // near-black doorway, open
        c[C_WATER] = rgb(40, 90, 220);                // blue water
        c[C_SPIKES] = rgb(200, 200, 210);             // pale grey spikes
        c[C_TRAP_OFF] = rgb(120, 110, 100);           // trap, retracted
        c[C_TRAP_ON] = rgb(230, 30, 30);              // trap, out (hurts)
        c[C_MUD] = rgb(100, 140, 50);                 // green slow ground
        c[C_COUNTER] = rgb(230, 180, 40);             // yellow shop counter
        c[C_SIGN] = rgb(255, 120, 200);               // pink sign
        c[C_PLATE_UP] = rgb(150, 60, 150);            // purple plate
        c[C_PLATE_DOWN] = rgb(90, 20, 90);            // pressed plate
        c[C_EXIT] = rgb(0, 200, 200);                 // cyan exit stairs
        c[14] = rgb(0, 0, 0);
        c[15] = rgb(255, 255, 255);
        return cells(TILE_COLS, TILE_ROWS, TILE, TILE, c);
    }

    // --- Item sheet (205, "Items"): 10 x 3 cells of 16x16, frame f drawn at (f%10*16, f/10*16),
    //     an opened chest at frame+1. Frame numbers used by the world objects:
    static final int F_POTION = 0, F_SCROLL = 1, F_GOLD = 3, F_KEY = 4, F_CRATE = 5, F_CHEST = 6,
            F_CHEST_OPEN = 7, F_BLOCK = 8, F_ARROWS = 13;

    static BufferedImage itemSheet() {
        // Frames not named below stay grey.
        int[] c = new int[10 * 3];
        Arrays.fill(c, rgb(128, 128, 128));
        c[F_POTION] = rgb(255, 40, 40);     // red potion
        c[2] = rgb(255, 120, 120);
        c[F_SCROLL] = rgb(250, 250, 200);   // cream scroll
        c[F_GOLD] = rgb(255, 215, 0);       // gold
        c[F_KEY] = rgb(190, 190, 255);      // silver-blue key
        c[F_CRATE] = rgb(160, 100, 40);     // wooden crate
        c[F_CHEST] = rgb(120, 60, 0);       // chest, shut
        c[F_CHEST_OPEN] = rgb(255, 160, 0); // chest, open
        c[F_BLOCK] = rgb(90, 90, 110);      // push block
        c[10] = rgb(255, 0, 0);             // hazard frames 10/11
        c[11] = rgb(255, 255, 0);
        c[F_ARROWS] = rgb(0, 160, 0);       // green arrows
        c[14] = rgb(0, 200, 80);
        c[15] = rgb(0, 240, 120);
        c[16] = rgb(0, 255, 160);
        return cells(10, 3, 16, 16, c);
    }

    // --- HUD sheet (206, "HItems"): 32 x 112, 8x8 cells. Regions taken from it:
    //     item icons (0..31, 0..39) via GameData's icon table, gold (24,24), key (24,32),
    //     hearts (8/16/24,40), cursor (0,48), arrow (8,48), burst (16,48), bolt (24/27,48 3x8),
    //     marks over units (0/8/16,56), status effects (0/16, 64/80/96, 16x16).
    static BufferedImage hudSheet() {
        // 4 x 14 cells of 8 px make the 32 x 112 sheet; cell row * 4 + col lies at (col * 8, row *
        // 8), e.g. 3 * 4 + 3 at (24, 24).
        int[] c = new int[4 * 14];
        // Spreads the cells over distinct colours; each channel stays within 60..249.
        for (int i = 0; i < c.length; i++) c[i] = rgb(60 + (i * 37) % 190, 60 + (i * 71) % 190, 60 + (i * 113) % 190);
        c[3 * 4 + 3] = rgb(255, 215, 0);    // gold coin (24,24)
        c[4 * 4 + 3] = rgb(190, 190, 255);  // key (24,32)
        c[5 * 4 + 1] = rgb(80, 0, 0);       // empty heart (8,40)
        c[5 * 4 + 2] = rgb(255, 120, 120);  // half heart (16,40)
        c[5 * 4 + 3] = rgb(255, 0, 0);      // full heart (24,40)
        c[6 * 4 + 0] = rgb(255, 255, 255);  // cursor (0,48)
        c[7 * 4 + 0] = rgb(255, 255, 255);  // "..." mark (0,56)
        c[7 * 4 + 1] = rgb(255, 255, 0);    // quest mark "!" (8,56)
        c[7 * 4 + 2] = rgb(0, 255, 255);    // talk mark (16,56)
        return cells(4, 14, 8, 8, c);
    }

    /** The character sheets (204, 207..224): every frame of GameData's frame table, all sprite sets,
     *  lies within 227 x 35, so each sheet is that large (one flat colour). */
    static final int CHAR_W = 228, CHAR_H = 36;

    /**
     * Insertion order is kept, so the images are written in a fixed order; every key must be a
     * name in RES or res throws.
     */
    static final Map<String, Integer> CHAR_COLOURS = new LinkedHashMap<>();
    static {
        CHAR_COLOURS.put("Opal", rgb(0, 90, 255));                         // hero: blue
        CHAR_COLOURS.put("Goblin", rgb(0, 150, 0));                        // chaser: green
        CHAR_COLOURS.put("Rat", rgb(110, 80, 60));                         // patroller: brown
        CHAR_COLOURS.put("Pnj01", rgb(255, 140, 0));                       // villagers: warm colours
        CHAR_COLOURS.put("Pnj02", rgb(255, 230, 120));
        CHAR_COLOURS.put("Pnj03", rgb(255, 170, 200));
        CHAR_COLOURS.put("Pnj04", rgb(200, 255, 150));
        CHAR_COLOURS.put("Pnj05", rgb(255, 200, 150));
        CHAR_COLOURS.put("Pnj06", rgb(180, 220, 255));
        CHAR_COLOURS.put("Pnj07", rgb(230, 170, 255));
        CHAR_COLOURS.put("Pnj08", rgb(20, 20, 20));                        // archer: black
        CHAR_COLOURS.put("\u83ab\u83f2\u65af\u6258", rgb(130, 0, 0));      // boss
        CHAR_COLOURS.put("\u9ed1\u5996\u7cbe", rgb(60, 0, 90));
        CHAR_COLOURS.put("\u4e0d\u6b7b\u7684", rgb(150, 170, 150));
        CHAR_COLOURS.put("\u517d\u4eba", rgb(90, 120, 30));
        CHAR_COLOURS.put("\u9aa8\u67b6", rgb(235, 235, 220));
        CHAR_COLOURS.put("\u4f8f\u5112", rgb(160, 90, 50));
        CHAR_COLOURS.put("\u745f\u5170\u82b1", rgb(255, 0, 200));
        CHAR_COLOURS.put("\u7b56\u7f57\u90e8", rgb(100, 0, 50));
    }

    /** Bytes of every image entry 193..228, by resource index. */
    static Map<Integer, byte[]> images() {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        // 176 x 208 for the full-screen images.
        m.put(res("\u4ecb\u7ecd"), png(flat(176, 208, rgb(40, 20, 80))));   // 193 title
        m.put(res("MBack"), png(flat(176, 208, rgb(60, 30, 30))));          // 194 menu / ending background
        m.put(res("MMap"), png(flat(176, 208, rgb(60, 110, 60))));          // 195 chapter map
        String[] tiles = {"Tiles01", "Tiles02", "Tiles03", "Tiles04", "Tiles05", "Tiles06", "Tiles07", "Tiles08"};
        // Tiles01 gets shade 0, Tiles08 shade 84; RES lists the sheets in another order, and res
        // finds the right index for each.
        for (int i = 0; i < tiles.length; i++) m.put(res(tiles[i]), png(tileSheet(i * 12)));
        for (Map.Entry<String, Integer> e : CHAR_COLOURS.entrySet())
            m.put(res(e.getKey()), png(flat(CHAR_W, CHAR_H, e.getValue())));
        m.put(res("Items"), png(itemSheet()));                                // 205
        m.put(res("HItems"), png(hudSheet()));                                // 206
        m.put(res("MSpot"), png(cells(4, 1, 8, 8, new int[] {                // 225: 4 chapter spots
                rgb(255, 0, 0), rgb(255, 255, 0), rgb(0, 255, 0), rgb(0, 255, 255)})));
        // 226 frame: parchment, a darker 6-pixel rim (corners/edges at 0 and 18, middle at 6..17)
        BufferedImage back = flat(24, 24, rgb(120, 85, 50));
        // Only the inner 12 x 12 is light, leaving a 6-pixel rim on every side.
        for (int y = 6; y < 18; y++) for (int x = 6; x < 18; x++) back.setRGB(x, y, rgb(240, 222, 170));
        m.put(res("HBack"), png(back));
        m.put(res("Xplode"), png(cells(2, 1, 16, 16, new int[] {rgb(255, 255, 0), rgb(255, 128, 0)})));  // 227
        m.put(res("\u9634\u5f71"), png(flat(12, 4, 0x80000000)));            // 228 shadow, half-transparent
        // Every image index 193..228 must be filled; a RES entry no step above covers stops the
        // build.
        for (int i = 193; i < 229; i++) if (!m.containsKey(i)) throw new IllegalStateException("no image " + RES[i]);
        return m;
    }

    // ====================================================================================
    //  Music (192): a short Standard MIDI file, format 0
    // ====================================================================================
    static byte[] theme() {
        Bytes t = new Bytes();
        t.raw(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20);        // tempo 500000 us / quarter
        t.raw(0x00, 0xC0, 0x00);                                // program 0
        int[] notes = {60, 64, 67, 72, 67, 64};
        for (int n : notes) {
            // Note on, channel 0, velocity 0x60, with a delta of 0.
            t.raw(0x00, 0x90, n, 0x60);                         // note on
            // A delta of 0x60 is 96 ticks, one quarter note at 96 ticks per quarter, 0.5 s at this
            // tempo. Each delta is written as a single byte, which holds only below 0x80.
            t.raw(0x60, 0x80, n, 0x40);                         // note off after 96 ticks
        }
        t.raw(0x00, 0xFF, 0x2F, 0x00);                          // end of track
        Bytes f = new Bytes();
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        f.ascii("MThd"); f.be32(6); f.be16(0); f.be16(1); f.be16(96);
        // The track length must be the exact byte count of its events.
        f.ascii("MTrk"); f.be32(t.size()); f.raw(t.toArray());
        return f.toArray();
    }

    // ====================================================================================
    //  Worlds (0..3)
    // ====================================================================================

    /** A tile type of the layer block: tag (high nibble of the flags byte), slot bits, frames (sheet cells),
     *  animation speed (0 = frames switched only by the code). */
    static final class TileType {
        /**
         * ch is the grid character, what only describes the type.
         */
        final char ch; final int tag, slot, speed; final int[] frames; final String what;
        TileType(char ch, int tag, int slot, int speed, String what, int... frames) {
            this.ch = ch; this.tag = tag; this.slot = slot; this.speed = speed; this.what = what; this.frames = frames;
        }
    }

    // Tags (TileBlock.tag): 0 floor, 1 solid (slot bits = blocked quarters), 3 spikes, 4 trap,
    // 5 slow ground, 6 door (frame 0 shut = blocks, frame 1 open), 7 water (blocks walkers, not arrows).
    static final TileType[] TILE_TYPES = {
        new TileType('.', 0, 0, 0, "floor", C_FLOOR),
        new TileType('#', 1, 15, 0, "wall", C_WALL),
        new TileType('D', 6, 0, 0, "door/gate: frame 0 shut, 1 open", C_DOOR_SHUT, C_DOOR_OPEN),
        new TileType('~', 7, 15, 0, "water", C_WATER),
        new TileType('^', 3, 15, 0, "spikes", C_SPIKES),
        new TileType('T', 4, 0, 2, "trap: two frames of 1 s, hurts on the last", C_TRAP_OFF, C_TRAP_ON),
        new TileType(',', 5, 0, 0, "slow ground", C_MUD),
        new TileType('C', 1, 15, 0, "shop counter (solid; in the counter list)", C_COUNTER),
        new TileType('S', 1, 15, 0, "sign (solid; in the pair list)", C_SIGN),
        new TileType('o', 0, 0, 0, "pressure plate: frame 1 while pressed", C_PLATE_UP, C_PLATE_DOWN),
        new TileType('E', 0, 0, 0, "exit stairs (floor)", C_EXIT),
    };

    /**
     * The index into TILE_TYPES is the byte written for a tile, so reordering TILE_TYPES renumbers
     * every tile of every world.
     */
    static int tileType(char ch) {
        for (int i = 0; i < TILE_TYPES.length; i++) if (TILE_TYPES[i].ch == ch) return i;
        throw new IllegalArgumentException("unknown tile '" + ch + "'");
    }

    /** Characters in the grids that stand for units or objects; the tile under them is floor. */
    static final String ENTITY_CHARS = "@QVgrRa$kApsxbc";

    /**
     * The town (map 0). Grid chars: tiles as in TILE_TYPES, and
     *   @ hero start   Q quest villager (trigger 0)   V chat villager
     *   G the gate (a door tile; trigger 0 opens it; transition to map 1 once open)
     */
    static final String[] TOWN = {
        //  x=0123456789ABCD
        "######G#######",   // y=0   gate G at (6,0)
        "#............#",   // y=1   the hero reappears at (6,1) when coming back from the dungeon
        "#.Q.......V..#",   // y=2   quest villager (2,2), chat villager (10,2)
        "#............#",   // y=3
        "#..S.........#",   // y=4   sign (3,4)
        "#............#",   // y=5
        "#.,,,....C...#",   // y=6   slow ground (2..4,6..7), shop counter (9,6)
        "#.,,,........#",   // y=7
        "#......@.....#",   // y=8   hero start (7,8)
        "#.........~~.#",   // y=9   pond (10..11,9..10)
        "#.........~~.#",   // y=10
        "##############",   // y=11
    };

    /**
     * The dungeon (map 1). Grid chars: tiles as in TILE_TYPES, and
     *   @ hero start  g chaser (goblin)  r patroller (rat, walks r..R)  a archer
     *   $ gold  k key  A arrows  p potion  s scroll  x crate  b push block  c chest
     *   o pressure plate  P door opened by the plate (group 0)  K door a key opens  E exit to the town
     */
    static final String[] DUNGEON = {
        //  x=0123456789ABCDEF
        "################",   // y=0
        "#......#c#.....#",   // y=1   chest (8,1) behind the plate door
        "#.b..o##P#...g.#",   // y=2   block (2,2) -> plate (5,2) (wall (6,2) stops it); plate door (8,2); chaser (13,2)
        "#..............#",   // y=3
        "#..............#",   // y=4
        "####K####..r..R#",   // y=5   key door (4,5); patroller walks (11,5) <-> (14,5)
        "#..$.#.........#",   // y=6   closet behind the key door, gold (3,6)
        "#....#.......a.#",   // y=7   archer (13,7)
        "######.........#",   // y=8
        "#..^T..........#",   // y=9   spikes (3,9), trap (4,9)
        "#E.@$kAps.x....#",   // y=10  exit (1,10), hero (3,10), gold/key/arrows/potion/scroll (4..8,10), crate (10,10)
        "################",   // y=11
    };

    /** The labels of one world, in the order their indices are used below. */
    static final int L_TOWN = 0, L_DUNGEON = 1, L_WIN = 2, L_LOSE = 3, L_QUEST_NAME = 4, L_QUEST_1 = 5,
            L_QUEST_2 = 6, L_CHAT_NAME = 7, L_CHAT_1 = 8, L_CHAT_2 = 9, L_SIGN = 10, LABEL_COUNT = 11;

    /** Everything that differs between the four chapters. */
    static final class WorldSpec {
        /**
         * Names from RES; res resolves them when images and worlds are built.
         */
        String townSheet, dungeonSheet;          // tile sheets (map 0, map 1)
        String questSheet, chatSheet;            // villager sheets
        String[] labelNames = new String[LABEL_COUNT];   // resource names without "_0"
        String[] texts = new String[LABEL_COUNT];        // their Chinese texts
    }

    static WorldSpec world(String townSheet, String dungeonSheet, String questSheet, String chatSheet,
                           String labelPrefix, String... texts) {
        WorldSpec w = new WorldSpec();
        w.townSheet = townSheet; w.dungeonSheet = dungeonSheet; w.questSheet = questSheet; w.chatSheet = chatSheet;
        if (texts.length != LABEL_COUNT) throw new IllegalArgumentException("need " + LABEL_COUNT + " texts");
        // label names: the first text entries whose names start with labelPrefix, without their "_0"
        // (e.g. "T2_" -> T2_00_00 .. T2_00_09, T2_02_00); each world has its own
        int n = 0;
        // Takes the first 11 text entries with the prefix, in RES order: "T1_" gives T1_00_00 ..
        // T1_00_10 and leaves T1_00_11 out.
        for (int i = 4; i < 192 && n < LABEL_COUNT; i++)
            if (RES[i].startsWith(labelPrefix)) w.labelNames[n++] = RES[i].substring(0, RES[i].length() - 2);
        if (n != LABEL_COUNT) throw new IllegalArgumentException("too few text entries named " + labelPrefix + "*");
        System.arraycopy(texts, 0, w.texts, 0, LABEL_COUNT);
        return w;
    }

    // Texts, in the order L_TOWN .. L_SIGN. Lines are broken by hand ('\n') because ScrollText
    // drops a character where it has to wrap a line without spaces.
    static final WorldSpec[] WORLDS = {
        world("Tiles01", "Tiles02", "Pnj01", "Pnj02", "T1_",
            "\u52a0\u91cc\u7eb3",                                   // 加里纳
            "\u5e7d\u6697\u6d1e\u7a74",                             // 幽暗洞穴
            "\u4f60\u6e05\u9664\u4e86\u6d1e\u7a74\u91cc\u7684\n\u602a\u7269\uff0c\u7ee7\u7eed\n\u524d\u8fdb\u5427\uff01",  // 你清除了洞穴里的\n怪物，继续\n前进吧！
            "\u4f60\u5012\u4e0b\u4e86\u2026\u2026\n\u518d\u8bd5\u4e00\u6b21\u5427\u3002",   // 你倒下了……\n再试一次吧。
            "\u6751\u957f",                                         // 村长
            "\u6d1e\u7a74\u91cc\u6709\u602a\u7269\uff01\n\u6211\u5df2\u6253\u5f00\u5317\u95e8\uff0c\n\u53bb\u6d88\u706d\u5b83\u4eec\u3002",  // 洞穴里有怪物！\n我已打开北门，\n去消灭它们。
            "\u5feb\u53bb\u5427\uff0c\u52c7\u58eb\uff01",           // 快去吧，勇士！
            "\u519c\u592b",                                         // 农夫
            "\u4eca\u5929\u5929\u6c14\n\u771f\u4e0d\u9519\u3002",   // 今天天气\n真不错。
            "\u5546\u5e97\u5728\n\u53f3\u8fb9\u3002",               // 商店在\n右边。
            "\u5317\u95e8\u901a\u5f80\n\u5e7d\u6697\u6d1e\u7a74"),  // 北门通往\n幽暗洞穴
        world("Tiles03", "Tiles04", "Pnj03", "Pnj04", "T2_",
            "\u7231\u83f2\u897f\u65af",                             // 爱菲西斯
            "\u53e4\u5893",                                         // 古墓
            "\u53e4\u5893\u6062\u590d\u4e86\n\u5e73\u9759\u3002",   // 古墓恢复了\n平静。
            "\u4f60\u5012\u4e0b\u4e86\u2026\u2026",                 // 你倒下了……
            "\u796d\u53f8",                                         // 祭司
            "\u53e4\u5893\u91cc\u6709\n\u4ea1\u7075\uff0c\u95e8\u5df2\n\u4e3a\u4f60\u6253\u5f00\u3002",   // 古墓里有\n亡灵，门已\n为你打开。
            "\u613f\u795e\u4fdd\u4f51\u4f60\u3002",                 // 愿神保佑你。
            "\u5546\u4eba",                                         // 商人
            "\u6211\u4ece\u8fdc\u65b9\n\u6765\u3002",               // 我从远方\n来。
            "\u8def\u4e0a\n\u5c0f\u5fc3\u3002",                     // 路上\n小心。
            "\u5317\u95e8\u901a\u5f80\n\u53e4\u5893"),              // 北门通往\n古墓
        world("Tiles05", "Tiles06", "Pnj05", "Pnj06", "T3_",
            "\u76db\u53bf",                                         // 盛县
            "\u51b0\u7a9f",                                         // 冰窟
            "\u51b0\u7a9f\u91cc\u7684\u602a\u7269\n\u90fd\u88ab\u6d88\u706d\u4e86\u3002",   // 冰窟里的怪物\n都被消灭了。
            "\u4f60\u51bb\u50f5\u4e86\u2026\u2026",                 // 你冻僵了……
            "\u730e\u4eba",                                         // 猎人
            "\u51b0\u7a9f\u91cc\u6709\n\u602a\u7269\uff0c\u95e8\u5df2\n\u6253\u5f00\u3002",   // 冰窟里有\n怪物，门已\n打开。
            "\u5c0f\u5fc3\u5bd2\u51b7\u3002",                       // 小心寒冷。
            "\u5c0f\u5b69",                                         // 小孩
            "\u4f60\u597d\uff01",                                   // 你好！
            "\u6211\u60f3\u53bb\n\u73a9\u96ea\u3002",               // 我想去\n玩雪。
            "\u5317\u95e8\u901a\u5f80\n\u51b0\u7a9f"),              // 北门通往\n冰窟
        world("Tiles07", "Tiles08", "Pnj07", "Pnj01", "T4_",
            "\u963f\u5e03\u963f\u65af\u5361",                       // 阿布阿斯卡
            "\u9b54\u738b\u57ce",                                   // 魔王城
            "\u9b54\u738b\u57ce\u7684\u602a\u7269\n\u5168\u90e8\u5012\u4e0b\u4e86\uff01",   // 魔王城的怪物\n全部倒下了！
            "\u4f60\u5012\u4e0b\u4e86\u2026\u2026",                 // 你倒下了……
            "\u5b88\u536b",                                         // 守卫
            "\u9b54\u738b\u57ce\u5c31\u5728\n\u524d\u65b9\uff0c\u95e8\u5df2\n\u6253\u5f00\u3002",   // 魔王城就在\n前方，门已\n打开。
            "\u53bb\u5427\uff01",                                   // 去吧！
            "\u8001\u4eba",                                         // 老人
            "\u58a8\u83f2\u65af\u6258\n\u5f88\u5f3a\u3002",         // 墨菲斯托\n很强。
            "\u4e00\u5b9a\u8981\n\u5c0f\u5fc3\u3002",               // 一定要\n小心。
            "\u5317\u95e8\u901a\u5f80\n\u9b54\u738b\u57ce"),        // 北门通往\n魔王城
    };

    // Character sheets of every world (index = a unit's sheet byte) and their sprite types
    // (GameData.categoryTable index: 0 hero, 1 villager, 2 rat, 3 goblin, 8 skeleton).
    // Only ASCII names can stand in a world file (GameLevel reads names byte by byte as chars),
    // so the archer is drawn from "Pnj08" with the skeleton's sprite type.
    static final int SH_HERO = 0, SH_QUEST = 1, SH_CHAT = 2, SH_CHASER = 3, SH_PATROL = 4, SH_ARCHER = 5;

    /**
     * The order must match the SH_ numbers and CHAR_TYPES.
     */
    static String[] charSheets(WorldSpec w) { return new String[] {"Opal", w.questSheet, w.chatSheet, "Goblin", "Rat", "Pnj08"}; }
    /**
     * One sprite type per character sheet, in the same order.
     */
    static final byte[] CHAR_TYPES = {0, 1, 1, 3, 2, 8};

    // Unit kinds (Unit.kind): 0 hero, 1 villager, others monsters (indices of GameData's per-kind tables).
    static final int K_HERO = 0, K_VILLAGER = 1, K_RAT = 2, K_GOBLIN = 3, K_SKELETON = 8;

    // Object kinds (Actor.kind): 0 gold, 1 key, 4 arrows, 5 potion, 6 scroll (pick-ups),
    // 7 crate/block, 8 chest, 10 arrow in flight, 11 scroll blast.
    static final int O_GOLD = 0, O_KEY = 1, O_ARROWS = 4, O_POTION = 5, O_SCROLL = 6, O_CRATE = 7, O_CHEST = 8;

    /** Builds one world file. */
    static byte[] buildWorld(WorldSpec w) {
        // The blocks must follow in this order: name lists, sprite types, map count, triggers,
        // headers, layers.
        Bytes b = new Bytes();
        // --- four name lists: tile sheets (map 0 uses the first, map 1 the second), character sheets,
        //     item sheets, labels (each label NAME is the text entry NAME_0)
        nameList(b, w.townSheet, w.dungeonSheet);
        nameList(b, charSheets(w));
        nameList(b, "Items");
        nameList(b, w.labelNames);
        // --- one sprite type per character sheet
        for (byte t : CHAR_TYPES) b.u8(t);
        // --- map count, then the triggers (quest steps): unit, its map, tile it opens (-1 none), map to wait for
        b.u8(2);
        // One trigger.
        b.u8(1);
        b.u8(1);                        // trigger 0: unit 1 (the quest villager) ...
        b.u8(0);                        //   ... on map 0
        // Gate (6, 0) in the 14-wide town: tile 6.
        b.le16(find(TOWN, 'G'));        //   opens the gate
        b.u8(1);                        //   and waits for map 1: leaving map 1 with its actions met ends the step
        // --- header blocks, one per map, each prefixed by its LE16 size
        sized(b, townHeader(w));
        sized(b, dungeonHeader(w));
        // --- layer blocks, one per map
        sized(b, townLayer(w));
        sized(b, dungeonLayer(w));
        return b.toArray();
    }

    /**
     * A count byte, then per name a length byte and its bytes: at most 255 names of up to 255
     * characters; the reader takes each byte as a char, so only ASCII can pass.
     */
    static void nameList(Bytes b, String... names) {
        b.u8(names.length);
        for (String n : names) {
            for (char c : n.toCharArray()) if (c > 127) throw new IllegalArgumentException("non-ASCII name " + n);
            b.u8(n.length());
            b.ascii(n);
        }
    }

    /**
     * The size is a little-endian 16-bit prefix, so a block cannot exceed 65535 bytes.
     */
    static void sized(Bytes b, Bytes block) {
        if (block.size() > 0xFFFF) throw new IllegalStateException("block too large");
        b.le16(block.size());
        b.raw(block.toArray());
    }

    /** Tile index (x + y * width) of the only occurrence of ch in the grid. */
    static int find(String[] grid, char ch) {
        int found = -1;
        for (int y = 0; y < grid.length; y++)
            for (int x = 0; x < grid[y].length(); x++)
                if (grid[y].charAt(x) == ch) {
                    if (found != -1) throw new IllegalArgumentException("'" + ch + "' twice");
                    // E.g. the counter 'C' at (9, 6) in the 14-wide town: 9 + 6 * 14 = 93.
                    found = x + y * grid[0].length();
                }
        if (found == -1) throw new IllegalArgumentException("no '" + ch + "'");
        return found;
    }

    // ---------------------------------------------------------------- header blocks
    // shop counters (tiles that open the shop), signs (tile, label), transitions (tile, map,
    // needs-open), actions (type, param: all must hold when a transition is taken for the step to
    // complete), groups (plates and the doors they open), win label, lose label.

    static Bytes townHeader(WorldSpec w) {
        Bytes h = new Bytes();
        h.u8(1); h.le16(find(TOWN, 'C'));                               // shop counters: the shop counter
        // Sign at (3, 4): 3 + 4 * 14 = 59, with label 10.
        h.u8(1); h.le16(find(TOWN, 'S')); h.u8(L_SIGN);                  // signs: the sign and its text
        // Needs-open 1: the gate leads to map 1 only while it is open.
        h.u8(1); h.le16(find(TOWN, 'G')); h.u8(1); h.u8(1);              // transitions: gate -> map 1, only when open
        h.u8(0);                                                        // actions: none
        h.u8(0);                                                        // groups: none
        h.u8(L_WIN); h.u8(L_LOSE);
        return h;
    }

    static Bytes dungeonHeader(WorldSpec w) {
        Bytes h = new Bytes();
        h.u8(0);                                                        // shop counters: none
        h.u8(0);                                                        // signs: none
        // Exit at (1, 10) in the 16-wide dungeon: 1 + 10 * 16 = 161; needs-open 0.
        h.u8(1); h.le16(find(DUNGEON, 'E')); h.u8(0); h.u8(0);           // transitions: exit -> map 0, always
        h.u8(1); h.u8(1); h.le16(0);                                    // actions: type 1 = all monsters dead
        h.u8(1);                                                        // groups: one
        h.u8(0);                                                        //   flags: all conditions needed
        // Plate door at (8, 2): tile 40; the plate at (5, 2) below is tile 37.
        h.u8(1); h.le16(find(DUNGEON, 'P')); h.u8(0);                    //   member: the plate door, opens when met
        h.u8(1); h.u8(0); h.le16(find(DUNGEON, 'o')); h.u8(0);           //   condition: plate pressed (latched, no timer)
        h.u8(L_WIN); h.u8(L_LOSE);
        return h;
    }

    // ---------------------------------------------------------------- layer blocks

    /** Tile types, map-name label, size, sheet index and tiles. */
    static void tiles(Bytes l, String[] grid, int nameLabel, int sheetIndex) {
        // The type count is little-endian 16-bit; the types follow in TILE_TYPES order.
        l.le16(TILE_TYPES.length);
        for (TileType t : TILE_TYPES) {
            // Tag in the high nibble, slot bits in the low one; both must stay below 16. Wall: 1
            // << 4 | 15 = 0x1F.
            l.u8(t.tag << 4 | t.slot);
            // Animation speed high, frame count low: the trap gives 2 << 4 | 2 = 0x22.
            l.u8(t.speed << 4 | t.frames.length);
            for (int cell : t.frames) {
                l.u8(1);        // one layer (no stacked tiles)
                l.u8(0);        // layer kind 0: one whole 16x16 cell
                l.u8(0x00);     // no transform
                l.u8(cell);     // the sheet cell
            }
        }
        int wdt = grid[0].length(), hgt = grid.length;
        l.u8(nameLabel);                        // TileMap.nameLabel: title of sign and pause dialogs
        // Width, height and tile size are single bytes, so a map side is at most 255 tiles.
        l.u8(wdt); l.u8(hgt); l.u8(TILE); l.u8(TILE);
        l.u8(sheetIndex);                       // which tile sheet of the world's list
        for (String row : grid) {
            if (row.length() != wdt) throw new IllegalArgumentException("ragged grid: " + row);
            for (char ch : row.toCharArray()) {
                // Gate, plate door and key door are all plain doors here; the header blocks tell
                // them apart by tile index.
                if (ch == 'G' || ch == 'P' || ch == 'K') l.u8(tileType('D'));
                else if (ENTITY_CHARS.indexOf(ch) >= 0) l.u8(tileType('.'));
                else l.u8(tileType(ch));
            }
        }
    }

    static Bytes townLayer(WorldSpec w) {
        Bytes l = new Bytes();
        tiles(l, TOWN, L_TOWN, 0);
        // units: 0 hero, 1 quest villager (trigger 0), 2 chat villager
        l.u8(3);
        // Hero: name label 0, hp 4, speed 48 px/s, no chat lines.
        unit(l, 0, SH_HERO, find(TOWN, '@'), K_HERO, 4, 48, new int[0]);
        still(l);
        unit(l, L_QUEST_NAME, SH_QUEST, find(TOWN, 'Q'), K_VILLAGER, 4, 16, new int[] {L_QUEST_1, L_QUEST_2});
        still(l);
        unit(l, L_CHAT_NAME, SH_CHAT, find(TOWN, 'V'), K_VILLAGER, 4, 16, new int[] {L_CHAT_1, L_CHAT_2});
        still(l);
        l.u8(0);                                // objects: none
        return l;
    }

    static Bytes dungeonLayer(WorldSpec w) {
        Bytes l = new Bytes();
        tiles(l, DUNGEON, L_DUNGEON, 1);
        // units: 0 hero, 1 chaser, 2 patroller, 3 archer
        l.u8(4);
        unit(l, 0, SH_HERO, find(DUNGEON, '@'), K_HERO, 4, 48, new int[0]);
        still(l);
        // chaser: stands until the hero is less than 3 tiles away (in x and y), then runs at him; drops 20 gold
        unit(l, 0, SH_CHASER, find(DUNGEON, 'g'), K_GOBLIN, 3, 16, new int[0]);
        l.u8(0);                                // aiType 0: stand
        l.u8(1);                                // behaviour 1: chase
        l.u8(4); l.u8(3); l.u8(24);             //   move interval (x256 ms), sight range (tiles), chase speed
        l.u8(0);                                // no missiles
        // A drop is written as object kind + 2; the units without a drop write 0.
        l.u8(2 + O_GOLD); l.u8(0); l.le16(20);  // death: drop object kind 0 (gold), sub 0, worth 20
        // Last byte 0, as in still().
        l.u8(0);
        // patroller: walks between r and R and back, forever
        unit(l, 0, SH_PATROL, find(DUNGEON, 'r'), K_RAT, 2, 16, new int[0]);
        l.u8(2);                                // aiType 2: path
        l.u8(0);                                // behaviour 0: ignores the hero
        l.u8(1);                                //   path mode 1: there and back
        l.u8(1);                                //   loops
        l.u8(2);                                //   two waypoints: tile, speed to it, wait there (x256 ms)
        // Waypoints r (11, 5) = 91 and R (14, 5) = 94.
        l.le16(find(DUNGEON, 'r')); l.u8(20); l.u8(2);
        l.le16(find(DUNGEON, 'R')); l.u8(20); l.u8(2);
        l.u8(0);                                // no missiles
        l.u8(0); l.u8(0); l.le16(0); l.u8(0);   // no drop
        // archer: stands and shoots an arrow every 2 s along x or y when the hero is less than 4 tiles away
        unit(l, 0, SH_ARCHER, find(DUNGEON, 'a'), K_SKELETON, 2, 16, new int[0]);
        l.u8(0);                                // stand
        l.u8(0);                                // no chasing
        l.u8(1);                                // missile effect 1 (plain hit)
        l.u8(2); l.u8(4); l.u8(7); l.u8(64);    //   every 2 s, range 4, unlimited (7), arrow speed 64
        l.u8(0); l.u8(0); l.le16(0); l.u8(0);   // no drop

        dungeonObjects(l);
        return l;
    }

    /** The dungeon's objects (the town has none). */
    static void dungeonObjects(Bytes l) {
        // Each row holds ten values in the order of the comment below.
        List<int[]> o = new ArrayList<>();
        // tile, kind, sub, frame, weight, active, hazard, spawn kind+2, spawn sub, value
        // pick-ups: every '$' (bottom corridor and the key closet), key, arrows, potion, scroll
        for (int tile : all(DUNGEON, '$')) o.add(new int[] {tile, O_GOLD, 0, F_GOLD, 0, 0, 0, 0, 0, 10});
        o.add(new int[] {find(DUNGEON, 'k'), O_KEY, 0, F_KEY, 0, 0, 0, 0, 0, 1});
        o.add(new int[] {find(DUNGEON, 'A'), O_ARROWS, 0, F_ARROWS, 0, 0, 0, 0, 0, 1});   // sub 0: the short bow's arrows
        o.add(new int[] {find(DUNGEON, 'p'), O_POTION, 0, F_POTION, 0, 0, 0, 0, 0, 1});   // sub 0: life potion
        o.add(new int[] {find(DUNGEON, 's'), O_SCROLL, 0, F_SCROLL, 0, 0, 0, 0, 0, 1});   // sub 0: fire scroll
        // crate: fixed in place (weight 1, active 1); breaks when struck
        o.add(new int[] {find(DUNGEON, 'x'), O_CRATE, 0, F_CRATE, 1, 1, 0, 0, 0, 0});
        // push block: movable (weight 0, active 0), does not break
        o.add(new int[] {find(DUNGEON, 'b'), O_CRATE, 0, F_BLOCK, 0, 0, 0, 0, 0, 0});
        // chest: fixed; struck, it opens and gives object kind 0 (gold) worth 30
        o.add(new int[] {find(DUNGEON, 'c'), O_CHEST, 0, F_CHEST, 1, 1, 0, 2 + O_GOLD, 0, 30});
        // The object count is one byte: at most 255 objects.
        l.u8(o.size());
        // Every object takes 14 bytes in this order.
        for (int[] v : o) {
            l.le16(v[0]);
            l.u8(v[1]); l.u8(v[2]); l.u8(v[3]);  // kind, sub kind, frame on the item sheet
            l.u8(v[4]);                          // weight
            l.u8(v[5]);                          // active (breakable)
            l.u8(v[6]);                          // hazard: hurts whoever pushes it (0 none)
            l.u8(0);                             // no missiles
            l.u8(v[7]); l.u8(v[8]);              // what it gives when opened: object kind + 2, sub kind
            l.le16(v[9]);                        // value: gold amount / given object's value
            l.u8(0);                             // no path
        }
    }

    /** Tile indices of every occurrence of ch in the grid. */
    static List<Integer> all(String[] grid, char ch) {
        List<Integer> r = new ArrayList<>();
        for (int y = 0; y < grid.length; y++)
            for (int x = 0; x < grid[y].length(); x++)
                if (grid[y].charAt(x) == ch) r.add(x + y * grid[0].length());
        return r;
    }

    /** The common start of a unit: name label, sheet, tile, kind, hp, speed, chat lines. */
    static void unit(Bytes l, int nameLabel, int sheet, int tile, int kind, int hp, int speed, int[] chat) {
        l.u8(nameLabel);
        l.u8(sheet);
        l.le16(tile);
        l.u8(kind);
        l.u8(hp);
        l.u8(speed);                            // pixels per second
        l.u8(chat.length);
        for (int c : chat) l.u8(c);
    }

    /** The rest of a unit that stands still and does nothing else. */
    static void still(Bytes l) {
        l.u8(0);                                // aiType 0: stand
        l.u8(0);                                // behaviour 0
        l.u8(0);                                // no missiles
        l.u8(0); l.u8(0); l.le16(0);            // no drop
        l.u8(0);                                // stays after the map's step is done
    }

    // ====================================================================================
    //  Splash.dat
    // ====================================================================================
    static final byte[] SPLASH_KEY = "opalKey1gateKey2".getBytes(StandardCharsets.US_ASCII);

    /**
     * Layout: the 8-byte header in the clear, then RC4 over length (BE32), four 0xFF bytes, the
     * PNG and a SHA-1 digest; output length is 8 + 8 + PNG + 20.
     */
    static byte[] splashDat(byte[] pngBytes) throws Exception {
        byte[] header = {2, 'O', 'p', 'a', 'l', 'S', 'l', 't'};      // magic 2, seven salt bytes
        Bytes plain = new Bytes();
        plain.be32(pngBytes.length);
        plain.be32(-1);
        plain.raw(pngBytes);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(header);
        sha.update(plain.toArray());
        // The digest covers the header and the plain bytes before it.
        plain.raw(sha.digest());
        sha.reset();
        // The 20-byte key is SHA-1 over the seven salt bytes of the header and SPLASH_KEY.
        sha.update(header, 1, 7);
        sha.update(SPLASH_KEY);
        byte[] cipher = rc4(sha.digest(), plain.toArray());
        byte[] out = new byte[8 + cipher.length];
        System.arraycopy(header, 0, out, 0, 8);
        System.arraycopy(cipher, 0, out, 8, cipher.length);
        return out;
    }

    /**
     * RC4: key schedule, then keystream XOR; the same call decrypts. The key must not be empty.
     */
    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF; j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    // ====================================================================================
    //  Main
    // ====================================================================================
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java tools/MakePack.java <outDir>");
            // Exit code 2 for a wrong argument count.
            System.exit(2);
        }
        File out = new File(args[0]);
        // The result is not checked; a missing directory makes the first write fail.
        out.mkdirs();

        byte[][] entries = new byte[RES.length][];
        // Worlds 0..3 in the order of WORLDS.
        for (int i = 0; i < 4; i++) entries[i] = buildWorld(WORLDS[i]);
        for (WorldSpec w : WORLDS)
            for (int i = 0; i < LABEL_COUNT; i++) {
                int idx = res(w.labelNames[i] + "_0");
                // A label must name a text entry (4..191) and may be filled only once across all
                // worlds.
                if (idx < 4 || idx >= 192) throw new IllegalStateException("label not a text entry: " + w.labelNames[i]);
                if (entries[idx] != null) throw new IllegalStateException("label used twice: " + w.labelNames[i]);
                entries[idx] = w.texts[i].getBytes(StandardCharsets.UTF_8);
            }
        entries[res("Theme")] = theme();
        for (Map.Entry<Integer, byte[]> e : images().entrySet()) entries[e.getKey()] = e.getValue();

        Bytes pack = new Bytes();
        for (byte[] e : entries) {
            // Entries no step filled are written with length 0.
            byte[] d = e == null ? new byte[0] : e;      // texts nothing asks for stay empty
            // Each of the 229 entries: BE32 length, then its bytes.
            pack.be32(d.length);
            pack.raw(d);
        }
        Files.write(new File(out, "o.bin").toPath(), pack.toArray());

        Files.write(new File(out, "Splash.dat").toPath(), splashDat(png(flat(120, 60, rgb(200, 160, 40)))));
        Files.write(new File(out, "splash.png").toPath(), png(flat(176, 208, rgb(114, 44, 44))));
        Files.write(new File(out, "Core.png").toPath(), png(flat(176, 208, rgb(30, 60, 120))));
        // three labels of 24x12: left, middle, right soft key
        Files.write(new File(out, "SoftKeys.png").toPath(),
                png(cells(3, 1, 24, 12, new int[] {rgb(0, 160, 0), rgb(200, 200, 0), rgb(200, 0, 0)})));
        System.out.println("MakePack: wrote o.bin (" + pack.size() + " bytes), Splash.dat, splash.png, Core.png, SoftKeys.png to " + out);
    }

    /** A growing byte buffer with the writers the formats need. */
    static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes u8(int v) {
            // Accepts -128..255, signed or unsigned; write keeps the low 8 bits.
            if (v < -128 || v > 255) throw new IllegalArgumentException("byte out of range: " + v);
            out.write(v); return this;
        }
        Bytes le16(int v) {
            // Low byte first, then high; -32768..65535 accepted.
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("short out of range: " + v);
            out.write(v); out.write(v >> 8); return this;
        }
        /**
         * No range check: bits above 16 are dropped.
         */
        Bytes be16(int v) { out.write(v >> 8); out.write(v); return this; }
        /**
         * No range check: -1 is written as FF FF FF FF.
         */
        Bytes be32(int v) { out.write(v >>> 24); out.write(v >> 16); out.write(v >> 8); out.write(v); return this; }
        Bytes raw(byte[] b) { out.write(b, 0, b.length); return this; }
        /**
         * Each int keeps only its low 8 bits.
         */
        Bytes raw(int... b) { for (int v : b) out.write(v); return this; }
        /**
         * US_ASCII turns any non-ASCII char into '?'; nameList rejects such names before this.
         */
        Bytes ascii(String s) { raw(s.getBytes(StandardCharsets.US_ASCII)); return this; }
        int size() { return out.size(); }
        byte[] toArray() { return out.toByteArray(); }
    }
}
