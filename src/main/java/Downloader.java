import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends one score message to the score server, whose address is the application property
 * Score-Server, with the message as the path, and hands the reply's text back to the canvas.
 */
public final class Downloader implements Runnable {

    private String url;

    public Downloader(String url) {
        this.url = url;
    }

    public void run() {
        String reply;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(BPGameCanvas.midlet.getAppProperty("Score-Server") + escape(url));
            int code = connection.getResponseCode();
            InputStream in = connection.openInputStream();
            StringBuffer text = new StringBuffer();
            int b;
            while ((b = in.read()) != -1) {
                text.append((char) b);
            }
            in.close();
            reply = code == HttpConnection.HTTP_OK ? text.toString().trim() : "ERR/" + code;
        }
        catch (Exception exception) {
            // Not the success text, so the failure screen shows.
            reply = "ERR/" + exception;
        }
        finally {
            try {
                connection.close();
            }
            catch (Exception exception) {
            }
        }
        BPGameCanvas.instance.requestUrl(reply);
    }

    /**
     * Percent-escapes what a URL path can't hold, such as spaces in a name.
     */
    private static String escape(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "/_-.~".indexOf(b) >= 0) {
                    out.append((char) b);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        }
        catch (Exception exception) {
        }
        return out.toString();
    }
}
