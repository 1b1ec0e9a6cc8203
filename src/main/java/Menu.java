/*
 * Holds a vertical list of MenuItem rows and handles selection, scrolling and drawing for it, with
 * BPGameCanvas keeping the active menu in currentScreen. addItem grows totalHeight by one row
 * height per item. isScrollable and center turn that height into the shared static visibleHeight
 * and into BPGameCanvas.scrollY. handleKey starts a scroll, and update repeats it on a timer.
 * scrollDown and scrollUp skip disabled items and adjust scrollOffset so the selected row stays
 * above the bottom band. paint lays the rows out from ytran plus scrollOffset and draws arrows
 * when any row falls outside the visible band.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {

    /**
     * Index into items of the highlighted row. As a byte it can only address rows 0 to 127.
     */
    public byte selectedIndex;

    /**
     * Width of the widest item added; addItem only ever raises it.
     */
    public short maxItemWidth;

    /**
     * One row height (menu frame 3) per added item, used by isScrollable and center to size and
     * place the list.
     */
    public short totalHeight;

    /**
     * Vertical shift of the rows in steps of one row height, added after scrollY: scrollDown
     * lowers it and scrollUp raises it.
     */
    public int scrollOffset;

    public Vector items;

    public int menuId;

    /**
     * Menu that ScrollMenu.handleKey returns to on a selection key.
     */
    public Menu parent;

    /**
     * Set to 1 by reset and raised by update while below 20; ScrollMenu divides it by 8 to choose
     * its scroll step.
     */
    public int animationSpeed;

    /**
     * Set by handleKey on key 300; while true, update keeps scrolling up.
     */
    public boolean scrollingUp;

    public boolean scrollingDown;

    /**
     * Shared by all menus: the list height that isScrollable last computed.
     */
    public static short visibleHeight;

    /**
     * Frames left before update repeats a held scroll: handleKey sets 4 for the first delay and
     * update uses 2 between repeats.
     */
    public int repeatTimer = 0;

    public Menu(int i, Menu par) {
        items = new Vector();
        animationSpeed = 0;
        selectedIndex = 0;
        totalHeight = 0;
        maxItemWidth = 0;
        scrollOffset = 0;
        menuId = i;
        parent = par;
    }
    /**
     * Every item adds exactly one row height, whatever its width.
     */
    public final void addItem(MenuItem item) {
        totalHeight += BPGameCanvas.menuAnim.getHeight(3, 0);
        items.addElement(item);
        if (item.width > maxItemWidth) {
            maxItemWidth = (short)item.width;
            return;
        } else {
            return;
        }
    }

    /**
     * Reports whether the current screen's rows overflow the space between the header and the
     * bottom band, and sets visibleHeight as a side effect. The free height j is 320 less the
     * header (menu frame 0 plus 7, or 0 for the listed option and message screens), bg frame 2's
     * height and 2. On overflow visibleHeight is j rounded down to whole rows; e.g. j 250 with 30
     * px rows gives 8 rows, 240 px.
     */
    public final boolean isScrollable() {
        int i = BPGameCanvas.menuAnim.getHeight(0, 0) + 7;
        if (this == BPGameCanvas.optionsScreen || this == BPGameCanvas.optionsSubScreen || this == BPGameCanvas.sendFailedScreen || this == BPGameCanvas.optionsHelpTopicsScreen || this == BPGameCanvas.scoreSentScreen) {
            i = 0;
        }
        boolean flag = false;
        int j = 320 - i - BPGameCanvas.bgAnim.getHeight(2, 0) - 2;
        if (!items.isEmpty() && BPGameCanvas.currentScreen.totalHeight > j) {
            flag = true;
        }
        if (flag) {
            visibleHeight = (short)(j / BPGameCanvas.menuAnim.getHeight(3, 0) * BPGameCanvas.menuAnim.getHeight(3, 0));
        } else {
            visibleHeight = BPGameCanvas.currentScreen.totalHeight;
        }
        return flag;
    }

    /**
     * Calls isScrollable first so that visibleHeight is current, then never places the list above
     * the header.
     */
    public void center() {
        int i = BPGameCanvas.menuAnim.getHeight(0, 0) + 7;
        if (this == BPGameCanvas.optionsScreen || this == BPGameCanvas.optionsSubScreen || this == BPGameCanvas.optionsHelpTopicsScreen || this == BPGameCanvas.sendFailedScreen || this == BPGameCanvas.scoreSentScreen) {
            i = 0;
        }
        isScrollable();
        // Middle of the area under the header, less half the list, plus the header; e.g. header
        // 40, band 20, visibleHeight 100: ((320-40-20)>>1) - 50 + 40 = 120.
        BPGameCanvas.scrollY = ((320 - i - BPGameCanvas.bgAnim.getHeight(2, 0) >> 1) - (visibleHeight >> 1)) + i;
        if (BPGameCanvas.scrollY < i) {
            BPGameCanvas.scrollY = i;
        }
    }

    /**
     * Returns null only for an empty menu; handleKey checks isEmpty before using it.
     */
    public final MenuItem getSelectedItem() {
        if (items.size() > 0) {
            return (MenuItem)items.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * Clears both scroll flags so update stops repeating, and restarts animationSpeed at 1.
     */
    public final void reset() {
        scrollingUp = false;
        scrollingDown = false;
        animationSpeed = 1;
    }

    public void refresh() {
        // Switches music to track 0 unless it is already playing or this is one of the options,
        // help or message screens, then recenters.
        if (BPGameCanvas.currentMusicTrack != 0 && this != BPGameCanvas.optionsScreen && this != BPGameCanvas.optionsSubScreen && this != BPGameCanvas.sendFailedScreen && this != BPGameCanvas.slotButton2 && this != BPGameCanvas.backToOptionsButton && this != BPGameCanvas.optionsHelpTopicsScreen && this != BPGameCanvas.scoreSentScreen) {
            BPGameCanvas.playMusic(0);
        }
        center();
    }

    public void refreshItems() {
        for (int i = 0; i < items.size(); i++) {
            MenuItem menuitem = (MenuItem)items.elementAt(i);
            menuitem.refreshWidth();
        }

    }

    /**
     * Draws the background chrome, or for the option and message screens a plain panel 16 px
     * larger than the list, then the soft keys, then the rows.
     */
    public void paint(Graphics g, int x, int ytran) {
        if (this != BPGameCanvas.optionsScreen && this != BPGameCanvas.optionsSubScreen && this != BPGameCanvas.slotButton2 && this != BPGameCanvas.optionsHelpTopicsScreen && this != BPGameCanvas.sendFailedScreen && this != BPGameCanvas.scoreSentScreen) {
            BPGameCanvas.bgAnim.drawFrame(9, 0, 0, 0, 0, g);
            int i = BPGameCanvas.bgAnim.getWidth(0, 0);
            int j;
            int k = j = BPGameCanvas.bgAnim.getHeight(2, 0);
            // Tiles bg frames 1 and 0 down the left and right edges, from one band height down to
            // one band height above the bottom.
            do {
                BPGameCanvas.bgAnim.drawFrame(1, 0, 0, j, 0, g);
                BPGameCanvas.bgAnim.drawFrame(0, 0, 240 - i, j, 0, g);
            } while ((j += BPGameCanvas.bgAnim.getHeight(2, 0)) < 320 - k);

            BPGameCanvas.bgAnim.drawFrame(2, 0, 0, 0, 0, g);
            BPGameCanvas.menuAnim.drawFrame(0, 0, (240 - BPGameCanvas.menuAnim.getWidth(0, 0)) / 2, 0, 0, g);
            BPGameCanvas.bgAnim.drawFrame(3, 0, 0, 320 - BPGameCanvas.bgAnim.getHeight(3, 0), 0, g);
        } else {
            Stage.fillPanel(g, (240 - BPGameCanvas.menuAnim.getWidth(1, 0)) / 2 - 8, ytran - 8, BPGameCanvas.menuAnim.getWidth(1, 0) + 16, totalHeight + 16);
        }
        if (BPGameCanvas.currentScreen == BPGameCanvas.highScoreScreen) {
            BPGameCanvas.drawSoftKeys(g, 4, 0);
        } else if ((BPGameCanvas.currentScreen == BPGameCanvas.listScreen && BPGameCanvas.currentScreen.parent == BPGameCanvas.soundPromptScreen) || BPGameCanvas.currentScreen == BPGameCanvas.mainScreen) {
            BPGameCanvas.drawSoftKeys(g, 4, -100);
        } else {
            BPGameCanvas.drawSoftKeys(g, 4, this == BPGameCanvas.mainScreen ? 1 : 0);
        }
        // Rows are placed by translating the Graphics origin, starting at ytran plus scrollOffset.
        g.translate(0, ytran + scrollOffset);
        boolean flag1 = false;
        int l = 0;
        for (int i1 = 0; i1 < items.size(); i1++) {
            MenuItem menuitem = (MenuItem)items.elementAt(i1);
            // A row is drawn only if it lies wholly between ytran and the top of the bottom band;
            // any skipped row marks the list as overflowing.
            if ((l + 1) * BPGameCanvas.menuAnim.getHeight(3, 0) + ytran + scrollOffset <= 320 - BPGameCanvas.bgAnim.getHeight(2, 0) - 2 && l * BPGameCanvas.menuAnim.getHeight(3, 0) + ytran + scrollOffset >= ytran) {
                menuitem.paint(g, selectedIndex == i1, menuId);
            } else {
                flag1 = true;
            }
            // Translate for every row, drawn or not, so each row's position stays tied to its
            // index.
            g.translate(0, BPGameCanvas.menuAnim.getHeight(3, 0));
            l++;
        }

        // Some items are off screen: show the scroll arrows
        if (flag1) {
            // Undo all translation so the arrows land at fixed positions near the bottom center.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 240, 320);
            g.drawImage(BPGameCanvas.hudImages[8], 115 - BPGameCanvas.hudImages[8].getWidth(), 316 - BPGameCanvas.hudImages[8].getHeight(), 0);
            g.drawImage(BPGameCanvas.hudImages[7], 125, 316 - BPGameCanvas.hudImages[7].getHeight(), 0);
        }
    }

    /**
     * Keys 301 and 300 move the selection and start a held scroll. Other keys only reach items
     * with a range, where 302 steps back and 303, 299 or 304 step forward.
     */
    public void handleKey(int key) {
        repeatTimer = 4;
        if (!items.isEmpty()) {
            if (key == 301) {
                scrollingUp = false;
                scrollingDown = true;
                scrollDown();
            } else if (key == 300) {
                scrollingUp = true;
                scrollingDown = false;
                scrollUp();
            } else if (getSelectedItem().hasRange) {
                if (key == 302) {
                    getSelectedItem().previous();
                } else if (key == 303 || key == 299 || key == 304) {
                    getSelectedItem().next();
                }
            }
        }
    }

    /**
     * Runs each frame: while a direction is held it scrolls again when the timer runs out, then
     * every 2 frames.
     */
    public void update() {
        if (scrollingUp) {
            repeatTimer--;
            if (repeatTimer <= 0) {
                scrollUp();
                repeatTimer = 2;
            }
        } else if (scrollingDown) {
            repeatTimer--;
            if (repeatTimer <= 0) {
                scrollDown();
                repeatTimer = 2;
            }
        }
        if (animationSpeed < 20) {
            animationSpeed += 10;
        }
    }

    /**
     * Advances to the next enabled item, wrapping to the first and resetting scrollOffset. At
     * least one item must be enabled for the loop to stop.
     */
    public void scrollDown() {
        do {
            selectedIndex++;
            if (selectedIndex > items.size() - 1) {
                selectedIndex = 0;
                scrollOffset = 0;
            }
        } while (!((MenuItem)BPGameCanvas.currentScreen.items.elementAt(selectedIndex)).enabled);
        // Bottom edge of the new row; if it is below the bottom band, the list moves up one row
        // and is recentered.
        int i = (selectedIndex + 1) * BPGameCanvas.menuAnim.getHeight(3, 0) + scrollOffset + BPGameCanvas.scrollY;
        if (i > 320 - BPGameCanvas.bgAnim.getHeight(2, 0) - 2) {
            scrollOffset -= BPGameCanvas.menuAnim.getHeight(3, 0);
            center();
        }
    }

    /**
     * Moves to the previous enabled item. On wrapping to the last item of a scrollable list,
     * scrollOffset is set to 0, then to minus one row, minus two, and so on, until the last row
     * fits above the bottom band.
     */
    public void scrollUp() {
        do {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte)(BPGameCanvas.currentScreen.items.size() - 1);
                if (isScrollable()) {
                    int i = 0;
                    while (scrollOffset + items.size() * BPGameCanvas.menuAnim.getHeight(3, 0) + BPGameCanvas.scrollY > 320 - BPGameCanvas.bgAnim.getHeight(2, 0) - 2) {
                        scrollOffset = (short)(0 - i * BPGameCanvas.menuAnim.getHeight(3, 0));
                        i++;
                    }
                    center();
                }
            }
        } while (!((MenuItem)BPGameCanvas.currentScreen.items.elementAt(selectedIndex)).enabled);
        // Top of the new row relative to the list start; below zero means it has scrolled out
        // above.
        int i = selectedIndex * BPGameCanvas.menuAnim.getHeight(3, 0) + scrollOffset;
        // Besides a row above the top, on the main screen with continueItem disabled a row less
        // than one row below the top also scrolls the list back.
        if (i < 0 || i < BPGameCanvas.menuAnim.getHeight(3, 0) && BPGameCanvas.currentScreen == BPGameCanvas.mainScreen && !BPGameCanvas.continueItem.enabled) {
            scrollOffset += BPGameCanvas.menuAnim.getHeight(3, 0);
            center();
        }
    }

    /**
     * Opens std via setScreen with 100 as the last argument, the same call ScrollMenu makes when
     * it returns to a parent.
     */
    public static void show(Menu std) {
        BPGameCanvas.setScreen(std, null, 100);
    }

    /**
     * Unlike show, opens the menu with its first entry selected.
     */
    public static void setMenu(Menu std) {
        BPGameCanvas.setScreen(std, null, 0);
    }

}
