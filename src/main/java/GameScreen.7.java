import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private final int fontHeight = font.getHeight();
    private int savedValue;
    private int pendingValue;
    private Random random;
    public static int sharedX;
    public static int sharedY;
    public static int sharedWidth;
    public static int sharedHeight;
    private boolean paused;
    public int score;

    private Sprite[][] actorGroups;
    private int[] poolCounts;

    private Sprite player;
    private Sprite bossSprite;

    // Stage State
    private int frame;
    private int mode;
    private int subState;

    // Data arrays
    private final int[] baseOffsets;
    private int[] offsetX;
    private int[] offsetY;

    private final int[][] damageLimits;

    private int channelIndex;
    private final int[] cellTypes;

    public static final int[] constantTable;
    public static short[] frameData;
    public static short[] clipData;
    public static Image[] images;
    public static short[] offsetData;

    /**
     * Runs a ten-frame idle cycle. channelIndex advances only on even frames, so each value lasts
     * two calls. The lit pair is slots 7+2*channelIndex and the next slot, e.g. index 2 lights 11
     * and 12, and the previous pair is switched off. baseOffsets holds an x,y pair per slot, so it
     * needs at least 34 entries to reach slot 16.
     */
    private void updateHeroPosition() {
        Sprite[] pool = actorGroups[7];
        
        // Cycle transition indices modulo 5
        if ((frame & 1) == 0) {
            channelIndex++;
            if (channelIndex > 4) {
                channelIndex = 0;
            }
        }

        // Per index the bob is -1, -2, +1, +1, +1, which sums to zero, so the boss is back at its
        // starting height every ten frames. The bob is skipped in pattern 3 of mode 0 so that
        // pattern holds still.
        if ((mode != 0 || subState != 3)) {
            if (channelIndex == 1) {
                bossSprite.y--;
            } else if (channelIndex == 2) {
                bossSprite.y -= 2;
            } else {
                bossSprite.y++;
            }
        }

        int prevIdx = channelIndex - 1;
        if (prevIdx < 0) {
            prevIdx = 4;
        }

        int slot1 = 7 + (prevIdx << 1);
        pool[slot1].life = 0;
        pool[slot1 + 1].life = 0;

        int slot = 7 + (channelIndex << 1);
        pool[slot].life = -1;
        pool[slot].x = bossSprite.x + baseOffsets[slot << 1] + offsetX[slot];
        pool[slot].y = bossSprite.y + baseOffsets[(slot << 1) + 1] + offsetY[slot];

        pool[++slot].life = -1;
        pool[slot].x = bossSprite.x + baseOffsets[slot << 1] + offsetX[slot];
        pool[slot].y = bossSprite.y + baseOffsets[(slot << 1) + 1] + offsetY[slot];
    }

    private void updateStage() {
        Sprite[] pool = actorGroups[7];
        tickSlotMotion(pool, poolCounts[7]);
        int step;

        switch (mode) {
            case 0:
                step = frame & 63; // Safe mod 64
                if (step == 1) {
                    int roll = nextRandomByte();
                    // Four equal bands of 64 choose the pattern for this 64-frame cycle.
                    if (roll < 64) {
                        subState = 0;
                    } else if (roll < 128) {
                        subState = 1;
                    } else if (roll < 192) {
                        subState = 2;
                    } else {
                        subState = 3;
                    }
                }
                switch (subState) {
                    case 0:
                        bossSprite.move();
                        // Fires on even steps 16 to 46, which is 16 volleys of 9 shots at y
                        // offsets 14 to 38. It fires only while slot 9 is alive;
                        // updateHeroPosition revives slot 9 at channelIndex 1 and clears it at
                        // index 2.
                        if (step >= 16 && step < 48 && (step & 1) == 0 && pool[9].life != 0) {
                            Sprite enemy = null;
                            for (int y = 14; y < 40; y += 3) {
                                enemy = spawnTrail(3, pool[11].x + 26, pool[11].y + y, 0, 0);
                                if (enemy != null) {
                                    enemy.aimAt(player, 6);
                                }
                            }
                        }
                        break;
                    case 1:
                        if (step == 2) {
                            spawnEffect(2, pool[3].centerX(), pool[3].centerY(), 0, 0);
                        } else if (step == 4) {
                            // The opposite displacements at step 16 undo these, so slots 3 and 5
                            // return to where they started. Slots 4 and 6 repeat the move at steps
                            // 36 and 48.
                            setSlotMotion(pool[3], 3, 0, 8, 10);
                            setSlotMotion(pool[5], 5, 0, 16, 10);
                        } else if (step == 16) {
                            setSlotMotion(pool[3], 3, 0, -8, 10);
                            setSlotMotion(pool[5], 5, 0, -16, 10);
                        } else if (step == 34) {
                            spawnEffect(2, pool[4].centerX(), pool[4].centerY(), 0, 0);
                        } else if (step == 36) {
                            setSlotMotion(pool[4], 4, 0, 8, 10);
                            setSlotMotion(pool[6], 6, 0, 16, 10);
                        } else if (step == 48) {
                            setSlotMotion(pool[4], 4, 0, -8, 10);
                            setSlotMotion(pool[6], 6, 0, -16, 10);
                        }
                        break;
                    case 2:
                        bossSprite.move();
                        // Sixteen shots at random x below 128 on even steps 0 to 30, then a wall
                        // of five at x 2, 30, 58, 86 and 114.
                        if (step < 32 && (step & 1) == 0) {
                            spawnBullet(8, nextRandomByte() % 128, 2, 8, 0, 2);
                        } else if (step == 38) {
                            for (int x = 2; x < 128; x += 28) {
                                spawnBullet(8, x, 2, 8, 0, 2);
                            }
                        }
                        break;
                    case 3:
                        if (step == 2) {
                            spawnParticle(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 8, 0);
                        } else if (step == 10) {
                            spawnParticle(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 8, 1);
                        } else if (step == 19) {
                            spawnParticle(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 30, 2);
                        } else if (step > 51) {
                            bossSprite.move();
                        }
                        break;
                }
                // Called before slots 1 to 6 are repositioned so they follow this frame's bobbed
                // y.
                updateHeroPosition();
                for (int k = 1; k <= 6; k++) {
                    pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                    pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                }
                break;

            case 1:
                if (frame < 31) {
                    // If the roll is 0 to 255, roll >> 5 is 0 to 7, so each velocity component is
                    // -3 to 4.
                    spawnEffect(0, pool[1].centerX(), pool[1].centerY(), -3 + (nextRandomByte() >> 5), -3 + (nextRandomByte() >> 5));
                } else if (frame == 31) {
                    for (step = 2; step <= 6; step++) {
                        setSlotMotion(pool[step], step, 0, (nextRandomByte() >> 6) + 1, 6);
                    }
                    setSlotMotion(pool[17], 17, 0, -13, 1);
                    setSlotMotion(pool[18], 18, 0, -29, 1);
                } else if (frame == 37) {
                    for (step = 2; step <= 6; step++) {
                        pool[step].life = 0;
                    }
                    pool[17].life = damageLimits[3][1];
                    pool[18].life = 10;
                    setSlotMotion(pool[17], 17, 0, 1, 13);
                    setSlotMotion(pool[18], 18, 0, 1, 29);
                } else if (frame == 68) {
                    pool[1].life = 0;
                    pool[0].life = 0;
                    for (step = 7; step <= 16; step++) {
                        pool[step].animFrame = 1;
                    }
                    mode = 2;
                    // Reset to 0 because updateState increments frame afterwards. The new mode
                    // then sees step 1 on the next tick and rolls its pattern.
                    frame = 0;
                }
                updateHeroPosition();
                for (step = 1; step < (baseOffsets.length >> 1); step++) {
                    pool[step].x = bossSprite.x + baseOffsets[step << 1] + offsetX[step];
                    pool[step].y = bossSprite.y + baseOffsets[(step << 1) + 1] + offsetY[step];
                }
                break;

            case 2:
                step = frame & 63; // Safe mod 64
                if (step == 1) {
                    int roll = nextRandomByte();
                    // Two bands of 128 give each pattern an even chance.
                    if (roll < 128) {
                        subState = 0;
                    } else {
                        subState = 1;
                    }
                }
                switch (subState) {
                    case 0:
                        bossSprite.move();
                        if ((step & 1) == 1) {
                            // roll >> 2 spreads the shot from -32 to 31 across slot 17, and roll
                            // >> 5 gives -4 to 3 vertically, assuming a 0 to 255 roll.
                            Sprite s = spawnShot(6, pool[17].centerX() - 32 + (nextRandomByte() >> 2), pool[17].centerY() - 4 + (nextRandomByte() >> 5), 0, 8);
                            if (s != null) {
                                s.variant = 0;
                            }
                        }
                        updateHeroPosition();
                        for (int k = 17; k <= 18; k++) {
                            pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                            pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                        }
                        break;
                    case 1:
                        // updateHeroPosition is not called for steps up to 15, so channelIndex and
                        // the bob stay frozen while slots 15 and 16 swing out and back.
                        if (step <= 15) {
                            if (step == 1) {
                                for (int k = 7; k <= 14; k++) {
                                    pool[k].life = 0;
                                }
                                pool[16].life = -1;
                                pool[15].life = -1;
                                setSlotMotion(pool[15], 15, 24, 0, 1);
                                setSlotMotion(pool[16], 16, -24, 0, 1);
                            } else if (step == 14) {
                                setSlotMotion(pool[15], 15, -24, 0, 1);
                                setSlotMotion(pool[16], 16, 24, 0, 1);
                            } else if (step == 15) {
                                Sprite enemy = null;
                                int idx;
                                // cellTypes holds (type, variant) pairs. Each pair spawns two
                                // bullets, whose last argument is 1 and then 2.
                                for (int k = 0; k < (cellTypes.length >> 1); k++) {
                                    idx = k << 1;
                                    enemy = spawnBullet(cellTypes[idx], pool[17].centerX(), pool[17].centerY(), idx, 6, 1);
                                    if (enemy != null) {
                                        enemy.variant = cellTypes[idx + 1];
                                    }
                                    enemy = spawnBullet(cellTypes[idx], pool[17].centerX(), pool[17].centerY(), idx, 6, 2);
                                    if (enemy != null) {
                                        enemy.variant = cellTypes[idx + 1];
                                    }
                                }
                                // Pair 15/16 is lit at this point. Setting 4 makes the next
                                // even-frame advance wrap to 0, which clears 15/16 and lights 7/8.
                                channelIndex = 4;
                            }
                            for (int k = 15; k <= 18; k++) {
                                pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                                pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                            }
                        } else {
                            bossSprite.move();
                            updateHeroPosition();
                            for (int k = 17; k <= 18; k++) {
                                pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                                pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                            }
                        }
                        break;
                }
                break;

            case 3:
                updateHeroPosition();
                for (step = 1; step <= 6; step++) {
                    pool[step].x = bossSprite.x + baseOffsets[step << 1] + offsetX[step];
                    pool[step].y = bossSprite.y + baseOffsets[(step << 1) + 1] + offsetY[step];
                }
                // For frames up to 20, slot 19 alternates between frames 0 and 2 every tick. After
                // that it changes only on even frames, giving 0, 0, 1, 1 over each four frames.
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        pool[19].animFrame = 0;
                    } else {
                        pool[19].animFrame = 2;
                    }
                } else if ((frame & 1) == 0) {
                    if ((frame & 3) < 2) {
                        pool[19].animFrame = 0;
                    } else {
                        pool[19].animFrame = 1;
                    }
                }
                if (frame == 1) {
                    pool[19].life = 10;
                    pool[19].centerAt(pool[0].centerX(), pool[0].centerY());
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                } else if (frame == 30) {
                    enterStage2(4);
                } else if (frame == 31) {
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                    pool[19].life = 0;
                } else if (frame == 35) {
                    mode = 0;
                    frame = 0;
                }
                break;

            case 4:
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        pool[19].animFrame = 0;
                    } else {
                        pool[19].animFrame = 2;
                    }
                } else if ((frame & 1) == 0) {
                    if ((frame & 3) < 2) {
                        pool[19].animFrame = 0;
                    } else {
                        pool[19].animFrame = 1;
                    }
                }
                if (frame < 10) {
                    spawnEffect(0, pool[17].centerX(), pool[17].centerY(), -3 + (nextRandomByte() >> 5), -3 + (nextRandomByte() >> 5));
                } else if (frame == 10) {
                    // Clears every slot, including 19, and then revives 19 alone for the final
                    // blast.
                    for (step = 0; step < poolCounts[7]; step++) {
                        pool[step].life = 0;
                    }
                    pool[19].life = 10;
                    pool[19].centerAt(pool[0].centerX(), pool[0].centerY());
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                } else if (frame == 40) {
                    enterStage2(5);
                } else if (frame == 45) {
                    currentPhase = 8;
                }
                break;
        }
    }

    private int cursor;
    private int currentPhase;

    private void updateState() {
        switch (currentPhase) {
            case 1:
                steerTowardBounds(bossSprite, 35, 80, 5, 30);
                updateStage();
                break;

            case 5:
                paused = false;
                poolCounts[2] = 0;
                // The boss waits 25 frames, then climbs one pixel per frame until it leaves the
                // screen, which ends the phase.
                if (frame > 25) {
                    bossSprite.dy = -1;
                    bossSprite.dx = 0;
                    bossSprite.move();
                    updateStage();
                    if (bossSprite.isOffScreen()) {
                        currentPhase = 8;
                        cursor = 0;
                    }
                    // random.nextInt() can be negative, so % 12 jitters the effect by -11 to 11
                    // around the centre.
                    spawnEffect(0,
                            bossSprite.centerX() + random.nextInt() % 12, bossSprite.centerY() + random.nextInt() % 12, 0, 6);
                }
                break;
        }
        // Incremented after every phase, so code that sets frame to 0 sees 1 on the next tick.
        frame++;
    }
}
