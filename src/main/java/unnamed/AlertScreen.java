/*
 * Shows a text message on a new Form with one command, plays the given alert type's sound, and on
 * any command returns the display to the screen it was handed, or shows the form again when that
 * screen is null. show and showWithBackButton both go through showForm, which stores the MIDlet,
 * previous screen and form in fields that commandAction reads later, so commandAction depends on a
 * show call having run first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

final public class AlertScreen implements CommandListener {

	public Command okCommand;
	public Command backCommand;
	public Form form;
	public MIDlet midlet;
	public Displayable previous;

	/**
	 * Both commands are made once and reused by every form that a later show call builds.
	 */
	public AlertScreen() {
		this.okCommand = new Command(UiStrings.ok, Command.OK, 1);
		this.backCommand = new Command(UiStrings.back, Command.BACK, 2);
	}

	public final void show(String title, String s, javax.microedition.lcdui.AlertType alertType,
			MIDlet alertMidlet, Displayable alertPrevious) {
		this.showWithOkButton(title, s, alertType, alertMidlet, alertPrevious);
	}

	public final void showWithBackButton(String title, String s, javax.microedition.lcdui.AlertType alertType,
			MIDlet alertMidlet, Displayable alertPrevious) {
		this.showForm(title, s, alertType, alertMidlet, alertPrevious,
				Command.BACK);
	}

	private void showForm(String title, String s,
			javax.microedition.lcdui.AlertType alertType, MIDlet alertMidlet,
			Displayable alertPrevious, int cmdType) {
		this.midlet = alertMidlet;
		this.previous = alertPrevious;
		this.form = new Form(title);

		// A BACK request adds the Back command and any other request adds the OK command, so
		// show() displays OK and showWithBackButton displays Back.
		if (cmdType == Command.BACK) {
			this.form.addCommand(this.backCommand);
		} else {
			this.form.addCommand(this.okCommand);
		}

		this.form.append(s);
		this.form.setCommandListener(this);
		Display.getDisplay(alertMidlet).setCurrent(this.form);
		// The sound plays only after the form is current, on the same Display.
		alertType.playSound(Display.getDisplay(alertMidlet));
	}

	private void showWithOkButton(String title, String s,
			javax.microedition.lcdui.AlertType alertType, MIDlet alertMidlet,
			Displayable alertPrevious) {
		this.showForm(title, s, alertType, alertMidlet, alertPrevious,
				Command.OK);
	}

	/**
	 * Reacts the same way to OK and Back, since c is never checked.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (this.previous == null) {
			Display.getDisplay(this.midlet).setCurrent(this.form);
		} else {
			Display.getDisplay(this.midlet).setCurrent(this.previous);
		}

		// attempt to free some memory
		SystemUtils.collectGarbage();
	}
}
