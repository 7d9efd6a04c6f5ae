package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Screen listing open chat conversations. The items vector and the List rows are kept
 * index-aligned: row i always shows items[i], so every insert or delete must touch both at the
 * same index.
 */
public final class ConversationList extends List implements CommandListener {

    public ContactListScreen controller;
    public ZalvoRiaMidlet midlet;
    public Vector items;
    /**
     * Maps each MessageSession to the GuardedScreen that displays it; lookups for incoming events
     * go through this table, not through items.
     */
    public Hashtable sessions;

    public Command backCommand;
    public Command openCommand;
    public Command deleteCommand;
    public Command contactsCommand;
    public Command inviteCommand;

    public Command cancelCommand;
    public Command signOutCommand;
    public Image readIcon;
    public Image unreadIcon;

    public boolean hasUnread;
    public boolean blinkState;
    public TimerTask blinkTask;
    public Ticker unreadTicker;
    public String tickerText = "";
    public boolean tickerPending = false;

    public List pickerList;
    public ChatCanvas pendingItem;
    public Vector pickerContacts;

    public Object sessionLock = new Object();
    public Object itemLock = new Object();
    public Command alertMeCommand;

    public ConversationList(ContactListScreen controller) {
        super(UiStrings.chatSessions, List.IMPLICIT);
        this.controller = controller;
        midlet = controller.midlet;

        items = new Vector();
        sessions = new Hashtable();
        openCommand = new Command(
            UiStrings.open,
            Command.ITEM,
            1);
        inviteCommand = new Command(
            UiStrings.invite,
            Command.ITEM,
            2);
        contactsCommand = new Command(
            UiStrings.contacts,
            Command.ITEM,
            3);
        alertMeCommand = new Command(
            UiStrings.alertMe,
            Command.ITEM,
            4);
        cancelCommand = new Command(
            UiStrings.back,
            Command.BACK,
            6);
        deleteCommand = new Command(
            UiStrings.remove,
            Command.ITEM,
            7);

        signOutCommand = new Command(
            UiStrings.signOut,
            Command.ITEM,
            9);
        backCommand = new Command(
            UiStrings.back,
            Command.BACK,
            10);

        addCommand(openCommand);
        addCommand(contactsCommand);
        addCommand(alertMeCommand);
        addCommand(deleteCommand);
        // Registered between the item commands and the sign-out/back commands, so any commands
        // AppConfig adds land in that position.
        AppConfig.addExitCommand(this);
        addCommand(signOutCommand);
        addCommand(backCommand);
        setCommandListener(this);

        readIcon = ZalvoRiaMidlet.loadImage("envelope_no_msg");
        unreadIcon = ZalvoRiaMidlet.loadImage("envelope_with_msg");
        hasUnread = false;
        blinkState = false;
        unreadTicker = new Ticker(UiStrings.unreadMessages);
        // The blink timer runs for the life of this list and is only stopped by clearAll.
        startBlink();
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * True only on the "on" half of the blink cycle while some conversation is alerting.
     */
    public final boolean isTickerVisible() {
        return (hasUnread && blinkState);
    }

    /**
     * Any failure while scanning, such as a non-GuardedScreen element, is treated as "nothing
     * unread".
     */
    private boolean hasUnreadItems() {
        try {
            Object item = null;
            for (int i = 0; i < items.size(); i++) {
                if ((item = (GuardedScreen) items.elementAt(i)) != null
                    && ((ChatCanvas)item).alerting) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getItemCount() {
        return items.size();
    }

    private boolean warnIfEmpty(boolean notify,
                                Displayable warnScreen) {
        // Checks both the backing vector and the visible rows, so a mismatch between them also
        // counts as empty.
        if (items.size() <= 0 || size() <= 0) {
            if (notify) {
                ZalvoRiaMidlet.alertManager.show(
                    UiStrings.info,
                    UiStrings.noOpenChat,
                    AlertType.ERROR,
                    midlet,
                    warnScreen);
            }
            return true;
        }
        return false;
    }

    private boolean warnIfEmptyHere(boolean notify) {
        return warnIfEmpty(notify, this);
    }

    /**
     * Reuses the first non-null session for this address whose isOneToOne() is true. A screen
     * of a group chat is not reused; a fresh screen is built over the same session instead.
     * Returns null when no session matches, so the caller creates one.
     */
    private GuardedScreen findScreen(Contact contact) {
        GuardedScreen screen = null;
        Object screenSession = null;
        MessageSession msgSession = null;

        String address = contact.name;
        // A null address is looked up as the empty string.
        address = (address != null) ? address : "";

        Vector msgSessions =
            controller.session.findChats(address);
        if (msgSessions != null && msgSessions.size() > 0) {
            for (int i = 0; i < msgSessions.size(); i++) {
                if ((msgSession = (MessageSession)
                    msgSessions.elementAt(i)) != null &&
                    msgSession.isOneToOne()) {
                    if ((screenSession = sessions.get(msgSession)) != null &&
                        (screen = (GuardedScreen)screenSession) != null &&
                        !screen.groupMode) {
                        return screen;
                    } else {
                        return openScreen(msgSession);
                    }
                }
            }
        }
        return null;
    }

    private GuardedScreen createScreen(Contact contact) {
        MessageSession session =
            new MessageSession(
                controller.getLoginName(),
                contact.name,
                controller.session);
        controller.session.addChat(session, false);
        // The session is stored before the screen is built, so later session callbacks can find
        // it.
        return buildScreen(session, contact);
    }

    private GuardedScreen openScreen(MessageSession session) {
        String address = session.name;
        Contact contact = controller.getContactList().getContact(address);
        if (contact == null) {
            contact = new Contact(address);
        }
        return buildScreen(session, contact);
    }

    private GuardedScreen buildScreen(MessageSession session,
                                      Contact contact) {
        MessageLog messageLog = new MessageLog();
        GuardedScreen screen =
            new GuardedScreen(this,
                              session,
                              contact,
                              messageLog);

        // Registered before the screen is used, so session events already resolve to this screen.
        sessions.put(session, screen);
        screen.clearAlerting();
        return screen;
    }

    private int indexOf(ChatCanvas canvas) {
        int idx = -1;
        if (items != null && items.size() > 0) {
            idx = items.indexOf(canvas);
        }
        return idx;
    }

    /**
     * Adds a row only for a canvas not already listed; otherwise the existing row is refreshed, so
     * repeated calls never duplicate.
     */
    public final void addItem(ChatCanvas canvas) {
        int i = indexOf(canvas);
        if (i < 0) {
            items.addElement(canvas);
            append(canvas.buildPrompt(), readIcon);
        } else {
            updateItem(canvas);
        }
    }

    private void removeItem(GuardedScreen item,
                            boolean removeAll) {
        if (item == null) return;

        int idx = indexOf(item);
        // The row and the vector entry are deleted together, only when the index is valid for
        // both, to keep them aligned.
        if (idx >= 0 && idx < size() && idx < items.size()) {
            delete(idx);
            items.removeElementAt(idx);
        }

        // With removeAll the session is also dropped from the lookup table and from the manager;
        // without it only the row goes away.
        if (removeAll) {
            MessageSession session = item.session;
            sessions.remove(session);
            controller.session.removeChat(session, false);
        }
    }

    private void updateItem(ChatCanvas canvas) {
        int idx = indexOf(canvas);
        // The alerting flag picks the envelope icon, so unread state shows in the list.
        if (idx >= 0 && size() >= 0 && idx < size()) {
            set(idx,
                canvas.buildPrompt(),
                (canvas.alerting) ? unreadIcon : readIcon);
        }
    }

    public final void openContact(Contact contact) {
        GuardedScreen canvas = findScreen(contact);
        if (canvas == null) {
            canvas = createScreen(contact);
            canvas.addMessage("System", "-", UiStrings.conversationOpened);
        }
        addItem(canvas);
        showScreen(canvas);
    }

    private static void showScreen(GuardedScreen canvas) {
        canvas.showChat();
    }

    public final void commandAction(Command c,
                                    Displayable d) {
        // All commands are ignored while the app is paused.
        if (AppConfig.isEnabled()) return;

        try {
            if (d == this) {
                if (c == openCommand || c == List.SELECT_COMMAND) {
                    openSelected();
                } else if (c == contactsCommand) {
                    controller.showList();
                } else if (c == alertMeCommand) {
                    midlet.toggleAlertMe();
                } else if (c == deleteCommand) {
                    deleteSelected();
                } else if (c == backCommand) {
                    controller.showList();
                } else if (c == signOutCommand) {
                    midlet.showDialog(
                        UiStrings.signOut,
                        UiStrings.signOutConfirm,
                        this);
                    // Returns early so the sign-out dialog is not also passed to the midlet's
                    // handler.
                    return;
                }
            } else if (d == pickerList) {
                if (c == inviteCommand
                    || c == List.SELECT_COMMAND) {
                    inviteSelectedContact();
                } else if (c == cancelCommand) {
                    resetPicker();
                }
            } else if (d == midlet.dialogForm) {
                if (midlet.dialogForm.getTitle().equals(UiStrings.signOut)) {
                    if (c == midlet.confirmCommand) {
                        controller.showMainMenu();
                    } else {
                        show();
                    }
                    // The sign-out dialog is fully handled here; other dialogs fall through to the
                    // midlet.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every command not returned from above is also forwarded to the midlet, including ones
        // already handled here.
        midlet.commandAction(c, d);
    }

    /**
     * Returns to the chat that started the picker, or to this list, then drops all picker state.
     */
    private void resetPicker() {
        if (pendingItem != null) {
            pendingItem.showChat();
        } else {
            Display.getDisplay(midlet).setCurrent(this);
        }

        pickerList = null;
        pickerContacts = null;
        pendingItem = null;
    }

    private void inviteSelectedContact() {
        try {
            // The picker rows and pickerContacts share indices, as they are appended together.
            Contact contact =
                (Contact) pickerContacts.elementAt(pickerList.getSelectedIndex());
            if (pendingItem != null && contact != null) {
                String address = contact.name;
                MessageSession session = pendingItem.session;
                if (session != null) {
                    session.invite(address);
                    pendingItem.addMessage("->",
                                           "",
                                           contact.nickname
                                           + UiStrings.userInvited);
                    pendingItem.setContact(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a failure, so the picker never stays on screen.
        resetPicker();
    }

    private void openSelected() {
        if (warnIfEmptyHere(true)) return;

        int idx = getSelectedIndex();
        if (idx >= 0 && idx < items.size() && idx < size()) {
            GuardedScreen canvas = (GuardedScreen) items.elementAt(idx);
            showScreen(canvas);
        }
    }

    private void deleteSelected() {
        if (warnIfEmptyHere(true)) return;

        int idx = getSelectedIndex();
        if (idx >= 0 && idx < items.size() && idx < size()) {
            removeItem((GuardedScreen) items.elementAt(idx), true);
            // Removing the last conversation clears both tickers and returns to the contact list.
            if (getItemCount() <= 0) {
                setTicker(null);
                controller.setTicker(null);
                controller.showList();
            }
        }
    }

    public final void openSession(MessageSession session) {
        GuardedScreen canvas = openScreen(session);
        canvas.addMessage("System", "-", UiStrings.conversationOpened);
        canvas.clearAlerting();
    }

    public final void onMessage(MessageSession session,
                                String address,
                                String nickname,
                                String text) {
        GuardedScreen canvas = (GuardedScreen) sessions.get(session);

        // The session may still be registering on another thread, so this waits one second once
        // before creating a screen itself.
        if (canvas == null) {
            SystemUtils.sleep(1000);
            canvas = (GuardedScreen) sessions.get(session);
            if (canvas == null) {
                canvas = openScreen(session);
            }
        }

        addItem(canvas);
        canvas.addMessage(address, nickname, text);
        if (canvas.active) {
            canvas.showChat();
        }

        if (midlet.alertMe) {
            midlet.playAlertIfOn();
        } else if (text.trim().equals("(8)")) {
            midlet.playNudge();
        } else {
            midlet.playNotifications();
        }

        // The text is stored now and shown on the next blink, which appends the time. For example,
        // a nickname of 15 characters is cut to 12 before "> ".
        tickerText =
            TextUtil.truncate(nickname, 12)
            + "> "
            + text;
        tickerPending = true;
    }

    public final void onJoin(MessageSession session,
                             String address) {
        GuardedScreen canvas = null;
        if (session == null ||
            (canvas = (GuardedScreen) sessions.get(session)) == null) {
            return;
        }

        // The join line is shown only once more than one party is in the chat.
        if (session.participantCount > 1) {
            canvas.addMessage("",
                              "-",
                              address + UiStrings.userJoined);
        }
    }

    public final void onLeave(MessageSession session,
                              String address) {
        GuardedScreen canvas = null;
        if (session == null ||
            (canvas = (GuardedScreen) sessions.get(session)) == null) {
            return;
        }

        ContactList contactList = controller.getContactList();
        String nickname = "";
        if (contactList != null) {
            Contact contact = contactList.getContact(address);
            nickname =
                (contact == null) ? address : contact.nickname;
        }

        if (session.participantCount >= 1) {
            canvas.addMessage("",
                              "-",
                              nickname + UiStrings.userLeft);
        }
    }

    /**
     * Each call uses up one retry of the updater. At zero all conversations are closed, state is
     * reset, keep-alive is disabled and the updater stops. Nothing happens while a connection is
     * busy.
     */
    public final void tickDisconnect() {
        synchronized (sessionLock) {
            Connection updater = ZalvoRiaMidlet.updater;
            if (updater != null && !Connection.isRegistered()) {
                int retries = updater.trialCount;
                // Clamped so the count never goes below zero.
                if (--retries < 0) {
                    retries = 0;
                }
                updater.setTrialCount(retries);
                if (retries <= 0) {
                    removeAllItems();
                    controller.resetState();
                    ZalvoRiaMidlet.setKeepAlive(false);
                    updater.updateTrialStatus();
                }
            }
        }
    }

    private void removeAllItems() {
        try {
            if (items == null) return;

            // Always removes index 0, because each removal shifts the remaining items down.
            while (items.size() > 0) {
                removeItem((GuardedScreen)items.elementAt(0), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBlink() {
        stopBlink();
        final ConversationList itemList = this;

        blinkTask = new TimerTask() {
                public final void run() {
                    itemList.blink();
                }
            };
        // Fires immediately and then every 800 ms, so the blink on/off cycle is 1.6 s.
        SystemUtils.timer.schedule(blinkTask, 0, 800);
    }

    private void stopBlink() {
        SystemUtils.cancelTask(blinkTask);
    }

    public final void blink() {
        // With no conversations the blink state and tickers are left unchanged.
        if (items.size() <= 0) return;
        blinkState = !blinkState;

        boolean hasUnread = hasUnreadItems();
        if (hasUnread) {
            this.hasUnread = true;
            String time = TextUtil.formatDate(System.currentTimeMillis());
            // A new message replaces the ticker text. Both tickers are cleared first so the lines
            // below reattach it with the new string.
            if (tickerPending) {
                tickerText = tickerText + " " + time;
                unreadTicker.setString(tickerText);
                controller.setTicker(null);
                setTicker(null);
                tickerPending = false;
            }
            if (controller.getTicker() == null) {
                controller.setTicker(unreadTicker);
            }
            if (getTicker() == null) {
                setTicker(unreadTicker);
            }
        } else {
            this.hasUnread = false;
            if (controller.getTicker() != null) {
                controller.setTicker(null);
            }
            if (getTicker() != null) {
                setTicker(null);
            }
        }

        try {
           GuardedScreen canvas = null;
           // Each screen is redrawn on every blink period.
           for (int i = 0; i < items.size(); i++) {
               canvas = (GuardedScreen) items.elementAt(i);
               canvas.refresh();
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearAll() {
        synchronized (itemLock) {
            stopBlink();
            removeAllItems();
        }
    }

    public final void startPicker(ChatCanvas item) {
        pendingItem = item;
        showContactPicker();
    }

    private void showContactPicker() {
        ZalvoRiaMidlet.alertManager.show(
            UiStrings.invite,
            UiStrings.pleaseWait,
            AlertType.INFO,
            midlet,
            this);

        try {
            pickerContacts = null;
            pickerList = null;

            // Stops when there is nothing to invite; the warning returns to the chat.
            if (controller.warnIfEmpty(true, pendingItem)) {
                pendingItem = null;
                return;
            }

            if (controller.isFirstEntryOffline()) {
                showNoContacts();
                return;
            }

            MessageSession session = null;
            if ((session = pendingItem.session) == null) {
                pendingItem.showChat();
                pendingItem = null;
                return;
            }

            Hashtable participants = session.participants;
            pickerList = new List(UiStrings.pleaseSelect, List.IMPLICIT);
            pickerContacts = new Vector();

            Contact contact = null;
            for (int i = 0; i < controller.entries.size(); i++) {
                contact = (Contact) controller.entries.elementAt(i);
                if (contact != null) {
                    if (contact.isOffline()) continue;
                    // The chat's own contact is skipped while its session is not ready.
                    if (contact.name.equals(pendingItem.contact.name) &&
                        (session = pendingItem.session) != null &&
                        !session.isReady()) {
                        continue;
                    }

                    String address = contact.name;
                    String nickname = contact.nickname;
                    // Contacts already in the session are left out of the picker.
                    if (participants.get(address) == null) {
                        pickerContacts.addElement(contact);
                        pickerList.append(nickname, contact.getIcon());
                    }
                    continue;
                }
                // The first null entry ends the scan; later contacts are not offered.
                break; // empty contact
            }

            if (pickerContacts == null
                || pickerContacts.size() <= 0) {
                pickerContacts = null;
                pickerList = null;
                showNoContacts();
                return;
            }

            pickerList.addCommand(inviteCommand);
            pickerList.addCommand(cancelCommand);
            pickerList.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(pickerList);
        } catch (Exception e) {
            e.printStackTrace();
            pendingItem.showChat();
            pickerContacts = null;
            pickerList = null;
            pendingItem = null;
        }
    }

    private void showNoContacts() {
        ZalvoRiaMidlet.alertManager.showWithBackButton(
            UiStrings.info,
            UiStrings.noUserToInvite,
            AlertType.WARNING,
            midlet,
            pendingItem);
        pendingItem = null;
    }
}
