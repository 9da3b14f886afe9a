import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that also runs as the game loop and handles its own commands.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private void updateBossPattern() {
        Sprite[] parts;
        tickSlotMotion(parts = this.actorGroups[7], this.poolCounts[7]);
        switch (mode) {
        // Mode 2 undoes mode 0. It zeroes hp of parts 10-11, then 8-9, 4-7, 2-3 and finally 1.
        // Parts 8-9 and 2-3 first move out along the reverse of their entry motion. Frame 23 hands
        // over to phase 8.
        case 2:
            switch (frame) {
            case 1:
                parts[10].hp = parts[11].hp = 0 /* 0x0 */;
                setSlotMotion(parts[8], 8, 3, -4, 5);
                setSlotMotion(parts[9], 9, -3, -4, 5);
                break;
            case 5:
            case 7:
            case 9:
                // Frames 5, 7 and 9 give arm poses 0, 1 and 2. This is the reverse of frames 15,
                // 17 and 19 in mode 0.
                parts[6].pose = parts[7].pose = frame - 5 >> 1;
                break;
            case 6:
                parts[8].hp = parts[9].hp = 0 /* 0x0 */;
                break;
            case 11:
                for (int i = 4; i <= 7; i++)
                    parts[i].hp = 0 /* 0x0 */;
                break;
            case 13:
                setSlotMotion(parts[2], 2, 0, -3, 5);
                setSlotMotion(parts[3], 3, 0, -3, 5);
                break;
            case 18:
                parts[1].pose = 0 /* 0x0 */;
                parts[2].hp = 0 /* 0x0 */;
                parts[3].hp = 0 /* 0x0 */;
                break;
            case 19:
                parts[1].pose = 1 /* 0x1 */;
                break;
            case 20:
                parts[1].pose = 2;
                break;
            case 21:
                parts[1].hp = 0 /* 0x0 */;
                break;
            case 23:
                currentPhase = 8 /* 0x8 */;
                break;
            }
            break;
        case 1:
            if (bossActive2) {
                parts[10].animate();
                parts[11].animate();
                steerTowardBounds(bossSprite, 45 /* 0x2d */, 110, 15 /* 0xf */, 60);
                bossSprite.move();
            }
            int step;
            int roll;
            // a new attack is picked at random at the start of every 64-frame cycle
            if ((step = this.frame & 0x3f) == 1)
                if ((roll = nextRandomByte()) < 50 /* 0x32 */)
                    subState = 0 /* 0x0 */;
                else if (roll < 100 /* 0x64 */)
                    subState = 1 /* 0x1 */;
                else if (roll < 150 /* 0x96 */)
                    subState = 2;
                else if (roll < 200 /* 0xc8 */)
                    subState = 3;
                else
                    subState = 4;
            int i2;
            int j;
            switch (subState) {
            case 0:
                if (step == 1)
                    lowerGuard();
                else if (step == 7) {
                    setSlotMotion(parts[6], 6, 17, 1, 1);
                    setSlotMotion(parts[7], 7, -17, 1, 1);
                } else if (step == 8) {
                    parts[6].pose = parts[7].pose = 4;
                    parts[1].pose = 0;
                } else if (step == 11)
                    spawnParticle(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 8, 20, 1);
                else if (step == 19)
                    spawnParticle(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 12, 20, 1);
                else if (step == 27)
                    spawnParticle(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 0, 20, 1);
                else if (step == 35)
                    spawnParticle(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 4, 20, 1);
                else if (step == 55) {
                    setSlotMotion(parts[6], 6, -17, -1, 1);
                    setSlotMotion(parts[7], 7, 17, -1, 1);
                } else if (step == 56) {
                    parts[6].pose = parts[7].pose = 1;
                    parts[1].pose = 1;
                } else if (step == 57 && nextRandomByte() < 100)
                    raiseGuard();
                break;
            case 2:
                if (step == 1) {
                    parts[6].pose = parts[7].pose = 2;
                    setSlotMotion(parts[1], 1, 0, -6, 1);
                } else if (step == 2)
                    parts[1].pose = 2 /* 0x2 */;
                else if (step == 3)
                    parts[6].pose = parts[7].pose = 3;
                else if (step >= 16 /* 0x10 */ && step <= 40
                        /* 0x28 */
                        && (step & 0x7) == 0) {
                    // each later volley doubles the number of directions
                    i2 = step - 16 /* 0x10 */ >> 3;
                    // Precedence makes this a stride of 1 << (3 - i2). Steps 16, 24, 32 and 40
                    // give i2 = 0 to 3 and strides 8, 4, 2 and 1, so the volleys fire 4, 8, 16 and
                    // then all 32 directions.
                    for (j = 0; j < 32 /* 0x20 */; j += 1 << 3 - i2)
                        spawnBullet(2, parts[0].x + 11, parts[0].y + 24, j, 6, 1);
                } else if (step == 42 /* 0x2a */)
                    setSlotMotion(parts[1], 1, 0, 6, 1);
                else if (step == 43 /* 0x2b */) {
                    parts[6].pose = parts[7].pose = 2;
                    parts[1].pose = 1;
                } else if (step == 45 /* 0x2d */)
                    parts[6].pose = parts[7].pose = 1;
                break;
            case 4:
                if (step == 1)
                    lowerGuard();
                if (step >= 15 /* 0xf */ && step <= 25
                        /* 0x19 */) {
                    // Each pattern row is a flat list of (part index, pose) pairs. Steps 15-25
                    // replay rows 0-10, the same rows that mode 0 applies at frames 25-35.
                    for (int n = 0; n < pattern[(step
                            - 15 /* 0xf */)].length >> 1; n++)
                        parts[pattern[step - 15
                                /* 0xf */][
                                (n << 1)]].pose = pattern[step
                                        - 15 /* 0xf */][
                                        (n << 1) + 1];
                    // As at frames 28 and 29 of mode 0, the arms are pushed out on one frame and
                    // sent back on the next.
                    if (step == 18) {
                        setSlotMotion(parts[6], 6, 17, 1, 1);
                        setSlotMotion(parts[7], 7, -17, 1, 1);
                    } else if (step == 19) {
                        setSlotMotion(parts[6], 6, -17, -1, 1);
                        setSlotMotion(parts[7], 7, 17, -1, 1);
                    }
                } else if (step == 35) {
                    // Resetting frame cuts this attack short of the 64-step cycle, so the attack
                    // roll at step 1 comes round again sooner.
                    this.frame = 0;
                    if (nextRandomByte() < 128 /* 0x80 */)
                        raiseGuard();
                }
                break;
            case 1:
                // Only even steps change the arm pose, alternating 0 and 1 every two steps. Odd
                // steps leave it alone.
                if ((step & 0x3) == 0)
                    parts[6].pose = parts[7].pose = 0;
                else if ((step & 0x3) == 2)
                    parts[6].pose = parts[7].pose = 1;
                if (step == 1) {
                    parts[3].pose = 1 /* 0x1 */;
                    if (nextRandomByte() < 128 /* 0x80 */)
                        raiseGuard();
                } else if (step == 16 /* 0x10 */) {
                    // Step 16 fires directions 4-11 and 20-27. Step 32 fires the other sixteen
                    // (0-3, 12-19 and 28-31), so each volley covers the gaps the other leaves.
                    int r = 4;
                    for (; r < 12; r++)
                        spawnBullet(2,
                                parts[3].x + 8 /* 0x8 */,
                                parts[3].y + 4, r, 6, 1);
                    for (int n = 20 /* 0x14 */; n < 28
                            /* 0x1c */;
                            n++)
                        spawnBullet(2,
                                parts[3].x + 8 /* 0x8 */,
                                parts[3].y + 4, n, 6, 1);
                } else if (step == 32 /* 0x20 */) {
                    for (int n = 0; n < 4; n++)
                        spawnBullet(2,
                                parts[3].x + 8 /* 0x8 */,
                                parts[3].y + 4, n, 6, 1);
                    for (int n2 = 12 /* 0xc */; n2 < 20
                            /* 0x14 */; n2++)
                        spawnBullet(2,
                                parts[3].x + 8 /* 0x8 */,
                                parts[3].y + 4, n2, 6, 1);
                    for (int n2 = 28 /* 0x1c */; n2 < 32
                            /* 0x20 */; n2++)
                        spawnBullet(2,
                                parts[3].x + 8 /* 0x8 */,
                                parts[3].y + 4, n2, 6, 1);
                } else if (step == 34 /* 0x22 */)
                    parts[3].pose = 0 /* 0x0 */;
                break;
            case 3:
                // After step 1, the sequence below keys on step & 0xf, so the lift-and-fire runs
                // at steps 2, 3, 10 and 11 of every 16. That is four times per cycle, each ending
                // in directions 2 through 14 (13 bullets).
                if (step == 1)
                    parts[6].pose = parts[7].pose = 2;
                else if ((step & 0xf)
                        == 2 /* 0x2 */)
                    setSlotMotion(parts[1], 1, 0, -6, 1);
                else if ((step & 0xf)
                        == 3 /* 0x3 */) {
                    parts[6].pose = parts[7].pose = 3;
                    parts[1].pose = 2;
                } else if ((step & 0xf) == 10
                        /* 0xa */)
                    setSlotMotion(parts[1], 1, 0, 6, 1);
                else if ((step & 0xf) == 11
                        /* 0xb */) {
                    parts[1].pose = 1;
                    parts[6].pose = parts[7].pose = 2;
                    for (int n = 2 /* 0x2 */;
                         n < 15
                            /* 0xf */;
                            n++)
                        spawnBullet(2,
                                parts[1].x + 9 /* 0x9 */,
                                parts[1].y
                                        + 12 /* 0xc */,
                                n, 6, 1);
                } else if (step == 61 /* 0x3d */)
                    parts[6].pose = parts[7].pose = 1;
                break;
            }
            break;
        // Mode 0 brings the parts in: part 1 at frame 2, parts 2-3 at frame 5, 4-7 at frame 13 and
        // 8-9 at frame 20, each with 10 hp. Frame 38 then starts the attack loop.
        case 0 /* 0x0 */:
            switch (frame) {
            case 2:
                parts[1].hp = 10;
                parts[1].pose = 2 /* 0x2 */;
                break;
            case 3:
                parts[1].pose = 1;
                break;
            case 4:
                parts[1].pose = 0 /* 0x0 */;
                break;
            case 5:
                parts[1].pose = 1;
                parts[2].hp = 10;
                parts[3].hp = 10;
                setSlotMotion(parts[2], 2, 0, 3, 5);
                setSlotMotion(parts[3], 3, 0, 3, 5);
                break;
            case 13:
                for (int n = 4; n <= 7; n++)
                    parts[n].hp = 10;
                parts[6].pose = parts[7].pose = 3;
                break;
            case 15:
            case 17:
            case 19:
                // Frames 15, 17 and 19 give arm poses 2, 1 and 0.
                parts[6].pose = parts[7].pose = 2 - (frame - 15 >> 1);
                break;
            case 20:
                parts[8].hp = parts[9].hp = 10;
                setSlotMotion(parts[8], 8, -3, 4, 5);
                setSlotMotion(parts[9], 9, 3, 4, 5);
                break;
            case 38:
                // Clearing frame starts the mode 1 attack cycle from step 0.
                this.mode = 1;
                this.frame = 0 /* 0x0 */;
                break;
            }
            if (frame >= 25 && frame <= 35)
                for (int i = 0; i < pattern[(frame - 25)].length
                        >> 1; i++)
                    parts[pattern[frame
                            - 25][
                            i << 1]]
                            .pose = pattern[frame - 25][
                                    (i << 1)
                                            + 1];
            if (frame == 28) {
                setSlotMotion(parts[6], 6, 17, 1, 1);
                setSlotMotion(parts[7], 7, -17, 1, 1);
            } else if (frame == 29) {
                setSlotMotion(parts[6], 6, -17, -1, 1);
                setSlotMotion(parts[7], 7, 17, -1, 1);
            }
        }
        // Every part except 0 is repositioned each frame to the body position plus its bounds pair
        // and its offsets. bounds holds x at 2*i and y at 2*i + 1.
        for (int i = 1; i < this.poolCounts[7]; i++) {
            parts[i].x = bossSprite.x + bounds[i << 1] + offsetX[i];
            parts[i].y = bossSprite.y
                    + bounds[(i << 1) + 1] + offsetY[i];
        }
    }

    private void checkCollisions() {
        Sprite s;
        // The loop walks backwards so that removing the current shot does not skip or revisit an
        // unprocessed one.
        for (int i = this.poolCounts[3] - 1; i >= 0; i--) {
            // Sprites of type coinCount + 5 keep moving but do not animate.
            if ((s = this.actorGroups[3][i]).type != coinCount + 5)
                s.animate();
            s.move();
            if (s.isOffScreen())
                removeSprite(3, i);
            else {
                int j;
                Sprite e;
                // Each shot hits at most one target, checked in this order: group 1, group 9,
                // group 6, then group 7. A break leaves j at 0 or above, so j < 0 below means no
                // hit.
                for (j = this.poolCounts[1] - 1; j >= 0; j--)
                    if (s.collides(e = this.actorGroups[1][j])) {
                        e.hp -= s.hp;
                        wrapSprite(e);
                        // Hit effects appear only above difficulty 0.
                        if (this.difficulty > 0)
                            spawnEffect(6,
                                    s.centerX(),
                                    s.centerY(),
                                    e.vx, e.vy);
                        removeSprite(3, i);
                        break;
                    }
                if (j < 0) {
                    // Shots pass through group-9 sprites of type bossTypeBase + 29.
                    for (j = this.poolCounts[9] - 1; j >= 0; j--)
                        if ((e = this.actorGroups[9][j])
                                .type != bossTypeBase
                                + 29
                                && s.collides(e)) {
                            e.hp -= s.hp;
                            wrapSprite(e);
                            if (this.difficulty > 0)
                                spawnEffect(6,
                                        s.centerX(),
                                        s.centerY(),
                                        e.vx,
                                        e.vy);
                            removeSprite(3, i);
                            break;
                        }
                    if (j < 0) {
                        for (j = this.poolCounts[6] - 1; j >= 0; j--)
                            if (s.collides(
                                    e = this.actorGroups[6][j])) {
                                // Group 6 takes damage without the wrapSprite call that groups 1
                                // and 9 get.
                                e.hp -= s.hp;
                                if (this.difficulty > 0)
                                    spawnEffect(6,
                                            s.centerX(),
                                            s.centerY(),
                                            e.vx,
                                            e.vy);
                                removeSprite(3, i);
                                break;
                            }
                        // Boss parts are only tested in state 12. A part with hp at zero or below
                        // no longer stops shots, and the damage goes to fireWeapon instead of the
                        // part's hp.
                        if (j < 0 && this.state == 12) {
                            for (j = this.poolCounts[7]
                                    - 1; j >= 0; j--)
                                if (s.collides(
                                        e = this.actorGroups[7][j])
                                        && e.hp > 0) {
                                    fireWeapon(s.hp);
                                    if (this.difficulty > 0)
                                        spawnEffect(6,
                                                s.centerX(),
                                                s.centerY(), 0, 0);
                                    removeSprite(3, i);
                                    break;
                                }
                        }
                    }
                }
            }
        }
        for (int i = this.poolCounts[2] - 1; i >= 0; i--) {
            (s = this.actorGroups[2][i]).animate();
            // Var 4 chooses between plain and scripted movement.
            if (s.getVar(4 /* 0x4 */) == 0)
                s.move();
            else {
                s.moveScripted();
                // For modes 1 and 2, once var 5 reaches 10 and var 1 has crossed its limit, the
                // current position is saved in vars 2 and 3, var 1 is set, and vars 6 and 5 are
                // cleared. Clearing var 6 makes this happen only once.
                switch (s.getVar(6)) {
                case 1:
                    if (s.getVar(1) > 3
                            && s.getVar(5) >= 10) {
                        s.setVar(2, s.x);
                        s.setVar(3, s.y);
                        s.setVar(1, 3);
                        s.setVar(6, 0);
                        s.setVar(5, 0);
                    }
                    break;
                case 2:
                    if (s.getVar(1) < 10
                            && s.getVar(5) >= 10) {
                        s.setVar(2, s.x);
                        s.setVar(3, s.y);
                        s.setVar(1, 10);
                        s.setVar(6, 0);
                        s.setVar(5, 0);
                    }
                    break;
                case 3:
                    if ((s.getVar(5) & 0xf) <= 7)
                        s.incVar(1);
                    else
                        s.decVar(1);
                    s.setVar(1, 3);
                    break;
                }
                s.incVar(5);
            }
            if (s.isOffScreen())
                removeSprite(2, i);
            else if (this.stunTimer <= 0
                    && this.cooldown <= 0
                    && s.collides(this.player)
                    && this.player.hp > 0) {
                // Any contact kills the player outright and removes the bullet. It needs stunTimer
                // and cooldown both run down, and a dead player is not hit again.
                this.player.hp = 0;
                removeSprite(2, i);
            }
        }
    }

    private void updateEnemyShots() {
        Sprite s;
        for (int i = this.poolCounts[10] - 1; i >= 0; i--) {
            (s = this.actorGroups[10][i]).move();
            // v is the beam's thickness. Each case tests a strip v wide, centred on the shot,
            // running from the shot to one screen edge.
            int v = this.damageTable[s.getVar(6)];
            // the beam only hurts once it has charged for a few frames
            if (this.stunTimer <= 0 && this.cooldown <= 0
                    && this.player.hp > 0
                    && s.getVar(5) > 8) {
                // Var 0 gives the direction: 0 goes up to y 0, 4 goes right to x 128, 8 goes down
                // to y 160, and 12 goes left to x 0. For example, with v = 8 and the shot at (60,
                // 100), case 0 covers x 56-64 and y 0-100. Other values never hurt.
                switch (s.getVar(0)) {
                case 0:
                    if (this.player.overlaps(
                            s.x - (v >> 1),
                            0,
                            v,
                            s.y)) {
                        this.player.hp = 0;
                    }
                    break;
                case 4:
                    if (this.player.overlaps(
                            s.x,
                            s.y - (v >> 1),
                            128 /* 0x80 */ - s.x,
                            v)) {
                        this.player.hp = 0;
                    }
                    break;
                case 8:
                    if (this.player.overlaps(
                            s.x - (v >> 1),
                            s.y,
                            v,
                            160 /* 0xa0 */ - s.y)) {
                        this.player.hp = 0;
                    }
                    break;
                case 12:
                    if (this.player.overlaps(0, s.y - (v >> 1),
                            s.x - 0, v))
                        this.player.hp = 0;
                    break;
                }
            }
            // Var 5 is the beam's age. Since it is raised after the test, the first harmful frame
            // is age 9, and the beam is removed when its age reaches the lifetime in var 1.
            s.incVar(5);
            if (s.getVar(5) >= s.getVar(1)) {
                removeSprite(10, i);
            }
        }
    }

    // Reads one spawn record: kind and flags, x, y, then a word with a parameter, width and height.
    private void readScriptCommand() {
        // The cursor is on the opcode word: its low byte is opcode 2 and its high byte is the kind
        // i. The method consumes five words and leaves the cursor on the next trigger.
        int i = this.textChars[this.mapOffsetX] >>> 8;
        this.mapOffsetX++;
        int z = this.textChars[this.mapOffsetX] & 0xff;
        this.mapOffsetX++;
        // The short cast makes x and y signed, so a word of 0xFFF0 places the sprite at -16.
        short x = (short) this.textChars[this.mapOffsetX];
        this.mapOffsetX++;
        short y = (short) this.textChars[this.mapOffsetX];
        this.mapOffsetX++;
        // The fifth word packs p in the high byte, h in bits 4-7 and w in bits 0-3. For example,
        // 0x0A35 gives p = 10, h = 3 and w = 5.
        int p = this.textChars[this.mapOffsetX] >>> 8;
        int w = this.textChars[this.mapOffsetX] & 0xf;
        int h = this.textChars[this.mapOffsetX] >>> 4 & 0xf;
        this.mapOffsetX++;
        int amount = this.sampleData[this.stageIndex][i];
        if (this.screenMode == 0 /* 0x0 */) {
            // Screen mode 0 halves the count but never drops it to zero: 3 becomes 1, and 1
            // becomes 0 and is raised back to 1. Mode 2 doubles the count.
            if ((amount >>= 1) == 0)
                amount = 1;
        } else if (this.screenMode == 2)
            amount <<= 1;
        // This return comes after all five record words have been read, so skipping kinds 0 and 3
        // on stage 3 still leaves the cursor on the next record.
        if (stageIndex == 3 && (i == 0 || i == 3))
            return;
        Sprite s;
        switch (this.enabled[i]) {
        case 0 /* 0x0 */:
            if ((s = spawnShot(this.fontBitmap[i],
                    amount, x, y, w,
                    h)) != null) {
                // Bits 4-6 of z select the variant and bits 0-3 go to var 0.
                s.variant = z >>> 4 & 7;
                s.setVar(0, z & 0xf);
                s.setVar(2, 0 /* 0x0 */);
                s.setVar(1, 0 /* 0x0 */);
                s.setVar(3, 0 /* 0x0 */);
                s.setVar(4, p);
                // s2 is the part array of the last group-9 slot. fontRows[i] holds one init record
                // per part, so s2 needs at least that many entries.
                Sprite[] s2 = this.effectGroups[this.poolCounts[9]
                        - 1];
                for (int t = 0; t < this.fontRows[i].length; t++)
                    initSprite(this.fontRows[i][t], x, y,
                            s2[t]);
                switch (i) {
                case 3 /* 0x3 */:
                    s2[0].x += 3;
                    s2[0].y += 8 /* 0x8 */;
                    s2[0].hp = -1;
                    break;
                case 0 /* 0x0 */:
                    s2[0].variant = 1 /* 0x1 */;
                    s2[5].variant = 1 /* 0x1 */;
                    s2[6].hp = s2[7].hp = -1;
                    s2[7].variant = 6;
                    break;
                }
            }
            break;
        case 1 /* 0x1 */:
            if ((s = spawnBullet2(this.fontBitmap[i],
                    amount, x, y, w,
                    h)) != null) {
                s.variant = z >>> 4 & 7;
                s.setVar(0, z & 0xf);
                s.setVar(2, 0 /* 0x0 */);
                s.setVar(1, 0 /* 0x0 */);
                s.setVar(3, 0 /* 0x0 */);
                s.setVar(4, p);
                Sprite[] ss = this.bossRightParts[this.poolCounts[1]
                        - 1];
                for (int t = 0; t < this.fontRows[i].length; t++)
                    initSprite(this.fontRows[i][t], x, y,
                            ss[t]);
                switch (i) {
                case 6 /* 0x6 */:
                case 7 /* 0x7 */:
                case 1 /* 0x1 */:
                    ss[1 /* 0x1 */].variant = 1 /* 0x1 */;
                    break;
                case 8 /* 0x8 */:
                    ss[3 /* 0x3 */].variant = 1 /* 0x1 */;
                    ss[4 /* 0x4 */].variant = 1 /* 0x1 */;
                    break;
                }
            }
            break;
        }
    }

    // Advances the script clock and runs every command whose time has come.
    private void runScript() {
        this.fontOffset++;
        this.menuHeight -= this.bestScore;
        // Once the cursor reaches the last word, no command runs, but the clock above still
        // advances.
        if (this.mapOffsetX >= this.textChars.length - 1)
            return;
        // Commands run while the word at the cursor is at most menuHeight. Each call lowers
        // menuHeight by bestScore, so bestScore sets the script speed, and opcode 1 can change it
        // mid-script.
        while (this.textChars[this.mapOffsetX] <= this.menuHeight) {
            this.mapOffsetX++;
            char c;
            switch ((c = this.textChars[this.mapOffsetX]) & 0xff) {
            case 1 /* 0x1 */:
                int u;
                // The high byte of the opcode word picks a 4-byte row of deltas, and only the
                // first two bytes are read. For example, high byte 3 gives u = 12, so deltas[12]
                // and deltas[13] are used. Both are signed bytes.
                u = (this.textChars[this.mapOffsetX] >>> 8) << 2;
                this.mapOffsetX++;
                this.chargeTimer = this.deltas[u];
                this.bestScore = this.deltas[u + 1];
                break;
            case 2 /* 0x2 */:
                readScriptCommand();
                break;
            }
        }
    }

    public static int bossTypeBase;

    public static int bulletTypeBase;

    public static int coinCount;

    public static int debrisTypeBase;

    private final byte[] deltas;

    private final byte[] fontBitmap;

    private final byte[][] fontRows;

    private byte[][] sampleData;

    public final byte[] packedData;

    private final int[] bounds;

    private final int[] damageTable;

    private final byte[][] pattern;

    private int[] poolCounts;

    private final int[] enabled;

    private int state;

    private int stageIndex;

    private String defaultName = "sf";

    /**
     * The name holds at most 5 characters, and constraint 0 is TextField.ANY.
     */
    private TextField nameField = new TextField("name", defaultName, 5, 0);

    /**
     * Type 8 is Command.ITEM, with priority 1.
     */
    private Command okCommand = new Command("ok", 8, 1);

    private int tick = 0;

    private int level;

    private int difficulty;

    private int menuHeight;

    private boolean active;

    private Random random;

    private Sprite[][] actorGroups;

    private Sprite[][] bossRightParts;

    private Sprite[][] effectGroups;

    private Sprite player;

    private Sprite bossSprite;

    private int stunTimer;

    private int cooldown;

    private int currentPhase;

    private int frame;

    private int[] offsetX;

    private int[] offsetY;

    private boolean bossActive2;

    public static short[] tileData;

    public static final int[] palette;

    public static short[] cosTable;

    private char[] textChars;

    private int mapOffsetX;

    private int subState;

    private int chargeTimer;

    private int bestScore;

    public int score2;

    private int mode;

    private int screenMode;

    public static Image[] images;

    private int fontOffset;
}
