/*
 * Plays numbered tracks through MMAPI Players, one per slot from 0 to maxSounds, loaded lazily
 * from "/n.mid" (the maxSounds slot from "/mm.mid") with an AMR fallback. When threadEnabled is
 * set, play posts the track for a low-priority worker thread that polls about every 20 ms;
 * otherwise it plays at once. startTrack applies the looping and preemptLower rules, stops the
 * current track, then prepares and starts the new player. stopAll tears down the worker and every
 * player, and a later play rebuilds them. init supplies the GameScreen used to load resources and
 * the instance the worker runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music implements Runnable {
	
	static volatile Thread thread;
	static GameScreen game;
	static int volume;
	static boolean looping;
	static boolean sfxDisabled;
	static boolean pendingStop;
	static boolean preemptLower;
	static boolean threadEnabled;
	static boolean keepPrefetched;
	static int nextTrack;
	static int currentTrack;
	static volatile int requestedTrack;
	static int loopTrack;
	static volatile boolean running;
	static Music instance;
	static Player[] players;
	static long vibrateUntil;

	static {
		looping = false;
		keepPrefetched = false;
		sfxDisabled = false;
		pendingStop = false;
		preemptLower = false;
		threadEnabled = false;
		nextTrack = -1;
		currentTrack = -1;
		volume = 100;
		loopTrack = -1;
		running = true;
		vibrateUntil = 0L;
	}

	private Music(GameScreen screen) {
		game = screen;
		if (sfxDisabled) {
			GameScreen.maxSounds = 6;
		}
	}

	/**
	 * Leaves the slot null when no player can be created. Errors are swallowed, so a player whose
	 * realize failed stays in the slot, unrealized, for prepareTrack to retry.
	 */
	private static void loadPlayer(String path, int index) {
		players[index] = null;		
		InputStream is = null;
		try {
			is = game.getClass().getResourceAsStream(path);
		} catch (Exception e) {}
		try {
			if (is == null &&	
				path.endsWith(".mid")
			) {
				path = new StringBuffer().append(
					path.substring(0, path.length() - 4)).append(
					".amr").toString();
				is = game.getClass().getResourceAsStream(path);
			}
		} catch (Exception e) {}
		try {
			String type = "audio/midi";
			if (path.endsWith(".amr")) {
				type = "audio/amr";
			}
			players[index] = Manager.createPlayer(is, type);
			players[index].realize();
			// With keepPrefetched set, the player is left only realized.
			if (!keepPrefetched) {
				players[index].prefetch();
			}
		} catch (Exception e) {}
	}

	private static void ensurePlayer(int index) {
		if (sfxDisabled) {
			GameScreen.maxSounds = 6;
		}
		if (players == null) {
			// Sized from maxSounds on first use; a later change to maxSounds does not resize it.
			players = new Player[GameScreen.maxSounds + 1];
		}
		// A slot is reloaded when empty or CLOSED.
		if (players[index] == null || players[index].getState() == Player.CLOSED) {
			String path = new StringBuffer().append("/").append(index).append(".mid").toString();
			if (index == GameScreen.maxSounds) {
				path = "/mm.mid";
			}
			loadPlayer(path, index);
		}
	}

	/**
	 * Loads every player synchronously on the caller's thread before starting the worker.
	 */
	private static void startThread() {
		if (players == null) {
			createPlayers();
		}
		if (threadEnabled) {
			running = true;
			if (thread == null) {
				thread = new Thread(instance);
				thread.start();
			}
			if (thread.getPriority() != Thread.MIN_PRIORITY) {
				thread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	private static void createPlayers() {
		if (players == null) {
			players = new Player[GameScreen.maxSounds + 1];
		}
		for (int i = 0; i < players.length; ++i) {
			if (players[i] == null) {
				ensurePlayer(i);
			}
		}
	}

	public final void run() {
		if (players == null) {
			createPlayers();
		}
		int lastPlayed = -1;
		// A worker left behind by stopAll ends once startThread has made a new one.
		while (running && thread == Thread.currentThread()) {
			// Prepares nextTrack, without starting it, once a different track has played and
			// stopped.
			if ((nextTrack >= 0 &&	
				lastPlayed >= 0 && 
				lastPlayed != nextTrack) &&
				!isPlaying()
			) {
				startTrack(nextTrack, false);
				currentTrack = lastPlayed = nextTrack;
			}
			if (keepPrefetched &&	
				pendingStop &&
				nextTrack < 0 &&
				lastPlayed >= 0 &&
				!isPlaying()
			) {
				deallocatePlayer(lastPlayed);
				lastPlayed = -1;
			}
			try {
				Thread.sleep(3L);
			} catch (Exception e) {}
			// requestedTrack holds only the latest request, so several play calls within one pass
			// play just the last of them.
			if (requestedTrack >= 0) {
				lastPlayed = requestedTrack;
				requestedTrack = -1;
				playTrack(lastPlayed);
			}
			try {
				Thread.sleep(17L);
			} catch (Exception e) {}
		}
	}

	public static final void play(int track) {
		if (players == null) {
			startThread();
		}
		if (threadEnabled) {
			requestedTrack = track;
			return;
		}
		playTrack(track);
	}

	private static void playTrack(int track) {
		if (players == null) {
			startThread();
		}
		startTrack(track, true);
	}

	private static void closePlayer(int index) {
		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}
			players[index].close();
		} catch (Exception e) {}
		players[index] = null;
	}

	/**
	 * Waiting 33 ms, longer than one 20 ms worker pass, lets the worker see that running is false.
	 * Players are then closed and dropped, so the next play reloads everything.
	 */
	public static void stopAll() {
		requestedTrack = -1;
		nextTrack = -1;
		if (threadEnabled) {
			running = false;
			try {
				Thread.sleep(33L);
			} catch (Exception e) {}
			thread = null;
		}
		try {
			if (players != null) {
				for (int i = 0; i < players.length; ++i) {
					closePlayer(i);
				}
			}
		} catch (Exception e) {
			
		}
		players = null;
	}

	private static void deallocatePlayer(int index) {
		try {
			if (players[index] != null && players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
		} catch (Exception e) {}
	}

	private static void stopCurrentTrack() {
		if (currentTrack >= 0) {
			stopPlayer(currentTrack);
		}
	}

	/**
	 * Each test re-reads the state, so one call can take a fresh or closed slot all the way
	 * through realize to PREFETCHED.
	 */
	private static void prepareTrack(int index) {
		try {
			if (players[index] == null) {
				ensurePlayer(index);
			}
			if (players[index] != null) {
				if (players[index].getState() == Player.CLOSED) {
					ensurePlayer(index);
				}
				if (players[index].getState() == Player.UNREALIZED) {
					players[index].realize();
				}
				if (players[index].getState() == Player.REALIZED) {
					players[index].prefetch();
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Under looping, a request for the track already playing is ignored. Under preemptLower, a
	 * lower slot cannot interrupt a playing higher one unless the current slot is maxSounds, 3 or
	 * 4; e.g. slot 1 requested while slot 4 plays still goes ahead.
	 */
	private static void startTrack(int track, boolean start) {
		if (looping) {
			if (isPlaying()) {
				if (track == currentTrack) {
					return;
				}
			}
		}
		if (preemptLower) {
			if (isPlaying()) {
				if (track < currentTrack && 
					currentTrack != GameScreen.maxSounds &&
					currentTrack != 3 &&
					currentTrack != 4
				) {
					return;
				}
			}
		}
		stopCurrentTrack();
		if (keepPrefetched) {
			if (track != currentTrack) {
				deallocatePlayer(currentTrack);
			}
		}
		prepareTrack(track);
		try {
			players[track].setMediaTime(-1L);
		} catch (Exception e) {}
		if (start) {
			try {
				// One play by default, three for the maxSounds slot, and 100 for loopTrack, which
				// wins if it is also that slot.
				int loopCount = 1;
				if (track == GameScreen.maxSounds) {
					loopCount = 3;
				}
				if (track == loopTrack) {
					loopCount = 100;
				}
				players[track].setLoopCount(loopCount);
			} catch (Exception e) {}
		}
		try {
			((VolumeControl)players[track].getControl("VolumeControl")).setLevel(volume);
		} catch (Exception e) {}
		try {
			if (start) {
				players[track].start();
			}
			// currentTrack is set even when start is false, so isPlaying and the next startTrack
			// refer to the prepared track.
			currentTrack = track;
		} catch (Exception e) {}
	}

	public static final void init(GameScreen screen) {
		instance = new Music(screen);
		if (sfxDisabled) {
			GameScreen.maxSounds = 6;
		}
	}

	/**
	 * True only while the current player is STARTED.
	 */
	private static boolean isPlaying() {
		try {
			if (currentTrack < 0) {
				return false;
			}
			if (players[currentTrack] != null &&
					players[currentTrack].getState() == Player.STARTED) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static void stopPlayer(int index) {
		if (index < 0 || players[index] == null) {
			return;
		}
		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}
		} catch (Exception e) {}
	}

	/**
	 * Stops players without closing them, unlike stopAll, so the slots stay loaded.
	 */
	public static void stopAllPlayers() {
		if (players != null) {
			try {
				for (int i = 0; i < players.length; ++i) {
					stopPlayer(i);
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Ignores calls until the last vibration plus 7 ms has passed, so vibrateShort's 110 ms blocks
	 * the next call for 117 ms.
	 */
	private static void vibrate(int duration) {
		long now = System.currentTimeMillis();
		if (now < vibrateUntil) {
			return;
		}
		try {
			Display.getDisplay(NET_Lizard.instance).vibrate(duration);
		} catch (Exception e) {
			
		}
		vibrateUntil = now + duration + 7L;
	}

	public static void vibrateShort() {
		vibrate(110);
	}
}
