/*
 * Shows a read-only conversation log on a GuardedScreen. The constructor strips the send, compose
 * and other action commands. addItems appends each string as a message with empty sender fields
 * and then refreshes once. goBack swaps in a fresh MessageLog before returning the display to the
 * ChatHistory screen.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ConversationScreen extends GuardedScreen
{

    public ZalvoRiaMidlet appMidlet;

    public ChatHistory returnScreen;

    public ConversationScreen(ZalvoRiaMidlet hc, ChatHistory returnScreen, Contact currentContact) {
        super(null, null, currentContact, new MessageLog());
        appMidlet = hc;

        this.returnScreen = returnScreen;
        removeCommand(sendCommand);
        removeCommand(composeCommand);
        removeCommand(nudgeCommand);
        removeCommand(inviteCommand);
        removeCommand(smileyCommand);
        removeCommand(historyCommand);
        removeCommand(saveChatCommand);
        removeCommand(aboutCommand);
        removeCommand(alertMeCommand);
        removeCommand(captureCommand);
        removeCommand(recordCommand);
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void goBack() {
        // The old log is dropped here, so messages added before the user leaves are not kept on
        // this screen.
        content = new MessageLog();
        Display.getDisplay(appMidlet).setCurrent(returnScreen);
    }

    public final void addItems(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            addMessage("", "", (String) items.elementAt(i));
        }
        refresh();
    }
}
