/*
 * Runs a pseudo-3D road course. loadTrack reads segments, objects and zones from a resource, and
 * updateTrack turns them into a ring of ten road slices ahead of the camera. The project functions
 * map slice points onto a 352 by 416 screen with fixed-point perspective. initState, update,
 * handleKey and paint each switch on GameLoop.state (codes 100 to 120) to set up, advance, steer
 * and draw the countdown, driving, mission screens, pause menu, loading screen and results. Each
 * tick runs car logic, then slice generation. Paint draws the sky, then the slices from far to
 * near with their decorations, objects, zones and opponents, then the HUD, while tricks build a
 * multiplied combo score that collectScore banks.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so there is one shared race view; initState, update, handleKey
 * and paint all dispatch on GameLoop.state.
 */
public final class RaceView {
  /**
   * loadTrack appends an underscore and the track number to this prefix, so track 3 reads the
   * resource named by the prefix followed by _3.
   */
  public static String resourcePrefix = "/track";
  /**
   * Current track, 0 to 5; trackIndex / 2 picks the track pair, which selects unlock flags and the
   * free-ride best row, and trackIndex % 2 the side within the pair.
   */
  public static int trackIndex;
  /**
   * Width of the horizon strip image; drawBackground uses it as the tiling step.
   */
  public static int tileWidth;
  /**
   * Horizontal scroll of the horizon strip. initState starts it at 1073741823, and updateRace
   * lowers it every tick by an amount tied to the curve and the player's speed.
   */
  public static int scrollPos;
  /**
   * RGB triples for the top of the sky gradient, one per sky palette; drawBackground steps from
   * these toward skyBottomColors over six bands.
   */
  public static int[][] skyTopColors = {{40, 90, 200}, {110, 120, 140}, {70, 40, 120}};
  public static int[][] skyBottomColors = {{170, 210, 255}, {200, 205, 215}, {255, 170, 90}};
  /**
   * Per-track lookup indexed by trackIndex: tracks 0 and 1 use sky palette 0, tracks 2 and 3
   * palette 1, and tracks 4 and 5 palette 2; the tint in tintColors follows the same index.
   */
  public static final byte[] skyPaletteIndex = {0, 0, 1, 1, 2, 2};
  /**
   * Per-track horizon tile set: image 46 plus this value supplies tileWidth, and sprite 39 plus it
   * is tiled along the horizon, so tracks 0 and 1 use set 2.
   */
  public static final byte[] tileSetIndex = {2, 2, 0, 0, 1, 1};
  /**
   * Per-segment track data; loadTrack replaces every one of these arrays with one sized to
   * segmentCount.
   */
  public static int[] segmentStart;
  public static int[] segmentLength;
  /**
   * Upper and lower clamps for speedAccum while the slice generator is inside this segment.
   */
  public static int[] segmentCeil;
  public static int[] segmentFloor;
  /**
   * Added to speedAccum on every generator substep; speedAccum in turn is summed into posAccum,
   * the road height.
   */
  public static int[] segmentAccel;
  /**
   * Added to curveAccum on every substep, and curveAccum is summed into distAccum, the sideways
   * road offset; updateRace also scales it into the horizon scroll.
   */
  public static int[] segmentDecel;
  /**
   * Two flag words per segment, one per side (0 left, 1 right): the high byte picks ground
   * decoration and the low byte picks edge decoration in updateTrack.
   */
  public static short[][] segmentFlags;
  public static int segmentCount;
  /**
   * Sum of all segment lengths, computed in initState; updateTrack reduces slice positions by it
   * to find lap-relative places.
   */
  public static int trackLength;
  public static final int[] stepLengths;
  /**
   * The next six arrays form a ring of 10 road slices spaced 8192 track units apart, written by
   * updateTrack. posHistory holds the road height at each slice, and larger values draw lower on
   * screen.
   */
  public static int[] posHistory;
  /**
   * Track distance of each slice; neighbouring slices differ by exactly 8192, which is what the >>
   * 13 interpolations elsewhere depend on.
   */
  public static int[] timeHistory;
  /**
   * Segment the generator cursor was in after each slice was written; segmentIndexNow is read from
   * here.
   */
  public static int[] segIndexHistory;
  /**
   * Accumulated sideways offset of the road centre at each slice.
   */
  public static int[] distHistory;
  /**
   * Sideways change from this slice to the next. It is written one slice late, once the following
   * slice exists, and its sign picks which side drawRoadSegment decorates first.
   */
  public static int[] speedHistory;
  /**
   * Sideways road offset relative to the camera heading: distHistory minus the straight-line drift
   * the current curveRate would produce, rebuilt each frame as slices are drawn.
   */
  public static int[] curvePosHistory;
  /**
   * Decoration shape per slice and side for the ground layer, an index into decorVertices and
   * decorShapes; 255 means nothing is drawn.
   */
  public static int[][] groundDecor;
  /**
   * Same as groundDecor for the edge layer, drawn after the ground layer on each side.
   */
  public static int[][] edgeDecor;
  /**
   * Up to four zone pieces per slice. zoneX is the sideways position, where 321 marks an empty
   * slot because drawing only accepts values up to 320; zoneY is the height and zoneNumber the row
   * in segmentZones.
   */
  public static int[][] zoneX;
  public static int[][] zoneY;
  public static int[][] zoneNumber;
  /**
   * Bit flags per slice: 1 marks a mission start on that slice, 2 the slice 32768 units (four
   * slices) later, and 4 any slice in that span; segmentObjIndex holds the mission for bits 1 and
   * 4.
   */
  public static byte[] segmentVisibility;
  public static byte[] segmentObjIndex;
  /**
   * Ring index of the newest, farthest slice.
   */
  public static int nearIndex;
  /**
   * Segment, and offset within it, where the next slice will be generated.
   */
  public static int segmentCursor;
  public static int segmentOffset;
  /**
   * Generator integrators carried across slices: speedAccum and posAccum integrate height,
   * curveAccum and distAccum integrate sideways offset.
   */
  public static int speedAccum;
  public static int posAccum;
  public static int distAccum;
  public static int curveAccum;
  /**
   * Sideways drift of the straight camera heading at the slice being drawn; updateTrack sets it
   * for the farthest slice and drawRoadSegment steps it back by curveRate per slice.
   */
  public static int cameraCurve;
  /**
   * Four upgrade levels, raised one step by the gear reward in initState state 112.
   */
  public static int[] gearLevels;
  /**
   * Screen row base for the road: 208 minus the player's ground height, so the road under the
   * camera stays near row 208; every projected y adds it.
   */
  public static int horizonY;
  /**
   * cameraPitch is the target tilt taken from the slope under the camera, and cameraAngle eases
   * toward it by 512 per tick; the project functions use cameraAngle >> 8.
   */
  public static int cameraPitch;
  public static int cameraAngle;
  /**
   * Output of the project functions. Callers read them straight after each call, so a later
   * projection overwrites the previous result.
   */
  public static int screenX;
  public static int screenY;
  /**
   * Depth at or below which drawRoadSegment clips a slice's near end by interpolation and switches
   * zones to the near projections.
   */
  public static int splitPos;
  /**
   * Camera position along the track. resetRace sets it to the start distance plus trackLength, and
   * every slice depth is measured relative to it.
   */
  public static int timeNow;
  /**
   * Segment under the camera, taken from segIndexHistory on each updateTrack; reaching the last
   * segment starts the run-out.
   */
  public static int segmentIndexNow;
  /**
   * nearSegment is the slice at or just behind the camera, and nearestIdx is the slice after it;
   * updateTrack finds both again on every call.
   */
  public static int nearSegment;
  public static int nearestIdx;
  /**
   * Sideways road offset under the camera, interpolated between nearSegment and nearestIdx.
   */
  public static int trackOffsetX;
  /**
   * Reference x for project: trackOffsetX plus three quarters of the player's sideways position,
   * so the view follows the car only partly.
   */
  public static int cameraBaseX;
  /**
   * curveRate is the interpolated sideways slope at the camera. curveDelta is the height change
   * across the camera's slice, and it also sets cameraPitch.
   */
  public static int curveRate;
  public static int curveDelta;
  /**
   * Base colours for the 19 rows of roadPalette; model faces, decor shapes and zones pick a row by
   * index.
   */
  public static final int[] bodyColors;
  /**
   * 19 rows of 14 shades, filled by buildPalettes; callers pick the shade column from distance, so
   * farther geometry uses higher columns.
   */
  public static final int[][] roadPalette;
  /**
   * Single base colour for skyPalette, whose 24 shades fill the road band between slice edges.
   */
  public static final int[] horizonColors;
  public static final int[][] skyPalette;
  /**
   * Models for object types 1 to 10 as (x, y, z) vertices. z is a depth offset from the object's
   * slice, so the -1536 and -2048 of types 1 to 6 reach back toward the camera; index 0 and types
   * 11 and up have no model.
   */
  public static final int[][][] obstacleVertices;
  /**
   * Triangles for each model as {a, b, c, roadPalette row}; types 1 to 6 have one triangle list,
   * and types 7 to 10 have two lists that drawTrackSprites draws in turn.
   */
  public static final int[][][][] obstacleFaces;
  /**
   * Decoration vertices per shape index: sideways offsets outward from the road edge (mirrored for
   * the right side), height, and a depth that the loop below rescales.
   */
  public static final int[][][] decorVertices;
  /**
   * Primitive lists per decoration shape. The first value picks line (0), rectangle (1), triangle
   * (2) or one-pixel vertical bar (3); point indices count the two road edge points first, so
   * vertex k is point k + 2.
   */
  public static final int[][][] decorShapes;
  /**
   * Scratch buffer of projected points shared by drawRoadPolygon and drawTrackSprites; 19 rows
   * cover the largest model's 18 vertices.
   */
  public static final int[][] projectedPoints;
  /**
   * Number of active cars. cars[0] is the car the camera follows; slots 1 to 3 hold opponents or a
   * mission car.
   */
  public static int carCount;
  public static Car[] cars;
  /**
   * Sprite size level for each 1024-unit depth band, built once by buildDistanceScale and indexed
   * by (distance ahead + 2000) >> 10.
   */
  public static int[] distanceScale;
  /**
   * Relative on-screen widths in thousandths of the width at depth 4096; buildDistanceScale moves
   * to the next level once a width falls to the next entry.
   */
  public static final int[] scaleTable;
  /**
   * Zone rows of 9 ints read by loadTrack: start distance, length, x at start and end, height at
   * start and end, width at [6], and at [8] the kind (0, 1 or 2) that picks how drawRoadSegment
   * renders it.
   */
  public static int[][] segmentZones;
  public static int[] laneX;
  public static int[] laneY;
  /**
   * Read by drawHud to flash panel string 350 on score tracks; initState and resetRace clear it.
   */
  public static boolean atChallenge;
  /**
   * Sprite frame per object type; -1 means the type has no sprite, so drawRoadSegment draws it as
   * a model or skips it.
   */
  public static final short[] spriteIds;
  /**
   * Collision half-width and height per object type; type 0 items use itemWidths and itemHeights
   * instead.
   */
  public static final int[] objWidths;
  public static final int[] objHeights;
  /**
   * Per-frame height steps of the star bounce. They sum to zero, so a full nine-frame bounce ends
   * at the starting height.
   */
  public static final int[] bonusOffsets;
  /**
   * Indexed by a star's state column [6]: bonusSizes is passed to the sprite draw, and bonusSway
   * nudges the star 6 units sideways per frame during the two bounce states.
   */
  public static final int[] bonusSizes;
  public static final int[] bonusSway;
  /**
   * Type 0 items, indexed by objectData column 1: sprite frame, collision half-width and height,
   * and the scale step passed to drawSpriteScaled.
   */
  public static final short[] trackItemIds;
  public static final short[] itemWidths;
  public static final short[] itemHeights;
  public static final short[] itemSpriteSteps;
  /**
   * One row per placed object, read by loadTrack: type, item index, track distance (a multiple of
   * 8192), sideways position in percent, owning mission, and height above the road. Columns 6 and
   * 7 start at 0 and hold animation state during the run.
   */
  public static int[][] objectData;
  /**
   * Next objectData row to place; it wraps to 0 so objects repeat every lap.
   */
  public static int objCount;
  /**
   * Ring of 20 placed objects. New ones go to ever lower slots starting from objSlot, so walking
   * upward from objSlot visits them from farthest to nearest.
   */
  public static int[] objIndexes;
  /**
   * Absolute track distance of each placed object, equal to the timeHistory value of the slice it
   * stands on.
   */
  public static int[] objDistances;
  /**
   * Sideways centre in road units, from -320 at 0 percent to 320 at 100 percent.
   */
  public static int[] objOffsets;
  /**
   * Height of the object's base: slice height minus its objectData height offset.
   */
  public static int[] objDepths;
  /**
   * Mission index that owns each placed object, compared against activeMission.
   */
  public static byte[] objOwners;
  /**
   * Set once a car has taken or counted the object, so each one counts once.
   */
  public static boolean[] objHit;
  /**
   * objSlot is the newest ring slot. objCursor is the walking cursor, which checkCarCollisions and
   * drawBackground reset to objSlot.
   */
  public static int objSlot;
  public static int objCursor;
  /**
   * Points per trick index, added to scoreBase by showMessage.
   */
  public static final int[] scoreValues;
  /**
   * String ids for the speed-mission label, selected by mission parameter [5].
   */
  public static final int[] levelBonuses;
  /**
   * Height of digit frame 383. Draw.frames must be loaded before this class initialises, because
   * several constants below read it.
   */
  public static final int digitHeight;
  /**
   * Two trick lines above the big score; showMessage always writes the newest to index 1.
   */
  public static String[] messageLines;
  /**
   * scoreBase holds the running combo's points and scoreTotal the value shown on screen.
   * multiplierDisplay is the combo multiplier in tenths (10 is 1.0), and comboCount counts the
   * tricks in the current combo.
   */
  public static int scoreBase;
  public static int scoreTotal;
  public static int multiplierDisplay;
  public static int comboCount;
  /**
   * messageVisible shows the combo display. messageDone marks a finished combo, and messageTime
   * records when it finished; updateRace hides the display 1750 ms after that.
   */
  public static boolean messageVisible;
  public static boolean messageDone;
  public static long messageTime;
  /**
   * Banked points for the current run or mission.
   */
  public static int score;
  /**
   * Missions per track, from loadMissions. Each row is kind, reward tag, then the kind's
   * parameters: [2] is multiplied by 15 into the timer, [3] is the start distance already
   * multiplied by 8192, and [4] is the goal.
   */
  public static int[][][] trackData;
  /**
   * Best result per track and mission, in whatever unit the mission kind measures.
   */
  public static int[][] bestScores;
  /**
   * bestScore is the best banked total per track, and targetScore is the score to beat, read from
   * the missions file.
   */
  public static int[] bestScore;
  public static int[] targetScore;
  /**
   * Per track pair: set to 1 once a hidden item of type 15, 16 or 17 has been collected.
   */
  public static byte[] unlockedFlags;
  /**
   * Best finishing place per track, stored as rank plus 1 so that 0 means no finish yet.
   */
  public static byte[] starRatings;
  /**
   * Missions already completed, per track.
   */
  public static boolean[][] missionDone;
  /**
   * Mission shown on the offer screen and mission currently running; -1 means none.
   */
  public static int offeredMission;
  public static int activeMission;
  /**
   * Row of trackData for the running mission; missionType holds its kind.
   */
  public static int[] missionData;
  public static int missionType;
  /**
   * Mission time left in ticks; the HUD shows (trackTimer + 15) / 15.
   */
  public static int trackTimer;
  /**
   * Progress counters for the mission kinds, compared with the goal fields below when the timer
   * runs out.
   */
  public static int speedScore;
  public static int pickupCount;
  public static int hitCount;
  public static int gatesPassed;
  public static int starCount;
  public static int photoScore;
  public static int missionGoal;
  public static int hitGoal;
  public static int gateGoal;
  public static int pickupGoal;
  public static int starGoal;
  /**
   * Set of trick-index bits that count toward the speed mission, taken from bonusTable.
   */
  public static int trickMask;
  public static int speedLabelId;
  /**
   * Speed-mission points from the current combo. collectScore banks them into speedScore, and
   * endRace copies speedScore back into this field.
   */
  public static int pendingSpeedScore;
  /**
   * Free-ride best score per track pair and side.
   */
  public static int[][] freeRideBest;
  /**
   * Boss mission: starting health, current health, and ticks since health reached zero.
   */
  public static int bossHealthMax;
  public static int bossHealth;
  public static int bossDefeatTimer;
  /**
   * Six boss-mission shots of eight ints each: active flag, age, x, y, distance, x step, y step,
   * previous distance.
   */
  public static final int[][] particles;
  /**
   * Picks the fail text: string 339 plus this value.
   */
  public static int failReason;
  /**
   * Bit sets over trick indices, one chosen by mission parameter [5].
   */
  public static final int[] bonusTable;
  /**
   * Layout constants derived from font heights. The screen is 352 by 416, and each block is
   * centred with (416 - total) / 2.
   */
  public static final int hudHeight;
  public static int trackType;
  public static int countdown;
  public static int countdownTicks;
  public static final int layoutTop;
  public static final int layoutMid;
  public static final int layoutBottom;
  public static final int layoutPad;
  public static final int layoutTotal;
  public static final int layoutY;
  public static final int layoutBar;
  public static final int layoutGap;
  public static final int menuTotal;
  public static final int menuY;
  public static final int menuGap;
  public static final int panelHeight;
  public static final int panelTotal;
  public static final int panelY;
  /**
   * Mission best before this attempt, kept so the success screen can compare against it.
   */
  public static int lastScore;
  /**
   * String ids for the pause menu items; the sound and vibration items carry one string per state.
   */
  public static final short[] resumeItem;
  public static final short[] soundItem;
  public static final short[] vibrationItem;
  public static final short[] quitItem;
  public static final short[] abortItem;
  public static final short[] tricksItem;
  /**
   * Menu positions returned by SpriteMenu.addItem, or -1 for items that were not added.
   */
  public static int idResume;
  public static int idSound;
  public static int idVibrate;
  public static int idQuit;
  public static int idAbort;
  public static int idTricks;
  /**
   * Height and top of the retry menu panel, set in initState state 118.
   */
  public static int statsBottom;
  public static int statsTop;
  public static short[][] resultMenuItems;
  /**
   * Sizes taken from frames 393 and 394, the balance gauges; the marker bars are 1.5 times the
   * frame width or height.
   */
  public static final int gaugeSize;
  public static final int gaugeWidth;
  public static final int boostSize;
  public static final int boostHeight;
  public static final int hudOffset;
  /**
   * Slide-in offsets for HUD boxes, set by startHudSlide and halved on every drawHud call.
   */
  public static int scoreSlide;
  public static int goalSlide;
  public static int barSlide;
  public static final int hudHalfGap;
  /**
   * Line count, height and top of the reward message in state 112.
   */
  public static int bonusLineCount;
  public static int messageHeight;
  public static int messageTop;
  /**
   * levelRank rises to at most 5 through rewards; stageIndex is the furthest stage reached.
   */
  public static int levelRank;
  public static int stageIndex;
  /**
   * One-entry string id list and flag list passed to Draw.wrapText and drawParagraph.
   */
  public static final short[] messageBuffer;
  public static final byte[] messageFlags;
  /**
   * Which of the two yes/no choices is highlighted: true for the left one.
   */
  public static boolean messageActive;
  public static final int statsHeight;
  public static final int statsY;
  /**
   * Free-ride best before this run, shown on its results screen.
   */
  public static int lastTarget;
  /**
   * Wrapped line count and top row of the loading tip.
   */
  public static int resultLines;
  public static int resultY;
  /**
   * bestCount accumulates banked points toward the track's score target; pendingCount saves it
   * when a mission is offered.
   */
  public static int bestCount;
  public static int pendingCount;
  /**
   * Results panel rows sized to fit both the text and frame 49.
   */
  public static final int pillarTop;
  public static final int pillarMid;
  public static final int pillarTotal;
  public static final int pillarOffset;
  public static final int resultPanelHeight;
  public static final int resultPanelTop;
  /**
   * Burst effect slots: three at once, each living 24 frames, with the tail starting to move at
   * half life.
   */
  public static byte particleSlots;
  public static int particleLife;
  public static int particleHalf;
  public static int particleMax;
  public static int particleLift;
  public static boolean[] particleUsed;
  public static int[] particleAge;
  /**
   * Photo-mission viewfinder geometry, recomputed on each drawHud call.
   */
  public static int viewfinderLeft;
  public static int frameX;
  public static int reticleX;
  public static int viewfinderTop;
  public static int frameY;
  public static int reticleY;
  /**
   * Ticks since the photo mission started; the first 30 draw the lock-on bar.
   */
  public static int lockTimer;
  public static int flashTimer = 1;
  /**
   * True while the photo frame lies fully inside the viewfinder area in the current frame.
   */
  public static boolean targetInFrame;
  /**
   * Letters and parameter counts for the mission kinds in the missions file; kind k is stored as
   * index k and has missionParamCounts[k] numbers.
   */
  public static final char[] missionKindCodes;
  public static final int[] missionParamCounts;
  /**
   * Letters for the mission reward tag.
   */
  public static final char[] missionTagCodes;
  /**
   * Which retry prompt state 118 shows: 1 when the track pair is locked, 0 when the target score
   * was missed.
   */
  public static int promptKind;
  /**
   * Cycle colours for the score meter.
   */
  public static final int[] flashColors;
  /**
   * Nine ring popups: kind (0 means free), centre x, centre y, radius, colour.
   */
  public static int[][] popups;
  /**
   * Tint per sky palette, blended into both palettes; 0 means no tint.
   */
  public static final int[] tintColors;

