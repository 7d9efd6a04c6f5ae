/*
 * Keeps the sign-in settings and the cached session host, port and token in static fields, stored
 * as one record joined with TextUtil. The static initializer first resets and then loads these
 * fields, so every field has a value even when loading fails. applySettings merges new values,
 * saves them when any value changed, and always calls connect. connect either asks for a referral
 * or uses the cached host and port, then creates an MsnConnection and signs in, and most instance
 * methods delegate to that session. Listener notifications carry an event code that
 * notifyListeners maps to a ContactListScreen method.
 */
package unnamed;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages a connection with the MSN server and holds the stored settings of
 * the signed in user.
 */
public class MsnManager {

	/**
	 * Defaults that applySettings and resetSettings use when no value is given.
	 */
	public static String DEFAULT_SERVER = "messenger.hotmail.com";
	public static String DEFAULT_PORT = "1863";
	public static String DEFAULT_LOGIN_URL = "nexus.passport.com/rdr/pprdr.asp";

	public static MsnManager instance;

	public static MsnManager getInstance() {
		return instance;
	}

	// event handling
	public Vector listeners = new Vector();
	/**
	 * notifyListeners holds this lock only while copying the listeners vector.
	 */
	public Object listenersLock = new Object();

	// current session
	public static Object storeLock = new Object();
	/**
	 * sendKeepAlive holds this lock while it reads the current session.
	 */
	public Object sessionLock = new Object();
	public TimerTask keepAliveTask;
	public MsnConnection session;

	public static String account;
	public static String password;
	public static String server;
	public static String port;
	public static String loginUrl;

	public static String serverHost;
	public static String serverPort;
	public static String sessionToken;

	/**
	 * parseSettings splits the stored record on this character.
	 */
	public static char separator = 0;

	static {
		resetSettings();
		loadSettings();
	}

	/**
	 * Each empty argument is replaced by its default before comparing. Account, port and login URL
	 * are compared trimmed and case-insensitively, server trimmed only, and password exactly. For
	 * example, " User@x" against a stored "user@x" is not a change, and the stored text is kept.
	 */
	public final void applySettings(String loginID, String loginPassword, String hostServer, String hostPort, String loginUrl, String httpUrl, String presence) throws Exception {
		boolean dirty = false;
		boolean hostDirty = false;
		if (loginID == null || loginID.length() <= 0) {
			loginID = "not_set@hotmail.com";// $NON-NLS-1$
		}
		if (!loginID.toLowerCase().trim().equals(account.toLowerCase().trim())) {
			dirty = true;
			account = loginID;
		}
		if (loginPassword == null || loginPassword.length() <= 0) {
			loginPassword = "";// $NON-NLS-1$
		}
		if (!loginPassword.equals(password)) {
			dirty = true;
			password = loginPassword;
		}
		if (hostServer == null || hostServer.length() <= 0) {
			hostServer = DEFAULT_SERVER;
		}
		if (!hostServer.trim().equals(server.trim())) {
			dirty = true;
			hostDirty = true;
			server = hostServer;
		}
		if (hostPort == null || hostPort.length() <= 0) {
			hostPort = DEFAULT_PORT;
		}
		if (!hostPort.toLowerCase().trim().equals(port.toLowerCase().trim())) {
			dirty = true;
			hostDirty = true;
			port = hostPort;
		}
		if (loginUrl == null || loginUrl.length() <= 0) {
			loginUrl = DEFAULT_LOGIN_URL;
		}
		if (!loginUrl.toLowerCase().trim().equals(MsnManager.loginUrl.toLowerCase().trim())) {
			dirty = true;
			hostDirty = true;
			MsnManager.loginUrl = loginUrl;
		}
		// Changing the server, port or login URL clears the cached session host, port and token to
		// "0", so the next connect asks for a referral. Settings are saved only when something
		// changed, but connect runs every time.
		if (dirty) {
			if (hostDirty) {
				resetSessionDefaults();
			}
			saveSettings();
		}
		connect(account, password, presence, true);
	}

