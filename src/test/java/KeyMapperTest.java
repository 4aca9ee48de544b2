/*
 * Checks how phone key codes map to game key numbers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyMapperTest {
    @Test
    public void phoneKeyCodesBecomeGameKeys() {
        for (int d = 0; d <= 9; d++) assertEquals(d, KeyMapper.map('0' + d));
        // Digits map to themselves; '#' and 0 give -1.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, '*', '#', 0};
        int[] keys = {2, 8, 4, 6, 5, 10, 11, 12, -1, -1};
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], keys[i], KeyMapper.map(codes[i]));
    }
}
