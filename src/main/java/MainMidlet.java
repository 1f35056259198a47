/*
 * Reads the version, name and site address from the application descriptor when constructed, and
 * publishes them with the MIDlet itself in static fields for other classes. It then shows a
 * GameData screen; the lifecycle callbacks only set the destroyed flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   public static boolean destroyed;
   public static String version;
   public static String url;
   public static boolean siteEnabled;
   public static String appName;

   public MainMidlet() {
      instance = this;

      try {
         version = this.getAppProperty("MIDlet-Version");
         appName = this.getAppProperty("MIDlet-Name");
         url = this.getAppProperty("SiteURL");
         // If SiteURL is absent, equals throws on null and the catch swallows it, so siteEnabled
         // stays false and the null check below supplies a default address.
         siteEnabled = !url.equals("no");
      } catch (Exception e) {
      }

      if (url == null) {
         url = "http://wap.games.example ";
      }

      Display.getDisplay(this).setCurrent(new GameData());
   }

   protected void startApp() {
      destroyed = false;
   }

   protected void destroyApp(boolean unconditional) {
      destroyed = true;
      this.notifyDestroyed();
   }

   protected void pauseApp() {
   }
}
