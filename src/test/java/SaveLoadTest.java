import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest {

    @Test
    public void aSavedGameIsContinuedFromTheTitleWhereItWas() throws Exception {
        Phone.newGame();
        Phone.potionFromChest();
        int[] cell = Phone.heroCell();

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
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);

        // lose to the dragon, back to the title
        Phone.walkTo(0, 6);
        Phone.walkTo(1, 7);
        Phone.walkTo(0, 9);
        Phone.hold(Phone.DOWN, 300);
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
        assertEquals(1, ((byte[][]) Phone.get("game.player.unitCosts"))[1][2]);
        assertEquals(70, Phone.stat("game.party.0.stats", 3));
        assertTrue("the slot's label names the party", ((String[]) Phone.getStatic("Game", "slotLabels"))[1].indexOf("Mimi") >= 0);
    }
}
