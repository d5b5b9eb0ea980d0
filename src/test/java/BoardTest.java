/*
 * Builds a 4×4 Board of kind-2 pieces with no sprites and checks its geometry, cursor moves,
 * slides, swaps and repaint rule against worked numbers, and that an unsolvable shuffle is fixed
 * as it is built. Pieces join row by row, so the sixteenth join triggers the solvability check.
 * Since no piece has a sprite, painting them never touches the Graphics, which lets draw run with
 * null.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

// The grid's geometry and the piece rules that the puzzle rests on.
public class BoardTest {
    // cells 48 wide with gaps of 2, a margin of 8, at (12, 37)
    private static Board board(int[] tiles) {
        return board(tiles, new Animation(3));
    }

    private static Board board(int[] tiles, Animation background) {
        // Capacity 18 leaves room past the 16 pieces for the cursor that one case adds.
        Board board = new Board(12, 37, 8, 8, new byte[4][4], 18, background, 0, 2, 2, 48, 48);
        for (int i = 0; i < 16; i++) {
            new Animation(2, board, i / 4, i % 4, tiles[i]);
        }
        return board;
    }

    private static int[] solved() {
        int[] tiles = new int[16];
        for (int i = 0; i < 15; i++) {
            tiles[i] = i;
        }
        // The blank, tile 16, sits on the last cell.
        tiles[15] = 16;
        return tiles;
    }

    @Test
    public void cellsAndTheirEdges() {
        Board board = board(solved());
        assertEquals(20, board.cellX(0));
        assertEquals(45 + 150, board.cellY(3));
        assertArrayEquals(new int[] {12, 37, 214, 214}, board.getBounds());
        // cellX(0) is 12 + 8 = 20 and each column takes 48 + 2; pixel 69 lies in the gap after
        // column 0 and still counts as column 0, and 218 is past column 3's right edge.
        assertEquals(-1, board.columnAt(19));
        assertEquals(0, board.columnAt(20));
        assertEquals(0, board.columnAt(69));
        assertEquals(1, board.columnAt(70));
        assertEquals(3, board.columnAt(217));
        assertEquals(-1, board.columnAt(218));
        assertEquals(-1, board.rowAt(44));
        assertEquals(3, board.rowAt(242));
        assertEquals(-1, board.rowAt(243));
    }

    @Test
    public void cursorMovesStayOnTheGridAndPiecesSwapCells() {
        Board board = board(solved());
        Animation cursor = new Animation(4, board, 0, 3, 0);
        // From row 0, column 3, moving right and up would leave the grid and is ignored; down and
        // left then reach row 1, column 2.
        Animation.move(3, cursor);
        Animation.move(0, cursor);
        assertEquals(3, cursor.gridX);
        assertEquals(0, cursor.gridY);
        Animation.move(1, cursor);
        Animation.move(2, cursor);
        assertEquals(2, cursor.gridX);
        assertEquals(1, cursor.gridY);
        assertEquals(board.cellX(2), cursor.x);

        Animation blank = board.pieceAt(3, 3);
        Animation left = board.pieceAt(3, 2);
        assertTrue(Animation.areAdjacent(left, blank));
        assertFalse(Animation.areAdjacent(board.pieceAt(2, 2), blank));
        assertFalse(Animation.areAdjacent(left, left));
        // Same row with the blank to the right gives direction 3; the piece above the blank gives
        // 0.
        assertEquals(3, Animation.directionBetween(left, blank));
        assertEquals(0, Animation.directionBetween(blank, board.pieceAt(2, 3)));
        // Sliding 50 pixels at 13 per update goes 13, 26, 39 and then the last 11, so it finishes
        // on the fourth update.
        left.play(3, 1);
        for (int i = 0; i < 3; i++) {
            left.update();
            assertFalse(left.isFinished());
        }
        left.update();
        assertTrue(left.isFinished());
        assertEquals(blank.x, left.x);
        Animation.swapPositions(left, blank);
        assertSame(left, board.pieceAt(3, 3));
        // swapPositions writes each tile into its new cell: 14 into row 3, column 3, and the
        // blank's 16 into column 2.
        assertEquals(14, board.cells[3][3]);
        assertFalse(board.isInPlace(left));
        // Tile 14 on cell index 15 is out of place; tile 1 at row 0, column 1 matches index 1.
        assertTrue(board.isInPlace(board.pieceAt(0, 1)));
    }

    @Test
    public void everyFrameOfASlideRepaintsTheBoardUnderIt() {
        int[] paints = {0};
        Board board = board(solved(), new Animation(3) {
            void paint(Graphics g) {
                paints[0]++;
            }
        });
        // The first draw paints the background because a new board starts dirty.
        board.draw(null);
        board.pieceAt(3, 2).play(3, 1);
        for (int i = 0; i < 4; i++) {
            board.draw(null);
        }
        // One paint for the first draw plus one for each of the four slide updates; once the slide
        // has finished, the board is not repainted.
        assertEquals(5, paints[0]);
        board.draw(null);
        assertEquals(5, paints[0]);
    }

    @Test
    public void aShuffleThatCannotBeSolvedGetsItsLastTwoTilesSwapped() {
        int[] tiles = solved();
        tiles[0] = 1;
        tiles[1] = 0;
        Board board = board(tiles);
        // One inversion with the blank on its home cell is odd, so the last two non-blank pieces,
        // tiles 14 and 13, swap, and the swap of tiles 0 and 1 stays.
        assertEquals(1, board.cells[0][0]);
        assertEquals(14, board.cells[3][1]);
        assertEquals(13, board.cells[3][2]);
        tiles = solved();
        tiles[15] = 14;
        tiles[14] = 16;
        // The blank one cell left of home with tile 14 after it gives one inversion plus a
        // distance of 1, an even total, so nothing swaps.
        assertEquals(14, board(tiles).cells[3][3]);
    }
}
