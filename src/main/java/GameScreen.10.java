import javax.microedition.lcdui.Graphics;

public class GameScreen {

    GameCanvas game;

    MapLoader grid;

    FloatingText[] effects;

    protected int mode;
    protected int nextState;

    public static byte stage;

    private int inputDelay;

    public int selection;

    public String message;

    public static byte[] byteBuffer;

    private int occupiedCount;

    private boolean[] occupied;

    // Extra margins around the view outside of which particles are dropped
    public int actionType;
    public int lives;
    public int marginRight;
    public int combo;

    public boolean bonusGranted;

    // Spawns the thrown shots of a skill around the thrower, then hides the thrower
    public void setDelay(int srcIdx) {
        int bulletStart = grid.actorCount;
        int shotCount = 4;

        if (grid.actors[srcIdx].kindId == 117) {
            switch (grid.actors[srcIdx].shotPattern) {
                case 0:
                    shotCount = 1;
                    break;
                case 1:
                    shotCount = 4;
                    break;
                case 2:
                    shotCount = 7;
                    break;
            }
        }

        for (int i = shotCount - 1; i >= 0; --i) {
            while (grid.actors[bulletStart].busyTimer > 0) {
                ++bulletStart;
                if (bulletStart == grid.actorCount + 20) {
                    System.out.println("resetSkillThrow failed. Bullet overflow.");
                    return;
                }
            }
            switch (grid.actors[srcIdx].weaponType) {
                case 0:
                    grid.actors[bulletStart].setSprite((short) 214);
                    break;
                case 1:
                    grid.actors[bulletStart].setSprite((short) 215);
                    break;
                case 2:
                    grid.actors[bulletStart].setSprite((short) 216);
                    break;
                case 3:
                    grid.actors[bulletStart].setSprite((short) 218);
                    break;
            }
            resetEntity(bulletStart);
            grid.actors[bulletStart].ownerId = grid.actors[srcIdx].ownerId;
            grid.actors[bulletStart].targetIndex = grid.actors[srcIdx].kindId;
            setPhase(bulletStart, (byte) 1);
            grid.actors[bulletStart].shotPattern = grid.actors[srcIdx].shotPattern;
            grid.actors[bulletStart].elapsed = 0;
            grid.actors[bulletStart].hidden = false;
            if (grid.actors[bulletStart].shotPattern == 0) {
                grid.actors[bulletStart].x = grid.actors[srcIdx].x;
                grid.actors[bulletStart].y = grid.actors[srcIdx].y;
            } else if (grid.actors[bulletStart].shotPattern == 1) {
                switch (i) {
                    case 0:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x - 16;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y - 16;
                        break; // -x / -y
                    case 1:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x + 16;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y - 16;
                        break; // +x / -y
                    case 2:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x - 16;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y + 16;
                        break; // -x / +y
                    case 3:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x + 16;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y + 16;
                        break; // +x / +y
                }
            } else if (grid.actors[bulletStart].shotPattern == 2) {
                switch (i) {
                    case 0:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y;
                        break;
                    case 1:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y - 32;
                        break;
                    case 2:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y + 32;
                        break;
                    case 3:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x + 32;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y - 16;
                        break;
                    case 4:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x + 32;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y + 16;
                        break;
                    case 5:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x - 32;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y - 16;
                        break;
                    case 6:
                        grid.actors[bulletStart].x = grid.actors[srcIdx].x - 32;
                        grid.actors[bulletStart].y = grid.actors[srcIdx].y + 16;
                        break;
                }
            }
        }
        setPhase(srcIdx, (byte) 0);
    }

