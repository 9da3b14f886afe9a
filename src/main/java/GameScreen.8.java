import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private int state;
    private final int fontHeight = font.getHeight();
    private int keyCode;
    private boolean keyReleased;
    private int cursor;
    private int stageIndex;
    private byte[] buffer = new byte[16];
    private int historyLength;
    private final Form nameForm = new Form("name");
    private String nameText = "sf";
    /**
     * The initial text must fit the maximum size of 5 characters, or the TextField constructor
     * throws IllegalArgumentException. Constraint 0 is TextField.ANY.
     */
    private TextField nameField = new TextField("name", nameText, 5, 0);
    /**
     * Command type 8 is Command.ITEM, with priority 1.
     */
    private Command okCommand = new Command("ok", 8, 1);
    private Random random;
    public static int bossTypeBase;
    public static int bulletTypeBase;
    public static int coinCount;
    public static int debrisTypeBase;
    private boolean paused;
    private Sprite[][] actorGroups;
    private int[] poolCounts;
    private Sprite player;
    private Sprite bossSprite;
    private final byte[] runFrames;
    private int currentPhase;
    private final int[][] damageLimits;
    private int frame;
    private int[] displaceX;
    private int[] displaceY;
    private final int[][] laserGroups;
    private final int[] spawnRow;
    private boolean bossActive2;
    private int subState;
    private int mode;
    public int score2;
    private final int[] dirs;
    public static final int[] ROW_BASE;
    public static short[] frameTable;
    public static Image[] images;
    public static short[] offsetTable;

    /**
     * Runs the mode machine for actorGroups[7]: mode 0 leads to 4, 4 to 1, 2 to 3, and mode 5
     * hands over to currentPhase 8. The caller increments frame after this returns, so setting
     * frame to 0 makes the first tick of the new mode see frame 1.
     */
    private void updateAnimation() {
        Sprite[] actors = this.actorGroups[7];
        // This runs before the mode logic, so a slot motion set further down is first ticked on
        // the next call.
        this.tickSlotMotion(actors, this.poolCounts[7]);
        switch (mode) {
            case 0: {
                // Frame 0 places both anchors and sprite 6 at negative y, all with vy 2. They
                // descend together until sprite 6 reaches y 0.
                if (frame == 0) {
                    actors[4].setOffset(35, -30);
                    actors[5].setOffset(90, -30);
                    actors[6].moveTo(64, -60);
                    actors[6].vx = 0;
                    actors[5].vx = 0;
                    actors[4].vx = 0;
                    actors[6].vy = 2;
                    actors[5].vy = 2;
                    actors[4].vy = 2;
                    this.applyOffsets();
                }
                else if (actors[6].y < 0) {
                    actors[4].step();
                    actors[5].step();
                    actors[6].step();
                    // The index (frame & 15) >> 2 is 0..3 and changes every 4 frames, so runFrames
                    // needs at least four entries. For example, frame 9 gives index 2.
                    if ((frame & 3) == 0) {
                        actors[6].animFrame = runFrames[(frame & 15) >> 2];
                    }
                    // The +1 and -1 calls come 8 frames apart in each 16-frame cycle, so each push
                    // on a limb is matched by its reverse within the cycle.
                    if ((frame & 15) == 1) {
                        this.setSlotMotion(actors[0], 0, 0, 1, 4);
                        this.setSlotMotion(actors[1], 1, 0, 1, 4);
                        this.setSlotMotion(actors[2], 2, 0, 1, 4);
                        this.setSlotMotion(actors[3], 3, 0, 1, 4);
                    }
                    else if ((frame & 15) == 9) {
                        this.setSlotMotion(actors[0], 0, 0, -1, 4);
                        this.setSlotMotion(actors[1], 1, 0, -1, 4);
                        this.setSlotMotion(actors[2], 2, 0, -1, 4);
                        this.setSlotMotion(actors[3], 3, 0, -1, 4);
                    }
                    this.applyOffsets();
                }
                else {
                    mode = 4;
                    frame = 0;
                }
                break;
            }
            case 1: {
                this.steerTowardBounds(actors[4], 10, 70, 40, 60);
                actors[4].step();
                // actors[5] is steered after actors[4] has stepped, so it reads actors[4]'s
                // updated centerX.
                this.steerTowardBounds(actors[5], actors[4].centerX(), 100, 40, 60);
                actors[5].step();
                // A pattern cycle is 128 frames long. The variant is drawn once, at patTime 1, and
                // kept for the whole cycle.
                int patTime = frame & 127;
                if (patTime == 1) {
                    int dir;
                    // The split at 128 makes both variants equally likely for a byte in 0..255.
                    if ((dir = this.nextRandomByte()) < 128) {
                        subState = 0;
                    }
                    else {
                        subState = 1;
                    }
                }
                switch (subState) {
                    case 0:
                        // The first half works on limbs 0 and 2. The code after this block repeats
                        // the same timeline on limbs 1 and 3, 64 frames later: 2→66, 10→74,
                        // 51→115, 55→119.
                        if (patTime <= 63) {
                            if (patTime == 2) {
                                // Clearing displaceY first means applyOffsets starts the limb from
                                // its spawnRow offset alone.
                                displaceY[0] = 0;
                                displaceY[2] = 0;
                                this.setSlotMotion(actors[0], 0, 0, 2, 8);
                                this.setSlotMotion(actors[2], 2, 0, 2, 8);
                            }
                            else if (patTime == 6) {
                                actors[4].animFrame = 1;
                            }
                            else if (patTime == 10) {
                                actors[0].animFrame = 1;
                            }
                            else if (patTime > 10 && patTime < 51) {
                                // This fires once per frame for 40 frames (11 to 50). With a byte
                                // in 0..255, -1 + byte % 3 gives -1..1 and 10 + (byte >> 6) gives
                                // 10..13.
                                this.spawnShot(bulletTypeBase - coinCount + 0, actors[0].centerX(), actors[0].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                            }
                            else if (patTime == 51) {
                                actors[0].animFrame = 0;
                                this.setSlotMotion(actors[0], 0, 0, -2, 8);
                                this.setSlotMotion(actors[2], 2, 0, -2, 8);
                            }
                            else if (patTime == 55) {
                                actors[4].animFrame = 0;
                            }
                            if ((frame & 15) == 1) {
                                this.setSlotMotion(actors[1], 1, 0, 1, 4);
                                this.setSlotMotion(actors[3], 3, 0, 1, 4);
                            }
                            else if ((frame & 15) == 9) {
                                this.setSlotMotion(actors[1], 1, 0, -1, 4);
                                this.setSlotMotion(actors[3], 3, 0, -1, 4);
                            }
                            // This break leaves the subState switch, not just the if. The
                            // runFrames and applyOffsets steps after the switch still run.
                            break;
                        }
                        if (patTime == 66) {
                            displaceY[1] = 0;
                            displaceY[3] = 0;
                            this.setSlotMotion(actors[1], 1, 0, 2, 8);
                            this.setSlotMotion(actors[3], 3, 0, 2, 8);
                        }
                        else if (patTime == 70) {
                            actors[5].animFrame = 3;
                        }
                        else if (patTime == 74) {
                            actors[1].animFrame = 1;
                        }
                        else if (patTime > 74 && patTime < 115) {
                            this.spawnShot(bulletTypeBase - coinCount + 0, actors[1].centerX(), actors[1].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                        }
                        else if (patTime == 115) {
                            actors[1].animFrame = 0;
                            this.setSlotMotion(actors[1], 1, 0, -2, 8);
                            this.setSlotMotion(actors[3], 3, 0, -2, 8);
                        }
                        else if (patTime == 119) {
                            actors[5].animFrame = 2;
                        }
                        if ((frame & 15) == 1) {
                            this.setSlotMotion(actors[0], 0, 0, 1, 4);
                            this.setSlotMotion(actors[2], 2, 0, 1, 4);
                            break;
                        }
                        if ((frame & 15) == 9) {
                            this.setSlotMotion(actors[0], 0, 0, -1, 4);
                            this.setSlotMotion(actors[2], 2, 0, -1, 4);
                            break;
                        }
                        break;
                    case 1:
                        if (patTime <= 63) {
                            // Volleys fire at patTime 16, 20, 24 and 28. Each fires 8 bullets at
                            // directions start, start+4, ... below 32, with start 0..3, so the
                            // four volleys cover all 32 directions once. For example, patTime 20
                            // fires 1, 5, ..., 29.
                            if (patTime >= 16 && patTime < 32 && (patTime & 3) == 0) {
                                for (int ele = (patTime - 16) >> 2; ele < 32; ele += 4) {
                                    this.spawnBullet(2, actors[0].x + 10, actors[0].y + 24, ele, 6, 1);
                                }
                            }
                        }
                        else if (patTime >= 80 && patTime < 96 && (patTime & 3) == 0) {
                            for (int ele = (patTime - 80) >> 2; ele < 32; ele += 4) {
                                this.spawnBullet(2, actors[1].x + 9, actors[1].y + 19, ele, 6, 1);
                            }
                        }
                        if ((frame & 15) == 1) {
                            this.setSlotMotion(actors[0], 0, 0, 1, 4);
                            this.setSlotMotion(actors[1], 1, 0, 1, 4);
                            this.setSlotMotion(actors[2], 2, 0, 1, 4);
                            this.setSlotMotion(actors[3], 3, 0, 1, 4);
                            break;
                        }
                        if ((frame & 15) == 9) {
                            this.setSlotMotion(actors[0], 0, 0, -1, 4);
                            this.setSlotMotion(actors[1], 1, 0, -1, 4);
                            this.setSlotMotion(actors[2], 2, 0, -1, 4);
                            this.setSlotMotion(actors[3], 3, 0, -1, 4);
                            break;
                        }
                        break;
                }
                if ((frame & 3) == 0) {
                    actors[6].animFrame = runFrames[(frame & 15) >> 2];
                }
                this.applyOffsets();
                break;
            }
            case 2: {
                // Frames 0..30 emit three effects per frame. Each velocity is -3 + (byte >> 5),
                // which is -3..4 for a byte in 0..255. actorGroups[7] is the same array as actors.
                if (frame < 31) {
                    this.spawnEffect(0, actors[0].centerX(), this.actorGroups[7][0].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[1].centerX(), this.actorGroups[7][1].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[6].centerX(), this.actorGroups[7][6].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    break;
                }
                if (frame == 31) {
                    actors[6].delay = 0;
                    actors[0].animFrame = 0;
                    actors[1].animFrame = 0;
                    this.enterStage2(2);
                    break;
                }
                if (frame >= 32 && frame <= 37) {
                    // Frames 32..37 set delay 0 on sprites 5 down to 0, one per frame.
                    actors[37 - frame].delay = 0;
                    break;
                }
                if (frame == 38) {
                    // Arm roots 7 and 13 move to the centerX of limbs 0 and 1, at y 8. alignArms
                    // then lays the segments out toward limbs 2 and 3.
                    actors[7].moveTo(actors[0].centerX(), 8);
                    this.actorGroups[7][13].moveTo(actors[1].centerX(), 8);
                    this.alignArms();
                    break;
                }
                // Frames 39..63 do nothing, which leaves a pause before the delays are set.
                if (frame >= 64 && frame <= 67) {
                    actors[frame - 64].delay = 10;
                    break;
                }
                if (frame >= 68 && frame <= 79) {
                    // The index runs backwards over the arm sprites: frame 68 gives 18, and frame
                    // 79 gives 7.
                    actors[11 - (frame - 68) + 7].delay = 10;
                    break;
                }
                if (frame == 80) {
                    // Mode 3 starts with bossSprite.delay taken from damageLimits[4][1].
                    bossSprite.delay = damageLimits[4][1];
                    mode = 3;
                    frame = 0;
                    break;
                }
                break;
            }
            case 3: {
                this.steerTowardBounds(actors[4], 10, 100, 40, 90);
                actors[4].step();
                this.steerTowardBounds(actors[5], actors[4].centerX(), 130, 40, 90);
                actors[5].step();
                this.steerTowardBounds(actors[7], 10, 100, -5, -5);
                actors[7].step();
                this.steerTowardBounds(actors[13], 70, 150, -5, -5);
                actors[13].step();
                int patTime = frame & 127;
                if (patTime == 1) {
                    int dir;
                    // Thresholds 85 and 170 split a byte in 0..255 into three near-equal variants.
                    if ((dir = this.nextRandomByte()) < 85) {
                        subState = 0;
                    }
                    else if (dir < 170) {
                        subState = 1;
                    }
                    else {
                        subState = 2;
                    }
                }
                switch (subState) {
                    case 0: {
                        // Every path in this case ends in break, so it never falls into case 1.
                        if (patTime <= 63) {
                            if (patTime == 10) {
                                actors[0].animFrame = 1;
                                break;
                            }
                            if (patTime > 10 && patTime < 51) {
                                this.spawnShot(bulletTypeBase - coinCount + 0, actors[0].centerX(), actors[0].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                                break;
                            }
                            if (patTime == 51) {
                                actors[0].animFrame = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            if (patTime == 74) {
                                actors[1].animFrame = 1;
                                break;
                            }
                            if (patTime > 74 && patTime < 115) {
                                this.spawnShot(bulletTypeBase - coinCount + 0, actors[1].centerX(), actors[1].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                                break;
                            }
                            if (patTime == 115) {
                                actors[1].animFrame = 0;
                                break;
                            }
                            break;
                        }
                    }
                    case 1: {
                        // Each +10 push is reversed by a -10 push 8 frames later. Limbs 0/2 and
                        // 1/3 alternate every 16 frames, so all pushes have cancelled by patTime
                        // 112.
                        switch (patTime) {
                            case 16:
                            case 48:
                            case 80: {
                                this.setSlotMotion(actors[0], 0, 0, 10, 8);
                                this.setSlotMotion(actors[2], 2, 0, 10, 8);
                                break;
                            }
                            case 24:
                            case 56:
                            case 88: {
                                this.setSlotMotion(actors[0], 0, 0, -10, 8);
                                this.setSlotMotion(actors[2], 2, 0, -10, 8);
                                break;
                            }
                            case 32:
                            case 64:
                            case 96: {
                                this.setSlotMotion(actors[1], 1, 0, 10, 8);
                                this.setSlotMotion(actors[3], 3, 0, 10, 8);
                                break;
                            }
                            case 40:
                            case 72:
                            case 104: {
                                this.setSlotMotion(actors[1], 1, 0, -10, 8);
                                this.setSlotMotion(actors[3], 3, 0, -10, 8);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // patTime 16, 24, ..., 56 gives subIdx 0..5 and fires from sprites 7..12.
                        // patTime 80..120 does the same from 13..18. laserGroups needs six rows,
                        // and both arms share them: patTime 40 and 104 both use row 3.
                        if (patTime >= 16 && patTime <= 56 && (patTime & 7) == 0) {
                            int subIdx = (patTime - 16) >> 3;
                            for (int ele = 0; ele < laserGroups[subIdx].length; ++ele) {
                                this.spawnBullet(2, actors[7 + subIdx].x + 14, actors[7 + subIdx].y + 8, laserGroups[subIdx][ele], 6, 1);
                            }
                            break;
                        }
                        if (patTime >= 80 && patTime <= 120 && (patTime & 7) == 0) {
                            int subIdx = (patTime - 80) >> 3;
                            for (int ele = 0; ele < laserGroups[subIdx].length; ++ele) {
                                this.spawnBullet(2, actors[13 + subIdx].x + 14, actors[13 + subIdx].y + 8, laserGroups[subIdx][ele], 6, 1);
                            }
                            break;
                        }
                        break;
                    }
                }
                // applyOffsets must come first, because alignArms spreads the segments toward the
                // updated positions of limbs 2 and 3.
                this.applyOffsets();
                this.alignArms();
                break;
            }
            case 4: {
                // Frames 0..20 flip sprites 19 and 20 between animFrame 0 and 3 on every frame.
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        actors[20].animFrame = 0;
                        actors[19].animFrame = 0;
                    }
                    else {
                        actors[20].animFrame = 3;
                        actors[19].animFrame = 3;
                    }
                }
                else if ((frame & 1) == 0 && frame < 40) {
                    int idx = (frame & 7) >> 1;
                    actors[19].animFrame = actors[20].animFrame = runFrames[idx];
                    if (idx != 1 && idx != 2) {
                        actors[19].y += 2;
                        actors[20].y += 2;
                    }
                    else {
                        actors[19].y -= 2;
                        actors[20].y -= 2;
                    }
                }
                if (frame == 1) {
                    this.spawnEffect(2, actors[0].centerX(), actors[0].y - 20, 0, 0);
                    this.spawnEffect(2, actors[1].centerX(), actors[1].y - 20, 0, 0);
                    actors[20].delay = 10;
                    actors[19].delay = 10;
                    actors[19].moveTo(actors[0].centerX(), actors[0].y - 20);
                    actors[20].moveTo(actors[1].centerX(), actors[1].y - 20);
                }
                else if (frame == 30) {
                    this.enterStage2(1);
                }
                else if (frame == 40) {
                    this.spawnEffect(2, actors[19].centerX(), actors[19].centerY(), 0, 0);
                    this.spawnEffect(2, actors[20].centerX(), actors[20].centerY(), 0, 0);
                    actors[20].delay = 0;
                    actors[19].delay = 0;
                }
                else if (frame == 45) {
                    // Because frame is reset, the first mode 1 tick sees patTime 1 and draws a
                    // variant.
                    mode = 1;
                    frame = 0;
                }
                if ((frame & 15) == 1) {
                    this.setSlotMotion(actors[0], 0, 0, 1, 4);
                    this.setSlotMotion(actors[1], 1, 0, 1, 4);
                    this.setSlotMotion(actors[2], 2, 0, 1, 4);
                    this.setSlotMotion(actors[3], 3, 0, 1, 4);
                }
                else if ((frame & 15) == 9) {
                    this.setSlotMotion(actors[0], 0, 0, -1, 4);
                    this.setSlotMotion(actors[1], 1, 0, -1, 4);
                    this.setSlotMotion(actors[2], 2, 0, -1, 4);
                    this.setSlotMotion(actors[3], 3, 0, -1, 4);
                }
                if ((frame & 3) == 0) {
                    actors[6].animFrame = runFrames[(frame & 15) >> 2];
                }
                this.applyOffsets();
                break;
            }
            case 5: {
                if (frame < 31) {
                    this.spawnEffect(0, actors[0].centerX(), this.actorGroups[7][0].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[1].centerX(), this.actorGroups[7][1].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    break;
                }
                if (frame >= 32 && frame <= 37) {
                    // Both arms clear in step, 7 with 13 through 12 with 18. Frame 31 does nothing
                    // here.
                    actors[frame - 32 + 7].delay = 0;
                    actors[frame - 32 + 13].delay = 0;
                    break;
                }
                if (frame == 38) {
                    int ele2 = 0;
                    while (ele2 <= 3) {
                        actors[ele2].delay = 0;
                        ++ele2;
                    }
                    // Once currentPhase is 8, updateSequence moves the player and stops calling
                    // into this method.
                    currentPhase = 8;
                    break;
                }
                break;
            }
        }
    }

    // Places the four limb sprites relative to the two base sprites (even slots on 4, odd on 5).
    private void applyOffsets() {
        // spawnRow holds an x, y pair per limb at entries 2i and 2i+1, so it needs at least 8
        // entries. displaceX and displaceY add a per-limb shift on top.
        Sprite[] actors = this.actorGroups[7];
        for (int neighborBase = 0; neighborBase < 4; ++neighborBase) {
            Sprite anchor = actors[((neighborBase & 1) == 0) ? 4 : 5];
            actors[neighborBase].x = anchor.x + spawnRow[neighborBase << 1] + displaceX[neighborBase];
            actors[neighborBase].y = anchor.y + spawnRow[(neighborBase << 1) + 1] + displaceY[neighborBase];
        }
    }

    // Spreads the arm segments evenly between each arm root and its hand.
    private void alignArms() {
        Sprite[] actors = this.actorGroups[7];
        // 42/256 is about 1/6, so segment k of 1..5 sits at roughly k/6 of the way from root to
        // hand. With dx 100, segment 8 gets +16 (4200 >> 8) and segment 12 gets +82. The shift
        // rounds toward negative infinity, so dx -100 gives -17 for segment 8.
        int dx = actors[2].centerX() - actors[7].centerX();
        int dy = actors[2].centerY() - actors[7].centerY();
        for (int segment = 8; segment <= 12; ++segment) {
            actors[segment].x = actors[7].x + (dx * (segment - 7) * 42 >> 8);
            actors[segment].y = actors[7].y + (dy * (segment - 7) * 42 >> 8);
        }
        dx = actors[3].centerX() - actors[13].centerX();
        dy = actors[3].centerY() - actors[13].centerY();
        for (int segment = 14; segment <= 18; ++segment) {
            actors[segment].x = actors[13].x + (dx * (segment - 13) * 42 >> 8);
            actors[segment].y = actors[13].y + (dy * (segment - 13) * 42 >> 8);
        }
    }

    /**
     * Only phases 1 and 5 do any work here, but frame is incremented in every phase.
     */
    private void runAnimationPhase() {
        if (currentPhase == 1) {
            updateAnimation();
        } else if (currentPhase == 5) {
            this.paused = false;
            // Pool 2 is emptied on every frame of phase 5, not only once.
            this.poolCounts[2] = 0;
            // For the first 25 frames only the pool is cleared. After that the boss rises 1 pixel
            // per frame until its y is below -50, and then phase 8 starts with cursor reset.
            if (frame > 25) {
                bossSprite.vy = -1;
                bossSprite.vx = 0;
                bossSprite.step();
                updateAnimation();
                if (bossSprite.y < -50) {
                    currentPhase = 8;
                    this.cursor = 0;
                }
                // random.nextInt() can be negative, so % 12 gives an offset of -11..11 around the
                // center.
                this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++frame;
    }

    /**
     * This matches runAnimationPhase but drives updateBossPattern, so changes to the phase 5 exit
     * apply to both.
     */
    private void runBossPatternPhase() {
        if (currentPhase == 1) {
            updateBossPattern();
        } else if (currentPhase == 5) {
            this.paused = false;
            this.poolCounts[2] = 0;
            if (frame > 25) {
                bossSprite.vy = -1;
                bossSprite.vx = 0;
                bossSprite.step();
                updateBossPattern();
                if (bossSprite.y < -50) {
                    currentPhase = 8;
                    this.cursor = 0;
                }
                this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++frame;
    }

    /**
     * dirs[stageIndex] selects the variant: 0 uses updateState, 1 runAnimationPhase and 2
     * runBossPatternPhase. Every phase except 0 and 8 goes to the default branch.
     */
    private void updateSequence() {
        switch (currentPhase) {
            case 0: {
                // Setting vy 4 on each tick keeps the boss descending at 4 pixels per frame.
                // Variant 1 overwrites it at once and starts without moving.
                bossSprite.vx = 0;
                bossSprite.vy = 4;
                switch (this.dirs[stageIndex]) {
                    case 0: {
                        // Variant 0 stops at y 15 and enters mode 3. Variant 2 stops at y 35 and
                        // enters mode 0.
                        bossSprite.step();
                        updateStage();
                        if (bossSprite.y >= 15) {
                            currentPhase = 1;
                            bossSprite.vy = 0;
                            bossSprite.vx = 1;
                            mode = 3;
                            frame = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        currentPhase = 1;
                        bossSprite.vy = 0;
                        bossSprite.vx = 1;
                        mode = 0;
                        frame = 0;
                        break;
                    }
                    case 2: {
                        bossSprite.step();
                        if (bossSprite.y >= 35) {
                            currentPhase = 1;
                            bossSprite.vy = 0;
                            bossSprite.vx = 1;
                            mode = 0;
                            frame = 0;
                            Sprite[] actors = this.actorGroups[7];
                            this.setSlotMotion(actors[2], 2, 0, -15, 1);
                            this.setSlotMotion(actors[3], 3, 0, -15, 1);
                            this.setSlotMotion(actors[8], 8, 15, -20, 1);
                            this.setSlotMotion(actors[9], 9, -15, -20, 1);
                            // Ticking here applies the four motions in this same tick, instead of
                            // waiting for the next updateAnimation call.
                            this.tickSlotMotion(actors, this.poolCounts[7]);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                this.paused = false;
                if (this.dirs[stageIndex] == 2) {
                    this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
                }
                // state becomes 13 once the player sprite is finished. Until then the player moves
                // up 8 pixels per frame.
                if (this.player.isFinished()) {
                    this.state = 13;
                    break;
                }
                this.player.vy = -8;
                this.player.vx = 0;
                this.player.step();
                break;
            }
            default: {
                switch (this.dirs[stageIndex]) {
                    case 0: {
                        updateState();
                        break;
                    }
                    case 1: {
                        runAnimationPhase();
                        break;
                    }
                    case 2: {
                        runBossPatternPhase();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The bossActive2 flag makes a repeated raise a no-op, so offsets never stack. lowerGuard
     * undoes exactly what this does: sprites 10 and 11 go back from delay -1 to 0, sprites 8 and 9
     * get the opposite motion, and bossSprite.y gets its 4 back.
     */
    private void raiseGuard() {
        if (this.bossActive2) {
            return;
        }
        Sprite[] s4 = this.actorGroups[7];
        s4[11].delay = -1;
        s4[10].delay = -1;
        this.setSlotMotion(s4[8], 8, -3, 3, 1);
        this.setSlotMotion(s4[9], 9, 3, 3, 1);
        bossSprite.y -= 4;
        this.bossActive2 = true;
    }

    private void lowerGuard() {
        if (!this.bossActive2) {
            return;
        }
        Sprite[] s4 = this.actorGroups[7];
        s4[11].delay = 0;
        s4[10].delay = 0;
        this.setSlotMotion(s4[8], 8, 3, -3, 1);
        this.setSlotMotion(s4[9], 9, -3, -3, 1);
        bossSprite.y += 4;
        this.bossActive2 = false;
    }
}
