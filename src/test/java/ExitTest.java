/*
 * Plays the exit path from the main menu, checking each step: the right soft key selects Exit,
 * fire opens a confirm screen, fire again shows screen 102, and the right soft key there stops the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenShowsMoreGamesAndRightSoftKeyQuits() throws Exception {
        Game.toMainMenu();
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.exitItem, BPGameCanvas.mainScreen.getSelectedItem());
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.backToMainButton, BPGameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(102, BPGameCanvas.screenId);
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(500);
        assertFalse(BPGameCanvas.running);
        assertFalse(BPGameCanvas.instance.needsRefresh);
    }
}
