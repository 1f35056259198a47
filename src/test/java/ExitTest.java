/*
 * Checks the exit prompt. From the main menu, UP on the first row selects the last row, and FIRE
 * there opens the exit screen; soft right goes back with the MIDlet still alive, and soft left
 * ends it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void softRightGoesBackAndSoftLeftEndsTheMidlet() {
        Phone.startToMainMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.EXIT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertFalse(MainMidlet.destroyed);
        // After coming back from the prompt the cursor is still on the exit row, so FIRE alone
        // opens the prompt again.
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.EXIT);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MainMidlet.destroyed);
    }
}
