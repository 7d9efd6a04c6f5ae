/*
 * A chat canvas that drops every command while AppConfig.isEnabled() returns true and otherwise
 * hands commands to its parent; messages always go straight to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class GuardedScreen extends ChatCanvas {

  // -------------------------------------------------------
  // Constructor
  // -------------------------------------------------------
  
  public GuardedScreen (ConversationList cl,
                        MessageSession session,
                        Contact c,
                        MessageLog log) {
    super(cl, session, c, log);
  }

  // -------------------------------------------------------
  // Override Screen methods
  // -------------------------------------------------------

  public final void commandAction (Command c, Displayable s) {
    // Commands are dropped, not queued, while AppConfig.isEnabled() is true.
    if (AppConfig.isEnabled())
      return;
    // Only reached when the flag is false, so the parent's command handling runs unchanged.
    super.commandAction (c, s);
  }

  public final void addMessage (String status, String text, String time) {
    // Delegates unchanged; declaring it final here stops subclasses from overriding message
    // adding.
    super.addMessage (status, text, time);
  }
}
