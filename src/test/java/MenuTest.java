import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu (ScreenView, opened by the left soft key in play): items used from the bag's
 * list, and the status summary that lists the effects they started.
 */
public class MenuTest {
    static void waitForPanel(final int panel) throws InterruptedException {
        assertTrue("panel " + panel + " did not open", Emulator.waitFor(() -> GameCanvas.gameScene.mode == 50
                && GameCanvas.gameScene.menuView.currentState == panel && GameCanvas.animTimer == 0, 5000));
    }

    /** Draws the open panel off screen, as the next frame would. */
    static void paints() throws Exception {
        InGame.between(() -> GameCanvas.gameScene.menuView.paint(Image.createImage(176, 208).getGraphics()));
    }

    /** Opens the bag (tab 3) from the tabs, picks the row and chooses "use" in its menu. */
    static void useRow(int row) throws Exception {
        Emulator.press(-5);
        waitForPanel(2);
        for (int i = 0; i < row; i++) Emulator.press(-2);
        assertEquals(row, GameCanvas.recordList.cursor);
        Emulator.press(-5); // the row's menu, on its first option
        Emulator.press(-2);
        assertEquals("not on \"use\"", 1, GameCanvas.itemCursor);
        Emulator.press(-5);
        paints();
    }

    @Test
    public void itemsUsedFromTheBagLeaveTheListMarksAndSummaryRight() throws Exception {
        final GameScreen g = InGame.start();
        BillingTest.playing();
        InGame.between(() -> {
            // a bag holding just a potion and a status item (ids go up the list), the status item
            // in the first quick slot
            GameState.entries = null;
            GameState.entryCount = 0;
            java.util.Arrays.fill(GameState.slotLinks, (short) -1);
            GameState.addEntry(new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 1, 1));
            GameState.addEntry(new SlotEntry((short) 7, (byte) -10, (byte) -20, (byte) 1, 1));
            GameState.slotLinks[2] = 1;
        });
        Emulator.press(-6);
        waitForPanel(0);
        for (int i = 0; i < 3; i++) Emulator.press(-2);

        // the potion before the linked status item is used up: the status item keeps its check mark
        useRow(0);
        assertEquals(1, GameState.entries.length);
        assertEquals(0, GameState.slotLinks[2]);
        java.lang.reflect.Field marks = ScreenView.class.getDeclaredField("checkedMarks");
        marks.setAccessible(true);
        assertTrue("the linked item lost its check mark", ((boolean[]) marks.get(g.menuView))[0]);

        // the last row used up: the list keeps its first row at 0
        Emulator.press(-7);
        waitForPanel(0);
        InGame.between(() -> GameState.addEntry(new SlotEntry((short) 8, (byte) -10, (byte) -20, (byte) 1, 1)));
        useRow(1);
        assertEquals(1, GameCanvas.recordList.rowCount);
        assertEquals(0, GameCanvas.recordList.firstRow);

        // the summary (tab 0) lists the one running effect, whatever the use menu left in itemCursor
        Emulator.press(-7);
        waitForPanel(0);
        for (int i = 0; i < 3; i++) Emulator.press(-1);
        Emulator.press(-5);
        waitForPanel(1);
        paints();
    }
}
