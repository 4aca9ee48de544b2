import javax.microedition.lcdui.Graphics;

public class GameScreen {
    GameCanvas game;
    MapLoader world;
    FloatingText[] effects;
    protected int nextState;
    public static byte stage;
    public static byte gameState;
    private int current;
    public byte[] buffer;
    private int counter;
    public int pendingState;
    public String message;
    public int progress;
    public static byte[] savedFlags;
    private int cursor;
    public int total;

    private void handleKeyAction(int keyCode) {
        // Keys are ignored unless selectionTimer is exactly 80.
        if (GameCanvas.selectionTimer != 80) {
            return;
        }
        switch (keyCode) {
            case 4:
                // Paging is clamped to 0 through getPageCount() - 1.
                if (GameCanvas.target > 0) {
                    GameCanvas.target--;
                }
                break;
            case 6:
                if (GameCanvas.target + 1 < GameCanvas.uiRenderer.getPageCount()) {
                    GameCanvas.target++;
                }
                break;
            case 10:
                // rowCount is reset first, so the cost checked is always gameMenuCost[0].
                GameCanvas.rowCount = 0;
                if (GameState.partyGold >= GameTables.gameMenuCost[GameCanvas.rowCount]) {
                    applyPendingAction();
                    break;
                }
                // When gold is short, nothing is applied. The 79/47 state pair is set, and the
                // message built here is shown with the shop's price text for entry 1.
                pendingState = 79;
                nextState = 47;
                message = new StringBuffer()
                        .append("\u60a8\u7684\u91d1\u5e01\u4e0d\u591f\u3002%n%\u60a8\u53ef\u7acb\u523b\u83b7\u5f973\u4e07\u91d1\u5e01\uff0c")
                        .append(GameCanvas.shop.getPriceText(1)).append("%n%\u5ba2\u670d\u7535\u8bdd 000-00000000").toString();
                GameCanvas.uiRenderer.setText(message);
                break;
            case 11:
                GameCanvas.selectionTimer = 54;
                GameCanvas.uiRenderer.clear();
                GameCanvas.uiRenderer.setColor(16777215);
                // Screen size 176×208 minus padding on both sides. For example, padding 8 gives
                // 160 and 192.
                GameCanvas.uiRenderer.setPosition(176 - (GameCanvas.padding << 1), 208 - (GameCanvas.padding << 1));
                GameCanvas.uiRenderer.setText("\u4e4b\u540e\u518d\u4e5f\u6ca1\u4eba\u89c1\u8fc7\u81f3\u5c0a\u5b9d\uff0c\u9f50\u5929\u5927\u5723\u679c\u7136\u5982\u81f3\u5c0a\u5b9d\u6240\u8bf4\uff0c\u53ea\u662f\u4e2a\u4f20\u8bf4\u800c\u5df2\u3002\u4e16\u754c\u9677\u5165\u5371\u673a\u2026\u2026%n%\u662f\u5426\u8981\u8bfb\u53d6\u8fdb\u5ea6\uff1f");
                break;
            default:
                break;
        }
    }

