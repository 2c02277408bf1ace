/**
 * Interprets scripts stored as arrays of packed ints and applies each command whose trigger
 * matches to the shared Game and its Canvas. Commands cover dialog, map changes, camera pans,
 * markers, flags, items, rewards, actor moves and spawns, and vehicle mode. executeCommands is the
 * dispatcher; runScripts chooses between the global and the map-local list. Branch commands call
 * executeCommands again on the same array with trigger 9 or 10, so the yes and no blocks sit
 * beside the brancher. Blocking commands loop on advanceTurn, which steps, draws and sleeps one
 * frame, while Game.scriptRunning and Game.inputLocked are set. updateActor, checkStuck and walkTo
 * drive NPC wandering, and checkItemRoom decides whether an item grant fits.
 */
public final class ScriptRunner
{
  private Canvas canvas; private Game game;
  /**
   * Written only by item commands (type 6), which set it to whether the last grant fit. The reward
   * loop in type 10 op 5 reads it after each nested call. If the nested commands hold no item
   * grant, it keeps its earlier value.
   */
  private boolean actionOk = false;
  /**
   * Next reward slot. It is also passed as both ids to the nested reward call. Slots 2 to 6 use
   * the current list, and slots 7 and up use scriptCode[scriptBase + 1] with id slotIndex - 5.
   */
  private int slotIndex = 0;

  public ScriptRunner(Game owner)
  {
    this.game = owner;
    // Copies the owner's canvas reference once, so a later change to owner.canvas does not reach
    // this runner.
    this.canvas = owner.canvas;
  }

