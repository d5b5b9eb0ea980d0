/*
 * Places a grid of cells on screen and keeps the pieces and cursors that join it. Each kind-2
 * Animation writes its tile into cells as it joins, and once every cell holds one, the shuffle is
 * made solvable. cellX and cellY give screen positions, which Animation uses to place and slide
 * pieces, and rowAt and columnAt turn a screen point back into a cell. draw updates every joined
 * animation, repaints the background only while dirty or a piece slides, then paints the
 * animations in joining order, so later ones land on top.
 */
import javax.microedition.lcdui.Graphics;

// The puzzle grid: where its cells lie on screen, the pieces and cursors that joined it
// (cells holds the tile on each cell) and their drawing. Tile 16 is the blank.
public class Board {
    private static final int BLANK = 16;
    public Animation[] pieces;
    public int pieceCount;
    public byte[][] cells;
    public boolean dirty = true;
    private int x;
    private int y;
    private int marginX;
    private int marginY;
    private int gapX;
    private int gapY;
    private int cellWidth;
    private int cellHeight;
    private Animation background;
    /**
     * Counts kind-2 pieces only; makeSolvable runs when this reaches the number of cells.
     */
    private int tileCount;

    public Board(int x, int y, int marginX, int marginY, byte[][] cells, int capacity, Animation background,
            int backgroundFrame, int gapX, int gapY, int cellWidth, int cellHeight) {
        this.x = x;
        this.y = y;
        this.marginX = marginX;
        this.marginY = marginY;
        this.cells = cells;
        this.pieces = new Animation[capacity];
        this.background = background;
        // The background is a kind-3 Animation, whose getFrame returns tile, so this fixes the
        // frame it paints.
        background.tile = backgroundFrame;
        this.gapX = gapX;
        this.gapY = gapY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    void add(Animation piece) {
        // pieces must have room for every cell plus each cursor; a 4×4 board given capacity 18
        // leaves two spare slots.
        pieces[pieceCount++] = piece;
        if (piece.kind == 2) {
            cells[piece.gridY][piece.gridX] = (byte) piece.tile;
            if (++tileCount == cells.length * cells[0].length) {
                makeSolvable();
            }
        }
    }

    // Half of all shuffles cannot be solved by sliding: those swap the last two movable tiles.
    private void makeSolvable() {
        int size = tileCount;
        int[] order = new int[size];
        int parity = 0;
        for (int i = 0; i < size; i++) {
            // The blank (16) is clamped to size − 1 so it ranks as the largest tile, e.g. 15 on a
            // 4×4 grid.
            order[i] = Math.min(cells[i / cells[0].length][i % cells[0].length], size - 1);
            if (order[i] == size - 1) {
                // Adds the blank's row and column distance from the bottom-right cell; with the
                // inversions counted below, an odd total marks an arrangement that sliding cannot
                // solve, the well-known 15-puzzle rule.
                parity += cells.length - 1 - i / cells[0].length + cells[0].length - 1 - i % cells[0].length;
            }
            for (int j = 0; j < i; j++) {
                parity += order[j] > order[i] ? 1 : 0;
            }
        }
        Animation last = null;
        // Walks pieces from the last joined: the first non-blank tile is kept, the next swaps
        // tiles and cells with it, which flips the parity, and parity = 0 ends the loop. Example:
        // tiles 1, 0, 2, …, 14 with the blank last give one inversion, so tiles 14 and 13 at row
        // 3, columns 2 and 1, swap.
        for (int i = pieceCount - 1; i >= 0 && parity % 2 == 1; i--) {
            if (pieces[i].kind == 2 && pieces[i].tile != BLANK) {
                if (last != null) {
                    int tile = last.tile;
                    last.tile = pieces[i].tile;
                    pieces[i].tile = tile;
                    cells[last.gridY][last.gridX] = (byte) last.tile;
                    cells[pieces[i].gridY][pieces[i].gridX] = (byte) tile;
                    parity = 0;
                }
                last = pieces[i];
            }
        }
    }

    public int cellX(int col) {
        return x + marginX + col * (cellWidth + gapX);
    }

    public int cellY(int row) {
        return y + marginY + row * (cellHeight + gapY);
    }

    public int[] getBounds() {
        int[] rect = TextUtil.createRect();
        rect[0] = x;
        rect[1] = y;
        // Spans the cells plus a margin on each side: with x 12, margin 8, gap 2 and cells 48
        // wide, cellX(4) is 220, so the width is 220 − 2 + 8 − 12 = 214.
        rect[2] = cellX(cells[0].length) - gapX + marginX - x;
        rect[3] = cellY(cells.length) - gapY + marginY - y;
        return rect;
    }

    // -1 outside the grid
    public int rowAt(int py) {
        int offset = py - cellY(0);
        // A point in a gap maps to the cell before it, since the division floors; with cellY(0) at
        // 45 and 50 pixels per row, py 242 gives offset 197, row 3, while py 243 is past the last
        // cell's edge and gives -1.
        return offset < 0 || offset >= cellY(cells.length) - gapY - cellY(0) ? -1 : offset / (cellHeight + gapY);
    }

    public int columnAt(int px) {
        int offset = px - cellX(0);
        return offset < 0 || offset >= cellX(cells[0].length) - gapX - cellX(0) ? -1 : offset / (cellWidth + gapX);
    }

    public Animation pieceAt(int row, int col) {
        for (int i = 0; i < pieceCount; i++) {
            // Only kind-2 pieces match, so a cursor on the same cell is never returned.
            if (pieces[i].kind == 2 && pieces[i].gridY == row && pieces[i].gridX == col) {
                return pieces[i];
            }
        }
        return null;
    }

    public boolean isInPlace(Animation piece) {
        // A tile is in place when it equals its cell's row-major index, so on a 4×4 grid the blank
        // (16) never counts.
        return piece.tile == piece.gridY * cells[0].length + piece.gridX;
    }

    public void drawAll(Graphics g) {
        dirty = true;
        draw(g);
    }

    // redraws the pieces and the animating cursors over them; the board under them only when
    // it is dirty or a piece slides
    public void draw(Graphics g) {
        for (int i = 0; i < pieceCount; i++) {
            // Checked before update, so the tick in which a slide reaches its target still
            // repaints the board under it.
            dirty |= !pieces[i].isFinished() && pieces[i].kind == 2;
            pieces[i].update();
        }
        if (dirty) {
            // Repainting the background covers the pieces, so every joined animation is painted
            // again below it.
            background.paint(g);
            dirty = false;
        }
        for (int i = 0; i < pieceCount; i++) {
            pieces[i].paint(g);
        }
    }

    public void release() {
        pieces = null;
        pieceCount = 0;
        background = null;
    }
}
