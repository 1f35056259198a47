/*
 * Runs the game to the main menu and checks Renderer against widths measured with a font built
 * from the same face, style and size. The tests cover word wrapping, the computed sound and level
 * texts, scroll clamping in the text box, and a failed table load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest {
    /** Font 0 of the resource "ft". */
    private static Font font;

    @BeforeClass
    public static void startOnTheMainMenu() {
        Phone.startToMainMenu();
        // Renderer's widths must equal this font's for the comparisons below to hold.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    @Test
    public void wrapsAtSpacesWithinTheWidthAndBreaksAWordWiderThanALine() throws Exception {
        // Text code 15 of the loaded table is wrapped at 100 px in font 0.
        assertWrapped(Renderer.textData, Renderer.wrapText(15, 100, 0), 100);
        // One word with no spaces and multi-byte UTF-8 characters, so it can only be split between
        // characters.
        byte[] word = "Abcdefghijklmnopqrstuvwxyzçãõé".getBytes("UTF-8");
        int[] layout = Renderer.wrapBytes(word, 40, 0);
        // A layout is the font plus two offsets per line, so a length above 3 means at least two
        // lines.
        assertTrue(layout.length > 3);
        assertWrapped(word, layout, 40);
    }

    /** Lines fit the width, are full and not empty, and keep every character; only spaces lie between them. */
    private static void assertWrapped(byte[] data, int[] layout, int width) throws Exception {
        // Slot 0 is the font the layout was made for.
        assertEquals(0, layout[0]);
        for (int i = 1; i < layout.length; i += 2) {
            String line = new String(data, layout[i], layout[i + 1] - layout[i], "UTF-8");
            assertTrue(line, line.length() > 0 && font.stringWidth(line) <= width);
            // A U+FFFD character would show a split inside a multi-byte character.
            assertFalse(line, line.startsWith(" ") || line.contains("\ufffd"));
            if (i > 1) {
                // The bytes between the previous line's end and this line's start hold only
                // spaces.
                assertEquals("", new String(data, layout[i - 1], layout[i] - layout[i - 1], "UTF-8").trim());
            }
            if (i + 2 < layout.length) {
                // The line is full: with the next word, or the next character of a broken word, it is too wide.
                int more = layout[i + 2] + 1;
                while ((data[more] & 0xc0) == 0x80 || (layout[i + 1] < layout[i + 2] && data[more] != ' ' && more < layout[layout.length - 1])) {
                    more++;
                }
                // Adding that word, or that one character, must make the line too wide, or the
                // wrap broke too early.
                assertTrue(line, font.stringWidth(new String(data, layout[i], more - layout[i], "UTF-8")) > width);
            }
        }
    }

    @Test
    public void codesMinusTwoAndMinusOneShowTheSoundAndLevelValues() {
        SoundManager.setMusicEnabled(true);
        // Code -2 joins label 25 with code 16 or 17 by the music setting, here the English Yes and
        // No.
        assertEquals(font.stringWidth("Sound: Yes"), Renderer.getTextWidth(-2, 0));
        SoundManager.setMusicEnabled(false);
        assertEquals(font.stringWidth("Sound: No"), Renderer.getTextWidth(-2, 0));
        GameScreen.optionLevel = 2;
        // Code -1 joins label 24 with code 27 plus the level.
        assertEquals(font.stringWidth("Level: Hard"), Renderer.getTextWidth(-1, 0));
        GameScreen.optionLevel = 0;
        assertEquals(font.stringWidth("Level: Easy"), Renderer.getTextWidth(-1, 0));
    }

    @Test
    public void theTextBoxKeepsItsScrollWithinTheText() {
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Bounds {left, top, right, bottom} give a box 170 px high.
        int[] box = {5, 25, 171, 195};
        int[] layout = Renderer.wrapText(15, 162, 0);
        // The highest scroll is the line count minus the lines that fit in 170 px.
        int last = ((layout.length - 1) / 2) - (170 / Renderer.getLineHeight(0));
        // Scroll 1000 plus one line down is clamped to the last scroll; anchor 5 centres the text
        // both ways.
        assertEquals(last, Renderer.drawTextBox(g, Renderer.textData, layout, 1000, box, 5, 1));
        // Scroll 0 minus one line up is clamped back to 0.
        assertEquals(0, Renderer.drawTextBox(g, Renderer.textData, layout, 0, box, 5, 0));
        byte[] text = "Yes".getBytes();
        // A one-line text fits entirely, so lines minus shown is 0 and any scroll becomes 0.
        assertEquals(0, Renderer.drawTextBox(g, text, Renderer.wrapBytes(text, 100, 0), 3, box, 5, 1));
    }

    @Test
    public void aMissingTableGivesFalseAndKeepsTheTexts() {
        byte[] texts = Renderer.textData;
        // No resource named t2 is packaged, so loading fails and the earlier table must stay.
        assertFalse(Renderer.loadText("t2"));
        assertArrayEquals(texts, Renderer.textData);
    }
}
