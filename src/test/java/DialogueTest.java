/*
 * Checks the elder's two-page greeting, his different line on a second talk, and a dialogue opened
 * from the map by key '1'. Each page advances on FIRE, and the test waits for the box to close
 * before it continues.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DialogueTest {

    @Test
    public void theElderSpeaksPageByPageAndOtherwiseTheSecondTime() throws Exception {
        Phone.newGame();
        // The map's notice is read straight after the new game, before any walking.
        assertEquals("the map's own script shows its notice", "The Meadow", Phone.get("game.statusText"));
        Phone.walkTo(1, 7);
        Phone.hold(Phone.DOWN, 300);
        assertEquals("Welcome, young cat.", Phone.waitDialog("Welcome, young cat."));
        // The title is read from TextDialog's static instance, not from the canvas.
        assertEquals("Elder", Phone.field(Phone.getStatic("TextDialog", "instance"), "title"));
        Phone.press(Phone.FIRE);
        assertEquals("The meadow is yours to roam.", Phone.waitDialog("The meadow is yours to roam."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));

        // The hero still faces the elder, so holding DOWN talks again without a step.
        Phone.hold(Phone.DOWN, 300);
        assertEquals("Go east, the village waits.", Phone.waitDialog("Go east, the village waits."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));

        // This dialogue closes with SOFT_LEFT, not FIRE.
        Phone.press('1');
        assertEquals("http://localhost/", Phone.waitDialog("http://localhost/"));
        Phone.press(Phone.SOFT_LEFT);
        assertNull(Phone.waitDialog(null));
    }
}
