/*
 * Draws the game's popup screens and battle overlays onto a MIDP Graphics context, choosing the
 * screen from the inherited mode field: 1 for item and equipment lists, 2 for the tabbed menu, 3
 * for the battle status bar and its overlays, 4 for the number and dice mini-game. paint is the
 * entry point and hands off to drawTabs, drawMessage and drawResult, which lay out their content
 * from inherited geometry such as offsetX, offsetY, panelWidth, panelHeight and margin, using
 * shared helpers like drawList, drawBar, drawText and drawScrollBar. Selection and scroll state
 * such as selectedIndex, scrollFirst, menuState and subState is only read, but animation counters
 * such as frameCounter, slideX, slideOffset, textScroll and pixelScroll are advanced while
 * drawing, so paint is meant to run once per frame. Several methods shift an inherited field such
 * as offsetX, overlayOffsetY or blockX and shift it back before returning, so those pairs must
 * stay balanced.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Layout and selection fields used below are inherited, not declared here; painting both reads
 * them and advances several of them, so drawing a frame twice makes the animations run twice as
 * fast.
 */
public final class GamePanel extends Popup {

    // Centre of the upper screen area, used to lay out the level nodes
    private final int centerX = Canvas.width >> 1;
    /**
     * With a 240 by 320 screen this gives centerX = 120 and centerY = 320 / 3 - 30 = 76.
     */
    private final int centerY = Canvas.height / 3 - 30;
    // Node coordinate pairs (x, y) of the level map
    private int[] nodePositions = {
        centerX - 14, centerY - 45, centerX - 14 - 40, centerY - 45 + 20, centerX - 14 - 20, centerY - 45 + 60, centerX - 14 + 20,
        centerY - 45 + 60, centerX - 14 + 40, centerY - 45 + 20
    };

    /**
     * Takes the owning Game and passes it to the superclass, which supplies the game and canvas
     * references used by every drawing method here.
     */
    public GamePanel(Game owner) {
        super(owner);
        // Layout values are computed once at construction through resetLayout, after the
        // superclass has stored the owner.
        resetLayout();
    }

