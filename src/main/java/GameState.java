/**
 * All state is static and shared. reset() must run before init(), because init() writes into the
 * arrays that reset() allocates.
 */
public class GameState {
    public static final byte STATE_ON = 1;
    public static final byte STATE_OFF = 0;
    public static Sprite2 player;
    public static int[] lastTick;
    public static int[] currentTick;
    public static int[] slotIndex;
    public static int slotCount;
    public static int maxSlots;
    public static short[] slotFlags;
    public static int[] slotTimers;
    public static byte[] slotDecay;
    public static byte[] slotCooldown;
    public static byte[] slotCharge;
    public static short primaryStat;
    public static byte secondaryStat;
    public static byte tertiaryStat;
    public static byte quaternaryStat;
    public static short pendingStat;
    public static SlotEntry[] entries;
    public static short entryCount;
    public static short[] slotLinks;
    public static byte lastStat;
    public static short cursor = 0;
    public static SlotEntry[] bonusEntries;
    public static SlotEntry[] craftEntries;
    public static SlotEntry[] mapEntries;
    public static SlotEntry[] eventEntries;

    /**
     * The per-slot arrays hold a single slot, index 0. A slotLinks value of -1 means that link
     * names no entry.
     */
    public static void reset() {
        player = null;
        lastTick = new int[1];
        currentTick = new int[1];
        slotCount = 0;
        slotIndex = new int[10];
        slotTimers = new int[1];
        slotFlags = new short[1];
        slotCharge = new byte[1];
        slotDecay = new byte[1];
        slotCooldown = new byte[1];
        pendingStat = 0;
        entries = null;
        entryCount = 0;
        slotLinks = new short[6];
		for (int i = 5; i >= 0; i--) {
			slotLinks[i] = -1;
		}
        lastStat = -1;
        cursor = 0;
    }

    public static void clearAll() {
        player = null;
        lastTick = null;
        currentTick = null;
        slotIndex = null;
        slotTimers = null;
        slotFlags = null;
        slotCharge = null;
        slotDecay = null;
        slotCooldown = null;
        slotLinks = null;
        entries = null;
    }

    /**
     * The slot loop covers index 0 only. Each starting entry's link is read back right after it is
     * added. Adding the second entry shifts slotLinks[0] when it lands at or before it, so the
     * first link stays correct.
     */
    public static void init() {
		for (int i = 0; i >= 0; i--) {
			slotCharge[i] = 1;
			slotTimers[i] = UnitData.computeUpgradeCost((byte)i);
			slotFlags[i] = 0;
			slotDecay[i] = 5;
			slotCooldown[i] = 5;
		}
        entryCount = 0;
        maxSlots = 0;
        slotLinks = new short[6];
		for (int i = 5; i >= 0; i--) {
			slotLinks[i] = -1;
		}
		for (int i = slotIndex.length - 1; i >= 0; i--) {
			slotIndex[i] = -1;
		}
        entries = null;
        SlotEntry le = new SlotEntry((short)14, (byte)5, (byte)15, (byte)0, 1);
        addEntry(le);
        slotLinks[0] = (short)UiDraw.binarySearchEntry(entries, le);
        SlotEntry le1 = new SlotEntry((short)16, (byte)5, (byte)15, (byte)0, 1);
        addEntry(le1);
        slotLinks[1] = (short)UiDraw.binarySearchEntry(entries, le1);
        if (player != null) {
            // Making both ticks equal lets sync() load a fresh value into both, not only into
            // currentTick.
            currentTick[0] = -1;
            lastTick[0] = -1;
            sync();
            player.hp = lastTick[0];
            player.maxHp = currentTick[0];
            player.unitLevel = slotCharge[0];
            player.reset();
        }
        cursor = 0;
        buildCraftList();
        buildMapList();
        buildEventList();
    }

    /**
     * Unlike init(), this needs a non-null player and an init() that has already run.
     */
    public static void reload() {
        sync();
        player.hp = lastTick[0];
        player.maxHp = currentTick[0];
        player.unitLevel = slotCharge[0];
        buildCraftList();
        buildMapList();
        buildEventList();
        UiDraw.sortEntries();
    }

