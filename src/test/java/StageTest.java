/*
 * Plays whole games through Game's helpers, setting Stage's private statics by reflection to force
 * a board, shot count, drop or clock just before the step under test. All tests share one running
 * game, so the setup walks back to the main menu from whatever the previous test left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * The game's jobs, played through the menus; boards are laid out by hand where a shot has to
 * land on known colours.
 */
public class StageTest {

    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
        // A name entry left open needs a letter, '2', before the left soft key takes it, because
        // an empty name is not accepted.
        if (BPGameCanvas.inTextInput) {
            Game.press('2', Game.LEFT_SOFT);
        }
        if (BPGameCanvas.screenMode == 1) {
            Game.press(Game.LEFT_SOFT);
        }
        // In play the left soft key opens the in-game options; those are left by their main-menu
        // item, because the right soft key there resumes play.
        if (BPGameCanvas.currentScreen == BPGameCanvas.optionsScreen) {
            Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.mainMenuItem);
            Game.press(Game.FIRE);
        }
        while (BPGameCanvas.currentScreen != BPGameCanvas.mainScreen) {
            Game.press(Game.RIGHT_SOFT);
        }
    }

    @Test
    public void ceilingModePopsDropsLooseBubblesAndEndsAtTheBottomLine() throws Exception {
        Game.play(BPGameCanvas.slotTwoItem);
        assertEquals(1, BPGameCanvas.screenMode);
        assertEquals(1, Stage.gameMode);
        assertEquals(0, Stage.score);
        assertEquals(4 * 10 - 2, Game.bubbles());

        // Holding left for four ticks, 480 ms, turns the aim past 90, straight up; the wait after
        // release shows it stops turning.
        Game.hold(Game.LEFT, 4);
        int aim = ((Integer) Game.get(Stage.class, "aim")).intValue();
        assertTrue(aim > 90);
        Thread.sleep(300);
        assertEquals(aim, ((Integer) Game.get(Stage.class, "aim")).intValue());

        // Two reds on the ceiling with a green below them, and a blue elsewhere.
        Game.board(new int[][] {{0, 3, 0}, {0, 4, 0}, {1, 3, 1}, {0, 9, 2}});
        // Red fired straight up joins the two reds: 50 is three popped reds at 10 each plus 20 for
        // the green they held, leaving only the blue.
        Game.shoot(0);
        assertEquals(3 * 10 + 20, Stage.score);
        assertEquals(1, Game.bubbles());

        // At shot count 7, one more shot is expected to lower the ceiling once, bringing drop to
        // 1.
        Game.set(Stage.class, "shots", new Integer(7));
        Game.shoot(1);
        assertEquals(1, ((Integer) Game.get(Stage.class, "drop")).intValue());

        // The next drop brings the ceiling row onto the bottom line.
        Game.set(Stage.class, "shots", new Integer(15));
        Game.set(Stage.class, "drop", new Integer(11));
        Game.shoot(1);
        // levelButton2 ends a game that did not clear the board; it leaves nothing to continue,
        // and fire opens name entry.
        assertEquals(BPGameCanvas.levelButton2, Game.get(Stage.class, "message"));
        assertFalse(BPGameCanvas.continueItem.enabled);
        Game.press(Game.FIRE);
        assertTrue(BPGameCanvas.inTextInput);
    }

    @Test
    public void timeAttackEndsWhenTheTimeRunsOutWithTheTableForALowScore() throws Exception {
        Game.play(BPGameCanvas.slotOneItem);
        assertEquals(2, Stage.gameMode);
        int time = ((Integer) Game.get(Stage.class, "timeLeft")).intValue();
        Thread.sleep(500);
        assertTrue(((Integer) Game.get(Stage.class, "timeLeft")).intValue() < time);
        // Left by the soft key some ticks after the last save, the clock comes back as it stood.
        Game.press(Game.LEFT_SOFT);
        int left = ((Integer) Game.get(Stage.class, "timeLeft")).intValue();
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.mainMenuItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.continueItem);
        Game.press(Game.FIRE);
        int resumed = ((Integer) Game.get(Stage.class, "timeLeft")).intValue();
        assertTrue(resumed <= left && resumed > left - 10);
        // From 3, the clock runs out within 600 ms and ends the game with the not-cleared message.
        Game.set(Stage.class, "timeLeft", new Integer(3));
        Thread.sleep(600);
        assertEquals(BPGameCanvas.levelButton2, Game.get(Stage.class, "message"));
        Game.press(Game.FIRE);
        // The low score skips name entry and goes straight to the high-score screen at table 1,
        // time attack's.
        assertFalse(BPGameCanvas.inTextInput);
        assertEquals(0, BPGameCanvas.screenMode);
        assertEquals(BPGameCanvas.highScoreScreen, BPGameCanvas.currentScreen);
        assertEquals(1, BPGameCanvas.selectedLevelIndex);
    }

    @Test
    public void clearingABoardAddsTheTimeLeftAndUnlocksItsPictureAndModeThree() throws Exception {
        Game.play(BPGameCanvas.slotOneItem);
        // Time attack starts on level 3; every other picture among the first six is unlocked
        // first, so clearing this one is expected to set allUnlocked.
        assertEquals(3, BPGameCanvas.selectedLevel);
        for (int i = 0; i < 6; i++) {
            Stage.unlocked[i] = i != 3;
        }
        Game.board(new int[][] {{0, 3, 0}, {0, 4, 0}});
        Game.set(Stage.class, "timeLeft", new Integer(600));
        Game.shoot(0);
        assertEquals(BPGameCanvas.levelButton, Game.get(Stage.class, "message"));
        // The two reds and the shot clear the board: at least 88, the three reds' 30 plus a bonus
        // for the time left.
        assertTrue(Stage.score >= 30 + 58);
        assertTrue(Stage.unlocked[3]);
        assertTrue(Stage.allUnlocked);
        Game.press(Game.FIRE);
        // Hidden during name entry, the ended game is not stored back.
        BPGameCanvas.midlet.display.setCurrent(new Form("call"));
        Thread.sleep(1000);
        BPGameCanvas.midlet.display.setCurrent(BPGameCanvas.instance);
        Thread.sleep(300);
        // '2' enters one letter, the left soft key takes the name, and the right soft key leaves
        // the table.
        Game.press('2', Game.LEFT_SOFT, Game.RIGHT_SOFT);

        // The gallery shows the cleared picture and refuses a locked one, also after a restart.
        Stage.unlocked[3] = false;
        Stage.unlocked[7] = false;
        Game.reloadSave();
        assertTrue(Stage.unlocked[3]);
        assertFalse(BPGameCanvas.continueItem.enabled);
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.galleryItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.levelSelectScreen, BPGameCanvas.levelItems[3]);
        Game.press(Game.FIRE);
        assertEquals(2, BPGameCanvas.screenMode);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, BPGameCanvas.screenMode);
        Game.select(BPGameCanvas.levelSelectScreen, BPGameCanvas.levelItems[7]);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.warningButton, BPGameCanvas.currentScreen);
        // A locked picture gets a warning with list index 103 instead of a view; fire closes it
        // and the right soft key leaves the list.
        assertEquals(103, BPGameCanvas.warningButton.listIndex);
        Game.press(Game.FIRE, Game.RIGHT_SOFT);
    }

    @Test
    public void endlessIsLockedUntilUnlockedThenPushesRowsAndCountsClearedBubbles() throws Exception {
        // With allUnlocked false, mode three shows a confirm dialog instead of a game; fire and
        // the right soft key back out to the main menu before the flag is set again.
        Stage.allUnlocked = false;
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.playItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.gameMenuScreen, BPGameCanvas.slotThreeItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.confirmButton, BPGameCanvas.currentScreen);
        Game.press(Game.FIRE, Game.RIGHT_SOFT);
        Stage.allUnlocked = true;
        Game.play(BPGameCanvas.slotThreeItem);
        assertEquals(3, Stage.gameMode);
        assertEquals(6, BPGameCanvas.selectedLevel);

        Game.board(new int[][] {{0, 3, 0}, {0, 4, 0}, {1, 3, 1}, {0, 9, 2}});
        Game.shoot(0);
        // altScore counts cleared bubbles: the three reds and the fallen green make 4.
        assertEquals(4, Stage.altScore);

        Game.set(Stage.class, "shots", new Integer(7));
        Game.shoot(1);
        // The shot and a new row of 9 or 10 bubbles.
        assertTrue(Game.bubbles() >= 1 + 1 + 9);
    }

    @Test
    public void inGameOptionsPauseResumeAndLeadToSettingsHelpAndTheMainMenu() throws Exception {
        Game.play(BPGameCanvas.slotTwoItem);
        // The left soft key stops play and opens the options; the right soft key there resumes.
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, BPGameCanvas.screenMode);
        assertEquals(BPGameCanvas.optionsScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, BPGameCanvas.screenMode);

        // Each options entry opens its screen and the right soft key brings back the options; the
        // exit entry asks first, and the right soft key declines.
        Game.press(Game.RIGHT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.optionsSettingsItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.optionsSubScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.optionsHelpItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.optionsHelpTopicsScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.optionsExitItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.backToOptionsButton, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.resumeItem);
        Game.press(Game.FIRE);
        assertEquals(1, BPGameCanvas.screenMode);

        // Hiding the game pauses it; the first key after it only lifts the pause.
        BPGameCanvas.midlet.display.setCurrent(new Form("call"));
        Thread.sleep(1000);
        assertTrue(Stage.paused);
        assertEquals(BPGameCanvas.optionsScreen, BPGameCanvas.currentScreen);
        BPGameCanvas.midlet.display.setCurrent(BPGameCanvas.instance);
        Thread.sleep(300);
        // The right soft key leaves the options; fire then comes as the first key, so flying stays
        // false.
        Game.press(Game.RIGHT_SOFT, Game.FIRE);
        assertFalse(Stage.paused);
        assertFalse(((Boolean) Game.get(Stage.class, "flying")).booleanValue());

        Game.press(Game.LEFT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.mainMenuItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
    }

    @Test
    public void continueResumesTheSavedGameAndANewGameAsksFirst() throws Exception {
        Game.play(BPGameCanvas.slotTwoItem);
        Game.board(new int[][] {{0, 3, 0}, {0, 4, 0}, {1, 3, 1}, {0, 9, 2}});
        Game.shoot(0);
        // After a shot the game can be continued, and leaving by the main-menu item enables
        // Continue.
        assertTrue(Stage.canContinue());
        Game.press(Game.LEFT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.mainMenuItem);
        Game.press(Game.FIRE);
        assertTrue(BPGameCanvas.continueItem.enabled);

        // What a restart would find: the game in its store, the board gone from memory.
        Game.board(new int[0][]);
        Stage.score = 0;
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.continueItem);
        Game.press(Game.FIRE);
        assertEquals(1, BPGameCanvas.screenMode);
        assertEquals(50, Stage.score);
        assertEquals(1, Game.bubbles());

        Game.press(Game.LEFT_SOFT);
        Game.select(BPGameCanvas.optionsScreen, BPGameCanvas.mainMenuItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.playItem);
        // Three fires reach the continue dialog, list index 53, instead of a new game; fire there
        // gives the save up for a fresh score.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(BPGameCanvas.continueButton, BPGameCanvas.currentScreen);
        assertEquals(53, BPGameCanvas.continueButton.listIndex);
        Game.press(Game.FIRE);
        assertEquals(1, BPGameCanvas.screenMode);
        assertEquals(0, Stage.score);
    }
}
