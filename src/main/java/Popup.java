/*
 * Keeps the state and key handling of the modal panels drawn over the game: the shop and smithy,
 * the pause menu with its party pages, the battle's reward tally and the casino's two games. open
 * or setType pick a mode and clear the shared cursor and list fields. onKey then routes each key
 * by mode and menuState, handing the smithy to smithKey and the casino to casinoKey. buildList
 * refills listItems from the hero's bag, a member's skills or the journal switches whenever the
 * page, tab or member changes, and moveCursor keeps selectedIndex and scrollFirst inside that
 * list. tick advances the casino's animations one frame at a time, and tallyRewards moves a share
 * of the victory's gold and experience on each call.
 */
import java.util.Vector;

public class Popup {

    // panels are hidden while a scripted battle starts
    static boolean visible = true;

    Game game;
    Canvas canvas;

    // 0 none, 1 shop and smithy, 2 pause menu, 3 battle, 4 casino
    int mode;
    /**
     * These three mean different things by mode. In the pause menu menuState is the open page and
     * subState its sub-list or tab; in the shop stepState is buy (0) or sell (1); in the smithy
     * stepState is its step.
     */
    byte menuState;
    byte subState;
    byte stepState;
    /**
     * Rows are byte arrays. On the inventory pages they are the hero's own item and equipment
     * arrays, so trade, useItem and equip change the very rows shown.
     */
    Vector listItems = new Vector();
    int selectedIndex;
    int selectedSlot;
    int selectedRow;
    int selectedSubItem;
    int selectedTab;
    /**
     * The first row drawn; moveCursor keeps selectedIndex between scrollFirst and scrollFirst +
     * visibleRows - 1.
     */
    int scrollFirst;
    int visibleRows;
    int partyCursor;
    int frameCounter;

    // layout, from the screen size
    short offsetX;
    short offsetY;
    int panelWidth;
    int panelHeight;
    byte margin;
    int headerHeight;
    int titleHeight;
    int paddingSize;
    int overlayX;
    short overlayY;
    int overlayWidth;
    int overlayHeight;
    int overlayRows;
    int overlayOffsetY;
    int blockX;
    int blockWidth;
    int blockGap;
    int digitsTop;
    int topGap;
    int lineSpacing;
    int gaugeHeight;
    int[] colorPalette = { 0xFFFFFF, 0xFFE080, 0xFFC040, 0xFFE080 };

    // battle
    String statusText = "";
    boolean statusScrolling;
    int statusScrollX;
    int slideX;
    int slidePhase;
    byte slideOffset;
    int slideLimit;
    int slideStep;
    int targetMode;
    int targetUnit;
    String titleText = "";
    boolean bannerVisible;
    int bannerTicks;
    int bannerWidth;
    int rewardAmount;
    int rewardExperience;
    Vector messageQueue = new Vector();
    Vector messageLines = new Vector();
    /**
     * One row per party slot: stats 7 to 10 as they stood before a level-up, with [4] set to 1
     * when that member levelled during the tally.
     */
    short[][] previousStats = new short[3][5];

    // pause menu
    int battleStage;
    int scrollBase;
    int scrollLimit;
    int stepCount;
    int targetIndex;
    int cardCount;
    /**
     * Set back to 30 whenever the cursor or page changes.
     */
    int pixelScroll = 30;
    short scrollTextWidth;
    short textHeight;
    short textScroll;

    // casino
    int animTicks;
    /**
     * For each cup: [0] and [3] its x, [1] its y, [2] 1 while the coin shows under it, [6] its
     * number. Only rows 0 to 5 are used, since there are 3 to 6 cups.
     */
    int[][] orbPositions = new int[7][7];
    boolean orbsActive;
    String rollPrompt = "";
    byte[] rollValues = { 1, 1, 1 };
    /**
     * The casino bet's four decimal digits, thousands first.
     */
    int[] digits = new int[4];
    int enteredNumber;
    int cursorDigit;

    Popup(Game owner) {
        game = owner;
        canvas = owner.canvas;
    }

