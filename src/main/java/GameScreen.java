/*
 * Runs the whole game as one static state machine on a MIDP canvas: drawFrame calls updateState
 * and then drawState each frame, and both switch on the integer state field. The states chain an
 * intro logo, language and sound menus, a splash, the main menu, options and text pages, a loading
 * stage behind a transition animation, a nine-question quiz broken after every third answer by a
 * spinning wheel, a 4x4 sliding-piece board and two result screens. setState clears input, lets
 * leaveState free the old state's resources and zeroes stateTick so the next update runs the new
 * state's setup; restoreState instead leaves stateTick at 512 so that setup only repaints.
 * Progress lives in a record store as SaveStore flags plus a score byte and a language byte.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas {
    /**
     * Cached from hasPointerEvents in the constructor; when true, prompts switch to their touch
     * wording, such as text 32 in place of 31 and string 16 in place of 15.
     */
    private static boolean pointerEvents;
    /**
     * Set while drawFrame shows its not-shown prompt, so the frame that dismisses the prompt also
     * calls showNotify once.
     */
    private static boolean pendingNotify;
    private static Sprite titleImage;
    private static Sprite backgroundImage;
    private static Sprite recordImage;
    private static boolean retryFlag;
    /**
     * State that was active before the last setState; restoreState returns to it, and several
     * screens read it to decide where back leads or which arrows show.
     */
    private static int prevState;
    /**
     * Setup marker for the current state: 0 means newly entered and needing full setup, 512 means
     * returned to and needing only a repaint, 513 means running. drawFrame paints only above 512,
     * and tickScreen pulls any running state back to 512, so after each tick the next updateState
     * goes through the repaint branch before drawing resumes.
     */
    private static int stateTick;
    private static boolean introReady;
    private static boolean introDirty;
    private static long introStartMillis;
    private static Animation introAnim;
    /**
     * transitionActive gates drawLoading and updateLoading; transitionFirst lets the backdrop and
     * caption paint on the first loading frame only, after which only the transition animation
     * redraws.
     */
    private static boolean transitionActive;
    private static boolean transitionFirst;
    /**
     * 1 plays curTransitionAnim forward and waits for it to finish before leaving the loading
     * state; any other value plays prevTransitionAnim with a count of -1 and leaves as soon as
     * loading reaches 100.
     */
    private static int transitionDir;
    private static Animation prevTransitionAnim;
    private static Animation curTransitionAnim;
    private static int transitionInitial;
    /**
     * Chooses the loading script in updateLoading: 1 loads fonts, sounds and the splash at
     * startup, 4 builds the board through loadStage.
     */
    private static int transitionStage;
    /**
     * Loading progress from 0 to 100; updateLoading advances it once per frame and leaves the
     * state once it reaches 100.
     */
    private static int stageTimer;
    /**
     * State entered when loading completes, such as 1, 2 or 13.
     */
    private static int returnState;
    private static Sprite[] spriteFrames;
    private static Animation splashAnim;
    private static boolean splashActive;
    private static boolean splashDirty;
    public static int selectedMenu;
    private static ListMenu menuFrameA;
    private static ListMenu menuFrameB;
    private static ListMenu levelMenuFrame;
    private static ListMenu optionsFrame;
    private static ListMenu pauseMenu;
    private static ListMenu playMenu;
    private static ListMenu newGameMenu;
    private static ListMenu exitMenu;
    public static ListMenu answerMenu;
    /**
     * Top-left origin shared by most menus, computed once on the first intro frame: x centers the
     * first frame of pack entry 3, y is fixed at 106. Its x is also copied into menuPosA and
     * menuPosB.
     */
    private static int[] layoutXY;
    /**
     * Origin of the quiz answer menu; its y is rewritten by loadQuestionBox to sit just below the
     * row of answer marks.
     */
    private static int[] menuPosA;
    /**
     * Origin of the exit and new-game confirmation menus.
     */
    private static int[] menuPosB;
    /**
     * Passed unchanged as the ordering argument of every ListMenu built here.
     */
    private static final int[] menuOrder;
    private static final int[] menuPosC;
    private static final int[] menuPosD;
    /**
     * Item list of the main menu; its three entries match the three cases of onMainMenuSelect.
     */
    public static final int[] levelItems;
    public static final int[] choiceRows;
    /**
     * Item list of the options menu; its four entries match the four cases of onOptionSelect.
     */
    public static int[] pageRows;
    /**
     * Item list of the pause menu: index 0 resumes, index 1 quits to the main menu.
     */
    public static final int[] buttonIndices;
    /**
     * Play menu items once a game has been started, two entries where index 0 resumes progress and
     * index 1 starts over; hiddenRow below is the one-entry list used otherwise, and onPlaySelect
     * tells the two apart by reference.
     */
    private static final int[] hiddenIdx;
    private static final int[] hiddenRow;
    /**
     * Items of the exit confirmation: index 0 goes back, index 1 moves to state 5.
     */
    private static final int[] confirmIdx;
    private static final int[] newGameItems;
    /**
     * Answer ids for the current question from KeyPicker; the selected menu index picks the id
     * that KeyPicker.isRightAnswer checks.
     */
    public static int[] answerItems;
    /**
     * Selected text set; chosen in the language menu, saved as the last byte of the record and
     * restored by loadRecord.
     */
    private static int language;
    private static int screenWidth;
    public static int fontSize;
    private static final int halfWidth;
    private static boolean dirtyFlag;
    private static boolean finishFlag;
    private static Sprite tempImage;
    /**
     * Size of frame 6 of the arrow sprite, which defines the two bottom corner squares where the
     * soft key arrows are drawn and tapped; set by loadArrowImages.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Left edge of the right corner square and top edge of both squares; a 40 by 30 frame makes
     * them 200 and 290.
     */
    private static int maxX;
    private static int maxY;
    /**
     * Set whenever the arrows' look may have changed; handleArrows repaints them only while this
     * and arrowsReady are both true, then clears it.
     */
    private static boolean redrawArrows;
    private static boolean arrowsReady;
    /**
     * Arrow style for the left (dirX) and right (dirY) corners as decided by handleArrows; -1
     * hides that corner, other values pick a frame pair in arrowFrameIndex.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Whether a pointer press is currently held on the left or right corner arrow, which selects
     * that arrow's pressed frame.
     */
    private static boolean arrowHeldX;
    private static boolean arrowHeldY;
    private static Sprite arrowImage;
    private static boolean hintShown;
    private static boolean hintPending;
    private static boolean helpVisible;
    private static String msgTwo;
    private static String msgOne;
    private static boolean tipVisible;
    private static boolean bonusVisible;
    /**
     * Wheel segment on screen, read back from the wheel animation's frame on every draw; on
     * confirmation it is handed to KeyPicker.setGroup and picks wheel sequence bonusChoice + 1.
     */
    private static int bonusChoice;
    private static Sprite bonusIcon;
    private static Animation bonusAnim;
    private static int[] bonusBounds;
    /**
     * True from the moment a wheel choice is confirmed until its spin animation finishes; input is
     * discarded meanwhile.
     */
    private static boolean bonusDone;
    private static int bonusX;
    private static int bonusY;
    private static int bonusW;
    private static int bonusH;
    /**
     * Frame drawn for the wheel's confirm button: 1 while a pointer is held on it, else 0.
     */
    private static int bonusHover;
    private static boolean levelActive;
    /**
     * Gates all board drawing and updating; resuming from pause clears it and the state 13 repaint
     * branch sets it again.
     */
    private static boolean mapActive;
    private static Sprite mapImage;
    private static Sprite helpImage;
    private static Animation playerPiece;
    private static Animation cursorPiece;
    private static Animation boardAnim;
    /**
     * Top-left of the board sprite, computed when the board sprites are first loaded.
     */
    private static int boardX;
    private static int boardY;
    private static Board board;
    /**
     * Piece chosen to slide and the blank cell it slides into; both are non-null only while a move
     * is pending or animating.
     */
    private static Animation selectedPiece;
    private static Animation targetPiece;
    /**
     * Set by a valid selection so the next updateBoard starts the slide animation.
     */
    private static boolean moveReady;
    /**
     * Set by a pointer release on the board so updateBoard treats it like a fire press.
     */
    private static boolean moveFlag;
    public static boolean soundOn;
    public static boolean vibrateOn;
    /**
     * Length in milliseconds of each timed board phase: the initial preview and then the line
     * animations over fixed pieces.
     */
    private static int moveTimeoutMs;
    /**
     * Start time of the current timed phase; 0 means not started, and the first update of a phase
     * stamps the current time.
     */
    private static long moveStartMillis;
    /**
     * One entry per quiz question, nine in all: 0 not yet answered, 1 wrong, 2 right.
     */
    private static byte[] answerMarks;
    private static Sprite boardImage;
    /**
     * Positions that center preview frames 26 and 27 of boardImage in the space above the arrow
     * row.
     */
    private static int pieceX1;
    private static int pieceY1;
    private static int pieceX2;
    private static int pieceY2;
    /**
     * True during the preview phase, when drawBoard shows the two preview frames instead of the
     * pieces.
     */
    private static boolean boardShowing;
    /**
     * Line animations drawn over the first recordScore cells after the preview; null when the
     * score is 0 or once their phase ends.
     */
    private static Animation[] extraPieces;
    public static Sprite levelMapImg;
    public static Sprite levelLineImg;
    /**
     * Piece id orders used only while loadStage builds the board: fixedOrder holds ids 0 to
     * recordScore - 1, unlockedOrder the remaining ids to shuffle, and drawOrder joins them in
     * row-major cell order.
     */
    public static int[] fixedOrder;
    public static int[] unlockedOrder;
    public static int[] drawOrder;
    /**
     * Id of the piece flagged as the blank, one more than the last unlocked id before shuffling.
     */
    public static int lastUnlocked;
    /**
     * Current question label from KeyPicker.
     */
    private static String shopTitle;
    private static byte shopKind;
    /**
     * Question banner rectangle as x, y, width, height, filled by loadQuestionBox.
     */
    private static int[] shopBox;
    private static boolean answerChosen;
    private static boolean answerRight;
    /**
     * True while the newest answer mark animates; updateQuestion ignores input then, and drawMarks
     * moves to the next state when it ends.
     */
    private static boolean shopPending;
    private static boolean shopReady;
    /**
     * Number of questions answered this round and the index of the next slot in answerMarks.
     */
    private static int recordCount;
    private static Sprite recordBanner;
    private static Animation recordAnim;
    /**
     * Mark row layout from loadQuestionBox: layoutN is the row width, layoutO the row height,
     * layoutP and layoutQ one mark's size, layoutS the row's y and layoutT the gap between marks.
     */
    private static int layoutN;
    private static int layoutO;
    private static int layoutP;
    private static int layoutQ;
    /**
     * x of the first answer mark.
     */
    private static int shopItemsX;
    private static int layoutS;
    private static int layoutT;
    private static int layoutU;
    private static int layoutV;
    private static int fontLeading;
    private static boolean shopFlag;
    private static String emptyText;
    /**
     * Saved flags, loaded lazily by ensureRecord on first use.
     */
    private static SaveStore saveStore;
    /**
     * Right answers in the last full quiz round; saved with the record, shown on the results
     * screen and used as the number of leading cells that keep their own piece id on the board.
     */
    private static int recordScore;

    static {
        // Fixes the logical screen at 240 by 320; the drawing code below uses these literals
        // directly.
        BaseCanvas.setScreenWidth(240);
        BaseCanvas.setScreenHeight(320);
        pointerEvents = false;
        pendingNotify = false;
        titleImage = null;
        backgroundImage = null;
        recordImage = null;
        retryFlag = false;
        prevState = 0;
        stateTick = 0;
        introReady = false;
        introDirty = false;
        introStartMillis = 0L;
        introAnim = null;
        transitionActive = false;
        transitionFirst = true;
        transitionDir = 1;
        prevTransitionAnim = null;
        curTransitionAnim = null;
        transitionInitial = 0;
        transitionStage = transitionInitial;
        stageTimer = 0;
        returnState = 0;
        spriteFrames = null;
        splashAnim = null;
        splashActive = false;
        splashDirty = true;
        selectedMenu = 0;
        layoutXY = null;
        // Both x values are replaced by the logo-centered x on the first intro frame; the y values
        // are fixed here, and menuPosA's is later moved by loadQuestionBox.
        menuPosA = new int[]{30, 80};
        menuPosB = new int[]{30, 160};
        menuOrder = new int[]{0, 1, 4, 5, 2, 3};
        menuPosC = new int[]{5, 4, 6};
        menuPosD = new int[]{20, 19};
        levelItems = new int[]{14, 17, 1};
        choiceRows = new int[]{19, 20};
        pageRows = new int[]{11, 3, 2, 22};
        buttonIndices = new int[]{21, 9};
        hiddenIdx = new int[]{28, 26};
        hiddenRow = new int[]{26};
        confirmIdx = new int[]{20, 19};
        newGameItems = new int[]{20, 19};
        answerItems = null;
        language = 0;
        screenWidth = 240;
        fontSize = 10;
        // 240 / 3 gives 80.
        halfWidth = screenWidth / 3;
        dirtyFlag = true;
        finishFlag = false;
        tempImage = null;
        offsetX = 0;
        offsetY = 0;
        // With no arrow sprite loaded yet the offsets are 0, so the corner squares start at the
        // screen edge until loadArrowImages sets them.
        maxX = 240 - offsetX;
        maxY = 320 - offsetY;
        redrawArrows = true;
        arrowsReady = false;
        dirX = -1;
        dirY = -1;
        arrowHeldX = false;
        arrowHeldY = false;
        arrowImage = null;
        hintShown = false;
        hintPending = false;
        helpVisible = false;
        msgTwo = null;
        msgOne = null;
        tipVisible = false;
        bonusVisible = false;
        bonusChoice = 0;
        bonusIcon = null;
        bonusAnim = null;
        bonusBounds = null;
        bonusDone = false;
        bonusX = 0;
        bonusY = 0;
        bonusW = 0;
        bonusH = 0;
        bonusHover = 0;
        levelActive = false;
        mapActive = false;
        mapImage = null;
        helpImage = null;
        playerPiece = null;
        cursorPiece = null;
        boardAnim = null;
        boardX = 0;
        boardY = 0;
        board = null;
        selectedPiece = null;
        targetPiece = null;
        moveReady = false;
        moveFlag = false;
        soundOn = false;
        vibrateOn = false;
        moveTimeoutMs = 3000;
        moveStartMillis = 0L;
        // Nine slots, one per quiz question.
        answerMarks = new byte[9];
        pieceX1 = 0;
        pieceY1 = 0;
        pieceX2 = 0;
        pieceY2 = 0;
        boardShowing = false;
        extraPieces = null;
        levelMapImg = null;
        levelLineImg = null;
        fixedOrder = null;
        unlockedOrder = null;
        drawOrder = null;
        lastUnlocked = 0;
        shopTitle = null;
        shopKind = 0;
        shopBox = null;
        answerChosen = false;
        answerRight = false;
        recordCount = 0;
        recordBanner = null;
        recordAnim = null;
        layoutN = 0;
        layoutO = 0;
        layoutP = 0;
        layoutQ = 0;
        shopItemsX = 0;
        layoutS = 0;
        layoutT = 0;
        shopPending = false;
        shopReady = false;
        layoutU = 0;
        layoutV = 0;
        fontLeading = 35;
        shopFlag = false;
        emptyText = "";
        recordScore = 0;
    }

    public void initKeys() {
        super.initKeys();
        resetKeyBindings();
        // Maps device keys to the action ids that isKeyPressed checks: digits 1 to 9 become 7 to
        // 15, star 16, pound 17, the four directions 1 to 4, fire 5, key -6 becomes 19 (back in
        // handleInputs) and key -7 becomes 18 (select).
        bindKey(false, KEY_NUM1, 7);
        bindKey(false, KEY_NUM2, 8);
        bindKey(false, KEY_NUM3, 9);
        bindKey(false, KEY_NUM4, 10);
        bindKey(false, KEY_NUM5, 11);
        bindKey(false, KEY_NUM6, 12);
        bindKey(false, KEY_NUM7, 13);
        bindKey(false, KEY_NUM8, 14);
        bindKey(false, KEY_NUM9, 15);
        bindKey(false, KEY_POUND, 17);
        bindKey(false, KEY_STAR, 16);
        bindKey(false, UP, 1);
        bindKey(false, DOWN, 2);
        bindKey(false, LEFT, 3);
        bindKey(false, RIGHT, 4);
        bindKey(false, FIRE, 5);
        bindKey(false, -6, 19);
        bindKey(false, -7, 18);
        BaseCanvas.setFrameRate(15);
        BaseCanvas.setTickInterval(1000);
    }

    /**
     * Normalizes a raw key code before BaseCanvas sees it: the two pass-through codes and the
     * number, star and pound keys stay raw, while any other key whose game action is one of the
     * four directions or fire becomes that game action constant, so bindKey(false, UP, 1) catches
     * the up key whatever its device code. Keys with no such action stay raw, and if getGameAction
     * throws, the raw code is returned.
     */
    private final int mapKey(int keyCode, int keyA, int keyB) {
        if (keyCode == keyA || keyCode == keyB) {
            return keyCode;
        }
        try {
            switch (keyCode) {
                case KEY_POUND:
                case KEY_STAR:
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    return keyCode;
                default:
                    int gameAction = getGameAction(keyCode);
                    if (gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT
                            || gameAction == FIRE) {
                        return gameAction;
                    }
                    return keyCode;
            }
        } catch (Exception ex) {
            return keyCode;
        }
    }

    public GameScreen(Object owner, Object display) {
        super(owner, display);
        // Pointer support is read once here, since several prompts choose their wording from it on
        // every draw.
        pointerEvents = hasPointerEvents();
    }

    public void onResume() {
        super.onResume();
    }

    public void tickScreen() {
        super.tickScreen();
        // When a state is running, drops stateTick back to 512 and blacks out the screen, so the
        // next updateState repaints that state's background and drawFrame skips drawing until
        // then.
        if (stateTick >= 512) {
            TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            stateTick = 512;
        }
        // Menu and text states replay tone 1; the quiz, board and wheel states jump to the pause
        // menu, whose resume returns to them through restoreState.
        switch (state) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 11:
                playTone(1, 0);
                break;
            case 10:
            case 13:
            case 16:
                setState(8);
                break;
        }
    }

    public void keyPressed(int keyCode) {
        // The soft keys -6 and -7 pass through mapKey untouched, so their bindings to 19 and 18
        // hold.
        super.keyPressed(mapKey(keyCode, -6, -7));
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(mapKey(keyCode, -6, -7));
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(mapKey(keyCode, -6, -7));
    }

    public void drawFrame() {
        // While TextUtil reports the canvas as not shown, each frame paints a black prompt and
        // returns before any state update, until the player taps anywhere or presses fire.
        if (state != -1 && !TextUtil.isCanvasShown(instance)) {
            pendingNotify = true;
            screenGraphics.setClip(0, 0, getWidth(), getHeight());
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            // Font 3 and a text set are loaded here if nothing has loaded them yet; the saved
            // language is used only when flag 1 records that one was chosen, else text set 0.
            if (!TextUtil.isLoaded(3)) {
                TextUtil.load(3);
            }
            if (!TextUtil.hasTextSet()) {
                ensureRecord();
                if (SaveStore.hasFlag(saveStore, 1)) {
                    TextUtil.selectTextSet(language);
                } else {
                    TextUtil.selectTextSet(0);
                }
            }
            TextUtil.setFont(3);
            int iconIndex = 31;
            if (pointerEvents) {
                iconIndex = 32;
            }
            TextUtil.drawText(TextUtil.getText(iconIndex), screenGraphics, getWidth(), getWidth() / 2, getHeight() / 2, 3);
            if (!isPointerReleasedIn(0, 0, getWidth(), getHeight())) {
                if (!isFirePressed()) {
                    return;
                }
            }
            state = -1;
        }
        if (pendingNotify) {
            pendingNotify = false;
            showNotify();
        }
        // The update runs every frame, but drawing waits until the state's setup has moved
        // stateTick above 512.
        updateState();
        if (stateTick > 512) {
            drawState(screenGraphics);
        }
    }

    /**
     * Paints the current state onto the given graphics. The two arguments to handleArrows choose
     * which bottom corner arrows appear and in which style: (0, -1) shows only the right select
     * arrow, (0, 1) shows both, (1, -1) only the left back arrow, and (-1, 2) only the right arrow
     * in another style.
     */
    public final static void drawState(Graphics graphics) {
        switch (state) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                ListMenu.paint(menuFrameA, graphics);
                TextUtil.setFont(1);
                // Limits the title's repaint to a band two font heights tall at the top of the
                // screen.
                TextUtil.setClip(graphics, 0, 0, 240, TextUtil.getFontHeight() * 2);
                TextUtil.drawText(TextUtil.getText(24), graphics, 240, 120, TextUtil.getFontHeight(), 3);
                // The language menu shows its back arrow only when opened from options, since back
                // in handleInputs works for state 1 only then.
                if (prevState == 6) {
                    handleArrows(graphics, 0, 1);
                    break;
                }
                handleArrows(graphics, 0, -1);
                break;
            case 2:
                ListMenu.paint(menuFrameB, graphics);
                TextUtil.setFont(1);
                TextUtil.setClip(graphics, 0, 0, 240, TextUtil.getFontHeight() * 2);
                TextUtil.drawText(TextUtil.getText(25), graphics, 240, 120, TextUtil.getFontHeight(), 3);
                handleArrows(graphics, 0, -1);
                break;
            case 3:
                drawSplash(graphics);
                break;
            case 4:
                ListMenu.paint(levelMenuFrame, graphics);
                handleArrows(graphics, 0, -1);
                break;
            case 6:
                ListMenu.paint(optionsFrame, graphics);
                handleArrows(graphics, 0, 1);
                break;
            case 7:
                drawHint(graphics);
                break;
            case 8:
                TextUtil.setClip(graphics, 0, 0, 240, 320);
                ListMenu.paint(pauseMenu, graphics);
                break;
            case 9:
                // The loading state draws over titleImage, which callers set just before starting
                // a transition.
                drawLoading(graphics, titleImage);
                break;
            case 10:
                drawQuiz();
                handleArrows(graphics, -1, 2);
                break;
            case 11:
                drawAbout(graphics);
                break;
            case 12:
                ListMenu.paint(playMenu, graphics);
                handleArrows(graphics, 0, 1);
                break;
            case 13:
                drawBoard(graphics);
                handleArrows(graphics, -1, 2);
                break;
            case 14:
                ListMenu.paint(exitMenu, graphics);
                TextUtil.setFont(1);
                TextUtil.setClip(graphics, 0, 0, 240, 320);
                TextUtil.drawText(TextUtil.getText(33), graphics, 240, 120, TextUtil.getFontHeight(), 17);
                handleArrows(graphics, 0, 1);
                break;
            case 15:
                ListMenu.paint(newGameMenu, graphics);
                TextUtil.setFont(1);
                TextUtil.setClip(graphics, 0, 0, 240, 320);
                TextUtil.drawText(TextUtil.getText(34), graphics, 240, 120, TextUtil.getFontHeight(), 17);
                handleArrows(graphics, 0, 1);
                break;
            case 16:
                drawWheel();
                handleArrows(graphics, -1, 2);
                break;
            case 17: {
                TextUtil.setFont(1);
                TextUtil.setClip(graphics, 0, 0, 240, 320);
                // Text 42 passes through TextUtil.format twice with the same score; the last
                // argument 17 equals the MIDP TOP | HCENTER anchor value, and 33 below equals
                // BOTTOM | HCENTER.
                TextUtil.drawText(TextUtil.format(TextUtil.format(TextUtil.getText(42), "" + recordScore),
                        "" + recordScore), graphics, 240, 120, TextUtil.getFontHeight(), 17);
                // Bottom prompt: string 16 on touch devices, 15 otherwise, placed one line height
                // above the screen bottom.
                String text = TextUtil.strings[15];
                if (pointerEvents) {
                    text = TextUtil.strings[16];
                }
                TextUtil.drawString(graphics, text, 240, 120, 320 - TextUtil.getLineHeight(0), 33);
                break;
            }
            case 18: {
                TextUtil.setFont(1);
                TextUtil.setClip(graphics, 0, 0, 240, 320);
                TextUtil.drawText(TextUtil.getText(35), graphics, 240, 120, TextUtil.getFontHeight(), 17);
                String text = TextUtil.strings[15];
                if (pointerEvents) {
                    text = TextUtil.strings[16];
                }
                TextUtil.drawString(graphics, text, 240, 120, 320 - TextUtil.getLineHeight(0), 33);
                break;
            }
        }
    }

    /**
     * Advances the current state by one frame. Each case runs its setup once, when stateTick is 0
     * on entry or 512 on return, sets 513, and then does its per-frame input or animation work;
     * Sound.update runs after every case.
     */
    public final static void updateState() {
        switch (state) {
            case 0:
                if (stateTick == 0) {
                    stateTick = 513;
                    startIntro();
                    // Computed only once for the program's life: the logo's width centers the
                    // shared menu origin. A logo 180 wide gives x = (240 - 180) / 2 = 30.
                    if (layoutXY == null) {
                        layoutXY = TextUtil.createPoint();
                        Sprite logo = new Sprite();
                        BaseCanvas.openPack("/1");
                        logo.load(BaseCanvas.readEntry(3), 0);
                        BaseCanvas.closePack();
                        layoutXY[0] = (240 - logo.getFrameWidth(0)) / 2;
                        layoutXY[1] = 106;
                        menuPosB[0] = layoutXY[0];
                        menuPosA[0] = layoutXY[0];
                    }
                }
                updateIntro();
                break;
            case 1:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    stopIntro();
                    // The language menu is rebuilt on every entry and return; stopIntro frees the
                    // intro if it is still held.
                    menuFrameA = new ListMenu(layoutXY, menuPosC, 4, menuOrder, 3);
                    ListMenu.setBackground(menuFrameA, backgroundImage);
                    ListMenu.paintBackground(menuFrameA, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(menuFrameA);
                handleInputs();
                break;
            case 2:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    menuFrameB = new ListMenu(layoutXY, menuPosD, 4, menuOrder, 3);
                    ListMenu.setBackground(menuFrameB, backgroundImage);
                    ListMenu.paintBackground(menuFrameB, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(menuFrameB);
                handleInputs();
                break;
            case 3:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    // The splash backdrop is pack entry 15 when startSplash found one, else the
                    // title image; it draws through menuFrameB, built by the sound menu that leads
                    // here.
                    if (recordImage != null) {
                        ListMenu.setBackground(menuFrameB, recordImage);
                        ListMenu.paintBackground(menuFrameB, screenGraphics, 0);
                    } else {
                        ListMenu.setBackground(menuFrameB, backgroundImage);
                        ListMenu.paintBackground(menuFrameB, screenGraphics, 0);
                    }
                }
                updateSplash();
                break;
            case 4:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    levelMenuFrame = new ListMenu(layoutXY, levelItems, 6, menuOrder, 3);
                    ListMenu.setBackground(levelMenuFrame, backgroundImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 0);
                    // The main menu records the current background as mapImage, which the quiz,
                    // wheel and board later paint behind themselves.
                    mapImage = backgroundImage;
                    loadArrowImages();
                }
                ListMenu.handleInput(levelMenuFrame);
                handleInputs();
                break;
            case 5:
                state = -1;
                break;
            case 6:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    optionsFrame = new ListMenu(layoutXY, pageRows, 4, menuOrder, 3);
                    ListMenu.setBackground(optionsFrame, backgroundImage);
                    ListMenu.paintBackground(optionsFrame, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(optionsFrame);
                handleInputs();
                break;
            case 7:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    setupHint();
                    // The help page draws on the options menu's background, so optionsFrame must
                    // already exist; this state is reached from options.
                    ListMenu.setBackground(optionsFrame, backgroundImage);
                    ListMenu.paintBackground(optionsFrame, screenGraphics, 0);
                }
                updateHint();
                break;
            case 8:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    // The pause backdrop is loaded once and kept for later pauses.
                    if (helpImage == null) {
                        helpImage = new Sprite();
                        BaseCanvas.openPack("/1");
                        helpImage.load(BaseCanvas.readEntry(2), 0);
                        BaseCanvas.closePack();
                    }
                    pauseMenu = new ListMenu(layoutXY, buttonIndices, 4, menuOrder, 3);
                    ListMenu.setBackground(pauseMenu, helpImage);
                    ListMenu.paintBackground(pauseMenu, screenGraphics, 0);
                }
                ListMenu.handleInput(pauseMenu);
                break;
            case 9:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                }
                updateLoading();
                break;
            case 10:
                // A fresh entry starts a new question; a return from pause only repaints, so the
                // current question and the marks already given stay.
                if (stateTick == 0) {
                    stateTick = 513;
                    startQuestion();
                    TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    ListMenu.setBackground(levelMenuFrame, mapImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 1);
                    loadArrowImages();
                } else if (stateTick == 512) {
                    stateTick = 513;
                    TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    ListMenu.setBackground(levelMenuFrame, mapImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 1);
                    loadArrowImages();
                }
                handleInputs();
                updateQuestion();
                break;
            case 11:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    startAbout();
                    ListMenu.paintBackground(optionsFrame, screenGraphics, 0);
                }
                updateAbout();
                break;
            case 12:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    // Entering the play menu clears this round's marks; flag 4, set once a game
                    // has been started, decides between the two-entry and the one-entry list.
                    answerMarks = new byte[9];
                    ensureRecord();
                    int[] menuItems = hiddenIdx;
                    if (!SaveStore.hasFlag(saveStore, 4)) {
                        menuItems = hiddenRow;
                    }
                    playMenu = new ListMenu(layoutXY, menuItems, 4, menuOrder, 3);
                    ListMenu.setBackground(playMenu, backgroundImage);
                    ListMenu.paintBackground(playMenu, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(playMenu);
                handleInputs();
                break;
            case 13:
                // First entry draws the background and every board piece; a return from pause
                // first turns mapActive back on, since resume cleared it, then repaints the same
                // way.
                if (stateTick == 0) {
                    stateTick = 513;
                    drawBoardBg(screenGraphics);
                    loadArrowImages();
                    board.drawAll(screenGraphics);
                } else if (stateTick == 512) {
                    stateTick = 513;
                    mapActive = true;
                    drawBoardBg(screenGraphics);
                    setBoardFlag();
                    loadArrowImages();
                    board.drawAll(screenGraphics);
                }
                handleInputs();
                updateBoard();
                if (state == 10) {
                    noOpTick();
                }
                break;
            case 14:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    exitMenu = new ListMenu(menuPosB, confirmIdx, 4, menuOrder, 3);
                    ListMenu.setBackground(exitMenu, backgroundImage);
                    ListMenu.paintBackground(exitMenu, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(exitMenu);
                handleInputs();
                break;
            case 15:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    newGameMenu = new ListMenu(menuPosB, newGameItems, 4, menuOrder, 3);
                    ListMenu.setBackground(newGameMenu, backgroundImage);
                    ListMenu.paintBackground(newGameMenu, screenGraphics, 0);
                    loadArrowImages();
                }
                ListMenu.handleInput(newGameMenu);
                handleInputs();
                break;
            case 16:
                // As with the quiz, only a fresh entry restarts the wheel; a return from pause
                // repaints the map background and keeps the wheel where it was.
                if (stateTick == 0) {
                    stateTick = 513;
                    startWheel();
                    TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    ListMenu.setBackground(levelMenuFrame, mapImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 1);
                    loadArrowImages();
                } else if (stateTick == 512) {
                    stateTick = 513;
                    TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
                    ListMenu.setBackground(levelMenuFrame, mapImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 1);
                    loadArrowImages();
                }
                handleInputs();
                updateWheel();
                break;
            case 17:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    ListMenu.setBackground(levelMenuFrame, backgroundImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 0);
                    TextUtil.startEffect(10, 0, 1);
                    // The score is taken from answerMarks once on entry, before any key can leave
                    // the screen.
                    recordScore = countRightAnswers();
                }
                // Any key or fire goes to loading state 9 with the map as backdrop;
                // startTransition then sends it on to board state 13 through loading script 4.
                if (!isFirePressed()) {
                    if (!isAnyKeyPressed()) {
                        break;
                    }
                }
                clearKeys();
                clearPointer();
                setState(9);
                titleImage = mapImage;
                startTransition(13, 4, null, 1);
                break;
            case 18:
                if (stateTick == 0 || stateTick == 512) {
                    stateTick = 513;
                    ListMenu.setBackground(levelMenuFrame, backgroundImage);
                    ListMenu.paintBackground(levelMenuFrame, screenGraphics, 0);
                    TextUtil.startEffect(10, 0, 1);
                }
                // Any key returns to the main menu; leaving state 18 frees the board in
                // leaveState.
                if (!isFirePressed()) {
                    if (!isAnyKeyPressed()) {
                        break;
                    }
                }
                clearKeys();
                clearPointer();
                setState(4);
                break;
        }
        Sound.update();
    }

    /**
     * Order matters: input is cleared so the key that caused the switch does not act in the new
     * state, leaveState runs while state still names the old state, and prevState is taken before
     * state is overwritten.
     */
    public final static void setState(int newState) {
        BaseCanvas.clearKeys();
        BaseCanvas.clearPointer();
        leaveState(newState);
        stateTick = 0;
        prevState = state;
        state = newState;
    }

    /**
     * Returns to prevState with stateTick 512, set after setState has zeroed it, so the target
     * repaints without rerunning its full setup. Options always go back to the main menu 4.
     * Example: pausing the board gives state 8 with prevState 13; resume calls this and lands in
     * 13 with stateTick 512.
     */
    private final static void restoreState() {
        if (state == 6) {
            prevState = 4;
        }
        setState(prevState);
        stateTick = 512;
    }

    // Releases what the current state holds before switching to the next one.
    private final static void leaveState(int next) {
        switch (state) {
            // Leaving the intro loads pack entry 4 as the shared title, background and map image,
            // then picks the next menu: with flag 1 saved, the saved language is applied and the
            // sound menu 2 follows; otherwise the record is reset and the language menu 1 follows.
            // Loading script 1 runs first in state 9, which updateIntro has just entered.
            case 0: {
                stopIntro();
                titleImage = new Sprite();
                BaseCanvas.openPack("/1");
                titleImage.load(BaseCanvas.readEntry(4), 0);
                BaseCanvas.closePack();
                backgroundImage = titleImage;
                mapImage = titleImage;
                int menu = 2;
                ensureRecord();
                if (SaveStore.hasFlag(saveStore, 1)) {
                    TextUtil.selectTextSet(language);
                } else {
                    resetRecord();
                    menu = 1;
                }
                startTransition(menu, 1, null, 1);
                break;
            }
            case 3:
                stopSplash();
                break;
            case 8:
                // Quitting from the pause menu to the main menu frees whatever was paused: the
                // board for state 13, or the quiz and wheel for states 10 and 16.
                if (next == 4 && prevState == 13) {
                    resetBoard();
                }
                if (next == 4 && (prevState == 16 || prevState == 10)) {
                    clearQuiz();
                    clearWheel();
                }
                break;
            case 18:
                resetBoard();
                break;
        }
    }

    /**
     * Loads pack entry 0 as the logo, centers it horizontally and places it a third of the
     * leftover height down; a logo 80 tall sits at y = (320 - 80) / 3 = 80. The start time feeds
     * the minimum display time in updateIntro.
     */
    private final static void startIntro() {
        introStartMillis = System.currentTimeMillis();
        introDirty = true;
        Sprite logo = new Sprite();
        BaseCanvas.openPack("/1");
        logo.load(BaseCanvas.readEntry(0), 0);
        BaseCanvas.closePack();
        logo.setOffset(0, 0);
        introAnim = new Animation(0);
        introAnim.setSprite(logo);
        introAnim.setPosition((240 - logo.getFrameWidth(0)) / 2, (320 - logo.getFrameHeight(0)) / 3);
        introAnim.play(0, 1);
        TextUtil.selectTextSet(language);
        introReady = true;
    }

    private final static void stopIntro() {
        introReady = false;
        introAnim = null;
        TextUtil.freeMemory();
    }

    private final static void drawIntro(Graphics graphics) {
        if (!introReady) return;
        // Repaints only after updateIntro has advanced the animation, on a white (0xFFFFFF)
        // background.
        if (!introDirty) return;
        introDirty = false;
        TextUtil.setClip(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        introAnim.draw();
    }

    private final static void updateIntro() {
        if (!introReady) return;
        introAnim.update();
        introDirty = true;
        // The intro lasts at least 3000 ms and until its animation finishes, whichever is later;
        // setState(9) then runs leaveState's intro case, which starts the loading transition.
        if (System.currentTimeMillis() >= introStartMillis + 3000L && introAnim.isFinished()) {
            setState(9);
        }
    }

    /**
     * Arms the loading state: returnTo is the state entered when loading ends, stage picks the
     * loading script and dir picks the animation. transitionDir must be set before
     * buildTransitionAnim, which reads it; when dir is not 1 the anim argument is replaced by the
     * built one.
     */
    private final static void startTransition(int returnTo, int stage, Animation anim, int dir) {
        returnState = returnTo;
        prevTransitionAnim = anim;
        transitionDir = dir;
        buildTransitionAnim(transitionDir);
        transitionStage = stage;
        transitionFirst = true;
        transitionActive = true;
        stageTimer = 0;
    }

    /**
     * Builds the transition animation from the pack entry numbered by frameIndex, centered on
     * screen; startTransition passes transitionDir, so dir 1 reads entry 1.
     */
    private final static void buildTransitionAnim(int frameIndex) {
        Sprite sprite = new Sprite();
        BaseCanvas.openPack("/1");
        sprite.load(BaseCanvas.readEntry(frameIndex), 0);
        BaseCanvas.closePack();
        sprite.configure(0, 0, -1, 0);
        Animation anim = new Animation(0);
        anim.setSprite(sprite);
        anim.setPosition(120 - sprite.getFrameWidth(0) / 2, (320 - sprite.getFrameHeight(0)) / 2);
        if (transitionDir == 1) {
            curTransitionAnim = anim;
            curTransitionAnim.play(0, 1);
        } else {
            prevTransitionAnim = anim;
            prevTransitionAnim.play(0, -1);
        }
    }

    /**
     * Draws whichever animation transitionDir selects, first over the backdrop sprite and then on
     * its own.
     */
    private final static void drawTransition(Graphics graphics, Sprite sprite) {
        Animation current = curTransitionAnim;
        if (transitionDir != 1) {
            current = prevTransitionAnim;
        }
        if (current != null) {
            current.drawOver(graphics, sprite);
            current.draw();
        }
    }

    private final static void updateTransition() {
        Animation current = curTransitionAnim;
        if (transitionDir != 1) {
            current = prevTransitionAnim;
        }
        if (current != null) {
            current.update();
        }
    }

    private final static void drawLoading(Graphics graphics, Sprite sprite) {
        if (!transitionActive) return;
        // The backdrop and caption paint once; later frames redraw only the animation. With no
        // backdrop sprite the screen is filled white and the clip narrowed to one font row at y
        // 80, and the caption falls back to a fixed word when language is -1.
        if (transitionFirst) {
            if (sprite == null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                TextUtil.setFont(0);
                TextUtil.setClip(graphics, 0, 80, 240, TextUtil.getFontHeight());
            } else {
                sprite.draw(graphics, 0, 0, 0, 0);
            }
            String text = "Loading";
            TextUtil.setFont(1);
            if (language != -1) {
                text = TextUtil.getText(18);
            }
            TextUtil.drawText(text, graphics, 240, 120, 53, 17);
            transitionFirst = false;
        }
        drawTransition(graphics, sprite);
    }

    private final static void updateLoading() {
        if (!transitionActive) return;
        switch (transitionStage) {
            // Script 1 moves stageTimer through bands, one step per frame: 0 loads fonts 0 and 1
            // and moves to 20, 20 loads font 2 and moves to 30, 30 opens the sound pack and moves
            // to 50, and 50 loads font 3, starts the splash and moves to 70, which the next check
            // lifts to 100 in the same call. Loading thus ends after four frames.
            case 1:
                if (0 <= stageTimer && stageTimer < 20) {
                    if (!TextUtil.isLoaded(0)) {
                        TextUtil.load(0);
                    }
                    if (!TextUtil.isLoaded(1)) {
                        TextUtil.load(1);
                    }
                    stageTimer += 20;
                    break;
                }
                if (20 <= stageTimer && stageTimer < 30) {
                    if (!TextUtil.isLoaded(2)) {
                        TextUtil.load(2);
                    }
                    stageTimer += 10;
                    break;
                }
                if (30 <= stageTimer && stageTimer < 40) {
                    try {
                        openSoundPack("/0");
                        Sound.init(6);
                        Sound.load("/6", 0);
                        Sound.load("/6", 1);
                        Sound.load("/6", 2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    stageTimer += 20;
                    break;
                }
                if (40 <= stageTimer && stageTimer < 60) {
                    if (!TextUtil.isLoaded(3)) {
                        TextUtil.load(3);
                    }
                    startSplash();
                    stageTimer += 20;
                }
                if (60 <= stageTimer && stageTimer < 100) {
                    stageTimer = 100;
                }
                break;
            case 4:
                // Script 4 calls loadStage with 0, 10, ... 90 on ten consecutive frames, reaching
                // 100.
                loadStage(stageTimer);
                stageTimer += 10;
                break;
        }
        // Forward transitions also wait for their animation to finish; others leave as soon as
        // loading reaches 100. Dropping titleImage releases the backdrop before the next state
        // starts.
        if (transitionDir == 1 && stageTimer >= 100 && curTransitionAnim != null && curTransitionAnim.isFinished()) {
            titleImage = null;
            setState(returnState);
            return;
        }
        if (transitionDir != 1 && stageTimer >= 100) {
            titleImage = null;
            setState(returnState);
            return;
        }
        updateTransition();
    }

    private final static void startSplash() {
        // Pack entry 15 is optional: a null or out-of-range entry leaves a sprite with no frames,
        // which is dropped so state 3 falls back to the title image.
        recordImage = new Sprite();
        BaseCanvas.openPack("/1");
        try {
            byte[] bytes = BaseCanvas.readEntry(15);
            if (bytes != null) {
                recordImage.load(bytes, 0);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        if (recordImage.getFrameCount() == 0) {
            recordImage = null;
        }
        BaseCanvas.closePack();
        Sprite sprite = new Sprite();
        BaseCanvas.openPack("/1");
        sprite.load(readEntry(14), 0);
        closePack();
        // Splash animation from entry 14, centered and held on frame 0.
        splashAnim = new Animation(6);
        splashAnim.setSprite(sprite);
        splashAnim.setPosition((240 - sprite.getFrameWidth(0)) / 2, (320 - sprite.getFrameHeight(0)) / 2);
        splashAnim.setFrame(0);
        TextUtil.startEffect(10, 0, 1);
        splashActive = true;
        splashDirty = true;
    }

    private final static void stopSplash() {
        splashActive = false;
        splashAnim = null;
        recordImage = null;
        TextUtil.freeMemory();
    }

    private final static void drawSplash(Graphics graphics) {
        if (!splashActive) return;
        TextUtil.setClip(graphics, 0, 0, 240, 320);
        if (splashDirty) {
            splashAnim.update();
            splashAnim.draw();
        }
        splashDirty = true;
        String text = TextUtil.strings[15];
        if (pointerEvents) {
            text = TextUtil.strings[16];
        }
        // Prompt anchored by its bottom center just above the screen bottom.
        TextUtil.drawString(graphics, text, 240, 120, getScreenHeight() - TextUtil.getLineHeight(0) / 8, 33);
    }

    private final static void updateSplash() {
        if (!splashActive) return;
        // Any key or fire leaves for the main menu.
        if (isFirePressed() || isAnyKeyPressed()) {
            setState(4);
            clearKeys();
            clearPointer();
        }
    }

    /**
     * Acts on the main menu's selected index: 0 opens the play menu and stops the current sound, 1
     * opens options, 2 the exit confirmation.
     */
    public final static void onMainMenuSelect() {
        switch (levelMenuFrame.selectedIndex) {
            case 0:
                setState(12);
                Sound.stop();
                break;
            case 1:
                setState(6);
                break;
            case 2:
                setState(14);
                break;
        }
    }

    /**
     * Passes sound and loops to Sound.play with the other arguments fixed.
     */
    public final static void playTone(int sound, int loops) {
        Sound.play(0, sound, loops, 100, 1);
    }

    /**
     * Index 0 turns sound off, index 1 turns it on and plays tone 0 then tone 1; either way the
     * splash follows.
     */
    public final static void onSoundSelect() {
        switch (menuFrameB.selectedIndex) {
            case 0:
                BaseCanvas.setSoundOn(false);
                setState(3);
                break;
            case 1:
                BaseCanvas.setSoundOn(true);
                playTone(0, 1);
                setState(3);
                playTone(1, 0);
                break;
        }
    }

    /**
     * Index 0 toggles sound: turning it on plays tone 1 as feedback, turning it off stops all
     * playback before the flag is cleared. Index 1 opens the language menu, 2 the text page of
     * state 7 and 3 that of state 11.
     */
    public final static void onOptionSelect() {
        switch (optionsFrame.selectedIndex) {
            case 0: {
                boolean on = !BaseCanvas.isSoundOn();
                if (on) {
                    BaseCanvas.setSoundOn(on);
                    playTone(1, 0);
                    break;
                }
                Sound.stop();
                Sound.stopAll();
                BaseCanvas.setSoundOn(on);
                break;
            }
            case 1:
                setState(1);
                break;
            case 2:
                setState(7);
                break;
            case 3:
                setState(11);
                break;
        }
    }

    /**
     * Stores the chosen index as the language and sets flag 1 so later starts skip the language
     * menu, then saves. When opened from options it returns there; on first run it moves on to the
     * sound menu.
     */
    public final static void onLanguageSelect() {
        language = menuFrameA.selectedIndex;
        SaveStore.setFlag(saveStore, 1);
        saveRecord();
        TextUtil.selectTextSet(language);
        if (prevState == 6) {
            setState(6);
        } else {
            setState(2);
        }
        TextUtil.selectTextSet(language);
    }

    /**
     * Resume clears mapActive before restoreState, so nothing draws until the board state's
     * repaint branch turns it back on. Quit copies mapImage into backgroundImage first, because
     * leaveState may then run resetBoard, which nulls mapImage.
     */
    public final static void onPauseSelect() {
        switch (pauseMenu.selectedIndex) {
            case 0:
                mapActive = false;
                restoreState();
                break;
            case 1:
                backgroundImage = mapImage;
                setState(4);
                break;
        }
    }

    /**
     * The one-entry list means no game was started yet, so its only item starts one. Otherwise
     * index 0 resumes: with flag 16, which loadStage sets when the board starts loading, it goes
     * straight to the board; without it the quiz restarts from the wheel with the score zeroed and
     * saved.
     */
    public final static void onPlaySelect() {
        if (ListMenu.getItems(playMenu) == hiddenRow) {
            startOrConfirmNewGame();
        } else {
            switch (playMenu.selectedIndex) {
                case 0:
                    if (SaveStore.hasFlag(saveStore, 16)) {
                        setState(9);
                        titleImage = mapImage;
                        startTransition(13, 4, null, 1);
                        break;
                    }
                    recordScore = 0;
                    saveRecord();
                    setState(16);
                    break;
                case 1:
                    startOrConfirmNewGame();
                    break;
            }
        }
    }

    /**
     * The first game sets flag 4 and goes straight to the wheel; after that the player must
     * confirm a restart in state 15.
     */
    private final static void startOrConfirmNewGame() {
        if (!SaveStore.hasFlag(saveStore, 4)) {
            SaveStore.setFlag(saveStore, 4);
            saveRecord();
            setState(16);
        } else {
            setState(15);
        }
    }

    /**
     * Confirming wipes the record down to what resetRecord keeps, clears the marks, sets flag 4
     * again and starts at the wheel.
     */
    public final static void onNewGameSelect() {
        switch (newGameMenu.selectedIndex) {
            case 0:
                restoreState();
                break;
            case 1:
                retryFlag = false;
                answerMarks = new byte[9];
                resetRecord();
                SaveStore.setFlag(saveStore, 4);
                saveRecord();
                setState(16);
                break;
        }
    }

    /**
     * Index 0 goes back to the main menu; index 1 moves to state 5, whose update sets state to -1.
     */
    public final static void onExitSelect() {
        switch (exitMenu.selectedIndex) {
            case 0:
                restoreState();
                break;
            case 1:
                setState(5);
                break;
        }
    }

    /**
     * Only records the result; updateQuestion consumes answerChosen on its next call.
     */
    public final static void onAnswerSelect() {
        answerChosen = true;
        if (KeyPicker.isRightAnswer(answerItems[answerMenu.selectedIndex])) {
            answerRight = true;
        } else {
            answerRight = false;
        }
    }

    private final static void clearHint() {
    }

    /**
     * Called by resetBoard to drop auxiliary board state and free text memory.
     */
    private final static void resetAux() {
        finishFlag = false;
        tempImage = null;
        TextUtil.freeMemory();
    }

    private final static void drawAux(Graphics graphics) {
        if (dirtyFlag && finishFlag) return;
    }

    private final static void skipAux() {
        if (!finishFlag) return;
    }

    private final static void noOpTick() {
    }

    /**
     * Loads the arrow sprite once, then on every call recomputes the corner squares from frame 6
     * and asks for a repaint. A 40 by 30 frame gives maxX = 200 and maxY = screen height - 30.
     * Setting arrowsReady is what lets handleInputs act, so the menu states call this in their
     * setup.
     */
    private final static void loadArrowImages() {
        if (arrowImage == null) {
            arrowImage = new Sprite();
            BaseCanvas.openPack("/1");
            arrowImage.load(BaseCanvas.readEntry(7), 0);
            BaseCanvas.closePack();
        }
        offsetX = arrowImage.getFrameWidth(6);
        offsetY = arrowImage.getFrameHeight(6);
        maxX = 240 - offsetX;
        maxY = getScreenHeight() - offsetY;
        redrawArrows = true;
        arrowsReady = true;
    }

    /**
     * Frames come in pairs with the pressed frame first: styles 0, 1 and 2 use frames 2/3, 4/5 and
     * 0/1 in both corners, while style 3 uses 6/7 on the left and 8/9 on the right. Any other
     * style falls back to frame 0.
     */
    private final static int arrowFrameIndex(boolean horizontal, boolean pressed) {
        if (horizontal) {
            switch (dirX) {
                case 0:
                    if (pressed) return 2;
                    return 3;
                case 1:
                    if (pressed) return 4;
                    return 5;
                case 2:
                    if (pressed) return 0;
                    return 1;
                case 3:
                    if (pressed) return 6;
                    return 7;
                default:
                    break;
            }
        } else {
            switch (dirY) {
                case 0:
                    if (pressed) return 2;
                    return 3;
                case 1:
                    if (pressed) return 4;
                    return 5;
                case 2:
                    if (pressed) return 0;
                    return 1;
                case 3:
                    if (pressed) return 8;
                    return 9;
                default:
                    break;
            }
        }
        return 0;
    }

    private final static void handleArrows(Graphics graphics, int dx, int dy) {
        // Turns the pair into corner styles. When the pair matches either pattern and dx is 0, the
        // values swap: (0, 1) gives left style 1 and right style 0, and (0, -1) gives left -1
        // (hidden) and right 0. Other pairs pass through unchanged, so (1, -1) leaves left 1 and
        // right hidden, and (-1, 2) left hidden and right 2.
        if ((dx == 1 || dx == -1) && (dy == 0 || dy == -1)
                || (dx == 0 || dx == -1) && (dy == 1 || dy == -1)) {
            if (dx == 0) {
                dirX = dy;
                dirY = dx;
            } else {
                dirX = dx;
                dirY = dy;
            }
        } else {
            dirX = dx;
            dirY = dy;
        }
        // The styles are stored every frame, but drawing happens only after something has set
        // redrawArrows.
        if (!redrawArrows || !arrowsReady) return;
        redrawArrows = false;
        TextUtil.setFont(0);
        if (dirX != -1) {
            TextUtil.setClip(graphics, 0, maxY, offsetX, offsetY);
            int frame = arrowFrameIndex(true, arrowHeldX);
            arrowImage.draw(graphics, frame, 0, maxY, 0);
        }
        if (dirY != -1) {
            TextUtil.setClip(graphics, maxX, maxY, offsetX, offsetY);
            int frame = arrowFrameIndex(false, arrowHeldY);
            arrowImage.draw(graphics, frame, maxX, maxY, 0);
        }
    }

    private final static void handleInputs() {
        // Needs arrowsReady, so a state reacts only after its setup has loaded the arrows. Binding
        // 19 goes back where the state allows it; binding 18 flags the current menu's
        // pendingSelect for ListMenu to act on, and in the quiz, board and wheel states opens the
        // pause menu. Keys are cleared afterwards so one press acts once.
        if (!arrowsReady) return;
        checkArrowPress();
        if (BaseCanvas.isKeyPressed(19)) {
            switch (state) {
                case 1:
                    // The language menu has no back target on first run.
                    if (prevState == 6) {
                        restoreState();
                    }
                    break;
                case 6:
                    restoreState();
                    break;
                case 7:
                    restoreState();
                    break;
                case 11:
                    restoreState();
                    break;
                // Back from the play menu and the exit confirmation leads to the main menu, and
                // from the new-game confirmation to the play menu.
                case 12:
                    setState(4);
                    break;
                case 14:
                    setState(4);
                    break;
                case 15:
                    setState(12);
                    break;
            }
            clearKeys();
        } else if (BaseCanvas.isKeyPressed(18)) {
            switch (state) {
                case 1:
                    menuFrameA.pendingSelect = true;
                    break;
                case 2:
                    menuFrameB.pendingSelect = true;
                    break;
                case 4:
                    levelMenuFrame.pendingSelect = true;
                    break;
                case 6:
                    optionsFrame.pendingSelect = true;
                    break;
                case 10:
                case 13:
                case 16:
                    setState(8);
                    break;
                case 12:
                    playMenu.pendingSelect = true;
                    break;
                case 14:
                    exitMenu.pendingSelect = true;
                    break;
                case 15:
                    newGameMenu.pendingSelect = true;
                    break;
            }
            clearKeys();
        }
    }

    // Turns taps on the on-screen soft key arrows into soft key releases.
    private final static void checkArrowPress() {
        if (dirX != -1) {
            // While a press is held on the left square its arrow shows pressed and the right
            // square is not checked this frame. A release inside it is replayed through
            // keyReleased as key -6, the same path the hardware key takes, and the pointer is
            // cleared so the release is not handled twice.
            if (isPointerPressedIn(0, maxY, offsetX, offsetY)) {
                arrowHeldX = true;
                arrowHeldY = false;
                redrawArrows = true;
                return;
            }
            arrowHeldX = false;
            arrowHeldY = false;
            redrawArrows = true;
            if (isPointerReleasedIn(0, maxY, offsetX, offsetY)) {
                arrowHeldX = false;
                arrowHeldY = false;
                redrawArrows = true;
                instance.keyReleased(-6);
                clearPointer();
                return;
            }
        }
        if (dirY != -1) {
            // The right square works the same way and sends key -7.
            if (isPointerPressedIn(maxX, maxY, offsetX, offsetY)) {
                arrowHeldX = false;
                arrowHeldY = true;
                redrawArrows = true;
            } else {
                arrowHeldX = false;
                arrowHeldY = false;
                redrawArrows = true;
            }
            if (isPointerReleasedIn(maxX, maxY, offsetX, offsetY)) {
                arrowHeldX = false;
                arrowHeldY = false;
                redrawArrows = true;
                instance.keyReleased(-7);
                clearPointer();
            }
        }
    }

    /**
     * Picks the page title and body, using string 30 for the body on touch devices, and wraps the
     * body to 192 pixels before the first draw.
     */
    private final static void setupHint() {
        helpVisible = true;
        if (prevState == 8) {
            msgOne = TextUtil.strings[2];
            msgTwo = TextUtil.strings[29];
        } else {
            msgOne = TextUtil.strings[2];
            msgTwo = TextUtil.strings[29];
        }
        if (pointerEvents) {
            msgTwo = TextUtil.strings[30];
        }
        TextUtil.prepareWrappedText(msgTwo, 192);
        loadArrowImages();
    }

    private final static void drawHint(Graphics graphics) {
        if (!helpVisible) return;
        TextUtil.setFont(0);
        // Title at y 5, wrapped body over the options background; only the left back arrow is
        // shown.
        TextUtil.drawText(msgOne, graphics, 240, 120, 5, 17);
        if (TextUtil.hasWrappedText()) {
            TextUtil.drawWrappedText(msgTwo, graphics, ListMenu.getBackground(optionsFrame), 0);
        }
        handleArrows(graphics, 1, -1);
    }

    private final static void updateHint() {
        if (!helpVisible) return;
        handleInputs();
    }

    private final static void startAbout() {
        tipVisible = true;
        loadArrowImages();
        // Wraps text 23 to 192 pixels; drawAbout draws text 22 above it as the title.
        TextUtil.prepareWrappedText(TextUtil.getText(23), 192);
    }

    private final static void drawAbout(Graphics graphics) {
        if (!tipVisible) return;
        TextUtil.setFont(0);
        TextUtil.drawText(TextUtil.getText(22), graphics, 240, 120, 5, 17);
        if (TextUtil.hasWrappedText()) {
            TextUtil.drawWrappedText(TextUtil.prepareText(TextUtil.getText(23)), graphics, ListMenu.getBackground(optionsFrame), 0);
        }
        handleArrows(graphics, 1, -1);
    }

    private final static void updateAbout() {
        if (!tipVisible) return;
        handleInputs();
    }

    /**
     * bonusChoice restarts at 0 on every entry, but the sprites load only once and are kept across
     * rounds until clearWheel. The wheel is centered horizontally and placed a quarter of the
     * leftover height down: bounds of 200 by 160 give (20, 40). The confirm button sits
     * bottom-centered just above the arrow row, at y = 320 - its height - offsetY.
     */
    private final static void startWheel() {
        bonusChoice = 0;
        if (bonusAnim != null) return;
        Sprite sprite = new Sprite();
        BaseCanvas.openPack("/1");
        sprite.load(BaseCanvas.readEntry(12), 0);
        BaseCanvas.closePack();
        bonusAnim = new Animation(6);
        bonusAnim.setSprite(sprite);
        bonusBounds = TextUtil.createRect();
        sprite.getBounds(bonusBounds, 0, 0, 0, 0, 0);
        bonusAnim.setFrame(0);
        bonusAnim.setPosition((240 - bonusBounds[2]) / 2, (320 - bonusBounds[3]) / 4);
        bonusIcon = new Sprite();
        BaseCanvas.openPack("/1");
        bonusIcon.load(BaseCanvas.readEntry(13), 0);
        BaseCanvas.closePack();
        bonusW = bonusIcon.getFrameWidth(0);
        bonusH = bonusIcon.getFrameHeight(0);
        bonusX = (240 - bonusW) / 2;
        bonusY = 320 - bonusH - offsetY;
        bonusHover = 0;
        bonusDone = false;
        bonusVisible = true;
    }

    private final static void updateWheel() {
        // While hidden or spinning, input is discarded. Once a spin ends the wheel resets to frame
        // 0 and the quiz state 10 takes over.
        if (!bonusVisible || bonusDone && !bonusAnim.isFinished()) {
            clearKeys();
            clearPointer();
            return;
        }
        if (bonusDone && bonusAnim.isFinished()) {
            bonusDone = false;
            bonusAnim.setFrame(0);
            setState(10);
        }
        if (isPointerPressedIn(bonusX, bonusY, bonusW, bonusH)) {
            bonusHover = 1;
        } else {
            bonusHover = 0;
        }
        // Fire, or a release on the button, confirms the segment now shown: KeyPicker gets it as
        // the question group, and the wheel plays sequence bonusChoice + 1 with tone 2.
        if (isFirePressed() || isPointerReleasedIn(bonusX, bonusY, bonusW, bonusH)) {
            clearKeys();
            clearPointer();
            KeyPicker.setGroup(bonusChoice);
            bonusAnim.play(bonusChoice + 1, 2);
            playTone(2, 1);
            bonusDone = true;
        }
    }

    private final static void drawWheel() {
        if (!bonusVisible) return;
        // The map background is repainted only before a choice; during the spin only the wheel
        // redraws. bonusChoice follows the frame on screen, so the confirmed segment is the
        // visible one, and its label, text 36 + bonusChoice, sits just above the wheel.
        if (!bonusDone) {
            ListMenu.paintBackground(levelMenuFrame, screenGraphics, 1);
        }
        bonusAnim.update();
        bonusAnim.draw();
        bonusChoice = bonusAnim.getFrame();
        if (!bonusDone) {
            TextUtil.setFont(1);
            TextUtil.drawText(TextUtil.getText(36 + bonusChoice), screenGraphics, 240, 120, bonusAnim.y - TextUtil.getFontHeight() / 4, 33);
        }
        bonusIcon.draw(screenGraphics, bonusHover, bonusX, bonusY, 0);
    }

    private final static void clearWheel() {
        bonusAnim = null;
        bonusBounds = null;
        bonusIcon = null;
        bonusVisible = false;
    }

    private final static void setBoardFlag() {
        levelActive = true;
    }

    // Loads the puzzle step by step; each call handles one band of ten progress units.
    public final static void loadStage(int stage) {
        // Band 0 drops the quiz and wheel and saves flag 16, so a later resume from the play menu
        // comes straight back to this board.
        if (stage < 10) {
            clearQuiz();
            clearWheel();
            SaveStore.setFlag(saveStore, 16);
            saveRecord();
            return;
        }
        // Band 10 loads the board sprites from entries 5 and 6 unless a board animation is still
        // held. Both coordinates center frame 0 by its height: a height of 200 with offsetY 30
        // gives x = (240 - 200) / 2 - 1 = 19 and y = (320 - 30 - 200) / 2 = 45.
        if (stage >= 10 && stage < 20) {
            levelActive = true;
            if (boardAnim == null) {
                levelMapImg = new Sprite();
                levelLineImg = new Sprite();
                BaseCanvas.openPack("/1");
                levelMapImg.load(BaseCanvas.readEntry(5), 0);
                levelLineImg.load(BaseCanvas.readEntry(6), 0);
                BaseCanvas.closePack();
                boardX = (240 - levelMapImg.getFrameHeight(0)) / 2 - 1;
                boardY = (320 - offsetY - levelMapImg.getFrameHeight(0)) / 2;
                boardAnim = new Animation(3);
                boardAnim.setSprite(levelMapImg);
                boardAnim.setPosition(boardX, boardY);
            } else {
                levelMapImg = boardAnim.getSprite();
            }
            clearHint();
            return;
        }
        // Band 20 builds the 4x4 board with sizes read from frames 1, 7 and 8 of the board sprite.
        if (stage >= 20 && stage < 30) {
            int cellSize = levelMapImg.getFrameHeight(8);
            int sizeMid = levelMapImg.getFrameHeight(7);
            int sizeLarge = levelMapImg.getFrameHeight(1);
            board = new Board(boardX, boardY, sizeLarge, sizeLarge, new byte[4][4], 18, boardAnim, 0, sizeMid, sizeMid, cellSize, cellSize);
            return;
        }
        // Band 30 picks pack entry 10 for the piece sprite once flag 8, set when a board is
        // solved, is saved, and entry 9 otherwise.
        if (stage >= 30 && stage < 40) {
            boardImage = new Sprite();
            BaseCanvas.openPack("/1");
            boardImage.load(BaseCanvas.readEntry(9 + (SaveStore.hasFlag(saveStore, 8) ? 1 : 0)), 0);
            BaseCanvas.closePack();
            return;
        }
        // Band 40 fills 17 piece images, ids 0 to 16, from pack /2.
        if (stage >= 40 && stage < 50) {
            BaseCanvas.openPack("/2");
            for (int tile = 0; tile < 17; tile++) {
                boardImage.setImage(tile, BaseCanvas.readEntry(tile));
            }
            BaseCanvas.closePack();
            boardImage.setImageIndex(-1);
            return;
        }
        // Band 50 keeps the first recordScore ids in order and sets the rest aside for shuffling.
        // With recordScore 3, fixedOrder is [0, 1, 2] and unlockedOrder is [3, 4, ..., 15], 13
        // ids.
        if (stage >= 50 && stage < 60) {
            if (recordScore > 0) {
                fixedOrder = new int[recordScore];
                for (int idx = 0; idx < fixedOrder.length; idx++) {
                    fixedOrder[idx] = idx;
                }
                extraPieces = new Animation[recordScore];
            }
            unlockedOrder = new int[16 - recordScore];
            for (int idx = 0; idx < unlockedOrder.length; idx++) {
                unlockedOrder[idx] = idx + recordScore;
            }
            return;
        }
        // Band 60 bumps the last unlocked id by one to make the blank, 15 becoming 16, so id 15 is
        // left out of the board; the unlocked ids are then shuffled three times.
        if (stage >= 60 && stage < 70) {
            unlockedOrder[unlockedOrder.length - 1]++;
            lastUnlocked = unlockedOrder[unlockedOrder.length - 1];
            TextUtil.shuffle(unlockedOrder);
            TextUtil.shuffle(unlockedOrder);
            TextUtil.shuffle(unlockedOrder);
            return;
        }
        // Band 70 creates the 16 pieces in row-major cell order, each with its id from drawOrder,
        // and flags the one whose id equals lastUnlocked as the blank.
        if (stage >= 70 && stage < 80) {
            if (fixedOrder != null) {
                drawOrder = TextUtil.concatInts(fixedOrder, unlockedOrder);
            } else {
                drawOrder = unlockedOrder;
            }
            int idx = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    Animation piece = new Animation(2, board, row, col, drawOrder[idx]);
                    if (drawOrder[idx] == lastUnlocked) {
                        piece.isBlank = true;
                    }
                    idx++;
                    piece.setSprite(boardImage);
                }
            }
            return;
        }
        // Band 80 adds the player cursor and the hidden selection marker, then places one line
        // animation per leading cell, four to a row: with recordScore 6 they take x indexes 0, 1,
        // 2, 3, 0, 1 on y indexes 0, 0, 0, 0, 1, 1.
        if (stage >= 80 && stage < 90) {
            playerPiece = new Animation(4, board, 0, 0, 0);
            playerPiece.setSprite(levelMapImg);
            playerPiece.play(0, -1);
            cursorPiece = new Animation(5, board, 0, 0, 0);
            cursorPiece.setSprite(levelMapImg);
            cursorPiece.visible = false;
            cursorPiece.play(1, -1);
            if (extraPieces != null) {
                int idx = 0;
                int row = 0;
                for (int col = 0; col < extraPieces.length; col++) {
                    extraPieces[col] = new Animation(6);
                    extraPieces[col].setSprite(levelLineImg);
                    extraPieces[col].setPosition(board.cellX(row), board.cellY(idx));
                    if (++row >= 4) {
                        row = 0;
                        idx++;
                    }
                    extraPieces[col].play(0, -1);
                }
            }
            levelLineImg = null;
            return;
        }
        // Band 90 centers preview frames 26 and 27 above the arrow row and frees the build-time
        // sprites and orders.
        if (stage >= 90 && stage < 100) {
            selectedPiece = null;
            targetPiece = null;
            pieceX1 = (240 - boardImage.getFrameHeight(26)) / 2;
            pieceY1 = (320 - offsetY - boardImage.getFrameHeight(26)) / 2;
            pieceX2 = (240 - boardImage.getFrameHeight(27)) / 2;
            pieceY2 = (320 - offsetY - boardImage.getFrameHeight(27)) / 2;
            levelMapImg = null;
            levelLineImg = null;
            fixedOrder = null;
            drawOrder = null;
            unlockedOrder = null;
            lastUnlocked = 0;
        }
        // Reached only from band 90 onward: resets the phase timer and starts the preview phase
        // with the board active.
        moveStartMillis = 0L;
        boardShowing = true;
        mapActive = true;
    }

    /**
     * Frees every board object; board must still be non-null because release is called on it. Runs
     * when leaving the solved screen or quitting a paused board.
     */
    public final static void resetBoard() {
        mapActive = false;
        mapImage = null;
        resetAux();
        playerPiece = null;
        cursorPiece = null;
        selectedPiece = null;
        targetPiece = null;
        board.release();
        board = null;
        boardImage = null;
        boardAnim = null;
        extraPieces = null;
        TextUtil.freeMemory();
    }

    public final static void drawBoard(Graphics graphics) {
        // Draws the current phase: the two preview frames, then the line animations over the
        // leading cells, then the board itself.
        if (!mapActive) return;
        drawAux(graphics);
        if (boardShowing) {
            boardImage.setImageIndex(-1);
            boardImage.draw(graphics, 26, pieceX1, pieceY1, 0);
            boardImage.draw(graphics, 27, pieceX2, pieceY2, 0);
        } else if (extraPieces != null) {
            for (int i = 0; i < extraPieces.length; i++) {
                Animation piece = extraPieces[i];
                piece.update();
                piece.draw();
            }
        } else {
            board.draw(graphics);
        }
    }

    /**
     * Pointer control of the board: a press or drag inside it moves the cursor src to the touched
     * cell. A release sets moveFlag so updateBoard treats it as fire; if the marker dst shows on
     * another cell that is not next to src, the marker is hidden and the cursor moved, so the
     * release reselects rather than trying a move.
     */
    private final static void tryPlacePiece(Animation src, Animation dst, Board board) {
        if (!pointerPressed && !pointerReleased) {
            if (!pointerDragged) return;
        }
        int[] bounds = board.getBounds();
        if (!isPointerIn(bounds[0], bounds[1], bounds[2], bounds[3])) return;
        int row = board.rowAt(pointerY);
        int col = board.columnAt(pointerX);
        // A -1 from rowAt or columnAt, or an index past the cells array, ignores the touch.
        if (row == -1 || col == -1) return;
        if (row >= board.cells.length) return;
        if (col >= board.cells[0].length) return;
        if (pointerReleased) {
            if (dst.visible && (dst.gridX != src.gridX || dst.gridY != src.gridY) && !Animation.areAdjacent(src, dst)) {
                dst.visible = false;
                Animation.moveTo(col, row, src);
            }
            moveFlag = true;
            clearPointer();
        } else if (pointerPressed || pointerDragged) {
            Animation.moveTo(col, row, src);
            clearPointer();
        }
    }

    /**
     * Solved when every kind-2 piece other than the blank reports isInPlace; where the blank sits
     * does not matter.
     */
    public final static boolean isBoardSolved() {
        Animation[] pieces = board.pieces;
        int count = board.pieceCount;
        for (int i = 0; i < count; i++) {
            Animation piece = pieces[i];
            if (piece.kind != 2) continue;
            if (piece.isBlank) continue;
            if (!board.isInPlace(piece)) {
                return false;
            }
        }
        return true;
    }

    public final static void updateBoard() {
        if (!mapActive) return;
        // Board phases run in order, each swallowing input: a 3000 ms preview, then 3000 ms of
        // line animations when any exist, then play.
        if (boardShowing) {
            long now = System.currentTimeMillis();
            if (moveStartMillis == 0L) {
                moveStartMillis = now;
            }
            // When the time is up the preview ends and every piece is drawn once to replace it.
            if (moveStartMillis + moveTimeoutMs < now) {
                moveStartMillis = 0L;
                boardShowing = false;
                board.drawAll(screenGraphics);
            }
            clearKeys();
            clearPointer();
            return;
        }
        if (extraPieces != null) {
            long now = System.currentTimeMillis();
            if (moveStartMillis == 0L) {
                moveStartMillis = now;
            }
            if (moveStartMillis + moveTimeoutMs < now) {
                moveStartMillis = 0L;
                extraPieces = null;
            }
            clearKeys();
            clearPointer();
            return;
        }
        // A move starts by playing the selected piece's slide toward the blank and hiding the
        // blank; input then waits until the slide ends, when the two pieces swap positions and the
        // board is marked for repaint.
        if (moveReady) {
            moveReady = false;
            selectedPiece.play(Animation.directionBetween(selectedPiece, targetPiece), 1);
            targetPiece.visible = false;
        }
        if (selectedPiece != null && !selectedPiece.isFinished()) {
            clearKeys();
            clearPointer();
            return;
        }
        if (selectedPiece != null && selectedPiece.isFinished()) {
            Animation.swapPositions(selectedPiece, targetPiece);
            targetPiece.visible = true;
            selectedPiece = null;
            targetPiece = null;
            board.dirty = true;
        }
        // A solved board saves flag 8 and clears flag 16, so the play menu no longer resumes into
        // it, then shows state 18.
        if (isBoardSolved()) {
            mapActive = false;
            SaveStore.setFlag(saveStore, 8);
            SaveStore.clearFlag(saveStore, 16);
            saveRecord();
            setState(18);
        }
        tryPlacePiece(playerPiece, cursorPiece, board);
        if (isUpPressed()) {
            Animation.move(0, playerPiece);
        } else if (isDownPressed()) {
            Animation.move(1, playerPiece);
        } else if (isLeftPressed()) {
            Animation.move(2, playerPiece);
        } else if (isRightPressed()) {
            Animation.move(3, playerPiece);
        } else if (isFirePressed() || moveFlag) {
            moveFlag = false;
            if (cursorPiece.visible) {
                selectedPiece = board.pieceAt(cursorPiece.gridY, cursorPiece.gridX);
                targetPiece = board.pieceAt(playerPiece.gridY, playerPiece.gridX);
                if (selectedPiece == null || targetPiece == null || !targetPiece.isBlank || !Animation.areAdjacent(targetPiece, selectedPiece)) {
                    selectedPiece = null;
                    targetPiece = null;
                } else {
                    moveReady = true;
                }
                cursorPiece.play(1, -1);
                cursorPiece.visible = false;
            } else if (!board.pieceAt(playerPiece.gridY, playerPiece.gridX).isBlank) {
                cursorPiece.x = playerPiece.x;
                cursorPiece.y = playerPiece.y;
                cursorPiece.gridX = playerPiece.gridX;
                cursorPiece.gridY = playerPiece.gridY;
                cursorPiece.visible = true;
            }
        }
        noOpTick();
        skipAux();
    }

    private final static void drawBoardBg(Graphics graphics) {
        // Paints frame 1 of mapImage over the whole screen; does nothing while the board is
        // inactive.
        if (!mapActive) return;
        TextUtil.setClip(graphics, 0, 0, 240, 320);
        mapImage.draw(graphics, 1, 0, 0, 0);
    }

    private final static void nextQuestion() {
        // Order matters: KeyPicker gets its mode before the label is read, and loadQuestionBox
        // must run before startQuestion builds the answer menu at menuPosA, whose y it sets.
        KeyPicker.setMode(shopKind);
        shopTitle = KeyPicker.getCurrentLabel();
        loadQuestionBox();
        answerChosen = false;
    }

    private final static void drawQuestion() {
        recordBanner.draw(screenGraphics, 0, shopBox[0], shopBox[1], 0);
        TextUtil.setFont(3);
        // The title is centered at half of (banner bottom - mark row height), and the marks then
        // draw along the banner's lower edge.
        TextUtil.drawText(shopTitle, screenGraphics, shopBox[2] - 20, 120, (shopBox[1] + shopBox[3] - layoutO) / 2, 3);
        drawMarks(shopItemsX, shopBox[3]);
    }

    private final static void drawAnswers(Graphics graphics) {
        ListMenu.paint(answerMenu, graphics);
    }

    private final static void startQuestion() {
        nextQuestion();
        answerItems = KeyPicker.getAnswers();
        answerMenu = new ListMenu(menuPosA, answerItems, 4, menuOrder, 3);
        shopReady = true;
    }

    private final static void updateQuestion() {
        // Input is ignored until a question is ready and while the previous mark animates. An
        // answer stores 2 or 1 in the next slot, starts its mark animation through shopPending and
        // advances recordCount; drawMarks then decides what follows.
        if (!shopReady || shopPending) return;
        ListMenu.handleInput(answerMenu);
        if (answerChosen) {
            answerChosen = false;
            if (answerRight) {
                answerMarks[recordCount] = 2;
            } else {
                answerMarks[recordCount] = 1;
            }
            shopPending = true;
            playTone(2, 1);
            recordCount++;
        }
    }

    private final static void drawQuiz() {
        if (!shopReady) return;
        TextUtil.setClip(screenGraphics, 0, 0, 240, 320);
        drawQuestion();
        drawAnswers(screenGraphics);
    }

    private final static void clearQuiz() {
        // Drops the quiz round; answerMarks stays null until the play menu or a new game makes a
        // fresh array.
        KeyPicker.reset();
        recordAnim = null;
        recordBanner = null;
        shopTitle = null;
        shopBox = null;
        recordCount = 0;
        answerMarks = null;
        shopReady = false;
    }

    private final static void loadQuestionBox() {
        // shopPending is cleared for every question, but the banner and layout are computed only
        // once per round.
        shopPending = false;
        if (recordBanner != null) return;
        recordBanner = new Sprite();
        BaseCanvas.openPack("/1");
        recordBanner.load(BaseCanvas.readEntry(11), 0);
        BaseCanvas.closePack();
        recordAnim = new Animation(6);
        recordAnim.setSprite(recordBanner);
        shopBox = TextUtil.createRect();
        shopBox[2] = recordBanner.getFrameWidth(0);
        shopBox[3] = recordBanner.getFrameHeight(0);
        shopBox[0] = (240 - shopBox[2]) / 2;
        shopBox[1] = 5;
        // Worked layout for a 200 by 120 banner, 16-pixel marks, frame 8 90 wide and frame 7 8 by
        // 8: shopBox = (20, 5, 200, 120), layoutN = 180, layoutO = 32, layoutS = 5 + 120 - 32 + 8
        // = 101, layoutT = (180 - 144 - 16) / 8 = 2, shopItemsX = 20 + 10 + 8 = 38, and the answer
        // menu starts at y 133.
        layoutP = recordBanner.getFrameWidth(1);
        layoutQ = recordBanner.getFrameHeight(1);
        layoutN = recordBanner.getFrameWidth(8) * 2;
        layoutO = recordBanner.getFrameHeight(7) * 2 + layoutQ;
        layoutS = shopBox[1] + shopBox[3] - layoutO + recordBanner.getFrameHeight(7);
        layoutT = (layoutN - layoutP * 9 - recordBanner.getFrameWidth(7) * 2) / 8;
        shopItemsX = shopBox[0] + (shopBox[2] - layoutN) / 2 + recordBanner.getFrameWidth(7);
        menuPosA[1] = layoutS + layoutO;
    }

    private final static void drawMarks(int x, int y) {
        // Draws one mark per answered question, spaced layoutP + layoutT apart; with the layout
        // above the fourth mark sits at 38 + 3 * 18 = 92. Settled marks use frame 1 for wrong and
        // 2 for right, while the newest one animates as long as shopPending holds.
        for (int i = 0; i < recordCount; i++) {
            if (shopPending && i == recordCount - 1) {
                recordAnim.setPosition(x + i * (layoutP + layoutT), layoutS);
                if (answerMarks[i] == 1) {
                    recordAnim.play(0, 1);
                } else {
                    recordAnim.play(1, 1);
                }
                recordAnim.update();
                recordAnim.draw();
                shopPending = !recordAnim.isFinished();
                // When the newest mark finishes, the round picks the next state: after nine
                // answers the results, after every third the wheel, otherwise the next question. 9
                // is checked first since it is also a multiple of 3; 3 and 6 lead to the wheel, 5
                // to another question.
                if (!shopPending) {
                    if (recordCount >= 9) {
                        setState(17);
                        return;
                    } else if (recordCount % 3 == 0) {
                        setState(16);
                        return;
                    } else {
                        setState(10);
                        return;
                    }
                }
                continue;
            }
            if (answerMarks[i] == 1) {
                recordBanner.draw(screenGraphics, 1, x + i * (layoutP + layoutT), layoutS, 0);
                continue;
            }
            if (answerMarks[i] != 2) continue;
            recordBanner.draw(screenGraphics, 2, x + i * (layoutP + layoutT), layoutS, 0);
        }
    }

    /**
     * Counts marks equal to 2; with 6 right answers the first six board cells get their own ids.
     */
    private final static int countRightAnswers() {
        int count = 0;
        for (int i = 0; i < answerMarks.length; i++) {
            if (answerMarks[i] == 2) {
                count++;
            }
        }
        return count;
    }

    private final static void ensureRecord() {
        // Loads the record only on first use, so every later reader shares one SaveStore.
        if (saveStore == null) {
            loadRecord();
        }
    }

    /**
     * Builds the flag store from the stored bytes; the score is read from byte 4 and the language
     * from byte 5 when present, otherwise the score stays 0 and the language keeps its current
     * value.
     */
    private final static void loadRecord() {
        recordScore = 0;
        byte[] bytes = BaseCanvas.readStore("game_record");
        saveStore = new SaveStore(bytes);
        if (bytes != null && bytes.length > 4) {
            recordScore = bytes[4];
        }
        if (bytes != null && bytes.length > 5) {
            language = bytes[5];
        }
    }

    /**
     * Writes SaveStore's bytes followed by two more, the score and then the language, each cast to
     * a byte.
     */
    private final static void saveRecord() {
        byte[] bytes = SaveStore.toBytes(saveStore);
        byte[] extra = new byte[2];
        extra[0] = (byte) recordScore;
        extra[1] = (byte) language;
        BaseCanvas.writeStore("game_record", TextUtil.concatBytes(bytes, extra));
    }

    /**
     * Reads getFlags for 1, clears every flag and sets that value back, so a saved language choice
     * is carried over; the score is zeroed and the record saved.
     */
    private final static void resetRecord() {
        int count = SaveStore.getFlags(saveStore, 1);
        SaveStore.clear(saveStore);
        SaveStore.setFlag(saveStore, count);
        recordScore = 0;
        saveRecord();
    }

}