  // Each command is packed into one int: bits 28-31 trigger, bits 24-26 target id,
  // bit 27 selects which id is compared, bits 20-23 command type, the rest are arguments.
  final boolean executeCommands(int[] actions, int triggerType, int primaryId, int secondaryId, String[] strings, Unit unit)
  {
    // Returns false for a null list or trigger 7. It also returns false while input is locked, so
    // a trigger fired during a blocking command, including a nested branch call, is dropped.
    // Otherwise it returns true when a trigger-4 command stopped the player, or when an area
    // change ended the list early.
    if ((actions == null) || (triggerType == 7)) {
      return false;
    }
    if (this.game.inputLocked)
    {
      return false;
    }

    boolean res = false;
    for (int i = 0; i < actions.length; i++)
    {
      // The mask removes sign extension from the shift. For example, 0xA0000000 >> 28 is -6, and &
      // 0xF turns it into trigger 10.
      if ((actions[i] >> 28 & 0xF) != triggerType)
      {
        continue;
      }
      // A target id of 0 matches any caller. Otherwise bit 27 chooses whether secondaryId (set) or
      // primaryId (clear) must equal it. For example, id 3 with bit 27 set runs only when
      // secondaryId is 3. With only 3 bits, callers using ids above 7 match only wildcard
      // commands.
      int targetId = actions[i] >> 24 & 0x7;

      if (targetId != 0)
      {
        int matchVal;

        if ((actions[i] >> 27 & 0x1) != 0)
          matchVal = secondaryId;
        else {
          matchVal = primaryId;
        }

        if (targetId != matchVal)
          continue;
      }

      // Every matched command drops pending key state, so a press made before the script cannot
      // answer a dialog or prompt.
      this.canvas.keys = 0;
      this.canvas.keyHeld = 0;

      // Queued player steps are dropped unless a script is already running, which keeps a walk
      // that a blocking command started.
      if ((this.game != null) && (this.game.player != null) && (!this.game.scriptRunning))
      {
        this.game.player.moveQueue.removeAllElements();
      }

      // Type 10 keeps its sub-operation in bits 16-19, and it is read here only so that the
      // trigger-4 check below can single out op 1.
      int cmdType = actions[i] >> 20 & 0xF;
      int subType = 0;
      if (cmdType == 10)
      {
        subType = actions[i] >> 16 & 0xF;
      }

      // Under trigger 4, every type other than 2, 3, 6, 7, 8, 9, 10 and 14, plus type 10 op 1,
      // halts the player and sets the result. For example, a trigger-4 dialog (type 0) returns
      // true, while a trigger-4 flag set (type 3) does not.
      if (((triggerType == 4) && (cmdType != 14) && (cmdType != 3) && (cmdType != 8) && (cmdType != 2) && (cmdType != 7) && (cmdType != 6) && (cmdType != 9) && (cmdType != 10)) || ((triggerType == 4) && (cmdType == 10) && (subType == 1)))
      {
        if (this.game.player.moveQueue.size() == 0)
        {
          // Calls updateFrame with the player's own attrs[9] and attrs[11] and 0 as the last
          // argument, the same call this class uses wherever it halts a unit that has no queued
          // steps.
          this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);
        }

        this.canvas.clearKeys();
        res = true;
      }

      switch (cmdType) {
      case 0:
      {
        int cmd = actions[i];
        this.canvas.pressedKey = 0;
        this.game.scriptRunning = true;

        // Dialog layout: the string index uses 6 bits, the display mode 4 bits and the facing 4
        // bits. A facing of 0 turns the speaking unit toward the player, except in game mode 2 or
        // when no unit was passed.
        int textIdx = cmd >> 14 & 0x3F;
        int textMode = cmd >> 10 & 0xF;
        int facing = cmd & 0xF;

        if ((facing == 0) && (unit != null) && (this.game.mode != 2))
        {
          // turn the speaker to face the player
          byte playerDir = this.game.player.attrs[9];
          // Directions 0 to 3 are paired two apart, so player direction 3 gives 1 and direction 0
          // gives 2.
          byte oppositeDir = (byte)(playerDir >= 2 ? playerDir - 2 : playerDir + 2);
          unit.updateFrame(oppositeDir, oppositeDir, unit.attrs[10]);
        }
        // Each newline-separated line becomes its own show call, in order.
        String[] lines = Canvas.split(strings[textIdx], '\n');
        switch (textMode) {
        case 1:
        case 2:
          for (int line = 0; line < lines.length; line++)
          {
            short[] portrait = null;
            // In modes 1 and 2, only lines starting with '@' or '^' are shown, and every other
            // line is skipped. Every line must be non-empty for charAt(0) to succeed.
            char c = lines[line].charAt(0);
            if ((c != '@') && (c != '^'))
              continue;
            lines[line] = lines[line].substring(1);
            // An '@' header holds a two-digit sprite frame index and then a two-digit speaker
            // number. For example, "@0302Ann:Hi" gives spriteIdx 3 and speaker 2, and leaves
            // "Ann:Hi". A '^' line only loses its marker.
            if (c == '@') {
              int spriteIdx = Integer.parseInt(lines[line].substring(0, 2));
              lines[line] = lines[line].substring(2);
              int speaker = Integer.parseInt(lines[line].substring(0, 2));
              lines[line] = lines[line].substring(2);
              // Speaker 0 leaves portrait null and leaves portraitLeft unchanged. Speaker n takes
              // the first sprite in spriteLists[1] whose flag bits 4-9 equal portraitTypes[n - 1],
              // then uses its frame spriteIdx. If no sprite matches, the line is shown without a
              // portrait.
              if (speaker > 0) {
                int found = -1;
                for (int j = 0; j < this.game.spriteLists[1].length; j++) {
                  short type = this.game.spriteLists[1][j];
                  if ((this.canvas.spriteFlags[type] >> 4 & 0x3F) == this.game.portraitTypes[speaker - 1]) {
                    found = j;
                    break;
                  }
                }

                if (found >= 0)
                {
                  portrait = this.canvas.spriteFrames[this.game.spriteLists[1][found]][spriteIdx];
                }

                // Speakers 1 and 4 put the portrait on the left, and every other nonzero speaker
                // puts it on the right.
                if ((speaker == 1) || (speaker == 4))
                  this.canvas.portraitLeft = true;
                else {
                  this.canvas.portraitLeft = false;
                }
              }
            }
            // After any header, a '$' marker gives an actor id whose position the camera pans to
            // before the line appears.
            if (lines[line].charAt(0) == '$')
            {
              // pan the camera to the speaking actor
              lines[line] = lines[line].substring(1);
              String idText = lines[line].substring(0, 2);
              byte actorId;
              // Two digits are tried first, and on a parse failure one digit is used. For example,
              // "$5Hi" fails on "5H" and then reads 5. A one-digit id followed by a digit in the
              // text would be read as two digits.
              try
              {
                actorId = (byte)Integer.parseInt(idText);
                lines[line] = lines[line].substring(2);
              }
              catch (Exception e)
              {
                actorId = (byte)Integer.parseInt(lines[line].substring(0, 1));
                lines[line] = lines[line].substring(1);
              }
              // Pans at 8 pixels per frame toward the first NPC whose attrs[13] equals the id, and
              // id 0 never matches. Id 1 also pans to the player afterwards, even if an NPC with
              // id 1 was found.
              for (int j = 0; j < this.game.npcs.size(); j++) {
                Unit npc = (Unit)this.game.npcs.elementAt(j);
                if ((actorId != 0) && (npc.attrs[13] == actorId)) {
                  moveTowards(this.game.cameraX, this.game.cameraY, npc.stats[0], npc.stats[1], 8);

                  break;
                }
              }
              if (actorId == 1) {
                moveTowards(this.game.cameraX, this.game.cameraY, this.game.player.stats[0], this.game.player.stats[1], 8);
              }
            }

            // Text before the first ':' becomes the dialog title, and the rest is the body. A line
            // with no colon does not set the title here.
            for (int j = 0; j < lines[line].length(); j++)
            {
              if (lines[line].charAt(j) == ':')
              {
                TextDialog.getInstance(this.game).title = lines[line].substring(0, j);

                lines[line] = lines[line].substring(j + 1);

                break;
              }
            }

            TextDialog.getInstance(this.game).show(lines[line], portrait, textMode);
          }

          break;
        case 3:
          // Mode 3 shows every line raw in style 4, with no marker or title parsing. Any other
          // mode shows nothing but still resets the dialog.
          for (int line = 0; line < lines.length; line++) {
            TextDialog.getInstance(this.game).show(lines[line], null, 4);
          }

          break;
        }

        TextDialog.getInstance(this.game).reset();

        // The redraw request is skipped when the map id is 33. Either way scriptRunning is cleared
        // after the dialog.
        if (this.game.mapId != 33) {
          this.game.dirtyFlags |= 1;
          this.canvas.refresh();
        }
        this.game.scriptRunning = false;

        break;
      }
      case 1:
      {
        // Layout: 6-bit area, 6-bit x and y entry tile, and 2-bit facing.
        int area = actions[i] >> 14 & 0x3F;
        int areaX = actions[i] >> 8 & 0x3F;
        int areaY = actions[i] >> 2 & 0x3F;
        int areaDir = actions[i] & 0x3;

        // Flags pushed onto tempFlags by type 14 mode 0 are set back to value 1 when leaving any
        // map other than 0, and the list is then emptied. This happens before the new area loads.
        if (this.game.mapId != 0)
        {
          // restore the map flags that were changed temporarily
          for (int j = 0; j < this.canvas.tempFlags.size(); j++)
          {
            this.game.mapFlag(((byte[])this.canvas.tempFlags.elementAt(j))[0], ((byte[])this.canvas.tempFlags.elementAt(j))[1], 1, true);
          }

          this.canvas.tempFlags.removeAllElements();
        }

        // Returns at once: the level has changed, so the remaining commands in the old list never
        // run.
        enterArea(area, areaX, areaY, areaDir);

        return true;
      }
      case 2:
      {
        int cmd = actions[i];

        // Layout: 6-bit marker type, 2-bit mode, and 6-bit tile x and y. Tile (0,0) means the
        // player's tile, and (63,63) means the tile under the screen centre.
        int markerType = cmd >> 14 & 0x3F;
        int markerMode = cmd >> 12 & 0x3;
        int tileX = cmd >> 6 & 0x3F;
        int tileY = cmd & 0x3F;

        if ((tileX == 0) && (tileY == 0))
        {
          tileX = this.game.player.attrs[0];
          tileY = this.game.player.attrs[1];
        } else if ((tileX == 63) && (tileY == 63))
        {
          // use the tile in the middle of the screen
          int centerX = Canvas.width / 2 - this.game.viewInfo[6];
          int centerY = Canvas.height / 2 - this.game.viewInfo[7];

          short[] tile = new short[2];

          this.game.convertCoords(centerX, centerY, tile, true);

          tileX = tile[0];
          tileY = tile[1];
        }

        // The marker's attrs[7] is reset to -1 before moveMarker. Modes 0 and 1 then run frames
        // with input locked while it differs from -1, so if nothing changes it the wait ends at
        // once. Modes 2 and 3 never wait.
        this.game.effectUnit.attrs[7] = -1;
        this.game.moveMarker(tileX, tileY, markerMode, markerType);

        if (markerMode < 2)
        {
          this.game.scriptRunning = true;
          this.game.inputLocked = true;
          while (this.game.effectUnit.attrs[7] != -1) {
            advanceTurn(true);
          }
          this.game.inputLocked = false;
          this.game.scriptRunning = false;
        }

        break;
      }
      case 3:
      {
        // Layout: 8-bit map index, 8-bit flag id and 4-bit value, passed straight to mapFlag.
        int flagMap = actions[i] >> 12 & 0xFF;
        int flagId = actions[i] >> 4 & 0xFF;
        int flagValue = actions[i] & 0xF;
        this.game.mapFlag(flagMap, flagId, flagValue, true);
        break;
      }
      case 4:
      {
        int cmd = actions[i];

        // Layout: op in bits 17-19, arg in 12-16, and two 6-bit values. Ops 3 and 4, and anything
        // above 7, do nothing.
        int op = cmd >> 17 & 0x7;
        int arg = cmd >> 12 & 0x1F;
        int valueA = cmd >> 6 & 0x3F;
        int valueB = cmd & 0x3F;
        switch (op) {
        case 0:
        {
          // Op 0 needs a non-null unit. The string at index arg holds one integer per line, each
          // cast to a byte (200 becomes -56), and attrs[29] is then set to 1.
          String[] lines = Canvas.split(strings[arg], '\n');

          unit.extraData = new byte[lines.length];

          for (int j = 0; j < unit.extraData.length; j++) {
            unit.extraData[j] = (byte)Integer.parseInt(lines[j]);
          }

          unit.attrs[29] = 1; break;
        }
        case 1:
          this.canvas.pressedKey = 0;
          // Args 0 to 3 call accessVar(0, 11) and record valueA as the stock index. Higher args
          // call accessVar(0, 7) instead. Both paths store the kind, empty pendingList and set
          // transition 4.
          if (arg < 4)
          {
            this.game.accessVar(0, 11, true);

            this.game.shopKind = (byte)arg;
            this.game.stockIndex = (byte)valueA;
          }
          else
          {
            this.game.accessVar(0, 7, true);

            this.game.shopKind = (byte)arg;
          }

          this.game.pendingList.removeAllElements();
          this.game.pendingList.trimToSize();

          this.canvas.transition = 4;

          break;
        case 2:
          this.game.mapRenderer.shakeTimer = (byte)valueA;
          this.game.mapRenderer.shakeFlags = (byte)valueB;

          break;
        case 5:
        {
          short[] target = new short[2];

          this.game.tileToPixel(valueA, valueB, target);

          this.game.scriptRunning = true;
          // Pans arg pixels per frame to the pixel centre of tile (valueA, valueB). An arg of 0
          // gives zero steps, so no frames run and the camera does not move.
          moveTowards(this.game.cameraX, this.game.cameraY, target[0], target[1], arg);
          this.game.scriptRunning = false;

          break;
        }
        case 6:
          if (arg == 2)
          {
            // wait for a number of turns
            this.canvas.pressedKey = 0;
            int waited = 0;
            this.game.scriptRunning = true;

            // Waits valueA * 10 frames. Since each frame sleeps 70 ms, valueA 3 means 30 frames,
            // at least 2.1 seconds.
            while (waited < valueA * 10) {
              waited++;
              advanceTurn(true);
            }
            this.game.scriptRunning = false;
          }
          else if (arg == 0)
          {
            this.canvas.pressedKey = 0;

            this.game.mapRenderer.letterbox = true;
            this.game.mapRenderer.barHeight = 0;

            // A nonzero valueA blocks until the bars reach Canvas.height / 6 in modes 0 and 1, or
            // Canvas.height / 15 otherwise. For a height of 320 that is 53 or 21 pixels.
            if (valueA != 0)
              while (this.game.mapRenderer.barHeight < (this.game.mode < 2 ? Canvas.height / 6 : Canvas.height / 15))
              {
                advanceTurn(true);
              }
          }
          else if (arg == 3)
          {
            this.game.mapRenderer.startFlash((byte)valueA, (byte)valueB);
          }
          else if (arg == 4)
          {
            this.game.mapRenderer.setWeather(valueA);
          }
          else if (arg == 1)
          {
            this.canvas.pressedKey = 0;

            this.game.mapRenderer.letterbox = false;

            // A nonzero valueA blocks until the bars have fully retracted to height 0.
            if (valueA != 0) {
              while (this.game.mapRenderer.barHeight > 0) {
                advanceTurn(true);
              }
            }
          }

          break;
        case 7:
          // Op 7 asks the confirmation text (4, 9), and restart(true) runs only on a yes.
          if (TextDialog.getInstance(this.game).prompt(this.canvas.getText(4, 9), 1))
          {
            this.canvas.restart(true);
          }
          break;
        }

        break;
      }
      case 5:
      {
        // Runs without a unit only under triggers 12 and 4. Modes 0 to 3 and mode 7 still read the
        // unit, so those triggers must pass one for those modes.
        if ((unit == null) && (triggerType != 12) && (triggerType != 4)) {
          break;
        }
        int actorId = actions[i] >> 14 & 0x3F;
        int actionVal = actions[i] >> 8 & 0x3F;
        int required = actions[i] >> 3 & 0x1F;
        int mode = actions[i] & 0x7;

        // Modes 0 to 3 double as the facing passed to updateFrame. attrs[13] receives the actor id
        // by which the other commands look units up. Only units whose attrs array is longer than
        // 15 get attrs[30] set, and attrs[22] set to 2 when the action is 0.
        if (mode < 4)
        {
          unit.attrs[13] = (byte)actorId;
          unit.setAction(actionVal, 0, 0);

          if (unit.attrs.length > 15)
          {
            unit.attrs[30] = (byte)actionVal;
            if (actionVal == 0)
              unit.attrs[22] = 2;
          }
          unit.updateFrame(mode, mode, 0);
        }
        else if (mode == 4) {
          Game.focusId = (byte)actorId;
        } else if (mode == 5) {
          this.game.pendingFlag = true;
          this.game.pendingIndex = 0;
        } else if (mode == 6) {
          // In mode 6, when options[5] reaches the required value, flag actionVal on map actorId
          // is set to 2. Otherwise transition 4 starts and accessVar(0, 13) is called.
          if (this.canvas.options[5] >= required)
          {
            this.game.mapFlag(actorId, actionVal, 2, true);
          }
          else {
            this.game.canvas.transition = 4;
            this.game.accessVar(0, 13, true); }
        } else if ((mode == 7) && (this.game.pendingEnabled)) {
          this.game.pendingLevel = unit.attrs[20];
          this.game.pendingDone = true;
        }

        break;
      }
      case 6:
      {
        // The 8-bit amount is stored with a bias of 100, so field values 0 to 255 give deltas of
        // -100 to 155. For example, 95 gives -5.
        int itemId = actions[i] >> 12 & 0xFF;
        int delta = (actions[i] >> 4 & 0xFF) - 100;
        int kind = actions[i] & 0xF;

        // Kinds 8 and 9 ignore the encoded item id. Kind 8 uses delta * 10, and kind 9 uses delta
        // as-is when it is ±1, otherwise delta * 10. For example, kind 8 with field 103 gives
        // delta 3 and id 30.
        if ((kind == 8) || (kind == 9))
        {
          if (kind == 9)
          {
            if ((delta == 1) || (delta == -1))
            {
              itemId = delta;
            }
            else {
              itemId = delta * 10;
            }
          }
          else
          {
            itemId = delta * 10;
          }
        }

        // With apply true the capacity check in checkItemRoom is skipped, so only a full stack can
        // fail here. A failure clears actionOk and abandons the rest of the list with false.
        if (checkItemRoom(itemId, kind, delta, true))
          this.actionOk = true;
        else
        {
          this.actionOk = false;

          return false;
        }

        this.game.player.addItem(itemId, kind, delta);

        break;
      }
      case 7:
      {
        // Layout: 2-bit op, 5-bit object id, 2-bit parameter and 7-bit value. Remove ignores the
        // parameter, and ops 2 and 3 both go to updateObject with the op passed on.
        int op = actions[i] >> 14 & 3;
        int objId = actions[i] >> 9 & 0x1F;
        int objParam = actions[i] >> 7 & 3;
        int objValue = actions[i] & 0x7F;
        switch (op) {
        case 0:
          this.game.placeObject(objId, objParam, objValue);

          break;
        case 1:
          this.game.removeObject(objId, objValue);

          break;
        case 2:
        case 3:
          this.game.updateObject(op, objId, objParam, objValue);
        }

        break;
      }
      case 8:
      {
        // accessVar(2, 0) supplies the map index that counts as current. Layout: 6-bit map index,
        // 5-bit value and 9-bit cell (0 to 511).
        int current = this.game.accessVar(2, 0, false);
        int mapIdx = actions[i] >> 14 & 0x3F;
        int value = actions[i] >> 9 & 0x1F;
        int cell = actions[i] & 0x1FF;
        // A value of 8 reuses the map field as a string index for the caption, and no flag is
        // touched.
        if (value == 8)
        {
          this.canvas.caption = strings[mapIdx];
        }
        else if (this.game.mapFlags[mapIdx] != null)
        {
          // A value of 0 writes nothing. On the current map, NPCs whose attrs[8] equals the cell
          // still get attrs[7] set to -1.
          if (value > 0)
          {
            this.game.mapFlags[mapIdx][cell] = (byte)value;
          }

          if (mapIdx == current)
          {
            for (int j = 0; j < this.game.npcs.size(); j++)
            {
              Unit npc = (Unit)this.game.npcs.elementAt(j);

              if (npc.attrs[8] == cell)
              {
                npc.attrs[7] = -1;
              }
            }
          }
        }
        break;
      }
      case 9:
      {
        int action = actions[i] >> 17 & 0x7;
        // Actor id from bits 12-16, action from bits 17-19, and two 6-bit byte arguments.
        controlActor(actions[i] >> 12 & 0x1F, action, (byte)(actions[i] >> 6 & 0x3F), (byte)(actions[i] & 0x3F));

        break;
      }
      case 10:
      {
        int cmd = actions[i];

        // Layout: 4-bit op, 5-bit arg, 8-bit value and 3-bit flag. Ops 7, 8 and 10 to 14 do
        // nothing.
        int op = cmd >> 16 & 0xF;
        int arg = cmd >> 11 & 0x1F;
        int value = cmd >> 3 & 0xFF;
        int flag = cmd & 0x7;
        switch (op) {
        case 0:
        {
          Unit target = null;
          // Arg 0 or 1 targets the player, and a higher arg targets the first animated NPC with
          // that id. That NPC must exist. The timer is the frame count of animation value of the
          // screen-effect sprite, cast to a byte.
          if (arg > 1) {
            for (int j = 0; j < this.game.npcs.size(); j++) {
              if ((((Unit)this.game.npcs.elementAt(j)).animFrames != null) && (((Unit)this.game.npcs.elementAt(j)).attrs[13] == arg))
              {
                target = (Unit)this.game.npcs.elementAt(j); break;
              }
            }
          } else {
            target = this.game.player;
          }
          target.effectFrame = (byte)value;
          target.effectTimer = ((byte)this.canvas.spriteFrames[this.game.spriteLists[1][this.canvas.screenEffect]][value].length);
          break;
        }
        case 1:
        case 2:
        {
          // branch: 9 runs the "yes" commands, 10 the "no" commands
          boolean passed = false;

          // Each branch reruns this whole list under trigger 9 (yes) or 10 (no), and those calls
          // obey the commands' own target ids. Arg 0 tests options[6], consumes one kind-6 item 22
          // + op (23 for op 1), and then runs yes. Args 1, 3 and 4 test the player's attrs[60],
          // and arg 5 always runs yes.
          switch (arg) {
          case 0:
            if (this.canvas.options[6] > 0) {
              passed = true;
            } else {
              executeCommands(actions, 10, primaryId, secondaryId, strings, unit);
            }
            if (passed) {
              this.game.player.addItem(op + 23 - 1, 6, -1);
              executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
            }

            break;
          case 1:
            if (this.game.player.attrs[60] == 3) {
              passed = true;
            } else {
              executeCommands(actions, 10, primaryId, secondaryId, strings, unit);
            }
            if (passed) {
              executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
            }

            break;
          case 3:
            if (this.game.player.attrs[60] == 5) {
              passed = true;
            } else {
              executeCommands(actions, 10, primaryId, secondaryId, strings, unit);
            }
            if (passed) {
              executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
            }

            break;
          case 4:
            if (this.game.player.attrs[60] != 1) {
              passed = true;
            } else {
              executeCommands(actions, 10, primaryId, secondaryId, strings, unit);
            }
            if (passed) {
              executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
            }

            break;
          case 5:
            executeCommands(actions, 9, primaryId, secondaryId, strings, unit);

            break;
          case 6:
            if (this.game.player.moveQueue.size() == 0) {
              this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);
            }
            this.canvas.clearKeys();

            break;
          case 7:
            executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
            this.canvas.clearKeys();
            break;
          // Args 8 and 9 set or clear options[value + 13], and only setting also raises
          // options[21]. Arg 2 and args above 9 do nothing.
          case 8:
            this.game.canvas.options[value + 13] = 1;
            this.game.canvas.options[21] = 1;
            this.canvas.clearKeys();

            break;
          case 9:
            this.game.canvas.options[value + 13] = 0;

            this.canvas.clearKeys();

            break;
          }

          break;
        }
        case 3:
          this.canvas.pressedKey = 0;
          this.game.scriptRunning = true;

          // Arg 0 closes the wipe to half the screen height, and arg 1 opens it back to 0, each
          // blocking frame by frame. Flag 1 then forces the wipe off and to height 0 after any
          // wait.
          if (arg == 0)
          {
            this.game.mapRenderer.wipeActive = true;
            this.game.mapRenderer.wipeHeight = 0;

            while (this.game.mapRenderer.wipeHeight < Canvas.height / 2) {
              advanceTurn(true);
            }
          }
          else if (arg == 1)
          {
            this.game.mapRenderer.wipeActive = false;

            while (this.game.mapRenderer.wipeHeight > 0) {
              advanceTurn(true);
            }
          }
          if (flag == 1) {
            this.game.mapRenderer.wipeActive = false;
            this.game.mapRenderer.wipeHeight = 0;
          }

          this.game.scriptRunning = false;

          break;
        case 4:
        {
          // Only the first line of the string is shown, for a status timer of 40.
          this.game.statusTimer = 40;
          this.game.statusText = Canvas.split(strings[value], '\n')[0]; break;
        }
        case 5:
        {
          // Under trigger 4 the walk restarts at slot 2, with points set to twice tally(1), cast
          // to a byte, so a tally above 63 wraps negative.
          if (triggerType == 4)
          {
            this.slotIndex = 2;
            this.game.points = (byte)(this.game.tally(1) << 1);
          }

          if (this.game.rewardsClaimed[9] == 1)
          {
            TextDialog.getInstance(this.game).show(this.game.texts[130], null, 1);

            break;
          }

          // If every reward is claimed, first stays 0 and slotIndex keeps its old value. Reward j
          // needs at least (j + 1) * 10 points and must still be unclaimed.
          int first = 0;
          for (int j = 0; j < this.game.rewardsClaimed.length; j++) {
            if (this.game.rewardsClaimed[j] == 0)
            {
              first = j;
              this.slotIndex = j + 2;

              break;
            }
          }

          // For example, if reward 3 is the first unclaimed, slotIndex is 5 and 40 points are
          // needed. Id 5 runs, then reward 4 runs as id 6. At slot 7 the other list runs with id
          // 2. This loop never marks a reward claimed, which op 6 does.
          for (int j = first; j < 10; j++)
          {
            if (this.slotIndex < 7)
            {
              if ((this.game.points < (j + 1) * 10) || (this.game.rewardsClaimed[j] != 0))
              {
                TextDialog.getInstance(this.game).show(this.game.texts[129], null, 1);

                break;
              }

              executeCommands(actions, 9, this.slotIndex, this.slotIndex, strings, unit);

              this.slotIndex += 1;

              if (!this.actionOk) {
                break;
              }
            } else {
              if ((this.game.points < (j + 1) * 10) || (this.game.rewardsClaimed[j] != 0))
              {
                TextDialog.getInstance(this.game).show(this.game.texts[129], null, 1);

                break;
              }

              executeCommands(this.game.scriptCode[this.game.scriptBase + 1], 9, this.slotIndex - 5, this.slotIndex - 5, this.game.scriptData[this.game.scriptBase + 1], unit);

              this.slotIndex += 1;

              if (!this.actionOk) {
                break;
              }
            }

            // Passing slot 11 ends the walk with the same message shown when reward 9 is already
            // claimed.
            if (this.slotIndex > 11) {
              TextDialog.getInstance(this.game).show(this.game.texts[130], null, 1);

              break;
            }
          }

          break;
        }
        case 6:
          this.game.rewardsClaimed[value] = 1;

          break;
        case 9:
          // Sets a global forced animation and redraws the player so that it takes effect at once.
          Game.forcedAnim = (byte)value;

          this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);

          break;
        case 15:
          Game.focusId = (byte)arg;

          break;
        }
        break;
      }
      case 11:
      {
        // Layout: 5-bit text index, 3-bit requirement type, 7-bit id and 5-bit amount. An amount
        // of 0 skips the requirement.
        int textIdx = actions[i] >> 15 & 0x1F;
        int reqType = actions[i] >> 12 & 0x7;
        int reqId = actions[i] >> 5 & 0x7F;
        int reqAmount = actions[i] & 0x1F;
        // If the requirement fails, the prompt is never shown and the no branch runs. Otherwise
        // the prompt's answer chooses between the yes and no branches.
        if (((reqAmount > 0) && (!this.game.player.meetsRequirement(reqType, reqId, reqAmount))) || (!TextDialog.getInstance(this.game).prompt(strings[textIdx], 0)))
        {
          executeCommands(actions, 10, primaryId, secondaryId, strings, unit);
          break;
        }
        executeCommands(actions, 9, primaryId, secondaryId, strings, unit);
        break;
      }
      case 12:
      {
        // Layout: 4-bit op, 6-bit actor id and two 5-bit args. Only ops 0, 2 and 4 do anything.
        int op = actions[i] >> 16 & 0xF;
        int actorId = actions[i] >> 10 & 0x3F;
        int argA = actions[i] >> 5 & 0x1F;
        int argB = actions[i] & 0x1F;
        switch (op) {
        case 0:
        {
          Unit target = null;
          for (int j = 0; j < this.game.npcs.size(); j++) {
            if ((((Unit)this.game.npcs.elementAt(j)).animFrames != null) && (((Unit)this.game.npcs.elementAt(j)).attrs[13] == actorId))
            {
              target = (Unit)this.game.npcs.elementAt(j); break;
            }
          }

          // The target must exist. argA from 0 to 31 scales to 0 to 527 in steps of 17, so argA 15
          // gives 255.
          target.stats[2] = (short)(argA * 17);

          break;
        }
        case 2:
        case 4:
          // Op 2 plays an animation and waits for it, and op 4 only sets a frame, as in
          // controlActor.
          controlActor(actorId, op, (byte)argA, (byte)argB);

          break;
        }
        break;
      }
      case 13:
      {
        int cmd = actions[i];

        // Layout: 2-bit op, 6-bit actor id and two 6-bit values. Id 1 is the player, a higher id
        // is the first animated NPC with that id, and id 0 leaves target null.
        int op = cmd >> 18 & 0x3;
        int actorId = cmd >> 12 & 0x3F;
        byte valueA = (byte)(cmd >> 6 & 0x3F);
        byte valueB = (byte)(cmd & 0x3F);

        Unit target = null;
        if (actorId > 1)
        {
          for (int j = 0; j < this.game.npcs.size(); j++)
          {
            if ((((Unit)this.game.npcs.elementAt(j)).animFrames != null) && (((Unit)this.game.npcs.elementAt(j)).attrs[13] == actorId))
            {
              target = (Unit)this.game.npcs.elementAt(j);

              break;
            }
          }
        }
        else if (actorId == 1)
        {
          target = this.game.player;
        }

        switch (op) {
        case 0:
          // For the player, the values are the new tile and the pixel position follows. For an NPC
          // they set attrs[30] on long attribute arrays, or attrs[22] on short ones, and the NPC
          // does not move.
          if (actorId == 1) {
            this.game.player.attrs[0] = valueA;
            this.game.player.attrs[1] = valueB;

            this.game.tileToPixel(valueA, valueB, this.game.player.stats);
          }
          else if (target.attrs.length > 15)
          {
            target.attrs[30] = valueA;
            if (valueB == 0)
              target.attrs[22] = 2;
          }
          else {
            target.attrs[22] = valueB;
          }
          break;
        case 1:
        {
          // spawn a new actor
          Unit spawned = new Unit(this.game);

          // Here the id field indexes spriteLists[1] as a sprite slot, not an actor id. valueA
          // becomes both attrs[8] and the lookup id attrs[13], so later commands reach the spawned
          // actor by valueA.
          short type = this.game.spriteLists[1][actorId];
          int info = this.canvas.spriteFlags[type];

          short[][] anims = this.canvas.spriteFrames[type];

          // Sprites without frames, or with behaviour field 50 or 51, are allocated with false.
          // updateActor also skips those two behaviours.
          if ((anims != null) && ((info >> 4 & 0x3F) != 50) && ((info >> 4 & 0x3F) != 51))
          {
            spawned.allocate(true);
          }
          else {
            spawned.allocate(false);
          }

          spawned.placeOnMap(0, 0, anims, info, 0, type);

          this.game.npcs.addElement(spawned);

          spawned.attrs[8] = valueA;
          spawned.attrs[13] = valueA; break;
        }
        case 2:
          // Besides the current tile, attrs[2] and attrs[3] set the home tile around which
          // updateActor picks wander targets.
          if ((valueA == 0) && (valueB == 0))
          {
            // place the actor in the middle of the screen
            target.stats[0] = (short)(Canvas.width / 2 - this.game.viewInfo[6]);
            target.stats[1] = (short)(Canvas.height / 2 - this.game.viewInfo[7]);

            short[] tile = new short[2];
            this.game.convertCoords(target.stats[0], target.stats[1], tile, true);

            target.attrs[0] = (target.attrs[2] = (byte)tile[0]);
            target.attrs[1] = (target.attrs[3] = (byte)tile[1]);
          }
          else
          {
            target.attrs[0] = (target.attrs[2] = valueA);
            target.attrs[1] = (target.attrs[3] = valueB);

            this.game.tileToPixel(valueA, valueB, target.stats); }
          break;
        case 3:
          target.setAction(0, 0, 0);
          target.updateFrame(0, 0, 0);

          // After resetting the target, the draw list is rebuilt with only the player added here,
          // then sorted. dirtyFlags 127 sets the low seven dirty bits for a full redraw.
          this.game.drawList.removeAllElements();
          this.game.addDrawable(this.game.player);
          this.game.sortDrawables();
          this.game.dirtyFlags = 127;
          this.canvas.refresh();

          break;
        }
        break;
      }
      case 14:
      {
        int cmd = actions[i];
        // Layout: 6-bit return index, 5-bit flag id, 2-bit mode and 7-bit layout. Mode 3 does
        // nothing.
        int targetIdx = cmd >> 14 & 0x3F;
        int flagId = cmd >> 9 & 0x1F;
        int mode = cmd >> 7 & 0x3;
        int layout = cmd & 0x7F;

        boolean handled = false;

        if (mode == 1)
        {
          this.game.prevMode = this.game.mode;

          this.game.mode = 2;

          this.game.returnIndex = (byte)targetIdx;
          Game.layoutIndex = (byte)layout;

          Popup.visible = false;

          enterArea(0, Game.originX, Game.originY, 0);

          handled = true;
        }
        else if (mode == 0) {
          // Mode 0 acts only when no vehicle is active. It records the (map, flag) pair in
          // tempFlags so that the next area change resets it to 1, sets the flag to 2 now, and
          // then enters area 0 like mode 1, but without hiding the popup.
          if (Game.vehicleMode == 0)
          {
            this.canvas.tempFlags.addElement(new byte[] { this.game.mapId, (byte)flagId });
            this.game.mapFlag(this.game.mapId, flagId, 2, true);

            this.game.prevMode = this.game.mode;
            this.game.mode = 2;

            this.game.returnIndex = (byte)targetIdx;
            Game.layoutIndex = (byte)layout;

            enterArea(0, Game.originX, Game.originY, 0);

            handled = true;
          }
        }
        else if (mode == 2) {
          Game.vehicleMode = (byte)targetIdx;
          // Vehicle mode 1 saves the player's attrs[60] and sets attrs[60] to 1. Any other value
          // restores it, unless the saved value was itself 1, in which case mode 1 is forced back
          // on.
          if (Game.vehicleMode == 1)
          {
            Game.rideStarted = true;

            this.game.player.savedTalent = this.game.player.attrs[60];
            this.game.player.attrs[60] = 1;
            this.game.player.attrs[22] = 12;
          }
          else {
            if (this.game.player.savedTalent == 1)
            {
              Game.vehicleMode = 1;
            }
            else
            {
              this.game.player.attrs[60] = this.game.player.savedTalent;
              this.game.player.attrs[22] = 6;
            }
          }

          this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], this.game.player.attrs[10]);
        }

        // Modes 0 and 1 changed the area, so the rest of the old list is not run.
        if (handled) {
          return true;
        }
        break;
      }
      }
    }
    return res;
  }

  /**
   * The global list uses scriptCode[0] and scriptData[0], with mapFlag(-1, 0, 0, false) as primary
   * id and accessVar(1, 0) as secondary. The local list uses that same accessVar value for both
   * ids. No unit is passed, so type 5 commands run only under triggers 12 and 4.
   */
  public final void runScripts(int trigger, boolean global)
  {
    int current = this.game.accessVar(1, 0, false);

    if (global)
    {
      if (this.game.scriptCode != null)
        executeCommands(this.game.scriptCode[0], trigger, this.game.mapFlag(-1, 0, 0, false), current, this.game.scriptData[0], null);
    }
    else
      executeCommands(this.canvas.localScript, trigger, current, current, this.canvas.localStrings, null);
  }

  final void enterArea(int area, int x, int y, int dir)
  {
    // On platform 101 a loading state and a random hint index from randomRange(55, 72) are shown
    // before the load.
    Game.encounterDelay = 0;

    if (Canvas.platform == 101)
    {
      this.canvas.loadProgress = 1;

      this.canvas.refresh();
      this.canvas.loadingHint = this.game.randomRange(55, 72);
    }

    this.game.lastMap = this.game.mapId;

    // Entering area 0 first stores the player's pixel position as the spawn point.
    if (area == 0)
    {
      this.game.spawnX = this.game.player.stats[0];
      this.game.spawnY = this.game.player.stats[1];
    }

    // Global trigger-3 scripts and step(3, 0) run before startLevel, so they still see the old map
    // id.
    runScripts(3, true);
    this.game.step(3, 0);
    this.game.areaChanged = true;
    this.game.drawList.removeAllElements();

    this.canvas.saveManager.startLevel(area, x, y, dir, false);

    if (Canvas.platform == 101)
    {
      this.canvas.loadProgress = 0;
    }

    short[] view = new short[2];

    // The camera starts on the entry tile, or on tile (12, 12) when the new map id is 0. The
    // player is added to the draw list only for a nonzero map.
    if (this.game.mapId != 0)
    {
      this.game.tileToPixel(x, y, view);
    }
    else this.game.tileToPixel(12, 12, view);

    this.game.cameraX = view[0];
    this.game.cameraY = view[1];

    this.game.centerView(this.game.cameraX, this.game.cameraY, false, true);

    if (this.game.mapId != 0)
    {
      this.game.addDrawable(this.game.player);
    }

    this.game.dirtyFlags = 127;
  }

  /**
   * Runs one frame of blocking script time: an update, a step, a redraw and a 70 ms sleep. Every
   * waiting loop in this class calls it once per pass.
   */
  final void advanceTurn(boolean keepCamera)
  {
    if (this.game.mode < 2)
      this.game.player.update(-1, 0);
    else {
      this.game.tick(-1, 0);
    }
    this.game.step(-1, 0);
    this.game.refresh();

    if (this.game.effectUnit.active)
    {
      this.game.effectUnit.update(-1, 0);

      // While the effect unit is busy, attrs[7] must index a valid animation. Once frame attrs[6]
      // reaches the last frame, the effect is switched off and a delay of 500 is set.
      if ((this.game.effectUnit.busy) && (this.game.effectUnit.attrs[6] == this.game.effectUnit.animFrames[this.game.effectUnit.attrs[7]].length - 1))
      {
        this.game.effectUnit.active = false;
        this.game.delay = 500;
      }

    }

    if (this.game.queuedTrack > 0)
    {
      this.game.track = this.game.queuedTrack;
      this.game.queuedTrack = -1;
    }

    // With keepCamera true the view recentres on cameraX/cameraY, which moveTowards drives. With
    // false it follows the player unless cameraLocked is set.
    if (keepCamera)
      this.game.centerView(this.game.cameraX, this.game.cameraY, false, false);
    else if (!this.game.cameraLocked) {
      this.game.mapRenderer.followSprite(this.game.player);
    }
    if (this.game.mode < 2)
    {
      this.game.drawList.removeAllElements();

      this.game.addDrawable(this.game.player);
      this.game.sortDrawables();
    }

    this.game.frameCounter[0] += 1;

    this.canvas.refresh();
    Canvas.sleep(70);
  }

  /**
   * Moves the camera speed pixels per axis per frame from the start point to the target, with one
   * advanceTurn(true) after each move. For example, (0,0) to (20,5) at speed 8 runs three frames:
   * (8,5), (16,5), (20,5). Matching points or a speed of 0 run no frames.
   */
  final void moveTowards(short fromX, short fromY, short toX, short toY, int speed)
  {
    int stepX = 0;

    // (toX - fromX) / |toX - fromX| gives the sign ±1, so each step is exactly ±speed.
    if (Math.abs(toX - fromX) > 0)
      stepX = (toX - fromX) / Math.abs(toX - fromX) * speed;
    int stepY = 0;

    if (Math.abs(toY - fromY) > 0)
      stepY = (toY - fromY) / Math.abs(toY - fromY) * speed;
    int x = fromX;
    int y = fromY;

    int movingX = 1; for (int movingY = 1; ((movingX != 0) && (stepX != 0)) || ((movingY != 0) && (stepY != 0)); 
      advanceTurn(true))
    {
      // The last step snaps to the target instead of overshooting. Each axis stops on its own, so
      // the shorter axis waits while the other finishes.
      if (Math.abs(x - toX) >= Math.abs(stepX))
        x += stepX;
      else {
        x = toX;
      }
      if (Math.abs(y - toY) >= Math.abs(stepY))
        y += stepY;
      else {
        y = toY;
      }
      if (stepX > 0) {
        if (x >= toX)
        {
          x = toX;
          movingX = 0;
        }
      } else if (x <= toX)
      {
        x = toX;
        movingX = 0;
      }

      if (stepY > 0) {
        if (y >= toY)
        {
          y = toY;
          movingY = 0;
        }
      } else if (y <= toY)
      {
        y = toY;
        movingY = 0;
      }

      this.game.cameraX = (short)x;
      this.game.cameraY = (short)y;
    }

    this.canvas.refresh();
  }

  /**
   * Per-frame NPC behaviour. It is skipped for units without animation frames, for behaviours 50
   * and 51, and while attrs[7] is negative. Behaviour 0 just stands, and any other behaviour
   * wanders.
   */
  public final void updateActor(Unit actor, int inputFlags, int behavior) {
    if ((actor.animFrames == null) || (behavior == 50) || (actor.attrs[7] < 0) || (behavior == 51))
    {
      return;
    }

    switch (behavior)
    {
    case 0:
      actor.updateFrame(actor.attrs[9], actor.attrs[11], 0);

      return;
    default:
      // During a script NPCs never wander. Bit 0 of inputFlags only cancels their target and
      // queued steps.
      if (this.game.scriptRunning)
      {
        if ((inputFlags & 0x1) != 0)
        {
          actor.attrs[27] = -1;
          actor.attrs[28] = -1;

          actor.moveQueue.removeAllElements();
          actor.updateFrame(actor.attrs[9], actor.attrs[11], 0);
        }

        return;
      }

      // attrs[38] is a pause counter. Each paused frame decrements it and, when random(10) is 6 or
      // more, refreshes the idle frame.
      if (actor.attrs[38] > 0)
      {
        actor.attrs[38] = ((byte)(actor.attrs[38] - 1));
        if (this.game.random(10) >= 6)
        {
          actor.updateFrame(actor.attrs[9], actor.attrs[9], 0);
        }
        return;
      }

      // When the timer attrs[4] is below 1 and attrs[30] is 0, the target is the home tile
      // (attrs[2], attrs[3]) plus random(4) - 2 on each axis. A target outside the map only resets
      // the timer to 40 + random(60).
      if ((actor.attrs[4] < 1) && (actor.attrs[30] == 0))
      {
        // pick a random nearby tile to wander to
        actor.attrs[27] = ((byte)(this.game.random(4) + actor.attrs[2] - 2));
        actor.attrs[28] = ((byte)(this.game.random(4) + actor.attrs[3] - 2));

        if ((actor.attrs[27] < 0) || (actor.attrs[27] >= this.game.mapCells[0].length - 1) || (actor.attrs[28] < 0) || (actor.attrs[28] >= this.game.mapCells.length - 1))
        {
          actor.attrs[4] = ((byte)(40 + this.game.random(60)));

          actor.updateFrame(actor.attrs[9], actor.attrs[9], 0);
          return;
        }

        actor.attrs[4] = ((byte)(40 + this.game.random(60)));

        walkTo(actor, actor.attrs[27], actor.attrs[28]);
      }
      else
      {
        // While a wander is under way, either of the two low input bits cancels it and resets the
        // timer.
        if ((inputFlags & 0x3) != 0)
        {
          actor.attrs[27] = -1;
          actor.attrs[28] = -1;

          actor.attrs[4] = ((byte)(40 + this.game.random(60)));

          actor.updateFrame(actor.attrs[9], actor.attrs[9], 0);
        }
      }
      return;
    }
  }

  /**
   * Counts consecutive calls where the tile equals the one recorded on the previous call. On the
   * tenth it clears the pause, steps and target, resets attrs[39], attrs[40] and attrs[29], and
   * faces attrs[9] % 4. The current tile is always recorded for the next call.
   */
  final void checkStuck(Unit actor)
  {
    if ((actor.attrs[34] == actor.attrs[0]) && (actor.attrs[35] == actor.attrs[1]))
    {
      actor.attrs[33] = ((byte)(actor.attrs[33] + 1));
    }
    else {
      actor.attrs[33] = 0;
    }
    if (actor.attrs[33] >= 10)
    {
      actor.attrs[38] = 0;

      actor.moveQueue.removeAllElements();

      actor.attrs[27] = -1;
      actor.attrs[28] = -1;

      actor.attrs[39] = actor.attrs[24];
      actor.attrs[40] = 0;

      if (actor.extraData != null)
        actor.attrs[29] = 1;
      else {
        actor.attrs[29] = 0;
      }

      actor.updateFrame(actor.attrs[9] % 4, actor.attrs[9] % 4, 0);

      actor.attrs[33] = 0;
    }

    actor.attrs[34] = actor.attrs[0];
    actor.attrs[35] = actor.attrs[1];
  }

  private void walkTo(Unit actor, byte tileX, byte tileY) {
    // Units whose attrs[23] is 4 are never sent walking.
    if (actor.attrs[23] == 4) {
      return;
    }
    byte[] dirs = new byte[5];
    short[] pixel = new short[2];

    this.game.tileToPixel(tileX, tileY, pixel);

    actor.getDirection(dirs, pixel[0], pixel[1]);

    actor.updateFrame(dirs[0], dirs[4], 1);

    // The walk animation index is the direction from getDirection plus 4, so direction 2 selects
    // animation 6.
    actor.attrs[7] = ((byte)(dirs[4] + 4));
  }

  /**
   * Kinds 8 and 9 always fit. Kinds 4 to 7 stack: adding to an empty slot counts one new item, and
   * adding past maxStack fails, with a message except in mode 2. Other kinds count one per
   * positive grant and release one otherwise.
   */
  final boolean checkItemRoom(int itemIdx, int kind, int amount, boolean apply)
  {
    if ((kind == 8) || (kind == 9)) {
      return true;
    }
    int added = 0;

    if ((kind == 4) || (kind == 5) || (kind == 6) || (kind == 7))
    {
      if (amount > 0)
      {
        if (this.game.player.items[itemIdx][2] <= 0)
        {
          added = 1;

          if (apply) this.game.player.itemCount += 1;
        }
        else if (this.game.player.items[itemIdx][2] + amount > this.game.player.maxStack)
        {
          if (this.game.mode == 2) {
            return false;
          }
          TextDialog.getInstance(this.game).show(this.game.texts[122], null, 2);

          return false;
        }
      }
      else
      {
        if (amount < 0)
        {
          // A removal that takes the stack to 0 or below frees one item of count, but only when
          // applying.
          if ((this.game.player.items[itemIdx][2] + amount <= 0) && (apply))
          {
            this.game.player.itemCount -= 1;
          }
        }
      }
    }
    else if (amount > 0)
    {
      added = 1;

      if (apply) this.game.player.itemCount += 1;
    }
    else if (apply)
    {
      this.game.player.itemCount -= 1;
    }

    // The total-capacity check runs only when apply is false. For example, a count of 19 with a
    // new item and maxItems 20 passes. A failure also clamps itemCount to maxItems.
    if ((!apply) && (this.game.player.itemCount + added > this.game.player.maxItems))
    {
      this.game.player.itemCount = this.game.player.maxItems;
      return false;
    }

    return true;
  }

  private void controlActor(int actorId, int action, byte argA, byte argB)
  {
    Unit actor = null;

    // Id 1 is the player, a higher id is the first animated NPC with that id, and id 0 or no match
    // leaves actor null. Actions 0 and 2 need a found actor.
    if (actorId > 1) {
      for (int i = 0; i < this.game.npcs.size(); i++) {
        if ((((Unit)this.game.npcs.elementAt(i)).animFrames != null) && (((Unit)this.game.npcs.elementAt(i)).attrs[13] == actorId))
        {
          actor = (Unit)this.game.npcs.elementAt(i); break;
        }
      }
    } else {
      if (actorId == 1)
      {
        actor = this.game.player;
      }
    }
    switch (action) {
    case 0:
    {
      this.game.scriptRunning = true;
      this.canvas.clearKeys();
      // Appends a step and walks toward the oldest queued step, which may be an earlier one.
      // scriptRunning stays set until action 1 sees every queue empty, so walks are meant to be
      // followed by action 1.
      actor.moveQueue.addElement(new byte[] { argA, argB });

      if (actor.moveQueue.size() != 0)
      {
        this.game.scriptRunner.walkTo(actor, ((byte[])actor.moveQueue.firstElement())[0], ((byte[])actor.moveQueue.firstElement())[1]);
        break;
      }
      actor.updateFrame(actor.attrs[9], actor.attrs[9], 0);
      return;
    }
    case 2:
    {
      // Saves the facing and attrs[10], then runs frames until something clears busy, and finally
      // restores both.
      byte savedDir = actor.attrs[9];
      byte savedSpeed = actor.attrs[10];

      this.game.scriptRunning = true;

      actor.busy = true;
      actor.updateFrame(argA, argA, argB);

      if (this.game.player.moveQueue.size() == 0)
      {
        this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);
      }

      while (actor.busy) {
        this.game.scriptRunner.advanceTurn(true);
      }
      this.game.scriptRunning = false;

      actor.busy = false;
      actor.updateFrame(savedDir, savedDir, savedSpeed);

      return;
    }
    case 1:
      this.game.scriptRunning = true;
      this.canvas.clearKeys();
      if (this.game.player.moveQueue.size() == 0)
      {
        this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);
      }

      // Locks input, and for an NPC target also locks the camera and marks the NPC scripted.
      // Frames then run with the camera following the player until no animated NPC and not the
      // player has queued steps.
      this.game.inputLocked = true;

      if (actorId > 1)
      {
        this.game.cameraLocked = true;
        if (actor != null) {
          actor.scripted = true;
        }
      }
      // run turns until every actor has finished walking
      while (true) {
        this.game.frameCounter[0] += 1;

        boolean walking = false;
        for (int i = 0; i < this.game.npcs.size(); i++) {
          Unit npc = (Unit)this.game.npcs.elementAt(i);

          if ((npc.animFrames != null) && (npc.moveQueue.size() != 0))
          {
            walking = true;

            break;
          }
        }

        if (this.game.player.moveQueue.size() != 0) {
          walking = true;
        }
        // Once every walk has ended, scripted marks are cleared on every animated NPC and on the
        // player, and camera, input and script flags are released after a 50 ms pause and a
        // redraw.
        if (!walking)
        {
          for (int i = 0; i < this.game.npcs.size(); i++) {
            Unit npc = (Unit)this.game.npcs.elementAt(i);

            if (npc.animFrames != null) {
              npc.scripted = false;
            }
          }

          this.game.player.scripted = false;

          this.game.dirtyFlags |= 2;

          Canvas.sleep(50);
          this.canvas.refresh();

          this.game.cameraLocked = false;
          this.game.inputLocked = false;
          this.game.scriptRunning = false;

          return;
        }

        this.game.scriptRunner.advanceTurn(false);
      }
    case 3:
      return;
    // Action 4 sets the frame and clears busy only when the actor exists, and otherwise does
    // nothing.
    case 4:
      if (actor != null)
      {
        actor.updateFrame(argA, argA, argB);

        actor.busy = false;

        return;
      }

      break;
    case 5:
      if (this.game.player.moveQueue.size() == 0)
      {
        this.game.player.updateFrame(this.game.player.attrs[9], this.game.player.attrs[11], 0);
      }
      this.canvas.clearKeys();
      this.game.mapRenderer.shakeTimer = argA;
      this.game.mapRenderer.shakeFlags = argB;
      return;
    case 6:
      // Unlike type 4 op 6, this letterbox toggle never waits for the bars to move.
      if (argB == 1) {
        this.game.mapRenderer.letterbox = true;
        return;
      }
      this.game.mapRenderer.letterbox = false;
      return;
    case 7:
      // Both arguments are 1-based here, so (1,1) puts the cursor at (0,0).
      this.canvas.setCursor(argA - 1, argB - 1);
      break;
    }
  }
}
