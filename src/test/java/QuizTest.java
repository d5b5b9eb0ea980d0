/*
 * Walks one game session through the quiz and menus, with each test starting where the previous
 * one left off. The name-ascending method order and the single start in the class setup keep that
 * sequence intact. The saved record is read again from the game_record store after steps to check
 * the flags and bytes it holds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The quiz, the play menu's branches and the saved record, as a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest extends GameDriver {
    @BeforeClass
    public static void startGame() {
        start();
        toMainMenu();
    }

    private static SaveStore saved() {
        return new SaveStore(BaseCanvas.readStore("game_record"));
    }

    // from the puzzle through the pause menu to the main menu, then Play
    private static void pauseAndPlayAgain() {
        key(RIGHT_SOFT);
        waitFor(8);
        key(DOWN, FIRE);
        waitFor(4);
        key(FIRE);
        waitFor(12);
    }

    @Test
    public void a_playOffersOnlyANewGameBeforeAnyWasStarted() {
        key(FIRE);
        waitFor(12);
        assertEquals(1, ListMenu.getItems((ListMenu) get("playMenu")).length);
    }

    @Test
    public void b_threeRoundsAskTheWheelsCategoryAndTheResultCountsRightAnswers() {
        key(FIRE);
        boolean[] right = {true, false, false, false, true, true, false, false, true};
        for (int round = 0; round < 3; round++) {
            stopWheel();
            int category = (Integer) get("bonusChoice");
            for (int q = 0; q < 3; q++) {
                // The current label's position in the text table, less 43, divided by 15, gives
                // the category, so index 58 maps to category 1.
                int text = java.util.Arrays.asList(TextUtil.strings).indexOf(KeyPicker.getCurrentLabel());
                assertEquals(category, (text - 43) / 15);
                answer(right[round * 3 + q], q < 2 ? 10 : round < 2 ? 16 : 17);
            }
        }
        // The answer pattern holds four true entries, at positions 0, 4, 5 and 8, so the score is
        // 4.
        assertEquals(4, get("recordScore"));
        assertTrue(SaveStore.hasFlag(saved(), 4));
    }

    @Test
    public void c_theRecordKeepsFlagsScoreAndLanguageOnceThePuzzleIsReached() {
        key(FIRE);
        waitFor(13);
        byte[] bytes = BaseCanvas.readStore("game_record");
        // The record is six bytes; byte 4 matches the score of 4 from the previous test and byte 5
        // is zero.
        assertEquals(6, bytes.length);
        assertEquals(4, bytes[4]);
        assertEquals(0, bytes[5]);
        SaveStore store = new SaveStore(bytes);
        // Masking with 0xFF keeps the low eight bits, here 1|4|16, which is 21.
        assertEquals(1 | 4 | 16, SaveStore.getFlags(store, 0xFF));
        // A high bit must survive a toBytes round trip into a new SaveStore.
        SaveStore.setFlag(store, 1 << 30);
        assertTrue(SaveStore.hasFlag(new SaveStore(SaveStore.toBytes(store)), 1 << 30));
    }

    @Test
    public void d_continueGoesBackToThePuzzle() {
        pauseAndPlayAgain();
        // Once a game has been started the play menu has two items instead of the single one seen
        // at first.
        assertEquals(2, ListMenu.getItems((ListMenu) get("playMenu")).length);
        key(FIRE);
        waitFor(13);
        assertEquals(4, get("recordScore"));
    }

    @Test
    public void e_aNewGameAsksToConfirmThenStartsAfreshKeepingTheLanguage() {
        pauseAndPlayAgain();
        key(DOWN, FIRE);
        waitFor(15);
        key(FIRE);
        waitFor(12);
        key(DOWN, FIRE);
        waitFor(15);
        key(DOWN, FIRE);
        waitFor(16);
        // After the confirmed new game only flags 1 and 4 remain, and byte 4 of the record is back
        // to zero.
        assertEquals(1 | 4, SaveStore.getFlags(saved(), 0xFF));
        assertEquals(0, BaseCanvas.readStore("game_record")[4]);
    }
}
