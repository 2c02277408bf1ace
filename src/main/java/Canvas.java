/*
 * Runs the game's screen: a full-screen canvas with its own thread that first loads texts, tables
 * and sprite data from resources, then loops reading a key, acting on it and repainting. Key
 * events arrive on the platform thread and are stored under the object's lock. readKey takes them
 * once per pass and hands them to the title, help, contact and save-slot screens handled here or,
 * while playing, to the Game, its menu panel and script requests. loadGraphics builds packed
 * tables that tie frames to regions of tile images, which updateTiles loads on demand and
 * drawFrame draws. Text helpers split, wrap and measure strings whose '&' pairs and '*' marks take
 * no width.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Canvas extends javax.microedition.lcdui.Canvas implements Runnable {

    /**
     * The screen size in pixels, read once in the constructor; layout, paint and fade use these
     * rather than asking the display again.
     */
    static short width;
    static short height;
    // 102 while the web link is handed to the phone, which pauses the MIDlet meanwhile
    static byte pauseState;
    static byte platform;
    static int loadingLevel = 1;

    String title = "";
    String url = "";
    Game game;
    SaveManager saveManager;

    private Thread thread;
    private boolean running;

    // keys: the last key pressed, until it is read after its release
    int pressedKey;
    int keys;
    /**
     * The key being held down: set on each press or repeat and cleared only when that same key is
     * released, so releasing another key leaves it.
     */
    int keyHeld;
    /**
     * keyRead means readKey returned the current press while it was still down, so its release
     * clears pressedKey at once; keyUp means it was released before any read, so it is kept for
     * one more read.
     */
    private boolean keyRead;
    private boolean keyUp;

    // the screens of the canvas itself
    static final byte LOADING = 0, TITLE = 1, CONTACT = 2, HELP = 3, PLAYING = 4, SLOTS = 5;
    byte screen = LOADING;
    byte titleCursor;
    /**
     * Values of the title menu's entries, which are also their text indices in group 4; entry 4,
     * the web link, is present only when the MIDlet declares an info URL.
     */
    private int[] titleItems;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line spacing: the font height plus two pixels between lines.
     */
    int fontHeight = font.getHeight() + 2;
    // which screen has the keys: the soft key labels and the key handling follow it
    byte softkeyMode;
    boolean softkeysLocked;
    boolean backgroundActive = true;
    int animTick;
    int scrollMax;
    /**
     * First line shown on the help page, kept between 0 and the last line's index by scrollIndex.
     */
    int scrollPos;
    boolean portraitLeft;

    // texts: group 0 the game's texts, 1 messages, 4 questions, 5 the map names
    String[][] resourceTable = new String[6][];
    String[] messages;
    /**
     * Percentage shown by the loading bar; while it is 0 or more, paint draws only the bar, and -1
     * returns painting to the current screen.
     */
    int loadProgress = -1;
    /**
     * Index into game.texts of a line shown under the bar; 0 shows none.
     */
    int loadingHint;
    int overlayId = -1;

    // tables: one row a line, fields separated by ','
    String[] unitData;
    String[] itemData;
    String[] itemNames;
    String[] skillData;
    String[] skillNames;
    String[] abilityNames;

    // sprites and frames
    short[][][] spriteFrames;
    int[] spriteFlags;
    int[][] frameParts;
    int[] tileInfo;
    Image[] tileImages;
    /**
     * Each sheet is a vector of short[] groups of frame ids, filled by loadSprites and indexed by
     * group in drawSprite.
     */
    Vector frameSheet = new Vector();
    Vector iconSheet = new Vector();
    Vector arrowSprites = new Vector();
    Vector statusIcons = new Vector();
    Vector digitFrames = new Vector();
    Vector digitSprites = new Vector();
    Vector terrainSprites = new Vector();
    Vector hudSprites = new Vector();
    Vector orbSheet = new Vector();
    Vector panelSheet = new Vector();
    Vector menuSprites = new Vector();
    Vector menuTextSprites = new Vector();
    Vector menuBackground = new Vector();
    Vector spriteSet3 = new Vector();
    Vector spriteSet4 = new Vector();
    Vector spriteSet7 = new Vector();
    Vector spriteSet8 = new Vector();
    Vector spriteSet9 = new Vector();
    Vector spriteSet10 = new Vector();
    Vector spriteSet12 = new Vector();
    Vector spriteSet13 = new Vector();
    Vector spriteSet14 = new Vector();
    Vector spriteSet18 = new Vector();
    Vector spriteSet20 = new Vector();
    Vector frameSet0 = new Vector();
    Vector frameSet1 = new Vector();
    Vector frameSet2 = new Vector();
    Vector frameSet4 = new Vector();
    Vector frameSet5 = new Vector();
    Vector frameSet6 = new Vector();
    Vector frameSet7 = new Vector();
    short[] cursorSprite;
    short[] leftArrow;
    short[] rightArrow;
    short[] enemyCursor;
    short[] starSheet;
    short[] promptSprites;
    Vector attributeList = new Vector();
    int digitWidth = 14;
    int screenEffect = -1;

    // the game's state held by the canvas
    int animStep = -1;
    int busyCount;
    int timer;
    int tickCount;
    int transition;
    int currentScript = -1;
    boolean stageChanged;
    boolean useSpawn;
    byte specialSlot;
    byte cursorRow = -1;
    byte cursorCol;
    // battle layouts of map 0: the fixed ones, then groups of random variants
    int fixedLayoutCount = 2;
    byte layoutVariants = 1;
    String caption = "";
    String saveName = "";
    String[] textLines;
    int[] localScript;
    String[] localStrings;
    Vector tempFlags = new Vector();
    byte[] flags = new byte[12];
    byte[] options = new byte[22];
    byte[] optionLevels = new byte[5];
    byte[] settings = new byte[2];
    int progress;
    int sessionYear;
    int sessionMonth;
    int sessionDay;

    /**
     * Full-screen mode is set before the size is read, so the stored size is the full-screen one;
     * the Game is built first because SaveManager's constructor takes it.
     */
    public Canvas() {
        setFullScreenMode(true);
        width = (short) getWidth();
        height = (short) getHeight();
        game = new Game(this);
        saveManager = new SaveManager(this, game);
    }

    /**
     * Starts a loop thread only when none is set, so a second call while running does nothing;
     * running is set first so the new thread's loop condition holds.
     */
    final void resume() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the loop without waiting: the old thread sees running false, or that it is no longer
     * the current thread, at its next check and returns after that pass. A later resume starts a
     * fresh thread, which loads again only if the screen is still LOADING.
     */
    final void pause() {
        running = false;
        thread = null;
    }

    /**
     * Each pass reads one key and repaints synchronously; the playing screen sleeps 70 ms a pass
     * and the others 50 ms, so a pass lasts that plus the update and paint time.
     */
    public void run() {
        if (screen == LOADING) {
            load();
        }
        while (running && thread == Thread.currentThread()) {
            // While playing, an open menu (mode not 0) takes every key and ticks; otherwise key -7
            // opens the in-game panel of type 2, but only when Game.mode is below 2, no script
            // runs and no dialogue is open; in every other case the key, 0 included, goes to
            // game.update.
            if (screen == PLAYING) {
                int key = readKey();
                if (game.menu != null && game.menu.mode != 0) {
                    if (key != 0) {
                        clearKeys();
                        game.menu.onKey(key);
                    }
                    game.menu.tick();
                } else if (key == -7 && Game.mode < 2 && !game.scriptRunning && TextDialog.lines == null) {
                    clearKeys();
                    game.menu = new GamePanel(game);
                    game.menu.setType(2);
                } else {
                    softkeyMode = 1;
                    game.update(key);
                }
                // a script's request for the shop (state 11) or the casino (7)
                int state = game.accessVar(0, 0, false);
                // transition is reset to 0 before the panel opens, so the next pass does not open
                // it again; the shop state opens type 1, the casino state type 4.
                if (transition == 4 && (state == 11 || state == 7)) {
                    transition = 0;
                    game.accessVar(0, 1, true);
                    game.menu = new GamePanel(game);
                    game.menu.open(state == 11 ? 1 : 4);
                    clearKeys();
                }
                refresh();
                sleep(70);
                continue;
            }
            // Other screens get a key only when one is waiting; clearing it before onKey means a
            // held key acts once per press or repeat event.
            int key = readKey();
            if (key != 0) {
                clearKeys();
                onKey(key);
            }
            refresh();
            sleep(50);
        }
    }

    /**
     * Reads the six text groups first, advancing the bar after each: by integer division the
     * progress goes 16, 33, 50, 66, 83, 100. Group 0 goes to the game as soon as it is read, so a
     * hint line can be picked for the rest of the loading. Tables, growth data, graphics and
     * sheets follow; the bar stays full until loadProgress is reset to -1 and the screen becomes
     * TITLE.
     */
    private void load() {
        for (int g = 0; g < resourceTable.length; g++) {
            resourceTable[g] = readTexts("/text" + g + ".txt");
            if (g == 0) {
                game.texts = resourceTable[0];
                loadingHint = game.randomRange(55, 72);
            }
            loadProgress = (g + 1) * 100 / resourceTable.length;
            repaintLoading();
            sleep(150);
        }
        messages = resourceTable[1];
        // Today's date is kept in the session fields; Calendar counts months from 0, so January is
        // stored as 0.
        java.util.Calendar today = java.util.Calendar.getInstance();
        sessionYear = today.get(java.util.Calendar.YEAR);
        sessionMonth = today.get(java.util.Calendar.MONTH);
        sessionDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        unitData = readTexts("/unitData.txt");
        itemData = readTexts("/itemData.txt");
        itemNames = readTexts("/itemNames.txt");
        skillData = readTexts("/skillData.txt");
        skillNames = readTexts("/skillNames.txt");
        abilityNames = readTexts("/abilityNames.txt");
        // growth: a line for each character and level band (to 30, to 60, above), min and max of each stat
        String[] growth = readTexts("/growthTable.txt");
        game.growthTable = new byte[3][3][];
        for (int i = 0; i < 9; i++) {
            int[] v = numbers(growth[i], ',');
            game.growthTable[i / 3][i % 3] = new byte[v.length];
            for (int k = 0; k < v.length; k++) {
                game.growthTable[i / 3][i % 3][k] = (byte) v[k];
            }
        }
        loadGraphics();
        loadSprites(0, frameSheet, false);
        loadSprites(1, iconSheet, false);
        loadSprites(2, arrowSprites, false);
        loadSprites(19, digitFrames, false);
        loadSprites(21, orbSheet, false);
        // Sprite 3 holds the shared marks and must have at least six animations, taken in order as
        // the prompt, cursor, left and right arrows, enemy cursor and star sheet.
        short[][] marks = spriteFrames[3];
        promptSprites = marks[0];
        cursorSprite = marks[1];
        leftArrow = marks[2];
        rightArrow = marks[3];
        enemyCursor = marks[4];
        starSheet = marks[5];
        // A missing info property becomes an empty string, which drops entry 4 from the title
        // menu.
        url = CatMID.instance.getAppProperty("MIDlet-Info-URL");
        if (url == null) {
            url = "";
        }
        titleItems = url.equals("") ? new int[] { 0, 1, 2, 3, 5 } : new int[] { 0, 1, 2, 3, 4, 5 };
        loadProgress = -1;
        loadingHint = 0;
        screen = TITLE;
    }

    // one string a line, "\n" standing for a line break within a string
    static String[] readTexts(String name) {
        // Reads the whole resource as UTF-8 in one buffer sized by available(), drops every '\r',
        // and appends a final newline if missing, so the last line is kept and a file already
        // ending in a newline gives no extra empty line. Returns null when the resource is absent;
        // a read error leaves an empty array, as the split runs only after the read.
        InputStream in = "".getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        Vector lines = new Vector();
        StringBuffer sb = new StringBuffer();
        try {
            DataInputStream data = new DataInputStream(in);
            byte[] bytes = new byte[data.available()];
            data.readFully(bytes);
            data.close();
            String all = new String(bytes, "UTF-8");
            if (!all.endsWith("\n")) {
                all += "\n";
            }
            for (int i = 0; i < all.length(); i++) {
                char c = all.charAt(i);
                if (c == '\n') {
                    lines.addElement(sb.toString());
                    sb.setLength(0);
                } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                    sb.append('\n');
                    i++;
                } else if (c != '\r') {
                    sb.append(c);
                }
            }
        } catch (IOException e) {
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * A group whose file was missing is null, so any lookup in it throws a NullPointerException;
     * an index past the group's end throws too.
     */
    final String getText(int group, int index) {
        return resourceTable[group][index];
    }

    /**
     * Key -1 is taken with 2 as up, -2 with 8 as down, -5, 5 and -6 as select, and -7 as back.
     */
    private void onKey(int key) {
        switch (screen) {
            case TITLE:
                if (key == -1 || key == KEY_NUM2) {
                    // Wraps around: with five items, up from 0 gives (0 + 5 - 1) % 5 = 4, the last
                    // item.
                    titleCursor = (byte) ((titleCursor + titleItems.length - 1) % titleItems.length);
                } else if (key == -2 || key == KEY_NUM8) {
                    titleCursor = (byte) ((titleCursor + 1) % titleItems.length);
                } else if (key == -5 || key == KEY_NUM5 || key == -6) {
                    selectTitleItem(titleItems[titleCursor]);
                }
                break;
            // Up and down scroll the help text; any other key falls through to CONTACT and returns
            // to the title.
            case HELP:
                if (key == -1 || key == KEY_NUM2 || key == -2 || key == KEY_NUM8) {
                    scrollPos = scrollIndex(scrollPos, textLines.length - 1, key, 1);
                    break;
                }
            case CONTACT:
                screen = TITLE;
                break;
            case SLOTS:
                if (key == -1 || key == KEY_NUM2 || key == -2 || key == KEY_NUM8) {
                    // Three slots, cycling: adding 2 mod 3 steps back one, so up from slot 0 gives
                    // 2, and down from 2 gives 0.
                    titleCursor = (byte) ((titleCursor + (key == -1 || key == KEY_NUM2 ? 2 : 1)) % 3);
                } else if (key == -7) {
                    // Back leaves the title cursor on position 1, the entry that opened this
                    // screen in both title menus.
                    titleCursor = 1;
                    screen = TITLE;
                } else if (key == -5 || key == KEY_NUM5 || key == -6) {
                    // A failed load keeps this screen and shows text 15 of group 4 for 40 paints
                    // of it, the timer counting down in paint.
                    if (saveManager.loadGame(titleCursor)) {
                        screen = PLAYING;
                    } else {
                        game.statusText = getText(4, 15);
                        game.statusTimer = 40;
                    }
                }
                break;
        }
    }

    /**
     * item is a value from titleItems, not the cursor position. Item 4 hands the link to a
     * separate thread so this loop keeps painting, with pauseState 102 until showNotify resets it;
     * item 5 stops the loop before asking the MIDlet to exit.
     */
    private void selectTitleItem(int item) {
        switch (item) {
            case 0:
                screen = PLAYING;
                game.newGame();
                break;
            case 1:
                screen = SLOTS;
                titleCursor = 0;
                break;
            case 2:
                screen = HELP;
                // The help text is wrapped once, to the width less 24, matching the 12-pixel inset
                // on each side that drawTextPage gives the list.
                textLines = wrapText(getText(4, 6), width - 24, true, 0, true);
                scrollPos = 0;
                break;
            case 3:
                screen = CONTACT;
                break;
            case 4:
                pauseState = 102;
                new Thread(new UrlOpener(this)).start();
                break;
            case 5:
                running = false;
                CatMID.exitApp();
                break;
        }
    }

    final void repaintLoading() {
        refresh();
    }

    /**
     * repaint only queues a paint; serviceRepaints blocks until it is done, so the loop's sleep
     * starts after the frame is drawn and loading shows each step.
     */
    final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * An interruption ends the sleep early and is otherwise ignored.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs on the platform's event thread, so these handlers and readKey share the object's lock;
     * a new press replaces an unread one, and keyRepeated makes a repeat count as a fresh press.
     */
    protected synchronized void keyPressed(int key) {
        pressedKey = key;
        keyHeld = key;
        keyRead = false;
        keyUp = false;
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * If the press was already read it is cleared now, so readKey stops returning it; if not, it
     * is marked released and kept for one read.
     */
    protected synchronized void keyReleased(int key) {
        if (keyHeld == key) {
            keyHeld = 0;
        }
        if (keyRead) {
            pressedKey = 0;
        } else {
            keyUp = true;
        }
    }

    // the key pressed last, 0 if none; a tap is returned once even when released before it is read
    final synchronized int readKey() {
        // While a key stays down it is returned on every pass: the first read sets keyRead, and
        // later reads return it again until the release clears it.
        int key = pressedKey;
        if (keyUp) {
            pressedKey = 0;
            keyUp = false;
        } else {
            keyRead = true;
        }
        return key;
    }

    /**
     * Drops the current press and the held key; keyRead and keyUp are left alone, and the next
     * press resets them.
     */
    final void clearKeys() {
        pressedKey = 0;
        keys = 0;
        keyHeld = 0;
    }

    /**
     * The canvas becoming visible again, as when the phone returns from the link, ends the link's
     * pause state.
     */
    protected void showNotify() {
        pauseState = 0;
    }

    /**
     * Clears to black, then draws the loading bar alone while loadProgress is 0 or more, else the
     * current screen; LOADING itself draws nothing once the bar is reset.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (loadProgress >= 0) {
            drawLoading(g);
            return;
        }
        switch (screen) {
            case PLAYING:
                drawWorld(g);
                break;
            case TITLE:
                drawCentered(g, title, height / 4, 0xFFD040);
                for (int i = 0; i < titleItems.length; i++) {
                    drawCentered(g, getText(4, titleItems[i]), height / 2 + i * fontHeight, i == titleCursor ? 0xFFFFFF : 0x808080);
                }
                break;
            case CONTACT:
                drawLines(g, CatMID.contactInfo);
                break;
            case SLOTS:
                for (int i = 0; i < 3; i++) {
                    // Slot labels come from Game.slotLabels 1 to 3, with an empty label for a null
                    // entry; rows are two lines apart and centred by their drawn width without
                    // markup.
                    String label = getText(4, 14) + (i + 1) + " " + (Game.slotLabels[i + 1] == null ? "" : Game.slotLabels[i + 1]);
                    TextDialog.getInstance(game).drawText(g, new String[] { label }, (width - markupWidth(label)) / 2, height / 3 + i * fontHeight * 2, true, i == titleCursor);
                }
                if (game.statusTimer > 0) {
                    // statusTimer counts paints, not time: it drops by one each time this screen
                    // is painted.
                    game.statusTimer--;
                    drawCentered(g, game.statusText, height * 3 / 4, 0xFFD040);
                }
                break;
            case HELP:
                drawTextPage(g, 0, 0, width, height, null, textLines);
                break;
        }
    }

    private void drawLoading(Graphics g) {
        // The bar is two thirds of the width, centred; the fill sits inside the 1-pixel border, so
        // at 50% with w = 160 it is 159 * 50 / 100 = 79 pixels.
        int w = width * 2 / 3;
        int x = (width - w) / 2;
        int y = height / 2;
        g.setColor(0x808080);
        g.drawRect(x, y, w, 6);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, (w - 1) * loadProgress / 100, 5);
        if (loadingHint > 0 && game.texts != null) {
            drawLines(g, game.texts[loadingHint]);
        }
    }

    private void drawCentered(Graphics g, String s, int y, int color) {
        g.setColor(color);
        g.drawString(s, width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawLines(Graphics g, String text) {
        // Lines are centred as a block around two thirds down: three lines with fontHeight 16
        // start 24 pixels above height * 2 / 3.
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            drawCentered(g, lines[i], height * 2 / 3 - lines.length * fontHeight / 2 + i * fontHeight, 0xFFFFFF);
        }
    }

    /**
     * Every separator ends a part, so empty parts are kept: "a,,b," gives "a", "", "b", "", and an
     * empty string gives one empty part.
     */
    static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * The whole record is split on every call; a column past the last field throws
     * ArrayIndexOutOfBoundsException.
     */
    static String getField(String record, int k) {
        return split(record, ',')[k];
    }

    // column col of a table's row: a number is returned, a text column also goes to out[0]
    static int readField(String[] table, int row, int col, int base, String[] out, boolean flag) {
        String field = getField(table[row], col);
        if (out != null) {
            out[0] = field;
        }
        // A field that is not an integer after trimming reads as 0, so a text column gives 0 and
        // its text only through out.
        try {
            return Integer.parseInt(field.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // {0}, {1}... replaced by the arguments
    static String format(String pattern, String[] args) {
        // Each placeholder is replaced at its first occurrence only, in order, so text brought in
        // by an earlier argument can itself hold a later placeholder that gets replaced.
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at = pattern.indexOf(key);
            if (at >= 0) {
                pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
            }
        }
        return pattern;
    }

    // type 0 String[], 1 int[], 2 short[]; count 0 reads the length first (-1 for null)
    static Object readArray(DataInputStream in, int count, int type) throws IOException {
        // A positive count reads that many elements with no length, so only count 0 pairs with
        // writeArray, which always writes one; its -1 comes back as null, and a stored 0 gives an
        // empty array, not null.
        int n = count > 0 ? count : in.readShort();
        if (n < 0) {
            return null;
        }
        if (type == 0) {
            String[] a = new String[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readUTF();
            }
            return a;
        }
        if (type == 1) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * Writes a short length, then the elements as writeUTF strings, four-byte ints or two-byte
     * shorts; a length above 32767 wraps in the short.
     */
    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (array == null) {
            out.writeShort(-1);
        } else if (type == 0) {
            String[] a = (String[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeUTF(a[i]);
            }
        } else if (type == 1) {
            int[] a = (int[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else {
            short[] a = (short[]) array;
            out.writeShort(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
    }

    // do the rectangles {x1, y1, x2, y2} overlap
    static boolean intersects(short[] a, short[] b) {
        // Comparisons are strict, so boxes that only touch do not overlap: {0,0,10,10} and
        // {10,0,20,10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // the scroll position after an up or down key, within 0..max
    static int scrollIndex(int pos, int max, int key, int step) {
        if (key == -1 || key == KEY_NUM2) {
            pos--;
        } else if (key == -2 || key == KEY_NUM8) {
            pos++;
        }
        // Up from 0 gives -1, clamped to 0; with max 9, down from 9 stays 9; any other key leaves
        // pos as it was, still clamped.
        return pos < 0 ? 0 : pos > max ? max : pos;
    }

    final void restart(boolean toTitle) {
        // Clears keys so a press still pending does not act on the title screen.
        clearKeys();
        screen = TITLE;
    }

    // the map, its objects and effects, the panels and the open dialogue
    private void drawWorld(Graphics g) {
        // The map is drawn only once the game has a renderer and map cells; the calls before it
        // can leave the origin moved, so the translation is undone and the clip reset before the
        // overlays, which use screen coordinates.
        MapRenderer r = game.mapRenderer;
        if (r != null && game.mapCells != null) {
            r.shakeScreen(g);
            r.render(g);
            r.drawObjects(g);
            r.drawRain(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
            if (!r.updateFlash(g)) {
                r.blinkWhite(g);
            }
            r.drawLetterbox(g);
            r.drawWipe(g);
        }
        // Overlays go bottom to top: the first panel in mode 2 while Popup.visible, an open menu,
        // the map cursor, caption, status text, the dialogue, and the soft keys last.
        if (Game.mode == 2 && Popup.visible && game.panels.size() > 0) {
            ((GamePanel) game.panels.elementAt(0)).paint(g, 0);
        }
        if (game.menu != null && game.menu.mode != 0) {
            ((GamePanel) game.menu).paint(g, 0);
        }
        if (cursorRow >= 0 && Game.mode < 2) {
            short[] p = new short[2];
            game.tileToPixel(cursorCol, cursorRow, p);
            // The cursor animates with animTick and sits 12 pixels above the cell's point, shifted
            // by entries 6 and 7 of viewInfo.
            drawSprite(g, cursorSprite, p[0] + game.viewInfo[6], p[1] + game.viewInfo[7] - 12, animTick, -1, null);
        }
        g.setColor(0xFFFFFF);
        if (!caption.equals("")) {
            g.drawString(caption, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (game.statusTimer > 0) {
            // Status text is centred by its drawn width one line below the top, outlined in black.
            drawOutlinedText(game.statusText, (width - markupWidth(game.statusText)) / 2, fontHeight, g, 0xFFFFFF, 0);
        }
        if (TextDialog.lines != null) {
            TextDialog.getInstance(game).paint(g);
        }
        drawSoftKeys(g);
    }

    // the soft key labels of the screen that has the keys (texts of group 4 from 10)
    private void drawSoftKeys(Graphics g) {
        // Mode 5 has only a left label, 6 both (texts 11 and 12), 27 both (10 and 13); any other
        // mode draws none. The right label is right-aligned 2 pixels from the edge.
        int left = softkeyMode == 5 || softkeyMode == 27 ? 10 : softkeyMode == 6 ? 11 : -1;
        int right = softkeyMode == 6 ? 12 : softkeyMode == 27 ? 13 : -1;
        g.setClip(0, 0, width, height);
        if (left >= 0) {
            drawOutlinedText(getText(4, left), 2, height - fontHeight, g, 0xFFFFFF, 0);
        }
        if (right >= 0) {
            drawOutlinedText(getText(4, right), width - 2 - font.stringWidth(getText(4, right)), height - fontHeight, g, 0xFFFFFF, 0);
        }
    }

    // frames: one a line, parts "tile,dx,dy" separated by ';'; tiles: "image,x,y,w,h";
    // sprites: "flags;anim;anim..." with the frame ids of an animation separated by ','
    private int[] frameBoxes;
    /**
     * Entry 0 stays 0, so a rect index of 0 means none; entry k + 1 holds line k of frameinfo.txt.
     */
    private int[] rects;

    /**
     * tileInfo takes two ints a tile, image << 24 | x << 12 | y and then w << 12 | h, so x, y, w
     * and h must fit in 12 bits (0 to 4095) and the image id in 8. A line without exactly five
     * numbers leaves its tile zero. tileImages is sized to the highest image id plus one, all null
     * until updateTiles loads them.
     */
    private void loadGraphics() {
        String[] lines = readTexts("/tiles.txt");
        tileInfo = new int[lines.length * 2];
        int images = 0;
        for (int t = 0; t < lines.length; t++) {
            int[] v = numbers(lines[t], ',');
            if (v.length == 5) {
                tileInfo[t * 2] = v[0] << 24 | v[1] << 12 | v[2];
                tileInfo[t * 2 + 1] = v[3] << 12 | v[4];
                images = Math.max(images, v[0] + 1);
            }
        }
        tileImages = new Image[images];
        lines = readTexts("/frames.txt");
        frameParts = new int[lines.length][];
        for (int f = 0; f < lines.length; f++) {
            String[] parts = lines[f].length() == 0 ? new String[0] : split(lines[f], ';');
            frameParts[f] = new int[parts.length];
            for (int p = 0; p < parts.length; p++) {
                int[] v = numbers(parts[p], ',');
                // A part packs tile << 20 with dx and dy offset by 512 into 10 bits each, so
                // offsets run from -512 to 511: tile 3 at (-4, 6) gives 3 << 20 | 508 << 10 | 518.
                // An empty line gives a frame with no parts.
                frameParts[f][p] = v[0] << 20 | (v[1] + 512) << 10 | (v[2] + 512);
            }
        }
        // frameinfo.txt: "frame,delay multiplier,x1,y1,x2,y2", the hit box of a frame
        lines = readTexts("/frameinfo.txt");
        frameBoxes = new int[frameParts.length];
        rects = new int[lines.length + 1];
        for (int f = 0; f < frameBoxes.length; f++) {
            frameBoxes[f] = -1;
        }
        for (int k = 0; k < lines.length; k++) {
            int[] v = numbers(lines[k], ',');
            // Each coordinate gets 128 added to fit a byte, so -128 to 127 fit: (-8, -16, 8, 0) is
            // stored as 120, 112, 136, 128. A frame listed twice keeps its last line.
            frameBoxes[v[0]] = v[1] << 26 | (k + 1) << 13;
            rects[k + 1] = (v[2] + 128) << 24 | (v[3] + 128) << 16 | (v[4] + 128) << 8 | (v[5] + 128);
        }
        lines = readTexts("/sprites.txt");
        spriteFrames = new short[lines.length][][];
        spriteFlags = new int[lines.length];
        for (int k = 0; k < lines.length; k++) {
            String[] anims = split(lines[k], ';');
            // The first field must be an integer or parseInt throws; each further field is an
            // animation's frame list, so a line with no ';' gives a sprite with no animations.
            spriteFlags[k] = Integer.parseInt(anims[0]);
            spriteFrames[k] = new short[anims.length - 1][];
            for (int a = 1; a < anims.length; a++) {
                int[] v = numbers(anims[a], ',');
                spriteFrames[k][a - 1] = new short[v.length];
                for (int i = 0; i < v.length; i++) {
                    spriteFrames[k][a - 1][i] = (short) v[i];
                }
            }
        }
    }

    /**
     * Each field is trimmed and must be an integer, else parseInt throws NumberFormatException; an
     * empty string throws too, since split gives it one empty part.
     */
    static int[] numbers(String s, char sep) {
        String[] parts = split(s, sep);
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Integer.parseInt(parts[i].trim());
        }
        return v;
    }

    // a sheet: one group of frame ids a line, in /sheet<id>.txt; none for a sheet the data lacks
    final void loadSprites(int id, Vector into, boolean flag) {
        // The vector is emptied first, so a missing file leaves it empty; an empty line adds an
        // empty group, which drawSprite skips.
        into.removeAllElements();
        String[] lines = readTexts("/sheet" + id + ".txt");
        for (int g = 0; lines != null && g < lines.length; g++) {
            int[] v = lines[g].length() == 0 ? new int[0] : numbers(lines[g], ',');
            short[] ids = new short[v.length];
            for (int i = 0; i < v.length; i++) {
                ids[i] = (short) v[i];
            }
            into.addElement(ids);
        }
    }

    /**
     * Frame sets live in sheet files 100 above their id: id 5 reads /sheet105.txt.
     */
    final void loadFrames(int id, Vector into) {
        loadSprites(id + 100, into, false);
    }

    final void updateSprites(Vector sheet, int mode) {
        // Any mode but 1 empties the sheet; mode 1 keeps it.
        if (mode != 1) {
            sheet.removeAllElements();
        }
    }

    // mode 3 loads the tile images the ids name (-1 skipped), 0 releases them
    final void updateTiles(short[] ids, int mode) {
        // Ids outside tileImages are skipped. Any mode but 3 releases the image; one that fails to
        // load is left null, and drawFrame skips null images, so its parts are not drawn.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] >= 0 && ids[i] < tileImages.length) {
                try {
                    tileImages[ids[i]] = mode == 3 ? Image.createImage("/tile" + ids[i] + ".png") : null;
                } catch (IOException e) {
                    tileImages[ids[i]] = null;
                }
            }
        }
    }

    final void drawSprite(Graphics g, Vector sheet, int x, int y, int group, int frame, short[] clip) {
        // A group past the sheet's end or an empty group draws nothing; frame wraps by the group's
        // length, so frame 6 of 4 ids draws ids[2], and a negative frame draws the first.
        if (group < sheet.size()) {
            short[] ids = (short[]) sheet.elementAt(group);
            if (ids.length > 0) {
                drawFrame(g, ids[frame < 0 ? 0 : frame % ids.length], x, y, clip, 0, 0, 0);
            }
        }
    }

    final void drawSprite(Graphics g, short[] anim, int x, int y, int tick, int part, short[] clip) {
        // tick picks the frame, wrapping by the animation's length; a negative tick draws the
        // first frame.
        if (anim != null && anim.length > 0) {
            drawFrame(g, anim[tick < 0 ? 0 : tick % anim.length], x, y, clip, 0, 0, 0);
        }
    }

    // a frame's tiles, each centred at (x + dx, y + dy); with no clip, within (0, 0, areaW, areaH) if given
    final void drawFrame(Graphics g, int frameId, int x, int y, short[] clip, int flags, int areaW, int areaH) {
        // A clip is {x1, y1, x2, y2}, turned into a width and height; with neither clip nor area,
        // the clip already on g applies.
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        } else if (areaW > 0) {
            g.setClip(0, 0, areaW, areaH);
        }
        int[] parts = frameParts[frameId];
        for (int p = 0; p < parts.length; p++) {
            // The tile id is doubled because tileInfo holds two ints a tile.
            int t = (parts[p] >> 20 & 0x7ff) << 1;
            Image img = tileImages[tileInfo[t] >>> 24];
            if (img != null) {
                int w = tileInfo[t + 1] >> 12 & 0xfff;
                int h = tileInfo[t + 1] & 0xfff;
                // The stored offset less 512 is the part's centre, so a 16 by 16 tile with dx 0
                // starts at x - 8.
                g.drawRegion(img, tileInfo[t] >> 12 & 0xfff, tileInfo[t] & 0xfff, w, h, 0,
                        x + (parts[p] >> 10 & 0x3ff) - 512 - w / 2, y + (parts[p] & 0x3ff) - 512 - h / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // text in lines no wider than width, measured without the colour markup; '\n' breaks a line
    final String[] wrapText(String text, int width, boolean a, int b, boolean c) {
        Vector out = new Vector();
        String[] paragraphs = split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = paragraphs[p];
            // Each paragraph is cut greedily: end grows while the prefix fits, starting at one
            // character so a line always advances. A cut just after '&' steps back to keep the
            // pair whole, then moves to after the last space at or before end, which stays at the
            // line's end. With equal-width characters and room for nine, "the quick fox" becomes
            // "the quick " and "fox".
            while (markupWidth(line) > width) {
                int end = 1;
                while (end < line.length() && markupWidth(line.substring(0, end + 1)) <= width) {
                    end++;
                }
                if (line.charAt(end - 1) == '&') {
                    end--;
                }
                int space = line.lastIndexOf(' ', end);
                if (space > 0 && end < line.length()) {
                    end = space + 1;
                }
                out.addElement(line.substring(0, end));
                line = line.substring(end);
            }
            out.addElement(line);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    // the width of text as drawn, without "&n" and "*"
    final int markupWidth(String s) {
        int w = 0;
        // '&' skips itself and the character after it, so "&2ab*" measures as "ab"; a trailing '&'
        // alone adds nothing.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '&') {
                i++;
            } else if (ch != '*') {
                w += font.charWidth(ch);
            }
        }
        return w;
    }

    static void drawOutlinedText(String s, int x, int y, Graphics g, int color, int outline) {
        // Anchor 0 draws top-left; the text goes down four times in the outline colour, one pixel
        // off in each direction, then once on top.
        g.setColor(outline);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    // the screen veiled in rgb, |level| of 255 strong; text after it is drawn in the opposite colour
    static void fade(Graphics g, int rgb, int level) {
        // Negative and positive levels veil alike and anything above 255 is capped; each screen
        // line gets one row of ARGB pixels drawn with alpha, so level -128 over black gives
        // 0x80000000, half covering. The colour is set even at level 0.
        int alpha = Math.min(Math.abs(level), 255);
        if (alpha > 0) {
            int[] row = new int[width];
            for (int i = 0; i < width; i++) {
                row[i] = alpha << 24 | rgb;
            }
            for (int y = 0; y < height; y++) {
                g.drawRGB(row, 0, width, 0, y, width, 1, true);
            }
        }
        g.setColor(rgb ^ 0xFFFFFF);
    }

    // a window: filled, with its border from the frame sheet's group `theme`; style 2, a dialogue's box,
    // reaches 30 below its height, past the rows that TextDialog lays out from its top
    final void drawPanel(Graphics g, int style, int theme, int x, int y, int w, int h, short[] clip) {
        // Only style 2 changes the call; theme and clip pass through to SaveManager.drawWindow
        // with the fill colour 0xF2E8D0.
        saveManager.drawWindow(g, x, y, w, style == 2 ? h + 30 : h, 0xF2E8D0, 17, 16, 0, theme, clip);
    }

    // the screen's border: a shadow layer (1, 1) under a light one (0, 0)
    final void drawBorderLayer(Graphics g, int dx, int dy, int x, int y, int w, int h) {
        // Offset 0 draws the light colour, any other the dark one; two nested rectangles make a
        // two-pixel line inside w by h.
        g.setColor(dx == 0 ? 0xF2E8D0 : 0x403020);
        g.drawRect(x + dx, y + dy, w - 2, h - 2);
        g.drawRect(x + dx + 1, y + dy + 1, w - 4, h - 4);
    }

    // the boxes of the frames that hit: bits 26-29 the delay multiplier, 13-25 the hit box's rect; -1 none
    final int frameInfo(int frameId) {
        // Frame ids past the table read as -1, like frames with no line in frameinfo.txt.
        return frameId < frameBoxes.length ? frameBoxes[frameId] : -1;
    }

    // a rect: x1, y1, x2, y2 in a byte each, 128 added
    final int rectData(int index) {
        // Any index past the table gives 0, the same as index 0.
        return index < rects.length ? rects[index] : 0;
    }

    // the party has fallen: the message, then the title screen
    final void gameOver() {
        TextDialog.getInstance(game).show(getText(4, 16), null, 2);
        restart(true);
    }

    // the help page: the wrapped help text, from its scroll position
    final void drawHelpPage(Graphics g, int x, int w, int y, int h) {
        drawTextPage(g, 0, y, width, h, null, textLines);
    }

    // lines of text in a window, from scrollPos
    final void drawTextPage(Graphics g, int x, int y, int w, int h, short[] clip, String[] lines) {
        // The window is inset 4 on each side with style 0 and theme 1; the list is inset 12 and
        // begins at line scrollPos.
        drawPanel(g, 0, 1, x + 4, y + 4, w - 8, h - 8, clip);
        TextDialog.getInstance(game).drawList(g, x + 12, y + 12, w - 24, h - 24, lines, scrollPos, null);
    }

    // a pointer over a map cell; -1 takes it away
    final void setCursor(int row, int col) {
        // Values are cast to byte, so rows and columns above 127 wrap negative, and a row that
        // wraps hides the cursor as -1 does.
        cursorRow = (byte) row;
        cursorCol = (byte) col;
    }
}
