package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Manages saved quick-text snippets. They are stored in a record store; the list and their record
 * ids are held in static, index-aligned structures shared by every instance.
 */
public final class TextThemeList implements CommandListener {

    public static ZalvoRiaMidlet midlet = null;
    public static List themeList = new List(UiStrings.quickText, List.IMPLICIT);
    public static Vector recordIds = new Vector();
    public static Form themeForm = new Form(UiStrings.info);
    public static TextBox themeInput =
        new TextBox(
            UiStrings.addQuickText,
            "",
            1024,
            TextField.ANY);
    public static Command selectCommand =
        new Command(
            UiStrings.select,
            Command.ITEM,
            1);
    public static Command addCommand =
        new Command(
            UiStrings.add,
            Command.ITEM,
            2);
    public static Command deleteCommand =
        new Command(
            UiStrings.remove,
            Command.ITEM,
            3);
    public static Command backCommand =
        new Command(
            UiStrings.cancel,
            Command.CANCEL,
            4);

    static {
        themeList.addCommand(selectCommand);
        themeList.addCommand(addCommand);
        themeList.addCommand(deleteCommand);
        themeList.addCommand(backCommand);
        themeForm.append(UiStrings.pleaseWait);
        themeInput.addCommand(addCommand);
        themeInput.addCommand(backCommand);
    }

    public TextThemeList(ZalvoRiaMidlet midlet) {
        // The first midlet passed in is kept; later constructors do not replace it.
        if (TextThemeList.midlet == null) {
            TextThemeList.midlet = midlet;
        }
        // Every construction reloads the list from storage.
        loadThemes();
        themeInput.setCommandListener(this);
    }

    public static String getSelectedText() {
        if (themeList.size() <= 0) return "";
        return themeList.getString(themeList.getSelectedIndex());
    }

    /**
     * Rebuilds the list from the record store. When showWait is true, the wait form is shown
     * meanwhile and the previous screen is restored afterwards.
     */
    private static void reload(boolean showWait) {
        Displayable prevScreen = Display.getDisplay(midlet).getCurrent();
        if (showWait) {
            Display.getDisplay(midlet).setCurrent(themeForm);
        }
        clearList();

        try {
            RecordStore store =
                RecordStore.openRecordStore("text_themes_store", true);
            // An empty store is seeded with ":)", so the list is never empty after a successful
            // load.
            if (store.getNumRecords() <= 0) {
                String defaultTheme = ":)";
                byte[] data = defaultTheme.getBytes();
                store.addRecord(data, 0, data.length);
            }

            RecordEnumeration iter = null;
            if ((iter = store.enumerateRecords(null, null, true)) != null
                && iter.numRecords() > 0) {
                byte[] data = null;
                int recId = -1;
                while (iter.hasNextElement()) {
                    recId = iter.nextRecordId();
                    data = store.getRecord(recId);
                    themeList.append(new String(data), null);
                    // The record id is kept at the same index as the row, so deleteTheme can
                    // remove the right record.
                    recordIds.addElement(new Integer(recId));
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Selects the first entry so getSelectedText has a defined choice.
        if (themeList.size() > 0) {
            themeList.setSelectedIndex(0, true);
        }

        if (showWait) {
            Display.getDisplay(midlet).setCurrent(prevScreen);
        }
    }

    private static void loadThemes() {
        reload(false);
    }

    public final void commandAction(Command c,
                                    Displayable d) {
        if (d == themeInput) {
            if (c == addCommand) {
                onSubmit();
            } else if (c == backCommand) {
                Display.getDisplay(midlet).setCurrent(themeList);
            }
        }
    }

    private static void clearList() {
        while (themeList.size() > 0) {
            themeList.delete(themeList.size() - 1);
        }
        // Ids are cleared along with the rows to keep both aligned.
        recordIds.removeAllElements();
    }

    public static void showAddDialog() {
        themeInput.setString("");
        Display.getDisplay(midlet).setCurrent(themeInput);
    }

    private void onSubmit() {
        saveTheme();
    }

    private static void saveTheme() {
        String theme = themeInput.getString();
        // Empty input is ignored and the text box stays shown.
        if (theme == null || theme.length() <= 0) return;

        Display.getDisplay(midlet).setCurrent(themeForm);

        try {
            RecordStore store =
                RecordStore.openRecordStore("text_themes_store", true);
            byte[] data = theme.getBytes();
            int recId = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            // The id and the row are appended only after the record is written, so a failed write
            // adds neither.
            recordIds.addElement(new Integer(recId));
            themeList.append(theme, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display.getDisplay(midlet).setCurrent(themeList);
    }

    public static void deleteTheme() {
        if (themeList.size() <= 0) return;
        int idx = themeList.getSelectedIndex();
        if (idx < 0 || idx >= recordIds.size()) return;

        Display.getDisplay(midlet).setCurrent(themeForm);

        int recId = ((Integer)recordIds.elementAt(idx)).intValue();
        // The row and id are removed before the store delete, so on a storage failure the entry
        // disappears from the list anyway.
        themeList.delete(idx);
        recordIds.removeElementAt(idx);
        try {
            RecordStore store =
                RecordStore.openRecordStore("text_themes_store", true);
            store.deleteRecord(recId);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display.getDisplay(midlet).setCurrent(themeList);
    }
}
