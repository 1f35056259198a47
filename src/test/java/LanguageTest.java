/*
 * Picks the second row of the first-run language list. Checks that the choice is saved as the
 * third byte of record store ATRS and that its text table replaces the first one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void pickingTheSecondLanguageStoresItAndLoadsItsTable() throws Exception {
        Phone.start();
        Phone.waitFor(Phone.LANGUAGES);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.SOUND_PROMPT);
        assertArrayEquals(new byte[] {0, 0, 1}, Phone.record("ATRS"));
        // getTextCount counts newline-ended lines, so the table holds codes 0 to 29.
        assertEquals(30, Renderer.getTextCount());
        assertEquals("Português", Phone.text(0));
        assertEquals("Deseja ligar o som?", Phone.text(12));
    }
}
