/**
 * Holds the loaded map as shared static state (a row-major grid of tile blocks, units, actors,
 * sprite frames and draw-order arrays) and answers collision queries against it. Positions are
 * pixels in 8-bit fixed point, so 256 is one pixel. getTileIndex turns a position into a clamped
 * tile index, which the tile queries use to read a block's tag, frame and slot bits. findHitTile
 * probes one or three points around a body through findTileAtPoint, while the distance and box
 * tests use no map data. release empties every shared array and needs all of them filled first,
 * since it calls into each element.
 */
public final class TileMap {

    public static byte nameLabel;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static TileBlock[] tiles;
    public static Unit[] units;
    public static Actor[] objects;
    public static SpriteData[][] sprites;
    public static byte[] animPeriods;
    public static byte[] tileFlags;
    public static byte[] unitDrawOrder;
    public static byte unitDrawCount;
    public static byte unitDrawNext;
    public static byte[] objectDrawOrder;
    public static byte objectDrawCount;
    public static byte objectDrawNext;

    /**
     * Every array and every unit, actor and sprite entry must be non-null here, because each
     * element is called before it is dropped.
     */
    public final void release() {
        for (int s = 0; s < tiles.length; ++s) {
            tiles[s] = null;
        }
        tiles = null;
        for (int s = 0; s < units.length; ++s) {
            units[s].release();
            units[s] = null;
        }
        units = null;
        unitDrawOrder = null;
        for (int s = 0; s < objects.length; ++s) {
            objects[s].release();
            objects[s] = null;
        }
        objects = null;
        objectDrawOrder = null;
        for (int s = 0; s < sprites.length; ++s) {
            for (int i = 0; i < sprites[s].length; ++i) {
                sprites[s][i].clear();
                sprites[s][i] = null;
            }
            sprites[s] = null;
        }
        sprites = null;
        animPeriods = null;
        tileFlags = null;
    }

    // Coordinates are 8-bit fixed point; the point is clamped to the map before lookup.
    public static final int getTileIndex(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (x >= mapWidth * tileWidth << 8) {
            x = (mapWidth * tileWidth << 8) - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= mapHeight * tileHeight << 8) {
            y = (mapHeight * tileHeight << 8) - 1;
        }
        // Example with tileWidth 16, tileHeight 16 and mapWidth 10: x = 40<<8 and y = 20<<8 give
        // column 2 and row 1, so index 2 + 1*10 = 12.
        return (x >> 8) / tileWidth + (y >> 8) / tileHeight * mapWidth;
    }

    public static final boolean isClosedDoor(int p_index) {
        if (tiles[p_index].tag == 6 && tiles[p_index].frameIndex == 0) {
            return true;
        }
        return false;
    }

    public static final void activate(int p_index) {
        tiles[p_index].frameIndex = 1;
    }

    public static final boolean isPassable(int p_index) {
        // Tags 0 and 5 are always passable. Tag 6 is passable once its frame is past 0. Tag 4 is
        // passable on any frame except the last one of its sprite. Every other tag blocks.
        if (tiles[p_index].tag != 0 && tiles[p_index].tag != 5 && (tiles[p_index].tag != 6 || tiles[p_index].frameIndex == 0) && (tiles[p_index].tag != 4 || tiles[p_index].frameIndex == sprites[tiles[p_index].spriteId].length - 1)) {
            return false;
        }
        return true;
    }

