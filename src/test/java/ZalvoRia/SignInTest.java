/*
 * Signs a user in to local servers from MessengerStandIn and walks the MIDlet through one session,
 * driving its screens through Phone and a second account through Buddy. JUnit runs the steps in
 * name order, and each step starts from the screen, settings and server state the step before it
 * left, so they cannot run alone or in another order. Status lines are caught by swapping the
 * static StatusNotifier listener. The contacts list is captured in step03 and read by every later
 * step.
 */
package ZalvoRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MessengerStandIn;
import unnamed.MsnManager;
import unnamed.PresenceStatus;
import unnamed.RegisterListener;
import unnamed.StatusNotifier;

/**
 * Sign-in, the contact list and its presence, adding, removing and blocking contacts, and sign
 * out, against the stand-in servers, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    /**
     * Shared by all steps: the servers, bob's session, and the contact list screen found in step03
     * (null until then).
     */
    static MessengerStandIn servers;
    static Buddy bob;
    static List contacts;

    @BeforeClass
    public static void start() throws Exception {
        // The servers must be listening before the MIDlet starts and before any account signs in.
        servers = Buddy.startServers();
        Phone.start(Phone.newHome());
        // Bob is online before alice signs in, so her list shows him online from the start.
        bob = Buddy.signIn("bob");
    }

    /**
     * Waits for the error dialog, answers No, and expects the main menu, not a retry.
     */
    static void backToMenuFromError(String error) {
        Phone.waitForScreen(error);
        Phone.press("No");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
    }

    @Test
    public void step01WrongPasswordOrNoServerEndInTheErrorDialog() {
        // a wrong password that begins with the right one: its "&" and "#" must reach the gateway
        Phone.setUp("alice@example.com", "alicepw&#");
        Phone.choose("Sign in");
        // The error text comes from the server's reply, so the password got as far as being
        // checked.
        backToMenuFromError("Login failed:ERR wrong user name or password");

        Phone.setUp("alice@example.com", "alicepw");
        Phone.choose("Settings");
        Phone.choose("Server settings");
        // Only the port changes; the host is still the one setUp wrote, so the connection itself
        // fails.
        Phone.type("Dispatch server Port", "1");
        Phone.press("Save");
        Phone.press("Back");
        Phone.choose("Sign in");
        backToMenuFromError("Network Error");
    }

    @Test
    public void step02CancelOnTheConnectingScreenReturnsToTheMenu() {
        // setUp writes the right port again, undoing the bad one from step01.
        Phone.setUp("alice@example.com", "alicepw");
        Phone.choose("Sign in");
        Phone.waitForScreen("Getting contacts");
        Phone.press("Cancel");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
        // Cancelling must also drop the connection, not only change the screen.
        assertFalse(Phone.midlet.contactListScreen.isConnected());
    }

    /** Records each status line as the connecting screen shows it. */
    static StringBuffer recordStatusLines() {
        StringBuffer lines = new StringBuffer();
        // Replaces the static listener: each status is passed on to the contact list screen, then
        // item 3 of the connecting screen is read back and appended with a '|' after it.
        StatusNotifier.listener = new RegisterListener() {
            public void onCancel() {
            }

            public void onStatus(String s) {
                Phone.midlet.contactListScreen.onStatus(s);
                lines.append(((StringItem) Phone.midlet.contactListScreen.statusScreen.get(3)).getText()).append('|');
            }
        };
        return lines;
    }

    @Test
    public void step03SignInShowsTheContacts() {
        StringBuffer lines = recordStatusLines();
        String seen = Phone.signIn();
        assertTrue(seen, seen.contains("Signing in\nHelp available on"));
        // The last two recorded lines are the presence server line and then an empty one.
        assertTrue(lines.toString().endsWith("Server: Presence server||"));
        contacts = Phone.midlet.contactListScreen.contactList;
        // The title comes first, then bob online above carol offline.
        assertEquals("Parlomo\nBob B\nCarol C\n", Phone.describe(contacts));
        assertSame(PresenceStatus.getIcon("NLN"), contacts.getImage(0));
        assertSame(PresenceStatus.getIcon("FLN"), contacts.getImage(1));
        // The referral from the XFR reply is kept for the next sign-in.
        assertEquals("the next sign-in goes to the referred server", "127.0.0.2", MsnManager.serverHost);
    }

    @Test
    public void step04ContactsMoveWithTheirPresenceAndShowNewNames() throws Exception {
        Buddy carol = Buddy.signIn("carol");
        // Carol coming online moves her above bob.
        Phone.waitFor("carol on top", () -> contacts.getString(0).equals("Carol C"));
        assertSame(PresenceStatus.getIcon("NLN"), contacts.getImage(0));
        carol.ns.command("REA", "carol@example.com Caro");
        Phone.waitFor("carol's new name", () -> contacts.getString(0).equals("Caro"));
        bob.ns.command("CHG", "AWY");
        // Bob keeps his place below carol; only his icon changes.
        Phone.waitFor("bob away", () -> contacts.getImage(1) == PresenceStatus.getIcon("AWY"));
        carol.ns.close();
        // Once offline, carol drops below bob, who is still away.
        Phone.waitFor("carol at the bottom", () -> contacts.getString(1).equals("Caro"));
        assertSame(PresenceStatus.getIcon("FLN"), contacts.getImage(1));
        bob.ns.command("CHG", "NLN");
        // Back online, bob is above carol again.
        Phone.waitFor("bob online", () -> contacts.getImage(0) == PresenceStatus.getIcon("NLN"));
    }

    @Test
    public void step05ContactProfile() {
        // Index 0 is bob after the last reorder in step04.
        contacts.setSelectedIndex(0, true);
        Phone.press("Contact profile");
        assertEquals("Contact profile\nContact profile:\nUser name: bob@example.com\nFriendly Name: Bob B\nStatus: Online\n",
                Phone.describe(Phone.waitForScreen("Friendly Name")));
        Phone.press("Back");
    }

    @Test
    public void step06MyPresenceReachesTheOtherAccount() throws Exception {
        Phone.press("My presence");
        Phone.waitForScreen("Your current status is: Online");
        ChoiceGroup statuses = (ChoiceGroup) Phone.field("Please select");
        assertEquals(7, statuses.size());
        // Busy is found by its label, not by its position among the seven.
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.getString(i).equals("Busy")) {
                statuses.setSelectedIndex(i, true);
            }
        }
        Phone.press("Ok");
        // Bob's session must receive alice's new status from the server.
        bob.ns.expect("NLN BSY alice@example.com");
        Phone.press("My presence");
        Phone.waitForScreen("Your current status is: Busy");
        Phone.press("Cancel");
    }

    @Test
    public void step07AddAndRemoveAContact() {
        Phone.press("Add/Remove contact");
        Phone.choose("Add a contact");
        // An empty login is refused before anything is sent.
        Phone.type("Enter contact's messenger login ID", "");
        Phone.press("Ok");
        Phone.waitForScreen("Please complete all fields!");
        Phone.press("Ok");
        Phone.type("Enter contact's messenger login ID", "dave@example.com");
        Phone.press("Ok");
        Phone.waitForScreen("Request sent to server!");
        Phone.press("Ok");
        // Dave has no friendly name yet, so his login is shown as the third row.
        Phone.waitFor("dave listed", () -> contacts.size() == 3 && contacts.getString(2).equals("dave@example.com"));

        contacts.setSelectedIndex(2, true);
        Phone.press("Add/Remove contact");
        Phone.choose("Remove a contact");
        // The remove form is filled in with the selected contact's login.
        assertEquals("dave@example.com", Phone.value("Enter contact's messenger login ID"));
        Phone.press("Ok");
        Phone.waitFor("dave gone", () -> contacts.size() == 2);
        Phone.press("Ok");
    }

    @Test
    public void step08BlockAndUnblock() throws Exception {
        contacts.setSelectedIndex(0, true);
        Phone.press("Block/Unblock");
        Phone.waitForScreen("This contact is currently: Not-blocked");
        Phone.press("Yes");
        // Blocking makes alice appear offline to bob.
        bob.ns.expect("FLN alice@example.com");
        Phone.waitFor("the blocked icon", () -> contacts.getImage(0) == PresenceStatus.getIcon("BLK_ON"));

        Phone.press("Block/Unblock");
        Phone.waitForScreen("This contact is currently: Blocked");
        Phone.press("Yes");
        // Unblocking shows bob alice's status again, still Busy from step06.
        bob.ns.expect("NLN BSY alice@example.com");
        Phone.waitFor("the online icon", () -> contacts.getImage(0) == PresenceStatus.getIcon("NLN"));
    }

    @Test
    public void step09AlertMeTogglesAndTheServerIsPingedAndChallenged() {
        Phone.press("Alert me");
        Phone.waitForScreen("Alert state is: On");
        // The alert screen returns to the contact list without a key press.
        Phone.waitFor("the contact list", () -> Phone.current() == contacts);
        Phone.press("Alert me");
        Phone.waitForScreen("Alert state is: Off");
        // By this point the server has sent at least one challenge and alice has answered it.
        assertTrue(servers.counts.get("QRY alice@example.com") >= 1);
        Phone.waitFor("a ping", () -> servers.counts.containsKey("PNG alice@example.com"));
    }

    @Test
    public void step10SignOutAndSignInStraightToTheReferredServer() throws Exception {
        // The alert from step09 may still be showing.
        Phone.waitFor("the contact list", () -> Phone.current() == contacts);
        Phone.press("Sign out");
        Phone.waitForScreen("Sign out from the server ?");
        Phone.press("Yes");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
        bob.ns.expect("FLN alice@example.com");
        assertFalse(Phone.midlet.contactListScreen.isConnected());

        StringBuffer lines = recordStatusLines();
        Phone.signIn();
        // With the referred host remembered, this sign-in shows only the presence server step.
        assertEquals("Server: Presence server||", lines.toString());
    }

    @Test
    public void step11AServerCloseIsReportedAndReconnected() {
        // The server closes alice's connection on its side.
        servers.kick("alice@example.com");
        Phone.waitForScreen("Connection lost");
        // The keep-alive tick is called directly to start the reconnect without waiting for a
        // timer.
        Phone.midlet.onKeepAliveTick();
        Phone.waitFor("the contact list", 100, () -> Phone.current() == contacts);
    }

    @Test
    public void step12SignInElsewhereEndsThisOneForGood() throws Exception {
        // A second session for alice on the servers ends the one in the MIDlet.
        Buddy.signIn("alice");
        Phone.waitForScreen("You signed in from another location");
        Phone.midlet.onKeepAliveTick();
        Thread.sleep(1000);
        // After that kind of ending, the keep-alive tick must not start a new connection, and the
        // message stays shown.
        assertFalse(Phone.midlet.contactListScreen.connecting);
        assertTrue(Phone.describe(Phone.current()).contains("You signed in from another location"));
    }
}
