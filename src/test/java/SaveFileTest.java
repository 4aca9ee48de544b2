/*
 * Runs SaveFile on the emulator's record store with no game started; each test uses its own store
 * name so neither sees the other's records.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveFileTest {
    @BeforeClass
    public static void emulator() throws Exception {
        Emulator.start("Emulator$Host");
    }

    @Test
    public void recordsAreNumberedFromOneAndOverwrittenInPlace() {
        SaveFile file = new SaveFile("savefiletest");
        assertNull(file.loadRecord(1));
        assertTrue(file.saveRecord(1, new byte[] {1}));
        assertTrue(file.saveRecord(2, new byte[] {2}));
        assertTrue(file.saveRecord(1, new byte[] {9, 9}));
        assertArrayEquals(new byte[] {9, 9}, file.loadRecord(1));
        assertArrayEquals(new byte[] {2}, file.loadRecord(2));
        assertNull(file.loadRecord(3));
    }

    @Test
    public void anIdPastTheCountIsAppendedAtTheNextId() {
        SaveFile file = new SaveFile("savefiletest2");
        assertTrue(file.saveRecord(5, new byte[] {5}));
        // Id 5 on an empty store is stored as record 1, and record 5 stays empty.
        assertArrayEquals(new byte[] {5}, file.loadRecord(1));
        assertNull(file.loadRecord(5));
    }
}
