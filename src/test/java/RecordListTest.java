/*
 * Tests RecordList on its own, without the game: each test builds a fresh five-row list, moves it
 * with scroll key codes and checks cursor, firstRow and rowCount.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordListTest {
    RecordList list;

    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.start("Emulator$Host");
    }

    /** The save/load screen's list (GameCanvas.enterRecords): 5 slots, rows 40 + 4 px in 152 px, so 3 on a page. */
    @Before
    public void fiveSlots() {
        list = new RecordList();
        list.setBounds(160, 152, Font.getDefaultFont(), 168, 40, 4, 2);
        for (int i = 0; i < 5; i++) list.addRow(i, new String[] {"slot" + i, "0:00:00"}, new int[] {80, 60});
        assertEquals(3, list.pageSize);
    }

    @Test
    public void keys2And8MoveTheCursorWithoutWrapAndTheViewFollows() {
        // Key 2 moves up and stays on row 0; key 8 moves down, and the view moves only when the
        // cursor leaves the three-row page, so cursor 3 gives firstRow 1 and cursor 4 gives 2.
        list.scroll(2);
        assertEquals(0, list.cursor);
        for (int i = 0; i < 3; i++) list.scroll(8);
        assertEquals(3, list.cursor);
        assertEquals(1, list.firstRow);
        list.scroll(8);
        list.scroll(8);
        assertEquals(4, list.cursor);
        assertEquals(2, list.firstRow);
        // Moving up inside the page leaves firstRow at 2 until the cursor passes above it; key 5
        // moves nothing.
        list.scroll(2);
        list.scroll(2);
        assertEquals(2, list.cursor);
        assertEquals(2, list.firstRow);
        list.scroll(2);
        assertEquals(1, list.firstRow);
        list.scroll(5);
        assertEquals(1, list.cursor);
    }

    @Test
    public void removingRowsKeepsCursorAndViewOnTheRowsLeft() {
        for (int i = 0; i < 4; i++) list.scroll(8);
        // Removing the last row under the cursor puts it on the new last row, 3; removing row 0
        // shifts the rows down with their index values kept, cursor 2, firstRow 0.
        list.removeRow(4);
        assertEquals(4, list.rowCount);
        assertEquals(3, list.cursor);
        assertEquals(1, list.firstRow);
        list.removeRow(0);
        assertEquals(1, list.rows[0].index);
        assertEquals(3, list.rows[2].index);
        assertEquals(3, list.rowCount);
        assertEquals(2, list.cursor);
        assertEquals(0, list.firstRow);
        list.clearRows();
        assertEquals(0, list.rowCount);
        assertEquals(0, list.cursor);
    }
}
