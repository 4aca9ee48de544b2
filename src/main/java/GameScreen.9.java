/**
 * Screen-level game logic: which actors are drawn and updated, the status effect timers on actors,
 * the 20 timed item effects, map setup, music choice and save records. Actor indexes below
 * actorCount are regular actors. The 20 indexes from actorCount to actorCount + 19 are a pool of
 * bullet actors.
 */
public class GameScreen
{
    MapLoader world;
    protected int nextState;
    protected int mode;
    public static int caseCount;
    public static byte stage;
    public static byte dialogIndex;
    private int[] drawOrder;
    private int drawCount;
    public byte[] phaseFlags;
    private int anchorY;
    private int focusSlot;
    public int armor;
    public static byte cursor2;
    public static short bonus;
    public int currentKey;
    public static byte lastKey;
    public static short[] costs;
    public static byte[] byteBuffer;
    public static short[] costTable;
    private int[] indexBuffer;
    private int counter;
    private boolean clickLock;
    public static byte stage2;
    private byte flashMode;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;

    /**
     * Puts an actor back to its empty defaults. Position -1 and savedRef -1 mean no place and no
     * owner. speed is set to 1, not 0, because that is the value spawnBullet and the pause-timer
     * reset also use.
     */
    public void resetEntity(final int unit) {
        this.world.actors[unit].kind = -1;
        this.world.actors[unit].itemId = -1;
        this.world.actors[unit].posX = -1;
        this.world.actors[unit].posY = -1;
        this.world.actors[unit].elevation = 0;
        this.world.actors[unit].speed = 1;
        this.world.actors[unit].charMask = 0;
        this.world.actors[unit].variant = 0;
        this.world.actors[unit].savedRef = -1;
        this.world.actors[unit].pauseTimer = 0;
        this.world.actors[unit].visible = true;
        this.world.actors[unit].variantKind = 0;
        this.world.actors[unit].speedLevel = 0;
        this.world.actors[unit].extraA = 0;
        this.world.actors[unit].flicker = 0;
        this.world.actors[unit].extraB = 0;
        this.world.actors[unit].extraC = 0;
    }
    
    /**
     * Only actors that collectVisible put in drawOrder are updated, and their flicker and pause
     * timers only count down while they are in view. It walks from the end of drawOrder, so the
     * lowest-ranked actor in the sort goes first.
     */
    public void updateHud() {
        for (int i = this.drawCount - 1; i >= 0; --i) {
            final int index = this.drawOrder[i];
            this.world.actors[index].update();
            if (this.world.actors[index].flicker > 0) {
                --this.world.actors[index].flicker;
            }
            if (this.world.actors[index].pauseTimer > 0) {
                --this.world.actors[index].pauseTimer;
                // When the pause of an actor with sprite 217 runs out, its speed goes back to 1.
                if (this.world.actors[index].pauseTimer == 0 && this.world.actors[index].spriteId == 217) {
                    this.world.actors[index].speed = 1;
                }
            }
        }
        // All 16 slots are checked, but only those with a pending sequence are ticked.
        for (int j = 15; j >= 0; --j) {
            if (this.world.slots[j].pendingSeq != 0) {
                this.world.slots[j].tick();
            }
        }
        this.applyUnitType();
    }
    
    /**
     * Rebuilds drawOrder from the regular actors and the bullet pool. An actor is kept if it lies
     * within the 176x208 view widened by the margins. A pool bullet outside that window is set to
     * phase 0, so it stops there and is not carried along off screen. With the default margins of
     * 64, x is kept from viewX - 64 to viewX + 240.
     */
    public void collectVisible() {
        this.drawCount = 0;
        for (int i = this.world.actorCount + 20 - 1; i >= 0; --i) {
            if (this.world.actors[i].posX >= this.world.emptyNode.viewX - this.marginLeft && this.world.actors[i].posX <= this.world.emptyNode.viewX + 176 + this.marginRight && this.world.actors[i].posY >= this.world.emptyNode.viewY - this.marginTop && this.world.actors[i].posY <= this.world.emptyNode.viewY + 208 + this.marginBottom) {
                this.drawOrder[this.drawCount++] = i;
            }
            else if (i >= this.world.actorCount) {
                this.setPhase(i, (byte)0);
            }
        }
        // Sort the visible actors by speed, then by y position
        for (int j = this.drawCount - 1; j > 0; --j) {
            for (int k = j - 1; k >= 0; --k) {
                if (this.world.actors[this.drawOrder[j]].speed > this.world.actors[this.drawOrder[k]].speed || (this.world.actors[this.drawOrder[j]].speed == this.world.actors[this.drawOrder[k]].speed && this.world.actors[this.drawOrder[j]].posY > this.world.actors[this.drawOrder[k]].posY)) {
                    final int swap = this.drawOrder[j];
                    this.drawOrder[j] = this.drawOrder[k];
                    this.drawOrder[k] = swap;
                }
            }
        }
    }
    
