package unnamed;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * MD5 digest of a text, used for the answer to the server's challenge.
 */
public final class DigestStream {

    public byte[] data;

    public DigestStream(String text) {
        // getBytes() with no argument encodes in the platform default charset, so the digest
        // depends on it.
        data = text.getBytes();
    }

    public final byte[] digest() throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 0, data.length);
            // An MD5 digest is always 16 bytes, so this array is filled exactly.
            byte[] result = new byte[16];
            md.digest(result, 0, result.length);
            return result;
        } catch (Exception e) {
            // Any failure, including a missing MD5 provider, becomes an IOException carrying only
            // the message.
            throw new IOException(e.getMessage());
        }
    }
}
