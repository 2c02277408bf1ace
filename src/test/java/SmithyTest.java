import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmithyTest {

    @Test
    public void aRubySetIntoTheClawsSocketRaisesTheAttack() throws Exception {
        Phone.newGame();
        // claws from the elder, equipped; 100 gold from the sage
        Phone.clawsFromElder();
        // Opens the menu and equips the claws held in the inventory into the weapon slot.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.stat("game.party.0.slots.0", 0));
        Phone.goldFromSage();
        // a ruby from the village's shop
        Phone.walkTo(1, 6);
        Phone.toVillage();
        Phone.toCounter(8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog("Ruby\nHow many?");
        Phone.press(Phone.FIRE);
        Phone.waitDialog(null);
        // One ruby costs 30, as 100 - 30 = 70.
        assertEquals(70, Phone.number("game.player.gold"));
        Phone.press(Phone.SOFT_RIGHT);

        // the smith: gems, the weapon's slot, its first socket, the ruby
        int before = Phone.physAttack();
        Phone.toCounter(12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.number("game.menu.stepState"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The weapon's socket bytes now hold the ruby, and the ruby's count drops to 0 below.
        assertEquals(6, Phone.stat("game.party.0.slots.0", 5));
        assertEquals(2, Phone.stat("game.party.0.slots.0", 11));
        assertEquals(0, ((byte[][]) Phone.get("game.player.items"))[2][2]);
        // The ruby adds 50 % with integer division, e.g. 21 becomes 31.
        assertEquals(before * 150 / 100, Phone.physAttack());

        // a charm's sockets (slot 3) add their own strengths, 20 % to the attack, 100 % to the magic; no charm
        // is sold, so its sockets are set by hand, as the smith sets them
        byte[] charm = ((byte[][]) Phone.get("game.party.0.slots"))[3];
        int magic = Phone.attack("getMagicAttack");
        // Each charm socket is a kind byte followed by its percent.
        charm[5] = 6;
        charm[6] = 20;
        charm[7] = 7;
        charm[8] = 100;
        // Percents add rather than multiply: 150 + 20 = 170 %, so 20 gives 34, not 36.
        assertEquals(before * 170 / 100, Phone.physAttack());
        assertEquals(magic * 2, Phone.attack("getMagicAttack"));
    }
}