    /**
     * Worked example on a 240 x 320 screen with a font 16 high: panelWidth is 232 and offsetX 4;
     * panelHeight is 290 and titleHeight 56, so visibleRows = (290 - 8 - 56 - 8) / 18 = 12.
     */
    final void resetLayout() {
        int w = Canvas.width;
        int h = Canvas.height;
        int fh = canvas.fontHeight;
        margin = 6;
        panelWidth = w - 8;
        panelHeight = h - 30;
        offsetX = (short) ((w - panelWidth) / 2);
        offsetY = 20;
        headerHeight = 8;
        titleHeight = fh * 3 + 8;
        paddingSize = 8;
        visibleRows = (panelHeight - headerHeight - titleHeight - paddingSize) / (fh + 2);
        overlayWidth = w - 20;
        overlayX = 10;
        overlayY = (short) (Game.topBarHeight + 4);
        overlayRows = 4;
        // Four rows of 20 pixels plus 40, so 120.
        overlayHeight = overlayRows * 20 + 40;
        overlayOffsetY = 0;
        blockWidth = w / 3;
        blockX = 10;
        blockGap = 0;
        // a member's block in the battle's footer: its HP and MP (digits 7 high, centred) over their gauges
        digitsTop = 2;
        topGap = 3;
        lineSpacing = 5;
        gaugeHeight = 4;
    }

    /**
     * Only the cursor, list and layout are reset; selectedSlot, selectedRow, partyCursor and
     * selectedTab keep their values across modes. setType(0) is how every panel closes.
     */
    final void setType(int type) {
        mode = type;
        menuState = 0;
        subState = 0;
        stepState = 0;
        selectedIndex = 0;
        scrollFirst = 0;
        frameCounter = 0;
        listItems.removeAllElements();
        resetLayout();
    }

    // the victory tally, a step each frame: gold into the hero's purse, experience to the living members
    final void tallyRewards() {
        // An eighth of what is left, at least 1 and never more than the remainder: 100 gold goes
        // 12, then 11, then 9, and so on down to 0. Once the remainder is 0, d is 0 and nothing
        // moves.
        int d = Math.min(rewardAmount, Math.max(1, rewardAmount / 8));
        game.player.gold += d;
        rewardAmount -= d;
        d = Math.min(rewardExperience, Math.max(1, rewardExperience / 8));
        // Each eligible member gets the whole d, not a share of it; the loop does not run once the
        // experience is spent.
        for (int i = 0; d > 0 && i < game.party.length; i++) {
            BuildQueue m = game.party[i];
            if (m.active && !m.isDead() && m.expBar[1] > 0) {
                m.expBar[0] += d;
                if (m.expBar[0] >= m.expBar[1]) {
                    // The stats are saved before loadOrLevel changes them, so the old and new
                    // values can both be shown.
                    for (int j = 0; j < 4; j++) {
                        previousStats[i][j] = m.stats[7 + j];
                    }
                    previousStats[i][4] = 1;
                    m.loadOrLevel(0, 0, true);
                    m.flashTicks = 5;
                }
            }
        }
        // Lowered once per call, however many members received d.
        rewardExperience -= d;
    }

    // the battle fade is over: the game thread goes on
    final void finishFade() {
        game.finishFade();
    }

    // a shop (1: its type Game.shopKind, its stock the map's string stockIndex) or the casino (4: 4 cups, 5 dice)
    final void open(int type) {
        setType(type);
        menuState = type == 1 ? game.shopKind : (byte) (game.shopKind == 5 ? 1 : 0);
        rollPrompt = game.texts[36];
        // Clears the casino state: the cup count or big/small choice, the digit cursor and the
        // animation frame.
        animTicks = selectedTab = cursorDigit = 0;
        digits = new int[4];
        buildList();
    }

