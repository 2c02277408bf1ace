/*
 * Opens the pause menu, moves up one line and confirms, expecting menu state 8, then paints the
 * canvas once and checks that the five command names are drawn in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandsPageTest {

    @Test
    public void theCommandsPageNamesTheFiveCommands() throws Exception {
        Phone.newGame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.number("game.menu.menuState"));
        String drawn = Phone.drawnText();
        assertTrue(drawn, drawn.indexOf("Attack|Skill|Item|Guard|Flee|") >= 0);
    }
}
