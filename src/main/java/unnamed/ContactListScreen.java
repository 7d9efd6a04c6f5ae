package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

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
 * Main screen with the contact list.
 */
public final class ContactListScreen extends MsnManager implements
    CommandListener, RegisterListener {

  //-- subscreens
  public StatusPicker presencePicker;
  public ContactAddScreen addRemoveScreen;
  public EntryActionForm blockForm;
  public ConversationList conversationList;
  public AlertScreen alertHelper;
  public ZalvoRiaMidlet midlet;
  
  //-- contacts shown in the top-level contact list.
  public Vector entries;
  
  //-- form commands.
  public Command newChatCommand;
  public Command presenceCommand;
  public Command addRemoveCommand;
  public Command blockCommand;
  public Command chatSessionsCommand;
  public Command profileCommand;
  public Command chatHistoryCommand;
  public Command alertMeCommand;
  public Command galleryCommand;
  public Command settingsCommand;
  public Command signOutCommand;
  
  //-- A flag set when user ask to go back to menu
  //   while connecting    
  public boolean cancelled = false;
  
  //-- to notify when the status pushed back from the server
  public boolean statusReceived = false;
  
  //-- monitors to synchronize with worker threads.
  public static Object connectLock = new Object();
  public static Object historyLock = new Object();
  
  //-- The presence list view
  public List contactList;
  
  //-- shows the current login status
  public ProgressForm statusScreen;
  
  //-- flag indicates whether a connection attempt is in progress
  public boolean connecting = false;

  /**
   * Constructor.
   */
  public ContactListScreen(ZalvoRiaMidlet mainMidlet) {
    super();
    
    // The constructor publishes itself through the inherited static field before any screens or
    // commands exist.
    instance = this;
    midlet = mainMidlet;
    alertHelper = new AlertScreen();
    addListener(this);
    
    //-- reset the cancel flag
    cancelled = false;
    
    // Status screen shown while connecting.
    statusScreen = new ProgressForm(null, null);
    // The status screen reports its events back here, so the cancel path reaches onCancel().
    statusScreen.listener = this;
    
    // Route all status text messages to this instance.
    new StatusNotifier(this);
    
    statusReceived = false;
    
    connecting = false;
    
    //-- setup commands for the top-level list
    newChatCommand = new Command(UiStrings.newChat,
                              Command.OK, 1); 
    
    // With the feature flag off this becomes a BACK command, so the device may place it on the
    // back key instead of the menu.
    chatSessionsCommand = new Command(UiStrings.chatSessions,
                                 ZalvoRiaMidlet.featureEnabled ? Command.OK : Command.BACK, 1);
    
    alertMeCommand = new Command(UiStrings.alertMe,
                              Command.OK, 3);
    
    presenceCommand = new Command(UiStrings.myPresence,
                             Command.OK, 4);
    
    addRemoveCommand = new Command(UiStrings.addRemoveContact,
                                  Command.OK, 5);
    
    blockCommand = new Command(UiStrings.blockUnblock,
                              Command.OK, 6);
    
    chatHistoryCommand = new Command(UiStrings.chatHistory, 
                              Command.OK, 7);
    
    galleryCommand = new Command(UiStrings.gallery,  
                              Command.OK, 8);
    
    settingsCommand = new Command(UiStrings.settings,
                               Command.OK, 9);
    
    profileCommand = new Command(UiStrings.contactProfile,
                                       Command.OK, 10);

    signOutCommand = new Command(UiStrings.signOut,
                               Command.OK, 14);
    
    //-- create list
    contactList =
      new List(UiStrings.appName,
               List.IMPLICIT);
    
    //-- storage for contacts shown in the list
    entries = new Vector();
    
    //-- configure list
    contactList.addCommand(newChatCommand);
    contactList.addCommand(chatSessionsCommand);
    contactList.addCommand(alertMeCommand);
    contactList.addCommand(presenceCommand);
    contactList.addCommand(addRemoveCommand);
    contactList.addCommand(blockCommand); // block/unblock
    contactList.addCommand(chatHistoryCommand); // chat logs
    contactList.addCommand(settingsCommand);
    contactList.addCommand(profileCommand);
    contactList.addCommand(signOutCommand);

    AppConfig.addExitCommand(contactList);
    contactList.setCommandListener(this);
  }
  
  //-- sign out from the server and return
  //   to main menu.
  public void onCancel() {
    cancelled = true;
    connecting = false;
    // Keep-alive goes off before the state is cleared so no ping runs against a closing session.
    ZalvoRiaMidlet.setKeepAlive(false);
    resetState();
    midlet.showMainMenu();
    
    // Release any waiting thread from its lock, because
    // its work will be ignored and there is no need to
    // complete waiting.
    releaseWaiters();
    
  }
  
  //-- notify wakeup threads waiting for 
  //   some events.
  public static void releaseWaiters() {
    // notify() wakes one waiter per lock, which is enough because only connect() waits on these
    // locks.
    synchronized(connectLock) {
      connectLock.notify();
    }
    synchronized(historyLock) {
      historyLock.notify();
    }
  }
  
  /**
   * Sign-in (or reconnect) to the server
   * using the supplied user credentials.
   */
  public void connect() {
    try {
      
      // Reset all objects in case this is reconnect request
      resetState();
      
      // cancelled is cleared only after resetState(), so a stale cancel from an earlier attempt
      // cannot stop this one.
      cancelled = false;
      statusReceived = false;
      connecting = true;
      
      statusScreen.setTitle(UiStrings.connecting);
      statusScreen.setDetailText("");
      statusScreen.setTitleText(UiStrings.helpText);
      statusScreen.start();
      Display.getDisplay(midlet).setCurrent(statusScreen);
      
      if (Connection.isRegistered()) {
        // The updater check runs only when the trial day count is 31 or more; below that, sign-in
        // goes ahead directly.
        long days = ZalvoRiaMidlet.updater.daysSinceRegistered();
        // Compare current trail period against product limit
        // and break further processing if so.
        if (days >= 31L) {
          
          String statusURL = ZalvoRiaMidlet.updater.licenseKey;
          String username = ZalvoRiaMidlet.userName;
          String version = ZalvoRiaMidlet.getVersion();
          
          // Check with the updater service
          if (ZalvoRiaMidlet.updater.requestRegistration(statusURL, username, version)) {
            int state = ZalvoRiaMidlet.updater.validateKeyFormat();
            // State 1 or 3 lets sign-in continue; 3 also shows the updater message as info. Any
            // other state stops here with an error.
            if (state == 1 || 
                state == 3) {
              
              // Enable the updater service.
              ZalvoRiaMidlet.updater.setRegistered(true);
              
              // If there is a message, show it as INFO type
              if (state == 3) {
                String infoMessage = ZalvoRiaMidlet.updater.statusMessage;
                ZalvoRiaMidlet.alertManager.show(
                  UiStrings.info,
                  infoMessage,
                  AlertType.INFO, midlet,
                  midlet.mainMenu);
              }
              
              // Continue further processing
            }
            else {
              // Break processing from here and show message as ERROR
              ZalvoRiaMidlet.updater.setTrialCount(50);
              ZalvoRiaMidlet.updater.setRegistered(false);
              ZalvoRiaMidlet.updater.loadRegistration();
              String errorMessage = ZalvoRiaMidlet.updater.statusMessage;
              ZalvoRiaMidlet.updater.deleteAll();
              ZalvoRiaMidlet.alertManager.showWithBackButton(
                UiStrings.error,
                errorMessage,
                AlertType.ERROR,
                midlet,
                ZalvoRiaMidlet.updater);
              // The session is torn down again here, after the updater was shut down, and
              // connect() returns before sign-in.
              resetState();
              return;
            }
          }
        }
      }
      
      //-- sign in
      applySettings(ZalvoRiaMidlet.userName,
                    ZalvoRiaMidlet.password,
                    ZalvoRiaMidlet.primaryHost,
                    ZalvoRiaMidlet.primaryPort,
                    ZalvoRiaMidlet.secondaryHost,
                    ZalvoRiaMidlet.getHttpUrl(),
                    "NLN");
      
      // cancel() may run on another thread during the blocking sign-in, so the flag is checked
      // after every long step.
      if (cancelled) return;

      //-- create sub-screens from here after connected.
      //   will be shown later by user from the menu.
      clearEntries();
      
      // Sub-screens are built once and reused on later reconnects.
      if (presencePicker == null) presencePicker = new StatusPicker(this);
      if (addRemoveScreen == null) addRemoveScreen = new ContactAddScreen(this);
      if (blockForm == null) blockForm = new EntryActionForm(this);
      
      //-- wait for server to send initial contact statuses
      statusScreen.setTitle(UiStrings.signingIn);

      //-- give the server up to 15 seconds to send contact statuses
      //   to us before failing and returning back to the prompt.
      synchronized(connectLock) {
        // markReady() cuts this wait short. After a timeout, statusReceived stays false and the
        // check below fails.
        connectLock.wait(15000);
      }
      
      // Always make sure to let user out of screen after connecting period
      // no matter if there was a problem or not.
      if (!isConnected() || !this.statusReceived) {
        // A cancel also wakes this wait; in that case cancel() already showed the main menu, so no
        // alert is shown.
        if (cancelled) return;
        // No reply from server, show network error...
        ZalvoRiaMidlet.alertManager.show(
            UiStrings.connecting,
            UiStrings.networkError,
            AlertType.WARNING, midlet, midlet.mainMenu);
        // Make sure to reset the state before returning
        // so ready to reconnect without problems
        resetState();
        return;
      }

      //-- attempt to collect garbage to free up
      //   some more memory.
      SystemUtils.collectGarbage();
      
      if (cancelled) return;
      
      statusScreen.setTitle(UiStrings.gettingContacts);
      
      startKeepAlive();
      
      if (cancelled) return;
      
      //-- wait for history data to load
      synchronized(historyLock) {
        // The result is not checked: after 15 seconds the list opens even if history has not
        // arrived.
        historyLock.wait(15000);
      }
      if (cancelled) return;
      
      conversationList = new ConversationList(this);
      
      //-- implicitly switch to list screen
      //   and hide the status screen
      session.chatListener = conversationList;
      showList();
      statusScreen.stop();
      connecting = false;
      // Keep-alive is turned on only after the list is visible and connecting is cleared.
      ZalvoRiaMidlet.setKeepAlive(true);
    } 
    catch(Exception e) { 
      // Errors caused by a cancel, such as a closed socket, are not reported.
      if (cancelled) return;
      resetState();
      if (ZalvoRiaMidlet.useGateway) {
        alertHelper.showWithBackButton(UiStrings.connecting, 
            UiStrings.networkError
            + "\n" + "Err:" + e.getMessage(), AlertType.WARNING,
            midlet, midlet.mainMenu);
      }
      else {
        midlet.showErrorDialog(e);
      }
    }
  }
  
  /**
   * Find a contact in the top-level list.
   */
  private int findEntry(Contact entry) {
    int rawIndex;
    if (entries == null || entries.size() <= 0) return -1;
    rawIndex = entries.indexOf(entry);
    if (rawIndex >= 0) return rawIndex;
    // Falls back to a name match when the object is not in the vector, for example a fresh Contact
    // with the same name. Mode 1 only searches.
    return lookupEntry(1, entry.name);
  }

  /**
   * Remove a contact from the visible contact list.
   */
  private void removeEntry(String name) {
    lookupEntry(0, name);
  }
  
  /**
   * Lookup a contact in the top-level list.
   */
  private int lookupEntry(int mode, String entry) {
    if (entries == null || entries.size() <= 0) return -1;
    int i;
    for (i = 0; i < entries.size(); i++) {
      Contact contact = (Contact)entries.elementAt(i);
      // Names are compared without case, so "Bob" and "bob" are the same entry.
      if (entry.toLowerCase().equals(contact.name.toLowerCase())) {
        if (mode == 0) {
          // Mode 0 removes the entry from the vector and the list at the same index. The two must
          // stay parallel, index for index.
          entries.removeElementAt(i);
          //-- remove contact from the top-level contact list.
          contactList.delete(i);
        }
        return i;
      }
    }
    return -1;
  }

  /**
   * Add entry to the "top level"
   * contact list.
   */
  private void addEntry(Contact entry) {
    if (findEntry(entry) >= 0) {
      //-- if exists, just update
      updateEntry(entry);
      return;
    }
    //-- append contact to the top-level list
    entries.addElement(entry);
    // Both collections are appended together so entries index i always matches list row i.
    contactList.append(TextUtil.truncate(entry.nickname, 35), 
                       entry.getIcon());
  }

  /**
   * Update the given entry in the top-level list, if exists.
   */
  private void updateEntry(Contact entry) {
    try {
      int i = findEntry(entry);
      if (i >= 0) {
        contactList.set(i, TextUtil.truncate(entry.nickname, 35), 
                        entry.getIcon());
      }
    }
    catch(Exception ignored) {
    }
  }

  /**
   * Remove all entries from the top-level
   * contact list.
   */
  private void clearEntries() {
    try {
      // The list is cleared from the end, so the remaining indices do not shift during deletion.
      requestContactList();
      while(contactList.size() > 0) {
        contactList.delete(contactList.size() - 1);
      }
      entries.removeAllElements();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Display the top-level contact list.
   */
  public void showList() {
    if (contactList != null) {
      Display.getDisplay(midlet).setCurrent(contactList);
    }
  }
  
  /**
   * Reset all resources so we can reconnect.
   */
  public void resetState() {
    
    // Also called from connect() before each attempt, so every step here must be harmless when
    // nothing is open.
    stopKeepAlive();
    
    //-- reset the flags so new connection can be performed
    connecting = false;
    statusReceived = false;
    
    // Stop the connecting screen
    if (statusScreen != null) statusScreen.stop();
    
    //-- close connection if still open.
    if (session != null && 
        session.transport != null) {
      session.transport.close();
    }
    
    if (conversationList != null) {
      conversationList.clearAll();
    }
    
  }

  /**
   * Main GUI command handler.
   */
  public void commandAction(Command command, Displayable screen) {
    if (AppConfig.isEnabled()) return;
    if (screen == contactList) {
      if (command == List.SELECT_COMMAND ||
          command == newChatCommand) {
        openChat();
        return;
      }
      else if (command == chatSessionsCommand) {
        showConversations();
        return;
      }
      else if (command == alertMeCommand) {
        midlet.toggleAlertMe();
        return;
      }
      else if (command == presenceCommand) {
        presencePicker.show();
        return;
      }
      else if (command == addRemoveCommand) {
        addRemoveScreen.show();
        return;
      }
      else if (command == blockCommand) {
        showBlockForm();
        return;
      }
      else if (command == chatHistoryCommand) {
        //-- show chat logs
        ZalvoRiaMidlet.historyView.showFrom(contactList);
        return;
      }
      else if (command == galleryCommand) {
        return;
      }
      else if (command == settingsCommand) {
        midlet.showSettingsForm();
        return;
      }
      else if (command == profileCommand) {
        showProfile();
        return;
      }
      else if(command == signOutCommand) {
        confirmSignOut();
        return;
      }
    }
    if (screen == midlet.dialogForm) {
      // The sign-out dialog has the title UiStrings.close. Only its confirm command goes to the
      // main menu; any other dialog command goes back to the list.
      if (midlet.dialogForm.getTitle().equals(UiStrings.close) &&
          command == midlet.confirmCommand) {
        showMainMenu();
        return;
      }
      showList();
      return;
    }
    midlet.commandAction(command, screen);
  }

  public boolean warnIfEmpty(boolean canWarn,
                              Displayable owner) {
    // Counts as empty if either collection is empty, because the two are expected to be the same
    // length.
    if (entries.size() <= 0 ||
        contactList.size() <= 0) {
      if (canWarn) {
        alertHelper.show(
          UiStrings.info,
          UiStrings.noContactsInList,
          AlertType.ERROR,
          midlet, owner);
      }
      return true;
    }
    return false;
  }

  private boolean warnIfEmptyHere(boolean canWarn) {
    return warnIfEmpty(canWarn, contactList);
  }

  public boolean isFirstEntryOffline() {
    if (entries.size() >  0 &&
        contactList.size() > 0) {
      try {
        Contact entry = (Contact)entries.elementAt(0);
        if (entry.isOffline()) return true;
      }
      catch(Exception e) { e.printStackTrace(); }
      return false;
    }
    // An empty list returns true, the same result as an offline first entry.
    return true;
  }

  /**
   * Show menu for the active entry.
   */
  private void showBlockForm() {
    if (warnIfEmptyHere(true)) return;
    int i = contactList.getSelectedIndex();
    // The selected index is bounds checked because the list and the vector can change on the
    // poller thread.
    if (i >= 0 && i < entries.size()) {
      Contact entry = (Contact)entries.elementAt(i);
      blockForm.show(entry);
    }
  }

  /**
   * Show info for the active entry.
   */
  private void showProfile() {
    if (warnIfEmptyHere(true)) return;
    int i = contactList.getSelectedIndex();
    if (i >= 0 && i < entries.size()) {
      Contact entry = (Contact)entries.elementAt(i);
      String content = UiStrings.contactProfile + ":\n" +
                       entry.describe();
      alertHelper.showWithBackButton(
        UiStrings.contactProfile,
        content,
        AlertType.INFO, midlet, contactList);
    }
  }

  /**
   * Display the main menu from where
   * other views can be accessed.
   */
  public void showMainMenu() {
    resetState();
    ZalvoRiaMidlet.setKeepAlive(false);
    Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
  }

  private void confirmSignOut() {
    midlet.showDialog(UiStrings.close, 
                      UiStrings.signOutConfirm, 
                      this);
  }

  public void showDisconnectWarning() {
    // Ignore disconnection before the initial statuses arrived
    if (statusReceived == false) {
      return;
    }
    String reason = UiStrings.connectionLost;
    if (session.otherStatusSeen) {
      reason += UiStrings.signedInElsewhere;
    }
    alertHelper.showWithBackButton(
      UiStrings.connectionLost,
      reason,
      AlertType.WARNING,
      midlet, midlet.mainMenu);
    // Disable next notifications
    statusReceived = false;
    resetState();
  }

  /**
   * Process incoming status updates. This is
   * getting called in the message poller thread.
   */
  public void handleEvent(StatusEvent event) {
    
    Contact entry = getContactList().getContact(event.address);
    if (entry == null) return;
    
    //-- update nickname
    if (event.type == 7) {
      entry.setNickname(event.value.toString());
    }

    //-- handle presence status update
    if (event.type == 6) {
      String oldStatus = entry.presence.code;
      String newStatus = event.value.toString();
      
      //-- save as current presence
      entry.setPresence(newStatus);

      //-- handle online/offline updates here
      boolean oldOffline = isOffline(oldStatus);
      boolean newOffline = isOffline(newStatus);
      
      // Only transitions involving an offline state reorder the list: online contacts move to the
      // top, offline ones to the bottom.
      if (oldOffline || newOffline) {
        //-- move to bottom/top as appropriate.
        int i = entries.indexOf(entry);
        entries.removeElement(entry);
        if (i >= 0) {
          //-- capture current entry's status
          String line = contactList.getString(i);
          // The row's text and icon are read before deletion so they can be re-added; updateEntry
          // below refreshes them.
          Image icon = contactList.getImage(i);

          //-- move to bottom of the list
          contactList.delete(i);
          if (isOffline(newStatus)) {
            entries.addElement(entry);
            contactList.append(line, icon);
          }
          else {
            //-- bring to the top of the list
            entries.insertElementAt(entry, 0);
            contactList.insert(0, line, icon);
          }
        }
      }
    }

    // Every event ends in a refresh, because a nickname change alone does not redraw the row.
    updateEntry(entry);
  }
  
  /**
   * Test status code for an offline status.
   */
  private static boolean isOffline(String status) {
    // HDN, FLN and UNKNOWN all count as offline for ordering and for opening a chat.
    if (status.equals("HDN") ||
        status.equals("FLN") ||
        status.equals("UNKNOWN")) {
      return true;
    }
    return false;
  }
  
  /**
   * Release the locks so worker
   * threads can continue work.
   */
  public void markReady() {
    statusReceived = true;
    // Notify the waiting thread 
    releaseWaiters();
  }
  
  /**
   * A contact from the downloaded list (LST); it is shown only
   * for tracked contacts that are online or on the allow list.
   */
  public void onEntryListed(Contact entry) {
    maybeAddEntry(entry);
  }
  
  private void maybeAddEntry(Contact entry) {
      // Only tracked contacts that are online or allowed are listed, and the signed-in user's own
      // name is excluded, compared without case.
      if (entry.isOnForwardList() && (!entry.isOffline() || entry.isAllowed())) {
          String c1 = entry.name.toLowerCase();
          String c2 = getDisplayName().toLowerCase();
          if (!c2.equals(c1)) {
              addEntry(entry);
          }
      }
  }
  
  /**
   * A contact added to one of our lists (ADD)
   */
  public void onEntryAdded(Contact entry) {
    maybeAddEntry(entry);
  }
  
  /**
   * A contact removed from one of our lists (REM)
   */
  public void onEntryRemoved(Contact entry) {
    Contact actual = getContactList().getContact(entry.name);
    // A contact that no longer qualifies is removed by name instead of updated.
    if (actual != null && entry.isOnForwardList() && (!entry.isOffline() || entry.isAllowed()))
      updateEntry(actual);
    else 
      removeEntry(entry.name);
  }
  
  //-- open a chat window
  private void openChat() {
    if (warnIfEmptyHere(true)) return;
    int i = contactList.getSelectedIndex();
    if (i >= 0 && i < entries.size()) {
      Contact entry = (Contact)entries.elementAt(i);
      
      if (entry.isOffline()) {
        alertHelper.showWithBackButton(
          UiStrings.info,
          UiStrings.contactOffline,
          AlertType.INFO,
          midlet, contactList);
        return;
      }

      conversationList.openContact(entry);
    }
  }
  
  //--- show chat history
  private void showConversations() {
    // Nothing opens until at least one conversation exists; the user gets a hint instead.
    if (conversationList.getItemCount() <= 0) {
      alertHelper.showWithBackButton(
        UiStrings.info,
        UiStrings.useNewChatHint,
        AlertType.INFO,
        midlet, contactList);
      return;
    }
    conversationList.show();
  }
  
  /**
   * Set ticker text.
   */
  public void setTicker(Ticker ticker) {
    contactList.setTicker(ticker);
  }
  
  /**
   * Get ticker text.
   */
  public Ticker getTicker() {
    return contactList.getTicker();
  }
  
  /**
   * Hook to update status screen from session. 
   */
  public void onStatus(String text) {
    if (statusScreen != null) 
      statusScreen.setDetailText(text);
  }

}
