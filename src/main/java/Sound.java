import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The game's sounds (0 jingle, 1 menu music, 2 answer and wheel effect) from the sound packs,
// played on channels through MIDP's media API. Nothing plays while sound is off.
public class Sound {
    private static Player[] sounds = new Player[0];
    private static Player[] channels = new Player[0];
    private static int[] priorities = new int[0];

    public static void init(int count) {
        sounds = new Player[count];
        channels = new Player[count];
        priorities = new int[count];
    }

    // entry `index` of the pack holds the sound; the sound pack names its content type
    public static void load(String pack, int index) throws Exception {
        BaseCanvas.openPack(pack);
        byte[] data = BaseCanvas.readEntry(index);
        BaseCanvas.closePack();
        sounds[index] = Manager.createPlayer(new ByteArrayInputStream(data), new String(BaseCanvas.soundPack[index]));
        sounds[index].realize();
    }

    // loops 0 plays forever; a sound of lower priority does not cut one that plays on the channel
    public static void play(int channel, int sound, int loops, int volume, int priority) {
        if (!BaseCanvas.isSoundOn() || sound >= sounds.length || sounds[sound] == null
                || channels[channel] != null && priorities[channel] > priority) {
            return;
        }
        stopChannel(channel);
        try {
            Player player = sounds[sound];
            player.setLoopCount(loops == 0 ? -1 : loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
            channels[channel] = player;
            priorities[channel] = priority;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopChannel(int channel) {
        if (channels[channel] != null) {
            try {
                channels[channel].stop();
                channels[channel].setMediaTime(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            channels[channel] = null;
        }
    }

    public static void stop() {
        if (channels.length > 0) {
            stopChannel(0);
        }
    }

    public static void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            stopChannel(i);
        }
    }

    // frees the channels whose sound has ended: an ended player goes back to PREFETCHED
    public static void update() {
        for (int i = 0; i < channels.length; i++) {
            if (channels[i] != null && channels[i].getState() == Player.PREFETCHED) {
                channels[i] = null;
            }
        }
    }
}
