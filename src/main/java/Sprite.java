import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames (regions of one or more images) and animations (sequences of frames, each shown
// for a number of ticks) loaded from a pack entry.
public class Sprite {
    private Image[] images = new Image[0];
    // per frame: image, x, y, width, height
    private short[][] frames = new short[0][];
    // per animation: frame, ticks, frame, ticks, ...
    byte[][] animations = new byte[0][];
    private int offsetX;
    private int offsetY;
    private int imageIndex = -1;
    private int transform;

    public void load(byte[] bytes, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
            images = new Image[in.readByte()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                if (png.length > 0) {
                    setImage(i, png);
                }
            }
            frames = new short[in.readShort()][5];
            for (int i = 0; i < frames.length; i++) {
                frames[i][0] = in.readByte();
                for (int j = 1; j < 5; j++) {
                    frames[i][j] = in.readShort();
                }
            }
            animations = new byte[in.readByte()][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new byte[in.readByte() * 2];
                in.readFully(animations[i]);
            }
        } catch (IOException ex) {
            throw new RuntimeException("sprite: " + ex);
        }
    }

    public void setImage(int index, byte[] png) {
        images[index] = Image.createImage(png, 0, png.length);
    }

    // -1: every frame is drawn from its own image; else all frames from this one
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void configure(int x, int y, int image, int defaultTransform) {
        setOffset(x, y);
        setImageIndex(image);
        transform = defaultTransform;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameWidth(int frame) {
        return frames[frame][3];
    }

    public int getFrameHeight(int frame) {
        return frames[frame][4];
    }

    // fills rect with x, y, width, height of the frame drawn at (x, y), grown by margin on each side
    public void getBounds(int[] rect, int frame, int x, int y, int frameTransform, int margin) {
        boolean turned = ((frameTransform == 0 ? transform : frameTransform) & 4) != 0;
        rect[0] = x - offsetX - margin;
        rect[1] = y - offsetY - margin;
        rect[2] = (turned ? getFrameHeight(frame) : getFrameWidth(frame)) + 2 * margin;
        rect[3] = (turned ? getFrameWidth(frame) : getFrameHeight(frame)) + 2 * margin;
    }

    public void draw(Graphics g, int frame, int x, int y, int frameTransform) {
        short[] f = frames[frame];
        Image image = images[imageIndex < 0 ? f[0] : imageIndex];
        if (image == null || f[3] == 0) {
            return;
        }
        g.drawRegion(image, f[1], f[2], f[3], f[4], frameTransform == 0 ? transform : frameTransform,
                x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
