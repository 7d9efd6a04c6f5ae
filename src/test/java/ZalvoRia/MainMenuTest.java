/*
 * Drives one run of the MIDlet without any server, through the main menu, the account form, the
 * server and general settings forms, About, Exit and the empty chat history. The steps run in name
 * order and share one fresh home directory. In step7, Phone.restart runs main in a second process
 * on that home. main prints what the forms show, and the test checks those lines to prove that
 * saved values survived the restart and that Exit then Yes ends the MIDlet.
 */
package ZalvoRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.MsnManager;

/**
 * The main menu and the screens it opens without a server, in one run of
 * the MIDlet, and what it saved in a second run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Shared with the second process so it reads the settings saved here.
     */
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Phone.newHome();
        Phone.start(home);
    }

    @Test
    public void step1StartShowsTheMainMenu() {
        assertEquals("Parlomo\nSign in\nChat history\nEdit account\nSettings\nAbout\n",
                Phone.describe(Phone.current()));
        assertNotNull(Phone.command(Phone.current(), "Exit"));
        // Register is a command on the main menu, not one of its items.
        assertNotNull(Phone.command(Phone.current(), "Register"));
    }

    @Test
    public void step2SignInWithoutAccountOpensTheAccountForm() {
        Phone.choose("Sign in");
        // With no saved account, Sign in opens the empty account form.
        assertEquals("", Phone.value("User name"));
        Phone.press("Cancel");
        Phone.choose("Edit account");
        Phone.type("User name", "alice@example.com");
        Phone.type("Password", "secret");
        Phone.press("Cancel");
        Phone.choose("Edit account");
        // Cancel dropped the typed values.
        assertEquals("", Phone.value("User name"));
        Phone.type("User name", "alice@example.com");
        Phone.type("Password", "secret");
        Phone.press("Save");
        Phone.choose("Edit account");
        assertEquals("alice@example.com", Phone.value("User name"));
        assertEquals("secret", Phone.value("Password"));
        Phone.press("Cancel");
    }

    @Test
    public void step3ServerSettingsAreSavedAndRestored() {
        Phone.choose("Settings");
        Phone.choose("Server settings");
        // A fresh home shows the default dispatch server.
        assertEquals(MsnManager.DEFAULT_SERVER, Phone.value("Dispatch server Address"));
        Phone.type("Dispatch server Address", "127.0.0.1");
        Phone.type("Dispatch server Port", "4000");
        Phone.pick("Use HTTP proxy", 2);
        Phone.type("Custom HTTP proxy Address", "127.0.0.1:4001");
        Phone.pick("Use socket proxy ?", 1);
        Phone.type("Custom sock proxy address", "127.0.0.1");
        Phone.type("Custom sock proxy port", "4002");
        Phone.press("Save");
        Phone.choose("Server settings");
        assertEquals("4000", Phone.value("Dispatch server Port"));
        assertEquals("127.0.0.1:4001", Phone.value("Custom HTTP proxy Address"));
        assertEquals(1, ((ChoiceGroup) Phone.field("Use socket proxy ?")).getSelectedIndex());
        // With the socket proxy choice at 1, the typed sock address reads back empty.
        assertEquals("", Phone.value("Custom sock proxy address"));
        Phone.type("Dispatch server Port", "5000");
        Phone.press("Cancel");
        Phone.choose("Server settings");
        // Cancel discarded the 5000 typed above.
        assertEquals("4000", Phone.value("Dispatch server Port"));
        // Load default only fills the form; the Cancel that follows keeps 4000 and the proxy
        // address saved, as step7's output proves.
        Phone.press("Load default");
        assertEquals("1863", Phone.value("Dispatch server Port"));
        assertEquals("", Phone.value("Custom HTTP proxy Address"));
        Phone.press("Cancel");
        Phone.press("Back");
    }

    @Test
    public void step4GeneralSettingsAreSavedAndShownAgain() {
        Phone.choose("Settings");
        Phone.choose("General settings");
        Phone.pick("Sound", 1);
        Phone.pick("Automatic Reconnect ?", 1);
        Phone.pick("Full duplex networking ?", 1);
        Phone.pick("Use Session message", 0);
        Phone.type("Session message", "on the bus");
        Phone.press("Save");
        Phone.choose("General settings");
        assertEquals(1, ((ChoiceGroup) Phone.field("Sound")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) Phone.field("Automatic Reconnect ?")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) Phone.field("Full duplex networking ?")).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) Phone.field("Use Session message")).getSelectedIndex());
        assertEquals("on the bus", Phone.value("Session message"));
        Phone.press("Cancel");
        Phone.press("Back");
    }

    @Test
    public void step5AboutAndExit() {
        Phone.choose("About");
        // The About screen has an empty title; its text starts with the phone information.
        assertTrue(Phone.waitForScreen("[Phone information]").getTitle().isEmpty());
        assertTrue(Phone.describe(Phone.current()).contains("J2ME Standard Edition v2.1"));
        Phone.press("Back");
        Phone.press("Exit");
        // No closes the exit question and returns to the main menu.
        assertEquals("Exit\nExit application ?\n", Phone.describe(Phone.waitForScreen("Exit application")));
        Phone.press("No");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
    }

    @Test
    public void step6ChatHistoryIsEmptyAndBackReturns() {
        Phone.choose("Chat history");
        Phone.waitFor("the history list", () -> Phone.current() == ZalvoRiaMidlet.historyView);
        assertEquals(0, ZalvoRiaMidlet.historyView.size());
        Phone.press("Open");
        // Opening from an empty history shows an alert instead of a transcript.
        Phone.waitForScreen("List is empty.");
        Phone.press("Back");
        Phone.waitFor("the history list", () -> Phone.current() == ZalvoRiaMidlet.historyView);
        Phone.press("Back");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
    }

    @Test
    public void step7SavedSettingsOutliveARestartAndYesEndsTheMidlet() throws Exception {
        String out = Phone.restart(MainMenuTest.class, home);
        // Each line printed by main must appear in the output of the second process.
        assertTrue(out, out.contains("account alice@example.com secret"));
        assertTrue(out, out.contains("server 127.0.0.1 4000 2 127.0.0.1:4001"));
        assertTrue(out, out.contains("general 1 1 on the bus"));
        assertTrue(out, out.contains("ended"));
    }

    /** The second run: prints what the forms show, then exits through Exit and Yes. */
    public static void main(String[] args) throws Exception {
        Phone.start(new File(args[0]));
        Phone.choose("Edit account");
        System.out.println("account " + Phone.value("User name") + " " + Phone.value("Password"));
        Phone.press("Cancel");
        Phone.choose("Settings");
        Phone.choose("Server settings");
        System.out.println("server " + Phone.value("Dispatch server Address") + " " + Phone.value("Dispatch server Port")
                + " " + ((ChoiceGroup) Phone.field("Use HTTP proxy")).getSelectedIndex()
                + " " + Phone.value("Custom HTTP proxy Address"));
        Phone.press("Cancel");
        Phone.choose("General settings");
        // Prints the sound index, the reconnect index and the session message, for example "1 1 on
        // the bus".
        System.out.println("general " + ((ChoiceGroup) Phone.field("Sound")).getSelectedIndex()
                + " " + ((ChoiceGroup) Phone.field("Automatic Reconnect ?")).getSelectedIndex()
                + " " + Phone.value("Session message"));
        Phone.press("Cancel");
        Phone.press("Back");
        Phone.press("Exit");
        Phone.press("Yes");
        // The MIDlet has ended once MIDletBridge has no context left for it; then "ended" is
        // printed and the process exits.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
        System.out.println("ended");
        System.exit(0);
    }
}
