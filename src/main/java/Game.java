import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Game {

    Canvas canvas;
    ScriptRunner scripts;
    MapRenderer effects;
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
    byte[][] visitedFlags;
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
    static boolean extraEnabled;
    static byte forcedAnim;
    static byte hidePlayer;
    static byte focusId;
    static boolean autoMode;
    static int encounterSteps;
    static int encounterDelay;
    static byte[][] directionOffsets = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    // heights of the battle's top strip and footer
    static int gameHeight = 20;
    static int footerHeight = 60;

    // scripts
    boolean scriptRunning;
    boolean inputLocked;
    byte stateParam;
    byte stateParam2;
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
    int frameIndex;
    boolean fading;
    int fadeCounter = -1;
    Vector partyList = new Vector();
    int[][] unitBars = new int[3][4];
    boolean redraw;
    int progressPercent;
    byte[][] aiChances;
    byte[][][] growthTable;
    byte[][] learnedSkills = new byte[3][20];

    public Game(Canvas canvas) {
        this.canvas = canvas;
        scripts = new ScriptRunner(this);
    }

    final int random(int n) {
        return n <= 0 ? 0 : (rng.nextInt() & 0x7fffffff) % n;
    }

    final int randomRange(int min, int max) {
        return min + random(max - min + 1);
    }

    final boolean chance(int percent) {
        return randomRange(1, 100) <= percent;
    }

    private int[] vars = new int[3];

    // script variables: 0 the game state, 1 the secondary id of the local script, 2 the current map
    final int accessVar(int var, int value, boolean write) {
        if (write) {
            vars[var] = value;
        }
        return vars[var];
    }

    // the state flag of script section id of a map (-1 the current one)
    final int scriptOffset(int map, int id, int value, boolean write) {
        byte[] flags = visitedFlags[map < 0 ? mapId : map];
        if (write) {
            flags[id] = (byte) value;
        }
        return flags[id];
    }

    // the pixel centre of a cell
    final void tileToScreen(int tx, int ty, short[] out) {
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
        return (short) Math.min(9999, strength * 5 + level * 10);
    }

    static short calcMaxMp(int magic, int level) {
        return (short) Math.min(9999, magic * 2 + level * 3);
    }

    static int expToNext(int level) {
        return level >= 99 ? 0 : level * level * 10 + 20;
    }

    static void setFormation(Unit member, int slot) {
        member.stats[13] = (short) slot;
    }

    // a new game: the hero and the party, then the first map
    final void newGame() {
        resetGame();
        player = new BuildQueue(this);
        player.isValidSlot((byte) 0);
        player.setStage(1);
        for (int i = 0; i < party.length; i++) {
            party[i] = new BuildQueue(this);
            party[i].isValidSlot((byte) 1);
            party[i].setStage(i + 1);
        }
        party[0].active = true;
        mode = 0;
        scripts.enterArea(1, 5, 5, 0);
    }

    // one tick of the map on the game thread; the hero takes the key held
    final void update(int key) {
        if (areaChanged) {
            areaChanged = false;
            step(1, 0);
            scripts.scrollView(1, true);
        }
        if (player.update(-1, key)) {
            // bumped into something: the hero stops, facing it
            player.updateFrame(player.attrs[9], player.attrs[11], 0);
        }
        step(-1, 0);
        if (effectUnit.active) {
            effectUnit.update(-1, 0);
            effectUnit.active = effectUnit.attrs[7] >= 0;
        }
        refresh();
        if (!cameraLocked) {
            effects.followSprite(player);
        }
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
        return (((u.statBits >> 4) & 0x3f) == 51 ? 100000 : 0) + u.getRank(2);
    }

    // centres the view on a world pixel, kept within the map, and finds the cells in view
    final void centerView(int x, int y, boolean snap, boolean reset) {
        viewInfo[6] = (short) Math.max(Math.min(Canvas.width / 2 - x, 0), Math.min(Canvas.width - viewInfo[8], 0));
        viewInfo[7] = (short) Math.max(Math.min(Canvas.height / 2 - y, 0), Math.min(Canvas.height - viewInfo[9], 0));
        viewInfo[2] = (short) (-viewInfo[6] / mapHeader[6]);
        viewInfo[3] = (short) (-viewInfo[7] / mapHeader[8]);
        viewInfo[4] = (short) Math.min(viewInfo[2] + Canvas.width / mapHeader[6] + 1, viewInfo[10] - 1);
        viewInfo[5] = (short) Math.min(viewInfo[3] + Canvas.height / mapHeader[8] + 1, viewInfo[11] - 1);
    }

    // what a unit moving to (x, y) runs into: null if nothing, the unit it bumps, or itself for a wall
    final Unit findUnitAt(int x, int y, int a, int b, Unit self, boolean solid, short[] area, int n) {
        int w = a > 0 ? a : (mapHeader[10] >> 1) - 1;
        int h = b > 0 ? b : (mapHeader[11] >> 1) - 1;
        short[] box = { (short) (x - w), (short) (y - h), (short) (x + w), (short) (y + h) };
        for (int c = 0; c < 4; c++) {
            short[] cell = convertCoords(box[(c & 1) << 1], box[1 + (c & 2)], null, true);
            if (box[(c & 1) << 1] < 0 || box[1 + (c & 2)] < 0 || cell[1] >= mapCells.length || cell[0] >= mapCells[0].length
                    || (mapCells[cell[1]][cell[0]] >> mapHeader[5] & bitMasks[4]) != 0) {
                return self;
            }
        }
        for (int i = -1; i < npcs.size(); i++) {
            Unit u = i < 0 ? (Unit) player : (Unit) npcs.elementAt(i);
            if (u != self && u.intersects(box)) {
                return u;
            }
        }
        return null;
    }

    final short[] stepPosition(int x, int y, int speed, int dir) {
        short[] out = { (short) (x + directionOffsets[dir][0] * speed), (short) (y + directionOffsets[dir][1] * speed) };
        return out;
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
        tileToScreen(player.attrs[0] + directionOffsets[player.attrs[9] & 3][0], player.attrs[1] + directionOffsets[player.attrs[9] & 3][1], p);
        targetSet = false;
        for (int i = 0; i < npcs.size(); i++) {
            Unit u = (Unit) npcs.elementAt(i);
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
                    used[canvas.tileInfo[(parts[p] >> 20 & 0x7ff) << 1] >>> 24]++;
                }
            }
        }
    }

    // the scene behind the shop and pause panels (issue #6)
    final void drawBackground(Graphics g) {
    }

    // the one-shot effect of sprite `type` (of the map's list 1) played on a cell
    final void moveMarker(int tx, int ty, int mode, int type) {
        short sprite = spriteLists[1][type];
        effectUnit.placeOnMap(tx, ty, canvas.spriteFrames[sprite], canvas.spriteFlags[sprite], 0, sprite);
        effectUnit.attrs[6] = 0;
        effectUnit.attrs[7] = 0;
        effectUnit.active = true;
    }

    // the key objects the hero holds: their counts, kept in the inventory
    final void placeObject(int obj, int param, int value) {
        inventory[obj] = (byte) value;
    }

    final void removeObject(int obj, int value) {
        inventory[obj] = 0;
    }

    // op 2 adds value to an object's count, op 3 takes it away
    final void updateObject(int op, int obj, int param, int value) {
        inventory[obj] = (byte) Math.max(0, inventory[obj] + (op == 2 ? value : -value));
    }

    final int tally(int what) {
        return records[what];
    }

    // the banner strip of a type 3 dialogue, opening and closing with bannerStep
    final void drawBanner(Graphics g, int x1, int y, int x2) {
        g.setColor(0x202020);
        g.fillRect(x1, y - 2 + bannerStep, x2 - x1, canvas.fontHeight + 4 - 2 * bannerStep);
    }

    // battle (issue #5)
    final void tick(int event, int key) {
    }

    final void launchEffect(Unit caster, boolean moving) {
    }

    final void setAutoAction(int action, int slot, boolean flag, int b) {
    }

    final void refreshParty() {
    }

    final void refreshEnemies() {
    }

    final void placeCompanion(Unit enemy, int row, int level, int slot) {
    }

    final void applyEquipment(BuildQueue member, int value) {
    }

    // the pause menu (issue #6)
    final int countItem(int id, boolean a, boolean b) {
        return 0;
    }

    final String getTitle(int i) {
        return "";
    }

    final void drawChrome(Graphics g, int x, int y, int w, int h) {
    }

    // a blank game, before a new one starts or a saved one is read into it
    final void resetGame() {
        visitedFlags = new byte[canvas.resourceTable[5].length][];
        records = new int[10];
        inventory = new byte[32];
        switches = new byte[32];
        globals = new int[8];
        npcs.removeAllElements();
        drawList.removeAllElements();
        canvas.tempFlags.removeAllElements();
        Game.vehicleMode = 0;
        Game.forcedAnim = 0;
        mode = 0;
    }

    // the hero is saved standing, with no walk pending
    final void prepareSave() {
        player.moveQueue.removeAllElements();
        player.updateFrame(player.attrs[9], player.attrs[11], 0);
    }
}
