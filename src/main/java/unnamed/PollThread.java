package unnamed;

/**
 * Thread to poll the server for events.
 */
public final class PollThread extends Thread {
  
  public MessageSession poller;

  public PollThread(MessageSession poller) {
    this.poller = poller;
  }

  public void run() {
    // The whole polling loop runs inside open() on this thread.
    poller.open();
  }
  
}
