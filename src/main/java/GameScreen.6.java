import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas. The routines here update enemies, projectiles and pickups, load the
// boss phases and apply damage to the boss cannons, cores and side turrets.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private int nextState;
	private Graphics graphics;
	private Graphics screenGraphics;
	private final Font font = Font.getFont(32, 0, 8);
	private int stageIndex;
	private int difficulty;
	public static int bossTypeBase;
	public static int bulletTypeBase;
	public static int coinCount;
	public static int debrisTypeBase;
	private boolean paused;
	private Sprite[][] actorGroups;
	private Sprite[][] bossRightParts;
	private Sprite[][] effectGroups;
	private int[] poolCounts;
	private Sprite player;
	private Sprite enemySprite;
	private Sprite backSprite;
	private Sprite bossSprite;
	private boolean blinkOn = true;
	private int stunTimer;
	private int cooldown;
	private boolean dying;
	private final int[] formationOffsets;
	private boolean bossActive;
	private int checkpointX;
	private int checkpointY;
	private short[] dropTable;
	private int currentPhase;
	private final int[][] expTable;
	private final int[][] damageLimits;
	private final int[][] itemLimits;
	private int frame;
	private int[] cooldowns;
	private int[] offsetX;
	private int[] offsetY;
	public final byte[] packedData;
	private int mode;
	public int score2;
	private final int[] dirs;
	private int bestScore;
	private int dialogIndex;
	private boolean blinkOn2;
	public static final int[] palette;
	private int gaugeMax;
	public static short[] tileData;
	public static short[] groundTiles;
	public static short[] cosTable;
	public static short[] hitboxH;
	public static Image[] images;
	public static Image[] bossImages;
	public static short[] spriteData;
	public static boolean[] tileFlags;
	private Sprite[] lockedTargets;
	private boolean[] deathFlags;
	private boolean monsterHit;
	private int attackCooldown;

	private void updateEnemyAi(Sprite self, int idx) {
		switch (self.getVar(0)) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				if (self.x < this.player.x - 10) {
					self.vx = 1;
				} else if (self.x > this.player.x + 10) {
					self.vx = -1;
				}
				if (self.y > 80) {
					self.vy = -1;
				} else if (self.y < 10) {
					self.vy = 2;
				}
				self.move();
				placeGroupAt(formationOffsets, idx, self.x, self.y);
				self.incVar(3);
				if (self.getVar(3) >= 40) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				Sprite[] parts = this.bossRightParts[idx];
				int timer = self.getVar(3);
				if (timer == 0) {
					for (int i = 0; i < 5; i++) {
						parts[i].frame = 1;
						addImageEffect(parts[i].centerX(), parts[i].y + parts[i].height - 10, 0, 0, 8, 20, 0);
					}
				} else if (timer == 21) {
					for (int i = 0; i < 5; i++) {
						parts[i].frame = 0;
					}
				}
				self.incVar(3);
				if (self.getVar(3) >= 22) {
					self.setVar(3, 0);
					self.setVar(1, 0);
				}
				break;
			}
		}
	}

	/**
	 * Offsets are interleaved x,y pairs, so part i uses offsets[2i] and offsets[2i+1]. At least 5
	 * parts and 10 offsets are required.
	 */
	private void placeGroupAt(int[] offsets, int idx, int x, int y) {
		Sprite[] parts = this.bossRightParts[idx];
		for (int i = 0; i < 5; i++) {
			parts[i].x = x + offsets[i << 1];
			parts[i].y = y + offsets[(i << 1) + 1];
		}
	}

	/**
	 * Vertical motion cycles frames 0 to 2 and horizontal motion cycles frames 2 to 5, running
	 * backwards when the velocity is negative.
	 */
	private void updateBouncer(Sprite self) {
		int type = self.getVar(0);
		int timer = self.getVar(3);
		switch (type) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				if (self.vy != 0) {
					if (self.vy > 0) {
						self.frame++;
						if (self.frame > 2) {
							self.frame = 0;
						}
					} else {
						self.frame--;
						if (self.frame < 0) {
							self.frame = 2;
						}
					}
				} else if (self.vx != 0) {
					if (self.vx > 0) {
						self.frame++;
						if (self.frame > 5) {
							self.frame = 2;
						}
					} else {
						self.frame--;
						if (self.frame < 2) {
							self.frame = 5;
						}
					}
				} else if (nextRandomByte() < 128) {
					self.vx = 4;
				} else {
					self.vy = 4;
				}
				if (self.x < 10 || self.x > 118 - self.width) {
					self.vx = -self.vx;
				}
				if (self.y < 10) {
					// Using abs always sends the sprite away from the top or bottom edge, whatever
					// its current sign.
					self.vy = Math.abs(self.vy);
				} else if (self.y > 150 - self.height) {
					self.vy = -Math.abs(self.vy);
				}
				self.move();
				if (nextRandomByte() < 8) {
					self.setVar(3, 0);
					self.setVar(1, 1);
					self.vy = 0;
					self.vx = 0;
				}
				break;
			case 1:
				if (timer == 0) {
					self.frame = 0;
				} else if (timer == 4) {
					int r = nextRandomByte();
					if ((r & 1) != 0) {
						addImageEffect(self.centerX(), self.y, 0, 0, 0, 20, 0);
					}
					if ((r & 2) != 0) {
						addImageEffect(self.centerX(), self.y + self.height, 0, 0, 8, 20, 0);
					}
					if ((r & 4) != 0) {
						addImageEffect(self.x, self.centerY(), 0, 0, 12, 20, 0);
					}
					if ((r & 8) != 0) {
						addImageEffect(self.x + self.width, self.centerY(), 0, 0, 4, 20, 0);
					} else {
						// This is reached only with bit 3 clear. If the low four bits are all
						// zero, no shot fired, and a timer of 100 ends the firing state on this
						// same tick.
						if ((r & 0xf) == 0) {
							self.setVar(3, 100);
						}
					}
				}
				self.incVar(3);
				if (self.getVar(3) >= 25) {
					self.setVar(3, 0);
					self.setVar(1, 0);
				}
				break;
			}
		}
	}

	private void updateChaser(Sprite self) {
		int type = self.getVar(0);
		int slot = self.getVar(2);
		int timer = self.getVar(3);
		switch (type) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				// Var 2 is the age counter incremented by updateProjectiles, so slot 0 is the
				// first update. The chaser appears centred on the player.
				if (slot == 0) {
					self.moveTo(this.player.centerX(), this.player.centerY());
				}
				self.frame++;
				if (self.frame > 2) {
					self.frame = 0;
				}
				self.steerToward(this.player, 1);
				self.move();
				self.incVar(3);
				if (self.getVar(3) >= 40) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				if (timer < 8) {
					// Frames climb from 3 and cap at 6 by tick 3. Tick 8 shows frame 7 and tests
					// the player hit once.
					self.frame = Math.min(3 + timer, 6);
				} else if (timer == 8) {
					self.frame = 7;
					if (self.collidesWith(this.player)) {
						enterStage2(6);
					}
				}
				// While the boss is active the timer is frozen, so the chaser holds frame 7 and
				// never retracts.
				if (!this.bossActive) {
					self.incVar(3);
					if (self.getVar(3) >= 12) {
						self.setVar(3, 0);
						self.setVar(1, 2);
					}
				}
				break;
			case 2:
				// Frames count down from 6 to 0 over 7 ticks before the silent removal.
				self.frame = 6 - timer;
				self.incVar(3);
				if (self.getVar(3) >= 7) {
					self.hp = -100;
				}
				break;
			}
		}
	}

	private void updateSwooper(Sprite self) {
		int type = self.getVar(0);
		int slot = self.getVar(2);
		int timer = self.getVar(3);
		switch (type) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				if (self.x < this.player.x - 10) {
					self.vx = 1;
				} else if (self.x > this.player.x + 10) {
					self.vx = -1;
				}
				if (self.y > 80) {
					self.vy = -1;
				} else if (self.y < 10) {
					self.vy = 2;
				}
				self.move();
				if (nextRandomByte() < 8) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				if (timer == 4) {
					addImageEffect(self.centerX(), self.y + self.height - 3, 0, 0, 8, 10, 0);
				}
				self.incVar(3);
				if (self.getVar(3) >= 15) {
					self.setVar(3, 0);
					self.setVar(1, 0);
				}
				break;
			}
			break;
		case 1:
			switch (self.getVar(1)) {
			case 0:
				// Var 2 is the age counter from updateEnemies2. The sideways transform and the
				// zero vx are applied only on the first update.
				if (slot == 0) {
					self.transform = 6;
					self.vx = 0;
				}
				if (self.x < -3) {
					self.x++;
				} else if (self.x > -3) {
					self.x--;
				}
				if (self.y < 10) {
					self.vy = 2;
				} else if (self.y > 120) {
					self.vy = -1;
				}
				// A vy of 0 between the 10 and 120 limits would stall the swooper, so it is forced
				// upward.
				if (self.vy == 0) {
					self.vy = -1;
				}
				self.move();
				if (nextRandomByte() < 8) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				if (timer == 4) {
					addImageEffect(self.x + self.height - 3, self.y + (self.width >> 1), 0, 0, 4, 12, 0);
				}
				self.incVar(3);
				if (self.getVar(3) >= 17) {
					self.setVar(3, 0);
					self.setVar(1, 0);
				}
				break;
			}
			break;
		case 2:
			switch (self.getVar(1)) {
			case 0:
				if (slot == 0) {
					self.transform = 5;
					self.vx = 0;
				}
				// With the sideways transform, height spans the x axis and width the y axis. This
				// keeps the right edge at x = 131.
				if (self.x < 131 - self.height) {
					self.x++;
				} else if (self.x > 131 - self.height) {
					self.x--;
				}
				if (self.y < 10) {
					self.vy = 2;
				} else if (self.y > 120) {
					self.vy = -1;
				}
				if (self.vy == 0) {
					self.vy = -1;
				}
				self.move();
				if (nextRandomByte() < 8) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				if (timer == 4) {
					addImageEffect(self.x + 3, self.y + (self.width >> 1), 0, 0, 12, 12, 0);
				}
				self.incVar(3);
				if (self.getVar(3) >= 17) {
					self.setVar(3, 0);
					self.setVar(1, 0);
				}
				break;
			}
			break;
		}
	}

	private static void updateStationary(Sprite self) {
		switch (self.getVar(0)) {
		case 0:
			self.move();
			self.nextFrame();
			break;
		}
	}

	private void updateBossCore2(Sprite self, int i) {
		Sprite[] children = this.effectGroups[i];
		// bestScore is subtracted from y every tick. Once this core reaches y 80, that amount
		// moves to dialogIndex and bestScore becomes 0, which also stops the drift applied in
		// updateSparkEffect.
		self.y -= this.bestScore;
		children[0].x = self.x + 17;
		children[0].y = self.y + 16;
		children[0].nextFrame();
		if (self.y >= 80) {
			if (this.bestScore != 0) {
				this.dialogIndex = this.bestScore;
				this.bestScore = 0;
			}
		}
		if (children[0].collidesWith(this.player) && !this.dying) {
			self.hp = -100;
			pushValue(22);
			this.attackCooldown = 0;
			truncateEffects(0);
			this.checkpointX = this.player.x;
			this.checkpointY = this.player.y;
			// The player is parked below the screen at x 64. The position before the move is kept
			// in checkpointX/Y.
			this.player.moveTo(64, 160 + this.player.height);
			this.player.frame = 0;
			if (this.blinkOn2) {
				this.backSprite.moveTo(this.player.centerX(), this.player.y);
				this.backSprite.nextFrame();
			}
			this.enemySprite.moveTo(this.player.centerX(), this.player.y + this.player.height);
			this.enemySprite.nextFrame();
			this.cooldown = 0;
			this.blinkOn = true;
			this.paused = false;
			this.monsterHit = false;
			enterStage2(0);
		}
	}

	private void updateSparkEffect(Sprite proj) {
		int type = proj.getVar(0);
		// Var 2 is also the age that updateProjectiles increments every tick. Resetting it to 0
		// restarts the charge cycle and also resets the age that the off-screen cull compares
		// against 25.
		int timer = proj.getVar(2);
		proj.y -= this.bestScore;
		// Frames alternate 0 and 1 for ticks 0 to 34, then hold frame 2. Volleys fire at 37, and
		// type 5 fires a second, faster ring at 42.
		if (timer < 35) {
			proj.frame = timer & 1;
		} else {
			proj.frame = 2;
			switch (type) {
			case 0:
			case 1:
			case 2:
				if (timer == 37) {
					// The step is 1 << (2 - type), since shift binds looser than minus. Type 0
					// fires 4 shots, type 1 fires 8 and type 2 fires 16, each reading a vx,vy pair
					// from packedData[2j] and packedData[2j+1].
					for (int j = 0; j < 16; j += 1 << 2 - type) {
						spawnShot(2, proj.x + 10, proj.y + 3, this.packedData[j << 1], this.packedData[(j << 1) + 1]);
					}
				} else if (timer == 39) {
					proj.setVar(2, 0);
				}
				break;
			case 3:
				if (timer == 37) {
					for (int j = 0; j < 32; j++) {
						spawnBullet(2, proj.x + 10, proj.y + 3, j, 6, 1);
					}
				} else if (timer == 39) {
					proj.setVar(2, 0);
				}
				break;
			case 4:
				if (timer == 37) {
					for (int j = 0; j < 32; j++) {
						spawnBullet(2, proj.x + 10, proj.y + 3, j, 6, (j & 1) == 0 ? 1 : 2);
					}
				} else if (timer == 39) {
					proj.setVar(2, 0);
				}
				break;
			case 5:
				if (timer == 37) {
					for (int j = 0; j < 32; j += 2) {
						spawnBullet(2, proj.x + 10, proj.y + 3, j, 4, 0);
					}
				} else if (timer == 42) {
					for (int j = 0; j < 32; j += 2) {
						spawnBullet(2, proj.x + 10, proj.y + 3, j, 8, 0);
					}
				} else if (timer == 44) {
					proj.setVar(2, 0);
				}
				break;
			}
		}
	}

	private void updateEnemies2() {
		// Iterating from the end means removing entry i never disturbs lower indices that are
		// still to be visited.
		for (int i = this.poolCounts[1] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[1][i];
			// Flagged types are clamped once the frame reaches the second half of their frame
			// list, for example from frame 4 of 8.
			if (tileFlags[e.type] && e.frame >= e.frames.length >> 1) {
				clampSprite(e);
			}
			if (this.stunTimer <= 0 && this.player.hp > 0 && this.cooldown <= 0 && e.collidesWith(this.player)) {
				e.hp -= this.player.hp;
				this.player.hp = 0;
			}
			if (e.hp <= 0) {
				// Lock-on slots aimed at a dying sprite are pointed back at the player so they
				// never hold a removed sprite.
				if (this.deathFlags[i]) {
					for (int slot = 0; slot < this.poolCounts[8]; slot++) {
						if (this.lockedTargets[slot] == e) {
							this.lockedTargets[slot] = this.player;
						}
					}
				}
				this.deathFlags[i] = false;
				// dropTable is indexed by type - bossTypeBase, so the type must not be below
				// bossTypeBase.
				addBonus(this.dropTable[e.type - bossTypeBase]);
				spawnEffect(0, e.centerX(), e.centerY(), e.vx, e.vy);
				if (nextRandomByte() < 40) {
					spawnDebris(0, e.centerX(), e.centerY(), e.vx < 0 ? e.vx >> 1 : -2, 3);
				}
				removeSprite(1, i);
			} else if (e.isOffScreen() && e.getVar(2) > 25) {
				removeSprite(1, i);
			} else {
				switch (e.type - bossTypeBase) {
				case 13:
					animateSprite(e);
					break;
				case 15:
					updateSwarm(e, i);
					break;
				case 7:
					updateBossRightWing(e, i);
					break;
				case 21:
					updateEnemyAi(e, i);
					break;
				case 18:
					updateBossHead(e, i);
					break;
				case 28:
					updateStationary(e);
					break;
				case 25:
					updateBouncer(e);
					break;
				case 26:
					updateSwooper(e);
					break;
				}
				e.incVar(2);
			}
		}
	}

	private void updateProjectiles() {
		for (int i = this.poolCounts[9] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[9][i];
			if (tileFlags[e.type] && e.frame >= e.frames.length >> 1) {
				clampSprite(e);
			}
			int type = e.type - bossTypeBase;
			if (e.hp <= 0) {
				if (this.deathFlags[i]) {
					for (int slot = 0; slot < this.poolCounts[8]; slot++) {
						if (this.lockedTargets[slot] == e) {
							this.lockedTargets[slot] = this.player;
						}
					}
				}
				this.deathFlags[i] = false;
				spawnEffect(0, e.centerX(), e.centerY(), e.vx, e.vy);
				// An hp of exactly -100 marks a silent removal, with no bonus and no debris. Timed
				// expiry and off-screen culling both use this value.
				if (e.hp != -100) {
					addBonus(this.dropTable[e.type - bossTypeBase]);
					if (nextRandomByte() < 128) {
						spawnDebris(0, e.centerX(), e.centerY(), e.vx < 0 ? e.vx >> 1 : -2, 3);
					}
				}
				removeSprite(9, i);
			} else if (e.isOffScreen() && e.getVar(2) > 25 && e.x != -100) {
				e.hp = -100;
			} else {
				switch (type) {
				case 0:
					updateBossLeftWing(e, i);
					break;
				case 27:
					updateChaser(e);
					break;
				case 9:
					updateBossCore(e, i);
					break;
				case 29:
					updateBossCore2(e, i);
					break;
				case 11:
					updateTurret(e, i);
					break;
				case 14:
					updateSparkEffect(e);
					break;
				}
				e.incVar(2);
			}
		}
	}

	private void updatePickups() {
		for (int i = this.poolCounts[6] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[6][i];
			if (e.isOffScreen()) {
				removeSprite(6, i);
				continue;
			}
			if (this.stunTimer <= 0 && this.cooldown <= 0 && e.collidesWith(this.player) && this.player.hp > 0) {
				e.hp = 0;
				this.player.hp = 0;
			}
			if (e.hp <= 0) {
				spawnAt(0, e);
				removeSprite(6, i);
			} else {
				e.nextFrame();
				e.move();
			}
		}
	}

	private void clearSlotTimers() {
		for (int i = 0; i < this.cooldowns.length; i++) {
			this.cooldowns[i] = 0;
			this.offsetX[i] = 0;
			this.offsetY[i] = 0;
		}
	}

	private void setSlotMotion(Sprite sprite, int slot, int vx, int vy, int ticks) {
		sprite.vx = vx;
		sprite.vy = vy;
		this.cooldowns[slot] = ticks;
	}

	/**
	 * Indices of sprites and cooldowns correspond, so count must not exceed cooldowns.length.
	 * Velocity accumulates into the offsets only while the countdown is positive.
	 */
	private void tickSlotMotion(Sprite[] sprites, int count) {
		int k = 0;
		while (k < count) {
			if (this.cooldowns[k] > 0) {
				this.cooldowns[k]--;
				this.offsetX[k] += sprites[k].vx;
				this.offsetY[k] += sprites[k].vy;
			}
			k++;
		}
	}

	/**
	 * The part pool is emptied before refilling, and the expTable and itemLimits rows are read in
	 * parallel. Layout 0 flips parts 4 to 16, so it needs at least 17 parts.
	 */
	private void loadPhase(int phase) {
		this.currentPhase = phase;
		this.mode = 0;
		this.poolCounts[7] = 0;
		int i;
		for (i = 0; i < this.expTable[dirs[this.stageIndex]].length; i++) {
			addBossPart(this.expTable[dirs[this.stageIndex]][i], this.itemLimits[dirs[this.stageIndex]][i]);
		}
		Sprite[] turrets = this.actorGroups[7];
		switch (dirs[this.stageIndex]) {
		case 0:
			for (i = 4; i < 17; i += 2) {
				turrets[i].transform = 1;
			}
			this.bossSprite.moveTo(64, -65);
			this.gaugeMax = this.damageLimits[3][0];
			break;
		case 1:
			turrets[5].transform = 1;
			turrets[5].frame = 2;
			this.gaugeMax = this.damageLimits[4][0];
			break;
		case 2:
			turrets[5].transform = 1;
			turrets[7].transform = 1;
			turrets[9].transform = 1;
			turrets[11].transform = 1;
			this.bossSprite.moveTo(64, -this.bossSprite.height);
			this.gaugeMax = this.damageLimits[5][0];
			break;
		}
		clearSlotTimers();
		this.frame = 0;
	}

	private void addBossPart(int x, int y) {
		// Parts beyond 21 are dropped silently.
		if (this.poolCounts[7] < 21) {
			// Only positive values are scaled by difficulty, for example 40 at difficulty 2
			// becomes 50. Values of 0 or below pass through unchanged.
			this.actorGroups[7][this.poolCounts[7]].init(x, 0, 0, 0, 0, y <= 0 ? y : y + (this.difficulty * 5));
			this.actorGroups[7][this.poolCounts[7]].transform = 0;
			this.poolCounts[7]++;
		}
	}

	/**
	 * Every hit scores 10, even after the hp is pinned at -1. The first kill in mode 0 moves to
	 * mode 1, and any later kill moves to mode 4.
	 */
	private void damageCannon(int idx, int amount) {
		Sprite cannon = this.actorGroups[7][idx];
		cannon.hp -= amount;
		addBonus(10);
		if (cannon.hp <= 0) {
			if (this.mode == 0) {
				cannon.hp = -1;
				this.mode = 1;
				this.frame = 0;
			} else {
				cannon.hp = -1;
				this.mode = 4;
				this.frame = 0;
			}
		}
	}

	private void damageCore(int idx, int amount) {
		Sprite core = this.actorGroups[7][idx];
		core.hp -= amount;
		addBonus(10);
		// A kill in mode 1 advances to mode 2. A kill in any other mode, reachable from mode 3 via
		// fireWeapon, ends the sequence with mode 5.
		if (core.hp <= 0) {
			if (this.mode == 1) {
				core.hp = -1;
				this.mode = 2;
				this.frame = 0;
			} else {
				core.hp = -1;
				enterStage2(3);
				spawnAt(0, core);
				this.mode = 5;
				this.frame = 0;
			}
		}
	}

	private void damageSideTurret(int idx, int amount) {
		Sprite turret = this.actorGroups[7][idx];
		turret.hp -= amount;
		addBonus(10);
		if (turret.hp <= 0) {
			turret.hp = -1;
			spawnAt(0, turret);
			this.mode = 2;
			this.frame = 0;
		}
	}

	private void fireWeapon(int dmg) {
		// Hits are ignored entirely in phase 5.
		if (this.currentPhase == 5) {
			return;
		}
		switch (dirs[this.stageIndex]) {
		case 0:
			if (this.mode == 0) {
				damageCannon(0, dmg);
			} else if (this.mode == 2) {
				// In layout 0, mode 2 targets part 17.
				damageCannon(17, dmg);
			}
			return;
		case 1:
			if (this.mode == 1 || this.mode == 3) {
				damageCore(0, dmg);
			}
			return;
		case 2:
			if (this.mode == 1) {
				damageSideTurret(0, dmg);
			}
			return;
		}
	}

	private void steerTowardBounds(Sprite sprite, int loX,
			int hiX, int loY, int hiY) {
		if (sprite.x < loX) {
			sprite.vx = 1;
		} else if (sprite.x > hiX) {
			sprite.vx = -1;
		}
		if (sprite.y < loY) {
			sprite.vy = 1;
		} else if (sprite.y > hiY) {
			sprite.vy = -1;
		}
		// Besides bouncing back inside the box at speed 1, the sprite may randomly wander. The vy
		// roll happens only when the vx roll misses.
		if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				sprite.vx = 0;
			} else if (nextRandomByte() < 170) {
				sprite.vx = -1;
			} else {
				sprite.vx = 1;
			}
		} else if (nextRandomByte() < 10) {
			if (nextRandomByte() < 80) {
				sprite.vy = 0;
			} else if (nextRandomByte() < 170) {
				sprite.vy = -1;
			} else {
				sprite.vy = 1;
			}
		}
	}
}
