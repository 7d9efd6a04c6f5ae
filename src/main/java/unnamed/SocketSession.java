package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * A socket connection to a messenger server. Incoming messages are read on a
 * separate thread and passed to the owner.
 * 
 */
public final class SocketSession {

	/**
	 * The associated socket connection.
	 */
	public SocketConnection socket;

	public MessageHandler owner;

	/**
	 * Whether the socket connection is open.
	 */
	public boolean connected = false;

	/**
	 * A helper flag that indicates whether the connection is closing.
	 */
	public boolean closing = false;

	public BufferedInput input;
	public OutputStream output;
	public Exception lastError = new Exception("Unknown error");// $NON-NLS-1$
	public IOException ioError = new IOException(lastError.getMessage());

	/**
	 * Constructs an instance of the session and opens the socket connection.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port number on which to connect to the host.
	 */
	public SocketSession(final String host, final int port, final MessageHandler owner) {
		// Never throws. On failure connected stays false, ioError holds the reason, and the
		// session has already been closed.
		this.owner = owner;
		SocketConnection con = null;
		try {
			String urlPort = Integer.toString(port).trim();
			String urlSuffix = host + ":" + urlPort;// $NON-NLS-1$
			String urlBase = "socket://" + urlSuffix;// $NON-NLS-1$
			String proxyBase = ZalvoRiaMidlet.getSocketUrl();
			String connectUrl = urlBase;
			// With a proxy URL the socket goes to the proxy, and the real host:port is written as
			// the first line.
			if (proxyBase != null) {
				connectUrl = proxyBase;
			}
			// The third argument asks the connection to raise timeout exceptions.
			con = (SocketConnection) Connector.open(connectUrl, Connector.READ_WRITE, true);
			socket = con;
			input = new BufferedInput(con.openInputStream());
			output = con.openOutputStream();
			if (proxyBase != null) {
				String socksHandshake = urlSuffix + "\n";// $NON-NLS-1$
				output.write(socksHandshake.getBytes());
			}
			connected = true;
		} catch (Exception ex) {
			lastError = ex;
			ex.printStackTrace();
		}
		if (!connected) {
			ioError = new IOException("Create socket: " + lastError.getMessage());// $NON-NLS-1$
			close();
		} else {
			startReader();
		}
	}

	/**
	 * Closes the socket connection.
	 */
	public final void close() {
		try {
			// The closing flag makes close run once, so onClosed is called at most once even when
			// both the reader thread and send fail.
			if (closing) {
				return;
			}
			closing = true;
			HttpLogin.closeQuietly(input, output, socket, null);
			input = null;
			output = null;
			socket = null;
			owner.onClosed();
			connected = false;
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends an out-going message to the host.
	 * 
	 * @param message
	 *            the message to send.
	 * @return whether the message was sent successfully.
	 */
	public final boolean send(final OutgoingMessage message) {
		try {
			// Any send failure closes the whole session and returns false.
			byte[] data = message.format().getBytes("UTF-8");// $NON-NLS-1$
			StreamUtil.send(output, data);
		} catch (Exception ex) {
			lastError = ex;
			ioError = new IOException("Send on socket: " + lastError.getMessage());// $NON-NLS-1$
			close();
			return false;
		}
		return true;
	}

	/**
	 * Starts a thread that reads incoming messages and passes them to the owner.
	 */
	private void startReader() {
		Thread thread = new Thread() {
			public void run() {
				Message msg = null;
				String line = null;
				while (connected) {
					try {
						line = StreamUtil.readLine(input, "UTF-8");// $NON-NLS-1$
						msg = Message.parse(line);
						// A message with a body has it read right after its command line, using
						// the announced length.
						if (msg.isMessage()) {
							int size = msg.getBodyLength();
							String body = StreamUtil.readFully(input, size, "UTF-8");// $NON-NLS-1$
							msg.setPayload(body);
						}
						if (owner != null) {
							owner.handleMessage(msg);
						}
					} catch (ProtocolException ex) {
					} catch (Exception ex) {
						// A ProtocolException skips that input and reading continues. Any other
						// error ends the loop and closes the session.
						lastError = ex;
						ioError = new IOException(lastError.getMessage());
						break;
					}
				}
				close();
			}
		};
		thread.start();
	}

}
