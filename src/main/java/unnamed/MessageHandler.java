/*
 * Callback contract: handleMessage receives each parsed Message, and onClosed signals closure.
 */
package unnamed;

public interface MessageHandler {

  /**
   * Process incoming messages.
   */

  public void handleMessage (Message m);

  public void onClosed();
}
