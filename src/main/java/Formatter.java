import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The wrapped, paged text box used by every panel (GameCanvas.formatter). setText parses the
 * markup of the GameText strings: "%n%" breaks the line, "%p%" starts a new page, "%c1%" ... "%c%"
 * marks a highlighted span. Any other '%' is plain text. The text is wrapped to the width given to
 * setBounds and split into pages of viewHeight pixels; each line is GameCanvas.lineHeight tall.
 */
public class Formatter {

    /** Inside a wrapped line: start and end of a highlighted span. */
    private static final char MARK_ON = '\u0001';
    private static final char MARK_OFF = '\u0002';

    /** Colour of the "%c1%" spans (requirements the player does not meet). */
    private static final int HIGHLIGHT = 0xff0000;

    /** Characters uncovered per frame by drawPageRevealing. */
    private static final int REVEAL_STEP = 2;

    public int viewHeight;

    private Font font;
    private int color;
    private int width;
    private String text;
    /** Wrapped lines (String, with MARK_ON / MARK_OFF inside). */
    private Vector lines = new Vector();
    /** Index of the first line of each page (Integer). */
    private Vector pages = new Vector();
    private int revealPage = -1;
    private int revealChars;

    public Formatter() {
    }

    public void setFont(Font font) {
        this.font = font;
        this.layout();
    }

    public void setColor(int rgb) {
        this.color = rgb;
    }

    public void setBounds(int width, int height) {
        this.width = width;
        this.viewHeight = height;
        this.layout();
    }

    /** Every caller passes 0, the default left alignment. */
    public void setAlign(int align) {
    }

    public void setText(String text) {
        this.text = text;
        this.revealPage = -1;
        this.layout();
    }

    public void reset() {
        this.text = null;
        this.revealPage = -1;
        this.layout();
    }

