import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Implements Runnable and CommandListener, so the same object can be handed to a Thread and
 * registered as the listener for commands such as okCommand.
 */
public final class GameScreen extends GameCanvas implements Runnable,CommandListener {

	private boolean[] keyStates = new boolean[4];

	private final int[] attackTimes = new int[]{60,110,80,120};

	private Image backBuffer;
	private int state;
	private int nextState;
	private Graphics graphics;
	private Graphics screenGraphics;
	private final Font font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Field initializers run in declaration order, so font must stay above this line; otherwise
	 * font is still null here and getHeight throws NullPointerException.
	 */
	private final int fontHeight = font.getHeight();
	private int frameStep;
	private int keyCode;
	private boolean keyReleased;
	private int cursor;
	private int stageIndex;

	/**
	 * Stack of saved states for pushState and popState, holding at most 16 entries; historyLength
	 * is the count in use and the next free slot.
	 */
	private byte[] buffer = new byte[16];
	private int historyLength;

	private final Form nameForm = new Form("name");
    private  String nameText = "sf";

    /**
     * The initial text must fit the maximum size of 5 characters, or the TextField constructor
     * throws IllegalArgumentException. Reassigning nameText later does not change what the field
     * shows.
     */
    private  TextField nameField = new TextField("name",nameText,5, TextField.ANY);
	private Command okCommand = new Command("ok", Command.ITEM, 1);

    private boolean active;

    private Random random;

    private int alertCount = 0;

    private int animPhase;
    private int bgColor;
    private int tempValue;

    private int difficulty;

    /**
     * Static, so every instance shares one view rectangle and other classes can read it without a
     * reference to this screen.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    private int difficulty2 = 2;
    private int hitCount;
    private Image gaugeImage;

    private boolean paused;

	private final String[] menuItems = new String[]{
        "New Game",
        "Continue",
        "High Scores",
        "Option",
        "Help",
        "About",
        "Quit"
    };
	private final String[] menuItems2 = new String[]{
        "continue",
        "option",
        "help",
        "about",
        "quit"
    };
	private int entryCount = 0;
	private int menuScroll = 0;
	private int fadeStep;
	private boolean paused2 = false;
	/**
	 * Eight key codes to be entered in this order. Repeated values mean the same key is pressed
	 * twice in a row.
	 */
	private final int[] cheatCode = new int[]{
        -1, -1, -2, -2,
        -3, -4, -3, -4
    };
	private int cheatIndex;
	private boolean cheatUnlocked;
	/**
	 * scores and highScoreNames share the 3 by 6 shape, so one [row][column] pair addresses both a
	 * score and its name.
	 */
	private int[][] scores = new int[3][2 + 4] ;
	private String[][] highScoreNames = new String[3][2 + 4];
	private int highScoreIndex = 0;

	private Actor[][] actorGroups;
	private Actor[][] bossRightParts;
	private Actor[][] effectGroups;
	private int[] poolCounts;
	private Actor player;
	private Actor enemySprite;
	private Actor backSprite;
	private Actor hudSprite;
	private Actor bossSprite;
	private boolean blinkOn = true;
	private final int[][] bossTable;

    private int stunTimer;
    private int cooldown;
    private int cameraX;
    private int cameraY;
    private boolean dying;
    private int animTick;
    private final int[] damageTable;
    private final int[] projectileTypes;
    private final int[] directionTable;
    private int comboCount;
    private int lastChoice;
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
    private final int[] formationOffsets;

    private boolean bossActive;

    private int checkpointX;
    private int checkpointY;

    private byte[][] sampleData;
    private short[] sampleOffsets;

    private int currentPhase;
    private final int[][] expTable;
    private final int[][] damageLimits;
    private final int[][] itemLimits;
    private int patternIndex;
    private int[] cooldowns;
    private int[] offsetX;
    private int[] offsetY;
    public final byte[] patternBytes;
    private final int[] baseOffsets;
    private final int[] cellTypes;
    private int channelIndex;
    private final int[][] groupIndices;
    private final int[] baseOffsets2;
    private final int[] bounds;
    private boolean bossActive2;
    private final byte[][] patternTable;
    private int subState;
    private int mode;
    private char[] textChars;
    private int mapOffsetX;
    private int chargeTimer;

    private final int[] enabled;
    private final byte[] fontBitmap;
    private final byte[] fontIndex;
    private final byte[][] fontRows;
    private int fontOffset;
    private final byte[] deltas;

    public int message;
    private String statusText;
    private final int charHeight;
    private int[] buffer2;
    private final int[] colorTable;
    private int[] colorRuns;
    private Image[] imagesA;
    private Image[] frontImages;
    private Image[] backdropImages;
    private Image[] hudImages;
    private Image[] imagesE;

    private Image[] hudIcons;
    private final int[] animDelays;

    private InputStream dataStream;

    private Player audioPlayer;

    private int audioVolume;
    private int audioPan;
    private int audioRate;
    private boolean audioReady;
    private final int[] dirs;
    private boolean[] levelUnlocked;
    private final int[][] hitboxes;
    private final int[][] hitboxOffsets;
    private final int[][] hitboxSizes;
    private int[] frontPalette;
    private int[] backPalette;
    private final boolean[] collisionFlags;

    private int bossTimer2;
    private int bossPhase;
    private byte[] bossData;
    private short[] bossFrames;
    private byte[] enemyData;
    private short[] enemyFrames;
    private int mapWidthA;
    private int mapHeightA;
    private int mapWidthB;
    private int explosionTimer;
    private int cameraTileX;
    private int cameraTileY;
    private int flashTimer;

    private int pauseIndex;
    private int menuHeight;
    private int bestScore;

    private int accelX;
    private int accelY;
    private int dialogIndex;
    private int dialogCount;
    private byte gameMode;
    private int keyBuffer;

    private final int leftEdge;

    private final int menuSpacing;
    private int menuOffset;
    private final String[] difficultyNames;
    private int bossCooldown;
    private int aboutPage;

    private boolean blinkOn2;
    private boolean companionDropped;
    /**
     * Entries 1 and 2 swap places, 3 through 7 map to themselves, and entry 0 keeps the default 0.
     * For example, palette[1] is 2 and palette[5] is 5.
     */
    public static final int[] palette = new int[8];

    static {
        palette[1] = 2;
        palette[2] = 1;
        palette[3] = 3;
        palette[4] = 4;
        palette[5] = 5;
        palette[6] = 6;
        palette[7] = 7;
    }

    private int comboCountB;
    private int comboCountC;
    private int comboCountD;
    private boolean comboFlag;

    private final String[] optionNames;
    private final String[][] optionValues;
    private int optionCursor;
    private int optionScroll;
    private boolean optionsChanged;
    private boolean optionsOpen;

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
    private Actor[] lockedTargets;
    private int[] objectTypes;
    private boolean[] deathFlags;
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] objectVX;
    private int[] objectVY;
    private int[] objectHealth;
    private int effectCount;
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

    // Saves the current state on the state stack and switches to the given one.
    private void pushState(int newState) {
        // The state is narrowed to a byte, so only values from -128 to 127 come back unchanged
        // from popState. A seventeenth push with no pop in between runs past the end of buffer and
        // throws ArrayIndexOutOfBoundsException.
        buffer[historyLength] = (byte) state;
        historyLength++;
        state = newState;
    }

    // Returns to the state saved last.
    private void popState() {
        // Each call must match an earlier pushState. With historyLength at 0 the index becomes -1
        // and the array access throws ArrayIndexOutOfBoundsException.
        historyLength--;
        state = buffer[historyLength];
    }

}
