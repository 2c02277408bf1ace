/*
 * Walks to the chest and opens it for a potion, then closes the dialog and finds one potion
 * counted in items[1][2]. Opening the chest again says it is empty, and the count stays at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChestTest {

    @Test
    public void theChestGivesItsPotionOnce() throws Exception {
        Phone.newGame();
        Phone.walkTo(0, 7);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(7, Phone.heroCell()[0]);
        Phone.press(Phone.FIRE);
        assertEquals("You found a potion!", Phone.waitDialog("You found a potion!"));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));
        byte[][] items = (byte[][]) Phone.get("game.player.items");
        assertEquals(1, items[1][2]);

        // A second fire on the same chest.
        Phone.press(Phone.FIRE);
        assertEquals("The chest is empty.", Phone.waitDialog("The chest is empty."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));
        assertEquals(1, ((byte[][]) Phone.get("game.player.items"))[1][2]);
    }
}
