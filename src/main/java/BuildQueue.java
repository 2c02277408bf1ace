/*
 * Holds a unit's items, equipment, gold and skill rows, and turns key presses into facing, walking
 * and vehicle changes. addItem handles rewards by kind: it stacks items into the items table, adds
 * experience across the party, adds gold, or appends or removes equipment records;
 * meetsRequirement checks gold or item counts against a cost. initSkillLevels builds skillLevels
 * before refreshSlots copies the rows of the chosen talent and other open talents into the
 * inherited skills array, and loadSkillDetails then fills each copied row's remaining columns from
 * the skill table. setActor stores the unit row in attrs[13], which calcTalentStats reads to
 * derive the talent-scaled stats.
 */
import java.util.Vector;

public final class BuildQueue extends Unit {

    private Canvas canvas;
    /**
     * Each element is a 14-byte record made in addItem; all copies appended in one call are the
     * same array object, so a change to one shows in all of them.
     */
    protected Vector equipment = new Vector();
    protected byte[][] slots;
    protected byte activeSlot;
    protected byte selectedSlot = -1;
    /**
     * Indexed directly by item id, so ids must be below 60; a row holds id, cost and stack count,
     * and rows never added stay all zero.
     */
    protected byte[][] items;
    protected int minCost;
    /**
     * Cap on one item's stack count for item kinds 4 to 7; a gain that would pass it is refused
     * whole, not clipped.
     */
    protected byte maxStack;
    /**
     * Level cap: addItem compares each member's attrs[5] with the player's value before giving
     * experience.
     */
    protected byte limit;
    protected int counter;
    protected int gold;
    protected byte slideDir;
    // a member's skills, a row each: id, level, exp; the hero's: each member's state of each talent
    protected byte[][] skillLevels;
    /**
     * Holds the player's attrs[60] while vehicle mode 1 forces it to 1, so leaving the vehicle can
     * restore it.
     */
    public byte savedTalent;
    // the hero's saved record
    protected int experience;
    protected byte level;
    protected byte skillPoints;
    protected byte statPoints;
    protected int playTime;
    protected byte chapterFlag;
    // distinct inventory entries, and their limit
    protected int itemCount;
    protected int maxItems = 60;
    // level-up flash on the victory screen
    int flashTicks;

    public BuildQueue(Game game) {
        super(game);
        slots = new byte[4][14];
        activeSlot = 0;
        items = new byte[60][3];
        minCost = 9999;
        maxStack = 99;
        limit = 99;
        counter = 0;
        gold = 0;
        slideDir = -1;
        savedTalent = 0;
        canvas = game.canvas;
        allocate(true);
    }

    /**
     * Besides loading the unit through loadOrLevel, the id goes into attrs[13], the unitData row
     * that calcTalentStats reads, and into moveIndex.
     */
    final void setActor(int actorId) {
        attrs[13] = (byte) actorId;
        loadOrLevel(1, actorId, false);

        moveIndex = (byte) actorId;
        counter = 0;
    }

