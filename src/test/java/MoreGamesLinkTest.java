/*
 * Reaches screen 102 through Exit as ExitTest does, checks that the page shown has a link, then
 * checks that fire there stops the game loop with needsRefresh set, where the right soft key
 * leaves it unset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesLinkTest {

    @Test
    public void fireOnThePageWithALinkLeavesToOpenIt() throws Exception {
        Game.toMainMenu();
        Game.press(Game.RIGHT_SOFT, Game.FIRE, Game.FIRE);
        assertEquals(102, BPGameCanvas.screenId);
        assertEquals("http://localhost:8080/games", BPGameCanvas.wapUrls[BPGameCanvas.moreGamesIndex]);
        Game.press(Game.FIRE);
        Thread.sleep(500);
        assertTrue(BPGameCanvas.instance.needsRefresh);
        assertFalse(BPGameCanvas.running);
    }
}
