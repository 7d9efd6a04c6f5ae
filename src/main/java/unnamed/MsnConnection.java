package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Protocol client for one account: drives sign-in, asks the dispatch server for referrals and
 * routes incoming server messages to contact-list and chat handlers. The state field takes 0 while
 * signing in, 1 after the login challenge, 3 once logged in and 4 while waiting for a referral;
 * onClosed reads it to choose which error to report.
 */
public final class MsnConnection implements MessageHandler {

	public String loginName;

	public Integer serverPort;
	public Vector chats;
	public ConversationList chatListener;
	public Hashtable groups;
	public String password;
	public String displayName;
	public String presenceState;
	public int transactionId;
	public String serverHost;
	public int state;

	public boolean referralReady;
	public boolean loggedIn;
	public boolean loggingIn;
	public boolean otherStatusSeen;
	public ContactList contactStore;
	public SocketSession transport;
	public Object stateLock;
	public Object waitLock;
	public Exception lastError;
	public boolean closing;

	public int pendingCount;
	public int doneCount;

	public MsnConnection() {
		this.pendingCount = 0;
		this.doneCount = 0;
		this.chats = new Vector();
		this.state = 0;
		this.loggingIn = false;
		this.loggedIn = false;
		this.otherStatusSeen = false;
		this.waitLock = new Object();
		this.stateLock = new Object();
		this.closing = false;
		this.transactionId = 0;
		this.lastError = null;
		this.referralReady = false;
	}

	public MsnConnection(String serverHost, Integer serverPort) {
		this.pendingCount = 0;
		this.doneCount = 0;
		this.chats = new Vector();
		this.state = 0;
		this.loggingIn = false;
		this.loggedIn = false;
		this.otherStatusSeen = false;
		this.waitLock = new Object();
		this.stateLock = new Object();
		this.closing = false;
		this.transactionId = 0;
		this.lastError = null;
		this.referralReady = false;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.contactStore = new ContactList();
		this.groups = new Hashtable();

		this.chatListener = null;
		this.otherStatusSeen = false;
	}

	public final void signIn(String username, String password, String presenceState, boolean waitForList) throws Exception {

		// The check and the set share one lock so that two concurrent callers cannot both get
		// past; the second call returns quietly without signing in.
		synchronized (this.stateLock) {
			if (this.loggingIn) {
				// discard duplicate logins
				return;
			}
			// don't allow duplicate logins
			this.loggingIn = true;
		}

		// State and error are reset before connecting because the message handlers update both
		// while connectTo is still running.
		this.state = 0;
		setError(null);
		this.presenceState = presenceState;
		this.loginName = username;
		this.password = password;

		// sign in to connection

		StatusNotifier.notifyStatus(UiStrings.server + ": "
				+ UiStrings.presenceServer);

		connectTo(this.serverHost, this.serverPort.intValue());

		// The client info and login exchange runs from the message handlers, so at this point only
		// the socket is known to be open; login success is read from loggedIn and lastError after
		// the wait.
		if (isConnected()) {

			// store these details in the manager settings
			MsnManager.updateSession(this.serverHost, this.serverPort
					.toString());

			// wait for connection to be established
			// (ie. for contact list to download)
			if (waitForList && isConnected()) {
				try {
					synchronized (ContactListScreen.connectLock) {
						// Waits at most 30 seconds; once the timeout passes, the outcome is
						// decided by loggedIn and lastError whether or not the contact list
						// arrived.
						ContactListScreen.connectLock.wait(30000);
					}
				} catch (InterruptedException e) {
					// ignore
				}
			}

			// notify exception for login errors
			if (null != this.lastError) {
				throw this.lastError;
			}

			// notify authentication error for valid connections that failed to
			// log in
			if (!this.loggedIn) {
				throw new Exception("Connection Error");
			}

			// no error (login was successful)
			this.state = 3;
			StatusNotifier.notifyStatus("");

		} else {
			// cannot start the connection, because of an error

			// reset login info
			MsnManager.resetSessionDefaults();
			MsnManager.saveSettings();

			// Reached when connectTo returned without an open transport, so lastError is expected
			// to hold the cause.
			throw this.lastError;
		}
	}

