/*
 * Holds the game's static tables and runs resource loading, persistent settings and progress,
 * fixed-point trigonometry and language lookup. Callers mark entries of the name table with
 * requestResource. loadResources then streams o.bin, where each entry is stored in name order as a
 * 4-byte length followed by its bytes, and routes each requested entry by id range into levels,
 * texts, rawData or images; unloadResources empties those slots and clears the requests. Progress
 * lives in the saveData byte array, laid out by the offset fields; loadGame fills it from record 1
 * of the "OQ records" store (or calls resetSaveData when the store is empty), the get/set helpers
 * edit it, and saveGame writes it back. Every method first compares one guard field with the
 * SplashCanvas.keyWords entry of the same number and, on a mismatch, returns at once with 0, null
 * or no effect.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Static data container and utility methods (resource loading, save data,
 * trigonometry table, localized strings, etc.).  All fields are static; the
 * class is never instantiated.
 */
public final class GameData
{

    // ──────────────────────────────────────────────────────────────────
    //  Guard constants, compared against SplashCanvas.keyWords
    // ──────────────────────────────────────────────────────────────────
    public static int guardValue8  = 0xD448;
    /**
     * Gates unloadResources, resetSaveData, getSaveByte, setSaveInt and localize(String[][]).
     * Because getSaveByte returns 0 on a mismatch, every localize overload then falls back to
     * language row 0.
     */
    public static int guardValue9  = 0x1301;
    /**
     * Gates indexOfResource and loadResources. On a mismatch nothing is ever read from o.bin, so
     * every slot stays null.
     */
    public static int guardValue10 = 0x25FB;
    /**
     * Gates only setSaveByte. On a mismatch, resetSaveData still runs, but all its byte writes do
     * nothing and only the gold int written through setSaveInt changes.
     */
    public static int guardValue11 = 0x25FB;
    /**
     * Gates nextRandom, loadGame and localize(String[]). On a mismatch loadGame returns before
     * saveData is allocated.
     */
    public static int guardValue12 = 0x30D9;
    public static int guardValue13 = 0x5951;

