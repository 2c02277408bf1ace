/*
 * Checks the sage's gold question. SOFT_RIGHT answers no, gives nothing and leaves the question
 * open for later. FIRE answers yes, pays 100 gold and brings a level-up before his closing line.
 * Once he has given, a map flag makes him say only a refusal, and the gold stays at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuestionTest {

    @Test
    public void theSagesYesGivesGoldOnceAndNoGivesNothing() throws Exception {
        Phone.newGame();
        Phone.walkTo(1, 3);
        Phone.walkTo(0, 4);
        Phone.hold(Phone.LEFT, 300);
        assertEquals("Will you take some gold?", Phone.waitDialog("Will you take some gold?"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Maybe later, then.", Phone.waitDialog("Maybe later, then."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));
        // Answering no must leave the gold at 0.
        assertEquals(0, Phone.number("game.player.gold"));

        // The hero still faces west toward the sage, so holding LEFT asks him again.
        Phone.hold(Phone.LEFT, 300);
        assertEquals("Will you take some gold?", Phone.waitDialog("Will you take some gold?"));
        Phone.press(Phone.FIRE);
        // The level-up dialogue comes before "Spend it well.", and by then the gold is already
        // paid.
        assertEquals("&1Mimi* reached level 2!", Phone.waitDialog("&1Mimi* reached level 2!"));
        assertEquals(100, Phone.number("game.player.gold"));
        // Attribute 5 is the level read here.
        assertEquals(2, ((byte[]) Phone.get("game.party.0.attrs"))[5]);
        // level 2: strength 12 + 2, so maximum HP 14 * 5 + 2 * 10; experience 50 - 30 carried over, 60 to the next
        assertEquals(90, Phone.stat("game.party.0.stats", 5));
        assertEquals(20, Phone.stat("game.party.0.expBar", 0));
        assertEquals(60, Phone.stat("game.party.0.expBar", 1));
        Phone.press(Phone.FIRE);
        assertEquals("Spend it well.", Phone.waitDialog("Spend it well."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));

        // he gives once: the map flag turns his question into a line of his own
        Phone.hold(Phone.LEFT, 300);
        // The third talk skips the question and goes straight to this line.
        assertEquals("I have no more gold to give.", Phone.waitDialog("I have no more gold to give."));
        Phone.press(Phone.FIRE);
        assertNull(Phone.waitDialog(null));
        // Still 100: the refusal pays nothing more.
        assertEquals(100, Phone.number("game.player.gold"));
    }
}