    // the keys of the panels: the pause menu (mode 2) and the shop (1); false when it closes
    final boolean onKey(int key) {
        // The negative codes and the number keys 2, 8, 4, 6 and 5 map to the same moves; -5, -6
        // and 5 count as fire, and -7 and -8 as back.
        boolean up = key == -1 || key == Canvas.KEY_NUM2, down = key == -2 || key == Canvas.KEY_NUM8;
        boolean left = key == -3 || key == Canvas.KEY_NUM4, right = key == -4 || key == Canvas.KEY_NUM6;
        boolean fire = key == -5 || key == Canvas.KEY_NUM5 || key == -6, back = key == -7 || key == -8;
        // Read before dispatch because the smithy and the equipment and talent pages act on the
        // chosen member.
        BuildQueue m = game.party[selectedSlot];
        // Checked before the shop, since both use mode 1; the smithy is the shop whose menuState
        // is 3.
        if (mode == 1 && menuState == 3) {
            return smithKey(m, up, down, left, right, fire, back);
        }
        if (mode == 4) {
            return casinoKey(key, up, down, left, right, fire, back);
        }
        if (mode == 1) {
            if (back) {
                setType(0);
                return false;
            } else if (left || right) {
                // Toggles buy and sell and recomputes the page. A shop of kind 0 shows page 0 to
                // buy or page 4 to sell its equipment; kind 1 shows pages 1 or 5 for items.
                stepState ^= 1;
                menuState = (byte) (game.shopKind + 4 * stepState);
                selectedIndex = scrollFirst = 0;
                buildList();
            } else if (fire && listItems.size() > 0) {
                // The list is rebuilt after the trade because the counts have changed.
                trade((byte[]) listItems.elementAt(selectedIndex));
                buildList();
            } else if (up || down) {
                moveCursor(up);
            }
            return true;
        }
        switch (menuState) {
            case 0:
                if (up || down) {
                    // Seven rows; adding 6 modulo 7 steps up with wrap-around, so row 0 goes to
                    // row 6.
                    partyCursor = (partyCursor + (up ? 6 : 1)) % 7;
                } else if (fire) {
                    // Rows 0 to 5 open pages 1 to 6, and the last row opens page 8.
                    openPage(partyCursor < 6 ? partyCursor + 1 : 8);
                } else if (back) {
                    setType(0);
                    return false;
                }
                return true;
            case 2:
                // A nonzero battleStage here means the member panel from openTargets is up. Back
                // sets it to 2 and restarts frameCounter; fire uses the item only at stage 1, once
                // scrollBase is 0.
                if (battleStage > 0) {
                    if (fire && battleStage == 1 && scrollBase == 0) {
                        useItem();
                    } else if (back) {
                        battleStage = 2;
                        frameCounter = 0;
                    }
                    return true;
                }
                if (left || right) {
                    // Four tabs, as buildList selects them: 0 usable items (kind up to 4), 1 the
                    // equipment, 2 and 3 items of kind 5 and 6.
                    subState = (byte) ((subState + (left ? 3 : 1)) % 4);
                    buildList();
                } else if (fire && subState == 0 && listItems.size() > 0) {
                    openTargets();
                }
                break;
            case 3:
                // subState 1 is the list of pieces for slot selectedRow. Fire equips the chosen
                // piece, and either fire or back returns to choosing among the four slots.
                if (subState == 1) {
                    if (fire && listItems.size() > 0) {
                        equip(m, (byte[]) listItems.elementAt(selectedIndex));
                    }
                    if (fire || back) {
                        subState = 0;
                        return true;
                    }
                } else if (fire) {
                    subState = 1;
                    buildList();
                    return true;
                } else if (up || down) {
                    selectedRow = (selectedRow + (up ? 3 : 1)) % 4;
                }
                break;
            case 1:
                if (subState == 0 && (up || down)) {
                    // Two rows here. Fire opens the talent list as subState 1 or 2, but only
                    // subState 1 applies the choice.
                    selectedRow ^= 1;
                } else if (subState == 0 && fire) {
                    subState = (byte) (selectedRow + 1);
                    buildList();
                    return true;
                } else if (subState != 0 && (fire || back)) {
                    if (subState == 1 && fire) {
                        // the talent chosen: the skills' levels back into skillLevels, the talent's skills from it
                        m.refreshSlots(true, (byte) 0);
                        m.refreshSlots(false, ((byte[]) listItems.elementAt(selectedIndex))[0]);
                        m.loadSkillDetails();
                    }
                    subState = 0;
                    return true;
                }
                break;
            case 6:
                if (subState == 0 && (up || down)) {
                    // On the system page battleStage is reused as the cursor over its four rows.
                    battleStage = (battleStage + (up ? 3 : 1)) % 4;
                } else if (subState == 0 && fire) {
                    openSystemPage();
                } else if (subState == 1 && (fire || left || right)) {
                    Game.autoMode = !Game.autoMode;
                } else if ((subState == 2 || subState == 3) && (up || down)) {
                    // The help and about pages scroll their wrapped text one step per key.
                    canvas.scrollPos = Canvas.scrollIndex(canvas.scrollPos, canvas.scrollMax, key, 1);
                } else if (subState != 0 && (fire || back)) {
                    // Leaving the options, help or about page clears the redraw flag and the
                    // scroll, so the next page starts at its top.
                    subState = 0;
                    game.redraw = false;
                    canvas.scrollPos = 0;
                } else if (back) {
                    menuState = 0;
                    battleStage = 0;
                }
                return true;
        }
        // Reached from the inventory, equipment and status pages when no case returned, and from
        // pages 4, 5 and 8, which have no case of their own.
        if (up || down) {
            moveCursor(up);
        } else if ((left || right) && menuState != 2 && menuState != 5 && menuState != 8) {
            selectedSlot = game.nextMember(selectedSlot, left ? 2 : 1);
            buildList();
        } else if (back) {
            menuState = 0;
            subState = 0;
        }
        return true;
    }