    // ──────────────────────────────────────────────────────────────────
    //  Resource descriptor table  (229 entries)
    // ──────────────────────────────────────────────────────────────────
    /** Master resource name list indexed by resource id. */
    public static final String[] resourceNames = {
        /* 0 */   "w1",
        /* 1 */   "w2",
        /* 2 */   "w3",
        /* 3 */   "w4",
        /* 4 */   "EL1_00_0",
        /* 5 */   "EW1_00_0",
        /* 6 */   "EW1_01_0",
        /* 7 */   "S1_00_00_0",
        /* 8 */   "S1_00_01_0",
        /* 9 */   "S1_00_02_0",
        /* 10 */  "S1_00_03_0",
        /* 11 */  "S1_00_04_0",
        /* 12 */  "S1_01_00_0",
        /* 13 */  "S1_01_01_0",
        /* 14 */  "S1_01_02_0",
        /* 15 */  "S1_01_03_0",
        /* 16 */  "S1_01_04_0",
        /* 17 */  "S1_01_05_0",
        /* 18 */  "S1_01_06_0",
        /* 19 */  "S1_01_07_0",
        /* 20 */  "S1_01_08_0",
        /* 21 */  "S1_01_09_0",
        /* 22 */  "S1_01_10_0",
        /* 23 */  "S1_01_11_0",
        /* 24 */  "S1_02_00_0",
        /* 25 */  "S1_03_00_0",
        /* 26 */  "S2_00_00_0",
        /* 27 */  "S2_02_00_0",
        /* 28 */  "S2_03_00_0",
        /* 29 */  "S2_03_01_0",
        /* 30 */  "S2_03_02_0",
        /* 31 */  "S2_03_03_0",
        /* 32 */  "S2_04_00_0",
        /* 33 */  "S2_04_01_0",
        /* 34 */  "S2_05_00_0",
        /* 35 */  "S2_07_00_0",
        /* 36 */  "S2_09_00_0",
        /* 37 */  "S2_09_01_0",
        /* 38 */  "S2_09_02_0",
        /* 39 */  "S2_09_03_0",
        /* 40 */  "S3_00_00_0",
        /* 41 */  "S3_01_00_0",
        /* 42 */  "S3_01_01_0",
        /* 43 */  "S3_03_00_0",
        /* 44 */  "S3_03_01_0",
        /* 45 */  "S3_06_00_0",
        /* 46 */  "S3_07_00_0",
        /* 47 */  "S4_00_00_0",
        /* 48 */  "S4_01_00_0",
        /* 49 */  "S4_02_00_0",
        /* 50 */  "S4_03_00_0",
        /* 51 */  "S4_03_01_0",
        /* 52 */  "S4_03_02_0",
        /* 53 */  "S4_05_00_0",
        /* 54 */  "S4_05_01_0",
        /* 55 */  "S4_05_02_0",
        /* 56 */  "S4_05_03_0",
        /* 57 */  "S4_05_04_0",
        /* 58 */  "S4_07_00_0",
        /* 59 */  "S4_07_01_0",
        /* 60 */  "S4_07_02_0",
        /* 61 */  "S4_07_03_0",
        /* 62 */  "S4_09_00_0",
        /* 63 */  "S4_09_01_0",
        /* 64 */  "S4_10_00_0",
        /* 65 */  "T1_00_00_0",
        /* 66 */  "T1_00_01_0",
        /* 67 */  "T1_00_02_0",
        /* 68 */  "T1_00_03_0",
        /* 69 */  "T1_00_04_0",
        /* 70 */  "T1_00_05_0",
        /* 71 */  "T1_00_06_0",
        /* 72 */  "T1_00_07_0",
        /* 73 */  "T1_00_08_0",
        /* 74 */  "T1_00_09_0",
        /* 75 */  "T1_00_10_0",
        /* 76 */  "T1_00_11_0",
        /* 77 */  "T1_01_00_0",
        /* 78 */  "T1_05_00_0",
        /* 79 */  "T1_07_00_0",
        /* 80 */  "T2_00_00_0",
        /* 81 */  "T2_00_01_0",
        /* 82 */  "T2_00_02_0",
        /* 83 */  "T2_00_03_0",
        /* 84 */  "T2_00_04_0",
        /* 85 */  "T2_00_05_0",
        /* 86 */  "T2_00_06_0",
        /* 87 */  "T2_00_07_0",
        /* 88 */  "T2_00_08_0",
        /* 89 */  "T2_00_09_0",
        /* 90 */  "T2_02_00_0",
        /* 91 */  "T2_03_00_0",
        /* 92 */  "T2_06_00_0",
        /* 93 */  "T2_08_00_0",
        /* 94 */  "T2_09_00_0",
        /* 95 */  "T3_00_00_0",
        /* 96 */  "T3_00_01_0",
        /* 97 */  "T3_00_02_0",
        /* 98 */  "T3_00_03_0",
        /* 99 */  "T3_00_04_0",
        /* 100 */ "T3_00_05_0",
        /* 101 */ "T3_00_06_0",
        /* 102 */ "T3_00_07_0",
        /* 103 */ "T3_00_08_0",
        /* 104 */ "T3_00_09_0",
        /* 105 */ "T3_01_00_0",
        /* 106 */ "T4_00_00_0",
        /* 107 */ "T4_00_01_0",
        /* 108 */ "T4_00_02_0",
        /* 109 */ "T4_00_03_0",
        /* 110 */ "T4_00_04_0",
        /* 111 */ "T4_00_05_0",
        /* 112 */ "T4_00_06_0",
        /* 113 */ "T4_00_07_0",
        /* 114 */ "T4_00_08_0",
        /* 115 */ "T4_00_09_0",
        /* 116 */ "T4_00_10_0",
        /* 117 */ "T4_00_11_0",
        /* 118 */ "T4_10_00_0",
        /* 119 */ "TC0_00_0",
        /* 120 */ "TC0_01_0",
        /* 121 */ "TC0_02_0",
        /* 122 */ "TC0_03_0",
        /* 123 */ "TC0_04_0",
        /* 124 */ "TC0_05_0",
        /* 125 */ "TC0_06_0",
        /* 126 */ "TC0_07_0",
        /* 127 */ "TC0_08_0",
        /* 128 */ "TC0_09_0",
        /* 129 */ "TC1_00_0",
        /* 130 */ "TC1_01_0",
        /* 131 */ "TC1_02_0",
        /* 132 */ "TC1_03_0",
        /* 133 */ "TC1_04_0",
        /* 134 */ "TC1_05_0",
        /* 135 */ "TC1_06_0",
        /* 136 */ "TC1_07_0",
        /* 137 */ "TC1_08_0",
        /* 138 */ "TC2_00_0",
        /* 139 */ "TC2_01_0",
        /* 140 */ "TC2_02_0",
        /* 141 */ "TC2_03_0",
        /* 142 */ "TC2_04_0",
        /* 143 */ "TC2_05_0",
        /* 144 */ "TC2_06_0",
        /* 145 */ "TC2_07_0",
        /* 146 */ "TC3_00_0",
        /* 147 */ "TC3_01_0",
        /* 148 */ "TC3_02_0",
        /* 149 */ "TC4_00_0",
        /* 150 */ "TC4_01_0",
        /* 151 */ "TC4_02_0",
        /* 152 */ "TC4_03_0",
        /* 153 */ "TM1_00_0",
        /* 154 */ "TM1_01_0",
        /* 155 */ "TM1_02_0",
        /* 156 */ "TM1_03_0",
        /* 157 */ "TM1_04_0",
        /* 158 */ "TM1_05_0",
        /* 159 */ "TM1_06_0",
        /* 160 */ "TM1_07_0",
        /* 161 */ "TM1_08_0",
        /* 162 */ "TM2_00_0",
        /* 163 */ "TM2_01_0",
        /* 164 */ "TM2_02_0",
        /* 165 */ "TM2_03_0",
        /* 166 */ "TM2_04_0",
        /* 167 */ "TM2_05_0",
        /* 168 */ "TM2_06_0",
        /* 169 */ "TM2_07_0",
        /* 170 */ "TM2_08_0",
        /* 171 */ "TM2_09_0",
        /* 172 */ "TM3_00_0",
        /* 173 */ "TM3_01_0",
        /* 174 */ "TM3_02_0",
        /* 175 */ "TM3_03_0",
        /* 176 */ "TM3_04_0",
        /* 177 */ "TM3_05_0",
        /* 178 */ "TM3_06_0",
        /* 179 */ "TM3_07_0",
        /* 180 */ "TM3_08_0",
        /* 181 */ "TM4_00_0",
        /* 182 */ "TM4_01_0",
        /* 183 */ "TM4_02_0",
        /* 184 */ "TM4_03_0",
        /* 185 */ "TM4_04_0",
        /* 186 */ "TM4_05_0",
        /* 187 */ "TM4_06_0",
        /* 188 */ "TM4_07_0",
        /* 189 */ "TM4_08_0",
        /* 190 */ "TM4_09_0",
        /* 191 */ "TM4_10_0",
        /* 192 */ "Theme",
        /* 193 */ "\u4ecb\u7ecd",
        /* 194 */ "MBack",
        /* 195 */ "MMap",
        /* 196 */ "Tiles04",
        /* 197 */ "Tiles05",
        /* 198 */ "Tiles06",
        /* 199 */ "Tiles07",
        /* 200 */ "Tiles08",
        /* 201 */ "Tiles01",
        /* 202 */ "Tiles02",
        /* 203 */ "Tiles03",
        /* 204 */ "\u83ab\u83f2\u65af\u6258",
        /* 205 */ "Items",
        /* 206 */ "HItems",
        /* 207 */ "Opal",
        /* 208 */ "Goblin",
        /* 209 */ "\u9ed1\u5996\u7cbe",
        /* 210 */ "\u4e0d\u6b7b\u7684",
        /* 211 */ "\u517d\u4eba",
        /* 212 */ "\u9aa8\u67b6",
        /* 213 */ "\u4f8f\u5112",
        /* 214 */ "Pnj04",
        /* 215 */ "Pnj05",
        /* 216 */ "Pnj06",
        /* 217 */ "Pnj07",
        /* 218 */ "Pnj08",
        /* 219 */ "\u745f\u5170\u82b1",
        /* 220 */ "Pnj01",
        /* 221 */ "Pnj02",
        /* 222 */ "Pnj03",
        /* 223 */ "Rat",
        /* 224 */ "\u7b56\u7f57\u90e8",
        /* 225 */ "MSpot",
        /* 226 */ "HBack",
        /* 227 */ "Xplode",
        /* 228 */ "\u9634\u5f71"
    };

    /** Shared random number source, seeded with the start time. */
    public static Random randomGenerator = new Random( System.currentTimeMillis() );

    // ──────────────────────────────────────────────────────────────────
    //  Trigonometry lookup table  (91 entries)
    // ──────────────────────────────────────────────────────────────────
    /** Cosine of 0°..90° in 1° steps, scaled by 32767. */
    public static final short[] cosineTable = {
        (short)32767, (short)32762, (short)32747, (short)32722,
        (short)32687, (short)32642, (short)32587, (short)32522,
        (short)32448, (short)32363, (short)32269, (short)32164,
        (short)32050, (short)31927, (short)31793, (short)31650,
        (short)31497, (short)31335, (short)31163, (short)30981,
        (short)30790, (short)30590, (short)30381, (short)30162,
        (short)29934, (short)29696, (short)29450, (short)29195,
        (short)28931, (short)28658, (short)28377, (short)28086,
        (short)27787, (short)27480, (short)27165, (short)26841,
        (short)26509, (short)26168, (short)25820, (short)25464,
        (short)25100, (short)24729, (short)24350, (short)23964,
        (short)23570, (short)23169, (short)22761, (short)22347,
        (short)21925, (short)21497, (short)21062, (short)20620,
        (short)20173, (short)19719, (short)19259, (short)18794,
        (short)18323, (short)17846, (short)17363, (short)16876,
        (short)16383, (short)15885, (short)15383, (short)14875,
        (short)14364, (short)13847, (short)13327, (short)12803,
        (short)12274, (short)11742, (short)11206, (short)10667,
        (short)10125, (short)9580,  (short)9031,  (short)8480,
        (short)7927,  (short)7370,  (short)6812,  (short)6252,
        (short)5689,  (short)5125,  (short)4560,  (short)3993,
        (short)3425,  (short)2855,  (short)2285,  (short)1714,
        (short)1143,  (short)571,   (short)0
    };

