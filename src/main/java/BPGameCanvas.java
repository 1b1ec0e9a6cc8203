/*
 * Runs a whole MIDP game shell on one full-screen canvas. A background thread drives intro
 * loading, input, updates and repaints at about ten frames a second, and this class switches
 * between the menu tree, the game (handed to Stage), a level preview and the more-games pages. Key
 * events arrive on the UI thread and are only recorded; the game thread later turns them into
 * internal codes with mapKey() and dispatches them through handleInput(). All screens and menu
 * items are static and are built step by step by loadAnimations() while the splash plays, so
 * nothing that touches them may run before that sequence finishes. Settings, unlock flags and the
 * name field are kept in one record by saveGame() and loadSave(), music runs through five MIDI
 * players, and a score upload runs on its own thread and reports back through requestUrl().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class BPGameCanvas
        extends Canvas {

    /**
     * Slot number 1 to 3 picked on a slot screen, kept while continueButton waits for fire, which
     * then calls Stage.startGame(selectedSlot, false).
     */
    public static byte selectedSlot;
    public static boolean drawingOverGame;
    /**
     * When set, the game loop adds 300 ms to every frame's sleep.
     */
    public static boolean slowMode;
    public static Animation levelPreviewAnim;
    public static Animation splashAnim;
    /**
     * Frame within splash sequence 0 while splashPhase is 0; set back to 0 when that sequence
     * ends.
     */
    public static byte splashFrame;
    public static byte selectedLevel;
    public static boolean loadingLevel;
    public static short levelCount;
    public static Animation bgAnim;
    public static Animation menuAnim;
    /**
     * Width of the progress bar in pixels; replaced by the width of bgAnim frame 8 once bgAnim
     * loads at intro step 0.
     */
    public static int barWidth = 153;
    /**
     * Stays false until the sound prompt is answered; until then playMusic() does nothing.
     */
    public static boolean musicAllowed = false;
    public static int scrollY;
    public static int menuWidth;
    /**
     * While true, playMusic() skips a request for the track that is already current. tick() clears
     * it, so the first key press after the canvas was hidden restarts currentMusicTrack in
     * handleInput().
     */
    public static boolean suppressMusic = true;

    public Thread gameThread = null;
    public static BPGameMIDlet midlet;
    public static BPGameCanvas instance;

    public static int groupId = 1;
    /**
     * 0 for the menu tree, 101 for the more-games pages opened from the main menu, 102 for the
     * same pages shown on exit, where the right soft key quits.
     */
    public static int screenId = 0;

    /**
     * 0 shows menus, 1 runs the game through Stage, 2 shows a level preview image; paint(),
     * update() and handleInput() all branch on it.
     */
    public static int screenMode = 0;

    /**
     * Soft key and HUD images from the /m image pack, indexed by drawSoftKeys() and
     * drawMoreGames().
     */
    public static Image[] hudImages;

    /**
     * True until splashTicks passes splashFrameCount + 7; input and updates start one tick before
     * that.
     */
    public boolean introPlaying = true;
    public boolean splashRunning = true;

    /**
     * Counts intro loading steps and is passed to loadAnimations() as the step number; it only
     * advances once splashPhase is above 0.
     */
    public static int splashTicks = 0;

    public int splashPhase = 0;
    public long phaseStartTime = 0L;
    /**
     * progressValue out of progressMax is the fraction of the next progress step that
     * drawProgressBar() adds to the bar.
     */
    public int progressValue = 0;
    public int progressMax;

    /**
     * Values read by loadSave(); they are applied to the settings items when those are built at
     * intro step splashFrameCount + 5.
     */
    public static int savedVibration = 0;
    public static int savedSound = 0;
    public static int splashFrameCount = 0;

    /**
     * -1 means no language has been saved yet, which makes the intro show the language list first
     * when more than one language exists.
     */
    public static int savedLanguage = -1;

    public static byte savedAimGuide;
    public static boolean inTextInput = false;
    public static NameInput nameInput;
    /**
     * Raw key code held for nameInput while in text input; -100 means no key.
     */
    public int lastKey = -100;

    public static Image[] moreGamesImages;
    /**
     * Scroll page of the current more-games entry, from 0 up to its moreGamesPageCounts value.
     */
    public static int menuSelection = 0;
    public static boolean moreGamesEnabled = true;
    /**
     * One entry per more-games slot, three in all: optional link, wrapped description lines and
     * number of scroll pages.
     */
    public static String[] wapUrls;
    public static String[][] moreGamesLines;
    public static int[] moreGamesPageCounts;

    /**
     * Set when a more-games entry with a link is confirmed, just before shutdown().
     */
    public boolean needsRefresh = false;

    public static int moreGamesIndex = 0;
    public int moreGamesCount = 0;

    /**
     * Top edge of the more-games image, recomputed on every drawMoreGames() call.
     */
    public static int textBottomY = 0;
    public static Stage overlay;

    /**
     * Counts paints while the cheat message blinks; reset when it reaches 10.
     */
    public int overlayTicks = 0;
    public boolean cheatEnabled = false;
    public boolean flashCodeShown = false;
    /**
     * When set, locked levels and the locked third slot open without the warning screens.
     */
    public static boolean cheatActive = false;
    /**
     * Holds at most the last six of the digits 1, 3 and 9 typed; other keys are not recorded.
     */
    public StringBuffer keyBuffer = new StringBuffer();

    /**
     * Cleared only by shutdown(); the game loop then ends and destroys the MIDlet from its own
     * thread.
     */
    public static boolean running = true;
    public boolean repaintPending;

    /**
     * First key pressed since the game thread last handled input; later presses are dropped until
     * keyPressedPending is cleared. The volatile flag is written on the UI thread and read on the
     * game thread.
     */
    public static int pendingKey = 0;
    public int pendingReleaseKey = 0;
    public static volatile boolean keyPressedPending = false;

    /**
     * Extra key codes replayed through handleInput() after pendingKey in the same frame;
     * queuedKeyCount says how many of the three slots are valid.
     */
    public static int[] queuedKeys = new int[3];
    public static byte queuedKeyCount;

    public static boolean keyReleasedPending = false;

    /**
     * Marquee offset and panel geometry of the more-games text, carried from one paint to the
     * next.
     */
    public static short textScrollX;
    public static short textTopY;
    public static short textHeight;

    /**
     * Screen that receives input and paint in screenMode 0; set to null while the game runs after
     * leaving the pause menu.
     */
    public static Menu currentScreen;
    public static ScrollMenu soundPromptScreen;
    public static Menu mainScreen;
    public static Menu levelSelectScreen;
    public static Menu gameMenuScreen;
    public static Menu slotOneScreen;
    public static Menu slotTwoScreen;
    public static Menu slotThreeScreen;
    public static Menu helpScreen;
    public static Menu optionsScreen;
    public static Menu optionsSubScreen;
    public static Menu helpTopicsScreen;
    public static Menu optionsHelpTopicsScreen;
    public static Menu settingsScreen;

    public static ScrollMenu backToMainButton;
    public static ScrollMenu backToOptionsButton;
    public static ScrollMenu aboutScreen;
    public static ScrollMenu soundButton;
    public static ScrollMenu rulesScreen;
    public static ScrollMenu aimGuideHelpScreen;
    public static ScrollMenu optionsAimGuideHelpScreen;
    public static ScrollMenu optionsRulesScreen;
    public static ScrollMenu levelButton2;
    public static ScrollMenu restartButton;
    public static ScrollMenu confirmButton;
    public static ScrollMenu warningButton;
    public static ScrollMenu menuButton3;
    public static ScrollMenu menuButton1;
    public static ScrollMenu messageScreen;
    public static ScrollMenu promptScreen;

    public static MenuItem playItem;
    public static MenuItem galleryItem;
    public static MenuItem[] levelItems;
    public static MenuItem slotOneItem;
    public static MenuItem slotTwoItem;
    public static MenuItem slotThreeItem;
    public static MenuItem continueItem;
    public static MenuItem resumeItem;
    public static MenuItem mainMenuItem;
    public static MenuItem optionsItem;
    public static MenuItem optionsSettingsItem;
    public static MenuItem resetScoresItem;
    public static MenuItem optionsResetScoresItem;
    public static MenuItem aimGuideItem;
    public static MenuItem helpItem;
    public static MenuItem optionsHelpItem;
    public static MenuItem rulesItem;
    public static MenuItem aimGuideHelpItem;
    public static MenuItem optionsRulesItem;
    public static MenuItem optionsAimGuideHelpItem;
    public static MenuItem aboutItem;
    public static MenuItem highScoresItem;
    public static MenuItem moreGamesItem;
    public static MenuItem exitItem;
    public static MenuItem optionsExitItem;
    public static MenuItem soundToggleItem;
    public static MenuItem musicTrackItem;
    public static MenuItem vibrateToggleItem;
    public static Menu listScreen;
    public static MenuItem[] languageItems;
    public static MenuItem languageItem;

    public static ScrollMenu highScoreScreen;
    public static ScrollMenu continueButton;
    public static ScrollMenu levelButton;
    public static ScrollMenu confirmRestartButton;

    /**
     * Three tables of five entries, one row per game mode; the row is Stage.gameMode - 1, the same
     * index used for bpNames.
     */
    public static short[][] highScoreValues = new short[3][5];
    public static String[][] highScoreNames = new String[3][5];
    public static byte[][] highScoreSlots = new byte[3][5];
    public static byte selectedLevelIndex;

    /**
     * Mode names sent with a score upload, indexed by selectedLevelIndex.
     */
    public static final String[] bpNames = new String[]{"Ceil", "Time", "Infinity"};

    public static ScrollMenu sendScoreScreen;
    public static ScrollMenu sendingScreen;
    public static ScrollMenu scoreSentScreen;
    public static ScrollMenu sendFailedScreen;
    public static ScrollMenu slotButton;
    public static ScrollMenu slotButton2;

    /**
     * -1 means no track is current.
     */
    public static byte currentMusicTrack = -1;

    /**
     * One realized MIDI player per /0.mid to /4.mid; an entry whose resource failed stays null.
     */
    public static Player[] musicPlayers;
    public static VolumeControl musicVolume;

    public Downloader downloader;
    private Thread downloadThread;

    /**
     * Reply from the score upload, read by update() on the game thread once urlPending is set.
     */
    public static String pendingUrl;
    public boolean urlPending = false;

    /**
     * The splash animation and the /m image pack load first so paint() can show the intro at once;
     * everything else loads later through loadAnimations() on the game thread.
     */
    public BPGameCanvas(BPGameMIDlet midlet) {
        currentMusicTrack = -1;
        setFullScreenMode(true);
        BPGameCanvas.midlet = midlet;
        instance = this;
        loadSplash();
        hudImages = loadImages("/m", true, false);
        screenId = 0;
        inTextInput = false;

        gameThread = new Thread() {

            private long lastFrameTime;
            // Target frame period in ms, giving about 10 frames a second.
            public long frameDelay = 100L;
            private final BPGameCanvas canvas;

            public final void run() {
                // Starting 100 ms back makes the first frame's elapsed time at least the frame
                // period, so the first sleep is the 1 ms minimum.
                lastFrameTime = System.currentTimeMillis() - 100L;
                canvas.repaintPending = true;
                canvas.phaseStartTime = System.currentTimeMillis();
                while (BPGameCanvas.running) {
                    // While hidden, tick(true) runs once per hide, since it clears repaintPending
                    // and only showNotify() sets it again; the loop then polls every 500 ms.
                    if (!canvas.isShown()) {
                        if (canvas.repaintPending) {
                            canvas.tick(true);
                        }
                        try {
                            Thread.sleep(500L);
                        }
                        catch (InterruptedException exception) {
                        }
                        continue;
                    }
                    // lastFrameTime now holds the time spent since the previous frame ended. The
                    // sleep is the rest of frameDelay but at least 1 ms: 40 ms of work gives a 60
                    // ms sleep, 150 ms gives 1 ms, and slowMode adds 300 ms on top.
                    lastFrameTime = System.currentTimeMillis() - lastFrameTime;
                    try {
                        long sleepMs = frameDelay - lastFrameTime > 1L ? frameDelay - lastFrameTime : 1L;
                        if (BPGameCanvas.slowMode) {
                            sleepMs += 300L;
                        }
                        Thread.sleep(sleepMs);
                    }
                    catch (InterruptedException interruptedException) {
                    }
                    lastFrameTime = System.currentTimeMillis();
                    canvas.repaintPending = true;
                    // Each intro frame performs one loading step; splashTicks only moves on once
                    // the splash has left phase 0, and any key pending during the intro is
                    // discarded.
                    if (canvas.introPlaying) {
                        canvas.loadAnimations(splashTicks);
                        if (!canvas.splashRunning) {
                            Stage.loadProgress = 0;
                        }
                        if (canvas.splashPhase > 0) {
                            ++splashTicks;
                        }
                        // Example with splashFrameCount 3: steps 3 to 9 load resources, input
                        // handling starts when splashTicks reaches 10, and the intro ends at 11.
                        if (splashTicks > 6 + splashFrameCount + 1) {
                            canvas.introPlaying = false;
                        }
                        keyPressedPending = false;
                        keyReleasedPending = false;
                    }
                    // Phase 0 steps through sequence 0 one frame per tick, then jumps to phase 2,
                    // since sequence 1 is only drawn as an overlay during phase 0. Every later
                    // phase is held 1500 ms until splashPhase reaches splashFrameCount. With
                    // splashFrameCount 4, phases 2 and 3 show 1.5 s each; with exactly 2 sequences
                    // the splash ends as soon as phase 0 finishes.
                    if (canvas.splashRunning) {
                        if (canvas.splashPhase == 0) {
                            if (splashFrame >= splashAnim.frames[0].length - 1) {
                                canvas.splashPhase = 2;
                                if (splashFrameCount == 2) {
                                    splashAnim = null;
                                    canvas.splashRunning = false;
                                }
                                splashFrame = (byte) 0;
                                canvas.phaseStartTime = System.currentTimeMillis();
                            } else {
                                ++splashFrame;
                            }
                        } else if (System.currentTimeMillis() - canvas.phaseStartTime > 1500L) {
                            ++canvas.splashPhase;
                            canvas.phaseStartTime = System.currentTimeMillis();
                            if (canvas.splashPhase >= splashFrameCount) {
                                splashAnim = null;
                                canvas.splashRunning = false;
                            }
                        }
                    }
                    // Input and updates start only after loading step splashFrameCount + 6 has
                    // opened the first screen.
                    if (splashTicks > 6 + splashFrameCount) {
                        if (keyPressedPending) {
                            canvas.handleInput();
                            // Queued keys reuse pendingKey, so each one goes through the same
                            // handleInput() path as the first press.
                            for (int i2 = 0; i2 < queuedKeyCount; ++i2) {
                                pendingKey = queuedKeys[i2];
                                canvas.handleInput();
                            }
                            queuedKeyCount = 0;
                            keyPressedPending = false;
                        }
                        canvas.update();
                        if (keyReleasedPending) {
                            // The release is handled after update(), so a press and release in the
                            // same frame still reach the screen or game in that order.
                            BPGameCanvas.handleKey(BPGameCanvas.mapKey(canvas.pendingReleaseKey));
                            keyReleasedPending = false;
                        }
                    }
                    // serviceRepaints() makes the game thread wait until paint() is done, so a
                    // paint never overlaps the next frame's update.
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // Reached only after shutdown() clears running.
                BPGameCanvas.midlet.destroyApp(true);
                BPGameCanvas.midlet.notifyDestroyed();
            }

            {
                canvas = BPGameCanvas.this;
            }
        };
        overlay = new Stage(this);
        gameThread.start();
    }

    /**
     * Called by the game loop while the canvas is hidden. Once the intro is over, a running game
     * is replaced by the pause menu, the held key is released, and music stops when hideMusic is
     * set. All key state is then cleared to -100 so no press survives the interruption.
     */
    public final void tick(boolean hideMusic) {
        if (screenMode == 1) {
            // Stage is flagged paused even during the intro, before any menus exist.
            Stage.paused = true;
        }
        suppressMusic = false;
        if (splashTicks > 6 + splashFrameCount) {
            if (screenMode == 1) {
                // The pause menu is set a second time when scrollable, so that it also starts at
                // scroll offset 0.
                Stage.leave();
                currentScreen = optionsScreen;
                setScreen(currentScreen, null, 100);
                screenMode = 0;
                if (currentScreen.isScrollable()) {
                    currentScreen.scrollOffset = 0;
                    setScreen(currentScreen, null, 100);
                }
            }
            // Acts as the release of whatever key was held when the canvas lost focus.
            keyReleased(pendingKey);
            if (pendingKey != 0) {
                handleKey(pendingKey);
            }
            if (currentScreen != null) {
                currentScreen.reset();
            }
            // currentMusicTrack is kept, so with suppressMusic cleared the next key press restarts
            // the same track.
            if (hideMusic) {
                stopMusic();
            }
        }
        repaintPending = false;
        pendingKey = -100;
        pendingReleaseKey = -100;
        lastKey = -100;
        keyPressedPending = false;
        keyReleasedPending = false;
    }

    public final void hideNotify() {
    }

    /**
     * Setting repaintPending lets the game loop run tick(true) the next time the canvas is hidden.
     */
    public final void showNotify() {
        if (currentScreen != null) {
            currentScreen.reset();
        }
        repaintPending = true;
    }

    /**
     * Saves before clearing running; the game thread then leaves its loop and destroys the MIDlet.
     */
    private static void shutdown() {
        BPGameCanvas.saveGame();
        running = false;
        BPGameCanvas.stopMusic();
    }

    /**
     * Runs once per frame on the game thread, after input. The level preview has nothing to
     * update, and text input takes over the frame. A finished score upload is turned into its
     * result screen before the usual screen or game update.
     */
    public final void update() {
        if (screenMode == 2) {
            return;
        }
        if (inTextInput) {
            nameInput.update(lastKey);
            return;
        }
        if (urlPending) {
            // scoreSentScreen is shown when the reply equals this exact text and is reset to its
            // top; any other reply shows sendFailedScreen.
            ScrollMenu target = pendingUrl.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? scoreSentScreen : sendFailedScreen;
            if (pendingUrl.compareTo("INF/Wynik zostal wprowadzony.") == 0) {
                scoreSentScreen.scrollPosition = 0;
                target = scoreSentScreen;
            }
            setScreen(target, null, 100);
            urlPending = false;
        }
        if (screenMode == 0) {
            currentScreen.update();
        } else {
            Stage.update();
        }
    }

    /**
     * Runs on the UI thread and only records the key; handleInput() on the game thread acts on it.
     * Only the first press per frame is kept in pendingKey. Completing the digit code toggles
     * cheatActive and starts the blinking message in paint().
     */
    public final void keyPressed(int key) {
        if (!keyPressedPending) {
            keyPressedPending = true;
            pendingKey = key;
        }
        // Any key press cancels a blinking cheat message that is still showing.
        flashCodeShown = false;
        if (cheatEnabled) {
            cheatEnabled = false;
        }
        // the last keypad digits typed are matched against the cheat code
        if (keyBuffer.toString().length() >= "193913".length()) {
            // Dropping the oldest character before appending keeps keyBuffer at six characters or
            // fewer.
            keyBuffer.delete(0, 1);
        }
        if (key == 49) {
            keyBuffer.append("1");
        } else if (key == 51) {
            keyBuffer.append("3");
        } else if (key == 57) {
            keyBuffer.append("9");
        }
        if (keyBuffer.toString().equals("193913")) {
            cheatEnabled = !cheatEnabled;
            if (!cheatActive) {
                enableCheat();
            } else {
                disableCheat();
            }
        }
        // In text input the held raw code is passed to nameInput.update() each frame until the key
        // is released.
        if (inTextInput) {
            lastKey = pendingKey;
        }
    }

    /**
     * Keeps only the first release per frame; the game loop hands it to handleKey() after
     * update(). In text input the release reaches nameInput at once and lastKey is cleared.
     */
    public final void keyReleased(int key) {
        if (!keyReleasedPending) {
            pendingReleaseKey = key;
            keyReleasedPending = true;
            if (inTextInput) {
                nameInput.release();
                lastKey = -100;
            }
        }
    }

    /**
     * Dispatches pendingKey, translated by mapKey(), on the game thread. The order of checks
     * matters: text input first, then the level preview, then the more-games pages, then menu keys
     * by screen, and finally Stage.keyPressed() when the game runs.
     */
    public final void handleInput() {
        // sendingScreen is shown while a score upload runs, so all keys are ignored until
        // requestUrl() swaps the screen.
        if (currentScreen == sendingScreen) {
            return;
        }
        int key = BPGameCanvas.mapKey(pendingKey);
        // suppressMusic is false only after tick(); the first key after that restarts the track
        // that was playing.
        if (!BPGameCanvas.suppressMusic) {
            BPGameCanvas.playMusic(currentMusicTrack);
            BPGameCanvas.suppressMusic = true;
        }
        if (inTextInput) {
            // Confirming a non-empty name stores the score in the table of the current game mode;
            // mode 3 stores Stage.altScore instead of Stage.score. The high score screen then
            // opens on that mode's table.
            if (key == 304 && nameInput.getText().length() > 0) {
                BPGameCanvas.inTextInput = false;
                if (Stage.gameMode == 3) {
                    Stage.addHighScore(Stage.gameMode - 1, Stage.altScore, nameInput.getText());
                } else {
                    Stage.addHighScore(Stage.gameMode - 1, Stage.score, nameInput.getText());
                }
                selectedLevelIndex = (byte) (Stage.gameMode - 1);
                screenMode = 0;
                currentScreen = highScoreScreen;
                setScreen(currentScreen, null, 100);
                return;
            }
            nameInput.handle(pendingKey);
            return;
        }
        // In the level preview only the right soft key acts: it drops the preview image and
        // returns to the menus.
        if (screenMode == 2) {
            if (key == 305) {
                levelPreviewAnim = null;
                screenMode = 0;
                return;
            }
        } else {
            MenuItem item;
            if (screenMode == 0) {
                // On the more-games pages, fire or the left soft key closes the application, but
                // only when the current entry has a link.
                if (screenId == 101 || screenId == 102) {
                    if (key == 299 || key == 304) {
                        if (wapUrls[moreGamesIndex] != null) {
                            needsRefresh = true;
                            BPGameCanvas.shutdown();
                        }
                        return;
                    }
                    // Up and down scroll only when the image plus the text lines and two spare
                    // lines are taller than 280 pixels.
                    if (moreGamesImages[moreGamesIndex] != null && moreGamesImages[moreGamesIndex].getHeight() + (moreGamesLines[moreGamesIndex].length + 2) * TextUtil.lineHeight(22) > 280) {
                        if (key == 300 && menuSelection > 0) {
                            --menuSelection;
                        }
                        if (key == 301 && menuSelection < moreGamesPageCounts[moreGamesIndex]) {
                            ++menuSelection;
                        }
                    }
                    if (key == 302) {
                        menuSelection = 0;
                        // Left wraps backwards: from entry 0 the index becomes moreGamesCount,
                        // then is decremented to the last entry.
                        moreGamesIndex = moreGamesIndex > 0 ? moreGamesIndex : moreGamesCount;
                        --moreGamesIndex;
                    }
                    if (key == 303) {
                        menuSelection = 0;
                        // Right wraps from the last entry back to 0; both directions reset the
                        // scroll page.
                        moreGamesIndex = moreGamesIndex < moreGamesCount - 1 ? moreGamesIndex + 1 : 0;
                    }
                    // Right soft key: back to the main menu from 101, quit from 102.
                    if (screenId == 101) {
                        if (key == 305) {
                            screenId = 0;
                            Menu.setMenu(mainScreen);
                        }
                        return;
                    }
                    if (screenId == 102) {
                        if (key == 305) {
                            BPGameCanvas.shutdown();
                        }
                        return;
                    }
                }
                if (inTextInput) {
                    if (key == 304) {
                        inTextInput = false;
                        currentScreen = gameMenuScreen;
                        setScreen(currentScreen, null, 100);
                        return;
                    }
                    nameInput.handle(pendingKey);
                    setScreen(currentScreen, null, 100);
                    return;
                }
                // Left and right on the settings screens both flip the two-state items, but they
                // step the item at musicTrackItem in opposite directions, clamped to 0..3. A
                // save follows only if a two-state item flipped.
                if (key == 302 && (currentScreen == settingsScreen || currentScreen == optionsSubScreen)) {
                    // Sound on is index 1, and turning it off also forgets currentMusicTrack. For
                    // vibration index 0 means on: vibrate() only buzzes at index 0, so switching
                    // it on gives a short buzz.
                    boolean changed = false;
                    if ((item = currentScreen.getSelectedItem()) == soundToggleItem) {
                        if (soundToggleItem.index == 1) {
                            soundToggleItem.index = 0;
                            changed = true;
                            currentMusicTrack = -1;
                            BPGameCanvas.stopMusic();
                        } else {
                            soundToggleItem.index = 1;
                            changed = true;
                            BPGameCanvas.playMusic(0);
                        }
                    }
                    if (item == vibrateToggleItem) {
                        if (vibrateToggleItem.index == 1) {
                            vibrateToggleItem.index = 0;
                            BPGameCanvas.vibrate();
                        } else {
                            vibrateToggleItem.index = 1;
                        }
                        changed = true;
                    }
                    if (item == aimGuideItem) {
                        aimGuideItem.index = aimGuideItem.index == 1 ? 0 : 1;
                        changed = true;
                    }
                    // The track selector moves down by one and plays the new track; at 0 it stays
                    // at 0 without restarting music. Track changes do not set changed, so they are
                    // not saved here.
                    if (item == musicTrackItem) {
                        if (--musicTrackItem.index >= 0) {
                            BPGameCanvas.playMusic(musicTrackItem.index);
                        } else {
                            musicTrackItem.index = 0;
                        }
                    }
                    if (changed) {
                        BPGameCanvas.saveGame();
                    }
                    return;
                }
                if (key == 303 && (currentScreen == settingsScreen || currentScreen == optionsSubScreen)) {
                    boolean bl = false;
                    if ((item = currentScreen.getSelectedItem()) == soundToggleItem) {
                        if (soundToggleItem.index == 1) {
                            soundToggleItem.index = 0;
                            currentMusicTrack = -1;
                            BPGameCanvas.stopMusic();
                        } else {
                            soundToggleItem.index = 1;
                            BPGameCanvas.playMusic(0);
                        }
                        bl = true;
                    }
                    if (item == vibrateToggleItem) {
                        if (vibrateToggleItem.index == 1) {
                            vibrateToggleItem.index = 0;
                            BPGameCanvas.vibrate();
                        } else {
                            vibrateToggleItem.index = 1;
                        }
                        bl = true;
                    }
                    if (item == aimGuideItem) {
                        aimGuideItem.index = aimGuideItem.index == 1 ? 0 : 1;
                        bl = true;
                    }
                    if (item == musicTrackItem) {
                        // Right stops at 3: from 3 the index goes to 4, is put back to 3, and
                        // nothing new plays.
                        if (++musicTrackItem.index <= 3) {
                            BPGameCanvas.playMusic(musicTrackItem.index);
                        } else {
                            musicTrackItem.index = 3;
                        }
                    }
                    if (bl) {
                        BPGameCanvas.saveGame();
                    }
                    return;
                }
                if (key == 305) {
                    // The right soft key on continueButton returns to the main menu without
                    // starting a game.
                    if (currentScreen == continueButton) {
                        currentScreen = mainScreen;
                        currentScreen.refresh();
                        return;
                    }
                    // soundPromptScreen is shown at first start, with selection 0. The right
                    // soft key allows music but leaves sound off. Fire or the left soft key turns
                    // sound on (below).
                    if (currentScreen == soundPromptScreen) {
                        musicAllowed = true;
                        soundToggleItem.index = 0;
                        setScreen(mainScreen, null, 0);
                        BPGameCanvas.playMusic(0);
                        return;
                    }
                    // The right soft key on the pause menu resumes the game.
                    if (currentScreen == optionsScreen) {
                        screenMode = 1;
                        currentScreen = null;
                        return;
                    }
                    if (currentScreen == scoreSentScreen) {
                        setScreen(highScoreScreen, null, 100);
                        return;
                    }
                    // At first start the language list cannot be left with the right soft key.
                    if (currentScreen == listScreen && currentScreen.parent == soundPromptScreen) {
                        return;
                    }
                    // Backing out of the game menu restarts track 0 when sound is on.
                    if (currentScreen == gameMenuScreen && soundToggleItem.index > 0) {
                        BPGameCanvas.playMusic(0);
                    }
                    // On the main screen the right soft key selects the last item, exitItem. If
                    // the list is scrollable, the offset moves up one item height at a time (0,
                    // then minus one height, and so on) until the list's bottom sits above the
                    // bottom frame of bgAnim with 2 pixels spare.
                    if (currentScreen == mainScreen || currentScreen == optionsScreen) {
                        currentScreen.selectedIndex = (byte) (currentScreen.items.size() - 1);
                        if (currentScreen.isScrollable()) {
                            int max = 0;
                            while (currentScreen.scrollOffset + currentScreen.items.size() * BPGameCanvas.menuAnim.getHeight(3, 0) + BPGameCanvas.scrollY > 320 - BPGameCanvas.bgAnim.getHeight(2, 0) - 2) {
                                int n2 = max++;
                                currentScreen.scrollOffset = (short) (0 - n2 * BPGameCanvas.menuAnim.getHeight(3, 0));
                            }
                        }
                        setScreen(currentScreen, null, 100);
                        return;
                    }
                    // ScrollMenus handle the right soft key themselves.
                    if (currentScreen instanceof ScrollMenu) {
                        currentScreen.handleKey(key);
                        return;
                    }
                    // Screens below the pause menu go back with setScreen(), keeping the parent's
                    // selection; others go back through Menu.setMenu().
                    if (currentScreen.parent != null) {
                        if (currentScreen.parent == optionsScreen || currentScreen.parent == optionsSubScreen || currentScreen.parent == optionsRulesScreen || currentScreen.parent == optionsHelpTopicsScreen || currentScreen.parent == optionsAimGuideHelpScreen) {
                            setScreen(currentScreen.parent, null, 100);
                        } else {
                            Menu.setMenu(currentScreen.parent);
                        }
                        return;
                    }
                    // A screen with no parent is just refreshed.
                    setScreen(currentScreen, null, 100);
                } else {
                    // Fire and the left soft key act on the current screen or its selected item;
                    // every other key goes to currentScreen.handleKey().
                    if (key == 299 || key == 304) {
                        if (currentScreen == warningButton) {
                            currentScreen = levelSelectScreen;
                            setScreen(currentScreen, null, 100);
                            return;
                        }
                        if (currentScreen == confirmButton) {
                            currentScreen = gameMenuScreen;
                            setScreen(currentScreen, null, 100);
                            return;
                        }
                        // Starts a new game in the slot chosen before continueButton appeared.
                        if (currentScreen == continueButton) {
                            screenMode = 1;
                            Stage.startGame(selectedSlot, false);
                            return;
                        }
                        // listScreen is the language list. The choice is saved immediately. At
                        // first start (parent soundPromptScreen) it leads on there with selection
                        // 0; from settings it returns there with the selection kept.
                        if (currentScreen == listScreen) {
                            BPGameCanvas.selectLanguage(currentScreen.selectedIndex);
                            Menu screen;
                            int index;
                            if (currentScreen.parent != settingsScreen) {
                                screen = soundPromptScreen;
                                index = 0;
                            } else {
                                if (currentScreen.parent != settingsScreen) {
                                    return;
                                }
                                screen = currentScreen.parent;
                                index = 100;
                            }
                            setScreen(screen, null, index);
                            return;
                        }
                        // Confirming exit shows the more-games pages in their quitting form
                        // (screenId 102) with the opening slide, or quits at once when those pages
                        // are off. drawMoreGames() runs once on a 1x1 image so textTopY and
                        // textHeight are set before the first real paint starts the slide.
                        if (currentScreen == backToMainButton || currentScreen == backToOptionsButton) {
                            if (moreGamesEnabled) {
                                screenId = 102;
                                ScrollMenu.closing = true;
                                ScrollMenu.slideStep = 0;
                            } else {
                                BPGameCanvas.shutdown();
                            }
                            Image dummy = Image.createImage(1, 1);
                            BPGameCanvas.drawMoreGames(dummy.getGraphics());
                            return;
                        }
                        // Uploads the top score and shows sendingScreen, which blocks input
                        // until requestUrl() reports back.
                        if (currentScreen == sendScoreScreen) {
                            currentScreen = sendingScreen;
                            startDownload();
                            return;
                        }
                        // A nonzero top score in the shown table offers the upload screen.
                        if (currentScreen == highScoreScreen && BPGameCanvas.highScoreValues[selectedLevelIndex][0] != 0) {
                            sendScoreScreen.parent = highScoreScreen;
                            Menu.setMenu(sendScoreScreen);
                        }
                        if (currentScreen == soundPromptScreen) {
                            if (key == 304 || key == 299) {
                                musicAllowed = true;
                                soundToggleItem.index = 1;
                                BPGameCanvas.playMusic(0);
                                BPGameCanvas.suppressMusic = true;
                            }
                            setScreen(mainScreen, null, 0);
                            return;
                        }
                        // Confirming a score reset clears all tables and returns to the screen
                        // that opened the confirmation, giving it its own parent again.
                        if (currentScreen == slotButton || currentScreen == slotButton2) {
                            BPGameCanvas.resetHighScores();
                            setScreen(currentScreen.parent, currentScreen.parent.parent, 0);
                            return;
                        }
                        // Disabled items ignore fire.
                        if ((item = currentScreen.getSelectedItem()) != null && item.enabled) {
                            // With a single level, the gallery item opens that level's preview
                            // directly, after the same lock check as the level list.
                            if (levelCount == 1 && currentScreen == mainScreen && item == galleryItem) {
                                if (!Stage.unlocked[0] && !cheatActive) {
                                    currentScreen = warningButton;
                                    warningButton.listIndex = 101;
                                    setScreen(currentScreen, null, 100);
                                    return;
                                }
                                // The preview loads on the game thread; loadingLevel makes any
                                // paint during the load show the RenderState progress bar, and
                                // repaint() with serviceRepaints() then draws the finished preview
                                // at once.
                                BPGameCanvas.loadingLevel = true;
                                screenMode = 2;
                                RenderState.loading = true;
                                Stage.animFrame = 0;
                                RenderState.loadStep = 0;
                                RenderState.progress = 0;
                                levelPreviewAnim = new Animation(BPGameCanvas.midlet, "/b0.ani", "/b0.bgs", null, true, 240, 320);
                                RenderState.loading = false;
                                RenderState.progress = RenderState.progressMax;
                                repaint();
                                serviceRepaints();
                                BPGameCanvas.loadingLevel = false;
                                selectedLevel = (byte) 0;
                                return;
                            }
                            // The third slot needs Stage.allUnlocked or the cheat; otherwise
                            // confirmButton is shown.
                            if (currentScreen == gameMenuScreen && item == slotThreeItem && !Stage.allUnlocked && !cheatActive) {
                                currentScreen = confirmButton;
                                setScreen(currentScreen, null, 100);
                                return;
                            }
                            if (currentScreen == levelSelectScreen) {
                                for (int i = 0; i < levelCount; ++i) {
                                    if (item != levelItems[i]) continue;
                                    if (!Stage.unlocked[i] && !cheatActive) {
                                        currentScreen = warningButton;
                                        // Locked levels share warnings in groups of three: level 4
                                        // sets warningButton.listIndex to 101 + 4 / 3 = 102.
                                        warningButton.listIndex = 101 + i / 3;
                                        setScreen(currentScreen, null, 100);
                                        return;
                                    }
                                    BPGameCanvas.loadingLevel = true;
                                    screenMode = 2;
                                    RenderState.loading = true;
                                    Stage.animFrame = 0;
                                    RenderState.loadStep = 0;
                                    RenderState.progress = 0;
                                    levelPreviewAnim = new Animation(BPGameCanvas.midlet, "/b" + i + ".ani", "/b" + i + ".bgs", null, true, 240, 320);
                                    RenderState.loading = false;
                                    RenderState.progress = RenderState.progressMax;
                                    repaint();
                                    serviceRepaints();
                                    BPGameCanvas.loadingLevel = false;
                                    selectedLevel = (byte) i;
                                    return;
                                }
                                return;
                            }
                            if (currentScreen == helpScreen) {
                                return;
                            }
                            Menu previousScreen = currentScreen;
                            // With three levels or fewer, the slot items skip their level lists:
                            // each maps straight to one level and slot screen, crossing as in the
                            // item setup (slotOneItem to slotTwoScreen with level 1, slotTwoItem
                            // to slotOneScreen with level 0, the third to level 2). The level is
                            // capped at the last one, so with levelCount 2 the third slot gets
                            // level 1.
                            if (currentScreen == gameMenuScreen && levelCount <= 3) {
                                int n;
                                if (item == slotOneItem) {
                                    n = 1;
                                    currentScreen = slotTwoScreen;
                                } else if (item == slotTwoItem) {
                                    n = 0;
                                    currentScreen = slotOneScreen;
                                } else {
                                    n = 2;
                                    currentScreen = slotThreeScreen;
                                }
                                if (n > levelCount - 1) {
                                    n = levelCount - 1;
                                }
                                item = levelItems[n];
                            }
                            // The chosen level becomes selectedLevel. With a saved game present,
                            // continueButton asks first and remembers the slot; otherwise the game
                            // starts in slot 1 right away and currentScreen goes back to the
                            // screen fire was pressed on.
                            if (currentScreen == slotOneScreen) {
                                for (int i = 0; i < levelItems.length; ++i) {
                                    if (item != levelItems[i]) continue;
                                    selectedLevel = (byte) i;
                                    break;
                                }
                                if (continueItem.enabled) {
                                    currentScreen = continueButton;
                                    currentScreen.refresh();
                                    selectedSlot = 1;
                                    return;
                                }
                                screenMode = 1;
                                Stage.startGame((byte) 1, false);
                                currentScreen = previousScreen;
                                return;
                            }
                            // Same as the first slot screen, for slot 2.
                            if (currentScreen == slotTwoScreen) {
                                for (int i = 0; i < levelItems.length; ++i) {
                                    if (item != levelItems[i]) continue;
                                    selectedLevel = (byte) i;
                                    break;
                                }
                                if (continueItem.enabled) {
                                    currentScreen = continueButton;
                                    currentScreen.refresh();
                                    selectedSlot = 2;
                                    return;
                                }
                                screenMode = 1;
                                Stage.startGame((byte) 2, false);
                                currentScreen = previousScreen;
                                return;
                            }
                            // Same as the first slot screen, for slot 3.
                            if (currentScreen == slotThreeScreen) {
                                for (int i = 0; i < levelItems.length; ++i) {
                                    if (item != levelItems[i]) continue;
                                    selectedLevel = (byte) i;
                                    break;
                                }
                                if (continueItem.enabled) {
                                    currentScreen = continueButton;
                                    currentScreen.refresh();
                                    selectedSlot = 3;
                                    return;
                                }
                                screenMode = 1;
                                Stage.startGame((byte) 3, false);
                                currentScreen = previousScreen;
                                return;
                            }
                            // Restores the screen fire was pressed on, since the slot mapping
                            // above may have replaced it.
                            currentScreen = previousScreen;
                            if (currentScreen == optionsScreen) {
                                // Selection 0 on mainScreen becomes 1 in setScreen() when
                                // continueItem is disabled.
                                if (item == mainMenuItem) {
                                    screenMode = 0;
                                    currentScreen = mainScreen;
                                    setScreen(currentScreen, null, 0);
                                    currentScreen.refresh();
                                    return;
                                }
                                // resumeItem resumes play. Leaving for the main menu goes through
                                // mainMenuItem.
                                if (item == resumeItem) {
                                    screenMode = 1;
                                    currentScreen = null;
                                    return;
                                }
                                // Other pause menu items open their target screen through
                                // activate().
                                item.activate(optionsScreen);
                                if (item == optionsSettingsItem) {
                                    // scroll up until the whole list fits above the soft keys
                                    Menu screen = currentScreen;
                                    int offset = 0;
                                    while (true) {
                                        screen.scrollOffset = (short) offset;
                                        // Steps the offset up one pixel at a time until the item
                                        // count times the selected item's labelWidth, plus the
                                        // offset, ends 10 pixels above the first HUD image.
                                        if (currentScreen.scrollOffset + currentScreen.items.size() * currentScreen.getSelectedItem().labelWidth < 320 - hudImages[0].getHeight() - 10) {
                                            break;
                                        }
                                        screen = currentScreen;
                                        offset = screen.scrollOffset - 1;
                                    }
                                    setScreen(currentScreen, null, 0);
                                }
                                if (item == mainMenuItem) {
                                    BPGameCanvas.playMusic(0);
                                }
                                return;
                            }
                            // On the settings screens fire toggles the same items as left and
                            // right; these changes are written by the next saveGame() call.
                            if (currentScreen == optionsSubScreen || currentScreen == settingsScreen) {
                                if (item == soundToggleItem) {
                                    if (soundToggleItem.index == 1) {
                                        soundToggleItem.index = 0;
                                        currentMusicTrack = -1;
                                        BPGameCanvas.stopMusic();
                                        return;
                                    }
                                    soundToggleItem.index = 1;
                                    BPGameCanvas.playMusic(0);
                                    return;
                                }
                                if (item == vibrateToggleItem) {
                                    if (vibrateToggleItem.index == 1) {
                                        vibrateToggleItem.index = 0;
                                        BPGameCanvas.vibrate();
                                        return;
                                    }
                                    vibrateToggleItem.index = 1;
                                    return;
                                }
                                // Fire moves the track selector up like the right key, stopping at
                                // 3.
                                if (item == musicTrackItem) {
                                    if (++musicTrackItem.index <= 3) {
                                        BPGameCanvas.playMusic(musicTrackItem.index);
                                        return;
                                    }
                                    musicTrackItem.index = 3;
                                    return;
                                }
                                // The language list is opened with settingsScreen as its parent,
                                // which the listScreen branch above uses to come back here.
                                if (item == languageItem) {
                                    setScreen(listScreen, settingsScreen, 0);
                                    return;
                                }
                                if (item == resetScoresItem || item == optionsResetScoresItem) {
                                    if (currentScreen == optionsSubScreen) {
                                        item.activate(optionsSubScreen);
                                        return;
                                    }
                                    item.activate(settingsScreen);
                                    return;
                                }
                            } else if (currentScreen == soundButton || currentScreen == backToMainButton || currentScreen == backToOptionsButton) {
                                BPGameCanvas.shutdown();
                                return;
                            }
                            if (currentScreen == helpTopicsScreen) {
                                item.activate(helpTopicsScreen);
                                return;
                            }
                            // activate() returning false means the item opened no screen; only the
                            // continue and more-games items get extra handling then.
                            if (!item.activate(mainScreen)) {
                                if (item == continueItem && continueItem.enabled) {
                                    screenMode = 1;
                                    // Resumes the saved game instead of starting a new one.
                                    Stage.continueGame();
                                    return;
                                }
                                // Opens the more-games pages from the main menu with the opening
                                // slide, setting up the layout as the exit path does.
                                if (item == moreGamesItem) {
                                    screenId = 101;
                                    ScrollMenu.closing = true;
                                    ScrollMenu.slideStep = 0;
                                    Image dummy = Image.createImage(1, 1);
                                    BPGameCanvas.drawMoreGames(dummy.getGraphics());
                                    return;
                                }
                                currentScreen.handleKey(key);
                            }
                        }
                    } else {
                        currentScreen.handleKey(key);
                    }
                }
            } else {
                // While the game runs, every mapped key goes to Stage.
                Stage.keyPressed(key);
            }
        }
    }

    /**
     * Release handling after the frame's update: in menus the current screen is reset, in the game
     * Stage gets the release code. Nothing happens in text input, where keyReleased() already told
     * nameInput.
     */
    public static void handleKey(int key) {
        if (!inTextInput) {
            if (screenMode == 0) {
                currentScreen.reset();
            } else {
                Stage.keyReleased(key);
            }
        }
    }

    /**
     * Performs one intro loading step per call, chosen by step. Step 0 loads the background used
     * by the progress bar; steps splashFrameCount + 0 to + 6 load the menu animation, the save and
     * Stage, the texts, the game animation and screen tree, music and the language list, the menu
     * items, and finally open the first screen. Later steps use what earlier ones built: the items
     * need the screens and the saved settings.
     */
    public final void loadAnimations(int step) {
        if (splashPhase == 0) {
            return;
        }
        Stage.loadProgress = 0;
        if (step == 0) {
            bgAnim = new Animation(midlet, "/w.ani", "/w.bgs", null, true, 240, 320);
            barWidth = bgAnim.getWidth(8, 0);
        }
        if (step == splashFrameCount + 0) {
            menuAnim = new Animation(midlet, "/m.ani", "/m.bgs", null, true, 240, 320);
        } else if (step == splashFrameCount + 1) {
            // Loads the save before the text step, so savedLanguage selects the saved language.
            loadSave();
            Stage.init();
        } else if (step == splashFrameCount + 2) {
            TextUtil.init(midlet, false);
            if (savedLanguage == -1) {
                TextUtil.loadLanguage(midlet, 0);
            } else {
                TextUtil.loadLanguage(midlet, savedLanguage);
            }
        } else if (step == splashFrameCount + 3) {
            Stage.gameAnim = new Animation(midlet, "/k.ani", "/k.bgs", null, true, 240, 320);
            // The parents set here drive the right soft key's back navigation in handleInput().
            mainScreen = new Menu(groupId, null);
            gameMenuScreen = new Menu(groupId, mainScreen);
            slotOneScreen = new Menu(groupId, gameMenuScreen);
            slotThreeScreen = new Menu(groupId, gameMenuScreen);
            slotTwoScreen = new Menu(groupId, gameMenuScreen);
            levelSelectScreen = new Menu(groupId, mainScreen);
            settingsScreen = new Menu(groupId, mainScreen);
            helpTopicsScreen = new Menu(groupId, mainScreen);
            highScoreScreen = new ScrollMenu(0, mainScreen, menuWidth, 1, 5, false);
            continueButton = new ScrollMenu(53, mainScreen, menuWidth, 1, 5, false);
            levelButton = new ScrollMenu(89, null, menuWidth, 1, 5, false);
            levelButton.menuId = groupId;
            levelButton2 = new ScrollMenu(91, null, menuWidth, 1, 5, false);
            restartButton = new ScrollMenu(95, null, menuWidth, 1, 5, false);
            confirmRestartButton = new ScrollMenu(96, null, menuWidth, 1, 5, false);
            warningButton = new ScrollMenu(101, null, menuWidth, 1, 5, false);
            confirmButton = new ScrollMenu(104, null, menuWidth, 1, 5, true);
            menuButton3 = new ScrollMenu(87, null, menuWidth, 1, 5, false);
            optionsScreen = new Menu(groupId, null);
            optionsSubScreen = new Menu(groupId, optionsScreen);
            helpScreen = new Menu(groupId, gameMenuScreen);
            optionsHelpTopicsScreen = new Menu(groupId, optionsScreen);
            soundPromptScreen = new ScrollMenu(5, mainScreen, menuWidth, 1, 5, false);
            backToMainButton = new ScrollMenu(15, mainScreen, menuWidth, 1, 5, false);
            backToOptionsButton = new ScrollMenu(15, optionsScreen, menuWidth, 1, 5, false);
            sendScoreScreen = new ScrollMenu(36, highScoreScreen, menuWidth, 1, 5, false);
            sendingScreen = new ScrollMenu(41, highScoreScreen, menuWidth, 1, 5, true);
            scoreSentScreen = new ScrollMenu(38, mainScreen, menuWidth, 1, 5, false);
            sendFailedScreen = new ScrollMenu(39, mainScreen, menuWidth, 1, 5, true);
            soundButton = new ScrollMenu(15, backToMainButton, menuWidth, 1, 5, true);
            aboutScreen = new ScrollMenu(14, mainScreen, menuWidth, 1, 5, true);
            rulesScreen = new ScrollMenu(51, helpTopicsScreen, menuWidth, 1, 5, true);
            aimGuideHelpScreen = new ScrollMenu(108, helpTopicsScreen, menuWidth, 1, 5, true);
            optionsRulesScreen = new ScrollMenu(51, optionsHelpTopicsScreen, menuWidth, 1, 5, true);
            optionsAimGuideHelpScreen = new ScrollMenu(108, optionsHelpTopicsScreen, menuWidth, 1, 5, true);
            slotButton = new ScrollMenu(49, settingsScreen, menuWidth, 1, 5, false);
            slotButton2 = new ScrollMenu(49, optionsSubScreen, menuWidth, 1, 5, false);
        } else if (step == splashFrameCount + 4) {
            loadMusic();
            listScreen = new Menu(groupId, settingsScreen);
            // Language item ids start at 1000, one per language TextUtil reports.
            languageItems = new MenuItem[TextUtil.languageCount()];
            for (int i = 0; i < TextUtil.languageCount(); ++i) {
                languageItems[i] = new MenuItem(1000 + i, null);
                listScreen.addItem(languageItems[i]);
            }
        } else if (step == splashFrameCount + 5) {
            // continueItem and resumeItem share the id 27 but are separate objects; handleInput()
            // tells them apart by identity.
            continueItem = new MenuItem(27, null);
            resumeItem = new MenuItem(27, null);
            playItem = new MenuItem(8, gameMenuScreen);
            galleryItem = new MenuItem(57, levelSelectScreen);
            optionsItem = new MenuItem(9, settingsScreen);
            optionsSettingsItem = new MenuItem(9, optionsSubScreen);
            helpItem = new MenuItem(10, helpTopicsScreen);
            optionsHelpItem = new MenuItem(10, optionsHelpTopicsScreen);
            aimGuideHelpItem = new MenuItem(47, aimGuideHelpScreen);
            rulesItem = new MenuItem(111, rulesScreen);
            optionsAimGuideHelpItem = new MenuItem(47, optionsAimGuideHelpScreen);
            optionsRulesItem = new MenuItem(111, optionsRulesScreen);
            resetScoresItem = new MenuItem(24, slotButton);
            optionsResetScoresItem = new MenuItem(24, slotButton2);
            aimGuideItem = new MenuItem(47, 18, 2);
            // Restores the saved settings.
            aimGuideItem.index = savedAimGuide;
            highScoresItem = new MenuItem(26, highScoreScreen);
            aboutItem = new MenuItem(11, aboutScreen);
            if (moreGamesEnabled) {
                moreGamesItem = new MenuItem(22, null);
            }
            exitItem = new MenuItem(12, backToMainButton);
            optionsExitItem = new MenuItem(12, backToOptionsButton);
            soundToggleItem = new MenuItem(16, 19, 2);
            musicTrackItem = new MenuItem(112, 19, 4);
            soundToggleItem.index = savedSound;
            vibrateToggleItem = new MenuItem(17, 18, 2);
            vibrateToggleItem.index = savedVibration;
            languageItem = new MenuItem(20, listScreen);
            mainScreen.addItem(continueItem);
            // Without a game to continue, the entry is disabled and the cursor starts on playItem,
            // the second item.
            if (!Stage.canContinue()) {
                continueItem.enabled = false;
                mainScreen.selectedIndex = 1;
            } else {
                continueItem.enabled = true;
            }
            mainScreen.addItem(playItem);
            mainScreen.addItem(galleryItem);
            mainScreen.addItem(optionsItem);
            mainScreen.addItem(highScoresItem);
            mainScreen.addItem(helpItem);
            mainScreen.addItem(aboutItem);
            helpTopicsScreen.addItem(rulesItem);
            helpTopicsScreen.addItem(aimGuideHelpItem);
            optionsHelpTopicsScreen.addItem(optionsRulesItem);
            optionsHelpTopicsScreen.addItem(optionsAimGuideHelpItem);
            loadMoreGames();
            if (moreGamesEnabled) {
                mainScreen.addItem(moreGamesItem);
            }
            mainScreen.addItem(exitItem);
            new MenuItem(10, optionsRulesScreen);
            mainMenuItem = new MenuItem(45, mainScreen);
            optionsScreen.addItem(resumeItem);
            optionsScreen.addItem(optionsSettingsItem);
            optionsScreen.addItem(optionsHelpItem);
            optionsScreen.addItem(mainMenuItem);
            optionsScreen.addItem(optionsExitItem);
            // Slot items point at crossing screens: slotOneItem opens slotTwoScreen and
            // slotTwoItem opens slotOneScreen, and gameMenuScreen lists slotTwoItem first.
            slotOneItem = new MenuItem(52, slotTwoScreen);
            slotTwoItem = new MenuItem(41, slotOneScreen);
            slotThreeItem = new MenuItem(68, slotThreeScreen);
            gameMenuScreen.addItem(slotTwoItem);
            gameMenuScreen.addItem(slotOneItem);
            gameMenuScreen.addItem(slotThreeItem);
            settingsScreen.addItem(soundToggleItem);
            optionsSubScreen.addItem(soundToggleItem);
            optionsSubScreen.addItem(musicTrackItem);
            settingsScreen.addItem(vibrateToggleItem);
            optionsSubScreen.addItem(vibrateToggleItem);
            // The language entry appears only when there is a choice to make.
            if (TextUtil.languageCount() > 1) {
                settingsScreen.addItem(languageItem);
            }
            settingsScreen.addItem(resetScoresItem);
            settingsScreen.addItem(aimGuideItem);
            optionsSubScreen.addItem(optionsResetScoresItem);
            // The name field is as wide as eight W characters and centred on x 120.
            int nameInputWidth = TextUtil.stringWidth("WWWWWWWW", 0, 0);
            nameInput = new NameInput(120 - (nameInputWidth >> 1), nameInputWidth, 20);
            BPGameCanvas.levelCount = 0;
            // count the bundled level animations /b0.ani, /b1.ani, ...
            InputStream levelStream;
            while ((levelStream = midlet.getClass().getResourceAsStream("/b" + levelCount + ".ani")) != null) {
                try {
                    levelStream.close();
                }
                catch (Exception exception) {}
                ++levelCount;
                // At most 100 levels are counted.
                if (levelCount >= 100) break;
            }
            levelItems = new MenuItem[levelCount];
            for (int i = 0; i < levelCount; ++i) {
                levelItems[i] = new MenuItem(58 + i, null);
                levelSelectScreen.addItem(levelItems[i]);
            }
            // Levels are split evenly over the three slot screens in order, and leftovers go to
            // none: with 7 levels each slot screen gets 2, and level 6 appears only in
            // levelSelectScreen.
            int slotSize = levelCount / 3;
            int i3 = 0;
            for (int i = 0; i < slotSize; ++i) {
                slotOneScreen.addItem(levelItems[i3++]);
            }
            for (int i = 0; i < slotSize; ++i) {
                slotTwoScreen.addItem(levelItems[i3++]);
            }
            for (int i = 0; i < slotSize; ++i) {
                slotThreeScreen.addItem(levelItems[i3++]);
            }
        } else if (step == splashFrameCount + 6) {
            Menu menu;
            Menu parent;
            // With no saved language and more than one available, the language list comes first
            // and leads on to soundPromptScreen.
            if (savedLanguage == -1) {
                if (TextUtil.languageCount() > 1) {
                    menu = listScreen;
                    parent = soundPromptScreen;
                } else {
                    menu = soundPromptScreen;
                    parent = mainScreen;
                }
            } else {
                TextUtil.loadLanguage(midlet, savedLanguage);
                menu = soundPromptScreen;
                parent = mainScreen;
            }
            // At first start the order is language list, sound prompt, main screen; with a saved
            // language the sound prompt comes first.
            setScreen(menu, parent, 0);
        }
    }

    /**
     * Makes menu the current screen and refreshes it. parent replaces menu.parent only when it is
     * not null. index 100 keeps the current selection and any other value sets it, but mainScreen
     * never gets 0 while continueItem is disabled, so setScreen(mainScreen, null, 0) leaves the
     * cursor on 1. Selection 0 also scrolls back to the top.
     */
    public static void setScreen(Menu menu, Menu parent, int index) {
        if (parent != null) {
            menu.parent = parent;
        }
        if (index != 100) {
            menu.selectedIndex = (byte) index;
            if (menu == mainScreen && !continueItem.enabled) {
                menu.selectedIndex = (byte) 1;
            }
        }
        if (menu.selectedIndex == 0) {
            menu.scrollOffset = 0;
        }
        currentScreen = menu;
        currentScreen.refresh();
    }

    /**
     * Stores and loads the chosen language. The choice is saved even if
     * unchanged; texts are reloaded only when it differs from the loaded one.
     */
    private static void selectLanguage(int language) {
        BPGameCanvas.savedLanguage = language;
        BPGameCanvas.saveGame();
        if (language == TextUtil.currentLanguage) {
            return;
        }
        TextUtil.loadLanguage(midlet, language);
        mainScreen.refreshItems();
        optionsScreen.refreshItems();
        soundButton.refreshItems();
        soundPromptScreen.refreshItems();
        sendFailedScreen.refreshItems();
        sendScoreScreen.refreshItems();
        scoreSentScreen.refreshItems();
        sendingScreen.refreshItems();
    }

    /**
     * Reads an image pack: an int count, then for each image an int byte length and that many
     * encoded bytes. A length of 0 or less, or bytes that fail to decode, leave a null entry, and
     * with mergeFirst only index 0 is read. On a read error the array built so far is returned;
     * when the resource cannot be opened the result is null, which loadMoreGames() uses to turn
     * its pages off.
     */
    private Image[] loadImages(String resourceName, boolean showProgress, boolean mergeFirst) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        Image[] images = null;
        try {
            inputStream = this.getClass().getResourceAsStream(resourceName);
            dataInputStream = new DataInputStream(inputStream);
            int i = 0;
            int count = dataInputStream.readInt();
            // Stage.loadProgress restarts at 0 for each pack and counts images read when
            // showProgress is set.
            if (showProgress || this.introPlaying) {
                Stage.loadProgress = 0;
            }
            images = new Image[count];
            for (int i3 = 0; i3 < count && (!mergeFirst || i3 != 1); ++i3) {
                if (showProgress) {
                    Stage.loadProgress += 1;
                }
                if ((i = dataInputStream.readInt()) > 0) {
                    byte[] imageData = new byte[i];
                    dataInputStream.readFully(imageData);
                    try {
                        images[i3] = Image.createImage(imageData, 0, imageData.length);
                        continue;
                    }
                    catch (Exception e) {
                        continue;
                    }
                }
                images[i3] = null;
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
        }
        catch (Exception exception) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception exception2) {}
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception exception2) {}
            }
        }
        return images;
    }

    /**
     * splashFrameCount is the number of sequences in the splash animation; it offsets every intro
     * loading step.
     */
    private static void loadSplash() {
        splashAnim = new Animation(midlet, "/s.ani", "/s.bgs", null, true, 240, 320);
        splashFrameCount = splashAnim.sequenceCount();
    }

    /**
     * Builds up to three more-games entries from the application properties WAP-1 to WAP-3 (link)
     * and MoreGames-1 to MoreGames-3 (text), falling back to text 50 when a text property is
     * missing. The text case is adjusted to what the font's charTable can draw, each text is
     * wrapped to 227 pixels, and the /mg image pack supplies one image per entry; moreGamesCount
     * is the pack size.
     */
    private void loadMoreGames() {
        boolean letterFound = false;
        boolean upperCaseFound = false;
        moreGamesCount = 0;
        wapUrls = new String[3];
        moreGamesPageCounts = new int[3];
        moreGamesLines = new String[3][10];
        int lastIndex = 0;
        for (int i = 0; i < 3; ++i) {
            wapUrls[i] = midlet.getAppProperty("WAP-" + (i + 1));
            moreGamesLines[i][0] = midlet.getAppProperty("MoreGames-" + (i + 1));
            if (moreGamesLines[i][0] != null) {
                // lastIndex ends as the last entry that has its own text property, or 0.
                lastIndex = i;
                continue;
            }
            moreGamesLines[i][0] = TextUtil.text(50);
        }
        // pick the letter case the font can render
        if (moreGamesLines[lastIndex][0] != null) {
            char lastChar = moreGamesLines[lastIndex][0].charAt(0);
            for (int i = 0; i < TextUtil.charTable.length; ++i) {
                for (int j = 0; j < TextUtil.charTable[i].length; ++j) {
                    if (TextUtil.charTable[i][j] != lastChar) continue;
                    letterFound = true;
                }
            }
            // If the first character is not in the font, the upper-case form is tried, then lower
            // case; the form found is then applied to the first line of every entry.
            if (!letterFound) {
                moreGamesLines[lastIndex][0] = moreGamesLines[lastIndex][0].toUpperCase();
                lastChar = moreGamesLines[lastIndex][0].charAt(0);
                for (int i = 0; i < TextUtil.charTable.length; ++i) {
                    for (int j = 0; j < TextUtil.charTable[i].length; ++j) {
                        if (TextUtil.charTable[i][j] != lastChar) continue;
                        upperCaseFound = true;
                        letterFound = true;
                    }
                }
                if (!letterFound) {
                    moreGamesLines[lastIndex][0] = moreGamesLines[lastIndex][0].toLowerCase();
                    lastChar = moreGamesLines[lastIndex][0].charAt(0);
                    for (int i = 0; i < TextUtil.charTable.length; ++i) {
                        for (int j = 0; j < TextUtil.charTable[i].length; ++j) {
                            if (TextUtil.charTable[i][j] != lastChar) continue;
                            letterFound = true;
                        }
                    }
                }
                if (letterFound) {
                    for (int i = 0; i < moreGamesLines.length; ++i) {
                        if (moreGamesLines[i][0] == null) continue;
                        if (upperCaseFound) {
                            moreGamesLines[i][0] = moreGamesLines[i][0].toUpperCase();
                            continue;
                        }
                        moreGamesLines[i][0] = moreGamesLines[i][0].toLowerCase();
                    }
                }
            }
        }
        for (int i = 0; i < 3 && moreGamesLines[i][0] != null; ++i) {
            // After wrapping, moreGamesLines[i] holds the wrapped lines instead of the single raw
            // text.
            moreGamesLines[i] = TextUtil.wrap(moreGamesLines[i][0], 227, 0, 0, ' ', true);
        }
        moreGamesImages = this.loadImages("/mg", true, false);
        // With no /mg image pack the more-games pages are turned off, together with their
        // menu entry.
        if (moreGamesImages == null) {
            moreGamesEnabled = false;
            return;
        }
        moreGamesCount = moreGamesImages.length;
        // Counts how many line heights the content must scroll so that image, text and one spare
        // line fit above the bottom HUD image; pages are that count plus 1. With an image 200
        // high, 4 lines, line height 20 and a limit of 273: 315, then 295, then 275 are too tall,
        // and 255 fits after three steps, giving 4 pages.
        for (int i = 0; i < 3; ++i) {
            int i2 = 0;
            int y = 15;
            while (y + moreGamesImages[i].getHeight() + (moreGamesLines[i].length + 1) * TextUtil.lineHeight(22) > 295 - hudImages[3].getHeight() - 2) {
                ++i2;
                y -= TextUtil.lineHeight(22);
            }
            moreGamesPageCounts[i] = i2 + 1;
        }
    }

    /**
     * Either way flashCodeShown makes paint() blink message 42 or 43 for ten paints.
     */
    private void enableCheat() {
        cheatActive = true;
        flashCodeShown = true;
    }

    private void disableCheat() {
        cheatActive = false;
        flashCodeShown = true;
    }

    /**
     * Sets every entry to score 0 and name BP in memory, then deletes the HighScores store; the
     * in-memory reset stays even when the delete throws, as it does when the store does not exist.
     */
    private static void resetHighScores() {
        try {
            for (int i = 0; i < highScoreValues.length; ++i) {
                for (int j = 0; j < highScoreValues[i].length; ++j) {
                    highScoreValues[i][j] = 0;
                    highScoreNames[i][j] = "BP";
                }
            }
            RecordStore.deleteRecordStore("HighScores");
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws one frame by mode: progress bar or preview in screenMode 2, the name field in text
     * input, the intro until splash and loading end, and otherwise menus, more-games pages or the
     * game. Pause-menu screens are drawn over Stage.paint() output with drawingOverGame set, and
     * the cheat message blinks on top of everything.
     */
    public final void paint(Graphics g) {
        drawingOverGame = false;
        g.setClip(0, 0, 240, 320);
        if (screenMode == 2) {
            if (loadingLevel) {
                drawProgressBar(g, RenderState.progress, RenderState.progressMax);
                return;
            }
            levelPreviewAnim.drawFrame(0, 0, 0, 0, 0, g);
            drawSoftKeys(g, -100, 0);
            return;
        }
        if (inTextInput) {
            nameInput.paint(g);
            return;
        }
        if (!splashRunning && !introPlaying) {
            if (screenMode == 0) {
                if (screenId == 101 || screenId == 102) {
                    drawMoreGames(g);
                } else if (screenId == 0) {
                    // The waiting screen is drawn by hand: background, menuAnim frame 0 centred at
                    // the top, then a panel and caption 37 centred vertically between that frame
                    // and frame 4's height.
                    if (currentScreen == sendingScreen) {
                        drawBackground(g);
                        menuAnim.drawFrame(0, 0, 240 - menuAnim.getWidth(0, 0) >> 1, 0, 0, g);
                        ScrollMenu.closing = false;
                        ScrollMenu.drawPanel(g, 6, (320 - menuAnim.getHeight(0, 0) - menuAnim.getHeight(4, 0) >> 1) - TextUtil.lineHeight(37) / 2 + menuAnim.getHeight(0, 0), TextUtil.lineHeight(0));
                        Stage.drawCaption(g, 37, (320 - menuAnim.getHeight(0, 0) - menuAnim.getHeight(4, 0) >> 1) - TextUtil.lineHeight(37) / 2 + menuAnim.getHeight(0, 0));
                    } else if (currentScreen == optionsScreen || currentScreen == optionsSubScreen || currentScreen == optionsRulesScreen || currentScreen == slotButton2 || currentScreen == backToOptionsButton || currentScreen == optionsHelpTopicsScreen || currentScreen == optionsAimGuideHelpScreen) {
                        drawingOverGame = true;
                        Stage.paint(g);
                        BPGameCanvas.currentScreen.paint(g, 120, BPGameCanvas.scrollY);
                    } else {
                        g.setClip(0, 0, 240, 320);
                        BPGameCanvas.currentScreen.paint(g, 120, BPGameCanvas.scrollY);
                    }
                }
            } else {
                Stage.paint(g);
            }
            if (flashCodeShown) {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, 240, 320);
                // The message shows on every second paint and stops after ten paints, so it blinks
                // five times.
                if (++overlayTicks % 2 == 0) {
                    TextUtil.drawText(cheatActive ? 42 : 43, 0, "", 120, 160, 0, 0, g, 1, 240);
                    if (overlayTicks == 10) {
                        flashCodeShown = false;
                        overlayTicks = 0;
                    }
                }
            }
        } else {
            if (introPlaying && !splashRunning) {
                // Intro progress runs over 8 steps from splashTicks - splashFrameCount + 1, so at
                // step splashFrameCount + 3 the bar is 4 of 8 full.
                drawProgressBar(g, splashTicks - splashFrameCount + 1, 8);
            }
            if (splashAnim != null) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                splashAnim.drawFrame(splashPhase, splashFrame, 120, 160, 0, g);
                // Sequence 1 is drawn at the bottom centre only during phase 0.
                if (splashPhase == 0) {
                    splashAnim.drawFrame(1, 0, 120 - splashAnim.getWidth(1, 0) / 2, 320 - splashAnim.getHeight(1, 0) - 6, 0, g);
                }
            }
        }
    }

    /**
     * Draws HUD images in the bottom corners in untranslated screen coordinates: the right one 2
     * pixels in from the right and bottom edges, the left one at x 1. -100 leaves a side empty.
     */
    public static final void drawSoftKeys(Graphics g, int leftImage, int rightImage) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (rightImage != -100) {
            g.drawImage(hudImages[rightImage], 238 - hudImages[rightImage].getWidth(), 318 - hudImages[rightImage].getHeight(), 0);
        }
        if (leftImage != -100) {
            g.drawImage(hudImages[leftImage], 1, 318 - hudImages[leftImage].getHeight(), 0);
        }
    }

    /**
     * Draws a gradient clipped to the filled width, then the bar frame and Stage's own progress on
     * top. The fill is progress/maxProgress of barWidth plus progressValue/progressMax of the next
     * step. With barWidth 153, progress 3 of 8 and progressValue 50 of 100: 3*100/8 = 37,
     * 37*153/100 = 56; the next step gives 76; 56 + 20*50/100 = 66 pixels. Nothing is drawn before
     * bgAnim loads.
     */
    public final void drawProgressBar(Graphics g, int progress, int maxProgress) {
        if (bgAnim == null) {
            return;
        }
        bgAnim.drawFrame(9, 0, 0, 0, 0, g);
        int startX = 120 - (barWidth >> 1);
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        int fillWidth = progress * 100 / maxProgress * barWidth / 100;
        if (progress < maxProgress && progressValue > 0) {
            int nextBarWidth = (progress + 1) * 100 / maxProgress * barWidth / 100;
            int diff = nextBarWidth - fillWidth;
            int partWidth = fillWidth + diff * (progressValue * 100 / progressMax) / 100;
            fillWidth = partWidth > nextBarWidth ? nextBarWidth : partWidth;
        }
        g.setClip(startX, 0, fillWidth, 320);
        // barY is the horizontal start of the strips: (240 - 153) >> 1 = 43 with the default
        // width.
        int barY = 240 - barWidth >> 1;
        for (int i = 0; i < barWidth; ++i) {
            // One-pixel strips form the gradient: green rises from 60 and blue from 150 along the
            // bar, both capped at 255, with red fixed at 255; strip 100 is (255, 160, 200).
            int red = i + 60;
            int blue = i / 2 + 150;
            if (red > 255) {
                red = 255;
            }
            if (blue > 255) {
                blue = 255;
            }
            g.setColor(255, red, blue);
            g.fillRect(barY + i, 162, 1, bgAnim.getHeight(8, 0) - 4);
        }
        g.setClip(0, 0, 240, 320);
        bgAnim.drawFrame(8, 0, barY, 160, 0, g);
        Stage.drawProgress(g);
        g.setColor(0);
    }

    /**
     * Fills with bgAnim frame 9, tiles frames 1 and 0 down the left and right edges in steps of
     * frame 2's height, then draws frame 2 at the top and frame 3 at the bottom over the tiles.
     * The do-while draws at least one row.
     */
    public static void drawBackground(Graphics g) {
        bgAnim.drawFrame(9, 0, 0, 0, 0, g);
        int screenWidth = bgAnim.getWidth(0, 0);
        int y = bgAnim.getHeight(2, 0);
        int top = y;
        do {
            bgAnim.drawFrame(1, 0, 0, top, 0, g);
            bgAnim.drawFrame(0, 0, 240 - screenWidth, top, 0, g);
        } while ((top += bgAnim.getHeight(2, 0)) < 320 - y);
        bgAnim.drawFrame(2, 0, 0, 0, 0, g);
        bgAnim.drawFrame(3, 0, 0, 320 - bgAnim.getHeight(3, 0), 0, g);
    }

    /**
     * Draws the current more-games entry: background, a panel that opens from its centre while
     * ScrollMenu.closing is set, the entry image, a one-line text marquee, soft keys and two
     * images at the bottom. It also updates textTopY, textHeight and textScrollX, which the next
     * call uses for the panel size.
     */
    private static void drawMoreGames(Graphics g) {
        textBottomY = 0;
        BPGameCanvas.drawBackground(g);
        if (ScrollMenu.closing) {
            int half;
            // Each call widens the open band by 12 pixels (slideStep += 3, half = slideStep * 2)
            // until it is taller than the panel. With textHeight 100 the panel is 124 high, and
            // the opening ends at slideStep 33 after 11 growing frames.
            if ((half = ScrollMenu.slideStep * 2) * 2 > textHeight + 24) {
                ScrollMenu.closing = false;
            } else {
                g.setClip(0, textTopY - 12 + (textHeight + 24) / 2 - half - menuAnim.getHeight(2, 0) - 2, 240, half * 2 + menuAnim.getHeight(2, 0) * 2 + 4);
                ScrollMenu.drawPanel(g, 8, textTopY - 12 + (textHeight + 24) / 2 - half, half * 2);
                ScrollMenu.slideStep += 3;
                g.setClip(0, textTopY - 12 + (textHeight + 24) / 2 - half, 240, half * 2);
            }
        }
        if (!ScrollMenu.closing) {
            ScrollMenu.drawPanel(g, 8, textTopY - 12, textHeight + 24);
        }
        if (moreGamesImages[moreGamesIndex] != null) {
            // The image is centred at (120, 160 minus the first HUD image's height); textBottomY
            // is its top edge.
            textBottomY = 160 - (moreGamesImages[moreGamesIndex].getHeight() >> 1) - hudImages[0].getHeight();
            g.drawImage(moreGamesImages[moreGamesIndex], 120, 160 - hudImages[0].getHeight(), 3);
        }
        BPGameCanvas.textTopY = (short) textBottomY;
        int textY = 0;
        if (moreGamesLines[moreGamesIndex][0] != null) {
            try {
                textY = textBottomY + moreGamesImages[moreGamesIndex].getHeight() + TextUtil.lineHeight(22);
                int clipWidth = menuAnim.getWidth(2, 0);
                g.setClip((240 - clipWidth) / 2, g.getClipY(), clipWidth, g.getClipHeight());
                // The first wrapped line moves left 3 pixels per paint inside the panel's width
                // and restarts at offset 211 once it has moved fully out.
                TextUtil.drawText(moreGamesLines[moreGamesIndex][0], 8 + textScrollX + 5, textY, 0, 0, g, 0);
                BPGameCanvas.textScrollX -= 3;
                if (-BPGameCanvas.textScrollX > TextUtil.stringWidth(moreGamesLines[moreGamesIndex][0], 0, 0)) {
                    BPGameCanvas.textScrollX = 211;
                }
            } catch (Exception exception) {}
            BPGameCanvas.textHeight = (short) (textY - BPGameCanvas.textTopY);
            g.setClip(0, 0, 240, 320);
            // The left soft key image shows only when the entry has a link, matching the keys that
            // act in handleInput(); the right image differs between 101 and 102.
            if (screenId == 101) {
                if (wapUrls[moreGamesIndex] != null) {
                    BPGameCanvas.drawSoftKeys(g, 2, 0);
                } else {
                    BPGameCanvas.drawSoftKeys(g, -100, 0);
                }
            } else if (screenId == 102) {
                if (wapUrls[moreGamesIndex] != null) {
                    BPGameCanvas.drawSoftKeys(g, 2, 1);
                } else {
                    BPGameCanvas.drawSoftKeys(g, -100, 1);
                }
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        g.drawImage(hudImages[3], 115 - hudImages[3].getWidth(), 313 - hudImages[3].getHeight(), 0);
        g.drawImage(hudImages[6], 125, 313 - hudImages[6].getHeight(), 0);
    }

    /**
     * Shows part of a step on the intro bar from a blocking loader: progressValue becomes step *
     * 90 / divisor / max out of max, a paint is forced, and progressValue is cleared. loadMusic()
     * passes (i, 5, 7): for i = 2 that is 180 / 7 / 5 = 5 of 5, a full step.
     */
    private void setSplashProgress(int step, int max, int divisor) {
        progressValue = step * 90 / divisor / max;
        progressMax = max;
        this.repaint();
        this.serviceRepaints();
        progressValue = 0;
    }

    /**
     * Sets the partial step shown by drawProgressBar(); progressMax is raised to progressValue so
     * the fraction never goes past 1.
     */
    public final void setProgressValues(int i, int j) {
        progressValue = i;
        progressMax = j;
        if (progressValue > progressMax) {
            progressMax = progressValue;
        }
    }

    /**
     * Turns raw key codes into internal codes: 6 or -6 to 304 (left soft key), 7 or -7 to 305
     * (right soft key), 8 or -8 to 306. Outside text input, 5, 1, 2, 3 and 4 in either sign, or
     * keypad 5, 2, 8, 4 and 6, become 299 (fire), 300, 301, 302 (left) and 303 (right). Any other
     * code is returned unchanged, so in text input digits stay raw for nameInput.
     */
    public static int mapKey(int key) {
        if (Math.abs(key) == Math.abs(-6)) {
            return 304;
        }
        if (Math.abs(key) == Math.abs(-7)) {
            return 305;
        }
        if (Math.abs(key) == Math.abs(-8)) {
            return 306;
        }
        if (!inTextInput) {
            if (Math.abs(key) == Math.abs(-5) || key == -5 || key == 53) {
                return 299;
            }
            if (Math.abs(key) == Math.abs(-1) || key == -1 || key == 50) {
                return 300;
            }
            if (Math.abs(key) == Math.abs(-2) || key == -2 || key == 56) {
                return 301;
            }
            if (Math.abs(key) == Math.abs(-3) || key == -3 || key == 52) {
                return 302;
            }
            if (Math.abs(key) == Math.abs(-4) || key == -4 || key == 54) {
                return 303;
            }
        }
        return key;
    }

    /**
     * Record layout, which loadSave() must read in the same order: int vibration toggle, int sound
     * toggle, int language, byte aimGuideItem, UTF name, UTF value, int cursor, boolean
     * allUnlocked, then one boolean per level. Any failure is ignored.
     */
    public static void saveGame() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(vibrateToggleItem.index);
            dataOutputStream.writeInt(soundToggleItem.index);
            dataOutputStream.writeInt(savedLanguage);
            dataOutputStream.writeByte(BPGameCanvas.aimGuideItem.index);
            dataOutputStream.writeUTF(NameInput.name.toString());
            dataOutputStream.writeUTF(NameInput.value);
            dataOutputStream.writeInt(NameInput.cursor);
            dataOutputStream.writeBoolean(Stage.allUnlocked);
            for (int i = 0; i < Stage.unlocked.length; ++i) {
                dataOutputStream.writeBoolean(Stage.unlocked[i]);
            }
            // Only one record is kept: the record with the last assigned ID is deleted before the
            // new one is added, so with record 5 present the new data gets ID 6.
            RecordStore rs = RecordStore.openRecordStore("Pudzian", true);
            if (rs.getNumRecords() != 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = byteArrayOutputStream.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads the record written by saveGame(), field by field in the same order, into the saved*
     * fields, NameInput and Stage; the settings values take effect when the menu items are built.
     * A short record stops at the first missing field and leaves later values unchanged. Errors
     * are swallowed as well, and the store is closed in finally, also after the early return for
     * an empty store.
     */
    private static void loadSave() {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Pudzian", true);
            if (rs.getNumRecords() == 0) {
                return;
            }
            data = rs.getRecord(rs.getNextRecordID() - 1);
            byteArrayInputStream = new ByteArrayInputStream(data);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            savedVibration = dataInputStream.readInt();
            savedSound = dataInputStream.readInt();
            savedLanguage = dataInputStream.readInt();
            savedAimGuide = dataInputStream.readByte();
            NameInput.name = new StringBuffer(dataInputStream.readUTF());
            NameInput.value = dataInputStream.readUTF();
            NameInput.cursor = dataInputStream.readInt();
            // NameInput.length is derived from value, not stored.
            NameInput.length = NameInput.value.length();
            Stage.allUnlocked = dataInputStream.readBoolean();
            for (int i = 0; i < Stage.unlocked.length; ++i) {
                Stage.unlocked[i] = dataInputStream.readBoolean();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
        }
        catch (Error error) {
        }
        finally {
            try {
                rs.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Creates and realizes a MIDI player for each of /0.mid to /4.mid, moving the intro bar after
     * each; a failed track leaves its entry null, which stopMusic() skips and playMusic() catches.
     */
    private void loadMusic() {
        musicPlayers = new Player[5];
        for (int i = 0; i < 5; ++i) {
            try {
                InputStream inputStream = midlet.getClass().getResourceAsStream("/" + i + ".mid");
                musicPlayers[i] = Manager.createPlayer(inputStream, "audio/midi");
                musicPlayers[i].realize();
                setSplashProgress(i, 5, 7);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Starts a looping track when music is allowed and sound is on. A request for the current
     * track is ignored while suppressMusic is set, and -1 means no track. Every player is stopped
     * first; with sound off nothing restarts and currentMusicTrack keeps its old value. Volume is
     * 20 times the sound index, so 20 when sound is on.
     */
    public static void playMusic(int trackIndex) {
        if (currentMusicTrack == trackIndex && suppressMusic || !musicAllowed || trackIndex == -1) {
            return;
        }
        BPGameCanvas.stopMusic();
        if (soundToggleItem.index == 0) {
            return;
        }
        currentMusicTrack = (byte) trackIndex;
        try {
            // The track plays 255 times before it stops.
            musicPlayers[trackIndex].setLoopCount(255);
            musicPlayers[trackIndex].prefetch();
            musicVolume = (VolumeControl) ((Controllable) musicPlayers[trackIndex]).getControl("VolumeControl");
            musicVolume.setLevel(20 * soundToggleItem.index);
            musicPlayers[trackIndex].start();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Stops and deallocates every player that is neither CLOSED (state 0) nor UNREALIZED (state
     * 100). A failing setMediaTime() is ignored so stop() and deallocate() still run; deallocate()
     * leaves the player realized, so playMusic() can prefetch it again.
     */
    private static void stopMusic() {
        if (musicPlayers == null) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            try {
                if (musicPlayers[i] == null || musicPlayers[i].getState() == 0 || musicPlayers[i].getState() == 100) continue;
                try {
                    musicPlayers[i].setMediaTime(-1L);
                }
                catch (Exception exception) {
                }
                musicPlayers[i].stop();
                musicPlayers[i].deallocate();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Vibrates for 50 ms only when vibrateToggleItem.index is 0, the on state of that item.
     */
    public static void vibrate() {
        if (vibrateToggleItem.index == 0) {
            try {
                midlet.display.vibrate(50);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Resets the waiting screen's selection, builds the request path from the top entry of the
     * selected table (name, its slot byte, the mode name from bpNames and the score), and runs a
     * Downloader on a new thread; the reply comes back through requestUrl().
     */
    private void startDownload() {
        setScreen(currentScreen, null, 0);
        String playerName = highScoreNames[selectedLevelIndex][0];
        String score = "" + highScoreValues[selectedLevelIndex][0];
        // selectedLevelIndex must be 0 to 2 to index bpNames and the score tables.
        String url = "MAXX/R/" + playerName + "_" + highScoreSlots[selectedLevelIndex][0] + "/PimpBoobles_" + bpNames[selectedLevelIndex] + "/" + score;
        downloader = new Downloader(url);
        downloadThread = new Thread(downloader);
        downloadThread.start();
    }

    /**
     * Only stores the reply; the screen change happens in update() on the game thread, so menu
     * state is changed from one thread.
     */
    public final synchronized void requestUrl(String url) {
        pendingUrl = url;
        urlPending = true;
    }
}
