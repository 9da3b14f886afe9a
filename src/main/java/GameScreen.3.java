import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private boolean[] keyStates = new boolean[4];
	private final int[] attackTimes =
	{
			60, 110, 80, 120
	};
	private Image bufferImage;
	private int state;

	private int nextState;
	private Graphics graphics;
	private Graphics screenGraphics;

	private final int fontHeight = font.getHeight();

	private int frameStep;
	private int keyCode;
	private boolean keyReleased;
	private int cursor;
	private int stageIndex;
	private final Form nameForm = new Form("name");
	private String nameText = "sf";
	private TextField nameField = new TextField("name", nameText, 5, 0);
	private boolean active;
	private Random random;
	private int tickCounter;
	private int selectedSlot;
	private int difficulty;
	public static int globalValue0;
	public static int globalValue1;
	public static int globalValue2;
	public static int globalValue3;
	private int difficulty2 = 2;
	private int hitCount;
	private Image gaugeImage;
	private final String[] menuItems =
	{ "New Game", "Continue", "High Scores", "Option", "Help", "About", "Quit" };
	private final String[] menuItems2 =
	{ "continue", "option", "help", "about", "quit" };
	private int entryCount = 0;
	private int menuScroll = 0;
	private int fadeStep;
	private boolean paused2 = false;
	// Key sequence that unlocks 99 lives for the next game
	private final int[] cheatCode =
	{ -1, -1, -2, -2, -3, -4, -3, -4 };
	private int cheatIndex;
	private boolean cheatUnlocked;
	private int[][] highScores = new int[3][6];
	private String[][] highScoreNames = new String[3][6];
	private int highScoreIndex = 0;
	private Sprite[][] actorGroups;
	private Sprite[][] bossRightParts;
	private Sprite[][] effectGroups;
	private int[] poolCounts;
	private Sprite sprite1;
	private Sprite sprite2;
	private Sprite sprite3;
	private Sprite sprite4;
	private Sprite sprite5;
	private boolean enabled = true;
	private final int[][] lookupTable;
	private int cameraX;
	private int extraOffset;
	private int endingCountdown;
	private int comboCount;
	private int lastChoice;
	private boolean bossSpawned;
	private int bossTimer;
	public final byte[] stageData;
	public int dataPosition;
	private Image[] hudImages;
	private final int[] dirs;
	private boolean[] levelUnlocked;
	private int dialogCount;
	private byte gameMode;
	private int keyBuffer;
	private int menuOffset;
	private int bossCooldown;
	private int aboutPage;
	private boolean blinkOn2;
	public static final int[] palette;
	private int score;
	private int extraLives;
	private boolean soundOn;
	private int frameCounter;
	private static int[] noteLookup;
	public static short[] frameX;
	public static short[] frameY;
	public static short[] frameWidth;
	public static short[] frameHeight;
	public static Image[] spriteImages;
	public static Image[] mirroredImages;
	public static short[] animStart;
	public static short[] animLength;
	public static boolean[] imageFlags;
	private int spawnTimer;
	private int effectCount;
	private int[] bulletVy;
	private int[] effectX;
	private int bonusTimer;
	private int alertLevel;
	private int alertIndex;
	private int fadeMode;
	private int fadeTicks;

	private void clearTimers()
	{
		// Does nothing when the pools are absent. Index 0 is never reset.
		if (poolCounts != null)
		{
			for (int index = 1; index < 11; index++)
				poolCounts[index] = 0;
			return;
		}
	}

	/**
	 * Drops groups 1 and 9 together with the part arrays that initTileGroups builds alongside
	 * them.
	 */
	private void unloadTiles()
	{
		actorGroups[1] = null;
		actorGroups[9] = null;
		bossRightParts = null;
		effectGroups = null;
		System.gc();
	}

	private void initTileGroups()
	{
		if (actorGroups != null)
		{
			actorGroups[0] = null;
			actorGroups[3] = null;

		}
		actorGroups = new Sprite[11][];
		actorGroups[0] = new Sprite[4];
		actorGroups[3] = new Sprite[20];
		actorGroups[1] = new Sprite[15];
		actorGroups[2] = new Sprite[64];
		actorGroups[4] = new Sprite[40];
		actorGroups[5] = new Sprite[8];
		actorGroups[7] = new Sprite[21];
		actorGroups[6] = new Sprite[24];
		actorGroups[8] = new Sprite[18];
		actorGroups[9] = new Sprite[6];
		actorGroups[10] = new Sprite[10];

		// bossRightParts needs one row per actorGroups[1] slot (15) and effectGroups one row per
		// actorGroups[9] slot (6); the loop below indexes them by the same index, so changing
		// either group length without these row counts overflows the array.
		this.bossRightParts = new Sprite[15][5];
		this.effectGroups = new Sprite[6][8];


		// Groups 1 and 9 get sprites with 6-int data plus their part rows. Groups 2 and 10 get
		// 7-int data. All other groups get sprites with null data.
		for (int pt = 0; pt < 11; pt++)
			for (int index = 0; index < actorGroups[pt].length; index++)
				if ((pt != 1) && (pt != 9))
					if ((pt == 2) || (pt == 10))
						actorGroups[pt][index] = new Sprite(new int[7]);
					else
						actorGroups[pt][index] = new Sprite(null);
				else
				{
					actorGroups[pt][index] = new Sprite(new int[6]);
					if (pt == 1)
						for (int j = 0; j < 5; j++)
							bossRightParts[index][j] = new Sprite(new int[6]);
					else
						if (pt == 9)
							for (int k = 0; k < 8; k++)
								this.effectGroups[index][k] = new Sprite(new int[6]);

				}
	}

	private void initGame()
	{

		for (int keyi = 0; keyi < 4; keyi++)
			keyStates[keyi] = false;

		this.difficulty2 = 0;
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		advanceLoading(0, false);
		selectedSlot = 1;
		soundOn = true;
		loadSettings();

		advanceLoading(10, false);

		try
		{
			InputStream dis = getClass().getResourceAsStream("/i");
			// Every colour is forced fully opaque by setting the alpha byte to 0xff.
			noteLookup = new int[768];
			for (int j = 0; j < 768; j++)
				noteLookup[j] = readInt(dis) | 0xff000000;


			// Flags are cleared before loadSprites fills them, so a short read leaves the
			// remainder false.
			for (int flag = 0; flag < 58; flag++)
				levelUnlocked[flag] = false;

			loadSprites(dis, levelUnlocked);
			advanceLoading(70, false);
			dis.close();
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}

		loadImageSet(3);
		advanceLoading(85, false);

		loadImageSet(0);
		advanceLoading(100, false);


		cameraX = 0;
		this.score = 0;
		this.state = 0;
	}

	private final int nextRandomByte()
	{
		// Range is 0 to 255.
		return this.random.nextInt() & 0xff;

	}


	private void drawSprite(Image img, int x, int y, int mode)
	{
		// mode selects a transform from palette for drawRegion.
		this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), palette[mode], x, y, 0);
	}

	private void drawStartPrompt()
	{

		drawBackground();
		drawEffects();

		// The prompt blinks 3 frames out of 8 from tick 15 and is hidden once a key has been
		// taken.
		if (cursor >= 15 && (cursor & 7) < 3 && !paused2)
		{

			graphics.setColor(0xffffff);
			drawAlignedString("Press any key", 64, 148 - fontHeight, 1);
		}
	}


	/**
	 * Layout is clip x, y, width, height, colour, stroke; restoreClip reads the same indices.
	 */
	private final int[] saveClip()
	{
		int[] cp = new int[6];
		cp[0] = graphics.getClipX();
		cp[1] = graphics.getClipY();
		cp[2] = graphics.getClipWidth();
		cp[3] = graphics.getClipHeight();
		cp[4] = graphics.getColor();
		cp[5] = graphics.getStrokeStyle();
		return cp;
	}

	private void restoreClip(int[] cp)
	{
		graphics.setClip(cp[0], cp[1], cp[2], cp[3]);
		graphics.setColor(cp[4]);
		graphics.setStrokeStyle(cp[5]);
	}

	private void drawMenuSelection()
	{
		drawBackground();
		drawEffects();

		// Drawn only after the fly-in has ended. The x is 8 + 5n and the y is 13 + 18n; for
		// example, n = 2 gives x 18 and y 49.
		if (cursor > menuItems.length + 10)
		{

			drawHighlightBar(13 + 18 * dialogCount);

			graphics.setColor(0xd9ed00);
			graphics.drawString(this.menuItems[this.dialogCount], 8 - -5 * this.dialogCount, 13 + 18 * dialogCount, 0);
			drawFrame();
		}
	}

	private void drawHighlightBar(int y)
	{
		graphics.setColor(0xb74500);
		graphics.fillRect(0, y, 128, fontHeight);
		// Rules sit 2 pixels above and 1 pixel below the text band.
		graphics.drawLine(0, y - 2, 128, y - 2);
		graphics.drawLine(0, y + fontHeight + 1, 128, y + fontHeight + 1);
	}

	private void drawOptionSelection()
	{
		drawBackground();
		drawEffects();

		if (cursor > menuItems2.length + 10)
		{

			drawHighlightBar(13 + 18 * dialogCount);
			graphics.setColor(0xd9ed00);
			graphics.drawString(this.menuItems2[this.dialogCount], 8 - -5 * this.dialogCount, 13 + 18 * this.dialogCount, 0);
			drawFrame();
		}
	}

	private final void enterMainMenu()
	{
		// Everything is freed and collected before the HUD set is loaded, so peak memory stays
		// low.
		advanceLoading(0, true);
		freeStageImages();
		freeBossImages();
		freeMapData();
		freeCanvasBuffers();
		collectGarbage();
		clearSpriteGrids();
		System.gc();
		state = 2;
		nextState = 2;
		truncateEffects(0);
		cursor = -1;
		dialogCount = 0;
		if (hudImages == null)
			loadImageSet(3);
		advanceLoading(100, true);
		loadRecords();
		stopMusic();
	}

	private void updateState2()
	{
		switch (this.state)
		{
			case 0:
				// Each image stays for 20 ticks because a successful load resets hitCount to 0.
				// The sound plays on tick 1 and the fade starts on tick 15. Once difficulty2 has
				// reached 2, the next 20-tick mark runs initGame and moves to the title.
				if (++this.hitCount == 20)
				{
					if (this.difficulty2 >= 2)
					{
						this.gaugeImage = null;
						initGame();
						this.state = 1;
						this.cursor = 0;
						break;
					}
					this.difficulty2 += 1;
					this.gaugeImage = null;
				}
				if (this.hitCount == 1)
					playIntroSound();
				else if (this.hitCount == 15)
					setFadeIn();
				if (this.gaugeImage == null)
				{
					try
					{
						this.gaugeImage = Image.createImage(new StringBuffer("/l").append(this.difficulty2).append(".png").toString());
						this.hitCount = 0;
					}
					catch (Exception _ex)
					{
					}
				}
				break;
			case 1:
				updateEffects();
				if (cursor == 0)
					addImageEffect(hudImages[4], 1, 8, -88, 160 - hudImages[4].getHeight(), 12, 160 - hudImages[4].getHeight());
				else if (cursor == 5)
					addImageEffect(hudImages[5], 1, 8, 128, 10, 70, 10);

				// The first key press after tick 15 rewinds cursor to 15 and starts the exit
				// slides; the state changes once cursor passes 20, about five ticks later.
				if (cursor >= 15 && this.keyCode != 0 && !paused2)
				{
					cursor = 15;
					paused2 = true;
					updateEffect(0, 1, 5, 12, 160 - hudImages[4].getHeight(), 116, 0);
					updateEffect(1, 3, 5, 70, 10, 0, 0);
				}
				cursor += 1;

				if (cursor > 20 && paused2)
				{
					truncateEffects(0);
					dialogCount = 0;
					state = 2;
					cursor = 0;
				}
				break;
			case 2:
				updateEffects();

				// '*' restarts the cheat sequence
				if (this.keyCode == 42)
					cheatIndex = 0;
				else
					if ((this.keyCode != 0) && (cheatIndex < cheatCode.length))
					{
						// A wrong key resets the match to 0 and is not itself tested as a new
						// first key. Once the whole sequence matches, cheatIndex stays at its
						// length and further keys are ignored until '*' is pressed.
						if (this.keyCode == cheatCode[cheatIndex])
						{
							if (++cheatIndex >= cheatCode.length)
								cheatUnlocked = true;
						}
						else
							cheatIndex = 0;
					}

				if (cursor == 0)
				{
					truncateEffects(0);
					addImageEffect(hudImages[4], 1, 8, 128, 160 - hudImages[4].getHeight(), 70, 160 - hudImages[4].getHeight());
				}
				else
					if ((cursor > 0) && (cursor <= menuItems.length))
						addTextEffect(menuItems[(cursor - 1)], 0x4e989e, 10,
								((cursor & 1) == 0 ? -50 : 128),
								0, 8 - -5 * (cursor - 1), 13 + 18
										* (cursor - 1));
					else
						if (cursor > menuItems.length + 10)
						{
							if (this.keyCode == -1)
							{
								// Wraps over the seven menu entries, 0 to 6.
								if (--this.dialogCount < 0)
									this.dialogCount = 6;
							}
							else
								if (this.keyCode == -2)
								{
									if (++this.dialogCount > 6)
										this.dialogCount = 0;
								}
								else
									if ((this.keyCode == -6) || (this.keyCode == -5))
									{
										pushValue(10);
										cursor = 0;
									}
						}
				cursor += 1;
				break;
			case 3:
				// At difficulty 2 a particle spawns on about 10 of every 256 ticks.
				if ((difficulty == 2) && (nextRandomByte() < 10))
					spawnParticle();
				// falls through to the shared in-game update
			case 12:
			{
				if ((bossSpawned) && (--bossTimer <= 0))
					bossSpawned = false;
				// Progress grows by 1 every 8 frames while blinkOn2 is set.
				if ((blinkOn2) && ((frameCounter & 0x7) == 0))
					addProgress(1);
				if (state == 3)
					runScript();
				updateShots();
				checkCollisions();
				updateGame();
				updateAttack();
				updateEnemyShots();
				updatePickups();
				updateEnemyShots2();
				updateEnemies();
				updateEnemies2();
				updateProjectiles();
				if (state == 12)
				{
					updateSequence();
					if (bossCooldown > 0)
						bossCooldown -= 1;
				}
				updateBossShots();
				updateParticles();
			}
			break;
			case 4:
				updateEffects();
				if (cursor == 0)
				{
					truncateEffects(1);
					for (int i = 0; i < 4; i++)
					{
						int col;
						// Stages below gameMode are unlocked and drawn in the brighter colour;
						// dialogCount stays within 0 to gameMode - 1.
						if (i < gameMode)
							col = 0xb1274b;
						else
							col = 0x791f37;
						addTextEffect(new StringBuffer("Stage ").append(i + 1).toString(),
								col, 5, 0, -fontHeight, 8 - -5 * i, 13 + 18 * (i + 2));

					}
				}
				else
					if (cursor > 5)
						switch (this.keyCode)
						{
							case -7:
								truncateEffects(0);
								state = 2;
								nextState = 2;
								// Returning sets the highlight to entry 1 (Continue) of the main
								// menu.
								dialogCount = 1;
								cursor = 0;
								break;
							case -6:
							case -5:
								pushValue(10);
								cursor = 0;
								break;
							case -2:
								if (dialogCount < gameMode - 1)
									dialogCount += 1;
								break;
							case -1:
								if (dialogCount > 0)
									dialogCount -= 1;
								break;
							default:
								break;
						}
				cursor += 1;
				break;
			case 5:
				updateEffects();

				switch (this.keyCode)
				{
					case -7:
					case -6:
					case -5:
						truncateEffects(0);
						state = 2;
						nextState = 2;
						// Returning sets the highlight to entry 2 (High Scores).
						dialogCount = 2;
						cursor = -1;
						break;
					// dialogCount picks one of the three score tables (0 to 2) and menuOffset
					// scrolls within it (0 to 2).
					case -4:
						if (this.dialogCount < 2)
							this.dialogCount += 1;
						break;
					case -3:
						if (this.dialogCount > 0)
							this.dialogCount -= 1;
						break;
					case -2:
						if (this.menuOffset < 2)
							this.menuOffset += 1;
						break;
					case -1:
						if (this.menuOffset > 0)
							this.menuOffset -= 1;
						break;
					default:
						break;
				}
				break;
			case 6:
				updateEffects();
				if (!paused2)
				{
					// Name entry takes keys only after 12 ticks. -7 stores the default name, and
					// -6 opens the text form.
					if (cursor == 12)
						paused2 = true;
					cursor += 1;
					break;
				}
				switch (keyCode)
				{
					case -7:
						highScoreNames[selectedSlot][highScoreIndex] = "Player";
						saveRecords();
						state = 5;
						this.dialogCount = selectedSlot;
						break;
					case -6:
						this.nameField.setString(this.nameText);
						Display.getDisplay(CApp.instance).setCurrent(nameForm);
						break;
					default:
						break;
				}
				break;
			case 7:
				updateEffects();
				if (cursor == 0)
				{
					truncateEffects(0);
					addImageEffect(hudImages[4], 1, 8, 128, 160 - hudImages[4].getHeight(), 70, 160 - hudImages[4].getHeight());
				}
				else
					if ((cursor > 0) && (cursor <= menuItems2.length))
						addTextEffect(menuItems2[(cursor - 1)], 0x4e989e, 10, -50,
								0, 8 - -5 * (cursor - 1), 13 + 18
										* (cursor - 1));
					else
						if (cursor > menuItems2.length)
						{
							if (this.keyCode == -1)
							{
								this.dialogCount -= 1;
								if (this.dialogCount < 0)
									this.dialogCount = 4;
							}
							else
								if (this.keyCode == -2)
								{
									this.dialogCount += 1;
									if (this.dialogCount > 4)
										this.dialogCount = 0;
								}
								else
									if ((this.keyCode != -6) && (this.keyCode != -5))
									{
										if (this.keyCode == -7)
										{
											// The popped state decides what is reloaded: state 12
											// needs only its icons, while the others reload tiles
											// and the stage, and state 21 also reloads image set
											// 2.
											advanceLoading(0, true);
											startMusic();
											popValue();
											this.nextState = this.state;
											advanceLoading(10, true);

											loadImageSet(5);
											advanceLoading(30, true);

											if (state == 12)
											{
												loadIcons(dirs[stageIndex]);
												advanceLoading(100, true);
											}
											else
											{
												if (state == 21)
													loadImageSet(2);
												advanceLoading(40, true);
												loadTileImages();
												advanceLoading(60, true);
												loadStage(stageIndex);
												advanceLoading(80, true);

												loadImageSet(1);
												advanceLoading(100, true);
											}
										}
									}
									else
									{
										pushValue(10);
										cursor = 0;
									}
						}
				cursor += 1;
				break;

			case 8:
			case 9:
				updateEffects();

				if (this.keyCode == -2)
				{
					// aboutPage is kept between 0 and entryCount - menuScroll. Any other key
					// closes the page.
					if (aboutPage < this.entryCount - this.menuScroll)
						aboutPage += 1;
					break;
				}
				if (this.keyCode == -1)
				{
					if (this.aboutPage > 0)
						this.aboutPage -= 1;
					break;
				}
				if (this.keyCode != 0)
				{
					truncateEffects(1);
					popValue();
					cursor = -1;
					paused2 = false;
				}
				break;
			case 10:
				updateEffects();
				if (cursor < effectCount)
				{
					// The chosen item slides out to the right (+128) and the rest slide out to the
					// left (-128). The action runs five ticks after the last item has started.
					if (dialogCount == cursor - 1)
						updateEffect(cursor, 4, 8, bulletVy[cursor], effectX[cursor], 128, 0);
					else
						updateEffect(cursor, 4, 8, bulletVy[cursor], effectX[cursor], -128, 0);

				}
				else
					if (cursor > effectCount + 5)
					{
						popValue();
						truncateEffects(1);
						switch (state)
						{
							case 2:
								// With only the first stage unlocked, Continue behaves like New
								// Game.
								if ((gameMode == 1) && (dialogCount == 1))
									dialogCount = 0;
								// dialogCount is the menuItems index here (0 New Game to 6 Quit);
								// in case 7 it is the menuItems2 index (0 continue to 4 quit).
								switch (dialogCount)
								{
									case 0:
										clearTimers();
										this.stageIndex = 0;
										this.cameraX = 0;
										this.comboCount = 0;
										this.lastChoice = 2;
										this.score = 0;
										// The unlock is used up by the next New Game or Continue,
										// so 99 lives apply to one game only.
										this.extraLives = cheatUnlocked ? 99 : 3;
										cheatUnlocked = false;
										this.gaugeImage = null;
										state = 15;
										nextState = 15;
										dialogCount = 0;
										cursor = 0;
										loadImageSet(1);
										loadImageSet(5);
										bonusTimer = 0;
										alertLevel = 0;
										alertIndex = 0;
										break;
									case 1:
										clearTimers();
										this.cameraX = 0;
										this.comboCount = 0;
										this.lastChoice = 2;
										this.score = 0;
										this.extraLives = cheatUnlocked ? 99 : 3;
										cheatUnlocked = false;
										state = 4;
										nextState = 4;
										dialogCount = gameMode - 1;
										paused2 = false;
										cursor = -1;

										bonusTimer = 0;
										alertLevel = 0;
										alertIndex = 0;
										break;
									case 2:
										state = 5;
										nextState = 5;
										dialogCount = this.selectedSlot;
										paused2 = false;
										cursor = -1;
										break;
									case 3:
										pushValue(20);
										nextState = 20;
										dialogCount = 0;
										paused2 = false;
										cursor = -1;
										break;
									case 4:
										pushValue(9);
										nextState = 9;
										aboutPage = 0;
										paused2 = false;
										cursor = -1;
										break;
									case 5:
										pushValue(8);
										nextState = 8;
										aboutPage = 0;
										paused2 = false;
										cursor = -1;
										break;
									case 6:
										saveRecords();
										// Clearing active is the only thing the Quit entry does
										// here, apart from saving.
										this.active = false;
										break;
									default:
										break;
								}
								break;
							case 4:
								stageIndex = dialogCount;
								enterStage(stageIndex);
								state = 3;
								dialogCount = 0;
								loadImageSet(1);
								loadImageSet(5);
								break;
							case 7:
								switch (dialogCount)
								{
									// Same reload sequence as the direct -7 resume in case 7; both
									// copies must stay in step.
									case 0:
										advanceLoading(0, true);
										startMusic();
										popValue();
										this.nextState = this.state;
										advanceLoading(10, true);

										loadImageSet(5);
										advanceLoading(30, true);

										if (state == 12)
										{
											loadIcons(dirs[stageIndex]);
											advanceLoading(100, true);
											break;
										}
										if (state == 21)
											loadImageSet(2);
										advanceLoading(40, true);
										loadTileImages();
										advanceLoading(60, true);
										loadStage(stageIndex);
										advanceLoading(80, true);

										loadImageSet(1);
										advanceLoading(100, true);
										break;
									case 1:
										pushValue(19);
										dialogCount = 0;
										cursor = -1;
										paused2 = false;
										break;
									case 2:
										pushValue(9);
										aboutPage = 0;
										cursor = -1;
										paused2 = false;
										break;
									case 3:
										pushValue(8);
										aboutPage = 0;
										cursor = -1;
										paused2 = false;
										break;
									case 4:
										popValue();
										enterMainMenu();
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
					}
				cursor += 1;
				break;
			case 11:
				// State 22 reloads only image set 4 after freeing the canvas and boss images.
				if (--fadeStep <= 0)
				{
					advanceLoading(0, true);
					popValue();
					if (state == 22)
					{
						nextState = state;
						freeCanvasBuffers();
						freeBossImages();
						advanceLoading(30, true);
						advanceLoading(60, true);
						loadImageSet(4);
						advanceLoading(100, true);
					}
				}
				break;
			case 13:
				if (cursor < 16)
				{
					cursor++;
					break;
				}
				// Unlocks the next stage once, for stage indices 0 to 2. For example, clearing
				// index 1 with gameMode 2 sets gameMode 3 and saves it.
				if (gameMode <= stageIndex + 1 && stageIndex < 3)
				{
					gameMode = (byte) (stageIndex + 2);
					saveRecords();
				}

				stopMusic();
				// Index 3 is the last stage and leads to the ending scroll instead of another
				// stage.
				if (stageIndex == 3)
				{
					state = 14;
					this.keyBuffer = 0;
					break;
				}
				stageIndex++;
				enterStage(stageIndex);
				state = 3;
				break;
			case 14:
				stopMusic();
				// The text keeps scrolling until keyBuffer passes both the text height (entryCount
				// * fontHeight) and the 160-pixel screen. Only -6 leaves.
				if ((this.keyBuffer >= this.entryCount * this.fontHeight)
						&& (this.keyBuffer >= 160) || (this.entryCount <= 0))
				{
					if (this.entryCount <= 0)
						this.keyBuffer += 1;
				}
				else
					this.keyBuffer += 1;
				if (this.keyCode == -6)
					enterMainMenu();
				break;
			case 15:
				enterStage(0);
				state = 3;
				break;

			case 16:
				if (this.keyCode == -6)
				{
					stopMusic();
					loadRecords();
				}
				// Caps keyBuffer at 100.
				if (this.keyBuffer < 100)
					this.keyBuffer += 1;
				break;
			case 17:
			case 18:
				// The fade starts when 5 ticks are left. At zero the state moves to 16 with
				// keyBuffer reset.
				if (this.endingCountdown == 5)
					setFadeIn();
				else
					if (this.endingCountdown <= 0)
					{
						this.state = 16;
						this.keyBuffer = 0;
					}
				this.endingCountdown -= 1;
				break;
			case 19:
				updateEffects();
				switch (this.keyCode)
				{
					case -7:
					case -6:
						truncateEffects(0);
						popValue();
						// Returning sets the highlight to entry 1 (option) of the pause menu.
						this.dialogCount = 1;
						saveRecords();
						cursor = -1;
						break;
					case -4:
						switch (this.dialogCount)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								// Changing difficulty in game also restarts spawnTimer.
								if (++this.difficulty > 2)
									this.difficulty = 0;
								this.spawnTimer = 0;
								break;
							default:
								break;
						}
						break;
					case -3:
						switch (this.dialogCount)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								if (--this.difficulty < 0)
									this.difficulty = 2;
								this.spawnTimer = 0;
								break;
							default:
								break;
						}
						break;
					case -2:
					case -1:
						// There are only two rows here, so up and down both toggle the row.
						if (++this.dialogCount > 1)
							this.dialogCount = 0;
						break;
					default:
						break;
				}
				break;
			case 20:
				updateEffects();
				switch (this.keyCode)
				{
					case -7:
					case -6:
						truncateEffects(0);
						popValue();
						saveRecords();
						// Returning sets the highlight to entry 3 (Option) of the main menu.
						dialogCount = 3;
						cursor = -1;
						break;
					case -4:
						switch (this.dialogCount)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								this.difficulty += 1;
								if (this.difficulty > 2)
									this.difficulty = 0;
								break;
							case 2:
								// Cycles the score table slot through 0 to 2, matching the first
								// dimension of highScores.
								this.selectedSlot += 1;
								if (this.selectedSlot > 2)
									this.selectedSlot = 0;
								break;
							default:
								break;
						}
						break;
					case -3:
						switch (this.dialogCount)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								this.difficulty -= 1;
								if (this.difficulty < 0)
									this.difficulty = 2;
								break;
							case 2:
								this.selectedSlot -= 1;
								if (this.selectedSlot < 0)
									this.selectedSlot = 2;
								break;
							default:
								break;
						}
						break;
					case -2:
						this.dialogCount += 1;
						if (this.dialogCount > 2)
							this.dialogCount = 0;
						break;
					case -1:
						this.dialogCount -= 1;
						if (this.dialogCount < 0)
							this.dialogCount = 2;
						break;
					default:
						break;
				}
				break;
			case 21:
				updateDialogue();
				break;
			case 22:
				updateEffects();
				updateMenu();
				break;
			default:
				break;
		}

		if (fadeTicks > 0)
			fadeTicks -= 1;
		else
			fadeMode = 0;
		// Clearing the key code each tick makes every press act exactly once.
		keyCode = 0;
		if (this.keyReleased)
		{
			this.frameStep = 0;
			this.keyReleased = false;
		}
	}

	private final void drawEndingScreen(boolean win)
	{

		graphics.setClip(0, 0, 128, 160);

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(0xffffff);

		if (win)
		{
			drawWrappedText("After the 'Evil Woman' gone, the saint hill return to normal.But who is the 'Evil Woman'? Will she come back? No one knows. We only know that the peace come back again.",
					0, 8, 160 - this.keyBuffer, 112, 1000);
			return;
		}
		this.drawAlignedString("Game Over", 64, 64 + 16, 1);

	}



}
