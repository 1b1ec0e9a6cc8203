/*
 * Starts the game and presses FIRE twice, checking that it moves from a language list showing
 * English and Polski, through a sound prompt, to the main menu with music allowed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Game.start();
        assertEquals(BPGameCanvas.listScreen, BPGameCanvas.currentScreen);
        assertEquals("English", TextUtil.text(1000));
        assertEquals("Polski", TextUtil.text(1001));
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.soundPromptScreen, BPGameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);
        // Both checks show the result of pressing FIRE on the sound prompt.
        assertEquals(1, BPGameCanvas.soundToggleItem.index);
        assertTrue(BPGameCanvas.musicAllowed);
    }
}
