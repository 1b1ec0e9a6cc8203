import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's texts, drawn with the system font. Each language is one UTF-8 resource,
 * /lang<n>.txt: its first line is the language's own name, then one line per text id from 0.
 * A '|' in a text starts a new row when it is wrapped.
 */
public final class TextUtil {

    private static String[] texts = new String[0];

    /** rows[id] is text id wrapped into rows. */
    public static String[][] rows = new String[0][];

    /** The characters the font draws, by kind: capitals, small letters, digits and signs. */
    public static char[][] charTable;

    public static int currentLanguage = -1;

    private static String[] languageNames = new String[0];

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Reads the languages' names, which text 1000 + n gives whatever language is loaded. The
     * flag is unused: every text has the one font.
     */
    public static void init(MIDlet midlet, boolean flag) {
        charTable = new char[][] {
            "ABCDEFGHIJKLMNOPQRSTUVWXYZĄĆĘŁŃÓŚŹŻ".toCharArray(),
            "abcdefghijklmnopqrstuvwxyząćęłńóśźż".toCharArray(),
            "0123456789 .,:;!?'\"-+*/()%&_".toCharArray()
        };
        Vector names = new Vector();
        String[] lines;
        while ((lines = readLines(midlet, names.size())) != null) {
            names.addElement(lines.length > 0 ? lines[0] : "");
        }
        languageNames = new String[names.size()];
        names.copyInto(languageNames);
    }

    public static int languageCount() {
        return languageNames.length;
    }

    /**
     * Loads language n and wraps every text into rows at the default list width.
     */
    public static void loadLanguage(MIDlet midlet, int n) {
        String[] lines = readLines(midlet, n);
        if (lines == null) {
            return;
        }
        texts = new String[lines.length - 1];
        System.arraycopy(lines, 1, texts, 0, texts.length);
        currentLanguage = n;
        rows = new String[texts.length][];
        for (int id = 0; id < texts.length; id++) {
            saveValue(id, (ScrollMenu.listMargin - ScrollMenu.innerMargin) << 1, true);
        }
    }

    /**
     * Returns null where language n has no file.
     */
    private static String[] readLines(MIDlet midlet, int n) {
        InputStream in = midlet.getClass().getResourceAsStream("/lang" + n + ".txt");
        if (in == null) {
            return null;
        }
        try {
            byte[] buffer = new byte[512];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= all.length(); i++) {
                if (i == all.length() || all.charAt(i) == '\n') {
                    String line = all.substring(start, i);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (i < all.length() || line.length() > 0) {
                        lines.addElement(line);
                    }
                    start = i + 1;
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static String text(int id) {
        if (id >= 1000) {
            return id - 1000 < languageNames.length ? languageNames[id - 1000] : "";
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Wraps text id into rows[id] at width pixels; breaks marks whether '|' starts a new row.
     */
    public static void saveValue(int id, int width, boolean breaks) {
        if (id < rows.length) {
            rows[id] = wrap(text(id), width, 0, 0, ' ', breaks);
        }
    }

    /**
     * Splits s from index start into rows no wider than width, breaking after separator; a word
     * wider than a row stands alone in its row. breaks: '|' starts a new row.
     */
    public static String[] wrap(String s, int width, int fontId, int start, char separator, boolean breaks) {
        Vector result = new Vector();
        StringBuffer row = new StringBuffer();
        int i = start;
        while (i < s.length()) {
            if (breaks && s.charAt(i) == '|') {
                result.addElement(row.toString().trim());
                row.setLength(0);
                i++;
                continue;
            }
            // The next word runs up to and including the separator.
            int end = i;
            while (end < s.length() && s.charAt(end) != separator && !(breaks && s.charAt(end) == '|')) {
                end++;
            }
            if (end < s.length() && s.charAt(end) == separator) {
                end++;
            }
            String word = s.substring(i, end);
            if (row.length() > 0 && font.stringWidth((row.toString() + word).trim()) > width) {
                result.addElement(row.toString().trim());
                row.setLength(0);
            }
            row.append(word);
            i = end;
        }
        if (row.length() > 0) {
            result.addElement(row.toString().trim());
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    public static int textWidth(int id, int fontId) {
        return font.stringWidth(text(id));
    }

    public static int stringWidth(String s, int fontId, int start) {
        return font.stringWidth(s.substring(start));
    }

    /**
     * The height of one text line; the argument names the text, and all texts share one font.
     */
    public static int lineHeight(int id) {
        return font.getHeight();
    }

    /**
     * Draws s with its anchor point at x + dx, y + dy: anchor 0 left, 1 centred, 8 right.
     */
    public static void drawText(String s, int x, int y, int dx, int dy, Graphics g, int anchor) {
        g.setFont(font);
        g.setColor(0);
        int left = x + dx;
        if (anchor == 1) {
            left -= font.stringWidth(s) >> 1;
        } else if (anchor == 8) {
            left -= font.stringWidth(s);
        }
        g.drawString(s, left, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * maxWidth is the room the caller has; the texts are written short enough to fit it.
     */
    public static void drawText(int id, int fontId, int x, int y, Graphics g, int anchor, int maxWidth) {
        drawText(text(id), x, y, 0, 0, g, anchor);
    }

    public static void drawText(int id, int fontId, String suffix, int x, int y, int dx, int dy, Graphics g, int anchor, int maxWidth) {
        drawText(text(id) + suffix, x, y, dx, dy, g, anchor);
    }

    /**
     * Text id, then separator, then text id2: a label with its value.
     */
    public static void drawText(int id, int fontId, String separator, int id2, int fontId2, int x, int y, int dx, int dy, Graphics g, int anchor, int maxWidth) {
        drawText(text(id) + separator + text(id2), x, y, dx, dy, g, anchor);
    }

    /**
     * Draws rows[id] in lines of lineHeight + gap from y + dy, centred on or starting at x + dx,
     * clipped to height pixels from y. Returns the number of rows less the lines that fit.
     */
    public static int drawList(int id, int dx, int dy, int x, int y, int height, Graphics g, int anchor, int gap) {
        String[] lines = id < rows.length && rows[id] != null ? rows[id] : new String[0];
        int step = lineHeight(id) + gap;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(0, y, 240, height);
        for (int i = 0; i < lines.length; i++) {
            int lineY = y + dy + i * step;
            if (lineY + step > y && lineY < y + height) {
                drawText(lines[i], x, lineY, dx, 0, g, anchor);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines.length - height / step;
    }
}
