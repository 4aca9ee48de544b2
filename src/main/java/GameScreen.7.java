/**
 * Screen logic for actor movement and wandering, script commands, damage, and bookkeeping for
 * units 50–73 held in GameState.slotIndex.
 */
public class GameScreen
{
    GameCanvas canvas;
    World world;
    protected int nextState;
    public static int caseCount;
    // 当前关卡编号。
    public static byte stage;
    public static byte dialogIndex;

    private int counter;
    private int page;
    private int phase;
    public int[] choices;
    public int selectedIndex;
    public short delay;
    public int frame2;
    public int shake;
    public static byte cursor2;
    public String message;
    public static boolean actionPending;
    // 倒计时，归零时对 focusSlot 调用 startAction。
    public int pulse;
    // 正在计时的单位编号，-1 表示没有。
    public int focusSlot;
    public byte phaseType;
    public int backColor;

    public int fadeAlpha;
    public static int frame;

    private int counter2;
    private boolean clickLock;
    // 130 号单位血量已越过的阈值阶段。
    private byte flashMode;
    /**
     * Probes one pixel beyond the radius in the facing direction (0 toward smaller y, 1 larger x,
     * 2 larger y, 3 smaller x) and returns canMove's answer for that point. Any other direction
     * gives false. A linked actor probes its linked entry's point instead.
     */
    public boolean isBlocked(int actorIndex) {
        if (world.actors[actorIndex].linkIndex == -1) {
            switch (this.world.actors[actorIndex].dir) {
            case 0:return canMove(actorIndex, this.world.actors[actorIndex].x, this.world.actors[actorIndex].y - this.world.actors[actorIndex].radius - 1, this.world.actors[actorIndex].radius);
            case 1:return canMove(actorIndex, this.world.actors[actorIndex].x + this.world.actors[actorIndex].radius + 1, this.world.actors[actorIndex].y, this.world.actors[actorIndex].radius);
            case 2:return canMove(actorIndex, this.world.actors[actorIndex].x, this.world.actors[actorIndex].y + this.world.actors[actorIndex].radius + 1, this.world.actors[actorIndex].radius);
            case 3:return canMove(actorIndex, this.world.actors[actorIndex].x - this.world.actors[actorIndex].radius - 1, this.world.actors[actorIndex].y, this.world.actors[actorIndex].radius);
            }
            return false;
        } else {
            return canMove(actorIndex, this.world.entries[this.world.actors[actorIndex].linkIndex].entryX, this.world.entries[this.world.actors[actorIndex].linkIndex].entryY, this.world.actors[actorIndex].radius);
        }
    }

