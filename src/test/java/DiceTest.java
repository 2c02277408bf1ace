/*
 * Checks the dice game with 100 gold. A bet typed as '0' then '2' is refused with a dialogue and
 * leaves the gold untouched. A bet of '1' is then accepted (sub-state 1), and FIRE rolls three
 * dice. The gold after the roll's animation depends on their total.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiceTest {

    @Test
    public void aBigBetIsRefusedOverTheMoneyAndPaysTwiceOnATotalOverTen() throws Exception {
        Phone.newGameWithGold();
        assertEquals(100, Phone.number("game.player.gold"));
        Phone.walkTo(0, 6);
        Phone.hold(Phone.RIGHT, 300);
        Phone.waitFor("game.menu.mode", 4);
        assertEquals(1, Phone.number("game.menu.menuState"));
        Phone.press('0');
        Phone.press('2');
        Phone.press(Phone.FIRE);
        assertEquals("Not enough gold.", Phone.waitDialog("Not enough gold."));
        Phone.press(Phone.FIRE);
        // The return is ignored; this only waits for the refusal to close.
        Phone.waitDialog(null);
        assertEquals(100, Phone.number("game.player.gold"));
        Phone.press(Phone.LEFT);
        Phone.press('1');
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("game.menu.subState"));
        Phone.press(Phone.FIRE);
        // Waits until the animation tick count reads 1, after which the roll values are final.
        Phone.waitFor("game.menu.animTicks", 1);
        byte[] dice = (byte[]) Phone.get("game.menu.rollValues");
        // A 100 stake doubles only above ten: dice 4, 5, 3 total 12 and leave 200 gold, while 3,
        // 3, 4 total exactly 10 and leave 0.
        assertEquals(dice[0] + dice[1] + dice[2] > 10 ? 200 : 0, Phone.number("game.player.gold"));
    }
}
