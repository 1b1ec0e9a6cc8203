import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The bubble shooter. BPGameCanvas hands it the screen while screenMode is 1 and calls update
 * every tick. Bubbles sit in a hexagonal grid whose odd rows are shifted half a cell; the frames
 * of /k.ani are one bubble per colour (sequences 0 to COLOURS - 1), the shooter and a guide dot,
 * each drawn centred on its point. All state is static, as the canvas keeps its own.
 */
public final class Stage {

    public static Animation gameAnim;

    /** Images read so far by the loading step, marked under the loading bar. */
    public static int loadProgress;

    /** Set while a shot is under way; ScrollMenu.setup clears it when a menu opens. */
    public static boolean busy;

    public static boolean paused;

    public static int animFrame;

    /** 1 Ceil, 2 Time, 3 Infinity. */
    public static int gameMode;

    public static int score;

    /** Mode 3 only: the bubbles cleared, which its high-score table keeps. */
    public static int altScore;

    /** unlocked[level] is set once the level's board has been cleared; levelCount stops at 100. */
    public static boolean[] unlocked = new boolean[100];

    /** Set once every level of the first two modes is unlocked: it opens mode 3. */
    public static boolean allUnlocked;

    private static final int SEQ_SHOOTER = 6;
    private static final int SEQ_DOT = 7;
    private static final int COLS = 10;
    private static final int ROWS = 16;
    private static final int LEFT = 20;
    private static final int TOP = 40;
    private static final int BOTTOM_LINE = 262;
    private static final int SHOOTER_X = 120;
    private static final int SHOOTER_Y = 290;
    private static final int SHOTS_PER_ROW = 8;
    private static final int TIME_LIMIT = 1200;
    private static final String GAME_STORE = "BPGame";

    private static int[][] grid = new int[ROWS][COLS];
    /** 1 when row 0 is a shifted row; flips each time mode 3 pushes a row in. */
    private static int parity;
    /** Rows the ceiling has come down in mode 1. */
    private static int drop;
    private static int shots;
    private static int timeLeft;
    private static int colours;
    private static int loaded;
    private static int next;
    private static int aim = 90;
    private static int turning;
    private static boolean flying;
    private static double flyX;
    private static double flyY;
    private static double flyDX;
    private static double flyDY;
    /** Each falling bubble is {x, y, colour}. */
    private static Vector falling = new Vector();
    private static ScrollMenu message;
    private static Random random = new Random();

    /**
     * BPGameCanvas creates the one Stage before its thread starts.
     */
    public Stage(BPGameCanvas canvas) {
    }

    private static int cell() {
        return gameAnim.getWidth(0, 0);
    }

    private static int rowHeight() {
        return cell() * 7 / 8;
    }

    private static boolean shifted(int r) {
        return ((r + parity) & 1) == 1;
    }

    private static int colsIn(int r) {
        return shifted(r) ? COLS - 1 : COLS;
    }

    private static int ceilingY() {
        return TOP + drop * rowHeight();
    }

    private static int cellX(int r, int c) {
        return LEFT + c * cell() + (cell() >> 1) + (shifted(r) ? cell() >> 1 : 0);
    }

    private static int cellY(int r) {
        return ceilingY() + r * rowHeight() + (cell() >> 1);
    }

    /**
     * Starts the given mode on BPGameCanvas.selectedLevel; resume takes the stored game instead,
     * where there is one.
     */
    public static void startGame(byte mode, boolean resume) {
        paused = false;
        flying = false;
        busy = false;
        turning = 0;
        aim = 90;
        falling.removeAllElements();
        message = null;
        if (!resume || !load()) {
            gameMode = mode;
            score = 0;
            altScore = 0;
            shots = 0;
            drop = 0;
            parity = 0;
            timeLeft = TIME_LIMIT;
            fill(new Random(BPGameCanvas.selectedLevel));
            loaded = pickColour();
            next = pickColour();
            save();
            showMessage(BPGameCanvas.menuButton3);
        }
        BPGameCanvas.playMusic(BPGameCanvas.musicTrackItem.index);
    }

    public static void continueGame() {
        startGame((byte) 0, true);
    }