    // The slot bits mark which quarter of the tile is occupied: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
    public static final int findTileAtPoint(int p_x, int p_y) {
        int p_index = getTileIndex(p_x, p_y);
        // For tags 1 and 7, a point counts only inside an occupied quarter. With tileWidth 16,
        // pixel x 37 gives 37 % 16 = 5, which is below 8 and so in the left half.
        if (tiles[p_index].tag == 1 || tiles[p_index].tag == 7) {
            if ((tiles[p_index].slot & 1) != 0 && (p_x >> 8) % tileWidth < tileWidth / 2 && (p_y >> 8) % tileHeight < tileHeight / 2) {
                return p_index;
            }
            if ((tiles[p_index].slot & 2) != 0 && (p_x >> 8) % tileWidth >= tileWidth / 2 && (p_y >> 8) % tileHeight < tileHeight / 2) {
                return p_index;
            }
            if ((tiles[p_index].slot & 4) != 0 && (p_x >> 8) % tileWidth < tileWidth / 2 && (p_y >> 8) % tileHeight >= tileHeight / 2) {
                return p_index;
            }
            if ((tiles[p_index].slot & 8) != 0 && (p_x >> 8) % tileWidth >= tileWidth / 2 && (p_y >> 8) % tileHeight >= tileHeight / 2) {
                return p_index;
            }
        }
        // A tag 6 block on frame 0 is hit anywhere in the tile, whatever its slot bits.
        if (isClosedDoor(p_index)) {
            return p_index;
        }
        return -1;
    }

    public static final int findHitTile(int p_x, int p_y, int p_w, int p_h, boolean p_side) {
        if (p_x < 0 || p_x >= mapWidth * tileWidth << 8 || p_y < 0 || p_y >= mapHeight * tileHeight << 8) {
            return 0;
        }
        // Width and height are whole pixels. A side probe checks a quarter width to the left, then
        // to the right, then a third of the height above, and returns the first hit.
        if (p_side) {
            int p_left = p_x - (p_w << 8) / 4;
            int p_right = p_x + (p_w << 8) / 4;
            int p_top = p_y - (p_h << 8) / 3;
            int p_index;
            if ((p_index = findTileAtPoint(p_left, p_y)) != -1) {
                return p_index;
            }
            if ((p_index = findTileAtPoint(p_right, p_y)) != -1) {
                return p_index;
            }
            if ((p_index = findTileAtPoint(p_x, p_top)) != -1) {
                return p_index;
            }
        }
        else {
            int p_index;
            if ((p_index = findTileAtPoint(p_x, p_y)) != -1) {
                return p_index;
            }
        }
        return -1;
    }

    public static final boolean isWithinRadius(int p_x1, int p_y1, int p_x2, int p_y2, int p_radius) {
        // The deltas are reduced to whole pixels before squaring, and the test is strict. With dx
        // 3, dy 4 and radius 5, 25 < 25 is false.
        int p_dx = p_x1 - p_x2 >> 8;
        int p_dy = p_y1 - p_y2 >> 8;
        if (p_dx * p_dx + p_dy * p_dy < p_radius * p_radius) {
            return true;
        }
        return false;
    }

    public static final boolean overlapsIsoBox(int p_x1, int p_y1, int p_w1, int p_h1, int p_x2, int p_y2, int p_w2, int p_h2, int p_zoom) {
        int p_w1px = p_w1 << 8;
        int p_h1px = p_h1 << 8;
        // Zoom is 8-bit fixed point, so 256 leaves sizes unchanged. At zoom 256 the box spans y -
        // h to y. At zoom 512 with h = 10 pixels, it spans y - 3840 to y + 1280, which keeps it
        // centred on the same midpoint.
        int p_w1sc = p_w1px * p_zoom >> 8;
        int p_h1sc = p_h1px * p_zoom >> 8;
        int p_left1 = p_x1 - (p_w1sc >> 1);
        int p_top1 = p_y1 - (p_h1px + p_h1sc >> 1);
        int p_right1 = p_x1 + (p_w1sc >> 1);
        int p_bot1 = p_y1 + (p_h1sc - p_h1px >> 1);
        int p_w2px = p_w2 << 8;
        int p_h2px = p_h2 << 8;
        int p_w2sc = p_w2px * p_zoom >> 8;
        int p_h2sc = p_h2px * p_zoom >> 8;
        // The comparisons are inclusive, so boxes that only touch at an edge count as overlapping.
        if (p_x2 + (p_w2sc >> 1) >= p_left1 && p_x2 - (p_w2sc >> 1) <= p_right1 && p_y2 + (p_h2sc - p_h2px >> 1) >= p_top1 && p_y2 - (p_h2px + p_h2sc >> 1) <= p_bot1) {
            return true;
        }
        return false;
    }
}
