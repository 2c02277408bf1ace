/*
 * Fights slime 7 with a single member. It guards until the slime hits first, then attacks each
 * turn and checks every blow against the damage formula; after the victory it checks the gold, the
 * experience and the return to the same map cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void attacksHurtByTheComputedDamageAndVictoryPaysAndReturnsToTheMap() throws Exception {
        Phone.battleWith(7);
        int[] cell = Phone.heroCell();
        assertEquals("one member stands in the middle of the party's side", 4, Phone.stat("game.party.0.stats", 13));
        assertEquals(12, Phone.stat("game.enemies.0.stats", 3));
        // the slime acts by itself: Mimi guards until it has hit her
        for (int i = 0; i < 300 && Phone.stat("game.party.0.stats", 3) == 70; i++) {
            if (Phone.number("game.screenState") == 2) {
                Phone.command(3);
            }
            Thread.sleep(100);
        }
        assertTrue("the slime hit back by itself", Phone.stat("game.party.0.stats", 3) < 70);
        // Each turn waits for the wheel and picks command 0, which must lead to screen 8, where
        // fire confirms; then it waits for the slime's HP to change.
        while (Phone.number("game.screenState") < 10) {
            Phone.waitScreen(2);
            if (Phone.number("game.screenState") != 2) {
                continue;
            }
            int before = Phone.stat("game.enemies.0.stats", 3);
            Phone.command(0);
            assertEquals(8, Phone.number("game.screenState"));
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 40 && Phone.stat("game.enemies.0.stats", 3) == before; i++) {
                Thread.sleep(100);
            }
            // Strike (power 20) from Mimi (strength 12) on a level 1 slime (no defence): 26 * (26..40) / 100, doubled on a critical;
            // 0 when it misses (the hit chance: 90 % at equal speed)
            int damage = before - Phone.stat("game.enemies.0.stats", 3);
            // Worked bounds: 26 * 26 / 100 = 6 and 26 * 40 / 100 = 10, or 12 to 20 when doubled.
            // damage == before accepts a blow that brings the HP to 0, whatever its roll.
            assertTrue("damage " + damage, damage >= 6 && damage <= 10 || damage >= 12 && damage <= 20 || damage == before || damage == 0);
            for (int i = 0; i < 300 && Phone.number("game.screenState") != 2 && Phone.number("game.screenState") < 10; i++) {
                Thread.sleep(100);
            }
        }
        // Fire is pressed through the victory screens until the map changes from 0.
        for (int i = 0; i < 30 && Phone.number("game.mapId") == 0; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("game.mapId", 1);
        assertEquals(1, Phone.number("game.mapId"));
        // tallyRewards has by now put these into the purse and into the only member's expBar.
        assertEquals("slime: 5 gold a level", 5, Phone.number("game.player.gold"));
        assertEquals("slime: 6 experience a level", 6, Phone.stat("game.party.0.expBar", 0));
        assertEquals("back where the hero stood", cell[0], Phone.heroCell()[0]);
        assertEquals(cell[1], Phone.heroCell()[1]);
        assertFalse((Boolean) Phone.get("game.victory"));
    }
}
