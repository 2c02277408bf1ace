import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void theMenuUsesAPotionEquipsClawsAndScrollsTheHelp() throws Exception {
        Phone.newGame();
        // the elder gives claws, the chest a potion, the slime hurts Mimi
        Phone.clawsFromElder();
        Phone.walkTo(1, 5);
        Phone.potionFromChest();

        Phone.press(Phone.SOFT_RIGHT);
        // The first soft-right opens the menu in mode 2 and the second closes it.
        assertEquals(2, Phone.number("game.menu.mode"));
        Phone.press(Phone.SOFT_RIGHT);
        // This passes when the menu is gone or its mode is back to 0.
        assertNull(Phone.get("game.menu") == null ? null : Phone.number("game.menu.mode") == 0 ? null : "open");

        // inventory: the potion on Mimi, hurt by hand for the test
        ((short[]) Phone.get("game.party.0.stats"))[3] = 20;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("game.menu.menuState"));
        assertEquals(1, ((Vector) Phone.get("game.menu.listItems")).size());
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        // 20 + 50 = 70: the potion restores 50 HP, and the item count drops to 0.
        assertEquals(70, Phone.stat("game.party.0.stats", 3));
        assertEquals(0, ((byte[][]) Phone.get("game.player.items"))[1][2]);
        // an empty tab: nothing to choose, a key does no harm
        Phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(500);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, ((Vector) Phone.get("game.menu.listItems")).size());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.number("game.menu.battleStage"));
        Phone.press(Phone.SOFT_RIGHT);

        // equipment: the claws in the weapon slot raise the attack shown on the status page
        int before = Phone.physAttack();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.number("game.menu.menuState"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.stat("game.party.0.slots.0", 0));
        assertEquals(before + 10, Phone.physAttack());
        Phone.press(Phone.SOFT_RIGHT);

        // status: Mimi's talent, Novice, becomes Hunter; the skills page lists Hunter's Pounce (7), the mastered Spark and Strike, no Fireball
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.stat("game.party.0.attrs", 60));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.stat("game.party.0.attrs", 60));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        String ids = "";
        // Each row's first byte is the skill id. The expected "7 3 1 " lists Pounce first and no
        // Fireball.
        for (Object row : (Vector) Phone.get("game.menu.listItems")) {
            ids += ((byte[]) row)[0] + " ";
        }
        assertEquals("7 3 1 ", ids);
        Phone.press(Phone.SOFT_RIGHT);

        // system: the help page scrolls
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.number("game.menu.menuState"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("game.menu.subState"));
        // The help is long enough to scroll, and one step down moves it by 1.
        assertTrue(Phone.number("scrollMax") > 0);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("scrollPos"));
    }
}
