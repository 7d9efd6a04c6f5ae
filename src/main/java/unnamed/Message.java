package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Class to hold a communication message.
 */

final public class Message extends ProtocolCommand {

  /**
   * Parses a protocol message string into an object.
   */

  public static Message parse (String s)
                throws ProtocolException {

    if (s == null || s.equals(""))
      throw new ProtocolException ("null message");
    
    // The first token is the command word; its numeric type decides how many leading tokens are
    // read as fixed fields.
    DelimTokenizer st = new DelimTokenizer (s);
    Message m = new Message();
    String arg = st.nextToken();
    m.args.addElement (arg);
    m.type = ProtocolCommand.parseCommand (arg);
    String tmp = null;
    boolean processed = true;
    Vector args = null;
    
    // Commands that carry a transaction id have it as the second token
    switch (m.type) {
      // For these types the second token is a transaction id; types 18 and 6 accept a non-numeric
      // token there without error.
      case 2:
      case 5:
      case 6:
      case 9:
      case 10:
      case 12:
      case 13:
      case 17:
      case 18:
      case 27:
      case 30:
      case 31:
      case 32:
      case 33:
      case 35:
                tmp = st.nextToken();
                m.args.addElement (tmp);
                try {
                  m.transactionId = new Integer (Integer.parseInt (tmp));
                } catch (NumberFormatException nfe) {
                  if (m.type != 18 && m.type != 6)
                    throw new ProtocolException ("Invalid TRID");
                }
                break;

      // For type 50 a non-numeric second token is kept as data: the loop below appends it a second
      // time, so it appears twice in args.
      case 50:
                tmp = st.nextToken();
                m.args.addElement (tmp);
                try {
                  m.transactionId = new Integer (Integer.parseInt (tmp));
                } catch (NumberFormatException nfe) {
                  // Not a transaction id: the token is added once more below
                  args = m.args;
                  processed = false;
                }
                break;

      default:
        break;
    }
    
    // Every remaining token is appended to args in order; processed alternates between reading a
    // token and storing it.
    while (true) {
      if (processed) {
        if (st.hasMoreTokens()) {
          tmp = st.nextToken();
          args = m.args;
          processed = false;
        } else {
          break;
        }
      } else {
        // Process the previous argument
        args.addElement (tmp);
        processed = true;
      }
    }      
    return m;
  }

  //-----------------------------------------
  // Instance methods
  //-----------------------------------------

  /**
   * Get the security data from a message.
   * @return The data
   * @exception ProtocolException Data not available for this message type
   */

  public final String getSecurityData()
                throws ProtocolException {
    // Only type 31 carries security data, at index 2; other types throw.
    switch (type) {
      case 31:
        return (String) args.elementAt (2);
    }
    throw new ProtocolException (getCommandName(type) +
                                 " unknown security protocol");
  }


  /**
   * Extracts message from any command that carry one.
   * The text is url decoded.
   */

  public final String getMessageText () {
    String text = null;
    switch (type) {     
      // Index positions differ per type; a message shorter than expected throws
      // ArrayIndexOutOfBoundsException instead of returning empty text.
      case 2:
      case 15:
        text = (String) args.elementAt (5);
        break;
        
      case 13:
      case 25:
      case 31:
        text = (String) args.elementAt (4);
        break;

      case 16:
      case 19:
        text = (String) args.elementAt (2);
        break;

      case 18:
        // Type 18 has two layouts: the text sits at index 7 in the long form, otherwise at index
        // 2.
        try { text = (String) args.elementAt (7); } catch (Exception e) { text = (String) args.elementAt (2); }
        break;

      case 21:
        text = (String) args.elementAt (3);
        break;

      case 29:
        text = (String) args.elementAt (6);
        break;

      default:
        text = "";
    }
    if (text != null)
      return TextUtil.urlDecode (text); // Might be url encoded
    return "";
  }

