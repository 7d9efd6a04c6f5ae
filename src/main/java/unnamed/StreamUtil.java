/*
 * Reads and writes protocol data on streams, with a shared pool of 2048-byte buffers reused by the
 * readers. readLine and readFully collect bytes into a pooled buffer, doubling it when full, and
 * decode returns the buffer to the pool after building the string. Reads and writes lock on the
 * stream object so concurrent callers do not interleave. waitForData decides once, on its first
 * use, whether available() ever reports data, and later waits either by polling it or with a fixed
 * pause.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class StreamUtil
{
    private static boolean ready = false;
    private static boolean checked = false;
    private static Object lock = new Object();

    /**
     * Grown buffers are returned too, so pooled buffers may be larger than 2048 bytes.
     */
    private static Vector bufferPool = new Vector();

    public static byte[] getBuffer() {
        synchronized (bufferPool) {
            if (bufferPool.size() == 0) {
                return new byte[2048];
            } else {
                byte[] b = (byte[]) bufferPool.firstElement();
                bufferPool.removeElementAt(0);
                return b;
            }
        }
    }

    public static void returnBuffer(byte[] buffer) {
        synchronized (bufferPool) {
            bufferPool.addElement(buffer);
        }
    }

    /**
     * Doubles capacity and copies every byte; e.g. 2048 becomes 4096.
     */
    private static byte[] grow(byte[] buf) {
        byte[] larger = new byte[buf.length * 2];
        System.arraycopy(buf, 0, larger, 0, buf.length);
        return larger;
    }

    /**
     * Skipped when full duplex is on. The first call polls available() every 250 ms for up to 5
     * seconds; if data appears, later calls poll every 100 ms, otherwise every later call just
     * sleeps 2 seconds. Exceptions end the wait silently.
     */
    private static void waitForData(InputStream is) {
        if (ZalvoRiaMidlet.fullDuplexEnabled) {
            return;
        }
        try {

            if (!StreamUtil.checked) {
                synchronized(lock) {
                    if (!StreamUtil.checked) {
                        long time = System.currentTimeMillis();
                        while (is.available() <= 0) {
                            SystemUtils.sleep(250);
                            if ((System.currentTimeMillis() - time) > 5000) {
                                StreamUtil.ready = false;
                                break;
                            }
                        }
                        if (is.available() > 0) {
                            StreamUtil.ready = true;
                        }
                        StreamUtil.checked = true;
                    }
                }
            }
            if (!StreamUtil.ready) {
                SystemUtils.sleep(2000);
                return;
            }

            // This loop has no time limit; it ends only when available() is positive or throws.
            while (is.available() <= 0) {
                SystemUtils.sleep(100);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Reads one byte at a time until length bytes or end of stream; getting fewer than length
     * throws connectionLost. A null enc decodes with the platform default.
     */
    public static String readFully(InputStream stream, int length, String enc) throws IOException {
        int c = 0;
        byte[] buf = getBuffer();
        int count = 0;

        synchronized (stream) {
            waitForData(stream);
            while ((count < length) && ((c = stream.read()) != -1)) {
                if (count >= buf.length) {
                    buf = grow(buf);
                }
                buf[count++] = (byte) (c & 0xff);
            }
        }
        if (count < length) {
            throw new IOException(UiStrings.connectionLost + " readFully");
        }
        return decode(buf, count, enc);
    }

    /**
     * The buffer goes back to the pool here, so callers must not touch buf afterwards.
     */
    private static String decode(byte[] buf, int c, String enc) throws IOException {
        String result = null;
        if (enc == null) {
            result = new String(buf, 0, c);
        } else {
            result = new String(buf, 0, c, enc);
        }
        returnBuffer(buf);
        return result;
    }

    /**
     * A line ends at CRLF, or at CR followed by end of stream; e.g. "ab\r\n" returns "ab", and a
     * bare LF stays in the data. Reaching end of stream throws, even if bytes were read.
     */
    public static String readLine(InputStream is, String enc) throws IOException {
        byte[] buf = getBuffer();
        int c = 0;
        int x = 0;
        synchronized (is) {
            waitForData(is);
            while ((x = is.read()) != -1) {
                if (x != '\r') {
                    if (c >= buf.length) {
                        buf = grow(buf);
                    }
                    buf[c++] = (byte) (x & 0xff);
                } else {
                    x = is.read();
                    if ((x == -1) || (x == '\n')) {
                        break;
                    }
                    // a lone CR is dropped, the character after it is kept
                    if (c >= buf.length) {
                        buf = grow(buf);
                    }
                    buf[c++] = (byte) (x & 0xff);
                }
            }
        }
        if (x == -1) {
            throw new IOException(UiStrings.connectionLost + " readLine");
        }
        return decode(buf, c, enc);
    }

    /**
     * Null data does nothing, but a null stream with data throws; each write is flushed at once.
     */
    public static void send(OutputStream os, byte[] b) throws IOException {
        if (b != null) {
            if (os != null) {
                synchronized (os) {
                    os.write(b);
                    os.flush();
                }
            } else {
                throw new IOException("errSend");
            }
        }
    }

    /**
     * Copies every chunk read into the pooled buffer until read returns -1, then returns the
     * buffer to the pool.
     */
    private static byte[] readBytes(InputStream inputStream, ReadOptions o)
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = getBuffer();

        int totalRead = 0;
        int bytesRead;
        synchronized (inputStream) {
            while ( (bytesRead = inputStream.read(buffer)) >= 0) {
                if (bytesRead > 0) {
                    out.write(buffer, 0, bytesRead);
                }

                if (bytesRead < 0) {
                    break;
                }
            }
        }
        returnBuffer(buffer);
        out.flush();
        return out.toByteArray();
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        return readBytes(inputStream, null);
    }
}
