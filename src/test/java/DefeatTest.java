/*
 * Checks that losing a battle ends the game and leads back to a working title screen. The battle
 * runs by pressing FIRE whenever the screen state is 2 or 8, for up to sixty seconds, until a
 * dialogue opens. After "Game over" the screen returns to 1, and a new game starts on the meadow
 * at cell (5,5).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {

    @Test
    public void losingToTheDragonShowsGameOverAndTheTitleWhereANewGameStarts() throws Exception {
        // battleWith starts its own new game, so no setup comes first.
        Phone.battleWith(9);
        for (int i = 0; i < 600 && Phone.dialog() == null; i++) {
            if (Phone.number("game.screenState") == 2 || Phone.number("game.screenState") == 8) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals("Game over", Phone.waitDialog("Game over"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen", 1);
        assertEquals(1, Phone.number("screen"));
        Phone.newGame();
        assertEquals("the meadow", 1, Phone.number("game.mapId"));
        assertEquals(5, Phone.heroCell()[0]);
        assertEquals(5, Phone.heroCell()[1]);
        Phone.hold(Phone.RIGHT, 400);
        // The new game must still take input, not just show the map.
        assertTrue("the hero walks", Phone.heroCell()[0] > 5);
    }
}
