import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private final int[] attackTimes = {60, 110, 80, 120};
    private Image backBuffer;
    private int state;
    private int aimOffset;
    // Base offsets of the sprite type numbers of each group.
    public static int bossTypeBase;
    public static int bulletTypeBase;
    public static int coinCount;
    public static int debrisTypeBase;
    // Sprite pools, one row per group.
    private Sprite[][] actorGroups;
    // Parts of multi-part enemies.
    private Sprite[][] bossRightParts;
    private Sprite[][] effectGroups;
    // Active counts for the pools in actorGroups.
    private int[] poolCounts;
    private Sprite player;
    private int stunTimer;
    private int cooldown2;
    private final int[] projectileTypes;
    // Velocity x/y pairs per direction, in sixteenths.
    private final int[] directionTable;
    // Frame and transform pairs per direction.
    private final int[] frameTable;
    private final int[][][] frameData;
    private final byte[] byteFlags;
    private final byte[] leftSwayOffsets;
    private final byte[] levelCodes;
    private final int[][] animGroups;
    private boolean bossSpawned;
    private int bossTimer;
    private final byte[] animFrames;
    private final int[] jumpTable;
    private final int[] bossHeadPattern;
    public final byte[] packedData;
    private final byte[][] fontRows;
    public int score2;
    private int bestScore;
    private boolean blinkOn2;
    public static final int[] palette;
    private int frameCounter;
    public static short[] tileData;
    public static short[] groundTiles;
    public static short[] cosTable;
    public static short[] hitboxH;
    public static Image[] images;
    public static short[] dropX;
    public static boolean[] tileFlags;
    // Target locked by each homing missile.
    private Sprite[] lockedTargets;
    // Power-up flags.
    private boolean[] powerUps;

    private void updateEnemyShots2() {
        // Homing missiles: they damage what they hit and steer toward a locked target.
        for (int i = poolCounts[8] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[8][i];
            spawnEffect(11, sprite.centerX(), sprite.centerY(), 0, 0);
            sprite.animate();
            if (sprite.isFinished()) {
                removeSprite(8, i);
                continue;
            }

            if (poolCounts[1] > 0) {
                for (int j = 0; j < poolCounts[1]; j++) {
                    Sprite target = actorGroups[1][j];
                    // A missile spends all its health on the first live target it overlaps, and
                    // later overlaps in the same frame subtract 0. A missile with 30 health leaves
                    // a 50-health target at 20.
                    if (sprite.collides(target) && target.health > 0) {
                        target.health -= sprite.health;
                        sprite.health = 0;
                    }
                }
            }
            if (poolCounts[9] > 0) {
                for (int j = 0; j < poolCounts[9]; j++) {
                    Sprite target = actorGroups[9][j];
                    if (target.type != bossTypeBase + 29 && sprite.collides(target) && target.health > 0) {
                        target.health -= sprite.health;
                        sprite.health = 0;
                    }
                }
            }
            if (sprite.health <= 0) {
                spawnEffect(0, sprite.centerX(), sprite.centerY(), 0, 0);
                removeSprite(8, i);
                continue;
            }

            sprite.move();
            Sprite updateTarget;
            // Retargets only every fourth frame and only when pool 1 has sprites. A result equal
            // to the player means none was found, and the old lock is kept.
            if (((frameCounter & 3) == 0) && poolCounts[1] > 0 && (updateTarget = findNearestTarget(sprite)) != player) {
                lockedTargets[i] = updateTarget;
            }

            Sprite locked = lockedTargets[i];
            // Steering runs on even frames only, so a missile turns at most one direction step
            // every two frames.
            if (((frameCounter & 1) == 0) && locked != player) {
                int desired = sprite.directionTo(locked);
                if (desired != sprite.direction) {
                    // Turn one step toward the target, the other way round when it is more than 8 steps off.
                    if (Math.abs(sprite.direction - desired) <= 8) {
                        sprite.direction = sprite.direction < desired ? sprite.direction + 1 : sprite.direction - 1;
                        sprite.setDirection(sprite.direction, 10);
                    } else {
                        // Direction 2 chasing 14 is 12 steps off, so it steps down to 1 instead of
                        // up.
                        sprite.direction = sprite.direction < desired ? sprite.direction - 1 : sprite.direction + 1;
                        sprite.setDirection(sprite.direction, 10);
                    }
                }
            }

            // In state 12 missiles go for the nearest living sprite of group 7.
            if (state != 12) {
                continue;
            }

            // 65535 marks no candidate yet. Any living group 7 sprite that is closer replaces it.
            int bestDistance = 65535;
            Sprite bestTarget = null;
            for (int k = poolCounts[7] - 1; k >= 0; k--) {
                Sprite target;
                if ((target = actorGroups[7][k]).isFinished() || target.health <= 0) {
                    continue;
                }

                int distance = sprite.distanceTo(target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestTarget = target;
                }
            }

            if (bestTarget == null) {
                // The player stands for no target here and in the steering above, which skips
                // turning while the player is locked.
                bestTarget = player;
            }
            lockedTargets[i] = bestTarget;
            // Contact with the locked sprite detonates the missile, and the effect takes over the
            // target's velocity.
            if (bestTarget != player && sprite.collides(bestTarget) && bestTarget.health != 0) {
                fireWeapon(2);
                spawnEffect(0, sprite.centerX(), sprite.centerY(), bestTarget.vx, bestTarget.vy);
                removeSprite(8, i);
            }
        }
    }

    private final Sprite spawnTargeted(int l_type, int n_x, int n_y, int l_random) {
        // Spawns a shot aimed at the player.
        Sprite sprite;
        if ((sprite = spawnShot(l_type, n_x, n_y, 0, 0)) != null) {
            // The aim spread is the caller's value plus aimOffset. Nothing is aimed when spawnShot
            // returns null.
            sprite.aimAt(this.player, l_random + this.aimOffset);
        }
        return sprite;
    }

    private final Sprite spawnParticle(int l_type, int n_x, int n_y, int l_startY, int l_endY) {
        // Takes the next free slot of pool 3, or returns null when it is full.
        if (poolCounts[3] < 20) {
            Sprite sprite;
            (sprite = actorGroups[3][poolCounts[3]]).type = coinCount + l_type;
            sprite.reset(coinCount + l_type, n_x, n_y, l_startY, l_endY, this.projectileTypes[l_type]);
            poolCounts[3]++;
            if (this.powerUps[1]) {
                // Power-up 1 doubles the particle's health, so 3 becomes 6.
                sprite.health <<= 1;
            }
            return sprite;
        }
        return null;
    }

    private final Sprite spawnBullet2(int l_type, int lockIndex, int n_y, int n_speed, int l_random, int l_scale) {
        // Takes the next free slot of pool 1; the velocity comes from the direction
        // table scaled by l_scale.
        if (poolCounts[1] < 15) {
            Sprite sprite;
            (sprite = actorGroups[1][poolCounts[1]]).reset(l_type + bossTypeBase, n_y, n_speed, this.directionTable[l_random * 2] * l_scale >> 4, this.directionTable[l_random * 2 + 1] * l_scale >> 4, lockIndex);
            // Direction is taken back from the velocity just set, so the two agree.
            sprite.direction = sprite.velocityDirection();
            poolCounts[1]++;
            return sprite;
        }
        return null;
    }

    private final Sprite spawnBossShot(int l_type2, int l_type, int n_x, int n_y, int l_random, int l_scale) {
        // Same as spawnBullet2, for pool 9.
        if (poolCounts[9] < 6) {
            Sprite sprite;
            (sprite = actorGroups[9][poolCounts[9]]).reset(l_type2 + bossTypeBase, n_x, n_y, this.directionTable[l_random * 2] * l_scale >> 4, this.directionTable[l_random * 2 + 1] * l_scale >> 4, l_type);
            sprite.direction = sprite.velocityDirection();
            poolCounts[9]++;
            return sprite;
        }
        return null;
    }

    private static void initSprite(int l_type2, int l_type, int poolIndex, Sprite target) {
        // Resets a resting sprite with 100 health at the given position.
        target.reset(l_type2 + bossTypeBase, l_type, poolIndex, 0, 0, 100);
        target.direction = target.velocityDirection();
    }

    private void updateBossShots() {
        for (int i = poolCounts[4] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[4][i];
            // In this branch the sprite is neither moved, aged nor removed, so it lasts while the
            // boss is active.
            if (this.bossSpawned && sprite.type == bulletTypeBase + 4) {
                // Stays on the player while the boss is active.
                activateUnit(4, sprite);
                sprite.centerOn(this.player.centerX(), this.player.centerY());
            } else if (sprite.type == bulletTypeBase + 5) {
                sprite.move();
                sprite.animate();
                if (sprite.isFinished()) {
                    removeSprite(4, i);
                } else if ((frameCounter & 3) == 0) {
                    resolveCollisions(sprite);
                }
            } else {
                // Type 1 checks collisions and then still counts down its lifetime below.
                if (sprite.type == bulletTypeBase + 1) {
                    resolveCollisions(sprite);
                } else {
                    // These two types only fly on while x > -50.
                    if (sprite.type >= bulletTypeBase + 9 && sprite.type < bulletTypeBase + 9 + 2 && sprite.x > -50) {
                        sprite.move();
                        sprite.animate();
                        // Skipping the countdown keeps these types alive until they pass x -50.
                        continue;
                    }
                    // While stunTimer runs, type 3 sticks to the player and its lifetime is not
                    // counted. Afterwards it ages like the rest.
                    if (sprite.type == bulletTypeBase + 3 && this.stunTimer > 0) {
                        sprite.animate();
                        sprite.centerOn(this.player.centerX(), this.player.centerY());
                        resolveCollisions(sprite);
                        continue;
                    }
                }
                // Health counts down as a lifetime here.
                if (sprite.health <= 0) {
                    // Type 8 bursts into four debris at the middles of its left, right, top and
                    // bottom edges, each moving with it.
                    if (sprite.type == bulletTypeBase + 8) {
                        spawnDebris(1, sprite.x, sprite.centerY(), sprite.vx, sprite.vy);
                        spawnDebris(1, sprite.x + sprite.width, sprite.centerY(), sprite.vx, sprite.vy);
                        spawnDebris(1, sprite.centerX(), sprite.y, sprite.vx, sprite.vy);
                        spawnDebris(1, sprite.centerX(), sprite.y + sprite.height, sprite.vx, sprite.vy);
                    } else if (sprite.type == bulletTypeBase + 3 + 1) {
                        spawnAt(3, this.player);
                    }
                    removeSprite(4, i);
                    continue;
                }

                // The check comes before the decrement. With health 3 the sprite gets three more
                // moves and is removed on the fourth update.
                sprite.health--;
                sprite.move();
                sprite.animate();
            }
        }
    }

    private void updateEnemies() {
        for (int i = poolCounts[5] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[5][i];
            // Type is relative to debrisTypeBase. Types 0 and 1 have their own behaviour, and
            // other values only bounce and move.
            int type = sprite.type - debrisTypeBase;
            if (sprite.isFinished()) {
                removeSprite(5, i);
                continue;
            }

            // Bounce off the edges of the play field.
            if (sprite.y > 140) {
                sprite.vy = -Math.abs(sprite.vy);
            } else if (sprite.y < 5) {
                sprite.vy = Math.abs(sprite.vy);
            }
            if (sprite.x > 108) {
                sprite.vx = -Math.abs(sprite.vx);
            } else if (sprite.x < 5) {
                sprite.vx = Math.abs(sprite.vx);
            }

            if (this.blinkOn2) {
                switch (type) {
                    case 0:
                        spawnAt(8, sprite);
                        removeSprite(5, i);
                        break;
                    case 1:
                        // A random value of 200 gives 9 + (200 >> 6) = 12.
                        sprite.aimAt(player, 9 + (nextRandomByte() >> 6));
                        break;
                }
            }

            // Touching the player always scores 200 and removes the sprite. Type 0 also leaves
            // spawnAt(8), and type 1 adds 2 progress.
            if (sprite.intersects(this.player.x, this.player.y, this.player.width, this.player.height)) {
                addBonus(200);
                switch (type) {
                    case 0:
                        spawnAt(8, sprite);
                        break;
                    case 1:
                        addProgress(2);
                        break;
                }
                removeSprite(5, i);
                continue;
            }

            if (type == 1) {
                spawnEffect(7, sprite.centerX(), sprite.centerY(), 0, 0);
            }
            sprite.move();
            sprite.animate();
        }
    }

    private void animateSprite(Sprite effect) {
        int instruction = effect.getVar(0);
        int frame = effect.getVar(2);
        effect.move();

        // The frame follows the direction; where the type allows it, a sprite already
        // in the second half of its frame strip stays there.
        if (tileFlags[effect.type] && effect.frame >= effect.frames.length >> 1) {
            // Each direction has a two-frame pair: the table entry times 2 plus the parity of var
            // 2. Entry 3 on an odd step gives frame 7, and 15 in the second half of a 16-frame
            // strip.
            effect.frame = (this.frameTable[effect.direction << 1] << 1) + (frame & 1) + (effect.frames.length >> 1);
        } else {
            effect.frame = (this.frameTable[effect.direction << 1] << 1) + (frame & 1);
        }
        effect.transform = this.frameTable[(effect.direction << 1) + 1];


        switch (instruction) {
            case 1:
                // Stops at y 30..35 and then turns toward direction 8.
                if (effect.y >= 30 && effect.y <= 35 && (effect.vx != 0 || effect.vy != 0)) {
                    effect.vy = 0;
                    effect.vx = 0;
                } else if (effect.y >= 30 && effect.y <= 35 && effect.direction != 8) {
                    if (effect.direction > 8) {
                        if (--effect.direction == 8) {
                            effect.setDirection(8, 4);
                        }
                    } else if (++effect.direction == 8) {
                        effect.setDirection(8, 4);
                    }
                }

                break;
            case 2:
                // Turns toward direction 8 after step 22 and stops at step 35.
                if (frame == 35) {
                    effect.vy = 0;
                    effect.vx = 0;
                } else if (frame > 22) {
                    if (effect.direction != 8) {
                        if (effect.direction > 8) {
                            if (--effect.direction == 8) {
                                effect.setDirection(8, 4);
                            }
                        } else if (++effect.direction == 8) {
                            effect.setDirection(8, 4);
                        }
                    } else {
                        // Once at 8, the velocity is set again every frame until step 35.
                        effect.setDirection(8, 4);
                    }
                }
                break;
            case 3:
                // Turns one step on even steps once y reaches 80 or direction passes 12, wrapping
                // from 15 to 0.
                if (effect.y < 80 && effect.direction <= 12 || (frame & 1) != 0) {
                    break;
                }
                effect.direction++;
                if (effect.direction > 15) {
                    effect.direction = 0;
                }
                effect.setDirection(effect.direction, 4);

                break;
            case 4:
                // Turns downward one step on even steps once y reaches 80 or direction is below 4.
                // It holds at 0 without wrapping.
                if (effect.y < 80 && effect.direction >= 4 || (frame & 1) != 0 || effect.direction == 0) {
                    break;
                }
                effect.direction--;
                effect.setDirection(effect.direction, 4);
                break;
        }
        // Now and then fires a shot at the player.
        if ((frame & 31) == 5 && nextRandomByte() < 80) {
            spawnTargeted(2, effect.centerX(), effect.centerY(), 5);
        }
    }

    private void updateBossLeftWing(Sprite effect, int type) {
        // State 0 sinks and now and then moves on to 1; 1 leads to 2, which repeats
        // until it moves on to 4, which leads back to 0. State 3 holds still.
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.effectGroups[type];
        switch (instruction) {
            case 0:
                switch (effect.getVar(1)) {

                    case 0:
                        if ((frameCounter & 1) == 0) {
                            // On even frames it sinks 5, unless the random value is 245 or more,
                            // which starts state 1 at step 0.
                            if (nextRandomByte() < 245) {
                                effect.y += 5;
                            } else {
                                effect.setVar(1, 1);
                                effect.setVar(3, 0);
                            }
                        }
                        effect.y -= this.bestScore;
                        positionParts(frameData[0][animFrames[effect.getVar(3)]], type, effect.x, effect.y);
                        if ((frameCounter & 1) == 0) {
                            sprites[2].frame = this.byteFlags[effect.getVar(3) << 1];
                            sprites[2].transform = this.byteFlags[(effect.getVar(3) << 1) + 1];
                            effect.incVar(3);
                            if (effect.getVar(3) >= this.animFrames.length) {
                                effect.setVar(3, 0);
                                return;
                            }

                            return;
                        }

                        return;

                    case 1:
                        effect.y -= this.bestScore;
                        if ((frameCounter & 1) == 0) {
                            effect.y += this.leftSwayOffsets[effect.getVar(3)];
                        }
                        positionParts(frameData[1][effect.getVar(3)], type, effect.x, effect.y);
                        if ((frameCounter & 1) == 0) {
                            sprites[2].frame = this.byteFlags[effect.getVar(3) << 1];
                            sprites[2].transform = this.byteFlags[(effect.getVar(3) << 1) + 1];
                            effect.incVar(3);
                            // Four steps over eight frames. Then part 2 goes to health -1 and
                            // parts 6 and 7 to 100 for state 2.
                            if (effect.getVar(3) >= 4) {
                                effect.setVar(3, 0);
                                effect.setVar(1, 2);
                                sprites[2].health = -1;
                                sprites[6].health = sprites[7].health = 100;
                                return;
                            }

                            return;
                        }

                        return;

                    case 2:
                        effect.y -= this.bestScore;
                        positionParts(frameData[2][effect.getVar(3)], type, effect.x, effect.y);
                        sprites[6].frame = this.levelCodes[effect.getVar(3) << 1];
                        sprites[7].transform = this.levelCodes[(effect.getVar(3) << 1) + 1];
                        effect.incVar(3);
                        // State 2 steps every frame. After four steps it restores part 2 and
                        // repeats, or moves to state 4 when the random value is below 64.
                        if (effect.getVar(3) >= 4) {
                            effect.setVar(3, 0);
                            if (nextRandomByte() < 64) {
                                effect.setVar(1, 4);
                            }
                            sprites[2].health = 100;
                            sprites[6].health = sprites[7].health = -1;
                        }
                        // Touching part 7 kills the player.
                        if (sprites[7].collides(player)) {
                            player.health = 0;
                            return;
                        }

                        return;

                    case 3:
                        return;

                    case 4:
                        effect.y -= this.bestScore;
                        if ((frameCounter & 1) == 0) {
                            effect.y += this.leftSwayOffsets[3 - effect.getVar(3)];
                        }
                        // Indexes run 3, 2, 1, 0, then the sprite returns to state 0.
                        positionParts(frameData[1][3 - effect.getVar(3)], type, effect.x, effect.y);
                        if ((frameCounter & 1) == 0) {
                            // The shift binds after the subtraction, so this reads (3 - var 3) <<
                            // 1. With var 3 at 1 it is index 4, so the state 1 table plays
                            // backwards.
                            sprites[2].frame = this.byteFlags[3 - effect.getVar(3) << 1];
                            sprites[2].transform = this.byteFlags[(3 - effect.getVar(3) << 1) + 1];
                            effect.incVar(3);
                            if (effect.getVar(3) >= 4) {
                                effect.setVar(3, 0);
                                effect.setVar(1, 0);
                            }
                        }

                        return;
                }
        }
    }

    private void positionParts(int[] source, int coreType, int l_type3, int l_type) {
        // Places each part at its x/y offset from the given point.
        Sprite[] sprites = this.effectGroups[coreType];
        // The part count comes from fontRows[0].length. The source needs two entries per part, and
        // the row needs at least that many sprites.
        for (int i = 0; i < this.fontRows[0].length; i++) {
            sprites[i].x = l_type3 + source[i << 1];
            sprites[i].y = l_type + source[(i << 1) + 1];
        }
    }

    private void updateBossRightWing(Sprite effect, int type) {
        // State 0 descends to y 110, state 1 pauses, state 2 climbs back to y 20
        // while firing.
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.bossRightParts[type];
        int choice = effect.getVar(3);
        switch (instruction) {
            case 0:
                switch (effect.getVar(1)) {

                    case 0:
                        effect.move();
                        positionBossArms(this.animGroups[0][this.animFrames[choice]], type, effect.x, effect.y);
                        if ((frameCounter & 1) == 0) {
                            int frame = effect.frame = this.animFrames[choice];
                            sprites[0].frame = frame;
                            sprites[1].frame = frame;
                            sprites[1].transform = 1;
                            effect.incVar(3);
                            if (effect.getVar(3) >= this.animFrames.length) {
                                effect.setVar(3, 0);
                            }
                        }
                        if (effect.y > 110) {
                            effect.setVar(1, 1);
                            effect.setVar(3, 0);
                            effect.vy = 0;
                        }

                        return;


                    case 1:
                        effect.move();
                        positionBossArms(this.animGroups[1][0], type, effect.x, effect.y);
                        effect.frame = 3;
                        sprites[0].frame = 3;
                        sprites[1].frame = 3;
                        sprites[1].transform = 1;
                        effect.incVar(3);
                        // State 1 lasts two updates, with var 3 going 0, 1, 2. After that it
                        // climbs with vy -5.
                        if (effect.getVar(3) > 1) {
                            effect.setVar(3, 0);
                            effect.setVar(1, 2);
                            effect.vy = -5;
                        }

                        return;

                    case 2:
                        effect.x += effect.vx;
                        if (choice == 2) {
                            // x and y are stepped by hand so y can be scaled. With vy -5, choice 2
                            // climbs 10 per frame and may fire spreads with values 4, 8 and 12.
                            // Other choices climb -5 >> 1 = -3, since the shift rounds down.
                            effect.y += (effect.vy << 1);
                            if (nextRandomByte() < 100) {
                                for (int l_fromX = 4; l_fromX <= 12; l_fromX += 4) {
                                    spawnSpreadShot(2, effect.centerX(), effect.y + effect.height, l_fromX, 6, 0);
                                }
                            }
                        } else {
                            effect.y += effect.vy >> 1;
                        }
                        positionBossArms(this.animGroups[2][this.animFrames[choice]], type, effect.x, effect.y);
                        effect.frame = 4 + this.animFrames[choice];
                        sprites[0].frame = 4 + this.animFrames[choice];
                        sprites[1].frame = 4 + this.animFrames[choice];
                        sprites[1].transform = 1;
                        if ((frameCounter & 1) == 0) {
                            effect.incVar(3);
                            if (effect.getVar(3) >= this.animFrames.length) {
                                effect.setVar(3, 0);
                            }

                        }
                        if (effect.y < 20) {
                            effect.setVar(1, 0);
                            effect.setVar(3, 0);
                            effect.vy = 3;
                        }

                        return;

                }
            // A var 1 outside 0..2, or any other instruction, does nothing.
            default:
                return;
        }
    }

    private void positionBossArms(int source, int type, int l_type3, int l_type) {
        // Places the two side parts left and right of the given point.
        Sprite[] sprites;
        (sprites = this.bossRightParts[type])[0].x = l_type3 - 14;
        sprites[0].y = l_type + source;
        sprites[1].x = l_type3 + 15;
        sprites[1].y = l_type + source;
    }

    private void updateBossCore(Sprite effect, int type) {
        // State 0 plays six opening steps; state 1 chases the player, and catching
        // it starts the boss.
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.effectGroups[type];
        int choice = effect.getVar(3);
        switch (instruction) {
            case 0:
                switch (effect.getVar(1)) {

                    case 0:
                        effect.y -= bestScore;
                        sprites[0].y -= bestScore;
                        // Six opening steps. At step 3 the core jumps to 10 left of part 0, and at
                        // step 5 part 0 goes to health -1. The core shows frames 0..2 over steps
                        // 3..5, and part 0 shows frames 0..4.
                        if (choice == 3) {
                            effect.x = sprites[0].x - 10;
                        } else if (choice == 5) {
                            sprites[0].health = -1;
                        }
                        if (choice >= 3) {
                            effect.frame = choice - 3;
                        }
                        if (choice <= 4) {
                            sprites[0].frame = choice;
                        }
                        effect.incVar(3);
                        if (effect.getVar(3) >= 6) {
                            effect.setVar(1, 1);
                            // State 1 starts at step 1, so its first frame is 3. After that the
                            // frames cycle through 2..5.
                            effect.setVar(3, 1);
                        }

                        return;


                    case 1:
                        effect.aimAt(player, 2);
                        effect.move();
                        effect.frame = choice + 2;
                        effect.incVar(3);
                        if (effect.getVar(3) >= 4) {
                            effect.setVar(3, 0);
                        }
                        // The boss starts only while none is spawned and cooldown2 has run out.
                        // removeSprite(9, type) takes type as the core's pool 9 index.
                        if (!(this.bossSpawned) && cooldown2 <= 0 && effect.collides(player)) {
                            removeSprite(9, type);
                            spawnAt(4, player);
                            this.bossSpawned = true;
                            this.bossTimer = 100;
                        }

                        return;

                }
        }
        return;

    }

    private void updateTurret(Sprite effect, int type) {
        // State 0 sinks slowly; state 1 opens part 0, fires a spread at step 7 and
        // closes it again.
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.effectGroups[type];
        int choice = effect.getVar(3);
        switch (instruction) {
            case 0:
                switch (effect.getVar(1)) {

                    case 0:
                        effect.y -= bestScore;
                        sprites[0].x = effect.x + 3;
                        sprites[0].y = effect.y + 8;
                        effect.frame = animFrames[choice & 3];
                        // Sinks 2 every fourth frame for 25 counts, which is 50 in all over 100
                        // frames, before opening.
                        if ((frameCounter & 3) == 0) {
                            effect.y += 2;
                            effect.incVar(3);
                            if (effect.getVar(3) >= 25) {
                                effect.setVar(3, 0);
                                effect.setVar(1, 1);
                            }
                        }

                        return;

                    case 1:
                        effect.y -= bestScore;
                        sprites[0].y -= bestScore;
                        // State 1 takes 16 frames. Part 0 is set to 100 health at steps 0 and 1,
                        // gets frame 1 at step 2 and fires at 7. It gets frame 0 at 13 and 14 and
                        // is set to -1 at 15.
                        if (choice < 2) {
                            sprites[0].health = 100;
                        } else if (choice == 2) {
                            sprites[0].frame = 1;
                        } else if (choice == 7) {
                            // Four shots, taking the packedData pairs at indexes 0, 4, 8 and 12.
                            int index = 0;
                            do {
                                spawnShot(2, sprites[0].x + 12, sprites[0].y + 9, this.packedData[index << 1], this.packedData[(index << 1) + 1]);
                                index += 4;
                            } while (index < 16);
                        } else if (choice == 13 || choice == 14) {
                            sprites[0].frame = 0;
                        } else if (choice == 15) {
                            sprites[0].health = -1;
                        }
                        effect.incVar(3);
                        if (effect.getVar(3) >= 16) {
                            effect.setVar(3, 0);
                            effect.setVar(1, 0);
                        }

                        return;

                }
        }
    }

    private void updateSwarm(Sprite effect, int type) {
        // Follows the player sideways, bobs between y 10 and 80 and now and then
        // fires a ring of shots.
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.bossRightParts[type];
        switch (instruction) {
            case 0:
                // Within 10 of the player's x, the sideways speed is kept.
                if (effect.x < this.player.x - 10) {
                    effect.vx = 1;
                } else if (effect.x > this.player.x + 10) {
                    effect.vx = -1;
                }
                // Between y 10 and 80 the vertical speed is kept, so the sprite bobs: up at 1,
                // down at 2.
                if (effect.y > 80) {
                    effect.vy = -1;
                } else if (effect.y < 10) {
                    effect.vy = 2;
                }
                effect.move();
                positionSwarm(this.jumpTable, type, effect.x, effect.y);
                sprites[0].animate();
                sprites[1].animate();
                sprites[1].transform = 1;
                // Part 2 is moved against the body's motion after being placed, so it trails by
                // one step of velocity.
                sprites[2].x -= effect.vx;
                sprites[2].y -= effect.vy;
                if (nextRandomByte() < 5) {
                    // Seven shots come from pairs 1..7. The head's ring uses all 16 pairs, so
                    // packedData holds at least 32 values.
                    for (int index = 1; index < 8; index++) {
                        spawnShot(2, effect.x + 10, effect.y + 3, this.packedData[index << 1], this.packedData[(index << 1) + 1]);
                    }
                }

                return;

        }
    }

    private void positionSwarm(int[] source, int type, int l_type3, int l_type) {
        // Places the three parts at their x/y offsets from the given point.
        Sprite[] sprites = this.bossRightParts[type];
        for (int i = 0; i < 3; i++) {
            sprites[i].x = l_type3 + source[i << 1];
            sprites[i].y = l_type + source[(i << 1) + 1];
        }
    }

    private void updateBossHead(Sprite effect, int type) {
        int instruction = effect.getVar(0);
        Sprite[] sprites = this.bossRightParts[type];
        switch (instruction) {
            case 0:
                if (effect.x < this.player.x - 10) {
                    effect.vx = 1;
                } else if (effect.x > this.player.x + 10) {
                    effect.vx = -1;
                }
                if (effect.y > 80) {
                    effect.vy = -1;
                } else if (effect.y < 10) {
                    effect.vy = 2;
                }
                effect.move();
                positionBossHead(bossHeadPattern, type, effect.x, effect.y);
                effect.animate();
                sprites[0].animate();
                sprites[1].animate();
                sprites[2].animate();
                sprites[1].transform = 1;
                if (nextRandomByte() < 5) {

                    for (int index = 0; index < 16; index++) {
                        spawnShot(2, effect.x + 14, effect.y + 25, this.packedData[(index << 1)], this.packedData[(index << 1) + 1]);
                    }
                }
                return;
        }
    }

    private void positionBossHead(int[] source, int type, int l_type3, int l_type) {
        // Places the three parts at their x/y offsets from the given point.
        Sprite[] sprites = this.bossRightParts[type];
        for (int i = 0; i < 3; i++) {
            sprites[i].x = l_type3 + source[(i << 1)];
            sprites[i].y = l_type + source[(i << 1) + 1];
        }
    }
}
