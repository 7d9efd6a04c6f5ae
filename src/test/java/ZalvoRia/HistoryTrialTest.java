/*
 * Drives one run of the MIDlet through the trial screen, the licence-key form, the trial message
 * count and the chat history. The steps run in name order and share the home directory, bob, his
 * chat line and alice's chat canvas. The licence check is routed through the HTTP proxy setting to
 * the test HTTP server, which refuses every key. The trial count starts at 50 and drops by one per
 * sent message. step6 runs main in a second process on the same home to prove the saved history
 * and count survive a restart.
 */
package ZalvoRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatCanvas;
import unnamed.Connection;
import unnamed.ConversationScreen;
import unnamed.RmsFileStore;
import unnamed.Smileys;

/**
 * The licence check and the trial count, and the chat history, in one run of
 * the MIDlet against the stand-in, whose licence answer is a refusal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTrialTest {

    /**
     * Kept so step6 can restart the MIDlet on the same storage.
     */
    static File home;
    static Buddy bob;
    static Buddy.Line bobChat;
    static ChatCanvas chat;

    @BeforeClass
    public static void start() throws Exception {
        Buddy.startServers();
        home = Phone.newHome();
        Phone.start(home);
        // Bob is online before alice signs in in step4.
        bob = Buddy.signIn("bob");
    }

    static Displayable trialScreen() {
        return Phone.waitForScreen("Trial period.");
    }

    @Test
    public void step1TheTrialScreenAndTheKeyForm() {
        Phone.press("Register");
        // A fresh home starts with 50 trial messages.
        assertTrue(Phone.describe(trialScreen()).contains("Number of trial messages left: 50"));
        for (String command : new String[] {"Register", "Ignore", "Edit account", "Server settings"}) {
            assertNotNull(command, Phone.command(Phone.current(), command));
        }
        Phone.press("Ignore");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);

        Phone.press("Register");
        trialScreen();
        Phone.press("Register");
        Phone.waitForScreen("Type in your messenger login");
        Phone.type("User name", "alice@example.com");
        Phone.type("Password", "alicepw");
        Phone.press("Save");
        // the account form returns to whichever of the two was showing when it opened
        Phone.waitFor("the key form or the trial screen", () -> Phone.describe(Phone.current()).contains("license key")
                || Phone.describe(Phone.current()).contains("Trial period."));
        if (Phone.describe(Phone.current()).contains("Trial period.")) {
            // The trial screen's Register leads on to the key form.
            Phone.press("Register");
        }
        Phone.waitForScreen("Enter your license key");
        Phone.press("Back");
        trialScreen();
    }

    @Test
    public void step2ARefusedKeyEndsInTheErrorAlert() throws Exception {
        Phone.press("Server settings");
        // Choice 2 takes the custom proxy address typed next, here the test HTTP port, which
        // carries the key check.
        Phone.pick("Use HTTP proxy", 2);
        Phone.type("Custom HTTP proxy Address", "127.0.0.1:" + Buddy.httpPort);
        Phone.press("Save");
        trialScreen();
        Phone.press("Register");
        Phone.type("Enter your license key", "1234-5678");
        Phone.press("Register");
        assertEquals("Error\nInvalid license key!\n\n004 licence key refused\n",
                Phone.describe(Phone.waitForScreen("004 licence key refused")));
        Phone.press("Back");
        // Back returns to the key form, with the typed key still in it.
        Phone.waitForScreen("Enter your license key: 1234-5678");
        assertFalse(Connection.isRegistered());
    }

    @Test
    public void step3CancelWhileRegisteringReturnsToTheTrialScreen() throws Exception {
        // The socket is never accepted, so the connection gets no reply and "Connecting ..." stays
        // until Cancel; the try block closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            ZalvoRiaMidlet.proxyAddress = "127.0.0.1:" + silent.getLocalPort();
            Phone.press("Register");
            Phone.waitForScreen("Connecting ...");
            Phone.press("Cancel");
            trialScreen();
        }
        Phone.press("Ignore");
    }

    @Test
    public void step4EachSentMessageTakesATrialMessageOff() throws Exception {
        Phone.setUp("alice@example.com", "alicepw");
        Phone.choose("Settings");
        Phone.choose("General settings");
        Phone.pick("Use Session message", 0);
        // The session message is appended to the trial notice line, as step4's assertion shows.
        Phone.type("Session message", "on the bus");
        Phone.press("Save");
        Phone.press("Back");
        Phone.signIn();
        Phone.choose("Bob B");
        Phone.waitFor("a chat", () -> Phone.current() instanceof ChatCanvas);
        chat = (ChatCanvas) Phone.current();
        // Sent before bob answers, so it waits for the switchboard.
        Phone.say("hi bob");
        bobChat = bob.answer();
        assertEquals("hi bob", bobChat.heard());
        assertEquals("Running trial version of Parlomo http://www.parlomo.example on the bus", bobChat.heard());
        Phone.say("(K) for you");
        assertEquals("(K) for you", bobChat.heard());
        // Two messages were sent, so the count goes from 50 to 48.
        Phone.waitFor("48 trial messages left", () -> ZalvoRiaMidlet.updater.trialCount == 48);
    }

    /**
     * An empty count saves every row, and "2" saves only the last two, as step5 and step6 show.
     */
    static void saveChat(String lines) throws InterruptedException {
        Phone.press("Save chat");
        Phone.type("Number of lines to save:", lines);
        Phone.press("Save chat");
        Phone.waitFor("the chat", () -> Phone.current() == chat);
        Thread.sleep(1000);
    }

    static String historyRow() {
        // Waits for exactly one entry; step6's second save must replace the first, not add a
        // second.
        Phone.waitFor("the history list", () -> Phone.current() == ZalvoRiaMidlet.historyView
                && ZalvoRiaMidlet.historyView.size() == 1);
        return ZalvoRiaMidlet.historyView.getString(0);
    }

    @Test
    public void step5SaveAChatAndOpenItFromTheHistory() throws Exception {
        saveChat("");
        Phone.press("Chat history");
        String row = historyRow();
        assertTrue(row, row.startsWith("bob@example.com "));
        Phone.press("Open");
        Phone.waitFor("the transcript", () -> Phone.current() instanceof ConversationScreen);
        ConversationScreen transcript = (ConversationScreen) Phone.current();
        assertEquals("bob@example.com ->Chat saved at: " + row.substring(16) + " -> New conversation window opened"
                + "Alice A> hi bobAlice A> (K) for you", ChatTest.log(transcript));
        assertTrue(((java.util.Vector) transcript.content.lines.lastElement()).contains(Smileys.getImage("(K)")));
        // The transcript offers a single command, Back.
        assertEquals(1, Phone.commands(transcript).size());
        Phone.press("Back");
        Phone.waitFor("the history list", () -> Phone.current() == ZalvoRiaMidlet.historyView);
        Phone.press("Back");
        Phone.waitFor("the chat", () -> Phone.current() == chat);
    }

    @Test
    public void step6SavingAgainKeepsTheLastLinesAndOutlivesARestart() throws Exception {
        saveChat("2");
        String out = Phone.restart(HistoryTrialTest.class, home);
        // Output printed by main in the second process.
        assertTrue(out, out.contains("history bob@example.com "));
        // Only the last two message rows remain; the "New conversation window opened" row is gone.
        assertTrue(out, out.contains("transcript  Alice A> hi bobAlice A> (K) for you\n"));
        assertTrue(out, out.contains("Number of trial messages left: 48"));
    }

    /** The second run: prints the history and the trial count it finds. */
    public static void main(String[] args) throws Exception {
        Phone.start(new File(args[0]));
        Phone.choose("Chat history");
        System.out.println("history " + historyRow());
        Phone.press("Open");
        Phone.waitFor("the transcript", () -> Phone.current() instanceof ConversationScreen);
        String transcript = ChatTest.log((ChatCanvas) Phone.current());
        // The search starts at index 40, past the header row and its timestamp, and finds the
        // space before "Alice A> hi bob".
        System.out.println("transcript " + transcript.substring(transcript.indexOf(' ', 40)));
        Phone.press("Back");
        Phone.waitFor("the history list", () -> Phone.current() == ZalvoRiaMidlet.historyView);
        Phone.press("Back");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
        Phone.press("Register");
        // The trial screen text carries the count that survived the restart.
        System.out.println(Phone.describe(trialScreen()));
        System.exit(0);
    }

    @Test
    public void step7DeleteFromTheHistoryOfTheContactList() throws Exception {
        Phone.press("Back");
        Phone.press("Contacts");
        Phone.press("Chat history");
        historyRow();
        // The list's items hold each entry's record key, used below to check both stores.
        String key = (String) ZalvoRiaMidlet.historyView.items.elementAt(0);
        Phone.press("Delete");
        Phone.waitFor("an empty list", () -> Phone.current() == ZalvoRiaMidlet.historyView
                && ZalvoRiaMidlet.historyView.size() == 0);
        Phone.press("Open");
        Phone.waitForScreen("List is empty.");
        for (String name : new String[] {"hc_index_store", "hc_content_store"}) {
            RmsFileStore store = new RmsFileStore(name);
            store.open();
            // Deleting the entry removes its key from the index store and the content store.
            assertFalse(name, store.exists(key));
            store.closeAndReset();
        }
        Phone.press("Back");
        Phone.press("Back");
        Phone.waitFor("the contact list", () -> Phone.current() == Phone.midlet.contactListScreen.contactList);
    }

    @Test
    public void step8TheLastTrialMessageEndsTheChatsAndTheConnection() throws Exception {
        // Set to 1 so the next message sent is the last trial message.
        ZalvoRiaMidlet.updater.setTrialCount(1);
        Phone.choose("Bob B");
        Phone.waitFor("the chat", () -> Phone.current() == chat);
        Phone.say("bye");
        Displayable expired = Phone.waitForScreen("Trial period expired.");
        assertNotNull(Phone.command(expired, "Exit"));
        // The expired screen offers Exit but no longer Ignore.
        assertNull(Phone.command(expired, "Ignore"));
        // Running out closes the chat (BYE), signs out (FLN), stops keep-alive and clears every
        // chat.
        bobChat.expect("BYE alice@example.com");
        bob.ns.expect("FLN alice@example.com");
        assertFalse(ZalvoRiaMidlet.isKeepAlive());
        assertFalse(Phone.midlet.contactListScreen.isConnected());
        assertEquals(0, Phone.midlet.contactListScreen.session.chats.size());
    }
}
