/*
 * Starts a new game and finds the figure whose attribute byte 8 is 7. It walks the hero next to it
 * and holds DOWN, then samples the figure's byte 0 every 100 ms to check that it reaches 6 and
 * comes back to 3. Input must unlock within 2 s, and the hero's second coordinate stays at 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class WalkerTest {

    @Test
    public void theMoleWalksItsRouteAndBack() throws Exception {
        Phone.newGame();
        Object mole = null;
        Vector npcs = (Vector) Phone.get("game.npcs");
        for (int i = 0; i < npcs.size(); i++) {
            if (((byte[]) Phone.field(npcs.elementAt(i), "attrs"))[8] == 7) {
                mole = npcs.elementAt(i);
            }
        }
        Phone.walkTo(0, 3);
        Phone.walkTo(1, 10);
        Phone.hold(Phone.DOWN, 300);
        int farthest = 0;
        // At most 100 samples, stopping early only once 6 has been the running maximum and byte 0
        // is back at 3.
        for (int i = 0; i < 100 && !(farthest == 6 && ((byte[]) Phone.field(mole, "attrs"))[0] == 3); i++) {
            farthest = Math.max(farthest, ((byte[]) Phone.field(mole, "attrs"))[0]);
            Thread.sleep(100);
        }
        assertEquals(6, farthest);
        assertEquals(3, ((byte[]) Phone.field(mole, "attrs"))[0]);
        // Waits at most 20 × 100 ms for the walk to unlock input.
        for (int i = 0; i < 20 && (Boolean) Phone.get("game.inputLocked"); i++) {
            Thread.sleep(100);
        }
        assertTrue("the walk ends and gives the keys back", !(Boolean) Phone.get("game.inputLocked"));
        Thread.sleep(500);
        assertEquals("the hero stays where it bumped the mole, its key up", 10, Phone.heroCell()[1]);
    }
}