    /**
     * The first matching rule picks the track, so the cursor2/stage checks outrank the stage2
     * terrain check. cursor2 & 3 == 3 comes from maps 16, 43 and 74 in applyMoveData.
     */
    public void selectDisplayMode() {
        int track;
        if ((GameScreen.cursor2 & 3) == 0x3 || GameScreen.stage == 56 || GameScreen.stage == 52) {
            track = 4;
        }
        else if (GameScreen.stage >= 12 && GameScreen.stage <= 16) {
            track = 2;
        }
        else if (GameScreen.stage == 22 || GameScreen.stage == 53 || GameScreen.stage == 73) {
            track = 2;
        }
        else if (GameScreen.stage2 == 4 || GameScreen.stage2 == 5) {
            track = 3;
        }
        else {
            track = 1;
        }
        this.playSound(track);
    }
    
    /**
     * The player is only rebuilt when there is none, or when it holds a different track. For the
     * same track the existing player is reused and play is called again. The old player is closed
     * and the reference dropped before System.gc(), so its memory can be reclaimed before the new
     * MidiPlayer is made.
     */
    public void playSound(final int track) {
        if (GameCanvas.sound != null && GameCanvas.sound.currentId != track) {
            GameCanvas.sound.close();
            GameCanvas.sound = null;
            System.gc();
            GameCanvas.sound = new MidiPlayer();
        }
        else if (GameCanvas.sound == null) {
            System.gc();
            GameCanvas.sound = new MidiPlayer();
        }
        if (GameCanvas.sound.play(1, track)) {
            GameCanvas.soundState = 2;
        }
    }
    
