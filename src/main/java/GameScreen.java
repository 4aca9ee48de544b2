import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    GameCanvas game;
    MapLoader world;
    EventQueue menu;
    ScreenView player;
    FloatingText[] effects;
    private int nextMenuState;
    protected int nextState;
    protected int mode;
    protected int earlierState;
    public static int caseCount;
    public static byte stage;
    public static byte dialogIndex;
    private int[] drawOrder;
    private int counter;
    public byte[] buffer;
    private int page;
    private int step;
    private int phase;
    private int limitY;
    private int panelY;
    private int innerWidth;
    private int panelHeight;
    private int arrowX;
    private int arrowY;
    private int anchorX;
    private int anchorY;
    private int arrowTipX;
    private int arrowTipY;
    private boolean cursorShown;
    public int subState;
    public int cursor;
    public int[] choices;
    public int bonus2;
    public int tick;
    public int selectedIndex;
    public short delay;
    public int frame2;
    public int waitLeft;
    public byte hasCancel;
    public int shake;
    public int shakeOffset;
    public int armor;
    public int borderY;
    public static byte cursor2;
    public static short bonus;
    private static String[]
    labels;
    private static byte[] labelStyles;
    public String message;
    public static boolean actionPending;
    public int pulse;
    public int focusSlot;
    public byte phaseType;
    public int backColor;
    public int fadeAlpha;
    public static int frame;
    public static byte lastKey;
    public static short[] costs;
    public static byte[] byteBuffer;
    public static short[] costTable;
    private int backupDelay;
    private int[] ownBox;
    private int[] optionIds;
    private int[] box;
    private int mapWidth;
    private int counter2;
    private int scrollOffset;
    private boolean clickLock;
    private boolean[] occupied;
    private byte variant;
    public static byte stage2;
    private int[] counters;
    private String[] names;
    private byte flashMode;
    public int actionType;
    public int lives;
    public int marginRight;
    public int combo;
    public boolean confirmPending;

    public GameScreen(GameCanvas game)
    {
        this.game = game;
        menu = new EventQueue(this);
        player = new ScreenView(this);
        world = new MapLoader();
        GameState.reset();

    }

    public void resetState()
    {
        earlierState = -1;
        mode = -1;
        nextState = 40;
        buffer = new byte[4];

        for (int i = 3; i >= 0; i--)
        {
            buffer[i] = 0;

        }

        shake = 0;
        shakeOffset = 0;
        page = 0;
        step = 0;
        phase = 0;
        limitY = 8;
        // The inner width is the 176-pixel screen less limitY on each side. With limitY 8 this is
        // 160.
        innerWidth = 176 - (limitY << 1);
        // Two text lines plus 10 pixels of padding.
        panelHeight = (GameCanvas.lineHeight << 1) + 10;
        armor = 0;
        borderY = 0;
        drawOrder = null;
        counter = 0;
        pulse = 0;
        focusSlot = -1;
        subState = 0;
        choices = null;
        bonus2 = 0;
        tick = 0;
        selectedIndex = 0;
        delay = 0;
        frame2 = 0;
        waitLeft = 0;
        cursor2 = 1;
        labels = new String[5];
        labelStyles = new byte[5];
        cursor = 8;
        message = null;
        actionPending = false;
        costs = new short[20];
        byteBuffer = new byte[20];
        costTable = new short[20];
        resetSession();
        world.reset();
        UnitTable.initAll();
        dialogIndex = -1;
        stage = 1;
        caseCount = 0;

        // -1 marks a session started from a saved game.
        if (game.loadSaved) caseCount = -1;

        GameCanvas.animTimer = -4;
        nextMenuState = 40;
        cursor2 = 2;
        scrollOffset = -1;
        confirmPending = false;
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

        if (menu != null)
        {
            EventQueue.clearItems();
            menu = null;
        }

        if (player != null)
        {
            player.close();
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
            buffer[i] = 0;

        }

        GameCanvas.tickCount = 0;

        switch (nextState)
        {
        case 40:
            beginLevel();
            break;
        case 41:
            initUnlocks();
            break;
        case 42:
            endLevel();
            break;
        case 43:
            showEnding();
            break;
        case 45:
            enterTurn();
            break;
        case 46:
            resetSlots();
            break;
        case 47:
            initPage();
            break;
        case 48:
            initChoices();
            break;
        case 50:
            updateMap();
            break;
        case 51:
            enterDefeat();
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
            updateIntro();
            break;
        case 41:
            updateBattle();
            break;
        case 42:
            updateAnimation();
            break;
        case 43:
            advanceScroll();
            break;
        case 44:
            beginPhase();
            break;
        case 45:
            updateScroll();
            break;
        case 46:
            update();
            break;
        case 47:
            cleanupTurn();
            break;
        case 48:
            resetView();
            break;
        case 50:
            advanceUnitTurn();
            break;
        case 51:
            nextUnit();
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
            paintIntro(graphics);
            return;
        case 41:
            paint(graphics);
            return;
        case 42:
            paintFadeIn(graphics);
            return;
        case 43:
            drawBackground(graphics);
            return;
        case 44:
            clearScreen(graphics);
            return;
        case 45:
            paintTitle(graphics);
            return;
        case 46:
            paintFade(graphics);
            return;
        case 47:
            paintHints(graphics);
            return;
        case 48:
            paintChoices(graphics);
            return;
        case 50:
            paint2(graphics);
            return;
        case 51:
            paintFade2(graphics);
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
            chooseAction(key);
            break;
        case 47:
            chooseItem(key);
            break;
        case 48:
            handleNavigation(key);
            break;
        case 50:
            handleAction2(key);
            break;
        case 41:
            useCommand(key);
            break;
        case 43:
            handleKeyPress(key);
            break;
        case 42:
            handleKeyAction(key);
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
                for (idx = 0; idx < 4 && buffer[idx] != mask; idx++)
                {
                    ;
                }

                // Shifts the later entries left over the removed one so the remaining held
                // directions stay in press order.
                for (; idx < 3; idx++)
                {
                    buffer[idx] = buffer[idx + 1];

                }

                // Slot 3 is zeroed in every case, including when no entry matched.
                buffer[3] = 0;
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

    private void updateIntro()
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
            checkWin();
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
            world.emptyNode.update();

            // Centres a map narrower than the 176-pixel screen. Subtraction binds before the
            // shift, so the value is (176 - width) / 2. For example, rowBase 10 with tileShiftX 4
            // gives 160 pixels and armor 8.
            if (world.rowBase << world.tileShiftX < 176)
            {
                armor = 176 - (world.rowBase << world.tileShiftX) >> 1;

            }

            else
            {
                armor = 0;

            }

            // The same centring against the 208-pixel screen height, kept in borderY.
            if (world.colBase << world.tileShiftY < 208)
            {
                borderY = 208 - (world.colBase << world.tileShiftY) >> 1;

            }

            else
            {
                borderY = 0;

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
            // counted up by updateIntro.
            if (phaseType == 2)
            {
                fadeAlpha = 0;
                nextState = nextMenuState;
            }

            else
            {
                GameCanvas.animTimer = -7;

            }

            dialogIndex = stage;
            collectVisible();

            if (stage >= 2 && stage <= 5)
            {
                lastKey = 2;

            }

            else if (stage == 29)
            {
                lastKey = 29;
            }

            // These checks run only when no slot has focus. Units 69 to 71 start their action when
            // their kind is 2 or 3, and unit 71 targets instead when unit 17 has kind 4.
            if (focusSlot == -1)
            {
                if (UnitTable.units[69].kind == 2 || UnitTable.units[69].kind == 3)
                {
                    startAction(69);
                }

                if (UnitTable.units[70].kind == 2 || UnitTable.units[70].kind == 3)
                {
                    startAction(70);
                }

                if (UnitTable.units[71].kind == 2 || UnitTable.units[71].kind == 3)
                {
                    if (UnitTable.units[17].kind == 4)
                    {
                        selectTarget(71, -1);

                    }

                    else
                    {
                        startAction(71);
                    }

                    pulse = 0;
                }
            }
        }

    }

    private void paintIntro(Graphics graphics)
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

    private void enterDefeat()
    {
        GameCanvas.animTimer = -7;
        setPhase(world.activeIndex, (byte) 2);
    }

    private void paintFade2(Graphics graphics)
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

    public void nextUnit()
    {
        if (GameCanvas.animTimer < 0)
        {
            GameCanvas.animTimer++;

        }

        else if (GameCanvas.animTimer == 0)
        {
            // Advances to the next slot and wraps to 0 past slotCount - 1, then makes that slot's
            // actor the active one.
            GameState.cursor++;

            if (GameState.cursor > world.slotCount - 1)
            {
                GameState.cursor = 0;
            }

            world.activeIndex = world.sortIndex[GameState.cursor];
            world.actors[world.activeIndex].animIndex = 0;
            world.emptyNode.select(world.activeIndex);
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

    public void initUnlocks()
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
        finishTurn();
        tickEffects();
        EventQueue.process();
        collectVisible();
        updateHud();
        handleMove();
        resetScroll();
        updateCooldowns();
        updateStats();
        world.emptyNode.reset();
        actionPending = false;
    }

    private void loadUnits()
    {
        effects = null;
        variant = UnitData.getCategory(stage);

        // The FloatingText pool of 16 exists only for variants 0 and 2. For other variants,
        // effects stays null.
        if (variant == 0 || variant == 2)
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
        if (variant == 0)
        {
            initVariant((byte) 0);

        }

        else if (variant == 2)
        {
            initVariant((byte) 4);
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
        paintBoard(graphics);

        if (pulse > 0)
        {
            paintCombo(graphics);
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
            player.requestedState = 60;
            nextState = 50;
            break;
        case 1:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].moving > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            // The second test is implied by the first, so this branch runs whenever bit value 2 of
            // cursor2 is set.
            if ((cursor2 & 2) == 2 || (cursor2 & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                // Only slots 1 to 3 are checked, so an item can still be used while one direction
                // is held, but not while two or more are.
                for (int k = 3; k > 0; k--)
                {
                    if ((buffer[k] & 0xf) != 0) return;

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
                            addMessage(GameText.armor[1]);
                        }

                    }

                }

            }

            break;
        case 3:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].moving > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((cursor2 & 2) == 2 || (cursor2 & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                for (int k = 3; k > 0; k--)
                {
                    if ((buffer[k] & 0xf) != 0) return;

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
                            addMessage(GameText.armor[1]);
                        }

                    }

                }

            }

            break;
        case 7:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].moving > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((cursor2 & 2) == 2 || (cursor2 & 3) == 3)
            {
                if (world.actors[world.activeIndex].cooldown > 0) return;

                for (int k = 3; k > 0; k--)
                {
                    if ((buffer[k] & 0xf) != 0) return;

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
                            addMessage(GameText.armor[1]);
                        }

                    }

                }

            }

            break;
        case 9:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].moving > 0) return;

            if (world.actors[world.activeIndex].actionFlag != 0) return;

            if ((cursor2 & 2) == 2 || (cursor2 & 3) == 3)
            {
                for (int k = 3; k > 0; k--)
                {
                    if ((buffer[k] & 0xf) != 0) return;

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
                            addMessage(GameText.armor[1]);
                        }

                    }

                }

            }

            break;
        case 5:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].cooldown > 0) return;

            if ((cursor2 & 2) == 2 || (cursor2 & 3) == 3)
            {
                // Firing needs ammo left or a negative stance, a unitKind of 2, 3 or 6, and no
                // action already in progress.
                if ((world.actors[world.activeIndex].ammo > 0 || world.actors[world.activeIndex].stance < 0) && (world.actors[world.activeIndex].unitKind == 2 || world.actors[world.activeIndex].unitKind == 6 || world.actors[world.activeIndex].unitKind == 3) && world.actors[world.activeIndex].actionFlag == 0)
                {
                    if (GameState.slotLinks[0] == -1)
                    {
                        addMessage(GameText.armor[4]);

                    }

                    else if (GameState.entries[GameState.slotLinks[0]].id == 15)
                    {
                        if (getEffectTime(GameState.entries[GameState.slotLinks[0]]) == 0)
                        {
                            setPhase(world.activeIndex, (byte) 7);
                            world.actors[world.activeIndex].targetLock = -1;
                            addEffect(GameState.entries[GameState.slotLinks[0]]);

                        }

                        else
                        {
                            addMessage(GameText.armor[6]);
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

            else if (dialogIndex == 55 && world.actors[world.activeIndex].actionFlag == 2 && (world.actors[world.activeIndex].unitKind == 2 || world.actors[world.activeIndex].unitKind == 6 || world.actors[world.activeIndex].unitKind == 3))
            {
                setPhase(world.activeIndex, (byte) 25);
                world.actors[world.activeIndex].targetLock = -1;
            }

            // This stays set only until the end of the current updateBattle call, which clears it
            // every frame.
            if ((cursor2 & 3) != 3)
            {
                actionPending = true;
            }

            break;
        case 2:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].unitKind <= 6)
            {
                // Pushes the new direction to the front and shifts the others right. The entry in
                // slot 3 is dropped, so at most four directions are held, newest at index 0. The
                // masks 1, 4, 2 and 8 for keys 2, 8, 6 and 4 match the ones recordKey removes on
                // release.
                for (int k = 3; k > 0; k--)
                {
                    buffer[k] = buffer[k - 1];
                }

                buffer[0] = 1;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 8:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].unitKind <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    buffer[k] = buffer[k - 1];
                }

                buffer[0] = 4;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 6:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].unitKind <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    buffer[k] = buffer[k - 1];
                }

                buffer[0] = 2;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 4:
            if (world.actors[world.activeIndex].statusTimers[2] > 0) return;

            if (world.actors[world.activeIndex].unitKind <= 6)
            {
                for (int k = 3; k > 0; k--)
                {
                    buffer[k] = buffer[k - 1];
                }

                buffer[0] = 8;
            }

            world.actors[world.activeIndex].cooldown = 0;
            break;
        case 10:
            if (world.actors[world.activeIndex].ammo > 0)
            {
                player.requestedState = 0;
                nextState = 50;
            }

            break;
        case 12:
            if (world.actors[world.activeIndex].cooldown > 0) return;

            if (UnitTable.units[49].kind == 1) return;

            if (world.slotCount > 1)
            {
                int allDone = 1;

                for (int m = world.slotCount - 1; m >= 0; m--)
                {
                    if (world.actors[world.sortIndex[m]].unitKind == 0)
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

    private void enterTurn()
    {
        GameCanvas.textBox.setFont(GameCanvas.fontLarge);
        GameCanvas.textBox.setPosition(innerWidth - 8, panelHeight - 8);
        GameCanvas.textBox.setAlign(0);
        GameCanvas.bestIndex = 0;
        step = 0;
        cursorShown = false;
        GameCanvas.textBox.setText(GameText.spareStrings[UnitData.branchTable[page][step][1]]);
        placeCursor();
        GameState.player.resetTimer = 0;
        GameState.player.moving = 0;
    }

    private void placeCursor()
    {
        // Column 0 of the branch step is the actor typeId to point at. Column 1 is the text index
        // used by enterTurn and updateScroll.
        int index = UnitData.branchTable[page][step][0];

        for (int i = world.actorCount - 1; i >= 0; i--)
        {
            if (world.actors[i].typeId == index)
            {
                arrowX = world.actors[i].posX - world.emptyNode.cameraX;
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

                arrowY = world.actors[i].posY - world.emptyNode.cameraY - world.actors[i].height;

                // no room above the actor: put the panel below it
                if (arrowY - 16 - panelHeight < 0)
                {
                    arrowY = world.actors[i].posY - world.emptyNode.cameraY + 2;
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

        // No actor with that typeId was found, so the panel is centred vertically. For example,
        // with panelHeight 40 this gives (208 - 40) / 2 = 84.
        arrowX = 0;
        anchorX = 0;
        arrowTipX = 0;
        panelY = 208 - panelHeight >> 1;
    }

    private void updateScroll()
    {
        game.playSoundEvent((byte) 1);

        // Moves on once the text box has revealed its full width. The last step confirms the
        // selection instead of advancing.
        if (GameCanvas.bestIndex >= GameCanvas.textBox.getWidth())
        {
            if (step < UnitData.branchTable[page].length - 1)
            {
                step++;
                GameCanvas.bestIndex = 0;
                GameCanvas.textBox.setText(GameText.spareStrings[UnitData.branchTable[page][step][1]]);
                placeCursor();

            }

            else
            {
                confirmSelection();
            }

        }

        // The 16 world slots keep updating during the text, but only those with a non-zero kind.
        for (int i = 15; i >= 0; i--)
        {
            if (world.slots[i].kind != 0)
            {
                world.slots[i].update();
            }

        }

    }


}
