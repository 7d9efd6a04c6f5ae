/*
 * A presence-selection form for a ContactListScreen owner. The constructor fills an exclusive
 * ChoiceGroup from PresenceStatus.statusNames, leaving out non-selectable codes, and adds icons
 * from statusIcons. The statusCodes vector mirrors the group index for index. show() replaces the
 * first form item with a current-status line and displays the form. Pressing OK, or simply
 * changing the selection, calls owner.setPresence with the chosen code and then owner.showList().
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Screen to select different MSN protocol statuses for the user.
 */

public final class StatusPicker implements CommandListener,
                                           ItemStateListener {

  // -------------------------------------------------------
  // Class data
  // -------------------------------------------------------

  public ContactListScreen owner;

  /**
   * Holds codes in the same order as the statusChoices entries; applySelectedStatus maps a
   * selected index back through it.
   */
  public Vector statusCodes;
  public ChoiceGroup statusChoices;
  public Form form;
  
  public Command selectCommand;
  public Command backCommand;

  public static boolean listBuilt = false;

  // -------------------------------------------------------
  // Constructor
  // -------------------------------------------------------

  public StatusPicker(ContactListScreen l) {
    owner = l;
    statusCodes = new Vector();
    statusChoices = new ChoiceGroup(UiStrings.pleaseSelect,
                                    Choice.EXCLUSIVE);
    form = new Form(UiStrings.myPresence);
    selectCommand = new Command(UiStrings.ok, Command.OK, 1);
    backCommand = new Command(UiStrings.cancel,
                              Command.BACK, 2);
    form.addCommand(selectCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    // Because the form is also its item listener, changing the selection applies the new status at
    // once, without pressing OK.
    form.setItemStateListener(this);
    populate();
  }
  
  // -------------------------------------------------------
  // CommandListener interface
  // -------------------------------------------------------

  public final void commandAction (Command c, Displayable s) {
    if (c == selectCommand)
      confirmSelection();
    else if (c == backCommand)
        owner.showList();
  }

  // -------------------------------------------------------
  // Private methods
  // -------------------------------------------------------

  private void populate() {
    // Hashtable key order is unspecified, so the order of choices may differ from the order the
    // names were put in; statusCodes keeps the indices aligned regardless.
    Enumeration e = PresenceStatus.statusNames.keys();
    while (e.hasMoreElements()) {
      String code = (String) e.nextElement();
      // UNKNOWN is not among the shown statusNames keys, so only FLN and IDL are skipped; with the
      // shown entries, seven remain: NLN, HDN, AWY, BSY, BRB, PHN and LUN.
      if (code.equals ("FLN") || code.equals ("IDL")
          || code.equals ("UNKNOWN")) 
        continue; // Not selectable
      statusCodes.addElement(code);
    }
    for (int i=0; i<statusCodes.size(); i++) {
      String code = (String) statusCodes.elementAt(i);
      String name = (String) PresenceStatus.statusNames.get (code);
      // statusIcons is filled only once a PresenceStatus has been constructed; if none has been,
      // this is null and the choice shows text only.
      Image icon = (Image) PresenceStatus.statusIcons.get (code);
      statusChoices.append (name, icon);
    }

    // Placeholder for the current status line, replaced in show()
    form.append (new StringItem("", "-"));
    form.append (statusChoices);
    // Pre-selects the first choice so that an exclusive group never starts with no selection.
    if (statusChoices.size() > 0)
      statusChoices.setSelectedIndex(0,true);

    listBuilt = true;
  }

  /**
   * Show the status selection form with the current status.
   */

  public final void show() {
    if (!listBuilt)
      populate();
    String status = "";
    if (owner != null)
      status = PresenceStatus.getStatusName (owner.getPresence());
    String _status = UiStrings.currentStatusPrefix + status;
    // Index 0 is the status line added in populate, so deleting and inserting there swaps only
    // that line and leaves the choice group at index 1.
    form.delete(0);
    form.insert(0, new StringItem("", _status));
    if (owner != null)
      Display.getDisplay(owner.midlet).setCurrent (form);
  }

  private void confirmSelection() {
    int status = statusChoices.getSelectedIndex();
    // Re-asserts the current selection; applySelectedStatus then reads the same index.
    statusChoices.setSelectedIndex (status, true);
    applySelectedStatus();
  }

  /**
   * Get the status selected in the choicegroup and apply the change.
   */

  private void applySelectedStatus() {
    int status = statusChoices.getSelectedIndex();
    // Choice i maps to statusCodes element i. For example, picking entry 0 sends the first
    // collected code to setPresence.
    String statusCode = (String) statusCodes.elementAt (status);
    owner.setPresence (statusCode);
    owner.showList();
  }

  // -------------------------------------------------------
  // ItemStateListener interface
  // -------------------------------------------------------

  public final void itemStateChanged (Item i) {
    // Only the choice group triggers a change; the StringItem at index 0 is not interactive.
    if (i == statusChoices)
      applySelectedStatus();
  }
}
