/*
 * A full-screen MIDP canvas that runs a small menu-driven app as a state machine of negative
 * screen ids. A background thread repaints about every 10 ms; each paint waits a few frames to
 * measure the screen, then calls update (pending state change, transition countdown, menu input,
 * per-state work) and drawScreen. setNextState only records a target; enterPendingState applies it
 * on the next update by clearing the old menu, saving the old cursor, building the new screen's
 * menuData, pre-rendering it into backBuffer and entering the transition state. Key and pointer
 * callbacks set static flags in keyHeld that update clears once consumed. Settings persist in
 * record store "ATRS" as a boolean and two bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the list, input and drawing helpers work without an instance; the
 * instance methods that do nothing here are hooks called from fixed points in the loop.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * Zero until the third paint measures the canvas; the constructor copies these into
     * screenWidth and screenHeight, so the first instance starts with a size of zero.
     */
    private static int cachedWidth = 0;
    private static int cachedHeight = 0;
    /**
     * The static initializer builds the single instance while the class loads, so the constructor
     * runs and starts the loop thread before the static fields declared below this one receive
     * their initial values.
     */
    public static GameScreen instance = new GameScreen();
    /**
     * Set whenever the whole screen must be redrawn; drawScreen clears it after a full list redraw
     * and while drawing the loading screen.
     */
    public static boolean dirty = true;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Stays null until paint has measured the screen; until then paint returns before calling
     * update or drawScreen.
     */
    public static int[] viewport = null;
    /**
     * Stays true unless load step 2 finds the "ATRS" store; after loading it selects the language
     * list screen over the save screen.
     */
    private boolean firstRun = true;
    /**
     * Cleared when the stored music flag is off or the main menu is entered; the save screen reads
     * it to choose between the sound settings screen and the main menu.
     */
    private boolean soundPromptDue = true;
    /**
     * Index of the language last picked on the language list; it is persisted as one byte and used
     * to load text "t" plus this number.
     */
    private static int language = 0;
    /**
     * Kept in the range 0 to 2 by the cycle action, which wraps in both directions.
     */
    public static int optionLevel = 0;
    private int lastState = 0;
    private boolean paused = false;
    public static final int MODE_NONE=0,MODE_SINGLE=1,MODE_MULTI=2;
    /**
     * Counts painted frames; it is reset to 0 above 30000, so paint keeps it within 0 to 30000.
     */
    public static int frameCounter = 0;
    /**
     * Time of the last full frame, used to compute the delta passed to update.
     */
    private static long lastFrameTime = 0;
    /**
     * Time the current splash image was shown; zero makes the first splash check pass at once.
     */
    private long loadStartTime = 0;
    /**
     * Counts splash images, then loading steps; the error screen prints it and the loading bar
     * scales by it.
     */
    private int loadStep = 0;
    /*****ITEM*****/
    private static Image[] imageCache = new Image[23];
    /*****DOUBLE BUFFER*****/
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    /*****STATE MACHINE*****/
    private static int nextState = -100;
    /**
     * Starts at the splash screen, so the first updates run the splash sequence without
     * enterPendingState.
     */
    private int currentState = -10;
    /**
     * Target screen of the running transition; update restores it into currentState when the
     * transition ends.
     */
    private int previousState = 0;
    /*****TRANSITION*****/
    private int transitionTick = 0;
    private final int transitionLength = 10;
    /**
     * Screen ids are zero or negative; enterPendingState stores cursors under abs(id), and
     * performAction treats any code above -100 as a screen id to switch to.
     */
    private static final short SCREEN_TRANSITION = -99;
    private static final short SCREEN_SOUND_CHOICES = -13;
    private static final short SCREEN_LEVEL_CHOICES = -12;
    private static final short SCREEN_ERROR = -11;
    private static final short SCREEN_SPLASH = -10;
    private static final short SCREEN_LOADING = -9;
    private static final short SCREEN_LANGUAGES = -8;
    private static final short SCREEN_SAVE = -7;
    private static final short SCREEN_SOUND_SETTINGS = -6;
    private static final short SCREEN_MAIN_MENU = -5;
    private static final short SCREEN_EXIT = -4;
    private static final short SCREEN_OPTIONS = -3;
    private static final short SCREEN_HELP = -2;
    private static final short SCREEN_ABOUT = -1;
    public static final short SCREEN_NONE = 0;

    /*****LISTWIDGET*****/
    private static byte[] savedCursors = new byte[50];
    /**
     * Nine header shorts followed by four shorts per item (type, text code, action, extra).
     * buildMenu fills the header in argument order: 0 top bar text, 1 bottom-left text, 2 left
     * soft key action, 3 bottom-right text, 4 right soft key action, 5 item width, 6 row height, 7
     * background mode, 8 transition id.
     */
    private static short[] menuData = null;
    private static final int SLOT_TOP_TEXT = 0;
    private static final int SLOT_LEFT_TEXT = 1;
    private static final int SLOT_LEFT_ACTION = 2;
    private static final int SLOT_RIGHT_TEXT = 3;
    private static final int SLOT_RIGHT_ACTION = 4;
    private static final int SLOT_ITEM_WIDTH = 5;
    private static final int SLOT_ROW_HEIGHT = 6;
    private static final int SLOT_BACKGROUND = 7;
    private static final int SLOT_TRANSITION = 8;
    private static int headerSize = 9;
    private static int itemStride = 4;
    /**
     * Codes of -100 and below are commands handled by performAction; -100 itself is the language
     * pick command, because only codes strictly above -100 count as screen ids.
     */
    private static final short ACTION_PICK_LANGUAGE = -100;
    private static final short ACTION_EXIT = -101;
    private static final short ACTION_BACK_TO_MENU = -102;
    private static final short ACTION_OPEN_SITE = -103;
    private static final short ACTION_SOUND_ON = -104;
    private static final short ACTION_SOUND_OFF = -105;
    private static final short ACTION_SAVE_AND_MENU = -106;
    private static final short ACTION_TOGGLE_MUSIC = -120;
    private static final short ACTION_CYCLE_LEVEL = -121;
    /**
     * Height of the top and bottom button bars, and of the bottom strip that pointerPressed treats
     * as soft keys.
     */
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Holds left, top, right and bottom as absolute coordinates, not as width and height.
     */
    private static int[] listBounds = null;
    /**
     * Absolute index of the selected item, not its row within the window.
     */
    private static int selectedIndex = 0;
    private static int lastSelectedIndex = 0;
    /**
     * Index of the first visible item; update keeps selectedIndex between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private static int scrollOffset = 0;
    private static int lastScrollOffset = 0;
    /**
     * Grows with each addMenuItem until no more rows of slot-6 height plus 2 px fit in listBounds.
     */
    private static int visibleRows = 0;
    /**
     * Background modes of buildMenu: the tiled background, or backgroundImage centred.
     */
    private static final int BACKGROUND_IMAGE = 1;
    private static final int BACKGROUND_TILED = 0;

    /*****PALETTE*****/
    public static int [] palette = {0,0,2694198,5987734,2694198,5987734,5987734,2930640,10915258,14119564,14586442,14586442};
    public static final int COLOR_BACKGROUND = 0;
    public static final int COLOR_BORDER = 1;
    public static final int COLOR_TOP_BAR = 2;
    public static final int COLOR_TOP_BAR_BORDER = 3;
    public static final int COLOR_BOTTOM_BAR = 4;
    public static final int COLOR_BOTTOM_BAR_BORDER = 5;
    public static final int COLOR_ROW = 6;
    public static final int COLOR_ROW_BORDER = 7;
    public static final int COLOR_SELECTED_ROW = 8;
    public static final int COLOR_SELECTED_ROW_BORDER = 9;
    public static final int COLOR_LOADING_BAR = 10;
    public static final int COLOR_SCROLL_HANDLE = 11;
    /*****BACKGROUND*****/
    private static Image backgroundImage;
    private static Image overlayImage;
    /*****KEYBOARD - (Virtual)*****/
    private static final int SOFT_LEFT_ACTION = 120;
    private static final int SOFT_RIGHT_ACTION = 121;
    /**
     * Raw key codes matched directly; the soft keys have no game action of their own and set their
     * flags through the soft key actions.
     */
    public static final byte KEY_LEFT = -3; 
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_FIRE = -5;
    public static final short KEY_SOFT_LEFT = -6;
    public static final short KEY_SOFT_RIGHT = -7;
    public static final byte KEY_OK = -5;
