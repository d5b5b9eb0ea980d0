import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

// Starts the game's MIDlet in MicroEmulator's headless mode, in this JVM, and plays it as a
// player does: keys and taps through the canvas, then waits for the screen they lead to.
public class GameDriver {
    /**
     * Key codes as the canvas receives them for the arrows, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        // Set before MicroEmulator starts, so it opens no window.
        System.setProperty("java.awt.headless", "true");
        // The system class loader gives the MIDlet the same classes, and so the same static
        // fields, that the tests read.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor(1);
    }

    // waits until the game shows the screen of the state
    static void waitFor(int state) {
        // Also needs stateTick past 512, so the screen has run for a while rather than only been
        // entered.
        waitUntil("state " + state, () -> BaseCanvas.state == state && stateTick() > 512);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Fails after 15 seconds and reports the state shown at that point.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + ", state " + BaseCanvas.state);
            }
            pause(20);
        }
        pause(70);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // each press and release, then the frame that handles them
    static void key(int... codes) {
        for (int code : codes) {
            BaseCanvas.instance.keyPressed(code);
            BaseCanvas.instance.keyReleased(code);
            // One code per frame, in order: the next press waits until the canvas has consumed
            // this one.
            waitUntil("frame", () -> (Integer) get(BaseCanvas.class, "pressedActions") == 0);
        }
    }

    // a tap quicker than a frame, then the frames that handle its press and its release
    static void tap(int x, int y) {
        BaseCanvas.instance.pointerPressed(x, y);
        BaseCanvas.instance.pointerReleased(x, y);
        // Waits for both the deferred release and the release flag to clear.
        waitUntil("frame", () -> !(Boolean) get(BaseCanvas.class, "releaseDeferred") && !BaseCanvas.pointerReleased);
    }

    static Object get(String field) {
        return get(GameScreen.class, field);
    }

    static void set(String field, Object value) {
        try {
            // Static fields only, hence the null target.
            field(GameScreen.class, field).set(null, value);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    static Object get(Class<?> type, String field) {
        try {
            return field(type, field).get(null);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int stateTick() {
        return (Integer) get("stateTick");
    }

    // stops the wheel and waits for the round's first question
    static void stopWheel() {
        waitFor(16);
        key(FIRE);
        waitFor(10);
    }

    // answers the question on screen and waits for the screen that follows the marked answer
    static void answer(boolean right, int next) {
        int choice = 0;
        // Takes the first answer of the wanted kind. The list must open on its first item for the
        // DOWN count to land on it.
        while (KeyPicker.isRightAnswer(GameScreen.answerItems[choice]) != right) {
            choice++;
        }
        for (int i = 0; i < choice; i++) {
            key(DOWN);
        }
        key(FIRE);
        // shopPending must clear as well before the next state counts as reached.
        waitUntil("state " + next, () -> !(Boolean) get("shopPending") && BaseCanvas.state == next && stateTick() > 512);
    }

    // from the language list of a first run to the main menu, sound off
    static void toMainMenu() {
        key(FIRE);
        waitFor(2);
        key(FIRE);
        waitFor(3);
        key(FIRE);
        waitFor(4);
    }
}