    /**
     * Draws nothing when mode is 0 or when the game has no mapHeader; mode 1 is drawn inline here,
     * while modes 2, 3 and 4 go to drawTabs, drawMessage and drawResult.
     */
    final void paint(Graphics g, int bottomPlayerY) {
        if(mode == 0) {
            return;
        }
        // The null check covers every mode, so no popup appears before the game has a map header.
        if(game.mapHeader == null) {
            return;
        }
        if(mode == 1) {
            short[] chromeBounds = null;
            // Only on screens wider than 176 pixels is the background repainted and a clip
            // rectangle built, in the form {left, top, right, bottom}; on narrower screens
            // chromeBounds stays null, which drawList and drawScrollBar treat as no clipping.
            if(Canvas.width > 176) {
                game.drawBackground(g);
                chromeBounds = new short[] {
                    offsetX, offsetY, (short)(offsetX + panelWidth), (short)(offsetY + panelHeight + 5)
                };
            }
            // menuState 3 draws its own panel inside each stepState branch further down, so the
            // shared panel is skipped for it here.
            if(menuState != 3) {
                canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight + 5, chromeBounds);
            }
            // Leaves room for both margins and the scroll bar; with panelWidth 200 and margin 12
            // the list lines are 200 - 24 - 30 = 146 pixels wide.
            int listWidth = panelWidth - 2 * margin - 14 - 16;
            if(menuState != 3) {
                canvas.softkeyMode = 23;
                // Names come from itemData (source 1) for menuState 0 and 4 and from itemNames
                // (source 2) otherwise; the value column shows the flags-scaled price (type 3) for
                // menuState up to 2 and price / 10 (type 4) above that. stepState is passed as the
                // active tab of the type 1 tab strip.
                drawList(g, listItems, menuState != 0 && menuState != 4 ? 2 : 1, visibleRows, menuState <= 2 ? 3 : 4, offsetX, offsetY, panelWidth, panelHeight - titleHeight - canvas.fontHeight, paddingSize + canvas.fontHeight, paddingSize + 2, listWidth, 1, stepState, false, chromeBounds);
                String description[] = {
                    ""
                };
                // Any exception while fetching the description, such as a selectedIndex outside
                // listItems or an element that is not a byte array, is swallowed and leaves the
                // description box empty.
                try {
                    if(listItems.size() > 0) {
                        // menuStates 1, 2, 5 and 6 show field 8 of the item name table, 0 and 4
                        // build a stat summary with describeStats, and any other state keeps the
                        // empty string.
                        if(menuState == 1 || menuState == 2 || menuState == 5 || menuState == 6) {
                            Canvas.readField(game.canvas.itemNames, ((byte[])listItems.elementAt(selectedIndex))[0], 8, 0, description, false);
                        } else if(menuState == 0 || menuState == 4) {
                            description[0] = describeStats((byte[])listItems.elementAt(selectedIndex));
                        }
                    }
                } catch(Exception e) { }
                // A cursor of -1000 makes drawBar skip its frame sprite, so only the filled
                // background of the description box is painted.
                drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 25, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                drawText(g, description[0], offsetX, offsetY + panelHeight - titleHeight - 25, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
            } else {
                // stepState picks the menuState 3 sub-screen: 0 is a two-option chooser, 1 and 2
                // show the member's equipment table, and 3 edits the three sockets of one equipped
                // item.
                switch(stepState) {
                case 0: {
                    // visibleRows is forced to 2 because this chooser has exactly two option
                    // boxes.
                    visibleRows = 2;
                    canvas.softkeyMode = 24;
                    canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight + 5, chromeBounds);
                    // The option box is six digits wide plus 10 pixels of padding and one text
                    // line plus 8 pixels high, centred horizontally.
                    int dialogWidth = canvas.digitWidth * 6 + 10;
                    int dialogHeight = canvas.fontHeight + 8;
                    int dialogX = (Canvas.width - dialogWidth) / 2;
                    int dialogY = offsetY + Canvas.height / 10;
                    int gap = Canvas.height / 15;
                    // Each box sits dialogHeight + gap below the previous one; texts 147 and 148
                    // label them and text 149 + selectedIndex describes the highlighted one, so
                    // selectedIndex is expected to be 0 or 1 here.
                    for(int i = 0; i < 2; i++) {
                        SaveManager.drawBevelFrame(g, dialogX, dialogY + (dialogHeight + gap) * i, dialogWidth, dialogHeight);
                        g.setColor(1004410);
                        g.drawString(game.texts[i + 147], Canvas.width / 2, dialogY + 4 + (dialogHeight + gap) * i, 17);
                    }
                    // The cursor uses the same vertical stride as the boxes, so it lands on the
                    // middle of box selectedIndex.
                    canvas.drawSprite(g, canvas.cursorSprite, dialogX, dialogY + 4 + (dialogHeight + gap) * selectedIndex + canvas.fontHeight / 2, canvas.animTick, -1, chromeBounds);
                    drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                    drawText(g, game.texts[149 + selectedIndex], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 2, chromeBounds, false);
                    break;
                }

                case 1:
                case 2: {
                    // When subState is not 0 the soft-key mode is left as is; drawTable below sets
                    // it to 26 while its tooltip is open.
                    if(subState == 0) {
                        canvas.softkeyMode = 25;
                    }
                    canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight + 5, chromeBounds);
                    // charY is moved 14 pixels down for the portrait row and moved back before the
                    // table is placed, so the table starts 6 pixels below the panel top plus 25.
                    int charY = offsetY + 6;
                    charY += 14;
                    canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth / 2 - 22, charY - 5, 1, 2, chromeBounds);
                    // The portrait icon group is 2 + (attrs[20] - 1); drawIconAt adds 6 more when
                    // picking the frame.
                    drawIconAt(g, offsetX + panelWidth / 2 - 22, charY + 1, 2 + (game.party[selectedSlot].attrs[20] - 1), chromeBounds);
                    canvas.drawSprite(g, canvas.leftArrow, offsetX + panelWidth / 2 - 22 - 4, charY + 9, canvas.animTick, -1, chromeBounds);
                    canvas.drawSprite(g, canvas.rightArrow, offsetX + panelWidth / 2 + 22 + 4, charY + 9, canvas.animTick, -1, chromeBounds);
                    charY -= 14;
                    int tableWidth = panelWidth - 2 * margin - 8;
                    // Shift binds more loosely than addition, so this is (fontHeight + 5) * 4;
                    // with a 12-pixel font that is 68 pixels for four rows.
                    int tableHeight = canvas.fontHeight + 5 << 2;
                    int tableX = offsetX + margin + 4;
                    short tooltipTexts[] = {
                        187, 188
                    };
                    // Tooltip texts 187 and 188 are shown by drawTable only while subState is 1,
                    // with selectedSubItem marking the chosen line.
                    drawTable(g, tableX, charY + 19 + 6, tableWidth, tableHeight + 19 + 10, selectedRow, game.party[selectedSlot].slots, tooltipTexts, subState, chromeBounds);
                    // The description always follows the highlighted table row, selectedRow, of
                    // the selected party member.
                    String description = describeStats(game.party[selectedSlot].slots[selectedRow]);
                    drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - 30 - canvas.fontHeight, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                    drawText(g, description, offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }

                // Each equipped item byte array keeps three sockets: the socket type at index 5 +
                // 2i, its value at 6 + 2i and its gem id at 11 + i, which is the layout this
                // branch reads.
                case 3: {
                    if(subState == 0) {
                        canvas.softkeyMode = 28;
                    } else {
                        canvas.softkeyMode = 29;
                    }
                    // The three socket boxes fill a 141-pixel strip centred in the panel, 48
                    // pixels apart.
                    int dialogX = offsetX + (panelWidth - 141) / 2;
                    int dialogY = offsetY + 15;
                    int dialogHeight = panelHeight - titleHeight - 35 - 10 - 10;
                    canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight + 5, chromeBounds);
                    for(int i = 0; i < 3; i++) {
                        // Socket type 0 is drawn as a filled rectangle, type 1 as an empty double
                        // frame, and types 2 and up as the frame plus icon frame type - 2 from row
                        // 12 of the icon sheet.
                        if(game.party[selectedSlot].slots[selectedRow][5 + (i << 1)] == 0) {
                            g.setColor(49151);
                            g.fillRect(dialogX + i * 48 + 10, dialogY + 6, 25, 23);
                        } else if(game.party[selectedSlot].slots[selectedRow][5 + (i << 1)] == 1) {
                            drawSlot(g, dialogX + i * 48 + 10, dialogY + 6, 25, 23, chromeBounds);
                        } else {
                            drawSlot(g, dialogX + i * 48 + 10, dialogY + 6, 25, 23, chromeBounds);
                            canvas.drawSprite(g, canvas.iconSheet, dialogX + i * 48 + 10 + 12, dialogY + 6 + 11, 12, game.party[selectedSlot].slots[selectedRow][5 + (i << 1)] - 2, chromeBounds);
                        }
                    }
                    // The cursor steps 48 pixels per socket, matching the socket spacing above.
                    canvas.drawSprite(g, canvas.cursorSprite, dialogX + 48 * selectedSubItem, dialogY + 6 + 11, canvas.animTick, -1, chromeBounds);
                    int listY = dialogY + 15;
                    // Rows are what fits between 10-pixel insets, minus one; with dialogHeight 120
                    // and a 12-pixel font that is 100 / 14 - 1 = 6 rows.
                    visibleRows = (dialogHeight - 10 - 10) / (canvas.fontHeight + 2) - 1;
                    drawList(g, listItems, 2, visibleRows, 2, offsetX, listY, panelWidth, dialogHeight, 30, 10, listWidth, 0, stepState, false, chromeBounds);
                    String description[] = {
                        ""
                    };
                    // The list entry is only described once subState leaves 0; in subState 0 the
                    // text is replaced below by the content of the socket under the cursor.
                    if(listItems.size() > 0 && subState > 0) {
                        Canvas.readField(game.canvas.itemNames, ((byte[])listItems.elementAt(selectedIndex))[0], 8, 0, description, false);
                    }
                    if(subState == 0) {
                        // An empty socket shows text 193 and a type 1 socket text 194; a filled
                        // socket shows the gem name as a highlighted header followed by the gem's
                        // field 8 description.
                        if(game.party[selectedSlot].slots[selectedRow][5 + (selectedSubItem << 1)] == 0) {
                            description[0] = game.texts[193];
                        } else if(game.party[selectedSlot].slots[selectedRow][5 + (selectedSubItem << 1)] == 1) {
                            description[0] = game.texts[194];
                        } else {
                            Canvas.readField(game.canvas.itemNames, game.party[selectedSlot].slots[selectedRow][11 + selectedSubItem], 0, 0, description, false);
                            // The header has to be built before the second readField, because that
                            // call overwrites description[0].
                            String header = game.tagOpen + "2" + description[0] + game.tagClose + game.lineBreak;
                            Canvas.readField(game.canvas.itemNames, game.party[selectedSlot].slots[selectedRow][11 + selectedSubItem], 8, 0, description, false);
                            description[0] = header + description[0];
                        }
                    }
                    drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - 25 - canvas.fontHeight, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                    // This box is titleHeight high, not titleHeight + 10 as in the other branches,
                    // so less of the text fits.
                    drawText(g, description[0], offsetX, offsetY + panelHeight - titleHeight - 25, panelWidth, titleHeight, headerHeight, false, 1, chromeBounds, false);
                    break;
                }

                default:
                    break;
                }
            }
            // The two border layers are drawn after the content so they cover its edges; layer 1
            // goes first and layer 0 on top.
            canvas.drawBorderLayer(g, 1, 1, offsetX, offsetY, panelWidth, panelHeight);
            canvas.drawBorderLayer(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight);
            return;
        }
        // Each of the remaining modes returns or ends right after its own drawing method.
        if(mode == 2) {
            drawTabs(g);
            return;
        }
        if(mode == 3) {
            drawMessage(g);
            return;
        }
        if(mode == 4) {
            drawResult(g);
        }
    }

    /**
     * Draws the mode 4 mini-game: in menuState 0 the player picks how many orbs to play and
     * watches them, in menuState 1 a four-digit number is entered and then three dice are shown
     * with their sum.
     */
    private void drawResult(Graphics g) {
        // The entered number is rebuilt from the four digits on every frame; digits {1, 2, 0, 5}
        // give 1205, so digits is the value that input code has to change.
        enteredNumber = digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3];
        g.setColor(0);
        // Colour 0 is black in the 0xRRGGBB form setColor takes, so the panel area is cleared
        // before its frame is drawn.
        g.fillRect(offsetX, offsetY, panelWidth, panelHeight);
        canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight, null);
        // While the orbs are shown (menuState 0, subState 1) only the bottom divider is drawn;
        // otherwise both a top and a bottom divider are drawn.
        if(menuState == 0 && subState == 1) {
            // Tiles are 30 pixels apart and a last tile is right-aligned to close the gap; with
            // panelWidth 200 the loop draws six tiles at offsets 2 to 152 and the extra one lands
            // at 168.
            for(int i = offsetX; i < offsetX + panelWidth - 30; i += 30) {
                canvas.drawSprite(g, canvas.frameSheet, i + 2, offsetY + panelHeight - titleHeight - 15, 0, 4, null);
            }
            canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth - 30 - 2, offsetY + panelHeight - titleHeight - 15, 0, 4, null);
        } else {
            for(int i = offsetX; i < offsetX + panelWidth - 30; i += 30) {
                canvas.drawSprite(g, canvas.frameSheet, i + 2, offsetY + titleHeight, 0, 4, null);
            }
            canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth - 30 - 2, offsetY + titleHeight, 0, 4, null);
            for(int i = offsetX; i < offsetX + panelWidth - 30; i += 30) {
                canvas.drawSprite(g, canvas.frameSheet, i + 2, offsetY + panelHeight - titleHeight - 5, 0, 4, null);
            }
            canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth - 30 - 2, offsetY + panelHeight - titleHeight - 5, 0, 4, null);
        }
        // The number-entry game also shows the player's gold in a small box under the panel and
        // the entered number, right-anchored, after text 24.
        if(menuState == 1) {
            int totalY = offsetY + panelHeight - titleHeight + 3;
            canvas.drawPanel(g, 0, 1, offsetX + (panelWidth - 70) / 2, totalY, 70, 16, null);
            SaveManager.fillBox(g, offsetX + (panelWidth - 70) / 2 + 5, totalY + 3, 60, 10, 16770230, null);
            canvas.drawSprite(g, canvas.iconSheet, offsetX + (panelWidth - 70) / 2 + 5 + 3, totalY + 8 - 4, 5, 2, null);
            canvas.drawSprite(g, canvas.iconSheet, offsetX + (panelWidth - 70) / 2 + 70 - 5 - 3 - 12, totalY + 8 - 4, 5, 2, null);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.player.gold, offsetX + (panelWidth - 70) / 2 + 5 + 3 + 14, totalY + 5, 4, 0, 0, null);
            g.setColor(6897999);
            g.drawString(game.texts[24] + " " + enteredNumber, Canvas.width / 2 + 25, offsetY + panelHeight - 3 - canvas.fontHeight, 24);
        }
        // The central box is 30 pixels narrower than the panel and three text lines high, centred
        // on both axes.
        int boxWidth = panelWidth - 30;
        int boxHeight = canvas.fontHeight * 3;
        int boxX = offsetX + (panelWidth - boxWidth) / 2;
        int boxY = offsetY + (panelHeight - boxHeight) / 2;
        switch(menuState) {
        case 0:
            switch(subState) {
            case 0: {
                canvas.softkeyMode = 30;
                g.setColor(6897999);
                g.drawString(game.texts[37], Canvas.width / 2, offsetY + 6, 17);
                g.drawString(game.texts[38], Canvas.width / 2, offsetY + 6 + canvas.fontHeight, 17);
                // Four option boxes half the panel wide are centred between the top and bottom
                // dividers, each labelled with text 32 + i followed by text 31.
                int optionWidth = panelWidth / 2;
                int optionHeight = canvas.fontHeight + 2;
                int optionX = offsetX + (panelWidth - optionWidth) / 2;
                // With panelHeight 200, titleHeight 30 and 14-pixel boxes the free space is 200 -
                // 60 - 64 - 2 = 74, so the first box starts 37 pixels below the top divider.
                int optionY = offsetY + titleHeight + (panelHeight - (titleHeight << 1) - 4 * (optionHeight + 2) - 2) / 2;
                for(int i = 0; i < 4; i++) {
                    canvas.drawPanel(g, 0, 1, optionX, optionY + (optionHeight + 2) * i, optionWidth, optionHeight, null);
                    g.setColor(6897999);
                    g.drawString(game.texts[i + 32] + game.texts[31], Canvas.width / 2, optionY + (optionHeight + 2) * i + 3, 17);
                }
                // Halving animTick makes this cursor animate at half the usual speed.
                canvas.drawSprite(g, canvas.cursorSprite, optionX, optionY + (optionHeight + 2) * selectedTab + optionHeight / 2, canvas.animTick / 2, -1, null);
                drawText(g, rollPrompt, offsetX, offsetY + panelHeight - titleHeight - 5, panelWidth, titleHeight + 5, headerHeight, false, 2, null, false);
                break;
            }

            case 1:
                // animTicks 0 and 2 choose the soft keys and captions; other values just draw the
                // orbs.
                if(animTicks == 0) {
                    canvas.softkeyMode = 31;
                } else if(animTicks == 2) {
                    canvas.softkeyMode = 32;
                }
                g.setColor(16711680);
                // The orb count is selectedTab + 3, so the four options show 3 to 6 orbs. Each
                // orbPositions row holds x at 0, y at 1, the sprite frame at 2 and at 6 the number
                // shown plus one; frame 1 orbs also get an icon above them.
                for(int i = 0; i < selectedTab + 3; i++) {
                    canvas.drawSprite(g, canvas.orbSheet, orbPositions[i][0], orbPositions[i][1], 0, orbPositions[i][2], null);
                    if(orbPositions[i][2] == 1) {
                        canvas.drawSprite(g, canvas.iconSheet, orbPositions[i][0] - 6, orbPositions[i][1] - 9, 5, 2, null);
                        if(orbsActive) {
                            // Anchor 33 is HCENTER | BOTTOM, so the number sits centred with its
                            // bottom 20 pixels above the orb centre; orbs in other frames put it
                            // 15 pixels above.
                            g.drawString("" + (orbPositions[i][6] + 1), orbPositions[i][0], orbPositions[i][1] - 20, 33);
                        }
                    } else if(orbsActive) {
                        g.drawString("" + (orbPositions[i][6] + 1), orbPositions[i][0], orbPositions[i][1] - 15, 33);
                    }
                }
                if(animTicks == 0) {
                    g.setColor(6897999);
                    g.drawString(game.texts[41], Canvas.width / 2, offsetY + panelHeight - titleHeight - 5, 17);
                    break;
                }
                if(animTicks == 2) {
                    drawText(g, game.texts[42], offsetX, offsetY + panelHeight - titleHeight - 10, panelWidth, titleHeight + 5, headerHeight, false, 2, null, false);
                }
                break;

            default:
                break;
            }
            break;

        case 1:
            switch(subState) {
            case 0: {
                canvas.softkeyMode = 33;
                // The four digit boxes sit 1 to 2 pixels apart around the screen centre; with
                // width 240 and digitWidth 8 they start at x = 111, 121, 130 and 139.
                canvas.drawPanel(g, 0, 2, boxX, boxY, boxWidth, boxHeight, null);
                int digit1X = Canvas.width / 2 - 1 - canvas.digitWidth;
                int digit2X = Canvas.width / 2 + 1;
                int digit3X = Canvas.width / 2 + 1 + canvas.digitWidth + 1;
                int digit4X = Canvas.width / 2 + 3 + (canvas.digitWidth << 1);
                g.setColor(6897999);
                // Anchor 24 is TOP | RIGHT, so the label ends 2 pixels left of the first digit
                // box.
                g.drawString(game.texts[25], digit1X - 2, boxY + 2 + canvas.fontHeight, 24);
                SaveManager.fillBox(g, digit1X, boxY + 2 + canvas.fontHeight, canvas.digitWidth, canvas.fontHeight, 14595212, null);
                SaveManager.fillBox(g, digit2X, boxY + 2 + canvas.fontHeight, canvas.digitWidth, canvas.fontHeight, 14595212, null);
                SaveManager.fillBox(g, digit3X, boxY + 2 + canvas.fontHeight, canvas.digitWidth, canvas.fontHeight, 14595212, null);
                SaveManager.fillBox(g, digit4X, boxY + 2 + canvas.fontHeight, canvas.digitWidth, canvas.fontHeight, 14595212, null);
                g.setColor(16711680);
                g.drawString("" + digits[0], digit1X + canvas.digitWidth / 4, boxY + 2 + canvas.fontHeight, 20);
                g.drawString("" + digits[1], digit2X + canvas.digitWidth / 4, boxY + 2 + canvas.fontHeight, 20);
                g.drawString("" + digits[2], digit3X + canvas.digitWidth / 4, boxY + 2 + canvas.fontHeight, 20);
                g.drawString("" + digits[3], digit4X + canvas.digitWidth / 4, boxY + 2 + canvas.fontHeight, 20);
                int cursorX = 0;
                // cursorDigit selects the box to mark; a value outside 0 to 3 leaves cursorX at 0
                // and draws the arrows at the screen's left edge.
                switch(cursorDigit) {
                case 0:
                    cursorX = digit1X;
                    break;

                case 1:
                    cursorX = digit2X;
                    break;

                case 2:
                    cursorX = digit3X;
                    break;

                case 3:
                    cursorX = digit4X;
                    break;

                default:
                    break;
                }
                // Two arrow icons go above and below the selected digit, centred by offsetting
                // (digitWidth - 7) / 2 pixels into the box.
                canvas.drawSprite(g, canvas.iconSheet, cursorX + (canvas.digitWidth - 7) / 2, boxY + 2 + canvas.fontHeight - 7, 5, 6, null);
                canvas.drawSprite(g, canvas.iconSheet, cursorX + (canvas.digitWidth - 7) / 2, boxY + 2 + canvas.fontHeight + canvas.fontHeight + 2, 5, 10, null);
                break;
            }

            case 1: {
                g.setColor(6897999);
                // While animTicks is 0 text 47 is shown; for animTicks 1 to 29 the dice sum is
                // shown followed by text 48 when it is above 10 and text 49 otherwise, so dice 4,
                // 5 and 3 give 12 and text 48.
                if(animTicks == 0) {
                    g.drawString(game.texts[47], Canvas.width / 2, offsetY + 6, 17);
                }
                if(animTicks > 0 && animTicks < 30) {
                    if(rollValues[0] + rollValues[1] + rollValues[2] > 10) {
                        g.drawString(String.valueOf(rollValues[0] + rollValues[1] + rollValues[2]) + game.texts[48], Canvas.width / 2, offsetY + 6, 17);
                    } else {
                        g.drawString(String.valueOf(rollValues[0] + rollValues[1] + rollValues[2]) + game.texts[49], Canvas.width / 2, offsetY + 6, 17);
                    }
                }
                int displaySize = canvas.fontHeight + 6;
                // Two choice boxes sit 25 pixels either side of a centre box that holds the dice
                // sum.
                SaveManager.drawBorder(g, Canvas.width / 2 - 25 - displaySize, boxY, displaySize, displaySize, null);
                g.setColor(12315647);
                g.drawString(game.texts[27], Canvas.width / 2 - 25 - displaySize + (displaySize - canvas.digitWidth) / 2, boxY + 4, 20);
                SaveManager.drawBorder(g, Canvas.width / 2 + 25, boxY, displaySize, displaySize, null);
                g.setColor(12315647);
                g.drawString(game.texts[28], Canvas.width / 2 + 25 + (displaySize - canvas.digitWidth) / 2, boxY + 4, 20);
                int totalSize = canvas.fontHeight + 6;
                canvas.drawPanel(g, 0, 1, Canvas.width / 2 - totalSize / 2, boxY, totalSize, totalSize, null);
                g.setColor(6897999);
                g.drawString("" + (rollValues[0] + rollValues[1] + rollValues[2]), Canvas.width / 2, boxY + 4, 17);
                // Dice are placed displaySize + 10 apart starting left of the centre; with width
                // 240 and displaySize 18 they start at x = 83, 111 and 139. Each die gets a shadow
                // whose offset and width differ per index, a 30-pixel frame, a 26-pixel face and
                // its pips.
                for(int i = 0; i < rollValues.length; i++) {
                    g.setColor(9464690);
                    if(i == 0) {
                        g.fillRect(Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i + 2, boxY + displaySize + 10 + 2, 30, 30);
                    } else if(i == 1) {
                        g.fillRect(Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i + 1, boxY + displaySize + 10 + 2, 28, 30);
                    } else {
                        g.fillRect(Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i - 2, boxY + displaySize + 10 + 2, 28, 30);
                    }
                    g.setColor(14005383);
                    g.fillRect(Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i, boxY + displaySize + 10, 30, 30);
                    g.setColor(12315647);
                    g.fillRect(Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i + 2, boxY + displaySize + 10 + 2, 26, 26);
                    drawRating(g, rollValues[i], Canvas.width / 2 - 10 - displaySize - displaySize / 2 + (displaySize + 10) * i + 2, boxY + displaySize + 10 + 2, 26);
                }
                // The choice cursor is only shown while animTicks is 0, on the left box for
                // selectedTab 0 and on the right box otherwise.
                if(animTicks == 0) {
                    if(selectedTab == 0) {
                        canvas.drawSprite(g, canvas.cursorSprite, Canvas.width / 2 - 25 - displaySize, boxY + displaySize / 2, canvas.animTick / 2, -1, null);
                    } else {
                        canvas.drawSprite(g, canvas.cursorSprite, Canvas.width / 2 + 25, boxY + displaySize / 2, canvas.animTick / 2, -1, null);
                    }
                }
                break;
            }

            default:
                break;
            }
            break;

        default:
            break;
        }
        canvas.drawBorderLayer(g, 1, 1, offsetX, offsetY, panelWidth, panelHeight);
        canvas.drawBorderLayer(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight);
    }

    /**
     * Draws mode 3: the scrolling status line in the top bar, then the screen picked by
     * game.screenState, then target cursors, the title banner and the fade sprite, advancing each
     * animation counter as it goes.
     */
    private void drawMessage(Graphics g) {
        // frameCounter counts calls to this method; the slide-in and fade logic below compare it
        // with 3 to end their easing.
        frameCounter++;
        // These bounds cover the top bar; case 3 below passes them to drawBar for its description
        // box.
        short chromeBounds[] = {
            0, 0, Canvas.width, (short)Game.topBarHeight
        };
        SaveManager.drawBevelFrame(g, 0, 0, Canvas.width, Game.topBarHeight + 3);
        g.setColor(6175525);
        // Text in the top bar is clipped 15 pixels in from each side and 3 pixels in from top and
        // bottom.
        g.setClip(15, 4, Canvas.width - 30, Game.topBarHeight - 6);
        // While statusScrolling is false the status text is centred using the width of its first
        // wrapped line; otherwise it runs as a marquee, as below.
        if(!statusScrolling && !statusText.equals("")) {
            String lines[] = canvas.wrapText(statusText, Canvas.width - 30, true, 0, true);
            TextDialog.getInstance(game).drawText(g, lines, (Canvas.width - canvas.font.stringWidth(lines[0])) / 2, 3, true, true);
        } else if(!statusText.equals("")) {
            String lines[] = canvas.wrapText(statusText, Canvas.width - 30, true, 0, true);
            TextDialog.getInstance(game).drawText(g, lines, statusScrollX, 3, true, true);
            // The marquee moves 3 pixels left per frame and restarts at width - 40 once the whole
            // text has passed the left edge; a 300-pixel text on a 240-pixel screen restarts at
            // 200 when statusScrollX drops below -300.
            statusScrollX -= 3;
            if(statusScrollX + canvas.font.stringWidth(statusText) < 0) {
                statusScrollX = Canvas.width - 40;
            }
        }
        g.setClip(0, 0, Canvas.width, Canvas.height);
        // screenState -1 and 8 to 11 are the resting screens, 0 and 1 slide the party rows in and
        // out, 2 shows the node map, 3 a command list, and 4 to 6 a side list.
        switch(game.screenState) {
        case -1:
            drawRows(g);
            break;

        // The slide-in pauses while game.fading is set. slideOffset grows by slideStep until it
        // reaches slideLimit, overshoots to slideLimit + 2, settles at slideLimit - 2, then resets
        // to 0 and switches to screenState 2 with status text 216 + wheelIndex; with limit 20 and
        // step 8 that is 8, 16, 22, 18 and then 0.
        case 0:
            if(!game.fading) {
                if(slidePhase == 0) {
                    slideOffset += slideStep;
                    if(slideOffset >= slideLimit) {
                        slideOffset = (byte)(slideLimit + 2);
                        slidePhase = 1;
                    }
                } else if(slidePhase == 1) {
                    slideOffset = (byte)(slideLimit - 2);
                    slidePhase = 2;
                } else if(slidePhase == 2) {
                    slidePhase = 0;
                    slideOffset = 0;
                    game.screenState = 2;
                    statusText = game.texts[216 + game.wheelIndex];
                }
            }
            drawRows(g);
            break;

        // The slide-out ends once slideOffset drops below zero, so it relies on slideStep being
        // negative here; it then clamps to 0 and returns to screenState -1.
        case 1:
            drawRows(g);
            slideOffset += slideStep;
            if(slideOffset < 0) {
                slideOffset = 0;
                game.screenState = -1;
            }
            break;

        // Each of the five node positions gets frame game.wheelIndex + i + 7, wrapped by
        // subtracting 5 once above 11, so frames cycle through 7 to 11; with wheelIndex 3 the
        // nodes get 10, 11, 7, 8 and 9.
        case 2: {
            canvas.softkeyMode = 34;
            canvas.drawSprite(g, canvas.panelSheet, centerX - 45, centerY - 34, 5, 0, null);
            // Node 0 skips the frame 12 backing; it gets frames 1 and wheelIndex + 2 on top after
            // the loop.
            for(int i = 0; i < 5; i++) {
                if(i != 0) {
                    canvas.drawSprite(g, canvas.panelSheet, nodePositions[i << 1], nodePositions[(i << 1) + 1], 5, 12, null);
                }
                if(game.wheelIndex + i + 7 <= 11) {
                    canvas.drawSprite(g, canvas.panelSheet, nodePositions[i << 1], nodePositions[(i << 1) + 1], 5, game.wheelIndex + i + 7, null);
                } else {
                    canvas.drawSprite(g, canvas.panelSheet, nodePositions[i << 1], nodePositions[(i << 1) + 1], 5, game.wheelIndex + i + 7 - 5, null);
                }
            }
            canvas.drawSprite(g, canvas.panelSheet, nodePositions[0], nodePositions[1], 5, 1, null);
            canvas.drawSprite(g, canvas.panelSheet, nodePositions[0], nodePositions[1], 5, game.wheelIndex + 2, null);
            drawRows(g);
            break;
        }

        // A command overlay over the party rows: menuState 0 shows commands only, any other state
        // adds the selected entry's description and the player's gold.
        case 3: {
            int listWidth = panelWidth - 2 * margin - 14 - 16;
            drawRows(g);
            if(menuState == 0) {
                canvas.softkeyMode = 39;
                // overlayOffsetY is raised by 30 for the panel and list and lowered again before
                // the border layers, so the field ends each frame unchanged.
                overlayOffsetY += 30;
                canvas.drawPanel(g, 0, 0, offsetX, Game.topBarHeight + overlayOffsetY - 8, panelWidth, panelHeight - canvas.fontHeight * 3 + 25, null);
                drawCommandList(g, listItems, offsetX, Game.topBarHeight + overlayOffsetY, panelWidth, panelHeight - canvas.fontHeight * 3, (headerHeight << 1) + 10, paddingSize << 1, listWidth, 3, menuState);
                overlayOffsetY -= 30;
                canvas.drawBorderLayer(g, 1, 1, offsetX, Game.topBarHeight + overlayOffsetY - 12, panelWidth, panelHeight);
                canvas.drawBorderLayer(g, 0, 0, offsetX, Game.topBarHeight + overlayOffsetY - 12, panelWidth, panelHeight);
                break;
            }
            canvas.softkeyMode = 40;
            overlayOffsetY += 30;
            canvas.drawPanel(g, 0, 0, offsetX, Game.topBarHeight + overlayOffsetY - 8, panelWidth, panelHeight - canvas.fontHeight * 3 + 25, null);
            drawCommandList(g, listItems, offsetX, Game.topBarHeight + overlayOffsetY, panelWidth, panelHeight - titleHeight - canvas.fontHeight * 3, (headerHeight << 1) + 10, paddingSize << 1, listWidth, 3, menuState);
            String description[] = {
                ""
            };
            // elementAt throws unless listItems holds an element at selectedIndex, so this branch
            // expects a non-empty list.
            Canvas.readField(game.canvas.itemNames, ((byte[])listItems.elementAt(selectedIndex))[0], 8, 0, description, false);
            drawBar(g, offsetX + 15, Game.topBarHeight + overlayOffsetY + panelHeight - titleHeight - canvas.fontHeight * 3 - 12 - 10, panelWidth - 11 - 11, titleHeight, -1000, chromeBounds, -4, 17);
            drawText(g, description[0], offsetX, Game.topBarHeight + overlayOffsetY + panelHeight - titleHeight - canvas.fontHeight * 3 - 10, panelWidth, titleHeight, headerHeight, false, 1, null, false);
            overlayOffsetY -= 30;
            canvas.drawBorderLayer(g, 1, 1, offsetX, Game.topBarHeight + overlayOffsetY - 12, panelWidth, panelHeight);
            canvas.drawBorderLayer(g, 0, 0, offsetX, Game.topBarHeight + overlayOffsetY - 12, panelWidth, panelHeight);
            // count the digits of the gold value to size its box
            int goldDigits = 1;
            int absGold = Math.abs(game.player.gold);
            int magnitude = 10;
            // Each pass multiplies magnitude by 10 and adds a digit, for at most nine digits; gold
            // 4520 passes at 10, 100 and 1000 and stops at 10000, giving 4 digits and a box 16 + 4
            // * 6 = 40 pixels wide.
            for(int i2 = 0; i2 < 8 && absGold >= magnitude; i2++) {
                if(magnitude >= 10) {
                    magnitude *= 10;
                }
                goldDigits++;
            }
            int y = Game.topBarHeight + overlayOffsetY + 30;
            int goldWidth = 16 + goldDigits * 6;
            // offsetX is moved 7 pixels right only for the gold box and moved back before the
            // break.
            offsetX += 7;
            SaveManager.fillBox(g, offsetX + panelWidth - 11 - 11 - goldWidth, y + 3 - 4 - 2, goldWidth + 10, 13, 14811125, null);
            canvas.drawSprite(g, canvas.iconSheet, offsetX + panelWidth - 11 - 11 - goldWidth + 3, y + 3 - 4, 5, 2, null);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.player.gold, offsetX + panelWidth - 11 - 11 - goldWidth + 5 + 3 + 16, y + 1, 4, 0, 0, null);
            offsetX -= 7;
            break;
        }

        // States 4 to 6 show a list panel that slides in from the side; the value column type is
        // screenState - 3, so 4 shows MP cost, 5 entry byte 2 and 6 the scaled price.
        case 4:
        case 5:
        case 6: {
            int panelX = overlayX + slideX;
            canvas.softkeyMode = 36;
            int nameSource;
            // State 4 takes names from the skill table and states 5 and 6 from the item name
            // table.
            if(game.screenState == 4) {
                nameSource = 0;
            } else {
                nameSource = 2;
            }
            int listWidth = overlayWidth - 2 * margin - 14 - 16;
            short chromeBoundsOverlay[] = {
                (short)panelX, overlayY, (short)(panelX + overlayWidth), (short)(overlayY + overlayHeight)
            };
            canvas.drawPanel(g, 0, 0, panelX, overlayY, overlayWidth, overlayHeight + canvas.fontHeight, null);
            // The list gets its own clip bounds built from the sliding panel position, so names
            // are cut off at the panel edge during the slide.
            drawList(g, listItems, nameSource, overlayRows, game.screenState - 3, panelX, overlayY, overlayWidth, overlayHeight, paddingSize + 2 + canvas.fontHeight, paddingSize + 2, listWidth, 0, (byte)0, false, chromeBoundsOverlay);
            // count the digits of the gold value to size its box
            int goldDigits = 1;
            int absGold = Math.abs(game.player.gold);
            int magnitude = 10;
            for(int i2 = 0; i2 < 8 && absGold >= magnitude; i2++) {
                if(magnitude >= 10) {
                    magnitude *= 10;
                }
                goldDigits++;
            }
            int goldWidth = 16 + goldDigits * 6;
            // panelX is a local copy, so shifting it 15 pixels left affects only the gold box.
            panelX -= 15;
            SaveManager.fillBox(g, panelX + overlayWidth - goldWidth, overlayY + 9 + 3 - 4 - 2, goldWidth + 10, 13, 14811125, null);
            canvas.drawSprite(g, canvas.iconSheet, panelX + overlayWidth - goldWidth + 3, overlayY + 9 + 3 - 4, 5, 2, null);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.player.gold, panelX + overlayWidth - goldWidth + 5 + 3 + 16, overlayY + 9 + 1, 4, 0, 0, null);
            // slideX loses two thirds of itself each frame in integer steps, so 90 becomes 30, 10,
            // 4 and 2; if it is still positive on frame 3 it jumps to -3 for a small overshoot,
            // and from frame 4 on it is held at 0.
            if(slideX > 0) {
                slideX -= (slideX << 1) / 3;
                if(frameCounter == 3) {
                    slideX = -3;
                }
            }
            if(frameCounter > 3) {
                slideX = 0;
            }
            String description[] = {
                ""
            };
            // State 4 describes the selected skill, state 5 the selected item when the list is not
            // empty, and state 6 leaves the footer empty.
            if(game.screenState == 4) {
                description[0] = describeSkill((byte[])listItems.elementAt(selectedIndex));
            } else if(game.screenState == 5) {
                if(listItems.size() > 0) {
                    Canvas.readField(game.canvas.itemNames, ((byte[])listItems.elementAt(selectedIndex))[0], 8, 0, description, false);
                }
            }
            // The footer box is framed and filled, starts its text 10 pixels lower than usual and
            // shows one line, scrolling longer texts.
            drawText(g, description[0], 0, Canvas.height - Game.footerHeight, Canvas.width, Game.footerHeight, headerHeight + 10, true, 1, null, true);
            if(game.screenState == 5 && listItems.size() == 0) {
                g.setColor(6897999);
                g.drawString(game.texts[105], 12, Canvas.height - Game.footerHeight + canvas.fontHeight, 20);
            }
            canvas.drawBorderLayer(g, 1, 1, 0, 0, Canvas.width, Canvas.height);
            canvas.drawBorderLayer(g, 0, 0, 0, 0, Canvas.width, Canvas.height);
            break;
        }

        case 8:
            canvas.softkeyMode = 35;
            drawRows(g);
            break;

        case 9:
            canvas.softkeyMode = 38;
            drawRows(g);
            break;

        // The reward panel is drawn 20 pixels wider on the left, 20 on the right and 20 taller
        // than the overlay, and its clip bounds are widened with it.
        case 10: {
            int panelX = overlayX + slideX;
            short chromeBoundsOverlay[] = {
                (short)panelX, overlayY, (short)(panelX + overlayWidth), (short)(overlayY + overlayHeight)
            };
            int rowTop = 18;
            chromeBoundsOverlay[0] -= 20;
            chromeBoundsOverlay[2] += 40;
            chromeBoundsOverlay[3] += 20;
            canvas.drawPanel(g, 0, 0, panelX - 20, overlayY, overlayWidth + 40, overlayHeight + 20, chromeBoundsOverlay);
            // Screens under 220 pixels tall start the rows 6 pixels below the panel top instead of
            // 18.
            if(Canvas.height < 220) {
                rowTop = 6;
            }
            // left alternates between two positions: level and portrait at one x, then 20 pixels
            // right for the experience figures; with member 0 active each row draws its level at
            // panelX - 15 and its experience from panelX + 5.
            int left = panelX - 15;
            canvas.drawSprite(g, canvas.iconSheet, left + 12 + 2 + 10 + 23, overlayY + rowTop + 8, 5, 0, chromeBoundsOverlay);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, rewardAmount, left + 12 + 2 + 10 + 23 + 8, overlayY + rowTop + 7, 4, 0, 0, chromeBoundsOverlay);
            canvas.drawSprite(g, canvas.iconSheet, left + 12, overlayY + rowTop + 1, 23, 4, chromeBoundsOverlay);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, rewardExperience, left + overlayWidth / 2 + 2 + 2 + 14 + 35, overlayY + rowTop + 7, 4, 0, 0, chromeBoundsOverlay);
            canvas.drawSprite(g, canvas.iconSheet, left + overlayWidth / 2 + 2 + 2 + 14, overlayY + rowTop + 1, 23, 3, chromeBoundsOverlay);
            byte row = 0;
            for(int k = 0; k < game.party.length; k++) {
                if(game.party[k].active) {
                    if(k != 0) {
                        left -= 20;
                    }
                    canvas.drawSprite(g, canvas.iconSheet, left + 12 - 8, overlayY + rowTop + 19 + 5 + row * 20 + 5, 5, 3, chromeBoundsOverlay);
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[k].attrs[5], left + 12, overlayY + rowTop + 19 + 5 + row * 20 + 7, 4, 0, 2, chromeBoundsOverlay);
                    canvas.drawSprite(g, canvas.iconSheet, left + 12 + 2 + 8 + 2 + 10, overlayY + rowTop + 19 + 5 + row * 20, 23, 5 + (game.party[k].attrs[20] - 1), chromeBoundsOverlay);
                    left += 20;
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[k].expBar[0], left + overlayWidth - 12 - 6 - 25 - 4, overlayY + rowTop + 19 + 5 + row * 20 + 3, 4, 1, 5, chromeBoundsOverlay);
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 10, left + overlayWidth - 12 - 6 - 25 - 4, overlayY + rowTop + 19 + 5 + row * 20 + 3, 4, 0, 0, chromeBoundsOverlay);
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[k].expBar[1], left + overlayWidth - 12 - 6 - 25 + 4, overlayY + rowTop + 19 + 5 + row * 20 + 3, 4, 0, 5, chromeBoundsOverlay);
                    canvas.drawSprite(g, canvas.iconSheet, left + overlayWidth - 12 - 6 - 50, overlayY + rowTop + 19 + 5 + row * 20 + 10, 8, -1, chromeBoundsOverlay);
                    drawGauge(g, 1, game.party[k].expBar[0], game.party[k].expBar[1], left + overlayWidth - 12 - 6 - 50, overlayY + rowTop + 19 + 5 + row * 20 + 10, 48, 4, 4212316, chromeBoundsOverlay);
                    // flashTicks counts down one per frame; at 5 a white outline marks the bar,
                    // and while positive the flash sprite plays frame length - flashTicks, so with
                    // 8 frames and 5 ticks it shows frames 3 up to 7.
                    if(game.party[k].flashTicks == 5) {
                        SaveManager.drawBorder(g, left + overlayWidth - 12 - 6 - 50 + 1, overlayY + rowTop + 19 + 5 + row * 20 + 10 + 1, 48, 2, 16777215, chromeBoundsOverlay);
                    }
                    if(game.party[k].flashTicks > 0) {
                        game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][9]][0], left + 12 + 4, overlayY + rowTop + 19 + 5 + row * 20 + 9 - 1, game.canvas.spriteFrames[game.spriteLists[1][9]][0].length - game.party[k].flashTicks, -1, chromeBoundsOverlay);
                        game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][9]][0], left + overlayWidth - 12 - 6 + 10, overlayY + rowTop + 19 + 5 + row * 20 + 9 + 2, game.canvas.spriteFrames[game.spriteLists[1][9]][0].length - game.party[k].flashTicks, -1, chromeBoundsOverlay);
                        game.party[k].flashTicks--;
                    }
                    row++;
                }
            }
            // While messages are queued the footer shows a two-line window of messageLines from
            // scrollFirst; otherwise it shows the party rows.
            if(messageQueue.size() != 0) {
                int boxY = Canvas.height - Game.footerHeight;
                canvas.drawPanel(g, 0, 0, 0, boxY, Canvas.width, Game.footerHeight, null);
                if(messageLines.size() != 0) {
                    String lines[] = {
                        "", ""
                    };
                    // Lines past the end of messageLines stay empty; with 5 lines and scrollFirst
                    // 4 only the first slot is filled.
                    for(int k = 0; k < 2 && k + scrollFirst < messageLines.size(); k++) {
                        lines[k] = (String)messageLines.elementAt(k + scrollFirst);
                    }
                    TextDialog.getInstance(game).drawText(g, lines, 5 + margin + 5, boxY + 8 + 8, false, false);
                    g.setClip(0, 0, Canvas.width, Canvas.height);
                    // The scroll bar counts size - 1 positions for a two-line window, so 5 lines
                    // give scrollFirst values 0 to 3 plus one end position.
                    drawScrollBar(g, Canvas.width - margin - 16, boxY + headerHeight + 10, Game.footerHeight - headerHeight - paddingSize - 20 - 10, scrollFirst, messageLines.size() - 2 + 1, 2, null);
                }
            } else {
                drawRows(g);
            }
            canvas.drawBorderLayer(g, 1, 1, panelX - 20, overlayY, overlayWidth + 40, overlayHeight + 20);
            canvas.drawBorderLayer(g, 0, 0, panelX - 20, overlayY, overlayWidth + 40, overlayHeight + 20);
            // tallyRewards is called on each frame where the panel has finished sliding and
            // bannerWidth is 0.
            if(slideX == 0 && bannerWidth == 0) {
                canvas.softkeyMode = 2;
                tallyRewards();
            }
            canvas.softkeyMode = 41;
            if(slideX > 0) {
                slideX -= (slideX << 1) / 3;
                if(frameCounter == 3) {
                    slideX = -3;
                }
            }
            if(frameCounter > 3) {
                slideX = 0;
            }
            break;
        }

        // Each member whose previousStats row has a non-zero element 4 gets a card 75 pixels below
        // the previous one, with four stats showing the old value and the change.
        case 11: {
            canvas.softkeyMode = 42;
            canvas.drawPanel(g, 0, 0, 0, 0, Canvas.width, Canvas.height, null);
            int shown = 0;
            int listTop = Canvas.height / 2 - 112;
            for(int i = 0; i < previousStats.length; i++) {
                if(previousStats[i][4] != 0) {
                    int listx = Canvas.width / 2 - 105;
                    listx -= 15;
                    drawUnitCard(g, listx, listTop + shown * 75 + 5, 55, i, null);
                    listx += 15;
                    int[] statsArr = new int[4];
                    // The change is the current stats[7 + j] minus the stored previous value; 30
                    // before and 34 now gives 4.
                    for(int j = 0; j < 4; j++) {
                        statsArr[j] = game.party[i].stats[j + 7] - previousStats[i][j];
                    }
                    short[] before = previousStats[i];
                    int rowY = listTop + shown * 75;
                    int statX = listx + 120 + 10;
                    for(int j = 0; j < 4; j++) {
                        statX -= 10;
                        canvas.drawSprite(g, canvas.iconSheet, statX + 4, rowY + 4 + j * 16, 23, j + 8, null);
                        statX += 10;
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, before[j], statX + 4 + 2 + 30 + 2 + 19 - 4, rowY + 4 + j * 16 + 3 + 1, 4, 1, 3, null);
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, statsArr[j], statX + 4 + 2 + 30 + 2 + 19 + 5 + 3, rowY + 4 + j * 16 + 3 + 1, 4, 0, 2, null);
                        // The sign icon uses frame 6 for a change of zero or more and frame 7 for
                        // a drop.
                        canvas.drawSprite(g, canvas.iconSheet, statX + 4 + 2 + 30 + 2 + 19 - 3, rowY + 4 + j * 16 + 3 + 1, 5, statsArr[j] >= 0 ? 6 : 7, null);
                    }
                    shown++;
                }
            }
            canvas.drawBorderLayer(g, 1, 1, 0, 0, Canvas.width, Canvas.height);
            canvas.drawBorderLayer(g, 0, 0, 0, 0, Canvas.width, Canvas.height);
            break;
        }

        default:
            break;
        }
        // targetMode 1 marks the enemy at targetUnit, 2 every living enemy, 3 the party member at
        // targetUnit and 4 every active member; each cursor is shifted by game.viewInfo[6] and
        // [7].
        if(targetMode > 0) {
            switch(targetMode) {
            case 1:
                canvas.drawSprite(g, canvas.enemyCursor, game.battlePositions[targetUnit][0] + 22 + game.viewInfo[6], game.battlePositions[targetUnit][1] - 26 + game.viewInfo[7],
                        canvas.animTick, -1, null);
                break;

            case 2:
                for(int i = 0; i < game.enemies.length; i++) {
                    if(game.enemies[i] != null && !game.enemies[i].isDead()) {
                        canvas.drawSprite(g, canvas.enemyCursor, game.battlePositions[i][0] + 22 + game.viewInfo[6], game.battlePositions[i][1] - 26 + game.viewInfo[7],
                                canvas.animTick, -1, null);
                    }
                }
                break;

            // Party members are placed by the battle position index in their stats[13], not by
            // their party index.
            case 3:
                canvas.drawSprite(g, canvas.cursorSprite, game.battlePositions[game.party[targetUnit].stats[13]][0] - 22 + game.viewInfo[6], game.battlePositions[game.party[targetUnit].stats[13]][1] - 26 + game.viewInfo[7],
                        canvas.animTick, -1, null);
                break;

            case 4:
                for(int i = 0; i < game.party.length; i++) {
                    if(game.party[i].active) {
                        canvas.drawSprite(g, canvas.cursorSprite, game.battlePositions[game.party[i].stats[13]][0] - 22 + game.viewInfo[6], game.battlePositions[game.party[i].stats[13]][1] - 26 + game.viewInfo[7],
                                canvas.animTick, -1, null);
                    }
                }
                break;

            default:
                break;
            }
        }
        // bannerTicks is raised before use, so the banner opens at 25, 50 and 75 percent width on
        // its first three frames and is full from the fourth.
        if(bannerVisible) {
            bannerTicks++;
            int widthPercent = 100;
            // Dividing by 100 after multiplying keeps integer precision; bannerWidth 160 at 50
            // percent gives an 80-pixel panel centred on the screen.
            if(bannerTicks < 4) {
                widthPercent = bannerTicks * 25;
            }
            canvas.drawPanel(g, 0, 0, Canvas.width / 2 - bannerWidth * widthPercent / 100 / 2, (Game.topBarHeight << 1) - 10, bannerWidth * widthPercent / 100, canvas.fontHeight + 8 + 25, null);
            if(widthPercent == 100) {
                g.setColor(6438186);
                g.drawString(titleText, Canvas.width / 2, (Game.topBarHeight << 1) + 5, 17);
            }
            // The title text appears only at full width, and after 19 frames the banner hides and
            // clears titleText.
            if(bannerTicks > 18) {
                bannerTicks = 0;
                bannerVisible = false;
                titleText = "";
            }
        }
        // The fade frame is clamped to the sprite's last frame; after fadeCounter passes 15 the
        // fade ends, fadeCounter is parked at -1, slideX is reset and finishFade runs.
        if(game.fading) {
            game.canvas.drawSprite(g, game.canvas.spriteFrames[game.spriteLists[1][10]][0], Canvas.width / 2, Game.topBarHeight * 3, Math.min(game.fadeCounter, game.canvas.spriteFrames[game.spriteLists[1][10]][0].length - 1), -1, game.clipRect);
            game.fadeCounter++;
            if(game.fadeCounter > 15) {
                game.fading = false;
                slideX = 0;
                game.fadeCounter = -1;
                finishFade();
            }
        }
    }

    /**
     * Draws mode 2, a tabbed panel whose header icons and body depend on menuState 0 to 8, each
     * body setting its own soft-key mode.
     */
    private void drawTabs(Graphics g) {
        frameCounter++;
        short chromeBounds[] = null;
        if(Canvas.width > 176) {
            game.drawBackground(g);
            chromeBounds = new short[] {
                offsetX, offsetY, (short)(offsetX + panelWidth), (short)(offsetY + panelHeight)
            };
        }
        // Subtraction binds tighter than shift, so this is (panelWidth - 120) / 2; with panelWidth
        // 220 the header starts 50 pixels in, has three 20-pixel middle pieces and caps at both
        // ends.
        int size = panelWidth - 60 - 30 - 30 >> 1;
        for(int i = 0; i < 3; i++) {
            canvas.drawSprite(g, canvas.frameSheet, offsetX + size + 30 + i * 20, offsetY, 0, 10, null);
        }
        canvas.drawSprite(g, canvas.frameSheet, offsetX + size, offsetY, 0, 8, null);
        canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth - size, offsetY, 0, 9, null);
        // menuState 8 reuses the header icons of state 7; each state shows icon frames 2 * state
        // and 2 * state + 1.
        int select = menuState != 8 ? menuState : 7;
        canvas.drawSprite(g, canvas.iconSheet, offsetX + size + 32, offsetY - 18, 22, select << 1, null);
        canvas.drawSprite(g, canvas.iconSheet, offsetX + size + 32 + 40 - 10, offsetY - 18, 22, (select << 1) + 1, null);
        canvas.drawPanel(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight, chromeBounds);
        int rowHeight = canvas.fontHeight + 12;
        switch(menuState) {
        // Everything in this tab is drawn 15 pixels lower through translate; the translate back at
        // the end must stay paired with this one.
        case 0: {
            g.translate(0, 15);
            visibleRows = 7;
            canvas.softkeyMode = 9;
            int cardX = offsetX + (panelWidth - 115) - 10;
            int cardY = offsetY + 16;
            int tabGap = 3;
            int cardGap = 3;
            if(Canvas.height < 220) {
                tabGap = 2;
                cardGap = 1;
            }
            int shown = 0;
            // Cards are stacked only for active members, cardGap + 55 pixels apart.
            for(int i = 0; i < game.party.length; i++) {
                if(game.party[i].active) {
                    drawUnitCard(g, cardX, cardY + shown * (cardGap + 55), 55, i, chromeBounds);
                    shown++;
                }
            }
            // The tab spacing grows by 3 after the cards are placed, so tab rows are tabGap + 15
            // apart: 21 pixels on tall screens and 20 on screens under 220 pixels.
            tabGap += 3;
            for(int i = 0; i < visibleRows; i++) {
                // Unselected tabs are drawn first with frame 1, then the selected tab with frame 0
                // on top; icons use frame i, or i + 8 for the selected tab.
                if(partyCursor != i) {
                    canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 5, offsetY + 16 + 4 + (tabGap + 14 + 1) * i, 1, 1, chromeBounds);
                }
            }
            canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 4, offsetY + 16 + 4 + (tabGap + 14 + 1) * partyCursor, 1, 0, chromeBounds);
            for(int i = 0; i < visibleRows; i++) {
                if(partyCursor != i) {
                    canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8, offsetY + 16 + 8 + (tabGap + 14 + 1) * i, 18, i, chromeBounds);
                } else {
                    canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8, offsetY + 16 + 8 + (tabGap + 14 + 1) * i, 18, i + 8, chromeBounds);
                }
            }
            g.translate(0, -15);
            break;
        }

        // subState 0 shows the selected member's sheet; subStates 1 and 2 show an ability list and
        // the selected entry's description.
        case 1: {
            int listWidth = panelWidth - 2 * margin - 16 - 16;
            switch(subState) {
            case 0: {
                canvas.softkeyMode = 10;
                int portraitWidth = 50;
                int portraitHeight = 50;
                int charY = offsetY + 10;
                int rowGap = 6;
                // Two stat columns share the panel width minus 40 pixels.
                int statColumnWidth = (panelWidth - 20 - 20) / 2;
                if(Canvas.height < 220) {
                    charY = offsetY + 6;
                    portraitWidth = 46;
                    portraitHeight = 46;
                    rowGap = 4;
                }
                canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth / 2 - 22, charY, 1, 2, chromeBounds);
                drawIconAt(g, offsetX + panelWidth / 2 - 22, charY + 1 + 5, 2 + (game.party[selectedSlot].attrs[20] - 1), chromeBounds);
                canvas.drawSprite(g, canvas.leftArrow, offsetX + panelWidth / 2 - 22 - 4, charY + 9 + 5, canvas.animTick, -1, chromeBounds);
                canvas.drawSprite(g, canvas.rightArrow, offsetX + panelWidth / 2 + 22 + 4, charY + 9 + 5, canvas.animTick, -1, chromeBounds);
                short[] portraitBounds = {
                    (short)(offsetX + 10 + 8), (short)(offsetY + rowHeight + 8), (short)(offsetX + 10 + 8 + portraitWidth - 16), (short)(offsetY + rowHeight + 8 + portraitHeight - 16)
                };
                canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 8 + (portraitWidth - 16) / 2, offsetY + rowHeight + 8 + portraitHeight - 16, 3, game.party[selectedSlot].attrs[20] - 1 + 4, portraitBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + 5, offsetY + rowHeight + 8 + portraitHeight - 10, 14, 5, chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + 5, offsetY + rowHeight + 8 + portraitHeight - 10 + 16, 14, 6, chromeBounds);
                // This cursor animates with frameCounter instead of animTick and moves 16 pixels
                // per selectedRow.
                canvas.drawSprite(g, canvas.cursorSprite, offsetX + 10 + 4, offsetY + rowHeight + 8 + portraitHeight - 10 + 8 + 16 * selectedRow, frameCounter, -1, chromeBounds);
                canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 8 + portraitWidth, offsetY + rowHeight + 8, 1, 2, chromeBounds);
                canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 8 + portraitWidth, offsetY + rowHeight + 8 + 30, 1, 2, chromeBounds);
                canvas.drawSprite(g, canvas.frameSheet, offsetX + 10 + 8 + portraitWidth, offsetY + rowHeight + 8 + 60, 1, 2, chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 9, offsetY + rowHeight + 8 + 8, 14, 2, chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 9, offsetY + rowHeight + 8 + 30 + 8, 14, 3, chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 9, offsetY + rowHeight + 8 + 60 + 8, 14, 4, chromeBounds);
                // The three info rows show an icon for selectedSlot, frame attrs[60] and a frame
                // picked by that member's skill level for attrs[60].
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 47 + 15, offsetY + rowHeight + 8 + 7, 15, 8 + selectedSlot, chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 47 + 15, offsetY + rowHeight + 8 + 30 + 7, 21, game.party[selectedSlot].attrs[60], chromeBounds);
                canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + portraitWidth + 47 + 15, offsetY + rowHeight + 8 + 60 + 7, 15, 11 + game.player.skillLevels[selectedSlot][game.party[selectedSlot].attrs[60]], chromeBounds);
                g.setColor(49151);
                // The background covers four stat rows of rowGap + 12 pixels; with rowGap 6 that
                // is 72 pixels high.
                g.fillRect(offsetX + 10 + 6, offsetY + rowHeight + portraitHeight + 4 + 10 + (rowGap + 12 << 1) - (rowGap << 2) / 5, (statColumnWidth << 1) + 8, rowGap + 12 << 2);
                // The left column shows stats[7] to stats[10], the right column three computed
                // values and stats[16].
                for(int i = 0; i < 4; i++) {
                    canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + 5, offsetY + rowHeight + portraitHeight + 4 + 10 + (rowGap + 12) * (i + 2) - (rowGap << 2) / 5 + 2, 15, i, chromeBounds);
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[selectedSlot].stats[i + 7], offsetX + 10 + 8 + (statColumnWidth << 1) / 3 + 15, offsetY + rowHeight + portraitHeight + 4 + 10 + (rowGap + 12) * (i + 2) + 3, 4, 1, 0, chromeBounds);
                }
                for(int i = 0; i < 4; i++) {
                    canvas.drawSprite(g, canvas.iconSheet, offsetX + 10 + 8 + statColumnWidth + 8 + 5, offsetY + rowHeight + portraitHeight + 4 + 10 + (rowGap + 12) * (i + 2) - (rowGap << 2) / 5 + 2, 15, i + 4, chromeBounds);
                    int valueX = offsetX + 10 + 8 + statColumnWidth + 8 + (statColumnWidth << 1) / 3 + 15;
                    int valueY = offsetY + rowHeight + portraitHeight + 4 + 10 + (rowGap + 12) * (i + 2) + 3;
                    switch(i) {
                    case 0:
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[selectedSlot].getPhysAttack(game.party[selectedSlot]), valueX, valueY, 4, 1, 0, chromeBounds);
                        break;

                    case 1:
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[selectedSlot].getDefensePower(game.party[selectedSlot]), valueX, valueY, 4, 1, 0, chromeBounds);
                        break;

                    case 2:
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[selectedSlot].getMagicAttack(game.party[selectedSlot]), valueX, valueY, 4, 1, 0, chromeBounds);
                        break;

                    case 3:
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[selectedSlot].stats[16], valueX, valueY, 4, 1, 0, chromeBounds);
                        break;

                    default:
                        break;
                    }
                }
                break;
            }

            // subStates 1 and 2 draw the same layout; drawAbilityList adds a level column only for
            // subState 2, and the description is field 5 of the skill names table.
            case 1: {
                canvas.softkeyMode = 15;
                drawAbilityList(g, listItems, offsetX, offsetY + (canvas.fontHeight >> 1), panelWidth, panelHeight - titleHeight - (canvas.fontHeight << 1), headerHeight + canvas.fontHeight - 4, paddingSize << 1, listWidth);
                String description[] = {
                    ""
                };
                Canvas.readField(game.canvas.skillNames, ((byte[])listItems.elementAt(selectedIndex))[0], 5, 0, description, false);
                drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                drawText(g, description[0], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                break;
            }

            case 2: {
                canvas.softkeyMode = 15;
                drawAbilityList(g, listItems, offsetX, offsetY + (canvas.fontHeight >> 1), panelWidth, panelHeight - titleHeight - (canvas.fontHeight << 1), headerHeight + canvas.fontHeight - 4, paddingSize << 1, listWidth);
                String description[] = {
                    ""
                };
                Canvas.readField(game.canvas.skillNames, ((byte[])listItems.elementAt(selectedIndex))[0], 5, 0, description, false);
                drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                drawText(g, description[0], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                break;
            }

            default:
                break;
            }
            break;
        }

        // Item target picking: the item list is always shown, and once battleStage is above 0 a
        // card panel slides in listing the members that can be chosen.
        case 2: {
            drawLabelIcons(g, 2, chromeBounds);
            int cardsHeight = 58 * cardCount + headerHeight + paddingSize + 10;
            int cardX = offsetX + scrollLimit + scrollBase;
            int cardY = offsetY + 16;
            int shown = 0;
            // Soft-key mode 11 applies while no card panel is open; a panel in subState 0 switches
            // it to 12.
            if(battleStage == 0) {
                canvas.softkeyMode = 11;
            }
            if(subState == 0) {
                if(battleStage > 0) {
                    canvas.softkeyMode = 12;
                    canvas.drawPanel(g, 0, 0, cardX, offsetY, panelWidth - scrollLimit, cardsHeight, chromeBounds);
                    // With stepCount 0 the living active members are listed; otherwise active
                    // members that are dead or have a non-zero first unitBars value.
                    if(stepCount == 0) {
                        for(int i = 0; i < game.party.length; i++) {
                            if(game.party[i].active && !game.party[i].isDead()) {
                                drawUnitCard(g, cardX + 10, cardY + shown * 58, 55, i, chromeBounds);
                                shown++;
                            }
                        }
                    } else {
                        for(int i = 0; i < game.party.length; i++) {
                            if(game.party[i].active && (game.party[i].isDead() || game.unitBars[i][0] != 0)) {
                                drawUnitCard(g, cardX + 10, cardY + shown * 58, 55, i, chromeBounds);
                                shown++;
                            }
                        }
                    }
                }
                // Stage 1 eases the panel in and stage 2 slides it out, both settling after frame
                // 3.
                switch(battleStage) {
                case 1:
                    // scrollBase loses two thirds per frame, as slideX does in drawMessage, and is
                    // forced to 0 from frame 4 on.
                    scrollBase -= (scrollBase << 1) / 3;
                    if(frameCounter > 3) {
                        scrollBase = 0;
                    }
                    break;

                case 2:
                    // Sliding out adds half of scrollLimit per frame; once done the stage, target
                    // and unitBars are reset, unitBars holding one zeroed row of four per party
                    // member.
                    scrollBase += scrollLimit / 2;
                    if(frameCounter > 3) {
                        scrollBase = 0;
                        battleStage = 0;
                        targetIndex = 0;
                        game.unitBars = null;
                        game.unitBars = new int[game.party.length][4];
                    }
                    break;

                default:
                    break;
                }
                // Cursors appear once the panel has settled: one on targetIndex for selectedTab 0,
                // otherwise one on each partyList entry.
                if(scrollBase == 0 && battleStage > 0) {
                    if(selectedTab == 0) {
                        canvas.drawSprite(g, canvas.cursorSprite, cardX + 8, cardY + targetIndex * 58 + 27, canvas.animTick, -1, chromeBounds);
                        // This break leaves the whole menuState switch, so the multi-target loop
                        // is not drawn.
                        break;
                    }
                    for(int i = 0; i < game.partyList.size(); i++) {
                        canvas.drawSprite(g, canvas.cursorSprite, cardX + 8, cardY + i * 58 + 27, canvas.animTick, -1, chromeBounds);
                    }
                }
            }
            break;
        }

        // subState 0 shows the four equipment slots of the selected member; subState 1 shows an
        // item list through drawLabelIcons.
        case 3:
            switch(subState) {
            case 0: {
                visibleRows = 4;
                canvas.softkeyMode = 13;
                int tableTop = offsetY + 6;
                int tableWidth = panelWidth - 2 * margin - 8;
                // Short screens move the table and shrink it so the description box still fits
                // below.
                int tableHeight = panelHeight - 70 - paddingSize - 6 - 19 - 6;
                int tableX = offsetX + margin + 4;
                if(Canvas.height < 220) {
                    tableTop = offsetY + 5;
                    tableX = offsetX + margin + 8;
                    tableWidth = panelWidth - 2 * margin - 16;
                    tableHeight = panelHeight - 64 - paddingSize - 4 - 19;
                }
                canvas.drawSprite(g, canvas.frameSheet, offsetX + panelWidth / 2 - 22, tableTop + 10, 1, 2, chromeBounds);
                drawIconAt(g, offsetX + panelWidth / 2 - 22, tableTop + 1 + 5 + 10, 2 + (game.party[selectedSlot].attrs[20] - 1), chromeBounds);
                canvas.drawSprite(g, canvas.leftArrow, offsetX + panelWidth / 2 - 22 - 4, tableTop + 9 + 5 + 10, canvas.animTick, -1, chromeBounds);
                canvas.drawSprite(g, canvas.rightArrow, offsetX + panelWidth / 2 + 22 + 4, tableTop + 9 + 5 + 10, canvas.animTick, -1, chromeBounds);
                drawTable(g, tableX, tableTop + (canvas.fontHeight << 1) - 12, tableWidth, tableHeight + 10, selectedRow, game.party[selectedSlot].slots, null, subState, chromeBounds);
                drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
                drawText(g, describeStats(game.party[selectedSlot].slots[selectedRow]), offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                break;
            }

            // Type 0 makes drawIconSet draw no tabs above this list.
            case 1:
                canvas.softkeyMode = 14;
                drawLabelIcons(g, 0, chromeBounds);
                break;

            default:
                break;
            }
            break;

        // A skill list with a member preview, showing the MP cost column (value type 1) and the
        // selected skill's description on up to two lines.
        case 4: {
            canvas.softkeyMode = 15;
            int listWidth = panelWidth - 2 * margin - 16 - 16;
            drawList(g, listItems, 0, visibleRows, 1, offsetX, offsetY + 14, panelWidth, panelHeight - titleHeight - (canvas.fontHeight << 1) - 6, paddingSize + 19 + 6, paddingSize + 2, listWidth, 0, (byte)0, true, chromeBounds);
            // elementAt throws unless listItems holds an element at selectedIndex, so this tab
            // expects at least one skill.
            String description = describeSkill((byte[])listItems.elementAt(selectedIndex));
            drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
            drawText(g, description, offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 2, chromeBounds, false);
            break;
        }

        // offsetX and offsetY are moved by (4, -10) for this tab and moved back before the break.
        case 5: {
            offsetX += 4;
            offsetY -= 10;
            canvas.softkeyMode = 16;
            drawBar(g, offsetX + margin, offsetY + headerHeight + canvas.fontHeight, panelWidth - 2 * margin, panelHeight - headerHeight - paddingSize - 1 - (canvas.fontHeight << 1), 0, null, -4, 17);
            g.setColor(1004410);
            // Both strings use anchor 40, BOTTOM | RIGHT: the percentage ends at x = panelWidth
            // and the label ends where the percentage begins.
            g.drawString(game.texts[23], panelWidth - canvas.font.stringWidth("" + game.progressPercent + game.valueSuffix), offsetY + headerHeight + (canvas.fontHeight << 1) - 2, 40);
            g.setColor(16739110);
            g.drawString("" + game.progressPercent + game.valueSuffix, panelWidth, offsetY + headerHeight + (canvas.fontHeight << 1) - 2, 40);
            drawScrollBar(g, offsetX + panelWidth - margin - 16, offsetY + headerHeight + (canvas.fontHeight << 1), panelHeight - headerHeight - paddingSize - 10 - (canvas.fontHeight << 1), scrollFirst, listItems.size() - visibleRows + 1, visibleRows, chromeBounds);
            // Half the leftover height is put above the rows so visibleRows lines of fontHeight +
            // 2 are centred in the box.
            int rowsOffset = (panelHeight - headerHeight - paddingSize - 5 - canvas.fontHeight - visibleRows * (canvas.fontHeight + 2)) / 2;
            int width = panelWidth - 2 * margin - 16 - 16;
            SaveManager.fillBox(g, offsetX + margin + 7, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset, width, 1, 12315647, chromeBounds);
            for(int i = 0; i < visibleRows; i++) {
                SaveManager.fillBox(g, offsetX + margin + 7, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset + (canvas.fontHeight + 2) * (i + 1), width, 1, 12315647, chromeBounds);
            }
            for(int i = 0; i < visibleRows; i++) {
                g.setColor(6175525);
                // A row is only filled when it maps to an existing entry and selectedIndex is
                // inside the list.
                if(listItems.size() != 0 && selectedIndex <= listItems.size() - 1 && scrollFirst + i <= listItems.size() - 1) {
                    byte entry[] = (byte[])listItems.elementAt(scrollFirst + i);
                    String title = game.getTitle(scrollFirst + i);
                    String sNum = "";
                    // Entries are numbered from 1 with at least two digits, so index 3 reads "04"
                    // and index 11 reads "12".
                    if(scrollFirst + i + 1 > 9) {
                        sNum = sNum + (scrollFirst + i + 1);
                    } else {
                        sNum = "0" + (scrollFirst + i + 1);
                    }
                    // Entries whose first byte is above 0 are drawn in a second colour.
                    if(entry[0] > 0) {
                        g.setColor(16739110);
                    }
                    g.setClip(offsetX + margin + 10, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset + 1 + (canvas.fontHeight + 2) * i, width - 6, canvas.fontHeight);
                    if(scrollFirst + i == selectedIndex) {
                        int textWidth;
                        // scroll the selected entry when it does not fit
                        if((textWidth = canvas.font.stringWidth(sNum + " " + title) + 10) > width) {
                            // pixelScroll is shared with drawTable and moves the selected title
                            // one pixel left per frame; it restarts at 30 once the text's right
                            // end passes half the row, so with width 140 and a 200-pixel title it
                            // restarts after dropping below -130.
                            pixelScroll--;
                            if(pixelScroll + textWidth < width / 2) {
                                pixelScroll = 30;
                            }
                        }
                        g.drawString(sNum + " " + title, offsetX + margin + 10 + pixelScroll, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    } else {
                        g.drawString(sNum + " " + title, offsetX + margin + 10, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    }
                }
            }
            // The cursor row is selectedIndex - scrollFirst, so it is expected to lie inside the
            // visible window.
            canvas.drawSprite(g, canvas.cursorSprite, offsetX + 10, offsetY + headerHeight + canvas.fontHeight + 5 + rowsOffset + 1 + (canvas.fontHeight + 2) * (selectedIndex - scrollFirst) + canvas.fontHeight / 2, canvas.animTick, -1, chromeBounds);
            offsetX -= 4;
            offsetY += 10;
            break;
        }

        // An options tab: subState 0 and 4 show a four-item menu, 1 a game-drawn page, 2 a help
        // page and 3 a scrolling text page.
        case 6: {
            int titleWidth = canvas.font.stringWidth(game.texts[0]) + 40;
            int itemHeight = canvas.fontHeight + 12;
            int colX = offsetX + (panelWidth - titleWidth) / 2;
            int colY = offsetY + (panelHeight - (itemHeight + 5) * 3 + 5) / 2;
            int maxScroll;
            // The text page can scroll its line count plus 5, minus the lines that fit; 40 lines
            // in a 200-pixel panel with a 12-pixel font give 40 + 5 - 16 = 29, and a negative
            // result becomes 0.
            if((maxScroll = canvas.textLines.length + 5 - panelHeight / canvas.fontHeight) < 0) {
                maxScroll = 0;
            }
            canvas.scrollMax = maxScroll;
            switch(subState) {
            case 0:
            case 4:
                canvas.softkeyMode = 17;
                drawBar(g, offsetX + 15, offsetY + 15, panelWidth - 11 - 11, panelHeight - 15 - 45, 0, chromeBounds, -4, 17);
                for(int j = 0; j < 4; j++) {
                    g.setColor(12315647);
                    // Each label is drawn twice, one pixel apart, for a heavier look.
                    g.drawString(game.texts[j], Canvas.width / 2, colY + (itemHeight - 10) * j + 5 + 1, 17);
                    g.drawString(game.texts[j], Canvas.width / 2 + 1, colY + (itemHeight - 10) * j + 5 + 1, 17);
                }
                // The cursor row comes from battleStage, which this tab uses as its menu
                // selection.
                canvas.drawSprite(g, canvas.cursorSprite, colX + 10, colY + (itemHeight - 10) * battleStage + itemHeight / 2, canvas.animTick, -1, chromeBounds);
                break;

            case 1:
                canvas.softkeyMode = 18;
                // The game draws this page only while its redraw flag is set.
                if(game.redraw) {
                    game.drawChrome(g, offsetX, offsetY, panelWidth, panelHeight);
                }
                break;

            case 2:
                canvas.softkeyMode = 19;
                canvas.drawHelpPage(g, colX, titleWidth, offsetY, panelHeight);
                break;

            case 3:
                canvas.softkeyMode = 20;
                canvas.drawTextPage(g, offsetX, offsetY, panelWidth, panelHeight, chromeBounds, canvas.textLines);
                break;

            default:
                break;
            }
            break;
        }

        case 7:
            if(game.redraw) {
                game.drawChrome(g, offsetX, offsetY, panelWidth, panelHeight);
            }
            break;

        // A command list plus a hint counting how far canvas.progress is from its next goal, using
        // texts 224 and 225 around the number or text 240 when there is no count.
        case 8: {
            canvas.softkeyMode = 21;
            int listWidth = panelWidth - 2 * margin - 14 - 16;
            drawCommandList(g, listItems, offsetX, offsetY + (canvas.fontHeight >> 1), panelWidth, panelHeight - (canvas.fontHeight << 2), headerHeight + canvas.fontHeight - 3, paddingSize << 1, listWidth, 0, (byte)0);
            drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
            // Up to progress 10 the hint counts to 10, so 7 shows 3; at exactly 10 it shows text
            // 240 until flags[10] is 1 and then counts to 15.
            if(canvas.progress <= 10) {
                int goal;
                if((goal = 10 - canvas.progress) != 0) {
                    drawText(g, game.texts[224] + goal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                if(canvas.flags[10] != 1) {
                    drawText(g, game.texts[240], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                int nextGoal = 15 - canvas.progress;
                drawText(g, game.texts[224] + nextGoal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                break;
            }
            // From 11 to 15 the count to 15 needs flags[10] set; at 15 with flags[10] and flags[9]
            // both set it counts 5 more, and otherwise text 240 is shown.
            if(canvas.progress >= 11 && canvas.progress <= 15) {
                int goal = 15 - canvas.progress;
                if(canvas.flags[10] == 1 && goal != 0) {
                    drawText(g, game.texts[224] + goal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                if(canvas.flags[10] == 1 && canvas.flags[9] == 1) {
                    int nextGoal = 5 - canvas.progress % 5;
                    drawText(g, game.texts[224] + nextGoal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                drawText(g, game.texts[240], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                break;
            }
            // From 16 on the hint counts to the next multiple of 5 only when flags[10] and
            // flags[9] are 1 and progress / 5 - 3 equals flags[11]; progress 17 shows 3 and needs
            // flags[11] to be 0.
            if(canvas.progress >= 16) {
                int goal = 5 - canvas.progress % 5;
                if(canvas.flags[10] == 1 && goal != 0 && canvas.flags[9] == 1 && canvas.progress / 5 - 3 == canvas.flags[11]) {
                    drawText(g, game.texts[224] + goal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                if(canvas.flags[10] == 1 && canvas.flags[9] == 1 && canvas.progress / 5 - 3 == canvas.flags[11]) {
                    drawText(g, game.texts[224] + goal + game.texts[225], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
                    break;
                }
                drawText(g, game.texts[240], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
            }
            break;
        }

        default:
            break;
        }
        canvas.drawBorderLayer(g, 1, 1, offsetX, offsetY, panelWidth, panelHeight);
        canvas.drawBorderLayer(g, 0, 0, offsetX, offsetY, panelWidth, panelHeight);
    }

    /**
     * Picks frame groupId + 6 from row 15 of the icon sheet, offset (3, 2); callers pass 2 +
     * (attrs[20] - 1), so attrs[20] = 1 gives frame 8.
     */
    private void drawIconAt(Graphics g, int posx, int posy, int groupId, short borders[]) {
        canvas.drawSprite(g, canvas.iconSheet, posx + 3, posy + 2, 15, groupId + 6, borders);
    }

    /**
     * Builds a markup string for a skill entry from its bytes: level at 1, progress at 2, a target
     * kind at 5 and the values at 3, 6 and 8 used in two level-scaled figures, followed by field 9
     * of the skill table.
     */
    private String describeSkill(byte skill[]) {
        String result = "";
        String separator = "    ";
        String description[] = {
            ""
        };
        Canvas.readField(game.canvas.skillData, skill[0], 9, 0, description, false);
        // Screens up to 240 pixels wide put each value on its own line instead of separating pairs
        // with spaces.
        if(Canvas.width <= 240) {
            separator = game.lineBreak;
        }
        result += game.texts[10] + game.tagOpen + "2" + skill[1] + game.tagClose + separator;
        if(skill[1] == 5) {
            // Progress percent is skill[2] * 100 / (20 + (level - 1) * 10); level 3 with 25 gives
            // 2500 / 40 = 62. At level 5 the divisor is 60, and a higher value is written back
            // into the caller's array as 60 so the text reads 100.
            if((skill[2] * 100) / (20 + (skill[1] - 1) * 10) > 100) {
                skill[2] = 60;
            }
        }
        result += game.texts[11] + game.tagOpen + "2" + ((skill[2] * 100) / (20 + (skill[1] - 1) * 10)) + game.valueSuffix + game.tagClose + game.lineBreak;
        // Target kinds 0, 1, 2 and 4 each add a labelled text; any other kind adds nothing.
        switch(skill[5]) {
        case 0:
            result += game.texts[12] + game.tagOpen + "2" + game.texts[94] + game.tagClose + separator;
            break;

        case 1:
            result += game.texts[12] + game.tagOpen + "2" + game.texts[222] + game.tagClose + separator;
            break;

        case 2:
            result += game.texts[12] + game.tagOpen + "2" + game.texts[223] + game.tagClose + separator;
            break;

        case 4:
            result += game.texts[12] + game.tagOpen + "2" + game.texts[95] + game.tagClose + separator;
            break;

        default:
            break;
        }
        // Level 3 with skill[8] = 4 and skill[6] = 10 gives (3 - 1) * 4 + 10 = 18.
        result += game.texts[13] + game.tagOpen + "2" + (((skill[1] - 1) * skill[8]) + skill[6]) + game.tagClose + game.lineBreak;
        // The second figure doubles the growth: level 3 with skill[8] = 4 and skill[3] = 5 gives 2
        // * 4 * 2 + 5 = 21.
        result += game.texts[14] + game.tagOpen + "2" + (((skill[1] - 1) * skill[8] * 2) + skill[3]) + game.tagClose + game.lineBreak;
        result += description[0] + game.lineBreak;
        return result;
    }

    // Draws the pips of a die face
    private static void drawRating(Graphics g, byte rating, int posx, int posy, int frame) {
        g.setColor(7359254);
        // Pips are 7 pixels across, in a left column at posx + 3 and a right column at posx + 16,
        // with rows at posy + 2 and posy + 17 and a centre pip at (posx + 10, posy + 10); ratings
        // outside 1 to 6 draw nothing.
        switch(rating) {
        default:
            break;

        case 1:
            g.setColor(12203302);
            // Face 1 uses a single larger 9-pixel pip in the centre and its own colour.
            g.fillArc((posx + (13 - 4)), (posy + (13 - 4)), 9, 9, 0, 360);
            break;

        case 2:
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 2; j++) {
                    // Face 2 skips top-left and bottom-right, leaving a diagonal from bottom-left
                    // to top-right.
                    if(i == 0 && j == 0 || i == 1 && j == 1) {
                        continue;
                    }
                    g.fillArc((posx + (13 - (i != 0 ? -3 : 10))), (posy + (2 + j * 15)), 7, 7, 0, 360);
                }

            }

            break;

        case 3:
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 2; j++) {
                    // Face 3 keeps the other diagonal, top-left to bottom-right, and adds the
                    // centre pip.
                    if(i == 0 && j == 1 || i == 1 && j == 0) {
                        continue;
                    }
                    g.fillArc((posx + (13 - (i != 0 ? -3 : 10))), (posy + (2 + j * 15)), 7, 7, 0, 360);
                }

            }

            g.fillArc((posx + (13 - 3)), (posy + (13 - 3)), 7, 7, 0, 360);
            break;

        case 4:
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 2; j++) {
                    g.fillArc((posx + (13 - (i != 0 ? -3 : 10))), (posy + (2 + j * 15)), 7, 7, 0, 360);
                }

            }

            break;

        case 5:
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 2; j++) {
                    g.fillArc((posx + (13 - (i != 0 ? -3 : 10))), (posy + (2 + j * 15)), 7, 7, 0, 360);
                }

            }

            g.fillArc((posx + (13 - 3)), (posy + (13 - 3)), 7, 7, 0, 360);
            break;

        case 6:
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 3; j++) {
                    // Face 6 uses three rows per column, at posy, posy + 9 and posy + 18.
                    g.fillArc((posx + (13 - (i != 0 ? -3 : 10))), (posy + j * 9), 7, 7, 0, 360);
                }

            }

            break;
        }
    }

    /**
     * Draws the party status footer: one column per party slot with a portrait, two value pairs
     * with gauges, a third gauge with a star when full, and a cursor on the member whose position
     * matches game.readySlot.
     */
    private void drawRows(Graphics g) {
        // The side list states 4 to 6 cover the footer with their own description box, so the rows
        // are skipped there.
        if(game.screenState >= 4 && game.screenState <= 6) {
            return;
        }
        canvas.drawPanel(g, 0, 0, 0, Canvas.height - Game.footerHeight, Canvas.width, Game.footerHeight, null);
        int actIndex = 0;
        // blockX and blockGap are shifted for this draw and shifted back at the end; the two pairs
        // must stay balanced or the columns drift each frame.
        blockX -= 10;
        blockGap += 15;
        for(int i = 0; i < game.party.length; i++) {
            if(game.party[i].active) {
                // Columns sit at blockX + (blockWidth + blockGap) * actIndex; with blockX 20,
                // blockWidth 60 and blockGap 5 (10, 60 and 20 during the call) they start at 10,
                // 90 and 170.
                int baseY = Canvas.height - Game.footerHeight + headerHeight + 10;
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex, baseY, 23, game.party[i].attrs[20] - 1, null);
                int currentY = baseY + digitsTop + 6;
                // Each pair shows stats[3] over stats[5] and then stats[4] over stats[6], with a
                // separator glyph drawn between the two numbers.
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[i].stats[3], blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 - 3, currentY, 4, 1, 0, null);
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 10, blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 - 2 - 2, currentY, 4, 0, 0, null);
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[i].stats[5], blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 + 4, currentY, 4, 0, 0, null);
                currentY++;
                currentY += topGap;
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex - 19, currentY - 5, 3, 0, null);
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 0, -1, null);
                // drawGauge fills only the missing part and draws nothing when the value is full
                // or the maximum is 0.
                drawGauge(g, 0, game.party[i].stats[3], game.party[i].stats[5], blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 37, lineSpacing, 4212316, null);
                currentY++;
                currentY += lineSpacing;
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[i].stats[4], blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 - 3, currentY, 4, 1, 0, null);
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 10, blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 - 2 - 2, currentY, 4, 0, 0, null);
                canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[i].stats[6], blockX + (blockWidth + blockGap) * actIndex + blockWidth / 2 + 4, currentY, 4, 0, 0, null);
                currentY++;
                currentY += topGap;
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex - 19, currentY - 5, 3, 1, null);
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 1, -1, null);
                drawGauge(g, 0, game.party[i].stats[4], game.party[i].stats[6], blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 37, lineSpacing, 4212316, null);
                currentY++;
                currentY += lineSpacing;
                canvas.drawSprite(g, canvas.iconSheet, blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 2, -1, null);
                // The third gauge compares stats[14] with stats[15], and the star sprite appears
                // once they are equal.
                drawGauge(g, 1, game.party[i].stats[14], game.party[i].stats[15], blockX + (blockWidth + blockGap) * actIndex + 4, currentY, 33, gaugeHeight, 4212316, null);
                if(game.party[i].stats[14] == game.party[i].stats[15]) {
                    canvas.drawSprite(g, canvas.starSheet, blockX + (blockWidth + blockGap) * actIndex + 4, currentY, canvas.animTick, -1, null);
                }
                // The ready cursor marks the member whose position index in stats[13] equals
                // game.readySlot, with the colour cycling through colorPalette by frameCounter.
                if(game.party[i].stats[13] == game.readySlot) {
                    g.setColor(colorPalette[frameCounter % colorPalette.length]);
                    canvas.drawSprite(g, canvas.cursorSprite, blockX + (blockWidth + blockGap) * actIndex - 12, Canvas.height - Game.footerHeight + headerHeight + 10 + 12, canvas.animTick, -1, null);
                }
            }
            // the column advances for inactive slots too
            actIndex++;
        }

        blockX += 10;
        blockGap -= 15;
    }

    /**
     * Draws an item list with a tab strip of the given type, the selected item's description and
     * an empty-list message.
     */
    private void drawLabelIcons(Graphics g, int typeId, short chromeBounds[]) {
        int listWidth = panelWidth - 2 * margin - 14 - 16;
        // Rows are what fits below header, padding, title and one text line, minus two; with
        // panelHeight 240, headerHeight 20, paddingSize 10, titleHeight 30 and a 12-pixel font
        // that is 158 / 14 - 2 = 9.
        visibleRows = (panelHeight - headerHeight - paddingSize - 10 - titleHeight - canvas.fontHeight) / (canvas.fontHeight + 2);
        visibleRows -= 2;
        // subState 1 takes names from itemData and otherwise from the item names table, and
        // subState is also the active tab.
        drawList(g, listItems, subState == 1 ? 1 : 2, visibleRows, 2, offsetX, offsetY + (canvas.fontHeight >> 1), panelWidth, panelHeight - titleHeight - (canvas.fontHeight << 1), paddingSize + canvas.fontHeight, paddingSize + 2, listWidth, typeId, subState, false, chromeBounds);
        String description[] = {
            ""
        };
        if(listItems.size() > 0) {
            if(subState == 1) {
                description[0] = describeStats((byte[])listItems.elementAt(selectedIndex));
            } else {
                Canvas.readField(game.canvas.itemNames, ((byte[])listItems.elementAt(selectedIndex))[0], 8, 0, description, false);
            }
        }
        drawBar(g, offsetX + 15, offsetY + panelHeight - titleHeight - canvas.fontHeight - 30, panelWidth - 11 - 11, titleHeight + 10, -1000, chromeBounds, -4, 17);
        drawText(g, description[0], offsetX, offsetY + panelHeight - titleHeight - 30, panelWidth, titleHeight + 10, headerHeight, false, 1, chromeBounds, false);
        // With an empty list the box shows text 105 instead of a description.
        if(listItems.size() == 0) {
            g.setColor(6897999);
            g.drawString(game.texts[105], offsetX + 12, offsetY + panelHeight - titleHeight + 8 - 30, 20);
        }
    }

    /**
     * Draws a list of commands or shop items inside a bar with a scroll bar, divider lines and a
     * cursor; the row text depends on game.mode, subState and subType.
     */
    private void drawCommandList(Graphics g, Vector v, int posx, int posy, int width, int height, int headerOffset, int padding, int optionsWidth, int typeId, byte subType) {
        drawBar(g, posx + margin + 4, posy + 4, width - (margin << 1), height - headerOffset - padding + 8, 0, null, -4, 17);
        drawScrollBar(g, posx + width - margin - 16, posy + headerOffset, height - headerOffset - padding, selectedIndex, v.size(), visibleRows, null);
        int rowsOffset = (height - headerOffset - padding - visibleRows * (canvas.fontHeight + 2)) / 2;
        // In game mode 2 the rows start one text line below the header instead of being centred.
        if(game.mode == 2) {
            rowsOffset = canvas.fontHeight;
        }
        SaveManager.fillBox(g, posx + margin + 7, posy + headerOffset + rowsOffset, optionsWidth, 1, 12315647, null);
        for(int i = 0; i < visibleRows; i++) {
            // The tab strip is drawn once, with the first row, and only for a non-zero typeId.
            if(i == 0 && typeId != 0) {
                drawIconSet(g, posx, posy, margin, headerOffset, rowsOffset, typeId, subType, null);
            }
            SaveManager.fillBox(g, posx + margin + 7, posy + headerOffset + rowsOffset + (canvas.fontHeight + 2) * i + canvas.fontHeight, optionsWidth, 1, 12315647, null);
        }

        // With no entries only the frame, scroll bar and dividers are drawn.
        if(v.size() == 0) {
            return;
        }
        for(int i = 0; i < visibleRows; i++) {
            g.setColor(1004410);
            String description[] = {
                ""
            };
            if(v.size() != 0 && scrollFirst + i <= v.size() - 1) {
                // Below game mode 2, subState 0 lists commands by text 88 + index; indexes 1 and 3
                // instead show an ability name chosen by an option level.
                if(game.mode < 2) {
                    if(subState == 0) {
                        byte actionIndex = ((byte[])v.elementAt(scrollFirst + i))[0];
                        int action = 0;
                        if(actionIndex != 1 && actionIndex != 3) {
                            g.drawString(game.texts[actionIndex + 88], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                        } else {
                            // optionLevels[1] values 0, 2 and 4 map to ability names 1, 2 and 3,
                            // and optionLevels[4] values 0, 2 and 4 to 6, 7 and 8; other levels
                            // leave 0.
                            switch(actionIndex) {
                            case 1:
                                switch(game.canvas.optionLevels[1]) {
                                case 0:
                                    action = 1;
                                    break;

                                case 2:
                                    action = 2;
                                    break;

                                case 4:
                                    action = 3;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case 3:
                                switch(game.canvas.optionLevels[4]) {
                                case 0:
                                    action = 6;
                                    break;

                                case 2:
                                    action = 7;
                                    break;

                                case 4:
                                    action = 8;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            default:
                                break;
                            }
                            Canvas.readField(game.canvas.abilityNames, action, 2, 0, description, false);
                            g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                        }
                    } else {
                        Canvas.readField(game.canvas.abilityNames, ((byte[])v.elementAt(scrollFirst + i))[0], 2, 0, description, false);
                        g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    }
                } else if(subType == 0) {
                    // actionIndexes holds two texts, so this branch draws rows 0 and 1 and needs
                    // the list to have no more than two filled rows.
                    if(subState == 0) {
                        int actionIndexes[] = {
                            90, 88
                        };
                        g.drawString(game.texts[actionIndexes[i]], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    } else {
                        Canvas.readField(game.canvas.abilityNames, ((byte[])v.elementAt(scrollFirst + i))[0], 2, 0, description, false);
                        g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    }
                } else {
                    // Shop rows show the item name and its price from field 6 of the item names
                    // table.
                    Canvas.readField(game.canvas.itemNames, ((byte[])v.elementAt(scrollFirst + i))[0], 0, 0, description, false);
                    int price = Canvas.readField(game.canvas.itemNames, ((byte[])v.elementAt(scrollFirst + i))[0], 6, 0, null, false);
                    // A positive flags[3] scales the price by flags[3] / 10 after multiplying, so
                    // 120 with flags[3] = 8 becomes 96.
                    if(canvas.flags[3] > 0) {
                        price = price * canvas.flags[3] / 10;
                    }
                    g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, price, posx + margin + 5 + optionsWidth - 15, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 2, 4, 1, 0, null);
                    canvas.drawSprite(g, canvas.iconSheet, posx + margin + 5 + optionsWidth - 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 5, 5, 2, null);
                }
                // The cursor is drawn beside whichever visible row holds selectedIndex.
                if(selectedIndex == scrollFirst + i) {
                    canvas.drawSprite(g, canvas.cursorSprite, posx + margin, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 3, canvas.animTick, -1, null);
                }
            }
        }
    }

    /**
     * Draws a member's card: portrait, three label icons, level, experience percent and two value
     * pairs; the cardHeight argument is not read.
     */
    private void drawUnitCard(Graphics g, int posx, int posy, int cardHeight, int unitIndex, short chromeBounds[]) {
        int x = posx + 6;
        int y = posy + 4;
        // The portrait frame is attrs[20] - 1 from row 3 of the frame sheet.
        canvas.drawSprite(g, canvas.frameSheet, x + 20 - 5, y + 47, 3, game.party[unitIndex].attrs[20] - 1, chromeBounds);
        canvas.drawSprite(g, canvas.iconSheet, x + 40 - 5, y, 14, 7, chromeBounds);
        canvas.drawSprite(g, canvas.iconSheet, x + 40 - 5, y + 15, 14, 8, chromeBounds);
        canvas.drawSprite(g, canvas.iconSheet, x + 40 - 5, y + 30, 14, 9, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].attrs[5], x + 45 + 2 + 30 - 3, y + 17 - 2 - 9, 4, 1, 0, chromeBounds);
        // The percent is only shown when the experience maximum is non-zero; 45 of 180 shows 25.
        if(game.party[unitIndex].expBar[1] != 0) {
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].expBar[0] * 100 / game.party[unitIndex].expBar[1], x + 45 + 8 + 2 + 30 + 3, y + 17 - 2 - 9, 4, 0, 0, chromeBounds);
            canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 11, x + 45 + 8 + 2 + 30 + 18, y + 17 - 2 - 9, 4, 0, 0, chromeBounds);
        }
        int valueY = y + 17 + 2;
        int valueX = x + 45 + 8;
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].stats[3], valueX + 2 + 30 - 3, valueY + 1, 4, 1, 0, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 10, valueX + 2 + 30 - 5, valueY + 1, 4, 0, 0, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].stats[5], valueX + 2 + 30 + 3, valueY + 1, 4, 0, 0, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].stats[4], valueX + 2 + 30 - 3, valueY + 7 + 5 + 2 + 1, 4, 1, 0, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 1, 6, 10, valueX + 2 + 30 - 5, valueY + 7 + 5 + 2 + 1, 4, 0, 0, chromeBounds);
        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, game.party[unitIndex].stats[6], valueX + 2 + 30 + 3, valueY + 7 + 5 + 2 + 1, 4, 0, 0, chromeBounds);
    }

    /**
     * Draws text in a box, optionally framed and filled, clipped to the box and scrolled upwards
     * when it wraps to more lines than maxLines.
     */
    private void drawText(Graphics g, String text, int posx, int posy, int width, int height, int textOffset, boolean filled, int maxLines, short chromeBounds[], boolean framed) {
        if(framed) {
            canvas.drawPanel(g, 0, 0, posx, posy, width, height, chromeBounds);
        }
        if(filled) {
            g.setColor(49151);
            // The fill is drawn before the empty-text check, so an empty text still gets its
            // background.
            g.fillRect(posx + margin, posy + headerHeight + 10, width - 2 * margin - 4, height - headerHeight - paddingSize - 20);
        }
        // An empty string returns before the clip is changed.
        if(text.equals("")) {
            return;
        }
        if(filled) {
            g.setClip(posx + margin, posy + headerHeight + 10, width - 2 * margin - 4, height - headerHeight - paddingSize - 20);
        } else {
            g.setClip(posx + margin, posy + headerHeight, width, height - headerHeight - 4);
        }
        String lines[];
        // scroll the text upwards when it has more lines than fit
        if((lines = canvas.wrapText(text, width - 2 * margin - 20, true, 0, true)).length > maxLines) {
            // textScroll moves 2 pixels up per frame and restarts at height - 4 after passing
            // textHeight - fontHeight / 2; five 12-pixel lines restart once it drops below -54. A
            // text that fits resets it to 0.
            textHeight = (short)(canvas.fontHeight * lines.length);
            textScroll -= 2;
            if(textScroll < -(textHeight - canvas.fontHeight / 2)) {
                textScroll = (short)(height - 4);
            }
        } else {
            textScroll = 0;
        }
        // The clip is reset after drawing so later drawing is not cut to this box.
        TextDialog.getInstance(game).drawText(g, lines, posx + margin + 9, posy + textOffset + 2 + textScroll, false, false);
        g.setClip(0, 0, Canvas.width, Canvas.height);
    }

    /**
     * Types 1 and 2 pick frames from row 19 of the icon sheet with slightly different offsets,
     * type 3 from row 20; other types draw nothing.
     */
    private void drawMarker(Graphics g, int type, int posx, int posy, int index, short chromeBounds[]) {
        if(type == 1) {
            canvas.drawSprite(g, canvas.iconSheet, posx + 1, posy + 1, 19, index, chromeBounds);
        } else if(type == 2) {
            canvas.drawSprite(g, canvas.iconSheet, posx, posy + 1, 19, index, chromeBounds);
        } else if(type == 3) {
            canvas.drawSprite(g, canvas.iconSheet, posx, posy, 20, index, chromeBounds);
        }
    }

    /**
     * Draws a generic scrolling list: names from one of three tables, an optional value column, an
     * optional member preview, divider lines, a tab strip and the cursor.
     */
    private void drawList(Graphics g, Vector v, int nameSource, int rows, int valueType, int posx, int posy, int width, int height, int headerOffset, int padding, int optionsWidth, int typeId, byte subType, boolean preview, short chromeBounds[]) {
        drawBar(g, posx + 15, posy + 15, width - 11 - 11, height - 30 - titleHeight + canvas.fontHeight, 0, null, -4, 17);
        if(preview) {
            int charY = posy + 3;
            canvas.drawSprite(g, canvas.frameSheet, posx + width / 2 - 22, charY, 1, 2, chromeBounds);
            drawIconAt(g, posx + width / 2 - 22, charY + 1 + 5, 2 + (game.party[selectedSlot].attrs[20] - 1), chromeBounds);
            canvas.drawSprite(g, canvas.leftArrow, posx + width / 2 - 22 - 4, charY + 9 + 5, canvas.animTick, -1, chromeBounds);
            canvas.drawSprite(g, canvas.rightArrow, posx + width / 2 + 22 + 4, charY + 9 + 5, canvas.animTick, -1, chromeBounds);
        }
        drawScrollBar(g, posx + width - 12 - 18 + 5, posy + headerOffset + (canvas.fontHeight >> 1), height - headerOffset - padding - canvas.fontHeight, selectedIndex, v.size(), rows, chromeBounds);
        // Leftover height is split above and below the rows; with height 150, headerOffset 26,
        // padding 12, six rows and a 12-pixel font the rows start 14 pixels down.
        int rowsOffset = (height - headerOffset - padding - rows * (canvas.fontHeight + 2)) / 2;
        SaveManager.fillBox(g, posx + 12 + 7, posy + headerOffset + rowsOffset, optionsWidth, 1, 12315647, chromeBounds);
        for(int i = 0; i < rows; i++) {
            if(i == 0) {
                // The tab strip is drawn once, with the first row, shifted 20 pixels right and 15
                // up from the list origin.
                drawIconSet(g, posx + 20, posy - 15, (byte)12, headerOffset, rowsOffset, typeId, subType, chromeBounds);
            }
            SaveManager.fillBox(g, posx + 12 + 7, posy + headerOffset + rowsOffset + (canvas.fontHeight + 2) * i + canvas.fontHeight, optionsWidth, 1, 12315647, chromeBounds);
        }

        for(int i = 0; i < rows; i++) {
            g.setColor(1004410);
            String description[] = {
                ""
            };
            if(v.size() != 0 && scrollFirst + i <= v.size() - 1) {
                byte entry[] = (byte[])v.elementAt(scrollFirst + i);
                int price = 0;
                // Source 0 reads skill names, source 1 names from itemData with a price in field
                // 11, source 2 names from the item names table with a price in field 6.
                if(nameSource == 0) {
                    Canvas.readField(game.canvas.skillData, entry[0], 0, 0, description, false);
                } else if(nameSource == 1) {
                    Canvas.readField(game.canvas.itemData, entry[0], 0, 0, description, false);
                    price = Canvas.readField(game.canvas.itemData, entry[0], 11, 0, null, false);
                } else if(nameSource == 2) {
                    Canvas.readField(game.canvas.itemNames, entry[0], 0, 0, description, false);
                    price = Canvas.readField(game.canvas.itemNames, entry[0], 6, 0, null, false);
                }
                // The name is clipped to the panel bounds when given and the clip reset right
                // after.
                if(chromeBounds != null) {
                    g.setClip(chromeBounds[0], chromeBounds[1], chromeBounds[2] - chromeBounds[0], chromeBounds[3] - chromeBounds[1]);
                }
                g.drawString(description[0], posx + 12 + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                g.setClip(0, 0, Canvas.width, Canvas.height);
                // Value type 1 shows MP cost from entry bytes 1, 8 and 3, type 2 entry byte 2,
                // type 3 the price scaled by flags[3] / 10, and type 4 price / 10.
                if(valueType > 0) {
                    if(valueType == 1) {
                        int mpCost = Formula.mpCost(entry[1], entry[8], entry[3]);
                        // posx is moved 15 pixels left for the MP column and back right after, so
                        // later rows are placed as before.
                        posx -= 15;
                        canvas.drawSprite(g, canvas.iconSheet, posx + 12 + 5 + optionsWidth - 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2, 5, 4, chromeBounds);
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, mpCost, posx + 12 + 5 + optionsWidth - 9, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 2, 4, 0, 0, chromeBounds);
                        posx += 15;
                    } else if(valueType == 2) {
                        canvas.drawSprite(g, canvas.iconSheet, posx + 12 + 5 + optionsWidth - 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2, 5, 5, chromeBounds);
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, entry[2], posx + 12 + 5 + optionsWidth - 9, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 2, 4, 0, 0, chromeBounds);
                    } else if(valueType == 3) {
                        if(canvas.flags[3] > 0) {
                            price = price * canvas.flags[3] / 10;
                        }
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, price, posx + 12 + 5 + optionsWidth - 15, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 2, 4, 1, 0, chromeBounds);
                        canvas.drawSprite(g, canvas.iconSheet, posx + 12 + 5 + optionsWidth - 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 5, 5, 2, chromeBounds);
                    } else if(valueType == 4) {
                        canvas.saveManager.drawNumber(g, canvas.iconSheet, 0, 6, price / 10, posx + 12 + 5 + optionsWidth - 15, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 2, 4, 1, 0, chromeBounds);
                        canvas.drawSprite(g, canvas.iconSheet, posx + 12 + 5 + optionsWidth - 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 2 - 5, 5, 2, chromeBounds);
                    }
                }
                // The cursor is hidden while the socket editor has its socket row focused
                // (menuState 3, stepState 3, subState 0), where a socket cursor is drawn instead.
                if(rows > 0 && selectedIndex == scrollFirst + i && (menuState != 3 || stepState != 3 || subState != 0)) {
                    canvas.drawSprite(g, canvas.cursorSprite, posx + 12, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 3, canvas.animTick, -1, chromeBounds);
                }
            }
        }
    }

    /**
     * Draws a strip of tab frames and markers above a list: type 1 has 2 narrow tabs, types 2 and
     * 3 have 4 and 2 wider tabs; other types draw nothing.
     */
    private void drawIconSet(Graphics g, int posx, int posy, byte length, int border, int gap, int type, byte activeTab, short chromeBounds[]) {
        int width = 0;
        int tabStep = 0;
        int tabCount = 0;
        if(type == 1) {
            width = 23;
            tabStep = 34;
            tabCount = 2;
            border += 12;
            length += 5;
        } else if(type == 2) {
            width = 31;
            tabStep = 34;
            tabCount = 4;
        } else if(type == 3) {
            width = 31;
            tabStep = 34;
            tabCount = 2;
        }

        // Tabs are tabStep + 1 apart; for type 2 the strip is 31 + 6 + 35 * 3 + 1 = 143 pixels
        // wide, and loop counter j counts tabs from the right, so tab index tabCount - 1 - j runs
        // left to right.
        int tabsWidth = width + 6 + (tabStep + 1) * (tabCount - 1) + 1;
        // Tabs left of the active one are drawn left to right, then the rest right to left ending
        // at the active tab, so the active tab is drawn last and overlaps its neighbours. With
        // activeTab 1 that draws tab 0, then tabs 3, 2 and 1.
        if(type == 2) {
            if(activeTab > 0) {
                for(int j = tabCount - 1; j > tabCount - 1 - activeTab; j--) {
                    canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 1, posy + border + gap - 19, 1, 1, chromeBounds);
                    if(activeTab == tabCount - 1 - j) {
                        canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6), posy + border + gap - 19, 1, 1, chromeBounds);
                    }
                    drawMarker(g, type, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 5, posy + border + gap - 19 + 3, tabCount - 1 - j, chromeBounds);
                }

            }
            // The active tab gets frame 0 and its marker frame shifted by 4, so tab 1 uses marker
            // 5.
            for(int j = 0; j < tabCount - activeTab; j++) {
                canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 1, posy + border + gap - 19, 1, 1, chromeBounds);
                if(activeTab == tabCount - 1 - j) {
                    canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6), posy + border + gap - 19, 1, 0, chromeBounds);
                }
                int markerShift;
                if(activeTab == tabCount - 1 - j) {
                    markerShift = 4;
                } else {
                    markerShift = 0;
                }
                drawMarker(g, type, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 5, posy + border + gap - 19 + 3, tabCount - 1 - j + markerShift, chromeBounds);
            }

            return;
        }
        // Type 3 draws only the tabs left of the active one and returns, so with activeTab 0 it
        // draws nothing.
        if(type == 3) {
            if(activeTab > 0) {
                for(int j = tabCount - 1; j > tabCount - 1 - activeTab; j--) {
                    canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 1, posy + border + gap - 19, 1, 1, chromeBounds);
                    if(activeTab == tabCount - 1 - j) {
                        canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6), posy + border + gap - 19, 1, 1, chromeBounds);
                    }
                    drawMarker(g, type, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 5, posy + border + gap - 19 + 3, tabCount - 1 - j, chromeBounds);
                }
                return;
            }
        } else if(type == 1) {
            // Type 1 uses marker frames from 8 up, with a shift of 2 for the active tab.
            if(activeTab > 0) {
                for(int j = tabCount - 1; j > tabCount - 1 - activeTab; j--) {
                    canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 1, posy + border + gap - 19, 1, 1, chromeBounds);
                    if(activeTab == tabCount - 1 - j) {
                        canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6), posy + border + gap - 19, 1, 1, chromeBounds);
                    }
                    drawMarker(g, type, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 5, posy + border + gap - 19 + 3, tabCount - 1 - j + 8, chromeBounds);
                }

            }
            for(int j = 0; j < tabCount - activeTab; j++) {
                canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 1, posy + border + gap - 19, 1, 1, chromeBounds);
                if(activeTab == tabCount - 1 - j) {
                    canvas.drawSprite(g, canvas.frameSheet, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6), posy + border + gap - 19, 1, 0, chromeBounds);
                }
                int markerShift;
                if(activeTab == tabCount - 1 - j) {
                    markerShift = 2;
                } else {
                    markerShift = 0;
                }
                drawMarker(g, type, posx + length + 7 + tabsWidth - 1 - j * (tabStep + 1) - (width + 6) + 5, posy + border + gap - 19 + 3, tabCount - 1 - j + markerShift + 8, chromeBounds);
            }
            return;
        }
    }

    /**
     * Draws two nested borders of fixed size 25 by 23 and 21 by 19; the width and height arguments
     * are not used for the size.
     */
    private void drawSlot(Graphics g, int posx, int posy, int width, int height, short chromeBounds[]) {
        SaveManager.drawBorder(g, posx, posy, 25, 23, 49151, chromeBounds);
        SaveManager.drawBorder(g, posx + 2, posy + 2, 21, 19, 12381181, chromeBounds);
    }

    /**
     * Builds a markup description of an item byte array: base values from itemData, bonuses raised
     * by the upgrade level in byte 4, then the three sockets and a closing note.
     */
    private String describeStats(byte item[]) {
        String result = "";
        int upgradeBonus = 0;
        int entries = 0;
        String separator = "   ";
        // Item kind 0 gets 10 per upgrade level and kinds 1 and 2 get 5, so level 3 of kind 0 adds
        // 30 to each positive value of fields 13 to 15.
        if(item.length > 4 && item[4] > 0) {
            if(item[1] == 0) {
                upgradeBonus = 10 * item[4];
            } else if(item[1] == 1 || item[1] == 2) {
                upgradeBonus = 5 * item[4];
            }
        }
        // Fields 1 and 2 always fill the first line and count as two entries, so the pairing below
        // starts on an even count.
        for(int i = 0; i < 2; i++) {
            int value = Canvas.readField(game.canvas.itemData, item[0], i + 1, 0, null, false);
            if(i == 0) {
                result += game.texts[153] + game.tagOpen + "2" + game.texts[value + 154] + game.tagClose + separator;
            } else {
                result += game.texts[158] + game.tagOpen + "2" + value + game.texts[138] + game.tagClose;
            }
            entries++;
        }

        result += game.lineBreak;
        // Only positive values are listed, and a line break is added after every second entry so
        // values come in pairs.
        for(int i = 0; i < 3; i++) {
            int value = Canvas.readField(game.canvas.itemData, item[0], i + 13, 0, null, false);
            if(value <= 0) {
                continue;
            }
            result += game.texts[i + 159] + game.tagOpen + "2" + (value + upgradeBonus) + game.tagClose + separator;
            entries++;
            if(entries % 2 == 0) {
                result += game.lineBreak;
            }
        }

        // Fields 4 to 9 are listed only as far as attributeList is long, using texts 162 to 167.
        for(int i = 4; i < canvas.attributeList.size() && i <= 9; i++) {
            int value = Canvas.readField(game.canvas.itemData, item[0], i, 0, null, false);
            if(value <= 0) {
                continue;
            }
            result += game.texts[i + 162 - 4] + game.tagOpen + "2" + value + game.tagClose + separator;
            entries++;
            if(entries % 2 == 0) {
                result += game.lineBreak;
            }
        }

        // Field 16 is a last single value that joins the same pairing.
        int phase = Canvas.readField(game.canvas.itemData, item[0], 16, 0, null, false);
        if(phase > 0) {
            result += game.texts[168] + game.tagOpen + "2" + phase + game.tagClose + separator;
            entries++;
            if(entries % 2 == 0) {
                result += game.lineBreak;
            }
        }
        // An odd count leaves a half line, so it is closed with a break.
        if(entries % 2 != 0) {
            result += game.lineBreak;
        }
        // Arrays shorter than 4 have no socket data, so only the note from field 3 is added; note
        // 2 adds text 234.
        if(item.length < 4) {
            int note = Canvas.readField(game.canvas.itemData, item[0], 3, 0, null, false);
            if(note >= 1) {
                result += game.texts[note + 233 - 1] + game.lineBreak;
            }
            return result;
        }
        // Each socket with a positive type at 5 + 2i adds a line: type 1 shows text 172, types 2
        // and up show the gem name and text 185 followed by the value at 6 + 2i and a
        // type-specific text.
        for(int i = 0; i < 3; i++) {
            if(item[5 + (i << 1)] <= 0) {
                continue;
            }
            result += game.texts[i + 169] + game.tagOpen + "2";
            String gemName[] = {
                ""
            };
            if(item[5 + (i << 1)] == 1) {
                result += game.tagOpen + "2" + game.texts[172] + game.tagClose;
            } else {
                Canvas.readField(game.canvas.itemNames, item[i + 11], 0, 0, gemName, false);
                result += game.tagOpen + "2" + gemName[0] + game.tagClose + game.texts[185];
            }
            if(item[5 + (i << 1)] == 2) {
                result += game.tagOpen + "3" + item[5 + (i << 1) + 1] + game.valueSuffix + game.tagClose + game.texts[173] + game.texts[174];
            } else if(item[5 + (i << 1)] == 3) {
                result += game.tagOpen + "3" + item[5 + (i << 1) + 1] + game.valueSuffix + game.tagClose + game.texts[173] + game.texts[175];
            } else if(item[5 + (i << 1)] > 3) {
                result += game.texts[176] + game.tagOpen + "3" + item[5 + (i << 1) + 1] + game.valueSuffix + game.tagClose + game.texts[177 + item[5 + (i << 1)] - 4];
            }
            if(item[5 + (i << 1)] > 1) {
                result += game.texts[186];
            }
            result += game.lineBreak;
        }

        // The note from field 3 closes the description when it is 1 or more.
        int note = Canvas.readField(game.canvas.itemData, item[0], 3, 0, null, false);
        if(note >= 1) {
            result += game.texts[note + 233 - 1] + game.lineBreak;
        }
        return result;
    }

    /**
     * Draws four equipment rows, each with an icon, a name with upgrade prefix and socket icons,
     * plus the cursor and an optional tooltip.
     */
    private void drawTable(Graphics g, int posx, int posy, int width, int height, int selected, byte slots[][], short tooltipTexts[], int state, short chromeBounds[]) {
        drawBar(g, posx, posy - 5, width + 3 + 5, height - 25, 0, chromeBounds, -4, 17);
        int rowHeight = canvas.fontHeight + 2;
        int textWidth = width - 12;
        int x = posx + 6;
        // The four rows of rowHeight + 2 pixels are centred vertically: y = posy + (height -
        // (rowHeight * 4 + 6)) / 2.
        int y = posy + (height - ((rowHeight << 2) + 6)) / 2;
        for(int i = 0; i < 4; i++) {
            canvas.drawSprite(g, canvas.iconSheet, x + 5, y + (rowHeight + 2) * i + (rowHeight - 13) / 2, 16, 0, chromeBounds);
            canvas.drawSprite(g, canvas.iconSheet, x + 5, y + (rowHeight + 2) * i + (rowHeight - 13) / 2, 16, i + 1, chromeBounds);
            g.setColor(1004410);
            short textBounds[] = {
                (short)(x + 5 + 27 + 5 + 1), (short)(y + (rowHeight + 2) * i + 2), (short)(x + 5 + 27 + 5 + 1 + textWidth - 42 - 2), (short)(y + (rowHeight + 2) * i + 2 + rowHeight - 3)
            };
            g.setClip(x + 5 + 27 + 5 + 1, y + (rowHeight + 2) * i, textWidth - 42 - 2, rowHeight - 3);
            String description[] = {
                ""
            };
            Canvas.readField(game.canvas.itemData, slots[i][0], 0, 0, description, false);
            String label;
            // An upgraded item shows bonusPrefix and its level before the name, so level 2 reads
            // bonusPrefix + "2 " + name.
            if(slots[i][4] > 0) {
                label = game.bonusPrefix + slots[i][4] + " " + description[0];
            } else {
                label = description[0];
            }
            // Socket icons are 13 pixels each and follow the label, so the row needs the label
            // width plus 13 per filled socket.
            int socketCount = 0;
            for(int j = 0; j < 3; j++) {
                if(slots[i][5 + (j << 1)] > 0) {
                    socketCount++;
                }
            }

            int labelX = x + 5 + 27 + 5 + 1;
            int labelWidth = canvas.font.stringWidth(label);
            if(selected == i) {
                // scrollTextWidth is stored for the selected row only and covers the label and its
                // socket icons.
                scrollTextWidth = (short)(labelWidth + socketCount * 13);
                // scroll the selected row when name and icons do not fit
                if(scrollTextWidth > textWidth - 42) {
                    // The selected row scrolls one pixel per frame and restarts at 30 once its
                    // right end is 72 pixels or more inside the text width; pixelScroll is shared
                    // with the records tab of drawTabs.
                    pixelScroll--;
                    labelX += pixelScroll;
                    if(pixelScroll + scrollTextWidth <= textWidth - 42 - 30) {
                        pixelScroll = 30;
                    }
                }
            }
            g.setClip(textBounds[0], textBounds[1], textBounds[2] - textBounds[0], textBounds[3] - textBounds[1]);
            g.drawString(label, labelX, y + (rowHeight + 2) * i + (rowHeight - canvas.fontHeight) / 2 + 1, 20);
            g.setClip(0, 0, Canvas.width, Canvas.height);
            // Filled sockets draw icon frame type - 2, or frame 10 for type 1, clipped to the
            // row's text bounds.
            int index = 0;
            if(socketCount > 0) {
                for(int j = 0; j < 3; j++) {
                    if(slots[i][5 + (j << 1)] > 0) {
                        byte row;
                        if(slots[i][5 + (j << 1)] > 1) {
                            row = (byte)(slots[i][5 + (j << 1)] - 2);
                        } else {
                            row = 10;
                        }
                        canvas.drawSprite(g, canvas.iconSheet, labelX + labelWidth + 1 + index * 13 + 6, y + (rowHeight + 2) * i + rowHeight / 2, 12, row, textBounds);
                        index++;
                    }
                }

            }
            g.setClip(0, 0, Canvas.width, Canvas.height);
        }

        // The cursor is drawn beside the selected row, outside any clip.
        canvas.drawSprite(g, canvas.cursorSprite, posx, y + (rowHeight + 2) * selected + rowHeight / 2, canvas.animTick, -1, null);
        // The tooltip appears only in state 1 with texts supplied, and then switches the soft keys
        // to mode 26.
        if(state == 1 && tooltipTexts != null) {
            canvas.softkeyMode = 26;
            drawTooltip(g, tooltipTexts, x + textWidth - 30, y + (rowHeight + 2) * selected + rowHeight / 2, posy, height, selectedSubItem);
        }
    }

    /**
     * Sizes a box to the widest tooltip text and opens it to the left of posx, flipping it upwards
     * when it would pass the bottom of the given area.
     */
    private void drawTooltip(Graphics g, short tooltipTexts[], int posx, int posy, int areaY, int areaHeight, int selected) {
        int width = 0;
        String description[] = new String[tooltipTexts.length];
        for(int i = 0; i < description.length; i++) {
            description[i] = game.texts[tooltipTexts[i]];
            if(canvas.font.stringWidth(description[i]) > width) {
                width = canvas.font.stringWidth(description[i]);
            }
        }

        // Two 12-pixel lines give a height of 12 + 2 * 15 - 3 = 39 pixels.
        width += 16;
        int height = 12 + (canvas.fontHeight + 3) * description.length - 3;
        int x = posx - width;
        int y;
        // open upwards when the box would leave the area
        if(posy + height > areaY + areaHeight) {
            // Opening upwards puts the bottom of the box at posy.
            y = posy - height;
        } else {
            y = posy;
        }
        canvas.drawPanel(g, 0, 0, x - 10, y - 10, width + 20, height + 25, null);
        g.setColor(1004410);
        for(int i = 0; i < description.length; i++) {
            g.drawString(description[i], x + 8, y + 6 + (canvas.fontHeight + 3) * i, 20);
            if(i == selected) {
                canvas.drawSprite(g, canvas.cursorSprite, x, y + 6 + (canvas.fontHeight + 3) * i + canvas.fontHeight / 3, canvas.animTick, -1, null);
            }
        }

    }

    /**
     * Draws a scroll track with end caps and a thumb, the thumb only when there are more entries
     * than visible rows.
     */
    private void drawScrollBar(Graphics g, int posx, int posy, int height, int position, int total, int visible, short borders[]) {
        if(borders != null) {
            g.setClip(borders[0], borders[1], borders[2] - borders[0], borders[3] - borders[1]);
        }
        g.setColor(11988479);
        g.fillRect(posx, posy + 2, 7, height - 2);
        g.setColor(15440);
        g.fillRect(posx + 1, posy + 2, 5, height - 2);
        canvas.drawSprite(g, canvas.iconSheet, posx - 2 + 3 - 1, posy + 2, 17, 0, borders);
        canvas.drawSprite(g, canvas.iconSheet, posx - 2 + 3 - 1, posy + height - 5 + 2, 17, 1, borders);
        int trackTop = posy + 5 + 4;
        int range = height - 10 - 10;
        // The thumb moves over height - 20 pixels: with height 100, 11 entries and position 5 it
        // sits 5 * 80 / 10 + 1 = 41 pixels below the track top.
        if(total > visible) {
            if(position < total - 1) {
                canvas.drawSprite(g, canvas.iconSheet, posx + 2, trackTop + position * range / (total - 1) + 1, 17, 2, borders);
                return;
            }
            // The last position pins the thumb to the bottom of its range.
            canvas.drawSprite(g, canvas.iconSheet, posx + 2, trackTop + range - 2, 17, 2, borders);
        }
    }

    /**
     * Draws the missing part of a value out of max, in the given colour, as a bar inside a gauge
     * frame.
     */
    private static void drawGauge(Graphics g, int direction, int current, int max, int posx, int posy, int width, int height, int color, short borders[]) {
        // A zero maximum would divide by zero below, and a full value has no missing part, so both
        // draw nothing.
        if(max == 0) {
            return;
        }
        if(current == max) {
            return;
        }
        if(borders != null) {
            g.setClip(borders[0], borders[1], borders[2] - borders[0], borders[3] - borders[1]);
        }
        g.setColor(color);
        if(direction == 0) {
            if(current > 0) {
                // The missing part is filled from the right: width 37, value 30 of 40 gives 37 *
                // 10 / 40 = 9 pixels starting 28 pixels in.
                g.fillRect(posx + 2 + width - width * (max - current) / max, posy + 1, width * (max - current) / max, height - 2);
            } else {
                g.fillRect(posx + 2, posy + 1, width - 1, height - 2);
                g.fillRect(posx + 1, posy + 2, 1, height - 3);
            }
        } else {
            // Direction 1 uses the same width but starts one pixel further left and has no
            // empty-gauge case.
            g.fillRect(posx + 1 + width - width * (max - current) / max, posy + 1, width * (max - current) / max, height - 2);
        }
        g.setClip(0, 0, Canvas.width, Canvas.height);
    }

    /**
     * Draws a filled box shifted 4 pixels left and 17 down from the given point, with a frame
     * sprite at posx + cursor unless cursor is -1000.
     */
    private void drawBar(Graphics g, int posx, int posy, int width, int height, int cursor, short borders[], int a, int type) {
        if(cursor != -1000) {
            canvas.drawSprite(g, canvas.frameSheet, posx + cursor, posy, 0, 11, borders);
        }
        g.setColor(49151);
        g.fillRect(posx - 4, posy + 17, width, height);
    }

    /**
     * Draws the ability list used by the member sheet: frame, scroll bar, dividers, names and
     * cursor, with a level column in subState 2.
     */
    private void drawAbilityList(Graphics g, Vector v, int posx, int posy, int width, int height, int headerOffset, int padding, int optionsWidth) {
        drawBar(g, posx + margin + 4, posy + 4, width - (margin << 1), height - headerOffset - padding + 8, 0, null, -4, 17);
        drawScrollBar(g, posx + width - margin - 16, posy + headerOffset, height - headerOffset - padding, selectedIndex, v.size(), visibleRows, null);
        int rowsOffset = (height - headerOffset - padding - visibleRows * (canvas.fontHeight + 2)) / 2;
        SaveManager.fillBox(g, posx + margin + 7, posy + headerOffset + rowsOffset, optionsWidth, 1, 12315647, null);
        for(int i = 0; i < visibleRows; i++) {
            SaveManager.fillBox(g, posx + margin + 7, posy + headerOffset + rowsOffset + (canvas.fontHeight + 2) * i + canvas.fontHeight, optionsWidth, 1, 12315647, null);
        }

        if(v.size() == 0) {
            return;
        }
        for(int i = 0; i < visibleRows; i++) {
            g.setColor(1004410);
            String description[] = {
                ""
            };
            if(v.size() != 0 && scrollFirst + i <= v.size() - 1) {
                Canvas.readField(game.canvas.skillNames, ((byte[])v.elementAt(scrollFirst + i))[0], 0, 0, description, false);
                // subState 1 shows names only and subState 2 adds the level; other subStates draw
                // no text but still draw the cursor.
                if(subState == 1) {
                    g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                } else if(subState == 2) {
                    g.drawString(description[0], posx + margin + 10, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 20);
                    // Anchor 24 right-aligns the level at the end of the row; stored levels start
                    // at 0, so a stored 0 shows as 1.
                    g.drawString(game.texts[211] + (game.player.skillLevels[selectedSlot][((byte[])v.elementAt(scrollFirst + i))[0]] + 1), posx + margin + 7 + optionsWidth, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i, 24);
                }
                if(selectedIndex == scrollFirst + i) {
                    canvas.drawSprite(g, canvas.cursorSprite, posx + margin, posy + headerOffset + rowsOffset + 1 + (canvas.fontHeight + 2) * i + canvas.fontHeight / 3, canvas.animTick, -1, null);
                }
            }
        }

    }

}
