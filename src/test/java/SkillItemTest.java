/*
 * Starts a new game, takes the chest's potion and walks south into a fight, then checks that the
 * potion heals and that Fireball costs 5 magic. The first party member must be hurt below 70
 * first, so the heal can be seen: at 40 health, min(70, 40 + 50) = 70.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillItemTest {

    @Test
    public void aSkillCostsMagicAndAPotionHeals() throws Exception {
        Phone.newGame();
        Phone.potionFromChest();
        Phone.walkTo(1, 7);
        Phone.hold(Phone.DOWN, 300);
        Phone.waitFor("game.mapId", 0);

        // guard until the slime has hurt Mimi, then the potion
        for (int i = 0; i < 300 && (Phone.number("game.screenState") != 2 || Phone.stat("game.party.0.stats", 3) == 70); i++) {
            if (Phone.number("game.screenState") == 2) {
                Phone.command(3);
            }
            Thread.sleep(100);
        }
        int hp = Phone.stat("game.party.0.stats", 3);
        assertTrue(hp < 70);
        Phone.command(2);
        assertEquals(5, Phone.number("game.screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.number("game.screenState"));
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        // The cap at 70 covers a hit smaller than 50, where the full heal would pass the maximum.
        assertEquals(Math.min(70, hp + 50), Phone.stat("game.party.0.stats", 3));
        // The single potion is used up, so its count drops to zero.
        assertEquals(0, ((byte[][]) Phone.get("game.player.items"))[1][2]);

        // Fireball: level 1, magic cost 5
        Phone.waitScreen(2);
        Phone.command(1);
        assertEquals(4, Phone.number("game.screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.number("game.screenState"));
        int mp = Phone.stat("game.party.0.stats", 4);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        // Stat 4 of the first member falls by exactly the skill's cost of 5.
        assertEquals(mp - 5, Phone.stat("game.party.0.stats", 4));
    }
}
