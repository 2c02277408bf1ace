/*
 * Checks that the cups game takes the whole 100-gold stake and pays it back threefold for the
 * right cup. The stake is confirmed with FIRE, then the test waits up to ten seconds for the cups
 * to become active. It reads the game's coin field and picks cup '1'.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupsTest {

    @Test
    public void theCupsPayThreeTimesTheStakeForTheRightCup() throws Exception {
        Phone.newGameWithGold();
        assertEquals(100, Phone.number("game.player.gold"));
        Phone.walkTo(1, 6);
        Phone.walkTo(0, 1);
        Phone.hold(Phone.DOWN, 300);
        Phone.waitFor("game.menu.mode", 4);
        assertEquals(0, Phone.number("game.menu.menuState"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("game.player.gold"));
        for (int i = 0; i < 100 && !(Boolean) Phone.get("game.menu.orbsActive"); i++) {
            Thread.sleep(100);
        }
        int coin = Phone.number("game.menu.coin");
        Phone.press('1');
        // Cup '1' wins only when coin is 0: 3 × 100 = 300 gold, otherwise nothing.
        assertEquals(coin == 0 ? 300 : 0, Phone.number("game.player.gold"));
        assertEquals(coin == 0 ? "You win 300" : "You lose.", Phone.get("game.menu.rollPrompt"));
    }
}
