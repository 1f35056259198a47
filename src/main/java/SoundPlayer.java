/*
 * Keeps three looping MIDI players and lets only one sound at a time. Queued requests reach
 * playMidi through selection, polled by run. While within 600 ms of the last start, queued
 * requests are dropped. If sound is off or the id is 3 or more, requestPlay stops every player
 * instead.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A background thread started by the constructor plays whatever requestPlay stored in selection.
 * Ids whose immediate flag is set play at once on the caller's thread instead.
 */
final public class SoundPlayer implements Runnable {
	static final private boolean[] immediate=new boolean[]{false,false,false};
	static final private boolean[] loopable=new boolean[]{true,true,true};
	static final private Player[] players=new Player[3];
	static private int selection=-1;
	static private long lastTime;

	public SoundPlayer() {
		new Thread(this).start();
	}

	/**
	 * Each id i loads "/--/i.mid". A failure leaves that slot null, which playMidi skips.
	 */
	final public static void loadMidis() {
		for (int i=0; i<immediate.length; i++) {
			try {
				InputStream stream=MainMidlet.instance.getClass().getResourceAsStream("/--/"+i+".mid");
				players[i]=Manager.createPlayer(stream,"audio/midi");
				players[i].realize();
				players[i].setLoopCount(-1);
			} catch (Exception e) {
			}
		}
	}
	
	final private static void playMidi(int id) {
		final Player player;
		if ((player=players[id])!=null) {
			// keep a non-looping player that is still running, release all others
			final int keptId=!loopable[id]&&player.getState()!=Player.STARTED?id:-1;
			for (int i=0; i<players.length; i++) {
				if (i!=keptId) {
					try {
						players[i].deallocate();
					} catch (Exception e) { }
				}
			}
			
			Thread.yield();
			try {
				player.start();
				// Blocks queued requests in requestPlay for the next 600 ms.
				lastTime=System.currentTimeMillis()+600;
			} catch (Exception e) { }
		}
	}

	final public static void requestPlay(int midiId) {
		if (Options.soundOn&&midiId<3)
		try{
			if (immediate[midiId]) {
				playMidi(midiId);
				return;
			}
			if (System.currentTimeMillis()>lastTime) selection=midiId;
		} catch (Exception e) {
		} else {
			stopAll();
		}
	}
	
	final public static void stopAll() {
		for (int i=0; i<3; i++) {
			try {
				// A slot left null by loadMidis throws here, and the exception is swallowed.
				players[i].deallocate();
			} catch (Exception e) {}
		}
	}
	
	final public static void vibrate(int time) {
		if (Options.vibrationOn) {
			try {
				Display.getDisplay(MainMidlet.instance).vibrate(time);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Spins forever, yielding each pass, and clears selection once playMidi returns.
	 */
	final public void run() {
		while (true) {
			if (selection>=0) {
				playMidi(selection);
				selection=-1;
			}
			Thread.yield();
		}
	}
}
