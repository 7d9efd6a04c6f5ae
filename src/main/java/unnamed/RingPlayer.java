/*
 * Loads ring.mid from the MIDlet's sound path into memory, builds a prefetched MIDI player from it
 * at volume 100, and restarts that player when applyState gets mode 1. play passes through only
 * while enabled is true, and the constructor starts it as false.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class RingPlayer implements PlayerListener {
	public boolean enabled;

	public Player player;

	public byte[] midiData;

	public int loopCount;

	public int state;

	public RingPlayer() {
		this.loopCount = 1;
		this.enabled = false;
		this.loadRingtone();
	}

	private void loadRingtone() {

		try {
			this.midiData = null;

			InputStream istr = this.getClass().getResourceAsStream(
					ZalvoRiaMidlet.soundPath + "ring.mid");

			this.midiData = StreamUtil.readAllBytes(istr);
			istr.close();
			this.player = Manager.createPlayer(new ByteArrayInputStream(
					this.midiData), "audio/midi");
			// loopCount reaches the player only here, at construction; the value that applyState
			// stores later is not passed to the player.
			this.player.setLoopCount(this.loopCount);
			this.player.realize();
			this.player.prefetch();

			// set volume
			VolumeControl control = (VolumeControl) this.player
					.getControl("VolumeControl");

			if (control != null) {
				control.setLevel(100);
			}

			// listen for player events
			this.player.addPlayerListener(this);
		} catch (Exception e) {
			// the ringtone stays unavailable
		}

	}

	public final void play(int mode) {
		this.playIfEnabled(mode, 0, 1);
	}

	private void playIfEnabled(int mode, int times, int timeoutType) {
		if (this.enabled) {
			this.applyState(mode, times, timeoutType);
		}

	}

	/**
	 * For example, play(1) calls applyState(1, 0, 1): state becomes 1 and loopCount 1, and a
	 * playing ringtone is stopped, which leaves it PREFETCHED, so start resumes it.
	 */
	public final void applyState(int mode, int times, int timeoutType) {
		this.state = mode;
		this.loopCount = timeoutType;

		try {
			if (this.state == 1) {
				this.player.stop();

				if (this.player.getState() == Player.PREFETCHED) {
					this.player.start();
				}

			}
		} catch (Exception e) {
		}

	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// ignore
	}
}
