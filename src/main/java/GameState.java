/**
 * Static state for one unit, stored in slot 0 of one-element arrays and mirrored onto player, plus
 * a sorted SlotEntry inventory and drop tables built from it. reset() allocates the arrays and
 * init() fills them with starting stats and gear, so reset() must come first, and again after
 * clearAll(). sync() recomputes stats through UnitData and is run by init(), reload() and
 * applyLevelUps(). slotLinks holds indices into entries that addEntry() and removeEntry() shift as
 * the array changes.
 */
public class GameState {
    public static final byte STATE_ON = 1;
    public static final byte STATE_OFF = 0;
    public static Sprite2 player;
    public static int[] hp;
    public static int[] maxHp;
    public static int[] acceptedUnits;
    public static int acceptedUnitCount;
    public static int maxSlots;
    public static short[] alignment;
    /**
     * applyLevelUps() levels up while this is zero or below, adding the next requirement each
     * time.
     */
    public static int[] expToNextLevel;
    public static byte[] slotDecay;
    public static byte[] slotCooldown;
    public static byte[] level;
    public static short strength;
    public static byte stamina;
    public static byte agility;
    public static byte speed;
    public static short selectedUnit;
    public static SlotEntry[] entries;
    public static short entryCount;
    /**
     * Indices into entries, -1 when unlinked; links 0 and 1 give sync() the attack and defense
     * attributes.
     */
    public static short[] slotLinks;
    public static byte lastStat;
    public static short cursor = 0;
    public static SlotEntry[] bonusEntries;
    public static SlotEntry[] equipmentDrops;
    public static SlotEntry[] potionDrops;
    public static SlotEntry[] bombDrops;

    /**
     * Allocates empty arrays and unlinks all six slotLinks without filling any stats; init() does
     * that.
     */
    public static void reset() {
        player = null;
        hp = new int[1];
        maxHp = new int[1];
        acceptedUnitCount = 0;
        acceptedUnits = new int[10];
        expToNextLevel = new int[1];
        alignment = new short[1];
        level = new byte[1];
        slotDecay = new byte[1];
        slotCooldown = new byte[1];
        selectedUnit = 0;
        entries = null;
        entryCount = 0;
        slotLinks = new short[6];
		for (int i = 5; i >= 0; i--) {
			slotLinks[i] = -1;
		}
        lastStat = -1;
        cursor = 0;
    }

    /**
     * After this the arrays are null, so init() and sync() need reset() first, since both index
     * these arrays.
     */
    public static void clearAll() {
        player = null;
        hp = null;
        maxHp = null;
        acceptedUnits = null;
        expToNextLevel = null;
        alignment = null;
        level = null;
        slotDecay = null;
        slotCooldown = null;
        slotLinks = null;
        entries = null;
    }

    public static void init() {
		// Starts and ends at 0, so only slot 0 is filled.
		for (int i = 0; i >= 0; i--) {
			level[i] = 1;
			expToNextLevel[i] = UnitData.computeLevelUpExp((byte)i);
			alignment[i] = 0;
			slotDecay[i] = 5;
			slotCooldown[i] = 5;
		}
        entryCount = 0;
        maxSlots = 0;
        slotLinks = new short[6];
		for (int i = 5; i >= 0; i--) {
			slotLinks[i] = -1;
		}
		for (int i = acceptedUnits.length - 1; i >= 0; i--) {
			acceptedUnits[i] = -1;
		}
        entries = null;
        // Example: weapon id 14 starts a one-element array at index 0, then armor id 16 sorts
        // after it at index 1; link 0 is below that index, so it is not shifted.
        SlotEntry startWeapon = new SlotEntry((short)14, (byte)5, (byte)15, (byte)0, 1);
        addEntry(startWeapon);
        slotLinks[0] = (short)UiDraw.binarySearchEntry(entries, startWeapon);
        SlotEntry startArmor = new SlotEntry((short)16, (byte)5, (byte)15, (byte)0, 1);
        addEntry(startArmor);
        slotLinks[1] = (short)UiDraw.binarySearchEntry(entries, startArmor);
        // player is touched only when set, so init() also works before a player exists.
        if (player != null) {
            // Making both ticks equal lets sync() load a fresh value into both, not only into
            // maxHp.
            maxHp[0] = -1;
            hp[0] = -1;
            sync();
            player.hp = hp[0];
            player.maxHp = maxHp[0];
            player.unitLevel = level[0];
            player.reset();
        }
        cursor = 0;
        buildEquipmentDrops();
        buildPotionDrops();
        buildBombDrops();
    }

