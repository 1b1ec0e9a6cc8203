import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Name entry after a game and the three high-score tables, in the order a player meets them.
 */
public class HighScoreTest {

    @Test
    public void aTableScoreAsksTheNameAndTheTablesKeepAndResetIt() throws Exception {
        Game.toMainMenu();
        BPGameCanvas.highScoreValues[0] = new short[] {200, 100, 50, 0, 0};
        Game.play(BPGameCanvas.slotTwoItem);
        Stage.score = 120;
        Game.set(Stage.class, "drop", new Integer(12));
        Game.shoot(0);
        Game.press(Game.FIRE);
        assertTrue(BPGameCanvas.inTextInput);

        // An empty name is not taken.
        Game.press(Game.LEFT_SOFT);
        assertTrue(BPGameCanvas.inTextInput);

        // Multi-tap: 2 2 is B, 6 6 6 is O; a wrong D is cleared with the right soft key.
        Game.press('2', '2', '6', '6', '6', '2', '2', '3', Game.RIGHT_SOFT);
        assertEquals("BOB", BPGameCanvas.nameInput.getText());
        // After a pause the same key starts a new letter; left moves the cursor, 0 is a space.
        Thread.sleep(1300);
        Game.press('2', Game.LEFT, '0');
        assertEquals("BOB A", BPGameCanvas.nameInput.getText());
        Game.press(Game.RIGHT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.press(Game.LEFT_SOFT);
        assertEquals(BPGameCanvas.highScoreScreen, BPGameCanvas.currentScreen);
        assertEquals(0, BPGameCanvas.selectedLevelIndex);
        assertArrayEquals(new short[] {200, 120, 100, 50, 0}, BPGameCanvas.highScoreValues[0]);
        assertEquals("BOB", BPGameCanvas.highScoreNames[0][1]);
        assertEquals(0, BPGameCanvas.highScoreSlots[0][1]);

        // Left and right turn through the modes' tables.
        Game.press(Game.RIGHT);
        assertEquals(1, BPGameCanvas.selectedLevelIndex);
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(2, BPGameCanvas.selectedLevelIndex);

        // The tables are read back at a start.
        BPGameCanvas.highScoreValues[0][1] = 0;
        Game.reloadSave();
        assertEquals(120, BPGameCanvas.highScoreValues[0][1]);
        assertEquals("BOB", BPGameCanvas.highScoreNames[0][1]);

        Game.press(Game.RIGHT_SOFT);
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.highScoresItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.highScoreScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);

        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.optionsItem);
        Game.press(Game.FIRE);
        Game.select(BPGameCanvas.settingsScreen, BPGameCanvas.resetScoresItem);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.slotButton, BPGameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(BPGameCanvas.settingsScreen, BPGameCanvas.currentScreen);
        assertEquals(0, BPGameCanvas.highScoreValues[0][0]);
        Game.reloadSave();
        assertEquals(0, BPGameCanvas.highScoreValues[0][1]);
    }
}
