import javax.microedition.lcdui.Graphics;

/**
 * The menu list. Each item is a list of text ids: a one-entry item is a plain choice, a longer one
 * is a value that LEFT/RIGHT or FIRE step through, and itemStates picks the entry shown.
 */
public final class SpriteMenu {
    private static short[][] itemTexts = new short[8][];
    static int[] itemStates = new int[8];
    static int itemCount;
    static int selectedIndex;
    static boolean selected;
    static boolean toggled;
    static short topY;
    static int height;
    private static int menuX;
    private static int centerY;
    private static int rowStepX;
    private static int rowStepY;
    private static boolean centered;
    private static int textSpacing;
    private static int textFlags;

    static void setup(short[][] items, int x, int y, int dxPerRow, int rowHeight, int p5, int spacing, int anchor,
            int p8, int p9, int first) {
        init(x, y, dxPerRow, rowHeight, false, spacing, anchor, p8, p9, first);
        for (int i = 0; i < items.length; i++) {
            addItem(items[i]);
        }
    }

    static void init(int x, int y, int dxPerRow, int rowHeight, boolean centerOnY, int spacing, int anchor, int p7,
            int p8, int first) {
        menuX = x;
        centerY = y;
        rowStepX = dxPerRow;
        rowStepY = rowHeight;
        centered = centerOnY;
        textSpacing = spacing;
        textFlags = anchor;
        itemCount = 0;
        height = 0;
        topY = (short) y;
        selectedIndex = first;
        selected = false;
        toggled = false;
    }

    // Returns the index of the new item; a centred list moves up by half a row for each item.
    static int addItem(short[] entries) {
        itemTexts[itemCount] = entries;
        itemStates[itemCount] = 0;
        height += rowStepY;
        if (centered) {
            topY = (short) (centerY - height / 2);
        }
        return itemCount++;
    }

    static void setItemState(int index, int value) {
        itemStates[index] = value;
    }

    // Called once per key press. selected stays set until the next setup or until the caller
    // clears it; toggled only lasts for this call.
    static void update() {
        toggled = false;
        if (GameCanvas.takeKey((byte) 0, true)) {
            if (--selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            return;
        }
        if (GameCanvas.takeKey((byte) 1, true)) {
            if (++selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            return;
        }
        int count = itemTexts[selectedIndex].length;
        if (count > 1) {
            if (GameCanvas.takeKey((byte) 2, true)) {
                itemStates[selectedIndex] = (itemStates[selectedIndex] + count - 1) % count;
                toggled = true;
            } else if (GameCanvas.takeKey((byte) 3, true) || GameCanvas.takeKey((byte) 4, true)
                    || GameCanvas.takeKey((byte) 5, true)) {
                itemStates[selectedIndex] = (itemStates[selectedIndex] + 1) % count;
                toggled = true;
            }
            return;
        }
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
            selected = true;
        }
    }

    // The selected item is drawn with the font's second page.
    static void draw(Graphics graphics) {
        for (int i = 0; i < itemCount; i++) {
            Draw.drawString(graphics, 0, GameLoop.strings[itemTexts[i][itemStates[i]]], menuX + i * rowStepX,
                    topY + i * rowStepY, textSpacing, textFlags | (i == selectedIndex ? 256 : 0), -1);
        }
    }
}
