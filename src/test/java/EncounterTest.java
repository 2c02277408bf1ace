/*
 * Walks in the village, alternating down and up in 1.2-second holds (up to forty), until the map
 * changes to the battle map 0. It then waits for the command wheel and checks that a second enemy
 * slot is filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EncounterTest {

    @Test
    public void walkingInTheVillageMeetsMonsters() throws Exception {
        Phone.newGame();
        Phone.toVillage();
        assertEquals(2, Phone.number("game.mapId"));
        for (int i = 0; i < 40 && Phone.number("game.mapId") == 2; i++) {
            Phone.hold(i % 2 == 0 ? Phone.DOWN : Phone.UP, 1200);
        }
        assertEquals(0, Phone.number("game.mapId"));
        Phone.waitScreen(2);
        assertNotNull("layout 3: two slimes", Phone.get("game.enemies.1"));
    }
}
