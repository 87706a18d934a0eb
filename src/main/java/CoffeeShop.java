/*
 * Runs a single-screen coffee-shop game whose whole state lives in static fields shared by update,
 * drawScene, the input handlers and the save code. Each update eases the panel meters and ticks
 * every present TraySlot. It also spawns Customer objects into up to three lines and walks the
 * barista across a 0..65535 map toward the oldest entry of a 50-entry ring that key presses and
 * taps fill. drawScene paints that state in fixed layers, then the HUD, the ring strip and any
 * sliding menu panel. loadImages must run before startLevel, because it creates the three line
 * vectors and sets cellWidth. saveProgress, writeSave and readSave keep finished days in three
 * save slots, one per mode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * handleAction and handleAnswer are the only instance members; they turn menu command codes into
 * calls on the static game state.
 */
public final class CoffeeShop implements Listener {
    static int loadDepth = 0;
    /**
     * mode is 0, 1 or 3 in the shown code. It picks the starting slot set, the day length, the
     * save slot and the end-of-day menu, and mode 3 has no day limit. dayLost is reset each day;
     * update ends the run once it reaches 5, and drawHud fills one pip per unit.
     */
    public static int mode, levelIndex, dayLost;
    /**
     * Ticks since startLevel, not reset per day. It raises spawn pressure over the run and stamps
     * ring entries for their drop-in animation.
     */
    public static int elapsedTicks = 0;
    /**
     * dayTime counts ticks into the current day against dayLimit. formatTime reads both as
     * milliseconds, so 150000 shows as 2:30 and mode 0's 30000 as 0:30.
     */
    public static int dayLimit = 150000, dayTime = 0;
    public static int day = 0;
    /**
     * One-element arrays, so the same array object can be handed to MenuItem.createIndexItem in
     * the round menu; all code writes through index 0.
     */
    public static int[] moneyBox = new int[1];
    public static int[] dayEarnings = new int[1];
    public static MenuItem summaryMenu;
    // Blocked rectangles as x, y, width, height in 16-bit map units
    public static final int[] obstacles = { 14335, 16178, 36864, 26624, 22527, 57343, 20480, 16384 };
    /**
     * Barista position in map units 0..65535 per axis, drawn at homeX*122/65535 and
     * homeY*130/65535 inside a frame translated by (59, 245). update sets facing to 0 when moving
     * up, 1 down, 2 left and 3 right. velX and velY are per-axis directions where 256 means full
     * speed.
     */
    public static int homeX = 10922, homeY = Short.MAX_VALUE, facing = 1, velX = 0, velY = 256;
    /**
     * pickupLeft and pickupRight are codes for what each hand shows. drawHandItems reads 11, 12,
     * 13 and 500 as icons, 21..499 as an imgRecipes index, and 990 plus n as the Placement whose
     * index is n. moveSpeed is 30 plus 20 per level of upgrade 0. targetX and targetY are where
     * the barista is walking.
     */
    public static int pickupLeft = 0, pickupRight = 0, moveSpeed = 30, targetX = homeX, targetY = homeY;
    /**
     * Counts down before the barista may move again. serveRing starts it at TraySlot.defaultDelay
     * after a successful placement, unless it is already running.
     */
    public static int pauseTimer = 0;
    public static boolean girlBarista = false;
    /**
     * slots is indexed by slot type 1..11 as createSlot builds them, so index 0 stays null.
     * stations[0..2] alias slots[1..3] and give each customer line its counter.
     */
    public static TraySlot[] slots = new TraySlot[12], stations = new TraySlot[3];
    /**
     * Set by serveRing for a plain station entry. While it is set, updateLine lets that line's
     * front customer go down to meter 0 instead of stopping at 5000. removeCustomer and endPhase
     * clear it.
     */
    public static boolean[] stationBusy = { false, false, false };
    /**
     * Aliases of slots[8] and slots[5], set by createSlot.
     */
    public static TraySlot bin, backRoom;
    /**
     * Set when a combined back-room order is queued from the phase 3 chooser; while true, key '5'
     * does not reopen the chooser. popRing toggles it whenever it removes an entry whose slot byte
     * is 5, and endPhase clears it.
     */
    public static boolean blocked = false;
    /**
     * Holds Placement objects, which update and the draw methods cast, each tied to a Customer
     * through its unit field. The day ends only once this list is empty.
     */
    public static Vector customerList = new Vector();
    /**
     * Overlay phase: 0 play, 1 in-game menu, 3 back-room chooser, 5 end-of-day or game-over menu;
     * handleKey closes phase 4 on fire or the left soft key. barTargets is indexed by phase and
     * barMeters eases toward it, so each panel slides by its own meter.
     */
    public static int phase = 0;
    public static int[] barMeters = new int[6], barTargets = new int[6];
    /**
     * Three FIFO queues of Customer; line k is served by stations[k] and element 0 is its front
     * customer.
     */
    public static Vector[] lines = new Vector[3];
    /**
     * Lowered by each simulated tick and reset to zero while every staffed line is empty.
     */
    public static int idleTicks = 0;
    // Low byte is the station, the higher bits carry an extra argument
    public static int[] spawnRing = new int[50], spawnTimes = new int[50];
    /**
     * ringTail is the oldest entry, the one the barista works on; ringHead is the next free cell;
     * both wrap modulo 50. tipCarry is a 16.16 offset in cells: each serve shifts the drawn ring
     * right by one cell, and it decays by 200 per tick, so one cell slides back in about 328
     * ticks.
     */
    public static int ringCount, ringHead, ringTail, tipCarry;
    public static MenuItem upgradeMenu, roundMenu, levelEndMenu, gameOverMenu;
    /**
     * Keeps which upgrade the confirm dialog is about, from handleAction command 2 until
     * handleAnswer.
     */
    public static int upgradeIndex;
    /**
     * Level 0..3 of each upgrade. Upgrade 0 sets moveSpeed, 1 shortens slot 5's lane, 2 shortens
     * the lanes of slots 6, 9 and 11 and picks their frames, and 3 picks the music player image.
     */
    public static int[] upgradeLevels = { 0, 0, 0, 0 };
    public static int[] upgradeMaxes = { 3, 3, 3, 3 };
    /**
     * Price of the next level, indexed by upgrade and then current level; the -1 in column 3 is
     * what buildUpgradeMenu passes for a maxed upgrade. Buying upgrade 3 from level 1 costs 450.
     */
    public static int[][] upgradeCosts = {
        { 100, 250, 500, -1 },
        { 100, 250, 500, -1 },
        { 100, 250, 500, -1 },
        { 200, 450, 900, -1 }
    };
    /**
     * String ids for each upgrade's menu label by current level. Every row ends with 64, the same
     * id handleAction shows when a maxed upgrade is picked.
     */
    public static short[][] upgradeLabelIds = {
        { 48, 49, 50, 64 },
        { 51, 52, 53, 64 },
        { 54, 55, 56, 64 },
        { 57, 58, 59, 64 }
    };
    /**
     * String id of the confirm question for each upgrade.
     */
    public static short[] labelIds = { 60, 61, 62, 63 };
    /**
     * Two flags per entry of servedThresholds, set together by checkAchievements. drawBackground
     * reads flag 0 for one wall, flag 4 for the other sky tile and flag 6 for the other wall.
     */
    public static boolean[] achievedFlags = {
        false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false
    };
    /**
     * Lifetime totalServed values; reaching entry i sets the flag pair at 2i and 2i+1.
     */
    public static final int[] servedThresholds = { 50, 200, 500, 900, 1300, 1800, 2500, 3500 };
    public static Image imgPanelTop;
    public static Image imgPanelMid;
    public static Image imgPanelBottom;
    public static Image imgNoteFrame;
    public static Image imgCounterBar;
    public static Image imgCounterLeft;
    public static Image imgCounterRight;
    public static Image imgRestockA;
    public static Image imgRestockB;
    public static Image imgRestockC;
    public static Image imgFloor;
    public static Image imgWallA;
    public static Image imgWallB;
    public static Image imgSkyDay;
    public static Image imgSkyA;
    public static Image imgSkyB;
    public static Image imgHudLeft;
    public static Image imgHudMid;
    public static Image imgHudRight;
    public static Image imgBaristaBody;
    public static Image imgBaristaAlias;
    public static Image[] imgBackRoomFrames = new Image[4];
    public static Image imgBackRoomIdle;
    public static Image imgBackRoomBusy;
    public static Image imgTrolley;
    public static Image imgBin;
    public static Image imgGauge;
    public static Image imgGaugeBg;
    public static Image[] imgMarks = new Image[7];
    public static Image imgRestockTreat;
    public static Image[] imgRecipes = new Image[30];
    public static Image imgBarShade;
    public static Image imgSideA;
    public static Image imgSideB;
    public static Image imgIconA;
    public static Image imgIconB;
    public static Image imgIconC;
    public static Image imgIconD;
    public static Image[] imgLeftFrames = new Image[8];
    public static Image[] imgMidFrames = new Image[15];
    public static Image[] imgRightFrames = new Image[12];
    public static Image[] imgCust1 = new Image[6];
    public static Image[] imgCust2 = new Image[3];
    public static Image[] imgCust3 = new Image[20];
    public static Image imgQueueBack, imgQueueRim;
    public static Image shadowImage;
    public static Image[] imgUpgradeIcons = new Image[4];
    public static Image imgBarA, imgBarB, imgStripeTile, imgCornerL, imgBottomBar, imgBarRight;
    public static Image imgTip, imgPipEmpty, imgPipFull, imgCornerR, imgFloorTile, imgCenterMark, imgLampA, imgLampB, imgLampC;
    public static Image[] imgTable = new Image[6];
    public static Image[] imgMusicPlayers = new Image[3];
    public static Image[] imgLeftHandHolding = new Image[4];
    public static Image[] imgRightHandHolding = new Image[4];
    public static Image[] imgLeftHandEmpty = new Image[4];
    public static Image[] imgRightHandEmpty = new Image[4];
    public static Image[][] imgBaristaGrid = new Image[4][5];
    public static Image[] imgGirlFaces = new Image[4];
    public static Image[] imgBoyFaces = new Image[4];
    public static Image[] imgSparkles = new Image[72];
    public static Image[] imgFx1 = new Image[2];
    public static Image[] imgFx2 = new Image[4];
    public static Image[] imgFx3 = new Image[5];
    public static Image[] imgFx4 = new Image[3];
    public static Image[] imgFx5 = new Image[5];
    /**
     * Maps a ring entry's slot type, its low byte, to the sprite frame of the sparkle bursts
     * pushSpawn emits. Index 0 has no slot, so pushSpawn returns before it would read it.
     */
    public static final int[] spriteOrder = { -1, 2, 2, 2, 3, 5, 1, 6, 8, 7, 4, 0 };
    /**
     * Width in pixels of one ring cell, nine eighths of the first front icon. loadImages sets it,
     * and pushSpawn, serveRing, drawScene and drawTipRing space the ring by it.
     */
    public static int cellWidth;
    public static ParticleSystem drinkEffects;
    public static ParticleSystem coinEffects, trailEffects;
    public static int sparkTimer = 0;
    public static ParticleSystem smokeEffects, wipeEffects;
    /**
     * For slot types 1..11: iconX and iconY give the icon centre used for drawing and particle
     * bursts, iconW and iconH the touch box size, and iconDX and iconDY the box offset. iconKeys
     * holds the key handlePointer sends on a hit. Entry 0 is a placeholder that handlePointer
     * skips.
     */
    public static final int[] iconX = { -1, 70, 120, 170, 15, 120, 230, 15, 120, 230, 15, 230 };
    public static final int[] iconY = { -1, 185, 185, 185, 256, 262, 256, 306, 356, 306, 356, 356 };
    public static final int[] iconW = { 0, 40, 40, 40, 60, 60, 60, 60, 60, 60, 60, 60 };
    public static final int[] iconH = { 0, 80, 80, 80, 40, 60, 40, 40, 60, 40, 40, 40 };
    public static final int[] iconDX = { -1, 20, 0, -20, 10, 0, -10, 10, 0, -10, 10, -10 };
    public static final int[] iconDY = { -1, -20, -20, -20, -20, 30, -20, -20, 13, -20, -20, -20 };
    public static final int[] iconKeys = { 0, '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
    /**
     * Counts drawCustomerSlots calls from 0 to 39. The first 20 calls show one machine frame and
     * the next 20 the other, so the blink rate follows the frame rate, not time.
     */
    static int bobTick = 0;
    /**
     * Scratch copy of a placement's counts that drawOrders consumes kind by kind, leaving the
     * placement's own array intact.
     */
    private static int[] queueScratch = new int[3];
    private static int queueScratchLength = 0;
    /**
     * formatMoney and formatTime rebuild their strings only when the value differs from the cached
     * one, so most frames allocate nothing.
     */
    private static String moneyText = null;
    private static int moneyCache = -1;
    private static String timeText = null;
    private static int timeCache = -1;
    /**
     * Compared by reference, so showMessage rewraps only when handed a different String object.
     */
    private static String messageCache = null;
    /**
     * True only during a handleKey call made by handlePointer, so pushSpawn aims its second burst
     * at the touch point instead of at the icon.
     */
    public static boolean touchActive = false;
    public static int touchX, touchY;
    /**
     * bestMoney is the best mode 3 earnings; bestCareerMoney and bestDayNumber are the best mode 1
     * earnings and the day reached. buildMainMenu lists each only when it is above zero.
     */
    public static int bestMoney, bestCareerMoney, bestDayNumber;
    /**
     * Three counters each, persisted by writeSave; the stats menu shows each array's sum.
     */
    public static int[] stockA = new int[3];
    public static int[] stockB = new int[3];
    public static int[] stockC = new int[3];
    /**
     * Lifetime counters persisted by writeSave; addEarnings adds every amount to totalTips.
     */
    public static int totalServed, totalLost, totalRounds, totalBreaks, totalTips;
    public static int nextSerial, specialServed;
    public static long playTimeMs;
    /**
     * First save slot, written by saveProgress in mode 1 and restored by restoreSlot(1).
     */
    public static boolean hasSave = false;
    public static int savedLevel;
    public static int[] savedUpgrades = new int[4];
    public static int savedElapsed, savedDay, savedMoney, savedEarnings;
    public static boolean savedGirl = false;
    /**
     * Second save slot, written in mode 3 and restored by restoreSlot(3).
     */
    public static boolean hasSecondSave = false;
    public static int savedLevel2;
    public static int[] savedUpgrades2 = new int[4];
    public static int savedElapsed2, savedDay2, savedMoney2, savedEarnings2;
    public static boolean savedGirl2 = false;
    /**
     * Carried through writeSave and readSave at fixed positions in the record.
     */
    public static int[][] savedMatrix;
    public static int cdA, cdB, cdC;
    public static int[] slotsA = new int[50], slotsB = new int[50];
    public static int statC1, statC2, statC3, statC4, statC5, statC6, statC7, statC8, statC9, statC10;
    public static int[][] savedQueues = new int[12][];
    public static boolean[] savedFlags = new boolean[3];
    public static boolean storedFlag;
    public static int storedCount;
    /**
     * Third save slot, written in mode 0 and restored by restoreSlot(0).
     */
    public static boolean hasThirdSave = false;
    public static int savedLevel3;
    public static int[] savedUpgrades3 = new int[4];
    public static int savedElapsed3, savedDay3, savedMoney3, savedEarnings3;
    public static boolean savedGirl3 = false;

    /**
     * Walks every threshold, so one call can award several levels: with totalServed 210 and no
     * flags set it opens two dialogs, for 50 and 200. The even flag guards the award. The message
     * appends the next threshold, except after the last one, 3500.
     */
    public static void checkAchievements() {
        for (int i = 0; i < servedThresholds.length; i++) {
            if (totalServed >= servedThresholds[i] && !achievedFlags[i * 2]) {
                achievedFlags[i * 2] = true;
                achievedFlags[i * 2 + 1] = true;
                String message = BaristaCanvas.localStrings[91] + servedThresholds[i] + BaristaCanvas.localStrings[92] + BaristaCanvas.localStrings[93 + i];
                if (i < servedThresholds.length - 1) {
                    message += BaristaCanvas.localStrings[101] + servedThresholds[i + 1] + BaristaCanvas.localStrings[102];
                }
                MenuItem.open(message, 2, -1, false, -1, null);
            }
        }
    }

    /**
     * Reads each resource file in one fixed sequence, and the image fields are filled in the order
     * the calls appear. Moving or dropping a call shifts every later image in the same file. The
     * particle systems are given array objects that are filled in place, which is why wipeEffects
     * can take imgFx5 before its images are read.
     */
    public static void loadImages() {
        wipeEffects = new ParticleSystem(6, 4, 1, 40);
        wipeEffects.images = imgFx5;
        BaristaCanvas.openStream("/shop.res");
        BaristaCanvas.readImages(imgMusicPlayers);
        imgCounterBar = BaristaCanvas.readImage();
        imgCounterLeft = BaristaCanvas.readImage();
        imgCounterRight = BaristaCanvas.readImage();
        imgFloor = BaristaCanvas.readImage();
        imgRestockA = BaristaCanvas.readImage();
        // imgRestockC is read before imgRestockB; the read order, not the names, decides which
        // image lands where.
        imgRestockC = BaristaCanvas.readImage();
        imgRestockB = BaristaCanvas.readImage();
        imgRestockTreat = BaristaCanvas.readImage();
        imgBarShade = BaristaCanvas.readImage();
        imgSideA = BaristaCanvas.readImage();
        imgSideB = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgLeftFrames);
        BaristaCanvas.readImages(imgMidFrames);
        BaristaCanvas.readImages(imgRightFrames);
        imgRecipes[2] = BaristaCanvas.readImage();
        imgRecipes[3] = BaristaCanvas.readImage();
        imgRecipes[4] = BaristaCanvas.readImage();
        imgRecipes[5] = BaristaCanvas.readImage();
        imgRecipes[6] = BaristaCanvas.readImage();
        imgRecipes[7] = BaristaCanvas.readImage();
        imgRecipes[11] = BaristaCanvas.readImage();
        imgRecipes[12] = BaristaCanvas.readImage();
        imgRecipes[13] = BaristaCanvas.readImage();
        imgRecipes[14] = BaristaCanvas.readImage();
        imgRecipes[15] = BaristaCanvas.readImage();
        imgRecipes[16] = BaristaCanvas.readImage();
        imgIconA = BaristaCanvas.readImage();
        imgIconB = BaristaCanvas.readImage();
        imgIconC = BaristaCanvas.readImage();
        imgIconD = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgBackRoomFrames);
        imgBackRoomIdle = BaristaCanvas.readImage();
        imgBackRoomBusy = BaristaCanvas.readImage();
        imgBin = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgMarks);
        imgGauge = BaristaCanvas.readImage();
        imgGaugeBg = BaristaCanvas.readImage();
        BaristaCanvas.closeStream();
        BaristaCanvas.openStream("/particles_alpha.res");
        BaristaCanvas.readImages(imgFx5);
        BaristaCanvas.readImages(imgFx2);
        imgQueueBack = BaristaCanvas.readImage();
        shadowImage = BaristaCanvas.readImage();
        imgQueueRim = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgFx1);
        BaristaCanvas.readImages(imgFx3);
        BaristaCanvas.readImages(imgFx4);
        BaristaCanvas.readImages(imgSparkles);
        imgBaristaBody = BaristaCanvas.readImage();
        // Both fields refer to the same image object.
        imgBaristaAlias = imgBaristaBody;
        BaristaCanvas.closeStream();
        BaristaCanvas.openStream("/decorations.res");
        imgWallA = BaristaCanvas.readImage();
        imgWallB = BaristaCanvas.readImage();
        imgSkyDay = BaristaCanvas.readImage();
        imgSkyA = BaristaCanvas.readImage();
        imgSkyB = BaristaCanvas.readImage();
        imgHudMid = BaristaCanvas.readImage();
        imgHudLeft = BaristaCanvas.readImage();
        imgHudRight = BaristaCanvas.readImage();
        BaristaCanvas.closeStream();
        BaristaCanvas.openStream("/abstract.res");
        imgPanelTop = BaristaCanvas.readImage();
        imgPanelMid = BaristaCanvas.readImage();
        imgPanelBottom = BaristaCanvas.readImage();
        imgNoteFrame = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgTable);
        imgFloorTile = BaristaCanvas.readImage();
        imgCenterMark = BaristaCanvas.readImage();
        imgLampA = BaristaCanvas.readImage();
        imgLampB = BaristaCanvas.readImage();
        imgLampC = BaristaCanvas.readImage();
        BaristaCanvas.readImages(imgUpgradeIcons);
        imgBarA = BaristaCanvas.readImage();
        imgBarB = BaristaCanvas.readImage();
        imgTrolley = BaristaCanvas.readImage();
        imgStripeTile = BaristaCanvas.readImage();
        imgCornerL = BaristaCanvas.readImage();
        imgBottomBar = BaristaCanvas.readImage();
        imgBarRight = BaristaCanvas.readImage();
        imgTip = BaristaCanvas.readImage();
        imgPipEmpty = BaristaCanvas.readImage();
        imgPipFull = BaristaCanvas.readImage();
        imgCornerR = BaristaCanvas.readImage();
        BaristaCanvas.closeStream();
        BaristaCanvas.openStream("/customers.res");
        BaristaCanvas.readImages(imgCust1);
        BaristaCanvas.readImages(imgCust2);
        BaristaCanvas.readImages(imgCust3);
        BaristaCanvas.closeStream();
        BaristaCanvas.openStream("/barista.res");
        BaristaCanvas.readImages(imgLeftHandHolding);
        BaristaCanvas.readImages(imgRightHandHolding);
        BaristaCanvas.readImages(imgLeftHandEmpty);
        // Only the first two right-hand-empty images are read; entries 2 and 3 reuse the left-hand
        // images.
        BaristaCanvas.readImagesCount(imgRightHandEmpty, 2);
        imgRightHandEmpty[2] = imgLeftHandEmpty[2];
        imgRightHandEmpty[3] = imgLeftHandEmpty[3];
        BaristaCanvas.readImages(imgBaristaGrid[0]);
        BaristaCanvas.readImages(imgBaristaGrid[1]);
        BaristaCanvas.readImages(imgBaristaGrid[2]);
        BaristaCanvas.readImages(imgBaristaGrid[3]);
        BaristaCanvas.readImages(imgGirlFaces);
        BaristaCanvas.readImages(imgBoyFaces);
        BaristaCanvas.closeStream();
        drinkEffects = new ParticleSystem(15, 12, 1, 50);
        drinkEffects.images = imgSparkles;
        coinEffects = new ParticleSystem(11, 0, 1, 10);
        coinEffects.images = imgFx1;
        trailEffects = new ParticleSystem(11, 5, 1, 10);
        trailEffects.images = imgFx3;
        smokeEffects = new ParticleSystem(11, 11, 1, 10);
        smokeEffects.images = imgFx4;
        BaristaCanvas.openStream("/icons.res");
        BaristaCanvas.readImages(TraySlot.frontImages);
        BaristaCanvas.readImages(TraySlot.backImages);
        BaristaCanvas.closeStream();
        // Depends on the icons just read, so it cannot move above the icons.res block.
        cellWidth = TraySlot.frontImages[0].getWidth() * 9 / 8;
        // The three line vectors are created only here; startLevel calls removeAllElements on
        // them, which throws NullPointerException if loadImages has not run.
        for (int i = 0; i < 3; i++) {
            lines[i] = new Vector();
        }
    }

    /**
     * Rebuilds the statistics list from the lifetime counters each time it is opened. Play time
     * shows whole hours and leftover minutes, so 5,400,000 ms reads as 1 and 30 around strings 89
     * and 90.
     */
    private static void buildStatsMenu() {
        summaryMenu = MenuItem.createList(0, 14, 14, null, -1, -1, null);
        String time = new StringBuffer().append(playTimeMs / 3600000L).append(BaristaCanvas.localStrings[89]).append((playTimeMs % 3600000L) / 60000L).append(BaristaCanvas.localStrings[90]).toString();
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[88]).append(time).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[80]).append(totalRounds).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[87]).append(totalTips).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[81]).append(totalServed).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[82]).append(totalLost).toString(), -1, -1, null), false, 0, 0, 20);
        // Each stock line shows the sum of its three counters.
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[83]).append(stockA[0] + stockA[1] + stockA[2]).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[84]).append(stockB[0] + stockB[1] + stockB[2]).toString(), -1, -1, null), false, 0, 0, 20);
        summaryMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[85]).append(stockC[0] + stockC[1] + stockC[2]).toString(), -1, -1, null), false, 0, 0, 20);
    }

    /**
     * Rebuilds the whole main menu tree into BaristaCanvas.mainMenuData from the save and
     * best-score fields, so it must run again after any save or new record. The play entry opens
     * three submenus, one per save slot. Each begins with a continue entry only when that slot
     * holds a save; the entry sends command 7 with argument 1, 3 or 0, the key restoreSlot uses.
     */
    public static void buildMainMenu() {
        MenuItem menu = BaristaCanvas.mainMenuData = MenuItem.createList(0, 21, 21, null, -1, -1, null);
        MenuItem topMenu = MenuItem.createList(0, 21, 21, null, -1, -1, null);
        MenuItem firstSaveMenu = MenuItem.createList(0, 22, 22, null, -1, -1, null);
        if (hasSave) {
            firstSaveMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[36]).append(savedDay + 1).toString(), 7, 1, Main.state), false, 0, 0, 20);
        }
        // The three new-game entries of this slot pass 257, 513 and 769, which share low byte 1
        // and differ in the high byte (1, 2, 3). The gap above them appears only when a continue
        // entry sits there.
        firstSaveMenu.addChild(MenuItem.createLabel(31, 17, 257, Main.canvas), false, 0, hasSave ? BaristaCanvas.lineGap : 0, 20);
        firstSaveMenu.addChild(MenuItem.createLabel(32, 17, 513, Main.canvas), false, 0, 0, 20);
        firstSaveMenu.addChild(MenuItem.createLabel(33, 17, 769, Main.canvas), false, 0, 0, 20);
        if (bestCareerMoney > 0) {
            firstSaveMenu.addChild(MenuItem.createLabel(40, -1, -1, null), true, 0, BaristaCanvas.lineGap, 20);
            firstSaveMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append('$').append(bestCareerMoney).append(BaristaCanvas.localStrings[41]).append(bestDayNumber).append(BaristaCanvas.localStrings[42]).toString(), -1, -1, null), true, BaristaCanvas.lineGap, 0, 20);
        }
        MenuItem secondSaveMenu = MenuItem.createList(0, 23, 23, null, -1, -1, null);
        if (hasSecondSave) {
            String label = BaristaCanvas.localStrings[35];
            String levelName = BaristaCanvas.localStrings[28 + savedLevel2 - 1];
            // Drops the last character of the level name and appends ", $", the saved money and
            // ")"; a name of n characters keeps its first n-1.
            String levelLabel = new StringBuffer().append(levelName.substring(0, levelName.length() - 1)).append(", $").append(savedMoney2).append(")").toString();
            secondSaveMenu.addChild(MenuItem.createTextLabel(label, 7, 3, Main.state), false, 0, 0, 20);
            secondSaveMenu.addChild(MenuItem.createTextLabel(levelLabel, -1, -1, Main.state), true, BaristaCanvas.lineHeight, 0, 20);
        }
        secondSaveMenu.addChild(MenuItem.createLabel(31, 17, 259, Main.canvas), false, 0, hasSecondSave ? BaristaCanvas.lineGap : 0, 20);
        secondSaveMenu.addChild(MenuItem.createLabel(32, 17, 515, Main.canvas), false, 0, 0, 20);
        secondSaveMenu.addChild(MenuItem.createLabel(33, 17, 771, Main.canvas), false, 0, 0, 20);
        if (bestMoney > 0) {
            secondSaveMenu.addChild(MenuItem.createLabel(40, -1, -1, null), true, 0, BaristaCanvas.lineGap, 20);
            secondSaveMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append('$').append(String.valueOf(bestMoney)).toString(), -1, -1, null), true, BaristaCanvas.lineGap, 0, 20);
        }
        MenuItem thirdSaveMenu = MenuItem.createList(0, 24, 24, null, -1, -1, null);
        if (hasThirdSave) {
            thirdSaveMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[36]).append(savedDay3 + 1).toString(), 7, 0, Main.state), false, 0, 0, 20);
        }
        // The mode 0 slot has a single new-game entry, with argument 0.
        thirdSaveMenu.addChild(MenuItem.createLabel(34, 17, 0, Main.canvas), false, 0, hasThirdSave ? BaristaCanvas.lineGap : 0, 20);
        topMenu.addChild(MenuItem.createLinkItem(25, firstSaveMenu, -1, -1, null), false, 0, 0, 20);
        topMenu.addChild(MenuItem.createLinkItem(26, secondSaveMenu, -1, -1, null), false, 0, 0, 20);
        topMenu.addChild(MenuItem.createLinkItem(27, thirdSaveMenu, -1, -1, null), false, 0, 0, 20);
        menu.addChild(MenuItem.createLinkItem(10, topMenu, -1, -1, Main.canvas), false, 0, 0, 20);
        menu.addChild(MenuItem.createLinkItem(11, BaristaCanvas.optionsMenu, -1, -1, null), false, 0, 0, 20);
        menu.addChild(MenuItem.createLinkItem(13, BaristaCanvas.helpMenu, -1, -1, null), false, 0, 0, 20);
        menu.addChild(MenuItem.createLabel(14, 6, -1, Main.state), false, 0, 0, 20);
        menu.addChild(MenuItem.createLabel(15, 2, -1, Main.canvas), false, 0, BaristaCanvas.lineGap, 20);
    }

    /**
     * Rebuilds the upgrade menu first so the upgrade entry (command 4) shows current levels and
     * prices. The title names the finished day, and the money line reads moneyBox directly. The
     * earnings line is skipped on day 1. The remaining entries send command 1 (next day), 4 and 3
     * (save and leave) to the listener.
     */
    private static void buildRoundMenu() {
        buildUpgradeMenu();
        roundMenu = MenuItem.createList(0, 21, 21, null, -1, -1, null);
        roundMenu.data[0] = new StringBuffer().append(BaristaCanvas.localStrings[43]).append(day).append(BaristaCanvas.localStrings[44]).toString();
        roundMenu.addItem(MenuItem.createIndexItem(46, moneyBox, -1, -1, null), true);
        if (day != 1) {
            roundMenu.addItem(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[45]).append(dayEarnings[0]).toString(), -1, -1, null), true);
        }
        roundMenu.addChild(MenuItem.createLabel(6, 1, -1, Main.state), false, 0, BaristaCanvas.lineHeight / 2, 20);
        roundMenu.append(MenuItem.createLabel(39, 4, -1, Main.state));
        roundMenu.append(MenuItem.createLabel(37, 3, -1, Main.state));
    }

    /**
     * Offers command 8, a restart from this mode's save, only outside mode 3 and after day 1; the
     * menu ends with a command 14 entry sent to the canvas.
     */
    private static void buildGameOverMenu() {
        gameOverMenu = MenuItem.createList(0, 21, 105, null, 9, -1, null);
        gameOverMenu.addItem(MenuItem.createLabel(103, -1, -1, null), true);
        gameOverMenu.addItem(MenuItem.createLabel(104, -1, -1, null), true);
        gameOverMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[45]).append(dayEarnings[0]).toString(), -1, -1, null), true, 0, BaristaCanvas.lineGap, 20);
        if (mode != 3 && day > 1) {
            gameOverMenu.addChild(MenuItem.createTextLabel(new StringBuffer().append(BaristaCanvas.localStrings[38]).append(day).toString(), 8, -1, Main.state), false, 0, BaristaCanvas.lineGap, 20);
        }
        gameOverMenu.addChild(MenuItem.createLabel(21, 14, -1, Main.canvas), false, 0, 0, 20);
    }

    /**
     * Used for mode 0 only. From day 8 on it shows two closing labels and a command 14 entry to
     * the canvas; before that it offers command 1 for the next day and command 3 to save and
     * leave.
     */
    private static void buildLevelEndMenu() {
        levelEndMenu = MenuItem.createList(0, 21, 21, null, -1, -1, null);
        levelEndMenu.data[0] = new StringBuffer().append(BaristaCanvas.localStrings[43]).append(day).append(BaristaCanvas.localStrings[44]).toString();
        if (day >= 8) {
            levelEndMenu.addItem(MenuItem.createLabel(74, -1, -1, null), true);
            levelEndMenu.addItem(MenuItem.createLabel(75, -1, -1, null), true);
            levelEndMenu.addChild(MenuItem.createLabel(6, 14, -1, Main.canvas), false, 0, BaristaCanvas.lineGap, 20);
        } else {
            levelEndMenu.append(MenuItem.createLabel(6, 1, -1, Main.state));
            levelEndMenu.append(MenuItem.createLabel(37, 3, -1, Main.state));
        }
    }

    /**
     * One entry per upgrade, with the label and price for its current level, the level itself, its
     * icon and command 2 carrying the upgrade index. The title shows current money, so the menu is
     * rebuilt after each purchase.
     */
    private static void buildUpgradeMenu() {
        upgradeMenu = MenuItem.createList(0, 21, 21, null, 5, -1, null);
        for (int i = 0; i < 4; i++) {
            int level = upgradeLevels[i];
            String label = BaristaCanvas.localStrings[upgradeLabelIds[i][level]];
            upgradeMenu.append(MenuItem.createLabelImage(label, upgradeCosts[i][level], level, imgUpgradeIcons[i], 2, i, Main.state));
        }
        upgradeMenu.data[0] = new StringBuffer().append(BaristaCanvas.localStrings[47]).append('$').append(moneyBox[0]).append(")").toString();
    }

    /**
     * Does nothing at the maximum level. Without enough money it opens string 65 and returns.
     * Otherwise, for example upgrade 1 at level 0 with 300 in the box, it pays 100 and raises the
     * level to 1. It then rebuilds the menu, reapplies lane timings at once, reselects the same
     * row and writes the records.
     */
    private static void buyUpgrade(int i) {
        int level = upgradeLevels[i];
        int max = upgradeMaxes[i];
        int cost = upgradeCosts[i][level];
        if (level < max) {
            if (moneyBox[0] < cost) {
                MenuItem.open(BaristaCanvas.localStrings[65], 2, -1, false, -1, null);
                return;
            }
            moneyBox[0] -= cost;
            upgradeLevels[i]++;
            buildUpgradeMenu();
            applyUpgradeLimits();
            upgradeMenu.selectIndex(i);
            // Three 500 ms animate steps advance the rebuilt menu by 1500 ms in total before it
            // becomes current.
            upgradeMenu.animate(500L);
            upgradeMenu.animate(500L);
            upgradeMenu.animate(500L);
            MenuItem.current = upgradeMenu;
            BaristaCanvas.saveRecords();
        }
    }

    /**
     * Resets every per-run value, builds the slot set for the mode, sets the upgrade levels and
     * starts day 1 through startDay, which raises day from 0. It then switches the canvas to state
     * 2.
     */
    public static void startLevel(int startMode, int levelNo) {
        mode = startMode;
        levelIndex = levelNo;
        day = 0;
        elapsedTicks = 0;
        // Mode 0 days last 30000 ticks and all others 150000; update ignores the limit in mode 3.
        dayLimit = startMode == 0 ? 30000 : 150000;
        moneyBox[0] = 0;
        dayEarnings[0] = 0;
        dayLost = 0;
        for (int i = 0; i < 3; i++) {
            stations[i] = null;
        }
        customerList.removeAllElements();
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        for (int i = 0; i < 3; i++) {
            lines[i].removeAllElements();
        }
        // Slots 1, 5 and 8 exist in every mode.
        createSlot(1);
        createSlot(5);
        createSlot(8);
        // Cases fall through: mode 3 also gets mode 1's and mode 0's slots, and mode 1 gets mode
        // 0's slot 4. Mode 0 therefore starts with slots 1, 4, 5 and 8, and mode 1 with 1, 2, 4,
        // 5, 6, 7 and 8.
        switch (mode) {
            case 3:
                if (levelIndex >= 2) {
                    createSlot(3);
                }
                createSlot(10);
                createSlot(9);
                createSlot(11);
            case 1:
                createSlot(2);
                createSlot(7);
                createSlot(6);
            case 0:
                createSlot(4);
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = 0;
                }
                break;
            default:
                break;
        }
        // Runs after the first switch and decides the final levels: modes 0 and 1 start at level
        // 0, and mode 3 sets every upgrade to levelIndex.
        switch (mode) {
            case 0:
            case 1:
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = 0;
                }
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = levelIndex;
                }
                break;
            default:
                break;
        }
        startDay();
        BaristaCanvas.setState(2);
    }

    /**
     * Moves to the next day and adds the slots that day unlocks in modes 0 and 1. It then resets
     * every slot, applies the upgrade lane timings and puts the barista back at the start point
     * with speed from upgrade 0. createSlot replaces any existing slot object, so unlocking has to
     * come before resetSlots and applyUpgradeLimits.
     */
    private static void startDay() {
        day++;
        dayTime = 0;
        idleTicks = 0;
        dayLost = 0;
        clearPhase();
        if (mode == 0) {
            // Mode 0 shows string 66 + day - 1 every day. It unlocks slot 7 on day 2, 6 on day 3,
            // 9 on day 5, 2 on day 6, 10 and 11 on day 7, and 3 on day 8.
            showMessage(BaristaCanvas.localStrings[66 + day - 1]);
            switch (day) {
                case 2:
                    createSlot(7);
                    break;
                case 3:
                    createSlot(6);
                    break;
                case 5:
                    createSlot(9);
                    break;
                case 6:
                    createSlot(2);
                    break;
                case 7:
                    createSlot(10);
                    createSlot(11);
                    break;
                case 8:
                    createSlot(3);
                    break;
                default:
                    break;
            }
        } else if (mode == 1) {
            // Mode 1 shows strings 76..79 on days 1 to 4. It unlocks slot 9 on day 2 and 10 and 11
            // on day 3; day 4's message and slot 3 come only from level 3.
            switch (day) {
                case 1:
                    showMessage(BaristaCanvas.localStrings[76 + day - 1]);
                    break;
                case 2:
                    showMessage(BaristaCanvas.localStrings[76 + day - 1]);
                    createSlot(9);
                    break;
                case 3:
                    showMessage(BaristaCanvas.localStrings[76 + day - 1]);
                    createSlot(10);
                    createSlot(11);
                    break;
                case 4:
                    if (levelIndex >= 3) {
                        showMessage(BaristaCanvas.localStrings[76 + day - 1]);
                        createSlot(3);
                    }
                    break;
                default:
                    break;
            }
        }
        resetSlots();
        applyUpgradeLimits();
        // On mode 0's day 4, slot 7 starts with count 0.
        if (mode == 0 && day == 4) {
            slots[7].count = 0;
        }
        pickupLeft = 0;
        pickupRight = 0;
        homeX = 10922;
        targetX = 10922;
        homeY = Short.MAX_VALUE;
        targetY = Short.MAX_VALUE;
        // Level 2 of upgrade 0 gives 70.
        moveSpeed = 30 + upgradeLevels[0] * 20;
    }

    private static void resetSlots() {
        // Null entries are slots that this mode or day has not created yet.
        for (int i = 0; i < slots.length; i++) {
            TraySlot slot;
            if ((slot = slots[i]) != null) {
                slot.reset();
            }
        }
    }

    /**
     * Sets lane timings from upgrade levels on the slots that exist. Slots 6, 9 and 11 get 5000
     * minus 700 per level of upgrade 2 (2900 at level 3), and slot 5 gets 10000 minus 1600 per
     * level of upgrade 1 (5200 at level 3). At level 0 the values equal the second constructor
     * argument createSlot passes for those slots. startDay and buyUpgrade call it after slots may
     * have been rebuilt.
     */
    private static void applyUpgradeLimits() {
        if (slots[6] != null) {
            slots[6].lane = 5000 - upgradeLevels[2] * 700;
        }
        if (slots[9] != null) {
            slots[9].lane = 5000 - upgradeLevels[2] * 700;
        }
        if (slots[11] != null) {
            slots[11].lane = 5000 - upgradeLevels[2] * 700;
        }
        if (slots[5] != null) {
            slots[5].lane = 10000 - upgradeLevels[1] * 1600;
        }
    }

    /**
     * Builds a fresh TraySlot for type 1..11 into slots[type]. Types 1-3 also fill stations[0..2],
     * 5 sets backRoom and 8 sets bin; any other type does nothing. Calling it again for a type
     * replaces the old slot and its state.
     */
    private static void createSlot(int type) {
        switch (type) {
            case 1:
                stations[0] = slots[1] = new TraySlot(0, 0, 0, 250, 250, 16383, 7864, 1);
                return;
            case 2:
                stations[1] = slots[2] = new TraySlot(0, 0, 0, 250, 250, Short.MAX_VALUE, 7864, 2);
                return;
            case 3:
                stations[2] = slots[3] = new TraySlot(0, 0, 0, 250, 250, 49151, 12287, 3);
                return;
            case 4:
                slots[4] = new TraySlot(11, 0, 10, 250, 250, 0, 16383, 4);
                return;
            case 5:
                backRoom = slots[5] = new TraySlot(0, 10000, 0, 250, 250, Short.MAX_VALUE, 43690, 5);
                return;
            case 6:
                slots[6] = new TraySlot(2, 5000, 0, 250, 250, 65535, 16383, 6);
                return;
            case 7:
                slots[7] = new TraySlot(12, 0, 10, 250, 250, 0, 38228, 7);
                return;
            case 8:
                bin = slots[8] = new TraySlot(0, 0, 0, 250, 250, Short.MAX_VALUE, 56173, 8);
                return;
            case 9:
                slots[9] = new TraySlot(3, 5000, 0, 250, 250, 65535, 38228, 9);
                return;
            case 10:
                slots[10] = new TraySlot(13, 0, 10, 250, 250, 0, 60073, 10);
                return;
            case 11:
                slots[11] = new TraySlot(4, 5000, 0, 250, 250, 65535, 60073, 11);
                break;
            default:
                break;
        }
    }

    private static void spawnCustomer() {
        int randomLine;
        // Masking to 16 bits makes the value non-negative before % 3.
        int bestLine = randomLine = (ParticleSystem.random.nextInt() & 0xFFFF) % 3;
        int size = lines[randomLine].size();
        if (stations[bestLine] == null) {
            // An unstaffed starting line cannot win, because any staffed line is shorter than
            // Integer.MAX_VALUE.
            size = Integer.MAX_VALUE;
        }
        for (int k = randomLine + 1; k < randomLine + 3; k++) {
            if (stations[k % 3] != null) {
                int otherSize;
                if ((otherSize = lines[k % 3].size()) < size) {
                    bestLine = k % 3;
                    size = otherSize;
                }
            }
        }
        if (size >= 4) {
            return;
        }
        Customer customer = new Customer(bestLine);
        Vector line;
        (line = lines[bestLine]).addElement(customer);
    }

    /**
     * Acts only when the customer was still in its line. It then frees the station's busy flag,
     * and if the customer was at the counter (meter 0) it clears the station's tray and tray
     * state.
     */
    public static void removeCustomer(Customer customer) {
        Vector line;
        if ((line = lines[customer.line]).removeElement(customer)) {
            TraySlot slot = stations[customer.line];
            stationBusy[customer.line] = false;
            if (slot != null && customer.orderMeter == 0) {
                slot.trayState = null;
                slot.tray = null;
            }
        }
    }

    /**
     * Queues one action at the ring head. The low byte is the slot type and must name an existing
     * slot; the higher bits ride along as the extra argument, so 5381 is slot 5 with extra 21. A
     * full ring of 50 or a missing slot drops the request without effect. Two sparkle bursts mark
     * a queued action: one at the entry's cell in the ring strip, and one at the touch point or at
     * the slot icon.
     */
    private static void pushSpawn(int kind) {
        if (ringCount >= 50) {
            return;
        }
        if (slots[kind & 0xFF] == null) {
            return;
        }
        drinkEffects.spawn(3 + ringCount, cellWidth + ringCount * cellWidth, BaristaCanvas.viewHeight - 10, 4000, 4000, 0, 0, 3000, 3000, 1200, 500, spriteOrder[kind & 0xFF], 0, 0);
        if (touchActive) {
            drinkEffects.spawn(10, touchX, touchY, 8000, 8000, 0, 0, 3000, 3000, 1200, 500, spriteOrder[kind & 0xFF], 0, 0);
        } else {
            drinkEffects.spawn(5 + ringCount / 2, iconX[kind & 0xFF], iconY[kind & 0xFF], 4000, 4000, 0, 0, 3000, 3000, 1200, 500, spriteOrder[kind & 0xFF], 0, 0);
        }
        spawnRing[ringHead] = kind;
        // The stamp lets drawTipRing drop the new cell in over 250 ticks.
        spawnTimes[ringHead] = elapsedTicks;
        ringCount++;
        ringHead = (ringHead + 1) % 50;
    }

    /**
     * Slot of the oldest queued entry, or null when the ring is empty.
     */
    private static TraySlot ringSlot() {
        if (ringCount == 0) {
            return null;
        }
        return slots[spawnRing[ringTail] & 0xFF];
    }

    /**
     * The arithmetic shift drops the slot byte, so 5637 gives 22; an empty ring gives 0.
     */
    private static int ringExtra() {
        if (ringCount == 0) {
            return 0;
        }
        return spawnRing[ringTail] >> 8;
    }

    /**
     * Empties the ring and sets the target to the current position, so the barista stops where it
     * stands. Old entries stay in the array but are ignored because ringCount is 0.
     */
    public static void clearRing() {
        targetX = homeX;
        targetY = homeY;
        ringTail = 0;
        ringHead = 0;
        ringCount = 0;
    }

    /**
     * Removes the newest entry, the one before ringHead (index 49 when ringHead is 0), not the one
     * being walked to. Removing an entry whose slot byte is 5 flips blocked. The barista then
     * stops, so the next update retargets from ringTail.
     */
    private static void popRing() {
        if (ringCount == 0) {
            return;
        }
        int kind;
        if ((kind = spawnRing[(ringHead + 50 - 1) % 50] & 0xFF) == 5) {
            blocked = !blocked;
        }
        ringCount--;
        ringHead = (ringHead + 50 - 1) % 50;
        targetX = homeX;
        targetY = homeY;
    }

    /**
     * Called by update once the barista stands at the oldest entry's slot. A plain entry 1..3
     * marks that line's station busy so its front customer can reach the counter. If tryPlace
     * refuses, the entry stays, and the next update finds the barista still at the target and
     * tries again. On success it starts the pause, drops the entry from the tail and adds one cell
     * to tipCarry, so the remaining cells slide left.
     */
    private static void serveRing() {
        TraySlot slot = ringSlot();
        if (slot == null) {
            return;
        }
        facing = TraySlot.kindCounts[spawnRing[ringTail] & 0xFF];
        if (spawnRing[ringTail] <= stationBusy.length && spawnRing[ringTail] > 0 && !stationBusy[spawnRing[ringTail] - 1]) {
            stationBusy[spawnRing[ringTail] - 1] = true;
        }
        boolean served = slot.tryPlace(ringExtra());
        if (!served) {
            return;
        }
        if (pauseTimer <= 0) {
            pauseTimer = TraySlot.defaultDelay;
        }
        if (ringCount > 0) {
            drinkEffects.spawn(5 + ringCount, cellWidth + tipCarry * cellWidth / 65536, BaristaCanvas.viewHeight - 10, 4000, 4000, 0, 0, 3000, 3000, 1200, 500, 0, 9, 0);
            spawnRing[ringTail] = 0;
            ringTail = (ringTail + 1) % 50;
            ringCount--;
            tipCarry += 65536;
        }
    }

    /**
     * Lowers each customer's order meter at 9 per tick, passing a floor to reduceOrderMeter and
     * doing nothing when the meter is already at or below it. The front customer's floor is 5000,
     * or 0 when its station is busy. Each later customer's floor is the updated meter of the one
     * ahead plus 5000, which keeps them spaced. Example: with the front at 0, a second customer at
     * 7000 gets floor 5000 and keeps moving.
     */
    private static void updateLine(long elapsed, Vector line, int lineIndex) {
        int limit = 5000;
        for (int k = 0; k < line.size(); k++) {
            if (k == 0 && stationBusy[lineIndex]) {
                limit -= 5000;
            }
            Customer customer;
            if ((customer = (Customer) line.elementAt(k)).orderMeter > limit) {
                customer.reduceOrderMeter((int) elapsed * 9, limit);
            }
            limit = customer.orderMeter + 5000;
        }
    }

    /**
     * Stops all effects, frees every station, closes the back-room chooser if it is open, unblocks
     * '5' and empties the ring. Customers and slots are left as they are.
     */
    public static void endPhase() {
        trailEffects.reset();
        drinkEffects.reset();
        smokeEffects.reset();
        coinEffects.reset();
        wipeEffects.reset();
        stationBusy[0] = false;
        stationBusy[1] = false;
        stationBusy[2] = false;
        if (phase == 3) {
            clearPhase();
        }
        blocked = false;
        ringTail = 0;
        ringHead = 0;
        ringCount = 0;
    }

    /**
     * Mode 3 keeps the best earnings and rebuilds the main menu on every call. Mode 1 keeps the
     * best earnings with the day reached and rebuilds only on a new record. Mode 0 records
     * nothing.
     */
    private static void recordBest() {
        if (mode == 3) {
            if (dayEarnings[0] > bestMoney) {
                bestMoney = dayEarnings[0];
            }
            buildMainMenu();
        } else if (mode == 1) {
            if (dayEarnings[0] > bestCareerMoney) {
                bestCareerMoney = dayEarnings[0];
                bestDayNumber = day;
                buildMainMenu();
            }
        }
    }

    /**
     * One simulation step of ticks milliseconds. It eases the panel meters and animates the open
     * menu; only in phase 0 or 3 does it go on. It then advances the clocks, checks game over and
     * day end, ticks slots, spawns customers, and advances lines, placements and effects. Last, it
     * moves the barista toward the ring's oldest slot.
     */
    public static void update(int ticks) {
        if (BaristaCanvas.paused) {
            return;
        }
        // Each meter moves one unit per tick toward its target without overshoot, so a panel needs
        // 600 ticks to go from 0 to fully open at 600.
        for (int barIndex = 0; barIndex < 6; barIndex++) {
            if (barMeters[barIndex] > barTargets[barIndex]) {
                barMeters[barIndex] -= ticks;
                if (barMeters[barIndex] < barTargets[barIndex]) {
                    barMeters[barIndex] = barTargets[barIndex];
                }
            } else if (barMeters[barIndex] < barTargets[barIndex]) {
                barMeters[barIndex] += ticks;
                if (barMeters[barIndex] > barTargets[barIndex]) {
                    barMeters[barIndex] = barTargets[barIndex];
                }
            }
        }
        if (MenuItem.current != null) {
            MenuItem.current.animate((long) ticks);
        }
        // Phases 1 and 5 freeze the shop; the back-room chooser, phase 3, lets it keep running.
        if (phase != 0 && phase != 3) {
            return;
        }
        elapsedTicks += ticks;
        dayTime += ticks;
        playTimeMs += ticks;
        // tipCarry eases back by 200 per tick and drops to 0 once it goes negative or the ring is
        // empty.
        if (tipCarry > 0) {
            tipCarry -= ticks * 200;
            if (tipCarry < 0 || ringCount <= 0) {
                tipCarry = 0;
            }
        }
        // Five lost customers end the run whatever the clock shows.
        if (dayLost >= 5) {
            endPhase();
            recordBest();
            BaristaCanvas.saveRecords();
            buildGameOverMenu();
            MenuItem.clearStack();
            MenuItem.show(gameOverMenu);
            setPhase(5, 1);
        } else if (mode != 3 && dayTime > dayLimit) {
            int overflow = 0;
            if (customerList.size() != 0) {
                overflow = 1;
            }
            if (overflow == 0) {
                totalRounds++;
                recordBest();
                // Progress is saved with the day just finished; restoreSlot later replays startDay
                // to resume at the following day.
                saveProgress();
                ringTail = 0;
                ringHead = 0;
                ringCount = 0;
                tipCarry = 0;
                endPhase();
                // Mode 0 gets the level-end menu and mode 1 the round menu with upgrades; both
                // open as phase 5.
                if (mode == 0) {
                    buildLevelEndMenu();
                    MenuItem.clearStack();
                    MenuItem.show(levelEndMenu);
                    setPhase(5, 1);
                } else if (mode == 1) {
                    buildRoundMenu();
                    MenuItem.clearStack();
                    MenuItem.show(roundMenu);
                    setPhase(5, 1);
                }
                return;
            }
        }
        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            TraySlot slot;
            if ((slot = slots[slotIndex]) != null) {
                slot.tick((long) ticks);
            }
        }
        // A new wave starts once the staffed lines hold no more than levelIndex * elapsedTicks /
        // 540000 customers, and it tries stationCount + levelIndex * elapsedTicks / 480000 spawns.
        // For example, level 2 at 270000 ticks allows a wave at 1 or fewer queued and tries 4
        // spawns with three stations. spawnCustomer skips lines that are full.
        if (mode == 3 || dayTime < dayLimit) {
            idleTicks -= ticks;
            int allIdle = 1;
            for (int s = 0; s < 3; s++) {
                if (stations[s] != null && lines[s].size() != 0) {
                    allIdle = 0;
                    break;
                }
            }
            if (allIdle != 0) {
                idleTicks = 0;
            }
            // Counts staffed counters as 1, 2 or 3 depending on which of stations[1] and
            // stations[2] exist.
            int stationCount = stations[1] != null ? (stations[2] != null ? 3 : 2) : 1;
            int queued = 0;
            for (int s = 0; s < 3; s++) {
                if (stations[s] != null) {
                    queued += lines[s].size();
                }
            }
            if (queued <= 0 + elapsedTicks * levelIndex / 540000) {
                int spawns = stationCount + levelIndex * elapsedTicks / 480000;
                for (int k = 0; k < spawns; k++) {
                    spawnCustomer();
                }
            }
        }
        for (int lineIndex = 0; lineIndex < 3; lineIndex++) {
            updateLine(ticks, lines[lineIndex], lineIndex);
        }
        for (int k = 0; k < customerList.size(); k++) {
            Placement placement;
            (placement = (Placement) customerList.elementAt(k)).unit.update(ticks);
        }
        drinkEffects.update(ticks);
        coinEffects.update(ticks);
        trailEffects.update(ticks);
        smokeEffects.update(ticks);
        wipeEffects.update(ticks);
        // With music on, a smoke puff rises about every 300 to 811 ticks: after passing 1000 the
        // timer drops by a random 300..811. drawCounter renders the smoke only when upgrade 3 is
        // bought.
        if (BaristaCanvas.musicOn[0] != 0 && BaristaCanvas.musicBars[0] != 0) {
            sparkTimer += ticks;
            if (sparkTimer > 1000) {
                sparkTimer -= (ParticleSystem.random.nextInt() & 0x1FF) + 300;
                int sparkY = 148 * BaristaCanvas.viewHeight / 320 + imgCounterBar.getHeight();
                smokeEffects.spawn(1, BaristaCanvas.viewWidth - 30, sparkY - imgCounterBar.getHeight() * 2 / 3, 0, 0, -3000, -14000, 1500, 5000, 1500, 800, 0, 3, 0);
            }
        }
        // The start position is kept so facing can be derived from this tick's movement.
        int nextX = homeX;
        int nextY = homeY;
        int startX = homeX;
        int startY = homeY;
        // While the pause lasts, the barista stays put and update returns. On the tick it expires,
        // only the overshoot is used: pauseTimer 10 with 25 ticks leaves 15 ticks of movement.
        if (pauseTimer > 0) {
            pauseTimer -= ticks;
            if (pauseTimer >= 0) {
                return;
            }
            ticks = -pauseTimer;
        }
        // When idle at the target, it takes the oldest ring entry's slot position (extra, extra2)
        // as the new target and points each axis at it. If the barista already stands there, it
        // serves at once.
        if (homeX == targetX && homeY == targetY) {
            if (ringCount > 0) {
                TraySlot target = ringSlot();
                targetX = target.extra;
                targetY = target.extra2;
                if (targetX > homeX) {
                    velX = 256;
                }
                if (targetX < homeX) {
                    velX = -256;
                }
                if (targetY > homeY) {
                    velY = 256;
                }
                if (targetY < homeY) {
                    velY = -256;
                }
                if (targetX == homeX && targetY == homeY) {
                    serveRing();
                    return;
                }
            }
        } else {
            // Speed rises by 2 for each queued entry, so moveSpeed 30 with five entries walks at
            // 40.
            int step = moveSpeed + ringCount * 2;
            // Probes one unit in each direction. A probe counts as blocked when clamping moves the
            // coordinate, which means that step would enter an obstacle.
            int blockedN = clampY(-1, homeX, homeY - 1) != homeY ? 1 : 0;
            int blockedS = clampY(1, homeX, homeY + 1) != homeY ? 1 : 0;
            int blockedE = clampX(1, homeX + 1, homeY) != homeX ? 1 : 0;
            int blockedW = clampX(-1, homeX - 1, homeY) != homeX ? 1 : 0;
            // When some direction is free, the barista moves along the axes. It steers X only once
            // Y is aligned or blocked toward the target, and Y only once X is aligned or blocked.
            if (blockedN == 0 || blockedS == 0 || blockedW == 0 || blockedE == 0) {
                if (targetY == homeY || (targetY > homeY && blockedS != 0) || (targetY < homeY && blockedN != 0)) {
                    if (targetX > homeX) {
                        velX = 256;
                    }
                    if (targetX < homeX) {
                        velX = -256;
                    }
                }
                if (targetX == homeX || (targetX > homeX && blockedE != 0) || (targetX < homeX && blockedW != 0)) {
                    if (targetY > homeY) {
                        velY = 256;
                    }
                    if (targetY < homeY) {
                        velY = -256;
                    }
                }
            }
            // Boxed in on all four sides, it heads straight for the target with the larger
            // component scaled to 256: dx 1000 and dy -500 give 256 and -128.
            if (blockedN != 0 && blockedS != 0 && blockedW != 0 && blockedE != 0) {
                velX = targetX - homeX;
                velY = targetY - homeY;
                int absX = velX < 0 ? -velX : velX;
                int absY = velY < 0 ? -velY : velY;
                int largest;
                if ((largest = (absX > absY ? absX : absY)) != 0) {
                    velX = velX * 256 / largest;
                    velY = velY * 256 / largest;
                }
            } else {
                // Otherwise any component weaker than 128 in magnitude is forced to a magnitude of
                // 256, so axis moves run at full speed.
                if (velX < 128 && velX > 0) {
                    velX = 256;
                }
                if (velX > -128 && velX <= 0) {
                    velX = -256;
                }
                if (velY < 128 && velY > 0) {
                    velY = 256;
                }
                if (velY > -128 && velY <= 0) {
                    velY = -256;
                }
            }
            if (velX != 0) {
                // Distance is velocity * step * ticks / 256, so 256 * 30 * 20 / 256 moves 600 map
                // units; clampX then stops it at an obstacle edge.
                int candidateX = nextX + velX * step * ticks / 256;
                nextX = clampX(velX, candidateX, homeY);
                // Snapping to targetX on overshoot happens only when the vertical probe in velY's
                // direction is blocked.
                if ((velY >= 0 && blockedS != 0) || (velY <= 0 && blockedN != 0)) {
                    if (velX > 0 && nextX > targetX) {
                        nextX = targetX;
                    }
                    if (velX < 0 && nextX < targetX) {
                        nextX = targetX;
                    }
                }
            }
            // Keeps the position inside the 0..65535 map.
            if (nextX > 65535) {
                nextX = 65535;
            } else if (nextX < 0) {
                nextX = 0;
            }
            // X is committed first, so the Y step below tests obstacles at the new X.
            homeX = nextX;
            if (velY != 0) {
                int candidateY = nextY + velY * step * ticks / 256;
                nextY = clampY(velY, homeX, candidateY);
                if ((velX >= 0 && blockedE != 0) || (velX <= 0 && blockedW != 0)) {
                    if (velY > 0 && nextY > targetY) {
                        nextY = targetY;
                    }
                    if (velY < 0 && nextY < targetY) {
                        nextY = targetY;
                    }
                }
            }
            if (nextY > 65535) {
                nextY = 65535;
            } else if (nextY < 0) {
                nextY = 0;
            }
            homeY = nextY;
            // On arrival it serves the entry this tick and skips the facing update.
            if (targetX == homeX && targetY == homeY) {
                serveRing();
                return;
            }
        }
        // Facing follows the larger axis of this tick's move, so dx -300 with dy 100 faces 2; no
        // movement keeps the old facing.
        int dx = homeX - startX;
        int dy = homeY - startY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        if (absDx > absDy) {
            facing = dx < 0 ? 2 : 3;
        } else if (absDy != 0) {
            facing = dy < 0 ? 0 : 1;
        }
    }

    /**
     * Checks the rectangles in order; the first one that strictly contains (x, y) pushes x back to
     * its left edge when moving right (dir > 0), or to its right edge otherwise. The first
     * rectangle spans x 14335..51199 and y 16178..42802, so x 20000, y 20000 moving right returns
     * 14335. Points on an edge count as outside, so a clamped position is not clamped again.
     */
    private static int clampX(int dir, int x, int y) {
        for (int k = 0; k < obstacles.length; k += 4) {
            int left = obstacles[k];
            int top = obstacles[k + 1];
            int right = left + obstacles[k + 2];
            int bottom = top + obstacles[k + 3];
            if (x > left && x < right && y > top && y < bottom) {
                if (dir > 0) {
                    return left;
                }
                return right;
            }
        }
        return x;
    }

    /**
     * Same test as clampX applied to y: the first containing rectangle returns its top edge when
     * moving down (dir > 0) and its bottom edge otherwise. y is unchanged when no rectangle
     * contains the point.
     */
    private static int clampY(int dir, int x, int y) {
        for (int k = 0; k < obstacles.length; k += 4) {
            int left = obstacles[k];
            int top = obstacles[k + 1];
            int right = left + obstacles[k + 2];
            int bottom = top + obstacles[k + 3];
            if (x > left && x < right && y > top && y < bottom) {
                if (dir > 0) {
                    return top;
                }
                return bottom;
            }
        }
        return y;
    }

    /**
     * Draws a menu inside the given rectangle in this order: a scrolling tiled backdrop, the menu
     * below a title band, the title mark and text, and a bottom mark. It ends with soft-key hints
     * along the screen bottom when no dialog is active.
     */
    static void drawMenuPanel(Graphics graphics, MenuItem menu, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        int panelX = x;
        int panelTop;
        // The menu starts four thirds of a line below the panel top; the guard keeps it no higher
        // than y.
        if ((panelTop = y + BaristaCanvas.lineHeight * 8 / 6) < y) {
            panelTop = y;
        }
        int panelW = width;
        int panelH = y + height - panelTop;
        int markHeight = imgCenterMark.getHeight();
        String title = menu == null ? null : (String) menu.data[0];
        int tileW = imgFloorTile.getWidth();
        // Tiles scroll with lastTime, one tile every 3000 ms vertically and every 2475 ms
        // horizontally. Masking to 28 bits keeps the value non-negative before the modulo.
        for (int ty = y - (int) (BaristaCanvas.lastTime * tileW / 3000L & 0xFFFFFFFL) % tileW; ty < y + height; ty += tileW) {
            for (int tx = x - (int) (BaristaCanvas.lastTime * tileW / 2475L & 0xFFFFFFFL) % tileW; tx < x + width; tx += tileW) {
                graphics.drawImage(imgFloorTile, tx, ty, 20);
            }
        }
        if (menu != null) {
            // The language scene gets a third of a line of extra width on the left.
            if (menu == BaristaCanvas.langScene) {
                panelX -= BaristaCanvas.lineHeight / 3;
                panelW += BaristaCanvas.lineHeight / 3;
            }
            menu.setBounds(panelX + BaristaCanvas.lineHeight / 3, panelTop, panelW - BaristaCanvas.lineHeight / 3, panelH);
            menu.draw(graphics);
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(imgCenterMark, x + width / 2, y, 17);
        if (title != null) {
            BaristaCanvas.drawText(graphics, title, x + width / 2, y + markHeight / 2 - BaristaCanvas.lineHeight / 2, 17);
        }
        // In state 9 both barista poses are shown, with a marker swaying by sinTable * 40 / 1024
        // over the selected one: the right quarter for girlBarista, the left quarter otherwise.
        if (BaristaCanvas.state == 9) {
            graphics.drawImage(BaristaCanvas.imgBoyPose, x + width / 4, y + height - markHeight / 2, 33);
            graphics.drawImage(BaristaCanvas.imgGirlPose, x + width * 3 / 4, y + height - markHeight / 2, 33);
            int sway = ParticleSystem.sinTable[(int) (BaristaCanvas.lastTime / 4L) & 0xFF] * 40 / 1024;
            graphics.drawImage(imgPanelTop, x + (girlBarista ? (width * 3 / 4) : (width / 4)), y + markHeight * 5 / 2 + sway, 3);
        }
        graphics.drawImage(imgCenterMark, x + width / 2, y + height - markHeight / 2, 17);
        graphics.setClip(x, y + height - markHeight / 4, width, markHeight / 4);
        graphics.drawImage(imgCenterMark, x + width / 2, y + height - imgCenterMark.getHeight(), 17);
        if (!MenuItem.active && menu != null) {
            int hintY = BaristaCanvas.viewHeight - 1 - BaristaCanvas.lineHeight;
            graphics.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
            // The left hint (string 122) is hidden when the selected item has type 4 and on the
            // stats menu. The right hint appears outside state 4 and off the main menu, when there
            // is a menu to go back to (string 5) or the current menu has an id (string 123).
            if ((menu.getSelected() == null || menu.getSelected().type != 4) && menu != summaryMenu) {
                BaristaCanvas.drawText(graphics, BaristaCanvas.localStrings[122], BaristaCanvas.lineHeight / 3, hintY, 20);
            }
            if (BaristaCanvas.state != 4 && menu != BaristaCanvas.mainMenuData && (MenuItem.stackCount > 0 || MenuItem.current.id != -1)) {
                BaristaCanvas.drawText(graphics, BaristaCanvas.localStrings[MenuItem.stackCount > 0 ? 5 : 123], BaristaCanvas.viewWidth - BaristaCanvas.lineHeight / 3, hintY, 24);
            }
        }
    }

    /**
     * Paints one frame back to front. It draws the background, customers, counter, waiting marks,
     * machines, gauges and icons, then the map layer (back room, barista, bin) in a frame
     * translated by (59, 245). Last come the coin effects, HUD, order bubbles, other effects, line
     * bubbles and any sliding panels.
     */
    public static void drawScene(Graphics graphics) {
        int shift = cellWidth * 2 / 3;
        // In landscape, where height does not exceed width, the scene is pushed down by two thirds
        // of a cell; the HUD and the two menu panels undo the shift.
        if (BaristaCanvas.trueHeight <= BaristaCanvas.trueWidth) {
            graphics.translate(0, shift);
        }
        // When the screen is wider than the view, black bars 100 pixels wide are painted on either
        // side.
        if (BaristaCanvas.trueWidth > BaristaCanvas.viewWidth) {
            graphics.setColor(0);
            graphics.setClip(-100, -100, BaristaCanvas.viewWidth + 200, BaristaCanvas.viewHeight + 200);
            graphics.fillRect(-100, -100, 100, BaristaCanvas.viewHeight + 200);
            graphics.fillRect(BaristaCanvas.viewWidth, -100, 100, BaristaCanvas.viewHeight + 200);
        }
        graphics.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
        drawBackground(graphics);
        drawCustomers(graphics);
        drawCounter(graphics);
        drawWaitingCustomers(graphics);
        drawCustomerSlots(graphics);
        drawGauges(graphics);
        drawIcons(graphics);
        graphics.translate(59, 245);
        // Depth order: when the barista is in the lower half of the map (homeY above 32767), the
        // back room is drawn first so the barista overlaps it; otherwise the back room is drawn
        // after the barista.
        if (homeY > Short.MAX_VALUE) {
            drawBackRoom(graphics);
            graphics.translate(-59, -245);
            drawBackRoomIcon(graphics);
            graphics.translate(59, 245);
        }
        drawBarista(graphics);
        if (homeY <= Short.MAX_VALUE) {
            drawBackRoom(graphics);
            graphics.translate(-59, -245);
            drawBackRoomIcon(graphics);
            graphics.translate(59, 245);
        }
        // The bin uses the same map-to-pixel scale as the barista.
        int binX = slots[8].extra * 122 / 65535;
        int binY = slots[8].extra2 * 130 / 65535;
        graphics.drawImage(imgBin, binX, binY, 17);
        graphics.translate(-59, -245);
        drawBinIcon(graphics);
        coinEffects.render(graphics);
        // The HUD and ring strip appear only in phases 0 and 3, drawn without the landscape shift.
        if (phase == 0 || phase == 3) {
            if (BaristaCanvas.trueHeight <= BaristaCanvas.trueWidth) {
                graphics.translate(0, -shift);
            }
            drawHud(graphics);
            drawTipRing(graphics);
            if (BaristaCanvas.trueHeight <= BaristaCanvas.trueWidth) {
                graphics.translate(0, shift);
            }
        }
        drawOrders(graphics);
        wipeEffects.render(graphics);
        drinkEffects.render(graphics);
        drawLines(graphics);
        // Panels appear while their meters are above 0: meter 3 for the back-room chooser, 1 for
        // the in-game menu and 5 for the end menus.
        if (barMeters[3] > 0) {
            drawBackRoomPanel(graphics);
        }
        if (BaristaCanvas.trueHeight <= BaristaCanvas.trueWidth) {
            graphics.translate(0, -shift);
        }
        if (barMeters[1] > 0) {
            drawTopPanel(graphics);
        }
        if (barMeters[5] > 0) {
            drawBottomPanel(graphics);
        }
    }

    /**
     * A panel of fixed height centred on the middle of the true screen: screen width minus one
     * line in portrait, screen height minus 40 in landscape.
     */
    private static void drawBottomPanel(Graphics graphics) {
        int panelHeight = BaristaCanvas.trueWidth < BaristaCanvas.trueHeight ? (BaristaCanvas.trueWidth - BaristaCanvas.lineHeight) : (BaristaCanvas.trueHeight - 40);
        drawMenuPanel(graphics, MenuItem.current, 0, BaristaCanvas.viewHeight - BaristaCanvas.trueHeight / 2 - panelHeight / 2, BaristaCanvas.viewWidth, panelHeight);
    }

    /**
     * Same panel, but its height grows with barMeters[1]: at meter 300 of 600, a 200-pixel panel
     * shows 100 pixels, opening from the centre.
     */
    private static void drawTopPanel(Graphics graphics) {
        int panelHeight = BaristaCanvas.trueWidth < BaristaCanvas.trueHeight ? (BaristaCanvas.trueWidth - BaristaCanvas.lineHeight) : (BaristaCanvas.trueHeight - 40);
        int shown = barMeters[1] * panelHeight / 600;
        drawMenuPanel(graphics, MenuItem.current, 0, BaristaCanvas.viewHeight - BaristaCanvas.trueHeight / 2 - shown / 2, BaristaCanvas.viewWidth, shown);
    }

    /**
     * Slides in a trolley for each back-room choice: slot 4 on the first row, slot 7 on the
     * second, slot 10 one row below, and the treat on the right. Row one reaches x 0 at meter 360,
     * row two at 450 and row three at 600. The right trolley stops once it is fully inside the
     * screen.
     */
    private static void drawBackRoomPanel(Graphics graphics) {
        int width = imgTrolley.getWidth();
        int height = imgTrolley.getHeight();
        int rowY = 212;
        graphics.setClip(0, 0, 240, 400);
        if (slots[4] != null) {
            int offsetX;
            if ((offsetX = (-width) + width * barMeters[3] * 10 / 6 / 600) > 0) {
                offsetX = 0;
            }
            graphics.drawImage(imgTrolley, offsetX, 212, 20);
            graphics.drawImage(imgRestockA, offsetX + width / 3, 212 + height / 2, 3);
            graphics.drawImage(TraySlot.frontImages[4], offsetX + width * 3 / 4, 212 + height / 2, 3);
        }
        if (slots[7] != null) {
            int offsetX;
            if ((offsetX = (-width) + width * barMeters[3] * 8 / 6 / 600) > 0) {
                offsetX = 0;
            }
            rowY = 212 + height;
            graphics.drawImage(imgTrolley, offsetX, rowY, 20);
            graphics.drawImage(imgRestockB, offsetX + width / 3, rowY + height / 2, 3);
            graphics.drawImage(TraySlot.frontImages[7], offsetX + width * 3 / 4, rowY + height / 2, 3);
        }
        if (slots[10] != null) {
            int offsetX = (-width) + width * barMeters[3] / 600;
            int thirdRowY = rowY + height;
            graphics.drawImage(imgTrolley, offsetX, thirdRowY, 20);
            graphics.drawImage(imgRestockC, offsetX + width / 3, thirdRowY + height / 2, 3);
            graphics.drawImage(TraySlot.frontImages[10], offsetX + width * 3 / 4, thirdRowY + height / 2, 3);
        }
        int offsetX;
        if ((offsetX = BaristaCanvas.viewWidth - width * barMeters[3] / 600) < BaristaCanvas.viewWidth - width) {
            offsetX = BaristaCanvas.viewWidth - width;
        }
        graphics.drawImage(imgTrolley, offsetX, 212, 20);
        graphics.drawImage(imgRestockTreat, offsetX + width / 3, 212 + height / 2, 3);
        graphics.drawImage(TraySlot.frontImages[11], offsetX + width * 3 / 4, 212 + height / 2, 3);
    }

    /**
     * Draws the body, walk frame, arm images, face and held items at the barista's pixel position.
     * The left hand's item is drawn before the walk frame when facing 3, or when holding a
     * placement while facing 0. The right hand's item is drawn before it when facing 2; in other
     * cases items are drawn after the face.
     */
    private static void drawBarista(Graphics graphics) {
        int drawX = homeX * 122 / 65535;
        int drawY = homeY * 130 / 65535;
        graphics.drawImage(imgBaristaBody, drawX, drawY, 3);
        int baseY = drawY - imgBaristaGrid[2][0].getHeight();
        if (facing == 3 || (pickupLeft >= 990 && facing == 0)) {
            drawHandItems(graphics, true);
        }
        if (facing == 2) {
            drawHandItems(graphics, false);
        }
        // Arm images are empty or holding per hand; facing 0 swaps which hand's pickup selects
        // each image.
        Image leftHand = pickupLeft == 0 ? imgLeftHandEmpty[facing] : imgLeftHandHolding[facing];
        Image rightHand = pickupRight == 0 ? imgRightHandEmpty[facing] : imgRightHandHolding[facing];
        if (facing == 0) {
            leftHand = pickupRight == 0 ? imgLeftHandEmpty[facing] : imgLeftHandHolding[facing];
            rightHand = pickupLeft == 0 ? imgRightHandEmpty[facing] : imgRightHandHolding[facing];
        }
        // Side views show one arm. Facing 3 keeps the right arm when the right hand holds
        // something and the left arm otherwise; facing 2 never draws the right arm.
        if (facing == 3) {
            if (pickupRight != 0) {
                leftHand = null;
            } else {
                rightHand = null;
            }
        } else if (facing == 2) {
            if (pickupRight == 0) {
                // leftHand stays as-is
            }
            rightHand = null;
        }
        // Walking cycles frames 0, 1, 2, 3, 3, 2, 1 at one frame per 1500/moveSpeed ms, which is
        // 50 ms at speed 30; standing uses frame 4.
        int moving = (homeX == targetX && homeY == targetY) ? 0 : 1;
        int frame = 4;
        if (moving != 0) {
            frame = (int) ((BaristaCanvas.lastTime * moveSpeed & 0xFFFFFFFL) / 1500L) % 7;
            if (frame > 3) {
                frame = 7 - frame;
            }
        }
        // Anchor 17 is HCENTER|TOP; 33, 36 and 40 below are bottom-anchored centre, left and
        // right.
        graphics.drawImage(imgBaristaGrid[facing][frame], drawX, baseY, 17);
        if (facing == 2 || facing == 3) {
            if (leftHand != null) {
                graphics.drawImage(leftHand, drawX, baseY, 33);
            }
            if (rightHand != null) {
                graphics.drawImage(rightHand, drawX, baseY, 33);
            }
        } else {
            if (leftHand != null) {
                graphics.drawImage(leftHand, drawX, baseY, 36);
            }
            if (rightHand != null) {
                graphics.drawImage(rightHand, drawX, baseY, 40);
            }
        }
        // The face sits on top of whichever arm image is drawn.
        int handY;
        if (leftHand != null) {
            handY = baseY - leftHand.getHeight();
        } else {
            handY = baseY - rightHand.getHeight();
        }
        graphics.drawImage((girlBarista ? imgGirlFaces : imgBoyFaces)[facing], drawX, handY, 33);
        if ((facing != 3 && pickupLeft < 990) || (pickupLeft >= 990 && facing != 0)) {
            drawHandItems(graphics, true);
        }
        if (facing != 2) {
            drawHandItems(graphics, false);
        }
    }

    /**
     * Draws what one hand holds and computes its own pixel position. The item sits 12 pixels to
     * the side (mirrored for facing 1 and 3, cut to 8 in side views) and 25 up. A recipe code
     * 21..499 is drawn centred on the left pass only. A placement code, 990 plus its index, also
     * moves that Placement's row and col to the hand so drawOrders draws its bubble there.
     */
    private static void drawHandItems(Graphics graphics, boolean left) {
        int x = homeX * 122 / 65535;
        int y = homeY * 130 / 65535;
        int offsetX = 12;
        int offsetY = 25;
        if (facing == 1 || facing == 3) {
            offsetX = -12;
        }
        if (facing == 2 || facing == 3) {
            offsetX = offsetX * 2 / 3;
        }
        if (pickupLeft >= 21 && pickupLeft < 500) {
            if (facing == 1 || facing == 0) {
                offsetX = 0;
            }
            if (left) {
                graphics.drawImage(imgRecipes[pickupLeft], x - offsetX * 2, y - 25, 3);
                return;
            }
        } else {
            if (pickupLeft >= 990) {
                if (facing == 1 || facing == 0) {
                    offsetX = 0;
                }
                int slotIndex = pickupLeft - 990;
                Placement placement = null;
                // Linear search by index; the stored position adds back the (59, 245) translation
                // that drawScene applied.
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slotIndex; k++) {
                }
                placement.row = x - offsetX * 2 + 59;
                placement.col = y - 25 + 245;
                if (left) {
                    graphics.drawImage(imgMarks[placement.mark], x - offsetX * 2, y - 25, 3);
                }
                return;
            }
            // Codes 11, 12, 13 and 500 get one icon each; the far-side hand is drawn 5 pixels
            // higher.
            if (left && pickupLeft != 0) {
                if (facing == 3) {
                    offsetY -= 5;
                }
                if (pickupLeft == 11) {
                    graphics.drawImage(imgIconA, x - offsetX, y - offsetY, 3);
                } else if (pickupLeft == 12) {
                    graphics.drawImage(imgIconB, x - offsetX, y - offsetY, 3);
                } else if (pickupLeft == 13) {
                    graphics.drawImage(imgIconC, x - offsetX, y - offsetY, 3);
                } else if (pickupLeft == 500) {
                    graphics.drawImage(imgIconD, x - offsetX, y - offsetY, 3);
                }
            }
            if (!left && pickupRight != 0) {
                if (facing == 2 || facing == 3) {
                    offsetX = -offsetX;
                }
                if (facing == 2) {
                    offsetY -= 5;
                }
                if (pickupRight == 11) {
                    graphics.drawImage(imgIconA, x + offsetX, y - offsetY, 3);
                } else if (pickupRight == 12) {
                    graphics.drawImage(imgIconB, x + offsetX, y - offsetY, 3);
                } else if (pickupRight == 13) {
                    graphics.drawImage(imgIconC, x + offsetX, y - offsetY, 3);
                } else if (pickupRight == 500) {
                    graphics.drawImage(imgIconD, x + offsetX, y - offsetY, 3);
                }
            }
        }
    }

    /**
     * Draws the HUD strip, tiled sky, an optional wall picture and the tiled floor. The middle
     * strip switches to imgSkyDay once the clock has run out outside mode 3 and no line's last
     * customer has a meter of 16383 or more.
     */
    private static void drawBackground(Graphics graphics) {
        int stripW = imgHudLeft.getWidth();
        int midW = imgHudMid.getWidth();
        graphics.drawImage(imgHudLeft, 0, 0, 20);
        int maxMeter = 0;
        for (int k = 0; k < 3; k++) {
            Customer customer;
            if (stations[k] != null && lines[k] != null && lines[k].size() > 0 && (customer = (Customer) lines[k].lastElement()) != null && customer.orderMeter > maxMeter) {
                maxMeter = customer.orderMeter;
            }
        }
        graphics.drawImage((dayTime >= dayLimit && mode != 3 && maxMeter < 16383) ? imgSkyDay : imgHudMid, stripW, 0, 20);
        graphics.drawImage(imgHudRight, stripW + midW, 0, 20);
        int hudH = imgHudLeft.getHeight();
        Image sky;
        int skyW = (sky = (achievedFlags[4] ? imgSkyB : imgSkyA)).getWidth();
        int skyH = sky.getHeight();
        for (int y = hudH; y < BaristaCanvas.viewHeight / 2; y += skyH) {
            for (int x = 0; x < BaristaCanvas.viewWidth; x += skyW) {
                graphics.drawImage(sky, x, y, 20);
            }
        }
        // The counter sits at 148/320 of the view height, so 148 pixels on a 320-high view.
        int wallY = 148 * BaristaCanvas.viewHeight / 320;
        Image wall;
        if ((wall = achievedFlags[6] ? imgWallB : (achievedFlags[0] ? imgWallA : null)) != null) {
            graphics.drawImage(wall, BaristaCanvas.viewWidth / 2, wallY, 33);
        }
        int floorY = 148 * BaristaCanvas.viewHeight / 320 + imgCounterBar.getHeight();
        int floorH = imgFloor.getHeight();
        int floorW = imgFloor.getWidth();
        for (int x = 0; x < BaristaCanvas.viewWidth; x += floorW) {
            for (int y = 0; y < BaristaCanvas.viewHeight - floorY; y += floorH) {
                graphics.drawImage(imgFloor, x, floorY + y, 17);
            }
        }
    }

    /**
     * Draws the counter pieces right-aligned at the same 148/320 height. With upgrade 3 bought it
     * also draws the matching music player and renders its smoke, so smoke is visible only then.
     */
    private static void drawCounter(Graphics graphics) {
        graphics.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
        int counterY = 148 * BaristaCanvas.viewHeight / 320;
        graphics.drawImage(imgCounterBar, BaristaCanvas.viewWidth, counterY, 24);
        graphics.drawImage(imgCounterLeft, BaristaCanvas.viewWidth, counterY + imgCounterBar.getHeight(), 24);
        graphics.drawImage(imgCounterRight, imgCounterLeft.getWidth(), counterY + imgCounterBar.getHeight(), 40);
        int level;
        if ((level = upgradeLevels[3]) > 0) {
            graphics.drawImage(imgMusicPlayers[level - 1], BaristaCanvas.viewWidth - 30, counterY + imgCounterBar.getHeight() - imgCounterBar.getHeight() / 5, 33);
            smokeEffects.render(graphics);
        }
    }

    /**
     * Drawn after the map translation is undone, at slot 5's icon centre.
     */
    private static void drawBackRoomIcon(Graphics graphics) {
        graphics.drawImage(TraySlot.frontImages[5], iconX[5], iconY[5], 3);
    }

    private static void drawBinIcon(Graphics graphics) {
        graphics.drawImage(TraySlot.frontImages[8], iconX[8], iconY[8], 3);
    }

    /**
     * Each icon flips to its back image every other 256 ms (bit 8 of lastTime). Station icons flip
     * when their front customer is at the counter with no tray; slots 4, 7 and 10 flip when their
     * count is 0; slots 6, 9 and 11 flip in phase 2.
     */
    private static void drawIcons(Graphics graphics) {
        if (slots[1] != null) {
            Customer customer;
            graphics.drawImage((((customer = lines[0].size() == 0 ? null : (Customer) lines[0].firstElement()) != null && customer.orderMeter == 0 && customer.queueEntry.tray == null && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[1] : TraySlot.frontImages[1], iconX[1], iconY[1], 3);
        }
        if (slots[2] != null) {
            Customer customer;
            graphics.drawImage((((customer = lines[1].size() == 0 ? null : (Customer) lines[1].firstElement()) != null && customer.orderMeter == 0 && customer.queueEntry.tray == null && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[2] : TraySlot.frontImages[2], iconX[2], iconY[2], 3);
        }
        if (slots[3] != null) {
            Customer customer;
            graphics.drawImage((((customer = lines[2].size() == 0 ? null : (Customer) lines[2].firstElement()) != null && customer.orderMeter == 0 && customer.queueEntry.tray == null && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[3] : TraySlot.frontImages[3], iconX[3], iconY[3], 3);
        }
        if (slots[4] != null) {
            graphics.drawImage(((slots[4].count == 0 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[4] : TraySlot.frontImages[4], iconX[4], iconY[4], 3);
        }
        if (slots[7] != null) {
            graphics.drawImage(((slots[7].count == 0 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[7] : TraySlot.frontImages[7], iconX[7], iconY[7], 3);
        }
        if (slots[10] != null) {
            graphics.drawImage(((slots[10].count == 0 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[10] : TraySlot.frontImages[10], iconX[10], iconY[10], 3);
        }
        if (slots[6] != null) {
            graphics.drawImage(((slots[6].phase == 2 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[6] : TraySlot.frontImages[6], iconX[6], iconY[6], 3);
        }
        if (slots[9] != null) {
            graphics.drawImage(((slots[9].phase == 2 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[9] : TraySlot.frontImages[9], iconX[9], iconY[9], 3);
        }
        if (slots[11] != null) {
            graphics.drawImage(((slots[11].phase == 2 && (BaristaCanvas.lastTime & 0x100L) == 0L) ? 1 : 0) != 0 ? TraySlot.backImages[11] : TraySlot.frontImages[11], iconX[11], iconY[11], 3);
        }
    }

    /**
     * Fill height is count times the whole-pixel unit gaugeHeight / maxCount, revealed from the
     * bottom by clipping imgGauge. With height 40 and maxCount 6 the unit is 6, so 3 shows 18
     * pixels and a full 6 shows 36. The clip is reset to a large area after each gauge.
     */
    private static void drawGauges(Graphics graphics) {
        if (slots[4] != null) {
            int offset = 0;
            graphics.drawImage(imgBarShade, 0, 208, 20);
            graphics.drawImage(imgGaugeBg, 0, 208, 20);
            int unit;
            int fill = (unit = imgGaugeBg.getHeight() * 100 / slots[4].maxCount / 100) * 100 * slots[4].count / 100;
            graphics.setClip(0, 208 + (imgGaugeBg.getHeight() - fill), 240, imgGaugeBg.getHeight());
            graphics.drawImage(imgGauge, 0, 208, 20);
            graphics.setClip(0, 0, 800, 800);
        }
        if (slots[7] != null) {
            int sideX = 0 - imgSideA.getWidth() / 8;
            graphics.drawImage(imgSideA, sideX, 258, 20);
            graphics.drawImage(imgGaugeBg, 0, 258, 20);
            int unit;
            int fill = (unit = imgGaugeBg.getHeight() * 100 / slots[7].maxCount / 100) * 100 * slots[7].count / 100;
            graphics.setClip(0, 258 + (imgGaugeBg.getHeight() - fill), 240, imgGaugeBg.getHeight());
            graphics.drawImage(imgGauge, 0, 258, 20);
            graphics.setClip(0, 0, 800, 800);
        }
        if (slots[10] != null) {
            int sideX = 0 - imgSideA.getWidth() / 4;
            graphics.drawImage(imgSideB, sideX, 296, 20);
            graphics.drawImage(imgGaugeBg, 0, 296, 20);
            int unit;
            int fill = (unit = imgGaugeBg.getHeight() * 100 / slots[10].maxCount / 100) * 100 * slots[10].count / 100;
            graphics.setClip(0, 296 + (imgGaugeBg.getHeight() - fill), 240, imgGaugeBg.getHeight());
            graphics.drawImage(imgGauge, 0, 296, 20);
            graphics.setClip(0, 0, 800, 800);
        }
    }

    /**
     * Draws machine slots 6, 9 and 11 with frames chosen by upgrade 2's level. In phase 1 a
     * machine alternates frames on bobTick. In phase 1 or 2, the Placement matching the slot's
     * target is moved onto the machine so its bubble follows, and its mark is drawn there; slot 6
     * draws the mark only in phase 2.
     */
    private static void drawCustomerSlots(Graphics graphics) {
        bobTick++;
        if (bobTick >= 40) {
            bobTick = 0;
        }
        if (slots[6] != null) {
            graphics.drawImage(imgLeftFrames[upgradeLevels[2] * 2], 196, 200, 20);
            int state6;
            if ((state6 = slots[6].phase) == 1) {
                if (bobTick < 20) {
                    graphics.drawImage(imgLeftFrames[upgradeLevels[2] * 2 + 1], 196, 200, 20);
                }
                Placement placement = null;
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[6].target; k++) {
                }
                placement.row = 211;
                placement.col = 200 + imgLeftFrames[0].getHeight() / 2;
            } else if (state6 == 2) {
                Placement placement = null;
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[6].target; k++) {
                }
                placement.row = 196;
                placement.col = 200 + imgLeftFrames[0].getHeight() / 2;
                graphics.drawImage(imgMarks[placement.mark], 196, 200 + imgLeftFrames[0].getHeight() / 2, 36);
            }
        }
        if (slots[9] != null) {
            // Slot 9's base frame is 14 at level 3, 13 at levels 1 and 2, and 12 at level 0; each
            // level owns three frames starting at level * 3.
            if (upgradeLevels[2] == 3) {
                graphics.drawImage(imgMidFrames[14], 203, 262, 20);
            } else if (upgradeLevels[2] == 2 || upgradeLevels[2] == 1) {
                graphics.drawImage(imgMidFrames[13], 203, 262, 20);
            } else {
                graphics.drawImage(imgMidFrames[12], 203, 262, 20);
            }
            int state9;
            if ((state9 = slots[9].phase) == 1) {
                Placement placement = null;
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[9].target; k++) {
                }
                placement.row = 203;
                placement.col = 262 + imgMidFrames[0].getHeight() / 2;
                graphics.drawImage(imgMarks[placement.mark], 203, 262 + imgMidFrames[0].getHeight() / 2, 6);
                if (bobTick < 20) {
                    graphics.drawImage(imgMidFrames[upgradeLevels[2] * 3], 203, 262, 20);
                } else {
                    graphics.drawImage(imgMidFrames[upgradeLevels[2] * 3 + 1], 203, 262, 20);
                }
            } else {
                if (state9 == 2) {
                    Placement placement = null;
                    for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[9].target; k++) {
                    }
                    placement.row = 203;
                    placement.col = 262 + imgMidFrames[0].getHeight() / 2;
                    graphics.drawImage(imgMarks[placement.mark], 203, 262 + imgMidFrames[0].getHeight() / 2, 6);
                }
                graphics.drawImage(imgMidFrames[upgradeLevels[2] * 3 + 2], 203, 262, 20);
            }
        }
        // Slot 11 returns early in phase 1; it is the last block, so nothing after it is skipped.
        if (slots[11] != null) {
            if (upgradeLevels[2] == 3) {
                graphics.drawImage(imgRightFrames[11], 201, 303, 20);
            } else {
                graphics.drawImage(imgRightFrames[9], 201, 303, 20);
            }
            int state11;
            if ((state11 = slots[11].phase) == 1) {
                if (upgradeLevels[2] == 3 && bobTick >= 20) {
                    graphics.drawImage(imgRightFrames[10], 201, 303, 20);
                } else if (bobTick >= 20) {
                    graphics.drawImage(imgRightFrames[8], 201, 303, 20);
                }
                Placement placement = null;
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[11].target; k++) {
                }
                placement.row = 201;
                placement.col = 303 + imgRightFrames[0].getHeight() / 2;
                graphics.drawImage(imgMarks[placement.mark], 201, 303 + imgRightFrames[0].getHeight() / 2, 6);
                if (bobTick < 20) {
                    graphics.drawImage(imgRightFrames[upgradeLevels[2] * 2 + 1], 201, 303, 20);
                    return;
                }
                graphics.drawImage(imgRightFrames[upgradeLevels[2] * 2], 201, 303, 20);
                return;
            }
            if (state11 == 2) {
                Placement placement = null;
                for (int k = 0; k < customerList.size() && (placement = (Placement) customerList.elementAt(k)).index != slots[11].target; k++) {
                }
                placement.row = 201;
                placement.col = 303 + imgRightFrames[0].getHeight() / 2;
                graphics.drawImage(imgMarks[placement.mark], 201, 303 + imgRightFrames[0].getHeight() / 2, 6);
            }
            graphics.drawImage(imgRightFrames[upgradeLevels[2] * 2 + 1], 201, 303, 20);
        }
    }

    /**
     * Picks the back-room image by upgrade 1's level. It is centred horizontally on slot 5's pixel
     * position and bottom-anchored, with the busy overlay while slot 5 is in phase 1.
     */
    private static void drawBackRoom(Graphics graphics) {
        TraySlot slot = slots[5];
        Image image = imgBackRoomFrames[upgradeLevels[1]];
        int x = slot.extra * 122 / 65535 - image.getWidth() / 2;
        int y = slot.extra2 * 130 / 65535;
        int alt = (slot.phase == 1) ? 1 : 0;
        graphics.drawImage(image, x, y, 36);
        if (alt != 0) {
            graphics.drawImage(imgBackRoomBusy, x, y, 36);
        } else {
            graphics.drawImage(imgBackRoomIdle, x, y, 36);
        }
    }

    /**
     * For each placement whose customer is at the counter and has counts but is neither active nor
     * done, draws its mark over the station icon at y 195. It also records that spot for
     * drawOrders.
     */
    private static void drawWaitingCustomers(Graphics graphics) {
        for (int k = 0; k < customerList.size(); k++) {
            Placement placement;
            if ((placement = (Placement) customerList.elementAt(k)).unit.orderMeter == 0 && placement.counts != null && !placement.active && !placement.done) {
                int x = iconX[placement.unit.line + 1];
                placement.row = iconX[placement.unit.line + 1];
                placement.col = 195;
                graphics.drawImage(imgMarks[placement.mark], x, 195, 3);
            }
        }
    }

    /**
     * Draws an order bubble above each placement whose customer is at the counter and has a tray,
     * at the placement's last recorded row and col. It calls tryPlaceOrder from inside drawing, so
     * that runs once per frame for each such customer.
     */
    private static void drawOrders(Graphics graphics) {
        int zero = 0;
        int height = imgQueueBack.getHeight();
        int width = imgQueueBack.getWidth() * 6 / 7;
        for (int k = 0; k < customerList.size(); k++) {
            Placement placement;
            if ((placement = (Placement) customerList.elementAt(k)).unit.orderMeter == 0) {
                int left = placement.row;
                int top = placement.col - 20;
                if (placement.tray != null) {
                    placement.unit.tryPlaceOrder();
                    queueScratchLength = placement.counts.length;
                    // A kind still found in the scratch copy is consumed and drawn as
                    // imgNoteFrame, so duplicates match once each. A tray of 2, 2 against counts
                    // holding one 2 draws the frame and then the recipe image.
                    System.arraycopy(placement.counts, 0, queueScratch, 0, queueScratchLength);
                    graphics.drawImage(imgQueueBack, left, top, 33);
                    graphics.drawImage(imgQueueRim, left - zero, top - 1, 17);
                    int[] trayKinds;
                    int length = (trayKinds = placement.tray).length;
                    for (int m = 0; m < length; m++) {
                        int kind = trayKinds[m];
                        Image image;
                        if ((image = imgRecipes[kind]) != null) {
                            TraySlot.debugTrace = true;
                            if (TraySlot.removeMatch(queueScratch, kind) > 0) {
                                image = imgNoteFrame;
                            }
                            // Cells split six sevenths of the bubble width evenly: width 60 with
                            // three kinds puts centres at -20, 0 and +20 from the bubble centre.
                            graphics.drawImage(image, left - width / 2 + width / (placement.tray.length * 2) + m * (width / placement.tray.length), top - height / 2, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws row by row from the deepest position forward across all staffed lines, so front
     * customers (row 0) land on top; x is the station's pixel position.
     */
    private static void drawLines(Graphics graphics) {
        int maxLen = 0;
        for (int k = 0; k < 3; k++) {
            int size;
            if (stations[k] != null && (size = lines[k].size()) > maxLen) {
                maxLen = size;
            }
        }
        for (int row = maxLen - 1; row >= 0; row--) {
            for (int col = 0; col < 3; col++) {
                if (stations[col] != null) {
                    int x = 59 + stations[col].extra * 122 / 65535;
                    Vector line = lines[col];
                    if (row < line.size()) {
                        Customer customer;
                        (customer = (Customer) line.elementAt(row)).drawBubble(graphics, x, 208);
                    }
                }
            }
        }
        trailEffects.render(graphics);
    }

    /**
     * Same back-to-front order as drawLines, drawing the customers instead of their bubbles;
     * drawScene calls it before the counter.
     */
    private static void drawCustomers(Graphics graphics) {
        int maxLen = 0;
        for (int k = 0; k < 3; k++) {
            int size;
            if (stations[k] != null && (size = lines[k].size()) > maxLen) {
                maxLen = size;
            }
        }
        for (int row = maxLen - 1; row >= 0; row--) {
            for (int col = 0; col < 3; col++) {
                if (stations[col] != null) {
                    int x = 59 + stations[col].extra * 122 / 65535;
                    Vector line = lines[col];
                    if (row < line.size()) {
                        Customer customer;
                        (customer = (Customer) line.elementAt(row)).draw(graphics, x, 208);
                    }
                }
            }
        }
    }

    /**
     * Draws the queued actions as a strip of cells along the bottom, oldest first from ringTail.
     * When the cells would pass ringRight, they are squeezed to ringRight / ringCount apart.
     * tipCarry shifts the strip right after a serve. A fresh cell drops in with lift (stamp - now
     * + 250) * cellWidth / 500, so with cellWidth 30 it starts at 15 and is 9 after 100 ticks.
     */
    private static void drawTipRing(Graphics graphics) {
        int width = imgStripeTile.getWidth();
        int height = imgStripeTile.getHeight();
        for (int x = 0; x < BaristaCanvas.viewWidth; x += width) {
            graphics.drawImage(imgStripeTile, x, BaristaCanvas.viewHeight - height, 20);
        }
        graphics.drawImage(imgCornerR, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight - height, 24);
        int ringY = BaristaCanvas.viewHeight - height * 11 / 12;
        graphics.drawImage(imgCornerL, 10, BaristaCanvas.viewHeight - height, 24);
        int ringRight = BaristaCanvas.viewWidth - 20 - cellWidth * 5 / 2;
        int startX;
        if (ringCount * cellWidth > ringRight) {
            startX = 10 + tipCarry * ringRight / ringCount / 65536;
        } else {
            startX = 10 + tipCarry * cellWidth / 65536;
        }
        int centerX = startX + cellWidth / 2;
        graphics.translate(centerX, ringY);
        int idx = ringTail;
        for (int k = 0; k < ringCount; k++) {
            TraySlot slot;
            if ((slot = slots[spawnRing[idx] & 0xFF]) != null) {
                int slotX = k * cellWidth;
                if (ringCount * cellWidth > ringRight) {
                    slotX = ringRight * k / ringCount;
                }
                Image image = TraySlot.frontImages[spawnRing[idx] & 0xFF];
                int lift;
                if ((lift = (spawnTimes[idx] - elapsedTicks + 250) * cellWidth / 500) < 0) {
                    lift = 0;
                }
                graphics.drawImage(imgTip, slotX + lift / 2, 0, 17);
                graphics.drawImage(image, slotX, -lift, 17);
            }
            idx = (idx + 1) % 50;
        }
        graphics.translate(-centerX, -ringY);
    }

    /**
     * Draws a bar at viewHeight - trueHeight with the money on the left. In modes 0 and 1 it adds
     * the remaining time on the right, using drawText's return value to place the corner piece. It
     * then draws five pips right to left, the first dayLost of them filled, and restores the font
     * at the end.
     */
    private static void drawHud(Graphics graphics) {
        int savedFont = BaristaCanvas.setFont(1);
        int hudY = BaristaCanvas.viewHeight - BaristaCanvas.trueHeight;
        int width = imgStripeTile.getWidth();
        int height = imgStripeTile.getHeight();
        for (int x = 0; x < BaristaCanvas.viewWidth; x += width) {
            graphics.drawImage(imgStripeTile, x, hudY, 20);
        }
        graphics.drawImage(imgBottomBar, 0, hudY, 20);
        BaristaCanvas.drawText(graphics, formatMoney(), imgBottomBar.getWidth() * 5 / 4, hudY + (height - BaristaCanvas.lineHeight) / 2, 20);
        int rightX = BaristaCanvas.viewWidth;
        if (mode == 1 || mode == 0) {
            graphics.drawImage(imgBarRight, rightX, hudY, 24);
            int timeX;
            int timeRight = (timeX = rightX - imgBarRight.getWidth() * 5 / 4) - BaristaCanvas.drawText(graphics, formatTime(), timeX, hudY + (height - BaristaCanvas.lineHeight) / 2, 24);
            timeRight -= 4;
            graphics.drawImage(imgCornerL, timeRight, hudY, 24);
            rightX = timeRight - imgCornerL.getWidth();
        }
        int pipW = imgPipEmpty.getWidth();
        for (int k = 0; k < 5; k++) {
            graphics.drawImage(dayLost > k ? imgPipFull : imgPipEmpty, rightX, hudY, 24);
            rightX -= pipW;
        }
        BaristaCanvas.setFont(savedFont);
    }

    /**
     * Adds the amount to the running money, today's earnings and the lifetime total together.
     */
    public static void addEarnings(int amount) {
        moneyBox[0] += amount;
        dayEarnings[0] += amount;
        totalTips += amount;
    }

    private static String formatMoney() {
        if (moneyBox[0] == moneyCache) {
            return moneyText;
        }
        moneyCache = moneyBox[0];
        moneyText = String.valueOf(moneyCache);
        return moneyText;
    }

    /**
     * Adding 500 rounds to the nearest second, so dayLimit 150000 at dayTime 0 gives 150500, shown
     * as 2:30. Past the limit it shows 0:00.
     */
    private static String formatTime() {
        int remaining;
        if ((remaining = dayLimit - dayTime + 500) < 0) {
            remaining = 0;
        }
        if (remaining == timeCache) {
            return timeText;
        }
        timeCache = remaining;
        int minutes = timeCache / 60000;
        int tens = timeCache % 60000 / 10000;
        int ones = timeCache % 10000 / 1000;
        timeText = new StringBuffer().append(String.valueOf(minutes)).append(":").append(String.valueOf(tens)).append(String.valueOf(ones)).toString();
        return timeText;
    }

    /**
     * Wraps the text at 200 pixels only when it is a new object, then opens it as a dialog whose
     * listener is Main.canvas.
     */
    private static void showMessage(String text) {
        if (messageCache != text) {
            messageCache = text;
            BaristaCanvas.wrapText(200, messageCache);
        }
        MenuItem.open(text, 2, -1, false, -1, Main.canvas);
    }

    /**
     * Opens a phase and sets its bar target, 600 for a fully open panel. It does not lower the
     * previous phase's target; clearPhase does that.
     */
    private static void setPhase(int newPhase, int value) {
        phase = newPhase;
        barTargets[newPhase] = value;
    }

    /**
     * Lowers the current phase's bar target to 0 so its panel eases shut, returns to phase 0 and
     * drops the current menu.
     */
    public static void clearPhase() {
        barTargets[phase] = 0;
        phase = 0;
        MenuItem.current = null;
    }

    // A dialog without a listener was confirmed; the menu under it stays.
    public static void closeDialog() {
        BaristaCanvas.needsRepaint = true;
    }

    private static int mapKey(int key) {
        return key;
    }

    /**
     * Routes a key. An open menu gets it first, and there the right soft key backs out or closes
     * the phase. Phase 4 closes on fire or the left soft key, and phase 3 takes back-room choices.
     * Otherwise digits, '*' and '#' queue ring entries, and the right soft key opens the in-game
     * menu.
     */
    public static void handleKey(int keyCode, int keyType) {
        if (MenuItem.current != null) {
            if (keyType == SoftKeys.softKeyRight) {
                if (MenuItem.stackCount > 0) {
                    MenuItem.back((MenuItem) null);
                } else {
                    clearPhase();
                }
            } else {
                MenuItem.current.onCommand(keyCode, keyType);
            }
            return;
        }
        if (phase == 4) {
            if (keyType == -5 || keyCode == SoftKeys.softKeyLeft) {
                clearPhase();
            }
            return;
        }
        int mapped = mapKey(keyCode);
        if (phase == 3) {
            switch (mapped) {
                // '#' queues a plain back-room visit and sets slot 5's kind to 500 after queuing,
                // then falls into '0', which closes the chooser.
                case '#':
                    pushSpawn(5);
                    slots[5].kind = 500;
                    // fall through
                case '0':
                    clearPhase();
                    break;
                // '*', '4' and '7' queue slot 5 with extra 23, 21 or 22 (5893, 5381, 5637) when
                // slot 10, 4 or 7 exists. They then block '5' until the entry is undone or the
                // phase ends.
                case '*':
                    if (slots[10] != null) {
                        slots[5].kind = -1;
                        pushSpawn(5893);
                        clearPhase();
                        blocked = true;
                        return;
                    }
                    break;
                case '4':
                    if (slots[4] != null) {
                        slots[5].kind = -1;
                        pushSpawn(5381);
                        clearPhase();
                        blocked = true;
                        return;
                    }
                    break;
                case '7':
                    if (slots[7] != null) {
                        slots[5].kind = -1;
                        pushSpawn(5637);
                        clearPhase();
                        blocked = true;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (keyType != SoftKeys.softKeyRight && mapped != SoftKeys.softKeyRight) {
            // Keys 1-4 and 6-9 queue the slot of that number, '*' slot 10 and '#' slot 11. '0'
            // undoes the newest entry, and '5' opens the back-room chooser with its panel target
            // at 600 unless blocked.
            switch (mapped) {
                case '#':
                    pushSpawn(11);
                    break;
                case '*':
                    pushSpawn(10);
                    return;
                case '0':
                    popRing();
                    return;
                case '1':
                    pushSpawn(1);
                    return;
                case '2':
                    pushSpawn(2);
                    return;
                case '3':
                    pushSpawn(3);
                    return;
                case '4':
                    pushSpawn(4);
                    return;
                case '5':
                    if (blocked) {
                        return;
                    }
                    setPhase(3, 600);
                    return;
                case '6':
                    pushSpawn(6);
                    return;
                case '7':
                    pushSpawn(7);
                    return;
                case '8':
                    pushSpawn(8);
                    return;
                case '9':
                    pushSpawn(9);
                    return;
                default:
                    break;
            }
            return;
        }
        // Right soft key during play: mode 3 uses gameMenuB and the others gameMenuA, opened on
        // its first item as phase 1.
        MenuItem.clearStack();
        MenuItem.show(mode == 3 ? BaristaCanvas.gameMenuB : BaristaCanvas.gameMenuA);
        MenuItem.current.selectIndex(0);
        setPhase(1, 600);
    }

    /**
     * Taps within lineHeight of y 400 (except the rightmost three line-heights) and taps left of x
     * 0 act as '0', undo. Other taps test the icon boxes in index order and send the first hit's
     * key with touchActive set. Box edges are exclusive: (80, 180) hits box 1, which spans x
     * 70..110 and y 125..205, and queues slot 1.
     */
    public static void handlePointer(int px, int py) {
        if ((py > 400 - BaristaCanvas.lineHeight && px < BaristaCanvas.viewWidth - BaristaCanvas.lineHeight * 3) || px < 0) {
            handleKey('0', '0');
            return;
        }
        touchX = px;
        touchY = py;
        for (int k = 1; k < iconX.length; k++) {
            int iw = iconW[k];
            int ih = iconH[k];
            int iLeft = iconX[k] + iconDX[k] - iw / 2;
            int iTop = iconY[k] + iconDY[k] - ih / 2;
            if (px > iLeft && px < iLeft + iw && py > iTop && py < iTop + ih) {
                touchActive = true;
                handleKey(iconKeys[k], 0);
                touchActive = false;
                return;
            }
        }
    }

    /**
     * Resumes a saved run: argument 0 reads the mode 0 slot, 1 the mode 1 slot and 3 the mode 3
     * slot, and the argument also becomes the mode. After startLevel it restores the upgrades and
     * replays startDay savedDay - 1 times, recreating each day's unlocked slots with the saved
     * timings. It then restores money and clock and sets day to savedDay, so the final startDay
     * moves on to the next day.
     */
    private static void restoreSlot(int slot) {
        loadDepth = 0;
        switch (slot) {
            case 0:
                startLevel(slot, savedLevel3);
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedUpgrades3[i];
                }
                // Each replayed startDay also opens its day message again in modes 0 and 1.
                for (int k = 1; k < savedDay3; k++) {
                    startDay();
                }
                moneyBox[0] = savedMoney3;
                dayEarnings[0] = savedEarnings3;
                elapsedTicks = savedElapsed3;
                day = savedDay3;
                girlBarista = savedGirl3;
                break;
            case 1:
                startLevel(slot, savedLevel);
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedUpgrades[i];
                }
                for (int k = 1; k < savedDay; k++) {
                    startDay();
                }
                moneyBox[0] = savedMoney;
                dayEarnings[0] = savedEarnings;
                elapsedTicks = savedElapsed;
                day = savedDay;
                girlBarista = savedGirl;
                break;
            case 3:
                startLevel(slot, savedLevel2);
                for (int i = 0; i < 4; i++) {
                    upgradeLevels[i] = savedUpgrades2[i];
                }
                for (int k = 1; k < savedDay2; k++) {
                    startDay();
                }
                moneyBox[0] = savedMoney2;
                dayEarnings[0] = savedEarnings2;
                elapsedTicks = savedElapsed2;
                day = savedDay2;
                girlBarista = savedGirl2;
                break;
            default:
                break;
        }
        startDay();
        // A mode 1 run past day 1 rebuilds the upgrade menu, passes command 4 to Main.state and
        // opens phase 1 with its panel target at 600.
        if (slot == 1 && day >= 2) {
            MenuItem.active = false;
            clearPhase();
            buildUpgradeMenu();
            MenuItem.clearStack();
            Main.state.handleAction(4, -1);
            setPhase(1, 600);
        }
    }

    /**
     * Copies the current run into the slot of its mode (0 third, 1 first, 3 second). It then
     * writes the records and rebuilds the main menu so the continue entry appears. The mode 0
     * branch allocates a new upgrades array; the others overwrite theirs in place.
     */
    private static void saveProgress() {
        switch (mode) {
            case 0:
                hasThirdSave = true;
                savedLevel3 = levelIndex;
                savedUpgrades3 = new int[4];
                for (int i = 0; i < 4; i++) {
                    savedUpgrades3[i] = upgradeLevels[i];
                }
                savedElapsed3 = elapsedTicks;
                savedDay3 = day;
                savedMoney3 = moneyBox[0];
                savedEarnings3 = dayEarnings[0];
                savedGirl3 = girlBarista;
                break;
            case 1:
                hasSave = true;
                savedLevel = levelIndex;
                for (int i = 0; i < 4; i++) {
                    savedUpgrades[i] = upgradeLevels[i];
                }
                savedElapsed = elapsedTicks;
                savedDay = day;
                savedMoney = moneyBox[0];
                savedEarnings = dayEarnings[0];
                savedGirl = girlBarista;
                break;
            case 3:
                hasSecondSave = true;
                savedLevel2 = levelIndex;
                for (int i = 0; i < 4; i++) {
                    savedUpgrades2[i] = upgradeLevels[i];
                }
                savedElapsed2 = elapsedTicks;
                savedDay2 = day;
                savedMoney2 = moneyBox[0];
                savedEarnings2 = dayEarnings[0];
                savedGirl2 = girlBarista;
                break;
            default:
                break;
        }
        BaristaCanvas.saveRecords();
        buildMainMenu();
    }

    /**
     * Menu commands: 1 next day, and 2 picks upgrade arg (a message at level 3 or more, else a
     * confirm dialog with id 1000 answered through handleAnswer). 3 records, saves and passes
     * command 14 to the canvas; 4 shows the upgrade menu; 5 closes; 6 shows statistics; 7 restores
     * save slot arg; 8 restores this mode's save.
     */
    public final void handleAction(int command, int arg) {
        switch (command) {
            case 1:
                // clearPhase runs before startDay, so the end menu's panel closes as the new day
                // begins.
                clearPhase();
                startDay();
                break;
            case 2:
                upgradeIndex = arg;
                int level;
                if ((level = upgradeLevels[upgradeIndex]) >= 3) {
                    MenuItem.open(BaristaCanvas.localStrings[64], 2, -1, false, -1, null);
                    break;
                }
                MenuItem.open(BaristaCanvas.localStrings[labelIds[upgradeIndex]], 0, 1, false, 1000, Main.state);
                break;
            case 3:
                recordBest();
                saveProgress();
                Main.canvas.handleAction(14, -1);
                break;
            case 4:
                MenuItem.show(upgradeMenu);
                break;
            case 5:
                clearPhase();
                break;
            case 6:
                buildStatsMenu();
                MenuItem.show(summaryMenu);
                break;
            case 7:
                restoreSlot(arg);
                break;
            case 8:
                restoreSlot(mode);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the dialog state, then buys the upgrade chosen in handleAction when dialog 1000 is
     * answered with 0.
     */
    public final void handleAnswer(int command, int arg) {
        MenuItem.active = false;
        MenuItem.title = null;
        if (command == 1000 && arg == 0) {
            buyUpgrade(upgradeIndex);
        }
    }

    /**
     * Serializes persistent progress in one fixed order that readSave reads back field for field
     * with the same types, so any change must be made at the same position in both. Any Throwable
     * stops writing and prints a line, leaving only the part already written.
     */
    public static void writeSave(DataOutputStream stream) {
        try {
            for (int i = 0; i < achievedFlags.length; i++) {
                stream.writeBoolean(achievedFlags[i]);
            }
            stream.writeInt(bestMoney);
            stream.writeInt(bestCareerMoney);
            stream.writeInt(bestDayNumber);
            for (int i = 0; i < 3; i++) {
                stream.writeInt(stockA[i]);
                stream.writeInt(stockB[i]);
                stream.writeInt(stockC[i]);
            }
            stream.writeInt(totalServed);
            stream.writeInt(totalLost);
            stream.writeInt(totalRounds);
            stream.writeInt(totalBreaks);
            stream.writeInt(totalTips);
            stream.writeLong(playTimeMs);
            stream.writeBoolean(hasSave);
            stream.writeInt(savedLevel);
            // Arrays are written length-prefixed through writeInts, with -1 for null.
            writeInts(stream, savedUpgrades);
            stream.writeInt(savedElapsed);
            stream.writeInt(savedDay);
            stream.writeInt(savedMoney);
            stream.writeInt(savedEarnings);
            stream.writeBoolean(savedGirl);
            stream.writeBoolean(hasSecondSave);
            stream.writeInt(savedLevel2);
            writeInts(stream, savedUpgrades2);
            stream.writeInt(savedElapsed2);
            stream.writeInt(savedDay2);
            stream.writeInt(savedMoney2);
            stream.writeInt(savedEarnings2);
            stream.writeBoolean(savedGirl2);
            writeMatrix(stream, savedMatrix);
            stream.writeInt(cdA);
            stream.writeInt(cdB);
            stream.writeInt(cdC);
            writeInts(stream, slotsA);
            writeInts(stream, slotsB);
            stream.writeInt(statC1);
            stream.writeInt(statC2);
            stream.writeInt(statC3);
            stream.writeInt(statC4);
            stream.writeInt(statC5);
            stream.writeInt(statC6);
            stream.writeInt(statC7);
            stream.writeInt(statC8);
            stream.writeInt(statC9);
            stream.writeInt(statC10);
            writeMatrix(stream, savedQueues);
            stream.writeBoolean(storedFlag);
            stream.writeInt(storedCount);
            stream.writeBoolean(hasThirdSave);
            stream.writeInt(savedLevel3);
            writeInts(stream, savedUpgrades3);
            stream.writeInt(savedElapsed3);
            stream.writeInt(savedDay3);
            stream.writeInt(savedMoney3);
            stream.writeInt(savedEarnings3);
            stream.writeBoolean(savedGirl3);
            writeBooleans(stream, savedFlags);
        } catch (Throwable ex) {
            System.out.println("AZA bug in save");
        }
    }

    /**
     * A non-null array is written as its int length followed by one boolean per entry.
     */
    private static void writeBooleans(DataOutputStream stream, boolean[] flags) throws Throwable {
        if (flags == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeInt(flags.length);
            for (int i = 0; i < flags.length; i++) {
                stream.writeBoolean(flags[i]);
            }
        }
    }

    /**
     * Writes the row count (-1 for null) and then each row through writeInts, so rows may differ
     * in length or be null.
     */
    private static void writeMatrix(DataOutputStream stream, int[][] matrix) throws Throwable {
        if (matrix == null) {
            stream.writeInt(-1);
        } else {
            stream.writeInt(matrix.length);
            for (int i = 0; i < matrix.length; i++) {
                writeInts(stream, matrix[i]);
            }
        }
    }

    /**
     * Writes the int length, or -1 for null, then the values; {3, 0} writes 2, 3, 0.
     */
    private static void writeInts(DataOutputStream stream, int[] values) throws Throwable {
        if (values == null) {
            stream.writeInt(-1);
        } else {
            stream.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                stream.writeInt(values[i]);
            }
        }
    }

    /**
     * Reverses writeMatrix: -1 gives null, otherwise count rows each read by readInts.
     */
    private static int[][] readMatrix(DataInputStream stream) throws Throwable {
        int count;
        if ((count = stream.readInt()) == -1) {
            return (int[][]) null;
        }
        int[][] matrix = new int[count][];
        for (int i = 0; i < count; i++) {
            matrix[i] = readInts(stream);
        }
        return matrix;
    }

    /**
     * Reads an int count, where -1 means null, then that many booleans. A negative count other
     * than -1 makes the allocation throw NegativeArraySizeException.
     */
    private static boolean[] readBooleans(DataInputStream stream) throws Throwable {
        int count;
        if ((count = stream.readInt()) == -1) {
            return null;
        }
        boolean[] flags = new boolean[count];
        for (int i = 0; i < count; i++) {
            flags[i] = stream.readBoolean();
        }
        return flags;
    }

    /**
     * Reverses writeInts. The returned array replaces the caller's field, so a stored -1 leaves
     * that field null.
     */
    private static int[] readInts(DataInputStream stream) throws Throwable {
        int count;
        if ((count = stream.readInt()) == -1) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    /**
     * Restores the fields in writeSave's order. It catches every Throwable and prints a line, so
     * if a record is short or damaged, the fields read before the failure keep their new values
     * and the rest keep what they had.
     */
    public static void readSave(DataInputStream stream) throws Throwable {
        try {
            for (int i = 0; i < achievedFlags.length; i++) {
                achievedFlags[i] = stream.readBoolean();
            }
            bestMoney = stream.readInt();
            bestCareerMoney = stream.readInt();
            bestDayNumber = stream.readInt();
            for (int i = 0; i < 3; i++) {
                stockA[i] = stream.readInt();
                stockB[i] = stream.readInt();
                stockC[i] = stream.readInt();
            }
            totalServed = stream.readInt();
            totalLost = stream.readInt();
            totalRounds = stream.readInt();
            totalBreaks = stream.readInt();
            totalTips = stream.readInt();
            playTimeMs = stream.readLong();
            hasSave = stream.readBoolean();
            savedLevel = stream.readInt();
            savedUpgrades = readInts(stream);
            savedElapsed = stream.readInt();
            savedDay = stream.readInt();
            savedMoney = stream.readInt();
            savedEarnings = stream.readInt();
            savedGirl = stream.readBoolean();
            hasSecondSave = stream.readBoolean();
            savedLevel2 = stream.readInt();
            savedUpgrades2 = readInts(stream);
            savedElapsed2 = stream.readInt();
            savedDay2 = stream.readInt();
            savedMoney2 = stream.readInt();
            savedEarnings2 = stream.readInt();
            savedGirl2 = stream.readBoolean();
            savedMatrix = readMatrix(stream);
            cdA = stream.readInt();
            cdB = stream.readInt();
            cdC = stream.readInt();
            slotsA = readInts(stream);
            slotsB = readInts(stream);
            statC1 = stream.readInt();
            statC2 = stream.readInt();
            statC3 = stream.readInt();
            statC4 = stream.readInt();
            statC5 = stream.readInt();
            statC6 = stream.readInt();
            statC7 = stream.readInt();
            statC8 = stream.readInt();
            statC9 = stream.readInt();
            statC10 = stream.readInt();
            savedQueues = readMatrix(stream);
            storedFlag = stream.readBoolean();
            storedCount = stream.readInt();
            hasThirdSave = stream.readBoolean();
            savedLevel3 = stream.readInt();
            savedUpgrades3 = readInts(stream);
            savedElapsed3 = stream.readInt();
            savedDay3 = stream.readInt();
            savedMoney3 = stream.readInt();
            savedEarnings3 = stream.readInt();
            savedGirl3 = stream.readBoolean();
            savedFlags = readBooleans(stream);
        } catch (Throwable ex) {
            System.out.println("AZA bug in load");
        }
    }
}
