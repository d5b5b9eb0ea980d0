// Writes the placeholder art (flat colours, no text) and the silent sounds of the
// game's binary resource packs 0, 1, 2 and 6 into the given folder.
// Run from the repository root with Java 17 (JDK only):
//     java tools/MakePacks.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakePacks {
    /**
     * Tile t sits at column t % 4 and row t / 4 of the puzzle preview and is entry t of pack 2, so
     * both follow this order.
     */
    static final int[] TILES = { // row = hue (red, green, blue, yellow), column = light to dark
        0xFF8A80, 0xE53935, 0xB71C1C, 0x6D0F0F,
        0xA5D6A7, 0x43A047, 0x1B5E20, 0x0B3010,
        0x90CAF9, 0x1E88E5, 0x0D47A1, 0x0A2350,
        0xFFF59D, 0xFDD835, 0xC9A100, 0x7A6000 };

    /** An opaque w x h image of one flat colour. */
    static BufferedImage png(int w, int h, int color) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Adding the 0xFF000000 alpha makes the colour argument plain RGB.
        fill(im, 0, 0, w, h, 0xFF000000 | color);
        return im;
    }

    /** A w x h frame, t pixels thick, with a transparent middle. */
    static BufferedImage ring(int w, int h, int t, int color) {
        BufferedImage im = png(w, h, color);
        // Cuts the middle back to transparent: 48 by 48 with t 4 leaves a 40 by 40 hole.
        fill(im, t, t, w - 2 * t, h - 2 * t, 0x00000000);
        return im;
    }

    /** Fills a rectangle with an ARGB value (alpha 0 = transparent). */
    static void fill(BufferedImage im, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) im.setRGB(i, j, argb);
    }

    /** Frames of one size, one flat colour each. */
    static BufferedImage[] row(int w, int h, int... colors) {
        BufferedImage[] f = new BufferedImage[colors.length];
        for (int i = 0; i < f.length; i++) f[i] = png(w, h, colors[i]);
        return f;
    }

    static BufferedImage[] cat(Object... parts) {
        List<BufferedImage> l = new ArrayList<>();
        for (Object p : parts)
            if (p instanceof BufferedImage) l.add((BufferedImage) p);
            else l.addAll(Arrays.asList((BufferedImage[]) p));
        return l.toArray(new BufferedImage[0]);
    }

    /** One animation: all frames shown for the same number of ticks. */
    static int[] anim(int ticks, int... frames) {
        int[] a = new int[frames.length * 2];
        // The pairs match Sprite's animation layout: anim(5, 0, 1) gives {0, 5, 1, 5}.
        for (int i = 0; i < frames.length; i++) { a[2 * i] = frames[i]; a[2 * i + 1] = ticks; }
        return a;
    }

    static byte[] bytes(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static byte[] sprite(BufferedImage[] frames, int[]... anims) throws IOException {
        return sprite(0, 0, frames, anims);
    }

    /**
     * A sprite entry: `empty` empty image slots (each with one size x size frame),
     * then one PNG atlas holding `frames` side by side.
     */
    static byte[] sprite(int empty, int size, BufferedImage[] frames, int[]... anims) throws IOException {
        int w = 0, h = 0;
        // The atlas is as wide as all frames together and as tall as the tallest, so shorter
        // frames leave transparent space below them.
        for (BufferedImage f : frames) { w += f.getWidth(); h = Math.max(h, f.getHeight()); }
        BufferedImage atlas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (BufferedImage f : frames) { atlas.getGraphics().drawImage(f, x, 0, null); x += f.getWidth(); }
        byte[] png = bytes(atlas);

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The layout Sprite.load reads: a byte image count, then each image as an int length and
        // its PNG bytes (length 0 for empty slots, which Sprite.load skips), then a short frame
        // count, the frames and the animations.
        o.writeByte(empty + 1);
        for (int i = 0; i < empty; i++) o.writeInt(0);
        o.writeInt(png.length);
        o.write(png);
        o.writeShort(empty + frames.length);
        // Empty slot i gets one frame on image i, which stays null in Sprite, so Sprite.draw skips
        // it. The atlas frames therefore start at index empty, and animation frame numbers must
        // count the empty ones.
        for (int i = 0; i < empty; i++) frame(o, i, 0, 0, size, size);
        x = 0;
        for (BufferedImage f : frames) { frame(o, empty, x, 0, f.getWidth(), f.getHeight()); x += f.getWidth(); }
        o.writeByte(anims.length);
        for (int[] a : anims) {
            o.writeByte(a.length / 2);
            // Frame numbers and tick counts are written as single bytes and must fit in one.
            for (int v : a) o.writeByte(v);
        }
        return b.toByteArray();
    }

    static void frame(DataOutputStream o, int image, int x, int y, int w, int h) throws IOException {
        o.writeByte(image);
        o.writeShort(x); o.writeShort(y); o.writeShort(w); o.writeShort(h);
    }

    static byte[] puzzle(int badge) throws IOException {
        BufferedImage preview = png(200, 200, 0x212121);
        // A 4 by 4 grid of 48-pixel tiles with 2-pixel gaps: tile 5 lands at (52, 52).
        for (int t = 0; t < 16; t++) fill(preview, 2 + t % 4 * 50, 2 + t / 4 * 50, 48, 48, 0xFF000000 | TILES[t]);
        BufferedImage[] unused = row(1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // With 17 empty slots, the nine 1-pixel frames take indexes 17 to 25, the preview takes 26
        // and the badge 27, so the one animation shows the preview.
        return sprite(17, 48, cat(unused, preview, png(40, 40, badge)), anim(1, 26));
    }

    static byte[] wav() throws IOException {
        int n = 2000; // 0.25 s at 8000 Hz, 8-bit mono
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A standard RIFF WAVE header: chunk size 36 plus the data length, then a 16-byte fmt
        // chunk with PCM format 1, one channel, 8000 samples and 8000 bytes per second, block
        // align 1 and 8 bits per sample.
        b.write("RIFF".getBytes("US-ASCII")); le(b, 36 + n, 4);
        b.write("WAVEfmt ".getBytes("US-ASCII")); le(b, 16, 4);
        le(b, 1, 2); le(b, 1, 2); le(b, 8000, 4); le(b, 8000, 4); le(b, 1, 2); le(b, 8, 2);
        b.write("data".getBytes("US-ASCII")); le(b, n, 4);
        // 128 is the midpoint of unsigned 8-bit samples, so the data is silence.
        for (int i = 0; i < n; i++) b.write(128);
        return b.toByteArray();
    }

    static void le(ByteArrayOutputStream b, int v, int size) {
        // Little-endian: the low byte goes first and write keeps only the low 8 bits, so le(b,
        // 2036, 4) writes F4 07 00 00.
        for (int i = 0; i < size; i++) b.write(v >>> (8 * i));
    }

    static void pack(File dir, String name, List<byte[]> entries) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            // The format BaseCanvas.loadPack reads: a short entry count, then an int length and
            // the bytes of each entry.
            o.writeShort(entries.size());
            for (byte[] e : entries) { o.writeInt(e.length); o.write(e); }
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        // The output folder is the first argument; if none is given, this throws
        // ArrayIndexOutOfBoundsException.
        File dir = new File(args[0]);
        dir.mkdirs();
        int white = 0xFFFFFF, idle = 0x8090A0, gp = 0x616161, gi = 0xBDBDBD;

        BufferedImage[] bars = new BufferedImage[8];
        for (int k = 0; k < 8; k++) {
            bars[k] = png(160, 12, 0xCCCCCC);
            // Bar k is filled to 160 * (k + 1) / 8 pixels: 20 for k 0 and 160 for k 7.
            fill(bars[k], 0, 0, 160 * (k + 1) / 8, 12, 0xFF2E7D32);
        }
        int[] wheel = {0xE53935, 0x1E88E5, 0xFDD835, 0x43A047, 0x8E24AA, 0xFB8C00};
        int[][] wheelAnims = new int[7][];
        // Animation 0 cycles the six colours, two ticks each; animation k + 1 alternates colour k
        // with the grey frame 6 and ends on colour k.
        wheelAnims[0] = anim(2, 0, 1, 2, 3, 4, 5);
        for (int k = 0; k < 6; k++) wheelAnims[k + 1] = anim(2, k, 6, k, 6, k);

        // The position of each sprite in this list is its entry index in pack 1, which is how
        // readEntry looks it up.
        List<byte[]> p1 = List.of(
            sprite(row(120, 60, 0x1565C0, 0x2E7D32, 0xC62828, 0xF9A825), anim(5, 0, 1, 2, 3)),
            sprite(bars, anim(2, 0, 1, 2, 3, 4, 5, 6, 7)),
            sprite(row(240, 320, 0x302040), anim(1, 0)),
            sprite(cat(row(180, 32, 0x203060, 0xC06020), row(40, 20, white, idle, white, idle)), anim(1, 0)),
            sprite(row(240, 320, 0x406080, 0x305030), anim(1, 0)),
            sprite(cat(png(214, 214, 0x5D4037), png(8, 8, 0x4E342E), row(1, 1, 0, 0, 0, 0, 0),
                       png(2, 2, 0x000000), png(48, 48, 0x3E2723),
                       ring(48, 48, 4, 0xFFFF00), ring(48, 48, 4, white),
                       ring(48, 48, 4, 0xFF0000), ring(48, 48, 4, 0xFF8000)),
                   anim(4, 9, 10), anim(3, 11, 12)),
            sprite(cat(ring(48, 48, 3, 0x00E000), ring(48, 48, 3, 0x008000)), anim(4, 0, 1)),
            sprite(row(32, 32, 0x0D47A1, 0x42A5F5, 0x1B5E20, 0x66BB6A, 0xB71C1C, 0xEF5350, gp, gi, gp, gi), anim(1, 0)),
            sprite(row(1, 1, 0), anim(1, 0)),
            puzzle(0xFFFFFF),
            puzzle(0x000000),
            sprite(cat(png(220, 120, 0x263238), row(16, 16, 0xE53935, 0x43A047, 0xFFCDD2, 0xC8E6C9),
                       row(1, 1, 0, 0), png(4, 6, 0), png(100, 2, 0)),
                   anim(2, 3, 1, 3, 1), anim(2, 4, 2, 4, 2)),
            sprite(cat(row(160, 100, wheel), png(160, 100, 0x424242)), wheelAnims),
            sprite(row(100, 40, 0xD32F2F, 0x7F0000), anim(1, 0)),
            sprite(row(200, 120, 0xFF7043, 0xFFA726, 0xFFCA28, 0xFFA726), anim(4, 0, 1, 2, 3)));
        pack(dir, "1", p1);

        List<byte[]> p2 = new ArrayList<>();
        for (int t = 0; t < 16; t++) p2.add(bytes(png(48, 48, TILES[t])));
        // Pack 2 holds bare PNGs, not sprite entries: the 16 tiles in TILES order, then a dark
        // 17th.
        p2.add(bytes(png(48, 48, 0x1A1A1A)));
        pack(dir, "2", p2);

        byte[] type = "audio/x-wav".getBytes("US-ASCII");
        // Pack 0 holds one content-type string per sound, paired by index with the three WAV
        // entries of pack 6, in the form Sound.load reads from the sound pack.
        pack(dir, "0", List.of(type, type, type));
        byte[] silence = wav();
        pack(dir, "6", List.of(silence, silence, silence));
    }
}
