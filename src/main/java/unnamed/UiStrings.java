/*
 * Holds the application's user-facing text as public static String fields, grouped by screen or
 * feature: connection and sign-in, generic command labels, contacts, presence, chat, settings,
 * proxy and server configuration, login failure, license registration and user actions. The fields
 * are not final, so any of them can be reassigned at runtime, and code that reads a field
 * afterwards sees the new value. Several entries are fragments with a leading or trailing space,
 * meant to be joined with a name, count or value. Several hints quote another entry's label word
 * for word, so the two must be edited together.
 */
package unnamed;

public final class UiStrings {
  	  /**
  	   * Nothing else in this class is built from this field, so entries that spell out the product
  	   * name literally must be edited separately.
  	   */
  	  public static String appName = "Parlomo";

	  public static String loading = "Loading ...";
	  /**
	   * The embedded newline splits the text into two lines wherever the display honours line
	   * breaks.
	   */
	  public static String helpText = "Help available on\nhttp://www.parlomo.example";

	  public static String signIn          = "Sign in";
	  public static String signOut         = "Sign out";
	  public static String signingIn       = "Signing in";
	  public static String signOutConfirm  = "Sign out from the server ?";
	  public static String connect         = "Connect";
	  public static String connecting      = "Connecting ...";
	  public static String exitApplication = "Exit application";
	  public static String connectionLost  = "Connection lost";
	  public static String chatSessionClosed = "Chat session is closed";
	  public static String networkError    = "Network Error";
	  public static String signedInElsewhere = "You signed in from another location";

	  // Generic
	  public static String save    = "Save";
	  /**
	   * Short command labels. Several hint texts further down quote some of these words literally,
	   * so renaming a label here leaves those hints out of step.
	   */
	  public static String send    = "Send";
	  public static String close   = "Close";
	  public static String cancel  = "Cancel";
	  public static String add     = "Add";
	  public static String remove  = "Remove";
	  public static String ignore  = "Ignore";
	  public static String register = "Register";
	  public static String compose = "Compose";
	  public static String open    = "Open";
	  public static String insert  = "Insert";
	  public static String invite  = "Invite";
	  public static String select  = "Select";
	  public static String use     = "Use";
	  public static String yes     = "Yes";
	  public static String no      = "No";
	  public static String exit    = "Exit";
	  public static String back    = "Back";
	  public static String about   = "About";
	  public static String error   = "Error";
	  public static String info    = "Info";
	  public static String on      = "On";
	  public static String off     = "Off";
	  public static String ok      = "Ok";
	  public static String none    = "None";

	  public static String pleaseWait        = "Please wait ...";
	  public static String pleaseSelect      = "Please select";
	  public static String gettingContacts   = "Getting contacts";
	  public static String noContactsInList  = "No contact in the list!";
	  public static String contacts          = "Contacts";
	  public static String contact           = "Contact";
	  public static String contactProfile    = "Contact profile";
	  /**
	   * Ends with a colon and space so a presence value can be appended directly; for example,
	   * this prefix plus Online reads This contact is currently: Online.
	   */
	  public static String contactCurrentlyPrefix = "This contact is currently: ";
	  public static String friendlyName      = "Friendly Name";
	  public static String addContact        = "Add a contact";
	  public static String enterContactLoginId = "Enter contact's messenger login ID";
	  public static String removeContact     = "Remove a contact";
	  public static String addRemoveContact  = "Add/Remove contact";
	  public static String blockUnblock      = "Block/Unblock";
	  public static String blocked           = "Blocked";
	  public static String unblock           = "Unblock";
	  public static String block             = "Block";
	  public static String notBlocked        = "Not-blocked";
	  public static String delete            = "Delete";
	  /**
	   * Ends with a space so an action word can follow; for example, appending block and a
	   * question mark gives Do you wish to Block?
	   */
	  public static String doYouWishTo      = "Do you wish to ";
	  public static String requestSent       = "Request sent to server!";
	  public static String contactOffline    = "This contact is Offline!";

	  public static String myPresence              = "My presence";
	  /**
	   * Like contactCurrentlyPrefix, ends with a colon and space so the current status text can be
	   * appended as is.
	   */
	  public static String currentStatusPrefix = "Your current status is: ";
	  public static String status                     = "Status";

	  /**
	   * Quotes the text of newChat on the next line; if either changes, keep both in step.
	   */
	  public static String useNewChatHint = "Use 'New chat' to start a conversation.";
	  public static String newChat        = "New chat";
	  public static String chatSessions   = "Chat Sessions";

