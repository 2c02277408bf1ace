import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MapChangeTest {

    @Test
    public void walkingOntoTheWayOutLoadsTheOtherMap() throws Exception {
        Phone.newGame();
        for (int i = 0; i < 40 && Phone.heroCell()[1] < 15; i++) {
            Phone.hold(Phone.DOWN, 140);
        }
        for (int i = 0; i < 80 && Phone.number("game.mapId") == 1; i++) {
            Phone.hold(Phone.RIGHT, 300);
        }
        assertEquals(2, Phone.number("game.mapId"));
        assertEquals(2, Phone.heroCell()[0]);
        assertEquals(8, Phone.heroCell()[1]);

        Phone.hold(Phone.LEFT, 1500);
        assertEquals(1, Phone.number("game.mapId"));
        assertEquals(27, Phone.heroCell()[0]);
        assertEquals(15, Phone.heroCell()[1]);
    }
}