    /**
     * Only behaviours 2 and 3 do anything here. Wandering falls back to behaviour 2 with a 1 in
     * 100 chance per call.
     */
    public void updateUnit(int actorIndex) {
        if (this.world.actors[actorIndex].behavior == 2) {
            // 以小概率转入游荡状态。
            if (UiDraw.randomBelow(10) == 0) {
                setPhase(actorIndex, (byte)3);
            }
        } 
        if (this.world.actors[actorIndex].behavior == 3) {
            // 游荡：离出生点太远时返回，并随机改变方向。
            if (this.world.actors[actorIndex].returning) {
                if (!this.world.actors[actorIndex].arrived) {
                    canMove(actorIndex, this.world.actors[actorIndex].homeX, this.world.actors[actorIndex].homeY, this.world.actors[actorIndex].radius);
                    return;
                }
                
                this.world.actors[actorIndex].arrived = false;
                this.world.actors[actorIndex].returning = false;
            }
            
            int newDir;
            // The period is 18 to 21 ticks, set by the low two bits of the index, so neighbouring
            // actors turn on different ticks. Actor 5 checks every 19 ticks, then turns with a 1
            // in 3 chance.
            if ((GameCanvas.tickCount % (18 + (actorIndex & 3))) == 0 && UiDraw.randomBelow(3) == 0) {
                // Redraw until the direction differs from the current one, so a turn always
                // changes heading.
                for (;;) {
                    newDir = UiDraw.randomBelow(4);
                    if (newDir != this.world.actors[actorIndex].dir) {
                        break;
                    }
                }
                this.world.actors[actorIndex].dir = (byte)newDir;
                setPhase(actorIndex, this.world.actors[actorIndex].behavior);
            }
            
            // Pick a new heading whenever the probe ahead reports false.
            if (!isBlocked(actorIndex)) {
                for (;;) {
                    newDir = UiDraw.randomBelow(4);
                    if (newDir != this.world.actors[actorIndex].dir) {
                        break;
                    }
                }
                this.world.actors[actorIndex].dir = (byte)newDir;
                setPhase(actorIndex, this.world.actors[actorIndex].behavior);
            }
            
            // Each axis is checked in both directions, so leaving a square of half-width
            // wanderRange around home flags a return. The return itself starts on the next call.
            if ((this.world.actors[actorIndex].x - this.world.actors[actorIndex].homeX) > this.world.actors[actorIndex].wanderRange
                || (this.world.actors[actorIndex].homeX - this.world.actors[actorIndex].x) > this.world.actors[actorIndex].wanderRange
                || (this.world.actors[actorIndex].y - this.world.actors[actorIndex].homeY) > this.world.actors[actorIndex].wanderRange
                || (this.world.actors[actorIndex].homeY - this.world.actors[actorIndex].y) > this.world.actors[actorIndex].wanderRange) {
                this.world.actors[actorIndex].returning = true;
            }
            
            if (UiDraw.randomBelow(100) == 0) {
                setPhase(actorIndex, (byte)2);
            }
        }
    }

