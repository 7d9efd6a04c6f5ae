package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helper class to layout words of a text inline in a canvas.
 */

public final class InlineLayout extends Vector {
  
  /**
   * Height of the tallest item and sum of all widths, updated on each add; removing elements does
   * not lower them.
   */
  public int maxHeight;
  public int totalWidth;

  //--------------------------------------
  // Constructor
  //--------------------------------------

  public InlineLayout() {
    maxHeight = 0;
    totalWidth = 0;
  }

  //--------------------------------------
  // Vector methods
  //--------------------------------------

  /**
   * Add a Text Item and recalculate the max height and total
   * width of this layout. Graphic items are objects of class
   * Image.
   */

  public final void addElement (Object o) {
    super.addElement (o);

    int tmpHeight = 0;
    int tmpWidth = 0;
    
    // Only TextItem and Image contribute size; other objects are stored but add nothing.
    if (o instanceof TextItem) {
      TextItem ti = (TextItem)o;
      tmpHeight = ti.getHeight();
      tmpWidth = ti.getWidth();
    }
    else if (o instanceof Image) {
      Image image = (Image)o;
      tmpHeight = image.getHeight();
      tmpWidth = image.getWidth();
    }

    if (tmpHeight > maxHeight)
      maxHeight = tmpHeight;
    totalWidth = totalWidth + tmpWidth;

  }
  
  //--------------------------------------
  // Layout methods
  //--------------------------------------

  /**
   * Render text inline at specified coordinates. Each item is
   * vertically centered on the middle of the tallest item.
   */

  public final void paint (int y, int x, Graphics g) {
    int imgHeight;
    int startx = x;
    // Items are centred on this line: with maxHeight 20, an item 10 high is drawn from y+5.
    int centery = y + maxHeight/2;
    int imgWidth = 0;
    
    for (int i=0; i < size(); i++) {
      Object o = elementAt(i);
      if (o instanceof TextItem) {
        TextItem ti = (TextItem)o;
        int texty = centery - ti.getHeight()/2; 
        g.setColor(ti.color);
        g.setFont(ti.font);
        g.drawString(o.toString(), startx, texty, Graphics.LEFT|Graphics.TOP);
        imgWidth = ti.getWidth(); 
      }
      else if (o instanceof Image) {
        Image image = (Image) o;
        imgHeight = image.getHeight();
        g.drawImage (image, startx, centery - imgHeight/2,
                     Graphics.LEFT|Graphics.TOP);
        imgWidth = image.getWidth();
      } else
      		continue;
      
      startx = startx + imgWidth;
    }
  }
}
