/*
 * On a first run music is off through the language list; soft left on the sound prompt turns it on
 * and opens the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void softLeftTurnsMusicOnAndOpensTheMainMenu() {
        Phone.start();
        Phone.waitFor(Phone.LANGUAGES);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.SOUND_PROMPT);
        assertFalse(SoundManager.isMusicEnabled());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertTrue(SoundManager.isMusicEnabled());
    }
}
