/*
 * A six-item upgrade list slides up from the screen bottom, takes input, then slides back down and
 * hands control to Engine.setMode. open sets the starting position and must run before update and
 * draw. update runs state 0 (sliding in), state 1 (input) and state 2 (sliding out). draw picks
 * each row's sprite by whether GameCanvas.n covers its cost, and all state is static.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu {
    /**
     * Cost of each row by index; draw and purchase both compare GameCanvas.n against it.
     */
    private static int[] upgradeCosts = {15, 30, 45, 60, 75, 90};
    public static int state;
    private static int menuX;
    private static int menuY;
    private static int selected;
    private static int scrollOffset = 0;
    private static int pendingAction;
    public static boolean visible = false;

    private static int menuWidth;
    private static int menuHeight;
    private static int slideStep;

    /**
     * side 0 docks the menu at the left edge and any other value at the right. menuY starts at the
     * screen bottom, so the list stays hidden until update slides it up.
     */
    public static void open(int side) {
        state = 0;
        menuWidth = Sprites.spriteWidth(0);
        menuX = (side == 0) ? 0 : Engine.screenWidth - menuWidth;
        menuY = Engine.screenHeight;
        menuHeight = 6 * Sprites.spriteHeight(2);
        slideStep = 20;
        selected = 0;
    }

    public static void draw(Graphics g) {
        int rowHeight = Sprites.spriteHeight(2);
        Sprites.spriteWidth(2);
        for (int i = 0; i < 6; ++i) {
            int sprite;
            // Affordable rows use the odd sprite of each pair: row 2, costing 45, draws 183 when
            // affordable and 182 otherwise.
            if (GameCanvas.n >= upgradeCosts[i]) {
                sprite = 179 + i * 2;
            } else {
                sprite = 178 + i * 2;
            }
            drawItem(g, sprite, menuX, menuY + 18 + i * rowHeight, scrollOffset + i == selected);
        }
        Sprites.drawClipped(g, 0, menuX, menuY - Sprites.spriteHeight(0) + 21, 20, new int[]{menuX, menuY - Sprites.spriteHeight(0) + 21, menuX + Sprites.spriteWidth(0), menuY + 21}, false);
        Hud.drawIcon(g, 18, Engine.screenWidth, Engine.screenHeight, 10, Engine.hudFrame, 0);
    }

    public static void update() {
        // Rises 20 pixels per call until the top reaches screenHeight minus menuHeight: with a
        // 320-pixel screen and 30-pixel rows it stops at 140 after 9 calls.
        if (state == 0) {
            visible = false;
            menuY -= slideStep;
            if (menuY <= Engine.screenHeight - menuHeight) {
                state = 1;
            }
        } else if (state == 1) {
            visible = true;
            // One key is handled per call, and each is cleared once used so a press moves just one
            // row. Up from row 0 wraps to 5, and down from row 5 wraps to 0.
            if (Engine.keys[0]) {
                if (selected > 0) {
                    --selected;
                } else {
                    selected = 5;
                }
                Engine.keys[0] = false;
            } else if (Engine.keys[1]) {
                if (selected < 5) {
                    ++selected;
                } else {
                    selected = 0;
                }
                Engine.keys[1] = false;
            } else if (Engine.keys[4]) {
                purchase(selected);
                state = 2;
                Engine.keys[4] = false;
            } else if (Engine.keys[6]) {
                state = 2;
                Engine.keys[6] = false;
                pendingAction = 5;
            }
        } else if (state == 2) {
            visible = false;
            // Falls 30 pixels per call and calls setMode once fully below the screen;
            // pendingAction is 5 on both exits.
            menuY += slideStep + 10;
            if (menuY >= Engine.screenHeight) {
                Engine.setMode(pendingAction);
            }
        }
    }

    private static void purchase(int index) {
        // Only an affordable item is charged, to both GameCanvas.n and GameCanvas.balance, and
        // applied; the menu still closes after an unaffordable choice.
        if (GameCanvas.n >= upgradeCosts[index]) {
            GameCanvas.n -= upgradeCosts[index];
            GameCanvas.balance -= upgradeCosts[index];
            GameCanvas.applyUpgrade(index);
        }
        pendingAction = 5;
    }

    private static void drawItem(Graphics g, int spriteId, int x, int y, boolean highlighted) {
        if (spriteId == -1) {
            return;
        }
        int highlightSprite;
        if (highlighted) {
            highlightSprite = 21;

        } else {
            highlightSprite = -1;

        }
        final short itemWidth = Sprites.frameWidth(2);
        final short itemHeight = Sprites.frameHeight(2);
        final int[] rect = {x, y, x + itemWidth, y + itemHeight};
        final short highlightWidth = Sprites.frameWidth(highlightSprite);
        final short highlightHeight = Sprites.frameHeight(highlightSprite);
        // Centres the highlight across the row: a 100-wide row and a 90-wide highlight give offset
        // 5, so it is drawn at x+6.
        final int offset = (itemWidth - highlightWidth) / 2;
        final int[] rect2 = {x + offset, y, x + offset + highlightWidth, y + highlightHeight};
        // Background first, then the highlight, then the icon centred in the row, so each later
        // layer sits on top.
        Sprites.drawClipped(g, 2, x, y, 20, rect, false);
        Sprites.drawClipped(g, highlightSprite, x + offset + 1, y, 20, rect2, false);
        Sprites.drawCentered(g, spriteId, x + itemWidth / 2, y + itemHeight / 2, false, rect);
    }
}