    /** Draws every line, the first one with its top at y. */
    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < this.lines.size(); i++) {
            this.drawLine(g, (String) this.lines.elementAt(i), x, y + i * GameCanvas.lineHeight, -1);
        }
    }

    /** Draws one page aligned inside the width x viewHeight box at (x, y) by the anchor. */
    public void drawPageAligned(Graphics g, int x, int y, int anchor, int page, boolean active) {
        this.drawPage(g, x, y, anchor, page, -1);
    }

    public void drawPageTopLeft(Graphics g, int x, int y, int page) {
        this.drawPage(g, x, y, Graphics.TOP | Graphics.LEFT, page, -1);
    }

    /**
     * Draws one page, uncovering it a few characters per call until it is fully shown. Returns
     * true once the whole page is shown; shown = true shows it at once.
     */
    public boolean drawPageRevealing(Graphics g, int x, int y, int page, boolean shown) {
        if (page != this.revealPage) {
            this.revealPage = page;
            this.revealChars = 0;
        }
        int total = this.pageChars(page);
        if (shown) {
            this.revealChars = total;
        } else if (this.revealChars < total) {
            this.revealChars += REVEAL_STEP;
        }
        this.drawPage(g, x, y, Graphics.TOP | Graphics.LEFT, page, this.revealChars);
        return this.revealChars >= total;
    }

    public int totalHeight() {
        return this.lines.size() * GameCanvas.lineHeight;
    }

    public int getPageCount() {
        return this.pages.size();
    }

    /** Replaces each "%kN%" in the template with args[N]. */
    public static String format(String template, String[] args) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int len = template.length();
        while (i < len) {
            char c = template.charAt(i);
            if (c == '%' && i + 3 < len && template.charAt(i + 1) == 'k') {
                int end = i + 2;
                while (end < len && template.charAt(end) >= '0' && template.charAt(end) <= '9') {
                    end++;
                }
                if (end > i + 2 && end < len && template.charAt(end) == '%') {
                    int n = Integer.parseInt(template.substring(i + 2, end));
                    if (n < args.length) {
                        sb.append(args[n]);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private int linesPerPage() {
        return Math.max(1, this.viewHeight / GameCanvas.lineHeight);
    }

    /** Parses the markup, wraps the text and splits it into pages. */
    private void layout() {
        this.lines.removeAllElements();
        this.pages.removeAllElements();
        if (this.text == null || this.font == null) {
            return;
        }
        int perPage = this.linesPerPage();
        int pageStart = 0;
        this.pages.addElement(new Integer(0));
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        boolean marked = false;
        String s = this.text;
        int len = s.length();
        int i = 0;
        while (i <= len) {
            boolean endLine = false;
            boolean endPage = false;
            if (i == len) {
                endLine = true;
                i++;
            } else if (s.startsWith("%n%", i)) {
                endLine = true;
                i += 3;
            } else if (s.startsWith("%p%", i)) {
                endLine = true;
                endPage = true;
                i += 3;
            } else if (s.startsWith("%c1%", i)) {
                line.append(MARK_ON);
                marked = true;
                i += 4;
                continue;
            } else if (s.startsWith("%c%", i)) {
                line.append(MARK_OFF);
                marked = false;
                i += 3;
                continue;
            } else {
                char c = s.charAt(i);
                int cw = this.font.charWidth(c);
                if (lineWidth + cw > this.width && lineWidth > 0) {
                    // wrap before this character; the highlight carries over to the next line
                    this.lines.addElement(line.toString());
                    line.setLength(0);
                    if (marked) {
                        line.append(MARK_ON);
                    }
                    lineWidth = 0;
                    if (this.lines.size() - pageStart >= perPage) {
                        pageStart = this.lines.size();
                        this.pages.addElement(new Integer(pageStart));
                    }
                }
                line.append(c);
                lineWidth += cw;
                i++;
                continue;
            }
            if (endLine) {
                this.lines.addElement(line.toString());
                line.setLength(0);
                if (marked) {
                    line.append(MARK_ON);
                }
                lineWidth = 0;
                if (i <= len && (endPage || this.lines.size() - pageStart >= perPage)) {
                    pageStart = this.lines.size();
                    this.pages.addElement(new Integer(pageStart));
                }
            }
        }
    }

    /** Number of visible characters on a page. */
    private int pageChars(int page) {
        int n = 0;
        if (page < 0 || page >= this.pages.size()) {
            return 0;
        }
        int first = ((Integer) this.pages.elementAt(page)).intValue();
        int last = page + 1 < this.pages.size() ? ((Integer) this.pages.elementAt(page + 1)).intValue() : this.lines.size();
        for (int i = first; i < last; i++) {
            String line = (String) this.lines.elementAt(i);
            for (int j = 0; j < line.length(); j++) {
                if (line.charAt(j) != MARK_ON && line.charAt(j) != MARK_OFF) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Draws the lines of a page; limit >= 0 stops after that many characters. */
    private void drawPage(Graphics g, int x, int y, int anchor, int page, int limit) {
        if (page < 0 || page >= this.pages.size()) {
            return;
        }
        int first = ((Integer) this.pages.elementAt(page)).intValue();
        int last = page + 1 < this.pages.size() ? ((Integer) this.pages.elementAt(page + 1)).intValue() : this.lines.size();
        int blockHeight = (last - first) * GameCanvas.lineHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += this.viewHeight - blockHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += this.viewHeight - blockHeight;
        }
        for (int i = first; i < last; i++) {
            String line = (String) this.lines.elementAt(i);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx += this.width - this.lineWidth(line) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx += this.width - this.lineWidth(line);
            }
            limit = this.drawLine(g, line, lx, y + (i - first) * GameCanvas.lineHeight, limit);
            if (limit == 0) {
                return;
            }
        }
    }

    private int lineWidth(String line) {
        int w = 0;
        for (int j = 0; j < line.length(); j++) {
            char c = line.charAt(j);
            if (c != MARK_ON && c != MARK_OFF) {
                w += this.font.charWidth(c);
            }
        }
        return w;
    }

    /**
     * Draws one wrapped line with its top at y, switching colour at the span marks. Draws at most
     * limit characters when limit >= 0; returns the characters left (or -1 without a limit).
     */
    private int drawLine(Graphics g, String line, int x, int y, int limit) {
        g.setFont(this.font);
        int col = this.color;
        int start = 0;
        int j = 0;
        int len = line.length();
        while (j <= len) {
            char c = j < len ? line.charAt(j) : MARK_OFF;
            if (j == len || limit == 0 || c == MARK_ON || c == MARK_OFF) {
                if (j > start) {
                    String seg = line.substring(start, j);
                    g.setColor(col);
                    g.drawString(seg, x, y + GameCanvas.textYOffset, Graphics.TOP | Graphics.LEFT);
                    x += this.font.stringWidth(seg);
                }
                if (limit == 0) {
                    break;
                }
                col = c == MARK_ON ? HIGHLIGHT : this.color;
                start = j + 1;
            } else if (limit > 0) {
                limit--;
            }
            j++;
        }
        return limit;
    }
}
