/*
 * Pooled map object (item, block or shot) whose position is kept in 8-bit fixed point (pixels <<
 * 8). The lifecycle lives in `stage`: stages 0 and 2 each last 192 timer units and then advance,
 * and stage 3 marks a slot that `spawnFromPool` may reuse. Each `update` copies the position into
 * nextX/nextY, moves it along a path or direction, lets collisions pull it back, then commits it,
 * fires shots and animates the bob. `draw` renders a ground sprite plus either an item-sheet frame
 * or a small projectile image, and collisions read the shared `TileMap.objects` and
 * `TileMap.units` arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Lifecycle stage, 0 to 3; moveStep gives zero speed in stage 0, and collisions run only in
     * stage 1, or in stage 2 for kind 11.
     */
    public byte stage;
    public byte index;
    /**
     * Payload set by spawnAt from `amount`, or 1 or 10 for a random drop.
     */
    public short value;
    /**
     * Tile that chooseDirection steers toward; advancePath sets it to the current path entry.
     */
    public int waypointTile;
    /**
     * Pixel position << 8; placeOnMap anchors it at the bottom centre of its tile.
     */
    public int posX;
    public int posY;
    /**
     * Proposed position for this update; collisions reset it to posX/posY, and update commits
     * whatever remains.
     */
    public int nextX;
    public int nextY;
    public int nextTile;
    public int tileIndex;
    public int footTile;
    public int fireTimer;
    public boolean bouncingUp;
    public int row;
    public int column;
    public int moveSpeed;
    public int timer;
    public byte kind;
    public byte subKind;
    /**
     * Movement direction: 1 is -x, 2 is +x, 3 is -y, 4 is +y, and any other value does not move.
     */
    public byte turnDir;
    public byte active;
    public int frameTicks;
    public short[] pathTiles;
    public boolean loops;
    public boolean finished;
    public boolean reversing;
    public short shooterIndex;
    public short ignoreIndex;
    public byte pathMode;
    public byte pathIndex;
    public byte[] pathSpeeds;
    public byte[] pathDurations;
    public int hitTile;
    /**
     * Bits 1, 2, 4 and 8 each fire one shot in direction 1, 2, 3 or 4.
     */
    public byte weaponMask;
    public byte fireRate;
    public byte projectileSpeed;
    public byte spriteWidth;
    public byte spriteHeight;
    public byte pusherIndex;
    public boolean pendingUnlink;
    public boolean pendingLink;
    public int bobOffset;
    public byte spriteSet;
    /**
     * Two-digit sheet cell: tens give the row and units the column, so 13 is row 1, column 3.
     */
    public byte frameCode;
    public byte autoTurn;
    public byte hazard;
    /**
     * One-shot displacement that moveStep adds and then clears.
     */
    public int pendingDx;
    public int pendingDy;
    public boolean opened;
    public byte shotHazard;
    public byte weight;
    public byte dropKind;
    public byte dropSubKind;
    public byte powerLevel;
    
    /**
     * Needs tileIndex set before the call. With mapWidth 10 and 16x16 tiles, tileIndex 23 gives
     * row 2, column 3, posX (3*16+8)<<8 and posY (2*16+15)<<8.
     */
    public final void placeOnMap(int index, TileMap map, int stage)
    {
        this.index = (byte) index;
        waypointTile = tileIndex;
        row = tileIndex / TileMap.mapWidth;
        column = tileIndex - row * TileMap.mapWidth;
        spriteWidth = 16;
        spriteHeight = 16;
        posX = ((tileIndex % TileMap.mapWidth) * TileMap.tileWidth + (TileMap.tileWidth >> 1)) << 8;
        posY = ((tileIndex / TileMap.mapWidth) * TileMap.tileHeight + (TileMap.tileHeight - 1)) << 8;
        this.stage = (byte) stage;
        if (hazard != 0) powerLevel = 1;
        ignoreIndex = -1;
        shooterIndex = -1;
    }
    
    /**
     * Reinitialises a slot as a new object at a fixed-point position and enters the given stage
     * with its timer cleared.
     */
    public final void spawnAt(TileMap map, int kind, int subKind, int stage, int x, int y, int turnDir, int speed, int power, int hazard, int amount, int shooterIndex, int ignoreIndex)
    {
        int data = amount;
        // A negative kind asks for a random drop. Three times in four the method returns before
        // touching the slot, so nothing spawns. Otherwise one in four gives kind 5 with value 1,
        // and the rest give kind 0 with value 10.
        if (kind < 0) {
            if ((GameData.nextRandom() & 0x3) != 0) return;
            this.subKind = 0;
            switch (GameData.nextRandom() & 0x3) {
                case 0:
                    this.kind = 5;
                    this.subKind = 0;
                    data = 1;
                    break;
                default:
                    this.kind = 0;
                    data = 10;
                    break;
            }
        } else {
            this.kind = (byte) kind;
            this.subKind = (byte) subKind;
        }
        pendingDy = 0;
        pendingDx = 0;
        pusherIndex = 0;
        weight = 0;
        active = 1;
        shotHazard = 0;
        dropKind = 0;
        dropSubKind = 0;
        value = (short) data;
        opened = false;
        bouncingUp = false;
        pendingUnlink = false;
        pendingLink = false;
        setStage(stage);
        this.turnDir = (byte) turnDir;
        autoTurn = 0;
        posX = x;
        bobOffset = 0;
        posY = y;
        // The tile is derived from the pixel position, the inverse of placeOnMap.
        column = (posX >> 8) / TileMap.tileWidth;
        row = (posY >> 8) / TileMap.tileHeight;
        waypointTile = tileIndex = column + row * TileMap.mapWidth;
        // Speed is stored << 8, matching the fixed-point position.
        moveSpeed = speed << 8;
        powerLevel = (byte) power;
        this.hazard = (byte) hazard;
        weaponMask = 0;
        fireTimer = 0;
        spriteSet = 0;
        frameCode = (byte) frameForKind(this.kind, this.subKind);
        this.shooterIndex = (short) shooterIndex;
        this.ignoreIndex = (short) ignoreIndex;
    }
    
    public final void release()
    {
        if (pathTiles != null) {
            pathTiles = null;
            pathSpeeds = null;
            pathDurations = null;
        }
    }
    
    public final void setStage(int stage)
    {
        this.stage = (byte) stage;
        timer = 0;
    }
    
    /**
     * Uses the first stage-3 slot whose kind is not 9 and spawns into it at stage 0; when no slot
     * qualifies, the request is dropped.
     */
    public static final void spawnFromPool(GameLevel level, int kind, int subKind, int x, int y, int turnDir, int moveSpeed, int power, int hazard, int amount, int shooterIdx, int ignoreIdx)
    {
        for (int i = 0; i < TileMap.objects.length; i++) {
            if (TileMap.objects[i].stage == 3 && TileMap.objects[i].kind != 9) {
                TileMap.objects[i].spawnAt(GameLevel.currentLayer, kind, subKind, 0, x, y, turnDir, moveSpeed, power, hazard, amount, shooterIdx, ignoreIdx);
                return;
            }
        }
    }
    
    /**
     * Kinds not listed here, and negative ones, get frame 0.
     */
    public static final int frameForKind(int kind, int subKind)
    {
        int frame = 0;
        switch (kind) {
            case 0:
                frame = 3;
                break;
            case 1:
                frame = 4;
                break;
            case 2:
                frame = (0 + subKind);
                break;
            case 3:
                frame = (0 + subKind);
                break;
            case 4:
                frame = (13 + subKind);
                break;
            case 5:
                frame = (0 + subKind);
                break;
            case 6:
                frame = (0 + subKind);
                break;
            case 7:
                frame = 5;
                break;
            case 8:
                frame = 6;
                break;
            case 9:
                frame = 13;
                break;
            case 10:
                frame = 6;
                break;
            case 11:
                frame = 6;
                break;
        }
        return frame;
    }
    
    /**
     * The active flag makes repeat calls harmless: only the first one moves the object to stage 2,
     * which restarts the timer, and stops it.
     */
    public final void deactivate(int delta)
    {
        if (active != 0) {
            active = 0;
            setStage(2);
            moveSpeed = 0;
        }
    }
    
    /**
     * The path advances only while the object stands on the current waypoint tile and has waited
     * there for pathDurations[pathIndex] << 8 units of delta.
     */
    public final void advancePath(int delta)
    {
        if (tileIndex == pathTiles[pathIndex]) {
            frameTicks += delta;
            if (frameTicks >= pathDurations[pathIndex] << 8) {
                frameTicks = 0;
                if (!finished) {
                    if (!reversing) {
                        pathIndex = (byte) (pathIndex + 1);
                        // Stepping past the end backs the index up to the last entry. pathMode 1
                        // then turns the path around; otherwise loops wraps to 0, and failing both
                        // the path finishes.
                        if (pathIndex >= pathTiles.length) {
                            pathIndex = (byte) (pathIndex - 1);
                            if (pathMode == 1) {
                                reversing = true;
                            } else if (loops) {
                                pathIndex = 0;
                            } else {
                                finished = true;
                            }
                        }
                        // Going forward, the speed of the leg into entry i comes from
                        // pathSpeeds[i-1], and a wrap to 0 uses the last speed. With 3 entries in
                        // pathMode 1, leaving entry 2 keeps index 2, sets reversing and uses
                        // pathSpeeds[1].
                        if (pathIndex == 0) {
                            moveSpeed = pathSpeeds[pathTiles.length - 1] << 8;
                        } else {
                            moveSpeed = pathSpeeds[pathIndex - 1] << 8;
                        }
                    } else if (pathIndex != 0) {
                        pathIndex = (byte) (pathIndex - 1);
                        moveSpeed = pathSpeeds[pathIndex] << 8;
                    } else {
                        pathIndex = 0;
                        reversing = false;
                        if (!loops) {
                            finished = true;
                        }
                        moveSpeed = pathSpeeds[pathIndex] << 8;
                    }
                }
            }
        }
        waypointTile = pathTiles[pathIndex];
    }
    

    /**
     * The axis toward the target is chosen with columns first, then rows, giving 0 when already on
     * the target tile.
     */
    public final byte chooseDirection(TileMap map, int targetTile)
    {
        int inTileX = (posX >> 8) % TileMap.tileWidth;
        int inTileY = (posY >> 8) % TileMap.tileHeight;
        byte dir = 0;
        int tRow = targetTile / TileMap.mapWidth;
        int tCol = targetTile - (tRow * TileMap.mapWidth);
        if (tCol < column) {
            dir = 1;
        }
        else if (tCol > column) {
            dir = 2;
        }
        else if (tRow < row) {
            dir = 3;
        }
        else if (tRow > row) {
            dir = 4;
        }
        
        // With 16-pixel tiles this zone is x 5 to 10 and y 12 or more inside the tile. Only here
        // may a new direction be taken.
        if (inTileX >= TileMap.tileWidth * 1 / 3 && inTileX <= TileMap.tileWidth * 2 / 3 && inTileY >= TileMap.tileHeight * 3 / 4) {
            return dir;
        }
        // Off the zone, a change of direction first steers back toward it (left, right, then down)
        // and returns 0 once inside. The current direction, if still wanted, is kept.
        if (turnDir != dir) {
            if (inTileX > TileMap.tileWidth * 2 / 3) {
                dir = 1;
            }
            else if (inTileX < TileMap.tileWidth * 1 / 3) {
                dir = 2;
            }
            else if (inTileY < TileMap.tileHeight * 3 / 4) {
                dir = 4;
            }
            else {
                dir = 0;
            }
        }
        else {
            dir = turnDir;
        }
        return dir;
    }
    
    public final void updateDirection(TileMap map)
    {
        if (autoTurn == 1) {
            turnDir = chooseDirection(map, waypointTile);
        }
    }
    
    public final void moveStep(int dt, TileMap map)
    {
        // Distance per call is speed*dt/1024 in fixed point; stage 0 does not move under its own
        // speed.
        int speed = stage == 0 ? 0 : moveSpeed;
        switch (turnDir) {
            case 1: {
                nextX -= speed * dt / 1024;
                break;
            }
            case 2: {
                nextX += speed * dt / 1024;
                break;
            }
            case 3: {
                nextY -= speed * dt / 1024;
                break;
            }
            case 4: {
                nextY += speed * dt / 1024;
                break;
            }
        }
        nextX += pendingDx;
        nextY += pendingDy;
        pendingDy = 0;
        pendingDx = 0;
        // From here on, hitTile is -1 unless a wall check ran and found a tile.
        nextTile = TileMap.getTileIndex(nextX, nextY);
        hitTile = -1;
        // Kinds 7, 8, 10 and 11 are stopped by tiles found by findHitTile. Kinds 10 and 11 pass
        // through tag-7 tiles and end (deactivate) when blocked.
        if (stage == 1 && (kind == 7 || kind == 8 || kind == 10 || kind == 11)) {
            hitTile = TileMap.findHitTile(nextX, nextY, spriteWidth, spriteHeight, true);
            if (hitTile != -1 && ((kind != 10 && kind != 11) || TileMap.tiles[hitTile].tag != 7)) {
                nextX = posX;
                nextY = posY;
                nextTile = tileIndex;
                if (kind == 10 || kind == 11) {
                    deactivate(1);
                }
            }
        }
        // Kind 11 ends on its own once its timer reaches 200, even without a hit.
        if (kind == 11 && timer >= 200) {
            deactivate(1);
        }
    }
    
    public final void collideWithActors(Actor[] actors)
    {
        boolean exploding = false;
        // Kind 11 in stage 2 acts as a blast: it tests a 24-unit radius instead of box overlap.
        if (stage == 2 && kind == 11) {
            exploding = true;
        } else if (stage != 1) {
            return;
        }
        for (int i = 0; i < actors.length; ++i) {
            // Targets are only other stage-1 objects of kind 7 or 8, and never this slot or
            // ignoreIndex.
            if (i != index && i != ignoreIndex && actors[i].stage == 1 && (actors[i].kind == 7 || actors[i].kind == 8) && (!exploding && TileMap.overlapsIsoBox(nextX, nextY, spriteWidth, spriteHeight, actors[i].posX, actors[i].posY, actors[i].spriteWidth, actors[i].spriteHeight, 150) || exploding && TileMap.isWithinRadius(actors[i].posX, actors[i].posY, nextX, nextY, 24))) {
                nextX = posX;
                nextY = posY;
                nextTile = tileIndex;
                // Any contact blocks the move, but only a hazardous object ends itself and the
                // target. A blast carries on to every target in range, while a plain hit stops at
                // the first.
                if (hazard != 0) {
                    deactivate(1);
                    actors[i].deactivate(1);
                    if (exploding) continue;
                    break;
                }
            }
        }
    }
    
    public final void collideWithCreatures(Unit[] creatures)
    {
        boolean exploding = false;
        if (stage == 2 && kind == 11) {
            exploding = true;
        } else if (stage != 1) {
            return;
        }
        for (int i = 0; i < creatures.length; ++i) {
            // Skips the creature at shooterIndex and dead ones, so a shot does not strike its own
            // firer.
            if (i != shooterIndex && creatures[i].alive && (!exploding && TileMap.overlapsIsoBox(nextX, nextY, spriteWidth, spriteHeight, creatures[i].pixelX, creatures[i].pixelY, creatures[i].hitboxW, creatures[i].hitboxH, 150) || exploding && TileMap.isWithinRadius(creatures[i].pixelX, creatures[i].pixelY, nextX, nextY, 24))) {
                nextX = posX;
                nextY = posY;
                nextTile = tileIndex;
                if (hazard != 0) {
                    deactivate(1);
                    // Creatures of kind 1 still block the object but take no hit.
                    if (creatures[i].kind != 1) {
                        creatures[i].applyHit(creatures[i], 0, powerLevel, hazard);
                    }
                    if (exploding) continue;
                    break;
                }
            }
        }
    }
    
    /**
     * A volley goes out every fireRate << 10 units of delta, e.g. every 2048 when fireRate is 2.
     */
    public final void fireShots(int dt, GameLevel level)
    {
        if (weaponMask != 0) {
            fireTimer += dt;
            if (fireTimer >= fireRate << 10) {
                fireTimer = 0;
                if ((weaponMask & 0x1) != 0) {
                    // Each shot is a kind-10 object a quarter sprite height above the base, with
                    // ignoreIndex set to this slot so it does not collide with its source.
                    spawnFromPool(level, 10, 0, posX, posY - ((spriteHeight << 8) / 4), 1, projectileSpeed, 1, shotHazard, 1, -1, index);
                }
                if ((weaponMask & 0x2) != 0) {
                    spawnFromPool(level, 10, 0, posX, posY - ((spriteHeight << 8) / 4), 2, projectileSpeed, 1, shotHazard, 1, -1, index);
                }
                if ((weaponMask & 0x4) != 0) {
                    spawnFromPool(level, 10, 0, posX, posY - ((spriteHeight << 8) / 4), 3, projectileSpeed, 1, shotHazard, 1, -1, index);
                }
                if ((weaponMask & 0x8) != 0) {
                    spawnFromPool(level, 10, 0, posX, posY - ((spriteHeight << 8) / 4), 4, projectileSpeed, 1, shotHazard, 1, -1, index);
                }
            }
        }
    }
    
    public final void update(int delta, GameLevel level)
    {
        // The next position starts as the current one, so a step that is not moved or is blocked
        // leaves the object in place.
        timer += delta;
        nextX = posX;
        nextY = posY;
        nextTile = tileIndex;
        if (stage == 0 || stage == 2) {
            // Stages 0 and 2 end after 192 units. Reaching stage 3 frees the slot at once, while
            // stage 1 goes on to move this same call.
            if (timer >= 192) {
                setStage(stage + 1);
            }
            if (stage == 3) {
                return;
            }
        }
        if (autoTurn == 1) {
            advancePath(delta);
        }
        updateDirection(GameLevel.currentLayer);
        moveStep(delta, GameLevel.currentLayer);
        if (kind == 7 || kind == 8 || kind == 10 || kind == 11) {
            collideWithActors(TileMap.objects);
            collideWithCreatures(TileMap.units);
        }
        // After collisions, the displacement actually taken is handed to the unit at pusherIndex,
        // so that unit moves exactly as far as this object did.
        if (pendingUnlink || pendingLink) {
            pendingLink = false;
            pendingUnlink = false;
            TileMap.units[pusherIndex].moveDx = nextX - posX;
            TileMap.units[pusherIndex].moveDy = nextY - posY;
        }
        posX = nextX;
        posY = nextY;
        tileIndex = nextTile;
        row = tileIndex / TileMap.mapWidth;
        column = tileIndex - row * TileMap.mapWidth;
        // Samples the tile half a sprite height above the base point.
        footTile = TileMap.getTileIndex(posX, posY - ((spriteHeight << 8) / 2));
        fireShots(delta, level);
        // Kinds above 6 do not bob, except kind 9.
        if (kind > 6 && kind != 9) {
            return;
        }
        if (bouncingUp) {
            // Bobs at 10 units per delta unit between 0 and 1536 (6 pixels), reflecting any
            // overshoot. For example, at 1500 with delta 10 it reaches 1600, folds to 1472 and
            // turns downward.
            bobOffset += 10240 * delta / 1024;
            if (bobOffset >= 1536) {
                bobOffset = 3072 - bobOffset;
                bouncingUp = false;
            }
        } else {
            bobOffset -= 10240 * delta / 1024;
            if (bobOffset < 0) {
                bobOffset = -bobOffset;
                bouncingUp = true;
            }
        }
    }
    
    public final void draw(Graphics g, GameLevel level, int offsetX, int offsetY)
    {
        // Image 35 is drawn at ground level, since adding bobOffset back cancels the bob applied
        // to y.
        PixelImage sprite = GameData.images[35];
        int x = offsetX + (posX >> 8);
        int y = offsetY - (bobOffset >> 8) + (posY >> 8);
        if (kind != 10 && kind != 11) {
            sprite.draw(g, x - (sprite.width >> 1), y + (bobOffset >> 8) - sprite.height, 0, false);
            int row = frameCode / 10;
            int col = frameCode - (row * 10);
            // Frame cell (1,0) on a hazardous object alternates columns 0 and 1 every 256 timer
            // units.
            if (col == 0 && row == 1 && hazard != 0) {
                col = timer / 256 % 2;
            }
            if (stage == 0 || stage == 2) {
                // Stages 0 and 2 use the second sheet of the set; `opened` shifts the frame one
                // column right.
                GameLevel.itemSheets[spriteSet][1].drawPart(g, (col + (opened ? 1 : 0)) * 16, row * 16, x - (spriteWidth >> 1), y - spriteHeight - (bobOffset >> 8), 16, 16, 0, false);
            } else {
                GameLevel.itemSheets[spriteSet][0].drawPart(g, (col + (opened ? 1 : 0)) * 16, row * 16, x - (spriteWidth >> 1), y - spriteHeight - (bobOffset >> 8), 16, 16, 0, false);
            }
        } else {
            // The image transform follows turnDir, and directions other than 2, 3 and 4 use
            // transform 6.
            int transform;
            switch (turnDir) {
                default: {
                    transform = 6;
                    break;
                }
                case 2: {
                    transform = 5;
                    break;
                }
                case 3: {
                    transform = 0;
                    break;
                }
                case 4: {
                    transform = 1;
                    break;
                }
            }
            if (kind == 10) {
                if (stage == 2) {
                    MainCanvas.tileSheet.drawPart(g, 27, 48, x - 1, y - 8 - (bobOffset >> 8), 3, 8, transform, false);
                } else {
                    MainCanvas.tileSheet.drawPart(g, 24, 48, x - 1, y - 8 - (bobOffset >> 8), 3, 8, transform, false);
                }
            } else if (stage == 2) {
                int urx = x - 4;
                int ury = y - 8 - (bobOffset >> 8);
                // The five blast pieces spread apart as the stage timer grows, e.g. by 9 pixels at
                // timer 128.
                int expand = timer * 72 >> 10;
                MainCanvas.tileSheet.drawPart(g, 16, 48, urx, ury - expand, 8, 8, transform, false);  // top
                MainCanvas.tileSheet.drawPart(g, 16, 48, urx + expand, ury - expand, 8, 8, transform, false);  // top-right
                MainCanvas.tileSheet.drawPart(g, 16, 48, urx + expand, ury, 8, 8, transform, false);  // right
                MainCanvas.tileSheet.drawPart(g, 16, 48, urx - expand, ury, 8, 8, transform, false);  // left
                MainCanvas.tileSheet.drawPart(g, 16, 48, urx - expand, ury - expand, 8, 8, transform, false);  // top-left
            } else {
                MainCanvas.tileSheet.drawPart(g, 8, 48, x - 4, y - 8 - (bobOffset >> 8), 8, 8, transform, false);
            }
        }
    }
}
