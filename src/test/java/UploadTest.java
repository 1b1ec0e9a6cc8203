/*
 * Checks sending a table's top entry through the menus: a zero top score opens no send screen, a
 * send with no listening server ends on the failure screen, and a running score server process
 * stores the entry and leads to the sent screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/**
 * Sending a table's top score to the stand-in score server on the JAD's Score-Server port.
 */
public class UploadTest {

    /**
     * Walks to the send screen and presses FIRE, then waits out the sending screen; callers assert
     * which screen it ended on.
     */
    private static void send() throws Exception {
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.highScoresItem);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals(BPGameCanvas.sendScoreScreen, BPGameCanvas.currentScreen);
        Game.press(Game.FIRE);
        // Polls at most 50 times, 100 ms apart, about five seconds, and stops early once the
        // sending screen is left.
        for (int i = 0; i < 50 && BPGameCanvas.currentScreen == BPGameCanvas.sendingScreen; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void topScoreIsSentAndAFailureShowsItsScreen() throws Exception {
        Game.toMainMenu();

        // A table whose top score is 0 offers nothing to send.
        Game.select(BPGameCanvas.mainScreen, BPGameCanvas.highScoresItem);
        Game.press(Game.FIRE, Game.LEFT_SOFT);
        assertEquals(BPGameCanvas.highScoreScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);

        // Fills entry [0][0] so the top score is nonzero and sending is offered.
        BPGameCanvas.highScoreValues[0][0] = 340;
        BPGameCanvas.highScoreNames[0][0] = "ANN B";
        BPGameCanvas.highScoreSlots[0][0] = 2;

        // No server: the failure screen, and the right soft key leads back.
        send();
        assertEquals(BPGameCanvas.sendFailedScreen, BPGameCanvas.currentScreen);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(BPGameCanvas.mainScreen, BPGameCanvas.currentScreen);

        Process server = new ProcessBuilder("java", "stubs/ScoreServer.java", "8080").inheritIO().start();
        try {
            // Tries up to 100 times, 200 ms apart, about 20 seconds, until port 8080 accepts a
            // connection.
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket("localhost", 8080).close();
                    break;
                }
                catch (Exception notYet) {
                    Thread.sleep(200);
                }
            }
            send();
            assertEquals(BPGameCanvas.scoreSentScreen, BPGameCanvas.currentScreen);
            // The server's root path lists every stored score, one per line.
            InputStream in = new URL("http://localhost:8080/").openStream();
            String list = new String(in.readAllBytes(), "UTF-8");
            in.close();
            assertTrue(list, list.contains("ANN B slot 2 Ceil 340"));
            Game.press(Game.RIGHT_SOFT);
            assertEquals(BPGameCanvas.highScoreScreen, BPGameCanvas.currentScreen);
        }
        finally {
            // Runs even when an assertion fails, so the server process does not outlive the test.
            server.destroy();
        }
    }
}
