import javax.microedition.lcdui.Graphics;

// A sprite placed on screen. Kinds: 0 intro/transition, 1 menu row, 2 puzzle piece, 3 board,
// 4 player cursor, 5 marked cursor, 6 plain. An animation that nothing has played cycles its
// animation 0; a piece and the board show the frame `tile`, and a piece slides cells when played.
public class Animation {
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};
    private static final int SLIDE_SPEED = 13;
    public int x;
    public int y;
    public boolean visible = true;
    public int kind;
    public int gridX;
    public int gridY;
    public boolean isBlank;
    int tile;
    private Board board;
    private Sprite sprite;
    private int animation;
    private int step;
    private int tick;
    private int loopsLeft;
    private boolean played;
    private boolean finished;
    private int targetX;
    private int targetY;

    public Animation(int kind) {
        this.kind = kind;
    }

    // a piece or cursor that joins the board at a cell
    public Animation(int kind, Board board, int row, int col, int tile) {
        this(kind);
        this.board = board;
        this.tile = tile;
        moveTo(col, row, this);
        board.add(this);
    }

    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // loops -1 plays forever; playing the animation that still plays goes on with it;
    // a piece slides `loops` cells in direction `anim`
    public void play(int anim, int loops) {
        if (kind == 2) {
            targetX = board.cellX(gridX + DX[anim] * loops);
            targetY = board.cellY(gridY + DY[anim] * loops);
            return;
        }
        if (played && !finished && animation == anim) {
            return;
        }
        animation = anim;
        step = 0;
        tick = 0;
        loopsLeft = loops;
        played = true;
        finished = false;
    }

    public void update() {
        if (kind == 2) {
            x += Math.max(-SLIDE_SPEED, Math.min(SLIDE_SPEED, targetX - x));
            y += Math.max(-SLIDE_SPEED, Math.min(SLIDE_SPEED, targetY - y));
            return;
        }
        if (kind == 3 || finished) {
            return;
        }
        byte[] steps = sprite.animations[animation];
        if (++tick < steps[step * 2 + 1]) {
            return;
        }
        tick = 0;
        if (++step * 2 < steps.length) {
            return;
        }
        if (played && loopsLeft >= 0 && --loopsLeft <= 0) {
            step--;
            finished = true;
        } else {
            step = 0;
        }
    }

    public boolean isFinished() {
        return kind == 2 ? x == targetX && y == targetY : finished;
    }

    public int getFrame() {
        return kind == 2 || kind == 3 ? tile : sprite.animations[animation][step * 2];
    }

    // shows the frame and cycles animation 0 from there, as an unplayed animation does
    public void setFrame(int frame) {
        played = false;
        finished = false;
        animation = 0;
        tick = 0;
        step = 0;
        byte[] steps = sprite.animations[0];
        for (int i = 0; i < steps.length; i += 2) {
            if (steps[i] == frame) {
                step = i / 2;
            }
        }
    }

    public void draw() {
        paint(BaseCanvas.screenGraphics);
    }

    void paint(Graphics g) {
        if (visible && sprite != null) {
            g.setClip(0, 0, 240, BaseCanvas.getScreenHeight());
            sprite.draw(g, getFrame(), x, y, 0);
        }
    }

    // restores the background under the current frame
    public void drawOver(Graphics g, Sprite background) {
        if (background == null) {
            return;
        }
        int[] rect = TextUtil.createRect();
        sprite.getBounds(rect, getFrame(), x, y, 0, 0);
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        background.draw(g, 0, 0, 0, 0);
    }

    // moves a cursor one cell (0 up, 1 down, 2 left, 3 right), staying on the grid
    public static void move(int dir, Animation a) {
        int col = a.gridX + DX[dir];
        int row = a.gridY + DY[dir];
        if (row >= 0 && row < a.board.cells.length && col >= 0 && col < a.board.cells[0].length) {
            moveTo(col, row, a);
        }
    }

    public static void moveTo(int col, int row, Animation a) {
        a.gridX = col;
        a.gridY = row;
        a.x = a.targetX = a.board.cellX(col);
        a.y = a.targetY = a.board.cellY(row);
    }

    public static boolean areAdjacent(Animation a, Animation b) {
        return Math.abs(a.gridX - b.gridX) + Math.abs(a.gridY - b.gridY) == 1;
    }

    public static int directionBetween(Animation from, Animation to) {
        if (to.gridY != from.gridY) {
            return to.gridY < from.gridY ? 0 : 1;
        }
        return to.gridX < from.gridX ? 2 : 3;
    }

    public static void swapPositions(Animation a, Animation b) {
        int col = a.gridX;
        int row = a.gridY;
        moveTo(b.gridX, b.gridY, a);
        moveTo(col, row, b);
        a.board.cells[a.gridY][a.gridX] = (byte) a.tile;
        b.board.cells[b.gridY][b.gridX] = (byte) b.tile;
    }
}
