import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. It owns the one BPGameCanvas, which runs the game on its own thread
 * and calls destroyApp and notifyDestroyed itself when the player leaves.
 */
public final class BPGameMIDlet extends MIDlet {

    public Display display;

    private BPGameCanvas canvas;

    public BPGameMIDlet() {
        display = Display.getDisplay(this);
    }

    /**
     * Also runs when the host resumes after a pause, so the canvas is created only once.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new BPGameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    /**
     * needsRefresh is set only when the player picked a more-games page's link, so that page's
     * link is opened on the way out.
     */
    public void destroyApp(boolean unconditional) {
        if (BPGameCanvas.instance != null && BPGameCanvas.instance.needsRefresh) {
            try {
                platformRequest(BPGameCanvas.wapUrls[BPGameCanvas.moreGamesIndex]);
            }
            catch (Exception exception) {
            }
        }
    }
}
