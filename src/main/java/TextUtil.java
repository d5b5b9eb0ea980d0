/*
 * Keeps the current font, picked from four fixed system-font specs, the lines of the chosen
 * language's text file, and one cached block of wrapped text. Text goes through prepareText, which
 * turns written backslash-n pairs into breaks, then through wrap, which fills lines word by word
 * up to a pixel width in the current font. drawLines draws each line over a black shadow one pixel
 * down and right. drawString fades its colour between grey and white with a phase that moves on
 * every call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Fonts, the text set of the chosen language, text drawing with anchors and word wrap,
// the pulsing "press a key" prompt, and small array helpers.
public class TextUtil {
    /**
     * Entry n holds the style and size of font n; load(n) must run before setFont(n) or
     * getLineHeight(n) uses it.
     */
    private static final int[][] FONT_SPECS = {
        {Font.STYLE_PLAIN, Font.SIZE_MEDIUM}, {Font.STYLE_BOLD, Font.SIZE_LARGE},
        {Font.STYLE_PLAIN, Font.SIZE_SMALL}, {Font.STYLE_BOLD, Font.SIZE_SMALL}};
    private static final Font[] fonts = new Font[4];
    private static final Random random = new Random();
    private static Font font = Font.getDefaultFont();
    public static String[] strings;
    /**
     * The cache for drawWrappedText: its lines, the prepared text they came from, and the width
     * they were wrapped to.
     */
    private static Vector wrappedLines;
    private static String wrappedSource;
    private static int wrappedWidth;
    /**
     * A period of 1 keeps the division in drawString defined before startEffect is called; a
     * period of 0 would divide by zero.
     */
    private static int effectPeriod = 1;
    private static int effectPhase;
    private static int effectStep;

    public static void load(int n) {
        fonts[n] = Font.getFont(Font.FACE_SYSTEM, FONT_SPECS[n][0], FONT_SPECS[n][1]);
    }

    public static boolean isLoaded(int n) {
        return fonts[n] != null;
    }

    public static void setFont(int n) {
        font = fonts[n];
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getLineHeight(int n) {
        return fonts[n].getHeight() + 2;
    }

    public static int getCharWidth() {
        return font.charWidth('W');
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    // the texts of one language, one a line in /lang<language>.txt
    public static void selectTextSet(int language) {
        try {
            InputStream in = TextUtil.class.getResourceAsStream("/lang" + language + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads one byte at a time to the end. A missing file leaves in null and ends in a
            // RuntimeException.
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            // Decoded as UTF-8 and split on line feeds: a trailing line feed adds no empty entry,
            // while a carriage return before a line feed stays in the text.
            Vector lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Exception ex) {
            throw new RuntimeException("texts " + language + ": " + ex);
        }
    }

    public static boolean hasTextSet() {
        return strings != null;
    }

    public static String getText(int id) {
        return strings[id];
    }

    // fills the next placeholder %s
    public static String format(String text, String value) {
        int at = text.indexOf("%s");
        // Only the first placeholder is filled: format("Level %s of %s", "3") gives "Level 3 of
        // %s".
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + 2);
    }

    // turns the line breaks written as \n in the texts into real ones
    public static String prepareText(String text) {
        int at = text.indexOf("\\n");
        // Recurses on the rest, so every written backslash-n pair becomes a break: the four
        // characters a, backslash, n, b give a, line break, b.
        return at < 0 ? text : text.substring(0, at) + '\n' + prepareText(text.substring(at + 2));
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Empty pieces between two separators are kept; an empty text gives no pieces.
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        return parts;
    }

    // the lines of a text in the current font, broken at its line breaks and between words to fit width
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        Vector paragraphs = split(prepareText(text), '\n');
        for (int p = 0; p < paragraphs.size(); p++) {
            Vector words = split((String) paragraphs.elementAt(p), ' ');
            String line = "";
            for (int w = 0; w < words.size(); w++) {
                String word = (String) words.elementAt(w);
                // Greedy fill: with a width of 50, 20-pixel words and a 5-pixel space, "aa bb" is
                // 45 and fits, but adding "cc" makes 70, so "cc" starts the next line. A word
                // wider than the width gets a line to itself and is not cut.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // anchor: Graphics' LEFT, HCENTER, RIGHT with TOP, BOTTOM or VCENTER (2) for the whole block of lines
    private static void drawLines(Vector lines, Graphics g, int x, int y, int anchor, int color) {
        int height = font.getHeight();
        // VCENTER moves the block up by half its height, so three lines of 16 pixels start 24
        // above y; BOTTOM moves it up by the whole height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.size() * height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.size() * height;
        }
        int align = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        align = Graphics.TOP | (align == 0 ? Graphics.LEFT : align);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++, y += height) {
            String line = (String) lines.elementAt(i);
            // Black is drawn one pixel down and right first, with the colour over it, which gives
            // the shadow.
            g.setColor(0);
            g.drawString(line, x + 1, y + 1, align);
            g.setColor(color);
            g.drawString(line, x, y, align);
        }
    }

    public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
        drawLines(wrap(text, width), g, x, y, anchor, 0xFFFFFF);
    }

    // the prompt whose brightness pulses with the effect started by startEffect
    public static void drawString(Graphics g, String text, int width, int x, int y, int anchor) {
        effectPhase = (effectPhase + effectStep) % (2 * effectPeriod);
        // Phase 0 gives full white 0xFF and a phase equal to the period gives 0x80. With period 10
        // and step 1 from phase 0, the first call moves to phase 1 and a level of 242.
        int level = 0x80 + 0x7F * Math.abs(effectPeriod - effectPhase) / effectPeriod;
        drawLines(wrap(text, width), g, x, y, anchor, level << 16 | level << 8 | level);
    }

    public static void startEffect(int period, int phase, int step) {
        effectPeriod = period;
        effectPhase = phase;
        effectStep = step;
    }

    public static void prepareWrappedText(String text, int width) {
        wrappedLines = wrap(text, width);
        wrappedSource = prepareText(text);
        wrappedWidth = width;
    }

    public static boolean hasWrappedText() {
        return wrappedLines != null;
    }

    // draws the wrapped text below a title line, over the background frame under it
    public static void drawWrappedText(String text, Graphics g, Sprite background, int frame) {
        // A different text is re-wrapped at the width last prepared, so prepareWrappedText must
        // have set that width first.
        if (!prepareText(text).equals(wrappedSource)) {
            prepareWrappedText(text, wrappedWidth);
        }
        // Centred on a screen 240 pixels wide: a width of 200 starts at 20.
        int x = (240 - wrappedWidth) / 2;
        int y = 5 + 2 * font.getHeight();
        // The clip covers the text block plus one pixel for the shadow, so redrawing the
        // background frame wipes only the old text.
        g.setClip(x, y, wrappedWidth + 1, wrappedLines.size() * font.getHeight() + 1);
        background.draw(g, frame, 0, 0, 0);
        drawLines(wrappedLines, g, x, y, Graphics.LEFT, 0xFFFFFF);
    }

    public static void shuffle(int[] values) {
        // Fisher-Yates: each position from the end swaps with a random one at or before it.
        for (int i = values.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int value = values[i];
            values[i] = values[j];
            values[j] = value;
        }
    }

    // rotates the values by a random count, as cutting a deck
    public static void reorder(int[] values) {
        int[] copy = concatInts(values, new int[0]);
        // An empty array throws here, since nextInt needs a positive bound. With {1, 2, 3, 4} and
        // a cut of 1, the result is {2, 3, 4, 1}.
        int cut = random.nextInt(values.length);
        for (int i = 0; i < values.length; i++) {
            values[i] = copy[(i + cut) % values.length];
        }
    }

    public static int[] concatInts(int[] a, int[] b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static int[] createPoint() {
        return new int[2];
    }

    public static int[] createRect() {
        return new int[4];
    }

    public static void freeMemory() {
        System.gc();
    }

    public static boolean isCanvasShown(Displayable canvas) {
        return canvas.isShown();
    }
}
