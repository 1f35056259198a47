/*
 * Checks that covering the canvas with another displayable stops track 0 and drops the standing
 * music request. Showing the canvas again on the main menu starts the track once more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class HideShowTest {
    @Test
    public void hidingStopsTheMusicAndShowingTheMainMenuPlaysTrackZeroAgain() {
        Phone.startToMainMenu();
        Player track = ((Player[]) Phone.get(SoundManager.class, null, "players"))[0];
        // The pauses give the game loop time to act on the track before its state is read.
        Phone.sleep(100);
        assertEquals(Player.STARTED, track.getState());

        Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent(new Form("Call"));
        Phone.sleep(200);
        // A started Player that is stopped goes back to PREFETCHED, so this shows the music
        // stopped rather than was closed.
        assertEquals(Player.PREFETCHED, track.getState());
        assertFalse(SoundManager.hasRequest());

        display.setCurrent(GameScreen.instance);
        Phone.sleep(200);
        assertEquals(Player.STARTED, track.getState());
    }
}
