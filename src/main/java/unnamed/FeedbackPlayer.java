/*
 * Plays vibration and backlight patterns on a background thread: startPattern stores the on time,
 * off time and repeat count in fields, then a new thread runs runPattern, which repeats pulse-on,
 * sleep, pulse-off and sleep.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FeedbackPlayer {
	
	public MIDlet midlet;
	public int onDuration;
	public int offDuration;
	public int repeatCount;
	public boolean enabled;
	public static boolean vibrateSupported = true;

	public static boolean vibrateOnce(MIDlet midlet) {
		// Records whether a 1 ms vibration was accepted, which serves as a support check.
		vibrateSupported = Display.getDisplay(midlet).vibrate(1);
		return vibrateSupported;
	}

	public FeedbackPlayer(MIDlet midlet) {
		this.midlet = midlet;
		this.enabled = true;
	}

	private void pulse(int duration) {
		try {
			// vibrate and flashBacklight take milliseconds, hence the factor of 1000; a duration
			// of 0 stops both, and errors are ignored.
			Display.getDisplay(this.midlet).vibrate(duration * 1000);
			Display.getDisplay(this.midlet).flashBacklight(duration * 1000);
		} catch (Exception e) {
		}
	}

	public final void startPattern(int onDuration, int offDuration, int repeatCount) {
		this.onDuration = onDuration;
		this.offDuration = offDuration;
		this.repeatCount = repeatCount;
		Thread t = new Thread() {
			private final FeedbackPlayer player = FeedbackPlayer.this;
			public final void run() {
				runFromThread(player);
			}
		};
		t.start();
	}
	public final void playIfEnabled(int onDuration, int offDuration, int repeatCount) {
		if (enabled)
			startPattern(onDuration, offDuration, repeatCount);
	}

	private void runPattern() {
		for (int i = 0; i < repeatCount; i++) {
			pulse(onDuration);
			SystemUtils.sleep(onDuration);
			pulse(0);
			SystemUtils.sleep(offDuration);
		}
	}

	public static void runFromThread(FeedbackPlayer player) {
		player.runPattern();
	}
}