	public final void connect(final String login, final String pass, final String presence, final boolean waitForList) throws Exception {
		Vector myServer = new Vector();
		// A null host is replaced by the "0" placeholders and persisted before use.
		if (MsnManager.serverHost == null) {
			MsnManager.serverHost = "0"; // $NON-NLS-1$
			MsnManager.serverPort = "0"; // $NON-NLS-1$
			MsnManager.saveSettings();
		}
		// A trimmed host of one character or less, such as the "0" placeholder, means there is no
		// cached host, so a referral is requested for this login.
		if (MsnManager.serverHost.trim().length() <= 1) {
			final MsnConnection dispatch = new MsnConnection();
			myServer = dispatch.requestReferral(login);
		} else {
			// A stored port that is not numeric throws NumberFormatException out of connect.
			final Integer serverPort = Integer.valueOf(MsnManager.serverPort);
			myServer.addElement(MsnManager.serverHost);
			myServer.addElement(serverPort);
		}
		// The vector is read as a host String followed by a port Integer. A null vector or one
		// with fewer than two elements sends event 3 and creates no session.
		if (myServer == null || myServer.size() < 2) {
			notifyNoReferral();
			return;
		} else {
			int c = 0;
			final String sessionHost = (String) myServer.elementAt(c++);
			final Integer instancePort = (Integer) myServer.elementAt(c++);
			session = new MsnConnection(sessionHost, instancePort.intValue());
			session.signIn(login, pass, presence, waitForList);
		}
	}

