import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Field initializers run after super() and before the constructor body, so fontHeight is
     * already set when charHeight and leftEdge are derived from it.
     */
    private final int fontHeight = font.getHeight();
   // Form used to enter the player's name
   private final Form        nameForm                = new Form("name");
   /**
    * Input is limited to 5 characters. Constraint 0 is TextField.ANY, so any characters are
    * accepted.
    */
   private TextField         nameField               = new TextField("name", nameText, 5, 0);
   private Command           okCommand               = new Command("ok", Command.ITEM, 1);
   public static int bossTypeBase;
   public static int bulletTypeBase;
   private final int[][] bossTable;
   private int cameraY;
   private final int[] damageTable;
   private final int[] projectileTypes;
   private final int[] directionTable;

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
   private byte[][] sampleData;
   private short[] dropTable;
   private final int[][] expTable;
   private final int[][] damageLimits;

   private final int[][] itemLimits;
   private int[] cooldowns;
   private int[] offsetX;
   private int[] offsetY;

   public final byte[] packedData;
   private final int[] baseOffsets;
   private final int[] cellTypes;
   private int channelIndex;

   private final int[][] groupIndices;
   private final int[] baseOffsets2;
   private final int[] bounds;
   private final byte[][] patternTable;
   private final int[] enabled;
   private final byte[] fontBitmap;
   private final byte[] fontIndex;
   private final byte[][] fontRows;
   private final byte[] deltas;
   private String message;
   private final int charHeight;
   private int[] buffer2;

   private final int[] colorTable;
   private int[] colorRuns;
   private final int[] animDelays;
   private final int[] dirs;
   private boolean[] levelUnlocked;
   private final int[][] hitboxes;
   private final int[][] hitboxOffsets;
   private final int[][] hitboxSizes;
   private int[] frontPalette;
   private int[] backPalette;
   private final boolean[] collisionFlags;
   private int bossPhase;
   private int bossTimer2;

   private byte gameMode;
   private int keyBuffer;
   private final int leftEdge;
   private final int menuSpacing;
   private final String[] difficultyNames;
   private boolean blinkOn2;
   private boolean companionDropped;
   private final String[] aboutLines;
   private final String[][] optionValues;

   private Sprite[] lockedTargets;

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
   private int dialogueStage;
   private int dialogueIndex;
   private int dialogueSpeed;
   private int dialogueTimer;

   private final int[] hitBoxes;
   private boolean monsterHit;
   private boolean[] powerUps;
   private int attackCooldown;

   public GameScreen() {
      // Passing false keeps key events flowing to keyPressed and keyReleased, in addition to
      // polling through getKeyStates.
      super(false);
      // Fixed lookup tables for game logic and drawing
      bossTable = new int[][]{{7, 8, 9, 10, 13, 14, 18, 17, 15, 16, 1, 0, 2, 3, 4, 5, 6, 11, 12, 19},
                              {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 6, 4, 5, 2, 3, 0, 1, 19, 20},
                              {10, 11, 4, 5, 8, 9, 2, 0, 1, 3, 6, 7}};
      cameraY = 0;
      damageTable = new int[]{8, 12, 16};
      
      projectileTypes = new int[]{5, 2, 1, 1, 3, 1, 3, 1, 1, 1, 1};
      // Two rows of straight (dx, dy) steps of ±16, then two rows of diagonal steps of ±11. Since
      // 16·0.707 ≈ 11.3, a diagonal step covers about the same distance as a straight one.
      directionTable = new int[]{  0, -16,   0,  16,
                                 -16,   0,  16,   0,
                                 -11, -11,  11, -11,
                                  11,  11, -11,  11};
      frameTable = new int[]{0, 2, 1, 3, 2, 3, 1, 4,
      0, 6, 1, 6, 2, 1, 1, 1,
      0, 0, 1, 0, 2, 0, 1, 7,
      0, 5, 1, 5, 2, 2, 1, 2};
      // Every frame holds 16 ints. The fourth group is empty, so any frame index into it throws.
      frameData = new int[][][]{{{0, -2, 18, 8, 10, -24, 7, -2, -4, 19, 24, 7, 0, 0, 0, 0}, {-2, 4, 19, 4, 10, -22, 7, -1, -5, 13, 26, 13, 0, 0, 0, 0}, {0, 8, 18, -2, 10, -24, 7, -2, -4, 7, 24, 19, 0, 0, 0, 0}}, {{-2, 4, 19, 4, 10, -22, 7, -1, -5, 13, 26, 13, 0, 0, 0, 0}, {-2, -2, 19, -2, 10, -28, 7, -6, -5, 18, 26, 18, 0, 0, 0, 0}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 17, 26, 17, 0, 0, 0, 0}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 53, -43}}, {{-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 53, -43}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, 0, 25}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, -38, -30}, {-2, -12, 19, -12, 10, -38, 7, -16, -5, 23, 26, 23, 10, -21, -16, -69}}, new int[0][]};
      byteFlags = new byte[]{0, 0, 1, 1, 0, 1, 1, 0};
      leftSwayOffsets = new byte[]{0, 6, 10, 0};
      levelCodes = new byte[]{0, 6, 1, 0, 2, 5, 3, 3};
      animGroups = new int[][]{{12, 13, 12}, {3}, {-4, -2, 10}};
      bossSpawned = false;
      bossTimer = 0;
      animFrames = new byte[]{0, 1, 2, 1};
      jumpTable = new int[]{-5, 1, 24, 1, 15, 23};
      bossHeadPattern = new int[]{-8, -9, 18, -9, 9, -15};
      formationOffsets = new int[]{-6, 1, 3, -6, 18, -9, 31, -6, 38, 1};
      bossActive = false;
      // Array initializers take byte values only within -128..127. Raising an entry such as 120
      // past 127 will not compile without a cast, and a cast wraps it to a negative value.
      sampleData = new byte[][]{{20, 6, 8, 15, 1, 10, 10, 15, 10, 10, 10, 10, 60, 60},
                                {25, 10, 10, 18, 2, 14, 14, 18, 14, 14, 14, 14, 80, 60},
                                {32, 16, 14, 22, 4, 18, 18, 22, 18, 18, 18, 18, 100, 60},
                                {40, 22, 20, 32, 6, 24, 24, 28, 22, 22, 22, 22, 120, 60}};
      // The second 20 entries repeat the first 20.
      dropTable = new short[]{100, 200, 250, 300, 350, 350, 100, 200, 400, 400, 400, 350, 400, 400, 400, 550, 500, 500, 800, 800, 100, 200, 250, 300, 350, 350, 100, 200, 400, 400, 400, 350, 400, 400, 400, 550, 500, 500, 800, 800};
      expTable = new int[][]{{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 12}, {0, 1, 2, 3, 4, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 8}, {0, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7}};
      // Indices 0 to 2 are empty arrays, and only indices 3 to 5 hold limits.
      damageLimits = new int[][]{new int[0], new int[0], new int[0], {1000, 1000}, {1100, 1200}, {800}};
      // Each first column copies a value from damageLimits, so damageLimits must be built before
      // this line. The rows are 20, 21 and 12 long, the same as bossTable and expTable, and these
      // three tables are indexed as parallel rows.
      itemLimits = new int[][]{{damageLimits[3][0], 10, 10, 10, 10, 10, 10, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {damageLimits[4][0], 10, 10, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {damageLimits[5][0], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
      // Sized 21 to fit the longest row of bossTable, expTable and itemLimits.
      cooldowns = new int[21];
      offsetX = new int[21];
      offsetY = new int[21];
      // Sixteen (x, y) pairs on a ring of radius about 6, taken counterclockwise in 22.5° steps.
      // For example, (4, 4) is the 45° point, since 6·0.707 ≈ 4.2. The array is public, so its
      // contents can be changed from outside even though the reference is final.
      packedData = new byte[]{6, 0, 5, 2, 4, 4, 2, 5, 0, 6, -2, 5, -4, 4, -5, 2, -6, 0, -5, -2, -4, -4, -2, -5, 0, -6, 2, -5, 4, -4, 5, -2};
      baseOffsets = new int[]{0, 0, -7, -3, -2, 27, -3, 36, 13, 34, -6, 34, 9, 32, -40, -51, 19, -51, -49, -18, 16, -18, -18, 11, -13, 11, -28, 8, 19, 8, -49, -19, 20, -19, -7, 10, -4, 28};
      cellTypes = new int[]{6, 4, 7, 1, 7, 1, 7, 1, 6, 0, 7, 0, 7, 0, 7, 0, 6, 5, 7, 2, 7, 2, 7, 2, 6, 2, 7, 3, 7, 3, 7, 3};
      channelIndex = 0;
      // These groups together cover 0..31, each index exactly once. Moving an index means removing
      // it from its old group.
      groupIndices = new int[][]{{4, 5, 6, 7, 8, 9, 10, 11, 12}, {2, 3, 13, 14}, {0, 1, 15, 16}, {17, 18, 30, 31}, {19, 20, 28, 29}, {21, 22, 23, 24, 25, 26, 27}};
      baseOffsets2 = new int[]{-6, 5, 13, 14, -12, -7, 5, 3};
      bounds = new int[]{0, 0, 2, 6, -6, 21, 4, 35, -26, -18, 18, -18, -24, -11, 22, -11, -21, 28, 21, 28, -40, -19, 20, -19};
      patternTable = new byte[][]{{6, 1, 7, 1}, {6, 0, 7, 0}, {6, 1, 7, 1}, {6, 0, 7, 0}, {6, 4, 7, 4, 1, 0}, {6, 1, 7, 1}, {6, 2, 7, 2, 1, 2}, {6, 3, 7, 3}, {6, 2, 7, 2, 1, 1}, {6, 3, 7, 3, 1, 2}, {6, 1, 7, 1, 1, 1}};
      enabled = new int[]{0, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0, 1, 0};
      // The values are ascending and stay below 30, the length of fontIndex.
      fontBitmap = new byte[]{0, 7, 9, 11, 13, 14, 15, 18, 21, 25, 26, 27, 28, 29};
      fontIndex = new byte[]{8, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 1, 0, 0, 0, 3, 0, 0, 3, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1};
      fontRows = new byte[][]{{3, 3, 4, 1, 2, 2, 5, 6}, {8, 8}, {10}, {12}, new byte[0], new byte[0], {16, 16, 17}, {19, 19, 20}, {24, 23, 22, 23, 24}, new byte[0], new byte[0], new byte[0], new byte[0], {30}};
      deltas = new byte[]{0, 0, 0, 0, 0, -1, 0, -2, 0, -2, 0, -4, 0, -4, 0, -8};
      message = "";
      // With a 12-pixel font, this gives 14.
      charHeight = fontHeight + 2;
      buffer2 = new int[100];
      colorTable = new int[]{6305566, 32260, 255, 13516032, 9240762};
      colorRuns = new int[21];
      animDelays = new int[]{3, 3, 2, 14, 7, 3};
      dirs = new int[]{2, -1, 0, 1};
      levelUnlocked = new boolean[58];
      hitboxes = new int[][]{{28, 29, 30, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8}, {29, 30, 13, 7, 8, 15, 16, 17, 25, 21, 22, 23, 24}, {29, 30, 13, 7, 8, 25, 9, 10, 27, 18, 19, 20}, {28, 29, 30, 7, 8, 9, 10, 27, 26, 14}};
      hitboxOffsets = new int[][]{{0, 1, 3, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 3, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
      hitboxSizes = new int[][]{{0, 1, 2, 4, 5}, {0, 1, 2, 4, 5}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 4, 5}};
      frontPalette = new int[130];
      backPalette = new int[130];
      collisionFlags = new boolean[6];
      bossPhase = 0;
      bossTimer2 = 16;
      gameMode = 1;
      keyBuffer = 0;
      // This is fontHeight + 11. With a 12-pixel font it gives 23, which makes menuSpacing 28.
      leftEdge = fontHeight + 20 - 9;
      menuSpacing = leftEdge + 5;
      difficultyNames = new String[]{"easy", "normal", "hard"};
      blinkOn2 = false;
      companionDropped = false;
      aboutLines = new String[]{"audio", "video", "difficulty"};
      // Rows follow the order of aboutLines, and the third row repeats difficultyNames.
      optionValues = new String[][]{{"off", "on"}, {"low", "normal", "high"}, {"easy", "normal", "hard"}};
      // Both this array and objectTypes hold 18 slots and share indices.
      lockedTargets = new Sprite[18];
      objectTypes = new int[18];
      deathFlags = new boolean[15];
      particleCount = 0;
      // These five arrays are parallel slots for up to 5 entries, and particleCount starts at 0.
      particleX = new int[5];
      particleY = new int[5];
      objectVX = new int[5];
      objectVY = new int[5];
      objectHealth = new int[5];
      effectCount = 0;
      // The bullet and effect arrays are parallel slots for up to 10 entries, and effectCount
      // starts at 0.
      bulletX = new int[10];
      bulletY = new int[10];
      bulletVx = new int[10];
      bulletVy = new int[10];
      effectX = new int[10];
      effectY = new int[10];
      effectTargetY = new int[10];
      effectColor = new int[10];
      effectImages = new Image[10];
      effectTexts = new String[10];
      
      animFrames2 = new byte[][]{{0}, {2, 3, 0, 2, 3}, {2, 3}, {2, 3, 0}, {1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {2, 0}};
      // The row lengths here (1, 5, 2, 3, 3, 14, 2) match animFrames2 row for row, so each
      // dialogue line has exactly one byte there. Adding or removing a line means editing both
      // tables.
      dialogueLines = new String[][]{{("Mana pool! Come in and take a look!")}, {("We are responsible for guarding the final gate!"), ("we will prevent you evil from threatening our boss!"), ("Boss? Just let you see who is your  boss!"), ("you evil,stop talking nonsense!"), ("We two sisters will cerntainly defeat you!")}, {("I will die…'soulless'"), ("No…Help us…")}, {("We will die…"), ("The secret of that wicked women, we just take it to the hell…"), ("No!!!")}, {("It’s lucky for you to come deeply here, but you will be killed by me today."), ("It’s better for me to ask after you regain consciousness."), ("How ridiculous! Could you hurt me?")}, {("Do you know what have happened?"), ("Only some……but not much……"), ("What's it?"), ("My sister and I come to play here because someone told me that it is amusing on this hill."), ("Then?"), ("A kind of strange creature, that is so terrible, jumped on my sister all at once, then she fell down."), ("And then?"), ("Then it jumped on me……"), ("And then?"), ("Then I lost my consciousness, but there seemed to be a woman’s cry before I fell down……"), ("Laugh?"), ("Yeah, I don’t know who is it……ah! I don’t know what is going on my sister……"), ("They are left behind. I will go first and you should wait here."), ("Wait for a moment!")}, {("Some where in time, hahahaha..."), ("Ah? What?!")}};
      bonusTimer = 0;
      alertLevel = 0;
      alertIndex = 1;
      dialogueStage = 0;
      dialogueIndex = 0;
      dialogueSpeed = 2;
      dialogueTimer = 0;
      hitBoxes = new int[]{-32, 12, 0, 12, 48, -48, 48, 12, 128, 12, 96, 12, -32, 120, 0, 120, 48, 160, 48, 120, 128, 120, 96, 120};
      monsterHit = false;
      powerUps = new boolean[3];
      attackCooldown = 0;
      setFullScreenMode(true);
      // The field is appended once, here, and the OK command is reported to commandAction of this
      // screen.
      nameForm.append(nameField);
      nameForm.addCommand(okCommand);
      nameForm.setCommandListener(this);
   }
}
