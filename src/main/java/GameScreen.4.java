/**
 * Per-call behaviour for actors in world.actors, picked by actor type and subState.
 */
public class GameScreen {

    private void applyMoveStep(int unit) {
        if(world.actors[unit].state == 7) {
            // This is checked before the step 1 move, so an actor at step 3 or later has pending
            // cleared and its delay reset in the same call.
            if(world.actors[unit].frame >= 3) {
                world.actors[unit].hasPlayed = false;
                world.actors[unit].pauseTimer = world.actors[unit].layer;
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
            this.setMarker(unit);
        }

    }

    private void moveCursor(int unit) {
        // Targeting runs first. The spawn roll happens on every call for type 7 with special 5.
        this.setMarker(unit);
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
            if(!world.actors[unit].moved) {
                this.canMove(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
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
                if(!handled && (!this.canMove(unit, world.actors[world.actors[unit].savedRef].posX, world.actors[world.actors[unit].savedRef].posY, world.actors[unit].speedLevel) || world.actors[unit].posX - world.actors[unit].startX > world.actors[unit].reach << 1 || world.actors[unit].startX - world.actors[unit].posX > world.actors[unit].reach << 1 || world.actors[unit].posY - world.actors[unit].startY > world.actors[unit].reach << 1 || world.actors[unit].startY - world.actors[unit].posY > world.actors[unit].reach << 1)) {
                    world.actors[unit].savedAnim = world.actors[unit].savedRef;
                    world.actors[unit].savedRef = -1;
                    world.actors[unit].returning = true;
                }
            } else if(world.actors[unit].state != 24) {
                this.steerTowardTarget(unit);
            }
        } else {
            this.updateUnit(unit);
        }

    }

    private void trimKeys(int unit) {
        if(world.actors[unit].subState == 0) {
            world.actors[unit].targetX = world.actors[world.activeIndex].posX;
            world.actors[unit].targetY = world.actors[world.activeIndex].posY;
            // The step is scaled so |stepX| + |stepY| is about 2 * size. Example: dx 30, dy -10,
            // size 4 gives stepY 30*8/40 = 6 and stepX -10*8/40 = -2. stepX comes from dy and is
            // added to y, and stepY comes from dx and is added to x. Max(1, ...) prevents a divide
            // by zero when the unit sits on its target. 2 * size must fit in a byte.
            world.actors[unit].stepX = (byte)((world.actors[unit].targetY - world.actors[unit].posY) * (world.actors[unit].speedLevel << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].posX) + Math.abs(world.actors[unit].targetY - world.actors[unit].posY)));
            world.actors[unit].stepY = (byte)((world.actors[unit].targetX - world.actors[unit].posX) * (world.actors[unit].speedLevel << 1) / Math.max(1, Math.abs(world.actors[unit].targetX - world.actors[unit].posX) + Math.abs(world.actors[unit].targetY - world.actors[unit].posY)));
            world.actors[unit].subState++;
        } else if(world.actors[unit].subState == 1) {
            world.actors[unit].posY += world.actors[unit].stepX;
            world.actors[unit].posX += world.actors[unit].stepY;
            // Stop once it leaves the 176x208 visible area
            if(world.actors[unit].posX - (world.emptyNode.x + this.shakeOffset) < 0 || world.actors[unit].posX - (world.emptyNode.x + this.shakeOffset) > 176 || world.actors[unit].posY - (world.emptyNode.y + this.shakeOffset) > 208) {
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
                    blocked = !this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel - 1, world.actors[unit].speedLevel);
                    break;
                case 1:
                    blocked = !this.canMove(unit, world.actors[unit].posX + world.actors[unit].speedLevel + 1, world.actors[unit].posY, world.actors[unit].speedLevel);
                    break;
                case 2:
                    blocked = !this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel + 1, world.actors[unit].speedLevel);
                    break;
                case 3:
                    blocked = !this.canMove(unit, world.actors[unit].posX - world.actors[unit].speedLevel - 1, world.actors[unit].posY, world.actors[unit].speedLevel);
            }

            if(world.actors[unit].moveMode == 2) {
                // Fall speed grows by 6 per call and is taken from hp, so hp drops by 6, then 12,
                // then 18 (36 in total after three calls). Reaching 0 clamps hp and counts as
                // blocked.
                world.actors[unit].fallSpeed += 6;
                world.actors[unit].savedFrame -= world.actors[unit].fallSpeed;
                if(world.actors[unit].savedFrame <= 0) {
                    world.actors[unit].savedFrame = 0;
                    world.actors[unit].fallSpeed = 0;
                    blocked = true;
                }
            }

            if(blocked) {
                // Action 117 is held with setDelay instead of ending. Action 119 spawns 123 at the
                // unit's position before ending.
                if(world.actors[unit].spriteId == 117) {
                    this.setDelay(unit);
                } else {
                    if(world.actors[unit].spriteId == 119) {
                        this.spawnProjectile(unit, (short)123, world.actors[unit].posX, world.actors[unit].posY, (byte)1);
                    }

                    this.setPhase(unit, (byte)0);
                }
            }
        }

    }

    public void setMarker(int unit) {
        boolean handled = false;
        if(world.actors[unit].returning) {
            if(!world.actors[unit].moved) {
                this.canMove(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                return;
            }

            // Arrival is consumed here, so the next return trip needs a fresh arrival.
            world.actors[unit].moved = false;
            world.actors[unit].returning = false;
        }

        this.findTarget(unit);
        if(world.actors[unit].savedRef > -1) {
            if(world.actors[unit].pauseTimer == 0) {
                if(world.actors[unit].state == 3 || world.actors[unit].state == 2) {
                    // Both boxes are taken before the alignment tests and are reused by the
                    // fallback below.
                    this.ownBox = world.actors[unit].getHitBox(51);
                    this.optionIds = world.actors[world.actors[unit].savedRef].getHitBox(51);
                    // The target's box spans our x, so only up or down shots are tried. Otherwise,
                    // if it spans our y, only left or right shots are tried.
                    if(this.optionIds[0] + this.optionIds[2] >= world.actors[unit].posX && this.optionIds[0] <= world.actors[unit].posX) {
                        if(this.optionIds[1] + this.optionIds[3] > world.actors[unit].posY - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY <= world.actors[unit].posY) {
                            // The probe length is range minus the part of range already inside our
                            // own box above the centre. Example: range 60, y 100, box top 90 gives
                            // a 50 probe from the top edge. The target is in reach when the clear
                            // distance reaches the target's bottom edge.
                            if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].posY - this.ownBox[1]), 1) <= this.optionIds[1] + this.optionIds[3]) {
                                // A unit with range over 48 fires at a target within 48 only when
                                // canMove away from the target fails.
                                if(world.actors[unit].range > 48 && world.actors[unit].posY - world.actors[world.actors[unit].savedRef].posY <= 48) {
                                    if(!this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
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
                        } else if(this.optionIds[1] < world.actors[unit].posY + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY >= world.actors[unit].posY && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].posY), 1) >= this.optionIds[1]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].savedRef].posY - world.actors[unit].posY <= 48) {
                                if(!this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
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
                    } else if(this.optionIds[1] + this.optionIds[3] >= world.actors[unit].posY && this.optionIds[1] <= world.actors[unit].posY) {
                        if(this.optionIds[0] + this.optionIds[2] > world.actors[unit].posX - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX <= world.actors[unit].posX) {
                            if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].posX - this.ownBox[0]), 1) <= this.optionIds[0] + this.optionIds[2]) {
                                if(world.actors[unit].range > 48 && world.actors[unit].posX - world.actors[world.actors[unit].savedRef].posX <= 48) {
                                    if(!this.canMove(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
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
                        } else if(this.optionIds[0] < world.actors[unit].posX + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX >= world.actors[unit].posX && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].posX), 1) >= this.optionIds[0]) {
                            if(world.actors[unit].range > 48 && world.actors[world.actors[unit].savedRef].posX - world.actors[unit].posX <= 48) {
                                if(!this.canMove(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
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
                        if(world.actors[unit].moved) {
                            if(this.optionIds[0] + this.optionIds[2] <= this.ownBox[0] || this.optionIds[0] >= this.ownBox[0] + this.ownBox[2]) {
                                if(this.optionIds[1] + this.optionIds[3] > this.ownBox[1] && this.optionIds[1] < this.ownBox[1] + this.ownBox[3]) {
                                    if(this.optionIds[0] + this.optionIds[2] >= world.actors[unit].posX - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX <= world.actors[unit].posX) {
                                        if(this.ownBox[0] - world.clipDistance(unit, this.ownBox, 3, world.actors[unit].range - (world.actors[unit].posX - this.ownBox[0]), 1) <= this.optionIds[0] + this.optionIds[2]) {
                                            world.actors[unit].direction = 3;
                                            this.setPhase(unit, (byte)7);
                                            handled = true;
                                        }
                                    } else if(this.optionIds[0] < world.actors[unit].posX + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posX >= world.actors[unit].posX && this.ownBox[0] + this.ownBox[2] + world.clipDistance(unit, this.ownBox, 1, world.actors[unit].range - (this.ownBox[0] + this.ownBox[2] - world.actors[unit].posX), 1) >= this.optionIds[0]) {
                                        world.actors[unit].direction = 1;
                                        this.setPhase(unit, (byte)7);
                                        handled = true;
                                    }
                                }
                            } else if(this.optionIds[1] + this.optionIds[3] >= world.actors[unit].posY - world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY <= world.actors[unit].posY) {
                                if(this.ownBox[1] - world.clipDistance(unit, this.ownBox, 0, world.actors[unit].range - (world.actors[unit].posY - this.ownBox[1]), 1) <= this.optionIds[1] + this.optionIds[3]) {
                                    world.actors[unit].direction = 0;
                                    this.setPhase(unit, (byte)7);
                                    handled = true;
                                }
                            } else if(this.optionIds[1] <= world.actors[unit].posY + world.actors[unit].range && world.actors[world.actors[unit].savedRef].posY >= world.actors[unit].posY && this.ownBox[1] + this.ownBox[3] + world.clipDistance(unit, this.ownBox, 2, world.actors[unit].range - (this.ownBox[1] + this.ownBox[3] - world.actors[unit].posY), 1) >= this.optionIds[1]) {
                                world.actors[unit].direction = 2;
                                this.setPhase(unit, (byte)7);
                                handled = true;
                            }

                            if(!handled) {
                                world.actors[unit].savedAnim = world.actors[unit].savedRef;
                                world.actors[unit].savedRef = -1;
                                world.actors[unit].returning = true;
                                this.canMove(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                            }
                        } else if(world.actors[unit].posX - world.actors[unit].startX > world.actors[unit].reach << 1 || world.actors[unit].startX - world.actors[unit].posX > world.actors[unit].reach << 1 || world.actors[unit].posY - world.actors[unit].startY > world.actors[unit].reach << 1 || world.actors[unit].startY - world.actors[unit].posY > world.actors[unit].reach << 1) {
                            world.actors[unit].savedAnim = world.actors[unit].savedRef;
                            world.actors[unit].savedRef = -1;
                            world.actors[unit].returning = true;
                            this.canMove(unit, world.actors[unit].startX, world.actors[unit].startY, world.actors[unit].speedLevel);
                        } else {
                            this.canMove(unit, world.actors[world.actors[unit].savedRef].posX, world.actors[world.actors[unit].savedRef].posY, world.actors[unit].speedLevel);
                        }
                    }
                }
            } else {
                this.steerTowardTarget(unit);
            }
        } else {
            this.updateUnit(unit);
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
                    if(this.canMove(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                        if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                            if(world.actors[unit].direction == 2) {
                                this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                            }
                        } else if(world.actors[unit].direction == 0) {
                            this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                        }
                    }
                } else if(this.canMove(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel)) {
                    if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                        if(world.actors[unit].direction == 2) {
                            this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                        }
                    } else if(world.actors[unit].direction == 0) {
                        this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel);
                    }
                }
            } else if(world.actors[unit].posY > world.actors[world.actors[unit].savedRef].posY) {
                if(this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                    if(world.actors[unit].posX > world.actors[world.actors[unit].savedRef].posX) {
                        if(world.actors[unit].direction == 1) {
                            this.canMove(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                        }
                    } else if(world.actors[unit].direction == 3) {
                        this.canMove(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                    }
                }
            } else if(this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - world.actors[unit].speedLevel, world.actors[unit].speedLevel)) {
                if(world.actors[unit].posX > world.actors[world.actors[unit].savedRef].posX) {
                    if(world.actors[unit].direction == 1) {
                        this.canMove(unit, world.actors[unit].posX + world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
                    }
                } else if(world.actors[unit].direction == 3) {
                    this.canMove(unit, world.actors[unit].posX - world.actors[unit].speedLevel, world.actors[unit].posY, world.actors[unit].speedLevel);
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

            // canMove is run on the unit toward a point 4 further along the active actor's facing.
            // The active actor is then placed against the unit's box.
            switch(world.actors[world.activeIndex].direction) {
                case 0:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY - off, off);
                        world.actors[world.activeIndex].posY = world.actors[unit].posY + (world.actors[world.activeIndex].hitBox[3] >> 1);
                    }
                    break;
                case 1:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].posX + off, world.actors[unit].posY, off);
                        world.actors[world.activeIndex].posX = world.actors[unit].posX - (world.actors[unit].hitBox[2] >> 1) - (world.actors[world.activeIndex].hitBox[2] >> 1);
                    }
                    break;
                case 2:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].posX, world.actors[unit].posY + off, off);
                        world.actors[world.activeIndex].posY = world.actors[unit].posY - world.actors[unit].hitBox[3] - (world.actors[world.activeIndex].hitBox[3] >> 1);
                    }
                    break;
                case 3:
                    if(this.clickLock && enemy) {
                        this.canMove(unit, world.actors[unit].posX - off, world.actors[unit].posY, off);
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
                world.actors[unit].pauseTimer = world.actors[unit].layer;
                world.actors[unit].subState = 1;
            }
        } else if(world.actors[unit].subState == 1) {
            if(world.actors[unit].returning) {
                // Scans from the last slot down and uses the highest-index entry whose nodeId is 0
                // to 5 and free.
                for(int tile = world.slotCount - 1; tile >= 0; --tile) {
                    if(world.entries[tile].nodeId >= 0 && world.entries[tile].nodeId <= 5 && !this.occupied[world.entries[tile].nodeId]) {
                        this.spawnProjectile(unit, (short)130, world.entries[tile].originX, world.entries[tile].originY, (byte)1);
                        break;
                    }
                }

                world.actors[unit].returning = false;
            } else {
                this.chooseFacing(unit);
            }

            // The cast wraps restTime values above 127.
            world.actors[unit].pauseTimer = (byte)world.actors[unit].restTime;
            world.actors[unit].subState = 2;
        } else if(world.actors[unit].subState == 2) {
            world.actors[unit].pauseTimer = world.actors[unit].layer;
            world.actors[unit].subState = 3;
        } else if(world.actors[unit].subState == 3) {
            this.setPhase(unit, (byte)19);
            world.actors[unit].subState = 4;
        } else if(world.actors[unit].subState == 4) {
            // Only type 11 leaves state 4. For action 130, each pass flips flipState and sets
            // flipPending to its old value.
            if(world.actors[unit].state == 11) {
                world.actors[unit].pauseTimer = world.actors[unit].layer;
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
                this.occupied[world.entries[world.actors[unit].pathIndex].nodeId] = false;
            }

            this.occupied[world.entries[slot].nodeId] = true;
            world.actors[unit].pathIndex = (short)slot;
            world.actors[unit].posX = world.entries[slot].originX;
            world.actors[unit].posY = world.entries[slot].originY;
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
}
