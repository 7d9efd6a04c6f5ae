/*
 * Lists record names from a record store in an implicit List screen and lets the user open or
 * delete one. showFrom remembers the screen to go back to and loads on a new thread. reload reads
 * the store's names into items and passes each record's bytes to onItemLoaded, then show puts the
 * list on the display. Subclasses handle the chosen name in onItemChosen, and deleting removes the
 * record from both the main and the alternate store. items and list rows are matched by index.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

public abstract class RecordListScreen extends List implements CommandListener
{
    public ZalvoRiaMidlet midlet;

    public Vector items;

    public Command selectCommand;

    public Command backCommand;

    public Command deleteCommand;

    /**
     * Screen shown on Back and after errors; set by showFrom and cleared by cancel.
     */
    public Displayable returnScreen;

    /**
     * Alternate store name; this store is only touched when a record is deleted.
     */
    public String altName = null;

    public String storeName = null;

    public RmsFileStore store = null;

    public RmsFileStore altStore = null;

    public RecordListScreen(ZalvoRiaMidlet midlet, String title, String fileName, String msgFileName) {
        super(title, List.IMPLICIT);

        //--- Store the MIDlet reference and this display, so we can return
        this.midlet = midlet;
        this.returnScreen = null;

        this.storeName = fileName;
        this.altName = msgFileName;

        //--- Create and add commands
        selectCommand = new Command(UiStrings.open, Command.OK, 1);
        deleteCommand = new Command(UiStrings.delete, Command.OK, 2);
        backCommand = new Command(UiStrings.back, Command.BACK, 5);

        this.addCommand(selectCommand);
        this.addCommand(deleteCommand);
        this.addCommand(backCommand);

        //--- Set the CommandListener
        this.setCommandListener(this);
    }

    /**
     * Only events from this list are handled. The implicit SELECT_COMMAND opens the item just like
     * the Open command.
     */
    public final void commandAction(Command c, Displayable d) {
        SystemUtils.collectGarbage();
        if (d == this) {
            if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
                openSelected();
            } else if (c == deleteCommand) {
                startDelete();
            } else if (c == backCommand) {
                cancel();
            }
        }
    }

    /**
     * Closes any stores already open first, so the previous pair is released before its references
     * are replaced.
     */
    public final void openStores() throws RecordStoreException {
        closeStores();

        store = new RmsFileStore(storeName);
        store.open();

        altStore = new RmsFileStore(altName);
        altStore.open();
    }

    public final void closeStores() {
        if (store != null) {
            store.closeAndReset();
        }
        if (altStore != null) {
            altStore.closeAndReset();
        }
    }

    /**
     * Loading runs on a new thread so the command callback returns while the store is read.
     */
    public final void showFrom(Displayable returnScreen) {
        //--- Remember the screen to return to
        this.returnScreen = returnScreen;

        //--- Now reload the file list
        Thread rt = new Thread() {
            public final void run() {
                show();
            }
        };
        rt.start();
    }

    /**
     * A busy alert goes up first; on any failure an error alert leads back to returnScreen and the
     * stores are closed.
     */
    public final void show() {
        try {
            showBusy();

            //--- Clear the current list
            clearList();

            reload();

            Display.getDisplay(midlet).setCurrent(this);
        } catch (Exception ioe) {
            ZalvoRiaMidlet.alertManager.showWithBackButton(UiStrings.error, UiStrings.unableToOpenFile + " " + ioe.getMessage(),
                    AlertType.ERROR, midlet, returnScreen);

            closeStores();
        }
    }

    /**
     * The list counts as empty if either the rows or items are empty. With show true an alert is
     * raised that returns to this list; otherwise this list is simply redisplayed. Returns true
     * when empty.
     */
    public final boolean warnIfEmpty(boolean show) {
        //--- Check for zero entries in the list
        if ((size() <= 0) || (items == null) || items.size() <= 0) {
            if (show) {
                ZalvoRiaMidlet.alertManager.showWithBackButton(UiStrings.info, UiStrings.listEmpty,
                        AlertType.INFO, midlet, this);
            } else {
                Display.getDisplay(midlet).setCurrent(this);
            }
            return true;
        }
        return false;
    }

    public final boolean hasNoItems() {
        return warnIfEmpty(true);
    }

    public abstract void onItemChosen(String item);

    public final void openSelected() {
        onItemChosen(getSelectedItem());
    }

    /**
     * Returns null after the empty-list alert; otherwise shows the busy alert and returns the name
     * at the selected row.
     */
    public final String getSelectedItem() {
        if (hasNoItems()) {
            return null;
        }
        showBusy();

        int index = getSelectedIndex();
        return ((String)items.elementAt(index));
    }

    public final void startDelete() {
        if (hasNoItems()) {
            return;
        }

        Thread rt = new Thread() {
            public final void run() {
                deleteSelected();
            }
        };
        rt.start();
    }

    /**
     * Deletes the record from the alternate store, then the main store, each only if present, and
     * removes the row. A failure is ignored; the stores are closed and the list reloaded either
     * way.
     */
    public final void deleteSelected() {
        int index = getSelectedIndex();
        String recordName = (String)items.elementAt(index);

        try {
            openStores();
            if (altStore.exists(recordName)) {
                altStore.deleteFile(recordName);
            }
            if (store.exists(recordName)) {
                store.deleteFile(recordName);
            }
            delete(index);
        } catch (Exception ioe) {
        }
        closeStores();

        try {
            //--- Now reload the file list
            show();
        } catch (Exception ioe) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    /**
     * Releases the stores and empties the list. returnScreen is cleared, so showFrom must set it
     * again before the next use.
     */
    public final void cancel() {
        closeStores();
        clearList();
        items = new Vector();
        Display.getDisplay(midlet).setCurrent(returnScreen);
        returnScreen = null;
    }

    public final void clearList() {
        while (this.size() > 0) {
            this.delete(0);
        }
    }

    public final void showBusy() {
        ZalvoRiaMidlet.alertManager.show(UiStrings.info, UiStrings.pleaseWait, AlertType.INFO,
                                  midlet, returnScreen);
    }

    /**
     * Hook called with each record's bytes during reload; the default does nothing. Exceptions it
     * throws skip only that record, whose name is then dropped from items.
     */
    public void onItemLoaded(byte[] data) throws Exception {
    }

    public final void reload() throws Exception {
        closeStores();

        store = new RmsFileStore(storeName);
        store.open();

        // items is the store's own fileNames vector, so removals below change that vector too.
        items = store.fileNames;

        if (items != null) {
            // After a removal the index steps back so the element that shifts into its place is
            // still read; e.g. dropping index 2 makes the next pass read the new index 2.
            for (int i = 0; i < items.size(); i++) {
                String fileName;
                if ((fileName = (String)items.elementAt(i)) != null) {
                    try {
                        byte[] data = store.readFile(fileName);
                        if (data != null) {
                            onItemLoaded(data);
                        }
                    } catch (Exception ex) {
                        // a record without a row loses its name too, so rows and names stay aligned
                        items.removeElementAt(i--);
                    }
                }
            }
        }

        // The store is closed after reading; items keeps the names for selection and deletion.
        closeStores();
    }
}
