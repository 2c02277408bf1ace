/*
 * Checks that the village collector, who counts two points for each defeated enemy, hands over a
 * potion once the tally reaches ten and never a second time. The test equips the elder's claws
 * through the pause menu, takes the sage's gold and enters the village. It asks the collector once
 * too early, then fights encounters until the records show five enemies fallen. It then asks twice
 * and reads the potion count after each answer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollectorTest {

    @Test
    public void theCollectorGivesTheFirstRewardOnceForTenPoints() throws Exception {
        // Mimi with the elder's claws equipped, at level 2 from the sage
        Phone.newGame();
        Phone.clawsFromElder();
        // Opens the menu, moves down twice, confirms three times and backs out twice, which equips
        // the claws the comment names.
        int[] keys = { Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT };
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.goldFromSage();
        Phone.walkTo(1, 6);
        Phone.toVillage();
        askCollector("Not enough points yet.");
        // two points an enemy defeated: the village's encounters (two slimes each) until five have fallen
        for (int b = 0; b < 5 && ((int[]) Phone.get("game.records"))[1] < 5; b++) {
            Phone.walkTo(1, 8);
            Phone.walkTo(0, 2);
            // Alternating down and up keeps the hero near the same spot while walking, until the
            // map switches away from the village.
            for (int i = 0; i < 40 && Phone.number("game.mapId") == 2; i++) {
                Phone.hold(i % 2 == 0 ? Phone.DOWN : Phone.UP, 1200);
            }
            // Each time the command wheel appears (state 2), command 0 is chosen and FIRE pressed;
            // the loop ends at state 10 or after 300 seconds.
            for (int i = 0; i < 3000 && Phone.number("game.screenState") < 10; i++) {
                if (Phone.number("game.screenState") == 2) {
                    Phone.command(0);
                    Phone.press(Phone.FIRE);
                }
                Thread.sleep(100);
            }
            // Presses through the screens after the battle until the map leaves 0.
            for (int i = 0; i < 30 && Phone.number("game.mapId") == 0; i++) {
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor("game.mapId", 2);
        }
        askCollector("Ten points! Take this potion.");
        assertEquals(1, ((byte[][]) Phone.get("game.player.items"))[1][2]);
        askCollector("Not enough points yet.");
        assertEquals("given once", 1, ((byte[][]) Phone.get("game.player.items"))[1][2]);
    }

    /**
     * Walks to column 4's middle, then row 5, faces up to talk, checks the text, then presses
     * FIRE, up to six times, until the dialogue closes.
     */
    private static void askCollector(String answer) throws Exception {
        Phone.walkToMiddle(0, 4);
        Phone.walkTo(1, 5);
        Phone.hold(Phone.UP, 300);
        assertEquals(answer, Phone.waitDialog(answer));
        for (int i = 0; i < 6 && Phone.dialog() != null; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
    }
}
