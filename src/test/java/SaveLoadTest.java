import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SaveLoadTest {

    @Test
    public void aSavedGameIsContinuedAfterARestartWhereItWas() throws Exception {
        // a potion bought in the village, then the walk back to the meadow, below the dragon
        Phone.newGameWithGold();
        Phone.walkTo(1, 6);
        Phone.toVillage();
        Phone.toCounter(8);
        Phone.press(Phone.FIRE);
        Phone.waitDialog("Potion\nHow many?");
        Phone.press(Phone.FIRE);
        Phone.waitDialog(null);
        Phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 80 && Phone.number("game.mapId") == 2; i++) {
            Phone.hold(Phone.LEFT, 300);
        }
        Phone.walkToMiddle(0, 9);
        Phone.walkTo(1, 10);
        int[] cell = Phone.heroCell();
        String flags = Arrays.deepToString((byte[][]) Phone.get("game.visitedFlags"));
        assertEquals(90, Phone.number("game.player.total"));

        // save from the menu's system page
        Phone.press(Phone.SOFT_RIGHT);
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
        assertTrue("the slot's label names the party", ((String[]) Phone.getStatic("Game", "slotLabels"))[1].indexOf("Mimi") >= 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);

        // lose to the dragon, back to the title
        Phone.hold(Phone.UP, 600);
        Phone.waitFor("game.mapId", 0);
        for (int i = 0; i < 600 && Phone.dialog() == null; i++) {
            if (Phone.number("game.screenState") == 2 || Phone.number("game.screenState") == 8) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        Phone.waitDialog("Game over");
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen", 1);

        // the title's exit ends the MIDlet; the phone's launcher starts it again, its record stores kept
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && gameShown(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && !gameShown(); i++) {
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
        assertEquals(cell[0], Phone.heroCell()[0]);
        assertEquals(cell[1], Phone.heroCell()[1]);
        assertEquals(90, Phone.number("game.player.total"));
        assertEquals(1, ((byte[][]) Phone.get("game.player.unitCosts"))[1][2]);
        assertEquals("the sage's experience: level 2", 2, Phone.stat("game.party.0.attrs", 5));
        assertEquals("the map flags", flags, Arrays.deepToString((byte[][]) Phone.get("game.visitedFlags")));
    }

    /** Whether the game's canvas is on the screen, not the launcher's list. */
    private static boolean gameShown() {
        try {
            return Phone.canvas().getClass().getName().equals("Canvas");
        } catch (NullPointerException e) {
            return false;
        }
    }
}
