import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * List model of the list screens (GameCanvas.recordList): save slots, equipment, items, shop,
 * tasks and menus. Each row keeps a key (index) and the ids of its column texts. Texts are kept in
 * a shared pool by id (storeText) and drawn on one line by the static drawText; a text wider than its
 * box scrolls sideways while its row is active.
 */
public class RecordList {

    public static class Row {
        public int index;
        public int[] texts;
    }

    /** Pixels the marquee moves per frame, and the gap before the text repeats. */
    private static final int MARQUEE_STEP = 2;
    private static final int MARQUEE_GAP = 24;

    /** Text pool: the id is the position; freed ids hold null and are reused. */
    private static Vector pool = new Vector();
    private static Font font;

    public Row[] rows = new Row[8];
    public int rowCount;
    public int cursor;
    public int firstRow;
    public int pageSize;
    public int rowHeight;
    public int contentWidth;

    public RecordList() {
        RecordList.font = GameCanvas.mainFont;
    }

    /**
     * Starts a new list: view viewW x viewH, rows rowH tall with gap pixels between them. The
     * rows, cursor and first row are reset. rowW and columns are given by every caller but the
     * rows carry their own widths (addRow).
     */
    public void setBounds(int viewW, int viewH, Font font, int rowW, int rowH, int gap, int columns) {
        this.clearRows();
        RecordList.font = font;
        this.contentWidth = viewW;
        this.rowHeight = rowH;
        this.pageSize = Math.max(1, viewH / (rowH + gap));
    }

    /** Appends a row with the key and its column texts, each encoded for its width. */
    public void addRow(int key, String[] texts, int[] widths) {
        if (this.rowCount == this.rows.length) {
            Row[] grown = new Row[this.rows.length << 1];
            System.arraycopy(this.rows, 0, grown, 0, this.rowCount);
            this.rows = grown;
        }
        Row row = new Row();
        row.index = key;
        row.texts = new int[texts.length];
        for (int c = 0; c < texts.length; c++) {
            row.texts[c] = this.storeText(texts[c], widths[c]);
        }
        this.rows[this.rowCount++] = row;
    }

    /** Empties the rows and keeps the bounds. */
    public void clearRows() {
        for (int i = 0; i < this.rowCount; i++) {
            this.freeRow(this.rows[i]);
            this.rows[i] = null;
        }
        this.rowCount = 0;
        this.cursor = 0;
        this.firstRow = 0;
    }

    /** Removes the row at position; later rows move up and the cursor stays on a row. */
    public void removeRow(int position) {
        this.freeRow(this.rows[position]);
        System.arraycopy(this.rows, position + 1, this.rows, position, this.rowCount - position - 1);
        this.rows[--this.rowCount] = null;
        this.cursor = Math.max(0, Math.min(this.cursor, this.rowCount - 1));
        this.firstRow = Math.max(0, Math.min(this.firstRow, this.rowCount - this.pageSize));
    }

    /** Key 2 moves the cursor up a row, key 8 down; the view follows. No wrap. */
    public void scroll(int key) {
        if (key == 2 && this.cursor > 0) {
            this.cursor--;
        } else if (key == 8 && this.cursor < this.rowCount - 1) {
            this.cursor++;
        }
        if (this.cursor < this.firstRow) {
            this.firstRow = this.cursor;
        } else if (this.cursor >= this.firstRow + this.pageSize) {
            this.firstRow = this.cursor - this.pageSize + 1;
        }
    }

    /** Stores a text for one-line drawing and returns its id. The width is given again to drawText. */
    public int storeText(String text, int width) {
        for (int id = 0; id < RecordList.pool.size(); id++) {
            if (RecordList.pool.elementAt(id) == null) {
                RecordList.pool.setElementAt(text, id);
                return id;
            }
        }
        RecordList.pool.addElement(text);
        return RecordList.pool.size() - 1;
    }

    /** Releases a text id. */
    public void freeText(int id) {
        if (id >= 0 && id < RecordList.pool.size()) {
            RecordList.pool.setElementAt(null, id);
        }
    }

    /**
     * Draws text id on one line inside the w x h box at (x, y), aligned by the anchor (LEFT,
     * HCENTER or RIGHT; y is the text top). A text wider than w starts at the left and, while
     * active, scrolls sideways in a loop.
     */
    public static void drawText(Graphics g, int id, int x, int y, int w, int h, int anchor, boolean active) {
        if (id < 0 || id >= RecordList.pool.size() || RecordList.pool.elementAt(id) == null) {
            return;
        }
        String text = (String) RecordList.pool.elementAt(id);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.setFont(RecordList.font);
        int textW = RecordList.font.stringWidth(text);
        if (textW > w) {
            if (active) {
                int span = textW + MARQUEE_GAP;
                int offset = GameCanvas.tickCount * MARQUEE_STEP % span;
                g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - offset + span, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if ((anchor & Graphics.HCENTER) != 0) {
            g.drawString(text, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            g.drawString(text, x + w, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void freeRow(Row row) {
        for (int c = 0; c < row.texts.length; c++) {
            this.freeText(row.texts[c]);
        }
    }
}