    /**
     * lastTick follows currentTick only while the two are equal. Once they differ, lastTick keeps
     * its older value until it is copied across, as advance() does for mode 0.
     */
    public static void sync() {
        if (lastTick[0] == currentTick[0]) {
            currentTick[0] = UnitData.computeExperience((byte)0);
            lastTick[0] = currentTick[0];
            player.hp = lastTick[0];
        } else {
            currentTick[0] = UnitData.computeExperience((byte)0);
        }
        player.maxHp = currentTick[0];
        primaryStat = UnitData.computeAttack((byte)0);
        secondaryStat = (byte)UnitData.computeSpeed((byte)0);
        tertiaryStat = (byte)UnitData.computeDefense((byte)0);
        quaternaryStat = (byte)UnitData.computeMagic((byte)0);
        player.defense = UnitData.computeCritical((byte)0);
        player.attack = UnitData.computeBonusPower((byte)0);
        player.dodgeChance = UnitData.computeTurnOrder((byte)0);
        player.critChance = UnitData.computeDefenseWithBonus((byte)0);
        player.speedLevel = (byte)(7 + UnitData.getShieldStat());
        // A link of -1 falls back to level 5.
        if (slotLinks[0] != -1) {
            player.attackAttribute = entries[slotLinks[0]].level;
        } else {
            player.attackAttribute = 5;
        }
        if (slotLinks[1] != -1) {
            player.defenseAttribute = entries[slotLinks[1]].level;
        } else {
            player.defenseAttribute = 5;
        }
    }

    /**
     * Charge rises by one per step while the timer is zero or below, up to 40, and each step adds
     * the upgrade cost back to the timer. For example, a timer of -30 with a cost of 20 takes two
     * steps and ends at 10. Only mode 0 feeds the player.
     */
    public static void advance(byte mode) {
        int delta=40;
        if (slotCharge[mode] < delta) {
            while (slotTimers[mode] <= 0 && slotCharge[mode] < delta) {
                ++slotCharge[mode];
                slotTimers[mode] += UnitData.computeUpgradeCost(mode);
            }
            if (mode == 0) {
                sync();
                lastTick[mode] = currentTick[mode];
                player.maxHp = currentTick[mode];
                player.unitLevel = slotCharge[mode];
                player.hp = lastTick[mode];
            }
            buildCraftList();
        }
    }

    // Keeps entries sorted; an entry already present only gets its count raised
    public static void addEntry(SlotEntry argSlotEntry) {
        if (entries == null) {
            entries = new SlotEntry[1];
            entries[0] = new SlotEntry(argSlotEntry.id, argSlotEntry.level, argSlotEntry.rank, argSlotEntry.priority, argSlotEntry.count);
        } else {
            int orgIndex = UiDraw.binarySearchEntry(entries, argSlotEntry);
            // A negative search result is taken as not found.
            if (orgIndex < 0) {
                SlotEntry[] newEntries = new SlotEntry[entries.length + 1];
                int i = 0;
                for (i = 0; i < entries.length; i++) {
                    // The new entry goes before the first entry that compare() ranks ahead of it,
                    // which is the first with a higher id. When there is none, it is appended.
                    if (SlotEntry.compare(entries[i], argSlotEntry) < 0) {
                        newEntries[i] = new SlotEntry(argSlotEntry.id, argSlotEntry.level, argSlotEntry.rank, argSlotEntry.priority, argSlotEntry.count);
                        break;
                    }
                    newEntries[i] = entries[i];
                }
                orgIndex = i;
                if (i < entries.length) {
                    for (; i < entries.length; i++) {
                        newEntries[i + 1] = entries[i];
                    }
                } else {
                    newEntries[i] = new SlotEntry(argSlotEntry.id, argSlotEntry.level, argSlotEntry.rank, argSlotEntry.priority, argSlotEntry.count);
                }
                entries = newEntries;
                // Links at or after the insertion point move up by one, so they still name the
                // same entry.
                for (i = slotLinks.length - 1; i >= 0; --i) {
                    if (slotLinks[i] > -1 && slotLinks[i] >= orgIndex) {
                        ++slotLinks[i];
                    }
                }
            } else {
                entries[orgIndex].adjust(argSlotEntry.count);
            }
        }
        // entryCount always mirrors entries.length, and removeEntry() depends on that.
        entryCount = (short)entries.length;
    }

