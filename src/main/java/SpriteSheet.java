/*
 * Loads a binary sprite resource into per-page part rectangles, page images and a byte blob of
 * frames, then paints and measures frames by walking that blob. load fills the instance fields in
 * stream order, and every other method reads frameData through frameOffsets and getOpOffset, which
 * load sets only when the frame count is above zero. paintFrame, computeBounds, getOpRect and
 * findOpRect all walk the same op encoding: a header byte, an optional name, x and y, then a type
 * payload whose length OP_SIZES must match. Bound and rectangle queries can return the shared
 * static scratchRect array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends CanvasUtil {
    // Payload size of each op type after its header; row 0 for 8-bit coordinates, row 1 for 16-bit ones
    private static final byte[][] OP_SIZES = {{0,4,7,7,9,9,4,4,7,11},{0,6,11,11,13,13,8,6,11,15}};
    /**
     * Shared output of x, y, width, height used when a caller passes null. Being static, every
     * sheet writes into the same array, and the next such query overwrites it.
     */
    private static short[] scratchRect = {0,0,0,0};
    /**
     * Per page, four shorts per part: source x, y, width, height in that page's image. Part n
     * starts at index n*4.
     */
    private short[][] partRects;
    /**
     * One image per page, read from a named file for versions below 2 or from image data embedded
     * in the stream for version 2 and up.
     */
    private Image[] pageImages;
    /**
     * Start of each frame in frameData, stored as unsigned 16-bit values, so each use masks it
     * with 0xFFFF.
     */
    private short[] frameOffsets;
    /**
     * Frame records: a count byte, a name length, the name bytes, then a table of little-endian
     * 16-bit absolute offsets to op lists. Each op list begins with a count byte and one further
     * byte before its ops.
     */
    private byte[] frameData;

    private SpriteSheet() {}

    /**
     * Reads the resource in one pass: header, page part tables, frame blob, then the embedded
     * images for version 2 and up. A missing resource or any exception while reading yields null
     * instead of a partially filled sheet.
     */
    public static SpriteSheet load(String name) {
        SpriteSheet sheet = new SpriteSheet();
        try {
            StringBuffer buffer = new StringBuffer();
            InputStream stream = openResource(name);
            if (stream != null) {
                DataInputStream din = new DataInputStream(stream);
                byte version = din.readByte();

                // The page count is read as a signed byte, so the page block is skipped for zero
                // or for values above 127. That leaves pageImages null, which also skips the
                // embedded images later.
                byte pageCount = din.readByte();
                if (pageCount > 0) {
                    sheet.partRects = new short[pageCount][];
                    sheet.pageImages = new Image[pageCount];

                    for(int i = 0; i < pageCount; i++) {
                        // older versions name an external image file per page
                        if (version < 2) {
                            buffer.setLength(0);
                            // Name length and characters are single bytes, and each byte becomes
                            // one char of the file name passed to loadImage.
                            int nameLen = din.readByte();
                            while(nameLen-- > 0) {
                                buffer.append((char)din.readByte());
                            }
                            sheet.pageImages[i] = loadImage(buffer.toString());
                        }

                        byte rectCount = din.readByte();
                        // rectCount parts take four shorts each; for example 5 parts give 20
                        // shorts, read big-endian by readShort.
                        sheet.partRects[i] = new short[rectCount << 2];
                        for(int base = 0; base < sheet.partRects[i].length; ++base) {
                            sheet.partRects[i][base] = din.readShort();
                        }
                    }
                }

                // Frame count is masked to 0..255. The blob length after it is two bytes, low byte
                // first, unlike the big-endian shorts of the part tables.
                int opCount = din.readByte() & 0xFF;
                if (opCount > 0) {
                    int dataLen = din.readByte() & 0xFF | (din.readByte() & 0xFF) << 8;
                    sheet.frameOffsets = new short[opCount];
                    for(int i = 0; i < opCount; i++) {
                        // Each frame offset is also low byte first; for example bytes 0x10, 0x02
                        // give 0x0210 = 528.
                        sheet.frameOffsets[i] = (short) (din.readByte() & 0xFF | (din.readByte() & 0xFF) << 8);
                    }
                    sheet.frameData = new byte[dataLen];

                    int i = 0;
                    while(i < sheet.frameData.length) {
                        sheet.frameData[i] = din.readByte();
                        ++i;
                    }
                }

                // newer versions embed the page images in the stream
                if (version >= 2 && sheet.pageImages != null) {
                    // One int per page is read and discarded before any image data starts.
                    for(int i = 0; i < sheet.pageImages.length; ++i) {
                        din.readInt();
                    }

                    // Each page's image is built by the inherited readImageData, buildImage,
                    // clearPngBuffer sequence, one page at a time in page order.
                    for(int i = 0; i < sheet.pageImages.length; ++i) {
                        readImageData(din, null);
                        sheet.pageImages[i] = buildImage();
                        clearPngBuffer();
                    }
                }

                din.close();
            } else {
                // A missing resource returns null rather than an empty sheet.
                sheet = null;
            }
        } catch (Exception ex) {
            sheet = null;
        }

        return sheet;
    }

    /**
     * Finds where op list number op of a frame is stored. It skips the count byte and the name
     * (length byte plus bytes), then steps op two-byte entries. E.g. a frame at 10 with a 3-byte
     * name: pos = 11, then 11 + 3 + 1 + 2*op = 15 + 2*op, so list 1's entry is at bytes 17 and 18.
     */
    private int getOpOffset(int frame, int op) {
        int pos = (frameOffsets[frame] & 0xFFFF) + 1;
        pos += (frameData[pos] & 0xFF) + 1 + (op << 1);
        // The entry is little-endian and unsigned, and it is an absolute index into frameData, not
        // relative to the frame.
        return frameData[pos] & 255 | frameData[pos + 1] << 8 & 0xFF00;
    }

    /**
     * Reads the unsigned first byte of the frame record, the byte getOpOffset steps over before
     * the name.
     */
    public final int getFrameOpCount(int frame) {
        return frameData[frameOffsets[frame] & 0xFFFF] & 0xFF;
    }

    /**
     * Returns the unsigned byte after the count byte of the selected op list. paintFrame,
     * computeBounds and the rect lookups all skip this byte.
     */
    public final int getFrameMeta(int frame, int op) {
        return frameData[getOpOffset(frame, op) + 1] & 0xFF;
    }

    /**
     * Linear search comparing each frame's stored name byte by byte with the low 8 bits of each
     * char. It returns the first match or -1, so duplicate names resolve to the lower index.
     */
    public final int findFrame(String name) {
        int i;
        for(i = 0; i < frameOffsets.length; ++i) {
            int byteIndex = (frameOffsets[i] & 0xFFFF) + 1;
            boolean match = false;
            final int nameLen = frameData[byteIndex++];
            if (nameLen == name.length()) {
                match = true;

                for(int k = 0; k < nameLen; ++k) {
                    if (frameData[byteIndex++] != (byte)name.charAt(k)) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Draws op list number op of a frame, with every op's position shifted by dx, dy. Type 7 ops
     * recurse into other frames, so the walk can nest.
     */
    public final void paintFrame(Graphics graphics, int frame, int op, int dx, int dy) {
        int ops = getOpOffset(frame, op);
        // The op count is a signed byte; the byte after it is skipped next.
        int count = frameData[ops++];
        // This is the byte getFrameMeta returns; it plays no part in drawing.
        ops++;
        while(count-- > 0) {
            int h;
            int w;
            // op header: bit 7 = 16-bit coordinates, bit 6 = named op, low bits = type
            boolean large = ((frameData[ops] & 0xFF) & 0x80) != 0;
            boolean extended = ((frameData[ops++] & 0xFF) & 0x40) != 0;
            int type = frameData[ops - 1] & 0xFF & 0x3F;
            if (extended) {
                // Named ops carry a length byte and the name here, and drawing skips both.
                ops += frameData[ops] + 1;
            }

            int x;
            // 16-bit coordinates are little-endian with the high byte left signed, so negatives
            // keep their sign. 8-bit coordinates are signed bytes, giving -128..127.
            if (large) {
                x = this.frameData[ops++] & 255 | this.frameData[ops++] << 8;
            } else {
                x = this.frameData[ops++];
            }

            x += dx;
            int y;
            if (large) {
                y = frameData[ops++] & 0xFF | frameData[ops++] << 8;
            } else {
                y = frameData[ops++];
            }

            y += dy;

            switch (type) {
                case 1:
                    // Page and part index pick a rectangle from partRects. drawPart draws nothing
                    // if its width or height is not positive.
                    drawPart(graphics, frameData[ops++] & 0xFF, frameData[ops++] & 0xFF, x, y);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Shapes add the inherited offsetX, offsetY on top of dx, dy. Width and height
                    // are read unsigned, then cast to short.
                    int recX = offsetX + x;
                    int recY = offsetY + y;

                    if (large) {
                        w = (short) (frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        w = (short) (frameData[ops++] & 0xFF);
                    }

                    if (large) {
                        h = (short) (frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        h = (short) (frameData[ops++] & 0xFF);
                    }

                    // Colour is three unsigned bytes: red, green, blue.
                    graphics.setColor(frameData[ops++] & 0xFF, frameData[ops++] & 0xFF, frameData[ops++] & 0xFF);
                    if (type == 2) {
                        // drawRect covers width+1 by height+1 pixels, so subtracting 1 makes the
                        // outline span exactly w by h, matching fillRect.
                        graphics.drawRect(recX, recY, w - 1, h - 1);
                    } else if (type == 3) {
                        graphics.fillRect(recX, recY, w, h);
                    } else {
                        // Angles are stored as 0..255 and scaled to degrees with integer division:
                        // 255 gives 360, and 128 gives 46080/255 = 180.
                        int startAngle = ((frameData[ops++] & 0xFF) * 360) / 255;
                        int arcAngle = ((frameData[ops++] & 0xFF) * 360) / 255;
                        if (type == 4) {
                            graphics.drawArc(recX, recY, w, h, startAngle, arcAngle);
                        } else {
                            graphics.fillArc(recX, recY, w, h, startAngle, arcAngle);
                        }
                    }
                    break;
                case 6:
                    // Type 6 carries only a width and height. computeBounds counts them, but
                    // painting just skips them.
                    ops += large ? 4 : 2;
                    break;
                case 7:
                    // Paints op list refOp of frame refFrame at this op's position. Since x and y
                    // already include dx and dy, the nested ops are shifted by both.
                    int refFrame = frameData[ops++] & 0xFF;
                    int refOp = frameData[ops++] & 0xFF;
                    if (refFrame >= 0) {
                        this.paintFrame(graphics, refFrame, refOp, x, y);
                    }
                    break;
                case 8:
                    int rx1 = offsetX + x;
                    int ry1 = offsetY + y;
                    if (large) {
                        w = frameData[ops++] & 0xFF | frameData[ops++] << 8;
                    } else {
                        w = frameData[ops++];
                    }
                    if (large) {
                        h = frameData[ops++] & 0xFF | frameData[ops++] << 8;
                    } else {
                        h = frameData[ops++];
                    }
                    graphics.setColor(frameData[ops++] & 0xFF, frameData[ops++] & 0xFF, frameData[ops++] & 0xFF);
                    // The second point is read as a coordinate, not a size, and gets the origin
                    // and dx, dy like the first.
                    graphics.drawLine(rx1, ry1, w + offsetX + dx, h + offsetY + dy);
                    break;
                case 9:
                    // gradient fill drawn as a series of shrinking rectangles
                    int ux = offsetX + x;
                    int uy = offsetY + y;
                    // fx is the first size field (the horizontal extent) and w is the second (the
                    // vertical extent).
                    int fx;
                    if (large) {
                        fx = (short) (frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        fx = (short) (frameData[ops++] & 0xFF);
                    }

                    if (large) {
                        w = (short) (frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        w = (short) (frameData[ops++] & 0xFF);
                    }

                    // Direction byte: bit 7 selects vertical bands, and the low 7 bits are a power
                    // of two, giving 2^steps + 1 bands.
                    byte dir = frameData[ops++];
                    boolean vertical = dir >> 7 != 0;
                    int steps = dir & 127;
                    int sr = frameData[ops++] & 0xFF;
                    int sg = frameData[ops++] & 0xFF;
                    int sb = frameData[ops++] & 0xFF;
                    int er = frameData[ops++] & 0xFF;
                    int eg = frameData[ops++] & 0xFF;
                    int eb = frameData[ops++] & 0xFF;
                    // Band spacing is in 16.16 fixed point: extent times 65536, divided by the
                    // band count. E.g. vertical, height 100, steps 2: span = 6553600 / 5 =
                    // 1310720, i.e. 20 pixels, so bands start at 0, 20, 40, 60, 80.
                    int span = vertical ? w << 16 : fx << 16;
                    span /= 1 + (1 << steps);

                    int acc = 0;
                    for(int p1 = 0; p1 <= 1 << steps; ++p1) {
                        int inv = (1 << steps) - p1;
                        // Each channel blends start and end colour weighted by p1 out of 2^steps.
                        // With steps 2 and p1 = 2, each channel is (s*2 + e*2) >> 2, the average.
                        int r = (sr * inv + er * p1) >> steps;
                        int g = (sg * inv + eg * p1) >> steps;
                        int b = (sb * inv + eb * p1) >> steps;
                        graphics.setColor(r, g, b);
                        int offset = acc >> 16;

                        if (vertical) {
                            // Each band runs from its offset to the far edge, and the next band
                            // overdraws from its own offset. So band p1 stays visible only over
                            // one span-wide stripe.
                            graphics.fillRect(ux, uy + offset, fx, w - offset);
                        } else {
                            graphics.fillRect(ux + offset, uy, fx - offset, w);
                        }

                        acc += span;
                    }
            }
        }
    }

    /**
     * Copies a w by h region of page 0's image to dx, dy. Source x and y come from two fixed
     * entries of page 0's part table, with index added to the source y, so each step of index
     * moves the source down one row.
     */
    public final void drawHeader(Graphics graphics, int unused, int dx, int dy, int index, int w, int h) {
        short[] rect = partRects[0];
        drawImageRegion(graphics, pageImages[0], rect[260], rect[261] + index, w, h, dx, dy);
    }

    /**
     * Saves the clip and narrows it to refRect, shifted by the inherited offsetX, offsetY;
     * clipRect intersects, so the clip can only shrink. It then paints op list 0 of frame with
     * only a vertical shift dy. Finally it restores the saved clip, so later drawing is not cut
     * off.
     */
    public final void paintClipped(Graphics graphics, int frame, int ignoredX, int ignoredY, int dy, short[] refRect) {
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        graphics.clipRect(offsetX + refRect[0], offsetY + refRect[1], refRect[2], refRect[3]);
        paintFrame(graphics, frame, 0, 0, dy);
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Returns x, y and the next two fields of op number target in op list 0. Earlier ops are
     * walked past using the header, the name and OP_SIZES. Results always go into scratchRect,
     * whatever out holds, and a target past the op count gives null.
     */
    public final short[] getOpRect(int frame, int unused, int target, short[] out) {
        out = scratchRect;
        int ops = getOpOffset(frame, 0);
        byte opCount = frameData[ops];
        // Skips the count byte and the byte after it, leaving cur on the first op header.
        int cur = ops + 1 + 1;

        for(int i = 0; i < opCount; ++i) {
            int byteIdx = cur + 1;
            boolean large = (frameData[cur] & 0x80) != 0;
            boolean extended = (frameData[cur] & 0x40) != 0;
            int type = frameData[cur] & 0x3F;
            if (extended) {
                byteIdx += frameData[byteIdx] + 1;
            }

            // The first two fields are read signed, like coordinates. The next two are read
            // unsigned in 8-bit form, as widths and heights are elsewhere.
            if (i == target) {
                int w;
                if (large) {
                    w = frameData[byteIdx++] & 0xFF | frameData[byteIdx++] << 8;
                } else {
                    w = frameData[byteIdx++];
                }
                out[0] = (short)w;

                if (large) {
                    w = frameData[byteIdx++] & 0xFF | frameData[byteIdx++] << 8;
                } else {
                    w = frameData[byteIdx++];
                }
                out[1] = (short)w;

                if (large) {
                    w = frameData[byteIdx++] & 0xFF | frameData[byteIdx++] << 8;
                } else {
                    w = frameData[byteIdx++] & 0xFF;
                }
                out[2] = (short)w;

                if (large) {
                    w = frameData[byteIdx] & 0xFF | frameData[byteIdx + 1] << 8;
                } else {
                    w = frameData[byteIdx] & 0xFF;
                }
                out[3] = (short)w;

                return out;
            }

            // The next header sits after this op's payload. OP_SIZES holds payload lengths after
            // the header and name; for example a small type 3 op skips 7 bytes: x, y, w, h, r, g,
            // b.
            cur = byteIdx + OP_SIZES[large ? 1 : 0][type];
        }

        return null;
    }

    /**
     * Like getOpRect, but selects the first named op in op list 0 whose name equals target;
     * unnamed ops never match. It writes into out when given, else into scratchRect.
     */
    public final short[] findOpRect(int frame, int unused, String target, short[] out) {
        if (out == null) {
            out = scratchRect;
        }

        int ops = getOpOffset(frame, 0);
        int count = frameData[ops++];
        ++ops;

        while(true) {
            if (count <= 0) {
                return null;
            }
            --count;

            boolean large = (frameData[ops] & 0xFF & 128) != 0;
            boolean extended = (frameData[ops++] & 0xFF & 64) != 0;
            int type = frameData[ops - 1] & 0xFF & 63;
            if (extended) {
                boolean match = false;
                // Only ops with the name bit carry a name. When the length differs, the byte
                // comparison is skipped entirely.
                int nameLen = frameData[ops++];
                int nameStart = ops;
                if (target.length() == nameLen) {
                    match = true;

                    for(int k = 0; k < nameLen; ++k) {
                        if (frameData[ops++] != (byte)target.charAt(k)) {
                            match = false;
                            break;
                        }
                    }
                }

                if (match) {
                    int w;
                    if (large) {
                        w = frameData[ops++] & 0xFF | frameData[ops++] << 8;
                    } else {
                        w = frameData[ops++];
                    }
                    out[0] = (short)w;

                    if (large) {
                        w = frameData[ops++] & 0xFF | frameData[ops++] << 8;
                    } else {
                        w = frameData[ops++];
                    }
                    out[1] = (short)w;

                    if (large) {
                        w = frameData[ops++] & 0xFF | frameData[ops++] << 8;
                    } else {
                        w = frameData[ops++] & 0xFF;
                    }
                    out[2] = (short)w;

                    if (large) {
                        w = frameData[ops] & 0xFF | frameData[ops + 1] << 8;
                    } else {
                        w = frameData[ops] & 0xFF;
                    }
                    out[3] = (short)w;

                    return out;
                }

                // skip past the whole name, however far the comparison got
                ops = nameStart + nameLen;
            }

            // Every op, named or not, then advances by its fixed payload size, taken from the
            // OP_SIZES row that matches its coordinate width.
            ops += OP_SIZES[large ? 1 : 0][type];
        }
    }

    /**
     * Computes the box of op list op as x, y, width, height. It tracks the lowest x, y and the
     * highest x+w, y+h over all ops, then turns the maximums into sizes.
     */
    public final short[] computeBounds(int frame, int op, short[] out) {
        if (out == null) {
            out = scratchRect;
        }

        int ops = getOpOffset(frame, op);

        int sx;
        int count;
        // Minimums start at the largest short and maximums at the smallest, so the first op sets
        // both.
        out[1] = out[0] = 32767;
        out[3] = out[2] = -32768;
        count = frameData[ops];
        ++ops;
        ++ops;

        while(true) {
            if (count <= 0) {
                // With no ops the subtraction wraps in short arithmetic: -32768 - 32767 becomes 1,
                // so the result is 32767, 32767, 1, 1.
                out[2] -= out[0];
                out[3] -= out[1];
                return out;
            }
            --count;

            boolean large = (frameData[ops] & 0x80) != 0;
            boolean extended = (frameData[ops++] & 0x40) != 0;
            int type = frameData[ops - 1] & 0x3F;
            if (extended) {
                ops += frameData[ops] + 1;
            }

            short x;
            short y;
            if (large) {
                x = (short)(frameData[ops++] & 0xFF | frameData[ops++] << 8);
            } else {
                x = (short)frameData[ops++];
            }

            if (x < out[0]) {
                out[0] = x;
            }

            if (large) {
                y = (short)(frameData[ops++] & 0xFF | frameData[ops++] << 8);
            } else {
                y = (short)frameData[ops++];
            }

            if (y < out[1]) {
                out[1] = y;
            }

            short w;
            short h;
            switch (type) {
                case 1:
                    // Part ops take their size from the part table; for example part 3 on page 0
                    // reads partRects[0][14] and [15].
                    int id = frameData[ops++] & 0xFF;
                    int part = frameData[ops++] & 0xFF;
                    w = partRects[id][(part << 2) + 2];
                    h = partRects[id][(part << 2) + 3];
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    if (large) {
                        w = (short)(frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        w = (short)(frameData[ops++] & 0xFF);
                    }

                    if (large) {
                        h = (short)(frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        h = (short)(frameData[ops++] & 0xFF);
                    }

                    // skip the colour, and for arcs the two angles
                    if (type != 6) {
                        ops += 3;
                        if (type == 4 || type == 5) {
                            ops += 2;
                        }
                    }
                    break;
                // A reference adds the referenced list's width and height from this op's x, y. The
                // nested box's own minimum offset is not added.
                case 7:
                    int refFrame = frameData[ops++] & 0xFF;
                    int refOp = frameData[ops++] & 0xFF;
                    if (refFrame >= 0) {
                        // A fresh array keeps the recursive call from overwriting out, which may
                        // be the shared scratchRect.
                        short[] tmp = {0, 0, 0, 0};
                        this.computeBounds(refFrame, refOp, tmp);
                        w = tmp[2];
                        h = tmp[3];
                    } else {
                        w = 0;
                        h = 0;
                    }
                    break;
                case 8:
                    short x2;
                    short y2;
                    if (large) {
                        x2 = (short)(frameData[ops++] & 0xFF | frameData[ops++] << 8);
                    } else {
                        x2 = frameData[ops++];
                    }

                    if (large) {
                        y2 = (short)(frameData[ops++] & 0xFF | frameData[ops++] << 8);
                    } else {
                        y2 = frameData[ops++];
                    }

                    // Line ops store a second point, and the box spans both points; the lower
                    // point also updates the running minimum. E.g. x = 10, x2 = 4 gives w = 6 and
                    // x = 4, so x+w stays 10.
                    if (x2 > x) {
                        w = (short)(x2 - x);
                    } else {
                        w = (short)(x - x2);
                        x = x2;
                        if (x2 < out[0]) {
                            out[0] = x2;
                        }
                    }

                    if (y2 > y) {
                        h = (short)(y2 - y);
                    } else {
                        h = (short)(y - y2);
                        y = y2;
                        if (y2 < out[1]) {
                            out[1] = y2;
                        }
                    }

                    ops += 3;
                    break;
                case 9:
                    if (large) {
                        w = (short)(frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        w = (short)(frameData[ops++] & 0xFF);
                    }

                    if (large) {
                        h = (short)(frameData[ops++] & 0xFF | (frameData[ops++] & 0xFF) << 8);
                    } else {
                        h = (short)(frameData[ops++] & 0xFF);
                    }

                    // Skips the direction byte and the six colour bytes of a gradient.
                    ops += 7;
                    break;
                // Unknown types count as a zero-size box at x, y.
                default:
                    w = 0;
                    h = 0;
            }

            sx = (short)(w + x);
            short sy = (short)(h + y);
            if (sx > out[2]) {
                out[2] = (short)sx;
            }

            if (sy > out[3]) {
                out[3] = (short)sy;
            }
        }
    }

    /**
     * Bounds of op list 0 of the named frame, returned in scratchRect, so a later query with null
     * output overwrites them.
     */
    public final short[] getBounds(String frameName) {
        return computeBounds(findFrame(frameName), 0, null);
    }

    /**
     * Rectangle of the named op in op list 0 of the named frame, written into out, or into
     * scratchRect when out is null.
     */
    public final short[] getNamedOpRect(String frameName, String opName, short[] out) {
        return findOpRect(findFrame(frameName), 0, opName, out);
    }

    /**
     * Reads the width of part number frame on page 0, not the drawn size of a frame; computeBounds
     * gives that.
     */
    public final int getFrameWidth(int frame) {
        return partRects[0][(frame << 2) + 2];
    }

    /**
     * Draws part idx from the rect table of page. idx is shifted to the table base, so part 3 uses
     * entries 12 to 15 as source x, y, width, height.
     */
    public final void drawPart(Graphics graphics, int page, int idx, int dstX, int dstY) {
        short[] rect = partRects[page];
        // Parts with zero or negative width or height are skipped, so they draw nothing.
        if (rect[(idx <<= 2) + 2] > 0 && rect[idx + 3] > 0) {
            drawImageRegion(graphics, pageImages[page], rect[idx], rect[idx + 1], rect[idx + 2], rect[idx + 3], dstX, dstY);
        }
    }

    /**
     * Height counterpart of getFrameWidth, also read from page 0's part table.
     */
    public final int getFrameHeight(int frame) {
        return partRects[0][(frame << 2) + 3];
    }
}
