/*
 * Runs the game on its own thread. Each pass calls the subclass's drawFrame into an off-screen
 * image while holding the canvas lock, clears the input that lasts one frame, then copies that
 * image to the screen and sleeps out the rest of the frame time. Key codes are mapped through a
 * small binding table to action bits that last one frame, and pointer events set public flags that
 * drawFrame reads. Resource packs are a count followed by length-prefixed entries; one general
 * pack is held at a time, while the sound pack stays loaded. Once state is -1 the loop stops all
 * sounds and destroys the MIDlet.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's canvas: the frame loop over a persistent screen buffer, key actions, pointer
// state, resource packs, the record store and the sound flag.
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static int state = 0;
    public static BaseCanvas instance;
    public static Graphics screenGraphics;
    private static Image screenImage;
    /**
     * The constructor creates the off-screen image at this size, so changing it afterwards does
     * not resize the image.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static int tickInterval = 1000;
    /**
     * The binding table: entry i maps keyCodes[i] to action number keyActions[i]. Only the first
     * keyCount entries count, and at most 32 fit.
     */
    private static int[] keyCodes = new int[32];
    private static int[] keyActions = new int[32];
    private static boolean[] keyRepeats = new boolean[32];
    private static int keyCount = 0;
    // action bits latched since the last frame, and those whose key is held down; bit 0 is any unbound key
    private static int pressedActions = 0;
    private static int heldActions = 0;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerDragged;
    /**
     * False from a pointer press until the next frame ends, so a release in between can be held
     * back through releaseDeferred.
     */
    private static boolean pressSeen = true;
    private static boolean releaseDeferred;
    private static byte[][] pack;
    static byte[][] soundPack;
    private final MIDlet owner;
    private final Display display;

    public BaseCanvas(Object owner, Object display) {
        this.owner = (MIDlet) owner;
        this.display = (Display) display;
        instance = this;
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
    }

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    public static void setScreenHeight(int height) {
        screenHeight = height;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void setFrameRate(int framesPerSecond) {
        // Integer division: 30 frames per second gives 33 ms, and 0 throws ArithmeticException.
        Settings.frameDelay = 1000 / framesPerSecond;
    }

    // the time between frames while the canvas is hidden or the MIDlet paused
    public static void setTickInterval(int millis) {
        tickInterval = millis;
    }

    public abstract void drawFrame();

    public void run() {
        while (state != -1) {
            long start = System.currentTimeMillis();
            // The key and pointer handlers also synchronize on this canvas, so no event lands
            // between drawing a frame and clearing its input.
            synchronized (this) {
                drawFrame();
                endFrame();
            }
            repaint();
            // serviceRepaints returns only after the pending paint has run, so the image copied to
            // the screen is this frame's.
            serviceRepaints();
            // Sleeps for what is left of the frame: with a frameDelay of 33 and 20 ms spent
            // drawing, the delay is 13. While paused or hidden, tickInterval replaces frameDelay.
            long delay = (Settings.paused || !isShown() ? tickInterval : Settings.frameDelay) - (System.currentTimeMillis() - start);
            try {
                // A frame that overran gives a negative delay; at least 1 ms is still slept.
                Thread.sleep(Math.max(1, delay));
            } catch (InterruptedException ex) {
                break;
            }
        }
        Sound.stopAll();
        owner.notifyDestroyed();
    }

    // keys and pointer events count for one frame; a tap released before any frame saw it is
    // released in the next one
    private static void endFrame() {
        // Example: a tap pressed and released before any frame runs sets pointerPressed, then only
        // releaseDeferred. The next frame sees the pointer pressed; this reset then turns the tap
        // into pointerReleased for the frame after and clears pointerPressed.
        pressedActions = 0;
        pointerDragged = false;
        pointerReleased = releaseDeferred;
        pointerPressed &= !releaseDeferred;
        releaseDeferred = false;
        pressSeen = true;
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // back from an interruption: shown again as when the canvas was hidden
    public void onResume() {
        Settings.paused = false;
        display.setCurrent(this);
        showNotify();
    }

    // what the canvas does when it is shown again; GameScreen adds its redraw and pause
    public void tickScreen() {
        clearKeys();
        clearPointer();
    }

    protected void showNotify() {
        // Holds the lock so that the reset cannot run in the middle of drawFrame.
        synchronized (this) {
            tickScreen();
        }
    }

    public void initKeys() {
        setFullScreenMode(true);
        resetKeyBindings();
    }

    public static void resetKeyBindings() {
        keyCount = 0;
        pressedActions = 0;
        heldActions = 0;
    }

    public static void bindKey(boolean repeats, int keyCode, int action) {
        keyCodes[keyCount] = keyCode;
        keyActions[keyCount] = action;
        keyRepeats[keyCount++] = repeats;
    }

    /**
     * A linear search: if one key code is bound twice, the first binding wins, and -1 marks an
     * unbound key.
     */
    private static int bindingOf(int keyCode) {
        for (int i = 0; i < keyCount; i++) {
            if (keyCodes[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    private static int actionBit(int binding) {
        // An unbound key maps to bit 0; action 5 maps to bit 32.
        return 1 << (binding < 0 ? 0 : keyActions[binding]);
    }

    public synchronized void keyPressed(int keyCode) {
        int bit = actionBit(bindingOf(keyCode));
        pressedActions |= bit;
        heldActions |= bit;
    }

    public synchronized void keyRepeated(int keyCode) {
        int binding = bindingOf(keyCode);
        // Only bound keys marked as repeating fire again while held.
        if (binding >= 0 && keyRepeats[binding]) {
            pressedActions |= actionBit(binding);
        }
    }

    // a release without its press (a tap on a soft-key icon) triggers the action
    public synchronized void keyReleased(int keyCode) {
        int bit = actionBit(bindingOf(keyCode));
        // All unbound keys share bit 0, so releasing one clears the held state for every unbound
        // key.
        if ((heldActions & bit) == 0) {
            pressedActions |= bit;
        }
        heldActions &= ~bit;
    }

    public static boolean isKeyPressed(int action) {
        return (pressedActions & (1 << action)) != 0;
    }

    public static boolean isUpPressed() {
        return isKeyPressed(1);
    }

    public static boolean isDownPressed() {
        return isKeyPressed(2);
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(3);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(4);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(5);
    }

    public static boolean isAnyKeyPressed() {
        // Also true for an unbound key (bit 0) and for a pointer release.
        return pressedActions != 0 || pointerReleased;
    }

    public static void clearKeys() {
        pressedActions = 0;
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerPressed = true;
        pressSeen = false;
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDragged = true;
    }

    protected synchronized void pointerReleased(int x, int y) {
        // The release waits for endFrame, and pointerX and pointerY keep the press position.
        if (!pressSeen) {
            releaseDeferred = true;
            return;
        }
        pointerX = x;
        pointerY = y;
        pointerPressed = false;
        pointerReleased = true;
    }

    public static boolean isPointerIn(int x, int y, int w, int h) {
        // The right and bottom edges are excluded: a box 10 wide at x 0 covers 0 to 9.
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    public static boolean isPointerPressedIn(int x, int y, int w, int h) {
        return pointerPressed && isPointerIn(x, y, w, h);
    }

    public static boolean isPointerReleasedIn(int x, int y, int w, int h) {
        return pointerReleased && isPointerIn(x, y, w, h);
    }

    public static void clearPointer() {
        pointerPressed = false;
        pointerReleased = false;
        pointerDragged = false;
    }

    private static byte[][] loadPack(String name) {
        try {
            InputStream in = BaseCanvas.class.getResourceAsStream(name);
            DataInputStream data = new DataInputStream(in);
            // Format: a short entry count, then for each entry an int length and that many bytes.
            // A missing resource or short data ends in a RuntimeException naming the pack.
            byte[][] entries = new byte[data.readShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            data.close();
            return entries;
        } catch (Exception ex) {
            throw new RuntimeException("pack " + name + ": " + ex);
        }
    }

    public static void openPack(String name) {
        pack = loadPack(name);
    }

    // an index past the pack's end throws ArrayIndexOutOfBoundsException
    public static byte[] readEntry(int index) {
        return pack[index];
    }

    public static void closePack() {
        pack = null;
    }

    // the sound index: entry i is the content type of sound i
    public static void openSoundPack(String name) {
        soundPack = loadPack(name);
    }

    public static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Each store keeps one record, id 1. An empty store gives null, as does any failure,
            // and opening with create true makes the store if it is absent.
            byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void writeStore(String name, byte[] bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first addRecord in a new store gets id 1, which later setRecord and readStore
            // calls use.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // A failed write is only printed; the caller gets no signal.
            ex.printStackTrace();
        }
    }

    public static void setSoundOn(boolean on) {
        Settings.soundEnabled = on;
    }

    public static boolean isSoundOn() {
        return Settings.soundEnabled;
    }
}
