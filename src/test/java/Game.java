import org.microemu.app.Headless;

/**
 * Starts the real BPGameMIDlet once per test JVM in MicroEmulator's headless device, with the
 * JAD's properties, and plays it with raw key codes as a phone's keypad sends them.
 */
public final class Game {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    private static boolean started;

    /**
     * Returns once the first screen (the language list, at a first start) takes keys.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/bpgame.jad", "BPGameMIDlet"});
        }
        long end = System.currentTimeMillis() + 30000;
        while (BPGameCanvas.instance == null || BPGameCanvas.instance.introPlaying) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not start");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Through the language list and the sound prompt to the main menu, as at a first start.
     */
    public static void toMainMenu() throws Exception {
        start();
        if (BPGameCanvas.currentScreen == BPGameCanvas.listScreen) {
            press(FIRE);
        }
        if (BPGameCanvas.currentScreen == BPGameCanvas.backButton) {
            press(RIGHT_SOFT);
        }
    }

    /**
     * A press and its release, each given the ticks the game thread needs to take it.
     */
    public static void press(int key) throws Exception {
        hold(key, 1);
    }

    public static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    public static void hold(int key, int ticks) throws Exception {
        BPGameCanvas.instance.keyPressed(key);
        Thread.sleep(120L * ticks + 130);
        BPGameCanvas.instance.keyReleased(key);
        Thread.sleep(250);
        // A panel that is still opening takes no keys, so a player waits for it.
        for (int i = 0; i < 40 && ScrollMenu.closing && BPGameCanvas.currentScreen instanceof ScrollMenu; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Runs the loading step that a start runs to read the save and the high scores back.
     */
    public static void reloadSave() {
        BPGameCanvas.instance.loadAnimations(BPGameCanvas.splashFrameCount + 1);
    }
}