    /** Half circle in degrees (180). */
    public static final int halfCircle  = cosineTable.length - 1 << 1;
    /** Full circle in degrees (360). */
    public static final int fullCircle  = halfCircle  << 1;

    // ──────────────────────────────────────────────────────────────────
    //  Save‑file layout offsets  (byte indices into saveData)
    // ──────────────────────────────────────────────────────────────────
    public static short languageOffset              = 0;
    /**
     * Each offset is the previous one plus the width of the previous field, so vibration lands on
     * byte 1 and music volume on byte 2. Widening or inserting a field shifts every later offset
     * and saveSize, and loadGame then ignores stored records of the old length.
     */
    public static short vibrationOffset             = (short) ( languageOffset              + 1 );
    public static short musicVolumeOffset           = (short) ( vibrationOffset             + 1 );
    /**
     * Byte 3. Together with the next three fields it occupies bytes 3 to 6.
     */
    public static short levelIndexOffset            = (short) ( musicVolumeOffset           + 1 );
    public static short subLevelIndexOffset         = (short) ( levelIndexOffset            + 1 );
    public static short previousSubLevelIndexOffset = (short) ( subLevelIndexOffset         + 1 );
    public static short reachedLevelOffset          = (short) ( previousSubLevelIndexOffset + 1 );
    /**
     * Byte 7. The quest fields that follow take bytes 8 and 9.
     */
    public static short strengthOffset              = (short) ( reachedLevelOffset          + 1 );
    public static short questStepTakenOffset        = (short) ( strengthOffset              + 1 );
    public static short questStepOffset             = (short) ( questStepTakenOffset        + 1 );
    /**
     * Byte 10. Gold is the one 4-byte int field, written and read big-endian through setSaveInt
     * and getSaveInt over bytes 10 to 13. That is why hpOffset adds 4.
     */
    public static short goldOffset                  = (short) ( questStepOffset             + 1 );
    /**
     * Byte 14. resetSaveData sets it to maxHpTable[0], which is 2. The keys byte follows at 15.
     */
    public static short hpOffset                    = (short) ( goldOffset                  + 4 );
    public static short keysOffset                  = (short) ( hpOffset                    + 1 );
    /**
     * Bytes 16 to 19, a run of four bytes that resetSaveData clears one by one.
     */
    public static short weaponOffset                = (short) ( keysOffset                  + 1 );
    /**
     * Bytes 20 to 23, another four-byte run.
     */
    public static short armorOffset                 = (short) ( weaponOffset                + 4 );
    /**
     * Bytes 24 to 28 hold five single index bytes, from weaponIndex through scrollIndex.
     */
    public static short weaponIndexOffset           = (short) ( armorOffset                 + 4 );
    public static short armorIndexOffset            = (short) ( weaponIndexOffset           + 1 );
    public static short arrowIndexOffset            = (short) ( armorIndexOffset            + 1 );
    public static short potionIndexOffset           = (short) ( arrowIndexOffset            + 1 );
    public static short scrollIndexOffset           = (short) ( potionIndexOffset           + 1 );
    /**
     * Bytes 29 to 32, four bytes.
     */
    public static short arrowOffset                 = (short) ( scrollIndexOffset           + 1 );
    /**
     * Bytes 33 to 35, three bytes.
     */
    public static short potionOffset                = (short) ( arrowOffset                 + 4 );
    /**
     * Bytes 36 to 38, three bytes. The category byte follows at 39.
     */
    public static short scrollOffset                = (short) ( potionOffset                + 3 );
    public static short categoryOffset              = (short) ( scrollOffset                + 3 );
    /**
     * Bytes 40 to 42, a three-byte run cleared byte by byte.
     */
    public static short saveCountOffset             = (short) ( categoryOffset              + 1 );
    /**
     * Byte 43, the last byte. resetSaveData only zeroes it; no code here computes or checks it.
     */
    public static short checksumOffset              = (short) ( saveCountOffset             + 3 );
    /**
     * Total length, 44. loadGame allocates saveData at this size and copies a stored record only
     * if its length is exactly this.
     */
    public static short saveSize                    = (short) ( checksumOffset              + 1 );

    // ──────────────────────────────────────────────────────────────────
    //  Runtime data arrays
    // ──────────────────────────────────────────────────────────────────
    public static byte[] saveData;                       // persistent save slots
    /**
     * One slot per image resource, ids 193 to 228 (229 - 193 = 36). The slot index is the resource
     * id minus 193.
     */
    public static PixelImage[] images = new PixelImage[36]; // resources 193..228
    /**
     * One slot per text resource, ids 4 to 191 (192 - 4 = 188). The slot index is the id minus 4.
     */
    public static String[] texts = new String[188];      // text resources 4..191
    /**
     * Slots for ids 0 to 3, indexed by the id itself. unloadResources calls GameLevel.exitLevel
     * for each filled slot.
     */
    public static GameLevel[] levels = new GameLevel[4];  // resources 0..3
    /**
     * A single slot for id 192. It holds the byte array read from o.bin as is.
     */
    public static byte[][] rawData = new byte[1][];      // raw byte resource 192
    /**
     * Sized from resourceNames, so it stays in step with the name table. Only the [i][0] flag is
     * cleared on unload.
     */
    public static boolean[][] loadedFlags = new boolean[resourceNames.length][2]; // [i][0]=requested,[i][1]=option passed to PixelImage
    /**
     * The MIDP constants 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont( 0, 0, 8 );

    // ──────────────────────────────────────────────────────────────────
    //  LOCALIZATION / STRING TABLES
    //
    //  Each outer array is indexed by the language byte stored at
    //  saveData[languageOffset]; one language is present.
    // ──────────────────────────────────────────────────────────────────

    public static final String[] languageNames = {
        "\u82f1\u8bed"
    };

    // ── Localized city / shop / UI labels ────────────────────────────

    public static final String[][] cityNames =
    {
        { "\u52a0\u91cc\u7eb3", "\u7231\u83f2\u897f\u65af", "\u76db\u53bf", "\u963f\u5e03\u963f\u65af\u5361" },
    };

    /**
     * Two labels. Like every table here, it has one row per language, and localize picks the row
     * by the language byte.
     */
    public static final String[][] tradeMenuLabels =
    {
        { "\u5546\u5e97", "\u5305\u88f9" },
    };

    /**
     * Four prompts in one language row.
     */
    public static final String[][] confirmTexts =
    {
        {
            "\u8981\u4e70\u8be5\u7269\u54c1\uff1f",
            "\u786e\u5b9a\u5356\u51fa\u8be5\u7269\u54c1\uff1f",
            "\u9009\u62e9\u8be5\u7269\u54c1\uff1f",
            "\u60f3\u559d\u836f\u6c34\uff1f"
        },
    };

    /**
     * Six labels for the single language.
     */
    public static final String[][] shopActionLabels =
    {
        { "\u8d2d\u4e70", "\u5356\u51fa", "\u786e\u5b9a", "\u53d6\u6d88", "\u662f", "\u5426" },
    };

    // ── Item / equipment / item‑category names ───────────────────────

    public static final String[][] itemCategories =
    {
        { "\u6b66\u5668", "\u76d4\u7532", "\u5f13",
          "\u836f\u6c34", "\u5377\u8f74" },
    };

