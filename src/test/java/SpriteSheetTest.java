/*
 * Loads sheet ts once the game is up, then checks group bounds, hit testing of parts, anchor
 * offsets and the index range check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sheet "ts": parts 0 (10x4) and 1 (4x8); group 0 holds part 0 at (2, 3) and part 1 at
 * (-1, 5); group 1 holds group 0 at (5, 0); frame list 0 shows group 0.
 */
public class SpriteSheetTest {
    @BeforeClass
    public static void loadTheSheet() throws Exception {
        Phone.start();
        Phone.waitFor(Phone.LANGUAGES);
        SpriteSheet.load("ts");
    }

    @Test
    public void boundsCoverEveryPartAndNestedGroup() {
        // Part 0 covers x 2 to 12 and y 3 to 7, and part 1 covers x -1 to 3 and y 5 to 13, giving
        // the union {-1, 3, 12, 13}.
        assertArrayEquals(new int[] {-1, 3, 12, 13}, SpriteSheet.getBounds(0));
        // Group 1 holds group 0 moved 5 along x, so its box is {4, 3, 17, 13}.
        assertArrayEquals(new int[] {4, 3, 17, 13}, SpriteSheet.getBounds(1));
        assertArrayEquals(new int[] {-1, 3, 12, 13}, SpriteSheet.getRect(SpriteSheet.makeType2(0)));
        // Width 17 minus 4 gives 13.
        assertEquals(13, SpriteSheet.getWidth(SpriteSheet.makeType1(1)));
    }

    @Test
    public void findsTheFirstPartThatReallyOverlaps() {
        // The point at (0, 10) lies in part 1's box but outside part 0's.
        assertEquals(1, SpriteSheet.findIntersectingPart(0, 0, 0, new int[] {0, 10, 1, 11}));
        // Moved by 100 along x, part 0 spans x 102 to 112, which covers the point at (110, 4).
        assertEquals(0, SpriteSheet.findIntersectingPart(0, 100, 0, new int[] {110, 4, 111, 5}));
        // The rectangle touches the group's box only at x 12, where part 0 ends, so no part
        // overlaps it.
        assertEquals(-1, SpriteSheet.findIntersectingPart(0, 0, 0, new int[] {12, 3, 20, 4}));
    }

    @Test
    public void anchorsShiftByHalfOrAllOfTheSizeAndCentreWins() {
        // Halving 31 rounds toward zero, giving -15.
        assertEquals(-15, SpriteSheet.anchorOffsetX(31, SpriteSheet.CENTER));
        assertEquals(-31, SpriteSheet.anchorOffsetX(31, SpriteSheet.TOP_RIGHT));
        // With the centre bit and another set, the offset is still half the size.
        assertEquals(-15, SpriteSheet.anchorOffsetX(31, 1 | 8));
        assertEquals(0, SpriteSheet.anchorOffsetX(31, SpriteSheet.TOP_LEFT));
        assertEquals(-10, SpriteSheet.anchorOffsetY(10, SpriteSheet.BOTTOM_LEFT));
        assertEquals(-5, SpriteSheet.anchorOffsetY(10, 2 | 32));
    }

    @Test
    public void theIndexAfterTheLastEntryIsOutOfRange() {
        // Index 1 is the last entry, and 2 is one past it.
        assertFalse(SpriteSheet.isOutOfRange(1));
        assertTrue(SpriteSheet.isOutOfRange(2));
    }
}
