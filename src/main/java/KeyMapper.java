/**
 * Maps the raw key codes MicroEmulator sends to the game's key numbers: digits 0-9, the direction
 * keys as 2/8/4/6, fire as 5, left soft key 10, right soft key 11, '*' 12 and -1 for any other key
 * ('#' included: no handler uses it).
 */
public final class KeyMapper {

    public static int map(int code) {
        if (code >= 48 && code <= 57) {
            return code - 48;
        }
        switch (code) {
            case -1:
                return 2;
            case -2:
                return 8;
            case -3:
                return 4;
            case -4:
                return 6;
            case -5:
                return 5;
            case -6:
                return 10;
            case -7:
                return 11;
            case 42:
                return 12;
            default:
                return -1;
        }
    }
}
