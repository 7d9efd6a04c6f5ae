/*
 * Runs the add and remove contact flow on top of the contact list screen. A two-entry list sets
 * the mode from the chosen index and opens a one-field form. In remove mode the field is prefilled
 * with the contact selected on the contact list. Submitting an empty field shows an error over the
 * form; any other value is sent as list add or remove requests through the owning screen, followed
 * by an info or error alert over the contact list. The back command on either screen returns to
 * the contact list.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * This class encapsulates the add/remove contact UI flow.
 * 
 */
public final class ContactAddScreen implements CommandListener {

	/**
	 * The mode for adding a contact.
	 */
	public static int MODE_ADD = 0;
	/**
	 * The mode for removing a contact.
	 */
	public static int MODE_REMOVE = 1;

	public ContactListScreen app;

	public List actionList;
	/**
	 * Holds the list index last chosen. This matches MODE_ADD and MODE_REMOVE only because the two
	 * entries are appended in that order.
	 */
	public int mode = MODE_ADD;

	public Form emailForm;
	public TextField emailField;

	public Command backCommand;
	public Command okCommand;
	public Command selectCommand;

	public ContactAddScreen(final ContactListScreen app) {
		this.app = app;
		actionList = new List(UiStrings.addRemoveContact, List.IMPLICIT);
		okCommand = new Command(UiStrings.ok, Command.OK, 1);
		selectCommand = new Command(UiStrings.select, Command.OK, 1);
		backCommand = new Command(UiStrings.back, Command.BACK, 2);
		actionList.append(UiStrings.addContact, PresenceStatus.getIcon("NLN"));// $NON-NLS-1$
		actionList.append(UiStrings.removeContact, PresenceStatus.getIcon("FLN"));// $NON-NLS-1$
		actionList.addCommand(selectCommand);
		actionList.addCommand(backCommand);
		actionList.setCommandListener(this);
		emailForm = new Form(UiStrings.addRemoveContact);
		// The field accepts any text of at most 256 characters.
		emailField = new TextField(UiStrings.enterContactLoginId, "example@hotmail.com", 256, TextField.ANY);
		emailForm.append(emailField);
		emailForm.addCommand(backCommand);
		emailForm.addCommand(okCommand);
		emailForm.setCommandListener(this);
		mode = MODE_ADD;
	}

	public final void commandAction(final Command c, final Displayable d) {
		// Pressing an entry of an IMPLICIT list fires List.SELECT_COMMAND, so it takes the same
		// path as the explicit select command.
		if (d == actionList && (c == selectCommand || c == List.SELECT_COMMAND)) {
			handleListSelection();
		} else if (d == emailForm && c == okCommand) {
			handleFormSubmit();
		} else if (c == backCommand) {
			app.showList();
		}
	}

	public final void show() {
		// Each time the screen opens, the selection is reset to the first entry, which is add.
		actionList.setSelectedIndex(0, true);
		Display.getDisplay(app.midlet).setCurrent(actionList);
	}

	private void handleListSelection() {
		mode = actionList.getSelectedIndex();
		// Index 0 is add and index 1 is remove; a higher index returns without changing the
		// screen.
		if (mode > MODE_REMOVE) {
			return;
		}
		emailForm.setTitle(actionList.getString(mode));
		String email = "";// $NON-NLS-1$
		if (mode == MODE_REMOVE) {
			// When warnIfEmpty returns true, the form is not shown and the list stays current.
			if (app.warnIfEmpty(true, actionList)) {
				return;
			}
			// The contact list's selected index is used directly as an index into app.entries, so
			// the two must stay in the same order.
			final int selected = app.contactList.getSelectedIndex();
			if (selected >= 0) {
				final Contact e = (Contact) app.entries.elementAt(selected);
				email = e.name;
			}
		}
		emailField.setString(email);
		Display.getDisplay(app.midlet).setCurrent(emailForm);
	}

	private void handleFormSubmit() {
		final String email = emailField.getString();
		// A null or zero-length entry keeps the form on screen behind the error alert.
		if (email == null || email.length() <= 0) {
			app.alertHelper.show(UiStrings.error, UiStrings.completeAllFields, AlertType.ERROR, app.midlet, emailForm);
		} else {
			addContact();
		}
	}

	private void addContact() {
		try {
			final String email = emailField.getString();
			final Contact contact = new Contact(email);
			// Each mode sends two requests, for list type 3 and then list type 0. If either
			// throws, the remaining request is skipped and the error alert replaces the info
			// alert.
			if (mode == MODE_ADD) {
				app.addToList(contact, 3);
				app.addToList(contact, 0);
			} else if (mode == MODE_REMOVE) {
				app.removeFromList(contact, 3);
				app.removeFromList(contact, 0);
			}
		} catch (Exception e) {
			app.alertHelper.show(UiStrings.error, UiStrings.networkError, AlertType.ERROR, app.midlet, app.contactList);
			return;
		}
		app.alertHelper.show(UiStrings.info, UiStrings.requestSent, AlertType.INFO, app.midlet, app.contactList);
	}
}
