package ZalvoRia;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and acts on it as a user does: reads the
 * current screen and fires the commands it shows.
 */
public final class Phone {

    public static ZalvoRiaMidlet midlet;

    /**
     * Starts the MIDlet with its RMS in files under the given home folder, and leaves the account
     * form that a start without a saved account shows for the main menu.
     */
    public static void start(File home) throws Exception {
        // user.home must be set before Headless.main, because the file RMS keeps its record stores
        // under it; a new folder per run gives a start with no saved account.
        System.setProperty("user.home", home.getAbsolutePath());
        // The MIDlet is loaded through the system class loader so that ZalvoRiaMidlet.instance,
        // read below, is the same static field that the running MIDlet sets.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "ZalvoRia.ZalvoRiaMidlet"});
        // Headless.main returns before the MIDlet has shown anything, so this polls. The expected
        // first screen depends on whether credentials were saved.
        waitFor("the first screen", () -> ZalvoRiaMidlet.instance != null && current()
                == (ZalvoRiaMidlet.isCredentialsMissing() ? ZalvoRiaMidlet.instance.accountForm : ZalvoRiaMidlet.instance.mainMenu));
        midlet = ZalvoRiaMidlet.instance;
        // Only a start without a saved account shows the account form. With saved credentials the
        // main menu comes up directly.
        if (current() == midlet.accountForm) {
            press("Cancel");
        }
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }

    /**
     * Runs main's class in a new JVM on the same home, as a restart of the MIDlet, and returns what
     * it printed once it ended.
     */
    public static String restart(Class<?> main, File home) throws Exception {
        // Output goes to a file rather than a pipe, so a chatty child can never block on a full
        // pipe that nobody reads.
        File out = File.createTempFile("restart", ".txt");
        // Same JVM and class path as this run. The home folder is the child's only argument, so
        // main must take it from args[0].
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName(), home.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // The child is killed even when it did not end, so a hung run does not outlive the test.
        // Its partial output then goes into the failure.
        p.destroy();
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        if (!ended) {
            throw new AssertionError("the second run did not end:\n" + printed);
        }
        return printed;
    }

    public static File newHome() throws Exception {
        return Files.createTempDirectory("phone").toFile();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(ZalvoRiaMidlet.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 60, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // The multiplication is done in long, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that holds on the last
            // poll still passes. The failure names the screen shown at that moment.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing "
                        + describe(current()));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a screen whose title and text contain the given words is shown. */
    public static Displayable waitForScreen(String words) {
        // The match runs on describe's output, so the words may span a line break, as in "Signing
        // in\nHelp available on".
        waitFor("a screen with '" + words + "'", () -> describe(current()).contains(words));
        return current();
    }

    /** The commands a screen shows. */
    public static Vector commands(Displayable d) {
        try {
            // getCommands is not public, so it is reached by reflection. Any failure there becomes
            // a test failure.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Labels must match exactly and the first match wins. Returns null when the screen has no such
     * command.
     */
    public static Command command(Displayable d, String label) {
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Fires the command with this label on the current screen. */
    public static void press(String label) {
        // Screens change on the MIDlet's own threads, so this waits for the command to appear
        // before firing it through the display, as a key press would.
        waitFor("a command '" + label + "'", () -> command(current(), label) != null);
        Displayable d = current();
        display().commandAction(command(d, label), d);
    }

    /** Selects the row with this text on the current list and fires its select command. */
    public static void choose(String row) {
        waitFor("a row '" + row + "'", () -> row(row) >= 0);
        List list = (List) current();
        // Selecting the row and then sending SELECT_COMMAND follows the same path as a user
        // picking a row on an implicit list.
        list.setSelectedIndex(row(row), true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Index of the row with this text on the current list, or -1. */
    public static int row(String row) {
        if (current() instanceof List) {
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                // Row text is trimmed before comparing, so padding around a row does not stop a
                // match.
                if (list.getString(i).trim().equals(row)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The field with this label on the current form. */
    public static Item field(String label) {
        waitFor("a field '" + label + "'", () -> findField(label) != null);
        return findField(label);
    }

    static Item findField(String label) {
        if (current() instanceof Form) {
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++) {
                // Item labels may be null, so the comparison starts from the given label.
                if (label.equals(form.get(i).getLabel())) {
                    return form.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the labelled item is not a TextField. pick has the same rule
     * for ChoiceGroup.
     */
    public static void type(String label, String text) {
        ((TextField) field(label)).setString(text);
    }

    public static void pick(String label, int index) {
        ((ChoiceGroup) field(label)).setSelectedIndex(index, true);
    }

    public static String value(String label) {
        return ((TextField) field(label)).getString();
    }

    /** Saves the account and points the server settings at the stand-in, through their forms. */
    public static void setUp(String login, String password) {
        choose("Edit account");
        waitForScreen("Type in your messenger login");
        type("User name", login);
        type("Password", password);
        press("Save");
        choose("Settings");
        choose("Server settings");
        waitForScreen("Load default");
        // Points the sign-in at the local servers on Buddy's ports, with the proxy given as
        // host:port.
        type("Dispatch server Address", "127.0.0.1");
        type("Dispatch server Port", Integer.toString(Buddy.port));
        pick("Use HTTP proxy", 2);
        type("Custom HTTP proxy Address", "127.0.0.1:" + Buddy.httpPort);
        press("Save");
        press("Back");
        // Back from the server settings must land on the main menu. The next step relies on that.
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }

    /** Signs in from the main menu, waits for the contact list and returns what was shown meanwhile. */
    public static String signIn() {
        choose("Sign in");
        StringBuffer seen = new StringBuffer();
        // up to a minute: each of its three waits may miss the reply that ends it early
        waitFor("the contact list", 100, () -> {
            // Each distinct screen is recorded once, however many 50 ms polls see it, so brief
            // screens such as alerts are not lost. A description already contained in what was
            // seen is not added again.
            String now = describe(current());
            if (seen.indexOf(now) < 0) {
                seen.append(now);
            }
            return current() == midlet.contactListScreen.contactList;
        });
        return seen.toString();
    }

    /** Composes a chat message on the current chat screen and sends it. */
    public static void say(String text) {
        press("Compose");
        waitFor("the message box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
        press("Send");
    }

    /** Title, text and rows of a screen, one per line. */
    public static String describe(Displayable d) {
        // Nothing may be shown yet, for example during start, and timeout messages still need a
        // description.
        if (d == null) {
            return "nothing";
        }
        // A missing title prints as "null". Items other than StringItem and TextField, such as
        // choice groups, are left out.
        StringBuffer sb = new StringBuffer(String.valueOf(d.getTitle())).append('\n');
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText()).append('\n');
                } else if (item instanceof TextField) {
                    sb.append(item.getLabel()).append(": ").append(((TextField) item).getString()).append('\n');
                }
            }
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.getString(i)).append('\n');
            }
        } else if (d instanceof Alert) {
            sb.append(((Alert) d).getString()).append('\n');
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString()).append('\n');
        }
        return sb.toString();
    }
}