    // Removes the entry when the amount covers its count, otherwise lowers the count
    public static boolean removeEntry(SlotEntry lm_entry, int toRemove) {
        if (entries != null) {
            // Linear search from the end for an entry that compare() calls equal.
            int orgIndex=entries.length - 1;
            for (; orgIndex >= 0; orgIndex--) {
            	if(SlotEntry.compare(lm_entry, entries[orgIndex])==0){
            		break;
            	}
            }
            if (orgIndex >= 0) {
                // Only a full removal returns true. A smaller amount just lowers the count and
                // returns false.
                if (toRemove >= entries[orgIndex].count) {
                    // Links past the removed entry shift down by one, and a link to the removed
                    // entry becomes -1.
                    for (int i = slotLinks.length - 1; i >= 0; --i) {
                        if (slotLinks[i] > orgIndex) {
                            --slotLinks[i];
                        } else if (slotLinks[i] == orgIndex) {
                            slotLinks[i] = -1;
                        }
                    }
                    // Removing the last entry leaves entries null rather than an empty array.
                    if (entryCount <= 1) {
                        entryCount = 0;
                        entries = null;
                    } else {
                        --entryCount;
                        SlotEntry[] newEntries = new SlotEntry[entryCount];
                        for (int i = 0; i < orgIndex; i++) {
                            newEntries[i] = entries[i];
                        }
                        for (; orgIndex < entryCount; orgIndex++) {
                            newEntries[orgIndex] = entries[orgIndex + 1];
                        }
                        entries = newEntries;
                    }
                    return true;
                }
                entries[orgIndex].adjust(-toRemove);
            }
        }
        return false;
    }

    /**
     * Four ids times seven priorities give at most 28 candidates, within the buffer of 35.
     * craftEntries stays null when none is available.
     */
    public static void buildCraftList() {
        int count = 0;
        SlotEntry[] temp = new SlotEntry[35];
		for (short id = 14; id <= 17; id++) {
			for (byte p = 1; p <= 7; p++) {
				SlotEntry e = new SlotEntry(id, (byte)5, (byte)15, p, 1);
                if (UnitData.isAvailable(e)) {
                    temp[count++] = e;
                }
			}
		}
        craftEntries = null;
        if (count > 0) {
            craftEntries = new SlotEntry[count];
            System.arraycopy(temp, 0, craftEntries, 0, count);
        }
    }

    /**
     * Priority 0 is tried for every id, 1 for every id but 3, and 2 only for id 0. That gives at
     * most 7 + 6 + 1 = 14, within 16.
     */
    public static void buildMapList() {
        int cnt = 0;
        SlotEntry[] tmp = new SlotEntry[16];
		for (short id = 0; id <= 6; id++) {
			SlotEntry e = new SlotEntry(id, (byte)-10, (byte)-20, (byte)0, 1);
			if (UnitData.isAvailable(e)) {
				tmp[cnt++] = e;
            }
			
			if (id != 3) {
				SlotEntry e1 = new SlotEntry(id, (byte)-10, (byte)-20, (byte)1, 1);
				if (UnitData.isAvailable(e1)) {
					tmp[cnt++] = e1;
                }
			}
			
			if (id == 0) {
				SlotEntry e2 = new SlotEntry(id, (byte)-10, (byte)-20, (byte)2, 1);
				if (UnitData.isAvailable(e2)) {
					tmp[cnt++] = e2;
                }
			}
		}
        mapEntries = null;
        if (cnt > 0) {
            mapEntries = new SlotEntry[cnt];
            System.arraycopy(tmp, 0, mapEntries, 0, cnt);
        }
    }

    /**
     * Four ids times two priorities give at most 8 candidates.
     */
    public static void buildEventList() {
        int count = 0;
        SlotEntry[] temp = new SlotEntry[24];
		for (short id = 9; id <= 12; id++) {
			for (byte prior = 0; prior <= 1; prior++) {
				SlotEntry e = new SlotEntry(id, (byte)-10, (byte)-20, prior, 1);
				if (UnitData.isAvailable(e)) {
                    temp[count++] = e;
                }
			}
		}
        eventEntries = null;
        if (count > 0) {
            eventEntries = new SlotEntry[count];
            System.arraycopy(temp, 0, eventEntries, 0, count);
        }
    }
}