	  public static String typeMessage     = "Type your message: ";
	  public static String smiley          = "Smiley";
	  /**
	   * Both chatWith and personsSuffix are fragments, with a trailing and a leading space
	   * respectively; placing a count between them gives, for example, Chat with 3 person(s).
	   */
	  public static String chatWith        = "Chat with ";
	  public static String personsSuffix   = " person(s)";
	  public static String noOpenChat      = "No open chat session!";
	  public static String unreadMessages  = "You have new unread messages!";
	  public static String conversationOpened = "New conversation window opened";
	  /**
	   * This entry, userLeft and userInvited all start with a space because a user name goes in
	   * front, so a name followed by userJoined reads as that name then has joined the
	   * conversation.
	   */
	  public static String userJoined      = " has joined the conversation.";
	  public static String userLeft        = " has left the conversation.";
	  public static String noUserToInvite  = "No user available for invitation!";
	  public static String userInvited     = " has been invited to this conversation.";
	  public static String saveChat        = "Save chat";
	  /**
	   * The trailing space leaves room for a value to be appended after the colon.
	   */
	  public static String chatSavedAt     = "Chat saved at: ";
	  public static String chatHistory     = "Chat history";
	  public static String linesToSave     = "Number of lines to save:";
	  public static String unableToOpenFile = "Unable to open file!";
	  public static String recordStoreError = "Record store error!";
	  public static String listEmpty       = "List is empty.";
	  public static String quickText       = "Quick text";
	  public static String addQuickText    = "Add quick text";
	  public static String removeQuickTextConfirm = "Remove the selected text entry ?";
	  /**
	   * Same text as smiley above but a separate field, so reassigning one does not change the
	   * other.
	   */
	  public static String smileyOption     = "Smiley";
	  public static String spareOption      = "Options";
	  public static String popUpFromBackground = "Pop up from background";
	  public static String editAccount     = "Edit account";
	  public static String userName        = "User name";
	  public static String password        = "Password";
	  public static String completeAllFields = "Please complete all fields!";
	  public static String loginPrompt     = "Type in your messenger login and password.";
	  public static String sound           = "Sound";
	  public static String loadDefault     = "Load default";
	  public static String generalSettings = "General settings";
	  public static String settings        = "Settings";
	  public static String sessionMessage  = "Session message";
	  /**
	   * Embeds the product name and a web address literally, so it does not follow changes to
	   * appName or helpText.
	   */
	  public static String trialVersionNotice = "Running trial version of Parlomo http://www.parlomo.example";
	  public static String connectedViaMobile = "I'm connected through a mobile phone.";
	  public static String useSocketProxy  = "Use socket proxy ?";
	  public static String useDefault      = "Use default";
	  public static String usePrivate      = "Use private";
	  public static String customSockProxyAddress = "Custom sock proxy address";
	  public static String customSockProxyPort    = "Custom sock proxy port";
	  public static String retryDefaultProxy = "Try again using default proxy servers?";
	  public static String temporaryProxies = "Temporary proxies";
	  public static String useHttpProxy = "Use HTTP proxy";
	  public static String customHttpProxy = "Custom HTTP proxy";
	  public static String serverSettings = "Server settings";
	  public static String dispatchServer = "Dispatch server";
	  public static String authServer     = "Authentication server";
	  public static String presenceServer = "Presence server";
	  public static String server         = "Server";
	  public static String address        = "Address";
	  public static String port           = "Port";
	  /**
	   * Like useSocketProxy and fullDuplexNetworking, phrased as a question ending in a question
	   * mark.
	   */
	  public static String automaticReconnect = "Automatic Reconnect ?";
	  public static String fullDuplexNetworking = "Full duplex networking ?";
	  /**
	   * Quotes the text of loadDefault; edit both together.
	   */
	  public static String loadDefaultHint = "Use 'Load default' to restore default settings.";

	  // login failed
	  public static String loginFailed        = "Login failed.";
	  public static String checkCredentials   = "Check your username and password.";

	  // license key
	  public static String licenseKey         = "License key";
	  public static String enterLicenseKey    = "Enter your license key";
	  public static String trialPeriod        = "Trial period.";
	  /**
	   * Ends with a space for a count; for example, appending 5 gives Number of trial messages
	   * left: 5.
	   */
	  public static String trialMessagesLeftPrefix = "Number of trial messages left: ";
	  public static String trialExpired       = "Trial period expired.";
	  /**
	   * Joining this with chooseIgnoreHint gives one sentence, since the second starts with a
	   * space and or. The two quote the register and ignore labels, so those must stay in step.
	   */
	  public static String useRegisterHint    = "Use 'Register' to register your key";
	  public static String chooseIgnoreHint   = " or choose 'Ignore' to run in trial mode.";
	  public static String registering        = "Registering ...";
	  public static String licenseWrongVersion = "License key not for this version of software!";
	  public static String invalidLicenseKey  = "Invalid license key!";
	  public static String registerKeyFailed  = "Unable to register your key!";
	  public static String licenseRegistered   = "License key registered!";

	  // user actions
	  public static String vibrate        = "Vibrate";
	  public static String alertMe        = "Alert me";
	  /**
	   * Prefix for the alert setting; for example, appending the on label gives Alert state is:
	   * On.
	   */
	  public static String alertStatePrefix = "Alert state is: ";
	  public static String sendNudge      = "Send nudge";
	  /**
	   * The 20 is fixed in the text, and no constant in this class ties it to any actual delay, so
	   * a changed wait must also be edited here.
	   */
	  public static String pleaseWait20Seconds = "Please wait 20 seconds";
	  public static String buzz           = "<<BUZZ>>";
	  /**
	   * These are labels only; nothing in this class decides whether capturing, recording or the
	   * gallery are available.
	   */
	  public static String captureImage   = "Capture image";
	  public static String recordAudio    = "Record audio";
	  public static String gallery        = "Gallery";

}