	/**
	 * Asks the dispatch server for a referral. Returns a vector holding the
	 * host name and port, or throws an exception if no referral arrived.
	 * 
	 * @param username
	 *            the username to connect with.
	 */
	public final Vector requestReferral(String username) throws Exception {
		setError(null);
		// Both flags are cleared before connecting because the referral reply can arrive before
		// the wait below starts.
		this.referralReady = false;
		this.state = 4;
		StatusNotifier.notifyStatus(UiStrings.server + ": "
				+ UiStrings.dispatchServer);

		this.loginName = username;
		int port = Integer.parseInt(MsnManager.port);
		connectTo(MsnManager.server, port);
		// wait until the referral arrives or the timeout passes
		synchronized (this.waitLock) {
			// Wakes either when handleTransfer sets referralReady and closes the
			// connection, or when an error calls notifyWaiters; after 30 seconds it gives up. A
			// referral or error that came before the wait needs no wait.
			if (!this.referralReady && this.lastError == null) {
				this.waitLock.wait(30000);
			}
		}

		// create return value
		if (this.referralReady && lastError == null && port != -1) {
			// construct result value
			Vector result = new Vector();
			// serverHost holds the host that handleTransfer took from the referral; the
			// port returned is the configured one that was parsed above.
			result.addElement(this.serverHost);
			result.addElement(new Integer(port));
			return result;
		}

		// Falls through to the recorded error, or to the transport error when no referral came in
		// before the timeout.
		throw this.lastError != null ? this.lastError : this.transport.ioError;
	}

	/**
	 * Every new transport begins with the version announcement; the server's reply (type 32)
	 * starts the chain client info, then identify, then login.
	 */
	private void connectTo(String host, int port) throws Exception {
		// a new transport gets its close handled again
		this.closing = false;
		this.transport = new SocketSession(host, port, this);
		// A connection that failed to open reports its own I/O error and sends nothing.
		if (!this.transport.connected) {
			throw this.transport.ioError;
		}

		// announce the protocol version
		OutgoingMessage message = new OutgoingMessage(32, nextTransactionId());
		message.addPart("MSNP8");
		message.addPart("CVR0");
		this.transport.send(message);
	}

	public final String getDisplayName() {
		// When no display name is set or it is empty, the login name is used and kept.
		if (null == this.displayName || this.displayName.length() <= 0) {
			this.displayName = this.loginName;
		}
		return this.displayName;
	}

	public final void setPresence(String presenceState) {
		// "UNKNOWN" is never sent to the server, and calls made while disconnected are dropped.
		if (isConnected() && "UNKNOWN".compareTo(presenceState) != 0) {

			// set presence for this session
			OutgoingMessage message = new OutgoingMessage(
					9, nextTransactionId());
			this.presenceState = presenceState;
			message.addPart(this.presenceState);
			this.transport.send(message);
		}
	}

	public final void sendListAdd(Contact c, int listId) {
		try {
			// List id 2 is never sent for adds or removes; failures are swallowed so that editing
			// the list cannot throw to the UI.
			if (isConnected() && listId != 2) {

				OutgoingMessage message = new OutgoingMessage(2,
						nextTransactionId());
				message.addPart(ContactList.listTypeName(listId));
				message.addPart(c.name);
				message.addPart(c.name);

				this.transport.send(message);
			}
		} catch (Exception e) {
		}
	}

	public final void sendListRemove(Contact c, int listId) {
		try {
			if (isConnected() && listId != 2) {
				OutgoingMessage message = new OutgoingMessage(
						27, nextTransactionId());
				message.addPart(ContactList.listTypeName(listId));
				message.addPart(c.name);

				this.transport.send(message);
			}
		} catch (Exception e) {
		}
	}

	public final void resetLists() {
		if (isConnected()) {

			OutgoingMessage message = new OutgoingMessage(
					30, nextTransactionId());
			message.addPart("0");
			// The local lists are cleared before the request goes out, so the server's replies
			// rebuild them from empty.
			this.contactStore.clearContacts();
			this.groups.clear();
			this.doneCount = 0;
			this.transport.send(message);
		}
	}

	/**
	 * True if this instance is connected to a remote service.
	 */
	public final boolean isConnected() {
		if (this.transport == null) {
			return false;
		} else {
			return this.transport.connected;
		}
	}

