/**
 * Per-call behaviour for actors in world.actors, picked by actor type and subState.
 */
public class GameScreen {
    MapLoader world;
    private int counter;
    public byte[] buffer;
    public int shakeOffset;
    private static String[] labels;
    /**
     * ownBox, optionIds and box are scratch boxes read as {left, top, width, height}. Each call
     * overwrites them.
     */
    private int[] ownBox;
    private int[] optionIds;
    private int[] box;
    private int counter2;
    private boolean clickLock;
    /**
     * Indexed by entry nodeId. True while a unit's pathIndex points at that node.
     */
    private boolean[] occupied;
    public boolean confirmPending;

    private void applyMoveStep(int unit) {
        if(world.actors[unit].type == 7) {
            // This is checked before the step 1 move, so an actor at step 3 or later has pending
            // cleared and its delay reset in the same call.
            if(world.actors[unit].step >= 3) {
                world.actors[unit].pending = false;
                world.actors[unit].delay = world.actors[unit].maxDelay;
            }

            if(world.actors[unit].step == 1 && world.actors[unit].pending) {
                this.box = world.actors[unit].getBounds(51);
                switch(world.actors[unit].facing) {
                    case 0:
                        // The move is the smaller of a quarter of range and the clear distance.
                        // Example: range 64 gives 16, and a clip of 10 moves the unit 10. Facing 0
                        // is up, 1 right, 2 down, 3 left.
                        world.actors[unit].y = Math.max(world.actors[unit].y - (world.actors[unit].range >> 2), world.actors[unit].y - world.clipDistance(unit, this.box, 0, world.actors[unit].range >> 2, 0));
                        break;
                    case 1:
                        world.actors[unit].x = Math.min(world.actors[unit].x + (world.actors[unit].range >> 2), world.actors[unit].x + world.clipDistance(unit, this.box, 1, world.actors[unit].range >> 2, 0));
                        break;
                    case 2:
                        world.actors[unit].y = Math.min(world.actors[unit].y + (world.actors[unit].range >> 2), world.actors[unit].y + world.clipDistance(unit, this.box, 2, world.actors[unit].range >> 2, 0));
                        break;
                    case 3:
                        world.actors[unit].x = Math.max(world.actors[unit].x - (world.actors[unit].range >> 2), world.actors[unit].x - world.clipDistance(unit, this.box, 3, world.actors[unit].range >> 2, 0));
                }
            }
        } else {
            this.setMarker(unit);
        }

    }

    private void moveCursor(int unit) {
        // Targeting runs first. The spawn roll happens on every call for type 7 with special 5.
        this.setMarker(unit);
        if(world.actors[unit].type == 7 && world.actors[unit].special == 5) {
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
            if(!world.actors[unit].arrived) {
                this.canMove(unit, world.actors[unit].homeX, world.actors[unit].homeY, world.actors[unit].size);
                return;
            }

            world.actors[unit].returning = false;
        }

        this.findTarget(unit);
        if(world.actors[unit].target > -1) {
            if(world.actors[unit].delay == 0) {
                // Types 7 and 24 count as handled, so they never give up the chase here. Types 2
                // and 3 fire when the target lies within range on both axes (a square, not a
                // circle).
                if(world.actors[unit].type != 3 && world.actors[unit].type != 2) {
                    if(world.actors[unit].type == 7 || world.actors[unit].type == 24) {
                        handled = true;
                    }
                } else if(Math.abs(world.actors[world.actors[unit].target].x - world.actors[unit].x) <= world.actors[unit].range && Math.abs(world.actors[world.actors[unit].target].y - world.actors[unit].y) <= world.actors[unit].range) {
                    this.setPhase(unit, (byte)7);
                    handled = true;
                }

                // Give up the chase when the target is unreachable or too far from home
                if(!handled && (!this.canMove(unit, world.actors[world.actors[unit].target].x, world.actors[world.actors[unit].target].y, world.actors[unit].size) || world.actors[unit].x - world.actors[unit].homeX > world.actors[unit].reach << 1 || world.actors[unit].homeX - world.actors[unit].x > world.actors[unit].reach << 1 || world.actors[unit].y - world.actors[unit].homeY > world.actors[unit].reach << 1 || world.actors[unit].homeY - world.actors[unit].y > world.actors[unit].reach << 1)) {
                    world.actors[unit].lastTarget = world.actors[unit].target;
                    world.actors[unit].target = -1;
                    world.actors[unit].returning = true;
                }
            } else if(world.actors[unit].type != 24) {
                this.steerTowardTarget(unit);
            }
        } else {
            this.clearTarget(unit);
        }

    }