    /**
     * Three levels deep: language, then one row per category in itemCategories order, then item
     * names. The row lengths 4, 4, 4, 3 and 3 match the rows of priceTable and the pair counts in
     * itemIconCoords.
     */
    public static final String[][][] itemTypes =
    {
        {     // Chinese
            /* EQUIPMENT_WEAPON  */ { "\u624b\u6756", "\u5200",
                                      "\u53e4\u7f57\u9a6c\u77ed\u5251", "\u8fde\u67b7" },
            /* EQUIPMENT_ARMOR   */ { "\u6597\u7bf7", "\u7cbe\u7075\u6597\u7bf7",
                                      "\u9501\u5b50\u7532", "\u677f\u7532" },
            /* ITEM_BOWS         */ { "\u77ed\u5f13", "\u706b\u7130\u5f13", "\u51b0\u96ea\u5f13", "\u836f\u6c34\u5f13" },
            /* ITEM_POTIONS      */ { "\u751f\u547d", "\u6cbb\u7597\u836f\u6c34", "\u54aa\u54aa\u58f3" },
            /* ITEM_SCROLLS      */ { "\u706b", "\u51b0", "\u836f\u6c34" },
        },
    };

    /**
     * A flat String[] with one entry per language, read through localize(String[]).
     */
    public static final String[] goldLabel =
    {
        "\u91d1\u94b1\uff08\u5361\u5179\u59c6\uff09\uff1a",
    };

    // ── Menu labels ──────────────────────────────────────────────────

    public static final String[][] mainMenuLabels =
    {
        { "\u5f00\u59cb\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" },
    };

    /**
     * Four labels in one language row.
     */
    public static final String[][] optionMenuLabels =
    {
        { "\u58f0\u97f3", "\u632f\u52a8", "\u8bed\u8a00", "\u91cd\u7f6e" },
    };

    /**
     * Two labels.
     */
    public static final String[][] onOffLabels =
    {
        { "\u5f00", "\u5173" },
    };

    /**
     * Five entries, so any index into this row must be 0 to 4.
     */
    public static final String[][] volumeLabels =
    {
        { "\u5173", "25%", "50%", "75%", "100%" },
    };

    /**
     * One entry per language, used with localize(String[]).
     */
    public static final String[] quitPrompt =
    {
        "\u60f3\u9000\u51fa\u5417\uff1f",
    };

    /**
     * The three literals are joined at compile time into one string. The two-space runs inside are
     * part of the text.
     */
    public static final String[] resetPrompt =
    {
        "\u60f3\u91cd\u7f6e\u6e38\u620f\uff1f\u5982\u679c\u4f60\u91cd"
        + "  \u7f6e\u4e86\u6e38\u620f\uff0c\u5f53\u524d\u5b58\u6863\u5c06"
        + "  \u4f1a\u4e22\u5931\u3002",
    };

    /**
     * Two labels.
     */
    public static final String[][] restartMenuLabels =
    {
        { "\u91cd\u65b0\u5f00\u59cb", "\u9000\u51fa\u6e38\u620f" },
    };

    /**
     * Eight labels in one row.
     */
    public static final String[][] pauseMenuLabels =
    {
        { "\u662f", "\u5426", "\u786e\u5b9a", "\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de", "\u6682\u505c", "\u79bb\u5f00" },
    };

    // ── Long‑form dialog / credit / info text ────────────────────────

    public static final String[] loadingText =
    {
        "\u52a0\u8f7d\u4e2d...",
    };

    /**
     * One multi-line string per language. The \n characters break lines, and a double \n leaves a
     * blank line.
     */
    public static final String[] storyText =
    {
        // ---- Chinese ----
        "\u6e38\u620f\u6545\u4e8b\u53d1\u751f\u5728\u53d1\u5c14\u80af\n"
        + "\u8fd9\u7247\u5927\u9646\u4e0a\uff0c\u65f6\u95f4\u662f\u5728\n"
        + "\u795e\u79d8\u4e4b\u5251\u8bde\u751f\u768497\u5e74\u4e4b\n"
        + "\u540e\u3002\u4e3b\u4eba\u516c\u5965\u5c14\u4f2f\u5728\u65e0\n"
        + "\u5c3d\u7684\u6218\u4e89\u4e4b\u540e\u56de\u5230\u4e86\u4ed6\n"
        + "\u7684\u6545\u4e61\u52a0\u91cc\u4e9a\u5a1c\u3002\u4ed6\u53d1\n"
        + "\u73b0\u6076\u9b54\u58a8\u83f2\u65af\u6258\u7ed1\u67b6\u4e86\n"
        + "\u4ed6\u7684\u7231\u4eba\u745f\u5170\u82b1\u3002\u3000\u3000\n"
        + "\u4ed6\u53ea\u6709\u4e3a\u4e4b\u4e00\u6218\u4e86\uff01\n"
        + "\n\n"
        + "\u5411\u5de6\u79fb\u52a8 :\n[4 / \u5de6].\n"
        + "\u5411\u53f3\u79fb\u52a8 :\n[6 / \u53f3]\n"
        + "\u5411\u4e0a\u79fb\u52a8 :\n[2 / \u4e0a].\n"
        + "\u5411\u4e0b\u79fb\u52a8 :\n[8 / \u4e0b].\n"
        + "\u653b\u51fb / \u9605\u8bfb / \u5bf9\u8bdd :\n[5 / \u786e\u8ba4]\n"
        + "\u80cc\u5305 :\n[3]\n"
        + "\u4f7f\u7528\u9009\u5b9a\u7269\u54c1 :\n[0]",
    };

    /**
     * One string per language, with blank lines made by runs of \n. Its trailing run of five
     * newlines separates the last line from the rest.
     */
    public static final String[] creditsText =
    {
        "Opal's Quest\n"
        + "Bramblegate @2005-2006\n"
        + "\n"
        + "\u8bbe\u8ba1 :\n"
        + "Victor Hale\n"
        + "Simon Ardent\n"
        + "Hugo Ferrant\n"
        + "\n"
        + "\u7f16\u7a0b :\n"
        + "Victor Hale\n"
        + "Simon Ardent\n"
        + "\n"
        + "\u56fe\u8c61 :\n"
        + "Hugo Ferrant\n"
        + "\u8be5\u6e38\u620f\u7531\n"
        + "lantern\u4fee\u6539\n"
        + "pinecove\u6c49\u5316\u7ec4\n"
        + "riverstone\u6c49\u5316\n"
        + "\n"
        + "\u66f4\u591a\u8d44\u8baf\u8bf7\u767b\u9646\n"
        + "www.pinecove.example\n"
        + "\n\n\n\n\n"
        + "\u8c28\u4ee5\u6b64\u7eaa\u5ff5\u5931\u8d25\u768407\u8003\u7814",
    };

    /**
     * One entry per language.
     */
    public static final String[] creditsName =
    {
        "Opal",
    };

