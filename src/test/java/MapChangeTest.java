import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest {

    @Test
    public void walkingOntoTheWayOutLoadsTheOtherMap() throws Exception {
        Phone.newGame();
        Phone.toVillage();
        assertEquals(2, Phone.number("game.mapId"));
        assertEquals(2, Phone.heroCell()[0]);
        assertEquals(8, Phone.heroCell()[1]);

        Phone.hold(Phone.LEFT, 1500);
        assertEquals(1, Phone.number("game.mapId"));
        assertEquals(27, Phone.heroCell()[0]);
        assertEquals(15, Phone.heroCell()[1]);
    }
}
