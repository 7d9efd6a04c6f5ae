/*
 * Maps presence status codes to display names and icons. statusNames is filled once by the static
 * initializer. statusIcons starts empty and is filled only when the first instance is constructed,
 * which loads a PNG for each code from a fixed resource path. Until some instance exists, getIcon
 * returns null for every code. getStatusName and getIcon trim the code and fall back to "Unknown"
 * and the FLN icon. An instance only wraps a code string.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PresenceStatus {

  // -------------------------------------------------------
  // Static data
  // -------------------------------------------------------

  public static boolean initialized = false;
  
  /*
   * Hash table of MSN statuses:
   * Short Code, Long Name
   */
  public static Hashtable statusNames = new Hashtable ();
  
  /*
   * Hash table of MSN status icons:
   * Statuses codes, Icons
   */
  public static Hashtable statusIcons;

  // -------------------------------------------------------
  // Instance data
  // -------------------------------------------------------
  
  public String code;
  
  // -------------------------------------------------------
  // Static initialization
  // -------------------------------------------------------
  
  static {
    // Init status names Hashtable
    statusNames.put ("NLN", "Online");
    statusNames.put ("FLN", "Offline");
    statusNames.put ("HDN", "Invisible");
    statusNames.put ("IDL", "Idle");
    statusNames.put ("AWY", "Away");
    statusNames.put ("BSY", "Busy");
    statusNames.put ("BRB", "Be Right Back");
    statusNames.put ("PHN", "On The Phone");
    statusNames.put ("LUN", "Out To Lunch");
    statusIcons = new Hashtable ();
  }
  
  // -------------------------------------------------------
  // Constructor
  // -------------------------------------------------------
  
  public PresenceStatus (String code) {
    initStatuses();
    this.code = code;
  }
  
  // -------------------------------------------------------
  // Static methods
  // -------------------------------------------------------

  public static String getStatusName (String code) {
    // Trimming lets a padded code such as " NLN " match; a null code throws NullPointerException.
    String s = (String) statusNames.get (code.trim());
    if (s != null)
      return s;
    return "Unknown";
  }

  // -------------------------------------------------------
  // Instance methods
  // -------------------------------------------------------
  
  public final String toString() {
    return code;
  }
  
  // -------------------------------------------------------
  // Private methods
  // -------------------------------------------------------

  private static void initStatuses() {
    // The flag is set before any icon loads, so later constructions skip loading and a failed load
    // is never retried.
    if (initialized)
      return;
    initialized = true;

    // Idle- and busy-type codes share the away image, so IDL, AWY, BSY, BRB, PHN and LUN all map
    // to one picture.
    String statusIdle = "away";
    String statusBusy = "away";

    // NLN, FLN, BSY, IDL, BRB, AWY, PHN, LUN, HDN
    loadIcon ("NLN", "online");
    loadIcon ("FLN", "offline");
    loadIcon ("HDN", "offline");
    loadIcon ("IDL", statusIdle);
    loadIcon ("AWY", statusIdle);
    loadIcon ("BSY", statusBusy);
    loadIcon ("BRB", statusIdle);
    loadIcon ("PHN", statusBusy);
    loadIcon ("LUN", statusIdle);
    // blocking weirdness
    loadIcon ("BLK_ON", "blocked_on"); // Blocked
    loadIcon ("BLK_OFF", "blocked_off"); // Not Blocked
  }

  /**
   * On failure the code gets no entry in statusIcons, so getIcon falls back to the FLN image for
   * it.
   */
  private static Image loadIcon (String code, String icon) {
    Image i = null;
    try {
      i = Image.createImage ("/j2mepkg/msn/gfx/" + icon + ".png");
      statusIcons.put (code, i);
      return i;
    } catch (Exception e) {
      // return null to indicate failure
    }
    return null;
  }

  public static Image getIcon(String code) {
    // Returns null when the FLN image also failed to load or icons have not been loaded yet.
    Image i = (Image) statusIcons.get(code.trim());
    if (i != null)
      return i;
    return (Image) statusIcons.get("FLN"); // Offline
  }

}
