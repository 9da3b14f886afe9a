import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private Image collisionBuffer;
    private int state;
    private int nextState;
    private Graphics g;
    private Graphics g1;
    /**
     * MIDP constants: proportional face, plain style, small size.
     */
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    private int cursor;
    private int stageIndex;
    private byte[] eventQueue = new byte[16];
    private int ent;
    private int bgColor;
    private int tickCount;
    private int subState;
    public static int bossTypeBase;
    public static int bulletTypeBase;
    public static int coinCount;
    public static int debrisTypeBase;
    private int levelSetting = 2;
    private int bottomSpace;
    private Image loadingImage;
    private boolean paused;
    private final String[] menuItems = {"continue", "option", "help", "about", "quit"};
    private int entryCount = 0;
    private int menuScrollMax = 0;
    private boolean optionEnabled = false;
    private int menuIndex;
    /**
     * One table of six scores per difficulty, indexed by dialogCount.
     */
    private int[][] scores = new int[3][6];
    private String[][] highScoreNames = new String[3][6];
    private int currentRank = 0;
    private Sprite[][] sdata;
    private Sprite[][] bulletGrid;
    private Sprite[][] effectGrid;
    private int[] itemAmounts;
    private Sprite player;
    private Sprite enemySprite;
    private Sprite backSprite;
    private Sprite hudSprite;
    private Sprite bossSprite;
    private boolean firstRun = true;
    private final int[][] stageTable;
    private int pointValue;
    private int akt;
    private int currentPhase;
    public final byte[] saveData;
    private char[] sclData;
    private int mapOffsetX;
    private int chargeTimer;
    private final byte[] byteTable;
    private int fontOffset;
    public int score2;
    private String message;
    private final int lineHeight;
    private int[] buffer2;
    private final int[] COLORS;
    private int[] colorRuns;
    private Image[] imagesA;
    private Image[] frontImages;
    private Image[] backdropImages;
    private Image[] hudImages;
    private Image[] imagesE;
    private Image[] hudIcons;
    private final int[] animDelays;
    private int audioVolume;
    private int audioPan;
    private int audioRate;
    private boolean audioReady;
    private final int[] dirs;
    private boolean[] levelUnlocked;
    private final int[][] appearBoss;
    private final int[][] appearBullet;
    private final int[][] appearEnemy;
    private int[] frontPalette;
    private int[] backPalette;
    private final boolean[] collisionFlags;
    private int bossPhase;
    private int paneHeight;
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
    private int dialogCount;
    private int extraCount;
    private final int menuSpacing;
    private int menuOffset;
    private final String[] difficultyNames;
    private int stageMarker;
    private boolean blinkOn2;
    private boolean companionDropped;
    public static final int[] TRANSFORMS;
    private int frameCounter;
    private static int[] palette;
    public static short[] frameDataA;
    public static short[] frameDataB;
    public static short[] frameDataC;
    public static short[] frameDataD;
    public static Image[] images;
    public static int[] sharedValues;
    public static int[] sharedOffsets;
    private int fadeMode;
    private Image[] tileImagesA;
    private Image[] tileImagesB;

    /**
     * Two modes share this routine. With flag set it is a measuring pass: it rebuilds the
     * line-start table in buffer2, the colour runs and entryCount, and draws from line 0. With
     * flag clear it draws lines k to k+line-1 using the tables from the last measuring pass, so
     * those must match the same text.
     */
    private final void drawWrappedChars(char[] chars, int length, int k, int x0, int y0, int w, int h, boolean flag) {
        int x;
        int lx;
        if (flag) {
            score2 = length;
            x = 0;
            lx = 0;
        } else {
            lx = x = buffer2[k];
        }
        int lineWidth = 0;
        int line = h / lineHeight;
        menuScrollMax = line;
        int j = flag ? 0 : k;
        if (!flag) {
            // Stops at the start of the line after the last visible one. For example, with k=2,
            // line=5 and entryCount=10, drawing ends at buffer2[7].
            length = Math.min(buffer2[Math.min(entryCount, k + Math.min(entryCount, line))], length);
            // restore the colour that was active at the first visible line
            for (int i = 0; i < colorRuns[colorRuns.length - 1] && x > colorRuns[i << 1]; i++) {
                g.setColor(colorRuns[(i << 1) + 1]);
            }
        } else {
            buffer2[0] = 0;
            colorRuns[colorRuns.length - 1] = 0;
        }
        boolean dp = true;
        boolean dx = true;
        while (x < length) {
            int y = y0 + lineHeight * (j - k);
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
                // Breaks before a word only when the line already holds a word (dp false). A
                // single word wider than an empty line is instead split character by character in
                // the overflow check further down.
                if (wordWidth > w && !dp) {
                    if (j >= k && j < k + line && x > lx) {
                        g.drawChars(chars, lx, x - lx, x0, y, 0);
                    }
                    j++;
                    if (flag) {
                        buffer2[j] = x;
                    }
                    lineWidth = 0;
                    lx = x;
                    dp = true;
                    dx = true;
                    continue;
                }
            }
            if (ch == '\n') {
                if (j >= k && j < k + line && x > lx) {
                    g.drawChars(chars, lx, x - lx, x0, y, 0);
                }
                j++;
                x++;
                if (flag) {
                    buffer2[j] = x;
                }
                lineWidth = 0;
                lx = x;
                dp = true;
                dx = true;
                continue;
            }
            // A '$' and the letter after it are never drawn. The letter selects COLORS[letter -
            // 'a'], so '$' must not be the last character and the letter must index inside COLORS.
            if (ch == '$') {
                x++;
                g.setColor(COLORS[chars[x] - 'a']);
                lx = x + 1;
                if (flag) {
                    // The last colorRuns slot counts the runs, and each run is a (text position,
                    // colour) pair. These pairs let a later draw that starts mid-text restore the
                    // right colour.
                    colorRuns[colorRuns[colorRuns.length - 1] << 1] = x;
                    colorRuns[(colorRuns[colorRuns.length - 1] << 1) + 1] = COLORS[chars[x] - 'a'];
                    colorRuns[colorRuns.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    // A space at the start of a line is skipped: lx moves past it and its width is
                    // taken back, so wrapped lines do not begin with a blank.
                    if (dp) {
                        lx++;
                        lineWidth -= font.charWidth(ch);
                    }
                    dx = true;
                }
                lineWidth += font.charWidth(ch);
            }
            // Hard break inside a word. The current character is not consumed, so it begins the
            // next line.
            if (lineWidth > w) {
                if (j >= k && j < k + line) {
                    g.drawChars(chars, lx, x - lx, x0, y, 0);
                }
                j++;
                if (flag) {
                    buffer2[j] = x;
                }
                lineWidth = 0;
                lx = x;
                dp = true;
                continue;
            }
            x++;
        }
        // Flushes the last line, which has no trailing newline or overflow to trigger a draw.
        if (x > lx) {
            if (j >= k && j < k + line) {
                g.drawChars(chars, lx, x - lx, x0, y0 + lineHeight * (j - k), 0);
            }
            j++;
            if (flag) {
                buffer2[j] = x;
            }
        }
        if (flag) {
            entryCount = j;
        }
    }

    private final void drawWrappedText(String s, int i, int x, int y, int w, int h) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // Line data is rebuilt only when the length differs from the cached score2 or, for texts
        // over 10 chars, when the first 10 chars differ from message. A same-length text of 10
        // chars or fewer reuses the old layout.
        boolean reset = score2 != length || (length > 10 && !message.equals(s.substring(0, 10)));
        if (reset && length > 10) {
            message = s.substring(0, 10);
        }
        drawWrappedChars(chars, length, i, x, y, w, h, reset);
    }

    /**
     * Each code loads its set only once. The resource holds animDelays[code] images, each as a
     * 16-bit length followed by the image bytes. The byte buffer is reused and only grows. Any
     * exception leaves the array partly filled.
     */
    private void loadImageSet(int code) {
        try {
            InputStream is = null;
            Image[] images = null;
            byte img[] = null;
            int optLength = 0;
            switch (code) {
                case 0:
                    if (imagesA != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/als");
                    images = imagesA = new Image[animDelays[code]];
                    break;
                case 1:
                    if (frontImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/cloud");
                    images = frontImages = new Image[animDelays[code]];
                    break;
                case 2:
                    if (backdropImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/dlg");
                    images = backdropImages = new Image[animDelays[code]];
                    break;
                case 3:
                    if (hudImages != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/mu");
                    images = hudImages = new Image[animDelays[code]];
                    break;
                case 4:
                    if (imagesE != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/sel");
                    images = imagesE = new Image[animDelays[code]];
                    break;
                case 5:
                    if (hudIcons != null) {
                        return;
                    }
                    is = getClass().getResourceAsStream("/ui");
                    images = hudIcons = new Image[animDelays[code]];
                    break;
            }
            optLength = animDelays[code];
            for (int i = 0; i < optLength; i++) {
                short imgLen = readShort(is);
                if (img == null || img.length < imgLen) {
                    img = new byte[imgLen];
                }
                is.read(img, 0, imgLen);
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
     * Little-endian. Bytes 0x34, 0x12 give 0x1234, and values of 0x8000 or more come back
     * negative.
     */
    private static short readShort(InputStream stream) throws IOException {
        return (short) (stream.read() & 0xff | stream.read() << 8 & 0xff00);
    }

    /**
     * Little-endian 32-bit value, lowest byte first.
     */
    private static int readInt(InputStream stream) throws IOException {
        return stream.read() & 0xff | stream.read() << 8 & 0xff00 | stream.read() << 16 & 0xff0000
                | stream.read() << 24 & ~0xffffff;
    }

    /**
     * Marks which sprite types to load: every type below bossTypeBase, those the stage lists in
     * each appear table offset by their base, and two debris types. Any exception leaves loading
     * incomplete without notice.
     */
    private void loadPalette() {
        InputStream fis;
        try {
            for (int i = 0; i < 58; i++) {
                levelUnlocked[i] = false;
            }
            for (int i = 0; i < bossTypeBase; i++) {
                levelUnlocked[i] = true;
            }
            for (int i = 0; i < appearBoss[stageIndex].length; i++) {
                levelUnlocked[bossTypeBase + appearBoss[stageIndex][i]] = true;
            }
            for (int i = 0; i < appearBullet[stageIndex].length; i++) {
                levelUnlocked[bulletTypeBase + appearBullet[stageIndex][i]] = true;
            }
            for (int i = 0; i < appearEnemy[stageIndex].length; i++) {
                levelUnlocked[coinCount + appearEnemy[stageIndex][i]] = true;
            }
            for (int i = 0; i < 2; i++) {
                levelUnlocked[debrisTypeBase + i] = true;
            }
            fis = getClass().getResourceAsStream("/i");
            // The static palette of 768 colours is read only once and forced opaque. Later calls
            // skip its 768*4 = 3072 bytes to reach the sprite data that follows.
            if (palette == null) {
                palette = new int[256 * 3];
                for (int i = 0; i < 256 * 3; i++) {
                    palette[i] = readInt(fis) | 0xff000000;
                }
            } else {
                fis.skip(256 * 3 * 4);
            }
            loadSprites(fis, levelUnlocked);
            fis.close();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stage resource layout, all values little-endian: background colour, a short, width and
     * height of one layer, one tile byte per cell, then one attribute byte per cell. The same
     * follows for the second layer, then a count and that many chars.
     */
    private void loadStage(int stageNo) {
        try {
            InputStream is = getClass().getResourceAsStream("/s" + stageNo);
            // Tile indices never named by an attribute byte stay -1.
            for (int i = 0; i < frontPalette.length; i++) {
                frontPalette[i] = -1;
                backPalette[i] = -1;
            }
            advanceLoading(5, true);
            bgColor = readInt(is) | 0xff000000;
            audioVolume = readShort(is);
            mapWidthB = readShort(is);
            explosionTimer = readShort(is);
            int width = mapWidthB;
            enemyData = new byte[mapWidthB * explosionTimer];
            enemyFrames = new short[mapWidthB * explosionTimer];
            for (int i = 0; i < explosionTimer; i++) {
                for (int j = 0; j < mapWidthB; j++) {
                    enemyData[i * width + j] = (byte) is.read();
                }
            }
            advanceLoading(10, true);
            int c;
            for (int i = 0; i < explosionTimer; i++) {
                for (int j = 0; j < mapWidthB; j++) {
                    c = (byte) is.read();
                    // The low nibble picks the draw transform, and the high nibble is stored per
                    // tile index. Masking after the byte cast removes the sign extension.
                    enemyFrames[i * width + j] = (short) TRANSFORMS[c & 0xf];
                    backPalette[enemyData[i * width + j] & 0xff] = (byte) ((c >> 4) & 0xf);
                }
            }
            advanceLoading(20, true);
            mapWidthA = readShort(is);
            mapHeightA = readShort(is);
            width = mapWidthA;
            bossData = new byte[mapWidthA * mapHeightA];
            bossFrames = new short[mapWidthA * mapHeightA];
            for (int i = 0; i < mapHeightA; i++) {
                for (int j = 0; j < mapWidthA; j++) {
                    bossData[i * width + j] = (byte) is.read();
                }
            }
            advanceLoading(25, true);
            for (int i = 0; i < mapHeightA; i++) {
                for (int j = 0; j < mapWidthA; j++) {
                    c = (byte) is.read();
                    bossFrames[i * width + j] = (short) TRANSFORMS[c & 0xf];
                    frontPalette[bossData[i * width + j] & 0xff] = (byte) ((c >> 4) & 0xf);
                }
            }
            advanceLoading(30, true);
            short sclLen = readShort(is);
            sclData = new char[sclLen];
            for (int i = 0; i < sclLen; i++) {
                sclData[i] = (char) readShort(is);
            }
            is.close();
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Everything from the previous stage is released before loading. stageIndex is set before
     * loadPalette because that method reads the appear tables for stageIndex.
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
        blinkOn2 = false;
        companionDropped = false;
        try {
            stageIndex = stageNo;
            advanceLoading(20, true);
            loadStage(stageNo);
            advanceLoading(30, true);
            loadPalette();
            advanceLoading(70, true);
            loadTileImages();
            advanceLoading(80, true);
            // Created once and reused across stages. 128x176 holds 8 columns by 11 rows of
            // 16-pixel tiles.
            if (collisionBuffer == null) {
                collisionBuffer = Image.createImage(128, 176);
                g1 = collisionBuffer.getGraphics();
            }
            initTileGroups();
            try {
                bossSprite = sdata[7][0];
                player = sdata[0][0];
                enemySprite = sdata[0][1];
                backSprite = sdata[0][2];
                hudSprite = sdata[0][3];
                player.init(0, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                enemySprite.init(1, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                backSprite.init(2, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                hudSprite.init(3, 64, 130, 0, 0, 1);
                Thread.sleep(100);
                itemAmounts = new int[11];
                itemAmounts[0] = 4;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            advanceLoading(90, true);
            mapOffsetX = 0;
            fontOffset = 0;
            cameraTileX = 0;
            // The camera starts at the map bottom. With 100 rows, 100*16 - 160 = 1440. audioRate
            // starts one buffer height, 176, above the bottom.
            cameraTileY = (mapHeightA << 4) - 160;
            flashTimer = 0;
            pauseIndex = (mapHeightA << 4) - 160;
            audioPan = 0;
            audioRate = (mapHeightA << 4) - 176;
            paused = true;
            player.mode = 1;
            player.moveTo(64, 120);
            clearTimers();
            advanceLoading(95, true);
            chargeTimer = 0;
            akt = 80;
            startMusic();
            if (stageIndex == 4) {
                stageMarker = -1;
            }
            audioReady = true;
            advanceLoading(100, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In state 12 the map no longer scrolls. bossPhase cycles 0, 4, 8, 12 to keep a scroll effect,
     * and only while the stage's collisionFlags entry is set and currentPhase is below 5.
     */
    private void updateScroll() {
        if (state == 12 && dirs[stageIndex] >= 0) {
            if (collisionFlags[dirs[stageIndex]] && currentPhase < 5) {
                bossPhase += 4;
                if (bossPhase >= 16) {
                    bossPhase = 0;
                }
            }
            return;
        }
        cameraTileX += menuHeight;
        cameraTileY += bestScore;
        flashTimer += accelX;
        pauseIndex += accelY;

        // Reaching the map top switches to state 12 once. With a dirs entry, the images in
        // bossTypeBase..bulletTypeBase and the map data are released before loading. Without one,
        // currentPhase jumps to 8.
        if (cameraTileY <= paneHeight && state != 12) {
            if (dirs[stageIndex] >= 0) {
                itemAmounts[1] = 0;
                itemAmounts[9] = 0;
                for (int i = bossTypeBase; i < bulletTypeBase; i++) {
                    images[i] = null;
                }
                collectGarbage();
                freeMapData();
                unloadTiles();
                loadIcons(dirs[stageIndex]);
                state = 12;
                loadPhase(0);
                bossPhase = 0;
            } else {
                state = 12;
                currentPhase = 8;
            }
        }
    }

    /**
     * collisionBuffer acts as a ring of 11 tile rows, 128x176. The first call after a stage load
     * fills all 88 cells. After that, one row is redrawn each time the camera passes audioRate.
     * The layout assumes paneHeight equals the 16-pixel step used by the <<4 and >>4 shifts.
     */
    private final void drawScrollField() {
        try {
            if (audioReady) {
                audioReady = false;
                g1.setColor(bgColor);
                int c;
                // Index of the first cell in the map row just above the top visible row.
                c = ((((cameraTileY - bestScore >> 4)) - 1) * mapWidthA);
                for (int i = 0; i < 11; i++) {
                    for (int j = 0; j < 8; j++) {
                        int index = bossData[c] & 0xff;
                        if (index == 0) {
                            g1.fillRect(j << 4, i << 4, paneHeight, paneHeight);
                        } else {
                            g1.drawRegion(tileImagesA[index], 0, 0, paneHeight, paneHeight, bossFrames[c], j << 4, i << 4, 0);
                        }
                        index = (int) enemyData[c] & 0xff;
                        if (index != 0) {
                            g1.drawRegion(tileImagesB[index], 0, 0, paneHeight, paneHeight, enemyFrames[c], j << 4, i << 4, 0);
                        }
                        c++;
                    }
                }
            }
            if (cameraTileY <= audioRate) {
                audioRate -= paneHeight;
                g1.setColor(bgColor);
                int y = 0;
                int type;
                int index;
                int c;
                c = (audioRate >> 4);
                c *= mapWidthA;
                audioPan -= paneHeight;
                // The slot index wraps to the last of the 11 slots, paneHeight*10, so rows keep
                // cycling through the buffer.
                if (audioPan < 0) {
                    audioPan = paneHeight * 10;
                }
                // Rows above the map top are not drawn, but the slot still advances so later rows
                // stay aligned.
                if (c >= 0) {
                    y = audioPan;
                    for (int i = 0; i < 8; i++) {
                        index = bossData[c] & 0xff;
                        if (index == 0) {
                            g1.fillRect(i << 4, y, paneHeight, paneHeight);
                        } else {
                            g1.drawRegion(tileImagesA[index], 0, 0, paneHeight, paneHeight, bossFrames[c], i << 4, y, 0);
                        }
                        type = (int) enemyData[c] & 0xff;
                        if (type != 0) {
                            g1.drawRegion(tileImagesB[type], 0, 0, paneHeight, paneHeight, enemyFrames[c], i << 4, y, 0);
                        }
                        c++;
                    }
                }
            }
            g.setClip(0, 0, 128, 160);
            if (state == 12) {
                // The buffer is drawn twice, 176 apart, so the part that wrapped around the ring
                // also reaches the screen. bossPhase adds the looping scroll used once scrolling
                // has stopped.
                g.drawImage(collisionBuffer, 0, 0 - audioPan - cameraTileY + audioRate + bossPhase, 0);
                g.drawImage(collisionBuffer, 0, 0 - audioPan - cameraTileY + audioRate + 176 + bossPhase, 0);
            } else {
                g.drawImage(collisionBuffer, 0, 0 - audioPan - cameraTileY + audioRate, 0);
                g.drawImage(collisionBuffer, 0, 0 - audioPan - cameraTileY + audioRate + 176, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawStageHud() {
        drawBackground();
        drawMenuItem(0);
        drawEffects();
        // The stage label appears only after cursor passes 5.
        if (cursor > 5) {
            drawHighlightBar(13 + 18 * (dialogCount + 2));
            g.setColor(0xFFC139);
            // 8 - -5 * dialogCount equals 8 + 5 * dialogCount, which shifts the label right by
            // difficulty.
            g.drawString("Stage " + (dialogCount + 1), 8 - -5 * dialogCount, 13 + 18 * (dialogCount + 2), 0);
        }
        drawFrame();
    }

    private void drawLogo(int x, int y) {
        g.drawImage(hudImages[8], x, y, 0);
        g.drawImage(hudImages[9], x + 24, y + 4, 0);
        g.drawImage(hudImages[10], x + 52, y + 13, 0);
    }

    private void drawMenu(boolean isNewRecord) {
        try {
            drawBackground();
            drawEffects();
            drawFrame();
            drawMenuItem(1);
            g.drawImage(hudImages[6], 83, 7, 0);
            drawAlignedString(difficultyNames[dialogCount], 104, 7, 1);
            if (dialogCount > 0) {
                g.drawImage(hudImages[7], 85, 14, 0);
            }
            if (dialogCount < 2) {
                drawSprite(hudImages[7], 116, 14, 1);
            }
            // Arrows appear only when there are rows above or below. Four of the six entries show
            // at once, so menuOffset runs from 0 to 2.
            if (menuOffset > 0) {
                drawSprite(hudImages[7], 4, 22, 4);
            }
            if (menuOffset < 2) {
                drawSprite(hudImages[7], 4, 160 - 20, 6);
            }
            g.setColor(0xD9ED00);
            for (int i = 0; i < 4; i++) {
                drawLogo(7, 40 + menuSpacing * i);
                drawNumber(menuOffset + 1 + i, 11, 40 + menuSpacing * i + 5);
                drawNumberAligned(scores[dialogCount][menuOffset + i], 117, 40 + menuSpacing * i + 11, true);

            }
            for (int i = 0; i < 4; i++) {
                // On a new record the stored name at the player's rank is skipped. "your name"
                // blinks there instead, visible 8 of every 16 frames.
                if (menuOffset + i == currentRank && isNewRecord) {
                    continue;
                }
                drawAlignedString(highScoreNames[dialogCount][menuOffset + i], 63, 40 + menuSpacing * i + 9 - fontHeight, 1);
            }
            if (isNewRecord && (frameCounter & 0xf) < 8) {
                drawAlignedString("your name", 63, 40 + menuSpacing * (currentRank - menuOffset) + 9 - fontHeight, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void paintScreen() {
        switch (nextState) {
            case 0:
                if (loadingImage != null && bottomSpace != 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    // Shift binds looser than minus, so this centres the image: width 100 gives
                    // (128-100)>>1 = 14.
                    g.drawImage(loadingImage, 128 - loadingImage.getWidth() >> 1, 160 - loadingImage.getHeight() >> 1, 0);
                }
                break;
            case 1:
                if (hudImages[0] != null) {
                    drawStartPrompt();
                }

                break;
            case 2:
                drawMenuSelection();
                drawSideIcons(0, 1);

                break;

            // States 12 and 3 share the gameplay render. The calls run back to front, so their
            // order sets what overlaps what.
            case 12:
            case 3:
                int c[] = saveClip();
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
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
                drawUnits();
                drawPlayer();
                drawPool(5);
                drawPool(4);
                drawParticleLayer(0);
                restoreClip(c);
                // Opening curtain. At chargeTimer 0 each band is 80 high and the screen is
                // covered. At 6 each band is 40, and at 12 they are gone.
                if (nextState == 3 && chargeTimer <= 12) {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    int distance = (12 - chargeTimer) * 80 / 12;
                    g.fillRect(0, 0, 128, distance);
                    g.fillRect(0, 160 - distance, 128, distance);
                }
                drawSideIcons(0, -1);
                break;

            case 4:
                drawStageHud();
                drawSideIcons(0, 1);
                break;
            case 5:
                drawMenu(false);
                drawSideIcons(0, 1);
                break;
            case 6:
                drawMenu(true);
                drawSideIcons(0, 1);
                break;
            case 7:
                drawOptionSelection();
                drawSideIcons(0, 1);
                break;
            case 8:
                showMessage(false, "Copyright: \nExample Studio\n\nProgram\uff1aAlex Doe\nDesign\uff1aSam Roe\nGraphics\uff1aKim Poe");
                drawSideIcons(0, 1);
                break;
            case 9:
                showMessage(true, "Story:\nIt's 1 thound years after the Allien attack. During these years againist alliens, Magic-Wing hero learned how to fly in the air and many wonderful magic. Some day, Magic-Wing hero was flying in the air, then he felt in the saint hill,So he fly down to find problem.\n\nGuide:\nThere are 4 stages in this game. Auto fire (stop when charging power). Player can get shields during the game and he can only bear 1 hit without shields.\n\nControl:\nLeft soft key:Game Menu\nD-pad:move\nNum 1/3:charge power on/off\nNum 7/9 Magic power up/down\nNum 5:Power release\nkey #/*:teleport(item required)");
                drawSideIcons(0, 1);
                break;
            case 10:
                drawBackground();
                drawEffects();
                break;
            case 13:
                // Closing curtain. cursor 0 shows nothing and 16 gives two 80-pixel bands that
                // black out the 160-pixel screen.
                if (cursor <= 16) {
                    int distance = 80 * cursor / 16;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, distance);
                    g.fillRect(0, 160 - distance,
                            128, distance);
                }
                break;
            case 14:
                drawEndingScreen(true);
                drawSideIcons(0, -1);
                break;
            case 16:
                drawEndingScreen(false);
                drawSideIcons(0, -1);
                break;
            case 19:
                drawOptionMenu(false);
                drawSideIcons(0, 1);
                break;
            case 20: {
                drawOptionMenu(true);
                drawSideIcons(0, 1);
            }
            break;
            case 21: {
                drawScrollField();
                drawPool(9);
                drawHud();
                drawPool(1);
                // The dialogue overlay adds stage sprites only when the state queued before it is
                // 12.
                if (ent > 0 && eventQueue[ent - 1] == 12) {
                    drawStageSprites();
                }
                drawPlayer();
                drawDialogue();
                drawSideIcons(0, 1);
            }
            break;
            case 22:
                render();
                break;
            default:
                break;
        }
        // Drawn after every screen so the transition covers it.
        if (fadeMode != 0) {
            drawTransition();
        }
    }
}
