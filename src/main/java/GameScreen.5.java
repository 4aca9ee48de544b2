public class GameScreen {

    // Boss attack cycle: volleys from both edges, with a run of summons at the
    // player while health is low.
    private void stepAnimation(int actorIndex)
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
            world.actors[actorIndex].pauseTimer = (byte) (world.actors[actorIndex].layer << 1);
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
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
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
            if (world.actors[actorIndex].savedFrame > world.actors[actorIndex].frameSnapshot / 3)
            {
                world.actors[actorIndex].phaseStep = 4;
            } else {
                world.actors[actorIndex].phaseStep = 10;
            }
        } else if (world.actors[actorIndex].phaseStep == 4)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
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
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
            world.actors[actorIndex].phaseStep = 7;
        } else if (world.actors[actorIndex].phaseStep == 7)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].pauseTimer = (byte) world.actors[actorIndex].attackDelay;
            // Example: with maxHealth 100 the limit is 200 / 3 = 66. Above it the cycle restarts
            // at 0; otherwise one more volley runs through steps 8 and 9.
            if (world.actors[actorIndex].savedFrame > (world.actors[actorIndex].frameSnapshot << 1) / 3)
            {
                world.actors[actorIndex].phaseStep = 0;
            } else {
                world.actors[actorIndex].phaseStep = 8;
            }
        } else if (world.actors[actorIndex].phaseStep == 8)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
            world.actors[actorIndex].phaseStep = 9;
        } else if (world.actors[actorIndex].phaseStep == 9)
        {
            setPhase(actorIndex, (byte) 5);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnProjectile(actorIndex, (short) 120, world.actors[actorIndex].hitBox[0] + world.actors[actorIndex].hitBox[2], world.actors[actorIndex].posY + 1, (byte) 1);
            // The last volley waits moveSpeed rather than attackDelay before the cycle returns to
            // 0.
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
            world.actors[actorIndex].phaseStep = 0;
        } else if (world.actors[actorIndex].phaseStep == 10)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].pauseTimer = world.actors[actorIndex].layer;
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
        // targetPriority 10 and gridX 4 acquire within 14 of the origin and let go beyond 24.
        if (world.actors[actorIndex].savedRef > -1 && (world.actors[world.actors[actorIndex].savedRef].state == 0 || Math.abs(world.actors[world.actors[actorIndex].savedRef].posX - world.actors[actorIndex].posX) > world.actors[actorIndex].targetPriority * 2 + world.actors[actorIndex].gridX || Math.abs(world.actors[world.actors[actorIndex].savedRef].posY - world.actors[actorIndex].posY) > world.actors[actorIndex].targetPriority * 2 + world.actors[actorIndex].gridX)) {
            world.actors[actorIndex].savedRef = -1;
        }
        if (world.actors[actorIndex].savedRef == -1)
        {
            for (int i = counter - 1; i >= 0; i--)
            {
                // Candidates must have a real team (not -1), a different team and a nonzero phase.
                // Teammates are never picked here.
                if (world.actors[drawOrder[i]].team != -1 && world.actors[drawOrder[i]].team != world.actors[actorIndex].team && world.actors[drawOrder[i]].state != 0 && Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].startX) <= world.actors[actorIndex].targetPriority + world.actors[actorIndex].gridX && Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].startY) <= world.actors[actorIndex].targetPriority + world.actors[actorIndex].gridX)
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
        for (int i = counter - 1; i >= 0; i--)
        {
            // This fires from the active unit, not from the actor being scanned. applyInteraction
            // leaves this same sprite 0 and entry 15 case out of assignTarget.
            if (world.actors[drawOrder[i]].spriteId == 0 && world.actors[drawOrder[i]].state == 7 && GameState.entries[GameState.slotLinks[0]].id == 15 && world.actors[drawOrder[i]].idleTicks == 0) {
                createBullet(world.activeIndex, GameState.entries[GameState.slotLinks[0]]);
            }
            if (world.actors[drawOrder[i]].savedFrame > 0)
            {
                if (world.actors[drawOrder[i]].spriteFlag)
                {
                    // Phases 0 and 13 keep their phase when the timing flag is consumed. The
                    // stance and wait are still applied.
                    if (world.actors[drawOrder[i]].state != 0 && world.actors[drawOrder[i]].state != 13)
                        setPhase(drawOrder[i], (byte) 2);
                    applyEffect(drawOrder[i], world.actors[drawOrder[i]].effect);
                    world.actors[drawOrder[i]].spriteFlag = false;
                    world.actors[drawOrder[i]].pauseTimer = world.actors[drawOrder[i]].layer;
                } else if (world.actors[drawOrder[i]].info > 0) {
                    world.actors[drawOrder[i]].info--;
                    // The info countdown returns the actor to phase 2 on the frame it reaches
                    // zero.
                    if (world.actors[drawOrder[i]].info <= 0) {
                        setPhase(drawOrder[i], (byte) 2);
                        applyEffect(drawOrder[i], world.actors[drawOrder[i]].effect);
                        world.actors[drawOrder[i]].pauseTimer = world.actors[drawOrder[i]].layer;
                    }
                }
            }
        }
    }

    public void advanceFrame() {
        for (int i = counter - 1; i >= 0; i--) {
            // While both low bits of cursor2 are set, every respawn countdown is frozen. Types 6
            // and 7 never count down.
            if ((cursor2 & 3) != 3 && world.actors[drawOrder[i]].kind != 6 && world.actors[drawOrder[i]].kind != 7 && world.actors[drawOrder[i]].actorCounter > 0) {
                world.actors[drawOrder[i]].actorCounter--;
                if (world.actors[drawOrder[i]].actorCounter == 0) {
                    world.actors[drawOrder[i]].posX = world.actors[drawOrder[i]].startX;
                    world.actors[drawOrder[i]].posY = world.actors[drawOrder[i]].startY;
                    world.actors[drawOrder[i]].savedFrame = world.actors[drawOrder[i]].frameSnapshot;
                    world.actors[drawOrder[i]].prevX = world.actors[drawOrder[i]].posX;
                    world.actors[drawOrder[i]].prevY = world.actors[drawOrder[i]].posY;
                    world.actors[drawOrder[i]].direction = world.actors[drawOrder[i]].baseVariant;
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
        for (int i = counter - 1; i >= 0; i--)
        {
            int index = drawOrder[i];
            if (world.actors[index].kind == 0 || index == world.activeIndex) continue;
            if (world.actors[index].state == 0)
            {
                // The comparisons are strict, so an origin exactly on an edge of the 176 by 208
                // view counts as outside. Only type 2 actors are re-armed here.
                if (world.actors[index].kind != 2 || world.actors[index].startX <= world.emptyNode.x || world.actors[index].startX >= world.emptyNode.x + 176 || world.actors[index].startY <= world.emptyNode.y || world.actors[index].startY >= world.emptyNode.y + 208) continue;
                // Re-armed on every frame while the actor is in phase 0 and its origin is in view.
                // advanceFrame counts down before this runs, so for respawnCounter of 2 or more
                // the respawn can only happen once the origin has left the view. Example: with
                // respawnCounter 30, the actor reappears 30 frames after its origin scrolls off
                // screen.
                world.actors[index].actorCounter = world.actors[index].savedId;
            } else {
                if (world.actors[index].spriteId >= 180 && world.actors[index].spriteId <= 184)
                {
                    updateUnit(index);
                } else if (world.actors[index].kind != 9) {
                    if (world.actors[index].spriteId == 21 || world.actors[index].spriteId == 22)
                    {
                        if (world.actors[index].zBuffer[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            applyMoveStep(index);
                        }
                    } else if (world.actors[index].spriteId == 23 || world.actors[index].spriteId == 24 || world.actors[index].spriteId == 26)
                    {
                        if (world.actors[index].zBuffer[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            moveCursor(index);
                        }
                    } else if (world.actors[index].spriteId == 31)
                    {
                        if (world.actors[index].zBuffer[2] == 0) {
                            updateChase(index);
                        }
                    } else if (world.actors[index].spriteId == 119)
                    {
                        updateCollision(index);
                    } else if (world.actors[index].spriteId == 133)
                    {
                        stepAnimation(index);
                    } else if (world.actors[index].spriteId == 130)
                    {
                        updateMoveState(index);
                    } else if (world.actors[index].spriteId == 120)
                    {
                        trimKeys(index);
                    } else if (world.actors[index].range > 0)
                    {
                        if (index < world.actorCount)
                        {
                            if (world.actors[index].kind != 3)
                            {
                                if (world.actors[index].zBuffer[2] > 0)
                                {
                                    setPhase(index, (byte) 2);
                                } else {
                                    setMarker(index);
                                }
                            } else {
                                if (world.actors[index].state == 3 && world.actors[index].savedFallback > -1) {
                                    if (!canMove(index, world.entries[world.actors[index].savedFallback].originX, world.entries[world.actors[index].savedFallback].originY, world.actors[index].speedLevel)) {
                                        if (matchesSlot(world.entries[world.actors[index].savedFallback].unitCode, 1))
                                        {
                                            moveTo(world.entries[world.actors[index].savedFallback], findLinkedUnit(world.entries[world.actors[index].savedFallback], index, -1), -1);
                                        }
                                        // The entries chain advances through nextIndex only when
                                        // canMove returns false.
                                        world.actors[index].savedFallback = world.entries[world.actors[index].savedFallback].parent;
                                    }
                                } else if (world.actors[index].baseState == 3) {
                                    updateUnit(index);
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
        for (int i = counter - 1; i >= 0; i--)
        {
            int actorIndex = drawOrder[i];
            if (world.actors[actorIndex].state == 0 || world.actors[actorIndex].state == 11) continue;
            for (int j = i - 1; j >= 0; j--)
            {
                int targetIndex = drawOrder[j];
                if (world.actors[targetIndex].state == 0 || world.actors[targetIndex].state == 11) continue;
                // Each unordered pair is seen once, because j only covers earlier drawOrder
                // entries. The sign of the result picks which side acts, and zero means neither.
                byte result = compareEffects((short) world.actors[actorIndex].kind, (short) world.actors[targetIndex].kind);
                if (result > 0) {
                    applyInteraction(actorIndex, targetIndex);
                }
                if (result < 0) {
                    applyInteraction(targetIndex, actorIndex);
                }
            }
            // Tile states form a per-frame latch. applyInteraction moves 2 to 5 on contact, and
            // here 5 settles to 1 (terrain type 7 is pushed first) while 4 drops back to 2.
            if (world.actors[actorIndex].holder.status == 4)
            {
                world.actors[actorIndex].holder.status = 2;
            } else if (world.actors[actorIndex].holder.status == 5) {
                if (world.actors[actorIndex].holder.unitCode == 7) {
                    moveTo(world.actors[actorIndex].holder, findLinkedUnit(world.actors[actorIndex].holder, -1, actorIndex), actorIndex);
                }
                world.actors[actorIndex].holder.status = 1;
            }
        }
    }

    public void applyInteraction(int i, int j)
    {
        int interaction = -1;
        if (UiDraw.rectsCollide(world.actors[i].getHitBox(51), world.actors[j].getHitBox(51)) > 0) {
            boolean interact = true;
            if (world.actors[i].kind == 0 && world.actors[j].kind == 11)
            {
                boolean empty = true;
                // Only buffer entries 3 down to 1 are checked; entry 0 is never read. The click is
                // taken only when all their low nibbles are zero and no earlier click is latched.
                for (int n = 3; n > 0; n--) {
                    if ((buffer[n] & 0xf) != 0)
                    {
                        empty = false;
                        break;
                    }
                }
                if (!clickLock && empty)
                {
                    scrollOffset = j;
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
                    setDelay(j);
                    return;
                }
                if (world.actors[j].spriteId == 214)
                {
                    // Effects need a living-capable target (maxHealth above 0) that has not acted,
                    // with scriptFlags 10 and 13 clear. The return skips every later check for
                    // this pair.
                    if (world.actors[i].actionDone == 0 && world.actors[i].frameSnapshot > 0 && world.actors[i].zBuffer[10] == 0 && world.actors[i].zBuffer[13] == 0) {
                        applyStatus(i, (byte) 0, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].spriteId == 215)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].frameSnapshot > 0 && world.actors[i].zBuffer[10] == 0 && world.actors[i].zBuffer[13] == 0) {
                        applyStatus(i, (byte) 1, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].spriteId == 218)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].frameSnapshot > 0 && world.actors[i].zBuffer[10] == 0 && world.actors[i].zBuffer[13] == 0) {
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
                    if (world.actors[i].actionDone == 0 && world.actors[i].frameSnapshot > 0 && world.actors[i].zBuffer[10] == 0 && world.actors[i].zBuffer[13] == 0) {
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
                if ((world.actors[j].kind == 3 || world.actors[j].kind == 0) && world.actors[j].holder.type != -1 && world.actors[j].holder.status == 1) {
                    interaction = 8;
                } else if (world.actors[j].spriteId == 152) {
                    interaction = 24;
                }
                if (interaction > 0)
                {
                    boolean flag = false;
                    // Direction 0 looks for j above, 1 to the right, 2 below and 3 to the left.
                    // The boxes must overlap on the other axis, and the gap must be under the
                    // reach. Example: facing 1 with i's right edge at 100 and j's left edge at
                    // 107, reach 8 gives 100 > 99, so it succeeds.
                    switch (world.actors[i].direction)
                    {
                        case 0:
                            if (world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2])
                            {
                                if (world.actors[i].posY > world.actors[j].posY && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3] + interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 1:
                            if (world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3])
                            {
                                if (world.actors[i].posX < world.actors[j].posX && world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] - interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 2:
                            if (world.actors[i].hitBox[0] + world.actors[i].hitBox[2] > world.actors[j].hitBox[0] && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2])
                            {
                                if (world.actors[i].posY < world.actors[j].posY && world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] - interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 3:
                            if (world.actors[i].hitBox[1] + world.actors[i].hitBox[3] > world.actors[j].hitBox[1] && world.actors[i].hitBox[1] < world.actors[j].hitBox[1] + world.actors[j].hitBox[3])
                            {
                                if (world.actors[i].posX > world.actors[j].posX && world.actors[i].hitBox[0] < world.actors[j].hitBox[0] + world.actors[j].hitBox[2] + interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                    }
                    if (flag)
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
            if (world.actors[j].holder.status == 2)
            {
                world.actors[j].holder.status = 5;
            }
        }
        // This runs whether or not the keys matched. It hits only the type 11 actor latched in
        // scrollOffset by the earlier click.
        if (world.actors[i].spriteId == 0 && world.actors[j].kind == 11 && scrollOffset == j) {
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
            if (world.actors[i].state == 7 && (world.actors[i].spriteId != 0 || GameState.entries[GameState.slotLinks[0]].id != 15) && (world.actors[i].team != world.actors[j].team || (world.actors[i].zBuffer[3] > 0))) {
                assignTarget(i, j);
            }
            if (world.actors[j].state == 7 && (world.actors[i].team != world.actors[j].team || (world.actors[j].zBuffer[3] > 0))) {
                assignTarget(j, i);
            }
        }
    }

    public void assignTarget(int attacker, int target)
    {
        // Targets with maxHealth or health of -1 can never be hit through this path.
        if (world.actors[target].frameSnapshot != -1 && world.actors[target].savedFrame != -1) {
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
}
