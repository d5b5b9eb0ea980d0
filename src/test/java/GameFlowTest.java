/*
 * Plays one run of the game through GameDriver's keys and taps. The methods are named a_ to e_ so
 * that JUnit's name order runs them in sequence on the shared run, started once before the class.
 * Each case ends on the state-4 screen that the next one starts from, and the last ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The frame, menus and texts as a player meets them, in one run of the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest extends GameDriver {
    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void a_firstRunAsksLanguageThenSoundAndARestartKeepsTheLanguage() {
        assertEquals(1, BaseCanvas.state);
        // DOWN and FIRE pick the second entry of the language list, whose text 14 reads Spielen.
        key(DOWN, FIRE);
        waitFor(2);
        assertEquals("Spielen", TextUtil.getText(14));
        // a restart: the screen starts over from the intro with nothing read yet
        set("saveStore", null);
        set("language", 0);
        // After the save store and language are cleared by reflection and the screen starts over
        // from state 0, Spielen must come back, so the chosen language outlives the restart.
        GameScreen.setState(0);
        waitFor(2);
        assertEquals("Spielen", TextUtil.getText(14));
        key(FIRE);
        waitFor(3);
        // Sound is still off on the screen of state 3.
        assertFalse(BaseCanvas.isSoundOn());
        key('5');
        waitFor(4);
    }

    @Test
    public void b_tapsSelectRowsAndSoftKeyIconsActOnce() {
        // Taps at x 16 and 224, near the edges of the 240-wide screen at height 304, hit the
        // soft-key icons.
        tap(120, 146 + 16);
        waitFor(6);
        tap(16, 304);
        waitFor(4);
        tap(224, 304);
        waitFor(12);
        // Still finding state 12 after 300 ms shows the tap acted only once.
        pause(300);
        assertEquals(12, BaseCanvas.state);
        key(LEFT_SOFT);
        waitFor(4);
    }

    @Test
    public void c_optionsSwitchSoundAndLanguageAndShowHelpAndAbout() {
        // menu music on a player that, as MicroEmulator's, never reports STARTED
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        ((Player[]) get(Sound.class, "sounds"))[1] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class<?>[] {Player.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        key(DOWN, FIRE);
        waitFor(6);
        // Each FIRE here toggles sound: the first must start the music player, the second must
        // stop it.
        key(FIRE);
        assertTrue(BaseCanvas.isSoundOn());
        assertTrue(calls.contains("start"));
        key(FIRE);
        assertFalse(BaseCanvas.isSoundOn());
        assertTrue(calls.contains("stop"));
        key(DOWN, FIRE);
        waitFor(1);
        // FIRE on the language list picks its first entry, switching text 14 back to Play.
        key(FIRE);
        waitFor(6);
        assertEquals("Play", TextUtil.getText(14));
        key(DOWN, DOWN, FIRE);
        waitFor(7);
        assertTrue(TextUtil.hasWrappedText());
        key(LEFT_SOFT);
        waitFor(6);
        key(DOWN, DOWN, DOWN, FIRE);
        waitFor(11);
        key(LEFT_SOFT);
        waitFor(6);
        key(LEFT_SOFT);
        waitFor(4);
    }

    @Test
    public void d_anInterruptionDuringAQuestionOpensThePauseMenu() throws Exception {
        key(FIRE);
        waitFor(12);
        key(FIRE);
        waitFor(16);
        key(FIRE);
        waitFor(10);
        // Pausing and resuming the MIDlet through MicroEmulator must land on state 8 rather than
        // the question.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        waitFor(8);
        key(FIRE);
        waitFor(10);
        // RIGHT_SOFT reaches state 8 from the question as well.
        key(RIGHT_SOFT);
        waitFor(8);
        key(DOWN, FIRE);
        waitFor(4);
    }

    @Test
    public void e_exitAsksAndYesEndsTheGame() {
        key(DOWN, DOWN, FIRE);
        waitFor(14);
        // FIRE on the first choice of state 14 returns to state 4; the second pass takes DOWN,
        // then FIRE, which ends the game.
        key(FIRE);
        waitFor(4);
        key(DOWN, DOWN, FIRE);
        waitFor(14);
        key(DOWN, FIRE);
        // The emulator is back at its launcher and the state is -1, the value at which
        // GameMIDlet's loop ends the MIDlet.
        waitUntil("launcher", () -> MIDletBridge.getMIDletContext().isLauncher());
        assertEquals(-1, BaseCanvas.state);
    }
}
