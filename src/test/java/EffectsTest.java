/*
 * Talks to the wizard and watches each visual effect of his spell come and go. Every 50 ms, for up
 * to 25 seconds, the renderer's fields are sampled until the status text says the spell is over.
 * Each effect only has to be seen once, so the flags are latched with or-assignments. Afterwards
 * every effect must be off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EffectsTest {

    @Test
    public void theWizardsSpellShowsEachEffectAndEndsThem() throws Exception {
        Phone.newGame();
        Phone.walkTo(1, 2);
        Phone.walkTo(0, 9);
        Phone.hold(Phone.RIGHT, 300);
        // Latching makes a short-lived effect count as long as one 50 ms sample catches it.
        boolean bars = false, flash = false, rain = false, curtain = false, black = false;
        for (int i = 0; i < 500 && !"The spell is over.".equals(Phone.get("game.statusText")); i++) {
            bars |= Phone.number("game.mapRenderer.barHeight") > 0;
            flash |= (Boolean) Phone.get("game.mapRenderer.flashActive");
            rain |= (Boolean) Phone.get("game.weatherEnabled");
            curtain |= Phone.number("game.mapRenderer.wipeHeight") > 0;
            // The darkness is detected by its dialogue text rather than a renderer field.
            black |= "The sky went dark...".equals(Phone.dialog());
            Thread.sleep(50);
        }
        assertTrue(bars && flash && rain && curtain && black);
        assertEquals("The spell is over.", Phone.get("game.statusText"));
        // Once the spell is over, the bars, flash, rain and wipe must all be off, not merely past
        // their peak.
        assertFalse((Boolean) Phone.get("game.mapRenderer.letterbox"));
        assertEquals(0, Phone.number("game.mapRenderer.barHeight"));
        assertFalse((Boolean) Phone.get("game.mapRenderer.flashActive"));
        assertFalse((Boolean) Phone.get("game.weatherEnabled"));
        assertFalse((Boolean) Phone.get("game.mapRenderer.wipeActive"));
    }
}