    public boolean matchesSlot(int unitType, int key) {
        int unit;
        if (unitType == 7) {
            if (key == 7) {
                return true; 
            }
            return false;
        }
        // unitType packs a two-bit key in bits 0–1, a flag in bit 2 that also needs actionPending,
        // and the unit index from bit 3 up. For example, 46 gives key 2, flag set, unit 5. The
        // value 7 is reserved and matches only key 7.
        if ((unitType & 3) != key) {
            return false;
        }
        if ((unitType & 4) == 4) {
            // The active actor is put in phase 2 here even when the unit turns out not to be in
            // state 4.
            if (actionPending) {
                setPhase(this.world.activeIndex, (byte)2);
                unit = unitType >>> 3;
                if (UnitTable.units[unit].state == 4) {
                    return true; 
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            unit = unitType >>> 3;
            if (UnitTable.units[unit].state == 4) {
                return true; 
            }
        }
        return false;
    }

    /**
     * A target of -1 means the calling actor. A non-negative target is searched from the end, so
     * the highest index with that id wins. An unmatched id, or any other negative target, falls
     * back to rowIndex, which is -1 when called from applyDamage.
     */
    public int findLinkedUnit(Cell c, int rowIndex, int actorIndex) {
        if (c.target == -1) {
            return actorIndex;
        } else if (c.target >= 0) {
            int i = this.world.actorCount - 1;
            while (i >= 0) {
                if (this.world.actors[i].id == c.target) {
                   return i; 
                }
                i--;
            }
        }
        return rowIndex;
    }

    /**
     * Runs one script cell. Negative ops are commands, and positive ops mark units as state 4.
     */
    public void moveTo(Cell c, int rowIndex, int actorIndex) {
        int i;
        switch (c.op) {
        case -32:resetView(c.arg);
            break;
        case -27:refreshAvailability();
            break;
        case -35:
            if (GameCanvas.settingsBytes[2] == 0) {
                this.message = GameText.shopItemDescriptions[6];
                this.nextState = 47;
                this.frame2 = 83;
                c.next = -1;
            }
            break;
        // Loop counter: each pass increments unitFlags[target] while it is below arg. Once it
        // reaches arg, the counter resets to 0 and c.next is set to loopStart + 1. With arg 3,
        // three passes count 1, 2, 3 and the fourth jumps.
        case -34:
            if (UnitTable.unitFlags[c.target] < c.arg) {
                UnitTable.unitFlags[c.target]++;
                break;
            } else {
                c.next = (short)(c.loopStart + 1);
                UnitTable.unitFlags[c.target] = 0;
                break;
            }
        case -24:
            GameState.addEntry(new Entry((short)c.arg, (byte)-10, (byte)-20, (byte)-10, 1), 1);
            break;
        case -23:
            setPhase(this.world.activeIndex, (byte)2);
            Entry e = UnitData.findUpgrade(dialogIndex, c.arg);
            GameState.addEntry(e);
            addMessage(new StringBuffer().append(GameText.statusMessages[0]).append(UnitData.describeUnit(e)).append("\u00d7").append(e.count).toString());
            break;
        case -22:
            // Every actor with this id is moved, not just the first. If no entry matches arg, the
            // actor stays put, but the view is still recentred when it is the active one.
            for (i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == c.target) {
                    for (int j = this.world.slotCount - 1; j >= 0; j--) {
                        if (c.arg == this.world.entries[j].entryId) {
                            this.world.actors[i].x = this.world.entries[j].entryX;
                            this.world.actors[i].y = this.world.entries[j].entryY;
                            break;
                        }
                    }
                    if (i == this.world.activeIndex) {
                        this.world.emptyNode.centerOn(i);
                        endLevel();
                    }
                }
            }
            break;
        case -17:
            UnitTable.unitFlags[c.arg] = 1;
            break;
        case -5:
            this.nextState = 41;
            break;
        case -4:
            this.nextState = 46;
            break;
        case -3:
            stage = (byte)c.arg;
            caseCount = c.target;
            this.nextState = 40;
            break;
        case -18:
            if (c.target == -1) {
                this.delay = this.world.actors[actorIndex].id;
            } else {
                this.delay = c.target;
            }
            
            this.selectedIndex = actorIndex;
            frame = UnitData.mapSubtype(stage, this.delay);
            // When choices[0] is 1, the variant dialog opens. Otherwise the active actor drops to
            // phase 2, a wandering target also stops, and a type-0 active actor opens state 48.
            this.choices = UnitData.collectAvailableOptions(dialogIndex, this.delay);
            
            if (this.choices[0] == 1) {
                this.page = UnitData.mapVariant(dialogIndex, this.delay);
                
                // A negative variant leaves the state unchanged, though the status update below
                // still runs.
                if (this.page <= -1) {
                    break;
                }
                
                this.phase = -1;
                this.nextState = 45;
                setPhase(this.world.activeIndex, (byte)2);
            } else {
                setPhase(this.world.activeIndex, (byte)2);

                if (this.world.actors[this.selectedIndex].behavior == 3) {
                    setPhase(this.selectedIndex, (byte)2);
                }

                if (this.world.actors[this.world.activeIndex].typeId == 0) {
                    this.nextState = 48;
                }
            }
            break;
        case -10:
            this.message = GameText.helpPages[c.arg];
            this.nextState = 47;
            break;
        case -9:
            addMessage(GameText.statusMessages[c.arg]);
            break;
        case -8:
            this.page = c.arg;
            this.phase = EventQueue.getCurrent();
            this.nextState = 45;
            break;
        case -7:
            EventQueue.setTimer(c.arg);
            break;
        case -6:
            EventQueue.activate(c.arg);
            break;
        case -16:
            for (i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == c.target) {
                    this.world.actors[i].dir = (byte)c.arg;
                    setPhase(i, this.world.actors[i].behavior);
                    break;
                }
            }
            break;
        case -15:
            // A type-94 actor in behaviour 2 ignores a request for phase 3 and returns before the
            // status update.
            if (this.world.actors[actorIndex].typeId == 94 && c.arg == 3 && this.world.actors[actorIndex].behavior == 2) {
                return;
            } else {
                setPhase(actorIndex, (byte)c.arg);
                break;
            }
        case -13:
            for (i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == c.target) {
                    this.world.emptyNode.centerOn(i);
                    endLevel();
                    break;
                }
            }
            break;
        case -19:
            // Toggles between fade types 1 and 2 with opposite alpha steps. Any other phaseType
            // ignores the command.
            if (this.phaseType == 1) {
                this.phaseType = 2;
                this.fadeAlpha = 7;
                this.backColor = c.arg;
                EventQueue.setTimer(8);
            } else if (this.phaseType == 2) {
                this.phaseType = 1;
                this.fadeAlpha = -7;
                this.backColor = c.arg;
                EventQueue.setTimer(8);
            }
            break;

        case -2:
            this.nextState = 43;
            break;
        case -14:
            for (i = this.world.slotCount - 1; i >= 0; i--) {
                if (c.arg == this.world.entries[i].entryId) {
                    this.world.actors[actorIndex].linkIndex = (short)i;
                    if (this.world.actors[actorIndex].kind <= 3) {
                        setPhase(actorIndex, (byte)3);
                    }
                    break;
                }
            }
            break;
        case -12:
            this.shake = 5;
            EventQueue.setTimer(this.shake);
            break;
        case -1:
            return;
        case -11:
            // The previous player is closed and dropped before a new one is made. soundState
            // becomes 2 only if playback starts.
            if (GameCanvas.sound != null) {
                GameCanvas.sound.close();
                GameCanvas.sound = null;
            }
        
            System.gc();
            GameCanvas.sound = new MidiPlayer();
        
            if (GameCanvas.sound.play(1, c.arg)) {
                GameCanvas.soundState = 2;
            }
            break;
        default:
            // Positive ops 1 to 73 mark that unit as state 4. Other unknown ops do nothing.
            if (c.op > 0 && c.op < 74) {
                UnitTable.units[c.op].state = 4;
            }
        }
        // Status 1 becomes 2 and 3 becomes 0 after a command runs. The early returns for op -1 and
        // the guarded -15 case leave status unchanged.
        if (c.status == 1) {
            c.status = 2;
        } else if (c.status == 3) {
            c.status = 0;
        }
    }

    public void applyDamage(int actorIndex, int delta, int rank) {
        // Actors at 0 hp are ignored, so the death branch below runs at most once per actor life.
        if (this.world.actors[actorIndex].hp <= 0) {
            return;
        }

        if (actorIndex == this.world.activeIndex) {
            // Health is clamped to 0..maxHp. For a type-0 active actor it is also mirrored into
            // GameState.lastTick[0].
            this.world.actors[actorIndex].hp = Math.max(0, Math.min(this.world.actors[actorIndex].maxHp, this.world.actors[actorIndex].hp + delta));
            if (this.world.actors[actorIndex].typeId == 0) {
                GameState.lastTick[0] = this.world.actors[actorIndex].hp;
            }
        } else {
            this.world.actors[actorIndex].hp = Math.max(0, Math.min(this.world.actors[actorIndex].maxHp, this.world.actors[actorIndex].hp + delta));
        }

        // A positive delta heals and stops after the clamp.
        if (delta <= 0) {
            if (this.world.actors[actorIndex].hp > 0) {
                if (!this.world.actors[actorIndex].hitFlag) {
                    this.world.actors[actorIndex].hitFlag = true;
                }

                if (this.world.actors[actorIndex].typeId == 130) {
                    // At most one stage advances per hit, so a single hit from 160 to 40 moves
                    // flashMode from 0 to 1 only. flashMode belongs to this screen, not to the
                    // actor, so every type-130 actor shares it.
                    if (this.flashMode == 0) {
                        // Both comparisons are strict, so a hit must start above a mark and end
                        // below it. With maxHp 200 the marks are 150, 100 and 50: a hit from 160
                        // to 140 advances, but one from 150 to 140 does not.
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp * 3 >> 2) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp * 3 >> 2)) {
                            this.world.actors[actorIndex].returning = true;
                            this.flashMode = 1;
                        }
                    } else if (this.flashMode == 1) {
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp >> 1) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp >> 1)) {
                            this.world.actors[actorIndex].returning = true;
                            this.flashMode = 2;
                        }
                    } else if (this.flashMode == 2) {
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp >> 2) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp >> 2)) {
                            this.world.actors[actorIndex].returning = true;
                            this.flashMode = 3;
                        }
                    }
                }

                this.world.actors[actorIndex].prevHp = this.world.actors[actorIndex].recoverRate;
                return;
            }

            setPhase(actorIndex, (byte)0);
            spawnProjectile(actorIndex, (short)219, this.world.actors[actorIndex].x, this.world.actors[actorIndex].y, (byte)1);
            this.world.actors[actorIndex].facingLock = this.world.actors[actorIndex].baseFacing;
            // On death the actor's script runs only if it is set, its status is 1 and its key
            // matches slot 2.
            if (this.world.actors[actorIndex].script.op != -1 && this.world.actors[actorIndex].script.status == 1 && matchesSlot(this.world.actors[actorIndex].script.key, 2)) {
                int rowToExecute = findLinkedUnit(this.world.actors[actorIndex].script, -1, actorIndex);
                moveTo(this.world.actors[actorIndex].script, rowToExecute, actorIndex);
            }
            this.world.actors[actorIndex].wait = 0;
            trackQuestProgress(actorIndex);
        }
    }

    public void unlockUnit(int unitId) {
        int[] tmp;
        // When full, the array grows by 10. The new tail is filled with -1 first, and the copy
        // then overwrites the old part: 10 full slots become 20, with slots 10–19 at -1.
        if (GameState.slotCount == GameState.slotIndex.length) {
            tmp = GameState.slotIndex;
            GameState.slotIndex = new int[GameState.slotCount + 10];

            for(int i = GameState.slotIndex.length - 10; i < GameState.slotIndex.length; i++) {
                GameState.slotIndex[i] = -1;
            }

            System.arraycopy(tmp, 0, GameState.slotIndex, 0, tmp.length);
        }

        // unitId must be 50 or above, since its name is read at index unitId - 50.
        GameState.slotIndex[GameState.slotCount++] = unitId;
        UnitTable.units[unitId].state = 2;

        if (UnitTable.units[unitId].onPick != null) {
            for (int i = UnitTable.units[unitId].onPick.length - 1; i >= 0; i--) {
                GameState.addEntry(UnitTable.units[unitId].onPick[i]);
            }
        }

        applyUnitEffects(unitId);
        addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questItemNames[unitId - 50]).append(GameText.statusMessages[11]).toString());
        refreshAvailability();
    }

    public void completeUnit(int unitId, int type) {

        // Only ids 50–73 take the completion path; any other id just fires its events.
        if (unitId >= 50 && unitId < 74) {
            int i = 0;
            while (i < GameState.slotCount  && GameState.slotIndex[i] != unitId) {
                i++;
            }

            if (i < GameState.slotCount) {
                // Shift later slots left over the removed one, stopping at the -1 terminator. The
                // freed last slot is set back to -1.
                for(; i < GameState.slotCount - 1; i++) {
                    GameState.slotIndex[i] = GameState.slotIndex[i + 1];

                    if (GameState.slotIndex[i] == -1) {
                        break;
                    }
                }
                GameState.slotIndex[--GameState.slotCount] = -1;
            }

            // remaining counts uses left: reaching 0 gives state 4, otherwise state 1. A value of
            // -1 means unlimited and always returns to state 1. A unit already at 0 is dropped
            // from the slots with no rewards.
            if (UnitTable.units[unitId].remaining > 0) {
                UnitTable.units[unitId].remaining--;
                if (UnitTable.units[unitId].remaining == 0) {
                    UnitTable.units[unitId].state = 4;
                } else {
                    UnitTable.units[unitId].state = 1;
                }
            } else {
                if (UnitTable.units[unitId].remaining == -1) {
                    UnitTable.units[unitId].state = 1;
                } else {
                    return;
                }
            }

            if (UnitTable.units[unitId].onPick != null) {
                for (int k = UnitTable.units[unitId].onPick.length - 1; k >= 0; k--) {
                    GameState.addEntry(UnitTable.units[unitId].onPick[k], UnitTable.units[unitId].onPick[k].count);
                }
            }
            GameState.maxSlots += UnitTable.units[unitId].cost;

            if (UnitTable.units[unitId].requires != null) {
                int k;

                if (UnitTable.units[unitId].requireMode == 1) {
                    for (k = UnitTable.units[unitId].requires.length - 1; k >= 0; k--) {
                        GameState.addEntry(UnitTable.units[unitId].requires[k], UnitTable.units[unitId].requires[k].count);
                    } 
                } else if (UnitTable.units[unitId].requireMode == 0) {
                    int[] arr = null;
                    // Mode 0 grants one requirement at random from those the inventory covers. An
                    // index is appended once per matching entry, so one found in several entries
                    // is likelier.
                    for (k = UnitTable.units[unitId].requires.length - 1;  k >= 0; k--) {
                        for (int m = GameState.entries.length - 1; m >= 0; m--) {
                            if (Entry.compare(GameState.entries[m], UnitTable.units[unitId].requires[k]) == 0 && GameState.entries[m].count >= UnitTable.units[unitId].requires[k].count) {
                                arr = UiDraw.appendInt(arr, k);
                            }
                        }
                    }
                    if (arr != null) {
                        k = UiDraw.randomBelow(arr.length);
                        GameState.addEntry(UnitTable.units[unitId].requires[arr[k]], UnitTable.units[unitId].requires[arr[k]].count);
                    }
                }
            }

            int maxCharge;
            if (GameCanvas.unlocks.has(5)) {
                maxCharge = 40;
            } else {
                maxCharge =20;
            }

            // Charge applies only below the cap, which is 40 with unlock 5 and 20 without. A
            // charge at least equal to the remaining timer subtracts (30 - 50 leaves -20) and
            // advances once. At the cap the timer is zeroed.
            if (UnitTable.units[unitId].charge > 0 && GameState.slotCharge[0] < maxCharge) {
                if (UnitTable.units[unitId].charge >= GameState.slotTimers[0]) {
                    GameState.slotTimers[0] -= UnitTable.units[unitId].charge;
                    GameState.advance((byte)0);
                    refreshStats(this.world.activeIndex);
                    if (GameState.slotCharge[0] == maxCharge) {
                        GameState.slotTimers[0] = 0;
                    }
                } else {
                    GameState.slotTimers[0] -= UnitTable.units[unitId].charge;
                }
            }

            if (UnitTable.units[unitId].rewardMode != 0) {
                int k;

                // Mode 3 grants every reward, mode 2 grants only rewards[type], and other modes
                // grant none.
                if (UnitTable.units[unitId].rewardMode == 3) {
                    for (k = UnitTable.units[unitId].rewards.length - 1; k >= 0; k--) {
                        GameState.addEntry(UnitTable.units[unitId].rewards[k]);
                    }
                } else if (UnitTable.units[unitId].rewardMode == 2) {
                    GameState.addEntry(UnitTable.units[unitId].rewards[type]);
                }
            }

            addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questItemNames[unitId - 50]).append(GameText.statusMessages[5]).toString());
            // Stop the countdown if this unit was the one being timed.
            if (this.focusSlot == unitId) {
                this.focusSlot = -1;
                this.pulse = 0;
            }

            triggerUnitEvents(unitId);
            refreshAvailability();
        } else {
            triggerUnitEvents(unitId);
        }
    }

    public void startAction(int unitId) {
        // Expects unitId to be in slotIndex. The shift and the final decrement always remove one
        // slot.
        int i = 0;

        while (i < GameState.slotCount) {
            if (GameState.slotIndex[i] == unitId) {
                UnitTable.units[unitId].state = 1;

                if (UnitTable.units[unitId].onPick != null) {
                    for (int k = UnitTable.units[unitId].onPick.length - 1; k >= 0; k--) {
                        GameState.addEntry(UnitTable.units[unitId].onPick[k], UnitTable.units[unitId].onPick[k].count);
                    }
                }

                if (UnitTable.units[unitId].requires != null) {
                    for (int k = UnitTable.units[unitId].requires.length - 1; k >= 0; k--) {
                        // Only requirement entries with id 18 or above are given back.
                        if (UnitTable.units[unitId].requires[k].id >= 18) {
                            GameState.addEntry(UnitTable.units[unitId].requires[k], UnitTable.units[unitId].requires[k].count);
                        }
                    }
                }
                break;
            }
            i++;
        }

        while (i < GameState.slotCount - 1) {
            GameState.slotIndex[i] = GameState.slotIndex[i + 1];

            if (GameState.slotIndex[i] == -1) {
                break;
            }
            i++;
        }

        GameState.slotIndex[--GameState.slotCount] = -1;
        addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questItemNames[unitId - 50]).append(GameText.statusMessages[10]).toString());
        chooseSlot(unitId);
        refreshAvailability();
    }

    public void applyUnitEffects(int unitId) {
        switch (unitId) {
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 73:
        case 76:
        case 78:
        case 81:
            UnitTable.units[unitId].state = 3;
            break;
        // Units 61 and 62 exclude each other: taking 62 marks 61 as state 4, and completing either
        // resets the other to 0 in triggerUnitEvents.
        case 62:
            UnitTable.units[unitId].state = 3;
            UnitTable.units[61].state = 4;
            break;
        // Units 69–71 start the focus countdown (600, 500 or 300 calls of finishTurn) and switch
        // related actors' phases. When it reaches 0, finishTurn calls startAction, and chooseSlot
        // clears the countdown and reverses the phases.
        case 69:
            UnitTable.units[unitId].state = 3;
            this.focusSlot = 69;
            this.pulse = 600;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 45) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].id == 43) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].id == 54) {
                    setPhase(i, (byte)1);
                }
            }
            break;
        case 70:
            UnitTable.units[unitId].state = 3;
            this.focusSlot = 70;
            this.pulse = 500;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 42) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].id == 55) {
                    setPhase(i, (byte)1);
                } 
            }
            break;
        case 71:
            UnitTable.units[unitId].state = 3;
            this.focusSlot = 71;
            this.pulse = 300;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 46) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].id == 56) {
                    setPhase(i, (byte)1);
                }
            }
            break;
        }
    }

   public void triggerUnitEvents(int unitId) {
        if (unitId == 52) {
          EventQueue.activate(100);
        } else if (unitId == 53) {
          EventQueue.activate(1);
        } else if (unitId == 61) {
          UnitTable.units[62].state = 0;
        } else if (unitId == 62) {
          UnitTable.units[61].state = 0;
        } else if (unitId == 72) {
          EventQueue.activate(61);
        }
   }

   public void chooseSlot(int unitId) {
        // Clear the counters used by trackQuestProgress for units 50, 51 and 54, so a retaken unit
        // starts from 0.
        if (unitId == 50) {
            UnitTable.unitFlags[0] = 0;
        }

        if (unitId == 51) {
            UnitTable.unitFlags[1] = 0;
        }

        if (unitId == 54) {
            UnitTable.unitFlags[13] = 0;
        }

        if (unitId == 69) {
            this.focusSlot = -1;
            this.pulse = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 71) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].id == 43) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].id == 54) {
                    setPhase(i, (byte)0);
                }
            }
            GameState.addEntry(new Entry((short)23, (byte)-10, (byte)-20, (byte)-10, 1), 1);
        }

        if (unitId == 70) {
            this.focusSlot = -1;
            this.pulse = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 72) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].id == 42) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].id == 55) {
                    setPhase(i, (byte)0);
                }
            }
            GameState.addEntry(new Entry((short)23, (byte)-10, (byte)-20, (byte)-10, 1), 1);
        }

        if (unitId == 71) {
            this.focusSlot = -1;
            this.pulse = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].id == 46) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].id == 56) {
                    setPhase(i, (byte)0);
                }
            }
        }

        if (unitId == 62) {
            UnitTable.units[61].state = 3;
        }
    }

   public void trackQuestProgress(int actorIndex) {
        // Counters advance only while the unit is in state 2. Reaching 10 sets state 3, which
        // stops further counting. Names are indexed by unitId - 50, so unit 54 uses index 4.
        int target = 10;

        if (UnitTable.units[50].state == 2 && this.world.actors[actorIndex].typeId == 21) {
            UnitTable.unitFlags[0]++;

            if (UnitTable.unitFlags[0] == target) {
                addMessage(new StringBuffer().append(GameText.questItemNames[0]).append("『完成』").toString());
                UnitTable.units[50].state = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questItemNames[0]).append(" ").append(UnitTable.unitFlags[0]).append("/").append(target).toString());
            }
        }

        if (UnitTable.units[51].state == 2 && this.world.actors[actorIndex].typeId == 31) {
            UnitTable.unitFlags[1]++;

            if (UnitTable.unitFlags[1] == target) {
                addMessage(new StringBuffer().append(GameText.questItemNames[1]).append("『完成』").toString());
                UnitTable.units[51].state = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questItemNames[1]).append(" ").append(UnitTable.unitFlags[1]).append("/").append(target).toString());
            }
        }

        // Unit 52 completes on a single kill of type 22, and only when dialogIndex is 10.
        if (UnitTable.units[52].state == 2 && dialogIndex == 10 && this.world.actors[actorIndex].typeId == 22) {
            addMessage(new StringBuffer().append(GameText.questItemNames[2]).append("『完成』").toString());
            UnitTable.units[52].state = 3;
        }

        if (UnitTable.units[54].state == 2 && this.world.actors[actorIndex].typeId == 23) {
            UnitTable.unitFlags[13]++;

            if (UnitTable.unitFlags[13] == target) {
                addMessage(new StringBuffer().append(GameText.questItemNames[4]).append("『完成』").toString());
                UnitTable.units[54].state = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questItemNames[4]).append(" ").append(UnitTable.unitFlags[13]).append("/").append(target).toString());
            }
        } 
    }

    public void refreshAvailability() {
        // Active options take precedence: 0 means active, 1 means pending only, and -1 means none.
        // Actors of other kinds keep their value.
        for (int i = this.world.actorCount - 1; i >= 0; i--) {
            if (this.world.actors[i].kind == 3) {
                if (UnitData.hasActiveOption(stage, this.world.actors[i].id)) {
                    this.world.actors[i].availability = 0;
                } else if (UnitData.hasPendingOption(stage, this.world.actors[i].id)) {
                    this.world.actors[i].availability = 1;
                } else {
                    this.world.actors[i].availability = -1;
                }
            }
        }
    }
    public void finishTurn() {
        // startAction runs only on the step that brings pulse from 1 to 0, and only if a unit is
        // being timed.
        if (this.pulse > 0) {
            this.pulse--;
            
            if (pulse == 0 && focusSlot >= 0) {
                startAction(focusSlot);
            }
        }
    }
}