    /**
     * One multi-line string per language, split with \n.
     */
    public static final String[] warningText =
    {
        // ---- Chinese ----
        "\u4f60\u542c\u5230\u4e86\u4e00\u4e2a\u6050\u6016\u7684\u6d88\n"
        + "\u606f\uff01\u5728\u56de\u5230\u4f60\u79bb\u5f00\u591a\u5e74\n"
        + "\u7684\u6751\u5e84\u540e\uff0c\u4f60\u5f97\u77e5\u81ea\u5df1\n"
        + "\u7684\u7231\u4eba\u745f\u5170\u82b1\u5df2\u7ecf\u88ab\u4e00\n"
        + "\u4e2a\u53eb\u58a8\u83f2\u65af\u6258\u7684\u6076\u9b54\u7ed1\n"
        + "\u8d70\u3002\u4f60\u73b0\u5728\u8981\u505a\u7684\u5c31\u662f\n"
        + "\u53bb\u548c\u6751\u6c11\u8c08\u8c08\u6709\u5173\u4fe1\u606f\n"
        + "\uff0c\u7136\u540e\u8ffd\u4e0a\u90a3\u4e2a\u6076\u9b54\u3002",
    };

    /**
     * One multi-line string per language, split with \n.
     */
    public static final String[] winText =
    {
        // ---- Chinese ----
        "\u606d\u559c\uff01\u58a8\u83f2\u65af\u6258\u6b7b\u4e86\uff0c\n"
        + "\u5965\u5c14\u4f2f\u4e0e\u7231\u4eba\u4e00\u8d77\u56de\n"
        + "\u5230\u5bb6\u4e61\u5e86\u795d\u56e2\u805a\u3002\n"
        + "\u6587\u5947\u7ed9\u4e86\u4ed6\u4eec\u4e00\u4e2a\u793c\u7269\n"
        + "----\u4ed6\u7528\u9ed1\u7cbe\u7075\u6700\u7eaf\u7684\u8840\u4e3a\n"
        + "\u5965\u5c14\u4f2f\u7ed8\u5236\u4e86\u4e00\u526f\u8096\u50cf\u753b\n"
        + ".\u5ea6\u8fc7\u4e86\u591a\u5929\u7684\u5e86\u795d\u8282\u65e5\u4e4b\n"
        + "\u540e\uff0c\u4e24\u4eba\u53bb\u4e86\u5149\u73af\u68ee\u6797\n"
        + "\u4f11\u606f\u3002\u540c\u65f6\uff0c\u5728\u5965\u5c14\u4f2f\n"
        + "\u7684\u5bb6\u91cc\uff0c\u90a3\u526f\u8096\u50cf\u753b\u4e0a\n"
        + "\u53d1\u751f\u5947\u602a\u7684\u53d8\u5316\uff1a\u753b\u4e0a\n"
        + "\u4eba\u7269\u7684\u8138\u4e00\u5929\u5929\u53d8\u5f97\u6a21\n"
        + "\u7cca\uff0c\u6700\u7ec8\uff01\u90a3\u8138\u6210\u4e86\u4ed6\n"
        + "\u6700\u5927\u7684\u654c\u4eba...\u58a8\u83f2\u65af\u6258!",
    };

    /**
     * One entry per language.
     */
    public static final String[] winLabel =
    {
        "\u606d\u559c",
    };

    /**
     * One entry per language.
     */
    public static final String[] loseLabel =
    {
        "\u53ef\u60dc",
    };

    // ──────────────────────────────────────────────────────────────────
    //  CHARACTER DEFAULTS
    // ──────────────────────────────────────────────────────────────────

    public static final byte[] pushTable =
    {
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90
    };

    /**
     * Five entries; the last one is -1, unlike the other non-zero values.
     */
    public static final short[] statusDurations =
    {
        0, 4096, 4096, 4096, -1
    };

    // ──────────────────────────────────────────────────────────────────
    //  SPRITE FRAME TABLE
    // ──────────────────────────────────────────────────────────────────

