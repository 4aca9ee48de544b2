/*
 * Plays one MIDI resource at a time, loaded from the path "/" followed by the id and ".mid". play
 * releases the previous player and readies a new one through realize and prefetch without starting
 * it, and startLoop then starts it. stop, seek and getState act on the same player field. Because
 * a new play call or close replaces or drops that player, any later call acts only on the newest
 * one.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	private Player player;
	
	private InputStream midiStream;
	
	private VolumeControl volumeControl;
	
	public int currentId = -1;
	
	public int currentPriority;
	
	/**
	 * Returns true only when a new player was readied. Asking for the id already loaded, a
	 * negative id or any failure returns false. priority is stored but not compared here.
	 */
	public boolean play(int priority, int id) {
		if (id == currentId) {
			return false; }
		try {
			
			// Only a playing player is stopped and deallocated here; close() then releases the
			// previous player in any state.
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
				player.deallocate();
			}
			close();
			
			// A negative id only stops the music; there is no player to ready.
			if (id < 0) {
				player = null;
				currentId = -1;
				return false;
			}
			
			// A missing resource or unreadable data throws in createPlayer or realize and ends in
			// the catch, which leaves currentId at its old value.
			midiStream = this.getClass().getResourceAsStream("/" + id + ".mid");
			
			player = Manager.createPlayer(midiStream, "audio/midi");
			
			// Realizing and then prefetching leaves the player ready to start.
			if (player.getState() == Player.UNREALIZED) {
				player.realize();
			}
			
			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}
			
			// getControl can return null when the device offers no volume control, and setVolume
			// then does nothing.
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			currentId = id;
			currentPriority = priority;
			
			// The stream reference is dropped once the player holds the data, and a collection is
			// requested before playback.
			midiStream = null;
			System.gc();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}
	
	/**
	 * count goes to setLoopCount, where -1 loops without end. A count of 0 keeps whatever loop
	 * count the player already has. A missing or already started player is left alone.
	 */
	public void startLoop(int count) {
		if (player == null || player.getState() == Player.STARTED) {
			return;
		}
		try {
			
			if (player.getState() == Player.UNREALIZED) {
				player.realize();
			}
			
			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}
			if (count != 0) {
				player.setLoopCount(count);
			}
			player.start();
		} catch (Exception ignored) {
		}
	}
	
	public void stop() {
		try {
			if (player == null) {
				return;
			}
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception ignored) {
		}
	}
	
	public void setVolume(int level) {
		try {
			if (volumeControl != null) {
				// The level is scaled by 9, so level 10 gives 90 on the 0 to 100 scale of
				// VolumeControl.
				volumeControl.setLevel(level *
						9);
			}
		} catch (Exception ignored) {
		}
	}
	
	public void close() {
		if (player == null) {
			return;
		}
		// Resources are released before close().
		if (player.getState() == Player.PREFETCHED) {
			player.deallocate();
		}
		if (player.getState() == Player.UNREALIZED) {
			player.deallocate();
		}
		player.close();
		player = null;
		midiStream = null;
		System.gc();
	}
	
	/**
	 * With no player the call throws, and only the message is printed.
	 */
	public void seek(long time) {
		try {
			player.setMediaTime(time);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Returns -1 when no player exists, otherwise one of the Player state constants.
	 */
	public int getState() {
		if (player == null) return -1; return player.getState();
	}
}
