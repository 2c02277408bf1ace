/*
 * Loads and tears down game maps, spawns their units, and saves and restores the whole game state
 * in a record store; it also holds helpers that draw window frames, text and numbers. startLevel
 * drives loading: it calls loadMap, which clears the previous stage through clearStage, parses a
 * /resmapN.bin resource into the shared Game arrays and loads any missing sprite and frame sets
 * into the Canvas. startLevel then places the player and spawns units. saveGame writes one record
 * whose field order loadGame reads back exactly, and loadGame calls startLevel in restore mode
 * before reading the saved units. The drawing helpers decode the packed frame parts and tile info
 * tables held by the Canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {

  /**
   * Package-visible so other classes can reach the canvas that owns every sprite, frame and tile
   * table used here.
   */
  Canvas canvas;
  /**
   * Methods that take their own Game argument are given this same instance by the calls in this
   * class.
   */
  private Game game;
  
  public SaveManager(Canvas canvas, Game game) {
    this.canvas = canvas;
    this.game = game;
  }

  /**
   * Frees everything tied to the current map so the next one can load into the same Game arrays;
   * loadMap calls it before any reading.
   */
  final void clearStage(Game game) {
    // Emptying the draw list, NPC list and the player's move queue first drops the references to
    // old units before the collection runs.
    game.drawList.removeAllElements();
    game.npcs.removeAllElements();
    game.player.moveQueue.removeAllElements();
    System.gc();
    // Runs while tileIds still holds the old map's ids, because tileIds is nulled a few lines
    // below.
    canvas.updateTiles(game.tileIds, 0);
    try {
      // digitSprites is filled only by the map 0 branch of loadMap, so a non-empty set marks that
      // the map 0 sprite sets are loaded and can be released with mode 2.
      if (canvas.digitSprites.size() > 0) {
        canvas.updateSprites(canvas.terrainSprites, 2);
        canvas.updateSprites(canvas.digitSprites, 2);
        canvas.updateSprites(canvas.spriteSet3, 2);
        canvas.updateSprites(canvas.spriteSet12, 2);
        canvas.updateSprites(canvas.spriteSet13, 2);
        canvas.updateSprites(canvas.spriteSet14, 2);
      } 
    } catch (Exception e) {
    }
    // Nulling these arrays lets the second gc reclaim the old map before the new resource is read.
    game.tileIds = null;
    game.mapHeader = null;
    game.bitMasks = null;
    game.overlayTiles = null;
    game.scriptData = null;
    game.scriptCode = null;
    game.mapCells = null;
    System.gc();
  }
  
  /**
   * Reads map number index and rebuilds stage state from it; flag is not read. Returns false only
   * when resource table 5 is missing or the index is out of range. Once that check passes it
   * returns true, even when the reads below throw and their exceptions are swallowed.
   */
  private boolean loadMap(int index, Game game, boolean flag) {
    this.game.statusText = "";
    this.game.statusTimer = 0;
    // The status text, menu, tick count and view are reset before clearStage, so nothing from the
    // old map survives the load.
    game.menu = null;
    clearStage(game);
    canvas.tickCount = 0;
    this.game.resetView();
    if (canvas.resourceTable[5] != null && index >= 0 && index < canvas.resourceTable[5].length) {
      String filename = "/resmap" + index + ".bin";
      // The loading screen is updated only when a loading level is set and no overlay is shown.
      // Progress is raised to at least 10, and a random hint is picked if none is set.
      if (Canvas.loadingLevel >= 1 && canvas.overlayId == -1) {
        if (canvas.loadProgress < 10)
          canvas.loadProgress = 10; 
        if (canvas.loadingHint == 0)
          canvas.loadingHint = this.game.randomRange(55, 72); 
        canvas.repaintLoading();
      } 
      System.gc();
      // The resource must list its sections in exactly the order read below, because each read
      // consumes the stream position that the next one depends on.
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filename));
      try {
        try {
          // The leading UTF string is read only to skip it.
          is.readUTF();
          game.tileIds = (short[])Canvas.readArray(is, 0, 2);
          String[] baseTexts = (String[])Canvas.readArray(is, 0, 0);
          int[] baseValues = (int[])Canvas.readArray(is, 0, 1);
          // The 12 header bytes are used later as follows: bytes 10 and 11 are the map origin,
          // bytes 6 to 9 scale the view extent, and bytes 3 and 4 are the shift counts used to
          // unpack cells in startLevel.
          game.mapHeader = new byte[12];
          is.readFully(game.mapHeader);
          game.mapOrigin[0] = game.mapHeader[10];
          game.mapOrigin[1] = game.mapHeader[11];
          game.bitMasks = (int[])Canvas.readArray(is, 5, 1);
          short extraCount = is.readShort();
          // The overlay count is stored in pairs, so a count of 3 reads 6 shorts. A count of zero
          // or below leaves overlayTiles null, as clearStage set it.
          if (extraCount > 0)
            game.overlayTiles = (short[])Canvas.readArray(is, extraCount << 1, 2); 
          // List 0 and list 1 are stored the same way. List 1 holds the map's unit sprites:
          // startLevel and findSlotOfType index it by slot.
          for (int list = 0; list < 2; list++) {
            short count = is.readShort();
            game.spriteLists[list] = new short[count];
            for (int j = 0; j < count; j++) {
              game.spriteLists[list][j] = is.readByte();
              // ids are stored as unsigned bytes
              if (game.spriteLists[list][j] < 0)
                game.spriteLists[list][j] = (short)(game.spriteLists[list][j] + 256); 
            } 
          } 
          short sectionCount = is.readShort();
          // Slot 0 of both script tables holds the base texts and values read earlier, so section
          // s of the file lands in slot s + 1.
          game.scriptData = new String[sectionCount + 1][];
          game.scriptCode = new int[sectionCount + 1][];
          game.scriptData[0] = baseTexts;
          if (index == 0) {
            game.spawnPoints = null;
            game.spawnPoints = new byte[6];
            // layouts past the fixed ones are re-rolled among the variants of their group
            if (Game.layoutIndex > canvas.fixedLayoutCount) {
              int group = (Game.layoutIndex - canvas.fixedLayoutCount - 1) / canvas.layoutVariants;
              Game.layoutIndex = (byte)(canvas.fixedLayoutCount + 1 + group * canvas.layoutVariants + this.game.random(canvas.layoutVariants));
            } 
            // The six spawn bytes come from the comma-less fields of the base text at the chosen
            // layout, read field by field with Canvas.getField. They form three x,y pairs that the
            // enemy loop below reads as spawnPoints[c*2] and spawnPoints[c*2+1].
            for (int k = 0; k < game.spawnPoints.length; k++)
              game.spawnPoints[k] = (byte)Integer.parseInt(Canvas.getField(game.scriptData[0][Game.layoutIndex], k)); 
          } 
          game.scriptCode[0] = baseValues;
          for (int section = 0; section < sectionCount; section++) {
            game.scriptData[section + 1] = (String[])Canvas.readArray(is, 0, 0);
            game.scriptCode[section + 1] = (int[])Canvas.readArray(is, 0, 1);
          } 
          byte cols = is.readByte();
          byte rows = is.readByte();
          game.mapCells = new int[rows][];
          // Each row reads exactly cols ints, so mapCells is a rows by cols grid indexed [y][x].
          for (int row = 0; row < rows; row++)
            game.mapCells[row] = (int[])Canvas.readArray(is, cols, 1); 
          // Example: with 10 cols, 8 rows, header[6] = 16 and header[9] = 8, viewInfo[8] = 10*16 +
          // 8*8 = 224. Both extents are summed from both dimensions.
          game.viewInfo[8] = (short)(cols * game.mapHeader[6] + rows * game.mapHeader[9]);
          game.viewInfo[9] = (short)(rows * game.mapHeader[8] + cols * game.mapHeader[7]);
          game.viewInfo[10] = cols;
          game.viewInfo[11] = rows;
        } catch (Exception exception) {}
        is.close();
        // Map 0 resets per-visit state: items, events and battle stats, and enemies built from the
        // spawn pairs read above.
        if (index == 0) {
          this.game.eventRunning = false;
          this.game.eventQueued = false;
          this.game.itemSlots = null;
          this.game.itemSlots = new byte[3][5];
          this.game.eventDone = false;
          this.game.itemCount = 0;
          this.game.battleStats = null;
          this.game.battleStats = new int[5];
          for (int c = 0; c < game.enemies.length; c++) {
            // An x spawn value of 0 means that enemy slot stays empty and is not added to the NPC
            // list.
            if (game.spawnPoints[c * 2] == 0) {
              game.enemies[c] = null;
            } else {
              game.enemies[c] = new Unit(game);
              game.enemies[c].allocate(true);
              game.placeEnemy(game.enemies[c], game.spawnPoints[c * 2], game.spawnPoints[c * 2 + 1], c);
              game.enemies[c].active = true;
              game.npcs.addElement(game.enemies[c]);
            } 
          } 
          byte formation = 0;
          // Placement depends on how many members are active. With one active member it gets
          // formation 4. With two, the first gets 5 and the second 3. Otherwise slot 0 gets 4,
          // slot 1 gets 5 and the rest get 3. Example: active slots 1 and 2 give 5 then 3.
          for (int m = 0; m < game.party.length; m++) {
            if (game.party[m].active) {
              game.party[m].homeSlot = (byte)m;
              if (countActive() == 1) {
                Game.setFormation(game.party[m], 4);
              } else if (countActive() == 2) {
                if (formation == 0) {
                  Game.setFormation(game.party[m], 5);
                  formation = 5;
                } else {
                  Game.setFormation(game.party[m], 3);
                } 
              } else if (m == 0) {
                Game.setFormation(game.party[m], 4);
              } else if (m == 1) {
                Game.setFormation(game.party[m], 5);
              } else {
                Game.setFormation(game.party[m], 3);
              } 
              game.placeMember(game.party[m], game.party[m].attrs[24]);
              game.party[m].updateFrame(0, 0, 0);
              // A dead member is put into action 10 after its frame is reset. Stat 14 and the
              // effect timer are cleared for every active member.
              if (game.party[m].isDead())
                game.party[m].setAction(0, 0, 10); 
              game.party[m].stats[14] = 0;
              game.party[m].effectTimer = 0;
            } 
          } 
        } 
        // Set 18 is reloaded on every call. The other shared sets load only while empty, so
        // clearLists or clearStage must empty them to force a reload.
        canvas.loadSprites(18, canvas.spriteSet18, false);
        if (canvas.spriteSet20.size() == 0)
          canvas.loadSprites(20, canvas.spriteSet20, false); 
        if (canvas.spriteSet4.size() == 0)
          canvas.loadSprites(4, canvas.spriteSet4, false); 
        if (canvas.spriteSet9.size() == 0)
          canvas.loadSprites(9, canvas.spriteSet9, false); 
        if (canvas.spriteSet10.size() == 0)
          canvas.loadSprites(10, canvas.spriteSet10, false); 
        if (canvas.spriteSet7.size() == 0)
          canvas.loadSprites(7, canvas.spriteSet7, false); 
        if (canvas.spriteSet8.size() == 0)
          canvas.loadSprites(8, canvas.spriteSet8, false); 
        // The map 0 sets are loaded only here. This is why clearStage tests digitSprites to decide
        // whether to release them.
        if (this.game.mapId == 0) {
          if (canvas.spriteSet3.size() == 0)
            canvas.loadSprites(3, canvas.spriteSet3, false); 
          canvas.loadSprites(5, canvas.digitSprites, false);
          // The terrain sheet depends on the theme. A theme outside 0 to 3 loads no terrain
          // sprites.
          switch (this.game.theme) {
            case 0:
              canvas.loadSprites(15, canvas.terrainSprites, false);
              break;
            case 1:
              canvas.loadSprites(6, canvas.terrainSprites, false);
              break;
            case 2:
              canvas.loadSprites(16, canvas.terrainSprites, false);
              break;
            case 3:
              canvas.loadSprites(17, canvas.terrainSprites, false);
              break;
          } 
          canvas.loadSprites(12, canvas.spriteSet12, false);
          canvas.loadSprites(13, canvas.spriteSet13, false);
          canvas.loadSprites(14, canvas.spriteSet14, false);
        } 
        if (canvas.frameSet0.size() == 0)
          canvas.loadFrames(0, canvas.frameSet0); 
        if (canvas.frameSet1.size() == 0)
          canvas.loadFrames(1, canvas.frameSet1); 
        if (canvas.frameSet2.size() == 0)
          canvas.loadFrames(2, canvas.frameSet2); 
        if (canvas.frameSet6.size() == 0)
          canvas.loadFrames(6, canvas.frameSet6); 
        if (canvas.frameSet4.size() == 0)
          canvas.loadFrames(4, canvas.frameSet4); 
        if (canvas.frameSet7.size() == 0)
          canvas.loadFrames(7, canvas.frameSet7); 
        if (canvas.frameSet5.size() == 0)
          canvas.loadFrames(5, canvas.frameSet5); 
        // Counts, for each tile image, how many parts of the map's list 1 sprites use it (needed)
        // and how many parts of live units use it (used). Images counted in needed but never in
        // used are marked in unused.
        if (index == 0) {
          // drop tile images that only unused map sprites need
          short[] needed = new short[canvas.tileImages.length];
          for (int s = 0; s < game.spriteLists[1].length; s++) {
            short spriteId = game.spriteLists[1][s];
            for (int f = 0; f < (canvas.spriteFrames[spriteId]).length; f++) {
              for (int p = 0; p < (canvas.spriteFrames[spriteId][f]).length; p++) {
                for (int q = 0; q < (canvas.frameParts[canvas.spriteFrames[spriteId][f][p]]).length; q++) {
                  // The tile id comes from bits 20 to 30 of a packed part. tileInfo[2 * tile] >>>
                  // 24 gives the image index that the counting arrays are indexed by.
                  int tile = canvas.frameParts[canvas.spriteFrames[spriteId][f][p]][q] >> 20 & 0x7ff;
                  needed[canvas.tileInfo[tile << 1] >>> 24]++;
                } 
              } 
            } 
          } 
          short[] used = new short[canvas.tileImages.length];
          for (int c = 0; c < game.enemies.length; c++) {
            if (game.enemies[c] != null)
              game.countUnitTiles(game.enemies[c], used); 
          } 
          for (int m = 0; m < game.party.length; m++) {
            if (game.party[m].active)
              game.countUnitTiles(game.party[m], used); 
          } 
          short[] unused = new short[canvas.tileImages.length];
          for (int t = 0; t < needed.length; t++) {
            if (needed[t] > 0 && used[t] == 0)
              unused[t] = (short)(unused[t] + 1); 
          } 
          // Each tileIds entry is used as an image index here. An entry that points to a marked
          // image is set to -1 before the tiles are handed to updateTiles with mode 3.
          for (int t = 0; t < game.tileIds.length; t++) {
            if (unused[game.tileIds[t]] > 0)
              game.tileIds[t] = -1; 
          } 
        } 
        canvas.updateTiles(game.tileIds, 3);
        // loadProgress is -1 when no loading screen is active. Otherwise the screen shows 100
        // once, then the hint and progress are reset so the next load starts clean.
        if (canvas.loadProgress != -1) {
          canvas.loadProgress = 100;
          canvas.repaintLoading();
          canvas.loadingHint = 0;
          canvas.loadProgress = -1;
        } 
      } catch (Exception exception) {}
      return true;
    } 
    return false;
  }

  /**
   * Counts party members flagged active, dead or alive. The formation choice in loadMap depends on
   * this count.
   */
  private byte countActive() {
    byte active = 0;
    for (int i = 0; i < game.party.length; i++) {
      if (game.party[i].active)
        active = (byte)(active + 1); 
    } 
    return active;
  }

  /**
   * Counts active members that are not dead. Inactive slots never count, so countAlive plus
   * countDead equals countActive.
   */
  protected final byte countAlive() {
    byte alive = 0;
    for (int i = 0; i < game.party.length; i++) {
      if (game.party[i].active && !game.party[i].isDead())
        alive = (byte)(alive + 1); 
    } 
    return alive;
  }
  
  /**
   * Counts active members that are dead. Inactive slots are skipped just as in countAlive.
   */
  protected final byte countDead() {
    byte dead = 0;
    for (int i = 0; i < game.party.length; i++) {
      if (game.party[i].active && game.party[i].isDead())
        dead = (byte)(dead + 1); 
    } 
    return dead;
  }
  
  /**
   * Releases the HUD and two shared sprite sets, and empties every frame set. The size() == 0
   * checks in loadMap then reload them on the next map.
   */
  protected final void clearLists() {
    canvas.updateSprites(canvas.hudSprites, 0);
    canvas.updateSprites(canvas.spriteSet4, 0);
    canvas.updateSprites(canvas.spriteSet3, 0);
    canvas.frameSet0.removeAllElements();
    canvas.frameSet1.removeAllElements();
    canvas.frameSet2.removeAllElements();
    canvas.frameSet6.removeAllElements();
    canvas.frameSet4.removeAllElements();
    canvas.frameSet7.removeAllElements();
    canvas.frameSet5.removeAllElements();
  }
  
  /**
   * Switches to map mapId and returns whether it loaded. A negative spawnX keeps the player's
   * current position and only swaps its sprite data. fromSave skips the first-visit flags and cell
   * spawning, because loadGame restores those units from the save record.
   */
  public final boolean startLevel(int mapId, int spawnX, int spawnY, 
  int dir, boolean fromSave) {
  
    // game.mapId still holds the previous map here, so transition 10 is set only when leaving a
    // map other than 0 during chapters 0 and 1.
    if (game.chapter < 2 && game.mapId != 0)
      canvas.transition = 10; 
    canvas.stageChanged = true;
    game.mapId = (byte)mapId;
    canvas.specialSlot = 0;
    // The failure message is canvas message 9 with the map number filled in. loadFailed tells
    // callers that the stage was left cleared.
    if (!loadMap(mapId, game, true)) {
      TextDialog.getInstance(game).show(Canvas.format(canvas.messages[9], new String[] { String.valueOf(mapId) }), null, 0);
      game.loadFailed = true;
      return false;
    } 
    // specialSlot stays 0 during the load and is then set to the list 1 slot found by
    // findSlotOfType, or -1 if there is none.
    canvas.specialSlot = findSlotOfType(52);
    game.mapOrigin[0] = game.mapHeader[10];
    game.mapOrigin[1] = game.mapHeader[11];
    game.accessVar(2, mapId, true);
    game.globals[2] = 0;
    // The first sprite in list 1 is the player's sprite on every map except map 0.
    if (game.mapId != 0 && game.spriteLists[1].length > 0) {
      short spriteId = game.spriteLists[1][0];
      if (spawnX >= 0) {
        game.player.placeOnMap(spawnX, spawnY, canvas.spriteFrames[spriteId], canvas.spriteFlags[spriteId], 0, spriteId);
        game.player.updateFrame(dir, dir, 0);
      } else {
        game.player.animFrames = canvas.spriteFrames[spriteId];
        game.player.statBits = canvas.spriteFlags[spriteId];
      } 
    } 
    if (!fromSave) {
      // On the first visit mapFlags gets one byte per script section plus one, all set to 1, and
      // accessVar receives 2. On a revisit the saved flags are kept and accessVar receives 1.
      if (game.mapFlags[mapId] == null) {
        game.mapFlags[mapId] = new byte[game.scriptCode.length + 1];
        for (int i = 0; i < game.mapFlags[mapId].length; i++)
          game.mapFlags[mapId][i] = 1; 
        game.accessVar(0, 2, true);
      } else {
        game.accessVar(0, 1, true);
      } 
      if (game.mapId != 0) {
        for (int y = 0; y < game.mapCells.length; y++) {
          for (int x = 0; x < game.mapCells[y].length; x++) {
            // Each cell packs a unit field and a tag field. Their shifts come from header bytes 3
            // and 4 and their masks from bitMasks 2 and 3. Example: shift 8, mask 0xff and cell
            // 0x0305 give unit 3.
            int unit = game.mapCells[y][x] >> game.mapHeader[3] & game.bitMasks[2];
            int tag = game.mapCells[y][x] >> game.mapHeader[4] & game.bitMasks[3];
            if (unit > 0 || tag > 0) {
              int flags = 0;
              short[][] frames = null;
              boolean fullData = true;
              if (unit > 0) {
                // Unit numbers are 1-based into list 1, so unit 3 uses spriteLists[1][2]. A cell
                // with a tag but no unit spawns a unit with no frames.
                unit = game.spriteLists[1][unit - 1];
                flags = canvas.spriteFlags[unit];
                frames = canvas.spriteFrames[unit];
              } 
              // Units with no frames, or whose type field (flag bits 4 to 9) is 50, are allocated
              // without full data.
              if (frames == null || (flags >> 4 & 0x3f) == 50)
                fullData = false; 
              Unit npc = new Unit(game);
              npc.allocate(fullData);
              npc.placeOnMap(x, y, frames, flags, tag, unit);
              game.npcs.addElement(npc);
            } 
          } 
        } 
      } 
    } 
    // The renderer is created once and reused across maps. Only its effects are reset for each
    // stage.
    if (game.mapRenderer == null)
      game.mapRenderer = new MapRenderer(game); 
    game.mapRenderer.resetEffects();
    game.prepareStage();
    if (game.mapId == 0 && game.panels.size() == 0) {
      GamePanel panel = new GamePanel(game);
      panel.setType(3);
      game.panels.addElement(panel);
    } 
    // A fresh paralyzed effect unit is made on every load, so nothing from the previous map
    // carries over into effects.
    game.effectUnit = new Unit(game);
    game.effectUnit.allocate(false);
    game.effectUnit.paralyzed = true;
    return true;
  }

  /**
   * Returns the first list 1 slot whose sprite type field (flag bits 4 to 9) equals 52, or -1 if
   * there is none. It must run after loadMap has filled list 1.
   */
  private byte findSlotOfType(int type) {
    for (int slot = 0; slot < game.spriteLists[1].length; slot++) {
      short spriteId = game.spriteLists[1][slot];
      if ((canvas.spriteFlags[spriteId] >> 4 & 0x3f) == 52)
        return (byte)slot; 
    } 
    return -1;
  }
  
  /**
   * Restores the game from the record store named storePrefix plus slot and returns true only if
   * the level restarted and every read after it succeeded. Each read must mirror the matching
   * write in saveGame in order and size, since the record has no field tags.
   */
  final boolean loadGame(int slot) {
    canvas.loadProgress = 1;
    canvas.loadingHint = game.randomRange(55, 72);
    canvas.repaintLoading();
    // The menu sprite sets are released and the game is reset before any read, so the restore
    // starts from empty state.
    canvas.updateSprites(canvas.menuSprites, 2);
    canvas.updateSprites(canvas.menuTextSprites, 2);
    canvas.updateSprites(canvas.menuBackground, 2);
    canvas.updateSprites(canvas.spriteSet18, 2);
    game.resetGame();
    boolean ok = false;
    try {
      game.loading = true;
      RecordStore rs = RecordStore.openRecordStore(game.storePrefix + slot, true);
      // Record ids start at 1. The loop skips empty or deleted ids and breaks after the first
      // record it parses, which matches the single record saveGame adds.
      for (int i = 1; i < rs.getNextRecordID(); i++) {
        if (rs.getRecordSize(i) > 0) {
          byte[] record = rs.getRecord(i);
          if (record != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream stream = new DataInputStream(bais);
            try {
              game.globals = (int[])Canvas.readArray(stream, 0, 1);
              canvas.saveName = stream.readUTF();
              // Each map's flag array is stored as a length byte followed by its bytes. A length
              // of 0 stands for a map that has never been visited.
              for (int j = 0; j < game.mapFlags.length; j++) {
                byte len = stream.readByte();
                if (len == 0) {
                  game.mapFlags[j] = null;
                } else {
                  game.mapFlags[j] = new byte[len];
                  stream.read(game.mapFlags[j]);
                } 
              } 
              stream.read(game.switches);
              stream.read(game.inventory);
              for (int j = 0; j < game.records.length; j++)
                game.records[j] = stream.readInt(); 
              // loadFailed is cleared before the player is rebuilt, because startLevel sets it
              // only on failure.
              game.loadFailed = false;
              game.player = new BuildQueue(game);
              game.player.load(stream);
              game.player.gold = stream.readInt();
              game.player.experience = stream.readInt();
              game.player.level = stream.readByte();
              game.player.skillPoints = stream.readByte();
              game.player.statPoints = stream.readByte();
              game.player.playTime = stream.readInt();
              game.player.chapterFlag = stream.readByte();
              game.party = null;
              game.party = new BuildQueue[3];
              for (int j = 0; j < game.party.length; j++) {
                game.party[j] = new BuildQueue(game);
                game.party[j].load(stream);
              } 
              Game.mode = stream.readByte();
              Game.layoutIndex = stream.readByte();
              game.chapter = stream.readByte();
              game.mapId = stream.readByte();
              canvas.options[21] = stream.readByte();
              // Passing -1 for the spawn keeps the player position just loaded. fromSave true
              // keeps startLevel from spawning cell units, which are read from the record next.
              if (startLevel(game.mapId, -1, -1, 0, true)) {
                short unitCount = stream.readShort();
                for (int j = 0; j < unitCount; j++) {
                  Unit unit = new Unit(game);
                  game.npcs.addElement(unit);
                  unit.load(stream);
                  // Frames are attached again from spriteId. A negative id leaves the unit without
                  // frames.
                  if (unit.spriteId >= 0)
                    unit.animFrames = canvas.spriteFrames[unit.spriteId]; 
                } 
                for (int j = 0; j < game.party.length; j++) {
                  for (int k = 0; k < (game.party[j].slots).length; k++)
                    stream.read((game.party[j]).slots[k]); 
                } 
                // Each temporary flag is stored as a fixed 2-byte entry and each equipment entry
                // as 14 bytes, after a byte count. Player items use 3 bytes and skill rows 8,
                // while party skill rows use 3, matching saveGame.
                byte len = stream.readByte();
                for (int j = 0; j < len; j++) {
                  byte[] bytes = new byte[2];
                  stream.read(bytes);
                  canvas.tempFlags.addElement(bytes);
                } 
                len = stream.readByte();
                game.player.equipment = new Vector(len);
                for (int k = 0; k < len; k++) {
                  byte[] bytes = new byte[14];
                  stream.read(bytes);
                  game.player.equipment.addElement(bytes);
                } 
                len = stream.readByte();
                game.player.items = new byte[len][3];
                for (int j = 0; j < game.player.items.length; j++)
                  stream.read(game.player.items[j]); 
                len = stream.readByte();
                game.player.skillLevels = new byte[len][8];
                for (int k = 0; k < game.player.skillLevels.length; k++)
                  stream.read(game.player.skillLevels[k]); 
                for (int j = 0; j < game.party.length; j++) {
                  len = stream.readByte();
                  game.party[j].skillLevels = new byte[len][3];
                  for (int k = 0; k < game.party[j].skillLevels.length; k++)
                    stream.read(game.party[j].skillLevels[k]); 
                } 
                Game.autoMode = stream.readBoolean();
                // records[8] is raised once for each load or save that happens on a different date
                // from the stored session stamp, and the stamp is then updated. saveGame uses the
                // same rule.
                if (game.sessionStamp[0] != canvas.sessionYear || game.sessionStamp[1] != canvas.sessionMonth || game.sessionStamp[2] != canvas.sessionDay) {
                  game.records[8] = game.records[8] + 1;
                  game.sessionStamp[0] = canvas.sessionYear;
                  game.sessionStamp[1] = canvas.sessionMonth;
                  game.sessionStamp[2] = canvas.sessionDay;
                } 
                canvas.cursorRow = stream.readByte();
                canvas.cursorCol = stream.readByte();
                // Setting the cursor to -1 first and then to the saved position makes the restore
                // go through setCursor twice rather than relying on the raw fields alone.
                canvas.setCursor(-1, 0);
                canvas.setCursor(canvas.cursorRow, canvas.cursorCol);
                int gameState = stream.readInt();
                short[] point = new short[2];
                // The camera is centred on the tile in front of the player: its tile coordinates
                // plus the offset for its facing, attrs[9]. Example: a player at 5,7 with offset
                // 0,1 targets tile 5,8.
                game.tileToPixel(
                  game.player.attrs[0] + (Game.directionOffsets[game.player.attrs[9]])[0], 
                  game.player.attrs[1] + (Game.directionOffsets[game.player.attrs[9]])[1], 
                  point);
                game.cameraX = point[0];
                game.cameraY = point[1];
                game.centerView(game.cameraX, game.cameraY, false, true);
                // The draw list is rebuilt from the player and every restored NPC, because
                // startLevel cleared it and fromSave skipped spawning.
                game.drawList.removeAllElements();
                game.addDrawable(game.player);
                for (int m = 0; m < game.npcs.size(); m++)
                  game.addDrawable((Unit)game.npcs.elementAt(m)); 
                // The saved game state value is applied last, after the map, units and camera are
                // all in place.
                game.accessVar(0, gameState, true);
                ok = true;
              } 
            } catch (Exception exception) {}
            stream.close();
            break;
          } 
        } 
      } 
      rs.closeRecordStore();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return ok;
  }
  
  /**
   * Writes the whole game state as one record in store storePrefix plus slot and returns true once
   * the record is added. The write order here defines the layout that loadGame reads.
   */
  final boolean saveGame(int slot) {
    if (game.sessionStamp[0] != canvas.sessionYear || game.sessionStamp[1] != canvas.sessionMonth || game.sessionStamp[2] != canvas.sessionDay) {
      game.records[8] = game.records[8] + 1;
      game.sessionStamp[0] = canvas.sessionYear;
      game.sessionStamp[1] = canvas.sessionMonth;
      game.sessionStamp[2] = canvas.sessionDay;
    } 
    // prepareSave runs before any field is written, so the values below are taken after it.
    game.prepareSave();
    boolean ok = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(baos);
    try {
      try {
        Canvas.writeArray(stream, game.globals, 1);
        stream.writeUTF(canvas.saveName);
        // A null flag array is written as a lone 0 byte. Otherwise the length byte is followed by
        // the bytes, and loadGame reads a 0 back as null.
        for (int j = 0; j < game.mapFlags.length; j++) {
          if (game.mapFlags[j] == null) {
            stream.writeByte(0);
          } else {
            stream.writeByte(game.mapFlags[j].length);
            stream.write(game.mapFlags[j]);
          } 
        } 
        stream.write(game.switches);
        stream.write(game.inventory);
        for (int j = 0; j < game.records.length; j++)
          stream.writeInt(game.records[j]); 
        game.player.save(stream);
        stream.writeInt(game.player.gold);
        stream.writeInt(game.player.experience);
        stream.writeByte(game.player.level);
        stream.writeByte(game.player.skillPoints);
        stream.writeByte(game.player.statPoints);
        stream.writeInt(game.player.playTime);
        stream.writeByte(game.player.chapterFlag);
        for (int j = 0; j < game.party.length; j++)
          game.party[j].save(stream); 
        stream.writeByte(Game.mode);
        stream.writeByte(Game.layoutIndex);
        stream.writeByte(game.chapter);
        stream.writeByte(game.mapId);
        stream.writeByte(canvas.options[21]);
        // The NPC count is written as a short, and each unit then writes itself. loadGame reads
        // them back after startLevel, in the same order.
        stream.writeShort(game.npcs.size());
        for (int j = 0; j < game.npcs.size(); j++)
          ((Unit)game.npcs.elementAt(j)).save(stream); 
        for (int j = 0; j < game.party.length; j++) {
          for (int k = 0; k < (game.party[j].slots).length; k++)
            stream.write((game.party[j]).slots[k]); 
        } 
        stream.writeByte(canvas.tempFlags.size());
        for (int j = 0; j < canvas.tempFlags.size(); j++)
          stream.write((byte[])canvas.tempFlags.elementAt(j)); 
        stream.writeByte(game.player.equipment.size());
        for (int j = 0; j < game.player.equipment.size(); j++)
          stream.write((byte[])game.player.equipment.elementAt(j)); 
        stream.writeByte(game.player.items.length);
        for (int j = 0; j < game.player.items.length; j++)
          stream.write(game.player.items[j]); 
        stream.writeByte(game.player.skillLevels.length);
        for (int j = 0; j < game.player.skillLevels.length; j++)
          stream.write(game.player.skillLevels[j]); 
        for (int j = 0; j < game.party.length; j++) {
          stream.writeByte(game.party[j].skillLevels.length);
          for (int k = 0; k < game.party[j].skillLevels.length; k++)
            stream.write(game.party[j].skillLevels[k]); 
        } 
        stream.writeBoolean(Game.autoMode);
        stream.writeByte(canvas.cursorRow);
        stream.writeByte(canvas.cursorCol);
        // Calling accessVar with false reads the current state value without changing it. loadGame
        // passes this value back as the last step of a restore.
        stream.writeInt(game.accessVar(0, 0, false));
        // The slot label is rebuilt from party slot 0 only, because the loop bound is 1. It wraps
        // the text from texts[16 + attrs[20]] and attrs[5] followed by texts[138] in tag markers 4
        // and 5.
        Game.slotLabels[slot + 1] = "";
        String label = "";
        int playerCount = 0;
        int i;
        for (i = 0; i < 1; i++) {
          if (game.party[i].active) {
            label = label + game.tagOpen + 4 + game.texts[16 + game.party[i].attrs[20]] + game.tagClose + game.tagOpen + 5 + game.party[i].attrs[5] + game.texts[138] + game.tagClose + " ";
            if (++playerCount > 1)
              label = label + game.lineBreak; 
          } 
        } 
        Game.slotLabels[slot + 1] = label;
        // The old store is deleted inside the inner try. If that throws, for example because no
        // store exists yet on a first save, the exception is swallowed and the record is still
        // added to a newly opened store.
        RecordStore.deleteRecordStore(game.storePrefix + slot);
      } catch (Exception exception) {}
      stream.close();
      byte[] buffer = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(game.storePrefix + slot, true);
      try {
        // Exactly one record is added, which is the first non-empty record that loadGame looks
        // for. The finally block closes the store even if the add throws.
        rs.addRecord(buffer, 0, buffer.length);
      } finally {
        rs.closeRecordStore();
      }
      ok = true;
    } catch (Exception exception) {}
    return ok;
  }

  /**
   * Draws a window with corner frames 0 to 3 and edge frames 4 to 7 from frameSheet. The edges are
   * tiled along top, bottom, left and right at cellW and cellH steps. Theme 0 uses fixed cell
   * sizes instead, and a negative theme draws only the fill.
   */
  protected final void drawWindow(Graphics g, int x, int y, int w, int h, int color, int cellW, int cellH, int style, int theme, short[] clip) {
    if (theme != 0) {
      switch (style) {
        case 0:
          // Only style 0 fills the interior, inset by 4 on each side. Other styles leave it
          // transparent.
          fillRectClipped(g, x + 4, y + 4, w - 8, h - 8, color, clip);
          break;
      } 
      // A negative theme returns before any edge or corner is drawn.
      if (theme < 0)
        return; 
      if (theme <= 1) {
        for (int i = cellW; i < w - cellW; i += cellW) {
          canvas.drawSprite(g, canvas.frameSheet, i + x, y, theme, 4, clip);
          canvas.drawSprite(g, canvas.frameSheet, i + x, y + h, theme, 6, clip);
        } 
        for (int j = cellH; j < h - cellH; j += cellH) {
          canvas.drawSprite(g, canvas.frameSheet, x, y + j, theme, 5, clip);
          // The right edge is skipped when the window's right side lies past clip[2].
          if (clip == null || x + w <= clip[2])
            canvas.drawSprite(g, canvas.frameSheet, x + w, y + j, theme, 7, clip); 
        } 
      } else {
        boolean stop = false;
        for (int i = cellW; i < w - cellW && !stop; i += cellW) {
          // When the next cell would reach within 5 pixels of the far corner, the last cell is
          // pulled back by 5 and the loop stops. Example: w 40 and cellW 10 draw at 10 and 20,
          // then at 25 instead of 30.
          if (i + cellW >= w - 5) {
            i -= 5;
            stop = true;
          } 
          canvas.drawSprite(g, canvas.frameSheet, i + x, y, theme, 4, clip);
          canvas.drawSprite(g, canvas.frameSheet, i + x, y + h, theme, 6, clip);
        } 
        stop = false;
        for (int i = cellH; i < h - cellH && !stop; i += cellH) {
          if (i + cellH >= h - 5) {
            i -= 5;
            stop = true;
          } 
          canvas.drawSprite(g, canvas.frameSheet, x, y + i, theme, 5, clip);
          if (clip == null || x + w <= clip[2])
            canvas.drawSprite(g, canvas.frameSheet, x + w, y + i, theme, 7, clip); 
        } 
      } 
    } else {
      g.setColor(12315647);
      g.fillRect(x + 4, y + 4, w - 8, h - 8);
      int gap = 0;
      // Top cells are 18 wide over w - 26 pixels, rounded up. Any overshoot is split to centre
      // them. Example: w 100 gives 74 pixels, 5 cells spanning 90, and a gap of 8, so cells start
      // at x + 5.
      int tiles = (w - 26) / 18;
      if (tiles * 18 < w - 26) {
        tiles++;
      }
      if (tiles * 18 > w - 26) {
        gap = tiles * 18 - (w - 26) >> 1;
      }
      for (int i = 0; i < tiles; i++)
        canvas.drawSprite(g, canvas.frameSheet, x + 13 + i * 18 - gap, y, theme, 4, clip); 
      gap = 0;
      // The bottom, left and right edges follow the same round-up and centring rule, with 26-pixel
      // cells over w - 30 and 20-pixel cells over h - 44 starting at y + 22.
      tiles = (w - 30) / 26;
      if (tiles * 26 < w - 30) {
        tiles++;
      }
      if (tiles * 26 > w - 30) {
        gap = tiles * 26 - (w - 30) >> 1;
      }
      for (int i = 0; i < tiles; i++)
        canvas.drawSprite(g, canvas.frameSheet, x + 15 + i * 26 - gap, y + h, theme, 6, clip); 
      gap = 0;
      tiles = (h - 44) / 20;
      if (tiles * 20 < h - 44) {
        tiles++;
      }
      if (tiles * 20 > h - 44) {
        gap = tiles * 20 - (h - 44) >> 1;
      }
      for (int i = 0; i < tiles; i++) {
        canvas.drawSprite(g, canvas.frameSheet, x, y + 22 + i * 20 - gap, theme, 5, clip);
        canvas.drawSprite(g, canvas.frameSheet, x + w, y + 22 + i * 20 - gap, theme, 7, clip);
      } 
    } 
    // Corners are drawn last so they cover the ends of the tiled edges.
    canvas.drawSprite(g, canvas.frameSheet, x, y, theme, 0, clip);
    canvas.drawSprite(g, canvas.frameSheet, x + w, y, theme, 1, clip);
    canvas.drawSprite(g, canvas.frameSheet, x + w, y + h, theme, 2, clip);
    canvas.drawSprite(g, canvas.frameSheet, x, y + h, theme, 3, clip);
  }

  /**
   * Draws str one character per frame part, each character at its part's offset, so a string
   * longer than the frame's part count is cut short. The sheet's second element maps anim, modulo
   * its length, to a frame id.
   */
  final void drawText(Graphics g, Vector sheet, int x, int y, int anim, String str, short[] clip) {
    if (sheet.size() < 2)
      return; 
    short[] mapping = (short[])sheet.elementAt(1);
    anim %= mapping.length;
    int[] data = null;
    if ((data = canvas.frameParts[mapping[anim]]).length <= 0)
      return;
    for (int i = 0; i < data.length && i < str.length(); i++) {
      // packed part: tile in bits 20-30, x and y offsets (+512) in bits 10-19 and 0-9
      int tileid = data[i] >> 20 & 0x7ff;
      int dx = (data[i] >> 10 & 0x3ff) - 512;
      int dy = (data[i] & 0x3ff) - 512;
      int idx = tileid << 1;
      // The glyph advance is the part's tile width from bits 12 to 23 of tileInfo[2t+1]. Tiles
      // whose image index is 42 use digit theme 2 instead of 1.
      int w = canvas.tileInfo[idx + 1] >> 12 & 0xfff;
      int fontIdx = 1;
      if (canvas.tileInfo[idx] >>> 24 == 42)
        fontIdx = 2; 
      // The whole string is centred on the part offset, then moved 7 left. Example: 3 characters
      // at width 8 start 12 + 7 = 19 pixels left of x + dx.
      drawGlyphs(g, x + dx - w * str.length() / 2 - 7, y + dy, String.valueOf(str.charAt(i)), false, fontIdx, w);
    } 
  }
  
  /**
   * Draws each character from digitSprites and advances by spacing. Digits map to frames 0 to 9,
   * the five symbols to 10 to 14, and the three further characters listed to 15 to 17. Any other
   * character advances the position without drawing.
   */
  private void drawGlyphs(Graphics g, int x, int y, String str, boolean flag, int theme, int spacing) {
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      int idx = ch - 48;
      switch (ch) {
        case '+':
          idx = 10;
          break;
        case '-':
          idx = 11;
          break;
        case '*':
          idx = 12;
          break;
        case '%':
          idx = 13;
          break;
        case '/':
          idx = 14;
          break;
        case '\u672a':
          idx = 15;
          break;
        case '\u547d':
          idx = 16;
          break;
        case '\u4e2d':
          idx = 17;
          break;
      } 
      if (idx >= 0 && idx <= 17) {
        canvas.drawSprite(g, canvas.digitSprites, x, y, theme, idx, null);
        x += spacing;
      } else {
        x += spacing;
      } 
    } 
  }

  /**
   * Returns the width and height, as a two-element array, of the tile in the frame's first part.
   * It returns null if the sheet has no mapping or the frame has no parts, and 0,0 if that first
   * part is negative.
   */
  final short[] measureSprite(short[] point, Vector sheet, int x, int y, int anim, int idx) {
    short[] rect = new short[4];
    if (sheet.size() < 2)
      return null; 
    short[] mapping = (short[])sheet.elementAt(1);
    anim %= mapping.length;
    int[] data = null;
    if ((data = canvas.frameParts[mapping[anim]]).length <= 0) {
      return null;
    } 
    int i = 0;
    if (i > data.length - 1)
      return null; 
    // Only index 0 is measured. Later parts never change rect, so the result is not the union of
    // all parts; unionBounds computes that.
    for (i = 0; i < data.length; i++) {
      if (i == 0 && data[i] >= 0) {
        int tileid = data[i] >> 20 & 0x7ff;
        int dx = (data[i] >> 10 & 0x3ff) - 512;
        int dy = (data[i] & 0x3ff) - 512;
        computeBounds(x + dx, y + dy, tileid, rect);
      } 
    } 
    return new short[] { (short)(rect[2] - rect[0]), (short)(rect[3] - rect[1]) };
  }
  
  /**
   * Fills out with left, top, right and bottom for a tile centred on the point, using the width
   * and height packed in tileInfo[2t+1]. Example: width 10 and height 7 at 50,40 give 45,37 to
   * 55,44.
   */
  private void computeBounds(int centerX, int centerY, int tileid, short[] out) {
    int idx = tileid << 1;
    int width = canvas.tileInfo[idx + 1] >> 12 & 0xfff;
    int height = canvas.tileInfo[idx + 1] & 0xfff;
    out[0] = (short)(centerX - (width >> 1));
    out[1] = (short)(centerY - (height >> 1));
    out[2] = (short)(out[0] + width);
    out[3] = (short)(out[1] + height);
  }

  /**
   * Grows out to enclose every non-negative part of frame tileid, placed around cx,cy. The first
   * such part seeds out, and each later part can only extend it. If no part is non-negative, out
   * is left unchanged.
   */
  final void unionBounds(int cx, int cy, int tileid, short[] out, int pad) {
    short[] partRect = new short[4];
    int[] data = null;
    if ((data = canvas.frameParts[tileid]).length <= 0) {
      return;
    }
    boolean first = false;
    for (int i = 0; i < data.length; i++) {
      if (data[i] >= 0) {
        int partTile = data[i] >> 20 & 0x7ff;
        int dx = (data[i] >> 10 & 0x3ff) - 512;
        int dy = (data[i] & 0x3ff) - 512;
        // Seeding from the first part, rather than comparing with out's incoming values, means
        // out's previous contents never affect the result.
        if (!first) {
          computeBounds(cx + dx, cy + dy, partTile, out);
          first = true;
          continue;
        } 
        computeBounds(cx + dx, cy + dy, partTile, partRect);
        if (out[0] > partRect[0])
          out[0] = partRect[0]; 
        if (out[1] > partRect[1])
          out[1] = partRect[1]; 
        if (out[2] < partRect[2])
          out[2] = partRect[2]; 
        if (out[3] < partRect[3])
          out[3] = partRect[3]; 
      } 
    } 
  }

  /**
   * Stores each label's font width in outWidths and returns the widest. outWidths must be at least
   * as long as labels, and labels must have at least one entry. A null array returns 0 and writes
   * nothing.
   */
  final int measureWidths(String[] labels, int[] outWidths) {
    if (labels == null)
      return 0; 
    int maxW = canvas.font.stringWidth(labels[0]);
    outWidths[0] = maxW;
    for (int i = 1; i < labels.length; i++) {
      int w = canvas.font.stringWidth(labels[i]);
      outWidths[i] = w;
      if (maxW < w)
        maxW = w; 
    } 
    return maxW;
  }

  /**
   * Same as the full drawBorder, using the fixed default color.
   */
  static void drawBorder(Graphics graphics, int x, int y, int w, int h, short[] clip) {
    drawBorder(graphics, x, y, w, h, 49150, clip);
  }

  /**
   * Builds a box with trimmed corners from overlapping fills and lines, then resets the clip to
   * the full canvas. The clip argument is not applied before drawing.
   */
  static void drawBorder(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    graphics.setColor(color);
    graphics.fillRect(x + 2, y + h - 2, w - 3, 2);
    graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    graphics.fillRect(x, y + 1, w - 1, h - 3);
    graphics.fillRect(x + 1, y + 1, w - 3, h - 2);
    graphics.drawLine(x + 1, y, x + w - 2, y);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  /**
   * Two fills offset by one pixel leave the four corner pixels unpainted. Example: a 10 by 6 box
   * fills x,y+1 sized 10 by 4 and x+1,y sized 8 by 6. The clip is left at full canvas size
   * afterwards.
   */
  static void fillBox(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    if (clip != null)
      graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]); 
    graphics.setColor(color);
    graphics.fillRect(x, y + 1, w, h - 2);
    graphics.fillRect(x + 1, y, w - 2, h);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  /**
   * clip holds left, top, right and bottom, converted to a width and height for setClip. The clip
   * is reset to the whole canvas afterwards, so later drawing is never clipped by it.
   */
  static void fillRectClipped(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    if (clip != null)
      graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]); 
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  /**
   * In mode 0, draws the absolute value as 7-pixel-wide digits from sheet frames 0 to 9,
   * left-aligned from x when align is 0 and otherwise ending at x. Any other mode draws the single
   * frame numbered value.
   */
  final void drawNumber(Graphics graphics, Vector sheet, int mode, int unused2, int value, int x, int y, int unused3, int align, int fixedDigits, short[] clip) {
    int n = value;
    int digits = 1;
    n = Math.abs(n);
    if (mode == 0) {
      int div = 10;
      // Counts digits by raising div tenfold while n reaches it, for at most 9 digits. Example:
      // 1234 passes 10, 100 and 1000 but not 10000, giving 4 digits.
      for (int i = 0; i < 8 && n >= div; i++) {
        if (div >= 10)
          div *= 10; 
        digits++;
      } 
      // fixedDigits pads with leading zeros or keeps only the low digits. Example: 7 with 3 digits
      // draws 007, and 1234 with 2 digits draws 34.
      if (fixedDigits > 0)
        digits = fixedDigits; 
      int[] numbers = new int[digits];
      for (int j = numbers.length - 1; j >= 0; j--) {
        numbers[j] = n % 10;
        n /= 10;
      } 
      if (align == 0) {
        for (int k = 0; k < numbers.length; k++)
          canvas.drawSprite(graphics, sheet, x + k * 7, y, 4, numbers[k], clip); 
      } else {
        // Right alignment places the last digit so it ends at x. Example: 4 digits start at x -
        // 28, x - 21, x - 14 and x - 7.
        for (int k = 0; k < numbers.length; k++)
          canvas.drawSprite(graphics, sheet, x - 7 * (numbers.length - k), y, 4, numbers[k], clip); 
      } 
    } else {
      canvas.drawSprite(graphics, sheet, x, y, 4, value, clip);
    } 
  }

  /**
   * Paints nested fills, each inset one pixel more than the last, to give a layered border. The
   * last two fills use the same color and cover the interior.
   */
  protected static void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(7727097);
    g.fillRect(x, y, w, h);
    g.setColor(8585215);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(16777215);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(12315647);
    g.fillRect(x + 3, y + 3, w - 6, h - 6);
    g.fillRect(x + 4, y + 4, w - 8, h - 8);
  }
}
