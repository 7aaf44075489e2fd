/*
 * Runs the in-race part of the game: it loads a track resource into sections, objects and rails,
 * streams that track into a ten-row ring of rows ahead of the camera, advances racers, missions
 * and combos each frame, and draws road, scenery, objects, HUD and overlay panels through a
 * fixed-point perspective projection. All state is static and shared with Game, Renderer, Racer,
 * Menu and GameScreen. Game.state selects the behaviour: enterState prepares a state once on
 * entry, update and handleKey advance it, and paint draws it. Within a frame updateTrack must run
 * before drawing, because it sets the camera rows, head row and lateral shift that drawScene and
 * drawRow consume. drawRow walks the object slot ring in the same far-to-near order in which
 * updateTrack filled it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    /**
     * Prefix of the track resource name; loadTrack appends an underscore and the level index to
     * it.
     */
    public static String trackPath = "";
    public static int level;
    /**
     * Pixel widths of the sky and hills images for the current level, read in enterState;
     * drawScene steps its tiling loops by these widths across the 176-pixel screen.
     */
    public static int skyWidth;
    public static int hillsWidth;
    /**
     * Horizontal background scroll. Each running frame lowers it by the current section curve
     * scaled by the player's speed fraction. drawScene divides it by 32 for the sky and by 24 for
     * the hills, so the hills move further per unit than the sky.
     */
    public static int backgroundScroll;
    /**
     * Per-level value that picks the sky image (loaded at 15 plus it, drawn as sprite 36 plus it)
     * and the themeTints entry that buildColorTables blends in.
     */
    public static final byte[] levelTheme;
    /**
     * Per-level hills offset: the image is loaded at 46 plus the value and drawn as sprite 39 plus
     * the value.
     */
    public static final byte[] levelHills;
    /**
     * Per-section track data filled by loadTrack: start distance, length, curve added to the
     * lateral curvature on every generator step, slope change per step with its upper and lower
     * clamps, and two decor codes per side. In each decor code the high byte selects ground decor
     * and the low byte edge decor in updateTrack.
     */
    public static int[] sectionStart;
    public static int[] sectionLength;
    public static int[] sectionSlopeMax;
    public static int[] sectionSlopeMin;
    public static int[] sectionSlopeDelta;
    public static int[] sectionCurve;
    public static short[][] sectionDecor;
    public static int sectionCount;
    /**
     * Sum of all section lengths. updateTrack reduces row distances modulo this value before
     * matching objects, rails and mission starts, so the track repeats.
     */
    public static int trackLength;
    public static final int[] stageOffsets;
    /**
     * Ten-entry ring of generated track rows spaced 8192 distance units apart, with headRow the
     * farthest. Per row it holds height, absolute distance, section, lateral position, lateral
     * change to the next row, and the screen offset after the straightening done in drawRow.
     */
    public static int[] rowHeight;
    public static int[] rowDistance;
    public static int[] rowSection;
    public static int[] rowLateral;
    public static int[] rowLateralDelta;
    public static int[] rowScreenOffset;
    /**
     * Decor type per row and side (index 0 left, 1 right) chosen in updateTrack; 255 means no
     * decor, and drawRow skips it.
     */
    public static int[][] rowGroundDecor;
    public static int[][] rowEdgeDecor;
    /**
     * Up to four rail cross-sections per row: lateral position, height and index into rails. An X
     * of 321 marks an empty slot, because drawRow only draws slots whose X is at most 320.
     */
    public static int[][] rowRailX;
    public static int[][] rowRailY;
    public static int[][] rowRailIndex;
    /**
     * Mission start markers per row: bit 1 on the start row, bit 2 on the row 32768 units later,
     * bit 4 on the start row and the rows in between; rowMission holds that mission's index or -1.
     */
    public static byte[] rowFlags;
    public static byte[] rowMission;
    /**
     * Ring index of the farthest generated row; updateTrack advances it and drawScene walks
     * backward from it.
     */
    public static int headRow;
    /**
     * Generator state carried from row to row: section being generated, distance into it, current
     * slope, height, lateral curvature and accumulated lateral position.
     */
    public static int genSection;
    public static int genSectionPos;
    public static int genSlope;
    public static int genHeight;
    public static int genLateral;
    public static int genCurve;
    /**
     * Running lateral correction: updateTrack sets it for the head row from lateralSlope and the
     * head row's distance ahead, and drawRow lowers it by lateralSlope for each nearer row.
     */
    public static int lateralShift;
    /**
     * Four upgrade levels that the type-2 reward raises one step at a time, so each later entry
     * catches up with the one before it before the first rises again.
     */
    public static int[] upgrades;
    /**
     * Vertical base of every projection, 110 minus the player's ground height, so the view rises
     * and falls with the ground under the rider.
     */
    public static int horizonY;
    /**
     * Camera pitch in 8.8 fixed point. tilt follows targetTilt at 256 per frame step, and the
     * project methods add it scaled by depth minus 5096, so it has no effect at the player's
     * depth.
     */
    public static int targetTilt;
    public static int tilt;
    /**
     * Results of the last project call; callers copy them straight after each call because any
     * later call overwrites both.
     */
    public static int projX;
    public static int projY;
    /**
     * Depth at or below which drawRow clips a row's near edge toward the next row instead of
     * projecting it directly.
     */
    public static int nearClip;
    /**
     * Absolute track distance of the camera. A row at distance d is projected at depth d minus
     * cameraDistance plus 5096, so a row level with the camera sits at the player's depth of 5096.
     */
    public static int cameraDistance;
    public static int currentSection;
    /**
     * Ring indices of the rows just behind and just ahead of cameraDistance, found by updateTrack;
     * camera height, lateral position and slopes are interpolated between them.
     */
    public static int cameraRow;
    public static int nextCameraRow;
    public static int cameraLateral;
    /**
     * Lateral centre of the projection: cameraLateral plus three quarters of the player's lateral
     * position, so the view follows the rider only part of the way.
     */
    public static int viewX;
    /**
     * Per-row lateral and height change at the camera. heightSlope drives the camera tilt;
     * lateralSlope drives the straightening in drawRow.
     */
    public static int lateralSlope;
    public static int heightSlope;
    /**
     * Scenery colours and 14 graded shades of each, built by buildColorTables. Drawing code picks
     * the shade from the row's distance past cameraDistance minus 2000, so farther geometry uses
     * higher indices.
     */
    public static final int[] baseColors;
    public static final int[][] shadeTable;
    /**
     * One road colour with 24 graded shades; drawRow indexes them with a slope term plus a
     * distance term.
     */
    public static final int[] roadColors;
    public static final int[][] roadShades;
    /**
     * Obstacle models by kind: vertices as lateral, height and depth offsets, and faces grouped
     * into one or two side lists, each face three vertex indices plus a shadeTable row.
     */
    public static final int[][][] obstacleVertices;
    public static final int[][][][] obstacleFaces;
    /**
     * Scenery models by decor type. Vertex v is projected into screenPoints entry v plus 2,
     * because entries 0 and 1 hold the road edge; shapes are lists of draw commands that refer to
     * those entries.
     */
    public static final int[][][] decorVertices;
    public static final int[][][] decorShapes;
    /**
     * Scratch buffer of projected points shared by drawDecor and drawObstacle; each call
     * overwrites it.
     */
    public static final int[][] screenPoints;
    public static int racerCount;
    /**
     * Up to four racers. Slot 0 is the player and the camera follows it; racerCount says how many
     * are updated and drawn. Missions of type 9 and 10 put a target racer in slot 1 and clear it
     * again when they end.
     */
    public static Racer[] racers;
    /**
     * Sprite scale level per 1024-unit depth step, built once by buildProjectionTable. drawRow
     * looks it up with (row distance minus cameraDistance plus 2000) shifted right by 10, clamped
     * to the table.
     */
    public static int[] depthLevels;
    public static final int[] scaleThresholds;
    /**
     * Rails from loadTrack, nine ints each: [0] start position, [1] length, [2] and [3] lateral
     * position at start and end, [4] and [5] height at start and end, [6] width, [8] draw style 0,
     * 1 or 2.
     */
    public static int[][] rails;
    public static int[] racerTotals;
    public static int[] racerCounters;
    /**
     * While set, drawHud flashes a text bubble in mode 0 with no mission selected; level start and
     * restartAt clear it.
     */
    public static boolean hintVisible;
    /**
     * Sprite, half-width and height tables by object kind. Kind 0 uses the obstacle tables indexed
     * by the object's variant instead; half widths and heights feed the swept tests in
     * checkCollisions.
     */
    public static final short[] objectSprites;
    public static final int[] objectHalfWidths;
    public static final int[] objectHeights;
    /**
     * Animation tables for bouncing kind-12 objects: height offset and lateral shift per step, and
     * a transform per bounce direction, driven by fields 6 and 7 of the object.
     */
    public static final int[] bounceOffsets;
    public static final int[] bounceFrames;
    public static final int[] bounceShifts;
    public static final short[] obstacleSprites;
    public static final short[] obstacleHalfWidths;
    public static final short[] obstacleHeights;
    /**
     * Track objects, eight ints each: [0] kind, [1] variant, [2] track position, [3] lateral
     * percent, [4] mission index, [5] height offset, [6] and [7] animation state zeroed on load.
     * updateTrack only looks at objects[nextObject], so the list has to be in ascending position
     * order for later objects to appear.
     */
    public static int[][] objects;
    public static int nextObject;
    /**
     * Ring of 20 object slots for objects near the generated rows: object index, absolute
     * distance, lateral position, base height, mission index and collected flag. New slots are
     * written after decrementing slotHead, so stepping forward from slotHead visits slots from
     * farthest to nearest.
     */
    public static int[] slotObject;
    public static int[] slotDistance;
    public static int[] slotLateral;
    public static int[] slotHeight;
    public static byte[] slotMission;
    public static boolean[] slotCollected;
    public static int slotHead;
    /**
     * Shared cursor into the slot ring. checkCollisions and drawScene each reset it to slotHead
     * before walking, and drawObstacle reads the current slot's object through it, so it must not
     * move during a drawObstacle call.
     */
    public static int slotCursor;
    public static final int[] trickPoints;
    public static final int[] comboLabels;
    /**
     * Height of the digit sprite at frame 383, used by drawScore to split the digits into two
     * bands.
     */
    public static final int digitHeight;
    /**
     * The last two trick names: index 1 is the newest and index 0 the one before it.
     */
    public static String[] trickLines;
    /**
     * Points of the current combo before the multiplier; shownScore mirrors it for display and for
     * the spark effects.
     */
    public static int trickScore;
    public static int shownScore;
    /**
     * Combo multiplier in tenths: 10 stands for 1.0 and the cap of 30 for 3.0; drawScore prints it
     * as whole and tenth digits.
     */
    public static int multiplier;
    public static int comboCount;
    public static boolean showTrick;
    /**
     * Set once a combo ends; comboTime holds the moment of ending, and updateRace hides the trick
     * text 1750 ms later.
     */
    public static boolean comboBroken;
    public static long comboTime;
    /**
     * Points banked in the current run or mission; levelScore accumulates across the whole level.
     */
    public static int runScore;
    /**
     * Per-level mission records from loadMissions: [0] type, [1] tag, which also picks the reward,
     * [2] time in seconds, [3] start position in track units, [4] goal, and [5] an extra value for
     * types that need one.
     */
    public static int[][][] missions;
    public static int[][] missionBest;
    /**
     * Best value per mission, compared in a unit that depends on the mission type, and whether
     * each mission has been completed.
     */
    public static int[] levelBest;
    /**
     * Best total score and target score per level; levelTarget is parsed from the mission file.
     */
    public static int[] levelTarget;
    /**
     * One flag per world (level / 2), set when a kind 15 to 17 object is touched outside race
     * mode.
     */
    public static byte[] secretFound;
    public static byte[] levelFlags;
    public static boolean[][] missionDone;
    /**
     * Mission on offer in the menu and mission being played; both are -1 when none.
     */
    public static int selectedMission;
    public static int activeMission;
    public static int[] missionData;
    public static int missionType;
    /**
     * Mission time left in frame steps; startLevel gives 30 per second of mission time, and
     * drawHud shows (missionTimer + 30) / 30 as seconds.
     */
    public static int missionTimer;
    public static int comboProgress;
    public static int pickupCount;
    public static int hitCount;
    public static int gatesPassed;
    public static int starCount;
    public static int photoCount;
    public static int missionGoal;
    public static int hitGoal;
    public static int gateGoal;
    public static int pickupGoal;
    public static int starGoal;
    /**
     * One bit per trick index that counts toward a combo mission (type 1).
     */
    public static int comboMask;
    public static int comboLabel;
    /**
     * Type-1 combo points including the running, unbanked combo; comboProgress holds the banked
     * value. awardScore copies saved into progress, and endCombo without an award copies progress
     * back, dropping the unbanked points.
     */
    public static int comboSaved;
    /**
     * Best free-ride score indexed [level / 2][level % 2].
     */
    public static int[][] freeRideBest;
    /**
     * Health of the type-10 target racer; each shot hit removes 100, and targetDownTimer counts
     * frames after it reaches 0.
     */
    public static int targetMaxHealth;
    public static int targetHealth;
    public static int targetDownTimer;
    /**
     * Six projectiles for the type-10 mission, eight ints each, advanced and drawn in drawHud: [0]
     * active, [1] age, [2] lateral, [3] height, [4] track distance, [5] lateral step, [6] vertical
     * step applied at half rate, [7] previous distance.
     */
    public static final int[][] shots;
    /**
     * Offset from text 339 of the failure message shown in state 104.
     */
    public static int failReason;
    public static final int[] comboMasks;
    public static final int bubbleHeight;
    /**
     * Mode of play: 0 runs levels with missions and a score meter, 1 keeps a per-level best in
     * freeRideBest, 2 adds three ranked opponents and a countdown.
     */
    public static int gameMode;
    /**
     * Countdown digit and its frame counter for state 101; see updateRace for the timing.
     */
    public static int countdown;
    public static int countdownTimer;
    /**
     * Panel sizes derived from the font line heights and centred on the 220-pixel-high screen by
     * halving the spare height.
     */
    public static final int missionGap;
    public static final int missionTextHeight;
    public static final int missionBodyHeight;
    public static final int missionFooterGap;
    public static final int missionPanelHeight;
    public static final int missionPanelTop;
    public static final int failBarHeight;
    public static final int failGap;
    public static final int failPanelHeight;
    public static final int failPanelTop;
    public static final int doneGap;
    public static final int donePanelHeight;
    public static final int donePanelTotal;
    public static final int donePanelTop;
    public static int previousBest;
    /**
     * Menu item text ids; the two-entry arrays are toggles whose second id is the other value.
     */
    public static final short[] resumeItem;
    public static final short[] soundItem;
    public static final short[] vibrationItem;
    public static final short[] quitItem;
    public static final short[] abortItem;
    public static final short[] helpItem;
    /**
     * Positions of the pause menu items as returned by Menu.addItem; -1 when an item was not
     * added.
     */
    public static int resumeIndex;
    public static int soundIndex;
    public static int vibrationIndex;
    public static int quitIndex;
    public static int abortIndex;
    public static int helpIndex;
    public static int lockedPanelHeight;
    public static int lockedPanelTop;
    public static short[][] lockedMenuItems;
    /**
     * Balance gauge sizes taken from sprite frames 393 and 394; the thin dimension is widened by
     * half for the marker.
     */
    public static final int vGaugeHeight;
    public static final int vGaugeWidth;
    public static final int hGaugeWidth;
    public static final int hGaugeHeight;
    public static final int goalRowY;
    /**
     * Slide-in offsets for HUD tabs, set by resetSlides and halved on each drawHud call until they
     * reach 0.
     */
    public static int scoreSlide;
    public static int goalSlide;
    public static int barSlide;
    public static final int rewardGap;
    public static int rewardLines;
    public static int rewardHeight;
    public static int rewardTop;
    /**
     * Equipment level raised by the type-1 reward up to 5; the help list shows it as a percentage.
     */
    public static int equipmentLevel;
    /**
     * Number of worlds unlocked beyond the first, capped at 2 in handleKey.
     */
    public static int unlockedWorlds;
    /**
     * One-entry buffers passed to Renderer.wrapText and drawWrappedText. Several states rewrite
     * them on entry, so a panel shows whatever text the last entered state prepared.
     */
    public static final short[] textIds;
    public static final byte[] textArgs;
    /**
     * Current yes/no choice in the confirm panels; true selects the left option.
     */
    public static boolean confirmYes;
    public static final int smallPanelHeight;
    public static final int smallPanelTop;
    public static int freeRideOldBest;
    /**
     * Line count of the loading tip and the y at which it is drawn, set when the loading state is
     * entered.
     */
    public static int loadingLines;
    public static int loadingTextTop;
    public static int levelScore;
    /**
     * levelScore when the mission offer opened; startLevel restores it so a retried mission does
     * not keep its earlier points.
     */
    public static int scoreBeforeMission;
    public static final int statsHeaderHeight;
    public static final int statsBodyHeight;
    public static final int statsHeight;
    public static final int statsBodyTop;
    public static final int resultPanelHeight;
    public static final int resultPanelTop;
    /**
     * Spark effect: up to three sparks, each living 24 frames; half life and spread are both 12,
     * and sparkLift raises the burst above the rider's screen point.
     */
    public static byte maxSparks;
    public static int sparkLife;
    public static int sparkHalfLife;
    public static int sparkSpread;
    public static int sparkLift;
    public static boolean[] sparkActive;
    public static int[] sparkAge;
    /**
     * Photo viewfinder geometry for the type-9 mission, rebuilt in drawHud each frame; type 10
     * reuses frameX, frameY, reticleX and reticleY for its aiming rings.
     */
    public static int viewfinderLeft;
    public static int frameX;
    public static int reticleX;
    public static int viewfinderTop;
    public static int frameY;
    public static int reticleY;
    public static int photoCooldown;
    public static boolean targetInFrame;
    /**
     * Characters that identify mission types and tags in the mission file by their position in
     * these arrays; missionParamCounts gives the number of numbers that follow each type.
     */
    public static final char[] missionCodes;
    public static final int[] missionParamCounts;
    public static final char[] missionTagCodes;
    /**
     * Why the next level is locked: 1 when the world's secret is missing, 0 when the score target
     * is not met; paint for state 118 picks its text from it.
     */
    public static int lockReason;
    public static final int[] meterColors;
    /**
     * Nine ring effects, five ints each: [0] type with 0 meaning free, [1] and [2] screen centre,
     * [3] radius, [4] colour.
     */
    public static int[][] markers;
    /**
     * Colour blended into all shades by buildColorTables, chosen through levelTheme; 0 means no
     * tint.
     */
    public static final int[] themeTints;

    static {
        int[][] emptyTable = {};
        levelTheme = new byte[]{};
        levelHills = new byte[]{2, 2, 0, 0, 1, 1};
        boolean[] levelSwitches = {true, false, false, true, false, true};
        // loadTrack reallocates the section arrays to sectionCount entries, so these sizes only
        // hold until the first track is loaded.
        sectionStart = new int[100];
        sectionLength = new int[100];
        sectionSlopeMax = new int[100];
        sectionSlopeMin = new int[100];
        sectionSlopeDelta = new int[100];
        sectionCurve = new int[100];
        sectionDecor = new short[100][2];
        stageOffsets = new int[]{0, 3, 6, 8, 10, 12};
        // Ten rows form the ring; the code wraps row indices with the literals 10 and 9, so this
        // size has to stay in step with them.
        rowHeight = new int[10];
        rowDistance = new int[10];
        rowSection = new int[10];
        rowLateral = new int[10];
        rowLateralDelta = new int[10];
        rowScreenOffset = new int[10];
        rowGroundDecor = new int[10][2];
        rowEdgeDecor = new int[10][2];
        rowRailX = new int[10][4];
        rowRailY = new int[10][4];
        rowRailIndex = new int[10][4];
        rowFlags = new byte[10];
        rowMission = new byte[10];
        upgrades = new int[4];
        baseColors = new int[]{};
        // One shade row per base colour, 14 shades each; buildColorTables fills the values.
        shadeTable = new int[baseColors.length][14];
        roadColors = new int[]{10526880};
        roadShades = new int[roadColors.length][24];
        obstacleVertices = new int[][][]{};
        obstacleFaces = new int[][][][]{(int[][][]) null,
                {},
                {},
                {},
                {},
                {},
                {},
                {new int[0][],
                {}},
                {new int[0][],
                {}},
                {new int[0][], {}},
                {new int[0][], {}}, (int[][][]) null,
                (int[][][]) null, (int[][][]) null, (int[][][]) null, (int[][][]) null, (int[][][]) null,
                (int[][][]) null};
        decorVertices = new int[][][]{};
        // depths are stored in eighths in the table
        for (int i = 0; i < decorVertices.length; i++) {
            if (decorVertices[i] != null) {
                for (int k = 0; k < decorVertices[i].length; k++) {
                    decorVertices[i][k][2] <<= 3;
                }
            }
        }
        decorShapes = new int[][][]{(int[][]) null, (int[][]) null,
                {},
                {},
                {}, (int[][]) null,
                {},
                {},
                {},
                {},
                new int[0][],
                {}, {{2, 4, 2, 3, 6}},
                {},
                {},
                {},
                {},
                {}, (int[][]) null};
        // Nineteen points are enough for two road-edge points plus up to seventeen model vertices.
        screenPoints = new int[19][2];
        racerCount = 0;
        racers = new Racer[4];
        scaleThresholds = new int[]{};
        racerTotals = new int[4];
        racerCounters = new int[4];
        objectSprites = new short[]{};
        objectHalfWidths = new int[]{};
        objectHeights = new int[]{1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        bounceOffsets = new int[]{};
        bounceFrames = new int[]{};
        bounceShifts = new int[]{};
        obstacleSprites = new short[]{};
        obstacleHalfWidths = new short[]{};
        obstacleHeights = new short[]{};
        short[] emptyShorts = {};
        slotObject = new int[20];
        slotDistance = new int[20];
        slotLateral = new int[20];
        slotHeight = new int[20];
        slotMission = new byte[20];
        slotCollected = new boolean[20];
        trickPoints = new int[]{};
        comboLabels = new int[]{};
        // Column 4 of a frame entry is used as its height and column 3 as its width throughout
        // this class.
        digitHeight = Renderer.frames[383][4];
        trickLines = new String[2];
        levelBest = new int[6];
        levelTarget = new int[6];
        secretFound = new byte[3];
        levelFlags = new byte[6];
        freeRideBest = new int[3][2];
        shots = new int[6][8];
        comboMasks = new int[]{};
        bubbleHeight = Renderer.lineHeights[0];
        missionGap = Renderer.lineHeights[1] / 2;
        missionTextHeight = Renderer.lineHeights[1] * 5 + missionGap;
        missionBodyHeight = Renderer.lineHeights[0] + missionTextHeight;
        missionFooterGap = Renderer.lineHeights[1] / 2;
        missionPanelHeight = missionBodyHeight + missionFooterGap + Renderer.lineHeights[0] + Renderer.lineHeights[1];
        // For example, with line heights 14 and 12: missionGap 6, text 66, body 80, footer gap 6,
        // panel 80 + 6 + 14 + 12 = 112, and top (220 - 112) / 2 = 54.
        missionPanelTop = (220 - missionPanelHeight) / 2;
        failBarHeight = Renderer.lineHeights[1] * 2;
        failGap = Renderer.lineHeights[1] / 2;
        failPanelHeight = Renderer.lineHeights[0] + failBarHeight + failGap + Renderer.lineHeights[0] + Renderer.lineHeights[1];
        failPanelTop = (220 - failPanelHeight) / 2;
        doneGap = Renderer.lineHeights[1] / 2;
        donePanelHeight = Renderer.lineHeights[1] * 2 + Renderer.lineHeights[0] + doneGap;
        donePanelTotal = Renderer.lineHeights[0] + donePanelHeight;
        donePanelTop = (220 - donePanelTotal) / 2;
        resumeItem = new short[]{321};
        soundItem = new short[]{47, 46};
        vibrationItem = new short[]{44, 45};
        quitItem = new short[]{322};
        abortItem = new short[]{372};
        helpItem = new short[]{128};
        lockedMenuItems = new short[][]{{323}, {322}};
        vGaugeHeight = Renderer.frames[393][4];
        // Width grows by half, so a 6-pixel gauge frame gives a 9-pixel marker.
        vGaugeWidth = Renderer.frames[393][3] + Renderer.frames[393][3] / 2;
        hGaugeWidth = Renderer.frames[394][3];
        hGaugeHeight = Renderer.frames[394][4] + Renderer.frames[394][4] / 2;
        goalRowY = Renderer.lineHeights[1] * 2;
        rewardGap = Renderer.lineHeights[1] / 2;
        textIds = new short[1];
        textArgs = new byte[1];
        smallPanelHeight = 52 + Renderer.lineHeights[0] * 2 + Renderer.lineHeights[1] * 2;
        smallPanelTop = (220 - smallPanelHeight) / 2;
        statsHeaderHeight = Math.max(Renderer.lineHeights[1], Renderer.frames[49][4] + 6);
        statsBodyHeight = Math.max(Renderer.lineHeights[1] * 4, Renderer.frames[49][4] + 6);
        statsHeight = statsHeaderHeight + statsBodyHeight;
        // Centres the four body lines inside the stats body, which is at least as tall as the
        // completion sprite plus 6.
        statsBodyTop = statsHeaderHeight + (statsBodyHeight - Renderer.lineHeights[1] * 4) / 2;
        resultPanelHeight = statsHeight + Renderer.lineHeights[0] + 26;
        resultPanelTop = (220 - resultPanelHeight) / 2;
        int[] greyTones = {13421772, 14540253, 15658734};
        maxSparks = 3;
        sparkLife = 24;
        // Sparks expand until half life and then their tips move out; both spread and half life
        // derive from the 24-frame life.
        sparkHalfLife = sparkLife / 2;
        sparkSpread = sparkLife / 2;
        sparkLift = 11;
        sparkActive = new boolean[maxSparks];
        sparkAge = new int[maxSparks];
        missionCodes = new char[]{};
        missionParamCounts = new int[]{3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3};
        missionTagCodes = new char[]{};
        meterColors = new int[]{};
        markers = new int[9][5];
        themeTints = new int[]{6711005, 0, 16750848};
    }

    /**
     * Prepares the state just entered in Game.state: loads data, fills text buffers and sets the
     * soft-key labels. Each case sets Keys.softKeysLeft and chooses rightKeys, which is written to
     * Keys.softKeysRight after the switch; the loading state sets both keys itself and returns
     * early, and unlisted states return without touching the keys.
     */
    public static void enterState() {
        byte rightKeys;
        switch (Game.state) {
            // Starting a race: loads the track, resets scores, camera, object slots and racers,
            // builds colours and generates the first rows, then moves to the countdown (101) in
            // mode 2 or directly to the running state 102.
            case 100:
                {
                    Music.start((byte) 2);
                    // The track must be loaded first, because trackLength, the object list and the
                    // row generator below all read it.
                    loadTrack(level);
                    skyWidth = ((Image) Renderer.images[15 + levelTheme[level]][0]).getWidth();
                    ((Image) Renderer.images[15 + levelTheme[level]][0]).getHeight();
                    hillsWidth = ((Image) Renderer.images[46 + levelHills[level]][0]).getWidth();
                    ((Image) Renderer.images[46 + levelHills[level]][0]).getHeight();
                    // Starts at 2^30 - 1, so repeated subtraction during a run leaves the scroll
                    // large and positive.
                    backgroundScroll = 1073741823;
                    showTrick = false;
                    activeMission = -1;
                    levelScore = 0;
                    horizonY = 110;
                    targetTilt = 0;
                    tilt = 0;
                    hintVisible = false;
                    for (int i = 0; i < 4; i++) {
                        racerTotals[i] = 0;
                        racerCounters[i] = 0;
                    }
                    currentSection = 0;
                    trackLength = 0;
                    for (int i = 0; i < sectionCount; i++) {
                        trackLength += sectionLength[i];
                    }
                    // The generator starts its first row at trackLength - 8192 (see updateTrack),
                    // so this puts the camera 2000 units into the first section.
                    cameraDistance = trackLength + 2000;
                    cameraLateral = 0;
                    for (int i = 0; i < slotObject.length; i++) {
                        slotObject[i] = 0;
                    }
                    for (int i = 0; i < slotDistance.length; i++) {
                        slotDistance[i] = 0;
                    }
                    // The slot ring restarts at its last index; the first spawned object goes one
                    // below it.
                    slotHead = 19;
                    slotDistance[slotHead] = 0;
                    nextObject = 0;
                    runScore = 0;
                    racerCount = 1;
                    if (gameMode == 2) {
                        racerCount = 4;
                    }
                    for (int i = 0; i < racerCount; i++) {
                        racers[i].reset(i);
                    }
                    clearMarkers();
                    buildColorTables();
                    // Built only once; it samples the projection at fixed depths.
                    if (depthLevels == null) {
                        buildProjectionTable();
                    }
                    // Rows must exist before the state change, because the next paint draws them.
                    updateTrack(true);
                    Game.setState(gameMode == 2 ? 101 : 102);
                    resetRound(true);
                    Game.setTickRate(30);
                    Keys.softKeysLeft = 0;
                    rightKeys = 3;
                    break;
                }
            case 101:
                countdown = 4;
                countdownTimer = 0;
                Keys.softKeysLeft = 0;
                rightKeys = 3;
                break;
            case 102:
                Keys.softKeysLeft = 0;
                rightKeys = 3;
                break;
            case 103:
                {
                    awardScore(true);
                    // The mission description id is 352 plus the mission type; wrapText breaks it
                    // at 165 pixels.
                    textIds[0] = (short) (352 + missions[level][selectedMission][0]);
                    textArgs[0] = 0;
                    confirmYes = true;
                    Renderer.wrapText(textIds, textArgs, 165, 1, -1);
                    // Remembered so that startLevel can put levelScore back to this value when the
                    // mission starts or restarts.
                    scoreBeforeMission = levelScore;
                    Keys.softKeysLeft = 1;
                    rightKeys = 0;
                    break;
                }
            case 104:
                {
                    textIds[0] = (short) (339 + failReason);
                    textArgs[0] = 0;
                    confirmYes = true;
                    Renderer.wrapText(textIds, textArgs, 165, 1, -1);
                    Keys.softKeysLeft = 1;
                    rightKeys = 0;
                    break;
                }
            case 105:
                {
                    // Kept for the success panel, which shows the best from before this run and
                    // flashes when runScore beats it.
                    previousBest = missionBest[level][activeMission];
                    // Each mission type keeps its best in its own counter: score, combo progress,
                    // pickups, hits, stars or photos.
                    switch (missionType) {
                        case 0:
                        case 6:
                        case 7:
                        case 10:
                            if (runScore > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = runScore;
                            }
                            break;
                        case 1:
                            if (comboProgress > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = comboProgress;
                            }
                            break;
                        case 2:
                        case 8:
                            if (pickupCount > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = pickupCount;
                            }
                            break;
                        case 3:
                        case 4:
                            if (hitCount > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = hitCount;
                            }
                            break;
                        case 5:
                            if (starCount > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = starCount;
                            }
                            break;
                        case 9:
                            if (photoCount > missionBest[level][activeMission]) {
                                missionBest[level][activeMission] = photoCount;
                            }
                            break;
                        default:
                            break;
                    }
                    Keys.softKeysLeft = 1;
                    rightKeys = 0;
                    break;
                }
            case 106:
                loadMenuButtons();
                Keys.softKeysLeft = 1;
                rightKeys = 2;
                break;
            case 107:
                GameScreen.setupDialog(110, 371, 0, 1, false, false);
                Keys.softKeysLeft = 1;
                rightKeys = 2;
                break;
            case 111:
                GameScreen.setupDialog(110, 370, 0, 1, false, false);
                Keys.softKeysLeft = 1;
                rightKeys = 2;
                break;
            case 112:
                // Reward text id is 366 plus the mission tag; its wrapped line count sets the
                // panel height, with one more line when the tag is 1 for the equipment name.
                textIds[0] = (short) (366 + missionData[1]);
                textArgs[0] = 0;
                rewardLines = Renderer.wrapText(textIds, textArgs, 165, 1, -1);
                rewardHeight = Renderer.lineHeights[0] + rewardGap + rewardLines * Renderer.lineHeights[1];
                if (missionData[1] == 1) {
                    rewardHeight += Renderer.lineHeights[1];
                }
                rewardTop = (220 - rewardHeight) / 2;
                switch (missionData[1]) {
                    case 0:
                        GameScreen.rewardLevel++;
                        if (GameScreen.rewardLevel > GameScreen.rewardLevelMax) {
                            GameScreen.rewardLevel = GameScreen.rewardLevelMax;
                        }
                        break;
                    case 1:
                        if (equipmentLevel < 5) {
                            equipmentLevel++;
                        }
                        break;
                    case 2:
                        {
                            int i;
                            // Raises the first upgrade that is lower than the one before it. For
                            // example [2, 2, 1, 1] becomes [2, 2, 2, 1], then [2, 2, 2, 2]; with
                            // none lower, upgrades[0] rises to at most 3, giving [3, 2, 2, 2].
                            for (i = 1; i < 4; i++) {
                                if (upgrades[i] < upgrades[i - 1]) {
                                    upgrades[i]++;
                                    break;
                                }
                            }
                            if (i == 4 && upgrades[0] < 3) {
                                upgrades[0]++;
                            }
                            break;
                        }
                    default:
                        break;
                }
                Keys.softKeysLeft = 1;
                rightKeys = 0;
                break;
            case 113:
                GameScreen.setupList(22, 37, 132, 146, 0, 1);
                GameScreen.initList();
                Keys.softKeysLeft = 0;
                rightKeys = 2;
                break;
            case 115:
                // levelBest is updated before the result panel, so drawStats detects a new best
                // when levelBest equals levelScore.
                if (levelScore > levelBest[level]) {
                    levelBest[level] = levelScore;
                }
                Music.refresh(0);
                Music.refresh(1);
                SoundPlayer.stopAll();
                SoundPlayer.play((byte) 1, false, 0);
                Keys.softKeysLeft = 1;
                rightKeys = 0;
                break;
            case 116:
                // Keeps the old best for the panel; for level 3 the slot is [1][1].
                freeRideOldBest = freeRideBest[level / 2][level % 2];
                if (runScore > freeRideBest[level / 2][level % 2]) {
                    freeRideBest[level / 2][level % 2] = runScore;
                }
                Music.refresh(0);
                Music.refresh(1);
                SoundPlayer.stopAll();
                SoundPlayer.play((byte) 1, false, 0);
                Keys.softKeysLeft = 1;
                rightKeys = 0;
                break;
            case 117:
                {
                    Keys.softKeysLeft = 0;
                    Keys.softKeysRight = 0;
                    // A first batch of images and palettes is processed immediately; the queue is
                    // then reset and refilled with these plus the level's content, which is
                    // processed at the end while paint shows loadedCount over totalCount.
                    Renderer.resetLoads();
                    Renderer.loadImage(4);
                    Renderer.loadImage(5);
                    Renderer.loadImage(6);
                    Renderer.loadImage(7);
                    Renderer.loadPalette(4, new byte[]{});
                    Renderer.loadPalette(5, new byte[]{});
                    Renderer.processLoads();
                    Renderer.resetLoads();
                    Renderer.loadImage(4);
                    Renderer.loadImage(5);
                    Renderer.loadImage(6);
                    Renderer.loadImage(7);
                    Renderer.loadPalette(4, new byte[]{});
                    Renderer.loadPalette(5, new byte[]{});
                    Renderer.loadImage(15 + levelTheme[level]);
                    Renderer.loadImage(46 + levelHills[level]);
                    // The player racer is recreated with the chosen rider; its sprite flags are
                    // set to 1 while opponents get 0.
                    racers[0] = null;
                    racers[0] = new Racer();
                    racers[0].character = GameScreen.riderIndex;
                    Renderer.spriteFlags[Racer.spriteBase[racers[0].character]] = 1;
                    Renderer.spriteFlags[Racer.spriteBase[racers[0].character] + 1] = 1;
                    Renderer.loadImage(Racer.spriteBase[racers[0].character]);
                    Renderer.loadImage(Racer.spriteBase[racers[0].character] + 1);
                    Renderer.loadImage(Racer.spriteBase[racers[0].character] + 2);
                    if (gameMode == 2) {
                        for (int i = 1; i < 4; i++) {
                            racers[i] = null;
                            racers[i] = new Racer();
                            // Opponents take the other three riders in turn: with riderIndex 2
                            // they are riders 3, 0 and 1.
                            racers[i].character = (GameScreen.riderIndex + i) % 4;
                            Renderer.spriteFlags[Racer.spriteBase[racers[i].character]] = 0;
                            Renderer.spriteFlags[Racer.spriteBase[racers[i].character] + 1] = 0;
                            Renderer.loadImage(Racer.spriteBase[racers[i].character]);
                            Renderer.loadImage(Racer.spriteBase[racers[i].character] + 1);
                        }
                    }
                    Renderer.loadImage(39);
                    Renderer.loadImage(40);
                    Renderer.loadImage(49);
                    Renderer.loadImage(37);
                    Renderer.loadImage(20);
                    Renderer.loadImage(38);
                    // Loads the extra images that only some mission types on this level need;
                    // other types load nothing here.
                    for (int i = 0; i < missions[level].length; i++) {
                        int image;
                        if (missions[level][i][0] == 8) {
                            image = 44;
                        } else if (missions[level][i][0] == 5) {
                            image = 35;
                        } else if (missions[level][i][0] == 7) {
                            Renderer.loadImage(42);
                            image = 43;
                        } else {
                            if (missions[level][i][0] != 2) {
                                continue;
                            }
                            image = 41;
                        }
                        Renderer.loadImage(image);
                    }
                    if (level % 2 == 1) {
                        Renderer.loadImage(54 + level / 2);
                    }
                    Renderer.loadImage(8);
                    Renderer.loadPalette(8, new byte[]{});
                    // The palette byte is 2 plus nameCharPos plus four times the rider index, for
                    // example 2 + 2 + 4 = 8 for rider 1 at position 2.
                    if (GameScreen.nameCharPos > 0) {
                        Renderer.loadPalette(Racer.spriteBase[GameScreen.riderIndex],
                                new byte[]{(byte) (2 + GameScreen.nameCharPos + (GameScreen.riderIndex << 2))});
                        Renderer.loadPalette(Racer.spriteBase[GameScreen.riderIndex] + 1,
                                new byte[]{(byte) (2 + GameScreen.nameCharPos + (GameScreen.riderIndex << 2))});
                        Renderer.loadPalette(Racer.spriteBase[GameScreen.riderIndex] + 2,
                                new byte[]{(byte) (2 + GameScreen.nameCharPos + (GameScreen.riderIndex << 2))});
                    }
                    // Picks one of five loading tips, text ids 108 to 112.
                    int tip = Keys.randomIndex(5);
                    textIds[0] = (short) (108 + tip);
                    loadingLines = Renderer.wrapText(textIds, textArgs, 165, 1, -1);
                    int logoHeight = Renderer.images[7][0] == null ? 0 : ((Image) Renderer.images[7][0]).getHeight();
                    // Centres the tip between the logo bottom (13 plus its height) and y 207. With
                    // a 40-pixel logo, a 14-pixel title line and two 12-pixel lines: (207 - 40 -
                    // 13 - 14 - 24) / 2 = 58, so the text starts at 111.
                    loadingTextTop = 13 + logoHeight
                            + (207 - logoHeight - 13 - Renderer.lineHeights[0] - loadingLines * Renderer.lineHeights[1]) / 2;
                    Game.loadingActive = false;
                    Renderer.processLoads();
                    return;
                }
            case 118:
                // Builds the two-item menu first, because the panel height depends on
                // Menu.itemCount.
                Menu.setupText(lockedMenuItems, 88, 100, 0, Renderer.lineHeights[0], 0, -1, 17, 1, 1, 0);
                lockedPanelHeight = Menu.itemCount * Renderer.lineHeights[1] + 26 + (13 + Renderer.lineHeights[0]);
                lockedPanelTop = (220 - lockedPanelHeight) / 2;
                Menu.top = (short) (lockedPanelTop + 13 + Renderer.lineHeights[0] + 13);
                SoundPlayer.stopAll();
                SoundPlayer.play((byte) 2, false, 0);
                Keys.softKeysLeft = 1;
                rightKeys = 0;
                break;
            case 120:
                SoundPlayer.stopAll();
                SoundPlayer.play((byte) 1, false, 0);
                Keys.softKeysLeft = 1;
                rightKeys = 0;
                break;
            default:
                return;
        }
        Keys.softKeysRight = rightKeys;
    }

    /**
     * Advances the current state by one frame. Most states still call updateRace, which keeps the
     * track and camera current behind overlay panels. Afterwards the player's screen position is
     * projected at the fixed player depth of 5096.
     */
    public static void update() {
        switch (Game.state) {
            case 103:
                updateRace();
                // A mission already done asks yes or no first; otherwise a confirm key starts it
                // at once.
                if (missionDone[level][selectedMission]) {
                    if (Keys.isPressed((byte) 2, true) || Keys.isPressed((byte) 3, true)) {
                        confirmYes = !confirmYes;
                    } else if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                        if (confirmYes) {
                            // startLevel is called while the state is still 103, so it skips
                            // restartAt and the rider carries on from where it is.
                            startLevel(selectedMission, false);
                        } else {
                            selectedMission = -1;
                            activeMission = -1;
                        }
                        Game.setState(102);
                    }
                } else if (Keys.isPressed((byte) 4, false) || Keys.isPressed((byte) 5, true)) {
                    startLevel(selectedMission, false);
                    Game.setState(102);
                }
                break;
            case 104:
                updateRace();
                if (Keys.isPressed((byte) 2, true) || Keys.isPressed((byte) 3, true)) {
                    confirmYes = !confirmYes;
                } else if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                    if (confirmYes) {
                        // startLevel restarts the rows at the mission start; the player's row
                        // indices and heights are then copied from the camera rows so the rider
                        // lands on the ground with no vertical motion.
                        startLevel(activeMission, false);
                        racers[0].nextSegment = nextCameraRow;
                        racers[0].segment = cameraRow;
                        racers[0].groundHeight = racers[0].prevHeight = rowHeight[racers[0].segment];
                        racers[0].height = racers[0].prevHeight = racers[0].groundHeight;
                        Game.setState(102);
                    } else {
                        activeMission = -1;
                        Game.setState(102);
                    }
                }
                break;
            case 105:
                try {
                    updateRace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                        // The first completion of a mission whose tag is not 3 goes to the reward
                        // state 112; repeats and tag 3 go straight back to riding.
                        if (!missionDone[level][activeMission] && missionData[1] != 3) {
                            Game.setState(112);
                            missionDone[level][activeMission] = true;
                            activeMission = -1;
                        } else {
                            missionDone[level][activeMission] = true;
                            activeMission = -1;
                            Game.setState(102);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 112:
                updateRace();
                if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                    activeMission = -1;
                    Game.setState(102);
                }
                break;
            case 114:
                updateRace();
                // In the run-out after the track end, each frame step cuts speeds to three
                // quarters: a speed of 400 becomes 300, then 225, and so on.
                if (racers[0].state == 6) {
                    racers[0].updateLanding();
                    for (int i = 0; i < Game.frameSteps; i++) {
                        racers[0].lateralSpeed = racers[0].lateralSpeed * 3 / 4;
                        racers[0].speed = racers[0].speed * 3 / 4;
                    }
                    if (racers[0].settled) {
                        racers[0].state = 0;
                    }
                }
                if (racers[0].state == 10) {
                    racers[0].state = 0;
                }
                break;
            case 116:
                updateRace();
                if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                    GameScreen.nextMenu = 6;
                    Game.setState(99);
                }
                break;
            case 117:
                // Waits for the confirm key and for every queued load to have finished.
                if (Keys.isPressed((byte) 4, true) && Renderer.loadedCount == Renderer.totalCount) {
                    Game.setState(100);
                    SoundPlayer.stopAll();
                }
                break;
            case 119:
                updateRace();
                if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                    GameScreen.nextMenu = 7;
                    Game.setState(99);
                }
                break;
            case 120:
                updateRace();
                if (Keys.isPressed((byte) 4, true) || Keys.isPressed((byte) 5, true)) {
                    Game.setState(102);
                }
                break;
            default:
                updateRace();
                break;
        }
        // The player is always projected at depth 5096, lifted by its height and lowered by
        // cameraLift.
        project(cameraLateral + racers[0].lateralPos, horizonY + racers[0].height - racers[0].cameraLift, 5096);
        racers[0].screenX = projX;
        racers[0].screenY = projY;
        // While airborne or in states 7 and 8, the ground point is projected separately; otherwise
        // groundScreenY equals the rider's own screen y.
        if (racers[0].airborne || racers[0].state == 7 || racers[0].state == 8) {
            projectY(horizonY + racers[0].groundHeight - racers[0].cameraLift, 5096);
        }
        racers[0].groundScreenY = projY;
    }

    /**
     * Runs game logic for one frame. Only states 101, 102 and 114 advance racers, missions and the
     * camera tilt; in every state the track rows and viewX are still refreshed.
     */
    private static void updateRace() {
        boolean paused = Game.state != 102 && Game.state != 114 && Game.state != 101;
        if (!paused) {
            if (Keys.isPressed((byte) 6, false)) {
                Game.setState(106);
            }
            // Rank counts how many racers are ahead: starting at 3, each racer with a smaller
            // distance lowers it. With distances 500, 300, 800 and 100, racer 0 gets rank 1 and
            // racer 2 gets rank 0.
            if (gameMode == 2) {
                int[] distances = new int[4];
                for (int i = 0; i < racers.length; i++) {
                    distances[i] = racers[i].distance;
                }
                for (int i = 0; i < racers.length; i++) {
                    int rank = racers.length - 1;
                    for (int k = 0; k < racers.length; k++) {
                        if (racers[i].distance > distances[k]) {
                            rank--;
                        }
                    }
                    racers[i].rank = rank;
                }
            }
            if (activeMission != -1) {
                // The timer counts down in frame steps; at zero the mission type decides between
                // success (105) and failure (104) with a failReason text.
                missionTimer -= Game.frameSteps;
                if (missionTimer <= 0) {
                    missionTimer = 0;
                    switch (missionType) {
                        case 0:
                        case 6:
                        case 7:
                            if (runScore >= missionGoal) {
                                Game.setState(105);
                                break;
                            }
                            Game.setState(104);
                            failReason = 1;
                            break;
                        case 1:
                            if (comboProgress < missionGoal) {
                                Game.setState(104);
                                failReason = 4;
                                break;
                            }
                            Game.setState(105);
                            break;
                        case 2:
                        case 8:
                            if (pickupCount >= pickupGoal) {
                                Game.setState(105);
                                break;
                            }
                            Game.setState(104);
                            failReason = 2;
                            break;
                        // A type-3 mission only succeeds through checkCollisions before time runs
                        // out, so running out of time always fails it.
                        case 3:
                            failReason = 0;
                            Game.setState(104);
                            break;
                        case 4:
                            if (hitCount >= hitGoal) {
                                Game.setState(105);
                                break;
                            }
                            Game.setState(104);
                            failReason = 0;
                            break;
                        case 5:
                            if (starCount >= starGoal) {
                                Game.setState(105);
                                break;
                            }
                            Game.setState(104);
                            failReason = 2;
                            break;
                        case 9:
                            // Types 9 and 10 drop the target racer in slot 1 on either outcome.
                            if (photoCount >= missionGoal) {
                                Game.setState(105);
                                racerCount = 1;
                                racers[1] = null;
                                break;
                            }
                            Game.setState(104);
                            failReason = 1;
                            racerCount = 1;
                            racers[1] = null;
                            break;
                        case 10:
                            if (targetHealth <= 0) {
                                Game.setState(105);
                                racerCount = 1;
                                racers[1] = null;
                                break;
                            }
                            Game.setState(104);
                            failReason = 1;
                            racerCount = 1;
                            racers[1] = null;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (Game.state == 102) {
                // Reaching the last section ends the run and switches to the run-out state 114.
                if (currentSection >= sectionCount - 1) {
                    Game.setState(114);
                }
            } else if (Game.state == 101) {
                // countdownTimer gains one per frame step; every time it passes 30 the digit
                // drops. From 4 it shows 3, 2, 1 and 0, and the step that takes 0 to -1 starts the
                // race.
                for (int i = 0; i < Game.frameSteps; i++) {
                    countdownTimer++;
                }
                if (countdownTimer > 30) {
                    countdownTimer = 0;
                    if (countdown-- == 0) {
                        Game.setState(102);
                    }
                }
            } else if (Game.state == 114 && racers[0].speed == 0) {
                if (gameMode == 0) {
                    Game.setState(115);
                } else if (gameMode == 1) {
                    Game.setState(116);
                } else if (gameMode == 2) {
                    Game.setState(119);
                }
            }
            for (int i = 0; i < racerCount; i++) {
                racers[i].update();
            }
        }
        // Runs in every state so the rows stay valid for drawing and for the row lookups in
        // update.
        updateTrack(false);
        if (!paused) {
            horizonY = 110 - racers[0].groundHeight;
            // The target tilt follows the slope under the camera: a heightSlope of 80 gives -(80 /
            // 2 / 4) << 8 = -2560, which tilt reaches in 10 frame steps of 256.
            targetTilt = -(heightSlope / 2 / 4) << 8;
            if (tilt < targetTilt) {
                tilt += 256 * Game.frameSteps;
                if (tilt > targetTilt) {
                    tilt = targetTilt;
                }
            } else if (tilt > targetTilt) {
                tilt -= 256 * Game.frameSteps;
                if (tilt < targetTilt) {
                    tilt = targetTilt;
                }
            }
            if (comboBroken && System.currentTimeMillis() - comboTime > 1750L) {
                showTrick = false;
            }
            for (int i = 0; i < racerCount; i++) {
                racers[i].move();
            }
            if (racers[0].state < 12) {
                // The background moves with the section curve in proportion to speed, 16 units per
                // frame step per unit of curve at full speed.
                backgroundScroll -= (sectionCurve[currentSection] << 4) * Game.frameSteps * racers[0].speed / racers[0].maxSpeed;
            }
        }
        viewX = cameraLateral + racers[0].lateralPos - racers[0].lateralPos / 4;
    }

    /**
     * Tests the racer against objects whose slot distance lies between its previous and current
     * distance, using the lateral and vertical ranges swept in this frame. Hits launch, crash,
     * count mission pickups and gates, or reveal the world's secret. The walk starts at slotHead
     * (farthest) and moves toward nearer slots, ending at the first slot below prevDistance, so it
     * relies on the ring holding such a slot.
     */
    public static void checkCollisions(Racer racer) {
        slotCursor = slotHead;
        while (slotDistance[slotCursor] >= racer.prevDistance) {
            if (slotDistance[slotCursor] <= racer.distance) {
                int type = objects[slotObject[slotCursor]][0];
                // Gate objects of kinds 9 and 10 count only during a mission; a gate is passed by
                // being in state 11 for kind 9, airborne for kind 10, or below the slot's base
                // height, and only once per slot.
                if ((type == 9 || type == 10) && activeMission != -1) {
                    if ((type == 9 && racer.state == 11 || type == 10 && racer.airborne
                            || racer.height < slotHeight[slotCursor]) && !slotCollected[slotCursor]) {
                        slotCollected[slotCursor] = true;
                        hitCount++;
                        if (SoundPlayer.players[4] != null) {
                            SoundPlayer.stopAll();
                        }
                        SoundPlayer.play((byte) 9, false, 0);
                    } else {
                        Keys.vibrate();
                    }
                    // Every gate reached counts, passed or not; after gateGoal gates the mission
                    // succeeds only if enough of them were passed.
                    gatesPassed++;
                    if (gatesPassed >= gateGoal) {
                        if (hitCount < hitGoal) {
                            Game.setState(104);
                            failReason = 5;
                        } else {
                            Game.setState(105);
                        }
                    }
                }
                // Kind 0 takes its half width from the obstacle table by variant; other kinds use
                // the per-kind table.
                int halfWidth = type == 0 ? (int) obstacleHalfWidths[objects[slotObject[slotCursor]][1]]
                        : objectHalfWidths[objects[slotObject[slotCursor]][0]];
                int lateral = slotLateral[slotCursor];
                int left;
                int right;
                // The racer's lateral path this frame is the span between its previous and current
                // positions. For an object at 100 with half width 30 and a racer moving from 50 to
                // 80, 130 > 50 and 70 < 80, so they overlap.
                if (racer.lateralPos < racer.prevLateralPos) {
                    left = racer.lateralPos;
                    right = racer.prevLateralPos;
                } else {
                    left = racer.prevLateralPos;
                    right = racer.lateralPos;
                }
                if (lateral + halfWidth > left && lateral - halfWidth < right) {
                    int objectHeight = type == 0 ? (int) obstacleHeights[objects[slotObject[slotCursor]][1]]
                            : objectHeights[objects[slotObject[slotCursor]][0]];
                    int base = slotHeight[slotCursor];
                    int low;
                    int high;
                    // The vertical span is built the same way from the previous and current
                    // heights.
                    if (racer.height < racer.prevHeight) {
                        low = racer.height;
                        high = racer.prevHeight;
                    } else {
                        low = racer.prevHeight;
                        high = racer.height;
                    }
                    if (base + racer.height >= low && base - objectHeight <= high) {
                        if (type == 0) {
                            // Variant 0 of kind 0 throws an airborne racer back up unless it is in
                            // state 5; every other obstacle contact ends the combo without banking
                            // and crashes the racer.
                            if (objects[slotObject[slotCursor]][1] == 0 && racer.airborne && racer.state != 5) {
                                racer.verticalSpeed = -4266 * racer.speed / racer.maxSpeed;
                                racer.state = 1;
                                racer.launched = true;
                                racer.spinning = true;
                                racer.airborne = true;
                                racer.setAnimation(0, 0);
                                SoundPlayer.play((byte) 4, false, 0);
                            } else {
                                endCombo(racer.isPlayer, false);
                                racer.crash();
                            }
                        } else if (type <= 6) {
                            // Launch objects bank the running combo unless it has already ended or
                            // the racer is in state 10.
                            if (!comboBroken && racer.state != 10) {
                                endCombo(racer.isPlayer, true);
                                resetRound(racer.isPlayer);
                            }
                            // Kinds 4 to 6 launch at -5973 and kinds 1 to 3 at -4266, plus any
                            // stored charge in state 11, then scaled by the speed fraction: at
                            // half speed -4266 becomes -2133.
                            racer.verticalSpeed = -5973;
                            if (type <= 3) {
                                racer.verticalSpeed = -4266;
                            }
                            if (racer.state == 11) {
                                racer.verticalSpeed -= racer.chargePower;
                                racer.chargePower = 0;
                            }
                            racer.verticalSpeed = racer.verticalSpeed * racer.speed / racer.maxSpeed;
                            racer.drawLayer = -1;
                            racer.state = 1;
                            racer.airborne = true;
                            racer.spinning = true;
                            racer.launched = true;
                            racer.setAnimation(0, 0);
                            SoundPlayer.play((byte) 4, false, 0);
                        } else if (slotMission[slotCursor] == activeMission && !slotCollected[slotCursor] && activeMission != -1) {
                            if (type == 7) {
                                slotCollected[slotCursor] = true;
                                // Adds 60 frame steps, two seconds on the HUD timer.
                                missionTimer += 60;
                                hitCount++;
                                Keys.vibrate();
                                SoundPlayer.play((byte) 7, false, 0);
                            } else if (type == 8) {
                                hitCount++;
                                slotCollected[slotCursor] = true;
                                // Reaching a kind-8 object completes the mission at once.
                                Game.setState(105);
                                Keys.vibrate();
                                SoundPlayer.play((byte) 7, false, 0);
                            } else if (type == 11 && missionType == 2) {
                                slotCollected[slotCursor] = true;
                                pickupCount++;
                                Keys.vibrate();
                                SoundPlayer.play((byte) 5, false, 0);
                                addMarker(1, racer.screenX, racer.screenY, 16720418);
                            } else if (type == 14 && missionType == 8) {
                                slotCollected[slotCursor] = true;
                                pickupCount++;
                                Keys.vibrate();
                                SoundPlayer.play((byte) 5, false, 0);
                                addMarker(1, racer.screenX, racer.screenY, 16750848);
                            } else if (type == 12 && missionType == 5) {
                                slotCollected[slotCursor] = true;
                                starCount++;
                                Keys.vibrate();
                                SoundPlayer.play((byte) 5, false, 0);
                                addMarker(1, racer.screenX, racer.screenY, 2293538);
                            } else if (type == 13) {
                                slotCollected[slotCursor] = true;
                                racer.savedState = racer.state;
                                racer.stateTimer = 0;
                                racer.state = 12;
                                Keys.vibrate();
                            }
                        }
                        // The secret counts once per world and never in race mode.
                        if (!isRaceMode() && secretFound[level / 2] == 0 && (type == 15 || type == 16 || type == 17)) {
                            secretFound[level / 2] = 1;
                            Keys.vibrate();
                            SoundPlayer.play((byte) 5, false, 0);
                            Game.setState(120);
                        }
                    }
                } else {
                    // When the racer passes the slot's distance without lateral overlap, kind 7
                    // and 8 objects of the active mission still count a hit; kind 8 also completes
                    // the mission, adding trickScore to runScore if the racer is in state 0.
                    int kind = objects[slotObject[slotCursor]][0];
                    if (slotMission[slotCursor] == activeMission && !slotCollected[slotCursor] && (kind == 7 || kind == 8)) {
                        hitCount++;
                        if (kind == 8) {
                            slotCollected[slotCursor] = true;
                            if (racer.state == 0) {
                                runScore += trickScore;
                            }
                            Game.setState(105);
                        }
                    }
                }
            }
            // Steps to the next nearer slot, wrapping at the ring size of 20.
            slotCursor++;
            if (slotCursor >= 20) {
                slotCursor = 0;
            }
        }
    }

    /**
     * Returns true when the racer's lateral path this frame overlaps any kind-0 object in the slot
     * ring, whatever its distance.
     */
    public static boolean isBlockedBy(Racer racer) {
        boolean blocked = false;
        for (int i = 0; i < slotObject.length; i++) {
            if (objects[slotObject[i]][0] == 0) {
                short halfWidth = obstacleHalfWidths[objects[slotObject[i]][1]];
                int lateral = slotLateral[i];
                int left;
                int right;
                if (racer.lateralPos < racer.prevLateralPos) {
                    left = racer.lateralPos;
                    right = racer.prevLateralPos;
                } else {
                    left = racer.prevLateralPos;
                    right = racer.lateralPos;
                }
                if (lateral + halfWidth > left && lateral - halfWidth < right) {
                    blocked = true;
                }
            }
        }
        return blocked;
    }

    /**
     * Perspective projection onto the 176 by 220 screen centred at (88, 110): screen offset =
     * world offset << 12 divided by depth. At depth 4096 a lateral offset of 320 lands 320 pixels
     * from centre; at depth 8192, 160 pixels. Tilt is added in proportion to depth minus 5096.
     */
    public static void project(int x, int y, int depth) {
        int tiltOffset = (tilt >> 8) * (depth - 5096) >> 10;
        projX = 88 + (x - viewX << 12) / depth;
        projY = 110 + (y + tiltOffset << 12) / depth;
    }

    /**
     * Horizontal part of project only; leaves projY untouched.
     */
    private static void projectX(int x, int depth) {
        projX = 88 + (x - viewX << 12) / depth;
    }

    /**
     * Vertical part of project only; leaves projX untouched.
     */
    private static void projectY(int y, int depth) {
        projY = 110 + (y + ((tilt >> 8) * (depth - 5096) >> 10) << 12) / depth;
    }

    /**
     * Variant for points behind the near clip: scaling by << 14 over depth + 8192 equals project
     * at depth (depth + 8192) / 4, so depth 0 behaves like depth 2048 and any depth above -8192
     * still divides by a positive number.
     */
    private static void projectFar(int x, int y, int depth) {
        int tiltOffset = (tilt >> 8) * (depth - 5096) >> 10;
        projX = 88 + (x - viewX << 14) / (depth + 4096 + 4096);
        projY = 110 + (y + tiltOffset << 14) / (depth + 4096 + 4096);
    }

    /**
     * Horizontal part of projectFar only.
     */
    private static void projectFarX(int x, int depth) {
        projX = 88 + (x - viewX << 14) / (depth + 4096 + 4096);
    }

    /**
     * Vertical part of projectFar; its tilt term uses depth + 4096 - 5096 rather than depth -
     * 5096.
     */
    private static void projectFarY(int y, int depth) {
        projY = 110 + (y + ((tilt >> 8) * (depth + 4096 - 5096) >> 10) << 14) / (depth + 4096 + 4096);
    }

    /**
     * Extends the row ring until the head row is far enough past the camera, spawning objects,
     * rails, decor and mission markers for each new row. It then finds the rows around
     * cameraDistance and interpolates the camera's lateral position, slopes and the player's
     * ground height. With reset set it first clears the generator so the first row sits one row
     * before the end of the last section.
     */
    private static void updateTrack(boolean reset) {
        try {
            if (reset) {
                int offset = 0;
                headRow = 0;
                genSlope = 0;
                genHeight = 0;
                genLateral = 0;
                genCurve = 0;
                // The loop runs once, leaving offset at 8192, one row length.
                for (; offset < 1000; offset += 8192) {}
                // Generation starts in the last section, one row before its end; the first step
                // rolls over into section 0, so track position 0 lands at distance trackLength.
                genSection = sectionCount - 1;
                genSectionPos = sectionLength[genSection] - offset;
                rowDistance[0] = trackLength - offset;
                rowLateral[0] = 0;
                rowHeight[0] = 0;
                rowFlags[0] = 0;
                rowMission[0] = -1;
                rowSection[0] = sectionCount - 1;
                for (int i = 0; i < rowRailX.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        rowRailX[i][k] = 321;
                    }
                }
            }
            // Rows are added until the head row is at least 54904 units beyond the camera, about
            // seven rows.
            int limit = cameraDistance - 1000 + 55904;
            while (rowDistance[headRow] < limit) {
                int next = headRow;
                if (++next >= 10) {
                    next = 0;
                }
                // Eight generator steps per row: slope changes by the section delta and is
                // clamped, height adds the slope, curvature adds the section curve, and lateral
                // position adds the curvature; only the final lateral value is stored.
                for (int step = 8; step > 0; step--) {
                    genSlope += sectionSlopeDelta[genSection];
                    if (genSlope > sectionSlopeMax[genSection]) {
                        genSlope = sectionSlopeMax[genSection];
                    }
                    if (genSlope < sectionSlopeMin[genSection]) {
                        genSlope = sectionSlopeMin[genSection];
                    }
                    genHeight += genSlope;
                    genCurve += sectionCurve[genSection];
                    genLateral += genCurve;
                    rowLateral[next] = genLateral;
                }
                // Track-relative position of the current head row, reduced modulo trackLength so
                // objects, rails and missions repeat every lap.
                int pos = rowDistance[headRow];
                while (pos >= trackLength) {
                    pos -= trackLength;
                }
                // Every object positioned exactly at the new row (pos + 8192) is put into a fresh
                // slot. Its lateral percent maps to -320..320: 75 gives 75 * 640 / 100 - 320 =
                // 160.
                while (pos + 8192 == objects[nextObject][2]) {
                    slotHead--;
                    if (slotHead < 0) {
                        slotHead = 19;
                    }
                    slotObject[slotHead] = nextObject;
                    slotCollected[slotHead] = false;
                    slotDistance[slotHead] = rowDistance[headRow] + 8192;
                    slotLateral[slotHead] = objects[nextObject][3] * 640 / 100 - 320;
                    // The slot's base height is the current head row's height minus the object's
                    // own height offset.
                    slotHeight[slotHead] = rowHeight[headRow] - objects[nextObject][5];
                    slotMission[slotHead] = (byte) objects[nextObject][4];
                    nextObject++;
                    if (nextObject >= objects.length) {
                        nextObject = 0;
                    }
                }
                // All four rail slots of the new row are emptied before active rails are added.
                for (int k = 0; k < 4; k++) {
                    rowRailX[next][k] = 321;
                    rowRailIndex[next][k] = 0;
                }
                int railSlot = 0;
                for (int r = 0; r < rails.length; r++) {
                    // A rail crosses the row when pos lies in its span; lateral and height are
                    // interpolated linearly. For start 16384, length 32768 and lateral 0 to 100,
                    // pos 32768 gives 100 * 16384 / 32768 = 50.
                    if (pos >= rails[r][0] && pos < rails[r][0] + rails[r][1]) {
                        int dx = rails[r][3] - rails[r][2];
                        int dy = rails[r][5] - rails[r][4];
                        rowRailX[next][railSlot] = rails[r][2] + dx * (pos - rails[r][0]) / rails[r][1];
                        rowRailY[next][railSlot] = genHeight + rails[r][4] + dy * (pos - rails[r][0]) / rails[r][1];
                        rowRailIndex[next][railSlot] = r;
                        railSlot++;
                    }
                }
                rowHeight[next] = genHeight;
                // The lateral change is stored on the older row, pointing to the new one; drawRow
                // and the camera use it for interpolation.
                rowLateralDelta[headRow] = rowLateral[next] - rowLateral[headRow];
                rowDistance[next] = rowDistance[headRow] + 8192;
                genSectionPos += 8192;
                // Past the section's end the generator moves to the next section, wrapping to 0,
                // and restarts its position at 0.
                if (genSectionPos >= sectionLength[genSection]) {
                    genSection++;
                    if (genSection >= sectionCount) {
                        genSection = 0;
                    }
                    genSectionPos = 0;
                }
                rowSection[next] = genSection;
                for (int side = 0; side < 2; side++) {
                    int ground;
                    // Ground decor from the high byte: 0 gives 12 on the first row after a section
                    // with other ground decor, otherwise 13 to 16 cycling every four rows
                    // (position 16384 gives 13 + 2 = 15); 3 gives 8 on every second row; 4 gives
                    // 9; anything else none.
                    switch (sectionDecor[genSection][side] >> 8) {
                        case 0:
                            if (genSectionPos == 0 && sectionDecor[rowSection[headRow]][side] >> 8 != 0) {
                                ground = 12;
                                break;
                            }
                            ground = 13 + (genSectionPos % 32768 >> 13);
                            break;
                        case 3:
                            if (genSectionPos % 16384 == 0) {
                                ground = 8;
                                break;
                            }
                            ground = 255;
                            break;
                        case 4:
                            ground = 9;
                            break;
                        default:
                            ground = 255;
                            break;
                    }
                    rowGroundDecor[next][side] = ground;
                    int edge;
                    // Edge decor from the low byte: 1 cycles 2, 3, 4 and a gap every four rows; 2
                    // gives 7 on the first row when the previous section's edge code differs and 6
                    // after; 5, 6 and 7 give 10, 11 and 17.
                    switch (sectionDecor[genSection][side] & 0xff) {
                        case 1:
                            {
                                int phase = genSectionPos % 32768 >> 13;
                                if (phase == 3) {
                                    edge = 255;
                                    break;
                                }
                                edge = 2 + phase;
                                break;
                            }
                        case 2:
                            if (genSectionPos == 0 && (sectionDecor[rowSection[headRow]][side] & 0xff) != 2) {
                                edge = 7;
                                break;
                            }
                            edge = 6;
                            break;
                        case 5:
                            edge = 10;
                            break;
                        case 6:
                            edge = 11;
                            break;
                        case 7:
                            edge = 17;
                            break;
                        default:
                            edge = 255;
                            break;
                    }
                    rowEdgeDecor[next][side] = edge;
                }
                rowFlags[next] = 0;
                rowMission[next] = -1;
                // Marks the first mission whose start zone, from its start position to 32768
                // beyond, contains the new row; later missions are not checked for that row.
                for (int m = 0; m < missions[level].length; m++) {
                    if (missions[level][m][3] > pos + 8192 || missions[level][m][3] + 32768 < pos + 8192) {
                        continue;
                    }
                    if (missions[level][m][3] == pos + 8192) {
                        rowFlags[next] |= 1;
                        rowFlags[next] |= 4;
                        rowMission[next] = (byte) m;
                    } else if (missions[level][m][3] + 32768 == pos + 8192) {
                        rowFlags[next] |= 2;
                    } else {
                        rowFlags[next] |= 4;
                        rowMission[next] = (byte) m;
                    }
                    break;
                }
                headRow = next;
            }
            // Walks back from the head row to the first row at or behind cameraDistance;
            // nextCameraRow ends as the row just ahead of it.
            nextCameraRow = headRow;
            cameraRow = headRow;
            while (rowDistance[cameraRow] > cameraDistance) {
                nextCameraRow = cameraRow;
                cameraRow--;
                if (cameraRow < 0) {
                    cameraRow = 9;
                }
            }
            if (Game.state == 102 || Game.state == 114) {
                // In states 102 and 114 the camera lift is cleared each update.
                racers[0].cameraLift = 0;
            }
            // Rows are 8192 = 2^13 units apart, so >> 13 turns the camera's distance past
            // cameraRow into a fraction. 4096 units past a row whose lateral change is 100 adds
            // 50.
            cameraLateral = rowLateral[cameraRow] + (rowLateralDelta[cameraRow] * (cameraDistance - rowDistance[cameraRow]) >> 13);
            lateralSlope = rowLateralDelta[cameraRow]
                    + ((rowLateralDelta[nextCameraRow] - rowLateralDelta[cameraRow]) * (cameraDistance - rowDistance[cameraRow]) >> 13);
            heightSlope = rowHeight[nextCameraRow] - rowHeight[cameraRow];
            heightSlope = rowHeight[nextCameraRow] - rowHeight[cameraRow];
            racers[0].nextSegment = nextCameraRow;
            racers[0].segment = cameraRow;
            racers[0].groundHeight = rowHeight[cameraRow] + (heightSlope * (cameraDistance - rowDistance[cameraRow]) >> 13);
            // Starting shift for the head row; drawRow lowers it by lateralSlope per row, so the
            // rows bend along the heading at the camera.
            lateralShift = lateralSlope * (rowDistance[headRow] - cameraDistance) >> 13;
            rowScreenOffset[headRow] = rowLateral[headRow] - lateralShift;
            currentSection = rowSection[cameraRow];
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the current state: most states draw the scene and HUD first and lay a panel, menu or
     * dialog on top, and every state finishes with the soft keys.
     */
    public static void paint(Graphics graphics) {
        switch (Game.state) {
            case 101:
                drawScene(graphics);
                // The banner shows 3, 2 and 1 and then a flashing text for 0; at 4 nothing is
                // drawn.
                if (countdown > -1 && countdown < 4) {
                    GameScreen.applyAccentColor();
                    graphics.fillRect(44, 110, 88, 5);
                    Renderer.fillTriangle(graphics, 44, 102, 44, 115, 33, 102);
                    Renderer.fillTriangle(graphics, 132, 102, 143, 115, 132, 115);
                    graphics.setColor(0);
                    graphics.fillRect(44, 97, 88, 13);
                    Renderer.fillTriangle(graphics, 44, 97, 44, 110, 33, 97);
                    Renderer.fillTriangle(graphics, 132, 97, 143, 110, 132, 110);
                    if (countdown == 0) {
                        // Shown on even frames only, so the text flashes.
                        if (Game.frameCount % 2 < 1) {
                            Renderer.drawText(graphics, 0, Game.texts[380], 88, 104, -1, 3, -1);
                        }
                        break;
                    }
                    Renderer.drawText(graphics, 0, String.valueOf(countdown), 88, 104, -1, 3, -1);
                }
                break;
            case 102:
            case 114:
                drawScene(graphics);
                drawScore(graphics, shownScore, showTrick, true, racers[0].trickTimer);
                drawHud(graphics);
                break;
            case 103:
                {
                    drawScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, missionPanelTop + Renderer.lineHeights[0] / 2, 176,
                            missionTextHeight + Renderer.lineHeights[0] / 2);
                    Renderer.drawText(graphics, 0, Game.texts[351], 5, missionPanelTop, -1, 20, -1);
                    Renderer.drawText(graphics, 0, Game.texts[113 + missions[level][selectedMission][0]], 171,
                            missionPanelTop, -1, 24, -1);
                    Renderer.drawWrappedText(graphics, textIds, textArgs, 88, missionPanelTop + Renderer.lineHeights[0],
                            165, 1, -1, Renderer.lineHeights[1], 17, false);
                    // Detail lines stack upward from the bottom of the panel body: best result,
                    // then the target for score and photo types, then the tag line.
                    int offset = Renderer.lineHeights[1];
                    Renderer.drawText(graphics, 1, Game.texts[336] + missionBest[level][selectedMission], 5,
                            missionPanelTop + missionBodyHeight - offset, -1, 532, -1);
                    if (missionType == 0 || missionType == 6 || missionType == 7 || missionType == 9) {
                        offset += Renderer.lineHeights[1];
                        Renderer.drawText(graphics, 1, Game.texts[83] + ": " + missions[level][selectedMission][4], 5,
                                missionPanelTop + missionBodyHeight - offset, -1, 532, -1);
                    }
                    int tagOffset = offset + Renderer.lineHeights[1];
                    Renderer.drawText(graphics, 1,
                            Game.texts[335] + Game.texts[124 + missions[level][selectedMission][1]], 5,
                            missionPanelTop + missionBodyHeight - tagOffset, -1, 276, -1);
                    if (missionDone[level][selectedMission]) {
                        Renderer.drawSprite(49, 165, missionPanelTop + missionBodyHeight - Renderer.lineHeights[1], 0, 0);
                    }
                    if (missionDone[level][selectedMission]) {
                        Renderer.drawText(graphics, 0, Game.texts[337], 88,
                                missionPanelTop + missionPanelHeight - Renderer.lineHeights[0] - Renderer.lineHeights[1], -1, 17, -1);
                        Renderer.drawText(graphics, 1, Game.texts[42], 58,
                                missionPanelTop + missionPanelHeight - Renderer.lineHeights[1], -1, 17, -1);
                        Renderer.drawText(graphics, 1, Game.texts[43], 117,
                                missionPanelTop + missionPanelHeight - Renderer.lineHeights[1], -1, 17, -1);
                        // Arrow sprites flank the chosen option and blink, shown in 4 of every 6
                        // frames.
                        int arrowX = confirmYes ? 58 : 117;
                        if (Game.frameCount % 6 >= 2) {
                            Renderer.drawSprite(14, arrowX - 22, missionPanelTop + missionPanelHeight - Renderer.lineHeights[1]
                                    + Renderer.lineHeights[1] / 2, 0, 0);
                            Renderer.drawSprite(15, arrowX + 22, missionPanelTop + missionPanelHeight - Renderer.lineHeights[1]
                                    + Renderer.lineHeights[1] / 2, 0, 0);
                        }
                        break;
                    }
                    Renderer.drawText(graphics, 0, Game.texts[330], 88,
                            missionPanelTop + missionPanelHeight - Renderer.lineHeights[0] - Renderer.lineHeights[1], -1, 273, -1);
                    Renderer.drawText(graphics, 0, Game.texts[331], 88,
                            missionPanelTop + missionPanelHeight - Renderer.lineHeights[1], -1, 273, -1);
                    break;
                }
            case 104:
                {
                    drawScene(graphics);
                    drawHud(graphics);
                    int top = failPanelTop;
                    graphics.setColor(0);
                    graphics.fillRect(0, top + 1, 176, failBarHeight);
                    GameScreen.applyAccentColor();
                    graphics.fillRect(0, top + 1 + failBarHeight, 176, 5);
                    Renderer.drawText(graphics, 0, Game.texts[338], 88, top, -1, 3, -1);
                    Renderer.drawWrappedText(graphics, textIds, textArgs, 88, top + Renderer.lineHeights[1], 165, 1, -1,
                            Renderer.lineHeights[1], 3, false);
                    int choiceY = failPanelTop + failPanelHeight - Renderer.lineHeights[0] - Renderer.lineHeights[1];
                    graphics.setColor(0);
                    graphics.fillRect(0, choiceY + 1, 176, failBarHeight);
                    GameScreen.applyAccentColor();
                    graphics.fillRect(0, choiceY + 1 + failBarHeight, 176, 5);
                    Renderer.drawText(graphics, 0, Game.texts[345], 88, choiceY, -1, 3, -1);
                    Renderer.drawText(graphics, 1, Game.texts[42], 58, choiceY + Renderer.lineHeights[1], -1, 3, -1);
                    Renderer.drawText(graphics, 1, Game.texts[43], 117, choiceY + Renderer.lineHeights[1], -1, 3, -1);
                    int arrowX = confirmYes ? 58 : 117;
                    if (Game.frameCount % 6 >= 2) {
                        Renderer.drawSprite(14, arrowX - 22, choiceY + Renderer.lineHeights[1] + 1, 0, 0);
                        Renderer.drawSprite(15, arrowX + 22, choiceY + Renderer.lineHeights[1] + 1, 0, 0);
                    }
                    break;
                }
            case 105:
                drawScene(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, donePanelTop + (Renderer.lineHeights[0] >> 1), 176,
                        donePanelHeight + (Renderer.lineHeights[0] >> 1));
                GameScreen.applyAccentColor();
                graphics.fillRect(0, donePanelTop + donePanelHeight + Renderer.lineHeights[0], 176, 5);
                Renderer.drawText(graphics, 0, Game.texts[346], 88, donePanelTop, -1, 17, -1);
                Renderer.drawText(graphics, 1, Game.texts[336] + previousBest, 88, donePanelTop + Renderer.lineHeights[0],
                        -1, 17, -1);
                Renderer.drawText(graphics, 1, Game.texts[347] + runScore, 88,
                        donePanelTop + Renderer.lineHeights[0] + Renderer.lineHeights[1], -1, 17, -1);
                // When the old best is beaten, the verdict text hides in 2 of every 6 frames.
                if (runScore > previousBest && Game.frameCount % 6 < 2) {
                    break;
                }
                Renderer.drawText(graphics, 0, Game.texts[348], 88,
                        donePanelTop + Renderer.lineHeights[0] + 2 * Renderer.lineHeights[1] + doneGap, -1, 17, -1);
                break;
            case 106:
                drawScene(graphics);
                drawScore(graphics, shownScore, showTrick, true, racers[0].trickTimer);
                drawHud(graphics);
                GameScreen.drawCurtain(graphics, Menu.top, Menu.height);
                Menu.draw(graphics);
                break;
            case 107:
            case 110:
            case 111:
                drawScene(graphics);
                drawScore(graphics, shownScore, showTrick, true, racers[0].trickTimer);
                drawHud(graphics);
                GameScreen.drawDialog(graphics);
                break;
            case 112:
                {
                    drawScene(graphics);
                    drawHud(graphics);
                    GameScreen.drawCurtain(graphics, rewardTop, rewardHeight);
                    int offset = 0;
                    if (Game.frameCount % 6 >= 2) {
                        Renderer.drawText(graphics, 0, Game.texts[363 + missionData[1]], 88, rewardTop + 0, -1, 17, -1);
                    }
                    if (missionData[1] == 1) {
                        // Tag 1 adds the name of the new equipment level, taken from the menu
                        // label table at 5 plus equipmentLevel minus 1.
                        offset = 0 + Renderer.lineHeights[1];
                        Renderer.drawText(graphics, 0, Game.texts[GameScreen.menuLabelKeys[5 + equipmentLevel - 1][0]], 88,
                                rewardTop + offset, -1, 17, -1);
                    }
                    Renderer.drawWrappedText(graphics, textIds, textArgs, 88,
                            rewardTop + Renderer.lineHeights[0] + offset + rewardGap, 165, 1, -1, Renderer.lineHeights[1],
                            17, false);
                    break;
                }
            case 113:
                drawScene(graphics);
                drawHud(graphics);
                GameScreen.drawCurtain(graphics, 37, 146);
                GameScreen.drawList(graphics);
                graphics.fillRect(0, 220 - Renderer.lineHeights[1], 176, Renderer.lineHeights[1]);
                // Equipment shown as a percentage of level 5: level 3 gives 60.
                Renderer.drawText(graphics, 1, equipmentLevel * 100 / 5 + Game.texts[106], 88, 220, -1, 321, -1);
                break;
            case 115:
                {
                    drawScene(graphics);
                    GameScreen.drawCurtain(graphics, resultPanelTop, resultPanelHeight);
                    // Title rises with the score: above two thirds of the target 327, above the
                    // target 328. With a target of 3000, a score of 2100 exceeds 2000 and gets
                    // 327.
                    int titleId = 326;
                    if (levelScore > levelTarget[level] / 3 * 2) {
                        titleId = 327;
                    }
                    if (levelScore > levelTarget[level]) {
                        titleId = 328;
                    }
                    Renderer.drawText(graphics, 0, Game.texts[titleId], 88, resultPanelTop + 13 + Renderer.lineHeights[0] * 0,
                            -1, 17, -1);
                    drawStats(graphics, 0, resultPanelTop + 13 + Renderer.lineHeights[0]);
                    break;
                }
            case 116:
                {
                    drawScene(graphics);
                    GameScreen.drawCurtain(graphics, smallPanelTop, smallPanelHeight);
                    int bestY = smallPanelTop + 13 + Renderer.lineHeights[1] + 13;
                    Renderer.drawText(graphics, 1, Game.texts[336] + freeRideOldBest, 88, bestY, -1, 17, -1);
                    int scoreY = bestY + Renderer.lineHeights[1];
                    Renderer.drawText(graphics, 1, Game.texts[347] + runScore, 88, scoreY, -1, 17, -1);
                    int verdictY = scoreY + (Renderer.lineHeights[1] + 13);
                    if (runScore > freeRideOldBest && Game.frameCount % 6 < 2) {
                        break;
                    }
                    Renderer.drawText(graphics, 0, Game.texts[runScore > freeRideOldBest ? 348 : 349], 88, verdictY, -1, 17, -1);
                    break;
                }
            case 117:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    Renderer.drawSprite(6, 88, 13, 0, 0);
                    Renderer.drawWrappedText(graphics, textIds, textArgs, 88, loadingTextTop, 165, 1, -1,
                            Renderer.lineHeights[1], 17, false);
                    int barY = 220 - Keys.barHeight - 9;
                    graphics.drawImage(Keys.barFrame, 88 - (Keys.barWidth >> 1), barY, 0);
                    // The fill image is clipped to the loaded fraction: 3 of 12 loads on a
                    // 120-pixel bar shows 30 pixels.
                    graphics.setClip(88 - (Keys.barWidth >> 1), barY, Keys.barWidth * Renderer.loadedCount / Renderer.totalCount,
                            Keys.barHeight);
                    graphics.drawImage(Keys.barFill, 88 - (Keys.barWidth >> 1), barY, 0);
                    graphics.setClip(0, 0, 176, 220);
                    if (Renderer.loadedCount == Renderer.totalCount) {
                        if (Game.frameCount % 10 < 7) {
                            Renderer.drawText(graphics, 0, Game.texts[107], 88, barY - Renderer.lineHeights[0], -1, 17, -1);
                        }
                        break;
                    }
                    if (Game.frameCount % 10 < 7) {
                        Renderer.drawText(graphics, 0, Game.texts[40], 88, barY - Renderer.lineHeights[0], -1, 17, -1);
                    }
                    break;
                }
            case 118:
                {
                    drawScene(graphics);
                    GameScreen.drawCurtain(graphics, lockedPanelTop, lockedPanelHeight);
                    int secondLine;
                    // Locked by a missing secret shows texts 381 and 382; locked by score shows
                    // 333 and 334.
                    if (lockReason == 1) {
                        Renderer.drawText(graphics, 0, Game.texts[381], 88, lockedPanelTop + 13 - Renderer.lineHeights[0] / 2,
                                -1, 17, -1);
                        secondLine = 382;
                    } else {
                        Renderer.drawText(graphics, 0, Game.texts[333], 88, lockedPanelTop + 13 - Renderer.lineHeights[0] / 2,
                                -1, 17, -1);
                        secondLine = 334;
                    }
                    Renderer.drawText(graphics, 0, Game.texts[secondLine], 88, lockedPanelTop + 13 + Renderer.lineHeights[0] / 2,
                            -1, 17, -1);
                    Menu.draw(graphics);
                    break;
                }
            case 119:
                {
                    drawScene(graphics);
                    int verdictId = 326;
                    // Rank 0 gets verdict 328, rank 1 gets 327, others 326.
                    if (racers[0].rank == 0) {
                        verdictId = 328;
                    } else if (racers[0].rank == 1) {
                        verdictId = 327;
                    }
                    GameScreen.drawCurtain(graphics, smallPanelTop, smallPanelHeight);
                    // Place text is the rank's text plus a slash and the field size text.
                    String place = Game.texts[376 + racers[0].rank] + "/" + Game.texts[379];
                    Renderer.drawText(graphics, 0, place, 88, 110 - Renderer.lineHeights[0], -1, 3, -1);
                    if (racers[0].rank == 0 && Game.frameCount % 10 < 7) {
                        Renderer.drawSprite(42, 66 - (Renderer.textWidth(0, place, -1) >> 1), 110 - Renderer.lineHeights[0], 0, 0);
                        Renderer.drawSprite(42, 110 + (Renderer.textWidth(0, place, -1) >> 1), 110 - Renderer.lineHeights[0], 0, 0);
                    }
                    Renderer.drawText(graphics, 0, Game.texts[verdictId], 88, 110 + Renderer.lineHeights[0], -1, 3, -1);
                    break;
                }
            case 120:
                {
                    drawScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 55, 176, 110);
                    GameScreen.applyAccentColor();
                    graphics.fillRect(0, 165, 176, 5);
                    int iconY = donePanelTop + (donePanelHeight >> 2);
                    // Sides 0 and 1 show sprite 408 plus 12 times the side; side 2 uses one frame
                    // further on.
                    if (GameScreen.sideIndex != 0 && GameScreen.sideIndex != 1) {
                        if (GameScreen.sideIndex == 2) {
                            Renderer.drawSprite(408 + GameScreen.sideIndex * 12 + 1, 88, iconY, 0, 0);
                        }
                    } else {
                        Renderer.drawSprite(408 + GameScreen.sideIndex * 12, 88, iconY, 0, 0);
                    }
                    if (Game.frameCount % 6 > 0) {
                        Renderer.drawText(graphics, 0, Game.texts[383], 88,
                                donePanelTop + donePanelHeight - (donePanelHeight >> 2) + Renderer.fontOffsets[0], -1, 65, -1);
                        Renderer.drawText(graphics, 0, Game.texts[384 + level / 2], 88,
                                donePanelTop + donePanelHeight + Renderer.fontOffsets[0] - (donePanelHeight >> 2)
                                        + Renderer.lineHeights[0], -1, 65, -1);
                    }
                    Keys.softKeysRight = 0;
                    break;
                }
            default:
                break;
        }
        GameScreen.drawSoftKeys();
    }

    /**
     * Draws the background layers and then every row from the head row back toward the camera,
     * each row drawing its road band, decor, objects, rails and racers, and finally the player.
     */
    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        // A point at a very large depth lands on the horizon, still moved by the tilt; the sky is
        // drawn 27 pixels above that.
        project(0, 0, 1048576);
        int horizon = projY - 27;
        // Steering shifts the backdrop too, by four units per unit of lateral position.
        int scroll = backgroundScroll - (racers[0].lateralPos << 2);
        // The first tile starts at scroll / 32 modulo the width, minus one width, so for a
        // non-negative scroll it begins at or left of x 0 and tiles cover the screen.
        for (int x = scroll / 32 % skyWidth - skyWidth; x < 176; x += skyWidth) {
            Renderer.drawSprite(36 + levelTheme[level], x, horizon, 0, 0);
        }
        graphics.setColor(shadeTable[0][7]);
        graphics.fillRect(0, horizon, 176, 220 - horizon);
        for (int x = scroll / 24 % hillsWidth - hillsWidth; x < 176; x += hillsWidth) {
            Renderer.drawSprite(39 + levelHills[level], x, horizon - 27, 0, 0);
        }
        // Rows end 2000 units behind the camera; the same offset sets the shade and sprite scale
        // indices.
        int farLimit = cameraDistance - 1000 - 1000;
        int reserved = 0;
        int row = headRow;
        // drawRow matches slots against rows in far-to-near order, so the cursor starts at the
        // farthest slot.
        slotCursor = slotHead;
        // rows are drawn back to front
        while (rowDistance[row] > farLimit) {
            int aheadRow = row;
            if (--row < 0) {
                row = 9;
            }
            drawRow(graphics, row, aheadRow);
        }
        racers[0].draw(graphics);
    }

    /**
     * Draws the strip between row and the nearer-to-far nextRow: a road band, side decor in an
     * order that follows the curve, start-line sprites, objects at nextRow's distance, rail
     * segments joining both rows, and racers inside the strip. It advances slotCursor past the
     * objects it consumes.
     */
    private static void drawRow(Graphics graphics, int row, int nextRow) {
        int reserved = 0;
        // Each nearer row gets less shift; with lateralSlope 40 and the head row three rows ahead,
        // the shift runs 120, 80, 40 and 0.
        lateralShift -= lateralSlope;
        rowScreenOffset[row] = rowLateral[row] - lateralShift;
        // Depth of each edge of the strip; a row level with the camera is at 5096.
        int nearDepth = rowDistance[row] - (cameraDistance - 5096);
        int farDepth = rowDistance[nextRow] - (cameraDistance - 5096);
        int nearLeftX;
        int nearY;
        int nearRightX;
        if (nearDepth > nearClip) {
            project(rowScreenOffset[row] - 320, horizonY + rowHeight[row] - racers[0].cameraLift, nearDepth);
            nearLeftX = projX;
            nearY = projY;
            projectX(rowScreenOffset[row] + 320, nearDepth);
            nearRightX = projX;
        } else {
            // clip the row against the near plane
            int cut = nearClip - nearDepth;
            // cut is how far the near plane lies inside the strip; with nearClip 100 and nearDepth
            // -1000, the edge moves 1100 / 8192 of the way toward nextRow.
            int clippedX = rowScreenOffset[row] + (cut * (rowScreenOffset[nextRow] - rowScreenOffset[row]) >> 13);
            int clippedY = rowHeight[row] + (cut * (rowHeight[nextRow] - rowHeight[row]) >> 13);
            project(clippedX - 320, horizonY + clippedY - racers[0].cameraLift, nearClip + 1);
            nearLeftX = projX;
            nearY = projY;
            projectX(clippedX + 320, nearClip + 1);
            nearRightX = projX;
        }
        project(rowScreenOffset[nextRow] - 320, horizonY + rowHeight[nextRow] - racers[0].cameraLift, farDepth);
        int farLeftX = projX;
        int farY = projY;
        projectX(rowScreenOffset[nextRow] + 320, farDepth);
        int farRightX = projX;
        // The road is a full-width band from the far edge down to the near edge; when the far edge
        // is not above the near one the strip faces away and is not filled.
        if (farY < nearY) {
            int shade;
            // Steeper strips use darker indices: a height change of 100 gives 10 - 2 = 8, then
            // distance adds one step per 4096 units.
            if ((shade = 10 - Math.abs(rowHeight[nextRow] - rowHeight[row]) / 50) < 0) {
                shade = 0;
            }
            int shadeIndex;
            if (nearDepth > nearClip) {
                if ((shadeIndex = shade + (rowDistance[row] - (cameraDistance - 1000 - 1000) >> 12)) < 0) {
                    shadeIndex = 0;
                }
            } else {
                shadeIndex = shade;
            }
            graphics.setColor(roadShades[0][shadeIndex]);
            graphics.fillRect(0, farY, 176, nearY - farY);
        }
        if (nearDepth > nearClip) {
            // Both sides are drawn, and the sign of the lateral change decides which side goes
            // first and is overlapped by the other.
            if (rowLateralDelta[row] > 0) {
                if (rowGroundDecor[row][0] != 255) {
                    drawDecor(graphics, rowGroundDecor[row][0], true, row, nextRow, farLeftX, farY, nearLeftX, nearY);
                }
                if (rowEdgeDecor[row][0] != 255) {
                    drawDecor(graphics, rowEdgeDecor[row][0], true, row, nextRow, farLeftX, farY, nearLeftX, nearY);
                }
            } else {
                if (rowGroundDecor[row][1] != 255) {
                    drawDecor(graphics, rowGroundDecor[row][1], false, row, nextRow, farRightX, farY, nearRightX, nearY);
                }
                if (rowEdgeDecor[row][1] != 255) {
                    drawDecor(graphics, rowEdgeDecor[row][1], false, row, nextRow, farRightX, farY, nearRightX, nearY);
                }
            }
            if (rowLateralDelta[row] > 0) {
                if (rowGroundDecor[row][1] != 255) {
                    drawDecor(graphics, rowGroundDecor[row][1], false, row, nextRow, farRightX, farY, nearRightX, nearY);
                }
                if (rowEdgeDecor[row][1] != 255) {
                    drawDecor(graphics, rowEdgeDecor[row][1], false, row, nextRow, farRightX, farY, nearRightX, nearY);
                }
            } else {
                if (rowGroundDecor[row][0] != 255) {
                    drawDecor(graphics, rowGroundDecor[row][0], true, row, nextRow, farLeftX, farY, nearLeftX, nearY);
                }
                if (rowEdgeDecor[row][0] != 255) {
                    drawDecor(graphics, rowEdgeDecor[row][0], true, row, nextRow, farLeftX, farY, nearLeftX, nearY);
                }
            }
        } else {
            screenPoints[0][1] = farY;
        }
        // The player is drawn with the first row whose near edge reaches the screen bottom, before
        // or after the rails depending on drawLayer.
        if (nearY >= 220 && racers[0].drawLayer != 1) {
            racers[0].drawPlayer(graphics);
        }
        if (gameMode == 0) {
            // In mode 0 the start row of a mission zone shows the start line with frames cycling
            // forward, and the row at its end with frames cycling backward.
            if ((rowFlags[nextRow] & 1) != 0) {
                int depthIndex;
                if ((depthIndex = rowDistance[nextRow] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                    depthIndex = 0;
                } else if (depthIndex > depthLevels.length - 1) {
                    depthIndex = depthLevels.length - 1;
                }
                drawStartLine(farLeftX, farRightX, farY, depthLevels[depthIndex], true);
            } else if ((rowFlags[nextRow] & 2) != 0) {
                int depthIndex;
                if ((depthIndex = rowDistance[nextRow] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                    depthIndex = 0;
                } else if (depthIndex > depthLevels.length - 1) {
                    depthIndex = depthLevels.length - 1;
                }
                drawStartLine(farLeftX, farRightX, farY, depthLevels[depthIndex], false);
            }
        }
        // Draws every slot whose object sits at nextRow's distance.
        while (rowDistance[row] + 8192 == slotDistance[slotCursor]) {
            int[] object = objects[slotObject[slotCursor]];
            int kind = object[0];
            int variant = object[1];
            project(rowScreenOffset[nextRow] + slotLateral[slotCursor],
                    horizonY - racers[0].cameraLift + rowHeight[nextRow] - object[5], farDepth);
            int objectX = projX;
            int objectY = projY;
            if (kind == 0) {
                int depthIndex;
                if ((depthIndex = rowDistance[nextRow] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                    depthIndex = 0;
                } else if (depthIndex > depthLevels.length - 1) {
                    depthIndex = depthLevels.length - 1;
                }
                // Obstacle sprites are chosen by variant plus the depth scale level.
                Renderer.drawSprite(obstacleSprites[variant] + depthLevels[depthIndex], objectX, objectY, 0, 0);
                if (variant == 1 || variant == 2) {
                    Renderer.drawSprite(obstacleSprites[variant] + depthLevels[depthIndex], objectX + 1, objectY, 0, 2);
                }
            } else if (objectSprites[kind] != -1) {
                // Sprite objects show only if uncollected and either belong to the active mission
                // or are an undiscovered secret sprite (id 408 and up).
                if ((objectSprites[kind] >= 408 && secretFound[level / 2] == 0 || slotMission[slotCursor] == activeMission)
                        && !slotCollected[slotCursor]) {
                    int depthIndex;
                    if ((depthIndex = rowDistance[nextRow] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                        depthIndex = 0;
                    } else if (depthIndex > depthLevels.length - 1) {
                        depthIndex = depthLevels.length - 1;
                    }
                    if (kind == 12 && missionType == 5) {
                        int frame = 0;
                        // Frame 0 at rest, 1 in the first half of a bounce, 2 in the second half.
                        if (object[6] > 1) {
                            frame++;
                            if (object[7] > bounceOffsets.length >> 1) {
                                frame++;
                            }
                        }
                        Renderer.drawSprite(270 + frame + depthLevels[depthIndex] * 3, objectX, objectY, 0,
                                bounceFrames[object[6]]);
                    } else if (kind == 14 && missionType == 8) {
                        if (Game.state == 102 && object[6] == 0) {
                            // Falling pickups speed up by 2 per frame step; from height 1000 after
                            // n steps the height is 1000 - n(n+1), which drops below 0 after 32
                            // steps and lands.
                            for (int step = Game.frameSteps; step > 0; step--) {
                                object[7] += 2;
                                object[5] -= object[7];
                            }
                            if (object[5] < 0) {
                                object[5] = 0;
                                object[6] = 1;
                            }
                        }
                        Renderer.drawSprite(objectSprites[kind] + depthLevels[depthIndex], objectX, objectY, 0, 0);
                        short size = Renderer.frames[objectSprites[kind] + depthLevels[depthIndex]][4];
                        graphics.setColor(Game.frameCount % 10 < 5 ? 16777215 : 16711680);
                        graphics.drawRect(objectX - size, objectY - size, size << 1, size << 1);
                    } else if (kind != 11 || missionType == 2) {
                        Renderer.drawSprite(objectSprites[kind] + depthLevels[depthIndex], objectX, objectY, 0, 0);
                    }
                    if (!isRaceMode() && (kind == 15 || kind == 16 || kind == 17)) {
                        // twinkle around the secret item
                        short size = Renderer.frames[objectSprites[kind] + depthLevels[depthIndex]][4];
                        int span = size * 3;
                        int reach = span >> 1;
                        int diagonal = span * 3 >> 3;
                        int armA;
                        int armB;
                        // The long and short star arms swap every 8 ticks.
                        if ((Game.ticks & 0xf) > 7) {
                            armA = 2;
                            armB = 7;
                        } else {
                            armA = 7;
                            armB = 2;
                        }
                        graphics.setColor(16776960);
                        graphics.fillRect(objectX - reach - (armA >> 1), objectY - (reach >> 2), armA + 1, 1);
                        graphics.fillRect(objectX - reach, objectY - (reach >> 2) - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objectX + reach - (armB >> 1), objectY - (reach >> 2), armB + 1, 1);
                        graphics.fillRect(objectX + reach, objectY - (reach >> 2) - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objectX - (armA >> 1), objectY - (reach >> 2) - reach, armA + 1, 1);
                        graphics.fillRect(objectX, objectY - (reach >> 2) - reach - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objectX - (armB >> 1), objectY - (reach >> 2) + reach, armB + 1, 1);
                        graphics.fillRect(objectX, objectY - (reach >> 2) + reach - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objectX - diagonal - (armB >> 1), objectY - (reach >> 2) - diagonal, armB + 1, 1);
                        graphics.fillRect(objectX - diagonal, objectY - (reach >> 2) - diagonal - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objectX + diagonal - (armB >> 1), objectY - (reach >> 2) - diagonal, armB + 1, 1);
                        graphics.fillRect(objectX + diagonal, objectY - (reach >> 2) - diagonal - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objectX - diagonal - (armA >> 1), objectY - (reach >> 2) + diagonal, armA + 1, 1);
                        graphics.fillRect(objectX - diagonal, objectY - (reach >> 2) + diagonal - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objectX + diagonal - (armA >> 1), objectY - (reach >> 2) + diagonal, armA + 1, 1);
                        graphics.fillRect(objectX + diagonal, objectY - (reach >> 2) + diagonal - (armA >> 1), 1, armA + 1);
                    }
                    // A bouncing star moves along the offset tables; at their end its state drops
                    // by 2 back to rest.
                    if (kind == 12) {
                        if (object[6] > 1) {
                            object[5] += bounceOffsets[object[7]];
                            slotLateral[slotCursor] += bounceShifts[object[6]];
                            object[7]++;
                            if (object[7] >= bounceOffsets.length) {
                                object[6] -= 2;
                            }
                        }
                        // At rest, a star starts a bounce in either direction when Keys.random(50)
                        // returns 1.
                        if (Keys.random(50) == 1 && object[6] < 2) {
                            object[6] = Keys.random(2) == 1 ? 2 : 3;
                            object[7] = 0;
                        }
                    }
                }
            } else if (kind <= 10 && nextRow != headRow
                    && (kind != 7 && kind != 8 && kind != 9 && kind != 10 || slotMission[slotCursor] == activeMission)) {
                int afterRow;
                if ((afterRow = nextRow + 1) >= 10) {
                    afterRow = 0;
                }
                drawObstacle(graphics, kind, nextRow, afterRow, slotLateral[slotCursor]);
            }
            slotCursor++;
            if (slotCursor >= 20) {
                slotCursor = 0;
            }
        }
        int railCounter = 0;
        // Pairs each rail slot on this row with each slot on nextRow; they join when they are the
        // same rail or when the near rail ends where the far rail starts, at the same height and
        // position.
        for (int nearRail = 0; nearRail < 4; nearRail++) {
            for (int farRail = 0; farRail < 4; farRail++) {
                if (rowRailX[row][nearRail] <= 320 && rowRailX[nextRow][farRail] <= 320
                        && (rowRailIndex[row][nearRail] == rowRailIndex[nextRow][farRail]
                        || rails[rowRailIndex[row][nearRail]][5] == rails[rowRailIndex[nextRow][farRail]][4]
                        && rails[rowRailIndex[row][nearRail]][0] + rails[rowRailIndex[row][nearRail]][1]
                        == rails[rowRailIndex[nextRow][farRail]][0])) {
                    int[] rail = rails[rowRailIndex[row][nearRail]];
                    int nearHalf;
                    int farHalf;
                    // Style 1 uses half of the rail width, style 0 is 10 units to each side and
                    // style 2 is 5.
                    if (rail[8] == 1) {
                        nearHalf = farHalf = rail[6] >> 1;
                    } else if (rail[8] == 0) {
                        nearHalf = 10;
                        farHalf = 10;
                    } else {
                        nearHalf = 5;
                        farHalf = 5;
                    }
                    int baseY = horizonY - racers[0].cameraLift;
                    project(rowScreenOffset[nextRow] + rowRailX[nextRow][farRail] - farHalf,
                            baseY + rowRailY[nextRow][farRail], farDepth);
                    int farLeft = projX;
                    int farTop = projY;
                    project(rowScreenOffset[nextRow] + rowRailX[nextRow][farRail] + farHalf,
                            baseY + rowRailY[nextRow][farRail], farDepth);
                    int farRight = projX;
                    projectY(baseY + rowHeight[nextRow], farDepth);
                    int farBottom = projY;
                    int nearOuterRight = 0;
                    int nearOuterLeft = 0;
                    int farOuterRight = 0;
                    int farOuterLeft = 0;
                    int nearOuterY = 0;
                    int farOuterY = 0;
                    // Style 1 also projects a ground skirt 40 units wider than the rail on each
                    // side.
                    if (rail[8] == 1) {
                        project(rowScreenOffset[nextRow] + rowRailX[nextRow][farRail] - (nearHalf + 40),
                                baseY + rowHeight[nextRow], farDepth);
                        farOuterLeft = projX;
                        farOuterY = projY;
                        projectX(rowScreenOffset[nextRow] + rowRailX[nextRow][farRail] + (nearHalf + 40), farDepth);
                        farOuterRight = projX;
                    }
                    if (farTop < 220) {
                        int nearLeft;
                        int nearTop;
                        int nearRight;
                        // Near ends behind the clip plane use projectFar, which stays finite for
                        // negative depths.
                        if (nearDepth > nearClip) {
                            if (rail[8] == 1) {
                                project(rowScreenOffset[row] + rowRailX[row][nearRail] - (nearHalf + 40),
                                        baseY + rowHeight[row], nearDepth);
                                nearOuterLeft = projX;
                                nearOuterY = projY;
                                projectX(rowScreenOffset[row] + rowRailX[row][nearRail] + (nearHalf + 40), nearDepth);
                                nearOuterRight = projX;
                            }
                            project(rowScreenOffset[row] + rowRailX[row][nearRail] - nearHalf,
                                    baseY + rowRailY[row][nearRail], nearDepth);
                            nearLeft = projX;
                            nearTop = projY;
                            projectX(rowScreenOffset[row] + rowRailX[row][nearRail] + nearHalf, nearDepth);
                            nearRight = projX;
                            projectY(baseY + rowHeight[row], nearDepth);
                        } else {
                            if (rail[8] == 1) {
                                projectFar(rowScreenOffset[row] + rowRailX[row][nearRail] - (nearHalf + 40),
                                        baseY + rowHeight[row], nearDepth);
                                nearOuterLeft = projX;
                                nearOuterY = projY;
                                projectFarX(rowScreenOffset[row] + rowRailX[row][nearRail] + (nearHalf + 40), nearDepth);
                                nearOuterRight = projX;
                            }
                            projectFar(rowScreenOffset[row] + rowRailX[row][nearRail] - nearHalf,
                                    baseY + rowRailY[row][nearRail], nearDepth);
                            nearLeft = projX;
                            nearTop = projY;
                            projectFarX(rowScreenOffset[row] + rowRailX[row][nearRail] + nearHalf, nearDepth);
                            nearRight = projX;
                            projectFarY(baseY + rowHeight[row], nearDepth);
                        }
                        int nearBottom = projY;
                        int shade;
                        // Same distance shade as the scenery.
                        if ((shade = rowDistance[row] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
                            shade = 0;
                        }
                        // Style 1: road-coloured top between two sloped side skirts in scenery
                        // shade; the far cap is drawn only when clipped.
                        if (rail[8] == 1) {
                            int roadShade;
                            if ((roadShade = 10 - Math.abs(rowHeight[nextRow] - rowHeight[row]) / 50
                                    + (rowDistance[row] - (cameraDistance - 1000 - 1000) >> 12)) < 0) {
                                roadShade = 0;
                            }
                            if (nearDepth <= nearClip) {
                                graphics.setColor(roadShades[0][roadShade]);
                                Renderer.fillTriangle(graphics, farLeft, farTop, farRight, farTop, farOuterLeft, farOuterY);
                                Renderer.fillTriangle(graphics, farRight, farTop, farLeft, farOuterY, farOuterRight, farOuterY);
                            }
                            graphics.setColor(shadeTable[0][shade]);
                            Renderer.fillTriangle(graphics, farLeft, farTop, farOuterLeft, farOuterY, nearLeft, nearTop);
                            Renderer.fillTriangle(graphics, farOuterLeft, farOuterY, nearLeft, nearTop, nearOuterLeft, nearOuterY);
                            Renderer.fillTriangle(graphics, farRight, farTop, farOuterRight, farOuterY, nearRight, nearTop);
                            Renderer.fillTriangle(graphics, farOuterRight, farOuterY, nearRight, nearTop, nearOuterRight, nearOuterY);
                            graphics.setColor(roadShades[0][roadShade]);
                            if (farTop < nearTop) {
                                Renderer.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                                Renderer.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                            }
                            graphics.setColor(shadeTable[0][shade]);
                            Renderer.fillTriangle(graphics, nearLeft, nearTop, nearRight, nearTop, nearOuterLeft, nearOuterY);
                            Renderer.fillTriangle(graphics, nearRight, nearTop, nearOuterLeft, nearOuterY, nearOuterRight, nearOuterY);
                        } else if (rail[8] == 0) {
                            graphics.setColor(shadeTable[7][shade]);
                            // A near bottom of 0 is taken as the screen bottom.
                            if (nearBottom == 0) {
                                nearBottom = 220;
                            }
                            if (nearDepth <= nearClip) {
                                Renderer.fillTriangle(graphics, farLeft, farTop, farRight, farTop, farLeft, farBottom);
                                Renderer.fillTriangle(graphics, farRight, farTop, farLeft, farBottom, farRight, farBottom);
                            }
                            Renderer.fillTriangle(graphics, farLeft, farTop, farLeft, farBottom, nearLeft, nearTop);
                            Renderer.fillTriangle(graphics, farLeft, farBottom, nearLeft, nearTop, nearLeft, nearBottom);
                            Renderer.fillTriangle(graphics, farRight, farTop, farRight, farBottom, nearRight, nearTop);
                            Renderer.fillTriangle(graphics, farRight, farBottom, nearRight, nearTop, nearRight, nearBottom);
                            if (farTop < nearTop) {
                                graphics.setColor(shadeTable[2][shade]);
                                Renderer.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                                Renderer.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                            }
                            graphics.setColor(shadeTable[7][shade]);
                            Renderer.fillTriangle(graphics, nearLeft, nearTop, nearRight, nearTop, nearLeft, nearBottom);
                            Renderer.fillTriangle(graphics, nearRight, nearTop, nearLeft, nearBottom, nearRight, nearBottom);
                        } else if (rail[8] == 2) {
                            graphics.setColor(shadeTable[13][shade]);
                            graphics.fillRect(farLeft, farTop, farRight - farLeft, farBottom - farTop);
                            if (nearDepth > nearClip) {
                                graphics.fillRect(nearLeft, nearTop, nearRight - nearLeft, nearBottom - nearTop);
                            }
                            graphics.setColor(shadeTable[12][shade]);
                            Renderer.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                            Renderer.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                        }
                    }
                }
            }
        }
        if (nearY >= 220 && racers[0].drawLayer == 1) {
            racers[0].drawPlayer(graphics);
        }
        for (int i = 1; i < racerCount; i++) {
            // Racers whose distance falls inside this strip are placed by interpolating height and
            // screen offset between its rows, and projected at 5096 minus the gap to the player.
            if (racers[i].distance < rowDistance[nextRow] && racers[i].distance > rowDistance[row]) {
                racers[i].nextSegment = nextRow;
                racers[i].segment = row;
                racers[i].groundHeight = rowHeight[row]
                        + ((rowHeight[nextRow] - rowHeight[row]) * (racers[i].distance - rowDistance[row]) >> 13);
                int racerX = racers[i].lateralPos + rowScreenOffset[row]
                        + ((rowScreenOffset[nextRow] - rowScreenOffset[row]) * (racers[i].distance - rowDistance[row]) >> 13);
                int racerY = horizonY - racers[0].cameraLift + racers[i].height;
                project(racerX, racerY, 5096 - (racers[0].distance - racers[i].distance));
                racers[i].screenX = projX;
                racers[i].screenY = projY;
                racers[i].groundScreenY = projY;
                short bodyHeight = Renderer.frames[58][4];
                projectY(racerY - bodyHeight, 5096 - (racers[0].distance - racers[i].distance));
                // Shadow size grows with the racer's on-screen body height: 48 plus 240 times the
                // projected height over the sprite height.
                racers[i].shadowScale = 48 + 240 * (racers[i].screenY - projY) / bodyHeight;
                // Racers ahead of or less than 2048 behind the player get a marker arrow above
                // them, with their rank text in mode 2.
                if (Game.state != 101 && racers[i].distance > racers[0].distance - 2048) {
                    int markerY = projY - 12 - (racers[i].screenY - projY >> 2);
                    graphics.setColor(0);
                    if (gameMode == 2) {
                        graphics.setFont(Font.getFont(64, 1, 16));
                        graphics.drawString(Game.texts[376 + racers[i].rank], projX, markerY, 33);
                    }
                    Renderer.fillTriangle(graphics, projX - 7, markerY + 1, projX, markerY + 7 + 1, projX + 7, markerY + 1);
                    graphics.setColor(16711680);
                    if (gameMode == 2) {
                        graphics.drawString(Game.texts[376 + racers[i].rank], projX - 1, markerY - 1, 33);
                    }
                    Renderer.fillTriangle(graphics, projX - 7, markerY, projX, markerY + 7, projX + 7, markerY);
                }
                int groundY;
                projectY(groundY = horizonY - racers[0].cameraLift + racers[i].groundHeight,
                        5096 - (racers[0].distance - racers[i].distance));
                graphics.setColor(132, 160, 180);
                graphics.fillRoundRect(projX - (racers[i].shadowScale >> 4), projY, racers[i].shadowScale >> 3,
                        racers[i].shadowScale >> 5, racers[i].shadowScale >> 3, racers[i].shadowScale >> 5);
                racers[i].draw(graphics);
            } else if (racers[i].distance < racers[0].distance - 4096 && nearY >= 220) {
                int racerX;
                projectX(racerX = racers[i].lateralPos + rowScreenOffset[row], 5096);
                racers[i].screenX = projX;
                graphics.setColor(0);
                Renderer.fillTriangle(graphics, projX - 3, 216, projX, 219, projX + 3, 216);
                graphics.setColor(16711680);
                Renderer.fillTriangle(graphics, projX - 3, 217, projX, 220, projX + 3, 217);
            }
        }
    }

    /**
     * Projects a decor model beside one road edge and draws its shape commands. Vertices are
     * interpolated along the strip by their depth, offset outward and mirrored for the right side,
     * then placed 320 units out from the centre. Shapes: 0 line, 1 rectangle between two points (x
     * swapped on the right), 2 triangle with colour in field 4, 3 one-pixel column; for example
     * {2, 4, 2, 3, 6} fills a triangle through points 4, 2 and 3 in shade row 6.
     */
    private static void drawDecor(Graphics graphics, int type, boolean leftSide, int row, int nextRow, int farX, int farY,
            int nearX, int nearY) {
        screenPoints[0][0] = farX;
        screenPoints[0][1] = farY;
        screenPoints[1][0] = nearX;
        screenPoints[1][1] = nearY;
        for (int v = decorVertices[type].length - 1; v >= 0; v--) {
            int x = ((rowScreenOffset[nextRow] - rowScreenOffset[row]) * decorVertices[type][v][2] >> 13) + rowScreenOffset[row]
                    + (leftSide ? decorVertices[type][v][0] : -decorVertices[type][v][0]);
            int y = ((rowHeight[nextRow] - rowHeight[row]) * decorVertices[type][v][2] >> 13) + rowHeight[row]
                    + decorVertices[type][v][1];
            project(x + (leftSide ? -320 : 320), horizonY + y - racers[0].cameraLift,
                    rowDistance[row] - (cameraDistance - 5096) + decorVertices[type][v][2]);
            screenPoints[v + 2][0] = projX;
            screenPoints[v + 2][1] = projY;
        }
        int shade;
        // Shade from distance past the far limit, one index per 4096 units.
        if ((shade = rowDistance[row] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
            shade = 0;
        }
        for (int p = 0; p < decorShapes[type].length; p++) {
            switch (decorShapes[type][p][0]) {
                case 0:
                    graphics.setColor(shadeTable[decorShapes[type][p][3]][shade]);
                    graphics.drawLine(screenPoints[decorShapes[type][p][1]][0], screenPoints[decorShapes[type][p][1]][1],
                            screenPoints[decorShapes[type][p][2]][0], screenPoints[decorShapes[type][p][2]][1]);
                    break;
                case 1:
                    if (type == 17) {
                        type = 17;
                    }
                    graphics.setColor(shadeTable[decorShapes[type][p][3]][shade]);
                    if (leftSide) {
                        graphics.fillRect(screenPoints[decorShapes[type][p][1]][0], screenPoints[decorShapes[type][p][1]][1],
                                screenPoints[decorShapes[type][p][2]][0] - screenPoints[decorShapes[type][p][1]][0] + 1,
                                screenPoints[decorShapes[type][p][2]][1] - screenPoints[decorShapes[type][p][1]][1] + 1);
                        break;
                    }
                    graphics.fillRect(screenPoints[decorShapes[type][p][2]][0], screenPoints[decorShapes[type][p][1]][1],
                            screenPoints[decorShapes[type][p][1]][0] - screenPoints[decorShapes[type][p][2]][0] + 1,
                            screenPoints[decorShapes[type][p][2]][1] - screenPoints[decorShapes[type][p][1]][1] + 1);
                    break;
                case 2:
                    graphics.setColor(shadeTable[decorShapes[type][p][4]][shade]);
                    Renderer.fillTriangle(graphics, screenPoints[decorShapes[type][p][1]][0], screenPoints[decorShapes[type][p][1]][1],
                            screenPoints[decorShapes[type][p][2]][0], screenPoints[decorShapes[type][p][2]][1],
                            screenPoints[decorShapes[type][p][3]][0], screenPoints[decorShapes[type][p][3]][1]);
                    break;
                case 3:
                    graphics.setColor(shadeTable[decorShapes[type][p][3]][shade]);
                    graphics.fillRect(screenPoints[decorShapes[type][p][1]][0], screenPoints[decorShapes[type][p][1]][1], 1,
                            screenPoints[decorShapes[type][p][2]][1] - screenPoints[decorShapes[type][p][1]][1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Projects an obstacle model at the slot's lateral position and height and fills its triangle
     * faces with distance shading. Models with two face lists draw both lists in turn, choosing
     * which goes first from the screen order of the first two vertices.
     */
    private static void drawObstacle(Graphics graphics, int kind, int row, int nextRow, int lateral) {
        for (int v = 0; v < obstacleVertices[kind].length; v++) {
            int x = ((rowScreenOffset[nextRow] - rowScreenOffset[row]) * obstacleVertices[kind][v][2] >> 13)
                    + rowScreenOffset[row] + obstacleVertices[kind][v][0];
            int y = ((rowHeight[nextRow] - rowHeight[row]) * obstacleVertices[kind][v][2] >> 13) + rowHeight[row]
                    + obstacleVertices[kind][v][1];
            project(lateral + x, horizonY + y - racers[0].cameraLift - objects[slotObject[slotCursor]][5],
                    rowDistance[row] - (cameraDistance - 5096) + obstacleVertices[kind][v][2]);
            screenPoints[v][0] = projX;
            screenPoints[v][1] = projY;
        }
        int shade;
        if ((shade = rowDistance[row] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
            shade = 0;
        }
        // two-sided obstacles draw the hidden side first
        int side = obstacleFaces[kind].length == 2 ? screenPoints[0][0] < screenPoints[1][0] ? 1 : 0 : 0;
        for (int remaining = obstacleFaces[kind].length; remaining > 0; remaining--) {
            for (int f = 0; f < obstacleFaces[kind][side].length; f++) {
                graphics.setColor(shadeTable[obstacleFaces[kind][side][f][3]][shade]);
                Renderer.fillTriangle(graphics, screenPoints[obstacleFaces[kind][side][f][0]][0],
                        screenPoints[obstacleFaces[kind][side][f][0]][1], screenPoints[obstacleFaces[kind][side][f][1]][0],
                        screenPoints[obstacleFaces[kind][side][f][1]][1], screenPoints[obstacleFaces[kind][side][f][2]][0],
                        screenPoints[obstacleFaces[kind][side][f][2]][1]);
            }
            side = 1 - side;
        }
    }

    /**
     * Builds depthLevels: for depths from 4096 to 60000 in steps of 1024 it projects a point 1000
     * units out and compares its offset with the offset at 4096, in thousandths, advancing the
     * scale level past each threshold it falls to. With viewX 0, depth 8192 gives 500. The 55
     * sampled entries are followed by a copy of the last.
     */
    private static void buildProjectionTable() {
        int depth = 4096;
        int index = 0;
        depthLevels = new int[56];
        int[] widths = new int[56];
        project(1000, 0, 4096);
        int baseWidth = projX - 88;
        int scaleLevel = 0;
        while (depth <= 60000) {
            if (scaleLevel < 10) {
                project(1000, 0, depth);
                int scale = (projX - 88) * 1000 / baseWidth;
                for (; scaleLevel < 11 && scale <= scaleThresholds[scaleLevel + 1]; scaleLevel++) {}
                widths[index] = projX - 88;
            }
            depth += 1024;
            depthLevels[index] = scaleLevel;
            index++;
        }
        for (; index < depthLevels.length; index++) {
            depthLevels[index] = depthLevels[index - 1];
        }
    }

    /**
     * Reads the track resource with DataInputStream: a skipped int, a short section count, six
     * ints and two shorts per section, a short object count with six ints per object, and a short
     * rail count with nine ints per rail. Object fields 6 and 7 are zeroed for runtime animation.
     */
    private static void loadTrack(int index) {
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = Amped.instance.getClass()
                    .getResourceAsStream(trackPath + "_" + index);
            stream = new DataInputStream(resourceAsStream);
            stream.readInt();
            sectionCount = stream.readShort();
            sectionStart = new int[sectionCount];
            sectionLength = new int[sectionCount];
            sectionCurve = new int[sectionCount];
            sectionSlopeDelta = new int[sectionCount];
            sectionSlopeMin = new int[sectionCount];
            sectionSlopeMax = new int[sectionCount];
            sectionDecor = new short[sectionCount][2];
            for (int i = 0; i < sectionCount; i++) {
                sectionStart[i] = stream.readInt();
                sectionLength[i] = stream.readInt();
                sectionCurve[i] = stream.readInt();
                sectionSlopeDelta[i] = stream.readInt();
                sectionSlopeMin[i] = stream.readInt();
                sectionSlopeMax[i] = stream.readInt();
                sectionDecor[i][0] = stream.readShort();
                sectionDecor[i][1] = stream.readShort();
            }
            short objectCount;
            objects = new int[objectCount = stream.readShort()][8];
            for (int i = 0; i < objectCount; i++) {
                for (int k = 0; k < 8; k++) {
                    objects[i][k] = k < 6 ? stream.readInt() : 0;
                }
            }
            short railCount;
            rails = new int[railCount = stream.readShort()][9];
            for (int i = 0; i < railCount; i++) {
                for (int k = 0; k < 9; k++) {
                    rails[i][k] = stream.readInt();
                }
            }
        } catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception ignored) {}
        }
        try {
            stream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Handles key input for menu-like states: pause menu, quit, restart and abort dialogs, help
     * list, level result and locked panel. Cases either return, leaving the state, or pick
     * nextState, which is set after the switch. Key 6 backs out to riding or to the pause menu.
     */
    public static void handleKey(int key) {
        int nextState;
        switch (Game.state) {
            case 106:
                if (key == 6) {
                    nextState = 102;
                    break;
                }
                Menu.update();
                if (Menu.selected) {
                    // Resume returns to riding directly and refreshes music.
                    if (Menu.selectedIndex == resumeIndex) {
                        Game.setState(102);
                        Music.refresh(2);
                        return;
                    }
                    if (Menu.selectedIndex == quitIndex) {
                        nextState = 107;
                        break;
                    }
                    if (Menu.selectedIndex == abortIndex) {
                        nextState = 111;
                        break;
                    }
                    if (Menu.selectedIndex == helpIndex) {
                        nextState = 113;
                        break;
                    }
                    return;
                }
                if (Menu.changed) {
                    if (Menu.selectedIndex == soundIndex) {
                        // The sound toggle's value 1 means on; the vibration toggle's value 0
                        // means on, matching loadMenuButtons.
                        SoundPlayer.soundEnabled = Menu.values[soundIndex] != 0;
                        return;
                    }
                    if (Keys.vibrationSupported && Menu.selectedIndex == vibrationIndex) {
                        Keys.vibrationEnabled = Menu.values[vibrationIndex] != 1;
                        Music.refresh(2);
                        if (Keys.vibrationEnabled) {
                            Keys.vibrate();
                            return;
                        }
                        return;
                    }
                }
                return;
            case 107:
                if (key == 6) {
                    nextState = 106;
                    break;
                }
                GameScreen.updateDialog();
                if (GameScreen.dialogDone) {
                    if (GameScreen.dialogConfirmed) {
                        GameScreen.nextMenu = 3;
                        nextState = 99;
                        break;
                    }
                    nextState = 106;
                    break;
                }
                return;
            case 110:
                if (key == 6) {
                    nextState = 106;
                    break;
                }
                GameScreen.updateDialog();
                if (GameScreen.dialogDone) {
                    if (GameScreen.dialogConfirmed) {
                        // Restart replays the active mission from its start, then puts the rider
                        // on the ground of the camera row.
                        startLevel(activeMission, false);
                        racers[0].nextSegment = nextCameraRow;
                        racers[0].segment = cameraRow;
                        racers[0].groundHeight = racers[0].prevHeight = rowHeight[racers[0].segment];
                        racers[0].height = racers[0].prevHeight = racers[0].groundHeight;
                        nextState = 102;
                        break;
                    }
                    nextState = 106;
                    break;
                }
                return;
            case 111:
                if (key == 6) {
                    nextState = 106;
                    break;
                }
                GameScreen.updateDialog();
                if (GameScreen.dialogDone) {
                    if (GameScreen.dialogConfirmed) {
                        activeMission = -1;
                        selectedMission = -1;
                        nextState = 102;
                        break;
                    }
                    nextState = 106;
                    break;
                }
                return;
            case 113:
                if (key == 6) {
                    nextState = 106;
                    break;
                }
                GameScreen.updateList();
                return;
            case 115:
                if (!Keys.isPressed((byte) 4, false) && !Keys.isPressed((byte) 5, false)) {
                    return;
                }
                GameScreen.nextMenu = 5;
                GameScreen.resumeMenu = true;
                // A completed world unlocks the next when this world is the newest one; past 2 the
                // count stays at 2 and menu 22 is shown instead of 21.
                if (worldCompleted() && unlockedWorlds == GameScreen.sideIndex) {
                    unlockedWorlds++;
                    int menu;
                    if (unlockedWorlds > 2) {
                        unlockedWorlds = 2;
                        menu = 22;
                    } else {
                        menu = 21;
                    }
                    GameScreen.nextMenu = menu;
                    GameScreen.resumeMenu = false;
                    SoundPlayer.stopAll();
                    nextState = 99;
                    break;
                }
                // If the next level is locked, the locked panel (118) is entered instead.
                if (canContinue()) {
                    GameScreen.nextMenu = 5;
                    GameScreen.resumeMenu = true;
                    SoundPlayer.stopAll();
                    nextState = 99;
                    break;
                }
                nextState = 118;
                break;
            case 118:
                Menu.update();
                if (Menu.selected) {
                    if (Menu.selectedIndex == 0) {
                        // The locked panel's first item restarts the level from position 0 with
                        // scores and mission cleared.
                        resetRound(true);
                        activeMission = -1;
                        selectedMission = -1;
                        levelScore = 0;
                        restartAt(0, false);
                        SoundPlayer.stopAll();
                        nextState = 102;
                        break;
                    }
                    if (Menu.selectedIndex == 1) {
                        if (gameMode == 0) {
                            GameScreen.nextMenu = 5;
                            GameScreen.resumeMenu = true;
                        } else if (gameMode == 1) {
                            GameScreen.nextMenu = 6;
                        } else if (gameMode == 2) {
                            GameScreen.nextMenu = 7;
                        }
                        SoundPlayer.stopAll();
                        nextState = 99;
                        break;
                    }
                }
                return;
            default:
                return;
        }
        Game.setState(nextState);
    }

    /**
     * Starts mission `mission` of the current level: copies its record, sets the timer at 30 per
     * second, resets the counters and goals its type uses, and adds a target racer for types 9 and
     * 10. Except in state 103 it also restarts two rows past the mission's start position.
     */
    private static void startLevel(int mission, boolean select) {
        activeMission = mission;
        missionData = missions[level][mission];
        missionType = missionData[0];
        missionTimer = missionData[2] * 30;
        runScore = 0;
        switch (missionType) {
            case 0:
            case 6:
            case 7:
                missionGoal = missionData[4];
                break;
            case 1:
                comboMask = 0;
                comboProgress = 0;
                comboSaved = 0;
                // Type 1 takes both the trick mask and its label from field 5.
                comboMask = comboMasks[missionData[5]];
                comboLabel = comboLabels[missionData[5]];
                missionGoal = missionData[4];
                break;
            case 2:
                pickupCount = 0;
                pickupGoal = missionData[4];
                break;
            case 3:
                hitCount = 0;
                hitGoal = missionData[4];
                break;
            case 4:
                hitCount = 0;
                gatesPassed = 0;
                hitGoal = missionData[4];
                gateGoal = missionData[5];
                break;
            case 5:
                starCount = 0;
                starGoal = missionData[4];
                break;
            case 8:
                // Resets every falling pickup to height 1000 with no speed, so the drop animation
                // in drawRow replays.
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i][0] == 14) {
                        objects[i][6] = 0;
                        objects[i][7] = 0;
                        objects[i][5] = 1000;
                    }
                }
                pickupCount = 0;
                pickupGoal = missionData[4];
                break;
            case 9:
                photoCount = 0;
                missionGoal = missionData[4];
                photoCooldown = 30;
                racerCount = 2;
                racers[1] = null;
                racers[1] = new Racer();
                racers[1].character = 4;
                racers[1].reset(1);
                break;
            case 10:
                targetDownTimer = 0;
                targetMaxHealth = missionData[4];
                targetHealth = missionData[4];
                racerCount = 2;
                racers[1] = null;
                racers[1] = new Racer();
                racers[1].character = (GameScreen.riderIndex + 1) % 4;
                racers[1].reset(1);
                break;
            default:
                break;
        }
        resetRound(true);
        resetSlides();
        if (select) {
            selectedMission = mission;
        }
        // Undoes points scored during a failed or repeated attempt.
        levelScore = scoreBeforeMission;
        if (Game.state != 103) {
            restartAt(missionData[3] + 16384, select);
        }
    }

    /**
     * Moves the run to track position `distance`: finds the section containing it, puts the camera
     * at distance plus trackLength, resets racers and slots and regenerates the rows. With three
     * 65536-unit sections, 81920 falls in section 1. With resetCamera set it also levels the
     * camera and places the player on the ground.
     */
    private static void restartAt(int distance, boolean resetCamera) {
        currentSection = 0;
        int section = 0;
        while (sectionStart[section] + sectionLength[section] <= distance) {
            section++;
            currentSection++;
        }
        racers[0].airTime = 0;
        hintVisible = false;
        cameraDistance = distance + trackLength;
        for (int i = 0; i < racerCount; i++) {
            racers[i].reset(i);
        }
        for (int i = 0; i < 4; i++) {
            racerTotals[i] = 0;
            racerCounters[i] = 0;
        }
        racers[0].phase = 3;
        cameraLateral = 0;
        racers[0].lateralPos = 0;
        racers[0].prevLateralPos = racers[0].lateralPos;
        for (int i = 0; i < slotObject.length; i++) {
            slotObject[i] = 0;
        }
        for (int i = 0; i < slotDistance.length; i++) {
            slotDistance[i] = 0;
        }
        slotHead = 19;
        // The head slot starts at the largest int, so it lies beyond any racer's distance.
        slotDistance[slotHead] = Integer.MAX_VALUE;
        nextObject = 0;
        runScore = 0;
        updateTrack(true);
        if (resetCamera) {
            tilt = 0;
            horizonY = 110 - racers[0].groundHeight;
            racers[0].height = racers[0].groundHeight;
            racers[0].prevHeight = racers[0].height;
        }
    }

    /**
     * Clears the running combo and trick display; a type-1 mission drops back to its last saved
     * combo progress.
     */
    public static void resetRound(boolean active) {
        if (!active) {
            return;
        }
        racers[0].lastTrick = -1;
        trickScore = 0;
        comboCount = 0;
        racers[0].trickTimer = -1;
        shownScore = 0;
        if (missionType == 1) {
            comboProgress = comboSaved;
        }
    }

    /**
     * Adds trick points to the running combo; type-1 missions also add them to comboSaved when the
     * trick's bit is in comboMask.
     */
    public static void addTrick(int trick, int points) {
        trickScore += points;
        shownScore = trickScore;
        if (missionType == 1 && (comboMask & 1 << trick) != 0) {
            comboSaved += points;
        }
    }

    /**
     * Starts one spark in the first free slot while a live combo is over 5000 points; with all
     * three busy it does nothing.
     */
    public static void spawnSpark(boolean active) {
        if (!active) {
            return;
        }
        if (shownScore > 5000 && !comboBroken) {
            for (int i = 0; i < maxSparks; i++) {
                if (!sparkActive[i]) {
                    sparkActive[i] = true;
                    sparkAge[i] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Draws and ages the sparks around the player's screen point: four mirrored triangles and four
     * sprites per spark, smaller and with a later sprite below 10000 points. size is (24 - age) /
     * 4, 6 at birth, and inner reach is 88 * age / 12 - size, so at age 12 it is 85. Tips stay at
     * the centre until half life, then move outward. Each spark lives 25 draws.
     */
    public static void drawSparks(Graphics graphics) {
        for (int i = 0; i < maxSparks; i++) {
            if (sparkActive[i]) {
                int size = (sparkLife - sparkAge[i]) / 4;
                if (shownScore < 10000) {
                    size /= 2;
                }
                int innerX;
                int outerX = (innerX = 88 * sparkAge[i] / sparkSpread - size) + size * 2;
                int innerY;
                int outerY = (innerY = 110 * sparkAge[i] / sparkSpread + size) - size * 2;
                int tipX;
                int tipY;
                if (sparkAge[i] < sparkHalfLife) {
                    tipX = 0;
                    tipY = 0;
                } else {
                    tipX = 88 * (sparkAge[i] - sparkHalfLife) / sparkHalfLife;
                    tipY = 110 * (sparkAge[i] - sparkHalfLife) / sparkHalfLife;
                }
                graphics.setColor(16712191);
                Renderer.fillTriangle(graphics, racers[0].screenX - innerX, racers[0].screenY - sparkLift - innerY,
                        racers[0].screenX - outerX, racers[0].screenY - sparkLift - outerY, racers[0].screenX - tipX,
                        racers[0].screenY - sparkLift - tipY);
                Renderer.fillTriangle(graphics, racers[0].screenX + innerX, racers[0].screenY - sparkLift - innerY,
                        racers[0].screenX + outerX, racers[0].screenY - sparkLift - outerY, racers[0].screenX + tipX,
                        racers[0].screenY - sparkLift - tipY);
                Renderer.fillTriangle(graphics, racers[0].screenX + innerX, racers[0].screenY - sparkLift + innerY,
                        racers[0].screenX + outerX, racers[0].screenY - sparkLift + outerY, racers[0].screenX + tipX,
                        racers[0].screenY - sparkLift + tipY);
                Renderer.fillTriangle(graphics, racers[0].screenX - innerX, racers[0].screenY - sparkLift + innerY,
                        racers[0].screenX - outerX, racers[0].screenY - sparkLift + outerY, racers[0].screenX - tipX,
                        racers[0].screenY - sparkLift + tipY);
                int sprite = 306 + 5 * sparkAge[i] / sparkLife;
                if (shownScore < 10000) {
                    sprite += 2;
                }
                Renderer.drawSprite(sprite, racers[0].screenX - innerX - size,
                        racers[0].screenY - innerY + Renderer.frames[sprite][4] / 2 - sparkLift + size, 0, 0);
                Renderer.drawSprite(sprite, racers[0].screenX + innerX + size,
                        racers[0].screenY - innerY + Renderer.frames[sprite][4] / 2 - sparkLift + size, 0, 0);
                Renderer.drawSprite(sprite, racers[0].screenX - innerX - size,
                        racers[0].screenY + innerY + Renderer.frames[sprite][4] / 2 - sparkLift - size, 0, 0);
                Renderer.drawSprite(sprite, racers[0].screenX + innerX + size,
                        racers[0].screenY + innerY + Renderer.frames[sprite][4] / 2 - sparkLift - size, 0, 0);
                sparkAge[i]++;
                if (sparkAge[i] > sparkLife) {
                    sparkActive[i] = false;
                }
            }
        }
        // A live combo over 5000 also shows two counter-rotating stars that pulse with a period of
        // 29 frames, or 35 over 10000.
        if (shownScore > 5000 && !comboBroken) {
            int period = 29;
            if (shownScore > 10000) {
                period += 6;
            }
            int half = period / 2;
            int pulse;
            if ((pulse = Game.frameCount % period) > half) {
                pulse = period - pulse;
            }
            Renderer.drawStar(graphics, racers[0].screenX, racers[0].screenY - 22, half + pulse, half - sparkLift, 5,
                    (512 - Game.frameCount % 512) * 15, 14540032);
            Renderer.drawStar(graphics, racers[0].screenX, racers[0].screenY - 22, half + pulse, half - sparkLift, 5,
                    Game.frameCount * 15, 16776960);
        }
    }

    /**
     * Records a trick in the running combo: updates the multiplier, shifts the trick text lines
     * and optionally adds the trick's points. The multiplier starts at 10 and moves a tenth of the
     * way to 40 per trick: 10, 13, 15, 17, 19, 21 and so on up to 30. A combo that had ended
     * starts over with no points and empty lines.
     */
    public static void registerTrick(boolean active, int trick, boolean award) {
        if (!active) {
            return;
        }
        racers[0].trickTimer = -1;
        multiplier = comboCount == 0 ? 10 : multiplier + (40 - multiplier) / 10;
        if (multiplier > 30) {
            multiplier = 30;
        }
        if (comboBroken) {
            trickScore = 0;
            for (int i = 0; i < 2; i++) {
                trickLines[i] = null;
            }
        }
        int line;
        for (line = 0; line < 1; line++) {
            trickLines[line] = trickLines[line + 1];
        }
        if (comboCount == 0) {
            trickLines[line] = Game.texts[52 + trick];
        } else {
            trickLines[line] = "+ " + Game.texts[52 + trick];
        }
        comboCount++;
        showTrick = true;
        comboBroken = false;
        if (award) {
            addTrick(trick, trickPoints[trick]);
        }
    }

    /**
     * Stamps the time only while the combo is live; once it ends the first stamp is kept for the
     * hide delay.
     */
    public static void markComboTime(boolean active) {
        if (!active) {
            return;
        }
        if (!comboBroken) {
            comboTime = System.currentTimeMillis();
        }
    }

    /**
     * Banks the running combo: trickScore times the multiplier in tenths goes to runScore and
     * levelScore, so 500 points at 15 adds 750. It also updates type-1 progress, best combo and
     * best trick, and sets achievements for 12-trick combos and for 25000 points in a run.
     */
    private static void awardScore(boolean active) {
        if (!active) {
            return;
        }
        int points = trickScore * multiplier / 10;
        runScore += points;
        levelScore += points;
        if (missionType == 1) {
            comboProgress = comboSaved;
        }
        if (comboCount > GameScreen.bestCombo) {
            GameScreen.bestCombo = comboCount;
        }
        if (points > GameScreen.bestTrick) {
            GameScreen.bestTrick = points;
        }
        if (comboCount >= 12) {
            GameScreen.achievements[1] = true;
        }
        if (runScore >= 25000) {
            GameScreen.achievements[2] = true;
        }
    }

    /**
     * Ends the running combo, banking it if asked; without banking, type-1 progress returns to the
     * last banked value.
     */
    public static void endCombo(boolean active, boolean award) {
        if (!active) {
            return;
        }
        if (award) {
            awardScore(active);
        }
        if (!comboBroken) {
            comboTime = System.currentTimeMillis();
        }
        comboBroken = true;
        comboCount = 0;
        racers[0].trickTimer = -1;
        if (missionType == 1) {
            comboSaved = comboProgress;
        }
    }

    /**
     * Draws the combo score centred at y 70 with digit sprites, optionally with the trick lines
     * and multiplier. Digits are stored right-aligned in an 8-entry array and their widths summed
     * for centring. With timer -1 they blink on alternate frames after the combo ends; otherwise a
     * band of height digitHeight * timer / 30 from the top uses one frame and the rest the other.
     */
    public static void drawScore(Graphics graphics, int score, boolean visible, boolean showLines, int timer) {
        int[] digits = new int[8];
        if (visible && score > 0) {
            int count = 0;
            int width = 0;
            int rest = score;
            while (rest > 0) {
                digits[7 - count] = rest % 10;
                width += Renderer.frames[digits[7 - count] + 383][3];
                rest /= 10;
                count++;
            }
            int x = (176 - width) / 2;
            if (timer == -1) {
                for (int i = 0; i < count; i++) {
                    Renderer.drawSpriteClipped(383 + digits[8 - count + i], x, 70, comboBroken ? Game.frameCount & 1 : 1, 0, 0, 220);
                    x += Renderer.frames[383 + digits[8 - count + i]][3];
                }
            } else {
                int split = digitHeight * timer / 30;
                for (int i = 0; i < count; i++) {
                    Renderer.drawSpriteClipped(383 + digits[8 - count + i], x, 70, 1, 0, 0, 70 + split);
                    Renderer.drawSpriteClipped(383 + digits[8 - count + i], x, 70, 0, 0, 70 + split, 220);
                    x += Renderer.frames[383 + digits[8 - count + i]][3];
                }
            }
            if (showLines) {
                int lineY = 66 - Renderer.lineHeights[0] * 2;
                for (int i = 0; i < 2; i++) {
                    // During a mission only the newest trick line is shown.
                    if (trickLines[i] != null && (activeMission == -1 || i == 1)) {
                        Renderer.drawText(graphics, 0, trickLines[i], 88, lineY, 0, 17, -1);
                    }
                    lineY += Renderer.lineHeights[0];
                }
                if (multiplier > 10) {
                    // The multiplier prints as whole and tenth digits: 15 shows 1.5.
                    Renderer.drawText(graphics, 0, "" + multiplier / 10 + "." + multiplier % 10, x,
                            70 + digitHeight - 2, 0, 68, -1);
                }
            }
        }
    }

    /**
     * Draws the HUD for the mode and mission, advances the slide-in offsets, and for missions 9
     * and 10 also runs the viewfinder and shooting logic, which can end the mission.
     */
    private static void drawHud(Graphics graphics) {
        if (Game.state == 102 || Game.state == 114) {
            if (gameMode == 1) {
                drawTab(graphics, 0, 5, 0, String.valueOf(runScore), 0, 0, true);
            } else if (gameMode == 2) {
                drawTab(graphics, 0, 5, 0, String.valueOf(runScore), 0, 0, true);
                drawTab(graphics, 176, 5, 0, Game.texts[376 + racers[0].rank] + "/" + Game.texts[379], 0, 0, false);
            } else {
                drawScoreMeter(graphics);
                if (gameMode == 0 && hintVisible && Game.state == 102 && selectedMission == -1 && (Game.frameCount & 3) != 0) {
                    drawBubble(graphics, 350, 0);
                }
                if (activeMission != -1) {
                    if (missionType == 4 || missionType == 3) {
                        drawTab(graphics, 176 + goalSlide, goalRowY, 0, hitCount + " / " + hitGoal, 399, 0, false);
                    }
                    if (missionType == 0 || missionType == 6 || missionType == 7 || missionType == 9) {
                        drawTab(graphics, -goalSlide, goalRowY, 0, String.valueOf(missionGoal), 398, 256, true);
                    }
                    if (missionType == 2) {
                        drawTab(graphics, -goalSlide, goalRowY, 0, pickupCount + " / " + pickupGoal, 401, 0, true);
                    }
                    if (missionType == 8) {
                        drawTab(graphics, -goalSlide, goalRowY, 0, pickupCount + " / " + pickupGoal, 402, 0, true);
                    }
                    if (missionType == 5) {
                        drawTab(graphics, -goalSlide, goalRowY, 0, starCount + " / " + starGoal, 404, 0, true);
                    }
                    if (missionType == 9) {
                        drawTab(graphics, -goalSlide, 5, 0, String.valueOf(photoCount), 403, 0, true);
                    }
                    if (missionType != 9) {
                        drawTab(graphics, -scoreSlide, 5, 0, String.valueOf(runScore), 0, 0, true);
                    }
                    // Time shows as seconds with a zero pad: 250 steps give 280 / 30 = 9, shown
                    // 0:09.
                    String prefix = missionTimer + 30 >= 300 ? "0:" : "0:0";
                    drawTab(graphics, 176 + scoreSlide, 5, 0, prefix + (missionTimer + 30) / 30, 400, 0, false);
                    if (missionType == 1) {
                        drawComboBar(graphics, 31 - barSlide);
                    }
                    if (missionType == 10) {
                        drawTargetBar(graphics, 31 - barSlide);
                    }
                }
            }
        }
        // Halving brings 44 to 0 in six draws and 352 in nine.
        if (scoreSlide > 0) {
            scoreSlide /= 2;
        }
        if (goalSlide > 0) {
            goalSlide /= 2;
        }
        if (barSlide > 0) {
            barSlide /= 2;
        }
        if (racers[0].state == 10) {
            // A balance of 4096 places the marker at the full gauge length.
            int marker = vGaugeHeight * racers[0].balance / 4096;
            Renderer.drawSprite(393, racers[0].screenX + 22, racers[0].screenY - vGaugeHeight / 2, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(racers[0].screenX + 22 - vGaugeWidth / 2, racers[0].screenY - vGaugeHeight + marker, vGaugeWidth, 3);
            graphics.setColor(16776960);
            graphics.fillRect(racers[0].screenX + 22 - vGaugeWidth / 2 + 1, racers[0].screenY - vGaugeHeight + marker + 1,
                    vGaugeWidth - 2, 1);
        } else if (racers[0].state == 7 || racers[0].state == 8) {
            int marker = hGaugeWidth * racers[0].balance / 4096;
            Renderer.drawSprite(394, racers[0].screenX, racers[0].screenY + 14, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(racers[0].screenX - hGaugeWidth / 2 + marker, racers[0].screenY + 14 - hGaugeHeight / 2, 3,
                    hGaugeHeight);
            graphics.setColor(16776960);
            graphics.fillRect(racers[0].screenX - hGaugeWidth / 2 + marker + 1, racers[0].screenY + 14 - hGaugeHeight / 2 + 1, 1,
                    hGaugeHeight - 2);
        }
        targetInFrame = false;
        // Photo mission: the cooldown climbs every frame except in state 13. When the frame
        // rectangle (110 by 83) lies fully inside the viewfinder (154 by 110 from y 55), the
        // target counts as in frame. Up to 30 the frame shows a loading bar of 56 * cooldown / 30
        // pixels; after that the reticle appears.
        if (activeMission != -1 && missionType == 9 && Game.state == 102) {
            if (racers[0].state != 13) {
                photoCooldown++;
            }
            if (racers[1].visible && racers[0].state != 13) {
                viewfinderLeft = racers[0].screenX - 77;
                frameX = racers[0].screenX - 55 + (racers[0].lateralSpeed >> 6);
                reticleX = racers[0].screenX - 33 + (racers[0].lateralSpeed >> 5);
                viewfinderTop = 55;
                reticleY = racers[1].screenY - 55;
                frameY = viewfinderTop + reticleY >> 1;
                graphics.setFont(Font.getFont(0, 0, 8));
                if (viewfinderLeft < frameX && viewfinderLeft + 154 > frameX + 110 && viewfinderTop < frameY
                        && viewfinderTop + 110 > frameY + 83) {
                    targetInFrame = true;
                }
                if (photoCooldown <= 30) {
                    graphics.setColor(0);
                    graphics.drawRect(frameX, frameY, 110, 83);
                    graphics.drawRect(frameX + 27, frameY + 41 + 1, 55, 5);
                    graphics.drawString(Game.texts[387], frameX + 55, frameY + 41 - 2, 65);
                    graphics.setColor(16777215);
                    graphics.drawRect(frameX - 1, frameY - 1, 112, 85);
                    graphics.drawRect(frameX + 27 - 1, frameY + 41, 57, 7);
                    graphics.drawString(Game.texts[387], frameX + 55 - 1, frameY + 41 - 3, 65);
                    graphics.fillRect(frameX + 27, frameY + 41 + 1, 56 * photoCooldown / 30, 6);
                } else {
                    graphics.setColor(targetInFrame ? 16711680 : 0);
                    graphics.drawRect(frameX, frameY, 110, 83);
                    graphics.fillRect(reticleX, reticleY, 16, 1);
                    graphics.fillRect(reticleX, reticleY, 1, 14);
                    graphics.fillRect(reticleX, reticleY + 56, 16, 1);
                    graphics.fillRect(reticleX, reticleY + 56 - 14, 1, 14);
                    graphics.fillRect(reticleX + 66 - 16, reticleY, 16, 1);
                    graphics.fillRect(reticleX + 66, reticleY, 1, 14);
                    graphics.fillRect(reticleX + 66 - 16, reticleY + 56, 16, 1);
                    graphics.fillRect(reticleX + 66, reticleY + 56 - 14, 1, 14);
                    graphics.drawRoundRect(reticleX + 33 - 3, reticleY + 28 - 3, 7, 7, 7, 7);
                    graphics.drawString(frameX + " : " + frameY, frameX, frameY - 2, 68);
                    if (targetInFrame) {
                        graphics.drawString(Game.texts[329], frameX + 110, frameY - 2, 72);
                    }
                    graphics.setColor(16777215);
                    graphics.drawRect(frameX - 1, frameY - 1, 112, 85);
                    graphics.fillRect(reticleX - 1, reticleY - 1, 16, 1);
                    graphics.fillRect(reticleX - 1, reticleY - 1, 1, 14);
                    graphics.fillRect(reticleX - 1, reticleY + 56 - 1, 16, 1);
                    graphics.fillRect(reticleX - 1, reticleY + 56 - 14 - 1, 1, 14);
                    graphics.fillRect(reticleX + 66 - 16 - 1, reticleY - 1, 16, 1);
                    graphics.fillRect(reticleX + 66 - 1, reticleY - 1, 1, 14);
                    graphics.fillRect(reticleX + 66 - 16 - 1, reticleY + 56 - 1, 16, 1);
                    graphics.fillRect(reticleX + 66 - 1, reticleY + 56 - 14 - 1, 1, 14);
                    graphics.drawRoundRect(reticleX + 33 - 3 - 1, reticleY + 28 - 3 - 1, 7, 7, 7, 7);
                    graphics.drawString(frameX + " : " + frameY, frameX - 1, frameY - 3, 68);
                    if (targetInFrame) {
                        graphics.drawString(Game.texts[329], frameX + 110 + 1, frameY - 3, 72);
                        drawBubble(graphics, 388, 256);
                    }
                }
            }
        }
        // Type 10: aiming rings follow the player and the target, and each active shot moves 833
        // units ahead of the player per step of age.
        if (activeMission != -1 && missionType == 10 && Game.state == 102) {
            frameX = racers[0].screenX - 22 + (racers[0].lateralSpeed >> 6);
            reticleX = racers[0].screenX - 11 + (racers[0].lateralSpeed >> 5);
            if (racers[1].visible) {
                reticleY = racers[1].screenY - 11;
                frameY = (racers[0].screenY - 11 + reticleY >> 1) - 44;
            }
            graphics.setColor(16711680);
            graphics.drawRoundRect(frameX, frameY, 44, 44, 44, 44);
            graphics.drawRoundRect(reticleX, reticleY, 22, 22, 22, 22);
            graphics.setColor(16777215);
            graphics.drawRoundRect(frameX - 1, frameY - 1, 46, 46, 46, 46);
            graphics.drawRoundRect(reticleX - 1, reticleY - 1, 24, 24, 24, 24);
            drawBubble(graphics, 389, 256);
            for (int i = 0; i < 6; i++) {
                if (shots[i][0] != 0) {
                    shots[i][7] = shots[i][4];
                    shots[i][4] = racers[0].distance + shots[i][1] * 833;
                    shots[i][2] += shots[i][5];
                    shots[i][3] += shots[i][6] / 2;
                    // A shot expires after its age passes 16.
                    if (shots[i][1]++ > 16) {
                        shots[i][0] = 0;
                    }
                    // A shot hits when the target is ahead of the player, the shot has passed the
                    // target's distance and their lateral gap is below 80; each hit removes 100
                    // health.
                    if (racers[1].visible && racers[0].distance < racers[1].distance && shots[i][4] > racers[1].distance
                            && Math.abs(racers[1].lateralPos - shots[i][2]) < 80) {
                        shots[i][0] = 0;
                        targetHealth -= 100;
                        SoundPlayer.play((byte) 3, false, 0);
                        Keys.vibrate();
                        if (targetHealth <= 0) {
                            racers[1].crash();
                            targetHealth = 0;
                        }
                    }
                    project(cameraLateral + shots[i][2], horizonY + shots[i][3] - racers[0].cameraLift,
                            5096 + (shots[i][4] - racers[0].distance));
                    int shotX = projX;
                    int shotY = projY;
                    projectY(horizonY + shots[i][3] - racers[0].cameraLift - 20, 5096 + (shots[i][4] - racers[0].distance));
                    int size = shotY - projY;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(shotX - (size >> 1), shotY - (size >> 1), size, size, size, size);
                }
            }
            // Once the target is down, 25 more draws pass before the mission succeeds and the
            // target racer is removed.
            if (targetHealth <= 0) {
                targetDownTimer++;
                if (targetDownTimer > 25) {
                    Game.setState(105);
                    racerCount = 1;
                    racers[1] = null;
                }
            }
        }
    }

    /**
     * Draws a 55-pixel progress bar: banked progress over unbanked total, both as fractions of
     * missionGoal. With comboSaved 300 and a goal of 1000, the back bar is 16 pixels.
     */
    private static void drawComboBar(Graphics graphics, int y) {
        Renderer.drawSprite(397, 88, y, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(60, y, 55, 3);
        graphics.setClip(60, y, 55, 3);
        graphics.setColor(6316128);
        graphics.fillRect(60, y, comboSaved * 55 / missionGoal, 3);
        graphics.setColor(16776960);
        graphics.fillRect(60, y, comboProgress * 55 / missionGoal, 3);
        graphics.setClip(0, 0, 176, 220);
        Renderer.drawText(graphics, 1, Game.texts[comboLabel], 88, y - Renderer.lineHeights[1], 0, 17, -1);
    }

    /**
     * Draws the target's remaining health as a 55-pixel bar scaled by targetMaxHealth.
     */
    private static void drawTargetBar(Graphics graphics, int y) {
        Renderer.drawSprite(397, 88, y, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(60, y, 55, 3);
        graphics.setClip(60, y, 55, 3);
        graphics.setColor(16776960);
        graphics.fillRect(60, y, targetHealth * 55 / targetMaxHealth, 3);
        graphics.setClip(0, 0, 176, 220);
        Renderer.drawText(graphics, 1, Game.texts[324], 88, y - Renderer.lineHeights[1], 0, 17, -1);
    }

    /**
     * Draws a HUD tab 55 pixels wide with a slanted 5-pixel tip. fromLeft grows the tab to the
     * right of x with the tip on its right; otherwise it grows left of x. Text sits 7 pixels
     * inside the inner edge and an optional icon beyond the tip.
     */
    private static void drawTab(Graphics graphics, int x, int y, int font, String text, int icon, int anchor, boolean fromLeft) {
        int height = Renderer.lineHeights[font] - 2;
        int boxX = fromLeft ? x : x - 55;
        int edgeX = fromLeft ? x + 55 : x - 55;
        int tipX = fromLeft ? x + 55 + 5 : x - 55 - 5;
        GameScreen.applyAccentColor();
        graphics.fillRect(boxX, y + height, 55, 5);
        Renderer.fillTriangle(graphics, edgeX, y + 5, tipX, y + 5, edgeX, y + height + 5);
        graphics.setColor(0);
        graphics.fillRect(boxX, y, 55, height);
        Renderer.fillTriangle(graphics, edgeX, y, tipX, y, edgeX, y + height);
        Renderer.drawText(graphics, font, text, (fromLeft ? x + 55 : x) - 7, y + (Renderer.lineHeights[font] >> 1), 0,
                0xa | anchor, -1);
        if (icon > 0) {
            Renderer.drawSprite(icon, fromLeft ? x + 55 + 7 : x - 55 - 7, y + (Renderer.lineHeights[font] >> 1), 0, 0);
        }
    }

    /**
     * Draws ten animated sprites across a line in 8.8 fixed point: from 0 to 110, the step is 110
     * * 256 / 11 = 2560, spacing them 10 pixels apart from x 10 to 100. The frame offset of 0 to 2
     * cycles forward or backward along the line.
     */
    private static void drawStartLine(int left, int right, int y, int scale, boolean forward) {
        int step;
        int offset = step = (right - left << 8) / 11;
        int frame = Game.ticks / 5 % 3;
        for (int i = 0; i < 10; i++) {
            Renderer.drawSprite(306 + scale + frame * 1, left + (offset >> 8), y, 0, 0);
            offset += step;
            if (forward) {
                if (++frame >= 3) {
                    frame = 0;
                }
            } else {
                if (--frame < 0) {
                    frame = 2;
                }
            }
        }
    }

    /**
     * Draws a speech bubble in the lower left with text centred at x 33 inside it.
     */
    private static void drawBubble(Graphics graphics, int textId, int anchor) {
        graphics.setColor(0);
        graphics.fillRect(11, 207 - bubbleHeight, 44, bubbleHeight);
        Renderer.fillTriangle(graphics, 11, 207 - bubbleHeight, 66, 207 - bubbleHeight - 5, 55, 207 - bubbleHeight);
        Renderer.fillTriangle(graphics, 66, 207 - bubbleHeight - 5, 55, 207 - bubbleHeight, 55, 207);
        Renderer.fillTriangle(graphics, 11, 207 - bubbleHeight, 0, 212, 11, 207);
        Renderer.fillTriangle(graphics, 0, 212, 11, 207, 55, 207);
        Renderer.fillTriangle(graphics, 28, 207, 38, 207, 22, 219);
        Renderer.drawText(graphics, 0, Game.texts[textId], 33, 207 - bubbleHeight / 2, 0, 3 | anchor, -1);
    }

    /**
     * Builds the pause menu, recording each item's index; abort is added only in mode 0 during a
     * mission and vibration only if supported. All indices are reset to -1 first so absent items
     * never match a selection.
     */
    private static void loadMenuButtons() {
        resumeIndex = -1;
        helpIndex = -1;
        abortIndex = -1;
        soundIndex = -1;
        vibrationIndex = -1;
        quitIndex = -1;
        Menu.setup(88, 110, 0, Renderer.lineHeights[0], true, -1, 17, 0, 1, 0);
        resumeIndex = Menu.addItem(resumeItem);
        if (gameMode == 0 && activeMission != -1) {
            abortIndex = Menu.addItem(abortItem);
        }
        helpIndex = Menu.addItem(helpItem);
        soundIndex = Menu.addItem(soundItem);
        Menu.setValue(Menu.itemCount - 1, SoundPlayer.soundEnabled ? 1 : 0);
        if (Keys.vibrationSupported) {
            vibrationIndex = Menu.addItem(vibrationItem);
            Menu.setValue(Menu.itemCount - 1, Keys.vibrationEnabled ? 0 : 1);
        }
        quitIndex = Menu.addItem(quitItem);
    }

    /**
     * Parses the mission text resource for six levels: a single-digit mission count, a '*'
     * followed by the score target, then for each mission a '#' with its type code, a '$' with its
     * tag code and the type's numeric parameters, each read after skipping non-digit bytes. A
     * target of "1500" gives digits 1, 5, 0, 0 and place 1000, so 1500. The start parameter is
     * multiplied by 8192. Any read error stops parsing silently.
     */
    public static void loadMissions() {
        int[] digits = new int[10];
        missions = new int[6][][];
        InputStream resourceAsStream = Amped.instance.getClass().getResourceAsStream("");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        int reserved = 0;
        try {
            for (int lvl = 0; lvl < 6; lvl++) {
                char countChar;
                while ((countChar = (char) stream.readByte()) < '0' || countChar > '9') {}
                int count = countChar - 48;
                missions[lvl] = new int[count][];
                int digitCount = 0;
                int scale = 1;
                char marker = (char) stream.readByte();
                levelTarget[lvl] = 0;
                for (; marker != '*'; marker = (char) stream.readByte()) {}
                char digit;
                while ((digit = (char) stream.readByte()) < '0' || digit > '9') {}
                for (; digit >= '0' && digit <= '9'; digit = (char) stream.readByte()) {
                    scale *= 10;
                    digits[digitCount] = digit - 48;
                    digitCount++;
                }
                int place = scale / 10;
                for (int k = 0; k < digitCount; k++) {
                    levelTarget[lvl] += digits[k] * place;
                    place /= 10;
                }
                for (int m = 0; m < count; m++) {
                    while ((char) stream.readByte() != '#') {}
                    char typeCode = (char) stream.readByte();
                    int type;
                    for (type = 0; typeCode != missionCodes[type]; type++) {}
                    missions[lvl][m] = new int[2 + missionParamCounts[type]];
                    missions[lvl][m][0] = type;
                    while ((char) stream.readByte() != '$') {}
                    char tagCode = (char) stream.readByte();
                    int tag;
                    for (tag = 0; tagCode != missionTagCodes[tag]; tag++) {}
                    missions[lvl][m][1] = tag;
                    for (int p = 0; p < missionParamCounts[type]; p++) {
                        missions[lvl][m][p + 2] = 0;
                        int paramDigits = 0;
                        int paramScale = 1;
                        char paramChar;
                        while ((paramChar = (char) stream.readByte()) < '0' || paramChar > '9') {}
                        for (; paramChar >= '0' && paramChar <= '9'; paramChar = (char) stream.readByte()) {
                            paramScale *= 10;
                            digits[paramDigits] = paramChar - 48;
                            paramDigits++;
                        }
                        int paramPlace = paramScale / 10;
                        for (int k = 0; k < paramDigits; k++) {
                            missions[lvl][m][p + 2] += digits[k] * paramPlace;
                            paramPlace /= 10;
                        }
                        if (p + 2 == 3) {
                            missions[lvl][m][p + 2] *= 8192;
                        }
                    }
                    // Types 9 and 10 are loaded as score missions with a goal of 2000 per level
                    // index and 30 seconds.
                    if (missions[lvl][m][0] == 9 || missions[lvl][m][0] == 10) {
                        missions[lvl][m][0] = 0;
                        missions[lvl][m][4] = lvl * 2000;
                        missions[lvl][m][2] = 30;
                    }
                }
            }
        } catch (Exception ex) {}
        try {
            resourceAsStream.close();
        } catch (Exception ex) {}
        // Best results and completion flags are sized from the parsed missions.
        missionBest = new int[missions.length][];
        missionDone = new boolean[missions.length][];
        for (int i = 0; i < missions.length; i++) {
            missionBest[i] = new int[missions[i].length];
            missionDone[i] = new boolean[missions[i].length];
        }
    }

    /**
     * Offsets from which the HUD tabs slide in; drawHud halves them each frame.
     */
    private static void resetSlides() {
        scoreSlide = 44;
        goalSlide = 352;
        barSlide = 62;
    }

    /**
     * A world counts as completed when its secret is found and both of its levels meet their
     * targets.
     */
    private static boolean worldCompleted() {
        boolean complete = true;
        int firstLevel = level / 2 * 2;
        if (secretFound[level / 2] == 0) {
            complete = false;
        }
        if (complete) {
            for (int i = 0; i < 2; i++) {
                if (levelBest[firstLevel + i] < levelTarget[firstLevel + i]) {
                    return false;
                }
            }
            return complete;
        }
        return complete;
    }

    /**
     * The next level is open when an odd level's world secret is found and this level's best
     * reaches its target; lockReason tells the locked panel which check failed.
     */
    private static boolean canContinue() {
        boolean allowed = true;
        if ((level + 2) % 2 == 1 && secretFound[level / 2] == 0) {
            allowed = false;
            lockReason = 1;
        }
        if (allowed && levelBest[level] < levelTarget[level]) {
            allowed = false;
            lockReason = 0;
        }
        return allowed;
    }

    /**
     * Draws the vertical score meter at the right edge: fill is levelScore as a share of the
     * target, out of 73 pixels. With 600 of 1200 the fill is 36 and the star's spin rate is 1 + 31
     * * 36 / 73 = 16. At or above the target the meter flashes full.
     */
    private static void drawScoreMeter(Graphics graphics) {
        int fill = Math.min(73, levelScore * 73 / levelTarget[level]);
        int top = 110 - (73 - Renderer.frames[42][4] >> 1) + 1;
        int spin = 1 + 31 * fill / 73;
        Renderer.drawStar(graphics, 168, top - 5 + 1, 11, 5, 5, Game.frameCount * spin, 0);
        Renderer.drawStar(graphics, 166, top - 5 - 1, 11, 5, 5, Game.frameCount * spin,
                16711680 + (100 + GameScreen.glowGreen << 8) + (100 + GameScreen.glowBlue));
        graphics.setColor(0);
        graphics.fillRect(165, top + 1, 2, 73);
        graphics.fillRect(166, top, 4, 2);
        graphics.fillRect(169, top + 1, 2, 73);
        graphics.fillRect(166, top + 73, 4, 2);
        if (levelScore >= levelTarget[level]) {
            int color = -2130745856;
            if (levelScore >= levelTarget[level]) {
                color = Game.frameCount % 2 == 0 ? -2130771968 : -2130706688;
            }
            graphics.setColor(color);
            graphics.fillRect(165, top, 4, 73);
        } else {
            Renderer.fillTranslucentRect(graphics, 165, top, 4, 73 - fill, 1711276032);
            graphics.setClip(165, top + 73 - fill, 4, fill);
            int reserved = 0;
            for (int i = 0; i < fill; i++) {
                graphics.setColor(meterColors[(Game.frameCount - i) % meterColors.length]);
                graphics.fillRect(165, top + 73 - i * 4, 4, 4);
            }
            graphics.setClip(0, 0, 176, 220);
        }
        graphics.setColor(16777215);
        graphics.fillRect(164, top + 0, 2, 73);
        graphics.fillRect(165, top - 1, 4, 2);
        graphics.fillRect(168, top + 0, 2, 73);
        graphics.fillRect(165, top + 73 - 1, 4, 2);
    }

    /**
     * Draws the results table: missions completed, target, this score and best score, with the
     * score rows blinking when this score set the best, and check sprites for all missions done
     * and target met.
     */
    private static void drawStats(Graphics graphics, int x, int y) {
        int total = missions[GameScreen.sideIndex * 2 + GameScreen.stageIndex].length;
        graphics.setColor(0);
        graphics.fillRect(11 + x, y, 154, statsHeight);
        Renderer.drawText(graphics, 1, Game.texts[80], 15 + x, y + statsHeaderHeight / 2, -1, 6, -1);
        Renderer.drawText(graphics, 1, GameScreen.completedCount(GameScreen.sideIndex, GameScreen.stageIndex) + "/" + total,
                11 + x + 154 - 19 - 4, y + statsHeaderHeight / 2, -1, 10, -1);
        boolean newBest = false;
        if (levelBest[level] == levelScore) {
            newBest = true;
        }
        int titleY = statsBodyTop + (Renderer.fontOffsets[1] >> 2);
        Renderer.drawText(graphics, 1, Game.texts[81], 15 + x, y + titleY, -1, 20, -1);
        int targetY = titleY + Renderer.lineHeights[1];
        Renderer.drawText(graphics, 1, Game.texts[83], 15 + x, y + targetY, -1, 20, -1);
        Renderer.drawText(graphics, 1, String.valueOf(levelTarget[GameScreen.sideIndex * 2 + GameScreen.stageIndex]),
                11 + x + 154 - 19 - 4, y + targetY, -1, 24, -1);
        int scoreY = targetY + Renderer.lineHeights[1];
        Renderer.drawText(graphics, 1, Game.texts[82], 15 + x, y + scoreY, -1,
                0x14 | (newBest && Game.frameCount % 10 >= 6 ? 256 : 0), -1);
        Renderer.drawText(graphics, 1, String.valueOf(levelScore), 11 + x + 154 - 19 - 4, y + scoreY, -1,
                0x18 | (newBest && Game.frameCount % 10 >= 6 ? 256 : 0), -1);
        int bestY = scoreY + Renderer.lineHeights[1];
        Renderer.drawText(graphics, 1, Game.texts[84], 15 + x, y + bestY, -1,
                0x14 | (newBest && Game.frameCount % 10 >= 6 ? 256 : 0), -1);
        Renderer.drawText(graphics, 1, String.valueOf(levelBest[GameScreen.sideIndex * 2 + GameScreen.stageIndex]),
                11 + x + 154 - 19 - 4, y + bestY, -1, 0x18 | (newBest && Game.frameCount % 10 >= 6 ? 256 : 0), -1);
        if (GameScreen.completedCount(GameScreen.sideIndex, GameScreen.stageIndex) == total) {
            Renderer.drawSprite(49, 156 + x, y + statsHeaderHeight / 2, 0, 0);
        }
        if (levelBest[GameScreen.sideIndex * 2 + GameScreen.stageIndex] >= levelTarget[GameScreen.sideIndex * 2 + GameScreen.stageIndex]) {
            Renderer.drawSprite(49, 156 + x, y + statsHeaderHeight + statsBodyHeight / 2, 0, 0);
        }
        graphics.setColor(8421504);
        graphics.drawRect(11 + x, y, 153, statsHeight - 1);
        graphics.fillRect(11 + x, y + statsHeaderHeight, 154, 1);
        graphics.fillRect(11 + x + 154 - 19, y, 1, statsHeight);
    }

    /**
     * Puts an expanding ring in the first free slot; with all nine busy the ring is dropped.
     */
    private static void addMarker(int type, int x, int y, int color) {
        for (int i = 0; i < 9; i++) {
            if (markers[i][0] == 0) {
                markers[i][0] = type;
                markers[i][1] = x;
                markers[i][2] = y;
                markers[i][3] = 0;
                markers[i][4] = color;
                return;
            }
        }
    }

    /**
     * Draws the rings and, only while riding, grows each radius by 29 per frame; a ring ends after
     * passing 176, its colour fading toward grey by 128 * radius / 176.
     */
    public static void drawMarkers(Graphics graphics) {
        boolean paused = Game.state != 102 && Game.state != 114;
        for (int i = 0; i < 9; i++) {
            switch (markers[i][0]) {
                case 1:
                    graphics.setColor(Renderer.blendColor(markers[i][4], 8947848, 128 * markers[i][3] / 176));
                    graphics.drawRoundRect(markers[i][1] - markers[i][3], markers[i][2] - markers[i][3], markers[i][3] << 1,
                            markers[i][3] << 1, markers[i][3] << 1, markers[i][3] << 1);
                    if (!paused) {
                        markers[i][3] += 29;
                        if (markers[i][3] > 176) {
                            markers[i][0] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void clearMarkers() {
        for (int i = 0; i < 9; i++) {
            markers[i][0] = 0;
        }
    }

    /**
     * Fills the 14 scenery shades and 24 road shades by blending each base colour toward white in
     * steps, then blends the level's theme tint into every shade when it is nonzero.
     */
    private static void buildColorTables() {
        for (int i = 0; i < shadeTable.length; i++) {
            for (int k = 0; k < 14; k++) {
                shadeTable[i][k] = Renderer.blendColor(baseColors[i], 16777215, 128 * k / 14);
            }
        }
        if (themeTints[levelTheme[level]] != 0) {
            for (int i = 0; i < shadeTable.length; i++) {
                for (int k = 0; k < 14; k++) {
                    shadeTable[i][k] = Renderer.blendColor(shadeTable[i][k], themeTints[levelTheme[level]], 16);
                }
            }
        }
        for (int i = 0; i < roadShades.length; i++) {
            for (int k = 0; k < 24; k++) {
                roadShades[i][k] = Renderer.blendColor(roadColors[i], 16777215, 219 * k / 24);
            }
        }
        if (themeTints[levelTheme[level]] != 0) {
            for (int i = 0; i < roadShades.length; i++) {
                for (int k = 0; k < 24; k++) {
                    roadShades[i][k] = Renderer.blendColor(roadShades[i][k], themeTints[levelTheme[level]], 16);
                }
            }
        }
    }

    /**
     * True only in mode 2.
     */
    private static boolean isRaceMode() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }
}