	private int nextTransactionId() {
		// Pre-increment, so the first id sent is 1; switchboard replies are matched to their
		// session by this number.
		this.transactionId++;
		return this.transactionId;
	}

	/* ------ Handle incoming messages ------ */

	public final void handleMessage(Message message) {
		switch (message.type) {
		case 2:
			handleListUpdate(message);
			break;
		case 10:
			sendChallengeResponse(message);
			break;
		case 11:
			handlePresence(message);
			break;
		case 13:
			handleInitialPresence(message);
			break;
		case 17:
			handleGroup(message);
			break;
		case 18:
			handleListEntry(message);
			break;
		case 21:
			handleOnline(message);
			break;
		case 22:
			handleOtherStatus(message);
			break;
		case 25:
			handleRename(message);
			break;
		case 27:
			handleListRemove(message);
			break;
		case 29:
			handleInvite(message);
			break;
		case 30:
			handleSyncReply(message);
			break;
		case 31:
			handleLoginReply(message);
			break;
		case 32:
			sendClientInfo();
			break;
		case 33:
			handleTransfer(message);
			break;
		case 34:
			sendIdentify();
			break;
		case 37:
			handlePingReply();
			break;
		default:
			// other events are ignored
		}

		// catch-all
		if (this.lastError != null) {
			// notify connection errors to waiting UI components
			ContactListScreen.releaseWaiters();
			notifyWaiters();
		}
	}

	/**
	 * Called when the connection has been closed
	 */
	public final void onClosed() {
		// gets called internally when connection is closed
		if (closing) {
			return;
		}
		closing = true;

		// In state 4 (waiting for a referral) the connection closes on purpose, so chats stay open
		// and no error is recorded.
		if (state != 4) {
			// close all chat sessions
			for (int i = 0; i < this.chats.size(); i++) {
				MessageSession chat1 = (MessageSession) this.chats.elementAt(i);
				chat1.close();
			}

			if (state == 3) {
				MsnManager.getInstance().notifyConnectionLost();
				if (lastError == null && transport != null) {
					// Only fills in an error when none is recorded yet, so a more specific login
					// failure reported earlier is kept.
					setError(new Exception(transport.ioError.getMessage()));
				}
			} else if (state == 0) {
				if (lastError == null && transport != null) {
					setError(new Exception(transport.ioError.getMessage()));
				}
			} else if (state == 1) {
				if (lastError == null) {
					// A drop during the challenge step (state 1) is reported as a credentials
					// problem.
					setError(new Exception(UiStrings.checkCredentials));
				}
			}
		}

		// Clearing loggingIn allows signIn to be called again.
		this.loggingIn = false;
		this.loggedIn = false;
		// allow UI to release connect lock and/or error lock if necessary
		notifyWaiters();
		ContactListScreen.releaseWaiters();
	}

	private void notifyWaiters() {
		synchronized (this.waitLock) {
			this.waitLock.notifyAll();
		}
	}

	/* ------ Command handling ------ */

	private void sendClientInfo() {
		OutgoingMessage message = new OutgoingMessage(
				34, nextTransactionId());
		message.addPart("0x0409 winnt 5.1 i386 MSNMSGR 5.0.0540 MSMSGS "
				+ this.loginName);

		this.transport.send(message);
	}

	private void sendIdentify() {
		OutgoingMessage message = new OutgoingMessage(
				31, nextTransactionId());

		// send login request
		message.addPart("TWN");
		message.addPart("I");
		message.addPart(this.loginName);

		this.transport.send(message);

	}