  static {
    // Placeholder arrays; loadTrack replaces each with one sized to the track.
    segmentStart = new int[100];
    segmentLength = new int[100];
    segmentCeil = new int[100];
    segmentFloor = new int[100];
    segmentAccel = new int[100];
    segmentDecel = new int[100];
    segmentFlags = new short[100][2];
    stepLengths = new int[]{0, 3, 6, 8, 10, 12};
    // Slice rings: 10 slices, 8192 apart, cover 81920 track units.
    posHistory = new int[10];
    timeHistory = new int[10];
    segIndexHistory = new int[10];
    distHistory = new int[10];
    speedHistory = new int[10];
    curvePosHistory = new int[10];
    groundDecor = new int[10][2];
    edgeDecor = new int[10][2];
    zoneX = new int[10][4];
    zoneY = new int[10][4];
    zoneNumber = new int[10][4];
    segmentVisibility = new byte[10];
    segmentObjIndex = new byte[10];
    gearLevels = new int[4];
    bodyColors = new int[]{11057368, 14164000, 9476264, 2113736, 9132587, 9215164, 12898536, 5266024, 13144152, 8015396,
        13641768, 8394776, 15265012, 5002340, 15777824, 2138176, 2644168, 1587320, 15759392};
    // Rows are filled by buildPalettes at every race start.
    roadPalette = new int[bodyColors.length][14];
    horizonColors = new int[]{10526880};
    skyPalette = new int[horizonColors.length][24];
    // Index 0 is null because type 0 items are sprites.
    obstacleVertices = new int[][][]{
      null,
      {{-50, 0, -1536}, {50, 0, -1536}, {-50, -40, 0}, {50, -40, 0}, {-50, 0, 0}, {50, 0, 0}},
      {{-70, 0, -1536}, {70, 0, -1536}, {-70, -40, 0}, {70, -40, 0}, {-70, 0, 0}, {70, 0, 0}},
      {{-100, 0, -1536}, {100, 0, -1536}, {-100, -40, 0}, {100, -40, 0}, {-100, 0, 0}, {100, 0, 0}},
      {{-60, 0, -2048}, {60, 0, -2048}, {-60, -80, 0}, {60, -80, 0}, {-60, 0, 0}, {60, 0, 0}},
      {{-80, 0, -2048}, {80, 0, -2048}, {-80, -80, 0}, {80, -80, 0}, {-80, 0, 0}, {80, 0, 0}},
      {{-110, 0, -2048}, {110, 0, -2048}, {-110, -80, 0}, {110, -80, 0}, {-110, 0, 0}, {110, 0, 0}},
      {{-108, 0, 0}, {-108, 0, -16}, {-108, -150, -16}, {-108, -150, 0}, {-92, 0, -16}, {-92, -150, -16}, {-92, 0, 0},
        {-92, -150, 0}, {92, 0, -16}, {92, -150, -16}, {92, 0, 0}, {92, -150, 0}, {108, 0, -16}, {108, -150, -16},
        {108, 0, 0}, {108, -150, 0}, {-92, -125, -16}, {92, -125, -16}},
      {{-108, 0, 0}, {-108, 0, -16}, {-108, -150, -16}, {-108, -150, 0}, {-92, 0, -16}, {-92, -150, -16}, {-92, 0, 0},
        {-92, -150, 0}, {92, 0, -16}, {92, -150, -16}, {92, 0, 0}, {92, -150, 0}, {108, 0, -16}, {108, -150, -16},
        {108, 0, 0}, {108, -150, 0}, {-92, -125, -16}, {92, -125, -16}},
      {{-128, 0, 0}, {-128, 0, -16}, {-128, -80, -16}, {-128, -80, 0}, {-112, 0, -16}, {-112, -80, -16}, {-112, 0, 0},
        {-112, -80, 0}, {112, 0, -16}, {112, -80, -16}, {112, 0, 0}, {112, -80, 0}, {128, 0, -16}, {128, -80, -16},
        {128, 0, 0}, {128, -80, 0}, {-112, -50, -16}, {112, -50, -16}},
      {{-128, 0, 0}, {-128, 0, -16}, {-128, -30, -16}, {-128, -30, 0}, {-112, 0, -16}, {-112, -30, -16}, {-112, 0, 0},
        {-112, -30, 0}, {112, 0, -16}, {112, -30, -16}, {112, 0, 0}, {112, -30, 0}, {128, 0, -16}, {128, -30, -16},
        {128, 0, 0}, {128, -30, 0}, {-112, -15, -16}, {112, -15, -16}}
    };
    // The last value of each triangle is its roadPalette row.
    obstacleFaces = new int[][][][]{
      null,
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{0, 4, 2, 9}, {1, 5, 3, 9}, {0, 1, 3, 8}, {0, 3, 2, 8}}},
      {{{1, 0, 3, 11}, {1, 3, 2, 11}, {8, 10, 11, 11}, {8, 11, 9, 11}, {2, 5, 7, 10}, {2, 7, 3, 10}, {9, 13, 15, 10},
        {9, 15, 11, 10}, {1, 4, 5, 10}, {1, 5, 2, 10}, {8, 12, 13, 10}, {8, 13, 9, 10}, {5, 9, 17, 14},
        {5, 17, 16, 14}},
        {{4, 6, 7, 11}, {4, 7, 5, 11}, {12, 14, 15, 11}, {12, 15, 13, 11}, {2, 5, 7, 10}, {2, 7, 3, 10},
        {9, 13, 15, 10}, {9, 15, 11, 10}, {1, 4, 5, 10}, {1, 5, 2, 10}, {8, 12, 13, 10}, {8, 13, 9, 10}, {5, 9, 17, 14},
        {5, 17, 16, 14}}},
      {{{1, 0, 3, 11}, {1, 3, 2, 11}, {8, 10, 11, 11}, {8, 11, 9, 11}, {2, 5, 7, 10}, {2, 7, 3, 10}, {9, 13, 15, 10},
        {9, 15, 11, 10}, {1, 4, 5, 10}, {1, 5, 2, 10}, {8, 12, 13, 10}, {8, 13, 9, 10}, {5, 9, 17, 15},
        {5, 17, 16, 15}},
        {{4, 6, 7, 11}, {4, 7, 5, 11}, {12, 14, 15, 11}, {12, 15, 13, 11}, {2, 5, 7, 10}, {2, 7, 3, 10},
        {9, 13, 15, 10}, {9, 15, 11, 10}, {1, 4, 5, 10}, {1, 5, 2, 10}, {8, 12, 13, 10}, {8, 13, 9, 10}, {5, 9, 17, 15},
        {5, 17, 16, 15}}},
      {{{1, 0, 3, 17}, {1, 3, 2, 17}, {8, 10, 11, 17}, {8, 11, 9, 17}, {2, 5, 7, 16}, {2, 7, 3, 16}, {9, 13, 15, 16},
        {9, 15, 11, 16}, {1, 4, 5, 16}, {1, 5, 2, 16}, {8, 12, 13, 16}, {8, 13, 9, 16}, {5, 9, 17, 18},
        {5, 17, 16, 18}},
        {{4, 6, 7, 17}, {4, 7, 5, 17}, {12, 14, 15, 17}, {12, 15, 13, 17}, {2, 5, 7, 16}, {2, 7, 3, 16},
        {9, 13, 15, 16}, {9, 15, 11, 16}, {1, 4, 5, 16}, {1, 5, 2, 16}, {8, 12, 13, 16}, {8, 13, 9, 16}, {5, 9, 17, 18},
        {5, 17, 16, 18}}},
      {{{1, 0, 3, 17}, {1, 3, 2, 17}, {8, 10, 11, 17}, {8, 11, 9, 17}, {2, 5, 7, 16}, {2, 7, 3, 16}, {9, 13, 15, 16},
        {9, 15, 11, 16}, {1, 4, 5, 16}, {1, 5, 2, 16}, {8, 12, 13, 16}, {8, 13, 9, 16}, {5, 9, 17, 18},
        {5, 17, 16, 18}},
        {{4, 6, 7, 17}, {4, 7, 5, 17}, {12, 14, 15, 17}, {12, 15, 13, 17}, {2, 5, 7, 16}, {2, 7, 3, 16},
        {9, 13, 15, 16}, {9, 15, 11, 16}, {1, 4, 5, 16}, {1, 5, 2, 16}, {8, 12, 13, 16}, {8, 13, 9, 16}, {5, 9, 17, 18},
        {5, 17, 16, 18}}},
      null,
      null,
      null,
      null,
      null,
      null,
      null
    };
    decorVertices = new int[][][]{
      null,
      null,
      {{-26, -90, 0}, {-18, 0, 0}, {-18, -90, 0}, {14, -80, 0}, {-18, -70, 0}},
      {{-26, -90, 0}, {-18, 0, 0}, {-18, -90, 0}, {14, -80, 0}, {-18, -70, 0}},
      {{-26, -90, 0}, {-18, 0, 0}, {-18, -90, 0}, {14, -80, 0}, {-18, -70, 0}},
      null,
      {{-34, -50, 0}, {-26, 0, 0}, {-30, -44, 0}, {-30, -44, 1024}, {-30, -24, 0}, {-30, -24, 1024}},
      {{-36, -60, 0}, {-24, 0, 0}, {-30, -44, 0}, {-30, -44, 1024}, {-30, -24, 0}, {-30, -24, 1024}},
      {},
      {},
      {},
      {},
      {{-90, 0, 0}, {-90, 0, 1024}, {-40, 0, 512}},
      {},
      {},
      {},
      {},
      {}
    };
    // depth values are stored in eighths
    for (int i = 0; i < decorVertices.length; i++) {
      if (decorVertices[i] != null) {
        for (int k = 0; k < decorVertices[i].length; k++) {
          // A z of 1024 becomes 8192, exactly one slice, so such a vertex lands on the next slice.
          decorVertices[i][k][2] <<= 3;
        }
      }
    }
    // Entries with index 0 or 1, or with no primitives, draw nothing.
    decorShapes = new int[][][]{
      null,
      null,
      {{1, 2, 3, 13}, {2, 4, 5, 6, 1}},
      {{1, 2, 3, 13}, {2, 4, 5, 6, 3}},
      {{1, 2, 3, 13}, {2, 4, 5, 6, 1}},
      null,
      {{1, 2, 3, 4}, {0, 4, 5, 4}, {0, 6, 7, 4}},
      {{1, 2, 3, 4}, {0, 4, 5, 4}, {0, 6, 7, 4}},
      {},
      {},
      new int[0][],
      {},
      {{2, 4, 2, 3, 6}},
      {},
      {},
      {},
      {},
      {},
      null
    };
    projectedPoints = new int[19][2];
    carCount = 0;
    // Four car slots; initState state 117 creates the ones the race uses.
    cars = new Car[4];
    // Twelve levels; buildDistanceScale caps the level at 11.
    scaleTable = new int[]{1000, 900, 775, 650, 525, 425, 325, 250, 200, 150, 100, 75};
    laneX = new int[4];
    laneY = new int[4];
    spriteIds = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 258, 270, 320, 332, 408, 420, 433};
    objWidths = new int[]{0, 50, 70, 100, 60, 80, 110, 100, 100, 120, 120, 40, 40, 25, 40, 40, 40, 40};
    objHeights = new int[]{1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    bonusOffsets = new int[]{12, 9, 6, 3, 0, -3, -6, -9, -12};
    bonusSizes = new int[]{0, 2, 0, 2};
    bonusSway = new int[]{0, 0, 6, -6};
    trackItemIds = new short[]{234, 220, 221, 246};
    itemWidths = new short[]{30, 24, 24, 49};
    itemHeights = new short[]{50, 104, 131, 30};
    itemSpriteSteps = new short[]{320, 320, 320, 320};
    objIndexes = new int[20];
    objDistances = new int[20];
    objOffsets = new int[20];
    objDepths = new int[20];
    objOwners = new byte[20];
    objHit = new boolean[20];
    scoreValues = new int[]{20, 25, 30, 35, 15, 200, 400, 700, 1000, 1400, 200, 400, 700, 1000, 1400, 600, 1300, 2000,
        700, 1400, 2100, 5, 10, 300, 500, 2500, 2500, 2500, 2500, 2500, 2500, 2500};
    levelBonuses = new int[]{128, 373, 374, 375, 74};
    // Frame column 3 is used as a width and column 4 as a height throughout.
    digitHeight = Draw.frames[383][4];
    messageLines = new String[2];
    bestScore = new int[6];
    targetScore = new int[6];
    unlockedFlags = new byte[3];
    starRatings = new byte[6];
    freeRideBest = new int[3][2];
    particles = new int[6][8];
    bonusTable = new int[]{2147483647, 16809952, 2064384, 31, 12582912};
    hudHeight = Draw.fontHeights[0];
    layoutTop = Draw.fontHeights[1] / 2;
    layoutMid = Draw.fontHeights[1] * 5 + layoutTop;
    layoutBottom = Draw.fontHeights[0] + layoutMid;
    layoutPad = Draw.fontHeights[1] / 2;
    layoutTotal = layoutBottom + layoutPad + Draw.fontHeights[0] + Draw.fontHeights[1];
    // With font heights 20 and 16: layoutTop 8, layoutMid 88, layoutBottom 108, layoutTotal 152,
    // so layoutY is 132.
    layoutY = (416 - layoutTotal) / 2;
    layoutBar = Draw.fontHeights[1] * 2;
    layoutGap = Draw.fontHeights[1] / 2;
    menuTotal = Draw.fontHeights[0] + layoutBar + layoutGap + Draw.fontHeights[0] + Draw.fontHeights[1];
    menuY = (416 - menuTotal) / 2;
    menuGap = Draw.fontHeights[1] / 2;
    panelHeight = Draw.fontHeights[1] * 2 + Draw.fontHeights[0] + menuGap;
    panelTotal = Draw.fontHeights[0] + panelHeight;
    panelY = (416 - panelTotal) / 2;
    resumeItem = new short[]{321};
    soundItem = new short[]{47, 48, 49, 50};
    vibrationItem = new short[]{44, 45};
    quitItem = new short[]{322};
    abortItem = new short[]{372};
    tricksItem = new short[]{128};
    resultMenuItems = new short[][]{{323}, {322}};
    gaugeSize = Draw.frames[393][4];
    gaugeWidth = Draw.frames[393][3] + Draw.frames[393][3] / 2;
    boostSize = Draw.frames[394][3];
    boostHeight = Draw.frames[394][4] + Draw.frames[394][4] / 2;
    hudOffset = Draw.fontHeights[1] * 2;
    hudHalfGap = Draw.fontHeights[1] / 2;
    messageBuffer = new short[1];
    messageFlags = new byte[1];
    statsHeight = 104 + Draw.fontHeights[0] * 2 + Draw.fontHeights[1] * 2;
    statsY = (416 - statsHeight) / 2;
    // pillarTop is one text row or the frame 49 height plus 6, whichever is taller; pillarMid does
    // the same for four rows.
    pillarTop = Math.max(Draw.fontHeights[1], Draw.frames[49][4] + 6);
    pillarMid = Math.max(Draw.fontHeights[1] * 4, Draw.frames[49][4] + 6);
    pillarTotal = pillarTop + pillarMid;
    pillarOffset = pillarTop + (pillarMid - Draw.fontHeights[1] * 4) / 2;
    resultPanelHeight = pillarTotal + Draw.fontHeights[0] + 52;
    resultPanelTop = (416 - resultPanelHeight) / 2;
    particleSlots = 3;
    particleLife = 24;
    particleHalf = particleLife / 2;
    particleMax = particleLife / 2;
    particleLift = 20;
    particleUsed = new boolean[particleSlots];
    particleAge = new int[particleSlots];
    missionKindCodes = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K'};
    missionParamCounts = new int[]{3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3};
    missionTagCodes = new char[]{'a', 'b', 'c', 'd'};
    flashColors = new int[]{16711680, 16744448, 16776960, 65280, 65535, 33023, 8388863};
    popups = new int[9][5];
    tintColors = new int[]{6711005, 0, 16750848};
  }

  /**
   * Prepares the state that GameLoop.state now holds, and each case ends by choosing the left and
   * right soft-key icons. State 100 builds the race, state 117 queues asset loading, and the other
   * states set up overlays or record results.
   */
  public static void initState() {
    switch (GameLoop.state) {
      case 100: {
        Config.loadSection((byte) 2);
        // The track arrays must be loaded before anything below sums segments or builds slices.
        loadTrack(trackIndex);
        tileWidth = ((Image) Draw.imageCache[46 + tileSetIndex[trackIndex]][0]).getWidth();
        ((Image) Draw.imageCache[46 + tileSetIndex[trackIndex]][0]).getHeight();
        scrollPos = 1073741823;
        messageVisible = false;
        activeMission = -1;
        bestCount = 0;
        horizonY = 208;
        cameraPitch = 0;
        cameraAngle = 0;
        atChallenge = false;
        for (int k = 0; k < 4; k++) {
          laneX[k] = 0;
          laneY[k] = 0;
        }
        segmentIndexNow = 0;
        trackLength = 0;
        // trackLength must be known before updateTrack, which reduces slice positions by it.
        for (int i = 0; i < segmentCount; i++) {
          trackLength += segmentLength[i];
        }
        // The camera starts 2000 units past the lap start, offset by one trackLength so it lies
        // above the first slice, which updateTrack(true) places at trackLength - 8192.
        timeNow = trackLength + 2000;
        trackOffsetX = 0;
        // Empties the object ring; with objSlot at 19 the first placed object goes to slot 18.
        for (int indexSlot = 0; indexSlot < objIndexes.length; indexSlot++) {
          objIndexes[indexSlot] = 0;
        }
        for (int distanceSlot = 0; distanceSlot < objDistances.length; distanceSlot++) {
          objDistances[distanceSlot] = 0;
        }
        objSlot = 19;
        objDistances[objSlot] = 0;
        objCount = 0;
        score = 0;
        carCount = 1;
        // Only race tracks (type 2) run four cars.
        if (trackType == 2) {
          carCount = 4;
        }
        for (int carIndex = 0; carIndex < carCount; carIndex++) {
          cars[carIndex].start(carIndex);
        }
        clearPopups();
        buildPalettes();
        // distanceScale depends only on the projection, so it is built once.
        if (distanceScale == null) {
          buildDistanceScale();
        }
        // Fills the slice ring. With timeNow = T + 2000, slices are generated at T - 8192, T, and
        // so on up to T + 57344, the first at or past T + 56904, which leaves nearIndex at 8.
        updateTrack(true);
        // Race tracks begin with the countdown; the other types go straight to driving.
        GameLoop.setState(trackType == 2 ? 101 : 102);
        resetRaceStats(true);
        // Mission times are multiplied by 15 to match this frame rate.
        GameLoop.setFps(15);
        GameCanvas.leftIcon = 0;
        GameCanvas.rightIcon = 3;
        return;
      }

      // The countdown shows 3, 2, 1 and then a start string; updateRace handles the timing.
      case 101:
        countdown = 4;
        countdownTicks = 0;
        GameCanvas.leftIcon = 0;
        GameCanvas.rightIcon = 3;
        return;

      case 102:
        GameCanvas.leftIcon = 0;
        GameCanvas.rightIcon = 3;
        return;

      // Mission offer: banks any combo, wraps the mission text (string 352 plus the kind) to 330
      // pixels, and saves bestCount so selectMission can restore it.
      case 103:
        collectScore(true);
        messageBuffer[0] = (short) (352 + trackData[trackIndex][offeredMission][0]);
        messageFlags[0] = 0;
        messageActive = true;
        Draw.wrapText(messageBuffer, messageFlags, 330, 1, -1);
        pendingCount = bestCount;
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      // Mission failed: message string 339 plus failReason.
      case 104:
        messageBuffer[0] = (short) (339 + failReason);
        messageFlags[0] = 0;
        messageActive = true;
        Draw.wrapText(messageBuffer, messageFlags, 330, 1, -1);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      // Mission won: records the result in the unit of its kind. That is score for kinds 0, 6, 7
      // and 10, speedScore for 1, pickups for 2 and 8, hits for 3 and 4, stars for 5 and
      // photoScore for 9.
      case 105:
        // Previous best, kept for the success screen.
        lastScore = bestScores[trackIndex][activeMission];
        switch (missionType) {
          case 0:
          case 6:
          case 7:
          case 10:
            if (score > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = score;
            }
            break;

          case 1:
            if (speedScore > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = speedScore;
            }
            break;

          case 2:
          case 8:
            if (pickupCount > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = pickupCount;
            }
            break;

          case 3:
          case 4:
            if (hitCount > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = hitCount;
            }
            break;

          case 5:
            if (starCount > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = starCount;
            }
            break;

          case 9:
            if (photoScore > bestScores[trackIndex][activeMission]) {
              bestScores[trackIndex][activeMission] = photoScore;
            }
            break;

          default:
            break;
        }
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      case 106:
        buildPauseMenu();
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 2;
        return;

      case 107:
        // Quit confirmation dialog; state 111 below is the abandon-mission dialog.
        GameScreen.initDialog(208, 371, 0, 1, false, false);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 2;
        return;

      case 111:
        GameScreen.initDialog(208, 370, 0, 1, false, false);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 2;
        return;

      // Mission reward: wraps reward text 366 plus the tag, sizes the panel with an extra row for
      // the rank reward, centres it, and applies the reward.
      case 112:
        messageBuffer[0] = (short) (366 + missionData[1]);
        messageFlags[0] = 0;
        bonusLineCount = Draw.wrapText(messageBuffer, messageFlags, 330, 1, -1);
        messageHeight = Draw.fontHeights[0] + hudHalfGap + bonusLineCount * Draw.fontHeights[1];
        if (missionData[1] == 1) {
          messageHeight += Draw.fontHeights[1];
        }
        messageTop = (416 - messageHeight) / 2;
        switch (missionData[1]) {
          case 0:
            // Tag 0 gives one more slot, capped at the default count.
            GameScreen.slotCount++;
            if (GameScreen.slotCount > GameScreen.defaultSlotCount) {
              GameScreen.slotCount = GameScreen.defaultSlotCount;
            }
            break;

          case 1:
            if (levelRank < 5) {
              levelRank++;
            }
            break;

          // Tag 2 raises the first gear level that is below its left neighbour; if all are level,
          // gear 0 rises, to at most 3. So {2,2,1,0} becomes {2,2,2,0}, and {2,2,2,2} becomes
          // {3,2,2,2}.
          case 2: {
            int gearIndex;
            for (gearIndex = 1; gearIndex < 4; gearIndex++) {
              if (gearLevels[gearIndex] < gearLevels[gearIndex - 1]) {
                gearLevels[gearIndex]++;
                break;
              }
            }
            if (gearIndex == 4 && gearLevels[0] < 3) {
              gearLevels[0]++;
            }
            break;
          }

          default:
            break;
        }
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      case 113:
        GameScreen.initInfoList(44, 69, 264, 277, 0, 1);
        GameScreen.addUnlockRows();
        GameCanvas.leftIcon = 0;
        GameCanvas.rightIcon = 2;
        return;

      // Score track finished: keep the best banked total, then save.
      case 115:
        if (bestCount > bestScore[trackIndex]) {
          bestScore[trackIndex] = bestCount;
        }
        Config.save(0);
        Config.save(1);
        Manager.stop();
        Manager.play((byte) 1, false, 0);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      // Free-ride finished: remember the old best for the results screen before replacing it.
      case 116:
        lastTarget = freeRideBest[trackIndex / 2][trackIndex % 2];
        if (score > freeRideBest[trackIndex / 2][trackIndex % 2]) {
          freeRideBest[trackIndex / 2][trackIndex % 2] = score;
        }
        Config.save(0);
        Config.save(1);
        Manager.stop();
        Manager.play((byte) 1, false, 0);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      // Loading screen: queues every image the coming race needs, then flushes the queue; the race
      // is only built in state 100 after a key press.
      case 117: {
        GameCanvas.leftIcon = 0;
        GameCanvas.rightIcon = 0;
        // A first batch (images 4 to 7 and two recolours) is flushed before the full list is
        // queued.
        Draw.clearRequests();
        for (int i = 4; i < 8; i++) {
          Draw.loadImage(i);
        }
        Draw.loadRecoloredImage(4, new byte[]{0, 1, -1});
        Draw.loadRecoloredImage(5, new byte[]{0, 1, -1});
        Draw.flushLoads();

        Draw.clearRequests();
        for (int k = 4; k < 8; k++) {
          Draw.loadImage(k);
        }
        Draw.loadRecoloredImage(4, new byte[]{0, 1, -1});
        Draw.loadRecoloredImage(5, new byte[]{0, 1, -1});
        Draw.loadImage(46 + tileSetIndex[trackIndex]);

        // The player car takes the chosen kind.
        cars[0] = null;
        cars[0] = new Car();
        cars[0].kind = GameScreen.nameIndex;
        Draw.loadFlags[Car.imageIds[cars[0].kind]] = 1;
        Draw.loadFlags[Car.imageIds[cars[0].kind] + 1] = 1;
        Draw.loadImage(Car.imageIds[cars[0].kind]);
        Draw.loadImage(Car.imageIds[cars[0].kind] + 1);
        if (trackType == 2) {
          for (int opponentIndex = 1; opponentIndex < 4; opponentIndex++) {
            cars[opponentIndex] = null;
            cars[opponentIndex] = new Car();
            // Opponents take the next three kinds after the player's, wrapping at 4.
            cars[opponentIndex].kind = (GameScreen.nameIndex + opponentIndex) % 4;
            Draw.loadFlags[Car.imageIds[cars[opponentIndex].kind]] = 0;
            Draw.loadFlags[Car.imageIds[cars[opponentIndex].kind] + 1] = 0;
            Draw.loadImage(Car.imageIds[cars[opponentIndex].kind]);
            Draw.loadImage(Car.imageIds[cars[opponentIndex].kind] + 1);
          }
        }
        Draw.loadImage(39);
        Draw.loadImage(40);
        Draw.loadImage(49);
        Draw.loadImage(18);
        Draw.loadImage(19);
        Draw.loadImage(20);
        Draw.loadImage(38);

        // Extra images for each mission kind present on this track.
        for (int missionIndex = 0; missionIndex < trackData[trackIndex].length; missionIndex++) {
          if (trackData[trackIndex][missionIndex][0] == 8) {
            Draw.loadImage(44);
            continue;
          }
          if (trackData[trackIndex][missionIndex][0] == 5) {
            Draw.loadImage(35);
            continue;
          }
          if (trackData[trackIndex][missionIndex][0] == 7) {
            Draw.loadImage(42);
            Draw.loadImage(43);
            continue;
          }
          if (trackData[trackIndex][missionIndex][0] == 2) {
            Draw.loadImage(41);
            continue;
          }
          if (trackData[trackIndex][missionIndex][0] == 9) {
            Draw.loadImage(45);
            continue;
          }
          if (trackData[trackIndex][missionIndex][0] == 10) {
            Draw.loadFlags[Car.imageIds[(GameScreen.nameIndex + 1) % 4]] = 0;
            Draw.loadFlags[Car.imageIds[(GameScreen.nameIndex + 1) % 4] + 1] = 0;
            Draw.loadImage(Car.imageIds[(GameScreen.nameIndex + 1) % 4]);
            Draw.loadImage(Car.imageIds[(GameScreen.nameIndex + 1) % 4] + 1);
          }
        }

        // Odd tracks also load image 54 plus the pair index.
        if (trackIndex % 2 == 1) {
          Draw.loadImage(54 + trackIndex / 2);
        }
        Draw.loadImage(8);
        Draw.loadRecoloredImage(8, new byte[]{-1, -1});
        // Recolour byte for the chosen colour slot is 2 + slot + kind * 4; slot 1 on kind 2 gives
        // 11.
        if (GameScreen.nameSlotIndex > 0) {
          Draw.loadRecoloredImage(Car.imageIds[GameScreen.nameIndex], new byte[]{
            (byte) (2 + GameScreen.nameSlotIndex + (GameScreen.nameIndex << 2))
          });
          Draw.loadRecoloredImage(Car.imageIds[GameScreen.nameIndex] + 1, new byte[]{
            (byte) (2 + GameScreen.nameSlotIndex + (GameScreen.nameIndex << 2))
          });
          Draw.loadRecoloredImage(Car.imageIds[GameScreen.nameIndex] + 2, new byte[]{
            (byte) (2 + GameScreen.nameSlotIndex + (GameScreen.nameIndex << 2))
          });
        }
        // Random tip text: string 108 plus a random offset.
        int tipIndex = GameCanvas.randomSigned(5);
        messageBuffer[0] = (short) (108 + tipIndex);
        resultLines = Draw.wrapText(messageBuffer, messageFlags, 330, 1, -1);

        // Centres the tip between the header image (plus 26) and row 390; a missing header counts
        // as zero height.
        int headerHeight = Draw.imageCache[7][0] == null ? 0 : ((Image) Draw.imageCache[7][0]).getHeight();
        resultY = 26 + headerHeight + (390 - headerHeight - 26 - Draw.fontHeights[0] - resultLines * Draw.fontHeights[1]) / 2;
        GameLoop.changingState = false;
        Draw.flushLoads();
        return;
      }

      case 118:
        // Retry/exit menu; its panel is one row per item plus a title row and margins, centred on
        // screen.
        SpriteMenu.setup(resultMenuItems, 176, 100, 0, Draw.fontHeights[0], 0, -1, 17, 1, 1, 0);
        statsBottom = SpriteMenu.itemCount * Draw.fontHeights[1] + 52 + (26 + Draw.fontHeights[0]);
        statsTop = (416 - statsBottom) / 2;
        SpriteMenu.topY = (short) (statsTop + 26 + Draw.fontHeights[0] + 26);
        Manager.stop();
        Manager.play((byte) 2, false, 0);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      // Race finished: keep the best place, stored as rank + 1, with 0 meaning no place yet.
      case 119:
        if (starRatings[trackIndex] == 0 || starRatings[trackIndex] > cars[0].rank + 1) {
          starRatings[trackIndex] = (byte) (cars[0].rank + 1);
        }
        Config.save(3);
        Manager.stop();
        Manager.play((byte) 1, false, 0);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      case 120:
        Manager.stop();
        Manager.play((byte) 1, false, 0);
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 0;
        return;

      default:
        return;
    }
  }

  /**
   * Per-tick logic: each state runs the race step and then its own key checks. Afterwards the
   * player car's screen position and shadow row are projected at depth 5096, the depth of the
   * camera's own track position.
   */
  public static void update() {
    switch (GameLoop.state) {
      case 103:
        updateRace();
        // For a mission already completed the offer is a yes/no choice: left/right keys toggle it
        // and select keys confirm.
        if (missionDone[trackIndex][offeredMission]) {
          if (GameCanvas.takeKey((byte) 2, true) || GameCanvas.takeKey((byte) 3, true)) {
            messageActive = !messageActive;
            break;
          }
          if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
            if (messageActive) {
              selectMission(offeredMission, false);
              GameLoop.setState(102);
              break;
            }
            offeredMission = -1;
            activeMission = -1;
            GameLoop.setState(102);
          }
          break;
        }
        // A new mission starts on the first select key.
        if (GameCanvas.takeKey((byte) 4, false) || GameCanvas.takeKey((byte) 5, true)) {
          selectMission(offeredMission, false);
          GameLoop.setState(102);
        }
        break;

      case 104:
        updateRace();
        if (GameCanvas.takeKey((byte) 2, true) || GameCanvas.takeKey((byte) 3, true)) {
          messageActive = !messageActive;
          break;
        }
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
          if (messageActive) {
            // Retry: restarts the mission at its start and puts the car on the ground of the slice
            // under the camera.
            selectMission(activeMission, false);
            cars[0].nextSegment = nearestIdx;
            cars[0].segment = nearSegment;
            cars[0].groundHeight = cars[0].prevAltitude = posHistory[cars[0].segment];
            cars[0].height = cars[0].prevAltitude = cars[0].groundHeight;
            GameLoop.setState(102);
          } else {
            activeMission = -1;
            GameLoop.setState(102);
          }
        }
        break;

      case 105:
        // Exceptions are printed and swallowed here so the state machine keeps running.
        try {
          updateRace();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
        try {
          if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
            // A first completion with a reward tag other than 3 shows the reward screen; otherwise
            // the game returns to driving.
            if (!missionDone[trackIndex][activeMission] && missionData[1] != 3) {
              GameLoop.setState(112);
              missionDone[trackIndex][activeMission] = true;
              activeMission = -1;
            } else {
              missionDone[trackIndex][activeMission] = true;
              activeMission = -1;
              GameLoop.setState(102);
            }
          }
        } catch (Exception keyException) {
          keyException.printStackTrace();
        }
        break;

      case 112:
        updateRace();
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
          activeMission = -1;
          GameLoop.setState(102);
        }
        break;

      // Run-out after the last segment: a crash animation (state 6) cuts speed by a quarter per
      // tick until the animation ends.
      case 114:
        updateRace();
        if (cars[0].state == 6) {
          cars[0].advanceAnimation();
          for (int i = 0; i < GameLoop.speed; i++) {
            // Speed 800 over two ticks becomes 600, then 450.
            cars[0].velocityX = cars[0].velocityX * 3 / 4;
            cars[0].speed = cars[0].speed * 3 / 4;
          }
          if (cars[0].animDone) {
            cars[0].state = 0;
          }
        }
        if (cars[0].state == 10) {
          cars[0].state = 0;
        }
        break;

      case 116:
        updateRace();
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
          GameScreen.exitScreen = 6;
          GameLoop.setState(99);
        }
        break;

      case 117:
        // The race only starts once every queued image has loaded.
        if (GameCanvas.takeKey((byte) 4, true) && Draw.progressIndex == Draw.progressTotal) {
          GameLoop.setState(100);
          Manager.stop();
        }
        break;

      case 119:
        updateRace();
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
          GameScreen.exitScreen = 7;
          GameLoop.setState(99);
        }
        break;

      case 120:
        updateRace();
        if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
          GameLoop.setState(102);
        }
        break;

      default:
        updateRace();
        break;
    }
    // Depth 5096 is where the tilt term is zero.
    project(trackOffsetX + cars[0].posX, horizonY + cars[0].height - cars[0].cameraLift, 5096);
    cars[0].screenPosX = screenX;
    cars[0].screenPosY = screenY;
    // In the air or in states 7 and 8, the shadow sits at ground height instead of car height.
    if (cars[0].airborne || cars[0].state == 7 || cars[0].state == 8) {
      projectY(horizonY + cars[0].groundHeight - cars[0].cameraLift, 5096);
    }
    cars[0].shadowY = screenY;
  }

  /**
   * One race tick. While racing it handles input, ranking, the mission timer, state changes and
   * car updates; slice generation runs in every state; camera easing and horizon scroll run only
   * while racing.
   */
  private static void updateRace() {
    // True in every state except countdown (101), driving (102) and run-out (114); then only
    // updateTrack and cameraBaseX run.
    boolean raceInactive = GameLoop.state != 102 && GameLoop.state != 114 && GameLoop.state != 101;
    if (!raceInactive) {
      // Key 6 opens the pause menu.
      if (GameCanvas.takeKey((byte) 6, false)) {
        GameLoop.setState(106);
      }

      // Rank is 3 minus the number of cars this one is strictly ahead of: distances {500, 900,
      // 300, 900} give ranks 2, 1, 3, 1, so tied cars share a place.
      if (trackType == 2) {
        int[] distances = new int[4];
        for (int j = 0; j < cars.length; j++) {
          distances[j] = cars[j].distance;
        }
        for (int carIndex = 0; carIndex < cars.length; carIndex++) {
          int carRank = cars.length - 1;
          for (int rivalIndex = 0; rivalIndex < cars.length; rivalIndex++) {
            if (cars[carIndex].distance > distances[rivalIndex]) {
              carRank--;
            }
          }
          cars[carIndex].rank = carRank;
        }
      }
      // Mission timer; when it reaches zero the outcome depends on the mission kind.
      if (activeMission != -1) {
        trackTimer -= GameLoop.speed;
        if (trackTimer <= 0) {
          trackTimer = 0;
          switch (missionType) {
            case 0:
            case 6:
            case 7:
              if (score >= missionGoal) {
                GameLoop.setState(105);
                break;
              }
              GameLoop.setState(104);
              failReason = 1;
              break;

            case 1:
              if (speedScore < missionGoal) {
                GameLoop.setState(104);
                failReason = 4;
                break;
              }
              GameLoop.setState(105);
              break;

            case 2:
            case 8:
              if (pickupCount >= pickupGoal) {
                GameLoop.setState(105);
                break;
              }
              GameLoop.setState(104);
              failReason = 2;
              break;

            // Kind 3 always fails when time runs out.
            case 3:
              failReason = 0;
              GameLoop.setState(104);
              break;

            case 4:
              if (hitCount >= hitGoal) {
                GameLoop.setState(105);
                break;
              }
              GameLoop.setState(104);
              failReason = 0;
              break;

            case 5:
              if (starCount >= starGoal) {
                GameLoop.setState(105);
                break;
              }
              GameLoop.setState(104);
              failReason = 2;
              break;

            // Photo and boss missions also remove the mission car, win or lose.
            case 9:
              if (photoScore >= missionGoal) {
                GameLoop.setState(105);
                carCount = 1;
                cars[1] = null;
                break;
              }
              GameLoop.setState(104);
              failReason = 1;
              carCount = 1;
              cars[1] = null;
              break;

            case 10:
              if (bossHealth <= 0) {
                GameLoop.setState(105);
                carCount = 1;
                cars[1] = null;
                break;
              }
              GameLoop.setState(104);
              failReason = 1;
              carCount = 1;
              cars[1] = null;
              break;

            default:
              break;
          }
        }
      }
      if (GameLoop.state == 102) {
        // Reaching the last segment starts the run-out.
        if (segmentIndexNow >= segmentCount - 1) {
          GameLoop.setState(114);
        }
      } else if (GameLoop.state == 101) {
        // countdownTicks gains GameLoop.speed per frame, and every 16 ticks the count drops. The
        // drop from 0 starts driving, so going from 4 to -1 takes five steps, 80 ticks at speed 1.
        for (int tick = 0; tick < GameLoop.speed; tick++) {
          countdownTicks++;
        }
        if (countdownTicks > 15) {
          countdownTicks = 0;
          if (countdown-- == 0) {
            GameLoop.setState(102);
          }
        }
      } else if (GameLoop.state == 114 && cars[0].speed == 0) {
        if (trackType == 0) {
          GameLoop.setState(115);
        } else if (trackType == 1) {
          GameLoop.setState(116);
        } else if (trackType == 2) {
          GameLoop.setState(119);
        }
      }
      for (int carSlot = 0; carSlot < carCount; carSlot++) {
        cars[carSlot].update();
      }
    }
    // Runs in every state so the ring stays current behind overlays.
    updateTrack(false);
    if (!raceInactive) {
      // Keeps the road under the camera at row 208.
      horizonY = 208 - cars[0].groundHeight;
      // Target tilt is -(curveDelta / 8) << 8; a curveDelta of 80 gives -2560, so cameraAngle >> 8
      // eases toward -10.
      cameraPitch = -(curveDelta / 2 / 4) << 8;
      // Moves at most 512 per tick toward the target, without overshooting.
      if (cameraAngle < cameraPitch) {
        cameraAngle += 512 * GameLoop.speed;
        if (cameraAngle > cameraPitch) {
          cameraAngle = cameraPitch;
        }
      } else if (cameraAngle > cameraPitch) {
        cameraAngle -= 512 * GameLoop.speed;
        if (cameraAngle < cameraPitch) {
          cameraAngle = cameraPitch;
        }
      }
      // A finished combo stays on screen for 1750 ms.
      if (messageDone && System.currentTimeMillis() - messageTime > 1750L) {
        messageVisible = false;
      }
      for (int i = 0; i < carCount; i++) {
        cars[i].updateMotion();
      }
      // Horizon scroll in proportion to segmentDecel and the player's fraction of targetSpeed; it
      // stops in states 12 and up.
      if (cars[0].state < 12) {
        scrollPos -= (segmentDecel[segmentIndexNow] << 4) * GameLoop.speed * cars[0].speed / cars[0].targetSpeed;
      }
    }
    // The camera follows three quarters of the car's sideways position: at posX 200 the base moves
    // 150, so the car draws 50 units right of centre.
    cameraBaseX = trackOffsetX + cars[0].posX - cars[0].posX / 4;
  }

  /**
   * Tests one car against every placed object it crossed this tick. It walks the ring from objSlot
   * toward nearer objects until one lies behind car.prevDistance. Crossed objects are checked
   * against the car's swept sideways and height ranges, then launch, crash, count or are collected
   * by type.
   */
  public static void checkCarCollisions(Car car) {
    objCursor = objSlot;
    while (objDistances[objCursor] >= car.prevDistance) {
      // Only objects between last tick's distance and the current one are crossed this tick.
      if (objDistances[objCursor] <= car.distance) {
        int objType;
        // Gate types 9 and 10 in a mission count a hit when the car is in state 11 (type 9),
        // airborne (type 10) or below the gate base; every gate passed counts toward gateGoal
        // either way.
        if (((objType = objectData[objIndexes[objCursor]][0]) == 9 || objType == 10) && activeMission != -1) {
          if ((objType == 9 && car.state == 11 || objType == 10 && car.airborne || car.height < objDepths[objCursor]) && !objHit[objCursor]) {
            objHit[objCursor] = true;
            hitCount++;
            if (Manager.players[4] != null) {
              Manager.stop();
            }
            Manager.play((byte) 9, false, 0);
          } else {
            GameCanvas.vibrate(100);
          }
          gatesPassed++;
          // After the last gate, success needs at least hitGoal hits.
          if (gatesPassed >= gateGoal) {
            if (hitCount < hitGoal) {
              GameLoop.setState(104);
              failReason = 5;
            } else {
              GameLoop.setState(105);
            }
          }
        }
        // Half-width comes from the item table for type 0 and from the per-type table otherwise.
        int halfWidth = objType == 0 ? itemWidths[objectData[objIndexes[objCursor]][1]] : objWidths[objectData[objIndexes[objCursor]][0]];
        int objOffset = objOffsets[objCursor];

        int minX;
        int maxX;
        // The swept range covers both positions, so a fast sideways move still meets objects in
        // between.
        if (car.posX < car.prevX) {
          minX = car.posX;
          maxX = car.prevX;
        } else {
          minX = car.prevX;
          maxX = car.posX;
        }

        // Overlap test: an object at 100 with half-width 50 covers 50 to 150, and a car moving
        // from 20 to 60 overlaps it.
        if (objOffset + halfWidth > minX && objOffset - halfWidth < maxX) {
          int objHeight = objType == 0 ? itemHeights[objectData[objIndexes[objCursor]][1]] : objHeights[objectData[objIndexes[objCursor]][0]];
          int objDepth = objDepths[objCursor];

          int minHeight;
          int maxHeight;
          // The car's swept height range over the tick.
          if (car.height < car.prevAltitude) {
            minHeight = car.height;
            maxHeight = car.prevAltitude;
          } else {
            minHeight = car.prevAltitude;
            maxHeight = car.height;
          }

          if (objDepth + car.height >= minHeight && objDepth - objHeight <= maxHeight) {
            if (objType == 0) {
              // Item 0 throws an airborne car (unless in state 5) back up; any other item hit
              // crashes the car without banking the combo.
              if (objectData[objIndexes[objCursor]][1] == 0 && car.airborne && car.state != 5) {
                car.velocityY = -8533 * car.speed / car.targetSpeed;
                car.state = 1;
                car.railsEnabled = true;
                car.tricksEnabled = true;
                car.airborne = true;
                car.startAnimation(0, 0);
                Manager.play((byte) 4, false, 0);
              } else {
                endRace(car.isHuman, false);
                car.crash();
              }
            } else if (objType <= 6) {
              if (!messageDone && car.state != 10) {
                endRace(car.isHuman, true);
                resetRaceStats(car.isHuman);
              }
              car.velocityY = -11946;
              if (objType <= 3) {
                car.velocityY = -8533;
              }
              if (car.state == 11) {
                car.velocityY -= car.charge;
                car.charge = 0;
              }
              // -8533 at half of targetSpeed gives about -4266.
              car.velocityY = car.velocityY * car.speed / car.targetSpeed;
              car.drawLayer = -1;
              car.state = 1;
              car.airborne = true;
              car.tricksEnabled = true;
              car.railsEnabled = true;
              car.startAnimation(0, 0);
              Manager.play((byte) 4, false, 0);
            } else if (objOwners[objCursor] == activeMission && !objHit[objCursor] && activeMission != -1) {
              if (objType == 7) {
                objHit[objCursor] = true;
                // Type 7 adds 30 ticks to the mission timer.
                trackTimer += 30;
                hitCount++;
                GameCanvas.vibrate(100);
                Manager.play((byte) 7, false, 0);
              } else if (objType == 8) {
                hitCount++;
                objHit[objCursor] = true;
                GameLoop.setState(105);
                GameCanvas.vibrate(100);
                Manager.play((byte) 7, false, 0);
              } else if (objType == 11) {
                objHit[objCursor] = true;
                pickupCount++;
                GameCanvas.vibrate(100);
                Manager.play((byte) 5, false, 0);
                addPopup(1, car.screenPosX, car.screenPosY, 16720418);
              } else if (objType == 14) {
                objHit[objCursor] = true;
                pickupCount++;
                GameCanvas.vibrate(100);
                Manager.play((byte) 5, false, 0);
                addPopup(1, car.screenPosX, car.screenPosY, 16750848);
              } else if (objType == 12) {
                objHit[objCursor] = true;
                starCount++;
                GameCanvas.vibrate(100);
                Manager.play((byte) 5, false, 0);
                addPopup(1, car.screenPosX, car.screenPosY, 2293538);
              } else if (objType == 13) {
                objHit[objCursor] = true;
                car.returnState = car.state;
                car.flashTicks = 0;
                car.state = 12;
                GameCanvas.vibrate(100);
              }
            }
            // Outside race tracks, the first hidden item of types 15 to 17 on a pair unlocks it
            // and shows the unlock screen.
            if (!isHardMode() && unlockedFlags[trackIndex / 2] == 0 && (objType == 15 || objType == 16 || objType == 17)) {
              unlockedFlags[trackIndex / 2] = 1;
              GameCanvas.vibrate(100);
              Manager.play((byte) 5, false, 0);
              GameLoop.setState(120);
            }
          }
        } else {
          // A sideways miss of a mission's type 7 or 8 still counts a hit; type 8 also ends the
          // mission, adding the combo points when the car is in state 0.
          int passedType = objectData[objIndexes[objCursor]][0];
          if (objOwners[objCursor] == activeMission && !objHit[objCursor] && (passedType == 7 || passedType == 8)) {
            hitCount++;
            if (passedType == 8) {
              objHit[objCursor] = true;
              if (car.state == 0) {
                score += scoreBase;
              }
              GameLoop.setState(105);
            }
          }
        }
      }
      // The ring wraps at 20.
      objCursor++;
      if (objCursor >= 20) {
        objCursor = 0;
      }
    }
  }

  /**
   * True when any type 0 item in the object ring overlaps the car's swept sideways range; distance
   * along the track is not compared, so every slot takes part.
   */
  public static boolean hasHazardAhead(Car car) {
    boolean hazardFound = false;
    for (int i = 0; i < objIndexes.length; i++) {
      if (objectData[objIndexes[i]][0] == 0) {
        short halfWidth = itemWidths[objectData[objIndexes[i]][1]];
        int objOffset = objOffsets[i];
        int minX;
        int maxX;
        if (car.posX < car.prevX) {
          minX = car.posX;
          maxX = car.prevX;
        } else {
          minX = car.prevX;
          maxX = car.posX;
        }
        if (objOffset + halfWidth > minX && objOffset - halfWidth < maxX) {
          hazardFound = true;
        }
      }
    }
    return hazardFound;
  }

  /**
   * Perspective with 12 fractional bits: screenX = 176 + (x - cameraBaseX) * 4096 / z, so at z
   * 4096 one unit is one pixel and at z 8192 half a pixel. Tilt adds (cameraAngle >> 8) * (z -
   * 5096) / 1024 to y, which is zero at the camera's depth; an angle of -10 at z 15336 shifts y by
   * -100.
   */
  public static void project(int worldX, int worldY, int worldZ) {
    int tilt = (cameraAngle >> 8) * (worldZ - 5096) >> 10;
    screenX = 176 + (worldX - cameraBaseX << 12) / worldZ;
    screenY = 208 + (worldY + tilt << 12) / worldZ;
  }

  /**
   * x only, with no tilt.
   */
  private static void projectX(int worldX, int worldZ) {
    screenX = 176 + (worldX - cameraBaseX << 12) / worldZ;
  }

  /**
   * y only, with the same tilt as project.
   */
  private static void projectY(int worldY, int worldZ) {
    screenY = 208 + (worldY + ((cameraAngle >> 8) * (worldZ - 5096) >> 10) << 12) / worldZ;
  }

  /**
   * Near variant: dividing x << 14 by z + 8192 equals project at depth (z + 8192) / 4, so depth 0
   * acts as 2048 and z = -4096 as 1024, staying positive for clipped slices. Its tilt still uses
   * z.
   */
  private static void projectNear(int worldX, int worldY, int worldZ) {
    int tilt = (cameraAngle >> 8) * (worldZ - 5096) >> 10;
    screenX = 176 + (worldX - cameraBaseX << 14) / (worldZ + 4096 + 4096);
    screenY = 208 + (worldY + tilt << 14) / (worldZ + 4096 + 4096);
  }

  /**
   * x only, with the same scaling as projectNear.
   */
  private static void projectXNear(int worldX, int worldZ) {
    screenX = 176 + (worldX - cameraBaseX << 14) / (worldZ + 4096 + 4096);
  }

  /**
   * y only, with projectNear's scaling but a tilt measured from z - 1000.
   */
  private static void projectYNear(int worldY, int worldZ) {
    screenY = 208 + (worldY + ((cameraAngle >> 8) * (worldZ + 4096 - 5096) >> 10) << 14) / (worldZ + 4096 + 4096);
  }

  /**
   * Keeps the 10-slice ring filled ahead of the camera, then derives the camera's ground height,
   * sideways offset and slope from the two slices around timeNow. With reset it restarts
   * generation one slice before the lap start, so replaying from there brings the integrators and
   * object cursor to any position.
   */
  private static void updateTrack(boolean reset) {
    try {
      if (reset) {
        int offset = 0;
        nearIndex = 0;
        speedAccum = 0;
        posAccum = 0;
        distAccum = 0;
        curveAccum = 0;
        // Rounds 1000 up to whole slices; offset ends at 8192.
        for (; offset < 1000; offset += 8192) {
        }
        // Generation resumes on the last segment, 8192 before its end, so the first new slice
        // lands on segment 0 at the lap start.
        segmentCursor = segmentCount - 1;
        segmentOffset = segmentLength[segmentCursor] - offset;
        timeHistory[0] = trackLength - offset;
        distHistory[0] = 0;
        posHistory[0] = 0;
        segmentVisibility[0] = 0;
        segmentObjIndex[0] = -1;
        segIndexHistory[0] = segmentCount - 1;
        // 321 marks every zone slot as empty.
        for (int i = 0; i < zoneX.length; i++) {
          for (int j = 0; j < 4; j++) {
            zoneX[i][j] = 321;
          }
        }
      }
      // Generates until the newest slice is at least 55904 beyond timeNow - 1000; initState shows
      // the resulting slice positions.
      int aheadTime = timeNow - 1000 + 55904;
      while (timeHistory[nearIndex] < aheadTime) {
        int newSlice = nearIndex;
        if (++newSlice >= 10) {
          newSlice = 0;
        }
        // Eight substeps per slice. For height, segmentAccel moves speedAccum within [floor, ceil]
        // and posAccum sums it: accel 2, floor -10, ceil 10 from 0 gives 2, 4, 6, 8, 10, 10, 10,
        // 10, raising posAccum by 60. Sideways, segmentDecel feeds curveAccum, which feeds
        // distAccum.
        for (int substep = 8; substep > 0; substep--) {
          speedAccum += segmentAccel[segmentCursor];
          if (speedAccum > segmentCeil[segmentCursor]) {
            speedAccum = segmentCeil[segmentCursor];
          }
          if (speedAccum < segmentFloor[segmentCursor]) {
            speedAccum = segmentFloor[segmentCursor];
          }
          posAccum += speedAccum;
          curveAccum += segmentDecel[segmentCursor];
          distAccum += curveAccum;
          distHistory[newSlice] = distAccum;
        }
        // position of this slice within one lap
        int trackPos = timeHistory[nearIndex];
        while (trackPos >= trackLength) {
          trackPos -= trackLength;
        }
        // Places every objectData row that stands on the new slice. Rows must be sorted by
        // distance and sit on multiples of 8192, because only exact matches are taken, in order.
        while (trackPos + 8192 == objectData[objCount][2]) {
          objSlot--;
          if (objSlot < 0) {
            objSlot = 19;
          }
          objIndexes[objSlot] = objCount;
          objHit[objSlot] = false;
          // Absolute distance of the new slice, so drawRoadSegment and checkCarCollisions can
          // match objects against slices.
          objDistances[objSlot] = timeHistory[nearIndex] + 8192;
          // Percent to road units: 0 gives -320, 50 gives 0, 100 gives 320.
          objOffsets[objSlot] = objectData[objCount][3] * 640 / 100 - 320;
          // Uses the height of the slice before the new one, since the new slice's height is
          // stored further down.
          objDepths[objSlot] = posHistory[nearIndex] - objectData[objCount][5];
          objOwners[objSlot] = (byte) objectData[objCount][4];
          objCount++;
          if (objCount >= objectData.length) {
            objCount = 0;
          }
        }
        for (int zoneSlot = 0; zoneSlot < 4; zoneSlot++) {
          zoneX[newSlice][zoneSlot] = 321;
          zoneNumber[newSlice][zoneSlot] = 0;
        }
        int filledSlots = 0;
        // Every zone that covers this lap position gets a slot with x and height interpolated
        // linearly. A zone starting at 16384, 32768 long, with x from 0 to 100, gives x 25 at
        // 24576. Heights are added to posAccum, so zones follow the road.
        for (int zone = 0; zone < segmentZones.length; zone++) {
          if (trackPos >= segmentZones[zone][0] && trackPos < segmentZones[zone][0] + segmentZones[zone][1]) {
            int dx = segmentZones[zone][3] - segmentZones[zone][2];
            int dy = segmentZones[zone][5] - segmentZones[zone][4];
            zoneX[newSlice][filledSlots] = segmentZones[zone][2] + dx * (trackPos - segmentZones[zone][0]) / segmentZones[zone][1];
            zoneY[newSlice][filledSlots] = posAccum + segmentZones[zone][4] + dy * (trackPos - segmentZones[zone][0]) / segmentZones[zone][1];
            zoneNumber[newSlice][filledSlots] = zone;
            filledSlots++;
          }
        }
        posHistory[newSlice] = posAccum;
        // The previous slice's sideways slope is only known once this slice's offset exists.
        speedHistory[nearIndex] = distHistory[newSlice] - distHistory[nearIndex];
        timeHistory[newSlice] = timeHistory[nearIndex] + 8192;
        segmentOffset += 8192;
        // Segments advance by whole slices, and the cursor wraps to segment 0 at the end of the
        // lap.
        if (segmentOffset >= segmentLength[segmentCursor]) {
          segmentCursor++;
          if (segmentCursor >= segmentCount) {
            segmentCursor = 0;
          }
          segmentOffset = 0;
        }
        segIndexHistory[newSlice] = segmentCursor;
        for (int side = 0; side < 2; side++) {
          // Ground decoration from the high flag byte. Value 0 cycles shapes 13 to 16 every four
          // slices (offset 40960 gives 14), with 12 on the first slice after a different kind.
          // Value 3 puts shape 8 on every other slice, and value 4 always gives shape 9.
          switch (segmentFlags[segmentCursor][side] >> 8) {
            case 0:
              if (segmentOffset == 0 && segmentFlags[segIndexHistory[nearIndex]][side] >> 8 != 0) {
                groundDecor[newSlice][side] = 12;
              } else {
                groundDecor[newSlice][side] = 13 + (segmentOffset % 32768 >> 13);
              }
              break;

            case 3:
              if (segmentOffset % 16384 == 0) {
                groundDecor[newSlice][side] = 8;
              } else {
                groundDecor[newSlice][side] = 255;
              }
              break;

            case 4:
              groundDecor[newSlice][side] = 9;
              break;

            default:
              groundDecor[newSlice][side] = 255;
              break;
          }
          // Edge decoration from the low byte: 1 cycles shapes 2, 3, 4 and then a gap; 2 uses 7 on
          // its first slice and 6 after that; 5, 6 and 7 give 10, 11 and 17.
          switch (segmentFlags[segmentCursor][side] & 0xff) {
            case 1: {
              int phase = segmentOffset % 32768 >> 13;
              if (phase == 3) {
                edgeDecor[newSlice][side] = 255;
              } else {
                edgeDecor[newSlice][side] = 2 + phase;
              }
              break;
            }

            case 2:
              if (segmentOffset == 0 && (segmentFlags[segIndexHistory[nearIndex]][side] & 0xff) != 2) {
                edgeDecor[newSlice][side] = 7;
              } else {
                edgeDecor[newSlice][side] = 6;
              }
              break;

            case 5:
              edgeDecor[newSlice][side] = 10;
              break;

            case 6:
              edgeDecor[newSlice][side] = 11;
              break;

            case 7:
              edgeDecor[newSlice][side] = 17;
              break;

            default:
              edgeDecor[newSlice][side] = 255;
              break;
          }
        }
        segmentVisibility[newSlice] = 0;
        segmentObjIndex[newSlice] = -1;
        // Mission markers come from the first mission whose start lies from 0 to 32768 before this
        // slice's position, trackPos + 8192.
        int mission = 0;
        while (mission < trackData[trackIndex].length) {
          if (trackData[trackIndex][mission][3] > trackPos + 8192
              || trackData[trackIndex][mission][3] + 32768 < trackPos + 8192) {
            mission++;
            continue;
          }
          if (trackData[trackIndex][mission][3] == trackPos + 8192) {
            segmentVisibility[newSlice] |= 1;
            segmentVisibility[newSlice] |= 4;
            segmentObjIndex[newSlice] = (byte) mission;
          } else if (trackData[trackIndex][mission][3] + 32768 == trackPos + 8192) {
            segmentVisibility[newSlice] |= 2;
          } else {
            segmentVisibility[newSlice] |= 4;
            segmentObjIndex[newSlice] = (byte) mission;
          }
          break;
        }
        nearIndex = newSlice;
      }
      // Walks back from the newest slice to the first one at or behind timeNow; nearestIdx ends as
      // the slice after it.
      nearestIdx = nearIndex;
      nearSegment = nearIndex;
      while (timeHistory[nearSegment] > timeNow) {
        nearestIdx = nearSegment;
        nearSegment--;
        if (nearSegment < 0) {
          nearSegment = 9;
        }
      }
      // Lift resets to zero while driving or running out.
      if (GameLoop.state == 102 || GameLoop.state == 114) {
        cars[0].cameraLift = 0;
      }
      // Interpolation over one slice, since 8192 is 1 << 13: offset 1000 with slope 400, 4096 past
      // the slice, gives 1200.
      trackOffsetX = distHistory[nearSegment] + (speedHistory[nearSegment] * (timeNow - timeHistory[nearSegment]) >> 13);
      curveRate = speedHistory[nearSegment] + ((speedHistory[nearestIdx] - speedHistory[nearSegment])
        * (timeNow - timeHistory[nearSegment]) >> 13);
      curveDelta = posHistory[nearestIdx] - posHistory[nearSegment];
      curveDelta = posHistory[nearestIdx] - posHistory[nearSegment];
      cars[0].nextSegment = nearestIdx;
      cars[0].segment = nearSegment;
      cars[0].groundHeight = posHistory[nearSegment] + (curveDelta * (timeNow - timeHistory[nearSegment]) >> 13);
      // Straight-line drift from the camera to the newest slice at the current slope;
      // drawRoadSegment walks it back one slice at a time.
      cameraCurve = curveRate * (timeHistory[nearIndex] - timeNow) >> 13;
      curvePosHistory[nearIndex] = distHistory[nearIndex] - cameraCurve;
      segmentIndexNow = segIndexHistory[nearSegment];
    } catch (Exception exception) {
      // Any exception ends this update where it stopped; the next call carries on from the ring as
      // it stands.
      return;
    }
  }

  /**
   * Draws the frame for the current state, mostly the road view with an overlay on top, and then
   * lets GameScreen update its background colour.
   */
  public static void paint(Graphics g) {
    switch (GameLoop.state) {
      case 101:
        drawBackground(g);
        // The banner appears only for counts 3 to 0; at 0 the start string blinks every other
        // frame.
        if (countdown > -1 && countdown < 4) {
          GameScreen.applyOverlayColor();
          g.fillRect(88, 208, 176, 10);
          Draw.fillTriangle(g, 88, 192, 88, 218, 66, 192);
          Draw.fillTriangle(g, 264, 192, 286, 218, 264, 218);

          g.setColor(0);
          g.fillRect(88, 182, 176, 26);
          Draw.fillTriangle(g, 88, 182, 88, 208, 66, 182);
          Draw.fillTriangle(g, 264, 182, 286, 208, 264, 208);
          if (countdown == 0) {
            if (GameLoop.loopCount % 2 < 1) {
              Draw.drawString(g, 0, GameLoop.strings[380], 176, 195, -1, 3, -1);
            }
            break;
          }
          Draw.drawString(g, 0, String.valueOf(countdown), 176, 195, -1, 3, -1);
        }
        break;

      case 102:
      case 114:
        drawBackground(g);
        drawBigNumber(g, scoreTotal, messageVisible, true, cars[0].scoreReveal);
        drawHud(g);
        break;

      case 103: {
        drawBackground(g);

        g.setColor(0);
        g.fillRect(0, layoutY + Draw.fontHeights[0] / 2, 352, layoutMid + Draw.fontHeights[0] / 2);
        Draw.drawString(g, 0, GameLoop.strings[351], 11, layoutY, -1, 20, -1);
        Draw.drawString(g, 0, GameLoop.strings[113 + trackData[trackIndex][offeredMission][0]], 341, layoutY, -1, 24, -1);
        Draw.drawParagraph(g, messageBuffer, messageFlags, 176, layoutY + Draw.fontHeights[0], 330, 1, -1,
                Draw.fontHeights[1], 17, false);

        // These lines stack upward from the bottom of the layout block.
        int lineOffset = Draw.fontHeights[1];
        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[336]).append(bestScores[trackIndex][offeredMission])
                .toString(), 11, layoutY + layoutBottom - lineOffset, -1, 532, -1);

        int type = trackData[trackIndex][offeredMission][0];
        // Kinds with a score goal also show the goal.
        if (type == 0 || type == 6 || type == 7 || type == 9) {
          lineOffset += Draw.fontHeights[1];
          Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[83]).append(": ").append(
                  trackData[trackIndex][offeredMission][4]).toString(), 11, layoutY + layoutBottom - lineOffset, -1, 532, -1);
        }
        int typeY = lineOffset + Draw.fontHeights[1];
        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[335]).append(
                GameLoop.strings[124 + trackData[trackIndex][offeredMission][1]]).toString(), 11,
                layoutY + layoutBottom - typeY, -1, 276, -1);

        if (missionDone[trackIndex][offeredMission]) {
          Draw.drawSprite(49, 330, layoutY + layoutBottom - Draw.fontHeights[1], 0, 0);
        }
        if (missionDone[trackIndex][offeredMission]) {
          Draw.drawString(g, 0, GameLoop.strings[337], 176, layoutY + layoutTotal - Draw.fontHeights[0] - Draw.fontHeights[1],
                  -1, 17, -1);
          Draw.drawString(g, 1, GameLoop.strings[42], 117, layoutY + layoutTotal - Draw.fontHeights[1], -1, 17, -1);
          Draw.drawString(g, 1, GameLoop.strings[43], 234, layoutY + layoutTotal - Draw.fontHeights[1], -1, 17, -1);
          // Arrows around the highlighted choice are visible 4 frames out of 6.
          int cursorX = messageActive ? 117 : 234;
          if (GameLoop.loopCount % 6 >= 2) {
            Draw.drawSprite(14, cursorX - 44, layoutY + layoutTotal - Draw.fontHeights[1] + Draw.fontHeights[1] / 2, 0, 0);
            Draw.drawSprite(15, cursorX + 44, layoutY + layoutTotal - Draw.fontHeights[1] + Draw.fontHeights[1] / 2, 0, 0);
          }
          break;
        }
        Draw.drawString(g, 0, GameLoop.strings[330], 176, layoutY + layoutTotal - Draw.fontHeights[0] - Draw.fontHeights[1],
                -1, 273, -1);
        Draw.drawString(g, 0, GameLoop.strings[331], 176, layoutY + layoutTotal - Draw.fontHeights[1], -1, 273, -1);
        break;
      }

      case 104: {
        drawBackground(g);
        drawHud(g);

        int menuTop = menuY;
        g.setColor(0);
        g.fillRect(0, menuTop + 1, 352, layoutBar);
        GameScreen.applyOverlayColor();
        g.fillRect(0, menuTop + 1 + layoutBar, 352, 10);

        Draw.drawString(g, 0, GameLoop.strings[338], 176, menuTop, -1, 3, -1);
        Draw.drawParagraph(g, messageBuffer, messageFlags, 176, menuTop + Draw.fontHeights[1], 330, 1, -1,
                Draw.fontHeights[1], 3, false);

        int bottom = menuY + menuTotal - Draw.fontHeights[0] - Draw.fontHeights[1];
        g.setColor(0);
        g.fillRect(0, bottom + 1, 352, layoutBar);
        GameScreen.applyOverlayColor();
        g.fillRect(0, bottom + 1 + layoutBar, 352, 10);

        Draw.drawString(g, 0, GameLoop.strings[345], 176, bottom, -1, 3, -1);
        Draw.drawString(g, 1, GameLoop.strings[42], 117, bottom + Draw.fontHeights[1], -1, 3, -1);
        Draw.drawString(g, 1, GameLoop.strings[43], 234, bottom + Draw.fontHeights[1], -1, 3, -1);

        int arrowX = messageActive ? 117 : 234;
        if (GameLoop.loopCount % 6 >= 2) {
          Draw.drawSprite(14, arrowX - 44, bottom + Draw.fontHeights[1] + 1, 0, 0);
          Draw.drawSprite(15, arrowX + 44, bottom + Draw.fontHeights[1] + 1, 0, 0);
        }
        break;
      }

      case 105:
        drawBackground(g);

        drawHud(g);
        g.setColor(0);
        g.fillRect(0, panelY + (Draw.fontHeights[0] >> 1), 352, panelHeight + (Draw.fontHeights[0] >> 1));
        GameScreen.applyOverlayColor();
        g.fillRect(0, panelY + panelHeight + Draw.fontHeights[0], 352, 10);
        Draw.drawString(g, 0, GameLoop.strings[346], 176, panelY, -1, 17, -1);

        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[336]).append(lastScore).toString(), 176,
                panelY + Draw.fontHeights[0], -1, 17, -1);

        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[347]).append(score).toString(), 176,
                panelY + Draw.fontHeights[0] + Draw.fontHeights[1], -1, 17, -1);

        // A new best blinks the closing line off for 2 frames in 6.
        if (score > lastScore && GameLoop.loopCount % 6 < 2) {
          break;
        }
        Draw.drawString(g, 0, GameLoop.strings[348], 176, panelY + Draw.fontHeights[0] + 2 * Draw.fontHeights[1] + menuGap,
                -1, 17, -1);
        break;

      case 106:
        drawBackground(g);

        drawBigNumber(g, scoreTotal, messageVisible, true, cars[0].scoreReveal);
        drawHud(g);
        GameScreen.drawBand(g, SpriteMenu.topY, SpriteMenu.height);
        SpriteMenu.draw(g);
        break;

      case 107:
      case 110:
      case 111:
        drawBackground(g);

        drawBigNumber(g, scoreTotal, messageVisible, true, cars[0].scoreReveal);
        drawHud(g);
        GameScreen.drawDialog(g);
        break;

      case 112: {
        drawBackground(g);

        drawHud(g);
        GameScreen.drawBand(g, messageTop, messageHeight);

        int rankLineOffset = 0;
        if (GameLoop.loopCount % 6 >= 2) {
          Draw.drawString(g, 0, GameLoop.strings[363 + missionData[1]], 176, messageTop + 0, -1, 17, -1);
        }
        if (missionData[1] == 1) {
          rankLineOffset = 0 + Draw.fontHeights[1];
          Draw.drawString(g, 0, GameLoop.strings[GameScreen.labelKeys[5 + levelRank - 1][0]], 176, messageTop + rankLineOffset, -1, 17, -1);
        }
        Draw.drawParagraph(g, messageBuffer, messageFlags, 176, messageTop + Draw.fontHeights[0] + rankLineOffset + hudHalfGap, 330, 1,
                -1, Draw.fontHeights[1], 17, false);
        break;
      }

      case 113:
        drawBackground(g);

        drawHud(g);
        GameScreen.drawBand(g, 69, 277);
        GameScreen.drawInfoList(g);
        g.fillRect(0, 416 - Draw.fontHeights[1], 352, Draw.fontHeights[1]);
        // Rank as a percentage: levelRank 3 shows 60.
        Draw.drawString(g, 1, new StringBuffer().append(levelRank * 100 / 5).append(GameLoop.strings[106]).toString(),
                176, 416, -1, 321, -1);
        break;

      case 115: {
        drawBackground(g);
        GameScreen.drawBand(g, resultPanelTop, resultPanelHeight);
        int resultMessageIndex = 326;
        // Result text is 326 by default, 327 above two thirds of the target, and 328 above the
        // target.
        if (bestCount > targetScore[trackIndex] / 3 * 2) {
          resultMessageIndex = 327;
        }
        if (bestCount > targetScore[trackIndex]) {
          resultMessageIndex = 328;
        }
        Draw.drawString(g, 0, GameLoop.strings[resultMessageIndex], 176, resultPanelTop + 26 + Draw.fontHeights[0] * 0, -1, 17, -1);

        drawStatsPanel(g, 0, resultPanelTop + 26 + Draw.fontHeights[0]);
        break;
      }

      case 116: {
        drawBackground(g);
        GameScreen.drawBand(g, statsY, statsHeight);

        int lineY = statsY + 26 + Draw.fontHeights[1] + 26;
        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[336]).append(lastTarget).toString(), 176, lineY,
                -1, 17, -1);

        lineY += Draw.fontHeights[1];
        Draw.drawString(g, 1, new StringBuffer().append(GameLoop.strings[347]).append(score).toString(), 176, lineY,
                -1, 17, -1);

        lineY += Draw.fontHeights[1] + 26;
        if (score > lastTarget && GameLoop.loopCount % 6 < 2) {
          break;
        }
        Draw.drawString(g, 0, GameLoop.strings[score > lastTarget ? 348 : 349], 176, lineY, -1, 17, -1);
        break;
      }

      case 117:
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
        Draw.drawSprite(6, 176, 26, 0, 0);
        Draw.drawParagraph(g, messageBuffer, messageFlags, 176, resultY, 330, 1, -1, Draw.fontHeights[1], 17, false);

        g.setColor(32768);
        g.fillRect(26, 377, 308, 13);

        g.setColor(65280);
        // Bar width is 308 scaled by loaded items over total.
        g.fillRect(26, 377, 308 * Draw.progressIndex / Draw.progressTotal, 13);
        if (Draw.progressIndex == Draw.progressTotal) {
          if (GameLoop.loopCount % 10 < 7) {
            Draw.drawString(g, 0, GameLoop.strings[107], 176, 377 - Draw.fontHeights[0], -1, 17, -1);
          }
          break;
        }
        if (GameLoop.loopCount % 10 < 7) {
          Draw.drawString(g, 0, GameLoop.strings[40], 176, 377 - Draw.fontHeights[0], -1, 17, -1);
        }
        break;

      case 118:
        drawBackground(g);
        GameScreen.drawBand(g, statsTop, statsBottom);
        if (promptKind == 1) {
          Draw.drawString(g, 0, GameLoop.strings[381], 176, statsTop + 26 - Draw.fontHeights[0] / 2, -1, 17, -1);
          Draw.drawString(g, 0, GameLoop.strings[382], 176, statsTop + 26 + Draw.fontHeights[0] / 2, -1, 17, -1);
        } else {
          Draw.drawString(g, 0, GameLoop.strings[333], 176, statsTop + 26 - Draw.fontHeights[0] / 2, -1, 17, -1);
          Draw.drawString(g, 0, GameLoop.strings[334], 176, statsTop + 26 + Draw.fontHeights[0] / 2, -1, 17, -1);
        }
        SpriteMenu.draw(g);
        break;

      case 119: {
        drawBackground(g);

        int rankMessageIndex = 326;
        // First place gets string 328, second 327, the others 326.
        if (cars[0].rank == 0) {
          rankMessageIndex = 328;
        } else if (cars[0].rank == 1) {
          rankMessageIndex = 327;
        }
        GameScreen.drawBand(g, statsY, statsHeight);
        String rankText = new StringBuffer().append(GameLoop.strings[376 + cars[0].rank]).append("/").append(
                GameLoop.strings[379]).toString();

        Draw.drawString(g, 0, rankText, 176, 208 - Draw.fontHeights[0], -1, 3, -1);
        if (cars[0].rank == 0 && GameLoop.loopCount % 10 < 7) {
          Draw.drawSprite(42, 132 - (Draw.stringWidth(0, rankText, -1) >> 1), 208 - Draw.fontHeights[0], 0, 0);
          Draw.drawSprite(42, 220 + (Draw.stringWidth(0, rankText, -1) >> 1), 208 - Draw.fontHeights[0], 0, 0);
        }
        Draw.drawString(g, 0, GameLoop.strings[rankMessageIndex], 176, 208 + Draw.fontHeights[0], -1, 3, -1);
        break;
      }

      case 120: {
        drawBackground(g);

        g.setColor(0);
        g.fillRect(0, 104, 352, 208);
        GameScreen.applyOverlayColor();
        g.fillRect(0, 312, 352, 10);
        int iconY = panelY + (panelHeight >> 2);
        // Icon of the unlocked item for the selected stage.
        Draw.drawSprite(408 + GameScreen.selectedStage * 12 + (GameScreen.selectedStage == 2 ? 1 : 0), 176, iconY, 0, 0);
        if (GameLoop.loopCount % 6 > 0) {
          Draw.drawString(g, 0, GameLoop.strings[383], 176,
                  panelY + panelHeight - (panelHeight >> 2) + Draw.fontBaselines[0], -1, 65, -1);
          Draw.drawString(g, 0, GameLoop.strings[384 + trackIndex / 2], 176,
                  panelY + panelHeight + Draw.fontBaselines[0] - (panelHeight >> 2) + Draw.fontHeights[0], -1, 65, -1);
        }
        GameCanvas.rightIcon = 0;
        break;
      }

      default:
        break;
    }
    GameScreen.updateBackgroundColor();
  }

  /**
   * Paints the sky, the ground and the horizon strip, then the slices from far to near, then the
   * player car on top.
   */
  private static void drawBackground(Graphics g) {
    g.setClip(0, 0, 352, 416);
    // A point at depth 1048576 sits close to the horizon; the ground starts 52 pixels above it.
    project(0, 0, 1048576);
    int groundTopY = screenY - 52;
    // The strip scrolls with the car's sideways position at four times posX.
    int scrollX = scrollPos - (cars[0].posX << 2);
    // Sky bands start 26 pixels apart, and each is filled down to the ground so later bands cover
    // earlier ones. Each channel moves a sixth of the way per band with the step rounded down: 40
    // to 170 gives 40, 61, 82, 103, 124, 145.
    for (int band = 0; band < 6; band++) {
      g.setColor(skyTopColors[skyPaletteIndex[trackIndex]][0] + (skyBottomColors[skyPaletteIndex[trackIndex]][0] -
              skyTopColors[skyPaletteIndex[trackIndex]][0]) / 6 * band, skyTopColors[skyPaletteIndex[trackIndex]][1] +
              (skyBottomColors[skyPaletteIndex[trackIndex]][1] - skyTopColors[skyPaletteIndex[trackIndex]][1]) / 6 * band,
              skyTopColors[skyPaletteIndex[trackIndex]][2] + (skyBottomColors[skyPaletteIndex[trackIndex]][2] -
                      skyTopColors[skyPaletteIndex[trackIndex]][2]) / 6 * band);
      g.fillRect(0, 26 * band, 352, groundTopY + 1);
      if (26 * band > groundTopY + 52) {
        break;
      }
    }

    // Ground below the horizon uses road row 0, shade 7.
    g.setColor(roadPalette[0][7]);
    g.fillRect(0, groundTopY, 352, 416 - groundTopY);
    // Tiles start left of x 0 and repeat every tileWidth; the scroll is divided by 24.
    for (int tileX = scrollX / 24 % tileWidth - tileWidth; tileX < 352; tileX += tileWidth) {
      Draw.drawSprite(39 + tileSetIndex[trackIndex], tileX, groundTopY - 52, 0, 0);
    }

    // Spans are drawn until the near slice is 2000 or more behind the camera.
    int cutoffTime = timeNow - 1000 - 1000;
    int sliceIndex = nearIndex;
    // Objects are consumed in the same far-to-near order as the slices, starting at the newest.
    objCursor = objSlot;
    while (timeHistory[sliceIndex] > cutoffTime) {
      int farSlice = sliceIndex;
      if (--sliceIndex < 0) {
        sliceIndex = 9;
      }
      // Each call draws the span from the nearer slice to the farther one, so nearer spans paint
      // over farther ones.
      drawRoadSegment(g, sliceIndex, farSlice);
    }
    cars[0].paint(g);
  }

  /**
   * Draws the road span between two neighbouring slices, then its decorations, mission ticks,
   * placed objects, zones, and the opponent cars inside it. It must be called from far to near,
   * because it steps cameraCurve and objCursor as it goes.
   */
  private static void drawRoadSegment(Graphics g, int startSegment, int endSegment) {
    // Stepping the drift back by one slice of the current slope gives this slice's camera-relative
    // offset.
    cameraCurve -= curveRate;
    curvePosHistory[startSegment] = distHistory[startSegment] - cameraCurve;

    // Depth is distance ahead plus 5096, so the camera's own position sits at 5096.
    int startDepth = timeHistory[startSegment] - (timeNow - 5096);
    int endDepth = timeHistory[endSegment] - (timeNow - 5096);
    int startLeftX;
    int startY;
    int startRightX;
    // When the near end is beyond the split, the road edges at ±320 are projected directly.
    if (startDepth > splitPos) {
      project(curvePosHistory[startSegment] - 320, horizonY + posHistory[startSegment] - cars[0].cameraLift, startDepth);
      startLeftX = screenX;
      startY = screenY;
      projectX(curvePosHistory[startSegment] + 320, startDepth);
      startRightX = screenX;
    } else {
      // Otherwise the near end is clipped: move along the span by the depth missing to reach
      // splitPos, interpolate offset and height, and project just past the split.
      int depthPastClip = splitPos - startDepth;
      int clippedCurveX = curvePosHistory[startSegment] + (depthPastClip * (curvePosHistory[endSegment] - curvePosHistory[startSegment]) >> 13);
      int clippedHeight = posHistory[startSegment] + (depthPastClip * (posHistory[endSegment] - posHistory[startSegment]) >> 13);
      project(clippedCurveX - 320, horizonY + clippedHeight - cars[0].cameraLift, splitPos + 1);
      startLeftX = screenX;
      startY = screenY;
      projectX(clippedCurveX + 320, splitPos + 1);
      startRightX = screenX;
    }
    project(curvePosHistory[endSegment] - 320, horizonY + posHistory[endSegment] - cars[0].cameraLift, endDepth);
    int endLeftX = screenX;
    int endY = screenY;
    projectX(curvePosHistory[endSegment] + 320, endDepth);
    int endRightX = screenX;
    // The road surface shows only when the far edge is above the near edge; a clipped or
    // off-screen near edge fills down to the bottom row.
    if (endY < startY) {
      if (startDepth <= splitPos || startY > 416) {
        startY = 416;
      }
      int slopeShade;
      // Steeper spans are darker: shade 10 minus height change / 50, so a change of 250 gives 5.
      // Unclipped spans add one shade per 4096 units past the draw cut.
      if ((slopeShade = 10 - Math.abs(posHistory[endSegment] - posHistory[startSegment]) / 50) < 0) {
        slopeShade = 0;
      }
      if (startDepth > splitPos) {
        int distantShade;
        if ((distantShade = slopeShade + (timeHistory[startSegment] - (timeNow - 1000 - 1000) >> 12)) < 0) {
          distantShade = 0;
        }
        g.setColor(skyPalette[0][distantShade]);
      } else {
        g.setColor(skyPalette[0][slopeShade]);
      }
      g.fillRect(0, endY, 352, startY - endY);
    }
    // Decorations are drawn only on unclipped spans. The sign of the slope picks which side is
    // drawn first, and the second side overlaps it.
    if (startDepth > splitPos) {
      if (speedHistory[startSegment] > 0) {
        if (groundDecor[startSegment][0] != 255) {
          drawRoadPolygon(g, groundDecor[startSegment][0], true, startSegment, endSegment, endLeftX, endY, startLeftX, startY);
        }
        if (edgeDecor[startSegment][0] != 255) {
          drawRoadPolygon(g, edgeDecor[startSegment][0], true, startSegment, endSegment, endLeftX, endY, startLeftX, startY);
        }
      } else {
        if (groundDecor[startSegment][1] != 255) {
          drawRoadPolygon(g, groundDecor[startSegment][1], false, startSegment, endSegment, endRightX, endY, startRightX, startY);
        }
        if (edgeDecor[startSegment][1] != 255) {
          drawRoadPolygon(g, edgeDecor[startSegment][1], false, startSegment, endSegment, endRightX, endY, startRightX, startY);
        }
      }
      if (speedHistory[startSegment] > 0) {
        if (groundDecor[startSegment][1] != 255) {
          drawRoadPolygon(g, groundDecor[startSegment][1], false, startSegment, endSegment, endRightX, endY, startRightX, startY);
        }
        if (edgeDecor[startSegment][1] != 255) {
          drawRoadPolygon(g, edgeDecor[startSegment][1], false, startSegment, endSegment, endRightX, endY, startRightX, startY);
        }
      } else {
        if (groundDecor[startSegment][0] != 255) {
          drawRoadPolygon(g, groundDecor[startSegment][0], true, startSegment, endSegment, endLeftX, endY, startLeftX, startY);
        }
        if (edgeDecor[startSegment][0] != 255) {
          drawRoadPolygon(g, edgeDecor[startSegment][0], true, startSegment, endSegment, endLeftX, endY, startLeftX, startY);
        }
      }
    } else {
      projectedPoints[0][1] = endY;
    }
    // The car trail is painted on the span that reaches the screen bottom, before objects unless
    // the car's draw layer is 1.
    if (startY >= 416 && cars[0].drawLayer != 1) {
      cars[0].paintTrail(g);
    }
    // Score tracks mark a mission start with ticks cycling forward and its end with ticks cycling
    // backward. The offset comes from distanceScale: 10240 ahead gives index 12240 >> 10, which is
    // 11.
    if (trackType == 0) {
      if ((segmentVisibility[endSegment] & 1) != 0) {
        int tickScaleIndex;
        if ((tickScaleIndex = timeHistory[endSegment] - timeNow + 1000 + 1000 >> 10) < 0) {
          tickScaleIndex = 0;
        } else if (tickScaleIndex > distanceScale.length - 1) {
          tickScaleIndex = distanceScale.length - 1;
        }
        drawTicks(endLeftX, endRightX, endY, distanceScale[tickScaleIndex], true);
      } else if ((segmentVisibility[endSegment] & 2) != 0) {
        int scaleIndex;
        if ((scaleIndex = timeHistory[endSegment] - timeNow + 1000 + 1000 >> 10) < 0) {
          scaleIndex = 0;
        } else if (scaleIndex > distanceScale.length - 1) {
          scaleIndex = distanceScale.length - 1;
        }
        drawTicks(endLeftX, endRightX, endY, distanceScale[scaleIndex], false);
      }
    }
    // Objects on this span's far slice, consumed from the ring in slice order.
    while (timeHistory[startSegment] + 8192 == objDistances[objCursor]) {
      int objectType = objectData[objIndexes[objCursor]][0];
      int itemIndex = objectData[objIndexes[objCursor]][1];
      project(curvePosHistory[endSegment] + objOffsets[objCursor],
              horizonY - cars[0].cameraLift + posHistory[endSegment] - objectData[objIndexes[objCursor]][5], endDepth);
      int objectX = screenX;
      int objectY = screenY;
      // Type 0 items scale by projected height over frame height (width for item 3): 25 pixels for
      // a 50-high frame gives 320 * 25 / 50, which is 160.
      if (objectType == 0) {
        short itemSize;
        int base;
        int edge;
        if (itemIndex == 3) {
          itemSize = Draw.frames[trackItemIds[itemIndex]][3];
          projectX(curvePosHistory[endSegment] + objOffsets[objCursor] - itemSize, endDepth);
          base = objectX;
          edge = screenX;
        } else {
          itemSize = Draw.frames[trackItemIds[itemIndex]][4];
          projectY(horizonY - cars[0].cameraLift + posHistory[endSegment] - objectData[objIndexes[objCursor]][5] - itemSize, endDepth);
          base = objectY;
          edge = screenY;
        }
        int itemScale = itemSpriteSteps[itemIndex] * (base - edge) / itemSize;
        Draw.drawSpriteScaled(trackItemIds[itemIndex], objectX, objectY, itemScale, itemScale, 0, 0);
      } else if (spriteIds[objectType] != -1) {
        // Sprites show when they belong to the running mission, or are hidden items on a
        // still-locked pair, and have not been taken.
        if ((spriteIds[objectType] >= 408 && unlockedFlags[trackIndex / 2] == 0 || objOwners[objCursor] == activeMission)
                && !objHit[objCursor]) {
          int spriteScaleIndex;
          if ((spriteScaleIndex = timeHistory[endSegment] - timeNow + 1000 + 1000 >> 10) < 0) {
            spriteScaleIndex = 0;
          } else if (spriteScaleIndex > distanceScale.length - 1) {
            spriteScaleIndex = distanceScale.length - 1;
          }
          short spriteHeight = Draw.frames[spriteIds[objectType]][4];
          projectY(horizonY - cars[0].cameraLift + posHistory[endSegment] - objectData[objIndexes[objCursor]][5] - spriteHeight, endDepth);
          int projectedHeight = objectY - screenY;
          // Scale is in units of 400 per full frame height.
          int spriteScale = 400 * projectedHeight / spriteHeight;
          // Stars use frame 270 at rest, 271 in the first half of a bounce and 272 in the second
          // half.
          if (objectType == 12) {
            int bonusFrame = 0;
            if (objectData[objIndexes[objCursor]][6] > 1) {
              bonusFrame++;
              if (objectData[objIndexes[objCursor]][7] > bonusOffsets.length >> 1) {
                bonusFrame++;
              }
            }
            Draw.drawSpriteScaled(270 + bonusFrame, objectX, objectY, spriteScale, spriteScale, 0, bonusSizes[objectData[objIndexes[objCursor]][6]]);
          } else if (objectType == 14) {
            // Falling targets drop while driving: their speed grows by 4 per tick and their height
            // falls by that speed, so five ticks fall 4+8+12+16+20 = 60; once below 0 they land.
            if (GameLoop.state == 102 && objectData[objIndexes[objCursor]][6] == 0) {
              for (int fallStep = GameLoop.speed; fallStep > 0; fallStep--) {
                objectData[objIndexes[objCursor]][7] += 4;
                objectData[objIndexes[objCursor]][5] -= objectData[objIndexes[objCursor]][7];
              }
              if (objectData[objIndexes[objCursor]][5] < 0) {
                objectData[objIndexes[objCursor]][5] = 0;
                objectData[objIndexes[objCursor]][6] = 1;
              }
            }
            Draw.drawSpriteScaled(spriteIds[objectType], objectX, objectY, spriteScale, spriteScale, 0, 0);
            // Corner brackets sized by the projected height blink white and red every five frames.
            g.setColor(GameLoop.loopCount % 10 < 5 ? 16777215 : 16711680);
            g.fillRect(objectX - projectedHeight, objectY - projectedHeight, projectedHeight >> 1, 1);
            g.fillRect(objectX - projectedHeight, objectY - projectedHeight, 1, projectedHeight >> 1);
            g.fillRect(objectX + projectedHeight - (projectedHeight >> 1), objectY - projectedHeight, projectedHeight >> 1, 1);
            g.fillRect(objectX + projectedHeight, objectY - projectedHeight, 1, projectedHeight >> 1);
            g.fillRect(objectX - projectedHeight, objectY + (projectedHeight >> 1), projectedHeight >> 1, 1);
            g.fillRect(objectX - projectedHeight, objectY, 1, projectedHeight >> 1);
            g.fillRect(objectX + projectedHeight - (projectedHeight >> 1), objectY + (projectedHeight >> 1), projectedHeight >> 1, 1);
            g.fillRect(objectX + projectedHeight, objectY, 1, projectedHeight >> 1);
          } else if (!isHardMode() || !isSpecialItem(objectType)) {
            Draw.drawSpriteScaled(spriteIds[objectType], objectX, objectY, spriteScale, spriteScale, 0, 0);
          }
          // sparkle around the hidden unlock items
          if (!isHardMode() && (objectType == 15 || objectType == 16 || objectType == 17)) {
            // Arms reach out to 1.5 times the sprite height at this distance level, and the two
            // arm lengths swap every 8 ticks.
            short sparkleHeight = Draw.frames[spriteIds[objectType] + distanceScale[spriteScaleIndex]][4];
            int span = sparkleHeight * 3;
            int sparkleRadius = span >> 1;
            int sparkleDiagonal = span * 3 >> 3;
            int lenA;
            int lenB;
            if ((GameLoop.stateTicks & 0xf) > 7) {
              lenA = 5;
              lenB = 14;
            } else {
              lenA = 14;
              lenB = 5;
            }
            g.setColor(16776960);
            g.fillRect(objectX - sparkleRadius - (lenA >> 1), objectY - (sparkleRadius >> 2), lenA + 1, 1);
            g.fillRect(objectX - sparkleRadius, objectY - (sparkleRadius >> 2) - (lenA >> 1), 1, lenA + 1);
            g.fillRect(objectX + sparkleRadius - (lenB >> 1), objectY - (sparkleRadius >> 2), lenB + 1, 1);
            g.fillRect(objectX + sparkleRadius, objectY - (sparkleRadius >> 2) - (lenB >> 1), 1, lenB + 1);
            g.fillRect(objectX - (lenA >> 1), objectY - (sparkleRadius >> 2) - sparkleRadius, lenA + 1, 1);
            g.fillRect(objectX, objectY - (sparkleRadius >> 2) - sparkleRadius - (lenA >> 1), 1, lenA + 1);
            g.fillRect(objectX - (lenB >> 1), objectY - (sparkleRadius >> 2) + sparkleRadius, lenB + 1, 1);
            g.fillRect(objectX, objectY - (sparkleRadius >> 2) + sparkleRadius - (lenB >> 1), 1, lenB + 1);
            g.fillRect(objectX - sparkleDiagonal - (lenB >> 1), objectY - (sparkleRadius >> 2) - sparkleDiagonal, lenB + 1, 1);
            g.fillRect(objectX - sparkleDiagonal, objectY - (sparkleRadius >> 2) - sparkleDiagonal - (lenB >> 1), 1, lenB + 1);
            g.fillRect(objectX + sparkleDiagonal - (lenB >> 1), objectY - (sparkleRadius >> 2) - sparkleDiagonal, lenB + 1, 1);
            g.fillRect(objectX + sparkleDiagonal, objectY - (sparkleRadius >> 2) - sparkleDiagonal - (lenB >> 1), 1, lenB + 1);
            g.fillRect(objectX - sparkleDiagonal - (lenA >> 1), objectY - (sparkleRadius >> 2) + sparkleDiagonal, lenA + 1, 1);
            g.fillRect(objectX - sparkleDiagonal, objectY - (sparkleRadius >> 2) + sparkleDiagonal - (lenA >> 1), 1, lenA + 1);
            g.fillRect(objectX + sparkleDiagonal - (lenA >> 1), objectY - (sparkleRadius >> 2) + sparkleDiagonal, lenA + 1, 1);
            g.fillRect(objectX + sparkleDiagonal, objectY - (sparkleRadius >> 2) + sparkleDiagonal - (lenA >> 1), 1, lenA + 1);
          }
          // Star bounce: states 2 and 3 step through bonusOffsets and sway sideways, then drop
          // back to 0 or 1. A resting star starts a bounce when randomIndex(50) returns 1.
          if (objectType == 12) {
            if (objectData[objIndexes[objCursor]][6] > 1) {
              objectData[objIndexes[objCursor]][5] += bonusOffsets[objectData[objIndexes[objCursor]][7]];
              objOffsets[objCursor] += bonusSway[objectData[objIndexes[objCursor]][6]];
              objectData[objIndexes[objCursor]][7]++;
              if (objectData[objIndexes[objCursor]][7] >= bonusOffsets.length) {
                objectData[objIndexes[objCursor]][6] -= 2;
              }
            }
            if (GameCanvas.randomIndex(50) == 1 && objectData[objIndexes[objCursor]][6] < 2) {
              objectData[objIndexes[objCursor]][6] = GameCanvas.randomIndex(2) == 1 ? 2 : 3;
              objectData[objIndexes[objCursor]][7] = 0;
            }
          }
        }
      } else if (objectType <= 10 && endSegment != nearIndex
              && (objectType != 7 && objectType != 8 && objectType != 9 && objectType != 10 || objOwners[objCursor] == activeMission)) {
        int segmentAfterEnd;
        if ((segmentAfterEnd = endSegment + 1) >= 10) {
          segmentAfterEnd = 0;
        }
        drawTrackSprites(g, objectType, endSegment, segmentAfterEnd, objOffsets[objCursor]);
      }
      objCursor++;
      if (objCursor >= 20) {
        objCursor = 0;
      }
    }
    // Zone pieces are joined between this slice's slots and the far slice's slots when they are
    // the same zone, or a zone and its direct continuation at the same height.
    for (int startSlot = 0; startSlot < 4; startSlot++) {
      for (int endSlot = 0; endSlot < 4; endSlot++) {
        if (zoneX[startSegment][startSlot] <= 320 && zoneX[endSegment][endSlot] <= 320
                && (zoneNumber[startSegment][startSlot] == zoneNumber[endSegment][endSlot]
                || segmentZones[zoneNumber[startSegment][startSlot]][5] == segmentZones[zoneNumber[endSegment][endSlot]][4]
                && segmentZones[zoneNumber[startSegment][startSlot]][0] + segmentZones[zoneNumber[startSegment][startSlot]][1] == segmentZones[zoneNumber[endSegment][endSlot]][0])) {
          int startHalfWidth;
          int endHalfWidth;
          // Kind 1 uses half the zone width plus 40-unit sides; kind 0 is 20 wide and kind 2 is 10
          // wide.
          if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 1) {
            startHalfWidth = endHalfWidth = segmentZones[zoneNumber[startSegment][startSlot]][6] >> 1;
          } else if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 0) {
            startHalfWidth = 10;
            endHalfWidth = 10;
          } else {
            startHalfWidth = 5;
            endHalfWidth = 5;
          }
          int cameraHorizonY = horizonY - cars[0].cameraLift;
          project(curvePosHistory[endSegment] + zoneX[endSegment][endSlot] - endHalfWidth, cameraHorizonY + zoneY[endSegment][endSlot], endDepth);
          int zoneEndLeftX = screenX;
          int zoneEndTopY = screenY;
          project(curvePosHistory[endSegment] + zoneX[endSegment][endSlot] + endHalfWidth, cameraHorizonY + zoneY[endSegment][endSlot], endDepth);
          int zoneEndRightX = screenX;
          projectY(cameraHorizonY + posHistory[endSegment], endDepth);
          int groundY = screenY;
          int zoneStartOuterRightX = 0;
          int zoneStartOuterLeftX = 0;
          int zoneEndOuterRightX = 0;
          int zoneEndOuterLeftX = 0;
          int zoneStartOuterY = 0;
          int zoneEndOuterY = 0;
          if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 1) {
            project(curvePosHistory[endSegment] + zoneX[endSegment][endSlot] - (startHalfWidth + 40), cameraHorizonY + posHistory[endSegment], endDepth);
            zoneEndOuterLeftX = screenX;
            zoneEndOuterY = screenY;
            projectX(curvePosHistory[endSegment] + zoneX[endSegment][endSlot] + (startHalfWidth + 40), endDepth);
            zoneEndOuterRightX = screenX;
          }
          // Skipped when the far top lies below the screen.
          if (zoneEndTopY < 416) {
            int zoneStartLeftX;
            int zoneStartTopY;
            int zoneStartRightX;
            // Clipped spans use the near projections, which keep the depth positive.
            if (startDepth > splitPos) {
              if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 1) {
                project(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] - (startHalfWidth + 40), cameraHorizonY + posHistory[startSegment], startDepth);
                zoneStartOuterLeftX = screenX;
                zoneStartOuterY = screenY;
                projectX(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] + (startHalfWidth + 40), startDepth);
                zoneStartOuterRightX = screenX;
              }
              project(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] - startHalfWidth, cameraHorizonY + zoneY[startSegment][startSlot], startDepth);
              zoneStartLeftX = screenX;
              zoneStartTopY = screenY;
              projectX(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] + startHalfWidth, startDepth);
              zoneStartRightX = screenX;
              projectY(cameraHorizonY + posHistory[startSegment], startDepth);
            } else {
              if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 1) {
                projectNear(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] - (startHalfWidth + 40), cameraHorizonY + posHistory[startSegment], startDepth);
                zoneStartOuterLeftX = screenX;
                zoneStartOuterY = screenY;
                projectXNear(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] + (startHalfWidth + 40), startDepth);
                zoneStartOuterRightX = screenX;
              }
              projectNear(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] - startHalfWidth, cameraHorizonY + zoneY[startSegment][startSlot], startDepth);
              zoneStartLeftX = screenX;
              zoneStartTopY = screenY;
              projectXNear(curvePosHistory[startSegment] + zoneX[startSegment][startSlot] + startHalfWidth, startDepth);
              zoneStartRightX = screenX;
              projectYNear(cameraHorizonY + posHistory[startSegment], startDepth);
            }
            int fromGroundY = screenY;
            int roadShade;
            // Distance shade: one step per 4096 units past the draw cut.
            if ((roadShade = timeHistory[startSegment] - (timeNow - 1000 - 1000) >> 12) < 0) {
              roadShade = 0;
            }
            // Kind 1 is a strip at zone height with 40-unit sides down to road level, filled in
            // road shade, plus a top in band shade when the far edge is higher on screen; far
            // sides are filled first only on clipped spans.
            if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 1) {
              int zoneSkyShade;
              if ((zoneSkyShade = 10 - Math.abs(posHistory[endSegment] - posHistory[startSegment]) / 50 + (timeHistory[startSegment] - (timeNow - 1000 - 1000) >> 12)) < 0) {
                zoneSkyShade = 0;
              }
              if (startDepth <= splitPos) {
                g.setColor(skyPalette[0][zoneSkyShade]);
                Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndRightX, zoneEndTopY, zoneEndOuterLeftX, zoneEndOuterY);
                Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneEndLeftX, zoneEndOuterY, zoneEndOuterRightX, zoneEndOuterY);
              }
              g.setColor(roadPalette[0][roadShade]);
              Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndOuterLeftX, zoneEndOuterY, zoneStartLeftX, zoneStartTopY);
              Draw.fillTriangle(g, zoneEndOuterLeftX, zoneEndOuterY, zoneStartLeftX, zoneStartTopY, zoneStartOuterLeftX, zoneStartOuterY);
              Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneEndOuterRightX, zoneEndOuterY, zoneStartRightX, zoneStartTopY);
              Draw.fillTriangle(g, zoneEndOuterRightX, zoneEndOuterY, zoneStartRightX, zoneStartTopY, zoneStartOuterRightX, zoneStartOuterY);
              g.setColor(skyPalette[0][zoneSkyShade]);
              if (zoneEndTopY < zoneStartTopY) {
                Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY);
                Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY, zoneStartRightX, zoneStartTopY);
              }
              g.setColor(roadPalette[0][roadShade]);
              Draw.fillTriangle(g, zoneStartLeftX, zoneStartTopY, zoneStartRightX, zoneStartTopY, zoneStartOuterLeftX, zoneStartOuterY);
              Draw.fillTriangle(g, zoneStartRightX, zoneStartTopY, zoneStartOuterLeftX, zoneStartOuterY, zoneStartOuterRightX, zoneStartOuterY);
            } else if (segmentZones[zoneNumber[startSegment][startSlot]][8] == 0) {
              g.setColor(roadPalette[7][roadShade]);
              if (fromGroundY == 0) {
                fromGroundY = 416;
              }
              if (startDepth <= splitPos) {
                Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndRightX, zoneEndTopY, zoneEndLeftX, groundY);
                Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneEndLeftX, groundY, zoneEndRightX, groundY);
              }
              Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndLeftX, groundY, zoneStartLeftX, zoneStartTopY);
              Draw.fillTriangle(g, zoneEndLeftX, groundY, zoneStartLeftX, zoneStartTopY, zoneStartLeftX, fromGroundY);
              Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneEndRightX, groundY, zoneStartRightX, zoneStartTopY);
              Draw.fillTriangle(g, zoneEndRightX, groundY, zoneStartRightX, zoneStartTopY, zoneStartRightX, fromGroundY);
              if (zoneEndTopY < zoneStartTopY) {
                g.setColor(roadPalette[2][roadShade]);
                Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY);
                Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY, zoneStartRightX, zoneStartTopY);
              }
              g.setColor(roadPalette[7][roadShade]);
              Draw.fillTriangle(g, zoneStartLeftX, zoneStartTopY, zoneStartRightX, zoneStartTopY, zoneStartLeftX, fromGroundY);
              Draw.fillTriangle(g, zoneStartRightX, zoneStartTopY, zoneStartLeftX, fromGroundY, zoneStartRightX, fromGroundY);
            } else {
              // Only kind 2 remains: flat front faces at both ends with a row-12 top.
              if (segmentZones[zoneNumber[startSegment][startSlot]][8] != 2) {
                continue;
              }
              g.setColor(roadPalette[13][roadShade]);
              g.fillRect(zoneEndLeftX, zoneEndTopY, zoneEndRightX - zoneEndLeftX, groundY - zoneEndTopY);
              if (startDepth > splitPos) {
                g.fillRect(zoneStartLeftX, zoneStartTopY, zoneStartRightX - zoneStartLeftX, fromGroundY - zoneStartTopY);
              }
              g.setColor(roadPalette[12][roadShade]);
              Draw.fillTriangle(g, zoneEndLeftX, zoneEndTopY, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY);
              Draw.fillTriangle(g, zoneEndRightX, zoneEndTopY, zoneStartLeftX, zoneStartTopY, zoneStartRightX, zoneStartTopY);
            }
          }
        }
      }
    }
    if (startY >= 416 && cars[0].drawLayer == 1) {
      cars[0].paintTrail(g);
    }
    // An opponent inside this span is placed by interpolating ground height and sideways offset
    // along the span, and projected at 5096 minus its gap to the player.
    for (int other = 1; other < carCount; other++) {
      if (cars[other].distance < timeHistory[endSegment] && cars[other].distance > timeHistory[startSegment]) {
        cars[other].nextSegment = endSegment;
        cars[other].segment = startSegment;
        cars[other].groundHeight = posHistory[startSegment] + ((posHistory[endSegment] - posHistory[startSegment]) * (cars[other].distance - timeHistory[startSegment]) >> 13);
        int carX = cars[other].posX + curvePosHistory[startSegment]
                + ((curvePosHistory[endSegment] - curvePosHistory[startSegment]) * (cars[other].distance - timeHistory[startSegment]) >> 13);
        int carY = horizonY - cars[0].cameraLift + cars[other].height;
        project(carX, carY, 5096 - (cars[0].distance - cars[other].distance));
        cars[other].screenPosX = screenX;
        cars[other].screenPosY = screenY;
        cars[other].shadowY = screenY;
        short carHeight = Draw.frames[58][4];
        projectY(carY - carHeight, 5096 - (cars[0].distance - cars[other].distance));
        // Scale is 48 plus 240 per full frame height.
        cars[other].scale = 48 + 240 * (cars[other].screenPosY - screenY) / carHeight;
        // Cars ahead of the player, or less than 2048 behind, get a red pointer, with their place
        // shown on race tracks.
        if (GameLoop.state != 101 && cars[other].distance > cars[0].distance - 2048) {
          int markerY = screenY - 23 - (cars[other].screenPosY - screenY >> 2);
          g.setColor(0);
          if (trackType == 2) {
            g.setFont(Font.getFont(64, 1, 16));
            g.drawString(GameLoop.strings[376 + cars[other].rank], screenX, markerY, 33);
          }
          Draw.fillTriangle(g, screenX - 14, markerY + 1, screenX, markerY + 14 + 1, screenX + 14, markerY + 1);
          g.setColor(16711680);
          if (trackType == 2) {
            g.drawString(GameLoop.strings[376 + cars[other].rank], screenX - 1, markerY - 1, 33);
          }
          Draw.fillTriangle(g, screenX - 14, markerY, screenX, markerY + 14, screenX + 14, markerY);
        }
        // Two overlapping rectangles make a rounded shadow at ground height.
        projectY(horizonY - cars[0].cameraLift + cars[other].groundHeight, 5096 - (cars[0].distance - cars[other].distance));
        g.setColor(132, 160, 180);
        g.fillRect(screenX - (cars[other].scale >> 4) + 2, screenY, (cars[other].scale >> 3) - 4,
                cars[other].scale >> 5);
        g.fillRect(screenX - (cars[other].scale >> 4), screenY + 2, cars[other].scale >> 3,
                (cars[other].scale >> 5) - 4);
        cars[other].paint(g);
      } else if (cars[other].distance < cars[0].distance - 4096 && startY >= 416) {
        projectX(cars[other].posX + curvePosHistory[startSegment], 5096);
        cars[other].screenPosX = screenX;
        g.setColor(0);
        Draw.fillTriangle(g, screenX - 7, 408, screenX, 415, screenX + 7, 408);
        g.setColor(16711680);
        Draw.fillTriangle(g, screenX - 7, 409, screenX, 416, screenX + 7, 409);
      }
    }
  }

  /**
   * Draws one decoration shape on one side of a span. Points 0 and 1 are the far and near road
   * edges. Vertex k becomes point k + 2, placed at depth z past the near slice (8192 reaches the
   * far slice), offset outward from the edge, and mirrored for the right side.
   */
  private static void drawRoadPolygon(Graphics g, int shapeIndex, boolean leftEdge, int startSegment, int endSegment,
                                      int endEdgeX, int endY, int startEdgeX, int startY) {
    projectedPoints[0][0] = endEdgeX;
    projectedPoints[0][1] = endY;
    projectedPoints[1][0] = startEdgeX;
    projectedPoints[1][1] = startY;
    for (int pointIndex = decorVertices[shapeIndex].length - 1; pointIndex >= 0; pointIndex--) {
      int pointCurveX = ((curvePosHistory[endSegment] - curvePosHistory[startSegment]) * decorVertices[shapeIndex][pointIndex][2] >> 13) + curvePosHistory[startSegment]
              + (leftEdge ? decorVertices[shapeIndex][pointIndex][0] : -decorVertices[shapeIndex][pointIndex][0]);
      int pointHeight = ((posHistory[endSegment] - posHistory[startSegment]) * decorVertices[shapeIndex][pointIndex][2] >> 13) + posHistory[startSegment] + decorVertices[shapeIndex][pointIndex][1];
      project(pointCurveX + (leftEdge ? -320 : 320), horizonY + pointHeight - cars[0].cameraLift,
              timeHistory[startSegment] - (timeNow - 5096) + decorVertices[shapeIndex][pointIndex][2]);
      projectedPoints[2 + pointIndex][0] = screenX;
      projectedPoints[2 + pointIndex][1] = screenY;
    }
    int roadShade;
    // Shade from the span's distance, one step per 4096 units.
    if ((roadShade = timeHistory[startSegment] - (timeNow - 1000 - 1000) >> 12) < 0) {
      roadShade = 0;
    }
    for (int polygonIndex = 0; polygonIndex < decorShapes[shapeIndex].length; polygonIndex++) {
      switch (decorShapes[shapeIndex][polygonIndex][0]) {
        case 0:
          // Lines and rectangles lying entirely off one side of the 352-wide screen are skipped.
          if (projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] < 1 && projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] < 1
                  || projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] > 351 && projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] > 351) {
            break;
          }
          g.setColor(roadPalette[decorShapes[shapeIndex][polygonIndex][3]][roadShade]);
          g.drawLine(projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][1]);
          break;

        case 1:
          if (shapeIndex == 17) {
            shapeIndex = 17;
          }
          if (projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] < 1 && projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] < 1
                  || projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] > 351 && projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] > 351) {
            break;
          }
          g.setColor(roadPalette[decorShapes[shapeIndex][polygonIndex][3]][roadShade]);
          // Right-side rectangles swap the x points because the shape is mirrored.
          if (leftEdge) {
            g.fillRect(projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0],
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1],
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] - projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] + 1,
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][1] - projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1] + 1);
          } else {
            g.fillRect(projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0],
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1],
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0] - projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0] + 1,
                    projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][1] - projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1] + 1);
          }
          break;

        // Triangles keep their colour row in the fifth value.
        case 2:
          g.setColor(roadPalette[decorShapes[shapeIndex][polygonIndex][4]][roadShade]);
          Draw.fillTriangle(g, projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][1],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][3]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][3]][1]);
          break;

        case 3:
          g.setColor(roadPalette[decorShapes[shapeIndex][polygonIndex][3]][roadShade]);
          g.fillRect(projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][0],
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1], 1,
                  projectedPoints[decorShapes[shapeIndex][polygonIndex][2]][1] - projectedPoints[decorShapes[shapeIndex][polygonIndex][1]][1]);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Projects a model's vertices relative to the object's slice, lifted by the object's height, and
   * fills its triangles in distance shade; models with two lists draw both.
   */
  private static void drawTrackSprites(Graphics g, int shapeIndex, int slot, int nextSlot, int lateralOffset) {
    for (int vertex = 0; vertex < obstacleVertices[shapeIndex].length; vertex++) {
      // Vertices interpolate along the span by z over 8192, so the negative z of launch objects
      // extrapolates back toward the camera.
      int vertexX = ((curvePosHistory[nextSlot] - curvePosHistory[slot]) * obstacleVertices[shapeIndex][vertex][2] >> 13) + curvePosHistory[slot]
              + obstacleVertices[shapeIndex][vertex][0];
      int vertexY = ((posHistory[nextSlot] - posHistory[slot]) * obstacleVertices[shapeIndex][vertex][2] >> 13) + posHistory[slot]
              + obstacleVertices[shapeIndex][vertex][1];
      // The lift is read from objectData through objCursor, so this must be called while objCursor
      // points at the object.
      project(lateralOffset + vertexX, horizonY + vertexY - cars[0].cameraLift - objectData[objIndexes[objCursor]][5],
              timeHistory[slot] - (timeNow - 5096) + obstacleVertices[shapeIndex][vertex][2]);
      projectedPoints[vertex][0] = screenX;
      projectedPoints[vertex][1] = screenY;
    }
    int shade;
    if ((shade = timeHistory[slot] - (timeNow - 1000 - 1000) >> 12) < 0) {
      shade = 0;
    }
    // two-sided shapes draw the side facing away first
    int face = obstacleFaces[shapeIndex].length == 2 ? projectedPoints[0][0] < projectedPoints[1][0] ? 1 : 0 : 0;
    // Lists alternate on each pass; single-list models draw once.
    for (int facesLeft = obstacleFaces[shapeIndex].length; facesLeft > 0; facesLeft--) {
      for (int triangle = 0; triangle < obstacleFaces[shapeIndex][face].length; triangle++) {
        g.setColor(roadPalette[obstacleFaces[shapeIndex][face][triangle][3]][shade]);
        Draw.fillTriangle(g, projectedPoints[obstacleFaces[shapeIndex][face][triangle][0]][0],
                projectedPoints[obstacleFaces[shapeIndex][face][triangle][0]][1],
                projectedPoints[obstacleFaces[shapeIndex][face][triangle][1]][0],
                projectedPoints[obstacleFaces[shapeIndex][face][triangle][1]][1],
                projectedPoints[obstacleFaces[shapeIndex][face][triangle][2]][0],
                projectedPoints[obstacleFaces[shapeIndex][face][triangle][2]][1]);
      }
      face = 1 - face;
    }
  }

  /**
   * Samples depths from 4096 to 60000 in 1024 steps and measures how wide 1000 units project
   * relative to depth 4096. Each entry stores the level reached once the width falls to successive
   * scaleTable entries. With cameraBaseX 0, depth 8192 gives 500 thousandths, passing 900, 775,
   * 650 and 525 but not 425, so level 4.
   */
  private static void buildDistanceScale() {
    int sampleDepth = 4096;
    int entry = 0;
    distanceScale = new int[56];
    int[] widths = new int[56];
    project(1000, 0, 4096);
    int baseWidth = screenX - 176;
    int level = 0;
    // 55 samples, from 4096 to 59392; the last entry copies the one before it.
    while (sampleDepth <= 60000) {
      // Once level 10 is reached, later entries keep it.
      if (level < 10) {
        project(1000, 0, sampleDepth);
        int relativeWidth = (screenX - 176) * 1000 / baseWidth;
        for (; level < 11 && relativeWidth <= scaleTable[level + 1]; level++) {
        }
        widths[entry] = screenX - 176;
      }
      sampleDepth += 1024;
      distanceScale[entry] = level;
      entry++;
    }
    for (; entry < distanceScale.length; entry++) {
      distanceScale[entry] = distanceScale[entry - 1];
    }
  }

  /**
   * Reads the track resource: one int that is skipped, a short segment count with six ints and two
   * shorts per segment, a short object count with six ints per row, and a short zone count with
   * nine ints per row. A read error stops the parse, keeping what was read.
   */
  private static void loadTrack(int trackNumber) {
    DataInputStream dataStream = null;
    try {
      InputStream resourceStream = Amped.instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("_").append(trackNumber).toString());
      dataStream = new DataInputStream(resourceStream);
      dataStream.readInt();
      segmentCount = dataStream.readShort();
      segmentStart = new int[segmentCount];
      segmentLength = new int[segmentCount];
      segmentDecel = new int[segmentCount];
      segmentAccel = new int[segmentCount];
      segmentFloor = new int[segmentCount];
      segmentCeil = new int[segmentCount];
      segmentFlags = new short[segmentCount][2];
      for (int j = 0; j < segmentCount; j++) {
        segmentStart[j] = dataStream.readInt();
        segmentLength[j] = dataStream.readInt();
        segmentDecel[j] = dataStream.readInt();
        segmentAccel[j] = dataStream.readInt();
        segmentFloor[j] = dataStream.readInt();
        segmentCeil[j] = dataStream.readInt();
        segmentFlags[j][0] = dataStream.readShort();
        segmentFlags[j][1] = dataStream.readShort();
      }

      objectData = new int[dataStream.readShort()][8];
      for (int k = 0; k < objectData.length; k++) {
        for (int objectColumn = 0; objectColumn < 8; objectColumn++) {
          // Columns 6 and 7 are run-time state and are not stored in the resource.
          objectData[k][objectColumn] = objectColumn >= 6 ? 0 : dataStream.readInt();
        }
      }

      segmentZones = new int[dataStream.readShort()][9];
      for (int zoneIndex = 0; zoneIndex < segmentZones.length; zoneIndex++) {
        for (int zoneColumn = 0; zoneColumn < 9; zoneColumn++) {
          segmentZones[zoneIndex][zoneColumn] = dataStream.readInt();
        }
      }

    } catch (Exception readError) {
      try {
        dataStream.close();
      } catch (Exception ignoredCloseError) {
      }
    }
    try {
      dataStream.close();
    } catch (Exception closeError) {
    }
  }

  /**
   * Menu and dialog keys for overlay states; cases that break go on to setState(nextState), and
   * cases that return stay in the current state.
   */
  public static void handleKey(int keyCode) {
    int nextState;
    switch (GameLoop.state) {
      case 106:
        // Key 6 backs out: from the pause menu it resumes driving, and from the dialogs it returns
        // to the pause menu.
        if (keyCode == 6) {
          nextState = 102;
          break;
        }
        SpriteMenu.update();
        if (SpriteMenu.selected) {
          if (SpriteMenu.selectedIndex == idResume) {
            GameLoop.setState(102);
            Config.save(2);
            return;
          }
          if (SpriteMenu.selectedIndex == idQuit) {
            nextState = 107;
            break;
          }
          if (SpriteMenu.selectedIndex == idAbort) {
            nextState = 111;
            break;
          }
          if (SpriteMenu.selectedIndex == idTricks) {
            nextState = 113;
            break;
          }
          return;
        }
        if (SpriteMenu.toggled) {
          if (SpriteMenu.selectedIndex == idSound) {
            // The sound state doubles as the volume; 0 turns sound off.
            Manager.enabled = SpriteMenu.itemStates[idSound] != 0;
            Manager.volume = SpriteMenu.itemStates[idSound];
            return;
          }
          if (GameCanvas.vibraAllowed && SpriteMenu.selectedIndex == idVibrate) {
            // Vibration state 0 means on, matching buildPauseMenu.
            GameCanvas.vibraOn = SpriteMenu.itemStates[idVibrate] != 1;
            Config.save(2);
            if (GameCanvas.vibraOn) {
              GameCanvas.vibrate(150);
            }
            return;
          }
        }
        return;

      case 107:
        if (keyCode == 6) {
          nextState = 106;
          break;
        }
        GameScreen.updateDialog();
        if (GameScreen.dialogReady) {
          if (GameScreen.dialogChoice) {
            GameScreen.exitScreen = 3;
            nextState = 99;
            break;
          }
          nextState = 106;
          break;
        }
        return;

      case 110:
        if (keyCode == 6) {
          nextState = 106;
          break;
        }
        GameScreen.updateDialog();
        if (GameScreen.dialogReady) {
          if (GameScreen.dialogChoice) {
            selectMission(activeMission, false);
            cars[0].nextSegment = nearestIdx;
            cars[0].segment = nearSegment;
            cars[0].groundHeight = cars[0].prevAltitude = posHistory[cars[0].segment];
            cars[0].height = cars[0].prevAltitude = cars[0].groundHeight;
            nextState = 102;
            break;
          }
          nextState = 106;
          break;
        }
        return;

      case 111:
        if (keyCode == 6) {
          nextState = 106;
          break;
        }
        GameScreen.updateDialog();
        if (GameScreen.dialogReady) {
          if (GameScreen.dialogChoice) {
            activeMission = -1;
            offeredMission = -1;
            nextState = 102;
            break;
          }
          nextState = 106;
          break;
        }
        return;

      case 113:
        if (keyCode == 6) {
          nextState = 106;
          break;
        }
        GameScreen.scrollInfoList();
        return;

      case 115:
        // The score-track results screen waits for a select key.
        if (!GameCanvas.takeKey((byte) 4, false) && !GameCanvas.takeKey((byte) 5, false)) {
          return;
        }
        GameScreen.exitScreen = 5;
        GameScreen.justEntered = true;
        // If the pair is unlocked and both its tracks met their targets, this advances to the next
        // stage, or to the final screen after stage 2.
        if (canFinishLevel() && stageIndex == GameScreen.selectedStage) {
          stageIndex++;
          if (stageIndex > 2) {
            stageIndex = 2;
            GameScreen.exitScreen = 22;
          } else {
            GameScreen.exitScreen = 21;
          }
          GameScreen.justEntered = false;
          Manager.stop();
          nextState = 99;
          break;
        }
        // Otherwise it returns to track selection when this track is done, and if not, shows the
        // retry menu with promptKind explaining why.
        if (canUnlockNext()) {
          GameScreen.exitScreen = 5;
          GameScreen.justEntered = true;
          Manager.stop();
          nextState = 99;
          break;
        }
        nextState = 118;
        break;

      case 118:
        SpriteMenu.update();
        if (SpriteMenu.selected) {
          // Retry restarts the run from distance 0 with a clean combo and no mission.
          if (SpriteMenu.selectedIndex == 0) {
            resetRaceStats(true);
            activeMission = -1;
            offeredMission = -1;
            bestCount = 0;
            resetRace(0, false);
            Manager.stop();
            nextState = 102;
            break;
          }
          if (SpriteMenu.selectedIndex == 1) {
            // Exit goes to the screen that matches the track type.
            if (trackType == 0) {
              GameScreen.exitScreen = 5;
              GameScreen.justEntered = true;
            } else if (trackType == 1) {
              GameScreen.exitScreen = 6;
            } else if (trackType == 2) {
              GameScreen.exitScreen = 7;
            }
            Manager.stop();
            nextState = 99;
            break;
          }
        }
        return;

      default:
        return;
    }
    GameLoop.setState(nextState);
  }

  /**
   * Starts a mission: loads its row, sets the timer to missionData[2] * 15 ticks, and clears the
   * counters and reads the goals its kind uses. It then restores bestCount from the offer and,
   * unless called from the offer screen, moves the race to two slices past the mission start.
   */
  private static void selectMission(int challengeIndex, boolean rememberSelection) {
    activeMission = challengeIndex;
    missionData = trackData[trackIndex][challengeIndex];
    missionType = missionData[0];
    trackTimer = missionData[2] * 15;
    score = 0;
    switch (missionType) {
      case 0:
      case 6:
      case 7:
        missionGoal = missionData[4];
        break;

      case 1:
        trickMask = 0;
        speedScore = 0;
        pendingSpeedScore = 0;
        // Speed mission: the trick set and the label both come from parameter [5].
        trickMask = bonusTable[missionData[5]];
        speedLabelId = levelBonuses[missionData[5]];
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
        // Falling targets are reset to height 1000 and back to the falling state.
        for (int j = 0; j < objectData.length; j++) {
          if (objectData[j][0] == 14) {
            objectData[j][6] = 0;
            objectData[j][7] = 0;
            objectData[j][5] = 1000;
          }
        }
        pickupCount = 0;
        pickupGoal = missionData[4];
        break;

      case 9:
        photoScore = 0;
        missionGoal = missionData[4];
        // Photo mission: adds a kind 4 car in slot 1 and starts the lock timer at 30, past the
        // lock-on bar.
        lockTimer = 30;
        carCount = 2;
        cars[1] = null;
        cars[1] = new Car();
        cars[1].kind = 4;
        cars[1].start(1);
        break;

      case 10:
        bossDefeatTimer = 0;
        bossHealthMax = missionData[4];
        bossHealth = missionData[4];
        carCount = 2;
        cars[1] = null;
        cars[1] = new Car();
        cars[1].kind = (GameScreen.nameIndex + 1) % 4;
        cars[1].start(1);
        break;

      default:
        break;
    }
    resetRaceStats(true);
    startHudSlide();
    if (rememberSelection) {
      offeredMission = challengeIndex;
    }
    bestCount = pendingCount;
    // From the offer screen the race continues where it is; from any other state it restarts 16384
    // past the mission start.
    if (GameLoop.state != 103) {
      resetRace(missionData[3] + 16384, rememberSelection);
    }
  }

  /**
   * Restarts all cars at startDistance. The camera goes to startDistance + trackLength, the object
   * ring is emptied, and the slice ring is regenerated from the lap start up to the new position
   * so placed objects and integrators match it.
   */
  private static void resetRace(int startDistance, boolean snapToGround) {
    segmentIndexNow = 0;
    int segment = 0;
    // Counts the segments lying wholly before startDistance.
    while (segmentStart[segment] + segmentLength[segment] <= startDistance) {
      segment++;
      segmentIndexNow++;
    }

    cars[0].airTime = 0;
    atChallenge = false;
    timeNow = startDistance + trackLength;
    for (int j = 0; j < carCount; j++) {
      cars[j].start(j);
    }

    for (int k = 0; k < 4; k++) {
      laneX[k] = 0;
      laneY[k] = 0;
    }

    cars[0].lives = 3;
    trackOffsetX = 0;
    cars[0].posX = 0;
    cars[0].prevX = cars[0].posX;
    for (int indexSlot = 0; indexSlot < objIndexes.length; indexSlot++) {
      objIndexes[indexSlot] = 0;
    }

    for (int distanceSlot = 0; distanceSlot < objDistances.length; distanceSlot++) {
      objDistances[distanceSlot] = 0;
    }

    objSlot = 19;
    objDistances[objSlot] = Integer.MAX_VALUE;
    objCount = 0;
    score = 0;
    updateTrack(true);
    // Optionally levels the camera and puts the car on the ground at once.
    if (snapToGround) {
      cameraAngle = 0;
      horizonY = 208 - cars[0].groundHeight;
      cars[0].height = cars[0].groundHeight;
      cars[0].prevAltitude = cars[0].height;
    }
  }

  /**
   * Clears the combo, for the player only; in a speed mission, unbanked speed points fall back to
   * the banked value.
   */
  public static void resetRaceStats(boolean isPlayer) {
    if (!isPlayer) {
      return;
    }
    cars[0].lastTrick = -1;
    scoreBase = 0;
    comboCount = 0;
    cars[0].scoreReveal = -1;
    scoreTotal = 0;
    if (missionType == 1) {
      speedScore = pendingSpeedScore;
    }
  }

  public static void addScore(int trick, int scoreValue) {
    scoreBase += scoreValue;
    scoreTotal = scoreBase;
    // Speed missions count only tricks whose bit is set in trickMask.
    if (missionType == 1 && (trickMask & 1 << trick) != 0) {
      pendingSpeedScore += scoreValue;
    }
  }

  /**
   * Starts a burst in the first free slot once the running combo passes 5000; nothing starts while
   * all three slots are busy.
   */
  public static void spawnAchievement(boolean isPlayer) {
    if (!isPlayer) {
      return;
    }
    if (scoreTotal > 5000 && !messageDone) {
      for (int i = 0; i < particleSlots; i++) {
        if (!particleUsed[i]) {
          particleUsed[i] = true;
          particleAge[i] = 0;
          return;
        }
      }
    }
  }

  /**
   * Draws and ages each active burst: four triangles fly diagonally outward from the player car,
   * with spark sprites at their ends. While the combo is above 5000, two counter-rotating stars
   * also pulse above the car.
   */
  public static void drawAchievements(Graphics graphics) {
    for (int particle = 0; particle < particleSlots; particle++) {
      if (particleUsed[particle]) {
        // Width shrinks with age and is halved below 10000 points. At age 6 with 7000 points,
        // spread 4 halves to 2, so the edge points sit at x 86 and 90 and y 106 and 102.
        int spread = (particleLife - particleAge[particle]) / 4;
        if (scoreTotal < 10000) {
          spread /= 2;
        }
        int edgeX1 = 176 * particleAge[particle] / particleMax - spread;
        int edgeX2 = edgeX1 + spread * 2;
        int edgeY1 = 208 * particleAge[particle] / particleMax + spread;
        int edgeY2 = edgeY1 - spread * 2;
        int tailX;
        int tailY;
        // The tail stays on the car for the first half of life, then follows the edges outward.
        if (particleAge[particle] < particleHalf) {
          tailX = 0;
          tailY = 0;
        } else {
          tailX = 176 * (particleAge[particle] - particleHalf) / particleHalf;
          tailY = 208 * (particleAge[particle] - particleHalf) / particleHalf;
        }
        graphics.setColor(16712191);
        Draw.fillTriangle(graphics, cars[0].screenPosX - edgeX1, cars[0].screenPosY - particleLift - edgeY1, cars[0].screenPosX - edgeX2,
                cars[0].screenPosY - particleLift - edgeY2, cars[0].screenPosX - tailX, cars[0].screenPosY - particleLift - tailY);

        Draw.fillTriangle(graphics, cars[0].screenPosX + edgeX1, cars[0].screenPosY - particleLift - edgeY1, cars[0].screenPosX + edgeX2,
                cars[0].screenPosY - particleLift - edgeY2, cars[0].screenPosX + tailX, cars[0].screenPosY - particleLift - tailY);

        Draw.fillTriangle(graphics, cars[0].screenPosX + edgeX1, cars[0].screenPosY - particleLift + edgeY1, cars[0].screenPosX + edgeX2,
                cars[0].screenPosY - particleLift + edgeY2, cars[0].screenPosX + tailX, cars[0].screenPosY - particleLift + tailY);

        Draw.fillTriangle(graphics, cars[0].screenPosX - edgeX1, cars[0].screenPosY - particleLift + edgeY1, cars[0].screenPosX - edgeX2,
                cars[0].screenPosY - particleLift + edgeY2, cars[0].screenPosX - tailX, cars[0].screenPosY - particleLift + tailY);

        // The spark frame advances 5 steps over the life; lower combos start 2 frames later.
        int sparkFrame = 306 + 5 * particleAge[particle] / particleLife;
        if (scoreTotal < 10000) {
          sparkFrame += 2;
        }
        Draw.drawSprite(sparkFrame, cars[0].screenPosX - edgeX1 - spread, cars[0].screenPosY - edgeY1 + Draw.frames[sparkFrame][4] / 2 - particleLift + spread, 0, 0);

        Draw.drawSprite(sparkFrame, cars[0].screenPosX + edgeX1 + spread, cars[0].screenPosY - edgeY1 + Draw.frames[sparkFrame][4] / 2 - particleLift + spread, 0, 0);

        Draw.drawSprite(sparkFrame, cars[0].screenPosX - edgeX1 - spread, cars[0].screenPosY + edgeY1 + Draw.frames[sparkFrame][4] / 2 - particleLift - spread, 0, 0);

        Draw.drawSprite(sparkFrame, cars[0].screenPosX + edgeX1 + spread, cars[0].screenPosY + edgeY1 + Draw.frames[sparkFrame][4] / 2 - particleLift - spread, 0, 0);

        // A burst is freed after 25 draws, once its age passes 24.
        particleAge[particle]++;
        if (particleAge[particle] > particleLife) {
          particleUsed[particle] = false;
        }
      }
    }

    if (scoreTotal > 5000 && !messageDone) {
      // The pulse period grows from 58 to 102 frames as the combo goes from 5000 to 10000; 7500
      // gives 80.
      int pulsePeriod = 58 + Math.min(44, 44 * (scoreTotal - 5000) / 5000);
      int halfPeriod = pulsePeriod / 2;

      int pulsePhase;
      // Triangle wave from 0 up to half the period and back.
      if ((pulsePhase = GameLoop.loopCount % pulsePeriod) > halfPeriod) {
        pulsePhase = pulsePeriod - pulsePhase;
      }
      Draw.drawStar(graphics, cars[0].screenPosX, cars[0].screenPosY - 44, halfPeriod + pulsePhase, halfPeriod - particleLift, 5,
              (512 - GameLoop.loopCount % 512) * 15, 14540032);
      Draw.drawStar(graphics, cars[0].screenPosX, cars[0].screenPosY - 44, halfPeriod + pulsePhase, halfPeriod - particleLift, 5,
              GameLoop.loopCount * 15, 16776960);
    }
  }

  /**
   * Adds a trick to the player's combo display: steps the multiplier, scrolls the two lines, and
   * optionally adds the trick's points.
   */
  public static void showMessage(boolean isPlayer, int trick, boolean awardScore) {
    if (!isPlayer) {
      return;
    }
    cars[0].scoreReveal = -1;
    // Multiplier in tenths: 10 on the first trick, then plus (40 - m) / 10, giving 13, 15, 17 and
    // so on, capped at 30.
    multiplierDisplay = comboCount == 0 ? 10 : multiplierDisplay + (40 - multiplierDisplay) / 10;
    if (multiplierDisplay > 30) {
      multiplierDisplay = 30;
    }
    // A finished combo is cleared before a new one starts.
    if (messageDone) {
      scoreBase = 0;
      for (int j = 0; j < 2; j++) {
        messageLines[j] = null;
      }
    }
    int lastLine;
    for (lastLine = 0; lastLine < 1; lastLine++) {
      messageLines[lastLine] = messageLines[lastLine + 1];
    }

    messageLines[lastLine] = comboCount == 0 ? GameLoop.strings[52 + trick]
            : new StringBuffer().append("+ ").append(GameLoop.strings[52 + trick]).toString();
    comboCount++;
    messageVisible = true;
    messageDone = false;
    if (awardScore) {
      addScore(trick, scoreValues[trick]);
    }
  }

  /**
   * Stamps the time for the player unless the combo has already finished.
   */
  public static void markMessageTime(boolean isPlayer) {
    if (!isPlayer) {
      return;
    }
    if (!messageDone) {
      messageTime = System.currentTimeMillis();
    }
  }

  /**
   * Banks the combo as scoreBase times the multiplier in tenths (400 at 15 gives 600) into score
   * and bestCount. It also updates the best-combo records and the prompt flags for 12 tricks and
   * 25000 points.
   */
  private static void collectScore(boolean isPlayer) {
    if (!isPlayer) {
      return;
    }
    int comboPoints = scoreBase * multiplierDisplay / 10;
    score += comboPoints;
    bestCount += comboPoints;
    if (missionType == 1) {
      speedScore = pendingSpeedScore;
    }
    if (comboCount > GameScreen.totalAttempts) {
      GameScreen.totalAttempts = comboCount;
    }
    if (comboPoints > GameScreen.totalPoints) {
      GameScreen.totalPoints = comboPoints;
    }
    if (comboCount >= 12) {
      GameScreen.seenPrompts[1] = true;
    }
    if (score >= 25000) {
      GameScreen.seenPrompts[2] = true;
    }
  }

  /**
   * Ends the player's combo, banking it when asked; only the first end stamps messageTime.
   */
  public static void endRace(boolean isPlayer, boolean collectPoints) {
    if (!isPlayer) {
      return;
    }
    if (collectPoints) {
      collectScore(isPlayer);
    }
    if (!messageDone) {
      messageTime = System.currentTimeMillis();
    }
    messageDone = true;
    comboCount = 0;
    cars[0].scoreReveal = -1;
    if (missionType == 1) {
      pendingSpeedScore = speedScore;
    }
  }

  /**
   * Draws a positive score centred at row 132, with digits right-aligned into an 8-slot array:
   * 1234 fills slots 4 to 7 with 1, 2, 3, 4. yPos -1 draws whole digits, blinking once the combo
   * has finished; other values split each digit at a row set by yPos.
   */
  public static void drawBigNumber(Graphics g, int score, boolean visible, boolean withText, int yPos) {
    int[] digitValues = new int[8];
    if (visible && score > 0) {
      int numDigits = 0;
      int digitsWidth = 0;
      int remaining = score;
      while (remaining > 0) {
        digitValues[7 - numDigits] = remaining % 10;
        digitsWidth += Draw.frames[digitValues[7 - numDigits] + 383][3];
        remaining /= 10;
        numDigits++;
      }

      int digitX = (352 - digitsWidth) / 2;
      if (yPos == -1) {
        for (int j = 0; j < numDigits; j++) {
          Draw.drawSpriteClipped(383 + digitValues[8 - numDigits + j], digitX, 132, messageDone ? GameLoop.loopCount & 1 : 1, 0, 0, 416);
          digitX += Draw.frames[383 + digitValues[8 - numDigits + j]][3];
        }
      } else {
        // reveal the digits from the top down
        int revealHeight = digitHeight * yPos / 15;
        for (int digitIndex = 0; digitIndex < numDigits; digitIndex++) {
          Draw.drawSpriteClipped(383 + digitValues[8 - numDigits + digitIndex], digitX, 132, 1, 0, 0, 132 + revealHeight);
          Draw.drawSpriteClipped(383 + digitValues[8 - numDigits + digitIndex], digitX, 132, 0, 0, 132 + revealHeight, 416);
          digitX += Draw.frames[383 + digitValues[8 - numDigits + digitIndex]][3];
        }
      }
      if (withText) {
        int lineY = 128 - Draw.fontHeights[0] * 2;
        for (int lineIndex = 0; lineIndex < 2; lineIndex++) {
          // During a mission only the newest line is shown.
          if (messageLines[lineIndex] != null && (activeMission == -1 || lineIndex == 1)) {
            Draw.drawString(g, 0, messageLines[lineIndex], 176, lineY, 0, 17, -1);
          }
          lineY += Draw.fontHeights[0];
        }

        // The multiplier is shown, as in 1.5, only when above 1.0.
        if (multiplierDisplay > 10) {
          Draw.drawString(g, 0, new StringBuffer().append("").append(multiplierDisplay / 10).append(".").append(
                  multiplierDisplay % 10).toString(), digitX, 132 + digitHeight - 2, 0, 68, -1);
        }
      }
    }
  }

  /**
   * Draws the HUD for driving and run-out: score or place boxes by track type, mission goals,
   * timer and bars. It then draws the balance gauges, the photo viewfinder and the boss shots,
   * which this method also moves and tests for hits.
   */
  private static void drawHud(Graphics g) {
    if (GameLoop.state == 102 || GameLoop.state == 114) {
      if (trackType == 1) {
        drawLabelBox(g, 0, 5, 0, String.valueOf(score), 0, 0, true);
      } else if (trackType == 2) {
        drawLabelBox(g, 0, 5, 0, String.valueOf(score), 0, 0, true);
        drawLabelBox(g, 352, 5, 0,
                new StringBuffer().append(GameLoop.strings[376 + cars[0].rank]).append("/").append(GameLoop.strings[379])
                        .toString(), 0, 0, false);
      } else {
        drawScoreMeter(g);
        // On score tracks at a mission start with no offer open, string 350 flashes three frames
        // in four.
        if (trackType == 0 && atChallenge && GameLoop.state == 102 && offeredMission == -1 && (GameLoop.loopCount & 3) != 0) {
          drawPanel(g, 350, 0);
        }
        if (activeMission != -1) {
          if (missionType == 4 || missionType == 3) {
            drawLabelBox(g, 352 + goalSlide, hudOffset, 0, new StringBuffer().append(hitCount).append(" / ").append(hitGoal)
                    .toString(), 399, 0, false);
          }
          if (missionType == 0 || missionType == 6 || missionType == 7 || missionType == 9) {
            drawLabelBox(g, -goalSlide, hudOffset, 0, String.valueOf(missionGoal), 398, 256, true);
          }
          if (missionType == 2) {
            drawLabelBox(g, -goalSlide, hudOffset, 0, new StringBuffer().append(pickupCount).append(" / ").append(
                    pickupGoal).toString(), 401, 0, true);
          }
          if (missionType == 8) {
            drawLabelBox(g, -goalSlide, hudOffset, 0, new StringBuffer().append(pickupCount).append(" / ").append(
                    pickupGoal).toString(), 402, 0, true);
          }
          if (missionType == 5) {
            drawLabelBox(g, -goalSlide, hudOffset, 0, new StringBuffer().append(starCount).append(" / ").append(
                    starGoal).toString(), 404, 0, true);
          }
          if (missionType == 9) {
            drawLabelBox(g, -goalSlide, 5, 0, String.valueOf(photoScore), 403, 0, true);
          }
          if (missionType != 9) {
            drawLabelBox(g, -scoreSlide, 5, 0, String.valueOf(score), 0, 0, true);
          }
          // Seconds are padded to two digits: 134 ticks show 0:09 and 135 show 0:10.
          drawLabelBox(g, 352 + scoreSlide, 5, 0,
                  new StringBuffer().append(trackTimer + 15 >= 150 ? "0:" : "0:0").append((trackTimer + 15) / 15)
                          .toString(), 400, 0, false);

          if (missionType == 1) {
            drawSpeedBar(g, 59 - barSlide);
          }
          if (missionType == 10) {
            drawBoostBar(g, 59 - barSlide);
          }
        }
      }
    }
    // Slides halve every frame: 88, 44, 22, 11, 5, 2, 1, 0.
    if (scoreSlide > 0) {
      scoreSlide /= 2;
    }
    if (goalSlide > 0) {
      goalSlide /= 2;
    }
    if (barSlide > 0) {
      barSlide /= 2;
    }
    if (cars[0].state == 10) {
      // The marker position scales the gauge by balance / 4096; a balance of 2048 puts it halfway.
      int balanceMarkerY = gaugeSize * cars[0].balance / 4096;
      Draw.drawSprite(393, cars[0].screenPosX + 44, cars[0].screenPosY - gaugeSize / 2, 0, 0);
      g.setColor(0);
      g.fillRect(cars[0].screenPosX + 44 - gaugeWidth / 2, cars[0].screenPosY - gaugeSize + balanceMarkerY, gaugeWidth, 3);

      g.setColor(16776960);
      g.fillRect(cars[0].screenPosX + 44 - gaugeWidth / 2 + 1, cars[0].screenPosY - gaugeSize + balanceMarkerY + 1,
              gaugeWidth - 2, 1);
    } else if (cars[0].state == 7 || cars[0].state == 8) {
      int balanceMarkerX = boostSize * cars[0].balance / 4096;
      Draw.drawSprite(394, cars[0].screenPosX, cars[0].screenPosY + 29, 0, 0);
      g.setColor(0);
      g.fillRect(cars[0].screenPosX - boostSize / 2 + balanceMarkerX, cars[0].screenPosY + 29 - boostHeight / 2, 3, boostHeight);

      g.setColor(16776960);
      g.fillRect(cars[0].screenPosX - boostSize / 2 + balanceMarkerX + 1, cars[0].screenPosY + 29 - boostHeight / 2 + 1, 1,
              boostHeight - 2);
    }
    targetInFrame = false;
    // Photo mission: lockTimer counts while the car is not in state 13.
    if (activeMission != -1 && missionType == 9 && GameLoop.state == 102) {
      if (cars[0].state != 13) {
        lockTimer++;
      }
      if (cars[1].nearPlayer && cars[0].state != 13) {
        viewfinderLeft = cars[0].screenPosX - 154;
        frameX = cars[0].screenPosX - 110 + (cars[0].velocityX >> 6);
        reticleX = cars[0].screenPosX - 66 + (cars[0].velocityX >> 5);
        viewfinderTop = 104;
        reticleY = cars[1].screenPosY - 104;
        frameY = viewfinderTop + reticleY >> 1;
        g.setFont(Font.getFont(0, 0, 8));
        // The 220 by 156 frame must fit strictly inside the 308 by 208 area starting at
        // viewfinderLeft and viewfinderTop.
        if (viewfinderLeft < frameX && viewfinderLeft + 308 > frameX + 220 && viewfinderTop < frameY && viewfinderTop + 208 > frameY + 156) {
          targetInFrame = true;
        }
        // The first 30 ticks show the lock-on bar filling 111 pixels.
        if (lockTimer <= 30) {
          g.setColor(0);
          g.drawRect(frameX, frameY, 220, 156);
          g.drawRect(frameX + 55, frameY + 78 + 1, 110, 9);
          g.drawString(GameLoop.strings[387], frameX + 110, frameY + 78 - 2, 65);
          g.setColor(16777215);
          g.drawRect(frameX - 1, frameY - 1, 222, 158);
          g.drawRect(frameX + 55 - 1, frameY + 78, 112, 11);
          g.drawString(GameLoop.strings[387], frameX + 110 - 1, frameY + 78 - 3, 65);
          g.fillRect(frameX + 55, frameY + 78 + 1, 111 * lockTimer / 30, 10);
        } else {
          g.setColor(targetInFrame ? 16711680 : 0);
          g.drawRect(frameX, frameY, 220, 156);
          g.fillRect(reticleX, reticleY, 33, 1);
          g.fillRect(reticleX, reticleY, 1, 26);
          g.fillRect(reticleX, reticleY + 104, 33, 1);
          g.fillRect(reticleX, reticleY + 104 - 26, 1, 26);
          g.fillRect(reticleX + 132 - 33, reticleY, 33, 1);
          g.fillRect(reticleX + 132, reticleY, 1, 26);
          g.fillRect(reticleX + 132 - 33, reticleY + 104, 33, 1);
          g.fillRect(reticleX + 132, reticleY + 104 - 26, 1, 26);
          g.drawRoundRect(reticleX + 66 - 7, reticleY + 52 - 7, 14, 14, 14, 14);
          g.drawString(new StringBuffer().append(frameX).append(" : ").append(frameY).toString(), frameX, frameY - 2, 68);
          if (targetInFrame) {
            g.drawString(GameLoop.strings[329], frameX + 220, frameY - 2, 72);
          }
          g.setColor(16777215);
          g.drawRect(frameX - 1, frameY - 1, 222, 158);
          g.fillRect(reticleX - 1, reticleY - 1, 33, 1);
          g.fillRect(reticleX - 1, reticleY - 1, 1, 26);
          g.fillRect(reticleX - 1, reticleY + 104 - 1, 33, 1);
          g.fillRect(reticleX - 1, reticleY + 104 - 26 - 1, 1, 26);
          g.fillRect(reticleX + 132 - 33 - 1, reticleY - 1, 33, 1);
          g.fillRect(reticleX + 132 - 1, reticleY - 1, 1, 26);
          g.fillRect(reticleX + 132 - 33 - 1, reticleY + 104 - 1, 33, 1);
          g.fillRect(reticleX + 132 - 1, reticleY + 104 - 26 - 1, 1, 26);
          g.drawRoundRect(reticleX + 66 - 7 - 1, reticleY + 52 - 7 - 1, 14, 14, 14, 14);
          g.drawString(new StringBuffer().append(frameX).append(" : ").append(frameY).toString(), frameX - 1,
                  frameY - 3, 68);
          if (targetInFrame) {
            g.drawString(GameLoop.strings[329], frameX + 220 + 1, frameY - 3, 72);
            drawPanel(g, 388, 256);
          }
        }
      }
    }
    // Boss mission: reticles follow the car and the boss, and shots advance here.
    if (activeMission != -1 && missionType == 10 && GameLoop.state == 102) {
      frameX = cars[0].screenPosX - 44 + (cars[0].velocityX >> 6);
      reticleX = cars[0].screenPosX - 22 + (cars[0].velocityX >> 5);
      if (cars[1].nearPlayer) {
        reticleY = cars[1].screenPosY - 22;
        frameY = (cars[0].screenPosY - 22 + reticleY >> 1) - 88;
      }
      g.setColor(16711680);
      g.drawRoundRect(frameX, frameY, 88, 88, 88, 88);
      g.drawRoundRect(reticleX, reticleY, 44, 44, 44, 44);
      g.setColor(16777215);
      g.drawRoundRect(frameX - 1, frameY - 1, 90, 90, 90, 90);
      g.drawRoundRect(reticleX - 1, reticleY - 1, 46, 46, 46, 46);
      drawPanel(g, 389, 256);
      for (int shotIndex = 0; shotIndex < 6; shotIndex++) {
        if (particles[shotIndex][0] != 0) {
          particles[shotIndex][7] = particles[shotIndex][4];
          // A shot rides ahead of the player by 1666 per tick of age and drifts by its steps; it
          // retires after age 17.
          particles[shotIndex][4] = cars[0].distance + particles[shotIndex][1] * 1666;
          particles[shotIndex][2] += particles[shotIndex][5];
          particles[shotIndex][3] += particles[shotIndex][6] / 2;
          if (particles[shotIndex][1]++ > 16) {
            particles[shotIndex][0] = 0;
          }
          // A shot that passes the boss within 80 units sideways costs it 100 health.
          if (cars[1].nearPlayer && cars[0].distance < cars[1].distance && particles[shotIndex][4] > cars[1].distance
                  && Math.abs(cars[1].posX - particles[shotIndex][2]) < 80) {
            particles[shotIndex][0] = 0;
            bossHealth -= 100;
            Manager.play((byte) 3, false, 0);
            GameCanvas.vibrate(50);
            if (bossHealth <= 0) {
              cars[1].crash();
              bossHealth = 0;
            }
          }
          project(trackOffsetX + particles[shotIndex][2], horizonY + particles[shotIndex][3] - cars[0].cameraLift,
                  5096 + (particles[shotIndex][4] - cars[0].distance));
          int shotScreenX = screenX;
          int shotScreenY = screenY;
          projectY(horizonY + particles[shotIndex][3] - cars[0].cameraLift - 20, 5096 + (particles[shotIndex][4] - cars[0].distance));
          int size = shotScreenY - screenY;
          g.setColor(16777215);
          g.fillRoundRect(shotScreenX - (size >> 1), shotScreenY - (size >> 1), size, size, size, size);
        }
      }

      // Success comes 26 frames after the boss health reaches zero.
      if (bossHealth <= 0) {
        bossDefeatTimer++;
        if (bossDefeatTimer > 25) {
          GameLoop.setState(105);
          carCount = 1;
          cars[1] = null;
        }
      }
    }
  }

  /**
   * A 55-pixel bar, grey for unbanked points and yellow for banked ones: 300 of 1000 fills 16
   * pixels. The clip keeps values above the goal inside the bar.
   */
  private static void drawSpeedBar(Graphics g, int barY) {
    Draw.drawSprite(397, 176, barY, 0, 0);
    g.setColor(0);
    g.fillRect(148, barY, 55, 3);
    g.setClip(148, barY, 55, 3);
    g.setColor(6316128);
    g.fillRect(148, barY, pendingSpeedScore * 55 / missionGoal, 3);
    g.setColor(16776960);
    g.fillRect(148, barY, speedScore * 55 / missionGoal, 3);
    g.setClip(0, 0, 352, 416);
    Draw.drawString(g, 1, GameLoop.strings[speedLabelId], 176, barY - Draw.fontHeights[1], 0, 17, -1);
  }

  /**
   * The same bar, showing boss health against its starting value.
   */
  private static void drawBoostBar(Graphics g, int barY) {
    Draw.drawSprite(397, 176, barY, 0, 0);
    g.setColor(0);
    g.fillRect(148, barY, 55, 3);
    g.setClip(148, barY, 55, 3);
    g.setColor(16776960);
    g.fillRect(148, barY, bossHealth * 55 / bossHealthMax, 3);
    g.setClip(0, 0, 352, 416);
    Draw.drawString(g, 1, GameLoop.strings[324], 176, barY - Draw.fontHeights[1], 0, 17, -1);
  }

  /**
   * A 110-wide black box with a 10-pixel pointed tip and an overlay-coloured band 10 pixels lower;
   * pointsRight puts the box right of boxX, otherwise left of it. Text sits 14 pixels in from the
   * tip side, and the icon sits beyond the tip.
   */
  private static void drawLabelBox(Graphics g, int boxX, int boxY, int fontIndex, String text,
                                   int iconSprite, int alignFlags, boolean pointsRight) {
    int boxHeight = Draw.fontHeights[fontIndex] - 2;
    int boxLeft = pointsRight ? boxX : boxX - 110;
    int tipBaseX = pointsRight ? boxX + 110 : boxX - 110;
    int tipX = pointsRight ? boxX + 110 + 10 : boxX - 110 - 10;
    GameScreen.applyOverlayColor();
    g.fillRect(boxLeft, boxY + boxHeight, 110, 10);
    Draw.fillTriangle(g, tipBaseX, boxY + 10, tipX, boxY + 10, tipBaseX, boxY + boxHeight + 10);
    g.setColor(0);
    g.fillRect(boxLeft, boxY, 110, boxHeight);
    Draw.fillTriangle(g, tipBaseX, boxY, tipX, boxY, tipBaseX, boxY + boxHeight);

    Draw.drawString(g, fontIndex, text, (pointsRight ? boxX + 110 : boxX) - 14, boxY + (Draw.fontHeights[fontIndex] >> 1), 0, 0xa | alignFlags, -1);

    if (iconSprite > 0) {
      Draw.drawSprite(iconSprite, pointsRight ? boxX + 110 + 14 : boxX - 110 - 14, boxY + (Draw.fontHeights[fontIndex] >> 1), 0, 0);
    }
  }

  /**
   * Ten sprites spaced evenly between startX and endX in 1/11 steps of 8.8 fixed point: 0 to 110
   * gives x 10, 20, up to 100. Frames cycle forward or backward across them.
   */
  private static void drawTicks(int startX, int endX, int tickY, int spriteOffset, boolean cycleForward) {
    int step;
    int tickPosition = step = (endX - startX << 8) / 11;
    int animFrame = GameLoop.stateTicks / 2 % 3;
    for (int tickIndex = 0; tickIndex < 10; tickIndex++) {
      Draw.drawSprite(306 + spriteOffset + animFrame * 1, startX + (tickPosition >> 8), tickY, 0, 0);
      tickPosition += step;
      if (cycleForward) {
        if (++animFrame >= 3) {
          animFrame = 0;
        }
      } else if (--animFrame < 0) {
        animFrame = 2;
      }
    }
  }

  /**
   * Black speech-bubble panel at the bottom left, with string resName centred in it.
   */
  private static void drawPanel(Graphics g, int resName, int alignFlags) {
    g.setColor(0);
    g.fillRect(22, 390 - hudHeight, 88, hudHeight);
    Draw.fillTriangle(g, 22, 390 - hudHeight, 132, 390 - hudHeight - 11, 110, 390 - hudHeight);
    Draw.fillTriangle(g, 132, 390 - hudHeight - 11, 110, 390 - hudHeight, 110, 390);
    Draw.fillTriangle(g, 22, 390 - hudHeight, 0, 401, 22, 390);
    Draw.fillTriangle(g, 0, 401, 22, 390, 110, 390);
    Draw.fillTriangle(g, 55, 390, 77, 390, 44, 415);
    Draw.drawString(g, 0, GameLoop.strings[resName], 66, 390 - hudHeight / 2, 0, 3 | alignFlags, -1);
  }

  /**
   * Adds items in order: resume, abandon (score tracks with a running mission only), tricks,
   * sound, vibration (when allowed), quit. Ids of absent items stay -1, so handleKey never matches
   * them.
   */
  private static void buildPauseMenu() {
    idResume = -1;
    idTricks = -1;
    idAbort = -1;
    idSound = -1;
    idVibrate = -1;
    idQuit = -1;
    SpriteMenu.init(176, 208, 0, Draw.fontHeights[0], true, -1, 17, 0, 1, 0);
    idResume = SpriteMenu.addItem(resumeItem);
    if (trackType == 0 && activeMission != -1) {
      idAbort = SpriteMenu.addItem(abortItem);
    }
    idTricks = SpriteMenu.addItem(tricksItem);
    idSound = SpriteMenu.addItem(soundItem);
    SpriteMenu.setItemState(SpriteMenu.itemCount - 1, Manager.enabled ? Manager.volume : 0);
    if (GameCanvas.vibraAllowed) {
      idVibrate = SpriteMenu.addItem(vibrationItem);
      SpriteMenu.setItemState(SpriteMenu.itemCount - 1, GameCanvas.vibraOn ? 0 : 1);
    }
    idQuit = SpriteMenu.addItem(quitItem);
  }

  /**
   * Parses the missions text. For each track: a one-digit mission count, then after '*' the target
   * score. For each mission: '#' and a kind letter, '$' and a tag letter, then that kind's
   * numbers, with non-digits between numbers skipped. A read error ends parsing, and the
   * best-score and done tables are then sized per track.
   */
  public static void loadMissions() {
    int[] digitValues = new int[10];
    trackData = new int[6][][];
    InputStream resourceStream = Amped.instance.getClass().getResourceAsStream("/missions");
    DataInputStream dataStream = new DataInputStream(resourceStream);
    try {
      for (int trackNumber = 0; trackNumber < 6; trackNumber++) {
        char nextChar;
        while ((nextChar = (char) dataStream.readByte()) < '0' || nextChar > '9') {
        }
        int missionCount = nextChar - 48;
        trackData[trackNumber] = new int[missionCount][];
        int scoreDigitCount = 0;
        int placeValue = 1;
        char markerChar = (char) dataStream.readByte();
        targetScore[trackNumber] = 0;
        while (markerChar != '*') {
          markerChar = (char) dataStream.readByte();
        }
        while ((nextChar = (char) dataStream.readByte()) < '0' || nextChar > '9') {
        }
        // Digits are stored first and weighted afterwards: 1500 leaves placeValue 10000, giving
        // weights 1000, 100, 10 and 1.
        while (nextChar >= '0' && nextChar <= '9') {
          placeValue *= 10;
          digitValues[scoreDigitCount] = nextChar - 48;
          scoreDigitCount++;
          nextChar = (char) dataStream.readByte();
        }
        int digitWeight = placeValue / 10;
        for (int digitIndex = 0; digitIndex < scoreDigitCount; digitIndex++) {
          targetScore[trackNumber] += digitValues[digitIndex] * digitWeight;
          digitWeight /= 10;
        }

        for (int missionIndex = 0; missionIndex < missionCount; missionIndex++) {
          while ((char) dataStream.readByte() != '#') {
          }
          nextChar = (char) dataStream.readByte();
          int missionKind;
          // The kind letter's position in missionKindCodes; the row holds kind, tag and the kind's
          // parameters.
          for (missionKind = 0; nextChar != missionKindCodes[missionKind]; missionKind++) {
          }
          trackData[trackNumber][missionIndex] = new int[2 + missionParamCounts[missionKind]];
          trackData[trackNumber][missionIndex][0] = missionKind;
          while ((char) dataStream.readByte() != '$') {
          }
          nextChar = (char) dataStream.readByte();
          int missionCode;
          for (missionCode = 0; nextChar != missionTagCodes[missionCode]; missionCode++) {
          }
          trackData[trackNumber][missionIndex][1] = missionCode;
          for (int paramIndex = 0; paramIndex < missionParamCounts[missionKind]; paramIndex++) {
            trackData[trackNumber][missionIndex][paramIndex + 2] = 0;
            int digitCount = 0;
            int paramPlaceValue = 1;
            while ((nextChar = (char) dataStream.readByte()) < '0' || nextChar > '9') {
            }
            while (nextChar >= '0' && nextChar <= '9') {
              paramPlaceValue *= 10;
              digitValues[digitCount] = nextChar - 48;
              digitCount++;
              nextChar = (char) dataStream.readByte();
            }
            int paramDigitWeight = paramPlaceValue / 10;
            for (int paramDigitIndex = 0; paramDigitIndex < digitCount; paramDigitIndex++) {
              trackData[trackNumber][missionIndex][paramIndex + 2] += digitValues[paramDigitIndex] * paramDigitWeight;
              paramDigitWeight /= 10;
            }

            // The parameter at row index 3 is a distance in slices, turned into track units.
            if (paramIndex + 2 == 3) {
              trackData[trackNumber][missionIndex][paramIndex + 2] *= 8192;
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
    try {
      resourceStream.close();
    } catch (Exception ignored) {
    }
    bestScores = new int[trackData.length][];
    missionDone = new boolean[trackData.length][];
    for (int trackSlot = 0; trackSlot < trackData.length; trackSlot++) {
      bestScores[trackSlot] = new int[trackData[trackSlot].length];
      missionDone[trackSlot] = new boolean[trackData[trackSlot].length];
    }
  }

  /**
   * Offsets the HUD boxes so they slide in as drawHud halves the offsets.
   */
  private static void startHudSlide() {
    scoreSlide = 88;
    goalSlide = 704;
    barSlide = 118;
  }

  /**
   * True when the pair is unlocked and both of its tracks reached their targets.
   */
  private static boolean canFinishLevel() {
    boolean canFinish = true;
    int pairStart = trackIndex / 2 * 2;
    if (unlockedFlags[trackIndex / 2] == 0) {
      canFinish = false;
    }
    if (canFinish) {
      for (int j = 0; j < 2; j++) {
        if (bestScore[pairStart + j] < targetScore[pairStart + j]) {
          return false;
        }
      }
      return canFinish;
    }
    return canFinish;
  }

  /**
   * False for an odd track whose pair is still locked (promptKind 1), or for a track below its
   * target (promptKind 0).
   */
  private static boolean canUnlockNext() {
    boolean canUnlock = true;
    if ((trackIndex + 2) % 2 == 1 && unlockedFlags[trackIndex / 2] == 0) {
      canUnlock = false;
      promptKind = 1;
    }

    if (canUnlock && bestScore[trackIndex] < targetScore[trackIndex]) {
      canUnlock = false;
      promptKind = 0;
    }
    return canUnlock;
  }

  /**
   * A vertical 138-pixel meter for bestCount against the target, where 3000 of 6000 fills 69
   * pixels; a full meter flashes between two colours.
   */
  private static void drawScoreMeter(Graphics g) {
    int fillHeight = Math.min(138, bestCount * 138 / targetScore[trackIndex]);

    int meterTop = 208 - (138 - Draw.frames[42][4] >> 1) + 1;
    Draw.drawSprite(43, 333, meterTop - 13 + 11, 0, 0);
    g.setColor(0);
    g.fillRect(330, meterTop + 1, 2, 138);
    g.fillRect(331, meterTop, 8, 2);
    g.fillRect(338, meterTop + 1, 2, 138);
    g.fillRect(331, meterTop + 138, 8, 2);

    if (bestCount >= targetScore[trackIndex]) {
      int fullColor = -2130745856;
      if (bestCount >= targetScore[trackIndex]) {
        fullColor = GameLoop.loopCount % 2 == 0 ? -2130771968 : -2130706688;
      }
      g.setColor(fullColor);
      g.fillRect(330, meterTop, 8, 138);
    } else {
      Draw.drawEmptyBar(g, 330, meterTop, 8, 138 - fillHeight);
      g.setClip(330, meterTop + 138 - fillHeight, 8, fillHeight);
      // Stacks 8-pixel blocks upward from the bottom, clipped to the fill, with colours shifted by
      // loopCount so they scroll.
      for (int segmentIndex = 0; segmentIndex < fillHeight; segmentIndex++) {
        g.setColor(flashColors[(GameLoop.loopCount - segmentIndex) % flashColors.length]);
        g.fillRect(330, meterTop + 138 - segmentIndex * 8, 8, 8);
      }
      g.setClip(0, 0, 352, 416);
    }
    g.setColor(16777215);
    g.fillRect(329, meterTop + 0, 2, 138);
    g.fillRect(330, meterTop - 1, 8, 2);
    g.fillRect(337, meterTop + 0, 2, 138);
    g.fillRect(330, meterTop + 138 - 1, 8, 2);
  }

  /**
   * Results table for the selected stage and side: missions collected, target, this run and best.
   * The last two rows blink when this run set the best, and a mark appears by each completed row.
   */
  private static void drawStatsPanel(Graphics g, int offsetX, int panelTop) {
    int missionTotal = trackData[GameScreen.selectedStage * 2 + GameScreen.selectedSide].length;
    g.setColor(0);
    g.fillRect(22 + offsetX, panelTop, 308, pillarTotal);
    Draw.drawString(g, 1, GameLoop.strings[80], 31 + offsetX, panelTop + pillarTop / 2, -1, 6, -1);
    Draw.drawString(g, 1, new StringBuffer().append(GameScreen.collectedOnTrack(GameScreen.selectedStage,
            GameScreen.selectedSide)).append("/").append(missionTotal).toString(), 22 + offsetX + 308 - 38 - 9, panelTop + pillarTop / 2,
            -1, 10, -1);
    int highlightBest = 0;
    if (bestScore[trackIndex] == bestCount) {
      highlightBest = 1;
    }
    int lineY = pillarOffset + (Draw.fontBaselines[1] >> 2);
    Draw.drawString(g, 1, GameLoop.strings[81], 31 + offsetX, panelTop + lineY, -1, 20, -1);

    lineY += Draw.fontHeights[1];
    Draw.drawString(g, 1, GameLoop.strings[83], 31 + offsetX, panelTop + lineY, -1, 20, -1);
    Draw.drawString(g, 1, String.valueOf(targetScore[GameScreen.selectedStage * 2 + GameScreen.selectedSide]),
            22 + offsetX + 308 - 38 - 9, panelTop + lineY, -1, 24, -1);
    lineY += Draw.fontHeights[1];
    Draw.drawString(g, 1, GameLoop.strings[82], 31 + offsetX, panelTop + lineY, -1,
            0x14 | (highlightBest != 0 && GameLoop.loopCount % 10 >= 6 ? 256 : 0), -1);
    Draw.drawString(g, 1, String.valueOf(bestCount), 22 + offsetX + 308 - 38 - 9, panelTop + lineY, -1,
            0x18 | (highlightBest != 0 && GameLoop.loopCount % 10 >= 6 ? 256 : 0), -1);
    lineY += Draw.fontHeights[1];
    Draw.drawString(g, 1, GameLoop.strings[84], 31 + offsetX, panelTop + lineY, -1,
            0x14 | (highlightBest != 0 && GameLoop.loopCount % 10 >= 6 ? 256 : 0), -1);
    Draw.drawString(g, 1, String.valueOf(bestScore[GameScreen.selectedStage * 2 + GameScreen.selectedSide]),
            22 + offsetX + 308 - 38 - 9, panelTop + lineY, -1,
            0x18 | (highlightBest != 0 && GameLoop.loopCount % 10 >= 6 ? 256 : 0), -1);
    if (GameScreen.collectedOnTrack(GameScreen.selectedStage, GameScreen.selectedSide) == missionTotal) {
      Draw.drawSprite(49, 311 + offsetX, panelTop + pillarTop / 2, 0, 0);
    }
    if (bestScore[GameScreen.selectedStage * 2 + GameScreen.selectedSide] >= targetScore[GameScreen.selectedStage * 2 + GameScreen.selectedSide]) {
      Draw.drawSprite(49, 311 + offsetX, panelTop + pillarTop + pillarMid / 2, 0, 0);
    }
    g.setColor(8421504);
    g.drawRect(22 + offsetX, panelTop, 307, pillarTotal - 1);
    g.fillRect(22 + offsetX, panelTop + pillarTop, 308, 1);
    g.fillRect(22 + offsetX + 308 - 38, panelTop, 1, pillarTotal);
  }

  /**
   * Puts a ring in the first free slot; it is dropped when all nine slots are busy.
   */
  private static void addPopup(int kind, int centerX, int centerY, int color) {
    for (int slot = 0; slot < 9; slot++) {
      if (popups[slot][0] == 0) {
        popups[slot][0] = kind;
        popups[slot][1] = centerX;
        popups[slot][2] = centerY;
        popups[slot][3] = 0;
        popups[slot][4] = color;
        return;
      }
    }
  }

  /**
   * Rings grow 58 pixels per frame, only while racing, and fade toward grey; they draw at radii 0
   * to 348, seven times in all, and are freed once past 352.
   */
  public static void drawPopups(Graphics g) {
    int frozen = GameLoop.state != 102 && GameLoop.state != 114 ? 1 : 0;
    for (int j = 0; j < 9; j++) {
      switch (popups[j][0]) {
        case 1:
          g.setColor(Draw.blend(popups[j][4], 8947848, 128 * popups[j][3] / 352));
          g.drawRoundRect(popups[j][1] - popups[j][3], popups[j][2] - popups[j][3], popups[j][3] << 1,
                  popups[j][3] << 1, popups[j][3] << 1, popups[j][3] << 1);
          if (frozen == 0) {
            popups[j][3] += 58;
            if (popups[j][3] > 352) {
              popups[j][0] = 0;
            }
          }
          break;

        default:
          break;
      }
    }
  }

  private static void clearPopups() {
    for (int i = 0; i < 9; i++) {
      popups[i][0] = 0;
    }
  }

  /**
   * Builds 14 road shades per base colour, blending toward white with weight 128 * j / 14 (0 to
   * 118), and 24 band shades with weight 219 * s / 24 (0 to 210). A non-zero tint for this track's
   * palette is blended into both at weight 16.
   */
  private static void buildPalettes() {
    for (int i = 0; i < roadPalette.length; i++) {
      for (int j = 0; j < 14; j++) {
        roadPalette[i][j] = Draw.blend(bodyColors[i], 16777215, 128 * j / 14);
      }
    }

    if (tintColors[skyPaletteIndex[trackIndex]] != 0) {
      for (int k = 0; k < roadPalette.length; k++) {
        for (int roadShade = 0; roadShade < 14; roadShade++) {
          roadPalette[k][roadShade] = Draw.blend(roadPalette[k][roadShade], tintColors[skyPaletteIndex[trackIndex]], 16);
        }
      }
    }
    for (int horizonIndex = 0; horizonIndex < skyPalette.length; horizonIndex++) {
      for (int skyShade = 0; skyShade < 24; skyShade++) {
        skyPalette[horizonIndex][skyShade] = Draw.blend(horizonColors[horizonIndex], 16777215, 219 * skyShade / 24);
      }
    }

    if (tintColors[skyPaletteIndex[trackIndex]] != 0) {
      for (int horizonRow = 0; horizonRow < skyPalette.length; horizonRow++) {
        for (int tintShade = 0; tintShade < 24; tintShade++) {
          skyPalette[horizonRow][tintShade] = Draw.blend(skyPalette[horizonRow][tintShade], tintColors[skyPaletteIndex[trackIndex]], 16);
        }
      }
    }
  }

  /**
   * Race tracks (type 2) hide the unlock items and skip unlocking.
   */
  private static boolean isHardMode() {
    if (trackType == 2) {
      return true;
    }
    return false;
  }

  /**
   * Types 15 to 17 are the hidden unlock items.
   */
  private static boolean isSpecialItem(int objectType) {
    if (objectType != 15 && objectType != 16 && objectType != 17) {
      return false;
    }
    return true;
  }
}
