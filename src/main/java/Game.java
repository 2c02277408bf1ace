import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Game {

    Canvas canvas;
    ScriptRunner scriptRunner;
    MapRenderer mapRenderer;
    BuildQueue player;
    BuildQueue[] party = new BuildQueue[3];
    Unit[] enemies = new Unit[3];
    Vector npcs = new Vector();
    Vector drawList = new Vector();
    Vector panels = new Vector();
    Vector battleUnits = new Vector();
    Vector pendingList = new Vector();
    Popup menu;
    Unit effectUnit;
    Random rng = new Random();

    String[] texts;
    String tagOpen = "&";
    String tagClose = "*";
    String valueSuffix = "%";
    String bonusPrefix = "+";
    String lineBreak = "\n";
    String statusText = "";
    int statusTimer;
    String storePrefix = "CatMID";
    // the save slots' labels: [slot + 1]
    static String[] slotLabels = new String[4];

    // the map
    static byte mode;
    byte prevMode;
    byte mapId;
    byte lastMap;
    byte chapter;
    byte theme;
    short[] tileIds;
    byte[] mapHeader;
    int[] bitMasks;
    short[] overlayTiles;
    short[][] spriteLists = new short[2][];
    int[][] scriptCode;
    String[][] scriptData;
    int[][] mapCells;
    short[] mapOrigin = new short[2];
    byte[][] mapFlags;
    int[] globals = new int[8];
    byte[] switches;
    byte[] inventory;
    int[] records;
    int[] sessionStamp = new int[3];
    byte[] rewardsClaimed = new byte[10];
    // the unit kind whose sprite holds each portrait slot
    byte[] portraitTypes = { 1, 2, 3, 4 };
    int dirtyFlags;
    int[] frameCounter = new int[1];
    short[] viewInfo = new short[12];
    short[] clipRect = { 0, 0, Canvas.width, Canvas.height };
    short cameraX;
    short cameraY;
    boolean cameraLocked;
    short spawnX;
    short spawnY;
    static int originX;
    static int originY;
    boolean areaChanged;
    boolean loading;
    boolean loadFailed;
    boolean paused;
    boolean weatherEnabled;
    boolean followSelected;
    boolean targetSet;
    byte targetIndex;
    static byte vehicleMode;
    static boolean rideStarted;
    static byte forcedAnim;
    static byte hidePlayer;
    static byte focusId;
    static boolean autoMode;
    static int encounterSteps;
    static int encounterDelay;
    static byte[][] directionOffsets = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    // heights of the battle's top strip and footer
    static int topBarHeight = 20;
    static int footerHeight = 60;

    // scripts
    boolean scriptRunning;
    boolean inputLocked;
    byte shopKind;
    byte stockIndex;
    int scriptBase;
    byte points;
    int delay;
    int queuedTrack = -1;
    int track = -1;
    boolean pendingFlag;
    byte pendingIndex;
    boolean pendingEnabled;
    boolean pendingDone;
    byte pendingLevel;

    // dialogues
    int bannerStep;
    boolean showTitle;
    boolean skipped;
    long startTime;
    int maxAmount;
    int unitPrice;

    // battle
    static byte layoutIndex;
    static int scrollX;
    byte[] spawnPoints;
    boolean eventRunning;
    boolean eventQueued;
    boolean eventDone;
    byte[][] itemSlots;
    int itemCount;
    int[] battleStats = new int[5];
    byte returnIndex;
    byte actingIndex = -2;
    byte readySlot = -1;
    byte partyIndex;
    byte casterId;
    byte targetId;
    byte targetSlot;
    byte battlePhase;
    byte phaseStep;
    byte pendingEvent = -1;
    int waitTimer;
    int effectTick;
    int moveTick;
    int moveTicks;
    boolean multiHit;
    boolean specialUsed;
    boolean bossBattle;
    boolean victory;
    boolean defeat;
    boolean cheatMode;
    byte cheatType;
    int[][] battlePositions = new int[6][2];
    int screenState = -1;
    int wheelIndex;
    boolean fading;
    int fadeCounter = -1;
    Vector partyList = new Vector();
    int[][] unitBars = new int[3][4];
    boolean redraw;
    int progressPercent;
    // % chances of the smart enemies (AI 2 and 3): guard when poisoned, a status skill, the weakest target
    byte[][] aiChances = { { 0, 30, 40, 50 }, { 0, 50, 60, 80 } };
    byte[][][] growthTable;
    byte[][] learnedSkills = new byte[3][20];

    public Game(Canvas canvas) {
        this.canvas = canvas;
        scriptRunner = new ScriptRunner(this);
        // the battle slots: enemies 0-2 on the left, the party 3-5 on the right
        int row = (Canvas.height - footerHeight - topBarHeight) / 3;
        for (int k = 0; k < 3; k++) {
            int y = topBarHeight + row * k + row / 2 + 8;
            // The middle row is pushed toward the centre on both sides. Width 240 gives enemy x
            // 60, 75, 60 and party x 180, 165, 180.
            int inset = k == 1 ? Canvas.width / 16 : 0;
            battlePositions[k][0] = Canvas.width / 4 + inset;
            battlePositions[k + 3][0] = Canvas.width * 3 / 4 - inset;
            battlePositions[k][1] = battlePositions[k + 3][1] = y;
        }
    }

    final int random(int n) {
        // The sign bit is masked so the remainder lies in 0..n-1. An n of zero or less yields 0.
        return n <= 0 ? 0 : (rng.nextInt() & 0x7fffffff) % n;
    }

    final int randomRange(int min, int max) {
        // Both ends are included: randomRange(1, 3) yields 1, 2 or 3.
        return min + random(max - min + 1);
    }

    final boolean chance(int percent) {
        // A percent of 0 never succeeds, and 100 always does.
        return randomRange(1, 100) <= percent;
    }

    private int[] vars = new int[3];

    // script variables: 0 the game state, 1 the secondary id of the local script, 2 the current map
    final int accessVar(int var, int value, boolean write) {
        if (write) {
            // var must be 0-2.
            vars[var] = value;
        }
        return vars[var];
    }

    // the state flag of script section id of a map (-1 the current one)
    final int mapFlag(int map, int id, int value, boolean write) {
        byte[] flags = mapFlags[map < 0 ? mapId : map];
        if (write) {
            flags[id] = (byte) value;
        }
        return flags[id];
    }

    // the pixel centre of a cell
    final void tileToPixel(int tx, int ty, short[] out) {
        out[0] = (short) (tx * mapHeader[6] + ty * mapHeader[9] + (mapHeader[10] >> 1));
        out[1] = (short) (ty * mapHeader[8] - tx * mapHeader[7] + (mapHeader[11] >> 1));
    }

    // a world pixel to its cell when toTile, else the pixel itself
    final short[] convertCoords(int x, int y, short[] out, boolean toTile) {
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) (toTile ? x / mapHeader[6] : x);
        out[1] = (short) (toTile ? y / mapHeader[8] : y);
        return out;
    }

    static short calcMaxHp(int strength, int level) {
        // For example, strength 20 at level 10 gives 100 + 100 = 200. The cap of 9999 keeps it
        // within a short.
        return (short) Math.min(9999, strength * 5 + level * 10);
    }

    static short calcMaxMp(int magic, int level) {
        return (short) Math.min(9999, magic * 2 + level * 3);
    }

    static int expToNext(int level) {
        // For example, level 5 needs 5 * 5 * 10 + 20 = 270. Level 99 and up needs none.
        return level >= 99 ? 0 : level * level * 10 + 20;
    }

    static void setFormation(Unit member, int slot) {
        member.stats[13] = (short) slot;
    }

    // a new game: the hero and the party, then the first map
    final void newGame() {
        resetGame();
        player = new BuildQueue(this);
        player.initSkillLevels((byte) 0);
        player.setActor(1);
        for (int i = 0; i < party.length; i++) {
            party[i] = new BuildQueue(this);
            party[i].initSkillLevels((byte) 1);
            party[i].setActor(i + 1);
        }
        // Only the first party member starts active.
        party[0].active = true;
        mode = 0;
        scriptRunner.enterArea(1, 5, 5, 0);
    }

    // one tick of the map on the game thread; the hero takes the key held
    final void update(int key) {
        // In battle, tick takes areaChanged itself (through initBattle). This branch returns
        // before the map's handling below can see it.
        if (mode == 2) {
            tick(-1, key);
            step(-1, 0);
            if (effectUnit.active) {
                effectUnit.update(-1, 0);
            }
            frameCounter[0]++;
            return;
        }
        if (areaChanged) {
            areaChanged = false;
            // A map with a non-zero header[0] takes random battles (mode 1). The same value picks
            // the battle layouts.
            mode = (byte) (mapHeader[0] > 0 ? 1 : 0);
            encounterSteps = randomRange(150, 250);
            step(1, 0);
            scriptRunner.runScripts(1, true);
        }
        // While the encounter counts down, the map stands still. At zero, the battle takes the
        // first layout of this map's group: fixedLayoutCount 4, layoutVariants 3 and header[0] 2
        // give 4 + 1 + 3 = 8.
        if (mode == 1 && encounterDelay > 0) {
            if (--encounterDelay == 0) {
                startBattle(canvas.fixedLayoutCount + 1 + (mapHeader[0] - 1) * canvas.layoutVariants);
            }
            return;
        }
        int turn = frameCounter[0];
        if (player.update(-1, key) || frameCounter[0] != turn) {
            // bumped into something, or a bump's script ran its turns (the key read before it is stale): the hero stops
            player.updateFrame(player.attrs[9], player.attrs[11], 0);
        }
        step(-1, 0);
        if (effectUnit.active) {
            effectUnit.update(-1, 0);
            // The effect stays active until its attrs[7] goes below zero.
            effectUnit.active = effectUnit.attrs[7] >= 0;
        }
        refresh();
        if (!cameraLocked) {
            mapRenderer.followSprite(player);
        }
        // The draw list is rebuilt every tick: the hero first, then the units inside clipRect.
        drawList.removeAllElements();
        addDrawable(player);
        sortDrawables();
        frameCounter[0]++;
    }

    final void resetView() {
        cameraX = 0;
        cameraY = 0;
        targetSet = false;
    }

    final void prepareStage() {
        areaChanged = true;
    }

    final void addDrawable(Unit unit) {
        drawList.addElement(unit);
    }

    // the units in view, in drawing order: by row, then right to left; kind 51 last
    final void sortDrawables() {
        for (int i = 0; i < npcs.size(); i++) {
            Unit u = (Unit) npcs.elementAt(i);
            if (!drawList.contains(u) && u.isInside(clipRect)) {
                drawList.addElement(u);
            }
        }
        // This insertion sort moves an element only past strictly higher ranks, so equal ranks
        // keep their order in the list.
        for (int i = 1; i < drawList.size(); i++) {
            Unit u = (Unit) drawList.elementAt(i);
            int j = i;
            while (j > 0 && drawRank((Unit) drawList.elementAt(j - 1)) > drawRank(u)) {
                j--;
            }
            drawList.removeElementAt(i);
            drawList.insertElementAt(u, j);
        }
    }

    private int drawRank(Unit u) {
        // Kind 51 ranks 100000 above the rest, so it sorts after every unit as long as getRank(2)
        // stays below that.
        return (((u.statBits >> 4) & 0x3f) == 51 ? 100000 : 0) + u.getRank(2);
    }

    // centres the view on a world pixel, kept within the map, and finds the cells in view
    final void centerView(int x, int y, boolean snap, boolean reset) {
        // The offset is never positive and leaves no gap at the far edge, and a map narrower than
        // the screen stays at 0. For example, with width 240, a map 480 wide and x 400: 120 - 400
        // = -280, which is clamped to 240 - 480 = -240.
        viewInfo[6] = (short) Math.max(Math.min(Canvas.width / 2 - x, 0), Math.min(Canvas.width - viewInfo[8], 0));
        viewInfo[7] = (short) Math.max(Math.min(Canvas.height / 2 - y, 0), Math.min(Canvas.height - viewInfo[9], 0));
        viewInfo[2] = (short) (-viewInfo[6] / mapHeader[6]);
        viewInfo[3] = (short) (-viewInfo[7] / mapHeader[8]);
        // The last cell in view is one past what fits, capped at the last column or row.
        viewInfo[4] = (short) Math.min(viewInfo[2] + Canvas.width / mapHeader[6] + 1, viewInfo[10] - 1);
        viewInfo[5] = (short) Math.min(viewInfo[3] + Canvas.height / mapHeader[8] + 1, viewInfo[11] - 1);
    }

    // what a unit moving to (x, y) runs into: null if nothing, the unit it bumps, or itself for a wall;
    // a unit before a wall, so a step of a rider's speed meets one that stands against the wall
    final Unit findUnitAt(int x, int y, int halfWidth, int halfHeight, Unit self, boolean solid, short[] area, int n) {
        // Without a given half size, the box is one pixel short of half a cell each way. So units
        // on neighbouring cells do not overlap it.
        int w = halfWidth > 0 ? halfWidth : (mapHeader[10] >> 1) - 1;
        int h = halfHeight > 0 ? halfHeight : (mapHeader[11] >> 1) - 1;
        short[] box = { (short) (x - w), (short) (y - h), (short) (x + w), (short) (y + h) };
        // The hero (i = -1) is tested before the map's units, and the first overlapping unit is
        // returned.
        for (int i = -1; i < npcs.size(); i++) {
            Unit u = i < 0 ? player : (Unit) npcs.elementAt(i);
            if (u != self && u.intersects(box)) {
                return u;
            }
        }
        // Bit 0 of c picks the left or right edge (box index 0 or 2), and bit 1 picks the top or
        // bottom edge (index 1 or 3).
        for (int c = 0; c < 4; c++) {
            short[] cell = convertCoords(box[(c & 1) << 1], box[1 + (c & 2)], null, true);
            // Corners left of or above the map are tested by sign first. The integer division in
            // convertCoords truncates toward zero, so pixel -5 would land in cell 0.
            if (box[(c & 1) << 1] < 0 || box[1 + (c & 2)] < 0 || cell[1] >= mapCells.length || cell[0] >= mapCells[0].length
                    || (mapCells[cell[1]][cell[0]] >> mapHeader[5] & bitMasks[4]) != 0) {
                return self;
            }
        }
        return null;
    }

    final short[] stepPosition(int x, int y, int speed, int dir) {
        return new short[] { (short) (x + directionOffsets[dir][0] * speed), (short) (y + directionOffsets[dir][1] * speed) };
    }

    // every unit of the map: event -1 a tick, else that trigger of its script
    final void step(int event, int key) {
        for (int i = 0; i < npcs.size(); i++) {
            ((Unit) npcs.elementAt(i)).update(event, key);
        }
    }

    // the hotspot the hero faces, for the fire key; the status line's time
    final void refresh() {
        if (statusTimer > 0) {
            statusTimer--;
        }
        short[] p = new short[2];
        tileToPixel(player.attrs[0] + directionOffsets[player.attrs[9] & 3][0], player.attrs[1] + directionOffsets[player.attrs[9] & 3][1], p);
        targetSet = false;
        for (int i = 0; i < npcs.size(); i++) {
            Unit u = (Unit) npcs.elementAt(i);
            // Only units without a sprite whose pixel position is exactly the faced cell's centre
            // count. If several match, the last one in npcs wins.
            if (u.attrs[8] > 0 && u.animFrames == null && u.stats[0] == p[0] && u.stats[1] == p[1]) {
                targetSet = true;
                targetIndex = u.attrs[8];
            }
        }
    }

    final void countUnitTiles(Unit unit, short[] used) {
        for (int a = 0; unit.animFrames != null && a < unit.animFrames.length; a++) {
            for (int f = 0; f < unit.animFrames[a].length; f++) {
                int[] parts = canvas.frameParts[unit.animFrames[a][f]];
                for (int p = 0; p < parts.length; p++) {
                    // Bits 20-30 of a part give the tile id. The top byte of that tile's tileInfo
                    // entry, read unsigned, is the counter to bump, so used must have room for
                    // every such value.
                    used[canvas.tileInfo[(parts[p] >> 20 & 0x7ff) << 1] >>> 24]++;
                }
            }
        }
    }

    // the scene behind the shop and pause panels, veiled
    final void drawBackground(Graphics g) {
        Canvas.fade(g, 0, 96);
    }

    // the one-shot effect of sprite `type` (of the map's list 1) played on a cell
    final void moveMarker(int tx, int ty, int mode, int type) {
        short sprite = spriteLists[1][type];
        effectUnit.placeOnMap(tx, ty, canvas.spriteFrames[sprite], canvas.spriteFlags[sprite], 0, sprite);
        effectUnit.attrs[6] = 0;
        effectUnit.attrs[7] = 0;
        effectUnit.active = true;
    }

    // the journal's entries: place opens entry obj (switches: 2 open, 1 done) with a count kept in the inventory,
    // remove closes it done
    final void placeObject(int obj, int param, int value) {
        switches[obj] = 2;
        inventory[obj] = (byte) value;
    }

    final void removeObject(int obj, int value) {
        switches[obj] = 1;
        inventory[obj] = 0;
    }

    // op 2 adds value to an object's count, op 3 takes it away
    final void updateObject(int op, int obj, int param, int value) {
        inventory[obj] = (byte) Math.max(0, inventory[obj] + (op == 2 ? value : -value));
    }

    // records[1]: the enemies defeated (Unit.applyDamage; enemies stand in battle slots 0-2, the party in 3-5),
    // doubled into the collector's points; [3] the best level, [4] the biggest hit on an enemy, [7] steals, [8] saves
    final int tally(int what) {
        return records[what];
    }

    // the banner strip of a type 3 dialogue, opening and closing with bannerStep
    final void drawBanner(Graphics g, int x1, int y, int x2) {
        g.setColor(0x202020);
        // Each step moves the top down one pixel and takes two off the height, so the strip
        // shrinks about its middle. Font height 12 gives 16 pixels at step 0 and none at step 8.
        g.fillRect(x1, y - 2 + bannerStep, x2 - x1, canvas.fontHeight + 4 - 2 * bannerStep);
    }

    // battle: the end fade is running; then the way back waits for the game thread
    private boolean leaving;
    private boolean exitPending;
    private int endTicks;

    // a battle with one of map 0's layouts, from the map the hero stands on
    final void startBattle(int layout) {
        prevMode = mode;
        mode = 2;
        layoutIndex = (byte) layout;
        scriptRunner.enterArea(0, originX, originY, 0);
    }

    private void initBattle(GamePanel p) {
        effectUnit = new Unit(this);
        effectUnit.allocate(true);
        effectUnit.paralyzed = true;
        effectUnit.stats[3] = 1;
        effectUnit.stats[15] = 1000;
        actingIndex = -2;
        readySlot = -1;
        battlePhase = 0;
        phaseStep = 0;
        victory = defeat = leaving = exitPending = false;
        multiHit = specialUsed = false;
        learnedSkills = new byte[3][20];
        wheelIndex = 0;
        screenState = -1;
        endTicks = 0;
        p.setType(3);
        p.statusText = "";
        p.targetMode = 0;
        p.bannerVisible = false;
        p.bannerWidth = 0;
        p.slideStep = 8;
        p.slideLimit = 40;
        p.messageQueue.removeAllElements();
        p.previousStats = new short[3][5];
        Popup.visible = true;
        fading = true;
        fadeCounter = 0;
        waitTimer = 1;
    }

    // one battle frame: the party's gauges and actions, the turns, the keys of the party's turn
    final void tick(int event, int key) {
        GamePanel p = (GamePanel) panels.elementAt(0);
        if (areaChanged) {
            areaChanged = false;
            initBattle(p);
        }
        // The exit waits for the frame after the fade, so the area change runs here, on the game
        // thread.
        if (exitPending) {
            exitPending = false;
            exitBattle();
            return;
        }
        // The wait counts down only while no fade or battle end is in progress.
        if (waitTimer > 0 && !fading && !victory && !defeat && !leaving) {
            waitTimer--;
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].active && party[i].animFrames != null) {
                party[i].update(-1, 0);
            }
        }
        if (battlePhase == 1 && phaseStep == 2) {
            battlePhase = 2;
        } else if (battlePhase == 2 && phaseStep == 3 || battlePhase == 3) {
            battlePhase = 5;
        } else if (battlePhase == 0) {
            phaseStep = 0;
        }
        if (defeat && !leaving) {
            endBattle(p);
        } else if (victory && !leaving && screenState < 10 && ++endTicks > 15) {
            showRewards(p);
        } else if (actingIndex == -1 && readySlot >= 0 && !victory && !defeat) {
            actingIndex = readySlot;
            if (readySlot >= 3 && autoMode) {
                // the automatic battle: the member acts as Unit.update lets a unit of way 0 (attrs[23]) act by itself,
                // one of its skills at random (Strike if it lacks the mana), aimed at the enemies' side as the wheel's are
                BuildQueue m = party[partyIndex];
                int row = randomRange(0, m.attrs[42] - 1);
                // A row the member cannot pay for falls back to row 0.
                row = m.stats[4] >= Formula.mpCost(m.skills[row][1], m.skills[row][8], m.skills[row][3]) ? row : 0;
                targetSlot = 0;
                // A skill whose column 5 exceeds 1 takes -1, the whole side, as targetMode 2 does
                // in act.
                m.startSkill((byte) row, (byte) (m.skills[row][5] > 1 ? -1 : nextEnemy(-1, 1)));
            } else if (readySlot >= 3) {
                p.statusText = "";
                p.targetMode = 0;
                p.slidePhase = 0;
                p.slideOffset = 0;
                screenState = 0;
            }
        }
        if (key != 0 && !fading && canvas.screen == Canvas.PLAYING) {
            battleKey(p, key);
            // Keys are cleared after use so a held key acts once. Input is ignored during fades
            // and when the canvas is not playing.
            canvas.clearKeys();
        }
        drawList.removeAllElements();
        for (int i = 0; i < 6; i++) {
            Unit u = i < 3 ? enemies[i] : party[i - 3].active ? party[i - 3] : null;
            if (u != null && u.animFrames != null) {
                int at = drawList.size();
                // Units with a larger y are drawn later, and equal y keeps slot order.
                while (at > 0 && ((Unit) drawList.elementAt(at - 1)).stats[1] > u.stats[1]) {
                    at--;
                }
                drawList.insertElementAt(u, at);
            }
        }
    }

    // the keys of the party's turn: the command wheel, the lists and the target cursors
    private void battleKey(GamePanel p, int key) {
        // Left keys count as up and right keys as down.
        boolean up = key == -1 || key == Canvas.KEY_NUM2 || key == -3 || key == Canvas.KEY_NUM4;
        boolean down = key == -2 || key == Canvas.KEY_NUM8 || key == -4 || key == Canvas.KEY_NUM6;
        boolean fire = key == -5 || key == Canvas.KEY_NUM5 || key == -6;
        BuildQueue m = party[partyIndex];
        switch (screenState) {
            case 2:
                if (up || down) {
                    // Adding 4 mod 5 steps back one: from 0, up gives 4.
                    wheelIndex = (wheelIndex + (up ? 4 : 1)) % 5;
                    p.statusText = texts[216 + wheelIndex];
                } else if (fire) {
                    chooseCommand(p, m);
                }
                break;
            case 4:
            case 5:
                if (up || down) {
                    p.selectedIndex = Math.max(0, Math.min(p.listItems.size() - 1, p.selectedIndex + (up ? -1 : 1)));
                    // This keeps the selection inside a window of overlayRows rows. With 4 rows,
                    // selection 5 and first 0, first becomes 2.
                    p.scrollFirst = Math.max(Math.min(p.scrollFirst, p.selectedIndex), p.selectedIndex - p.overlayRows + 1);
                } else if (fire && p.listItems.size() > 0) {
                    byte[] row = (byte[]) p.listItems.elementAt(p.selectedIndex);
                    if (screenState == 5) {
                        p.targetMode = 3;
                        p.targetUnit = partyIndex;
                        screenState = 9;
                    } else if (m.stats[4] >= Formula.mpCost(row[1], row[8], row[3])) {
                        // A column 5 of 4 targets a member, a value above 1 the whole enemy side,
                        // and anything else one enemy.
                        p.targetMode = row[5] == 4 ? 3 : row[5] > 1 ? 2 : 1;
                        p.targetUnit = p.targetMode == 3 ? partyIndex : nextEnemy(-1, 1);
                        screenState = 8;
                    }
                } else if (key == -7) {
                    screenState = 2;
                }
                break;
            case 8:
            case 9:
                if ((up || down) && p.targetMode == 1) {
                    p.targetUnit = nextEnemy(p.targetUnit, up ? 2 : 1);
                } else if ((up || down) && p.targetMode == 3) {
                    p.targetUnit = nextMember(p.targetUnit, up ? 2 : 1);
                } else if (fire) {
                    act(p, m);
                } else if (key == -7) {
                    p.targetMode = 0;
                    // Back from a target returns to the item list, the skill list, or the wheel
                    // for an attack.
                    screenState = screenState == 9 ? 5 : wheelIndex == 1 ? 4 : 2;
                }
                break;
            case 10:
                // The reward page waits until both tallies have run down to zero. A non-zero sum
                // of the members' previousStats[][4] shows page 11 first.
                if (fire && p.rewardAmount == 0 && p.rewardExperience == 0) {
                    screenState = p.previousStats[0][4] + p.previousStats[1][4] + p.previousStats[2][4] > 0 ? 11 : screenState;
                    if (screenState == 10) {
                        endBattle(p);
                    }
                }
                break;
            case 11:
                if (fire) {
                    endBattle(p);
                }
                break;
        }
    }

    // the wheel: 0 attack, 1 skill, 2 item, 3 guard, 4 flee
    private void chooseCommand(GamePanel p, BuildQueue m) {
        p.listItems.removeAllElements();
        p.selectedIndex = p.scrollFirst = 0;
        p.frameCounter = 0;
        p.slideX = Canvas.width;
        switch (wheelIndex) {
            case 0:
                p.targetMode = 1;
                p.targetUnit = nextEnemy(-1, 1);
                screenState = 8;
                break;
            case 1:
            case 2:
                for (int r = 0; r < (wheelIndex == 1 ? m.skills.length : player.items.length); r++) {
                    byte[] row = wheelIndex == 1 ? m.skills[r] : player.items[r];
                    if (wheelIndex == 1 ? row[1] > 0 && row[0] != 1 : row[2] > 0 && row[1] <= 4 && Canvas.readField(canvas.itemNames, r, 2, 0, null, false) > 0) {
                        p.listItems.addElement(row);
                    }
                }
                // An empty list leaves the wheel open.
                if (p.listItems.size() > 0) {
                    screenState = wheelIndex == 1 ? 4 : 5;
                }
                break;
            case 3:
                setAutoAction(3, readySlot, false, 0);
                screenState = -1;
                break;
            case 4:
                // Boss battles cannot be fled. Elsewhere, 60% of attempts leave at once, and a
                // failure spends the turn as action 4.
                if (!bossBattle && chance(60)) {
                    endBattle(p);
                } else {
                    setAutoAction(4, readySlot, false, 0);
                    screenState = -1;
                }
                break;
        }
    }

    // the chosen action on the target: a skill row through Unit.startSkill, or an item
    private void act(GamePanel p, BuildQueue m) {
        if (screenState == 9) {
            targetSlot = (byte) p.targetUnit;
            setAutoAction(2, readySlot, false, ((byte[]) p.listItems.elementAt(p.selectedIndex))[0]);
        } else {
            int row = 0;
            if (wheelIndex == 1) {
                byte[] skill = (byte[]) p.listItems.elementAt(p.selectedIndex);
                // The row is found by reference, since listItems hold the very rows of m.skills.
                // An attack (wheel 0) uses row 0.
                while (m.skills[row] != skill) {
                    row++;
                }
            }
            targetSlot = (byte) (p.targetMode == 3 ? p.targetUnit : 0);
            // The target is -1 for the whole side, the member's battle slot (stats[13]) for
            // targetMode 3, and otherwise the enemy slot.
            m.startSkill((byte) row, (byte) (p.targetMode == 2 ? -1 : p.targetMode == 3 ? party[p.targetUnit].stats[13] : p.targetUnit));
        }
        p.targetMode = 0;
        screenState = -1;
    }

    private int nextEnemy(int from, int step) {
        for (int i = 1; i <= 3; i++) {
            // From -1, step 1 starts at slot 0. Step 2 moves one back: from 1 it goes to 0. With
            // no living enemy, the result is 0.
            int e = (from + 3 + i * step) % 3;
            if (enemies[e] != null && !enemies[e].isDead()) {
                return e;
            }
        }
        return 0;
    }

    // the next active party member after `from`, stepping 1 forward or 2 (one back)
    final int nextMember(int from, int step) {
        for (int i = 1; i <= 3; i++) {
            int k = (from + 3 + i * step) % 3;
            if (party[k].active) {
                return k;
            }
        }
        // The third try of the loop is from itself, so this is reached only when no member is
        // active.
        return from;
    }

    // victory: the gold and experience of the fallen enemies, tallied by Popup.tallyRewards
    private void showRewards(GamePanel p) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                // Each enemy's gold and experience are multiplied by its attrs[5].
                p.rewardAmount += enemies[i].attrs[25] * enemies[i].attrs[5];
                p.rewardExperience += enemies[i].attrs[26] * enemies[i].attrs[5];
            }
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i].active && !party[i].isDead()) {
                party[i].setAction(0, 0, 0);
            }
        }
        canvas.progress++;
        p.bannerWidth = 0;
        p.frameCounter = 0;
        p.slideX = Canvas.width;
        screenState = 10;
    }

    // the end fade; Popup.finishFade then lets the game thread leave
    private void endBattle(GamePanel p) {
        // A lost ordinary battle goes straight to game over with no fade. A lost boss battle fades
        // back to the map like a win.
        if (defeat && !bossBattle) {
            canvas.gameOver();
            return;
        }
        leaving = true;
        screenState = -1;
        p.targetMode = 0;
        fading = true;
        fadeCounter = 0;
    }

    final void finishFade() {
        if (leaving) {
            exitPending = true;
        } else {
            // When not leaving, the opening fade has ended and the first turn may begin.
            waitTimer = 0;
            screenState = -1;
        }
    }

    // back to the map and the cell the hero left
    private void exitBattle() {
        // A previous mode of 2 or more falls back to 0, so the map is never re-entered in battle
        // mode.
        mode = prevMode < 2 ? prevMode : 0;
        canvas.useSpawn = true;
        for (int i = 0; i < party.length; i++) {
            // Guard (attrs 53-55) and stats[14] do not outlast the battle.
            party[i].attrs[53] = party[i].attrs[54] = party[i].attrs[55] = 0;
            party[i].stats[14] = 0;
        }
        victory = defeat = leaving = bossBattle = false;
        actingIndex = -2;
        readySlot = -1;
        battlePhase = 0;
        waitTimer = 0;
        enemies[0] = enemies[1] = enemies[2] = null;
        screenState = -1;
        encounterSteps = randomRange(150, 250);
        scriptRunner.enterArea(lastMap, player.attrs[0], player.attrs[1], player.attrs[9] & 3);
    }

    // the effect of a skill: it plays on the target, or flies from the caster, and hits for it
    final void launchEffect(Unit caster, boolean moving) {
        byte[] skill = caster.skills[caster.activeSkill];
        Unit e = effectUnit;
        // The same caster's same skill is not restarted while its effect is still playing.
        if (e.active && e.stats[13] == caster.stats[13] && e.activeSkill == caster.activeSkill) {
            return;
        }
        short sprite = spriteLists[1][skill[12]];
        e.animFrames = canvas.spriteFrames[sprite];
        e.statBits = canvas.spriteFlags[sprite];
        e.spriteId = sprite;
        e.active = true;
        e.paralyzed = false;
        e.setAction(0, 0, skill[14]);
        e.stats[13] = caster.stats[13];
        e.stats[7] = caster.stats[7];
        e.skills = caster.skills;
        e.activeSkill = caster.activeSkill;
        e.state = 6;
        e.scripted = true;
        e.moving = moving;
        // Without a target, the effect plays on the middle slot of the other side: 4 for an enemy
        // caster, 1 for a member.
        int slot = targetId >= 0 ? targetId : caster.stats[13] < 3 ? 4 : 1;
        e.stats[0] = (short) (moving ? caster.stats[0] : battlePositions[slot][0]);
        e.stats[1] = (short) (moving ? caster.stats[1] : battlePositions[slot][1]);
        // The effect faces the other side. Direction 1 is +x, toward the party on the right.
        e.attrs[9] = (byte) (caster.stats[13] < 3 ? 1 : 3);
        e.attrs[22] = skill[15] > 0 ? skill[15] : 8;
    }

    final void refreshParty() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].active && party[i].animFrames != null) {
                // This appends. battleUnits is not cleared here, so a second call lists the units
                // twice.
                battleUnits.addElement(party[i]);
            }
        }
    }

    final void refreshEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                battleUnits.addElement(enemies[i]);
            }
        }
    }

    // a turn without a skill: 2 an item on the target member, 3 guard, 4 a failed flight
    final void setAutoAction(int action, int slot, boolean all, int item) {
        // An enemy slot acts for itself, while any party slot resolves to the member at
        // partyIndex.
        Unit u = slot < 3 ? enemies[slot] : party[partyIndex];
        // An item with none left does nothing, but the turn still ends. Otherwise stats[3] rises
        // by the item's field 2, capped at stats[5], and one item is spent.
        if (action == 2 && player.items[item][2] > 0) {
            Unit m = party[targetSlot];
            m.stats[3] = (short) Math.min(m.stats[5], m.stats[3] + Canvas.readField(canvas.itemNames, item, 2, 0, null, false));
            player.addItem(item, 4, -1);
        } else if (action == 3) {
            // These are cleared in exitBattle.
            u.attrs[53] = 4;
            u.attrs[54] = 1;
            u.attrs[55] = 50;
        }
        u.stats[14] = 0;
        u.resetBattle();
    }

    // an enemy of unitData row `row` at `level` in battle slot `slot`
    final void placeEnemy(Unit enemy, int row, int level, int slot) {
        // The slot must be set before placeInBattle, which reads the position from stats[13].
        enemy.stats[13] = (short) slot;
        enemy.loadOrLevel(level, row, false);
        placeInBattle(enemy, enemy.attrs[24]);
        enemy.setAction(0, 0, 0);
    }

    // a party member's battle sprite (unitData column 20) at its formation's place
    final void placeMember(BuildQueue member, int spriteSlot) {
        // The member's stats[13] must already hold its slot (setFormation).
        placeInBattle(member, spriteSlot);
    }

    private void placeInBattle(Unit u, int spriteSlot) {
        short sprite = spriteLists[1][spriteSlot];
        u.placeOnMap(0, 0, canvas.spriteFrames[sprite], canvas.spriteFlags[sprite], 0, sprite);
        u.stats[0] = (short) battlePositions[u.stats[13]][0];
        u.stats[1] = (short) battlePositions[u.stats[13]][1];
        u.attrs[41] = -1;
        u.activeSkill = -1;
        u.state = -1;
    }

    // the hero's count of item id, or of equipment id: in the bag and, when worn is set, those the members wear
    final int countItem(int id, boolean equipment, boolean worn) {
        int n = 0;
        for (int i = 0; equipment && i < player.equipment.size(); i++) {
            n += ((byte[]) player.equipment.elementAt(i))[0] == id ? 1 : 0;
        }
        for (int i = 0; worn && i < party.length; i++) {
            for (int s = 0; s < party[i].slots.length; s++) {
                n += party[i].slots[s][2] != 0 && party[i].slots[s][0] == id ? 1 : 0;
            }
        }
        // For a plain item, the bag's count is returned and worn is ignored.
        return equipment ? n : player.items[id][2];
    }

    // the title of the journal's row i: text group 2, by the entry's id
    final String getTitle(int i) {
        return canvas.resourceTable[2][((byte[]) menu.listItems.elementAt(i))[1]];
    }

    // the options page: the automatic battle, on or off
    final void drawChrome(Graphics g, int x, int y, int w, int h) {
        canvas.drawPanel(g, 0, 1, x + 4, y + 4, w - 8, h - 8, null);
        g.setColor(0x69414F);
        g.drawString(canvas.getText(4, autoMode ? 19 : 20), x + w / 2, y + h / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // a blank game, before a new one starts or a saved one is read into it
    final void resetGame() {
        // There is one flag row per entry of resource group 5, each filled in later.
        mapFlags = new byte[canvas.resourceTable[5].length][];
        records = new int[10];
        inventory = new byte[32];
        switches = new byte[32];
        globals = new int[8];
        scriptCode = null; // the last game's stage is not left by its script (its map flags are gone)
        npcs.removeAllElements();
        drawList.removeAllElements();
        canvas.tempFlags.removeAllElements();
        Game.vehicleMode = 0;
        Game.forcedAnim = 0;
        mode = 0;
    }

    // the hero is saved standing, with no walk pending
    final void prepareSave() {
        // The pending walk is dropped before the frame is reset.
        player.moveQueue.removeAllElements();
        player.updateFrame(player.attrs[9], player.attrs[11], 0);
    }
}