	private void handleLoginReply(Message message) {
		// Creates an exception that is never used.
		new Exception("Notification server error.");
		try {
			String loginCookie = message.getSecurityData();

			// The first login reply carries the challenge; the second reply, "OK", confirms the
			// login.
			if (loginCookie.equals(ProtocolCommand
					.getCommandName(14))) {
				this.state = 1;
				int max = 1;
				Exception ex = null;
				String authResponse = null;
				String challenge = message.getChallenge();

				if (MsnManager.sessionToken == null
						|| MsnManager.sessionToken.length() <= 0) {
					// if session information missing, reset login info
					MsnManager.resetSessionDefaults();
					MsnManager.saveSettings();
				}

				String url = null;
				if (ZalvoRiaMidlet.proxyType == 0
						|| ZalvoRiaMidlet.proxyType == 1) {
					url = "";
				} else {
					url = "";
				}

				url = url + ZalvoRiaMidlet.getHttpUrl() + "/login?";
				// With max = 1 the loop makes up to two attempts, and only an IOException leads to
				// a retry. Any other failure ends the loop at once, and the null check below turns
				// it into "Login failed".
				for (int i = 0; i <= max; i++) {
					try {
						// send the remote service login request
						authResponse = HttpLogin.login(url, this.loginName,
								this.password, challenge);
						break;
					} catch (IOException e) {
						ex = e;
						if (i < max) {
							continue;
						} else {
							throw e;
						}
					} catch (Exception e) {
						ex = e;
						break;
					}
				}

				if (authResponse == null) {
					throw new Exception("Login failed:"
							+ (ex == null ? "" : ex.getMessage()));
				}

				// construct response message
				OutgoingMessage loginRequest = new OutgoingMessage(
						31, nextTransactionId());

				// send login request
				loginRequest.addPart(ProtocolCommand
						.getCommandName(14));
				loginRequest.addPart("S");
				loginRequest.addPart(authResponse);

				// The token is dropped if the transport has closed during the HTTP round trip.
				if (this.transport.connected) {
					this.transport.send(loginRequest);
				}
			} else if (loginCookie.equals("OK")) {
				// authentication successful, login at service
				// loggedIn is set before the waiting sign-in is woken, which reads it at once.
				this.loggedIn = true;

				MsnManager.getInstance().notifySignedIn();

				// The server sends the display name URL-encoded.
				this.displayName = TextUtil.urlDecode(message.getMessageText());
				this.state = 3;
				setError(null);
			} else {
				// unexpected response
				throw new IOException(UiStrings.checkCredentials);
			}
		} catch (Exception ex2) {
			// Every login failure is recorded as lastError, which handleMessage then uses to wake
			// the sign-in wait.
			ex2.printStackTrace();
			setError(new Exception(ex2.getMessage()));
		}
	}

	private void sendChallengeResponse(Message message) {
		try {
			OutgoingMessage auth = new OutgoingMessage(
					24, nextTransactionId());
			auth.addPart("PRODUCT_ID_PLACEHOLDER");
			auth.addPart("32");
			auth.addPart("\r\n");

			// The reply is a hash of the server challenge joined to the product key.
			auth.addPart(TextUtil.hash(message.getChallenge()
					+ "PRODUCT_KEY_PLACEHOLDER"));

			this.transport.send(auth);
		} catch (ProtocolException p) {
		}
	}

	private void handleTransfer(Message message) {
		try {
			String serviceType = message.getReferralType();
			// An SB referral opens a chat switchboard; any other referral moves the notification
			// connection to a new host.
			if (serviceType.equals("SB")) {
				// [Switchboard connection]
				// get session key
				String key = "" + message.transactionId;
				// obtain the associated session for this referral
				Object value = MessageSession.sessions.get(key);

				if (value != null) {
					// Each referral is used only once; replies whose transaction id has no pending
					// session are ignored.
					MessageSession.sessions.remove(key);
				}

				if (value == null) {
					return;
				} else {
					MessageSession session = ((MessageSession) value);
					// Sessions that are active or still connecting keep their current connection.
					if (!session.active && !session.connecting) {

						// close the existing switchboard connection
						session.close();

						session
								.setTarget(message.getHost(), message.getPort(),
										"None", message.getChallenge());
						session.outgoing = true;
						// register a connection to the host
						session.connect();
					}
				}
			} else {
				// [Notification connection]
				try {
					this.serverHost = message.getHost();
					message.getPort();
				} catch (Exception pe) {
					setError(new Exception(pe.getMessage()));
				}

				// The stored session is reset before requestReferral is woken, so the reset cannot
				// overwrite the referred server that the sign-in after it stores.
				MsnManager.resetSessionDefaults();
				MsnManager.saveSettings();

				// The flag is set before onClosed so that requestReferral, once woken by
				// notifyWaiters, sees the referral as ready.
				this.referralReady = true;
				onClosed();

				return;
			}
		} catch (ProtocolException pe) {
		}
	}

