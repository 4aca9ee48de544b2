public class GameScreen {
    GameMidlet game;
    MapLoader world;
    protected int nextState;
    public static byte currentLevel;
    /**
     * Only the first counter entries are valid. Every loop walks them from counter - 1 down to 0.
     */
    private int drawOrder[];
    private int counter;
    public byte buffer[];
    private int mode;
    public int tickCount;
    public int choices[];
    public int selectedIndex;
    public int menuIndex;
    public static byte cursor2;
    private static String[] strings;
    public String message;
    public static boolean running;
    private int scrollPos;
    private int scrollOffset;
    private boolean clickLock;

    // Boss attack cycle: volleys from both edges, with a run of summons at the
    // player while health is low.
    private void stepAnimation(int actorIndex)
    {
        // Each step runs only once moving is no longer positive. A phaseStep outside 0 to 15
        // matches no branch and leaves the boss idle.
        if (world.actors[actorIndex].moving > 0) {
            return;
        }
        if (world.actors[actorIndex].phaseStep == 0)
        {
            setPhase(actorIndex, (byte) 30);
            // The doubled wait is stored as a byte, so moveSpeed must stay below 64. At 64 or more
            // the value wraps negative, and the moving check above never waits.
            world.actors[actorIndex].moving = (byte) (world.actors[actorIndex].moveSpeed << 1);
            world.actors[actorIndex].phaseStep = 1;
        } else if (world.actors[actorIndex].phaseStep == 1)
        {
            setPhase(actorIndex, (byte) 5);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0] + world.actors[actorIndex].bounds[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].moving = (byte) world.actors[actorIndex].attackDelay;
            world.actors[actorIndex].phaseStep = 2;
        } else if (world.actors[actorIndex].phaseStep == 2)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 3;
        } else if (world.actors[actorIndex].phaseStep == 3)
        {
            setPhase(actorIndex, (byte) 5);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0] + world.actors[actorIndex].bounds[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].moving = (byte) world.actors[actorIndex].attackDelay;
            // Health is checked only after the second volley. Integer division applies: with
            // maxHealth 100 the limit is 33, and health of 33 or less switches from steps 4 to 7
            // to the summon run at 10.
            if (world.actors[actorIndex].health > world.actors[actorIndex].maxHealth / 3)
            {
                world.actors[actorIndex].phaseStep = 4;
            } else {
                world.actors[actorIndex].phaseStep = 10;
            }
        } else if (world.actors[actorIndex].phaseStep == 4)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 5;
        } else if (world.actors[actorIndex].phaseStep == 5)
        {
            setPhase(actorIndex, (byte) 5);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0] + world.actors[actorIndex].bounds[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].moving = (byte) world.actors[actorIndex].attackDelay;
            world.actors[actorIndex].phaseStep = 6;
        } else if (world.actors[actorIndex].phaseStep == 6)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 7;
        } else if (world.actors[actorIndex].phaseStep == 7)
        {
            setPhase(actorIndex, (byte) 5);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0] + world.actors[actorIndex].bounds[2], world.actors[actorIndex].posY + 1, (byte) 1);
            world.actors[actorIndex].moving = (byte) world.actors[actorIndex].attackDelay;
            // Example: with maxHealth 100 the limit is 200 / 3 = 66. Above it the cycle restarts
            // at 0; otherwise one more volley runs through steps 8 and 9.
            if (world.actors[actorIndex].health > (world.actors[actorIndex].maxHealth << 1) / 3)
            {
                world.actors[actorIndex].phaseStep = 0;
            } else {
                world.actors[actorIndex].phaseStep = 8;
            }
        } else if (world.actors[actorIndex].phaseStep == 8)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 9;
        } else if (world.actors[actorIndex].phaseStep == 9)
        {
            setPhase(actorIndex, (byte) 5);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0], world.actors[actorIndex].posY + 1, (byte) 1);
            spawnObject(actorIndex, (short) 120, world.actors[actorIndex].bounds[0] + world.actors[actorIndex].bounds[2], world.actors[actorIndex].posY + 1, (byte) 1);
            // The last volley waits moveSpeed rather than attackDelay before the cycle returns to
            // 0.
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 0;
        } else if (world.actors[actorIndex].phaseStep == 10)
        {
            setPhase(actorIndex, (byte) 2);
            world.actors[actorIndex].moving = world.actors[actorIndex].moveSpeed;
            world.actors[actorIndex].phaseStep = 11;
        } else if (world.actors[actorIndex].phaseStep == 11)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].moving = 20;
            // Each summon aims at the active unit's position at the moment of that step, so the
            // five summons follow a moving player.
            spawnObject(actorIndex, (short) 217, world.actors[world.activeUnit].posX, world.actors[world.activeUnit].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 12;
        } else if (world.actors[actorIndex].phaseStep == 12)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].moving = 20;
            spawnObject(actorIndex, (short) 217, world.actors[world.activeUnit].posX, world.actors[world.activeUnit].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 13;
        } else if (world.actors[actorIndex].phaseStep == 13)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].moving = 20;
            spawnObject(actorIndex, (short) 217, world.actors[world.activeUnit].posX, world.actors[world.activeUnit].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 14;
        } else if (world.actors[actorIndex].phaseStep == 14)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].moving = 20;
            spawnObject(actorIndex, (short) 217, world.actors[world.activeUnit].posX, world.actors[world.activeUnit].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 15;
        } else if (world.actors[actorIndex].phaseStep == 15)
        {
            setPhase(actorIndex, (byte) 28);
            world.actors[actorIndex].moving = 20;
            spawnObject(actorIndex, (short) 217, world.actors[world.activeUnit].posX, world.actors[world.activeUnit].posY, (byte) 1);
            world.actors[actorIndex].phaseStep = 4;
        }
    }

    public void findTarget(int actorIndex)
    {
        int distance = -1;

        // Keeping a target allows twice the range plus gridX, measured from the current position.
        // Finding one allows only the single range, measured from the origin. Example:
        // targetPriority 10 and gridX 4 acquire within 14 of the origin and let go beyond 24.
        if (world.actors[actorIndex].targetActor > -1 && (world.actors[world.actors[actorIndex].targetActor].phase == 0 || Math.abs(world.actors[world.actors[actorIndex].targetActor].posX - world.actors[actorIndex].posX) > world.actors[actorIndex].targetPriority * 2 + world.actors[actorIndex].gridX || Math.abs(world.actors[world.actors[actorIndex].targetActor].posY - world.actors[actorIndex].posY) > world.actors[actorIndex].targetPriority * 2 + world.actors[actorIndex].gridX)) {
            world.actors[actorIndex].targetActor = -1;
        }
        if (world.actors[actorIndex].targetActor == -1)
        {
            for (int i = counter - 1; i >= 0; i--)
            {
                // Candidates must have a real team (not -1), a different team and a nonzero phase.
                // Teammates are never picked here.
                if (world.actors[drawOrder[i]].team != -1 && world.actors[drawOrder[i]].team != world.actors[actorIndex].team && world.actors[drawOrder[i]].phase != 0 && Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].originX) <= world.actors[actorIndex].targetPriority + world.actors[actorIndex].gridX && Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].originY) <= world.actors[actorIndex].targetPriority + world.actors[actorIndex].gridX)
                {
                    if (distance == -1)
                    {
                        world.actors[actorIndex].targetActor = drawOrder[i];
                        distance = Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].posX) + Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].posY);
                    }
                    else
                    {
                        int dist = Math.abs(world.actors[drawOrder[i]].posX - world.actors[actorIndex].posX) + Math.abs(world.actors[drawOrder[i]].posY - world.actors[actorIndex].posY);
                        // Strict less-than keeps the first of equal Manhattan distances, which is
                        // the one later in drawOrder because the scan runs backwards.
                        if (dist < distance)
                        {
                            world.actors[actorIndex].targetActor = drawOrder[i];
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
            if (world.actors[drawOrder[i]].sprite == 0 && world.actors[drawOrder[i]].phase == 7 && GameState.entries[GameState.slotLinks[0]].id == 15 && world.actors[drawOrder[i]].idleTimer == 0) {
                createBullet(world.activeUnit, GameState.entries[GameState.slotLinks[0]]);
            }
            if (world.actors[drawOrder[i]].health > 0)
            {
                if (world.actors[drawOrder[i]].compareTiming)
                {
                    // Phases 0 and 13 keep their phase when the timing flag is consumed. The
                    // stance and wait are still applied.
                    if (world.actors[drawOrder[i]].phase != 0 && world.actors[drawOrder[i]].phase != 13)
                        setPhase(drawOrder[i], (byte) 2);
                    applyStance(drawOrder[i], world.actors[drawOrder[i]].stanceData);
                    world.actors[drawOrder[i]].compareTiming = false;
                    world.actors[drawOrder[i]].moving = world.actors[drawOrder[i]].moveSpeed;
                } else if (world.actors[drawOrder[i]].info > 0) {
                    world.actors[drawOrder[i]].info--;
                    // The info countdown returns the actor to phase 2 on the frame it reaches
                    // zero.
                    if (world.actors[drawOrder[i]].info <= 0) {
                        setPhase(drawOrder[i], (byte) 2);
                        applyStance(drawOrder[i], world.actors[drawOrder[i]].stanceData);
                        world.actors[drawOrder[i]].moving = world.actors[drawOrder[i]].moveSpeed;
                    }
                }
            }
        }
    }

    public void advanceFrame() {
        for (int i = counter - 1; i >= 0; i--) {
            // While both low bits of cursor2 are set, every respawn countdown is frozen. Types 6
            // and 7 never count down.
            if ((cursor2 & 3) != 3 && world.actors[drawOrder[i]].type != 6 && world.actors[drawOrder[i]].type != 7 && world.actors[drawOrder[i]].actorCounter > 0) {
                world.actors[drawOrder[i]].actorCounter--;
                if (world.actors[drawOrder[i]].actorCounter == 0) {
                    world.actors[drawOrder[i]].posX = world.actors[drawOrder[i]].originX;
                    world.actors[drawOrder[i]].posY = world.actors[drawOrder[i]].originY;
                    world.actors[drawOrder[i]].health = world.actors[drawOrder[i]].maxHealth;
                    world.actors[drawOrder[i]].offsetX = world.actors[drawOrder[i]].posX;
                    world.actors[drawOrder[i]].offsetY = world.actors[drawOrder[i]].posY;
                    world.actors[drawOrder[i]].direction = world.actors[drawOrder[i]].animSpeed;
                    world.actors[drawOrder[i]].moving = 0;
                    // The position, health and offsets are reset before resolveOverlap is called.
                    resolveOverlap(drawOrder[i], world.actors[drawOrder[i]].frameCount);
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
            if (world.actors[j].phase != 0 && world.actors[j].type == 8 && world.actors[j].targetActor > -1) {
                world.actors[j].posX = world.actors[world.actors[j].targetActor].posX;
                world.actors[j].posY = world.actors[world.actors[j].targetActor].posY + 1;
            }
        }
    }

    public void dispatchUnits()
    {
        for (int i = counter - 1; i >= 0; i--)
        {
            int index = drawOrder[i];
            if (world.actors[index].type == 0 || index == world.activeUnit) continue;
            if (world.actors[index].phase == 0)
            {
                // The comparisons are strict, so an origin exactly on an edge of the 176 by 208
                // view counts as outside. Only type 2 actors are re-armed here.
                if (world.actors[index].type != 2 || world.actors[index].originX <= world.camera.viewX || world.actors[index].originX >= world.camera.viewX + 176 || world.actors[index].originY <= world.camera.viewY || world.actors[index].originY >= world.camera.viewY + 208) continue;
                // Re-armed on every frame while the actor is in phase 0 and its origin is in view.
                // advanceFrame counts down before this runs, so for respawnCounter of 2 or more
                // the respawn can only happen once the origin has left the view. Example: with
                // respawnCounter 30, the actor reappears 30 frames after its origin scrolls off
                // screen.
                world.actors[index].actorCounter = world.actors[index].respawnCounter;
            } else {
                if (world.actors[index].sprite >= 180 && world.actors[index].sprite <= 184)
                {
                    attackTarget(index);
                } else if (world.actors[index].type != 9) {
                    if (world.actors[index].sprite == 21 || world.actors[index].sprite == 22)
                    {
                        if (world.actors[index].scriptFlags[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            applyMoveStep(index);
                        }
                    } else if (world.actors[index].sprite == 23 || world.actors[index].sprite == 24 || world.actors[index].sprite == 26)
                    {
                        if (world.actors[index].scriptFlags[2] > 0) {
                            setPhase(index, (byte) 2);
                        } else {
                            moveCursor(index);
                        }
                    } else if (world.actors[index].sprite == 31)
                    {
                        if (world.actors[index].scriptFlags[2] == 0) {
                            updateChase(index);
                        }
                    } else if (world.actors[index].sprite == 119)
                    {
                        updateCollision(index);
                    } else if (world.actors[index].sprite == 133)
                    {
                        stepAnimation(index);
                    } else if (world.actors[index].sprite == 130)
                    {
                        updateMoveState(index);
                    } else if (world.actors[index].sprite == 120)
                    {
                        trimKeys(index);
                    } else if (world.actors[index].range > 0)
                    {
                        if (index < world.actorCount)
                        {
                            if (world.actors[index].type != 3)
                            {
                                if (world.actors[index].scriptFlags[2] > 0)
                                {
                                    setPhase(index, (byte) 2);
                                } else {
                                    setMarker(index);
                                }
                            } else {
                                if (world.actors[index].phase == 3 && world.actors[index].targetIndex > -1) {
                                    if (!canMove(index, world.entries[world.actors[index].targetIndex].posX, world.entries[world.actors[index].targetIndex].posY, world.actors[index].range)) {
                                        if (isInRange(world.entries[world.actors[index].targetIndex].state, 1))
                                        {
                                            moveTo(world.entries[world.actors[index].targetIndex], attackDirection(world.entries[world.actors[index].targetIndex], index, -1), -1);
                                        }
                                        // The entries chain advances through nextIndex only when
                                        // canMove returns false.
                                        world.actors[index].targetIndex = world.entries[world.actors[index].targetIndex].nextIndex;
                                    }
                                } else if (world.actors[index].frameCount == 3) {
                                    attackTarget(index);
                                }
                            }
                        } else {
                            if (index >= world.actorCount && world.actors[index].phase == 3) {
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
            if (world.actors[actorIndex].phase == 0 || world.actors[actorIndex].phase == 11) continue;
            for (int j = i - 1; j >= 0; j--)
            {
                int targetIndex = drawOrder[j];
                if (world.actors[targetIndex].phase == 0 || world.actors[targetIndex].phase == 11) continue;
                // Each unordered pair is seen once, because j only covers earlier drawOrder
                // entries. The sign of the result picks which side acts, and zero means neither.
                byte result = compareEffects((short) world.actors[actorIndex].type, (short) world.actors[targetIndex].type);
                if (result > 0) {
                    applyInteraction(actorIndex, targetIndex);
                }
                if (result < 0) {
                    applyInteraction(targetIndex, actorIndex);
                }
            }
            // Tile states form a per-frame latch. applyInteraction moves 2 to 5 on contact, and
            // here 5 settles to 1 (terrain type 7 is pushed first) while 4 drops back to 2.
            if (world.actors[actorIndex].tileIndex.state == 4)
            {
                world.actors[actorIndex].tileIndex.state = 2;
            } else if (world.actors[actorIndex].tileIndex.state == 5) {
                if (world.actors[actorIndex].tileIndex.terrainType == 7) {
                    moveTo(world.actors[actorIndex].tileIndex, attackDirection(world.actors[actorIndex].tileIndex, -1, actorIndex), actorIndex);
                }
                world.actors[actorIndex].tileIndex.state = 1;
            }
        }
    }

    public void applyInteraction(int i, int j)
    {
        int interaction = -1;
        if (UiDraw.compareKeys(world.actors[i].getKey(51), world.actors[j].getKey(51)) > 0) {
            boolean interact = true;
            if (world.actors[i].type == 0 && world.actors[j].type == 11)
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
            if (world.actors[j].type == 6 || world.actors[j].type == 7)
            {
                interact = false;
                if (world.actors[j].sprite == 117)
                {
                    setDelay(j);
                    return;
                }
                if (world.actors[j].sprite == 214)
                {
                    // Effects need a living-capable target (maxHealth above 0) that has not acted,
                    // with scriptFlags 10 and 13 clear. The return skips every later check for
                    // this pair.
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHealth > 0 && world.actors[i].scriptFlags[10] == 0 && world.actors[i].scriptFlags[13] == 0) {
                        applyEffect(i, (byte) 0, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].sprite == 215)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHealth > 0 && world.actors[i].scriptFlags[10] == 0 && world.actors[i].scriptFlags[13] == 0) {
                        applyEffect(i, (byte) 1, world.actors[j].baseStat);
                    }
                    return;
                }
                if (world.actors[j].sprite == 218)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHealth > 0 && world.actors[i].scriptFlags[10] == 0 && world.actors[i].scriptFlags[13] == 0) {
                        if (world.actors[i].type == 2)
                        {
                            world.actors[i].targetActor = -1;
                            applyEffect(i, (byte) 3, world.actors[j].baseStat);
                        } else {
                            applyEffect(i, (byte) 3, world.actors[j].baseStat);
                        }
                    }
                    return;
                }
                if (world.actors[j].sprite == 216)
                {
                    if (world.actors[i].actionDone == 0 && world.actors[i].maxHealth > 0 && world.actors[i].scriptFlags[10] == 0 && world.actors[i].scriptFlags[13] == 0) {
                        applyEffect(i, (byte) 2, world.actors[j].baseStat);
                    }
                    return;
                }
            }
            if (interact)
            {
                interactUnits(i, j);
            }
        } else {
            if (world.actors[i].type == 0)
            {
                if ((world.actors[j].type == 3 || world.actors[j].type == 0) && world.actors[j].tileIndex.ownerActor != -1 && world.actors[j].tileIndex.state == 1) {
                    interaction = 8;
                } else if (world.actors[j].sprite == 152) {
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
                            if (world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2])
                            {
                                if (world.actors[i].posY > world.actors[j].posY && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3] + interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 1:
                            if (world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3])
                            {
                                if (world.actors[i].posX < world.actors[j].posX && world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] - interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 2:
                            if (world.actors[i].bounds[0] + world.actors[i].bounds[2] > world.actors[j].bounds[0] && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2])
                            {
                                if (world.actors[i].posY < world.actors[j].posY && world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] - interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                        case 3:
                            if (world.actors[i].bounds[1] + world.actors[i].bounds[3] > world.actors[j].bounds[1] && world.actors[i].bounds[1] < world.actors[j].bounds[1] + world.actors[j].bounds[3])
                            {
                                if (world.actors[i].posX > world.actors[j].posX && world.actors[i].bounds[0] < world.actors[j].bounds[0] + world.actors[j].bounds[2] + interaction)
                                {
                                    flag = true;
                                }
                            }
                            break;
                    }
                    if (flag)
                    {
                        if (world.actors[j].sprite == 152)
                        {
                            // The help page shows once, and quest flag 54 stops it from repeating.
                            // Later contacts open the menu only while running.
                            if (Progress.questFlags[54] == 0)
                            {
                                message = GameText.helpPages[6];
                                nextState = 47;
                                Progress.questFlags[54] = 1;
                            } else if (running) {
                                setPhase(world.activeUnit, (byte) 2);
                                nextState = 48;
                                selectedIndex = -1;
                                if (currentLevel == 39) {
                                    GameMidlet game = this.game;
                                    if (!GameMidlet.dialog.isEnabled(4)) {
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
                            if (running) {
                                setPhase(i, (byte) 2);
                                // Turns j to face i: direction 1 gives 3, and 3 gives (5 & 3) = 1.
                                world.actors[j].direction = (byte) (world.actors[i].direction + 2 & 3);
                                if (world.actors[j].phase == 2 || world.actors[j].phase == 3) {
                                    setPhase(j, (byte) 2);
                                }
                            }
                        }
                    }
                }
            } else {
                // Effect sources that do not match keys stop here, before the tile latch and the
                // targeting checks.
                if (world.actors[j].sprite == 117 || world.actors[j].sprite == 214 || world.actors[j].sprite == 215 || world.actors[j].sprite == 216 || world.actors[j].sprite == 218) {
                    return;
                }
            }
            // Marks the tile as touched this frame, for updateTargetStates to resolve.
            if (world.actors[j].tileIndex.state == 2)
            {
                world.actors[j].tileIndex.state = 5;
            }
        }
        // This runs whether or not the keys matched. It hits only the type 11 actor latched in
        // scrollOffset by the earlier click.
        if (world.actors[i].sprite == 0 && world.actors[j].type == 11 && scrollOffset == j) {
            applyDamage(j);
            return;
        }
        // Type 6 sources act only on type 2 actors, and type 7 only on type 0. Either way they
        // must be outside phase 2 and not moving.
        if (world.actors[j].type == 6 && world.actors[j].phase != 2 && world.actors[j].moving == 0 && world.actors[i].type == 2)
        {
            if (world.actors[j].sprite == 121)
            {
                // Sprite 121 compares the other actor's key 51 against its own key 50, the reverse
                // of the general case below.
                if (UiDraw.compareKeys(world.actors[i].getKey(51), world.actors[j].getKey(50)) > 0)
                {
                    resolveAttack(j, i);
                }
            } else if (UiDraw.compareKeys(world.actors[j].getKey(51), world.actors[i].getKey(51)) > 0)
            {
                resolveAttack(j, i);
            }
            return;
        }
        if (world.actors[j].type == 7 && world.actors[j].phase != 2 && world.actors[j].moving == 0 && world.actors[i].type == 0)
        {
            if (world.actors[j].sprite == 121)
            {
                if (UiDraw.compareKeys(world.actors[i].getKey(51), world.actors[j].getKey(50)) > 0)
                {
                    resolveAttack(j, i);
                }
            } else if (UiDraw.compareKeys(world.actors[j].getKey(51), world.actors[i].getKey(51)) > 0)
            {
                resolveAttack(j, i);
            }
            return;
        }
        if (world.actors[j].type != 3)
        {
            // A shared team blocks targeting unless the attacker's scriptFlags[3] is set.
            if (world.actors[i].phase == 7 && (world.actors[i].sprite != 0 || GameState.entries[GameState.slotLinks[0]].id != 15) && (world.actors[i].team != world.actors[j].team || (world.actors[i].scriptFlags[3] > 0))) {
                assignTarget(i, j);
            }
            if (world.actors[j].phase == 7 && (world.actors[i].team != world.actors[j].team || (world.actors[j].scriptFlags[3] > 0))) {
                assignTarget(j, i);
            }
        }
    }

    public void assignTarget(int attacker, int target)
    {
        // Targets with maxHealth or health of -1 can never be hit through this path.
        if (world.actors[target].maxHealth != -1 && world.actors[target].health != -1) {
            if (UiDraw.compareKeys(world.actors[attacker].getKey(50), world.actors[target].getKey(51)) > 0) {
                resolveAttack(attacker, target);
                world.actors[attacker].targetActor = target;
                // The active unit keeps an existing lock. Any other target always turns on its
                // attacker.
                if (target != world.activeUnit || world.actors[world.activeUnit].targetActor == -1) {
                    world.actors[target].targetActor = attacker;
                }
            }
        }
    }
}