    private void trimKeys(int unit) {
        if(world.actors[unit].subState == 0) {
            world.actors[unit].targetX = world.actors[world.activeIndex].x;
            world.actors[unit].targetY = world.actors[world.activeIndex].y;
            // The step is scaled so |stepX| + |stepY| is about 2 * size. Example: dx 30, dy -10,
            // size 4 gives stepY 30*8/40 = 6 and stepX -10*8/40 = -2. stepX comes from dy and is
            // added to y, and stepY comes from dx and is added to x. Max(1, ...) prevents a divide
            // by zero when the unit sits on its target. 2 * size must fit in a byte.
            world.actors[unit].stepX = (byte)((world.actors[unit].targetY - world.actors[unit].y) * (world.actors[unit].size << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].x) + Math.abs(world.actors[unit].targetY - world.actors[unit].y)));
            world.actors[unit].stepY = (byte)((world.actors[unit].targetX - world.actors[unit].x) * (world.actors[unit].size << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].x) + Math.abs(world.actors[unit].targetY - world.actors[unit].y)));
            world.actors[unit].subState++;
        } else if(world.actors[unit].subState == 1) {
            world.actors[unit].y += world.actors[unit].stepX;
            world.actors[unit].x += world.actors[unit].stepY;
            // Stop once it leaves the 176x208 visible area
            if(world.actors[unit].x - (world.emptyNode.left + this.shakeOffset) < 0 || world.actors[unit].x - (world.emptyNode.left + this.shakeOffset) > 176 || world.actors[unit].y - (world.emptyNode.top + this.shakeOffset) > 208) {
                this.setPhase(unit, (byte)0);
            }
        }

    }

    private void updateCollision(int unit) {
        boolean blocked = false;
        if(world.actors[unit].type == 3) {
            switch(world.actors[unit].facing) {
                case 0:
                    // Each probe tests one pixel beyond the unit's edge in its facing direction.
                    blocked = !this.canMove(unit, world.actors[unit].x, world.actors[unit].y - world.actors[unit].size - 1, world.actors[unit].size);
                    break;
                case 1:
                    blocked = !this.canMove(unit, world.actors[unit].x + world.actors[unit].size + 1, world.actors[unit].y, world.actors[unit].size);
                    break;
                case 2:
                    blocked = !this.canMove(unit, world.actors[unit].x, world.actors[unit].y + world.actors[unit].size + 1, world.actors[unit].size);
                    break;
                case 3:
                    blocked = !this.canMove(unit, world.actors[unit].x - world.actors[unit].size - 1, world.actors[unit].y, world.actors[unit].size);
            }

            if(world.actors[unit].moveMode == 2) {
                // Fall speed grows by 6 per call and is taken from hp, so hp drops by 6, then 12,
                // then 18 (36 in total after three calls). Reaching 0 clamps hp and counts as
                // blocked.
                world.actors[unit].fallSpeed += 6;
                world.actors[unit].hp -= world.actors[unit].fallSpeed;
                if(world.actors[unit].hp <= 0) {
                    world.actors[unit].hp = 0;
                    world.actors[unit].fallSpeed = 0;
                    blocked = true;
                }
            }

            if(blocked) {
                // Action 117 is held with setDelay instead of ending. Action 119 spawns 123 at the
                // unit's position before ending.
                if(world.actors[unit].actionId == 117) {
                    this.setDelay(unit);
                } else {
                    if(world.actors[unit].actionId == 119) {
                        this.spawnProjectile(unit, (short)123, world.actors[unit].x, world.actors[unit].y, (byte)1);
                    }

                    this.setPhase(unit, (byte)0);
                }
            }
        }

    }

    public void setMarker(int unit) {
        boolean handled = false;
        if(world.actors[unit].returning) {
            if(!world.actors[unit].arrived) {
                this.canMove(unit, world.actors[unit].homeX, world.actors[unit].homeY, world.actors[unit].size);
                return;
            }

            // Arrival is consumed here, so the next return trip needs a fresh arrival.
            world.actors[unit].arrived = false;
            world.actors[unit].returning = false;
        }

        this.findTarget(unit);
        if(world.actors[unit].target > -1) {
            if(world.actors[unit].delay == 0) {
                if(world.actors[unit].type == 3 || world.actors[unit].type == 2) {
                    // Both boxes are taken before the alignment tests and are reused by the
                    // fallback below.
                    this.ownBox = world.actors[unit].getBounds(51);
                    this.optionIds = world.actors[world.actors[unit].target].getBounds(51);
                    // The target's box spans our x, so only up or down shots are tried. Otherwise,
                    // if it spans our y, only left or right shots are tried.
                    if(this.optionIds[0] + this.optionIds[2] >= world.actors[unit].x && this.optionIds[0] <= world.actors[unit].x) {
                        if(this.optionIds[1] + this.optionIds[3] > world.actors[unit].y - world.actors[unit].range && world.actors[world.actors[unit].target].y <= world.actors[unit].y) {
                            // The probe length is range minus the part of range already inside our
                            // own box above the centre. Example: range 60, y 100, box top 90 gives
                            // a 50 probe from the top edge. The target is in reach when the clear
                            // distance reaches the target's bottom edge.
                            if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].y - this.ownBox[1]), 1) <= this.optionIds[1] + this.optionIds[3]) {
                                // A unit with range over 48 fires at a target within 48 only when
                                // canMove away from the target fails.
                                if(world.actors[unit].range > 48 && world.actors[unit].y - world.actors[world.actors[unit].target].y <= 48) {
                                    if(!this.canMove(unit, world.actors[unit].x, world.actors[unit].y + world.actors[unit].size, world.actors[unit].size)) {
                                        world.actors[unit].facing = 0;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                } else {
                                    world.actors[unit].facing = 0;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            }
                        } else if(this.optionIds[1] < world.actors[unit].y + world.actors[unit].range && world.actors[world.actors[unit].target].y >= world.actors[unit].y && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].y), 1) >= this.optionIds[1]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].target].y - world.actors[unit].y <= 48) {
                                if(!this.canMove(unit, world.actors[unit].x, world.actors[unit].y - world.actors[unit].size, world.actors[unit].size)) {
                                    world.actors[unit].facing = 2;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else {
                                world.actors[unit].facing = 2;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }
                        }
                    } else if(this.optionIds[1] + this.optionIds[3] >= world.actors[unit].y && this.optionIds[1] <= world.actors[unit].y) {
                        if(this.optionIds[0] + this.optionIds[2] > world.actors[unit].x - world.actors[unit].range && world.actors[world.actors[unit].target].x <= world.actors[unit].x) {
                            if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].x - this.ownBox[0]), 1) <= this.optionIds[0] + this.optionIds[2]) {
                                if(world.actors[unit].range > 48 && world.actors[unit].x - world.actors[world.actors[unit].target].x <= 48) {
                                    if(!this.canMove(unit, world.actors[unit].x + world.actors[unit].size, world.actors[unit].y, world.actors[unit].size)) {
                                        world.actors[unit].facing = 3;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                } else {
                                    world.actors[unit].facing = 3;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            }
                        } else if(this.optionIds[0] < world.actors[unit].x + world.actors[unit].range && world.actors[world.actors[unit].target].x >= world.actors[unit].x && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].x), 1) >= this.optionIds[0]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].target].x - world.actors[unit].x <= 48) {
                                if(!this.canMove(unit, world.actors[unit].x - world.actors[unit].size, world.actors[unit].y, world.actors[unit].size)) {
                                    world.actors[unit].facing = 1;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else {
                                world.actors[unit].facing = 1;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }
                        }
                    }

                    if(!handled) {
                        // Fallback used only once the unit has arrived. If the boxes sit side by
                        // side, try left or right. Otherwise try up or down, using inclusive
                        // bounds. If nothing fires, drop the target and head home.
                        if(world.actors[unit].arrived) {
                            if(this.optionIds[0] + this.optionIds[2] <= this.ownBox[0] || this.optionIds[0] >= this.ownBox[0] + this.ownBox[2]) {
                                if(this.optionIds[1] + this.optionIds[3] > this.ownBox[1] && this.optionIds[1] < this.ownBox[1] + this.ownBox[3]) {
                                    if(this.optionIds[0] + this.optionIds[2] >= world.actors[unit].x - world.actors[unit].range && world.actors[world.actors[unit].target].x <= world.actors[unit].x) {
                                        if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].x - this.ownBox[0]), 1) <= this.optionIds[0] + this.optionIds[2]) {
                                            world.actors[unit].facing = 3;
                                            this.setPhase(unit, (byte)7);
                                            handled = true;
                                        }
                                    } else if(this.optionIds[0] < world.actors[unit].x + world.actors[unit].range && world.actors[world.actors[unit].target].x >= world.actors[unit].x && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].x), 1) >= this.optionIds[0]) {
                                        world.actors[unit].facing = 1;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                }
                            } else if(this.optionIds[1] + this.optionIds[3] >= world.actors[unit].y - world.actors[unit].range && world.actors[world.actors[unit].target].y <= world.actors[unit].y) {
                                if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].y - this.ownBox[1]), 1) <= this.optionIds[1] + this.optionIds[3]) {
                                    world.actors[unit].facing = 0;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else if(this.optionIds[1] <= world.actors[unit].y + world.actors[unit].range && world.actors[world.actors[unit].target].y >= world.actors[unit].y && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].y), 1) >= this.optionIds[1]) {
                                world.actors[unit].facing = 2;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }

                            if(!handled) {
                                world.actors[unit].lastTarget = world.actors[unit].target;
                                world.actors[unit].target = -1;
                                world.actors[unit].returning = true;
                                this.canMove(unit, world.actors[unit].homeX, world.actors[unit].homeY, world.actors[unit].size);
                            }
                        } else if(world.actors[unit].x - world.actors[unit].homeX > world.actors[unit].reach << 1 || world.actors[unit].homeX - world.actors[unit].x > world.actors[unit].reach << 1 || world.actors[unit].y - world.actors[unit].homeY > world.actors[unit].reach << 1 || world.actors[unit].homeY - world.actors[unit].y > world.actors[unit].reach << 1) {
                            world.actors[unit].lastTarget = world.actors[unit].target;
                            world.actors[unit].target = -1;
                            world.actors[unit].returning = true;
                            this.canMove(unit, world.actors[unit].homeX, world.actors[unit].homeY, world.actors[unit].size);
                        } else {
                            this.canMove(unit, world.actors[world.actors[unit].target].x, world.actors[world.actors[unit].target].y, world.actors[unit].size);
                        }
                    }
                }
            } else {
                this.steerTowardTarget(unit);
            }
        } else {
            this.clearTarget(unit);
        }

    }

    public void steerTowardTarget(int unit) {
        if(world.actors[unit].type == 2 || world.actors[unit].type == 3) {
            if(world.actors[unit].target == -1) {
                return;
            }

            // Type 2 is set to phase 3 on every call that has a target, before moving.
            if(world.actors[unit].type == 2) {
                this.setPhase(unit, (byte)3);
            }

            // The unit moves one size step along the axis with the larger gap, and the step leads
            // away from the target (x > target x steps to x + size). It takes a second step on the
            // other axis only if that step succeeded and the unit already faces away from the
            // target. Equal gaps take the vertical branch.
            if(Math.abs(world.actors[unit].x - world.actors[world.actors[unit].target].x) > Math.abs(world.actors[unit].y - world.actors[world.actors[unit].target].y)) {
                if(world.actors[unit].x > world.actors[world.actors[unit].target].x) {
                    if(this.canMove(unit, world.actors[unit].x + world.actors[unit].size, world.actors[unit].y, world.actors[unit].size)) {
                        if(world.actors[unit].y > world.actors[world.actors[unit].target].y) {
                            if(world.actors[unit].facing == 2) {
                                this.canMove(unit, world.actors[unit].x, world.actors[unit].y + world.actors[unit].size, world.actors[unit].size);
                            }
                        } else if(world.actors[unit].facing == 0) {
                            this.canMove(unit, world.actors[unit].x, world.actors[unit].y - world.actors[unit].size, world.actors[unit].size);
                        }
                    }
                } else if(this.canMove(unit, world.actors[unit].x - world.actors[unit].size, world.actors[unit].y, world.actors[unit].size)) {
                    if(world.actors[unit].y > world.actors[world.actors[unit].target].y) {
                        if(world.actors[unit].facing == 2) {
                            this.canMove(unit, world.actors[unit].x, world.actors[unit].y + world.actors[unit].size, world.actors[unit].size);
                        }
                    } else if(world.actors[unit].facing == 0) {
                        this.canMove(unit, world.actors[unit].x, world.actors[unit].y - world.actors[unit].size, world.actors[unit].size);
                    }
                }
            } else if(world.actors[unit].y > world.actors[world.actors[unit].target].y) {
                if(this.canMove(unit, world.actors[unit].x, world.actors[unit].y + world.actors[unit].size, world.actors[unit].size)) {
                    if(world.actors[unit].x > world.actors[world.actors[unit].target].x) {
                        if(world.actors[unit].facing == 1) {
                            this.canMove(unit, world.actors[unit].x + world.actors[unit].size, world.actors[unit].y, world.actors[unit].size);
                        }
                    } else if(world.actors[unit].facing == 3) {
                        this.canMove(unit, world.actors[unit].x - world.actors[unit].size, world.actors[unit].y, world.actors[unit].size);
                    }
                }
            } else if(this.canMove(unit, world.actors[unit].x, world.actors[unit].y - world.actors[unit].size, world.actors[unit].size)) {
                if(world.actors[unit].x > world.actors[world.actors[unit].target].x) {
                    if(world.actors[unit].facing == 1) {
                        this.canMove(unit, world.actors[unit].x + world.actors[unit].size, world.actors[unit].y, world.actors[unit].size);
                    }
                } else if(world.actors[unit].facing == 3) {
                    this.canMove(unit, world.actors[unit].x - world.actors[unit].size, world.actors[unit].y, world.actors[unit].size);
                }
            }

        }
    }

    private void applyDamage(int unit) {
        if(world.actors[world.activeIndex].actionId != 0) {
            return;
        }

        // Only while the active actor has actionId 0 and is type 10 with clickLock set.
        if(world.actors[world.activeIndex].type == 10 && this.clickLock) {
            int off = 4;
            boolean enemy = false;
            // Low three bits 4 to 7 count as enemy, which is half of the 8 values.
            if((world.actors[world.activeIndex].random & 7) > 3) {
                enemy = true;
            }

            // canMove is run on the unit toward a point 4 further along the active actor's facing.
            // The active actor is then placed against the unit's box.
            switch(world.actors[world.activeIndex].facing) {
                case 0:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].x, world.actors[unit].y - off, off);
                        world.actors[world.activeIndex].y = world.actors[unit].y + (world.actors[world.activeIndex].bounds[3] >> 1);
                    }
                    break;
                case 1:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].x + off, world.actors[unit].y, off);
                        world.actors[world.activeIndex].x = world.actors[unit].x - (world.actors[unit].bounds[2] >> 1) - (world.actors[world.activeIndex].bounds[2] >> 1);
                    }
                    break;
                case 2:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].x, world.actors[unit].y + off, off);
                        world.actors[world.activeIndex].y = world.actors[unit].y - world.actors[unit].bounds[3] - (world.actors[world.activeIndex].bounds[3] >> 1);
                    }
                    break;
                case 3:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].x - off, world.actors[unit].y, off);
                        world.actors[world.activeIndex].x = world.actors[unit].x + (world.actors[unit].bounds[2] >> 1) + (world.actors[world.activeIndex].bounds[2] >> 1);
                    }
            }
        }

    }

    private void updateMoveState(int unit) {
        // Each state waits for delay to reach 0 before it advances.
        if(world.actors[unit].delay > 0) {
            return;
        }

        if(world.actors[unit].subState == 0) {
            // Only type 2 leaves state 0 here.
            if(world.actors[unit].type == 2) {
                world.actors[unit].delay = world.actors[unit].maxDelay;
                world.actors[unit].subState = 1;
            }
        } else if(world.actors[unit].subState == 1) {
            if(world.actors[unit].returning) {
                // Scans from the last slot down and uses the highest-index entry whose nodeId is 0
                // to 5 and free.
                for(int tile = world.slotCount - 1; tile >= 0; --tile) {
                    if(world.entries[tile].nodeId >= 0 && world.entries[tile].nodeId <= 5 && !this.occupied[world.entries[tile].nodeId]) {
                        this.spawnProjectile(unit, (short)130, world.entries[tile].nodeX, world.entries[tile].nodeY, (byte)1);
                        break;
                    }
                }

                world.actors[unit].returning = false;
            } else {
                this.chooseFacing(unit);
            }

            // The cast wraps restTime values above 127.
            world.actors[unit].delay = (byte)world.actors[unit].restTime;
            world.actors[unit].subState = 2;
        } else if(world.actors[unit].subState == 2) {
            world.actors[unit].delay = world.actors[unit].maxDelay;
            world.actors[unit].subState = 3;
        } else if(world.actors[unit].subState == 3) {
            this.setPhase(unit, (byte)19);
            world.actors[unit].subState = 4;
        } else if(world.actors[unit].subState == 4) {
            // Only type 11 leaves state 4. For action 130, each pass flips flipState and sets
            // flipPending to its old value.
            if(world.actors[unit].type == 11) {
                world.actors[unit].delay = world.actors[unit].maxDelay;
                world.actors[unit].subState = 5;
                if(world.actors[unit].actionId == 130) {
                    if(world.actors[unit].flipState) {
                        world.actors[unit].flipState = false;
                        world.actors[unit].flipPending = true;
                    } else {
                        world.actors[unit].flipState = true;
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
                this.occupied[world.entries[world.actors[unit].pathIndex].nodeId] = false;
            }

            this.occupied[world.entries[slot].nodeId] = true;
            world.actors[unit].pathIndex = (short)slot;
            world.actors[unit].x = world.entries[slot].nodeX;
            world.actors[unit].y = world.entries[slot].nodeY;
            this.setPhase(unit, (byte)18);
            world.actors[unit].subState = 0;
        }

    }

    /**
     * Faces the active actor along the larger gap. Equal gaps face sideways, and a zero offset
     * faces 1.
     */
    private void chooseFacing(int unit) {
        int dx = world.actors[world.activeIndex].x - world.actors[unit].x;
        int dy = world.actors[world.activeIndex].y - world.actors[unit].y;
        if(Math.abs(dx) < Math.abs(dy)) {
            if(dy < 0) {
                world.actors[unit].facing = 0;
            } else {
                world.actors[unit].facing = 2;
            }
        } else if(dx < 0) {
            world.actors[unit].facing = 3;
        } else {
            world.actors[unit].facing = 1;
        }

        // Action 130 spawns two 120s, one at each side edge of its box, one pixel below its
        // centre.
        if(world.actors[unit].actionId == 130) {
            this.setPhase(unit, (byte)5);
            this.spawnProjectile(unit, (short)120, world.actors[unit].bounds[0], world.actors[unit].y + 1, (byte)1);
            this.spawnProjectile(unit, (short)120, world.actors[unit].bounds[0] + world.actors[unit].bounds[2], world.actors[unit].y + 1, (byte)1);
        }

    }
}
