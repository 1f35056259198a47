/*
 * Opens About and Help from the main menu. It checks that each screen's wrapped lines cover its
 * whole text, and that holding DOWN or UP scrolls between the top and the last full page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void aboutAndHelpShowTheirTextWrappedAndUpAndDownScrollIt() {
        Phone.startToMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.ABOUT);
        assertCovers(14);
        int[] bounds = (int[]) Phone.get("listBounds");
        // Lines are counted as (length - 1) / 2. A layout of 41 entries gives 20 lines, and if 8
        // fit in the list height, the last scroll position is 12.
        int lines = (Renderer.textLayout.length - 1) / 2;
        int last = lines - ((bounds[3] - bounds[1]) / Renderer.getLineHeight(0));
        assertTrue(last > 1);
        assertEquals(0, Renderer.textScroll);

        // Holding DOWN well past the bottom checks that scrolling stops at last and does not
        // overshoot.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(last, Renderer.textScroll);
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, Renderer.textScroll);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.HELP);
        assertCovers(15);
    }

    /** The wrapped lines run from the start of the text to its end. */
    private static void assertCovers(int code) {
        int[] layout = Renderer.textLayout;
        assertEquals(Renderer.textOffsets[code], layout[1]);
        assertEquals(Renderer.textOffsets[code + 1], layout[layout.length - 1]);
    }
}
