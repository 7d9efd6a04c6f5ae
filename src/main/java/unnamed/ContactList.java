package unnamed;

import java.util.Hashtable;

/**
 * The list of contacts retrieved from the Messenger server;
 */

public final class ContactList {

  // -------------------------------------------------------
  // Static data
  // -------------------------------------------------------

  // Fetched by Id 0 1 2 or 3. String values in listTypeIds
  public static Hashtable listTypeIds = new Hashtable();

  static {
    listTypeIds.put ("AL", new Integer (0));
    listTypeIds.put ("BL", new Integer (1));
    listTypeIds.put ("RL", new Integer (2));
    listTypeIds.put ("FL", new Integer (3));
  }

  // -------------------------------------------------------
  // Instance data
  // -------------------------------------------------------

  public Hashtable contacts;
  public Object lock = new Object();

  // -------------------------------------------------------
  // Constructor
  // -------------------------------------------------------

  public ContactList () {
    contacts = new Hashtable();
  }

  // -------------------------------------------------------
  // Public methods
  // -------------------------------------------------------

  public final void addContact (Contact c) {
    synchronized (lock) {
      contacts.put (c.name, c);
    }
  }

  public final void removeContact (Contact c) {
    synchronized (lock) {
      contacts.remove (c.name);
    }
  }

  public final void clearContacts() {
    synchronized (lock) {
      contacts.clear();
    }
  }

  public final Contact getContact (String id) {
    // Read without the lock, so it may race with concurrent add or remove.
    return (Contact) contacts.get (id);
  }

  /**
   * Returns a Hashtable of the listTypeIds specified in s
   * keyed with the Integer specifying their number in the
   * protocol.
   */

  public static Hashtable parseListTypes (String s) {
    Hashtable m = new Hashtable();
    // A name like "FL" gives a single entry keyed and valued by its id.
    Integer typeId = (Integer) listTypeIds.get (s.trim());
    
    if (typeId != null) {
      m.put (typeId, typeId);
      return m;
    } else {
      // Otherwise s is a bit mask of list types
      int id = Integer.parseInt (s.trim());
      if ((id & 0x02) != 0) { // AL
        Integer intId = (Integer) listTypeIds.get("AL");
        m.put (intId, intId);
      }
      if ((id & 0x01) != 0) { // FL
        Integer intId = (Integer) listTypeIds.get("FL");
        m.put (intId, intId);
      }
      if ((id & 0x04) != 0) { // BL
        Integer intId = (Integer) listTypeIds.get("BL");
        m.put (intId, intId);
      }
      if ((id & 0x08) != 0) { // RL
        Integer intId = (Integer) listTypeIds.get("RL");
        m.put (intId, intId);
      }
    }
    return m;
  }
  
  /**
   * Get the string name of a listTypeId. Should never fail.
   * @param id ID of list type
   * @return String name of the listTypeId
   */

  public static String listTypeName (int id) {
    switch (id) {
      case 0: return "AL";
      case 1: return "BL";
      case 2: return "RL";
      case 3: return "FL";
    }
    // Ids outside 0 to 3 yield "NONE".
    return "NONE";
  }

  public static Integer getListTypeId (String s) {
    return (Integer) listTypeIds.get (s);
  }
}