    private void moveCursor(boolean up) {
        // Clamped to the list. On an empty list size - 1 is -1, and the max brings it back to 0.
        selectedIndex = Math.max(0, Math.min(listItems.size() - 1, selectedIndex + (up ? -1 : 1)));
        // Scrolls just enough to show the cursor: with visibleRows 5 and scrollFirst 0, moving to
        // row 5 gives max(0, 5 - 5 + 1) = 1.
        scrollFirst = Math.max(Math.min(scrollFirst, selectedIndex), selectedIndex - visibleRows + 1);
        pixelScroll = 30;
    }

    // a page of the party menu: 1 status, 2 inventory, 3 equipment, 4 skills, 5 journal, 6 system, 8 commands
    private void openPage(int page) {
        menuState = (byte) page;
        subState = 0;
        selectedIndex = scrollFirst = selectedRow = battleStage = 0;
        pixelScroll = 30;
        // A page opened before any text was wrapped still finds an empty array.
        if (canvas.textLines == null) {
            canvas.textLines = new String[0];
        }
        int fh = canvas.fontHeight;
        // Each page's list gets the rows left over by its own header and description, never fewer
        // than 1.
        visibleRows = Math.max(1, page == 4 ? (panelHeight - titleHeight - 2 * fh - paddingSize * 2 - 33) / (fh + 2) - 1
                : page == 5 ? (panelHeight - headerHeight - paddingSize - 5 - fh) / (fh + 2) - 1
                // the talents and the commands: the rows between the list's header and its description
                : (panelHeight - titleHeight - 3 * fh - headerHeight + 4 - 2 * paddingSize) / (fh + 2));
        buildList();
    }

    // the rows of the open list, as GamePanel draws them
    private void buildList() {
        listItems.removeAllElements();
        BuildQueue hero = game.player, m = game.party[selectedSlot];
        if (mode == 1 && menuState < 3) {
            // The stock is a '/'-separated list of item ids held in one of the map's strings; each
            // id becomes a one-byte row.
            int[] stock = Canvas.numbers(game.scriptData[0][game.stockIndex], '/');
            for (int i = 0; i < stock.length; i++) {
                listItems.addElement(new byte[] { (byte) stock[i] });
            }
        } else if (mode == 1 && menuState == 4) {
            for (int i = 0; i < hero.equipment.size(); i++) {
                listItems.addElement(hero.equipment.elementAt(i));
            }
        } else if (mode == 1 && menuState > 4) {
            // Sell page for items: only items the hero holds, with the count in column 2.
            for (int id = 0; id < hero.items.length; id++) {
                if (hero.items[id][2] > 0) {
                    listItems.addElement(hero.items[id]);
                }
            }
        } else if (menuState == 2 && subState == 1 || menuState == 3 && subState == 1) {
            for (int i = 0; i < hero.equipment.size(); i++) {
                byte[] row = (byte[]) hero.equipment.elementAt(i);
                // The inventory shows all equipment; the equipment page shows only pieces whose
                // column 1 matches the chosen slot.
                if (menuState == 2 || row[1] == selectedRow) {
                    listItems.addElement(row);
                }
            }
        } else if (menuState == 2) {
            for (int id = 0; id < hero.items.length; id++) {
                if (hero.items[id][2] > 0 && (subState == 0 ? hero.items[id][1] <= 4 : hero.items[id][1] == subState + 3)) {
                    listItems.addElement(hero.items[id]);
                }
            }
        } else if (menuState == 4) {
            // The list ends at the first skill row whose column 1 is 0.
            for (int r = 0; r < m.skills.length && m.skills[r][1] != 0; r++) {
                listItems.addElement(m.skills[r]);
            }
        } else if (menuState == 1 && subState != 0) {
            for (int t = 0; t < canvas.skillNames.length; t++) {
                if (t != 1) { // talent 1 is the ride's (attrs[60] while riding), not one to choose
                    listItems.addElement(new byte[] { (byte) t });
                }
            }
        } else if (menuState == 5) {
            game.progressPercent = 0;
            for (int e = 0; e < game.switches.length; e++) {
                if (game.switches[e] != 0) {
                    // Each entry whose switch is set becomes {1 if finished else 0, its index}.
                    // Only a value of 1 adds 100 toward progress, so 3 finished entries out of 12
                    // titles give 300 / 12 = 25.
                    listItems.addElement(new byte[] { (byte) (game.switches[e] == 1 ? 1 : 0), (byte) e });
                    game.progressPercent += game.switches[e] == 1 ? 100 : 0;
                }
            }
            // the completion: the entries done, of all the journal's titles
            game.progressPercent /= canvas.resourceTable[2].length;
        } else if (menuState == 8) {
            for (int c = 0; c < 5; c++) {
                listItems.addElement(new byte[] { (byte) c });
            }
        }
        // After a rebuild the list may have shrunk, for instance when the last of an item is sold
        // or used, so the cursor and the window are pulled back inside it.
        selectedIndex = Math.min(selectedIndex, Math.max(listItems.size() - 1, 0));
        scrollFirst = Math.min(scrollFirst, selectedIndex);
    }

