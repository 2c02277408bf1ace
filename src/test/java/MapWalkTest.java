/*
 * Checks a new game's first map: the hero starts at (5,5) and is in the draw list. A first tap
 * only turns him, and held keys walk him until a wall stops him. The camera scrolls with him and
 * stops at the map's edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MapWalkTest {

    @Test
    public void newGameEntersTheFirstMapAndWalksItsCellsUpToTheWalls() throws Exception {
        Phone.newGame();
        assertEquals(4, Phone.number("screen"));
        assertEquals(5, Phone.heroCell()[0]);
        assertEquals(5, Phone.heroCell()[1]);
        assertTrue(((Vector) Phone.get("game.drawList")).contains(Phone.get("game.player")));

        // a first tap turns the hero to face left, holding the key walks
        Phone.press(Phone.LEFT);
        // Attribute 9 reads 3 after the tap left, before any step is taken.
        assertEquals(3, ((byte[]) Phone.get("game.player.attrs"))[9]);
        Phone.hold(Phone.LEFT, 2000);
        assertEquals(1, Phone.heroCell()[0]);
        // A further half-second hold must leave the column at 1.
        Phone.hold(Phone.LEFT, 500);
        assertEquals("the wall at column 0 stops the hero", 1, Phone.heroCell()[0]);

        Phone.hold(Phone.UP, 2000);
        assertEquals(1, Phone.heroCell()[1]);

        // the camera follows, then stops at the map's edge
        Phone.hold(Phone.RIGHT, 3000);
        assertTrue(Phone.heroCell()[0] > 10);
        short[] view = (short[]) Phone.get("game.viewInfo");
        // A negative offset shows the view has scrolled left to follow the hero.
        assertTrue(view[6] < 0);
        Phone.hold(Phone.RIGHT, 6000);
        assertEquals(28, Phone.heroCell()[0]);
        // With 16-pixel cells, 30 columns are 480 pixels, so the offset stops at 240 − 480 = −240.
        assertEquals(240 - 30 * 16, ((short[]) Phone.get("game.viewInfo"))[6]);
    }
}
