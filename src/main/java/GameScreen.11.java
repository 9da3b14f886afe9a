import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

  private boolean[] keyStates = new boolean[4];
  private int state;
  private int nextState;
  private Graphics graphics;
  private final Font font = Font.getFont(32, 0, 8);
  private int keyCode;
  private int lastKeyCode;
  private boolean keyReleased;
  private int stageIndex;
  private boolean active;
  private int shieldCount = 0;
  private int difficulty;
  private int gameSpeed;
  public static int bossTypeBase;
  public static int bulletTypeBase;
  public static int coinCount;
  public static int debrisTypeBase;
  private int menuMode;
  private Image splashImage;
  private boolean pauseEnabled;
  private final String[] menuItems = {"New Game", "Continue", "High Scores", "Option", "Help", "About", "Quit"};
  private final String[] menuItems2 = {"continue", "option", "help", "about", "quit"};
  private int menuCursor = 0;
  private boolean menuVisible = false;
  private boolean soundReady;
  private Mobile[][] actorGroups;
  private int[] poolCounts;
  private Mobile bossSprite;
  private int scrollX;
  private int scrollY;
  private int moveHoldTime;
  private final int[] damageTable;
  private boolean keyCountdownActive;
  private int keyCountdown;
  public final byte[] records;
  private int bossPhase;
  public int levelNumber;
  private Image[] uiImages;
  private Image[] hudIcons;
  private final int[] dirs;
  private int optionCursor;
  private int textScroll;
  private boolean paused;
  private boolean gameOver;
  public static final int[] valueTable;
  private int score;
  private int lives;
  private int gaugeMax;
  private boolean soundOn;
  private final String[] optionLabels;
  private final String[][] optionValues;
  private int frameCounter;
  private int loadProgress;
  private boolean loading;
  private boolean exitRequested;
  private static int[] noteLookup;
  public static short[] tileData;
  public static short[] groundTiles;
  public static short[] cosTable;
  public static short[] hitboxH;
  public static Image[] images;
  public static Image[] bossImages;
  public static short[] dropX;
  public static short[] spriteData;
  public static int[] animPoses;
  public static int[] tileOffsets;
  public static boolean[] tileFlags;
  private int particleCount;
  private int[] particleX;
  private int[] particleY;
  private int[] objectVX;
  private int[] objectVY;
  private int[] objectHealth;
  private int powerCharge;
  private int powerStock;
  private int powerSelected;
  private boolean[] powerUps;

  private void showMessage(boolean success, String text) {
    prepareScreen();
    drawBackground();
    drawFrame();
    // Header 3 marks success, 4 otherwise.
    drawHeader(success ? 3 : 4);
    drawPanel(8, 24, 112, 118);
    graphics.setColor(63423);
    drawTextBox(text, textScroll, 13, 28, 105, 114);
    finishFrame();
  }

  public final void keyPressed(int key) {
    // Each key press brings the countdown 2 closer to zero.
    if (keyCountdownActive) {
      keyCountdown -= 2;
      if (keyCountdown <= 0) {
        keyCountdownActive = false;
      }
    }
    keyCode = key;
    // keyStates index 0 takes '2' or code -1, 1 takes '8' or -2, 2 takes '4' or -3, and 3 takes
    // '6' or -4.
    switch (keyCode) {
      case -4:
      case 54:
        keyStates[3] = true;
        break;
      case -3:
      case 52:
        keyStates[2] = true;
        break;
      case -2:
      case 56:
        keyStates[1] = true;
        break;
      case -1:
      case 50:
        keyStates[0] = true;
        break;
      case 49:
      case 51:
        // keys 1 and 3 toggle the pause during play
        if (state != 3 && state != 12) {
          break;
        }
        // Unpausing is always allowed. Pausing also needs pauseEnabled and no game over.
        if (paused) {
          paused = false;
          break;
        }
        if (!gameOver && pauseEnabled) {
          paused = true;
        }
        break;
      default:
        break;
    }
    lastKeyCode = key;
  }

  public final void keyReleased(int key) {
    switch (key) {
      case -4:
      case 54:
        keyStates[3] = false;
        // Only horizontal releases reset moveHoldTime.
        moveHoldTime = 0;
        break;
      case -3:
      case 52:
        keyStates[2] = false;
        moveHoldTime = 0;
        break;
      case -2:
      case 56:
        keyStates[1] = false;
        break;
      case -1:
      case 50:
        keyStates[0] = false;
        break;
      default:
        break;
    }
    keyReleased = true;
  }

  /**
   * The digit strip holds 8-pixel glyphs. Each digit is drawn by clipping an 8x8 cell and shifting
   * the strip left by digit * 8, e.g. digit 4 at x 24 draws the strip at -8. The clip is restored
   * to the full 128x160 screen afterwards.
   */
  private void drawNumber(int value, int x, int y) {
    // -1 selects the glyph stored after the ten digits
    if (value == -1) {
      graphics.setClip(x, y, 8, 8);
      graphics.drawImage(uiImages[2], x - 80, y, 0);
      graphics.setClip(0, 0, 128, 160);
      return;
    }
    String text = Integer.toString(value);
    for (int pos = 0; pos < text.length(); pos++) {
      int digit = text.charAt(pos) - 48;
      graphics.setClip(x + pos * 8, y, 8, 8);
      graphics.drawImage(uiImages[2], x + (pos - digit) * 8, y, 0);
    }
    graphics.setClip(0, 0, 128, 160);
  }

  private void drawNumberAligned(int value, int x, int y, boolean alignRight) {
    String text = Integer.toString(value);
    if (alignRight) {
      // Each digit is 8 pixels wide, so 1234 right-aligned at 124 starts at 92.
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
      lives++;
    }
    this.score = newScore;
  }

  private void addScore(int points) {
    // The difficulty bonus is added on every call, even when points is 0.
    setScore(score + points + 100 * difficulty);
  }

  private void drawBossGauge() {
    int value = 0;
    switch (dirs[stageIndex]) {
      case -1:
        return;
      case 0:
        switch (bossPhase) {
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
    // gaugeMax must be non-zero and at least value to keep the bar inside its 65-pixel track.
    // Health 30 of 60 gives 32 pixels.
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
    // The life in play is not counted.
    drawNumber(lives - 1, 34, 6);
    drawNumberAligned(score, 124, 6, true);
    graphics.setColor(7012434);
    graphics.fillRect(0, 139, 31, 10);
    graphics.setColor(124671);
    graphics.drawRect(0, 139, 30, 9);
    graphics.drawLine(9, 139, 9, 147);
    graphics.drawLine(9, 143, 29, 143);
    if (powerCharge > 0) {
      graphics.setColor(16738560);
      // Multiplying and dividing by 20 leaves powerCharge unchanged, so the charge is the bar
      // width in pixels, up to 20.
      graphics.fillRect(10, 144, powerCharge * 20 / 20, 4);
    }
    for (int slot = 0; slot < 4; slot++) {
      // The selected stock pip blinks, lit two frames out of every four.
      if (powerStock > slot && (slot + 1 != powerSelected || (frameCounter & 3) < 2)) {
        graphics.setColor(16776960);
      } else {
        graphics.setColor(16738560);
      }
      graphics.drawLine(10 + 5 * slot, 141, 13 + 5 * slot, 141);
    }
    if (powerStock > 0) {
      drawNumber(powerSelected, 1, 140);
    }
    if (state == 12) {
      drawBossGauge();
    }
    // Shield icons blink, shown four frames out of eight. A second icon appears 3 pixels higher
    // for two or more shields.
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
    graphics.setClip(0, 0, 128, 160);
    // Values other than 0 and 1 leave that side blank.
    if (left == 0) {
      graphics.drawImage(uiImages[0], 2, 160 - uiImages[0].getHeight() - 2, 0);
    } else if (left == 1) {
      graphics.drawImage(uiImages[1], 2, 160 - uiImages[1].getHeight() - 2, 0);
    }
    if (right == 1) {
      graphics.drawImage(uiImages[1], 128 - uiImages[1].getWidth() - 2, 160 - uiImages[1].getHeight() - 2, 0);
      return;
    }
    if (right == 0) {
      graphics.drawImage(uiImages[0], 128 - uiImages[0].getWidth() - 2, 160 - uiImages[0].getHeight() - 2, 0);
    }
  }

  public final void paint(Graphics graphics) {
    // graphics is set only during paint and cleared after, so the draw helpers work only when
    // called from here.
    this.graphics = graphics;
    this.graphics.setFont(font);
    if (loading) {
      drawLoading();
    } else {
      drawGame();
    }
    this.graphics = null;
  }

  private void drawOptions(boolean showAll) {
    prepareScreen();
    drawBackground();
    drawHeader(2);
    drawFrame();
    // The third row, difficulty, appears only with showAll.
    for (int row = 0; row < (showAll ? 3 : 2); row++) {
      graphics.setColor(11609931);
      if (row == optionCursor) {
        graphics.setColor(16761145);
      }
      drawAlignedString(optionLabels[row] + ":", 64, 30 + 20 * row, 2);
      int choice = 0;
      switch (row) {
        case 0:
          choice = soundOn ? 1 : 0;
          break;
        case 1:
          choice = gameSpeed;
          break;
        case 2:
          choice = difficulty;
          break;
        default:
          break;
      }
      // The current setting indexes that row's labels, with sound off as 0 and on as 1.
      graphics.drawString(optionValues[row][choice], 74, 30 + 20 * row, 0);
    }
  }

  /**
   * load the Sprites
   */
  private final void loadSprites(InputStream ani, boolean[] anim_isUsed)
  throws Exception {
    bossTypeBase = 4;
    short imageCount = readShort(ani);
    images = new Image[imageCount];
    tileData = new short[imageCount];
    cosTable = new short[imageCount];
    dropX = new short[imageCount];
    tileFlags = new boolean[imageCount];

    bulletTypeBase = readShort(ani);
    animPoses = new int[bulletTypeBase * 4];
    for (int i = 0; i < bulletTypeBase; i++) {
      if (anim_isUsed[i]) {
        // Shifting by 4 turns the stored palette number into the start of a 16-entry block. For
        // example, 3 gives 48, and nibble 5 then reads noteLookup[53].
        int colFirst = (ani.read() << 4);
        int colRepeatIndex;

        // 255 means there is no second palette. Any other value doubles the image width with a
        // recoloured right half.
        if ((colRepeatIndex = ani.read()) != 255) {
          tileFlags[i] = true;
          colRepeatIndex <<= 4;
        } else {
          tileFlags[i] = false;
        }
        short imgCol1 = readShort(ani);
        animPoses[i * 4 + 0] = ((ani.read() & 0xFF));
        animPoses[i * 4 + 1] = ((ani.read() & 0xFF));
        animPoses[i * 4 + 2] = ((ani.read() & 0xFF));
        animPoses[i * 4 + 3] = ((ani.read() & 0xFF));
        short imgsWidth = readShort(ani);
        short imgsHeight = readShort(ani);
        dropX[i] = ((short) (imgsWidth * (tileFlags[i] ? 2 : 1)));
        tileData[i] = imgCol1;
        cosTable[i] = imgsHeight;
        // The pixel buffer doubles with tileFlags, but the stream still supplies only imgsWidth *
        // imgsHeight / 2 bytes.
        int[] imgsH = new int[imgsWidth * imgsHeight * (tileFlags[i] ? 2 : 1)];
        decodeSprite(ani, imgsH, colFirst, colRepeatIndex, (short) 0, noteLookup, imgsWidth, imgsHeight, tileFlags[i]);
        images[i] = Image.createRGBImage(imgsH, imgsWidth * (tileFlags[i] ? 2 : 1), imgsHeight, true);
      } else {
        // Skips the colFirst byte, the repeat byte, the two-byte imgCol1 and the four pose bytes,
        // then the packed pixels at two per byte. This must match what the used branch reads, or
        // every later entry is misaligned.
        ani.skip(8L);
        ani.skip(readShort(ani) * readShort(ani) >> 1);
      }
    }

    int[] weaponCount = new int[3];

    for (int i = 0; i < 3; i++)
      weaponCount[i] = readShort(ani);

    // Weapon images continue the index range after the animations, so anim_isUsed and images must
    // cover bulletTypeBase plus all three weapon counts.
    int l = bulletTypeBase;
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < weaponCount[i]; j++) {
        if (anim_isUsed[l]) {
          int colFirst = (ani.read() << 4);
          short imgCol1 = readShort(ani);
          short imgsWidth = readShort(ani);
          short imgsHeight = readShort(ani);
          dropX[l] = imgsWidth;
          tileData[l] = imgCol1;
          cosTable[l] = imgsHeight;
          int[] imgsH = new int[imgsWidth * imgsHeight];
          decodeSprite(ani, imgsH, colFirst, 0, (short) 0, noteLookup, imgsWidth, imgsHeight, false);
          images[l] = Image.createRGBImage(imgsH, imgsWidth, imgsHeight, true);
        } else {
          // One colFirst byte plus the two-byte imgCol1. Width and height are consumed by the
          // readShort calls in the next skip.
          ani.skip(3L);
          ani.skip(readShort(ani) * readShort(ani) >> 1);
        }
        l++;
      }
    }
    // These are group start indices. For example, bulletTypeBase 10 with counts {3, 4, 5} gives
    // coinCount 13 and debrisTypeBase 17, and images then needs at least 22 entries.
    coinCount = bulletTypeBase + weaponCount[0];
    debrisTypeBase = coinCount + weaponCount[1];
  }

  private final void loadIcons(int file) {
    try {
      InputStream ani = getClass().getResourceAsStream("/b" + file);
      short spritesCount = readShort(ani);
      // Old arrays are dropped before the new ones are allocated, so their memory can be reclaimed
      // first.
      bossImages = null;
      groundTiles = null;
      hitboxH = null;
      spriteData = null;
      tileOffsets = null;
      bossImages = new Image[spritesCount];
      groundTiles = new short[spritesCount];
      hitboxH = new short[spritesCount];
      spriteData = new short[spritesCount];
      tileOffsets = new int[spritesCount * 4];

      int z = 0;
      for (int i = 0; i < spritesCount; i++) {
        int colFirst = (ani.read() & 0xFF) << 4;
        int colRepeatIndex = (ani.read());
        boolean repeatColumns = false;
        if (colRepeatIndex != 255) {
          repeatColumns = true;
          colRepeatIndex <<= 4;
        }
        int colAndRows = ani.read() & 0xFF;
        // Offsets are kept as signed bytes, range -128 to 127.
        tileOffsets[i * 4 + 0] = ((byte) (ani.read() & 0xFF));
        tileOffsets[i * 4 + 1] = ((byte) (ani.read() & 0xFF));
        tileOffsets[i * 4 + 2] = ((byte) (ani.read() & 0xFF));
        tileOffsets[i * 4 + 3] = ((byte) (ani.read() & 0xFF));
        int imgCol1 = ani.read() & 0xFF;
        int imgCol2 = ani.read() & 0xFF;
        groundTiles[i] = ((byte) colAndRows);
        hitboxH[i] = ((short) imgCol2);
        spriteData[i] = ((short) (imgCol1 * (repeatColumns ? 2 : 1)));
        int[] imgsH = new int[imgCol1 * imgCol2 * (repeatColumns ? 2 : 1)];
        decodeSprite(ani, imgsH, colFirst, colRepeatIndex, (short) 0, noteLookup, imgCol1, imgCol2, repeatColumns);
        bossImages[i] = Image.createRGBImage(imgsH, imgCol1 * (repeatColumns ? 2 : 1), imgCol2, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * decode a specific Sprite
   */
  private static void decodeSprite(InputStream ani, int[] outcol, int colFirst, int colRepeatIndex, short mask, int[] drs, int imgCol1, int imgCol2, boolean repeatColumns) throws IOException {
    // Each input byte packs two 4-bit palette indices, low nibble first. Index 0 always yields the
    // mask value. With repeatColumns each output row is 2 * imgCol1 wide: the left half uses the
    // palette at colFirst, and the right half repeats the same nibbles through the palette at
    // colRepeatIndex. Either way only imgCol1 * imgCol2 / 2 bytes are read.
    if (repeatColumns) {
      for (int h = 0; h < imgCol2; h++) {
        // w advances by two per byte, so imgCol1 is expected to be even.
        for (int w = 0; w < imgCol1; w = w + 2) {
          int xy = ani.read() & 0xFF;
          int x = xy & 0xf;
          if (x != 0) {
            outcol[h * imgCol1 * 2 + w] = (drs[colFirst + x]);
            outcol[h * imgCol1 * 2 + w + imgCol1] = (drs[colRepeatIndex + x]);
          } else {
            outcol[h * imgCol1 * 2 + w] = mask;
            outcol[h * imgCol1 * 2 + w + imgCol1] = mask;
          }
          x = ((xy >> 4) & 0xf);
          if (x != 0) {
            outcol[h * imgCol1 * 2 + w + 1] = (drs[colFirst + x]);
            outcol[h * imgCol1 * 2 + w + 1 + imgCol1] = (drs[colRepeatIndex + x]);
          } else {
            outcol[h * imgCol1 * 2 + w + 1] = mask;
            outcol[h * imgCol1 * 2 + w + 1 + imgCol1] = mask;
          }
        }
      }
      return;
    }
    // Two pixels are written per byte here too, so outcol is expected to hold an even count.
    for (int xy = 0; xy < outcol.length; xy += 2) {
      int x = ani.read() & 0xFF;
      int c = (x & 0xf);
      if (c != 0) {
        outcol[xy] = (drs[colFirst + c]);
      } else {
        outcol[xy] = mask;
      }
      c = ((x >> 4) & 0xf);
      if (c != 0) {
        outcol[xy + 1] = (drs[colFirst + c]);
      } else {
        outcol[xy + 1] = mask;
      }
    }
  }

  /**
   * make a palette of Sprite colors
   */
  private static void buildPalette(int[] rgbData, int[] drs, int drsId, int mask, int[] palettes) throws IOException {
    // Palette drsId starts at 512 + 16 * drsId in palettes, e.g. 2 gives 544. 128 packed entries
    // expand to 256 colours.
    int x = (drsId << 4);
    x += 512;
    for (int r = 0; r < 256; r += 2) {
      int c = rgbData[r >> 1];
      int col = c & 0xf;
      if (col != 0) {
        drs[r] = (palettes[x + col]);
      } else {
        drs[r] = mask;
      }
      col = ((c >> 4) & 0xf);
      if (col != 0) {
        drs[r + 1] = (palettes[x + col]);
      } else {
        drs[r + 1] = mask;
      }
    }
  }

  public final void run() {
    state = 0;
    active = true;
    try {
      while (active) {
        long time = System.currentTimeMillis();
        // nextState starts each frame equal to state, so a frame that sets nothing keeps the
        // current state.
        nextState = state;

        frameCounter++;
        updateState();

        repaint();
        serviceRepaints();

        // one frame every 70 ms at most
        while (System.currentTimeMillis() - time < 70L) {
        }
      }
      // Reached only when active is cleared. An exception ends the loop without exiting the app.
      CApp.exitApp();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void advanceLoading(int progress, boolean important) {
    // Each percent step is painted synchronously. A progress value not above loadProgress draws
    // nothing.
    while (loadProgress < progress) {
      loadProgress++;
      loading = true;
      exitRequested = important;
      repaint();
      serviceRepaints();
    }
    // Only exactly 100 ends loading, so a progress above 100 would leave loading set.
    if (loadProgress == 100) {
      loadProgress = 0;
      loading = false;
    }
  }

  private final void drawLoading() {
    if (exitRequested) {
      // In state 0 the thin bar is not drawn.
      if (state == 0)
        return;
      graphics.setClip(0, 158, 128, 2);
      graphics.setColor(0x0);
      graphics.fillRect(0, 158, 128, 2);
      graphics.setColor(0x2DCBFD);
      // The thin bar spans the full width, e.g. 50% gives 64 pixels.
      int progressBarWidth = loadProgress * 128 / 100;
      graphics.fillRect(0, 158, progressBarWidth, 2);
      return;
    }

    graphics.setClip(0, 0, 128, 160);

    graphics.setColor(0x0);
    graphics.fillRect(0, 0, 128, 160);

    graphics.setColor(0xFFFFFFFF);
    graphics.drawRoundRect(12, 75, 104, 6, 5, 5);
    // One pixel per percent, up to 100 inside the 104-pixel frame.
    int progressBarWidth = loadProgress * 100 / 100;
    graphics.setColor(0xFF0000);
    graphics.fillRect(14, 77, progressBarWidth, 4);
    graphics.setColor(0xFFFFFFFF);
    drawAlignedString("loading..." + loadProgress + "%", 64, 85, 1);
  }

  private static void activateUnit(int type, Mobile unit) {
    // Only type 4 is handled. A unit still in mode 0 after activate is moved to mode 1.
    switch (type) {
      case 4:
        unit.activate();
        if (unit.mode == 0)
          unit.mode = 1;
        break;
      default:
        break;
    }
  }

  private void drawUnits() {
    for (int i = 0; i < poolCounts[10]; i++) {
      Mobile p = actorGroups[10][i];
      int n;
      int an;
      // Attribute 5 below 8 gives an 0 or 1 (orb only). From 8 up it gives 2 or 3 (orb with beam),
      // e.g. 9 gives 3.
      if ((n = p.getAttribute(5)) < 0x00008) {
        an = (n & 0x00001);
      } else {
        an = 0x00002 + (n & 0x00001);
      }
      drawTower(p.x, p.y, p.getAttribute(0), damageTable[(p.getAttribute(6))], an);
    }
  }

  private void drawTower(int x, int y, int t, int r, int an) {
    // t selects the facing: 0 top, 4 right, 8 bottom, 12 left, and other values draw nothing. an 0
    // halves the radius. an 2 or more adds a beam to the screen edge in three nested colours.
    switch (t) {
      case 0x0:// top
        if (an <= 0x0001) {
          if (an == 0) {
            r >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (r >> 1), y - r, r, r, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - (r >> 1), y - r, r, r, 0, 359);
          // The outer beam narrows by an - 1 pixels per side, e.g. r 12 and an 3 gives width 8.
          graphics.fillRect(x - (r >> 1) + (an - 0x00001), 0, r - (an - 0x00001) * 2, y - (r >> 1));
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - (r >> 1) + 1, y - r, r - 2, r - 2, 0, 359);
          graphics.fillRect(x - (r >> 1) + 2, 0, r - 4, y - (r >> 1));
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (r >> 1) + 2, y - r, r - 4, r - 4, 0, 359);
          graphics.fillRect(x - (r >> 1) + 3, 0, r - 6, y - (r >> 1));
        }
        break;
      case 0x4:// right
        if (an <= 0x0001) {
          if (an == 0) {
            r >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x, y - (r >> 1), r, r, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x, y - (r >> 1), r, r, 0, 359);
          graphics.fillRect(x + (r >> 1), y - (r >> 1) + (an - 0x00001), 128 - x, r - (an - 0x00001) * 2);
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x + 1, y - (r >> 1) + 1, r - 2, r - 2, 0, 359);
          graphics.fillRect(x + (r >> 1), y - (r >> 1) + 2, 128 - x, r - 4);
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x + 2, y - (r >> 1) + 2, r - 4, r - 4, 0, 359);
          graphics.fillRect(x + (r >> 1), y - (r >> 1) + 3, 128 - x, r - 6);
        }
        break;
      case 0x8:// bottom
        if (an <= 0x0001) {
          if (an == 0) {
            r >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (r >> 1), y, r, r, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - (r >> 1), y, r, r, 0, 359);
          graphics.fillRect(x - (r >> 1) + (an - 0x00001), 0 + (y + (r >> 1)), r - (an - 0x00001) * 2, 160 - (y + (r >> 1)));
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - (r >> 1) + 1, y, r - 2, r - 2, 0, 359);
          graphics.fillRect(x - (r >> 1) + 2, 0 + (y + (r >> 1)), r - 4, 160 - (y + (r >> 1)));
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - (r >> 1) + 2, y, r - 4, r - 4, 0, 359);
          graphics.fillRect(x - (r >> 1) + 3, 0 + (y + (r >> 1)), r - 6, 160 - (y + (r >> 1)));
        }
        break;
      case 0xC:// left
        if (an <= 0x0001) {
          if (an == 0) {
            r >>= 1;
          }
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - r, y - (r >> 1), r, r, 0, 359);
        } else {
          graphics.setColor(0x0059FF);
          graphics.fillArc(x - r, y - (r >> 1), r, r, 0, 359);
          graphics.fillRect(0, y - (r >> 1) + (an - 0x00001), x - (r >> 1), r - (an - 0x00001) * 2);
          graphics.setColor(0x00FFFF);
          graphics.fillArc(x - r, y - (r >> 1) + 1, r - 2, r - 2, 0, 359);
          graphics.fillRect(0, y - (r >> 1) + 2, x - (r >> 1), r - 4);
          graphics.setColor(0xFAFFFF);
          graphics.fillArc(x - r, y - (r >> 1) + 2, r - 4, r - 4, 0, 359);
          graphics.fillRect(0, y - (r >> 1) + 3, x - (r >> 1), r - 6);
        }
        break;
      default:
        break;
    }
  }

  private void spawnParticle() {
    // At most 5 particles exist. Further calls do nothing until particleCount drops.
    if (particleCount < 5) {
      particleX[particleCount] = (nextRandomByte() >> 1) + 10;
      // Particles start above the top edge.
      particleY[particleCount] = (-54);
      objectVX[particleCount] = (nextRandomByte() % 3);
      objectVY[particleCount] = ((nextRandomByte() >> 6) + 2);
      // Boss stages of type 2 spawn particles with health 0.
      if ((state == 12 && (dirs[stageIndex] == 2))) {
        objectHealth[particleCount] = (0);
      } else {
        objectHealth[particleCount] = (nextRandomByte() >> 7);
      }

      particleCount++;
    }
  }
}
