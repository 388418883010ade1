/*
 * Loads one map of a chapter from a packed byte stream into static fields, then runs that map's
 * per-frame update, drawing and teardown. The constructor stores the stream and the view
 * rectangle, and asks GameData for the resources named in the stream's four name lists. loadLevel
 * reads rawData from the start: it walks the same lists again to bind loaded images and texts,
 * parses the quest triggers, the chosen map's script block and its tile map, and then drops
 * rawData. update advances units, objects, switch groups and weather; render sorts units and
 * objects by Y and draws them between tile rows under a camera centred on the player. Quest and
 * transition logic reads and writes MainCanvas fields such as questStep, subLevelIndex and
 * mapChanged, and exitLevel releases and nulls the loaded data.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel {

   /**
    * Packed level stream; loadLevel parses it front to back and sets it to null at the end, so it
    * is only readable between the constructor and loadLevel.
    */
   public static byte[] rawData;//原始关卡数据存储

   /**
    * Images bound from the first name list; tileSheetIndex picks the one whose width sets
    * sheetColumns.
    */
   public static PixelImage tileSheets[ ];//素材贴图缓存

   /**
    * Each entry holds the loaded image in slot 0 and, in slot 1, a full-size copy with
    * recolorRegion applied; its length also sets the length of spriteTypes.
    */
   public static PixelImage characterSheets[ ][ ];  //成对素材缓存
   /**
    * Same pairing as characterSheets (original and recoloured copy), built from the third name
    * list.
    */
   public static PixelImage itemSheets[ ][ ];  //二级素材缓存
   
   /**
    * One byte per character sheet, read straight after the four name lists; a unit's spriteId
    * indexes it, and the result goes through GameData.categoryTable to find the unit's hitbox in
    * frameTable.
    */
   public static byte spriteTypes[ ];

   public static byte tileSheetIndex;
   
   /**
    * Tiles per row of the chosen tile sheet, e.g. a 160-pixel-wide sheet with 16-pixel tiles gives
    * 10.
    */
   public static byte sheetColumns;
   
   /**
    * Texts from the fourth name list, resolved with the same language suffix the constructor
    * requested.
    */
   public static String labels[ ];
   
   /**
    * One slot per map in the chapter; after loadLevel only the slot at mapIndex is non-null.
    */
   public static TileMap layers[ ];
   public static TileMap currentLayer;//当前层

   /**
    * Four shorts per quest step: [0] unit index matched against the talking unit, [1] sub-level
    * index, [2] tile index or -1 (two bytes read as a short, so 0xFF 0xFF gives -1), [3] sub-level
    * checked in applyActions, or -1.
    */
   public static short triggers[ ][ ];//触发器
   /**
    * Sixteen-bit values read for the current map only; nothing in this class reads them back.
    */
   public static short shopCounters[ ];
   
   public static short signs[ ][ ];
   /**
    * Three shorts per exit: [0] trigger tile, [1] destination sub-level, [2] zero when the tile
    * need not be open (frameIndex 1) to fire.
    */
   public static short transitions[ ][ ];    
   /**
    * Two shorts per win condition: [0] selects the test in applyActions (0 to 5), [1] is its unit,
    * object or transition operand.
    */
   public static short actions[ ][ ];
   /**
    * [0] holds the last result of updateGroup (1 when satisfied); [1] holds flag bits 1, 2 and 4
    * that updateGroup tests.
    */
   public static short groups[ ][ ];      
   /**
    * Flat pairs per group: even slots are tile indices, odd slots are nonzero when the member
    * reacts inverted.
    */
   public static short groupMembers[ ][ ];  
   /**
    * Five ints per group condition: [0] currently occupied, [1] re-check every frame when 1, [2]
    * tile index, [3] hold-time accumulator in ms, [4] hold time in units of 1024.
    */
   public static int groupConditions[ ][ ][ ];      
   
   /**
    * Values set in this class: 0 normal, 1 a transition fired, 2 the area or chapter stage is
    * done, 3 the player is dead.
    */
   public static byte state;//3 = 玩家已死亡

   
   public static byte winLabelIndex, loseLabelIndex;
   
   /**
    * Screen position of the map view's top-left corner; it starts 14 pixels below MainCanvas's
    * view.
    */
   public static int originX, originY;//绘制起始位
   public static int viewWidth, viewHeight;//视图宽度/高度
   /**
    * Map-pixel position of the view's top-left corner, recomputed and clamped in every render.
    */
   public static int cameraX, cameraY;
   /**
    * Sum of every diff passed to update; render feeds it to setFrame to animate tiles.
    */
   public static int totalTime;

   /**
    * Set in loadLevel to the unit of kind 0; if several units have kind 0, the last one read wins.
    */
   public static Unit player;
   public static boolean paused;

   /**
    * Accumulates elapsed time; each time it reaches 5120, updateWeather picks a new wind target
    * and restarts it.
    */
   public static short weatherTimer;
   /**
    * Rectangle that particle positions wrap into when drawn; loadLevel sets it to the map view
    * through initParticles.
    */
   public static short areaLeft, areaTop, areaWidth, areaHeight;
   /**
    * windAngle eases toward windTargetAngle in updateWeather and steers both particle spawn
    * offsets and velocities.
    */
   public static short windAngle, windTargetAngle;
   /**
    * burstTimer and burstDelay pace up to three bursts per 5120 ms window; burstCount is how many
    * remain.
    */
   public static short burstTimer, burstDelay, burstCount;
   /**
    * weatherType 0 draws nothing, 1 grey lines, 2 white dots; resetParticle only revives a
    * particle while weatherType equals weatherTypeBase.
    */
   public static byte weatherType, weatherTypeBase;

   /**
    * particleCounts is indexed by weather type: no particles for type 0, 25 for types 1 and 2,
    * which fills all 25 slots allocated in initParticles.
    */
   public static byte particleCount, particleSpeed[ ], particleCounts[ ] = {0, 25, 25};

   public static boolean particleActive[ ];
   public static boolean burstFlag;
   /**
    * Interleaved x,y pairs per particle; positions are in 1/16 pixel, since drawWeather shifts
    * them right by 4.
    */
   public static short particlePos[ ], particleVel[ ];


   /**
    * Only stores the stream and view geometry and requests resources; nothing is parsed into the
    * level fields until loadLevel.
    */
   public GameLevel(byte[] dat) {
      rawData = dat;
      originX = MainCanvas.viewX;
      // A 14-pixel strip at the top of the canvas view is left out of the map area, so height
      // shrinks by the same 14.
      originY = MainCanvas.viewY + 14;
      viewWidth = MainCanvas.viewWidth;
      viewHeight = MainCanvas.viewHeight - 14;
     
      int offset = 0;
      // Each call returns the offset just past its list, so the four calls walk the four name
      // lists in the same order as loadLevel's readSection passes; only the first list is filtered
      // by sub-level.
      offset = requestNamedResources(dat, offset, "", false);
      offset = requestNamedResources(dat, offset, "", true);
      offset = requestNamedResources(dat, offset, "", true);
      // Text names get a language suffix, e.g. a language save byte of 1 turns "intro" into
      // "intro_1"; readSection builds the same name when binding labels.
      requestNamedResources(dat, offset, "_" + GameData.getSaveByte(GameData.languageOffset), true);
   }

   /**
    * Releases every image and nulls every array loaded by loadLevel, then frees the particle
    * buffers; it returns at once if keyCheck17 differs from SplashCanvas.keyWords[17].
    */
   public final static void exitLevel()
   {
      if (keyCheck17 != SplashCanvas.keyWords[17]) {
         return;
      }
      // tileSheets is null-checked here and slot by slot; the other arrays below are walked
      // directly.
      if (tileSheets != null) {
         for (int i = 0; i < tileSheets.length; i++) {
            if (tileSheets[i] != null) {
               tileSheets[i].release();
               tileSheets[i] = null;
            }

         }

         tileSheets = null;
      }
      // Both images of each pair are released, including the recoloured copy made in readSection.
      for (int i = 0; i < characterSheets.length; i++) {
         for (int j = 0; j < characterSheets[i].length; j++) {
            characterSheets[i][j].release();
            characterSheets[i][j] = null;
         }

         characterSheets[i] = null;
      }

      characterSheets = null;
      spriteTypes = null;
      for (int i = 0; i < itemSheets.length; i++) {
         for (int j = 0; j < itemSheets[i].length; j++) {
            itemSheets[i][j].release();
            itemSheets[i][j] = null;
         }

         itemSheets[i] = null;
      }

      itemSheets = null;
      for (int i = 0; i < labels.length; i++) {
         labels[i] = null;
      }

      labels = null;
      for (int i = 0; i < layers.length; i++) {
         if (layers[i] != null) {
            layers[i].release();
            layers[i] = null;
         }
      }

      layers = null;
      for (int i = 0; i < triggers.length; i++) {
         triggers[i] = null;
      }

      triggers = null;
      shopCounters = null;
      for (int i = 0; i < signs.length; i++) {
         signs[i] = null;
      }

      signs = null;
      for (int i = 0; i < transitions.length; i++) {
         transitions[i] = null;
      }

      transitions = null;
      for (int i = 0; i < actions.length; i++) {
         actions[i] = null;
      }

      actions = null;
      for (int i = 0; i < groups.length; i++) {
         groups[i] = null;
      }

      groups = null;
      for (int i = 0; i < groupMembers.length; i++) {
         groupMembers[i] = null;
      }

      groupMembers = null;
      for (int i = 0; i < groupConditions.length; i++) {
         for (int j = 0; j < groupConditions[i].length; j++) {
            groupConditions[i][j] = null;
         }

         groupConditions[i] = null;
      }

      groupConditions = null;

      // Particle buffers belong to the level too, so they are dropped with the rest.
      clearParticles();
   }
   
   /**
    * Reads a list as one unsigned count byte followed by length-prefixed names of one byte per
    * character, and asks GameData to request each selected name plus suffix. It returns the offset
    * after the list, or 0 when the key check fails.
    */
   public static int requestNamedResources(byte data[], int offset, String suffix, boolean keepPixels) {
      if (keyCheck14 != SplashCanvas.keyWords[14]) {
         return 0;
      }
      StringBuffer lineBuffer = new StringBuffer(32);
      int pos = offset;
      // Counts and lengths are masked with 0xFF, so each ranges 0 to 255 and an empty list is one
      // zero byte.
      int rowCount = data[pos++] & 0xFF;
      for (int i = 0; i < rowCount; i++) {
         int len = data[pos++] & 0xFF;
         for (int j = 0; j < len; j++) {
            lineBuffer.append((char) data[pos++]);
         }
         // 地图0只请求第一项，其他地图跳过第一项
         if (keepPixels || MainCanvas.subLevelIndex == 0 && i == 0 || MainCanvas.subLevelIndex != 0 && i != 0) {
            GameData.requestResource(GameData.indexOfResource(lineBuffer.toString() + suffix), keepPixels);
         }
         // Clears the buffer so the next name does not append to this one.
         lineBuffer.delete(0, lineBuffer.length());
      }
      return pos;
   }
   
   /**
    * Parses one name list into the array chosen by pass (0 tile sheets, 1 character pairs, 2 item
    * pairs, 3 labels) and returns the offset after it. It needs GameData's images and texts to be
    * loaded for the names requested earlier.
    */
   public static int readSection(byte data[], int offset, int pass) {
      if (keyCheck16 != SplashCanvas.keyWords[16]) {
         return 0;
      }
      StringBuffer lineBuffer = new StringBuffer(32);
      int pos = offset;
      int rowCount = data[pos++] & 0xFF;
      switch (pass) {
         case 0:
            tileSheets = new PixelImage[rowCount];
            break;
         case 1:
            characterSheets = new PixelImage[rowCount][2];
            break;
         case 2:
            itemSheets = new PixelImage[rowCount][2];
            break;
         case 3:
            labels = new String[rowCount];
            break;
      }
      for (int i = 0; i < rowCount; i++) {
         int len = data[pos++] & 0xFF;
         for (int j = 0; j < len; j++) {
            lineBuffer.append((char) data[pos++]);
         }
         switch (pass) {
            case 0:
               // The resource index minus 193 is the slot in GameData.images for this name.
               tileSheets[i] = GameData.images[GameData.indexOfResource(lineBuffer.toString()) - 193];
               break;
            case 1:
               characterSheets[i][0] = GameData.images[GameData.indexOfResource(lineBuffer.toString()) - 193];
               // Slot 1 is a new image covering the whole of slot 0, from (0,0) at its full width
               // and height, so the recolour below leaves the original untouched.
               characterSheets[i][1] = new PixelImage(characterSheets[i][0], 0, 0, characterSheets[i][0].width, characterSheets[i][0].height);
               characterSheets[i][1].recolorRegion(2, 255, 255, 255, 255, 0, 255, 0, 0, characterSheets[i][1].width, characterSheets[i][1].height);
               break;
            case 2:
               itemSheets[i][0] = GameData.images[GameData.indexOfResource(lineBuffer.toString()) - 193];
               itemSheets[i][1] = new PixelImage(itemSheets[i][0], 0, 0, itemSheets[i][0].width, itemSheets[i][0].height);
               itemSheets[i][1].recolorRegion(2, 255, 255, 255, 255, 0, 255, 0, 0, itemSheets[i][1].width, itemSheets[i][1].height);
               break;
            case 3:
               // Texts are found by the name plus "_" and the language byte, and the resource
               // index minus 4 gives the slot in GameData.texts.
               labels[i] = GameData.texts[GameData.indexOfResource(lineBuffer.toString() + "_" + GameData.getSaveByte(GameData.languageOffset)) - 4];
               break;
         }
         lineBuffer.delete(0, lineBuffer.length());
      }
      return pos;
   }
   
   /**
    * Builds the level for one map of the chapter: name lists, spriteTypes, triggers, then each
    * map's script block and tile data, where only the block at mapIndex is parsed and the others
    * are skipped by their length prefix. At the end it frees rawData, sets currentLayer and starts
    * the particles and weather.
    */
   public final static void loadLevel(int chapter, int mapIndex) {
      if (keyCheck15 != SplashCanvas.keyWords[15]) {
         return;
      }
      int offset = 0;
      byte tempData[] = rawData;
      // The four passes must follow the same list order the constructor used, or the offsets
      // drift.
      for (int i = 0; i < 4; i++) {
         offset = readSection(tempData, offset, i);
      }

      // One type byte per character sheet, so the character list's length decides how many bytes
      // are read here.
      spriteTypes = new byte[characterSheets.length];
      for (int i = 0; i < spriteTypes.length; i++) {
         spriteTypes[i] = tempData[offset++];
      }

      // The map count is read before the triggers but governs both later loops: script blocks and
      // tile-map blocks.
      int mapCount = tempData[offset++] & 0xFF;
      triggers = new short[tempData[offset++] & 0xFF][4];
      for (int i = 0; i < triggers.length; i++) {
         triggers[i][0] = tempData[offset++];
         triggers[i][1] = tempData[offset++];
         // Sixteen-bit fields are little-endian: bytes 0x34 then 0x12 give 0x1234.
         triggers[i][2] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
         triggers[i][3] = tempData[offset++];
      }
      // 每张地图一个带长度的数据块，只解析当前地图
      for (int i = 0; i < mapCount; i++) {
         // The two-byte length lets the loop skip other maps' script blocks without parsing them.
         int size = (tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8;
         if (i != mapIndex) {
            offset += size;
         } else {
            // Every array below is rebuilt only for the chosen map; the skipped maps leave no
            // trace.
            shopCounters = new short[tempData[offset++] & 0xFF];
            for (int k = 0; k < shopCounters.length; k++) {
               shopCounters[k] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
            }
            signs = new short[tempData[offset++] & 0xFF][2];
            for (int k = 0; k < signs.length; k++) {
               signs[k][0] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
               signs[k][1] = (short)(tempData[offset++] & 0xFF);
            }
            transitions = new short[tempData[offset++] & 0xFF][3];
            for (int k = 0; k < transitions.length; k++) {
               transitions[k][0] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
               transitions[k][1] = (short)(tempData[offset++] & 0xFF);
               transitions[k][2] = (short)(tempData[offset++] & 0xFF);
            }
            actions = new short[tempData[offset++] & 0xFF][2];
            for (int k = 0; k < actions.length; k++) {
               actions[k][0] = (short)(tempData[offset++] & 0xFF);
               actions[k][1] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
            }
            groups = new short[tempData[offset++] & 0xFF][2];
            // groupMembers and groupConditions are ragged, so each group gets its own row lengths
            // below.
            groupMembers = new short[groups.length][ ];
            groupConditions = new int[groups.length][ ][ ];
            for (int k = 0; k < groups.length; k++) {
               // Group results start unsatisfied; updateGroups overwrites them every frame.
               groups[k][0] = 0;
               groups[k][1] = (short)(tempData[offset++] & 0xFF);
               // The stored count is of pairs, so the array is twice as long: 3 members give 6
               // slots.
               groupMembers[k] = new short[(tempData[offset++] & 0xFF) << 1];
               for (int k2 = 0; k2 < groupMembers[k].length / 2; k2++) {
                  groupMembers[k][ (k2 << 1) + 0] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                  groupMembers[k][ (k2 << 1) + 1] = (short)(tempData[offset++] & 0xFF);
               }
               groupConditions[k] = new int[tempData[offset++] & 0xFF][5];
               for (int k2 = 0; k2 < groupConditions[k].length; k2++) {
                  // Each condition starts unoccupied with its hold timer at zero.
                  groupConditions[k][k2][0] = 0;
                  groupConditions[k][k2][1] = tempData[offset++] & 0xFF;
                  groupConditions[k][k2][2] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                  groupConditions[k][k2][3] = 0;
                  groupConditions[k][k2][4] = tempData[offset++] & 0xFF;
               }
            }
            // Both label indices are signed bytes and close the chosen map's script block.
            winLabelIndex = tempData[offset++];
            loseLabelIndex = tempData[offset++];
         }
      }
      // The tile-map blocks follow the script blocks, with the same count and the same
      // length-prefix skipping.
      layers = new TileMap[mapCount];
      for (int i = 0; i < layers.length; i++) {
         int size = (tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8;
         if (i != mapIndex) {
            offset += size;
            layers[i] = null;
         } else {
            layers[i] = new TileMap();
            int tileCount = (tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8;
            // These TileMap tables are static, so each load replaces them for the whole game.
            TileMap.sprites = new SpriteData[tileCount][ ];
            TileMap.animPeriods = new byte[TileMap.sprites.length];
            TileMap.tileFlags = new byte[TileMap.sprites.length];
            for (int i2 = 0; i2 < TileMap.sprites.length; i2++) {
               TileMap.tileFlags[i2] = tempData[offset++];
               int temp0 = tempData[offset++] & 0xFF;
               // High nibble is the animation period and low nibble the frame count, e.g. 0x23
               // gives period 2 and 3 frames.
               TileMap.animPeriods[i2] = (byte)((temp0 >> 4) & 0xF);
               TileMap.sprites[i2] = new SpriteData[temp0 & 0xF];
               for (int j = 0; j < TileMap.sprites[i2].length; j++) {
                  int tSpr = (tempData[offset++] & 0xFF);
                  TileMap.sprites[i2][j] = new SpriteData();
                  TileMap.sprites[i2][j].layerKinds = new byte[tSpr];
                  TileMap.sprites[i2][j].transforms = new byte[tSpr][ ];
                  TileMap.sprites[i2][j].frameData = new byte[tSpr][ ];
                  TileMap.sprites[i2][j].halves = new byte[tSpr][ ];
                  for (int k = 0; k < tSpr; k++) {
                     TileMap.sprites[i2][j].layerKinds[k] = tempData[offset++];
                     // The part count per layer depends on the layer kind just read, through
                     // partCount.
                     int tObj = TileMap.sprites[i2][j].partCount(k);
                     TileMap.sprites[i2][j].transforms[k] = new byte[tObj];
                     TileMap.sprites[i2][j].frameData[k] = new byte[tObj];
                     TileMap.sprites[i2][j].halves[k] = new byte[tObj];
                     for (int t = 0; t < tObj; t++) {
                        // Peeks at the high nibble without advancing; nibbles 0 to 7 map through
                        // this table to a transform code, and any higher nibble leaves the default
                        // 0.
                        switch ((tempData[offset] >> 4) & 0xF) {
                           case 0:
                              TileMap.sprites[i2][j].transforms[k][t] = 0;
                              break;
                           case 1:
                              TileMap.sprites[i2][j].transforms[k][t] = 2;
                              break;
                           case 2:
                              TileMap.sprites[i2][j].transforms[k][t] = 1;
                              break;
                           case 3:
                              TileMap.sprites[i2][j].transforms[k][t] = 3;
                              break;
                           case 4:
                              TileMap.sprites[i2][j].transforms[k][t] = 5;
                              break;
                           case 5:
                              TileMap.sprites[i2][j].transforms[k][t] = 6;
                              break;
                           case 6:
                              TileMap.sprites[i2][j].transforms[k][t] = 7;
                              break;
                           case 7:
                              TileMap.sprites[i2][j].transforms[k][t] = 4;
                              break;
                        }
                        // The same byte is consumed here for its low nibble; frameData then takes
                        // the following byte.
                        TileMap.sprites[i2][j].halves[k][t] = (byte)(tempData[offset++] & 0xF);
                        TileMap.sprites[i2][j].frameData[k][t] = tempData[offset++];
                     }
                  }
               }
            }
            // Header fields are signed bytes, so map and tile dimensions above 127 would read as
            // negative.
            TileMap.nameLabel = tempData[offset++];
            TileMap.mapWidth = tempData[offset++];
            TileMap.mapHeight = tempData[offset++];
            TileMap.tileWidth = tempData[offset++];
            TileMap.tileHeight = tempData[offset++];
            tileSheetIndex = tempData[offset++];
            // Columns in the chosen sheet, used to locate tile images; tileWidth must be non-zero.
            sheetColumns = (byte)(tileSheets[tileSheetIndex].width / TileMap.tileWidth);
            // Asks for a collection before allocating one TileBlock per map cell.
            System.gc();
            //基础地图
            TileMap.tiles = new TileBlock[(TileMap.mapWidth * TileMap.mapHeight)];
            for (int o = 0; o < TileMap.tiles.length; o++) {
               TileMap.tiles[o] = new TileBlock();
               // Sprite ids are one unsigned byte, so a map can use at most 256 tile kinds.
               TileMap.tiles[o].spriteId = (short)(tempData[offset++] & 0xFF);
               // tileFlags packs a tag in the high nibble and a slot in the low nibble for each
               // sprite id.
               TileMap.tiles[o].tag = (byte)((TileMap.tileFlags[TileMap.tiles[o].spriteId] >> 4) & 0xF);
               TileMap.tiles[o].slot = (byte)(TileMap.tileFlags[TileMap.tiles[o].spriteId] & 0xF);
            }
            // The flags are only needed to fill the tiles, so they are dropped here.
            TileMap.tileFlags = null;
            // The unit count is a signed byte; unitDrawOrder has one slot per unit for render.
            TileMap.units = new Unit[tempData[offset++]];
            TileMap.unitDrawOrder = new byte[TileMap.units.length];
            for (int p = 0; p < TileMap.units.length; p++) {
               TileMap.units[p] = new Unit();
               TileMap.units[p].nameIndex = tempData[offset++];
               TileMap.units[p].spriteId = tempData[offset++];
               TileMap.units[p].tileIndex = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
               TileMap.units[p].kind = tempData[offset++];
               TileMap.units[p].hp = tempData[offset++];
               // Every unit starts at full health.
               TileMap.units[p].maxHp = TileMap.units[p].hp;
               TileMap.units[p].baseSpeed = tempData[offset++];
               // Hitbox width and height come from the first frame entry of the unit's sprite
               // category.
               TileMap.units[p].hitboxW = (byte)GameData.frameTable[GameData.categoryTable[spriteTypes[TileMap.units[p].spriteId]]][0][0][2];
               TileMap.units[p].hitboxH = (byte)GameData.frameTable[GameData.categoryTable[spriteTypes[TileMap.units[p].spriteId]]][0][0][3];
               TileMap.units[p].talkLines = new byte[tempData[offset++]];
               for (int p2 = 0; p2 < TileMap.units[p].talkLines.length; p2++) {
                  TileMap.units[p].talkLines[p2] = tempData[offset++];
               }
               TileMap.units[p].aiType = tempData[offset++];
               TileMap.units[p].behaviourType = tempData[offset++];

               // Only aiType 2 carries a patrol path in the stream; other types read no path
               // bytes.
               if (TileMap.units[p].aiType == 2) {
                  TileMap.units[p].patrolType = tempData[offset++];
                  TileMap.units[p].loops = tempData[offset++] != 0;
                  byte count = tempData[offset++];
                  TileMap.units[p].patrolTiles = new short[count];
                  TileMap.units[p].patrolSpeeds = new byte[count];
                  TileMap.units[p].patrolWaits = new byte[count];
                  for (int j = 0; j < count; j++) {
                     TileMap.units[p].patrolTiles[j] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                     TileMap.units[p].patrolSpeeds[j] = tempData[offset++];
                     TileMap.units[p].patrolWaits[j] = tempData[offset++];
                  }
               }

               // A nonzero behaviourType adds three bytes; the move interval byte is scaled by
               // 256.
               if (TileMap.units[p].behaviourType != 0) {
                  TileMap.units[p].moveInterval = (short)(tempData[offset++] * 256);
                  TileMap.units[p].aiRange = tempData[offset++];
                  TileMap.units[p].aiSpeed = tempData[offset++];
               }
               TileMap.units[p].attackEffect = tempData[offset++];
               // Attack parameters are present only when attackEffect is nonzero.
               if (TileMap.units[p].attackEffect != 0) {
                  TileMap.units[p].attackInterval = tempData[offset++];
                  TileMap.units[p].attackRange = tempData[offset++];
                  TileMap.units[p].attacksLeft = tempData[offset++];
                  TileMap.units[p].shotSpeed = tempData[offset++];
               }
               TileMap.units[p].deathEffectType = tempData[offset++];
               TileMap.units[p].deathEffectSprite = tempData[offset++];
               TileMap.units[p].deathEffectId = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
               TileMap.units[p].goneWhenCleared = tempData[offset++] != 0;
               // init takes the unit's index and the new layer, after every stream field is set.
               TileMap.units[p].init(p, layers[i]);


               if (TileMap.units[p].kind == 0) {
                  player = TileMap.units[p];
               }
            }
            // 末尾预留40个空物体
            TileMap.objects = new Actor[tempData[offset++] + 8 * 5];
            TileMap.objectDrawOrder = new byte[TileMap.objects.length];
            for (int q = 0; q < TileMap.objects.length; q++) {
               TileMap.objects[q] = new Actor();
               // Only the leading entries read from the stream; the last 40 are blanks placed with
               // mode 3.
               if (q < TileMap.objects.length - 40) {
                  TileMap.objects[q].tileIndex = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                  TileMap.objects[q].kind = tempData[offset++];
                  TileMap.objects[q].subKind = tempData[offset++];
                  TileMap.objects[q].frameCode = tempData[offset++];
                  TileMap.objects[q].weight = tempData[offset++];
                  TileMap.objects[q].active = tempData[offset++];
                  TileMap.objects[q].hazard = tempData[offset++];
                  TileMap.objects[q].shotHazard = tempData[offset++];
                  // Firing parameters follow only for objects with a nonzero shotHazard.
                  if (TileMap.objects[q].shotHazard != 0) {
                     TileMap.objects[q].fireRate = tempData[offset++];
                     TileMap.objects[q].weaponMask = tempData[offset++];
                     TileMap.objects[q].projectileSpeed = tempData[offset++];
                  }
                  TileMap.objects[q].dropKind = tempData[offset++];
                  TileMap.objects[q].dropSubKind = tempData[offset++];
                  
                  TileMap.objects[q].value = (short) ((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                  TileMap.objects[q].autoTurn = tempData[offset++];
                  // Only autoTurn == 1 adds a path; each step is a little-endian tile, a speed and
                  // a duration.
                  if (TileMap.objects[q].autoTurn == 1) {
                     TileMap.objects[q].pathMode = tempData[offset++];
                     TileMap.objects[q].loops = tempData[offset++] != 0;

                     byte count = tempData[offset++];
                     TileMap.objects[q].pathTiles = new short[count];
                     TileMap.objects[q].pathSpeeds = new byte[count];
                     TileMap.objects[q].pathDurations = new byte[count];
                     for (int p = 0; p < count; p++) {
                        TileMap.objects[q].pathTiles[p] = (short)((tempData[offset++] & 0xFF) | (tempData[offset++] & 0xFF) << 8);
                        TileMap.objects[q].pathSpeeds[p] = tempData[offset++];
                        TileMap.objects[q].pathDurations[p] = tempData[offset++];
                     }
                  }
                  // Mode 1 places stream objects; the blanks use mode 3 with sprite set 0.
                  TileMap.objects[q].placeOnMap(q, layers[i], 1);
               } else {
                  TileMap.objects[q].spriteSet = 0;
                  TileMap.objects[q].placeOnMap(q, layers[i], 3);
               }
            }
         }
      }
      rawData = null;//释放资源
      // layers[mapIndex] is the only non-null layer, so it becomes current.
      currentLayer = layers[mapIndex];
      state = 0;

      initParticles(originX, originY, viewWidth, viewHeight);
      // Sub-maps and chapter 3 get no weather; otherwise the type comes from nextRandom() % 2, so
      // type 2 is never chosen here.
      if (mapIndex != 0 || chapter == 3) {
         initWeather(0);
      } else {
         initWeather(GameData.nextRandom() % 2);
      }
   }

   /**
    * One simulation step of diff ms: units, objects, pending unit moves, switch groups, then
    * weather.
    */
   public final void update(int diff) {
      if (keyCheck14 != SplashCanvas.keyWords[14]) {
         return;
      }
      totalTime += diff;
      for (int i = 0; i < TileMap.units.length; i++) {
         // Units only update while player.talkPartner is 127; any other value freezes all units
         // while objects keep updating.
         if (TileMap.units[i].alive && player.talkPartner == 127) {
            TileMap.units[i].update(diff, this);
         }
      }
      for (int j = 0; j < TileMap.objects.length; j++) {
         // Objects in stage 3 are skipped, the same test render and the occupancy checks use.
         if (TileMap.objects[j].stage != 3) {
            TileMap.objects[j].update(diff, this);
         }
      }

      // Moves are applied in a separate pass after every unit and object has updated, so all of
      // them see positions from before this step.
      for (int k = 0; k < TileMap.units.length; k++) {
         if (TileMap.units[k].alive) {
            TileMap.units[k].applyMoveDelta();
         }
      }
      
      updateGroups(diff);
      updateWeather(diff);
   }

   /**
    * Draws the visible map rows from top to bottom and, after each row, the units and objects
    * standing on it in Y order, then each live unit's decoration and the weather on top.
    */
   public final void render(Graphics d) {
      if (keyCheck16 != SplashCanvas.keyWords[16]) {
         return;
      }
      int w = 0, h = 0, n = 0;
      TileMap.unitDrawCount = 0;
      for (; w < TileMap.units.length; ++w) {
         if (TileMap.units[w].alive) {
            // Draw orders are stored as bytes, one entry per live unit.
            TileMap.unitDrawOrder[TileMap.unitDrawCount++] = (byte) w;
         }
      }
      // Exchange sort by targetPixelY so that lower units are drawn later and overlap higher ones.
      for (w = 0; w < TileMap.unitDrawCount - 1; ++w) {
         for (n = w + 1; n < TileMap.unitDrawCount; ++n) {
            if (TileMap.units[TileMap.unitDrawOrder[w]].targetPixelY > TileMap.units[TileMap.unitDrawOrder[n]].targetPixelY) {
               byte tn = TileMap.unitDrawOrder[w];
               TileMap.unitDrawOrder[w] = TileMap.unitDrawOrder[n];
               TileMap.unitDrawOrder[n] = tn;
            }
         }
      }
      // Objects are ordered the same way, by posY, skipping stage 3.
      w = 0;
      TileMap.objectDrawCount = 0;
      for (; w < TileMap.objects.length; ++w) {
         if (TileMap.objects[w].stage != 3) {
            TileMap.objectDrawOrder[TileMap.objectDrawCount++] = (byte) w;
         }
      }
      for (w = 0; w < TileMap.objectDrawCount - 1; ++w) {
         for (n = w + 1; n < TileMap.objectDrawCount; ++n) {
            if (TileMap.objects[TileMap.objectDrawOrder[w]].posY > TileMap.objects[TileMap.objectDrawOrder[n]].posY) {
               byte tn = TileMap.objectDrawOrder[w];
               TileMap.objectDrawOrder[w] = TileMap.objectDrawOrder[n];
               TileMap.objectDrawOrder[n] = tn;
            }
         }
      }
      TileMap.objectDrawNext = 0;
      TileMap.unitDrawNext = 0;
      // Player pixels are fixed point with 8 fractional bits: pixelX 25600 is 100 px, so a
      // 176-wide view gives cameraX 12.
      cameraX = (player.pixelX >> 8) - viewWidth / 2;
      cameraY = (player.pixelY >> 8) - viewHeight / 2;
      if (cameraX > TileMap.mapWidth * TileMap.tileWidth - viewWidth) {
         cameraX = TileMap.mapWidth * TileMap.tileWidth - viewWidth;
      }
      // This clamp comes second, so a map narrower than the view pins the camera to 0.
      if (cameraX < 0) {
         cameraX = 0;
      }
      if (cameraY > TileMap.mapHeight * TileMap.tileHeight - viewHeight) {
         cameraY = TileMap.mapHeight * TileMap.tileHeight - viewHeight;
      }
      if (cameraY < 0) {
         cameraY = 0;
      }
      // h and n are the first visible column and row, and w is the pixel offset into that column.
      h = cameraX / TileMap.tileWidth;
      n = cameraY / TileMap.tileHeight;
      w = cameraX - h * TileMap.tileWidth;
      int tx = h;
      // tt is the screen y of the row's lower edge: cameraY 40 with 16-pixel tiles gives row 2 and
      // tt = -(40-32)+16 = 8.
      int tt = -(cameraY - n * TileMap.tileHeight) + TileMap.tileHeight;
      // 按行绘制地块，并按顺序穿插绘制该行的单位和物体
      for (; n < TileMap.mapHeight; ++n) {
         h = tx + n * TileMap.mapWidth;
         int lastTile = h;
         // Walks the row from the partly hidden left tile until the view width is covered or the
         // tile array ends.
         for (int k = -w; k < viewWidth && h < TileMap.tiles.length; k += TileMap.tileWidth, ++h) {
            try {
               // A tile is drawn only if its stack of layers, rising from tt, reaches above the
               // bottom of the view.
               if (tt - TileMap.sprites[TileMap.tiles[h].spriteId][TileMap.tiles[h].frameIndex].layerKinds.length * TileMap.tileHeight < viewHeight) {
                  TileMap.tiles[h].drawTiles(d, originX + k, originY + tt);
                  // Advances the tile's animation frame after drawing it, using the running
                  // totalTime.
                  TileMap.tiles[h].setFrame(totalTime);
               }
            } catch (Exception e) {
               System.out.println("Error at block:" + h + "/" + tx + "," + n);
            }
         }
         // Index of the first tile of the next row; any unit or object below it belongs to a later
         // row.
         int nextTile = (n + 1) * TileMap.mapWidth;
         // Units and objects are merged in only while the row lies within three tiles below the
         // view.
         if (tt < viewHeight + 3 * TileMap.tileHeight) {
            // Merges the two Y-sorted lists; an entry on this row is drawn only if its tile lies
            // in the span just drawn, [lastTile, h), and is consumed either way.
            for (;;) {
               // -1 marks that the unit list is used up.
               byte unit = TileMap.unitDrawNext < TileMap.unitDrawCount
                       ? TileMap.unitDrawOrder[TileMap.unitDrawNext]
                       : (byte) -1;
               byte obj = TileMap.objectDrawNext < TileMap.objectDrawCount
                       ? TileMap.objectDrawOrder[TileMap.objectDrawNext]
                       : (byte) -1;
               // When both lists still have entries on this row, the one with smaller Y goes
               // first.
               if (unit != -1 && obj != -1
                       && TileMap.units[unit].targetTileIndex < nextTile
                       && TileMap.objects[obj].tileIndex < nextTile) {
                  // A tie goes to the unit, so it is drawn beneath the object.
                  if (TileMap.units[unit].targetPixelY <= TileMap.objects[obj].posY) {
                     if (TileMap.units[unit].targetTileIndex >= lastTile
                             && TileMap.units[unit].targetTileIndex < h) {
                        TileMap.units[unit].draw(d, this, originX - cameraX, originY - cameraY);
                     }
                     ++TileMap.unitDrawNext;
                  } else {
                     if (TileMap.objects[obj].tileIndex >= lastTile
                             && TileMap.objects[obj].tileIndex < h) {
                        TileMap.objects[obj].draw(d, this, originX - cameraX, originY - cameraY);
                     }
                     ++TileMap.objectDrawNext;
                  }
               } else if (unit != -1 && TileMap.units[unit].targetTileIndex < nextTile) {
                  // Only units remain on this row.
                  if (TileMap.units[unit].targetTileIndex >= lastTile
                          && TileMap.units[unit].targetTileIndex < h) {
                     TileMap.units[unit].draw(d, this, originX - cameraX, originY - cameraY);
                  }
                  ++TileMap.unitDrawNext;
               } else {
                  // Stops when no object remains on this row either.
                  if (obj == -1 || TileMap.objects[obj].tileIndex >= nextTile) {
                     break;
                  }
                  if (TileMap.objects[obj].tileIndex >= lastTile
                          && TileMap.objects[obj].tileIndex < h) {
                     TileMap.objects[obj].draw(d, this, originX - cameraX, originY - cameraY);
                  }
                  ++TileMap.objectDrawNext;
               }
            }
         }
         tt += TileMap.tileHeight;
      }
      // Decorations go over every tile and sprite, for live units only.
      for (w = 0; w < TileMap.units.length; ++w) {
         if (TileMap.units[w].alive) {
            TileMap.units[w].drawDecor(d, this, originX - cameraX, originY - cameraY);
         }
      }

      if (weatherType != 0) {
         drawWeather(d);
      }
   }

    /**
     * Returns false if tile equals any group member's tile, and true otherwise, including when
     * there are no groups; it also returns false when the key check fails.
     */
    public static final boolean isNotGroupMember(int tile) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return false;
        }
        for (int w = 0; w < groups.length; ++w) {
            for (int n = 0; n < ((groupMembers[w]).length / 2); ++n) {
                if (tile == ((groupMembers[w]))[(n << 1) + 0]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * True for a unit of kind 1 with talk lines that no trigger ties to the current sub-level.
     */
    public static final boolean isChatVillager(int unitIndex) {
        if (keyCheck16 != SplashCanvas.keyWords[16]) {
            return false;
        }
        if (((TileMap.units[unitIndex]).kind == 1) && (((TileMap.units[unitIndex]).talkLines).length != 0)) {
            for (int w = 0; w < triggers.length; ++w) {
                if ((MainCanvas.subLevelIndex == (triggers[w])[1]) && (unitIndex == (triggers[w])[0])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when the current quest step's trigger names this unit on the current sub-level, and
     * never once the chapter is finished.
     */
    public static final boolean isTriggerActive(int unitIndex) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return false;
        }
        // After the chapter ends no trigger reacts.
        if (MainCanvas.chapterFinished) return false;
        // Only triggers[questStep] is checked, so earlier or later steps never match.
        if ((MainCanvas.subLevelIndex == (triggers[MainCanvas.questStep])[1]) && (unitIndex == (triggers[MainCanvas.questStep])[0])) {
            return true;
        }
        return false;
    }

    /**
     * Called when a talk ends: a quest conversation may open a tile and advance or arm the step;
     * any other conversation just moves on one line, up to talkLines.length.
     */
    public static final void endConversation() {
        if (keyCheck16 != SplashCanvas.keyWords[16]) {
            return;
        }
        if (isTriggerActive(player.talkPartner)) {
            // -1 means the trigger opens no tile; otherwise the tile is set to frame 1 and tag 0.
            if ((triggers[MainCanvas.questStep])[2] != -1) {
                (TileMap.tiles[(triggers[MainCanvas.questStep])[2]]).frameIndex = 1;
                (TileMap.tiles[(triggers[MainCanvas.questStep])[2]]).tag = 0;
            }
            // A non-negative [3] arms the step; applyActions completes it when the player reaches
            // that sub-level.
            if ((triggers[MainCanvas.questStep])[3] != -1) {
                MainCanvas.questStepTaken = 1;
            } else {
                (TileMap.units[player.talkPartner]).talkIndex++;
                // Without a target sub-level the step ends here.
                nextStage();
            }
        } else if ((TileMap.units[player.talkPartner]).talkIndex < (((TileMap.units[player.talkPartner]).talkLines).length)) {
            (TileMap.units[player.talkPartner]).talkIndex++;
        }
    }

    /**
     * Every listed action acts as a condition that must hold, and any failure returns at once; if
     * all hold, the quest step may advance and state becomes 2. Nothing happens once the area is
     * cleared or if there are no actions.
     */
    public static final void applyActions(int transition) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return;
        }
        if (!MainCanvas.areaCleared && actions.length != 0) {
            // 任一条件不满足则直接返回
            for (int w = 0; w < actions.length; ++w) {
                // The tests: 0 every unit of kind other than 0 or 1 alive, 1 all of them dead, 2
                // the given unit dead, 3 the given transition fired, 4 the given unit finished
                // talking, 5 the given object not in stage 1.
                switch ((actions[w])[0]) {
                    case 0:
                        for (int n = 0; n < TileMap.units.length; ++n) {
                            if (((TileMap.units[n]).kind != 0) && ((TileMap.units[n]).kind != 1)) {
                                if (!(TileMap.units[n]).alive) {
                                    return;
                                }
                            }
                        }
                        break;
                    case 1:
                        for (int n = 0; n < TileMap.units.length; ++n) {
                            if (((TileMap.units[n]).kind != 0) && ((TileMap.units[n]).kind != 1)) {
                                if ((TileMap.units[n]).alive) {
                                    return;
                                }
                            }
                        }
                        break;
                    case 2:
                        if ((TileMap.units[(actions[w])[1]]).alive) {
                            return;
                        }
                        break;
                    case 3:
                        // transition is the index checkTransitions passes in.
                        if ((actions[w])[1] != transition) {
                            return;
                        }
                        break;
                    case 4:
                        if ((TileMap.units[(actions[w])[1]]).talkIndex != ((TileMap.units[(actions[w])[1]]).talkLines).length) {
                            return;
                        }
                        break;
                    case 5:
                        if ((TileMap.objects[(actions[w])[1]]).stage == 1) {
                            return;
                        }
                        break;
                }
            }
            // An armed step whose target sub-level ([3]) is the current one completes here.
            if (MainCanvas.subLevelIndex == (triggers[MainCanvas.questStep])[3]) {
                nextStage();
            }
            // Set even when no quest step advanced.
            state = 2;
        }
    }

    /**
     * Advances the quest step; past the last trigger it moves to the next level at sub-level 0 and
     * step 0 and flags a map change. It always clears questStepTaken.
     */
    public static final void nextStage() {
        if (keyCheck14 != SplashCanvas.keyWords[14]) {
            return;
        }
        ++MainCanvas.questStep;
        if (MainCanvas.questStep >= triggers.length) {
            ++MainCanvas.levelIndex;
            MainCanvas.previousSubLevelIndex = 0;
            MainCanvas.subLevelIndex = 0;
            MainCanvas.questStep = 0;
            state = 2;
            MainCanvas.mapChanged = true;
        }
        MainCanvas.questStepTaken = 0;
    }

    /**
     * Resets state each call, sets 3 if the player is dead, and fires every transition whose tile
     * the player stands on or bumped, if that tile is open or its [2] is 0.
     */
    public static final void checkTransitions() {
        if (keyCheck14 != SplashCanvas.keyWords[14]) {
            return;
        }
        state = 0;
        if (!player.alive) {
            state = 3;
        }
        for (int w = 0; w < transitions.length; ++w) {
            if (((player.tileIndex == (transitions[w])[0]) && (((TileMap.tiles[player.tileIndex]).frameIndex == 1) || ((transitions[w])[2] == 0)))
                    || ((player.bumpedTile == (transitions[w])[0]) && (((TileMap.tiles[player.bumpedTile]).frameIndex == 1) || ((transitions[w])[2] == 0)))) {
                // applyActions runs after this, so a passing win check turns state 1 into 2.
                state = 1;
                applyActions(w);
                // If two transitions match, the later one wins and previousSubLevelIndex ends up
                // as the first one's destination.
                MainCanvas.previousSubLevelIndex = MainCanvas.subLevelIndex;
                MainCanvas.subLevelIndex = (transitions[w])[1];
                MainCanvas.mapChanged = true;
            }

        }
    }
    
    /**
     * Allocates 25 particle slots, two shorts each for position and velocity, clears the weather,
     * then sets the wrap rectangle.
     */
    public static final void initParticles(int ax, int ay, int aw, int ah) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return;
        }
        weatherType = weatherTypeBase = 0;    //天气
        particlePos = new short[50];
        particleVel = new short[50];
        particleActive = new boolean[25];
        particleSpeed = new byte[25];

        setBounds(ax, ay, aw, ah);
    }

    public static final void clearParticles() {
        if (keyCheck14 != SplashCanvas.keyWords[14]) {
            return;
        }
        particlePos = null;
        particleVel = null;
        particleActive = null;
        particleSpeed = null;
    }

    /**
     * Bounds are stored as shorts, so values outside the short range wrap.
     */
    public static final void setBounds(int ax, int ay, int aw, int ah) {
        if (keyCheck14 != SplashCanvas.keyWords[14]) {
            return;
        }
        areaLeft = (short) ax;
        areaTop = (short) ay;
        areaWidth = (short) aw;
        areaHeight = (short) ah;
    }

    /**
     * Respawns particle idx: it spreads particles in columns across the area, shifted against the
     * wind drift, starting up to half the area height above the top. Callers here only pass
     * indices below particleCount, so the division is by a non-zero count.
     */
    public static final void resetParticle(int idx) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return;
        }
        // dy is the horizontal drift across the area's width at the current wind angle.
        int dy = ((GameData.cosine(windAngle) * areaWidth) >> 15);
        // Column spacing covers the width plus the drift: areaWidth 176, dy 0 and 25 particles
        // give 176/25 + 1 = 8.
        int dx = (dy >= 0) ? (areaWidth + dy) / particleCount + 1 : (areaWidth - dy) / particleCount + 1;
        if (weatherType == weatherTypeBase) {
            particleActive[idx] = true;
            // The shift binds after the addition, so particle 3 with spacing 8 lands at (24 +
            // random % 8) << 4, in 1/16 pixel.
            particlePos[idx << 1] = (short) (idx * dx + GameData.nextRandom() % dx << 4);
            if (dy >= 0) {
                particlePos[idx << 1] -= dy << 4;
            }
            switch (weatherType) {
                case 1:
                    particlePos[(idx << 1) + 1] = (short) (-(GameData.nextRandom() % (areaHeight / 2)) << 4);
                    // Type 1 speeds run from 70 to 126 in steps of 8; type 2 runs from 20 to 48 in
                    // steps of 4.
                    particleSpeed[idx] = (byte) (70 + ((GameData.nextRandom() & 7) << 3));
                    break;
                case 2:
                    particlePos[(idx << 1) + 1] = (short) (-(GameData.nextRandom() % (areaHeight / 2)) << 4);
                    particleSpeed[idx] = (byte) (20 + ((GameData.nextRandom() & 7) << 2));
                    break;
            }
        } else {
            // A particle whose type no longer matches the base type stays inactive.
            particleActive[idx] = false;
        }
    }

    public static final void resetAllParticles() {
        if (keyCheck16 != SplashCanvas.keyWords[16]) {
            return;
        }
        for (int w = 0; w < particleCount; ++w) {
            resetParticle(w);
        }
    }
    
    /**
     * Starts weather of the given type: sets the particle count from particleCounts, sets the wind
     * by nextRandom() % (fullCircle / 3) from -fullCircle/6, and respawns all particles.
     */
    public static final void initWeather(int atype) {
        if (keyCheck15 != SplashCanvas.keyWords[15]) {
            return;
        }
        weatherType = (byte) atype;
        weatherTypeBase = weatherType;
        weatherTimer = 0;
        particleCount = particleCounts[weatherType];
        // Keeps the count within the 25 slots allocated by initParticles.
        if (particleCount > 25) {
            particleCount = 25;
        }
        windTargetAngle = windAngle = (short) (-(GameData.fullCircle / 6) + GameData.nextRandom() % (GameData.fullCircle / 3));
        resetAllParticles();
    }

    /**
     * Advances wind and particles by elapsed ms, respawns particles that pass the area's bottom
     * and restarts the weather when none are active. It also times bursts, which set burstFlag.
     */
    public static final void updateWeather(int elapsed) {
        if (keyCheck14 != SplashCanvas.keyWords[14]) {
            return;
        }
        weatherTimer += elapsed;
        if (weatherTimer >= 5120) {
            weatherTimer = 0;
            windTargetAngle = (short) (-(GameData.fullCircle / 4) + GameData.nextRandom() % (GameData.fullCircle / 2));
        }
        if (windAngle != windTargetAngle) {
            // Eases by gap * elapsed / 1024: a gap of 100 with elapsed 64 moves 6, while a gap of
            // 10 moves 640/1024 = 0.
            windAngle += (windTargetAngle - windAngle) * elapsed / 1024;
        }
        int an = 0;
        for (int w = 0; w < particleCount; ++w) {
            if (particleActive[w]) {
                int idx = w << 1;
                ++an;
                // Rotates the vector (16, 0) by the wind angle; the zero terms drop out, leaving
                // 16·cos and 16·sin scaled down by 15 bits.
                particleVel[idx + 0] = (short) ((0 * GameData.sine(windAngle) + 16 * GameData.cosine(windAngle)) >> 15);
                particleVel[idx + 1] = (short) ((16 * GameData.sine(windAngle) - 0 * GameData.cosine(windAngle)) >> 15);
                // Distance is speed times velocity times elapsed, divided by 1024.
                particlePos[idx + 0] += (short) ((particleSpeed[w] * particleVel[idx + 0] * elapsed) >> 10);
                particlePos[idx + 1] += (short) ((particleSpeed[w] * particleVel[idx + 1] * elapsed) >> 10);
                if (weatherType == 2) {
                    // Type 2 adds a sideways jitter of -4 to 3 per step.
                    particlePos[idx + 0] += (GameData.nextRandom() & 7) - 4;
                }
                if (particlePos[idx + 1] >= areaHeight << 4) {
                    resetParticle(w);
                }
            }
        }
        // With no active particle, initWeather runs again with the base type; for type 0 this
        // happens on every call.
        if (an == 0) {
            initWeather(weatherTypeBase);
        }
        if (weatherType != 0) {
            burstTimer += elapsed;
            if (burstTimer >= 5120) {
                burstTimer = 0;
                // Each 5120 ms window picks 0 to 3 bursts, each after a delay of up to 1023 ms.
                burstCount = (short) (GameData.nextRandom() & 3);
                burstDelay = (short) (GameData.nextRandom() & 1023);
            } else if ((burstCount != 0) && (burstTimer >= burstDelay)) {
                burstTimer = 0;
                burstDelay = (short) (GameData.nextRandom() & 1023);
                --burstCount;
                burstFlag = true;
            }
        }
    }

   /**
    * Draws each active particle, wrapped into the area after the camera offset, as a line for type
    * 1 or a small dot for type 2, and clears burstFlag afterwards.
    */
   public static final void drawWeather(Graphics g) {
      if (keyCheck16 != SplashCanvas.keyWords[16]) {
         return;
      }
      switch (weatherType) {
         case 1:
            g.setColor(192, 192, 192);
            break;
         case 2:
            g.setColor(255, 255, 255);
            break;
      }
      for (int i = 0; i < particleCount; i++) {
         if (particleActive[i]) {
            int j = i << 1;
            // 把粒子坐标卷回到区域内
            int k;
            // These loops step by whole area widths and heights until the point lies in [left,
            // left + width) and [top, top + height).
            for (k = areaLeft + (particlePos[j] >> 4) - cameraX; k < areaLeft; k += areaWidth) {
            }
            for (; k >= areaLeft + areaWidth; k -= areaWidth) {
            }
            int l;
            for (l = areaTop + (particlePos[j + 1] >> 4) - cameraY; l < areaTop; l += areaHeight) {
            }
            for (; l >= areaTop + areaHeight; l -= areaHeight) {
            }
            switch (weatherType) {
               case 1:
                  // Line length scales with slot number: the velocity times 3 to 6, then >> 4.
                  g.drawLine(k, l, k + ((particleVel[j] * ((i & 3) + 3)) >> 4),
                          l + ((particleVel[j + 1] * ((i & 3) + 3)) >> 4));
                  break;
               case 2:
                  // Dots are 3 or 4 pixels across, alternating by index.
                  g.fillArc(k, l, (i & 1) + 3, (i & 1) + 3, 0, 360);
                  break;
            }
         }
      }
      if (burstFlag) {
         burstFlag = false;
      }
   }

   /**
    * Opens tile tx when conditionsMet differs from inverted and closes it otherwise. A tag-6 tile
    * that is open stays open while any live unit or any object not in stage 3 still hits it, as
    * found by findHitTile.
    */
   public final void updateTileState(boolean conditionsMet, int tx, boolean inverted) {
      if (keyCheck14 != SplashCanvas.keyWords[14]) {
         return;
      }
      // Met and not inverted, or unmet and inverted, opens the tile.
      if (!conditionsMet ? inverted : !inverted) {
         (TileMap.tiles[tx]).frameIndex = 1;
      } else if (((TileMap.tiles[tx]).tag == 6) && ((TileMap.tiles[tx]).frameIndex == 1)) {
         // 仍有单位或物体压在该块上时保持打开
         (TileMap.tiles[tx]).frameIndex = 0;
         // The tile is closed first and only reopened if something still stands on it.
         for (int w = 0; w < TileMap.units.length; ++w) {
            if ((TileMap.units[w]).alive) {
               if (TileMap.findHitTile(((TileMap.units[w]).pixelX), ((TileMap.units[w]).pixelY), ((TileMap.units[w]).hitboxW), ((TileMap.units[w]).hitboxH), true) == tx) {
                  (TileMap.tiles[tx]).frameIndex = 1;
                  return;
               }
            }
         }
         for (int w = 0; w < TileMap.objects.length; ++w) {
            if (((TileMap.objects[w]).stage != 3)) {
               if (TileMap.findHitTile(((TileMap.objects[w]).posX), ((TileMap.objects[w]).posY), ((TileMap.objects[w]).spriteWidth), ((TileMap.objects[w]).spriteHeight), true) == tx) {
                  (TileMap.tiles[tx]).frameIndex = 1;
                  return;
               }
            }
         }
      } else {
         (TileMap.tiles[tx]).frameIndex = 0;
      }
   }
  
   /**
    * Returns 1 if tile tx is occupied, else 0. For tags 1 and 7 it checks for a player in states 5
    * to 8 on the neighbouring tile, or an object of kind 10 or 11 hitting tx; for other tags it
    * checks for a live unit on tx or an object of kind 7 or 8 with its foot on tx.
    */
   public final int checkTileOccupied(int tx) {
      if (keyCheck16 != SplashCanvas.keyWords[16]) {
         return 0;
      }
      if (((TileMap.tiles[tx]).tag == 1) || ((TileMap.tiles[tx]).tag == 7)) {
         // State 5 needs the player on the right neighbour (tx + 1), 6 on the left, 7 on the tile
         // below and 8 on the tile above.
         if (player.state == 5 && player.tileIndex == tx + 1
                 || player.state == 6 && player.tileIndex == tx - 1
                 || player.state == 7 && player.tileIndex == tx + TileMap.mapWidth
                 || player.state == 8 && player.tileIndex == tx - TileMap.mapWidth) {
            return 1;
         }
         for (int j = 0; j < TileMap.objects.length; ++j) {
            if (((TileMap.objects[j]).stage != 3)) {
               if (((TileMap.objects[j]).kind == 10) || ((TileMap.objects[j]).kind == 11)) {
                  if ((TileMap.objects[j]).hitTile == tx) {
                     return 1;
                  }
               }
            }
         }
      } else {
         for (int j = 0; j < TileMap.units.length; ++j) {
            if ((TileMap.units[j]).alive) {
               if ((TileMap.units[j]).tileIndex == tx) {
                  return 1;
               }
            }
         }
         for (int j = 0; j < TileMap.objects.length; ++j) {
            if (((TileMap.objects[j]).stage != 3)) {
               if (((TileMap.objects[j]).kind == 7) || ((TileMap.objects[j]).kind == 8)) {
                  if ((TileMap.objects[j]).footTile == tx) {
                     return 1;
                  }
               }
            }
         }
      }
      return 0;
   }
  
   /**
    * Updates group g's conditions and returns 1 when the group is satisfied, driving every member
    * tile open or closed to match. n counts the active conditions seen so far, so n != w means an
    * earlier condition is inactive.
    */
   public final int updateGroup(int diff, int g) {
      if (keyCheck16 != SplashCanvas.keyWords[16]) {
         return 0;
      }
      int n = 0;
      for (int w = 0; w < groupConditions[g].length; ++w) {
          // An active condition with a hold time accumulates diff until [4] << 10 ms (e.g. 3 gives
          // 3072), then drops back to inactive so it is checked again.
          if ((groupConditions[g][w][4] != 0) && (groupConditions[g][w][0] == 1)) {
            (groupConditions[g])[w][3] += diff;
            if ((groupConditions[g])[w][3] >= ((groupConditions[g][w][4]) << 10)) {
               (groupConditions[g])[w][3] = 0;
               (groupConditions[g])[w][0] = 0;
            }
         } else {
            (groupConditions[g])[w][3] = 0;
         }
         // Re-checks a condition when it is inactive, when its own flag [1] is 1, or when group
         // bit 1 is set and an earlier condition is inactive.
         if (((groupConditions[g])[w][0] == 0) || ((groupConditions[g][w][1]) == 1) || ((((groups[g][1]) & 1) != 0) && (n != w))) {
            (groupConditions[g])[w][0] = checkTileOccupied((groupConditions[g][w][2]));
            if ((groupConditions[g])[w][0] != 0) {
               // With group bits 1 and 2 both set, a condition met out of order resets every
               // earlier condition.
               if (((((groups[g][1]) & 1) != 0) && (((groups[g][1]) & 2) != 0)) && (n != w)) {
                  for (int x = 0; x < w; ++x) {
                     (groupConditions[g])[x][0] = 0;
                  }
               }
               (TileMap.tiles[((groupConditions[g][w][2]))]).frameIndex = 1;
            } else {
               (TileMap.tiles[((groupConditions[g][w][2]))]).frameIndex = 0;
            }
         }
         // Counts every active condition, whether or not it was re-checked this frame.
         if ((groupConditions[g][w][0]) != 0) {
            ++n;
         }
      }
      // Satisfied when at least one condition is active and either all are active or group bit 4
      // is set.
      if ((n != 0) && ((n == groupConditions[g].length) || (((groups[g][1]) & 4) != 0))) {
         for (int w = 0; w < (groupMembers[g].length / 2); ++w) {
            updateTileState(true, (groupMembers[g][(w << 1) + 0]), (groupMembers[g][(w << 1) + 1]) != 0);
         }
          return 1;
      } else {
         for (int w = 0; w < (groupMembers[g].length / 2); ++w) {
            updateTileState(false, (groupMembers[g][(w << 1) + 0]), (groupMembers[g][(w << 1) + 1]) != 0);
         }
          return 0;
      }

   }

   /**
    * Stores each group's result in groups[w][0], in group order, once per frame.
    */
   public final void updateGroups(int diff) {
      if (keyCheck15 != SplashCanvas.keyWords[15]) {
         return;
      } else {
         for (int w = 0; w < groups.length; ++w) {
            groups[w][0] = (short) updateGroup(diff, w);
         }
      }
   }

   /**
    * Each guarded method compares one of these values with the matching SplashCanvas.keyWords
    * entry and returns early (with 0 or false where it returns a value) when they differ.
    */
   public static int keyCheck14 = 59741;
   public static int keyCheck15 = 24594;
   public static int keyCheck16 = 8259;
   public static int keyCheck17 = 30751;

}