    // the panel of the living members slides in, to take the chosen item
    private void openTargets() {
        // partyList holds indexes into game.party of the members able to take an item; targetIndex
        // picks among them.
        game.partyList.removeAllElements();
        for (int i = 0; i < game.party.length; i++) {
            if (game.party[i].active && !game.party[i].isDead()) {
                game.partyList.addElement(new Integer(i));
            }
        }
        // A fresh row of four per member; useItem writes a flag into [0] and the HP restored into
        // [1].
        game.unitBars = new int[game.party.length][4];
        stepCount = 0;
        selectedTab = 0;
        cardCount = game.partyList.size();
        targetIndex = 0;
        // scrollBase works out to 130 whatever the width, since it is panelWidth minus (panelWidth
        // - 130).
        scrollLimit = panelWidth - 130;
        scrollBase = panelWidth - scrollLimit;
        frameCounter = 0;
        battleStage = 1;
    }

    // the item heals the member chosen (itemNames column 2), and one fewer is held
    private void useItem() {
        byte[] item = (byte[]) listItems.elementAt(selectedIndex);
        int i = ((Integer) game.partyList.elementAt(targetIndex)).intValue();
        BuildQueue m = game.party[i];
        // stats[3] is HP and stats[5] its maximum. Nothing is used up when the item heals nothing
        // or the member is already at full HP.
        int hp = Canvas.readField(canvas.itemNames, item[0], 2, 0, null, false);
        if (hp > 0 && m.stats[3] < m.stats[5]) {
            game.unitBars[i][0] = 1;
            // The heal stops at the maximum: a member at 70 of 100 HP given an item worth 50 gets
            // 30.
            game.unitBars[i][1] = Math.min(hp, m.stats[5] - m.stats[3]);
            m.stats[3] += game.unitBars[i][1];
            game.player.addItem(item[0], 4, -1);
            buildList();
        }
        // item is the hero's own row, so its count already reflects the one just used; at 0 the
        // member panel starts closing.
        if (item[2] == 0) {
            battleStage = 2;
            frameCounter = 0;
        }
    }

    // the chosen piece goes into the member's slot, the one it replaces back into the bag
    private void equip(BuildQueue m, byte[] row) {
        // A nonzero column 2 marks a filled slot, and that slot's piece goes back to the bag
        // first.
        if (m.slots[selectedRow][2] != 0) {
            game.player.equipment.addElement(m.slots[selectedRow]);
        }
        game.player.equipment.removeElement(row);
        // The new piece is marked the same way, so the slot counts as filled the next time.
        row[2] = 1;
        m.slots[selectedRow] = row;
        restat(m);
    }

    // the member's stats recomputed, keeping the HP and MP it has (recalcStats heals fully)
    private static void restat(BuildQueue m) {
        // For example, HP 80 of 100 with a new maximum of 70 leaves 70 HP; a new maximum of 120
        // leaves 80.
        int hp = m.stats[3], mp = m.stats[4];
        m.recalcStats(m);
        m.stats[3] = (short) Math.min(hp, m.stats[5]);
        m.stats[4] = (short) Math.min(mp, m.stats[6]);
    }

