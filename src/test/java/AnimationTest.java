/*
 * Checks Animation against a Sprite built in memory in the byte layout Sprite.load reads. frames
 * records the frame shown before each update, so a string such as 001 traces tick by tick what is
 * on screen. A last case checks that reading past a pack's entries throws.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

// Frame timing, loops and finishing of sprite animations, and the packs they load from.
public class AnimationTest {
    // no images; frames 0..3; animation 0 = frame 0 for 2 ticks, frame 1 for 1; animation 1 = frames 2, 3, 1 tick each
    private static Animation animation() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(4);
        for (int i = 0; i < 4; i++) {
            // Each frame: image 0, then x 0, y 0, width 10 and height 10 as shorts.
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 10, 0, 10});
        }
        // Two animations, each a step count followed by its frame and tick pairs.
        out.write(new byte[] {2, 2, 0, 2, 1, 1, 2, 2, 1, 3, 1});
        Sprite sprite = new Sprite();
        sprite.load(bytes.toByteArray(), 0);
        Animation animation = new Animation(6);
        animation.setSprite(sprite);
        return animation;
    }

    private static String frames(Animation animation, int ticks) {
        String frames = "";
        for (int i = 0; i < ticks; i++) {
            frames += animation.getFrame();
            animation.update();
        }
        return frames;
    }

    @Test
    public void anUnplayedAnimationCyclesItsFirstFromTheFrameSet() throws IOException {
        Animation animation = animation();
        assertEquals("001001001", frames(animation, 9));
        assertFalse(animation.isFinished());
        animation.play(1, -1);
        // setFrame drops the played animation and cycles animation 0 from frame 1's step, so frame
        // 1 shows for its one tick, then frame 0 for two.
        animation.setFrame(1);
        assertEquals("1001", frames(animation, 4));
    }

    @Test
    public void loopsEndOnTheLastFrameAndPlayingAgainGoesOn() throws IOException {
        Animation animation = animation();
        animation.play(1, 2);
        assertEquals("23", frames(animation, 2));
        // The same animation still playing is not restarted, so this goes on with the second loop;
        // at its end loopsLeft reaches 0 and the last frame, 3, stays.
        animation.play(1, 2);
        assertEquals("23", frames(animation, 2));
        assertTrue(animation.isFinished());
        assertEquals("333", frames(animation, 3));
        // A finished animation restarts from its first step.
        animation.play(1, 2);
        assertFalse(animation.isFinished());
        assertEquals("2323", frames(animation, 4));
        animation.play(1, -1);
        assertEquals("2323232323", frames(animation, 10));
        assertFalse(animation.isFinished());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void readingPastAPacksEndThrows() {
        BaseCanvas.openPack("/1");
        // Reading entry 15 after 14 is expected to run past the pack's end and throw.
        BaseCanvas.readEntry(14);
        BaseCanvas.readEntry(15);
    }
}
