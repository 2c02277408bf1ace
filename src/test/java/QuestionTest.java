import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuestionTest {

    @Test
    public void theSagesYesGivesGoldAndNoGivesNothing() throws Exception {
        Phone.newGame();
        Phone.walkTo(1, 3);
        Phone.walkTo(0, 4);
        Phone.hold(Phone.LEFT, 300);
        assertEquals("Will you take some gold?", Phone.waitDialog("Will you take some gold?"));
        Phone.press(Phone.FIRE);
        assertEquals("&1Mimi* reached level 2!", Phone.waitDialog("&1Mimi* reached level 2!"));
        assertEquals(100, Phone.number("game.player.total"));
        assertEquals(2, ((byte[]) Phone.get("game.party.0.attrs"))[5]);
        Phone.press(Phone.FIRE);
        assertEquals("Spend it well.", Phone.waitDialog("Spend it well."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));

        Phone.hold(Phone.LEFT, 300);
        assertEquals("Will you take some gold?", Phone.waitDialog("Will you take some gold?"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Maybe later, then.", Phone.waitDialog("Maybe later, then."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));
        assertEquals(100, Phone.number("game.player.total"));
    }
}
