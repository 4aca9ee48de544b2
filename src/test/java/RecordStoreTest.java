import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Two starts of the game on one record store (kept in memory for the JVM): the billing stand-in
 * and loadRecords at start, the volume screen, a paid purchase that asks to save, and a restart.
 */
public class RecordStoreTest {

    @Test
    public void volumeAndBoughtUnlocksSurviveARestart() throws Exception {
        Emulator.start("Main");
        BillingTest.at(-3);
        Emulator.press(-5);  // sound on: loadRecords runs when the prompt is left
        BillingTest.at(-5);
        SaveFile store = new SaveFile("MonkeyKingPlus");
        assertArrayEquals(new byte[5], store.loadRecord(2));
        assertEquals(6, store.loadRecord(3)[0]);
        assertEquals(50, store.loadRecord(4).length);

        Emulator.press(-5);
        BillingTest.at(-6);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);  // volume (row 3 with no saves)
        BillingTest.at(2);
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);  // 6 - 2, stored in record 3
        BillingTest.at(-6);
        Emulator.press(-1);
        Emulator.press(-1);
        BillingTest.startFromMenu();

        // A paid answer (only a test can give one): 30,000 coins, feature 5 bought at once, and
        // the game asks to save when the message is closed.
        DialogBox.active = true;
        BillingTest.openFeature(0);
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.settingsBytes[1] != 0; }
        }, 5000));
        DialogBox.active = false;
        Emulator.press(-7);
        BillingTest.at(-11);
        Emulator.press(-5);  // slot 0
        Emulator.press(-1);  // "save" above "back"
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { byte[] slots = new SaveFile("MonkeyKingPlus").loadRecord(4); return slots != null && slots[0] > 0; }
        }, 5000));

        restart();
        BillingTest.at(-3);
        Emulator.press(-5);
        BillingTest.at(-5);
        assertTrue(GameCanvas.dialog.isEnabled(5));
        assertEquals(4, GameCanvas.volume);
        assertEquals(5, store.loadRecord(2).length);
        assertEquals(4, store.loadRecord(3)[0]);
    }

    /** A second start the way Main builds the game: a new GameCanvas on its own thread, shown. */
    private static void restart() {
        GameCanvas old = Emulator.canvas();
        old.hideNotify();  // the old loop idles from here on
        Display display = Display.getDisplay(Emulator.midlet);
        GameCanvas canvas = new GameCanvas((Main) Emulator.midlet, display);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }
}
