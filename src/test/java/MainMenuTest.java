import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MainMenuTest {
    /**
     * On a screen 100 px high the menu shows fewer rows than it has; SiteURL "no" drops the
     * website row.
     */
    @Test
    public void movesWrapAndScrollAndFireOrASecondTapOpens() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("SiteURL: .*", "SiteURL: no").getBytes(StandardCharsets.UTF_8));
        // The host arguments give a resizable screen of 176 by 100 px.
        Phone.start(jad.getPath(), "--resizableDevice", "176", "100");
        Phone.waitFor(Phone.LANGUAGES);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.SOUND_PROMPT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        // Code 9, the website row, is absent from the five rows.
        assertArrayEquals(new int[] {3, 6, 7, 8, 10}, Phone.rows());
        int visible = (Integer) Phone.get("visibleRows");
        assertTrue(visible < 5);

        Phone.press(Phone.UP);
        // UP on the first row wraps to the last, item 4, and scrolls so the last window ends on
        // it: scroll 5 minus visible.
        assertCursor(4, 5 - visible);
        Phone.press(Phone.DOWN);
        assertCursor(0, 0);
        for (int i = 0; i < visible; i++) {
            Phone.press(Phone.DOWN);
        }
        // After visible presses the cursor is one row past the first window, so the window moves
        // down by one.
        assertCursor(visible, 1);

        for (int i = 2; i < visible; i++) {
            Phone.press(Phone.UP);
        }
        // Moving up inside the window keeps scroll at 1.
        assertCursor(2, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.ABOUT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        // Returning from About keeps both cursor and scroll.
        assertCursor(2, 1);

        // Row 2 of the window shows item 3, Help.
        int[] bounds = (int[]) Phone.get("listBounds");
        // The row pitch is menuData[6] plus two.
        int rowHeight = ((short[]) Phone.get("menuData"))[6] + 2;
        // The window of visible rows is centred in the list bounds; this adds two rows and half a
        // row to reach the middle of window row 2.
        int y = bounds[1] + (((bounds[3] - bounds[1]) - (visible * rowHeight) + 2) / 2) + (2 * rowHeight) + (rowHeight / 2);
        Phone.tap(88, y);
        // The first tap only moves the cursor to the tapped row.
        assertCursor(3, 1);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        // A tap on the row already selected opens it.
        Phone.tap(88, y);
        Phone.waitFor(Phone.HELP);
    }

    private static void assertCursor(int selected, int scroll) {
        assertEquals(selected, Phone.get("selectedIndex"));
        assertEquals(scroll, Phone.get("scrollOffset"));
    }
}
