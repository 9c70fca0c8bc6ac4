// Writes the run-time resources that the start path and the main menu read into
// 001_fastfurious63d/src/main/resources (the classpath root). Run from the repository root:
//
//     java 001_fastfurious63d/src/main/resgen/GenerateResources.java
//
// Everything is a plain placeholder: flat-colour images, blank models, a silent tune and neutral
// texts. Only the fonts carry real content, glyphs drawn from DejaVu Sans.

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class GenerateResources {

    static final File OUT = new File("001_fastfurious63d/src/main/resources");
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /** data.bin words; records at fixed offsets below 942, indirect ones appended from 942 on. */
    static int[] words = new int[4096];
    static int next = 942;
    /** The single .dat chunk, /0.dat; every chunk item points into it. */
    static ByteArrayOutputStream dat = new ByteArrayOutputStream();
    static int chunkRef;

    /**
     * Sprite groups: {file = slot, colour, then sprite offset, width, height, ...}. The sprites
     * of a group share one image ref and draw from the top-left of one flat-colour PNG, which is
     * as large as the largest of them.
     */
    static final int[][] SPRITES = {
        {0, 0x283040, 516, 240, 320, 522, 240, 320, 526, 240, 320},    // splash and logo screens
        {1, 0x405070, 510, 200, 120},                                  // title
        {2, 0x909090, 592, 40, 40, 596, 40, 40, 600, 40, 40, 604, 40, 40}, // loading spinner
        {3, 0x303030, 420, 240, 15, 424, 240, 15},                     // bottom bar
        {4, 0x9a9a9a, 344, 14, 12, 348, 14, 12, 352, 14, 12},          // soft keys
        {5, 0xc8c8c8, 2, 4, 16, 6, 4, 8, 360, 8, 16},                  // row caps, side arrows, row tile
        {6, 0xf0f0f0, 392, 16, 16},                                    // row marker
        {7, 0xe0c040, 104, 8, 8},                                      // gauge gem
        {8, 0x506070, 438, 160, 60, 444, 160, 60, 450, 160, 60, 456, 160, 60, 462, 160, 60,
            468, 160, 60, 474, 160, 60, 480, 160, 60, 486, 160, 60},   // world pictures
        {9, 0x607080, 380, 160, 60},                                   // menu logo
        {10, 0x60c060, 376, 12, 12, 332, 12, 12, 356, 12, 12, 336, 12, 12, 340, 12, 12}, // marks
        {11, 0xb0b0b0, 408, 16, 8, 396, 16, 8, 404, 8, 16, 400, 8, 16}, // up, down, left, right
        {12, 0x7090b0, 364, 16, 16, 368, 16, 16, 372, 16, 16},         // world icons
        {13, 0x404850, 432, 60, 60},                                   // stat frame
        {14, 0x8070a0, 12, 24, 24, 16, 24, 24, 20, 24, 24, 24, 24, 24, 28, 24, 24, 32, 24, 24,
            36, 24, 24, 40, 24, 24, 44, 24, 24, 48, 24, 24, 52, 24, 24, 56, 24, 24, 60, 24, 24,
            64, 24, 24, 68, 24, 24, 72, 24, 24, 76, 24, 24, 80, 24, 24, 84, 24, 24, 88, 24, 24,
            92, 24, 24, 96, 24, 24, 100, 24, 24, 108, 24, 24,
            414, 24, 24, 428, 24, 24},                                 // achievement and dialog icons
        {25, 0xe0c040, 176, 120, 24, 180, 40, 40, 268, 40, 40, 228, 40, 40}, // countdown
        {26, 0x8090a0, 192, 12, 180, 212, 8, 6, 216, 10, 8, 220, 8, 6, 224, 8, 6}, // position strip
        {27, 0x40a0e0, 196, 14, 12, 200, 60, 8, 204, 60, 8, 208, 60, 8}, // nitro
        {28, 0xa0a0a0, 232, 48, 24, 236, 10, 10, 240, 80, 40},        // gear gate and rev gauge
        {29, 0xc06040, 244, 16, 16, 248, 16, 16, 252, 16, 16, 256, 16, 16, 260, 16, 16,
            264, 16, 16},                                              // damage icons
        {30, 0x60c0c0, 278, 60, 16, 282, 60, 16, 294, 60, 16, 298, 60, 16}, // prompt kinds
        {31, 0xf0f0f0, 150, 4, 4, 154, 4, 4, 158, 4, 4},               // radar dots
        {32, 0x305030, 164, 256, 256, 170, 256, 256},                  // radar maps
        {33, 0x7090c0, 492, 64, 48, 498, 64, 48, 504, 64, 48},         // sky tiles
        {34, 0x506070, 532, 160, 60, 538, 160, 60, 544, 160, 60, 550, 160, 60, 556, 160, 60,
            562, 160, 60, 568, 160, 60, 574, 160, 60, 580, 160, 60, 586, 160, 60}, // briefing
        {35, 0x9a9a9a, 384, 24, 24, 388, 24, 24},                      // result dialog icons
    };

    /**
     * Fonts: {record offset, glyph chunk item, height}. Font k has the sheet /<15+k>.png and
     * two image refs on slots 15+2k (white) and 16+2k (black).
     */
    static final int[][] FONTS = {
        {917, 692, 12}, {922, 695, 10}, {930, 698, 12}, {935, 701, 16}, {940, 704, 16},
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new File(OUT, "f").mkdirs();

        // Word 0 is what a chunk-ref index of -1 reaches; 0x8000 there makes it fail before a
        // file is opened.
        words[0] = 0x8000;
        // The one chunk ref: slot 0, so /0.dat, with a use count of 0.
        chunkRef = alloc(1);
        words[chunkRef] = 0 << 16 | 0;

        for (int[] g : SPRITES) {
            int ref = imageRef(g[0], g[0]);
            int w = 1, h = 1;
            for (int i = 2; i < g.length; i += 3) {
                sprite(g[i], g[i + 1], g[i + 2], ref);
                w = Math.max(w, g[i + 1]);
                h = Math.max(h, g[i + 2]);
            }
            png(String.valueOf(g[0]), w, h, g[1]);
            // Sprites 2 and 6 are acquired with the mask flag, which also loads the mirrored
            // copy /f/<n>.png; a flat colour mirrors to itself.
            if (g[2] == 2) {
                png("f/" + g[0], w, h, g[1]);
            }
        }
        // The side arrow is centred on the y it is drawn at.
        words[6] = -4 & 0xffff;

        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE));
        // The timed event's prompts show the key that answers them, side by side on one sheet.
        int[] prompts = {326, 322, 318, 314, 310, 306, 302};
        BufferedImage sheet = new BufferedImage(24 * prompts.length, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(base.deriveFont(18f));
        int ref = imageRef(36, 36);
        for (int i = 0; i < prompts.length; i++) {
            sprite(prompts[i], 24, 24, ref);
            words[prompts[i] + 2] |= 24 * i;
            g.setColor(new java.awt.Color(0x60c0c0));
            g.fillRect(24 * i, 0, 24, 24);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(String.valueOf("1346789".charAt(i)), 24 * i + 7, 19);
        }
        ImageIO.write(sheet, "png", new File(OUT, "36.png"));
        for (int k = 0; k < FONTS.length; k++) {
            font(base, FONTS[k][0], FONTS[k][1], FONTS[k][2], 15 + k, 15 + 2 * k);
        }

        // Sine: 256 entries, 16384 = 1.0.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) {
            le(b, (int) Math.round(16384 * Math.sin(2 * Math.PI * i / 256)), 2);
        }
        item(791, b.toByteArray());
        // Decay: 256 entries, 65536 = 1.0.
        b.reset();
        for (int i = 0; i < 256; i++) {
            le(b, (int) Math.round(65536 * Math.exp(-0.256 * i)), 4);
        }
        item(707, b.toByteArray());

        // Shade ramps: all eight present, each from black to its colour.
        int[] ramp = {0x404040, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xffffff};
        b.reset();
        b.write(0xff);
        for (int c : ramp) {
            b.write(2);
            b.writeBytes(new byte[] {0, 0, 0, 0, (byte) 255, (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        item(710, b.toByteArray());
        for (int id = 712; id <= 788; id += 2) {
            sameItem(id, 710);
        }

        // Car vertex offsets: 16 points, all at the origin.
        b.reset();
        le(b, 16, 2);
        b.writeBytes(new byte[16 * 3 * 2]);
        item(670, b.toByteArray());
        for (int id = 672; id <= 686; id += 2) {
            sameItem(id, 670);
        }

        item(689, carData());
        tracks();
        kindChunks();

        // Music 612 and 609: a MIDI file with one empty track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        item(612, midi);
        sameItem(609, 612);

        write("0.dat", withLength(dat.toByteArray()));
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bin);
        for (int i = 0; i < next; i++) {
            d.writeInt(words[i]);
        }
        write("data.bin", withLength(bin.toByteArray()));

        texts();
        models();
        images();
    }

    static int alloc(int n) {
        int at = next;
        next += n;
        return at;
    }

    /** Image ref: slot (hi) with a use count of 0, then the file number /<file>.png. */
    static int imageRef(int slot, int file) {
        int ref = alloc(2);
        words[ref] = slot << 16;
        words[ref + 1] = file;
        return ref;
    }

    static void sprite(int at, int w, int h, int ref) {
        words[at + 1] = w << 16 | h;
        words[at + 2] = ref << 16;
    }

    /** Chunk item: byte offset in /0.dat, then byte size (hi) and the chunk-ref index (lo). */
    static int item(int at, byte[] data) {
        words[at] = dat.size();
        words[at + 1] = data.length << 16 | chunkRef;
        dat.write(data, 0, data.length);
        return at;
    }

    static void sameItem(int at, int from) {
        words[at] = words[from];
        words[at + 1] = words[from + 1];
    }

    /**
     * A font record {spacing, height}{colour list} with a white and a black colour item, each
     * pointing at a sheet sprite with its own image ref, and the glyph table as a chunk item.
     */
    static void font(Font base, int record, int glyphItem, int height, int file, int slot) throws Exception {
        Font f = base.deriveFont((float) (height - 1));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int baseline = height - fm.getDescent();

        // Glyphs for codes 32..126 in one row; every other code in the table has width 0.
        byte[] table = new byte[6 + (180 - 31) * 8];
        table[0] = 0x75;
        int width = 0;
        for (int c = 32; c <= 126; c++) {
            int at = 6 + (c - 31) * 8;
            int w = fm.charWidth(c);
            table[at] = (byte) width;
            table[at + 1] = (byte) (width >> 8);
            table[at + 4] = (byte) w;
            table[at + 5] = (byte) height;
            width += w;
        }
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        for (int c = 32, x = 0; c <= 126; x += fm.charWidth(c), c++) {
            g.setClip(x, 0, fm.charWidth(c), height);
            g.drawString(String.valueOf((char) c), x, baseline);
        }

        // Indexed PNG: 16 white palette entries whose alpha is the glyph coverage. The game
        // tints the grey entries of the palette with the colour item's colour.
        byte[] white = new byte[16], alpha = new byte[16];
        for (int i = 0; i < 16; i++) {
            white[i] = (byte) 255;
            alpha[i] = (byte) (i * 17);
        }
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(4, 16, white, white, white, alpha));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sheet.getRaster().setSample(x, y, 0, (grey.getRaster().getSample(x, y, 0) * 15 + 127) / 255);
            }
        }
        ImageIO.write(sheet, "png", new File(OUT, file + ".png"));

        int list = alloc(2);
        int[] colours = {0xffffff, 0x000000};
        int[] items = new int[2];
        for (int i = 0; i < 2; i++) {
            int sheetSprite = alloc(4);
            sprite(sheetSprite, width, height, imageRef(slot + i, file));
            items[i] = alloc(2);
            words[items[i]] = (colours[i] >> 16) << 16 | (colours[i] >> 8 & 0xff);
            words[items[i] + 1] = (colours[i] & 0xff) << 16 | sheetSprite;
        }
        words[list] = 2 << 16 | items[0];
        words[list + 1] = items[1] << 16;
        words[record] = 0 << 16 | height;
        words[record + 1] = list;
        item(glyphItem, table);
    }

    /**
     * The loop every world races on: its centre line radius and half width in path units, the
     * segments of its ring and the path nodes of a race (one a segment, so a race runs over five
     * sixths of the loop and the cars have the rest to stop in after the finish).
     */
    static final int RADIUS = 3800, HALF_WIDTH = 300, SEGMENTS = 48, NODES = 40;

    /**
     * Race data. Every world shares one flat ring-shaped loop: the track model and its nav node,
     * the collision mesh (a ring of triangles whose outer and inner edges are walls, with a barrier
     * across it behind the start so that no car reaches the finish backwards), four racing paths
     * round it that also serve as the camera path, the cut-scenes and the extra chunks of the race
     * kinds.
     */
    static void tracks() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Track model: no scrolling groups, one mesh file with one mesh, one texture, one face
        // giving the mesh that texture, one placed instance, no proximity or nearby lists.
        b.write(0);
        b.write(1);
        b.writeBytes(new byte[] {5, 't', 'r', 'a', 'c', 'k'});
        le(b, 1, 2);
        b.writeBytes(new byte[] {(byte) 255, 5, 't', 'r', 'a', 'c', 'k'});
        le(b, 1, 2);
        b.writeBytes(new byte[5]);
        le(b, 1, 2);
        b.writeBytes(new byte[2 + 4 * 4]);
        le(b, 0, 2);
        le(b, 0, 2);
        int model = item(alloc(2), b.toByteArray());

        // Nav graph: one node whose one link always draws the instance.
        b.reset();
        le(b, 1, 2);
        b.writeBytes(new byte[] {8, 8});
        le(b, 1, 2);
        le(b, 0, 2);
        le(b, 0xffff, 2);
        int nav = item(alloc(2), b.toByteArray());

        // Collision mesh: no offset, stored shift 12 (vertex units are path units), the inner and
        // outer vertex of each segment start, then two counter-clockwise triangles a segment.
        b.reset();
        b.writeBytes(new byte[12]);
        le(b, 12, 2);
        le(b, SEGMENTS * 2, 2);
        for (int i = 0; i < SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            for (int r : new int[] {RADIUS - HALF_WIDTH, RADIUS + HALF_WIDTH}) {
                le(b, (int) Math.round(r * Math.cos(a)), 2);
                le(b, (int) Math.round(r * Math.sin(a)), 2);
                le(b, 0, 2);
            }
        }
        le(b, SEGMENTS * 2, 2);
        for (int i = 0; i < SEGMENTS; i++) {
            int j = (i + 1) % SEGMENTS;
            int before = (i + SEGMENTS - 1) % SEGMENTS;
            // inner i, outer i, outer i+1: the back edge, the outer wall, the diagonal. The back
            // edge of segment 0 is the barrier behind the start.
            for (int v : new int[] {1, 2 * i, 2 * i + 1, 2 * j + 1, i == 0 ? -1 : 2 * before + 1, -1, 2 * i + 1}) {
                le(b, v, 2);
            }
            // inner i, outer i+1, inner i+1: the diagonal, the front edge, the inner wall.
            for (int v : new int[] {1, 2 * i, 2 * j + 1, 2 * j, 2 * i, j == 0 ? -1 : 2 * j, -1}) {
                le(b, v, 2);
            }
        }
        int mesh = item(alloc(2), b.toByteArray());

        // Paths A to D: each on its own lane, counter-clockwise from half a segment after the
        // barrier, as x, y and the path angle, whose direction of travel is (-cos, sin) in the
        // game's x and z.
        b.reset();
        for (int lane : new int[] {0, -100, 100, -200}) {
            le(b, NODES, 2);
            for (int i = 0; i < NODES; i++) {
                double a = 2 * Math.PI * (i + 0.5) / SEGMENTS;
                le(b, (int) Math.round((RADIUS + lane) * Math.cos(a)), 2);
                le(b, (int) Math.round((RADIUS + lane) * Math.sin(a)), 2);
                le(b, (int) Math.round(a * 32768 / Math.PI) - 16384, 2);
            }
        }
        int paths = item(alloc(2), b.toByteArray());

        for (int[] world : WORLDS) {
            sameItem(world[0], model);
            sameItem(world[1], nav);
            sameItem(world[2], mesh);
            sameItem(world[4], paths);
            sameItem(world[5], paths);
        }

        // Cut-scenes: a three second fly-through of the camera alone, which rises and pulls back
        // from where the scene is anchored. Channels: x, y, height, pitch, roll, yaw, field of view.
        b.reset();
        b.writeBytes(new byte[] {0, 30, 1, (byte) 255});
        int end = 3000 * 32 / 33;
        int[][] channels = {{}, {0, 0, end, -2048 << 8}, {0, 400 << 8, end, 1200 << 8}, {}, {}, {},
            {0, 60 << 16}};
        for (int[] keys : channels) {
            le(b, keys.length / 2, 2);
            for (int k = 0; k < keys.length; k += 2) {
                le(b, keys[k], 2);
                le(b, keys[k + 1], 4);
            }
            // Each segment between two keys is linear: a control point of time 0 and value 0.
            int segments = Math.max(0, keys.length / 2 - 1);
            le(b, segments * 2, 2);
            b.writeBytes(new byte[segments * 2 * 6]);
        }
        item(615, b.toByteArray());
        for (int id = 617; id <= 667; id += 2) {
            sameItem(id, 615);
        }
    }

    /**
     * The chunks only some race kinds read. Time attack (kind 3): checkpoints every seventh node.
     * Timed event (kind 4): four camera triggers spread over the lap, each flying the camera over
     * four points beside the track ahead of it (the prompt is up on the third stretch, once the
     * car has left the trigger), and the spot the race ends at.
     */
    static void kindChunks() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 0, 2);
        le(b, 5, 2);
        for (int node = 7; node <= 35; node += 7) {
            le(b, node, 2);
            le(b, 0, 2);
        }
        item(837, b.toByteArray());
        sameItem(861, 837);

        int[][] pairs = {{878, 872}, {895, 889}, {912, 906}};
        b.reset();
        b.write(4);
        for (int k = 0; k < 4; k++) {
            double a = 2 * Math.PI * (k * 10 + 6) / SEGMENTS;
            for (int v : new int[] {0, (int) (RADIUS * Math.cos(a)), (int) (-RADIUS * Math.sin(a)), 200, 4 * k, 4 * k + 3}) {
                le(b, v, 2);
            }
        }
        item(pairs[0][0], b.toByteArray());
        b.reset();
        b.write(17);
        for (int p = 0; p < 17; p++) {
            double a = 2 * Math.PI * (p / 4 * 10 + 6 + p % 4 * 2) / SEGMENTS;
            int[] stamps = {0, 8, 20, 40};
            for (int v : new int[] {(int) ((RADIUS + 500) * Math.cos(a)), (int) (-(RADIUS + 500) * Math.sin(a)), 60, stamps[p % 4]}) {
                le(b, v, 2);
            }
        }
        item(pairs[0][1], b.toByteArray());
        b.reset();
        double end = 2 * Math.PI * (NODES - 0.5) / SEGMENTS;
        for (int v : new int[] {(int) (RADIUS * Math.cos(end)), (int) (-RADIUS * Math.sin(end)), 0}) {
            le(b, v, 2);
        }
        item(870, b.toByteArray());
        for (int i = 1; i < 3; i++) {
            sameItem(pairs[i][0], pairs[0][0]);
            sameItem(pairs[i][1], pairs[0][1]);
            sameItem(870 + 17 * i, 870);
        }
    }

    /** LookupTables.worldResources: model, nav graph, collision mesh, sky sprite, paths, camera path. */
    static final int[][] WORLDS = {
        {800, 798, 802, 492, 794, 796}, {874, 868, 876, 504, 864, 866}, {822, 820, 824, 498, 816, 818},
        {833, 831, 835, 498, 827, 829}, {891, 885, 893, 504, 881, 883}, {857, 855, 859, 504, 851, 853},
        {846, 844, 848, 504, 840, 842}, {908, 902, 910, 504, 898, 900}, {811, 809, 813, 498, 805, 807},
    };

    /**
     * The car table read by CarAppManager: 9 car models, 4 mesh parts, 36 cars, and one
     * standard, gear and reverse setup each.
     */
    static byte[] carData() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(9);
        for (int i = 0; i < 9; i++) {
            le(b, 500, 2);
            le(b, 250, 2);
        }
        // Mesh parts: {meshes in the file, appearance kind, placement points (1-based)}.
        // bonnet: car mask texture, police lights: own appearance, wheels: car texture (the
        // four wheel points), wing: car mask texture.
        int[][] parts = {{1, 1, 5}, {1, 0, 6}, {1, 2, 1, 2, 3, 4}, {1, 1, 7}};
        b.write(parts.length);
        for (int[] p : parts) {
            b.write(p[0]);
            b.write(p[1]);
            b.write(p.length - 2);
            for (int i = 2; i < p.length; i++) {
                b.write(p[i]);
            }
        }
        b.write(0);
        // Car model per car, grouped as the mask files of CarAppManager name them: pickup,
        // muscle, performance, sports, import, exotic, then oil trailer, prison bus, truck.
        int[] model = {5, 5, 5, 5, 5, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 7, 7, 7, 7, 7, 7,
            1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 3, 6, 8};
        b.write(model.length);
        for (int m : model) {
            b.writeBytes(new byte[] {0, (byte) m, 0, 0, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0});
        }
        // Standard setup: type, top speed, steering rate, brake shift, steering limit, side grip
        // divisor, yaw damping, reverse speed, nitro time and nitro recharge (ms), spare.
        b.write(1);
        for (int v : new int[] {0, 14000, 6, 8, 3000, 4, 8, 3000, 2000, 5000, 0}) {
            le(b, v, 2);
        }
        // Gear setup: spare, top speed / 117, acceleration / 2, then per gear the lowest rpm, the
        // rpm that starts to cost speed, the highest rpm and the shift rpm; two spares; nitro.
        // The engine wears from 500 over the highest rpm; speed costs only above that, so a held
        // gear blows the engine.
        b.write(1);
        le(b, 0, 2);
        le(b, 120, 2);
        le(b, 50, 2);
        for (int gear = 0; gear < 5; gear++) {
            for (int v : new int[] {2500, 7800, 7000, 6600}) {
                le(b, v, 2);
            }
        }
        for (int v : new int[] {0, 0, 2000, 5000}) {
            le(b, v, 2);
        }
        // Drift setup: type, slip angle, steering gain, speed loss in the slide, counter-steer,
        // slide turn, top speed / 117, acceleration, nitro time and recharge.
        b.write(1);
        for (int v : new int[] {0, 64, 256, 64, 64, 64, 120, 40, 2000, 5000}) {
            le(b, v, 2);
        }
        return b.toByteArray();
    }

    static void texts() throws Exception {
        String[] t = new String[454];
        for (int i = 0; i < t.length; i++) {
            t[i] = "Text " + i;
        }
        String[][] known = {
            {"0", "Enable sound?"}, {"1", "Yes"}, {"2", "No"}, {"3", "Quick Race"}, {"4", "Career"},
            {"6", "Progress"}, {"9", "Options"}, {"10", "Help"}, {"11", "Help"}, {"12", "Quit"},
            {"13", "Select"}, {"17", "OK"}, {"23", "Language"}, {"29", "Sound"}, {"30", "Off"},
            {"31", "On"}, {"33", "Erase all saved progress?"}, {"35", "Help 1"}, {"37", "Help 2"},
            {"38", "Help 3"}, {"39", "Help 4"}, {"40", "Help page 1."}, {"41", "Help page 2."},
            {"43", "Help page 3."}, {"44", "Help page 4."}, {"452", "Help page 1."},
            {"45", "Quit the game?"}, {"46", "Loading..."}, {"48", "Paused"}, {"49", "Resume"},
            {"50", "Main Menu"}, {"52", "Restart"}, {"53", "Restart the race?"},
            {"54", "Quit to the main menu?"}, {"62", "Units"}, {"63", "km/h"}, {"64", "mph"},
            {"65", "Not enough memory to save."}, {"67", "Press 5 to continue"},
            {"74", "An error has occurred."}, {"75", "Welcome!"}, {"90", "Achievements"},
            {"96", "Reset progress"}, {"108", "Text 108: $"}, {"109", "all"},
            {"110", "Text 110: $"}, {"111", "Text 111: $"}, {"154", "Change the language?"},
            {"238", "More Games"}, {"239", "Open the game catalog?"}, {"314", "Online"},
            {"348", "Online"}, {"349", "Online"}, {"330", "Log in"}, {"327", "Skip"}, {"368", "Log out"},
            {"334", "Connection failed."}, {"335", "Connecting..."}, {"375", "Not connected."},
            {"344", "No entries."}, {"345", "Total score"},
            // Races: kind names (plain and for a prize) and objectives, HUD, messages, results.
            {"76", "Takedown"}, {"77", "Takedown for a prize"}, {"78", "Timed Event"},
            {"79", "Timed Event for a prize"}, {"80", "Checkpoint Race"},
            {"81", "Checkpoint Race for a prize"}, {"82", "Drag Race"}, {"83", "Drag Race for a prize"},
            {"84", "Circuit Race"}, {"85", "Circuit Race for a prize"}, {"86", "Drift"},
            {"87", "Drift for a prize"}, {"88", "Special Event"}, {"89", "Special Event for a prize"},
            {"156", "Finish first."}, {"158", "Drift to score points."},
            {"160", "Shift gears with 2 at the right time and finish first."},
            {"162", "Finish in time: at each prompt press the key it shows."},
            {"164", "Reach each checkpoint before the time runs out."},
            {"166", "Reach the finish before your car is wrecked."},
            {"168", "Stop every marked car."}, {"192", "Laps: "},
            {"305", "Objective"}, {"307", "Briefing"}, {"309", "Results"}, {"61", "Wrong way!"},
            {"236", "Time to catch up"}, {"300", "Get moving! The race ends in"},
            {"58", "You win!"}, {"59", "You lose"}, {"69", "1st"}, {"70", "2nd"}, {"71", "3rd"},
            {"72", "4th"}, {"114", "Position:"}, {"115", "Time:"}, {"116", "Score breakdown"},
            {"117", "Score:"}, {"118", "Career score"}, {"119", "Drift target:"}, {"123", "Prize:"},
            {"124", "Yes"}, {"125", "No"}, {"126", "Target:"}, {"149", "New best time!"},
            {"150", "New best score!"}, {"233", "Race over"}, {"235", "Time is up"},
            {"237", "A new world is unlocked!"}, {"301", "unlocked"}, {"302", "lost"},
            {"306", "Race score"}, {"94", "Skip"}, {"303", "Tip"},
            // Loading-screen tips, three a race kind.
            {"171", "Press 5 for nitro."}, {"172", "Press 8 to brake."},
            {"173", "Press 0 to change the camera."}, {"174", "Hold 4 or 6 to steer the drift."},
            {"175", "Long drifts raise the multiplier."}, {"176", "Touching a wall ends the drift."},
            {"177", "Press 2 to shift up."}, {"178", "Shifting too late or too early costs speed."},
            {"179", "Over-revving damages the engine."}, {"180", "Each checkpoint adds time."},
            {"181", "The radar shows the next checkpoint."}, {"182", "Press 5 for nitro."},
            {"183", "Press the key each prompt shows."}, {"184", "A missed prompt stops your car."},
            {"185", "Reach the end before the time runs out."}, {"186", "Ram the marked cars."},
            {"187", "Do not let a car get too far ahead."}, {"188", "Press 5 for nitro."},
            {"189", "Avoid walls and other cars."}, {"190", "The icons show your damage."},
            {"191", "Press 5 for nitro."},
        };
        for (String[] k : known) {
            t[Integer.parseInt(k[0])] = k[1];
        }
        for (int i = 0; i < 9; i++) {
            t[416 + i] = "World " + (i + 1);
        }
        for (int i = 0; i < 36; i++) {
            t[196 + i] = "Car " + (i + 1);
        }
        // The prize race's result line of each world: won, then lost.
        for (int i = 0; i < 9; i++) {
            t[131 + 2 * i] = "The prize is yours.";
            t[132 + 2 * i] = "No prize this time.";
        }
        StringBuilder s = new StringBuilder();
        for (String line : t) {
            s.append(line).append('\n');
        }
        write("text_EN.txt", s.toString().getBytes(StandardCharsets.US_ASCII));
        // The second language, French in plain ASCII (the fonts hold no accents), second as
        // OnlineRequest.setLanguage numbers it: the same entries, translated where the English one
        // is a plain text.
        String[][] french = {
            {"0", "Activer le son ?"}, {"1", "Oui"}, {"2", "Non"}, {"3", "Course rapide"},
            {"4", "Carriere"}, {"6", "Progression"}, {"9", "Options"}, {"10", "Aide"},
            {"11", "Aide"}, {"12", "Quitter"}, {"13", "Choisir"}, {"17", "OK"}, {"23", "Langue"},
            {"29", "Son"}, {"30", "Non"}, {"31", "Oui"}, {"33", "Effacer toute la progression ?"},
            {"35", "Aide 1"}, {"37", "Aide 2"}, {"38", "Aide 3"}, {"39", "Aide 4"},
            {"40", "Page d'aide 1."}, {"41", "Page d'aide 2."}, {"43", "Page d'aide 3."},
            {"44", "Page d'aide 4."}, {"452", "Page d'aide 1."}, {"45", "Quitter le jeu ?"},
            {"46", "Chargement..."}, {"48", "Pause"}, {"49", "Reprendre"}, {"50", "Menu principal"},
            {"52", "Recommencer"}, {"53", "Recommencer la course ?"},
            {"54", "Revenir au menu principal ?"}, {"62", "Unites"},
            {"65", "Pas assez de memoire pour sauver."}, {"67", "Appuyez sur 5 pour continuer"},
            {"74", "Une erreur est survenue."}, {"75", "Bienvenue !"}, {"90", "Succes"},
            {"96", "Effacer la progression"}, {"109", "tout"}, {"154", "Changer de langue ?"},
            {"238", "Plus de jeux"}, {"239", "Ouvrir le catalogue de jeux ?"}, {"314", "En ligne"},
            {"348", "En ligne"}, {"349", "En ligne"}, {"330", "Connexion"}, {"327", "Passer"},
            {"368", "Deconnexion"}, {"334", "Echec de la connexion."}, {"335", "Connexion..."},
            {"375", "Non connecte."}, {"344", "Aucune entree."}, {"345", "Score total"},
            {"76", "Takedown"}, {"77", "Takedown pour un prix"}, {"78", "Course chronometree"},
            {"79", "Course chronometree pour un prix"}, {"80", "Course a points de passage"},
            {"81", "Course a points de passage pour un prix"}, {"82", "Dragster"},
            {"83", "Dragster pour un prix"}, {"84", "Circuit"}, {"85", "Circuit pour un prix"},
            {"86", "Drift"}, {"87", "Drift pour un prix"}, {"88", "Epreuve speciale"},
            {"89", "Epreuve speciale pour un prix"}, {"156", "Finissez premier."},
            {"158", "Driftez pour marquer des points."},
            {"160", "Passez les vitesses avec 2 au bon moment et finissez premier."},
            {"162", "Finissez a temps : a chaque signal, appuyez sur sa touche."},
            {"164", "Atteignez chaque point de passage avant la fin du temps."},
            {"166", "Atteignez l'arrivee avant que la voiture soit detruite."},
            {"168", "Arretez chaque voiture marquee."}, {"192", "Tours : "}, {"305", "Objectif"},
            {"307", "Briefing"}, {"309", "Resultats"}, {"61", "Mauvais sens !"},
            {"236", "Temps pour rattraper"}, {"300", "Roulez ! La course finit dans"},
            {"58", "Gagne !"}, {"59", "Perdu"}, {"69", "1er"}, {"70", "2e"}, {"71", "3e"},
            {"72", "4e"}, {"114", "Place :"}, {"115", "Temps :"}, {"116", "Detail du score"},
            {"117", "Score :"}, {"118", "Score de carriere"}, {"119", "Objectif de drift :"},
            {"123", "Prix :"}, {"124", "Oui"}, {"125", "Non"}, {"126", "Objectif :"},
            {"149", "Nouveau meilleur temps !"}, {"150", "Nouveau meilleur score !"},
            {"233", "Course terminee"}, {"235", "Temps ecoule"},
            {"237", "Un nouveau monde est ouvert !"}, {"301", "gagnee"}, {"302", "perdue"},
            {"306", "Score de la course"}, {"94", "Passer"}, {"303", "Astuce"},
            {"171", "5 pour le nitro."}, {"172", "8 pour freiner."},
            {"173", "0 change la camera."}, {"174", "Tenez 4 ou 6 pour diriger le drift."},
            {"175", "Les longs drifts montent le multiplicateur."},
            {"176", "Un mur arrete le drift."}, {"177", "2 pour monter une vitesse."},
            {"178", "Passer trop tot ou trop tard coute de la vitesse."},
            {"179", "Le surregime abime le moteur."},
            {"180", "Chaque point de passage donne du temps."},
            {"181", "Le radar montre le prochain point de passage."}, {"182", "5 pour le nitro."},
            {"183", "Appuyez sur la touche de chaque signal."},
            {"184", "Un signal manque arrete la voiture."},
            {"185", "Atteignez la fin avant la fin du temps."},
            {"186", "Percutez les voitures marquees."},
            {"187", "Ne laissez aucune voiture trop s'eloigner."}, {"188", "5 pour le nitro."},
            {"189", "Evitez les murs et les autres voitures."},
            {"190", "Les icones montrent vos degats."}, {"191", "5 pour le nitro."},
        };
        for (String[] k : french) {
            t[Integer.parseInt(k[0])] = k[1];
        }
        for (int i = 0; i < 9; i++) {
            t[416 + i] = "Monde " + (i + 1);
            t[131 + 2 * i] = "Le prix est a vous.";
            t[132 + 2 * i] = "Pas de prix cette fois.";
        }
        for (int i = 0; i < 36; i++) {
            t[196 + i] = "Voiture " + (i + 1);
        }
        s = new StringBuilder();
        for (String line : t) {
            s.append(line).append('\n');
        }
        write("text_FR.txt", s.toString().getBytes(StandardCharsets.US_ASCII));
        write("langs.utf8", "English,EN,Francais,FR\n".getBytes(StandardCharsets.US_ASCII));
        // Codes 32..122 need no entry; these four become font codes 123..126.
        write("all_fonts_charmap.utf8", "{|}~\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Placeholder models for the stand-in Loader: mesh count, then which meshes have an appearance. */
    static void models() throws Exception {
        model("ff6_3d_menu.m3g", "1\n0\n");
        model("reflection_plane.m3g", "1\n0\n");
        model("nitro.m3g", "1\n");
        for (String car : new String[] {"exotic", "import", "muscle", "oil_trailer", "performance",
                "pickup", "prisonbus", "sports", "truck"}) {
            model("car_" + car + ".m3g", "4\n");
            png("car_" + car, 64, 64, 0x808080);
        }
        model("bonnet_part.m3g", "1\n");
        model("police_lights.m3g", "1\n0\n");
        model("wheels.m3g", "1\n");
        model("wing_part.m3g", "1\n");
        model("track.m3g", "1\n");
        png("track", 32, 32, 0x505050);
        model("cutscene_objects.m3g", "3\n0 1 2\n");
    }

    static void images() throws Exception {
        for (String name : new String[] {"sparks", "smoke", "blacksmoke", "brake_light", "Pink_Slip",
                "pursuit_damage_00", "pursuit_damage_01", "pursuit_damage_02", "pursuit_damage_03",
                "nitro_01", "nitro_02", "icon"}) {
            png(name, 16, 16, 0x808080);
        }
        png("reflection_plane_java", 32, 32, 0x404040);
        png("bonnet_part", 32, 32, 0x808080);
        png("wing_part", 32, 32, 0x808080);
        // Colour masks: at least as large as every texture they shade.
        for (String name : new String[] {"car_basic_mask", "Pickup_stripes_mask", "Pickup_combine_mask",
                "Pickup_bodykit_mask", "muscle_sidestripes_mask", "muscle_topstripes_mask", "muscle_roof_mask",
                "performance_bullet_mask", "performance_roof_mask", "sports_stripes_mask",
                "sports_3stripes_mask", "sports_police_mask", "sports_bottom_mask", "Import_hood_mask",
                "Import_stripes_mask", "Import_flames_mask", "Exotic_stripes_mask", "Exotic_combine_mask",
                "Exotic_wings_mask", "mask_nos_2_twirled", "mask_nos_4_twirled", "mask_nos_plain_0",
                "mask_nos_plain_1", "mask_nos_plain_2", "mask_nos_loops"}) {
            png(name, 64, 64, 0xffffff);
        }
    }

    static void png(String name, int w, int h, int colour) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", new File(OUT, name + ".png"));
    }

    static void model(String name, String text) throws Exception {
        write(name, text.getBytes(StandardCharsets.US_ASCII));
    }

    static void le(ByteArrayOutputStream b, int v, int n) {
        for (int i = 0; i < n; i++) {
            b.write(v >> (8 * i));
        }
    }

    /** The .dat and data.bin container: a big-endian int32 byte length, then the bytes. */
    static byte[] withLength(byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(data.length);
        b.write(data);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(new File(OUT, name).toPath(), data);
    }
}
