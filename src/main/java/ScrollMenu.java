/*
 * Shows a block of text rows from TextUtil.rows, or the high score table, inside a framed panel
 * that opens by growing from its center. setup measures the rows and stores the panel position and
 * height in statics. refresh calls setup and sets closing, and while closing is set paintList
 * draws a growing band and handleKey and update do nothing. Keys 300 and 301 move scrollPosition,
 * capped by the maxScroll that drawList returns, and selection keys return to parent. Most layout
 * state is static, so it is shared by every instance and rebuilt on each refresh.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu extends Menu {

    /**
     * Row count of the list, read from TextUtil.rows at construction.
     */
    public int itemCount;

    /**
     * Entry of TextUtil.rows that this menu shows.
     */
    public int listIndex;

    /**
     * When true, paintList skips the soft keys.
     */
    public static boolean hideFrame = false;

    /**
     * Gap added to each line height to make the row pitch. It is static and every constructor sets
     * it from its id argument.
     */
    public static int width;

    public static int margin = 24;

    /**
     * 96 with the default margin: the x offset drawList gets for scrollable lists.
     */
    public static int innerMargin = 72 + margin;

    /**
     * Highest scrollPosition: the positive part of drawList's result, so never below 0 after a
     * paint.
     */
    public int maxScroll;

    /**
     * First visible row; the text is shifted up by this many row pitches.
     */
    public int scrollPosition;

    public boolean scrollable;

    /**
     * True while the opening animation runs: set by refresh and cleared by paintList once the band
     * reaches full height.
     */
    public static boolean closing;

    /**
     * 192 by default, so setup's default list width, twice listMargin minus innerMargin, is 192.
     */
    public static int listMargin = 168 + margin;

    /**
     * Frames of the opening animation so far, reset to 0 by refresh.
     */
    public static byte slideStep;

    /**
     * Half-height growth per step, set by setup.
     */
    public static byte slideUnit;

    public static short top;

    public static short totalHeight2;

    public static int overflow;

    public static boolean suppressBorder = false;

    /**
     * Horizontal offset of a score title too wide to fit, moved left 5 px per frame.
     */
    public static short titleSlide = 0;

    public ScrollMenu(int listPos, Menu parentMenu, int i, int id, int i2, boolean f) {
        // id sets both menuId and the shared row gap.
        super(id, parentMenu);
        width = id;
        scrollable = f;
        scrollingUp = false;
        scrollingDown = false;
        listIndex = listPos;
        scrollPosition = 0;
        itemCount = TextUtil.rows[listPos].length;
    }

    public final void paint(Graphics g, int x, int ytran) {
        paintList(g, x, ytran, -1);
    }

    /**
     * Draws the background, optional header and panel, then either the score table or the text
     * list with a scroll bar, then the soft keys.
     */
    public final void paintList(Graphics g, int x, int ytran, int listWidth) {
        if (this != BPGameCanvas.sendFailedScreen && this != BPGameCanvas.scoreSentScreen && this != BPGameCanvas.slotButton2 && this != BPGameCanvas.backToOptionsButton && this != BPGameCanvas.levelButton && this != BPGameCanvas.menuButton1 && this != BPGameCanvas.optionsAimGuideHelpScreen && this != BPGameCanvas.levelButton2 && this != BPGameCanvas.menuButton3 && this != BPGameCanvas.optionsHelpTopicsScreen) {
            BPGameCanvas.drawBackground(g);
        }
        boolean back = this == BPGameCanvas.soundPromptScreen || this == BPGameCanvas.backToMainButton || this == BPGameCanvas.restartButton || this == BPGameCanvas.continueButton;
        if (back) {
            BPGameCanvas.menuAnim.drawFrame(0, 0, (240 - BPGameCanvas.menuAnim.getWidth(0, 0)) >> 1, 0, 0, g);
        }
        // j is the height of the top band (menu frame 2, bg frame 2 and 4 px), and k is what
        // remains between equal bands at the top and bottom.
        int j = BPGameCanvas.menuAnim.getHeight(2, 0) + BPGameCanvas.bgAnim.getHeight(2, 0) + 4;
        int k = 320 - j * 2;
        if (this == BPGameCanvas.highScoreScreen) {
            // Opening animation: the panel grows from its center
            if (closing) {
                // The panel's half height is slideStep * slideUnit * 2, e.g. step 3, unit 2 gives
                // 12, a 24 px band. The score table steps by 3 per frame, others by 1. closing
                // clears once the band reaches full height.
                int l = slideStep * slideUnit * 2;
                if (l * 2 > totalHeight2) {
                    closing = false;
                } else {
                    g.setClip(0, top + (totalHeight2 / 2) - l - BPGameCanvas.menuAnim.getHeight(2, 0) - 2, 240, l * 2 + BPGameCanvas.menuAnim.getHeight(2, 0) * 2 + 4);
                    drawPanel(g, 6, top + (totalHeight2 / 2) - l, l * 2);
                    slideStep += 3;
                    // Clip the text to the band so it is revealed as the band grows.
                    g.setClip(0, top + (totalHeight2 / 2) - l, 240, l * 2);
                }
            }
            if (!closing) {
                drawPanel(g, 6, top, totalHeight2);
            }
            // The title follows the selected level: 0, 1, or any other value.
            int titleId = BPGameCanvas.selectedLevelIndex == 0 ? 41 : BPGameCanvas.selectedLevelIndex == 1 ? 52 : 68;
            int i1 = TextUtil.textWidth(titleId, 0);
            // A title wider than 194 px scrolls left inside a clip starting at x 23, and jumps
            // back to its own width on the right once fully past.
            if (i1 > 194) {
                titleSlide -= 5;
                if (-titleSlide > i1) {
                    titleSlide = (short) i1;
                }
                g.setClip(23, 0, 199, 320);
            }
            ytran += 2;
            TextUtil.drawText(titleId, 0, 120 + titleSlide, ytran, g, 1, 240);
            ytran += TextUtil.lineHeight(0) * 2;
            for (int j1 = 0; j1 < 5; j1++) {
                String s1;
                // Scores are padded to four digits; e.g. 7 becomes 0007 and 42 becomes 0042, and
                // values over 999 are shown as they are.
                if (BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1] <= 9) {
                    s1 = new StringBuffer().append("000").append(BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1]).toString();
                } else if (BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1] <= 99) {
                    s1 = new StringBuffer().append("00").append(BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1]).toString();
                } else if (BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1] <= 999) {
                    s1 = new StringBuffer().append("0").append(BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1]).toString();
                } else {
                    s1 = new StringBuffer().append("").append(BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][j1]).toString();
                }
                TextUtil.drawText(BPGameCanvas.highScoreNames[BPGameCanvas.selectedLevelIndex][j1], 65, ytran, 0, 0, g, 0);
                TextUtil.drawText(s1, 185, ytran, 0, 0, g, 8);
                ytran += TextUtil.lineHeight(0);
            }
            // The first soft key argument is 2 only when the level has a nonzero top score.
            if (BPGameCanvas.highScoreValues[BPGameCanvas.selectedLevelIndex][0] != 0) {
                BPGameCanvas.drawSoftKeys(g, 2, 0);
            } else {
                BPGameCanvas.drawSoftKeys(g, -100, 0);
            }
            g.drawImage(BPGameCanvas.hudImages[3], 115 - BPGameCanvas.hudImages[3].getWidth(), 318 - BPGameCanvas.hudImages[3].getHeight(), 0);
            g.drawImage(BPGameCanvas.hudImages[6], 125, 318 - BPGameCanvas.hudImages[6].getHeight(), 0);
            return;
        }
        // k1 and i2 are passed to drawSoftKeys at the end; the screen checks below choose them.
        int k1 = 4;
        int i2 = 0;
        if (this == BPGameCanvas.messageScreen || this == BPGameCanvas.promptScreen) {
            k1 = -100;
        }
        if (this == BPGameCanvas.soundPromptScreen || this == BPGameCanvas.backToMainButton || this == BPGameCanvas.restartButton || this == BPGameCanvas.continueButton || this == BPGameCanvas.slotButton || this == BPGameCanvas.slotButton2 || this == BPGameCanvas.backToOptionsButton) {
            i2 = 1;
        } else if (this == BPGameCanvas.warningButton || this == BPGameCanvas.confirmButton) {
            i2 = -100;
            k1 = 4;
        } else if (this == BPGameCanvas.continueButton) {
            k1 = 4;
            i2 = 1;
        } else if (scrollable) {
            k1 = -100;
        }
        if (!suppressBorder) {
            if (closing) {
                int j2 = slideStep * slideUnit * 2;
                if (j2 * 2 > totalHeight2) {
                    closing = false;
                } else {
                    g.setClip(0, top + (totalHeight2 / 2) - j2 - BPGameCanvas.menuAnim.getHeight(2, 0) - 2, 240, j2 * 2 + BPGameCanvas.menuAnim.getHeight(2, 0) * 2 + 4);
                    drawPanel(g, 6, top + (totalHeight2 / 2) - j2, j2 * 2);
                    slideStep++;
                    g.setClip(0, top + (totalHeight2 / 2) - j2, 240, j2 * 2);
                }
            }
            if (!closing) {
                drawPanel(g, 6, top, totalHeight2);
            }
        }
        // Fixed lists draw at the caller's x and ytran. Scrollable lists draw at the panel top,
        // with the clip narrowed to start no higher than top and to be no taller than k.
        if (!scrollable) {
            if (listWidth == -1) {
                listWidth = 320 - j * 2;
            }
            // Each step of scrollPosition shifts the text up one row pitch, line height plus
            // width.
            maxScroll = TextUtil.drawList(listIndex, 0, -(scrollPosition * (TextUtil.lineHeight(listIndex) + width)), x, ytran, listWidth, g, 1, width);
        } else {
            int i4 = g.getClipY();
            int k2 = g.getClipHeight();
            if (top > i4) {
                i4 = top;
            }
            if (k < k2) {
                k2 = k;
            }
            g.setClip(g.getClipX(), i4, g.getClipWidth(), k2);
            maxScroll = TextUtil.drawList(listIndex, innerMargin, -(scrollPosition * (TextUtil.lineHeight(listIndex) + width)), margin, top, k, g, 1, width);
            g.setClip(g.getClipX(), 0, g.getClipWidth(), 320);
        }
        // drawList's result is split: maxScroll keeps the positive part and overflow the rest,
        // e.g. 3 gives 3 and 0, and -2 gives 0 and -2.
        overflow = maxScroll;
        maxScroll = Math.max(maxScroll, 0);
        overflow -= maxScroll;
        // Scroll bar: top cap, track, bottom cap and thumb
        if (maxScroll > 0 && !closing && !suppressBorder) {
            g.setClip(0, 0, 240, 320);
            BPGameCanvas.bgAnim.drawFrame(6, 0, 222, j, 0, g);
            int j3 = j;
            int l2 = k;
            g.setClip(0, j3, 240, l2);
            int l3 = BPGameCanvas.bgAnim.getHeight(4, 0);
            int i3 = -l3 + BPGameCanvas.bgAnim.getHeight(6, 0);
            int j4 = l2 - BPGameCanvas.bgAnim.getHeight(6, 0) * 2;
            // Tile track frame 4 below the top cap until it covers the track length j4.
            do {
                i3 += l3;
                BPGameCanvas.bgAnim.drawFrame(4, 0, 222, j3 + i3, 0, g);
            } while (i3 < j4);
            g.setClip(0, 0, 240, 320);
            BPGameCanvas.bgAnim.drawFrame(7, 0, 222, (j3 + l2) - BPGameCanvas.bgAnim.getHeight(6, 0), 0, g);
            // The track is split into maxScroll + 1 slots of k4 px, plus up to one extra px per
            // step from the remainder; e.g. track 200, maxScroll 6: k4 28, remainder 4, and at
            // position 2 the thumb sits 28*3 + 3 px down, less its own height.
            int k4 = j4 / (maxScroll + 1);
            int i = 0;
            if (scrollPosition > 0) {
                int j6 = scrollPosition + 1;
                if (j6 > j4 % (maxScroll + 1)) {
                    j6 = j4 % (maxScroll + 1);
                }
                i = k4 * (scrollPosition + 1) + j6 - BPGameCanvas.bgAnim.getHeight(5, 0);
            }
            BPGameCanvas.bgAnim.drawFrame(5, 0, 222, j3 + BPGameCanvas.bgAnim.getHeight(6, 0) + i, 0, g);
        }
        if (this == BPGameCanvas.warningButton || this == BPGameCanvas.confirmButton) {
            i2 = -100;
        }
        if (!hideFrame) {
            BPGameCanvas.drawSoftKeys(g, k1, i2);
        }
    }

    /**
     * Ignored while the panel is opening. On the score table, 303 and 302 cycle the level through
     * 0 to 2 and rebuild it; closing is cleared right after refresh, so the table appears without
     * the animation.
     */
    public final void handleKey(int key) {
        if (closing) {
            return;
        }
        if (this == BPGameCanvas.highScoreScreen) {
            if (key == 303) {
                BPGameCanvas.selectedLevelIndex++;
                if (BPGameCanvas.selectedLevelIndex >= 3) {
                    BPGameCanvas.selectedLevelIndex = 0;
                }
                refresh();
                closing = false;
            } else if (key == 302) {
                BPGameCanvas.selectedLevelIndex--;
                if (BPGameCanvas.selectedLevelIndex <= -1) {
                    BPGameCanvas.selectedLevelIndex = 2;
                }
                refresh();
                closing = false;
            }
        }
        // Restart at 0 so the first step moves a single row.
        animationSpeed = 0;
        if (key == 300) {
            scrollingUp = true;
            scrollingDown = false;
            scrollUp();
            repeatTimer = 3;
        } else if (key == 301) {
            scrollingUp = false;
            scrollingDown = true;
            scrollDown();
            repeatTimer = 3;
        } else if (this != BPGameCanvas.warningButton && this != BPGameCanvas.confirmButton
                && (this == BPGameCanvas.sendFailedScreen || this == BPGameCanvas.scoreSentScreen || this == BPGameCanvas.slotButton2 || this == BPGameCanvas.backToOptionsButton || !Stage.busy) && (key == 299 || key == 304 || key == 305)) {
            scrollingUp = false;
            scrollingDown = false;
            scrollPosition = 0;
            if (this == BPGameCanvas.sendFailedScreen || this == BPGameCanvas.backToOptionsButton || this == BPGameCanvas.slotButton2) {
                BPGameCanvas.setScreen(parent, null, 100);
                return;
            }
            Menu.show(parent);
            return;
        }
    }

    /**
     * Repeats a held scroll on every frame once repeatTimer reaches 0, since nothing resets the
     * timer. animationSpeed rising by 3 to 21 makes the step grow from 1 to 3 rows.
     */
    public final void update() {
        if (closing) {
            return;
        }
        if (scrollingUp) {
            if (repeatTimer <= 0) {
                scrollUp();
            }
        } else if (scrollingDown && repeatTimer <= 0) {
            scrollDown();
        }
        repeatTimer--;
        if (animationSpeed < 20) {
            animationSpeed += 3;
        }
    }

    /**
     * Steps animationSpeed/8 + 1 rows, clamped to maxScroll; e.g. speed 12 moves 2 rows.
     */
    public final void scrollDown() {
        int i = animationSpeed / 8 + 1;
        scrollPosition = scrollPosition + i <= maxScroll ? scrollPosition + i : maxScroll;
    }

    public final void scrollUp() {
        int i = animationSpeed / 8 + 1;
        scrollPosition -= i;
        if (scrollPosition < 0) {
            scrollPosition = 0;
        }
    }

    /**
     * Centers overflow rows on y 160; e.g. 5 rows of pitch 20 give scrollY 110. The sound prompt
     * and in-game buttons instead center in the area between the menu header and bg frame 3.
     */
    public final void center() {
        int i = (TextUtil.lineHeight(listIndex) + width) * overflow;
        BPGameCanvas.scrollY = 160 - (i >> 1);
        if (this == BPGameCanvas.soundPromptScreen || this == BPGameCanvas.backToMainButton || this == BPGameCanvas.restartButton || this == BPGameCanvas.continueButton) {
            BPGameCanvas.scrollY = (320 - BPGameCanvas.menuAnim.getHeight(0, 0) - BPGameCanvas.bgAnim.getHeight(3, 0) >> 1) + BPGameCanvas.menuAnim.getHeight(0, 0);
            BPGameCanvas.scrollY -= i >> 1;
        }
    }

    /**
     * Does nothing: the rows are TextUtil text, not MenuItems.
     */
    public final void refreshItems() {
    }

    /**
     * Recomputes the layout with the default width and restarts the opening animation from step 0.
     */
    public final void refresh() {
        setup(-1);
        ScrollMenu.closing = true;
        slideStep = 0;
    }

    /**
     * Clears Stage.busy, lays out the panel and picks slideUnit. Unless the confirm restart screen
     * is current, menus with id 1 or 8 first pass a width to TextUtil.saveValue.
     */
    public final void setup(int listWidth) {
        Stage.busy = false;
        if (this != BPGameCanvas.levelButton && this != BPGameCanvas.menuButton1 && this != BPGameCanvas.optionsAimGuideHelpScreen && this != BPGameCanvas.levelButton2) {
            titleSlide = 0;
        }
        if (BPGameCanvas.currentScreen != BPGameCanvas.confirmRestartButton) {
            if (listWidth == -1) {
                listWidth = (listMargin - innerMargin) << 1;
            }
            if (menuId == 1) {
                TextUtil.saveValue(listIndex, listWidth, true);
            }
            if (menuId == 8) {
                TextUtil.saveValue(listIndex, innerMargin, true);
            }
        }
        // center reads overflow, so it must hold the row count before center runs.
        overflow = TextUtil.rows[listIndex].length;
        if (this == BPGameCanvas.highScoreScreen) {
            // The score table counts 7 lines: a two-line title plus 5 scores.
            overflow = 7;
        }
        center();
        int j = BPGameCanvas.menuAnim.getHeight(2, 0) + BPGameCanvas.bgAnim.getHeight(2, 0) + 4;
        int k = 320 - j * 2;
        int l = 0;
        l = k;
        // i1 is the list height, rows times pitch less the last gap, and j1 is the number of whole
        // rows that fit in k.
        int i1 = overflow * (TextUtil.lineHeight(listIndex) + width) - width;
        int j1 = k / (TextUtil.lineHeight(listIndex) + width);
        // Fixed lists and the score table sit at scrollY with their full height, and a short
        // scrollable list is centered in the band. A long one is cut to whole rows and lowered by
        // half the leftover; e.g. k 240, pitch 22: 10 rows, 220 px, top j + 10.
        if (!scrollable || this == BPGameCanvas.highScoreScreen) {
            top = (short) BPGameCanvas.scrollY;
            totalHeight2 = (short) i1;
        } else if (i1 < l) {
            top = (short) (j + (l - i1 >> 1));
            totalHeight2 = (short) i1;
        } else {
            totalHeight2 = (short)(j1 * (TextUtil.lineHeight(listIndex) + width));
            top = (short) (j + (k % (TextUtil.lineHeight(listIndex) + width)) / 2);
        }
        scrollingUp = false;
        scrollingDown = false;
        int k1 = j1;
        if (j1 > overflow) {
            k1 = overflow;
        }
        // One plus a quarter of the rows shown, e.g. 10 rows give 3, so taller panels open in
        // fewer frames.
        slideUnit = (byte) (k1 / 4 + 1);
    }

    /**
     * Fills a white rectangle of menu frame 2's width, centered on x 120, 3 px beyond height at
     * each end, and caps it with menu frame 2 above and frame 4 below.
     */
    public static void drawPanel(Graphics g, int accentX, int accentY, int height) {
        g.setColor(0xffffff);
        int x = (240 - BPGameCanvas.menuAnim.getWidth(2, 0)) / 2;
        g.fillRect(x, accentY - 3, BPGameCanvas.menuAnim.getWidth(2, 0), height + 6);
        BPGameCanvas.menuAnim.drawFrame(2, 0, x, accentY - BPGameCanvas.menuAnim.getHeight(2, 0) - 3, 0, g);
        BPGameCanvas.menuAnim.drawFrame(4, 0, x, accentY + height + 3, 0, g);
    }

}
