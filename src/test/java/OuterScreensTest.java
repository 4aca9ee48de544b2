/*
 * Drives the game from launch through its sound prompt, title and main menu by emulated key
 * presses, then opens the help, volume, credits and quit screens in turn and checks each one's
 * state and how it answers keys. GameCanvas.currentState is the shared signal: reaches polls it
 * until a wanted value appears, open walks the menu cursor to an action's row and fires, and back
 * returns with the right soft key to the menu state -6. screen paints the canvas through
 * callSerially so the image is drawn between frames, and titleBand cuts its top rows to compare
 * two screens' headings. The steps must run in this order, since each starts from where the one
 * before left the menu.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the game and walks the outer screens (ui.md 5.1) with the phone's keys. */
public class OuterScreensTest {
    /**
     * Negative key codes for the phone's fire, direction and soft keys, as passed to
     * Emulator.press.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.start("Main");
    }

    /**
     * Polls until GameCanvas.currentState equals state and gives false if millis pass first; state
     * is final so the anonymous Condition can read it.
     */
    static boolean reaches(final int state, long millis) throws InterruptedException {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.currentState == state; }
        }, millis);
    }

    /** Moves the menu cursor down to the row of the action and opens it with fire. */
    static void open(int action, int state) throws InterruptedException {
        GameCanvas c = Emulator.canvas();
        // Moves the cursor up to row 0 first; both loops stop after menuCount presses, so a cursor
        // that does not move cannot hang the test.
        for (int i = 0; i < c.menuCount && c.menuCursor > 0; i++) Emulator.press(UP);
        for (int i = 0; i < c.menuCount && c.menuActions[c.menuCursor] != action; i++) Emulator.press(DOWN);
        // Fails if the action is on no row of the menu.
        assertEquals(action, c.menuActions[c.menuCursor]);
        Emulator.press(FIRE);
        assertTrue("state " + state, reaches(state, 3000));
    }

    static void back() throws InterruptedException {
        Emulator.press(RIGHT_SOFT);
        // -6 is the main menu state that every outer screen here returns to.
        assertTrue(reaches(-6, 3000));
    }

    /** The screen showing now, painted into an image on the display's event thread (between the game's frames). */
    static Image screen() throws InterruptedException {
        final Image img = Image.createImage(176, 208);
        // Blocks the test thread until the serial call has painted, failing after 3 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
            public void run() {
                Emulator.canvas().paint(img.getGraphics());
                done.countDown();
            }
        });
        assertTrue(done.await(3, TimeUnit.SECONDS));
        return img;
    }

    /** The 176 x 20 title band of the screen showing now. */
    static int[] titleBand() throws InterruptedException {
        int[] rgb = new int[176 * 20];
        // One int per pixel with scan length 176, so two bands compare with Arrays.equals.
        screen().getRGB(rgb, 0, 176, 0, 0, 176, 20);
        return rgb;
    }

    @Test
    public void everyOuterScreenOpensAndAnswersItsKeys() throws Exception {
        GameCanvas c = Emulator.canvas();
        assertTrue("logo then sound prompt", reaches(-3, 10000));
        Emulator.press(RIGHT);
        assertFalse(GameCanvas.soundOn);
        Emulator.press(LEFT);
        assertTrue(GameCanvas.soundOn);
        // Leaves the prompt with sound off; later, the volume screen is what turns it back on.
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertTrue("loading then title", reaches(-5, 30000));
        Emulator.press('1');
        assertTrue(reaches(-6, 3000));
        // no saves and no WAP address: 新游戏, 操作说明, 音量设置, 关于我们, 退出游戏
        assertEquals(5, c.menuCount);
        assertEquals(0, c.menuCursor);
        // Neither end wraps: UP on row 0 stays there, and five DOWN presses from row 0 stop on row
        // 4.
        Emulator.press(UP);
        assertEquals(0, c.menuCursor);
        for (int i = 0; i < 5; i++) Emulator.press(DOWN);
        assertEquals(4, c.menuCursor);

        // Action 2 opens help in state 1, whose laid-out text is exactly 7 lines high; its title
        // band is kept to tell it from the volume screen.
        open(2, 1);
        assertEquals(7 * GameCanvas.lineHeight, GameCanvas.formatter.totalHeight());
        int[] helpTitle = titleBand();
        back();

        open(3, 2);
        assertFalse("volume screen titled 音量设置, not 操作说明", java.util.Arrays.equals(helpTitle, titleBand()));
        // Volume starts at 0 and LEFT does not take it below; two RIGHT presses make 2.
        assertEquals(0, GameCanvas.volume);
        Emulator.press(LEFT);
        assertEquals(0, GameCanvas.volume);
        Emulator.press(RIGHT);
        Emulator.press(RIGHT);
        assertEquals(2, GameCanvas.volume);
        // Fire returns to the menu with sound on and the volume stored as the first byte of record
        // 3.
        Emulator.press(FIRE);
        assertTrue(reaches(-6, 3000));
        assertTrue(GameCanvas.soundOn);
        assertEquals(2, GameCanvas.saveFile.loadRecord(3)[0]);

        open(4, 4);
        assertTrue("credits taller than the view", GameCanvas.formatter.totalHeight() > GameCanvas.formatter.viewHeight);
        // The scroll runs over frames, so the test polls until the offset rests at totalHeight
        // minus viewHeight with scrollSpeed 0, then until UP brings it back to 0.
        Emulator.press(DOWN);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.scrollOffset == GameCanvas.formatter.totalHeight() - GameCanvas.formatter.viewHeight && GameCanvas.scrollSpeed == 0;
            }
        }, 3000));
        Emulator.press(UP);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.scrollOffset == 0; }
        }, 3000));
        back();

        // Action 7 opens the quit prompt (-8); it is left once with back and reopened to confirm.
        open(7, -8);
        back();
        open(7, -8);
        c.keyPressed(LEFT_SOFT); // the MIDlet is destroyed, so no press() with its release
        // Confirming reaches state -9 with gameScene cleared, and the canvas's running flag is
        // false afterwards.
        assertTrue("quit confirmed", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.currentState == -9 && GameCanvas.gameScene == null; }
        }, 3000));
        assertFalse(c.running);
    }
}
