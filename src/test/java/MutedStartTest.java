/*
 * Seeds ATRS with music off and checks that startup skips the sound prompt and restores level 1
 * and the first language, whose code 3 reads Play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MutedStartTest {
    /** An earlier run saved music off, level 1, the first language. */
    @Test
    public void goesStraightToTheMainMenuWhenMusicWasOff() throws Exception {
        Phone.startAfterEarlierRun(new byte[] {0, 1, 0});
        Phone.waitFor(Phone.MAIN_MENU);
        assertFalse(SoundManager.isMusicEnabled());
        assertEquals(1, GameScreen.optionLevel);
        assertEquals("Play", Phone.text(3));
    }
}
