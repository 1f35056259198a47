/*
 * Runs the in-game screen: each paintScreen call handles the confirm and back keys, advances
 * Level, Entities, Player and Effects, paints them, then draws whichever overlay is active. A call
 * to startReveal sets revealCount to 0, and from then on each paint covers one more horizontal
 * band with a blendColor shade. Once all gridRows bands are covered, end-of-level text appears in
 * timed stages, and confirm then advances, ends the game or restarts the current group of five
 * levels. runAction does the work for each load step by index, and showMessage puts a text id on
 * screen for about one second.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GridGameScreen extends Screen {
    /**
     * The cells array is sized from these counts and is rebuilt in load step 13.
     */
    private static int gridCols = 14;
    public static int gridRows = 14;
    private static int[] cells = new int[GridGameScreen.gridCols * GridGameScreen.gridRows];

    /**
     * These defaults are replaced in step 13 by the screen size divided by the grid counts,
     * rounded up.
     */
    private static int cellWidth = 28;
    private static int cellHeight = 28;
    /**
     * Set when revealCount first reaches gridRows; the result text appears 500, 1000 and 1500 ms
     * after it.
     */
    private static long startTime;
    /**
     * -1 means no reveal is running; otherwise it counts covered bands and keeps rising by one
     * each frame past gridRows until confirm resets it.
     */
    public static int revealCount = -1;
    /**
     * Chosen by startReveal: true leads to the next level (or the end at level 49), false to a
     * restart of the level group.
     */
    private static boolean bonusMode = false;
    /**
     * -1 means no message; messageTime is when showMessage was called, and the message hides 1000
     * ms later.
     */
    private static int messageId = -1;
    private static long messageTime = 0L;
    /**
     * Starts at 0 in showMessage and grows by Clock.delta * 3 until it exceeds both half the width
     * and half the height, then returns to -1.
     */
    private static long messageTimer = -1L;
    public static boolean showMenu = false;
    private static Random random = new Random(System.currentTimeMillis());

    public GridGameScreen() {
        setLoadSteps(14);
    }

    /**
     * Starts play at level 0 with score 0 and 3 lives, and cancels any running reveal.
     */
    public final void reset() {
        running = true;
        Level.load(0);
        Player.score = 0;
        Player.lives = 3;
        revealCount = -1;
    }

    public final void paintScreen(Graphics g) {
        // Confirm is consumed on every press but only acts once the reveal has covered all bands.
        if (keys[confirmKey]) {
            keys[confirmKey] = false;
            if (revealCount >= gridRows) {
                if (bonusMode) {
                    if (Level.currentLevel == 49) {
                        running = false;
                        saveGame("bobr.save");
                        showScreen(0);
                    } else {
                        Level.load(Level.currentLevel + 1);
                    }
                } else {
                    // The failure path restores lives and score, then reloads the first level of
                    // its group of five: level 23 gives 23 / 5 = 4, so level 20.
                    Player.lives = 3;
                    Player.score = 0;
                    int group;
                    Level.load(
                            ((group = Level.currentLevel / 5)
                                    * 5));
                }
                // Back to -1 so that play resumes and the overlay stops drawing.
                revealCount = -1;
            }
        }
        // Back only leaves while no reveal runs; during a reveal the key stays set and the world
        // keeps updating.
        if (keys[backKey] && revealCount == -1) {
            keys[backKey] = false;
            showScreen(0);
        } else {
            Level.update();
            Entities.update();
            Player.update();
            Effects.update();
            // Hides the message once 1000 ms have passed since showMessage.
            if (messageId != -1
                    && messageTime + 1000L < System.currentTimeMillis()) {
                messageId = -1;
            }
            if (messageTimer != -1L) {
                messageTimer += Clock.delta * 3;
                if (messageTimer > screenWidth / 2
                        && messageTimer > screenHeight / 2) {
                    messageTimer = -1L;
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < Level.bandColors.length; i++) {
            g.setColor(Level.bandColors[i]);
            g.fillRect(0, i * cellHeight, screenWidth, cellHeight);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Layers are painted in update order after the background fill, so each later one draws
        // over the earlier ones.
        g.setColor(Level.backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Level.paint(g);
        Entities.paint(g);
        Player.paint(g);
        Effects.paint(g);
        // Covers rows 0 to revealCount - 1, each clipped to its own band; with revealCount 3, rows
        // 0, 1 and 2 are filled.
        if (revealCount != -1) {
            for (int row = 0; row < revealCount; row++) {
                g.setColor(blendColor(row));
                g.setClip(0, row * cellHeight, screenWidth, cellHeight);
                g.fillRect(0, row * cellHeight, screenWidth, cellHeight);
            }
            // The pre-increment makes revealCount equal gridRows on exactly one frame, which
            // stamps startTime.
            if (++revealCount == gridRows) {
                startTime = System.currentTimeMillis();
            }
            if (revealCount >= gridRows) {
                if (System.currentTimeMillis() > startTime + 500L) {
                    // Text id 28 is shown after a bonus and 29 otherwise, two lines above the
                    // centre.
                    TextRenderer.drawString(g, bonusMode ? 28 : 29, screenWidth / 2, screenHeight / 2
                            - (TextRenderer.lineHeight() << 1), 9, 1);
                }
                if (System.currentTimeMillis() > startTime + 1000L) {
                    TextRenderer.drawString(g, 27, screenWidth / 2, screenHeight / 2 - TextRenderer.lineHeight(), 9, 1);
                }
                if (System.currentTimeMillis() > startTime + 1500L) {
                    byte[] score = TextRenderer.encode(Player.score + "");
                    TextRenderer.drawChars(g, score, 0, score.length, screenWidth / 2, screenHeight / 2
                            + TextRenderer.lineHeight(), 9, 2, randomInt(16777215));
                    TextRenderer.drawString(g, 8, 3, screenHeight, 8, 1);
                }
                if (System.currentTimeMillis() > startTime + 1500L) {
                    if (bonusMode && Level.currentLevel == 49) {
                        TextRenderer.drawString(g, 42, screenWidth / 2, screenHeight / 2
                                + (TextRenderer.lineHeight() << 1), 9, 1);
                    }
                }
            }
        } else if (showMenu) {
            // -1 sets the colour to white, since Graphics.setColor ignores the high byte; the
            // buttons that follow are outlines with text ids 44, 45, 43 and 9, plus a "?".
            g.setColor(-1);
            g.drawRect(2, screenHeight - TextRenderer.buttonHeight(),
                    screenWidth / 2 - 4, TextRenderer.buttonHeight() - 1);
            TextRenderer.drawString(g, 44, screenWidth / 4,
                    screenHeight - TextRenderer.buttonHeight() / 2, 5, 1);
            g.drawRect(screenWidth / 2 + 4, screenHeight - TextRenderer.buttonHeight(),
                    screenWidth / 2 - 6, TextRenderer.buttonHeight() - 1);
            TextRenderer.drawString(g, 45, screenWidth / 2
                    + screenWidth / 4, screenHeight - TextRenderer.buttonHeight()
                    / 2, 5, 1);
            g.drawRect(
                    screenWidth / 4,
                    screenHeight
                            - TextRenderer.buttonHeight()
                            * 3,
                    screenWidth / 2,
                    (TextRenderer.buttonHeight() << 1) - 2);
            TextRenderer.drawString(g, 43, screenWidth / 2,
                    screenHeight - (TextRenderer.buttonHeight() << 1), 5, 1);
            g.drawRect(2, TextRenderer.buttonHeight()
                    * 3, screenWidth / 3,
                    TextRenderer.buttonHeight());
            TextRenderer.drawString(g, 9, screenWidth / 6,
                    TextRenderer.buttonHeight() * 7 / 2, 5, 1);
            TextRenderer.drawChars(g, TextRenderer.encode("?"), 0, 1, 3, screenHeight
                    - (TextRenderer.buttonHeight() << 1), 8, 1);
        }
        // The message is hidden while the reveal overlay is up.
        if (messageId != -1 && revealCount == -1) {
            TextRenderer.drawString(g, messageId, screenWidth / 2, screenHeight / 2, 5, 2);
        }
    }

    public final void runAction(int i) {
        switch (i) {
            case 0:
                for (int j = 0; j < cells.length; j++) {
                    cells[j] = 0;
                }
                break;
            case 1:
                Clock.load();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 11:
                Entities.load();
                break;
            case 12:
                Effects.load();
                break;
            case 13:
                // Step 13 rounds cell sizes up so the grid covers the screen: width 240 gives 240
                // / 14 = 17, and 17 * 14 = 238, so cellWidth becomes 18.
                cells = new int[gridCols * gridRows];
                cellWidth = screenWidth / gridCols;
                cellHeight = screenHeight / gridRows;
                if (cellWidth * gridCols != screenWidth) {
                    cellWidth++;
                }
                if (cellHeight * gridRows != screenHeight) {
                    cellHeight++;
                }
                break;
        }
    }

    public static int randomInt(int bound) {
        // A bound of 0 would throw ArithmeticException from the modulo.
        return Math.abs(random.nextInt()) % bound;
    }

    public static int blendColor(int row) {
        int background = Level.backgroundColor;
        // Row 0 gives ratio 0 and inv 100, so the channel equals the background; as rows increase
        // the result moves toward fadeColor. At row 7 the ratio is 50, so overlay red 200 and base
        // red 0 give 200 - 200 * 50 / 100 = 100.
        int ratio = row * 100 / gridRows;
        int overlay = Level.fadeColor;
        int blend = ratio;
        int inv = 100 - blend;
        // Rows past gridRows push inv below 0: row 20 gives ratio 142, so inv is clamped to 0 and
        // the band takes the pure fadeColor.
        if (inv < 0) {
            inv = 0;
        } else if (inv > 100) {
            inv = 100;
        }
        int overlayR = (overlay >> 16) & 0xFF;
        int baseR = (background >> 16) & 0xFF;
        int r = overlayR - (overlayR - baseR) * inv / 100;
        int overlayG = (overlay >> 8) & 0xFF;
        int baseG = (background >> 8) & 0xFF;
        int gr = overlayG - (overlayG - baseG) * inv / 100;
        int overlayB = overlay & 0xFF;
        int baseB = background & 0xFF;
        int b = overlayB - (overlayB - baseB) * inv / 100;
        return r << 16 | gr << 8 | b;
    }

    public static void startReveal(boolean bonus) {
        // Ignored while a reveal is running, so the first call's bonus flag stays in effect.
        if (revealCount == -1) {
            bonusMode = bonus;
            revealCount = 0;
        }
    }

    public static void showMessage(int id) {
        messageId = id;
        messageTime = System.currentTimeMillis();
        messageTimer = 0L;
        // The result is discarded; the call only advances the shared generator.
        randomInt(16777215);
    }
}
