/*
 * Walks the options screen. The music row flips on LEFT, RIGHT and FIRE, and the level row steps
 * through three levels. Leaving saves both settings to ATRS, and the third row opens the language
 * list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void flipsMusicCyclesTheLevelStoresThemAndOpensTheLanguageList() throws Exception {
        Phone.startToMainMenu();
        // DOWN from the first row selects the second, code 6, which opens the options.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.OPTIONS);
        // Codes -2 and -1 are the sound and level rows that Renderer builds from a label and the
        // current value.
        assertArrayEquals(new int[] {-2, -1, 26}, Phone.rows());

        assertTrue(SoundManager.isMusicEnabled());
        Phone.press(Phone.RIGHT);
        assertFalse(SoundManager.isMusicEnabled());
        Phone.press(Phone.FIRE);
        assertTrue(SoundManager.isMusicEnabled());
        Phone.press(Phone.LEFT);
        assertFalse(SoundManager.isMusicEnabled());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // LEFT steps the level back and RIGHT or FIRE step it forward, wrapping over 0 to 2: RIGHT
        // from 2 gives 0.
        assertEquals(2, GameScreen.optionLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameScreen.optionLevel);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.optionLevel);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        // Saved record: music off, level 1, language 0.
        assertArrayEquals(new byte[] {0, 1, 0}, Phone.record("ATRS"));

        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.OPTIONS);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.LANGUAGES);
        // The language list has one row per table, here codes 0 and 1.
        assertArrayEquals(new int[] {0, 1}, Phone.rows());
    }
}