//         key code         numeric key       extra code    game action
    private static final short[] keyMap = {
               KEY_LEFT, Canvas.KEY_NUM4, 0, Canvas.LEFT,
                KEY_RIGHT, Canvas.KEY_NUM6, 0, Canvas.RIGHT,
                            KEY_UP, Canvas.KEY_NUM2, 0, Canvas.UP,
                              KEY_DOWN, Canvas.KEY_NUM8, 0, Canvas.DOWN,
                                 KEY_FIRE, Canvas.KEY_NUM5, 0, Canvas.FIRE,
                                 KEY_SOFT_LEFT, 0, 0, SOFT_LEFT_ACTION,
                                  KEY_SOFT_RIGHT, 0, 0, SOFT_RIGHT_ACTION};
    /*****KEYBOARD - (State)*****/
    public static boolean keyHeld[] = new boolean[7];
    public static final int KEY_INDEX_UP = 0;
    public static final int KEY_INDEX_DOWN = 1;
    public static final int KEY_INDEX_LEFT = 2;
    public static final int KEY_INDEX_RIGHT = 3;
    public static final int KEY_INDEX_FIRE = 4;
    public static final int KEY_INDEX_SOFT_LEFT = 5;
    public static final int KEY_INDEX_SOFT_RIGHT = 6;
    /**
     * Latest splash image; the first loading frame draws it once and then drops it.
     */
    private static Image splashImage = null;

    /**
     * Reuses any cached screen size, asks for full-screen mode and starts the loop thread, so
     * update and drawing begin as soon as the canvas paints.
     */
    protected GameScreen() {
        instance = this;
        frameCounter = 0;
        screenWidth = cachedWidth;
        screenHeight = cachedHeight;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Restarts track 0 when the main menu comes back into view, then calls the hook for the
     * current screen.
     */
    protected final void showNotify() {
        if (currentState == SCREEN_MAIN_MENU) {
            SoundManager.queueTrack(0);
        }
        onStateShown(currentState);
    }

    /**
     * Drops any queued track and stops music while the canvas is hidden.
     */
    protected final void hideNotify() {
        SoundManager.clearRequest();
        SoundManager.stopMusic();
        onStateHidden(currentState);
    }

    public void onStateShown(int state) {}

    public void onStateHidden(int state) {}

    /**
     * serviceRepaints waits until the requested paint has run, so each iteration paints (updates
     * and draws) once, then updates sound and sleeps 10 ms.
     */
    public void run() {
        /*****GAME LOOP*****/
        while (!MainMidlet.destroyed) {
            repaint();
            serviceRepaints();
            SoundManager.update();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    protected void paint(Graphics g) {
        /*****FRAME COUNTER*****/
        frameCounter = (frameCounter + 1) % 16777215;
        if (frameCounter > 30000) {
            frameCounter = 0;
        }
        /*****SCREEN VIEWPORT*****/
        if (viewport == null) {
            if (frameCounter > 2) {
                screenWidth = cachedWidth == 0 ? getWidth() : cachedWidth;
                screenHeight = cachedHeight == 0 ? getHeight() : cachedHeight;
                cachedWidth = screenWidth;
                cachedHeight = screenHeight;
                viewport = new int[]{0, 0, screenWidth, screenHeight};
                return;
            }
            return;
        }
        /*****CALCULATION*****/
        long now = System.currentTimeMillis();
        try {
            update((int) (now - lastFrameTime));
        } catch (Throwable e) {
            System.out.println("U : " + e.toString());
            e.printStackTrace();
        }
        /*****RENDER*****/
        try {
            drawScreen(g);
        } catch (Throwable e2) {
            System.out.println("R : " + e2.toString());
        }
        // Only full frames set this, so the frames spent waiting for the viewport do not count.
        lastFrameTime = now;
    }

    /**
     * Scans keyMap in rows of four and takes the first row whose raw, numeric or extra column
     * equals the code. It sets the matching flag and returns the row's action, or 0 when no row
     * matches. Example: KEY_NUM8 matches the fourth row, sets keyHeld[KEY_INDEX_DOWN] and returns
     * Canvas.DOWN.
     */
    public int setKeyState(int key,boolean state) {
        for(int i=0;i<keyMap.length/4;i++){
            if(keyMap[(i*4)]==key||keyMap[(i*4)+1]==key||keyMap[(i*4)+2]==key){
                short action=keyMap[(i*4)+3];
                switch(action) {
                    case Canvas.UP:
                        keyHeld[KEY_INDEX_UP]=state;
                        break;
                    case Canvas.LEFT:
                        keyHeld[KEY_INDEX_LEFT]=state;
                        break;
                    case Canvas.RIGHT:
                        keyHeld[KEY_INDEX_RIGHT]=state;
                        break;
                    case Canvas.DOWN:
                        keyHeld[KEY_INDEX_DOWN]=state;
                        break;
                    case Canvas.FIRE:
                        keyHeld[KEY_INDEX_FIRE]=state;
                        break;
                    case SOFT_LEFT_ACTION:
                        keyHeld[KEY_INDEX_SOFT_LEFT]=state;
                        break;
                    case SOFT_RIGHT_ACTION:
                        keyHeld[KEY_INDEX_SOFT_RIGHT]=state;
                        break;
                }
                return action;
            }
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int action=setKeyState(code,true);
        onKeyPressed(code,action);
    }

    /**
     * The hook sees the release before every flag is cleared, including flags set by the pointer.
     */
    protected void keyReleased(int code) {
        int action=setKeyState(code,false);
        onKeyReleased(code,action);
        keyHeld = new boolean[7];
    }

    public void onKeyPressed(int code,int action){};
    public void onKeyReleased(int code,int action){};

    /**
     * Taps in the left or right third of the bottom bar set the soft key flags. On a menu with
     * items or text, a tap in the 15 px strip at the list's right edge scrolls up or down
     * depending on the screen half; otherwise the first tap on a row selects it and a second tap
     * fires it. Example on 240x320: a tap at (50, 310) has x <= 80 and y >= 300, so it sets soft
     * left.
     */
    protected final void pointerPressed(int x, int y) {
        if (x <= screenWidth / 3 && y >= screenHeight - BUTTON_HEIGHT) {
            keyHeld[KEY_INDEX_SOFT_LEFT] = true;
        } else if (x >= (screenWidth * 2) / 3 && y >= screenHeight - BUTTON_HEIGHT) {
            keyHeld[KEY_INDEX_SOFT_RIGHT] = true;
        } else if (menuData != null && (getItemCount() != 0 || Renderer.textLayout != null)) {
            if (x >= listBounds[2] - 15 && x <= listBounds[2] && y >= listBounds[1] && y <= listBounds[3]) {
                if (y < screenHeight / 2) {
                    keyHeld[KEY_INDEX_UP] = true;
                } else {
                    keyHeld[KEY_INDEX_DOWN] = true;
                }
            } else if (getItemCount() != 0) {
                for (int i = 0; i < visibleRows; i++) {
                    if (Util.rectContains(getRowBounds(scrollOffset + i), x, y)) {
                        if (selectedIndex == scrollOffset + i) {
                            keyHeld[KEY_INDEX_FIRE] = true;
                        } else {
                            selectedIndex = scrollOffset + i;
                        }
                        return;
                    }
                }
            }
        } else {
            // The hook runs only when there is no menu, or a menu with no items and no text
            // layout.
            onPointerPressed(x, y);
        }
    }

    public void onPointerPressed(int x,int y){}

    protected final void pointerReleased(int x, int y) {
       keyHeld = new boolean[7];
    }

    /**
     * Pending state changes are applied first, so a screen set on one frame is built before input
     * is read on the next.
     */
    private void update(int deltaTime) {
        enterPendingState();

        // While the transition runs, input and per-screen work are skipped. It ends after 11
        // updates, or at once when there is no menu or the transition id is 0, so drawScreen sees
        // ticks 1 to 10.
        if (currentState == SCREEN_TRANSITION) {
            transitionTick++;
            if (transitionTick > transitionLength || menuData == null || menuData[SLOT_TRANSITION] == 0) {
                currentState = previousState;
            }
            return;
        }
        if (menuData != null) {
            if (getItemCount() != 0) {
                // The action stored at offset 2 of the selected item.
                short action = menuData[headerSize + (selectedIndex * itemStride) + 2];
                // Up and down take precedence; fire and left/right are acted on only when neither
                // is held.
                if (!keyHeld[KEY_INDEX_UP] && !keyHeld[KEY_INDEX_DOWN]) {
                    if (keyHeld[KEY_INDEX_FIRE]) {
                        performAction(action);
                        keyHeld[KEY_INDEX_FIRE] = false;
                    } else if (keyHeld[KEY_INDEX_LEFT] || keyHeld[KEY_INDEX_RIGHT]) {

                        // Left or right on a toggle row flips music; on a cycle row it steps the
                        // level with wrap-around, for example 0 pressed left becomes 2.
                        if (action == ACTION_TOGGLE_MUSIC) {
                            SoundManager.setMusicEnabled(!SoundManager.isMusicEnabled());
                            dirty = true;
                        } else if (action == ACTION_CYCLE_LEVEL) {
                            // cycle the option level in the pressed direction
                            if (keyHeld[KEY_INDEX_LEFT]) {
                                if (optionLevel > 0) {
                                    optionLevel--;
                                } else {
                                    optionLevel = 2;
                                }
                            } else if (optionLevel < 2) {
                                optionLevel++;
                            } else {
                                optionLevel = 0;
                            }
                            dirty = true;
                        }
                        // Widens the shared item width to fit the selected text plus 6 px; the
                        // width only grows.
                        if (dirty) {
                            menuData[SLOT_ITEM_WIDTH] = (short) Util.max(menuData[SLOT_ITEM_WIDTH], 6 + Renderer.getTextWidth(menuData[headerSize + (selectedIndex * itemStride) + 1],0));
                        }
                        // Clearing the flags makes one press move one step, even if the key is
                        // still down.
                        keyHeld[KEY_INDEX_LEFT] = false;
                        keyHeld[KEY_INDEX_RIGHT] = false;
                    }
                } else if (keyHeld[KEY_INDEX_UP]) {
                    // Moves up inside the window, scrolls when at the window's top, and wraps from
                    // the first item to the last. Example with 8 items and 5 rows: selectedIndex
                    // goes from 0 to 7 and scrollOffset to 3.
                    if (selectedIndex > scrollOffset) {
                        selectedIndex--;
                    } else if (scrollOffset > 0) {
                        selectedIndex--;
                        scrollOffset--;
                    } else {
                        selectedIndex = getItemCount() - 1;
                        scrollOffset = getItemCount() - visibleRows;
                    }
                    keyHeld[KEY_INDEX_UP] = false;
                } else if (keyHeld[KEY_INDEX_DOWN]) {
                    // Moves down inside the window, scrolls at its bottom, and wraps from the last
                    // item back to item 0 at offset 0.
                    if (selectedIndex < (scrollOffset + visibleRows) - 1) {
                        selectedIndex++;
                    } else if (scrollOffset < getItemCount() - visibleRows) {
                        selectedIndex++;
                        scrollOffset++;
                    } else {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    }
                    keyHeld[KEY_INDEX_DOWN] = false;
                }
            }
            // Soft left runs the action in header slot 2 and soft right the one in slot 4; -1
            // disables a key, and its flag then stays set until a release.
            if (menuData[SLOT_LEFT_ACTION] != -1 && keyHeld[KEY_INDEX_SOFT_LEFT]) {
                performAction(menuData[SLOT_LEFT_ACTION]);
                keyHeld[KEY_INDEX_SOFT_LEFT] = false;
            }
            if (menuData[SLOT_RIGHT_ACTION] != -1 && keyHeld[KEY_INDEX_SOFT_RIGHT]) {
                performAction(menuData[SLOT_RIGHT_ACTION]);
                keyHeld[KEY_INDEX_SOFT_RIGHT] = false;
            }
        }

        switch (currentState) {
            case SCREEN_SOUND_CHOICES:
            case SCREEN_LEVEL_CHOICES:
            case SCREEN_EXIT:
            case SCREEN_ABOUT:
            case SCREEN_OPTIONS:
            case SCREEN_TRANSITION:
                break;
            case SCREEN_MAIN_MENU:
                break;
            case SCREEN_LANGUAGES:
                break;
            // Entered after picking a text or after loading: saves settings, loads the saved text,
            // then moves on, so this screen lasts one update.
            case SCREEN_SAVE:
                saveSettings();
                Renderer.loadText("t" + language);
                if (soundPromptDue) {
                    setNextState(SCREEN_SOUND_SETTINGS);
                } else {
                    setNextState(SCREEN_MAIN_MENU);
                }
                break;
            case SCREEN_SOUND_SETTINGS:
                break;
            case SCREEN_ERROR:
                // Either soft key quits from the error screen.
                if (keyHeld[KEY_INDEX_SOFT_LEFT]||keyHeld[KEY_INDEX_SOFT_RIGHT]) {
                  exitApp();
                }                
                break;
            // Every 3 s the next splash image "l" plus loadStep is tried; when none loads, the
            // loading screen starts. Each new image sets dirty so it is drawn once.
            case SCREEN_SPLASH:
                if (System.currentTimeMillis() - loadStartTime >= 3000) {
                    Image image = Util.loadImage("l" + loadStep);
                    if (image != null) {
                        splashImage = image;
                        loadStartTime = System.currentTimeMillis();
                        loadStep++;
                        dirty = true;
                        return;
                    }
                    setNextState(SCREEN_LOADING);
                    break;
                }                
                break;
            case SCREEN_LOADING:
                // One loading step per frame, so the progress bar redraws between steps.
                runLoadStep();
                break;
            default:
                onUnknownState(currentState);
                break;
        }
    }

    /**
     * Codes above -100 are screen ids passed to setNextState; for example a main menu item holding
     * SCREEN_OPTIONS (-3) switches to the options screen. Other codes run a command, and unknown
     * ones go to onCustomAction.
     */
    private void performAction(int action) {
        if (action > ACTION_PICK_LANGUAGE) {
            setNextState(action);
        } else {
            switch (action) {
                case ACTION_EXIT:
                    exitApp();
                    break;
                case ACTION_BACK_TO_MENU:
                    goToMainMenu();
                    break;
                case ACTION_OPEN_SITE:
                    Util.openHomePage();
                    break;
                case ACTION_SOUND_ON:
                    SoundManager.setMusicEnabled(true);
                    setNextState(SCREEN_MAIN_MENU);
                    break;
                case ACTION_SOUND_OFF:
                    SoundManager.setMusicEnabled(false);
                    setNextState(SCREEN_MAIN_MENU);
                    break;
                case ACTION_SAVE_AND_MENU:
                    saveSettings();
                    setNextState(SCREEN_MAIN_MENU);
                    break;
                case ACTION_PICK_LANGUAGE:
                    // Remembers which language was picked; the save screen persists it and loads
                    // that text.
                    language = selectedIndex;
                    setNextState(SCREEN_SAVE);
                    break;
                case ACTION_TOGGLE_MUSIC:
                    SoundManager.setMusicEnabled(!SoundManager.isMusicEnabled());
                    dirty = true;
                    break;
                case ACTION_CYCLE_LEVEL:
                    // cycle the option level forward
                    if (optionLevel < 2) {
                        optionLevel++;
                    } else {
                        optionLevel = 0;
                    }
                    // Re-fits the shared item width to the selected item's text, as the left/right
                    // path in update does.
                    menuData[SLOT_ITEM_WIDTH] = (short) Util.max(menuData[SLOT_ITEM_WIDTH], 6 + Renderer.getTextWidth(menuData[headerSize + (selectedIndex * itemStride) + 1], 0));
                    dirty = true;
                    break;
                default:
                    onCustomAction(action);
                    break;
            }
        }
    }

    protected void onCustomAction(int action){}
    protected void onUnknownState(int state){}

    /**
     * Steps 0 to 5 load fixed resources; steps 6 to 10 call onLoadStep with 1 to 5, for example
     * step 7 calls onLoadStep(2, 6). Any exception switches to the error screen, which shows the
     * step that failed.
     */
    private void runLoadStep() {
        try {
            switch (loadStep) {
                case 0:
                    Renderer.loadFont("ft");
                    break;
                case 1:
                    SpriteSheet.load("ch");
                    break;
                case 2:
                    // A saved store means not a first run; music stored as off also skips the
                    // sound settings screen after the save screen.
                    if (Util.recordStoreExists("ATRS")) {
                        firstRun = false;
                        loadSettings();
                        if (!SoundManager.isMusicEnabled()) {
                            soundPromptDue = false;
                        }
                    }
                    break;
                case 3:
                    SoundManager.preloadTracks();
                    break;
                case 4:
                    // Needs the screen size, which paint measures before update first runs; the
                    // buffer is kept across later loading passes.
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(screenWidth, screenHeight);
                        backGraphics = backBuffer.getGraphics();
                    }
                    break;
                case 5:
                    backgroundImage = Util.loadImage("m0");
                    overlayImage = Util.loadImage("m1");
                    break;
                default:
                    onLoadStep(loadStep - 5, 6);
                    break;
            }
            loadStep++;
            // The increment after step 10 leaves loadStep at 11; a first run then shows the
            // language list to pick from, and a later run goes through the save screen, which
            // reloads the saved language.
            if (loadStep > 10) {
                            if(firstRun){
                                setNextState(SCREEN_LANGUAGES);
                            }else{
                                setNextState(SCREEN_SAVE);
                            }

            }
        } catch (Exception e) {
            setNextState(SCREEN_ERROR);
        }
    }

    public void onLoadStep(int step,int steps){}

    /**
     * Only records the target; if it is called more than once before the next update, the last
     * call wins.
     */
    public static void setNextState(int state) {
        nextState = state;
    }

    public static void goToMainMenu() {
        setNextState(SCREEN_MAIN_MENU);
    }

    /**
     * With no menu, builds a bare header whose slot 8 is the type, with no buttons or soft actions
     * and background mode -1, so drawFrame draws no background.
     */
    public static void setTransitionType(int type) {
        if (menuData == null) {
            buildMenu(type, -1, -1, -1, -1, -1, -1);
        } else {
            menuData[SLOT_TRANSITION] = (short) type;
        }
    }

    /**
     * Applies a pending screen: saves the old cursor, builds the new menu and text, pre-renders
     * it, restores the new screen's cursor and starts the transition.
     */
    private void enterPendingState() {
        if (nextState == -100) {
            return;
        }
        clearMenu();
        // Cursor slot is abs(id) for screen ids and id + 12 for positive ids; for example the main
        // menu (-5) uses bytes 10 and 11. Slots of 25 and above are not stored.
        int currentSlot = currentState <= SCREEN_NONE ? Util.abs(currentState) : currentState + 12;
        if (currentSlot < savedCursors.length / 2) {
            savedCursors[currentSlot * 2] = (byte) selectedIndex;
            savedCursors[(currentSlot * 2) + 1] = (byte) scrollOffset;
        }
        switch (nextState) {
            case SCREEN_SOUND_CHOICES:
                // Random transition id; background mode 0 (tiled background), top text 25,
                // bottom-right text 18 with the right soft key bound to the toggle.
                buildMenu(Util.randomInt(8), BACKGROUND_TILED, 25, -1, -1, 18, ACTION_TOGGLE_MUSIC);
                addMenuItem((short) 0, (short) 16, ACTION_TOGGLE_MUSIC, 5);
                addMenuItem((short) 0, (short) 17, ACTION_TOGGLE_MUSIC, 5);
                break;
            case SCREEN_LEVEL_CHOICES:
                buildMenu(Util.randomInt(8), BACKGROUND_TILED, 24, -1, -1, 18, ACTION_CYCLE_LEVEL);
                addMenuItem((short) 0, (short) 27, ACTION_CYCLE_LEVEL, 5);
                addMenuItem((short) 0, (short) 28, ACTION_CYCLE_LEVEL, 5);
                addMenuItem((short) 0, (short) 29, ACTION_CYCLE_LEVEL, 5);
                break;
            case SCREEN_LANGUAGES:
                // Joins texts "t0", "t1" and so on until one fails to load, recording the end
                // offset of each; the table starts at {0}. Example: texts of 40 and 25 bytes give
                // offsets {0, 40, 65}.
                byte[] fullText = {};
                short[] indexTable = {0};
                int pageNumber = 0;
                while (Renderer.loadText("t" + pageNumber++)) {
                    fullText = Util.spliceBytes(fullText, Renderer.getLoadedText(0),fullText.length, 0);
                    indexTable = Util.resizeShorts(indexTable, indexTable.length + 1);
                    indexTable[indexTable.length - 1] = (short) fullText.length;
                }
                Renderer.textData = fullText;                
                Renderer.textOffsets = indexTable;
                // for menu
                buildMenu(0, BACKGROUND_IMAGE, -1, -1, -1, -1, -1);
                for (short idx = 0; idx < Renderer.getTextCount(); idx++) {
                    addMenuItem((short) 0, idx, ACTION_PICK_LANGUAGE, 5);
                }
                break;
            case SCREEN_ERROR:
            case SCREEN_SAVE:
                break;
            case SCREEN_SOUND_SETTINGS:
                // Bottom-left text 16 with soft left turning music on, bottom-right text 17 with
                // soft right turning it off, and text 12 wrapped in the list area.
                buildMenu(Util.randomInt(8), BACKGROUND_IMAGE, 25, 16, ACTION_SOUND_ON, 17, ACTION_SOUND_OFF);
                showListWidget(12, 0);
                break;
            case SCREEN_MAIN_MENU:
                // Clearing this means later save-screen visits go straight back to the main menu.
                soundPromptDue = false;
                // for menu
                buildMenu(Util.randomInt(8), BACKGROUND_IMAGE, 1, -1, -1, -1, -1);
                // Action 0 is a screen id, so choosing this row goes through resolveState in
                // enterPendingState.
                addMenuItem((short) 0, (short) 3, SCREEN_NONE, 5);                
                addMenuItem((short) 0, (short) 6, SCREEN_OPTIONS, 5);                
                addMenuItem((short) 0, (short) 7, SCREEN_ABOUT, 5);                
                addMenuItem((short) 0, (short) 8, SCREEN_HELP, 5);                
                // The item calling Util.openHomePage appears only when MainMidlet.siteEnabled is
                // set.
                if (MainMidlet.siteEnabled) {
                    addMenuItem((short) 0, (short) 9, ACTION_OPEN_SITE, 5);
                }
                addMenuItem((short) 0, (short) 10, SCREEN_EXIT, 5);
                SoundManager.queueTrack(0);
                break;
            case SCREEN_EXIT:
                // Transition 1 slides the screen in from the right; soft left exits the app and
                // soft right returns to the main menu.
                buildMenu(1, BACKGROUND_IMAGE, 10, 16, ACTION_EXIT, 17, SCREEN_MAIN_MENU);
                showListWidget(11, 0);
                break;
            case SCREEN_OPTIONS:
                // Soft right saves the settings and returns to the main menu.
                buildMenu(Util.randomInt(8), BACKGROUND_IMAGE, 6, -1, -1, 18, ACTION_SAVE_AND_MENU);
                addMenuItem((short) 0, (short) -2, ACTION_TOGGLE_MUSIC, 5);
                addMenuItem((short) 0, (short) -1, ACTION_CYCLE_LEVEL, 5);
                addMenuItem((short) 0, (short) 26, SCREEN_LANGUAGES, 5);
                break;
            case SCREEN_HELP:
                buildMenu(Util.randomInt(8), BACKGROUND_IMAGE, 8, -1, -1, 18, SCREEN_MAIN_MENU);
                showListWidget(15, 0);
                break;
            case SCREEN_ABOUT:
                buildMenu(Util.randomInt(8), BACKGROUND_IMAGE, 7, -1, -1, 18, SCREEN_MAIN_MENU);
                showListWidget(14, 0);
                break;
            case SCREEN_SPLASH:
                // Resetting both makes the first splash image load on the next update.
                loadStartTime = 0;
                loadStep = 0;
                break;
            case SCREEN_LOADING:
                loadStep = 0;
                break;
            default:
                // Ids with no case here go through resolveState, whose result becomes the target;
                // here it always returns -1.
                nextState = resolveState(nextState);
                break;
        }
        // Pre-renders with the cursor that buildMenu reset to 0; the restored cursor shows after
        // the transition, because dirty is still set when the full redraw runs.
        refreshMenu();
        // Restores the target screen's saved cursor, resetting it to the top when the saved index
        // is past the new item count, for example index 6 on a 5-item menu.
        int nextSlot = nextState <= SCREEN_NONE ? Util.abs(nextState) : nextState + 12;
        if (nextSlot < savedCursors.length / 2) {
            selectedIndex = savedCursors[nextSlot * 2];
            scrollOffset = savedCursors[(nextSlot * 2) + 1];
            if (menuData != null && selectedIndex >= getItemCount()) {
                selectedIndex = 0;
                scrollOffset = 0;
            }
        }
        // The transition runs first; update moves to previousState when it ends.
        currentState = SCREEN_TRANSITION;
        previousState = nextState;
        nextState = -100;
        transitionTick = 0;
        dirty = true;
    }

    public int resolveState(int nextState) {
        return -1;
    }

    /**
     * Sets the screen directly, skipping menu building, cursor handling and the transition.
     */
    public void setState(int state) {
        currentState = state;
        dirty = true;
    }

    /**
     * Stores the header and sizes the list area: a top bar when a top text is given, a bottom bar
     * when either bottom text is given, then a 5 px margin. Example 240x320 with both bars: top
     * 25, height 320 - 40 - 10 = 270, giving {5, 25, 235, 295}.
     */
    public static void buildMenu(int transition, int background, int topText, int leftText, int leftAction, int rightText, int rightAction) {
        // Item width starts at half the screen and grows per item; row height starts at the font's
        // line height.
        menuData = new short[]{(short) topText, (short) leftText, (short) leftAction, (short) rightText, (short) rightAction, (short) (screenWidth / 2), (short) Renderer.getLineHeight(0), (short) background, (short) transition};
        int listTop = 0;
        int listHeight = screenHeight;
        if (topText != -1) {
            listTop = BUTTON_HEIGHT;
            listHeight -= BUTTON_HEIGHT;
        }
        if (leftText != -1 || rightText != -1) {
            listHeight -= BUTTON_HEIGHT;
        }
        listTop += 5;
        listHeight -= 10;
        listBounds = new int[]{5, listTop, screenWidth - 5, listTop + listHeight};
        selectedIndex = 0;
        lastSelectedIndex = 0;
        scrollOffset = 0;
        visibleRows = 0;
    }

    /**
     * Appends four shorts by reallocating menuData, widens the shared item width to the text plus
     * 6 px, and grows visibleRows up to the rows that fit. Example: 270 px of list with a 16 px
     * line height fits 270 / 18 = 15 rows.
     */
    public static void addMenuItem(short type, short textCode, short action, int extra) {
        menuData[SLOT_ITEM_WIDTH] = (short) Util.max(menuData[SLOT_ITEM_WIDTH], Renderer.getTextWidth(textCode,0) + 6);
        menuData = Util.spliceShorts(menuData, new short[]{type, textCode, action, (short) extra}, menuData.length, 0);
        visibleRows = Util.min(visibleRows + 1, (listBounds[3] - listBounds[1]) / (menuData[SLOT_ROW_HEIGHT] + 2));
    }

    private static void setItemSlot(int index, short param, short action) {
        if (index == 0) {
            menuData[SLOT_LEFT_TEXT] = param;
            menuData[SLOT_LEFT_ACTION] = action;
        } else if (index == 1) {
            menuData[SLOT_RIGHT_TEXT] = param;
            menuData[SLOT_RIGHT_ACTION] = action;
        } else {
            int offset = headerSize + (index * itemStride);
            menuData[offset + 1] = param;
            menuData[offset + 2] = action;
        }
    }

    private static void appendShortPair(int textOffset, int textLength) {
        menuData = Util.spliceShorts(menuData, new short[]{(short) (byte) textOffset, (short) (byte) textLength}, menuData.length, 0);
    }

    /**
     * The second argument of showWidgetAt receives the list's inner width, 4 px narrower than
     * listBounds.
     */
    public static void showListWidget(int textCode, int font) {
        showWidgetAt(textCode, (listBounds[2] - listBounds[0]) - 4, font);
    }

    public static void showWidgetAt(int textCode, int width, int font) {
        Renderer.textLayout = Renderer.wrapText(textCode, width, font);
    }

    /**
     * Same as showListWidget, but wraps the given bytes, which drawWidget then draws in place of
     * the shared text.
     */
    public static void showTextWidget(byte[] text, int font) {
        showTextWidgetAt(text, (listBounds[2] - listBounds[0]) - 4, font);
    }

    public static void showTextWidgetAt(byte[] text, int width, int font) {
        Renderer.customText = text;
        Renderer.textLayout = Renderer.wrapBytes(Renderer.customText, width, font);
    }

    /**
     * Passes 0 while up is held, 1 while down is held, else -1, and keeps the returned scroll
     * position. On screens with no items update does not clear these flags, so they stay set until
     * release and the text box sees them every frame.
     */
    public static void drawWidget(Graphics graphics, int anchor, int[] bounds) {
        int activeIndex = keyHeld[KEY_INDEX_UP] ? 0 : keyHeld[KEY_INDEX_DOWN] ? 1 : -1;
        Renderer.textScroll = Renderer.drawTextBox(graphics, Renderer.customText != null ? Renderer.customText : Renderer.textData, Renderer.textLayout, Renderer.textScroll, bounds, anchor, activeIndex);
    }

    /**
     * menuData must be set; a header-only menu gives 0, and 21 shorts give (21 - 9) / 4 = 3.
     */
    private static int getItemCount() {
        return (menuData.length - headerSize) / itemStride;
    }

    /**
     * Drops the menu and any text layout before the next screen is built.
     */
    private static void clearMenu() {
        menuData = null;
        Renderer.textLayout = null;
        Renderer.customText = null;
        System.gc();
    }

    /**
     * Renders the new screen into backBuffer so the transition can show it; it needs backGraphics
     * from load step 4.
     */
    private static void refreshMenu() {
        if (menuData != null) {
            dirty = true;
            drawFrame(backGraphics);
            drawItemList(backGraphics);
        }
    }

    private void drawScreen(Graphics graphics) {
        if (currentState == SCREEN_TRANSITION && backBuffer != null) {
            // Ids 1 to 4 slide the whole screen in; 5 and 6 open it horizontally in two halves; 7
            // and 8 vertically, with ids of 0 or less drawn like 8; 9 and above reveal a growing
            // centred band.
            short transitionId = menuData[SLOT_TRANSITION];
            if (transitionId <= 0 || transitionId > 4) {
                if (transitionId < 9) {
                    int xOffset = 0;
                    int yOffset = 0;
                    int originX = 0;
                    int originY = 0;
                    int width = screenWidth;
                    int height = screenHeight;
                    if (transitionId == 5 || transitionId == 6) {
                        // Each half moves width/20 per tick, so both halves meet after 10 ticks;
                        // for example a width of 240 gives 12 px per tick and 120 px per half at
                        // tick 10.
                        int scrollAmount = screenWidth / 10 / 2;
                        int progress = transitionTick * scrollAmount;
                        // Id 5 slides each half in from its own edge toward the centre; id 6 grows
                        // both halves outward from the centre line.
                        if (transitionId == 5) {
                            int leftOffset = (-screenWidth / 2) + progress;
                            int rightOffset = (screenWidth / 2) - progress;
                            graphics.setClip(originX, originY, progress, height);
                            graphics.drawImage(backBuffer, leftOffset, yOffset, 0);
                            graphics.setClip(originX + (width - progress), originY, progress, height);
                            graphics.drawImage(backBuffer, rightOffset, originY, 0);
                        } else {
                            int leftOffset = (screenWidth / 2) - progress;
                            int rightOffset = (-screenWidth / 2) + progress;
                            graphics.setClip((screenWidth / 2) - progress, originY, progress, height);
                            graphics.drawImage(backBuffer, leftOffset, yOffset, 0);
                            graphics.setClip(screenWidth / 2, originY, progress, height);
                            graphics.drawImage(backBuffer, rightOffset, originY, 0);
                        }
                    } else {
                        int scrollAmount = screenHeight / 10 / 2;
                        int progress = transitionTick * scrollAmount;
                        if (transitionId == 7) {
                            int topOffset = (-screenHeight / 2) + progress;
                            int bottomOffset = (screenHeight / 2) - progress;
                            graphics.setClip(xOffset, originY, width, progress);
                            graphics.drawImage(backBuffer, xOffset, topOffset, 0);
                            graphics.setClip(originX, (originY + height) - progress, width, progress);
                            graphics.drawImage(backBuffer, originX, bottomOffset, 0);
                        } else {
                            int topOffset = (screenHeight / 2) - progress;
                            int bottomOffset = (-screenHeight / 2) + progress;
                            graphics.setClip(xOffset, (screenHeight / 2) - progress, width, progress);
                            graphics.drawImage(backBuffer, xOffset, topOffset, 0);
                            graphics.setClip(originX, originY + (height / 2), width, progress);
                            graphics.drawImage(backBuffer, originX, bottomOffset, 0);
                        }
                    }
                } else {
                    // The band's height grows by a tenth of the screen per tick; for example
                    // height 320 at tick 5 shows rows 80 to 240.
                    int splitHeight = (transitionTick * screenHeight) / 10;
                    graphics.setClip(0, (screenHeight / 2) - (splitHeight / 2), screenWidth, splitHeight);
                    graphics.drawImage(backBuffer, 0, 0, 0);
                }
            } else {
                // Id 1 enters from the right, 2 from the left, 3 from the bottom and 4 from the
                // top, reaching offset 0 at tick 10. Example: width 240, id 1, tick 4 gives
                // xOffset 144.
                int xOffset = 0;
                int yOffset = 0;
                if (transitionId == 1) {
                    xOffset = ((10 - transitionTick) * screenWidth) / 10;
                } else if (transitionId == 2) {
                    xOffset = (-screenWidth) + ((transitionTick * screenWidth) / 10);
                } else if (transitionId == 3) {
                    yOffset = ((10 - transitionTick) * screenHeight) / 10;
                } else {
                    yOffset = (-screenHeight) + ((transitionTick * screenHeight) / 10);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, xOffset, yOffset, 0);
            }
            return;
        }
        if (menuData != null) {
            // A full redraw draws the frame, then copies the pre-rendered backBuffer onto the
            // display.
            if (dirty) {
                drawFrame(graphics);
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
            // The list is redrawn on a full redraw, after scrolling, and on every frame while a
            // text widget is shown.
            if (dirty || lastScrollOffset != scrollOffset || Renderer.textLayout != null) {
                drawItemList(graphics);
                lastSelectedIndex = selectedIndex;
                lastScrollOffset = scrollOffset;
                dirty = false;
            } else if (selectedIndex != lastSelectedIndex) {
                int itemWidth = menuData[SLOT_ITEM_WIDTH];
                int startY = listBounds[1] + ((((listBounds[3] - listBounds[1]) - (visibleRows * (menuData[SLOT_ROW_HEIGHT] + 2))) + 2) / 2);
                int itemY = startY + ((lastSelectedIndex - scrollOffset) * (menuData[SLOT_ROW_HEIGHT] + 2));
                drawItem(graphics, menuData[headerSize + (lastSelectedIndex * itemStride) + 1], 0, new int[]{(screenWidth / 2) - (itemWidth / 2), itemY, (screenWidth / 2) + (itemWidth / 2), itemY + menuData[SLOT_ROW_HEIGHT]}, palette[COLOR_ROW], palette[COLOR_ROW_BORDER]);
                int selectedY = startY + ((selectedIndex - scrollOffset) * (menuData[SLOT_ROW_HEIGHT] + 2));
                drawItem(graphics, menuData[headerSize + (selectedIndex * itemStride) + 1], 0, new int[]{(screenWidth / 2) - (itemWidth / 2), selectedY, (screenWidth / 2) + (itemWidth / 2), selectedY + menuData[SLOT_ROW_HEIGHT]}, palette[COLOR_SELECTED_ROW], palette[COLOR_SELECTED_ROW_BORDER]);
                lastSelectedIndex = selectedIndex;
            }
        }
        switch (currentState) {
            case SCREEN_SOUND_CHOICES:
            case SCREEN_LEVEL_CHOICES:
            case SCREEN_LANGUAGES:
            case SCREEN_SAVE:
            case SCREEN_SOUND_SETTINGS:
            case SCREEN_MAIN_MENU:
            case SCREEN_EXIT:
            case SCREEN_OPTIONS:
            case SCREEN_HELP:
            case SCREEN_ABOUT:
            case SCREEN_TRANSITION:
                break;
            case SCREEN_ERROR:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                // Shows the loading step that raised the error.
                graphics.drawString("Loading : " + loadStep, 10, 20, 0);
                break;
            case SCREEN_SPLASH:
                if (dirty && splashImage != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                    break;
                }
                break;
            case SCREEN_LOADING:
                // The first loading frame draws the last splash, frees it and limits further
                // drawing to the 15 px bar at the bottom.
                if (dirty) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                    }
                    splashImage = null;
                    System.gc();
                    graphics.setClip(0, screenHeight - 15, screenWidth, 15);
                    dirty = false;
                }
                graphics.setColor(palette[COLOR_LOADING_BAR]);
                // Bar width is width * loadStep / 10 in 16-bit fixed point; width 240 at step 5
                // gives 120 px.
                graphics.fillRect(0, screenHeight - 15, ((screenWidth << 16) / 10 * loadStep) >> 16, 15);
                break;
            default:
                drawExtras(graphics, currentState);
                break;
        }
    }

    /**
     * With false the clip covers the whole screen, with true only the list area. Without an
     * overlay it fills with the background colour; otherwise it centres backgroundImage and tiles
     * the overlay. A border is always drawn around listBounds.
     */
    public static void drawBackground(Graphics g, boolean fullscreen) {
        /*****ITEM BACKGROUND*****/
        int left = listBounds[0];
        int top = listBounds[1];
        int width = listBounds[2] - listBounds[0];
        int height = listBounds[3] - listBounds[1];
        int[] clipRegion;
        if (!fullscreen) {
            clipRegion = new int[]{0, 0, screenWidth, screenHeight};
        } else {
            clipRegion = new int[]{left, top, left + width, top + height};
        }
        /*****TILING*****/
        if (overlayImage == null) {
            SpriteSheet.applyClip(g, clipRegion);
            g.setColor(palette[COLOR_BACKGROUND]);
            g.fillRect(clipRegion[0], clipRegion[1], clipRegion[2], clipRegion[3]);
        } else {
            g.setClip(clipRegion[0], clipRegion[1], clipRegion[2] - clipRegion[0], clipRegion[3] - clipRegion[1]);
            g.drawImage(backgroundImage, screenWidth / 2 - backgroundImage.getWidth() / 2, screenHeight / 2 - backgroundImage.getHeight() / 2, 0);
            tileImage(g, overlayImage, clipRegion[0], clipRegion[1], clipRegion[2] - clipRegion[0], clipRegion[3] - clipRegion[1]);
        }
        SpriteSheet.applyClip(g, clipRegion);
        g.setColor(palette[COLOR_BORDER]);
        g.drawRect(left, top, width - 1, height - 1);
    }

    /**
     * Background mode 0 draws the tiled background, a positive mode draws backgroundImage centred
     * within the viewport, and a negative mode draws none. Bars are drawn for the texts that are
     * not -1.
     */
    public static void drawFrame(Graphics g) {
        if (menuData[SLOT_BACKGROUND] == 0) {
            drawBackground(g, false);
        } else if (menuData[SLOT_BACKGROUND] > 0) {
            SpriteSheet.drawImage(g, backgroundImage, screenWidth / 2, screenHeight / 2, 3, viewport);
        }
        if (menuData[SLOT_TOP_TEXT] != -1) {
            drawTopButton(g, menuData[SLOT_TOP_TEXT]);
        }
        if (menuData[SLOT_LEFT_TEXT] != -1) {
            drawBottomLeftButton(g, menuData[SLOT_LEFT_TEXT]);
        }
        if (menuData[SLOT_RIGHT_TEXT] != -1) {
            drawBottomRightButton(g, menuData[SLOT_RIGHT_TEXT]);
        }
    }

    /**
     * Tile counts round up so partial tiles at the edges are drawn; for example 230 px with 32 px
     * tiles gives (230 + 31) / 32 = 8 columns. Anchor 20 is TOP | LEFT.
     */
    private static void tileImage(Graphics g,Image image,int startX,int startY,int width,int height){
        /*****TILING*****/
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        int maxTilesX = ((width + tileWidth) - 1) / tileWidth;
        int maxTilesY = ((height + tileHeight) - 1) / tileHeight;
        int[] clipRect = new int[]{startX, startY, startX + width, startY + height};
        for (int x = 0; x < maxTilesX; x++) {
            for (int y = 0; y < maxTilesY; y++) {
                SpriteSheet.drawImage(g, image, startX + (x * tileWidth), startY + (y * tileHeight), 20, clipRect);
            }
        }
    }

    /**
     * Rows share one width centred on the screen, and the block of visible rows is centred
     * vertically in listBounds. The selected row uses the selected row colours. A scroll bar is
     * added when items exceed the rows, and any text widget is drawn last over the list area.
     */
    public static void drawItemList(Graphics g) {
        /*****ITEM LIST*****/
        int itemWidth = menuData[SLOT_ITEM_WIDTH];
        int listTop = listBounds[1] + ((((listBounds[3] - listBounds[1]) - (visibleRows * (menuData[SLOT_ROW_HEIGHT] + 2))) + 2) / 2);
        for (int i = 0; i < visibleRows; i++) {
            // Draw item background
            drawItem(g, menuData[headerSize + ((scrollOffset + i) * itemStride) + 1], 0, new int[]{(screenWidth / 2) - (itemWidth / 2), listTop, (screenWidth / 2) + (itemWidth / 2), listTop + menuData[SLOT_ROW_HEIGHT]}, (scrollOffset + i) == selectedIndex ? palette[COLOR_SELECTED_ROW] : palette[COLOR_ROW], (scrollOffset + i) == selectedIndex ? palette[COLOR_SELECTED_ROW_BORDER] : palette[COLOR_ROW_BORDER]);
            listTop += menuData[SLOT_ROW_HEIGHT] + 2;
        }
        if (visibleRows < getItemCount()) {
            drawScrollBar(g, getItemCount(), visibleRows, scrollOffset, listBounds);
        }
        if (Renderer.textLayout != null) {
            drawWidget(g, 5, listBounds);
        }
    }

    /**
     * Clips to the box, fills it, draws a 1 px border inside it, then draws the text at the box
     * centre.
     */
    private static void drawItem(Graphics g, int textCode, int font, int[] bounds, int fillColor, int borderColor) {
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        g.setClip(left, top, width, height);
        g.setColor(fillColor);
        g.fillRect(left, top, width, height);
        g.setColor(borderColor);
        g.drawRect(left, top, width - 1, height - 1);
        Renderer.drawText(g, textCode, left + (width / 2), top + (height / 2), 5, bounds, font);
    }

    /**
     * rowIndex is an absolute item index; the scroll offset is subtracted to get the row within
     * the centred block.
     */
    private static int getRowY(int rowIndex) {
        return (listBounds[1] + ((((listBounds[3] - listBounds[1]) - (visibleRows * (menuData[SLOT_ROW_HEIGHT] + 2))) + 2) / 2)) + ((rowIndex - scrollOffset) * (menuData[SLOT_ROW_HEIGHT] + 2));
    }

    private static int[] getRowBounds(int rowIndex) {
        int itemWidth = menuData[SLOT_ITEM_WIDTH];
        int itemHeight = menuData[SLOT_ROW_HEIGHT];
        int left = (screenWidth / 2) - (itemWidth / 2);
        int top = getRowY(rowIndex);
        return new int[]{left, top, left + itemWidth, top + itemHeight};
    }

    /**
     * The top bar spans the full width; the bottom bar is split into left and right halves of the
     * screen.
     */
    public static void drawTopButton(Graphics g, int textCode) {
        drawItem(g, textCode, 1, new int[]{0, 0, screenWidth, BUTTON_HEIGHT}, palette[COLOR_TOP_BAR], palette[COLOR_TOP_BAR_BORDER]);
    }

    public static void drawBottomLeftButton(Graphics g, int textCode) {
        drawItem(g, textCode, 1, new int[]{0, screenHeight - BUTTON_HEIGHT, screenWidth / 2, screenHeight}, palette[COLOR_BOTTOM_BAR], palette[COLOR_BOTTOM_BAR_BORDER]);
    }

    public static void drawBottomRightButton(Graphics g, int textCode) {
        drawItem(g, textCode, 1, new int[]{screenWidth / 2, screenHeight - BUTTON_HEIGHT, screenWidth, screenHeight}, palette[COLOR_BOTTOM_BAR], palette[COLOR_BOTTOM_BAR_BORDER]);
    }

    public void drawExtras(Graphics g,int state){
    }

    /**
     * Uses 7-bit fixed point. Example: a 270 px track with 8 items, 5 visible and offset 3 gives
     * barLength 4320, a 168 px handle at 101 px, drawn 2 px wide just inside the right edge.
     */
    public static void drawScrollBar(Graphics graphics, int totalItems, int visibleItems, int scrollOffset, int[] bounds) {
        if (totalItems > visibleItems) {
            int barLength = ((bounds[3] - bounds[1]) << 7) / totalItems;
            int handleSize = (barLength * visibleItems) >> 7;
            int handlePos = (barLength * scrollOffset) >> 7;
            graphics.setClip(bounds[2] - 1 - 2, bounds[1] - 1, 2, (bounds[3] - bounds[1]) - 2);
            graphics.setColor(palette[COLOR_BACKGROUND]);
            graphics.fillRect(bounds[2] - 1 - 2, bounds[1] - 1, 2, (bounds[3] - bounds[1]) - 2);
            graphics.setColor(palette[COLOR_SCROLL_HANDLE]);
            graphics.fillRect(bounds[2] - 1 - 2, bounds[1] + handlePos, 2, handleSize);
        }
    }

    /**
     * Loads images 0 to count-1 into the cache; count cannot exceed the 23 cache slots.
     */
    public static void preloadImages(int count) {
        for (int index = 0; index < count; index++) {
            getImage(index);
        }
    }

    public static void releaseImage(int index) {
        if (imageCache[index] != null) {
            imageCache[index] = null;
            System.gc();
        }
    }

    public static Image getImage(int index) {
        return getCachedImage(index, "" + index);
    }

    /**
     * A failed load leaves the slot null, so the next call tries again.
     */
    public static Image getCachedImage(int index, String name) {
        if (imageCache[index] == null) {
            imageCache[index] = Util.loadImage(name);
        }
        return imageCache[index];
    }

    public static void exitApp() {
        try {
            MainMidlet.instance.destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 in the order saveSettings writes it: music flag, option level, selection. Any
     * failure is ignored and leaves the current values.
     */
    private static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ATRS", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            SoundManager.setMusicEnabled(dis.readBoolean());
            optionLevel = dis.readByte();
            language = dis.readByte();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Field order must match loadSettings.
            dos.writeBoolean(SoundManager.isMusicEnabled());
            
            dos.writeByte((byte) optionLevel);
            // Stored as a signed byte; a selection of 130 reads back as -126.
            dos.writeByte((byte) language);
            Util.saveRecordStore(os, "ATRS");
        } catch (Exception e) {
        }
    }
}
