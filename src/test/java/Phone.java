import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet suite in MicroEmulator, headless, and presses its keys as a user does. */
public class Phone {

    /**
     * Key codes as the emulator's canvas receives them for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /**
     * The emulator is launched only once for the whole JVM. Every call then waits up to 30 s for
     * screen 1, the title.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "target/catmid.jar" });
        }
        waitFor("screen", 1);
    }

    /** From the title screen into a new game, on its first map. */
    static void newGame() throws Exception {
        start();
        press(FIRE);
        // Map 1 is the meadow, where a new game starts. A further 500 ms pass before any key is
        // sent.
        waitFor("game.mapId", 1);
        Thread.sleep(500);
    }

    static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A key pressed and released; the release goes where the press went, though the press started another MIDlet. */
    static void press(int key) throws InterruptedException {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(60);
        display.keyReleased(key);
        // Each press takes about 310 ms: 60 ms held, then 250 ms after the release.
        Thread.sleep(250);
    }

    /** Holds a key down for a time, as a user walking does. */
    static void hold(int key, int ms) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(250);
    }

    /** The open dialogue's text, its lines joined by '\n'; null if none is open. */
    static String dialog() throws Exception {
        String[] lines = (String[]) getStatic("TextDialog", "lines");
        if (lines == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            sb.append('\n').append(lines[i]);
        }
        return sb.toString();
    }

    /** Waits until the dialogue shows the text (null: until none is open) and its box has opened. */
    static String waitDialog(String text) throws Exception {
        // Tries for up to 10 s and waits 300 ms more once the text matches. On timeout it returns
        // whatever is showing, so the caller's assertEquals reports the real text.
        for (int i = 0; i < 100; i++) {
            String now = dialog();
            if (text == null ? now == null : text.equals(now)) {
                Thread.sleep(300);
                return now;
            }
            Thread.sleep(100);
        }
        return dialog();
    }

    /** Walks, a little at a time, until the hero's column (axis 0) or row (1) is reached. */
    static void walkTo(int axis, int cell) throws Exception {
        // At most 80 holds of 80 ms each. A blocked hero is left short of the cell with no failure
        // here.
        for (int i = 0; i < 80 && heroCell()[axis] != cell; i++) {
            boolean back = heroCell()[axis] > cell;
            hold(axis == 0 ? (back ? LEFT : RIGHT) : (back ? UP : DOWN), 80);
        }
    }

    /** As walkTo, then on to the cell's middle, level with what stands there: walkTo stops at its edge (a cell is 16 pixels); a wandering cat may block the way a while. */
    static void walkToMiddle(int axis, int cell) throws Exception {
        walkTo(axis, cell);
        // For example, cell 4 gives the pixel range 67..77.
        walkToPixels(axis, cell * 16 + 3, cell * 16 + 13);
    }

    /** Walks, a short hold at a time, until the hero's x (axis 0) or y (1) lies in from..to. */
    static void walkToPixels(int axis, int from, int to) throws Exception {
        // At most 30 holds of 40 ms each. stats[0] and stats[1] are the hero's x and y in pixels.
        for (int i = 0; i < 30 && (stat("game.player.stats", axis) < from || stat("game.player.stats", axis) > to); i++) {
            boolean back = stat("game.player.stats", axis) > to;
            hold(axis == 0 ? (back ? LEFT : RIGHT) : (back ? UP : DOWN), 40);
        }
    }

    /** From a new game, into the battle with the meadow's monster at column `col` of row 8. */
    static void battleWith(int col) throws Exception {
        newGame();
        toMonster(col);
    }

    /** From the meadow's start, into the battle with its monster at column `col` of row 8. */
    static void toMonster(int col) throws Exception {
        // from below, along row 10: clear of the elder and the chest on the way (the hero's box is 7 by 14 pixels)
        walkTo(0, 4);
        walkTo(1, 10);
        walkToMiddle(0, col);
        // Walking up from row 10 reaches the monster on row 8, and the battle is map 0.
        hold(UP, 600);
        waitFor("game.mapId", 0);
    }

    /** Waits for the battle's screen state (2: a member's command wheel). */
    static void waitScreen(int state) throws Exception {
        waitFor("game.screenState", state);
        Thread.sleep(200);
    }

    /** Turns the battle's command wheel to a command (0 Strike, 1 skills, 2 items, 3 guard) and chooses it. */
    static void command(int command) throws Exception {
        // Each press of down turns the wheel by one command.
        while (number("game.wheelIndex") != command) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A number in a short[] or byte[] field of a unit reached by a path, e.g. ("game.enemies.0.stats", 3). */
    static int stat(String path, int index) throws Exception {
        Object a = get(path);
        // Tries short[] first, then byte[]; any other array is cast to int[].
        return a instanceof short[] ? ((short[]) a)[index] : a instanceof byte[] ? ((byte[]) a)[index] : ((int[]) a)[index];
    }

    /** A new game, with the sage's 100 gold. */
    static void newGameWithGold() throws Exception {
        newGame();
        goldFromSage();
    }

    /** The sage's 100 gold, north-west of the start. */
    static void goldFromSage() throws Exception {
        walkTo(1, 3);
        walkTo(0, 4);
        hold(LEFT, 300);
        waitDialog("Will you take some gold?");
        pressUntilClosed();
    }

    /** Fire, until the dialogues open one after the other are closed. */
    static void pressUntilClosed() throws Exception {
        // At most three presses, 300 ms apart, for chained dialogues.
        for (int i = 0; i < 3 && dialog() != null; i++) {
            press(FIRE);
            Thread.sleep(300);
        }
    }

    /** From the meadow's start, the way east into the village. */
    static void toVillage() throws Exception {
        walkTo(0, 2);
        walkTo(1, 15);
        // Up to 80 holds right along row 15, until the map id is no longer 1.
        for (int i = 0; i < 80 && number("game.mapId") == 1; i++) {
            hold(RIGHT, 300);
        }
    }

    /** In the village, to the counter on row 8 (the item shop), 10 (the armourer) or 12 (the smith), which opens. */
    static void toCounter(int row) throws Exception {
        walkTo(0, 5);
        walkToMiddle(1, row);
        walkTo(0, 6);
        hold(RIGHT, 300);
        waitFor("game.menu.mode", 1);
    }

    /** The potion of the meadow's chest, east of the start. */
    static void potionFromChest() throws Exception {
        walkTo(0, 7);
        hold(RIGHT, 300);
        press(FIRE);
        waitDialog("You found a potion!");
        press(FIRE);
        waitDialog(null);
    }

    /** The elder's welcome and his claws, south of the start. */
    static void clawsFromElder() throws Exception {
        walkTo(1, 7);
        hold(DOWN, 300);
        // waitDialog(null) returns the open text after up to 10 s. Fire is pressed only while a
        // dialogue stays open, at most three times.
        for (int i = 0; i < 3 && waitDialog(null) != null; i++) {
            press(FIRE);
        }
    }

    /** Mimi's attack, as the status page shows it (Unit.getPhysAttack). */
    static int physAttack() throws Exception {
        return attack("getPhysAttack");
    }

    /** Mimi's attack or magic as the status page shows it: Unit's getPhysAttack or getMagicAttack. */
    static int attack(String method) throws Exception {
        Object mimi = get("game.party.0");
        // The method is declared on Mimi's superclass and takes a unit of Mimi's own class, so
        // Mimi is passed as both receiver and argument.
        java.lang.reflect.Method attack = mimi.getClass().getSuperclass().getDeclaredMethod(method, mimi.getClass());
        attack.setAccessible(true);
        return ((Integer) attack.invoke(mimi, mimi)).intValue();
    }

    /** The strings that one paint of the canvas draws, each followed by '|'; an exception in paint reaches the caller. */
    static String drawnText() throws Exception {
        final StringBuffer sb = new StringBuffer();
        // Only drawString is recorded. Every other drawing call falls to the base Graphics.
        javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                sb.append(s).append('|');
            }
        };
        java.lang.reflect.Method paint = canvas().getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        // paint is called directly on the test's thread, not by the emulator's paint cycle.
        paint.invoke(canvas(), g);
        return sb.toString();
    }

    /** The hero's cell, column and row. */
    static int[] heroCell() throws Exception {
        byte[] attrs = (byte[]) get("game.player.attrs");
        // Column and row are kept as bytes in attrs[0] and attrs[1].
        return new int[] { attrs[0], attrs[1] };
    }

    /** A field of the canvas, or of an object reached from it by a dotted path. */
    static Object get(String path) throws Exception {
        Object o = canvas();
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            // A segment starting with a digit indexes an Object[], as in "game.party.0". Primitive
            // arrays are read through stat instead.
            o = Character.isDigit(names[i].charAt(0)) ? ((Object[]) o)[Integer.parseInt(names[i])] : field(o.getClass(), names[i]).get(o);
        }
        return o;
    }

    static int number(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** A field of an object reached from the canvas. */
    static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    /** A static field of one of the game's classes, loaded by the emulator. */
    static Object getStatic(String className, String name) throws Exception {
        // Resolved through the canvas's class loader, the one that loaded the game's classes.
        Class c = Class.forName(className, true, canvas().getClass().getClassLoader());
        return field(c, name).get(null);
    }

    static void waitFor(String path, int value) throws Exception {
        // Polls every 100 ms for up to 30 s, and counts a null canvas as not yet. A timeout does
        // not fail here; the caller's assertion reports it.
        for (int i = 0; i < 300 && (canvas() == null || number(path) != value); i++) {
            Thread.sleep(100);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // Searches from the object's class up through its superclasses, so a subclass field hides
        // a superclass field of the same name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
