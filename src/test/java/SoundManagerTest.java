import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {
    /** The game loads track 0, then its loops stop so that only the test updates the sound. */
    @Test
    public void queueRequestAndMusicOffRules() {
        Phone.start();
        Phone.waitFor(Phone.LANGUAGES);
        MainMidlet.destroyed = true;
        Phone.sleep(200);
        Player track = ((Player[]) Phone.get(SoundManager.class, null, "players"))[0];

        SoundManager.setMusicEnabled(true);
        SoundManager.queueTrack(0);
        SoundManager.update();
        assertEquals(Player.STARTED, track.getState());
        assertEquals(-1, SoundManager.queuedTrack);
        // While the track's 32 s run no track is queued.
        SoundManager.queueTrack(0);
        assertEquals(-1, SoundManager.queuedTrack);

        // A standing request plays the track again once it has stopped.
        SoundManager.requestTrack(0);
        SoundManager.stopMusic();
        assertEquals(Player.PREFETCHED, track.getState());
        SoundManager.update();
        assertEquals(Player.STARTED, track.getState());

        // Music off drops the request and stops the track; a queued track then does not play.
        SoundManager.setMusicEnabled(false);
        assertFalse(SoundManager.hasRequest());
        assertEquals(Player.PREFETCHED, track.getState());
        SoundManager.queueTrack(0);
        SoundManager.update();
        assertEquals(Player.PREFETCHED, track.getState());
    }
}
