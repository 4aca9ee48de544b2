import javax.microedition.lcdui.Graphics;

/**
 * Holds the paint, key and tick handlers for several numbered states. Handlers ask for a change of
 * state by writing nextState, and sometimes GameCanvas.nextState, rather than switching directly.
 * All drawing assumes a fixed 176 by 208 screen.
 */
public class GameScreen {
    GameCanvas game;
    MapLoader world;
    ScreenView player;
    private int nextMenuState;
    protected int nextState;
    protected int mode;
    protected int earlierState;
    public static int caseCount;
    public static byte dialogIndex;
    private int[] drawOrder;
    private int counter;
    private int page;
    private int phase;
    private int limitY;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int arrowX;
    private int arrowY;
    private int anchorX;
    private int anchorY;
    private int arrowTipX;
    private int arrowTipY;
    private boolean cursorShown;
    public int[] choices;
    public int bonus2;
    public int targetActor;
    public short delay;
    public int selectedIndex;
    public byte hasCancel;
    public int shake;
    public int shakeOffset;
    public static byte cursor2;
    public String message;
    public byte phaseType;
    public int backColor;
    public int fadeAlpha;
    public static byte[] byteBuffer;
    private int[] optionIds;
    private int counter2;
    private int scrollOffset;
    private boolean clickLock;
    private boolean[] occupied;
    private int[] counters;
    public boolean confirmPending;

    private void paintTitle(Graphics graphics) {
        // The full-screen text mode is used only when no fade is active and phaseType is 2. Every
        // other case draws over the scene.
        if (fadeAlpha != 0 || phaseType != 2) {
            GameCanvas.formatter.setColor(0);
            paintHud(graphics);
            if (earlierState != 46) {
                paintBoard(graphics);
            }
            paintMessages(graphics);
            graphics.setClip(0, 0, 176, 208);
            // The pointer exists only when arrowX and arrowTipX differ. A panel is drawn for phase
            // type 1 or whenever a pointer exists.
            if (phaseType == 1 || arrowX != arrowTipX) {
                graphics.setColor(16777215);
                graphics.fillRoundRect(limitY, panelY, panelWidth, panelHeight, 10, 10);
                graphics.setColor(0);
                graphics.drawRoundRect(limitY, panelY, panelWidth, panelHeight, 10, 10);
                if (arrowX != arrowTipX) {
                    // speech bubble pointer
                    graphics.setColor(16777215);
                    graphics.fillTriangle(arrowX, arrowY, anchorX, anchorY, arrowTipX, arrowTipY);
                    graphics.setColor(0);
                    graphics.drawLine(arrowX, arrowY, anchorX, anchorY);
                    graphics.drawLine(arrowX, arrowY, arrowTipX, arrowTipY);
                    graphics.setColor(16777215);
                    // Overdraws the panel border between the two base corners so the pointer joins
                    // the bubble. The span only lands between them when anchorX is left of
                    // arrowTipX.
                    graphics.fillRect(anchorX + 1, anchorY, Math.abs(anchorX - arrowTipX) - 1, 1);
                }
                if (cursorShown) {
                    UiDraw.drawArrow(graphics, limitY + panelWidth - 4 - GameCanvas.halfLine, panelY + panelHeight - 2 - GameCanvas.halfLine, GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
                }
            }
            if (GameCanvas.bestIndex < GameCanvas.formatter.getCount()) {
                // drawMarkedEntries returns the new cursor visibility, which the next key press
                // reads.
                cursorShown = GameCanvas.formatter.drawMarkedEntries(graphics, limitY + 4, panelY + 4, GameCanvas.bestIndex, cursorShown);
                return;
            }
            return;
        }
        cursorShown = true;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 176, 208);
        GameCanvas.formatter.setColor(16777215);
        if (GameCanvas.bestIndex < GameCanvas.formatter.getCount()) {
            // Centres the box; subtraction binds before the shift. Panel 108 by 100 gives x = (176
            // - 100) >> 1 = 38 and y = (208 - 100) >> 1 = 54.
            GameCanvas.formatter.drawBox(graphics, 176 - (panelWidth - 8) >> 1, 208 - panelHeight >> 1, 17, GameCanvas.bestIndex, true);
        }
    }

