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
    static String[] slotLabels;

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
    byte[] portraitTypes;
    int dirtyFlags;
    int[] frameCounter = new int[1];
    short[] viewInfo = new short[12];
    short[] clipRect = new short[4];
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

    // the map (issue #3)
    final void resetView() {
    }

    final void prepareStage() {
    }

    final void addDrawable(Unit unit) {
        drawList.addElement(unit);
    }

    final void sortDrawables() {
    }

    final void centerView(int x, int y, boolean snap, boolean reset) {
    }

    final Unit findUnitAt(int x, int y, int a, int b, Unit self, boolean flag, short[] area, int n) {
        return null;
    }

    final short[] stepPosition(int x, int y, int speed, int dir) {
        short[] out = { (short) (x + directionOffsets[dir][0] * speed), (short) (y + directionOffsets[dir][1] * speed) };
        return out;
    }

    final void step(int event, int key) {
    }

    final void refresh() {
    }

    final void countUnitTiles(Unit unit, short[] used) {
    }

    final void drawBackground(Graphics g) {
    }

    // scripts (issue #4)
    final void moveMarker(int tx, int ty, int mode, int type) {
    }

    final void placeObject(int obj, int param, int value) {
    }

    final void removeObject(int obj, int value) {
    }

    final void updateObject(int op, int obj, int param, int value) {
    }

    final int tally(int what) {
        return 0;
    }

    final void drawBanner(Graphics g, int x1, int y, int x2) {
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

    // save and load (issue #9)
    final void resetGame() {
    }

    final void prepareSave() {
    }
}
