/*
 * Boots the phone and checks the start sequence: the splash screen comes first and stays up for at
 * least three seconds, then the language list appears with two rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsTheSplashForThreeSecondsThenLoadsIntoTheLanguageList() throws Exception {
        long started = System.currentTimeMillis();
        Phone.start();
        // Polls until the splash artwork is drawn, so that the state and corner pixel checks below
        // run against a painted screen.
        while (Phone.pixel(88, 110) != 0x291c36) {
            Phone.sleep(10);
        }
        assertEquals(Phone.SPLASH, Phone.state());
        assertEquals(0xffffff, Phone.pixel(2, 2));
        while (Phone.state() == Phone.SPLASH) {
            Phone.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - started >= 3000);
        Phone.waitFor(Phone.LANGUAGES);
        assertEquals(11, Phone.get("loadStep"));
        assertArrayEquals(new int[] {0, 1}, Phone.rows());
        assertEquals("English", Phone.text(0));
        assertEquals("Português", Phone.text(1));
    }
}
