import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {

  Canvas game;
  private Game stage;
  
  public SaveManager(Canvas game, Game stage) {
    this.game = game;
    this.stage = stage;
  }

  final void clearStage(Game stage) {
    stage.drawList.removeAllElements();
    stage.npcs.removeAllElements();
    stage.player.moveQueue.removeAllElements();
    System.gc();
    game.updateTiles(stage.tileIds, 0);
    try {
      if (game.digitSprites.size() > 0) {
        game.updateSprites(game.terrainSprites, 2);
        game.updateSprites(game.digitSprites, 2);
        game.updateSprites(game.spriteSet3, 2);
        game.updateSprites(game.spriteSet12, 2);
        game.updateSprites(game.spriteSet13, 2);
        game.updateSprites(game.spriteSet14, 2);
      } 
    } catch (Exception e) {
    }
    stage.tileIds = null;
    stage.mapHeader = null;
    stage.bitMasks = null;
    stage.overlayTiles = null;
    stage.scriptData = null;
    stage.scriptCode = null;
    stage.mapCells = null;
    System.gc();
  }
  
  private boolean loadMap(int index, Game stage, boolean flag) {
    this.stage.statusText = "";
    this.stage.statusTimer = 0;
    stage.menu = null;
    clearStage(stage);
    game.tickCount = 0;
    this.stage.resetView();
    if (game.resourceTable[5] != null && index >= 0 && index < game.resourceTable[5].length) {
      String filename = new StringBuffer("/resmap").append(index).append(".bin").toString();
      if (Canvas.loadingLevel >= 1 && game.overlayId == -1) {
        if (game.loadProgress < 10)
          game.loadProgress = 10; 
        if (game.loadingHint == 0)
          game.loadingHint = this.stage.randomRange(55, 72); 
        game.repaintLoading();
      } 
      System.gc();
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filename));
      try {
        try {
          is.readUTF();
          stage.tileIds = (short[])Canvas.readArray(is, 0, 2);
          String[] baseTexts = (String[])Canvas.readArray(is, 0, 0);
          int[] baseValues = (int[])Canvas.readArray(is, 0, 1);
          stage.mapHeader = new byte[12];
          is.readFully(stage.mapHeader);
          stage.mapOrigin[0] = stage.mapHeader[10];
          stage.mapOrigin[1] = stage.mapHeader[11];
          stage.bitMasks = (int[])Canvas.readArray(is, 5, 1);
          short extraCount = is.readShort();
          if (extraCount > 0)
            stage.overlayTiles = (short[])Canvas.readArray(is, extraCount << 1, 2); 
          for (int list = 0; list < 2; list++) {
            short count = is.readShort();
            stage.spriteLists[list] = new short[count];
            for (int j = 0; j < count; j++) {
              stage.spriteLists[list][j] = is.readByte();
              // ids are stored as unsigned bytes
              if (stage.spriteLists[list][j] < 0)
                stage.spriteLists[list][j] = (short)(stage.spriteLists[list][j] + 256); 
            } 
          } 
          short sectionCount = is.readShort();
          stage.scriptData = new String[sectionCount + 1][];
          stage.scriptCode = new int[sectionCount + 1][];
          stage.scriptData[0] = baseTexts;
          if (index == 0) {
            stage.spawnPoints = null;
            stage.spawnPoints = new byte[6];
            // layouts past the fixed ones are re-rolled among the variants of their group
            if (Game.layoutIndex > game.fixedLayoutCount) {
              int group = (Game.layoutIndex - game.fixedLayoutCount - 1) / game.layoutVariants;
              Game.layoutIndex = (byte)(game.fixedLayoutCount + 1 + group * game.layoutVariants + this.stage.random((int)game.layoutVariants));
            } 
            for (int k = 0; k < stage.spawnPoints.length; k++)
              stage.spawnPoints[k] = (byte)Integer.parseInt(Canvas.getField(stage.scriptData[0][Game.layoutIndex], k)); 
          } 
          stage.scriptCode[0] = baseValues;
          for (int section = 0; section < sectionCount; section++) {
            stage.scriptData[section + 1] = (String[])Canvas.readArray(is, 0, 0);
            stage.scriptCode[section + 1] = (int[])Canvas.readArray(is, 0, 1);
          } 
          byte cols = is.readByte();
          byte rows = is.readByte();
          stage.mapCells = new int[rows][];
          for (int row = 0; row < rows; row++)
            stage.mapCells[row] = (int[])Canvas.readArray(is, cols, 1); 
          stage.viewInfo[8] = (short)(cols * stage.mapHeader[6] + rows * stage.mapHeader[9]);
          stage.viewInfo[9] = (short)(rows * stage.mapHeader[8] + cols * stage.mapHeader[7]);
          stage.viewInfo[10] = cols;
          stage.viewInfo[11] = rows;
        } catch (Exception exception) {}
        is.close();
        if (index == 0) {
          this.stage.eventRunning = false;
          this.stage.eventQueued = false;
          this.stage.itemSlots = null;
          this.stage.itemSlots = new byte[3][5];
          this.stage.eventDone = false;
          this.stage.itemCount = 0;
          this.stage.battleStats = null;
          this.stage.battleStats = new int[5];
          for (int c = 0; c < 3; c++) {
            if (stage.spawnPoints[c * 2] == 0) {
              stage.enemies[c] = null;
            } else {
              stage.enemies[c] = new Unit(stage);
              stage.enemies[c].allocate(true);
              stage.placeCompanion(stage.enemies[c], stage.spawnPoints[c * 2], stage.spawnPoints[c * 2 + 1], c);
              stage.enemies[c].active = true;
              stage.npcs.addElement(stage.enemies[c]);
            } 
          } 
          byte formation = 0;
          for (int m = 0; m < stage.party.length; m++) {
            if (stage.party[m].active) {
              stage.party[m].homeSlot = (byte)m;
              if (countActive() == 1) {
                Game.setFormation(stage.party[m], 4);
              } else if (countActive() == 2) {
                if (formation == 0) {
                  Game.setFormation(stage.party[m], 5);
                  formation = 5;
                } else {
                  Game.setFormation(stage.party[m], 3);
                } 
              } else if (m == 0) {
                Game.setFormation(stage.party[m], 4);
              } else if (m == 1) {
                Game.setFormation(stage.party[m], 5);
              } else {
                Game.setFormation(stage.party[m], 3);
              } 
              stage.applyEquipment(stage.party[m], stage.party[m].attrs[24]);
              stage.party[m].updateFrame(0, 0, 0);
              if (stage.party[m].isDead())
                stage.party[m].setAction(0, 0, 10); 
              stage.party[m].stats[14] = 0;
              stage.party[m].effectTimer = 0;
            } 
          } 
        } 
        game.loadSprites(18, game.spriteSet18, false);
        if (game.spriteSet20.size() == 0)
          game.loadSprites(20, game.spriteSet20, false); 
        if (game.spriteSet4.size() == 0)
          game.loadSprites(4, game.spriteSet4, false); 
        if (game.spriteSet9.size() == 0)
          game.loadSprites(9, game.spriteSet9, false); 
        if (game.spriteSet10.size() == 0)
          game.loadSprites(10, game.spriteSet10, false); 
        if (game.spriteSet7.size() == 0)
          game.loadSprites(7, game.spriteSet7, false); 
        if (game.spriteSet8.size() == 0)
          game.loadSprites(8, game.spriteSet8, false); 
        if (this.stage.mapId == 0) {
          if (game.spriteSet3.size() == 0)
            game.loadSprites(3, game.spriteSet3, false); 
          game.loadSprites(5, game.digitSprites, false);
          switch (this.stage.theme) {
            case 0:
              game.loadSprites(15, game.terrainSprites, false);
              break;
            case 1:
              game.loadSprites(6, game.terrainSprites, false);
              break;
            case 2:
              game.loadSprites(16, game.terrainSprites, false);
              break;
            case 3:
              game.loadSprites(17, game.terrainSprites, false);
              break;
          } 
          game.loadSprites(12, game.spriteSet12, false);
          game.loadSprites(13, game.spriteSet13, false);
          game.loadSprites(14, game.spriteSet14, false);
        } 
        if (game.frameSet0.size() == 0)
          game.loadFrames(0, game.frameSet0); 
        if (game.frameSet1.size() == 0)
          game.loadFrames(1, game.frameSet1); 
        if (game.frameSet2.size() == 0)
          game.loadFrames(2, game.frameSet2); 
        if (game.frameSet6.size() == 0)
          game.loadFrames(6, game.frameSet6); 
        if (game.frameSet4.size() == 0)
          game.loadFrames(4, game.frameSet4); 
        if (game.frameSet7.size() == 0)
          game.loadFrames(7, game.frameSet7); 
        if (game.frameSet5.size() == 0)
          game.loadFrames(5, game.frameSet5); 
        if (index == 0) {
          // drop tile images that only unused map sprites need
          short[] needed = new short[game.tileImages.length];
          for (int s = 0; s < stage.spriteLists[1].length; s++) {
            short spriteId = stage.spriteLists[1][s];
            for (int f = 0; f < (game.spriteFrames[spriteId]).length; f++) {
              for (int p = 0; p < (game.spriteFrames[spriteId][f]).length; p++) {
                for (int q = 0; q < (game.frameParts[game.spriteFrames[spriteId][f][p]]).length; q++) {
                  int tile = game.frameParts[game.spriteFrames[spriteId][f][p]][q] >> 20 & 0x7ff;
                  needed[game.tileInfo[tile << 1] >>> 24]++;
                } 
              } 
            } 
          } 
          short[] used = new short[game.tileImages.length];
          for (int c = 0; c < stage.enemies.length; c++) {
            if (stage.enemies[c] != null)
              stage.countUnitTiles(stage.enemies[c], used); 
          } 
          for (int m = 0; m < stage.party.length; m++) {
            if (stage.party[m].active)
              stage.countUnitTiles(stage.party[m], used); 
          } 
          short[] unused = new short[game.tileImages.length];
          for (int t = 0; t < needed.length; t++) {
            if (needed[t] > 0 && used[t] == 0)
              unused[t] = (short)(unused[t] + 1); 
          } 
          for (int t = 0; t < stage.tileIds.length; t++) {
            if (unused[stage.tileIds[t]] > 0)
              stage.tileIds[t] = -1; 
          } 
        } 
        game.updateTiles(stage.tileIds, 3);
        if (game.loadProgress != -1) {
          game.loadProgress = 100;
          game.repaintLoading();
          game.loadingHint = 0;
          game.loadProgress = -1;
        } 
      } catch (Exception exception) {}
      return true;
    } 
    return false;
  }

  private byte countActive() {
    byte active = 0;
    for (int i = 0; i < stage.party.length; i++) {
      if (stage.party[i].active)
        active = (byte)(active + 1); 
    } 
    return active;
  }

  protected final byte countIdle() {
    byte idle = 0;
    for (int i = 0; i < stage.party.length; i++) {
      if (stage.party[i].active && !stage.party[i].isDead())
        idle = (byte)(idle + 1); 
    } 
    return idle;
  }
  
  protected final byte countBusy() {
    byte busy = 0;
    for (int i = 0; i < stage.party.length; i++) {
      if (stage.party[i].active && stage.party[i].isDead())
        busy = (byte)(busy + 1); 
    } 
    return busy;
  }
  
  protected final void clearLists() {
    game.updateSprites(game.hudSprites, 0);
    game.updateSprites(game.spriteSet4, 0);
    game.updateSprites(game.spriteSet3, 0);
    game.frameSet0.removeAllElements();
    game.frameSet1.removeAllElements();
    game.frameSet2.removeAllElements();
    game.frameSet6.removeAllElements();
    game.frameSet4.removeAllElements();
    game.frameSet7.removeAllElements();
    game.frameSet5.removeAllElements();
  }
  
  public final boolean startLevel(int level, int spawnX, int spawnY, 
  int mode, boolean fromSave) {
  
    if (stage.chapter < 2 && stage.mapId != 0)
      game.transition = 10; 
    game.stageChanged = true;
    stage.mapId = (byte)level;
    game.specialSlot = 0;
    if (!loadMap(level, stage, true)) {
      String[] strs = { new StringBuffer().append(level).toString() };
      TextDialog.getInstance(stage).show(Canvas.format(game.messages[9], strs), null, 0);
      stage.loadFailed = true;
      return false;
    } 
    game.specialSlot = findSlotOfType(52);
    stage.mapOrigin[0] = stage.mapHeader[10];
    stage.mapOrigin[1] = stage.mapHeader[11];
    stage.accessVar(2, level, true);
    stage.globals[2] = 0;
    if (stage.mapId != 0 && stage.spriteLists[1].length > 0) {
      short spriteId = stage.spriteLists[1][0];
      if (spawnX >= 0) {
        stage.player.placeOnMap(spawnX, spawnY, game.spriteFrames[spriteId], game.spriteFlags[spriteId], 0, spriteId);
        stage.player.updateFrame(mode, mode, 0);
      } else {
        stage.player.animFrames = game.spriteFrames[spriteId];
        stage.player.statBits = game.spriteFlags[spriteId];
      } 
    } 
    if (!fromSave) {
      if (stage.visitedFlags[level] == null) {
        stage.visitedFlags[level] = new byte[stage.scriptCode.length + 1];
        for (int i = 0; i < stage.visitedFlags[level].length; i++)
          stage.visitedFlags[level][i] = 1; 
        stage.accessVar(0, 2, true);
      } else {
        stage.accessVar(0, 1, true);
      } 
      if (stage.mapId != 0) {
        for (int y = 0; y < stage.mapCells.length; y++) {
          for (int x = 0; x < stage.mapCells[y].length; x++) {
            int unit = stage.mapCells[y][x] >> stage.mapHeader[3] & stage.bitMasks[2];
            int tag = stage.mapCells[y][x] >> stage.mapHeader[4] & stage.bitMasks[3];
            if (unit > 0 || tag > 0) {
              int slot = 0;
              short[][] frames = null;
              boolean org = true;
              if (unit > 0) {
                unit = stage.spriteLists[1][unit - 1];
                slot = game.spriteFlags[unit];
                frames = game.spriteFrames[unit];
              } 
              if (frames == null || (slot >> 4 & 0x3f) == 50)
                org = false; 
              Unit unit1 = new Unit(stage);
              unit1.allocate(org);
              unit1.placeOnMap(x, y, frames, slot, tag, unit);
              stage.npcs.addElement(unit1);
            } 
          } 
        } 
      } 
    } 
    if (stage.effects == null)
      stage.effects = new MapRenderer(stage); 
    stage.effects.resetEffects();
    stage.prepareStage();
    if (stage.mapId == 0 && stage.panels.size() == 0) {
      GamePanel panel = new GamePanel(stage);
      panel.setType(3);
      stage.panels.addElement(panel);
    } 
    stage.effectUnit = new Unit(stage);
    stage.effectUnit.allocate(false);
    stage.effectUnit.paralyzed = true;
    return true;
  }

  private byte findSlotOfType(int type) {
    for (int slot = 0; slot < stage.spriteLists[1].length; slot++) {
      short spriteId = stage.spriteLists[1][slot];
      int unitType = game.spriteFlags[spriteId];
      if ((unitType >> 4 & 0x3f) == 52)
        return (byte)slot; 
    } 
    return -1;
  }
  
  final boolean loadGame(int slot) {
    game.loadProgress = 1;
    game.loadingHint = stage.randomRange(55, 72);
    game.repaintLoading();
    game.updateSprites(game.menuSprites, 2);
    game.updateSprites(game.menuTextSprites, 2);
    game.updateSprites(game.menuBackground, 2);
    game.updateSprites(game.spriteSet18, 2);
    stage.resetGame();
    boolean ok = false;
    try {
      stage.loading = true;
      RecordStore rs = RecordStore.openRecordStore(new StringBuffer(String.valueOf(stage.storePrefix)).append(slot).toString(), true);
      for (int i = 1; i < rs.getNextRecordID(); i++) {
        if (rs.getRecordSize(i) > 0) {
          byte[] record = rs.getRecord(i);
          if (record != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream stream = new DataInputStream(bais);
            try {
              stage.globals = (int[])Canvas.readArray(stream, 0, 1);
              game.saveName = stream.readUTF();
              for (int j = 0; j < stage.visitedFlags.length; j++) {
                byte len = stream.readByte();
                if (len == 0) {
                  stage.visitedFlags[j] = null;
                } else {
                  stage.visitedFlags[j] = new byte[len];
                  stream.read(stage.visitedFlags[j]);
                } 
              } 
              stream.read(stage.switches);
              stream.read(stage.inventory);
              for (int j = 0; j < stage.records.length; j++)
                stage.records[j] = stream.readInt(); 
              stage.loadFailed = false;
              stage.player = new BuildQueue(stage);
              stage.player.load(stream);
              stage.player.total = stream.readInt();
              stage.player.experience = stream.readInt();
              stage.player.level = stream.readByte();
              stage.player.skillPoints = stream.readByte();
              stage.player.statPoints = stream.readByte();
              stage.player.playTime = stream.readInt();
              stage.player.chapterFlag = stream.readByte();
              stage.party = null;
              stage.party = new BuildQueue[3];
              for (int j = 0; j < stage.party.length; j++) {
                stage.party[j] = new BuildQueue(stage);
                stage.party[j].load(stream);
              } 
              Game.mode = stream.readByte();
              Game.layoutIndex = stream.readByte();
              stage.chapter = stream.readByte();
              stage.mapId = stream.readByte();
              game.options[21] = stream.readByte();
              if (startLevel(stage.mapId, -1, -1, 0, true)) {
                short unitCount = stream.readShort();
                for (int j = 0; j < unitCount; j++) {
                  Unit unit = new Unit(stage);
                  stage.npcs.addElement(unit);
                  unit.load(stream);
                  if (unit.sourceIndex >= 0)
                    unit.animFrames = game.spriteFrames[unit.sourceIndex]; 
                } 
                for (int j = 0; j < stage.party.length; j++) {
                  for (int k = 0; k < (stage.party[j].slots).length; k++)
                    stream.read((stage.party[j]).slots[k]); 
                } 
                byte len = stream.readByte();
                for (int j = 0; j < len; j++) {
                  byte[] bytes = new byte[2];
                  stream.read(bytes);
                  game.tempFlags.addElement(bytes);
                } 
                len = stream.readByte();
                stage.player.queue = new Vector(len);
                for (int k = 0; k < len; k++) {
                  byte[] bytes = new byte[14];
                  stream.read(bytes);
                  stage.player.queue.addElement(bytes);
                } 
                len = stream.readByte();
                stage.player.unitCosts = new byte[len][3];
                for (int j = 0; j < stage.player.unitCosts.length; j++)
                  stream.read(stage.player.unitCosts[j]); 
                len = stream.readByte();
                stage.player.table = new byte[len][8];
                for (int k = 0; k < stage.player.table.length; k++)
                  stream.read(stage.player.table[k]); 
                for (int j = 0; j < 3; j++) {
                  len = stream.readByte();
                  stage.party[j].table = new byte[len][3];
                  for (int k = 0; k < stage.party[j].table.length; k++)
                    stream.read(stage.party[j].table[k]); 
                } 
                Game.autoMode = stream.readBoolean();
                if (stage.sessionStamp[0] != game.sessionYear || stage.sessionStamp[1] != game.sessionMonth || stage.sessionStamp[2] != game.sessionDay) {
                  stage.records[8] = stage.records[8] + 1;
                  stage.sessionStamp[0] = game.sessionYear;
                  stage.sessionStamp[1] = game.sessionMonth;
                  stage.sessionStamp[2] = game.sessionDay;
                } 
                game.cursorRow = stream.readByte();
                game.cursorCol = stream.readByte();
                game.setCursor(-1, 0);
                game.setCursor(game.cursorRow, game.cursorCol);
                int creditBonus = stream.readInt();
                short[] point = new short[2];
                stage.tileToScreen(
                  stage.player.attrs[0] + (Game.directionOffsets[stage.player.attrs[9]])[0], 
                  stage.player.attrs[1] + (Game.directionOffsets[stage.player.attrs[9]])[1], 
                  point);
                stage.cameraX = point[0];
                stage.cameraY = point[1];
                stage.centerView(stage.cameraX, stage.cameraY, false, true);
                stage.drawList.removeAllElements();
                stage.addDrawable(stage.player);
                for (int m = 0; m < stage.npcs.size(); m++)
                  stage.addDrawable((Unit)stage.npcs.elementAt(m)); 
                stage.accessVar(0, creditBonus, true);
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
  
  final boolean saveGame(int slot) {
    if (stage.sessionStamp[0] != game.sessionYear || stage.sessionStamp[1] != game.sessionMonth || stage.sessionStamp[2] != game.sessionDay) {
      stage.records[8] = stage.records[8] + 1;
      stage.sessionStamp[0] = game.sessionYear;
      stage.sessionStamp[1] = game.sessionMonth;
      stage.sessionStamp[2] = game.sessionDay;
    } 
    stage.prepareSave();
    boolean ok = false;
    DataOutputStream stream = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    stream = new DataOutputStream(baos);
    try {
      try {
        Canvas.writeArray(stream, stage.globals, 1);
        stream.writeUTF(game.saveName);
        for (int j = 0; j < stage.visitedFlags.length; j++) {
          if (stage.visitedFlags[j] == null) {
            stream.writeByte(0);
          } else {
            stream.writeByte(stage.visitedFlags[j].length);
            stream.write(stage.visitedFlags[j]);
          } 
        } 
        stream.write(stage.switches);
        stream.write(stage.inventory);
        for (int j = 0; j < stage.records.length; j++)
          stream.writeInt(stage.records[j]); 
        stage.player.save(stream);
        stream.writeInt(stage.player.total);
        stream.writeInt(stage.player.experience);
        stream.writeByte(stage.player.level);
        stream.writeByte(stage.player.skillPoints);
        stream.writeByte(stage.player.statPoints);
        stream.writeInt(stage.player.playTime);
        stream.writeByte(stage.player.chapterFlag);
        for (int j = 0; j < stage.party.length; j++)
          stage.party[j].save(stream); 
        stream.writeByte(Game.mode);
        stream.writeByte(Game.layoutIndex);
        stream.writeByte(stage.chapter);
        stream.writeByte(stage.mapId);
        stream.writeByte(game.options[21]);
        stream.writeShort(stage.npcs.size());
        for (int j = 0; j < stage.npcs.size(); j++)
          ((Unit)stage.npcs.elementAt(j)).save(stream); 
        for (int j = 0; j < stage.party.length; j++) {
          for (int k = 0; k < (stage.party[j].slots).length; k++)
            stream.write((stage.party[j]).slots[k]); 
        } 
        stream.writeByte(game.tempFlags.size());
        for (int j = 0; j < game.tempFlags.size(); j++)
          stream.write((byte[])game.tempFlags.elementAt(j)); 
        stream.writeByte(stage.player.queue.size());
        for (int j = 0; j < stage.player.queue.size(); j++)
          stream.write((byte[])stage.player.queue.elementAt(j)); 
        stream.writeByte(stage.player.unitCosts.length);
        for (int j = 0; j < stage.player.unitCosts.length; j++)
          stream.write(stage.player.unitCosts[j]); 
        stream.writeByte(stage.player.table.length);
        for (int j = 0; j < stage.player.table.length; j++)
          stream.write(stage.player.table[j]); 
        for (int j = 0; j < 3; j++) {
          stream.writeByte(stage.party[j].table.length);
          for (int k = 0; k < stage.party[j].table.length; k++)
            stream.write(stage.party[j].table[k]); 
        } 
        stream.writeBoolean(Game.autoMode);
        stream.writeByte(game.cursorRow);
        stream.writeByte(game.cursorCol);
        stream.writeInt(stage.accessVar(0, 0, false));
        Game.slotLabels[slot + 2 - 1] = "";
        String hpbuf = "";
        int playerCount = 0;
        int i;
        for (i = 0; i < 1; i++) {
          if (stage.party[i].active) {
            hpbuf = new StringBuffer(String.valueOf(hpbuf)).append(stage.tagOpen).append(4).append(stage.texts[16 + stage.party[i].attrs[20]]).append(stage.tagClose).append(stage.tagOpen).append(5).append(stage.party[i].attrs[5]).append(stage.texts[138]).append(stage.tagClose).append(" ").toString();
            if (++playerCount > 1)
              hpbuf = new StringBuffer(String.valueOf(hpbuf)).append(stage.lineBreak).toString(); 
          } 
        } 
        Game.slotLabels[slot + 2 - 1] = hpbuf;
        RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(stage.storePrefix)).append(slot).toString());
      } catch (Exception exception) {}
      stream.close();
      byte[] buffer = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(new StringBuffer(String.valueOf(stage.storePrefix)).append(slot).toString(), true);
      try {
        rs.addRecord(buffer, 0, buffer.length);
      } finally {
        rs.closeRecordStore();
      }
      ok = true;
    } catch (Exception exception) {}
    return ok;
  }

  protected final void drawWindow(Graphics g, int x, int y, int w, int h, int color, int cellW, int cellH, int style, int theme, short[] clip) {
    if (theme != 0) {
      switch (style) {
        case 0:
          fillRectClipped(g, x + 4, y + 4, w - 8, h - 8, color, clip);
          break;
      } 
      if (theme < 0)
        return; 
      if (theme <= 1) {
        for (int i = cellW; i < w - cellW; i += cellW) {
          game.drawSprite(g, game.frameSheet, i + x, y, theme, 4, clip);
          game.drawSprite(g, game.frameSheet, i + x, y + h, theme, 6, clip);
        } 
        for (int j = cellH; j < h - cellH; j += cellH) {
          game.drawSprite(g, game.frameSheet, x, y + j, theme, 5, clip);
          if (clip == null || x + w <= clip[2])
            game.drawSprite(g, game.frameSheet, x + w, y + j, theme, 7, clip); 
        } 
      } else {
        boolean stop = false;
        for (int i = cellW; i < w - cellW && !stop; i += cellW) {
          if (i + cellW >= w - 5) {
            i -= 5;
            stop = true;
          } 
          game.drawSprite(g, game.frameSheet, i + x, y, theme, 4, clip);
          game.drawSprite(g, game.frameSheet, i + x, y + h, theme, 6, clip);
        } 
        stop = false;
        for (int i = cellH; i < h - cellH && !stop; i += cellH) {
          if (i + cellH >= h - 5) {
            i -= 5;
            stop = true;
          } 
          game.drawSprite(g, game.frameSheet, x, y + i, theme, 5, clip);
          if (clip == null || x + w <= clip[2])
            game.drawSprite(g, game.frameSheet, x + w, y + i, theme, 7, clip); 
        } 
      } 
    } else {
      g.setColor(12315647);
      g.fillRect(x + 4, y + 4, w - 8, h - 8);
      int gap = 0;
      int tiles = (w - 26) / 18;
      if (tiles * 18 < w - 26) {
        tiles++;
      }
      if (tiles * 18 > w - 26) {
        gap = tiles * 18 - (w - 26) >> 1;
      }
      for (int i = 0; i < tiles; i++)
        game.drawSprite(g, game.frameSheet, x + 13 + i * 18 - gap, y, theme, 4, clip); 
      gap = 0;
      tiles = (w - 30) / 26;
      if (tiles * 26 < w - 30) {
        tiles++;
      }
      if (tiles * 26 > w - 30) {
        gap = tiles * 26 - (w - 30) >> 1;
      }
      for (int i = 0; i < tiles; i++)
        game.drawSprite(g, game.frameSheet, x + 15 + i * 26 - gap, y + h, theme, 6, clip); 
      gap = 0;
      tiles = (h - 44) / 20;
      if (tiles * 20 < h - 44) {
        tiles++;
      }
      if (tiles * 20 > h - 44) {
        gap = tiles * 20 - (h - 44) >> 1;
      }
      for (int i = 0; i < tiles; i++) {
        game.drawSprite(g, game.frameSheet, x, y + 22 + i * 20 - gap, theme, 5, clip);
        game.drawSprite(g, game.frameSheet, x + w, y + 22 + i * 20 - gap, theme, 7, clip);
      } 
    } 
    game.drawSprite(g, game.frameSheet, x, y, theme, 0, clip);
    game.drawSprite(g, game.frameSheet, x + w, y, theme, 1, clip);
    game.drawSprite(g, game.frameSheet, x + w, y + h, theme, 2, clip);
    game.drawSprite(g, game.frameSheet, x, y + h, theme, 3, clip);
  }

  final void drawText(Graphics g, Vector lang, int x, int y, int anim, String str, short[] clip) {
    if (lang.size() < 2)
      return; 
    short[] mapping = (short[])lang.elementAt(1);
    anim %= mapping.length;
    int[] tileids = { mapping[anim] };
    int[] data = null;
    if ((data = game.frameParts[tileids[0]]).length <= 0)
      return;
    for (int i = 0; i < data.length && i < str.length(); i++) {
      // packed part: tile in bits 20-30, x and y offsets (+512) in bits 10-19 and 0-9
      int tileid = data[i] >> 20 & 0x7ff;
      int dx = (data[i] >> 10 & 0x3ff) - 512;
      int dy = (data[i] & 0x3ff) - 512;
      int idx = tileid << 1;
      int w = game.tileInfo[idx + 1] >> 12 & 0xfff;
      int fontIdx = 1;
      if (game.tileInfo[idx] >>> 24 == 42)
        fontIdx = 2; 
      drawGlyphs(g, x + dx - w * str.length() / 2 - 7, y + dy, (new StringBuffer()).append(str.charAt(i)).toString(), false, fontIdx, w);
    } 
  }
  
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
        game.drawSprite(g, game.digitSprites, x, y, theme, idx, null);
        x += spacing;
      } else {
        x += spacing;
      } 
    } 
  }

  final short[] measureSprite(short[] point, Vector lang, int x, int y, int anim, int idx) {
    short[] rect = new short[4];
    if (lang.size() < 2)
      return null; 
    short[] mapping = (short[])lang.elementAt(1);
    anim %= mapping.length;
    int[] tileids = { mapping[anim] };
    int[] data = null;
    if ((data = game.frameParts[tileids[0]]).length <= 0) {
      return null;
    } 
    int i = 0;
    if (i > data.length - 1)
      return null; 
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
  
  private void computeBounds(int centerX, int centerY, int tileid, short[] out) {
    int idx = tileid << 1;
    int width = game.tileInfo[idx + 1] >> 12 & 0xfff;
    int height = game.tileInfo[idx + 1] & 0xfff;
    out[0] = (short)(centerX - (width >> 1));
    out[1] = (short)(centerY - (height >> 1));
    out[2] = (short)(out[0] + width);
    out[3] = (short)(out[1] + height);
  }

  final void unionBounds(int cx, int cy, int tileid, short[] out, int pad) {
    short[] rect2 = new short[4];
    int[] tileids = { tileid };
    int[] data = null;
    if ((data = game.frameParts[tileid]).length <= 0) {
      return;
    }
    boolean first = false;
    for (int i = 0; i < data.length; i++) {
      if (data[i] >= 0) {
        int layer = data[i] >> 20 & 0x7ff;
        int dx = (data[i] >> 10 & 0x3ff) - 512;
        int dy = (data[i] & 0x3ff) - 512;
        if (!first) {
          computeBounds(cx + dx, cy + dy, layer, out);
          first = true;
          continue;
        } 
        computeBounds(cx + dx, cy + dy, layer, rect2);
        if (out[0] > rect2[0])
          out[0] = rect2[0]; 
        if (out[1] > rect2[1])
          out[1] = rect2[1]; 
        if (out[2] < rect2[2])
          out[2] = rect2[2]; 
        if (out[3] < rect2[3])
          out[3] = rect2[3]; 
      } 
    } 
  }

  final int measureWidths(String[] labels, int[] outWidths) {
    if (labels == null)
      return 0; 
    int maxW = game.font.stringWidth(labels[0]);
    outWidths[0] = maxW;
    for (int i = 1; i < labels.length; i++) {
      int w = game.font.stringWidth(labels[i]);
      outWidths[i] = w;
      if (maxW < w)
        maxW = w; 
    } 
    return maxW;
  }

  static void drawBorder(Graphics graphics, int x, int y, int w, int h, short[] clip) {
    drawBorder(graphics, x, y, w, h, 49150, clip);
  }

  static void drawBorder(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    graphics.setColor(color);
    graphics.fillRect(x + 2, y + h - 2, w - 3, 2);
    graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
    graphics.setColor(color);
    graphics.fillRect(x, y + 1, w - 1, h - 3);
    graphics.fillRect(x + 1, y + 1, w - 3, h - 2);
    graphics.drawLine(x + 1, y, x + w - 2, y);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  static void fillBox(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    if (clip != null)
      graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]); 
    graphics.setColor(color);
    graphics.fillRect(x, y + 1, w, h - 2);
    graphics.fillRect(x + 1, y, w - 2, h);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  static void fillRectClipped(Graphics graphics, int x, int y, int w, int h, int color, short[] clip) {
    if (clip != null)
      graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]); 
    graphics.setColor(color);
    graphics.fillRect(x, y, w, h);
    graphics.setClip(0, 0, Canvas.width, Canvas.height);
  }

  final void drawNumber(Graphics graphics, Vector langData, int mode, int unused2, int value, int x, int y, int unused3, int align, int fixedDigits, short[] clip) {
    int n = value;
    int digits = 1;
    n = Math.abs(n);
    if (mode == 0) {
      int div = 10;
      for (int i = 0; i < 8 && n >= div; i++) {
        if (div >= 10)
          div *= 10; 
        digits++;
      } 
      if (fixedDigits > 0)
        digits = fixedDigits; 
      int[] numbers = new int[digits];
      for (int j = numbers.length - 1; j >= 0; j--) {
        numbers[j] = n % 10;
        n /= 10;
      } 
      if (align == 0) {
        for (int k = 0; k < numbers.length; k++)
          game.drawSprite(graphics, langData, x + k * 7, y, 4, numbers[k], clip); 
      } else {
        for (int k = 0; k < numbers.length; k++)
          game.drawSprite(graphics, langData, x - 7 * (numbers.length - k), y, 4, numbers[k], clip); 
      } 
    } else {
      game.drawSprite(graphics, langData, x, y, 4, value, clip);
    } 
  }

  protected static void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(7727097);
    g.fillRect(x, y, w, h);
    g.setColor(8585215);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(16777215);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(12315647);
    g.fillRect(x + 3, y + 3, w - 6, h - 6);
    g.setColor(12315647);
    g.fillRect(x + 4, y + 4, w - 8, h - 8);
  }
}