    private void showEnding() {
        // The text width of 144 equals the clip width used in drawBackground, so each wrapped line
        // fits the visible column.
        GameCanvas.selectionTimer = 47;
        GameCanvas.scrollOffset = 0;
        GameCanvas.uiRenderer.setFont(GameCanvas.defaultFont);
        GameCanvas.uiRenderer.setColor(0xffffff);
        GameCanvas.uiRenderer.setPosition(144, -6);
        GameCanvas.uiRenderer.setText("\u5931\u53bb\u4e86\u9886\u8896\u7684\u9b54\u519b\u6700\u7ec8\u5728\u7edf\u5e05\u9886\u5bfc\u7684\u4eba\u7c7b\u62b5\u6297\u519b\u9762\u524d\u6e83\u4e0d\u6210\u519b\uff0c\u4eba\u7c7b\u91cd\u65b0\u593a\u56de\u4e86\u81ea\u5df1\u7684\u5bb6\u56ed\uff0c\u5f00\u59cb\u4e86\u8270\u8f9b\u7684\u91cd\u5efa\u4e4b\u8def\u3002\u9f50\u5929\u5927\u5723\u4e0e\u9b54\u65cf\u4e4b\u738b\u51b3\u6218\u7684\u6545\u4e8b\u88ab\u5927\u5bb6\u5e7f\u4e3a\u6d41\u4f20\u3002%n%\u5173\u4e8e\u90a3\u4f4d\u9f50\u5929\u5927\u5723\u7684\u4f20\u4eba\uff0c\u51b3\u6218\u8fc7\u540e\u4fbf\u6773\u65e0\u97f3\u8baf\u3002\u76f8\u5173\u7684\u4f20\u95fb\u5f88\u591a\uff0c\u6709\u4eba\u8bf4\u4ed6\u5728\u51b3\u6218\u4e2d\u4e0e\u9b54\u65cf\u4e4b\u738b\u540c\u5f52\u4e8e\u5c3d\uff0c\u4e5f\u6709\u4eba\u8bf4\u4ed6\u4e3a\u60c5\u6240\u56f0\u56db\u5904\u6d41\u6d6a\u3002\u4f46\u662f\u65e0\u8bba\u4f20\u8a00\u662f\u771f\u662f\u5047\uff0c\u5927\u5bb6\u90fd\u76f8\u4fe1\uff0c\u5f53\u4eba\u7c7b\u9047\u5230\u56f0\u5883\u7684\u65f6\u5019\uff0c\u4ed6\u4e00\u5b9a\u4f1a\u518d\u6b21\u51fa\u73b0\u5728\u5927\u5bb6\u9762\u524d\u3002%n%\u5982\u4eca\uff0c\u9b54\u65cf\u4e4b\u738b\u5df2\u88ab\u6d88\u706d\uff0c\u9b54\u519b\u7684\u52bf\u529b\u53d7\u5230\u4e86\u6781\u5927\u7684\u51b2\u51fb\uff0c\u9f50\u5929\u5927\u5723\u7684\u529b\u91cf\u4e5f\u968f\u7740\u90a3\u573a\u51b3\u6218\u88ab\u6563\u64ad\u4e0e\u4e16\u95f4\u65e0\u6cd5\u805a\u96c6\u3002\u65e0\u8bba\u5982\u4f55\u8fd9\u4e00\u7ed3\u679c\u5bf9\u4e8e\u5929\u754c\u800c\u8a00\u90fd\u662f\u6781\u5927\u7684\u5229\u597d\u3002\u9a6c\u65af\u7279\u51fa\u8272\u7684\u5b8c\u6210\u4e86\u4ed6\u7684\u4f7f\u547d\u56de\u5230\u5929\u754c\uff0c\u53d7\u5230\u4e86\u5929\u754c\u7684\u5609\u5956\u3002");
        int index = 36;
        UnitTable.units[index].currentMp = 4;
        gameState = 2;
        // Scrolling starts at normal speed until key 5 is held.
        game.storyDone = false;
    }

    private void advanceScroll() {
        // The sound event fires on every call, not only when scrolling ends.
        game.playSoundEvent((byte) 1);

        // The text moves 1 pixel per call, or 2 while key 5 is held.
        if (game.storyDone == false) {
            GameCanvas.scrollOffset += 1;
        } else {
            GameCanvas.scrollOffset += 2;
        }
        // The text is drawn at y = 188 - scrollOffset. Once scrollOffset reaches height + 186, its
        // bottom is at y 2 or above, at the top of the 186-pixel-high clip.
        if (GameCanvas.scrollOffset >= GameCanvas.uiRenderer.getHeight() + 186) {

            nextState = 44;

        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // Clip to a 144×186 column starting at x 16, so scrolled text is hidden outside it.
        g.setClip(16, 0, 144, 186);

        GameCanvas.uiRenderer.draw(g, 16, 188 - GameCanvas.scrollOffset);

        GameCanvas.paintCorners(g, (byte) 6);
        GameCanvas.paintCorners(g, (byte) 2);


    }

    private void handleKeyPress(int keyCode) {
        // Key 11 skips straight to the state that scrolling would reach at its end.
        if (keyCode == 11) {
            nextState = 44;
        } else if (keyCode == 5) {
            //fast scroll
            game.storyDone = true;

        }
    }

    private void handleKeyRelease(int keyCode) {

        // Releasing key 5 drops back to normal scroll speed.
        if (keyCode == 5) {
            //fast scroll
            game.storyDone = false;

        }
    }

    private void beginPhase() {
        GameCanvas.phase = -5;
    }
    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
    }

