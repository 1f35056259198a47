/*
 * Static helpers for the game: a shared random source, stream readers for resources under "/-/",
 * whole-degree trigonometry from a 91-entry table, array resize and splice routines, rectangle
 * tests, image loading and record-store saving. loadImage opens a resource stream and passes it to
 * buildImage. buildImage writes a PNG signature, has copyChunk copy each stored chunk in a fixed
 * order, and then decodes the assembled bytes. cos and sin take angles from 0 to 360 and return
 * values between -10000 and 10000.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils {

    private static final Random random = new Random();
    /**
     * Indexes run from 0 to 90 and values fall from 10000 to 0; cos and sin mirror and negate
     * these entries to cover the other three quadrants.
     */
    public static final short[] cosTable = new short[]{10000, 9998, 9994, 9986, 9976, 9962, 9945, 9925, 9903, 9877, 9848, 9816, 9781, 9744, 9703, 9659, 9613, 9563, 9511, 9455, 9397, 9336, 9272, 9205, 9135, 9063, 8988, 8910, 8829, 8746, 8660, 8572, 8480, 8387, 8290, 8192, 8090, 7986, 7880, 7771, 7660, 7547, 7431, 7314, 7193, 7071, 6947, 6820, 6691, 6561, 6428, 6293, 6157, 6018, 5878, 5736, 5592, 5446, 5299, 5150, 5000, 4848, 4695, 4540, 4384, 4226, 4067, 3907, 3746, 3584, 3420, 3256, 3090, 2924, 2756, 2588, 2419, 2250, 2079, 1908, 1736, 1564, 1392, 1219, 1045, 872, 698, 523, 349, 175, 0};

    /**
     * Returns a value from 0 to limit inclusive, or 0 for a non-positive limit. The mask clears
     * the sign bit so the remainder is never negative: with limit 3 the remainder is taken mod 4,
     * giving 0 to 3.
     */
    public static int randomUpTo(int limit) {
        if (limit <= 0) {
            return 0;
        }
        return (random.nextInt() & Integer.MAX_VALUE) % (limit + 1);
    }

    /**
     * Names are looked up under the "/-/" folder at the resource root, through the class of the
     * running MainMidlet instance.
     */
    public static DataInputStream openResource(String name) {
        return new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/-/" + name));
    }

    public static byte[] readBytes(DataInputStream dataInputStream, int num) throws IOException {
        byte[] bytes = new byte[num];
        dataInputStream.readFully(bytes);
        return bytes;
    }

    /**
     * Each byte is read as 0 to 255 and widened to short because Java's byte is signed; a count of
     * 0 gives an empty array.
     */
    public static short[] readUnsignedByteArray(DataInputStream dataInputStream, int num) throws IOException {
        short[] shorts = new short[num];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) dataInputStream.readUnsignedByte();
        }
        return shorts;
    }

    public static short[] readShortArray(DataInputStream dataInputStream, int num) throws IOException {
        // Unlike the byte reader, a count of 0 gives null rather than an empty array, so callers
        // must check for null.
        if (num == 0) {
            return null;
        }
        short[] shorts = new short[num];
        for (int i = 0; i < num; i++) {
            shorts[i] = dataInputStream.readShort();
        }
        return shorts;
    }

    public static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static int abs(int i) {
        if (i > 0) {
            return i;
        }
        return -i;
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and -128 becomes 128, while non-negative input
     * passes through unchanged.
     */
    public static short toUnsignedByte(int signed) {
        return (short) (signed + (signed >= 0 ? 0 : 256));
    }

    /**
     * Same mapping for 16 bits: -1 becomes 65535.
     */
    public static int toUnsignedShort(int signed) {
        return signed + (signed >= 0 ? 0 : 65536);
    }

    /**
     * Applies only one shift of 360: -90 gives 270 and 450 gives 90, while 360 stays 360, which
     * cos and sin accept.
     */
    public static final short normalizeAngle(int i) {
        if (i < 0) {
            return (short) (i + 360);
        }
        return i > 360 ? (short) (i - 360) : (short) i;
    }

    /**
     * Expects 0 to 360 and picks the quadrant by range. It mirrors the index in the second and
     * fourth quadrants and negates in the second and third: 120 reads entry 60 and returns -5000.
     * Shared bounds such as 180 take the first matching branch.
     */
    public static int cos(int i) {
        if (i >= 90 && i <= 180) {
            return -cosTable[90 - (i - 90)];
        }
        if (i >= 180 && i <= 270) {
            return -cosTable[i - 180];
        }
        if (i >= 270 && i <= 360) {
            return cosTable[90 - (i - 270)];
        }
        return cosTable[i];
    }

    /**
     * Reads the table from the other end, since sine equals cosine of the distance from 90: 30
     * reads entry 60 for 5000, 120 reads entry 30 for 8660, and 200 reads entry 70 for -3420.
     */
    public static int sin(int angle) {
        if (angle >= 90 && angle <= 180) {
            return cosTable[90 - (90 - (angle - 90))];
        }
        if (angle >= 180 && angle <= 270) {
            return -cosTable[90 - (angle - 180)];
        }
        if (angle >= 270 && angle <= 360) {
            return -cosTable[90 - (90 - (angle - 270))];
        }
        return cosTable[90 - angle];
    }

    /**
     * Tangent scaled by 50000 with integer division: 45 gives 50000*7071/7071 = 50000. Where cos
     * is 0 (at 90 and 270) it returns -1 instead of dividing by zero.
     */
    private static int scaledTangent(int i) {
        if (cos(i) == 0) {
            return -1;
        }
        return (50000 * sin(i)) / cos(i);
    }

    /**
     * Inverts scaledTangent by searching every whole degree. An exact match returns at once;
     * otherwise it keeps the closest angle whose value has the same sign as i. The tangent repeats
     * every 180 degrees, so an exact match is found in the first half: 50000 returns 45 rather
     * than 225, and 0 returns 0.
     */
    public static int findAngle(int i) {
        int best = 0;
        for (int angle = 0; angle < 360; angle++) {
            int value;
            if ((value = scaledTangent(angle)) == i) {
                return angle;
            }
            // best starts at 0, whose scaled tangent is 0, so a candidate must come nearer to i
            // than |i| does to replace it.
            if (((value * i) > 0) && abs(value - i) < abs(scaledTangent(best) - i)) {
                best = angle;
            }
        }
        return best;
    }

    /**
     * Returns a new array of length i holding the leading elements, padded with zeros when it
     * grows. A negative length returns the input array itself, not a copy; the other resize
     * methods follow the same rules.
     */
    public static byte[] resizeBytes(byte[] bytes, int i) {
        if (i < 0) {
            return bytes;
        }
        byte[] resized = new byte[i];
        System.arraycopy(bytes, 0, resized, 0, (bytes.length > i) ? i : bytes.length);
        return resized;
    }

    public static short[] resizeShorts(short[] shorts, int i) {
        if (i < 0) {
            return shorts;
        }
        short[] resized = new short[i];
        System.arraycopy(shorts, 0, resized, 0, (shorts.length > i) ? i : shorts.length);
        return resized;
    }

    private static int[] resizeInts(int[] ints, int i) {
        if (i < 0) {
            return ints;
        }
        int[] resized = new int[i];
        System.arraycopy(ints, 0, resized, 0, (ints.length > i) ? i : ints.length);
        return resized;
    }

    private static long[] resizeLongs(long[] longs, int i) {
        if (i < 0) {
            return longs;
        }
        long[] resized = new long[i];
        System.arraycopy(longs, 0, resized, 0, (longs.length > i) ? i : longs.length);
        return resized;
    }

    /**
     * Replaces removed elements starting at offset with insert. The resize keeps the prefix,
     * insert is written at offset, and then the tail after the removed run is moved behind it.
     * Example: source {1,2,3,4,5}, insert {9}, offset 1, removed 2 gives length 4, then {1,2,3,4},
     * then {1,9,3,4}, then {1,9,4,5}.
     */
    public static byte[] replaceBytes(byte[] source, byte[] insert, int offset, int removed) {
        byte[] dest = resizeBytes(source, (source.length - removed) + insert.length);
        System.arraycopy(insert, 0, dest, offset, insert.length);
        System.arraycopy(source, offset + removed, dest, offset + insert.length, source.length - (offset + removed));
        return dest;
    }

    /**
     * Same splice as replaceBytes; the int and long versions below match it too.
     */
    public static short[] replaceShorts(short[] source, short[] insert, int offset, int removed) {
        short[] dest = resizeShorts(source, (source.length - removed) + insert.length);
        System.arraycopy(insert, 0, dest, offset, insert.length);
        System.arraycopy(source, offset + removed, dest, offset + insert.length, source.length - (offset + removed));
        return dest;
    }

    public static int[] replaceInts(int[] source, int[] insert, int offset, int removed) {
        int[] dest = resizeInts(source, (source.length - removed) + insert.length);
        System.arraycopy(insert, 0, dest, offset, insert.length);
        System.arraycopy(source, offset + removed, dest, offset + insert.length, source.length - (offset + removed));
        return dest;
    }

    public static long[] replaceLongs(long[] source, long[] insert, int offset, int removed) {
        long[] dest = resizeLongs(source, (source.length - removed) + insert.length);
        System.arraycopy(insert, 0, dest, offset, insert.length);
        System.arraycopy(source, offset + removed, dest, offset + insert.length, source.length - (offset + removed));
        return dest;
    }

    public static byte[] subBytes(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, result.length);
        return result;
    }

    /**
     * Returns null if opening, rebuilding or decoding throws, so callers get a missing image
     * instead of an exception.
     */
    public static Image loadImage(String imgname) {
        Image img = null;
        try {
            DataInputStream in = openResource(imgname);
            img = buildImage(in);
            in.close();
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Reads a signed 16-bit length, where -1 marks an absent chunk and nothing is written.
     * Otherwise it writes the standard length-then-type header and copies the data plus the four
     * bytes that end every PNG chunk.
     */
    private static void copyChunk(DataInputStream in, DataOutputStream out, int type) throws IOException {
        int len = in.readShort();
        if (len == 0xFFFFFFFF) {
            return;
        }
        byte[] data = new byte[len + 4];
        in.readFully(data);
        out.writeInt(len);
        out.writeInt(type);
        out.write(data);
    }

    // Rebuilds a PNG file (signature, IHDR, PLTE, tRNS, IDAT, IEND) from stripped chunk data
    private static Image buildImage(DataInputStream dataInputStream) throws IOException {
        // Chunks are read in the order of the calls below, and each call consumes the next length
        // field, so resources must store them in that order. A zero-length closing chunk is then
        // written from constants.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(buffer);
        dataOutputStream.writeInt(-1991225785);
        dataOutputStream.writeInt(218765834);
        copyChunk(dataInputStream, dataOutputStream, 1229472850);
        copyChunk(dataInputStream, dataOutputStream, 1347179589);
        copyChunk(dataInputStream, dataOutputStream, 1951551059);
        copyChunk(dataInputStream, dataOutputStream, 1229209940);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(1229278788);
        dataOutputStream.writeInt(-1371381630);
        byte[] bytes = buffer.toByteArray();
        System.gc();
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Rects are {left, top, right, bottom}, and overlap must be strictly positive on both axes:
     * {0,0,10,10} and {10,0,20,10} share only an edge and do not intersect.
     */
    public static boolean rectsIntersect(int rect1[], int rect2[]) {
        if (min(rect1[2], rect2[2]) > max(rect1[0], rect2[0]) && min(rect1[3], rect2[3]) > max(rect1[1], rect2[1])) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive on every edge, unlike rectsIntersect: the point (10,10) lies inside {0,0,10,10}.
     */
    public static boolean rectContains(int rect[], int x, int y) {
        if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Asks the platform to open MainMidlet.url, waits half a second, then destroys the
     * application. If the request throws, the rest is skipped and the application keeps running.
     */
    public static void openSiteUrl() {
        try {
            MainMidlet.instance.platformRequest(MainMidlet.url);
            Thread.sleep(500);
            MainMidlet.instance.destroyApp(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Opening with create set to false fails for a missing store, and that or any other failure
     * returns false.
     */
    public static boolean recordStoreExists(String recordStore) {
        try {
            RecordStore.openRecordStore(recordStore, false).closeRecordStore();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Data is kept as record 1: setRecord overwrites it when it exists, and if that throws,
     * addRecord appends instead, which in a new empty store gets id 1. Returns true only if
     * opening, one of the writes and the close all succeed.
     */
    public static boolean saveRecord(ByteArrayOutputStream data, String recordStoreName) {
        boolean saved = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            try {
                rs.setRecord(1, data.toByteArray(), 0, data.size());
            } catch (Exception e2) {
                rs.addRecord(data.toByteArray(), 0, data.size());
            } finally {
                rs.closeRecordStore();
            }
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }
}
