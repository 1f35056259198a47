/*
 * Plays MIDI tracks by index, with one Player slot per track loaded from a resource named after
 * the index. Callers either queue a track directly or set a standing request. Each update call
 * turns a standing request into a queued track once the current track's timed window has passed,
 * then plays the queued track and clears the queue. playUntil holds that window's end, taken from
 * trackDurations. Vibration for a track depends on both vibrateFlags and vibrateEnabled, and music
 * and vibration both start off.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
    private static boolean musicEnabled = false;
    private static boolean vibrateEnabled = false;
    /**
     * One slot per track index; playFlags, trackDurations and vibrateFlags are parallel arrays
     * that must match this length.
     */
    private static Player[] players = new Player[1];
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADED = 1;
    private static final int EMPTY = 2;

    /**
     * A track is preloaded and played only when its entry equals STATE_LOADED.
     */
    private static final short playFlags[] =
    {
        STATE_LOADED 
    };

    /**
     * Durations in milliseconds; after track 0 starts, queueTrack ignores new tracks for 32
     * seconds.
     */
    private static final int trackDurations[] =
    {
        32000
    };

    private static final boolean vibrateFlags[] =
    {
        false
    };

    /**
     * 0 means no timed window, so queueTrack accepts a track at once.
     */
    private static long playUntil = 0L;
    public static int queuedTrack = -1;
    private static int playingTrack = -1;
    private static int requestedTrack = -1;

    public static boolean isMusicEnabled()
    {
        return musicEnabled;
    }

    public static boolean isVibrateEnabled()
    {
        return vibrateEnabled;
    }

    public static final void setMusicEnabled( boolean value )
    {
        musicEnabled = value;

        // Turning music off also drops the standing request and stops the current player.
        if( !isMusicEnabled() )
        {
            clearRequest();
            stopMusic();
        }
    }

    public static final void setVibrateEnabled( boolean value )
    {
        vibrateEnabled = value;
    }

    public static void stopMusic()
    {
        try
        {
            if( playingTrack >= 0 )
            {
                players[ playingTrack ].stop();
                // Clearing the window lets the next queueTrack succeed immediately.
                playUntil = 0L;
            }
        }
        catch( Exception e )
        {
        }
    }

    public static void preloadTracks()
    {
        for( int i = 0; i < players.length; i++ )
        {
            if( playFlags[ i ] == STATE_LOADED )
                loadTrack( i );
        }
    }

    private static final void loadTrack( int trackNum )
    {
        try
        {
            // An already filled slot is skipped, so calling preloadTracks again reloads nothing.
            if( players[ trackNum ] != null )
                return;

            final DataInputStream resourceStream = Util.openResource( new StringBuffer().append( trackNum ).append( ".mid" ).toString() );

            if( resourceStream != null )
            {
                // Realizing and prefetching happen at load time. Any exception is swallowed, and
                // if createPlayer fails the slot stays null and playTrack skips music for that
                // track.
                final Player player = Manager.createPlayer( resourceStream, "audio/midi" );
                players[ trackNum ] = player;

                player.realize();
                player.prefetch();
            }
        }
        catch( Exception e )
        {
        }
    }

    public static final void queueTrack( int trackNum )
    {
        // For example, a track started at time 1000 with 32000 ms sets playUntil to 33000, and
        // calls before then leave queuedTrack unchanged.
        if( System.currentTimeMillis() - playUntil > 0L )
            queuedTrack = trackNum;
    }

    public static void requestTrack( int trackNum )
    {
        requestedTrack = trackNum;
    }

    public static void clearRequest()
    {
        requestedTrack = -1;
    }

    public static boolean hasRequest()
    {
        return requestedTrack != -1;
    }

    private static final void playTrack( int trackNum )
    {
        if( trackNum < 0 )
            return;

        if( isMusicEnabled() && playFlags[ trackNum ] == STATE_LOADED )
        {
            if( players[ trackNum ] != null )
            {
                // Each call has its own try so that one failure does not skip the rewind or start.
                // Rewinding to 0 makes every play begin from the start.
                stopMusic();
                try
                {
                    players[ trackNum ].stop();
                    players[ trackNum ].prefetch();
                }
                catch( Exception e )
                {
                }

                try
                {
                    players[ trackNum ].setMediaTime( 0L );
                }
                catch( Exception e )
                {
                }

                try
                {
                    players[ trackNum ].start();
                }
                catch( Exception e )
                {
                }
                // The window is set even if start threw.
                playUntil = trackDurations[ trackNum ] + System.currentTimeMillis();
                playingTrack = trackNum;
            }
        }
        // Vibration runs whether or not music is enabled. A failure turns vibration off for the
        // rest of the session.
        if( isVibrateEnabled() && vibrateFlags[ trackNum ] )
        {
            try
            {
                Display.getDisplay( MainMidlet.instance ).vibrate( 500 );
            }
            catch( Exception e )
            {
                vibrateEnabled = false;
            }
        }
    }

    public static void update()
    {
        // requestedTrack stays set until clearRequest, so the same track is queued again each time
        // its window ends, which repeats it.
        if( requestedTrack != -1 )
            queueTrack( requestedTrack );
        if( queuedTrack >= 0 )
        {
            playTrack( queuedTrack );
            // The queue is cleared after one attempt, even if nothing played.
            queuedTrack = -1;
        }
    }

}
