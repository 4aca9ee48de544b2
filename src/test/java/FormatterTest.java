/*
 * Checks the text Formatter used in game dialogue: its %n% line breaks, %p% page breaks and
 * %c1%…%c% highlight spans, wrapping at a width, page counts, reveal drawing and placeholder
 * filling. Drawn output goes through a recording Graphics, so each result is read as a plain
 * string.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormatterTest {
    /** Writes what the formatter draws: lines split by '/', highlighted (0xff0000) text in [ ]. */
    static class Pen extends Graphics {
        StringBuilder out = new StringBuilder();
        int color;
        int lastY = Integer.MIN_VALUE;
        public void setColor(int rgb) { color = rgb; }
        public void setFont(Font f) { }
        public void drawString(String s, int x, int y, int anchor) {
            // A change of y means a new row, so rows are joined by '/'; the first draw has no
            // earlier y and adds none.
            if (lastY != Integer.MIN_VALUE && y != lastY) out.append('/');
            lastY = y;
            out.append(color == 0xff0000 ? "[" + s + "]" : s);
        }
    }

    Font font;
    Formatter f;

    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.start("Emulator$Host");
        // With 20 px per line, every expected height is a count of lines times 20, such as 3 * 20
        // for three lines.
        GameCanvas.lineHeight = 20;
    }

    @Before
    public void formatter() {
        // The standard MIDP constants give a proportional, plain, small font.
        font = Font.getFont(64, 0, 8);
        f = new Formatter();
        f.setFont(font);
        f.setColor(0x2f4858);
    }

    static String page(Formatter f, int page) {
        Pen pen = new Pen();
        f.drawPageTopLeft(pen, 0, 0, page);
        return pen.out.toString();
    }

    @Test
    public void markupBreaksLinesAndPagesAndHighlightsSpans() {
        f.setBounds(1000, 1000);
        f.setText("前%c1%红字%c%后%n%第二行%p%第三页");
        assertEquals(2, f.getPageCount());
        assertEquals(3 * 20, f.totalHeight());
        assertEquals("前[红字]后/第二行", page(f, 0));
        assertEquals("第三页", page(f, 1));
        Pen all = new Pen();
        f.draw(all, 0, 0);
        assertEquals("前[红字]后/第二行/第三页", all.out.toString());
        assertEquals(0x2f4858, all.color);
    }

    @Test
    public void textWrapsAtTheWidthAndFillsPagesOfViewHeight() {
        // Rows hold exactly three characters and pages two rows, so ten characters make four rows
        // (一二三, 四五六, 七八九, 十) and two pages.
        f.setBounds(font.stringWidth("一二三"), 2 * 20);
        f.setText("一二三四五六七%c1%八九十%c%");
        assertEquals(4 * 20, f.totalHeight());
        assertEquals(2, f.getPageCount());
        assertEquals("一二三/四五六", page(f, 0));
        // the highlight carries over the wrap
        assertEquals("七[八九]/[十]", page(f, 1));
    }

    @Test
    public void markedEntriesUncoverAPageStepByStepOrAtOnce() {
        f.setBounds(1000, 1000);
        f.setText("一二%c1%三%c%四五");
        Pen pen = new Pen();
        // Each call uncovers one more step of the page and returns true only once all of it shows;
        // passing true shows it at once.
        assertFalse(f.drawPageRevealing(pen, 0, 0, 0, false));
        assertEquals("一二", pen.out.toString());
        pen = new Pen();
        assertFalse(f.drawPageRevealing(pen, 0, 0, 0, false));
        assertEquals("一二[三]四", pen.out.toString());
        pen = new Pen();
        assertTrue(f.drawPageRevealing(pen, 0, 0, 0, false));
        assertEquals("一二[三]四五", pen.out.toString());
        f.setText("六七八九");
        pen = new Pen();
        assertTrue(f.drawPageRevealing(pen, 0, 0, 0, true));
        assertEquals("六七八九", pen.out.toString());
    }

    @Test
    public void formatFillsKPlaceholdersFromTheArguments() {
        assertEquals("短信发送完毕！%n%您获得了30000金币，其中500金币购买了『大礼包』，剩余的29500金币存入您的包裹。%n%请及时保存以免造成购买内容丢失！",
                Formatter.format(GameText.smsResultMessages[3], new String[] {"500", "大礼包", "29500"}));
        // Here the placeholders stay as written, so the output equals the input.
        assertEquals("%k1%与%k%", Formatter.format("%k1%与%k%", new String[] {"x"}));
        // a plain percent sign stays text, in format and in the markup
        String speed = Formatter.format(GameText.effectDescriptions[6], new String[] {"5"});
        assertEquals("移动速度增加30%，持续5秒。", speed);
        f.setBounds(1000, 1000);
        // The lone percent sign just before %n% stays text, so the page still has three lines.
        f.setText(speed + "%n%30%%n%");
        assertEquals(3 * 20, f.totalHeight());
        assertEquals("移动速度增加30%，持续5秒。/30%", page(f, 0));
    }
}
