import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest {

    @Test
    public void losingToTheDragonShowsGameOverAndTheTitle() throws Exception {
        Phone.battleWith(9);
        for (int i = 0; i < 600 && Phone.dialog() == null; i++) {
            if (Phone.number("game.screenState") == 2 || Phone.number("game.screenState") == 8) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        assertEquals("Game over", Phone.waitDialog("Game over"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen", 1);
        assertEquals(1, Phone.number("screen"));
    }
}