    /**
     * Frame table indexed [sprite set][animation][frame]; each frame
     * holds seven values.
     */
    public static final short[][][][] frameTable =
    {
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 2 },
                { 64, 0, 16, 16, 8, 16, 2 },
            },
            {
                { 104, 0, 16, 16, 8, 16, 0 },
                { 120, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 80, 0, 24, 16, 16, 16, 0 },
            },
            {
                { 80, 0, 24, 16, 8, 16, 2 },
            },
            {
                { 136, 0, 16, 23, 8, 23, 0 },
            },
            {
                { 32, 0, 16, 23, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 16, 0, 16, 16, 8, 16, 0 },
                { 32, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 16, 0, 16, 16, 8, 16, 2 },
                { 32, 0, 16, 16, 8, 16, 2 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 80, 0, 16, 16, 8, 16, 0 },
                { 96, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 16, 0, 16, 16, 8, 16, 2 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 64, 0, 16, 16, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 5 },
                { 16, 0, 16, 16, 8, 16, 5 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 6 },
                { 16, 0, 16, 16, 8, 16, 6 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 32, 0, 16, 16, 8, 16, 5 },
            },
            {
                { 32, 0, 16, 16, 8, 16, 6 },
            },
            {
                { 80, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 32, 0, 16, 16, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 0 },
                { 64, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 48, 0, 16, 16, 8, 16, 2 },
                { 64, 0, 16, 16, 8, 16, 2 },
            },
            {
                { 102, 0, 16, 16, 8, 16, 0 },
                { 118, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 0, 0, 16, 16, 8, 16, 0 },
                { 16, 0, 16, 16, 8, 16, 0 },
            },
            {
                { 80, 0, 22, 16, 14, 16, 0 },
            },
            {
                { 80, 0, 22, 16, 8, 16, 2 },
            },
            {
                { 135, 0, 16, 21, 8, 21, 0 },
            },
            {
                { 32, 0, 16, 21, 8, 16, 0 },
            },
        },
        {
            {
                { 0, 0, 24, 24, 12, 24, 0 },
                { 24, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 72, 0, 24, 24, 12, 24, 0 },
                { 96, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 72, 0, 24, 24, 12, 24, 2 },
                { 96, 0, 24, 24, 12, 24, 2 },
            },
            {
                { 155, 0, 24, 24, 12, 24, 0 },
                { 179, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 0, 0, 24, 24, 12, 24, 0 },
                { 24, 0, 24, 24, 12, 24, 0 },
            },
            {
                { 121, 0, 33, 24, 24, 24, 0 },
            },
            {
                { 121, 0, 33, 24, 9, 24, 2 },
            },
            {
                { 203, 0, 24, 35, 12, 35, 0 },
            },
            {
                { 48, 0, 24, 33, 12, 24, 0 },
            },
        },
    };

    // ──────────────────────────────────────────────────────────────────
    //  ITEM LOOKUP TABLES
    // ──────────────────────────────────────────────────────────────────

    public static final byte[] categoryTable =
    {
        0, 1, 2, 3, 3, 2, 3, 3, 3, 3, 4, 5
    };

    /**
     * Eleven entries, each either 1 or 4.
     */
    public static final byte[] statusTable =
    {
        1, 1, 1, 1, 1, 4, 1, 4, 1, 4, 4
    };

    /**
     * Four entries, as many as the weapon names in itemTypes.
     */
    public static final byte[] damageTable =
    {
        1, 2, 3, 4
    };
    /**
     * Four entries. resetSaveData reads index 0, so a new game starts with an hp byte of 2.
     */
    public static final byte[] maxHpTable =
    {
        2, 3, 4, 5
    };
    /**
     * Four entries, as many as the bow names in itemTypes.
     */
    public static final byte[] shotTypes =
    {
        2, 3, 4, 5
    };
    /**
     * Four entries, parallel to shotTypes.
     */
    public static final byte[] shotEffects =
    {
        1, 2, 3, 4
    };
    /**
     * Three entries, as many as the scroll names in itemTypes.
     */
    public static final byte[] bombTypes =
    {
        3, 4, 5
    };
    /**
     * Three entries, parallel to bombTypes.
     */
    public static final byte[] bombEffects =
    {
        2, 3, 4
    };

    // ──────────────────────────────────────────────────────────────────
    //  MONSTER / ENEMY TABLES
    // ──────────────────────────────────────────────────────────────────

    /** Rows of (x, y) offset pairs. */
    public static final byte[][] itemIconCoords =
    {
        { 0, 0, 8, 0, 16, 0, 24, 0 },
        { 0, 8, 8, 8, 16, 8, 24, 8 },
        { 0, 16, 8, 16, 16, 16, 24, 16 },
        { 0, 24, 8, 24, 16, 24 },
        { 0, 32, 8, 32, 16, 32 },
    };

    // ──────────────────────────────────────────────────────────────────
    //  SHOP PRICE TABLE
    // ──────────────────────────────────────────────────────────────────

    public static final int[][] priceTable =
    {
        { 0, 100, 400, 2000 },
        { 0, 200, 800, 3000 },
        { 80, 150, 200, 300 },
        { 30, 200, 1000 },
        { 200, 300, 500 },
    };

    // ──────────────────────────────────────────────────────────────────
    //  SPRITE FRAME LOOKUP TABLES
    // ──────────────────────────────────────────────────────────────────

    public static final byte[] spikeStatusTable =
    {
        1, 2, 4, 4
    };

    /** 19 entries of four values each. */
    public static int[][] endingParade =
    {
        { 1, 221, -23, 32 },
        { 1, 222, -7, 31 },
        { 1, 220, 8, 31 },
        { 9, 209, -32, 24 },
        { 1, 216, -14, 22 },
        { 1, 214, 4, 23 },
        { 10, 204, 24, 23 },
        { 1, 218, -39, 13 },
        { 1, 217, -22, 14 },
        { 3, 208, -4, 13 },
        { 6, 213, 13, 14 },
        { 1, 215, 32, 13 },
        { 4, 211, -47, 2 },
        { 2, 223, -32, 3 },
        { 0, 207, -14, 2 },
        { 1, 219, 3, 2 },
        { 8, 212, 22, 3 },
        { 7, 210, 39, 2 },
        { 5, 224, 41, 20 },
    };

    // ──────────────────────────────────────────────────────────────────
    //  PUBLIC API
    // ──────────────────────────────────────────────────────────────────

    /**
     * Returns the index of a resource by its name, or -1 if not found.
     *
     * @guard  guardValue10
     */
    public static final int indexOfResource ( final String name )
    {
        // On a guard mismatch the result is 0, the id of the first entry, rather than -1.
        if ( guardValue10 != SplashCanvas.keyWords[10] ) return 0;

        // A linear scan that returns the first match, at most 229 comparisons. Ids follow the
        // table order, so reordering names changes every id and the order expected in o.bin.
        for ( int i = 0; i < resourceNames.length; i++ )
        {
            // An exact, case-sensitive match. String.compareTo throws NullPointerException for a
            // null name.
            if ( resourceNames[i].compareTo( name ) == 0 )
                return i;
        }
        // Unknown names give -1. Passing that on to requestResource would throw
        // ArrayIndexOutOfBoundsException.
        return -1;
    }

    /**
     * Loads all requested resources from the binary data file.
     * Resources (bitmap sprites, text, raw data) are read from
     * {@code o.bin} and dispatched to the appropriate storage arrays.
     *
     * @guard  guardValue10
     */
    public static final void loadResources ()
    {
        // On a mismatch no slot is filled and the request flags are left as they are.
        if ( guardValue10 != SplashCanvas.keyWords[10] ) return;

        // Any IOException ends the pass without a report. Slots filled before it keep their data,
        // and the rest stay null with their request flags still set, so a later call retries them.
        try
        {
            // Entries are read in id order, so a single forward pass reaches each one in turn.
            DataInputStream reader = new DataInputStream(
                MainCanvas.instance.getClass().getResourceAsStream( "o.bin" ) );

            // Every id is visited even when only a few are requested. The entries have variable
            // lengths, so reaching entry i means reading the length of each earlier entry.
            for ( int i = 0; i < resourceNames.length; i++ )
            {
                // Only read resources that are requested and not yet loaded
                if ( !loadedFlags[i][0]
                     || !( i < 4   ? levels[i - 0]    == null
                         : i < 192 ? texts[i - 4]     == null
                         : i < 193 ? rawData[i - 192] == null
                         : i < 229 && images[i - 193]  == null ) )
                {
                    // skip this resource
                    if ( reader != null )
                    {
                        // An entry is skipped when it is not requested or its slot is already
                        // filled: its length prefix is read and that many bytes are passed over.
                        // While the reader is closed nothing is read, because reopening later
                        // re-skips all earlier entries.
                        reader.skipBytes( reader.readInt() );
                    }
                    continue;
                }

                // Reopen the stream at the correct offset if needed
                if ( reader == null )
                {
                    // Reached only after a low-memory close on an earlier entry. The stream starts
                    // again at entry 0.
                    reader = new DataInputStream(
                        MainCanvas.instance.getClass().getResourceAsStream( "o.bin" ) );
                    // Skips entries 0 to i-1 to land on entry i's length. For i = 193 that means
                    // 193 length reads and skips.
                    for ( int skip = 0; skip < i; skip++ )
                    {
                        reader.skipBytes( reader.readInt() );
                    }
                }

                // The length prefix comes from DataInputStream.readInt as a big-endian 32-bit
                // value.
                final byte[] data = new byte[ reader.readInt() ];
                // readFully waits for the whole entry or throws EOFException, an IOException that
                // ends the pass.
                reader.readFully( data );

                // Close and release the stream when memory runs low
                System.gc();
                // Closes the stream when free memory after a collection is below four times the
                // entry size. For example, a 20000-byte entry with 60000 bytes free gives 60000 <
                // 80000, so the stream is closed.
                if ( Runtime.getRuntime().freeMemory() < data.length << 2 )
                {
                    // Closing and dropping the stream lets its buffers be collected before the
                    // entry is decoded. The next requested entry then pays for reopening and
                    // re-skipping.
                    reader.close();
                    reader = null;
                    System.gc();
                }

                // Dispatch to the correct storage array
                if ( loadedFlags[i][0] )
                {
                    // Prints each dispatched id to standard output; text ids print a second line
                    // below.
                    System.out.println( "&&&&&&&& " + i );
                    // The range tests run in order. Ids 0 to 3 are levels, 4 to 191 texts, 192 raw
                    // data and 193 to 228 images. For id 200, 196 is not below 188 and 8 is not
                    // below 1, so it becomes images[7].
                    if ( i - 0 < 4 )
                    {
                        // The level is built from the raw entry bytes.
                        levels[i - 0] = new GameLevel( data );
                    }
                    else if ( i - 4 < 188 )
                    {
                        System.out.println( "!!!!!!!!!!!!!" + i );
                        // Decodes as UTF-8. UnsupportedEncodingException is an IOException, so the
                        // outer catch would take it.
                        texts[i - 4] = new String( data, "UTF-8" );
                    }
                    else if ( i - 192 < 1 )
                    {
                        // The byte array read above is stored directly as the raw-data slot.
                        rawData[i - 192] = data;
                    }
                    else
                    {
                        // Passes the option recorded by requestResource; it has an effect only for
                        // ids 193 and up.
                        images[i - 193] = new PixelImage( data, loadedFlags[i][1] );
                    }
                }
            }

            // The reader is null here if the last loaded entry triggered a low-memory close.
            if ( reader != null )
            {
                reader.close();
            }
        }
        catch ( IOException e )
        {
            // error during resource loading is ignored
        }
    }

    /**
     * Marks a resource as requested for loading during the next
     * {@link #loadResources()} call.
     *
     * @guard  guardValue8
     */
    public static final void requestResource ( int resourceIndex, boolean flag )
    {
        // On a mismatch the request is not recorded, and the next loadResources skips this id.
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return;

        // The request stays set until unloadResources. loadResources never clears it, but it loads
        // an entry only while its slot is empty.
        loadedFlags[resourceIndex][0] = true;
        // Overwrites any option from an earlier request. A later reload of the same image uses the
        // newest value.
        loadedFlags[resourceIndex][1] = flag;
    }

    /**
     * Releases all loaded resource data (images, texts, levels, raw bytes)
     * and clears the requested flags.
     *
     * @guard  guardValue9
     */
    public static final void unloadResources ()
    {
        // On a mismatch every slot and request flag stays as it is.
        if ( guardValue9 != SplashCanvas.keyWords[9] ) return;

        // Release image slots
        for ( int i = 0; i < images.length; i++ )
        {
            if ( images[i] != null )
            {
                // release is called before the reference is dropped, so the image can free what it
                // holds.
                images[i].release();
                images[i] = null;
            }
        }

        // Release text slots
        for ( int i = 0; i < texts.length; i++ )
        {
            if ( texts[i] != null )
            {
                texts[i] = null;
            }
        }

        // Release level slots
        for ( int i = 0; i < levels.length; i++ )
        {
            if ( levels[i] != null )
            {
                // exitLevel is static and runs once for each filled level slot; two loaded levels
                // mean two calls.
                GameLevel.exitLevel();
                levels[i] = null;
            }
        }

        // Release raw byte data slots
        for ( int i = 0; i < rawData.length; i++ )
        {
            if ( rawData[i] != null )
            {
                rawData[i] = null;
            }
        }

        // Clear all requested flags
        for ( int i = 0; i < resourceNames.length; i++ )
        {
            // Only the request flag is cleared. [i][1] keeps its last option until the next
            // requestResource overwrites it.
            loadedFlags[i][0] = false;
        }
    }

    // ──────────────────────────────────────────────────────────────────
    //  PUBLIC UTILITY METHODS
    // ──────────────────────────────────────────────────────────────────

    /**
     * Returns a random non-negative integer (&lt; 2^24).
     *
     * @guard  guardValue12
     */
    public static final int nextRandom ()
    {
        // A mismatch returns 0, which also lies in the normal result range.
        if ( guardValue12 != SplashCanvas.keyWords[12] ) return 0;
        // The mask keeps the low 24 bits, so the result is 0 to 16777215. For example, nextInt() =
        // -1 gives 16777215.
        return randomGenerator.nextInt() & 0xFFFFFF;
    }

    /**
     * Looks up an angle in degrees (any range) in {@link #cosineTable},
     * mirroring the table to cover the full circle.
     *
     * @guard  guardValue8
     */
    public static final short cosine ( int angle )
    {
        // A mismatch returns 0, which is also the table value for 90 degrees.
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return 0;

        // Normalize angle into [0, fullCircle)
        while ( angle >= fullCircle )
        {
            // Removes one full turn per pass: 725 becomes 365, then 5. Work grows with the size of
            // the angle.
            angle -= fullCircle;
        }
        while ( angle < 0 )
        {
            // Negative angles gain full turns: -30 becomes 330.
            angle += fullCircle;
        }

        // Cosine is symmetric about 0, so 330 maps to 30 and 300 maps to 60.
        if ( angle > halfCircle )
        {
            // Reflect angles above the half circle
            angle = fullCircle - angle;
        }

        // 0 to 90 degrees index the table directly: 30 gives cosineTable[30] = 28377.
        if ( angle <= halfCircle / 2 )
        {
            // First quarter: direct lookup
            return cosineTable[angle];
        }
        else
        {
            // Second quarter: mirror and negate
            angle = halfCircle - angle;
            // 91 to 180 degrees use cos(x) = -cos(180 - x). So 120 gives -cosineTable[60] =
            // -16383, and 180 gives -32767. Results stay within -32767 to 32767.
            return (short)-cosineTable[angle];
        }
    }

    /**
     * Returns {@link #cosine} of (90° − angle).
     *
     * @guard  guardValue8
     */
    public static final short sine ( int angle )
    {
        // Same guard as cosine, so a mismatch gives 0 here too.
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return 0;
        // halfCircle >> 1 is 90, so sine(30) = cosine(60) = 16383 and sine(270) = cosine(-180) =
        // -32767.
        return cosine( ( halfCircle >> 1 ) - angle );
    }

    /**
     * Initializes / resets the persistent save data slots.
     *
     * @param clearAll        unused
     * @param skipDefaults    if true, the three default slots (languageOffset, questOffset, flagsOffset) are preserved
     * @guard  guardValue9
     */
    public static final void resetSaveData ( boolean clearAll, boolean skipDefaults )
    {
        // saveData must already be allocated, as loadGame does; otherwise the first write throws
        // NullPointerException. Nothing is written to the record store here, so a reset lasts only
        // if saveGame follows.
        if ( guardValue9 != SplashCanvas.keyWords[9] ) return;

        // Default slots — reset unless skipDefaults is set
        if ( !skipDefaults )
        {
            // New defaults: language 0 (the only row in the tables), vibration 1 and music volume
            // 2.
            setSaveByte( 0, languageOffset );
            setSaveByte( 1, vibrationOffset );
            setSaveByte( 2, musicVolumeOffset );
        }

        // Always reset gameplay / character slots
        setSaveByte( 0, levelIndexOffset );
        setSaveByte( 0, subLevelIndexOffset );
        setSaveByte( 0, previousSubLevelIndexOffset );
        setSaveByte( 0, reachedLevelOffset );
        setSaveByte( 0, strengthOffset );
        setSaveByte( 0, questStepTakenOffset );
        setSaveByte( 0, questStepOffset );

        // 32-bit value at goldOffset
        setSaveInt( 0, goldOffset );
        // The starting hp comes from maxHpTable[0], which is 2.
        setSaveByte( maxHpTable[0], hpOffset );
        setSaveByte( 0, keysOffset );
        // Remaining single bytes and byte runs
        for ( int i = 0; i < 4; i++ )
        {
            // Loop counts match the widths implied by the offsets: 4, 4, 4, 3, 3 and 3 bytes.
            // Change them together with the offset fields.
            setSaveByte( 0, weaponOffset + i );
        }
        for ( int i = 0; i < 4; i++ )
        {
            setSaveByte( 0, armorOffset + i );
        }
        setSaveByte( 0, weaponIndexOffset );
        setSaveByte( 0, armorIndexOffset );
        setSaveByte( 0, arrowIndexOffset );
        setSaveByte( 0, potionIndexOffset );
        setSaveByte( 0, scrollIndexOffset );
        for ( int i = 0; i < 4; i++ )
        {
            setSaveByte( 0, arrowOffset + i );
        }
        for ( int i = 0; i < 3; i++ )
        {
            setSaveByte( 0, potionOffset + i );
        }
        for ( int i = 0; i < 3; i++ )
        {
            setSaveByte( 0, scrollOffset + i );
        }
        setSaveByte( 0, categoryOffset );
        for ( int i = 0; i < 3; i++ )
        {
            setSaveByte( 0, saveCountOffset + i );
        }
        // Zeroed like the rest; no checksum is computed.
        setSaveByte( 0, checksumOffset );
    }

    /**
     * Loads the game save data from the RecordStore.
     *
     * @guard  guardValue12
     */
    public static final void loadGame ()
    {
        // On a mismatch saveData may stay null, and later save helpers would then fail on it.
        if ( guardValue12 != SplashCanvas.keyWords[12] ) return;

        try
        {
            // Allocated once and reused, so later loads overwrite the same array.
            if ( saveData == null )
            {
                saveData = new byte[saveSize];
            }

            // The true argument creates the store when it is missing, which makes the empty case
            // below the first-run path.
            RecordStore record = RecordStore.openRecordStore(
                "OQ records", true );

            // Store is empty → reset to defaults
            if ( record.getNumRecords() == 0 )
            {
                // Fills defaults in memory only. The store stays empty until saveGame adds the
                // first record.
                resetSaveData( false, false );
            }
            else
            {
                // In a MIDP record store the first record added gets id 1, and saveGame only ever
                // adds or sets that record.
                final byte[] data = record.getRecord( 1 );
                // A record of any other length is ignored, leaving saveData as it was: zeros if
                // just allocated, otherwise the earlier contents.
                if ( data != null && data.length == saveData.length )
                {
                    for ( int i = 0; i < saveData.length; i++ )
                    {
                        // Copies into the existing array instead of replacing it.
                        saveData[i] = data[i];
                    }
                }
            }

            record.closeRecordStore();
        }
        catch ( RecordStoreException e )
        {
            // RecordStore access error is ignored
        }
    }

    /**
     * Saves the current save data to the RecordStore.
     *
     * @guard  guardValue8
     */
    public static final void saveGame ()
    {
        // saveData must have been allocated by loadGame first. The whole 44-byte array is stored
        // as one record.
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return;

        try
        {
            RecordStore record = RecordStore.openRecordStore(
                "OQ records", true );

            // First save — create record index 1
            if ( record.getNumRecords() == 0 )
            {
                // An empty store gets its first record, id 1, which is where loadGame reads.
                record.addRecord( saveData, 0, saveData.length );
            }
            else
            {
                // Overwrite existing record index 1
                record.setRecord( 1, saveData, 0, saveData.length );
            }

            record.closeRecordStore();
        }
        catch ( RecordStoreFullException e )
        {
            // Store full
        }
        catch ( RecordStoreException e )
        {
            // RecordStore access error
        }
    }

    /**
     * Writes a byte value into a save‑data slot.
     *
     * @guard  guardValue11
     */
    public static final void setSaveByte ( int value, int offset )
    {
        if ( guardValue11 != SplashCanvas.keyWords[11] ) return;
        // The cast keeps the low 8 bits: 300 is stored as 44 and -1 as 0xFF. The value comes
        // before the offset.
        saveData[offset] = (byte)value;
    }

    /**
     * Reads a byte value from a save‑data slot.
     *
     * @guard  guardValue9
     */
    public static final byte getSaveByte ( int index )
    {
        if ( guardValue9 != SplashCanvas.keyWords[9] ) return 0;
        // Returns a signed byte, so a stored 200 reads back as -56. Mask with 0xFF for 0 to 255.
        return saveData[index];
    }

    /**
     * Writes a big‑endian 32‑bit integer into the save‑data array.
     *
     * @guard  guardValue9
     */
    public static final void setSaveInt ( int value, int offset )
    {
        if ( guardValue9 != SplashCanvas.keyWords[9] ) return;

        // The most significant byte is written first. 100000 (0x000186A0) becomes 00 01 86 A0. For
        // negative values the shift sign-extends, but the byte cast keeps only the wanted 8 bits.
        saveData[offset + 0] = (byte)( ( value & 0xFF000000 ) >> 24 );
        saveData[offset + 1] = (byte)( ( value & 0x00FF0000 ) >> 16 );
        saveData[offset + 2] = (byte)( ( value & 0x0000FF00 ) >> 8 );
        saveData[offset + 3] = (byte)( value & 0x000000FF );
    }

    /**
     * Reads a big‑endian 32‑bit integer from the save‑data array.
     *
     * @guard  guardValue8
     */
    public static final int getSaveInt ( int offset )
    {
        // On a mismatch gold reads as 0.
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return 0;

        // Masking each byte with 0xFF stops sign extension before the shifts: 00 01 86 A0 gives
        // 100000. The offset must leave four bytes, so 40 at most.
        return saveData[offset + 3] & 0xFF
               | ( saveData[offset + 2] & 0xFF ) << 8
               | ( saveData[offset + 1] & 0xFF ) << 16
               | ( saveData[offset]     & 0xFF ) << 24;
    }

    // ──────────────────────────────────────────────────────────────────
    //  LOCALIZATION HELPERS
    // ──────────────────────────────────────────────────────────────────

    /**
     * Returns the entry for the language index stored in
     * {@code saveData[languageOffset]}.
     *
     * @param values one entry per language
     * @return the entry for the active language
     * @guard  guardValue12
     */
    public static final String localize ( String[] values )
    {
        if ( guardValue12 != SplashCanvas.keyWords[12] ) return null;
        // The language byte must be a valid row index. With one row, any value but 0 throws
        // ArrayIndexOutOfBoundsException. A getSaveByte guard mismatch returns 0 and so picks row
        // 0.
        return values[ getSaveByte( languageOffset ) ];
    }

    /**
     * Returns a localized {@code String} array for the active language.
     *
     * @param localized one entry per language
     * @return a String[] matching the current language
     * @guard  guardValue9
     */
    public static final String[] localize ( String[][] localized )
    {
        // Same selection as the String[] form, but guarded by guardValue9. It returns the whole
        // row of labels for the language.
        if ( guardValue9 != SplashCanvas.keyWords[9] ) return null;
        return localized[ getSaveByte( languageOffset ) ];
    }

    /**
     * Returns a localized 2D {@code String[][]} matrix for the active language.
     *
     * @param localized one entry per language
     * @return a String[][] matching the current language
     * @guard  guardValue8
     */
    public static final String[][] localize ( String[][][] localized )
    {
        // Same selection again, guarded by guardValue8. It returns a per-category matrix such as
        // itemTypes[0].
        if ( guardValue8 != SplashCanvas.keyWords[8] ) return null;
        return localized[ getSaveByte( languageOffset ) ];
    }
}