    /**
     * player must be set, as it is written without a check.
     */
    public static void reload() {
        sync();
        player.hp = hp[0];
        player.maxHp = maxHp[0];
        player.unitLevel = level[0];
        buildEquipmentDrops();
        buildPotionDrops();
        buildBombDrops();
        UiDraw.sortEntries();
    }

    /**
     * hp follows maxHp only while the two are equal. Once they differ, hp keeps
     * its older value until it is copied across, as applyLevelUps() does for mode 0.
     */
    public static void sync() {
        if (hp[0] == maxHp[0]) {
            maxHp[0] = UnitData.computeMaxHp((byte)0);
            hp[0] = maxHp[0];
            player.hp = hp[0];
        } else {
            maxHp[0] = UnitData.computeMaxHp((byte)0);
        }
        player.maxHp = maxHp[0];
        strength = UnitData.computeStrength((byte)0);
        stamina = (byte)UnitData.computeStamina((byte)0);
        agility = (byte)UnitData.computeAgility((byte)0);
        speed = (byte)UnitData.computeSpeedStat((byte)0);
        player.defense = UnitData.computeTotalDefense((byte)0);
        player.attack = UnitData.computeTotalAttack((byte)0);
        player.dodgeChance = UnitData.computeTotalDodge((byte)0);
        player.critChance = UnitData.computeTotalCritical((byte)0);
        // Base movement level 7 plus the armor bonus; a bonus of 2 gives 9.
        player.speedLevel = (byte)(7 + UnitData.getArmorMoveBonus());
        // An unlinked slot falls back to 5, the level the starting gear is created with.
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
     * Example, if the requirement is 100 each time: a countdown of -30 gives one level and leaves
     * 70, and -250 gives three levels and leaves 50. Levels stop at 40, and at 40 on entry nothing
     * happens, drop tables included.
     */
    public static void applyLevelUps(byte slot) {
        int maxLevel=40;
        if (level[slot] < maxLevel) {
            while (expToNextLevel[slot] <= 0 && level[slot] < maxLevel) {
                ++level[slot];
                expToNextLevel[slot] += UnitData.computeLevelUpExp(slot);
            }
            // After sync(), hp is set to the new maxHp, so a level-up refills hp even when sync()
            // kept the old value.
            if (slot == 0) {
                sync();
                hp[slot] = maxHp[slot];
                player.maxHp = maxHp[slot];
                player.unitLevel = level[slot];
                player.hp = hp[slot];
            }
            buildEquipmentDrops();
        }
    }

    // Keeps entries sorted; an entry already present only gets its count raised
    public static void addEntry(SlotEntry entry) {
        if (entries == null) {
            entries = new SlotEntry[1];
            // A copy is stored, so later changes to the caller's object do not reach entries, and
            // the constructor caps its count at 99.
            entries[0] = new SlotEntry(entry.id, entry.level, entry.rank, entry.priority, entry.count);
        } else {
            int index = UiDraw.binarySearchEntry(entries, entry);
            if (index < 0) {
                SlotEntry[] newEntries = new SlotEntry[entries.length + 1];
                int i = 0;
                // The new entry goes before the first stored entry that compare() ranks above it.
                // Example: ids 14, 16, 17 plus a new 15 stop at index 1, giving 14, 15, 16, 17.
                for (i = 0; i < entries.length; i++) {
                    if (SlotEntry.compare(entries[i], entry) < 0) {
                        newEntries[i] = new SlotEntry(entry.id, entry.level, entry.rank, entry.priority, entry.count);
                        break;
                    }
                    newEntries[i] = entries[i];
                }
                index = i;
                if (i < entries.length) {
                    for (; i < entries.length; i++) {
                        newEntries[i + 1] = entries[i];
                    }
                } else {
                    newEntries[i] = new SlotEntry(entry.id, entry.level, entry.rank, entry.priority, entry.count);
                }
                entries = newEntries;
                // Links at or past the insertion point move up so they name the same item; a link
                // of 1 becomes 2 after an insert at 1, while a link of 0 stays.
                for (i = slotLinks.length - 1; i >= 0; --i) {
                    if (slotLinks[i] > -1 && slotLinks[i] >= index) {
                        ++slotLinks[i];
                    }
                }
            } else {
                entries[index].adjust(entry.count);
            }
        }
        entryCount = (short)entries.length;
    }

    // Removes the entry when the amount covers its count, otherwise lowers the count
    public static boolean removeEntry(SlotEntry entry, int amount) {
        if (entries != null) {
            int index=entries.length - 1;
            for (; index >= 0; index--) {
            	if(SlotEntry.compare(entry, entries[index])==0){
            		break;
            	}
            }
            if (index >= 0) {
                if (amount >= entries[index].count) {
                    // Links above the removed index drop by one, and a link to the removed entry
                    // becomes -1, so sync() falls back to 5 for it.
                    for (int i = slotLinks.length - 1; i >= 0; --i) {
                        if (slotLinks[i] > index) {
                            --slotLinks[i];
                        } else if (slotLinks[i] == index) {
                            slotLinks[i] = -1;
                        }
                    }
                    if (entryCount <= 1) {
                        entryCount = 0;
                        entries = null;
                    } else {
                        --entryCount;
                        SlotEntry[] newEntries = new SlotEntry[entryCount];
                        for (int i = 0; i < index; i++) {
                            newEntries[i] = entries[i];
                        }
                        for (; index < entryCount; index++) {
                            newEntries[index] = entries[index + 1];
                        }
                        entries = newEntries;
                    }
                    return true;
                }
                entries[index].adjust(-amount);
            }
        }
        return false;
    }

    /**
     * Four ids times seven priorities give at most 28 candidates, within the buffer of 35.
     * equipmentDrops stays null when none is available.
     */
    public static void buildEquipmentDrops() {
        int count = 0;
        SlotEntry[] candidates = new SlotEntry[35];
		for (short id = 14; id <= 17; id++) {
			for (byte priority = 1; priority <= 7; priority++) {
				SlotEntry e = new SlotEntry(id, (byte)5, (byte)15, priority, 1);
                if (UnitData.isAvailable(e)) {
                    candidates[count++] = e;
                }
			}
		}
        equipmentDrops = null;
        if (count > 0) {
            equipmentDrops = new SlotEntry[count];
            System.arraycopy(candidates, 0, equipmentDrops, 0, count);
        }
    }

    /**
     * Id 0 yields priorities 0 to 2, id 3 only 0, and the others 0 and 1, so at most 14 of the 16
     * places fill; potionDrops stays null when none is available.
     */
    public static void buildPotionDrops() {
        int count = 0;
        SlotEntry[] candidates = new SlotEntry[16];
		for (short id = 0; id <= 6; id++) {
			// compare() weighs a field only when the pair sums above zero, so level -10 is ignored
			// against levels up to 10 and rank -20 against ranks up to 20; such entries match by
			// id and priority.
			SlotEntry e = new SlotEntry(id, (byte)-10, (byte)-20, (byte)0, 1);
			if (UnitData.isAvailable(e)) {
				candidates[count++] = e;
            }
			
			if (id != 3) {
				SlotEntry e1 = new SlotEntry(id, (byte)-10, (byte)-20, (byte)1, 1);
				if (UnitData.isAvailable(e1)) {
					candidates[count++] = e1;
                }
			}
			
			if (id == 0) {
				SlotEntry e2 = new SlotEntry(id, (byte)-10, (byte)-20, (byte)2, 1);
				if (UnitData.isAvailable(e2)) {
					candidates[count++] = e2;
                }
			}
		}
        potionDrops = null;
        if (count > 0) {
            potionDrops = new SlotEntry[count];
            System.arraycopy(candidates, 0, potionDrops, 0, count);
        }
    }

    /**
     * Ids 9 to 12 with priorities 0 and 1 give at most 8 candidates in a buffer of 24; bombDrops
     * stays null when none qualifies.
     */
    public static void buildBombDrops() {
        int count = 0;
        SlotEntry[] candidates = new SlotEntry[24];
		for (short id = 9; id <= 12; id++) {
			for (byte priority = 0; priority <= 1; priority++) {
				SlotEntry e = new SlotEntry(id, (byte)-10, (byte)-20, priority, 1);
				if (UnitData.isAvailable(e)) {
                    candidates[count++] = e;
                }
			}
		}
        bombDrops = null;
        if (count > 0) {
            bombDrops = new SlotEntry[count];
            System.arraycopy(candidates, 0, bombDrops, 0, count);
        }
    }
}
