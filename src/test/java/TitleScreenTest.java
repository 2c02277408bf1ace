/*
 * Launches the app and checks the title screen's starting fields, its cursor and two of its
 * entries. The cursor wraps: from 1, two UPs give 5, so six entries run 0 to 5. FIRE on entry 3
 * opens screen 2 and FIRE there returns, while FIRE on entry 5 ends the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TitleScreenTest {

    @Test
    public void startsOnTheTitleScreenAndAnswersKeys() throws Exception {
        Phone.start();
        assertEquals(1, Phone.number("screen"));
        assertEquals("CatMID", Phone.get("title"));
        assertEquals("http://localhost/", Phone.get("url"));
        assertEquals(0, Phone.number("titleCursor"));

        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("titleCursor"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // 1 → 0 → 5, since UP from the first entry jumps to the last.
        assertEquals(5, Phone.number("titleCursor"));

        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(3, Phone.number("titleCursor"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("screen"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("screen"));

        // Loaded through the canvas's own class loader, so that its static instance field is the
        // one the running app set.
        Class midlet = Phone.canvas().getClass().getClassLoader().loadClass("CatMID");
        assertNotNull(midlet.getField("instance").get(null));
        // From 3, two DOWNs reach 5, and FIRE there clears instance, checked after 500 ms.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertNull(midlet.getField("instance").get(null));
    }
}
