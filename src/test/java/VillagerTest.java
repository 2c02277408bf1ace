/*
 * Starts a new game, finds the villager whose attribute byte 8 is 1 and copies its stats. It then
 * polls every 100 ms for up to 15 s, with no key pressed, until one of its first two stats differs
 * from the copy.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class VillagerTest {

    @Test
    public void aVillagerWandersByItself() throws Exception {
        Phone.newGame();
        Vector npcs = (Vector) Phone.get("game.npcs");
        Object cat = null;
        for (int i = 0; i < npcs.size(); i++) {
            if (((byte[]) Phone.field(npcs.elementAt(i), "attrs"))[8] == 1) {
                cat = npcs.elementAt(i);
            }
        }
        // Cloned so that the snapshot keeps the starting values even if the live array is updated
        // in place.
        short[] start = (short[]) ((short[]) Phone.field(cat, "stats")).clone();
        boolean moved = false;
        for (int i = 0; i < 150 && !moved; i++) {
            Thread.sleep(100);
            short[] now = (short[]) Phone.field(cat, "stats");
            moved = now[0] != start[0] || now[1] != start[1];
        }
        assertTrue(moved);
    }
}