    private void handleKeyPress(int key) {
        switch (key) {
            case 5:
                if (!cursorShown) {
                    cursorShown = true;
                } else {
                    cursorShown = false;
                }
                // There is no upper bound here. paintTitle draws text only while bestIndex is
                // below the formatter's page count.
                GameCanvas.bestIndex += 1;
                return;
            case 10:
                if (!cursorShown) {
                    cursorShown = true;
                    return;
                } else {
                    confirmSelection();
                    return;
                }
            default:
                return;
        }
    }

    private void confirmSelection() {
        if (earlierState == 46 || earlierState == 41) {
            // Only phases 0 to 19 are passed on to EventQueue. A phase of -1 passes nothing.
            if (phase > -1 && phase < 20) {
                EventQueue.advanceTo(phase);
            }
            nextState = earlierState;
            return;
        }
        if (earlierState == 48) {
            if (bonus2 == 0) {
                nextState = 41;
                return;
            }
            if (UnitTable.units[selectedIndex].status == 1) {
                // Quest text is indexed from unit 50, so selectedIndex must be at least 50 here.
                // An empty entry skips the dialogue and goes straight to selectTarget.
                if (GameText.questDialogue[selectedIndex - 50] == "") {
                    nextState = 41;
                    selectTarget(selectedIndex, -1);
                    return;
                } else {
                    nextState = 41;
                    GameCanvas.nextState = 50;
                    return;
                }
            }
            if (UnitTable.units[selectedIndex].status == 3) {
                // Completed units also skip the dialogue when maxLevel is 0. Other statuses leave
                // the state unchanged.
                if (UnitTable.units[selectedIndex].maxLevel == 0 || GameText.questDialogue[selectedIndex - 50] == "") {
                    nextState = 41;
                    selectTarget(selectedIndex, -1);
                } else {
                    nextState = 41;
                    GameCanvas.nextState = 50;
                }
            }
        }
    }

    private void resetSlots() {
        for (int i = world.actorCount; i < world.actorCount + 20; i++) {
            setPhase(i, (byte) 0);
        }
    }

