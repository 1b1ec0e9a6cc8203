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
        if (BPGameCanvas.currentScreen == BPGameCanvas.soundPromptScreen) {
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
        Thread.sleep(120L * ticks);
        BPGameCanvas.instance.keyReleased(key);
        Thread.sleep(250);
        // A panel that is still opening takes no keys, so a player waits for it.
        for (int i = 0; i < 40 && ScrollMenu.closing && BPGameCanvas.currentScreen instanceof ScrollMenu; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Reads a private static of the game's, to set up or look at a board.
     */
    public static Object get(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void set(Class type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Empties the board, then puts each {row, column, colour} on it.
     */
    public static void board(int[][] bubbles) throws Exception {
        int[][] grid = (int[][]) get(Stage.class, "grid");
        for (int r = 0; r < grid.length; r++) {
            java.util.Arrays.fill(grid[r], -1);
        }
        for (int i = 0; i < bubbles.length; i++) {
            grid[bubbles[i][0]][bubbles[i][1]] = bubbles[i][2];
        }
    }

    public static int bubbles() throws Exception {
        int[][] grid = (int[][]) get(Stage.class, "grid");
        int count = 0;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                count += grid[r][c] >= 0 ? 1 : 0;
            }
        }
        return count;
    }

    public static void select(Menu menu, MenuItem item) throws Exception {
        while (menu.getSelectedItem() != item) {
            press(DOWN);
        }
    }

    /**
     * From the main menu, starts the first level of the game menu's entry mode and lets the
     * opening message go. A saved game is given up when the game asks.
     */
    public static void play(MenuItem mode) throws Exception {
        select(BPGameCanvas.mainScreen, BPGameCanvas.playItem);
        press(FIRE);
        select(BPGameCanvas.gameMenuScreen, mode);
        press(FIRE, FIRE);
        if (BPGameCanvas.currentScreen == BPGameCanvas.continueButton) {
            press(FIRE);
        }
        press(FIRE);
    }

    /**
     * Shoots the loaded bubble (of colour) straight up and waits for it to settle.
     */
    public static void shoot(int colour) throws Exception {
        set(Stage.class, "loaded", new Integer(colour));
        set(Stage.class, "aim", new Integer(90));
        press(FIRE);
        for (int i = 0; i < 50 && ((Boolean) get(Stage.class, "flying")).booleanValue(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    /**
     * Runs the loading step that a start runs to read the save and the high scores back.
     */
    public static void reloadSave() {
        BPGameCanvas.instance.loadAnimations(BPGameCanvas.splashFrameCount + 1);
    }
}
