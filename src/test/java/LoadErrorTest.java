import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LoadErrorTest {
    /**
     * Runs the phone and the game in a class loader of their own that finds every class but not
     * the font resource "ft", as in a package that lacks it.
     */
    @Test
    public void aFailedLoadStepShowsTheErrorScreenAndASoftKeyQuits() throws Exception {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        ClassLoader withoutFont = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()) {
            public URL getResource(String name) {
                return name.equals("-/ft") ? null : super.getResource(name);
            }
        };
        ((Runnable) withoutFont.loadClass("LoadErrorTest$Scenario").getDeclaredConstructor().newInstance()).run();
    }

    public static class Scenario implements Runnable {
        public void run() {
            Phone.start();
            Phone.waitFor(Phone.ERROR);
            assertEquals(0, Phone.get("loadStep"));
            Phone.sleep(100);
            assertEquals(0, Phone.pixel(5, 5));
            assertTrue(Phone.count(0xff0000, new int[] {10, 20, 100, 40}) > 20);
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(MainMidlet.destroyed);
        }
    }
}
