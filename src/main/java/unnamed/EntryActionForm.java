/*
 * Asks the user whether to block or unblock one contact and applies the choice. show fills the
 * form from the contact's blocked state, and Yes calls toggleBlocked, which moves the contact
 * between two owner lists. Both Yes and No return to the contact list.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for managing actions on a contact entry.
 */
public final class EntryActionForm implements CommandListener {
  
  public Form form;
  public Command actionCommand;
  public Command backCommand;
  public ContactListScreen owner;
  
  public Contact entry;
  public String entryName;
  public String nickname;

  /**
   * Constructor.
   */
  public EntryActionForm(ContactListScreen mainScreen) {
    owner = mainScreen;
    form = new Form("");
    actionCommand = new Command(UiStrings.yes, Command.OK, 1);
    backCommand = new Command(UiStrings.no, Command.CANCEL, 2);

    form.addCommand(actionCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
  }

  /**
   * Set the entry then show this screen, based
   * on the entry's blocked state.
   */
  public void show(Contact entry) {
    // A null contact leaves the previous entry and the current screen unchanged.
    if (entry == null) return;
    this.entry = entry;
    // Clears the prompt from an earlier show so only one message is on the form.
    while (form.size() > 0) {
      form.delete(form.size() - 1);
    }
    this.entryName = this.entry.name;
    this.nickname = this.entry.nickname;
    String stateName = "";
    String title = "";
    String message = "";
    title = UiStrings.contact + ": " + nickname;
    title += " (" + entryName + ")\n";
    if (this.entry.isBlocked()) {
      stateName = UiStrings.blocked;
      title += UiStrings.contactCurrentlyPrefix
               + stateName + "\n";
      message = UiStrings.unblock;
    }
    else {
      stateName = UiStrings.notBlocked;
      title += UiStrings.contactCurrentlyPrefix
               + stateName + "\n";
      message = UiStrings.block;
    }
    String text =  title +
               UiStrings.doYouWishTo +
               message.toLowerCase() + " ?";
    // The form title is the action offered, taken from the same branch as the prompt text.
    form.setTitle(message);
    form.append(text);
    Display.getDisplay(owner.midlet).setCurrent(form);
  }

  public void commandAction(Command command, Displayable screen) {
    if (command == backCommand) {
      owner.showList();
      return;
    }
    if (command == actionCommand) {
      toggleBlocked();
      return;
    }
  }

  private void toggleBlocked() {
    // The list codes are swapped by the current state: a blocked contact is removed from list 1
    // and added to list 0, and an unblocked one is removed from list 0 and added to list 1.
    int n = 0;
    int m = 0;
    if (entry.isBlocked()) {
      n = 1;
    }
    else {
      m = 1;
    }
    owner.removeFromList(entry, n);
    owner.addToList(entry, m);
    owner.showList();
  }

}
