/*
 * Holds the position, stats and animation state of one game object, and turns its state number
 * into animation sequences, collision boxes and drawing. An Animator must be attached before any
 * animation call, since setAnimSeq, update, draw and most of getHitBox look up sequence, frame and
 * box data through it by animId and seqIndex. reset restores the start position, asks UnitData for
 * stats, and picks the starting state and sequence. update then advances the frame each tick and,
 * when a sequence ends, either loops it or moves to another state and sequence. kind and spriteId
 * pick special cases throughout.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {

    Animator animator;
    public int animId;
    /**
     * Index into the animator's sequence data for the current animSeq; setAnimSeq and setSpriteId
     * keep the two in step.
     */
    private int seqIndex;
    private int extraValue;

    // x, y, width, height
    public int[] hitBox;

    /**
     * -1 means no link; reset and draw treat kind 9 sprites differently depending on it.
     */
    public short linkId = -1;
    /**
     * Kind 10 is skipped by draw and update and gets no sequence in reset; kinds 6 and 7 freeze
     * while pauseTimer is positive.
     */
    public byte kind = -1;
    public byte level = 1;
    public byte mode = 0;
    public byte state = 0;

    public int posX = -1;
    public int posY = -1;
    public int posZ = 0;
    public int offsetZ = 0;
    public int prevX = -1;
    public int prevY = -1;
    public int prevZ = 0;
    public byte range = 15;
    public byte direction = 0;
    public short frameTick = 0;
    public int frameCount = 0;
    public short frame = 0;
    public int animSeq = 0;
    public short spriteId = 0;
    /**
     * While positive, draw skips the sprite on even ticks so it blinks.
     */
    public byte flashTimer = 0;
    public byte blinkState = 0;

    public int respawnDelay = -1;
    public int counter = 0;
    /**
     * Copied into pauseTimer when a state 7 or 17 sequence ends, except for sprite 0.
     */
    public byte pauseLength = 10;
    /**
     * For kinds 6 and 7 a positive value stops both drawing and animation, and in state 26 the
     * sprite waits until it is 0; this class only sets it.
     */
    public byte pauseTimer = 0;
    /**
     * reset copies startX, startY and startZ into the position.
     */
    public int startX = -1;
    public int startY = -1;
    public int startZ = 0;

    /**
     * The sequence reset chose from baseState.
     */
    public int pendingSeq = -1;

    public byte startDirection = 2;

    public short startPathNode = -1;

    /**
     * The state reset returns to; kinds 9 and 5 without a link get 1 unless spriteId is 180 to
     * 184.
     */
    public byte baseState = 0;
    public boolean hasPlayed = false;

    public boolean locked = false;
    public boolean active = false;
    public boolean toggle = false;

    public boolean hidden = false;
    public boolean stationary = false;
    public byte variantKind;
    public byte attackAttribute = 5;
    public byte defenseAttribute = 5;
    public int sightRange = -1;
    public boolean paused = false;
    public boolean visible = true;

    public int savedRef = -1;
    public int savedAnim = -1;

    public byte height = 0;
    public byte speedLevel = 0;
    public short homeRange = 0;
    public byte pickupState = -1;
    public Cell script = new Cell();
    public short pathNode = -1;
    public int hp = -1;
    public int maxHp = -1;
    /**
     * Counts update ticks since the last sequence change; sprite 217 caps it and passes it to the
     * divider drawing.
     */
    public byte idleTicks;

    /**
     * Each of the 19 slots holds level -1 and timer 0 after construction and after reset.
     */
    public byte statusLevels[];
    public short statusTimers[];
    public boolean ready;

    public byte unitLevel = 1;

    public short attack;
    public short defense;
    public byte critChance;
    public byte dodgeChance;
    public byte hitState;

    public short tempD;
    public short tempE;

    public boolean spriteFlag = false;

    public SlotEntry effect;

    public byte phaseStep;
    public byte drawLayer = 1;
    public byte team = -1;
    public int pushMask;
    public boolean returning;
    public byte subState;
    public int cooldown;
    public short power;
    public byte modifier;
    public byte actionFlag;
    public byte shotPattern;
    public int targetX;
    public int targetY;
    public byte baseStat;
    public short pathIndex = -1;
    public byte actionDone;
    public int respawnCounter;
    public int attackDelay;
    public int experience;
    public int gridX;
    public byte hitCount;
    public byte reloadTime;
    public byte bonus;
    public byte charMask;
    public int fallSpeed;
    public int info;
    public int targetLock = -1;
    public byte timer;
    public int actionMax;
    public boolean alive;
    public short animTarget;
    public int clampedY = -1;
    public boolean flipPending;
    public boolean hitFlag;
    public int linkedIndex = -1;
    public byte moveStepY;
    public byte moveStepX;
    public int actionWait;
    public int animIndex;
    public short blinkCounter;
    public int elapsed;
    public boolean flagged;
    public boolean game;
    public boolean invulnerable;
    public byte moveMode;
    public int prevHp;
    public byte prevKind;
    public int random;
    public int recoverRate;
    public int resetTimer;
    public int skill;
    public byte special;
    public boolean stunned;
    public int summonSkill;
    public byte summonTimer;
    public int wait;

    /**
     * Both status arrays get 19 slots, indices 0 to 18. The sprite has no animator yet, so attach
     * must come before any animation call.
     */
    public Sprite2(short spriteId) {
        this.spriteId = spriteId;
        this.hitBox = new int[4];
        this.statusLevels = new byte[19];
        this.statusTimers = new short[19];
        for (int i = 18; i >= 0; i--) {
            this.statusLevels[i] = -1;
            this.statusTimers[i] = 0;
        }
        ready = true;
    }

    /**
     * After this, reset, getHitBox, draw and update fail on the null arrays and animator, so the
     * sprite can't be used again.
     */
    public void release() {
        animator = null;
        this.hitBox = null;
        this.statusLevels = null;
        this.statusTimers = null;
    }

    /**
     * A spriteId of -1 only stores the animator. It skips the animation lookup and reset, so
     * position and state stay as they were.
     */
    public void attach(Animator animator) {
        this.animator = animator;
        if (this.spriteId == -1)
            return;
        this.animId = animator.getAnimIndex(spriteId);
        reset();
    }

    /**
     * Calling with the sequence already set does nothing, so it neither restarts the animation nor
     * clears idleTicks. Any other value restarts at frame 0 and looks up the new sequence index
     * and frame count.
     */
    public void setAnimSeq(int animSeq) {
        if (this.animSeq == animSeq) {
            return;
        }
        this.idleTicks = 0;
        this.animSeq = animSeq;
        frameTick = 0;
        frame = 0;
        this.seqIndex = animator.getSequenceIndex(this.animId, this.animSeq);
        this.frameCount = animator.getFrameCount(this.animId, this.seqIndex);
    }

    /**
     * Fills and returns the shared hitBox array as x, y, width and height, so each call overwrites
     * the previous result. Boxes are mostly placed with posX as the horizontal centre. null comes
     * back only when the current frame has no box of boxType.
     */
    public int[] getHitBox(int boxType) {
        // Kind 10 keeps its stored width and height, centred on posX with the bottom edge at posY.
        // For example, width 20 and height 30 at (100, 200) give x 90 and y 170.
        if (kind == 10) {
            hitBox[0] = posX - (hitBox[2] >> 1);
            hitBox[1] = posY - hitBox[3];
            return hitBox;
        }
        // box type 51 uses fixed boxes for some sprites
        if (boxType == 51) {
            if (spriteId == 70) {
                hitBox[0] = posX - 16;
                hitBox[1] = posY - 32;
                hitBox[2] = 32;
                hitBox[3] = 32;
                return hitBox;
            }
            if (spriteId == 21 || spriteId == 22) {
                // Directions 0 and 2 get a tall 16 by 32 box and directions 1 and 3 a wide 32 by
                // 16 box, both centred on the position; other directions leave the old values.
                switch (direction) {
                    case 0:
                    case 2:
                        hitBox[0] = posX - 8;
                        hitBox[1] = posY - 16;
                        hitBox[2] = 16;
                        hitBox[3] = 32;
                        break;
                    case 1:
                    case 3:
                        hitBox[0] = posX - 16;
                        hitBox[1] = posY - 8;
                        hitBox[2] = 32;
                        hitBox[3] = 16;
                        break;
                }
                return hitBox;
            }
            if (spriteId == 92) {
                // Outside state 2, sprite 92 returns the array with whatever values the previous
                // call left.
                if (state == 2) {
                    hitBox[0] = posX - 16;
                    hitBox[1] = posY - 16;
                    hitBox[2] = 32;
                    hitBox[3] = 16;
                }
                return hitBox;
            }
            if (spriteId == 97) {
                hitBox[0] = posX - 16;
                hitBox[1] = posY - 64;
                hitBox[2] = 32;
                hitBox[3] = 64;
                return hitBox;
            }
            if (spriteId == 51) {
                hitBox[0] = posX - 20;
                hitBox[1] = posY - 12;
                hitBox[2] = 40;
                hitBox[3] = 12;
                return hitBox;
            }
            if (spriteId == 43) {
                hitBox[0] = posX - (30 >> 1);
                hitBox[1] = posY - 18;
                hitBox[2] = 30;
                hitBox[3] = 18;
                return hitBox;
            }
            // Sprite 94 outside state 1, sprite 117 and sprite 121 fall past these cases and use
            // the frame box from the animator.
            if (spriteId == 94) {
                if (state == 1) {
                    hitBox[0] = posX - (64 >> 1);
                    hitBox[1] = posY - 16;
                    hitBox[2] = 64;
                    hitBox[3] = 16;
                    return hitBox;
                }
            } else if (spriteId != 117) {
                if (spriteId == 120) {
                    hitBox[0] = posX - 18;
                    hitBox[1] = posY - 18;
                    hitBox[2] = 36;
                    hitBox[3] = 36;
                    return hitBox;
                }
                if (spriteId != 121) {
                    if (spriteId != 214 && spriteId != 215 && spriteId != 218 && spriteId != 216) {
                        if (spriteId == 130) {
                            hitBox[0] = posX - 24;
                            hitBox[1] = posY - 32;
                            hitBox[2] = 48;
                            hitBox[3] = 32;
                            return hitBox;
                        }
                        if (spriteId == 152) {
                            hitBox[0] = posX - 18;
                            hitBox[1] = posY - 16;
                            hitBox[2] = 36;
                            hitBox[3] = 32;
                            return hitBox;
                        }
                        if (spriteId == 133) {
                            hitBox[0] = posX - 55;
                            hitBox[1] = posY - 50;
                            hitBox[2] = 110;
                            hitBox[3] = 50;
                            return hitBox;
                        }
                        if (spriteId == 83) {
                            hitBox[0] = posX - 16;
                            hitBox[1] = posY - 32;
                            hitBox[2] = 32;
                            hitBox[3] = 32;
                            return hitBox;
                        }
                        // Any other sprite under box type 51 gets a 16 by 16 box centred on the
                        // position.
                        hitBox[0] = posX - 8;
                        hitBox[1] = posY - 8;
                        hitBox[2] = 16;
                        hitBox[3] = 16;
                        return hitBox;
                    }
                    // Sprites 214, 215, 216 and 218 get a 32 by 32 box centred on the position.
                    hitBox[0] = posX - 16;
                    hitBox[1] = posY - 16;
                    hitBox[2] = 32;
                    hitBox[3] = 32;
                    return hitBox;
                }
            }
        }
        // Frame boxes are offsets from the position, taken from the current animation frame.
        int frameSlot = this.animator.findBoxSlot(this.animId, this.seqIndex, this.frame, boxType);
        if (frameSlot == -1) {
            return null;
        }
        hitBox[0] = posX + this.animator.getBoxX(this.animId, this.seqIndex, this.frame, frameSlot);
        hitBox[1] = posY + this.animator.getBoxY(this.animId, this.seqIndex, this.frame, frameSlot);
        hitBox[2] = this.animator.getBoxWidth(this.animId, this.seqIndex, this.frame, frameSlot);
        hitBox[3] = this.animator.getBoxHeight(this.animId, this.seqIndex, this.frame, frameSlot);
        // A box with zero width or height is shifted left by half its width and up by its full
        // height. So a 0 by 10 box moves up 10 and keeps its x.
        if ((hitBox[2] == 0) || (hitBox[3] == 0)) {
            hitBox[0] -= (hitBox[2] >> 1);
            hitBox[1] -= hitBox[3];
        }
        return hitBox;
    }

    /**
     * Screen position is the world position minus the camera offset, with posZ lifting the sprite
     * upward.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {

        if (kind == 10) {
            return;
        }

        // Kinds 6 and 7 stay hidden while pauseTimer is positive.
        if ((kind == 6 ||
                kind == 7) &&
                pauseTimer > 0) {
            return;
        }

        // Sprite 133 gets a black ellipse 120 wide and 30 high, centred on posX with its bottom at
        // the raised foot point. It is drawn before the flash check, so it stays visible while the
        // sprite blinks.
        if (spriteId == 133) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);

            int shadowWidth = 120;
            int shadowHeight = shadowWidth >> 2;
            g.fillArc(posX - offsetX - (shadowWidth >> 1),
                    posY - posZ - offsetY - shadowHeight, shadowWidth,
                    shadowHeight, 0, 360);
        } else if (spriteId == 217) {
            // Sprite 217 draws a divider outside state 0, passing idleTicks as the last argument.
            if (state != 0) {
                g.setClip(0, 0, 176, 208);
                UiDraw.drawDivider(g, posX - offsetX,
                        0, posY - offsetY,
                        idleTicks);
            }
        }

        // While flashTimer is positive the sprite is skipped on every even tick, so it shows every
        // other frame.
        if (flashTimer > 0 && (GameCanvas.tickCount & 1) == 0) {
            return;
        }

        // State 0 hides the sprite, except for kind 9 with no link.
        if (state != 0 ||
                kind == 9 && linkId == -1) {
            animator.drawFrame(g, posX - offsetX, posY - posZ - offsetY, this.animId, this.seqIndex, this.frame);
        }
    }


    /**
     * animSeq is set to 0 directly instead of through setAnimSeq, so frameTick, frame and
     * idleTicks keep their values. Sprite 120, or a sprite without an animator, keeps the old
     * animId and sequence data.
     */
    public void setSpriteId(short spriteId) {
        this.spriteId = spriteId;
        animSeq = 0;
        if (animator != null && spriteId != 120) {
            this.animId = animator.getAnimIndex(spriteId);
            this.seqIndex = animator.getSequenceIndex(this.animId, this.animSeq);
            this.frameCount = animator.getFrameCount(this.animId, this.seqIndex);
        }
        posZ = 0;
    }

    /**
     * prevX and prevY are set to the new position, so the next update reports stationary unless
     * something moves the sprite first.
     */
    public void reset() {
        this.posX = startX;
        this.posY = startY;
        this.posZ = startZ;
        prevX = posX;
        prevY = posY;
        // Stats come from UnitData; hp is refilled to maxHp for every sprite except spriteId 0,
        // which keeps its hp.
        UnitData.configureStats(this);
        if (this.spriteId != 0) {
            this.hp = this.maxHp;
        }

        this.pathNode = this.startPathNode;
        this.direction = this.startDirection;
        this.pauseTimer = 0;
        if ((this.kind == 9 || this.kind == 5)
                && this.linkId == -1) {
            if (spriteId < 180 || spriteId > 184) {
                baseState = 1;
            }
        }
        // A linked kind 9 sprite other than 167, 95, 99 and 160 is turned into kind 5, and every
        // later call sees kind 5.
        if (kind == 9 && spriteId != 167 && spriteId != 95 && spriteId != 99 && spriteId != 160
                && linkId != -1) {
            kind = 5;
        }
        state = baseState;
        // Kind 10 and sprite 120 get no sequence, matching update, which skips them too.
        if (kind != 10 && spriteId != 120) {
            pendingSeq = selectSeq(baseState);
            setAnimSeq(pendingSeq);
        }

        // Kind 3 takes pickupState 0 or 1 from UnitData for the current stage; if neither check
        // holds, pickupState keeps its previous value.
        if (kind == 3) {
            if (UnitData.hasActiveOption(GameScreen.stage, linkId)) {
                pickupState = 0;
            } else if (UnitData.hasPendingOption(GameScreen.stage, linkId)) {
                pickupState = 1;
            }
        }
        hitState = 0;
        for (int i = 18; i >= 0; --i) {
            statusLevels[i] = -1;
            statusTimers[i] = 0;
        }
    }

    /**
     * The final formula parses as 1 + ((state - 2) << 2) + direction, giving each state from 2 up
     * a block of four direction sequences. For example, state 2 with direction 3 gives 4, and
     * state 3 with direction 1 gives 6, the same numbers update picks with 1 + direction and 5 +
     * direction.
     */
    private int selectSeq(int state) {
        if (state == 0) {
            return 0;
        }

        if (state == 1) {
            if (spriteId == 160) {
                return 2;
            }
            return 1;
        }

        // Kind 3 and sprites 133, 51, 98, 117 and 31 use sequence 1 in every state from 2 up.
        // Other sprites from 130 up choose 1 or 2 by variantKind, and sprite 43 uses 0.
        if (!(kind != 3 && spriteId !=
                133 && spriteId != 51 && spriteId != 98 && spriteId !=
                117 && spriteId != 31)) {
            return 1;
        } else if (spriteId >= 130) {
            if (variantKind == 0) {
                return 1;
            } else {
                return 2;
            }
        } else if (spriteId == 43) {
            return 0;
        }

        return 1 + (state - 2 << 2) + direction;
    }

    /**
     * Runs once per tick: it records movement, advances frameTick and idleTicks, and reads the
     * frame for the tick. Only on the last frame of the sequence does it apply the end-of-sequence
     * step for the current state.
     */
    public void update() {
        if (kind == 10 || spriteId == 120) {
            return;
        }

        // stationary is set when the position did not change since the last update.
        if (posX == prevX && posY == prevY) {
            stationary = true;
        } else {
            stationary = false;
        }

        // prev is updated before the pause checks, so stationary stays correct for paused sprites
        // as well.
        prevX = posX;
        prevY = posY;

        // Paused kinds 6 and 7 do not advance frameTick or idleTicks.
        if ((kind == 6 ||
                kind == 7) &&
                pauseTimer > 0) {
            return;
        }
        // State 26 holds the animation while pauseTimer is nonzero, then moves to state 18 with
        // sequence 37 plus direction.
        if (state == 26) {
            if (pauseTimer == 0) {
                state = 18;
                setAnimSeq(37 + direction);
            }

            return;
        }
        frameTick++;
        if (spriteId == 217) {
            // With attackAttribute 4, idleTicks counts to 11 and then returns the sprite to state 0;
            // otherwise it stops at 4.
            if (attackAttribute == 4) {
                if (idleTicks < 11) {
                    idleTicks++;
                    if (idleTicks == 11) {
                        setAnimSeq(0);
                        state = 0;
                    }
                }
            } else if (idleTicks < 4) {
                idleTicks++;
            }
        } else {
            idleTicks++;
        }

        // Every tick before the last frame of the sequence returns here, so the state steps below
        // run only at a sequence's end.
        frame = animator.getFrameAt(animId, seqIndex, frameTick);
        if (frame < frameCount - 1) {
            return;
        }

        // State 1 loops, except sprites 115, 214, 215, 216, 218, 123 and 219, which return to
        // state 0 with sequence 0.
        if (state == 1) {
            if (spriteId == 115 || spriteId == 214
                    || spriteId == 215 || spriteId == 216
                    || spriteId == 218 || spriteId == 123 || spriteId == 219) {
                setAnimSeq(0);
                state = 0;
            } else {
                frameTick = 0;
                frame = 0;
            }
        } else if (state == 2) {
            if (spriteId == 160) {
                setAnimSeq(2);
                state = 1;
            } else if (kind != 7 &&
                    kind != 6 &&
                    spriteId !=
                            51) {
                frameTick = 0;
                idleTicks = 0;
                frame = 0;
            } else {
                setAnimSeq(0);
                state = 0;
            }
        } else if (state == 3) {
            if (spriteId == 94) {
                state = 2;
                setAnimSeq(3);
            } else {
                frameTick = 0;
                frame = 0;
            }
        } else if (state == 7 || state == 17) {
            if (spriteId == 0) {
                hasPlayed = false;
                state = 2;
                setAnimSeq(1 + direction);
            } else {
                hasPlayed = false;
                pauseTimer = pauseLength;
                state = 2;
                if (spriteId == 31) {
                    state = 24;
                    setAnimSeq(9);
                } else if (spriteId == 121) {
                    state = 0;
                    setAnimSeq(0);
                } else {
                    setAnimSeq(1 + direction);
                }
            }
        } else if (state == 24) {
            if (spriteId == 31) {
                if (animSeq == 9) {
                    state = 3;
                    setAnimSeq(5 + direction);
                } else if (animSeq == 10) {
                    state = 2;
                    setAnimSeq(1);
                }
            }
        } else if (state == 6) {
            state = 2;
            setAnimSeq(1 + direction);
        } else if (state == 13) {
            state = 2;
            setAnimSeq(1 + direction);
        } else if (state == 19) {
            if (spriteId == 2) {
                state = 0;
            } else {
                state = 11;
            }

            setAnimSeq(0);
        } else if (state == 25) {
            pauseTimer = (byte)(96 / Math.max(1, speedLevel) + 1);
            state = 26;
            setAnimSeq(0);
        } else if (state == 18) {
            state = 2;
            if (spriteId == 2) {
                setAnimSeq(1 + direction);
            } else if (spriteId == 130) {
                if (toggle) {
                    setAnimSeq(1);
                } else {
                    setAnimSeq(2);
                }
            }
        } else if (state == 28) {
            if (spriteId == 130) {
                setAnimSeq(0);
                state = 0;
            } else {
                state = 2;
                setAnimSeq(1);
            }
        } else {
            frameTick = 0;
            frame = 0;
        }
    }
}