    /**
     * Kinds 4 to 7 stack in items, 8 gives experience, 9 adds gold and any other kind is
     * equipment; false means nothing was changed.
     */
    final boolean addItem(int itemId, int kind, int amount) {
        int temp = 0;
        if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
            // With 95 already held and amount 5, 100 > 99 so the call fails before any room check.
            if (items[itemId][2] + amount > maxStack) {
                return false;
            }

            if (!game.scriptRunner.checkItemRoom(itemId, kind, amount, true)) {
                return false;
            }

            // The cost comes from column 1 of itemNames and is cut to a byte when stored.
            int cost = Canvas.readField(game.canvas.itemNames, itemId, 1, 0, null, false);

            items[itemId][0] = (byte) itemId;
            items[itemId][1] = (byte) cost;
            items[itemId][2] += amount;

        } else if (kind == 8) {
            // Every qualifying member gets ten times the amount: amount 3 gives 30 experience
            // each.
            temp = amount * 10;

            for (int i = 0; i < game.party.length; i++) {
                if (game.party[i].active) {
                    if (!game.party[i].isDead()) {
                        if (game.party[i].attrs[5] < game.player.limit) {
                            game.party[i].expBar[0] += temp;
                            boolean leveledUp = false;
                            // The test is strictly greater, so experience equal to the threshold
                            // does not level; the loop ends only once expBar[0] no longer exceeds
                            // expBar[1], so each level-up must change one of them.
                            while (game.party[i].expBar[0] > game.party[i].expBar[1]) {
                                game.party[i].loadOrLevel(0, 0, true);
                                leveledUp = true;
                            }

                            // One dialog per member however many levels were gained, showing the
                            // final level in attrs[5].
                            if (leveledUp) {
                                TextDialog.getInstance(game).show(game.tagOpen + 1 + game.texts[112 + game.party[i].attrs[20]] + game.tagClose + game.texts[117] + game.party[i].attrs[5] + game.texts[118], null, 2);
                            }
                        }
                    }
                }
            }

        } else if (kind == 9) {
            // For this kind the first argument is the gold amount and amount is not used.
            this.gold += itemId;
        } else {
            // The room check always passes a count of 1, also when amount is negative and a record
            // is being removed.
            if (!game.scriptRunner.checkItemRoom(itemId, kind, 1, true)) {
                return false;
            }


            int cost = Canvas.readField(game.canvas.itemData, itemId, 1, 0, null, false);

            if (amount >= 0) {

                // Record layout: id, cost, a 1 at index 2, column 2 of itemData at index 3, then
                // marks at odd indexes from 5.
                byte[] data = new byte[14];

                data[0] = (byte) itemId;
                data[1] = (byte) cost;
                data[2] = 1;


                data[3] = (byte) Canvas.readField(canvas.itemData, itemId, 2, 0, null, false);
                temp = Canvas.readField(canvas.itemData, itemId, 10, 0, null, false);

                if (temp > 0) {

                    // Column 10 gives how many marks to set: 3 sets data[5], data[7] and data[9];
                    // values above 5 would write past the 14 bytes.
                    for (int i = 0; i < temp; i++) {
                        data[5 + (i << 1)] = 1;
                    }
                }

                for (int i = 0; i < amount; i++) {
                    equipment.addElement(data);
                }

            } else {

                // A negative amount names an index: -1 removes element 0 and -3 removes element 2.
                equipment.removeElementAt(-amount - 1);
            }
        }

