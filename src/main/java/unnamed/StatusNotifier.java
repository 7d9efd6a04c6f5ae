package unnamed;

/**
 * Singleton class to notify Status objects where to
 * route status text messages to.
 *
 */
public final class StatusNotifier {

	/**
	 * Listener instance. This is static since there will always
	 * be one instance.
	 */
	public static RegisterListener listener;
	
    /**
     * Constructor
     * @param statusListener
     */
    public StatusNotifier(RegisterListener statusListener) {
        // Every construction replaces the single static listener; the last one created receives
        // all status text.
        listener = statusListener;
    }
	
	/**
	 * Method to set status text on the connect dialog
	 * @param text
	 */
	public static void notifyStatus(String text) {
		// Status text sent before any listener is registered is dropped.
		if (listener != null) {
			listener.onStatus(text);
		}
	}
	
}
