package ZalvoRia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.MessengerStandIn;

/**
 * The other party of a test: a second messenger client that the test drives over the protocol,
 * through the stand-in servers.
 */
public final class Buddy {

    /**
     * Set by startServers. Line and the ticket request read them, so that must run first.
     */
    public static int port, httpPort;

    /** Starts the stand-in on free ports with the accounts alice, bob and carol. */
    public static MessengerStandIn startServers() throws Exception {
        port = freePort();
        httpPort = freePort();
        return MessengerStandIn.start(port, httpPort, freePort(),
                "alice@example.com:alicepw:Alice A", "bob@example.com:bobpw:Bob B",
                "carol@example.com:carolpw:Carol C");
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes at once and only the number
        // is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** One connection to a server: the lines it sent, each MSG with its payload after a newline. */
    public static final class Line {
        final Socket socket;
        final OutputStream out;
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        int trid;

        Line(String host) throws IOException {
            socket = new Socket(host, port);
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            new Thread(() -> {
                try {
                    while (true) {
                        String line = MessengerStandIn.readLine(in, '\n');
                        // The fourth field of a MSG line is the payload byte count. The payload
                        // has no line end, so it is read by count.
                        if (line.startsWith("MSG ")) {
                            String[] a = line.split(" ");
                            line += "\n" + new String(in.readNBytes(Integer.parseInt(a[3])), StandardCharsets.UTF_8);
                        } else if (line.startsWith("CHL ")) {
                            answer(line.split(" ")[2]);
                        }
                        received.add(line);
                    }
                } catch (Exception closed) {
                    // Any read error, including the socket closing, ends the thread and queues
                    // CLOSED as the last line.
                    received.add("CLOSED");
                }
            }).start();
        }

        void answer(String challenge) throws Exception {
            // 32 is the byte length of the payload sent after the line end.
            send("QRY " + (++trid) + " PRODUCT_ID_PLACEHOLDER 32\r\n"
                    + MessengerStandIn.md5(challenge + "PRODUCT_KEY_PLACEHOLDER"));
        }

        /** Sends a command with the next transaction id after its name. */
        public void command(String name, String args) throws IOException {
            // For example, trid 5 with ("CHG", "NLN") sends "CHG 6 NLN\r\n". Empty args add no
            // trailing space.
            send(name + " " + (++trid) + (args.isEmpty() ? "" : " " + args) + "\r\n");
        }

        /**
         * Synchronized so the reader thread's QRY and a test command never interleave their bytes.
         */
        synchronized void send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Waits for the next line starting with prefix, skipping others. */
        public String expect(String prefix) throws InterruptedException {
            // The 30 s limit covers the whole wait, not each line. Lines that don't match are
            // dropped, and later calls never see them.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                String line = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    return line;
                }
            }
            throw new AssertionError("no line '" + prefix + "'");
        }

        /** Sends a chat message. */
        public void say(String text) throws IOException {
            String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // The count is of UTF-8 bytes, not chars, because the server reads the payload by
            // count.
            send("MSG " + (++trid) + " U " + bytes.length + "\r\n" + payload);
        }

        /** The text of the next chat message received. */
        public String heard() throws InterruptedException {
            String msg = expect("MSG ");
            // The text starts after the first blank line, which ends the MIME headers.
            return msg.substring(msg.indexOf("\r\n\r\n") + 4);
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    public final Line ns;
    public final String login;

    Buddy(String login, String password) throws Exception {
        this.login = login;
        ns = new Line("127.0.0.2");
        ns.command("VER", "MSNP8 CVR0");
        ns.command("CVR", "0x0409 linux 6 x64 TESTCLIENT 1.0 TEST " + login);
        ns.command("USR", "TWN I " + login);
        // The fifth field of the USR reply is the challenge passed to the login request.
        String challenge = ns.expect("USR").split(" ")[4];
        String url = "http://127.0.0.1:" + httpPort + "/login?username=" + login + "&password=" + password
                + "&challenge=" + challenge;
        String ticket;
        try (InputStream in = new URL(url).openStream()) {
            ticket = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ns.command("USR", "TWN S " + ticket);
        // trid is still that of the USR just sent, so only its OK reply matches.
        ns.expect("USR " + ns.trid + " OK");
        ns.command("SYN", "0");
        ns.command("CHG", "NLN");
        ns.expect("CHG");
    }

    /** Signs in as bob (or another account of startServers) and goes online. */
    public static Buddy signIn(String name) throws Exception {
        return new Buddy(name + "@example.com", name + "pw");
    }

    /** Opens a switchboard and calls the contact; returns once the contact has joined. */
    public Line call(String contact) throws Exception {
        ns.command("XFR", "SB");
        String[] xfr = ns.expect("XFR").split(" ");
        Line sb = new Line("127.0.0.3");
        // The sixth field of the XFR reply is passed as the second USR argument.
        sb.command("USR", login + " " + xfr[5]);
        sb.expect("USR");
        sb.command("CAL", contact);
        sb.expect("CAL");
        // CAL is only acknowledged first. The chat counts as joined once JOI arrives.
        sb.expect("JOI");
        return sb;
    }

    /** Answers the next invitation to a chat. */
    public Line answer() throws Exception {
        String[] rng = ns.expect("RNG").split(" ");
        Line sb = new Line("127.0.0.3");
        // ANS gets the login, the fifth RNG field, then the second RNG field.
        sb.command("ANS", login + " " + rng[4] + " " + rng[1]);
        sb.expect("ANS");
        return sb;
    }
}