	public final boolean isConnected() {
		if (session != null) {
			return session.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * This method and the delegating methods below need connect to have created a session; before
	 * that, session is null and the call throws NullPointerException.
	 */
	public final String getLoginName() {
		return session.loginName;
	}

	public final String getDisplayName() {
		return session.getDisplayName();
	}

	public final void setPresence(final String status) {
		session.setPresence(status);
	}

	public final String getPresence() {
		return session.presenceState;
	}

	public final void addToList(final Contact contact, final int listType) {
		session.sendListAdd(contact, listType);
	}

	public final void removeFromList(final Contact contact, final int listType) {
		session.sendListRemove(contact, listType);
	}

	public final ContactList getContactList() {
		return session.contactStore;
	}

	public final void requestContactList() {
		session.resetLists();
	}

	public final void addListener(final ContactListScreen listener) {
		listeners.addElement(listener);
	}

	/**
	 * Handlers run on a snapshot taken under the lock, so they run without holding it. An
	 * exception from one handler is printed, and the remaining handlers are still called.
	 */
	private void notifyListeners(final int eventType, final Object parameter) {
		Vector iterator = null;
		synchronized (listenersLock) {
			iterator = new Vector();
			for (int c = 0; c < listeners.size(); c++) {
				iterator.addElement(listeners.elementAt(c));
			}
		}
		final Enumeration en = iterator.elements();
		while (en.hasMoreElements()) {
			try {
				final ContactListScreen handler = (ContactListScreen) en.nextElement();
				switch (eventType) {
				case 1:
					handler.handleEvent((StatusEvent) parameter);
					break;
				case 2:
					handler.showDisconnectWarning();
					break;
				case 4:
					handler.markReady();
					break;
				case 6:
					handler.onEntryListed((Contact) parameter);
					break;
				case 7:
					handler.onEntryAdded((Contact) parameter);
					break;
				case 8:
					handler.onEntryRemoved((Contact) parameter);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void fireStatusEvent(final String address, final int type, final Object value, final String text) {
		notifyListeners(1, new StatusEvent(address, type, value, text));
	}

	public final void notifyConnectionLost() {
		notifyListeners(2, null);
	}

	public final void notifyNoReferral() {
		notifyListeners(3, null);
	}

	public final void notifySignedIn() {
		notifyListeners(4, null);
	}

	public final void notifyGroup(final String message) {
		notifyListeners(5, message);
	}

	public final void notifyContactListed(final Contact contact) {
		notifyListeners(6, contact);
	}

	public final void notifyContactAdded(final Contact contact) {
		notifyListeners(7, contact);
	}

	public final void notifyContactRemoved(final Contact contact) {
		notifyListeners(8, contact);
	}

	/**
	 * On first use the store is empty, so the current reset values are written as record 1 before
	 * it is read back. Only record 1 is read. A store failure leaves the defaults in place.
	 */
	public static void loadSettings() {
		synchronized (storeLock) {
			resetSettings();
			try {
				RecordStore rs = RecordStore.openRecordStore("msn_server_store", true);
				byte[] data = null;
				if (rs.getNumRecords() <= 0) {
					data = serializeSettings();
					rs.addRecord(data, 0, data.length);
				}
				data = rs.getRecord(1);
				rs.closeRecordStore();
				parseSettings(data);
			} catch (RecordStoreException ex) {
				resetSettings();
			}
		}
	}

	/**
	 * After writing record 1, the fields are reloaded from the store. The nested loadSettings call
	 * takes storeLock again, which works because Java monitors are reentrant.
	 */
	public static void saveSettings() {
		synchronized (storeLock) {
			byte[] data = serializeSettings();
			try {
				RecordStore rs = RecordStore.openRecordStore("msn_server_store", true);
				if (rs.getNumRecords() <= 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
				// the settings keep the values that were not written, not the old record's
				return;
			}
			loadSettings();
		}
	}

	/**
	 * The record needs eight pieces. With fewer, the fields before the missing index are assigned,
	 * then resetSettings overwrites them all, so a short record never leaves the settings half
	 * set.
	 */
	public static void parseSettings(final byte[] data) {
		synchronized (storeLock) {
			try {
				final String raw = new String(data);
				final String[] pieces = TextUtil.split(raw, separator);
				if (pieces == null) {
					throw new NullPointerException("Unable to get settings details!");
				}
				MsnManager.account = pieces[0];
				MsnManager.password = pieces[1];
				MsnManager.server = pieces[2];
				MsnManager.port = pieces[3];
				MsnManager.loginUrl = pieces[4];
				MsnManager.serverHost = pieces[5];
				MsnManager.serverPort = pieces[6];
				MsnManager.sessionToken = pieces[7];
			} catch (NullPointerException ex) {
				resetSettings();
			} catch (IndexOutOfBoundsException ex) {
				resetSettings();
			}
		}
	}

	public static byte[] serializeSettings() {
		synchronized (storeLock) {
			// Only the first five fields are checked. If any of them is null, all fields,
			// including the session ones, are reset.
			if (account == null || password == null || server == null || port == null || loginUrl == null) {
				resetSettings();
			}
			String raw = "";// $NON-NLS-1$
			raw = TextUtil.join(raw, account);
			raw = TextUtil.join(raw, password);
			raw = TextUtil.join(raw, server);
			raw = TextUtil.join(raw, port);
			raw = TextUtil.join(raw, loginUrl);
			raw = TextUtil.join(raw, serverHost);
			raw = TextUtil.join(raw, serverPort);
			raw = TextUtil.join(raw, sessionToken);
			return raw.getBytes();
		}
	}

	public static void resetSettings() {
		synchronized (storeLock) {
			account = "not_set@hotmail.com";// $NON-NLS-1$
			password = "unknown";// $NON-NLS-1$
			server = DEFAULT_SERVER;
			port = DEFAULT_PORT;
			loginUrl = "nexus.passport.com/rdr/pprdr.asp";// $NON-NLS-1$
			resetSessionDefaults();
		}
	}

	public static void resetSessionDefaults() {
		synchronized (storeLock) {
			serverHost = "0";// $NON-NLS-1$
			serverPort = "0";// $NON-NLS-1$
			sessionToken = "0";// $NON-NLS-1$
		}
	}

	/**
	 * The new values are stored lowercased and trimmed and compared with the stored values
	 * exactly, so an unchanged host does not trigger a save. Null arguments throw
	 * NullPointerException.
	 */
	public static void updateSession(final String serverHost, final String serverPort) {
		boolean hostDirty = false;
		if (!serverHost.toLowerCase().trim().equals(MsnManager.serverHost)) {
			hostDirty = true;
			MsnManager.serverHost = serverHost.toLowerCase().trim();
		}
		if (!serverPort.toLowerCase().trim().equals(MsnManager.serverPort)) {
			hostDirty = true;
			MsnManager.serverPort = serverPort.toLowerCase().trim();
		}
		if (hostDirty) {
			saveSettings();
		}
	}

	// ping management

	public final void startKeepAlive() {
		// Stopping first leaves at most one pending task from this object. schedule with a single
		// delay runs the task once, after 55000 ms.
		stopKeepAlive();
		keepAliveTask = new TimerTask() {
			public void run() {
				sendKeepAlive();
			}
		};
		SystemUtils.timer.schedule(keepAliveTask, 55000); // 55 seconds
	}

	public final void stopKeepAlive() {
		SystemUtils.cancelTask(keepAliveTask);
	}

	/**
	 * The message is sent only when both the session and its transport report connected. A missing
	 * or closed session does nothing.
	 */
	public final void sendKeepAlive() {
		MsnConnection conn = null;
		synchronized (sessionLock) {
			conn = session;
			if (conn != null && conn.isConnected()) {
				SocketSession trans = conn.transport;
				if (trans != null && trans.connected) {
					trans.send(new OutgoingMessage(36, -1));
				}
			}
		}
	}

}
