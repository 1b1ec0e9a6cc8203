import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Frame sequences over one image pack. The .ani file lists, per sequence, its frames, each an
 * image index and an x/y offset from the point a frame is drawn at; the pack is laid out as
 * BPGameCanvas.loadImages reads it.
 */
public final class Animation {

    /** frames[s][f] is {image index, x offset, y offset} of frame f of sequence s. */
    public short[][][] frames;

    private Image[] images;

    /**
     * images is unused (the callers pass null): each animation reads its own pack. repaint lets
     * the canvas show RenderState's progress while a pack loads. width and height are the screen
     * the offsets are laid out for.
     */
    public Animation(MIDlet midlet, String aniName, String packName, Image[] images, boolean repaint, int width, int height) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(aniName));
            frames = new short[in.readShort()][][];
            for (int s = 0; s < frames.length; s++) {
                frames[s] = new short[in.readShort()][3];
                for (int f = 0; f < frames[s].length; f++) {
                    for (int k = 0; k < 3; k++) {
                        frames[s][f][k] = in.readShort();
                    }
                }
            }
            in.close();
        }
        catch (Exception exception) {
            frames = new short[0][][];
        }
        this.images = readPack(midlet, packName, repaint);
    }

    /**
     * A broken or missing image stays null and its frames draw nothing.
     */
    private static Image[] readPack(MIDlet midlet, String packName, boolean repaint) {
        Image[] pack = new Image[0];
        try {
            InputStream stream = midlet.getClass().getResourceAsStream(packName);
            DataInputStream in = new DataInputStream(stream);
            pack = new Image[in.readInt()];
            if (RenderState.loading) {
                RenderState.progressMax = pack.length > 0 ? pack.length : 1;
            }
            for (int i = 0; i < pack.length; i++) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                try {
                    pack[i] = Image.createImage(data, 0, data.length);
                }
                catch (Exception exception) {
                }
                if (RenderState.loading) {
                    RenderState.progress++;
                    // The game thread is busy loading, so the bar is painted from here.
                    if (repaint && BPGameCanvas.instance != null) {
                        BPGameCanvas.instance.repaint();
                        BPGameCanvas.instance.serviceRepaints();
                    }
                }
            }
            in.close();
        }
        catch (Exception exception) {
        }
        return pack;
    }

    public int sequenceCount() {
        return frames.length;
    }

    private Image image(int s, int f) {
        int i = frames[s][f][0];
        return i < images.length ? images[i] : null;
    }

    public int getWidth(int s, int f) {
        Image img = image(s, f);
        return img == null ? 0 : img.getWidth();
    }

    public int getHeight(int s, int f) {
        Image img = image(s, f);
        return img == null ? 0 : img.getHeight();
    }

    /**
     * flags is the Graphics anchor; the callers pass 0, the top left corner.
     */
    public void drawFrame(int s, int f, int x, int y, int flags, Graphics g) {
        Image img = image(s, f);
        if (img != null) {
            g.drawImage(img, x + frames[s][f][1], y + frames[s][f][2], flags);
        }
    }
}
