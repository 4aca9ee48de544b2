import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    GameCanvas game;
    MapLoader world;
    EventQueue eventQueue;
    ScreenView menuView;
    FloatingText[] effects;
    private int nextMenuState;
    protected int nextState;
    protected int mode;
    protected int earlierState;
    public static int entranceId;
    // 当前关卡编号。
    public static byte stage;
    public static byte currentStage;
    /**
     * Only the first drawCount entries are valid. Every loop walks them from drawCount - 1 down to 0.
     */
    private int[] drawOrder;
    private int drawCount;
    public byte[] heldDirections;
    private int page;
    private int step;
    private int phase;
    private int panelX;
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
    public int subState;
    public int questTimerY;
    public int[] choices;
    public int choiceRow;
    public int tick;
    public int selectedIndex;
    public short npcId;
    public int waitLeft;
    public byte noTalkRow;
    public int shake;
    public int shakeOffset;
    public int offsetX;
    public int offsetY;
    public static byte mapMode;
    public static short playerSpriteId;
    private static String[]
    labels;
    private static byte[] labelTimers;
    public String message;
    public static boolean actionPending;
    // 倒计时，归零时对 timedQuest 调用 failQuest。
    public int questTimer;
    // 正在计时的单位编号，-1 表示没有。
    public int timedQuest;
    public byte phaseType;
    public int backColor;
    public int fadeAlpha;
    public static int shopIndex;
    public static byte returnStage;
    public static short[] effectIds;
    public static byte[] effectPriorities;
    public static short[] effectTicks;
    /**
     * Holds the damage value while resolveAttack runs. A negative value after recoil means
     * healing.
     */
    private int damage;
    /**
     * ownBox, targetBox and box are scratch boxes read as {left, top, width, height}. Each call
     * overwrites them.
     */
    private int[] ownBox;
    private int[] targetBox;
    private int[] box;
    /**
     * moveStepY and moveStepX hold the vertical and horizontal shares of the step computed in
     * stepToward, and they keep their values between calls.
     */
    private int moveStepX;
    private int moveStepY;
    private int clickedActor;
    private boolean clickLock;
    /**
     * Indexed by entry nodeId. True while a unit's pathIndex points at that node.
     */
    private boolean[] occupied;
    private byte stageCategory;
    public static byte terrainType;
    private int[] columnWidths;
    private String[] names;
    // 130 号单位血量已越过的阈值阶段。
    private byte bossHealthStage;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    public int marginBottom;
    public boolean bonusGranted;

    public GameScreen(GameCanvas game)
    {
        this.game = game;
        eventQueue = new EventQueue(this);
        menuView = new ScreenView(this);
        world = new MapLoader();
        GameState.reset();

    }

    public void resetState()
    {
        earlierState = -1;
        mode = -1;
        nextState = 40;
        heldDirections = new byte[4];

        for (int i = 3; i >= 0; i--)
        {
            heldDirections[i] = 0;

        }

        shake = 0;
        shakeOffset = 0;
        page = 0;
        step = 0;
        phase = 0;
        panelX = 8;
        // The inner width is the 176-pixel screen less panelX on each side. With panelX 8 this is
        // 160.
        panelWidth = 176 - (panelX << 1);
        // Two text lines plus 10 pixels of padding.
        panelHeight = (GameCanvas.lineHeight << 1) + 10;
        offsetX = 0;
        offsetY = 0;
        drawOrder = null;
        drawCount = 0;
        questTimer = 0;
        timedQuest = -1;
        subState = 0;
        choices = null;
        choiceRow = 0;
        tick = 0;
        selectedIndex = 0;
        npcId = 0;
        waitLeft = 0;
        mapMode = 1;
        labels = new String[5];
        labelTimers = new byte[5];
        questTimerY = 8;
        message = null;
        actionPending = false;
        effectIds = new short[20];
        effectPriorities = new byte[20];
        effectTicks = new short[20];
        clearCooldowns();
        world.reset();
        UnitTable.initAll();
        currentStage = -1;
        stage = 1;
        entranceId = 0;

        // -1 marks a session started from a saved game.
        if (game.loadSaved) entranceId = -1;

        GameCanvas.animTimer = -4;
        nextMenuState = 40;
        mapMode = 2;
        clickedActor = -1;
        bonusGranted = false;
    }

    public void release()
    {
        GameState.clearAll();

        // Each part is released at most once, and its reference is cleared so a second call skips
        // it.
        if (world != null)
        {
            world.release();
            world = null;
        }

        if (eventQueue != null)
        {
            EventQueue.clearItems();
            eventQueue = null;
        }

        if (menuView != null)
        {
            menuView.clearLists();
            menuView = null;
        }

    }

    public void applyState()
    {
        // Nothing is re-initialised unless the requested state differs from the current one.
        if (nextState == mode) return;

        // Clears the held-direction buffer so directions pressed in one state do not carry into
        // the next.
        for (int i = 3; i >= 0; i--)
        {
            heldDirections[i] = 0;

        }

        GameCanvas.tickCount = 0;

        switch (nextState)
        {
        case 40:
            beginLevel();
            break;
        case 41:
            initOccupiedNodes();
            break;
        case 42:
            enterGameOver();
            break;
        case 43:
            showEnding();
            break;
        case 45:
            beginDialogue();
            break;
        case 46:
            resetSlots();
            break;
        case 47:
            initMessagePage();
            break;
        case 48:
            initChoices();
            break;
        case 50:
            enterMenu();
            break;
        case 51:
            beginActorSwitch();
            break;
        }

        // The previous mode is recorded before the switch. States 44 and 49 have no init step.
        earlierState = mode;
        mode = nextState;
    }

    public void updateState()
    {
        // Moves fadeAlpha one step toward zero per update, from either sign.
        if (fadeAlpha > 0)
        {
            fadeAlpha--;

        }

        else if (fadeAlpha < 0)
        {
            fadeAlpha++;

        }

        switch (mode)
        {
        case 40:
            updateLoading();
            break;
        case 41:
            updateBattle();
            break;
        case 42:
            updateGameOver();
            break;
        case 43:
            advanceScroll();
            break;
        case 44:
            beginPhase();
            break;
        case 45:
            updateDialogue();
            break;
        case 46:
            update();
            break;
        case 47:
            updateMessagePage();
            break;
        case 48:
            updateChoices();
            break;
        case 50:
            updateMenu();
            break;
        case 51:
            updateActorSwitch();
            break;
        }

        // A nextState below 40 is a canvas-level state. It is handed to GameCanvas, and nextState
        // is put back to mode so applyState here does not react to it.
        if (nextState < 40)
        {
            GameCanvas.nextState = nextState;
            nextState = mode;
        }

    }

    public void paintState(Graphics graphics)
    {
        switch (mode)
        {
        case 40:
            paintLoading(graphics);
            return;
        case 41:
            paint(graphics);
            return;
        case 42:
            paintGameOver(graphics);
            return;
        case 43:
            paintEnding(graphics);
            return;
        case 44:
            clearScreen(graphics);
            return;
        case 45:
            paintDialogue(graphics);
            return;
        case 46:
            paintScene(graphics);
            return;
        case 47:
            paintMessagePage(graphics);
            return;
        case 48:
            paintChoices(graphics);
            return;
        case 50:
            paintMenu(graphics);
            return;
        case 51:
            paintActorSwitch(graphics);
            return;
        case 49:
        default:
            return;
        }
    }

    public void handleKey(int key)
    {
        switch (mode)
        {
        case 45:
            handleDialogueKey(key);
            break;
        case 47:
            chooseItem(key);
            break;
        case 48:
            handleNavigation(key);
            break;
        case 50:
            handleMenuKey(key);
            break;
        case 41:
            useCommand(key);
            break;
        case 43:
            handleKeyPress(key);
            break;
        case 42:
            handleGameOverKey(key);
            break;
        }

        if (nextState < 40)
        {
            GameCanvas.nextState = nextState;
            nextState = mode;
        }

    }

    public void recordKey(int key)
    {
        int mask = 0;

        if (mode == 41)
        {
            clickLock = false;

            switch (key)
            {
            case 2:
                mask = 1;
                break;
            case 6:
                mask = 2;
                break;
            case 8:
                mask = 4;
                break;
            case 4:
                mask = 8;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            }

            // drop the released direction from the held-direction buffer
            if (mask != 0)
            {
                int idx;

                // Finds the first slot holding the released mask. When none matches, idx ends at 4
                // and nothing is shifted.
                for (idx = 0; idx < 4 && heldDirections[idx] != mask; idx++)
                {
                    ;
                }

                // Shifts the later entries left over the removed one so the remaining held
                // directions stay in press order.
                for (; idx < 3; idx++)
                {
                    heldDirections[idx] = heldDirections[idx + 1];

                }

                // Slot 3 is zeroed in every case, including when no entry matched.
                heldDirections[3] = 0;
            }
        }

        else if (mode == 43)
        {
            handleKeyRelease(key);
        }

    }

    private void beginLevel()
    {
        GameCanvas.animTimer = 7;
        subState = 0;
        GameState.cursor = 0;
        effects = null;
    }

    private void updateLoading()
    {
        game.playSoundEvent((byte) 1);

        if (GameCanvas.animTimer > 0)
        {
            GameCanvas.animTimer--;

        }

        else if (GameCanvas.animTimer == 0)
        {
            shake = 0;
            shakeOffset = 0;
            phaseType = 1;
            backColor = 0;
            fadeAlpha = 0;
            advanceLoad();
        }

        else if (GameCanvas.animTimer < 0)
        {
            GameCanvas.animTimer++;

            // The state switch is issued one step before the timer reaches zero.
            if (GameCanvas.animTimer == -1)
            {
                nextState = nextMenuState;
            }
        }

    }

    // loads the level one step per call, counted by subState
    private void advanceLoad()
    {
        if (subState == 0)
        {
            EventQueue.reset();
            loadStage();
            subState = 1;

        }

        else if (subState <= world.endIndex + 1)
        {
            world.enterStage(subState - 1);
            subState++;

        }

        else if (subState == world.endIndex + 2)
        {
            loadUnits();
            // Sized to the actor count plus 20 extra entries.
            drawOrder = new int[world.actorCount + 20];

            // The player is taken from the active actor only when none is set yet. A loaded save
            // uses reload, otherwise init is used.
            if (GameState.player == null)
            {
                GameState.player = world.actors[world.activeIndex];

                if (game.loadSaved)
                {
                    GameState.reload();
                }

                else
                {
                    GameState.init();
                }

            }

            world.actors[world.activeIndex].hidden = false;
            subState++;
        }

        else if (subState == world.endIndex + 3)
        {
            world.camera.reset();

            // Centres a map narrower than the 176-pixel screen. Subtraction binds before the
            // shift, so the value is (176 - width) / 2. For example, mapColumns 10 with tileShiftX 4
            // gives 160 pixels and offsetX 8.
            if (world.mapColumns << world.tileShiftX < 176)
            {
                offsetX = 176 - (world.mapColumns << world.tileShiftX) >> 1;

            }

            else
            {
                offsetX = 0;

            }

            // The same centring against the 208-pixel screen height, kept in offsetY.
            if (world.mapRows << world.tileShiftY < 208)
            {
                offsetY = 208 - (world.mapRows << world.tileShiftY) >> 1;

            }

            else
            {
                offsetY = 0;

            }

            subState++;
        }

        else if (subState == world.endIndex + 4)
        {
            startGame();
            subState++;

        }

        else if (subState == world.endIndex + 5)
        {
            if (EventQueue.checkFinish())
            {
                nextMenuState = 46;

            }

            else
            {
                nextMenuState = 41;

            }

            // Phase type 2 skips the fade and switches at once. Otherwise a 7-step fade-in runs,
            // counted up by updateLoading.
            if (phaseType == 2)
            {
                fadeAlpha = 0;
                nextState = nextMenuState;
            }

            else
            {
                GameCanvas.animTimer = -7;

            }

            currentStage = stage;
            collectVisible();

            if (stage >= 2 && stage <= 5)
            {
                returnStage = 2;

            }

            else if (stage == 29)
            {
                returnStage = 29;
            }

            // These checks run only when no slot has focus. Units 69 to 71 start their action when
            // their kind is 2 or 3, and unit 71 targets instead when unit 17 has kind 4.
            if (timedQuest == -1)
            {
                if (UnitTable.units[69].status == UnitTable.STATE_OWNED || UnitTable.units[69].status == UnitTable.STATE_UPGRADING)
                {
                    failQuest(69);
                }

                if (UnitTable.units[70].status == UnitTable.STATE_OWNED || UnitTable.units[70].status == UnitTable.STATE_UPGRADING)
                {
                    failQuest(70);
                }

                if (UnitTable.units[71].status == UnitTable.STATE_OWNED || UnitTable.units[71].status == UnitTable.STATE_UPGRADING)
                {
                    if (UnitTable.units[17].status == UnitTable.STATE_MAXED)
                    {
                        completeQuest(71, -1);

                    }

                    else
                    {
                        failQuest(71);
                    }

                    questTimer = 0;
                }
            }
        }

    }

    private void paintLoading(Graphics graphics)
    {
        if (GameCanvas.animTimer > 0)
        {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }

        else if (GameCanvas.animTimer == 0)
        {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // While the timer is zero the screen is black, with loading progress drawn on top.
            UiDraw.drawLoadingText(graphics, subState, world.endIndex + 5);
        }

        else if (GameCanvas.animTimer < 0)
        {
            paintScene(graphics);
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }

    }

    private void beginActorSwitch()
    {
        GameCanvas.animTimer = -7;
        setPhase(world.activeIndex, (byte) 2);
    }

    private void paintActorSwitch(Graphics graphics)
    {
        // Any non-zero timer draws the scene under a tint. At zero the screen is plain black.
        if (GameCanvas.animTimer != 0)
        {
            paintScene(graphics);
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);

        }

        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }

    }

    public void updateActorSwitch()
    {
        if (GameCanvas.animTimer < 0)
        {
            GameCanvas.animTimer++;

        }

        else if (GameCanvas.animTimer == 0)
        {
            // Advances to the next slot and wraps to 0 past partyCount - 1, then makes that slot's
            // actor the active one.
            GameState.cursor++;

            if (GameState.cursor > world.partyCount - 1)
            {
                GameState.cursor = 0;
            }

            world.activeIndex = world.partyIndices[GameState.cursor];
            world.actors[world.activeIndex].animIndex = 0;
            world.camera.setTarget(world.activeIndex);
            collectVisible();
            GameCanvas.animTimer = 7;

        }

        else if (GameCanvas.animTimer > 0)
        {
            GameCanvas.animTimer--;

            // Returns to the battle state one tick before the timer expires.
            if (GameCanvas.animTimer == 1)
            {
                nextState = 41;
            }
        }

    }

    public void initOccupiedNodes()
    {
        // Allocated once, with only the first entry set. Later visits keep the existing flags.
        if (occupied == null)
        {
            occupied = new boolean[6];
            occupied[0] = true;
        }

    }

    private void updateBattle()
    {
        game.playSoundEvent((byte) 1);

        // A positive timer counts down to a switch at 1, and a negative one counts up to 0. No
        // battle logic runs until the timer is zero.
        if (GameCanvas.animTimer > 0)
        {
            GameCanvas.animTimer--;

            if (GameCanvas.animTimer == 1)
            {
                nextState = nextMenuState;
            }

            return;
        }

        if (GameCanvas.animTimer < 0)
        {
            GameCanvas.animTimer++;
            return;
        }

        if (shake > 0)
        {
            shake--;

            if (shake > 0)
            {
                // Alternates the offset between +2 and -2 on even and odd ticks while shake lasts.
                // It goes back to 0 on the last step.
                shakeOffset = 2 - ((GameCanvas.tickCount & 1) << 2);

            }

            else
            {
                shakeOffset = 0;
            }

        }

        // This order is kept so that events and visibility are refreshed before the HUD, movement
        // and scrolling read them.
        tickQuestTimer();
        tickCooldowns();
        EventQueue.tick();
        collectVisible();
        updateActors();
        handleMove();
        countDownRespawns();
        updateCooldowns();
        tickStatuses();
        world.camera.reset();
        actionPending = false;
    }

    private void loadUnits()
    {
        effects = null;
        stageCategory = UnitData.getCategory(stage);

        // The FloatingText pool of 16 exists only for variants 0 and 2. For other variants,
        // effects stays null.
        if (stageCategory == 0 || stageCategory == 2)
        {
            effects = new FloatingText[16];

            for (int i = 15; i >= 0; i--)
            {
                effects[i] = new FloatingText(world);
            }

        }

    }

    private void applyUnitType()
    {
        if (stageCategory == 0)
        {
            updateParticles((byte) 0);

        }

        else if (stageCategory == 2)
        {
            updateParticles((byte) 4);
        }

    }

    public void paint(Graphics graphics)
    {
        // Nothing is drawn while a change away from state 41 is pending.
        if (nextState != 41)
        {
            return;
        }

        paintScene(graphics);
        paintStatusBar(graphics);

        if (questTimer > 0)
        {
            paintQuestTimer(graphics);
        }

        if (nextState == 41)
        {
            paintMessages(graphics);
        }

        if (GameCanvas.animTimer != 0)
        {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }

    }

    private void useCommand(int action)
    {
        if (nextState != mode) return;

        if (GameCanvas.animTimer != 0) return;

        switch (action)
        {
        case 0:
            menuView.requestedState = 60;
            nextState = 50;
            break;
        case 1:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].pauseTimer > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            // The second test is implied by the first, so this branch runs whenever bit value 2 of
            // mapMode is set.
            if ((mapMode & 2) == 2 || (mapMode & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                // Only slots 1 to 3 are checked, so an item can still be used while one direction
                // is held, but not while two or more are.
                for (int k = 3; k > 0; k--)
                {
                    if ((heldDirections[k] & 0xf) != 0) return;

                }

                // Keys 1, 3, 7 and 9 use item slots 2, 3, 4 and 5 through slotLinks. A link of -1
                // means the slot is empty and the key does nothing.
                if (GameState.entries != null && GameState.slotLinks[2] != -1)
                {
                    if (!UnitData.isAvailable(GameState.entries[GameState.slotLinks[2]]))
                    {
                        addMessage(GameText.uiLabels[25]);
                        return;
                    }

                    if (canUseItem(GameState.entries[GameState.slotLinks[2]]))
                    {
                        if (GameState.entries[GameState.slotLinks[2]].kind == 7)
                        {
                            applyNewState(world.activeIndex, GameState.entries[GameState.slotLinks[2]]);

                        }

                        else if (applyItem(world.activeIndex, GameState.entries[GameState.slotLinks[2]]))
                        {
                            addEffect(GameState.entries[GameState.slotLinks[2]]);

                            // One use is removed only when binarySearchEntry finds no match for
                            // the probe entry. While a match exists, the item is applied without
                            // being used up. Kind 7 entries never reach this removal.
                            if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)) < 0)
                            {
                                GameState.removeEntry(GameState.entries[GameState.slotLinks[2]], 1);
                            }

                        }

                        else
                        {
                            addMessage(GameText.statusMessages[1]);
                        }

                    }

                }

            }

            break;
        case 3:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].pauseTimer > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((mapMode & 2) == 2 || (mapMode & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                for (int k = 3; k > 0; k--)
                {
                    if ((heldDirections[k] & 0xf) != 0) return;

                }

                if (GameState.entries != null && GameState.slotLinks[3] != -1)
                {
                    if (!UnitData.isAvailable(GameState.entries[GameState.slotLinks[3]]))
                    {
                        addMessage(GameText.uiLabels[25]);
                        return;
                    }

                    if (canUseItem(GameState.entries[GameState.slotLinks[3]]))
                    {
                        if (GameState.entries[GameState.slotLinks[3]].kind == 7)
                        {
                            applyNewState(world.activeIndex, GameState.entries[GameState.slotLinks[3]]);

                        }

                        else if (applyItem(world.activeIndex, GameState.entries[GameState.slotLinks[3]]))
                        {
                            addEffect(GameState.entries[GameState.slotLinks[3]]);

                            if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)) < 0)
                            {
                                GameState.removeEntry(GameState.entries[GameState.slotLinks[3]], 1);
                            }

                        }

                        else
                        {
                            addMessage(GameText.statusMessages[1]);
                        }

                    }

                }

            }

            break;
        case 7:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].pauseTimer > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((mapMode & 2) == 2 || (mapMode & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                for (int k = 3; k > 0; k--)
                {
                    if ((heldDirections[k] & 0xf) != 0) return;

                }

                if (GameState.entries != null && GameState.slotLinks[4] != -1)
                {
                    if (!UnitData.isAvailable(GameState.entries[GameState.slotLinks[4]]))
                    {
                        addMessage(GameText.uiLabels[25]);
                        return;
                    }

                    if (canUseItem(GameState.entries[GameState.slotLinks[4]]))
                    {
                        if (GameState.entries[GameState.slotLinks[4]].kind == 7)
                        {
                            applyNewState(world.activeIndex, GameState.entries[GameState.slotLinks[4]]);

                        }

                        else if (applyItem(world.activeIndex, GameState.entries[GameState.slotLinks[4]]))
                        {
                            addEffect(GameState.entries[GameState.slotLinks[4]]);

                            if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)) < 0)
                            {
                                GameState.removeEntry(GameState.entries[GameState.slotLinks[4]], 1);
                            }

                        }

                        else
                        {
                            addMessage(GameText.statusMessages[1]);
                        }

                    }

                }

            }

            break;
        case 9:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].pauseTimer > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((mapMode & 2) == 2 || (mapMode & 3) == 3)
            {
                for (int k = 3; k > 0; k--)
                {
                    if ((heldDirections[k] & 0xf) != 0) return;

                }

                if (world.actors[world.activeIndex].cooldown > 0) return;

                if (GameState.entries != null && GameState.slotLinks[5] != -1)
                {
                    if (!UnitData.isAvailable(GameState.entries[GameState.slotLinks[5]]))
                    {
                        addMessage(GameText.uiLabels[25]);
                        return;
                    }

                    if (canUseItem(GameState.entries[GameState.slotLinks[5]]))
                    {
                        if (GameState.entries[GameState.slotLinks[5]].kind == 7)
                        {
                            applyNewState(world.activeIndex, GameState.entries[GameState.slotLinks[5]]);

                        }

                        else if (applyItem(world.activeIndex, GameState.entries[GameState.slotLinks[5]]))
                        {
                            addEffect(GameState.entries[GameState.slotLinks[5]]);

                            if (UiDraw.binarySearchEntry(GameState.entries, new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1)) < 0)
                            {
                                GameState.removeEntry(GameState.entries[GameState.slotLinks[5]], 1);
                            }

                        }

                        else
                        {
                            addMessage(GameText.statusMessages[1]);
                        }

                    }

                }

            }

            break;
        case 5:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].cooldown > 0) return;

            if ((mapMode & 2) == 2 || (mapMode & 3) == 3)
            {
                // Firing needs hp left or no hp at all (maxHp negative), a state of 2, 3 or 6, and
                // no action already in progress.
                if ((world.actors[world.activeIndex].hp > 0 || world.actors[world.activeIndex].maxHp < 0) && (world.actors[world.activeIndex].state == 2 || world.actors[world.activeIndex].state == 6 || world.actors[world.activeIndex].state == 3) && world.actors[world.activeIndex].actionFlag == 0)
                {
                    if (GameState.slotLinks[0] == -1)
                    {
                        addMessage(GameText.statusMessages[4]);

                    }

                    else if (GameState.entries[GameState.slotLinks[0]].id == 15)
                    {
                        if (getCooldown(GameState.entries[GameState.slotLinks[0]]) == 0)
                        {
                            setPhase(world.activeIndex, (byte) 7);
                            world.actors[world.activeIndex].targetLock = -1;
                            addEffect(GameState.entries[GameState.slotLinks[0]]);

                        }

                        else
                        {
                            addMessage(GameText.statusMessages[6]);
                        }

                    }

                    else
                    {
                        setPhase(world.activeIndex, (byte) 7);
                        world.actors[world.activeIndex].targetLock = -1;
                        world.actors[world.activeIndex].flagged = true;
                    }
                }

            }

            else if (currentStage == 55 && world.actors[world.activeIndex].actionFlag == 2 && (world.actors[world.activeIndex].state == 2 || world.actors[world.activeIndex].state == 6 || world.actors[world.activeIndex].state == 3))
            {
                setPhase(world.activeIndex, (byte) 25);
                world.actors[world.activeIndex].targetLock = -1;
            }

            // This stays set only until the end of the current updateBattle call, which clears it
            // every frame.
            if ((mapMode & 3) != 3)
            {
                actionPending = true;
            }

            break;
        case 2:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].state <= 6)
            {
                // Pushes the new direction to the front and shifts the others right. The entry in
                // slot 3 is dropped, so at most four directions are held, newest at index 0. The
                // masks 1, 4, 2 and 8 for keys 2, 8, 6 and 4 match the ones recordKey removes on
                // release.
                for (int k = 3; k > 0; k--)
                {
                    heldDirections[k] = heldDirections[k - 1];
                }

                heldDirections[0] = 1;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 8:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].state <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    heldDirections[k] = heldDirections[k - 1];
                }

                heldDirections[0] = 4;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 6:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].state <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    heldDirections[k] = heldDirections[k - 1];
                }

                heldDirections[0] = 2;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 4:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].state <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    heldDirections[k] = heldDirections[k - 1];
                }

                heldDirections[0] = 8;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 10:
            if (world.actors[world.activeIndex].hp > 0)
            {
                menuView.requestedState = 0;
                nextState = 50;
            }

            break;
        case 12:
            if (world.actors[world.activeIndex].cooldown > 0) return;

            if (UnitTable.units[49].status == UnitTable.STATE_AVAILABLE) return;

            if (world.partyCount > 1)
            {
                int allDone = 1;

                for (int m = world.partyCount - 1; m >= 0; m--)
                {
                    if (world.actors[world.partyIndices[m]].state == 0)
                    {
                        allDone = 0;
                        break;
                    }

                }

                if (allDone != 0)
                {
                    nextState = 51;
                }

            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        }

    }

    private void beginDialogue()
    {
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setBounds(panelWidth - 8, panelHeight - 8);
        GameCanvas.formatter.setAlign(0);
        GameCanvas.pageIndex = 0;
        step = 0;
        cursorShown = false;
        GameCanvas.formatter.setText(GameText.dialogueLines[UnitData.dialogueSteps[page][step][1]]);
        placeDialoguePointer();
        GameState.player.resetTimer = 0;
        GameState.player.pauseTimer = 0;
    }

    private void placeDialoguePointer()
    {
        // Column 0 of the branch step is the actor linkId to point at. Column 1 is the text index
        // used by beginDialogue and updateDialogue.
        int index = UnitData.dialogueSteps[page][step][0];

        for (int i = world.actorCount - 1; i >= 0; i--)
        {
            if (world.actors[i].linkId == index)
            {
                arrowX = world.actors[i].posX - world.camera.x;
                anchorX = arrowX;

                // The arrow tip is offset 8 pixels toward the screen interior, so it is to the
                // right unless the actor is at or past the right edge.
                if (arrowX < 176)
                {
                    arrowTipX = arrowX + 8;

                }

                else
                {
                    arrowTipX = arrowX - 8;

                }

                arrowY = world.actors[i].posY - world.camera.y - world.actors[i].height;

                // no room above the actor: put the panel below it
                if (arrowY - 16 - panelHeight < 0)
                {
                    arrowY = world.actors[i].posY - world.camera.y + 2;
                    anchorY = arrowY + 16;
                    panelY = anchorY;

                }

                else
                {
                    anchorY = arrowY - 16;
                    panelY = anchorY - panelHeight;
                }

                arrowTipY = anchorY;
                return;
            }

        }

        // No actor with that linkId was found, so the panel is centred vertically. For example,
        // with panelHeight 40 this gives (208 - 40) / 2 = 84.
        arrowX = 0;
        anchorX = 0;
        arrowTipX = 0;
        panelY = 208 - panelHeight >> 1;
    }

    private void updateDialogue()
    {
        game.playSoundEvent((byte) 1);

        // Moves on once the text box has revealed its full width. The last step confirms the
        // selection instead of advancing.
        if (GameCanvas.pageIndex >= GameCanvas.formatter.getPageCount())
        {
            if (step < UnitData.dialogueSteps[page].length - 1)
            {
                step++;
                GameCanvas.pageIndex = 0;
                GameCanvas.formatter.setText(GameText.dialogueLines[UnitData.dialogueSteps[page][step][1]]);
                placeDialoguePointer();

            }

            else
            {
                confirmSelection();
            }

        }

        // The 16 world slots keep updating during the text, but only those with a non-zero kind.
        for (int i = 15; i >= 0; i--)
        {
            if (world.floatingTexts[i].kind != 0)
            {
                world.floatingTexts[i].tick();
            }

        }

    }

    // Last load step before the first mode is chosen: the NPC quest markers are brought up to date
    // with the loaded quest states.
    private void startGame()
    {
        refreshAvailability();
    }

    // Called by ScreenView after an item is used, bought or sold. The inventory decides which
    // quests can be handed in, so the NPC quest markers are refreshed.
    public void refreshQuestMarkers()
    {
        refreshAvailability();
    }



    /**
     * Holds the paint, key and tick handlers for several numbered states. Handlers ask for a change of
     * state by writing nextState, and sometimes GameCanvas.nextState, rather than switching directly.
     * All drawing assumes a fixed 176 by 208 screen.
     */
    public int targetActor;

    private void paintDialogue(Graphics graphics) {
        // The full-screen text mode is used only when no fade is active and phaseType is 2. Every
        // other case draws over the scene.
        if (fadeAlpha != 0 || phaseType != 2) {
            GameCanvas.formatter.setColor(0);
            paintWorld(graphics);
            if (earlierState != 46) {
                paintStatusBar(graphics);
            }
            paintMessages(graphics);
            graphics.setClip(0, 0, 176, 208);
            // The pointer exists only when arrowX and arrowTipX differ. A panel is drawn for phase
            // type 1 or whenever a pointer exists.
            if (phaseType == 1 || arrowX != arrowTipX) {
                graphics.setColor(16777215);
                graphics.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
                graphics.setColor(0);
                graphics.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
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
                    UiDraw.drawArrow(graphics, panelX + panelWidth - 4 - GameCanvas.halfLine, panelY + panelHeight - 2 - GameCanvas.halfLine, GameCanvas.halfLine, GameCanvas.halfLine, 4, 16776960, 0);
                }
            }
            if (GameCanvas.pageIndex < GameCanvas.formatter.getPageCount()) {
                // drawPageRevealing returns the new cursor visibility, which the next key press
                // reads.
                cursorShown = GameCanvas.formatter.drawPageRevealing(graphics, panelX + 4, panelY + 4, GameCanvas.pageIndex, cursorShown);
                return;
            }
            return;
        }
        cursorShown = true;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 176, 208);
        GameCanvas.formatter.setColor(16777215);
        if (GameCanvas.pageIndex < GameCanvas.formatter.getPageCount()) {
            // Centres the box; subtraction binds before the shift. Panel 108 by 100 gives x = (176
            // - 100) >> 1 = 38 and y = (208 - 100) >> 1 = 54.
            GameCanvas.formatter.drawPageAligned(graphics, 176 - (panelWidth - 8) >> 1, 208 - panelHeight >> 1, 17, GameCanvas.pageIndex, true);
        }
    }

    private void handleDialogueKey(int key) {
        switch (key) {
            case 5:
                if (!cursorShown) {
                    cursorShown = true;
                } else {
                    cursorShown = false;
                }
                // There is no upper bound here. paintDialogue draws text only while pageIndex is
                // below the formatter's page count.
                GameCanvas.pageIndex += 1;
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
            if (choiceRow == 0) {
                nextState = 41;
                return;
            }
            if (UnitTable.units[selectedIndex].status == UnitTable.STATE_AVAILABLE) {
                // Quest text is indexed from unit 50, so selectedIndex must be at least 50 here.
                // An empty entry skips the dialogue and goes straight to acceptQuest (accept).
                if (GameText.questDialogue[selectedIndex - 50] == "") {
                    nextState = 41;
                    acceptQuest(selectedIndex);
                    return;
                } else {
                    nextState = 41;
                    GameCanvas.nextState = 50;
                    return;
                }
            }
            if (UnitTable.units[selectedIndex].status == UnitTable.STATE_UPGRADING) {
                // Completed units also skip the dialogue when rewardMode is 0. Other statuses leave
                // the state unchanged.
                if (UnitTable.units[selectedIndex].rewardMode == 0 || GameText.questDialogue[selectedIndex - 50] == "") {
                    nextState = 41;
                    completeQuest(selectedIndex, -1);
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
        if (currentStage == 56) {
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
        updateActors();
        for (int i = drawCount - 1; i >= 0; i--) {
            int idx = drawOrder[i];
            // Only actors in state 3 that still have a fallback entry and cannot reach that
            // entry's target are handled here.
            if (world.actors[idx].state == 3 && world.actors[idx].pathNode > -1 && !stepToward(idx, world.mapPoints[world.actors[idx].pathNode].originX, world.mapPoints[world.actors[idx].pathNode].originY, world.actors[idx].speedLevel)) {
                if (matchesTrigger(world.mapPoints[world.actors[idx].pathNode].unitCode, 1)) {
                    runScriptCell(world.mapPoints[world.actors[idx].pathNode], findLinkedUnit(world.mapPoints[world.actors[idx].pathNode], idx, -1), -1);
                }
                // One link of the fallback chain is consumed per tick, whether or not the move was
                // made. Reaching the end of the chain (-1) while still in state 3 drops the actor
                // to phase 2.
                world.actors[idx].pathNode = world.mapPoints[world.actors[idx].pathNode].parent;
                if (world.actors[idx].pathNode == -1 && world.actors[idx].state == 3) {
                    setPhase(idx, (byte) 2);
                }
            }
        }
        world.camera.update();
    }

    private void paintScene(Graphics graphics) {
        if (fadeAlpha != 0 || phaseType != 2) {
            paintWorld(graphics);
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

    private void initMessagePage() {
        GameCanvas.pageIndex = 0;
        GameCanvas.formatter.setBounds(168, 156);
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setText(message);
        GameCanvas.formatter.setColor(0);
    }

    private void updateMessagePage() {
        game.playSoundEvent((byte) 1);
        updateActors();
    }

    private void paintMessagePage(Graphics graphics) {
        // Nothing is drawn, not even the HUD, once pageIndex is past the last page.
        if (GameCanvas.pageIndex >= GameCanvas.formatter.getPageCount()) {
            return;
        }
        paintWorld(graphics);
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
        if (GameCanvas.formatter.getPageCount() > 1) {
            graphics.setColor(16777215);
            graphics.setFont(GameCanvas.mainFont);
            if (GameCanvas.pageIndex + 1 < GameCanvas.formatter.getPageCount()) {
                UiDraw.drawArrow(graphics, menuX + menuWidth - 4 - GameCanvas.halfLine, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 2, 16777215, 16777215);
            }
            // Anchor 24 is TOP|RIGHT, so the page text ends just left of the next-page arrow.
            graphics.drawString("页码" + (GameCanvas.pageIndex + 1) + "/" + GameCanvas.formatter.getPageCount(), menuX + menuWidth - 8 - GameCanvas.halfLine, menuY + (20 - GameCanvas.fontHeight >> 1) + GameCanvas.textYOffset, 24);
            if (GameCanvas.pageIndex > 0) {
                int textWidth = GameCanvas.mainFont.stringWidth("页码" + (GameCanvas.pageIndex + 1) + "/" + GameCanvas.formatter.getPageCount());
                // Places the previous-page arrow left of the page text, using the measured width
                // of that same string.
                UiDraw.drawArrow(graphics, menuX + menuWidth - 12 - (GameCanvas.halfLine << 1) - textWidth, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16777215, 16777215);
            }
        }
        GameCanvas.formatter.drawPageTopLeft(graphics, menuX + 4, menuY + 20 + 4, GameCanvas.pageIndex);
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
                // Returning to state 46 leaves netStatePrev and bonusGranted as they are.
                if (earlierState == 46) {
                    nextState = 46;
                    return;
                }
                nextState = earlierState;
                if (bonusGranted) {
                    game.saveLoadMode = 0;
                    GameCanvas.nextState = -11;
                    bonusGranted = false;
                }
                GameCanvas.netStatePrev = -1;
                return;
            case 4:
                // Paging is clamped between the first and last page of the formatter.
                if (GameCanvas.pageIndex > 0) {
                    GameCanvas.pageIndex += -1;
                    return;
                }
                return;
            case 6:
                if (GameCanvas.pageIndex + 1 < GameCanvas.formatter.getPageCount()) {
                    GameCanvas.pageIndex += 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void initChoices() {
        if (mode == 50) {
            choices = UnitData.collectAvailableOptions(currentStage, npcId);
        } else {
            choiceRow = 0;
        }
        String[] menuItems = new String[1];
        columnWidths = new int[1];
        columnWidths[0] = 114 - (menuView.padding << 1);
        // choices[0] holds the row count; the option ids sit at choices[1] up to
        // choices[choices[0] - 1]. Text width leaves padding on both sides of the 114-pixel panel.
        GameCanvas.recordList.setBounds(114, choices[0] * GameCanvas.lineHeight, GameCanvas.mainFont, columnWidths[0], GameCanvas.lineHeight, 0, 1);
        // No talk row is offered when there is no target actor or the target uses sprite 101;
        // noTalkRow then also shifts the row-to-choice mapping by one.
        if (targetActor == -1 || world.actors[targetActor].spriteId == 101) {
            noTalkRow = 1;
            selectedIndex = choices[choiceRow + 1];
        } else {
            noTalkRow = 0;
            selectedIndex = -1;
            menuItems[0] = "对话";
            GameCanvas.recordList.addRow(0, menuItems, columnWidths);
        }
        if (noTalkRow == 0) {
            selectedIndex = choices[choiceRow];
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
                    menuItems[0] = GameText.questNames[28];
                    break;
                default:
                    menuItems[0] = GameText.questNames[choices[i] - 50];
                    if (UnitTable.units[choices[i]].status == UnitTable.STATE_OWNED && UnitTable.meetsRequirements(choices[i]) || UnitTable.units[choices[i]].status == UnitTable.STATE_UPGRADING) {
                        menuItems[0] = menuItems[0] + "(『完成』)";
                    }
                    break;
            }
            GameCanvas.recordList.addRow(i, menuItems, columnWidths);
        }
    }

    private void updateChoices() {
        game.playSoundEvent((byte) 1);
        updateActors();
    }

    private void paintChoices(Graphics graphics) {
        int i = 0;
        int menuY = 48;
        int menuHeight = 20 + (GameCanvas.lineHeight * GameCanvas.recordList.rowCount);

        paintWorld(graphics);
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
        graphics.setFont(GameCanvas.mainFont);
        UiDraw.drawSideHeader(graphics, menuX, menuY, menuHeight);
        int listTop = menuY + 20;
        graphics.setColor(8308732);
        graphics.fillRect(menuX + 2, menuY + 20 + (GameCanvas.lineHeight * choiceRow) + 2, GameCanvas.recordList.contentWidth - 4, GameCanvas.lineHeight - 4);
        graphics.setColor(0);
        while (i < GameCanvas.recordList.rowCount) {
            boolean selected;
            if (i == choiceRow) {
                selected = true;
            } else {
                selected = false;
            }
            RecordList.drawText(graphics, GameCanvas.recordList.rows[i].texts[0], menuX + menuView.padding, listTop + (GameCanvas.lineHeight * i) + GameCanvas.textYOffset, columnWidths[0], GameCanvas.lineHeight, 17, selected);
            i++;
        }
        GameCanvas.paintCorners(graphics, (byte) 2);
        GameCanvas.paintCorners(graphics, (byte) 6);
        paintMessages(graphics);
    }

    private void handleNavigation(int key) {
        int rowCount;
        if (game.previousState == -8) {
            return;
        }
        // Keys are ignored while a transition timer is running.
        if (GameCanvas.animTimer != 0) {
            return;
        }
        switch (key) {
            case 5:
                // On the talk row, state 45 is entered only when getDialoguePage returns a non-negative
                // page.
                if (noTalkRow == 0 && choiceRow == 0) {
                    page = UnitData.getDialoguePage(currentStage, npcId);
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
                    if (UnitTable.units[selectedIndex].status == UnitTable.STATE_AVAILABLE) {
                        menuView.openedFromTaskList = 0;
                        GameState.selectedUnit = (short) selectedIndex;
                        nextState = 50;
                        menuView.requestedState = 7;
                        return;
                    }
                    // The same condition marks an entry as finished in initChoices, so only marked
                    // entries and status 1 entries open state 50.
                    if (UnitTable.units[selectedIndex].status == UnitTable.STATE_OWNED && UnitTable.meetsRequirements(selectedIndex) || UnitTable.units[selectedIndex].status == UnitTable.STATE_UPGRADING) {
                        menuView.openedFromTaskList = 0;
                        GameState.selectedUnit = (short) selectedIndex;
                        nextState = 50;
                        menuView.requestedState = 7;
                        return;
                    }
                    return;
                }
            case 2:
                // Row count is choices[0] minus noTalkRow. Without the talk row, cursor row r maps
                // to choices[r + 1]. With it, row 0 is the talk row and row r > 0 maps to
                // choices[r].
                rowCount = choices[0] - noTalkRow;
                // Adding the row count before subtracting keeps the modulo non-negative, so moving
                // up from the top row wraps to the bottom. With 4 rows, row 0 goes to (0 + 4 - 1)
                // % 4 = 3.
                choiceRow = ((choiceRow + rowCount) - 1) % rowCount;
                if (noTalkRow != 0) {
                    if (noTalkRow == 1) {
                        selectedIndex = choices[choiceRow + 1];
                        return;
                    }
                    return;
                } else if (choiceRow > 0) {
                    selectedIndex = choices[choiceRow];
                    return;
                } else {
                    selectedIndex = -1;
                    return;
                }
            case 8:
                choiceRow = (choiceRow + 1) % (choices[0] - noTalkRow);
                if (noTalkRow == 0) {
                    if (choiceRow > 0) {
                        selectedIndex = choices[choiceRow];
                        return;
                    } else {
                        selectedIndex = -1;
                        return;
                    }
                } else if (noTalkRow == 1) {
                    selectedIndex = choices[choiceRow + 1];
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

    private void enterMenu() {
        menuView.reset();
    }

    private void updateMenu() {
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
            menuView.tick();
        }
    }

    public void paintMenu(Graphics graphics) {
        if (GameCanvas.animTimer == 0) {
            menuView.paint(graphics);
            return;
        }
        paintWorld(graphics);
        if (GameCanvas.animTimer != 0) {
            UiDraw.fillTintedRect(graphics, 0, 0, 176, 208, 0, GameCanvas.animTimer);
        }
    }

    private void handleMenuKey(int key) {
        if (GameCanvas.animTimer == 0) {
            menuView.handleKey(key);
        }
    }

    private void enterGameOver() {
        // Mode 47 starts at 54, below the 80 hold, so it runs straight down to 0 with no box shown
        // at 80.
        if (mode == 47) {
            GameCanvas.animTimer = 54;
            GameCanvas.formatter.reset();
            GameCanvas.formatter.setColor(16777215);
            GameCanvas.formatter.setBounds(176 - (GameCanvas.padding << 1), 208 - (GameCanvas.padding << 1));
            GameCanvas.formatter.setText("之后再也没人见过至尊宝，齐天大圣果然如至尊宝所说，只是个传说而已。世界陷入危机……%n%是否要读取进度？");
            return;
        }

        GameCanvas.animTimer = 90;
        GameCanvas.pageIndex = 0;
        GameCanvas.formatter.reset();
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setColor(0);
        GameCanvas.formatter.setBounds(114 - (GameCanvas.padding << 1), GameCanvas.lineHeight << 2);
        GameCanvas.formatter.setText(GameText.shopItemDescriptions[0]);
    }

    private void updateGameOver() {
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
            updateActors();
        }
    }

    private void paintGameOver(Graphics graphics) {
        int menuWidth = 114;
        // Example with lineHeight 16 and padding 4: height = 20 + 64 + 8 = 92, y = (208 - 92) >> 1
        // = 58, x = (176 - 114) >> 1 = 31.
        int menuHeight = 20 + (GameCanvas.lineHeight << 2) + (GameCanvas.padding << 1);
        int menuX = 176 - menuWidth >> 1;
        int menuY = 208 - menuHeight >> 1;
        if (GameCanvas.animTimer >= 80) {
            paintWorld(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        // Text shows while the timer is between 1 and 39. Timers 41 to 46 and 1 to 6 add a dark
        // tint whose strength follows the timer.
        if (GameCanvas.animTimer > 0 && GameCanvas.animTimer < 40) {
            graphics.setColor(16777215);
            GameCanvas.formatter.drawPageAligned(graphics, GameCanvas.padding, GameCanvas.padding, 3, 0, true);
        }
        if (GameCanvas.animTimer == 80) {
            UiDraw.drawSideHeader(graphics, menuX, menuY, menuHeight);
            graphics.setColor(0);
            graphics.setClip(menuX + GameCanvas.padding, menuY + 20 + GameCanvas.padding, menuWidth - (GameCanvas.padding << 1), GameCanvas.lineHeight << 2);
            GameCanvas.formatter.drawPageTopLeft(graphics, menuX + GameCanvas.padding, menuY + 20 + GameCanvas.padding, GameCanvas.pageIndex);
            graphics.setClip(0, 0, 176, 208);
            if (GameCanvas.pageIndex > 0) {
                UiDraw.drawArrow(graphics, menuX + GameCanvas.padding, menuY + (GameCanvas.lineHeight - GameCanvas.halfLine >> 1), GameCanvas.halfLine, GameCanvas.halfLine, 8, 16776960, 0);
            }
            if (GameCanvas.pageIndex + 1 < GameCanvas.formatter.getPageCount()) {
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

    public static byte gameState;

    private void handleGameOverKey(int keyCode) {
        // Keys are ignored unless animTimer is exactly 80.
        if (GameCanvas.animTimer != 80) {
            return;
        }
        switch (keyCode) {
            case 4:
                // Paging is clamped to 0 through getPageCount() - 1.
                if (GameCanvas.pageIndex > 0) {
                    GameCanvas.pageIndex--;
                }
                break;
            case 6:
                if (GameCanvas.pageIndex + 1 < GameCanvas.formatter.getPageCount()) {
                    GameCanvas.pageIndex++;
                }
                break;
            case 10:
                // netStatePrev is reset first, so the cost checked is always shopItemPrices[0].
                GameCanvas.netStatePrev = 0;
                if (GameState.maxSlots >= GameText.shopItemPrices[GameCanvas.netStatePrev]) {
                    applyPendingAction();
                    break;
                }
                // When gold is short, nothing is applied. The 79/47 state pair is set, and the
                // message built here is shown with the shop's price text for entry 1.
                selectedIndex = 79;
                nextState = 47;
                message = new StringBuffer()
                        .append("\u60a8\u7684\u91d1\u5e01\u4e0d\u591f\u3002%n%\u60a8\u53ef\u7acb\u523b\u83b7\u5f973\u4e07\u91d1\u5e01\uff0c")
                        .append(GameCanvas.dialog.getPrice(1)).append("%n%\u5ba2\u670d\u7535\u8bdd 000-00000000").toString();
                GameCanvas.formatter.setText(message);
                break;
            case 11:
                GameCanvas.animTimer = 54;
                GameCanvas.formatter.reset();
                GameCanvas.formatter.setColor(16777215);
                // Screen size 176×208 minus padding on both sides. For example, padding 8 gives
                // 160 and 192.
                GameCanvas.formatter.setBounds(176 - (GameCanvas.padding << 1), 208 - (GameCanvas.padding << 1));
                GameCanvas.formatter.setText("\u4e4b\u540e\u518d\u4e5f\u6ca1\u4eba\u89c1\u8fc7\u81f3\u5c0a\u5b9d\uff0c\u9f50\u5929\u5927\u5723\u679c\u7136\u5982\u81f3\u5c0a\u5b9d\u6240\u8bf4\uff0c\u53ea\u662f\u4e2a\u4f20\u8bf4\u800c\u5df2\u3002\u4e16\u754c\u9677\u5165\u5371\u673a\u2026\u2026%n%\u662f\u5426\u8981\u8bfb\u53d6\u8fdb\u5ea6\uff1f");
                break;
            default:
                break;
        }
    }

    private void showEnding() {
        // The text width of 144 equals the clip width used in paintEnding, so each wrapped line
        // fits the visible column.
        GameCanvas.animTimer = 47;
        GameCanvas.scrollOffset = 0;
        GameCanvas.formatter.setFont(GameCanvas.mainFont);
        GameCanvas.formatter.setColor(0xffffff);
        GameCanvas.formatter.setBounds(144, -6);
        GameCanvas.formatter.setText("\u5931\u53bb\u4e86\u9886\u8896\u7684\u9b54\u519b\u6700\u7ec8\u5728\u7edf\u5e05\u9886\u5bfc\u7684\u4eba\u7c7b\u62b5\u6297\u519b\u9762\u524d\u6e83\u4e0d\u6210\u519b\uff0c\u4eba\u7c7b\u91cd\u65b0\u593a\u56de\u4e86\u81ea\u5df1\u7684\u5bb6\u56ed\uff0c\u5f00\u59cb\u4e86\u8270\u8f9b\u7684\u91cd\u5efa\u4e4b\u8def\u3002\u9f50\u5929\u5927\u5723\u4e0e\u9b54\u65cf\u4e4b\u738b\u51b3\u6218\u7684\u6545\u4e8b\u88ab\u5927\u5bb6\u5e7f\u4e3a\u6d41\u4f20\u3002%n%\u5173\u4e8e\u90a3\u4f4d\u9f50\u5929\u5927\u5723\u7684\u4f20\u4eba\uff0c\u51b3\u6218\u8fc7\u540e\u4fbf\u6773\u65e0\u97f3\u8baf\u3002\u76f8\u5173\u7684\u4f20\u95fb\u5f88\u591a\uff0c\u6709\u4eba\u8bf4\u4ed6\u5728\u51b3\u6218\u4e2d\u4e0e\u9b54\u65cf\u4e4b\u738b\u540c\u5f52\u4e8e\u5c3d\uff0c\u4e5f\u6709\u4eba\u8bf4\u4ed6\u4e3a\u60c5\u6240\u56f0\u56db\u5904\u6d41\u6d6a\u3002\u4f46\u662f\u65e0\u8bba\u4f20\u8a00\u662f\u771f\u662f\u5047\uff0c\u5927\u5bb6\u90fd\u76f8\u4fe1\uff0c\u5f53\u4eba\u7c7b\u9047\u5230\u56f0\u5883\u7684\u65f6\u5019\uff0c\u4ed6\u4e00\u5b9a\u4f1a\u518d\u6b21\u51fa\u73b0\u5728\u5927\u5bb6\u9762\u524d\u3002%n%\u5982\u4eca\uff0c\u9b54\u65cf\u4e4b\u738b\u5df2\u88ab\u6d88\u706d\uff0c\u9b54\u519b\u7684\u52bf\u529b\u53d7\u5230\u4e86\u6781\u5927\u7684\u51b2\u51fb\uff0c\u9f50\u5929\u5927\u5723\u7684\u529b\u91cf\u4e5f\u968f\u7740\u90a3\u573a\u51b3\u6218\u88ab\u6563\u64ad\u4e0e\u4e16\u95f4\u65e0\u6cd5\u805a\u96c6\u3002\u65e0\u8bba\u5982\u4f55\u8fd9\u4e00\u7ed3\u679c\u5bf9\u4e8e\u5929\u754c\u800c\u8a00\u90fd\u662f\u6781\u5927\u7684\u5229\u597d\u3002\u9a6c\u65af\u7279\u51fa\u8272\u7684\u5b8c\u6210\u4e86\u4ed6\u7684\u4f7f\u547d\u56de\u5230\u5929\u754c\uff0c\u53d7\u5230\u4e86\u5929\u754c\u7684\u5609\u5956\u3002");
        UnitTable.units[36].status = UnitTable.STATE_MAXED;
        gameState = 2;
        // Scrolling starts at normal speed until key 5 is held.
        game.fastScroll = false;
    }

    private void advanceScroll() {
        // The sound event fires on every call, not only when scrolling ends.
        game.playSoundEvent((byte) 1);

        // The text moves 1 pixel per call, or 2 while key 5 is held.
        if (game.fastScroll == false) {
            GameCanvas.scrollOffset += 1;
        } else {
            GameCanvas.scrollOffset += 2;
        }
        // The text is drawn at y = 188 - scrollOffset. Once scrollOffset reaches height + 186, its
        // bottom is at y 2 or above, at the top of the 186-pixel-high clip.
        if (GameCanvas.scrollOffset >= GameCanvas.formatter.totalHeight() + 186) {

            nextState = 44;

        }
    }

    private void paintEnding(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // Clip to a 144×186 column starting at x 16, so scrolled text is hidden outside it.
        g.setClip(16, 0, 144, 186);

        GameCanvas.formatter.draw(g, 16, 188 - GameCanvas.scrollOffset);

        GameCanvas.paintCorners(g, (byte) 6);
        GameCanvas.paintCorners(g, (byte) 2);


    }

    private void handleKeyPress(int keyCode) {
        // Key 11 skips straight to the state that scrolling would reach at its end.
        if (keyCode == 11) {
            nextState = 44;
        } else if (keyCode == 5) {
            //fast scroll
            game.fastScroll = true;

        }
    }

    private void handleKeyRelease(int keyCode) {

        // Releasing key 5 drops back to normal scroll speed.
        if (keyCode == 5) {
            //fast scroll
            game.fastScroll = false;

        }
    }

    private void beginPhase() {
        GameCanvas.nextState = -5;
    }
    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
    }

    public void loadStage()
    {
        // Move data for the stage is applied before the map is loaded.
        applyMapSettings(stage);

        // The level name is the stage number in decimal; for example, stage 3 loads "3".
        String levelId = stage + "";
        world.load(levelId);
        selectMusic();

        world.setLayerVisible(0, true);
    }

    public void setPhase(int index, byte newState)
    {
        // Kind 10 and sprite 120 only have their state stored. hasPlayed and the animation
        // sequence are left untouched.
        if (world.actors[index].kind == 10 || world.actors[index].spriteId == 120) {
            world.actors[index].state = newState;

            return;
        }

        // hasPlayed is cleared for every other change. Only state 7 sets it back to true below.
        world.actors[index].hasPlayed = false;
        if (newState == 0) {
            world.actors[index].setAnimSeq(0);
        }
        else if (newState == 1) {
            if(world.actors[index].spriteId == 201 || world.actors[index].spriteId == 202
                    || world.actors[index].spriteId == 212 || world.actors[index].spriteId == 213

                    || world.actors[index].spriteId == 160) {
                world.actors[index].setAnimSeq(2);
            }else {
                world.actors[index].setAnimSeq(1);
            }
        }
        else if (newState == 2) {
            if(world.actors[index].spriteId == 160 || world.actors[index].spriteId == 133
                    || world.actors[index].spriteId == 14 || world.actors[index].spriteId == 117) {
                world.actors[index].setAnimSeq(1);
            }
            else if(world.actors[index].spriteId == 130) {
                if(world.actors[index].toggle) {
                    world.actors[index].setAnimSeq(1);
                }else {
                    world.actors[index].setAnimSeq(2);
                }
            }
            else if(world.actors[index].spriteId == 95 || world.actors[index].spriteId == 99
                    || world.actors[index].spriteId == 94) {
                world.actors[index].setAnimSeq(3);
            }
            else if(world.actors[index].spriteId == 43 || world.actors[index].spriteId == 98
                    || world.actors[index].spriteId == 152) {
                world.actors[index].setAnimSeq(2);
            }
            else if(world.actors[index].spriteId == 31) {
                // Sprite 31 never stores state 2; it is stored as 24 instead.
                newState = 24;
                world.actors[index].setAnimSeq(10);
            }
            else {
                world.actors[index].setAnimSeq(1+world.actors[index].direction);
            }
        }
        else if (newState == 3) {
            if(world.actors[index].spriteId == 31) {
                // This reads the state from before this call, since the new value is stored only
                // at the end; state 2 of sprite 31 is stored as 24.
                if(world.actors[index].state == 24) {
                    newState = 24;
                    world.actors[index].setAnimSeq(9);
                }
            }else {
                // Other actors go through updateWalkSequence, which does not restart a sequence that
                // is already playing.
                updateWalkSequence(index);
            }

        }

        else if (newState == 12) {
            world.actors[index].setAnimSeq(49);
        }


        else if (newState == 10) {
            if(world.actors[index].spriteId == 0) {
                world.actors[index].setAnimSeq(45+world.actors[index].direction);

            }else {
                // For actors other than sprite 0, state 10 sets no sequence; it only shows
                // a message.
                addMessage(GameText.uiLabels[29]);
            }
        }
        else if (newState == 11) {
            if(world.actors[index].spriteId == 130) {
                world.actors[index].setAnimSeq(0);
            }
            else if(world.actors[index].spriteId == 1) {
                world.actors[index].setAnimSeq(47);
            }
        }

        else if (newState == 13) {
            if(world.actors[index].kind == 0) {
                // Sequences written as base + variant take one entry per facing direction, variant
                // 0 to 3. For example, base 13 covers 13 to 16.
                world.actors[index].setAnimSeq(17+world.actors[index].direction);
            }else {
                world.actors[index].setAnimSeq(13+world.actors[index].direction);
            }
        }

        else if (newState == 7) {

            if(world.actors[index].spriteId == 0) {
                // A slotLinks value of -1 means no linked entry. Sprite 0 then keeps its current
                // sequence, but state 7 is still stored.
                if(GameState.slotLinks[0] != -1) {
                    if(GameState.entries[GameState.slotLinks[0]].id == 15) {
                        world.actors[index].setAnimSeq(17+world.actors[index].direction);
                    }else {
                        world.actors[index].setAnimSeq(13+world.actors[index].direction);
                    }
                }
            }else if(world.actors[index].spriteId == 31) {
                world.actors[index].setAnimSeq(13);
                // savedRef is an actor index, and -1 or below means none. The projectile is aimed
                // at that actor's current position.
                if(world.actors[index].savedRef > -1) {

                    spawnProjectile(index, (short) 121
                            , world.actors[world.actors[index].savedRef].posX
                            , world.actors[world.actors[index].savedRef].posY
                            , (byte) 1);
                    // The pause length is copied from the shooter's layer value.
                    world.actors[index].pauseTimer = world.actors[index].pauseLength;
                }
            }
            else if(world.actors[index].spriteId == 121) {
                world.actors[index].setAnimSeq(14);
            }
            else {
                world.actors[index].setAnimSeq(13+world.actors[index].direction);
            }
            world.actors[index].hasPlayed = true;

        }
        else if (newState == 5) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setAnimSeq(13);
                }else {
                    world.actors[index].setAnimSeq(17);
                }
            }
            else if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setAnimSeq(33);
            }
            else if(world.actors[index].spriteId == 4) {
                world.actors[index].setAnimSeq(1+world.actors[index].direction);
            }
            else {
                world.actors[index].setAnimSeq(41+world.actors[index].direction);
            }
        }

        else if (newState == 19 || newState == 25) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setAnimSeq(36);
                }else {
                    world.actors[index].setAnimSeq(34);
                }
            }
            else if(world.actors[index].spriteId == 2 ) {
                world.actors[index].setAnimSeq(33+world.actors[index].direction);
                world.actors[index].pauseTimer = 6;
            }
            else if(world.actors[index].spriteId == 133) {
                world.actors[index].setAnimSeq(21);
            }
        }
        else if (newState == 18) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setAnimSeq(35);
                }else {
                    world.actors[index].setAnimSeq(33);
                }
            }
            else if(world.actors[index].spriteId == 2) {
                world.actors[index].setAnimSeq(37+world.actors[index].direction);
            }
        }
        else if (newState == 23) {
            if(world.actors[index].spriteId == 0 ) {
                world.actors[index].setAnimSeq(24);
            }else {
                world.actors[index].setAnimSeq(63);
            }
        }
        else if (newState == 26) {
            world.actors[index].setAnimSeq(0);
        }
        else if (newState == 28) {
            if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setAnimSeq(37);
            }
            else if(world.actors[index].spriteId == 130) {
                world.actors[index].setAnimSeq(25);
            }
        }
        else if (newState == 30) {
            if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setAnimSeq(45);
            }
        }


        // The new state is stored even when no branch above chose a sequence. In that case the
        // previous animation keeps running.
        world.actors[index].state = newState;
        return;

    }

    /**
     * Picks the walking sequence for an actor. setAnimSeq is called only when the sequence
     * differs, so calling this every frame does not restart the animation.
     */
    public void updateWalkSequence(int index)
    {
        if(world.actors[index].spriteId == 120)
        {
            return;
        }

        if(world.actors[index].spriteId == 94)
        {
            if(world.actors[index].animSeq != 2) {
                world.actors[index].setAnimSeq(2);
            }
        }
        else if(world.actors[index].spriteId == 119)
        {
            if(world.actors[index].animSeq != 1+world.actors[index].direction) {
                world.actors[index].setAnimSeq(1+world.actors[index].direction);
            }
        }
        else if(world.actors[index].kind == 11  || world.actors[index].spriteId == 117) {
            if(world.actors[index].animSeq != 1) {
                world.actors[index].setAnimSeq(1);
            }
        }
        else if(world.actors[index].spriteId == 2 && world.actors[index].state == 26) {
            if(world.actors[index].animSeq != 0) {
                world.actors[index].setAnimSeq(0);
            }
        }
        else {
            if(world.actors[index].animSeq != 5+world.actors[index].direction) {
                world.actors[index].setAnimSeq(5+world.actors[index].direction);
            }
        }
    }

    public void handleMove() {

        // Movement is skipped for this frame when sprite 0 is idle in state 0 and hp has
        // run out; only nextState is set.
        if(world.actors[world.activeIndex].spriteId == 0 && world.actors[world.activeIndex].hp <= 0 && world.actors[world.activeIndex].state == 0) {
            nextState = 42;

            return;
        }

        // While status 2 is active the actor is forced to state 2 and gets no movement, unless it
        // is already in state 0 or 2. updateMovement checks the same counter.
        if(world.actors[world.activeIndex].statusTimers[2] > 0
                && world.actors[world.activeIndex].state != 2
                && world.actors[world.activeIndex].state != 0) {
            setPhase(world.activeIndex, (byte) 2);
        }
        else {
            updateMovement();

            if(world.actors[world.activeIndex].spriteId == 2 && world.actors[world.activeIndex].state == 26) {
                // For sprite 2 in state 26, this probes a point 6*16 = 96 units ahead in the
                // facing direction. Variant 0 is up, 1 is right, 2 is down and 3 is left, matching
                // the directions in updateMovement.
                int probeDx = 0;
                int probeDy = 0;
                switch(world.actors[world.activeIndex].direction) {
                    case 0:
                        probeDy -= 6*16;
                        break;
                    case 1:
                        probeDx += 6*16;
                        break;
                    case 2:
                        probeDy += 6*16;
                        break;
                    case 3:
                        probeDx -= 6*16;
                        break;
                }
                stepToward(world.activeIndex, world.actors[world.activeIndex].posX + probeDx, world.actors[world.activeIndex].posY + probeDy, world.actors[world.activeIndex].speedLevel);

            }

        }
    }

    public void updateMovement()
    {
        // Keys only move the actor while status 2 is inactive. With no key held, a walking actor
        // (state 3 or 10) is returned to state 2.
        if ((heldDirections[0] != 0) && (world.actors[world.activeIndex].statusTimers[2] <= 0)) {
            int probeX;
            // while status 3 is active, up/down and left/right keys are swapped
            boolean controlsSwapped = world.actors[world.activeIndex].statusTimers[3] > 0;

            int speed = world.actors[world.activeIndex].speedLevel;
            int probeY;
            // status 8 raises the speed by 30%
            if (world.actors[world.activeIndex].statusTimers[8] > 0) {
                // Integer math truncates the 30% boost: speed 10 becomes 13, but speed 3 stays 3
                // because 39 / 10 = 3.
                speed = speed * 13 / 10;
            }
            boolean turnFirst;
            int firstCorner;
            // In state 2 or 5 a key press first turns the actor to the key's direction and
            // switches it to state 3. The move then runs only if setPhase really left the actor in
            // state 3.
            if ((world.actors[world.activeIndex].state == 2) || (world.actors[world.activeIndex].state == 5)) {
                turnFirst = true;
            } else {
                turnFirst = false;
            }
            // Variant and both animation counters are saved before any move. A sideways slide
            // restores the counters only when the actor was already facing the slide direction, so
            // the slide does not disturb that walk animation.
            int oldDirection = world.actors[world.activeIndex].direction;
            short oldFrameTick = world.actors[world.activeIndex].frameTick;
            short oldFrame = world.actors[world.activeIndex].frame;
            if (((!controlsSwapped) && (heldDirections[0] == 1)) || ((controlsSwapped) && (heldDirections[0] == 4))) {
                if (turnFirst) {
                    if (world.actors[world.activeIndex].direction != 0) {
                        world.actors[world.activeIndex].direction = 0;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {

                    // Variant 0 moves up by u.
                    stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - speed, speed);

                    // An unchanged posY means stepToward blocked the step. The two tiles just past
                    // the top-left and top-right corners are then probed so the actor can slide
                    // around a corner.
                    if (world.actors[world.activeIndex].posY == world.actors[world.activeIndex].prevY) {
                        //top left right

                        probeY = world.actors[world.activeIndex].hitBox[1] - world.tileHeight;
                        int topLeft = world.tileAt(world.actors[world.activeIndex].hitBox[0] - 1, probeY);

                        if ((topLeft == 1) || (topLeft == 2)) {
                            // Integer division turns tile 1 or 2 into 0; every other tile gives 1.
                            // orient and cpos differ only when exactly one of the two corners is
                            // on tile 1 or 2.
                            firstCorner = topLeft / 100;
                        } else {
                            firstCorner = 1;
                        }

                        int topRight = world.tileAt(world.actors[world.activeIndex].hitBox[0] + world.actors[world.activeIndex].hitBox[2], probeY);
                        int secondCorner;
                        if ((topRight == 1) || (topRight == 2)) {
                            secondCorner = topRight / 100;
                        } else {
                            secondCorner = 1;
                        }
                        if (firstCorner != secondCorner) {

                            // Orient 0 marks the left corner tile. The actor is then shifted right
                            // until its left edge reaches the next tileWidth boundary. For
                            // example, with tileWidth 16 and bounds[0] 37, 37 & 15 = 5, so posX
                            // grows by 11. The mask needs tileWidth to be a power of two.
                            if (firstCorner == 0) {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX + world.tileWidth - (world.actors[world.activeIndex].hitBox[0] & (world.tileWidth - 1)), world.actors[world.activeIndex].posY, speed);
                                if (oldDirection == 1) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            } else {
                                // Otherwise the actor is shifted left so its right edge drops back
                                // to a tileWidth boundary. The same masking applies to bounds[0] +
                                // bounds[2].
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX - world.tileWidth + ((world.actors[world.activeIndex].hitBox[0] + world.actors[world.activeIndex].hitBox[2] & (world.tileWidth - 1))), world.actors[world.activeIndex].posY, speed);
                                if (oldDirection == 3) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            }
                        }
                    }

                }

            } else if (((!controlsSwapped) && (heldDirections[0] == 4)) || ((controlsSwapped) && (heldDirections[0] == 1))) {
                if (turnFirst) {
                    if (world.actors[world.activeIndex].direction != 2) {
                        world.actors[world.activeIndex].direction = 2;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {
                    // Variant 2 moves down by u. The probe row sits one tileHeight below the bottom
                    // edge, minus 1.
                    stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + speed, speed);
                    if (world.actors[world.activeIndex].posY == world.actors[world.activeIndex].prevY) {
                        //bottom left right
                        probeY = world.actors[world.activeIndex].hitBox[1] + world.actors[world.activeIndex].hitBox[3] + world.tileHeight - 1;

                        int leftBottom = world.tileAt(world.actors[world.activeIndex].hitBox[0] - 1, probeY);
                        if ((leftBottom == 1) || (leftBottom == 2)) {
                            firstCorner = leftBottom / 100;
                        } else {
                            firstCorner = 1;
                        }

                        int secondCorner;
                        int rightBottom = world.tileAt(world.actors[world.activeIndex].hitBox[0] + world.actors[world.activeIndex].hitBox[2], probeY);
                        if ((rightBottom == 1) || (rightBottom == 2)) {
                            secondCorner = rightBottom / 100;
                        } else {
                            secondCorner = 1;
                        }
                        if (firstCorner != secondCorner) {

                            if (firstCorner == 0) {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX + world.tileWidth - (world.actors[world.activeIndex].hitBox[0] & (world.tileWidth - 1)), world.actors[world.activeIndex].posY, speed);
                                if (oldDirection == 1) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            } else {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX - world.tileWidth + ((world.actors[world.activeIndex].hitBox[0] + world.actors[world.activeIndex].hitBox[2] & (world.tileWidth - 1))), world.actors[world.activeIndex].posY, speed);
                                if (oldDirection == 3) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            }
                        }
                    }
                }

            } else if (((!controlsSwapped) && (heldDirections[0] == 2)) || ((controlsSwapped) && (heldDirections[0] == 8))) {
                if (turnFirst) {
                    if (world.actors[world.activeIndex].direction != 1) {
                        world.actors[world.activeIndex].direction = 1;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {

                    // Variant 1 moves right by u. When blocked, the column one tileWidth past the
                    // right edge is probed above and below the actor.
                    stepToward(world.activeIndex, world.actors[world.activeIndex].posX + speed, world.actors[world.activeIndex].posY, speed);

                    if (world.actors[world.activeIndex].posX == world.actors[world.activeIndex].prevX) {
                        //right top bottom
                        probeX = (world.actors[world.activeIndex].hitBox[0] + world.actors[world.activeIndex].hitBox[2] + world.tileWidth) - 1;

                        int rightTop = world.tileAt(probeX, world.actors[world.activeIndex].hitBox[1] - 1);
                        if ((rightTop == 1) || (rightTop == 2)) {
                            firstCorner = rightTop / 100;
                        } else {
                            firstCorner = 1;
                        }


                        int secondCorner;
                        int rightBottom = world.tileAt(probeX, world.actors[world.activeIndex].hitBox[1]
                                + world.actors[world.activeIndex].hitBox[3]);
                        if ((rightBottom == 1) || (rightBottom == 2)) {
                            secondCorner = rightBottom / 100;
                        } else {
                            secondCorner = 1;
                        }
                        if (firstCorner != secondCorner) {

                            if (firstCorner == 0) {
                                // Orient 0 here means the top probe hit tile 1 or 2. The actor
                                // slides down to the next tileHeight boundary; otherwise it slides
                                // up. Both use the same masking as the vertical case.
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + world.tileHeight - (world.actors[world.activeIndex].hitBox[1] & (world.tileHeight - 1)), speed);
                                if (oldDirection == 2) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            } else {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - world.tileHeight + ((world.actors[world.activeIndex].hitBox[1] + world.actors[world.activeIndex].hitBox[3] & (world.tileHeight - 1))), speed);
                                if (oldDirection == 0) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            }
                        }
                    }

                }

            } else if (((!controlsSwapped) && (heldDirections[0] == 8)) || ((controlsSwapped) && (heldDirections[0] == 2))) {
                if (turnFirst) {
                    if (world.actors[world.activeIndex].direction != 3) {
                        world.actors[world.activeIndex].direction = 3;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {
                    // Variant 3 moves left by u. When blocked, the column one tileWidth left of
                    // bounds[0] is probed above and below the actor.
                    stepToward(world.activeIndex, world.actors[world.activeIndex].posX - speed, world.actors[world.activeIndex].posY, speed);

                    if (world.actors[world.activeIndex].posX == world.actors[world.activeIndex].prevX) {
                        probeX = world.actors[world.activeIndex].hitBox[0] - world.tileWidth;

                        //left top bottom
                        int leftTop = world.tileAt(probeX, world.actors[world.activeIndex].hitBox[1] - 1);

                        if ((leftTop == 1) || (leftTop == 2)) {
                            firstCorner = leftTop / 100;
                        } else {
                            firstCorner = 1;
                        }

                        int secondCorner;
                        int leftBottom = world.tileAt(probeX, world.actors[world.activeIndex].hitBox[1]
                                + world.actors[world.activeIndex].hitBox[3]);
                        if ((leftBottom == 1) || (leftBottom == 2)) {
                            secondCorner = leftBottom / 100;
                        } else {
                            secondCorner = 1;
                        }

                        if (firstCorner != secondCorner) {
                            if (firstCorner == 0) {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + world.tileHeight - (world.actors[world.activeIndex].hitBox[1] & (world.tileHeight - 1)), speed);
                                if (oldDirection == 2) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            } else {
                                stepToward(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - world.tileHeight + ((world.actors[world.activeIndex].hitBox[1] + world.actors[world.activeIndex].hitBox[3] & (world.tileHeight - 1))), speed);
                                if (oldDirection == 0) {
                                    world.actors[world.activeIndex].frameTick = oldFrameTick;
                                    world.actors[world.activeIndex].frame = oldFrame;
                                }
                            }
                        }
                    }

                }
            }
        } else if (
                (world.actors[world.activeIndex].state == 3) || (world.actors[world.activeIndex].state == 10)) {
            //stop moving
            setPhase(world.activeIndex, (byte) 2);

        }
    }

    /**
     * Per-call behaviour for actors in world.actors, picked by actor type and subState.
     */

    private void applyMoveStep(int unit) {
        if(world.actors[unit].state == 7) {
            // This is checked before the step 1 move, so an actor at step 3 or later has pending
            // cleared and its delay reset in the same call.
            if(world.actors[unit].frame >= 3) {
                world.actors[unit].hasPlayed = false;
                world.actors[unit].pauseTimer = world.actors[unit].pauseLength;
            }

            if(world.actors[unit].frame == 1 && world.actors[unit].hasPlayed) {
                this.box = world.actors[unit].getHitBox(51);
                switch(world.actors[unit].direction) {
                    case 0:
                        // The move is the smaller of a quarter of range and the clear distance.
                        // Example: range 64 gives 16, and a clip of 10 moves the unit 10. Facing 0
                        // is up, 1 right, 2 down, 3 left.
                        world.actors[unit].posY = Math.max(world.actors[unit].posY - (world.actors[unit].range >> 2), world.actors[unit].posY - world.clipDistance(unit, this.box, 0, world.actors[unit].range >> 2, 0));
                        break;
                    case 1:
                        world.actors[unit].posX = Math.min(world.actors[unit].posX + (world.actors[unit].range >> 2), world.actors[unit].posX + world.clipDistance(unit, this.box, 1, world.actors[unit].range >> 2, 0));
                        break;
                    case 2:
                        world.actors[unit].posY = Math.min(world.actors[unit].posY + (world.actors[unit].range >> 2), world.actors[unit].posY + world.clipDistance(unit, this.box, 2, world.actors[unit].range >> 2, 0));
                        break;
                    case 3:
                        world.actors[unit].posX = Math.max(world.actors[unit].posX - (world.actors[unit].range >> 2), world.actors[unit].posX - world.clipDistance(unit, this.box, 3, world.actors[unit].range >> 2, 0));
                }
            }
        } else {
            this.chaseAndAttack(unit);
        }

    }

    private void chaseAndApplyEffect(int unit) {
        // Targeting runs first. The spawn roll happens on every call for type 7 with special 5.
        this.chaseAndAttack(unit);
        if(world.actors[unit].state == 7 && world.actors[unit].special == 5) {
            // Roll below 40 picks entry 9, 40 to 59 picks 10, 60 to 69 picks 11, and the rest
            // picks 12. The level is experience / 15 capped at 2, so 0 to 14 gives 0, 15 to 29
            // gives 1, and 30 or more gives 2.
            int roll = UiDraw.randomBelow(100);
            SlotEntry spawned;
            if(roll < 40) {
                spawned = new SlotEntry((short)9, (byte)-10, (byte)-20, (byte)Math.min(2, world.actors[unit].experience / 15), 1);
            } else if(roll < 60) {
                spawned = new SlotEntry((short)10, (byte)-10, (byte)-20, (byte)Math.min(2, world.actors[unit].experience / 15), 1);
            } else if(roll < 70) {
                spawned = new SlotEntry((short)11, (byte)-10, (byte)-20, (byte)Math.min(2, world.actors[unit].experience / 15), 1);
            } else {
                spawned = new SlotEntry((short)12, (byte)-10, (byte)-20, (byte)Math.min(2, world.actors[unit].experience / 15), 1);
            }

            this.applyNewState(unit, spawned);
        }

    }

    private void updateChase(int unit) {
        boolean handled = false;
        // Until arrived, a returning unit only walks home and does not look for targets. This
        // method leaves arrived set when it clears returning.
        if(world.actors[unit].returning) {
            if(!world.actors[unit].stationary) {
                this.stepToward(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                return;
            }

            world.actors[unit].returning = false;
        }

        this.findTarget(unit);
        if(world.actors[unit].savedRef > -1) {
            if(world.actors[unit].pauseTimer == 0) {
                // Types 7 and 24 count as handled, so they never give up the chase here. Types 2
                // and 3 fire when the target lies within range on both axes (a square, not a
                // circle).
                if(world.actors[unit].state != 3 && world.actors[unit].state != 2) {
                    if(world.actors[unit].state == 7 || world.actors[unit].state == 24) {
                        handled = true;
                    }
                } else if(Math.abs(world.actors[world.actors[unit].savedRef].posX - world.actors[unit].posX) <= world.actors[unit].range && Math.abs(world.actors[world.actors[unit].savedRef].posY - world.actors[unit].posY) <= world.actors[unit].range) {
                    this.setPhase(unit, (byte)7);
                    handled = true;
                }

                // Give up the chase when the target is unreachable or too far from home
                if(!handled && (!this.stepToward(unit, world.actors[world.actors[unit].savedRef].posX, world.actors[world.actors[unit].savedRef].posY, world.actors[unit].speedLevel) || world.actors[unit].posX - world.actors[unit].startX > world.actors[unit].homeRange << 1 || world.actors[unit].startX - world.actors[unit].posX > world.actors[unit].homeRange << 1 || world.actors[unit].posY - world.actors[unit].startY > world.actors[unit].homeRange << 1 || world.actors[unit].startY - world.actors[unit].posY > world.actors[unit].homeRange << 1)) {
                    world.actors[unit].savedAnim = world.actors[unit].savedRef;
                    world.actors[unit].savedRef = -1;
                    world.actors[unit].returning = true;
                }
            } else if(world.actors[unit].state != 24) {
                this.steerTowardTarget(unit);
            }
        } else {
            this.updateWandering(unit);
        }

    }

    private void flyTowardPlayer(int unit) {
        if(world.actors[unit].subState == 0) {
            world.actors[unit].targetX = world.actors[world.activeIndex].posX;
            world.actors[unit].targetY = world.actors[world.activeIndex].posY;
            // The step is scaled so |moveStepX| + |moveStepY| is about 2 * speedLevel. Example: dx 30,
            // dy -10, speedLevel 4 gives moveStepX 30*8/40 = 6 and moveStepY -10*8/40 = -2. Max(1, ...)
            // prevents a divide by zero when the unit sits on its target. 2 * speedLevel must fit in a byte.
            world.actors[unit].moveStepY = (byte)((world.actors[unit].targetY - world.actors[unit].posY) * (world.actors[unit].speedLevel << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].posX) + Math.abs(world.actors[unit].targetY - world.actors[unit].posY)));
            world.actors[unit].moveStepX = (byte)((world.actors[unit].targetX - world.actors[unit].posX) * (world.actors[unit].speedLevel << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].posX) + Math.abs(world.actors[unit].targetY - world.actors[unit].posY)));
            world.actors[unit].subState++;
        } else if(world.actors[unit].subState == 1) {
            world.actors[unit].posY += world.actors[unit].moveStepY;
            world.actors[unit].posX += world.actors[unit].moveStepX;
            // Stop once it leaves the 176x208 visible area
            if(world.actors[unit].posX - (world.camera.x + this.shakeOffset) < 0 || world.actors[unit].posX - (world.camera.x + this.shakeOffset) > 176 || world.actors[unit].posY - (world.camera.y + this.shakeOffset) > 208) {
                this.setPhase(unit, (byte)0);
            }
        }

    }

    private void updateCollision(int unit) {
        boolean blocked = false;
        if(world.actors[unit].state == 3) {
            switch(world.actors[unit].direction) {
                case 0:
                    // Each probe tests one pixel beyond the unit's edge in its facing direction.
                    blocked = !this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel - 1, world.actors[unit].speedLevel);
                    break;
                case 1:
                    blocked = !this.stepToward(unit, world.actors[unit].posX + world.actors[unit].speedLevel + 1, world.actors[unit].posY, world.actors[unit].speedLevel);
                    break;
                case 2:
                    blocked = !this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel + 1, world.actors[unit].speedLevel);
                    break;
                case 3:
                    blocked = !this.stepToward(unit, world.actors[unit].posX - world.actors[unit].speedLevel - 1, world.actors[unit].posY, world.actors[unit].speedLevel);
            }

            if(world.actors[unit].moveMode == 2) {
                // An arc shot keeps its height in hp, and setupArcShot's launch speed
                // (negative while it rises) grows by 6 per call and is taken from it. Reaching the
                // ground clamps the height to 0 and counts as blocked.
                world.actors[unit].fallSpeed += 6;
                world.actors[unit].hp -= world.actors[unit].fallSpeed;
                if(world.actors[unit].hp <= 0) {
                    world.actors[unit].hp = 0;
                    world.actors[unit].fallSpeed = 0;
                    blocked = true;
                }
            }

            if(blocked) {
                // Action 117 is held with spawnSkillShots instead of ending. Action 119 spawns 123 at the
                // unit's position before ending.
                if(world.actors[unit].spriteId == 117) {
                    this.spawnSkillShots(unit);
                } else {
                    if(world.actors[unit].spriteId == 119) {
                        this.spawnProjectile(unit, (short)123, world.actors[unit].posX, world.actors[unit].posY, (byte)1);
                    }

                    this.setPhase(unit, (byte)0);
                }
            }
        }

    }

    public void chaseAndAttack(int unit) {
        boolean handled = false;
        if(world.actors[unit].returning) {
            if(!world.actors[unit].stationary) {
                this.stepToward(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                return;
            }

            // Arrival is consumed here, so the next return trip needs a fresh arrival.
            world.actors[unit].stationary = false;
            world.actors[unit].returning = false;
        }

        this.findTarget(unit);
        if(world.actors[unit].savedRef > -1) {
            if(world.actors[unit].pauseTimer == 0) {
                if(world.actors[unit].state == 3 || world.actors[unit].state == 2) {
                    // Both boxes are taken before the alignment tests and are reused by the
                    // fallback below.
                    this.ownBox = world.actors[unit].getHitBox(51);
                    this.targetBox = world.actors[world.actors[unit].savedRef].getHitBox(51);
                    // The target's box spans our x, so only up or down shots are tried. Otherwise,
                    // if it spans our y, only left or right shots are tried.
                    if(this.targetBox[0] + this.targetBox[2] >= world.actors[unit].posX && this.targetBox[0] <= world.actors[unit].posX) {
                        if(this.targetBox[1] + this.targetBox[3] > world.actors[unit].posY - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY <= world.actors[unit].posY) {
                            // The probe length is range minus the part of range already inside our
                            // own box above the centre. Example: range 60, y 100, box top 90 gives
                            // a 50 probe from the top edge. The target is in reach when the clear
                            // distance reaches the target's bottom edge.
                            if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].posY - this.ownBox[1]), 1) <= this.targetBox[1] + this.targetBox[3]) {
                                // A unit with range over 48 fires at a target within 48 only when
                                // stepToward away from the target fails.
                                if(world.actors[unit].range > 48 && world.actors[unit].posY - world.actors[world.actors[unit].savedRef].posY <= 48) {
                                    if(!this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                                        world.actors[unit].direction = 0;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                } else {
                                    world.actors[unit].direction = 0;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            }
                        } else if(this.targetBox[1] < world.actors[unit].posY + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY >= world.actors[unit].posY && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].posY), 1) >= this.targetBox[1]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].savedRef].posY - world.actors[unit].posY <= 48) {
                                if(!this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                                    world.actors[unit].direction = 2;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else {
                                world.actors[unit].direction = 2;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }
                        }
                    } else if(this.targetBox[1] + this.targetBox[3] >= world.actors[unit].posY && this.targetBox[1] <= world.actors[unit].posY) {
                        if(this.targetBox[0] + this.targetBox[2] > world.actors[unit].posX - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX <= world.actors[unit].posX) {
                            if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].posX - this.ownBox[0]), 1) <= this.targetBox[0] + this.targetBox[2]) {
                                if(world.actors[unit].range > 48 && world.actors[unit].posX - world.actors[world.actors[unit].savedRef].posX <= 48) {
                                    if(!this.stepToward(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                                        world.actors[unit].direction = 3;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                } else {
                                    world.actors[unit].direction = 3;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            }
                        } else if(this.targetBox[0] < world.actors[unit].posX + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX >= world.actors[unit].posX && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].posX), 1) >= this.targetBox[0]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].savedRef].posX - world.actors[unit].posX <= 48) {
                                if(!this.stepToward(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                                    world.actors[unit].direction = 1;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else {
                                world.actors[unit].direction = 1;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }
                        }
                    }

                    if(!handled) {
                        // Fallback used only once the unit has arrived. If the boxes sit side by
                        // side, try left or right. Otherwise try up or down, using inclusive
                        // bounds. If nothing fires, drop the target and head home.
                        if(world.actors[unit].stationary) {
                            if(this.targetBox[0] + this.targetBox[2] <= this.ownBox[0] || this.targetBox[0] >= this.ownBox[0] + this.ownBox[2]) {
                                if(this.targetBox[1] + this.targetBox[3] > this.ownBox[1] && this.targetBox[1] < this.ownBox[1] + this.ownBox[3]) {
                                    if(this.targetBox[0] + this.targetBox[2] >= world.actors[unit].posX - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX <= world.actors[unit].posX) {
                                        if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].posX - this.ownBox[0]), 1) <= this.targetBox[0] + this.targetBox[2]) {
                                            world.actors[unit].direction = 3;
                                            this.setPhase(unit, (byte)7);
                                            handled = true;
                                        }
                                    } else if(this.targetBox[0] < world.actors[unit].posX + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX >= world.actors[unit].posX && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].posX), 1) >= this.targetBox[0]) {
                                        world.actors[unit].direction = 1;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                }
                            } else if(this.targetBox[1] + this.targetBox[3] >= world.actors[unit].posY - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY <= world.actors[unit].posY) {
                                if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].posY - this.ownBox[1]), 1) <= this.targetBox[1] + this.targetBox[3]) {
                                    world.actors[unit].direction = 0;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else if(this.targetBox[1] <= world.actors[unit].posY + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY >= world.actors[unit].posY && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].posY), 1) >= this.targetBox[1]) {
                                world.actors[unit].direction = 2;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }

                            if(!handled) {
                                world.actors[unit].savedAnim = world.actors[unit].savedRef;
                                world.actors[unit].savedRef = -1;
                                world.actors[unit].returning = true;
                                this.stepToward(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                            }
                        } else if(world.actors[unit].posX - world.actors[unit].startX > world.actors[unit].homeRange << 1 || world.actors[unit].startX - world.actors[unit].posX > world.actors[unit].homeRange << 1 || world.actors[unit].posY - world.actors[unit].startY > world.actors[unit].homeRange << 1 || world.actors[unit].startY - world.actors[unit].posY > world.actors[unit].homeRange << 1) {
                            world.actors[unit].savedAnim = world.actors[unit].savedRef;
                            world.actors[unit].savedRef = -1;
                            world.actors[unit].returning = true;
                            this.stepToward(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                        } else {
                            this.stepToward(unit, world.actors[world.actors[unit].savedRef].posX, world.actors[world.actors[unit].savedRef].posY, world.actors[unit].speedLevel);
                        }
                    }
                }
            } else {
                this.steerTowardTarget(unit);
            }
        } else {
            this.updateWandering(unit);
        }

    }

    public void steerTowardTarget(int unit) {
        if(world.actors[unit].state == 2 || world.actors[unit].state == 3) {
            if(world.actors[unit].savedRef == -1) {
                return;
            }

            // Type 2 is set to phase 3 on every call that has a target, before moving.
            if(world.actors[unit].state == 2) {
                this.setPhase(unit, (byte)3);
            }

            // The unit moves one size step along the axis with the larger gap, and the step leads
            // away from the target (x > target x steps to x + size). It takes a second step on the
            // other axis only if that step succeeded and the unit already faces away from the
            // target. Equal gaps take the vertical branch.
            if(Math.abs(world.actors[unit].posX - world.actors[world.actors[unit].savedRef].posX) > Math.abs(world.actors[unit].posY - world.actors[world.actors[unit].savedRef].posY)) {
                if(world.actors[unit].posX > world.actors[world.actors[unit].savedRef].posX) {
                    if(this.stepToward(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                        if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                            if(world.actors[unit].direction == 2) {
                                this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                            }
                        } else if(world.actors[unit].direction == 0) {
                            this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                        }
                    }
                } else if(this.stepToward(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                    if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                        if(world.actors[unit].direction == 2) {
                            this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                        }
                    } else if(world.actors[unit].direction == 0) {
                        this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                    }
                }
            } else if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                if(this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                    if(world.actors[unit].posX > world.actors[world.actors[unit].savedRef].posX) {
                        if(world.actors[unit].direction == 1) {
                            this.stepToward(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                        }
                    } else if(world.actors[unit].direction == 3) {
                        this.stepToward(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                    }
                }
            } else if(this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                if(world.actors[unit].posX > world.actors[world.actors[unit].savedRef].posX) {
                    if(world.actors[unit].direction == 1) {
                        this.stepToward(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                    }
                } else if(world.actors[unit].direction == 3) {
                    this.stepToward(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                }
            }

        }
    }

    private void applyDamage(int unit) {
        if(world.actors[world.activeIndex].spriteId != 0) {
            return;
        }

        // Only while the active actor has actionId 0 and is type 10 with clickLock set.
        if(world.actors[world.activeIndex].state == 10 && this.clickLock) {
            int off = 4;
            boolean enemy = false;
            // Low three bits 4 to 7 count as enemy, which is half of the 8 values.
            if((world.actors[world.activeIndex].random & 7) > 3) {
                enemy = true;
            }

            // stepToward is run on the unit toward a point 4 further along the active actor's facing.
            // The active actor is then placed against the unit's box.
            switch(world.actors[world.activeIndex].direction) {
                case 0:
                    if(this.clickLock && enemy) {
                        this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY - off, off);
                        world.actors[world.activeIndex].posY = world.actors[unit].posY + (world.actors[world.activeIndex].hitBox[3] >> 1);
                    }
                    break;
                case 1:
                    if(this.clickLock && enemy) {
                        this.stepToward(unit, world.actors[unit].posX + off, world.actors[unit].posY, off);
                        world.actors[world.activeIndex].posX = world.actors[unit].posX - (world.actors[unit].hitBox[2] >> 1) - (world.actors[world.activeIndex].hitBox[2] >> 1);
                    }
                    break;
                case 2:
                    if(this.clickLock && enemy) {
                        this.stepToward(unit, world.actors[unit].posX, world.actors[unit].posY + off, off);
                        world.actors[world.activeIndex].posY = world.actors[unit].posY - world.actors[unit].hitBox[3] - (world.actors[world.activeIndex].hitBox[3] >> 1);
                    }
                    break;
                case 3:
                    if(this.clickLock && enemy) {
                        this.stepToward(unit, world.actors[unit].posX - off, world.actors[unit].posY, off);
                        world.actors[world.activeIndex].posX = world.actors[unit].posX + (world.actors[unit].hitBox[2] >> 1) + (world.actors[world.activeIndex].hitBox[2] >> 1);
                    }
            }
        }

    }

    private void updateMoveState(int unit) {
        // Each state waits for delay to reach 0 before it advances.
        if(world.actors[unit].pauseTimer > 0) {
            return;
        }

        if(world.actors[unit].subState == 0) {
            // Only type 2 leaves state 0 here.
            if(world.actors[unit].state == 2) {
                world.actors[unit].pauseTimer = world.actors[unit].pauseLength;
                world.actors[unit].subState = 1;
            }
        } else if(world.actors[unit].subState == 1) {
            if(world.actors[unit].returning) {
                // Scans from the last slot down and uses the highest-index entry whose nodeId is 0
                // to 5 and free.
                for(int tile = world.mapPointCount - 1; tile >= 0; --tile) {
                    if(world.mapPoints[tile].nodeId >= 0 && world.mapPoints[tile].nodeId <= 5 && !this.occupied[world.mapPoints[tile].nodeId]) {
                        this.spawnProjectile(unit, (short)130, world.mapPoints[tile].originX, world.mapPoints[tile].originY, (byte)1);
                        break;
                    }
                }

                world.actors[unit].returning = false;
            } else {
                this.chooseFacing(unit);
            }

            // The cast wraps attackDelay values above 127.
            world.actors[unit].pauseTimer = (byte)world.actors[unit].attackDelay;
            world.actors[unit].subState = 2;
        } else if(world.actors[unit].subState == 2) {
            world.actors[unit].pauseTimer = world.actors[unit].pauseLength;
            world.actors[unit].subState = 3;
        } else if(world.actors[unit].subState == 3) {
            this.setPhase(unit, (byte)19);
            world.actors[unit].subState = 4;
        } else if(world.actors[unit].subState == 4) {
            // Only type 11 leaves state 4. For action 130, each pass flips flipState and sets
            // flipPending to its old value.
            if(world.actors[unit].state == 11) {
                world.actors[unit].pauseTimer = world.actors[unit].pauseLength;
                world.actors[unit].subState = 5;
                if(world.actors[unit].spriteId == 130) {
                    if(world.actors[unit].toggle) {
                        world.actors[unit].toggle = false;
                        world.actors[unit].flipPending = true;
                    } else {
                        world.actors[unit].toggle = true;
                        world.actors[unit].flipPending = false;
                    }
                }
            }
        } else if(world.actors[unit].subState == 5) {
            int slot = this.findFarthestTarget(unit);
            // With no slot found the unit stays in state 5 and retries on the next call. pathIndex
            // is forced to at least 0.
            if(slot < 0) {
                System.out.println("Move path overflow.");
                if(world.actors[unit].pathIndex < 0) {
                    world.actors[unit].pathIndex = 0;
                }

                return;
            }

            // Release the previous node and occupy the new one
            if(world.actors[unit].pathIndex >= 0) {
                this.occupied[world.mapPoints[world.actors[unit].pathIndex].nodeId] = false;
            }

            this.occupied[world.mapPoints[slot].nodeId] = true;
            world.actors[unit].pathIndex = (short)slot;
            world.actors[unit].posX = world.mapPoints[slot].originX;
            world.actors[unit].posY = world.mapPoints[slot].originY;
            this.setPhase(unit, (byte)18);
            world.actors[unit].subState = 0;
        }

    }

    /**
     * Faces the active actor along the larger gap. Equal gaps face sideways, and a zero offset
     * faces 1.
     */
    private void chooseFacing(int unit) {
        int dx = world.actors[world.activeIndex].posX - world.actors[unit].posX;
        int dy = world.actors[world.activeIndex].posY - world.actors[unit].posY;
        if(Math.abs(dx) < Math.abs(dy)) {
            if(dy < 0) {
                world.actors[unit].direction = 0;
            } else {
                world.actors[unit].direction = 2;
            }
        } else if(dx < 0) {
            world.actors[unit].direction = 3;
        } else {
            world.actors[unit].direction = 1;
        }

        // Action 130 spawns two 120s, one at each side edge of its box, one pixel below its
        // centre.
        if(world.actors[unit].spriteId == 130) {
            this.setPhase(unit, (byte)5);
            this.spawnProjectile(unit, (short)120, world.actors[unit].hitBox[0], world.actors[unit].posY + 1, (byte)1);
            this.spawnProjectile(unit, (short)120, world.actors[unit].hitBox[0] + world.actors[unit].hitBox[2], world.actors[unit].posY + 1, (byte)1);
        }

    }


    // Boss attack cycle: volleys from both edges, with a run of summons at the
    // player while health is low.
    private void updateBossCycle(int actorIndex)
    {
        // Each step runs only once moving is no longer positive. A phaseStep outside 0 to 15
        // matches no branch and leaves the boss idle.
        if (world.actors[actorIndex].pauseTimer > 0) {
            return;
        }
        if (world.actors[actorIndex].phaseStep == 0)
        {
            setPhase(actorIndex, (byte) 30);
            // The doubled wait is stored as a byte, so moveSpeed must stay below 64. At 64 or more
            // the value wraps negative, and the moving check above never waits.
            world.actors[actorIndex].pauseTimer = (byte) (world.actors[actorIndex].pauseLength << 1);
            world.actors[actorIndex].phaseStep = 1;
        } else if (world.actors[actorIndex].phaseStep == 1)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].pauseTimer = (byte) world.actors[actorIndex].attackDelay;
            world.actors[actorIndex].phaseStep = 2;
        } else if (world.actors[actorIndex].phaseStep == 2)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 3;
        } else if (world.actors[actorIndex].phaseStep == 3)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].pauseTimer = (byte) world.actors[actorIndex].attackDelay;
            // Health is checked only after the second volley. Integer division applies: with
            // maxHealth 100 the limit is 33, and health of 33 or less switches from steps 4 to 7
            // to the summon run at 10.
            if (world.actors[actorIndex].hp > world.actors[actorIndex].maxHp / 3)
            {
                world.actors[actorIndex].phaseStep = 4;
            } else {
                world.actors[actorIndex].phaseStep = 10;
            }
        } else if (world.actors[actorIndex].phaseStep == 4)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 5;
        } else if (world.actors[actorIndex].phaseStep == 5)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].pauseTimer = (byte) world.actors[actorIndex].attackDelay;
            world.actors[actorIndex].phaseStep = 6;
        } else if (world.actors[actorIndex].phaseStep == 6)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 7;
        } else if (world.actors[actorIndex].phaseStep == 7)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].pauseTimer = (byte) world.actors[actorIndex].attackDelay;
            // Example: with maxHealth 100 the limit is 200 / 3 = 66. Above it the cycle restarts
            // at 0; otherwise one more volley runs through steps 8 and 9.
            if (world.actors[actorIndex].hp > (world.actors[actorIndex].maxHp << 1) / 3)
            {
                world.actors[actorIndex].phaseStep = 0;
            } else {
                world.actors[actorIndex].phaseStep = 8;
            }
        } else if (world.actors[actorIndex].phaseStep == 8)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 9;
        } else if (world.actors[actorIndex].phaseStep == 9)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            // The last volley waits moveSpeed rather than attackDelay before the cycle returns to
            // 0.
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 0;
        } else if (world.actors[actorIndex].phaseStep == 10)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].pauseLength;
            world.actors[actorIndex].phaseStep = 11;
        } else if (world.actors[actorIndex].phaseStep == 11)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].pauseTimer = 20;
            // Each summon aims at the active unit's position at the moment of that step, so the
            // five summons follow a moving player.
            spawnProjectile(actorIndex, (short) 217, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 12;
        } else if (world.actors[actorIndex].phaseStep == 12)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].pauseTimer = 20;
            spawnProjectile(actorIndex, (short) 217, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 13;
        } else if (world.actors[actorIndex].phaseStep == 13)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].pauseTimer = 20;
            spawnProjectile(actorIndex, (short) 217, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 14;
        } else if (world.actors[actorIndex].phaseStep == 14)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].pauseTimer = 20;
            spawnProjectile(actorIndex, (short) 217, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 15;
        } else if (world.actors[actorIndex].phaseStep == 15)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].pauseTimer = 20;
            spawnProjectile(actorIndex, (short) 217, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 4;
        }
    }

    public void findTarget(int actorIndex)
    {
        int distance = -1;

        // Keeping a target allows twice the range plus gridX, measured from the current position.
        // Finding one allows only the single range, measured from the origin. Example:
        // sightRange 10 and gridX 4 acquire within 14 of the origin and let go beyond 24.
        if (world.actors[actorIndex].savedRef > -1 && (world.actors[world.actors[actorIndex].savedRef].state == 0 || Math.abs(world.actors[world.actors[actorIndex].savedRef].posX - world.actors[actorIndex].posX) > world.actors[actorIndex].sightRange * 2 + world.actors[actorIndex].gridX || Math.abs(world.actors[world.actors[actorIndex].savedRef].posY - world.actors[actorIndex].posY) > world.actors[actorIndex].sightRange * 2 + world.actors[actorIndex].gridX)) {
            world.actors[actorIndex].savedRef = -1;
        }
        if (world.actors[actorIndex].savedRef == -1)
        {
            for (int i = drawCount - 1; i >= 0; i--)
            {
                // Candidates must have a real team (not -1), a different team and a nonzero phase.
                // Teammates are never picked here.
                if (world.actors[drawOrder[i]].team != -1 && world.actors[drawOrder[i]].team != world.actors[actorIndex].team && world.actors[drawOrder[i]].state != 0 && Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].startX) <= world.actors[actorIndex].sightRange + world.actors[actorIndex].gridX && Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].startY) <= world.actors[actorIndex].sightRange + world.actors[actorIndex].gridX)
                {
                    if (distance == -1)
                    {
                        world.actors[actorIndex].savedRef = drawOrder[i];
                        distance = Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].posX) + Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].posY);
                    }
                    else
                    {
                        int dist = Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].posX) + Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].posY);
                        // Strict less-than keeps the first of equal Manhattan distances, which is
                        // the one later in drawOrder because the scan runs backwards.
                        if (dist < distance)
                        {
                            world.actors[actorIndex].savedRef = drawOrder[i];
                            distance = dist;
                        }
                    }
                }
            }
        }
    }

    private void updateCooldowns()
    {
        for (int i = drawCount - 1; i >= 0; i--)
        {
            // This fires from the active unit, not from the actor being scanned. applyInteraction
            // leaves this same sprite 0 and entry 15 case out of assignTarget. updateActors has already
            // counted the attack's first tick, so idleTicks is 1 on the frame the attack starts.
            if (world.actors[drawOrder[i]].spriteId == 0 && world.actors[drawOrder[i]].state == 7 && GameState.entries[GameState.slotLinks[0]].id == 15 && world.actors[drawOrder[i]].idleTicks == 1) {
                createBullet(world.activeIndex, GameState.entries[GameState.slotLinks[0]]);
            }
            if (world.actors[drawOrder[i]].hp > 0)
            {
                if (world.actors[drawOrder[i]].spriteFlag)
                {
                    // Phases 0 and 13 keep their phase when the timing flag is consumed. The
                    // stance and wait are still applied.
                    if (world.actors[drawOrder[i]].state != 0 && world.actors[drawOrder[i]].state != 13)
                        setPhase(drawOrder[i], (byte) 2);
                    applyEffect(drawOrder[i], world.actors[drawOrder[i]].effect);
                    world.actors[drawOrder[i]].spriteFlag = false;
                    world.actors[drawOrder[i]].pauseTimer = world.actors[drawOrder[i]].pauseLength;
                } else if (world.actors[drawOrder[i]].info > 0) {
                    world.actors[drawOrder[i]].info--;
                    // The info countdown returns the actor to phase 2 on the frame it reaches
                    // zero.
                    if (world.actors[drawOrder[i]].info <= 0) {
                        setPhase(drawOrder[i], (byte) 2);
                        applyEffect(drawOrder[i], world.actors[drawOrder[i]].effect);
                        world.actors[drawOrder[i]].pauseTimer = world.actors[drawOrder[i]].pauseLength;
                    }
                }
            }
        }
    }

    public void countDownRespawns() {
        for (int i = drawCount - 1; i >= 0; i--) {
            // While both low bits of mapMode are set, every respawn countdown is frozen. Types 6
            // and 7 never count down.
            if ((mapMode & 3) != 3 && world.actors[drawOrder[i]].kind != 6 && world.actors[drawOrder[i]].kind != 7 && world.actors[drawOrder[i]].respawnCounter > 0) {
                world.actors[drawOrder[i]].respawnCounter--;
                if (world.actors[drawOrder[i]].respawnCounter == 0) {
                    world.actors[drawOrder[i]].posX = world.actors[drawOrder[i]].startX;
                    world.actors[drawOrder[i]].posY = world.actors[drawOrder[i]].startY;
                    world.actors[drawOrder[i]].hp = world.actors[drawOrder[i]].maxHp;
                    world.actors[drawOrder[i]].prevX = world.actors[drawOrder[i]].posX;
                    world.actors[drawOrder[i]].prevY = world.actors[drawOrder[i]].posY;
                    world.actors[drawOrder[i]].direction = world.actors[drawOrder[i]].startDirection;
                    world.actors[drawOrder[i]].pauseTimer = 0;
                    // The position, health and offsets are reset before setPhase is called.
                    setPhase(drawOrder[i], world.actors[drawOrder[i]].baseState);
                }
            }
        }
        // Order matters: actors act first, then pairs interact, then attached actors follow.
        dispatchUnits();
        updateTargetStates();
        // Pool slots sit just after the level actors, so actors must hold at least actorCount + 20
        // entries. This runs after movement and interactions, so type 8 actors snap to where their
        // target ended up this frame, one unit lower on Y.
        for (int j = world.actorCount; j < world.actorCount + 20; j++) {
            if (world.actors[j].state != 0 && world.actors[j].kind == 8 && world.actors[j].savedRef > -1) {
                world.actors[j].posX = world.actors[world.actors[j].savedRef].posX;
                world.actors[j].posY = world.actors[world.actors[j].savedRef].posY + 1;
            }
        }
    }

    public void dispatchUnits()
    {
        for (int i = drawCount - 1; i >= 0; i--)
        {
            int index = drawOrder[i];
            if (world.actors[index].kind == 0 || index == world.activeIndex) continue;
            if (world.actors[index].state == 0)
            {
                // The comparisons are strict, so an origin exactly on an edge of the 176 by 208
                // view counts as outside. Only type 2 actors are re-armed here.
                if (world.actors[index].kind != 2 || world.actors[index].startX <= world.camera.x || world.actors[index].startX >= world.camera.x + 176 || world.actors[index].startY <= world.camera.y || world.actors[index].startY >= world.camera.y + 208) continue;
                // Re-armed on every frame while the actor is in phase 0 and its origin is in view.
                // countDownRespawns counts down before this runs, so for respawnCounter of 2 or more
                // the respawn can only happen once the origin has left the view. Example: with
                // respawnCounter 30, the actor reappears 30 frames after its origin scrolls off
                // screen.
                world.actors[index].respawnCounter = world.actors[index].respawnDelay;
            } else {
                if (world.actors[index].spriteId >= 180 && world.actors[index].spriteId <= 184)
                {
                    updateWandering(index);
                } else if (world.actors[index].kind != 9) {
                    if (world.actors[index].spriteId == 21 || world.actors[index].spriteId == 22)
                    {
                        if (world.actors[index].statusTimers[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            applyMoveStep(index);
                        }
                    } else if (world.actors[index].spriteId == 23 || world.actors[index].spriteId == 24 || world.actors[index].spriteId == 26)
                    {
                        if (world.actors[index].statusTimers[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            chaseAndApplyEffect(index);
                        }
                    } else if (world.actors[index].spriteId == 31)
                    {
                        if (world.actors[index].statusTimers[2] == 0) {
                            updateChase(index);
                        }
                    } else if (world.actors[index].spriteId == 119)
                    {
                        updateCollision(index);
                    } else if (world.actors[index].spriteId == 133)
                    {
                        updateBossCycle(index);
                    } else if (world.actors[index].spriteId == 130)
                    {
                        updateMoveState(index);
                    } else if (world.actors[index].spriteId == 120)
                    {
                        flyTowardPlayer(index);
                    } else if (world.actors[index].speedLevel > 0)
                    {
                        if (index < world.actorCount)
                        {
                            if (world.actors[index].kind != 3)
                            {
                                if (world.actors[index].statusTimers[2] > 0)
                                {
                                    setPhase(index, (byte) 2);
                                } else {
                                    chaseAndAttack(index);
                                }
                            } else {
                                if (world.actors[index].state == 3 && world.actors[index].pathNode > -1) {
                                    if (!stepToward(index, world.mapPoints[world.actors[index].pathNode].originX, world.mapPoints[world.actors[index].pathNode].originY, world.actors[index].speedLevel)) {
                                        if (matchesTrigger(world.mapPoints[world.actors[index].pathNode].unitCode, 1))
                                        {
                                            runScriptCell(world.mapPoints[world.actors[index].pathNode], findLinkedUnit(world.mapPoints[world.actors[index].pathNode], index, -1), -1);
                                        }
                                        // The entries chain advances through nextIndex only when
                                        // stepToward returns false.
                                        world.actors[index].pathNode = world.mapPoints[world.actors[index].pathNode].parent;
                                    }
                                } else if (world.actors[index].baseState == 3) {
                                    updateWandering(index);
                                }
                            }
                        } else {
                            if (index >= world.actorCount && world.actors[index].state == 3) {
                                updateCollision(index);
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateTargetStates()
    {
        for (int i = drawCount - 1; i >= 0; i--)
        {
            int actorIndex = drawOrder[i];
            if (world.actors[actorIndex].state == 0 || world.actors[actorIndex].state == 11) continue;
            for (int j = i - 1; j >= 0; j--)
            {
                int targetIndex = drawOrder[j];
                if (world.actors[targetIndex].state == 0 || world.actors[targetIndex].state == 11) continue;
                // Each unordered pair is seen once, because j only covers earlier drawOrder
                // entries. The sign of the result picks which side acts, and zero means neither.
                byte result = compareKinds(world.actors[actorIndex].kind, world.actors[targetIndex].kind);
                if (result > 0) {
                    applyInteraction(actorIndex, targetIndex);
                }
                if (result < 0) {
                    applyInteraction(targetIndex, actorIndex);
                }
            }
            // Tile states form a per-frame latch. applyInteraction moves 2 to 5 on contact, and
            // here 5 settles to 1 (terrain type 7 is pushed first) while 4 drops back to 2.
            if (world.actors[actorIndex].script.status == 4)
            {
                world.actors[actorIndex].script.status = 2;
            } else if (world.actors[actorIndex].script.status == 5) {
                if (world.actors[actorIndex].script.unitCode == 7) {
                    runScriptCell(world.actors[actorIndex].script, findLinkedUnit(world.actors[actorIndex].script, -1, actorIndex), actorIndex);
                }
                world.actors[actorIndex].script.status = 1;
            }
        }
    }

    public void applyInteraction(int i, int j)
    {
        int reach = -1;
        if (UiDraw.rectsCollide(world.actors[i].getHitBox(51), world.actors[j].getHitBox(51)) > 0) {
            boolean interact = true;
            if (world.actors[i].kind == 0 && world.actors[j].kind == 11)
            {
                boolean empty = true;
                // Only buffer entries 3 down to 1 are checked; entry 0 is never read. The click is
                // taken only when all their low nibbles are zero and no earlier click is latched.
                for (int n = 3; n > 0; n--) {
                    if ((heldDirections[n] & 0xf) != 0)
                    {
                        empty = false;
                        break;
                    }
                }
                if (!clickLock && empty)
                {
                    clickedActor = j;
                    clickLock = true;
                    setPhase(i, (byte) 10);
                }
            }
            // Other type 6 and 7 sprites skip interactUnits but still reach the attack checks
            // below.
            if (world.actors[j].kind == 6 || world.actors[j].kind == 7)
            {
                interact = false;
                if (world.actors[j].spriteId == 117)
                {
                    spawnSkillShots(j);
                    return;
                }
                if (world.actors[j].spriteId == 214)
                {
                    // Effects need a living-capable target (maxHealth above 0) that has not acted,
                    // with scriptFlags 10 and 13 clear. The return skips every later check for
                    // this pair.
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHp > 0 && world.actors[i].statusTimers[10] == 0 && world.actors[i].statusTimers[13] == 0) {
                        applyStatus(i, (byte) 0, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].spriteId == 215)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHp > 0 && world.actors[i].statusTimers[10] == 0 && world.actors[i].statusTimers[13] == 0) {
                        applyStatus(i, (byte) 1, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].spriteId == 218)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHp > 0 && world.actors[i].statusTimers[10] == 0 && world.actors[i].statusTimers[13] == 0) {
                        if (world.actors[i].kind == 2)
                        {
                            world.actors[i].savedRef = -1;
                            applyStatus(i, (byte) 3, world.actors[j].baseStat);
                        } else {
                            applyStatus(i, (byte) 3, world.actors[j].baseStat);
                        }
                    }
                    return;
                }
                if (world.actors[j].spriteId == 216)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHp > 0 && world.actors[i].statusTimers[10] == 0 && world.actors[i].statusTimers[13] == 0) {
                        applyStatus(i, (byte) 2, world.actors[j].baseStat);
                    }
                    return;
                }
            }
            if (interact)
            {
                interactUnits(i, j);
            }
        } else {
            if (world.actors[i].kind == 0)
            {
                if ((world.actors[j].kind == 3 || world.actors[j].kind == 0) && world.actors[j].script.type != -1 && world.actors[j].script.status == 1) {
                    reach = 8;
                } else if (world.actors[j].spriteId == 152) {
                    reach = 24;
                }
                if (reach > 0)
                {
                    boolean inReach = false;
                    // Direction 0 looks for j above, 1 to the right, 2 below and 3 to the left.
                    // The boxes must overlap on the other axis, and the gap must be under the
                    // reach. Example: facing 1 with i's right edge at 100 and j's left edge at
                    // 107, reach 8 gives 100 > 99, so it succeeds.
                    switch (world.actors[i].direction)
                    {
                        case 0:
                            if (world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2])
                            {
                                if (world.actors[i].posY > world.actors[j].posY && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3] + reach)
                                {
                                    inReach = true;
                                }
                            }
                            break;
                        case 1:
                            if (world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3])
                            {
                                if (world.actors[i].posX < world.actors[j].posX && world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] - reach)
                                {
                                    inReach = true;
                                }
                            }
                            break;
                        case 2:
                            if (world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2])
                            {
                                if (world.actors[i].posY < world.actors[j].posY && world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] - reach)
                                {
                                    inReach = true;
                                }
                            }
                            break;
                        case 3:
                            if (world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3])
                            {
                                if (world.actors[i].posX > world.actors[j].posX && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2] + reach)
                                {
                                    inReach = true;
                                }
                            }
                            break;
                    }
                    if (inReach)
                    {
                        if (world.actors[j].spriteId == 152)
                        {
                            // The help page shows once, and quest flag 54 stops it from repeating.
                            // Later contacts open the menu only while actionPending.
                            if (UnitTable.unitFlags[54] == 0)
                            {
                                message = GameText.helpPages[6];
                                nextState = 47;
                                UnitTable.unitFlags[54] = 1;
                            } else if (actionPending) {
                                setPhase(world.activeIndex, (byte) 2);
                                nextState = 48;
                                targetActor = -1;
                                if (stage == 39) {
                                    GameCanvas game = this.game;
                                    if (!GameCanvas.dialog.isEnabled(4)) {
                                        // choices[0] holds the array length, 5 here and 6 below.
                                        // The shorter list is used only on level 39 while dialog 4
                                        // is disabled.
                                        choices = new int[5];
                                        choices[0] = 5;
                                        choices[1] = 78;
                                        choices[2] = 80;
                                        choices[3] = 81;
                                        choices[4] = 77;
                                        return;
                                    }
                                }
                                choices = new int[6];
                                choices[0] = 6;
                                choices[1] = 80;
                                choices[2] = 81;
                                choices[3] = 74;
                                choices[4] = 82;
                                choices[5] = 77;
                                return;
                            }
                        } else {
                            handleCounter(i, j);
                            if (actionPending) {
                                setPhase(i, (byte) 2);
                                // Turns j to face i: direction 1 gives 3, and 3 gives (5 & 3) = 1.
                                world.actors[j].direction = (byte) (world.actors[i].direction + 2 & 3);
                                if (world.actors[j].state == 2 || world.actors[j].state == 3) {
                                    setPhase(j, (byte) 2);
                                }
                            }
                        }
                    }
                }
            } else {
                // Effect sources that do not match keys stop here, before the tile latch and the
                // targeting checks.
                if (world.actors[j].spriteId == 117 || world.actors[j].spriteId == 214 || world.actors[j].spriteId == 215 || world.actors[j].spriteId == 216 || world.actors[j].spriteId == 218) {
                    return;
                }
            }
            // Marks the tile as touched this frame, for updateTargetStates to resolve.
            if (world.actors[j].script.status == 2)
            {
                world.actors[j].script.status = 5;
            }
        }
        // This runs whether or not the keys matched. It hits only the type 11 actor latched in
        // clickedActor by the earlier click.
        if (world.actors[i].spriteId == 0 && world.actors[j].kind == 11 && clickedActor == j) {
            applyDamage(j);
            return;
        }
        // Type 6 sources act only on type 2 actors, and type 7 only on type 0. Either way they
        // must be outside phase 2 and not moving.
        if (world.actors[j].kind == 6 && world.actors[j].state != 2 && world.actors[j].pauseTimer == 0 && world.actors[i].kind == 2)
        {
            if (world.actors[j].spriteId == 121)
            {
                // Sprite 121 compares the other actor's key 51 against its own key 50, the reverse
                // of the general case below.
                if (UiDraw.rectsCollide(world.actors[i].getHitBox(51), world.actors[j].getHitBox(50)) > 0)
                {
                    resolveAttack(j, i);
                }
            } else if (UiDraw.rectsCollide(world.actors[j].getHitBox(51), world.actors[i].getHitBox(51)) > 0)
            {
                resolveAttack(j, i);
            }
            return;
        }
        if (world.actors[j].kind == 7 && world.actors[j].state != 2 && world.actors[j].pauseTimer == 0 && world.actors[i].kind == 0)
        {
            if (world.actors[j].spriteId == 121)
            {
                if (UiDraw.rectsCollide(world.actors[i].getHitBox(51), world.actors[j].getHitBox(50)) > 0)
                {
                    resolveAttack(j, i);
                }
            } else if (UiDraw.rectsCollide(world.actors[j].getHitBox(51), world.actors[i].getHitBox(51)) > 0)
            {
                resolveAttack(j, i);
            }
            return;
        }
        if (world.actors[j].kind != 3)
        {
            // A shared team blocks targeting unless the attacker's scriptFlags[3] is set.
            if (world.actors[i].state == 7 && (world.actors[i].spriteId != 0 || GameState.entries[GameState.slotLinks[0]].id != 15) && (world.actors[i].team != world.actors[j].team || (world.actors[i].statusTimers[3] > 0))) {
                assignTarget(i, j);
            }
            if (world.actors[j].state == 7 && (world.actors[i].team != world.actors[j].team || (world.actors[j].statusTimers[3] > 0))) {
                assignTarget(j, i);
            }
        }
    }

    public void assignTarget(int attacker, int target)
    {
        // Targets with maxHealth or health of -1 can never be hit through this path.
        if (world.actors[target].maxHp != -1 && world.actors[target].hp != -1) {
            if (UiDraw.rectsCollide(world.actors[attacker].getHitBox(50), world.actors[target].getHitBox(51)) > 0) {
                resolveAttack(attacker, target);
                world.actors[attacker].savedRef = target;
                // The active unit keeps an existing lock. Any other target always turns on its
                // attacker.
                if (target != world.activeIndex || world.actors[world.activeIndex].savedRef == -1) {
                    world.actors[target].savedRef = attacker;
                }
            }
        }
    }

    /**
     * Resolves combat between units, moves them around the map and handles their overlap and counters.
     */

	/**
	 * Resolves an attack of one unit on another: checks whether the hit lands, computes the damage
	 * with its modifiers, applies it, and clears the target's statuses when it falls.
	 */
	public void resolveAttack(int ownerIndex, int targetIndex) {
	        // Types 6 and 7 attack at range, except codes 119 and 121. Those two take the melee
	        // path, with its hit roll, level scaling, status roll and charging.
	        boolean isRangedAttack = world.actors[ownerIndex].kind == 6
	                                || world.actors[ownerIndex].kind == 7;
	        isRangedAttack = isRangedAttack && world.actors[ownerIndex].spriteId != 119 && world.actors[ownerIndex].spriteId != 121;
	        boolean healsTarget = false;

	        // -----------------------------------------------------------------
	        // 1. HIT CHECK
	        // -----------------------------------------------------------------
	        if (isRangedAttack) {
	            // Ranged attacks cannot be dodged; they bypass the dodge roll logic.
	            if (world.actors[targetIndex].flashTimer > 0 || world.actors[targetIndex].invulnerable
	                                    || (world.actors[targetIndex].statusTimers[12] > 0) || (world.actors[targetIndex].statusTimers[13] > 0)) {
	                // A target still on its action timer ignores the attack entirely: no text, no
	                // damage and no timer reset.
	                if (world.actors[targetIndex].flashTimer != 0) {
	                    return;
	                }
	                // Code 130 is not resisted. It falls through with healsTarget set, so the
	                // final damage is negated and heals it.
	                if (world.actors[targetIndex].spriteId != 130) {
	                    // damage carries the damage value through the whole method. It is
	                    // zeroed here so the resist text shows 0.
	                    this.damage = 0;
	                    this.addEffect(targetIndex, this.damage, FloatingText.TYPE_RESIST);
	                    // Put the target on its reload time if the attacker is ready
	                    if (world.actors[ownerIndex].ready) {
	                        world.actors[targetIndex].flashTimer = world.actors[targetIndex].reloadTime;
	                    }
	                    return;
	                }
	                healsTarget = true;
	            }
	            // Ranged damage starts from the attacker's attack value
	            this.damage = world.actors[ownerIndex].attack;
	        } else {
	            // Physical attacks check for dodge status
	            if (world.actors[targetIndex].flashTimer > 0 || world.actors[targetIndex].stunned
	                                    || (world.actors[targetIndex].statusTimers[11] > 0) || (world.actors[targetIndex].statusTimers[13] > 0)) {
	                if (world.actors[targetIndex].flashTimer != 0) {
	                    return;
	                }

	                if (world.actors[targetIndex].spriteId != 130) {
	                    this.damage = 0;
	                    this.addEffect(targetIndex, this.damage, FloatingText.TYPE_RESIST);

	                    if (world.actors[ownerIndex].ready) {
	                        world.actors[targetIndex].flashTimer = world.actors[targetIndex].reloadTime;
	                    }
	                    return;
	                }
	                healsTarget = true;
	            }

	            // -----------------------------------------------------------------
	            // 2. DAMAGE CALCULATION
	            // -----------------------------------------------------------------
	            if (!UnitData.rollHitChance(world.actors[ownerIndex], world.actors[targetIndex])) {
	                // Dodged!
	                this.damage = 0;
	                this.addEffect(targetIndex, this.damage, FloatingText.TYPE_DODGE);

	                if (world.actors[ownerIndex].ready) {
	                    world.actors[targetIndex].flashTimer = world.actors[targetIndex].reloadTime;
	                }
	                return;
	            }
	            // Base damage from attack, defense and both levels
	            this.damage = UnitData.computeBaseDamage(world.actors[ownerIndex].attack,
	                                    world.actors[ownerIndex].unitLevel, world.actors[targetIndex].defense, world.actors[targetIndex].unitLevel);
	            // Scale by the attacker's and defender's levels
	            this.damage = UnitData.scaleByLevelGap(this.damage,
	                                    world.actors[ownerIndex].unitLevel, world.actors[targetIndex].unitLevel);
	        }
	        // -----------------------------------------------------------------
	        // 3. MODIFIERS
	        // -----------------------------------------------------------------
	        if (world.actors[ownerIndex].attackAttribute == 4) {
	            if (world.actors[targetIndex].defenseAttribute != 4) {
	                // level * 5 / 40 is level / 8 rounded down; for example, level 17 gives 85 /
	                // 40 = 2. The result is cast to byte for scaleByElement.
	                int subtypeModifier = world.actors[ownerIndex].unitLevel * 5 / 40;
	                this.damage = UnitData.scaleByElement((byte) -1, this.damage,
	                                        (byte) subtypeModifier, (byte) 0);
	            }
	        } else if (world.actors[targetIndex].defenseAttribute == 4) {
	            int subtypeModifier = world.actors[targetIndex].unitLevel * 5 / 40;
	            this.damage = UnitData.scaleByElement((byte) 1, this.damage, (byte) 0, (byte) subtypeModifier);

	        } else if (world.actors[ownerIndex].attackAttribute == 5) {
	            if (world.actors[targetIndex].defenseAttribute != 5) {
	                int subtypeModifier = world.actors[targetIndex].unitLevel * 5 / 40;
	                this.damage = UnitData.scaleByElement((byte) 1, this.damage, (byte) 0, (byte) subtypeModifier);
	            }

	        } else if (world.actors[targetIndex].defenseAttribute == 5) {
	            int subtypeModifier = world.actors[ownerIndex].unitLevel * 5 / 40;
	            this.damage = UnitData.scaleByElement((byte) -1, this.damage, (byte) subtypeModifier, (byte) 0);
	        } else {
	            // Generic side/faction comparison
	            int direction = 0;

	            // A side and target faction that sum to 3 give direction -1, equal values give 1,
	            // and any other pair gives 0.
	            if ((world.actors[ownerIndex].attackAttribute + world.actors[targetIndex].defenseAttribute == 3)
	                                    || world.actors[targetIndex].defenseAttribute == 5) {
	                direction = -1;
	            } else if (world.actors[ownerIndex].attackAttribute == world.actors[targetIndex].defenseAttribute) {
	                direction = 1;
	            }
	            int attackerSubtypeMod = world.actors[ownerIndex].unitLevel * 5 / 40;
	            int defenderSubtypeMod = world.actors[targetIndex].unitLevel * 5 / 40;
	            this.damage = UnitData.scaleByElement((byte) direction, this.damage,
	                                    (byte) attackerSubtypeMod, (byte) defenderSubtypeMod);
	        }
	        // Random variance on the damage
	        this.damage = UnitData.randomizeValue(this.damage);
	        if (UnitData.rollCritical(world.actors[ownerIndex], world.actors[targetIndex])) {
	            // 3 * x >> 1 multiplies by 1.5 rounding down; for example, 7 becomes 10.
	            this.damage = 3 * this.damage >> 1;
	        }
	        // The target's hitCount is cleared on every hit that gets this far, except for codes
	        // 130 and 133.
	        if (world.actors[targetIndex].spriteId != 130 && world.actors[targetIndex].spriteId != 133) {
	            world.actors[targetIndex].hitCount = 0;
	        }
	        if (!isRangedAttack) {
	            // Both timers can be active at once. The boost applies first and then the halving,
	            // so 10 becomes 15 and then 7.
	            if (world.actors[ownerIndex].statusTimers[6] > 0) {
	                this.damage = this.damage * 3 >> 1;
	            }
	            if (world.actors[ownerIndex].statusTimers[7] > 0) {
	                this.damage >>= 1;
	            }

	            // -----------------------------------------------------------------
	            // 4. CHARGING
	            // -----------------------------------------------------------------
	            // The active unit's first slot entry with id 14 gains a point per hit, up to 200.
	            if (ownerIndex == world.activeIndex) {
	                if (GameState.entries[GameState.slotLinks[0]].id == 14) {
	                    byte previousBonus = UnitData.getAlignmentLevel(0);
	                    // The count is capped at 200. getAlignmentLevel is read before and after the
	                    // increment so that a change of bonus can be detected.
	                    GameState.alignment[0] = (short) Math.min(GameState.alignment[0] + 1, 200);
	                    byte currentBonus = UnitData.getAlignmentLevel(0);

	                    // If bonus changed, announce via message log
	                    if (previousBonus != currentBonus) {
	                        // GameState is synced and both lists are built again before the
	                        // message, so they reflect the new bonus.
	                        GameState.sync();
	                        GameState.buildEquipmentDrops();
	                        GameState.buildPotionDrops();
	                        if (currentBonus > 0) {
	                            // The sign of the bonus picks the label. The negative case prints
	                            // the magnitude.
	                            this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[23]
	                                                    + GameText.attributeWords[13] + currentBonus);
	                        } else if (currentBonus < 0) {
	                            this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[22]
	                                                    + GameText.attributeWords[13] + -currentBonus);
	                        } else {
	                            this.addMessage(GameText.statNames[11] + GameText.uiLabels[30]
	                                                    + GameText.uiLabels[24]);
	                        }
	                    }
	                }
	            }
	        }

	        // -----------------------------------------------------------------
	        // 5. DAMAGE APPLICATION, STATUS TRIGGER & DEATH RESOLUTION
	        // -----------------------------------------------------------------
	        if (healsTarget) {
	            this.damage = -this.damage; // Negative damage = Healing
	        }

	        // Apply the calculated damage or healing to the target's state
	        this.applyDamage(targetIndex, -this.damage, ownerIndex);

	        // The floating number always shows a non-negative magnitude. Healing uses
	        // TYPE_FLOAT_FAST.
	        if (this.damage >= 0) {
	            this.addEffect(targetIndex, this.damage, FloatingText.TYPE_NONE);
	        } else {
	            this.addEffect(targetIndex, -this.damage, FloatingText.TYPE_FLOAT_FAST);
	        }

	        // Put the target on its reload time if the attacker is ready
	        if (world.actors[ownerIndex].ready) {
	            world.actors[targetIndex].flashTimer = world.actors[targetIndex].reloadTime;
	        }

	        if (!isRangedAttack) {
	            // Roll a status effect; code 119 rolls with the active unit's stats
	                        if (world.actors[ownerIndex].spriteId == 119) {
	                            this.applyRandomEffect(world.activeIndex, targetIndex);
	                        } else {
	                this.applyRandomEffect(ownerIndex, targetIndex);
	            }

	            // Every melee hit that lands spawns 123 at the target, offset by one in Y.
	            this.spawnProjectile(targetIndex, (short) 123,
	                                    world.actors[targetIndex].posX, world.actors[targetIndex].posY + 1, (byte) 1);

	            // A code-119 attacker returns to phase 0 after its hit.
	            if (world.actors[ownerIndex].spriteId == 119) {
	                this.setPhase(ownerIndex, (byte) 0);
	            }
	        }

	        // If the defender just fell in battle...
	        if (world.actors[targetIndex].hp <= 0 && world.actors[targetIndex].maxHp > 0) {

	            // Kill rewards go only to the active unit or to a type-6 attacker.
	            if (ownerIndex == world.activeIndex || world.actors[ownerIndex].kind == 6) {
	                this.grantKillRewards(targetIndex); // Grant the kill rewards
	            }
	            // Drop active statuses
	            for (byte i = 18; i >= 0; --i) {
	                if (world.actors[targetIndex].statusTimers[i] > 0) {
	                    this.removeBullet(targetIndex, i);
	                    world.actors[targetIndex].statusLevels[i] = -1;
	                    world.actors[targetIndex].statusTimers[i] = 0;
	                }
	            }
	            // Both units drop linkedIndex and clampedY, so neither keeps referring to the
	            // other.
	            world.actors[ownerIndex].linkedIndex = -1;
	            world.actors[ownerIndex].clampedY = -1;

	            world.actors[targetIndex].linkedIndex = -1;
	            world.actors[targetIndex].clampedY = -1;

	            // Reset the phase of every unit with code 130 when one of them falls
	            if (world.actors[targetIndex].spriteId == 130) {
	                // This scans the 20 slots that follow actorCount, so actors must hold at least
	                // actorCount + 20 entries.
	                for (int j = world.actorCount; j < world.actorCount + 20; ++j) {
	                    if (world.actors[j].spriteId == 130) {
	                        this.setPhase(j, (byte) 0);
	                    }
	                }
	            }
	        }
	    }

	/**
	 * This rolls the owner's flat bonus against randomBelow(100) and applies one status to the
	 * target. Active levels 3 to 14 map to type (level - 3) / 3 and id (level - 3) % 3; for
	 * example, level 8 gives type 1, id 2. Other levels keep type -1 and id 0, and these are still
	 * passed to applyStatus.
	 */
	private void applyRandomEffect(int ownerIndex, int targetIndex) {
	        int type = -1;
	                int id = 0;
	        if (UiDraw.randomBelow(100) < UnitData.computeEffectChance(world.actors[ownerIndex])) {
	            switch (UnitData.getWeaponRank(world.actors[ownerIndex])) {
	                case 3:
	                    type = 0;
	                    id = 0;
	                    break;
	                case 4:
	                    type = 0;
	                    id = 1;
	                    break;
	                case 5:
	                    type = 0;
	                    id = 2;
	                    break;
	                case 6:
	                    type = 1;
	                    id = 0;
	                    break;
	                case 7:
	                    type = 1;
	                    id = 1;
	                    break;
	                case 8:
	                    type = 1;
	                    id = 2;
	                    break;
	                case 9:
	                    type = 2;
	                    id = 0;
	                    break;
	                case 10:
	                    type = 2;
	                    id = 1;
	                    break;
	                case 11:
	                    type = 2;
	                    id = 2;
	                    break;
	                case 12:
	                    type = 3;
	                    id = 0;
	                    break;
	                case 13:
	                    type = 3;
	                    id = 1;
	                    break;
	                case 14:
	                    type = 3;
	                    id = 2;
	                    break;
	            }
	            this.applyStatus(targetIndex, (byte) type, (byte) id);
	        }
	    }

	    /**
	     * Called when a mover runs into an obstacle. It separates the two if the obstacle is not
	     * alive, lets a living obstacle of another group attack, and advances the obstacle's cell
	     * state.
	     */
	    public void interactUnits(int moverIndex, int obstacleIndex) {
	        // A mover with state 26 has no effect on type-2 obstacles.
	        if (world.actors[obstacleIndex].kind == 2 && world.actors[moverIndex].state == 26) {
	            return;
	        }
	        // If the obstacle is not alive...
	        if (!world.actors[obstacleIndex].alive) {
	            // Separate the two units
	            if (world.actors[moverIndex].pushMask != 0) {
	                // Positions are corrected only when both units have a nonzero pushMask.
	                if (world.actors[obstacleIndex].pushMask != 0) {
	                    this.resolveOverlap(moverIndex, obstacleIndex);
	                    // A type-0 mover touching code 21 or 22 in state 0, mode 1 and animId 7
	                    // clears that obstacle's game flag.
	                    if (world.actors[moverIndex].kind == 0 && (world.actors[obstacleIndex].spriteId == 21 || world.actors[obstacleIndex].spriteId == 22)
	                                            && world.actors[obstacleIndex].state == 0 && world.actors[obstacleIndex].mode == 1
	                                            && world.actors[obstacleIndex].animId == 7) {
	                        world.actors[obstacleIndex].game = false;
	                    }
	                }
	            }
	        }
	        // If the alive obstacle belongs to another group, it attacks the mover
	        if (world.actors[obstacleIndex].alive && world.actors[obstacleIndex].pauseTimer == 0) {
	            if (world.actors[obstacleIndex].team != world.actors[moverIndex].team) {
	                this.resolveAttack(obstacleIndex, moverIndex);
	            }
	        }
	        // Cells with type -1 are left alone.
	        if (world.actors[obstacleIndex].script.type != -1) {
	            if (world.actors[obstacleIndex].script.status == 1) {
	                                    this.handleCounter(moverIndex, obstacleIndex);
	                // The state is read again after handleCounter. A cell now at state 2, or of
	                // kind 7, is set to 4.
	                if (world.actors[obstacleIndex].script.status == 2 || world.actors[obstacleIndex].script.unitCode == 7) {
	                    world.actors[obstacleIndex].script.status = 4;
	                }
	            } else if (world.actors[obstacleIndex].script.status == 5 || world.actors[obstacleIndex].script.status == 2) {
	                world.actors[obstacleIndex].script.status = 4;
	            }
	        }
	    }

	    /**
	     * Does nothing for a mover with state 26, or when flag 1 of the cell kind is not set.
	     */
	    public void handleCounter(int moverIndex, int counterIndex) {
	        if (world.actors[moverIndex].state == 26) {
	            return;
	        }
	        if (!this.matchesTrigger(world.actors[counterIndex].script.unitCode, 1)) {
	            return;
	        }
	        int linkedIndex = this.findLinkedUnit(world.actors[counterIndex].script, moverIndex, counterIndex);
	        this.runScriptCell(world.actors[counterIndex].script, linkedIndex, counterIndex);
	    }

	    public void resolveOverlap(int moverIndex, int obstacleIndex) {
	        int moveDeltaX = world.actors[moverIndex].posX - world.actors[moverIndex].prevX;
	        int obstacleDeltaX = world.actors[obstacleIndex].posX - world.actors[obstacleIndex].prevX;
	        if (moveDeltaX > 0) {
	            if (obstacleDeltaX > 0) {
	                            // Both moved right. The unit that started ahead keeps its place.
	                            // When that unit's pushMask bit 8 is set, the one behind is
	                            // placed combinedWidth back from it; without bit 8 nothing moves.
	                            if (world.actors[moverIndex].prevX > world.actors[obstacleIndex].prevX) {
	                                if ((world.actors[moverIndex].pushMask & 8) == 8) {
	                                    // combinedWidth is the distance between the two posX
	                                    // values at which the boxes just touch. It is the
	                                    // obstacle's bounds[0] + bounds[2] past its posX, plus the
	                                    // mover's posX past its bounds[0]. Example: 10 + 16 - 18 =
	                                    // 8, plus 40 - 36 = 4, gives 12.
	                                    int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                                            + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                                    world.actors[obstacleIndex].posX = world.actors[moverIndex].posX - combinedWidth;
	                                }
	                            } else if (world.actors[moverIndex].prevX < world.actors[obstacleIndex].prevX
	                                    && (world.actors[obstacleIndex].pushMask & 8) == 8) {
	                                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                                world.actors[moverIndex].posX = world.actors[obstacleIndex].posX - combinedWidth;
	                            }
	            } else if (obstacleDeltaX < 0) {
	                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                // Both units moved toward each other, so they meet in proportion to how far
	                // each moved. Example: the mover goes from limitX 0 by +4, the obstacle from
	                // limitX 20 by -4, and combinedWidth is 8. The mover lands at 0 + 4 * 12 / 8 =
	                // 6 and the obstacle at 14. The divisor is the sum of both movements, so it
	                // cannot be zero in this branch.
	                world.actors[moverIndex].posX = world.actors[moverIndex].prevX
	                        + moveDeltaX * (world.actors[obstacleIndex].prevX - world.actors[moverIndex].prevX - combinedWidth) / (moveDeltaX - obstacleDeltaX);
	                world.actors[obstacleIndex].posX = world.actors[moverIndex].posX + combinedWidth;
	            } else if ((world.actors[obstacleIndex].pushMask & 8) == 8) {
	                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                if (world.actors[moverIndex].prevX + combinedWidth <= world.actors[obstacleIndex].prevX) {
	                    world.actors[moverIndex].posX = world.actors[obstacleIndex].posX - combinedWidth;
	                }
	            }
	        } else if (moveDeltaX < 0) {
	            if (obstacleDeltaX > 0) {
	                int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                        + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                // This mirrors the head-on case with the mover going left. Here obstacleDeltaX
	                // - moveDeltaX is always positive.
	                world.actors[moverIndex].posX = world.actors[moverIndex].prevX
	                        + moveDeltaX * (world.actors[moverIndex].prevX - world.actors[obstacleIndex].prevX - combinedWidth) / (obstacleDeltaX - moveDeltaX);
	                world.actors[obstacleIndex].posX = world.actors[moverIndex].posX - combinedWidth;
	            } else if (obstacleDeltaX < 0) {
	                            // Both moved left. The unit that started further left leads, and
	                            // its pushMask bit 2 places the trailing unit combinedWidth
	                            // after it.
	                            if (world.actors[moverIndex].prevX > world.actors[obstacleIndex].prevX) {
	                                if ((world.actors[obstacleIndex].pushMask & 2) == 2) {
	                                    int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                                            + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                                    world.actors[moverIndex].posX = world.actors[obstacleIndex].posX + combinedWidth;
	                                }
	                            } else if (world.actors[moverIndex].prevX < world.actors[obstacleIndex].prevX
	                                    && (world.actors[moverIndex].pushMask & 2) == 2) {
	                                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                                world.actors[obstacleIndex].posX = world.actors[moverIndex].posX + combinedWidth;
	                            }
	            } else if ((world.actors[obstacleIndex].pushMask & 2) == 2) {
	                int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                        + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                if (world.actors[moverIndex].prevX - combinedWidth >= world.actors[obstacleIndex].prevX) {
	                    world.actors[moverIndex].posX = world.actors[obstacleIndex].posX + combinedWidth;
	                }
	            }
	        } else if (obstacleDeltaX > 0) {
	            if ((world.actors[moverIndex].pushMask & 8) == 8) {
	                int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                        + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                if (world.actors[obstacleIndex].prevX + combinedWidth <= world.actors[moverIndex].prevX) {
	                    world.actors[obstacleIndex].posX = world.actors[moverIndex].posX - combinedWidth;
	                }
	            }
	        } else if (obstacleDeltaX < 0) {
	            if ((world.actors[moverIndex].pushMask & 2) == 2) {
	                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                if (world.actors[obstacleIndex].prevX - combinedWidth >= world.actors[moverIndex].prevX) {
	                    world.actors[obstacleIndex].posX = world.actors[moverIndex].posX + combinedWidth;
	                }
	            }
	        }
	        // The vertical axis is resolved after the horizontal one and independently of it. Bit
	        // 1 is used for increasing Y and bit 4 for decreasing Y, in place of 8 and 2.
	        int moveDeltaY = world.actors[moverIndex].posY - world.actors[moverIndex].prevY;
	        int obstacleDeltaY = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].prevY;
	        if (moveDeltaY > 0) {
	            if (obstacleDeltaY > 0) {
	                            if (world.actors[moverIndex].prevY > world.actors[obstacleIndex].prevY) {
	                                if ((world.actors[moverIndex].pushMask & 1) == 1) {
	                                    int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                                            + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                                    world.actors[obstacleIndex].posY = world.actors[moverIndex].posY - combinedHeight;
	                                }
	                            } else if (world.actors[moverIndex].prevY < world.actors[obstacleIndex].prevY
	                                    && (world.actors[obstacleIndex].pushMask & 1) == 1) {
	                                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                                world.actors[moverIndex].posY = world.actors[obstacleIndex].posY - combinedHeight;
	                            }
	            } else if (obstacleDeltaY < 0) {
	                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                // This is the head-on case on the vertical axis. It is split in proportion to
	                // each unit's movement, as on the horizontal axis.
	                world.actors[moverIndex].posY = world.actors[moverIndex].prevY
	                        + moveDeltaY * (world.actors[obstacleIndex].prevY - world.actors[moverIndex].prevY - combinedHeight) / (moveDeltaY - obstacleDeltaY);
	                world.actors[obstacleIndex].posY = world.actors[moverIndex].posY + combinedHeight;
	            } else if ((world.actors[obstacleIndex].pushMask & 1) == 1) {
	                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                if (world.actors[moverIndex].prevY + combinedHeight <= world.actors[obstacleIndex].prevY) {
	                    world.actors[moverIndex].posY = world.actors[obstacleIndex].posY - combinedHeight;
	                }
	            }
	        } else if (moveDeltaY < 0) {
	            if (obstacleDeltaY > 0) {
	                int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                        + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                world.actors[moverIndex].posY = world.actors[moverIndex].prevY
	                        + moveDeltaY * (world.actors[moverIndex].prevY - world.actors[obstacleIndex].prevY - combinedHeight) / (obstacleDeltaY - moveDeltaY);
	                world.actors[obstacleIndex].posY = world.actors[moverIndex].posY - combinedHeight;
	            } else if (obstacleDeltaY < 0) {
	                            if (world.actors[moverIndex].prevY > world.actors[obstacleIndex].prevY) {
	                                if ((world.actors[obstacleIndex].pushMask & 4) == 4) {
	                                    int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                                            + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                                    world.actors[moverIndex].posY = world.actors[obstacleIndex].posY + combinedHeight;
	                                }
	                            } else if (world.actors[moverIndex].prevY < world.actors[obstacleIndex].prevY
	                                    && (world.actors[moverIndex].pushMask & 4) == 4) {
	                                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                                world.actors[obstacleIndex].posY = world.actors[moverIndex].posY + combinedHeight;
	                            }
	            } else if ((world.actors[obstacleIndex].pushMask & 4) == 4) {
	                int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                        + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                if (world.actors[moverIndex].prevY - combinedHeight >= world.actors[obstacleIndex].prevY) {
	                    world.actors[moverIndex].posY = world.actors[obstacleIndex].posY + combinedHeight;
	                }
	            }
	        } else if (obstacleDeltaY > 0) {
	            if ((world.actors[moverIndex].pushMask & 1) == 1) {
	                int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                        + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                if (world.actors[obstacleIndex].prevY + combinedHeight <= world.actors[moverIndex].prevY) {
	                    world.actors[obstacleIndex].posY = world.actors[moverIndex].posY - combinedHeight;
	                }
	            }
	        } else if (obstacleDeltaY < 0) {
	            if ((world.actors[moverIndex].pushMask & 4) == 4) {
	                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                if (world.actors[obstacleIndex].prevY - combinedHeight >= world.actors[moverIndex].prevY) {
	                    world.actors[obstacleIndex].posY = world.actors[moverIndex].posY + combinedHeight;
	                }
	            }
	        }
	    }

	/**
	 * Only type-2 units grant anything. The method always returns 0.
	 */
	public short grantKillRewards(int victimIndex) {
		if (world.actors[victimIndex].kind == 2) {
			int maxLevel;
			// The charge cap is 20, or 40 once dialog flag 5 is enabled.
			if (!GameCanvas.dialog.isEnabled(5)) {
				maxLevel = 20;
			} else {
				maxLevel = 40;
			}

			if (GameState.level[0] < maxLevel) {
				int levelGap = GameState.level[0] - world.actors[victimIndex].unitLevel;
				int baseAmount = UnitData.computeKillExp(world.actors[victimIndex]);
				int amount;
				// Fewer points when the unit is far below the current level
				if (levelGap >= 10) {
					amount = 0;
				} else if (levelGap >= 3) {
					amount = baseAmount * (10 - levelGap) >> 3;
				} else {
					amount = baseAmount;
				}

				// When amount covers the remaining expToNextLevel[0], the timer drops to zero or below
				// and the charge advances. This includes amount 0 against a timer of 0.
				if (amount >= GameState.expToNextLevel[0]) {
					GameState.expToNextLevel[0] -= amount;
					GameState.applyLevelUps((byte) 0);
					this.showLevelUp(world.activeIndex);
					// Reaching the cap zeroes the timer. Later calls skip this block, since the
					// charge is no longer below the cap.
					if (GameState.level[0] == maxLevel) {
						GameState.expToNextLevel[0] = 0;
					}
				} else {
					GameState.expToNextLevel[0] -= amount;
				}
			}

			SlotEntry useEntry = UnitData.chooseDrop(world.actors[victimIndex].spriteId, world.actors[victimIndex].unitLevel);
			// No entry is added or announced when getShopIndex returns null.
			if (useEntry != null) {
				this.addMessage(GameText.statusMessages[0] + UnitData.buildItemName(useEntry) + "\u00d7" + useEntry.count);
				GameState.addEntry(useEntry);
			}
		}
		return 0;
	}

	/**
	 * Moves a unit by one step. With step > -1, targetX/targetY is an absolute target; otherwise
	 * they are deltas for a single clipped move. Returns false once the target is reached or a
	 * used axis made no progress.
	 */
	public boolean stepToward(int actorIndex, int targetX, int targetY, int step) {
		if (step > -1 && world.actors[actorIndex].posX == targetX && world.actors[actorIndex].posY == targetY) {
			return false;
		} else {
			if (world.actors[actorIndex].statusTimers[1] > 0) {
				// The step is halved, so 5 becomes 2. -1 >> 1 stays -1, so delta mode is kept.
				step >>= 1;
			}

			this.updateWalkSequence(actorIndex);
			this.box = world.actors[actorIndex].getHitBox(51);
			if (step > -1) {
				if (world.actors[actorIndex].posX == targetX) {
					this.moveStepX = 0;
					this.moveStepY = step;
				} else if (world.actors[actorIndex].posY == targetY) {
					this.moveStepX = step;
					this.moveStepY = 0;
				} else if (world.actors[actorIndex].kind > 3 && world.actors[actorIndex].spriteId != 70
						&& (world.actors[actorIndex].spriteId < 180 || world.actors[actorIndex].spriteId > 184)) {
					// Free diagonal movement splits the step by the distance on each axis.
					// Example: step 6, dx 4, dy 2 gives moveStepY = 6 * 2 / 6 = 2 and moveStepX = 4.
					// The divisor is nonzero because both axes differ here.
					this.moveStepY = step * Math.abs(targetY - world.actors[actorIndex].posY)
							/ (Math.abs(targetX - world.actors[actorIndex].posX)
									+ Math.abs(targetY - world.actors[actorIndex].posY));
					this.moveStepX = step - this.moveStepY;
				} else {
					// Other units move along one axis at a time and stay on their facing's axis
					// until that coordinate matches. A facing outside 0..3 leaves the previous
					// moveStepX and moveStepY in place.
					switch (world.actors[actorIndex].direction) {
					case 0:
					case 2:
						if (world.actors[actorIndex].posY != targetY) {
							this.moveStepX = 0;
							this.moveStepY = step;
							break;
						}
						this.moveStepX = step;
						this.moveStepY = 0;
						break;
					case 1:
					case 3:
						if (world.actors[actorIndex].posX != targetX) {
							this.moveStepX = step;
							this.moveStepY = 0;
							break;
						}
						this.moveStepX = 0;
						this.moveStepY = step;
					}
				}

				if (this.moveStepY != 0) {
					if (world.actors[actorIndex].posY > targetY) {
						// Math.max and Math.min keep the unit from passing the target. Facing 0
						// means decreasing Y and 2 means increasing Y, and any change of facing
						// restarts the animation through setPhase.
						world.actors[actorIndex].posY = Math.max(targetY,
								world.actors[actorIndex].posY - world.clipDistance(actorIndex, this.box, 0,
										this.moveStepY, world.actors[actorIndex].drawLayer));
						if (world.actors[actorIndex].direction != 0) {
							world.actors[actorIndex].direction = 0;
							this.setPhase(actorIndex, world.actors[actorIndex].state);
						}
					} else if (world.actors[actorIndex].posY < targetY) {
						world.actors[actorIndex].posY = Math.min(targetY,
								world.actors[actorIndex].posY + world.clipDistance(actorIndex, this.box, 2,
										this.moveStepY, world.actors[actorIndex].drawLayer));
						if (world.actors[actorIndex].direction != 2) {
							world.actors[actorIndex].direction = 2;
							this.setPhase(actorIndex, world.actors[actorIndex].state);
						}
					}
				}

				// A unit of type below 3 whose posY equals prevY after the vertical step, and
				// that still needs X movement, spends the full step horizontally.
				if (world.actors[actorIndex].kind < 3 && world.actors[actorIndex].posX != targetX
						&& world.actors[actorIndex].posY == world.actors[actorIndex].prevY) {
					this.moveStepX = step;
					this.moveStepY = 0;
				}

				if (this.moveStepX != 0) {
					if (world.actors[actorIndex].posX > targetX) {
						world.actors[actorIndex].posX = Math.max(targetX,
								world.actors[actorIndex].posX - world.clipDistance(actorIndex, this.box, 3,
										this.moveStepX, world.actors[actorIndex].drawLayer));
						if (world.actors[actorIndex].direction != 3) {
							world.actors[actorIndex].direction = 3;
							this.setPhase(actorIndex, world.actors[actorIndex].state);
						}
					} else if (world.actors[actorIndex].posX < targetX) {
						world.actors[actorIndex].posX = Math.min(targetX,
								world.actors[actorIndex].posX + world.clipDistance(actorIndex, this.box, 1,
										this.moveStepX, world.actors[actorIndex].drawLayer));
						if (world.actors[actorIndex].direction != 1) {
							world.actors[actorIndex].direction = 1;
							this.setPhase(actorIndex, world.actors[actorIndex].state);
						}
					}
				}
			} else {
				// In delta mode, targetX and targetY are signed offsets, and each is clipped by
				// clipDistance.
				this.moveStepX = targetX;
				this.moveStepY = targetY;
				if (this.moveStepX > 0) {
					world.actors[actorIndex].posX += world.clipDistance(actorIndex, this.box, 1, this.moveStepX,
							world.actors[actorIndex].drawLayer);
				} else if (this.moveStepX < 0) {
					world.actors[actorIndex].posX -= world.clipDistance(actorIndex, this.box, 3, -this.moveStepX,
							world.actors[actorIndex].drawLayer);
				}

				if (this.moveStepY > 0) {
					world.actors[actorIndex].posY += world.clipDistance(actorIndex, this.box, 2, this.moveStepY,
							world.actors[actorIndex].drawLayer);
				} else if (this.moveStepY < 0) {
					world.actors[actorIndex].posY -= world.clipDistance(actorIndex, this.box, 0, -this.moveStepY,
							world.actors[actorIndex].drawLayer);
				}
			}

			if (step > -1 && world.actors[actorIndex].posX == targetX && world.actors[actorIndex].posY == targetY) {
				return false;
			} else if (this.moveStepX != 0 && world.actors[actorIndex].posX == world.actors[actorIndex].prevX) {
				return false;
			} else {
				return this.moveStepY == 0 || world.actors[actorIndex].posY != world.actors[actorIndex].prevY;
			}
		}
	}


    /**
     * Screen logic for actor movement and wandering, script commands, damage, and bookkeeping for
     * units 50–73 held in GameState.acceptedUnits.
     */
    /**
     * Probes one pixel beyond the radius in the facing direction (0 toward smaller y, 1 larger x,
     * 2 larger y, 3 smaller x) and returns stepToward's answer for that point. Any other direction
     * gives false. A linked actor probes its linked entry's point instead.
     */
    public boolean stepForward(int actorIndex) {
        if (world.actors[actorIndex].pathNode == -1) {
            switch (this.world.actors[actorIndex].direction) {
            case 0:return stepToward(actorIndex, this.world.actors[actorIndex].posX, this.world.actors[actorIndex].posY - this.world.actors[actorIndex].speedLevel - 1, this.world.actors[actorIndex].speedLevel);
            case 1:return stepToward(actorIndex, this.world.actors[actorIndex].posX + this.world.actors[actorIndex].speedLevel + 1, this.world.actors[actorIndex].posY, this.world.actors[actorIndex].speedLevel);
            case 2:return stepToward(actorIndex, this.world.actors[actorIndex].posX, this.world.actors[actorIndex].posY + this.world.actors[actorIndex].speedLevel + 1, this.world.actors[actorIndex].speedLevel);
            case 3:return stepToward(actorIndex, this.world.actors[actorIndex].posX - this.world.actors[actorIndex].speedLevel - 1, this.world.actors[actorIndex].posY, this.world.actors[actorIndex].speedLevel);
            }
            return false;
        } else {
            return stepToward(actorIndex, this.world.mapPoints[this.world.actors[actorIndex].pathNode].originX, this.world.mapPoints[this.world.actors[actorIndex].pathNode].originY, this.world.actors[actorIndex].speedLevel);
        }
    }

    /**
     * Only behaviours 2 and 3 do anything here. Wandering falls back to behaviour 2 with a 1 in
     * 100 chance per call.
     */
    public void updateWandering(int actorIndex) {
        if (this.world.actors[actorIndex].baseState == 2) {
            // 以小概率转入游荡状态。
            if (UiDraw.randomBelow(10) == 0) {
                setPhase(actorIndex, (byte)3);
            }
        } 
        if (this.world.actors[actorIndex].baseState == 3) {
            // 游荡：离出生点太远时返回，并随机改变方向。
            if (this.world.actors[actorIndex].returning) {
                if (!this.world.actors[actorIndex].stationary) {
                    stepToward(actorIndex, this.world.actors[actorIndex].startX, this.world.actors[actorIndex].startY, this.world.actors[actorIndex].speedLevel);
                    return;
                }
                
                this.world.actors[actorIndex].stationary = false;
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
                    if (newDir != this.world.actors[actorIndex].direction) {
                        break;
                    }
                }
                this.world.actors[actorIndex].direction = (byte)newDir;
                setPhase(actorIndex, this.world.actors[actorIndex].baseState);
            }
            
            // Pick a new heading whenever the probe ahead reports false.
            if (!stepForward(actorIndex)) {
                for (;;) {
                    newDir = UiDraw.randomBelow(4);
                    if (newDir != this.world.actors[actorIndex].direction) {
                        break;
                    }
                }
                this.world.actors[actorIndex].direction = (byte)newDir;
                setPhase(actorIndex, this.world.actors[actorIndex].baseState);
            }
            
            // Each axis is checked in both directions, so leaving a square of half-width
            // homeRange around home flags a return. The return itself starts on the next call.
            if ((this.world.actors[actorIndex].posX - this.world.actors[actorIndex].startX) > this.world.actors[actorIndex].homeRange
                || (this.world.actors[actorIndex].startX - this.world.actors[actorIndex].posX) > this.world.actors[actorIndex].homeRange
                || (this.world.actors[actorIndex].posY - this.world.actors[actorIndex].startY) > this.world.actors[actorIndex].homeRange
                || (this.world.actors[actorIndex].startY - this.world.actors[actorIndex].posY) > this.world.actors[actorIndex].homeRange) {
                this.world.actors[actorIndex].returning = true;
            }
            
            if (UiDraw.randomBelow(100) == 0) {
                setPhase(actorIndex, (byte)2);
            }
        }
    }

    public boolean matchesTrigger(int triggerCode, int key) {
        int unit;
        if (triggerCode == 7) {
            if (key == 7) {
                return true; 
            }
            return false;
        }
        // triggerCode packs a two-bit key in bits 0–1, a flag in bit 2 that also needs actionPending,
        // and the unit index from bit 3 up. For example, 46 gives key 2, flag set, unit 5. The
        // value 7 is reserved and matches only key 7.
        if ((triggerCode & 3) != key) {
            return false;
        }
        if ((triggerCode & 4) == 4) {
            // The active actor is put in phase 2 here even when the unit turns out not to be in
            // state 4.
            if (actionPending) {
                setPhase(this.world.activeIndex, (byte)2);
                unit = triggerCode >>> 3;
                if (UnitTable.units[unit].status == 4) {
                    return true; 
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            unit = triggerCode >>> 3;
            if (UnitTable.units[unit].status == 4) {
                return true; 
            }
        }
        return false;
    }

    /**
     * A target of -1 means the calling actor. A non-negative target is searched from the end, so
     * the highest index with that id wins. An unmatched id, or any other negative target, falls
     * back to fallbackIndex, which is -1 when called from applyDamage.
     */
    public int findLinkedUnit(Cell c, int fallbackIndex, int actorIndex) {
        if (c.target == -1) {
            return actorIndex;
        } else if (c.target >= 0) {
            int i = this.world.actorCount - 1;
            while (i >= 0) {
                if (this.world.actors[i].linkId == c.target) {
                   return i; 
                }
                i--;
            }
        }
        return fallbackIndex;
    }

    /**
     * Runs one script cell. Negative ops are commands, and positive ops mark units as state 4.
     */
    public void runScriptCell(Cell c, int linkedIndex, int actorIndex) {
        int i;
        switch (c.type) {
        case -32:playSound(c.arg);
            break;
        case -27:refreshAvailability();
            break;
        case -35:
            if (GameCanvas.settingsBytes[2] == 0) {
                this.message = GameText.shopItemDescriptions[6];
                this.nextState = 47;
                this.selectedIndex = 83;
                c.id = -1;
            }
            break;
        // Loop counter: each pass increments unitFlags[target] while it is below arg. Once it
        // reaches arg, the counter resets to 0 and c.id is set to loopStart + 1. With arg 3,
        // three passes count 1, 2, 3 and the fourth jumps.
        case -34:
            if (UnitTable.unitFlags[c.target] < c.arg) {
                UnitTable.unitFlags[c.target]++;
                break;
            } else {
                c.id = (short)(c.loopStart + 1);
                UnitTable.unitFlags[c.target] = 0;
                break;
            }
        case -24:
            GameState.removeEntry(new SlotEntry((short)c.arg, (byte)-10, (byte)-20, (byte)-10, 1), 1);
            break;
        case -23:
            setPhase(this.world.activeIndex, (byte)2);
            SlotEntry e = UnitData.getScriptItem(currentStage, c.arg);
            GameState.addEntry(e);
            addMessage(new StringBuffer().append(GameText.statusMessages[0]).append(UnitData.buildItemName(e)).append("\u00d7").append(e.count).toString());
            break;
        case -22:
            // Every actor with this id is moved, not just the first. If no entry matches arg, the
            // actor stays put, but the view is still recentred when it is the active one.
            for (i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == c.target) {
                    for (int j = this.world.mapPointCount - 1; j >= 0; j--) {
                        if (c.arg == this.world.mapPoints[j].id) {
                            this.world.actors[i].posX = this.world.mapPoints[j].originX;
                            this.world.actors[i].posY = this.world.mapPoints[j].originY;
                            break;
                        }
                    }
                    if (i == this.world.activeIndex) {
                        this.world.camera.setTarget(i);
                        collectVisible();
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
            entranceId = c.target;
            this.nextState = 40;
            break;
        case -18:
            if (c.target == -1) {
                this.npcId = this.world.actors[actorIndex].linkId;
            } else {
                this.npcId = c.target;
            }
            
            this.targetActor = actorIndex;
            shopIndex = UnitData.getShopIndex(stage, this.npcId);
            // When choices[0] is 1, the variant dialog opens. Otherwise the active actor drops to
            // phase 2, a wandering target also stops, and a type-0 active actor opens state 48.
            this.choices = UnitData.collectAvailableOptions(currentStage, this.npcId);
            
            if (this.choices[0] == 1) {
                this.page = UnitData.getDialoguePage(currentStage, this.npcId);
                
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

                if (this.world.actors[this.targetActor].baseState == 3) {
                    setPhase(this.targetActor, (byte)2);
                }

                if (this.world.actors[this.world.activeIndex].spriteId == 0) {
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
                if (this.world.actors[i].linkId == c.target) {
                    this.world.actors[i].direction = (byte)c.arg;
                    setPhase(i, this.world.actors[i].baseState);
                    break;
                }
            }
            break;
        case -15:
            // A type-94 actor in behaviour 2 ignores a request for phase 3 and returns before the
            // status update.
            if (this.world.actors[actorIndex].spriteId == 94 && c.arg == 3 && this.world.actors[actorIndex].baseState == 2) {
                return;
            } else {
                setPhase(actorIndex, (byte)c.arg);
                break;
            }
        case -13:
            for (i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == c.target) {
                    this.world.camera.setTarget(i);
                    collectVisible();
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
            for (i = this.world.mapPointCount - 1; i >= 0; i--) {
                if (c.arg == this.world.mapPoints[i].id) {
                    this.world.actors[actorIndex].pathNode = (short)i;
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
            if (c.type > 0 && c.type < 74) {
                UnitTable.units[c.type].status = 4;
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

    public void applyDamage(int actorIndex, int delta, int attackerIndex) {
        // Actors at 0 hp are ignored, so the death branch below runs at most once per actor life.
        if (this.world.actors[actorIndex].hp <= 0) {
            return;
        }

        if (actorIndex == this.world.activeIndex) {
            // Health is clamped to 0..maxHp. For a type-0 active actor it is also mirrored into
            // GameState.hp[0].
            this.world.actors[actorIndex].hp = Math.max(0, Math.min(this.world.actors[actorIndex].maxHp, this.world.actors[actorIndex].hp + delta));
            if (this.world.actors[actorIndex].spriteId == 0) {
                GameState.hp[0] = this.world.actors[actorIndex].hp;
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

                if (this.world.actors[actorIndex].spriteId == 130) {
                    // At most one stage advances per hit, so a single hit from 160 to 40 moves
                    // bossHealthStage from 0 to 1 only. bossHealthStage belongs to this screen, not to the
                    // actor, so every type-130 actor shares it.
                    if (this.bossHealthStage == 0) {
                        // Both comparisons are strict, so a hit must start above a mark and end
                        // below it. With maxHp 200 the marks are 150, 100 and 50: a hit from 160
                        // to 140 advances, but one from 150 to 140 does not.
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp * 3 >> 2) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp * 3 >> 2)) {
                            this.world.actors[actorIndex].returning = true;
                            this.bossHealthStage = 1;
                        }
                    } else if (this.bossHealthStage == 1) {
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp >> 1) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp >> 1)) {
                            this.world.actors[actorIndex].returning = true;
                            this.bossHealthStage = 2;
                        }
                    } else if (this.bossHealthStage == 2) {
                        if (this.world.actors[actorIndex].hp < (this.world.actors[actorIndex].maxHp >> 2) && this.world.actors[actorIndex].hp - delta > (this.world.actors[actorIndex].maxHp >> 2)) {
                            this.world.actors[actorIndex].returning = true;
                            this.bossHealthStage = 3;
                        }
                    }
                }

                this.world.actors[actorIndex].prevHp = this.world.actors[actorIndex].recoverRate;
                return;
            }

            setPhase(actorIndex, (byte)0);
            spawnProjectile(actorIndex, (short)219, this.world.actors[actorIndex].posX, this.world.actors[actorIndex].posY, (byte)1);
            this.world.actors[actorIndex].direction = this.world.actors[actorIndex].startDirection;
            // On death the actor's script runs only if it is set, its status is 1 and its key
            // matches slot 2.
            if (this.world.actors[actorIndex].script.type != -1 && this.world.actors[actorIndex].script.status == 1 && matchesTrigger(this.world.actors[actorIndex].script.unitCode, 2)) {
                int linkedIndex = findLinkedUnit(this.world.actors[actorIndex].script, -1, actorIndex);
                runScriptCell(this.world.actors[actorIndex].script, linkedIndex, actorIndex);
            }
            this.world.actors[actorIndex].wait = 0;
            trackQuestProgress(actorIndex);
        }
    }

    public void acceptQuest(int questId) {
        int[] tmp;
        // When full, the array grows by 10. The new tail is filled with -1 first, and the copy
        // then overwrites the old part: 10 full slots become 20, with slots 10–19 at -1.
        if (GameState.acceptedUnitCount == GameState.acceptedUnits.length) {
            tmp = GameState.acceptedUnits;
            GameState.acceptedUnits = new int[GameState.acceptedUnitCount + 10];

            for(int i = GameState.acceptedUnits.length - 10; i < GameState.acceptedUnits.length; i++) {
                GameState.acceptedUnits[i] = -1;
            }

            System.arraycopy(tmp, 0, GameState.acceptedUnits, 0, tmp.length);
        }

        // questId must be 50 or above, since its name is read at index questId - 50.
        GameState.acceptedUnits[GameState.acceptedUnitCount++] = questId;
        UnitTable.units[questId].status = 2;

        if (UnitTable.units[questId].acceptItems != null) {
            for (int i = UnitTable.units[questId].acceptItems.length - 1; i >= 0; i--) {
                GameState.addEntry(UnitTable.units[questId].acceptItems[i]);
            }
        }

        applyQuestAcceptEffects(questId);
        addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questNames[questId - 50]).append(GameText.statusMessages[11]).toString());
        refreshAvailability();
    }

    public void completeQuest(int questId, int rewardIndex) {

        // Only ids 50–73 take the completion path; any other id just fires its events.
        if (questId >= 50 && questId < 74) {
            int i = 0;
            while (i < GameState.acceptedUnitCount  && GameState.acceptedUnits[i] != questId) {
                i++;
            }

            if (i < GameState.acceptedUnitCount) {
                // Shift later slots left over the removed one, stopping at the -1 terminator. The
                // freed last slot is set back to -1.
                for(; i < GameState.acceptedUnitCount - 1; i++) {
                    GameState.acceptedUnits[i] = GameState.acceptedUnits[i + 1];

                    if (GameState.acceptedUnits[i] == -1) {
                        break;
                    }
                }
                GameState.acceptedUnits[--GameState.acceptedUnitCount] = -1;
            }

            // usesLeft counts uses left: reaching 0 gives state 4, otherwise state 1. A value of
            // -1 means unlimited and always returns to state 1. A unit already at 0 is dropped
            // from the slots with no rewards.
            if (UnitTable.units[questId].usesLeft > 0) {
                UnitTable.units[questId].usesLeft--;
                if (UnitTable.units[questId].usesLeft == 0) {
                    UnitTable.units[questId].status = 4;
                } else {
                    UnitTable.units[questId].status = 1;
                }
            } else {
                if (UnitTable.units[questId].usesLeft == -1) {
                    UnitTable.units[questId].status = 1;
                } else {
                    return;
                }
            }

            if (UnitTable.units[questId].acceptItems != null) {
                for (int k = UnitTable.units[questId].acceptItems.length - 1; k >= 0; k--) {
                    GameState.removeEntry(UnitTable.units[questId].acceptItems[k], UnitTable.units[questId].acceptItems[k].count);
                }
            }
            GameState.maxSlots += UnitTable.units[questId].moneyReward;

            if (UnitTable.units[questId].prerequisites != null) {
                int k;

                if (UnitTable.units[questId].requireAll == 1) {
                    for (k = UnitTable.units[questId].prerequisites.length - 1; k >= 0; k--) {
                        GameState.removeEntry(UnitTable.units[questId].prerequisites[k], UnitTable.units[questId].prerequisites[k].count);
                    } 
                } else if (UnitTable.units[questId].requireAll == 0) {
                    int[] candidates = null;
                    // Mode 0 takes one requirement at random from those the inventory covers. An
                    // index is appended once per matching entry, so one found in several entries
                    // is likelier.
                    for (k = UnitTable.units[questId].prerequisites.length - 1;  k >= 0; k--) {
                        for (int m = GameState.entries.length - 1; m >= 0; m--) {
                            if (SlotEntry.compare(GameState.entries[m], UnitTable.units[questId].prerequisites[k]) == 0 && GameState.entries[m].count >= UnitTable.units[questId].prerequisites[k].count) {
                                candidates = UiDraw.appendInt(candidates, k);
                            }
                        }
                    }
                    if (candidates != null) {
                        k = UiDraw.randomBelow(candidates.length);
                        GameState.removeEntry(UnitTable.units[questId].prerequisites[candidates[k]], UnitTable.units[questId].prerequisites[candidates[k]].count);
                    }
                }
            }

            int maxCharge;
            if (GameCanvas.dialog.isEnabled(5)) {
                maxCharge = 40;
            } else {
                maxCharge =20;
            }

            // Charge applies only below the cap, which is 40 with unlock 5 and 20 without. A
            // charge at least equal to the remaining timer subtracts (30 - 50 leaves -20) and
            // advances once. At the cap the timer is zeroed.
            if (UnitTable.units[questId].expReward > 0 && GameState.level[0] < maxCharge) {
                if (UnitTable.units[questId].expReward >= GameState.expToNextLevel[0]) {
                    GameState.expToNextLevel[0] -= UnitTable.units[questId].expReward;
                    GameState.applyLevelUps((byte)0);
                    showLevelUp(this.world.activeIndex);
                    if (GameState.level[0] == maxCharge) {
                        GameState.expToNextLevel[0] = 0;
                    }
                } else {
                    GameState.expToNextLevel[0] -= UnitTable.units[questId].expReward;
                }
            }

            if (UnitTable.units[questId].rewardMode != 0) {
                int k;

                // Mode 3 grants every reward, mode 2 grants only rewards[type], and other modes
                // grant none.
                if (UnitTable.units[questId].rewardMode == 3) {
                    for (k = UnitTable.units[questId].rewardItems.length - 1; k >= 0; k--) {
                        GameState.addEntry(UnitTable.units[questId].rewardItems[k]);
                    }
                } else if (UnitTable.units[questId].rewardMode == 2) {
                    GameState.addEntry(UnitTable.units[questId].rewardItems[rewardIndex]);
                }
            }

            addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questNames[questId - 50]).append(GameText.statusMessages[5]).toString());
            // Stop the countdown if this unit was the one being timed.
            if (this.timedQuest == questId) {
                this.timedQuest = -1;
                this.questTimer = 0;
            }

            triggerQuestEvents(questId);
            refreshAvailability();
        } else {
            triggerQuestEvents(questId);
        }
    }

    public void failQuest(int questId) {
        // Expects questId to be in acceptedUnits. The shift and the final decrement always remove one
        // slot.
        int i = 0;

        while (i < GameState.acceptedUnitCount) {
            if (GameState.acceptedUnits[i] == questId) {
                UnitTable.units[questId].status = 1;

                if (UnitTable.units[questId].acceptItems != null) {
                    for (int k = UnitTable.units[questId].acceptItems.length - 1; k >= 0; k--) {
                        GameState.removeEntry(UnitTable.units[questId].acceptItems[k], UnitTable.units[questId].acceptItems[k].count);
                    }
                }

                if (UnitTable.units[questId].prerequisites != null) {
                    for (int k = UnitTable.units[questId].prerequisites.length - 1; k >= 0; k--) {
                        // Only requirement entries with id 18 or above are taken back.
                        if (UnitTable.units[questId].prerequisites[k].id >= 18) {
                            GameState.removeEntry(UnitTable.units[questId].prerequisites[k], UnitTable.units[questId].prerequisites[k].count);
                        }
                    }
                }
                break;
            }
            i++;
        }

        while (i < GameState.acceptedUnitCount - 1) {
            GameState.acceptedUnits[i] = GameState.acceptedUnits[i + 1];

            if (GameState.acceptedUnits[i] == -1) {
                break;
            }
            i++;
        }

        GameState.acceptedUnits[--GameState.acceptedUnitCount] = -1;
        addMessage(new StringBuffer().append(GameText.statusMessages[12]).append(GameText.questNames[questId - 50]).append(GameText.statusMessages[10]).toString());
        resetQuestProgress(questId);
        refreshAvailability();
    }

    public void applyQuestAcceptEffects(int questId) {
        switch (questId) {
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
            UnitTable.units[questId].status = 3;
            break;
        // Units 61 and 62 exclude each other: taking 62 marks 61 as state 4, and completing either
        // resets the other to 0 in triggerQuestEvents.
        case 62:
            UnitTable.units[questId].status = 3;
            UnitTable.units[61].status = 4;
            break;
        // Units 69–71 start the focus countdown (600, 500 or 300 calls of tickQuestTimer) and switch
        // related actors' phases. When it reaches 0, tickQuestTimer calls failQuest, and resetQuestProgress
        // clears the countdown and reverses the phases.
        case 69:
            UnitTable.units[questId].status = 3;
            this.timedQuest = 69;
            this.questTimer = 600;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 45) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].linkId == 43) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].linkId == 54) {
                    setPhase(i, (byte)1);
                }
            }
            break;
        case 70:
            UnitTable.units[questId].status = 3;
            this.timedQuest = 70;
            this.questTimer = 500;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 42) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].linkId == 55) {
                    setPhase(i, (byte)1);
                } 
            }
            break;
        case 71:
            UnitTable.units[questId].status = 3;
            this.timedQuest = 71;
            this.questTimer = 300;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 46) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].linkId == 56) {
                    setPhase(i, (byte)1);
                }
            }
            break;
        }
    }

   public void triggerQuestEvents(int questId) {
        if (questId == 52) {
          EventQueue.activate(100);
        } else if (questId == 53) {
          EventQueue.activate(1);
        } else if (questId == 61) {
          UnitTable.units[62].status = 0;
        } else if (questId == 62) {
          UnitTable.units[61].status = 0;
        } else if (questId == 72) {
          EventQueue.activate(61);
        }
   }

   public void resetQuestProgress(int questId) {
        // Clear the counters used by trackQuestProgress for units 50, 51 and 54, so a retaken unit
        // starts from 0.
        if (questId == 50) {
            UnitTable.unitFlags[0] = 0;
        }

        if (questId == 51) {
            UnitTable.unitFlags[1] = 0;
        }

        if (questId == 54) {
            UnitTable.unitFlags[13] = 0;
        }

        if (questId == 69) {
            this.timedQuest = -1;
            this.questTimer = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 71) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].linkId == 43) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].linkId == 54) {
                    setPhase(i, (byte)0);
                }
            }
            GameState.removeEntry(new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1), 1);
        }

        if (questId == 70) {
            this.timedQuest = -1;
            this.questTimer = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 72) {
                    setPhase(i, (byte)1);
                } else if (this.world.actors[i].linkId == 42) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].linkId == 55) {
                    setPhase(i, (byte)0);
                }
            }
            GameState.removeEntry(new SlotEntry((short)23, (byte)-10, (byte)-20, (byte)-10, 1), 1);
        }

        if (questId == 71) {
            this.timedQuest = -1;
            this.questTimer = 0;
            for (int i = this.world.actorCount - 1; i >= 0; i--) {
                if (this.world.actors[i].linkId == 46) {
                    setPhase(i, (byte)0);
                } else if (this.world.actors[i].linkId == 56) {
                    setPhase(i, (byte)0);
                }
            }
        }

        if (questId == 62) {
            UnitTable.units[61].status = 3;
        }
    }

   public void trackQuestProgress(int actorIndex) {
        // Counters advance only while the unit is in state 2. Reaching 10 sets state 3, which
        // stops further counting. Names are indexed by questId - 50, so unit 54 uses index 4.
        int target = 10;

        if (UnitTable.units[50].status == 2 && this.world.actors[actorIndex].spriteId == 21) {
            UnitTable.unitFlags[0]++;

            if (UnitTable.unitFlags[0] == target) {
                addMessage(new StringBuffer().append(GameText.questNames[0]).append("『完成』").toString());
                UnitTable.units[50].status = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questNames[0]).append(" ").append(UnitTable.unitFlags[0]).append("/").append(target).toString());
            }
        }

        if (UnitTable.units[51].status == 2 && this.world.actors[actorIndex].spriteId == 31) {
            UnitTable.unitFlags[1]++;

            if (UnitTable.unitFlags[1] == target) {
                addMessage(new StringBuffer().append(GameText.questNames[1]).append("『完成』").toString());
                UnitTable.units[51].status = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questNames[1]).append(" ").append(UnitTable.unitFlags[1]).append("/").append(target).toString());
            }
        }

        // Unit 52 completes on a single kill of type 22, and only when currentStage is 10.
        if (UnitTable.units[52].status == 2 && currentStage == 10 && this.world.actors[actorIndex].spriteId == 22) {
            addMessage(new StringBuffer().append(GameText.questNames[2]).append("『完成』").toString());
            UnitTable.units[52].status = 3;
        }

        if (UnitTable.units[54].status == 2 && this.world.actors[actorIndex].spriteId == 23) {
            UnitTable.unitFlags[13]++;

            if (UnitTable.unitFlags[13] == target) {
                addMessage(new StringBuffer().append(GameText.questNames[4]).append("『完成』").toString());
                UnitTable.units[54].status = 3;
            } else {
                addMessage(new StringBuffer().append(GameText.questNames[4]).append(" ").append(UnitTable.unitFlags[13]).append("/").append(target).toString());
            }
        } 
    }

    public void refreshAvailability() {
        // Active options take precedence: 0 means active, 1 means pending only, and -1 means none.
        // Actors of other kinds keep their value.
        for (int i = this.world.actorCount - 1; i >= 0; i--) {
            if (this.world.actors[i].kind == 3) {
                if (UnitData.hasActiveOption(stage, this.world.actors[i].linkId)) {
                    this.world.actors[i].pickupState = 0;
                } else if (UnitData.hasPendingOption(stage, this.world.actors[i].linkId)) {
                    this.world.actors[i].pickupState = 1;
                } else {
                    this.world.actors[i].pickupState = -1;
                }
            }
        }
    }
    public void tickQuestTimer() {
        // failQuest runs only on the step that brings questTimer from 1 to 0, and only if a unit is
        // being timed.
        if (this.questTimer > 0) {
            this.questTimer--;
            
            if (questTimer == 0 && timedQuest >= 0) {
                failQuest(timedQuest);
            }
        }
    }


	public void handleAction(int choice)
	{
		switch (choice)
		{
			case 74:
			{
				game.saveLoadMode = 0;
				nextMenuState = -11;
			}
			break;

			case 75:
			menuView.requestedState = 5;
			nextMenuState = 50;
			break;

			case 76:
			menuView.requestedState = 12;
			nextMenuState = 50;
			break;

			case 77:
			nextMenuState = 41;
			break;

			case 78:
			message = GameText.shopItemDescriptions[4];
			nextMenuState = 47;
			break;

			case 79:
			message = "" + GameText.shopItemDescriptions[1] + GameCanvas.dialog.getPrice(1) + "%n%\u5ba2\u670d\u7535\u8bdd 000-00000000";
			nextMenuState = 47;
			break;

			case 80:
			message = GameText.shopItemDescriptions[2];
			nextMenuState = 47;
			break;

			case 81:
			message = GameText.shopItemDescriptions[3];
			nextMenuState = 47;
			break;

			case 82://恢复HP
			// Sets GameState.hp[0] and the player's hp to maxHp, which fills the gauge drawn in paintStatusBar as well.
			GameState.hp[0] = GameState.player.maxHp;
			GameState.player.hp = GameState.hp[0];
			nextMenuState = 41;
			break;
		}
		// Runs for every choice, so a choice with no case keeps the last value of nextMenuState.
		nextState = nextMenuState;
	}

	private void drawTarget(Graphics g, int k)
	{
		// Map coordinates to screen coordinates, using the same camera, letterbox and shake
		// offsets as the other actor markers.
		int cx = world.actors[k].posX - (offsetX + world.camera.x + shakeOffset);
		int cy = world.actors[k].posY - (offsetY + world.camera.y + shakeOffset);
		int r = 24;
		// Painting before this may leave a narrow clip, so it is reset to the full screen.
		g.setClip(0, 0, 176, 208);
		drawSymbol(g, cx, cy - 1, r, 16744916);
		drawSymbol(g, cx, cy, r, 16711848);
	}

	private void drawCircleIcon(Graphics g, int cx, int cy, int r)
	{
		g.setColor(0);
		// The circle's bounding box is r wide, with its top at cy - r, so it sits above cy. For r
		// = 40 the box is (cx-20, cy-40, 40, 40) and the highlight is 8 pixels at (cx-4, cy-24).
		g.fillArc(cx - (r >> 1), cy - r, r, r, 0, 360);
		g.setColor(0xffffff);
		g.fillArc(cx - r / 10, cy - (r >> 1) - r / 10, r / 5, r / 5, 0, 360);
		g.setColor(404431);
		g.drawArc(cx - (r >> 1) + 1, cy - r + 1, r - 3, r - 3, 0, 360);
		g.drawArc(cx - r / 10, cy - (r >> 1) - r / 10, r / 5 - 1, r / 5 - 1, 0, 360);
		g.setColor(13504511);
		g.drawArc(cx - (r >> 1), cy - r, r - 1, r - 1, 0, 360);
	}

	public void paintWorld(Graphics g)
	{
		world.paintLayer(g, 0, world.camera.x + shakeOffset, world.camera.y);
		g.setColor(0);
		// A map smaller than the screen is centred, and the unused bands on both sides are painted
		// black.
		if (offsetX > 0)
		{
			g.fillRect(0, 0, offsetX, 208);
			g.fillRect(176 - offsetX, 0, offsetX, 208);
		}

		if (offsetY > 0)
		{
			g.fillRect(0, 0, 176, offsetY);
			g.fillRect(0, 208 - offsetY, 176, offsetY);
		}

		// Walks drawOrder from the last entry to the first, so earlier entries are painted on
		// top.
		for (int i = drawCount - 1; i >= 0; i--)
		{
			int k = drawOrder[i];

			if ((world.actors[k].spriteId == 217) && (world.actors[k].timer > 0) && (world.actors[k].state != 0))
			{
				drawTarget(g, k);
			}
			else if ((world.actors[k].spriteId == 120) && (world.actors[k].state != 0))
			{
				g.setClip(0, 0, 176, 208);
				drawCircleIcon(g, world.actors[k].posX - (offsetX + world.camera.x + shakeOffset), world.actors[k].posY - (offsetY + world.camera.y + shakeOffset), 40);
			}
			else
			{
				world.actors[k].draw(g, world.camera.x + shakeOffset, world.camera.y + (shakeOffset >> 1));

				// Health bar and rank icon
				if ((world.actors[k].team == 2) && (world.actors[k].hp > 0) && world.actors[k].state != 0 && world.actors[k].state != 11 && world.actors[k].spriteId != 130 && world.actors[k].spriteId != 133 && mode == 41)
				{
					g.setClip(0, 0, 176, 208);

					// Bar width out of 20 pixels, never below 1 while the bar is drawn: hp 3 of
					// maxHp 100 gives 1. maxHp must not be 0.
					int px = Math.max(1, world.actors[k].hp * 20 / world.actors[k].maxHp);

					if ((world.actors[k].defenseAttribute >= 0) && (world.actors[k].defenseAttribute <= 3))
					{
						int x = world.actors[k].posX - world.camera.x - 17;
						int y = world.actors[k].posY - world.camera.y - world.actors[k].height - 11;
						g.setColor(0);
						g.fillRoundRect(x, y, 11, 11, 2, 2);
						g.fillRect(x + 10, y + 5, 25, 6);
						g.setColor(0xffffff);
						g.drawRect(x + 12, y + 6, 21, 3);

						if (world.actors[k].team == 2)
						{
							g.setColor(0xff0000);
						}
						else
						{
							g.setColor(0x00ff00);
						}
						g.fillRect(x + 13, y + 7, px, 2);

						g.setClip(x + 1, y + 1, 9, 9);
						// The level image holds 9-pixel icons side by side. The 9x9 clip with a
						// shift of 9 * rank shows one icon, so rank 2 draws from 18 pixels in.
						g.drawImage(ImageCache.images[GameCanvas.attributeImageId], x + 1 - 9 * world.actors[k].defenseAttribute, y + 1, 20);
					}
					else
					{
						int x = world.actors[k].posX - world.camera.x - 12;
						int y = world.actors[k].posY - world.camera.y - world.actors[k].height - 6;
						g.setColor(0);
						g.fillRect(x, y, 24, 6);
						g.setColor(0xffffff);
						g.drawRect(x + 1, y + 1, 21, 3);

						if (world.actors[k].team == 2)
						{
							g.setColor(0xff0000);
						}
						else
						{
							g.setColor(0x00ff00);
						}
						g.fillRect(x + 2, y + 2, px, 2);
					}
				}
			}

			// NPC icon
			if ((mode == 41) && (world.actors[k].team == 3) && (world.actors[k].state != 0))
			{
				if (world.actors[k].pickupState == 0)
				{
					g.setClip(world.actors[k].posX - world.camera.x - 8,
					world.actors[k].posY - world.camera.y - world.actors[k].height - 16,
					16, 16);

					g.drawImage(ImageCache.images[GameCanvas.questLabelImageId], world.actors[k].posX
							- world.camera.x - 8, world.actors[k].posY
							- world.camera.y - world.actors[k].height - 16, 20);
				}
				else if (world.actors[k].pickupState == 1)
				{
					g.setClip(world.actors[k].posX - world.camera.x - 8,
					world.actors[k].posY - world.camera.y - world.actors[k].height - 16,
					16, 16);

					// Same 16x16 clip as kind 0, with the image moved 16 pixels left to show its
					// second icon.
					g.drawImage(ImageCache.images[GameCanvas.questLabelImageId], world.actors[k].posX
							- world.camera.x - 24, world.actors[k].posY
							- world.camera.y - world.actors[k].height - 16, 20);
				}
			}

			// Action gauge
			if ((world.actors[k].state == 5 || world.actors[k].state == 28) && mode == 41)
			{
				// Filled length grows as actionWait falls: actionMax 40 and actionWait 10 give 30
				// * 18 / 40 + 1 = 14. Math.max(1, ...) keeps a zero actionMax from dividing by
				// zero.
				int gaugeLength = Math.max(0, (world.actors[k].actionMax - world.actors[k].actionWait) * 18
				/ Math.max(1, world.actors[k].actionMax)) + 1;
				int x = world.actors[k].posX - world.camera.x - 11;
				int y = world.actors[k].posY - world.camera.y - world.actors[k].height - 3;
				g.setClip(0, 0, 176, 208);
				UiDraw.drawProgressBar(g, x, y, 22, 5, 0x225b, 0x54fff1, 0x54fff1, gaugeLength, 18);
			}
		}

		// The 16 effect slots are a fixed pool, and kind 0 marks a free slot.
		for (int k = 0; k < 16; k++)
		{
			if (world.floatingTexts[k].kind != 0)
			{
				world.floatingTexts[k].render(g, world.camera.x, world.camera.y);
			}
		}

		if (effects != null)
		{
			for (int k = 0; k < effects.length; k++)
			{
				if (effects[k].kind != 0)
				{
					effects[k].render(g, world.camera.x, world.camera.y);
				}
			}
		}

		// Edge fillings
		if (shakeOffset != 0)
		{
			if (world.camera.x == 0 && shakeOffset < 0)
			{
				g.setColor(0);
				g.setClip(0, 0, shakeOffset, 208);
				g.fillRect(0, 0, shakeOffset, 208);
			}
			else if (world.camera.x == (world.mapColumns << world.tileShiftX) - 176 && shakeOffset > 0)
			{
				g.setColor(0);
				g.setClip(176 - shakeOffset, 0, shakeOffset,
				208);
				g.fillRect(176 - shakeOffset, 0, shakeOffset,
				208);
			}
		}
	}

	public void paintStatusBar(Graphics g)
	{
		int x = 4;

		g.setClip(0, 0, 176, 208);
		if ((world.actors[world.activeIndex].spriteId) == 0)
		{
			g.drawImage(ImageCache.images[GameCanvas.ui0ImageId], x, 208
					- x - 20, 20);
			g.setColor(0);
			g.fillRect((x << 1) + 18, 208 - x - 20, 52, 8);
			g.fillRect((x << 1) + 18, 208 - x - 10, 52, 8);
			// GP
			int column;
			// Columns filled out of 50: hp[0] 30 of maxHp[0] 60 gives 25. A result of 0
			// draws nothing.
			if ((column = (GameState.hp[0] * 50) / GameState.maxHp[0]) > 0)
			{
				// The gauge is drawn one column at a time. Math.abs(((da - tickCount) & 0x1f) -
				// 15) runs 0..16, so each column's colour moves between start and end in a
				// 32-column wave that shifts with the frame counter.
				for (column--; column >= 0; column--)
				{
					g.setColor(Colors.gpStart[0] + ((Colors.gpEnd[0] - Colors.gpStart[0]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4),
							Colors.gpStart[1] + ((Colors.gpEnd[1] - Colors.gpStart[1]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4),
							Colors.gpStart[2] + ((Colors.gpEnd[2] - Colors.gpStart[2]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4));

					g.fillRect((x << 1) + 19 + column, 208 - x - 19, 1, 6);
				}
			}

			// DG
			if ((column = ((UnitData.computeLevelUpExp((byte) 0) - GameState.expToNextLevel[0]) * 50) / UnitData.computeLevelUpExp((byte) 0)) > 0)
			{
				for (column--; column >= 0; column--)
				{
					g.setColor(Colors.dgStart[0] + ((Colors.dgEnd[0] - Colors.dgStart[0]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4),
							Colors.dgStart[1] + ((Colors.dgEnd[1] - Colors.dgStart[1]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4),
							Colors.dgStart[2] + ((Colors.dgEnd[2] - Colors.dgStart[2]) * Math.abs(((column - GameCanvas.tickCount) & 0x1f) - 15) >> 4));

					g.fillRect((x << 1) + 19 + column, 208 - x - 9, 1, 6);
				}
			}

			// Party slots
			int xx, yy;
			for (int i = 0; i < 4; i++)
			{
				g.drawImage(ImageCache.images[GameCanvas.ui1ImageId], 176 - x - 22 * (i + 1), 208 - x - 24, 20);
			}

			for (int i = 0; i < 4; i++)
			{
				xx = 176 - x - 22 * (i + 1);
				yy = 208 - x - 24;
				// Slots read slotLinks[2..5], and -1 marks an empty slot. The index digit is drawn
				// either way.
				if (GameState.slotLinks[2 + i] != -1)
				{
					// Icon
					UiDraw.drawItemIcon(g, GameState.entries[GameState.slotLinks[2 + i]], xx + 4, yy + 5);

					// Status overlay
					int cooldown = getCooldown(GameState.entries[GameState.slotLinks[2 + i]]);
					if (cooldown == 2)
					{
						g.setColor(0xffffff);
						g.fillRect(xx + 8, yy + 9, 8, 8);
					}
					else if (cooldown == 1)
					{
						g.setColor(0xffffff);
						g.fillRect(xx + 4, yy + 5, 16, 16);
					}
					else if (cooldown > 0)
					{
						// A category above 2 darkens from the bottom in proportion to the time
						// cost: 5 of 20 gives a 4-pixel band.
						int height = (16 * cooldown) / UnitData.computeCooldown(GameState.entries[GameState.slotLinks[2 + i]]);
						g.setColor(0);
						g.fillRect(xx + 4, yy + 5 + 16 - height, 16, height);
					}

					// Count
					g.setClip(xx + 19, yy + 18, 5, 7);
					// Units digit, then a tens digit only from 10. Counts of 100 or more
					// would show only their last two digits.
					g.drawImage(ImageCache.images[GameCanvas.n2ImageId], xx + 19 - GameState.entries[GameState.slotLinks[2 + i]].count % 10 * 5, yy + 18, 20);
					if (GameState.entries[GameState.slotLinks[2 + i]].count >= 10)
					{
						g.setClip(xx + 14, yy + 18, 5, 7);
						g.drawImage(ImageCache.images[GameCanvas.n2ImageId], xx + 14 - GameState.entries[GameState.slotLinks[2 + i]].count / 10 * 5, yy + 18, 20);
					}
				}

				// Index
				g.setClip(xx + 2, yy + 2, 5, 7);
				// The digit strip is 5 pixels per digit, starting at 0. (1 + 2i + (i & 2)) gives
				// 1, 3, 7, 9 for slots 0 to 3.
				g.drawImage(ImageCache.images[GameCanvas.n2ImageId], xx + 2 - (1 + (i << 1) + (i & 2)) * 5, yy + 2, 20);
			}
		}
		// Shop button
		int w = 8 + GameCanvas.mainFont.stringWidth("0\u952e\u5546\u573a");
		g.setFont(GameCanvas.mainFont);
		g.setClip(0, 0, 176, 208);
		g.setColor(0x143749);
		g.fillRect(4, 176 - (GameCanvas.lineHeight + 2), w, GameCanvas.lineHeight + 2);
		g.setColor(0x386482);
		g.drawRect(5, 176 - (GameCanvas.lineHeight + 2) + 1, w - 3, GameCanvas.lineHeight - 1);
		g.setColor(0xffffff);
		g.drawString("0\u952e\u5546\u573a", 8, 176 - (GameCanvas.lineHeight + 2) + 1 + GameCanvas.textYOffset, Graphics.TOP|Graphics.LEFT);

		if (mode != 45)
		{
			if (world.actors[world.activeIndex].hp > 0)
			{
				GameCanvas.paintCorners(g, (byte) 3);
			}
			GameCanvas.paintCorners(g, (byte) 8);
		}
	}

	public void paintMessages(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.mainFont);
		// Counts each slot down once per frame. 27 to 25 slides the text in from the left, 24 to 4
		// holds it, 3 to 1 slides it out, and 0 frees the slot. Slot 0 is the lowest line.
		for (int i = 4; i >= 0; i--)
		{
			if (labelTimers[i] > 0)
			{
				labelTimers[i]--;
				if (labelTimers[i] == 0)
				{
					labels[i] = null;
				}
				else if (labelTimers[i] < 28)
				{
					if (labelTimers[i] >= 4 && labelTimers[i] <= 24)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2, 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelTimers[i] == 3 || labelTimers[i] == 25)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.mainFont.stringWidth(labels[i]) >> 2), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelTimers[i] == 2 || labelTimers[i] == 26)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.mainFont.stringWidth(labels[i]) >> 1), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
					else if (labelTimers[i] == 1 || labelTimers[i] == 27)
					{
						UiDraw.drawOutlinedString(g, labels[i], 2 - (GameCanvas.mainFont.stringWidth(labels[i]) * 3 >> 2), 156 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
					}
				}
			}
		}
	}

	public void paintQuestTimer(Graphics g)
	{
		int x = 31;
		int y = questTimerY;
		int w = GameCanvas.lineHeight + 20;
		int adj_width = 114;
		g.setClip(0, 0, 176, 208);
		g.setFont(GameCanvas.mainFont);
		UiDraw.drawSideHeader(g, x, y, w);
		g.setColor(0xffffff);
		g.drawString(GameText.uiLabels[8], x + (adj_width >> 1), y + (20 - GameCanvas.fontHeight >> 1) + GameCanvas.textYOffset, Graphics.HCENTER|Graphics.TOP);
		g.setColor(0x0);
		// questTimer holds tenths: 37 is shown as "3.7".
		g.drawString((questTimer / 10) + "." + (questTimer % 10), x + (adj_width >> 1), y + 20 + GameCanvas.textYOffset, Graphics.HCENTER|Graphics.TOP);
	}

	public void addEffect(int actorIndex, int value, int textType)
	{
		// Takes the first free slot, and with all 16 busy the effect is dropped.
		for (int i = 0; i < 16; i++)
		{
			if (world.floatingTexts[i].kind == 0)
			{
				world.floatingTexts[i].showText(actorIndex, value, textType);
				break;
			}
		}
	}

	public void showLevelUp(int actorIndex)
	{
		for (int i = 0; i < 16; i++)
		{
			if (world.floatingTexts[i].kind == 0)
			{
				world.floatingTexts[i].showLevelUp(actorIndex, FloatingText.TYPE_STATIC);
				break;
			}
		}
	}

	/**
	 * Shows a line in one of five slots, and a text that is already showing is ignored. With all
	 * five slots busy the text is dropped. The new countdown is 4 above the highest active one (at
	 * least 28), so a burst of messages slides in one after another: with one slot at 30 the next
	 * gets 34.
	 */
	public static void addMessage(String str)
	{
		int min = 24;
		for (int i = 4; i >= 0; i--)
		{
			if (labelTimers[i] > 0)
			{
				if (labels[i].equals(str))
				{
					return;
				}

				else if (labelTimers[i] > min)
				{
					min = labelTimers[i];
				}
			}
		}

		for (int i = 0; i < 5; i++)
		{
			if (labelTimers[i] == 0)
			{
				labels[i] = str;
				labelTimers[i] = (byte) (min + 4);
				break;
			}
		}
	}

	public void createBullet(int launcher, SlotEntry bullet)
	{
		int bulletIndex = world.actorCount;
		if (bullet == null)
		{
			System.out.println("Create bullet with null.");
			return;
		}
		// Bullets share a pool of 20 actors from actorCount, and state > 0 marks a slot in use.
		// With none free nothing is spawned.
		while (world.actors[bulletIndex].state > 0)
		{
			bulletIndex++;
			if (bulletIndex == world.actorCount + 20)
			{
				System.out.println("Bullet overflow.");
				return;
			}
		}

		resetEntity(bulletIndex);

		// A team 2 launcher fires kind 7 bullets, and any other launcher fires kind 6.
		if (world.actors[launcher].team == 2)
		{
			world.actors[bulletIndex].kind = 7;
		}
		else
		{
			world.actors[bulletIndex].kind = 6;
		}
		world.actors[bulletIndex].posX = world.actors[launcher].posX;
		world.actors[bulletIndex].posY = world.actors[launcher].posY;
		world.actors[bulletIndex].direction = world.actors[launcher].direction;


		// Kinds 9 to 12 differ only in element, 0 to 3.
		switch (bullet.id)
		{
			case 9:
			world.actors[bulletIndex].setSpriteId((short) 117);
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].shotPattern = bullet.priority;
			world.actors[bulletIndex].attackAttribute = 0;
			setupArcShot(launcher, bulletIndex);
			break;

			case 10:
			world.actors[bulletIndex].setSpriteId((short) 117);
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].shotPattern = bullet.priority;
			world.actors[bulletIndex].attackAttribute = 1;
			setupArcShot(launcher, bulletIndex);
			break;

			case 11:
			world.actors[bulletIndex].setSpriteId((short) 117);
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].shotPattern = bullet.priority;
			world.actors[bulletIndex].attackAttribute = 2;
			setupArcShot(launcher, bulletIndex);
			break;

			case 12:
			world.actors[bulletIndex].setSpriteId((short) 117);
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].shotPattern = bullet.priority;
			world.actors[bulletIndex].attackAttribute = 3;
			setupArcShot(launcher, bulletIndex);
			break;

			case 15:
			world.actors[bulletIndex].setSpriteId((short) 119);
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].posZ = (world.actors[launcher].height << 1) / 5;
			world.actors[bulletIndex].speedLevel = UnitData.getSpecialValue((short) 119);
			world.actors[bulletIndex].hitCount = 1;
			world.actors[bulletIndex].power = world.actors[launcher].power;
			world.actors[bulletIndex].modifier = world.actors[launcher].modifier;
			world.actors[bulletIndex].attackAttribute = bullet.level;
			break;
		}
	}

	public void spawnProjectile(int launcher, short type, int px, int py, byte startPhase)
	{
		int bulletIndex = world.actorCount;
		while (world.actors[bulletIndex].state > 0)
		{
			bulletIndex++;
			if (bulletIndex == world.actorCount + 20)
			{
				System.out.println("Bullet overflow.");
				return;
			}
		}

		world.actors[bulletIndex].setSpriteId(type);
		resetEntity(bulletIndex);

		world.actors[bulletIndex].posX = px;
		world.actors[bulletIndex].posY = py;
		world.actors[bulletIndex].direction = world.actors[launcher].direction;

		switch (type)
		{
			case 115:
			world.actors[bulletIndex].savedRef = launcher;
			world.actors[bulletIndex].team = 8;
			setPhase(bulletIndex, startPhase);
			break;

			case 117:
			if (world.actors[launcher].team == 2)
			{
				world.actors[bulletIndex].kind = 7;
			}
			else
			{
				world.actors[bulletIndex].kind = 6;
			}
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].hitCount = 2;
			world.actors[bulletIndex].speedLevel = UnitData.getSpecialValue(type);

			break;

			case 120:
			world.actors[bulletIndex].team = 7;
			setPhase(bulletIndex, (byte) 3);
			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].power = world.actors[launcher].power;
			world.actors[bulletIndex].modifier = 0;
			world.actors[bulletIndex].hitCount = 1;

			world.actors[bulletIndex].bonus = UnitData.getSpecialValue(type);
			world.actors[bulletIndex].attackAttribute = 4;

			break;

			case 121:
			if (world.actors[launcher].team == 2)
			{
				world.actors[bulletIndex].team = 7;
			}
			else
			{
				world.actors[bulletIndex].team = 6;
			}
			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].power = world.actors[launcher].power;
			world.actors[bulletIndex].modifier = world.actors[launcher].modifier;
			world.actors[bulletIndex].attackAttribute = world.actors[launcher].attackAttribute;
			setPhase(bulletIndex, (byte) 7);
			break;

			case 217:
			world.actors[bulletIndex].team = 7;
			setPhase(bulletIndex, (byte) 1);

			world.actors[bulletIndex].timer = 10;
			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].power = world.actors[launcher].power;
			world.actors[bulletIndex].modifier = 0;
			world.actors[bulletIndex].attackAttribute = 4;
			world.actors[bulletIndex].frame = 0;
			break;

			case 123:
			world.actors[bulletIndex].team = 8;

			world.actors[bulletIndex].posY++;
			setPhase(bulletIndex, (byte) 1);
			// A shot from a type 119 actor keeps its altitude, and any other starts at half the
			// launcher's height.
			if (world.actors[launcher].spriteId == 119)
			{
				world.actors[bulletIndex].posZ = world.actors[launcher].posZ;
			}
			else
			{
				world.actors[bulletIndex].posZ = world.actors[launcher].height >> 1;
			}
			break;

			case 219:
			world.actors[bulletIndex].team = 8;
			setPhase(bulletIndex, startPhase);

			world.actors[bulletIndex].posZ = world.actors[launcher].height >> 1;
			break;

			// A summon of team 2 with one tenth of the launcher's maxHp (250 gives 25) and half
			// its power. Types 130 and 133 are left out of the health bar in paintWorld.
			case 130:
			UnitData.initByKind(world.actors[bulletIndex]);
			setPhase(bulletIndex, (byte) 18);
			world.actors[bulletIndex].team = 2;

			world.actors[bulletIndex].attack = world.actors[launcher].attack;
			world.actors[bulletIndex].modifier = world.actors[launcher].modifier;
			world.actors[bulletIndex].power = (short) (world.actors[launcher].power >> 1);
			world.actors[bulletIndex].maxHp = world.actors[launcher].maxHp / 10;

			world.actors[bulletIndex].hp = world.actors[bulletIndex].maxHp;
			world.actors[bulletIndex].drawLayer = world.actors[launcher].drawLayer;

			world.actors[bulletIndex].timer = world.actors[launcher].summonTimer;

			world.actors[bulletIndex].skill = world.actors[launcher].summonSkill;

			world.actors[bulletIndex].attackAttribute = world.actors[launcher].attackAttribute;
			world.actors[bulletIndex].defenseAttribute = world.actors[launcher].attackAttribute;
			break;
		}
	}

    /**
     * Screen-level game logic: which actors are drawn and updated, the status effect timers on actors,
     * the 20 timed item effects, map setup, music choice and save records. Actor indexes below
     * actorCount are regular actors. The 20 indexes from actorCount to actorCount + 19 are a pool of
     * bullet actors.
     */
    public byte[] phaseFlags;
    public int currentKey;
    private int[] indexBuffer;

    /**
     * Puts an actor back to its empty defaults. Position -1 and savedRef -1 mean no place and no
     * owner. drawLayer is set to 1, not 0, because that is the value spawnBullet and the pause-timer
     * reset also use.
     */
    public void resetEntity(final int unit) {
        this.world.actors[unit].kind = -1;
        this.world.actors[unit].linkId = -1;
        this.world.actors[unit].posX = -1;
        this.world.actors[unit].posY = -1;
        this.world.actors[unit].posZ = 0;
        this.world.actors[unit].drawLayer = 1;
        this.world.actors[unit].charMask = 0;
        this.world.actors[unit].direction = 0;
        this.world.actors[unit].savedRef = -1;
        this.world.actors[unit].pauseTimer = 0;
        this.world.actors[unit].visible = true;
        this.world.actors[unit].variantKind = 0;
        this.world.actors[unit].moveMode = 0;
        this.world.actors[unit].speedLevel = 0;
        this.world.actors[unit].alive = false;
        this.world.actors[unit].flashTimer = 0;
        this.world.actors[unit].invulnerable = false;
        this.world.actors[unit].stunned = false;
    }
    
    /**
     * Only actors that collectVisible put in drawOrder are updated, and their flicker and pause
     * timers only count down while they are in view. It walks from the end of drawOrder, so the
     * lowest-ranked actor in the sort goes first.
     */
    public void updateActors() {
        for (int i = this.drawCount - 1; i >= 0; --i) {
            final int index = this.drawOrder[i];
            this.world.actors[index].update();
            if (this.world.actors[index].flashTimer > 0) {
                --this.world.actors[index].flashTimer;
            }
            if (this.world.actors[index].pauseTimer > 0) {
                --this.world.actors[index].pauseTimer;
                // When the pause of an actor with sprite 217 runs out, its drawLayer goes back to 1.
                if (this.world.actors[index].pauseTimer == 0 && this.world.actors[index].spriteId == 217) {
                    this.world.actors[index].drawLayer = 1;
                }
            }
        }
        // All 16 slots are checked, but only those with a pending sequence are ticked.
        for (int j = 15; j >= 0; --j) {
            if (this.world.floatingTexts[j].kind != 0) {
                this.world.floatingTexts[j].tick();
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
            if (this.world.actors[i].posX >= this.world.camera.x - this.marginLeft && this.world.actors[i].posX <= this.world.camera.x + 176 + this.marginRight && this.world.actors[i].posY >= this.world.camera.y - this.marginTop && this.world.actors[i].posY <= this.world.camera.y + 208 + this.marginBottom) {
                this.drawOrder[this.drawCount++] = i;
            }
            else if (i >= this.world.actorCount) {
                this.setPhase(i, (byte)0);
            }
        }
        // Sort the visible actors by drawLayer, then by y position
        for (int j = this.drawCount - 1; j > 0; --j) {
            for (int k = j - 1; k >= 0; --k) {
                if (this.world.actors[this.drawOrder[j]].drawLayer > this.world.actors[this.drawOrder[k]].drawLayer || (this.world.actors[this.drawOrder[j]].drawLayer == this.world.actors[this.drawOrder[k]].drawLayer && this.world.actors[this.drawOrder[j]].posY > this.world.actors[this.drawOrder[k]].posY)) {
                    final int swap = this.drawOrder[j];
                    this.drawOrder[j] = this.drawOrder[k];
                    this.drawOrder[k] = swap;
                }
            }
        }
    }
    
    /**
     * The first matching rule picks the track, so the mapMode/stage checks outrank the terrainType
     * terrain check. mapMode & 3 == 3 comes from maps 16, 43 and 74 in applyMapSettings.
     */
    public void selectMusic() {
        int track;
        if ((GameScreen.mapMode & 3) == 0x3 || GameScreen.stage == 56 || GameScreen.stage == 52) {
            track = 4;
        }
        else if (GameScreen.stage >= 12 && GameScreen.stage <= 16) {
            track = 2;
        }
        else if (GameScreen.stage == 22 || GameScreen.stage == 53 || GameScreen.stage == 73) {
            track = 2;
        }
        else if (GameScreen.terrainType == 4 || GameScreen.terrainType == 5) {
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
    public byte compareKinds(final short firstKind, final short secondKind) {
        if (firstKind == 0) {
            if (secondKind == 2 || secondKind == 3 || secondKind == 4 || secondKind == 5 || secondKind == 11 || secondKind == 7 || secondKind == 10 || secondKind == 0) {
                return 1;
            }
        }
        else if (firstKind == 2) {
            if (secondKind == 0) {
                return -1;
            }
            if (secondKind == 2 || secondKind == 5 || secondKind == 11 || secondKind == 6) {
                return 1;
            }
        }
        else if (firstKind == 3) {
            if (secondKind == 0) {
                return -1;
            }
            if (secondKind == 5) {
                return 1;
            }
        }
        else if (firstKind == 4) {
            if (secondKind == 0) {
                return -1;
            }
        }
        else if (firstKind == 5) {
            if (secondKind == 0 || secondKind == 2 || secondKind == 3 || secondKind == 11) {
                return -1;
            }
            if (secondKind == 6 || secondKind == 7) {
                return 1;
            }
        }
        else if (firstKind == 11) {
            if (secondKind == 0 || secondKind == 2 || secondKind == 3) {
                return -1;
            }
            if (secondKind == 5 || secondKind == 10 || secondKind == 6 || secondKind == 7) {
                return 1;
            }
        }
        else if (firstKind == 6) {
            if (secondKind == 2 || secondKind == 5 || secondKind == 11) {
                return -1;
            }
        }
        else if (firstKind == 7) {
            if (secondKind == 0 || secondKind == 5 || secondKind == 11) {
                return -1;
            }
        }
        else if (firstKind == 10 && (secondKind == 0 || secondKind == 11)) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Sets the terrain type, view margins, mapMode and playerSpriteId for a map. A terrain lookup of -1 is
     * stored as 0. The margins reset to 64 on every call, so only maps 16 and 43 keep the wider
     * 160.
     */
    public void applyMapSettings(final int mapId) {
        GameScreen.terrainType = UnitData.getTerrainType((byte)mapId);
        if (GameScreen.terrainType == -1) {
            GameScreen.terrainType = 0;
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
                GameScreen.mapMode = 1;
                GameScreen.playerSpriteId = 0;
                break;
            }
            // Has no break on purpose: map 43 sets bossHealthStage and then takes all of map 16's
            // settings.
            case 43: {
                this.bossHealthStage = 0;
            }
            case 16: {
                GameScreen.mapMode = 3;
                this.marginTop = 160;
                this.marginLeft = 160;
                this.marginRight = 160;
                this.marginBottom = 160;
                GameScreen.playerSpriteId = 0;
                break;
            }
            case 54: {
                GameScreen.mapMode = 1;
                // Map 54 gets bonus 2 only while unit 19 is at progress 4 and unit 20 at progress
                // 1.
                if (UnitTable.units[19].status == 4 && UnitTable.units[20].status == 1) {
                    GameScreen.playerSpriteId = 2;
                    break;
                }
                GameScreen.playerSpriteId = 0;
                break;
            }
            case 55: {
                this.currentKey = -1;
                GameScreen.mapMode = 1;
                GameScreen.playerSpriteId = 0;
                break;
            }
            case 53:
            case 73: {
                GameScreen.mapMode = 2;
                GameScreen.playerSpriteId = 4;
                break;
            }
            case 74: {
                GameScreen.mapMode = 3;
                GameScreen.playerSpriteId = 9;
                break;
            }
            default: {
                GameScreen.mapMode = 2;
                GameScreen.playerSpriteId = 0;
                break;
            }
        }
    }
    
    public static void saveState(final int record) {
        // 162 fixed bytes are 1 + 1 + 4 + 74 + 80 + 2, made of two bytes, maxSlots, progress,
        // unitFlags and entryCount. Each entry adds 6 bytes (short id plus four bytes), and each
        // slot link adds 2. The 11 bytes are the single index-0 block (4 + 4 + 1 + 2). Then come 4
        // bytes for acceptedUnitCount and 4 for each acceptedUnits.
        final byte[] data = new byte[162 + GameState.entryCount * 6 + GameState.slotLinks.length * 2 + 11 + 4 + GameState.acceptedUnitCount * 4];
        int pos = 0;
        data[pos++] = GameScreen.currentStage;
        data[pos++] = GameScreen.returnStage;
        UiDraw.writeInt(GameState.maxSlots, data, pos);
        pos += 4;
        for (int i = 73; i >= 0; --i) {
            data[pos++] = UnitTable.units[i].status;
        }
        for (int i = 79; i >= 0; --i) {
            data[pos++] = UnitTable.unitFlags[i];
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
            UiDraw.writeInt(GameState.hp[i], data, pos);
            pos += 4;
            UiDraw.writeInt(GameState.expToNextLevel[i], data, pos);
            pos += 4;
            data[pos++] = GameState.level[i];
            UiDraw.writeShort(GameState.alignment[i], data, pos);
            pos += 2;
        }
        UiDraw.writeInt(GameState.acceptedUnitCount, data, pos);
        pos += 4;
        for (int i = GameState.acceptedUnitCount - 1; i >= 0; --i) {
            UiDraw.writeInt(GameState.acceptedUnits[i], data, pos);
            pos += 4;
        }
        GameCanvas.saveFile.saveRecord(record, data);
    }
    
    /**
     * The byte layout must match saveState field for field and in the same order. A missing record
     * leaves every value untouched.
     */
    public static void loadState(final int record) {
        final byte[] data = GameCanvas.saveFile.loadRecord(record);
        if (data == null) {
            return;
        }
        int pos = 0;
        GameScreen.stage = data[pos++];
        GameScreen.returnStage = data[pos++];
        GameState.maxSlots = UiDraw.readInt(data, pos);
        pos += 4;
        for (int i = 73; i >= 0; --i) {
            UnitTable.units[i].status = data[pos++];
        }
        for (int i = 79; i >= 0; --i) {
            UnitTable.unitFlags[i] = data[pos++];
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
            GameState.hp[i] = UiDraw.readInt(data, pos);
            pos += 4;
            GameState.expToNextLevel[i] = UiDraw.readInt(data, pos);
            pos += 4;
            GameState.level[i] = data[pos++];
            GameState.alignment[i] = UiDraw.readShort(data, pos);
            pos += 2;
        }
        GameState.acceptedUnitCount = UiDraw.readInt(data, pos);
        pos += 4;
        for (int i = GameState.acceptedUnitCount - 1; i >= 0; --i) {
            GameState.acceptedUnits[i] = UiDraw.readInt(data, pos);
            pos += 4;
        }
    }
    
    /**
     * There are 20 timed-effect slots. effectIds -1 marks a slot as free. effectPriorities -10 means the
     * slot matches any priority. effectTicks holds the ticks left.
     */
    public void clearCooldowns() {
        for (int i = 19; i >= 0; --i) {
            GameScreen.effectIds[i] = -1;
            GameScreen.effectPriorities[i] = -10;
            GameScreen.effectTicks[i] = 0;
        }
    }
    
    /**
     * Only a slot in use counts down. A slot that reaches 0 is freed. Free slots already hold 0,
     * so clearing them again changes nothing.
     */
    public void tickCooldowns() {
        for (int i = 19; i >= 0; --i) {
            if (GameScreen.effectIds[i] >= 0) {
                --GameScreen.effectTicks[i];
            }
            if (GameScreen.effectTicks[i] == 0) {
                GameScreen.effectIds[i] = -1;
                GameScreen.effectPriorities[i] = -10;
                GameScreen.effectTicks[i] = 0;
            }
        }
    }
    
    /**
     * Returns the ticks left on the first slot with this id whose priority matches, or whose
     * priority is the -10 wildcard. Returns 0 when nothing is running.
     */
    public int getCooldown(final SlotEntry slotEntry) {
        for (int i = 19; i >= 0; --i) {
            if (GameScreen.effectIds[i] == slotEntry.id && (GameScreen.effectPriorities[i] == -10 || GameScreen.effectPriorities[i] == slotEntry.priority)) {
                return GameScreen.effectTicks[i];
            }
        }
        return 0;
    }
    
    /**
     * Takes the highest free slot. When all 20 are busy the effect is dropped. A zero time cost
     * returns before effectIds is set, so the slot stays free.
     */
    public void addEffect(final SlotEntry slotEntry) {
        int slot = 19;
        while (slot >= 0 && GameScreen.effectIds[slot] != -1) {
            --slot;
        }
        if (slot < 0) {
            return;
        }
        GameScreen.effectTicks[slot] = (short)UnitData.computeCooldown(slotEntry);
        if (GameScreen.effectTicks[slot] == 0) {
            return;
        }
        // Ids 9 to 12 and 15 store the wildcard, so any priority of that id counts as the same
        // running effect.
        if ((GameScreen.effectIds[slot] = slotEntry.id) >= 9 && GameScreen.effectIds[slot] <= 12) {
            GameScreen.effectPriorities[slot] = -10;
        }
        else if (GameScreen.effectIds[slot] == 15) {
            GameScreen.effectPriorities[slot] = -10;
        }
        else {
            GameScreen.effectPriorities[slot] = slotEntry.priority;
        }
    }
    
    /**
     * Returns false when nothing was applied. That happens for statuses 0 to 3 on an actor that is
     * not ready, and for a status that is already running, which is not refreshed or stacked.
     * Strength is capped at 2.
     */
    private boolean applyStatus(final int unit, final byte status, final byte strength) {
        if (!this.world.actors[unit].ready && status < 4) {
            return false;
        }
        final byte level = (byte)((strength > 2) ? 2 : strength);
        if (this.world.actors[unit].statusTimers[status] > 0) {
            return false;
        }
        if (unit == this.world.activeIndex) {
            this.addMessage(GameText.statusMessages[9] + GameText.statusEffectNames[status]);
        }
        if (status == 4) {
            this.world.actors[unit].statusLevels[status] = level;
            this.world.actors[unit].statusTimers[status] = 100;
        }
        else {
            this.world.actors[unit].statusLevels[status] = level;
            this.world.actors[unit].statusTimers[status] = UnitData.computeRangeValue(status, level);
        }
        // Regular kind-0 actors get statuses 1 and 2 for half the time, for example 300 ticks
        // becomes 150.
        if ((status == 2 || status == 1) && this.world.actors[unit].kind == 0) {
            this.world.actors[unit].statusTimers[status] = (short)(this.world.actors[unit].statusTimers[status] >> 1);
        }
        this.spawnBullet(unit, status);
        if (status == 3) {
            if (this.world.actors[unit].kind == 2) {
                this.world.actors[unit].team = 1;
            }
        }
        else if (status == 13) {
            for (byte other = 3; other >= 0; --other) {
                if (this.world.actors[unit].statusTimers[other] > 0) {
                    if (unit == this.world.activeIndex) {
                        this.addMessage(GameText.statusEffectNames[other] + GameText.statusMessages[8]);
                    }
                    this.removeBullet(unit, other);
                    this.world.actors[unit].statusLevels[other] = -1;
                    this.world.actors[unit].statusTimers[other] = 0;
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
        this.world.actors[bullet].drawLayer = 1;
        this.setPhase(bullet, (byte)1);
        this.world.actors[bullet].posX = this.world.actors[owner].posX;
        // The one-pixel y offset means that, at equal drawLayer, the sort in collectVisible places the
        // bullet ahead of its owner in drawOrder.
        this.world.actors[bullet].posY = this.world.actors[owner].posY + 1;
        if (status == 2) {
            this.world.actors[bullet].posZ = this.world.actors[owner].height;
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
                    this.world.actors[owner].team = 2;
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
    private void tickStatuses() {
        for (int i = this.drawCount - 1; i >= 0; --i) {
            final int unit = this.drawOrder[i];
            if (this.world.actors[unit].state != 0) {
                for (byte status = 18; status >= 0; --status) {
                    if (this.world.actors[unit].statusTimers[status] > 0) {
                        --this.world.actors[unit].statusTimers[status];
                        if (status == 0) {
                            if (this.world.actors[unit].statusTimers[status] % 20 == 0) {
                                // The damage is capped at hp - 1. For example,
                                // maxHp 250 gives 500 / 25 = 20, and with hp 15
                                // the damage is min(14, 20) = 14.
                                final int poisonDamage = Math.min(this.world.actors[unit].hp - 1, (this.world.actors[unit].maxHp << 1) / 25);
                                this.applyDamage(unit, -poisonDamage, -1);
                                this.addEffect(unit, poisonDamage, 0);
                            }
                        }
                        else if (status == 4) {
                            if (this.world.actors[unit].statusTimers[status] % 20 == 0) {
                                final short heal = UnitData.computeRangeValue((byte)4, this.world.actors[unit].statusLevels[status]);
                                this.applyDamage(unit, heal, -1);
                                this.addEffect(unit, heal, Colors.heal);
                            }
                        }
                        else if (status == 5 && this.world.actors[unit].statusTimers[status] % 20 == 0) {
                            // Each pulse of status 5 cures only one of statuses 3 to 0, the
                            // highest active one.
                            for (byte other = 3; other >= 0; --other) {
                                if (this.world.actors[unit].statusTimers[other] > 0) {
                                    if (unit == this.world.activeIndex) {
                                        this.addMessage(GameText.statusEffectNames[other] + GameText.statusMessages[8]);
                                    }
                                    this.removeBullet(unit, other);
                                    this.world.actors[unit].statusLevels[other] = -1;
                                    this.world.actors[unit].statusTimers[other] = 0;
                                    break;
                                }
                            }
                        }
                        if (this.world.actors[unit].statusTimers[status] != 0) {
                            continue;
                        }
                        // Only statuses below 14 announce their end and remove a bullet.
                        if (status < 14) {
                            if (unit == this.world.activeIndex) {
                                this.addMessage(GameText.statusEffectNames[status] + GameText.statusMessages[7]);
                            }
                            this.removeBullet(unit, status);
                        }
                        this.world.actors[unit].statusLevels[status] = -1;
                    }
                }
            }
        }
    }
    
    /**
     * Item 13 is blocked, with a message, on the mapMode maps and the roster conditions listed.
     * Any item whose timed effect is still running is blocked without a message.
     */
    public boolean canUseItem(final SlotEntry slotEntry) {
        boolean usable = true;
        if (slotEntry.id == 13) {
            if ((GameScreen.mapMode & 1) == 0x1 || (GameScreen.mapMode & 3) == 0x3 || GameScreen.currentStage == 52 || (UnitTable.units[49].status == 4 && UnitTable.units[6].status == 1) || (UnitTable.units[9].status == 4 && UnitTable.units[10].status == 1) || (UnitTable.units[12].status == 4 && UnitTable.units[13].status == 1)) {
                usable = false;
                this.addMessage(GameText.statusMessages[3]);
            }
        }
        if (this.getCooldown(slotEntry) > 0) {
            usable = false;
        }
        return usable;
    }
    
    public boolean applyItem(final int unit, final SlotEntry slotEntry) {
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
                    if (this.world.actors[unit].statusTimers[status] > 0) {
                        if (unit == this.world.activeIndex) {
                            this.addMessage(GameText.statusEffectNames[status] + GameText.statusMessages[8]);
                        }
                        this.removeBullet(unit, status);
                        this.world.actors[unit].statusLevels[status] = -1;
                        this.world.actors[unit].statusTimers[status] = 0;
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
                this.applyDamage(unit, amount, -1);
                // In mode 50 the heal is applied but no amount is shown.
                if (this.mode != 50) {
                    this.addEffect(unit, amount, Colors.heal);
                    break;
                }
                break;
            }
            case 13: {
                // Item 13 only acts when returnStage is 2 or 29. It then sends play to that stage
                // through state 40.
                if (GameScreen.returnStage == 2 || GameScreen.returnStage == 29) {
                    GameScreen.stage = GameScreen.returnStage;
                    GameScreen.entranceId = -1;
                    this.nextState = 40;
                    break;
                }
                break;
            }
        }
        // Runs for ids 4 to 8 even when applyStatus returned false. alignment[0] drops by 10 but
        // not below -200, for example -195 becomes -200. The lists are rebuilt only when the type
        // bonus actually changed.
        if (slotEntry.id >= 4 && slotEntry.id <= 8) {
            final byte previousBonus = UnitData.getAlignmentLevel(0);
            GameState.alignment[0] = (short)Math.max(GameState.alignment[0] - 10, -200);
            final byte currentBonus = UnitData.getAlignmentLevel(0);
            if (previousBonus != currentBonus) {
                GameState.sync();
                GameState.buildEquipmentDrops();
                GameState.buildPotionDrops();
                if (currentBonus > 0) {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[23] + GameText.attributeWords[13] + currentBonus);
                }
                else if (currentBonus < 0) {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[22] + GameText.attributeWords[13] + -currentBonus);
                }
                else {
                    this.addMessage(GameText.statNames[11] + GameText.uiLabels[30] + GameText.uiLabels[24]);
                }
            }
        }
        return result;
    }
    
    /**
     * target is always 0 here, so animTarget and blinkCounter both become 0. For ids 9 to 12 the
     * pause length comes from the actor's layer, and updateActors counts it down.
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
                this.world.actors[unit].pauseTimer = this.world.actors[unit].pauseLength;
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


    private int inputDelay;

    public int selection;

    private int occupiedCount;

    // Spawns the thrown shots of a skill around the thrower, then hides the thrower
    public void spawnSkillShots(int throwerIndex) {
        int bulletIndex = world.actorCount;
        int shotCount = 4;

        if (world.actors[throwerIndex].spriteId == 117) {
            switch (world.actors[throwerIndex].shotPattern) {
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
            while (world.actors[bulletIndex].state > 0) {
                ++bulletIndex;
                if (bulletIndex == world.actorCount + 20) {
                    System.out.println("resetSkillThrow failed. Bullet overflow.");
                    return;
                }
            }
            switch (world.actors[throwerIndex].attackAttribute) {
                case 0:
                    world.actors[bulletIndex].setSpriteId((short) 214);
                    break;
                case 1:
                    world.actors[bulletIndex].setSpriteId((short) 215);
                    break;
                case 2:
                    world.actors[bulletIndex].setSpriteId((short) 216);
                    break;
                case 3:
                    world.actors[bulletIndex].setSpriteId((short) 218);
                    break;
            }
            resetEntity(bulletIndex);
            world.actors[bulletIndex].kind = world.actors[throwerIndex].kind;
            world.actors[bulletIndex].savedRef = world.actors[throwerIndex].spriteId;
            setPhase(bulletIndex, (byte) 1);
            world.actors[bulletIndex].shotPattern = world.actors[throwerIndex].shotPattern;
            world.actors[bulletIndex].elapsed = 0;
            world.actors[bulletIndex].hidden = false;
            if (world.actors[bulletIndex].shotPattern == 0) {
                world.actors[bulletIndex].posX = world.actors[throwerIndex].posX;
                world.actors[bulletIndex].posY = world.actors[throwerIndex].posY;
            } else if (world.actors[bulletIndex].shotPattern == 1) {
                switch (i) {
                    case 0:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX - 16;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY - 16;
                        break; // -x / -y
                    case 1:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX + 16;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY - 16;
                        break; // +x / -y
                    case 2:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX - 16;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY + 16;
                        break; // -x / +y
                    case 3:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX + 16;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY + 16;
                        break; // +x / +y
                }
            } else if (world.actors[bulletIndex].shotPattern == 2) {
                switch (i) {
                    case 0:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY;
                        break;
                    case 1:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY - 32;
                        break;
                    case 2:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY + 32;
                        break;
                    case 3:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX + 32;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY - 16;
                        break;
                    case 4:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX + 32;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY + 16;
                        break;
                    case 5:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX - 32;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY - 16;
                        break;
                    case 6:
                        world.actors[bulletIndex].posX = world.actors[throwerIndex].posX - 32;
                        world.actors[bulletIndex].posY = world.actors[throwerIndex].posY + 16;
                        break;
                }
            }
        }
        setPhase(throwerIndex, (byte) 0);
    }

    // Limits the throw to the distance to the target along the facing direction,
    // then sets the vertical launch speed of the arc from the number of flight steps
    public void setupArcShot(int shooterIdx, int shotIdx) {
        world.actors[shotIdx].moveMode = 2;
        int distance;
        if (world.actors[shooterIdx].sightRange > 0) {
            distance = world.actors[shooterIdx].sightRange;
        } else {
            distance = 64;
        }
        if (world.actors[shooterIdx].savedRef != -1) {
            int gap;
            if (world.actors[shooterIdx].direction == 0) {
                gap = world.actors[shooterIdx].posY - world.actors[world.actors[shooterIdx].savedRef].posY;
            } else if (world.actors[shooterIdx].direction == 1) {
                gap = world.actors[world.actors[shooterIdx].savedRef].posX - world.actors[shooterIdx].posX;
            } else if (world.actors[shooterIdx].direction == 2) {
                gap = world.actors[world.actors[shooterIdx].savedRef].posY - world.actors[shooterIdx].posY;
            } else {
                gap = world.actors[shooterIdx].posX - world.actors[world.actors[shooterIdx].savedRef].posX;
            }
            if (gap > 0 && gap < distance) {
                distance = gap;
            }
        }
        world.actors[shotIdx].speedLevel = UnitData.getSpecialValue(world.actors[shotIdx].spriteId);
        int steps = Math.max(1, distance / world.actors[shotIdx].speedLevel);
        world.actors[shotIdx].hp = world.actors[shooterIdx].height * 3 >> 2;
        world.actors[shotIdx].fallSpeed = (byte) (world.actors[shotIdx].hp / steps - (6 * steps >> 1));
    }

    // Index of the entry whose free target slot lies farthest from the active actor
    private int findFarthestTarget(int kindIdx) {
        int farthestDistance = 0;
        int distance = 0;
        int result = -1;
        for (int i = world.mapPointCount - 1; i >= 0; i -= 1) {
            if (world.mapPoints[i].nodeId >= 0 && world.mapPoints[i].nodeId <= 5 && !occupied[world.mapPoints[i].nodeId]) {
                distance = Math.abs(world.actors[world.activeIndex].posX - world.mapPoints[world.mapPoints[i].nodeId].originX) + Math.abs(world.actors[world.activeIndex].posY - world.mapPoints[world.mapPoints[i].nodeId].originY);
                if (distance > farthestDistance) {
                    farthestDistance = distance;
                    result = i;
                }
            }
        }
        return result;
    }

    // Draws two concentric circles with a six-pointed star inside the inner one
    private void drawSymbol(Graphics g, int centerX, int centerY, int radius, int color) {
        g.setColor(color);
        g.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
        radius -= 8;
        int halfWidth = ((radius * 866) / 1000);
        int halfRadius = radius >> 1;
        g.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
        g.drawLine(centerX - halfWidth, centerY - halfRadius, centerX + halfWidth, centerY - halfRadius);
        g.drawLine(centerX - halfWidth, centerY + halfRadius, centerX + halfWidth, centerY + halfRadius);
        g.drawLine(centerX, centerY - radius, centerX - halfWidth, centerY + halfRadius);
        g.drawLine(centerX, centerY - radius, centerX + halfWidth, centerY + halfRadius);
        g.drawLine(centerX, centerY + radius, centerX - halfWidth, centerY - halfRadius);
        g.drawLine(centerX, centerY + radius, centerX + halfWidth, centerY - halfRadius);
    }

    // Moves the drifting particles, frees those that left the view
    // and spawns a new one at an edge of the view
    public void updateParticles(byte particleType) {
        int count = 2;
        int interval = 80;
        int freeSlot = -1;
        switch (particleType) {
            case 0:
                break;
            case 4:
                count = 6;
                interval = 10;
                break;
        }
        for (int i = 15; i >= 0; --i) {
            if (effects[i].kind != 0) {
                if (particleType == 0) {
                    effects[i].x += effects[i].velocityX;
                    effects[i].y += effects[i].velocityY;
                } else if (particleType == 4) {
                    effects[i].y += effects[i].velocityY;
                }
                if (effects[i].x < world.camera.clampedX - marginLeft
                        || effects[i].x > world.camera.clampedX + 176 + marginRight
                        || effects[i].y < world.camera.clampedY - marginTop
                        || effects[i].y > world.camera.clampedY + 208 + marginBottom) {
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
            if (particleType == 0) {
                int edgePosition = UiDraw.randomBelow(768);
                if (edgePosition < 88) {
                    effects[freeSlot].showEffect(
                            (short) 186, 6,
                            world.camera.clampedX + edgePosition,
                            world.camera.clampedY);
                    effects[freeSlot].velocityY = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].velocityX = effects[freeSlot].velocityY;
                } else if (edgePosition < 176) {
                    effects[freeSlot].showEffect((short) 186, 7, world.camera.clampedX + edgePosition, world.camera.clampedY);
                    effects[freeSlot].velocityY = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].velocityX = (byte) (-effects[freeSlot].velocityY);
                } else if (edgePosition < 280) {
                    effects[freeSlot].showEffect((short) 186, 7, world.camera.clampedX + 176, world.camera.clampedY + edgePosition - 176);
                    effects[freeSlot].velocityX = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].velocityY = (byte) (-effects[freeSlot].velocityX);
                } else if (edgePosition < 384) {
                    effects[freeSlot].showEffect((short) 186, 8, world.camera.clampedX + 176, world.camera.clampedY + edgePosition - 176);
                    effects[freeSlot].velocityX = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].velocityY = effects[freeSlot].velocityX;
                } else if (edgePosition < 472) {
                    effects[freeSlot].showEffect((short) 186, 5, world.camera.clampedX + edgePosition - 176 - 208, world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].velocityX = (byte) (-effects[freeSlot].velocityY);
                } else if (edgePosition < 560) {
                    effects[freeSlot].showEffect((short) 186, 8, world.camera.clampedX + edgePosition - 176 - 208, world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-(UiDraw.randomBelow(3) + 3));
                    effects[freeSlot].velocityX = effects[freeSlot].velocityY;
                } else if (edgePosition < 664) {
                    effects[freeSlot].showEffect((short) 186, 6, world.camera.clampedX, world.camera.clampedY + edgePosition - 352 - 208);
                    effects[freeSlot].velocityX = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].velocityY = effects[freeSlot].velocityX;
                } else {
                    effects[freeSlot].showEffect((short) 186, 5, world.camera.clampedX, world.camera.clampedY + edgePosition - 352 - 208);
                    effects[freeSlot].velocityX = (byte) (UiDraw.randomBelow(3) + 3);
                    effects[freeSlot].velocityY = (byte) (-effects[freeSlot].velocityX);
                }
            } else if (particleType == 4) {
                int edgePosition = UiDraw.randomBelow(704);
                if (edgePosition < 176) {
                    effects[freeSlot].showEffect(
                            (short) 208, 1,
                            world.camera.clampedX + edgePosition,
                            world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else if (edgePosition < 352) {
                    effects[freeSlot].showEffect(
                            (short) 208, 2,
                            world.camera.clampedX + edgePosition - 176,
                            world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else if (edgePosition < 528) {
                    effects[freeSlot].showEffect(
                            (short) 208, 3,
                            world.camera.clampedX + edgePosition - 352,
                            world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
                } else {
                    effects[freeSlot].showEffect(
                            (short) 208, 4,
                            world.camera.clampedX + edgePosition - 528,
                            world.camera.clampedY + 208);
                    effects[freeSlot].velocityY = (byte) (-((UiDraw.randomBelow(4) << 1) + 4));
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
            GameCanvas.dialog.open(result);
        }
    }

    // 处理充值确认对话框的结果
    public void resolveState() {
        switch (GameCanvas.netState) {
            case 0:
                if (DialogBox.active) {
                    GameState.maxSlots += 30000;
                    message = GameText.smsResultMessages[2];
                    if (GameCanvas.netStatePrev != -1) {
                        applyPendingAction();
                    } else {
                        nextState = 47;
                        mode = 41;
                    }
                }
                break;
        }
        if (!DialogBox.active) {
            message = GameText.smsResultMessages[0];
            nextState = 47;
            mode = GameCanvas.netStatePrev == 0 ? 42 : 41;
        }
        GameCanvas.netState = -1;
        GameCanvas.netStatePrev = -1;
        DialogBox.selection = 0;
        GameCanvas.dialog.hide();
    }

    // -----------------------------------------------------------------------
    // 扣除价格并发放所购买的物品, 然后生成结果提示
    // -----------------------------------------------------------------------
    public void applyPendingAction() {
        GameState.maxSlots = GameState.maxSlots - GameText.shopItemPrices[GameCanvas.netStatePrev];
        switch (GameCanvas.netStatePrev) {
            case 0:
                {
                    setPhase(world.activeIndex, (byte) 2);
                    world.actors[world.activeIndex].prevKind = world.actors[world.activeIndex].kind;
                    world.actors[world.activeIndex].prevY = world.actors[world.activeIndex].direction;
                    for (int i = 0; i < 1; ++i) {
                        GameState.hp[i] = GameState.maxHp[i];
                    }
                    int slots = GameCanvas.settingsBytes[1] == 0 ? 20 : 40;
                    if (GameState.level[0] < slots) {
                        GameState.expToNextLevel[0] = 0;
                        GameState.applyLevelUps((byte) 0);
                        showLevelUp(world.activeIndex);
                    }
                    if (GameText.smsResultMessages[2].equals(message)) {
                        message = Formatter.format(GameText.smsResultMessages[4],
                                new String[]{GameText.shopItemPrices[0] + "",
                                    GameText.shopItemNames[0],
                                    30000 - GameText.shopItemPrices[0] + ""});
                        nextState = 47;
                        mode = 41;
                    } else {
                        nextState = 41;
                    }
                    GameCanvas.animTimer = 0;
                    break;
                }
            case 2: {
                GameState.addEntry(new SlotEntry((short) 8, (byte) -10, (byte) -20, (byte) 0, 1));
                GameState.addEntry(new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 3, 5));
                GameState.addEntry(new SlotEntry((short) 0, (byte) -10, (byte) -20, (byte) 2, 10));
                GameState.addEntry(new SlotEntry((short) 2, (byte) -10, (byte) -20, (byte) 1, 20));
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[2] + "",
                        GameText.shopItemNames[2],
                        30000 - GameText.shopItemPrices[2] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[2]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
            case 3: {
                // The rare entry is only given when not owned yet, with a 1 in 20 chance
                SlotEntry entry = null;
                SlotEntry rareEntry = new SlotEntry((short) 24, (byte) -10, (byte) -20, (byte) -10, 1);
                if (UiDraw.binarySearchEntry(GameState.entries, rareEntry) < 0 && UiDraw.randomBelow(20) == 0) {
                    entry = rareEntry;
                }
                if (entry == null) {
                    entry = new SlotEntry((short) (14 + UiDraw.randomBelow(4)), (byte) 4, (byte) (3 + UiDraw.randomBelow(12)),
                            (byte) (GameState.level[0] / 5 + 1), 1);
                }
                GameState.addEntry(entry);
                addMessage(GameText.statusMessages[0] + UnitData.buildItemName(entry) + "\u00d7" + entry.count);
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[3] + "",
                        UnitData.buildItemName(entry),
                        30000 - GameText.shopItemPrices[3] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[3]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
            case 4: {
                GameCanvas.settingsBytes[0] = 1;
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[4] + "",
                        GameText.shopItemNames[4],
                        30000 - GameText.shopItemPrices[4] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[4]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
            case 5: {
                GameCanvas.settingsBytes[1] = 1;
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[5] + "",
                        GameText.shopItemNames[5],
                        30000 - GameText.shopItemPrices[5] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[5]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
            case 6: {
                GameCanvas.settingsBytes[2] = 1;
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[6] + "",
                        GameText.shopItemNames[6],
                        30000 - GameText.shopItemPrices[6] + ""
                    });
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[6]});
                }
                nextState = 47;
                mode = 41;
                if (stage == 9 && UnitTable.units[4].status == 4) {
                    EventQueue.activate(2);
                }
                break;
            }
            case 7: {
                GameCanvas.settingsBytes[3] = 1;
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[7] + "",
                        GameText.shopItemNames[7],
                        30000 - GameText.shopItemPrices[7] + ""
                    });
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[7]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
            case 8: {
                GameCanvas.settingsBytes[4] = 1;
                if (GameText.smsResultMessages[2].equals(message)) {
                    message = Formatter.format(GameText.smsResultMessages[3], new String[]{
                        GameText.shopItemPrices[8] + "",
                        GameText.shopItemNames[8],
                        30000 - GameText.shopItemPrices[8] + ""
                    });
                    nextState = 47;
                    mode = 41;
                    bonusGranted = true;
                } else {
                    message = Formatter.format(GameText.smsResultMessages[1],
                            new String[]{GameText.shopItemNames[8]});
                }
                nextState = 47;
                mode = 41;
                break;
            }
        }
        GameCanvas.netStatePrev = -1;
    }

}