    public static boolean canContinue() {
        try {
            RecordStore rs = RecordStore.openRecordStore(GAME_STORE, false);
            boolean stored = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return stored;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Later levels have more rows and colours, and each level always starts the same.
     */
    private static void fill(Random rnd) {
        int level = BPGameCanvas.selectedLevel;
        colours = 3 + level / 3;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                grid[r][c] = r < 4 + level / 3 && c < colsIn(r) ? rnd.nextInt(colours) : -1;
            }
        }
    }

    /**
     * A colour still on the board, so every shot can match something.
     */
    private static int pickColour() {
        boolean[] present = new boolean[colours];
        int count = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0 && !present[grid[r][c]]) {
                    present[grid[r][c]] = true;
                    count++;
                }
            }
        }
        if (count == 0) {
            return random.nextInt(colours);
        }
        int pick = random.nextInt(count);
        for (int i = 0; i < colours; i++) {
            if (present[i] && pick-- == 0) {
                return i;
            }
        }
        return 0;
    }

    private static void showMessage(ScrollMenu menu) {
        message = menu;
        if (menu != null) {
            menu.refresh();
        }
    }

    public static void update() {
        animFrame++;
        for (int i = falling.size() - 1; i >= 0; i--) {
            int[] b = (int[]) falling.elementAt(i);
            b[1] += 12;
            if (b[1] > 340) {
                falling.removeElementAt(i);
            }
        }
        if (paused || message != null) {
            return;
        }
        aim += turning * 3;
        aim = Math.max(10, Math.min(170, aim));
        if (gameMode == 2 && --timeLeft <= 0) {
            timeLeft = 0;
            over();
            return;
        }
        if (flying) {
            // 24 px a tick, in steps small enough not to pass through a bubble.
            for (int step = 0; step < 6 && flying; step++) {
                fly(4);
            }
        }
    }

    private static void fly(int distance) {
        int radius = cell() >> 1;
        flyX += flyDX * distance;
        flyY += flyDY * distance;
        if (flyX < LEFT + radius) {
            flyX = 2 * (LEFT + radius) - flyX;
            flyDX = -flyDX;
        } else if (flyX > LEFT + COLS * cell() - radius) {
            flyX = 2 * (LEFT + COLS * cell() - radius) - flyX;
            flyDX = -flyDX;
        }
        boolean touch = flyY - radius <= ceilingY();
        int reach = (cell() - 4) * (cell() - 4);
        for (int r = 0; r < ROWS && !touch; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0 && square(flyX - cellX(r, c)) + square(flyY - cellY(r)) < reach) {
                    touch = true;
                    break;
                }
            }
        }
        if (touch) {
            stick();
        }
    }

    private static double square(double d) {
        return d * d;
    }

    /**
     * Puts the flying bubble in the nearest free cell that hangs from the ceiling or a bubble,
     * then pops, drops and checks the board.
     */
    private static void stick() {
        flying = false;
        busy = false;
        int bestR = -1;
        int bestC = -1;
        double best = Double.MAX_VALUE;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < colsIn(r); c++) {
                if (grid[r][c] >= 0 || (r > 0 && !hasNeighbour(r, c))) {
                    continue;
                }
                double d = square(flyX - cellX(r, c)) + square(flyY - cellY(r));
                if (d < best) {
                    best = d;
                    bestR = r;
                    bestC = c;
                }
            }
        }
        if (bestR < 0) {
            return;
        }
        grid[bestR][bestC] = loaded;
        boolean[][] group = new boolean[ROWS][COLS];
        int popped = connect(bestR, bestC, loaded, group);
        int cleared = 0;
        if (popped >= 3) {
            remove(group, 10);
            cleared = popped;
            BPGameCanvas.vibrate();
            // What no longer hangs from the ceiling falls.
            boolean[][] hanging = new boolean[ROWS][COLS];
            for (int c = 0; c < COLS; c++) {
                if (grid[0][c] >= 0) {
                    connect(0, c, -1, hanging);
                }
            }
            boolean[][] loose = new boolean[ROWS][COLS];
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    loose[r][c] = grid[r][c] >= 0 && !hanging[r][c];
                }
            }
            cleared += remove(loose, 20);
        }
        if (gameMode == 3) {
            altScore += cleared;
        }
        shots++;
        if (shots % SHOTS_PER_ROW == 0) {
            if (gameMode == 1) {
                drop++;
            } else if (gameMode == 3) {
                pushRow();
            }
        }
        if (empty()) {
            clearedBoard();
            return;
        }
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0 && cellY(r) + (cell() >> 1) > BOTTOM_LINE) {
                    over();
                    return;
                }
            }
        }
        loaded = next;
        next = pickColour();
        save();
    }

    private static boolean hasNeighbour(int r, int c) {
        int[][] around = neighbours(r, c);
        for (int i = 0; i < around.length; i++) {
            if (grid[around[i][0]][around[i][1]] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cells next to (r, c) that lie on the board. Rows above and below touch the two cells
     * that overlap this one, which depends on whether this row is shifted.
     */
    private static int[][] neighbours(int r, int c) {
        int side = shifted(r) ? 1 : -1;
        int[][] candidates = {{r, c - 1}, {r, c + 1}, {r - 1, c}, {r - 1, c + side}, {r + 1, c}, {r + 1, c + side}};
        Vector on = new Vector();
        for (int i = 0; i < candidates.length; i++) {
            int nr = candidates[i][0];
            int nc = candidates[i][1];
            if (nr >= 0 && nr < ROWS && nc >= 0 && nc < colsIn(nr)) {
                on.addElement(candidates[i]);
            }
        }
        int[][] result = new int[on.size()][];
        on.copyInto(result);
        return result;
    }

    /**
     * Marks in seen the bubbles joined to (r, c), of colour only or of any colour when it is -1,
     * and returns how many were newly marked.
     */
    private static int connect(int r, int c, int colour, boolean[][] seen) {
        if (seen[r][c] || grid[r][c] < 0 || (colour >= 0 && grid[r][c] != colour)) {
            return 0;
        }
        seen[r][c] = true;
        int count = 1;
        int[][] around = neighbours(r, c);
        for (int i = 0; i < around.length; i++) {
            count += connect(around[i][0], around[i][1], colour, seen);
        }
        return count;
    }

    private static int remove(boolean[][] cells, int points) {
        int count = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (cells[r][c]) {
                    falling.addElement(new int[] {cellX(r, c), cellY(r), grid[r][c]});
                    grid[r][c] = -1;
                    score += points;
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean empty() {
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mode 3: a new random row comes in at the top and pushes the board down.
     */
    private static void pushRow() {
        for (int r = ROWS - 1; r > 0; r--) {
            grid[r] = grid[r - 1];
        }
        grid[0] = new int[COLS];
        parity ^= 1;
        for (int c = 0; c < COLS; c++) {
            grid[0][c] = c < colsIn(0) ? random.nextInt(colours) : -1;
        }
    }

    /**
     * Unlocks the level; modes 1 and 2 then end, while mode 3 fills the board again.
     */
    private static void clearedBoard() {
        int level = BPGameCanvas.selectedLevel;
        unlocked[level] = true;
        int firstTwoModes = BPGameCanvas.levelCount <= 3 ? Math.min(2, BPGameCanvas.levelCount) : BPGameCanvas.levelCount / 3 * 2;
        allUnlocked = true;
        for (int i = 0; i < firstTwoModes; i++) {
            allUnlocked &= unlocked[i];
        }
        BPGameCanvas.saveGame();
        if (gameMode == 3) {
            fill(random);
            loaded = pickColour();
            next = pickColour();
            save();
            return;
        }
        if (gameMode == 2) {
            score += timeLeft / 10;
        }
        deleteSave();
        showMessage(BPGameCanvas.levelButton);
    }

    private static void over() {
        deleteSave();
        BPGameCanvas.vibrate();
        showMessage(BPGameCanvas.levelButton2);
    }

    /**
     * After the closing message: name entry for a score that makes the mode's table, else the
     * table itself.
     */
    private static void finish() {
        message = null;
        int result = gameMode == 3 ? altScore : score;
        if (result > BPGameCanvas.highScoreValues[gameMode - 1][4]) {
            BPGameCanvas.inTextInput = true;
            return;
        }
        BPGameCanvas.selectedLevelIndex = (byte) (gameMode - 1);
        BPGameCanvas.screenMode = 0;
        BPGameCanvas.setScreen(BPGameCanvas.highScoreScreen, null, 100);
    }

    public static void keyPressed(int key) {
        if (paused) {
            paused = false;
            return;
        }
        if (key == 304 || key == 305) {
            leave();
            BPGameCanvas.screenMode = 0;
            BPGameCanvas.setScreen(BPGameCanvas.optionsScreen, null, 0);
            return;
        }
        if (message != null) {
            if (key == 299) {
                if (message == BPGameCanvas.menuButton3) {
                    message = null;
                } else {
                    finish();
                }
            }
            return;
        }
        if (key == 302) {
            turning = 1;
        } else if (key == 303) {
            turning = -1;
        } else if (key == 299 && !flying) {
            flying = true;
            busy = true;
            flyX = SHOOTER_X;
            flyY = SHOOTER_Y;
            flyDX = Math.cos(Math.toRadians(aim));
            flyDY = -Math.sin(Math.toRadians(aim));
        }
    }

    public static void keyReleased(int key) {
        if (key == 302 || key == 303) {
            turning = 0;
        }
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203050);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x808080);
        g.fillRect(0, TOP, LEFT, 320 - TOP);
        g.fillRect(LEFT + COLS * cell(), TOP, 240 - LEFT - COLS * cell(), 320 - TOP);
        g.fillRect(LEFT, TOP, COLS * cell(), ceilingY() - TOP);
        g.setColor(0xff4040);
        g.drawLine(LEFT, BOTTOM_LINE, LEFT + COLS * cell(), BOTTOM_LINE);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (grid[r][c] >= 0) {
                    gameAnim.drawFrame(grid[r][c], 0, cellX(r, c), cellY(r), 0, g);
                }
            }
        }
        for (int i = 0; i < falling.size(); i++) {
            int[] b = (int[]) falling.elementAt(i);
            gameAnim.drawFrame(b[2], 0, b[0], b[1], 0, g);
        }
        // The aim guide: dots along the line the shot will take, bouncing off the walls.
        if (BPGameCanvas.aimGuideItem.index == 0 && !flying) {
            double x = SHOOTER_X;
            double y = SHOOTER_Y;
            double dx = Math.cos(Math.toRadians(aim));
            for (int i = 1; i <= 14; i++) {
                x += dx * 14;
                y -= Math.sin(Math.toRadians(aim)) * 14;
                if (x < LEFT || x > LEFT + COLS * cell()) {
                    dx = -dx;
                    x += 2 * dx * 14;
                }
                if (y < ceilingY()) {
                    break;
                }
                gameAnim.drawFrame(SEQ_DOT, 0, (int) x, (int) y, 0, g);
            }
        }
        gameAnim.drawFrame(SEQ_SHOOTER, 0, SHOOTER_X, SHOOTER_Y, 0, g);
        if (flying) {
            gameAnim.drawFrame(loaded, 0, (int) flyX, (int) flyY, 0, g);
        } else {
            gameAnim.drawFrame(loaded, 0, SHOOTER_X, SHOOTER_Y, 0, g);
        }
        gameAnim.drawFrame(next, 0, SHOOTER_X + 50, SHOOTER_Y + 10, 0, g);
        g.setColor(0xe0e0f0);
        g.fillRect(0, 0, 240, TOP);
        TextUtil.drawText("" + score, 6, 10, 0, 0, g, 0);
        if (gameMode == 2) {
            int seconds = (timeLeft + 9) / 10;
            TextUtil.drawText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, 234, 10, 0, 0, g, 8);
        } else if (gameMode == 3) {
            gameAnim.drawFrame(0, 0, 234 - (cell() >> 1), TOP >> 1, 0, g);
            TextUtil.drawText("" + altScore, 230 - cell(), 10, 0, 0, g, 8);
        }
        if (BPGameCanvas.drawingOverGame) {
            return;
        }
        if (paused) {
            fillPanel(g, 30, 150, 180, TextUtil.lineHeight(88) + 8);
            drawCaption(g, 88, 154);
        } else if (message != null) {
            // Menus opened meanwhile share the panel's statics, so they are laid out anew.
            message.setup(-1);
            message.paint(g, 120, BPGameCanvas.scrollY);
        }
    }

    /**
     * The time-attack clock runs between shots, so a running game is stored again as the player
     * leaves it. An ended game, whose save is already deleted, is not stored back: neither while
     * its closing message shows nor during the name entry that follows it.
     */
    public static void leave() {
        if (message == null && !BPGameCanvas.inTextInput) {
            save();
        }
    }

    /**
     * The game in its record store: mode, level, counters, the shooter's colours and the grid.
     */
    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(gameMode);
            out.writeByte(BPGameCanvas.selectedLevel);
            int[] values = {score, altScore, timeLeft, shots, drop, parity, colours, loaded, next};
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    out.writeByte(grid[r][c]);
                }
            }
            write(GAME_STORE, bytes.toByteArray());
            BPGameCanvas.continueItem.enabled = true;
        }
        catch (Exception exception) {
        }
    }

    private static boolean load() {
        try {
            DataInputStream in = read(GAME_STORE);
            gameMode = in.readByte();
            BPGameCanvas.selectedLevel = in.readByte();
            score = in.readInt();
            altScore = in.readInt();
            timeLeft = in.readInt();
            shots = in.readInt();
            drop = in.readInt();
            parity = in.readInt();
            colours = in.readInt();
            loaded = in.readInt();
            next = in.readInt();
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    grid[r][c] = in.readByte();
                }
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Each store keeps one record, which a new write replaces.
     */
    private static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Throws where the store or its record is missing.
     */
    private static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore(GAME_STORE);
        }
        catch (Exception exception) {
        }
        BPGameCanvas.continueItem.enabled = false;
    }

    /**
     * Reads the high-score tables back, or leaves the entries resetHighScores leaves.
     */
    public static void init() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                BPGameCanvas.highScoreValues[i][j] = 0;
                BPGameCanvas.highScoreNames[i][j] = "BP";
                BPGameCanvas.highScoreSlots[i][j] = 0;
            }
        }
        try {
            DataInputStream in = read("HighScores");
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    BPGameCanvas.highScoreValues[i][j] = in.readShort();
                    BPGameCanvas.highScoreNames[i][j] = in.readUTF();
                    BPGameCanvas.highScoreSlots[i][j] = in.readByte();
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Puts the entry in its place in table (highest first, the lowest drops out) with the level
     * played, and stores all three tables.
     */
    public static void addHighScore(int table, int value, String name) {
        short[] values = BPGameCanvas.highScoreValues[table];
        String[] names = BPGameCanvas.highScoreNames[table];
        byte[] slots = BPGameCanvas.highScoreSlots[table];
        int place = values.length;
        while (place > 0 && value > values[place - 1]) {
            place--;
        }
        if (place == values.length) {
            return;
        }
        for (int i = values.length - 1; i > place; i--) {
            values[i] = values[i - 1];
            names[i] = names[i - 1];
            slots[i] = slots[i - 1];
        }
        values[place] = (short) value;
        names[place] = name;
        slots[place] = BPGameCanvas.selectedLevel;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeShort(BPGameCanvas.highScoreValues[i][j]);
                    out.writeUTF(BPGameCanvas.highScoreNames[i][j]);
                    out.writeByte(BPGameCanvas.highScoreSlots[i][j]);
                }
            }
            write("HighScores", bytes.toByteArray());
        }
        catch (Exception exception) {
        }
    }

    /**
     * The panel behind a menu drawn over the game.
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * One mark per image read so far, under the loading bar.
     */
    public static void drawProgress(Graphics g) {
        int x = 120 - (BPGameCanvas.barWidth >> 1);
        int y = 164 + BPGameCanvas.bgAnim.getHeight(8, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < loadProgress; i++) {
            g.fillRect(x + i * 6, y, 4, 4);
        }
    }

    public static void drawCaption(Graphics g, int id, int y) {
        TextUtil.drawText(id, 0, 120, y, g, 1, 240);
    }
}