        return true;
    }

    /**
     * logic 0 needs count hundreds of the player's gold (count 3 needs 300); logic 1 counts with
     * both flags true; 2 and every other value count with both flags false.
     */
    final boolean meetsRequirement(int logic, int material, int count) {
        if (logic == 0) {
            if (game.player.gold >= count * 100) {
                return true;
            }
        } else if (logic == 1) {
            if (game.countItem(material, true, true) >= count) {
                return true;
            }
        } else if (logic == 2) {
            if (game.countItem(material, false, false) >= count) {
                return true;
            }
        } else if (game.countItem(material, false, false) >= count) {
            return true;
        }

        return false;
    }

    /**
     * Input is dropped while an animation step runs, in mode 2, while paused or while the canvas
     * is busy; an open non-zero menu also marks the redraw bit.
     */
    final void onEvent(int keyCode, boolean frameAdvanced) {
        if (canvas.animStep >= 0) {
            return;
        }
        if (game.mode == 2) {
            return;
        }
        if (game.paused) {
            return;
        }

        if (canvas.busyCount > 0) {
            return;
        }

        if (game.menu != null && game.menu.mode != 0) {
            game.dirtyFlags |= 1;
            return;
        }

        // Code 0 is the frame tick with no key: after a frame, a unit with a non-zero action and
        // an empty move queue goes back to action 0.
        if (keyCode == 0) {
            game.dirtyFlags |= 1;

            if (frameAdvanced) {

                if (attrs[10] != 0 && moveQueue.size() == 0) {

                    updateFrame(attrs[9], attrs[11], 0);
                    return;
                }
            }
        } else {
            int selectedDir = -1;
            switch (keyCode) {
                // Keypad digits and negative codes pick the same direction, and only while the
                // action is 0 or 1.
                case Canvas.KEY_NUM6:
                case -4:
                    if (isIdleOrWalking(attrs[10])) {
                        selectedDir = 1;
                    }
                    break;
                case Canvas.KEY_NUM8:
                case -2:
                    if (isIdleOrWalking(attrs[10])) {
                        selectedDir = 0;
                    }
                    break;
                case Canvas.KEY_NUM4:
                case -3:
                    if (isIdleOrWalking(attrs[10])) {
                        selectedDir = 3;
                    }
                    break;
                case Canvas.KEY_NUM2:
                case -1:
                    if (isIdleOrWalking(attrs[10])) {
                        selectedDir = 2;
                    }
                    break;
                case Canvas.KEY_NUM1:
                    // Shows the canvas url in a dialog under texts[103], only when it is not
                    // empty.
                    if (!canvas.url.equals("")) {
                        TextDialog.getInstance(game).title = game.texts[103];
                        TextDialog.getInstance(game).show(canvas.url, null, 2);
                    }
                    break;
                default:
                    if (keyCode == -5 || keyCode == Canvas.KEY_NUM5)
                    {
                        // Runs the current target's script with event 5, then redraws whether or
                        // not a target was set.
                        if (game.targetSet) {
                            game.scriptRunner.executeCommands(game.scriptCode[game.targetIndex], 5, game.mapFlag(game.mapId, game.targetIndex, 0, false), game.mapFlag(game.mapId, game.targetIndex, 0, false), game.scriptData[game.targetIndex], null);
                        }

                        canvas.refresh();
                        break;
                    } else {
                        if (keyCode == Canvas.KEY_POUND) {
                            // Vehicle mode toggles only when canvas flag 2 is set and a ride has
                            // started; otherwise with a ride started the player is just redrawn,
                            // and without one only the canvas refreshes.
                            if (canvas.flags[2] != 0 && Game.rideStarted) {
                                Game.vehicleMode = (byte) (Game.vehicleMode == 1 ? 0 : 1);

                                // Mode 1 saves the talent and forces talent 1 with attrs[22] 12;
                                // mode 0 restores the saved talent with attrs[22] 6.
                                canvas.timer = 30;

                                if (Game.vehicleMode == 1) {
                                    savedTalent = game.player.attrs[60];
                                    game.player.attrs[60] = 1;
                                    game.player.attrs[22] = 12;
                                } else {
                                    game.player.attrs[60] = savedTalent;
                                    game.player.attrs[22] = 6;
                                }
                            } else {
                                if (!Game.rideStarted) {
                                    canvas.refresh();
                                    break;
                                }

                            }

                            game.player.updateFrame(game.player.attrs[9], game.player.attrs[11], game.player.attrs[10]);

                            canvas.refresh();
                            break;
                        }
                    }
                    break;
            }

            // The first press in a new direction only turns; a second press in the same direction
            // sets action 1, so facing 0 then KEY_NUM6 twice turns to 1 and then starts moving.
            if (selectedDir >= 0) {
                if (attrs[9] != selectedDir) {
                    updateFrame(selectedDir, selectedDir, attrs[10]);
                } else if (attrs[10] != 1) {
                    updateFrame(selectedDir, selectedDir, 1);
                    game.dirtyFlags |= 1;
                }
            }
        }
    }

    private static boolean isIdleOrWalking(byte action) {
        return action == 0 || action == 1;
    }

    /**
     * Base stats 7 to 10 come from columns 5 to 8 of the unit's row; stats 18 to 21 start from
     * them, gain 2 per level above 1, then scale by the talent's columns 1 to 4 in tenths: base 10
     * at level 5 is 18, and factor 12 gives 18*12/10 = 21.
     */
    final void calcTalentStats(byte talent) {
        for (int i = 0; i < 4; i++) {
            stats[i + 7] = (short) Canvas.readField(game.canvas.unitData, attrs[13], i + 5, 0, null, false);
            stats[i + 18] = stats[i + 7];
        }

        for (int i = 0; i < this.attrs[5] - 1; i++) {
            for (int j = 0; j < 4; j++) {
                stats[j + 18] = (short) (stats[j + 18] + 2);
            }
        }


        for (int i = 0; i < 4; i++) {
            stats[i + 18] = (short) (stats[i + 18] * Canvas.readField(game.canvas.skillNames, talent, (i + 1), 0, null, false) / 10);
        }
    }

    /**
     * Each copied skill row gets columns 1 to 5 and 7 of skillData in indexes 3 to 8; the text in
     * column 6 fills index 9 onward.
     */
    final void loadSkillDetails() {
        String skillRealParam;
        String[] positionStrs;
        String[] eleParam;

        // 遇到第一个空技能即停止
        for (int x = 0; x < this.skills.length && skills[x][1] != 0; x++) {
            skills[x][3] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 3, 0, null, false);
            skills[x][4] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 4, 0, null, false);

            skills[x][5] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 1, 0, null, false);
            skills[x][6] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 2, 0, null, false);

            skills[x][7] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 5, 0, null, false);

            skills[x][8] = (byte) Canvas.readField(game.canvas.skillData, skills[x][0], 7, 0, null, false);

            // A value of 90 or more in column 7 sets the boss flag, which this method never
            // clears.
            if (skills[x][8] >= 90) {
                game.bossBattle = true;
            }

            String[] paramText = new String[]{""};
            // The array carries the text back; the code reads it from paramText[0].
            Canvas.readField(game.canvas.skillData, skills[x][0], 6, 0, paramText, false);
            skillRealParam = paramText[0];

            // A text such as 2/1%3%4/5%6%7 gives index 9 = 2, indexes 10 to 12 = 1,3,4 and 13 to
            // 15 = 5,6,7; each part after the first needs three integers.
            if (!skillRealParam.equals("")) {
                positionStrs = Canvas.split(skillRealParam, '/');

                skills[x][9] = (byte) Integer.parseInt(positionStrs[0]);

                int p = 0;
                for (int y = 1; y < positionStrs.length; y++) {
                    eleParam = Canvas.split(positionStrs[y], '%');

                    skills[x][10 + (p * 3)] = (byte) Integer.parseInt(eleParam[0]);
                    skills[x][10 + (p * 3) + 1] = (byte) Integer.parseInt(eleParam[1]);
                    skills[x][10 + (p * 3) + 2] = (byte) Integer.parseInt(eleParam[2]);

                    p++;
                }
            }
        }
    }

    /**
     * With all true, levels and experience from the skills array are written back into the
     * matching skillLevels rows and nothing is rebuilt; otherwise skills is rebuilt for talent
     * select, which must be 0 to 7.
     */
    final void refreshSlots(boolean all, byte select) {
        byte skillStart = 0;
        byte skillEnd = 0;

        int i, j;

        if (all) {
            for (i = 0; i < skills.length; i++) {
                for (j = 0; j < skillLevels.length; j++) {
                    if (skills[i][0] == skillLevels[j][0]) {
                        if (skills[i][1] != 0) {
                            skillLevels[j][1] = skills[i][1];
                            skillLevels[j][2] = skills[i][2];
                            break;
                        }
                    }
                }
            }

            return;
        }

        for (i = 0; i < skills.length; i++) {
            for (j = 0; j < skills[i].length; j++) {
                skills[i][j] = 0;
            }
        }

        byte count = 0;

        // Each talent owns a run of skill ids; subtracting 2 turns ids into skillLevels rows,
        // since row i holds id i+2: talent 2 covers ids 7 to 9, rows 5 to 7.
        switch (select) {
            case 0:
                skillStart = 2;
                skillEnd = 3;
                break;

            case 2:
                skillStart = 7;
                skillEnd = 9;
                break;

            case 3:
                skillStart = 4;
                skillEnd = 6;
                break;

            case 4:
                skillStart = 10;
                skillEnd = 12;
                break;

            case 5:
                skillStart = 13;
                skillEnd = 15;
                break;

            case 6:
                skillStart = 16;
                skillEnd = 18;
                break;

            case 7:
                skillStart = 19;
                skillEnd = 19;
                break;

            case 1:
                skillStart = 25;
                skillEnd = 25;
                break;
        }

        skillStart -= 2;
        skillEnd -= 2;

        for (i = skillStart; i <= skillEnd; i++) {

            if (this.skillLevels[i][1] > 0) {

                skills[count][0] = skillLevels[i][0];
                skills[count][1] = skillLevels[i][1];
                skills[count][2] = skillLevels[i][2];

                count++;
            }
        }

        boolean[] hasOtherSkill = new boolean[8];

        for (i = 0; i < hasOtherSkill.length; i++) {
            hasOtherSkill[i] = false;
        }

        // Marks each talent the player's table shows in state 2 for this member, row attrs[20]-1,
        // except the current and newly selected ones.
        for (i = 0; i < hasOtherSkill.length; i++) {
            if (game.player.skillLevels[this.attrs[20] - 1][i] == 2) {
                if (i != this.attrs[60]) {
                    if (i != select) {
                        hasOtherSkill[i] = true;
                    }
                }
            }
        }

        // When switching, a talent not in state 2 keeps only its skills at level 5; one in state 2
        // is marked so all its learned skills are kept.
        if (select != this.attrs[60]) {
            if (game.player.skillLevels[this.attrs[20] - 1][this.attrs[60]] != 2) {
                switch (this.attrs[60]) {
                    case 0:
                        skillStart = 2;
                        skillEnd = 3;
                        break;

                    case 2:
                        skillStart = 7;
                        skillEnd = 9;
                        break;

                    case 1:
                        skillStart = 25;
                        skillEnd = 25;
                        break;

                    case 3:
                        skillStart = 4;
                        skillEnd = 6;
                        break;

                    case 4:
                        skillStart = 10;
                        skillEnd = 12;
                        break;

                    case 5:
                        skillStart = 13;
                        skillEnd = 15;
                        break;

                    case 6:
                        skillStart = 16;
                        skillEnd = 18;
                        break;

                    case 7:
                        skillStart = 19;
                        skillEnd = 19;
                        break;
                }

                skillStart -= 2;
                skillEnd -= 2;

                for (i = skillStart; i <= skillEnd; i++) {
                    if (this.skillLevels[i][1] == 5) {
                        skills[count][0] = skillLevels[i][0];
                        skills[count][1] = skillLevels[i][1];
                        skills[count][2] = skillLevels[i][2];

                        count++;
                    }
                }
            } else {
                hasOtherSkill[this.attrs[60]] = true;
            }
        }

        // The new talent is stored only after the old one has been read above.
        this.attrs[60] = select;

        // Marked talents are appended in index order after the selected talent's skills.
        for (i = 0; i < hasOtherSkill.length; i++) {
            if (hasOtherSkill[i] == true) {
                switch (i) {
                    case 0:
                        skillStart = 2;
                        skillEnd = 3;
                        break;

                    case 2:
                        skillStart = 7;
                        skillEnd = 9;
                        break;

                    case 1:
                        skillStart = 25;
                        skillEnd = 25;
                        break;

                    case 3:
                        skillStart = 4;
                        skillEnd = 6;
                        break;

                    case 4:
                        skillStart = 10;
                        skillEnd = 12;
                        break;

                    case 5:
                        skillStart = 13;
                        skillEnd = 15;
                        break;

                    case 6:
                        skillStart = 16;
                        skillEnd = 18;
                        break;

                    case 7:
                        skillStart = 19;
                        skillEnd = 19;
                        break;
                }

                skillStart -= 2;
                skillEnd -= 2;

                for (j = skillStart; j <= skillEnd; j++) {
                    if (this.skillLevels[j][1] > 0) {
                        skills[count][0] = skillLevels[j][0];
                        skills[count][1] = skillLevels[j][1];
                        skills[count][2] = skillLevels[j][2];

                        count++;
                    }
                }
            }
        }

        // The list ends with a fixed entry, id 1 with level 5 and experience 5, so skills needs
        // room for count+1 rows.
        skills[count][0] = 0x01;
        skills[count][1] = 5;
        skills[count][2] = 5;
    }

    /**
     * Kind 0 makes the 3 by 8 talent-state table; kind 1 makes 24 skill rows with ids 2 to 25; any
     * other kind leaves skillLevels as it was.
     */
    final void initSkillLevels(byte kind) {
        int i;
        int j;

        switch (kind) {
            case 0:
                skillLevels = new byte[3][8];

                for (i = 0; i < skillLevels.length; i++) {
                    for (j = 0; j < skillLevels[i].length; j++) {
                        skillLevels[i][j] = 0;
                    }
                }

                break;

            case 1:
                skillLevels = new byte[24][3];

                for (i = 0; i < skillLevels.length; i++) {
                    skillLevels[i][0] = (byte) (i + 2);
                    skillLevels[i][1] = 0;
                    skillLevels[i][2] = 0;
                }

                // Id 3 starts at level 5, and rows 0, 2, 5, 8, 11, 14 and 17 are the first rows of
                // talents 0, 3, 2, 4, 5, 6 and 7, each starting at level 1.
                skillLevels[1][1] = 5;
                skillLevels[0][1] = 1;
                skillLevels[2][1] = 1;
                skillLevels[5][1] = 1;
                skillLevels[8][1] = 1;
                skillLevels[11][1] = 1;
                skillLevels[14][1] = 1;
                skillLevels[17][1] = 1;

                break;
        }
    }
}
