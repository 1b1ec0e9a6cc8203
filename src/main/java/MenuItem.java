/*
 * One menu row: either a link that opens a submenu, or a cycling option whose value is one of
 * count consecutive text ids starting at base. width tracks the drawn text width so Menu can find
 * its widest row, and next and previous move index and recompute it. paint draws the row frame and
 * the label centered at x 120. Disabled or locked rows get a strike-through, and option rows show
 * ": " and their current value.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

    /**
     * Text id of the label, passed to TextUtil.
     */
    public int id;

    public int width;

    /**
     * Submenu opened by activate; stays null for option items.
     */
    public Menu menu;

    public int base;

    /**
     * Current option, kept between 0 and count - 1.
     */
    public int index;

    public int count;

    public boolean enabled;

    public boolean hasRange;

    public int labelWidth;

    public MenuItem(int id, Menu menu) {
        this.menu = null;
        this.enabled = true;
        this.hasRange = false;
        this.index = 0;
        this.id = id;
        this.menu = menu;
        labelWidth = TextUtil.lineHeight(this.id) + 1;
        refreshWidth();
    }

    /**
     * Option item. refreshWidth runs before base is set, so width covers only the label until next
     * or previous runs.
     */
    public MenuItem(int id, int base, int count) {
        this.menu = null;
        this.enabled = true;
        this.hasRange = false;
        this.index = 0;
        this.id = id;
        labelWidth = TextUtil.lineHeight(this.id) + 1;
        refreshWidth();
        this.base = base;
        this.count = count;
        hasRange = true;
    }

    /**
     * Opens the submenu scrolled to the top and refreshes it. Returns false, with the screen
     * unchanged, when there is no submenu.
     */
    public final boolean activate(Menu caller) {
        if (menu != null) {
            BPGameCanvas.setScreen(menu, null, 0);
            BPGameCanvas.currentScreen.scrollOffset = 0;
            BPGameCanvas.currentScreen.refresh();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A linked submenu also recomputes the widths of all its items.
     */
    public final void refreshWidth() {
        width = TextUtil.textWidth(id, 0);
        if (menu != null) {
            menu.refreshItems();
        }
    }

    public final void next() {
        // Wraps at both ends, e.g. count 3 gives 0, 1, 2, 0. Width is the label plus the option
        // text, and option texts use the consecutive ids from base.
        if (++index >= count) {
            index = 0;
        }
        width = TextUtil.textWidth(id, 0) + TextUtil.textWidth(base + index, 0);
    }

    public final void previous() {
        if (--index < 0) {
            index = count - 1;
        }
        width = TextUtil.textWidth(id, 0) + TextUtil.textWidth(base + index, 0);
    }

    public final void paint(Graphics g, boolean sel, int menuId) {
        if (!sel) {
            BPGameCanvas.menuAnim.drawFrame(3, 0, 240 - BPGameCanvas.menuAnim.getWidth(3, 0) >> 1, 0, 0, g);
        } else {
            BPGameCanvas.menuAnim.drawFrame(1, 0, 240 - BPGameCanvas.menuAnim.getWidth(1, 0) >> 1, 0, 0, g);
        }
        // Vertical offset that centers one text line in the selected row frame.
        int accentX = (BPGameCanvas.menuAnim.getHeight(1, 0) - TextUtil.lineHeight(0)) / 2 + 1;
        if (!hasRange) {
            TextUtil.drawText(id, 0, 120, accentX, g, 1, 1000);
            boolean flag = enabled;
            // On the level list, a row whose level is still locked is struck through even when
            // enabled.
            if (BPGameCanvas.currentScreen == BPGameCanvas.levelSelectScreen) {
                for (int i = 0; i < BPGameCanvas.levelCount; i++) {
                    if (this == BPGameCanvas.levelItems[i]) {
                        if (!Stage.unlocked[i]) {
                            flag = false;
                        }
                        break;
                    }
                }
            }
            if (this == BPGameCanvas.slotThreeItem && !Stage.allUnlocked) {
                flag = false;
            }
            // Disabled items are drawn struck through
            if (!flag) {
                int itemWidth = TextUtil.textWidth(id, 0);
                int startX = 120 - (itemWidth >> 1);
                // Clip to the label so the tiled bg frame 10 spans exactly its width.
                g.setClip(startX, 0, itemWidth, 320);
                int k = 0;
                do {
                    BPGameCanvas.bgAnim.drawFrame(10, 0, startX + k, 2, 0, g);
                } while ((k += BPGameCanvas.bgAnim.getWidth(10, 0)) < itemWidth);
                g.setClip(0, 0, 240, 320);
            }
            return;
        }
        // id 112 shows index + 1. id 16 shows the raw index except at its ends: the last value
        // uses text 44 and index 0 falls through to base + index, like the other items.
        if (id == 112) {
            TextUtil.drawText(id, 0, new StringBuffer().append(": ").append(index + 1).toString(), 120, accentX, 0, 0, g, 1, 1000);
        } else if (id == 16 && index != 0 && index != count - 1) {
            TextUtil.drawText(id, 0, new StringBuffer().append(": ").append(index).toString(), 120, accentX, 0, 0, g, 1, 1000);
        } else if (id == 16 && index == count - 1) {
            TextUtil.drawText(id, 0, ": ", 44, 0, 120, accentX, 0, 0, g, 1, 1000);
        } else {
            TextUtil.drawText(id, 0, ": ", base + index, 0, 120, accentX, 0, 0, g, 1, 1000);
        }
    }

}
