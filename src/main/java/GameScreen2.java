/*
 * Runs a full-screen MIDP canvas as a state machine that drives splash images, step-by-step asset
 * loading, menus, dialogs and animated screen transitions. A thread started by the constructor
 * calls repaint about every 10 ms. Each paint first runs update(), which applies any state queued
 * through queueState, handles input flags and advances the current state, and then renderState().
 * Menus live in the shared static commandTable, built by setMenu and addMenuItem and read by the
 * input, hit-test and drawing code. States with no case here are handed to the overridable
 * resolveState, onStateChanged, drawState and on* hooks, whose base bodies do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends Canvas
    implements Runnable
{

    /**
     * Starts in the splash state (-10) with timerStart 0, so the first splash image loads as soon
     * as the screen size is known. Reusing the static saved size lets a later instance skip the
     * frame wait in paint. Starting the thread here means painting begins before the caller has
     * used the new object.
     */
    public GameScreen2()
    {
        state = -10;
        previousState = 0;
        firstRun = true;
        titleMode = true;
        timerStart = 0L;
        loadStep = 0;
        transitionStep = 0;
        frameCounter = 0;
        screenWidth = GameScreen2.savedWidth;
        screenHeight = GameScreen2.savedHeight;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Asks SoundManager for track 0 again only when the main menu (-5) is showing, then calls the
     * onResume hook.
     */
    public final void showNotify()
    {
        if(state == -5)
            SoundManager.requestTrack(0);
        onResume();
    }

    /**
     * Clears queued sounds and stops playback before onPause gets the current state, so no music
     * keeps playing while the canvas is hidden.
     */
    public final void hideNotify()
    {
        SoundManager.clearQueue();
        SoundManager.stopPlayback();
        onPause(state);
    }

    public void onResume()
    {
    }

    public void onPause(int i)
    {
    }

    /**
     * Loops until MainMidlet.destroyed is set: a synchronous repaint, then any pending sound, then
     * a 10 ms sleep. An interrupted sleep is ignored and the loop carries on.
     */
    public void run()
    {
        while(!MainMidlet.destroyed)
        {
            repaint();
            serviceRepaints();
            SoundManager.playPending();
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception _ex) { }
        }

    }

    public void paint(Graphics g)
    {
        // Wraps below 0xffffff, but the reset above 30000 keeps the counter in 0..30000 either
        // way.
        frameCounter = (frameCounter + 1) % 0xffffff;
        if(frameCounter > 30000)
            frameCounter = 0;
        // Once clipRect exists, every frame runs update then renderState. Each has its own catch,
        // so a failing update still lets the frame be drawn.
        if(clipRect != null)
        {
            System.currentTimeMillis();
            try
            {
                update();
            }
            catch(Throwable t)
            {
                System.out.println("U : " + t.toString());
                t.printStackTrace();
            }
            try
            {
                renderState(g);
            }
            catch(Throwable t)
            {
                System.out.println("R : " + t.toString());
            }
            return;
        }
        // the screen size is taken only after a few frames have been painted
        if(frameCounter > 2)
        {
            // A nonzero saved size wins over getWidth/getHeight, so the size read by the first
            // instance is kept for the life of the class.
            screenWidth = GameScreen2.savedWidth == 0 ? getWidth() : GameScreen2.savedWidth;
            screenHeight = GameScreen2.savedHeight == 0 ? getHeight() : GameScreen2.savedHeight;
            GameScreen2.savedWidth = screenWidth;
            GameScreen2.savedHeight = screenHeight;
            clipRect = (new int[] {
                0, 0, screenWidth, screenHeight
            });
        }
    }

    /**
     * Looks through actionTable in rows of four: three key codes, then an action id. The first row
     * that holds the key sets the keyPressed slot for its action: 1 to slot 0 (up), 6 to slot 1
     * (down), 2 to slot 2 (left), 5 to slot 3 (right), 8 to slot 4 (select), 120 to slot 5 (left
     * soft key) and 121 to slot 6 (right soft key). It returns that action id, or 0 when no row
     * matches.
     */
    public static int setKeyState(int key, boolean on)
    {
        for(int i = 0; i < actionTable.length / 4; i++)
            if(actionTable[i * 4] == key || actionTable[i * 4 + 1] == key || actionTable[i * 4 + 2] == key)
            {
                short actionId = actionTable[i * 4 + 3];
                switch(actionId)
                {
                case 2:
                    keyPressed[2] = on;
                    break;

                case 5:
                    keyPressed[3] = on;
                    break;

                case 1:
                    keyPressed[0] = on;
                    break;

                case 6:
                    keyPressed[1] = on;
                    break;

                case 8:
                    keyPressed[4] = on;
                    break;

                case 120:
                    keyPressed[5] = on;
                    break;

                case 121:
                    keyPressed[6] = on;
                    break;
                }
                return actionId;
            }

        return 0;
    }

    public void keyPressed(int keyCode)
    {
        // Negative key codes are folded to positive before the lookup. onKeyCommand gets this raw
        // code, not the action id that setKeyState returns.
        keyCode = GameUtils.abs(keyCode);
        setKeyState(keyCode, true);
        onKeyCommand(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
        // Replacing the whole array clears every held flag on any release, whatever the lookup
        // above matched.
        keyPressed = new boolean[7];
    }

    public void onKeyCommand(int actionId)
    {
    }

    /**
     * Taps work like keys. The bottom 20 px in the left or right third act as the soft keys. With
     * no menu, or a menu with no items and no dialog, onPointerCommand gets the x coordinate. A 15
     * px strip at the list's right edge scrolls up or down depending on which half of the screen
     * was hit. Tapping a list item moves the cursor to it, and tapping the already selected item
     * acts as select.
     */
    public final void pointerPressed(int x, int y)
    {
        if(x <= screenWidth / 3 && y >= screenHeight - 20)
        {
            keyPressed[5] = true;
            return;
        }
        if(x >= (screenWidth * 2) / 3 && y >= screenHeight - 20)
        {
            keyPressed[6] = true;
            return;
        }
        if(commandTable == null || itemCount() == 0 && ScriptText.dialog == null)
        {
            onPointerCommand(x);
            return;
        }
        if(x >= listBounds[2] - 15 && x <= listBounds[2] && y >= listBounds[1] && y <= listBounds[3])
        {
            if(y < screenHeight / 2)
            {
                keyPressed[0] = true;
                return;
            }
            keyPressed[1] = true;
            return;
        }
        // Stops here for menus that only show a dialog, so the loop below never reads item rows
        // that do not exist.
        if(itemCount() == 0)
            return;
        for(int i = 0; i < visibleItems; i++)
            if(GameUtils.rectContains(itemRect(scrollOffset + i), x, y))
            {
                if(cursorIndex == scrollOffset + i)
                {
                    keyPressed[4] = true;
                    return;
                }
                cursorIndex = scrollOffset + i;
                return;
            }

    }

    public void onPointerCommand(int x)
    {
    }

    public final void pointerReleased(int x, int y)
    {
        keyPressed = new boolean[7];
    }

    /**
     * Called once per frame before drawing. Any queued state is applied first, so a state queued
     * this frame takes effect at the start of the next. Each key flag is cleared after it is
     * handled, so one press acts once even though keyPressed stays set until release.
     */
    private void update()
    {
        applyPendingState();
        // State -99 marks a running transition. It lasts up to nine frames only when a menu with a
        // nonzero transition mode exists; otherwise the real state returns in this same frame,
        // before anything is drawn.
        if(state == -99)
        {
            transitionStep++;
            if(transitionStep < 10 && commandTable != null && commandTable[8] != 0)
                return;
            state = previousState;
        }
        if(commandTable != null)
        {
            if(itemCount() != 0)
            {
                short commandId = commandTable[headerSize + cursorIndex * entrySize + 2];
                if(keyPressed[0] || keyPressed[1])
                {
                    // Up inside the visible window moves the cursor; at the window's top it
                    // scrolls; at item 0 it wraps to the last item. For example, with 6 items and
                    // 4 visible, up at 0 gives cursor 5 and scroll 2. Down mirrors this and wraps
                    // to 0/0.
                    if(keyPressed[0])
                    {
                        if(cursorIndex > scrollOffset)
                            cursorIndex--;
                        else
                        if(scrollOffset > 0)
                        {
                            cursorIndex--;
                            scrollOffset--;
                        } else
                        {
                            cursorIndex = itemCount() - 1;
                            scrollOffset = itemCount() - visibleItems;
                        }
                        keyPressed[0] = false;
                    } else
                    if(keyPressed[1])
                    {
                        if(cursorIndex < (scrollOffset + visibleItems) - 1)
                            cursorIndex++;
                        else
                        if(scrollOffset < itemCount() - visibleItems)
                        {
                            cursorIndex++;
                            scrollOffset++;
                        } else
                        {
                            cursorIndex = 0;
                            scrollOffset = 0;
                        }
                        keyPressed[1] = false;
                    }
                } else
                if(keyPressed[4])
                {
                    runCommand(commandId);
                    keyPressed[4] = false;
                } else
                if(keyPressed[2] || keyPressed[3])
                {
                    if(commandId == -120)
                    {
                        SoundManager.setEnabled(!SoundManager.isEnabled());
                        dirty = true;
                    } else
                    if(commandId == -121)
                    {
                        if(keyPressed[2])
                        {
                            if(menuChoice > 0)
                                menuChoice--;
                            else
                                menuChoice = 2;
                        } else
                        if(menuChoice < 2)
                            menuChoice++;
                        else
                            menuChoice = 0;
                        dirty = true;
                    }
                    // After a change, widens the shared item width (header slot 5) to the current
                    // row's text width plus 6, so the changed text still fits. The width never
                    // shrinks.
                    if(dirty)
                    {
                        int textWidth = ScriptText.getTextLength(commandTable[headerSize + cursorIndex * entrySize + 1], 0) + 6;
                        commandTable[5] = (short)GameUtils.max(commandTable[5], textWidth);
                    }
                    keyPressed[2] = false;
                    keyPressed[3] = false;
                }
            }
            // Header slot 2 holds the left soft key's command and slot 4 the right's; -1 disables
            // that key.
            if(commandTable[2] != -1 && keyPressed[5])
            {
                runCommand(commandTable[2]);
                keyPressed[5] = false;
            }
            if(commandTable[4] != -1 && keyPressed[6])
            {
                runCommand(commandTable[4]);
                keyPressed[6] = false;
            }
        }
        switch(state)
        {
        case -99:
        case -13:
        case -12:
        case -8:
        case -6:
        case -5:
        case -4:
        case -3:
        case -1:
            break;

        // Load failure state: either soft key quits the application.
        case -11:
            if(keyPressed[5] || keyPressed[6])
            {
                quitApp();
                return;
            }
            break;

        // Every 3 s shows the next splash image, named "l" plus loadStep. The first missing image
        // ends the splash and queues loading (-9).
        case -10:
            if(System.currentTimeMillis() - timerStart >= 3000L)
            {
                Image i = null;
                if((i = GameUtils.loadImage((new StringBuffer()).append("l").append(loadStep).toString())) != null)
                {
                    splashImage = i;
                    timerStart = System.currentTimeMillis();
                    loadStep++;
                    dirty = true;
                    break;
                }
                queueState(-9);
                return;
            }
            break;

        case -9:
            loadAssets();
            break;

        // Writes the settings record, selects the chosen script "t" plus savedSlot, then shows the
        // sound prompt (-6) while titleMode is set, else the main menu.
        case -7:
            saveRecord();
            ScriptText.selectScript((new StringBuffer()).append("t").append(savedSlot).toString());
            if(titleMode)
                queueState(-6);
            else
                queueState(-5);
            break;

        default:
            onStateChanged(state);
            break;
        }
    }

    /**
     * Ids above -100 are states and are only queued. Lower ids are built-in actions; any it does
     * not know go to onCommand. For -100, -120 and -121 the cursor index is the chosen value, so
     * item order in the matching menus decides what is picked.
     */
    private void runCommand(int commandId)
    {
        if(commandId > -100)
            queueState(commandId);
        else
            switch(commandId)
            {
            case -100: 
                savedSlot = cursorIndex;
                queueState(-7);
                break;

            case -101: 
                quitApp();
                break;

            case -102: 
                showMainMenu();
                break;

            case -103: 
                GameUtils.openSiteUrl();
                break;

            case -104: 
                SoundManager.setEnabled(true);
                queueState(-5);
                break;

            case -105: 
                SoundManager.setEnabled(false);
                queueState(-5);
                break;

            case -106: 
                saveRecord();
                queueState(-5);
                break;

            case -120: 
                SoundManager.setEnabled(cursorIndex == 0);
                queueState(-3);
                break;

            case -121: 
                menuChoice = cursorIndex;
                queueState(-3);
                break;

            default:
                onCommand(commandId);
                break;
            }
    }

    public void onCommand(int i)
    {
    }

    public void onStateChanged(int i)
    {
    }

    /**
     * Does one loading step per frame so the progress bar can be drawn between steps. Steps 0 to 5
     * load the script, sprites, saved record, sound tracks, offscreen buffer and menu images.
     * Steps 6 to 10 only move the bar on. After step 10 it goes to the slot restore (-7) when a
     * record existed, or to the script list (-8) on a first run. Any exception switches to the
     * error state -11.
     */
    private void loadAssets()
    {
        try
        {
            switch(loadStep)
            {
            case 0:
                ScriptText.loadScript("ft");
                break;

            case 1:
                SpriteDrawer.load("ch");
                break;

            case 2:
                // An existing record means this is not a first run. If it stored sound as off,
                // titleMode is cleared, so the later -7 state skips the sound prompt.
                if(GameUtils.recordStoreExists("ATRS"))
                {
                    firstRun = false;
                    loadRecord();
                    if(!SoundManager.isEnabled())
                        titleMode = false;
                }
                break;

            case 3:
                SoundManager.preloadTracks();
                break;

            case 4:
                if(offscreenImage == null)
                {
                    offscreenImage = Image.createImage(screenWidth, screenHeight);
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                break;

            case 5:
                backgroundImage = GameUtils.loadImage("m0");
                overlayImage = GameUtils.loadImage("m1");
                break;
            }
            loadStep++;
            if(loadStep <= 10)
                return;
            if(!firstRun)
                queueState(-7);
            else
                queueState(-8);
        }
        catch(Exception e)
        {
            queueState(-11);
        }
    }

    /**
     * Only records the request; applyPendingState acts on it at the start of the next update.
     * Calling it twice before then keeps just the last id. -100 means nothing is queued.
     */
    public static void queueState(int stateId)
    {
        queuedState = stateId;
    }

    public static void showMainMenu()
    {
        queueState(-5);
    }

    /**
     * Stores the transition mode in header slot 8 of the current menu. With no menu it creates an
     * empty one with that mode and no title, labels or soft keys.
     */
    public static void setTransition(int id)
    {
        if(commandTable == null)
            setMenu(id, -1, -1, -1, -1, -1, -1);
        else
            commandTable[8] = (short)id;
    }

    // switches to the queued state, remembering the cursor of the old state and building the new menu
    private void applyPendingState()
    {
        // Drops the current menu and dialog before building the next screen.
        if(queuedState == -100)
            return;
        clearCache();
        // Maps a state to a cursorSave slot: states up to 0 use their absolute value and positive
        // states add 12. With 50 bytes this covers states -24 to 12; for example state 3 uses slot
        // 15, bytes 30 and 31. The transition state -99 is out of range and saves nothing.
        int saveSlot = state <= 0 ? GameUtils.abs(state) : state + 12;
        if(saveSlot < cursorSave.length / 2)
        {
            cursorSave[saveSlot * 2] = (byte)cursorIndex;
            cursorSave[saveSlot * 2 + 1] = (byte)scrollOffset;
        }
        switch(queuedState)
        {
        // Ids without a case, including all non-negative ones, are passed to resolveState. Its
        // return value is the state that is entered; the base version returns -1.
        default:
            queuedState = resolveState(queuedState);
            break;

        case -13: 
            setMenu(GameUtils.randomUpTo(8), 0, 0x19, -1, -1, 18, -120);
            addMenuItem((short)0, (short)16, (short)-120, 5);
            addMenuItem((short)0, (short)17, (short)-120, 5);
            break;

        case -12: 
            setMenu(GameUtils.randomUpTo(8), 0, 0x18, -1, -1, 18, -121);
            addMenuItem((short)0, (short)27, (short)-121, 5);
            addMenuItem((short)0, (short)28, (short)-121, 5);
            addMenuItem((short)0, (short)29, (short)-121, 5);
            break;

        case -10: 
            timerStart = 0L;
            loadStep = 0;
            break;

        case -9: 
            loadStep = 0;
            break;

        case -8: 
            // Concatenates scripts t0, t1, ... until selectScript fails, and records each end
            // offset after a leading 0. For example, lengths 10 and 7 give 17 bytes with offsets
            // {0, 10, 17}. The menu then gets one row per script, each running -100, which saves
            // the cursor row as the slot.
            byte scriptData[] = new byte[0];
            short offsets[] = new short[1];
            int scriptIndex = 0;
            while(ScriptText.selectScript((new StringBuffer()).append("t").append(scriptIndex++).toString()))
            {
                scriptData = GameUtils.replaceBytes(scriptData, ScriptText.getScriptData(0), scriptData.length, 0);
                offsets = GameUtils.resizeShorts(offsets, offsets.length + 1);
                offsets[offsets.length - 1] = (short)scriptData.length;
            }
            ScriptText.scriptData = scriptData;
            ScriptText.scriptOffsets = offsets;
            setMenu(0, 0, -1, -1, -1, -1, -1);
            for(short i = 0; i < ScriptText.getCount(); i++)
                addMenuItem((short)0, i, (short)-100, 5);

            break;

        case -11:
        case -7:
            break;

        // Sound prompt: left soft key -104 turns sound on, right -105 turns it off, and both lead
        // to the main menu.
        case -6:
            setMenu(GameUtils.randomUpTo(8), 0, 0x19, 0x10, -104, 17, -105);
            showDialog(12, 0);
            break;

        // Main menu. Row commands 0, -1 and -2 are states (0 is left to resolveState), -3 opens
        // options and -4 asks to quit. The site row is added only when MainMidlet.hasSiteUrl is
        // set, which shifts the rows after it.
        case -5:
            titleMode = false;
            setMenu(GameUtils.randomUpTo(8), 0, 1, -1, -1, -1, -1);
            addMenuItem((short)0, (short)3, (short)0, 5);
            addMenuItem((short)0, (short)6, (short)-3, 5);
            addMenuItem((short)0, (short)7, (short)-1, 5);
            addMenuItem((short)0, (short)8, (short)-2, 5);
            if(MainMidlet.hasSiteUrl)
                addMenuItem((short)0, (short)9, (short)-103, 5);
            addMenuItem((short)0, (short)10, (short)-4, 5);
            SoundManager.queueTrack(0);
            break;

        // Quit confirmation with transition mode 1: left soft key -101 quits, right -5 returns to
        // the main menu.
        case -4:
            setMenu(1, 0, 10, 0x10, -101, 17, -5);
            showDialog(11, 0);
            break;

        // Options menu leading to the sound menu (-13), the three-way choice menu (-12) and the
        // script list (-8); the right soft key -106 saves settings before going back.
        case -3:
            setMenu(GameUtils.randomUpTo(8), 0, 6, -1, -1, 18, -106);
            addMenuItem((short)0, (short)25, (short)-13, 5);
            addMenuItem((short)0, (short)24, (short)-12, 5);
            addMenuItem((short)0, (short)26, (short)-8, 5);
            break;

        case -2:
            setMenu(GameUtils.randomUpTo(8), 0, 8, -1, -1, 18, -5);
            showDialog(15, 0);
            break;

        case -1:
            setMenu(GameUtils.randomUpTo(8), 0, 7, -1, -1, 18, -5);
            showDialog(14, 0);
            break;
        }
        // Draws the new screen into the offscreen image now, because the transition code in
        // renderState only moves that image around.
        redrawOffscreen();
        int nextSlot = queuedState <= 0 ? GameUtils.abs(queuedState) : queuedState + 12;
        if(nextSlot < cursorSave.length / 2)
        {
            // A remembered cursor past the end of the new menu is reset to the top, since the menu
            // may now have fewer rows.
            cursorIndex = cursorSave[nextSlot * 2];
            scrollOffset = cursorSave[nextSlot * 2 + 1];
            if(commandTable != null && cursorIndex >= itemCount())
            {
                cursorIndex = 0;
                scrollOffset = 0;
            }
        }
        // Enters the transition with the target kept in previousState; update switches to it after
        // the steps end.
        state = -99;
        previousState = queuedState;
        queuedState = -100;
        transitionStep = 0;
        dirty = true;
    }

    public int resolveState(int stateId)
    {
        return -1;
    }

    /**
     * Sets the state directly, without going through the queue, the transition or the cursor save,
     * and forces a full redraw.
     */
    public final void setState(int value)
    {
        state = value;
        dirty = true;
    }

    /**
     * Header layout: 0 title text, 1 left label text, 2 left soft key command, 3 right label text,
     * 4 right soft key command, 5 item width (starting at half the screen), 6 text line height, 7
     * background style, 8 transition mode; -1 leaves a part out. The list area loses 20 px for a
     * title, 20 px for a bottom bar and 5 px margins. For example, on a 320 px high screen with
     * both bars, listBounds spans y 25 to 295.
     */
    public static void setMenu(int transition, int background, int titleText, int leftText, int leftCommand, 
            int rightText, int rightCommand)
    {
        commandTable = (new short[] {
            (short)titleText, (short)leftText, (short)leftCommand, (short)rightText, (short)rightCommand, (short)(screenWidth / 2), (short)ScriptText.getScriptLength(0), (short)background, (short)transition
        });
        int ypos = 0;
        int itemsHeight = screenHeight;
        if(titleText != -1)
        {
            ypos += 20;
            itemsHeight -= 20;
        }
        if(leftText != -1 || rightText != -1)
            itemsHeight -= 20;
        ypos += 5;
        itemsHeight -= 10;
        listBounds = (new int[] {
            5, ypos, screenWidth - 5, ypos + itemsHeight
        });
        cursorIndex = 0;
        lastCursorIndex = 0;
        scrollOffset = 0;
        visibleItems = 0;
    }

    /**
     * Appends a four-value row (script, text, command, justify) and widens the shared item width
     * to fit its text. visibleItems grows with each row but is capped at the rows that fit, list
     * height / (line height + 2); for example 270 / 18 allows 15.
     */
    public static void addMenuItem(short textScriptId, short textId, short commandCode, int justify)
    {
        int textWidth = ScriptText.getTextLength(textId, 0);
        commandTable[5] = (short)GameUtils.max(commandTable[5], textWidth + 6);
        commandTable = GameUtils.replaceShorts(commandTable, new short[] {
            textScriptId, textId, commandCode, (short)justify
        }, commandTable.length, 0);
        visibleItems = GameUtils.min(visibleItems + 1, (listBounds[3] - listBounds[1]) / (commandTable[6] + 2));
    }

    /**
     * The dialog is laid out 4 px narrower than the list area.
     */
    public static void showDialog(int textId, int textScriptId)
    {
        setDialogText(textId, (listBounds[2] - listBounds[0]) - 4, textScriptId);
    }

    public static void setDialogText(int textId, int width, int textScriptId)
    {
        ScriptText.dialog = ScriptText.createDialog(textId, width, textScriptId);
    }

    /**
     * Holding up or down scrolls the dialog text by one direction per frame. The index returned by
     * drawScript is stored back, so scrolling carries over between frames.
     */
    public static void drawTextBox(Graphics g, int justify, int bounds[])
    {
        int scroll = -1;
        if(keyPressed[0])
            scroll = 0;
        else
        if(keyPressed[1])
            scroll = 1;
        ScriptText.scriptIndex = ScriptText.drawScript(g, ScriptText.altData != null ? ScriptText.altData : ScriptText.scriptData, ScriptText.dialog, ScriptText.scriptIndex, bounds, justify, scroll);
    }

    /**
     * Rows after the nine-value header; a menu with only a header has 0 items.
     */
    private static int itemCount()
    {
        return (commandTable.length - headerSize) / entrySize;
    }

    private static void clearCache()
    {
        commandTable = null;
        ScriptText.dialog = null;
        ScriptText.altData = null;
        System.gc();
    }

    /**
     * Does nothing when no menu was built, for example on the splash and loading screens.
     */
    private static void redrawOffscreen()
    {
        if(commandTable != null)
        {
            dirty = true;
            drawFrame(offscreenGraphics);
            drawList(offscreenGraphics);
        }
    }

    /**
     * During a transition, draws the offscreen copy of the new screen at step 1..9 of 10. Modes 1
     * and 2 slide it in from the right or left, 3 and 4 from the bottom or top (any other value in
     * 1..4 acts like 4), 5 to 8 move two halves, and 9 and up open a band from the middle. For
     * example, mode 1 at step 3 on a 240 px screen draws the image at x = 7 * 240 / 10 = 168.
     */
    private void renderState(Graphics g)
    {
        if(state == -99 && offscreenImage != null)
        {
            short mode = commandTable[8];
            if(mode > 0 && mode <= 4)
            {
                int tx = 0;
                int ty = 0;
                if(mode == 1)
                    tx = ((10 - transitionStep) * screenWidth) / 10;
                else
                if(mode == 2)
                    tx = -screenWidth + (transitionStep * screenWidth) / 10;
                else
                if(mode == 3)
                    ty = ((10 - transitionStep) * screenHeight) / 10;
                else
                    ty = -screenHeight + (transitionStep * screenHeight) / 10;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(offscreenImage, tx, ty, 0);
                return;
            }
            if(mode >= 9)
            {
                int drawH = (transitionStep * screenHeight) / 10;
                g.setClip(0, screenHeight / 2 - drawH / 2, screenWidth, drawH);
                g.drawImage(offscreenImage, 0, 0, 0);
                return;
            }
            int tx1 = 0;
            int ty1 = 0;
            int tx2 = 0;
            int ty2 = 0;
            int w = screenWidth;
            int h = screenHeight;
            // Each half moves screenWidth / 20 per step. Mode 5 reveals strips that grow inward
            // from both edges, while mode 6 grows them outward from the centre line.
            if(mode == 5 || mode == 6)
            {
                int stepW = screenWidth / 10 / 2;
                int moveW = transitionStep * stepW;
                if(mode == 5)
                {
                    tx1 = -screenWidth / 2 + moveW;
                    tx2 = screenWidth / 2 - moveW;
                    g.setClip(0, 0, moveW, h);
                    g.drawImage(offscreenImage, tx1, 0, 0);
                    g.setClip(screenWidth - moveW, 0, moveW, h);
                    g.drawImage(offscreenImage, tx2, 0, 0);
                } else
                {
                    tx1 = screenWidth / 2 - moveW;
                    tx2 = -screenWidth / 2 + moveW;
                    g.setClip(screenWidth / 2 - moveW, 0, moveW, h);
                    g.drawImage(offscreenImage, tx1, 0, 0);
                    g.setClip(screenWidth / 2, 0, moveW, h);
                    g.drawImage(offscreenImage, tx2, 0, 0);
                }
            } else
            {
                // The vertical version of the split: mode 7 grows from the top and bottom edges,
                // and any other mode below 9 that gets here grows from the centre.
                int stepH = screenHeight / 10 / 2;
                int moveH = transitionStep * stepH;
                if(mode == 7)
                {
                    ty1 = -screenHeight / 2 + moveH;
                    ty2 = screenHeight / 2 - moveH;
                    g.setClip(0, 0, w, moveH);
                    g.drawImage(offscreenImage, 0, ty1, 0);
                    g.setClip(0, screenHeight - moveH, w, moveH);
                    g.drawImage(offscreenImage, 0, ty2, 0);
                } else
                {
                    ty1 = screenHeight / 2 - moveH;
                    ty2 = -screenHeight / 2 + moveH;
                    g.setClip(0, screenHeight / 2 - moveH, w, moveH);
                    g.drawImage(offscreenImage, 0, ty1, 0);
                    g.setClip(0, screenHeight / 2, w, moveH);
                    g.drawImage(offscreenImage, 0, ty2, 0);
                }
            }
            return;
        }
        // A dirty screen is fully redrawn. Otherwise the list is redrawn only when it scrolled or
        // a dialog is open, and a plain cursor move repaints just two rows.
        if(commandTable != null)
        {
            if(dirty)
            {
                drawFrame(g);
                g.drawImage(offscreenImage, 0, 0, 0);
            }
            if(dirty || lastScrollOffset != scrollOffset || ScriptText.dialog != null)
            {
                drawList(g);
                lastCursorIndex = cursorIndex;
                lastScrollOffset = scrollOffset;
                dirty = false;
            } else
            if(cursorIndex != lastCursorIndex)
            {
                // only the previously and the newly selected items are redrawn
                short rectW = commandTable[5];
                // Same row layout as drawList, so the two redrawn boxes land exactly on the rows
                // drawn before.
                int rectY = listBounds[1] + (((listBounds[3] - listBounds[1]) - visibleItems * (commandTable[6] + 2)) + 2) / 2;
                int rectY1 = rectY + (lastCursorIndex - scrollOffset) * (commandTable[6] + 2);
                drawItemBox(g, commandTable[headerSize + lastCursorIndex * entrySize + 1], 0, (new int[] {
                    screenWidth / 2 - rectW / 2, rectY1, screenWidth / 2 + rectW / 2, rectY1 + commandTable[6]
                }), palette[6], palette[7]);
                int rectY2 = rectY + (cursorIndex - scrollOffset) * (commandTable[6] + 2);
                drawItemBox(g, commandTable[headerSize + cursorIndex * entrySize + 1], 0, (new int[] {
                    screenWidth / 2 - rectW / 2, rectY2, screenWidth / 2 + rectW / 2, rectY2 + commandTable[6]
                }), palette[8], palette[9]);
                lastCursorIndex = cursorIndex;
            }
        }
        switch(state)
        {
        case -99: 
        case -13: 
        case -12: 
        case -8:
        case -7:
        case -6:
        case -5:
        case -4:
        case -3:
        case -2:
        case -1:
            break;

        // Shows the loading step that failed.
        case -11: 
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff0000);
            g.drawString((new StringBuffer()).append("Loading : ").append(loadStep).toString(), 10, 20, 0);
            break;

        case -10: 
            if(dirty && splashImage != null)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
            }
            break;

        // On the first frame of loading, the last splash image is drawn one final time and then
        // released. After that only the bottom 15 px progress bar is painted.
        case -9:
            if(dirty)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(splashImage != null)
                    g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                splashImage = null;
                System.gc();
                g.setClip(0, screenHeight - 15, screenWidth, 15);
                dirty = false;
            }
            g.setColor(palette[10]);
            // Bar width is loadStep tenths of the screen width in 16.16 fixed point; for example
            // 240 px at step 4 gives 96 px.
            g.fillRect(0, screenHeight - 15, (((screenWidth << 16) / 10) * loadStep) >> 16, 15);
            break;

        default:
            drawState(g, state);
            break;
        }
    }

    /**
     * Paints the background behind the whole screen or just the list area, then a border around
     * the list. With no overlay image it uses SpriteDrawer and a palette[0] fill. Otherwise it
     * draws the background image centred and tiles the overlay across the clip.
     */
    public static void drawLayout(Graphics g, boolean isListClip)
    {
        int x = listBounds[0];
        int y = listBounds[1];
        int w = listBounds[2] - listBounds[0];
        int h = listBounds[3] - listBounds[1];
        int clip[];
        if(!isListClip)
            clip = (new int[] {
                0, 0, screenWidth, screenHeight
            });
        else
            clip = (new int[] {
                x, y, x + w, y + h
            });
        if(overlayImage == null)
        {
            SpriteDrawer.draw(g, clip);
            g.setColor(palette[0]);
            g.fillRect(clip[0], clip[1], clip[2], clip[3]);
        } else
        {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            g.drawImage(backgroundImage, screenWidth / 2 - backgroundImage.getWidth() / 2, screenHeight / 2 - backgroundImage.getHeight() / 2, 0);
            drawTiled(g, overlayImage, clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        SpriteDrawer.draw(g, clip);
        g.setColor(palette[1]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Header slot 7 picks the background: 0 for the layout, positive for the centred background
     * image, negative for none. Title and bottom labels are drawn only when their text ids are not
     * -1.
     */
    public static void drawFrame(Graphics g)
    {
        if(commandTable[7] == 0)
            drawLayout(g, false);
        else
        if(commandTable[7] > 0)
            SpriteDrawer.draw(g, backgroundImage, screenWidth / 2, screenHeight / 2, 3, clipRect);
        if(commandTable[0] != -1)
            drawTopBar(g, commandTable[0]);
        if(commandTable[1] != -1)
            drawBottomLeft(g, commandTable[1]);
        if(commandTable[3] != -1)
            drawBottomRight(g, commandTable[3]);
    }

    private static void drawTiled(Graphics g, Image imageResource, int x, int y, int w, int h)
    {
        int imgW = imageResource.getWidth();
        int imgH = imageResource.getHeight();
        // Rounds up so partial tiles cover the edge. For example, 100 px with a 32 px image needs
        // 4 tiles, and the last is clipped.
        int tilesX = (w + imgW - 1) / imgW;
        int tilesY = (h + imgH - 1) / imgH;
        int clip[] = {
            x, y, x + w, y + h
        };
        for(int tx = 0; tx < tilesX; tx++)
        {
            for(int ty = 0; ty < tilesY; ty++)
            {
                int drawX = x + tx * imgW;
                int drawY = y + ty * imgH;
                SpriteDrawer.draw(g, imageResource, drawX, drawY, 20, clip);
            }

        }

    }

    /**
     * Centres the visible rows in the list area, each line height + 2 px apart. For example, a 270
     * px area with 5 rows of 16 px starts at (270 - 90 + 2) / 2 = 91 px below the top. Selected
     * rows use palette 8 and 9 and others 6 and 7. The scroll bar and an open dialog are drawn
     * over the rows.
     */
    public static void drawList(Graphics g)
    {
        short rectW = commandTable[5];
        int rectY = listBounds[1] + (((listBounds[3] - listBounds[1]) - visibleItems * (commandTable[6] + 2)) + 2) / 2;
        for(int i = 0; i < visibleItems; i++)
        {
            drawItemBox(g, commandTable[headerSize + (scrollOffset + i) * entrySize + 1], 0, (new int[] {
                screenWidth / 2 - rectW / 2, rectY, screenWidth / 2 + rectW / 2, rectY + commandTable[6]
            }), scrollOffset + i != cursorIndex ? palette[6] : palette[8], scrollOffset + i != cursorIndex ? palette[7] : palette[9]);
            rectY += commandTable[6] + 2;
        }

        if(visibleItems < itemCount())
            drawScrollBar(g, itemCount(), visibleItems, scrollOffset, listBounds);
        if(ScriptText.dialog != null)
            drawTextBox(g, 5, listBounds);
    }

    /**
     * The clip is left set to the box, so later drawing that does not set its own clip is limited
     * to it.
     */
    private static void drawItemBox(Graphics g, int textId, int textScriptId, int bounds[], int bgColor, int borderColor)
    {
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];
        g.setClip(x, y, w, h);
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w - 1, h - 1);
        ScriptText.drawText(g, textId, x + w / 2, y + h / 2, 5, bounds, textScriptId);
    }

    /**
     * Repeats the drawList spacing so that pointer hits line up with what is drawn.
     */
    private static int itemY(int index)
    {
        int topY = listBounds[1] + (((listBounds[3] - listBounds[1]) - visibleItems * (commandTable[6] + 2)) + 2) / 2;
        return topY + (index - scrollOffset) * (commandTable[6] + 2);
    }

    /**
     * Gives the box as left, top, right, bottom, the form GameUtils.rectContains is passed for
     * taps.
     */
    private static int[] itemRect(int index)
    {
        short rectW = commandTable[5];
        short rectH = commandTable[6];
        int x = screenWidth / 2 - rectW / 2;
        int y = itemY(index);
        return (new int[] {
            x, y, x + rectW, y + rectH
        });
    }

    public static void drawTopBar(Graphics g, int textId)
    {
        drawItemBox(g, textId, 0, (new int[] {
            0, 0, screenWidth, 20
        }), palette[2], palette[3]);
    }

    public static void drawBottomLeft(Graphics g, int textId)
    {
        drawItemBox(g, textId, 0, (new int[] {
            0, screenHeight - 20, screenWidth / 2, screenHeight
        }), palette[4], palette[5]);
    }

    public static void drawBottomRight(Graphics g, int textId)
    {
        drawItemBox(g, textId, 0, (new int[] {
            screenWidth / 2, screenHeight - 20, screenWidth, screenHeight
        }), palette[4], palette[5]);
    }

    public void drawState(Graphics g, int state)
    {
    }

    /**
     * Scales with 7 fractional bits to keep precision in integer maths. For example, a 270 px
     * track with 20 items, 15 visible and scroll 3 gives a thumb of 202 px starting 40 px down.
     */
    public static void drawScrollBar(Graphics g, int total, int visible, int scroll, int bounds[])
    {
        if(total > visible)
        {
            int fullH = bounds[3] - bounds[1];
            fullH <<= 7;
            int scrollH = (fullH / total * visible) >> 7;
            int scrollY = (fullH / total * scroll) >> 7;
            g.setClip(bounds[2] - 1 - 2, bounds[1] - 1, 2, bounds[3] - bounds[1] - 2);
            g.setColor(palette[0]);
            g.fillRect(bounds[2] - 1 - 2, bounds[1] - 1, 2, bounds[3] - bounds[1] - 2);
            g.setColor(palette[11]);
            g.fillRect(bounds[2] - 1 - 2, bounds[1] + scrollY, 2, scrollH);
        }
    }

    /**
     * The file name is the decimal id. Ids must lie in 0..26 to fit imageCache.
     */
    public static Image getImage(int imageId)
    {
        return loadImage(imageId, (new StringBuffer()).append("").append(imageId).toString());
    }

    /**
     * Loads each id only once. A failed load stays null, so it is tried again on the next call.
     */
    public static Image loadImage(int imageId, String fileName)
    {
        if(imageCache[imageId] == null)
            imageCache[imageId] = GameUtils.loadImage(fileName);
        return imageCache[imageId];
    }

    /**
     * Any exception from destroyApp is ignored.
     */
    public static void quitApp()
    {
        try
        {
            MainMidlet.instance.destroyApp(true);
        }
        catch(Exception _ex) { }
    }

    /**
     * Reads record 1 of "ATRS" in the same order saveRecord writes it: sound flag, menuChoice,
     * savedSlot. On any error the current values are kept.
     */
    private static void loadRecord()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("ATRS", false);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            SoundManager.setEnabled(dataStream.readBoolean());
            menuChoice = dataStream.readByte();
            savedSlot = dataStream.readByte();
            dataStream.close();
            rs.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * The field order must match loadRecord. Errors are ignored, so a failed save leaves the old
     * record.
     */
    private static void saveRecord()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(buffer);
            dataStream.writeBoolean(SoundManager.isEnabled());
            dataStream.writeByte(menuChoice);
            dataStream.writeByte(savedSlot);
            GameUtils.saveRecord(buffer, "ATRS");
        }
        catch(Exception _ex) { }
    }

    /**
     * Shared by all instances, so the size found by one is reused by the next.
     */
    private static int savedWidth = 0;
    private static int savedHeight = 0;

    /**
     * Loading the class creates an instance, so the repaint thread starts when the class is first
     * initialised.
     */
    static
    {
        new GameScreen2();
    }

    /**
     * Current state; -99 while a transition runs.
     */
    private int state;
    /**
     * State to enter when the current transition ends.
     */
    private int previousState;
    private boolean firstRun;
    /**
     * Set when the next frame must redraw the whole screen; cleared after a full list redraw.
     */
    public static boolean dirty = true;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Stays null until paint has read the screen size, and until then update and renderState never
     * run.
     */
    public static int clipRect[] = null;
    /**
     * When set, the slot restore goes to the sound prompt instead of the main menu.
     */
    private boolean titleMode;
    /**
     * Chosen script slot: set from the script list, saved and reloaded, and used to select script
     * "t" plus this number.
     */
    private static int savedSlot = 0;
    /**
     * Value from 0 to 2 changed in the -12 menu and stored in the record.
     */
    public static int menuChoice = 0;
    public static int frameCounter = 0;
    private long timerStart;
    /**
     * Shared by the splash (image number) and loading (step 0 to 11).
     */
    private int loadStep;
    /**
     * Cache indexed by image id, filled on demand by loadImage.
     */
    private static Image imageCache[] = new Image[27];
    /**
     * Full-screen buffer created at loading step 4; it holds the next screen for transitions and
     * the frame drawn on dirty frames.
     */
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    private int transitionStep;
    private static int queuedState = -100;
    // cursor index and scroll offset saved per state
    private static byte cursorSave[] = new byte[50];
    // header of headerSize values followed by entries of entrySize values per menu item
    private static short commandTable[] = null;
    /**
     * The header size and row size used by every index into commandTable.
     */
    private static int headerSize = 9;
    private static int entrySize = 4;
    /**
     * List area as left, top, right, bottom, set by setMenu.
     */
    private static int listBounds[] = null;
    private static int cursorIndex = 0;
    private static int lastCursorIndex = 0;
    private static int scrollOffset = 0;
    private static int lastScrollOffset = 0;
    /**
     * Rows shown at once, capped by the height of the list area.
     */
    private static int visibleItems = 0;
    /**
     * Uses by index: 0 background fill and scroll track, 1 list border, 2 and 3 title bar, 4 and 5
     * bottom labels, 6 and 7 items, 8 and 9 selected item, 10 progress bar, 11 scroll thumb.
     */
    public static int palette[] = {
        0, 0, 0x291c36, 0x5b5d96, 0x291c36, 0x5b5d96, 0x5b5d96, 0x2cb7d0, 0xa68dba, 0xd7728c, 
        0xde924a, 0xde924a
    };
    private static Image backgroundImage;
    private static Image overlayImage;
    /**
     * Rows of four, as read by setKeyState.
     */
    private static final short actionTable[] = {
        2, 52, 0, 2, 5, 54, 0, 5, 1, 50, 
        0, 1, 6, 56, 0, 6, 20, 53, 0, 8, 
        21, 0, 0, 120, 22, 0, 0, 121
    };
    /**
     * Action flags: 0 up, 1 down, 2 left, 3 right, 4 select, 5 left soft key, 6 right soft key.
     * They are set by keys or taps and cleared by release or once handled.
     */
    public static boolean keyPressed[] = new boolean[7];
    private static Image splashImage = null;

}
