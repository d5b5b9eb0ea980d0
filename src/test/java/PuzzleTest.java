/*
 * Drives the running game by keys and taps through the quiz into the puzzle. It then rigs the
 * shuffled board so that one swap solves it. It checks marking, rejected moves and a legal swap,
 * and that the solve sets a flag in the saved record. The board is kept in a static field so the
 * static helpers can read it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The puzzle after a quiz: taps and keys on a board one move from solved, then the solve.
public class PuzzleTest extends GameDriver {
    private static Board board;

    /**
     * Taps 20 pixels right of and below the coordinates that cellX and cellY give, so the touch
     * lands within that cell.
     */
    private static void tapCell(int row, int col) {
        tap(board.cellX(col) + 20, board.cellY(row) + 20);
    }

    private static Animation at(int row, int col) {
        return board.pieceAt(row, col);
    }

    @Test
    public void movesFollowTheRulesAndTheSolveIsRecorded() {
        start();
        toMainMenu();
        key(FIRE);
        waitFor(12);
        key(FIRE);
        for (int answer = 0; answer < 9; answer++) {
            if (answer % 3 == 0) {
                stopWheel();
            }
            // Every third answer first stops the wheel; the second argument is 17 for the ninth
            // answer, 16 for the third and sixth, and 10 otherwise.
            answer(false, answer == 8 ? 17 : answer % 3 == 2 ? 16 : 10);
        }
        key(FIRE);
        waitFor(13);
        waitUntil("shuffled board", () -> !(Boolean) get("boardShowing") && get("extraPieces") == null);
        board = (Board) get("board");
        for (int i = 0; i < board.pieceCount; i++) {
            Animation piece = board.pieces[i];
            // Place is the row-major index on a 4-wide grid: a piece at gridX 3, gridY 3 has place
            // 15 and gets tile 14, while place 14 becomes the blank, leaving the board one swap
            // from solved.
            int place = piece.gridY * 4 + piece.gridX;
            piece.tile = place == 15 ? 14 : place == 14 ? 16 : place;
            piece.isBlank = place == 14;
        }
        Animation player = (Animation) get("playerPiece");
        Animation marked = (Animation) get("cursorPiece");

        key(UP, LEFT);
        assertEquals(0, player.gridX + player.gridY);
        tapCell(0, 0);
        assertTrue(marked.visible);
        tapCell(0, 2);
        assertEquals(2, marked.gridX);
        key(FIRE);
        assertFalse(marked.visible);
        key(FIRE, LEFT, FIRE);
        assertFalse(marked.visible);
        assertEquals(2, at(0, 2).tile);
        key(FIRE, DOWN, DOWN, DOWN, RIGHT, FIRE);
        assertFalse(marked.visible);
        assertTrue(at(3, 2).isBlank);

        key(RIGHT, FIRE, LEFT, FIRE);
        waitFor(18);
        // Swapping the marked tile at row 3, column 3 into the blank at column 2 puts tile 14 in
        // its place and the blank last.
        assertTrue(at(3, 3).isBlank);
        assertEquals(14, at(3, 2).tile);
        SaveStore saved = new SaveStore(BaseCanvas.readStore("game_record"));
        assertTrue(SaveStore.hasFlag(saved, 8));
        assertFalse(SaveStore.hasFlag(saved, 16));
        key(FIRE);
        waitFor(4);
    }
}
