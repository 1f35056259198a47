/*
 * Full-screen canvas that runs the game's menus, text pages, loader and slideshow from a table of
 * screens, and stores options and a saved game in record stores. The constructor starts a thread
 * that reads device key codes, picks the menu contents from the MoreGamesOn property, switches to
 * screen 5 and then asks for a repaint every 20 ms. Each paint both advances state (loading steps,
 * slides, cursor moves, key actions) and draws the frame. Key callbacks only set flags in
 * keysDown, which paint consumes. changeScreen clears those flags and rebuilds the shared cursor,
 * scroll and header/footer fields for the new screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public
class GameCanvas extends Canvas implements Runnable {

    /**
     * One flag per logical key, indexed by the KEY_ constants. A flag is set on press and cleared
     * on any release, on every screen change, or when paint acts on it.
     */
    public static boolean[] keysDown = new boolean[7];
    public static int KEY_UP = 0;
    public static int KEY_DOWN = 1;
    public static int KEY_LEFT = 2;
    public static int KEY_RIGHT = 3;
    public static int KEY_FIRE = 4;
    public static int KEY_SOFT_LEFT = 5;
    public static int KEY_SOFT_RIGHT = 6;
    /**
     * Milliseconds between slideshow images.
     */
    private static long slideInterval = 3000;
    private static long lastSlideTime;
    protected static boolean hasSave = false;
    /**
     * Three key sequences. keyPressed runs an action when one is entered in full, in order.
     */
    private static int[][] cheatSequences = {new int[]{49, 50, 53, 54}, new int[]{51, 51, 56, 57}, new int[]{51, 51, 56, 56}};
    /**
     * Count of keys matched so far for each sequence.
     */
    private static int[] cheatProgress = {0, 0, 0};
    private static GameCanvas instance;
    /**
     * Toggled by the third sequence; when on, paint overlays the last raw key code.
     */
    private boolean showKeyCode = false;
    public static long lastKeyTime;
    private boolean ready;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Index of the current row in screenTable.
     */
    public static int screen = 0;
    /**
     * Current slideshow image; every screen change clears it.
     */
    private static Image frameImage;
    /**
     * One row per screen id. Column 0 is the kind (-3 splash, -2 slideshow, -1 loader, 0 menu, 2
     * text page). Columns 1 to 3 are the header, left footer and right footer text ids, with -1
     * meaning none. Column 5 is the target of the right soft key, column 6 the select target on
     * non-menu screens, and column 7 the text id for text pages. Column 8, present only on menu
     * rows, picks the menuItems row, or -1 for a list of languages.
     */
    public static final short[][] screenTable = {{0, 9, 23, 7, -1, 7, -1, -1, 0},
            {2, 4, -1, 9, -1, 0, -1, 25},
            {2, 5, -1, 9, -1, 0, -1, 26},
            {2, 11, 21, 22, 0, 0, -1, 30},
            {-1, -1, -1, -1, -1, -1, -1, -1},
            {-2, -1, -1, -1, -1, -1, -1, -1},
            {0, 3, 23, 10, -1, 0, -1, -1, 2},
            {2, 7, 21, 22, -1, 0, -1, 7},
            {-3, -1, -1, -1, -1, -1, -1},
            {-3, -1, -1, -1, -1, -1, -1},
            {0, 14, 23, -1, -1, -1, -1, -1, -1}
    };
    /**
     * Each row holds pairs of (text id, target screen). Row 1 is row 0 with one more pair in front
     * and is used for the main menu when a save exists. run replaces these arrays and drops the
     * (6, 11) pair unless MoreGamesOn is "true".
     */
    private static int[][] menuItems = {{2, 8, 3, 6, 5, 2, 4, 1, 6, 11, 7, 7},
            {8, 9, 2, 8, 3, 6, 5, 2, 4, 1, 6, 11, 7, 7},
            {-2, -1, -3, -1, 14, -1}};
    /**
     * Menu rows that fit on screen; changeScreen sets it and never lets it exceed itemCount.
     */
    private static int visibleItems = 0;
    /**
     * Number of pairs in currentItems.
     */
    private static int itemCount = 0;
    /**
     * Shared index: the selected item on menus, the step counter on the loader and the image
     * number on the slideshow.
     */
    private static int cursor = 0;
    /**
     * Index of the first menu item shown; the window is scrollOffset to scrollOffset +
     * visibleItems - 1.
     */
    private static int scrollOffset = 0;
    private static int[] currentItems;
    /**
     * Top y of the first menu button, worked out in changeScreen.
     */
    private static int menuY = 0;
    private static int headerIcon = 0;
    private static int footerLeftIcon = 0;
    private static int footerRightIcon = 0;
    private static short[] textData;
    /**
     * Scroll state that drawWrappedText returns and gets back on the next frame.
     */
    private static int textScroll;
    /**
     * Row height for the header, footer and buttons. After the font loads it becomes 1.5 times the
     * font height, so a 14-pixel font gives 21.
     */
    private static int itemHeight = 20;
    /**
     * Number of loadStep calls the loader makes; paint finishes loading once cursor passes
     * loadingLength + 1.
     */
    private static int loadingLength = 0;
    /**
     * Device key codes from the "keys" resource. keyPressed reads index 0 as left soft, 1 right
     * soft, 2 up, 3 down, 4 left, 5 right and 6 fire.
     */
    private static int[] keyCodes = new int[7];
    private static int lastKeyCode = 0;

    public
    GameCanvas() {
        // Set before the thread starts, because the static paint and screen code reach the canvas
        // through it.
        instance = this;
        setFullScreenMode(true);
        SoundPlayer.init();

        new SoundPlayer();
        // run performs setup and then drives repainting for the life of the app.
        new Thread(this).start();
    }

    protected void paint(Graphics graphics) {
        // Nothing is drawn or advanced until run has finished setup and entered screen 5.
        if (!ready) return;

        // Splash screens draw only through paintSplash, skipping the frame clear and drawScreen.
        if (screenTable[screen][0] == -3) {
            paintSplash(graphics);
        }
        else {
            // The loader does one step per paint, counted by cursor. Step 0 loads the font and
            // sprites, step 1 the texts, and later steps call loadStep(cursor - 2). With
            // loadingLength 16, loadStep runs for 0 to 15 and loading ends when cursor reaches 18.
            if (screenTable[screen][0] == -1) {
                switch (cursor) {
                    case 0: {
                        Resources.loadFont("f");
                        Sprites.init();
                        // itemHeight must be set here, before any menu layout, since changeScreen
                        // sizes menus from it.
                        itemHeight = (Resources.getFontHeight() * 3) / 2;
                        cursor++;
                        break;
                    }

                    case 1: {
                        Resources.loadTexts("t");

                        cursor++;
                        break;
                    }

                    default:
                        if (cursor > loadingLength + 1) {
                            // Saved options mean a returning player: they are restored first, then
                            // sound on leads to screen 3 and sound off to screen 0. A first run
                            // goes to the language list, screen 10.
                            if (recordExists("bobr.save.opt")) {
                                loadOptions();
                                if (Options.soundOn) GameCanvas.changeScreen(3);
                                else GameCanvas.changeScreen(0);
                            }
                            else {
                                GameCanvas.changeScreen(10);
                            }

                        }
                        else {
                            instance.loadStep(cursor - 2);
                            cursor++;
                        }
                }
            }
            else {
                // Screen size is read again on every frame. lastSlideTime is 0 on entry, so the
                // first image loads at once and then one more every slideInterval.
                if (screenTable[screen][0] == -2) {
                    try {
                        screenWidth = instance.getWidth();
                        screenHeight = instance.getHeight();
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - lastSlideTime > slideInterval) {
                            frameImage = Image.createImage("/--/l" + cursor + ".png");
                            cursor++;
                            lastSlideTime = currentTimeMillis;
                        }
                    }
                    catch (Exception e) {
                        // The first image number that cannot be loaded ends the show, which moves
                        // to screen 4.
                        changeScreen(4);
                        // keys are only handled here once the slideshow has run out of images
                        handleActions();
                    }
                }
                else {
                    if (screenTable[screen][0] == 0) {
                        // Each press moves the cursor once, because the flag is cleared as soon as
                        // it is read.
                        if (keysDown[KEY_UP]) {
                            keysDown[KEY_UP] = false;

                            // Up at the top of the window scrolls it, and at item 0 it wraps to
                            // the last item. With 7 items and 5 visible, up from 0 gives cursor 6
                            // and scrollOffset 2.
                            if (cursor <= scrollOffset) {
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                    cursor--;
                                }
                                else {
                                    cursor = itemCount - 1;
                                    scrollOffset = Math.max(itemCount - visibleItems, 0);
                                }
                            }
                            else cursor--;
                        }
                        else if (keysDown[KEY_DOWN]) {
                            keysDown[KEY_DOWN] = false;

                            // Down inside the window just moves the cursor; the inner check wraps
                            // to 0 when the menu is shorter than the window.
                            if (cursor < visibleItems + scrollOffset - 1) {
                                if (cursor < itemCount - 1) {
                                    cursor++;
                                }
                                else cursor = 0;
                            }
                            else {
                                // At the bottom of the window it scrolls if more items follow,
                                // otherwise it wraps back to the top with the window reset.
                                if (scrollOffset < itemCount - visibleItems) {
                                    scrollOffset++;
                                    cursor++;

                                }
                                else {
                                    cursor = 0;
                                    scrollOffset = 0;
                                }
                            }
                        }
                    }
                    // Soft keys and select are handled after the cursor has moved, so select acts
                    // on the item just chosen.
                    handleActions();
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x222222);

            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawScreen(graphics);
        }
        // Drawn last so it sits above everything, including splash screens.
        if (showKeyCode) {
            graphics.drawString("Key " + lastKeyCode, 10, 10, 0);
        }
    }

    public void run() {
        try {
            // Seven ints are read in keyCodes order. If the resource is missing or short, the
            // remaining entries stay 0 and the digit keys still work.
            DataInputStream input = Resources.openStream("keys");
            for (int i = 0; i < keyCodes.length; i++) {
                keyCodes[i] = input.readInt();
                System.out.println(keyCodes[i] + " code");
            }
            input.close();
        }
        catch (Exception e) {
        }

        // Only the exact value "true" keeps the menu entry that leads to screen 11.
        boolean moreGames = false;
        String opt = GameMidlet.instance.getAppProperty("MoreGamesOn");
        if (opt == null) moreGames = false;
        else {
            if (opt.equals("true")) moreGames = true;
            else moreGames = false;
        }
        if (moreGames) {
            menuItems = new int[][]{{2, 8, 3, 6, 5, 2, 4, 1, 6, 11, 7, 7},
                    {8, 9, 2, 8, 3, 6, 5, 2, 4, 1, 6, 11, 7, 7},
                    {-2, -1, -3, -1, 14, -1}};
        }
        else {
            menuItems = new int[][]{{2, 8, 3, 6, 5, 2, 4, 1, 7, 7},
                    {8, 9, 2, 8, 3, 6, 5, 2, 4, 1, 7, 7},
                    {-2, -1, -3, -1, 14, -1}};
        }

        try {
            Thread.sleep(100);
        }
        catch (Exception e) {
        }

        // Screen 5 is the slideshow. ready is set only afterwards, so the first real paint finds
        // its state already set up.
        changeScreen(5);
        ready = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Loops forever; all game and menu state advances inside paint, which these repaint
        // requests trigger.
        while (true) {
            repaint();
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
            }
        }
    }

    public void loadStep(int step) {
    }

    protected void keyPressed(int keyCode) {
        // Kept for the key-code overlay in paint.
        lastKeyCode = keyCode;
        //CHECK CHEATS
        for (int i = 0; i < cheatSequences.length; i++) {
            // A key that doesn't match resets that sequence to 0 and is not counted as its first
            // key. For {51, 51, 56, 57}, pressing 51 three times resets progress on the third
            // press.
            if (cheatSequences[i][cheatProgress[i]] == keyCode) cheatProgress[i]++;
            else cheatProgress[i] = 0;
            if (cheatProgress[i] == cheatSequences[i].length) {
                // Sequence 0 starts the next level, sequence 1 sets the bonus to end 100 seconds
                // from now, and sequence 2 toggles the key-code overlay.
                switch (i) {
                    case 0:
                        Game.startLevel(Game.level + 1);
                        break;

                    case 1:
                        Player.bonusEndTime = System.currentTimeMillis() + 30000 + 70000;
                        break;

                    case 2:
                        showKeyCode = !showKeyCode;
                        break;
                }
                cheatProgress[i] = 0;
            }
        }

        // Time of the last key press, public for code outside this class.
        lastKeyTime = System.currentTimeMillis();

        // A digit key or the matching device code from keyCodes sets the flag. The else-if chain
        // sets one flag per press.
        if (keyCode == '6' || keyCode == keyCodes[5]) {
            keysDown[KEY_RIGHT] = true;
        }
        else if (keyCode == '4' || keyCode == keyCodes[4]) {
            keysDown[KEY_LEFT] = true;
        }
        else if (keyCode == '2' || keyCode == keyCodes[2]) {
            keysDown[KEY_UP] = true;
        }
        else if (keyCode == '8' || keyCode == keyCodes[3]) {
            keysDown[KEY_DOWN] = true;
        }
        else if (keyCode == '5' || keyCode == keyCodes[6]) {
            keysDown[KEY_FIRE] = true;
        }
        else if (keyCode == keyCodes[0]) {
            keysDown[KEY_SOFT_LEFT] = true;
        }
        else if (keyCode == keyCodes[1]) {
            keysDown[KEY_SOFT_RIGHT] = true;
        }
    }

    public static
    void changeScreen(int id) {
        // Screen 11 opens the SiteURL property (or a fixed default) in the platform browser and
        // exits. If that throws, the current screen stays.
        if (id == 11) {
            try {
                String url = GameMidlet.instance.getAppProperty("SiteURL");
                if (url == null) url = "http://moreGames.gamesite.example";
                GameMidlet.instance.platformRequest(url);
                GameMidlet.instance.destroyApp(true);
            }
            catch (Exception e) {
            }
            return;
        }
        // Pending key flags are dropped so the press that caused the switch isn't acted on again
        // by the new screen.
        for (int i = 0; i < keysDown.length; i++) keysDown[i] = false;
        // Screen 0 plays sound 0; every other call stops sound, including id -1.
        if (id == 0) SoundPlayer.play(0);
        else SoundPlayer.stop();
        // Leaving the options menu (6) or the language list (10) stores the options. This runs
        // before the -1 check, so a soft key whose target is -1 still saves.
        if (screen == 6 || screen == 10) saveOptions();
        // Target -1 keeps the current screen, with cursor and layout unchanged.
        if (id == -1) return;
        final int index = id;
        final short[] parameters = screenTable[index];
        final short itemType = parameters[0];
        headerIcon = parameters[1];
        footerLeftIcon = parameters[2];
        footerRightIcon = parameters[3];
        frameImage = null;
        switch (itemType) {
            case -3:
                // Screen 8 only sets hasSave. Other splash screens play sound 1 if hasSave is set,
                // otherwise they load the saved game, which starts its level.
                if (index == 8) instance.enableContinue();
                else {
                    if (hasSave) {
                        hasSave = true;
                        SoundPlayer.play(1);
                    }
                    else loadGame();
                }

                break;

            case -2:
                // The slideshow restarts at image 0, and the zero time makes the first image load
                // on the next paint.
                cursor = 0;
                lastSlideTime = 0;
                break;

            case -1:
                cursor = 0;
                break;

            case 0: {
                // Starts one row height down to leave room for the header bar.
                menuY = itemHeight;

                if (frameImage != null) menuY += frameImage.getHeight();

                cursor = 0;
                scrollOffset = 0;
                // A language list gets two entries per language, both -10 - n. With 3 languages
                // that is {-10, -10, -11, -11, -12, -12}; on screen 10 select uses the cursor as
                // the language, not the target.
                if (parameters[8] == -1) {
                    currentItems = new int[Resources.getLanguageCount() << 1];
                    for (int i = 0; i < currentItems.length; i++) {
                        currentItems[i] = -10 - i / 2;
                    }
                }
                else {
                    currentItems = menuItems[parameters[8]];
                    // On the main menu, an existing save record or hasSave picks the next row,
                    // which has one more pair at the front.
                    if ((recordExists("bobr.save") || hasSave) && index == 0) currentItems = menuItems[parameters[8] + 1];
                }
                itemCount = currentItems.length / 2;
                // Counts the rows of itemHeight + 3 that fit between menuY and the footer, then
                // centres the block. With height 208, itemHeight 20 and menuY 20: 168 / 23 = 7
                // rows, and menuY = 104 + 10 - 161 / 2 = 34.
                visibleItems = Math.min(itemCount, (screenHeight - itemHeight - menuY) / (itemHeight + 3));
                menuY = screenHeight / 2 + menuY / 2 - (visibleItems * (itemHeight + 3)) / 2;
                break;
            }

            case 2: {
                int padding = screenWidth / 10;
                // Text is wrapped to nine tenths of the width; a width of 176 gives 176 - 17 = 159
                // pixels.
                textData = Resources.wrapText(parameters[7], screenWidth - padding, 1);
                break;
            }
        }
        // The new screen takes effect only after its fields have been prepared.
        screen = index;
    }

    public void paintSplash(Graphics graphics) {
    }

    private static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Header bar one row high with its text centred, drawn only when the screen has a header
        // text.
        if (headerIcon != -1) {
            graphics.setClip(0, 0, screenWidth, itemHeight);
            graphics.setColor(0x4A85);
            graphics.fillRect(0, 0, screenWidth, itemHeight);
            graphics.setColor(0xC5B7);
            graphics.drawRect(0, 0, screenWidth - 1, itemHeight - 1);
            Resources.drawText(graphics, headerIcon, screenWidth >> 1, 0, 1, 1);
        }

        // The footer bar is drawn on every screen, even when both footer texts are -1.
        graphics.setClip(0, screenHeight - itemHeight, screenWidth, itemHeight);
        graphics.setColor(0x414141);
        graphics.fillRect(0, screenHeight - itemHeight, screenWidth, itemHeight);
        graphics.setColor(0x414141);
        graphics.drawRect(0, screenHeight - itemHeight, screenWidth - 1, itemHeight - 1);
        if (footerLeftIcon != -1) Resources.drawText(graphics, footerLeftIcon, 0, screenHeight, 8, 1);
        if (footerRightIcon != -1)
            Resources.drawText(graphics, footerRightIcon, screenWidth, screenHeight, 10, 1);

        switch (screenTable[screen][0]) {
            case 0: {
                int buttonWidth, buttonHeight, buttonLeft, buttonTop;
                // Only the visible window is drawn: row i shows item i + scrollOffset, in orange
                // when it is the selected one.
                for (int i = 0; i < visibleItems; i++) {
                    buttonLeft = screenWidth / 20;
                    buttonTop = menuY + i * (itemHeight + 3);
                    boolean selected = (i + scrollOffset == cursor);
                    buttonWidth = screenWidth * 9 / 10;
                    buttonHeight = itemHeight;


                    int drawColor = 0x4A85;
                    int borderColor = 0x2C46;
                    if (selected) {
                        drawColor = 0xFF991E;
                        borderColor = 0xFFB758;
                    }

                    graphics.setClip(buttonLeft, buttonTop, buttonWidth, buttonHeight);
                    graphics.setColor(drawColor);
                    graphics.fillRect(buttonLeft, buttonTop, buttonWidth, buttonHeight);

                    graphics.setColor(borderColor);
                    graphics.drawRect(buttonLeft, buttonTop, buttonWidth - 1, buttonHeight - 1);

                    // The even entry of each pair is the text id; the odd entry is the target that
                    // handleActions uses.
                    Resources.drawText(graphics, currentItems[(i + scrollOffset) << 1], buttonLeft + (buttonWidth >> 1), buttonTop + (buttonHeight >> 1), 5, 1);
                }
                break;
            }

            case 2:
                // The text body fills the space between the header and the footer.
                graphics.setClip(0, itemHeight, screenWidth, screenHeight - (itemHeight << 1));
                graphics.setColor(0x28241d);
                graphics.fillRect(0, itemHeight, screenWidth, screenHeight - (itemHeight << 1));
                graphics.setColor(0x0);
                graphics.drawRect(0, itemHeight, screenWidth, screenHeight - (itemHeight << 1));
                textScroll = Resources.drawWrappedText(graphics, textData, textScroll, new int[]{0, itemHeight, screenWidth, screenHeight - itemHeight}, 5, 1);

                break;

            case -2:

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The slide is drawn centred on screen.
                graphics.drawImage(frameImage, screenWidth >> 1, screenHeight >> 1, 3);

                return;

            case -1:
                graphics.setColor(0x0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                // The progress bar grows with the loader steps; with width 176, loadingLength 16
                // and cursor 9 it is 176 * 9 / 18 = 88 pixels, half full.
                graphics.fillRect(0, screenHeight - itemHeight, (screenWidth * cursor) / (loadingLength + 2), itemHeight);
                try {
                    byte[] text = Resources.getTextBytes(17, 1);
                    // Text 17 is drawn centred in a new random colour each frame; any drawing
                    // error is ignored.
                    Resources.drawBytes(graphics, text, 0, text.length, screenWidth >> 1, screenHeight >> 1, 5, 2, GameScreen.nextRandom(0xffffff));
                }
                catch (Exception e) {
                }
                break;
        }
    }

    private static
    void handleActions() {
        // The right soft key is checked first and wins over select. On screen 3 it also turns
        // sound off before leaving.
        if (keysDown[KEY_SOFT_RIGHT]) {
            keysDown[KEY_SOFT_RIGHT] = false;
            if (screen == 3) Options.soundOn = false;
            changeScreen(screenTable[screen][5]);
        }
        else if (keysDown[KEY_SOFT_LEFT] || keysDown[KEY_FIRE]) {
            // Select and the left soft key act the same way.
            keysDown[KEY_FIRE] = false;
            keysDown[KEY_SOFT_LEFT] = false;
            // Screen 3 asks about sound: select turns it on and goes to the main menu.
            if (screen == 3) {
                Options.soundOn = true;
                changeScreen(0);
            }
            else if (screen == 10) {
                System.out.println("item " + cursor);
                // The cursor index is taken as the language number. A first run goes on to screen
                // 3, otherwise back to the main menu, and leaving screen 10 saves the options.
                Resources.language = cursor;
                if (recordExists("bobr.save.opt")) changeScreen(0);
                else changeScreen(3);
            }
            else if (screen == 6) {
                // Rows 0 and 1 toggle sound and vibration; any other row opens the language list.
                // Options are saved after each action.
                if (cursor == 0) Options.soundOn = !Options.soundOn;
                else if (cursor == 1) Options.vibrationOn = !Options.vibrationOn;
                else changeScreen(10);
                saveOptions();
            }
            else if (screen == 7) {
                try {
                    // With a game in progress, level, score and lives are written as three ints in
                    // the order loadGame reads them. DataOutputStream does not buffer, so the
                    // bytes are already in the byte array when writeRecord copies it.
                    if (hasSave) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        try {
                            dataOutputStream.writeInt(Game.level);
                            dataOutputStream.writeInt(Player.score);
                            dataOutputStream.writeInt(Player.lives);
                            writeRecord(byteArrayOutputStream, "bobr.save");
                            dataOutputStream.close();
                            byteArrayOutputStream.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Screen 7 exits the app whether or not a save was written.
                    GameMidlet.instance.destroyApp(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                int newIndex = screenTable[screen][6];
                // On menus the target comes from the odd entry of the selected pair; other screens
                // use column 6.
                if (screenTable[screen][0] == 0) newIndex = currentItems[(cursor << 1) + 1];

                changeScreen(newIndex);
            }
        }
    }

    protected void hideNotify() {
        // Sound stops whenever the canvas is hidden.
        SoundPlayer.stop();
    }

    public static
    void setLoadingLength(int length) {
        loadingLength = 16;
    }

    protected void showNotify() {
        // Returning to a splash screen from the background sends the player to the main menu.
        if (screenTable[screen][0] == -3) changeScreen(0);
    }

    private static
    void loadGame() {
        // A missing record makes readRecord return null. The read then fails inside the try, the
        // fields keep their earlier values and that level still starts.
        DataInputStream input = readRecord("bobr.save");
        try {
            Game.level = input.readInt();
            Player.score = input.readInt();
            Player.lives = input.readInt();
            input.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Game.startLevel(Game.level);

        hasSave = true;
    }

    public
    void enableContinue() {
        hasSave = true;
    }

    private static
    void loadOptions() {
        // Layout is two booleans and a byte, matching saveOptions.
        DataInputStream input = readRecord("bobr.save.opt");
        try {
            Options.soundOn = input.readBoolean();
            Options.vibrationOn = input.readBoolean();
            Resources.language = input.readByte();

            input.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static
    void saveOptions() {
        // Writes the same layout that loadOptions reads.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
        try {
            output.writeBoolean(Options.soundOn);
            output.writeBoolean(Options.vibrationOn);
            output.writeByte(Resources.language);

            writeRecord(byteArrayOutputStream, "bobr.save.opt");
            output.close();
            byteArrayOutputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only record 1. The store is closed before returning because the bytes are already
     * copied into memory. Returns null if the store is missing or the read fails.
     */
    private final static DataInputStream readRecord(String recordStore) {

        try {
            DataInputStream stream;
            byte[] data;

            RecordStore store = RecordStore.openRecordStore(recordStore, false);
            data = store.getRecord(1);
            store.closeRecordStore();
            stream = new DataInputStream(new ByteArrayInputStream(data));
            return stream;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the whole store, not just one record; errors are only printed.
     */
    public final static
    void deleteRecord(String recordStore) {
        try {
            RecordStore.deleteRecordStore(recordStore);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening without the create flag fails for a missing store, which gives false here.
     */
    private static
    boolean recordExists(String recordStore) {
        try {
            RecordStore.openRecordStore(recordStore, false).closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the store if needed and overwrites record 1. If that fails, as in a new empty store,
     * it adds a record, which becomes id 1 in a new store. Returns false only if opening, adding
     * or closing fails.
     */
    private static
    boolean writeRecord(ByteArrayOutputStream outputStream, String recordStore) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStore, true);
            try {
                store.setRecord(1, outputStream.toByteArray(), 0, outputStream.size());
            }
            catch (Exception e) {

                store.addRecord(outputStream.toByteArray(), 0, outputStream.size());
                e.printStackTrace();
            }
            finally {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up the resource through the midlet's class and closes the stream straight away; true
     * only when a stream was found.
     */
    public static
    boolean resourceExists(String resource) {
        try {
            InputStream inputStream;
            inputStream = GameMidlet.instance.getClass().getResourceAsStream(resource);
            if (inputStream != null) {
                inputStream.close();
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears every flag, so letting go of one key also drops others still held.
        for (int i = 0; i < keysDown.length; i++) keysDown[i] = false;
    }
}