    /**
     * Gives 1 or -1 for the listed pairs of effect ids. Every other pair, including any unknown
     * id, gives 0.
     */
    public byte compareEffects(final short first, final short second) {
        if (first == 0) {
            if (second == 2 || second == 3 || second == 4 || second == 5 || second == 11 || second == 7 || second == 10 || second == 0) {
                return 1;
            }
        }
        else if (first == 2) {
            if (second == 0) {
                return -1;
            }
            if (second == 2 || second == 5 || second == 11 || second == 6) {
                return 1;
            }
        }
        else if (first == 3) {
            if (second == 0) {
                return -1;
            }
            if (second == 5) {
                return 1;
            }
        }
        else if (first == 4) {
            if (second == 0) {
                return -1;
            }
        }
        else if (first == 5) {
            if (second == 0 || second == 2 || second == 3 || second == 11) {
                return -1;
            }
            if (second == 6 || second == 7) {
                return 1;
            }
        }
        else if (first == 11) {
            if (second == 0 || second == 2 || second == 3) {
                return -1;
            }
            if (second == 5 || second == 10 || second == 6 || second == 7) {
                return 1;
            }
        }
        else if (first == 6) {
            if (second == 2 || second == 5 || second == 11) {
                return -1;
            }
        }
        else if (first == 7) {
            if (second == 0 || second == 5 || second == 11) {
                return -1;
            }
        }
        else if (first == 10 && (second == 0 || second == 11)) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Sets the terrain type, view margins, cursor2 and bonus for a map. A terrain lookup of -1 is
     * stored as 0. The margins reset to 64 on every call, so only maps 16 and 43 keep the wider
     * 160.
     */
    public void applyMoveData(final int mapId) {
        GameScreen.stage2 = UnitData.getTerrainType((byte)mapId);
        if (GameScreen.stage2 == -1) {
            GameScreen.stage2 = 0;
        }
        this.marginTop = 64;
        this.marginLeft = 64;
        this.marginRight = 64;
        this.marginBottom = 64;
        switch (mapId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 29:
            case 56:
            case 59: {
                GameScreen.cursor2 = 1;
                GameScreen.bonus = 0;
                break;
            }
            // Has no break on purpose: map 43 sets flashMode and then takes all of map 16's
            // settings.
            case 43: {
                this.flashMode = 0;
            }
            case 16: {
                GameScreen.cursor2 = 3;
                this.marginTop = 160;
                this.marginLeft = 160;
                this.marginRight = 160;
                this.marginBottom = 160;
                GameScreen.bonus = 0;
                break;
            }
            case 54: {
                GameScreen.cursor2 = 1;
                // Map 54 gets bonus 2 only while unit 19 is at progress 4 and unit 20 at progress
                // 1.
                if (Roster.units[19].progress == 4 && Roster.units[20].progress == 1) {
                    GameScreen.bonus = 2;
                    break;
                }
                GameScreen.bonus = 0;
                break;
            }
            case 55: {
                this.currentKey = -1;
                GameScreen.cursor2 = 1;
                GameScreen.bonus = 0;
                break;
            }
            case 53:
            case 73: {
                GameScreen.cursor2 = 2;
                GameScreen.bonus = 4;
                break;
            }
            case 74: {
                GameScreen.cursor2 = 3;
                GameScreen.bonus = 9;
                break;
            }
            default: {
                GameScreen.cursor2 = 2;
                GameScreen.bonus = 0;
                break;
            }
        }
    }
    
    public static void saveState(final int record) {
        // 162 fixed bytes are 1 + 1 + 4 + 74 + 80 + 2, made of two bytes, maxSlots, progress,
        // unitFlags and entryCount. Each entry adds 6 bytes (short id plus four bytes), and each
        // slot link adds 2. The 11 bytes are the single index-0 block (4 + 4 + 1 + 2). Then come 4
        // bytes for slotCount and 4 for each slotIndex.
        final byte[] data = new byte[162 + GameState.entryCount * 6 + GameState.slotLinks.length * 2 + 11 + 4 + GameState.slotCount * 4];
        int pos = 0;
        data[pos++] = GameScreen.dialogIndex;
        data[pos++] = GameScreen.lastKey;
        UiDraw.writeInt(GameState.maxSlots, data, pos);
        pos += 4;
        for (int i = 73; i >= 0; --i) {
            data[pos++] = Roster.units[i].progress;
        }
        for (int i = 79; i >= 0; --i) {
            data[pos++] = Roster.unitFlags[i];
        }
        UiDraw.writeShort(GameState.entryCount, data, pos);
        pos += 2;
        for (int i = GameState.entryCount - 1; i >= 0; --i) {
            UiDraw.writeShort(GameState.entries[i].id, data, pos);
            pos += 2;
            data[pos++] = GameState.entries[i].level;
            data[pos++] = GameState.entries[i].rank;
            data[pos++] = GameState.entries[i].priority;
            data[pos++] = GameState.entries[i].count;
        }
        for (int i = GameState.slotLinks.length - 1; i >= 0; --i) {
            UiDraw.writeShort(GameState.slotLinks[i], data, pos);
            pos += 2;
        }
        // Runs once, for index 0 only.
        for (int i = 0; i >= 0; --i) {
            UiDraw.writeInt(GameState.lastTick[i], data, pos);
            pos += 4;
            UiDraw.writeInt(GameState.slotTimers[i], data, pos);
            pos += 4;
            data[pos++] = GameState.slotCharge[i];
            UiDraw.writeShort(GameState.slotFlags[i], data, pos);
            pos += 2;
        }
        UiDraw.writeInt(GameState.slotCount, data, pos);
        pos += 4;
        for (int i = GameState.slotCount - 1; i >= 0; --i) {
            UiDraw.writeInt(GameState.slotIndex[i], data, pos);
            pos += 4;
        }
        GameCanvas.recordStore.writeRecord(record, data);
    }
    
    /**
     * The byte layout must match saveState field for field and in the same order. A missing record
     * leaves every value untouched.
     */
    public static void loadState(final int record) {
        final byte[] data = GameCanvas.recordStore.readRecord(record);
        if (data == null) {
            return;
        }
        int pos = 0;
        GameScreen.stage = data[pos++];
        GameScreen.lastKey = data[pos++];
        GameState.maxSlots = UiDraw.readInt(data, pos);
        pos += 4;
        for (int i = 73; i >= 0; --i) {
            Roster.units[i].progress = data[pos++];
        }
        for (int i = 79; i >= 0; --i) {
            Roster.unitFlags[i] = data[pos++];
        }
        GameState.entryCount = UiDraw.readShort(data, pos);
        pos += 2;
        // When the count is zero, the previous entries array is kept.
        if (GameState.entryCount > 0) {
            GameState.entries = null;
            GameState.entries = new SlotEntry[GameState.entryCount];
            for (int i = GameState.entryCount - 1; i >= 0; --i) {
                // Java evaluates the arguments left to right. This reads the id short at pos, then
                // the bytes at pos+2, +3, +4 and +5. The ++pos below then moves past the last of
                // those bytes, so the 6 bytes per entry match what saveState wrote.
                final SlotEntry slotEntry = new SlotEntry(UiDraw.readShort(data, pos), data[pos += 2], data[++pos], data[++pos], data[++pos]);
                ++pos;
                GameState.entries[i] = slotEntry;
            }
        }
        for (int i = GameState.slotLinks.length - 1; i >= 0; --i) {
            GameState.slotLinks[i] = UiDraw.readShort(data, pos);
            pos += 2;
        }
        for (int i = 0; i >= 0; --i) {
            GameState.lastTick[i] = UiDraw.readInt(data, pos);
            pos += 4;
            GameState.slotTimers[i] = UiDraw.readInt(data, pos);
            pos += 4;
            GameState.slotCharge[i] = data[pos++];
            GameState.slotFlags[i] = UiDraw.readShort(data, pos);
            pos += 2;
        }
        GameState.slotCount = UiDraw.readInt(data, pos);
        pos += 4;
        for (int i = GameState.slotCount - 1; i >= 0; --i) {
            GameState.slotIndex[i] = UiDraw.readInt(data, pos);
            pos += 4;
        }
    }
    
    /**
     * There are 20 timed-effect slots. costs -1 marks a slot as free. byteBuffer -10 means the
     * slot matches any priority. costTable holds the ticks left.
     */
    public void clearEffects() {
        for (int i = 19; i >= 0; --i) {
            GameScreen.costs[i] = -1;
            GameScreen.byteBuffer[i] = -10;
            GameScreen.costTable[i] = 0;
        }
    }
    
    /**
     * Only a slot in use counts down. A slot that reaches 0 is freed. Free slots already hold 0,
     * so clearing them again changes nothing.
     */
    public void tickEffects() {
        for (int i = 19; i >= 0; --i) {
            if (GameScreen.costs[i] >= 0) {
                --GameScreen.costTable[i];
            }
            if (GameScreen.costTable[i] == 0) {
                GameScreen.costs[i] = -1;
                GameScreen.byteBuffer[i] = -10;
                GameScreen.costTable[i] = 0;
            }
        }
    }
    
    /**
     * Returns the ticks left on the first slot with this id whose priority matches, or whose
     * priority is the -10 wildcard. Returns 0 when nothing is running.
     */
    public int getEffectTime(final SlotEntry slotEntry) {
        for (int i = 19; i >= 0; --i) {
            if (GameScreen.costs[i] == slotEntry.id && (GameScreen.byteBuffer[i] == -10 || GameScreen.byteBuffer[i] == slotEntry.priority)) {
                return GameScreen.costTable[i];
            }
        }
        return 0;
    }
    
    /**
     * Takes the highest free slot. When all 20 are busy the effect is dropped. A zero time cost
     * returns before costs is set, so the slot stays free.
     */
    public void addEffect(final SlotEntry slotEntry) {
        int slot = 19;
        while (slot >= 0 && GameScreen.costs[slot] != -1) {
            --slot;
        }
        if (slot < 0) {
            return;
        }
        GameScreen.costTable[slot] = (short)UnitData.computeTimeCost(slotEntry);
        if (GameScreen.costTable[slot] == 0) {
            return;
        }
        // Ids 9 to 12 and 15 store the wildcard, so any priority of that id counts as the same
        // running effect.
        if ((GameScreen.costs[slot] = slotEntry.id) >= 9 && GameScreen.costs[slot] <= 12) {
            GameScreen.byteBuffer[slot] = -10;
        }
        else if (GameScreen.costs[slot] == 15) {
            GameScreen.byteBuffer[slot] = -10;
        }
        else {
            GameScreen.byteBuffer[slot] = slotEntry.priority;
        }
    }
    
    /**
     * Returns false when nothing was applied. That happens for statuses 0 to 3 on an actor that is
     * not ready, and for a status that is already running, which is not refreshed or stacked.
     * Strength is capped at 2.
     */
    private boolean applyStatus(final int unit, final byte status, final byte strength) {
        int unusedValue = -1;
        if (!this.world.actors[unit].ready && status < 4) {
            return false;
        }
        final byte level = (byte)((strength > 2) ? 2 : strength);
        if (this.world.actors[unit].zBuffer[status] > 0) {
            return false;
        }
        if (unit == this.world.activeIndex) {
            this.addMessage(GameText.statusMessages[9] + GameText.statusEffectNames[status]);
        }
        if (status == 4) {
            this.world.actors[unit].seqStack[status] = level;
            this.world.actors[unit].zBuffer[status] = 100;
        }
        else {
            this.world.actors[unit].seqStack[status] = level;
            this.world.actors[unit].zBuffer[status] = UnitData.computeRangeValue(status, level);
        }
        // Regular kind-0 actors get statuses 1 and 2 for half the time, for example 300 ticks
        // becomes 150.
        if ((status == 2 || status == 1) && this.world.actors[unit].kind == 0) {
            this.world.actors[unit].zBuffer[status] = (short)(this.world.actors[unit].zBuffer[status] >> 1);
        }
        this.spawnBullet(unit, status);
        if (status == 3) {
            if (this.world.actors[unit].kind == 2) {
                this.world.actors[unit].lastSeq = 1;
            }
        }
        else if (status == 13) {
            for (byte other = 3; other >= 0; --other) {
                if (this.world.actors[unit].zBuffer[other] > 0) {
                    if (unit == this.world.activeIndex) {
                        this.addMessage(GameText.statusEffectNames[other] + GameText.statusMessages[8]);
                    }
                    this.removeBullet(unit, other);
                    this.world.actors[unit].seqStack[other] = -1;
                    this.world.actors[unit].zBuffer[other] = 0;
                }
            }
        }
        return true;
    }
    
    /**
     * Takes the first pool actor whose state is not above 0. When all 20 pool slots are busy,
     * nothing is spawned.
     */
    private void spawnBullet(final int owner, final byte status) {
        final short bulletSpriteId = this.bulletSpriteId(status);
        if (bulletSpriteId == -1) {
            return;
        }
        int bullet = this.world.actorCount;
        while (this.world.actors[bullet].state > 0) {
            ++bullet;
            if (bullet == this.world.actorCount + 20) {
                System.out.println("Bullet overflow.");
                return;
            }
        }
        this.world.actors[bullet].setSpriteId(bulletSpriteId);
        this.world.actors[bullet].kind = 8;
        this.world.actors[bullet].savedRef = owner;
        this.world.actors[bullet].speed = 1;
        this.setPhase(bullet, (byte)1);
        this.world.actors[bullet].posX = this.world.actors[owner].posX;
        // The one-pixel y offset means that, at equal speed, the sort in collectVisible places the
        // bullet ahead of its owner in drawOrder.
        this.world.actors[bullet].posY = this.world.actors[owner].posY + 1;
        if (status == 2) {
            this.world.actors[bullet].elevation = this.world.actors[owner].reserved;
        }
    }
    
    /**
     * Removes only the first matching bullet of this owner, sprite and status.
     */
    private void removeBullet(final int owner, final byte status) {
        final short bulletSpriteId = this.bulletSpriteId(status);
        if (bulletSpriteId == -1) {
            return;
        }
        for (int bullet = this.world.actorCount; bullet < this.world.actorCount + 20; ++bullet) {
            if (this.world.actors[bullet].spriteId == bulletSpriteId && this.world.actors[bullet].savedRef == owner) {
                this.setPhase(bullet, (byte)0);
                this.world.actors[bullet].savedRef = -1;
                if (status == 3 && this.world.actors[owner].kind == 2) {
                    this.world.actors[owner].lastSeq = 2;
                    this.world.actors[owner].savedRef = -1;
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Only statuses 0 to 3 have a bullet sprite. -1 means no bullet is shown.
     */
    private short bulletSpriteId(final byte status) {
        switch (status) {
            case 0: {
                return 201;
            }
            case 1: {
                return 202;
            }
            case 2: {
                return 212;
            }
            case 3: {
                return 213;
            }
            default:
                return -1;
        }
    }
    
    /**
     * Counts down all 19 statuses of each visible actor whose state is not 0. Statuses 0, 4 and 5
     * act on every tick that leaves the count divisible by 20.
     */
    private void updateStats() {
        for (int i = this.drawCount - 1; i >= 0; --i) {
            final int unit = this.drawOrder[i];
            if (this.world.actors[unit].state != 0) {
                for (byte status = 18; status >= 0; --status) {
                    if (this.world.actors[unit].zBuffer[status] > 0) {
                        --this.world.actors[unit].zBuffer[status];
                        if (status == 0) {
                            if (this.world.actors[unit].zBuffer[status] % 20 == 0) {
                                // The damage is capped at savedFrame - 1. For example,
                                // frameSnapshot 250 gives 500 / 25 = 20, and with savedFrame 15
                                // the damage is min(14, 20) = 14.
                                final int min = Math.min(this.world.actors[unit].savedFrame - 1, (this.world.actors[unit].frameSnapshot << 1) / 25);
                                this.adjustStat(unit, -min, -1);
                                this.showAmount(unit, min, 0);
                            }
                        }
                        else if (status == 4) {
                            if (this.world.actors[unit].zBuffer[status] % 20 == 0) {
                                final short heal = UnitData.computeRangeValue((byte)4, this.world.actors[unit].seqStack[status]);
                                this.adjustStat(unit, heal, -1);
                                this.showAmount(unit, heal, Colors.heal);
                            }
                        }
                        else if (status == 5 && this.world.actors[unit].zBuffer[status] % 20 == 0) {
                            // Each pulse of status 5 cures only one of statuses 3 to 0, the
                            // highest active one.
                            for (byte other = 3; other >= 0; --other) {
                                if (this.world.actors[unit].zBuffer[other] > 0) {
                                    if (unit == this.world.activeIndex) {
                                        this.addMessage(GameText.statusEffectNames[other] + GameText.statusMessages[8]);
                                    }
                                    this.removeBullet(unit, other);
                                    this.world.actors[unit].seqStack[other] = -1;
                                    this.world.actors[unit].zBuffer[other] = 0;
                                    break;
                                }
                            }
                        }
                        if (this.world.actors[unit].zBuffer[status] != 0) {
                            continue;
                        }
                        // Only statuses below 14 announce their end and remove a bullet.
                        if (status < 14) {
                            if (unit == this.world.activeIndex) {
                                this.addMessage(GameText.statusEffectNames[status] + GameText.statusMessages[7]);
                            }
                            this.removeBullet(unit, status);
                        }
                        this.world.actors[unit].seqStack[status] = -1;
                    }
                }
            }
        }
    }
    
    /**
     * Item 13 is blocked, with a message, on the cursor2 maps and the roster conditions listed.
     * Any item whose timed effect is still running is blocked without a message.
     */
    public boolean canUseItem(final SlotEntry slotEntry) {
        boolean usable = true;
        if (slotEntry.id == 13) {
            if ((GameScreen.cursor2 & 1) == 0x1 || (GameScreen.cursor2 & 3) == 0x3 || GameScreen.dialogIndex == 52 || (Roster.units[49].progress == 4 && Roster.units[6].progress == 1) || (Roster.units[9].progress == 4 && Roster.units[10].progress == 1) || (Roster.units[12].progress == 4 && Roster.units[13].progress == 1)) {
                usable = false;
                this.addMessage(GameText.statusMessages[3]);
            }
        }
        final int effectTime = this.getEffectTime(slotEntry);
        if (effectTime > 0) {
            usable = false;
        }
        return usable;
    }
    
    public boolean applyItem(final int unit, final SlotEntry slotEntry) {
        Object unusedRef = null;
        boolean result = true;
        switch (slotEntry.id) {
            case 1: {
                result = this.applyStatus(unit, (byte)4, slotEntry.priority);
                break;
            }
            case 2: {
                int toCure;
                // Priority 0 cures one status and priority 1 cures two. Any other priority starts
                // at -1, never reaches 0, and so cures all of statuses 0 to 3.
                if (slotEntry.priority == 0) {
                    toCure = 1;
                }
                else if (slotEntry.priority == 1) {
                    toCure = 2;
                }
                else {
                    toCure = -1;
                }
                for (byte status = 3; status >= 0; --status) {
                    if (this.world.actors[unit].zBuffer[status] > 0) {
                        if (unit == this.world.activeIndex) {
                            this.addMessage(GameText.statusEffectNames[status] + GameText.statusMessages[8]);
                        }
                        this.removeBullet(unit, status);
                        this.world.actors[unit].seqStack[status] = -1;
                        this.world.actors[unit].zBuffer[status] = 0;
                        if (--toCure == 0) {
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                result = this.applyStatus(unit, (byte)5, slotEntry.priority);
                break;
            }
            case 4: {
                result = this.applyStatus(unit, (byte)8, slotEntry.priority);
                break;
            }
            case 5: {
                result = this.applyStatus(unit, (byte)6, slotEntry.priority);
                break;
            }
            case 6: {
                result = this.applyStatus(unit, (byte)7, slotEntry.priority);
                break;
            }
            case 7: {
                result = this.applyStatus(unit, (byte)10, slotEntry.priority);
                break;
            }
            case 8: {
                result = this.applyStatus(unit, (byte)13, slotEntry.priority);
                break;
            }
            case 0: {
                final int amount = UnitData.computeStats(slotEntry)[3];
                this.adjustStat(unit, amount, -1);
                // In mode 50 the heal is applied but no amount is shown.
                if (this.mode != 50) {
                    this.showAmount(unit, amount, Colors.heal);
                    break;
                }
                break;
            }
            case 13: {
                // Item 13 only acts when lastKey is 2 or 29. It then sends play to that stage
                // through state 40.
                if (GameScreen.lastKey == 2 || GameScreen.lastKey == 29) {
                    GameScreen.stage = GameScreen.lastKey;
                    GameScreen.caseCount = -1;
                    this.nextState = 40;
                    break;
                }
                break;
            }
        }
        // Runs for ids 4 to 8 even when applyStatus returned false. slotFlags[0] drops by 10 but
        // not below -200, for example -195 becomes -200. The lists are rebuilt only when the type
        // bonus actually changed.
        if (slotEntry.id >= 4 && slotEntry.id <= 8) {
            final byte typeBonus = UnitData.getTypeBonus(0);
            GameState.slotFlags[0] = (short)Math.max(GameState.slotFlags[0] - 10, -200);
            final byte typeBonus2 = UnitData.getTypeBonus(0);
            if (typeBonus != typeBonus2) {
                GameState.sync();
                GameState.buildCraftList();
                GameState.buildMapList();
                if (typeBonus2 > 0) {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[23] + GameText.attributeWords[13] + typeBonus2);
                }
                else if (typeBonus2 < 0) {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[22] + GameText.attributeWords[13] + -typeBonus2);
                }
                else {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.attributeWords[21]);
                }
            }
        }
        return result;
    }
    
    /**
     * target is always 0 here, so animTarget and blinkCounter both become 0. For ids 9 to 12 the
     * pause length comes from the actor's layer, and updateHud counts it down.
     */
    private void applyNewState(final int unit, final SlotEntry slotEntry) {
        this.world.actors[unit].effect = slotEntry;
        int target = 0;
        switch (slotEntry.id) {
            case 9:
            case 10:
            case 11:
            case 12: {
                if (unit == this.world.activeIndex) {
                    this.setPhase(unit, (byte)13);
                }
                this.world.actors[unit].pauseTimer = this.world.actors[unit].layer;
                this.world.actors[unit].spriteFlag = true;
                break;
            }
            default:
                break;
        }
        this.world.actors[unit].animTarget = (short)target;
        this.world.actors[unit].blinkCounter = this.world.actors[unit].animTarget;
    }
    
    public void applyEffect(final int unit, final SlotEntry slotEntry) {
        switch (slotEntry.id) {
            case 9:
            case 10:
            case 11:
            case 12: {
                this.createBullet(unit, slotEntry);
                break;
            }
        }
        // The timed effect and the stock change apply only to the active actor. One of the item is
        // removed only when binarySearchEntry finds no match for the id-24 key.
        if (unit == this.world.activeIndex) {
            this.addEffect(slotEntry);
            if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short)24, (byte)(-10), (byte)(-20), (byte)(-10), 1)) < 0) {
                GameState.removeEntry(slotEntry, 1);
            }
        }
    }
}
