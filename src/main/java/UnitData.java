/**
 * Picks random and scripted item drops, maps a map and npc pair to shop, dialogue and option ids,
 * sets per-kind sprite defaults and monster stats, and computes player stats, combat rolls, item
 * prices, cooldowns and item text. Its own fields are two constant tables. Everything else comes
 * from shared state: GameState (drop tables, entries, slotLinks, level, alignment, player),
 * UnitTable statuses, GameScreen stage values and GameCanvas.settingsBytes. The equipped weapon
 * and armor are always reached through slotLinks[0] and slotLinks[1]. computeStats builds the
 * requirement arrays that describeEffect, buildRequirementText, isAvailable and getArmorMoveBonus
 * read. Some calls write state: getDialoguePage can change unit statuses and start events, and
 * configureStats can raise a sprite's unitLevel, so it should run once per sprite, after
 * initByKind for kind 130.
 */
public final class UnitData {
    // Per-entry lists of two-value pairs
    public static final int[][][] dialogueSteps = {{{0, 0}, {1, 1}, {0, 2}, {1, 3}, {0, 4}}, {{0, 5}}, {{0, 6}}, {{0, 7}},
            {{0, 8}}, {{0, 9}}, {{0, 2}}, {{0, 3}, {1, 4}}, {{1, 5}}, {{6, 0}, {0, 1}, {6, 2}, {0, 3}},
            {{10, 4}, {0, 5}, {6, 6}}, {{0, 0}, {1, 1}, {0, 2}, {1, 3}, {0, 4}, {1, 5}, {0, 6}}, {{0, 7}}, {{0, 8}},
            {{-2, 7}}, {{0, 8}}, {{0, 9}, {1, 10}, {0, 11}}, {{0, 12}}, {{1, 13}},
            {{1, 0}, {0, 1}, {1, 2}, {0, 3}, {1, 4}, {0, 5}}, {{1, 14}, {0, 15}}, {{2, 0}}, {{3, 1}}, {{1, 2}},
            {{2, 16}}, {{3, 17}}, {{4, 18}}, {{5, 18}}, {{6, 19}}, {{1, 6}}, {{1, 3}}, {{2, 4}}, {{3, 5}}, {{1, 7}},
            {{1, 8}}, {{0, 9}, {1, 10}}, {{1, 0}}, {{1, 1}}, {{0, 2}, {2, 3}}, {{1, 4}, {2, 5}, {0, 6}},
            {{1, 7}, {0, 8}, {2, 9}, {0, 10}, {1, 11}, {2, 12}, {1, 13}}, {{0, 14}}, {{1, 14}}, {{2, 15}}, {{2, 16}},
            {{1, 17}, {2, 18}, {0, 19}, {1, 20}}, {{1, 21}, {0, 22}}, {{1, 0}}, {{1, 1}}, {{1, 2}}, {{0, 3}},
            {{0, 11}, {2, 12}}, {{1, 13}, {3, 14}}, {{1, 15}, {2, 16}}, {{1, 17}},
            {{1, 18}, {0, 19}, {2, 20}, {1, 21}, {0, 22}, {2, 23}}, {{0, 24}, {2, 25}}, {{0, 20}}, {{1, 0}},
            {{1, 1}, {0, 2}, {1, 3}}, {{1, 4}}, {{1, 5}}, {{0, 6}, {1, 7}}, {{6, 21}}, {{6, 22}}, {{2, 26}, {0, 27}},
            {{1, 0}}, {{0, 1}}, {{0, 0}, {1, 1}, {0, 2}}, {{0, 3}, {1, 4}, {0, 5}}, {{1, 6}}, {{2, 2}, {0, 3}, {2, 4}},
            {{1, 0}, {0, 1}, {1, 2}, {0, 3}, {1, 4}}, {{2, 5}}, {{0, 6}, {2, 7}, {0, 8}}, {{0, 9}, {2, 10}},
            {{3, 13}, {2, 14}}, {{3, 15}, {2, 16}}, {{0, 17}, {2, 18}},
            {{2, 19}, {0, 20}, {1, 21}, {2, 22}, {1, 23}, {2, 24}, {3, 25}}, {{3, 26}, {1, 27}}, {{3, 28}, {2, 29}},
            {{3, 30}, {0, 31}, {3, 32}, {0, 33}}, {{-2, 34}}, {{30, 35}}, {{0, 36}}, {{3, 37}, {1, 38}, {3, 39}},
            {{0, 40}, {3, 41}}, {{0, 42}, {1, 43}}, {{3, 45}}, {{30, 46}}, {{0, 0}}, {{0, 1}, {1, 2}}, {{0, 44}},
            {{2, 0}, {0, 1}, {2, 2}, {0, 3}, {2, 4}, {0, 5}}, {{10, 47}}, {{11, 48}}, {{12, 49}}, {{13, 50}},
            {{14, 51}}, {{15, 52}}, {{16, 53}}, {{17, 54}}, {{18, 55}}, {{19, 56}}, {{20, 57}}, {{21, 58}}, {{22, 58}},
            {{23, 59}}, {{24, 60}}, {{25, 64}}, {{26, 62}}, {{27, 63}}, {{28, 64}}, {{29, 65}}, {{31, 66}}, {{32, 67}},
            {{33, 68}}, {{0, 0}, {1, 1}, {0, 2}, {1, 3}}, {{0, 4}}, {{1, 5}}, {{3, 11}, {2, 12}}, {{0, 8}}, {{1, 6}},
            {{0, 7}}, {{2, 0}, {1, 1}, {2, 2}, {1, 3}}, {{2, 4}, {1, 5}}, {{2, 3}, {3, 4}},
            {{2, 5}, {3, 6}, {2, 7}, {3, 8}, {2, 9}, {1, 10}, {2, 11}}, {{0, 7}}, {{0, 7}}, {{1, 6}},
            {{1, 0}, {0, 1}, {1, 2}}, {{1, 3}, {0, 4}, {1, 5}}, {{1, 6}}, {{1, 8}}, {{0, 9}},
            {{0, 10}, {1, 11}, {0, 12}}, {{1, 13}}, {{0, 14}}, {{1, 15}, {0, 16}, {1, 17}, {0, 18}},
            {{0, 0}, {3, 1}, {0, 2}}, {{3, 3}, {0, 4}, {3, 5}, {0, 6}, {3, 7}, {0, 8}}, {{3, 9}}, {{0, 10}},
            {{1, 11}, {0, 12}}, {{0, 6}}, {{1, 6}}, {{0, 0}, {1, 1}}, {{1, 2}}, {{1, 0}}, {{1, 1}, {0, 2}, {1, 3}},
            {{0, 4}, {1, 5}, {0, 6}, {1, 7}, {0, 8}, {1, 9}}, {{0, 10}, {1, 11}, {0, 12}}, {{1, 3}, {0, 4}, {1, 5}},
            {{1, 6}, {-2, 7}, {1, 8}, {-2, 9}, {1, 10}}, {{0, 69}, {18, 70}, {0, 71}, {18, 72}}, {{18, 73}},
            {{0, 74}, {1, 75}, {3, 76}, {1, 77}}, {{1, 78}}, {{30, 79}, {3, 80}}, {{10, 0}, {11, 1}}, {{0, 81}},
            {{1, 82}, {3, 83}}, {{0, 84}, {1, 85}}, {{1, 86}, {0, 87}, {1, 88}}, {{3, 32}}, {{0, 11}}, {{1, 11}}};
    // Groups of preset slot entries
    public static final SlotEntry[][] stockTables = {{new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 2, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 4, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 5, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 6, (byte) -10, (byte) -20, (byte) 0, 1)},
            {new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 0, 1), new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 1, 1),
            new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 2, 1), new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 1, 1), new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 2, 1),
            new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 0, 1), new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 1, 1),
            new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 2, 1), new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 1, 1), new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 2, 1)},
            {new SlotEntry((short) 9, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 10, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 11, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 12, (byte) -10, (byte) -20, (byte) 0, 1)},
            {new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 1, 1),
            new SlotEntry((short) 1, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 2, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 3, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 4, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 5, (byte) -10, (byte) -20, (byte) 0, 1),
            new SlotEntry((short) 6, (byte) -10, (byte) -20, (byte) 0, 1)},
            {new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 3, 1), new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 4, 1),
            new SlotEntry((short) 14, (byte) 5, (byte) -20, (byte) 5, 1), new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 3, 1),
            new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 4, 1), new SlotEntry((short) 15, (byte) 5, (byte) -20, (byte) 5, 1),
            new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 3, 1), new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 4, 1),
            new SlotEntry((short) 16, (byte) 5, (byte) -20, (byte) 5, 1), new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 3, 1),
            new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 4, 1), new SlotEntry((short) 17, (byte) 5, (byte) -20, (byte) 5, 1)}};

    /**
     * Rolls 0..99 once and splits the roll into bands by the running threshold j. Below 3 picks
     * from equipmentDrops, 3 to 7 from potionDrops, 8 to 12 from bombDrops, and anything else
     * returns null. A band whose source array is null also returns null; it does not try another
     * band.
     */
    private static final SlotEntry chooseRandomDrop(byte monsterLevel) {
        // One roll decides both whether anything drops and which table it comes from. bandEnd
        // grows 3, 8, 13, so 87 of the 100 roll values pass every band and reach the final return
        // null.
        int i = UiDraw.randomBelow(100);
        int bandEnd;
        if(i < (bandEnd = 3)) {
            if(GameState.equipmentDrops != null) {
                byte candidateCount = 0;
                // candidates collects the table indices that pass the priority window, and only
                // the first candidateCount slots are filled. It is sized to the whole table
                // because every entry could qualify.
                byte candidates[] = new byte[GameState.equipmentDrops.length];
                // Keeps priorities above min(35, monsterLevel - 5) / 5 and up to monsterLevel / 5. With monsterLevel 23
                // only priority 4 qualifies. With monsterLevel 50 the cap of 35 widens the window to
                // priorities 8 through 10. Indices are stored as bytes, so the array must stay
                // within byte range.
                for(byte index = (byte)(GameState.equipmentDrops.length - 1); index >= 0; index--)
                    if(GameState.equipmentDrops[index].priority <= monsterLevel / 5 && GameState.equipmentDrops[index].priority > Math.min(35, monsterLevel - 5) / 5)
                        candidates[candidateCount++] = index;

                // i is reused here as a position in candidates. The original roll is no longer
                // needed once the band has been chosen.
                i = UiDraw.randomBelow(candidateCount);
                // The new entry copies id and priority from the chosen table entry, takes a fresh
                // random 0..3 as its second value and starts with rank -20. The table entry itself
                // is not touched, unlike the potion and bomb bands below.
                SlotEntry item = new SlotEntry(GameState.equipmentDrops[candidates[i]].id, (byte)UiDraw.randomBelow(4), (byte)-20, GameState.equipmentDrops[candidates[i]].priority, 1);
                int tierRoll;
                // tierRoll 0 (one in ten) gives rank 5, 8, 11 or 14. Rolls 1 and 2 give 4, 7, 10
                // or 13, and rolls 3 to 5 give 3, 6, 9 or 12. Rolls 6 to 9 leave rank at -20, so
                // 40% of equipment drops carry no rank. randomBelow(4) picks the band, and each
                // band is read by one of computeStamina, computeSpeedStat, computeStrength and
                // computeAgility. For example, rank 11 adds 9 to strength.
                if((tierRoll = UiDraw.randomBelow(10)) < 1)
                    item.rank = (byte)(5 + 3 * UiDraw.randomBelow(4));
                else
                if(tierRoll < 3)
                    item.rank = (byte)(4 + 3 * UiDraw.randomBelow(4));
                else
                if(tierRoll < 6)
                    item.rank = (byte)(3 + 3 * UiDraw.randomBelow(4));
                return item;
            }
        } else
        if(i < (bandEnd += 5)) {
            if(GameState.potionDrops != null) {
                byte candidateCount = 0;
                byte candidates[] = new byte[GameState.potionDrops.length];
                // Priority 0 qualifies up to monsterLevel 20, priority 1 above 20, and priority 2 above
                // 30 as well. So monsterLevel 35 draws from both priority 1 and priority 2.
                for(byte index = (byte)(GameState.potionDrops.length - 1); index >= 0; index--)
                    if(monsterLevel <= 20 && GameState.potionDrops[index].priority == 0 || monsterLevel > 20 && GameState.potionDrops[index].priority == 1 || monsterLevel > 30 && GameState.potionDrops[index].priority == 2)
                        candidates[candidateCount++] = index;

                // This returns the stored array element itself, so a caller that edits it edits
                // GameState.potionDrops.
                return GameState.potionDrops[candidates[UiDraw.randomBelow(candidateCount)]];
            }
        } else
        if(i < (bandEnd += 5) && GameState.bombDrops != null) {
            // The band test and the null test share one condition, so a roll of 8..12 with a null
            // bombDrops ends at the final return null.
            byte candidateCount = 0;
            // For monsterLevel 15 or more the lower bound is 0, so priority 0 is excluded and
            // priorities 1 through monsterLevel / 15 qualify.
            byte candidates[] = new byte[GameState.bombDrops.length];
            // The upper bound is monsterLevel / 15, so monsterLevel 40 allows priorities up to 2.
            for(byte index = (byte)(GameState.bombDrops.length - 1); index >= 0; index--)
                if(GameState.bombDrops[index].priority <= monsterLevel / 15 && GameState.bombDrops[index].priority > Math.min(0, monsterLevel - 15) / 15)
                    candidates[candidateCount++] = index;

            // Like the potion band, this hands back the stored table element rather than a new
            // SlotEntry.
            return GameState.bombDrops[candidates[UiDraw.randomBelow(candidateCount)]];
        }
        return null;
    }

    /**
     * Scripted drops for monsterId 23 and 22. All of these must hold: currentStage is in the listed
     * window, the unit is at status 2, its requirements are not met yet, and a 1 in 5 roll
     * succeeds. Then a fixed entry is returned. Every other case, including a failed roll, falls
     * back to chooseRandomDrop.
     */
    public static SlotEntry chooseDrop(short monsterId, byte monsterLevel) {
        // Only monsterIds 23 and 22 have scripted cases. Each break leaves the switch, so a failed
        // condition still reaches the random drop below.
        switch(monsterId) {

        case 23:
            // The stage window is inclusive, 12 through 16. Unit 53 is the same unit
            // collectAvailableOptions offers on map 4 for npc 2. The roll is tested last, so with
            // && short-circuiting randomBelow(5) is only drawn when every earlier test passed.
            if(GameScreen.currentStage >= 12 && GameScreen.currentStage <= 16 && UnitTable.units[53].status == UnitTable.STATE_OWNED && !UnitTable.meetsRequirements(53) && UiDraw.randomBelow(5) == 0)
                return new SlotEntry((short)20, (byte)-10, (byte)-20, (byte)-10, 1);
            break;

        case 22:
            // Same pattern for stages 17 through 21 and unit 72, the unit collectAvailableOptions
            // offers on map 29 for npc 18. It returns a fresh entry with id 21.
            if(GameScreen.currentStage >= 17 && GameScreen.currentStage <= 21 && UnitTable.units[72].status == UnitTable.STATE_OWNED && !UnitTable.meetsRequirements(72) && UiDraw.randomBelow(5) == 0)
                return new SlotEntry((short)21, (byte)-10, (byte)-20, (byte)-10, 1);
            break;
        }
        // monsterLevel only matters here. The scripted entries above ignore it.
        return chooseRandomDrop(monsterLevel);
    }

    /**
     * On map 3, npcs 2, 3 and 1 give shops 0, 1 and 2. On map 29, npcs 12, 10 and 11 give 2, 3 and
     * 4, so shop 2 is reached from both maps. Any other pair gives -1.
     */
    public static final int getShopIndex(int mapId, int npcId) {
        switch(mapId) {
        case 3: // '\003'
            switch(npcId) {
            case 1: // '\001'
                return 2;

            case 3: // '\003'
                return 1;

            case 2: // '\002'
                return 0;
            }
            break;

        case 29: // '\035'
            switch(npcId) {
            case 10: // '\n'
                return 3;

            case 11: // '\013'
                return 4;

            case 12: // '\f'
                return 2;
            }
            break;

        default:
            return -1;
        }
        // Reached when the map matched but the npc did not, for example map 3 with npc 4.
        return -1;
    }

    /**
     * Returns a dialogue page, or -1 for none. This is not a pure lookup. Map 4 npc 1 and map 29
     * npc 30 change unit statuses, and map 19 npc 1 and map 29 npc 18 can start an event and
     * return -1 instead of a page. A second call with the same arguments can therefore return a
     * different page.
     */
    public static final int getDialoguePage(int mapId, int npcId) {
        switch(mapId) {
        case 3: // '\003'
            switch(npcId) {
            case 1: // '\001'
                return 23;

            case 3: // '\003'
                return 22;

            case 2: // '\002'
                return 21;
            }
            break;

        case 2: // '\002'
            switch(npcId) {
            case 1: // '\001'
                return 20;

            case 2: // '\002'
                return 24;

            case 3: // '\003'
                return 25;

            case 4: // '\004'
                return 26;

            case 5: // '\005'
                return 27;

            case 6: // '\006'
                return 28;
            }
            break;

        case 4: // '\004'
            switch(npcId) {
            case 1: // '\001'
                // The first call while unit 3 is available moves it to STATE_MAXED and shows page
                // 19. Every later call finds it maxed and shows 29.
                if(UnitTable.units[3].status == UnitTable.STATE_AVAILABLE) {
                    UnitTable.units[3].status = UnitTable.STATE_MAXED;
                    return 19;
                }
                return 29;

            case 2: // '\002'
                return 65;
            }
            break;

        case 13: // '\r'
            switch(npcId) {
            case 1: // '\001'
                // Npc 1 on map 13 has a page only once unit 49 is maxed. Before that it returns -1
                // like an unknown npc.
                if(UnitTable.units[49].status == UnitTable.STATE_MAXED)
                    return 42;
                return -1;

            case 0: // '\0'
                return 41;

            case 2: // '\002'
                return 43;
            }
            break;

        case 19: // '\023'
            switch(npcId) {
            case 1: // '\001'
                // While unit 11 is available and unitFlags[16] is set, event 11 starts and -1 is
                // returned, so the caller gets no page. getProgressName reads the same flag for
                // this step. In every other state the page is 60.
                if(UnitTable.units[11].status == UnitTable.STATE_AVAILABLE && UnitTable.unitFlags[16] != 0) {
                    EventQueue.activate(11);
                    return -1;
                }
                return 60;
            }
            break;

        case 22: // '\026'
            switch(npcId) {
            case 0: // '\0'
                return 167;

            case 1: // '\001'
                return 168;
            }
            break;

        case 29: // '\035'
            switch(npcId) {
            case 18: // '\022'
                // Event 55 starts while unit 44 is maxed and unit 45 is still available. After
                // that, page 157 shows while unit 45 is maxed and unit 72 is not, and page 103
                // shows in every other state.
                if(UnitTable.units[44].status == UnitTable.STATE_MAXED && UnitTable.units[45].status == UnitTable.STATE_AVAILABLE) {
                    EventQueue.activate(55);
                    return -1;
                }
                if(UnitTable.units[45].status == UnitTable.STATE_MAXED && UnitTable.units[72].status != UnitTable.STATE_MAXED)
                    return 157;
                return 103;

            case 2: // '\002'
                return 166;

            case 3: // '\003'
                // Npcs 3 and 1 both show page 166 until unit 17 is maxed, then 89 and 88.
                if(UnitTable.units[17].status == UnitTable.STATE_MAXED)
                    return 89;
                return 166;

            case 1: // '\001'
                if(UnitTable.units[17].status == UnitTable.STATE_MAXED)
                    return 88;
                return 166;

            case 30: // '\036'
                // Unit 16 is marked maxed and event 40 starts only on the first call that finds
                // unit 16 available. Later calls in the same state still return 84 without
                // starting the event again.
                if(UnitTable.units[15].status == UnitTable.STATE_MAXED && UnitTable.units[17].status == UnitTable.STATE_AVAILABLE) {
                    if(UnitTable.units[16].status == UnitTable.STATE_AVAILABLE) {
                        UnitTable.units[16].status = UnitTable.STATE_MAXED;
                        EventQueue.activate(40);
                    }
                    return 84;
                }
                // Page 90 only while unit 17 is maxed and unit 18 is available. Otherwise the
                // fallback is 84 again.
                if(UnitTable.units[17].status == UnitTable.STATE_MAXED && UnitTable.units[18].status == UnitTable.STATE_AVAILABLE)
                    return 90;
                return 84;

            default:
                // The explicit cases above take precedence, so these formulas cover the remaining
                // npcs: npcId 14 gives 99, 29 gives 114, 31 gives 115 and 33 gives 117. Npc ids
                // below 10 other than 1, 2 and 3 fall through to -1.
                if(npcId >= 10 && npcId < 30)
                    return npcId + 85;
                if(npcId > 30 && npcId <= 33)
                    return npcId + 84;
                break;
            }
            break;

        case 55: // '7'
            switch(npcId) {
            case 0: // '\0'
                return 146;

            case 1: // '\001'
                return 147;
            }
            break;

        default:
            return -1;
        }
        // Reached when the map is known but the npc is not, for example map 22 with npc 5.
        return -1;
    }

    // options[0] holds the next free index; the options follow from index 1
    public static final int[] collectAvailableOptions(int mapId, int npcId) {
        // Ten slots fit the largest case. Map 29 npc 31 can add eight ids, and with the trailing
        // 77 that leaves k at 10.
        int options[] = new int[10];
        // k is the next write position. It starts at 1 because slot 0 receives the final k just
        // before returning.
        int k = 1;
        // In this state every (i, j) pair yields an empty list (options[0] == 1) before the switch is
        // reached.
        if(UnitTable.units[23].status == UnitTable.STATE_MAXED && UnitTable.units[25].status == UnitTable.STATE_AVAILABLE) {
            options[0] = k;
            return options;
        }
        switch(mapId) {
        case 4: // '\004'
            switch(npcId) {
            case 2: // '\002'
                // Both tests add the same unit 53, so it is listed when its requirements are met
                // or when it is available. Each if-else pair adds at most one id.
                if(UnitTable.meetsRequirements(53))
                    options[k++] = 53;
                else
                if(UnitTable.isAvailable(53))
                    options[k++] = 53;
                break;
            }
            break;

        case 2: // '\002'
            switch(npcId) {
            case 3: // '\003'
                // Here the two tests add different ids: 56 when unit 56 meets its requirements,
                // otherwise 55 when unit 55 is available. Npc 33 on map 29 uses the same pair with
                // the tests swapped.
                if(UnitTable.meetsRequirements(56))
                    options[k++] = 56;
                else
                if(UnitTable.isAvailable(55))
                    options[k++] = 55;
                break;

            case 6: // '\006'
                // Units 50, 51, 52 and 54 are each tested on their own, so npc 6 can list up to
                // four ids in that order.
                if(UnitTable.meetsRequirements(50))
                    options[k++] = 50;
                else
                if(UnitTable.isAvailable(50))
                    options[k++] = 50;
                if(UnitTable.meetsRequirements(51))
                    options[k++] = 51;
                else
                if(UnitTable.isAvailable(51))
                    options[k++] = 51;
                if(UnitTable.meetsRequirements(52))
                    options[k++] = 52;
                else
                if(UnitTable.isAvailable(52))
                    options[k++] = 52;
                if(UnitTable.meetsRequirements(54))
                    options[k++] = 54;
                else
                if(UnitTable.isAvailable(54))
                    options[k++] = 54;
                break;
            }
            break;

        case 3: // '\003'
            switch(npcId) {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                // All three npcs on map 3 share a list of 79, 75 and 76, added by availability
                // only. Map 29 npcs 10 to 12 repeat it. These ids are 74 or higher, so
                // hasActiveOption and hasPendingOption never count them.
                if(UnitTable.isAvailable(79))
                    options[k++] = 79;
                if(UnitTable.isAvailable(75))
                    options[k++] = 75;
                if(UnitTable.isAvailable(76))
                    options[k++] = 76;
                break;
            }
            break;

        case 29: // '\035'
            switch(npcId) {
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                if(UnitTable.isAvailable(79))
                    options[k++] = 79;
                if(UnitTable.isAvailable(75))
                    options[k++] = 75;
                if(UnitTable.isAvailable(76))
                    options[k++] = 76;
                break;

            case 19: // '\023'
                // Up to four ids, 69, 70, 71 and 73, each added through its requirements or its
                // availability.
                if(UnitTable.meetsRequirements(69))
                    options[k++] = 69;
                else
                if(UnitTable.isAvailable(69))
                    options[k++] = 69;
                if(UnitTable.meetsRequirements(70))
                    options[k++] = 70;
                else
                if(UnitTable.isAvailable(70))
                    options[k++] = 70;
                if(UnitTable.meetsRequirements(71))
                    options[k++] = 71;
                else
                if(UnitTable.isAvailable(71))
                    options[k++] = 71;
                if(UnitTable.meetsRequirements(73))
                    options[k++] = 73;
                else
                if(UnitTable.isAvailable(73))
                    options[k++] = 73;
                break;

            case 18: // '\022'
                if(UnitTable.meetsRequirements(72))
                    options[k++] = 72;
                else
                if(UnitTable.isAvailable(72))
                    options[k++] = 72;
                break;

            case 14: // '\016'
                // Npc 14 checks availability only.
                if(UnitTable.isAvailable(58))
                    options[k++] = 58;
                if(UnitTable.isAvailable(65))
                    options[k++] = 65;
                break;

            case 15: // '\017'
                // Five ids are added only when their requirements are met, and 67 only when
                // available, so npc 15 can list at most six.
                if(UnitTable.meetsRequirements(57))
                    options[k++] = 57;
                if(UnitTable.meetsRequirements(59))
                    options[k++] = 59;
                if(UnitTable.meetsRequirements(60))
                    options[k++] = 60;
                if(UnitTable.meetsRequirements(64))
                    options[k++] = 64;
                if(UnitTable.meetsRequirements(66))
                    options[k++] = 66;
                if(UnitTable.isAvailable(67))
                    options[k++] = 67;
                break;

            case 31: // '\037'
                // Npc 31 has the longest list: five requirement checks then three availability
                // checks, up to eight ids.
                if(UnitTable.meetsRequirements(58))
                    options[k++] = 58;
                if(UnitTable.meetsRequirements(61))
                    options[k++] = 61;
                if(UnitTable.meetsRequirements(62))
                    options[k++] = 62;
                if(UnitTable.meetsRequirements(67))
                    options[k++] = 67;
                if(UnitTable.meetsRequirements(68))
                    options[k++] = 68;
                if(UnitTable.isAvailable(57))
                    options[k++] = 57;
                if(UnitTable.isAvailable(59))
                    options[k++] = 59;
                if(UnitTable.isAvailable(63))
                    options[k++] = 63;
                break;

            case 32: // ' '
                // Npc 32 mixes two requirement checks with three availability checks, up to five
                // ids.
                if(UnitTable.meetsRequirements(63))
                    options[k++] = 63;
                if(UnitTable.meetsRequirements(65))
                    options[k++] = 65;
                if(UnitTable.isAvailable(62))
                    options[k++] = 62;
                if(UnitTable.isAvailable(64))
                    options[k++] = 64;
                if(UnitTable.isAvailable(66))
                    options[k++] = 66;
                break;

            case 33: // '!'
                if(UnitTable.meetsRequirements(55))
                    options[k++] = 55;
                else
                if(UnitTable.isAvailable(56))
                    options[k++] = 56;
                break;
            }
            break;
        }
        // 77 is appended only after at least one other id, so an empty result keeps options[0] at
        // 1 and never holds 77 alone.
        if(k > 1)
            options[k++] = 77;
        // Callers read options[1] through options[options[0] - 1]. Slots after that stay 0.
        options[0] = k;
        return options;
    }

    /**
     * True when any listed id below 74 is either in STATE_UPGRADING or owned with its requirements
     * met. The bound skips the appended 77 and the 75, 76 and 79 entries.
     */
    public static boolean hasActiveOption(int mapId, int npcId) {
        int options[] = collectAvailableOptions(mapId, npcId);
        // An empty list returns before any UnitTable lookup.
        if(options[0] == 1)
            return false;
        for(int k = 1; k < options[0]; k++)
            if(options[k] < 74 && (UnitTable.units[options[k]].status == UnitTable.STATE_UPGRADING || UnitTable.units[options[k]].status == UnitTable.STATE_OWNED && UnitTable.meetsRequirements(options[k])))
                return true;

        return false;
    }

    /**
     * True when any listed id below 74 is still STATE_AVAILABLE. Unlike hasActiveOption, the
     * status is read before the id bound is applied.
     */
    public static boolean hasPendingOption(int mapId, int npcId) {
        int options[] = collectAvailableOptions(mapId, npcId);
        if(options[0] == 1)
            return false;
        for(int k = 1; k < options[0]; k++)
            if(UnitTable.units[options[k]].status == UnitTable.STATE_AVAILABLE && options[k] < 74)
                return true;

        return false;
    }

    /**
     * Applies per-kind defaults keyed by spriteId. Fields a case does not set keep their previous
     * values, and ids with no case are left unchanged. Kinds 0-2, 4-8, 10-14 and 51 write through
     * sprite.script, so script must be non-null for them.
     */
    public static void initByKind(Sprite2 sprite)
    {
        switch(sprite.spriteId)
        {

        case 4: // '\004'
            sprite.height = 40;
            sprite.script.type = -18;
            sprite.script.unitCode = 5;
            sprite.baseState = 2;
            sprite.homeRange = 32;
            sprite.speedLevel = 3;
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 14: // '\016'
            sprite.height = 45;
            sprite.script.type = -18;
            sprite.script.unitCode = 5;
            sprite.baseState = 2;
            break;

        // Kind 51 uses script type -17 and unitCode 2, unlike the -18 and 5 of the other scripted
        // kinds.
        case 51: // '3'
            sprite.baseState = 0;
            sprite.script.type = -17;
            sprite.script.unitCode = 2;
            sprite.height = 24;
            break;

        // These kinds share the kind 4 setup but also face startDirection 2, and they keep the
        // sprite's own homeRange and speedLevel.
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
            sprite.height = 40;
            sprite.script.type = -18;
            sprite.script.unitCode = 5;
            sprite.startDirection = 2;
            sprite.baseState = 2;
            break;

        case 43: // '+'
            sprite.height = 24;
            sprite.baseState = 0;
            break;

        case 70: // 'F'
            sprite.baseState = 1;
            sprite.height = 32;
            break;

        case 83: // 'S'
            sprite.height = 40;
            break;

        case 94: // '^'
            sprite.baseState = 2;
            break;

        case 98: // 'b'
            sprite.height = 16;
            sprite.drawLayer = 0;
            break;

        // Kind 133 also sets ready false and team 2. Unlike kinds 21 to 31, it gets no homeRange,
        // sightRange or respawnDelay here.
        case 133:
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.reloadTime = 10;
            sprite.attackDelay = 5;
            sprite.height = 78;
            sprite.pauseLength = 20;
            sprite.ready = false;
            sprite.team = 2;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            sprite.script.type = -18;
            sprite.script.unitCode = 5;
            sprite.baseState = 2;
            sprite.startDirection = 2;
            sprite.reloadTime = 20;
            sprite.attackDelay = 5;
            // Stage 54 slows kinds 0-2 to speedLevel 3. Every other stage uses 7.
            if(GameScreen.stage == 54)
                sprite.speedLevel = 3;
            else
                sprite.speedLevel = 7;
            sprite.team = 0;
            // Sprite 2 takes action 25 on map 55 in place of attacks and items. The player keeps
            // its sprite across maps, so the others clear it.
            sprite.actionFlag = (byte)(sprite.spriteId == 2 ? 2 : 0);
            sprite.height = 38;
            break;

        case 180: 
        case 181: 
        case 182: 
        case 183: 
        case 184: 
            sprite.baseState = 3;
            sprite.startDirection = 2;
            sprite.speedLevel = 2;
            sprite.homeRange = 24;
            // Kind 182 first gets the group's speedLevel 2 and is then lowered to 1, so this
            // override must stay after the shared assignment.
            if(sprite.spriteId == 182)
                sprite.speedLevel = 1;
            break;

        // Kind 9 joins team 0 like kinds 0-2 but gets no script change.
        case 9: // '\t'
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.height = 58;
            sprite.team = 0;
            break;

        // Kinds 21 and 22 see as far as they roam, 64. Kinds 23, 24 and 26 see 112 but roam only
        // 32. Kinds 25 and 27 roam 64 and see 32.
        case 21: // '\025'
        case 22: // '\026'
            sprite.baseState = 2;
            sprite.startDirection = 3;
            sprite.reloadTime = 10;
            sprite.height = 32;
            sprite.speedLevel = 3;
            sprite.homeRange = 64;
            sprite.attackDelay = 5;
            sprite.sightRange = 64;
            sprite.respawnDelay = 100;
            sprite.pauseLength = 20;
            sprite.team = 2;
            break;

        case 23: // '\027'
        case 24: // '\030'
        case 26: // '\032'
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.reloadTime = 10;
            sprite.height = 32;
            sprite.speedLevel = 8;
            sprite.homeRange = 32;
            sprite.attackDelay = 5;
            sprite.sightRange = 112;
            sprite.respawnDelay = 100;
            sprite.pauseLength = 30;
            sprite.team = 2;
            break;

        case 25: // '\031'
        case 27: // '\033'
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.reloadTime = 10;
            sprite.height = 32;
            sprite.speedLevel = 4;
            sprite.homeRange = 64;
            sprite.attackDelay = 5;
            sprite.sightRange = 32;
            sprite.respawnDelay = 100;
            sprite.pauseLength = 20;
            sprite.team = 2;
            break;

        case 31: // '\037'
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.reloadTime = 10;
            sprite.height = 32;
            sprite.speedLevel = 2;
            sprite.homeRange = 96;
            sprite.attackDelay = 5;
            sprite.sightRange = 64;
            sprite.respawnDelay = 100;
            sprite.pauseLength = 30;
            sprite.team = 2;
            break;

        case 130: // '\202'
            sprite.baseState = 2;
            sprite.startDirection = 0;
            sprite.reloadTime = 10;
            sprite.height = 64;
            sprite.speedLevel = 4;
            sprite.homeRange = 64;
            sprite.attackDelay = 5;
            sprite.sightRange = 128;
            sprite.respawnDelay = 100;
            sprite.pauseLength = 20;
            // Kind 130 is the only case here that sets unitLevel. configureStats derives every
            // stat of kind 130 from it, so if this runs first, level 8 gives maxHp 200 * 12 =
            // 2400.
            sprite.ready = false;
            sprite.unitLevel = 8;
            sprite.team = 2;
            break;

        case 152: 
            sprite.height = 64;
            break;

        case 92: // '\\'
        case 93: // ']'
        case 95: // '_'
        case 99: // 'c'
        case 155: 
        case 160: 
            sprite.baseState = 1;
            sprite.drawLayer = 0;
            // Of this group, only 95, 99 and 160 clear charMask.
            if(sprite.spriteId == 95 || sprite.spriteId == 99 || sprite.spriteId == 160)
                sprite.charMask = 0;
            break;

        case 120: 
            sprite.speedLevel = 8;
            // Kind 120 is marked alive here as well as getting speedLevel 8.
            sprite.alive = true;
            break;

        case 214: 
        case 216: 
            // Kinds 214 and 216 change drawLayer only on stages 69 and 74. On other stages this
            // case sets nothing.
            if(GameScreen.stage == 69 || GameScreen.stage == 74)
                sprite.drawLayer = 2;
            break;
        }
    }

    /**
     * Derives size, timing and chance fields from sprite.unitLevel. For most kinds, scale is first
     * raised by 5 when units[36] is at status 4, and every derived value uses the raised scale.
     * Calling this twice on one sprite raises it twice. Kinds 130 and 9 are never raised.
     */
    public static void configureStats(Sprite2 sprite)
    {
        switch(sprite.spriteId)
        {

        case 21: // '\025'
        case 22: // '\026'
            // The bump is written back into unitLevel, and every line below reads the raised
            // value. unitLevel 3 becomes 8, giving maxHp 180, critChance 7, dodgeChance 9 and
            // attributes 2.
            if(UnitTable.units[36].status == UnitTable.STATE_MAXED)
                sprite.unitLevel += 5;
            int i;
            // With unitLevel 3: maxHp 15 * 7 = 105, attack computeMonsterAttack(3, 10) =
            // 28, defense 45 - 105 / 4 = 19, critChance 5 + 0 = 5, dodgeChance 7 + 1 = 8. A unitLevel below 5
            // leaves attackAttribute and defenseAttribute as they were.
            sprite.maxHp = i = 15 * (sprite.unitLevel + 4);
            sprite.attack = computeMonsterAttack(sprite.unitLevel, 10);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - i / 4);
            sprite.critChance = (byte)(5 + (sprite.unitLevel >> 2));
            sprite.dodgeChance = (byte)(7 + sprite.unitLevel / 3);
            if(sprite.unitLevel >= 5)
            {
                sprite.attackAttribute = 2;
                sprite.defenseAttribute = 2;
            }
            break;

        case 23: // '\027'
        case 24: // '\030'
        case 26: // '\032'
            if(UnitTable.units[36].status == UnitTable.STATE_MAXED)
                sprite.unitLevel += 5;
            int j;
            // Kinds 23, 24 and 26 at unitLevel 8 give maxHp 240, defense 24 + 56 - 80 = 0,
            // critChance 1, dodgeChance 1 and attributes 1.
            sprite.maxHp = j = 20 * (sprite.unitLevel + 4);
            sprite.attack = computeMonsterAttack(sprite.unitLevel, 12);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - j / 3);
            sprite.critChance = (byte)(sprite.unitLevel / 5);
            sprite.dodgeChance = (byte)(sprite.unitLevel >> 3);
            if(sprite.unitLevel >= 5)
            {
                sprite.attackAttribute = 1;
                sprite.defenseAttribute = 1;
            }
            break;

        case 25: // '\031'
        case 27: // '\033'
            if(UnitTable.units[36].status == UnitTable.STATE_MAXED)
                sprite.unitLevel += 5;
            int k;
            // Kinds 25 and 27 at unitLevel 4 give maxHp 128, defense 24 + 28 - 32 = 20, critChance
            // 7 and dodgeChance 6. The attributes stay as they were because 4 is below 5.
            sprite.maxHp = k = 16 * (sprite.unitLevel + 4);
            sprite.attack = computeMonsterAttack(sprite.unitLevel, 8);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - k / 4);
            sprite.critChance = (byte)(5 + (sprite.unitLevel >> 1));
            sprite.dodgeChance = (byte)(5 + (sprite.unitLevel >> 2));
            if(sprite.unitLevel >= 5)
            {
                byte byte0;
                // The same random 0..3 goes into both attackAttribute and defenseAttribute, so the two stay equal.
                sprite.attackAttribute = byte0 = (byte)UiDraw.randomBelow(4);
                sprite.defenseAttribute = byte0;
            }
            break;

        case 31: // '\037'
            if(UnitTable.units[36].status == UnitTable.STATE_MAXED)
                sprite.unitLevel += 5;
            int l;
            // Kind 31 at unitLevel 6 gives maxHp 160, attack computeMonsterAttack(6, 10) = 616 *
            // 46 / 660 = 42, defense 24 + 42 - 40 = 26, critChance 6, dodgeChance 7 and attributes
            // 0.
            sprite.maxHp = l = 16 * (sprite.unitLevel + 4);
            sprite.attack = computeMonsterAttack(sprite.unitLevel, 10);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - l / 4);
            sprite.critChance = (byte)(5 + (sprite.unitLevel >> 2));
            sprite.dodgeChance = (byte)(5 + sprite.unitLevel / 3);
            if(sprite.unitLevel >= 5)
            {
                sprite.attackAttribute = 0;
                sprite.defenseAttribute = 0;
            }
            break;

        case 130: // '\202'
            // No units[36] bump for this kind. It also sets variantKind 0 and toggle true, which
            // no other case here touches.
            sprite.maxHp = 200 * (sprite.unitLevel + 4);
            // unitLevel 2 gives maxHp 1200, attack (60 + 32) / 3 = 30 and defense 38 - 40 =
            // -2. For this kind defense can go negative.
            sprite.attack = (short)((60 + (sprite.unitLevel << 4)) / 3);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - sprite.maxHp / 30);
            // + binds tighter than >>, so this is (unitLevel + 1) >> 1. unitLevel 2 gives 1 here and 0 for
            // dodgeChance.
            sprite.critChance = (byte)(sprite.unitLevel + 1 >> 1);
            sprite.dodgeChance = (byte)(sprite.unitLevel + 1 >> 2);
            sprite.attackAttribute = 4;
            sprite.defenseAttribute = 4;
            sprite.variantKind = 0;
            sprite.toggle = true;
            break;

        case 133:
            if(UnitTable.units[36].status == UnitTable.STATE_MAXED)
                sprite.unitLevel += 5;
            int i1;
            // Kind 133 does get the bump. unitLevel 2 becomes 7 when units[36] is maxed, giving
            // maxHp 5500, defense 24 + 49 - 110 = -37, critChance 4 and dodgeChance 2. Without the
            // bump it gives maxHp 3000 and defense -22.
            sprite.maxHp = i1 = 500 * (sprite.unitLevel + 4);
            // Since + binds first, this is (60 + 16 * unitLevel) >> 1. unitLevel 2 gives 46.
            sprite.attack = (short)(60 + (sprite.unitLevel << 4) >> 1);
            sprite.defense = (short)(24 + 7 * sprite.unitLevel - i1 / 50);
            sprite.critChance = (byte)(sprite.unitLevel + 1 >> 1);
            sprite.dodgeChance = (byte)(sprite.unitLevel + 1 >> 2);
            sprite.attackAttribute = 4;
            sprite.defenseAttribute = 4;
            break;

        case 9: // '\t'
            // -1 marks no maxHp. defense and dodgeChance are not set for this kind.
            sprite.maxHp = -1;
            // Kind 9 reads unitLevel as it stands. unitLevel 4 gives critChance 10 + 2 = 12.
            sprite.attack = computeMonsterAttack(sprite.unitLevel, 10);
            sprite.critChance = (byte)(10 + (sprite.unitLevel + 1 >> 1));
            sprite.attackAttribute = 4;
            sprite.defenseAttribute = 4;
            break;
        }
    }

    /**
     * Numerator and denominator both grow with level, so the result rises slowly. Level 0 with
     * factor 10 gives 220 * 16 / 240 = 14, and level 5 with factor 12 gives 632 * 41 / 708 = 36.
     * The product stays int until the final short cast, and factor 0 would divide by zero.
     */
    public static short computeMonsterAttack(int level, int factor)
    {
        return (short)((60 + (level << 4) + (5 * level + 16) * factor) * (5 * level + 16) / ((24 + 7 * level) * factor));
    }

    /**
     * Same formula as the defense lines in configureStats: (3, 105, 4) gives 45 - 26 = 19. divisor
     * must not be 0.
     */
    public static short computeMonsterDefense(int level, int maxHp, int divisor)
    {
        return (short)(24 + 7 * level - maxHp / divisor);
    }

    /**
     * Nothing here clamps the result. Attack 40 at level 0 gives 40 * 24 / 16 = 60 before defense,
     * so against defense 70 the result is -10.
     */
    public static int computeBaseDamage(short attack, byte attackerLevel, short defense, byte defenderLevel)
    {
        // Multiplies before dividing to keep precision. attack 100 and attackerLevel 2 give 100 * 38 / 26 =
        // 146, minus defense.
        return attack * (24 + 7 * attackerLevel) / (16 + 5 * attackerLevel) - defense;
    }

    public static int scaleByLevelGap(int damage, byte attackerLevel, byte defenderLevel)
    {
        // The percent is 100 plus 5 per level of advantage, clamped to 10..150. Damage 200 with
        // attacker 5 and defender 8 gives 85%, or 170. A lead of 10 or more caps at 150%, and a
        // deficit of 18 or more floors at 10%.
        return damage * Math.max(10, Math.min(150, 100 + 5 * (attackerLevel - defenderLevel))) / 100;
    }

    /**
     * direction -1 adds 5% plus 5% per point of 2 * attackerBonus - defenderBonus. direction 1 subtracts 5% plus 5% per
     * point of 2 * defenderBonus - attackerBonus. Any other direction returns i unchanged, and negative differences
     * count as 0. i 100, attackerBonus 3, defenderBonus 2 with direction -1 gives 125. The reduction is not clamped,
     * so a large gap can reach zero or below.
     */
    public static int scaleByElement(byte direction, int damage, byte attackerBonus, byte defenderBonus)
    {
        if(direction == -1)
            return damage * (100 + 5 * Math.max(0, 2 * attackerBonus - defenderBonus) + 5) / 100;
        // Damage 100 with attackerBonus 1, defenderBonus 3 and direction 1: 2 * 3 - 1 = 5, so 100
        // - 25 - 5 = 70.
        if(direction == 1)
            return damage * (100 - 5 * Math.max(0, 2 * defenderBonus - attackerBonus) - 5) / 100;
        else
            return damage;
    }

    public static int randomizeValue(int i)
    {
        // Scales by a random 90 to 109 percent, so 50 becomes 45 to 54. The floor of 1 means zero
        // or negative input comes back as 1.
        return Math.max(1, i * (90 + UiDraw.randomBelow(20)) / 100);
    }

    public static boolean rollHitChance(Sprite2 attacker, Sprite2 target)
    {
        // The target's dodgeChance lowers the chance, and each unitLevel of advantage adds 3. dodgeChance 8
        // and a lead of 2 give 98.
        int chance = (100 - target.dodgeChance) + 3 * (attacker.unitLevel - target.unitLevel);
        // The <= lets a roll equal to chance succeed. Chance 0 still hits on a roll of 0, and
        // chance 99 or more always hits.
        return UiDraw.randomBelow(100) <= chance;
    }

    public static boolean rollCritical(Sprite2 attacker, Sprite2 target)
    {
        // Uses the attacker's critChance plus 2 per unitLevel of advantage. critChance 5 and a lead of 3
        // give 11.
        int chance = attacker.critChance + 2 * (attacker.unitLevel - target.unitLevel);
        // With critChance 0 and equal levels, a roll of 0 still crits. A level deficit can push
        // chance below 0, and then it never crits.
        return UiDraw.randomBelow(100) <= chance;
    }

    public static byte getAlignmentLevel(int slot)
    {
        // Integer division truncates toward zero: alignment 80 gives 2, 39 gives 0 and -79 gives
        // -1. isAvailable and buildRequirementText compare this level with stats[1]..stats[2] from
        // computeStats.
        return (byte)(GameState.alignment[slot] / 40);
    }

    public static int computeWeaponAttack(byte slot)
    {
        // The weapon is the entry that slotLinks[0] points to. A -1 link means no weapon and power
        // 0.
        int attack = 0;
        if(GameState.slotLinks[0] != -1)
            attack = computeWeaponPower(GameState.entries[GameState.slotLinks[0]]);
        return attack;
    }

    public static int computeWeaponPower(SlotEntry item)
    {
        int power = 0;
        // grade is priority + 1, so id 14 at priority 2 gives 30 and id 15 at priority 2 gives 18.
        // These equal stats[3] from computeStats for the same ids, and any other id gives 0.
        byte grade = (byte)(item.priority + 1);
        switch(item.id)
        {
        case 14: // '\016'
            power = 10 * grade;
            break;

        case 15: // '\017'
            power = 6 * grade;
            break;
        }
        return power;
    }

    public static short computeArmorDefense(byte slot)
    {
        // The armor is the entry that slotLinks[1] points to. A -1 link leaves defense 0.
        short defense = 0;
        if(GameState.slotLinks[1] != -1)
            defense = computeArmorBonus(GameState.entries[GameState.slotLinks[1]]);
        return defense;
    }

    /**
     * Must match stats[3] in computeStats for ids 16 and 17. For 16, with p = priority + 1, an even p
     * loses one more point: p 1 gives 8, p 2 gives 16. For 17, p 1 gives 5 and p 3 gives 20.
     */
    public static short computeArmorBonus(SlotEntry item)
    {
        byte grade;
        switch(item.id)
        {
        case 16: // '\020'
            // priority - -1 is priority + 1, the same grade used by the other equipment methods.
            grade = (byte)(item.priority - -1);
            return (short)(9 * grade - 1 - (grade + 1 & 1));

        case 17: // '\021'
            grade = (byte)(item.priority - -1);
            return (short)((15 * grade >> 1) - 2);
        }
        return 0;
    }

    public static short computeArmorHp(byte slot)
    {
        short hp = 0;
        if(GameState.slotLinks[1] != -1)
        {
            // Only id 16 armor adds hp, 5 per grade, so priority 2 gives 15. Other armor ids add
            // 0.
            byte grade = (byte)(GameState.entries[GameState.slotLinks[1]].priority + 1);
            switch(GameState.entries[GameState.slotLinks[1]].id)
            {
            case 16: // '\020'
                hp = (short)(5 * grade);
                break;
            }
        }
        return hp;
    }

    /**
     * computeTotalDefense and computeUnequippedDefense use stamina at twice its value.
     */
    public static short computeStamina(byte slot)
    {
        // Base 5, plus 8/5 per level (shift first, then divide), plus the alignment level.
        // Level 10 with alignment 80 gives 5 + 16 + 2 = 23. Slot-1 ranks 3, 4 and 5 add 3, 6 or
        // 9. The four stat methods each own one rank band: 3-5, 6-8, 9-11 or 12-14.
        int value = 5 + (GameState.level[slot] << 3) / 5 + getAlignmentLevel(slot);
        if(GameState.slotLinks[1] != -1)
            switch(GameState.entries[GameState.slotLinks[1]].rank)
            {
            case 3: // '\003'
                value += 3;
                break;

            case 4: // '\004'
                value += 6;
                break;

            case 5: // '\005'
                value += 9;
                break;
            }
        // Only a negative alignment level can push the sum below 0, for example level 0 with
        // alignment level -6. The floor clamps that to 0.
        if(value < 0)
            value = 0;
        return (short)value;
    }

    public static short computeStrength(byte slot)
    {
        // Strength doubles the alignment level and takes ranks 9 to 11.
        int value = 5 + (GameState.level[slot] << 3) / 5 + (getAlignmentLevel(slot) << 1);
        // Level 10, alignment level 2 and rank 10 give 5 + 16 + 4 + 6 = 31.
        if(GameState.slotLinks[1] != -1)
            switch(GameState.entries[GameState.slotLinks[1]].rank)
            {
            case 9: // '\t'
                value += 3;
                break;

            case 10: // '\n'
                value += 6;
                break;

            case 11: // '\013'
                value += 9;
                break;
            }
        if(value < 0)
            value = 0;
        return (short)value;
    }

    public static short computeAgility(byte slot)
    {
        // Same base as computeStamina, with ranks 12 to 14 adding 3, 6 or 9. Level 5 with
        // alignment level 1 and rank 14 give 5 + 8 + 1 + 9 = 23.
        int value = 5 + (GameState.level[slot] << 3) / 5 + getAlignmentLevel(slot);
        if(GameState.slotLinks[1] != -1)
            switch(GameState.entries[GameState.slotLinks[1]].rank)
            {
            case 12: // '\f'
                value += 3;
                break;

            case 13: // '\r'
                value += 6;
                break;

            case 14: // '\016'
                value += 9;
                break;
            }
        if(value < 0)
            value = 0;
        return (short)value;
    }

    public static short computeSpeedStat(byte slot)
    {
        // Speed doubles the alignment level and takes ranks 6 to 8.
        int value = 5 + (GameState.level[slot] << 3) / 5 + (getAlignmentLevel(slot) << 1);
        // Level 10 with alignment level 2 and rank 8 give 5 + 16 + 4 + 9 = 34. computeTotalDodge
        // then adds (34 - 10) >> 1 = 12 to its base of 10.
        if(GameState.slotLinks[1] != -1)
            switch(GameState.entries[GameState.slotLinks[1]].rank)
            {
            case 6: // '\006'
                value += 3;
                break;

            case 7: // '\007'
                value += 6;
                break;

            case 8: // '\b'
                value += 9;
                break;
            }
        if(value < 0)
            value = 0;
        return (short)value;
    }

    public static short computeMaxHp(byte slot)
    {
        // 60 plus (16 + half the alignment level) per level. Level 10 with alignment level 2 gives
        // 60 + 17 * 10 = 230, plus the slot-1 id 16 bonus.
        return (short)(60 + (16 + (getAlignmentLevel(slot) >> 1)) * GameState.level[slot] + computeArmorHp(slot));
    }

    public static short computeTotalDefense(byte slot)
    {
        // Twice stamina plus the linked armor's computeArmorBonus. Stamina 23 with id 16 armor at
        // priority 0 gives 46 + 8 = 54.
        return (short)(computeStamina(slot) * 2 + computeArmorDefense(slot));
    }

    public static short computeUnequippedDefense()
    {
        // Slot 0 without the armor bonus that computeTotalDefense adds.
        return (short)(computeStamina((byte)0) * 2);
    }

    public static short computeTotalAttack(byte slot)
    {
        // Twice strength plus weapon power. Strength 31 with an id 14 weapon at priority 1 gives
        // 62 + 20 = 82.
        return (short)(computeStrength(slot) * 2 + computeWeaponAttack(slot));
    }

    public static short computeUnequippedAttack()
    {
        // Slot 0 without the weapon power that computeTotalAttack adds.
        return (short)(computeStrength((byte)0) * 2);
    }

    public static byte computeTotalDodge(byte slot)
    {
        // The shift applies to the whole difference. Speed 27 and level 10 give 10 + 8 = 18
        // before the armour dodge. >> rounds a negative difference down, so -3 adds -2.
        return (byte)(10 + (computeSpeedStat(slot) - GameState.level[slot] >> 1) + getArmorDodge(slot));
    }

    public static byte computeUnequippedDodge()
    {
        // Same as computeTotalDodge for slot 0, without the shield bonus.
        return (byte)(10 + (computeSpeedStat((byte)0) - GameState.level[0] >> 1));
    }

    /**
     * Uses agility and the id 14 weapon grade from getWeaponCritical. Agility 23 at level 5 with
     * an id 14 weapon at priority 1 gives 10 + 9 + 2 = 21.
     */
    public static byte computeTotalCritical(byte slot)
    {
        // Same shape as computeTotalDodge, using defense and the slot-0 weapon bonus.
        return (byte)(10 + (computeAgility(slot) - GameState.level[slot] >> 1) + getWeaponCritical(slot));
    }

    public static byte computeUnequippedCritical()
    {
        // Slot 0 without getWeaponCritical. Agility 23 at level 5 gives 10 + 9 = 19.
        return (byte)(10 + (computeAgility((byte)0) - GameState.level[0] >> 1));
    }

    public static int computeLevelUpExp(byte slot)
    {
        // Grows with the square of the next level: level 4 costs 3 * 25 = 75.
        return (GameState.level[slot] + 1) * (GameState.level[slot] + 1) * 3;
    }

    public static int computeKillExp(Sprite2 sprite)
    {
        // + binds before <<, so this is 2 * (unitLevel + 1). unitLevel 3 gives 8, or 32 when
        // settingsBytes[4] is set.
        int i = sprite.unitLevel + 1 << 1;
        if(GameCanvas.settingsBytes[4] != 0)
            i <<= 2;
        return i;
    }

    public static int computeCostValue(SlotEntry item)
    {
        // Consumables use fixed prices by priority. For ids 0, 1, 2, 3, 4-6 and 9-12, any priority
        // past the listed ones takes the last price, so id 0 at priority 5 still costs 2000.
        switch(item.id)
        {
        case 7: // '\007'
            return 2000;

        case 8: // '\b'
            return 5000;

        case 2: // '\002'
            if(item.priority == 0)
                return 500;
            if(item.priority == 1)
                return 1000;
            else
                return 2000;

        case 3: // '\003'
            if(item.priority == 0)
                return 700;
            else
                return 1500;

        case 1: // '\001'
            if(item.priority == 0)
                return 300;
            if(item.priority == 1)
                return 700;
            else
                return 2000;

        case 0: // '\0'
            if(item.priority == 0)
                return 200;
            if(item.priority == 1)
                return 400;
            if(item.priority == 2)
                return 1000;
            else
                return 2000;

        case 13: // '\r'
            return 10000;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            if(item.priority == 0)
                return 300;
            if(item.priority == 1)
                return 600;
            else
                return 1000;

        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
            // The equipment price grows with the triangular number of priority: priority 0 gives
            // 100, 1 gives 500, 2 gives 1300 and 3 gives 2500.
            int i = 100 + 400 * (item.priority * (item.priority + 1) >> 1);
            // Rank adds 170, 250 or 350 by its position in a band of three. Ranks 3, 6, 9 and 12
            // add 170, and 5, 8, 11 and 14 add 350. Rank 15 and ranks below 3, such as -20, add
            // nothing. Priority 2, rank 7 and level 1 total 1300 + 250 + 200 = 1750.
            if(item.rank >= 3 && item.rank != 15)
                if((item.rank - 3) % 3 == 0)
                    i += 170;
                else
                if((item.rank - 3) % 3 == 1)
                    i += 250;
                else
                    i += 350;
            // Levels 0 through 3 add a flat 200. Other levels, including 4 and 5, add nothing.
            if(item.level >= 0 && item.level <= 3)
                i += 200;
            return i;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            if(item.priority == 0)
                return 100;
            if(item.priority == 1)
                return 200;
            else
                return 300;
        }
        return 0;
    }

    public static int computeCooldown(SlotEntry item)
    {
        // describeEffect prints this value divided by 10, so 120 shows as 12. Ids 9 to 12 take 10
        // at every priority, and ids without a case, such as 13 to 17, give 0 and get no cooldown
        // line.
        switch(item.id)
        {
        case 0: // '\0'
            if(item.priority == 0)
                return 40;
            if(item.priority == 1)
                return 60;
            if(item.priority == 2)
                return 120;
            if(item.priority == 3)
                return 600;

        case 1: // '\001'
            if(item.priority == 0)
                return 80;
            if(item.priority == 1)
                return 120;
            if(item.priority == 2)
                return 200;

        case 2: // '\002'
            if(item.priority == 0)
                return 50;
            if(item.priority == 1)
                return 100;
            if(item.priority == 2)
                return 150;

        case 3: // '\003'
            if(item.priority == 0)
                return 100;
            if(item.priority == 1)
                return 200;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            if(item.priority == 0)
                return 300;
            if(item.priority == 1)
                return 600;
            if(item.priority == 2)
                return 900;

        case 8: // '\b'
            if(item.priority == 0)
                return 1200;
            if(item.priority == 1)
                return 1800;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            return 10;
        }
        return 0;
    }

    /**
     * Layout: stats[0] is the minimum player unitLevel. stats[1] and stats[2] are the lowest and highest alignment
     * level allowed, where -5 and 5 mean no bound. Later slots are kind-specific values shown by
     * describeEffect. Returns null for ids not listed, and priority -10 counts as 0.
     */
    public static int[] computeStats(SlotEntry item)
    {
        int stats[] = null;
        byte priority;
        // Only -10 is mapped to 0. Other negative priorities pass through unchanged.
        if(item.priority == -10)
            priority = 0;
        else
            priority = item.priority;
        // The array length depends on id, from 3 to 6 elements, and ids without a case return
        // null. Callers may only read indices that the id fills. describeEffect reads [3] to [5]
        // only for ids that have them.
        switch(item.id)
        {
        case 14: // '\016'
            stats = new int[6];
            // priority - -1 - 1 is priority itself, so this is 5 per point, capped at 40 from
            // priority 8 on. Id 14 at priority 2 gives requirement 10, range 2 to 5, stats[3] 30 and
            // stats[4] 3.
            stats[0] = Math.min(40, 5 * (priority - -1 - 1));
            if(priority == 0)
                stats[1] = -5;
            else
                stats[1] = priority - -1 + 1 >> 1;
            stats[2] = 5;
            stats[3] = 10 * (priority - -1);
            stats[4] = priority - -1;
            // Level 4 resets the requirement to level 1 with the full -5..5 range, while stats[3]
            // and stats[4] keep their priority-based values. Ids 15, 16 and 17 do the same.
            if(item.level == 4)
            {
                stats[0] = 1;
                stats[1] = -5;
                stats[2] = 5;
            }
            break;

        case 15: // '\017'
            stats = new int[4];
            stats[0] = Math.min(40, 5 * (priority - -1 - 1));
            stats[1] = -5;
            // Id 15 bounds the alignment level from above instead. Priority 2 gives range -5 to
            // -2, and priority 0 allows the full range.
            if(priority == 0)
                stats[2] = 5;
            else
                stats[2] = -(priority - -1 + 1 >> 1);
            // Equals computeWeaponPower for id 15, so priority 2 gives 18.
            stats[3] = 6 * (priority - -1);
            if(item.level == 4)
            {
                stats[0] = 1;
                stats[1] = -5;
                stats[2] = 5;
            }
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            // Ids 4 to 6 have no level requirement and a capped alignment level. Priority 0 allows
            // up to -1 and priority 2 up to -3.
            stats = new int[3];
            stats[1] = -5;
            stats[2] = -1 - priority;
            break;

        case 16: // '\020'
            stats = new int[5];
            stats[0] = Math.min(40, 5 * (priority - -1 - 1));
            if(priority == 0)
                stats[1] = -5;
            else
                stats[1] = priority - -1 + 1 >> 1;
            stats[2] = 5;
            // Same formula as computeArmorBonus for id 16, so priority 1 gives 16. stats[4] is ten
            // per grade, 20 at priority 1.
            stats[3] = 9 * (priority - -1) - 1 - (priority - -1 + 1 & 1);
            stats[4] = 10 * (priority - -1);
            if(item.level == 4)
            {
                stats[0] = 1;
                stats[1] = -5;
                stats[2] = 5;
            }
            break;

        case 17: // '\021'
            stats = new int[6];
            stats[0] = Math.min(40, 5 * (priority - -1 - 1));
            stats[1] = -5;
            stats[2] = 5;
            // Equals computeArmorBonus for id 17, so priority 2 gives 20. stats[4] is then 3,
            // which is also what getArmorDodge returns.
            stats[3] = (15 * (priority - -1) >> 1) - 2;
            stats[4] = priority - -1;
            // stats[5] is 1 only above priority 4; getArmorMoveBonus returns it.
            if(priority > 4)
                stats[5] = 1;
            if(item.level == 4)
            {
                stats[0] = 1;
                stats[1] = -5;
                stats[2] = 5;
            }
            break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            // Ids 9 to 12 allow alignment levels -3 to 3 with no level requirement. stats[3] is 8
            // times (priority + 2), so priority 0 gives 16 and 1 gives 24.
            stats = new int[4];
            stats[1] = -3;
            stats[2] = 3;
            stats[3] = (priority - -1 + 1 << 3);
            break;

        case 0: // '\0'
            stats = new int[4];
            stats[1] = -5;
            stats[2] = 5;
            // Id 0 at priorities 0 to 2 gives 100, 200 or 500 at any alignment level. Priority 3
            // gives 999 and caps the alignment level at -3. Higher priorities leave stats[3] at 0.
            if(priority == 0)
                stats[3] = 100;
            else
            if(priority == 1)
                stats[3] = 200;
            else
            if(priority == 2)
                stats[3] = 500;
            else
            if(priority == 3)
            {
                stats[2] = -3;
                stats[3] = 999;
            }
            break;

        case 1: // '\001'
            stats = new int[3];
            stats[1] = -5;
            stats[2] = 5;
            // Id 1 has a range only, and priority 2 caps it at -2.
            if(priority == 2)
                stats[2] = -2;
            break;

        case 2: // '\002'
            stats = new int[4];
            stats[1] = -5;
            stats[2] = 5;
            // Id 2 at priority 0 gives value 1. Priority 1 gives value 2 up to alignment level -1,
            // and priority 2 gives value 8 up to -2.
            if(priority == 0)
                stats[3] = 1;
            else
            if(priority == 1)
            {
                stats[2] = -1;
                stats[3] = 2;
            } else
            if(priority == 2)
            {
                stats[2] = -2;
                stats[3] = 8;
            }
            break;

        case 3: // '\003'
            stats = new int[3];
            stats[1] = -5;
            // Id 3 caps the alignment level at -2 for priority 0 and -3 for priority 1. Any other
            // priority leaves stats[2] at 0, so only alignment levels -5..0 pass.
            if(priority == 0)
                stats[2] = -2;
            else
            if(priority == 1)
                stats[2] = -3;
            break;

        case 7: // '\007'
            stats = new int[3];
            stats[1] = -5;
            // Ids 7 and 8 are unrestricted above priority 0. At priority 0 they cap the alignment
            // level at -4 and -5.
            if(priority > 0)
                stats[2] = 5;
            else
                stats[2] = -4;
            break;

        case 8: // '\b'
            stats = new int[3];
            stats[1] = -5;
            if(priority > 0)
                stats[2] = 5;
            else
                stats[2] = -5;
            break;
        }
        return stats;
    }

    public static String buildItemName(SlotEntry item)
    {
        // For a kind 0, id 14 entry with priority 2, rank 7 and level 1, the finished name is
        // itemNamePrefixes[1], then [18], then [6], then itemNames[14].
        String s = GameText.itemNames[item.id];
        // Each step prepends, so the finished name reads level word, rank word, priority word,
        // base name. A priority of -1 or below, such as -10, adds no priority word. Kind 0 and id
        // 16 take itemNamePrefixes from index 4, and id 17 from 38. Other kinds take attributeWords
        // from 4 up to priority 2, and attributeWords[20] above that.
        if(item.priority > -1)
            if(item.kind == 0 || item.id == 16)
                s = (new StringBuffer()).append(GameText.itemNamePrefixes[4 + item.priority]).append(s).toString();
            else
            if(item.id == 17)
                s = (new StringBuffer()).append(GameText.itemNamePrefixes[38 + item.priority]).append(s).toString();
            else
            if(item.priority <= 2)
                s = (new StringBuffer()).append(GameText.attributeWords[4 + item.priority]).append(s).toString();
            else
                s = (new StringBuffer()).append(GameText.attributeWords[20]).append(s).toString();
        // Kind 0 takes itemNamePrefixes 14 to 25 and kind 1 takes 26 to 37, one word for each rank
        // from 3 to 14, so rank 7 on kind 0 uses index 18. Other kinds and ranks get no rank word.
        if(item.rank > -20 && item.rank >= 3 && item.rank <= 14)
            if(item.kind == 0)
                s = (new StringBuffer()).append(GameText.itemNamePrefixes[14 + (item.rank - 3)]).append(s).toString();
            else
            if(item.kind == 1)
                s = (new StringBuffer()).append(GameText.itemNamePrefixes[26 + (item.rank - 3)]).append(s).toString();
        // Levels 0 to 3 index itemNamePrefixes directly, level 4 uses itemNamePrefixes[48], and any
        // other level adds nothing.
        if(item.level >= 0 && item.level <= 3)
            s = (new StringBuffer()).append(GameText.itemNamePrefixes[item.level]).append(s).toString();
        else
        if(item.level == 4)
            s = (new StringBuffer()).append(GameText.itemNamePrefixes[48]).append(s).toString();
        return s;
    }

    public static String describeEffect(SlotEntry item)
    {
        // ai keeps the computeStats result so the requirement block at the end can use it. Id 13
        // and the default case never call computeStats, so ai stays null and they get no
        // requirement text.
        int ai[] = null;
        String s;
        switch(item.id)
        {
        case 14: // '\016'
            ai = computeStats(item);
            // effectDescriptions[22] is followed by the signed stats[3], then the %n% marker and
            // effectDescriptions[24] with stats[4]. Id 14 at priority 2 shows +30 and +3.
            String s1 = ai[3] < 0 ? "-" : "+";
            s = (new StringBuffer()).append(GameText.effectDescriptions[22]).append(s1).append(Math.abs(ai[3])).append("%n%").toString();
            String s2 = ai[4] >= 0 ? "+" : "-";
            s = (new StringBuffer()).append(s).append(GameText.effectDescriptions[24]).append(s2).append(Math.abs(ai[4])).toString();
            // Level 4 names attributeWords[19] and level 5 names nothing. Every other level
            // indexes attributeWords directly, so it must be a valid index there.
            if(item.level == 4)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[27]).append(GameText.attributeWords[19]).toString();
            else
            if(item.level != 5)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[27]).append(GameText.attributeWords[item.level]).toString();
            // Rank 3..14 maps to stat group (rank - 3) / 3 and step (rank - 3) % 3. Rank 7 gives
            // group 1 and step 1, so computeRangeValue returns 100 and the text shows 10 with
            // effectDescriptions[15].
            if(item.rank >= 3 && item.rank != 15)
                s = (new StringBuffer()).append(s).append("%n%").append(Formatter.format(GameText.effectDescriptions[29], new String[] {
                    GameText.effectDescriptions[14 + (item.rank - 3) / 3], Integer.toString(computeRangeValue((byte)((item.rank - 3) / 3), (byte)((item.rank - 3) % 3)) / 10)
                })).toString();
            break;

        case 15: // '\017'
            ai = computeStats(item);
            String s3 = ai[3] < 0 ? "-" : "+";
            // Id 15 shows only stats[3]. Its four-element array has no stats[4] line.
            s = (new StringBuffer()).append(GameText.effectDescriptions[22]).append(s3).append(Math.abs(ai[3])).toString();
            if(item.level == 4)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[27]).append(GameText.attributeWords[19]).toString();
            else
            if(item.level != 5)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[27]).append(GameText.attributeWords[item.level]).toString();
            if(item.rank >= 3 && item.rank != 15)
                s = (new StringBuffer()).append(s).append("%n%").append(Formatter.format(GameText.effectDescriptions[29], new String[] {
                    GameText.effectDescriptions[14 + (item.rank - 3) / 3], Integer.toString(computeRangeValue((byte)((item.rank - 3) / 3), (byte)((item.rank - 3) % 3)) / 10)
                })).toString();
            break;

        case 16: // '\020'
            ai = computeStats(item);
            String s4 = ai[3] >= 0 ? "+" : "-";
            s = (new StringBuffer()).append(GameText.effectDescriptions[23]).append(s4).append(Math.abs(ai[3])).append("%n%").toString();
            String s5 = ai[4] >= 0 ? "+" : "-";
            s = (new StringBuffer()).append(s).append(GameText.statNames[2]).append(s5).append(Math.abs(ai[4])).toString();
            // The armor rank bonus is shown as (step + 1) squared: rank 3 shows +1, rank 4 shows
            // +4 and rank 5 shows +9. The same pattern repeats for ranks 6-8, 9-11 and 12-14 with
            // statNames 9, 3 and 7.
            if(item.rank >= 3 && item.rank != 15)
                if(item.rank <= 5)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[5]).append("+").append(((item.rank - 3) + 1) * ((item.rank - 3) + 1)).toString();
                else
                if(item.rank <= 8)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[9]).append("+").append(((item.rank - 6) + 1) * ((item.rank - 6) + 1)).toString();
                else
                if(item.rank <= 11)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[3]).append("+").append(((item.rank - 9) + 1) * ((item.rank - 9) + 1)).toString();
                else
                if(item.rank <= 14)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[7]).append("+").append(((item.rank - 12) + 1) * ((item.rank - 12) + 1)).toString();
            if(item.level == 4)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[28]).append(GameText.attributeWords[19]).toString();
            else
            if(item.level != 5)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[28]).append(GameText.attributeWords[item.level]).toString();
            break;

        case 17: // '\021'
            ai = computeStats(item);
            String s6 = ai[3] >= 0 ? "+" : "-";
            s = (new StringBuffer()).append(GameText.effectDescriptions[23]).append(s6).append(Math.abs(ai[3])).append("%n%").toString();
            String s7 = ai[4] >= 0 ? "+" : "-";
            s = (new StringBuffer()).append(s).append(GameText.effectDescriptions[25]).append(s7).append(ai[4]).toString();
            // This line appears only when stats[5] is 1, which computeStats sets above priority 4.
            if(ai[5] > 0)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[26]).append("+").append(ai[5]).toString();
            if(item.rank >= 3 && item.rank != 15)
                if(item.rank <= 5)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[5]).append("+").append(((item.rank - 3) + 1) * ((item.rank - 3) + 1)).toString();
                else
                if(item.rank <= 8)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[9]).append("+").append(((item.rank - 6) + 1) * ((item.rank - 6) + 1)).toString();
                else
                if(item.rank <= 11)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[3]).append("+").append(((item.rank - 9) + 1) * ((item.rank - 9) + 1)).toString();
                else
                if(item.rank <= 14)
                    s = (new StringBuffer()).append(s).append("%n%").append(GameText.statNames[7]).append("+").append(((item.rank - 12) + 1) * ((item.rank - 12) + 1)).toString();
            if(item.level == 4)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[28]).append(GameText.attributeWords[19]).toString();
            else
            if(item.level != 5)
                s = (new StringBuffer()).append(s).append("%n%").append(GameText.effectDescriptions[28]).append(GameText.attributeWords[item.level]).toString();
            break;

        case 0: // '\0'
            ai = computeStats(item);
            // Priorities 0 to 2 fill the template with stats[3], which is 100, 200 or 500.
            // Priority 3 and above use the fixed effectDescriptions[1].
            if(item.priority < 3)
                s = Formatter.format(GameText.effectDescriptions[0], new String[] {
                    Integer.toString(ai[3])
                });
            else
                s = GameText.effectDescriptions[1];
            break;

        case 13: // '\r'
            s = GameText.effectDescriptions[20];
            break;

        case 1: // '\001'
            ai = computeStats(item);
            // Id 1 reads group 4 directly and does not divide by 10, so priority 1 shows 60.
            s = Formatter.format(GameText.effectDescriptions[2], new String[] {
                Integer.toString(computeRangeValue((byte)4, item.priority))
            });
            break;

        case 2: // '\002'
            ai = computeStats(item);
            // Priorities 0 and 1 show stats[3], 1 or 2. Priority 2 and above use
            // effectDescriptions[4].
            if(item.priority < 2)
                s = Formatter.format(GameText.effectDescriptions[3], new String[] {
                    Integer.toString(ai[3])
                });
            else
                s = GameText.effectDescriptions[4];
            break;

        case 3: // '\003'
            ai = computeStats(item);
            // Group 5 is linear, so id 3 at priority 0 shows 10 and at priority 1 shows 20.
            s = Formatter.format(GameText.effectDescriptions[5], new String[] {
                Integer.toString(computeRangeValue((byte)5, item.priority) / 10)
            });
            break;

        case 7: // '\007'
            ai = computeStats(item);
            // Ids 7, 8, 4, 5 and 6 use the linear groups 10, 13, 8, 6 and 7, so each shows 10 per
            // grade; priority 2 shows 30.
            s = Formatter.format(GameText.effectDescriptions[10], new String[] {
                Integer.toString(computeRangeValue((byte)10, item.priority) / 10)
            });
            break;

        case 8: // '\b'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[13], new String[] {
                Integer.toString(computeRangeValue((byte)13, item.priority) / 10)
            });
            break;

        case 4: // '\004'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[6], new String[] {
                Integer.toString(computeRangeValue((byte)8, item.priority) / 10)
            });
            break;

        case 5: // '\005'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[7], new String[] {
                Integer.toString(computeRangeValue((byte)6, item.priority) / 10)
            });
            break;

        case 6: // '\006'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[8], new String[] {
                Integer.toString(computeRangeValue((byte)7, item.priority) / 10)
            });
            break;

        case 9: // '\t'
            ai = computeStats(item);
            // Ids 9 to 12 share effectDescriptions[18], filled with stats[3], a group name from
            // effectDescriptions[14..17] and the group's range value divided by 10. Id 9 at
            // priority 1 shows 24, effectDescriptions[14] and 14.
            s = Formatter.format(GameText.effectDescriptions[18], new String[] {
                Integer.toString(ai[3]), GameText.effectDescriptions[14], Integer.toString(computeRangeValue((byte)0, item.priority) / 10)
            });
            break;

        case 10: // '\n'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[18], new String[] {
                Integer.toString(ai[3]), GameText.effectDescriptions[15], Integer.toString(computeRangeValue((byte)1, item.priority) / 10)
            });
            break;

        case 11: // '\013'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[18], new String[] {
                Integer.toString(ai[3]), GameText.effectDescriptions[16], Integer.toString(computeRangeValue((byte)2, item.priority) / 10)
            });
            break;

        case 12: // '\f'
            ai = computeStats(item);
            s = Formatter.format(GameText.effectDescriptions[18], new String[] {
                Integer.toString(ai[3]), GameText.effectDescriptions[17], Integer.toString(computeRangeValue((byte)3, item.priority) / 10)
            });
            break;

        default:
            // Ids without a case (18-24) read their texts at effectDescriptions[30..36].
            s = GameText.effectDescriptions[item.id + 12];
            break;
        }
        int timeCost = computeCooldown(item);
        // timeCost 120 prints as 12. A value not divisible by 10, such as 45, prints as 4.5.
        if(timeCost > 0)
            if(timeCost % 10 == 0)
                s = (new StringBuffer()).append(s).append("%n%").append(Formatter.format(GameText.effectDescriptions[37], new String[] {
                    (new StringBuffer()).append(timeCost / 10).append("").toString()
                })).toString();
            else
                s = (new StringBuffer()).append(s).append("%n%").append(Formatter.format(GameText.effectDescriptions[37], new String[] {
                    (new StringBuffer()).append(timeCost / 10).append(".").append(timeCost % 10).toString()
                })).toString();
        // The requirement block appears only when computeStats gave stats and buildRequirementText
        // found something to say.
        String s8 = buildRequirementText(ai, false);
        // The requirement block is set off by attributeWords[10] on its own line.
        if(s8 != null)
            s = (new StringBuffer()).append(s).append("%n%").append(GameText.attributeWords[10]).append("%n%").append(s8).toString();
        return s;
    }

    /**
     * Turns a computeStats array into requirement text checked against slot 0. stats[0] is compared
     * with level[0] and stats[1]..stats[2] with the alignment level. Parts the player does not meet are
     * wrapped in "%c1%" and "%c%". flag picks "%p%" instead of "%n%" as the separator. Returns
     * null when ai is null or nothing applies.
     */
    public static String buildRequirementText(int stats[], boolean paragraphs)
    {
        String s = null;
        String rangeText = null;
        // The slot-0 alignment level decides whether the range text is wrapped as unmet.
        byte alignmentLevel = getAlignmentLevel(0);
        int i = 0;
        String separator;
        if(paragraphs)
            separator = "%p%";
        else
            separator = "%n%";
        if(stats != null)
        {
            // stats[0] of 0 means no level line. A requirement of 10 reads effectDescriptions[21],
            // then 10, then attributeWords[15]. Only the cap of 40 drops that suffix.
            if(stats[0] > 0)
            {
                String levelText;
                if(stats[0] == 40)
                    levelText = (new StringBuffer()).append(GameText.effectDescriptions[21]).append(stats[0]).toString();
                else
                    levelText = (new StringBuffer()).append(GameText.effectDescriptions[21]).append(stats[0]).append(GameText.attributeWords[15]).toString();
                if(GameState.level[0] < stats[0])
                    levelText = (new StringBuffer()).append("%c1%").append(levelText).append("%c%").toString();
                s = (new StringBuffer()).append(levelText).append(separator).toString();
            }
            // A 0..0 range is shown as the single word attributeWords[16]. It is marked unmet
            // whenever the alignment level is not exactly 0.
            if(stats[1] == 0 && stats[2] == 0)
            {
                if(s == null)
                    s = "";
                if(alignmentLevel >= stats[1] && alignmentLevel <= stats[2])
                    s = (new StringBuffer()).append(s).append(GameText.attributeWords[16]).append(separator).toString();
                else
                    s = (new StringBuffer()).append(s).append("%c1%").append(GameText.attributeWords[16]).append("%c%").append(separator).toString();
            } else
            {
                // Lower bound -5 adds nothing. A positive bound uses attributeWords[12] and a
                // negative bound attributeWords[11], each followed by [13] and the magnitude. A
                // lower bound of 0 uses attributeWords[16], and with an open upper side also [18]
                // and [12].
                if(stats[1] != -5)
                    if(stats[1] > 0)
                    {
                        if(stats[1] == 5)
                            rangeText = (new StringBuffer()).append(GameText.attributeWords[12]).append(GameText.attributeWords[13]).append(stats[1]).toString();
                        else
                            rangeText = (new StringBuffer()).append(GameText.attributeWords[12]).append(GameText.attributeWords[13]).append(stats[1]).append(GameText.attributeWords[15]).toString();
                    } else
                    if(stats[1] < 0)
                    {
                        if(stats[1] == -5)
                            rangeText = (new StringBuffer()).append(GameText.attributeWords[11]).append(GameText.attributeWords[13]).append(-stats[1]).toString();
                        else
                            rangeText = (new StringBuffer()).append(GameText.attributeWords[11]).append(GameText.attributeWords[13]).append(-stats[1]).append(GameText.attributeWords[14]).toString();
                    } else
                    if(stats[2] == 5)
                        rangeText = (new StringBuffer()).append(GameText.attributeWords[16]).append(GameText.attributeWords[18]).append(GameText.attributeWords[12]).toString();
                    else
                        rangeText = GameText.attributeWords[16];
                // The upper bound is described only when it is not 5. The joining word is
                // attributeWords[17] when both bounds have the same sign and [18] otherwise. For
                // id 15 at priority 2, range -5..-2, only the upper text [11][13]2[15] is
                // produced. Id 14 at priority 2, range 2..5, gets only the lower text
                // [12][13]2[15].
                if(stats[2] != 5)
                {
                    String s4;
                    if(rangeText == null)
                        s4 = "";
                    else
                    if(stats[1] * stats[2] > 0)
                        s4 = (new StringBuffer()).append(rangeText).append(GameText.attributeWords[17]).toString();
                    else
                        s4 = (new StringBuffer()).append(rangeText).append(GameText.attributeWords[18]).toString();
                    if(stats[2] > 0)
                    {
                        if(stats[2] == 5)
                            rangeText = (new StringBuffer()).append(s4).append(GameText.attributeWords[12]).append(GameText.attributeWords[13]).append(stats[2]).toString();
                        else
                            rangeText = (new StringBuffer()).append(s4).append(GameText.attributeWords[12]).append(GameText.attributeWords[13]).append(stats[2]).append(GameText.attributeWords[14]).toString();
                    } else
                    if(stats[2] < 0)
                    {
                        if(stats[2] == -5)
                            rangeText = (new StringBuffer()).append(s4).append(GameText.attributeWords[11]).append(GameText.attributeWords[13]).append(-stats[2]).toString();
                        else
                            rangeText = (new StringBuffer()).append(s4).append(GameText.attributeWords[11]).append(GameText.attributeWords[13]).append(-stats[2]).append(GameText.attributeWords[15]).toString();
                    } else
                    if(stats[1] == -5)
                        rangeText = (new StringBuffer()).append(GameText.attributeWords[16]).append(GameText.attributeWords[18]).append(GameText.attributeWords[11]).toString();
                    else
                        rangeText = GameText.attributeWords[16];
                }
                // rangeText stays null only for the full -5..5 range, so unrestricted items add no
                // range line. When stats[0] is also 0, the method returns null.
                if(rangeText != null)
                {
                    if(s == null)
                        s = "";
                    if(alignmentLevel >= stats[1] && alignmentLevel <= stats[2])
                        s = (new StringBuffer()).append(s).append(rangeText).append(separator).toString();
                    else
                        s = (new StringBuffer()).append(s).append("%c1%").append(rangeText).append("%c%").append(separator).toString();
                }
            }
        }
        return s;
    }

    public static String buildDetailText(int unitId)
    {
        // unitId must be 50 or above, because questDialogue is indexed from unit 50.
        String s = GameText.questDialogue[unitId - 50];
        if(UnitTable.units[unitId].prerequisites != null)
        {
            s = (new StringBuffer()).append(s).append("%n%\u9700\u8981:").toString();
            // Prerequisites are listed last to first, each followed by held/required.
            for(int j = UnitTable.units[unitId].prerequisites.length - 1; j >= 0; j--)
            {
                s = (new StringBuffer()).append(s).append("%n%").append(buildItemName(UnitTable.units[unitId].prerequisites[j])).append("  ").toString();
                int held = 0;
                if(GameState.entries != null)
                {
                    // Scans entries from the end and stops at the first one that SlotEntry.compare
                    // reports equal. held is capped at the required count, so 7 held of 5 needed
                    // reads 5/5, and no match reads 0/5.
                    for(int l = GameState.entries.length - 1; l >= 0; l--)
                    {
                        if(SlotEntry.compare(GameState.entries[l], UnitTable.units[unitId].prerequisites[j]) != 0)
                            continue;
                        held = Math.min(GameState.entries[l].count, UnitTable.units[unitId].prerequisites[j].count);
                        break;
                    }

                }
                s = (new StringBuffer()).append(s).append(held).append("/").append(UnitTable.units[unitId].prerequisites[j].count).toString();
            }

        }
        // The reward header appears when there is money, exp or a rewardMode other than 0.
        if(UnitTable.units[unitId].moneyReward > 0 || UnitTable.units[unitId].expReward > 0 || UnitTable.units[unitId].rewardMode != 0)
            s = (new StringBuffer()).append(s).append("%n%%n%").append(GameText.uiLabels[17]).toString();
        if(UnitTable.units[unitId].moneyReward > 0)
            s = (new StringBuffer()).append(s).append("%n%").append(GameText.uiLabels[11]).append("    ").append(UnitTable.units[unitId].moneyReward).toString();
        if(UnitTable.units[unitId].expReward > 0)
            s = (new StringBuffer()).append(s).append("%n%").append(GameText.uiLabels[12]).append("    ").append(UnitTable.units[unitId].expReward).toString();
        // Units with rewardMode 0 stop here, without the rewardItems list.
        if(UnitTable.units[unitId].rewardMode == 0)
            return s;
        s = (new StringBuffer()).append(s).append("%n%").append(GameText.uiLabels[13]).toString();
        // rewardMode 2 adds uiLabels[14] under the item header. rewardItems must be non-null
        // whenever rewardMode is not 0.
        if(UnitTable.units[unitId].rewardMode == 2)
            s = (new StringBuffer()).append(s).append("%n%").append(GameText.uiLabels[14]).toString();
        // Reward items are also listed in reverse. Each shows its built name, a separator
        // character and its count.
        for(int i1 = UnitTable.units[unitId].rewardItems.length - 1; i1 >= 0; i1--)
            s = (new StringBuffer()).append(s).append("%n%").append(buildItemName(UnitTable.units[unitId].rewardItems[i1])).append("\u00D7").append(UnitTable.units[unitId].rewardItems[i1].count).toString();

        return s;
    }

    public static byte getWeaponRank(Sprite2 sprite)
    {
        // Only sprite 0 reads the linked weapon's rank. Every other sprite gets 0.
        if(sprite.spriteId == 0)
            return GameState.entries[GameState.slotLinks[0]].rank;
        else
            return 0;
    }

    public static byte getSpecialValue(short spriteId)
    {
        // Kinds 120, 117 and 119 give 10. Every other kind gives 0.
        switch(spriteId)
        {
        case 120: // 'x'
            return 10;

        case 117: // 'u'
            return 10;

        case 119: // 'w'
            return 10;
        }
        return 0;
    }

    public static int computeEffectChance(Sprite2 sprite)
    {
        // Only sprite 0 with a weapon rank of at least 3 and not 15 gets a chance. rank - 1 + 1 is
        // just rank, so rank 7 gives 70 for id 15 and 35 for any other weapon.
        if(sprite.spriteId == 0 && GameState.entries[GameState.slotLinks[0]].rank >= 3 && GameState.entries[GameState.slotLinks[0]].rank != 15)
            if(GameState.entries[GameState.slotLinks[0]].id == 15)
                return 10 * (GameState.entries[GameState.slotLinks[0]].rank - 1 + 1);
            else
                return 5 * (GameState.entries[GameState.slotLinks[0]].rank - 1 + 1);
        return 0;
    }

    /**
     * group is the stat group and step the step. Groups 5 to 13 scale linearly, so (6, 2) gives
     * 300. An unknown group gives -1.
     */
    public static short computeRangeValue(byte group, byte step)
    {
        // Groups 0 to 4 have hand-set values for steps 0 to 2. Group 0 gives 80, 140, 200. Groups
        // 1 and 3 give 50, 100, 150. Group 2 gives 20, 60, 120, and group 4 gives 40, 60, 100.
        switch(group)
        {
        case 1: // '\001'
        case 3: // '\003'
            if(step == 0)
                return 50;
            if(step == 1)
                return 100;
            if(step == 2)
                return 150;

        case 2: // '\002'
            if(step == 0)
                return 20;
            if(step == 1)
                return 60;
            if(step == 2)
                return 120;

        case 0: // '\0'
            if(step == 0)
                return 80;
            if(step == 1)
                return 140;
            if(step == 2)
                return 200;

        case 4: // '\004'
            if(step == 0)
                return 40;
            if(step == 1)
                return 60;
            if(step == 2)
                return 100;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
            return (short)(100 * (step - -1));
        }
        return -1;
    }

    public static boolean isAvailable(SlotEntry item)
    {
        // A nonzero settingsBytes[3] accepts every item before any other check.
        if(GameCanvas.settingsBytes[3] != 0)
            return true;
        byte alignmentLevel = getAlignmentLevel(0);
        // A null item, or an id for which computeStats returns null, counts as usable.
        if(item == null)
            return true;
        int stats[] = computeStats(item);
        if(stats == null)
            return true;
        // Id 14 at priority 2 needs a player unitLevel of 10 or more and an alignment level from 2 to 5.
        if(GameState.player.unitLevel < stats[0])
            return false;
        // Both range ends are inclusive. Id 15 at priority 2 accepts alignment levels -5 to -2.
        return alignmentLevel >= stats[1] && alignmentLevel <= stats[2];
    }

    public static int getArmorMoveBonus()
    {
        // Only id 17 armor has a sixth stat. Any other armor, or none, returns 0 without calling
        // computeStats, which keeps index 5 inside the six-element array. Priority 5 returns 1 and
        // priority 4 returns 0.
        if(GameState.slotLinks[1] == -1 || GameState.entries[GameState.slotLinks[1]].id != 17)
        {
            return 0;
        } else
        {
            return computeStats(GameState.entries[GameState.slotLinks[1]])[5];
        }
    }

    public static byte getArmorDodge(byte slot)
    {
        byte bonus = 0;
        if(GameState.slotLinks[1] != -1)
        {
            // Id 17 armor gives its grade, priority + 1, equal to its stats[4] from computeStats.
            // Priority 2 gives 3.
            byte grade = (byte)(GameState.entries[GameState.slotLinks[1]].priority + 1);
            switch(GameState.entries[GameState.slotLinks[1]].id)
            {
            case 17: // '\021'
                bonus = grade;
                break;
            }
        }
        return bonus;
    }

    public static byte getWeaponCritical(byte slot)
    {
        byte bonus = 0;
        if(GameState.slotLinks[0] != -1)
        {
            // An id 14 weapon gives priority + 1, equal to its stats[4]. Other weapons give 0.
            byte grade = (byte)(GameState.entries[GameState.slotLinks[0]].priority + 1);
            switch(GameState.entries[GameState.slotLinks[0]].id)
            {
            case 14: // '\016'
                bonus = grade;
                break;
            }
        }
        return bonus;
    }

    public static int colorFromTag(String s)
    {
        // Tests run in order and the first substring found wins, so "0601" matches "01" before
        // "06" is tried. A string with none of the four returns 0. s must be non-null.
        if(s.indexOf("0000") > -1)
            return 0x5B4A49;
        if(s.indexOf("01") > -1)
            return 0x468D2F;
        if(s.indexOf("06") > -1)
            return 0xffffff;
        return s.indexOf("07") <= -1 ? 0 : 0x141540;
    }

    public static byte getTerrainType(byte mapId)
    {
        // Ranges are tested in order: 7-16 give 5, 2-4 give 4, 17-22 give 3, 29 and 52-55 give 2,
        // 34-38 give 1 and 39-51 give 0. Anything else, such as 23 or 30, gives -1.
        if(mapId >= 7 && mapId <= 16)
            return 5;
        if(mapId == 2 || mapId == 3 || mapId == 4)
            return 4;
        if(mapId >= 17 && mapId <= 22)
            return 3;
        if(mapId == 29 || mapId >= 52 && mapId <= 55)
            return 2;
        if(mapId >= 34 && mapId <= 38)
            return 1;
        return (byte)(mapId < 39 || mapId > 51 ? -1 : 0);
    }

    public static byte getCategory(byte stage)
    {
        int category = -1;
        // Stages 7 to 11 give 0 and stage 56 gives 2. Every other stage gives -1, and 1 is never
        // returned.
        if(stage >= 7 && stage <= 11)
            category = 0;
        else
        if(stage == 56)
            category = 2;
        return (byte)category;
    }

    public static boolean isEnabledFor(byte stage, short spriteId)
    {
        // 13 and 22 accept only spriteId 1, 55 accepts only 2, and everything else is false.
        switch(stage)
        {
        case 13: // '\r'
        case 22: // '\026'
            if(spriteId == 1)
                return true;
            else
                return false;

        case 55: // '7'
            if(spriteId == 2)
                return true;
            else
                return false;
        }
        return false;
    }

    public static String getProgressName()
    {
        // Checks run from the latest step backward and the first match wins, so once a later unit
        // is maxed, the earlier texts no longer show. Some texts serve several steps:
        // questScript[9] is used for three and questScript[15] for two.
        if(UnitTable.units[22].status == UnitTable.STATE_MAXED)
            return GameText.questScript[18];
        if(UnitTable.units[19].status == UnitTable.STATE_MAXED && UnitTable.units[22].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[23];
        if(UnitTable.units[17].status == UnitTable.STATE_MAXED && UnitTable.units[19].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[22];
        // Within this step the text advances as units 69 and then 70 become maxed.
        if(UnitTable.units[47].status == UnitTable.STATE_MAXED && UnitTable.units[17].status == UnitTable.STATE_AVAILABLE)
        {
            if(UnitTable.units[69].status != UnitTable.STATE_MAXED)
                return GameText.questScript[19];
            if(UnitTable.units[70].status != UnitTable.STATE_MAXED)
                return GameText.questScript[20];
            else
                return GameText.questScript[21];
        }
        if(UnitTable.units[45].status == UnitTable.STATE_MAXED && UnitTable.units[46].status == UnitTable.STATE_AVAILABLE)
        {
            if(UnitTable.units[72].status != UnitTable.STATE_MAXED)
                return GameText.questScript[17];
            else
                return GameText.questScript[15];
        }
        if(UnitTable.units[44].status == UnitTable.STATE_MAXED && UnitTable.units[45].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[16];
        if(UnitTable.units[16].status == UnitTable.STATE_MAXED && UnitTable.units[44].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[15];
        if(UnitTable.units[15].status == UnitTable.STATE_MAXED && UnitTable.units[16].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[14];
        if(UnitTable.units[14].status == UnitTable.STATE_MAXED && UnitTable.units[15].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[13];
        if(UnitTable.units[13].status == UnitTable.STATE_MAXED && UnitTable.units[14].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[9];
        if(UnitTable.units[12].status == UnitTable.STATE_MAXED && UnitTable.units[13].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[12];
        if(UnitTable.units[11].status == UnitTable.STATE_MAXED && UnitTable.units[12].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[9];
        // unitFlags[16] picks between two texts for the same step. getDialoguePage checks the same
        // flag on map 19.
        if(UnitTable.units[10].status == UnitTable.STATE_MAXED && UnitTable.units[11].status == UnitTable.STATE_AVAILABLE)
        {
            if(UnitTable.unitFlags[16] == 0)
                return GameText.questScript[10];
            else
                return GameText.questScript[11];
        }
        if(UnitTable.units[9].status == UnitTable.STATE_MAXED && UnitTable.units[10].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[9];
        if(UnitTable.units[7].status == UnitTable.STATE_MAXED && UnitTable.units[8].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[8];
        if(UnitTable.units[5].status == UnitTable.STATE_MAXED && UnitTable.units[6].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[7];
        if(UnitTable.units[49].status == UnitTable.STATE_MAXED && UnitTable.units[5].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[6];
        if(UnitTable.units[4].status == UnitTable.STATE_MAXED && UnitTable.units[49].status == UnitTable.STATE_AVAILABLE)
            return GameText.questScript[5];
        // The first step moves through texts 1 to 4 as units 50, 51 and 52 are maxed in turn.
        if(UnitTable.units[3].status == UnitTable.STATE_MAXED && UnitTable.units[4].status == UnitTable.STATE_AVAILABLE)
        {
            if(UnitTable.units[50].status != UnitTable.STATE_MAXED)
                return GameText.questScript[1];
            if(UnitTable.units[51].status != UnitTable.STATE_MAXED)
                return GameText.questScript[2];
            if(UnitTable.units[52].status != UnitTable.STATE_MAXED)
                return GameText.questScript[3];
            else
                return GameText.questScript[4];
        } else
        {
            // Fallback when no step matched, including any state where unit 3 is not maxed.
            return GameText.questScript[0];
        }
    }

    public static SlotEntry getScriptItem(int mapId, int scriptArg)
    {
        // Returns a newly built SlotEntry for a map and script argument, or null when the pair has
        // no item.
        switch(mapId)
        {
        case 4: // '\004'
            switch(scriptArg)
            {
            case 2: // '\002'
                return new SlotEntry((short)13, (byte)-10, (byte)-20, (byte)-10, 1);
            }
            break;

        case 14: // '\016'
            switch(scriptArg)
            {
            case 4: // '\004'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)1, 1);
            }
            break;

        case 15: // '\017'
            switch(scriptArg)
            {
            case 7: // '\007'
                return new SlotEntry((short)19, (byte)-10, (byte)-20, (byte)-10, 1);
            }
            break;

        case 17: // '\021'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)1, 1);
            }
            break;

        case 18: // '\022'
            switch(scriptArg)
            {
            case 1: // '\001'
                // The id depends on the slot-0 alignment level, and the second argument is a fresh
                // random 0..3 on each call.
                if(getAlignmentLevel((byte)0) > 0)
                    return new SlotEntry((short)14, (byte)UiDraw.randomBelow(4), (byte)15, (byte)2, 1);
                else
                    return new SlotEntry((short)15, (byte)UiDraw.randomBelow(4), (byte)15, (byte)2, 1);
            }
            break;

        case 19: // '\023'
            switch(scriptArg)
            {
            case 5: // '\005'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)1, 1);
            }
            break;

        case 21: // '\025'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)1, 1);

            case 6: // '\006'
                return new SlotEntry((short)18, (byte)-10, (byte)-20, (byte)-10, 1);
            }
            break;

        case 22: // '\026'
            switch(scriptArg)
            {
            case 15: // '\017'
                // Same choice as map 18 but between ids 16 and 17. An alignment level of 0 or
                // below picks 17.
                if(getAlignmentLevel((byte)0) > 0)
                    return new SlotEntry((short)16, (byte)UiDraw.randomBelow(4), (byte)15, (byte)2, 1);
                else
                    return new SlotEntry((short)17, (byte)UiDraw.randomBelow(4), (byte)15, (byte)2, 1);

            case 16: // '\020'
                return new SlotEntry((short)19, (byte)-10, (byte)-20, (byte)-10, 1);
            }
            break;

        case 29: // '\035'
            // Map 29 ignores scriptArg and returns id 23 for any value.
            return new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1);

        case 36: // '$'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)2, 1);
            }
            break;

        case 40: // '('
            switch(scriptArg)
            {
            case 1: // '\001'
                // Maps 40 and 42 return the same entry with a last argument of 3. Maps 39 and 46
                // use id 2 with 5, and map 38 uses id 2 with 3.
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)2, 3);
            }
            break;

        case 42: // '*'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)0, (byte)-10, (byte)-20, (byte)2, 3);
            }
            break;

        case 39: // '\''
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)2, (byte)-10, (byte)-20, (byte)2, 5);
            }
            break;

        case 46: // '.'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)2, (byte)-10, (byte)-20, (byte)2, 5);
            }
            break;

        case 38: // '&'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)2, (byte)-10, (byte)-20, (byte)2, 3);
            }
            break;

        case 51: // '3'
            switch(scriptArg)
            {
            case 1: // '\001'
                return new SlotEntry((short)7, (byte)-10, (byte)-20, (byte)1, 1);
            }
            break;

        case 55: // '7'
            switch(scriptArg)
            {
            case 2: // '\002'
                // Script arguments 2 and 4 on map 55 give identical entries.
                return new SlotEntry((short)8, (byte)-10, (byte)-20, (byte)1, 1);

            case 4: // '\004'
                return new SlotEntry((short)8, (byte)-10, (byte)-20, (byte)1, 1);
            }
            break;
        }
        // Any unmatched pair returns null, including a known map with another scriptArg.
        return null;
    }
}
