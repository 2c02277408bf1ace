/*
 * Turns on the automatic battle from the pause menu's system options, then meets a slime and waits
 * up to a minute for the victory screen (10). It fails if the command wheel (screen 2) ever opens,
 * and checks that the slime's HP reached 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoBattleTest {

    @Test
    public void withTheOptionOnTheSlimeIsFoughtToItsEndWithoutAKey() throws Exception {
        Phone.newGame();
        // menu > System > Options: fire turns the automatic battle on; then back out of the menu
        Phone.press(Phone.SOFT_RIGHT);
        // Five downs take partyCursor from row 0 to row 5, which opens page 6, the system page;
        // the three fires open it, enter the options and toggle autoMode.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.getStatic("Game", "autoMode"));
        // Three backs leave the options, then the system page, then close the menu.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.toMonster(7);
        assertEquals(0, Phone.number("game.mapId"));
        for (int i = 0; i < 600 && Phone.number("game.screenState") < 10; i++) {
            assertTrue("the wheel opened", Phone.number("game.screenState") != 2);
            Thread.sleep(100);
        }
        assertEquals("the victory's rewards", 10, Phone.number("game.screenState"));
        assertEquals(0, Phone.stat("game.enemies.0.stats", 3));
    }
}