    // the system page's rows: options, help, about, save
    private void openSystemPage() {
        switch (battleStage) {
            case 0:
                subState = 1;
                game.redraw = true;
                break;
            case 1:
            case 2:
                subState = (byte) (battleStage + 1);
                // Help is text 6 of group 4; about is the title plus the contact line. Both are
                // wrapped to the panel's width less 30 pixels.
                canvas.textLines = canvas.wrapText(battleStage == 1 ? canvas.getText(4, 6) : canvas.title + "\n" + CatMID.contactInfo, panelWidth - 30, true, 0, true);
                canvas.scrollPos = 0;
                break;
            case 3:
                // Saves to slot 0 and reports success or failure in the status line for 40 ticks.
                boolean saved = canvas.saveManager.saveGame(0);
                game.statusText = canvas.getText(4, saved ? 17 : 18);
                game.statusTimer = 40;
                break;
        }
    }

    // buying (the price times the quantity chosen, less the discount of canvas.flags[3]) or selling at a tenth
    private void trade(byte[] row) {
        BuildQueue hero = game.player;
        // Pages 0 and 4 are the equipment pages, so equipment is bought on page 0 and sold on page
        // 4.
        boolean equipment = menuState % 4 == 0;
        String[] table = equipment ? canvas.itemData : canvas.itemNames;
        String[] name = { "" };
        // The price is column 11 of the equipment table or column 6 of the items table; column 0
        // holds the name.
        int price = Canvas.readField(table, row[0], equipment ? 11 : 6, 0, null, false);
        Canvas.readField(table, row[0], 0, 0, name, false);
        TextDialog dialog = TextDialog.getInstance(game);
        if (stepState == 0) {
            // flags[3] is a factor in tenths: 8 turns a price of 50 into 40, and 0 means no
            // discount.
            price = canvas.flags[3] > 0 ? price * canvas.flags[3] / 10 : price;
            // Equipment needs free bag space; items need room under the stack limit for that id.
            int room = equipment ? hero.maxItems - hero.itemCount : hero.maxStack - hero.items[row[0]][2];
            if (hero.gold < price || room < 1) {
                dialog.show(game.texts[hero.gold < price ? 131 : 132], null, 0);
                return;
            }
            // The dialog's quantity is capped at 99, at the room left and at what the gold buys:
            // 230 gold at 40 each allows 5.
            game.maxAmount = Math.min(99, Math.min(room, price > 0 ? hero.gold / price : 99));
            game.unitPrice = price;
            dialog.show(name[0] + game.lineBreak + game.texts[133], null, 6);
            if (TextDialog.keyKind == 1) {
                hero.gold -= TextDialog.selectedValue * price;
                // Equipment is added piece by piece with its slot kind from column 1; items are
                // added in one call with the whole quantity.
                for (int n = equipment ? TextDialog.selectedValue : 1; n > 0; n--) {
                    hero.addItem(row[0], equipment ? Canvas.readField(table, row[0], 1, 0, null, false) : 4, equipment ? 1 : TextDialog.selectedValue);
                }
            }
        } else if (equipment) {
            // A piece sells alone for a tenth of its price, rounded down, so 95 gives 9. The
            // negative index tells addItem which piece to take.
            if (dialog.prompt(name[0] + " - " + game.texts[134] + " " + price / 10, 0)) {
                hero.addItem(row[0], row[1], -(hero.equipment.indexOf(row) + 1));
                hero.gold += price / 10;
            }
        } else {
            // Items sell up to the number held, each for a tenth of the undiscounted price.
            game.maxAmount = row[2];
            game.unitPrice = price / 10;
            dialog.show(name[0] + game.lineBreak + game.texts[133], null, 7);
            if (TextDialog.keyKind == 1) {
                hero.addItem(row[0], 4, -TextDialog.selectedValue);
                hero.gold += TextDialog.selectedValue * (price / 10);
            }
        }
    }

