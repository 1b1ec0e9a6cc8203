/*
 * Each test works one main-menu job with Game's key presses and asserts BPGameCanvas's public
 * statics after every step. Game.reloadSave reruns a start's loading step, so the saved fields
 * read after it show what the store holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs, each starting and ending on the main menu.
 */
public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
        // Fails early when a previous test left another screen current, since every key sequence
        // below assumes the main menu.
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
    }

    @Test
    public void mainMenuWrapsSkippingDisabledContinueAndRightSoftKeyJumpsToExit() throws Exception {
        Menu menu = BPGameCanvas.mainScreen;
        // The wrap checks below expect Continue to be skipped, so they hold only while it is
        // disabled.
        assertFalse(BPGameCanvas.continueItem.enabled);
        Game.select(menu, BPGameCanvas.playItem);
        Game.press(Game.UP);
        assertEquals(BPGameCanvas.exitItem, menu.getSelectedItem());
        Game.press(Game.DOWN);
        assertEquals(BPGameCanvas.playItem, menu.getSelectedItem());
        Game.press(Game.DOWN);
        assertEquals(BPGameCanvas.galleryItem, menu.getSelectedItem());
        // The right soft key on the main menu moves the selection to Exit without leaving the
        // menu, as the down press after it proves.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.exitItem, menu.getSelectedItem());
        Game.press(Game.DOWN);
        assertEquals(BPGameCanvas.playItem, menu.getSelectedItem());
    }

    @Test
    public void settingsToggleAndAreReadBackAtStart() throws Exception {
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.optionsItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.settingsScreen, BPGameCanvas.currentScreen);
        // The sound toggle's starting value depends on earlier runs, so its index is read first; a
        // press flips between 0 and 1, so 1 - sound holds from either.
        int sound = BPGameCanvas.soundToggleItem.index;
        Game.press(Game.RIGHT);
        assertEquals(1 - sound, BPGameCanvas.soundToggleItem.index);
        Game.select(BPGameCanvas.settingsScreen, BPGameCanvas.vibrateToggleItem);
        Game.press(Game.LEFT);
        assertEquals(1, BPGameCanvas.vibrateToggleItem.index);
        Game.select(BPGameCanvas.settingsScreen, BPGameCanvas.aimGuideItem);
        Game.press(Game.RIGHT);
        assertEquals(1, BPGameCanvas.aimGuideItem.index);
        // Reading the store back while the settings screen stays open shows that each toggle was
        // saved when it changed, not on leaving.
        Game.reloadSave();
        assertEquals(1 - sound, BPGameCanvas.savedSound);
        assertEquals(1, BPGameCanvas.savedVibration);
        assertEquals(1, BPGameCanvas.savedAimGuide);
        // Fire flips a toggle too.
        Game.press(Game.FIRE);
        assertEquals(0, BPGameCanvas.aimGuideItem.index);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
    }

    @Test
    public void languageChoiceIsSavedAndReloadsTexts() throws Exception {
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.optionsItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.settingsScreen, BPGameCanvas.languageItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.listScreen, BPGameCanvas.currentScreen);
        // Down picks the list's second entry, language 1, whose file supplies text 8 and the first
        // wrapped row of text 15.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.settingsScreen, BPGameCanvas.currentScreen);
        assertEquals("Graj", TextUtil.text(8));
        assertEquals("Wyjść z gry?", TextUtil.rows[15][0]);
        Game.reloadSave();
        assertEquals(1, BPGameCanvas.savedLanguage);
        // Two fires reopen the language list from the still-selected item and take the entry it
        // opens on, bringing back the texts where id 8 reads Play.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("Play", TextUtil.text(8));
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void helpTopicsAndAboutScrollAndGoBack() throws Exception {
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.helpItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.helpTopicsScreen, BPGameCanvas.currentScreen);
        assertEquals(2, BPGameCanvas.helpTopicsScreen.items.size());
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.rulesScreen, BPGameCanvas.currentScreen);
        // The one-second wait gives the game thread ticks on the new screen before its scroll
        // values are read.
        Thread.sleep(1000);
        assertTrue(BPGameCanvas.rulesScreen.maxScroll > 0);
        Game.press(Game.DOWN);
        assertTrue(BPGameCanvas.rulesScreen.scrollPosition > 0);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.helpTopicsScreen, BPGameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(BPGameCanvas.aimGuideHelpScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);

        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.aboutItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.aboutScreen, BPGameCanvas.currentScreen);
        Thread.sleep(1000);
        Game.press(Game.DOWN);
        assertTrue(BPGameCanvas.aboutScreen.scrollPosition > 0);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
    }

    @Test
    public void moreGamesPagesTurnAndScrollTheirText() throws Exception {
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.moreGamesItem);
        Game.press(Game.FIRE);
        assertEquals(101, BPGameCanvas.screenId);
        assertTrue(BPGameCanvas.moreGamesLines[0][0].startsWith("More bubble games"));
        assertEquals(TextUtil.text(50), BPGameCanvas.moreGamesLines[1][0]);
        // textScrollX must change within half a second with no key pressed, so the page's text
        // scrolls on its own.
        int x = BPGameCanvas.textScrollX;
        Thread.sleep(500);
        assertTrue(BPGameCanvas.textScrollX != x);
        Game.press(Game.RIGHT);
        assertEquals(1, BPGameCanvas.moreGamesIndex);
        // Left from page 0 lands on page 2, so the pages wrap and there are three of them.
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(2, BPGameCanvas.moreGamesIndex);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, BPGameCanvas.screenId);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
    }

    @Test
    public void keypadCodeTogglesTheCheatWithItsNotice() throws Exception {
        // The same six keys on the main menu switch the cheat on, with its notice shown, and off
        // again, so the test leaves it as it found it.
        Game.press('1', '9', '3', '9', '1', '3');
        assertTrue(BPGameCanvas.cheatActive);
        assertTrue(BPGameCanvas.instance.flashCodeShown);
        Game.press('1', '9', '3', '9', '1', '3');
        assertFalse(BPGameCanvas.cheatActive);
    }
}
