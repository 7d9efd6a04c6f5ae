/*
 * Stand-in for the servers the MIDlet talks to, which can't be had here: the messenger's dispatch,
 * notification and switchboard servers, the app's HTTP login gateway and its licence server, and
 * the socket relay its "Use private" socket proxy points at. Accounts, contact lists and presence
 * live in memory. The licence server always refuses.
 *
 *   java stubs/standin/MessengerStandIn.java [--port 1863] [--http 8080] [--relay 1080] \
 *        login:password:Friendly Name ...
 *
 * Dispatch listens on 127.0.0.1, notification on 127.0.0.2 and switchboards on 127.0.0.3, all on
 * --port; the gateway (/login, /register) and the relay listen on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class MessengerStandIn {

    static final int FL = 1, AL = 2, BL = 4, RL = 8;
    static final String[] LIST_NAMES = {"FL", "AL", "BL", "RL"};
    /** Product ids the client may answer a challenge with, and their keys. */
    static final Map<String, String> PRODUCT_KEYS = Map.of("PRODUCT_ID_PLACEHOLDER", "PRODUCT_KEY_PLACEHOLDER");

    final class Account {
        final String login, password;
        String name;
        final Map<String, Integer> lists = new LinkedHashMap<>();
        /** The status and name each contact was last shown to this account as; absent when offline. */
        final Map<String, String> shown = new HashMap<>();
        String status = "FLN", ticket;
        Connection notification;
        int serial;

        Account(String login, String password, String name) {
            this.login = login;
            this.password = password;
            this.name = name;
        }

        boolean has(String contact, int list) {
            return (lists.getOrDefault(contact, 0) & list) != 0;
        }

        boolean online() {
            return notification != null && !status.equals("FLN") && !status.equals("HDN");
        }
    }

    final class Switchboard {
        final String id = Integer.toString(random.nextInt(90000) + 10000);
        final List<Connection> members = new ArrayList<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Switchboard cookies: cookie to login, and the board an invitation cookie joins. */
    final Map<String, String> cookies = new HashMap<>();
    final Map<String, Switchboard> invitations = new HashMap<>();
    final Random random = new Random();
    final List<ServerSocket> listeners = new ArrayList<>();
    HttpServer http;
    int port;
    public int relayPort;
    /** How often each login answered a challenge right ("QRY login") or pinged ("PNG login"). */
    public final Map<String, Integer> counts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = 1863, httpPort = 8080, relayPort = 1080;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--http")) httpPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--relay")) relayPort = Integer.parseInt(args[++i]);
            else names.add(args[i]);
        }
        start(port, httpPort, relayPort, names.toArray(new String[0]));
        System.out.println("dispatch 127.0.0.1:" + port + ", HTTP gateway 127.0.0.1:" + httpPort
                + ", socket relay 127.0.0.1:" + relayPort);
    }

    /** Starts every server; each account is "login:password:Friendly Name". */
    public static MessengerStandIn start(int port, int httpPort, int relayPort, String... specs) throws IOException {
        MessengerStandIn s = new MessengerStandIn();
        s.port = port;
        s.relayPort = relayPort;
        for (String spec : specs) {
            String[] p = spec.split(":", 3);
            s.accounts.put(p[0], s.new Account(p[0], p[1], p[2].replace(" ", "%20")));
        }
        for (Account a : s.accounts.values()) {
            for (Account b : s.accounts.values()) {
                if (a != b) a.lists.put(b.login, FL | AL | RL);
            }
        }
        s.listen("127.0.0.1", port, "dispatch");
        s.listen("127.0.0.2", port, "notification");
        s.listen("127.0.0.3", port, "switchboard");
        s.listen("127.0.0.1", relayPort, "relay");
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            byte[] body = s.gateway(exchange.getRequestURI().getPath(), q).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s.http.start();
        return s;
    }

    public synchronized void kick(String login) { close(accounts.get(login).notification.socket); }

    public void stop() throws IOException {
        http.stop(0);
        for (ServerSocket l : listeners) l.close();
    }

    synchronized String gateway(String path, Map<String, String> q) {
        if (path.equals("/login")) {
            Account a = accounts.get(q.getOrDefault("username", ""));
            if (a == null || !a.password.equals(q.get("password"))) return "ERR wrong user name or password";
            a.ticket = "t=" + Long.toHexString(random.nextLong());
            return a.ticket;
        }
        if (path.equals("/register")) return "004 licence key refused";
        return "ERR not found";
    }

    void listen(String host, int port, String kind) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        listeners.add(server);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        if (kind.equals("relay")) relay(socket);
                        else new Connection(socket, kind).run();
                    }).start();
                }
            } catch (IOException closed) {
                // the listener was stopped
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Reads "host:port" and a newline, then passes bytes both ways. */
    void relay(Socket client) {
        try {
            String target = readLine(client.getInputStream(), '\n').trim();
            int colon = target.lastIndexOf(':');
            Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            new Thread(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // either side closed
        }
        close(from);
        close(to);
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static String readLine(InputStream in, char end) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != end) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** One client connection to the dispatch, notification or switchboard server. */
    final class Connection {
        final Socket socket;
        final String kind;
        InputStream in;
        OutputStream out;
        Account account;
        String login, challenge;
        Switchboard board;

        Connection(Socket socket, String kind) {
            this.socket = socket;
            this.kind = kind;
        }

        void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                while (true) {
                    String[] a = readLine(in, '\n').trim().split(" ");
                    byte[] payload = null;
                    if (a[0].equals("MSG") || a[0].equals("QRY")) {
                        payload = in.readNBytes(Integer.parseInt(a[a.length - 1]));
                    }
                    synchronized (MessengerStandIn.this) {
                        if (!handle(a, payload)) break;
                    }
                }
            } catch (Exception closed) {
                // the client went away
            }
            synchronized (MessengerStandIn.this) {
                closed();
            }
        }

        synchronized void send(String line) {
            send(line, null);
        }

        synchronized void send(String line, byte[] payload) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                if (payload != null) out.write(payload);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        /** Answers one command; false ends the connection. */
        boolean handle(String[] a, byte[] payload) throws Exception {
            String cmd = a[0], trid = a.length > 1 ? a[1] : "";
            switch (cmd) {
                case "VER":
                    send("VER " + trid + " MSNP8 CVR0");
                    return true;
                case "CVR":
                    send("CVR " + trid + " 5.0.0540 5.0.0540 5.0.0540 http://localhost http://localhost");
                    return true;
                case "USR":
                    return kind.equals("switchboard") ? switchboardLogin(a) : signIn(a);
                case "SYN":
                    send("SYN " + trid + " 1 " + account.lists.size() + " 0");
                    for (Map.Entry<String, Integer> e : account.lists.entrySet()) {
                        send("LST " + e.getKey() + " " + nameOf(e.getKey()) + " " + e.getValue() + " 0");
                    }
                    return true;
                case "CHG":
                    boolean signingIn = account.status.equals("FLN");
                    account.status = a[2];
                    send("CHG " + trid + " " + a[2]);
                    if (signingIn) {
                        for (String c : account.lists.keySet()) {
                            Account other = accounts.get(c);
                            if (other != null && account.has(c, FL) && visible(other, account)) {
                                account.shown.put(c, other.status + " " + other.name);
                                send("ILN " + trid + " " + other.status + " " + c + " " + other.name);
                            }
                        }
                        challenge = Long.toHexString(random.nextLong());
                        send("CHL 0 " + challenge);
                    }
                    refresh(account);
                    return true;
                case "QRY":
                    String key = PRODUCT_KEYS.get(a[2]);
                    if (key == null || !md5(challenge + key).equals(new String(payload, StandardCharsets.UTF_8))) {
                        send("540 " + trid);
                        return false;
                    }
                    counts.merge("QRY " + account.login, 1, Integer::sum);
                    send("QRY " + trid);
                    return true;
                case "ADD":
                case "REM":
                    changeList(cmd, trid, a[2], a[3]);
                    return true;
                case "PNG":
                    counts.merge("PNG " + account.login, 1, Integer::sum);
                    send("QNG 50");
                    return true;
                case "REA":
                    account.name = a[3];
                    send("REA " + trid + " " + (++account.serial) + " " + a[2] + " " + a[3]);
                    refresh(account);
                    return true;
                case "XFR":
                    String cookie = Long.toHexString(random.nextLong());
                    cookies.put(cookie, account.login);
                    send("XFR " + trid + " SB 127.0.0.3:" + port + " CKI " + cookie);
                    return true;
                case "CAL":
                    Account callee = accounts.get(a[2]);
                    if (callee == null || !visible(callee, accounts.get(login))) {
                        send("217 " + trid);
                        return true;
                    }
                    send("CAL " + trid + " RINGING " + board.id);
                    String invite = Long.toHexString(random.nextLong());
                    cookies.put(invite, callee.login);
                    invitations.put(invite, board);
                    callee.notification.send("RNG " + board.id + " 127.0.0.3:" + port + " CKI " + invite
                            + " " + login + " " + nameOf(login));
                    return true;
                case "ANS":
                    board = login(a[2], a[3]) ? invitations.remove(a[3]) : null;
                    if (board == null || !board.id.equals(a[4])) {
                        send("911 " + trid);
                        return false;
                    }
                    for (int i = 0; i < board.members.size(); i++) {
                        Connection m = board.members.get(i);
                        send("IRO " + trid + " " + (i + 1) + " " + board.members.size() + " " + m.login + " " + nameOf(m.login));
                    }
                    send("ANS " + trid + " OK");
                    toOthers("JOI " + login + " " + nameOf(login), null);
                    board.members.add(this);
                    return true;
                case "MSG":
                    // No ACK or NAK is ever sent for MSG here, whatever acknowledgement type the
                    // client asks for, whereas real MSNP8 switchboards answer a delivered message
                    // of type A or D with ACK.
                    toOthers("MSG " + login + " " + nameOf(login) + " " + payload.length, payload);
                    return true;
                case "OUT":
                    return false;
                default:
                    // Any command not handled above, including the MSNP8 privacy settings BLP and
                    // GTC, gets error 200 here, whereas the real MSNP8 notification servers accept
                    // those two and echo them back.
                    send("200 " + trid);
                    return true;
            }
        }

        boolean signIn(String[] a) {
            if (a[3].equals("I")) {
                login = a[4];
                if (kind.equals("dispatch")) {
                    send("XFR " + a[1] + " NS 127.0.0.2:" + port + " 0 127.0.0.1:" + port);
                    return false;
                }
                // The challenge here holds only a random ct value, while the real MSNP8 servers
                // send a longer parameter string that the client passes on to Passport.
                send("USR " + a[1] + " TWN S ct=" + Long.toHexString(random.nextLong()));
                return true;
            }
            Account acc = accounts.get(login);
            if (acc == null || acc.ticket == null || !acc.ticket.equals(a[4])) {
                send("911 " + a[1]);
                return false;
            }
            acc.ticket = null;
            if (acc.notification != null) {
                Connection old = acc.notification;
                acc.notification = null;
                old.send("OUT OTH");
                close(old.socket);
            }
            account = acc;
            acc.notification = this;
            acc.status = "FLN";
            acc.shown.clear();
            send("USR " + a[1] + " OK " + login + " " + acc.name + " 1");
            return true;
        }

        boolean switchboardLogin(String[] a) {
            if (!login(a[2], a[3])) {
                send("911 " + a[1]);
                return false;
            }
            board = new Switchboard();
            board.members.add(this);
            send("USR " + a[1] + " OK " + login + " " + nameOf(login));
            return true;
        }

        boolean login(String user, String cookie) {
            login = user;
            return user.equals(cookies.remove(cookie));
        }

        void changeList(String cmd, String trid, String listName, String contact) {
            int list = 1 << Arrays.asList(LIST_NAMES).indexOf(listName);
            int lists = account.lists.getOrDefault(contact, 0);
            lists = cmd.equals("ADD") ? lists | list : lists & ~list;
            if (lists == 0) account.lists.remove(contact);
            else account.lists.put(contact, lists);
            account.serial++;
            if (cmd.equals("ADD")) {
                // Adding a contact here changes only the adder's own lists and sends nothing to
                // the added account, whose reverse list stays as it was, unlike the real MSNP8
                // servers, which put the adder on the added user's reverse list and send them ADD
                // RL.
                send("ADD " + trid + " " + listName + " " + account.serial + " " + contact + " " + nameOf(contact));
                Account other = accounts.get(contact);
                if (list == FL && other != null && visible(other, account)) {
                    account.shown.put(contact, other.status + " " + other.name);
                    send("ILN " + trid + " " + other.status + " " + contact + " " + other.name);
                }
            } else {
                send("REM " + trid + " " + listName + " " + account.serial + " " + contact);
            }
            refresh(account);
        }

        void toOthers(String line, byte[] payload) {
            for (Connection m : board.members) {
                if (m != this) m.send(line, payload);
            }
        }

        void closed() {
            close(socket);
            if (board != null && board.members.remove(this)) toOthers("BYE " + login, null);
            if (account != null && account.notification == this) {
                account.notification = null;
                account.status = "FLN";
                refresh(account);
            }
        }
    }

    String nameOf(String login) {
        Account a = accounts.get(login);
        return a == null ? login : a.name;
    }

    /** Whether watcher may see who online: who is online and does not block watcher. */
    boolean visible(Account who, Account watcher) {
        return who.online() && !who.has(watcher.login, BL);
    }

    /** Tells every signed-in account that lists who the presence it may now see, where it changed. */
    void refresh(Account who) {
        for (Account watcher : accounts.values()) {
            if (watcher == who || watcher.notification == null || !watcher.has(who.login, FL)) continue;
            String want = visible(who, watcher) ? who.status + " " + who.name : null;
            if (Objects.equals(want, watcher.shown.get(who.login))) continue;
            if (want == null) {
                watcher.shown.remove(who.login);
                watcher.notification.send("FLN " + who.login);
            } else {
                watcher.shown.put(who.login, want);
                watcher.notification.send("NLN " + who.status + " " + who.login + " " + who.name);
            }
        }
    }
}
