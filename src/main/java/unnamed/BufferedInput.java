/*
 * Wraps an input stream with a pooled byte buffer borrowed from StreamUtil and handed back on
 * close. Reads are served from that buffer, which is refilled only once it is drained. read holds
 * the lock while it compares position with bufferCount and refills. available adds the bytes still
 * buffered to what the wrapped stream reports.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream {
    public InputStream in;
    public int bufferCount;

    // current pos
    public int position;

    public byte[] buffer;
    
    // lock
    public Object lock = new Object();

    public BufferedInput(InputStream pin) {
        this.in = pin;
        this.buffer = StreamUtil.getBuffer();
    }

    public final void close() throws IOException {
        // The pooled buffer goes back to StreamUtil and the reference is dropped before the
        // wrapped stream is closed.
        StreamUtil.returnBuffer(this.buffer);
        this.buffer = null;
        this.in.close();
    }

    /**
     * Refills from the start of the buffer with at most 2048 bytes, sized by the wrapped stream's
     * available count. When that count is zero or less, it blocks for one byte instead; for
     * example, an available count of 5000 reads up to 2048.
     */
    private void fill() throws IOException {
        this.position = 0;
        int k = this.in.available();
        int ret = -1;

        if (k <= 0) {
            k = 1;
        }

        if (k > 2048) {
            k = 2048;
        }
        
        // Read a single byte when nothing is known to be available
        if (k == 1) {
            k = this.in.read();
            if (k >= 0) {
                this.buffer[this.position] = (byte) (k & 0xff);
                ret = 1;
            }
        } else {
            ret = this.in.read(this.buffer, this.position, k);
        }

        // At end of stream or on a zero-byte read, bufferCount equals position (0), so read
        // reports -1.
        this.bufferCount = ret <= 0 ? this.position : this.position + ret;
    }

    public final int read() throws IOException {
        synchronized (this.lock) {
            if (this.position >= this.bufferCount) {
                fill();

                if (this.position >= this.bufferCount) {
                    return -1;
                }
            }
            // The 0xFF mask makes a byte such as 0xF0 read as 240 instead of a negative value.
            return this.buffer[(this.position++)] & 0xFF;
        }
    }

    public final int available() throws IOException {
        int k = this.bufferCount - this.position + this.in.available();
        return k;
    }
}