    public void checkWin()
    {
        // Move data for the stage is applied before the map is loaded.
        applyMoveData(stage);

        // The level name is the stage number in decimal; for example, stage 3 loads "3".
        String levelId = stage + "";
        world.load(levelId);
        selectDisplayMode();

        world.setLayerVisible(0, true);
    }

    public void setPhase(int index, byte new_value)
    {
        // Kind 10 and sprite 120 only have their state stored. hasPlayed and the animation
        // sequence are left untouched.
        if (world.actors[index].kind == 10 || world.actors[index].spriteId == 120) {
            world.actors[index].state = new_value;

            return;
        }

        // hasPlayed is cleared for every other change. Only state 7 sets it back to true below.
        world.actors[index].hasPlayed = false;
        if (new_value == 0) {
            world.actors[index].setSequence(0);
        }
        else if (new_value == 1) {
            if(world.actors[index].spriteId == 201 || world.actors[index].spriteId == 202
                    || world.actors[index].spriteId == 212 || world.actors[index].spriteId == 213

                    || world.actors[index].spriteId == 160) {
                world.actors[index].setSequence(2);
            }else {
                world.actors[index].setSequence(1);
            }
        }
        else if (new_value == 2) {
            if(world.actors[index].spriteId == 160 || world.actors[index].spriteId == 133
                    || world.actors[index].spriteId == 14 || world.actors[index].spriteId == 117) {
                world.actors[index].setSequence(1);
            }
            else if(world.actors[index].spriteId == 130) {
                if(world.actors[index].toggle) {
                    world.actors[index].setSequence(1);
                }else {
                    world.actors[index].setSequence(2);
                }
            }
            else if(world.actors[index].spriteId == 95 || world.actors[index].spriteId == 99
                    || world.actors[index].spriteId == 94) {
                world.actors[index].setSequence(3);
            }
            else if(world.actors[index].spriteId == 43 || world.actors[index].spriteId == 98
                    || world.actors[index].spriteId == 152) {
                world.actors[index].setSequence(2);
            }
            else if(world.actors[index].spriteId == 31) {
                // Sprite 31 never stores state 2; it is stored as 24 instead.
                new_value = 24;
                world.actors[index].setSequence(10);
            }
            else {
                world.actors[index].setSequence(1+world.actors[index].variant);
            }
        }
        else if (new_value == 3) {
            if(world.actors[index].spriteId == 31) {
                // This reads the state from before this call, since the new value is stored only
                // at the end.
                if(world.actors[index].state == 2) {
                    new_value = 24;
                    world.actors[index].setSequence(9);
                }
            }else {
                // Other actors go through updateUnitState, which does not restart a sequence that
                // is already playing.
                updateUnitState(index);
            }

        }

        else if (new_value == 12) {
            world.actors[index].setSequence(49);
        }


        else if (new_value == 10) {
            if(world.actors[index].spriteId == 0) {
                world.actors[index].setSequence(45+world.actors[index].variant);

            }else {
                // For actors other than sprite 0, state 10 sets no sequence; it only calls
                // useItem.
                useItem(GameTables.itemIds[29]);
            }
        }
        else if (new_value == 11) {
            if(world.actors[index].spriteId == 130) {
                world.actors[index].setSequence(0);
            }
            else if(world.actors[index].spriteId == 1) {
                world.actors[index].setSequence(47);
            }
        }

        else if (new_value == 13) {
            if(world.actors[index].kind == 0) {
                // Sequences written as base + variant take one entry per facing direction, variant
                // 0 to 3. For example, base 13 covers 13 to 16.
                world.actors[index].setSequence(17+world.actors[index].variant);
            }else {
                world.actors[index].setSequence(13+world.actors[index].variant);
            }
        }

        else if (new_value == 7) {

            if(world.actors[index].spriteId == 0) {
                // A slotLinks value of -1 means no linked entry. Sprite 0 then keeps its current
                // sequence, but state 7 is still stored.
                if(GameState.slotLinks[0] != -1) {
                    if(GameState.entries[GameState.slotLinks[0]].type == 15) {
                        world.actors[index].setSequence(17+world.actors[index].variant);
                    }else {
                        world.actors[index].setSequence(13+world.actors[index].variant);
                    }
                }
            }else if(world.actors[index].spriteId == 31) {
                world.actors[index].setSequence(13);
                // savedRef is an actor index, and -1 or below means none. The projectile is aimed
                // at that actor's current position.
                if(world.actors[index].savedRef > -1) {

                    spawnProjectile(index, (short) 121
                            , world.actors[world.actors[index].savedRef].posX
                            , world.actors[world.actors[index].savedRef].posY
                            , (byte) 1);
                    // The pause length is copied from the shooter's layer value.
                    world.actors[index].pauseTimer = world.actors[index].layer;
                }
            }
            else if(world.actors[index].spriteId == 121) {
                world.actors[index].setSequence(14);
            }
            else {
                world.actors[index].setSequence(13+world.actors[index].variant);
            }
            world.actors[index].hasPlayed = true;

        }
        else if (new_value == 5) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setSequence(13);
                }else {
                    world.actors[index].setSequence(17);
                }
            }
            else if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setSequence(33);
            }
            else if(world.actors[index].spriteId == 4) {
                world.actors[index].setSequence(1+world.actors[index].variant);
            }
            else {
                world.actors[index].setSequence(41+world.actors[index].variant);
            }
        }

        else if (new_value == 19 || new_value == 25) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setSequence(36);
                }else {
                    world.actors[index].setSequence(34);
                }
            }
            else if(world.actors[index].spriteId == 2 ) {
                world.actors[index].setSequence(33+world.actors[index].variant);
                world.actors[index].pauseTimer = 6;
            }
            else if(world.actors[index].spriteId == 133) {
                world.actors[index].setSequence(21);
            }
        }
        else if (new_value == 18) {
            if(world.actors[index].spriteId == 130 ) {
                if(world.actors[index].toggle) {
                    world.actors[index].setSequence(35);
                }else {
                    world.actors[index].setSequence(33);
                }
            }
            else if(world.actors[index].spriteId == 2) {
                world.actors[index].setSequence(37+world.actors[index].variant);
            }
        }
        else if (new_value == 23) {
            if(world.actors[index].spriteId == 0 ) {
                world.actors[index].setSequence(24);
            }else {
                world.actors[index].setSequence(63);
            }
        }
        else if (new_value == 26) {
            world.actors[index].setSequence(0);
        }
        else if (new_value == 28) {
            if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setSequence(37);
            }
            else if(world.actors[index].spriteId == 130) {
                world.actors[index].setSequence(25);
            }
        }
        else if (new_value == 30) {
            if(world.actors[index].spriteId == 133 ) {
                world.actors[index].setSequence(45);
            }
        }


        // The new state is stored even when no branch above chose a sequence. In that case the
        // previous animation keeps running.
        world.actors[index].state = new_value;
        return;

    }

    /**
     * Picks the walking sequence for an actor. setSequence is called only when the sequence
     * differs, so calling this every frame does not restart the animation.
     */
    public void updateUnitState(int index)
    {
        if(world.actors[index].spriteId == 120)
        {
            return;
        }

        if(world.actors[index].spriteId == 94)
        {
            if(world.actors[index].animSeq != 2) {
                world.actors[index].setSequence(2);
            }
        }
        else if(world.actors[index].spriteId == 119)
        {
            if(world.actors[index].animSeq != 1+world.actors[index].variant) {
                world.actors[index].setSequence(1+world.actors[index].variant);
            }
        }
        else if(world.actors[index].kind == 11  || world.actors[index].spriteId == 117) {
            if(world.actors[index].animSeq != 1) {
                world.actors[index].setSequence(1);
            }
        }
        else if(world.actors[index].spriteId == 2 && world.actors[index].state == 26) {
            if(world.actors[index].animSeq != 0) {
                world.actors[index].setSequence(0);
            }
        }
        else {
            if(world.actors[index].animSeq != 5+world.actors[index].variant) {
                world.actors[index].setSequence(5+world.actors[index].variant);
            }
        }
    }

    public void handleMove() {

        // Movement is skipped for this frame when sprite 0 is idle in state 0 and savedFrame has
        // run out; only nextState is set.
        if(world.actors[world.activeIndex].spriteId == 0 && world.actors[world.activeIndex].savedFrame <= 0 && world.actors[world.activeIndex].state == 0) {
            nextState = 42;

            return;
        }

        // While status 2 is active the actor is forced to state 2 and gets no movement, unless it
        // is already in state 0 or 2. updateMovement checks the same counter.
        if(world.actors[world.activeIndex].zBuffer[2] > 0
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
                int mvHX_ = 0;
                int mvHY_ = 0;
                switch(world.actors[world.activeIndex].variant) {
                    case 0:
                        mvHY_ -= 6*16;
                        break;
                    case 1:
                        mvHX_ += 6*16;
                        break;
                    case 2:
                        mvHY_ += 6*16;
                        break;
                    case 3:
                        mvHX_ -= 6*16;
                        break;
                }
                canMove(world.activeIndex, world.actors[world.activeIndex].posX + mvHX_, world.actors[world.activeIndex].posY + mvHY_, world.actors[world.activeIndex].speedLevel);

            }

        }
    }

    public void updateMovement()
    {
        // Keys only move the actor while status 2 is inactive. With no key held, a walking actor
        // (state 3 or 10) is returned to state 2.
        if ((buffer[0] != 0) && (world.actors[world.activeIndex].zBuffer[2] <= 0)) {
            int halfWidth;
            // while status 3 is active, up/down and left/right keys are swapped
            boolean ST_LEFTが押されてるかどうか = world.actors[world.activeIndex].zBuffer[3] > 0;

            int u = world.actors[world.activeIndex].speedLevel;
            int bLeftBound;
            // status 8 raises the speed by 30%
            if (world.actors[world.activeIndex].zBuffer[8] > 0) {
                // Integer math truncates the 30% boost: speed 10 becomes 13, but speed 3 stays 3
                // because 39 / 10 = 3.
                u = u * 13 / 10;
            }
            boolean deltaX;
            int orient;
            // In state 2 or 5 a key press first turns the actor to the key's direction and
            // switches it to state 3. The move then runs only if setPhase really left the actor in
            // state 3.
            if ((world.actors[world.activeIndex].state == 2) || (world.actors[world.activeIndex].state == 5)) {
                deltaX = true;
            } else {
                deltaX = false;
            }
            // Variant and both animation counters are saved before any move. A sideways slide
            // restores the counters only when the actor was already facing the slide direction, so
            // the slide does not disturb that walk animation.
            int variant = world.actors[world.activeIndex].variant;
            short colPhase = world.actors[world.activeIndex].frameTick;
            short animSpeed = world.actors[world.activeIndex].frame;
            if (((!ST_LEFTが押されてるかどうか) && (buffer[0] == 1)) || ((ST_LEFTが押されてるかどうか) && (buffer[0] == 4))) {
                if (deltaX) {
                    if (world.actors[world.activeIndex].variant != 0) {
                        world.actors[world.activeIndex].variant = 0;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {

                    // Variant 0 moves up by u.
                    canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - u, u);

                    // An unchanged posY means canMove blocked the step. The two tiles just past
                    // the top-left and top-right corners are then probed so the actor can slide
                    // around a corner.
                    if (world.actors[world.activeIndex].posY == world.actors[world.activeIndex].prevY) {
                        //top left right

                        bLeftBound = world.actors[world.activeIndex].bounds[1] - world.colStride;
                        int topLeft = world.tileAt(world.actors[world.activeIndex].bounds[0] - 1, bLeftBound);

                        if ((topLeft == 1) || (topLeft == 2)) {
                            // Integer division turns tile 1 or 2 into 0; every other tile gives 1.
                            // orient and cpos differ only when exactly one of the two corners is
                            // on tile 1 or 2.
                            orient = topLeft / 100;
                        } else {
                            orient = 1;
                        }

                        int topRight = world.tileAt(world.actors[world.activeIndex].bounds[0] + world.actors[world.activeIndex].bounds[2], bLeftBound);
                        int cpos;
                        if ((topRight == 1) || (topRight == 2)) {
                            cpos = topRight / 100;
                        } else {
                            cpos = 1;
                        }
                        if (orient != cpos) {

                            // Orient 0 marks the left corner tile. The actor is then shifted right
                            // until its left edge reaches the next rowStride boundary. For
                            // example, with rowStride 16 and bounds[0] 37, 37 & 15 = 5, so posX
                            // grows by 11. The mask needs rowStride to be a power of two.
                            if (orient == 0) {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX + world.rowStride - (world.actors[world.activeIndex].bounds[0] & (world.rowStride - 1)), world.actors[world.activeIndex].posY, u);
                                if (variant == 1) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            } else {
                                // Otherwise the actor is shifted left so its right edge drops back
                                // to a rowStride boundary. The same masking applies to bounds[0] +
                                // bounds[2].
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX - world.rowStride + ((world.actors[world.activeIndex].bounds[0] + world.actors[world.activeIndex].bounds[2] & (world.rowStride - 1))), world.actors[world.activeIndex].posY, u);
                                if (variant == 3) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            }
                        }
                    }

                }

            } else if (((!ST_LEFTが押されてるかどうか) && (buffer[0] == 4)) || ((ST_LEFTが押されてるかどうか) && (buffer[0] == 1))) {
                if (deltaX) {
                    if (world.actors[world.activeIndex].variant != 2) {
                        world.actors[world.activeIndex].variant = 2;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {
                    // Variant 2 moves down by u. The probe row sits one colStride below the bottom
                    // edge, minus 1.
                    canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + u, u);
                    if (world.actors[world.activeIndex].posY == world.actors[world.activeIndex].prevY) {
                        //bottom left right
                        bLeftBound = world.actors[world.activeIndex].bounds[1] + world.actors[world.activeIndex].bounds[3] + world.colStride - 1;

                        int leftBottom = world.tileAt(world.actors[world.activeIndex].bounds[0] - 1, bLeftBound);
                        if ((leftBottom == 1) || (leftBottom == 2)) {
                            orient = leftBottom / 100;
                        } else {
                            orient = 1;
                        }

                        int cpos;
                        int rightBottom = world.tileAt(world.actors[world.activeIndex].bounds[0] + world.actors[world.activeIndex].bounds[2], bLeftBound);
                        if ((rightBottom == 1) || (rightBottom == 2)) {
                            cpos = rightBottom / 100;
                        } else {
                            cpos = 1;
                        }
                        if (orient != cpos) {

                            if (orient == 0) {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX + world.rowStride - (world.actors[world.activeIndex].bounds[0] & (world.rowStride - 1)), world.actors[world.activeIndex].posY, u);
                                if (variant == 1) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            } else {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX - world.rowStride + ((world.actors[world.activeIndex].bounds[0] + world.actors[world.activeIndex].bounds[2] & (world.rowStride - 1))), world.actors[world.activeIndex].posY, u);
                                if (variant == 3) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            }
                        }
                    }
                }

            } else if (((!ST_LEFTが押されてるかどうか) && (buffer[0] == 2)) || ((ST_LEFTが押されてるかどうか) && (buffer[0] == 8))) {
                if (deltaX) {
                    if (world.actors[world.activeIndex].variant != 1) {
                        world.actors[world.activeIndex].variant = 1;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {

                    // Variant 1 moves right by u. When blocked, the column one rowStride past the
                    // right edge is probed above and below the actor.
                    canMove(world.activeIndex, world.actors[world.activeIndex].posX + u, world.actors[world.activeIndex].posY, u);

                    if (world.actors[world.activeIndex].posX == world.actors[world.activeIndex].prevX) {
                        //right top bottom
                        halfWidth = (world.actors[world.activeIndex].bounds[0] + world.actors[world.activeIndex].bounds[2] + world.rowStride) - 1;

                        int rightTop = world.tileAt(halfWidth, world.actors[world.activeIndex].bounds[1] - 1);
                        if ((rightTop == 1) || (rightTop == 2)) {
                            orient = rightTop / 100;
                        } else {
                            orient = 1;
                        }


                        int cpos;
                        int rightBottom = world.tileAt(halfWidth, world.actors[world.activeIndex].bounds[1]
                                + world.actors[world.activeIndex].bounds[3]);
                        if ((rightBottom == 1) || (rightBottom == 2)) {
                            cpos = rightBottom / 100;
                        } else {
                            cpos = 1;
                        }
                        if (orient != cpos) {

                            if (orient == 0) {
                                // Orient 0 here means the top probe hit tile 1 or 2. The actor
                                // slides down to the next colStride boundary; otherwise it slides
                                // up. Both use the same masking as the vertical case.
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + world.colStride - (world.actors[world.activeIndex].bounds[1] & (world.colStride - 1)), u);
                                if (variant == 2) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            } else {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - world.colStride + ((world.actors[world.activeIndex].bounds[1] + world.actors[world.activeIndex].bounds[3] & (world.colStride - 1))), u);
                                if (variant == 0) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            }
                        }
                    }

                }

            } else if (((!ST_LEFTが押されてるかどうか) && (buffer[0] == 8)) || ((ST_LEFTが押されてるかどうか) && (buffer[0] == 2))) {
                if (deltaX) {
                    if (world.actors[world.activeIndex].variant != 3) {
                        world.actors[world.activeIndex].variant = 3;
                    }
                    setPhase(world.activeIndex, (byte) 3);
                }
                if (world.actors[world.activeIndex].state == 3) {
                    // Variant 3 moves left by u. When blocked, the column one rowStride left of
                    // bounds[0] is probed above and below the actor.
                    canMove(world.activeIndex, world.actors[world.activeIndex].posX - u, world.actors[world.activeIndex].posY, u);

                    if (world.actors[world.activeIndex].posX == world.actors[world.activeIndex].prevX) {
                        halfWidth = world.actors[world.activeIndex].bounds[0] - world.rowStride;

                        //left top bottom
                        int leftTop = world.tileAt(halfWidth, world.actors[world.activeIndex].bounds[1] - 1);

                        if ((leftTop == 1) || (leftTop == 2)) {
                            orient = leftTop / 100;
                        } else {
                            orient = 1;
                        }

                        int cpos;
                        int leftBottom = world.tileAt(halfWidth, world.actors[world.activeIndex].bounds[1]
                                + world.actors[world.activeIndex].bounds[3]);
                        if ((leftBottom == 1) || (leftBottom == 2)) {
                            cpos = leftBottom / 100;
                        } else {
                            cpos = 1;
                        }

                        if (orient != cpos) {
                            if (orient == 0) {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY + world.colStride - (world.actors[world.activeIndex].bounds[1] & (world.colStride - 1)), u);
                                if (variant == 2) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
                                }
                            } else {
                                canMove(world.activeIndex, world.actors[world.activeIndex].posX, world.actors[world.activeIndex].posY - world.colStride + ((world.actors[world.activeIndex].bounds[1] + world.actors[world.activeIndex].bounds[3] & (world.colStride - 1))), u);
                                if (variant == 0) {
                                    world.actors[world.activeIndex].frameTick = colPhase;
                                    world.actors[world.activeIndex].frame = animSpeed;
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
}
