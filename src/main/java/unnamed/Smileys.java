/*
 * Loads smiley images in the static initializer from ZalvoRiaMidlet.gfxPath plus "smiley/". It
 * keeps a code-to-image table, an image-to-code table and a vector of codes in registration order.
 * The first construction appends one entry per code to a shared implicit List that carries insert
 * and cancel commands. getSelectedCode then maps the list's selected index back through the codes
 * vector. findCode checks whether a short string is exactly one of the registered codes.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Manages the different smileys
 */

public final class Smileys {

  // -------------------------------------------------------
  // Static data
  // -------------------------------------------------------

  public static String smileyPath = ZalvoRiaMidlet.gfxPath + "smiley/";
  /**
   * Set once populateList has filled the shared list, so later constructions add no entries.
   */
  public static boolean initialized = false;

  /**
   * Hash table of smileys.
   * Key being code and value being the Image
   */
  public static Hashtable imagesByCode = new Hashtable();

  /**
   * Hash table of smileys.
   * Key being Image and value being code
   */
  public static Hashtable codesByImage = new Hashtable();

  /**
   * Holds only the codes whose image loaded, in registration order; list entries and
   * getSelectedCode depend on this order matching.
   */
  public static Vector codes = new Vector();

  public static List smileyList = new List (UiStrings.smiley,
                                            List.IMPLICIT);
  public static Command backCommand = new Command (UiStrings.cancel, Command.CANCEL, 2);
  public static Command selectCommand = new Command (UiStrings.insert, Command.OK, 1);

  // -------------------------------------------------------
  // Static initialization
  // -------------------------------------------------------

  static {
    register (":)", "smiley");
    register (":(", "sad");
    register (";)", "wink");
    register (":'(", "cry");
    register (":D", "lol");
    register ("(H)", "glasses");
    register (":P", "tongue");
    register (":-#", "silent");
    register (":S", "what");
    register (":|", "neutral");
    register ("(K)", "kiss");
    register ("(L)", "heart");
    register ("(U)", "heart_b");

    smileyList.addCommand (selectCommand);
    smileyList.addCommand (backCommand);
  }

  // -------------------------------------------------------
  // Constructor
  // -------------------------------------------------------

  public Smileys() {
    populateList();
  }

  // -------------------------------------------------------
  // Static methods
  // -------------------------------------------------------

  private static void register (String code, String resource) {
    Image i = null;
    // If the image fails to load, none of the three additions happen, so the codes vector and both
    // tables stay consistent.
    try {
      i = Image.createImage (smileyPath + resource + ".png");
      imagesByCode.put (code, i);
      codesByImage.put (i, code);
      codes.addElement (code);
    } catch (Exception e) { /* do nothing */ }
  }

  public static Image getImage (String code) {
    return (Image) imagesByCode.get (code);
  }

  public static String getCode (Image image) {
    return (String) codesByImage.get (image);
  }

  public static String findCode (String s) {
    // Every registered code is two or three characters long, so other lengths are rejected before
    // scanning. For example, ":-)" passes this check but matches no code.
    if (s == null || s.length() < 2 || s.length() > 3)
      return null;
    char c = s.charAt (0);
    // Every registered code begins with ':', ';' or '(', so this cheap test rejects most strings
    // before the linear scan.
    if (!isSmileyStart(c))
      return null;
    String code;
    for (int i=0; i<codes.size(); i++) {
      code = (String) codes.elementAt (i);
      if (code.equals (s))
        return code;
    }
    return null;
  }
  
  public static boolean isSmileyStart (char c) {
    if (c == ':' || c == ';' || c == '(')
      return true;
    return false;
  }

  private static void populateList() {
    if (initialized)
      return;

    for (int i=0; i<codes.size(); i++) {
      String code = (String) codes.elementAt(i);
      // Entry i shows code i from codes after a leading space, beside its image, which keeps list
      // indices aligned with codes indices.
      smileyList.append (" " + code, (Image) imagesByCode.get(code));
    }
    initialized = true;
  }

  public static String getSelectedCode() {
    int item = smileyList.getSelectedIndex();
    // Relies on list entries being in codes order.
    String ret = (String)codes.elementAt(item);
                    
    return ret;
  }


}