    // the smith: stepState 0 the choice, 1 upgrading and 2 gems on a member's slots, 3 the slot's sockets
    private boolean smithKey(BuildQueue m, boolean up, boolean down, boolean left, boolean right, boolean fire, boolean back) {
        // slot is the member's piece in the chosen slot, read fresh on every key.
        byte[] slot = m.slots[selectedRow];
        if (stepState == 0) {
            if (up || down) {
                selectedIndex ^= 1;
            } else if (fire) {
                // Choice 0 leads to upgrading (step 1) and choice 1 to gems (step 2), both
                // starting on the first slot.
                stepState = (byte) (1 + selectedIndex);
                selectedRow = subState = 0;
            } else if (back) {
                setType(0);
                return false;
            }
        } else if (stepState < 3 && subState == 0) {
            if (up || down) {
                selectedRow = (selectedRow + (up ? 3 : 1)) % 4;
                pixelScroll = 30;
            } else if (left || right) {
                selectedSlot = game.nextMember(selectedSlot, left ? 2 : 1);
            } else if (fire && slot[2] != 0) {
                subState = 1;
                selectedSubItem = 0;
            } else if (back) {
                stepState = 0;
            }
        } else if (stepState < 3) {
            if (up || down) {
                selectedSubItem ^= 1;
            } else if (fire && selectedSubItem == 0 && stepState == 1) {
                // Each level costs 100 more: going from level 0 to 1 costs 100, from 8 to 9 costs
                // 900, and there is no upgrade past 9.
                int cost = (slot[4] + 1) * 100;
                if (slot[4] < 9 && game.player.gold >= cost && TextDialog.getInstance(game).prompt(game.texts[147] + " " + cost, 0)) {
                    game.player.gold -= cost;
                    slot[4]++;
                }
                subState = 0;
            } else if (fire && selectedSubItem == 0) {
                stepState = 3;
                subState = 0;
            } else if (fire || back) {
                subState = 0;
            }
        } else if (subState == 0) {
            if (left || right) {
                // Three sockets; fire opens the gem list only for a socket whose effect byte is 1.
                selectedSubItem = (selectedSubItem + (left ? 2 : 1)) % 3;
            } else if (fire && slot[5 + 2 * selectedSubItem] == 1) {
                subState = 1;
                listItems.removeAllElements();
                for (int id = 0; id < game.player.items.length; id++) {
                    // Items of kind 5 are the gems offered.
                    if (game.player.items[id][2] > 0 && game.player.items[id][1] == 5) {
                        listItems.addElement(game.player.items[id]);
                    }
                }
                selectedIndex = scrollFirst = 0;
            } else if (back) {
                stepState = 2;
            }
        } else if (up || down) {
            moveCursor(up);
        } else if (fire && listItems.size() > 0) {
            // the gem's effect (itemNames column 2) and strength in % (column 3) go into the socket
            byte gem = ((byte[]) listItems.elementAt(selectedIndex))[0];
            slot[5 + 2 * selectedSubItem] = (byte) Canvas.readField(canvas.itemNames, gem, 2, 0, null, false);
            slot[6 + 2 * selectedSubItem] = (byte) Canvas.readField(canvas.itemNames, gem, 3, 0, null, false);
            // The gem's id is kept in bytes 11 to 13 beside its effect and strength; then one gem
            // is taken from the bag and the member's stats are recomputed.
            slot[11 + selectedSubItem] = gem;
            game.player.addItem(gem, 5, -1);
            restat(m);
            subState = 0;
        } else if (back) {
            subState = 0;
        }
        return true;
    }

    // the casino's stake for the cups, paid back as many times as there are cups
    static final int STAKE = 100;
    /**
     * The index of the cup hiding the coin, kept up to date through the shuffle.
     */
    private int coin;