	private void handleInvite(Message message) {
		try {
			// received invitation to start message session
			String sessionId = message.getSessionId();
			String fromUsername = message.getUsername();
			String challengeId = message.getChallenge();
			String switchboard = null;
			int port = -1;
			switchboard = message.getHost();
			port = message.getPort();

			// try to find an existing switchboard for this session
			MessageSession chat = null;
			Vector sessions = findChats(fromUsername);

			if (sessions != null && sessions.size() > 0) {
				// check existing sessions for an open one
				for (int i = 0; i < sessions.size(); i++) {
					MessageSession tmp = (MessageSession) sessions
							.elementAt(i);

					// An existing session is reused only when isOneToOne allows it; otherwise a
					// new session is created.
					if (tmp != null && tmp.isOneToOne()) {
						chat = tmp;
						break;
					}
				}
			}

			if (chat == null) {
				chat = createChat(this.loginName, fromUsername, this);
				addChat(chat, true);
			}

			if (!chat.active && !chat.connecting) {
				chat.setTarget(switchboard, port, sessionId, challengeId);
				chat.outgoing = false;
				chat.connect();
			}
		} catch (ProtocolException p) {
		}
	}

	private static void notifyNickname(Message message) {
		try {
			MsnManager.getInstance().fireStatusEvent(message.getUsername(),
					7, message.getMessageText(),
					message.toString());

		} catch (ProtocolException p) {
		}
	}

	private static void notifyPresence(Message message) {
		try {
			MsnManager.getInstance()
					.fireStatusEvent(message.getUsername(),
							6, message.getStatus(),
							message.toString());
		} catch (ProtocolException p) {
		}
	}

	private void handleRename(Message m) {
		notifyNickname(m);
	}

	private void handlePresence(Message m) {
		notifyPresence(m);
	}

	private void handleInitialPresence(Message m) {
		notifyNickname(m);
		notifyPresence(m);
	}

	private void handleOnline(Message m) {
		notifyNickname(m);
		notifyPresence(m);
	}

	private void handleListEntry(Message m) {
		try {
			Contact c = new Contact(m.getUsername());
			c.setNickname(m.getMessageText());
			m.getIntegerList();
			c.lists = m.getListTypes();
			this.contactStore.addContact(c);
			MsnManager.getInstance().notifyContactListed(c);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}

		// Entries are counted even when parsing fails, so the download can still reach the count
		// announced by handleSyncReply.
		this.doneCount++;

		// Presence and keep-alive start only once the last entry arrives. If the count reply never
		// came, pendingCount stays 0 and this check never succeeds.
		if (this.doneCount == this.pendingCount) {
			// Download finished send the first presence notification
			MsnManager.getInstance().startKeepAlive();
			setPresence(this.presenceState);
		}
	}

	private void handleGroup(Message m) {
		java.util.Vector list = m.getIntegerList();
		if (list != null) {
			// Only the first integer is used as the key.
			Integer t = (Integer) list.elementAt(0);
			this.groups.put(t, m.getFriendlyName());
			MsnManager.getInstance().notifyGroup(m.getFriendlyName());
		}
	}

