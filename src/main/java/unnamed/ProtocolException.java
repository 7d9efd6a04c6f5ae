package unnamed;

/**
 * Thrown by the parsers when a server line is not a valid protocol message.
 */
public final class ProtocolException extends Exception {

    /**
     * Carries only a message, with no underlying cause.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
