import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MainMidlet in MicroEmulator's headless host as the phone does, presses keys and taps
 * through the host, and reads what the game shows. The game keeps its state in statics, so each
 * test class runs in a JVM of its own.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** GameScreen's screen ids. */
    static final int ERROR = -11, SPLASH = -10, LANGUAGES = -8, SOUND_PROMPT = -6, MAIN_MENU = -5,
            EXIT = -4, OPTIONS = -3, HELP = -2, ABOUT = -1;

    static void start() {
        start("game.jad");
    }

    /** Starts with the given JAD; host arguments such as a screen size go before the MIDlet's. */
    static void start(String jad, String... hostArguments) {
        String[] arguments = {"--rms", "memory", "--appclassloader", "system", "MainMidlet", "--propertiesjad", jad};
        String[] all = new String[hostArguments.length + arguments.length];
        System.arraycopy(hostArguments, 0, all, 0, hostArguments.length);
        System.arraycopy(arguments, 0, all, hostArguments.length, arguments.length);
        Headless.main(all);
    }

    /** Starts and passes the first run's language list and sound prompt. */
    static void startToMainMenu() {
        start();
        waitFor(LANGUAGES);
        press(FIRE);
        waitFor(SOUND_PROMPT);
        press(SOFT_LEFT);
        waitFor(MAIN_MENU);
    }

    /** Starts with record store "ATRS" holding what an earlier run saved, stored while the splash shows. */
    static void startAfterEarlierRun(byte[] settings) throws Exception {
        start();
        RecordStore records = RecordStore.openRecordStore("ATRS", true);
        records.addRecord(settings, 0, settings.length);
        records.closeRecordStore();
        assertEquals(SPLASH, state());
    }

    /** Waits until the screen is shown, its transition over and no other screen pending. */
    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 15000;
        while (state() != screen || ((Number) get("nextState")).intValue() != -100) {
            if (System.currentTimeMillis() > end) {
                fail("screen " + screen + " not reached; showing " + state());
            }
            sleep(10);
        }
        sleep(50);
    }

    static void press(int key) {
        hold(key, 60);
    }

    /** Holds a key for the given time, as the text box scrolls every frame while one is down. */
    static void hold(int key, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
        sleep(60);
    }

    static void tap(int x, int y) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        sleep(60);
        display.pointerReleased(x, y);
        sleep(60);
    }

    static int state() {
        return ((Number) get("currentState")).intValue();
    }

    /** Text codes of the rows of the menu shown. */
    static int[] rows() {
        short[] menu = (short[]) get("menuData");
        int[] codes = new int[(menu.length - 9) / 4];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = menu[9 + (i * 4) + 1];
        }
        return codes;
    }

    static String text(int code) throws Exception {
        return new String(Renderer.getLoadedText(code), "UTF-8");
    }

    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] record = records.getRecord(1);
        records.closeRecordStore();
        return record;
    }

    /** The colour at x, y of what the phone shows; -1 before the first paint. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (screen == null) {
            return -1;
        }
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** How many pixels of the colour the phone shows in the rectangle {left, top, right, bottom}. */
    static int count(int colour, int[] rectangle) {
        int count = 0;
        for (int x = rectangle[0]; x < rectangle[2]; x++) {
            for (int y = rectangle[1]; y < rectangle[3]; y++) {
                count += pixel(x, y) == colour ? 1 : 0;
            }
        }
        return count;
    }

    /** A field of GameScreen, static or of the canvas shown. */
    static Object get(String name) {
        return get(GameScreen.class, GameScreen.instance, name);
    }

    static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
