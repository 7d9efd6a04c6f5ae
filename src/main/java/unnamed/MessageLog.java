package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scrolling log of a chat: rows of InlineLayout, drawn upwards from the selected row, which
 * sits at the bottom of the log area.
 */
public final class MessageLog {

    public Vector lines = new Vector();

    /**
     * Stays -1 until notifyChanged or select sets it, and paint then draws nothing.
     */
    public int selectedIndex = -1;

    public final void addLine(InlineLayout line) {
        lines.addElement(line);
    }

    /**
     * Scrolls to the newest row once rows have been added.
     */
    public final void notifyChanged() {
        selectedIndex = lines.size() - 1;
    }

    public final int listSize() {
        return lines.size();
    }

    public final void select(int index) {
        selectedIndex = index;
    }

    /**
     * Draws the selected row with its bottom at the given edge, then the rows before it above it,
     * until the height is used up.
     */
    public final void paint(int bottom, int left, Graphics g, int height) {
        int y = bottom;
        // Stops after row 0 or once y reaches bottom - height. The last row drawn may overhang the
        // top.
        for (int i = selectedIndex; i >= 0 && y > bottom - height; i--) {
            InlineLayout line = (InlineLayout) lines.elementAt(i);
            // Rows are painted from their top edge, so y moves up by the row height first.
            y -= line.maxHeight;
            line.paint(y, left, g);
        }
    }

    /**
     * The last count rows as text, smileys given back as their codes.
     */
    public final Vector recent(int count) {
        Vector result = new Vector();
        // A count above the size gives every row. A count of zero or less gives none.
        for (int i = Math.max(0, lines.size() - count); i < lines.size(); i++) {
            InlineLayout line = (InlineLayout) lines.elementAt(i);
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < line.size(); j++) {
                Object o = line.elementAt(j);
                sb.append(o instanceof Image ? Smileys.getCode((Image) o) : o.toString());
            }
            result.addElement(sb.toString());
        }
        return result;
    }
}
