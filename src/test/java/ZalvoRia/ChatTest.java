/*
 * Drives one run of the MIDlet through chats with two other clients over the protocol. The steps
 * run in name order (NAME_ASCENDING) and share static state, so each step starts on the screen and
 * connections the previous one left: bob, carol, their switchboard lines, the chat canvas with bob
 * and the conversation list. start() brings up the servers and the phone, signs bob in before
 * alice, then signs alice in. log() flattens a chat's rows into one string, and waitForLog polls
 * that string for expected text such as "Alice A> firstAlice A> second".
 */
package ZalvoRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatCanvas;
import unnamed.ConversationList;
import unnamed.Smileys;
import unnamed.TextThemeList;

/**
 * Chats through the stand-in's switchboards, the other parties driven over the protocol, in one
 * run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Set by step1 and step2, then reused by every later step.
     */
    static Buddy bob, carol;
    static Buddy.Line bobChat, carolChat;
    static ChatCanvas chatWithBob;
    static ConversationList sessions;
    /**
     * Taken when bob's chat opens; step3 sleeps relative to it.
     */
    static long chatOpened;

    @BeforeClass
    public static void start() throws Exception {
        Buddy.startServers();
        Phone.start(Phone.newHome());
        // Bob is online before alice signs in, so step1 can choose "Bob B" and open a chat.
        bob = Buddy.signIn("bob");
        Phone.setUp("alice@example.com", "alicepw");
        Phone.signIn();
        // Captured once; later steps compare the current screen to this list by identity.
        sessions = Phone.midlet.contactListScreen.conversationList;
    }

    /** The chat log as text, its rows joined. */
    static String log(ChatCanvas chat) {
        // recent(listSize()) returns every row, with smiley images turned back into their codes.
        Vector rows = chat.content.recent(chat.content.listSize());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            sb.append(rows.elementAt(i)).append('|');
        }
        // Example: rows "a " and " b" give "a | b|", then "a  b", then "a b". The double-space
        // replace is a single pass, so three spaces become two.
        return sb.toString().replace("|", "").replace("  ", " ");
    }

    static void waitForLog(ChatCanvas chat, String text) {
        // The lambda rebuilds the log each time it is evaluated, so rows added while waiting are
        // seen.
        Phone.waitFor("'" + text + "' in the chat", () -> log(chat).contains(text));
    }

    static ChatCanvas chatShown() {
        Phone.waitFor("a chat", () -> Phone.current() instanceof ChatCanvas);
        return (ChatCanvas) Phone.current();
    }

    @Test
    public void step1SendAndReceive() throws Exception {
        // Carol has not signed in yet, so choosing her shows the offline alert instead of a chat.
        Phone.choose("Carol C");
        Phone.waitForScreen("This contact is Offline!");
        Phone.press("Back");

        Phone.choose("Bob B");
        chatWithBob = chatShown();
        chatOpened = System.currentTimeMillis();
        waitForLog(chatWithBob, "-> New conversation window opened");
        Phone.say("first");
        Phone.say("second");
        // Both messages were typed before bob answered, so they wait until the switchboard is
        // ready.
        assertFalse("the switchboard is not ready yet", chatWithBob.session.isReady());
        bobChat = bob.answer();
        assertEquals("first", bobChat.heard());
        assertEquals("second", bobChat.heard());
        // The queued messages arrive in order, followed by the trial notice line.
        assertEquals("Running trial version of Parlomo http://www.parlomo.example", bobChat.heard());
        bobChat.say("hello alice");
        waitForLog(chatWithBob, "Alice A> firstAlice A> secondBob B> hello alice");
    }

    @Test
    public void step2AChatTheOtherPartyStarts() throws Exception {
        carol = Buddy.signIn("carol");
        // Carol starts this chat herself, so alice gets a second, incoming conversation.
        carolChat = carol.call("alice@example.com");
        carolChat.say("hi from carol");
        Phone.waitFor("a second chat", () -> sessions.getItemCount() == 2);
        // The second entry's label ends with the caller's address.
        assertTrue(sessions.getString(1).endsWith(">carol@example.com"));
        ChatCanvas chat = (ChatCanvas) sessions.items.elementAt(1);
        waitForLog(chat, "Carol C> hi from carol");
        // The incoming chat becomes the current screen once its first message is logged.
        assertSame(chat, chatShown());
        Phone.say("hi carol");
        // Here the trial notice reaches carol before alice's first message, unlike step1's queued
        // messages.
        assertEquals("Running trial version of Parlomo http://www.parlomo.example", carolChat.heard());
        assertEquals("hi carol", carolChat.heard());
    }

    @Test
    public void step3Nudge() throws Exception {
        Phone.press("Back");
        Phone.choose(">bob@example.com");
        assertSame(chatWithBob, chatShown());
        // Example: 5000 ms after chatOpened this sleeps 16000 ms. Past 21000 ms, Math.max makes it
        // 0.
        Thread.sleep(Math.max(0, chatOpened + 21000 - System.currentTimeMillis()));
        Phone.press("Send nudge");
        // Bob receives the nudge as the text "(8)"; alice's log shows it as <<BUZZ>>.
        assertEquals("(8)", bobChat.heard());
        waitForLog(chatWithBob, "Alice A> <<BUZZ>>");
        Phone.press("Send nudge");
        // A second nudge straight after the first adds a "Please wait ..." row instead.
        waitForLog(chatWithBob, "Alice A> <<BUZZ>>Alice A> Please wait ...");
    }

    @Test
    public void step4Smileys() throws Exception {
        Phone.press("Compose");
        Phone.press("Smiley");
        Phone.choose(":D");
        Phone.waitFor("the smiley in the message box", () -> Phone.current() instanceof TextBox
                && ((TextBox) Phone.current()).getString().equals(" :D "));
        Phone.press("Send");
        assertEquals(":D", bobChat.heard());
        bobChat.say("love (L) you");
        waitForLog(chatWithBob, "Bob B> love (L) you");
        Vector rows = chatWithBob.content.lines;
        boolean drawn = false;
        for (int i = 0; i < rows.size(); i++) {
            // Each row is cast to Vector and searched for the same Image that Smileys.getImage
            // returns, so text rendering alone would fail this check.
            drawn |= ((Vector) rows.elementAt(i)).contains(Smileys.getImage("(L)"));
        }
        assertTrue("the smiley is drawn", drawn);
    }

    @Test
    public void step5QuickText() throws Exception {
        Phone.press("Compose");
        Phone.press("Quick text");
        Phone.press("Add");
        Phone.waitForScreen("Add quick text");
        ((TextBox) Phone.current()).setString("see you");
        Phone.press("Add");
        Phone.choose("see you");
        Phone.waitFor("the quick text in the message box", () -> Phone.current() instanceof TextBox
                && ((TextBox) Phone.current()).getString().equals("see you"));
        Phone.press("Send");
        assertEquals("see you", bobChat.heard());

        Phone.press("Compose");
        Phone.press("Quick text");
        Phone.waitFor("the quick texts", () -> Phone.current() == TextThemeList.themeList);
        // Index 0 holds ":)" and index 1 holds the "see you" added above; only ":)" should remain.
        TextThemeList.themeList.setSelectedIndex(1, true);
        Phone.press("Remove");
        Phone.waitForScreen("Remove the selected text entry ?");
        Phone.press("Yes");
        Phone.waitFor("the quick text removed", () -> Phone.current() == TextThemeList.themeList
                && Phone.describe(Phone.current()).equals("Quick text\n:)\n"));
        Phone.press("Cancel");
        Phone.press("Back");
        assertSame(chatWithBob, chatShown());
    }

    @Test
    public void step6InviteAndThreeInAChat() throws Exception {
        Phone.press("Invite");
        Phone.waitForScreen("Please select");
        // Bob is already in the chat, so carol is the only contact offered.
        assertEquals("only online contacts not in the chat", "Please select\nCarol C\n", Phone.describe(Phone.current()));
        Phone.choose("Carol C");
        // Carol joins through a new switchboard line of her own, separate from carolChat.
        Buddy.Line third = carol.answer();
        waitForLog(chatWithBob, "Carol C has been invited to this conversation.");
        waitForLog(chatWithBob, "-> Carol C has joined the conversation.");
        third.say("three of us");
        // Bob hears carol because all three now share one switchboard.
        assertEquals("three of us", bobChat.heard());
        waitForLog(chatWithBob, "Carol C> three of us");
        // Closing carol's socket is enough to make her leave the conversation.
        third.close();
        waitForLog(chatWithBob, "-> Carol C has left the conversation.");
    }

    @Test
    public void step7ScrollAlertAndAboutInTheChat() {
        // Selection index in the chat's MessageLog: the selected row is drawn at the bottom, so UP
        // scrolls back.
        int last = chatWithBob.content.selectedIndex;
        Phone.display().keyPressed(chatWithBob.getKeyCode(Canvas.UP));
        Phone.display().keyPressed(chatWithBob.getKeyCode(Canvas.UP));
        Phone.waitFor("two rows up", () -> chatWithBob.content.selectedIndex == last - 2);
        Phone.display().keyPressed(chatWithBob.getKeyCode(Canvas.DOWN));
        Phone.waitFor("a row down", () -> chatWithBob.content.selectedIndex == last - 1);

        Phone.press("Alert me");
        Phone.waitForScreen("Alert state is: On");
        assertSame(chatWithBob, chatShown());
        Phone.press("Alert me");
        Phone.waitForScreen("Alert state is: Off");
        assertSame(chatWithBob, chatShown());

        Phone.press("About");
        Phone.waitForScreen("J2ME Standard Edition");
        Phone.press("No");
        assertSame(chatWithBob, chatShown());
    }

    @Test
    public void step8ChatSessionsList() throws Exception {
        Phone.press("Back");
        Phone.waitFor("the sessions", () -> Phone.current() == sessions);
        Phone.press("Contacts");
        List contacts = Phone.midlet.contactListScreen.contactList;
        Phone.waitFor("the contact list", () -> Phone.current() == contacts);
        bobChat.say("are you there?");
        // A message arriving while the contact list shows sets its ticker and marks bob's session
        // (index 0) unread.
        Phone.waitFor("the unread ticker", () -> contacts.getTicker() != null);
        assertSame(sessions.unreadIcon, sessions.getImage(0));
        assertSame(sessions.readIcon, sessions.getImage(1));

        Phone.press("Chat Sessions");
        Phone.press("Open");
        waitForLog(chatShown(), "Bob B> are you there?");
        Phone.press("Back");
        // Reading the chat clears the ticker.
        Phone.waitFor("the ticker gone", () -> contacts.getTicker() == null);

        // Removing bob's session closes its switchboard, which bob sees as BYE, and leaves carol's
        // entry.
        Phone.press("Remove");
        bobChat.expect("BYE alice@example.com");
        assertEquals("Chat Sessions\n >carol@example.com\n", Phone.describe(sessions));
        Phone.press("Remove");
        // Removing the last session returns to the contact list.
        Phone.waitFor("the contact list after the last chat", () -> Phone.current() == contacts);
        assertNull(contacts.getTicker());

        Phone.choose("Bob B");
        Phone.press("Back");
        Phone.press("Sign out");
        Phone.waitForScreen("Sign out from the server ?");
        Phone.press("Yes");
        Phone.waitFor("the main menu", () -> Phone.current() == Phone.midlet.mainMenu);
        // Bob's notification line reports alice going offline after sign-out.
        bob.ns.expect("FLN alice@example.com");
    }
}
