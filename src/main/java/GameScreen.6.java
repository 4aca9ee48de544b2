/**
 * Resolves combat between units, moves them around the map and handles their overlap and counters.
 */
public class GameScreen {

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
	        boolean applyRecoil = false;

	        // -----------------------------------------------------------------
	        // 1. HIT CHECK
	        // -----------------------------------------------------------------
	        if (isRangedAttack) {
	            // Ranged attacks cannot be dodged; they bypass the dodge roll logic.
	            if (world.actors[targetIndex].flashFlag > 0 || world.actors[targetIndex].invulnerable
	                                    || (world.actors[targetIndex].zBuffer[12] > 0) || (world.actors[targetIndex].zBuffer[13] > 0)) {
	                // A target still on its action timer ignores the attack entirely: no text, no
	                // damage and no timer reset.
	                if (world.actors[targetIndex].flashFlag != 0) {
	                    return;
	                }
	                // Code 130 is not resisted. It falls through with applyRecoil set, so the
	                // final damage is negated and heals it.
	                if (world.actors[targetIndex].spriteId != 130) {
	                    // backupDelay carries the damage value through the whole method. It is
	                    // zeroed here so the resist text shows 0.
	                    this.backupDelay = 0;
	                    this.addEffect(targetIndex, this.backupDelay, FloatingText.TYPE_RESIST);
	                    // Put the target on its reload time if the attacker is ready
	                    if (world.actors[ownerIndex].ready) {
	                        world.actors[targetIndex].flashFlag = world.actors[targetIndex].reloadTime;
	                    }
	                    return;
	                }
	                applyRecoil = true;
	            }
	            // Ranged damage starts from the attacker's attack value
	            this.backupDelay = world.actors[ownerIndex].extraShort;
	        } else {
	            // Physical attacks check for dodge status
	            if (world.actors[targetIndex].flashFlag > 0 || world.actors[targetIndex].stunned
	                                    || (world.actors[targetIndex].zBuffer[11] > 0) || (world.actors[targetIndex].zBuffer[13] > 0)) {
	                if (world.actors[targetIndex].flashFlag != 0) {
	                    return;
	                }

	                if (world.actors[targetIndex].spriteId != 130) {
	                    this.backupDelay = 0;
	                    this.addEffect(targetIndex, this.backupDelay, FloatingText.TYPE_RESIST);

	                    if (world.actors[ownerIndex].ready) {
	                        world.actors[targetIndex].flashFlag = world.actors[targetIndex].reloadTime;
	                    }
	                    return;
	                }
	                applyRecoil = true;
	            }

	            // -----------------------------------------------------------------
	            // 2. DAMAGE CALCULATION
	            // -----------------------------------------------------------------
	            if (!UnitData.rollHitChance(world.actors[ownerIndex], world.actors[targetIndex])) {
	                // Dodged!
	                this.backupDelay = 0;
	                this.addEffect(targetIndex, this.backupDelay, FloatingText.TYPE_DODGE);

	                if (world.actors[ownerIndex].ready) {
	                    world.actors[targetIndex].flashFlag = world.actors[targetIndex].reloadTime;
	                }
	                return;
	            }
	            // Base damage from attack, defense and both levels
	            this.backupDelay = UnitData.computeScaledValue(world.actors[ownerIndex].extraShort,
	                                    world.actors[ownerIndex].scale, world.actors[targetIndex].tempA, world.actors[targetIndex].scale);
	            // Scale by the attacker's and defender's levels
	            this.backupDelay = UnitData.scaleByDifference(this.backupDelay,
	                                    world.actors[ownerIndex].scale, world.actors[targetIndex].scale);
	        }
	        // -----------------------------------------------------------------
	        // 3. MODIFIERS
	        // -----------------------------------------------------------------
	        if (world.actors[ownerIndex].animType == 4) {
	            if (world.actors[targetIndex].cycle != 4) {
	                // level * 5 / 40 is level / 8 rounded down; for example, level 17 gives 85 /
	                // 40 = 2. The result is cast to byte for scaleByFacing.
	                int subtypeModifier = world.actors[ownerIndex].scale * 5 / 40;
	                this.backupDelay = UnitData.scaleByFacing((byte) -1, this.backupDelay,
	                                        (byte) subtypeModifier, (byte) 0);
	            }
	        } else if (world.actors[targetIndex].cycle == 4) {
	            int subtypeModifier = world.actors[targetIndex].scale * 5 / 40;
	            this.backupDelay = UnitData.scaleByFacing((byte) 1, this.backupDelay, (byte) 0, (byte) subtypeModifier);

	        } else if (world.actors[ownerIndex].animType == 5) {
	            if (world.actors[targetIndex].cycle != 5) {
	                int subtypeModifier = world.actors[targetIndex].scale * 5 / 40;
	                this.backupDelay = UnitData.scaleByFacing((byte) 1, this.backupDelay, (byte) 0, (byte) subtypeModifier);
	            }

	        } else if (world.actors[targetIndex].cycle == 5) {
	            int subtypeModifier = world.actors[ownerIndex].scale * 5 / 40;
	            this.backupDelay = UnitData.scaleByFacing((byte) -1, this.backupDelay, (byte) subtypeModifier, (byte) 0);
	        } else {
	            // Generic side/faction comparison
	            int direction = 0;

	            // A side and target faction that sum to 3 give direction -1, equal values give 1,
	            // and any other pair gives 0.
	            if ((world.actors[ownerIndex].animType + world.actors[targetIndex].cycle == 3)
	                                    || world.actors[targetIndex].cycle == 5) {
	                direction = -1;
	            } else if (world.actors[ownerIndex].animType == world.actors[targetIndex].cycle) {
	                direction = 1;
	            }
	            int attackerSubtypeMod = world.actors[ownerIndex].scale * 5 / 40;
	            int defenderSubtypeMod = world.actors[targetIndex].scale * 5 / 40;
	            this.backupDelay = UnitData.scaleByFacing((byte) direction, this.backupDelay,
	                                    (byte) attackerSubtypeMod, (byte) defenderSubtypeMod);
	        }
	        // Random variance on the damage
	        this.backupDelay = UnitData.randomizeValue(this.backupDelay);
	        if (UnitData.rollHitChanceAlt(world.actors[ownerIndex], world.actors[targetIndex])) {
	            // 3 * x >> 1 multiplies by 1.5 rounding down; for example, 7 becomes 10.
	            this.backupDelay = 3 * this.backupDelay >> 1;
	        }
	        // The target's hitCount is cleared on every hit that gets this far, except for codes
	        // 130 and 133.
	        if (world.actors[targetIndex].spriteId != 130 && world.actors[targetIndex].spriteId != 133) {
	            world.actors[targetIndex].hitCount = 0;
	        }
	        if (!isRangedAttack) {
	            // Both timers can be active at once. The boost applies first and then the halving,
	            // so 10 becomes 15 and then 7.
	            if (world.actors[ownerIndex].zBuffer[6] > 0) {
	                this.backupDelay = this.backupDelay * 3 >> 1;
	            }
	            if (world.actors[ownerIndex].zBuffer[7] > 0) {
	                this.backupDelay >>= 1;
	            }

	            // -----------------------------------------------------------------
	            // 4. CHARGING
	            // -----------------------------------------------------------------
	            // The active unit's first slot entry with id 14 gains a point per hit, up to 200.
	            if (ownerIndex == world.activeIndex) {
	                if (GameState.entries[GameState.slotLinks[0]].id == 14) {
	                    byte previousBonus = UnitData.getTypeBonus(0);
	                    // The count is capped at 200. getTypeBonus is read before and after the
	                    // increment so that a change of bonus can be detected.
	                    GameState.slotFlags[0] = (short) Math.min(GameState.slotFlags[0] + 1, 200);
	                    byte currentBonus = UnitData.getTypeBonus(0);

	                    // If bonus changed, announce via message log
	                    if (previousBonus != currentBonus) {
	                        // GameState is synced and both lists are built again before the
	                        // message, so they reflect the new bonus.
	                        GameState.sync();
	                        GameState.buildCraftList();
	                        GameState.buildMapList();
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
	        if (applyRecoil) {
	            this.backupDelay = -this.backupDelay; // Negative damage = Healing
	        }

	        // Apply the calculated damage or healing to the target's state
	        this.applyDamage(targetIndex, -this.backupDelay, ownerIndex);

	        // The floating number always shows a non-negative magnitude. Healing uses
	        // TYPE_FLOAT_FAST.
	        if (this.backupDelay >= 0) {
	            this.addEffect(targetIndex, this.backupDelay, FloatingText.TYPE_NONE);
	        } else {
	            this.addEffect(targetIndex, -this.backupDelay, FloatingText.TYPE_FLOAT_FAST);
	        }

	        // Put the target on its reload time if the attacker is ready
	        if (world.actors[ownerIndex].ready) {
	            world.actors[targetIndex].flashFlag = world.actors[targetIndex].reloadTime;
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
	        if (world.actors[targetIndex].savedFrame <= 0 && world.actors[targetIndex].stance > 0) {

	            // Kill rewards go only to the active unit or to a type-6 attacker.
	            if (ownerIndex == world.activeIndex || world.actors[ownerIndex].kind == 6) {
	                this.useItem(targetIndex); // Grant the kill rewards
	            }
	            // Drop active statuses
	            for (byte i = 18; i >= 0; --i) {
	                if (world.actors[targetIndex].zBuffer[i] > 0) {
	                    this.removeBullet(targetIndex, i);
	                    world.actors[targetIndex].seqStack[i] = -1;
	                    world.actors[targetIndex].zBuffer[i] = 0;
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
	        if (UiDraw.randomBelow(100) < UnitData.computeFlatBonus(world.actors[ownerIndex])) {
	            switch (UnitData.getActiveLevel(world.actors[ownerIndex])) {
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
	            if (world.actors[moverIndex].lastClamped != 0) {
	                // Positions are corrected only when both units have a nonzero lastClamped.
	                if (world.actors[obstacleIndex].lastClamped != 0) {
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
	        // Cells with targetIndex -1 are left alone.
	        if (world.actors[obstacleIndex].holder.type != -1) {
	            if (world.actors[obstacleIndex].holder.status == 1) {
	                                    this.handleCounter(moverIndex, obstacleIndex);
	                // The state is read again after handleCounter. A cell now at state 2, or of
	                // kind 7, is set to 4.
	                if (world.actors[obstacleIndex].holder.status == 2 || world.actors[obstacleIndex].holder.unitCode == 7) {
	                    world.actors[obstacleIndex].holder.status = 4;
	                }
	            } else if (world.actors[obstacleIndex].holder.status == 5 || world.actors[obstacleIndex].holder.status == 2) {
	                world.actors[obstacleIndex].holder.status = 4;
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
	        if (!this.matchesSlot(world.actors[counterIndex].holder.unitCode, 1)) {
	            return;
	        }
	        int damage = this.findLinkedUnit(world.actors[counterIndex].holder, moverIndex, counterIndex);
	        this.moveTo(world.actors[counterIndex].holder, damage, counterIndex);
	    }

	    public void resolveOverlap(int moverIndex, int obstacleIndex) {
	        int moveDeltaX = world.actors[moverIndex].posX - world.actors[moverIndex].prevX;
	        int obstacleDeltaX = world.actors[obstacleIndex].posX - world.actors[obstacleIndex].prevX;
	        if (moveDeltaX > 0) {
	            if (obstacleDeltaX > 0) {
	                            // Both moved right. The unit that started ahead keeps its place.
	                            // When that unit's lastClamped bit 8 is set, the one behind is
	                            // placed combinedWidth back from it; without bit 8 nothing moves.
	                            if (world.actors[moverIndex].prevX > world.actors[obstacleIndex].prevX) {
	                                if ((world.actors[moverIndex].lastClamped & 8) == 8) {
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
	                                    && (world.actors[obstacleIndex].lastClamped & 8) == 8) {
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
	            } else if ((world.actors[obstacleIndex].lastClamped & 8) == 8) {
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
	                            // its lastClamped bit 2 places the trailing unit combinedWidth
	                            // after it.
	                            if (world.actors[moverIndex].prevX > world.actors[obstacleIndex].prevX) {
	                                if ((world.actors[obstacleIndex].lastClamped & 2) == 2) {
	                                    int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                                            + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                                    world.actors[moverIndex].posX = world.actors[obstacleIndex].posX + combinedWidth;
	                                }
	                            } else if (world.actors[moverIndex].prevX < world.actors[obstacleIndex].prevX
	                                    && (world.actors[moverIndex].lastClamped & 2) == 2) {
	                                int combinedWidth = world.actors[moverIndex].hitBox[0] + world.actors[moverIndex].hitBox[2] - world.actors[moverIndex].posX
	                                        + world.actors[obstacleIndex].posX - world.actors[obstacleIndex].hitBox[0];
	                                world.actors[obstacleIndex].posX = world.actors[moverIndex].posX + combinedWidth;
	                            }
	            } else if ((world.actors[obstacleIndex].lastClamped & 2) == 2) {
	                int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                        + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                if (world.actors[moverIndex].prevX - combinedWidth >= world.actors[obstacleIndex].prevX) {
	                    world.actors[moverIndex].posX = world.actors[obstacleIndex].posX + combinedWidth;
	                }
	            }
	        } else if (obstacleDeltaX > 0) {
	            if ((world.actors[moverIndex].lastClamped & 8) == 8) {
	                int combinedWidth = world.actors[obstacleIndex].hitBox[0] + world.actors[obstacleIndex].hitBox[2] - world.actors[obstacleIndex].posX
	                        + world.actors[moverIndex].posX - world.actors[moverIndex].hitBox[0];
	                if (world.actors[obstacleIndex].prevX + combinedWidth <= world.actors[moverIndex].prevX) {
	                    world.actors[obstacleIndex].posX = world.actors[moverIndex].posX - combinedWidth;
	                }
	            }
	        } else if (obstacleDeltaX < 0) {
	            if ((world.actors[moverIndex].lastClamped & 2) == 2) {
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
	                                if ((world.actors[moverIndex].lastClamped & 1) == 1) {
	                                    int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                                            + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                                    world.actors[obstacleIndex].posY = world.actors[moverIndex].posY - combinedHeight;
	                                }
	                            } else if (world.actors[moverIndex].prevY < world.actors[obstacleIndex].prevY
	                                    && (world.actors[obstacleIndex].lastClamped & 1) == 1) {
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
	            } else if ((world.actors[obstacleIndex].lastClamped & 1) == 1) {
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
	                                if ((world.actors[obstacleIndex].lastClamped & 4) == 4) {
	                                    int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                                            + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                                    world.actors[moverIndex].posY = world.actors[obstacleIndex].posY + combinedHeight;
	                                }
	                            } else if (world.actors[moverIndex].prevY < world.actors[obstacleIndex].prevY
	                                    && (world.actors[moverIndex].lastClamped & 4) == 4) {
	                                int combinedHeight = world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]
	                                        + (world.actors[moverIndex].hitBox[3] - (world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]));
	                                world.actors[obstacleIndex].posY = world.actors[moverIndex].posY + combinedHeight;
	                            }
	            } else if ((world.actors[obstacleIndex].lastClamped & 4) == 4) {
	                int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                        + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                if (world.actors[moverIndex].prevY - combinedHeight >= world.actors[obstacleIndex].prevY) {
	                    world.actors[moverIndex].posY = world.actors[obstacleIndex].posY + combinedHeight;
	                }
	            }
	        } else if (obstacleDeltaY > 0) {
	            if ((world.actors[moverIndex].lastClamped & 1) == 1) {
	                int combinedHeight = world.actors[moverIndex].posY - world.actors[moverIndex].hitBox[1]
	                        + (world.actors[obstacleIndex].hitBox[3] - (world.actors[obstacleIndex].posY - world.actors[obstacleIndex].hitBox[1]));
	                if (world.actors[obstacleIndex].prevY + combinedHeight <= world.actors[moverIndex].prevY) {
	                    world.actors[obstacleIndex].posY = world.actors[moverIndex].posY - combinedHeight;
	                }
	            }
	        } else if (obstacleDeltaY < 0) {
	            if ((world.actors[moverIndex].lastClamped & 4) == 4) {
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
	public short useItem(int ownerIndex) {
		if (world.actors[ownerIndex].kind == 2) {
			int maxLevel;
			// The charge cap is 20, or 40 once dialog flag 5 is enabled.
			if (!GameCanvas.dialog.isEnabled(5)) {
				maxLevel = 20;
			} else {
				maxLevel = 40;
			}

			if (GameState.slotCharge[0] < maxLevel) {
				int levelGap = GameState.slotCharge[0] - world.actors[ownerIndex].scale;
				int baseAmount = UnitData.computeMoveRange(world.actors[ownerIndex]);
				int amount;
				// Fewer points when the unit is far below the current level
				if (levelGap >= 10) {
					amount = 0;
				} else if (levelGap >= 3) {
					amount = baseAmount * (10 - levelGap) >> 3;
				} else {
					amount = baseAmount;
				}

				// When amount covers the remaining slotTimers[0], the timer drops to zero or below
				// and the charge advances. This includes amount 0 against a timer of 0.
				if (amount >= GameState.slotTimers[0]) {
					GameState.slotTimers[0] -= amount;
					GameState.advance((byte) 0);
					this.addEffectOfType(world.activeIndex);
					// Reaching the cap zeroes the timer. Later calls skip this block, since the
					// charge is no longer below the cap.
					if (GameState.slotCharge[0] == maxLevel) {
						GameState.slotTimers[0] = 0;
					}
				} else {
					GameState.slotTimers[0] -= amount;
				}
			}

			SlotEntry useEntry = UnitData.chooseSpecialUnit(world.actors[ownerIndex].spriteId, world.actors[ownerIndex].scale);
			// No entry is added or announced when mapSubtype returns null.
			if (useEntry != null) {
				this.addMessage(GameText.statusMessages[0] + UnitData.describeUnit(useEntry) + "\u00d7" + useEntry.count);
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
	public boolean canMove(int targetIndex, int targetX, int targetY, int step) {
		if (step > -1 && world.actors[targetIndex].posX == targetX && world.actors[targetIndex].posY == targetY) {
			return false;
		} else {
			if (world.actors[targetIndex].zBuffer[1] > 0) {
				// The step is halved, so 5 becomes 2. -1 >> 1 stays -1, so delta mode is kept.
				step >>= 1;
			}

			this.updateUnitState(targetIndex);
			this.box = world.actors[targetIndex].getHitBox(51);
			if (step > -1) {
				if (world.actors[targetIndex].posX == targetX) {
					this.mapWidth = 0;
					this.counter2 = step;
				} else if (world.actors[targetIndex].posY == targetY) {
					this.mapWidth = step;
					this.counter2 = 0;
				} else if (world.actors[targetIndex].kind > 3 && world.actors[targetIndex].spriteId != 70
						&& (world.actors[targetIndex].spriteId < 180 || world.actors[targetIndex].spriteId > 184)) {
					// Free diagonal movement splits the step by the distance on each axis.
					// Example: step 6, dx 4, dy 2 gives counter2 = 6 * 2 / 6 = 2 and mapWidth = 4.
					// The divisor is nonzero because both axes differ here.
					this.counter2 = step * Math.abs(targetY - world.actors[targetIndex].posY)
							/ (Math.abs(targetX - world.actors[targetIndex].posX)
									+ Math.abs(targetY - world.actors[targetIndex].posY));
					this.mapWidth = step - this.counter2;
				} else {
					// Other units move along one axis at a time and stay on their facing's axis
					// until that coordinate matches. A facing outside 0..3 leaves the previous
					// mapWidth and counter2 in place.
					switch (world.actors[targetIndex].direction) {
					case 0:
					case 2:
						if (world.actors[targetIndex].posY != targetY) {
							this.mapWidth = 0;
							this.counter2 = step;
							break;
						}
						this.mapWidth = step;
						this.counter2 = 0;
						break;
					case 1:
					case 3:
						if (world.actors[targetIndex].posX != targetX) {
							this.mapWidth = step;
							this.counter2 = 0;
							break;
						}
						this.mapWidth = 0;
						this.counter2 = step;
					}
				}

				if (this.counter2 != 0) {
					if (world.actors[targetIndex].posY > targetY) {
						// Math.max and Math.min keep the unit from passing the target. Facing 0
						// means decreasing Y and 2 means increasing Y, and any change of facing
						// restarts the animation through setPhase.
						world.actors[targetIndex].posY = Math.max(targetY,
								world.actors[targetIndex].posY - world.clipDistance(targetIndex, this.box, 0,
										this.counter2, world.actors[targetIndex].speed));
						if (world.actors[targetIndex].direction != 0) {
							world.actors[targetIndex].direction = 0;
							this.setPhase(targetIndex, world.actors[targetIndex].state);
						}
					} else if (world.actors[targetIndex].posY < targetY) {
						world.actors[targetIndex].posY = Math.min(targetY,
								world.actors[targetIndex].posY + world.clipDistance(targetIndex, this.box, 2,
										this.counter2, world.actors[targetIndex].speed));
						if (world.actors[targetIndex].direction != 2) {
							world.actors[targetIndex].direction = 2;
							this.setPhase(targetIndex, world.actors[targetIndex].state);
						}
					}
				}

				// A unit of type below 3 whose posY equals limitY after the vertical step, and
				// that still needs X movement, spends the full step horizontally.
				if (world.actors[targetIndex].kind < 3 && world.actors[targetIndex].posX != targetX
						&& world.actors[targetIndex].posY == world.actors[targetIndex].prevY) {
					this.mapWidth = step;
					this.counter2 = 0;
				}

				if (this.mapWidth != 0) {
					if (world.actors[targetIndex].posX > targetX) {
						world.actors[targetIndex].posX = Math.max(targetX,
								world.actors[targetIndex].posX - world.clipDistance(targetIndex, this.box, 3,
										this.mapWidth, world.actors[targetIndex].speed));
						if (world.actors[targetIndex].direction != 3) {
							world.actors[targetIndex].direction = 3;
							this.setPhase(targetIndex, world.actors[targetIndex].state);
						}
					} else if (world.actors[targetIndex].posX < targetX) {
						world.actors[targetIndex].posX = Math.min(targetX,
								world.actors[targetIndex].posX + world.clipDistance(targetIndex, this.box, 1,
										this.mapWidth, world.actors[targetIndex].speed));
						if (world.actors[targetIndex].direction != 1) {
							world.actors[targetIndex].direction = 1;
							this.setPhase(targetIndex, world.actors[targetIndex].state);
						}
					}
				}
			} else {
				// In delta mode, targetX and targetY are signed offsets, and each is clipped by
				// clipDistance.
				this.mapWidth = targetX;
				this.counter2 = targetY;
				if (this.mapWidth > 0) {
					world.actors[targetIndex].posX += world.clipDistance(targetIndex, this.box, 1, this.mapWidth,
							world.actors[targetIndex].speed);
				} else if (this.mapWidth < 0) {
					world.actors[targetIndex].posX -= world.clipDistance(targetIndex, this.box, 3, -this.mapWidth,
							world.actors[targetIndex].speed);
				}

				if (this.counter2 > 0) {
					world.actors[targetIndex].posY += world.clipDistance(targetIndex, this.box, 2, this.counter2,
							world.actors[targetIndex].speed);
				} else if (this.counter2 < 0) {
					world.actors[targetIndex].posY -= world.clipDistance(targetIndex, this.box, 0, -this.counter2,
							world.actors[targetIndex].speed);
				}
			}

			if (step > -1 && world.actors[targetIndex].posX == targetX && world.actors[targetIndex].posY == targetY) {
				return false;
			} else if (this.mapWidth != 0 && world.actors[targetIndex].posX == world.actors[targetIndex].prevX) {
				return false;
			} else {
				return this.counter2 == 0 || world.actors[targetIndex].posY != world.actors[targetIndex].prevY;
			}
		}
	}

}
