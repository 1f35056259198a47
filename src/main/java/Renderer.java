import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts and fonts. A text table "t0", "t1" and so on is a resource of UTF-8 lines, each ending
 * with a newline, where line n holds text code n and line 0 names the language. Resource "ft"
 * holds two fonts, each as MIDP face, style and size bytes and an RGB colour int: font 0 draws the
 * list and body text, font 1 the top and bottom bars. An anchor is vertical * 4 + horizontal:
 * horizontal 0, 1 and 2 put the text right of, centred on and left of x; vertical 0, 1 and 2 put
 * it below, centred on and above y.
 */
public final class Renderer {
    /**
     * The strings of the loaded table back to back; string i runs from textOffsets[i] up to, but
     * not including, textOffsets[i + 1], so textOffsets has one slot more than there are strings.
     */
    public static byte[] textData;
    public static short[] textOffsets;
    /**
     * Text shown in the text box in place of textData while it is set.
     */
    public static byte[] customText;
    /**
     * The font, then the start and end offset of each wrapped line.
     */
    public static int[] textLayout;
    /**
     * First wrapped line shown in the text box.
     */
    public static int textScroll;
    private static Font[] fonts;
    private static int[] colors;

    /**
     * A missing or short resource throws, which stops loading on the error screen.
     */
    public static void loadFont(String name) throws IOException {
        DataInputStream input = Util.openResource(name);
        fonts = new Font[2];
        colors = new int[2];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(input.readByte(), input.readByte(), input.readByte());
            colors[i] = input.readInt();
        }
        input.close();
    }

    /**
     * Replaces textData and textOffsets with the table; false when it cannot be read, leaving
     * them as they were.
     */
    public static boolean loadText(String name) {
        try {
            DataInputStream input = Util.openResource(name);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            short[] offsets = {0};
            int c;
            while ((c = input.read()) != -1) {
                if (c == '\n') {
                    offsets = Util.resizeShorts(offsets, offsets.length + 1);
                    offsets[offsets.length - 1] = (short) text.size();
                } else if (c != '\r') {
                    text.write(c);
                }
            }
            input.close();
            textData = text.toByteArray();
            textOffsets = offsets;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] getLoadedText(int index) {
        return Util.subBytes(textData, textOffsets[index], textOffsets[index + 1] - textOffsets[index]);
    }

    public static int getTextCount() {
        return textOffsets.length - 1;
    }

    public static int getLineHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int getTextWidth(int code, int font) {
        return fonts[font].stringWidth(getString(code));
    }

    /**
     * Clips to bounds, {left, top, right, bottom}, and draws the text at the anchor.
     */
    public static void drawText(Graphics g, int code, int x, int y, int anchor, int[] bounds, int font) {
        SpriteSheet.applyClip(g, bounds);
        drawString(g, getString(code), x, y, anchor, font);
    }

    public static int[] wrapText(int code, int width, int font) {
        return wrap(textData, textOffsets[code], textOffsets[code + 1], width, font);
    }

    public static int[] wrapBytes(byte[] bytes, int width, int font) {
        return wrap(bytes, 0, bytes.length, width, font);
    }

    /**
     * Draws the wrapped lines from scroll on that fit in bounds over the list background, placed
     * by the anchor. active 0 first scrolls up a line and 1 down a line; the scroll returned stays
     * between the first line and the one that fills the box to the last line.
     */
    public static int drawTextBox(Graphics g, byte[] data, int[] layout, int scroll, int[] bounds, int anchor, int active) {
        int font = layout[0];
        int lineHeight = getLineHeight(font);
        int lines = (layout.length - 1) / 2;
        int shown = Util.min(lines, (bounds[3] - bounds[1]) / lineHeight);
        if (active == 0) {
            scroll--;
        } else if (active == 1) {
            scroll++;
        }
        scroll = Util.max(0, Util.min(scroll, lines - shown));
        GameScreen.drawBackground(g, true);
        SpriteSheet.applyClip(g, bounds);
        int x = bounds[0] + ((anchor % 4) * (bounds[2] - bounds[0])) / 2;
        int y = bounds[1] + ((anchor / 4) * ((bounds[3] - bounds[1]) - (shown * lineHeight))) / 2;
        for (int i = 0; i < shown; i++) {
            int line = 1 + ((scroll + i) * 2);
            drawString(g, decode(data, layout[line], layout[line + 1]), x, y + (i * lineHeight), anchor % 4, font);
        }
        return scroll;
    }

    /**
     * Code -2 shows the sound setting and -1 the level, each as its label followed by the text of
     * its current value.
     */
    private static String getString(int code) {
        if (code == -2) {
            return getString(25) + ": " + getString(SoundManager.isMusicEnabled() ? 16 : 17);
        } else if (code == -1) {
            return getString(24) + ": " + getString(27 + GameScreen.optionLevel);
        }
        return decode(textData, textOffsets[code], textOffsets[code + 1]);
    }

    private static void drawString(Graphics g, String text, int x, int y, int anchor, int font) {
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawString(text, x - (((anchor % 4) * fonts[font].stringWidth(text)) / 2), y - (((anchor / 4) * fonts[font].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks the bytes from start to end at spaces into lines no wider than width; a word wider
     * than a line is broken between characters. Starts the text box at its first line.
     */
    private static int[] wrap(byte[] data, int start, int end, int width, int font) {
        int[] layout = {font};
        int lineStart = start;
        while (true) {
            while (lineStart < end && data[lineStart] == ' ') {
                lineStart++;
            }
            if (lineStart >= end) {
                break;
            }
            int lineEnd = lineStart;
            int wordEnd = lineStart;
            while (wordEnd < end) {
                while (wordEnd < end && data[wordEnd] == ' ') {
                    wordEnd++;
                }
                while (wordEnd < end && data[wordEnd] != ' ') {
                    wordEnd++;
                }
                if (fonts[font].stringWidth(decode(data, lineStart, wordEnd)) > width) {
                    break;
                }
                lineEnd = wordEnd;
            }
            if (lineEnd == lineStart) {
                do {
                    lineEnd = nextChar(data, lineEnd, end);
                } while (lineEnd < end && data[lineEnd] != ' ' && fonts[font].stringWidth(decode(data, lineStart, nextChar(data, lineEnd, end))) <= width);
            }
            layout = Util.resizeInts(layout, layout.length + 2);
            layout[layout.length - 2] = lineStart;
            layout[layout.length - 1] = lineEnd;
            lineStart = lineEnd;
        }
        textScroll = 0;
        return layout;
    }

    /**
     * Skips one UTF-8 character, whose continuation bytes start with the bits 10.
     */
    private static int nextChar(byte[] data, int index, int end) {
        index++;
        while (index < end && (data[index] & 0xc0) == 0x80) {
            index++;
        }
        return index;
    }

    private static String decode(byte[] data, int start, int end) {
        try {
            return new String(data, start, end - start, "UTF-8");
        } catch (IOException e) {
            return new String(data, start, end - start);
        }
    }
}
