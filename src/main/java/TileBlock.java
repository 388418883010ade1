/*
 * Map cell that shows a possibly animated sprite whose frames are stacks of tile layers.
 * `setFrame` picks the frame from a running time value, and `drawTiles` draws each layer one tile
 * height higher than the one before. It takes either a whole tile from the current tile sheet or
 * two half tiles placed side by side or one above the other. Sprite frames and animation periods
 * come from the shared `TileMap` tables, indexed by `spriteId`.
 */
import javax.microedition.lcdui.Graphics;

public final class TileBlock {
    public short spriteId;
    public byte frameIndex;
    public byte tag;
    public byte slot;

    /**
     * A full cycle lasts animPeriods << 10 time units. With 4 frames and period 2 that is 2048, so
     * time 1536 selects frame 1536*4/2048 = 3.
     */
    public final void setFrame(int time) {
        if (TileMap.sprites[this.spriteId].length != 1 && TileMap.animPeriods[this.spriteId] != 0) {
            this.frameIndex = (byte) (time * TileMap.sprites[this.spriteId].length / (TileMap.animPeriods[this.spriteId] << 10) % TileMap.sprites[this.spriteId].length);
        }
    }

    public final void drawTiles(Graphics g, int screenX, int screenY) {
        int[] partOffsetX = new int[]{0, 0};
        int[] partOffsetY = new int[]{0, 0};
        int[] partWidth = new int[]{0, 0};
        int[] partHeight = new int[]{0, 0};
        SpriteData t = TileMap.sprites[this.spriteId][this.frameIndex];

        // Layer n is drawn (n+1) tile heights above screenY. Its frameData entry is a sheet cell
        // index split into column and row by sheetColumns.
        for (int layer = 0; layer < t.layerKinds.length; ++layer) {
            if (t.layerKinds[layer] == 0) {
                GameLevel.tileSheets[GameLevel.tileSheetIndex].drawPart(g, t.frameData[layer][0] % GameLevel.sheetColumns * TileMap.tileWidth, t.frameData[layer][0] / GameLevel.sheetColumns * TileMap.tileHeight, screenX, screenY - (layer + 1) * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, t.transforms[layer][0], false);
            } else {
                int screenY2;
                int screenX2;
                // For layer kind 1 the second half goes half a tile to the right; for any other
                // split kind it goes half a tile down.
                if (t.layerKinds[layer] == 1) {
                    screenX2 = screenX + TileMap.tileWidth / 2;
                    screenY2 = screenY;
                } else {
                    screenX2 = screenX;
                    screenY2 = screenY + TileMap.tileHeight / 2;
                }

                for (int part = 0; part < 2; ++part) {
                    // Half codes select a region of the source tile: 0 is the top half, 1 the
                    // bottom, 2 the left and 3 the right.
                    switch (t.halves[layer][part]) {
                        case 0:
                            partWidth[part] = TileMap.tileWidth;
                            partHeight[part] = TileMap.tileHeight / 2;
                            partOffsetX[part] = 0;
                            partOffsetY[part] = 0;
                            break;
                        case 1:
                            partWidth[part] = TileMap.tileWidth;
                            partHeight[part] = TileMap.tileHeight / 2;
                            partOffsetX[part] = 0;
                            partOffsetY[part] = partHeight[part];
                            break;
                        case 2:
                            partWidth[part] = TileMap.tileWidth / 2;
                            partHeight[part] = TileMap.tileHeight;
                            partOffsetX[part] = 0;
                            partOffsetY[part] = 0;
                            break;
                        case 3:
                            partWidth[part] = TileMap.tileWidth / 2;
                            partHeight[part] = TileMap.tileHeight;
                            partOffsetX[part] = partWidth[part];
                            partOffsetY[part] = 0;
                    }
                }

                GameLevel.tileSheets[GameLevel.tileSheetIndex].drawPart(g, t.frameData[layer][0] % GameLevel.sheetColumns * TileMap.tileWidth + partOffsetX[0], t.frameData[layer][0] / GameLevel.sheetColumns * TileMap.tileHeight + partOffsetY[0], screenX, screenY - (layer + 1) * TileMap.tileHeight, partWidth[0], partHeight[0], t.transforms[layer][0], false);
                GameLevel.tileSheets[GameLevel.tileSheetIndex].drawPart(g, t.frameData[layer][1] % GameLevel.sheetColumns * TileMap.tileWidth + partOffsetX[1], t.frameData[layer][1] / GameLevel.sheetColumns * TileMap.tileHeight + partOffsetY[1], screenX2, screenY2 - (layer + 1) * TileMap.tileHeight, partWidth[1], partHeight[1], t.transforms[layer][1], false);
            }
        }

    }
}
