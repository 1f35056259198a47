/*
 * Loads a binary sprite description into static tables and draws from them with MIDP Graphics. A
 * reference packs a type and an index into a short: type 0 names a part (a region of a source
 * image fetched through GameScreen.getImage), type 1 a group (members placed at offsets), and type
 * 2 a frame list stepped by GameScreen.frameCounter. load must run before any method that reads
 * the tables. Drawing and measuring recurse through the same group and frame data, since groups
 * and frame lists may contain each other. Clip and bounds arrays hold {left, top, right, bottom}.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * These values are the MIDP Graphics anchor flags: 20 = TOP(16)|LEFT(4), 17 = TOP|HCENTER(1),
     * 3 = VCENTER(2)|HCENTER, 40 = BOTTOM(32)|RIGHT(8). anchorOffsetX and anchorOffsetY test these
     * bits.
     */
    public static final int TOP_LEFT = 20;
    public static final int TOP_HCENTER = 17;
    public static final int TOP_RIGHT = 24;
    public static final int VCENTER_LEFT = 6;
    public static final int CENTER = 3;
    public static final int VCENTER_RIGHT = 10;
    public static final int BOTTOM_LEFT = 36;
    public static final int BOTTOM_HCENTER = 33;
    public static final int BOTTOM_RIGHT = 40;

    /**
     * One entry per part: the low 13 bits pick the source image passed to GameScreen.getImage, and
     * the bits above feed the transform drawPart hands to drawRegion.
     */
    private static short[] entries;
    /**
     * Per-part position of the region inside its source image, subtracted from the draw position
     * by drawPart.
     */
    private static byte[] offsetXs;
    private static byte[] offsetYs;
    /**
     * Per-part sizes, indexed like entries but longer by the extraSizes count read in load.
     */
    private static short[] widths;
    private static short[] heights;

    /**
     * Group g owns members groupStarts[g] up to groupStarts[g + 1], so the table needs one more
     * entry than there are groups; an equal pair gives an empty group.
     */
    public static short[] groupStarts;
    /**
     * Parallel per-member tables: a reference and its x, y offset from the group origin.
     */
    public static short[] partRefs;
    public static short[] partXs;
    public static short[] partYs;
    /**
     * Frame list f spans frames[frameStarts[f]] up to frames[frameStarts[f + 1]], again needing a
     * closing entry.
     */
    public static short[] frameStarts;
    public static short[] frames;

    // A reference keeps its type in the bits above TYPE_SHIFT and its index below.
    public static final int TYPE_SHIFT = 13;
    public static final int INDEX_MASK = (1 << TYPE_SHIFT) - 1;

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    /**
     * Same value as TYPE_2, so checks against either name match the same references.
     */
    public static final int TYPE_IMAGE = 2;

    public static short makeType1(int index) {
        // makeType1(5) gives 5 | 8192 = 8197; an index above INDEX_MASK would spill into the type
        // bits.
        return (short) (index | shiftType(1));
    }

    public static short makeType2(int index) {
        return (short) (index | shiftType(2));
    }

    public static int getIndex(int ref) {
        return ref & INDEX_MASK;
    }

    public static int getType(int ref) {
        // Shifts right with sign, so 8197 gives 1 and 16389 gives 2.
        return ref >> TYPE_SHIFT;
    }

    /**
     * Fields are read in a fixed order that must match the file byte for byte. Every count is a
     * signed short. widths and heights hold numItems + extraSizes values, so indices from numItems
     * upward exist only in those two tables.
     */
    public static void load(String name) throws IOException {
        DataInputStream input = Util.openResource(name);
        short numItems = input.readShort();
        short extraSizes = input.readShort();
        entries = Util.readShortArray(input, numItems);
        offsetXs = Util.readBytes(input, numItems);
        offsetYs = Util.readBytes(input, numItems);
        widths = Util.readShortArray(input, numItems + extraSizes);
        heights = Util.readShortArray(input, numItems + extraSizes);
        int numGroupStarts = input.readShort();
        groupStarts = Util.readShortArray(input, numGroupStarts);
        int numParts = input.readShort();
        partRefs = Util.readShortArray(input, numParts);
        partXs = Util.readShortArray(input, numParts);
        partYs = Util.readShortArray(input, numParts);
        int numFrameStartIndices = input.readShort();
        frameStarts = Util.readShortArray(input, numFrameStartIndices);
        int frameCount = input.readShort();
        frames = Util.readShortArray(input, frameCount);
        input.close();
    }

    public static void applyClip(Graphics graphics, int[] clip) {
        // A null clip leaves the current clip untouched; otherwise {10, 20, 50, 60} becomes
        // setClip(10, 20, 40, 40).
        if (clip != null) {
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
    }

    public static int anchorOffsetX(int width, int anchor) {
        // Bit 1 is HCENTER and bit 8 RIGHT; width 31 with CENTER gives -15, because the unsigned
        // shift rounds down. LEFT, or no horizontal bit, keeps x.
        if ((anchor & 1) == 1)
            return -(width >>> 1);
        else if ((anchor & 8) == 8)
            return -width;
        else
            return 0;
    }

    public static int anchorOffsetY(int height, int anchor) {
        // Bit 2 is VCENTER and bit 32 BOTTOM, so BOTTOM_RIGHT moves the point up by the full
        // height.
        if ((anchor & 2) == 2)
            return -(height >>> 1);
        else if ((anchor & 32) == 32)
            return -height;
        else
            return 0;
    }

    public static boolean isOutOfRange(int imageIndex) {
        // Only the upper end is tested; a negative index returns false.
        return entries.length <= imageIndex;
    }

    public static short getOffsetX(int imageIndex) {
        // -1 marks an absent part here and in the getters below; they return zero, or -1 or
        // TYPE_0, instead of reading the tables.
        if (imageIndex == -1) {
            return 0;
        }

        return (short) Util.toUnsignedByte(offsetXs[imageIndex]);
    }

    public static short getOffsetY(int imageIndex) {
        if (imageIndex == -1) {
            return 0;
        }

        return (short) Util.toUnsignedByte(offsetYs[imageIndex]);
    }

    public static short getPartWidth(int imageIndex) {
        if (imageIndex == -1) {
            return 0;
        }

        return (short) Util.toUnsignedShort(widths[imageIndex]);
    }

    public static short getPartHeight(int imageIndex) {
        if (imageIndex == -1) {
            return 0;
        }

        return (short) Util.toUnsignedShort(heights[imageIndex]);
    }

    public static int getImageIndex(int imageIndex) {
        if (imageIndex == -1) {
            return -1;
        }

        return entries[imageIndex] & INDEX_MASK;
    }

    public static int getRefType(int imageIndex) {
        if (imageIndex == -1) {
            return TYPE_0;
        }

        return entries[imageIndex] >> TYPE_SHIFT;
    }

    private static int shiftType(int type) {
        return type << TYPE_SHIFT;
    }

    public static void drawSprite(Graphics g, int imageIndex, int x, int y, int anchor, int[] clip) {
        // A null image is allowed, since drawImage returns early on it.
        Image image = GameScreen.getImage(imageIndex);
        drawImage(g, image, x, y, anchor, clip);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor, int[] clip) {
        if (image == null) {
            return;
        }

        // With a null clip, clipRect below narrows whatever clip the Graphics already holds rather
        // than replacing it.
        applyClip(g, clip);

        x += anchorOffsetX(image.getWidth(), anchor);
        y += anchorOffsetY(image.getHeight(), anchor);
        g.clipRect(x, y, image.getWidth(), image.getHeight());
        if ((g.getClipWidth() | g.getClipHeight()) > 0) {
            g.drawImage(image, x, y, 0);
        }
    }

    public static void drawCentred(Graphics g, int index, int type, int[] rect, int[] clip) {
        // Centre of the rect; {0, 0, 100, 60} gives (50, 30).
        int x = (rect[0] + rect[2]) / 2;
        int y = (rect[1] + rect[3]) / 2;
        if (type == TYPE_0) {
            drawPart(g, index, x, y, CENTER, clip, false);
        } else {
            // Any type other than 0 is measured by its own bounds if a group, or by the first
            // frame's group otherwise. Subtracting the bounds' midpoint makes it land on the
            // centre: bounds {-10, -20, 30, 20} have midpoint (10, 0), so the origin becomes (40,
            // 30).
            int[] bounds = getBounds(type == TYPE_1 ? index : getFrameImage(index));
            x -= (bounds[2] + bounds[0]) / 2;
            y -= (bounds[3] + bounds[1]) / 2;
            if (type == TYPE_1) {
                drawGroup(g, index, x, y, false, clip);
            } else {
                drawFrame(g, index, x, y, 0, false, clip);
            }
        }
    }

    /**
     * offsetX and offsetY locate the part inside its source image. Without mirror, the whole
     * image is shifted so the part's corner lands at x, y, and the clip set below hides the rest.
     */
    public static void drawPart(Graphics g, int partIndex, int x, int y, int anchor, int[] clip, boolean mirror) {
        if (partIndex == -1) {
            return;
        }

        int offsetX = getOffsetX(partIndex);
        int offsetY = getOffsetY(partIndex);
        int partWidth = getPartWidth(partIndex);
        int partHeight = getPartHeight(partIndex);

        // The anchor moves the part's on-screen rectangle, not the whole source image.
        x += anchorOffsetX(partWidth, anchor);
        y += anchorOffsetY(partHeight, anchor);

        // A null clip replaces the clip with just the part's rectangle; a given clip is first
        // restored and then intersected, so the part never draws outside either.
        if (clip == null) {
            g.setClip(x, y, partWidth, partHeight);
        } else {
            applyClip(g, clip);
            g.clipRect(x, y, partWidth, partHeight);
        }

        int imageIndex = getImageIndex(partIndex);
        int imageType = shiftType(getRefType(partIndex));
        if ((g.getClipWidth() | g.getClipHeight()) > 0) {
            if (!mirror) {
                // The full source image is drawn shifted back by the region offset; the clip set
                // above keeps only the part visible.
                g.drawImage(GameScreen.getImage(imageIndex), x - offsetX, y - offsetY, 0);
            } else {
                if (mirror) {
                    imageType ^= 2;
                }
                // Mirroring uses drawRegion to copy only the part's region, with bit value 2 of
                // the transform toggled.
                g.drawRegion(GameScreen.getImage(imageIndex), offsetX, offsetY,
                        partWidth, partHeight, imageType, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static int[] getBounds(int groupIndex) {
        if (groupIndex == -1) {
            return null;
        }

        // An empty group leaves this as {0, 0, 0, 0}.
        int[] result = new int[4];
        int end = groupStarts[groupIndex + 1];

        for (int g = groupStarts[groupIndex]; g < end; ++g) {

            int index = partRefs[g] & INDEX_MASK;
            int type = partRefs[g] >> TYPE_SHIFT;
            int offsetX = partXs[g];
            int offsetY = partYs[g];

            int offsetW = 0;
            int offsetH = 0;
            // Parts contribute their size and nested groups their own bounds moved by the member
            // offset. Other types count as a zero-size point at the offset.
            if (type == TYPE_0) {
                offsetW = getPartWidth(index);
                offsetH = getPartHeight(index);

            } else if (type == TYPE_1) {
                int[] bounds = getBounds(index);
                offsetX += bounds[0];
                offsetY += bounds[1];
                offsetW = bounds[2] - bounds[0];
                offsetH = bounds[3] - bounds[1];
            }

            // The first member seeds the box and later members only widen it. For a 10x8 part at
            // (5, 0) and a 6x6 part at (-3, 4), the result is {-3, 0, 15, 10}.
            if (g == groupStarts[groupIndex]) {
                result[0] = offsetX;
                result[1] = offsetY;
                result[2] = offsetX + offsetW;
                result[3] = offsetY + offsetH;
            } else {
                if (result[0] > offsetX) {
                    result[0] = offsetX;
                }

                if (result[1] > offsetY) {
                    result[1] = offsetY;
                }

                if (result[2] < offsetX + offsetW) {
                    result[2] = offsetX + offsetW;
                }

                if (result[3] < offsetY + offsetH) {
                    result[3] = offsetY + offsetH;
                }
            }
        }

        return result;
    }

    public static int getBoundsWidth(int groupIndex) {
        // -1 for an absent group keeps it apart from a real zero width.
        int[] bounds = getBounds(groupIndex);
        if (bounds == null) {
            return -1;
        }

        return bounds[2] - bounds[0];
    }

    public static int getBoundsHeight(int groupIndex) {
        int[] bounds = getBounds(groupIndex);
        if (bounds == null) {
            return -1;
        }

        return bounds[3] - bounds[1];
    }

    public static boolean intersects(int groupIndex, int x, int y, int[] r2) {
        int t = findIntersectingPart(groupIndex, x, y, r2);
        return t != -1;
    }

    /**
     * Returns the hit member's position within the group, not its table index, checking members in
     * table order and stopping at the first hit. Unlike getBounds, type 3 members are sized as
     * parts here; frame lists are tested as a zero-size point.
     */
    public static int findIntersectingPart(int groupIndex, int x, int y, int[] r2) {
        if (groupIndex == -1) {
            return -1;
        }

        int end = groupStarts[groupIndex + 1];

        for (int g = groupStarts[groupIndex]; g < end; ++g) {
            int partIndex = partRefs[g] & INDEX_MASK;
            int partRefType = partRefs[g] >> TYPE_SHIFT;
            int offsetX = x + partXs[g];
            int offsetY = y + partYs[g];

            int offsetW = 0;
            int offsetH = 0;
            if (partRefType == TYPE_0 || partRefType == TYPE_3) {
                offsetW = getPartWidth(partIndex);
                offsetH = getPartHeight(partIndex);
            } else if (partRefType == TYPE_1) {
                int[] bounds = getBounds(partIndex);
                offsetX += bounds[0];
                offsetY += bounds[1];
                offsetW = bounds[2] - bounds[0];
                offsetH = bounds[3] - bounds[1];
            }

            // The member box is built in absolute coordinates from x, y, in the same {left, top,
            // right, bottom} form as r2.
            if (Util.rectsIntersect(new int[]{offsetX, offsetY, offsetX + offsetW, offsetY + offsetH}, r2)) {
                return g - groupStarts[groupIndex];
            }
        }

        return -1;
    }

    /**
     * clip must not be null: it is read directly on every member, because drawPart narrows the
     * clip and each member needs the group clip restored first.
     */
    public static void drawGroup(Graphics g, int groupIndex, int x, int y, boolean mirror, int[] clip) {
        if (groupIndex == -1) {
            return;
        }

        int end = groupStarts[groupIndex + 1];
        for (int p = groupStarts[groupIndex]; p < end; ++p) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);

            int partX = x + partXs[p];
            int partY = y + partYs[p];
            int partRef = partRefs[p] & INDEX_MASK;
            int partRefType = partRefs[p] >> TYPE_SHIFT;
            if (partRefType == TYPE_0) {
                int partWidth = getPartWidth(partRef);
                // Mirroring reflects a part about x: at x 100 with offset 10 and width 20 it spans
                // 70 to 90 instead of 110 to 130. Nested groups and frame lists keep their
                // unreflected offset and get the flag passed on.
                if (mirror) {
                    partX = x - partXs[p] - partWidth;
                }
                drawPart(g, partRef, partX, partY, Graphics.TOP | Graphics.LEFT, clip, mirror);
            } else if (partRefType == TYPE_1) {
                drawGroup(g, partRef, partX, partY, mirror, clip);
            } else if (partRefType == TYPE_2) {
                // Nested frame lists start from tick 0 here, not from the caller's start tick;
                // type 3 members are not drawn.
                drawFrame(g, partRef, partX, partY, 0, mirror, clip);
            }
        }
    }

    public static int getFrameCount(int frameIndex) {
        // Needs the closing frameStarts entry for the last list.
        int startIndex = getFrameStart(frameIndex);
        int endIndex = getFrameStart(frameIndex + 1);
        return endIndex - startIndex;
    }

    private static int getFrameStart(int frameIndex) {
        return frameStarts[frameIndex];
    }

    public static int getFrameImage(int frameIndex) {
        int startIndex = getFrameStart(frameIndex);
        // Only the first entry's index is returned, with its type bits dropped; callers treat it
        // as a group index.
        return frames[startIndex] & INDEX_MASK;
    }

    public static boolean isAnimationFinished(int frameIndex, int startTick) {
        int frameCount = getFrameCount(frameIndex);
        // Each frame lasts 2 ticks, so a three-frame list is finished once 6 or more ticks
        // separate frameCounter from startTick, counted in either direction.
        if (Util.abs(GameScreen.frameCounter - startTick) >= (frameCount * 2)) {
            return true;
        }

        return false;
    }

    public static int getFrameOffset(int frameIndex, int startTick) {
        int frameCount = getFrameCount(frameIndex);
        // Remaining ticks are halved only when even: with three frames, 2 elapsed ticks give 4 and
        // so 2, while 3 elapsed ticks give 3, which is odd and returns -1.
        if (((frameCount * 2) - Util.abs(GameScreen.frameCounter - startTick)) % 2 == 0) {
            return ((frameCount * 2) - Util.abs(GameScreen.frameCounter - startTick)) / 2;
        }

        return -1;
    }

    public static void drawFrame(Graphics g, int frameIndex, int x, int y, int startTick, boolean mirror, int[] clip) {
        // The frame rate is fixed here at 2 ticks per frame.
        drawAnimated(g, frameIndex, x, y, startTick, 2, mirror, clip);
    }

    /**
     * With startTick 7 ticks back and 2 ticks per frame, the result is frame 3, and 3 % 3 = 0 for
     * three frames. An empty frame list makes the modulo throw ArithmeticException. Entries of type
     * 0 or 3 draw nothing.
     */
    private static void drawAnimated(Graphics g, int frameIndex, int x, int y, int startTick, int ticksPerFrame, boolean mirror, int[] clip) {
        int startIndex = getFrameStart(frameIndex);
        int numFrames = getFrameCount(frameIndex);
        int frameOffset = GameScreen.frameCounter - startTick;
        int frame = frameOffset / ticksPerFrame;
        frame %= numFrames;
        int index = startIndex + frame;
        int imageRef = frames[index];
        int imageIndex = imageRef & INDEX_MASK;
        int imageType = imageRef >> TYPE_SHIFT;

        if (imageType == TYPE_1) {
            drawGroup(g, imageIndex, x, y, mirror, clip);
        } else if (imageType == TYPE_2) {
            // A nested frame list gets the same startTick, so both animations advance from the same
            // start tick.
            drawFrame(g, imageIndex, x, y, startTick, mirror, clip);
        }
    }

    public static void drawRef(Graphics g, int ref, int x, int y, int anchor, int startTick, int[] clip, boolean mirror) {
        // Splits the packed reference. The anchor only affects parts, and startTick only affects
        // frame lists; type 3 draws nothing.
        int index = ref & INDEX_MASK;
        int type = ref >> TYPE_SHIFT;

        if (type == TYPE_0) {
            drawPart(g, index, x, y, anchor, clip, mirror);
        } else if (type == TYPE_1) {
            drawGroup(g, index, x, y, mirror, clip);
        } else if (type == TYPE_2) {
            drawFrame(g, index, x, y, startTick, mirror, clip);
        }
    }

    public static int[] getRect(int ref) {
        if (ref == -1) {
            return null;
        }

        int index = ref & INDEX_MASK;
        int type = ref >> TYPE_SHIFT;

        if (type == TYPE_0) {
            // A part's rectangle starts at its own origin, while groups and frame lists report
            // bounds relative to their origin, which may be negative.
            return new int[]{0, 0, getPartWidth(index), getPartHeight(index)};
        } else if (type == TYPE_1) {
            return getBounds(index);
        } else if (type == TYPE_2) {
            // A frame list is measured by its first frame alone.
            return getBounds(getFrameImage(index));
        }

        return null;
    }

    public static int getWidth(int ref) {
        // The -1 check must precede getType, which would otherwise give -1 as the type.
        if (ref == -1) {
            return 0;
        }

        int type = getType(ref);
        int index = getIndex(ref);

        if (type == TYPE_1) {
            return getBoundsWidth(index);
        } else if (type == TYPE_2) {
            return getBoundsWidth(getFrameImage(index));
        }

        // Types 0 and 3 both fall through to the part size table.
        return getPartWidth(index);
    }

    public static int getHeight(int ref) {
        if (ref == -1) {
            return 0;
        }

        int type = getType(ref);
        int index = getIndex(ref);

        // Heights mirror getWidth: groups use their bounds height, frame lists the height of their
        // first frame's group.
        if (type == TYPE_1) {
            return getBoundsHeight(index);
        } else if (type == TYPE_2) {
            return getBoundsHeight(getFrameImage(index));
        }

        return getPartHeight(index);
    }
}
