/*
 * Keeps falling pickups in one flat int array, three ints per item (x, y, type). updateItems moves
 * the items down, drops those below the screen and applies a pickup's effect when it overlaps the
 * player sprite at the bottom edge. addItem appends to the same array that updateItems shrinks,
 * and drawItems reads it in the same triple layout. loadImages has to run before drawItems, which
 * picks an image by the stored type, so types are expected to be 0 to 8.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FallingItems {
    /**
     * Item i lives at indexes 3i, 3i+1 and 3i+2, so the length stays a multiple of three.
     */
    public static int[] items = new int[0];
    /**
     * One image per item type, filled by loadImages in type order 0 to 8.
     */
    private static Image[] itemImages = new Image[9];
    private static long lastUpdate = 0;
    private static int frameCount = 0;

    public static void updateItems() {
        // lastUpdate is set to the current time on the next line, so this skips an update only
        // when the stored time is ahead of the clock.
        if (lastUpdate > System.currentTimeMillis()) return;
        lastUpdate = System.currentTimeMillis();
        for (int i = 0; i < items.length / 3; i++) {
            // Fall step scales with the sprite speed; a speed of 2 moves an item 6 pixels per
            // update.
            items[i * 3 + 1] += Sprites.speed * 3;

            if (items[i * 3 + 1] > GameScreen.screenHeight) {
                // Removal shifts the later triples down by three, so i is stepped back to visit
                // the same slot again on the next iteration.
                items = ArrayUtils.remove(items, i * 3, 3);
                i--;
            }

            // If the first item was just removed, the next one has moved into slot 0 and is handled
            // on the next pass.
            if (i < 0) continue;

            // The hit box uses the size of sprite frame (0, 1) for every item type, tested against
            // the player image placed flush with the screen bottom.
            if (Game.intersects(items[i * 3], items[i * 3 + 1], Sprites.getWidth(0, 1), Sprites.getHeight(0, 1),
                    Player.x, GameScreen.screenHeight - Player.image.getHeight(), Player.image.getWidth(), Player.image.getHeight())) {

                // The type is read first because remove returns a new array that no longer holds
                // this triple.
                int type = items[i * 3 + 2];
                items = ArrayUtils.remove(items, i * 3, 3);
                i--;
                switch (type) {
                    case 0:
                        GameScreen.showMessage(40);
                        // Type 0 removes every bullet on screen.
                        Bullets.clear();
                        break;

                    case 1:
                        GameScreen.showMessage(32);
                        Player.weapon = 1;
                        // Changing weapon also refills ammo to the capacity stored for that weapon
                        // index.
                        Player.ammo = Player.weaponAmmo[1];

                        break;

                    case 2:
                        GameScreen.showMessage(34);
                        Player.weapon = 2;
                        Player.ammo = Player.weaponAmmo[2];

                        break;

                    case 3:
                        GameScreen.showMessage(33);
                        Player.weapon = 3;
                        Player.ammo = Player.weaponAmmo[3];

                        break;

                    case 4:
                        GameScreen.showMessage(31);
                        // Six bullets are spread across the bottom edge; with a width of 140, 140
                        // / 7 = 20, so they start at x = 20, 40, ..., 120.
                        for (int m = 0; m < 6; m++) {
                            Bullets.add(GameScreen.screenWidth / 7 * (m + 1),
                                    GameScreen.screenHeight, 0);

                        }

                        break;

                    case 5:
                        GameScreen.showMessage(37);
                        Player.startBonus();
                        break;

                    case 6:
                        GameScreen.showMessage(35);
                        // The HUD is refreshed so the new life count shows at once.
                        Player.lives++;
                        Game.updateHud();

                        break;

                    case 7:
                        // Types 7 and 8 have no effect beyond their message.
                        GameScreen.showMessage(38);
                        break;

                    case 8:
                        GameScreen.showMessage(39);
                        break;

                }
            }
        }
    }

    public static
    void addItem(int x, int y, int type) {
        // drawItems uses type as an index into itemImages, so it must be 0 to 8.
        items = ArrayUtils.append(items, new int[]{x, y, type});
    }

    public static
    void loadImages() {
        DataInputStream input = null;
        try {
            // The nine images are read one after another from this one stream, so their order in
            // the resource sets the type numbering.
            input = Resources.openStream("bpkg");

            byte[] img;

            for (int i = 0; i < 9; i++) {
                img = Sprites.readData(input);

                itemImages[i] = Sprites.createImage(img, 1, 0xffffff);

            }

            input.close();

        }
        catch (Exception e) {
            // If any read fails, the loop stops there, later slots stay null and the error is only
            // printed.
            e.printStackTrace();
        }
        // Asks for a collection so the temporary byte arrays can be reclaimed.
        System.gc();

    }

    public static
    void drawItems(Graphics g) {

        for (int i = 0; i < items.length / 3; i++) {
            // Each item is drawn with its stored x, y as the top-left corner.
            g.drawImage(itemImages[items[i * 3 + 2]], items[i * 3], items[i * 3 + 1], 0);

        }
        // While a bonus is running (bonusEndTime is not -1), the type 5 icon stays in a fixed
        // corner as an indicator.
        if (Player.bonusEndTime != -1)
            g.drawImage(itemImages[5], 3, 30, 0);


    }
}
