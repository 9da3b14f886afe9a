/*
 * Runs a complete scrolling shoot-'em-up on a fixed 128 by 160 full-screen canvas. run loops about
 * every 70 ms: it ticks updateState, then repaints through paint and paintScreen. One integer
 * state (logo, title, menus, play, boss fight, dialogue, bonus room, fades, endings) picks both
 * the update branch and the drawing branch, and pushState/popState keep a short history so
 * overlays such as the pause menu can return. Play runs on eleven fixed sprite pools whose live
 * counts shrink by swap-removal; a stage script spawns enemies as the map scrolls, and reaching
 * the map top hands over to one of three boss routines. Images come from packed resource streams
 * decoded through one shared palette, and settings, unlocked stages and three high-score tables
 * persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable,CommandListener {

	/**
	 * Direction flags held between keyPressed and keyReleased: index 0 moves up, 1 down, 2 left
	 * and 3 right in updatePlayer, so a held key keeps moving the player every tick without repeat
	 * events. hideNotify clears all four so nothing stays held after the canvas is hidden.
	 */
	private boolean[] keyStates = new boolean[4];

	/**
	 * Length in ticks of each of the four released attacks, indexed by attackKind. KEY_NUM5 copies
	 * one entry into attackTimer and updateAttack counts it down; kind 2 compares the timer with
	 * its own entry so it fires on the first tick only.
	 */
	private final int[] attackTimes = new int[]{60,110,80,120};

	/**
	 * Off-screen image, 128 by 176, holding eleven 16-pixel tile rows of the map as a ring;
	 * drawScrollField blits it twice per frame. freeCanvasBuffers releases it when leaving play,
	 * and enterStage or the end of the bonus room builds it again.
	 */
	private Image backBuffer;
	/**
	 * Screen that the next updateState call runs. run copies it into nextState before each update
	 * and paintScreen switches on nextState, so a state set during an update is first drawn on the
	 * following frame unless the code also sets nextState.
	 */
	private int state;
	private int nextState;
	/**
	 * Holds a value only while paint runs and is reset to null afterwards, so every draw helper
	 * must run inside paint, either directly or through the synchronous repaint in advanceLoading.
	 */
	private Graphics graphics;
	/**
	 * Graphics of backBuffer that drawScrollField paints new tile rows through; it is nulled
	 * together with backBuffer and must be recreated with it.
	 */
	private Graphics bufferGraphics;
	private final Font font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_SMALL );
	private final int fontHeight = font.getHeight();
	/**
	 * Last key pressed. updateState clears it only after keyReleased has flagged a release, so it
	 * lasts for the whole press.
	 */
	private int heldKey;
	/**
	 * Key from the most recent keyPressed. updateState sets it back to 0 at the end of every tick,
	 * so one press acts in one update only and no menu sees it twice.
	 */
	private int keyCode;
	/**
	 * Raised by keyReleased; the end of the next update clears heldKey and this flag together.
	 */
	private boolean keyReleased;
	/**
	 * General per-screen tick counter. Screens reset it on entry and compare it with thresholds to
	 * stage their entrance animations before taking keys; a reset to -1 gives one idle tick before
	 * the tick-0 setup runs.
	 */
	private int screenTicks;
	/**
	 * Stage number 0 to 3. It indexes stageBosses, enemyHealth and the appear tables, and it names
	 * the "/s" stage file and the music file.
	 */
	private int stageIndex;

	/**
	 * States saved by pushState for popState, sixteen levels deep, each narrowed to a byte.
	 */
	private byte[] stateStack = new byte[16];
	private int historyLength;

	/**
	 * Native entry form for a high-score name, shown by state 6 on key -6. commandAction is its
	 * listener and switches the display back to this canvas.
	 */
	private final Form nameForm = new Form("name");
    /**
     * Text preloaded into the name field and replaced by whatever was typed last, so a second
     * entry in the same session starts from the previous name.
     */
    private  String nameText = "sf";

    /**
     * Accepts at most five characters of any kind; the result goes into highScoreNames and
     * saveRecords writes it with writeUTF.
     */
    private  TextField nameField = new TextField("name",nameText,5, TextField.ANY);
	private Command okCommand = new Command("ok", Command.ITEM, 1);

    /**
     * The loop in run continues while this is true. Choosing Quit from the main menu clears it,
     * after which run calls CApp.exitApp.
     */
    private boolean active;

    /**
     * Created and seeded from the clock in initGame, so nextRandomByte and the random scatter of
     * the boss exits need initGame to have run first.
     */
    private Random random;

    /**
     * Stored shields, 0 to 2. updatePlayer spends one to survive a lethal hit. Attack kind 2 and
     * the bonus room's fourth choice each add one, capped at 2, and drawHud shows up to two icons.
     */
    private int shieldCount = 0;

    /**
     * Which released attack is running, 0 to 3; set from powerSelection - 1 when KEY_NUM5 fires.
     */
    private int attackKind;
    /**
     * Map fill colour read from the stage file with the alpha byte forced to full. Empty cells of
     * layer A and the opaque layer A tiles use it.
     */
    private int bgColor;
    /**
     * 0 easy, 1 normal, 2 hard. It scales script enemy health, adds 100 points per level to every
     * score award, adds to aimed shot speed and to boss part health, and selects the score table
     * in use.
     */
    private int gameDifficulty;

    /**
     * 0, 1 or 2. Above 0 hit effects are spawned; at 2 the play state also spawns drifting cloud
     * particles.
     */
    private int videoQuality;

    /**
     * The first type number of each group. Static, so other classes can read them without a
     * reference to this screen.
     */
    public static int enemyTypeBase;
    /**
     * Filled by loadSprites from the sprite resource. Enemy types run from enemyTypeBase up to
     * just below this value, and this value is the first effect type.
     */
    public static int effectTypeBase;
    /**
     * effectTypeBase plus the first group count read by loadSprites; spawnShot, spawnBullet and
     * spawnPlayerShot add their sprite type to this.
     */
    public static int shotTypeBase;
    /**
     * shotTypeBase plus the second group count; spawnPickup adds its group number to this.
     */
    public static int pickupTypeBase;

    /**
     * Number of the logo file to load. It starts at 2, so the logo state shows that one image for
     * 20 ticks and then runs initGame, which sets it to 0.
     */
    private int logoIndex = 2;
    /**
     * Ticks since the current logo image loaded; state 0 resets it on each successful load and
     * acts on ticks 1, 15 and 20.
     */
    private int logoTicks;
    /**
     * Image drawn by paintScreen in state 0; set to null to request the next file, and again
     * before initGame.
     */
    private Image logoImage;

    /**
     * While false updatePlayer ignores keys and keys 1 and 3 cannot start charging. Losing the
     * last life, the boss exits and the bonus room clear it; enterStage and the bonus room exit
     * set it.
     */
    private boolean controlEnabled;

	/**
	 * Main menu labels. State 10 acts on menuIndex in this order, 0 New Game to 6 Quit, and
	 * drawPageTitle reads entries 1 to 5 as page titles, so reordering changes both.
	 */
	private final String[] menuItems = new String[]{
        "New Game",
        "Continue",
        "High Scores",
        "Option",
        "Help",
        "About",
        "Quit"
    };
	/**
	 * Pause menu labels; state 7 wraps menuIndex through 0 to 4 and state 10 acts on the same
	 * order.
	 */
	private final String[] pauseMenuItems = new String[]{
        "continue",
        "option",
        "help",
        "about",
        "quit"
    };
	/**
	 * Number of wrapped lines found by the last measuring pass of drawWrappedChars; text scroll
	 * limits, the scroll bar and dialogue paging read it.
	 */
	private int lineCount = 0;
	/**
	 * Lines that fit in the last text box drawn, h / charHeight; set on every drawWrappedChars
	 * call.
	 */
	private int visibleLines = 0;
	/**
	 * Ticks that state 11 waits before popping back; set by startTransition.
	 */
	private int fadeStep;
	/**
	 * Marks that the current screen has accepted its key or finished its entrance; menus reset it
	 * on entry.
	 */
	private boolean keyTaken = false;
	/**
	 * Main-menu key sequence -1,-1,-2,-2,-3,-4,-3,-4, the codes keyPressed also treats as up, up,
	 * down, down, left, right, left, right. Matching all eight sets cheatUnlocked for the next
	 * game started.
	 */
	private final int[] cheatCode = new int[]{
        -1, -1, -2, -2,
        -3, -4, -3, -4
    };
	/**
	 * How many codes of cheatCode have matched so far; a wrong key or '*' sets it back to 0.
	 */
	private int cheatIndex;
	/**
	 * Read once by New Game or Continue to give 99 lives instead of 3, then cleared.
	 */
	private boolean cheatUnlocked;
	/**
	 * Three tables, one per difficulty, of six scores kept in descending order by insertScore;
	 * loadRecords and saveRecords read and write them along with the names.
	 */
	private int[][] scores = new int[3][6];
	/**
	 * Names parallel to scores, same indices.
	 */
	private String[][] highScoreNames = new String[3][6];
	/**
	 * Rank of the newest entry, set by insertScore and used by state 6, drawHighScores and
	 * commandAction.
	 */
	private int highScoreIndex = 0;

	/**
	 * Eleven fixed sprite pools built by initSpritePools: 0 player sprites, 1 enemies with parts,
	 * 2 enemy bullets, 3 player shots, 4 effects, 5 pickups, 6 destructible shots, 7 boss parts, 8
	 * homing missiles, 9 large enemies with parts, 10 beams. Live sprites occupy slots 0 to
	 * poolCounts[g] - 1.
	 */
	private Sprite[][] actorGroups;
	/**
	 * Five part sprites per pool 1 slot, kept aligned with actorGroups[1] by removeSprite.
	 */
	private Sprite[][] group1Parts;
	/**
	 * Eight part sprites per pool 9 slot, kept aligned the same way.
	 */
	private Sprite[][] group9Parts;
	/**
	 * Live count of each pool; spawn helpers write at this index and raise it, removeSprite lowers
	 * it. It is null until the first enterStage, which clearPools checks for.
	 */
	private int[] poolCounts;
	/**
	 * actorGroups[0][0]. player, flameSprite, auraSprite and deathSprite are the four slots of
	 * pool 0, assigned in enterStage after the pools are rebuilt.
	 */
	private Sprite player;
	private Sprite flameSprite;
	private Sprite auraSprite;
	private Sprite deathSprite;
	/**
	 * actorGroups[7][0], so the boss body is also boss part 0: damage aimed at part 0 lowers its
	 * health, which drawBossGauge shows.
	 */
	private Sprite bossSprite;
	/**
	 * While false drawPlayer skips the player; updatePlayer flips it on odd and even cooldown
	 * ticks so the player blinks while invincible.
	 */
	private boolean blinkOn = true;
	/**
	 * Per boss variant, the order in which drawStageSprites draws the pool 7 parts. Entries are
	 * pool 7 indices, so each must stay below that boss's part count: 20, 21 and 12.
	 */
	private final int[][] bossTable;

    /**
     * Ticks left on the released attack. While above 0 the player cannot be hurt by enemies,
     * bullets, beams or boss parts, since each of those checks needs it at 0 or below.
     */
    private int attackTimer;
    /**
     * Invincibility ticks after starting a stage, respawning or using a shield. It also gates
     * teleports and the grabber's catch.
     */
    private int cooldown;
    /**
     * Set to 24 when the last life is lost; updatePlayer counts it down before switching to the
     * game-over state.
     */
    private int gameOverTimer;
    /**
     * Ticks a sideways key has been held; after 4 the walking frame changes from 1 to 2.
     * keyReleased resets it.
     */
    private int moveHoldTime;
    /**
     * Set when a lethal hit finds no shield; the player then falls 10 pixels per tick until off
     * screen.
     */
    private boolean dying;
    /**
     * Counts the ticks of the death fall, where drawPlayer changes the death frame at 5, and is
     * also the countdown read by states 17 and 18.
     */
    private int animTick;
    /**
     * Beam thickness in pixels by size index 0 to 2. Both updateBeams and drawBeams read it
     * through beam var 6, so the drawn beam and its hit strip share one width.
     */
    private final int[] damageTable;
    /**
     * Starting health of each player shot type. A shot subtracts its health from what it hits, so
     * this is also its damage; powerUps[1] doubles it.
     */
    private final int[] shotDamage;
    /**
     * Eight headings as x, y pairs of length about 16: up, down, left, right, then four diagonals
     * at 11. spawnEnemy multiplies by speed and shifts right by 4.
     */
    private final int[] directionTable;
    private int weaponLevel;
    private int weaponType;
    /**
     * Two entries for each of sixteen directions, a frame pair number and a transform, read by
     * updateFlyer. Direction 3 reads entries 6 and 7, giving frames 2 or 3 with transform 4.
     */
    private final int[] frameTable;

    /**
     * Lurker part layouts, one block per sub-state. Each row holds eight x, y offsets (16 values)
     * for positionParts and is picked by the animation step, so a block's row count limits the
     * steps its sub-state can use.
     */
    private final int[][][] frameData;

    /**
     * Frame and transform pairs for lurker part 2, two bytes per step, read at step << 1 for steps
     * 0 to 3.
     */
    private final byte[] leftWingPoses;
    /**
     * Extra y movement added on even frames during the lurker's rise and its return, one value per
     * step.
     */
    private final byte[] leftSwayOffsets;
    /**
     * Frame and transform pairs for the lurker's strike: part 6 takes the frame byte and part 7
     * the transform byte.
     */
    private final byte[] leftStrikePoses;
    /**
     * Diver side-part y offsets: row 0 by animation value while descending, row 1 while paused,
     * row 2 while climbing.
     */
    private final int[][] animGroups;
    /**
     * While true the player moves at half speed. Each key press takes 2 off grabTimer and each
     * tick of play takes 1, and the grab ends when the timer runs out.
     */
    private boolean playerGrabbed;
    private int grabTimer;

    /**
     * Ping-pong sequence 0, 1, 2, 1 used as an animation index by several enemies and the bosses.
     */
    private final byte[] animFrames;

    /**
     * x, y offsets of the swarm's three parts from the body.
     */
    private final int[] swarmPartOffsets;
    /**
     * x, y offsets of the ring shooter's three parts.
     */
    private final int[] ringShooterOffsets;
    /**
     * x, y offsets of the formation's five parts.
     */
    private final int[] formationOffsets;

    private boolean bossActive;

    /**
     * Player position saved on entering the bonus room and restored when it ends.
     */
    private int checkpointX;
    private int checkpointY;

    /**
     * Base health by stage, then by script kind. readScriptCommand halves it on easy, never below
     * 1, and doubles it on hard, so 20 becomes 10 or 40.
     */
    private byte[][] enemyHealth;
    /**
     * Points for destroying an enemy, indexed by type - enemyTypeBase; addScore adds the
     * difficulty bonus on top.
     */
    private short[] killScores;

    /**
     * Boss progress: 0 entry, 1 fight, 5 exit, 8 the player flies off and the stage ends. The
     * fight routines change it and updateSequence dispatches on it.
     */
    private int currentPhase;
    /**
     * Part sprite types per boss variant, one per pool 7 slot, passed unchanged to Sprite.init by
     * addBossPart.
     */
    private final int[][] bossPartTypes;
    /**
     * Health values per boss; rows 3, 4 and 5 belong to variants 0, 1 and 2, and the first entry
     * of each is also that boss's gaugeMax.
     */
    private final int[][] bossHealth;
    /**
     * Starting health of each boss part. addBossPart adds 5 per difficulty level to positive
     * values only.
     */
    private final int[][] bossPartHealth;
    /**
     * Boss tick counter. The run*Phase methods increment it after each update, and mode changes
     * set it back to 0.
     */
    private int frame;
    /**
     * Remaining ticks of scripted motion per boss part slot. tickSlotMotion spends one per tick
     * and, while any remain, adds the part's vx, vy to offsetX and offsetY.
     */
    private int[] cooldowns;
    /**
     * Accumulated shift of each boss part from its layout position; the layout code adds it to the
     * base offset every tick.
     */
    private int[] offsetX;
    private int[] offsetY;
    /**
     * Sixteen vx, vy pairs of length about 6 going round a circle; a shot fired at pair j reads
     * entries 2j and 2j + 1.
     */
    public final byte[] ringVelocities;
    /**
     * x, y offset of each cannon boss part from bossSprite, two entries per slot, 19 slots.
     */
    private final int[] baseOffsets;
    /**
     * For the cannon boss's sixteen-way burst: pairs of shot type and transform, where the pair's
     * first index is also the bullet heading.
     */
    private final int[] cellTypes;
    /**
     * Which pair of idle parts is lit, 0 to 4; updateBossIdle advances it.
     */
    private int idleStep;
    /**
     * Headings fired by each arm segment of the core boss's second form, six rows.
     */
    private final int[][] groupIndices;
    /**
     * x, y offsets of the four core boss limbs from their anchors, parts 4 and 5.
     */
    private final int[] limbOffsets;
    /**
     * x, y offsets of each pattern boss part from bossSprite.
     */
    private final int[] patternPartOffsets;
    /**
     * Whether raiseGuard's changes are in effect; both guard methods check it first.
     */
    private boolean guardRaised;
    /**
     * Rows of part index, frame pairs. The pattern boss applies row n at step 15 + n of attack 4
     * and at frame 25 + n of its intro, so both need all eleven rows.
     */
    private final byte[][] patternTable;
    /**
     * Attack chosen by the current boss at the start of each cycle.
     */
    private int subState;
    /**
     * Sub-mode within a boss fight; each boss routine switches on it and the damage routines
     * advance it.
     */
    private int mode;
    /**
     * Stage script as 16-bit words read by loadStage. Each entry is a trigger distance, then an
     * opcode word whose low byte is 1 (scroll speed) or 2 (spawn) and whose high byte is its
     * argument; a spawn carries four more words.
     */
    private char[] scriptWords;
    /**
     * Index of the next trigger word in scriptWords.
     */
    private int scriptPos;
    /**
     * Ticks since the stage began; the opening curtain in paintScreen uses it.
     */
    private int stageTicks;

    /**
     * Per script kind, the pool it spawns into: 0 for large pool 9, 1 for pool 1.
     */
    private final int[] kindPools;
    /**
     * Per script kind, the enemy type offset passed to the spawn helpers.
     */
    private final byte[] kindTypes;
    /**
     * Parts drawn per enemy, indexed by type - enemyTypeBase.
     */
    private final byte[] partCounts;
    /**
     * Per script kind, the part types initialised on spawn, one per part slot.
     */
    private final byte[][] kindPartTypes;
    /**
     * Distance the script has travelled; grows by -scrollSpeedY each tick and is compared with the
     * trigger words.
     */
    private int scriptDistance;
    /**
     * Scroll speed settings, four entries each, of which the first two become scrollSpeedX and
     * scrollSpeedY. Argument 3 selects entries 12 and 13, giving 0 and -4.
     */
    private final byte[] deltas;

    /**
     * Length of the text whose line table is cached; drawWrappedText compares it to decide whether
     * to measure again.
     */
    public int layoutLength;
    /**
     * First ten characters of that text, the second cache key.
     */
    private String layoutPrefix;
    /**
     * Line pitch in pixels, the font height plus 2.
     */
    private final int charHeight;
    /**
     * Start index of each wrapped line, filled in a measuring pass; entry lineCount holds the end
     * of the text.
     */
    private int[] lineStarts;
    /**
     * Colours chosen by "$a" to "$e" in wrapped text.
     */
    private final int[] colorTable;
    /**
     * Colour changes found while measuring: ten position, colour pairs, with the count kept in the
     * last entry.
     */
    private int[] colorRuns;
    /**
     * Image set 0: soft-key icons 0 and 1, and at index 2 the digit strip drawNumber uses.
     */
    private Image[] softKeyImages;
    /**
     * Image set 1, the cloud images particles draw.
     */
    private Image[] cloudImages;
    /**
     * Image set 2, the dialogue panel pieces drawBackdrop tiles.
     */
    private Image[] backdropImages;
    /**
     * Image set 3, menu art: frame pieces, title images, arrows and logo parts.
     */
    private Image[] menuImages;
    /**
     * Image set 4, the bonus room icons: entry 0 flies along the paths, entries 1 to 6 mark the
     * choices.
     */
    private Image[] choiceImages;

    /**
     * Image set 5, HUD icons: 0 the top-left icon, 1 the damage power-up, 2 a shield.
     */
    private Image[] hudIcons;
    /**
     * Images in each set by code; loadImageSet reads exactly this many.
     */
    private final int[] imageSetSizes;

    /**
     * Stream of the music resource, kept so stopMusic can close it.
     */
    private InputStream dataStream;

    /**
     * MIDI player for the stage music; stopMusic stops, closes and nulls it.
     */
    private Player audioPlayer;

    /**
     * Read from the stage header right after the fill colour.
     */
    private int audioVolume;
    /**
     * y of the newest drawn row inside backBuffer, stepping down 16 at a time and wrapping from
     * below 0 to 160.
     */
    private int ringRowY;
    /**
     * Map y of the newest drawn row; a new row is drawn each time scrollY reaches it.
     */
    private int drawnRowY;
    /**
     * Makes the next drawScrollField refill the whole buffer.
     */
    private boolean fullRedraw;
    /**
     * Boss variant per stage; -1 means the stage ends without a boss when the map top is reached.
     */
    private final int[] stageBosses;
    /**
     * Which sprite types loadSprites decodes; the others are skipped in the stream.
     */
    private boolean[] typeNeeded;
    /**
     * Enemy type offsets each stage needs loaded.
     */
    private final int[][] stageEnemyTypes;
    /**
     * Effect type offsets each stage needs loaded.
     */
    private final int[][] stageEffectTypes;
    /**
     * Shot type offsets each stage needs loaded.
     */
    private final int[][] stageShotTypes;
    /**
     * Palette block per tile number for layer A, or -1 when the stage does not use that tile;
     * loadTileImages decodes only tiles with a block.
     */
    private int[] tilePaletteA;
    /**
     * Same for overlay layer B.
     */
    private int[] tilePaletteB;
    /**
     * Indexed by boss variant; every entry starts false.
     */
    private final boolean[] bossScrollLoops;

    /**
     * Extra 0 to 12 pixel offset that keeps the background looping during a boss.
     */
    private int bossScrollY;
    /**
     * Tile edge in pixels; the shifts by 4 in drawScrollField assume 16.
     */
    private int tileSize;
    /**
     * Tile numbers of the main layer, row by row; 0 means fill with the stage colour.
     */
    private byte[] mapTilesA;
    /**
     * drawRegion transform per cell of layer A, already mapped through transformTable.
     */
    private short[] mapTransformsA;
    /**
     * Overlay layer drawn over layer A; tile 0 is skipped.
     */
    private byte[] mapTilesB;
    private short[] mapTransformsB;
    private int mapWidthA;
    private int mapHeightA;
    private int mapWidthB;
    private int mapHeightB;
    /**
     * Camera position in map pixels; scrollY starts at the map bottom and falls toward 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Second pair of position counters moved by layerSpeedX and layerSpeedY.
     */
    private int layerX;

    private int layerY;
    /**
     * Per-tick camera change set by script opcode 1; a negative y moves up the map.
     */
    private int scrollSpeedX;
    private int scrollSpeedY;

    private int layerSpeedX;
    private int layerSpeedY;
    /**
     * scrollSpeedY kept while the portal holds the scroll; the bonus room exit restores it.
     */
    private int savedScrollSpeed;
    /**
     * Shared cursor whose meaning depends on the screen: menu entry, stage, score table or option
     * row.
     */
    private int menuIndex;
    /**
     * Highest stage that can be chosen, 1 to 4; saved with the records.
     */
    private byte unlockedStages;
    /**
     * Pixel offset of the ending text, and a counter capped at 100 in state 16.
     */
    private int endingScroll;

    /**
     * Row height of the high-score list; menuSpacing adds 5 to it.
     */
    private final int rowHeight;

    private final int menuSpacing;
    private int menuOffset;
    /**
     * Name of the score table in view, drawn by drawHighScores.
     */
    private final String[] difficultyNames;
    /**
     * Counted down each tick of the boss state while above 0.
     */
    private int bossCooldown;
    /**
     * First visible line in text pages and dialogue.
     */
    private int textLine;

    /**
     * Toggled by keys 1 and 3. While on, auto fire stops, the charge bar gains 1 every 8 frames
     * and pickups are drawn toward the player; dying, releasing an attack and entering a stage
     * clear it.
     */
    private boolean charging;
    /**
     * Blocks starting a charge while set; updateAttack clears it once no attack is running.
     */
    private boolean companionDropped;
    /**
     * Entries 1 and 2 swap places, 3 through 7 map to themselves, and entry 0 keeps the default 0.
     * For example, transformTable[1] is 2 and transformTable[5] is 5.
     */
    public static final int[] transformTable = new int[8];

    static {
        transformTable[1] = 2;
        transformTable[2] = 1;
        transformTable[3] = 3;
        transformTable[4] = 4;
        transformTable[5] = 5;
        transformTable[6] = 6;
        transformTable[7] = 7;
    }

    /**
     * Current score, capped at 99999999 by setScore.
     */
    private int score;
    /**
     * Lives including the current one; the HUD shows it minus one, and a respawn needs more than
     * one left.
     */
    private int extraLives;
    /**
     * Value that fills the whole boss gauge.
     */
    private int gaugeMax;
    /**
     * When false startMusic plays nothing; toggled in the options and saved.
     */
    private boolean soundOn;

    /**
     * Option row labels; row 2 is drawn only when the options come from the main menu.
     */
    private final String[] optionLabels;
    private final String[][] optionValues;
    /**
     * Incremented once per loop in run; many timings read its low bits.
     */
    private int frameCounter;
    /**
     * 0 to 100; advanceLoading raises it one step per repaint.
     */
    private int loadProgress;
    /**
     * While true paint draws the loading screen instead of the game.
     */
    private boolean loading;
    /**
     * Selects the 2-pixel strip at the bottom instead of the full loading screen.
     */
    private boolean thinLoadBar;

    /**
     * 768 ARGB colours from the "/i" resource in 16-entry blocks; sprites use blocks chosen per
     * image and tiles use blocks from index 512.
     */
    private static int[] colorPalette;

    /**
     * Per sprite type, decoded by loadSprites and freed with the stage: frame width, frame height,
     * strip width, four hitbox bytes, and whether the image carries a second, recoloured half.
     */
    public static short[] frameWidths;
    public static short[] bossFrameWidths;
    public static short[] frameHeights;
    public static short[] bossFrameHeights;
    public static Image[] images;
    /**
     * Same data for the loaded boss set, filled by loadBossImages.
     */
    public static Image[] bossImages;
    public static short[] stripWidths;
    public static short[] bossStripWidths;
    public static int[] hitboxBytes;
    public static int[] bossHitboxes;
    public static boolean[] flashStrips;
    /**
     * Target of each homing missile slot, parallel to pool 8; the player itself stands for no
     * target.
     */
    private Sprite[] lockedTargets;
    /**
     * Moved together with pool 8 entries by removeSprite.
     */
    private int[] objectTypes;
    /**
     * Marks slots that a missile locked onto, so a dying enemy can hand its missiles back to the
     * player.
     */
    private boolean[] targetedFlags;
    /**
     * Up to five cloud particles kept packed in slots 0 to particleCount - 1 of the parallel
     * arrays.
     */
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleImage;
    private int[] objectVY;
    private int[] particleLayer;
    /**
     * Number of screen effects in use; the parallel effect arrays hold MAX_EFFECTS entries.
     */
    private int effectCount;
    /**
     * Effect kind: 1 slide an image, 2 wipe it in, 3 shrink it away, 4 slide a text.
     */
    private int[] effectKinds;
    private int[] effectTicks;
    private int[] effectDurations;
    private int[] effectPosX;
    private int[] effectPosY;
    private int[] effectTargetX;
    private int[] effectTargetY;
    private int[] effectColor;
    private Image[] effectImages;
    private String[] effectTexts;
    /**
     * Speaker of each dialogue line, the same shape as dialogueLines; drawDialogue maps 0 to 3 to
     * a name label.
     */
    private final byte[][] dialogueSpeakers;
    private final String[][] dialogueLines;
    /**
     * Charge bar, 0 to 20 pixels wide in the HUD.
     */
    private int powerCharge;
    /**
     * Stored power units, 0 to 4; KEY_NUM5 spends powerSelection of them.
     */
    private int powerLevel;
    /**
     * Units spent by the next release, kept between 1 and powerLevel when any are stored.
     */
    private int powerSelection;
    /**
     * 0 panel sliding in, 1 showing text, 2 sliding out.
     */
    private int dialogueState;
    /**
     * Which conversation runs; dialogueIndex is the line within it.
     */
    private int dialogueStage;
    private int dialogueIndex;
    /**
     * Lines advanced per key press.
     */
    private int dialogueSpeed;
    /**
     * Slide counter, 9 down to 0 on the way in and back up to 9 on the way out; drawDialogue
     * lowers the panel 8 pixels per unit.
     */
    private int dialogueTimer;
    /**
     * Bonus room paths, four ints per choice: start x, start y, end x, end y, for six choices.
     */
    private final int[] choicePaths;
    /**
     * Set once the player picks a choice in the bonus room.
     */
    private boolean choiceMade;
    /**
     * Bonus room power-ups: 0 shield, 1 doubled shot damage, 2 teleport keys.
     */
    private boolean[] powerUps;
    /**
     * Bonus room timer; 0 means the player is still climbing in or has just picked.
     */
    private int roomTicks;
    /**
     * 0 none, 1 closing circle, 2 opening circle; cleared once fadeTicks reaches 0.
     */
    private int fadeMode;
    private int fadeTicks;
    /**
     * Decoded tiles of layers A and B, 130 each, null for tile numbers the stage does not use.
     */
    private Image[] tileImagesA;
    private Image[] tileImagesB;

    // Saves the current state on the state stack and switches to the given one.
    private void pushState(int newState) {
        // The state is narrowed to a byte, so only values from -128 to 127 come back unchanged
        // from popState. A seventeenth push with no pop in between runs past the end of stateStack and
        // throws ArrayIndexOutOfBoundsException.
        stateStack[historyLength] = (byte) state;
        historyLength++;
        state = newState;
    }

    // Returns to the state saved last.
    private void popState() {
        // With an empty history historyLength becomes -1 and the read throws, so every popState
        // needs a matching pushState. The byte read back sign-extends, which is why states stay
        // below 128.
        historyLength--;
        state = stateStack[historyLength];
    }

   /**
    * Builds every constant table, sizes the effect and particle arrays and wires the name form.
    * Pools, images and records come later from initGame and enterStage, so nothing here reads a
    * resource.
    */
   public GameScreen() {
      // super(false) keeps key events flowing to keyPressed and keyReleased, which the whole input
      // path relies on.
      super(false);
      // Fixed lookup tables for game logic and drawing
      bossTable = new int[][]{{7, 8, 9, 10, 13, 14, 18, 17, 15, 16, 1, 0, 2, 3, 4, 5, 6, 11, 12, 19},
                              {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 6, 4, 5, 2, 3, 0, 1, 19, 20},
                              {10, 11, 4, 5, 8, 9, 2, 0, 1, 3, 6, 7}};
      moveHoldTime = 0;
      damageTable = new int[]{8, 12, 16};
      
      shotDamage = new int[]{5, 2, 1, 1, 3, 1, 3, 1, 1, 1, 1};
      directionTable = new int[]{  0, -16,   0,  16,
                                 -16,   0,  16,   0,
                                 -11, -11,  11, -11,
                                  11,  11, -11,  11};
      frameTable = new int[]{0, 2, 1, 3, 2, 3, 1, 4,
      0, 6, 1, 6, 2, 1, 1, 1,
      0, 0, 1, 0, 2, 0, 1, 7,
      0, 5, 1, 5, 2, 2, 1, 2};
      frameData = new int[][][]{{{0, -2, 18, 8, 10, -24, 7, -2, -4, 19, 24, 7, 0, 0, 0, 0}, {-2, 4, 19, 4, 10, -22, 7, -1, -5, 13, 26, 13, 0, 0, 0, 0}, {0, 8, 18, -2, 10, -24, 7, -2, -4, 7, 24, 19, 0, 0, 0, 0}}, {{-2, 4, 19, 4, 10, -22, 7, -1, -5, 13, 26, 13, 0, 0, 0, 0}, {-2, -2, 19, -2, 10, -28, 7, -6, -5, 18, 26, 18, 0, 0, 0, 0}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 17, 26, 17, 0, 0, 0, 0}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 53, -43}}, {{-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 53, -43}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 0, 25}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, -38, -30}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, -16, -69}}, new int[0][]};
      leftWingPoses = new byte[]{0, 0, 1, 1, 0, 1, 1, 0};
      leftSwayOffsets = new byte[]{0, 6, 10, 0};
      leftStrikePoses = new byte[]{0, 6, 1, 0, 2, 5, 3, 3};
      animGroups = new int[][]{{12, 13, 12}, {3}, {-4, -2, 10}};
      playerGrabbed = false;
      grabTimer = 0;
      animFrames = new byte[]{0, 1, 2, 1};
      swarmPartOffsets = new int[]{-5, 1, 24, 1, 15, 23};
      ringShooterOffsets = new int[]{-8, -9, 18, -9, 9, -15};
      formationOffsets = new int[]{-6, 1, 3, -6, 18, -9, 31, -6, 38, 1};
      bossActive = false;
      enemyHealth = new byte[][]{{20, 6, 8, 15, 1, 10, 10, 15, 10, 10, 10, 10, 60, 60},
                                {25, 10, 10, 18, 2, 14, 14, 18, 14, 14, 14, 14, 80, 60},
                                {32, 16, 14, 22, 4, 18, 18, 22, 18, 18, 18, 18, 100, 60},
                                {40, 22, 20, 32, 6, 24, 24, 28, 22, 22, 22, 22, 120, 60}};
      // Forty entries, the same twenty values twice, so any type up to enemyTypeBase + 39 has a
      // score.
      killScores = new short[]{100, 200, 250, 300, 350, 350, 100, 200, 400, 400, 400, 350, 400, 400, 400, 550, 500, 500, 800, 800, 100, 200, 250, 300, 350, 350, 100, 200, 400, 400, 400, 350, 400, 400, 400, 550, 500, 500, 800, 800};
      bossPartTypes = new int[][]{{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 12}, {0, 1, 2, 3, 4, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8}, {0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7}};
      bossHealth = new int[][]{new int[0], new int[0], new int[0], {1000, 1000}, {1100, 1200}, {800}};
      // Each first column copies a value from bossHealth, so bossHealth must be built before
      // this line. The rows are 20, 21 and 12 long, the same as bossTable and bossPartTypes, and these
      // three tables are indexed as parallel rows.
      bossPartHealth = new int[][]{{bossHealth[3][0], 10, 10, 10, 10, 10, 10, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {bossHealth[4][0], 10, 10, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {bossHealth[5][0], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
      // Sized 21 to fit the longest row of bossTable, bossPartTypes and bossPartHealth.
      cooldowns = new int[21];
      offsetX = new int[21];
      offsetY = new int[21];
      ringVelocities = new byte[]{6, 0, 5, 2, 4, 4, 2, 5, 0, 6, -2, 5, -4, 4, -5, 2, -6, 0, -5, -2, -4, -4, -2, -5, 0, -6, 2, -5, 4, -4, 5, -2};
      baseOffsets = new int[]{0, 0, -7, -3, -2, 27, -3, 36, 13, 34, -6, 34, 9, 32, -40, -51, 19, -51, -49, -18, 16, -18, -18, 11, -13, 11, -28, 8, 19, 8, -49, -19, 20, -19, -7, 10, -4, 28};
      cellTypes = new int[]{6, 4, 7, 1, 7, 1, 7, 1, 6, 0, 7, 0, 7, 0, 7, 0, 6, 5, 7, 2, 7, 2, 7, 2, 6, 2, 7, 3, 7, 3, 7, 3};
      idleStep = 0;
      groupIndices = new int[][]{{4, 5, 6, 7, 8, 9, 10, 11, 12}, {2, 3, 13, 14}, {0, 1, 15, 16}, {17, 18, 30, 31}, {19, 20, 28, 29}, {21, 22, 23, 24, 25, 26, 27}};
      limbOffsets = new int[]{-6, 5, 13, 14, -12, -7, 5, 3};
      patternPartOffsets = new int[]{0, 0, 2, 6, -6, 21, 4, 35, -26, -18, 18, -18, -24, -11, 22, -11, -21, 28, 21, 28, -40, -19, 20, -19};
      patternTable = new byte[][]{{6, 1, 7, 1}, {6, 0, 7, 0}, {6, 1, 7, 1}, {6, 0, 7, 0}, {6, 4, 7, 4, 1, 0}, {6, 1, 7, 1}, {6, 2, 7, 2, 1, 2}, {6, 3, 7, 3}, {6, 2, 7, 2, 1, 1}, {6, 3, 7, 3, 1, 2}, {6, 1, 7, 1, 1, 1}};
      // Kinds 0, 2, 3, 5, 11 and 13 go to pool 9 with types 0, 9, 11, 14, 27 and 29, which
      // updateLargeEnemies dispatches; the other kinds go to pool 1 with types 7, 13, 15, 18, 21,
      // 25, 26 and 28, which updateEnemies dispatches.
      kindPools = new int[]{0, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0};
      // The values are ascending and stay below 30, the length of partCounts.
      kindTypes = new byte[]{0, 7, 9, 11, 13, 14, 15, 18, 21, 25, 26, 27, 28, 29};
      // For every type with parts the count matches the kindPartTypes row of the kind that spawns
      // it: type 0 has 8, type 21 (kind 8) has 5, type 29 (kind 13) has 1.
      partCounts = new byte[]{8, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 1, 0, 0, 0, 3, 0, 0, 3, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1};
      kindPartTypes = new byte[][]{{3, 3, 4, 1, 2, 2, 5, 6}, {8, 8}, {10}, {12}, new byte[0], new byte[0], {16, 16, 17}, {19, 19, 20}, {24, 23, 22, 23, 24}, new byte[0], new byte[0], new byte[0], new byte[0], {30}};
      // Settings 0 to 3 give scrollSpeedX 0 and scrollSpeedY 0, -1, -2 and -4.
      deltas = new byte[]{0, 0, 0, 0, 0, -1, 0, -2, 0, -2, 0, -4, 0, -4, 0, -8};
      layoutPrefix = "";
      charHeight = fontHeight + 2;
      // One hundred entries, so a measured text can hold at most 99 lines.
      lineStarts = new int[100];
      colorTable = new int[]{6305566, 32260, 255, 13516032, 9240762};
      colorRuns = new int[21];
      imageSetSizes = new int[]{3, 3, 2, 14, 7, 3};
      // Stage 0 fights variant 2, stage 1 has no boss, stage 2 fights variant 0 and stage 3
      // variant 1.
      stageBosses = new int[]{2, -1, 0, 1};
      // Every index loadStageSprites marks, up to pickupTypeBase + 1, must be below 58.
      typeNeeded = new boolean[58];
      stageEnemyTypes = new int[][]{{28, 29, 30, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8}, {29, 30, 13, 7, 8, 15, 16, 17, 25, 21, 22, 23, 24}, {29, 30, 13, 7, 8, 25, 9, 10, 27, 18, 19, 20}, {28, 29, 30, 7, 8, 9, 10, 27, 26, 14}};
      stageEffectTypes = new int[][]{{0, 1, 3, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 3, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
      stageShotTypes = new int[][]{{0, 1, 2, 4, 5}, {0, 1, 2, 4, 5}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 4, 5}};
      tilePaletteA = new int[130];
      tilePaletteB = new int[130];
      bossScrollLoops = new boolean[6];
      bossScrollY = 0;
      tileSize = 16;
      unlockedStages = 1;
      endingScroll = 0;
      rowHeight = fontHeight + 20 - 9;
      menuSpacing = rowHeight + 5;
      difficultyNames = new String[]{"easy", "normal", "hard"};
      charging = false;
      companionDropped = false;
      optionLabels = new String[]{"audio", "video", "difficulty"};
      // Rows follow the order of optionLabels, and the third row repeats difficultyNames.
      optionValues = new String[][]{{"off", "on"}, {"low", "normal", "high"}, {"easy", "normal", "hard"}};
      // lockedTargets and objectTypes match pool 8's 18 slots; targetedFlags matches pool 1's 15,
      // and pool 9 slots reuse its first six entries.
      lockedTargets = new Sprite[18];
      objectTypes = new int[18];
      targetedFlags = new boolean[15];
      particleCount = 0;
      particleX = new int[5];
      particleY = new int[5];
      particleImage = new int[5];
      objectVY = new int[5];
      particleLayer = new int[5];
      effectCount = 0;
      effectKinds = new int[MAX_EFFECTS];
      effectTicks = new int[MAX_EFFECTS];
      effectDurations = new int[MAX_EFFECTS];
      effectPosX = new int[MAX_EFFECTS];
      effectPosY = new int[MAX_EFFECTS];
      effectTargetX = new int[MAX_EFFECTS];
      effectTargetY = new int[MAX_EFFECTS];
      effectColor = new int[MAX_EFFECTS];
      effectImages = new Image[MAX_EFFECTS];
      effectTexts = new String[MAX_EFFECTS];
      
      dialogueSpeakers = new byte[][]{{0}, {2, 3, 0, 2, 3}, {2, 3}, {2, 3, 0}, {1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {2, 0}};
      // The row lengths here (1, 5, 2, 3, 3, 14, 2) match dialogueSpeakers row for row, so each
      // dialogue line has exactly one byte there. Adding or removing a line means editing both
      // tables.
      dialogueLines = new String[][]{{("Mana pool! Come in and take a look!")}, {("We are responsible for guarding the final gate!"), ("we will prevent you evil from threatening our boss!"), ("Boss? Just let you see who is your  boss!"), ("you evil,stop talking nonsense!"), ("We two sisters will cerntainly defeat you!")}, {("I will die…'soulless'"), ("No…Help us…")}, {("We will die…"), ("The secret of that wicked women, we just take it to the hell…"), ("No!!!")}, {("It’s lucky for you to come deeply here, but you will be killed by me today."), ("It’s better for me to ask after you regain consciousness."), ("How ridiculous! Could you hurt me?")}, {("Do you know what have happened?"), ("Only some……but not much……"), ("What's it?"), ("My sister and I come to play here because someone told me that it is amusing on this hill."), ("Then?"), ("A kind of strange creature, that is so terrible, jumped on my sister all at once, then she fell down."), ("And then?"), ("Then it jumped on me……"), ("And then?"), ("Then I lost my consciousness, but there seemed to be a woman’s cry before I fell down……"), ("Laugh?"), ("Yeah, I don’t know who is it……ah! I don’t know what is going on my sister……"), ("They are left behind. I will go first and you should wait here."), ("Wait for a moment!")}, {("Some where in time, hahahaha..."), ("Ah? What?!")}};
      powerCharge = 0;
      powerLevel = 0;
      powerSelection = 1;
      dialogueStage = 0;
      dialogueIndex = 0;
      dialogueSpeed = 2;
      dialogueTimer = 0;
      // Choices 0 to 2 fly from the left, top and right edges into boxes along y 12 at x 0, 48 and
      // 96; choices 3 to 5 do the same along y 120, the middle one from below.
      choicePaths = new int[]{-32, 12, 0, 12, 48, -48, 48, 12, 128, 12, 96, 12, -32, 120, 0, 120, 48, 160, 48, 120, 128, 120, 96, 120};
      choiceMade = false;
      powerUps = new boolean[3];
      roomTicks = 0;
      // The canvas then covers the whole display, matching the fixed 128 by 160 layout every
      // drawing routine assumes.
      setFullScreenMode(true);
      nameForm.append(nameField);
      nameForm.addCommand(okCommand);
      nameForm.setCommandListener(this);
   }

	/**
	 * Empties pools 1 to 10 but keeps pool 0's four player sprites. Before the first stage
	 * poolCounts is null and nothing happens.
	 */
	private void clearPools()
	{
		if (poolCounts != null)
		{
			for (int index = 1; index < 11; index++)
				poolCounts[index] = 0;
			return;
		}
	}

	/**
	 * Drops groups 1 and 9 together with the part arrays that initSpritePools builds alongside
	 * them.
	 */
	private void freeEnemyPools()
	{
		actorGroups[1] = null;
		actorGroups[9] = null;
		group1Parts = null;
		group9Parts = null;
		System.gc();
	}

	/**
	 * Rebuilds all eleven pools with fresh sprite objects; group1Parts and group9Parts are rebuilt
	 * alongside so each pool 1 and pool 9 slot owns its part row.
	 */
	private void initSpritePools()
	{
		if (actorGroups != null)
		{
			actorGroups[0] = null;
			actorGroups[3] = null;

		}
		// Each size here is also the limit its spawn helper tests: 4, 15, 64, 20, 40, 8, 24, 21,
		// 18, 6 and 10 for pools 0 to 10, so a change must be made in both places.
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

		// group1Parts needs one row per actorGroups[1] slot (15) and group9Parts one row per
		// actorGroups[9] slot (6); the loop below indexes them by the same index, so changing
		// either group length without these row counts overflows the array.
		this.group1Parts = new Sprite[15][5];
		this.group9Parts = new Sprite[6][8];


		// Pools 2 and 10 get seven vars because bullets use vars 0 to 6 and beams 0, 1, 5 and 6;
		// pools 1 and 9 and their parts get six; all other pools get a null var array.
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
							group1Parts[index][j] = new Sprite(new int[6]);
					else
						if (pt == 9)
							for (int k = 0; k < 8; k++)
								this.group9Parts[index][k] = new Sprite(new int[6]);

				}
	}

	/**
	 * Runs once, when the logo state finishes: input flags, random source, saved records, palette,
	 * sprite group bounds and the menu art, reporting progress along the way.
	 */
	private void initGame()
	{

		for (int keyi = 0; keyi < 4; keyi++)
			keyStates[keyi] = false;

		this.logoIndex = 0;
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		advanceLoading(0, false);
		gameDifficulty = 1;
		soundOn = true;
		loadRecords();

		advanceLoading(10, false);

		try
		{
			InputStream dis = getClass().getResourceAsStream("/i");
			colorPalette = new int[768];
			for (int j = 0; j < 768; j++)
				colorPalette[j] = readInt(dis) | 0xff000000;


			// An all-false typeNeeded makes loadSprites skip every image while still reading the
			// counts that set effectTypeBase, shotTypeBase and pickupTypeBase before any stage
			// loads.
			for (int flag = 0; flag < 58; flag++)
				typeNeeded[flag] = false;

			loadSprites(dis, typeNeeded);
			advanceLoading(70, false);
			dis.close();
		}
		catch (Exception _ex)
		{
			_ex.printStackTrace();
		}

		// Menu art and the soft-key set load here because the title and main menu draw them next.
		loadImageSet(3);
		advanceLoading(85, false);

		loadImageSet(0);
		advanceLoading(100, false);


		gameOverTimer = 0;
		this.score = 0;
		this.state = 0;
	}

	/**
	 * Returns 0 to 255 with equal chance, so a test such as nextRandomByte() < 40 passes on 40 of
	 * 256 values, about one call in six.
	 */
	private final int nextRandomByte()
	{
		return this.random.nextInt() & 0xff;

	}


	/**
	 * drawRegion's constants make transform 1 here a horizontal mirror (2) and transform 2 a
	 * vertical flip (1); the whole image is drawn anchored at its top-left corner.
	 */
	private void drawSprite(Image img, int x, int y, int transform)
	{
		// transform selects an entry of transformTable for drawRegion.
		this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transformTable[transform], x, y, 0);
	}

	private void drawStartPrompt()
	{

		drawBackground();
		drawEffects();

		// The prompt shows on ticks whose low three bits are 0 to 2, a 3-in-8 blink, from tick 15
		// until a key is taken.
		if (screenTicks >= 15 && (screenTicks & 7) < 3 && !keyTaken)
		{

			graphics.setColor(0xffffff);
			drawAlignedString("Press any key", 64, 148 - fontHeight, 1);
		}
	}


	/**
	 * Captures clip, colour and stroke style in one array so restoreClip can put them back after
	 * the in-game drawing changes them.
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

		// The highlight waits for the entrance: labels arrive on ticks 1 to 7, and from tick 18
		// state 2 accepts keys and the bar is drawn.
		if (screenTicks > menuItems.length + 10)
		{

			drawHighlightBar(13 + 18 * menuIndex);

			graphics.setColor(0xd9ed00);
			// Coordinates repeat those given to the label effects in state 2, x 8 + 5i and y 13 +
			// 18i, so the highlighted label lands exactly over its slid-in copy.
			graphics.drawString(this.menuItems[this.menuIndex], 8 + 5 * this.menuIndex, 13 + 18 * menuIndex, 0);
			drawFrame();
		}
	}

	/**
	 * A bar one font high at y, with a line two pixels above it and one pixel below it.
	 */
	private void drawHighlightBar(int y)
	{
		graphics.setColor(0xb74500);
		graphics.fillRect(0, y, SCREEN_WIDTH, fontHeight);
		graphics.drawLine(0, y - 2, SCREEN_WIDTH, y - 2);
		graphics.drawLine(0, y + fontHeight + 1, SCREEN_WIDTH, y + fontHeight + 1);
	}

	private void drawPauseMenu()
	{
		drawBackground();
		drawEffects();

		// The highlight appears after tick 15, once all five labels have had time to arrive.
		if (screenTicks > pauseMenuItems.length + 10)
		{

			drawHighlightBar(13 + 18 * menuIndex);
			graphics.setColor(0xd9ed00);
			graphics.drawString(this.pauseMenuItems[this.menuIndex], 8 + 5 * this.menuIndex, 13 + 18 * this.menuIndex, 0);
			drawFrame();
		}
	}

	/**
	 * Releases every stage resource, then shows the main menu from tick -1 so its entrance
	 * replays. Stage images, buffers, map and sprite pools are dropped before the menu art loads,
	 * and the records are reloaded so the menu reflects the saved state.
	 */
	private final void enterMainMenu()
	{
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
		screenTicks = -1;
		menuIndex = 0;
		if (menuImages == null)
			loadImageSet(3);
		advanceLoading(100, true);
		loadRecords();
		stopMusic();
	}

	/**
	 * Runs one tick of the current screen, then ages the fade and consumes the key. Paths that
	 * change screen usually set state and nextState together so the new screen is drawn in this
	 * same frame.
	 */
	private void updateState()
	{
		switch (this.state)
		{
			case 0:
				// Each image stays for 20 ticks because a successful load resets logoTicks to 0.
				// The sound plays on tick 1 and the fade starts on tick 15. Once logoIndex has
				// reached 2, the next 20-tick mark runs initGame and moves to the title.
				if (++this.logoTicks == 20)
				{
					if (this.logoIndex >= 2)
					{
						this.logoImage = null;
						initGame();
						this.state = 1;
						this.screenTicks = 0;
						break;
					}
					// Clearing logoImage makes the load below fetch the next numbered file in this
					// same tick.
					this.logoIndex += 1;
					this.logoImage = null;
				}
				if (this.logoTicks == 1)
					playIntroSound();
				else if (this.logoTicks == 15)
					setFadeIn();
				if (this.logoImage == null)
				{
					// A failed load leaves logoImage null and logoTicks counting, so the file is
					// tried again every tick until the 20-tick mark moves on.
					try
					{
						this.logoImage = Image.createImage(new StringBuffer("/l").append(this.logoIndex).append(".png").toString());
						this.logoTicks = 0;
					}
					catch (Exception _ex)
					{
					}
				}
				break;
			case 1:
				updateEffects();
				// Tick 0 slides menuImages[4] in from x -88 to 12 along the bottom; tick 5 slides
				// menuImages[5] in from the right edge to x 70; both take 8 ticks.
				if (screenTicks == 0)
					addImageEffect(menuImages[4], 1, 8, -88, SCREEN_HEIGHT - menuImages[4].getHeight(), 12, SCREEN_HEIGHT - menuImages[4].getHeight());
				else if (screenTicks == 5)
					addImageEffect(menuImages[5], 1, 8, SCREEN_WIDTH, 10, 70, 10);

				// The first key press after tick 15 rewinds screenTicks to 15 and starts the exit
				// slides; the state changes once screenTicks passes 20, about five ticks later.
				if (screenTicks >= 15 && this.keyCode != 0 && !keyTaken)
				{
					screenTicks = 15;
					keyTaken = true;
					// Exit: the bottom image slides 116 pixels right over 5 ticks and the other
					// switches to kind 3, shrinking away in place.
					updateEffect(0, 1, 5, 12, SCREEN_HEIGHT - menuImages[4].getHeight(), 116, 0);
					updateEffect(1, 3, 5, 70, 10, 0, 0);
				}
				screenTicks += 1;

				if (screenTicks > 20 && keyTaken)
				{
					truncateEffects(0);
					menuIndex = 0;
					state = 2;
					screenTicks = 0;
				}
				break;
			case 2:
				updateEffects();

				// '*' restarts the cheat sequence
				if (this.keyCode == KEY_STAR)
					cheatIndex = 0;
				else
					if ((this.keyCode != 0) && (cheatIndex < cheatCode.length))
					{
						if (this.keyCode == cheatCode[cheatIndex])
						{
							if (++cheatIndex >= cheatCode.length)
								cheatUnlocked = true;
						}
						else
							cheatIndex = 0;
					}

				// Tick 0 brings the image in from the right; ticks 1 to 7 add one label each,
				// alternately from x -50 and 128; keys act only after tick 17.
				if (screenTicks == 0)
				{
					truncateEffects(0);
					addImageEffect(menuImages[4], 1, 8, SCREEN_WIDTH, SCREEN_HEIGHT - menuImages[4].getHeight(), 70, SCREEN_HEIGHT - menuImages[4].getHeight());
				}
				else
					if ((screenTicks > 0) && (screenTicks <= menuItems.length))
						addTextEffect(menuItems[(screenTicks - 1)], 0x4e989e, 10,
								((screenTicks & 1) == 0 ? -50 : 128),
								0, 8 + 5 * (screenTicks - 1), 13 + 18
										* (screenTicks - 1));
					else
						if (screenTicks > menuItems.length + 10)
						{
							// -1 and -2 move the cursor with wrap-around over the seven entries.
							if (this.keyCode == -1)
							{
								if (--this.menuIndex < 0)
									this.menuIndex = 6;
							}
							else
								if (this.keyCode == -2)
								{
									if (++this.menuIndex > 6)
										this.menuIndex = 0;
								}
								else
									if ((this.keyCode == -6) || (this.keyCode == -5))
									{
										// Confirming does not act yet: state 10 plays the exit
										// slides, pops back to 2 and only then dispatches on
										// menuIndex.
										pushState(10);
										screenTicks = 0;
									}
						}
				screenTicks += 1;
				break;
			case 3:
				// At videoQuality 2 a particle spawns on about 10 of every 256 ticks.
				if ((videoQuality == 2) && (nextRandomByte() < 10))
					spawnParticle();
				// falls through to the shared in-game update
			case 12:
			{
				if ((playerGrabbed) && (--grabTimer <= 0))
					playerGrabbed = false;
				// Progress grows by 1 every 8 frames while charging is set.
				if ((charging) && ((frameCounter & 0x7) == 0))
					addProgress(1);
				// Only normal play advances the script; in the boss state the map is held and
				// updateSequence runs the fight below.
				if (state == 3)
					runScript();
				// checkCollisions moves player shots and enemy bullets before testing them, and
				// runs before the player and the enemies update.
				updateScroll();
				checkCollisions();
				updatePlayer();
				updateAttack();
				updateBeams();
				updateDestructibleShots();
				updateHomingMissiles();
				updatePickups();
				updateEnemies();
				updateLargeEnemies();
				if (state == 12)
				{
					updateSequence();
					if (bossCooldown > 0)
						bossCooldown -= 1;
				}
				updateEffectSprites();
				updateParticles();
			}
			break;
			case 4:
				updateEffects();
				if (screenTicks == 0)
				{
					truncateEffects(1);
					for (int i = 0; i < 4; i++)
					{
						int col;
						// Stages below unlockedStages are unlocked and drawn in the brighter colour;
						// menuIndex stays within 0 to unlockedStages - 1.
						if (i < unlockedStages)
							col = 0xb1274b;
						else
							col = 0x791f37;
						// Labels land on rows 2 to 5, y 13 + 18(i + 2), which the highlight at
						// menuIndex + 2 in drawStageSelect matches.
						addTextEffect(new StringBuffer("Stage ").append(i + 1).toString(),
								col, 5, 0, -fontHeight, 8 + 5 * i, 13 + 18 * (i + 2));

					}
				}
				else
					if (screenTicks > 5)
						switch (this.keyCode)
						{
							// Back returns to the main menu with Continue highlighted.
							case -7:
								truncateEffects(0);
								state = 2;
								nextState = 2;
								menuIndex = 1;
								screenTicks = 0;
								break;
							case -6:
							case -5:
								// Confirming plays the exit slides in state 10, which then enters
								// the chosen stage.
								pushState(10);
								screenTicks = 0;
								break;
							case -2:
								if (menuIndex < unlockedStages - 1)
									menuIndex += 1;
								break;
							case -1:
								if (menuIndex > 0)
									menuIndex -= 1;
								break;
							default:
								break;
						}
				screenTicks += 1;
				break;
			case 5:
				updateEffects();

				switch (this.keyCode)
				{
					// Any soft key or fire returns to the main menu with High Scores highlighted,
					// replaying its entrance from tick -1.
					case -7:
					case -6:
					case -5:
						truncateEffects(0);
						state = 2;
						nextState = 2;
						menuIndex = 2;
						screenTicks = -1;
						break;
					// menuIndex picks one of the three score tables (0 to 2) and menuOffset
					// scrolls within it (0 to 2).
					case -4:
						if (this.menuIndex < 2)
							this.menuIndex += 1;
						break;
					case -3:
						if (this.menuIndex > 0)
							this.menuIndex -= 1;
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
				// Keys are ignored for about 13 ticks after entering, until screenTicks reaches
				// 12.
				if (!keyTaken)
				{
					if (screenTicks == 12)
						keyTaken = true;
					screenTicks += 1;
					break;
				}
				switch (keyCode)
				{
					case -7:
						// -7 skips typing, stores "Player" at the new rank, saves and shows the
						// score table.
						highScoreNames[gameDifficulty][highScoreIndex] = "Player";
						saveRecords();
						state = 5;
						this.menuIndex = gameDifficulty;
						break;
					case -6:
						// -6 opens the name form preloaded with the last name; commandAction
						// stores the result and returns here.
						this.nameField.setString(this.nameText);
						Display.getDisplay(CApp.instance).setCurrent(nameForm);
						break;
					default:
						break;
				}
				break;
			case 7:
				updateEffects();
				if (screenTicks == 0)
				{
					truncateEffects(0);
					addImageEffect(menuImages[4], 1, 8, SCREEN_WIDTH, SCREEN_HEIGHT - menuImages[4].getHeight(), 70, SCREEN_HEIGHT - menuImages[4].getHeight());
				}
				else
					if ((screenTicks > 0) && (screenTicks <= pauseMenuItems.length))
						addTextEffect(pauseMenuItems[(screenTicks - 1)], 0x4e989e, 10, -50,
								0, 8 + 5 * (screenTicks - 1), 13 + 18
										* (screenTicks - 1));
					else
						if (screenTicks > pauseMenuItems.length)
						{
							if (this.keyCode == -1)
							{
								this.menuIndex -= 1;
								if (this.menuIndex < 0)
									this.menuIndex = 4;
							}
							else
								if (this.keyCode == -2)
								{
									this.menuIndex += 1;
									if (this.menuIndex > 4)
										this.menuIndex = 0;
								}
								else
									if ((this.keyCode != -6) && (this.keyCode != -5))
									{
										// -7 resumes at once, doing the same reload as choosing
										// continue through state 10: popState restores the play
										// state saved on pausing, then the images freed on pausing
										// load again, the boss set in state 12, otherwise map,
										// tiles and clouds.
										if (this.keyCode == -7)
										{
											advanceLoading(0, true);
											startMusic();
											popState();
											this.nextState = this.state;
											advanceLoading(10, true);

											loadImageSet(5);
											advanceLoading(30, true);

											if (state == 12)
											{
												loadBossImages(stageBosses[stageIndex]);
												advanceLoading(100, true);
											}
											else
											{
												// A pause opened from a dialogue also needs the
												// dialogue panel images back.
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
										pushState(10);
										screenTicks = 0;
									}
						}
				screenTicks += 1;
				break;

			case 8:
			case 9:
				updateEffects();

				if (this.keyCode == -2)
				{
					// textLine is kept between 0 and lineCount - visibleLines. Any other key
					// closes the page.
					if (textLine < this.lineCount - this.visibleLines)
						textLine += 1;
					break;
				}
				if (this.keyCode == -1)
				{
					if (this.textLine > 0)
						this.textLine -= 1;
					break;
				}
				if (this.keyCode != 0)
				{
					truncateEffects(1);
					popState();
					screenTicks = -1;
					keyTaken = false;
				}
				break;
			case 10:
				updateEffects();
				// Effect i holds menu label i - 1 because effect 0 is the image added at tick 0,
				// so the selected label slides right while everything else, the image included,
				// slides left, one effect per tick.
				if (screenTicks < effectCount)
				{
					if (menuIndex == screenTicks - 1)
						updateEffect(screenTicks, 4, 8, effectPosX[screenTicks], effectPosY[screenTicks], 128, 0);
					else
						updateEffect(screenTicks, 4, 8, effectPosX[screenTicks], effectPosY[screenTicks], -128, 0);

				}
				else
					if (screenTicks > effectCount + 5)
					{
						popState();
						truncateEffects(1);
						switch (state)
						{
							case 2:
								// Continue with only the first stage unlocked behaves as New Game.
								if ((unlockedStages == 1) && (menuIndex == 1))
									menuIndex = 0;
								// menuIndex is the menuItems index here (0 New Game to 6 Quit);
								// in case 7 it is the pauseMenuItems index (0 continue to 4 quit).
								switch (menuIndex)
								{
									case 0:
										clearPools();
										this.stageIndex = 0;
										this.gameOverTimer = 0;
										this.weaponLevel = 0;
										this.weaponType = 2;
										this.score = 0;
										// The cheat gives 99 lives and is then cleared, so it
										// lasts for one game.
										this.extraLives = cheatUnlocked ? 99 : 3;
										cheatUnlocked = false;
										this.logoImage = null;
										// State 15 runs enterStage(0) on the next update, after
										// the clouds and HUD images have loaded here.
										state = 15;
										nextState = 15;
										menuIndex = 0;
										screenTicks = 0;
										loadImageSet(1);
										loadImageSet(5);
										powerCharge = 0;
										powerLevel = 0;
										powerSelection = 0;
										break;
									case 1:
										clearPools();
										this.gameOverTimer = 0;
										this.weaponLevel = 0;
										this.weaponType = 2;
										this.score = 0;
										this.extraLives = cheatUnlocked ? 99 : 3;
										cheatUnlocked = false;
										state = 4;
										nextState = 4;
										// Stage select starts on the highest unlocked stage.
										menuIndex = unlockedStages - 1;
										keyTaken = false;
										screenTicks = -1;

										powerCharge = 0;
										powerLevel = 0;
										powerSelection = 0;
										break;
									case 2:
										state = 5;
										nextState = 5;
										menuIndex = this.gameDifficulty;
										keyTaken = false;
										screenTicks = -1;
										break;
									case 3:
										// Options are pushed so leaving them pops back to the main
										// menu; state 20 shows all three rows.
										pushState(20);
										nextState = 20;
										menuIndex = 0;
										keyTaken = false;
										screenTicks = -1;
										break;
									case 4:
										pushState(9);
										nextState = 9;
										textLine = 0;
										keyTaken = false;
										screenTicks = -1;
										break;
									case 5:
										pushState(8);
										nextState = 8;
										textLine = 0;
										keyTaken = false;
										screenTicks = -1;
										break;
									case 6:
										// Quit saves the records, then run leaves its loop.
										saveRecords();
										this.active = false;
										break;
									default:
										break;
								}
								break;
							case 4:
								// The cursor from stage select becomes the stage to enter.
								stageIndex = menuIndex;
								enterStage(stageIndex);
								state = 3;
								menuIndex = 0;
								loadImageSet(1);
								loadImageSet(5);
								break;
							case 7:
								switch (menuIndex)
								{
									case 0:
										advanceLoading(0, true);
										startMusic();
										// This pops the play state that pushState(7) saved,
										// leaving the history as it was before the pause.
										popState();
										this.nextState = this.state;
										advanceLoading(10, true);

										loadImageSet(5);
										advanceLoading(30, true);

										if (state == 12)
										{
											loadBossImages(stageBosses[stageIndex]);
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
										// Options from the pause menu use state 19, which shows
										// only sound and video and returns to the pause menu.
										pushState(19);
										menuIndex = 0;
										screenTicks = -1;
										keyTaken = false;
										break;
									case 2:
										pushState(9);
										textLine = 0;
										screenTicks = -1;
										keyTaken = false;
										break;
									case 3:
										pushState(8);
										textLine = 0;
										screenTicks = -1;
										keyTaken = false;
										break;
									case 4:
										// Quitting first pops the saved play state so the history
										// does not keep it, then returns to the main menu.
										popState();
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
				screenTicks += 1;
				break;
			case 11:
				// fadeStep counts down; at zero the state under the fade returns. If that is the
				// bonus room, the scroll buffer and boss images are released and the choice icons
				// loaded.
				if (--fadeStep <= 0)
				{
					advanceLoading(0, true);
					popState();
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
				if (screenTicks < 16)
				{
					screenTicks++;
					break;
				}
				// Unlocks the next stage once, for stage indices 0 to 2. For example, clearing
				// index 1 with unlockedStages 2 sets unlockedStages 3 and saves it.
				if (unlockedStages <= stageIndex + 1 && stageIndex < 3)
				{
					unlockedStages = (byte) (stageIndex + 2);
					saveRecords();
				}

				stopMusic();
				// Stage index 3 is the last: clearing it goes to the ending text instead of a next
				// stage.
				if (stageIndex == 3)
				{
					state = 14;
					this.endingScroll = 0;
					break;
				}
				stageIndex++;
				enterStage(stageIndex);
				state = 3;
				break;
			case 14:
				stopMusic();
				// The text keeps scrolling until endingScroll passes both the text height (lineCount
				// * fontHeight) and the 160-pixel screen. Only -6 leaves.
				if ((this.endingScroll >= this.lineCount * this.fontHeight)
						&& (this.endingScroll >= SCREEN_HEIGHT) || (this.lineCount <= 0))
				{
					if (this.lineCount <= 0)
						this.endingScroll += 1;
				}
				else
					this.endingScroll += 1;
				if (this.keyCode == -6)
					enterMainMenu();
				break;
			case 15:
				enterStage(0);
				state = 3;
				break;

			case 16:
				// -6 reloads the score tables and hands over to insertScore, which goes to name
				// entry or back to the main menu.
				if (this.keyCode == -6)
				{
					stopMusic();
					loadRecords();
					insertScore();
				}
				// Caps endingScroll at 100.
				if (this.endingScroll < 100)
					this.endingScroll += 1;
				break;
			case 17:
			case 18:
				// The fade starts when 5 ticks are left. At zero the state moves to 16 with
				// endingScroll reset.
				if (this.animTick == 5)
					setFadeIn();
				else
					if (this.animTick <= 0)
					{
						this.state = 16;
						this.endingScroll = 0;
					}
				this.animTick -= 1;
				break;
			case 19:
				updateEffects();
				switch (this.keyCode)
				{
					// Either soft key saves the settings and returns to the pause menu with option
					// highlighted.
					case -7:
					case -6:
						truncateEffects(0);
						popState();
						this.menuIndex = 1;
						saveRecords();
						screenTicks = -1;
						break;
					case -4:
						switch (this.menuIndex)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								// Changing videoQuality in game also clears the particles.
								if (++this.videoQuality > 2)
									this.videoQuality = 0;
								this.particleCount = 0;
								break;
							default:
								break;
						}
						break;
					case -3:
						switch (this.menuIndex)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								if (--this.videoQuality < 0)
									this.videoQuality = 2;
								this.particleCount = 0;
								break;
							default:
								break;
						}
						break;
					// Up and down both toggle between the two rows.
					case -2:
					case -1:
						if (++this.menuIndex > 1)
							this.menuIndex = 0;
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
						popState();
						saveRecords();
						menuIndex = 3;
						screenTicks = -1;
						break;
					case -4:
						switch (this.menuIndex)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								this.videoQuality += 1;
								if (this.videoQuality > 2)
									this.videoQuality = 0;
								break;
							case 2:
								// Cycles the difficulty through 0 to 2, which also picks the
								// table of scores.
								this.gameDifficulty += 1;
								if (this.gameDifficulty > 2)
									this.gameDifficulty = 0;
								break;
							default:
								break;
						}
						break;
					case -3:
						switch (this.menuIndex)
						{
							case 0:
								this.soundOn = (!this.soundOn);
								break;
							case 1:
								this.videoQuality -= 1;
								if (this.videoQuality < 0)
									this.videoQuality = 2;
								break;
							case 2:
								this.gameDifficulty -= 1;
								if (this.gameDifficulty < 0)
									this.gameDifficulty = 2;
								break;
							default:
								break;
						}
						break;
					case -2:
						this.menuIndex += 1;
						if (this.menuIndex > 2)
							this.menuIndex = 0;
						break;
					case -1:
						this.menuIndex -= 1;
						if (this.menuIndex < 0)
							this.menuIndex = 2;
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
				updateBonusRoom();
				break;
			default:
				break;
		}

		// fadeTicks falls by one per update; mode 1 therefore draws one fully black frame at 0
		// before the next update clears fadeMode.
		if (fadeTicks > 0)
			fadeTicks -= 1;
		else
			fadeMode = 0;
		// Clearing here means each press acts in one update only.
		keyCode = 0;
		if (this.keyReleased)
		{
			this.heldKey = 0;
			this.keyReleased = false;
		}
	}

	private final void drawEndingScreen(boolean win)
	{

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0xffffff);

		if (win)
		{
			drawWrappedText("After the 'Evil Woman' gone, the saint hill return to normal.But who is the 'Evil Woman'? Will she come back? No one knows. We only know that the peace come back again.",
					0, 8, SCREEN_HEIGHT - this.endingScroll, 112, 1000);
			return;
		}
		this.drawAlignedString("Game Over", 64, 64 + 16, 1);

	}

	private final void loadRecords() {
		DataInputStream input;
		RecordStore store;
		ByteArrayInputStream byteInput;
        try {
            try {
                // Field order here must match saveRecords exactly: videoQuality, soundOn, gameDifficulty
                // and unlockedStages, then 3 tables of 6 name/score pairs. Any exception leaves the
                // fields already read in place.
                store = RecordStore.openRecordStore("hs_stg", false);

                byteInput = new ByteArrayInputStream(store.getRecord(1));
                input = new DataInputStream(byteInput);
                this.videoQuality = input.readInt();
                this.soundOn = input.readBoolean();
                this.gameDifficulty = input.readInt();
                // unlockedStages is stored as a full int but kept as a byte.
                this.unlockedStages = (byte) input.readInt();

                for (int table = 0; table < 3; ++table) {
                    for (int rank = 0; rank < 6; ++rank) {
                        this.highScoreNames[table][rank] = input.readUTF();
                        this.scores[table][rank] = input.readInt();
                    }
                }

                input.close();
                byteInput.close();
            } catch (RecordStoreNotFoundException notFound) {
                // First run: the store is created with defaults and written as its first record,
                // which RecordStore numbers 1, the id saveRecords and the read above use.
                store = RecordStore.openRecordStore("hs_stg", true);
                ByteArrayOutputStream byteOutput;
                DataOutputStream output;
                (output = new DataOutputStream(byteOutput = new ByteArrayOutputStream())).writeInt(2);
                output.writeBoolean(true);
                output.writeInt(1);
                output.writeInt(1);
                this.videoQuality = 2;
                this.soundOn = true;
                this.gameDifficulty = 1;
                this.unlockedStages = 1;

                for (int table = 0; table < 3; ++table) {
                    for (int rank = 0; rank < 6; ++rank) {
                        output.writeUTF("NoName");
                        output.writeInt(0);
                        this.highScoreNames[table][rank] = "NoName";
                        this.scores[table][rank] = 0;
                    }
                }

                store.addRecord(byteOutput.toByteArray(), 0, byteOutput.size());
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

	/**
	 * Finds the first rank whose score is strictly lower, so a tie never displaces an older entry.
	 * With scores 500, 300, 200 and a new 300, the entry goes to rank 2, the ranks below shift
	 * down and rank 5 drops off.
	 */
	private final void insertScore() {
		for (int rank = 0; rank < 6; ++rank) {
			if (this.score > this.scores[this.gameDifficulty][rank]) {
				for (int lower = 5; lower > rank; --lower) {
					this.scores[this.gameDifficulty][lower] = this.scores[this.gameDifficulty][lower - 1];
					this.highScoreNames[this.gameDifficulty][lower] = this.highScoreNames[this.gameDifficulty][lower - 1];
				}

				// Only the score is written; the name at this rank still belongs to the shifted
				// entry until state 6 or commandAction replaces it.
				this.scores[this.gameDifficulty][rank] = this.score;
				this.highScoreIndex = rank;
				this.state = 6;
				this.nextState = 6;
				this.menuIndex = this.gameDifficulty;
				this.keyTaken = false;
				this.screenTicks = -1;
				return;
			}
		}

		// No rank beaten: back to the main menu with Continue highlighted.
		this.state = 2;
		this.nextState = 2;
		this.menuIndex = 1;
	}

	/**
	 * Opens the store without creating it, so loadRecords must have created it first; any failure
	 * leaves the stored record as it was.
	 */
	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("hs_stg", false);
			ByteArrayOutputStream byteOutput;
			DataOutputStream output;
			(output = new DataOutputStream(byteOutput = new ByteArrayOutputStream())).writeInt(this.videoQuality);
			output.writeBoolean(this.soundOn);
			output.writeInt(this.gameDifficulty);
			output.writeInt(this.unlockedStages);

			for (int table = 0; table < 3; table++) {
				for (int rank = 0; rank < 6; rank++) {
					output.writeUTF(this.highScoreNames[table][rank]);
					output.writeInt(this.scores[table][rank]);
				}
			}

			store.setRecord(1, byteOutput.toByteArray(), 0, byteOutput.size());
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Swap-removal keeps each pool packed. A caller walking its pool backwards can remove index i
	 * and go on with i - 1, because the sprite moved into i was already visited this pass; the
	 * removed object stays past the count and is reused by the next spawn.
	 */
	private void removeSprite(int group, int index) {
		// An empty pool: nothing to remove.
		if (this.poolCounts[group] <= 0) {
			return;
		}
		// One sprite fewer.
		this.poolCounts[group]--;

		// Unless it is the last one,
		if (index < this.poolCounts[group]) {
			// swap the removed sprite with the last one.
			Sprite removed = this.actorGroups[group][index];
			this.actorGroups[group][index] = this.actorGroups[group][this.poolCounts[group]];
			this.actorGroups[group][this.poolCounts[group]] = removed;

			// Pool 8: the lock-on targets and object types swap with it.
			if (group == 8 && this.poolCounts[8] > index) {
				this.lockedTargets[index] = this.lockedTargets[this.poolCounts[8]];
				this.objectTypes[index] = this.objectTypes[this.poolCounts[8]];
			}
		}

		// Pool 1: empty pool 10 and swap the part arrays.
		if (group == 1) {
			this.poolCounts[10] = 0;
			// Part arrays move with their owner, so group1Parts[j] always belongs to
			// actorGroups[1][j]. The same holds for group9Parts with group 9.
			Sprite[] parts = this.group1Parts[index];
			this.group1Parts[index] = this.group1Parts[this.poolCounts[group]];
			this.group1Parts[this.poolCounts[group]] = parts;
		} else if (group == 9) {
			// Pool 9: swap the part arrays.
			Sprite[] parts = this.group9Parts[index];
			this.group9Parts[index] = this.group9Parts[this.poolCounts[group]];
			this.group9Parts[this.poolCounts[group]] = parts;
		}
	}

	/**
	 * Draws live sprites from the last slot to the first, so lower slots end up on top. For pools
	 * 1 and 9 every part with health below 0 is hidden and the part count comes from partCounts by
	 * type; some types draw the body under their parts and the rest draw it over them.
	 */
	private void drawPool(final int group) {
		// Special rendering for certain groups
		if (group == 9) {
			// Render boss and effects
			for (int j = this.poolCounts[group] - 1; j >= 0; j--) {
				if (this.actorGroups[group][j].type == enemyTypeBase + 11) {
					// Draw boss first
					this.actorGroups[group][j].draw(this.graphics);

					// Then draw effects
					for (int k = 0; k < this.partCounts[this.actorGroups[group][j].type - enemyTypeBase]; k++) {
						if (this.group9Parts[j][k].health >= 0) {
							this.group9Parts[j][k].draw(this.graphics);
						}
					}
				} else {
					// Draw effects first
					for (int k = 0; k < this.partCounts[this.actorGroups[group][j].type - enemyTypeBase]; k++) {
						if (this.group9Parts[j][k].health >= 0) {
							this.group9Parts[j][k].draw(this.graphics);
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

				if (type == enemyTypeBase + 15 || type == enemyTypeBase + 18 || type == enemyTypeBase + 21) {
					// Draw the sprite first
					this.actorGroups[group][j].draw(this.graphics);

					// Then its parts
					for (int k = 0; k < this.partCounts[this.actorGroups[group][j].type - enemyTypeBase]; k++) {
						if (this.group1Parts[j][k].health >= 0) {
							this.group1Parts[j][k].draw(this.graphics);
						}
					}
				} else {
					// Draw parts first
					for (int k = 0; k < this.partCounts[this.actorGroups[group][j].type - enemyTypeBase]; k++) {
						if (this.group1Parts[j][k].health >= 0) {
							this.group1Parts[j][k].draw(this.graphics);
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

	/**
	 * While dying only the death sprite is drawn at the player's centre; otherwise the player, its
	 * flame and, while charging, its aura are drawn when blinkOn allows and health is above 0.
	 */
	private void drawPlayer() {
		if (this.dying) {
			this.deathSprite.moveTo(this.player.centerX(), this.player.centerY());
			if (this.animTick < 5) {
				this.deathSprite.frame = 0;
			} else {
				this.deathSprite.frame = 1;
			}

			this.deathSprite.draw(this.graphics);
		} else {
			if (this.blinkOn && this.player.health > 0) {
				if (this.charging) {
					this.auraSprite.draw(this.graphics);
				}

				this.flameSprite.draw(this.graphics);
				this.player.draw(this.graphics);
			}

		}
	}

	/**
	 * Parts with health 0 are hidden here while -1 is still drawn. updateBossIdle relies on that
	 * to show its lit pair at -1, which the hit tests ignore because hits need health above 0.
	 */
	private void drawStageSprites() {
		if (this.stageBosses[this.stageIndex] >= 0) {
			for (int i = 0; i < this.bossTable[this.stageBosses[this.stageIndex]].length; ++i) {
				if (this.actorGroups[7][this.bossTable[this.stageBosses[this.stageIndex]][i]].health != 0) {
					this.actorGroups[7][this.bossTable[this.stageBosses[this.stageIndex]][i]].drawBoss(this.graphics);
				}
			}
		}

	}

	/**
	 * Spawns into effect pool 4 with the group added to effectTypeBase. When the pool is full,
	 * group 8 still spawns by taking over the last slot; other groups get null. The frame starts
	 * at the strip's last one.
	 */
	private Sprite spawnEffect(final int group, final int x, final int y, final int vx, final int vy) {
		if (group == 8 && this.poolCounts[4] == 40) {
			--this.poolCounts[4];
		}

		if (this.poolCounts[4] < 40) {
			Sprite effect;
			(effect = this.actorGroups[4][this.poolCounts[4]]).init(effectTypeBase + group, x, y, vx, vy, 0);
			effect.reset();
			effect.frame = effect.frames.length - 1;
			++this.poolCounts[4];
			return effect;
		} else {
			return null;
		}
	}

	/**
	 * Spawns an effect at the owner's centre moving with its velocity.
	 */
	private Sprite spawnAt(final int group, final Sprite owner) {
		return this.spawnEffect(group, owner.centerX(), owner.centerY(), owner.vx, owner.vy);
	}

	/**
	 * Adds a pickup to pool 5; when eight are live the request is dropped.
	 */
	private void spawnPickup(final int group, final int x, final int y, final int vx, final int vy) {
		if (this.poolCounts[5] < 8) {
			this.actorGroups[5][this.poolCounts[5]].init(group + pickupTypeBase, x, y, vx, vy, 0);
			++this.poolCounts[5];
		}
	}

	private void updatePlayer() {
		// Life at or below -10000 marks game over. gameOverTimer counts down from the 24 set below,
		// which gives 24 frames before the state switch.
		if (this.player.health <= -10000) {
			// Count the game-over delay down.
			this.gameOverTimer--;
			if (this.gameOverTimer <= 0) {
				// Go to Game Over with a fade.
				this.state = 16;
				this.setFadeIn();
				this.startTransition(12);
			}
		} else {
			if (this.dying) {
				this.animTick++;
				// The falling player moves 10 pixels per tick; once off screen a life is spent or
				// the game ends.
				this.player.y += 10;
				if (this.player.isOffScreen()) {
					if (this.extraLives > 1) {
						// The powers are lost.
						for (int j = 0; j < powerUps.length; j++) {
							this.powerUps[j] = false;
						}
						// Alive again.
						this.dying = false;
						this.extraLives--;
						// Respawn: 80 ticks of invincibility at x 64, y 130 with health 1, and
						// every enemy bullet is cleared.
						this.cooldown = 80;
						this.player.moveTo(64, 130);
						this.player.health = 1;
						this.poolCounts[2] = 0;

						if (this.state == 12) {
							// In a boss fight the boss takes 3 damage for each live part.
							for (int j = this.poolCounts[7] - 1; j >= 0; j--) {
								if (this.actorGroups[7][j].health > 0) {
									this.damageBoss(3);
								}
							}
						} else {
							// Every enemy loses 1 health.
							for (int j = this.poolCounts[1] - 1; j >= 0; j--) {
								this.actorGroups[1][j].health--;
							}
						}
					} else {
						// Out of lives: move the player off screen and mark it out.
						this.player.x = -100;
						this.dying = false;
						this.player.health = -10000;
						this.controlEnabled = false;
						this.gameOverTimer = 24;
					}
				}
			} else {
				if (this.state == 12 && this.attackTimer <= 0 && this.cooldown <= 0 && this.currentPhase < 5) {
					// Touching a boss part.
					for (int j = this.poolCounts[7] - 1; j >= 0; j--) {
						Sprite boss = this.actorGroups[7][j];
						if (boss.health > 0 && this.player.collidesWith(boss)) {
							this.player.health = 0;
							break; // one hit is enough
						}
					}
				}

				if (this.cooldown > 0) {
					this.cooldown--;
					if (this.cooldown == 0) {
						this.blinkOn = true;
					}
				}

				if (this.cooldown > 0) {
					// Blink while invincible.
					if ((this.cooldown & 1) == 1) {
						this.blinkOn = true;
					} else {
						this.blinkOn = false;
					}
				}

				if (this.player.health <= 0) {
					// Each stored shieldCount absorbs one lethal hit and restores life 1 with 80
					// frames of cooldown.
					if (this.shieldCount > 0) {
						this.shieldCount--;
						this.cooldown = 80;
						this.player.health = 1;
					} else {
						this.dying = true;
						this.playerGrabbed = false;
						this.grabTimer = 0;
						this.charging = false;
						this.companionDropped = false;
						this.player.health = 1;
						this.attackTimer = 0;
					}
				}

				// Frame 0 is the still pose; the sideways movement below overrides it while a key
				// is held.
				this.player.frame = 0;
				if (this.controlEnabled) {
					switch (this.keyCode) {
						// -6 pauses play: map data and boss images are freed and the menu art
						// loaded, and resuming from the pause menu reloads them.
						case -6:
							if (this.state != 22) {
								this.advanceLoading(0, true);
								this.stopMusic();
								this.menuIndex = 0;
								this.truncateEffects(0);
								this.screenTicks = 0;
								this.collectGarbage();
								this.freeMapData();
								this.advanceLoading(20, true);
								this.pushState(7);
								this.nextState = 7;
								this.advanceLoading(40, true);
								if (this.state == 12) {
									this.freeBossImages();
								}

								this.loadImageSet(3);
								this.advanceLoading(100, true);
							}
							break;
						case KEY_POUND:
							// # jumps to the right edge and * to the left edge, each needing the
							// teleport power-up and costing 20 ticks of cooldown.
							if (this.powerUps[2] && this.cooldown == 0) {
								this.player.x = SCREEN_WIDTH - this.player.width;
								this.cooldown = 20;
							}
							break;
						case KEY_STAR:
							if (this.powerUps[2] && this.cooldown == 0) {
								this.player.x = 0;
								this.cooldown = 20;
							}
							break;
						case KEY_NUM5:
							// Spends powerSelection points of powerLevel. powerSelection - 1 selects the
							// attack duration. For example, level 3 and index 2 give phase 1,
							// level 1, index 1 and attackTimer 110.
							if (this.extraLives > 0 && this.powerSelection > 0 && this.powerSelection <= this.powerLevel && this.attackTimer <= 0) {
								this.attackKind = this.powerSelection - 1;
								this.powerLevel -= this.powerSelection;
								this.powerSelection = Math.max(this.powerLevel, 1);
								this.attackTimer = this.attackTimes[this.attackKind];
								if (this.charging) {
									this.charging = false;
									this.companionDropped = false;
								}

								this.playerGrabbed = false;
							}
							break;
						case KEY_NUM7:
							// Index wraps within 1 to max(powerLevel, 1).
							--this.powerSelection;
							if (this.powerSelection < 1) {
								this.powerSelection = Math.max(this.powerLevel, 1);
							}
							break;
						case KEY_NUM9:
							++this.powerSelection;
							if (this.powerSelection > this.powerLevel) {
								this.powerSelection = 1;
							}
					}

					if (this.keyStates[0]) {
						// Bounds are checked before moving, so a step can go up to 5 px past them.
						// Speed is 6 px, halved to 3 while playerGrabbed is set.
						if (this.player.y > 6) {
							this.player.y -= 6;
							if (this.playerGrabbed) {
								this.player.y += 3;
							}
						}
					} else if (this.keyStates[1]) {
						// Bottom edge.
						if (this.player.y + this.player.height < 155) {
							this.player.y += 6;
							if (this.playerGrabbed) {
								this.player.y -= 3;
							}
						}
					}

					if (this.keyStates[2]) {
						if (this.player.x > 6) {
							this.player.x -= 6;
							if (this.playerGrabbed) {
								this.player.x += 3;
							}
						}

						// Walking frame.
						if (++this.moveHoldTime > 4) {
							this.player.frame = 2;
						} else {
							this.player.frame = 1;
						}

						this.player.transform = 1;
					} else if (this.keyStates[3]) {
						if (this.player.x + this.player.width < 123) {
							this.player.x += 6;
							if (this.playerGrabbed) {
								this.player.x -= 3;
							}
						}

						// Walking frame.
						if (++this.moveHoldTime > 4) {
							this.player.frame = 2;
						} else {
							this.player.frame = 1;
						}

						this.player.transform = 0;
					}

					// Auto fire runs on even frames, except in the boss exit phase 8, while
					// charging or in the bonus room.
					if (this.state != 12 || this.currentPhase != 8) {
						if ((this.frameCounter & 1) == 0) {
							if (!this.charging) {
								if (this.state != 22) {
									// Type 0 fires homing missiles: at level 2 two from the
									// player's edges every fourth frame, at level 1 one from the
									// centre every fourth frame, at level 0 one every eighth.
									switch (this.weaponType) {
										case 0:
											if ((this.frameCounter & 3) != 0) {
												break;
											}

											Sprite target;
											if (this.weaponLevel == 2) {
												target = this.findNearestTarget(this.player);
												this.spawnHomingMissile(1, this.player.x, this.player.y, 0, -8);
												this.lockedTargets[this.poolCounts[8] - 1] = target;
												target = this.findNearestTarget(this.player);
												this.spawnHomingMissile(1, this.player.x + this.player.width, this.player.y, 0, -8);
												this.lockedTargets[this.poolCounts[8] - 1] = target;
											} else if (this.weaponLevel == 1 || (this.frameCounter & 7) == 0) {
												target = this.findNearestTarget(this.player);
												this.spawnHomingMissile(1, this.player.centerX(), this.player.y, 0, -8);
												this.lockedTargets[this.poolCounts[8] - 1] = target;
											}
											break;
										case 1:
											// Type 1 fires a spread every fourth frame: three
											// shots, five from level 1 and seven from level 2, the
											// side shots mirrored by transform.
											if ((this.frameCounter & 3) == 0) {
												this.spawnPlayerShot(5, this.player.centerX(), this.player.y, 0, -24);
												Sprite shot;
												(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, 6, -22)).frame = 1;
												shot.transform = 0;
												(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, -6, -22)).frame = 1;
												shot.transform = 1;
												if (this.weaponLevel > 0) {
													(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, 12, -20)).frame = 2;
													shot.transform = 0;
													(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, -12, -20)).frame = 2;
													shot.transform = 1;
													if (this.weaponLevel > 1) {
														(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, 16, -16)).frame = 3;
														shot.transform = 0;
														(shot = this.spawnPlayerShot(5, this.player.centerX(), this.player.y, -16, -16)).frame = 3;
														shot.transform = 1;
													}
												}
											}
											break;
										case 2:
											// Type 2 fires straight up at speed 28: one shot every
											// fourth frame at level 0, a pair every fourth frame
											// at level 1 and a pair on every even frame at level
											// 2.
											if (this.weaponLevel == 0) {
												if ((this.frameCounter & 3) != 0) {
													break;
												}

												this.spawnPlayerShot(4, this.player.centerX(), this.player.y, 0, -28);
											} else if (this.weaponLevel == 2 || (this.frameCounter & 3) == 0) {
												this.spawnPlayerShot(4, this.player.x, this.player.y, 0, -28);
												this.spawnPlayerShot(4, this.player.x + this.player.width, this.player.y, 0, -28);
											}
									}
								}
							}
						}
					}
				}

				if (this.charging) {
					this.auraSprite.moveTo(this.player.centerX(), this.player.y);
					this.auraSprite.animate();
				}

				this.flameSprite.moveTo(this.player.centerX(), this.player.y + this.player.height);
				this.flameSprite.animate();
				// Exhaust trail: effect 1 below the flame, shifted 0 to 3 pixels sideways at
				// random, drifting down at 6.
				spawnEffect(1, this.flameSprite.centerX() - 1 + (nextRandomByte() >> 6), this.flameSprite.centerY(), 0, 6);
			}
		}
	}

	/**
	 * Runs the released attack while attackTimer is above 0, one action per tick by attackKind,
	 * then decrements the timer.
	 */
	private void updateAttack() {
		if (this.attackTimer > 0) {
			switch (this.attackKind) {
				case 0:
					// Kind 0 fires a straight shot on every timer value with remainder 1 by 4, one
					// tick in four.
					if ((this.attackTimer & 3) == 1) {
						this.spawnPlayerShot(0, this.player.centerX(), this.player.y, 0, -12);
					}
					break;
				case 1:
					// Kind 1 launches effect 5 every eighth tick.
					if ((this.attackTimer & 7) == 1) {
						this.spawnEffect(5, this.player.centerX(), this.player.y, 0, -10);
					}
					break;
				case 2:
					// Fires once, on the first frame, because attackTimer starts at exactly
					// attackTimes[2].
					if (this.attackTimer == this.attackTimes[2]) {
						this.spawnAt(3, this.player);
					} else if (this.attackTimer == 1 && ++this.shieldCount > 2) {
						this.shieldCount = 2;
					}
					break;
				case 3:
					// Kind 3 clears every enemy bullet each tick, takes 1 health from every enemy
					// in pools 1 and 9 except type enemyTypeBase + 29, and in a boss fight hits
					// the boss for 2 once per tick.
					this.poolCounts[2] = 0;

					int i;
					for (i = 0; i < this.poolCounts[1]; ++i) {
						this.actorGroups[1][i].health -= 1;
					}

					for (i = 0; i < this.poolCounts[9]; ++i) {
						if (this.actorGroups[9][i].type != enemyTypeBase + 29) {
							this.actorGroups[9][i].health -= 1;
						}
					}

					if (this.state == 12) {
						for (i = 0; i < this.poolCounts[7]; ++i) {
							if (this.actorGroups[7][i].health > 0) {
								this.damageBoss(2);
								break;
							}
						}
					}

					// An effect at a random place.
					if (this.poolCounts[4] < 40) {
						// spread 0 to 3 sets the speed, vx -5 to -8 and vy 5 to 8. Half the time
						// the effect starts on the top edge at a random x, otherwise on the right
						// edge at a random y.
						int spread = nextRandomByte() & 3;
						int x;
						int y;
						if ((x = nextRandomByte()) < 128) {
							y = 0;
						} else {
							x = 128;
							y = nextRandomByte() % 160;
						}

						this.spawnEffect(9 + (nextRandomByte() & 1), x, y, -5 - spread, 5 + spread);
					}
			}

			--this.attackTimer;
		} else {
			if (this.companionDropped) {
				this.companionDropped = false;
			}

		}
	}

	/**
	 * Pool 2 holds bullets that hurt the player, each with health 1. The hitbox keeps the middle
	 * three quarters: a 16 by 8 frame gives offset 2, 1 and size 12 by 6. Var 4 = 0 makes
	 * checkCollisions move it with its plain velocity.
	 */
	private final Sprite spawnShot(final int spriteType, final int x, final int y, final int dx, final int dy) {
		if (this.poolCounts[2] < 64) {
			Sprite newShot;
			(newShot = this.actorGroups[2][this.poolCounts[2]]).init(shotTypeBase + spriteType, x, y, dx, dy, 1);
			final short width = frameWidths[shotTypeBase + spriteType];
			final short height = frameHeights[shotTypeBase + spriteType];
			newShot.setHitbox(width >> 3, height >> 3, width - (width >> 2), height
					- (height >> 2));
			this.poolCounts[2]++;
			newShot.setVar(4, 0);
			return newShot;
		} else {
			return null;
		}
	}

	/**
	 * Var 4 = 1 makes checkCollisions move it with moveScripted, using heading (var 0), speed (var
	 * 1), origin (vars 2, 3) and age (var 5). Speed mode (var 6) 1 drops the speed to 3 and 2
	 * raises it to 10 once the bullet is 10 ticks old, restarting from its current point.
	 */
	private final Sprite spawnBullet(final int spriteType, final int x, final int y, final int heading,
									 final int speed, final int speedMode) {
		if (this.poolCounts[2] < 64) {
			Sprite newBullet;
			(newBullet = this.actorGroups[2][this.poolCounts[2]]).init(shotTypeBase + spriteType, x, y, 0, 0,
					1);
			final short width = frameWidths[shotTypeBase + spriteType];
			final short height = frameHeights[shotTypeBase + spriteType];
			newBullet.setHitbox(width >> 3, height >> 3, width - (width >> 2), height
					- (height >> 2));
			newBullet.setVar(4, 1);
			newBullet.setVar(2, x);
			newBullet.setVar(3, y);
			newBullet.setVar(0, heading);
			newBullet.setVar(1, speed);
			newBullet.setVar(5, 0);
			newBullet.setVar(6, speedMode);
			this.poolCounts[2]++;
			return newBullet;
		} else {
			return null;
		}
	}

	/**
	 * Beams skip init and keep the slot's previous type; only position, velocity and vars are set.
	 * Var 0 is the direction 0, 4, 8 or 12, var 1 the lifetime, var 5 the age starting at 0 and
	 * var 6 the damageTable size index.
	 */
	private void spawnBeam(final int x, final int y, final int vx, final int vy, final int direction,
							   final int lifetime, final int sizeIndex) {
		if (this.poolCounts[10] < 10) {
			Sprite particle;
			(particle = this.actorGroups[10][this.poolCounts[10]]).vx = vx;
			particle.vy = vy;
			particle.x = x;
			particle.y = y;
			particle.setVar(0, direction);
			particle.setVar(1, lifetime);
			particle.setVar(5, 0);
			particle.setVar(6, sizeIndex);
			++this.poolCounts[10];
		}
	}

	/**
	 * Pool 6 shots hurt the player like bullets but can be shot down: player shots and attack
	 * effects subtract from their health, and updateDestructibleShots removes them at 0.
	 */
	private final Sprite spawnDestructibleShot(final int spriteType, final int x, final int y, final int vx,
									final int vy) {
		if (this.poolCounts[6] < 24) {
			Sprite newTrail;
			(newTrail = this.actorGroups[6][this.poolCounts[6]]).init(shotTypeBase + spriteType, x, y,
					vx, vy, 1);
			final short width = frameWidths[shotTypeBase + spriteType];
			final short height = frameHeights[shotTypeBase + spriteType];
			newTrail.setHitbox(width >> 3, height >> 3, width - (width >> 2),
					height - (height >> 2));
			++this.poolCounts[6];
			return newTrail;
		} else {
			return null;
		}
	}

	/**
	 * Picks the nearest on-screen sprite in pool 1, then lets pool 9 replace it only when strictly
	 * closer; type enemyTypeBase + 29 is never chosen. targetedFlags is indexed by the slot in
	 * whichever pool won.
	 */
	private Sprite findNearestTarget(final Sprite from) {
		int bestDistance = 0xFFFF;
		int bestIndex = 15;
		Sprite best = null;

		int i;
		Sprite candidate;
		int distance;
		for (i = this.poolCounts[1] - 1; i >= 0; --i) {
			if (!(candidate = this.actorGroups[1][i]).isOffScreen() && (distance = from.distanceTo(candidate)) < bestDistance) {
				bestDistance = distance;
				best = candidate;
				bestIndex = i;
			}
		}

		for (i = this.poolCounts[9] - 1; i >= 0; --i) {
			if ((candidate = this.actorGroups[9][i]).type != enemyTypeBase + 29
					&& !candidate.isOffScreen() && (distance = from.distanceTo(candidate)) < bestDistance) {
				bestDistance = distance;
				best = candidate;
				bestIndex = i;
			}
		}

		// With no target, the player itself is the target.
		if (best == null) {
			// Falls back to the player, and no targetedFlags entry is set.
			best = this.player;
		} else {
			this.targetedFlags[bestIndex] = true;
		}

		return best;
	}

	/**
	 * Missiles in pool 8 carry their damage as health from shotDamage, doubled by powerUps[1]
	 * after prepare. The caller stores the target in lockedTargets at the new last slot.
	 */
	private final Sprite spawnHomingMissile(final int spriteType, final int x, final int y, final int vx, int vy) {
		if (this.poolCounts[8] < 18) {
			Sprite newItem;
			(newItem = this.actorGroups[8][this.poolCounts[8]]).init(shotTypeBase + spriteType, x, y, vx, vy, this.shotDamage[spriteType]);
			final short width = frameWidths[shotTypeBase + spriteType];
			final short height = frameHeights[shotTypeBase + spriteType];
			newItem.setHitbox(width >> 3, height >> 3, width - (width >> 2), height - (height >> 2));
			newItem.prepare();
			if (this.powerUps[1]) {
				newItem.health <<= 1;
			}

			++this.poolCounts[8];
			return newItem;
		} else {
			return null;
		}
	}

    private void updateHomingMissiles() {
        // Homing missiles: they damage what they hit and steer toward a locked target.
        for (int i = poolCounts[8] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[8][i];
            // A trail effect 11 spawns at every missile each tick.
            spawnEffect(11, sprite.centerX(), sprite.centerY(), 0, 0);
            sprite.animate();
            if (sprite.isOffScreen()) {
                removeSprite(8, i);
                continue;
            }

            // A missile touching several targets in one tick subtracts its health from the first
            // only, since its health is already 0 for the rest.
            if (poolCounts[1] > 0) {
                for (int j = 0; j < poolCounts[1]; j++) {
                    Sprite target = actorGroups[1][j];
                    if (sprite.collidesWith(target) && target.health > 0) {
                        target.health -= sprite.health;
                        sprite.health = 0;
                    }
                }
            }
            if (poolCounts[9] > 0) {
                for (int j = 0; j < poolCounts[9]; j++) {
                    Sprite target = actorGroups[9][j];
                    if (target.type != enemyTypeBase + 29 && sprite.collidesWith(target) && target.health > 0) {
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
            // Retargeting happens every fourth frame and only while pool 1 has sprites; a player
            // result keeps the old lock.
            if (((frameCounter & 3) == 0) && poolCounts[1] > 0 && (updateTarget = findNearestTarget(sprite)) != player) {
                lockedTargets[i] = updateTarget;
            }

            Sprite locked = lockedTargets[i];
            // On even frames the missile turns one of its direction steps toward the lock and is
            // set to speed 10.
            if (((frameCounter & 1) == 0) && locked != player) {
                int desired = sprite.directionTo(locked);
                if (desired != sprite.direction) {
                    // Turn one step toward the target, the other way round when it is more than 8 steps off.
                    if (Math.abs(sprite.direction - desired) <= 8) {
                        sprite.direction = sprite.direction < desired ? sprite.direction + 1 : sprite.direction - 1;
                        sprite.setDirection(sprite.direction, 10);
                    } else {
                        sprite.direction = sprite.direction < desired ? sprite.direction - 1 : sprite.direction + 1;
                        sprite.setDirection(sprite.direction, 10);
                    }
                }
            }

            // In state 12 missiles go for the nearest living sprite of group 7.
            if (state != 12) {
                continue;
            }

            int bestDistance = 65535;
            Sprite bestTarget = null;
            for (int k = poolCounts[7] - 1; k >= 0; k--) {
                Sprite target;
                if ((target = actorGroups[7][k]).isOffScreen() || target.health <= 0) {
                    continue;
                }

                int distance = sprite.distanceTo(target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestTarget = target;
                }
            }

            if (bestTarget == null) {
                bestTarget = player;
            }
            lockedTargets[i] = bestTarget;
            if (bestTarget != player && sprite.collidesWith(bestTarget) && bestTarget.health != 0) {
                damageBoss(2);
                spawnEffect(0, sprite.centerX(), sprite.centerY(), bestTarget.vx, bestTarget.vy);
                removeSprite(8, i);
            }
        }
    }

    private final Sprite spawnTargeted(int spriteType, int x, int y, int speed) {
        // Spawns a shot aimed at the player.
        Sprite sprite;
        if ((sprite = spawnShot(spriteType, x, y, 0, 0)) != null) {
            // The speed is the caller's value plus gameDifficulty. Nothing is aimed when spawnShot
            // returns null.
            sprite.aimAt(this.player, speed + this.gameDifficulty);
        }
        return sprite;
    }

    private final Sprite spawnPlayerShot(int spriteType, int x, int y, int vx, int vy) {
        // Takes the next free slot of pool 3, or returns null when it is full.
        if (poolCounts[3] < 20) {
            Sprite sprite = actorGroups[3][poolCounts[3]];
            sprite.init(shotTypeBase + spriteType, x, y, vx, vy, this.shotDamage[spriteType]);
            poolCounts[3]++;
            if (this.powerUps[1]) {
                sprite.health <<= 1;
            }
            return sprite;
        }
        return null;
    }

    private final Sprite spawnEnemy(int enemyType, int health, int x, int y, int heading, int speed) {
        // Takes the next free slot of pool 1; the velocity comes from the direction
        // table scaled by speed.
        if (poolCounts[1] < 15) {
            Sprite sprite;
            (sprite = actorGroups[1][poolCounts[1]]).init(enemyType + enemyTypeBase, x, y, this.directionTable[heading * 2] * speed >> 4, this.directionTable[heading * 2 + 1] * speed >> 4, health);
            sprite.direction = sprite.velocityDirection();
            poolCounts[1]++;
            return sprite;
        }
        return null;
    }

    private final Sprite spawnLargeEnemy(int enemyType, int health, int x, int y, int heading, int speed) {
        // Same as spawnEnemy, for pool 9.
        if (poolCounts[9] < 6) {
            Sprite sprite;
            (sprite = actorGroups[9][poolCounts[9]]).init(enemyType + enemyTypeBase, x, y, this.directionTable[heading * 2] * speed >> 4, this.directionTable[heading * 2 + 1] * speed >> 4, health);
            sprite.direction = sprite.velocityDirection();
            poolCounts[9]++;
            return sprite;
        }
        return null;
    }

    private static void initPart(int partType, int x, int y, Sprite part) {
        // Resets a resting sprite with 100 health at the given position.
        part.init(partType + enemyTypeBase, x, y, 0, 0, 100);
        part.direction = part.velocityDirection();
    }

    /**
     * Ages effect pool 4 from last to first. Most effects use health as a lifetime and are removed
     * at 0; some types follow the player or hit enemies through resolveCollisions instead.
     */
    private void updateEffectSprites() {
        for (int i = poolCounts[4] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[4][i];
            if (this.playerGrabbed && sprite.type == effectTypeBase + 4) {
                // Stays on the player while the boss is active.
                activateUnit(4, sprite);
                sprite.moveTo(this.player.centerX(), this.player.centerY());
            } else if (sprite.type == effectTypeBase + 5) {
                sprite.move();
                sprite.animate();
                if (sprite.isOffScreen()) {
                    removeSprite(4, i);
                } else if ((frameCounter & 3) == 0) {
                    resolveCollisions(sprite);
                }
            } else {
                // Type 1, the exhaust trail, damages whatever it touches each tick and still ages
                // below.
                if (sprite.type == effectTypeBase + 1) {
                    resolveCollisions(sprite);
                } else {
                    // These two types only fly on while x > -50.
                    if (sprite.type >= effectTypeBase + 9 && sprite.type < effectTypeBase + 9 + 2 && sprite.x > -50) {
                        sprite.move();
                        sprite.animate();
                        continue;
                    }
                    // While attackTimer runs, type 3 sticks to the player and its lifetime is not
                    // counted. Afterwards it ages like the rest.
                    if (sprite.type == effectTypeBase + 3 && this.attackTimer > 0) {
                        sprite.animate();
                        sprite.moveTo(this.player.centerX(), this.player.centerY());
                        resolveCollisions(sprite);
                        continue;
                    }
                }
                // Health counts down as a lifetime here.
                if (sprite.health <= 0) {
                    // Type 8 bursts into four type 1 pickups, one at each edge midpoint, all
                    // moving with it.
                    if (sprite.type == effectTypeBase + 8) {
                        spawnPickup(1, sprite.x, sprite.centerY(), sprite.vx, sprite.vy);
                        spawnPickup(1, sprite.x + sprite.width, sprite.centerY(), sprite.vx, sprite.vy);
                        spawnPickup(1, sprite.centerX(), sprite.y, sprite.vx, sprite.vy);
                        spawnPickup(1, sprite.centerX(), sprite.y + sprite.height, sprite.vx, sprite.vy);
                    } else if (sprite.type == effectTypeBase + 3 + 1) {
                        spawnAt(3, this.player);
                    }
                    removeSprite(4, i);
                    continue;
                }

                sprite.health--;
                sprite.move();
                sprite.animate();
            }
        }
    }

    private void updatePickups() {
        for (int i = poolCounts[5] - 1; i >= 0; i--) {
            Sprite sprite = actorGroups[5][i];
            // Type is relative to pickupTypeBase. Types 0 and 1 have their own behaviour, and
            // other values only bounce and move.
            int type = sprite.type - pickupTypeBase;
            if (sprite.isOffScreen()) {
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

            // Charging turns type 0 pickups straight into effect 8 and pulls type 1 pickups toward
            // the player at speed 9 to 12.
            if (this.charging) {
                switch (type) {
                    case 0:
                        spawnAt(8, sprite);
                        removeSprite(5, i);
                        continue;
                    case 1:
                        sprite.aimAt(player, 9 + (nextRandomByte() >> 6));
                        break;
                }
            }

            if (sprite.intersects(this.player.x, this.player.y, this.player.width, this.player.height)) {
                // Collecting is worth 200 plus the difficulty bonus; type 0 becomes effect 8 and
                // type 1 adds 2 to the charge bar.
                addScore(200);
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
                // Type 1 pickups leave a sparkle effect 7 each tick.
                spawnEffect(7, sprite.centerX(), sprite.centerY(), 0, 0);
            }
            sprite.move();
            sprite.animate();
        }
    }

    /**
     * Flyer logic: var 0 picks the path, var 2 is the age that updateEnemies increments, and the
     * frame follows the direction every tick.
     */
    private void updateFlyer(Sprite enemy) {
        int instruction = enemy.getVar(0);
        int age = enemy.getVar(2);
        enemy.move();

        // The frame follows the direction; where the type allows it, a sprite already
        // in the second half of its frame strip stays there.
        if (flashStrips[enemy.type] && enemy.frame >= enemy.frames.length >> 1) {
            // Direction 3 reads frameTable[6] = 1, so the frame is 2 or 3 by age parity, plus half
            // the strip length while flashing.
            enemy.frame = (this.frameTable[enemy.direction << 1] << 1) + (age & 1) + (enemy.frames.length >> 1);
        } else {
            enemy.frame = (this.frameTable[enemy.direction << 1] << 1) + (age & 1);
        }
        enemy.transform = this.frameTable[(enemy.direction << 1) + 1];


        switch (instruction) {
            case 1:
                // Stops at y 30..35 and then turns toward direction 8.
                if (enemy.y >= 30 && enemy.y <= 35 && (enemy.vx != 0 || enemy.vy != 0)) {
                    enemy.vy = 0;
                    enemy.vx = 0;
                } else if (enemy.y >= 30 && enemy.y <= 35 && enemy.direction != 8) {
                    if (enemy.direction > 8) {
                        if (--enemy.direction == 8) {
                            enemy.setDirection(8, 4);
                        }
                    } else if (++enemy.direction == 8) {
                        enemy.setDirection(8, 4);
                    }
                }

                break;
            case 2:
                // Turns toward direction 8 after step 22 and stops at step 35.
                if (age == 35) {
                    enemy.vy = 0;
                    enemy.vx = 0;
                } else if (age > 22) {
                    if (enemy.direction != 8) {
                        if (enemy.direction > 8) {
                            if (--enemy.direction == 8) {
                                enemy.setDirection(8, 4);
                            }
                        } else if (++enemy.direction == 8) {
                            enemy.setDirection(8, 4);
                        }
                    } else {
                        enemy.setDirection(8, 4);
                    }
                }
                break;
            case 3:
                // Instruction 3 turns one direction step clockwise on even ages once the flyer is
                // at y 80 or below the screen middle or past direction 12, wrapping 15 to 0.
                if (enemy.y < 80 && enemy.direction <= 12 || (age & 1) != 0) {
                    break;
                }
                enemy.direction++;
                if (enemy.direction > 15) {
                    enemy.direction = 0;
                }
                enemy.setDirection(enemy.direction, 4);

                break;
            case 4:
                // Instruction 4 turns the other way under the same timing and stops at direction
                // 0.
                if (enemy.y < 80 && enemy.direction >= 4 || (age & 1) != 0 || enemy.direction == 0) {
                    break;
                }
                enemy.direction--;
                enemy.setDirection(enemy.direction, 4);
                break;
        }
        // Now and then fires a shot at the player.
        if ((age & 31) == 5 && nextRandomByte() < 80) {
            spawnTargeted(2, enemy.centerX(), enemy.centerY(), 5);
        }
    }

    private void updateLurker(Sprite enemy, int slot) {
        // State 0 sinks and now and then moves on to 1; 1 leads to 2, which repeats
        // until it moves on to 4, which leads back to 0. State 3 holds still.
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group9Parts[slot];
        switch (instruction) {
            case 0:
                switch (enemy.getVar(1)) {

                    case 0:
                        if ((frameCounter & 1) == 0) {
                            // On even frames it sinks 5 pixels, or with an 11-in-256 chance begins
                            // rising in sub-state 1.
                            if (nextRandomByte() < 245) {
                                enemy.y += 5;
                            } else {
                                enemy.setVar(1, 1);
                                enemy.setVar(3, 0);
                            }
                        }
                        // Subtracting scrollSpeedY, which is 0 or negative, keeps the lurker fixed
                        // to the scrolling map.
                        enemy.y -= this.scrollSpeedY;
                        positionParts(frameData[0][animFrames[enemy.getVar(3)]], slot, enemy.x, enemy.y);
                        if ((frameCounter & 1) == 0) {
                            sprites[2].frame = this.leftWingPoses[enemy.getVar(3) << 1];
                            sprites[2].transform = this.leftWingPoses[(enemy.getVar(3) << 1) + 1];
                            enemy.incVar(3);
                            if (enemy.getVar(3) >= this.animFrames.length) {
                                enemy.setVar(3, 0);
                                return;
                            }

                            return;
                        }

                        return;

                    case 1:
                        enemy.y -= this.scrollSpeedY;
                        if ((frameCounter & 1) == 0) {
                            enemy.y += this.leftSwayOffsets[enemy.getVar(3)];
                        }
                        positionParts(frameData[1][enemy.getVar(3)], slot, enemy.x, enemy.y);
                        if ((frameCounter & 1) == 0) {
                            sprites[2].frame = this.leftWingPoses[enemy.getVar(3) << 1];
                            sprites[2].transform = this.leftWingPoses[(enemy.getVar(3) << 1) + 1];
                            enemy.incVar(3);
                            // After four rise steps the wing part hides and the two strike parts
                            // appear.
                            if (enemy.getVar(3) >= 4) {
                                enemy.setVar(3, 0);
                                enemy.setVar(1, 2);
                                sprites[2].health = -1;
                                sprites[6].health = sprites[7].health = 100;
                                return;
                            }

                            return;
                        }

                        return;

                    case 2:
                        enemy.y -= this.scrollSpeedY;
                        positionParts(frameData[2][enemy.getVar(3)], slot, enemy.x, enemy.y);
                        sprites[6].frame = this.leftStrikePoses[enemy.getVar(3) << 1];
                        sprites[7].transform = this.leftStrikePoses[(enemy.getVar(3) << 1) + 1];
                        enemy.incVar(3);
                        // After four strike steps it repeats with a 192-in-256 chance, or moves to
                        // the return in sub-state 4; either way the wing part shows again and the
                        // strike parts hide.
                        if (enemy.getVar(3) >= 4) {
                            enemy.setVar(3, 0);
                            if (nextRandomByte() < 64) {
                                enemy.setVar(1, 4);
                            }
                            sprites[2].health = 100;
                            sprites[6].health = sprites[7].health = -1;
                        }
                        // Touching part 7 kills the player.
                        if (sprites[7].collidesWith(player)) {
                            player.health = 0;
                            return;
                        }

                        return;

                    case 3:
                        return;

                    case 4:
                        enemy.y -= this.scrollSpeedY;
                        if ((frameCounter & 1) == 0) {
                            // The return plays the rise steps backwards by reading index 3 - step.
                            enemy.y += this.leftSwayOffsets[3 - enemy.getVar(3)];
                        }
                        positionParts(frameData[1][3 - enemy.getVar(3)], slot, enemy.x, enemy.y);
                        if ((frameCounter & 1) == 0) {
                            sprites[2].frame = this.leftWingPoses[3 - enemy.getVar(3) << 1];
                            sprites[2].transform = this.leftWingPoses[(3 - enemy.getVar(3) << 1) + 1];
                            enemy.incVar(3);
                            if (enemy.getVar(3) >= 4) {
                                enemy.setVar(3, 0);
                                enemy.setVar(1, 0);
                            }
                        }

                        return;
                }
        }
    }

    private void positionParts(int[] offsets, int slot, int x, int y) {
        // Places each part at its x/y offset from the given point.
        Sprite[] sprites = this.group9Parts[slot];
        // The part count comes from kindPartTypes[0].length. offsets needs two entries per part,
        // and the row needs at least that many sprites.
        for (int i = 0; i < this.kindPartTypes[0].length; i++) {
            sprites[i].x = x + offsets[i << 1];
            sprites[i].y = y + offsets[(i << 1) + 1];
        }
    }

    private void updateDiver(Sprite enemy, int slot) {
        // State 0 descends to y 110, state 1 pauses, state 2 climbs back to y 20
        // while firing.
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group1Parts[slot];
        int step = enemy.getVar(3);
        switch (instruction) {
            case 0:
                switch (enemy.getVar(1)) {

                    case 0:
                        enemy.move();
                        positionDiverParts(this.animGroups[0][this.animFrames[step]], slot, enemy.x, enemy.y);
                        if ((frameCounter & 1) == 0) {
                            // Even frames advance the flap step; the body and both side parts
                            // share the pose, with part 1 mirrored.
                            int pose = enemy.frame = this.animFrames[step];
                            sprites[0].frame = pose;
                            sprites[1].frame = pose;
                            sprites[1].transform = 1;
                            enemy.incVar(3);
                            if (enemy.getVar(3) >= this.animFrames.length) {
                                enemy.setVar(3, 0);
                            }
                        }
                        // Passing y 110 stops the dive for a pause.
                        if (enemy.y > 110) {
                            enemy.setVar(1, 1);
                            enemy.setVar(3, 0);
                            enemy.vy = 0;
                        }

                        return;


                    case 1:
                        enemy.move();
                        positionDiverParts(this.animGroups[1][0], slot, enemy.x, enemy.y);
                        enemy.frame = 3;
                        sprites[0].frame = 3;
                        sprites[1].frame = 3;
                        sprites[1].transform = 1;
                        enemy.incVar(3);
                        // Two increments after the pause starts, the climb begins at vy -5.
                        if (enemy.getVar(3) > 1) {
                            enemy.setVar(3, 0);
                            enemy.setVar(1, 2);
                            enemy.vy = -5;
                        }

                        return;

                    case 2:
                        enemy.x += enemy.vx;
                        if (step == 2) {
                            // x and y are stepped by hand so y can be scaled. With vy -5, step 2
                            // climbs 10 per frame and may fire spreads with values 4, 8 and 12.
                            // Other steps climb -5 >> 1 = -3, since the shift rounds down.
                            enemy.y += (enemy.vy << 1);
                            if (nextRandomByte() < 100) {
                                for (int heading = 4; heading <= 12; heading += 4) {
                                    spawnBullet(2, enemy.centerX(), enemy.y + enemy.height, heading, 6, 0);
                                }
                            }
                        } else {
                            enemy.y += enemy.vy >> 1;
                        }
                        positionDiverParts(this.animGroups[2][this.animFrames[step]], slot, enemy.x, enemy.y);
                        enemy.frame = 4 + this.animFrames[step];
                        sprites[0].frame = 4 + this.animFrames[step];
                        sprites[1].frame = 4 + this.animFrames[step];
                        sprites[1].transform = 1;
                        if ((frameCounter & 1) == 0) {
                            enemy.incVar(3);
                            if (enemy.getVar(3) >= this.animFrames.length) {
                                enemy.setVar(3, 0);
                            }

                        }
                        // Above y 20 it dives again at vy 3.
                        if (enemy.y < 20) {
                            enemy.setVar(1, 0);
                            enemy.setVar(3, 0);
                            enemy.vy = 3;
                        }

                        return;

                }
            default:
                return;
        }
    }

    private void positionDiverParts(int yOffset, int slot, int x, int y) {
        // Places the two side parts left and right of the given point.
        Sprite[] sprites;
        (sprites = this.group1Parts[slot])[0].x = x - 14;
        sprites[0].y = y + yOffset;
        sprites[1].x = x + 15;
        sprites[1].y = y + yOffset;
    }

    private void updateGrabber(Sprite enemy, int slot) {
        // State 0 plays six opening steps; state 1 chases the player, and catching
        // it starts the boss.
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group9Parts[slot];
        int step = enemy.getVar(3);
        switch (instruction) {
            case 0:
                switch (enemy.getVar(1)) {

                    case 0:
                        enemy.y -= scrollSpeedY;
                        sprites[0].y -= scrollSpeedY;
                        // Step 3 moves the body 10 pixels left of part 0 and step 5 hides part 0;
                        // the body plays frames 0 to 2 from step 3 and the part frames 0 to 4
                        // until step 4.
                        if (step == 3) {
                            enemy.x = sprites[0].x - 10;
                        } else if (step == 5) {
                            sprites[0].health = -1;
                        }
                        if (step >= 3) {
                            enemy.frame = step - 3;
                        }
                        if (step <= 4) {
                            sprites[0].frame = step;
                        }
                        enemy.incVar(3);
                        if (enemy.getVar(3) >= 6) {
                            enemy.setVar(1, 1);
                            enemy.setVar(3, 1);
                        }

                        return;


                    case 1:
                        // Homes on the player at speed 2 while frames 2 to 5 cycle.
                        enemy.aimAt(player, 2);
                        enemy.move();
                        enemy.frame = step + 2;
                        enemy.incVar(3);
                        if (enemy.getVar(3) >= 4) {
                            enemy.setVar(3, 0);
                        }
                        // The grab starts only while the player is free and cooldown has run out.
                        // removeSprite(9, slot) takes the grabber's pool 9 index.
                        if (!(this.playerGrabbed) && cooldown <= 0 && enemy.collidesWith(player)) {
                            removeSprite(9, slot);
                            spawnAt(4, player);
                            this.playerGrabbed = true;
                            this.grabTimer = 100;
                        }

                        return;

                }
        }
        return;

    }

    private void updateTurret(Sprite enemy, int slot) {
        // State 0 sinks slowly; state 1 opens part 0, fires a spread at step 7 and
        // closes it again.
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group9Parts[slot];
        int step = enemy.getVar(3);
        switch (instruction) {
            case 0:
                switch (enemy.getVar(1)) {

                    case 0:
                        enemy.y -= scrollSpeedY;
                        sprites[0].x = enemy.x + 3;
                        sprites[0].y = enemy.y + 8;
                        // Bobs through animFrames while sinking 2 pixels every fourth frame; after
                        // 25 such steps, 100 ticks, it opens.
                        enemy.frame = animFrames[step & 3];
                        if ((frameCounter & 3) == 0) {
                            enemy.y += 2;
                            enemy.incVar(3);
                            if (enemy.getVar(3) >= 25) {
                                enemy.setVar(3, 0);
                                enemy.setVar(1, 1);
                            }
                        }

                        return;

                    case 1:
                        enemy.y -= scrollSpeedY;
                        sprites[0].y -= scrollSpeedY;
                        // Steps 0 and 1 show part 0, step 2 opens it, steps 13 and 14 close it and
                        // step 15 hides it; the cycle lasts 16 ticks.
                        if (step < 2) {
                            sprites[0].health = 100;
                        } else if (step == 2) {
                            sprites[0].frame = 1;
                        } else if (step == 7) {
                            // Four shots, taking the ringVelocities pairs at indexes 0, 4, 8 and 12.
                            int index = 0;
                            do {
                                spawnShot(2, sprites[0].x + 12, sprites[0].y + 9, this.ringVelocities[index << 1], this.ringVelocities[(index << 1) + 1]);
                                index += 4;
                            } while (index < 16);
                        } else if (step == 13 || step == 14) {
                            sprites[0].frame = 0;
                        } else if (step == 15) {
                            sprites[0].health = -1;
                        }
                        enemy.incVar(3);
                        if (enemy.getVar(3) >= 16) {
                            enemy.setVar(3, 0);
                            enemy.setVar(1, 0);
                        }

                        return;

                }
        }
    }

    private void updateSwarm(Sprite enemy, int slot) {
        // Follows the player sideways, bobs between y 10 and 80 and now and then
        // fires a ring of shots.
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group1Parts[slot];
        switch (instruction) {
            case 0:
                if (enemy.x < this.player.x - 10) {
                    enemy.vx = 1;
                } else if (enemy.x > this.player.x + 10) {
                    enemy.vx = -1;
                }
                if (enemy.y > 80) {
                    enemy.vy = -1;
                } else if (enemy.y < 10) {
                    enemy.vy = 2;
                }
                enemy.move();
                positionThreeParts(this.swarmPartOffsets, slot, enemy.x, enemy.y);
                sprites[0].animate();
                sprites[1].animate();
                sprites[1].transform = 1;
                // Part 2 is moved back by this tick's velocity, so it trails the body by one step.
                sprites[2].x -= enemy.vx;
                sprites[2].y -= enemy.vy;
                // Fires with a 5-in-256 chance per tick.
                if (nextRandomByte() < 5) {
                    // Seven shots come from pairs 1..7. The head's ring uses all 16 pairs, so
                    // ringVelocities holds at least 32 values.
                    for (int index = 1; index < 8; index++) {
                        spawnShot(2, enemy.x + 10, enemy.y + 3, this.ringVelocities[index << 1], this.ringVelocities[(index << 1) + 1]);
                    }
                }

                return;

        }
    }

    private void positionThreeParts(int[] offsets, int slot, int x, int y) {
        // Places the three parts at their x/y offsets from the given point.
        Sprite[] sprites = this.group1Parts[slot];
        for (int i = 0; i < 3; i++) {
            sprites[i].x = x + offsets[i << 1];
            sprites[i].y = y + offsets[(i << 1) + 1];
        }
    }

    private void updateRingShooter(Sprite enemy, int slot) {
        int instruction = enemy.getVar(0);
        Sprite[] sprites = this.group1Parts[slot];
        switch (instruction) {
            case 0:
                if (enemy.x < this.player.x - 10) {
                    enemy.vx = 1;
                } else if (enemy.x > this.player.x + 10) {
                    enemy.vx = -1;
                }
                if (enemy.y > 80) {
                    enemy.vy = -1;
                } else if (enemy.y < 10) {
                    enemy.vy = 2;
                }
                enemy.move();
                positionThreeParts(ringShooterOffsets, slot, enemy.x, enemy.y);
                enemy.animate();
                sprites[0].animate();
                sprites[1].animate();
                sprites[2].animate();
                sprites[1].transform = 1;
                // With a 5-in-256 chance per tick it fires all sixteen ringVelocities directions
                // from below its centre.
                if (nextRandomByte() < 5) {

                    for (int index = 0; index < 16; index++) {
                        spawnShot(2, enemy.x + 14, enemy.y + 25, this.ringVelocities[(index << 1)], this.ringVelocities[(index << 1) + 1]);
                    }
                }
                return;
        }
    }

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
				// After 40 ticks of drifting it stops to fire.
				if (self.getVar(3) >= 40) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				Sprite[] parts = this.group1Parts[idx];
				int timer = self.getVar(3);
				// On entering, each of the five parts opens (frame 1) and fires a downward beam
				// lasting 20 ticks; at tick 21 they close, and at 22 drifting resumes.
				if (timer == 0) {
					for (int i = 0; i < 5; i++) {
						parts[i].frame = 1;
						spawnBeam(parts[i].centerX(), parts[i].y + parts[i].height - 10, 0, 0, 8, 20, 0);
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
	 * Places the five formation parts at their offset pairs; offsets needs ten entries.
	 */
	private void placeGroupAt(int[] offsets, int idx, int x, int y) {
		Sprite[] parts = this.group1Parts[idx];
		for (int i = 0; i < 5; i++) {
			parts[i].x = x + offsets[i << 1];
			parts[i].y = y + offsets[(i << 1) + 1];
		}
	}

	private void updateBouncer(Sprite self) {
		int pattern = self.getVar(0);
		int timer = self.getVar(3);
		switch (pattern) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				// Vertical movement cycles frames 0 to 2 and horizontal movement frames 2 to 5,
				// forwards or backwards with the sign of the velocity.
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
				// Reverses inside x 10 to 118 - width and y 10 to 150 - height.
				if (self.x < 10 || self.x > 118 - self.width) {
					self.vx = -self.vx;
				}
				if (self.y < 10) {
					self.vy = Math.abs(self.vy);
				} else if (self.y > 150 - self.height) {
					self.vy = -Math.abs(self.vy);
				}
				self.move();
				// With an 8-in-256 chance per tick it stops and enters the firing pause.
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
					// Tick 4 fires one beam for each of the low four bits set in one random byte:
					// up, down, left, right. With none set no beam fires and var 3 jumps to 100,
					// ending the pause after this tick.
					int r = nextRandomByte();
					if ((r & 1) != 0) {
						spawnBeam(self.centerX(), self.y, 0, 0, 0, 20, 0);
					}
					if ((r & 2) != 0) {
						spawnBeam(self.centerX(), self.y + self.height, 0, 0, 8, 20, 0);
					}
					if ((r & 4) != 0) {
						spawnBeam(self.x, self.centerY(), 0, 0, 12, 20, 0);
					}
					if ((r & 8) != 0) {
						spawnBeam(self.x + self.width, self.centerY(), 0, 0, 4, 20, 0);
					} else {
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
		int pattern = self.getVar(0);
		int age = self.getVar(2);
		int timer = self.getVar(3);
		switch (pattern) {
		case 0:
			switch (self.getVar(1)) {
			case 0:
				// Var 2 is the age counter incremented by updateLargeEnemies, so age 0 is the
				// first update. The chaser appears centred on the player.
				if (age == 0) {
					self.moveTo(this.player.centerX(), this.player.centerY());
				}
				self.frame++;
				if (self.frame > 2) {
					self.frame = 0;
				}
				// Homes on the player at speed 1 for 40 ticks, then opens through frames 3 to 6
				// for 8 ticks.
				self.aimAt(this.player, 1);
				self.move();
				self.incVar(3);
				if (self.getVar(3) >= 40) {
					self.setVar(3, 0);
					self.setVar(1, 1);
				}
				break;
			case 1:
				if (timer < 8) {
					self.frame = Math.min(3 + timer, 6);
				} else if (timer == 8) {
					self.frame = 7;
					// At tick 8, touching the player starts dialogue 6.
					if (self.collidesWith(this.player)) {
						startDialogue(6);
					}
				}
				if (!this.bossActive) {
					self.incVar(3);
					if (self.getVar(3) >= 12) {
						self.setVar(3, 0);
						self.setVar(1, 2);
					}
				}
				break;
			case 2:
				self.frame = 6 - timer;
				self.incVar(3);
				if (self.getVar(3) >= 7) {
					// Health -100 makes updateLargeEnemies remove it without points or pickup.
					self.health = -100;
				}
				break;
			}
		}
	}

	/**
	 * Pattern 0 tracks the player near the top and fires down; 1 hugs the left edge at x -3 and
	 * fires right; 2 hugs the right edge at 131 - height and fires left. Each enters a short
	 * firing pause with an 8-in-256 chance per tick.
	 */
	private void updateSwooper(Sprite self) {
		int pattern = self.getVar(0);
		int age = self.getVar(2);
		int timer = self.getVar(3);
		switch (pattern) {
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
					spawnBeam(self.centerX(), self.y + self.height - 3, 0, 0, 8, 10, 0);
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
				// Var 2 is the age counter from updateEnemies. The sideways transform and the
				// zero vx are applied only on the first update.
				if (age == 0) {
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
					// The beam start uses height for the x offset and width for the y offset,
					// matching the transform set on the first tick.
					spawnBeam(self.x + self.height - 3, self.y + (self.width >> 1), 0, 0, 4, 12, 0);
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
				if (age == 0) {
					self.transform = 5;
					self.vx = 0;
				}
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
					spawnBeam(self.x + 3, self.y + (self.width >> 1), 0, 0, 12, 12, 0);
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

	/**
	 * Moves and animates only.
	 */
	private static void updateStationary(Sprite self) {
		switch (self.getVar(0)) {
		case 0:
			self.move();
			self.animate();
			break;
		}
	}

	private void updatePortal(Sprite self, int i) {
		Sprite[] children = this.group9Parts[i];
		// scrollSpeedY is subtracted from y every tick. Once this core reaches y 80, that amount
		// moves to savedScrollSpeed and scrollSpeedY becomes 0, which also stops the drift applied in
		// updateRingTurret.
		self.y -= this.scrollSpeedY;
		children[0].x = self.x + 17;
		children[0].y = self.y + 16;
		children[0].animate();
		if (self.y >= 80) {
			if (this.scrollSpeedY != 0) {
				this.savedScrollSpeed = this.scrollSpeedY;
				this.scrollSpeedY = 0;
			}
		}
		// Touching the core opens the bonus room: the core is marked for silent removal, state 22
		// is pushed, the player is put below the screen at x 64 and dialogue 0 is pushed on top.
		// Its fade later returns to state 22.
		if (children[0].collidesWith(this.player) && !this.dying) {
			self.health = -100;
			pushState(22);
			this.roomTicks = 0;
			truncateEffects(0);
			this.checkpointX = this.player.x;
			this.checkpointY = this.player.y;
			this.player.moveTo(64, SCREEN_HEIGHT + this.player.height);
			this.player.frame = 0;
			if (this.charging) {
				this.auraSprite.moveTo(this.player.centerX(), this.player.y);
				this.auraSprite.animate();
			}
			this.flameSprite.moveTo(this.player.centerX(), this.player.y + this.player.height);
			this.flameSprite.animate();
			this.cooldown = 0;
			this.blinkOn = true;
			this.controlEnabled = false;
			this.choiceMade = false;
			startDialogue(0);
		}
	}

	private void updateRingTurret(Sprite enemy) {
		int pattern = enemy.getVar(0);
		// Var 2 is also the age that updateLargeEnemies increments every tick. Resetting it to 0
		// restarts the charge cycle and also resets the age that the off-screen cull compares
		// against 25.
		int timer = enemy.getVar(2);
		enemy.y -= this.scrollSpeedY;
		// Frames alternate 0 and 1 for ticks 0 to 34, then hold frame 2. Volleys fire at 37, and
		// pattern 5 fires a second, faster ring at 42.
		if (timer < 35) {
			enemy.frame = timer & 1;
		} else {
			enemy.frame = 2;
			switch (pattern) {
			case 0:
			case 1:
			case 2:
				if (timer == 37) {
					// The step is 1 << (2 - pattern), since shift binds looser than minus.
					// Pattern 0 fires 4 shots, 1 fires 8 and 2 fires 16, each reading a vx,vy pair
					// from ringVelocities[2j] and ringVelocities[2j+1].
					for (int j = 0; j < 16; j += 1 << 2 - pattern) {
						spawnShot(2, enemy.x + 10, enemy.y + 3, this.ringVelocities[j << 1], this.ringVelocities[(j << 1) + 1]);
					}
				} else if (timer == 39) {
					enemy.setVar(2, 0);
				}
				break;
			case 3:
				if (timer == 37) {
					for (int j = 0; j < 32; j++) {
						spawnBullet(2, enemy.x + 10, enemy.y + 3, j, 6, 1);
					}
				} else if (timer == 39) {
					enemy.setVar(2, 0);
				}
				break;
			case 4:
				if (timer == 37) {
					for (int j = 0; j < 32; j++) {
						spawnBullet(2, enemy.x + 10, enemy.y + 3, j, 6, (j & 1) == 0 ? 1 : 2);
					}
				} else if (timer == 39) {
					enemy.setVar(2, 0);
				}
				break;
			case 5:
				if (timer == 37) {
					for (int j = 0; j < 32; j += 2) {
						spawnBullet(2, enemy.x + 10, enemy.y + 3, j, 4, 0);
					}
				} else if (timer == 42) {
					for (int j = 0; j < 32; j += 2) {
						spawnBullet(2, enemy.x + 10, enemy.y + 3, j, 8, 0);
					}
				} else if (timer == 44) {
					enemy.setVar(2, 0);
				}
				break;
			}
		}
	}

	/**
	 * Updates pool 1 from the last slot to the first, handling deaths and off-screen removal
	 * before the per-type behaviour.
	 */
	private void updateEnemies() {
		for (int i = this.poolCounts[1] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[1][i];
			if (flashStrips[e.type] && e.frame >= e.frames.length >> 1) {
				// Ends the one-frame hit flash set by wrapSprite.
				clampSprite(e);
			}
			// Contact needs an unprotected player: the enemy loses the player's health and the
			// player dies.
			if (this.attackTimer <= 0 && this.player.health > 0 && this.cooldown <= 0 && e.collidesWith(this.player)) {
				e.health -= this.player.health;
				this.player.health = 0;
			}
			if (e.health <= 0) {
				// Missiles locked on this enemy fall back to the player.
				if (this.targetedFlags[i]) {
					for (int slot = 0; slot < this.poolCounts[8]; slot++) {
						if (this.lockedTargets[slot] == e) {
							this.lockedTargets[slot] = this.player;
						}
					}
				}
				this.targetedFlags[i] = false;
				// killScores is indexed by type - enemyTypeBase, so the type must not be below
				// enemyTypeBase.
				addScore(this.killScores[e.type - enemyTypeBase]);
				spawnEffect(0, e.centerX(), e.centerY(), e.vx, e.vy);
				// A 40-in-256 chance of a type 0 pickup drifting at half the enemy's leftward
				// speed, or -2 when it was not moving left.
				if (nextRandomByte() < 40) {
					spawnPickup(0, e.centerX(), e.centerY(), e.vx < 0 ? e.vx >> 1 : -2, 3);
				}
				removeSprite(1, i);
			} else if (e.isOffScreen() && e.getVar(2) > 25) {
				removeSprite(1, i);
			} else {
				// Types without a case only age.
				switch (e.type - enemyTypeBase) {
				case 13:
					updateFlyer(e);
					break;
				case 15:
					updateSwarm(e, i);
					break;
				case 7:
					updateDiver(e, i);
					break;
				case 21:
					updateEnemyAi(e, i);
					break;
				case 18:
					updateRingShooter(e, i);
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

	private void updateLargeEnemies() {
		for (int i = this.poolCounts[9] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[9][i];
			if (flashStrips[e.type] && e.frame >= e.frames.length >> 1) {
				clampSprite(e);
			}
			int type = e.type - enemyTypeBase;
			if (e.health <= 0) {
				if (this.targetedFlags[i]) {
					for (int slot = 0; slot < this.poolCounts[8]; slot++) {
						if (this.lockedTargets[slot] == e) {
							this.lockedTargets[slot] = this.player;
						}
					}
				}
				this.targetedFlags[i] = false;
				spawnEffect(0, e.centerX(), e.centerY(), e.vx, e.vy);
				// -100 marks a silent removal, so no points and no pickup.
				if (e.health != -100) {
					addScore(this.killScores[e.type - enemyTypeBase]);
					// Large enemies drop a pickup with a 128-in-256 chance.
					if (nextRandomByte() < 128) {
						spawnPickup(0, e.centerX(), e.centerY(), e.vx < 0 ? e.vx >> 1 : -2, 3);
					}
				}
				removeSprite(9, i);
			} else if (e.isOffScreen() && e.getVar(2) > 25 && e.x != -100) {
				e.health = -100;
			} else {
				switch (type) {
				case 0:
					updateLurker(e, i);
					break;
				case 27:
					updateChaser(e);
					break;
				case 9:
					updateGrabber(e, i);
					break;
				case 29:
					updatePortal(e, i);
					break;
				case 11:
					updateTurret(e, i);
					break;
				case 14:
					updateRingTurret(e);
					break;
				}
				e.incVar(2);
			}
		}
	}

	private void updateDestructibleShots() {
		for (int i = this.poolCounts[6] - 1; i >= 0; i--) {
			Sprite e = this.actorGroups[6][i];
			if (e.isOffScreen()) {
				removeSprite(6, i);
				continue;
			}
			// A hit destroys the shot as well as killing the player.
			if (this.attackTimer <= 0 && this.cooldown <= 0 && e.collidesWith(this.player) && this.player.health > 0) {
				e.health = 0;
				this.player.health = 0;
			}
			if (e.health <= 0) {
				spawnAt(0, e);
				removeSprite(6, i);
			} else {
				e.animate();
				e.move();
			}
		}
	}

	/**
	 * Clears all 21 motion slots so offsets from the previous phase do not carry over.
	 */
	private void clearSlotTimers() {
		for (int i = 0; i < this.cooldowns.length; i++) {
			this.cooldowns[i] = 0;
			this.offsetX[i] = 0;
			this.offsetY[i] = 0;
		}
	}

	/**
	 * Moves a part by vx, vy per tick for the given ticks through tickSlotMotion; vy 8 for 10
	 * ticks shifts it 80 pixels down. The sprite's own vx, vy are overwritten for this.
	 */
	private void setSlotMotion(Sprite sprite, int slot, int vx, int vy, int ticks) {
		sprite.vx = vx;
		sprite.vy = vy;
		this.cooldowns[slot] = ticks;
	}

	/**
	 * count limits the walk to live parts; cooldowns has 21 slots.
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
	 * The part pool is emptied before refilling, and the bossPartTypes and bossPartHealth rows are read in
	 * parallel. Layout 0 flips parts 4 to 16, so it needs at least 17 parts.
	 */
	private void loadPhase(int phase) {
		this.currentPhase = phase;
		this.mode = 0;
		this.poolCounts[7] = 0;
		int i;
		// Rebuilds the boss parts for the current stage's variant in slot order.
		for (i = 0; i < this.bossPartTypes[stageBosses[this.stageIndex]].length; i++) {
			addBossPart(this.bossPartTypes[stageBosses[this.stageIndex]][i], this.bossPartHealth[stageBosses[this.stageIndex]][i]);
		}
		Sprite[] turrets = this.actorGroups[7];
		switch (stageBosses[this.stageIndex]) {
		case 0:
			for (i = 4; i < 17; i += 2) {
				turrets[i].transform = 1;
			}
			this.bossSprite.moveTo(64, -65);
			this.gaugeMax = this.bossHealth[3][0];
			break;
		case 1:
			turrets[5].transform = 1;
			turrets[5].frame = 2;
			this.gaugeMax = this.bossHealth[4][0];
			break;
		case 2:
			turrets[5].transform = 1;
			turrets[7].transform = 1;
			turrets[9].transform = 1;
			turrets[11].transform = 1;
			this.bossSprite.moveTo(64, -this.bossSprite.height);
			this.gaugeMax = this.bossHealth[5][0];
			break;
		}
		clearSlotTimers();
		this.frame = 0;
	}

	private void addBossPart(int partType, int baseHealth) {
		if (this.poolCounts[7] < 21) {
			// Positive health gains 5 per difficulty level, so 10 becomes 20 on hard; 0 and -1
			// stay as they are.
			this.actorGroups[7][this.poolCounts[7]].init(partType, 0, 0, 0, 0, baseHealth <= 0 ? baseHealth : baseHealth + (this.gameDifficulty * 5));
			this.actorGroups[7][this.poolCounts[7]].transform = 0;
			this.poolCounts[7]++;
		}
	}

	/**
	 * Every hit scores 10 plus the difficulty bonus. Killing part 0, bossSprite, in mode 0 starts
	 * the breakdown of mode 1; a kill in any other mode starts the destruction of mode 4.
	 */
	private void damageCannon(int idx, int amount) {
		Sprite cannon = this.actorGroups[7][idx];
		cannon.health -= amount;
		addScore(10);
		if (cannon.health <= 0) {
			if (this.mode == 0) {
				cannon.health = -1;
				this.mode = 1;
				this.frame = 0;
			} else {
				cannon.health = -1;
				this.mode = 4;
				this.frame = 0;
			}
		}
	}

	private void damageCore(int idx, int amount) {
		Sprite core = this.actorGroups[7][idx];
		core.health -= amount;
		addScore(10);
		// A kill in mode 1 advances to mode 2. A kill in any other mode, reachable from mode 3 via
		// damageBoss, ends the sequence with mode 5.
		if (core.health <= 0) {
			if (this.mode == 1) {
				core.health = -1;
				this.mode = 2;
				this.frame = 0;
			} else {
				core.health = -1;
				startDialogue(3);
				spawnAt(0, core);
				this.mode = 5;
				this.frame = 0;
			}
		}
	}

	/**
	 * Only part 0 is hit, in mode 1; its kill spawns an explosion and starts the collapse of mode
	 * 2.
	 */
	private void damageSideTurret(int idx, int amount) {
		Sprite turret = this.actorGroups[7][idx];
		turret.health -= amount;
		addScore(10);
		if (turret.health <= 0) {
			turret.health = -1;
			spawnAt(0, turret);
			this.mode = 2;
			this.frame = 0;
		}
	}

	/**
	 * The exit phase 5 ignores damage, and each variant takes damage only in the modes listed
	 * here, so hits during intros and transitions do nothing.
	 */
	private void damageBoss(int dmg) {
		if (this.currentPhase == 5) {
			return;
		}
		switch (stageBosses[this.stageIndex]) {
		case 0:
			if (this.mode == 0) {
				damageCannon(0, dmg);
			} else if (this.mode == 2) {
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

	/**
	 * Outside the box the velocity turns to 1 toward it. Then, with about a 10-in-256 chance, vx
	 * is rolled again, otherwise with the same chance vy: 80 in 256 stops that axis, else another
	 * roll picks -1 or 1.
	 */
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

    /**
     * Runs a ten-frame idle cycle. idleStep advances only on even frames, so each value lasts
     * two calls. The lit pair is slots 7+2*idleStep and the next slot, e.g. index 2 lights 11
     * and 12, and the previous pair is switched off. baseOffsets holds an x,y pair per slot, so it
     * needs at least 34 entries to reach slot 16.
     */
    private void updateBossIdle() {
        Sprite[] pool = actorGroups[7];
        
        // Cycle transition indices modulo 5
        if ((frame & 1) == 0) {
            idleStep++;
            if (idleStep > 4) {
                idleStep = 0;
            }
        }

        if ((mode != 0 || subState != 3)) {
            if (idleStep == 1) {
                bossSprite.y--;
            } else if (idleStep == 2) {
                bossSprite.y -= 2;
            } else {
                bossSprite.y++;
            }
        }

        int prevIdx = idleStep - 1;
        if (prevIdx < 0) {
            prevIdx = 4;
        }

        int slot1 = 7 + (prevIdx << 1);
        pool[slot1].health = 0;
        pool[slot1 + 1].health = 0;

        int slot = 7 + (idleStep << 1);
        pool[slot].health = -1;
        pool[slot].x = bossSprite.x + baseOffsets[slot << 1] + offsetX[slot];
        pool[slot].y = bossSprite.y + baseOffsets[(slot << 1) + 1] + offsetY[slot];

        pool[++slot].health = -1;
        pool[slot].x = bossSprite.x + baseOffsets[slot << 1] + offsetX[slot];
        pool[slot].y = bossSprite.y + baseOffsets[(slot << 1) + 1] + offsetY[slot];
    }

    /**
     * Cannon boss by mode: 3 entry and dialogue, 0 first fight, 1 breakdown, 2 second form, 4
     * destruction. tickSlotMotion first applies pending part motion so the layout below uses this
     * tick's offsets.
     */
    private void updateCannonBoss() {
        Sprite[] pool = actorGroups[7];
        tickSlotMotion(pool, poolCounts[7]);
        int step;

        switch (mode) {
            case 0:
                step = frame & 63; // Safe mod 64
                // Step 1 of each 64-tick cycle picks the attack, a quarter chance each.
                if (step == 1) {
                    int roll = nextRandomByte();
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
                        // updateBossIdle revives slot 9 at idleStep 1 and clears it at
                        // index 2.
                        if (step >= 16 && step < 48 && (step & 1) == 0 && pool[9].health != 0) {
                            Sprite enemy = null;
                            for (int y = 14; y < 40; y += 3) {
                                enemy = spawnDestructibleShot(3, pool[11].x + 26, pool[11].y + y, 0, 0);
                                if (enemy != null) {
                                    enemy.aimAt(player, 6);
                                }
                            }
                        }
                        break;
                    case 1:
                        // Pattern 1: parts 3 and 5 drop 80 and 160 pixels over 10 ticks and
                        // return, then parts 4 and 6 do the same, each pair announced by an effect
                        // two ticks earlier.
                        if (step == 2) {
                            spawnEffect(2, pool[3].centerX(), pool[3].centerY(), 0, 0);
                        } else if (step == 4) {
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
                    // Pattern 2 drops a shot at a random x along the top on every even step below
                    // 32, then a row of five at step 38, at x 2 to 114 every 28.
                    case 2:
                        bossSprite.move();
                        if (step < 32 && (step & 1) == 0) {
                            spawnBullet(8, nextRandomByte() % 128, 2, 8, 0, 2);
                        } else if (step == 38) {
                            for (int x = 2; x < 128; x += 28) {
                                spawnBullet(8, x, 2, 8, 0, 2);
                            }
                        }
                        break;
                    case 3:
                        // Pattern 3 fires three beams down from part 0 with sizes 0, 1 and 2, the
                        // last lasting 30 ticks, and the body moves only after step 51.
                        if (step == 2) {
                            spawnBeam(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 8, 0);
                        } else if (step == 10) {
                            spawnBeam(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 8, 1);
                        } else if (step == 19) {
                            spawnBeam(pool[0].x + 8, pool[0].y + 13, 0, 0, 8, 30, 2);
                        } else if (step > 51) {
                            bossSprite.move();
                        }
                        break;
                }
                updateBossIdle();
                for (int k = 1; k <= 6; k++) {
                    pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                    pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                }
                break;

            case 1:
                // Smoke for 30 ticks; at 31 parts 2 to 6 start falling 1 to 4 pixels per tick
                // while parts 17 and 18 jump up; at 37 the old parts vanish and 17 and 18 settle
                // back over 13 and 29 ticks with health; at 68 mode 2 begins.
                if (frame < 31) {
                    spawnEffect(0, pool[1].centerX(), pool[1].centerY(), -3 + (nextRandomByte() >> 5), -3 + (nextRandomByte() >> 5));
                } else if (frame == 31) {
                    for (step = 2; step <= 6; step++) {
                        setSlotMotion(pool[step], step, 0, (nextRandomByte() >> 6) + 1, 6);
                    }
                    setSlotMotion(pool[17], 17, 0, -13, 1);
                    setSlotMotion(pool[18], 18, 0, -29, 1);
                } else if (frame == 37) {
                    for (step = 2; step <= 6; step++) {
                        pool[step].health = 0;
                    }
                    pool[17].health = bossHealth[3][1];
                    pool[18].health = 10;
                    setSlotMotion(pool[17], 17, 0, 1, 13);
                    setSlotMotion(pool[18], 18, 0, 1, 29);
                } else if (frame == 68) {
                    pool[1].health = 0;
                    pool[0].health = 0;
                    for (step = 7; step <= 16; step++) {
                        pool[step].frame = 1;
                    }
                    mode = 2;
                    // Reset to 0 because runCannonBossPhase increments frame afterwards. The new mode
                    // then sees step 1 on the next tick and rolls its pattern.
                    frame = 0;
                }
                updateBossIdle();
                // Here slots 1 to 18 all follow bossSprite, since baseOffsets holds 19 pairs.
                for (step = 1; step < (baseOffsets.length >> 1); step++) {
                    pool[step].x = bossSprite.x + baseOffsets[step << 1] + offsetX[step];
                    pool[step].y = bossSprite.y + baseOffsets[(step << 1) + 1] + offsetY[step];
                }
                break;

            // Each cycle picks one of two attacks: 0 rains shots from part 17; 1 swings parts 15
            // and 16 out 24 pixels and back, and at step 15 fires the sixteen-way burst twice,
            // once per speed mode.
            case 2:
                step = frame & 63; // Safe mod 64
                if (step == 1) {
                    int roll = nextRandomByte();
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
                            Sprite s = spawnShot(6, pool[17].centerX() - 32 + (nextRandomByte() >> 2), pool[17].centerY() - 4 + (nextRandomByte() >> 5), 0, 8);
                            if (s != null) {
                                s.transform = 0;
                            }
                        }
                        updateBossIdle();
                        for (int k = 17; k <= 18; k++) {
                            pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                            pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                        }
                        break;
                    case 1:
                        // updateBossIdle is not called for steps up to 15, so idleStep and
                        // the bob stay frozen while slots 15 and 16 swing out and back.
                        if (step <= 15) {
                            if (step == 1) {
                                for (int k = 7; k <= 14; k++) {
                                    pool[k].health = 0;
                                }
                                pool[16].health = -1;
                                pool[15].health = -1;
                                setSlotMotion(pool[15], 15, 24, 0, 1);
                                setSlotMotion(pool[16], 16, -24, 0, 1);
                            } else if (step == 14) {
                                setSlotMotion(pool[15], 15, -24, 0, 1);
                                setSlotMotion(pool[16], 16, 24, 0, 1);
                            } else if (step == 15) {
                                Sprite enemy = null;
                                int idx;
                                for (int k = 0; k < (cellTypes.length >> 1); k++) {
                                    idx = k << 1;
                                    enemy = spawnBullet(cellTypes[idx], pool[17].centerX(), pool[17].centerY(), idx, 6, 1);
                                    if (enemy != null) {
                                        enemy.transform = cellTypes[idx + 1];
                                    }
                                    enemy = spawnBullet(cellTypes[idx], pool[17].centerX(), pool[17].centerY(), idx, 6, 2);
                                    if (enemy != null) {
                                        enemy.transform = cellTypes[idx + 1];
                                    }
                                }
                                idleStep = 4;
                            }
                            for (int k = 15; k <= 18; k++) {
                                pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                                pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                            }
                        } else {
                            bossSprite.move();
                            updateBossIdle();
                            for (int k = 17; k <= 18; k++) {
                                pool[k].x = bossSprite.x + baseOffsets[k << 1] + offsetX[k];
                                pool[k].y = bossSprite.y + baseOffsets[(k << 1) + 1] + offsetY[k];
                            }
                        }
                        break;
                }
                break;

            // Entry: part 19 appears at part 0 and flickers; dialogue 4 starts at 30, the part
            // leaves at 31 and the fight starts at 35.
            case 3:
                updateBossIdle();
                for (step = 1; step <= 6; step++) {
                    pool[step].x = bossSprite.x + baseOffsets[step << 1] + offsetX[step];
                    pool[step].y = bossSprite.y + baseOffsets[(step << 1) + 1] + offsetY[step];
                }
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        pool[19].frame = 0;
                    } else {
                        pool[19].frame = 2;
                    }
                } else if ((frame & 1) == 0) {
                    if ((frame & 3) < 2) {
                        pool[19].frame = 0;
                    } else {
                        pool[19].frame = 1;
                    }
                }
                if (frame == 1) {
                    pool[19].health = 10;
                    pool[19].moveTo(pool[0].centerX(), pool[0].centerY());
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                } else if (frame == 30) {
                    startDialogue(4);
                } else if (frame == 31) {
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                    pool[19].health = 0;
                } else if (frame == 35) {
                    mode = 0;
                    frame = 0;
                }
                break;

            // Destruction: smoke from part 17 for 10 ticks, then every part is cleared and part 19
            // appears; dialogue 5 starts at 40 and the leaving phase 8 at 45.
            case 4:
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        pool[19].frame = 0;
                    } else {
                        pool[19].frame = 2;
                    }
                } else if ((frame & 1) == 0) {
                    if ((frame & 3) < 2) {
                        pool[19].frame = 0;
                    } else {
                        pool[19].frame = 1;
                    }
                }
                if (frame < 10) {
                    spawnEffect(0, pool[17].centerX(), pool[17].centerY(), -3 + (nextRandomByte() >> 5), -3 + (nextRandomByte() >> 5));
                } else if (frame == 10) {
                    for (step = 0; step < poolCounts[7]; step++) {
                        pool[step].health = 0;
                    }
                    pool[19].health = 10;
                    pool[19].moveTo(pool[0].centerX(), pool[0].centerY());
                    spawnEffect(2, pool[19].centerX(), pool[19].centerY(), 0, 0);
                } else if (frame == 40) {
                    startDialogue(5);
                } else if (frame == 45) {
                    currentPhase = 8;
                }
                break;
        }
    }

    /**
     * Phase 1 keeps bossSprite wandering in x 35 to 80, y 5 to 30 before the mode logic. Phase 5
     * stops control and clears bullets, waits 25 ticks, then lifts the boss off screen with
     * explosions and ends in phase 8.
     */
    private void runCannonBossPhase() {
        switch (currentPhase) {
            case 1:
                steerTowardBounds(bossSprite, 35, 80, 5, 30);
                updateCannonBoss();
                break;

            case 5:
                controlEnabled = false;
                poolCounts[2] = 0;
                if (frame > 25) {
                    bossSprite.vy = -1;
                    bossSprite.vx = 0;
                    bossSprite.move();
                    updateCannonBoss();
                    if (bossSprite.isOffScreen()) {
                        currentPhase = 8;
                        screenTicks = 0;
                    }
                    // random.nextInt() % 12 gives -11 to 11, so explosions scatter up to 11 pixels
                    // each way.
                    spawnEffect(0,
                            bossSprite.centerX() + random.nextInt() % 12, bossSprite.centerY() + random.nextInt() % 12, 0, 6);
                }
                break;
        }
        frame++;
    }

    private void updateCoreBoss() {
        Sprite[] actors = this.actorGroups[7];
        this.tickSlotMotion(actors, this.poolCounts[7]);
        switch (mode) {
            case 0: {
                // Frame 0 places body 6 and anchors 4 and 5 above the screen, all descending at 2
                // per tick until body 6 reaches y 0, then the intro of mode 4.
                if (frame == 0) {
                    actors[4].setPosition(35, -30);
                    actors[5].setPosition(90, -30);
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
                    actors[4].move();
                    actors[5].move();
                    actors[6].move();
                    // The index (frame & 15) >> 2 is 0..3 and changes every 4 frames, so animFrames
                    // needs at least four entries. For example, frame 9 gives index 2.
                    if ((frame & 3) == 0) {
                        actors[6].frame = animFrames[(frame & 15) >> 2];
                    }
                    // Every 16 frames the four limbs bob 4 pixels down and back.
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
                // Anchor 5 stays right of anchor 4's centre; both wander within y 40 to 60.
                this.steerTowardBounds(actors[4], 10, 70, 40, 60);
                actors[4].move();
                this.steerTowardBounds(actors[5], actors[4].centerX(), 100, 40, 60);
                actors[5].move();
                // A 128-tick cycle; step 1 picks one of two attacks with equal chance.
                int patTime = frame & 127;
                if (patTime == 1) {
                    if (this.nextRandomByte() < 128) {
                        subState = 0;
                    }
                    else {
                        subState = 1;
                    }
                }
                switch (subState) {
                    case 0:
                        if (patTime <= 63) {
                            if (patTime == 2) {
                                // Clearing offsetY first means applyOffsets starts the limb from
                                // its limbOffsets offset alone.
                                offsetY[0] = 0;
                                offsetY[2] = 0;
                                this.setSlotMotion(actors[0], 0, 0, 2, 8);
                                this.setSlotMotion(actors[2], 2, 0, 2, 8);
                            }
                            else if (patTime == 6) {
                                actors[4].frame = 1;
                            }
                            else if (patTime == 10) {
                                actors[0].frame = 1;
                            }
                            else if (patTime > 10 && patTime < 51) {
                                // spawnShot adds shotTypeBase back, so this bullet uses the first
                                // effect type's image; it moves with vx -1 to 1 and vy 10 to 13.
                                this.spawnShot(effectTypeBase - shotTypeBase, actors[0].centerX(), actors[0].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                            }
                            else if (patTime == 51) {
                                actors[0].frame = 0;
                                this.setSlotMotion(actors[0], 0, 0, -2, 8);
                                this.setSlotMotion(actors[2], 2, 0, -2, 8);
                            }
                            else if (patTime == 55) {
                                actors[4].frame = 0;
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
                            // animFrames and applyOffsets steps after the switch still run.
                            break;
                        }
                        if (patTime == 66) {
                            offsetY[1] = 0;
                            offsetY[3] = 0;
                            this.setSlotMotion(actors[1], 1, 0, 2, 8);
                            this.setSlotMotion(actors[3], 3, 0, 2, 8);
                        }
                        else if (patTime == 70) {
                            actors[5].frame = 3;
                        }
                        else if (patTime == 74) {
                            actors[1].frame = 1;
                        }
                        else if (patTime > 74 && patTime < 115) {
                            this.spawnShot(effectTypeBase - shotTypeBase, actors[1].centerX(), actors[1].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                        }
                        else if (patTime == 115) {
                            actors[1].frame = 0;
                            this.setSlotMotion(actors[1], 1, 0, -2, 8);
                            this.setSlotMotion(actors[3], 3, 0, -2, 8);
                        }
                        else if (patTime == 119) {
                            actors[5].frame = 2;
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
                        // Four rounds of eight headings 4 apart, each round shifted by one, so
                        // steps 16 to 28 cover all 32 headings from limb 0, and steps 80 to 92 do
                        // the same from limb 1.
                        if (patTime <= 63) {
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
                    actors[6].frame = animFrames[(frame & 15) >> 2];
                }
                this.applyOffsets();
                break;
            }
            case 2: {
                // Smoke for 30 frames; 31 starts dialogue 2; arm roots 7 and 13 move to the top at
                // 38; limbs 0 to 3 get health 10 at 64 to 67 and segments 18 down to 7 at 68 to
                // 79; mode 3 starts at 80.
                if (frame < 31) {
                    this.spawnEffect(0, actors[0].centerX(), this.actorGroups[7][0].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[1].centerX(), this.actorGroups[7][1].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[6].centerX(), this.actorGroups[7][6].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    break;
                }
                if (frame == 31) {
                    actors[6].health = 0;
                    actors[0].frame = 0;
                    actors[1].frame = 0;
                    this.startDialogue(2);
                    break;
                }
                if (frame >= 32 && frame <= 37) {
                    // Frames 32..37 set health 0 on sprites 5 down to 0, one per frame.
                    actors[37 - frame].health = 0;
                    break;
                }
                if (frame == 38) {
                    actors[7].moveTo(actors[0].centerX(), 8);
                    this.actorGroups[7][13].moveTo(actors[1].centerX(), 8);
                    this.alignArms();
                    break;
                }
                // Frames 39..63 do nothing, which leaves a pause before the health values are set.
                if (frame >= 64 && frame <= 67) {
                    actors[frame - 64].health = 10;
                    break;
                }
                if (frame >= 68 && frame <= 79) {
                    actors[11 - (frame - 68) + 7].health = 10;
                    break;
                }
                if (frame == 80) {
                    // Mode 3 starts with bossSprite.health taken from bossHealth[4][1].
                    bossSprite.health = bossHealth[4][1];
                    mode = 3;
                    frame = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Anchors roam y 40 to 90, and arm roots 7 and 13 slide along y -5 across the left
                // and right parts of the screen.
                this.steerTowardBounds(actors[4], 10, 100, 40, 90);
                actors[4].move();
                this.steerTowardBounds(actors[5], actors[4].centerX(), 130, 40, 90);
                actors[5].move();
                this.steerTowardBounds(actors[7], 10, 100, -5, -5);
                actors[7].move();
                this.steerTowardBounds(actors[13], 70, 150, -5, -5);
                actors[13].move();
                int patTime = frame & 127;
                // Three attacks, with 85, 85 and 86 chances in 256.
                if (patTime == 1) {
                    int dir;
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
                        if (patTime <= 63) {
                            if (patTime == 10) {
                                actors[0].frame = 1;
                                break;
                            }
                            if (patTime > 10 && patTime < 51) {
                                this.spawnShot(effectTypeBase - shotTypeBase, actors[0].centerX(), actors[0].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                                break;
                            }
                            if (patTime == 51) {
                                actors[0].frame = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            if (patTime == 74) {
                                actors[1].frame = 1;
                                break;
                            }
                            if (patTime > 74 && patTime < 115) {
                                this.spawnShot(effectTypeBase - shotTypeBase, actors[1].centerX(), actors[1].y + 34, -1 + this.nextRandomByte() % 3, 10 + (this.nextRandomByte() >> 6));
                                break;
                            }
                            if (patTime == 115) {
                                actors[1].frame = 0;
                                break;
                            }
                            break;
                        }
                    }
                    // Stabs: limbs 0 and 2 drop 80 pixels over 8 ticks at steps 16, 48 and 80 and
                    // rise again 8 steps later; limbs 1 and 3 do the same at 32, 64 and 96.
                    case 1: {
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
                        // patTime 80..120 does the same from 13..18. groupIndices needs six rows,
                        // and both arms share them: patTime 40 and 104 both use row 3.
                        if (patTime >= 16 && patTime <= 56 && (patTime & 7) == 0) {
                            int subIdx = (patTime - 16) >> 3;
                            for (int ele = 0; ele < groupIndices[subIdx].length; ++ele) {
                                this.spawnBullet(2, actors[7 + subIdx].x + 14, actors[7 + subIdx].y + 8, groupIndices[subIdx][ele], 6, 1);
                            }
                            break;
                        }
                        if (patTime >= 80 && patTime <= 120 && (patTime & 7) == 0) {
                            int subIdx = (patTime - 80) >> 3;
                            for (int ele = 0; ele < groupIndices[subIdx].length; ++ele) {
                                this.spawnBullet(2, actors[13 + subIdx].x + 14, actors[13 + subIdx].y + 8, groupIndices[subIdx][ele], 6, 1);
                            }
                            break;
                        }
                        break;
                    }
                }
                this.applyOffsets();
                this.alignArms();
                break;
            }
            // Intro: parts 19 and 20 appear above limbs 0 and 1 at frame 1, dialogue 1 starts at
            // 30, they vanish at 40 and the fight of mode 1 begins at 45.
            case 4: {
                // Frames 0..20 flip sprites 19 and 20 between frame 0 and 3 on every frame.
                if (frame <= 20) {
                    if ((frame & 1) == 0) {
                        actors[20].frame = 0;
                        actors[19].frame = 0;
                    }
                    else {
                        actors[20].frame = 3;
                        actors[19].frame = 3;
                    }
                }
                else if ((frame & 1) == 0 && frame < 40) {
                    int idx = (frame & 7) >> 1;
                    actors[19].frame = actors[20].frame = animFrames[idx];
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
                    actors[20].health = 10;
                    actors[19].health = 10;
                    actors[19].moveTo(actors[0].centerX(), actors[0].y - 20);
                    actors[20].moveTo(actors[1].centerX(), actors[1].y - 20);
                }
                else if (frame == 30) {
                    this.startDialogue(1);
                }
                else if (frame == 40) {
                    this.spawnEffect(2, actors[19].centerX(), actors[19].centerY(), 0, 0);
                    this.spawnEffect(2, actors[20].centerX(), actors[20].centerY(), 0, 0);
                    actors[20].health = 0;
                    actors[19].health = 0;
                }
                else if (frame == 45) {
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
                    actors[6].frame = animFrames[(frame & 15) >> 2];
                }
                this.applyOffsets();
                break;
            }
            // Death: smoke for 30 frames, arm segments cleared in pairs at 32 to 37, limbs at 38,
            // then phase 8.
            case 5: {
                if (frame < 31) {
                    this.spawnEffect(0, actors[0].centerX(), this.actorGroups[7][0].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    this.spawnEffect(0, actors[1].centerX(), this.actorGroups[7][1].centerY(), -3 + (this.nextRandomByte() >> 5), -3 + (this.nextRandomByte() >> 5));
                    break;
                }
                if (frame >= 32 && frame <= 37) {
                    actors[frame - 32 + 7].health = 0;
                    actors[frame - 32 + 13].health = 0;
                    break;
                }
                if (frame == 38) {
                    int ele2 = 0;
                    while (ele2 <= 3) {
                        actors[ele2].health = 0;
                        ++ele2;
                    }
                    currentPhase = 8;
                    break;
                }
                break;
            }
        }
    }

    // Places the four limb sprites relative to the two base sprites (even slots on 4, odd on 5).
    private void applyOffsets() {
        // limbOffsets holds an x, y pair per limb at entries 2i and 2i+1, so it needs at least 8
        // entries. offsetX and offsetY add a per-limb shift on top.
        Sprite[] actors = this.actorGroups[7];
        for (int neighborBase = 0; neighborBase < 4; ++neighborBase) {
            Sprite anchor = actors[((neighborBase & 1) == 0) ? 4 : 5];
            actors[neighborBase].x = anchor.x + limbOffsets[neighborBase << 1] + offsetX[neighborBase];
            actors[neighborBase].y = anchor.y + limbOffsets[(neighborBase << 1) + 1] + offsetY[neighborBase];
        }
    }

    // Spreads the arm segments evenly between each arm root and its hand.
    private void alignArms() {
        Sprite[] actors = this.actorGroups[7];
        int dx = actors[2].centerX() - actors[7].centerX();
        int dy = actors[2].centerY() - actors[7].centerY();
        for (int segment = 8; segment <= 12; ++segment) {
            // 42/256 is about 1/6, so segment k sits (k - 7)/6 of the way from root to hand; with
            // dx 60, segment 8 is 9 pixels along and segment 12 is 49.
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

    private void runCoreBossPhase() {
        if (currentPhase == 1) {
            updateCoreBoss();
        } else if (currentPhase == 5) {
            this.controlEnabled = false;
            this.poolCounts[2] = 0;
            // For the first 25 frames only the pool is cleared. After that the boss rises 1 pixel
            // per frame until its y is below -50, and then phase 8 starts with screenTicks reset.
            if (frame > 25) {
                bossSprite.vy = -1;
                bossSprite.vx = 0;
                bossSprite.move();
                updateCoreBoss();
                if (bossSprite.y < -50) {
                    currentPhase = 8;
                    this.screenTicks = 0;
                }
                this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++frame;
    }

    /**
     * This matches runCoreBossPhase but drives updateBossPattern, so changes to the phase 5 exit
     * apply to both.
     */
    private void runBossPatternPhase() {
        if (currentPhase == 1) {
            updateBossPattern();
        } else if (currentPhase == 5) {
            this.controlEnabled = false;
            this.poolCounts[2] = 0;
            if (frame > 25) {
                bossSprite.vy = -1;
                bossSprite.vx = 0;
                bossSprite.move();
                updateBossPattern();
                if (bossSprite.y < -50) {
                    currentPhase = 8;
                    this.screenTicks = 0;
                }
                this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++frame;
    }

    /**
     * stageBosses[stageIndex] selects the variant: 0 uses runCannonBossPhase, 1 runCoreBossPhase and 2
     * runBossPatternPhase. Every phase except 0 and 8 goes to the default branch.
     */
    private void updateSequence() {
        switch (currentPhase) {
            case 0: {
                // Entry lowers bossSprite 4 per tick: variant 0 until y 15, then its intro mode 3;
                // variant 2 until y 35, then mode 0; variant 1 starts its fight loop at once,
                // since its own mode 0 brings it in.
                bossSprite.vx = 0;
                bossSprite.vy = 4;
                switch (this.stageBosses[stageIndex]) {
                    case 0: {
                        bossSprite.move();
                        updateCannonBoss();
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
                        bossSprite.move();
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
                            // waiting for the next updateCoreBoss call.
                            this.tickSlotMotion(actors, this.poolCounts[7]);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 8: {
                // Phase 8: no control, variant 2 keeps exploding, the player flies up 8 per tick,
                // and leaving the screen ends the stage through state 13.
                this.controlEnabled = false;
                if (this.stageBosses[stageIndex] == 2) {
                    this.spawnEffect(0, bossSprite.centerX() + this.random.nextInt() % 12, bossSprite.centerY() + this.random.nextInt() % 12, 0, 6);
                }
                if (this.player.isOffScreen()) {
                    this.state = 13;
                    break;
                }
                this.player.vy = -8;
                this.player.vx = 0;
                this.player.move();
                break;
            }
            default: {
                switch (this.stageBosses[stageIndex]) {
                    case 0: {
                        runCannonBossPhase();
                        break;
                    }
                    case 1: {
                        runCoreBossPhase();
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
     * The guardRaised flag makes a repeated raise a no-op, so offsets never stack. lowerGuard
     * undoes exactly what this does: sprites 10 and 11 go back from delay -1 to 0, sprites 8 and 9
     * get the opposite motion, and bossSprite.y gets its 4 back.
     */
    private void raiseGuard() {
        if (this.guardRaised) {
            return;
        }
        Sprite[] s4 = this.actorGroups[7];
        s4[11].health = -1;
        s4[10].health = -1;
        this.setSlotMotion(s4[8], 8, -3, 3, 1);
        this.setSlotMotion(s4[9], 9, 3, 3, 1);
        bossSprite.y -= 4;
        this.guardRaised = true;
    }

    private void lowerGuard() {
        if (!this.guardRaised) {
            return;
        }
        Sprite[] s4 = this.actorGroups[7];
        s4[11].health = 0;
        s4[10].health = 0;
        this.setSlotMotion(s4[8], 8, 3, -3, 1);
        this.setSlotMotion(s4[9], 9, -3, -3, 1);
        bossSprite.y += 4;
        this.guardRaised = false;
    }
    /**
     * Pattern boss: mode 0 assembles the parts, 1 fights, 2 collapses and reaches phase 8 at frame
     * 23. Pending slot motion is applied first.
     */
    private void updateBossPattern() {
        Sprite[] parts;
        tickSlotMotion(parts = this.actorGroups[7], this.poolCounts[7]);
        switch (mode) {
        case 2:
            switch (frame) {
            // Collapse: guard parts drop and vanish, then the arms, then parts 2 and 3, and part 1
            // plays its last frames.
            case 1:
                parts[10].health = parts[11].health = 0;
                setSlotMotion(parts[8], 8, 3, -4, 5);
                setSlotMotion(parts[9], 9, -3, -4, 5);
                break;
            case 5:
            case 7:
            case 9:
                parts[6].frame = parts[7].frame = frame - 5 >> 1;
                break;
            case 6:
                parts[8].health = parts[9].health = 0;
                break;
            case 11:
                for (int i = 4; i <= 7; i++)
                    parts[i].health = 0;
                break;
            case 13:
                setSlotMotion(parts[2], 2, 0, -3, 5);
                setSlotMotion(parts[3], 3, 0, -3, 5);
                break;
            case 18:
                parts[1].frame = 0;
                parts[2].health = 0;
                parts[3].health = 0;
                break;
            case 19:
                parts[1].frame = 1;
                break;
            case 20:
                parts[1].frame = 2;
                break;
            case 21:
                parts[1].health = 0;
                break;
            case 23:
                currentPhase = 8;
                break;
            }
            break;
        case 1:
            // Only with the guard raised does the body wander inside x 45 to 110, y 15 to 60.
            if (guardRaised) {
                parts[10].animate();
                parts[11].animate();
                steerTowardBounds(bossSprite, 45, 110, 15, 60);
                bossSprite.move();
            }
            int step;
            int roll;
            // a new attack is picked at random at the start of every 64-frame cycle
            if ((step = this.frame & 0x3f) == 1)
                if ((roll = nextRandomByte()) < 50)
                    subState = 0;
                else if (roll < 100)
                    subState = 1;
                else if (roll < 150)
                    subState = 2;
                else if (roll < 200)
                    subState = 3;
                else
                    subState = 4;
            int i2;
            int j;
            switch (subState) {
            case 0:
                // Attack 0 lowers the guard, swings parts 6 and 7 out 17 pixels, fires beams from
                // part 1 down, left, up and right every 8 steps, swings back and then may raise
                // the guard.
                if (step == 1)
                    lowerGuard();
                else if (step == 7) {
                    setSlotMotion(parts[6], 6, 17, 1, 1);
                    setSlotMotion(parts[7], 7, -17, 1, 1);
                } else if (step == 8) {
                    parts[6].frame = parts[7].frame = 4;
                    parts[1].frame = 0;
                } else if (step == 11)
                    spawnBeam(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 8, 20, 1);
                else if (step == 19)
                    spawnBeam(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 12, 20, 1);
                else if (step == 27)
                    spawnBeam(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 0, 20, 1);
                else if (step == 35)
                    spawnBeam(parts[1].centerX(), parts[1].y + parts[1].height, 0, 0, 4, 20, 1);
                else if (step == 55) {
                    setSlotMotion(parts[6], 6, -17, -1, 1);
                    setSlotMotion(parts[7], 7, 17, -1, 1);
                } else if (step == 56) {
                    parts[6].frame = parts[7].frame = 1;
                    parts[1].frame = 1;
                } else if (step == 57 && nextRandomByte() < 100)
                    raiseGuard();
                break;
            case 2:
                // Attack 2 lifts part 1 by 6 and opens it, fires volleys at steps 16, 24, 32 and
                // 40 of 4, 8, 16 and 32 bullets, then closes.
                if (step == 1) {
                    parts[6].frame = parts[7].frame = 2;
                    setSlotMotion(parts[1], 1, 0, -6, 1);
                } else if (step == 2)
                    parts[1].frame = 2;
                else if (step == 3)
                    parts[6].frame = parts[7].frame = 3;
                else if (step >= 16 && step <= 40
                       
                        && (step & 0x7) == 0) {
                    // each later volley doubles the number of directions
                    i2 = step - 16 >> 3;
                    for (j = 0; j < 32; j += 1 << 3 - i2)
                        spawnBullet(2, parts[0].x + 11, parts[0].y + 24, j, 6, 1);
                } else if (step == 42)
                    setSlotMotion(parts[1], 1, 0, 6, 1);
                else if (step == 43) {
                    parts[6].frame = parts[7].frame = 2;
                    parts[1].frame = 1;
                } else if (step == 45)
                    parts[6].frame = parts[7].frame = 1;
                break;
            case 4:
                // Attack 4 lowers the guard, plays patternTable rows 0 to 10 on steps 15 to 25
                // with a swing at 18 and 19, and at 35 restarts the cycle early: frame 0 becomes 1
                // after the increment, so the next call rolls again.
                if (step == 1)
                    lowerGuard();
                if (step >= 15 && step <= 25
                       ) {
                    for (int n = 0; n < patternTable[(step
                            - 15)].length >> 1; n++)
                        parts[patternTable[step - 15
                               ][
                                (n << 1)]].frame = patternTable[step
                                        - 15][
                                        (n << 1) + 1];
                    if (step == 18) {
                        setSlotMotion(parts[6], 6, 17, 1, 1);
                        setSlotMotion(parts[7], 7, -17, 1, 1);
                    } else if (step == 19) {
                        setSlotMotion(parts[6], 6, -17, -1, 1);
                        setSlotMotion(parts[7], 7, 17, -1, 1);
                    }
                } else if (step == 35) {
                    this.frame = 0;
                    if (nextRandomByte() < 128)
                        raiseGuard();
                }
                break;
            case 1:
                // Headings 4 to 11 and 20 to 27 at step 16 and the other sixteen at step 32, so
                // the two volleys together cover all 32.
                if ((step & 0x3) == 0)
                    parts[6].frame = parts[7].frame = 0;
                else if ((step & 0x3) == 2)
                    parts[6].frame = parts[7].frame = 1;
                if (step == 1) {
                    parts[3].frame = 1;
                    if (nextRandomByte() < 128)
                        raiseGuard();
                } else if (step == 16) {
                    int r = 4;
                    for (; r < 12; r++)
                        spawnBullet(2,
                                parts[3].x + 8,
                                parts[3].y + 4, r, 6, 1);
                    for (int n = 20; n < 28
                           ;
                            n++)
                        spawnBullet(2,
                                parts[3].x + 8,
                                parts[3].y + 4, n, 6, 1);
                } else if (step == 32) {
                    for (int n = 0; n < 4; n++)
                        spawnBullet(2,
                                parts[3].x + 8,
                                parts[3].y + 4, n, 6, 1);
                    for (int n2 = 12; n2 < 20
                           ; n2++)
                        spawnBullet(2,
                                parts[3].x + 8,
                                parts[3].y + 4, n2, 6, 1);
                    for (int n2 = 28; n2 < 32
                           ; n2++)
                        spawnBullet(2,
                                parts[3].x + 8,
                                parts[3].y + 4, n2, 6, 1);
                } else if (step == 34)
                    parts[3].frame = 0;
                break;
            case 3:
                // Every 16 steps part 1 lifts by 6, opens at 3, drops back at 10 and at 11 fires
                // headings 2 to 14.
                if (step == 1)
                    parts[6].frame = parts[7].frame = 2;
                else if ((step & 0xf)
                        == 2)
                    setSlotMotion(parts[1], 1, 0, -6, 1);
                else if ((step & 0xf)
                        == 3) {
                    parts[6].frame = parts[7].frame = 3;
                    parts[1].frame = 2;
                } else if ((step & 0xf) == 10
                       )
                    setSlotMotion(parts[1], 1, 0, 6, 1);
                else if ((step & 0xf) == 11
                       ) {
                    parts[1].frame = 1;
                    parts[6].frame = parts[7].frame = 2;
                    for (int n = 2;
                         n < 15
                           ;
                            n++)
                        spawnBullet(2,
                                parts[1].x + 9,
                                parts[1].y
                                        + 12,
                                n, 6, 1);
                } else if (step == 61)
                    parts[6].frame = parts[7].frame = 1;
                break;
            }
            break;
        case 0:
            // Intro: part 1 appears at frame 2, parts 2 and 3 slide out from 5, the arms appear at
            // 13, the guard at 20, and the fight starts at 38.
            switch (frame) {
            case 2:
                parts[1].health = 10;
                parts[1].frame = 2;
                break;
            case 3:
                parts[1].frame = 1;
                break;
            case 4:
                parts[1].frame = 0;
                break;
            case 5:
                parts[1].frame = 1;
                parts[2].health = 10;
                parts[3].health = 10;
                setSlotMotion(parts[2], 2, 0, 3, 5);
                setSlotMotion(parts[3], 3, 0, 3, 5);
                break;
            case 13:
                for (int n = 4; n <= 7; n++)
                    parts[n].health = 10;
                parts[6].frame = parts[7].frame = 3;
                break;
            case 15:
            case 17:
            case 19:
                parts[6].frame = parts[7].frame = 2 - (frame - 15 >> 1);
                break;
            case 20:
                parts[8].health = parts[9].health = 10;
                setSlotMotion(parts[8], 8, -3, 4, 5);
                setSlotMotion(parts[9], 9, 3, 4, 5);
                break;
            case 38:
                this.mode = 1;
                this.frame = 0;
                break;
            }
            if (frame >= 25 && frame <= 35)
                for (int i = 0; i < patternTable[(frame - 25)].length
                        >> 1; i++)
                    parts[patternTable[frame
                            - 25][
                            i << 1]]
                            .frame = patternTable[frame - 25][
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
        // Every part except 0 is repositioned each frame to the body position plus its patternPartOffsets pair
        // and its offsets. patternPartOffsets holds x at 2*i and y at 2*i + 1.
        for (int i = 1; i < this.poolCounts[7]; i++) {
            parts[i].x = bossSprite.x + patternPartOffsets[i << 1] + offsetX[i];
            parts[i].y = bossSprite.y
                    + patternPartOffsets[(i << 1) + 1] + offsetY[i];
        }
    }

    /**
     * Moves and tests player shots (pool 3) against pools 1, 9 and 6 and, in state 12, the boss
     * parts, in that order; the first hit consumes the shot. Then moves enemy bullets (pool 2),
     * advances their speed modes and tests them against the player.
     */
    private void checkCollisions() {
        Sprite s;
        for (int i = this.poolCounts[3] - 1; i >= 0; i--) {
            // Sprites of type shotTypeBase + 5 keep moving but do not animate.
            if ((s = this.actorGroups[3][i]).type != shotTypeBase + 5)
                s.animate();
            s.move();
            if (s.isOffScreen())
                removeSprite(3, i);
            else {
                int j;
                Sprite e;
                for (j = this.poolCounts[1] - 1; j >= 0; j--)
                    if (s.collidesWith(e = this.actorGroups[1][j])) {
                        e.health -= s.health;
                        wrapSprite(e);
                        // Hit effects appear only above videoQuality 0.
                        if (this.videoQuality > 0)
                            spawnEffect(6,
                                    s.centerX(),
                                    s.centerY(),
                                    e.vx, e.vy);
                        removeSprite(3, i);
                        break;
                    }
                if (j < 0) {
                    // Shots pass through group-9 sprites of type enemyTypeBase + 29.
                    for (j = this.poolCounts[9] - 1; j >= 0; j--)
                        if ((e = this.actorGroups[9][j])
                                .type != enemyTypeBase
                                + 29
                                && s.collidesWith(e)) {
                            e.health -= s.health;
                            wrapSprite(e);
                            if (this.videoQuality > 0)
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
                            if (s.collidesWith(
                                    e = this.actorGroups[6][j])) {
                                e.health -= s.health;
                                if (this.videoQuality > 0)
                                    spawnEffect(6,
                                            s.centerX(),
                                            s.centerY(),
                                            e.vx,
                                            e.vy);
                                removeSprite(3, i);
                                break;
                            }
                        // Boss parts are only tested in state 12. A part with hp at zero or below
                        // no longer stops shots, and the damage goes to damageBoss instead of the
                        // part's hp.
                        if (j < 0 && this.state == 12) {
                            for (j = this.poolCounts[7]
                                    - 1; j >= 0; j--)
                                if (s.collidesWith(
                                        e = this.actorGroups[7][j])
                                        && e.health > 0) {
                                    damageBoss(s.health);
                                    if (this.videoQuality > 0)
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
            if (s.getVar(4) == 0)
                s.move();
            else {
                s.moveScripted();
                // Speed mode 1 slows a fast bullet to 3 and mode 2 speeds a slow one to 10, once
                // it is 10 ticks old; setting the origin to the current point lets moveScripted
                // continue from there.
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
                // Age of scripted bullets, read by the speed modes.
                s.incVar(5);
            }
            if (s.isOffScreen())
                removeSprite(2, i);
            else if (this.attackTimer <= 0
                    && this.cooldown <= 0
                    && s.collidesWith(this.player)
                    && this.player.health > 0) {
                // Any contact kills the player outright and removes the bullet. It needs attackTimer
                // and cooldown both run down, and a dead player is not hit again.
                this.player.health = 0;
                removeSprite(2, i);
            }
        }
    }

    /**
     * Beams move by their velocity and hurt only after 8 ticks of age; each direction tests a
     * strip v pixels wide from the orb to the screen edge it faces, 0 the top, 4 the right, 8 the
     * bottom, 12 the left.
     */
    private void updateBeams() {
        Sprite s;
        for (int i = this.poolCounts[10] - 1; i >= 0; i--) {
            (s = this.actorGroups[10][i]).move();
            int v = this.damageTable[s.getVar(6)];
            // the beam only hurts once it has charged for a few frames
            if (this.attackTimer <= 0 && this.cooldown <= 0
                    && this.player.health > 0
                    && s.getVar(5) > 8) {
                switch (s.getVar(0)) {
                case 0:
                    if (this.player.intersects(
                            s.x - (v >> 1),
                            0,
                            v,
                            s.y)) {
                        this.player.health = 0;
                    }
                    break;
                case 4:
                    if (this.player.intersects(
                            s.x,
                            s.y - (v >> 1),
                            SCREEN_WIDTH - s.x,
                            v)) {
                        this.player.health = 0;
                    }
                    break;
                case 8:
                    if (this.player.intersects(
                            s.x - (v >> 1),
                            s.y,
                            v,
                            SCREEN_HEIGHT - s.y)) {
                        this.player.health = 0;
                    }
                    break;
                case 12:
                    if (this.player.intersects(0, s.y - (v >> 1),
                            s.x - 0, v))
                        this.player.health = 0;
                    break;
                }
            }
            s.incVar(5);
            // Removed once the age reaches the lifetime in var 1.
            if (s.getVar(5) >= s.getVar(1)) {
                removeSprite(10, i);
            }
        }
    }

    // Reads one spawn record: kind and flags, x, y, then a word with a parameter, width and height.
    private void readScriptCommand() {
        // The opcode word's high byte is the kind, an index into the kind tables. For opcode word
        // 0x0802 the kind is 8, which kindPools sends to pool 1 as type offset 21.
        int i = this.scriptWords[this.scriptPos] >>> 8;
        this.scriptPos++;
        // Low nibble becomes var 0, the behaviour, and bits 4 to 6 the transform.
        int z = this.scriptWords[this.scriptPos] & 0xff;
        this.scriptPos++;
        // x and y are signed 16-bit values, so spawns can start above or left of the screen.
        short x = (short) this.scriptWords[this.scriptPos];
        this.scriptPos++;
        short y = (short) this.scriptWords[this.scriptPos];
        this.scriptPos++;
        // High byte goes to var 4; the low nibble is the directionTable heading and the next
        // nibble the speed, so 0x0035 gives var 4 = 0, heading 5 and speed 3.
        int p = this.scriptWords[this.scriptPos] >>> 8;
        int w = this.scriptWords[this.scriptPos] & 0xf;
        int h = this.scriptWords[this.scriptPos] >>> 4 & 0xf;
        this.scriptPos++;
        int amount = this.enemyHealth[this.stageIndex][i];
        if (this.gameDifficulty == 0) {
            if ((amount >>= 1) == 0)
                amount = 1;
        } else if (this.gameDifficulty == 2)
            amount <<= 1;
        // On stage index 3 kinds 0 and 3 are skipped, after all five words have been consumed.
        if (stageIndex == 3 && (i == 0 || i == 3))
            return;
        Sprite s;
        switch (this.kindPools[i]) {
        case 0:
            if ((s = spawnLargeEnemy(this.kindTypes[i],
                    amount, x, y, w,
                    h)) != null) {
                s.transform = z >>> 4 & 7;
                s.setVar(0, z & 0xf);
                s.setVar(2, 0);
                s.setVar(1, 0);
                s.setVar(3, 0);
                s.setVar(4, p);
                // s2 is the part array of the last group-9 slot. kindPartTypes[i] holds one init record
                // per part, so s2 needs at least that many entries.
                Sprite[] s2 = this.group9Parts[this.poolCounts[9]
                        - 1];
                for (int t = 0; t < this.kindPartTypes[i].length; t++)
                    initPart(this.kindPartTypes[i][t], x, y,
                            s2[t]);
                switch (i) {
                // The kind 3 turret's part sits 3, 8 pixels in and starts hidden.
                case 3:
                    s2[0].x += 3;
                    s2[0].y += 8;
                    s2[0].health = -1;
                    break;
                // The kind 0 lurker mirrors parts 0 and 5 and starts with its two strike parts
                // hidden.
                case 0:
                    s2[0].transform = 1;
                    s2[5].transform = 1;
                    s2[6].health = s2[7].health = -1;
                    s2[7].transform = 6;
                    break;
                }
            }
            break;
        case 1:
            if ((s = spawnEnemy(this.kindTypes[i],
                    amount, x, y, w,
                    h)) != null) {
                s.transform = z >>> 4 & 7;
                s.setVar(0, z & 0xf);
                s.setVar(2, 0);
                s.setVar(1, 0);
                s.setVar(3, 0);
                s.setVar(4, p);
                Sprite[] ss = this.group1Parts[this.poolCounts[1]
                        - 1];
                for (int t = 0; t < this.kindPartTypes[i].length; t++)
                    initPart(this.kindPartTypes[i][t], x, y,
                            ss[t]);
                // Kinds 1, 6 and 7 mirror part 1; kind 8 mirrors parts 3 and 4.
                switch (i) {
                case 6:
                case 7:
                case 1:
                    ss[1].transform = 1;
                    break;
                case 8:
                    ss[3].transform = 1;
                    ss[4].transform = 1;
                    break;
                }
            }
            break;
        }
    }

    // Advances the script clock and runs every command whose time has come.
    private void runScript() {
        this.stageTicks++;
        // scrollSpeedY is 0 or negative, so scriptDistance grows by its size each tick; at speed
        // -2 a trigger of 100 is reached on tick 50, and at speed 0 the script waits.
        this.scriptDistance -= this.scrollSpeedY;
        // Nothing runs once the cursor reaches the last word.
        if (this.scriptPos >= this.scriptWords.length - 1)
            return;
        // Commands run while the word at the cursor is at most scrollSpeedX. Each call lowers
        // scrollSpeedX by scrollSpeedY, so scrollSpeedY sets the script speed, and opcode 1 can change it
        // mid-script.
        while (this.scriptWords[this.scriptPos] <= this.scriptDistance) {
            // Steps from the trigger word to the opcode word; a speed entry takes two words in all
            // and a spawn six.
            this.scriptPos++;
            switch (this.scriptWords[this.scriptPos] & 0xff) {
            case 1:
                int u;
                u = (this.scriptWords[this.scriptPos] >>> 8) << 2;
                this.scriptPos++;
                this.scrollSpeedX = this.deltas[u];
                this.scrollSpeedY = this.deltas[u + 1];
                break;
            case 2:
                readScriptCommand();
                break;
            }
        }
    }

    /**
     * Two modes share this routine. With measure set it is a measuring pass: it rebuilds the
     * line-start table in lineStarts, the colour runs and lineCount, and draws from line 0. With
     * measure clear it draws lines firstLine to firstLine+line-1 using the tables from the last
     * measuring pass, so those must match the same text.
     */
    private final void drawWrappedChars(char[] chars, int length, int firstLine, int x0, int y0, int w, int h, boolean measure) {
        int x;
        int lx;
        if (measure) {
            layoutLength = length;
            x = 0;
            lx = 0;
        } else {
            lx = x = lineStarts[firstLine];
        }
        int lineWidth = 0;
        // Lines that fit in the box; the drawing pass skips lines outside firstLine to firstLine +
        // line - 1.
        int line = h / charHeight;
        visibleLines = line;
        int j = measure ? 0 : firstLine;
        if (!measure) {
            // Stops at the start of the line after the last visible one. For example, with k=2,
            // line=5 and lineCount=10, drawing ends at lineStarts[7].
            length = Math.min(lineStarts[Math.min(lineCount, firstLine + Math.min(lineCount, line))], length);
            // restore the colour that was active at the first visible line
            for (int i = 0; i < colorRuns[colorRuns.length - 1] && x > colorRuns[i << 1]; i++) {
                graphics.setColor(colorRuns[(i << 1) + 1]);
            }
        } else {
            lineStarts[0] = 0;
            colorRuns[colorRuns.length - 1] = 0;
        }
        // dp means the line has no word yet, so leading spaces are skipped; dx means the next word
        // still has to be measured.
        boolean dp = true;
        boolean dx = true;
        while (x < length) {
            int y = y0 + charHeight * (j - firstLine);
            char ch = chars[x];
            if (dx) {
                // measure the next word to see whether it still fits on this line
                int wordWidth = lineWidth;
                int ly = x;
                while (ly < length && wordWidth <= w) {
                    if (chars[ly] != ' ' && chars[ly] != '\n') {
                        wordWidth += font.charWidth(chars[ly]);
                        ly++;
                        continue;
                    }
                    dx = false;
                    if (wordWidth > 0) {
                        dp = false;
                    }
                    break;
                }
                // A word that would overflow moves to a new line, unless it is the first on its
                // line.
                if (wordWidth > w && !dp) {
                    if (j >= firstLine && j < firstLine + line && x > lx) {
                        graphics.drawChars(chars, lx, x - lx, x0, y, 0);
                    }
                    j++;
                    if (measure) {
                        lineStarts[j] = x;
                    }
                    lineWidth = 0;
                    lx = x;
                    dp = true;
                    dx = true;
                    continue;
                }
            }
            // A newline ends the current line and starts a fresh one after it.
            if (ch == '\n') {
                if (j >= firstLine && j < firstLine + line && x > lx) {
                    graphics.drawChars(chars, lx, x - lx, x0, y, 0);
                }
                j++;
                x++;
                if (measure) {
                    lineStarts[j] = x;
                }
                lineWidth = 0;
                lx = x;
                dp = true;
                dx = true;
                continue;
            }
            // A '$' and the letter after it are never drawn. The letter selects colorTable[letter -
            // 'a'], so '$' must not be the last character and the letter must index inside colorTable.
            if (ch == '$') {
                x++;
                graphics.setColor(colorTable[chars[x] - 'a']);
                lx = x + 1;
                if (measure) {
                    colorRuns[colorRuns[colorRuns.length - 1] << 1] = x;
                    colorRuns[(colorRuns[colorRuns.length - 1] << 1) + 1] = colorTable[chars[x] - 'a'];
                    colorRuns[colorRuns.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    if (dp) {
                        lx++;
                        lineWidth -= font.charWidth(ch);
                    }
                    dx = true;
                }
                lineWidth += font.charWidth(ch);
            }
            // A single word wider than the box is broken here, mid-word.
            if (lineWidth > w) {
                if (j >= firstLine && j < firstLine + line) {
                    graphics.drawChars(chars, lx, x - lx, x0, y, 0);
                }
                j++;
                if (measure) {
                    lineStarts[j] = x;
                }
                lineWidth = 0;
                lx = x;
                dp = true;
                continue;
            }
            x++;
        }
        // Draws and counts the last, unterminated line.
        if (x > lx) {
            if (j >= firstLine && j < firstLine + line) {
                graphics.drawChars(chars, lx, x - lx, x0, y0 + charHeight * (j - firstLine), 0);
            }
            j++;
            if (measure) {
                lineStarts[j] = x;
            }
        }
        // Only a measuring pass updates lineCount, so drawing passes keep the measured total.
        if (measure) {
            lineCount = j;
        }
    }

    private final void drawWrappedText(String text, int firstLine, int x, int y, int w, int h) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        // Line data is rebuilt only when the length differs from the cached layoutLength or, for texts
        // over 10 chars, when the first 10 chars differ from layoutPrefix. A same-length text of 10
        // chars or fewer reuses the old layout.
        boolean reset = layoutLength != length || (length > 10 && !layoutPrefix.equals(text.substring(0, 10)));
        if (reset && length > 10) {
            layoutPrefix = text.substring(0, 10);
        }
        drawWrappedChars(chars, length, firstLine, x, y, w, h, reset);
    }

    /**
     * Each code loads its set only once. The resource holds imageSetSizes[code] images, each as a
     * 16-bit length followed by the image bytes. The byte buffer is reused and only grows. Any
     * exception leaves the array partly filled.
     */
    private void loadImageSet(int code) {
        try {
            InputStream is = null;
            Image[] images = null;
            byte img[] = null;
            switch (code) {
                case 0:
                    if (softKeyImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/als");
                    images = softKeyImages = new Image[imageSetSizes[code]];
                    break;
                case 1:
                    if (cloudImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/cloud");
                    images = cloudImages = new Image[imageSetSizes[code]];
                    break;
                case 2:
                    if (backdropImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/dlg");
                    images = backdropImages = new Image[imageSetSizes[code]];
                    break;
                case 3:
                    if (menuImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/mu");
                    images = menuImages = new Image[imageSetSizes[code]];
                    break;
                case 4:
                    if (choiceImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/sel");
                    images = choiceImages = new Image[imageSetSizes[code]];
                    break;
                case 5:
                    if (hudIcons != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/ui");
                    images = hudIcons = new Image[imageSetSizes[code]];
                    break;
            }
            // readShort reads the length from is while data.readFully reads the bytes;
            // DataInputStream adds no buffering, so both stay at the same position.
            DataInputStream data = new DataInputStream(is);
            for (int i = 0; i < imageSetSizes[code]; i++) {
                short imgLen = readShort(is);
                if (img == null || img.length < imgLen) {
                    img = new byte[imgLen];
                }
                data.readFully(img, 0, imgLen);
                images[i] = Image.createImage(img, 0, imgLen);
            }
            is.close();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234. Values from 0x8000 come back negative.
     */
    private static short readShort(InputStream stream) throws IOException {
        return (short) (stream.read() & 0xff | stream.read() << 8 & 0xff00);
    }

    /**
     * Little-endian 32-bit read, low byte first.
     */
    private static int readInt(InputStream stream) throws IOException {
        return stream.read() & 0xff | stream.read() << 8 & 0xff00 | stream.read() << 16 & 0xff0000
                | stream.read() << 24 & ~0xffffff;
    }

    /**
     * Marks which sprite types to load: every type below enemyTypeBase, those the stage lists in
     * each appear table offset by their base, and two debris types. Any exception leaves loading
     * incomplete without notice.
     */
    private void loadStageSprites() {
        InputStream fis;
        try {
            for (int i = 0; i < 58; i++) {
                typeNeeded[i] = false;
            }
            for (int i = 0; i < enemyTypeBase; i++) {
                typeNeeded[i] = true;
            }
            for (int i = 0; i < stageEnemyTypes[stageIndex].length; i++) {
                typeNeeded[enemyTypeBase + stageEnemyTypes[stageIndex][i]] = true;
            }
            for (int i = 0; i < stageEffectTypes[stageIndex].length; i++) {
                typeNeeded[effectTypeBase + stageEffectTypes[stageIndex][i]] = true;
            }
            for (int i = 0; i < stageShotTypes[stageIndex].length; i++) {
                typeNeeded[shotTypeBase + stageShotTypes[stageIndex][i]] = true;
            }
            for (int i = 0; i < 2; i++) {
                typeNeeded[pickupTypeBase + i] = true;
            }
            fis = getClass().getResourceAsStream("/i");
            if (colorPalette == null) {
                colorPalette = new int[256 * 3];
                for (int i = 0; i < 256 * 3; i++) {
                    colorPalette[i] = readInt(fis) | 0xff000000;
                }
            } else {
                // The palette read by initGame is kept, so its 3072 bytes are only skipped here.
                new DataInputStream(fis).skipBytes(256 * 3 * 4);
            }
            loadSprites(fis, typeNeeded);
            fis.close();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads the stage file in order: fill colour, a 16-bit value, layer B size, cells and
     * attributes, layer A size, cells and attributes, then the script. Each attribute byte holds a
     * transform number in its low nibble and the tile's palette block in its high nibble.
     */
    private void loadStage(int stageNo) {
        try {
            InputStream is = getClass().getResourceAsStream("/s" + stageNo);
            // Tile numbers that never appear keep -1, so loadTileImages skips them.
            for (int i = 0; i < tilePaletteA.length; i++) {
                tilePaletteA[i] = -1;
                tilePaletteB[i] = -1;
            }
            advanceLoading(5, true);
            bgColor = readInt(is) | 0xff000000;
            audioVolume = readShort(is);
            mapWidthB = readShort(is);
            mapHeightB = readShort(is);
            int width = mapWidthB;
            mapTilesB = new byte[mapWidthB * mapHeightB];
            mapTransformsB = new short[mapWidthB * mapHeightB];
            for (int i = 0; i < mapHeightB; i++) {
                for (int j = 0; j < mapWidthB; j++) {
                    mapTilesB[i * width + j] = (byte) is.read();
                }
            }
            advanceLoading(10, true);
            int c;
            for (int i = 0; i < mapHeightB; i++) {
                for (int j = 0; j < mapWidthB; j++) {
                    c = (byte) is.read();
                    mapTransformsB[i * width + j] = (short) transformTable[c & 0xf];
                    // Later cells overwrite earlier ones, so every use of a tile number in a layer
                    // shares the last palette block read for it.
                    tilePaletteB[mapTilesB[i * width + j] & 0xff] = (c >> 4) & 0xf;
                }
            }
            advanceLoading(20, true);
            mapWidthA = readShort(is);
            mapHeightA = readShort(is);
            width = mapWidthA;
            mapTilesA = new byte[mapWidthA * mapHeightA];
            mapTransformsA = new short[mapWidthA * mapHeightA];
            for (int i = 0; i < mapHeightA; i++) {
                for (int j = 0; j < mapWidthA; j++) {
                    mapTilesA[i * width + j] = (byte) is.read();
                }
            }
            advanceLoading(25, true);
            for (int i = 0; i < mapHeightA; i++) {
                for (int j = 0; j < mapWidthA; j++) {
                    c = (byte) is.read();
                    mapTransformsA[i * width + j] = (short) transformTable[c & 0xf];
                    tilePaletteA[mapTilesA[i * width + j] & 0xff] = (c >> 4) & 0xf;
                }
            }
            advanceLoading(30, true);
            // The script length is a 16-bit count of words.
            short sclLen = readShort(is);
            scriptWords = new char[sclLen];
            for (int i = 0; i < sclLen; i++) {
                scriptWords[i] = (char) readShort(is);
            }
            is.close();
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Everything from the previous stage is released before loading. stageIndex is set before
     * loadStageSprites because that method reads the appear tables for stageIndex.
     */
    private final void enterStage(int stageNo) {
        advanceLoading(0, true);
        freeBossImages();
        freeMapData();
        freeCanvasBuffers();
        collectGarbage();
        freeStageImages();
        clearSpriteGrids();
        advanceLoading(10, true);
        System.gc();
        charging = false;
        companionDropped = false;
        try {
            stageIndex = stageNo;
            advanceLoading(20, true);
            loadStage(stageNo);
            advanceLoading(30, true);
            loadStageSprites();
            advanceLoading(70, true);
            loadTileImages();
            advanceLoading(80, true);
            if (backBuffer == null) {
                backBuffer = Image.createImage(SCREEN_WIDTH, 176);
                bufferGraphics = backBuffer.getGraphics();
            }
            initSpritePools();
            try {
                bossSprite = actorGroups[7][0];
                player = actorGroups[0][0];
                flameSprite = actorGroups[0][1];
                auraSprite = actorGroups[0][2];
                deathSprite = actorGroups[0][3];
                player.init(0, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                flameSprite.init(1, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                auraSprite.init(2, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                deathSprite.init(3, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                // poolCounts is replaced here, so no count survives from the previous stage; pool
                // 0 starts full with the four player sprites.
                poolCounts = new int[11];
                poolCounts[0] = 4;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            advanceLoading(90, true);
            scriptPos = 0;
            scriptDistance = 0;
            scrollX = 0;
            // The camera starts at the map bottom. With 100 rows, 100*16 - 160 = 1440. drawnRowY
            // starts one buffer height, 176, above the bottom.
            scrollY = (mapHeightA << 4) - SCREEN_HEIGHT;
            layerX = 0;
            layerY = (mapHeightA << 4) - SCREEN_HEIGHT;
            ringRowY = 0;
            drawnRowY = (mapHeightA << 4) - 176;
            controlEnabled = true;
            player.mode = 1;
            player.moveTo(64, 120);
            clearPools();
            advanceLoading(95, true);
            stageTicks = 0;
            // The stage starts with 80 ticks of invincibility.
            cooldown = 80;
            startMusic();
            if (stageIndex == 4) {
                bossCooldown = -1;
            }
            fullRedraw = true;
            advanceLoading(100, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In state 12 the map no longer scrolls. bossScrollY cycles 0, 4, 8, 12 to keep a scroll effect,
     * and only while the stage's bossScrollLoops entry is set and currentPhase is below 5.
     */
    private void updateScroll() {
        if (state == 12 && stageBosses[stageIndex] >= 0) {
            if (bossScrollLoops[stageBosses[stageIndex]] && currentPhase < 5) {
                bossScrollY += 4;
                if (bossScrollY >= 16) {
                    bossScrollY = 0;
                }
            }
            return;
        }
        scrollX += scrollSpeedX;
        scrollY += scrollSpeedY;
        layerX += layerSpeedX;
        layerY += layerSpeedY;

        // Reaching the map top switches to state 12 once. With a stageBosses entry, the images in
        // enemyTypeBase..effectTypeBase and the map data are released before loading. Without one,
        // currentPhase jumps to 8.
        if (scrollY <= tileSize && state != 12) {
            if (stageBosses[stageIndex] >= 0) {
                poolCounts[1] = 0;
                poolCounts[9] = 0;
                for (int i = enemyTypeBase; i < effectTypeBase; i++) {
                    images[i] = null;
                }
                collectGarbage();
                freeMapData();
                freeEnemyPools();
                loadBossImages(stageBosses[stageIndex]);
                state = 12;
                loadPhase(0);
                bossScrollY = 0;
            } else {
                state = 12;
                currentPhase = 8;
            }
        }
    }

    /**
     * backBuffer acts as a ring of 11 tile rows, 128x176. The first call after a stage load
     * fills all 88 cells. After that, one row is redrawn each time the camera passes drawnRowY.
     * The layout assumes tileSize equals the 16-pixel step used by the <<4 and >>4 shifts.
     */
    private final void drawScrollField() {
        try {
            if (fullRedraw) {
                fullRedraw = false;
                bufferGraphics.setColor(bgColor);
                int c;
                // Rows start one above the camera's top row: with scrollY 1440 and speed 0, (1440
                // >> 4) - 1 = 89, so rows 89 to 99 fill the buffer. c steps through consecutive
                // cells with 8 per row, which keeps rows aligned only when mapWidthA is 8.
                c = ((((scrollY - scrollSpeedY >> 4)) - 1) * mapWidthA);
                for (int i = 0; i < 11; i++) {
                    for (int j = 0; j < 8; j++) {
                        int index = mapTilesA[c] & 0xff;
                        if (index == 0) {
                            bufferGraphics.fillRect(j << 4, i << 4, tileSize, tileSize);
                        } else {
                            bufferGraphics.drawRegion(tileImagesA[index], 0, 0, tileSize, tileSize, mapTransformsA[c], j << 4, i << 4, 0);
                        }
                        index = mapTilesB[c] & 0xff;
                        if (index != 0) {
                            bufferGraphics.drawRegion(tileImagesB[index], 0, 0, tileSize, tileSize, mapTransformsB[c], j << 4, i << 4, 0);
                        }
                        c++;
                    }
                }
            }
            // Each time the camera reaches drawnRowY, the map row one tile higher is drawn into
            // the ring slot above the last one.
            if (scrollY <= drawnRowY) {
                drawnRowY -= tileSize;
                bufferGraphics.setColor(bgColor);
                int y = 0;
                int type;
                int index;
                int c;
                c = (drawnRowY >> 4);
                c *= mapWidthA;
                ringRowY -= tileSize;
                // The slot index wraps to the last of the 11 slots, tileSize*10, so rows keep
                // cycling through the buffer.
                if (ringRowY < 0) {
                    ringRowY = tileSize * 10;
                }
                // Rows above the map top are not drawn.
                if (c >= 0) {
                    y = ringRowY;
                    for (int i = 0; i < 8; i++) {
                        index = mapTilesA[c] & 0xff;
                        if (index == 0) {
                            bufferGraphics.fillRect(i << 4, y, tileSize, tileSize);
                        } else {
                            bufferGraphics.drawRegion(tileImagesA[index], 0, 0, tileSize, tileSize, mapTransformsA[c], i << 4, y, 0);
                        }
                        type = mapTilesB[c] & 0xff;
                        if (type != 0) {
                            bufferGraphics.drawRegion(tileImagesB[type], 0, 0, tileSize, tileSize, mapTransformsB[c], i << 4, y, 0);
                        }
                        c++;
                    }
                }
            }
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (state == 12) {
                // The buffer is drawn twice, 176 apart, so the part that wrapped around the ring
                // also reaches the screen. bossScrollY adds the looping scroll used once scrolling
                // has stopped.
                graphics.drawImage(backBuffer, 0, -ringRowY - scrollY + drawnRowY + bossScrollY, 0);
                graphics.drawImage(backBuffer, 0, -ringRowY - scrollY + drawnRowY + 176 + bossScrollY, 0);
            } else {
                graphics.drawImage(backBuffer, 0, -ringRowY - scrollY + drawnRowY, 0);
                graphics.drawImage(backBuffer, 0, -ringRowY - scrollY + drawnRowY + 176, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawStageSelect() {
        drawBackground();
        drawPageTitle(0);
        drawEffects();
        // The stage label appears only after screenTicks passes 5.
        if (screenTicks > 5) {
            drawHighlightBar(13 + 18 * (menuIndex + 2));
            graphics.setColor(0xFFC139);
            graphics.drawString("Stage " + (menuIndex + 1), 8 + 5 * menuIndex, 13 + 18 * (menuIndex + 2), 0);
        }
        drawFrame();
    }

    /**
     * Draws three menu images as one decoration; drawHighScores places one behind each row.
     */
    private void drawLogo(int x, int y) {
        graphics.drawImage(menuImages[8], x, y, 0);
        graphics.drawImage(menuImages[9], x + 24, y + 4, 0);
        graphics.drawImage(menuImages[10], x + 52, y + 13, 0);
    }

    private void drawHighScores(boolean isNewRecord) {
        try {
            drawBackground();
            drawEffects();
            drawFrame();
            drawPageTitle(1);
            graphics.drawImage(menuImages[6], 83, 7, 0);
            drawAlignedString(difficultyNames[menuIndex], 104, 7, 1);
            if (menuIndex > 0) {
                graphics.drawImage(menuImages[7], 85, 14, 0);
            }
            if (menuIndex < 2) {
                drawSprite(menuImages[7], 116, 14, 1);
            }
            if (menuOffset > 0) {
                drawSprite(menuImages[7], 4, 22, 4);
            }
            if (menuOffset < 2) {
                drawSprite(menuImages[7], 4, SCREEN_HEIGHT - 20, 6);
            }
            graphics.setColor(0xD9ED00);
            // Four of the six ranks show at once; menuOffset 0 to 2 chooses the first, and rank
            // numbers are drawn from 1.
            for (int i = 0; i < 4; i++) {
                drawLogo(7, 40 + menuSpacing * i);
                drawNumber(menuOffset + 1 + i, 11, 40 + menuSpacing * i + 5);
                drawNumberAligned(scores[menuIndex][menuOffset + i], 117, 40 + menuSpacing * i + 11, true);

            }
            for (int i = 0; i < 4; i++) {
                if (menuOffset + i == highScoreIndex && isNewRecord) {
                    continue;
                }
                drawAlignedString(highScoreNames[menuIndex][menuOffset + i], 63, 40 + menuSpacing * i + 9 - fontHeight, 1);
            }
            if (isNewRecord && (frameCounter & 0xf) < 8) {
                drawAlignedString("your name", 63, 40 + menuSpacing * (highScoreIndex - menuOffset) + 9 - fontHeight, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void paintScreen() {
        switch (nextState) {
            case 0:
                if (logoImage != null && logoTicks != 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(logoImage, SCREEN_WIDTH - logoImage.getWidth() >> 1, SCREEN_HEIGHT - logoImage.getHeight() >> 1, 0);
                }
                break;
            case 1:
                if (menuImages[0] != null) {
                    drawStartPrompt();
                }

                break;
            case 2:
                drawMenuSelection();
                drawSoftKeys(0, 1);

                break;

            case 12:
            case 3:
                int c[] = saveClip();
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawScrollField();
                drawPool(9);
                drawParticleLayer(1);
                drawHud();
                drawPool(1);
                if (nextState == 12) {
                    drawStageSprites();
                }
                drawPool(6);
                drawPool(3);
                drawPool(8);
                drawPool(2);
                drawBeams();
                drawPlayer();
                drawPool(5);
                drawPool(4);
                drawParticleLayer(0);
                restoreClip(c);
                // Opening curtain. At stageTicks 0 each band is 80 high and the screen is
                // covered. At 6 each band is 40, and at 12 they are gone.
                if (nextState == 3 && stageTicks <= 12) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    int distance = (12 - stageTicks) * 80 / 12;
                    graphics.fillRect(0, 0, SCREEN_WIDTH, distance);
                    graphics.fillRect(0, SCREEN_HEIGHT - distance, SCREEN_WIDTH, distance);
                }
                drawSoftKeys(0, -1);
                break;

            case 4:
                drawStageSelect();
                drawSoftKeys(0, 1);
                break;
            case 5:
                drawHighScores(false);
                drawSoftKeys(0, 1);
                break;
            case 6:
                drawHighScores(true);
                drawSoftKeys(0, 1);
                break;
            case 7:
                drawPauseMenu();
                drawSoftKeys(0, 1);
                break;
            case 8:
                showMessage(false, "Copyright: \nExample Studio\n\nProgram\uff1aAlex Doe\nDesign\uff1aSam Roe\nGraphics\uff1aKim Poe");
                drawSoftKeys(0, 1);
                break;
            case 9:
                showMessage(true, "Story:\nIt's 1 thound years after the Allien attack. During these years againist alliens, Magic-Wing hero learned how to fly in the air and many wonderful magic. Some day, Magic-Wing hero was flying in the air, then he felt in the saint hill,So he fly down to find problem.\n\nGuide:\nThere are 4 stages in this game. Auto fire (stop when charging power). Player can get shields during the game and he can only bear 1 hit without shields.\n\nControl:\nLeft soft key:Game Menu\nD-pad:move\nNum 1/3:charge power on/off\nNum 7/9 Magic power up/down\nNum 5:Power release\nkey #/*:teleport(item required)");
                drawSoftKeys(0, 1);
                break;
            case 10:
                drawBackground();
                drawEffects();
                break;
            case 13:
                // Closing curtain. screenTicks 0 shows nothing and 16 gives two 80-pixel bands that
                // black out the 160-pixel screen.
                if (screenTicks <= 16) {
                    int distance = 80 * screenTicks / 16;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, distance);
                    graphics.fillRect(0, SCREEN_HEIGHT - distance,
                            SCREEN_WIDTH, distance);
                }
                break;
            case 14:
                drawEndingScreen(true);
                drawSoftKeys(0, -1);
                break;
            case 16:
                drawEndingScreen(false);
                drawSoftKeys(0, -1);
                break;
            case 19:
                drawOptions(false);
                drawSoftKeys(0, 1);
                break;
            case 20: {
                drawOptions(true);
                drawSoftKeys(0, 1);
            }
            break;
            case 21: {
                drawScrollField();
                drawPool(9);
                drawHud();
                drawPool(1);
                if (historyLength > 0 && stateStack[historyLength - 1] == 12) {
                    drawStageSprites();
                }
                drawPlayer();
                drawDialogue();
                drawSoftKeys(0, 1);
            }
            break;
            case 22:
                drawBonusRoom();
                break;
            default:
                break;
        }
        if (fadeMode != 0) {
            drawTransition();
        }
    }

  // Readies graphics for a full-screen page.
  private void prepareScreen() {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  private void showMessage(boolean isHelp, String text) {
    prepareScreen();
    drawBackground();
    drawFrame();
    // Title 3 is Help, 4 About.
    drawPageTitle(isHelp ? 3 : 4);
    drawSelectionBox(8, 24, 112, 118);
    graphics.setColor(63423);
    drawWrappedText(text, textLine, 13, 28, 105, 114);
    drawScrollBar();
  }

  public final void keyPressed(int key) {
    if (playerGrabbed) {
      grabTimer -= 2;
      if (grabTimer <= 0) {
        playerGrabbed = false;
      }
    }
    heldKey = key;
    switch (heldKey) {
      case -4:
      case KEY_NUM6:
        keyStates[3] = true;
        break;
      case -3:
      case KEY_NUM4:
        keyStates[2] = true;
        break;
      case -2:
      case KEY_NUM8:
        keyStates[1] = true;
        break;
      case -1:
      case KEY_NUM2:
        keyStates[0] = true;
        break;
      case KEY_NUM1:
      case KEY_NUM3:
        // keys 1 and 3 toggle charging during play
        if (state != 3 && state != 12) {
          break;
        }
        // Charging can always stop. Starting it also needs controlEnabled and companionDropped clear.
        if (charging) {
          charging = false;
          break;
        }
        if (!companionDropped && controlEnabled) {
          charging = true;
        }
        break;
      default:
        break;
    }
    keyCode = key;
  }

  public final void keyReleased(int key) {
    switch (key) {
      case -4:
      case KEY_NUM6:
        keyStates[3] = false;
        moveHoldTime = 0;
        break;
      case -3:
      case KEY_NUM4:
        keyStates[2] = false;
        moveHoldTime = 0;
        break;
      case -2:
      case KEY_NUM8:
        keyStates[1] = false;
        break;
      case -1:
      case KEY_NUM2:
        keyStates[0] = false;
        break;
      default:
        break;
    }
    keyReleased = true;
  }

  private void drawNumber(int value, int x, int y) {
    // -1 selects the glyph stored after the ten digits
    if (value == -1) {
      graphics.setClip(x, y, 8, 8);
      graphics.drawImage(softKeyImages[2], x - 80, y, 0);
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      return;
    }
    String text = Integer.toString(value);
    for (int pos = 0; pos < text.length(); pos++) {
      int digit = text.charAt(pos) - '0';
      graphics.setClip(x + pos * 8, y, 8, 8);
      graphics.drawImage(softKeyImages[2], x + (pos - digit) * 8, y, 0);
    }
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  private void drawNumberAligned(int value, int x, int y, boolean alignRight) {
    String text = Integer.toString(value);
    if (alignRight) {
      x -= 8 * text.length();
    }
    drawNumber(value, x, y);
  }

  private void setScore(int newScore) {
    if (newScore > 99999999) {
      newScore = 99999999;
    }
    // an extra life every 80000 points
    if (newScore > this.score && this.score / 80000 < newScore / 80000) {
      extraLives++;
    }
    this.score = newScore;
  }

  private void addScore(int points) {
    setScore(score + points + 100 * gameDifficulty);
  }

  private void drawBossGauge() {
    int value = 0;
    switch (stageBosses[stageIndex]) {
      case -1:
        return;
      case 0:
        switch (mode) {
          case 0:
            value = bossSprite.health;
            break;
          case 2:
            value = actorGroups[7][17].health;
            break;
          default:
            break;
        }
        break;
      case 1:
      case 2:
        value = bossSprite.health;
        break;
      default:
        break;
    }
    int width = value * 65 / gaugeMax;
    graphics.setColor(16754690);
    graphics.drawRect(30, 3, 66, 2);
    graphics.setColor(2171169);
    graphics.fillRect(31, 4, 65, 1);
    graphics.setColor(4784124);
    graphics.fillRect(31, 4, width, 1);
  }

  private void drawHud() {
    graphics.drawImage(hudIcons[0], 2, 5, 0);
    drawNumber(-1, 24, 6);
    drawNumber(extraLives - 1, 34, 6);
    drawNumberAligned(score, 124, 6, true);
    graphics.setColor(7012434);
    graphics.fillRect(0, 139, 31, 10);
    graphics.setColor(124671);
    graphics.drawRect(0, 139, 30, 9);
    graphics.drawLine(9, 139, 9, 147);
    graphics.drawLine(9, 143, 29, 143);
    if (powerCharge > 0) {
      graphics.setColor(16738560);
      graphics.fillRect(10, 144, powerCharge, 4);
    }
    for (int slot = 0; slot < 4; slot++) {
      if (powerLevel > slot && (slot + 1 != powerSelection || (frameCounter & 3) < 2)) {
        graphics.setColor(16776960);
      } else {
        graphics.setColor(16738560);
      }
      graphics.drawLine(10 + 5 * slot, 141, 13 + 5 * slot, 141);
    }
    if (powerLevel > 0) {
      drawNumber(powerSelection, 1, 140);
    }
    if (state == 12) {
      drawBossGauge();
    }
    if (shieldCount > 0 && (frameCounter & 7) < 4) {
      graphics.drawImage(hudIcons[2], 0, 134, 0);
      if (shieldCount > 1) {
        graphics.drawImage(hudIcons[2], 0, 131, 0);
      }
    }
    if (powerUps[1]) {
      graphics.drawImage(hudIcons[1], 16, 132, 0);
      drawNumber(-1, 30, 133);
      drawNumber(2, 37, 133);
    }
  }

  private void drawSoftKeys(int left, int right) {
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    if (left == 0) {
      graphics.drawImage(softKeyImages[0], 2, SCREEN_HEIGHT - softKeyImages[0].getHeight() - 2, 0);
    } else if (left == 1) {
      graphics.drawImage(softKeyImages[1], 2, SCREEN_HEIGHT - softKeyImages[1].getHeight() - 2, 0);
    }
    if (right == 1) {
      graphics.drawImage(softKeyImages[1], SCREEN_WIDTH - softKeyImages[1].getWidth() - 2, SCREEN_HEIGHT - softKeyImages[1].getHeight() - 2, 0);
      return;
    }
    if (right == 0) {
      graphics.drawImage(softKeyImages[0], SCREEN_WIDTH - softKeyImages[0].getWidth() - 2, SCREEN_HEIGHT - softKeyImages[0].getHeight() - 2, 0);
    }
  }

  public final void paint(Graphics graphics) {
    this.graphics = graphics;
    this.graphics.setFont(font);
    if (loading) {
      drawLoading();
    } else {
      paintScreen();
    }
    this.graphics = null;
  }

  private void drawOptions(boolean showAll) {
    prepareScreen();
    drawBackground();
    drawPageTitle(2);
    drawFrame();
    for (int row = 0; row < (showAll ? 3 : 2); row++) {
      graphics.setColor(11609931);
      if (row == menuIndex) {
        graphics.setColor(16761145);
      }
      drawAlignedString(optionLabels[row] + ":", 64, 30 + 20 * row, 2);
      int choice = 0;
      switch (row) {
        case 0:
          choice = soundOn ? 1 : 0;
          break;
        case 1:
          choice = videoQuality;
          break;
        case 2:
          choice = gameDifficulty;
          break;
        default:
          break;
      }
      graphics.drawString(optionValues[row][choice], 74, 30 + 20 * row, 0);
    }
  }

  /**
   * load the Sprites
   */
  private final void loadSprites(InputStream input, boolean[] typeUsed)
  throws Exception {
    // skipBytes goes on until all is skipped, where skip may stop at a buffer's edge.
    DataInputStream skipper = new DataInputStream(input);
    enemyTypeBase = 4;
    short imageCount = readShort(input);
    images = new Image[imageCount];
    frameWidths = new short[imageCount];
    frameHeights = new short[imageCount];
    stripWidths = new short[imageCount];
    flashStrips = new boolean[imageCount];

    effectTypeBase = readShort(input);
    hitboxBytes = new int[effectTypeBase * 4];
    for (int i = 0; i < effectTypeBase; i++) {
      if (typeUsed[i]) {
        // Shifting by 4 turns the stored palette number into the start of a 16-entry block. For
        // example, 3 gives 48, and nibble 5 then reads colorPalette[53].
        int colFirst = (input.read() << 4);
        int colRepeatIndex;

        if ((colRepeatIndex = input.read()) != 255) {
          flashStrips[i] = true;
          colRepeatIndex <<= 4;
        } else {
          flashStrips[i] = false;
        }
        short frameWidth = readShort(input);
        hitboxBytes[i * 4] = ((input.read() & 0xFF));
        hitboxBytes[i * 4 + 1] = ((input.read() & 0xFF));
        hitboxBytes[i * 4 + 2] = ((input.read() & 0xFF));
        hitboxBytes[i * 4 + 3] = ((input.read() & 0xFF));
        short stripWidth = readShort(input);
        short frameHeight = readShort(input);
        stripWidths[i] = ((short) (stripWidth * (flashStrips[i] ? 2 : 1)));
        frameWidths[i] = frameWidth;
        frameHeights[i] = frameHeight;
        // The pixel buffer doubles with flashStrips, but the stream still supplies only stripWidth *
        // frameHeight / 2 bytes.
        int[] pixels = new int[stripWidth * frameHeight * (flashStrips[i] ? 2 : 1)];
        decodeSprite(input, pixels, colFirst, colRepeatIndex, (short) 0, colorPalette, stripWidth, frameHeight, flashStrips[i]);
        images[i] = Image.createRGBImage(pixels, stripWidth * (flashStrips[i] ? 2 : 1), frameHeight, true);
      } else {
        // Skips the colFirst byte, the repeat byte, the two-byte frameWidth and the four pose bytes,
        // then the packed pixels at two per byte. This must match what the used branch reads, or
        // every later entry is misaligned.
        skipper.skipBytes(8);
        skipper.skipBytes(readShort(input) * readShort(input) >> 1);
      }
    }

    int[] groupCounts = new int[3];

    for (int i = 0; i < 3; i++)
      groupCounts[i] = readShort(input);

    // Weapon images continue the index range after the animations, so typeUsed and images must
    // cover effectTypeBase plus all three weapon counts.
    int l = effectTypeBase;
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < groupCounts[i]; j++) {
        if (typeUsed[l]) {
          int colFirst = (input.read() << 4);
          short frameWidth = readShort(input);
          short stripWidth = readShort(input);
          short frameHeight = readShort(input);
          stripWidths[l] = stripWidth;
          frameWidths[l] = frameWidth;
          frameHeights[l] = frameHeight;
          int[] pixels = new int[stripWidth * frameHeight];
          decodeSprite(input, pixels, colFirst, 0, (short) 0, colorPalette, stripWidth, frameHeight, false);
          images[l] = Image.createRGBImage(pixels, stripWidth, frameHeight, true);
        } else {
          // One colFirst byte plus the two-byte frameWidth. Width and height are consumed by the
          // readShort calls in the next skip.
          skipper.skipBytes(3);
          skipper.skipBytes(readShort(input) * readShort(input) >> 1);
        }
        l++;
      }
    }
    // These are group start indices. For example, effectTypeBase 10 with counts {3, 4, 5} gives
    // shotTypeBase 13 and pickupTypeBase 17, and images then needs at least 22 entries.
    shotTypeBase = effectTypeBase + groupCounts[0];
    pickupTypeBase = shotTypeBase + groupCounts[1];
  }

  private final void loadBossImages(int bossSet) {
    try {
      InputStream input = getClass().getResourceAsStream("/b" + bossSet);
      short spritesCount = readShort(input);
      bossImages = null;
      bossFrameWidths = null;
      bossFrameHeights = null;
      bossStripWidths = null;
      bossHitboxes = null;
      bossImages = new Image[spritesCount];
      bossFrameWidths = new short[spritesCount];
      bossFrameHeights = new short[spritesCount];
      bossStripWidths = new short[spritesCount];
      bossHitboxes = new int[spritesCount * 4];

      for (int i = 0; i < spritesCount; i++) {
        int colFirst = (input.read() & 0xFF) << 4;
        int colRepeatIndex = (input.read());
        boolean repeatColumns = false;
        if (colRepeatIndex != 255) {
          repeatColumns = true;
          colRepeatIndex <<= 4;
        }
        int frameWidth = input.read() & 0xFF;
        bossHitboxes[i * 4] = ((byte) (input.read() & 0xFF));
        bossHitboxes[i * 4 + 1] = ((byte) (input.read() & 0xFF));
        bossHitboxes[i * 4 + 2] = ((byte) (input.read() & 0xFF));
        bossHitboxes[i * 4 + 3] = ((byte) (input.read() & 0xFF));
        int stripWidth = input.read() & 0xFF;
        int frameHeight = input.read() & 0xFF;
        bossFrameWidths[i] = ((byte) frameWidth);
        bossFrameHeights[i] = ((short) frameHeight);
        bossStripWidths[i] = ((short) (stripWidth * (repeatColumns ? 2 : 1)));
        int[] pixels = new int[stripWidth * frameHeight * (repeatColumns ? 2 : 1)];
        decodeSprite(input, pixels, colFirst, colRepeatIndex, (short) 0, colorPalette, stripWidth, frameHeight, repeatColumns);
        bossImages[i] = Image.createRGBImage(pixels, stripWidth * (repeatColumns ? 2 : 1), frameHeight, true);
      }
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * decode a specific Sprite
   */
  private static void decodeSprite(InputStream input, int[] pixels, int colFirst, int colRepeatIndex, short emptyColor, int[] colors, int width, int height, boolean repeatColumns) throws IOException {
    // Each input byte packs two 4-bit palette indices, low nibble first. Index 0 always yields the
    // emptyColor. With repeatColumns each output row is 2 * width wide: the left half uses the
    // palette at colFirst, and the right half repeats the same nibbles through the palette at
    // colRepeatIndex. Either way only width * height / 2 bytes are read.
    if (repeatColumns) {
      for (int h = 0; h < height; h++) {
        // w advances by two per byte, so width is expected to be even.
        for (int w = 0; w < width; w = w + 2) {
          int xy = input.read() & 0xFF;
          int x = xy & 0xf;
          if (x != 0) {
            pixels[h * width * 2 + w] = (colors[colFirst + x]);
            pixels[h * width * 2 + w + width] = (colors[colRepeatIndex + x]);
          } else {
            pixels[h * width * 2 + w] = emptyColor;
            pixels[h * width * 2 + w + width] = emptyColor;
          }
          x = ((xy >> 4) & 0xf);
          if (x != 0) {
            pixels[h * width * 2 + w + 1] = (colors[colFirst + x]);
            pixels[h * width * 2 + w + 1 + width] = (colors[colRepeatIndex + x]);
          } else {
            pixels[h * width * 2 + w + 1] = emptyColor;
            pixels[h * width * 2 + w + 1 + width] = emptyColor;
          }
        }
      }
      return;
    }
    // Two pixels are written per byte here too, so pixels is expected to hold an even count.
    for (int xy = 0; xy < pixels.length; xy += 2) {
      int x = input.read() & 0xFF;
      int c = (x & 0xf);
      if (c != 0) {
        pixels[xy] = (colors[colFirst + c]);
      } else {
        pixels[xy] = emptyColor;
      }
      c = ((x >> 4) & 0xf);
      if (c != 0) {
        pixels[xy + 1] = (colors[colFirst + c]);
      } else {
        pixels[xy + 1] = emptyColor;
      }
    }
  }

  /**
   * decode one tile into Sprite colors
   */
  private static void decodeTile(int[] packed, int[] pixels, int paletteIndex, int emptyColor, int[] colors) throws IOException {
    // Palette paletteIndex starts at 512 + 16 * paletteIndex in colors, e.g. 2 gives 544. 128
    // packed entries expand to 256 colours.
    int x = (paletteIndex << 4);
    x += 512;
    for (int r = 0; r < 256; r += 2) {
      int c = packed[r >> 1];
      int col = c & 0xf;
      if (col != 0) {
        pixels[r] = (colors[x + col]);
      } else {
        pixels[r] = emptyColor;
      }
      col = ((c >> 4) & 0xf);
      if (col != 0) {
        pixels[r + 1] = (colors[x + col]);
      } else {
        pixels[r + 1] = emptyColor;
      }
    }
  }

  public final void run() {
    state = 0;
    active = true;
    try {
      while (active) {
        long time = System.currentTimeMillis();
        nextState = state;

        frameCounter++;
        updateState();

        repaint();
        serviceRepaints();

        // one frame every 70 ms at most
        while (System.currentTimeMillis() - time < 70L) {
        }
      }
      CApp.exitApp();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void advanceLoading(int progress, boolean thinBar) {
    while (loadProgress < progress) {
      loadProgress++;
      loading = true;
      thinLoadBar = thinBar;
      repaint();
      serviceRepaints();
    }
    if (loadProgress == 100) {
      loadProgress = 0;
      loading = false;
    }
  }

  private final void drawLoading() {
    if (thinLoadBar) {
      if (state == 0)
        return;
      graphics.setClip(0, 158, SCREEN_WIDTH, 2);
      graphics.setColor(0x0);
      graphics.fillRect(0, 158, SCREEN_WIDTH, 2);
      graphics.setColor(0x2DCBFD);
      graphics.fillRect(0, 158, loadProgress * SCREEN_WIDTH / 100, 2);
      return;
    }

    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    graphics.setColor(0x0);
    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    graphics.setColor(0xFFFFFFFF);
    graphics.drawRoundRect(12, 75, 104, 6, 5, 5);
    graphics.setColor(0xFF0000);
    graphics.fillRect(14, 77, loadProgress, 4);
    graphics.setColor(0xFFFFFFFF);
    drawAlignedString("loading..." + loadProgress + "%", 64, 85, 1);
  }

  private static void activateUnit(int type, Sprite unit) {
    switch (type) {
      case 4:
        unit.animate();
        if (unit.mode == 0)
          unit.mode = 1;
        break;
      default:
        break;
    }
  }

  private void drawBeams() {
    for (int i = 0; i < poolCounts[10]; i++) {
      Sprite p = actorGroups[10][i];
      int age;
      int beamPhase;
      // Attribute 5 below 8 gives a beamPhase of 0 or 1 (orb only). From 8 up it gives 2 or 3 (orb with beam),
      // e.g. 9 gives 3.
      if ((age = p.getVar(5)) < 8) {
        beamPhase = (age & 1);
      } else {
        beamPhase = 2 + (age & 1);
      }
      drawBeam(p.x, p.y, p.getVar(0), damageTable[(p.getVar(6))], beamPhase);
    }
  }

  private void drawBeam(int x, int y, int direction, int size, int beamPhase) {
    // direction selects the facing: 0 top, 4 right, 8 bottom, 12 left, and other values draw
    // nothing. beamPhase 0 halves the radius. beamPhase 2 or more adds a beam to the screen edge in three nested colours.
    switch (direction) {
      case 0x0:// top
        if (beamPhase <= 1) {
          if (beamPhase == 0) {
            size >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (size >> 1), y - size, size, size, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - (size >> 1), y - size, size, size, 0, 359);
          // The outer beam narrows by beamPhase - 1 pixels per side, e.g. size 12 and beamPhase 3 gives width 8.
          graphics.fillRect(x - (size >> 1) + (beamPhase - 1), 0, size - (beamPhase - 1) * 2, y - (size >> 1));
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - (size >> 1) + 1, y - size, size - 2, size - 2, 0, 359);
          graphics.fillRect(x - (size >> 1) + 2, 0, size - 4, y - (size >> 1));
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (size >> 1) + 2, y - size, size - 4, size - 4, 0, 359);
          graphics.fillRect(x - (size >> 1) + 3, 0, size - 6, y - (size >> 1));
        }
        break;
      case 0x4:// right
        if (beamPhase <= 1) {
          if (beamPhase == 0) {
            size >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x, y - (size >> 1), size, size, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x, y - (size >> 1), size, size, 0, 359);
          graphics.fillRect(x + (size >> 1), y - (size >> 1) + (beamPhase - 1), SCREEN_WIDTH - x, size - (beamPhase - 1) * 2);
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x + 1, y - (size >> 1) + 1, size - 2, size - 2, 0, 359);
          graphics.fillRect(x + (size >> 1), y - (size >> 1) + 2, SCREEN_WIDTH - x, size - 4);
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x + 2, y - (size >> 1) + 2, size - 4, size - 4, 0, 359);
          graphics.fillRect(x + (size >> 1), y - (size >> 1) + 3, SCREEN_WIDTH - x, size - 6);
        }
        break;
      case 0x8:// bottom
        if (beamPhase <= 1) {
          if (beamPhase == 0) {
            size >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (size >> 1), y, size, size, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - (size >> 1), y, size, size, 0, 359);
          graphics.fillRect(x - (size >> 1) + (beamPhase - 1), y + (size >> 1), size - (beamPhase - 1) * 2, SCREEN_HEIGHT - (y + (size >> 1)));
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - (size >> 1) + 1, y, size - 2, size - 2, 0, 359);
          graphics.fillRect(x - (size >> 1) + 2, y + (size >> 1), size - 4, SCREEN_HEIGHT - (y + (size >> 1)));
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (size >> 1) + 2, y, size - 4, size - 4, 0, 359);
          graphics.fillRect(x - (size >> 1) + 3, y + (size >> 1), size - 6, SCREEN_HEIGHT - (y + (size >> 1)));
        }
        break;
      case 0xC:// left
        if (beamPhase <= 1) {
          if (beamPhase == 0) {
            size >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - size, y - (size >> 1), size, size, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - size, y - (size >> 1), size, size, 0, 359);
          graphics.fillRect(0, y - (size >> 1) + (beamPhase - 1), x - (size >> 1), size - (beamPhase - 1) * 2);
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - size, y - (size >> 1) + 1, size - 2, size - 2, 0, 359);
          graphics.fillRect(0, y - (size >> 1) + 2, x - (size >> 1), size - 4);
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - size, y - (size >> 1) + 2, size - 4, size - 4, 0, 359);
          graphics.fillRect(0, y - (size >> 1) + 3, x - (size >> 1), size - 6);
        }
        break;
      default:
        break;
    }
  }

  private void spawnParticle() {
    if (particleCount < 5) {
      particleX[particleCount] = (nextRandomByte() >> 1) + 10;
      particleY[particleCount] = (-54);
      particleImage[particleCount] = (nextRandomByte() % 3);
      objectVY[particleCount] = ((nextRandomByte() >> 6) + 2);
      if ((state == 12 && (stageBosses[stageIndex] == 2))) {
        particleLayer[particleCount] = (0);
      } else {
        particleLayer[particleCount] = (nextRandomByte() >> 7);
      }

      particleCount++;
    }
  }

	private static final int MAX_EFFECTS = 10;

	private static final int SCREEN_WIDTH = 128;

	private static final int SCREEN_HEIGHT = 160;

	private static final int CIRCLE_STEPS = 20;

	/**
	 * Walks backwards and removes by moving the last particle into the freed slot. The moved
	 * particle has already been advanced this frame, so no particle is skipped or moved twice.
	 * particleLayer holds the draw layer and particleImage holds the cloudImages index.
	 */
	private final void updateParticles() {
		for (int i = particleCount - 1; i >= 0; i--) {
			particleY[i] = (particleY[i] + objectVY[i]);
			if (particleY[i] > SCREEN_HEIGHT) {
				particleCount--;
				particleX[i] = particleX[particleCount];
				particleY[i] = particleY[particleCount];
				objectVY[i] = objectVY[particleCount];
				particleImage[i] = particleImage[particleCount];
				particleLayer[i] = particleLayer[particleCount];
			}
		}
	}

	private final void drawParticleLayer(int layer) {
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < particleCount; i++)
			if (particleLayer[i] == layer)
				graphics
						.drawImage(cloudImages[particleImage[i]],
								particleX[i], particleY[i], 0);
	}

	/**
	 * Only for types flagged in flashStrips. Moves the frame offset from the first half of the
	 * frames into the second half, once, and copies attribute 2 into attribute 5.
	 */
	private static final void wrapSprite(Sprite sprite) {
		if (flashStrips[sprite.type]
				&& sprite.frame < sprite.frames.length >> 1) {
			sprite.frame += sprite.frames.length >> 1;
			sprite.setVar(5, sprite
					.getVar(2));
		}
	}

	private static final void clampSprite(Sprite sprite) {
		if (sprite.getVar(2) > sprite
				.getVar(5))
			sprite.frame -= sprite.frames.length >> 1;
	}

	private final void addImageEffect(Image image, int type,
			int duration, int startX, int startY, int endX, int endY) {
		if (effectCount < MAX_EFFECTS) {
			effectImages[effectCount] = image;
			effectKinds[effectCount] = type;
			effectTicks[effectCount] = 0;
			effectDurations[effectCount] = duration;
			effectPosX[effectCount] = startX;
			effectPosY[effectCount] = startY;
			effectTargetX[effectCount] = endX;
			effectTargetY[effectCount] = endY;
			effectCount++;
		}
	}

	private final void addTextEffect(String text, int color, int duration,
			int startX, int startY, int endX, int endY) {
		if (effectCount < MAX_EFFECTS) {
			effectTexts[effectCount] = text;
			effectColor[effectCount] = color;
			effectKinds[effectCount] = 4;
			effectTicks[effectCount] = 0;
			effectDurations[effectCount] = duration;
			effectPosX[effectCount] = startX;
			effectPosY[effectCount] = startY;
			effectTargetX[effectCount] = endX;
			effectTargetY[effectCount] = endY;
			effectCount++;
		}
	}

	private final void updateEffect(int index, int type, int duration,
			int x, int y, int dx, int dy) {
		if (index >= effectCount)
			return;
		effectKinds[index] = type;
		effectTicks[index] = 0;
		effectDurations[index] = duration;
		effectPosX[index] = x;
		effectPosY[index] = y;
		effectTargetX[index] = (x + dx);
		effectTargetY[index] = (y + dy);
	}

	private final void updateEffects() {
		for (int i = effectCount - 1; i >= 0; i--)
			switch (effectKinds[i]) {
				case 1 :
				case 4 :
					if (effectTicks[i] < effectDurations[i]) {
						int steps = effectDurations[i] - effectTicks[i];
						effectPosX[i] = (effectPosX[i] + ((effectTargetX[i] - effectPosX[i]) / steps));
						effectPosY[i] = (effectPosY[i] + ((effectTargetY[i] - effectPosY[i]) / steps));
						effectTicks[i]++;
					}
					break;
				case 2 :
				case 3 :
					if (effectTicks[i] < effectDurations[i])
						effectTicks[i]++;
					break;
			}
	}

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
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		for (int i = 0; i < effectCount; i++) {
			switch (effectKinds[i]) {
				case 2 :
					graphics.setClip(effectPosX[i], effectPosY[i],
							(effectImages[i].getWidth() * effectTicks[i])
									/ effectDurations[i],
							effectImages[i].getHeight());
					break;
				case 3 :
					int scale = (effectTicks[i] << 8) / effectDurations[i];
					int w = (effectImages[i].getWidth() * scale) >> 8;
					int h = (effectImages[i].getHeight() * scale) >> 8;
					graphics.setClip(effectPosX[i] + (w >> 1),
							effectPosY[i] + (h >> 1),
							effectImages[i].getWidth() - w,
							effectImages[i].getHeight() - h);
					break;
				case 4 :
					graphics.setColor(effectColor[i]);
					graphics.drawString(effectTexts[i],
							effectPosX[i], effectPosY[i], 0);
					continue;
			}
			graphics.drawImage(effectImages[i],
					effectPosX[i], effectPosY[i], 0);
			graphics
					.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}

	private final void drawAlignedString(String text, int x, int y,
			int align) {
		int w = font.stringWidth(text);
		switch (align) {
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
		powerCharge += amount;
		// Raises powerLevel by at most one per call, up to 4. Any extra above 20 carries over to
		// the next call, and at level 4 the counter is held at 20.
		if (powerCharge >= 20)
			if (powerLevel < 4) {
				powerCharge -= 20;
				powerSelection = (powerLevel = powerLevel + 1);
			} else
				powerCharge = 20;
	}

	private final void startDialogue(int dialogue) {
		advanceLoading(0, true);
		pushState(21);
		dialogueStage = dialogue;
		dialogueIndex = 0;
		textLine = 0;
		dialogueState = 0;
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
				if (keyCode == -6) {
					advanceLoading(0, true);
					stopMusic();
					menuIndex = 0;
					truncateEffects(0);
					screenTicks = 0;
					collectGarbage();
					freeMapData();
					advanceLoading(20, true);
					pushState(7);
					nextState = 7;
					advanceLoading(40, true);
					advanceLoading(50, true);
					loadImageSet(3);
					advanceLoading(100, true);
					return;
				}
				if (keyCode != 0) {
					textLine += dialogueSpeed;
					// Once the page position reaches lineCount, the next line starts. After the
					// last line the index steps back so drawDialogue still has a valid line while
					// the panel slides out.
					if (textLine >= lineCount) {
						if (++dialogueIndex >= dialogueLines[dialogueStage].length) {
							dialogueIndex--;
							dialogueState = 2;
						}
						textLine = 0;
					}
				}
				break;
			case 2 :
				if (++dialogueTimer == 9) {
					advanceLoading(0, true);
					popState();
					advanceLoading(30, true);
					loadTileImages();
					advanceLoading(100, true);
					if (dialogueStage != 6 && dialogueStage != 0)
						break;
					if (dialogueStage == 6) {
						bossActive = true;
						scriptPos = 0;
						scriptDistance = 0;
						ringRowY = 0;
						drawnRowY = (mapHeightA << 4) - 176;
						scrollX = 0;
						scrollY = (mapHeightA << 4) - SCREEN_HEIGHT;
						layerX = 0;
						layerY = (mapHeightA << 4) - SCREEN_HEIGHT;
						poolCounts[1] = 0;
						poolCounts[9] = 0;
						poolCounts[4] = 0;
						poolCounts[2] = 0;
						poolCounts[10] = 0;
						fullRedraw = true;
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
			switch (dialogueSpeakers[dialogueStage]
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
									[dialogueIndex]).toString(), textLine,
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
		// sides. Effects are spawned only when videoQuality is above 0.
		for (int k = poolCounts[1] - 1; k >= 0; k--) {
			Sprite target;
			if (sprite.collidesWith(target = actorGroups[1][k])) {
				target.health--;
				sprite.health--;
				wrapSprite(target);
				if (videoQuality > 0)
					spawnEffect(6, sprite.centerX(), sprite.centerY(),
							target.vx, target.vy);
			}
		}

		for (int k = poolCounts[9] - 1; k >= 0; k--) {
			Sprite target;
			if ((target = actorGroups[9][k]).type == enemyTypeBase
					+ 29)
				continue;
			if (sprite.collidesWith(target)) {
				target.health--;
				sprite.health--;
				wrapSprite(target);
				if (videoQuality > 0)
					spawnEffect(6, sprite.centerX(), sprite.centerY(),
							target.vx, target.vy);
			}
		}

		for (int k = poolCounts[6] - 1; k >= 0; k--) {
			Sprite target;
			if (sprite.collidesWith(target = actorGroups[6][k])) {
				target.health--;
				sprite.health--;
				if (videoQuality > 0)
					spawnEffect(6, sprite.centerX(), sprite.centerY(),
							target.vx, target.vy);
			}
		}

		if (state != 12)
			return;
		for (int k = poolCounts[7] - 1; k >= 0; k--) {
			Sprite target;
			if (sprite.collidesWith(target = actorGroups[7][k])
					&& target.health > 0) {
				sprite.health--;
				damageBoss(1);
				if (videoQuality > 0)
					spawnEffect(6, sprite.centerX(), sprite.centerY(),
							target.vx, target.vy);
			}
		}

	}

	private final void drawScrollBar() {
		graphics.setColor(0);
		graphics.drawLine(11, 25, 11, 140);
		graphics.setColor(10250529);
		graphics.fillRect(9, 25, 3, 116);
		if (lineCount > visibleLines) {
			graphics.setColor(13024883);
			int i = 29696 / lineCount;
			if (textLine + visibleLines == lineCount)
				graphics.fillRect(9,
						141 - ((i * visibleLines) >> 8), 3,
						(i * visibleLines) >> 8);
			else
				graphics.fillRect(9,
						25 + ((i * textLine) >> 8), 3, (i * visibleLines) >> 8);
		}
	}

	/**
	 * choicePaths holds four ints per choice: start x, start y, end x, end y. The player climbs 5 px
	 * per tick to y 80, then six effects fly out over 5 ticks.
	 */
	private final void updateBonusRoom() {
		if (roomTicks == 0) {
			if (player.centerY() > 80)
				player.y -= 5;
			else {
				roomTicks++;
				truncateEffects(0);
				for (int i = 0; i < 6; i++)
					addImageEffect(choiceImages[0], 1, 5,
							choicePaths[i << 2], choicePaths[(i << 2) + 1],
							choicePaths[(i << 2) + 2],
							choicePaths[(i << 2) + 3]);
			}
		} else {
			if (roomTicks > 6)
				controlEnabled = true;
			if (!choiceMade) {
				for (int i = 0; i < 6; i++)
					if (player.intersects(choicePaths[(i << 2) + 2],
							choicePaths[(i << 2) + 3], 32, 20)) {
						choiceMade = true;
						if (i < 3) {
							// Picking the same choice 0–2 again raises weaponLevel, capped at 2.
							// Choices 3–5 set the matching powerUps entry.
							if (weaponType == i && ++weaponLevel > 2)
								weaponLevel = 2;
							weaponType = i;
						} else {
							powerUps[i - 3] = true;
							if (i == 3 && ++shieldCount > 2)
								shieldCount = 2;
						}
						roomTicks = 0;
						controlEnabled = false;
					}

			} else if (roomTicks == 1) {
				for (int i = 0; i < 6; i++)
					updateEffect(i, 1, 5,
							choicePaths[(i << 2) + 2],
							choicePaths[(i << 2) + 3], choicePaths[i << 2]
									- choicePaths[(i << 2) + 2], choicePaths[(i << 2)
									+ 1]
									- choicePaths[(i << 2) + 3]);

			} else if (roomTicks > 6) {
				if (player.isOffScreen()) {
					advanceLoading(0, true);
					truncateEffects(0);
					popState();
					nextState = state;
					if (scrollSpeedY == 0)
						scrollSpeedY = savedScrollSpeed;
					advanceLoading(10, true);
					loadStage(stageIndex);
					advanceLoading(30, true);
					loadTileImages();
					advanceLoading(50, true);
					loadImageSet(5);
					advanceLoading(70, true);
					loadImageSet(1);
					advanceLoading(90, true);
					// The room freed the scroll buffer: make it again and redraw it whole.
					backBuffer = Image.createImage(SCREEN_WIDTH, 176);
					bufferGraphics = backBuffer.getGraphics();
					fullRedraw = true;
					cooldown = 40;
					controlEnabled = true;
					player.setPosition(checkpointX, checkpointY);
					poolCounts[4] = 0;
					setFadeOut();
					advanceLoading(100, true);
				} else
					player.y -= 5;
			}
			roomTicks++;
		}
		updatePlayer();
	}

	private final void drawBonusRoom() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(65280);
		for (int i = frameCounter & 0xf; i < SCREEN_HEIGHT; i += 16)
			graphics.drawLine(0, i, SCREEN_WIDTH, SCREEN_HEIGHT - i);

		for (int i = frameCounter & 0xf; i < SCREEN_WIDTH; i += 16)
			graphics.drawLine(i, 0, SCREEN_WIDTH - i, SCREEN_HEIGHT);

		drawEffects();
		if (roomTicks > 6 && !choiceMade) {
			int bob = frameCounter & 3;
			for (int i = 0; i < 6; i++)
				graphics.drawImage(
						choiceImages[i + 1],
						choicePaths[(i << 2) + 2]
								+ (32 - choiceImages[i + 1]
										.getWidth() >> 1),
						choicePaths[(i << 2) + 3]
								+ 20
								- choiceImages[i + 1]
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
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (fadeMode) {
			case 1 :
				if (fadeTicks == 0) {
					graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					return;
				}
				for (int i = 0; i < 360; i += CIRCLE_STEPS)
					graphics.fillArc(-64, -48, 256, 256, i,
							5 - fadeTicks << 2);
				return;
			case 2 :
				for (int i = 4 - fadeTicks << 2; i < 360; i += CIRCLE_STEPS)
					graphics.fillArc(-64, -48, 256, 256, i,
							fadeTicks + 1 << 2);

				break;
		}
	}

	private final void startTransition(int step) {
		pushState(11);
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
				audioPlayer.setLoopCount(-1);
				audioPlayer.start();
				return;
			} catch (Exception _ex) {
				_ex.printStackTrace();
			}
	}

	private void playIntroSound() {
		try {
			Manager.playTone(72, 300, 100);
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	private void stopMusic() {
		// With no stream, the null dereference is caught here, so callers need not check first.
		try {
			if (audioPlayer != null) {
				audioPlayer.stop();
				Thread.sleep(10L);
				audioPlayer.close();
				Thread.sleep(10L);
			}
			dataStream.close();
			audioPlayer = null;
			dataStream = null;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	private final void drawPageTitle(int index) {
		graphics.drawImage(menuImages[3], 3, 5, 0);
		graphics.setColor(53980);
		drawAlignedString(menuItems[index + 1], 34, 6, 1);
	}
	private final static void freeStageImages() {
		images = null;
		frameWidths = null;
		frameHeights = null;
		stripWidths = null;
		hitboxBytes = null;
		System.gc();
	}

	private final static void freeBossImages() {
		bossImages = null;
		bossFrameWidths = null;
		bossFrameHeights = null;
		bossStripWidths = null;
		bossHitboxes = null;
		System.gc();
	}

	private final void freeMapData() {
		mapTilesA = mapTilesB = null;
		mapTransformsA = null;
		mapTransformsB = null;
		scriptWords = null;
		System.gc();
	}

	private final void freeCanvasBuffers() {
		backBuffer = null;
		bufferGraphics = null;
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

				if (tilePaletteA[i] >= 0) {
					decodeTile(raw, pixels, tilePaletteA[i],
							bgColor, colorPalette);
					tileImagesA[i] = Image.createRGBImage(pixels,
							16, 16, false);
				}
				if (tilePaletteB[i] >= 0) {
					decodeTile(raw, pixels, tilePaletteB[i], 0,
							colorPalette);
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
		for (int i = 0; i < 16; i++) {
			graphics
					.setColor(0 + ((0 * i * 16) >> 8),
							107 + ((-33 * i * 16) >> 8),
							115 + ((-34 * i * 16) >> 8));
			graphics.fillRect(0, i * 5, SCREEN_WIDTH, 5);
			graphics.fillRect(0, SCREEN_HEIGHT
					- (i + 1) * 5, SCREEN_WIDTH, 5);
		}

	}

	private final void drawFrame() {
		graphics.setClip(0, 0, SCREEN_WIDTH, 5);
		graphics.drawImage(menuImages[0], 0, 0, 0);
		graphics.setClip(0, SCREEN_HEIGHT - 5, SCREEN_WIDTH, 5);
		graphics.drawImage(menuImages[0], 0, SCREEN_HEIGHT
				- menuImages[0].getHeight(), 0);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.drawImage(menuImages[1], 0, 5, 0);
		drawSprite(menuImages[1], SCREEN_WIDTH - menuImages[1].getWidth(),
				5, 1);
		graphics.drawImage(menuImages[2], 0, SCREEN_HEIGHT
				- menuImages[2].getHeight(), 0);
		drawSprite(menuImages[2], SCREEN_WIDTH - menuImages[2].getWidth(),
				SCREEN_HEIGHT - menuImages[2].getHeight(), 1);
	}

	public final void commandAction(Command command, Displayable displayable) {
		nameText = nameField.getString();
		// An empty entry is stored as "NoName", while nameText keeps what was typed, so the next
		// entry's field can take it. Any command accepts the name.
		highScoreNames[gameDifficulty][highScoreIndex] = nameText;
		if (nameText.compareTo("") == 0)
			highScoreNames[gameDifficulty][highScoreIndex] = "NoName";
		saveRecords();
		state = 5;
		textLine = 0;
		menuIndex = gameDifficulty;
		Display.getDisplay(CApp.instance).setCurrent(this);
	}

	public final void hideNotify() {
		for (int i = 0; i <= 3; i++)
			keyStates[i] = false;

		stopMusic();
		if (state == 3 || state == 12 || state == 21) {
			menuIndex = 0;
			truncateEffects(0);
			screenTicks = 0;
			collectGarbage();
			freeMapData();
			if (state == 12)
				freeBossImages();
			pushState(7);
			nextState = 7;
			loadImageSet(3);
		}
	}

	public final void showNotify() {
		if (state == 22)
			startMusic();
	}

}
