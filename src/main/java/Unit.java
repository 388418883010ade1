/*
 * Simulates and draws one character on the tile map: the player (kind 0), driven by keys, and
 * other units, driven by wander, patrol, chase or flee rules. Positions are fixed point with 8
 * fractional bits. Each update stages a proposed position in nextPixelX/nextPixelY and
 * candidateTile. Movement, unit collisions, pickups, pushable objects and tile hazards may then
 * adjust or undo that step before it is committed. Hits go through applyHit, which sets the pushed
 * and marked flags; tickStatus later turns those flags into damage, the end of knockback, and
 * death. update must run before draw and drawDecor, because it fills frameCoords.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
	public byte nameIndex;
	/**
	 * Fixed-point x with 8 fractional bits, so pixelX >> 8 is the pixel column; placeAt sets it to
	 * the horizontal centre of the tile.
	 */
	public int pixelX;
	public int offsetY;
	/**
	 * Fixed-point y; placeAt rests it on the bottom pixel row of the tile (tileHeight - 1), not on
	 * the tile centre.
	 */
	public int pixelY;
	/**
	 * pixelY moved by the current frame's frameCoords[3] - frameCoords[5], recomputed at the end
	 * of update together with targetTileIndex.
	 */
	public int targetPixelY;
	/**
	 * Staging position for the current update: reset to pixelX/pixelY at the start, changed or
	 * reverted by move and the collision checks, then committed at the end.
	 */
	public int nextPixelX;
	public int nextPixelY;
	/**
	 * Offset left by applyItemEffects when this unit shoves an object; applyMoveDelta adds it to
	 * the position and clears it.
	 */
	public int moveDx;
	public int moveDy;
	public int tileIndex;
	public int targetTileIndex;
	/**
	 * Tile the AI is heading for, chosen by updateMovement and steered toward by chooseDirection.
	 */
	public int nextTileIndex;
	/**
	 * Stack of at most 3 tiles filled by applyHit with the tile where a hit landed; while it is
	 * non-empty, its top replaces the AI's own target, and updateDirection pops it once reached.
	 */
	public int[] pathTiles;
	public int pathLength;
	/**
	 * Tile under the staged position; it becomes tileIndex at the end of update.
	 */
	public int candidateTile;
	/**
	 * Home tile written by placeAt; aiType 0 returns here and aiType 1 wanders around it.
	 */
	public int tileX;
	public int tileY;
	public int col;
	public int row;
	/**
	 * Tile that TileMap.findHitTile reported for the last move attempt, or -1; interact uses it
	 * for doors and shop counters.
	 */
	public int bumpedTile;
	/**
	 * Fixed-point speed, derived as baseSpeed << 8 or aiSpeed << 8; move applies speed * delta /
	 * 1024.
	 */
	public int speed;
	public int ageTicks;
	/**
	 * Time since mode last changed; update resets it, and it bounds how long an action (mode 5)
	 * lasts.
	 */
	public int stateTicks;
	public int patrolWaitTicks;
	public int actionTicks;
	/**
	 * Knockback direction set by strike: -256, 0 or 256 per axis, scaled by pushForce in move.
	 */
	public short dxPerTick;
	public short dyPerTick;
	/**
	 * Time since the last accepted hit: at 0 tickStatus applies the damage, at 256 knockback ends,
	 * and at 1500 marked clears.
	 */
	public short hitTicks;
	public short statusTicks;
	public short disguiseTicks;
	public short pauseTicks;
	public short pauseLimit;
	public short gold;
	public short messageIndex;
	/**
	 * Ticks between AI retarget decisions, counted by moveCounter; init sets 2048.
	 */
	public short moveInterval;
	public short moveCounter;
	public short iconTicks;
	public short iconDuration;
	public short[] patrolTiles;
	/**
	 * Frame record from GameData.frameTable: entries 0–3 are the source rectangle for drawPart,
	 * 4–5 are subtracted from the screen point as the anchor, and 6 is the transform.
	 */
	public short[] frameCoords;
	public short deathEffectId;
	public byte unitIndex;
	public byte spriteId;
	/**
	 * 0 is the player; kind 1 units can be talked to, and kind 10 is handled specially by applyHit
	 * and updateMovement.
	 */
	public byte kind;
	/**
	 * 0 idle; 1–4 face left, right, up, down; 5–8 act in those same directions; 9 stunned (see
	 * enterStun).
	 */
	public byte state;
	/**
	 * Requested action: 0 none, 1–4 walk left, right, up, down, 5 act; fireWeapon sets 6 after a
	 * shot.
	 */
	public byte mode;
	public byte hitboxW;
	public byte hitboxH;
	public byte lastState;
	public byte lastFrame;
	/**
	 * Index into TileMap.units of the unit in the way, found by findBlocker; 127 means none.
	 */
	public byte targetUnitIndex;
	public byte talkPartner;
	public byte baseSpeed;
	public byte pushForce;
	public byte hp;
	public byte maxHp;
	public byte damage;
	public byte statusEffect;
	public byte disguiseIndex;
	public byte category;
	public byte deathEffectType;
	public byte deathEffectSprite;
	/**
	 * Per-subtype counts; weaponIndex, armorIndex, arrowIndex, potionIndex and scrollIndex select
	 * the current entry.
	 */
	public byte[] weapons;
	public byte weaponIndex;
	public byte[] armors;
	public byte armorIndex;
	public byte[] arrows;
	public byte arrowIndex;
	public byte[] potions;
	public byte potionIndex;
	public byte[] scrolls;
	public byte scrollIndex;
	public byte keys;
	public byte talkLines[];
	public byte talkIndex;
	public byte statusIconType;
	public byte iconItemKind;
	public byte iconItemSubKind;
	public byte aiType;
	public byte behaviourType;
	public byte aiRange;
	public byte aiSpeed;
	public byte patrolType;
	public byte patrolIndex;
	public byte[] patrolSpeeds;
	public byte[] patrolWaits;
	public byte attackEffect;
	public byte attacksLeft;
	public byte attackRange;
	public byte attackInterval;
	public byte shotSpeed;
	/**
	 * Set by applyHit. While set, move applies knockback instead of walking, and further hits are
	 * ignored; tickStatus clears it after 256 ticks.
	 */
	public boolean pushed;
	/**
	 * Set by applyHit and cleared by tickStatus after 1500 ticks. While set, canSee fails and the
	 * player ignores further hits.
	 */
	public boolean marked;
	public boolean alive;
	public boolean backpackOpen;
	public boolean firstMove;
	public boolean justArrived;
	public boolean goneWhenCleared;
	public boolean loops;
	public boolean patrolDone;
	public boolean reversing;
	/**
	 * Shared by every unit and drawn over stunned units; release() on any unit frees it for all.
	 */
	public static PixelImage overlay;
	/**
	 * Nearly every method returns early with a default unless gateA equals
	 * SplashCanvas.keyWords[18] (or gateB equals keyWords[19]).
	 */
	public static int gateA = 59741;
	public static int gateB = 3399;

	/**
	 * Converts the tile index into row/col and a fixed-point foot point. For example, with
	 * mapWidth 10 and 16-pixel tiles, tile 23 gives row 2, col 3, pixelX (3*16+8)<<8 = 14336 and
	 * pixelY (2*16+15)<<8 = 12032, since + binds tighter than <<.
	 */
	public final void placeAt(int tile, TileMap map, int refTile)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		this.tileIndex = tile;
		this.nextTileIndex = this.tileIndex;
		this.row = this.tileIndex / TileMap.mapWidth;
		this.col = this.tileIndex % TileMap.mapWidth;
		this.tileY = this.row;
		this.tileX = this.col;
		this.pixelX = this.tileIndex % TileMap.mapWidth * TileMap.tileWidth + (TileMap.tileWidth >> 1) << 8;
		this.pixelY = this.tileIndex / TileMap.mapWidth * TileMap.tileHeight + (TileMap.tileHeight - 1) << 8;

		// Faces away from refTile: the tile left of it faces left (1), the tile right of it faces
		// right (2), earlier indices face up (3) and later ones face down (4).
		if (refTile != -1) {
			if (this.tileIndex == refTile - 1) {
				this.state = 1;
			} else if (this.tileIndex == refTile + 1) {
				this.state = 2;
			} else if (this.tileIndex < refTile) {
				this.state = 3;
			} else {
				this.state = 4;
			}
		} else if (this.tileIndex >= TileMap.tiles.length / 2) {
			this.state = 3;
		} else {
			this.state = 4;
		}
	}
	
    /**
     * tileIndex must already hold the spawn tile, because placeAt is called with the unit's
     * current tileIndex.
     */
    public final void init(int index, TileMap map)
    {
		if (gateA != SplashCanvas.keyWords[18]) return;
        this.unitIndex = (byte)index;
        this.mode = 0;
        this.state = 0;
        this.placeAt(this.tileIndex, map, -1);
        this.pathTiles = new int[3];
        this.pathLength = 0;
        this.targetUnitIndex = 127;
        this.talkPartner = 127;
        this.weapons = new byte[4];
        this.armors = new byte[4];
        this.arrows = new byte[4];
        this.potions = new byte[3];
        this.scrolls = new byte[3];
        this.firstMove = true;
        this.alive = true;
        this.moveInterval = 2048;
        this.actionTicks = 0;
        this.messageIndex = (-1);
    }

	/**
	 * Drops the per-unit arrays and also frees the static overlay, so other units lose it too.
	 */
	public final void release()
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		pathTiles = null;
		if (overlay != null) {
			overlay.release();
			overlay = null;
		}
		if (talkLines != null)
		{
			talkLines = null;
		}
		if (patrolTiles != null)
		{
			patrolTiles = null;
			patrolSpeeds = null;
			patrolWaits = null;
		}
		weapons = null;
		armors = null;
		arrows = null;
		potions = null;
		scrolls = null;
	}

	/**
	 * Looks for the first trigger in the given group, skipping triggers whose tile is -1. The unit
	 * goes on the first neighbouring tile that lies inside the map and has tag 0 or 5, facing away
	 * from the trigger; if there is none, the unit is not moved.
	 */
	public final void placeAtEntrance(GameLevel level, int group)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		int neighbors[] = {0,0,0,0};
		for (int trig = 0; trig < GameLevel.triggers.length; trig++) {
			if (GameLevel.triggers[trig][2] == (-1) || GameLevel.triggers[trig][3] != group) {
				continue;
			}
			// On a left or right map edge, horizontal neighbours are tried first, and the one
			// across the edge is set to -1 so it cannot wrap to the next row. For example, with
			// mapWidth 10, trigger tile 30 yields -1, 31, 20, 40.
			if (GameLevel.triggers[trig][2] % TileMap.mapWidth == 0 || GameLevel.triggers[trig][2] % TileMap.mapWidth == TileMap.mapWidth - 1) {
				if (GameLevel.triggers[trig][2] % TileMap.mapWidth != 0) {
					neighbors[0] = GameLevel.triggers[trig][2] - 1;
				} else {
					neighbors[0] = -1;
				}
				if (GameLevel.triggers[trig][2] % TileMap.mapWidth != TileMap.mapWidth - 1) {
					neighbors[1] = GameLevel.triggers[trig][2] + 1;
				} else {
					neighbors[1] = -1;
				}
				neighbors[2] = GameLevel.triggers[trig][2] - TileMap.mapWidth;
				neighbors[3] = GameLevel.triggers[trig][2] + TileMap.mapWidth;
			} else {
				neighbors[0] = GameLevel.triggers[trig][2] - TileMap.mapWidth;
				neighbors[1] = GameLevel.triggers[trig][2] + TileMap.mapWidth;
				neighbors[2] = GameLevel.triggers[trig][2] - 1;
				neighbors[3] = GameLevel.triggers[trig][2] + 1;
			}
			for (int dirIdx = 0; dirIdx < 4; dirIdx++) {
				if (neighbors[dirIdx] < 0 || neighbors[dirIdx] >= TileMap.tiles.length) {
					continue;
				}
				if (TileMap.tiles[neighbors[dirIdx]].tag != 0 && TileMap.tiles[neighbors[dirIdx]].tag != 5) {
					continue;
				}
				placeAt(neighbors[dirIdx], GameLevel.currentLayer, GameLevel.triggers[trig][2]);
				return;
			}
		}
	}

	/**
	 * Type 0 means no icon; tickStatus resets to type 0 once iconTicks reaches duration.
	 */
	public final void showIcon(int iconType, int itemKind, int itemSubKind, int duration)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		statusIconType = (byte)iconType;
		iconTicks = 0;
		iconDuration = (short)duration;
		iconItemKind = (byte)itemKind;
		iconItemSubKind = (byte)itemSubKind;
	}

	/**
	 * The unit stays in state 9 until tickStatus has counted pauseTicks up to duration, then
	 * returns to state 0.
	 */
	public final void enterStun(int duration)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		state = 9;
		pauseTicks = 0;
		pauseLimit = (short)duration;
	}

	/**
	 * Applies the damage stored by applyHit; tickStatus calls this once per hit, when hitTicks is
	 * 0. At 0 hp the unit is stunned, and tickStatus marks it dead when knockback ends.
	 */
	public final void takeDamage()
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		hp -= damage;
		if (hp <= 0)
		{
			hp = 0;
			enterStun(256);
		}
	}

	/**
	 * Linear search of GameLevel.shopCounters for the tile id.
	 */
	public final boolean isShopCounter(GameLevel level, int id)
	{
		if (gateB != SplashCanvas.keyWords[19]) return false;
		for (int idx = 0; idx < GameLevel.shopCounters.length; idx++)
		{
			if (GameLevel.shopCounters[idx] == id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only in the action states 5–8, compares the tile one step ahead (getNextTile) with each
	 * sign's tile and returns that sign's message; otherwise returns -1.
	 */
	public final int findSignMessage(GameLevel level, int id)
	{
		if (gateA != SplashCanvas.keyWords[18]) return 0;
		switch (state)
		{
			case 5:
			case 6:
			case 7:
			case 8:

				for (int idx = 0; idx < GameLevel.signs.length; idx++)
				{
					if (getNextTile(GameLevel.currentLayer) == GameLevel.signs[idx][0])
					{
						return GameLevel.signs[idx][1];
					}
				}
				break;

			default:
				break;
		}
		return -1;
	}

	public final void actOnTile(TileMap map)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		switch (TileMap.tiles[candidateTile].tag)
		{
			// Tag 4 tiles hurt only on the last frame of their animation.
			case 4: {
				if (TileMap.tiles[candidateTile].frameIndex == TileMap.sprites[TileMap.tiles[candidateTile].spriteId].length - 1) {
					applyHit(this, 0, 1, 1);
				}
			}break;

			case 3:
			{
				// For the player, the low four slot bits arm the top-left, top-right, bottom-left
				// and bottom-right quarters of the tile, tested against the staged position within
				// the tile. For example, x pixel 37 on 16-wide tiles is 5 into its tile, which is
				// the left half.
				if (kind == 0)
				{
					// Several quarters may match in one frame, but applyHit ignores a target that
					// is already pushed, so only the first hit counts.
					if ((TileMap.tiles[candidateTile].slot & 1) != 0 && (nextPixelX >> 8) % TileMap.tileWidth < TileMap.tileWidth / 2 && (nextPixelY >> 8) % TileMap.tileHeight < TileMap.tileHeight / 2)
					{
						applyHit(this, 0, GameData.damageTable[GameData.spikeStatusTable[MainCanvas.levelIndex] - 1], GameData.spikeStatusTable[MainCanvas.levelIndex]);
					}
					if ((TileMap.tiles[candidateTile].slot & 2) != 0 && (nextPixelX >> 8) % TileMap.tileWidth >= TileMap.tileWidth / 2 && (nextPixelY >> 8) % TileMap.tileHeight < TileMap.tileHeight / 2)
					{
						applyHit(this, 0, GameData.damageTable[GameData.spikeStatusTable[MainCanvas.levelIndex] - 1], GameData.spikeStatusTable[MainCanvas.levelIndex]);
					}
					if ((TileMap.tiles[candidateTile].slot & 4) != 0 && (nextPixelX >> 8) % TileMap.tileWidth < TileMap.tileWidth / 2 && (nextPixelY >> 8) % TileMap.tileHeight >= TileMap.tileHeight / 2)
					{
						applyHit(this, 0, GameData.damageTable[GameData.spikeStatusTable[MainCanvas.levelIndex] - 1], GameData.spikeStatusTable[MainCanvas.levelIndex]);
					}
					if ((TileMap.tiles[candidateTile].slot & 8) != 0 && (nextPixelX >> 8) % TileMap.tileWidth >= TileMap.tileWidth / 2 && (nextPixelY >> 8) % TileMap.tileHeight >= TileMap.tileHeight / 2)
					{
						applyHit(this, 0, GameData.damageTable[GameData.spikeStatusTable[MainCanvas.levelIndex] - 1], GameData.spikeStatusTable[MainCanvas.levelIndex]);
						return;
					}
				}
				else if (TileMap.tiles[candidateTile].slot == 15)
				{
					applyHit(this, 0, 1, GameData.spikeStatusTable[MainCanvas.levelIndex]);
					return;
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Knockback, speed changes and the staged step come first; then unit blocking, object effects
	 * and the tile hit test may revert the step, and actOnTile runs last on the final candidate
	 * tile.
	 */
	public final void move(int delta, GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		int spd = this.speed;
		if (this.pushed)
		{
			// dxPerTick is ±256, so the displacement is pushForce * 256 * delta / 1024 fixed-point
			// units.
			this.nextPixelX += this.pushForce * dxPerTick * delta / 1024;
			this.nextPixelY += this.pushForce * dyPerTick * delta / 1024;
		}
		else {
			// Standing on a tag 5 tile cuts speed to 3/5, and status 2 or 3 halves it again. For
			// example, 512 becomes 307, then 153.
			if (TileMap.tiles[this.tileIndex].tag == 5) spd = spd * 3 / 5;
			if (this.statusEffect == 2 || this.statusEffect == 3) spd /= 2;

			switch (this.mode)
			{
				case 1:
					// For example, speed 512 and delta 64 move 512*64/1024 = 32 units, which is
					// one eighth of a pixel.
					this.nextPixelX -= spd * delta / 1024;
					break;
				case 2:
					this.nextPixelX += spd * delta / 1024;
					break;
				case 3:
					this.nextPixelY -= spd * delta / 1024;
					break;
				case 4:
					this.nextPixelY += spd * delta / 1024;
					break;
		   
			}
		}
		
		// Clamps to the map's fixed-point pixel bounds, so getTileIndex always gets an on-map
		// point.
		if (this.nextPixelX < 0) this.nextPixelX = 0;
		if (this.nextPixelX >= TileMap.mapWidth * TileMap.tileWidth << 8) this.nextPixelX = (TileMap.mapWidth * TileMap.tileWidth << 8) - 1;
		if (this.nextPixelY < 0) this.nextPixelY = 0;
		if (this.nextPixelY >= TileMap.mapHeight * TileMap.tileHeight << 8) this.nextPixelY = (TileMap.mapHeight * TileMap.tileHeight << 8) - 1;
		this.candidateTile = TileMap.getTileIndex(this.nextPixelX, this.nextPixelY);
		this.targetUnitIndex = (byte)findBlocker(TileMap.units);
		applyItemEffects(level);
		this.bumpedTile = (-1);


		// When a hit tile is reported, the staged step is undone and bumpedTile keeps that tile
		// for interact.
		if (this.firstMove && (this.bumpedTile = TileMap.findHitTile(this.nextPixelX, this.nextPixelY, this.hitboxW, this.hitboxH, this.kind == 0)) != (-1)) {
			this.nextPixelX = this.pixelX;
			this.nextPixelY = this.pixelY;
			this.candidateTile = this.tileIndex;
		}
		this.firstMove = true;
		actOnTile(GameLevel.currentLayer);
	}

	/**
	 * Finds the living unit closest to this one in Manhattan tile distance, starting from index 1
	 * so index 0 is never chosen; ties keep the lower index. It copies that unit's sprite through
	 * disguiseIndex and stuns for 256 ticks as the transformation.
	 */
	public final void disguiseAsNearest(GameLevel level)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		int best = 100000;
		int bestIdx = -1;
		for (int idx = 1; idx < TileMap.units.length; idx++)
		{
			if (TileMap.units[idx].alive)
			{
				int dx;
				if ((dx = this.col - TileMap.units[idx].col) < 0)
				{
					dx = -dx;
				}
				int dy;
				if ((dy = this.row - TileMap.units[idx].row) < 0)
				{
					dy = -dy;
				}
				int dist;
				if ((dist = dx + dy) < best)
				{
					best = dist;
					bestIdx = idx;
				}
			}
		}
		if (bestIdx > 0)
		{
			this.disguiseIndex = (byte) bestIdx;
			this.disguiseTicks = 0;
			enterStun(256);
		}
	}

	/**
	 * Potions 0 and 1 are used up only when they have an effect: healing stops at the armour's max
	 * hp, and the cure needs status 4. Potion 2 is always used up.
	 */
	public final void usePotion(GameLevel level)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		if (potions[potionIndex] != 0) {
			switch (potionIndex)
			{
				case 0:
					if (hp < GameData.maxHpTable[armorIndex]) {
						potions[potionIndex]--;
						hp++;
					}
					break;
				case 1:
					if (statusEffect == 4)
					{
						potions[potionIndex]--;
						statusEffect = 0;
					}
					break;
				case 2:
					potions[potionIndex]--;
					disguiseAsNearest(level);
					break;
			}
		}
	}

	public final void fireWeapon(GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		// direction the projectile travels, taken from the facing state
		int dir = 0;
		// Idle state 0 shoots left, like state 1.
		switch (state)
		{
			case 0:
			case 1:
			case 5:
				dir = 1;
				break;
			case 2:
			case 6:
				dir = 2;
				break;
			case 3:
			case 7:
				dir = 3;
				break;
			case 4:
			case 8:
				dir = 4;
				break;
			default:
				break;
		}
		// Category 2 spends an arrow and category 4 a scroll of the selected subtype; with none
		// left nothing is spawned.
		switch (category)
		{
			case 2:
				if (arrows[arrowIndex] != 0)
				{
					Actor.spawnFromPool(level, 10, 0, pixelX, pixelY, dir, 100, GameData.shotTypes[arrowIndex], GameData.shotEffects[arrowIndex], 1, unitIndex, -1);
					mode = 6;
					arrows[arrowIndex]--;
					return;
				}
				break;
			case 4:
				if (scrolls[scrollIndex] != 0)
				{
					Actor.spawnFromPool(level, 11, 0, pixelX, pixelY, dir, 140, GameData.bombTypes[scrollIndex], GameData.bombEffects[scrollIndex], 1, unitIndex, -1);
					mode = 6;
					scrolls[scrollIndex]--;
				}
				break;
			default:
				break;
		}
	}

	public final void handleInput(GameLevel level)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		// While an action (mode 5) is under 256 ticks old, input is not read, so an attack cannot
		// be cancelled early.
		if (mode != 5 || stateTicks >= 256)
		{
			mode = 0;
			// Later checks override earlier ones: down beats up, up beats right, right beats left,
			// and fire beats any direction.
			if (MainCanvas.leftPressed)
			{
				mode = 1;
			}
			if (MainCanvas.rightPressed)
			{
				mode = 2;
			}
			if (MainCanvas.upPressed)
			{
				mode = 3;
			}
			if (MainCanvas.downPressed)
			{
				mode = 4;
			}
			if (MainCanvas.fireHeld || MainCanvas.fireTapped)
			{
				MainCanvas.fireTapped = false;
				MainCanvas.fireHeld = false;
				mode = 5;
			}
			if (MainCanvas.key0Pressed)
			{
				MainCanvas.key0Pressed = false;
				// Firing while disguised first drops the disguise with a stun.
				if (disguiseIndex != 0)
				{
					disguiseIndex = 0;
					enterStun(256);
				}
				fireWeapon(level);
			}
			if (MainCanvas.key3Pressed)
			{
				backpackOpen = true;
				MainCanvas.dialogStep = 1;
				MainCanvas.menuState = 0;
				MainCanvas.menuCursor = 0;
				MainCanvas.dialogMode = 2;
			}
		}
		// Speed is re-derived every frame, so player speed follows baseSpeed.
		speed = baseSpeed << 8;
	}

	public final int randomNearbyTile(TileMap map, int radius)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		// For a non-negative random value, the offset lies in (-radius, radius]; radius 2 gives 2,
		// 1, 0 or -1 tiles from home. The result is clamped to the map.
		int offX = radius - GameData.nextRandom() % (radius << 1);
		int offY = radius - GameData.nextRandom() % (radius << 1);
		int x;
		if ((x = tileX + offX) < 0)
		{
			x = 0;
		}
		if (x >= TileMap.mapWidth)
		{
			x = TileMap.mapWidth - 1;
		}
		int y;
		if ((y = tileY + offY) < 0)
		{
			y = 0;
		}
		if (y >= TileMap.mapHeight)
		{
			y = TileMap.mapHeight - 1;
		}
		return x + y * TileMap.mapWidth;
	}

	/**
	 * For a non-negative random value, steps 1 or 2 tiles per axis away from (fromCol, fromRow),
	 * moving toward higher indices when level on an axis, and clamps to the map.
	 */
	public final int fleeTile(TileMap map, int fromCol, int fromRow)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		int stepX = GameData.nextRandom() % 2 + 1;
		int stepY = GameData.nextRandom() % 2 + 1;
		if (col - fromCol < 0)
		{
			stepX = -stepX;
		}
		if (row - fromRow < 0)
		{
			stepY = -stepY;
		}
		int x;
		if ((x = col + stepX) < 0)
		{
			x = 0;
		}
		if (x >= TileMap.mapWidth)
		{
			x = TileMap.mapWidth - 1;
		}
		int y;
		if ((y = row + stepY) < 0)
		{
			y = 0;
		}
		if (y >= TileMap.mapHeight)
		{
			y = TileMap.mapHeight - 1;
		}
		return x + y * TileMap.mapWidth;
	}

	/**
	 * A square test with a strict bound, so range 3 accepts offsets of up to 2 tiles on each axis.
	 * It fails while either unit is marked.
	 */
	public final boolean canSee(Unit other, int range)
	{
		if (gateA != SplashCanvas.keyWords[18]) return false;
		if (!marked && !other.marked)
		{
			int dx;
			if ((dx = col - other.col) < 0)
			{
				dx = -dx;
			}
			int dy;
			if ((dy = row - other.row) < 0)
			{
				dy = -dy;
			}
			if (dx < range && dy < range)
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isHealthy()
	{
		if (gateA != SplashCanvas.keyWords[18]) return false;
		if (hp > 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Prefers a horizontal step toward the target. If there is none, or the next tile is
	 * impassable, it goes up when the tile above is passable, otherwise down when the target is
	 * below.
	 */
	public final byte chooseDirection(TileMap map, int target)
	{
		if (gateA != SplashCanvas.keyWords[18]) return 0;
		byte dir = 0;
		int offX = (pixelX >> 8) % TileMap.tileWidth;
		int offY = (pixelY >> 8) % TileMap.tileHeight;
		int goalRow = target / TileMap.mapWidth;
		int goalCol = target - goalRow * TileMap.mapWidth;
		int step = 0;
		if (goalCol < col)
		{
			dir = 1;
			if (col > 0)
			{
				step = -1;
			}
		}
		else if (goalCol > col)
		{
			dir = 2;
			if (col < TileMap.mapWidth - 1)
			{
				step = 1;
			}
		}
		if (step == 0 || !TileMap.isPassable(tileIndex + step))
		{
			if (goalRow < row && TileMap.isPassable(tileIndex - TileMap.mapWidth))
			{
				dir = 3;
			}
			else if (goalRow > row)
			{
				dir = 4;
			}
		}
		// Having just reached the target, the unit keeps its current mode.
		if (tileIndex == target && justArrived)
		{
			dir = mode;
		}
		// realign to the tile centre before turning
		else if ((offX < TileMap.tileWidth * 1 / 3 || offX > (TileMap.tileWidth << 1) / 3 || offY < (TileMap.tileHeight << 1) / 3) && mode != dir)
		{
			// When a turn is wanted but the unit is outside the central band (middle third in x,
			// lower third in y), it first steps back toward that band; with 24-pixel tiles the x
			// band is 8..16. Because pixelY rests on the tile's bottom row, a unit at rest counts
			// as aligned in y.
			if (offX > (TileMap.tileWidth << 1) / 3)
			{
				dir = 1;
			}
			else if (offX < TileMap.tileWidth * 1 / 3)
			{
				dir = 2;
			}
			else if (offY < (TileMap.tileHeight << 1) / 3)
			{
				dir = 4;
			}
			else
			{
				dir = 0;
			}
		}
		return dir;
	}

	public final void updateDirection(TileMap map)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		// An AI action lasts at least 512 ticks before steering resumes.
		if (mode != 5 || stateTicks >= 512)
		{
			mode = chooseDirection(map, nextTileIndex);
		}
		// The path stack is popped only once the unit stands on the top tile and has stopped.
		if (pathLength != 0 && pathTiles[pathLength - 1] == tileIndex && mode == 0)
		{
			pathLength--;
		}
	}

	/**
	 * Mode 0 keeps the facing but drops an action (states 5–8 become 1–4), walk modes set the
	 * facing directly, and modes 5 and 6 turn the facing into the matching action. Mode values
	 * outside these leave state unchanged; update skips this call in state 9.
	 */
	public final void updateState()
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		switch (this.mode)
		{
			case 0:
			{
				switch (this.state)
				{
					case 0:
					{
						this.state = 0;
						break;
					}
					case 1:
					case 5:
					{
						this.state = 1;
						break;
					}
					case 2:
					case 6:
					{
						this.state = 2;
						break;
					}
					case 3:
					case 7:
					{
						this.state = 3;
						break;
					}
					case 4:
					case 8:
					{
						this.state = 4;
						break;
					}
				}
				break;
			}
			case 1:
			{
				this.state = 1;
				break;
			}
			case 2:
			{
				this.state = 2;
				break;
			}
			case 3:
			{
				this.state = 3;
				break;
			}
			case 4:
			{
				this.state = 4;
				break;
			}
			case 5:
			case 6:
			{
				switch (this.state)
				{
					case 0:
					case 1:
					case 5:
					{
						this.state = 5;
						break;
					}
					case 2:
					case 6:
					{
						this.state = 6;
						break;
					}
					case 3:
					case 7:
					{
						this.state = 7;
						break;
					}
					case 4:
					case 8:
					{
						this.state = 8;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Applies and clears the offset stored by applyItemEffects, refreshing tileIndex from the new
	 * position.
	 */
	public final void applyMoveDelta()
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		if (moveDx != 0 || moveDy != 0)
		{
			pixelX += moveDx;
			pixelY += moveDy;
			tileIndex = TileMap.getTileIndex(pixelX, pixelY);
		}
		moveDy = 0;
		moveDx = 0;
	}

	/**
	 * Only pairs that include the player are tested. The first overlap test decides which unit is
	 * reported; only when the test with 128 also passes is the step undone.
	 */
	public final int findBlocker(Unit[] units)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		for (int idx = 0; idx < units.length; idx++)
		{
			if (units[idx] != this && units[idx].alive && (kind == 0 || units[idx].kind == 0)
					&& TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, units[idx].pixelX, units[idx].pixelY, units[idx].hitboxW, units[idx].hitboxH, 290))
			{
				if (TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, units[idx].pixelX, units[idx].pixelY, units[idx].hitboxW, units[idx].hitboxH, 128))
				{
					nextPixelX = pixelX;
					nextPixelY = pixelY;
					candidateTile = tileIndex;
					// The player is hurt by touching any unit whose kind is neither 0 nor 1; units
					// other than kind 1 turn to face and act (mode 5).
					if (kind == 0)
					{
						if (units[idx].kind != 1 && units[idx].kind != 0)
						{
							applyHit(this, 0, 1, GameData.statusTable[units[idx].kind]);
						}
					}
					else if (kind != 1)
					{
						mode = 5;
					}
				}
				return idx;
			}
		}
		// 127 means no unit in the way
		return 127;
	}

	public final void applyItemEffects(GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		// Only objects at stage 1 react; picking one up moves it to stage 2 and shows its icon for
		// 1024 ticks.
		for (int idx = 0; idx < TileMap.objects.length; idx++)
		{
			if (TileMap.objects[idx].stage == 1)
			{
				switch (TileMap.objects[idx].kind)
				{
					case 0:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							gold += TileMap.objects[idx].value;
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					case 1:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							keys++;
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					case 4:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							// Arrows, potions and scrolls stop counting at 5, but the object is
							// picked up anyway.
							if (arrows[TileMap.objects[idx].subKind] < 5)
							{
								arrows[TileMap.objects[idx].subKind]++;
							}
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					case 5:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							if (potions[TileMap.objects[idx].subKind] < 5)
							{
								potions[TileMap.objects[idx].subKind]++;
							}
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					case 6:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							if (scrolls[TileMap.objects[idx].subKind] < 5)
							{
								scrolls[TileMap.objects[idx].subKind]++;
							}
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					case 7:
					case 8:
						// Objects of kind 7 and 8 react to any unit. The test with 256 allows use,
						// and the test with 150 also blocks and shoves.
						if (TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth, TileMap.objects[idx].spriteHeight, 256))
						{
							if (TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth, TileMap.objects[idx].spriteHeight, 150))
							{
								// push the object, scaled down by its weight
								if (TileMap.objects[idx].active != 1)
								{
									// Movement passed to the object is scaled by (4 - weight) / 4;
									// weight 1 turns a 64-unit step into 48, and weight 4 into 0.
									moveDx = (nextPixelX - pixelX) * (4 - TileMap.objects[idx].weight) / 4;
									moveDy = (nextPixelY - pixelY) * (4 - TileMap.objects[idx].weight) / 4;
									TileMap.objects[idx].pendingLink = true;
									TileMap.objects[idx].pusherIndex = unitIndex;
									TileMap.objects[idx].pendingDx = moveDx;
									TileMap.objects[idx].pendingDy = moveDy;
								}
								if (TileMap.objects[idx].hazard != 0)
								{
									applyHit(this, 0, 1, TileMap.objects[idx].hazard);
								}
								nextPixelX = pixelX;
								nextPixelY = pixelY;
								candidateTile = tileIndex;
							}
							// Acting next to a kind 8 object opens it once and spawns its drop one
							// pixel (256 units) below the unit; acting on kind 7 deactivates it.
							if (kind == 0 && mode == 5)
							{
								if (TileMap.objects[idx].kind == 8)
								{
									if (!TileMap.objects[idx].opened)
									{
										TileMap.objects[idx].opened = true;
										if (TileMap.objects[idx].dropKind != 0)
										{
											Actor.spawnFromPool(level, TileMap.objects[idx].dropKind - 2, TileMap.objects[idx].dropSubKind, pixelX, pixelY + 256, 0, 0, 0, 0,
													TileMap.objects[idx].value, -1, -1);
										}
									}
									break;
								}
								TileMap.objects[idx].deactivate(1);
							}
						}
						break;
					case 9:
						if (kind == 0 && TileMap.overlapsIsoBox(nextPixelX, nextPixelY, hitboxW, hitboxH, TileMap.objects[idx].posX, TileMap.objects[idx].posY, TileMap.objects[idx].spriteWidth,
								TileMap.objects[idx].spriteHeight, 192))
						{
							TileMap.objects[idx].setStage(2);
							showIcon(4, TileMap.objects[idx].kind, TileMap.objects[idx].subKind, 1024);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Ignores a target that is already pushed, and a player that is still marked, which gives the
	 * player a 1500-tick grace window. A kind 10 target gets no damage or status unless the
	 * attacker is another unit that is disguised.
	 */
	public final void applyHit(Unit target, int push, int dmg, int status)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		if (!target.pushed && (target.kind != 0 || !target.marked))
		{
			target.marked = true;
			target.pushed = true;
			target.hitTicks = 0;
			target.pushForce = (byte) push;
			// statusTicks restarts only when the status changes, so a repeated hit does not extend
			// an existing status timer.
			if (target.statusEffect != status)
			{
				target.statusTicks = 0;
			}
			if (target.kind == 10 && (this == target || disguiseIndex == 0))
			{
				target.damage = 0;
			}
			else
			{
				target.damage = (byte) dmg;
				target.statusEffect = (byte) status;
			}
			// Records where the hit landed; updateMovement makes that tile the next target while
			// the stack is non-empty.
			if (target.pathLength < target.pathTiles.length)
			{
				target.pathTiles[target.pathLength++] = target.tileIndex;
			}
			if (target.kind == 0)
			{
				MainCanvas.vibrate(100, 100);
			}
		}
	}

	/**
	 * The action direction (states 5–8) sets the knockback direction; the attacker's kind picks
	 * push force and status, and weaponIndex picks damage. Non-action states do nothing.
	 */
	public final void strike(Unit target)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		switch (state)
		{
			case 5:
				target.dxPerTick = -256;
				target.dyPerTick = 0;
				applyHit(target, GameData.pushTable[kind], GameData.damageTable[weaponIndex], GameData.statusTable[kind]);
				return;
			case 6:
				target.dxPerTick = 256;
				target.dyPerTick = 0;
				applyHit(target, GameData.pushTable[kind], GameData.damageTable[weaponIndex], GameData.statusTable[kind]);
				return;
			case 7:
				target.dxPerTick = 0;
				target.dyPerTick = -256;
				applyHit(target, GameData.pushTable[kind], GameData.damageTable[weaponIndex], GameData.statusTable[kind]);
				return;
			case 8:
				target.dxPerTick = 0;
				target.dyPerTick = 256;
				applyHit(target, GameData.pushTable[kind], GameData.damageTable[weaponIndex], GameData.statusTable[kind]);
				break;
			default:
				break;
		}
	}

	public final void engageTarget(GameLevel level)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		Unit target = TileMap.units[targetUnitIndex];
		// A player acting on a kind 1 unit with talk lines starts a talk, unless that unit is
		// neither quest-triggered nor a chat villager, in which case it only shows icon 1 for 4096
		// ticks. A kind 1 unit without lines is ignored; every other pairing strikes.
		if (mode == 5)
		{
			if (kind == 0 && target.kind == 1)
			{
				if (target.talkLines != null && talkPartner == 127)
				{
					if (!GameLevel.isTriggerActive(targetUnitIndex) && !GameLevel.isChatVillager(targetUnitIndex))
					{
						target.showIcon(1, 0, 0, 4096);
						return;
					}
					talkPartner = targetUnitIndex;
					return;
				}
			}
			else
			{
				strike(target);
			}
		}
	}

	/**
	 * Waits patrolWaits[i] << 8 ticks on each waypoint before advancing. At the end, patrolType 1
	 * turns back, loops wraps to 0, and otherwise the patrol finishes.
	 */
	public final int nextWaypoint(int delta)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		if (tileIndex == patrolTiles[patrolIndex])
		{
			patrolWaitTicks += delta;
			if (patrolWaitTicks >= patrolWaits[patrolIndex] << 8)
			{
				patrolWaitTicks = 0;
				if (!patrolDone)
				{
					if (!reversing)
					{
						patrolIndex++;
						if (patrolIndex >= patrolTiles.length)
						{
							patrolIndex--;
							if (patrolType == 1)
							{
								reversing = true;
							}
							else if (loops)
							{
								patrolIndex = 0;
							}
							else
							{
								patrolDone = true;
							}
						}
						// The speed going forward belongs to the leg ending at the new index;
						// index 0 uses the last entry, which covers the wrap-around leg.
						if (patrolIndex == 0)
						{
							speed = patrolSpeeds[patrolTiles.length - 1] << 8;
						}
						else
						{
							speed = patrolSpeeds[patrolIndex - 1] << 8;
						}
					}
					else
					{
						if (patrolIndex != 0)
						{
							patrolIndex--;
						}
						else
						{
							patrolIndex = 0;
							reversing = false;
							if (!loops)
							{
								patrolDone = true;
							}
						}
						// Going backward uses the speed of the leg from the new index to the next
						// one. For example, with 3 waypoints, index 2 turning back to 1 uses
						// patrolSpeeds[1].
						speed = patrolSpeeds[patrolIndex] << 8;
					}
				}
			}
		}
		return patrolTiles[patrolIndex];
	}

	public final void updateMovement(int delta, TileMap map, Unit player)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		int next = this.nextTileIndex;
		moveCounter += delta;
		// Retargets when the interval elapses or the current target is reached. The path stack
		// comes first, then aiType; behaviour overrides both while the player is undisguised, or
		// always for kind 10.
		if (moveCounter >= moveInterval || tileIndex == this.nextTileIndex)
		{
			if (moveCounter >= moveInterval)
			{
				moveCounter -= moveInterval;
			}
			if (pathLength != 0)
			{
				next = pathTiles[pathLength - 1];
			}
			else
			{
				switch (aiType)
				{
					case 0:
						next = tileX + tileY * TileMap.mapWidth;
						speed = baseSpeed << 8;
						break;
					case 1:
						next = randomNearbyTile(map, 2);
						speed = baseSpeed << 8;
						break;
					case 2:
						next = nextWaypoint(delta);
						break;
					default:
						break;
				}
			}
			if (player.disguiseIndex == 0 || kind == 10)
			{
				switch (behaviourType)
				{
					case 1:
						if (canSee(player, aiRange))
						{
							next = player.tileIndex;
							speed = aiSpeed << 8;
						}
						break;
					case 2:
						if (canSee(player, aiRange))
						{
							next = fleeTile(map, player.col, player.row);
							speed = aiSpeed << 8;
						}
						break;
					case 3:
						if (canSee(player, aiRange))
						{
							if (isHealthy())
							{
								next = player.tileIndex;
							}
							else
							{
								next = fleeTile(map, player.col, player.row);
							}
							speed = aiSpeed << 8;
						}
						break;
					default:
						break;
				}
			}
		}
		this.nextTileIndex = next;
		// A marked unit holds still on its own tile.
		if (marked)
		{
			this.nextTileIndex = tileIndex;
		}
		// Reaching the player's tile clears the path stack and sets justArrived, which
		// chooseDirection uses to keep the current mode.
		if (this.nextTileIndex == player.tileIndex)
		{
			pathLength = 0;
			justArrived = true;
		}
	}

	public final void tickStatus(GameLevel level, int delta)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		if (this.pushed || this.marked)
		{
			// hitTicks is 0 only on the first tick after applyHit, so damage is applied once per
			// hit.
			if (this.hitTicks == 0)
			{
				takeDamage();
			}
			this.hitTicks += delta;
			if (this.hitTicks >= 256)
			{
				if (this.pushed)
				{
					this.pushed = false;
					// Death waits for knockback to end, so the unit is shown being pushed before
					// it disappears.
					if (this.hp == 0)
					{
						this.alive = false;
						if (deathEffectType != 0)
						{
							Actor.spawnFromPool(level, deathEffectType - 2, deathEffectSprite, this.pixelX, this.pixelY, 0, 0, 0, 0, deathEffectId, -1, -1);
						}
					}
				}
				if (this.hitTicks >= 1500)
				{
					this.marked = false;
				}
			}
		}
		if (this.state == 9)
		{
			this.pauseTicks += delta;
			if (this.pauseTicks >= this.pauseLimit)
			{
				this.pauseLimit = 0;
				this.state = 0;
			}
		}
		if (disguiseIndex != 0)
		{
			disguiseTicks += delta;
			if (disguiseTicks >= 8192)
			{
				disguiseIndex = 0;
				enterStun(256);
			}
		}
		if (statusEffect != 0) {
			switch (statusEffect)
			{
				case 4:
				{
					// Status 4 hurts again each time statusTicks crosses a multiple of 4096. For
					// example, 4000 plus 200 gives 4000/4096 = 0 and 4200/4096 = 1, so it hits.
					if (statusTicks / 4096 != (statusTicks + delta) / 4096)
					{
						applyHit(this, 0, 1, 4);
					}
					break;
				}
			}
			statusTicks += delta;
			// A duration of -1 makes the status last until it is cured.
			if (GameData.statusDurations[statusEffect] != -1 && statusTicks >= GameData.statusDurations[statusEffect])
			{
				statusEffect = 0;
			}
		}
		iconTicks += delta;
		if (iconTicks >= iconDuration)
		{
			showIcon(0, 0, 0, 0);
		}
		// Quest and chat markers are set anew every tick, so they win over pickup icons.
		if (GameLevel.isTriggerActive(unitIndex))
		{
			if (MainCanvas.questStepTaken != 0)
			{
				showIcon(3, 0, 0, 0);
			}
			else
			{
				showIcon(2, 0, 0, 0);
			}
		}
		else if (GameLevel.isChatVillager(unitIndex))
		{
			showIcon(3, 0, 0, 0);
		}
	}

	/**
	 * Returns the tile one full tile ahead in the action direction, or -1 outside states 5–8.
	 */
	public final int getNextTile(TileMap map)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		int tileW = TileMap.tileWidth;
		int x;
		int y;
		switch (state)
		{
			case 5:
				x = pixelX - (tileW << 8);
				y = this.pixelY;
				break;
			case 6:
				x = pixelX + (tileW << 8);
				y = this.pixelY;
				break;
			case 7:
				x = pixelX;
				y = this.pixelY - (TileMap.tileHeight << 8);
				break;
			case 8:
				x = pixelX;
				y = this.pixelY + (TileMap.tileHeight << 8);
				break;
			default:
				return -1;
		}
		return TileMap.getTileIndex(x, y);
	}

	public final void interact(GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		if (bumpedTile != -1)
		{
			// Tag 6 tiles open for a key when GameLevel.isNotGroupMember allows it, using up one
			// key.
			if (TileMap.tiles[bumpedTile].tag == 6)
			{
				if (keys > 0 && GameLevel.isNotGroupMember(bumpedTile))
				{
					keys--;
					TileMap.activate(bumpedTile);
					return;
				}
			}
			else if (isShopCounter(level, bumpedTile))
			{
				MainCanvas.clearKeyStates();
				backpackOpen = true;
				// dialogStep 0 opens the menu at the shop, while the backpack key in handleInput
				// uses step 1.
				MainCanvas.dialogStep = 0;
				MainCanvas.menuState = 0;
				MainCanvas.menuCursor = 0;
				MainCanvas.dialogMode = 2;
				mode = 0;
				return;
			}
		}
		else
		{
			int drop;
			if ((drop = findSignMessage(level, bumpedTile)) != -1)
			{
				MainCanvas.clearKeyStates();
				messageIndex = (short) drop;
				mode = 0;
			}
		}
	}

	public final void tickRangedAttack(int delta, GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;
		this.actionTicks += delta;
		// Fires at most once per attackInterval << 10 ticks, only when the player is within
		// attackRange and the unit is not already heading onto the player's tile. attacksLeft 7
		// never decreases.
		if (this.attacksLeft != 0 && this.nextTileIndex != GameLevel.player.tileIndex && this.actionTicks >= this.attackInterval << 10 && canSee(GameLevel.player, this.attackRange)) {
			this.actionTicks = 0;
			if (this.attacksLeft != 7) {
				this.attacksLeft--;
			}
			int dx;
			if ((dx = this.col - GameLevel.player.col) < 0)
			{
				dx = -dx;
			}
			int dy;
			if ((dy = this.row - GameLevel.player.row) < 0)
			{
				dy = -dy;
			}
			// Shoots along the dominant axis toward the player; a tie goes vertical.
			if (dy >= dx)
			{
				if (this.row < GameLevel.player.row)
				{
					this.mode = 5;
					this.state = 8;
					Actor.spawnFromPool(level, 10, 0, this.pixelX, this.pixelY, 4, this.shotSpeed, 1, this.attackEffect, 1, this.unitIndex, -1);
				}
				else
				{
					this.mode = 5;
					this.state = 7;
					Actor.spawnFromPool(level, 10, 0, this.pixelX, this.pixelY, 3, this.shotSpeed, 1, this.attackEffect, 1, this.unitIndex, -1);
				}
			}
			else if(this.col < GameLevel.player.col)
			{
				this.mode = 5;
				this.state = 6;
				Actor.spawnFromPool(level, 10, 0, this.pixelX, this.pixelY, 2, this.shotSpeed, 1, this.attackEffect, 1, this.unitIndex, -1);
			}
			else
			{
				this.mode = 5;
				this.state = 5;
				Actor.spawnFromPool(level, 10, 0, this.pixelX, this.pixelY, 1, this.shotSpeed, 1, this.attackEffect, 1, this.unitIndex, -1);
			}
		}
	}

	/**
	 * Returns null while stunned. A disguised unit animates with the sheet of the unit it copies.
	 */
	public final short[] getFrameCoords(int delta, GameLevel level)
	{
		if (gateB != SplashCanvas.keyWords[19]) return null;
		if (state == 9) return null;

		byte st = this.state;
		byte sheet;
		if (this.disguiseIndex == 0) {
			sheet = GameLevel.spriteTypes[this.spriteId];
		} else {
			sheet = GameLevel.spriteTypes[TileMap.units[this.disguiseIndex].spriteId];
		}
		int frameSel = offsetByTime(0, (GameData.frameTable[GameData.categoryTable[sheet]][st]).length);
		// Sheet 1 units keep a remembered pose while idle. At each 1024-tick boundary they store
		// the current pose if it differs; otherwise, on a random half of the checks, they reset
		// the pose to 0.
		if (sheet == 1) {
			if (this.mode == 0) {
				if (this.ageTicks >> 10 != (this.ageTicks + delta) >> 10) {
					if (this.lastState != st || this.lastFrame != frameSel) {
						this.lastState = st;
						this.lastFrame = (byte) frameSel;
					} else if ((GameData.nextRandom() & 127) < 64) {
						this.lastState = 0;
						this.lastFrame = 0;
					}
				}
				st = this.lastState;
				frameSel = this.lastFrame;
			} else {
				this.lastState = st;
				this.lastFrame = (byte) frameSel;
			}
		}
		return GameData.frameTable[GameData.categoryTable[sheet]][st][frameSel];
	}

	/**
	 * Order matters: status, steering, move, interaction, state, targeting and shooting all work
	 * on the staged position, which is only committed afterward.
	 */
	public final void update(int delta, GameLevel level)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		byte prevMode = this.mode;
		this.ageTicks += delta;
		this.stateTicks += delta;
		this.nextPixelX = this.pixelX;
		this.nextPixelY = this.pixelY;
		this.candidateTile = this.tileIndex;
		tickStatus(level, delta);
		this.justArrived = false;

		if (this.kind == 0)
		{
			handleInput(level);
		}
		else 
		{
			updateMovement(delta, GameLevel.currentLayer, GameLevel.player);
			updateDirection(GameLevel.currentLayer);
		}
		move(delta, level);

		if (kind == 0) {
			interact(level);
		}
		if (state != 9)
		{
			updateState();
		}

		if (this.targetUnitIndex != 127)
		{
			engageTarget(level);
		}

		if (this.kind != 0 && this.disguiseIndex == 0)
		{
			tickRangedAttack(delta, level);
		}
		this.pixelX = this.nextPixelX;
		this.pixelY = this.nextPixelY;
		this.tileIndex = this.candidateTile;
		this.row = this.tileIndex / TileMap.mapWidth;
		this.col = this.tileIndex - this.row * TileMap.mapWidth;

		// stateTicks restarts only when the mode actually changed this frame.
		if (prevMode != this.mode)
		{
			this.stateTicks = 0;
		}
		this.frameCoords = getFrameCoords(delta, level);

		if (this.frameCoords != null && this.frameCoords[3] != this.frameCoords[5])
		{
			this.targetPixelY = this.pixelY + (this.frameCoords[3] - this.frameCoords[5] << 8);
			this.targetTileIndex = TileMap.getTileIndex(this.pixelX, this.targetPixelY);
		}
		else
		{
			this.targetPixelY = this.pixelY;
			this.targetTileIndex = this.tileIndex;
		}
	}

	/**
	 * Cycles through span frames every 512 ticks while moving; for example, span 4 and ageTicks
	 * 300 give (300*4)>>9 = 2. Idle returns base.
	 */
	public final int offsetByTime(int base, int span)
	{
		if (gateB != SplashCanvas.keyWords[19]) return 0;
		int result;
		if (this.mode == 0) {
			result = base;
		} else {
			result = base + ((this.ageTicks & 511) * span >> 9);
		}
		return result;
	}

	public final void draw(Graphics graphics, GameLevel level, int baseX, int baseY)
	{
		if (gateB != SplashCanvas.keyWords[19]) return;

		byte sprite;
		if (this.disguiseIndex == 0)
		{
			sprite = this.spriteId;
		}
		else {
			sprite = TileMap.units[this.disguiseIndex].spriteId;
		}
		// Image 35 is drawn centred on the foot point, under the sprite.
		PixelImage icon = GameData.images[35];
		int screenX = baseX + (this.pixelX >> 8);
		int screenY = baseY - this.offsetY + (this.pixelY >> 8);
		icon.draw(graphics, screenX - (icon.width >> 1), screenY - (icon.height / 2), 0, false);
		if (this.state != 9) {
			if (this.frameCoords != null) {
				// While marked with damage, the sprite alternates with its second sheet every 128
				// ticks.
				if (this.marked && this.damage != 0 && (this.hitTicks / 128 & 1) != 0) {
					GameLevel.characterSheets[sprite][1].drawPart(graphics, this.frameCoords[0], this.frameCoords[1], screenX - this.frameCoords[4], screenY - this.frameCoords[5], this.frameCoords[2], this.frameCoords[3], this.frameCoords[6], false);
				} else {
					GameLevel.characterSheets[sprite][0].drawPart(graphics, this.frameCoords[0], this.frameCoords[1], screenX - this.frameCoords[4], screenY - this.frameCoords[5], this.frameCoords[2], this.frameCoords[3], this.frameCoords[6], false);
				}

				if (this.kind != 0 && this.marked) {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(screenX - 6, screenY - this.frameCoords[5] - 4, 12, 4);

					graphics.setColor(255, 0, 0);
					// The bar is 10 pixels at full hp; hp 3 of 5 draws 6 pixels.
					graphics.fillRect((screenX - 6) + 1, (screenY - this.frameCoords[5] - 4) + 1, (10 * this.hp) / this.maxHp, 2);
				}

				int transform;
				// Left and up facings draw untransformed, and right and down use transform 2.
				if (this.state == 1 || this.state == 5 || this.state == 3 || this.state == 7) {
					transform = 0;
				} else {
					transform = 2;
				}

				if (this.statusEffect != 0) {
					// Equals (statusTicks >> 8) & 1, so the status icon flips every 256 ticks.
					int phase = this.statusTicks << 2 >> 10 & 1;
					switch (this.statusEffect) {
						case 2:
							MainCanvas.tileSheet.drawPart(graphics, phase * 16, 64, screenX - 8, screenY - this.frameCoords[5] - 16, 16, 16, transform, false);
							return;
						case 3:
							MainCanvas.tileSheet.drawPart(graphics, phase * 16, 80, screenX - 8, screenY - this.frameCoords[5] - 16, 16, 16, transform, false);
							break;
						case 4:
							MainCanvas.tileSheet.drawPart(graphics, phase * 16, 96, screenX - 8, screenY - this.frameCoords[5] - 16, 16, 16, transform, false);
							return;
						default:
							break;
					}
				}
			}
		} else {
			// The overlay holds two frames side by side; the first half of the stun shows the left
			// frame and the second half the right one.
			int frameNo = (this.pauseTicks << 1) / this.pauseLimit & 1;
			overlay.drawPart(graphics, frameNo * overlay.width / 2, 0, screenX - (overlay.width >> 2), screenY - overlay.height, overlay.width / 2, overlay.height, 0, false);
		}
	}

	public final void drawDecor(Graphics graphics, GameLevel level, int baseX, int baseY)
	{
		if (gateA != SplashCanvas.keyWords[18]) return;
		if (state != 9) {
			int transform;
			if (this.state == 1 || this.state == 5 || this.state == 3 || this.state == 7) {
				transform = 0;
			} else {
				transform = 2;
			}
			// Icons are drawn only while no status effect is showing, and use frameCoords from the
			// last update.
			if (this.statusEffect == 0 && this.statusIconType != 0) {
				int screenX = baseX + (this.pixelX >> 8);
				int screenY = baseY - this.offsetY + (this.pixelY >> 8);
				switch (this.statusIconType) {
					case 1:
						MainCanvas.tileSheet.drawPart(graphics, 0, 56, screenX - 4, screenY - this.frameCoords[5] - 10, 7, 8, transform, false);
						break;
					case 2:
						MainCanvas.tileSheet.drawPart(graphics, 8, 56, screenX - 4, screenY - this.frameCoords[5] - 10, 8, 8, transform, false);
						break;
					case 3:
						MainCanvas.tileSheet.drawPart(graphics, 16, 56, screenX - 4, screenY - this.frameCoords[5] - 10, 8, 8, transform, false);
						break;
					case 4: {
						int boxX = screenX - 9;
						int boxY = screenY - this.frameCoords[5] - 18;
						graphics.setColor(255, 255, 255);
						graphics.drawRect(boxX, boxY, 17, 17);
						byte frame;
						// Item frames sit 10 per row in 16-pixel cells; frame 23 maps to row 2,
						// column 3, source (48, 32).
						int frameRow = (frame = (byte) Actor.frameForKind(this.iconItemKind, this.iconItemSubKind)) / 10;
						GameLevel.itemSheets[0][0].drawPart(graphics, (frame - frameRow * 10) * 16, frameRow * 16, boxX + 1, boxY + 1, 16, 16, 0, false);
					}
				}
			}
		}
	}
}
