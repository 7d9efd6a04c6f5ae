/*
 * Saves chat transcripts into two record stores and lists them for reopening. saveChat writes a
 * header (contact id, name, save time) to one store and the joined message lines to the other,
 * both under the chat id. onItemLoaded turns each header into a list row, and onItemChosen reads
 * both records back and shows them in a ConversationScreen. Store access sits between openStores
 * and closeStores, and errors are swallowed.
 */
package unnamed;

import ZalvoRia.ZalvoRiaMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * View to maintain chat history for the local user from each contact.
 */
public final class ChatHistory extends RecordListScreen {
  
  //-- the screen showing the chosen transcript
  public ConversationScreen transcriptScreen;
  
  /**
   * Constructor.
   */
  public ChatHistory(ZalvoRiaMidlet midlet) {
    // The first store holds the header records and the second the message bodies; saveChat and
    // onItemChosen rely on that pairing.
    super(midlet, UiStrings.chatHistory,
          "hc_index_store", "hc_content_store");
  }

  /**
   * Save a chat transcript under the given key.
   */
  public String saveChat(String chatId, String targetId, String targetName,
                         Vector lines) {
    
    // Stays null unless both writes succeed, so a caller can test the result for failure.
    String key = null;
    
    try {
      // Each header field ends with the separator, as id, name, millis, which onItemChosen reads
      // back as fields 0 to 2.
      String index_record = targetId + TextUtil.separator;
      index_record += targetName + TextUtil.separator;
      index_record += Long.toString(System.currentTimeMillis()) + TextUtil.separator;

      String object_record = "";
      
      byte[] data = null;

      for(int i = 0; i < lines.size(); i++) {
        String msg = (String)lines.elementAt(i);
        object_record += msg + TextUtil.separator;
      }

      openStores();
      
      data = index_record.getBytes("UTF-8");
      // Both records are written under the chat id, so saving again replaces the previous
      // transcript.
      store.writeFile(chatId, data);
      
      data = object_record.getBytes("UTF-8");
      altStore.writeFile(chatId, data);
      
      key = chatId;
    }
    catch (Exception e) {
    }
    
    // Runs whether or not the writes threw, because the catch swallows the error.
    closeStores();
    return key;
  }

  /**
   * Get an item and add it to the list.
   */
  public void onItemLoaded(byte[] data) throws Exception {
    String text;
    String[] fields;
    fields = TextUtil.split(new String(data, "UTF-8"), TextUtil.separator);
    text = fields[1] + " " + TextUtil.formatDate(Long.parseLong(fields[2].trim()));
    append(text, midlet.historyIcon);
  }

  /**
   * Display a chat transcript.
   */
  public void onItemChosen(String key) {
    try {
      openStores();

      byte[] data;
      data = store.readFile(key);
      String[] fields = TextUtil.split(new String(data, "UTF-8"), TextUtil.separator);
      Contact entry = new Contact(fields[0]);
      entry.setNickname(fields[1]);
      String dt = TextUtil.formatDate(Long.parseLong(fields[2]));
      
      data = altStore.readFile(key);
      String[] source = TextUtil.split(new String(data, "UTF-8"), TextUtil.separator);
      Vector lines = new Vector();
      if (source != null) {
        for(int i = 0; i < source.length; i++) {
          lines.addElement(source[i]);
        }
      }
      
      transcriptScreen = new ConversationScreen(midlet, this, entry);

      String title = entry.nickname + " ->" + UiStrings.chatSavedAt + " " + dt;
      // Both inserts go to index 0, so the title ends up first, followed by a blank line.
      lines.insertElementAt(" ", 0);
      lines.insertElementAt(title, 0);
      transcriptScreen.addItems(lines);
      Display.getDisplay(midlet).setCurrent(transcriptScreen);
    }
    catch (Exception e) {
    }
    
    closeStores();
  }
  
}
