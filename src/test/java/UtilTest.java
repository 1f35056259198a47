/*
 * Tests the Util helpers: splicing and resizing arrays, edge cases of rectangle overlap and
 * containment, and copying a record from a stream that returns one byte per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class UtilTest {
    @Test
    public void spliceReplacesARunWithValuesOfAnyLength() {
        // Replaces 2 elements from index 1 with a single value, so {1,2,3,4} becomes {1,9,4}. The
        // last case splices at the end with a count of 0, which appends.
        assertArrayEquals(new byte[] {1, 9, 4}, Util.spliceBytes(new byte[] {1, 2, 3, 4}, new byte[] {9}, 1, 2));
        assertArrayEquals(new short[] {1, 7, 8, 9, 3}, Util.spliceShorts(new short[] {1, 2, 3}, new short[] {7, 8, 9}, 1, 1));
        assertArrayEquals(new byte[] {1, 2, 3}, Util.spliceBytes(new byte[] {1, 2}, new byte[] {3}, 2, 0));
    }

    @Test
    public void resizeKeepsTheOverlapAndIgnoresANegativeSize() {
        short[] values = {1, 2, 3};
        assertArrayEquals(new short[] {1, 2, 3, 0, 0}, Util.resizeShorts(values, 5));
        assertArrayEquals(new short[] {1, 2}, Util.resizeShorts(values, 2));
        // A negative size returns the same array instance.
        assertSame(values, Util.resizeShorts(values, -1));
    }

    @Test
    public void rectanglesSharingAnEdgeDoNotIntersectButAPointOnAnEdgeIsContained() {
        int[] square = {0, 0, 10, 10};
        // Rectangles meeting only along x = 10 do not overlap, yet the corner point (10, 10)
        // counts as inside.
        assertFalse(Util.rectsIntersect(square, new int[] {10, 0, 20, 10}));
        assertTrue(Util.rectsIntersect(square, new int[] {9, 9, 20, 20}));
        assertArrayEquals(new int[] {9, 9, 10, 10}, Util.rectIntersection(square, new int[] {9, 9, 20, 20}));
        assertNull(Util.rectIntersection(square, new int[] {10, 0, 20, 10}));
        assertTrue(Util.rectContains(square, 10, 10));
        assertFalse(Util.rectContains(square, 11, 5));
    }

    @Test
    public void readsWholeRunsFromAStreamThatDeliversThemInPieces() throws Exception {
        byte[] chunk = {0, 3, 1, 2, 3, 9, 9, 9, 9, 5, 6};
        DataInputStream pieces = new DataInputStream(new ByteArrayInputStream(chunk) {
            public int read(byte[] buffer, int offset, int length) {
                // Each read returns at most one byte, so copyRecord and readBytes must keep
                // reading until each run is complete.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        });
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Util.copyRecord(pieces, new DataOutputStream(png), 0x49444154);
        // The two-byte length 3 comes out as four bytes, followed by the tag, the three data bytes
        // and the four trailing bytes, which leaves 5 and 6 still in the stream.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 'I', 'D', 'A', 'T', 1, 2, 3, 9, 9, 9, 9}, png.toByteArray());
        assertArrayEquals(new byte[] {5, 6}, Util.readBytes(pieces, 2));
    }
}
