import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: creates the screen, binds its keys, shows it and starts its loop;
// the loop ends the MIDlet when the game's state becomes -1.
public class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen != null) {
            screen.onResume();
            return;
        }
        Display display = Display.getDisplay(this);
        screen = new GameScreen(this, display);
        screen.initKeys();
        display.setCurrent(screen);
        new Thread(screen).start();
    }

    protected void pauseApp() {
        Settings.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        BaseCanvas.state = -1;
    }
}
