/*
 * Seeds ATRS as an earlier run would. Checks that music, level and language come back, and that
 * with music saved on the sound prompt still shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaterStartTest {
    /** An earlier run saved music on, level 2, the second language. */
    @Test
    public void restoresTheSettingsAndAsksForSoundWhenMusicWasOn() throws Exception {
        // The bytes are music on or off, level and language, in that order.
        Phone.startAfterEarlierRun(new byte[] {1, 2, 1});
        Phone.waitFor(Phone.SOUND_PROMPT);
        assertTrue(SoundManager.isMusicEnabled());
        assertEquals(2, GameScreen.optionLevel);
        assertEquals("Jogar", Phone.text(3));
        // Soft right declines the prompt, which turns the restored music off.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertFalse(SoundManager.isMusicEnabled());
    }
}