	private void handleListUpdate(Message m) {
		try {
			String username = m.getUsername();
			Contact c = this.contactStore.getContact(username);

			if (c != null) {
				c.setNickname(m.getMessageText());
				Hashtable lists = c.lists;
				Hashtable list1 = m.getListTypes();
				if (list1 != null) {
					Enumeration enumfunc = list1.elements();
					while (enumfunc.hasMoreElements()) {
						Integer value = (Integer) enumfunc.nextElement();
						// Adds list memberships to the ones the contact already has; existing
						// memberships are never removed here.
						lists.put(value, value);
					}
				}
			} else {
				c = new Contact(m.getUsername());
				c.lists = m.getListTypes();
				c.setNickname(m.getMessageText());
				this.contactStore.addContact(c);
			}
			MsnManager.getInstance().notifyContactAdded(c);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}

	private void handleListRemove(Message m) {
		try {
			String username = m.getUsername();
			Contact c = this.contactStore.getContact(username);

			if (c == null) {
				return;
			}
			Hashtable lists = m.getListTypes();
			// Removal from list 3 drops the contact entirely; any other list only loses the first
			// membership given.
			Integer inBuddyList = (Integer) lists.get(new Integer(3));

			if (c != null && lists != null && inBuddyList == null) {
				// remove the first given list from the contact
				Hashtable contLists = c.lists;
				Enumeration enumfunc = lists.elements();
				if (enumfunc.hasMoreElements()) {
					contLists.remove(enumfunc.nextElement());
				}
			}

			if (inBuddyList != null) {
				c = this.contactStore.getContact(m.getUsername());
				this.contactStore.removeContact(c);
			}
			MsnManager.getInstance().notifyContactRemoved(c);
		} catch (ProtocolException p) {
		}
	}

	private void handleSyncReply(Message m) {
		Vector tokens = m.args;

		try {
			// The expected entry count is the fourth argument; if it fails to parse, the previous
			// count is kept.
			this.pendingCount = Integer.parseInt((String) tokens.elementAt(3));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContactListScreen.releaseWaiters();
	}

	private static void handlePingReply() {
		MsnManager.getInstance().startKeepAlive();
	}

	private void handleOtherStatus(Message msg) {
		if (msg != null) {
			try {
				// An "OTH" exit status is recorded when another client used this account.
				String status1 = msg.getExitStatus();
				if (status1 != null && status1.length() > 0) {
					if (status1.equals("OTH")) {
						// another client used this account
						this.otherStatusSeen = true;
					}
				}
			} catch (ProtocolException pe) {
			}
		}
	}

	/* ------ Session Management ------ */

	/**
	 * Sends a request to the remote service for a switchboard, and returns the
	 * transaction id.
	 */
	public final int sendSwitchboardRequest() {
		// request a switchboard connection
		int transactionId = nextTransactionId();
		OutgoingMessage sb = new OutgoingMessage(
				33, transactionId);
		sb.addPart("SB");
		this.transport.send(sb);
		return transactionId;
	}

	/**
	 * Add a chat session to the chat list.
	 */
	public final void addChat(MessageSession session, boolean notify) {
		if (session != null) {
			this.chats.addElement(session);
			if (notify && this.chatListener != null) {
				this.chatListener.openSession(session);
			}
		}
	}

	/**
	 * Remove a chat session from the chat list.
	 */
	public final void removeChat(MessageSession session, boolean notify) {
		if (session != null) {

			try {
				// disconnect the connection
				if (session.isReady()) {
					// A goodbye message is sent only to ready sessions; errors are ignored so that
					// the session is always closed and removed.
					OutgoingMessage outMessage = new OutgoingMessage(
							22, -1);
					session.connection.send(outMessage);
				}
			} catch (Exception e) {
			}

			session.close();

			this.chats.removeElement(session);
		}
	}

	/**
	 * Find existing chat sessions for the given username.
	 */
	public final Vector findChats(String username) {
		Vector withGivenName = null;

		if (username != null && username.length() > 0 && this.chats != null
				&& this.chats.size() > 0) {
			// create a vector for the results
			withGivenName = new Vector();

			// find chat sessions with the given name
			MessageSession chat = null;

			for (int i = 0; i < this.chats.size(); i++) {
				chat = (MessageSession) this.chats.elementAt(i);
				String name = chat.name.toLowerCase();
				// Names are compared without regard to case. The result is null rather than empty
				// when the name is empty or there are no chats.
				if (name.equals(username.toLowerCase())) {
					withGivenName.addElement(chat);
				}
			}
		}

		return withGivenName;
	}

	private static MessageSession createChat(String name, String conversation,
			MsnConnection connection) {
		return new MessageSession(name, conversation, connection);
	}

	public final void notifyChatLeave(MessageSession chat, String aliasName) {
		if (this.chatListener != null) {
			this.chatListener.onLeave(chat, aliasName);
		}
	}

	public final void notifyChatJoin(MessageSession chat, String aliasName,
			String displayName) {
		if (this.chatListener != null) {
			this.chatListener.onJoin(chat, displayName);
		}
	}

	public final void chatMessageReceived(MessageSession session, String aliasName,
			String displayName, String message) {
		if (this.chatListener != null) {
			this.chatListener.onMessage(session, aliasName, displayName,
					message);
		}
	}

	private void setError(Exception ex) {
		// only report the first error
		if (this.lastError == null || ex == null) {
			this.lastError = ex;
		}
	}

}
