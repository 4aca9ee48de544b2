/**
 * Constant colour and icon tables read by UiDraw, GameScreen and MapLoader.
 */
public final class Colors {

    /**
     * Per SlotEntry id 0..24: {cell in the 16-px "item" atlas (8 cells per row), background code}.
     * The code is -1 for no background, an index into palette, 100 for palette[level] (weapons:
     * element 0-3) or 101 for palette[4 + level] (armour). With a code of 100 or 101, level 4
     * (light) takes palette[9], and level 5 (no element) or -10 (bombs) takes palette[10].
     */
    public static final short[][] iconInfo = {
        {0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1}, {7, -1}, {8, -1},
        {9, 100}, {10, 100}, {11, 100}, {12, 100},
        {13, -1},
        {14, 100}, {15, 100}, {16, 101}, {17, 101},
        {18, 8}, {19, 8}, {20, 8}, {21, 8}, {22, 8}, {23, 8},
        {24, 9}
    };

    /**
     * Icon backgrounds: 0-3 weapon elements 地/水/火/风, 4-7 the same for armour (lighter), 8 quest
     * items, 9 light (光), 10 none (no element, bombs).
     */
    public static final int[] palette = {
        0xc8964b, 0x4b8ce6, 0xe6503c, 0x50c864,
        0xe6c896, 0x96c3f0, 0xf0a08c, 0x9be6aa,
        0xf0dc78, 0xfff5b4, 0xa0a0a0
    };

    /** RGB endpoints of the HUD life gauge (GP) and the second gauge (DG). */
    public static final int[] gpStart = {200, 0, 0};
    public static final int[] gpEnd = {255, 128, 128};
    public static final int[] dgStart = {0, 96, 200};
    public static final int[] dgEnd = {128, 200, 255};

    /** Colour of heal numbers. */
    public static final int heal = 0x00ff00;

    /**
     * Sprite ids that have animation data (the ids the code names); MapLoader sizes its goto
     * table by the length.
     */
    public static final short[] gotoIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        21, 22, 23, 24, 25, 26, 27, 31, 43, 51, 70, 83,
        92, 93, 94, 95, 96, 97, 98, 99, 101, 115, 117, 119, 120, 121, 123,
        130, 133, 152, 155, 160, 167, 180, 181, 182, 183, 184, 186,
        201, 202, 208, 212, 213, 214, 215, 216, 217, 218, 219
    };
}
