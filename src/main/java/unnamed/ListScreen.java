/*
 * An implicit-choice list titled with UiStrings.gallery that starts with no entries.
 */
package unnamed;

import javax.microedition.lcdui.List;

public final class ListScreen extends List {
  
  public ListScreen() {
    super (UiStrings.gallery, List.IMPLICIT);
  }
}
