/*
 * Manages one chat session over its own socket. Messages to send are queued in outbox, and a
 * background thread delivers them once the session is active; while it is idle, enqueue asks the
 * listener for a new switchboard. setTarget stores the host, port, session id and ticket, connect
 * starts a PollThread, and open sends USR or ANS over a new SocketSession. Incoming commands
 * arrive in handleMessage, which tracks participants and marks the session active on JOI or an ANS
 * reply. resetState restores the idle state and closes the socket, and waitLock wakes a sender
 * waiting in flushQueue.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public final class MessageSession implements MessageHandler
{
    public String sessionId;

    public String server;

    public Integer port;

    public String name;

    public String user;

    public String ticket;

    public SocketSession connection;

    public int participantCount = 0;

    /**
     * Largest participantCount since the last reset; isOneToOne stays true while it is at most 1.
     */
    public int peakParticipants = 0;

    public Hashtable participants;

    public Vector outbox;

    /**
     * Makes open send USR instead of ANS; resetState sets it back to false.
     */
    public boolean outgoing = false;

    public boolean active = false;

    /**
     * Source of transaction ids; nextId pre-increments, so the first id after a reset is 1.
     */
    public int counter = 0;

    public MsnConnection listener;

    /**
     * Shared by every session; maps the string form of each switchboard request id to the session
     * that asked.
     */
    public static Hashtable sessions = new Hashtable();

    public Thread sendThread;

    /**
     * Time of the last scheduled retry; flushQueue schedules at most one retry per 5 seconds.
     */
    public long lastFlush = 0;

    public TimerTask flushTask;

    public boolean connecting = false;

    /**
     * Start time of the current switchboard attempt; a pending request older than 30 seconds
     * permits a new one.
     */
    public long lastActivity = 0;

    public long lastRefresh = 0;

    /**
     * flushQueue waits on this for up to 10 seconds; wakeUp notifies it when the session turns
     * active or resets.
     */
    public Object waitLock = new Object();

    public Object resetLock = new Object();

    /**
     * resetState only does work while this is false, and resetFlags clears it, so each attempt is
     * reset at most once.
     */
    public boolean initialized = false;

    public boolean closed = false;

    public boolean pendingRequest = false;

    /**
     * initialized is false here, so resetState builds the empty participant table and zeroes the
     * counters.
     */
    public MessageSession(String user, String name, MsnConnection listener) {
        this.user = user;

        this.name = name;
        outbox = new Vector();
        this.listener = listener;

        resetState();
    }

    /**
     * Creates an empty entry list.
     */
    private void createParticipants() {
        //------ By the time we get here, we need an entry list
        participants = new Hashtable();
    }

    /**
     * Joins each participant's address, shortened to 6 characters, with commas. Returns an empty
     * string when there are no participants.
     */
    public final String listParticipants() {
        String list = "";
        Enumeration keys;

        keys = participants.keys();
        while (keys.hasMoreElements()) {
            Object objKey = keys.nextElement();
            Contact contact = (Contact)participants.get(objKey);
            list += TextUtil.truncate(contact.name, 6);

            if (keys.hasMoreElements()) {
                list += ",";
            }
        }
        return list;
    }

    private Contact getParticipant(String sName) {
        return (Contact)participants.get(sName);
    }

    private void loadParticipant() {
        getParticipant(name);
    }

    private void updateCounts() {
        participantCount = participants.size();
        if (participantCount > peakParticipants) {
            peakParticipants = participantCount;
        }
    }

    /**
     * active is cleared so isReady stays false until JOI or an ANS reply arrives on the new
     * connection.
     */
    public final void setTarget(String host, int port, String sess, String ticket) {
        this.server = host;
        this.port = new Integer(port);
        this.sessionId = sess;
        this.ticket = ticket;
        active = false;
    }

    /**
     * Flags are reset before connecting is set, because resetFlags clears connecting.
     */
    public final void connect() {
        resetFlags();
        connecting = true;
        PollThread t = new PollThread(this);
        t.start();
    }

    /**
     * Sends USR with user and ticket when outgoing is set (the switchboard was requested here), and
     * otherwise answers an invitation with ANS, user, ticket and sessionId. Returns false when the
     * socket did not connect.
     */
    public final boolean open() {
        connection = new SocketSession(server, port, this);
        if ((connection != null) && (connection.connected)) {
            OutgoingMessage out;
            if (outgoing) {
                out = new OutgoingMessage(31, nextId());
                out.addPart(user);
                out.addPart(ticket);
            } else {
                out = new OutgoingMessage(4, nextId());
                out.addPart(user);
                out.addPart(ticket);
                out.addPart(sessionId);
            }
            connection.send(out);
            return true;
        }
        return false;
    }

    /**
     * While inactive, a switchboard is requested if none is pending, or if the pending one started
     * over 30 seconds ago; e.g. 31000 ms since lastActivity requests again, 20000 ms does not.
     */
    private void requestSwitchboardIfIdle() {
        if (!active) {
            boolean doRequest = false;
            if (pendingRequest) {
                if ((System.currentTimeMillis() - lastActivity) > 30000) {
                    doRequest = true;
                }
            } else {
                doRequest = true;
            }
            if (doRequest) {
                requestSwitchboard();
            }
        }
    }

    /**
     * Queues a CAL (type 8) for the alias; enqueue always reports true, even before the message is
     * sent.
     */
    public final boolean invite(String alias) {
        OutgoingMessage out = new OutgoingMessage(8, nextId());
        out.addPart(alias);
        return enqueue(out);
    }

    /**
     * Dispatches on command code: CAL stores the session id, BYE removes a participant, ANS and
     * JOI mark the session active, IRO adds a roster entry without notice, a USR reply invites
     * name, and MSG is handled as an IM; other codes are ignored.
     */
    public final void handleMessage(Message msg) {
        switch (msg.type) {
        case 8:
            handleCallReply(msg);

            return;
        case 7:
            handleLeave(msg);

            return;
        case 4:
            handleAnswerReply();

            return;
        case 15:
            handleRoster(msg);

            return;
        case 16:
            handleJoin(msg);

            return;
        case 31:
            inviteContact();

            return;
        case 19:
            handleIm(msg);

            return;
        }
    }

    /**
     * resetState runs only if initialized was cleared, so a close after close is a no-op.
     */
    public final void onClosed() {
        resetState();
    }

    private void handleLeave(Message msg) {
        try {
            String sName = msg.getUsername();
            participants.remove(sName);
            loadParticipant();

            updateCounts();

            listener.notifyChatLeave(this, sName);

            // The session ends when the last participant leaves; any failure in this handler is
            // swallowed.
            if (participants.size() <= 0) {
                close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only with a connected listener; resetFlags marks the request pending, and the returned id is
     * kept as a string key in sessions.
     */
    private void requestSwitchboard() {
        if (listener.isConnected()) {
            resetFlags();
            lastActivity = System.currentTimeMillis();

            String requestId = "" + listener.sendSwitchboardRequest();

            sessions.put(requestId, this);
        }
    }

    /**
     * The closed guard turns repeated calls into no-ops until resetFlags clears it again.
     */
    public final void close() {
        if (!closed) {
            closed = true;
            resetState();
        }
    }

    private void resetFlags() {
        pendingRequest = true;
        // The attempt starts now, so sends while it rings do not request another switchboard.
        lastActivity = System.currentTimeMillis();
        connecting = false;
        initialized = false;
        closed = false;
        active = false;
    }

    /**
     * Requires a connection; wakes the sender, then sends a status text at most every 30 minutes.
     * lastRefresh starts at 0, so the first activation always sends. A blank status becomes null,
     * which queues nothing but still runs the sender.
     */
    private void markActive() {
        if (connection != null) {
            connecting = false;
            active = true;
            wakeUp();

            long curTime = System.currentTimeMillis();
            if ((curTime - lastRefresh) > (1000 * 60 * 30)) { // 30 minutes
                lastRefresh = curTime;

                String text = ZalvoRiaMidlet.buildStatusText();
                if (text != null) {
                    if (text.trim().length() == 0) {
                        text = null;
                    }
                }
                sendText(text);
            }
        }
    }

    private void resetState() {

        // The check and set of initialized happen under resetLock, so only one of several
        // concurrent callers resets the session.
        synchronized (resetLock) {
            if (!initialized) {
                initialized = true;
                // Wakes a waiting sender early; after the reset, active is false, so that sender
                // skips its send loop.
                wakeUp();

                createParticipants();
                loadParticipant();
                updateCounts();
                peakParticipants = 0;

                outgoing = false;

                sendThread = null;

                pendingRequest = false;
                active = false;
                connecting = false;

                counter = 0;
                lastActivity = 0;

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            }
        }
    }

    private void wakeUp() {
        notifyLock();
    }

    private void notifyLock() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Sent straight on the socket, not queued, because the outbox only drains once active is set,
     * and that happens later on JOI.
     */
    private void inviteContact() {
        OutgoingMessage out = new OutgoingMessage(8, nextId());
        out.addPart(name);

        connection.send(out);
    }

    /**
     * If the reply cannot be parsed, the previous session id is kept.
     */
    private void handleCallReply(Message msg) {
        try {
            sessionId = msg.getSessionId();
        } catch (ProtocolException ex) {
        }
    }

    private void handleJoin(Message msg) {
        storeParticipant(msg, true);
        markActive();
    }

    private void handleRoster(Message msg) {
        storeParticipant(msg, false);
    }

    /**
     * A contact already in the contact list is reused; an unknown name gets a new Contact with the
     * alias as nickname. Storing the same name again replaces the entry, so the count does not
     * change.
     */
    private void storeParticipant(Message msg, boolean notifyJoin) {
        try {
            String sName = msg.getUsername();
            String sAlias = msg.getMessageText();

            Contact currentContact = null;
            ContactList contactList = MsnManager.getInstance().getContactList();
            currentContact = contactList.getContact(sName);

            if (currentContact == null) {
                currentContact = new Contact(sName);
                currentContact.setNickname(sAlias);
            }

            participants.put(sName, currentContact);

            loadParticipant();
            updateCounts();

            if (notifyJoin) {
                listener.notifyChatJoin(this, sName, sAlias);
            }
        } catch (Exception ex) {
        }
    }

    private void handleAnswerReply() {
        markActive();
    }

    // MSG
    private void handleIm(Message msg) {
        try {
            // Only plain-text IMs are passed on to the listener.
            String content = "";
            // The body starts after the first blank line (CRLF CRLF) following the matched header;
            // e.g. "...X-MMS-IM-Format: FN=x\r\n\r\nhi" yields "hi".
            int ndx = msg.payload.indexOf("X-MMS-IM-Format");
            if (ndx < 0) {
                ndx = msg.payload.indexOf("text/plain;");
            }

            if (ndx >= 0) {
                int headerStart = msg.payload.indexOf("\r\n\r\n", ndx + 1);
                content = msg.payload.substring(headerStart + 4);

                String sAlias = TextUtil.urlDecode(msg.getMessageText());
                listener.chatMessageReceived(this, msg.getUsername(), sAlias, content);
            }
        } catch (Exception ex) {
        }
    }

    private int nextId() {
        counter++;
        return counter;
    }

    public final boolean isReady() {
        if (active && (connection != null)) {
            return true;
        }
        return false;
    }

    public final boolean isOneToOne() {
        if (peakParticipants <= 1) {
            return true;
        }

        return false;
    }

    /**
     * A null text queues nothing but still checks the switchboard and starts the sender.
     */
    public final boolean sendText(String text) {
        // update session timestamp and re-join if necessary
        if (text == null) {
            return enqueue(null);
        }

        OutgoingMessage out = new OutgoingMessage(19, nextId());
        String content = "MIME-Version: 1.0\r\n" +
                         "Content-Type: text/plain; charset=UTF-8\r\n" +
                         "X-MMS-IM-Format: FN=MS%20Shell%20Dlg; EF=; CO=0; CS=0; PF=0\r\n\r\n" +
                         text;

        out.addPart("U");
        byte[] bytes = null;
        try {
            bytes = content.getBytes("UTF-8");
            // The length part counts UTF-8 bytes of headers plus text, not chars; e.g. "é" adds 2.
            out.addPart(new Integer(bytes.length).toString());
            out.setPayload(content);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return enqueue(out);
    }

    /**
     * The message is kept even when no switchboard exists yet; delivery happens later on the
     * sender thread.
     */
    private boolean enqueue(OutgoingMessage msg) {
        requestSwitchboardIfIdle();

        if (msg != null) {
            outbox.addElement(msg);
        }

        startSender();

        return true;
    }

    private void startSender() {
        if (outbox.size() > 0) {
            // At most one live sender thread; a new one starts only when the queue is non-empty
            // and the previous one has ended.
            if ((sendThread == null) || (!sendThread.isAlive())) {
                sendThread = new Thread() {
                    public final void run() {
                        runFlush(MessageSession.this);
                    }
                };

                sendThread.start();
            }
        }
    }

    /**
     * Waits up to 10 seconds for activation, then sends in queue order. Each message is removed
     * only after a successful send; a failed send leaves it at the head of the queue and calls
     * resetState.
     */
    private void flushQueue() {
        if (!active) {
            try {
                synchronized (waitLock) {
                    waitLock.wait(10000);
                }
            } catch (Exception ex) {
            }
        }

        OutgoingMessage msg;
        try {
            if (active) {
                synchronized (outbox) {
                    while ((outbox.size() > 0) && active) {
                        msg = (OutgoingMessage) outbox.elementAt(0);

                        if (trySend(msg)) {
                            outbox.removeElementAt(0);
                        } else {
                            resetState();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retry later if messages are still queued.
        long currentTimeMillis = System.currentTimeMillis();
        // A retry is scheduled only if messages remain and 5 seconds have passed since the last
        // one; the task calls enqueue with null, which rechecks the switchboard and restarts the
        // sender.
        if ((outbox.size() > 0) && ((currentTimeMillis - lastFlush) > 5000)) {
            lastFlush = currentTimeMillis;

            flushTask = new TimerTask() {
                public final void run() {
                    enqueueFor(MessageSession.this, null);
                }
            };

            SystemUtils.timer.schedule(flushTask, 5000);
        }
    }

    private boolean trySend(OutgoingMessage msg) {
        if (isReady()) {
            return connection.send(msg);
        }
        return false;
    }

    public static void runFlush(MessageSession session) {
        session.flushQueue();
    }

    public static boolean enqueueFor(MessageSession session, OutgoingMessage out) {
        return session.enqueue(out);
    }
}
