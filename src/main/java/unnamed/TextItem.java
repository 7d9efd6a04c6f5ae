/*
 * Bundles a string with a font and a color and measures the text with that font. Width and height
 * are both 0 when either the text or the font is null.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Class containing text, font and color.
 * Constraint-less.
 */

public final class TextItem {

  public String text;
  public Font font;
  public int color;

  //--------------------------------------
  // Constructor
  //--------------------------------------

  public TextItem (String text, Font font, int color) {
    this.text = text;
    this.font = font;
    this.color = color;
  }

  //--------------------------------------
  // Public methods
  //--------------------------------------

  public final int getWidth() {
    // With a null font or text this gives 0 instead of throwing, so callers can sum widths without
    // checking first.
    return !hasContent() ? 0 : font.stringWidth(text);
  }

  public final int getHeight() {
    return !hasContent() ? 0 : font.getHeight();
  }
  
  private boolean hasContent () {
    if (font != null && text != null)
      return true;
    return false;
  }

  public final String toString() {
    return text;
  }
}
