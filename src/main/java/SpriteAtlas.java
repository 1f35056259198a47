/*
 * Loads static sprite tables from a resource and draws three kinds of packed entries: frames
 * (regions of an Engine image), groups (lists of placed parts) and animations (lists of steps
 * chosen from Engine.tick). loadData must run first, because every other method reads the tables
 * it fills. drawEntry dispatches by type; drawGroup walks its parts and recurses into subgroups
 * and animations, and drawAnimationStep picks the current step and draws it as a group or a nested
 * animation. getBounds unions the rectangles of a group's parts, recursing into subgroups, and
 * feeds the size queries.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAtlas {
    /**
     * The low 13 bits of each frame's entry give its image index in Engine; mirrored drawing uses
     * the next index.
     */
    private static short[] frameIndices;
    /**
     * Position of the frame's region inside its image; the image is drawn shifted back by this
     * amount so that the region lands at the draw point.
     */
    private static byte[] offsetXs;
    private static byte[] offsetYs;
    /**
     * Read with frameCount + extraImages entries, so they hold more entries than the offset
     * tables.
     */
    private static byte[] widths;
    private static byte[] heights;
    public static short[] groupStarts;
    /**
     * Each part has a packed ref plus its x, y offset from the group's origin.
     */
    public static short[] partRefs;
    public static short[] partXs;
    public static short[] partYs;
    /**
     * Animation i's steps run from animStarts[i] to animStarts[i + 1] in animFrames; each step is
     * a packed ref.
     */
    public static short[] animStarts;
    public static short[] animFrames;

    // Entries pack a 13-bit index with a type in the upper bits: 0 frame, 1 group, 2 animation.
    public static short makeGroupRef(int i) {
        // Group 5 gives 0x2005; an index above 13 bits would spill into the type bits.
        return (short) (i | 0x2000);
    }

    /**
     * Type 2 sits in bit 14. getType returns -1 for the entry -1, which matches no type.
     */
    public static short makeAnimationRef(int i) {
        return (short) (i | 0x4000);
    }

    public static int getIndex(int i) {
        // 0x4005 gives 5.
        return i & 0x1fff;
    }

    public static int getType(int i) {
        return i >> 13;
    }

    /**
     * Reads must follow the resource layout exactly, since every table is read straight after the
     * one before it. groupStarts and animStarts hold one more value than there are groups or
     * animations. Item i spans starts[i] to starts[i+1].
     */
    public static void loadData(String resource) throws IOException {
        DataInputStream in;
        // The header holds the frame count, then the number of extra entries in the size tables.
        short frameCount = (in = Util.openResource(resource)).readShort();
        short extraImages = in.readShort();
        frameIndices = Util.readShorts(in, frameCount);
        offsetXs = Util.readBytes(in, frameCount);
        offsetYs = Util.readBytes(in, frameCount);
        widths = Util.readBytes(in, frameCount + extraImages);
        heights = Util.readBytes(in, frameCount + extraImages);

        // Each count prefix is read inline, just before the table it sizes.
        groupStarts = Util.readShorts(in, in.readShort());

        short partCount = in.readShort();
        partRefs = Util.readShorts(in, partCount);
        partXs = Util.readShorts(in, partCount);
        partYs = Util.readShorts(in, partCount);

        animStarts = Util.readShorts(in, in.readShort());
        animFrames = Util.readShorts(in, in.readShort());

        in.close();
    }

    public static void clipTo(Graphics g, int[] rect) {
        if (rect != null) {
            // rect is [left, top, right, bottom] and is turned into x, y, width, height; null
            // leaves the clip unchanged.
            g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    /**
     * anchor holds Graphics anchor bits. HCENTER (1) shifts left by half the width and RIGHT (8) by
     * all of it, so width 30 with HCENTER gives -15. Any other anchor gives 0.
     */
    private static int anchorOffsetX(int i, int anchor) {
        if ((anchor & 0x1) == 0x1) {
            return -(i >>> 0x1);
        } else if ((anchor & 0x8) == 0x8) {
            return -i;
        } else {
            return 0;
        }
    }

    /**
     * VCENTER (2) shifts up by half the height and BOTTOM (0x20) by all of it, so height 30 with
     * BOTTOM gives -30.
     */
    private static int anchorOffsetY(int i, int anchor) {
        if ((anchor & 0x2) == 0x2) {
            return -(i >>> 0x1);
        } else if ((anchor & 0x20) == 0x20) {
            return -i;
        } else {
            return 0;
        }
    }

    private static short getOffsetX(int i) {
        // -1 means no frame and yields an empty size.
        if (i == -1) {
            return 0;
        }
        return Util.toUnsigned(offsetXs[i]);
    }

    private static short getOffsetY(int i) {
        if (i == -1) {
            return 0;
        }
        return Util.toUnsigned(offsetYs[i]);
    }

    public static short getWidth(int i) {
        if (i == -1) {
            return 0;
        }
        return Util.toUnsigned(widths[i]);
    }

    public static short getHeight(int i) {
        if (i == -1) {
            return 0;
        }
        return Util.toUnsigned(heights[i]);
    }

    private static int getImageIndex(int i) {
        if (i == -1) {
            return -1;
        }
        return frameIndices[i] & 0x1fff;
    }

    public static void drawFrame(Graphics g, int frameIndex, int drawX, int drawY,
                                 int anchor, int[] clip, boolean mirrored) {
        if (frameIndex == -1) {
            return;
        }
        short offX = getOffsetX(frameIndex);
        short offY = getOffsetY(frameIndex);
        short width = getWidth(frameIndex);
        short height = getHeight(frameIndex);
        // The anchor is applied to the frame's own width and height, not to its image.
        int x = drawX + anchorOffsetX(width, anchor);
        int y = drawY + anchorOffsetY(height, anchor);
        // Without a clip the frame's rectangle becomes the clip; with one, the clip is reset to it
        // and then narrowed to the frame, so drawing stays inside both.
        if (clip == null) {
            g.setClip(x, y, width, height);
        } else {
            clipTo(g, clip);
            g.clipRect(x, y, width, height);
        }
        int imageIndex = getImageIndex(frameIndex);
        if ((g.getClipWidth() | g.getClipHeight()) <= 0) {
            return;
        }
        if (!mirrored) {
            // Anchor 0 draws from the image's top-left corner, so after the offset shift only the
            // frame's region falls inside the clip.
            g.drawImage(Engine.getImage(imageIndex), x - offX, y - offY, 0);
        } else {
            // The mirrored image's region starts at imageWidth - offX - width. With image width
            // 100, offX 10 and width 20, the image is drawn 70 pixels left, so its columns 70 to
            // 89 land at x.
            imageIndex++;
            Image image = Engine.getImage(imageIndex);
            x -= image.getWidth() - offX - width;
            g.drawImage(image, x, y - offY, 0);
        }
    }

    /**
     * Returns [left, top, right, bottom] relative to the group's origin. Frame parts use their
     * size, group parts recurse and shift by the child's bounds, and other part types count as a
     * zero-size point. Frames 10x10 at (0,0) and (5,-4) give [0,-4,15,10]; an empty group gives
     * all zeros.
     */
    private static int[] getBounds(int groupIndex) {
        if (groupIndex == -1) {
            return null;
        }
        int[] rect = new int[4];
        short end = groupStarts[groupIndex + 1];
        for (int i = groupStarts[groupIndex]; i < end; i++) {
            int partIndex = partRefs[i] & 0x1fff;
            int partFlags = partRefs[i] >> 13;
            int x = partXs[i];
            int y = partYs[i];
            int width = 0;
            int height = 0;
            if (partFlags == 0) {
                width = getWidth(partIndex);
                height = getHeight(partIndex);
            } else if (partFlags == 1) {
                // A group that contains itself would recurse without end.
                int[] childBounds = getBounds(partIndex);
                x += childBounds[0];
                y += childBounds[1];
                width = childBounds[2] - childBounds[0];
                height = childBounds[3] - childBounds[1];
            }
            // The first part sets the rectangle, so the origin is not included unless a part
            // covers it.
            if (i == groupStarts[groupIndex]) {
                rect[0] = x;
                rect[1] = y;
                rect[2] = x + width;
                rect[3] = y + height;
            } else {
                if (rect[0] > x) {
                    rect[0] = x;
                }
                if (rect[1] > y) {
                    rect[1] = y;
                }
                if (rect[2] < x + width) {
                    rect[2] = x + width;
                }
                if (rect[3] < y + height) {
                    rect[3] = y + height;
                }
            }
        }
        return rect;
    }

    public static int getSpanWidth(int groupIndex) {
        int[] bounds;
        if ((bounds = getBounds(groupIndex)) == null) {
            // -1 signals no group; drawing-size callers use getEntryWidth, which returns 0 for -1.
            return -1;
        }
        return bounds[2] - bounds[0];
    }

    private static int getSpanHeight(int groupIndex) {
        int[] bounds;
        if ((bounds = getBounds(groupIndex)) == null) {
            return -1;
        }
        return bounds[3] - bounds[1];
    }

    /**
     * Returns the position within the group of the first part whose rectangle, placed at drawX and
     * drawY, intersects clip by Util.intersects, or -1. Type 3 parts are sized like frames, and
     * animation parts have zero size.
     */
    public static int findOverlappingPart(int groupIndex, int drawX, int drawY, int[] clip) {
        if (groupIndex == -1) {
            return -1;
        }
        short end = groupStarts[groupIndex + 1];
        for (int i = groupStarts[groupIndex]; i < end; i++) {
            int partIndex = partRefs[i] & 0x1fff;
            int partType = partRefs[i] >> 13;
            int x = drawX + partXs[i];
            int y = drawY + partYs[i];
            int w = 0;
            int h = 0;
            if (partType == 0 || partType == 3) {
                w = getWidth(partIndex);
                h = getHeight(partIndex);
            } else if (partType == 1) {
                int[] bounds = getBounds(partIndex);
                x += bounds[0];
                y += bounds[1];
                w = bounds[2] - bounds[0];
                h = bounds[3] - bounds[1];
            }
            if (Util.intersects(new int[]{x, y, x + w, y + h}, clip)) {
                return i - groupStarts[groupIndex];
            }
        }
        return -1;
    }

    public static void drawGroup(Graphics g, int groupIndex, int drawX, int drawY, boolean mirrored, int[] clip) {
        if (groupIndex == -1) {
            return;
        }
        short end = groupStarts[groupIndex + 1];
        for (int i = groupStarts[groupIndex]; i < end; i++) {
            // clip must not be null here; it is reset for each part because drawFrame narrows it.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int x = drawX + partXs[i];
            int y = drawY + partYs[i];
            int partIndex = partRefs[i] & 0x1fff;
            int partType;
            if ((partType = partRefs[i] >> 13) == 0) {
                // Anchor 20 is TOP | LEFT, so frames inside groups are placed by their top-left
                // corner.
                drawFrame(g, partIndex, x, y, 20, clip, mirrored);
            } else if (partType == 1) {
                drawGroup(g, partIndex, x, y, mirrored, clip);
            } else if (partType == 2) {
                // Animations inside groups run from start time 0.
                drawAnimation(g, partIndex, x, y, 0, mirrored, clip);
            }
        }
    }

    private static int getAnimPartCount(int animIndex) {
        int start = getAnimStart(animIndex);
        return getAnimStart(animIndex + 1) - start;
    }

    private static int getAnimStart(int animIndex) {
        return animStarts[animIndex];
    }

    public static int getAnimFrame(int animIndex) {
        return animFrames[getAnimStart(animIndex)] & 0x1fff;
    }

    public static boolean isAnimationFinished(int animIndex, int startTime) {
        int count = getAnimPartCount(animIndex);
        // Finished once tick is at least 2 * count from startTime: 4 steps finish after 8 ticks.
        if (Util.abs(Engine.tick - startTime) >= count * 2) {
            return true;
        }
        return false;
    }

    public static int getAnimFrameIndex(int animIndex, int startTime) {
        int count;
        // With d = |tick - startTime|, the result is (2 * count - d) / 2 when that difference is
        // even, and -1 otherwise: count 4 and d 2 give 3, d 3 gives -1.
        if (((count = getAnimPartCount(animIndex)) * 2
                - Util.abs(Engine.tick - startTime)) % 2 == 0) {
            return (count * 2 - Util.abs(Engine.tick - startTime)) / 2;
        }
        return -1;
    }

    public static void drawAnimation(Graphics g, int animIndex, int drawX, int drawY, int startTime, boolean mirrored, int[] clip) {
        // Step length 2 makes each animation step last two ticks.
        drawAnimationStep(g, animIndex, drawX, drawY, startTime, 2, mirrored, clip);
    }

    private static void drawAnimationStep(Graphics g, int animIndex, int drawX, int drawY, int start, int step, boolean mirrored, int[] clip) {
        int first = getAnimStart(animIndex);
        int count = getAnimPartCount(animIndex);
        // With start 10, step 2, count 3 and tick 17: 7 / 2 = 3, and 3 % 3 = 0, which gives the
        // first step.
        int partIndex = first + (Engine.tick - start) / step % count;
        short part;
        int ref = (part = animFrames[partIndex]) & 0x1fff;
        int type;
        // Group steps draw a group, animation steps nest with the same start time, and frame steps
        // draw nothing.
        if ((type = part >> 13) == 1) {
            drawGroup(g, ref, drawX, drawY, mirrored, clip);
            return;
        }
        if (type == 2) {
            drawAnimation(g, ref, drawX, drawY, start, mirrored, clip);
        }
    }

    /**
     * anchor and startTime reach only frames and animations respectively.
     */
    public static void drawEntry(Graphics g, int entry, int drawX, int drawY, int anchor, int startTime, int[] clip, boolean mirrored) {
        // Entry -1 and type 3 match no branch and draw nothing.
        int ref = entry & 0x1fff;
        int type;
        if ((type = entry >> 13) == 0) {
            drawFrame(g, ref, drawX, drawY, anchor, clip, mirrored);
            return;
        }
        if (type == 1) {
            drawGroup(g, ref, drawX, drawY, mirrored, clip);
            return;
        }
        if (type == 2) {
            drawAnimation(g, ref, drawX, drawY, startTime, mirrored, clip);
        }
    }

    public static int[] getEntryBounds(int entry) {
        if (entry == -1) {
            return null;
        }
        int ref = entry & 0x1fff;
        int type;
        if ((type = entry >> 13) == 0) {
            // A frame's bounds sit at the origin with its own size; an animation uses its first
            // step's group bounds.
            return new int[]{0, 0, getWidth(ref), getHeight(ref)};
        }
        if (type == 1) {
            return getBounds(ref);
        }
        if (type == 2) {
            return getBounds(getAnimFrame(ref));
        }
        return null;
    }

    public static int getEntryWidth(int entry) {
        if (entry == -1) {
            return 0;
        }
        // Types other than 1 and 2 fall through to the frame width, so type 3 is treated as a
        // frame here.
        int type = getType(entry);
        int index = getIndex(entry);
        if (type == 1) {
            return getSpanWidth(index);
        }
        if (type == 2) {
            return getSpanWidth(getAnimFrame(index));
        }
        return getWidth(index);
    }

    public static int getEntryHeight(int entry) {
        if (entry == -1) {
            return 0;
        }
        int type = getType(entry);
        int index = getIndex(entry);
        if (type == 1) {
            return getSpanHeight(index);
        }
        if (type == 2) {
            return getSpanHeight(getAnimFrame(index));
        }
        return getHeight(index);
    }
}
