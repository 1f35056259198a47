/**
 * Global sound and vibration switches, saved and restored by GameCanvas.
 */
public final class Options {
    public static boolean soundOn = false;
    public static boolean vibrationOn = true;
}
