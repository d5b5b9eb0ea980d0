/*
 * Checks the text tables, placeholder filling and word wrapping against the game's own fonts,
 * starting the game once for the class.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

// The text sets, placeholders and word wrap, on the fonts of the running game.
public class TextTest extends GameDriver {
    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * prepareWrappedText keeps its lines in the private static field wrappedLines, so reflection
     * reads them back.
     */
    private static Vector wrapped(String text, int width) throws ReflectiveOperationException {
        TextUtil.prepareWrappedText(text, width);
        Field lines = TextUtil.class.getDeclaredField("wrappedLines");
        lines.setAccessible(true);
        return (Vector) lines.get(null);
    }

    @Test
    public void eachLanguageHasItsTextSetAndTheResultFillsBothPlaceholders() {
        String[] play = {"Play", "Spielen", "Jouer"};
        for (int language = 0; language < 3; language++) {
            TextUtil.selectTextSet(language);
            assertEquals(403, TextUtil.strings.length);
            assertEquals(play[language], TextUtil.getText(14));
        }
        TextUtil.selectTextSet(0);
        // Each format call fills the next placeholder, first with 7 then with 8; a third call
        // leaves the string unchanged once none remain.
        String result = TextUtil.format(TextUtil.format(TextUtil.getText(42), "7"), "8");
        assertTrue(result, result.startsWith("You answered 7 of 9") && result.contains("\\n8 puzzle tiles"));
        assertEquals(result, TextUtil.format(result, "9"));
    }

    @Test
    public void wrappingBreaksBetweenWordsToTheWidthAndAtLineBreaks() throws ReflectiveOperationException {
        TextUtil.load(0);
        TextUtil.setFont(0);
        String help = TextUtil.getText(29);
        Vector lines = wrapped(help, 192);
        String joined = "";
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, TextUtil.stringWidth(line) <= 192);
            // Rejoining the lines with single spaces must rebuild the text, so breaks only replace
            // spaces and no word is split or lost.
            joined += (i > 0 ? " " : "") + line;
        }
        assertTrue(lines.size() > 5);
        assertEquals(help, joined);
        // The literal backslash-n markers force breaks, and a word wider than 20 gets a line of
        // its own rather than being split.
        assertEquals(3, wrapped("one\\ntwo\\nthree", 192).size());
        assertEquals(2, wrapped("a Unbreakablewordwiderthanthewidth", 20).size());
    }
}
