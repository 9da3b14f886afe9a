import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	
	private boolean[] keyStates = new boolean[4];
	private final int[] attackTimes = new int[] {60, 110, 80, 120};
	private int state;
	private int nextState;
	private Graphics graphics;
	private int keyCode;
	private int cursor;
	private int stageIndex;
	private int alertCount = 0;
	
	private int animPhase;
	private int scoreTable;
	private int difficulty;
	public static int bossTypeBase;
	public static int bulletTypeBase;
	public static int coinCount;
	public static int debrisTypeBase;
	private boolean paused;
	private boolean paused2 = false;
	private int[][] scores = new int[3][6];
	private String[][] highScoreNames = new String[3][6];
	private int highScoreIndex = 0;
	private Sprite[][] actorGroups;
	private Sprite[][] bossRightParts;
	private Sprite[][] effectGroups;
	private int[] poolCounts;
	private Sprite player;
	private Sprite enemySprite;
	private Sprite backSprite;
	private Sprite hudSprite;
	private Sprite bossSprite;
	private boolean blinkOn = true;
	private final int[][] bossTable;
	private int stunTimer;
	private int cooldown;
	private int cameraX;
	private int cameraY;
	private boolean dying;
	private int animTick;
	private final int[] projectileTypes;
	private int comboCount;
	private int lastChoice;
	private boolean bossSpawned;
	private int bossTimer;
	private int currentPhase;
	public final byte[] packedData;
	private final byte[] fontIndex;
	public int score2;
	private final int[] dirs;
	private int dialogCount;
	private byte gameMode;
	private boolean blinkOn2;
	private boolean companionDropped;
	public static final int[] palette;
	private int score;
	private int extraLives;
	private boolean soundOn;
	private int frameCounter;
	public static short[] tileData;
	public static short[] groundTiles;
	public static short[] cosTable;
	public static short[] hitboxH;
	public static Image[] images;
	public static Image[] bossImages;
	public static short[] dropX;
	public static short[] spriteData;
	public static int[] frameTable2;
	public static int[] tileOffsets;
	public static boolean[] tileFlags;
	private Sprite[] lockedTargets;
	private int[] objectTypes;
	private boolean[] deathFlags;
	private int alertLevel;
	private int alertIndex;
	private boolean[] powerUps;

	private final void loadRecords() {
		DataInputStream input;
		RecordStore store;
		byte[] record;
		ByteArrayInputStream byteInput;
        try {
            try {
                // Field order here must match saveRecords exactly: difficulty, sound flag, score
                // table and mode, then 3 tables of 6 name/score pairs. Any exception leaves the
                // fields already read in place.
                store = RecordStore.openRecordStore("hs_stg", false);

                record = store.getRecord(1);
                byteInput = new ByteArrayInputStream(record);
                input = new DataInputStream(byteInput);
                this.difficulty = input.readInt();
                this.soundOn = input.readBoolean();
                this.scoreTable = input.readInt();
                // Mode is stored as a full int but kept as a byte.
                this.gameMode = (byte) input.readInt();

                for (int table = 0; table < 3; ++table) {
                    for (int rank = 0; rank < 6; ++rank) {
                        this.highScoreNames[table][rank] = input.readUTF();
                        this.scores[table][rank] = input.readInt();
                    }
                }

                input.close();
                byteInput.close();
            } catch (RecordStoreNotFoundException notFound) {
                // Only a missing store creates defaults. A store that exists but is unreadable is
                // left as is by the outer catch.
                store = RecordStore.openRecordStore("hs_stg", true);
                ByteArrayOutputStream byteOutput;
                DataOutputStream output;
                (output = new DataOutputStream(byteOutput = new ByteArrayOutputStream())).writeInt(2);
                output.writeBoolean(true);
                output.writeInt(1);
                output.writeInt(1);
                this.difficulty = 2;
                this.soundOn = true;
                this.scoreTable = 1;
                this.gameMode = 1;

                for (int table = 0; table < 3; ++table) {
                    for (int rank = 0; rank < 6; ++rank) {
                        output.writeUTF("NoName");
                        output.writeInt(0);
                        this.highScoreNames[table][rank] = "NoName";
                        this.scores[table][rank] = 0;
                    }
                }

                // The first record added to a new store gets ID 1, which is the ID that getRecord
                // and saveRecords use.
                store.addRecord(byteOutput.toByteArray(), 0, byteOutput.size());
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

	private final void insertScore() {
		for (int rank = 0; rank < 6; ++rank) {
			// The comparison is strict, so a score equal to an entry ranks below it. For example,
			// 500 against [900, 500, 0...] lands at rank 2.
			if (this.score > this.scores[this.scoreTable][rank]) {
				// Shifts lower entries down one place and drops rank 5. The name at the new rank
				// still holds the shifted name until name entry in state 6 replaces it.
				for (int lower = 5; lower > rank; --lower) {
					this.scores[this.scoreTable][lower] = this.scores[this.scoreTable][lower - 1];
					this.highScoreNames[this.scoreTable][lower] = this.highScoreNames[this.scoreTable][lower - 1];
				}

				this.scores[this.scoreTable][rank] = this.score;
				this.highScoreIndex = rank;
				this.state = 6;
				this.nextState = 6;
				this.dialogCount = this.scoreTable;
				this.paused2 = false;
				this.cursor = -1;
				return;
			}
		}

		// No rank was beaten, so skip name entry.
		this.state = 2;
		this.nextState = 2;
		this.dialogCount = 1;
	}

	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("hs_stg", false);
			ByteArrayOutputStream byteOutput;
			DataOutputStream output;
			(output = new DataOutputStream(byteOutput = new ByteArrayOutputStream())).writeInt(this.difficulty);
			output.writeBoolean(this.soundOn);
			output.writeInt(this.scoreTable);
			output.writeInt(this.gameMode);

			for (int table = 0; table < 3; table++) {
				for (int rank = 0; rank < 6; rank++) {
					output.writeUTF(this.highScoreNames[table][rank]);
					output.writeInt(this.scores[table][rank]);
				}
			}

			// Overwrites record 1, so loadRecords must have created the store first. Failures are
			// dropped silently.
			store.setRecord(1, byteOutput.toByteArray(), 0, byteOutput.size());
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	private void removeSprite(int group, int index) {
		// 如果实例集为空，直接返回
		if (this.poolCounts[group] <= 0) {
			return;
		}
		// 实例数量减1
		this.poolCounts[group]--;

		// 如果要删除的实例不是最后一个
		if (index < this.poolCounts[group]) {
			// 交换要删除的实例与最后一个实例
			Sprite removed = this.actorGroups[group][index];
			this.actorGroups[group][index] = this.actorGroups[group][this.poolCounts[group]];
			this.actorGroups[group][this.poolCounts[group]] = removed;

			// 第 8 组：同时交换锁定目标和对象类型
			if (group == 8 && this.poolCounts[8] > index) {
				this.lockedTargets[index] = this.lockedTargets[this.poolCounts[8]];
				this.objectTypes[index] = this.objectTypes[this.poolCounts[8]];
			}
		}

		// 第 1 组：清空第 10 组，并交换附属精灵数组
		if (group == 1) {
			// Removing any group 1 member empties all of group 10.
			this.poolCounts[10] = 0;
			// Part arrays move with their owner, so bossRightParts[j] always belongs to
			// actorGroups[1][j]. The same holds for effectGroups with group 9.
			Sprite[] parts = this.bossRightParts[index];
			this.bossRightParts[index] = this.bossRightParts[this.poolCounts[group]];
			this.bossRightParts[this.poolCounts[group]] = parts;
		} else if (group == 9) {
			// 第 9 组：交换附属精灵数组
			Sprite[] parts = this.effectGroups[index];
			this.effectGroups[index] = this.effectGroups[this.poolCounts[group]];
			this.effectGroups[this.poolCounts[group]] = parts;
		}
	}

	private void drawPool(final int group) {
		// Special rendering for certain groups
		if (group == 9) {
			// Render boss and effects
			for (int j = this.poolCounts[group] - 1; j >= 0; j--) {
				// Only this type is drawn beneath its effects. Every other group 9 type is drawn
				// over them.
				if (this.actorGroups[group][j].type == bossTypeBase + 11) {
					// Draw boss first
					this.actorGroups[group][j].draw(this.graphics);

					// Then draw effects
					for (int k = 0; k < this.fontIndex[this.actorGroups[group][j].type - bossTypeBase]; k++) {
						if (this.effectGroups[j][k].life >= 0) {
							this.effectGroups[j][k].draw(this.graphics);
						}
					}
				} else {
					// Draw effects first
					for (int k = 0; k < this.fontIndex[this.actorGroups[group][j].type - bossTypeBase]; k++) {
						if (this.effectGroups[j][k].life >= 0) {
							this.effectGroups[j][k].draw(this.graphics);
						}
					}

					// Then draw boss
					this.actorGroups[group][j].draw(this.graphics);
				}
			}
		} else if (group == 1) {
			// Render enemies and their attached parts
			for (int j = this.poolCounts[group] - 1; j >= 0; j--) {
				int type = this.actorGroups[group][j].type;

				if (type == bossTypeBase + 15 || type == bossTypeBase + 18 || type == bossTypeBase + 21) {
					// Draw the sprite first
					this.actorGroups[group][j].draw(this.graphics);

					// Then its parts
					for (int k = 0; k < this.fontIndex[this.actorGroups[group][j].type - bossTypeBase]; k++) {
						if (this.bossRightParts[j][k].life >= 0) {
							this.bossRightParts[j][k].draw(this.graphics);
						}
					}
				} else {
					// Draw parts first
					for (int k = 0; k < this.fontIndex[this.actorGroups[group][j].type - bossTypeBase]; k++) {
						if (this.bossRightParts[j][k].life >= 0) {
							this.bossRightParts[j][k].draw(this.graphics);
						}
					}

					// Then draw enemy
					this.actorGroups[group][j].draw(this.graphics);
				}
			}
		} else {
			// Default rendering for other groups
			for (int j = this.poolCounts[group] - 1; j >= 0; j--) {
				this.actorGroups[group][j].draw(this.graphics);
			}
		}
	}

	private void drawPlayer() {
		if (this.dying) {
			this.hudSprite.moveTo(this.player.centerX(), this.player.centerY());
			// Death sprite uses frame 0 for animTick 0 to 4, then frame 1.
			if (this.animTick < 5) {
				this.hudSprite.frameIndex = 0;
			} else {
				this.hudSprite.frameIndex = 1;
			}

			this.hudSprite.draw(this.graphics);
		} else {
			if (this.blinkOn && this.player.life > 0) {
				if (this.blinkOn2) {
					this.backSprite.draw(this.graphics);
				}

				this.enemySprite.draw(this.graphics);
				this.player.draw(this.graphics);
			}

		}
	}

	private void drawStageSprites() {
		// A negative entry means this stage has no group 7 row to draw. Row values are indices
		// into group 7.
		if (this.dirs[this.stageIndex] >= 0) {
			for (int i = 0; i < this.bossTable[this.dirs[this.stageIndex]].length; ++i) {
				if (this.actorGroups[7][this.bossTable[this.dirs[this.stageIndex]][i]].life != 0) {
					this.actorGroups[7][this.bossTable[this.dirs[this.stageIndex]][i]].drawBoss(this.graphics);
				}
			}
		}

	}

	private Sprite spawnEffect(final int group, final int x, final int y, final int offsetX, final int y0f) {
		// Type 8 is never dropped. When the pool is full at 40, it overwrites the last slot.
		if (group == 8 && this.poolCounts[4] == 40) {
			--this.poolCounts[4];
		}

		if (this.poolCounts[4] < 40) {
			Sprite effect;
			(effect = this.actorGroups[4][this.poolCounts[4]]).init(bulletTypeBase + group, x, y, offsetX, y0f, 0);
			effect.reset();
			// Starts on the last frame.
			effect.frameIndex = effect.frames.length - 1;
			++this.poolCounts[4];
			return effect;
		} else {
			return null;
		}
	}

	private Sprite spawnAt(final int group, final Sprite owner) {
		return this.spawnEffect(group, owner.centerX(), owner.centerY(), owner.offsetX, owner.offsetY);
	}

	private void spawnDebris(final int group, final int x, final int y, final int offsetX, final int y0f) {
		// Capacity is 8. Extra debris is dropped silently.
		if (this.poolCounts[5] < 8) {
			this.actorGroups[5][this.poolCounts[5]].init(group + debrisTypeBase, x, y, offsetX, y0f, 0);
			++this.poolCounts[5];
		}
	}

	private void updateGame() {
		// Life at or below -10000 marks game over. cameraX counts down from the 24 set below,
		// which gives 24 frames before the state switch.
		if (this.player.life <= -10000) {
			// 减少摄像机 X 坐标
			this.cameraX--;
			if (this.cameraX <= 0) {
				// 切换到新状态并重置
				this.state = 16;
				this.reset();
				this.startTransition(12);
			}
		} else {
			if (this.dying) {
				this.animTick++;
				this.player.y += 10;
				if (this.player.isFinished()) {
					// Respawn needs more than one life, so a count of 1 means the current life is
					// the last.
					if (this.extraLives > 1) {
						// 禁用所有能力
						for (int j = 0; j < powerUps.length; j++) {
							this.powerUps[j] = false;
						}
						// 恢复存活
						this.dying = false;
						this.extraLives--;
						// 80 frames of cooldown. While cooldown is above zero, boss collision is
						// skipped and the player blinks.
						this.cooldown = 80;
						this.player.moveTo(64, 130);
						this.player.life = 1;
						// Clears every group 2 shot on respawn.
						this.poolCounts[2] = 0;

						if (this.state == 12) {
							// 如果在 boss 战中，根据存活的 boss 数量发射子弹
							for (int j = this.poolCounts[7] - 1; j >= 0; j--) {
								if (this.actorGroups[7][j].life > 0) {
									this.fireWeapon(3);
								}
							}
						} else {
							// 所有敌人生命值减 1
							for (int j = this.poolCounts[1] - 1; j >= 0; j--) {
								Sprite enemy = this.actorGroups[1][j];
								enemy.life--;
							}
						}
					} else {
						// 将玩家移出屏幕并标记为结束
						this.player.x = -100;
						this.dying = false;
						this.player.life = -10000;
						this.paused = false;
						this.cameraX = 24;
					}
				}
			} else {
				// Contact with a live boss kills only when no attack, cooldown or late phase is
				// active.
				if (this.state == 12 && this.stunTimer <= 0 && this.cooldown <= 0 && this.currentPhase < 5) {
					// boss战中的碰撞检测
					for (int j = this.poolCounts[7] - 1; j >= 0; j--) {
						Sprite boss = this.actorGroups[7][j];
						if (boss.life > 0 && this.player.collidesWith(boss)) {
							this.player.life = 0;
							break; // 碰撞后跳出循环
						}
					}
				}

				if (this.cooldown > 0) {
					// 无敌时间内闪烁
					if ((this.cooldown & 1) == 1) {
						this.blinkOn = true;
					} else {
						this.blinkOn = false;
					}

					this.cooldown--;
					if (this.cooldown == 0) {
						this.blinkOn = true;
					}
				}

				if (this.cooldown > 0) {
					// 按减少后的计时器再次设置闪烁
					if ((this.cooldown & 1) == 1) {
						this.blinkOn = true;
					} else {
						this.blinkOn = false;
					}
				}

				if (this.player.life <= 0) {
					// Each stored alertCount absorbs one lethal hit and restores life 1 with 80
					// frames of cooldown.
					if (this.alertCount > 0) {
						this.alertCount--;
						this.cooldown = 80;
						this.player.life = 1;
					} else {
						this.dying = true;
						this.bossSpawned = false;
						this.bossTimer = 0;
						this.blinkOn2 = false;
						this.companionDropped = false;
						this.player.life = 1;
						this.stunTimer = 0;
					}
				}

				this.player.frameIndex = 0;
				if (this.paused) {
					// 53, 55, 57, 42 and 35 are the MIDP key codes for '5', '7', '9', '*' and '#'.
					switch (this.keyCode) {
						case -6:
							if (this.state != 22) {
								this.advanceLoading(0, true);
								this.stopMusic();
								this.dialogCount = 0;
								this.truncateEffects(0);
								this.cursor = 0;
								this.collectGarbage();
								this.freeMapData();
								this.advanceLoading(20, true);
								this.pushValue(7);
								this.nextState = 7;
								this.advanceLoading(40, true);
								if (this.state == 12) {
									this.freeBossImages();
								}

								this.loadImageSet(3);
								this.advanceLoading(100, true);
							}
							break;
						case 35:
							if (this.powerUps[2] && this.cooldown == 0) {
								// Teleports to the right edge. The 20-frame cooldown also gives
								// boss-contact immunity and blinking.
								this.player.x = 128 - this.player.width;
								this.cooldown = 20;
							}
							break;
						case 42:
							if (this.powerUps[2] && this.cooldown == 0) {
								this.player.x = 0;
								this.cooldown = 20;
							}
							break;
						case 53:
							// Spends alertIndex points of alertLevel. alertIndex - 1 selects the
							// attack duration. For example, level 3 and index 2 give phase 1,
							// level 1, index 1 and stunTimer 110.
							if (this.extraLives > 0 && this.alertIndex > 0 && this.alertIndex <= this.alertLevel && this.stunTimer <= 0) {
								this.animPhase = this.alertIndex - 1;
								this.alertLevel -= this.alertIndex;
								this.alertIndex = Math.max(this.alertLevel, 1);
								this.stunTimer = this.attackTimes[this.animPhase];
								if (this.blinkOn2) {
									this.blinkOn2 = false;
									this.companionDropped = false;
								}

								this.bossSpawned = false;
							}
							break;
						case 55:
							// Index wraps within 1 to max(alertLevel, 1).
							--this.alertIndex;
							if (this.alertIndex < 1) {
								this.alertIndex = Math.max(this.alertLevel, 1);
							}
							break;
						case 57:
							++this.alertIndex;
							if (this.alertIndex > this.alertLevel) {
								this.alertIndex = 1;
							}
					}

					if (this.keyStates[0]) {
						// Bounds are checked before moving, so a step can go up to 5 px past them.
						// Speed is 6 px, halved to 3 while bossSpawned is set.
						if (this.player.y > 6) {
							this.player.y -= 6;
							if (this.bossSpawned) {
								this.player.y += 3;
							}
						}
					} else if (this.keyStates[1]) {
						// 下边界检查
						if (this.player.y + this.player.height < 155) {
							this.player.y += 6;
							if (this.bossSpawned) {
								this.player.y -= 3;
							}
						}
					}

					if (this.keyStates[2]) {
						if (this.player.x > 6) {
							this.player.x -= 6;
							if (this.bossSpawned) {
								this.player.x += 3;
							}
						}

						// 行走动画帧
						if (++this.cameraY > 4) {
							this.player.frameIndex = 2;
						} else {
							this.player.frameIndex = 1;
						}

						this.player.facing = 1;
					} else if (this.keyStates[3]) {
						if (this.player.x + this.player.width < 123) {
							this.player.x += 6;
							if (this.bossSpawned) {
								this.player.x -= 3;
							}
						}

						// 行走动画帧
						if (++this.cameraY > 4) {
							this.player.frameIndex = 2;
						} else {
							this.player.frameIndex = 1;
						}

						this.player.facing = 0;
					}

					if (this.state != 12 || this.currentPhase != 8) {
						// Fires only on even frames. The cases below thin this further with
						// frameCounter masks.
						if ((this.frameCounter & 1) == 0) {
							if (!this.blinkOn2) {
								if (this.state != 22) {
									switch (this.lastChoice) {
										case 0:
											if ((this.frameCounter & 3) != 0) {
												break;
											}

											Sprite target;
											// Combo 2 fires two homing shots from both player
											// edges every 4th frame. Combo 1 fires one every 4th
											// frame, and combo 0 one every 8th.
											if (this.comboCount == 2) {
												target = this.findNearestTarget(this.player);
												this.spawnPickup(1, this.player.x, this.player.y, 0, -8);
												// Ties the target to the pickup slot just filled.
												this.lockedTargets[this.poolCounts[8] - 1] = target;
												target = this.findNearestTarget(this.player);
												this.spawnPickup(1, this.player.x + this.player.width, this.player.y, 0, -8);
												this.lockedTargets[this.poolCounts[8] - 1] = target;
											} else if (this.comboCount == 1 || (this.frameCounter & 7) == 0) {
												target = this.findNearestTarget(this.player);
												this.spawnPickup(1, this.player.centerX(), this.player.y, 0, -8);
												this.lockedTargets[this.poolCounts[8] - 1] = target;
											}
											break;
										case 1:
											if ((this.frameCounter & 3) == 0) {
												this.spawnParticle(5, this.player.centerX(), this.player.y, 0, -24);
												Sprite shot;
												(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, 6, -22)).frameIndex = 1;
												shot.facing = 0;
												(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, -6, -22)).frameIndex = 1;
												shot.facing = 1;
												if (this.comboCount > 0) {
													(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, 12, -20)).frameIndex = 2;
													shot.facing = 0;
													(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, -12, -20)).frameIndex = 2;
													shot.facing = 1;
													if (this.comboCount > 1) {
														(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, 16, -16)).frameIndex = 3;
														shot.facing = 0;
														(shot = this.spawnParticle(5, this.player.centerX(), this.player.y, -16, -16)).frameIndex = 3;
														shot.facing = 1;
													}
												}
											}
											break;
										case 2:
											if (this.comboCount == 0) {
												if ((this.frameCounter & 3) != 0) {
													break;
												}

												this.spawnParticle(4, this.player.centerX(), this.player.y, 0, -28);
											} else if (this.comboCount == 2 || (this.frameCounter & 3) == 0) {
												this.spawnParticle(4, this.player.x, this.player.y, 0, -28);
												this.spawnParticle(4, this.player.x + this.player.width, this.player.y, 0, -28);
											}
									}
								}
							}
						}
					}
				}

				if (this.blinkOn2) {
					this.backSprite.moveTo(this.player.centerX(), this.player.y);
					this.backSprite.step();
				}

				this.enemySprite.moveTo(this.player.centerX(), this.player.y + this.player.height);
				this.enemySprite.step();
				// The horizontal jitter comes from the top bits of a random byte.
				spawnEffect(1, this.enemySprite.centerX() - 1 + (nextRandomByte() >> 6), this.enemySprite.centerY(), 0, 6);
			}
		}
	}

	private void updateAttack() {
		if (this.stunTimer > 0) {
			switch (this.animPhase) {
				case 0:
					// Phase 0 fires every 4th frame and phase 1 every 8th.
					if ((this.stunTimer & 3) == 1) {
						this.spawnParticle(0, this.player.centerX(), this.player.y, 0, -12);
					}
					break;
				case 1:
					if ((this.stunTimer & 7) == 1) {
						this.spawnEffect(5, this.player.centerX(), this.player.y, 0, -10);
					}
					break;
				case 2:
					// Fires once, on the first frame, because stunTimer starts at exactly
					// attackTimes[2].
					if (this.stunTimer == this.attackTimes[2]) {
						this.spawnAt(3, this.player);
					} else if (this.stunTimer == 1 && ++this.alertCount > 2) {
						this.alertCount = 2;
					}
					break;
				case 3:
					// Runs every frame of the attack: it clears shots and drains 1 life from group
					// 1 and from non-type-29 group 9.
					this.poolCounts[2] = 0;

					int i;
					for (i = 0; i < this.poolCounts[1]; ++i) {
						this.actorGroups[1][i].life -= 1;
					}

					for (i = 0; i < this.poolCounts[9]; ++i) {
						if (this.actorGroups[9][i].type != bossTypeBase + 29) {
							this.actorGroups[9][i].life -= 1;
						}
					}

					if (this.state == 12) {
						for (i = 0; i < this.poolCounts[7]; ++i) {
							if (this.actorGroups[7][i].life > 0) {
								this.fireWeapon(2);
								break;
							}
						}
					}

					// 在随机位置生成特效
					if (this.poolCounts[4] < 40) {
						int spread = nextRandomByte() & 3;
						int x;
						int y;
						// The effect enters from the top edge or from the right edge, at a random
						// row, and moves down-left.
						if ((x = nextRandomByte()) < 128) {
							y = 0;
						} else {
							x = 128;
							y = nextRandomByte() % 160;
						}

						this.spawnEffect(9 + (nextRandomByte() & 1), x, y, -5 - spread, 5 + spread);
					}
			}

			--this.stunTimer;
		} else {
			if (this.companionDropped) {
				this.companionDropped = false;
			}

		}
	}

	private final Sprite spawnShot(final int spriteType, final int x, final int y, final int dx, final int dy) {
		// Pool 2 holds up to 64 and is shared with spawnBullet.
		if (this.poolCounts[2] < 64) {
			Sprite newShot;
			(newShot = this.actorGroups[2][this.poolCounts[2]]).init(coinCount + spriteType, x, y, dx, dy, 1);
			final short width = tileData[coinCount + spriteType];
			final short height = cosTable[coinCount + spriteType];
			// The hitbox is inset by 1/8 and covers 3/4 of the size. Width 16 gives offset 2 and
			// width 12.
			newShot.setHitbox(width >> 3, height >> 3, width - (width >> 2), height
					- (height >> 2));
			this.poolCounts[2]++;
			newShot.setProperty(4, 0);
			return newShot;
		} else {
			return null;
		}
	}

	private final Sprite spawnBullet(final int spriteType, final int x, final int y, final int nt,
									 final int vx, final int limit) {
		if (this.poolCounts[2] < 64) {
			Sprite newBullet;
			(newBullet = this.actorGroups[2][this.poolCounts[2]]).init(coinCount + spriteType, x, y, 0, 0,
					1);
			final short width = tileData[coinCount + spriteType];
			final short height = cosTable[coinCount + spriteType];
			newBullet.setHitbox(width >> 3, height >> 3, width - (width >> 2), height
					- (height >> 2));
			newBullet.setProperty(4, 1);
			// Keeps the spawn point in properties 2 and 3 because init received zero velocity.
			newBullet.setProperty(2, x);
			newBullet.setProperty(3, y);
			newBullet.setProperty(0, nt);
			newBullet.setProperty(1, vx);
			newBullet.setProperty(5, 0);
			newBullet.setProperty(6, limit);
			this.poolCounts[2]++;
			return newBullet;
		} else {
			return null;
		}
	}

	private void spawnLinkedEffect(final int x, final int y, final int w, final int h, final int frameIndex,
							   final int p, final int type) {
		// Capacity is 10. Group 10 is emptied whenever a group 1 member is removed.
		if (this.poolCounts[10] < 10) {
			Sprite particle;
			(particle = this.actorGroups[10][this.poolCounts[10]]).offsetX = w;
			particle.offsetY = h;
			particle.x = x;
			particle.y = y;
			particle.setProperty(0, frameIndex);
			particle.setProperty(1, p);
			particle.setProperty(5, 0);
			particle.setProperty(6, type);
			++this.poolCounts[10];
		}
	}

	private final Sprite spawnTrail(final int spriteType, final int x, final int y0f, final int offsetX,
									final int startSegment) {
		if (this.poolCounts[6] < 24) {
			Sprite newTrail;
			(newTrail = this.actorGroups[6][this.poolCounts[6]]).init(coinCount + spriteType, x, y0f,
					offsetX, startSegment, 1);
			final short width = tileData[coinCount + spriteType];
			final short height = cosTable[coinCount + spriteType];
			newTrail.setHitbox(width >> 3, height >> 3, width - (width >> 2),
					height - (height >> 2));
			++this.poolCounts[6];
			return newTrail;
		} else {
			return null;
		}
	}

	private Sprite findNearestTarget(final Sprite from) {
		// Targets 0xFFFF or farther away are never chosen.
		int bestDistance = '\uffff';
		int bestIndex = 15;
		Sprite best = null;

		int i;
		Sprite candidate;
		int distance;
		for (i = this.poolCounts[1] - 1; i >= 0; --i) {
			// The comparison is strict, so on equal distance the earlier candidate wins: a higher
			// index first, and group 1 over group 9.
			if (!(candidate = this.actorGroups[1][i]).isFinished() && (distance = from.distanceTo(candidate)) < bestDistance) {
				bestDistance = distance;
				best = candidate;
				bestIndex = i;
			}
		}

		for (i = this.poolCounts[9] - 1; i >= 0; --i) {
			// Type 29 in group 9 is never targeted.
			if ((candidate = this.actorGroups[9][i]).type != bossTypeBase + 29
					&& !candidate.isFinished() && (distance = from.distanceTo(candidate)) < bestDistance) {
				bestDistance = distance;
				best = candidate;
				bestIndex = i;
			}
		}

		// 没有目标时以玩家自身为目标
		if (best == null) {
			// Falls back to the player, and no deathFlags entry is set.
			best = this.player;
		} else {
			// The index refers to the winner's own group, either 1 or 9.
			this.deathFlags[bestIndex] = true;
		}

		return best;
	}

	private final Sprite spawnPickup(final int spriteType, final int x, final int y0f, final int y, int x0f) {
		if (this.poolCounts[8] < 18) {
			Sprite newItem;
			(newItem = this.actorGroups[8][this.poolCounts[8]]).init(coinCount + spriteType, x, y0f, y, x0f, this.projectileTypes[spriteType]);
			final short width = tileData[coinCount + spriteType];
			final short height = cosTable[coinCount + spriteType];
			newItem.setHitbox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
			// prepare runs after the hitbox is set. The doubling below applies to the life it
			// leaves.
			newItem.prepare();
			if (this.powerUps[1]) {
				newItem.life <<= 1;
			}

			++this.poolCounts[8];
			return newItem;
		} else {
			return null;
		}
	}
}
