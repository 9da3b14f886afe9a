import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Caps the slots in the effect arrays. Adds beyond this are dropped silently.
	 */
	private static final int MAX_EFFECTS = 10;

	private static final int SCREEN_WIDTH = 128;

	private static final int SCREEN_HEIGHT = 160;

	private static final int CIRCLE_STEPS = 20;

	/**
	 * hideNotify clears all four entries so no key stays held after the canvas is hidden.
	 */
	private boolean[] keyStates = new boolean[4];

	private Image backBuffer;

	private int state;

	private int nextState;

	private Graphics graphics;

	private Graphics screenGraphics;

	private final Font font = Font.getFont(32, 0, 8);

	private int keyCode;

	private int cursor;

	private int stageIndex;

	private String nameText = "sf";

	private TextField nameField = new TextField("name", nameText, 5, 0);

	private int alertCount = 0;

	private int bgColor;

	private int highScoreRow;

	private int difficulty;

	public static int bossTypeBase;

	public static int bulletTypeBase;

	public static int coinCount;

	public static int debrisTypeBase;

	private boolean paused;

	private final String[] menuItems = { "New Game", "Continue", "High Scores",
			"Option", "Help", "About", "Quit" };

	private int entryCount = 0;

	private int menuScroll = 0;

	private int fadeStep;

	private boolean paused2 = false;

	private final int[] cheatCode = { -1, -1, -2, -2, -3, -4, -3, -4 };

	private int cheatIndex;

	private boolean cheatUnlocked;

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

	private int comboCount;

	private int lastChoice;

	private boolean bossActive;

	private int checkpointX;

	private int checkpointY;

	public final byte[] packedData;

	private char[] textChars;

	private int mapOffsetX;

	private int fontOffset;

	public int score2;

	private Image[] frontImages;

	private Image[] backdropImages;

	private Image[] hudImages;

	private Image[] imagesE;

	private InputStream dataStream;

	private Player audioPlayer;

	private int audioPan;

	private int audioRate;

	private boolean audioReady;

	private int[] frontPalette;

	private int[] backPalette;

	private byte[] bossData;

	private short[] bossOffsets;

	private byte[] enemyData;

	private short[] enemyFrames;

	private int mapHeightA;

	private int cameraTileX;

	private int cameraTileY;

	private int flashTimer;

	private int pauseIndex;

	private int bestScore;

	private int dialogIndex;

	private int dialogCount;

	private int aboutPage;

	public static final int[] palette;

	private boolean soundOn;

	private int frameCounter;

	private static int[] noteLookup;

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

	private int particleCount;

	private int[] particleX;

	private int[] particleY;

	private int[] objectVX;

	private int[] objectVY;

	private int[] objectHealth;

	private int effectCount;

	/**
	 * Effect slots reuse these arrays. bulletX is the kind, bulletY the ticks elapsed, bulletVx
	 * the duration, bulletVy and effectX the current x and y, and effectY and effectTargetY the
	 * target x and y.
	 */
	private int[] bulletX;

	private int[] bulletY;

	private int[] bulletVx;

	private int[] bulletVy;

	private int[] effectX;

	private int[] effectY;

	private int[] effectTargetY;

	private int[] effectColor;

	private Image[] effectImages;

	private String[] effectTexts;

	private final byte[][] animFrames2;

	private final String[][] dialogueLines;

	private int bonusTimer;

	private int alertLevel;

	private int alertIndex;

	private int dialogueState;

	private int dialogueStage;

	private int dialogueIndex;

	private int dialogueSpeed;

	private int dialogueTimer;

	private final int[] hitBoxes;

	private boolean monsterHit;

	private boolean[] powerUps;

	private int attackCooldown;

	private int fadeMode;

	private int fadeTicks;

	private Image[] tileImagesA;

	private Image[] tileImagesB;

	/**
	 * Walks backwards and removes by moving the last particle into the freed slot. The moved
	 * particle has already been advanced this frame, so no particle is skipped or moved twice.
	 * objectHealth holds the draw layer and objectVX holds the frontImages index.
	 */
	private final void updateParticles() {
		for (int i = particleCount - 1; i >= 0; i--) {
			particleY[i] = (particleY[i] + objectVY[i]);
			if (particleY[i] > SCREEN_HEIGHT) {
				particleCount--;
				particleX[i] = particleX[particleCount];
				particleY[i] = particleY[particleCount];
				objectVY[i] = objectVY[particleCount];
				objectVX[i] = objectVX[particleCount];
				objectHealth[i] = objectHealth[particleCount];
			}
		}
	}

	private final void drawParticleLayer(int layer) {
		graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
		for (int i = 0; i < particleCount; i++)
			if (objectHealth[i] == layer)
				graphics
						.drawImage(frontImages[0 + objectVX[i]],
								particleX[i], particleY[i], 0);
	}

	/**
	 * Only for types flagged in tileFlags. Moves the frame offset from the first half of the
	 * frames into the second half, once, and copies attribute 2 into attribute 5.
	 */
	private static final void wrapSprite(Sprite sprite) {
		if (tileFlags[sprite.type]
				&& sprite.getFrameOffset() < sprite.frames.length >> 1) {
			sprite.frameOffset += sprite.frames.length >> 1;
			sprite.setAttribute(5, sprite
					.getAttribute(2));
		}
	}

	/**
	 * Moves the frame offset back down by half once attribute 2 exceeds attribute 5. It does not
	 * check which half the offset is in.
	 */
	private static final void clampSprite(Sprite sprite) {
		if (sprite.getAttribute(2) > sprite
				.getAttribute(5))
			sprite.frameOffset -= sprite.frames.length >> 1;
	}

	private final void addImageEffect(Image image, int type,
			int duration, int startX, int startY, int endX, int endY) {
		if (effectCount < MAX_EFFECTS) {
			effectImages[effectCount] = image;
			bulletX[effectCount] = type;
			bulletY[effectCount] = 0;
			bulletVx[effectCount] = duration;
			bulletVy[effectCount] = startX;
			effectX[effectCount] = startY;
			effectY[effectCount] = endX;
			effectTargetY[effectCount] = endY;
			effectCount++;
		}
	}

	private final void addTextEffect(String text, int color, int duration,
			int startX, int startY, int endX, int endY) {
		if (effectCount < MAX_EFFECTS) {
			effectTexts[effectCount] = text;
			effectColor[effectCount] = color;
			bulletX[effectCount] = 4;
			bulletY[effectCount] = 0;
			bulletVx[effectCount] = duration;
			bulletVy[effectCount] = startX;
			effectX[effectCount] = startY;
			effectY[effectCount] = endX;
			effectTargetY[effectCount] = endY;
			effectCount++;
		}
	}

	/**
	 * Only resets a slot that already exists. dx and dy are relative, so the target is (x+dx,
	 * y+dy), and the elapsed count restarts at 0.
	 */
	private final void updateEffect(int index, int type, int duration,
			int x, int y, int dx, int dy) {
		if (index >= effectCount)
			return;
		bulletX[index] = type;
		bulletY[index] = 0;
		bulletVx[index] = duration;
		bulletVy[index] = x;
		effectX[index] = y;
		effectY[index] = (x + dx);
		effectTargetY[index] = (y + dy);
	}

	private final void updateEffects() {
		for (int i = effectCount - 1; i >= 0; i--)
			switch (bulletX[i]) {
				case 1 :
				case 4 :
					// Each tick covers 1/(ticks left) of the remaining distance, so the last tick
					// divides by 1 and lands exactly on target. For 0→7 over 5 ticks: 1, 2, 3, 5,
					// 7.
					if (bulletY[i] < bulletVx[i]) {
						int steps = bulletVx[i] - bulletY[i];
						bulletVy[i] = (bulletVy[i] + ((effectY[i] - bulletVy[i]) / steps));
						effectX[i] = (effectX[i] + ((effectTargetY[i] - effectX[i]) / steps));
						bulletY[i]++;
					}
					break;
				case 2 :
				case 3 :
					if (bulletY[i] < bulletVx[i])
						bulletY[i]++;
					break;
			}
	}

	/**
	 * A count at or above effectCount does nothing. References past count are dropped so their
	 * images and strings can be collected.
	 */
	private final void truncateEffects(int count) {
		if (count >= effectCount)
			return;
		for (int i = count; i < effectCount; i++)
			if (effectImages[i] != null)
				effectImages[i] = null;
			else
				effectTexts[i] = null;
		effectCount = count;
	}

	private final void drawEffects() {
		graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
		for (int i = 0; i < effectCount; i++) {
			switch (bulletX[i]) {
				case 2 :
					// Wipe reveal: the clip width grows with elapsed/duration. For a 40 px image
					// at tick 2 of 8 it is 10 px. Duration must not be zero, or the integer
					// division throws.
					graphics.setClip(bulletVy[i], effectX[i],
							(effectImages[i].getWidth() * bulletY[i])
									/ bulletVx[i],
							effectImages[i].getHeight());
					break;
				case 3 :
					// Scale is elapsed/duration in 8.8 fixed point. The clip shrinks toward the
					// image centre: for a 32 px image halfway through, w=16, so 16 px are shown
					// starting 8 px in.
					int scale = (bulletY[i] << 8) / bulletVx[i];
					int w = (effectImages[i].getWidth() * scale) >> 8;
					int h = (effectImages[i].getHeight() * scale) >> 8;
					graphics.setClip(bulletVy[i] + (w >> 1),
							effectX[i] + (h >> 1),
							effectImages[i].getWidth() - w,
							effectImages[i].getHeight() - h);
					break;
				case 4 :
					graphics.setColor(effectColor[i]);
					graphics.drawString(effectTexts[i],
							bulletVy[i], effectX[i], 0);
					// Text has no clip to restore, so it skips the image draw below.
					continue;
			}
			graphics.drawImage(effectImages[i],
					bulletVy[i], effectX[i], 0);
			graphics
					.setClip(0, 0, 128, SCREEN_HEIGHT);
		}
	}

	private final void drawAlignedString(String text, int x, int y,
			int align) {
		int w = font.stringWidth(text);
		switch (align) {
			// 0 keeps x at the left edge, 1 centres on x, 2 right-aligns to x. Anchor 0 draws from
			// the top-left.
			case 1 :
				x -= w >> 1;
				break;
			case 2 :
				x -= w;
				break;
		}
		graphics.drawString(text, x, y, 0);
	}

	private final void drawSelectionBox(int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.drawRect(x + 1, y + 1, w - 1, h - 1);
		graphics.setColor(57278);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(57278);
		graphics.fillTriangle(x + w - 2, y + h - 1, x + w - 2,
				y + h - 1 - 7, x + w - 2 - 7, y + h - 1);
	}

	private final void addProgress(int amount) {
		bonusTimer += amount;
		// Raises alertLevel by at most one per call, up to 4. Any extra above 20 carries over to
		// the next call, and at level 4 the counter is held at 20.
		if (bonusTimer >= 20)
			if (alertLevel < 4) {
				bonusTimer -= 20;
				alertIndex = (alertLevel = alertLevel + 1);
			} else
				bonusTimer = 20;
	}

	private final void enterStage2(int stage) {
		advanceLoading(0, true);
		pushValue(21);
		dialogueStage = stage;
		dialogueIndex = 0;
		aboutPage = 0;
		dialogueState = 0;
		// The dialogue panel slides in while this counts 9→0 in state 0 and slides out while it
		// counts back to 9 in state 2. drawDialogue places the panel at 86 + timer*8, so from 158
		// up to 86.
		dialogueTimer = 9;
		collectGarbage();
		advanceLoading(40, true);
		loadImageSet(2);
		advanceLoading(100, true);
	}

	private final void updateDialogue() {
		switch (dialogueState) {
			case 0 :
				if (--dialogueTimer == 0) {
					dialogueState = 1;
					return;
				}
				break;
			case 1 :
				// This key abandons the dialogue and the loaded map and goes to state 7.
				if (keyCode == -6) {
					advanceLoading(0, true);
					stopMusic();
					dialogCount = 0;
					truncateEffects(0);
					cursor = 0;
					collectGarbage();
					freeMapData();
					advanceLoading(20, true);
					pushValue(7);
					nextState = 7;
					advanceLoading(40, true);
					advanceLoading(50, true);
					loadImageSet(3);
					advanceLoading(100, true);
					return;
				}
				if (keyCode != 0) {
					aboutPage += dialogueSpeed;
					// Once the page position reaches entryCount, the next line starts. After the
					// last line the index steps back so drawDialogue still has a valid line while
					// the panel slides out.
					if (aboutPage >= entryCount) {
						if (++dialogueIndex >= dialogueLines[dialogueStage].length) {
							dialogueIndex--;
							dialogueState = 2;
						}
						aboutPage = 0;
					}
				}
				break;
			case 2 :
				if (++dialogueTimer == 9) {
					advanceLoading(0, true);
					popValue();
					advanceLoading(30, true);
					loadTileImages();
					advanceLoading(100, true);
					if (dialogueStage != 6 && dialogueStage != 0)
						break;
					if (dialogueStage == 6) {
						bossActive = true;
						mapOffsetX = 0;
						fontOffset = 0;
						audioPan = 0;
						// mapHeightA is in 16 px tiles, so these place the view at the bottom of
						// the map. For 50 rows: 800-160 = 640.
						audioRate = (mapHeightA << 4) - 176;
						cameraTileX = 0;
						cameraTileY = (mapHeightA << 4) - SCREEN_HEIGHT;
						flashTimer = 0;
						pauseIndex = (mapHeightA << 4) - SCREEN_HEIGHT;
						poolCounts[1] = 0;
						poolCounts[9] = 0;
						poolCounts[4] = 0;
						poolCounts[2] = 0;
						poolCounts[10] = 0;
						audioReady = true;
						bossActive = false;
					}
					setFadeIn();
					startTransition(5);
					return;
				}
				break;
		}
	}

	private final void drawDialogue() {
		drawBackdrop(0, 86 + (dialogueTimer << 3));
		if (dialogueState == 1) {
			String label = null;
			// Speaker codes 0–3 pick the name prefix shown before the line.
			switch (animFrames2[dialogueStage]
					[dialogueIndex]) {
				case 0 :
					label = "MagicWing Hero\uff1a";
					break;
				case 1 :
					label = "Red hair girl\uff1a";
					break;
				case 2 :
					label = "twins elder sister\uff1a";
					break;
				case 3 :
					label = "twins sister\uff1a";
					break;
			}
			graphics.setColor(9830399);
			drawWrappedText(new StringBuffer(String
					.valueOf(label)).append(
							dialogueLines[dialogueStage]
									[dialogueIndex]).toString(), aboutPage,
					8, 94, 112, 56);
		}
	}

	private final void drawBackdrop(int x, int y) {
		if (backdropImages != null) {
			graphics.setColor(2566465);
			graphics.fillRect(x, y, 128, 72);
			int i = y + 72 - backdropImages[0].getHeight();
			graphics.drawImage(backdropImages[1], x, y,
					0);
			drawSprite(backdropImages[1], x + 128
					- backdropImages[1].getWidth(), y, 1);
			graphics.drawImage(backdropImages[0],
					(x + 128 - backdropImages[1].getWidth())
							- backdropImages[0].getWidth(), y, 0);
			drawSprite(backdropImages[0],
					(x + 128 - backdropImages[1].getWidth())
							- backdropImages[0].getWidth(), i, 2);
			// backdropImages[1] is drawn at both ends, and backdropImages[0] is tiled between them
			// in a top row and a bottom row.
			for (int j = x + backdropImages[1].getWidth(); j < (x + 128)
					- backdropImages[1].getWidth()
					- backdropImages[0].getWidth(); j += backdropImages[0]
					.getWidth()) {
				graphics.drawImage(backdropImages[0], j, y,
						0);
				drawSprite(backdropImages[0], j, i, 2);
			}
		}
	}

	private final void resolveCollisions(Sprite sprite) {
		// Pools are walked from the end. Each contact in pools 1, 9 and 6 costs one health on both
		// sides. Effects are spawned only when difficulty is above 0.
		for (int k = poolCounts[1] - 1; k >= 0; k--) {
			Sprite j;
			if (sprite.collidesWith(j = actorGroups[1][k])) {
				j.health--;
				sprite.health--;
				wrapSprite(j);
				if (difficulty > 0)
					spawnEffect(6, sprite.getX(), sprite.getY(),
							j.vx, j.vy);
			}
		}

		for (int k = poolCounts[9] - 1; k >= 0; k--) {
			Sprite j;
			// This type in pool 9 is never hit here.
			if ((j = actorGroups[9][k]).type == bossTypeBase
					+ 29)
				continue;
			if (sprite.collidesWith(j)) {
				j.health--;
				sprite.health--;
				wrapSprite(j);
				if (difficulty > 0)
					spawnEffect(6, sprite.getX(), sprite.getY(),
							j.vx, j.vy);
			}
		}

		for (int k = poolCounts[6] - 1; k >= 0; k--) {
			Sprite j;
			if (sprite.collidesWith(j = actorGroups[6][k])) {
				j.health--;
				sprite.health--;
				if (difficulty > 0)
					spawnEffect(6, sprite.getX(), sprite.getY(),
							j.vx, j.vy);
			}
		}

		// Pool 7 is only checked in state 12, and only members with health left count. Their own
		// health is not reduced.
		if (state != 12)
			return;
		for (int k = poolCounts[7] - 1; k >= 0; k--) {
			Sprite j;
			if (sprite.collidesWith(j = actorGroups[7][k])
					&& j.health > 0) {
				sprite.health--;
				fireWeapon(1);
				if (difficulty > 0)
					spawnEffect(6, sprite.getX(), sprite.getY(),
							j.vx, j.vy);
			}
		}

	}

	private final void drawGauge2() {
		graphics.setColor(0);
		graphics.drawLine(11, 25, 11, 140);
		graphics.setColor(10250529);
		graphics.fillRect(9, 25, 3, 116);
		if (entryCount > menuScroll) {
			graphics.setColor(13024883);
			// 29696 is the 116 px track times 256, so this is pixels per entry in 8.8. With 20
			// entries and 5 visible, the thumb is 28 px. At the end of the list the thumb is
			// pinned to the bottom so rounding leaves no gap.
			int i = 29696 / entryCount;
			if (aboutPage + menuScroll == entryCount)
				graphics.fillRect(9,
						141 - ((i * menuScroll) >> 8), 3,
						(i * menuScroll) >> 8);
			else
				graphics.fillRect(9,
						25 + ((i * aboutPage) >> 8), 3, (i * menuScroll) >> 8);
		}
	}

	/**
	 * hitBoxes holds four ints per choice: start x, start y, end x, end y. The player climbs 5 px
	 * per tick to y 80, then six effects fly out over 5 ticks.
	 */
	private final void updateMenu() {
		if (attackCooldown == 0) {
			if (player.getY() > 80)
				player.posY -= 5;
			else {
				attackCooldown++;
				truncateEffects(0);
				for (int i = 0; i < 6; i++)
					addImageEffect(imagesE[0], 1, 5,
							hitBoxes[i << 2], hitBoxes[(i << 2) + 1],
							hitBoxes[(i << 2) + 2],
							hitBoxes[(i << 2) + 3]);
			}
		} else {
			if (attackCooldown > 6)
				paused = true;
			if (!monsterHit) {
				for (int i = 0; i < 6; i++)
					if (player.intersects(hitBoxes[(i << 2) + 2],
							hitBoxes[(i << 2) + 3], 32, 20)) {
						monsterHit = true;
						if (i < 3) {
							// Picking the same choice 0–2 again raises comboCount, capped at 2.
							// Choices 3–5 set the matching powerUps entry.
							if (lastChoice == i && ++comboCount > 2)
								comboCount = 2;
							lastChoice = i;
						} else {
							powerUps[i - 3] = true;
							if (i == 3 && ++alertCount > 2)
								alertCount = 2;
						}
						// After the increment below this becomes 1, so the next tick sends the
						// effects back to their starts.
						attackCooldown = 0;
						paused = false;
					}

			} else if (attackCooldown == 1) {
				for (int i = 0; i < 6; i++)
					updateEffect(i, 1, 5,
							hitBoxes[(i << 2) + 2],
							hitBoxes[(i << 2) + 3], hitBoxes[i << 2]
									- hitBoxes[(i << 2) + 2], hitBoxes[(i << 2)
									+ 1]
									- hitBoxes[(i << 2) + 3]);

			} else if (attackCooldown > 6) {
				// Only after the return animation and once the player has left the screen is the
				// stage reloaded. The player is then put back at the checkpoint.
				if (player.isOffScreen()) {
					advanceLoading(0, true);
					truncateEffects(0);
					popValue();
					nextState = state;
					if (bestScore == 0)
						bestScore = dialogIndex;
					advanceLoading(10, true);
					loadStage(stageIndex);
					advanceLoading(30, true);
					loadTileImages();
					advanceLoading(50, true);
					loadImageSet(5);
					advanceLoading(70, true);
					loadImageSet(1);
					advanceLoading(90, true);
					cooldown = 40;
					paused = true;
					player.setPosition(checkpointX, checkpointY);
					poolCounts[4] = 0;
					setFadeOut();
					advanceLoading(100, true);
				} else
					player.posY -= 5;
			}
			attackCooldown++;
		}
		updateGame();
	}

	private final void render() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, SCREEN_HEIGHT);
		graphics.setColor(65280);
		// Masking with 0xf makes the moving line pattern repeat every 16 frames.
		for (int i = frameCounter & 0xf; i < SCREEN_HEIGHT; i += 16)
			graphics.drawLine(0, i, 128, SCREEN_HEIGHT - i);

		for (int i = frameCounter & 0xf; i < 128; i += 16)
			graphics.drawLine(i, 0, 128 - i, SCREEN_HEIGHT);

		drawEffects();
		if (attackCooldown > 6 && !monsterHit) {
			// Icons are centred in each 32×20 box and bob by 0 or 1 px.
			int bob = frameCounter & 3;
			for (int i = 0; i < 6; i++)
				graphics.drawImage(
						imagesE[i + 1],
						hitBoxes[(i << 2) + 2]
								+ (32 - imagesE[i + 1]
										.getWidth() >> 1),
						hitBoxes[(i << 2) + 3]
								+ 20
								- imagesE[i + 1]
										.getHeight() - (bob >> 1), 0);

		}
		if (!blinkOn)
			blinkOn = true;
		drawPlayer();
	}

	private void setFadeIn() {
		fadeMode = 1;
		fadeTicks = 5;
	}

	private void setFadeOut() {
		fadeMode = 2;
		fadeTicks = 5;
	}

	private final void drawTransition() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
		switch (fadeMode) {
			case 1 :
				if (fadeTicks == 0) {
					graphics.fillRect(0, 0, 128, SCREEN_HEIGHT);
					return;
				}
				// The shift binds looser than the minus, so this is (5-fadeTicks)*4 degrees. There
				// are 18 sectors, one every 20 degrees. The 256 px circle centred on the screen
				// covers all four corners.
				for (int i = 0; i < 360; i += CIRCLE_STEPS)
					graphics.fillArc(-64, -48, 256, 256, i,
							5 - fadeTicks << 2);
				return;
			case 2 :
				// Sectors shrink from 20 degrees down to 4 as fadeTicks falls from 4 to 0.
				for (int i = 4 - fadeTicks << 2; i < 360; i += CIRCLE_STEPS)
					graphics.fillArc(-64, -48, 256, 256, i,
							fadeTicks + 1 << 2);

				break;
		}
	}

	private final void startTransition(int step) {
		pushValue(11);
		fadeStep = step;
	}

	private final void startMusic() {
		if (soundOn)
			try {
				dataStream = getClass().getResourceAsStream(
						new StringBuffer("/").append(stageIndex)
								.append(".mid").toString());
				audioPlayer = Manager.createPlayer(dataStream,
						"audio/midi");
				audioPlayer.realize();
				audioPlayer.prefetch();
				// -1 loops the track until it is stopped. If loading fails, play goes on without
				// music.
				audioPlayer.setLoopCount(-1);
				audioPlayer.start();
				return;
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
	}

	private void stopMusic() {
		// With no player, the null dereference is caught here, so callers need not check first.
		try {
			audioPlayer.stop();
			Thread.sleep(10L);
			audioPlayer.close();
			Thread.sleep(10L);
			dataStream.close();
			audioPlayer = null;
			dataStream = null;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	private final void drawMenuItem(int index) {
		graphics.drawImage(hudImages[3], 3, 5, 0);
		graphics.setColor(53980);
		// Offset by one: index 0 shows "Continue".
		drawAlignedString(menuItems[index + 1], 34, 6, 1);
	}
	/**
	 * Each free method drops its references before System.gc so the memory can come back before
	 * the next load.
	 */
	private final static void freeStageImages() {
		images = null;
		tileData = null;
		cosTable = null;
		dropX = null;
		frameTable2 = null;
		System.gc();
	}

	private final static void freeBossImages() {
		bossImages = null;
		groundTiles = null;
		hitboxH = null;
		spriteData = null;
		tileOffsets = null;
		System.gc();
	}

	private final void freeMapData() {
		bossData = enemyData = null;
		bossOffsets = null;
		enemyFrames = null;
		textChars = null;
		System.gc();
	}

	private final void freeCanvasBuffers() {
		backBuffer = null;
		screenGraphics = null;
		System.gc();
	}

	private final void collectGarbage() {
		System.gc();
	}

	private final void clearSpriteGrids() {
		if (actorGroups != null) {
			for (int i = 0; i < 11; i++)
				actorGroups[i] = null;
		}
	}

	/**
	 * Each of the 130 tiles takes 128 bytes. The bytes are read even for skipped tiles so the
	 * stream stays aligned. Front tiles are opaque over bgColor, back tiles keep alpha. A failure
	 * leaves the arrays partly filled.
	 */
	private final void loadTileImages() {
		try {
			InputStream input = getClass().getResourceAsStream("t");
			tileImagesA = new Image[130];
			tileImagesB = new Image[130];
			int[] pixels = new int[256];
			int[] raw = new int[256];
			for (int i = 0; i < 130; i++) {
				for (int k = 0; k < 128; k++)
					raw[k] = input.read();

				if (frontPalette[i] >= 0) {
					buildPalette(raw, pixels, frontPalette[i],
							bgColor, noteLookup);
					tileImagesA[i] = Image.createRGBImage(pixels,
							16, 16, false);
				}
				if (backPalette[i] >= 0) {
					buildPalette(raw, pixels, backPalette[i], 0,
							noteLookup);
					tileImagesB[i] = Image.createRGBImage(pixels,
							16, 16, true);
				}
			}

			input.close();
			System.gc();
		} catch (Exception exception) {
		}
	}

	private final void drawBackground() {
		// Bands of 5 px fill 80 px from the top and from the bottom. The colour runs from
		// (0,107,115) at the edges to (0,76,83) at the middle.
		for (int i = 0; i < 16; i++) {
			graphics
					.setColor(0 + ((0 * i * 16) >> 8),
							107 + ((-33 * i * 16) >> 8),
							115 + ((-34 * i * 16) >> 8));
			graphics.fillRect(0, i * 5, 128, 5);
			graphics.fillRect(0, SCREEN_HEIGHT
					- (i + 1) * 5, 128, 5);
		}

	}

	private final void drawFrame() {
		graphics.setClip(0, 0, 128, 5);
		graphics.drawImage(hudImages[0], 0, 0, 0);
		graphics.setClip(0, SCREEN_HEIGHT - 5, 128, 5);
		graphics.drawImage(hudImages[0], 0, SCREEN_HEIGHT
				- hudImages[0].getHeight(), 0);
		graphics.setClip(0, 0, 128, SCREEN_HEIGHT);
		graphics.drawImage(hudImages[1], 0, 5, 0);
		drawSprite(hudImages[1], 128 - hudImages[1].getWidth(),
				5, 1);
		graphics.drawImage(hudImages[2], 0, SCREEN_HEIGHT
				- hudImages[2].getHeight(), 0);
		drawSprite(hudImages[2], 128 - hudImages[2].getWidth(),
				SCREEN_HEIGHT - hudImages[2].getHeight(), 1);
	}

	public final void commandAction(Command command, Displayable displayable) {
		nameText = nameField.getString();
		// An empty entry is stored as "NoName". Any command accepts the name.
		if (nameText.compareTo("") == 0)
			nameText = "NoName";
		highScoreNames[highScoreRow][highScoreIndex] = nameText;
		state = 5;
		aboutPage = 0;
		dialogCount = highScoreRow;
		Display.getDisplay(CApp.instance).setCurrent(this);
	}

	public final void hideNotify() {
		for (int i = 0; i <= 3; i++)
			keyStates[i] = false;

		stopMusic();
		// In these states, hiding the canvas ends the run and goes to state 7, the same path as
		// the dialogue key. State 12 also frees the boss images.
		if (state == 3 || state == 12 || state == 21) {
			dialogCount = 0;
			truncateEffects(0);
			cursor = 0;
			collectGarbage();
			freeMapData();
			if (state == 12)
				freeBossImages();
			pushValue(7);
			nextState = 7;
			loadImageSet(3);
		}
	}

	public final void showNotify() {
		if (state == 22)
			startMusic();
	}
}