    // Limits the throw to the distance to the target along the facing direction,
    // then sets the vertical launch speed of the arc from the number of flight steps
    public void setupArcShot(int shooterIdx, int shotIdx) {
        grid.actors[shotIdx].motionType = 2;
        int distance;
        if (grid.actors[shooterIdx].range > 0) {
            distance = grid.actors[shooterIdx].range;
        } else {
            distance = 64;
        }
        if (grid.actors[shooterIdx].targetIndex != -1) {
            int gap;
            if (grid.actors[shooterIdx].facing == 0) {
                gap = grid.actors[shooterIdx].y - grid.actors[grid.actors[shooterIdx].targetIndex].y;
            } else if (grid.actors[shooterIdx].facing == 1) {
                gap = grid.actors[grid.actors[shooterIdx].targetIndex].x - grid.actors[shooterIdx].x;
            } else if (grid.actors[shooterIdx].facing == 2) {
                gap = grid.actors[grid.actors[shooterIdx].targetIndex].y - grid.actors[shooterIdx].y;
            } else {
                gap = grid.actors[shooterIdx].x - grid.actors[grid.actors[shooterIdx].targetIndex].x;
            }
            if (gap > 0 && gap < distance) {
                distance = gap;
            }
        }
        grid.actors[shotIdx].speed = DataTable.speedOf(grid.actors[shotIdx].kindId);
        int steps = Math.max(1, distance / grid.actors[shotIdx].speed);
        grid.actors[shotIdx].arcHeight = grid.actors[shooterIdx].height * 3 >> 2;
        grid.actors[shotIdx].verticalSpeed = (byte) (grid.actors[shotIdx].arcHeight / steps - (6 * steps >> 1));
    }

    // Index of the entry whose free target slot lies farthest from the active actor
    private int findFarthestTarget(int kindIdx) {
        int minDist = 0;
        int maxDist = 0;
        int result = -1;
        int[][] coords = new int[6][2];
        for (int i = grid.slotCount - 1; i >= 0; i -= 1) {
            if (grid.entries[i].targetSlot >= 0 && grid.entries[i].targetSlot <= 5 && !occupied[grid.entries[i].targetSlot]) {
                maxDist = Math.abs(grid.actors[grid.activeIndex].x - grid.entries[grid.entries[i].targetSlot].targetX) + Math.abs(grid.actors[grid.activeIndex].y - grid.entries[grid.entries[i].targetSlot].targetY);
                if (maxDist > minDist) {
                    minDist = maxDist;
                    result = i;
                }
            }
        }
        return result;
    }

    // Draws two concentric circles with a six-pointed star inside the inner one
    private void drawSymbol(Graphics g, int centerY, int centerX, int gain, int direction) {
        g.setColor(direction);
        g.drawArc(centerY - gain, centerX - gain, gain << 1, gain << 1, 0, 360);
        gain -= 8;
        int slotCount = ((gain * 866) / 1000);
        int anchorY = gain >> 1;
        g.drawArc(centerY - gain, centerX - gain, gain << 1, gain << 1, 0, 360);
        g.drawLine(centerY - slotCount, centerX - anchorY, centerY + slotCount, centerX - anchorY);
        g.drawLine(centerY - slotCount, centerX + anchorY, centerY + slotCount, centerX + anchorY);
        g.drawLine(centerY, centerX - gain, centerY - slotCount, centerX + anchorY);
        g.drawLine(centerY, centerX - gain, centerY + slotCount, centerX + anchorY);
        g.drawLine(centerY, centerX + gain, centerY - slotCount, centerX - anchorY);
        g.drawLine(centerY, centerX + gain, centerY + slotCount, centerX - anchorY);
    }

