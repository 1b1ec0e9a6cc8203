import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap name entry for the high-score tables: keys 2 to 9 cycle their letters, 0 gives a
 * space. The name and cursor are static, so BPGameCanvas saves them and the last name entered
 * comes back in the box next time.
 */
public final class NameInput {

    public static StringBuffer name = new StringBuffer();

    /** The name last taken, kept for the save. */
    public static String value = "";

    public static int cursor;

    public static int length;

    private static final String[] LETTERS = {" ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    // About a second of ticks without a key takes the letter.
    private static final int TAKE_TICKS = 10;

    private int x;

    private int width;

    private int height;

    /** The key whose letter is still cycling, or -1 once it is taken. */
    private int tapKey = -1;

    private int tapIndex;

    private int idleTicks;

    /**
     * The box starts at x, is width wide and height high.
     */
    public NameInput(int x, int width, int height) {
        this.x = x;
        this.width = width;
        this.height = height;
    }

    public String getText() {
        value = name.toString();
        length = value.length();
        return value;
    }

    /**
     * Takes a raw key code.
     */
    public void handle(int key) {
        idleTicks = 0;
        if (key >= 50 && key <= 57 && key == tapKey) {
            String letters = LETTERS[key - 48];
            tapIndex = (tapIndex + 1) % letters.length();
            name.setCharAt(cursor - 1, letters.charAt(tapIndex));
            return;
        }
        tapKey = -1;
        if (key == 48 || (key >= 50 && key <= 57)) {
            char c = LETTERS[key - 48].charAt(0);
            // The name must fit in the box.
            if (TextUtil.stringWidth(name.toString() + c, 0, 0) > width - 4) {
                return;
            }
            name.insert(cursor++, c);
            if (key != 48) {
                tapKey = key;
                tapIndex = 0;
            }
        } else if ((key == -8 || key == -7) && cursor > 0) {
            name.deleteCharAt(--cursor);
        } else if (key == -3 && cursor > 0) {
            cursor--;
        } else if (key == -4 && cursor < name.length()) {
            cursor++;
        }
    }

    /**
     * Runs every tick; lastKey is the key held, or -100. The pause that takes a letter counts
     * only while no key is held.
     */
    public void update(int lastKey) {
        if (lastKey == -100 && ++idleTicks >= TAKE_TICKS) {
            tapKey = -1;
        }
    }

    public void release() {
        idleTicks = 0;
    }

    public void paint(Graphics g) {
        BPGameCanvas.drawBackground(g);
        int y = 150;
        Stage.drawCaption(g, 90, y - TextUtil.lineHeight(90) - 10);
        Stage.fillPanel(g, x, y, width, height);
        TextUtil.drawText(name.toString(), x + 2, y + 1, 0, 0, g, 0);
        int cursorX = x + 2 + TextUtil.stringWidth(name.toString().substring(0, cursor), 0, 0);
        g.drawLine(cursorX, y + 2, cursorX, y + height - 3);
        BPGameCanvas.drawSoftKeys(g, 4, -100);
    }
}
