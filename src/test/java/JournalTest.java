import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class JournalTest {

    /** The journal's tab (the menu's fifth line): its one entry, [done, id], and the completion shown. */
    private static byte[] journal() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        // Four steps down reach the menu's fifth line, the journal (menu state 5).
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.number("game.menu.menuState"));
        byte[] entry = (byte[]) ((Vector) Phone.get("game.menu.listItems")).elementAt(0);
        // resourceTable[2] holds the entry titles, indexed by the entry's id.
        assertEquals("A potion for the kitten", ((String[][]) Phone.get("resourceTable"))[2][entry[1]]);
        // Two soft-right presses close the tab and then the menu, so the map can be walked again.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        return new byte[] { entry[0], entry[1], (byte) Phone.number("game.progressPercent") };
    }

    @Test
    public void theMotherOpensTheEntryAndTheKittensQuestionWantsThePotionAndClosesIt() throws Exception {
        Phone.newGame();
        // the mother, east of the start, opens the entry; the way east at a height of 106 to 118 keeps clear of the chest
        // at (8,5) and of the elder and the monsters on row 8: it is reached down column 3, where a long step bumps no one
        Phone.walkToMiddle(0, 3);
        Phone.walkToPixels(1, 106, 118);
        Phone.walkToMiddle(0, 9);
        Phone.walkToMiddle(1, 6);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("My kitten is ill, help her!", Phone.waitDialog("My kitten is ill, help her!"));
        Phone.pressUntilClosed();
        // After the mother's lines there is one entry, id 0, not done, and the completion is 0%.
        assertArrayEquals(new byte[] { 0, 0, 0 }, journal());

        // the kitten, north of her, without the potion: no question, the no branch
        Phone.walkTo(1, 5);
        // Column 9 and row 4 put the hero west of the kitten, level with her.
        Phone.walkToMiddle(0, 9);
        Phone.walkToMiddle(1, 4);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("Mew... I feel ill.", Phone.waitDialog("Mew... I feel ill."));
        Phone.pressUntilClosed();
        // the chest's potion, from its east side, and back to the kitten
        Phone.walkToMiddle(1, 5);
        // Facing left from row 5 turns the hero toward the chest; fire then opens it.
        Phone.hold(Phone.LEFT, 300);
        Phone.press(Phone.FIRE);
        assertEquals("You found a potion!", Phone.waitDialog("You found a potion!"));
        Phone.pressUntilClosed();
        Phone.walkToMiddle(1, 4);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("Give the kitten your potion?", Phone.waitDialog("Give the kitten your potion?"));
        // Fire answers yes to the question.
        Phone.press(Phone.FIRE);
        assertEquals("Purr... thank you!", Phone.waitDialog("Purr... thank you!"));
        Phone.pressUntilClosed();
        assertNull(Phone.waitDialog(null));
        // The potion is given away, so its count drops to 0.
        assertEquals(0, ((byte[][]) Phone.get("game.player.items"))[1][2]);
        // The entry is now done and the completion is 100%.
        assertArrayEquals(new byte[] { 1, 0, 100 }, journal());
    }
}