    // the casino's keys: the cups (menuState 0) and big or small (1)
    private boolean casinoKey(int key, boolean up, boolean down, boolean left, boolean right, boolean fire, boolean back) {
        BuildQueue hero = game.player;
        if (menuState == 0 && subState == 0) {
            if (up || down) {
                // Four choices, giving 3 to 6 cups.
                selectedTab = (selectedTab + (up ? 3 : 1)) % 4;
            } else if (fire && hero.gold < STAKE) {
                TextDialog.getInstance(game).show(game.texts[131], null, 0);
            } else if (fire) {
                int n = selectedTab + 3;
                hero.gold -= STAKE;
                // The stake is paid before the round starts.
                coin = game.random(n);
                for (int i = 0; i < n; i++) {
                    // The cups are spaced evenly: with 3 cups and a panelWidth of 232, their
                    // centres lie 38, 116 and 193 pixels from offsetX.
                    orbPositions[i][0] = orbPositions[i][3] = offsetX + panelWidth * (2 * i + 1) / (2 * n);
                    orbPositions[i][1] = offsetY + panelHeight / 2 + 10;
                    orbPositions[i][2] = i == coin ? 1 : 0;
                    orbPositions[i][6] = i;
                }
                orbsActive = false;
                subState = 1;
                // animTicks 1 hands the round to tick; orbsActive stays false until the shuffle
                // ends.
                animTicks = 1;
                frameCounter = 0;
            } else if (back) {
                setType(0);
                return false;
            }
        } else if (menuState == 0) {
            // Cups are picked with number keys 1 to n, which relies on the number keys' codes
            // running in order. A pick counts only once the shuffle has set animTicks back to 0.
            int cup = key - Canvas.KEY_NUM1;
            if (animTicks == 0 && cup >= 0 && cup < selectedTab + 3) {
                orbPositions[coin][2] = 1;
                animTicks = 2;
                // The right cup pays the stake times the number of cups: 300 for 3 cups, which is
                // 200 more than was paid.
                rollPrompt = cup == coin ? game.texts[29] + STAKE * (selectedTab + 3) : game.texts[30];
                hero.gold += cup == coin ? STAKE * (selectedTab + 3) : 0;
            } else if (animTicks == 2 && (fire || back)) {
                subState = 0;
                animTicks = 0;
                orbsActive = false;
            }
        } else if (subState == 0) {
            // For example, digits 0, 2, 5, 0 give a bet of 250.
            int bet = digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3];
            if (key == -3 || key == -4) {
                // Adding 3 modulo 4 steps left with wrap-around; likewise, adding 9 modulo 10
                // lowers a digit, so 0 goes to 9.
                cursorDigit = (cursorDigit + (key == -3 ? 3 : 1)) % 4;
            } else if (key == -1 || key == -2) {
                digits[cursorDigit] = (digits[cursorDigit] + (key == -1 ? 1 : 9)) % 10;
            } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                digits[cursorDigit] = key - Canvas.KEY_NUM0;
                // A typed digit moves the cursor on, stopping at the last digit.
                cursorDigit = Math.min(cursorDigit + 1, 3);
            } else if ((key == -5 || key == -6) && (bet == 0 || bet > hero.gold)) {
                TextDialog.getInstance(game).show(game.texts[bet == 0 ? 26 : 131], null, 0);
            } else if (key == -5 || key == -6) {
                enteredNumber = bet;
                subState = 1;
                // selectedTab now holds the guess: 0 for big, 1 for small.
                animTicks = selectedTab = 0;
            } else if (back) {
                setType(0);
                return false;
            }
        } else if (animTicks == 0) {
            if (left || right) {
                selectedTab ^= 1;
            } else if (fire) {
                // The bet is paid when the dice are thrown; animTicks 30 starts the roll in tick.
                hero.gold -= enteredNumber;
                animTicks = 30;
            } else if (back) {
                subState = 0;
            }
        }
        return true;
    }

    // the casino's frames: the cups shuffled, the dice shaken, rolled and paid
    final void tick() {
        // Nothing moves outside the casino or between rounds; in the cups game, animTicks 2 holds
        // the result until a key is pressed.
        if (mode != 4 || animTicks == 0 || animTicks == 2 && menuState == 0) {
            return;
        }
        if (menuState == 0) {
            // after a look at the coin, the cups are shuffled: two trade places every 6 frames
            if (++frameCounter == 15) {
                orbPositions[coin][2] = 0;
            } else if (frameCounter > 15 && frameCounter % 6 == 0) {
                // b differs from a, being a moved on by 1 to n - 1 places, as long as
                // game.random(k) stays below k. Only the coin's index is tracked through the swap.
                int a = game.random(selectedTab + 3), b = (a + 1 + game.random(selectedTab + 2)) % (selectedTab + 3);
                coin = coin == a ? b : coin == b ? a : coin;
            }
            // Four swaps for 3 cups and 2 more for each extra cup: 3 cups end after frame 39, 6
            // cups after frame 75.
            if (frameCounter > 15 + 6 * (4 + 2 * selectedTab)) {
                orbsActive = true;
                animTicks = 0;
            }
            return;
        }
        // From 30 to 39 the dice show new faces each frame. At 40 the bet is settled and animTicks
        // counts from 1 up to 29, so the result stays on screen for 28 frames before the bet can
        // be changed.
        if (animTicks < 40 && animTicks >= 30) {
            for (int i = 0; i < 3; i++) {
                rollValues[i] = (byte) game.randomRange(1, 6);
            }
            if (++animTicks == 40) {
                // big is a total over 10; a right guess pays the bet twice
                boolean big = rollValues[0] + rollValues[1] + rollValues[2] > 10;
                // With a bet of 250, a right guess returns 500, the stake having already been paid
                // at the throw.
                game.player.gold += (selectedTab == 0) == big ? 2 * enteredNumber : 0;
                animTicks = 1;
            }
        } else if (++animTicks == 29) {
            subState = 0;
            animTicks = 0;
        }
    }
}
