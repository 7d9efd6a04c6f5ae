package unnamed;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utilties that have to do with the system.
 * NON-Uikit related.
 */

public final class SystemUtils {
  // -------------------------------------------------------
  // Static data
  // -------------------------------------------------------

  public static Random idRandom;
  public static Object gcLock = new Object();
  public static Random suffixRandom;
  public static final String platform = 
                            System.getProperty ("microedition.platform");
  public static Timer timer;

  static {
    idRandom = new Random();
    // The pause in collectGarbage lets the second generator get another seed
    collectGarbage();
    suffixRandom = new Random();
    /// Set the timer
    timer = new Timer();
  }

  /**
   * Attemps to recycle non-referenced objects in heap.
   * Note that you take a risk by asking for this, as
   * we cannot guaranttee this when you need it.
   */

  public static void collectGarbage() {
    // Serializes collections so concurrent callers do not overlap their pauses.
    synchronized (gcLock) {
      System.gc();
      SystemUtils.sleep (50L);
    }
  }

  /**
   * Sleeps the current thread for millis milliseconds.
   * @param millis Time to sleep in milliseconds
   */

  public static void sleep (long millis) {
    try {
      Thread.sleep (millis);
    } catch (Exception e) { }
  }

  /**
   * Generates a transaction id from the system time framed by
   * the first four digits of two random numbers.
   */

  public static String newTransactionId() {
    // "0000" pads short numbers so substring(0,4) never fails; 7 gives "7000".
    String s1 = Math.abs (idRandom.nextInt()) + "0000";
    s1 = s1.substring (0, 4);
    String s2 = Math.abs (suffixRandom.nextInt()) + "0000";
    s2 = s2.substring (0, 4);
    StringBuffer sb = new StringBuffer (s1);
    // The millisecond time sits between the two four-digit parts, so length varies with the clock.
    sb.append (System.currentTimeMillis());
    sb.append (s2);
    return sb.toString();
  }

  public static void cancelTask (TimerTask t) {
    if (t != null)
      t.cancel();
  }
}
