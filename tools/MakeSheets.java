// Makes the sprite sheets (.csa3), the level maps (.map) and their tile set in src/main/resources,
// in the forms SpriteSheet.load and GameScene.loadMapFile read. Plain placeholder art.
// Run from the project root: java tools/MakeSheets.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeSheets {
    /**
     * Every file is written under this path relative to the working directory, so running from
     * anywhere but the project root puts the output elsewhere or fails to open the files.
     */
    static final String OUT = "src/main/resources/";
    /**
     * A name's index here is the level number that map() uses to vary its layout: "rb0" is level
     * 0, and indices 0 to 3 get one pit while the rest get two.
     */
    static final String[] MAPS = {"rb0", "pb1", "pb2", "pb_boss1", "pb_boss2", "pb_boss3", "rb1", "rb3", "rb2", "rb4",
        "cb1", "cb2", "cb3", "cb_boss1", "cb_boss2", "cb_boss3", "jb1", "jb2", "jb3", "jb_boss1", "jb_boss2",
        "jb_boss3", "jb_boss4", "jb_boss5"};

    /** A sheet: pages (part rectangles and an image each) and named sequences of op lists. */
    static class Sheet {
        /**
         * Each short[] is one page of x, y, w, h quadruples, and write() stores its length divided
         * by four as the page's rectangle count.
         */
        List<short[]> parts = new ArrayList<>();
        /**
         * Written as PNGs after the sequence data, one per entry and in the same order as parts.
         */
        List<BufferedImage> images = new ArrayList<>();
        /**
         * Kept in parallel with seqs: entry s of each list belongs to sequence s, and nothing
         * rejects a repeated name.
         */
        List<String> names = new ArrayList<>();
        List<byte[][]> seqs = new ArrayList<>();

        Sheet seq(String name, byte[]... lists) {
            names.add(name);
            seqs.add(lists);
            return this;
        }

        /**
         * Builds every sequence record in memory first, because the header must give the block's
         * total size and each record's offset before the block itself.
         */
        void write(String file) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Offsets are measured from the start of the sequence block, not from the start of the
            // file.
            int[] offsets = new int[seqs.size()];
            // sequence records first, each followed by its op lists
            for (int s = 0; s < seqs.size(); s++) {
                byte[][] lists = seqs.get(s);
                offsets[s] = data.size();
                // The first op list starts after the list-count byte, the name-length byte, the
                // name and two bytes per list offset. For "spin1" with four lists that is 0 + 2 +
                // 5 + 8 = 15.
                int listAt = offsets[s] + 2 + names.get(s).length() + lists.length * 2;
                data.write(lists.length);
                data.write(names.get(s).length());
                data.write(names.get(s).getBytes("ISO-8859-1"));
                for (byte[] list : lists) {
                    // List offsets are little-endian, low byte first, while writeShort for the
                    // part rectangles below writes big-endian.
                    data.write(listAt & 255);
                    data.write(listAt >> 8);
                    listAt += list.length;
                }
                for (byte[] list : lists) {
                    data.write(list);
                }
            }
            // The FileOutputStream is created only after all the sequence data is encoded.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + file));
            out.writeByte(2);
            // Page count, per-page rectangle count, sequence count and list count each fit one
            // byte, so none may exceed 255.
            out.writeByte(parts.size());
            for (short[] rects : parts) {
                out.writeByte(rects.length / 4);
                for (short v : rects) {
                    out.writeShort(v);
                }
            }
            out.writeByte(seqs.size());
            // Only two bytes hold the block size and each offset, so the block must stay under
            // 65536 bytes.
            out.writeByte(data.size() & 255);
            out.writeByte(data.size() >> 8);
            for (int offset : offsets) {
                out.writeByte(offset & 255);
                out.writeByte(offset >> 8);
            }
            out.write(data.toByteArray());
            // Four zero bytes per image, all of them ahead of the first PNG.
            for (int i = 0; i < images.size(); i++) {
                out.writeInt(0);
            }
            for (BufferedImage image : images) {
                ImageIO.write(image, "png", out);
            }
            out.close();
        }
    }

    /** An op list: its op count, the frame time byte, then the ops. */
    static byte[] list(int meta, byte[]... ops) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count byte comes from the number of ops passed, not from any byte total. The meta
        // byte is the frame time the caller gives, for example 3 for each "spin1" frame.
        b.write(ops.length);
        b.write(meta);
        for (byte[] op : ops) {
            b.write(op, 0, op.length);
        }
        return b.toByteArray();
    }

    /** Ops always take 16-bit coordinates (bit 7); bit 6 adds a name. shorts 16-bit values follow x and y, then bytes. */
    static byte[] op(int type, String name, int shorts, int... v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x80 | (name != null ? 0x40 : 0) | type);
        if (name != null) {
            b.write(name.length());
            b.write(name.getBytes(), 0, name.length());
        }
        // The first 2 + shorts values are written as two bytes, low then high; every later value
        // is cut to its low byte. rect() therefore gives x, y, w, h as 16-bit values and r, g, b
        // as single bytes.
        for (int i = 0; i < v.length; i++) {
            b.write(v[i] & 255);
            if (i < 2 + shorts) {
                b.write(v[i] >> 8 & 255);
            }
        }
        return b.toByteArray();
    }

    static byte[] rect(String name, int x, int y, int w, int h, int rgb) {
        // The rgb shifts rely on op() keeping only the low 8 bits, so 0xffd200 becomes the bytes
        // ff, d2 and 00.
        return op(2, name, 2, x, y, w, h, rgb >> 16, rgb >> 8, rgb);
    }

    static byte[] fill(int x, int y, int w, int h, int rgb) {
        return op(3, null, 2, x, y, w, h, rgb >> 16, rgb >> 8, rgb);
    }

    /** Angles in degrees; the sheet stores them as 0..255 of a turn. */
    static byte[] disc(int x, int y, int w, int h, int rgb, int start, int arc) {
        // The conversion rounds up: 90 degrees gives (22950 + 359) / 360 = 64, 180 gives 128, and
        // 360 gives 255.
        return op(5, null, 2, x, y, w, h, rgb >> 16, rgb >> 8, rgb, (start * 255 + 359) / 360, (arc * 255 + 359) / 360);
    }

    static byte[] box(String name, int x, int y, int w, int h) {
        return op(6, name, 2, x, y, w, h);
    }

    static byte[] ref(int seq, int list) {
        // shorts is 0, so only the zero x and y take two bytes each, and the sequence and list
        // indexes are one byte each.
        return op(7, null, 0, 0, 0, seq, list);
    }

    static byte[] line(int x, int y, int x2, int y2, int rgb) {
        return op(8, null, 2, x, y, x2, y2, rgb >> 16, rgb >> 8, rgb);
    }

    public static void main(String[] args) throws IOException {
        stuff();
        rogues();
        osd();
        story();
        hero();
        tiles();
        for (int level = 0; level < MAPS.length; level++) {
            map(level);
        }
    }

    /** Level select icons, drawn with their bottom-left at the text's bottom. */
    static void stuff() throws IOException {
        Sheet s = new Sheet();
        byte[][] spin = new byte[4][];
        // Each frame draws a full gold disc and then a dark quarter starting at k * 90 degrees, so
        // the four frames move the dark wedge around the circle.
        for (int k = 0; k < 4; k++) {
            spin[k] = list(3, disc(0, -13, 12, 12, 0xffd200, 0, 360), disc(0, -13, 12, 12, 0x806000, k * 90, 90));
        }
        s.seq("spin1", spin);
        s.seq("terap", list(8, fill(4, -12, 3, 8, 0xc0c0c0), disc(0, -8, 11, 8, 0xc0c0c0, 180, 180)),
                list(8, fill(4, -12, 3, 8, 0xfff799), disc(0, -8, 11, 8, 0xfff799, 180, 180)));
        s.write("stuff.csa3");
    }

    /** One rogue's page: a portrait panel w px wide, and a dot per page number. */
    static byte[][] page(int p, int w) {
        // Indexed by the page number p, so p must lie between 0 and 5.
        int[] colours = {0x6a2030, 0x305a30, 0x2a3a70, 0x6a5020, 0x503070, 0x404040};
        List<byte[]> ops = new ArrayList<>();
        // Draws list 0 of sequence 0, the "frame" record that rogues() adds first, beneath the
        // page.
        ops.add(ref(0, 0));
        // Keeps the panel centred on x 100: width 96 starts at 52, width 16 starts at 92.
        ops.add(fill(100 - w / 2, 4, w, 112, colours[p]));
        // The portrait shapes appear only at widths 96 and 56. The narrowest 16 px panel, the
        // middle of the turn, is a bare strip.
        if (w > 40) {
            ops.add(disc(86, 16, 28, 28, 0x101010, 0, 360));
            ops.add(fill(91, 26, 18, 4, 0xf0f0f0));
            ops.add(fill(78, 46, 44, 62, 0x101010));
        }
        // Page p gets p + 1 dots, 10 px apart starting at x 70.
        for (int i = 0; i <= p; i++) {
            ops.add(fill(100 - 3 * 10 + i * 10, 110, 6, 3, 0xfff799));
        }
        return ops.toArray(new byte[0][]);
    }

    /** Sequence 0: the text panel and bounds; sequence k: page k-1 at rest, then the turn to page k. */
    static void rogues() throws IOException {
        Sheet s = new Sheet();
        s.seq("frame", list(0, box("bounds", 0, 0, 200, 220), rect("text", 0, 124, 200, 96, 0x8f8709)));
        for (int k = 1; k <= 6; k++) {
            // Pages 1 to 5 narrow the previous page 96, 56, 16 and then widen the new one 16, 56.
            // Page 6 has nothing after it, so it keeps only its resting list.
            if (k < 6) {
                s.seq("page" + k, list(2, page(k - 1, 96)), list(2, page(k - 1, 56)), list(2, page(k - 1, 16)),
                        list(2, page(k, 16)), list(2, page(k, 56)));
            } else {
                s.seq("page" + k, list(2, page(k - 1, 96)));
            }
        }
        s.write("rogues.csa3");
    }

    /** HUD bars: top ops 1-4 lives, level, items and gauge; bottom ops 1-2 coins and ropes; the popup, above its anchor. */
    static void osd() throws IOException {
        Sheet s = new Sheet();
        s.seq("top", list(0, fill(0, 0, 240, 20, 0x202838), rect(null, 4, 2, 30, 16, 0xe03020),
                rect(null, 40, 2, 30, 16, 0xf0f0f0), rect(null, 76, 2, 36, 16, 0xffd200),
                fill(150, 6, 84, 8, 0xe03020)));
        s.seq("bot", list(0, fill(0, 0, 240, 20, 0x202838), rect(null, 44, 2, 56, 16, 0xffd200),
                rect(null, 108, 2, 36, 16, 0xc0c0c0)));
        // Both lists share one layout and differ only in the border colour, so the popup flashes
        // at frame time 8. Its negative y puts it above the anchor point.
        s.seq("pop", list(8, fill(0, -40, 160, 40, 0x101830), rect(null, 0, -40, 160, 40, 0xffd200), box("text", 6, -36, 148, 32)),
                list(8, fill(0, -40, 160, 40, 0x101830), rect(null, 0, -40, 160, 40, 0xf0f0f0), box("text", 6, -36, 148, 32)));
        s.write("osd.csa3");
    }

    /** The story: sequence 0 the text panel, then one talking sequence a speaker. */
    static void story() throws IOException {
        Sheet s = new Sheet();
        // The box has no name. Every talking frame pulls this panel in through ref(0, 0).
        s.seq("panel", list(0, box(null, 0, 0, 240, 300), rect("text", 10, 196, 220, 96, 0x8090b0)));
        int[][] looks = {{0x203050, 0x304080, 0x182040}, {0x302040, 0x50a040, 0x603080}};
        String[] speakers = {"hero", "foe"};
        for (int i = 0; i < 2; i++) {
            int[] c = looks[i];
            byte[][] talk = new byte[2][];
            for (int k = 0; k < 2; k++) {
                // Only the mouth changes between the two frames: k = 0 draws it at y 76, 3 px
                // high, and k = 1 at y 74, 7 px high.
                talk[k] = list(6, ref(0, 0), fill(60, 24, 120, 156, c[0]), disc(98, 44, 44, 44, c[1], 0, 360),
                        fill(104, 58, 12, 5, 0xf0f0f0), fill(124, 58, 12, 5, 0xf0f0f0), fill(84, 90, 72, 86, c[1]),
                        fill(74, 94, 10, 80, c[2]), fill(156, 94, 10, 80, c[2]), fill(112, 76 - k * 2, 16, 3 + k * 4, 0xe0b090));
            }
            s.seq(speakers[i], talk);
        }
        s.write("bc.csa3");
    }

    /** The player (feet at 0,0), the layer-3 objects (a cell from 0,0) and page 0 of particle parts. */
    static void hero() throws IOException {
        Sheet s = new Sheet();
        int[] colours = {0xffd200, 0xff8020, 0xe03020, 0xf0f0f0, 0x40e0f0, 0x40e040, 0xe040e0, 0x909090};
        BufferedImage image = new BufferedImage(64, 8, BufferedImage.TYPE_INT_ARGB);
        // 127 rectangles, all on the single particle page. y stays 0, so every rectangle takes the
        // top-left corner of a 6 px swatch.
        short[] parts = new short[127 * 4];
        for (int i = 0; i < 127; i++) {
            // The size cycles 6, 4, 2 every eight entries, and the x picks the colour swatch. For
            // example i = 13 gives x 40 and size 6 - (1 % 3) * 2 = 4.
            int size = 6 - (i / 8 % 3) * 2;
            parts[i * 4] = (short) (i % 8 * 8);
            parts[i * 4 + 2] = (short) size;
            parts[i * 4 + 3] = (short) size;
        }
        // Colour c fills the 6 by 6 square at x c * 8 in the 64 by 8 image, which is the spot the
        // rectangles above point at.
        for (int c = 0; c < 8; c++) {
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 6; x++) {
                    image.setRGB(c * 8 + x, y, 0xff000000 | colours[c]);
                }
            }
        }
        s.parts.add(parts);
        s.images.add(image);
        int suit = 0x304080, dark = 0x182040;
        // The head, body and belt arrays are shared by every pose. Only the legs, and in "hang"
        // the raised arms, differ.
        byte[] head = disc(-4, -24, 8, 8, suit, 0, 360);
        byte[] body = fill(-5, -16, 10, 10, suit);
        byte[] belt = fill(-5, -8, 10, 2, 0xffd200);
        s.seq("stand", list(0, head, body, belt, fill(-5, -6, 4, 6, dark), fill(1, -6, 4, 6, dark)));
        s.seq("walk", list(5, head, body, belt, fill(-6, -6, 4, 6, dark), fill(2, -6, 4, 6, dark)),
                list(5, head, body, belt, fill(-3, -6, 4, 6, dark), fill(-1, -6, 4, 6, dark)));
        s.seq("hang", list(0, head, body, belt, fill(-5, -28, 2, 12, suit), fill(3, -28, 2, 12, suit),
                fill(-5, -6, 4, 6, dark), fill(1, -6, 4, 6, dark)));
        s.seq("coin", list(8, disc(3, 3, 10, 10, 0xffd200, 0, 360), disc(5, 5, 6, 6, 0xc09000, 0, 360)),
                list(8, disc(5, 3, 6, 10, 0xffd200, 0, 360)));
        byte[][] spikes = new byte[2][];
        for (int k = 0; k < 2; k++) {
            int red = k == 0 ? 0xe03020 : 0xff6040;
            // The half discs use 180 degrees, stored as 128 by disc(), on a grey base. The second
            // frame only brightens the red.
            spikes[k] = list(6, fill(0, 12, 16, 4, 0x606060), disc(0, 4, 6, 16, red, 0, 180), disc(5, 2, 6, 20, red, 0, 180),
                    disc(10, 4, 6, 16, red, 0, 180));
        }
        s.seq("spike", spikes);
        s.seq("hint", list(8, disc(2, 2, 12, 12, 0x2060e0, 0, 360), fill(7, 4, 2, 2, 0xf0f0f0), fill(7, 7, 2, 5, 0xf0f0f0)),
                list(8, disc(2, 2, 12, 12, 0x4080ff, 0, 360), fill(7, 4, 2, 2, 0xf0f0f0), fill(7, 7, 2, 5, 0xf0f0f0)));
        s.seq("exit", list(0, fill(2, 0, 12, 16, 0x208040), rect(null, 2, 0, 12, 16, 0x60e080), fill(10, 8, 2, 2, 0xffd200)));
        s.write("hero.csa3");
    }

    /** 16 px tiles, 5 a row: row 0 backdrop (1-4), row 1 solid (5-9), row 2 overlay (10-14). */
    static void tiles() throws IOException {
        BufferedImage image = new BufferedImage(80, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Entry 0 is never drawn because the loop starts at 1, so tile 0 stays transparent. Tiles
        // 10 to 14 are drawn by hand further down.
        int[] flat = {0, 0x302838, 0x282030, 0x282030, 0x101828, 0x707880, 0x903020, 0x506070, 0x404858, 0x888888};
        for (int t = 1; t < 10; t++) {
            // Tile t sits at column t % 5 and row t / 5. Tile 7, for instance, is at x 32, y 16.
            int x = t % 5 * 16, y = t / 5 * 16;
            g.setColor(new Color(flat[t]));
            g.fillRect(x, y, 16, 16);
            g.setColor(new Color(flat[t]).darker());
            // Tiles 1 and 6 get a brick pattern in their darker shade. The other solid tiles, 5,
            // 7, 8 and 9, get a one-pixel outline, and backdrop tiles 2 to 4 stay flat.
            if (t == 1 || t == 6) {
                g.drawLine(x, y + 7, x + 15, y + 7);
                g.drawLine(x, y + 15, x + 15, y + 15);
                g.drawLine(x + 4, y, x + 4, y + 7);
                g.drawLine(x + 12, y + 8, x + 12, y + 15);
            } else if (t >= 5) {
                g.drawRect(x, y, 15, 15);
            }
        }
        // These details sit on tiles 2 and 4 in row 0, tile 7 in row 1, and then overlay tiles 10
        // to 14 in row 2, at y 32.
        g.setColor(new Color(0xffd860));
        g.fillRect(16 * 2 + 5, 5, 6, 6);
        g.setColor(new Color(0xc0c0ff));
        g.fillRect(16 * 4 + 9, 4, 1, 1);
        g.setColor(new Color(0xd0d8e0));
        g.fillRect(16 * 2 + 3, 16 + 3, 2, 2);
        g.fillRect(16 * 2 + 11, 16 + 11, 2, 2);
        g.setColor(new Color(0x607080));
        for (int x = 1; x < 16; x += 4) {
            g.fillRect(x, 32 + 2, 2, 14);
        }
        g.fillRect(0, 32 + 4, 16, 2);
        g.fillRect(16, 32 + 6, 16, 5);
        g.setColor(new Color(0x909090));
        g.fillRect(32 + 7, 32, 2, 16);
        g.fillRect(32 + 3, 32 + 3, 10, 1);
        g.fillRect(48 + 2, 32 + 8, 12, 8);
        g.setColor(new Color(0x40e0f0));
        g.fillRect(64 + 1, 32 + 2, 14, 8);
        g.fillRect(64 + 7, 32 + 10, 2, 6);
        g.dispose();
        ImageIO.write(image, "png", new java.io.File(OUT + "tiles.png"));
    }

    /**
     * 40 by 24 cells: a floor from row 20 with one or two pits, hazards at the pits' bottoms, a
     * girder over each pit to swing from, collectibles, a hint spot by the start and the exit at
     * the far end. Header bytes 0 and 1 are the start cell.
     */
    static void map(int level) throws IOException {
        int cols = 40, rows = 24;
        byte[][][] layers = new byte[4][rows][cols];
        // Each pit is a start column and a width. Level 0 gives a pit at columns 11 to 13. Level 5
        // gives {11, 4} and {24, 3}, and the second pit ends at column 29 at the latest.
        int[][] pits = level < 4 ? new int[][]{{11 + level % 3, 3 + level % 2}}
                : new int[][]{{9 + level % 3, 3 + level % 2}, {23 + level % 4, 3 + (level + 1) % 2}};
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Rows below 11 are backdrop tile 5. Below that, cells pick 3 where (c * 7 + r * 3
                // + level) % 11 is 0, else 4 on rows divisible by 6, else 2. For example level 0,
                // row 11, column 0 gives 33 % 11 = 0, so tile 3.
                layers[0][r][c] = (byte) (r < 11 ? 5 : (c * 7 + r * 3 + level) % 11 == 0 ? 3 : r % 6 == 0 ? 4 : 2);
                if (r >= 20 || c == 0 || c == cols - 1) {
                    // The side columns win over the floor: columns 0 and 39 are tile 7 all the way
                    // down, row 20 is tile 6, and rows 21 to 23 are tile 10.
                    layers[1][r][c] = (byte) (c == 0 || c == cols - 1 ? 7 : r == 20 ? 6 : 10);
                }
            }
        }
        for (int c = 3; c < 7; c++) {
            layers[1][14][c] = 8;
        }
        for (int[] pit : pits) {
            // The girder runs one column past each side of the pit, so for level 0 it covers
            // columns 10 to 14 of row 14.
            for (int c = pit[0] - 1; c < pit[0] + pit[1] + 1; c++) {
                layers[1][14][c] = 8;
            }
            for (int c = pit[0]; c < pit[0] + pit[1]; c++) {
                // Both floor rows of the pit are emptied, and object value 2 sits in layer 3 on
                // row 21 across the pit's width.
                layers[1][20][c] = 0;
                layers[1][21][c] = 0;
                layers[3][21][c] = 2;
            }
            // Object value 1 goes above the pit's middle column: pit 11 with width 3 puts it at
            // column 12.
            layers[3][19][pit[0] + pit[1] / 2] = 1;
        }
        for (int c = 17; c < 20; c++) {
            layers[2][19][c] = 11;
        }
        layers[2][12][30] = 12;
        layers[2][12][31] = 12;
        layers[3][19][4] = 3;
        layers[3][19][8] = 1;
        // Alternates between columns 20 and 21 by the level's parity, so it never meets a pit on
        // row 19, where only layer 3 is used.
        layers[3][19][20 + level % 2] = 1;
        layers[3][19][34] = 1;
        layers[3][19][37] = 4;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + MAPS[level] + ".map"));
        out.writeShort(7);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeShort(4);
        out.writeByte(4);
        out.writeByte(0);
        out.writeShort(16);
        // The start cell is column 2, row 19, which sits on the floor left of the hint at column
        // 4.
        out.write(new byte[]{2, 19, 0, 0});
        for (int i = 0; i < 4; i++) {
            // Layers 0 to 2 name the tile image. Layer 3 gets an empty name, since its cells are
            // object values rather than tiles.
            out.writeUTF(i < 3 ? "tiles.png" : "");
        }
        for (int i = 0; i < 4; i++) {
            out.writeByte(i);
            // The flag is true only for layer 3, the one layer whose rows are run-length packed
            // with a length prefix. The other rows are 40 raw bytes each.
            out.writeBoolean(i == 3);
            for (byte[] row : layers[i]) {
                if (i < 3) {
                    out.write(row);
                    continue;
                }
                // a run of empty cells is a byte with the high bit set and the run's length
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                int run = 0;
                // The extra pass at c == cols only resets the run. A run still open at the row's
                // end is never written, so a packed row ends at its last non-empty cell.
                for (int c = 0; c <= cols; c++) {
                    if (c < cols && row[c] == 0) {
                        run++;
                        continue;
                    }
                    if (run > 0 && c < cols) {
                        // Runs are at most 40 here, so they fit the low seven bits. The cell
                        // values written are 1 to 4 and never set the high bit. Level 0 row 19
                        // packs as 84 03 83 01 83 01 87 01 8D 01 82 04 in hex, twelve bytes.
                        packed.write(0x80 | run);
                    }
                    if (c < cols) {
                        packed.write(row[c]);
                    }
                    run = 0;
                }
                // Each packed row is preceded by its byte count as a big-endian short.
                out.writeShort(packed.size());
                out.write(packed.toByteArray());
            }
        }
        out.close();
    }
}