  /**
   * Extracts the username from a command if possible.
   * @return The username
   * @exception ProtocolException Username not available for this message type
   */

  public final String getUsername()
                throws ProtocolException {
    // Each case returns the token position holding the account name for that command type.
    switch (type) {
      case 2:
      case 15:
      case 27:
        return (String) args.elementAt (4);
        
      case 6:
      case 21:
        return (String) args.elementAt (2);
        
      case 7:
      case 11:
      case 16:
      case 19:
        return (String) args.elementAt (1);
                
      case 13:
      case 25:
      case 31:
        return (String) args.elementAt (3);

      case 18: {
        Object name;
        // Same long and short layouts as in getMessageText: name at 6 in the long form, otherwise
        // at 1.
        try { name = args.elementAt (6); } catch (Exception e) { name = args.elementAt (1); }
        if (name != null)
          return (String) name;
        return "";
      }
      
      case 29:
        return (String) args.elementAt (5);
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no username.");
  }
  
  /**
   * Extracts the referral type from a command if possible.
   * @return The referral type
   * @exception ProtocolException Referral type not available for this message type
   */

  public final String getReferralType()
                throws ProtocolException {
    switch (type) {
      case 33:
        return (String) args.elementAt (2);
   }
    throw new ProtocolException (getCommandName(type) +
                                 " no referraltype.");
  }

  /**
   * Extracts the host of a host:port address from a command if possible.
   * @return The host, or null if not available for this message type
   */

  public final String getHost() {
    String address;
    switch (type) {
      case 29:
        address = (String) args.elementAt (2);
        break;
      case 33:
        address = (String) args.elementAt (3);
        break;
      default:
        return null;
    }
    // The host is everything before the first colon; an address without a colon is returned whole.
    if (address.indexOf (":") > -1)
      return address.substring (0, address.indexOf (":"));
    return address;
  }

  /**
   * Extracts the port of a host:port address from a command if possible.
   * Without a valid port 1863 is returned.
   * @return The port number
   * @exception ProtocolException Port not available for this message type
   */

  public final int getPort()
                throws ProtocolException {
    String address;
    switch (type) {
      case 29:
        address = (String) args.elementAt (2);
        break;
      case 33:
        address = (String) args.elementAt (3);
        break;
      default:
        throw new ProtocolException (getCommandName(type) +
                                     " no port number.");
    }
    // For "host:1864" this returns 1864; a missing or non-numeric port yields 1863.
    if (address.indexOf (":") > -1) {
      try {
        return Integer.parseInt (address.substring (address.indexOf (":") + 1));
      } catch (NumberFormatException e) {
        return 1863;
      }
    }
    return 1863;
  }
  
  /**
   * Extracts the status from a command if possible.
   * @return The status
   * @exception ProtocolException Status not available for this message type
   */

  public final String getStatus()
                throws ProtocolException {
    String status = null;
    
    switch (type) {
      case 9:
      case 13:
        status = (String) args.elementAt (2);
        break;

      case 11:
        // Type 11 carries no status token; it always means the contact went offline.
        status = "FLN";
        break;

      case 21:
        status = (String) args.elementAt (1);
        break;

      default:
        throw new ProtocolException (getCommandName(type) +
                                     " no status.");
    }
    return status;
  }
  
  /**
   * Extracts the add contact request list type from a command
   * if possible.
   * @return Hashtable with the contact listTypeIds
   * @exception ProtocolException Add contact request list type not associated
   * with this message type.
   */
  
  public final Hashtable getListTypes()
                throws ProtocolException {
    switch (type) {
      case 2:
      case 27:
        // The list token may be a name such as "FL" or a numeric bit mask; see
        // ContactList.parseListTypes.
        return ContactList.parseListTypes ((String) args.elementAt (2));

      case 18:
        return ContactList.parseListTypes ((String) args.elementAt (3));
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no list type.");
  }
  
  /**
   * Extracts a list of integer ids from a command if possible.
   * @return Vector of java.lang.Integer, or null if none can be found.
   */

  public final Vector getIntegerList() {
    switch (type) {
      case 17:
        break;
      
      case 18:
        try {
          // If index 5 parses as a number the short single-id path below is used; otherwise index
          // 4 holds a comma-separated id list.
          Integer.parseInt((String) args.elementAt(5));
          break;
        } catch (Exception e) {
          if (args.size() > 4) {
            DelimTokenizer st = new DelimTokenizer ((String) args.elementAt(4), ",");
            Vector ids = new Vector();

            // A non-numeric id throws NumberFormatException out of this method; only
            // NoSuchElementException is caught here.
            try { while (st.hasMoreTokens())
              ids.addElement (new Integer (Integer.parseInt (st.nextToken())));
            } catch (NoSuchElementException nsee) { nsee.printStackTrace(); }
            return ids;
          }
          return null;
        }

      default:
        return null;
    }
    // Tries index 5 first and falls back to index 1, returning null if neither is a number.
    try {
      Vector ids = new Vector();
      ids.addElement (new Integer(Integer.parseInt ((String) args.elementAt(5))));
      return ids;
    } catch (Exception any) {
      try {
        Vector ids = new Vector();
        ids.addElement (new Integer(Integer.parseInt ((String) args.elementAt(1))));
        return ids;
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Extracts the friendly name from a command if possible.
   * @return The friendly name, or UiStrings.none if not available.
   */

  public final String getFriendlyName() {
    switch (type) {
      case 17:
        // The name is at index 6 in the long form and at index 2 otherwise; both are url decoded.
        try { return TextUtil.urlDecode (args.elementAt (6).toString()); } catch (Exception e) {
          try { return TextUtil.urlDecode (args.elementAt (2).toString()); } catch (Exception e1) {
            return UiStrings.none;
          }
        }
    }
    return UiStrings.none;
  }

  /**
   * Extracts the challenge string from a message if possible.
   * @return challenge string
   * @exception ProtocolException Challenge string not available for this
   *            message type.
   */
  
  public final String getChallenge()
                throws ProtocolException {
    switch (type) {
      case 10:
        return (String) args.elementAt (2);

      case 29:
      case 31: {
        String ret = (String) args.elementAt (4);
        if (ret != null)
          return ret;
        return "";
      }

      case 33:
        // Type 33 may omit the challenge, in which case null is returned instead of an exception.
        try { return (String) args.elementAt (5); } catch (IndexOutOfBoundsException e) { return null; }
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no challenge");
  }

  /**
   * Extracts the session id from a command if possible.
   * @return session id
   * @exception ProtocolException Session id not available for this
   *            message type.
   */

  public final String getSessionId()
                throws ProtocolException {
    switch (type) {
      case 8:
        return (String) args.elementAt (3);
      case 29:
        return (String) args.elementAt (1);
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no session id");
  }
  
  /**
   * Extracts the exit status from a command if possible.
   * Note that "" is potentially a valid status unlike for
   * other commands.
   * @return exit status
   * @exception ProtocolException Exit status not available for this
   *            message type.
   */

  public final String getExitStatus()
                throws ProtocolException {
    switch (type) {
      case 22:
        try {
          // A type 22 message with no argument yields "" rather than failing.
          return (String) args.elementAt (1);
        } catch (IndexOutOfBoundsException e) {
          return "";
        } 
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no exit status");
  }
  

  /**
   * Extracts the body length from a command if possible.
   * @return Body length integer
   * @exception ProtocolException Body length not available for this
   *            message type.
   */

  public final int getBodyLength()
                throws ProtocolException {
    switch (type) {
      case 19:
        try {
          // A non-numeric length reads as 0, so the caller reads no body.
          return Integer.parseInt ((String) args.elementAt(3));
        } catch (NumberFormatException e) {
          return 0;
        }
    }
    throw new ProtocolException (getCommandName(type) +
                                 " no body length");
  }
}
