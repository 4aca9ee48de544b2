/**
 * A stackable item keyed by id, priority, level and rank, with kind derived from id and a count
 * capped at 99 by the constructor and held within 0 to 99 by adjust(). compare() gives the order
 * GameState keeps its entries in, and GameState reads count to decide removals.
 */
public class SlotEntry {
    public byte kind;
    public short id;
    public byte level;
    public byte rank;
    public byte priority;
    public byte count;

    public SlotEntry(short ID, byte lv, byte qual, byte pri, int cnt) {
        this.id = ID;
        this.level = lv;
        this.rank = qual;
        this.count = (byte)Math.min(99, cnt);
        this.priority = pri;
        this.updateKind();
    }

    /**
     * Ids 0 to 8 and 13 give kind 3, 14 and 15 give 0, 16 and 17 give 1, 9 to 12 give 7 and 18 to
     * 23 give 5; any other id leaves kind unchanged, so reset() keeps the previous kind.
     */
    public void updateKind() {
        if (this.id >= 0 && this.id <= 8 || this.id == 13) {
            this.kind = 3;
        } else if (this.id != 14 && this.id != 15) {
            if (this.id != 16 && this.id != 17) {
                if (this.id >= 9 && this.id <= 12) {
                    this.kind = 7;
                } else if (this.id >= 18 && this.id <= 23) {
                    this.kind = 5;
                }
            } else {
                this.kind = 1;
            }
        } else {
            this.kind = 0;
        }
    }

    public void reset() {
        this.id = -1;
        this.level = -1;
        this.rank = -1;
        this.priority = -1;
        this.count = 0;
    }

    // positive or negative
    public void adjust(int delta) {
        // Example: count 95 plus 10 stops at 99, and count 3 minus 5 stops at 0.
        if (delta >= 0) {
            this.count = (byte)Math.min(99, this.count + delta);
        } else {
            this.count = (byte)Math.max(0, this.count + delta);
        }
    }

    /**
     * Returns -1 when a ranks higher, so the ascending order in GameState.entries puts lower ids
     * first. A field is compared only when the pair sums above zero, so priorities -1 and 1 count
     * as equal; null ranks higher than any entry.
     */
    public static byte compare(SlotEntry a, SlotEntry b) {
        if (a != null && b != null) {
            if (a.id > b.id) {
                return -1;
            }
            if (a.id < b.id) {
                return 1;
            }
            if (a.priority + b.priority > 0) {
                if (a.priority > b.priority) {
                    return -1;
                }
                if (a.priority < b.priority) {
                    return 1;
                }
            }
            if (a.level + b.level > 0) {
                if (a.level > b.level) {
                    return -1;
                }
                if (a.level < b.level) {
                    return 1;
                }
            }
            if (a.rank + b.rank > 0) {
                if (a.rank > b.rank) {
                    return -1;
                }
                if (a.rank < b.rank) {
                    return 1;
                }
            }
            return 0;
        } else if (a == null && b != null) {
            return -1;
        } else {
            return (byte)(a != null && b == null ? 1 : 0);
        }
    }
}
