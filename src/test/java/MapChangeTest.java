/*
 * Checks moving between the meadow and the village through their ways out, on foot and riding the
 * groom's horse. The first test crosses from the village back to the meadow and checks the arrival
 * cell. The second takes the horse, whose ride shows as 12 in the hero's attribute 22, and rides
 * out and back. It then returns the horse, resetting that value to 6 and vehicleMode to 0, and
 * leaves on foot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest {

    @Test
    public void walkingOntoTheWayOutLoadsTheOtherMap() throws Exception {
        Phone.newGame();
        Phone.toVillage();
        assertEquals(2, Phone.number("game.mapId"));
        // The village's arrival cell is (2,8), checked before walking back.
        assertEquals(2, Phone.heroCell()[0]);
        assertEquals(8, Phone.heroCell()[1]);

        Phone.hold(Phone.LEFT, 1500);
        assertEquals(1, Phone.number("game.mapId"));
        // The meadow's arrival cell is (27,15), beside its way east.
        assertEquals(27, Phone.heroCell()[0]);
        assertEquals(15, Phone.heroCell()[1]);
    }

    @Test
    public void theGroomsHorseRidesOutAndBackAndIsLeftWithHim() throws Exception {
        Phone.newGame();
        Phone.toVillage();
        Phone.walkTo(1, 13);
        Phone.walkTo(0, 8);
        // below the groom at x 142: riding 12 px a step from there, the step before the way out ends at x 34,
        // and the next one's box (15..29) holds the way out's centre (24) and touches the wall
        Phone.walkToPixels(0, 139, 143);
        Phone.hold(Phone.UP, 400);
        Phone.waitDialog("Take my horse, it is faster.");
        Phone.pressUntilClosed();
        // Attribute 22 is the 12 pixels a step that the comment above relies on.
        assertEquals(12, Phone.stat("game.player.attrs", 22));

        Phone.walkTo(0, 3);
        Phone.walkToMiddle(1, 8);
        Phone.hold(Phone.LEFT, 1500);
        assertEquals("the village's way out, riding", 1, Phone.number("game.mapId"));
        // From the meadow's arrival cell, one second right reaches its way out back into the
        // village.
        Phone.hold(Phone.RIGHT, 1000);
        assertEquals("the meadow's way out, riding", 2, Phone.number("game.mapId"));

        Phone.walkTo(1, 13);
        Phone.walkTo(0, 8);
        Phone.hold(Phone.UP, 400);
        Phone.waitDialog("I will keep the horse for you.");
        Phone.pressUntilClosed();
        assertEquals(0, ((Number) Phone.getStatic("Game", "vehicleMode")).intValue());
        // Back to 6, half the riding value, once the groom keeps the horse.
        assertEquals(6, Phone.stat("game.player.attrs", 22));
        Phone.walkTo(0, 3);
        Phone.walkToMiddle(1, 8);
        // On foot the walk left is given 2000 ms, against 1500 ms when riding.
        Phone.hold(Phone.LEFT, 2000);
        assertEquals("on foot", 1, Phone.number("game.mapId"));
    }
}
