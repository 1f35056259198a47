/*
 * Checks the website row on the default JAD. The menu has six rows, two UPs from the first select
 * the fifth, code 9, and FIRE makes the host report a request to open SiteURL and ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class SiteTest {
    @Test
    public void theWebsiteRowAsksThePhoneToOpenSiteUrlAndEndsTheMidlet() {
        final List<String> messages = new Vector<String>();
        // The listener is added before the start so no host message is missed.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.startToMainMenu();
        assertArrayEquals(new int[] {3, 6, 7, 8, 9, 10}, Phone.rows());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Waits up to about two seconds for the MIDlet to end.
        for (int i = 0; i < 200 && !MainMidlet.destroyed; i++) {
            Phone.sleep(10);
        }
        assertTrue(MainMidlet.destroyed);
        assertTrue(messages.toString(), messages.contains("MIDlet requests that the device handle the following URL: http://localhost/"));
    }
}
