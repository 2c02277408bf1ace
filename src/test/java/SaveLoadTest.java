import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SaveLoadTest {

    @Test
    public void aSavedGameIsContinuedAfterARestartWhereItWas() throws Exception {
        // a potion bought in the village, then the walk back to the meadow
        Phone.newGameWithGold();
        Phone.walkTo(1, 6);
        Phone.toVillage();
        Phone.toCounter(8);
        Phone.press(Phone.FIRE);
        // Fire on the potion asks how many, and a second fire buys one.
        Phone.waitDialog("Potion\nHow many?");
        Phone.press(Phone.FIRE);
        Phone.waitDialog(null);
        // Soft-right closes the shop, and the hero walks left until the map is no longer 2.
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 80 && Phone.number("game.mapId") == 2; i++) {
            Phone.hold(Phone.LEFT, 300);
        }
        Thread.sleep(500);
        int[] cell = Phone.heroCell();
        String flags = Arrays.deepToString((byte[][]) Phone.get("game.mapFlags"));
        // One potion bought for 10 gold: 100 − 10 = 90.
        assertEquals(90, Phone.number("game.player.gold"));

        // save from the menu's system page
        Phone.press(Phone.SOFT_RIGHT);
        // Five steps down reach the system page (menu state 6), and three more reach its save
        // line.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.number("game.menu.menuState"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("Saved.", Phone.get("game.statusText"));
        // Slot 1's label is updated as soon as the game is saved.
        assertTrue("the slot's label names the party", ((String[]) Phone.getStatic("Game", "slotLabels"))[1].indexOf("Mimi") >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);

        // the phone ends the MIDlet (as the title's Exit does); its launcher starts it again, the record stores kept
        Phone.canvas().getClass().getClassLoader().loadClass("CatMID").getMethod("exitApp").invoke(null);
        // Waits up to 5 s for the launcher's List. Fire then starts the MIDlet again, and the
        // canvas is awaited up to 10 s.
        for (int i = 0; i < 50 && !shown().endsWith(".List"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && !shown().equals("Canvas"); i++) {
            Thread.sleep(100);
        }
        Phone.waitFor("screen", 1);

        // continue: an empty slot is refused, the saved one loads
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.number("screen"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.number("screen"));
        assertEquals("That slot is empty.", Phone.get("game.statusText"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen", 4);
        assertEquals(4, Phone.number("screen"));
        assertEquals(1, Phone.number("game.mapId"));
        // Cell, gold, potion, level and map flags must all match what was read before the save.
        assertEquals(cell[0], Phone.heroCell()[0]);
        assertEquals(cell[1], Phone.heroCell()[1]);
        assertEquals(90, Phone.number("game.player.gold"));
        assertEquals(1, ((byte[][]) Phone.get("game.player.items"))[1][2]);
        assertEquals("the sage's experience: level 2", 2, Phone.stat("game.party.0.attrs", 5));
        assertEquals("the map flags", flags, Arrays.deepToString((byte[][]) Phone.get("game.mapFlags")));
    }

    /** The class of what is on the screen: the game's canvas, the launcher's list, or nothing. */
    private static String shown() {
        // canvas() throws a NullPointerException while no MIDlet is shown, which is reported here
        // as "".
        try {
            return Phone.canvas().getClass().getName();
        } catch (NullPointerException e) {
            return "";
        }
    }
}
