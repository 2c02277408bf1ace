/*
 * Plays a new game up to the village shop by simulated key presses and checks gold, items and
 * equipment after each trade, read back through Phone's lookups of the running game's fields. The
 * sage's 100 gold must come before the shop, because every later amount is counted from it. Buying
 * two potions at 10 takes the gold to 80. The armourer refuses claws priced at 500 and leaves the
 * gold and the single equipped piece unchanged, and selling that piece then adds 50, giving 130.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    @Test
    public void buyingTakesThePriceTimesTheCountAndSellingGivesATenth() throws Exception {
        Phone.newGame();
        // claws from the elder, 100 gold from the sage
        Phone.clawsFromElder();
        Phone.goldFromSage();
        assertEquals(100, Phone.number("game.player.gold"));
        // to the village's item shop
        Phone.walkTo(1, 6);
        Phone.toVillage();
        Phone.toCounter(8);

        // two potions at 10
        Phone.press(Phone.FIRE);
        Phone.waitDialog("Potion\nHow many?");
        // One UP sets the count to two, so 2 × 10 is taken: 100 − 20 = 80.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(null);
        assertEquals(80, Phone.number("game.player.gold"));
        // Row 1, column 2 of the item table holds the potion count, which the purchase sets to 2.
        assertEquals(2, ((byte[][]) Phone.get("game.player.items"))[1][2]);
        Phone.press(Phone.SOFT_RIGHT);

        // the armourer: claws at 500 are refused, the elder's claws sell for 50
        Phone.toCounter(10);
        Phone.press(Phone.FIRE);
        assertEquals("Not enough gold.", Phone.waitDialog("Not enough gold."));
        Phone.press(Phone.FIRE);
        Phone.waitDialog(null);
        assertEquals(80, Phone.number("game.player.gold"));
        assertEquals(1, ((java.util.Vector) Phone.get("game.player.equipment")).size());
        Phone.press(Phone.RIGHT);
        assertEquals("the selling tab", 1, Phone.number("game.menu.stepState"));
        // Tries the sale at most three times while the gold is still 80, reopening the sell dialog
        // when none is showing; the loop ends once 80 + 50 = 130 is reached.
        for (int i = 0; i < 3 && Phone.number("game.player.gold") == 80; i++) {
            if (Phone.dialog() == null) {
                Phone.press(Phone.FIRE);
                Phone.waitDialog("Claws - Sell it for 50");
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertEquals(130, Phone.number("game.player.gold"));
        assertEquals(0, ((java.util.Vector) Phone.get("game.player.equipment")).size());
    }
}