    private void update() {
        game.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            GameCanvas.animTimer--;
            // The next state is requested one tick before the timer reaches 0, so the final
            // countdown tick and the switch happen together.
            if (GameCanvas.animTimer == 1) {
                nextState = nextMenuState;
            }
            return;
        }
        if (GameCanvas.animTimer < 0) {
            GameCanvas.animTimer++;
            return;
        }
        // Re-armed every tick while dialog 56 is current. A fresh value of 5 gives four ticks of
        // offset before it returns to 0.
        if (dialogIndex == 56) {
            shake = 5;
        }
        if (shake > 0) {
            shake--;
            if (shake > 0) {
                // alternates between +2 and -2 every tick
                shakeOffset = 2 - ((GameCanvas.tickCount & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        EventQueue.tick();
        collectVisible();
        updateHud();
        for (int i = counter - 1; i >= 0; i--) {
            int idx = drawOrder[i];
            // Only actors in state 3 that still have a fallback entry and cannot reach that
            // entry's target are handled here.
            if (world.actors[idx].state == 3 && world.actors[idx].savedFallback > -1 && !canMove(idx, world.entries[world.actors[idx].savedFallback].targetX, world.entries[world.actors[idx].savedFallback].targetY, world.actors[idx].speedLevel)) {
                if (checkSlotFree(world.entries[world.actors[idx].savedFallback].slotIndex, 1)) {
                    moveTo(world.entries[world.actors[idx].savedFallback], computeCellOperand(world.entries[world.actors[idx].savedFallback], idx, -1), -1);
                }
                // One link of the fallback chain is consumed per tick, whether or not the move was
                // made. Reaching the end of the chain (-1) while still in state 3 drops the actor
                // to phase 2.
                world.actors[idx].savedFallback = world.entries[world.actors[idx].savedFallback].nextIndex;
                if (world.actors[idx].savedFallback == -1 && world.actors[idx].state == 3) {
                    setPhase(idx, (byte) 2);
                }
            }
        }
        world.emptyNode.flushNodes();
    }

    private void paintScene(Graphics graphics) {
        if (fadeAlpha != 0 || phaseType != 2) {
            paintHud(graphics);
            graphics.setClip(0, 0, 176, 208);
            paintMessages(graphics);
            if (fadeAlpha != 0) {
                UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, backColor, fadeAlpha);
            }
            if (GameCanvas.animTimer != 0) {
                UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
                return;
            }
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 176, 208);
    }

    private void initPage() {
        GameCanvas.bestIndex = 0;
        GameCanvas.formatter.setSize(168, 156);
        GameCanvas.formatter.setFont(GameCanvas.fontLarge);
        GameCanvas.formatter.setText(message);
        GameCanvas.formatter.setColor(0);
    }

    private void cleanupTurn() {
        game.playSoundEvent((byte) 1);
        updateHud();
    }

    private void paintHints(Graphics graphics) {
        // Nothing is drawn, not even the HUD, once bestIndex is past the last page.
        if (GameCanvas.bestIndex >= GameCanvas.formatter.getCount()) {
            return;
        }
        paintHud(graphics);
        int menuWidth = 176;
        int menuX = 0;
        int menuHeight = 208;
        int menuY = 0;
        graphics.setClip(menuX, menuY, menuWidth, menuHeight);
        UiDraw.drawPanelFrame(graphics, menuX, menuY, menuWidth, menuHeight);
        graphics.setColor(4796180);
        graphics.fillRect(menuX, menuY, 176, 20);
        graphics.setColor(8543288);
        graphics.drawRect(menuX + 1, menuY + 1, 173, 17);
        if (GameCanvas.formatter.getCount() > 1) {
            graphics.setColor(16777215);
            graphics.setFont(GameCanvas.fontLarge);
            if (GameCanvas.bestIndex + 1 < GameCanvas.formatter.getCount()) {
                UiDraw.drawArrow(graphics, menuX + menuWidth - 4 - GameCanvas.halfLine, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16777215, 16777215);
            }
            // Anchor 24 is TOP|RIGHT, so the page text ends just left of the next-page arrow.
            graphics.drawString("页码" + (GameCanvas.bestIndex + 1) + "/" + GameCanvas.formatter.getCount(), menuX + menuWidth - 8 - GameCanvas.halfLine, menuY + (20 - GameCanvas.fontHeight >> 1) + GameCanvas.textYOffset, 24);
            if (GameCanvas.bestIndex > 0) {
                int textWidth = GameCanvas.fontLarge.stringWidth("页码" + (GameCanvas.bestIndex + 1) + "/" + GameCanvas.formatter.getCount());
                // Places the previous-page arrow left of the page text, using the measured width
                // of that same string.
                UiDraw.drawArrow(graphics, menuX + menuWidth - 12 - (GameCanvas.halfLine << 1) - textWidth, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16777215, 16777215);
            }
        }
        GameCanvas.formatter.drawEntries(graphics, menuX + 4, menuY + 20 + 4, GameCanvas.bestIndex);
        GameCanvas.paintCorners(graphics, (byte) 2);
        GameCanvas.paintCorners(graphics, (byte) 6);
        switch (selectedIndex) {
            case 78:
            case 79:
            case 80:
            case 81:
            case 83:
                GameCanvas.paintCorners(graphics, (byte) 1);
                break;
            default:
                GameCanvas.paintCorners(graphics, (byte) 6);
                break;
        }
        paintMessages(graphics);
    }

    private void chooseItem(int key) {
        int i;
        switch (key) {
            case 10:
                if (selectedIndex > -1) {
                    switch (selectedIndex) {
                        case 78:
                            i = 4;
                            break;
                        case 79:
                            i = 1;
                            break;
                        case 80:
                            i = 2;
                            break;
                        case 81:
                            i = 3;
                            break;
                        case 83:
                            i = 6;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    // Cleared so a repeated confirm with no new selection falls back to the item
                    // remembered in GameCanvas.netStatePrev.
                    selectedIndex = -1;
                } else {
                    i = -1;
                }
                // Nothing happens when neither a new item nor a remembered one is available.
                if (i != -1 || GameCanvas.netStatePrev != -1) {
                    if (i == 1) {
                        requestState(0);
                        return;
                    }
                    if (i != -1) {
                        GameCanvas.netStatePrev = i;
                    }
                    // The purchase goes ahead only when GameState.maxSlots covers the price of the
                    // remembered item.
                    if (GameState.maxSlots >= GameText.shopItemPrices[GameCanvas.netStatePrev]) {
                        applyPendingAction();
                        return;
                    }
                    // Setting 79 here means the next confirm maps to item 1 and goes to
                    // requestState(0) instead of retrying the same purchase.
                    selectedIndex = 79;
                    message = "您的金币不够。%n%您可立刻获得3万金币，" + GameCanvas.dialog.getPrice(1) + "%n%客服电话 010-55500000";
                    GameCanvas.formatter.setText(message);
                    return;
                }
                return;
            case 11:
                // Returning to state 46 leaves netStatePrev and confirmPending as they are.
                if (earlierState == 46) {
                    nextState = 46;
                    return;
                }
                nextState = earlierState;
                if (confirmPending) {
                    game.menuType = 0;
                    GameCanvas.nextState = -11;
                    confirmPending = false;
                }
                GameCanvas.netStatePrev = -1;
                return;
            case 4:
                // Paging is clamped between the first and last page of the formatter.
                if (GameCanvas.bestIndex > 0) {
                    GameCanvas.bestIndex += -1;
                    return;
                }
                return;
            case 6:
                if (GameCanvas.bestIndex + 1 < GameCanvas.formatter.getCount()) {
                    GameCanvas.bestIndex += 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void initChoices() {
        if (mode == 50) {
            choices = UnitData.collectAvailableOptions(dialogIndex, delay);
        } else {
            bonus2 = 0;
        }
        String[] menuItems = new String[1];
        counters = new int[1];
        counters[0] = 114 - (player.padding << 1);
        // choices[0] holds the row count; the option ids sit at choices[1] up to
        // choices[choices[0] - 1]. Text width leaves padding on both sides of the 114-pixel panel.
        GameCanvas.recordList.setPanel(114, choices[0] * GameCanvas.lineHeight, GameCanvas.fontLarge, counters[0], GameCanvas.lineHeight, 0, 1);
        // No talk row is offered when there is no target actor or the target uses sprite 101;
        // hasCancel then also shifts the row-to-choice mapping by one.
        if (targetActor == -1 || world.actors[targetActor].spriteId == 101) {
            hasCancel = 1;
            selectedIndex = choices[bonus2 + 1];
        } else {
            hasCancel = 0;
            selectedIndex = -1;
            menuItems[0] = "对话";
            GameCanvas.recordList.setItemText(0, menuItems, counters);
        }
        if (hasCancel == 0) {
            selectedIndex = choices[bonus2];
        }
        for (int i = 1; i < choices[0]; i++) {
            switch (choices[i]) {
                case 78:
                    menuItems[0] = GameText.shopItemNames[4];
                    break;
                case 79:
                    menuItems[0] = GameText.shopItemNames[1];
                    break;
                case 80:
                    menuItems[0] = GameText.shopItemNames[2];
                    break;
                case 81:
                    menuItems[0] = GameText.shopItemNames[3];
                    break;
                case 82:
                    menuItems[0] = GameText.questItemNames[28];
                    break;
                default:
                    menuItems[0] = GameText.questItemNames[choices[i] - 50];
                    if (UnitTable.units[choices[i]].status == 2 && UnitTable.meetsRequirements(choices[i]) || UnitTable.units[choices[i]].status == 3) {
                        menuItems[0] = menuItems[0] + "(『完成』)";
                    }
                    break;
            }
            GameCanvas.recordList.setItemText(i, menuItems, counters);
        }
    }

    private void resetView() {
        game.playSoundEvent((byte) 1);
        updateHud();
    }

    private void paintChoices(Graphics graphics) {
        int i = 0;
        int menuY = 48;
        int menuHeight = 20 + (GameCanvas.lineHeight * GameCanvas.recordList.itemCount);

        paintHud(graphics);
        // Skips drawing for one frame while previousState is -8 and moves it to -7.
        // handleNavigation ignores keys during that frame.
        if (game.previousState == -8) {
            game.previousState = -7;
            return;
        }
        int menuX;
        if (144 > 20 + GameCanvas.recordList.contentWidth) {
            menuX = 16;
        } else {
            // Narrow lists sit at x = 16; wider ones are centred. Content 100 wide gives 120 <
            // 144, so x = 16. Content 130 wide gives (156 - 130) >> 1 = 13.
            menuX = 156 - GameCanvas.recordList.contentWidth >> 1;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(GameCanvas.fontLarge);
        UiDraw.drawSideHeader(graphics, menuX, menuY, menuHeight);
        int listTop = menuY + 20;
        graphics.setColor(8308732);
        graphics.fillRect(menuX + 2, menuY + 20 + (GameCanvas.lineHeight * bonus2) + 2, GameCanvas.recordList.contentWidth - 4, GameCanvas.lineHeight - 4);
        graphics.setColor(0);
        while (i < GameCanvas.recordList.itemCount) {
            boolean z;
            if (i == bonus2) {
                z = true;
            } else {
                z = false;
            }
            RecordList.drawItem(graphics, GameCanvas.recordList.items[i].labels[0], menuX + player.padding, listTop + (GameCanvas.lineHeight * i) + GameCanvas.textYOffset, counters[0], GameCanvas.lineHeight, 17, z);
            i++;
        }
        GameCanvas.paintCorners(graphics, (byte) 2);
        GameCanvas.paintCorners(graphics, (byte) 6);
        paintMessages(graphics);
    }

    private void handleNavigation(int key) {
        int i;
        if (game.previousState == -8) {
            return;
        }
        // Keys are ignored while a transition timer is running.
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 5:
                // On the talk row, state 45 is entered only when mapVariant returns a non-negative
                // page.
                if (hasCancel == 0 && bonus2 == 0) {
                    page = UnitData.mapVariant(dialogIndex, delay);
                    if (page > -1) {
                        phase = -1;
                        nextState = 45;
                        return;
                    }
                    return;
                } else {
                    // Ids of 74 and above go to handleAction. Lower ids are unit indices checked
                    // against UnitTable.
                    if (selectedIndex >= 74) {
                        handleAction(selectedIndex);
                        return;
                    }
                    if (UnitTable.units[selectedIndex].status == 1) {
                        player.flagShown = 0;
                        GameState.pendingStat = (short) selectedIndex;
                        nextState = 50;
                        player.requestedState = 7;
                        return;
                    }
                    // The same condition marks an entry as finished in initChoices, so only marked
                    // entries and status 1 entries open state 50.
                    if (UnitTable.units[selectedIndex].status == 2 && UnitTable.meetsRequirements(selectedIndex) || UnitTable.units[selectedIndex].status == 3) {
                        player.flagShown = 0;
                        GameState.pendingStat = (short) selectedIndex;
                        nextState = 50;
                        player.requestedState = 7;
                        return;
                    }
                    return;
                }
            case 2:
                // Row count is choices[0] minus hasCancel. Without the talk row, cursor row r maps
                // to choices[r + 1]. With it, row 0 is the talk row and row r > 0 maps to
                // choices[r].
                i = choices[0] - hasCancel;
                // Adding the row count before subtracting keeps the modulo non-negative, so moving
                // up from the top row wraps to the bottom. With 4 rows, row 0 goes to (0 + 4 - 1)
                // % 4 = 3.
                bonus2 = ((bonus2 + i) - 1) % i;
                if (hasCancel != 0) {
                    if (hasCancel == 1) {
                        selectedIndex = choices[bonus2 + 1];
                        return;
                    }
                    return;
                } else if (bonus2 > 0) {
                    selectedIndex = choices[bonus2];
                    return;
                } else {
                    selectedIndex = -1;
                    return;
                }
            case 8:
                bonus2 = (bonus2 + 1) % (choices[0] - hasCancel);
                if (hasCancel == 0) {
                    if (bonus2 > 0) {
                        selectedIndex = choices[bonus2];
                        return;
                    } else {
                        selectedIndex = -1;
                        return;
                    }
                } else if (hasCancel == 1) {
                    selectedIndex = choices[bonus2 + 1];
                    return;
                } else {
                    return;
                }
            case 11:
                nextState = 41;
                return;
            default:
                return;
        }
    }

    private void updateMap() {
        player.resetState();
    }

    private void advanceUnitTurn() {
        game.playSoundEvent((byte) 1);
        if (GameCanvas.animTimer > 0) {
            GameCanvas.animTimer--;
        } else if (GameCanvas.animTimer < 0) {
            GameCanvas.animTimer++;
            // A negative timer counts up, and the return to earlierState is requested on the tick
            // it reaches -1. The player timer advances only once the timer is exactly 0.
            if (GameCanvas.animTimer == -1) {
                nextState = earlierState;
            }
        } else {
            player.updateTimer();
        }
    }

    public void paint2(Graphics graphics) {
        if (GameCanvas.animTimer == 0) {
            player.paint(graphics);
            return;
        }
        paintHud(graphics);
        if (GameCanvas.animTimer != 0) {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }

    private void handleAction2(int key) {
        if (GameCanvas.animTimer == 0) {
            player.handleKey(key);
        }
    }

    private void endLevel() {
        // Mode 47 starts at 54, below the 80 hold, so it runs straight down to 0 with no box shown
        // at 80.
        if (mode == 47) {
            GameCanvas.animTimer = 54;
            GameCanvas.formatter.clear();
            GameCanvas.formatter.setColor(16777215);
            GameCanvas.formatter.setSize(176 - (GameCanvas.padding << 1), 208 - (GameCanvas.padding << 1));
            GameCanvas.formatter.setText("之后再也没人见过至尊宝，齐天大圣果然如至尊宝所说，只是个传说而已。世界陷入危机……%n%是否要读取进度？");
            return;
        }

        GameCanvas.animTimer = 90;
        GameCanvas.bestIndex = 0;
        GameCanvas.formatter.clear();
        GameCanvas.formatter.setFont(GameCanvas.fontLarge);
        GameCanvas.formatter.setColor(0);
        GameCanvas.formatter.setSize(114 - (GameCanvas.padding << 1), GameCanvas.lineHeight << 2);
        GameCanvas.formatter.setText(GameText.halfLine[0]);
    }

    private void updateAnimation() {
        // The timer counts down from 90 only to 80 and then holds, because neither branch runs at
        // exactly 80. The box drawn at 80 stays up until the timer is moved below 80 from
        // elsewhere.
        if (GameCanvas.animTimer > 80) {
            GameCanvas.animTimer--;
        } else if (GameCanvas.animTimer < 80 && GameCanvas.animTimer > 0) {
            GameCanvas.animTimer--;
            if (GameCanvas.animTimer == 0) {
                // Below 80 the timer runs down to 0, and state 44 is requested on the tick it
                // reaches 0.
                nextState = 44;
            }
        }
        if (GameCanvas.animTimer > 40) {
            updateHud();
        }
    }

    private void paintFadeIn(Graphics graphics) {
        int menuWidth = 114;
        // Example with lineHeight 16 and padding 4: height = 20 + 64 + 8 = 92, y = (208 - 92) >> 1
        // = 58, x = (176 - 114) >> 1 = 31.
        int menuHeight = 20 + (GameCanvas.lineHeight << 2) + (GameCanvas.padding << 1);
        int menuX = 176 - menuWidth >> 1;
        int menuY = 208 - menuHeight >> 1;
        if (GameCanvas.animTimer >= 80) {
            paintHud(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        // Text shows while the timer is between 1 and 39. Timers 41 to 46 and 1 to 6 add a dark
        // tint whose strength follows the timer.
        if (GameCanvas.animTimer > 0 && GameCanvas.animTimer < 40) {
            graphics.setColor(16777215);
            GameCanvas.formatter.drawBox(graphics, GameCanvas.padding, GameCanvas.padding, 3, 0, true);
        }
        if (GameCanvas.animTimer == 80) {
            UiDraw.drawSideHeader(graphics, menuX, menuY, menuHeight);
            graphics.setColor(0);
            graphics.setClip(menuX + GameCanvas.padding, menuY + 20 + GameCanvas.padding, menuWidth - (GameCanvas.padding << 1), GameCanvas.lineHeight << 2);
            GameCanvas.formatter.drawEntries(graphics, menuX + GameCanvas.padding, menuY + 20 + GameCanvas.padding, GameCanvas.bestIndex);
            graphics.setClip(0, 0, 176, 208);
            if (GameCanvas.bestIndex > 0) {
                UiDraw.drawArrow(graphics, menuX + GameCanvas.padding, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            }
            if (GameCanvas.bestIndex + 1 < GameCanvas.formatter.getCount()) {
                UiDraw.drawArrow(graphics, menuX + menuWidth - GameCanvas.padding - GameCanvas.halfLine, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16776960, 0);
            }
            GameCanvas.paintCorners(graphics, (byte) 1);
            GameCanvas.paintCorners(graphics, (byte) 2);
        } else if (GameCanvas.animTimer < 47 && GameCanvas.animTimer > 40) {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer - 40);
        } else if (GameCanvas.animTimer < 7) {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }
}