    // Moves the drifting particles, frees those that left the view
    // and spawns a new one at an edge of the view
    public void spawnEnemies(byte skillType) {
        int count = 2;
        int interval = 80;
        int freeSlot = -1;
        switch (skillType) {
            case 0:
                break;
            case 4:
                count = 6;
                interval = 10;
                break;
        }
        for (int i = 15; i >= 0; --i) {
            if (effects[i].kind != 0) {
                if (skillType == 0) {
                    effects[i].x += effects[i].align;
                    effects[i].y += effects[i].style;
                } else if (skillType == 4) {
                    effects[i].y += effects[i].style;
                }
                if (effects[i].x < grid.emptyNode.clampedX - lives
                        || effects[i].x > grid.emptyNode.clampedX + 176 + marginRight
                        || effects[i].y < grid.emptyNode.clampedY - actionType
                        || effects[i].y > grid.emptyNode.clampedY + 208 + combo) {
                    effects[i].kind = 0;
                    freeSlot = i;
                } else {
                    --count;
                    if (count == 0) {
                        return;
                    }
                }
            } else {
                freeSlot = i;
            }
        }
        if (GameCanvas.tickCount % interval == 0 && count > 0 && freeSlot > -1) {
            if (skillType == 0) {
                int branch = UiDraw.randomBelow(768);
                if (branch < 88) {
                    effects[freeSlot].showEffect(
                            (short) 186, 6,
                            grid.emptyNode.clampedX + branch,
                            grid.emptyNode.clampedY);
                    effects[freeSlot].style = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].align = effects[freeSlot].style;
                } else if (branch < 176) {
                    effects[freeSlot].showEffect((short) 186, 7, grid.emptyNode.clampedX + branch, grid.emptyNode.clampedY);
                    effects[freeSlot].style = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].align = (byte) (-effects[freeSlot].style);
                } else if (branch < 280) {
                    effects[freeSlot].showEffect((short) 186, 7, grid.emptyNode.clampedX + 176, grid.emptyNode.clampedY + branch - 176);
                    effects[freeSlot].align = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].style = (byte) (-effects[freeSlot].align);
                } else if (branch < 384) {
                    effects[freeSlot].showEffect((short) 186, 8, grid.emptyNode.clampedX + 176, grid.emptyNode.clampedY + branch - 176);
                    effects[freeSlot].align = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].style = effects[freeSlot].align;
                } else if (branch < 472) {
                    effects[freeSlot].showEffect((short) 186, 5, grid.emptyNode.clampedX + branch - 176 - 208, grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].align = (byte) (-effects[freeSlot].style);
                } else if (branch < 560) {
                    effects[freeSlot].showEffect((short) 186, 8, grid.emptyNode.clampedX + branch - 176 - 208, grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].align = effects[freeSlot].style;
                } else if (branch < 664) {
                    effects[freeSlot].showEffect((short) 186, 6, grid.emptyNode.clampedX, grid.emptyNode.clampedY + branch - 352 - 208);
                    effects[freeSlot].align = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].style = effects[freeSlot].align;
                } else {
                    effects[freeSlot].showEffect((short) 186, 5, grid.emptyNode.clampedX, grid.emptyNode.clampedY + branch - 352 - 208);
                    effects[freeSlot].align = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].style = (byte) (-effects[freeSlot].align);
                }
            } else if (skillType == 4) {
                int dir = UiDraw.randomBelow(704);
                if (dir < 176) {
                    effects[freeSlot].showEffect(
                            (short) 208, 1,
                            grid.emptyNode.clampedX + dir,
                            grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else if (dir < 352) {
                    effects[freeSlot].showEffect(
                            (short) 208, 2,
                            grid.emptyNode.clampedX + dir - 176,
                            grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else if (dir < 528) {
                    effects[freeSlot].showEffect(
                            (short) 208, 3,
                            grid.emptyNode.clampedX + dir - 352,
                            grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else {
                    effects[freeSlot].showEffect(
                            (short) 208, 4,
                            grid.emptyNode.clampedX + dir - 528,
                            grid.emptyNode.clampedY + 208);
                    effects[freeSlot].style = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // 打开充值确认对话框 (仅当没有进行中的请求时)
    // -----------------------------------------------------------------------
    public void requestState(int result) {
        if (GameCanvas.netState == -1) {
            GameCanvas.netState = result;
            GameCanvas.confirmDialog.open(result);
        }
    }

    // 处理充值确认对话框的结果
    public void resolveState() {
        switch (GameCanvas.netState) {
            case 0:
                if (ConfirmDialog.active) {
                    GameState.maxSlots += 30000;
                    message = Texts.smsResultMessages[2];
                    if (GameCanvas.netStatePrev != -1) {
                        applyPendingAction();
                    } else {
                        mode = 47;
                        nextState = 41;
                    }
                }
                break;
        }
        if (!ConfirmDialog.active) {
            message = Texts.smsResultMessages[0];
            mode = 47;
            nextState = GameCanvas.netStatePrev == 0 ? 42 : 41;
        }
        GameCanvas.netState = -1;
        GameCanvas.netStatePrev = -1;
        ConfirmDialog.selection = 0;
        GameCanvas.confirmDialog.hide();
    }

    // -----------------------------------------------------------------------
    // 扣除价格并发放所购买的物品, 然后生成结果提示
    // -----------------------------------------------------------------------
    public void applyPendingAction() {
        GameState.maxSlots = GameState.maxSlots - Texts.shopItemPrices[GameCanvas.netStatePrev];
        switch (GameCanvas.netStatePrev) {
            case 0:
                {
                    setPhase(grid.activeIndex, (byte) 2);
                    grid.actors[grid.activeIndex].prevKind = grid.actors[grid.activeIndex].kind;
                    grid.actors[grid.activeIndex].prevY = grid.actors[grid.activeIndex].direction;
                    for (int i = 0; i < 1; ++i) {
                        GameState.alarmTimer[i] = GameState.simTimer[i];
                    }
                    int slots = GameCanvas.settingsBytes[1] == 0 ? 20 : 40;
                    if (GameState.slotCharge[0] < slots) {
                        GameState.gainIndex[0] = 0;
                        GameState.addSlotCharge((byte) 0);
                        addEffectOfType(grid.activeIndex);
                    }
                    if (message.equals(Texts.smsResultMessages[2])) {
                        message = Formatter.format(Texts.smsResultMessages[4],
                                new String[]{Texts.shopItemPrices[0] + "",
                                    Texts.shopItemNames[0],
                                    30000 - Texts.shopItemPrices[0] + ""});
                        mode = 47;
                        nextState = 41;
                    } else {
                        mode = 41;
                    }
                    GameCanvas.animTimer = 0;
                    break;
                }
            case 2: {
                GameState.addEntry(new Entry((short) 8, (byte) -10, (byte) -20, (byte) 0, 1));
                GameState.addEntry(new Entry((short) 0, (byte) -10, (byte) -20, (byte) 3, 5));
                GameState.addEntry(new Entry((short) 0, (byte) -10, (byte) -20, (byte) 2, 10));
                GameState.addEntry(new Entry((short) 2, (byte) -10, (byte) -20, (byte) 1, 20));
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[2] + "",
                        Texts.shopItemNames[2],
                        30000 - Texts.shopItemPrices[2] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[2]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
            case 3: {
                // The rare entry is only given when not owned yet, with a 1 in 20 chance
                Entry entry = null;
                Entry rareEntry = new Entry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1);
                if (UiDraw.indexOf(GameState.items, rareEntry) < 0 && UiDraw.randomBelow(20) == 0) {
                    entry = rareEntry;
                }
                if (entry == null) {
                    entry = new Entry((short) (14 + UiDraw.randomBelow(5)), (byte) 4, (byte) (3 + UiDraw.randomBelow(12)),
                            (byte) (GameState.slotCharge[0] / 5 + 1), 1);
                }
                GameState.addEntry(entry);
                addMessage(Texts.gainPrefixes[0] + DataTable.nameOf(entry) + "\u00d7" + entry.count);
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[3] + "",
                        DataTable.nameOf(entry),
                        30000 - Texts.shopItemPrices[3] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[3]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
            case 4: {
                GameCanvas.settingsBytes[0] = 1;
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[4] + "",
                        Texts.shopItemNames[4],
                        30000 - Texts.shopItemPrices[4] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[4]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
            case 5: {
                GameCanvas.settingsBytes[1] = 1;
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[5] + "",
                        Texts.shopItemNames[5],
                        30000 - Texts.shopItemPrices[5] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[5]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
            case 6: {
                GameCanvas.settingsBytes[2] = 1;
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[6] + "",
                        Texts.shopItemNames[6],
                        30000 - Texts.shopItemPrices[6] + ""
                    });
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[6]});
                }
                mode = 47;
                nextState = 41;
                if (stage == 9 && UnitTable.units[4].kind == 4) {
                    EventQueue.activate(2);
                }
                break;
            }
            case 7: {
                GameCanvas.settingsBytes[3] = 1;
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[7] + "",
                        Texts.shopItemNames[7],
                        30000 - Texts.shopItemPrices[7] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[7]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
            case 8: {
                GameCanvas.settingsBytes[4] = 1;
                if (message.equals(Texts.smsResultMessages[2])) {
                    message = Formatter.format(Texts.smsResultMessages[3], new String[]{
                        Texts.shopItemPrices[8] + "",
                        Texts.shopItemNames[8],
                        30000 - Texts.shopItemPrices[8] + ""
                    });
                    mode = 47;
                    nextState = 41;
                    bonusGranted = true;
                } else {
                    message = Formatter.format(Texts.smsResultMessages[1],
                            new String[]{Texts.shopItemNames[8]});
                }
                mode = 47;
                nextState = 41;
                break;
            }
        }
        GameCanvas.netStatePrev = -1;
    }

}
